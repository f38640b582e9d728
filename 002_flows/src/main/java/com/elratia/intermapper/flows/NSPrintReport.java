/*
 * Builds a traffic report from UI components registered by callers: graphs, tables, an exporter
 * selector, start and end time spinners and navigation filters. It produces the report in two
 * ways. The first is a PDF through NSPDFCreator: createReport saves it to a file the user picks,
 * and printReport writes it to the temp folder and prints it, both via createReportPDF. The second
 * renders pages natively through print: page 0 is the summary, pages 1 to 3 show host, VLAN and
 * port activity using images fetched from SessionComm, and pages 4 and later hold the session
 * table. The session pages depend on pageToRowOffset, which sessionTablePageCount must fill
 * beforehand with the same PageFormat used for printing.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.pdf.NSPDFCreator;
import com.elratia.intermapper.flows.pdf.NSPDFUtilities;
import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.print.PageFormat;
import java.io.File;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;

/**
 * Acts only as a holder of references. Nothing is copied, so every report reads the live table
 * models and component selections as they are at that moment.
 */
public class NSPrintReport
{
    /**
     * Created once in the constructor and reused by createReport, which sets a fresh suggested
     * file name on each call.
     */
    private FileDialog m_fileChooser = null;
    /**
     * The six NSGraph fields are read only by the PDF path through getGraph(). The native print
     * pages take their images from SessionComm instead.
     */
    private NSGraph m_portStack = null;
    private NSGraph m_portPie = null;
    private NSGraph m_hostPie = null;
    private NSGraph m_hostStack = null;
    private NSGraph m_vlanPie = null;
    private NSGraph m_vlanStack = null;
    /**
     * Each table model is cast to NSTableModel by drawTable, so only tables backed by that model
     * can be printed natively.
     */
    private JTable m_portTable = null;
    private JTable m_hostTable = null;
    private JTable m_sessTable = null;
    private JTable m_vlanTable = null;
    /**
     * Its selected item is cast to NSExporters.ExporterListItem in createSummary.
     */
    private JComboBox<?> m_exporterList = null;
    /**
     * Supplies the host and port filter strings for the summary. It is package-private, unlike the
     * other fields.
     */
    NSNavigationStatus m_navstat;
    /**
     * The spinner model values are cast to Date in createSummary. The time range and duration
     * lines appear only when both spinners are registered.
     */
    private JSpinner m_start = null;
    private JSpinner m_end = null;
    /**
     * Provides the SessionComm for the print images and the main window that owns error dialogs.
     */
    private NSRegistry m_reg = null;

    /**
     * The save dialog gets a new, never-shown JFrame as its owner and suggests "report" as the
     * initial name.
     */
    public NSPrintReport(NSRegistry reg)
    {
        m_reg = reg;
        m_fileChooser = new FileDialog(new JFrame(), NSStrings.get("Please select a name for the report","default","dialog title for saving and printing reports"), FileDialog.SAVE);
        // Per FileDialog, a null directory leaves the starting folder to the platform default.
        m_fileChooser.setDirectory(null);
        m_fileChooser.setFile("report");
    }
    /**
     * This getter and the five like it ask the registry's SessionComm on every call, so each page
     * renders whatever graph SessionComm holds at that moment.
     */
    public BufferedImage getHostStackPrintImage()
    {
        SessionComm sessionComm = m_reg.getSessionComm();

        return sessionComm.getHostStackPrintGraph();
    }

    public BufferedImage getPortStackPrintImage()
    {
        SessionComm sessionComm = m_reg.getSessionComm();

        return sessionComm.getPortStackPrintGraph();
    }

    public BufferedImage getVlanStackPrintImage()
    {
        SessionComm sessionComm = m_reg.getSessionComm();

        return sessionComm.getVlanStackPrintGraph();
    }

    public BufferedImage getHostPiePrintImage()
    {
        SessionComm sessionComm = m_reg.getSessionComm();

        return sessionComm.getHostPiePrintGraph();
    }

    public BufferedImage getPortPiePrintImage()
    {
        SessionComm sessionComm = m_reg.getSessionComm();

        return sessionComm.getPortPiePrintGraph();
    }

    public BufferedImage getVlanPiePrintImage()
    {
        SessionComm sessionComm = m_reg.getSessionComm();

        return sessionComm.getVlanPiePrintGraph();
    }

    /**
     * Each register method only stores its argument, so a later call replaces the earlier
     * reference. The graphs must be registered before createReportPDF runs, because it
     * dereferences all six.
     */
    public void registerPortStackGraph(NSGraph portStack)
    {
        m_portStack = portStack;
    }

    public void registerHostStackGraph(NSGraph hostStack)
    {
        m_hostStack = hostStack;
    }

    public void registerPortPieGraph(NSGraph portPie)
    {
        m_portPie = portPie;
    }

    public void registerHostPieGraph(NSGraph hostPie)
    {
        m_hostPie = hostPie;
    }

    public void registerVlanStackGraph(NSGraph vlanStack)
    {
        m_vlanStack = vlanStack;
    }

    public void registerVlanPieGraph(NSGraph vlanPie)
    {
        m_vlanPie = vlanPie;
    }

    public void registerPortTable(JTable portTable)
    {
        m_portTable = portTable;
    }

    public void registerHostTable(JTable hostTable)
    {
        m_hostTable = hostTable;
    }

    public void registerVlanTable(JTable vlanTable)
    {
        m_vlanTable = vlanTable;
    }

    public void registerExporterList(JComboBox<?> exporterList)
    {
        m_exporterList = exporterList;
    }

    public void registerSessionTable(JTable sessTable)
    {
        m_sessTable = sessTable;
    }

    /**
     * The two spinners are stored together because createSummary needs both to report a range and
     * a duration.
     */
    public void registerTime(JSpinner start_in, JSpinner end_in)
    {
        m_start = start_in;
        m_end = end_in;
    }

    public void registerNavStat(NSNavigationStatus navstat)
    {
        m_navstat = navstat;
    }

    /**
     * Produces the PDF in the temp folder and hands it to NSPDFCreator.printPDF instead of saving
     * it where the user chooses. createReportPDF handles its own failures and returns "" on error.
     * The catch here shows the message of any other exception in the main window.
     */
    public void printReport()
    {
        Locale oldLocale = Locale.getDefault();
        // Locale.setDefault is JVM-wide, which is why the finally block restores the previous
        // locale even when the catch returns early.
        Locale printingLocale = new Locale("en", "", "");
        Locale.setDefault(printingLocale);

        try
        {
            boolean forPrinting = true;
            // For example, a temp folder of /tmp gives "/tmp/printreport". That name has no '.'
            // after the last separator, so createReportPDF keeps it unchanged.
            String reportPath = new File(System.getProperty("java.io.tmpdir"), "printreport").getPath();
            String fileName = createReportPDF(reportPath, forPrinting);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog
                (m_reg.getMain(), e.getMessage(), NSStrings.get("I/O Error", "error", ""), JOptionPane.ERROR_MESSAGE);
            return;
        }
        finally
        {
            Locale.setDefault(oldLocale);
        }
    }
        

    /**
     * Breaks end - start into fixed units: 30-day months and 360-day years, not calendar ones.
     * Each unit is taken from the remainder of the larger one, and only the largest one to three
     * nonzero units are reported. For example, 90,061,000 ms gives 1 day with 3,661,000 left,
     * which is 1 hour, 1 minute and 1 second. The day branch returns "1 day, 1 hour" in English.
     * If end precedes start, every unit is zero or negative, so only the seconds string is
     * returned, for example -5000 ms gives -5 seconds.
     */
    private String diffTime(long start, long end)
    {
        long ms = end - start;

        // static definition of all units
        long lsec = 1000L; // 1000 ms per second
        long lmin = 1000L * 60; // 60 s per min
        long lhour = 1000L * 60 * 60; // 60 m per hour
        long lday = 1000L * 60 * 60 * 24; // 24 h per day
        long lweek = 1000L * 60 * 60 * 24 * 7; // 7 d per week
        long lmonth = 1000L * 60 * 60 * 24 * 30; // 30 d per month
        long lyear = 1000L * 60 * 60 * 24 * 30 * 12; // 12 M per year

        // convert in larger units and base results on remainder
        long year = ms / lyear;
        // Weeks are taken out before days, so 10 days reads "1 week, 3 days" and not "10 days".
        long ryear = ms % lyear;

        long month = ryear / lmonth;
        long rmonth = ryear % lmonth;

        long week = rmonth / lweek;
        long rweek = rmonth % lweek;

        long day = rweek / lday;
        long rday = rweek % lday;

        long hour = rday / lhour;
        long rhour = rday % lhour;

        long min = rhour / lmin;
        long rmin = rhour % lmin;

        // rmin / lsec is long division performed before the conversion to double, so sec is always
        // whole seconds. For example, 1,500 ms yields 1.0, which MessageFormat prints as "1".
        double sec = rmin / lsec;

        String yearstring = MessageFormat.format
            (NSStrings.getPlural("{0} year", "{0} years", year, "default", ""), new Object[] { Long.valueOf(year) });
        String monthstring = MessageFormat.format
            (NSStrings.getPlural("{0} month", "{0} months", month, "default", ""), new Object[] { Long.valueOf(month) });
        String weekstring = MessageFormat.format
            (NSStrings.getPlural("{0} week", "{0} weeks", week, "default", ""), new Object[] { Long.valueOf(week) });
        String daystring = MessageFormat.format
            (NSStrings.getPlural("{0} day", "{0} days", day, "default", ""), new Object[] { Long.valueOf(day) });
        String hourstring = MessageFormat.format
            (NSStrings.getPlural("{0} hour", "{0} hours", hour, "default", ""), new Object[] { Long.valueOf(hour) });
        String minutestring = MessageFormat.format
            (NSStrings.getPlural("{0} minute", "{0} minutes", min, "default", ""), new Object[] { Long.valueOf(min) });
        String secondstring = MessageFormat.format
            (NSStrings.getPlural("{0} second", "{0} seconds", (int) sec, "default", ""), new Object[] { Double.valueOf(sec) });

        // progressive reporting here
        if (year > 0)
        {
            return yearstring + (month > 0 ? ", " + monthstring : "");
        } else if (month > 0)
        {
            return monthstring + (week > 0 ? ", " + weekstring : "") + (day > 0 ? ", " + daystring : "");
        } else if (week > 0)
        {
            return weekstring + (day > 0 ? ", " + daystring : "");
        } else if (day > 0)
        {
            return daystring + (hour > 0 ? ", " + hourstring : "");
        } else if (hour > 0)
        {
            return hourstring + (min > 0 ? ", " + minutestring : "");
        } else if (min > 0)
        {
            return minutestring + (sec > 0 ? ", " + secondstring : "");
        } else
        {
            return secondstring;
        }
    }

    /**
     * Suggests a name built from "report", the current month, day, four-digit year, hour and
     * minute, and ".pdf". FileDialog is modal, so setVisible(true) blocks until the user closes
     * it, and getFile() returns null on cancel. The ".pdf" is later stripped by createReportPDF.
     */
    public void createReport()
    {
        Locale oldLocale = Locale.getDefault();
        Locale.setDefault(new Locale("en", "", ""));
    
        SimpleDateFormat df = new SimpleDateFormat("MMddyyyyHHmm");
        m_fileChooser.setFile(new String("report" + df.format(new Date())) + ".pdf");
        m_fileChooser.setVisible(true); 
        String selected_file = m_fileChooser.getFile();
        if (selected_file != null)
        {
            boolean forPrinting = false;
            String basePath = m_fileChooser.getDirectory();

            // An empty directory is replaced by the literal "report", which is joined to the
            // chosen file name with no separator.
            if (basePath.equalsIgnoreCase(""))
                basePath = "report";

            String fileName = createReportPDF(basePath + selected_file, forPrinting);

        }
        // Restores the locale switched above. This line is reached whether or not the user picked
        // a file.
        Locale.setDefault(oldLocale);
    }

    /**
     * Loaded from the classpath on each call. Both the PDF summary page and printSummaryPage use
     * its image and size.
     */
    private ImageIcon getLogo()
    {
        ImageIcon logoIcon = NSStrings.getImageIcon(this.getClass(), "/icons/imflows_logo.png");
        return logoIcon;
    }
    
    /**
     * Appends lines in a fixed order: time range and duration, exporter, host filter, port filter.
     * Each line is added only when its source is registered and non-null. The spinner values must
     * be Dates, or the cast throws, which the PDF path catches in createReportPDF.
     */
    private void createSummary(List<String> output)
    {
        NSExporters.ExporterListItem selectedExporter = 
            (m_exporterList != null) ? 
            (NSExporters.ExporterListItem)m_exporterList.getSelectedItem() : 
            null;

        if (m_start != null && m_end != null)
        {
            output.add("Report For Time Range: " +
                       m_start.getModel().getValue() + " - " +
                       m_end.getModel().getValue());
            Date startDate = (Date)m_start.getModel().getValue();
            Date endDate = (Date)m_end.getModel().getValue();
            output.add("Duration: " + diffTime(startDate.getTime(), endDate.getTime()));
        }

        if (selectedExporter != null)
        {
            // The comparison is against the localized "All Exporters" label, ignoring case. Any
            // other selection is named explicitly.
            if (selectedExporter.toString().equalsIgnoreCase(NSStrings.get("All Exporters", "default", "")))
            {
                output.add("All Exporters Reporting");
            }
            else
            {
                output.add("Traffic Reported By Exporter: " + selectedExporter.toString() + "\n");
            }
        }

        if (m_navstat != null)
        {
            String hostString = m_navstat.getHost();

            String portString = m_navstat.getPort();

            if (hostString != null)
                output.add("Report Filtered By Host: " + hostString);
            if (portString != null)
                output.add("Report Filtered By Port: " + portString);
        }
        
    }

    private String createReportPDF(String basePath, boolean forPrinter)
    {
        // The file name's extension is dropped, so "dir/report.pdf" becomes "dir/report"; a '.' in
        // a folder name stays. A path that is null, empty, a single space, or whose only '.' is its
        // first character falls back to "imflowsreport".
        int last = basePath != null ? basePath.lastIndexOf('.') : -1;
        if (last > 0 && last > basePath.lastIndexOf(File.separatorChar))
            basePath = basePath.substring(0, last);
        else if (basePath == null || basePath.isEmpty() || basePath.equalsIgnoreCase(" ") || last == 0)
            basePath = "imflowsreport";

        // Pages are added in a fixed order: summary, host, VLAN, port, sessions. Any exception,
        // including one from an unregistered graph or table, is printed and shown as a generic
        // error dialog, and "" is returned instead of a file name.
        try {
            NSPDFCreator pdf = new NSPDFCreator(basePath);
            ImageIcon icon = getLogo();
            ArrayList<String> summaryText = new ArrayList<String>();
            createSummary(summaryText);
            pdf.addSummaryPage(summaryText, icon);
            pdf.addHostPageAndContents(m_hostTable, m_hostStack.getGraph(), m_hostPie.getGraph());
            pdf.addGenericPageAndContents(m_vlanTable, m_vlanStack.getGraph(), m_vlanPie.getGraph(), "Top VLAN Activity", "VLAN");
            pdf.addGenericPageAndContents(m_portTable, m_portStack.getGraph(), m_portPie.getGraph(), "Top Port/Protocol Activity", "Port");
            pdf.addSessionPageAndContents(m_sessTable);

            // The same document is either sent to the printer or finalized as a file, never both.
            if (forPrinter)
                pdf.printPDF();
            else
                pdf.finalizePDF();
            return pdf.getFileName();
        }
        catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, NSStrings.get("Error occurred while creating report","error","") + ": ", NSStrings.get("Error","error",""), JOptionPane.ERROR_MESSAGE, null );
        }
        return "";
    }

    /**
     * Drops the registered references, including the registry. The VLAN graphs, VLAN table,
     * exporter list, spinners and file dialog stay in place. A report made after this call would
     * reach the nulled fields.
     */
    public void clearReferences()
    {
        m_hostStack = null;
        m_portStack = null;
        m_portPie = null;
        m_hostPie = null;
        m_hostTable = null;
        m_portTable = null;
        m_navstat = null;
        m_reg = null;
        m_sessTable = null;
    }

    // font sizes for table rows when rendering in native pages
    private static int TITLE_FONT_POINT_SIZE = 16;
    /**
     * Host, VLAN and port tables use 8 points, and the session table uses 7. The value must match
     * between sessionTablePageCount and printSessionSection so that page breaks agree.
     */
    private static int TABLE_ROW_FONT_POINT_SIZE = 8;
    private static int SESSION_TABLE_ROW_FONT_POINT_SIZE = 7;

    /**
     * Moves the origin to the imageable area and draws the logo at the top left, with the
     * generation time to its right in the title font. A rule is drawn 5 units below the logo, and
     * the summary lines follow. Lines are neither wrapped nor checked against the page height.
     */
    private void printSummaryPage(Graphics g, PageFormat pf)
    {
        ImageIcon icon = getLogo();
        String generatedAt = NSPDFCreator.generationTimeText();
        ArrayList<String> summaryText = new ArrayList<String>();
        createSummary(summaryText);

        Graphics2D g2d = (Graphics2D)g;
        Font initialFont = g.getFont();
        Font largeFont = new Font(initialFont.getFontName(), Font.PLAIN, NSPrintReport.TITLE_FONT_POINT_SIZE);
        g2d.translate(pf.getImageableX(), pf.getImageableY());
        g.drawImage(icon.getImage(), 0, 0, null);
        g.setFont(largeFont);
        // The time text sits 50 units right of the logo, with its baseline at half the logo
        // height.
        g.drawString(generatedAt, icon.getIconWidth() + 50, icon.getIconHeight()/2);
        g.setFont(initialFont);
        g.drawLine(0, icon.getIconHeight()+5, (int)pf.getImageableWidth(), icon.getIconHeight()+5);
        // draw text
        int y = icon.getIconHeight();
        // y is advanced before each line is drawn, so the first baseline falls 20 units below the
        // logo, below the rule at +5.
        for (String text : summaryText)
        {
            y += 20;
            g.drawString (text,0, y);
        }        
    }

    // pixel width of the sample string in the given font
    private int characterWidth(String sample, FontMetrics fontMetrics)
    {
        return fontMetrics.charsWidth(sample.toCharArray(), 0, sample.length());
    }

    /**
     * 
     * @param table the JTable object containing data to show
     * @param g2d the Graphics2D object to use for rendering
     * @param pf  the PageFormat representing page size and location
     * @param fontSize the point size for the table font
     * @param rowOffset first row to print
     * @param rowLimit 0 or number of rows (excluding header) to print
     * @param xOffset horizontal offset into page to start table
     * @param yOffset vertical offset into page to start table
     * @param title The name of the section
     * @param calculatingPages when true nothing is drawn, the rows that
     *              would fit on the page are only counted
     * @return number of rows drawn (or counted) on the page
     */
    private int drawTable(JTable table, Graphics2D g2d, PageFormat pf,
                          int fontSize,
                          int rowOffset, int rowLimit,
                          int xOffset, int yOffset, 
                          String title, boolean calculatingPages)
    {
        // sessionTablePageCount adds this count to the starting row to get where the next page
        // begins. Rows skipped by rowLimit are not counted.
        int result = 0; // number of rows actually drawn in table

        NSTableModel tableModel = (NSTableModel)table.getModel();
        int columnCount = table.getColumnCount();
        // Holds the right edge of each column in page coordinates, accumulated from xOffset.
        int[] boundary = new int[columnCount]; // table boundaries
        Font oldFont = g2d.getFont();
        Font font = new Font(oldFont.getFontName(), Font.PLAIN, fontSize);

        g2d.setFont(font); 

        FontMetrics fontMetrics = g2d.getFontMetrics();
        // One line step is the font height plus 2 units. It is used for header words, wrapped cell
        // lines and row spacing.
        int lineSpace = fontMetrics.getHeight()+2;
        Integer wrapIPv6Columns = 15;

        {
            boolean doubleHeaderLine = false;
            int col;
            for (col=0; col < columnCount; ++col)
            {
                // Fixed-width columns get a width measured from a sample string in the current
                // font, replacing the model's proportional width. Other columns keep the
                // proportional width, and any width under 30 becomes 35. For example, a
                // proportional width of 25 becomes 35.
                Class<?> clazz = tableModel.getColumnClass(col);
                String header = tableModel.getColumnNameEnglish(col);
                int width = tableModel.getProportionateColumnWidth(col, (int)(pf.getImageableWidth()-xOffset));

                if (clazz.equals(Color.class))
                {
                    // The header width counts only when the color column comes first. Otherwise
                    // the swatch column is 20 wide.
                    int legendWidth = col == 0 ? characterWidth(header, fontMetrics)+4 : 0;
                    width = Math.max(20, legendWidth);
                }
                else if (clazz.equals(Integer.class))
                {
                    width = characterWidth("2147483647", fontMetrics);
                }
                else if (clazz.equals(Long.class))
                {
                    width = characterWidth("999.99KB", fontMetrics);
                }
                else if (clazz.equals(InetAddress.class))
                {
                    width = characterWidth("255.255.255.255", fontMetrics);
                }
                else if (clazz.equals(GregorianCalendar.class))
                {
                    width = characterWidth("99/99/99.999", fontMetrics)+2;
                }
                else if (tableModel.getColumnName(col).contains("%"))
                {
                    width = characterWidth("999.99", fontMetrics)+2;
                }
                else if (width < 30)
                {
                    width = 35;
                }

                int headerStartY = yOffset + lineSpace; // print headers below location yOffset
                int headerStartX;
                if (col == 0)
                {
                    headerStartX = xOffset + 2; // print header over cell starting at StartX
                    boundary[col] = xOffset + width;
                }
                else
                {
                    headerStartX = boundary[col-1] + 2; // print header cell starting at StartX
                    boundary[col] = boundary[col-1] + width;
                }

                // Column layout stops at the first column whose right edge reaches the imageable
                // width. That column and all columns after it are omitted, and col becomes the
                // number of columns drawn.
                if (boundary[col] >= pf.getImageableWidth())
                {
                    break;
                }
                else
                {
                    // A header that would come within 5 units of its column width is split on
                    // spaces, with each word one line lower. This also marks the header as
                    // doubled.
                    if (characterWidth(header,fontMetrics) >= width-5)
                    {
                        int i=0;
                        for (String s : header.split(" "))
                        {
                            if (!calculatingPages)
                                g2d.drawString(s, headerStartX, headerStartY + i*lineSpace);
                            ++i;
                        }
                        doubleHeaderLine = true;
                    }
                    else
                    {
                        if (!calculatingPages)
                            g2d.drawString(header, headerStartX, headerStartY);
                    }
                }
            }
            
            // draw header bottom border
            int columnLimit = col; // index of first non-rendered column
            // The right edge of the last drawn column. Every horizontal rule ends here.
            int xLimit = boundary[columnLimit-1];
            if (!calculatingPages)
                g2d.drawLine(xOffset, yOffset, xLimit, yOffset);
            // The rule below the header is placed 2 line steps plus 5 below yOffset for a doubled
            // header, otherwise 3 line steps plus 5. For example, with lineSpace 12 the rule falls
            // at yOffset+29 or yOffset+41.
            int ypos = yOffset + (doubleHeaderLine ? 2 : 3) * lineSpace + 5; // offset to draw top border of first data row cell
            if (!calculatingPages)
                g2d.drawLine(xOffset, ypos, xLimit, ypos);
            ypos += lineSpace;

            // now draw each row of data

            double safety = lineSpace*1.5; // red zone for running out of page
            int rows = table.getRowCount();
            for (int row=rowOffset; row<rows; ++row)
            {
                // With rowLimit 8, rows 0 to 6 are drawn normally. From index 7 on, only rows
                // whose column-1 text equals the localized "Other" label, ignoring case, are
                // drawn. The row index is absolute, not relative to rowOffset.
                if (rowLimit > 0 && row >= rowLimit-1)
                {
                    String rowName = tableModel.getStringValueAt(row,1);
                    // beyond the limit only the 'Other' row is drawn
                    if (!rowName.equalsIgnoreCase(NSStrings.get("Other","default","")))
                        continue;
                }
                if (ypos + safety >= pf.getImageableHeight())
                {
                    break;
                }
                // The tallest cell in the row sets the row height. Color and icon cells leave j at
                // 0, so they add no lines.
                int row_lines = 0; // maximum number of wrapped lines in any row field in the current row
                int xpos = xOffset + 2;
                int column = 0;
                for (column = 0; column<columnLimit; ++column)
                {
                    Class<?> clazz = tableModel.getColumnClass(column);
                    Object value = tableModel.getValueAt(row, column);
                    String stringValue = tableModel.getStringValueAt(row, column);
                    double fractionalWidth = tableModel.getFractionalColumnWidth(column);
                    // The model's proportional width is used for null, color, icon and protocol
                    // cells. Plain text instead uses the drawn column width scaled by the
                    // fractional width.
                    int width = tableModel.getProportionateColumnWidth(column, (int)pf.getImageableWidth() - xOffset);

                    int j=0; // lines in current cell
                    boolean isColor = false;
                    boolean isIcon = false;
                    String[] wrapped;
                    if (value == null)
                    {
                        // A null value becomes one blank line. It draws nothing visible but still
                        // counts as a line.
                        wrapped = NSPDFUtilities.lineWrapColumn(" ", width);
                    }
                    else if (clazz.equals(Color.class))
                    {
                        isColor = value instanceof Color;
                        if (isColor)
                        {
                            if (!calculatingPages)
                            {
                                // The swatch is a 14 by 8 rectangle whose top sits 6 units above
                                // the baseline. The color is set back to black further down, so
                                // that later text is not drawn in the swatch color.
                                g2d.setColor((Color)value);
                                g2d.fillRect(xpos, ypos - 6, 14, 8);
                            }
                        }
                        wrapped = NSPDFUtilities.lineWrapColumn(" ", width);
                    }
                    else if (clazz.equals(Date.class) || clazz.equals(GregorianCalendar.class))
                    {
                        wrapped = NSPDFUtilities.lineWrapDateColumn(stringValue);
                    }
                    else if (clazz.equals(InetAddress.class))
                    {
                        wrapped = NSPDFUtilities.lineWrapInetAddressColumn(stringValue, 
                                                                         wrapIPv6Columns);
                    }
                    else if (clazz.equals(ImageIcon.class))
                    {
                        isIcon = value instanceof ImageIcon;
                        if (isIcon && !calculatingPages)
                        {
                            // The icon is scaled to 20 by 10 at 4 units into the cell, and its
                            // text is drawn 25 units past the column's left boundary.
                            g2d.drawImage(((ImageIcon)value).getImage(), (column == 0 ? xOffset : boundary[column-1]) + 4, ypos-10+2, 20, 10, null);
                        }
                        wrapped = NSPDFUtilities.lineWrapColumn(value != null && stringValue != null && !stringValue.isEmpty() ? stringValue : " ", width);
                    }
                    else if (stringValue.indexOf("/") > 0)
                    {
                        wrapped = NSPDFUtilities.lineWrapProtocol(stringValue, width);
                    }
                    else
                    {
                        // Uses the laid-out column width, not the model's width. For example, a
                        // column 100 wide with fraction 0.5 gives 50, and 49 is passed. A result
                        // under 5 is replaced by 12 before the minus one.
                        int columnWidth = boundary[column] - (column > 0 ? boundary[column-1] : xOffset);
                        int adjusted_w = (int) Math.floor(columnWidth*fractionalWidth);
                        wrapped = NSPDFUtilities.lineWrapColumn(stringValue, (adjusted_w < 5 ? 12 : adjusted_w)-1);                                
                    }

                    if (isColor)
                    {
                        if (!calculatingPages)
                            g2d.setColor(Color.BLACK);
                    }
                    else if (isIcon)
                    {
                        if (!calculatingPages)
                            g2d.drawString(wrapped[0], (column == 0 ? xOffset : boundary[column-1] + 20 + 5), ypos);
                    }
                    else
                    {
                        // cannot print more than first two lines of a wrapped column
                        for (; j<Math.min(2,wrapped.length); ++j)
                        {
                            // if there are more than two lines, it will be 
                            // indicated by an ellipsis
                            int startX = column == 0 ? xOffset : boundary[column-1] + 2;
                            // Each wrapped line sits one line step lower. The "..." is added only
                            // to the second line, and only when a third line exists.
                            int startY = ypos + j*lineSpace;
                            String textData = wrapped[j] + 
                                (j > 0 && wrapped.length > 2 ? "..." : "");
                            if (!calculatingPages)
                            {
                                g2d.drawString(textData, 
                                               startX, 
                                               startY);
                            }
                        }
                    }
                    if (j > row_lines)
                        row_lines = j;
    
                    // xpos only places the next color swatch. Text positions come from boundary.
                    xpos = boundary[column];
                }
                // With lineSpace 12, a two-line row moves 16 units to its bottom rule and 12 more
                // to the next baseline. A one-line row moves 4 and then 12.
                ypos += (row_lines-1)*lineSpace + 4;
    
                if (!calculatingPages)
                {
                    g2d.drawLine(xOffset, ypos, xLimit, ypos);
                }
    
                ypos += lineSpace;
    
                ++result; // row was printed
            }
    
            // Vertical rules run from the top border down to the last row's bottom rule: one at
            // the left edge and one at each drawn column's right edge.
            if (!calculatingPages)
            {
                // draw vertical lines for left border and column boundaries
                g2d.drawLine  (xOffset, ypos - lineSpace, xOffset, yOffset);
                for (int k=0; k<columnLimit; ++k)
                {
                    int bX = boundary[k];
                    g2d.drawLine  (bX, ypos - lineSpace, bX, yOffset);
                }
            }

        }

        // Only the font is restored. The color, translation and rendering hints set here or by
        // callers stay as they are.
        g2d.setFont(oldFont);

        return result;
    }

    /**
     * Lays out a title in the 16-point font, the stack image below it, and the pie image half a
     * page lower. The table sits to the right of a quarter-page column and starts level with the
     * pie. Images are drawn at their own size, and only their top-left corners come from this
     * layout. For example, an imageable area 468 wide puts the table at x 127.
     */
    private void printGenericSection(Graphics g, PageFormat pf, JTable table,
                                     Image stackImage, Image pieImage,
                                     String title)
    {
        Graphics2D g2d = (Graphics2D)g;
        Font initialFont = g.getFont();
        Font largeFont = new Font(initialFont.getFontName(), Font.PLAIN, TITLE_FONT_POINT_SIZE);
        ImageObserver observer = null;

        g2d.translate(pf.getImageableX(), pf.getImageableY());

        // globally set antialias and fractional metrics hints to this
        // value to get nice font rendering
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                             RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                             RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        g.setFont(largeFont);
        FontMetrics titleMetrics = g.getFontMetrics();
        g.drawString(title, 0, titleMetrics.getHeight());
        g.setFont(initialFont);

        int stackX = 0;
        int stackY = titleMetrics.getHeight() + titleMetrics.getDescent() + titleMetrics.getLeading();
        int stackWidth = (int) pf.getImageableWidth(); // page width
        int stackHeight = (int) pf.getImageableHeight()/2; // 1/2 page height
        int pieX = 0;
        int pieY = stackY + stackHeight + titleMetrics.getLeading();
        int pieWidth = (int) pf.getImageableWidth()/4; // 1/4 page width
        int pieHeight = pieWidth;

        // render pre-existing images for Stack and Pie
        if (stackImage != null)
            g2d.drawImage(stackImage, stackX, stackY, observer);
        if (pieImage != null)
            g2d.drawImage(pieImage, pieX, pieY, observer);

        int fontSize = TABLE_ROW_FONT_POINT_SIZE;
        int yOffset = pieY;
        int xOffset = pieWidth + 10;
        int rowOffset = 0;
        // Limits the section to 7 ranked rows plus any "Other" row. The table always starts at row
        // 0 and never continues onto another page; rows that do not fit are dropped.
        int rowLimit = 8;
        boolean calculatingPages = false;

        int rowsDrawn = drawTable(table, g2d, pf, fontSize, 0, rowLimit, xOffset, yOffset, title, calculatingPages);
    }

    /**
     * The images come from SessionComm at print time, not from the NSGraph registered for the PDF.
     */
    private void printHostPage(Graphics g, PageFormat pf) 
    {
        BufferedImage stack_img = getHostStackPrintImage();
        BufferedImage pie_img = getHostPiePrintImage();
        printGenericSection(g, pf, m_hostTable, stack_img, pie_img, "Top Host Activity");
    }

    private void printVlanPage(Graphics g, PageFormat pf) 
    {
        BufferedImage stack_img = getVlanStackPrintImage();
        BufferedImage pie_img = getVlanPiePrintImage();
        printGenericSection(g, pf, m_vlanTable, stack_img, pie_img, "Top VLAN Activity");
    }

    private void printPortPage(Graphics g, PageFormat pf) 
    {
        BufferedImage stack_img = getPortStackPrintImage();
        BufferedImage pie_img = getPortPiePrintImage();
        printGenericSection(g, pf, m_portTable, stack_img, pie_img, "Top Port/Protocol Activity");
    }

    /**
     * Element n is the first session-table row on session page n, which is print page n+4. It is
     * rebuilt by sessionTablePageCount, and its size is the number of session pages.
     */
    private final List<Integer> pageToRowOffset = new ArrayList<Integer>();

    /**
     * Draws one session page using the starting row recorded by sessionTablePageCount. It returns
     * false when pageIndex lies past the counted pages, including every page when no count has
     * been run.
     */
    private boolean printSessionSection(Graphics g, PageFormat pf, int pageIndex)
    {
        // shift section to zero based
        final int shift = 4; // 4 previous sections
        String title = "Top Sessions";
        // Pages 0 to 3 are the summary, host, VLAN and port pages. For example, pageIndex 6 is
        // session page 2, which starts at pageToRowOffset.get(2).
        int page = pageIndex - shift;
        boolean calculatingPages = false;
        boolean firstPageOfTable = page == 0;
        Graphics2D g2d = (Graphics2D)g;
        Font initialFont = g.getFont();
        Font largeFont = new Font(initialFont.getFontName(), Font.PLAIN, TITLE_FONT_POINT_SIZE);

        boolean result;

        // make sure it is within reach of non-cached pages
        if (page < pageToRowOffset.size())
        {
            g2d.translate(pf.getImageableX(), pf.getImageableY());

            // globally set antialias and fractional metrics hints to this
            // value to get nice font rendering
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                 RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                 RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            FontMetrics titleMetrics;
            // Only the first session page carries the title. Later pages start the table at the
            // top, matching the offsets assumed while counting.
            if (firstPageOfTable)
            {
                g.setFont(largeFont);
                titleMetrics = g.getFontMetrics();
                g.drawString("Top Sessions", 0, titleMetrics.getHeight());
                g.setFont(initialFont);
            }
            else
            {
                titleMetrics = null;
            }

            int fontSize = SESSION_TABLE_ROW_FONT_POINT_SIZE;
            int rowOffset = pageToRowOffset.get(page);
            int rowLimit = 0; // unlimited
            int xOffset = 0;
            // The same first-page offset that sessionTablePageCount used, so the rows it counted
            // for this page fit here.
            int yOffset = titleMetrics == null ? 0 : titleMetrics.getHeight() + titleMetrics.getLeading() + 4;

            int rowsDrawn = 
                drawTable(m_sessTable, (Graphics2D)g, pf, fontSize, rowOffset, rowLimit, xOffset, yOffset, title, calculatingPages);
            result = true; // page had something to print
        }
        else
        {
            result = false; // page had nothing to print
        }
        return result;
    }

    /**
     * Does a dry run of drawTable page after page, with drawing turned off, and records each
     * page's first row until every row is used. It returns the number of session pages. An empty
     * table still records one page starting at row 0, so one page with only headers is printed.
     */
    public int sessionTablePageCount(Graphics g, PageFormat pf)
    {
        String title = "Top Sessions";
        int fontSize = SESSION_TABLE_ROW_FONT_POINT_SIZE;
        boolean calculatingPages = true;
        int rowCount = m_sessTable.getRowCount();
        int rowLimit = 0; // unlimited
        int xOffset = 0;

        Graphics2D g2d = (Graphics2D)g;
        Font initialFont = g.getFont();
        Font largeFont = new Font(initialFont.getFontName(), Font.PLAIN, TITLE_FONT_POINT_SIZE);
        // The title font is set only to measure its metrics, then restored. Nothing is drawn.
        g.setFont(largeFont);
        FontMetrics titleMetrics = g.getFontMetrics();
        g.setFont(initialFont);

        pageToRowOffset.clear();

        int rowOffset = 0;
        int yOffset = titleMetrics.getHeight() + titleMetrics.getLeading() + 4;

        do
        {
            // The same hints and translation as printSessionSection are applied so that the text
            // measurements match the real pass. The hints and translation are then undone, leaving
            // the Graphics as it was received.
            Object antialiasHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            Object fractionalMetricsHint = g2d.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);

            g2d.translate(pf.getImageableX(), pf.getImageableY());
            
            // globally set antialias and fractional metrics hints to best quality
            // value for general font rendering
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                 RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                 RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            int rowsDrawn = drawTable(m_sessTable, (Graphics2D)g, pf, fontSize, rowOffset, 0, 0, yOffset, title, true);

            // set back to previous values
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, fractionalMetricsHint);            
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasHint);              

            g2d.translate(-pf.getImageableX(), -pf.getImageableY());
            
            pageToRowOffset.add(rowOffset);
            rowOffset += rowsDrawn; // row offset for next page
            // Only the first session page reserves room for the title.
            yOffset = 0;

        } while (rowOffset < rowCount);

        return pageToRowOffset.size();
    }

    /**
     * Dispatches by page index. Pages 0 to 3 always report true, and later indexes go to the
     * session pages, which return false once past the last page counted by sessionTablePageCount.
     */
    public final boolean print(Graphics g, PageFormat pf, int pageIndex)
    {
        boolean result = true;
        switch(pageIndex) 
        {
            case 0:
                 printSummaryPage(g, pf);
                 break;
            case 1: 
                 printHostPage(g, pf);
                 break;
            case 2:
                 printVlanPage(g, pf);
                 break;
            case 3:
                 printPortPage(g, pf);
                 break;
            default:
                 result = printSessionSection(g, pf, pageIndex);
                 break;
        }
        return result;
    }

}
