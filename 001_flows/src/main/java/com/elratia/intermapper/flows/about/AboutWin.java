/*
 * Builds a fixed-size window with three switchable cards: product and licensing text, credits, and
 * live runtime statistics, picked through clickable tab labels at the top. Styled JTextPane
 * documents carry custom attributes on text runs, and shared mouse handlers read the attribute
 * under the pointer to change the cursor, open a link through the registry's main object, or
 * switch cards. The stats card is a panel of labeled rows whose values a Swing Timer rewrites
 * every three seconds while that card is on screen, using the JVM and the Configuration held by
 * the registry's config window. refresh() rewrites the licensing section in place, and dispose()
 * detaches the listeners before releasing the frame.
 */
package com.elratia.intermapper.flows.about;

import com.elratia.intermapper.flows.Configuration;
import com.elratia.intermapper.flows.NSConfigWindow;
import com.elratia.intermapper.flows.NSExporters;
import com.elratia.intermapper.flows.NSFlows;
import com.elratia.intermapper.flows.NSRegistry;
import com.elratia.intermapper.flows.SessionComm;
import com.elratia.intermapper.flows.text.NSStrings;
import com.elratia.intermapper.flows.text.NSVersion;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 *
 * display the About window with tabs for:
 * <li> basic product info:
 *      name, version, registration info and links
 * <li> credits for products this one relies on
 * <li> basic status and current statistics of the client and the running server:
 *      version, memory use, running time, platform and Java details,
 *      server host, server uptime, cache length, database size, # of exporters
 *
 */
public class AboutWin extends JFrame {
    private static final long serialVersionUID = -1L;

    /**
     * Source of the localized product string, the icon, the config window with its Configuration
     * and exporter list, the session link used to ask the server for statistics, and the main
     * object that opens links.
     */
    private final NSRegistry m_reg;
    private StatsPanel m_statsText;
    private JTextPane m_aboutText;
    private JTextPane m_creditsText;
    private ControlPanel m_controlPane;

    /**
     * Keys for custom attributes set on text runs. URL holds a link target read by
     * AboutClickHandler, TAB holds a tab name read by ControlPanel.mouseClicked, and CLICKABLE
     * marks the runs over which ClickableCursorHandler shows a hand cursor; each holds a String.
     */
    public static final String URL_ATTRIBUTE        = "ABOUT_URL";
    public static final String TAB_ATTRIBUTE        = "ABOUT_TAB";
    public static final String CLICKABLE_ATTRIBUTE  = "ABOUT_CLICKABLE";
    public static final String LICENSE_ATTRIBUTE    = "ABOUT_LICENSE";

    /**
     * One instance of each handler serves both the about and credits panes; dispose() removes them
     * from both before the panes are dropped.
     */
    private final ClickableCursorHandler cursorHandler = new ClickableCursorHandler();
    private final AboutClickHandler clickHandler = new AboutClickHandler();

    /**
     * All content is built here, while the window is still hidden, so the stats timer is left
     * stopped until a tab is selected while the stats card is showing.
     */
    public AboutWin(NSRegistry reg) {
        super("About");
        m_reg = reg;
        createAboutWindow();
    }

    /**
     * Document offset where the licensing section starts; -1 until setLicensingInfo first runs,
     * after which it marks the text to delete on each rewrite.
     */
    private int licensingTextOffset = -1;

    /**
     * Style names registered in the about document, so that setLicensingInfo can fetch the same
     * styles by name on later refreshes.
     */
    private static final String ABOUT_TEXT_STYLE        = "im-about-text";
    private static final String ABOUT_BOLD_LINK_STYLE   = "im-about-bold-link";
    private static final String ABOUT_TITLE_STYLE       = "im-about-title";
    private static final String ABOUT_BLUE_TEXT_STYLE   = "im-about-blue-text";

    /**
     * Builds the header row, the three cards, and the tab panel, then sizes everything through
     * several pack() passes, because later sizes depend on earlier laid-out widths.
     */
    private void createAboutWindow() {
        // get primary product info for window decorations
        String title = NSStrings.get("About InterMapper Flows", "default", "");
        setTitle( title );
        Configuration config = m_reg.getConfigWindow().getConf();
        // Make this window act like a dialog box
        setModalExclusionType(
            Dialog.ModalExclusionType.APPLICATION_EXCLUDE
        );
        setBackground(Color.white);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setResizable(false);
        getRootPane().putClientProperty("Window.minimizable", "false");
        Container contentPane = getContentPane();
        ((JComponent) contentPane).setOpaque(true);
        contentPane.setBackground(Color.white);
        contentPane.setLayout(new BorderLayout(10, 10));
        ((JComponent) contentPane).setBorder(
            BorderFactory.createEmptyBorder(16, 19, 2, 19)
        );
        // Horizontal box: icon at the leading edge, then glue; the tab panel and a second glue are
        // added after the first pack, which centers the tabs in the remaining space.
        JPanel topPane = new JPanel(null);
        topPane.setOpaque(false);
        topPane.setLayout(
            new BoxLayout(
                topPane, BoxLayout.LINE_AXIS
            )
        );
        JLabel label = new JLabel(m_reg.getInterMapperIcon());
        label.setHorizontalAlignment(SwingConstants.LEADING);
        topPane.add(label);
        topPane.add(Box.createHorizontalGlue());
        // The CardLayout is passed to ControlPanel, which calls show() on body. Each card is added
        // under its localized tab label, so the same string names both the tab and its card.
        CardLayout layout = new CardLayout();
        JPanel body = new JPanel(layout);
        body.setOpaque(false);
        contentPane.add(body, BorderLayout.CENTER);
        contentPane.add(topPane, BorderLayout.PAGE_START);
        // These three IDs must differ from one another, because CardLayout and ControlPanel.select
        // tell cards apart only by these strings.
        String aboutID = NSStrings.get("About", "default", "");
        String creditsID = NSStrings.get("Credits", "default", "");
        String statsID = NSStrings.get("Stats", "default", "");
        // Add the about text to the jtextpane
        m_aboutText = new JTextPane();
        StyledDocument adoc = m_aboutText.getStyledDocument();
        m_aboutText.addMouseListener(clickHandler);
        m_aboutText.addMouseMotionListener(cursorHandler);
        Style baseStyle = adoc.getStyle(StyleContext.DEFAULT_STYLE);
        // A slightly negative line spacing on the base style tightens lines; every style below
        // inherits it through addStyle's parent.
        StyleConstants.setLineSpacing(baseStyle, -0.1f);
        Style titleStyle = adoc.addStyle(ABOUT_TITLE_STYLE, baseStyle);
        StyleConstants.setBold(titleStyle, true);
        // Title is one point above the pane's font and the small styles one point below; for a 13
        // pt font that gives 14 pt and 12 pt.
        StyleConstants.setFontSize(titleStyle, m_aboutText.getFont().getSize() + 1);
        Style textStyle = adoc.addStyle(ABOUT_TEXT_STYLE, baseStyle);
        Style blueTextStyle = adoc.addStyle(ABOUT_BLUE_TEXT_STYLE, textStyle);
        StyleConstants.setForeground(blueTextStyle, Color.blue);
        Style smallTextStyle = adoc.addStyle("im-about-small-text", baseStyle);
        StyleConstants.setFontSize(smallTextStyle, m_aboutText.getFont().getSize() - 1);
        Style linkStyle = adoc.addStyle("im-about-link", baseStyle);
        StyleConstants.setForeground(linkStyle, Color.blue);
        StyleConstants.setUnderline(linkStyle, true);
        Style smallLinkStyle = adoc.addStyle("im-about-small-link", smallTextStyle);
        StyleConstants.setForeground(smallLinkStyle, Color.blue);
        StyleConstants.setUnderline(smallLinkStyle, true);
        Style boldLinkStyle = adoc.addStyle(ABOUT_BOLD_LINK_STYLE, linkStyle);
        StyleConstants.setForeground(boldLinkStyle, Color.blue);
        StyleConstants.setUnderline(boldLinkStyle, true);
        StyleConstants.setBold(boldLinkStyle, true);
        try {
            String s = NSStrings.get("Network Monitoring & Alerting Software", "default", "");
            // Only the first run is inserted at offset 0; every later run goes to the current end
            // position, so the runs appear in the order they are written here.
            adoc.insertString(0, s, titleStyle);
            s = m_reg.getString(1) + " version " +
                    NSVersion.getVersion() + " " + getBuildNumber() + "\n";
            adoc.insertString(adoc.getEndPosition().getOffset(), s, textStyle);
            s = MessageFormat.format(NSStrings.get("InterMapper Flows Server (Build {0})", "default", ""),
                config.getFormattedBuildNumber()) + "\n\n";
            adoc.insertString(adoc.getEndPosition().getOffset(), s, textStyle);
            s = NSStrings.get("For the latest news, visit the ", "default", "");
            adoc.insertString(adoc.getEndPosition().getOffset(), s, smallTextStyle);
            s = NSStrings.get("InterMapper Web Page", "default", "");
            // A link run copies the small link style and adds URL (what a click opens) and
            // CLICKABLE (which turns on the hand cursor); CLICKABLE holds the displayed text.
            SimpleAttributeSet sas = new SimpleAttributeSet(smallLinkStyle);
            sas.addAttribute(URL_ATTRIBUTE, "http://www.vendor.example/");
            sas.addAttribute(CLICKABLE_ATTRIBUTE, s);
            adoc.insertString(adoc.getEndPosition().getOffset(), s, sas);
            s = "." + "\n" + NSStrings.get("For feedback and technical support, send e-mail to", "default", "") + "\n";
            adoc.insertString(adoc.getEndPosition().getOffset(), s, smallTextStyle);
            s = "support@vendor.example";
            sas = new SimpleAttributeSet(smallLinkStyle);
            sas.addAttribute(URL_ATTRIBUTE, "mailto:support@vendor.example");
            sas.addAttribute(CLICKABLE_ATTRIBUTE, s);
            adoc.insertString(adoc.getEndPosition().getOffset(), s, sas);
            s = ".\n";
            adoc.insertString(adoc.getEndPosition().getOffset(), s, smallTextStyle);
            // Called last, so the licensing section starts at the current end of the document;
            // setLicensingInfo records that offset on this first call.
            setLicensingInfo();
        } catch (BadLocationException ex) {
            // On a bad offset the exception is only printed, and any text inserted before it stays
            // in the pane.
            ex.printStackTrace();
        }
        m_aboutText.setOpaque(false);
        m_aboutText.setEditable(false);
        // A null cursor makes the pane use its parent's cursor until ClickableCursorHandler sets
        // one.
        m_aboutText.setCursor(null);
        m_aboutText.setPreferredSize(null);
        body.add(m_aboutText, aboutID);
        // Header shows the same product and version string as the about text, without the trailing
        // newline.
        m_statsText = new StatsPanel(
            m_reg.getString(1) + " version " +
            NSVersion.getVersion() + " " + getBuildNumber()
        );
        m_statsText.setOpaque(false);
        m_statsText.setCursor(null);
        // Rows that change are added with a one-space placeholder and later filled by StatsUpdater
        // through update(), using the same label constant as the key. An empty name adds a spacer
        // row instead.
        m_statsText.add(HEAP_USED_LABEL, " ");
        m_statsText.add(RUNNING_FOR_LABEL, " ");
        m_statsText.add("", "");
        m_statsText.add(PLATFORM_ARCH_LABEL, System.getProperty("os.arch"));
        // os.version is wrapped in parentheses only when present, so "Linux" with "5.4" shows
        // "Linux (5.4)", and an empty version leaves just "Linux".
        String osVersionStr = System.getProperty("os.version");
        if (osVersionStr != null && !osVersionStr.isEmpty()) {
            osVersionStr = " (" + osVersionStr + ")";
        }
        osVersionStr = System.getProperty("os.name") + osVersionStr;
        m_statsText.add(OPERATING_SYS_LABEL, osVersionStr);
        m_statsText.add("", "");
        m_statsText.add(JAVA_VERSION_LABEL, System.getProperty("java.version"));
        m_statsText.add(JAVA_VENDOR_LABEL, System.getProperty("java.vendor"));
        StringBuilder runtimeInfo = new StringBuilder();
        // Runtime and VM lines use the form "name [version]"; the builder is cleared with
        // setLength(0) before it is reused.
        runtimeInfo.append(System.getProperty("java.runtime.name")).append(" [").append(System.getProperty("java.runtime.version")).append("]");
        m_statsText.add(JAVA_RUNTIME_LABEL, runtimeInfo.toString());
        runtimeInfo.setLength(0);
        runtimeInfo.append(System.getProperty("java.vm.name")).append(" [").append(System.getProperty("java.vm.version")).append("]");
        m_statsText.add(JAVA_VM_LABEL, runtimeInfo.toString());
        m_statsText.add("", "");
        // Host name is set once here; StatsUpdater never updates this row.
        m_statsText.add(SERVER_HOST_LABEL, config.getNodeName());
        m_statsText.add(SERVER_UPTIME_LABEL, " ");
        m_statsText.add(CACHE_LENGTH_LABEL, " ");
        m_statsText.add(DATABASE_SIZE_LABEL, " ");
        m_statsText.add(EXPORTERS_LABEL, " ");
        body.add(m_statsText, statsID);
        runtimeInfo.setLength(0);
        // Add the credits text
        m_creditsText = new JTextPane();
        StyledDocument cdoc = m_creditsText.getStyledDocument();
        m_creditsText.addMouseListener(clickHandler);
        m_creditsText.addMouseMotionListener(cursorHandler);
        Style cBaseStyle = cdoc.getStyle(StyleContext.DEFAULT_STYLE);
        Style cTitleStyle = cdoc.addStyle("im-credits-title", cBaseStyle);
        StyleConstants.setBold(cTitleStyle, true);
        Style cTextStyle = cdoc.addStyle("im-credits-text", cBaseStyle);
        Style cLinkStyle = cdoc.addStyle("im-credits-link", cTextStyle);
        StyleConstants.setForeground(cLinkStyle, Color.blue);
        StyleConstants.setUnderline(cLinkStyle, true);
        try {
            String s = "Copyright \u00a9 2014, Example Vendor, LLC.\n";
            cdoc.insertString(cdoc.getEndPosition().getOffset(), s, cTitleStyle);
            s = "\n" + "Sounds copyright \u00a9 ";
            cdoc.insertString(cdoc.getEndPosition().getOffset(), s, cTextStyle);
            s = "Ambrosia Software, Inc.";
            SimpleAttributeSet sas = new SimpleAttributeSet(cLinkStyle);
            sas.addAttribute(URL_ATTRIBUTE, "http://www.ambrosiasw.com/");
            sas.addAttribute(CLICKABLE_ATTRIBUTE, s);
            cdoc.insertString(cdoc.getEndPosition().getOffset(), s, sas);
            s =  " Used with permission.\n";
            cdoc.insertString(cdoc.getEndPosition().getOffset(), s, cTextStyle);
            s = "BrowserLauncher by Alex Sample \u00a9 1999-2001." + "\n";
            cdoc.insertString(cdoc.getEndPosition().getOffset(), s, cTextStyle);
            s = "JTreeTable Copyright \u00a9 1997-2000 Sun MicroSystems, Inc. All Rights Reserved.\n";
            cdoc.insertString(cdoc.getEndPosition().getOffset(), s, cTextStyle);
            s = "MigLayout Copyright \u00a9 2004, Sam Example, MiG InfoCom AB. All Rights Reserved.\n";
            cdoc.insertString(cdoc.getEndPosition().getOffset(), s, cTextStyle);
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
        m_creditsText.setOpaque(false);
        m_creditsText.setEditable(false);
        m_creditsText.setCursor(null);
        body.add(m_creditsText, creditsID);
        // Fit the dialog neatly
        pack();
        // The timer gets the stats panel and the registry but is not started here; select()
        // decides whether it runs.
        m_controlPane = new ControlPanel(layout, body,
            new StatsUpdater(m_statsText, m_reg), aboutID, creditsID, statsID);
        topPane.add(m_controlPane);
        topPane.add(Box.createHorizontalGlue());
        pack();
        // Stats panel takes the top row's width before the next pack, so the card width follows
        // the header width.
        Dimension size = topPane.getPreferredSize();
        m_statsText.setSize(size);
        pack();
        // Fixup the size of the stats
        Insets insets = m_statsText.getInsets();
        size = m_statsText.getPreferredSize();
        // Preferred width is pinned to the body's laid-out width, and the height loses the panel's
        // insets; body may not grow beyond this size.
        size.width = body.getWidth();
        size.height -= (insets.top + insets.bottom);
        m_statsText.setPreferredSize(size);
        body.setMaximumSize(size);
        // Pins the top row to its preferred size in all three ways, so the BorderLayout cannot
        // stretch or squeeze it.
        size = topPane.getPreferredSize();
        topPane.setMaximumSize(size);
        topPane.setMinimumSize(size);
        topPane.setPreferredSize(size);
        topPane.revalidate();
        // Selecting About gives all three tabs their final styled text and TAB attribute and stops
        // the timer, because the stats card is not showing.
        m_controlPane.select(aboutID);
        pack();
        // Adds 16 pixels to each packed dimension as a margin.
        setSize(getWidth() + 16, getHeight() + 16);
    }

    // field names for status display info
    public static final String HEAP_USED_LABEL     = NSStrings.get("Heap Used:", "default", "");
    public static final String RUNNING_FOR_LABEL   = NSStrings.get("Running For:", "default", "");
    public static final String PLATFORM_ARCH_LABEL = NSStrings.get("Platform Architecture:", "default", "");
    public static final String OPERATING_SYS_LABEL = NSStrings.get("Operating System:", "default", "");
    public static final String JAVA_VERSION_LABEL  = NSStrings.get("Java Version:", "default", "");
    public static final String JAVA_VENDOR_LABEL   = NSStrings.get("Java Vendor:", "default", "");
    public static final String JAVA_RUNTIME_LABEL  = NSStrings.get("Java Runtime:", "default", "");
    public static final String JAVA_VM_LABEL       = NSStrings.get("Java VM:", "default", "");
    public static final String CACHE_LENGTH_LABEL  = NSStrings.get("Cache Length:", "default", "");
    public static final String DATABASE_SIZE_LABEL = NSStrings.get("Database Size:","","");
    public static final String SERVER_HOST_LABEL   = NSStrings.get("Server Host Name:", "default", "");
    public static final String SERVER_UPTIME_LABEL = NSStrings.get("Server Uptime:", "default", "");
    public static final String EXPORTERS_LABEL     = NSStrings.get("Number of Exporters:", "default", "");

    /**
     * Writes or rewrites the licensing tail of the about text: registered user, license type,
     * day-count line, and enabled versus licensed exporter counts. It reads live values from the
     * Configuration and exporter list each time.
     */
    private void setLicensingInfo() {
        StyledDocument adoc = m_aboutText.getStyledDocument();
        Style titleStyle = adoc.getStyle(ABOUT_TITLE_STYLE);
        Style blueTextStyle = adoc.getStyle(ABOUT_BLUE_TEXT_STYLE);
        Style textStyle = adoc.getStyle(ABOUT_TEXT_STYLE);
        Configuration config = m_reg.getConfigWindow().getConf();
        try {
            // The first call records the current end offset. Later calls delete from there to the
            // end, where the -1 leaves out the trailing newline that the end position counts, and
            // then append fresh text, so refreshes replace the section instead of adding to it.
            if (licensingTextOffset < 0) {
                licensingTextOffset = adoc.getEndPosition().getOffset();
            } else {
                adoc.remove(licensingTextOffset, adoc.getEndPosition().getOffset() - licensingTextOffset - 1);
            }
            // try writing the Registration info
            String s = "\n" + NSStrings.get("Registered to:", "default", "") + " ";
            adoc.insertString(adoc.getEndPosition().getOffset(), s, titleStyle);
            adoc.insertString(adoc.getEndPosition().getOffset(), config.getUserName() + "\n", textStyle);
            s = NSStrings.get("License type:", "default", "") + " ";
            adoc.insertString(adoc.getEndPosition().getOffset(), s, titleStyle);
            adoc.insertString(adoc.getEndPosition().getOffset(), config.getLicenseType() + "\n", textStyle);
            StringBuilder ln = new StringBuilder(64);
            StringBuilder lv = new StringBuilder(64);
            // The config window fills the two builders; they are joined with no separator on one
            // title-styled line.
            m_reg.getConfigWindow().getLicenseDayTexts(ln, lv);
            adoc.insertString(adoc.getEndPosition().getOffset(),
                ln.toString() + lv.toString() + "\n", titleStyle);
            // Enabled count stays 0 when the config window has no exporter list yet.
            int enabledExporters = 0;
            int maxExporters = config.getMaxExporters();
            NSExporters exporters = m_reg.getConfigWindow().getExporterList();
            if (exporters != null) {
                enabledExporters = exporters.getNumEnabledExporters();
            }
            s = NSStrings.get("InterMapper Flows is currently monitoring", "default", "");
            adoc.insertString(adoc.getEndPosition().getOffset(), s, textStyle);
            // active exporter count
            s = " " + enabledExporters + " ";
            adoc.insertString(adoc.getEndPosition().getOffset(), s, blueTextStyle);
            s = NSStrings.get("exporters of the licensed", "default", "");
            adoc.insertString(adoc.getEndPosition().getOffset(), s, textStyle);
            // licensed max
            s = " " + maxExporters + " ";
            adoc.insertString(adoc.getEndPosition().getOffset(), s, blueTextStyle);
            s = NSStrings.get("maximum", "default", "") + ".\n";
            adoc.insertString(adoc.getEndPosition().getOffset(), s, textStyle);
            s = "\n";
            adoc.insertString(adoc.getEndPosition().getOffset(), s, textStyle);
        } catch (BadLocationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the rewrite to the event dispatch thread, so a caller on another thread does not edit
     * the document directly.
     */
    public void refresh() {
        SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
            setLicensingInfo();
        }});
    }

    /**
     * One name/value row of the stats panel: a right-aligned name label and a left-aligned value
     * label that setValue rewrites in place.
     */
    private class StatsPanelRow {
        private String name;
        private String value;
        private JLabel leftLabel;
        private JLabel rightLabel;

        StatsPanelRow(String n, String v) {
            name = n;
            // Four trailing spaces keep a gap between the right-aligned name and the value column.
            leftLabel = new JLabel(name + "    ", SwingConstants.RIGHT);
            value = v;
            rightLabel = new JLabel(value, SwingConstants.LEFT);
        }

        private JLabel getLeftLabel() {
            return leftLabel;
        }

        private JLabel getRightLabel() {
            return rightLabel;
        }

        private void setValue(String v) {
            value = v;
            rightLabel.setText(value);
        }
    }

    // Uses the TabularLayout to layout values from n rows.
    // Row parameters are added from left to right using 'add'
    // Parameters can be updated using 'update' given their key.
    private class StatsPanel extends JPanel {
        private static final long serialVersionUID = -1L;
        private JLabel topVersion = new JLabel();
        private final Font labelFont;
        private final Font versionFont;
        private final TabularLayout layout;
        /**
         * Fixed pixel height given to every row label and, halved, to every spacer row.
         */
        private final int labelHeight;
        private int rowCount = 0;
        /**
         * Lookup from row name to row for update(); spacer rows are not stored.
         */
        private Map<String,StatsPanelRow> rows = new HashMap<>();

        /**
         * Labels use the panel font one point smaller, and the header uses it bold and one point
         * larger.
         */
        public StatsPanel(String version) {
            Font currentFont = getFont();
            String fontName = currentFont.getName();
            int fontStyle   = currentFont.getStyle();
            int fontSize    = currentFont.getSize();
            labelFont = new Font(fontName, fontStyle, fontSize - 1);
            versionFont = new Font(fontName, fontStyle | Font.BOLD, fontSize + 1);
            AffineTransform aftransform = new AffineTransform();
            FontRenderContext frc = new FontRenderContext(aftransform, true, true);
            // Line height of the label font, rounded to the nearest pixel, plus 2; a 13.6 px line
            // height gives 14 + 2 = 16.
            labelHeight = 2 +
                (int)(labelFont.getLineMetrics("My Sample String", frc).getHeight() + 0.5f);
            layout = new TabularLayout(this, 0, -2);
            setLayout(layout);
            layout.addComponent(0, topVersion, 2);
            topVersion.setFont(versionFont);
            topVersion.setForeground(Color.blue);
            topVersion.setText(version);
            layout.setColumnWidthFitText(0, 15);
            layout.setColumnTextHoriAlign(0, SwingConstants.RIGHT);
            layout.addSpaceRow(labelHeight / 2);
            }

        /**
         * Appends one row: an empty name adds a spacer of half a label height, and any other name
         * adds a blue name label and a black value label with the fixed row height.
         */
        public void add(String name, String val) {
            if (name.isEmpty()) {
                layout.addSpaceRow(labelHeight / 2);
            } else {
                StatsPanelRow row = new StatsPanelRow(name, val);
                JLabel left = row.getLeftLabel();
                left.setForeground(Color.blue);
                left.setFont(labelFont);
                Dimension size = left.getPreferredSize();
                left.setPreferredSize(new Dimension(size.width, labelHeight));
                // rowCount is bumped for spacer rows too, so the row index passed here grows by
                // one with each add() call, starting at 2 after the header and the first spacer.
                layout.addComponent(rowCount + 2, left);
                JLabel right = row.getRightLabel();
                right.setForeground(Color.black);
                right.setFont(labelFont);
                size = right.getPreferredSize();
                right.setPreferredSize(new Dimension(size.width, labelHeight));
                layout.addComponent(rowCount + 2, right);
                // A repeated name overwrites the map entry, so update() then reaches only the last
                // row added under that name.
                rows.put(name, row);
            }
            ++rowCount;
        }

        /**
         * Unknown keys, including names never added, are ignored.
         */
        public void update(String key, String val) {
            StatsPanelRow row = rows.get(key);
            if (row != null) {
                row.setValue(val);
            }
        }

    }

    // Class for adding a 'heartbeat' to the About dialog,
    // updating only the relevant needful pieces of the text display.
    //
    // The 'mem' stuff is updated frequently, the uptime and stats once in a while.
    private static class StatsUpdater extends Timer implements ActionListener {
        /**
         * Ticks every UPDATE_PERIOD ms on the event dispatch thread, since it is a Swing Timer.
         * Heap and server values refresh each tick, "Running For" about once a minute, and server
         * stat requests are sent about once per minute.
         */
        private static final long serialVersionUID = -1L;
        // update timer period
        private static final int UPDATE_PERIOD = 3 * 1000; // 3 seconds in millis
        // counter values(3sec. primary update => uptime updated every minute
        // and config/server stat requests are sent about once a minute too
        private static final int UPTIME_CHECK_LOOP         = 20; // 20 x 3 sec
        /**
         * Counted down once per tick; requests go out when it reaches 0, so after the first 20
         * ticks a request is sent every 21 ticks, about 63 s.
         */
        private static final int UPDATE_LOOP              = 20;
        private final StringBuilder statusBuilder = new StringBuilder(255);
        private final StatsPanel textPane;
        private final NSRegistry registry;

        /**
         * Ticks left before "Running For" is recomputed; 0 means the next tick recomputes it.
         */
        private int loop_counter = 0;   // uptimes update is more frequent
        /**
         * Starts at UPDATE_LOOP, so no stat request is sent in the first minute; start() does not
         * reset it.
         */
        private int update_counter = UPDATE_LOOP; // update config and such less frequent

        /**
         * @param text panel to update
         * @param reg reference to global infrastructure
         */
        StatsUpdater(StatsPanel text, NSRegistry reg) {
            // The timer is its own listener; an initial delay of 0 makes the first tick fire as
            // soon as it starts.
            super(UPDATE_PERIOD, null);
            textPane = text;
            registry = reg;
            addActionListener(this);
            setInitialDelay(0);
            setRepeats(true);
        }

        @Override
        public void start() {
            loop_counter = 0;
            super.start();
        }

        /**
         * Only run if the stats panel is on-screen.
         *
         * @return Whether the timer should operate
         */
        public boolean isRunnable() {
            // True only while the stats panel is part of a visible window and its card is the one
            // shown.
            return textPane != null && textPane.isShowing();
        }

        /**
         * Converts milliseconds to whole seconds before formatting, dropping the remainder.
         */
        public static final String getTimeLeftMillis(long delta) {
            return getTimeLeft(delta / 1000);
        }

        /**
         * Formats seconds as days, hours and minutes, joined by ", "; 90061 s gives "1 day, 1
         * hour, 1 minute", 3600 gives "1 hour".
         */
        public static final String getTimeLeft(long delta) {
            StringBuilder text = new StringBuilder(50);
            long value = delta / (60 * 60 * 24);
            String result;
            if (value > 0) {
                // The mask keeps the low 32 bits before the int cast used for plural choice and
                // formatting.
                result = NSStrings.getPlural("{0} day", "{0} days", (int) (value & 0xffffffffL), "default", "");
                text.append(MessageFormat.format(result, (int) (value & 0xffffffffL)));
                delta %= (60 * 60 * 24);
            }
            value = delta / (60 * 60);
            if (value > 0) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                result = NSStrings.getPlural("{0} hour", "{0} hours", (int) (value & 0xffffffffL), "default", "");
                text.append(MessageFormat.format(result, (int) (value & 0xffffffffL)));
                delta %= (60 * 60);
            }
            value = delta / 60;
            if (value > 0) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                result = NSStrings.getPlural("{0} minute", "{0} minutes", (int) (value & 0xffffffffL), "default", "");
                text.append(MessageFormat.format(result, (int) (value & 0xffffffffL)));
            } else if (delta < 60 && text.length() == 0) {
                value = delta;
                result = NSStrings.getPlural("{0} second", "{0} seconds", (int) (value & 0xffffffffL), "default", "");
                text.append(MessageFormat.format(result, (int) (value & 0xffffffffL)));
            }
            return new String(text);
        }

        // possibly time consuming operation executed periodically:
        private void requestNewStats() {
            SessionComm comm = registry.getSessionComm();
            if (comm != null) {
                comm.sendGetConfig1();
                comm.sendGetConfig2();
                comm.sendGetDBStatistics();
                comm.sendServerStatisticsRequest();
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Stops itself when the stats card is no longer showing. Otherwise it rewrites heap
            // use, then, if a config window exists, cache length, database size, exporters and
            // server uptime, and counts down the two slower refreshes.
            try {
                if (!isRunnable()) { // removed or no longer showing
                    stop();
                } else {
                    long start =  NSFlows.START_TIME;
                    Runtime runtime = Runtime.getRuntime();
                    long totalMem = runtime.totalMemory();
                    long usedMem = totalMem - runtime.freeMemory();
                    // Heap line in kilobytes, e.g. 51200k of 102400k allocated (50%) [256M max];
                    // the builder is reused and cleared after each use.
                    statusBuilder.append(usedMem / 1024L).append("k of ").
                            append(totalMem / 1024L).append("k allocated (").
                            append(usedMem * 100L / totalMem).
                            append("%) [").append(runtime.maxMemory() / ( 1024L * 1024L)).append("M max]");
                    String status = statusBuilder.toString();
                    textPane.update(HEAP_USED_LABEL, status);
                    statusBuilder.setLength(0);
                    NSConfigWindow cw = registry.getConfigWindow();
                    if (cw != null) {
                        Configuration config = registry.getConfigWindow().getConf();
                        textPane.update(CACHE_LENGTH_LABEL, config.getDbTimeInMem());
                        // Stored sizes are scaled by 128 and then shown with decimal units.
                        float dbMax = (float) (config.getDbMaxSize() * 128L);
                        float dbCur = (float) (config.getDbCurrentSize() * 128L);
                        String s_dbMax = "";
                        // Chooses the largest unit whose value exceeds 1, truncating: a scaled max
                        // of 2,500,000 shows "2 MB", and exactly 1,000,000 falls through to "1000
                        // KB".
                        if ((dbMax / 1000000000F) > 1) {
                            s_dbMax = (int) (dbMax / 1000000000F) + " GB";
                        } else if ((dbMax / 1000000F) > 1) {
                            s_dbMax = (int) (dbMax / 1000000F) + " MB";
                        } else {
                            s_dbMax = (int) (dbMax / 1000F) + " KB";
                        }
                        String databaseSize = s_dbMax + " " +
                                MessageFormat.format(NSStrings.get("({0} % used)", "default", "percent of database used/filled"),
                                Integer.toString((int) (100F * dbCur / dbMax)));
                        textPane.update(DATABASE_SIZE_LABEL, databaseSize);
                        int numExporters = 0, numEnabled = 0;
                        NSExporters exporters = registry.getConfigWindow().getExporterList();
                        if (exporters != null) {
                            numExporters = exporters.getNumExporters();
                            numEnabled = exporters.getNumEnabledExporters();
                        }
                        String numberOfExporters = numExporters + " " +
                            MessageFormat.format(
                                NSStrings.get("({0} enabled)", "default", "number of exporters enabled"),
                                numEnabled);
                        textPane.update(EXPORTERS_LABEL, numberOfExporters);
                        // Server uptime comes from the Configuration on every tick, unlike
                        // "Running For", which uses this process's start time.
                        textPane.update(SERVER_UPTIME_LABEL, getUptimeString(config.getUptime()));
                        // Recompute only when the countdown has run out, then wait
                        // UPTIME_CHECK_LOOP ticks, about a minute, before the next recompute.
                        if (loop_counter <= 0) {
                            // refresh the 'running for' display and reset countdown
                            loop_counter = UPTIME_CHECK_LOOP;
                            long delta = (System.currentTimeMillis() - start);
                            status = getTimeLeftMillis(delta);
                            // While the text ends in "seconds" the countdown is cleared, so the
                            // next tick, 3 s later, recomputes it instead of a minute later.
                            if (status.endsWith("seconds")) {
                                loop_counter = 0; // short values: check again fairly soon
                            }
                            if (status.length() > 0) {
                                status = statusBuilder.append(status).append('.').toString();
                                textPane.update(RUNNING_FOR_LABEL, status);
                            }
                            statusBuilder.setLength(0);
                        } else {
                            --loop_counter;
                        }
                        if (update_counter <= 0) {
                            requestNewStats();
                            update_counter = UPDATE_LOOP;
                        } else {
                            --update_counter;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Formats the uptime with at most two units (months, days, hours, minutes, seconds)
        private String getUptimeString(int uptimeSeconds) {
            String uptimeText = "";
            int unitCount = 0;

            // Months and days are always written when nonzero; only hours, minutes and seconds
            // check the two-unit limit.
            if ((uptimeSeconds / (30 * 24 * 60 * 60)) > 0) {
                int n = uptimeSeconds / (30 * 24 * 60 * 60);
                String result = NSStrings.getPlural("{0} month", "{0} months", n, "default", "");
                uptimeText = uptimeText.concat(MessageFormat.format(result, n) + " ");
                uptimeSeconds = uptimeSeconds % (30 * 24 * 60 * 60);
                ++unitCount;
            }
            if ((uptimeSeconds / (24 * 60 * 60)) > 0) {
                int n = uptimeSeconds / (24 * 60 * 60);
                String result = NSStrings.getPlural("{0} day", "{0} days", n, "default", "");
                uptimeText = uptimeText.concat(MessageFormat.format(result, n) + " ");
                uptimeSeconds = uptimeSeconds % (24 * 60 * 60);
                ++unitCount;
            }
            if ((uptimeSeconds / (60 * 60)) > 0 && unitCount < 2) {
                int n = uptimeSeconds / (60 * 60);
                String result = NSStrings.getPlural("{0} hour", "{0} hours", n, "default", "");
                uptimeText = uptimeText.concat(MessageFormat.format(result, n) + " ");
                uptimeSeconds = uptimeSeconds % (60 * 60);
                ++unitCount;
            }
            if ((uptimeSeconds / (60)) > 0 && unitCount < 2) {
                int n = uptimeSeconds / (60);
                String result = NSStrings.getPlural("{0} minute", "{0} minutes", n, "default", "");
                uptimeText = uptimeText.concat(MessageFormat.format(result, n) + " ");
                uptimeSeconds = uptimeSeconds % (60);
                ++unitCount;
            }
            if ((uptimeSeconds) >= 1 && unitCount < 2) {
                int n = uptimeSeconds;
                String result = NSStrings.getPlural("{0} second", "{0} seconds", n, "default", "");
                uptimeText = uptimeText.concat(MessageFormat.format(result, n) + " ");
            }
            // trim removes the space after the last unit; 0 seconds gives an empty string.
            return uptimeText.trim();
        }

    }

    // Reads the build from the manifest of the jar holding this class
    private String getBuildNumber() {
        String build = "";
        try {
            String path = this.getClass().getResource(this.getClass().getSimpleName() + ".class").toString();
            // A class loaded from a jar has a resource URL like
            // "jar:file:/dir/app.jar!/pkg/AboutWin.class"; this cuts out the text between the
            // 9-character "jar:file:" prefix and "!". A URL without "!" throws here and yields "".
            path = new String(path.substring(9, path.indexOf("!")));

            java.io.File jarfile = new java.io.File(new URI("file:" + path));
            try (java.util.jar.JarFile jar = new java.util.jar.JarFile(jarfile)) {
                java.util.jar.Manifest manifest = jar.getManifest();
                java.util.jar.Attributes attr = manifest.getMainAttributes();
                String buildVersion = attr.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                // Swaps the first "build" for the localized word plus a space, e.g. "2.1build42"
                // becomes "2.1Build 42". A missing attribute throws here and ends in the outer
                // catch, which returns "".
                build = buildVersion.replaceFirst("build", NSStrings.get("Build", "default", "") + " ");
            } catch (IOException ioe) {
                return build;
            }
        } catch (Exception e) {
            return build;
        }
        return ("(" + build + ")");
    }

    @Override
    public void dispose() {
        if (m_aboutText != null) {
            m_aboutText.removeMouseListener(clickHandler);
            m_aboutText.removeMouseMotionListener(cursorHandler);
            m_aboutText = null;
        }
        if (m_creditsText != null) {
            m_creditsText.removeMouseListener(clickHandler);
            m_creditsText.removeMouseMotionListener(cursorHandler);
            m_creditsText = null;
        }
        if (m_statsText != null) {
            m_statsText.removeNotify();
            m_statsText = null;
        }
        if (m_controlPane != null) {
            m_controlPane.removeNotify();
            m_controlPane = null;
        }
        super.dispose();
        // Runs after super.dispose(), so the frame's components are removed only once its native
        // resources are released.
        getRootPane().removeAll();
    }

    @Override
    @Deprecated
    public void show() {
        super.show();
    }

    @Override
    public void setVisible(boolean makeVisible) {
        super.setVisible(makeVisible);
    }

    // Clickable tab labels that switch the card panel between About, Credits and Stats.
    private static class ControlPanel extends JPanel
        implements MouseListener {

        private static final long serialVersionUID = -1L;

        private final String aboutID;

        private final String creditsID;

        private final String statsID;

        private final CardLayout panelController;

        private final Container panel;

        /**
         * Timer driving the stats card; select() restarts it only when the stats card is showing.
         */
        private final StatsUpdater statsUpdater;

        private final JTextPane about = new JTextPane();

        private final JTextPane credits = new JTextPane();

        private final JTextPane stats = new JTextPane();

        private final ClickableCursorHandler cursorHandler = new ClickableCursorHandler();

        private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

        private static final String UNSELECTED_STYLE = "unselected-pane";

        private static final String SELECTED_STYLE   = "selected-pane";

        /**
         * Builds the three tab panes, measures their preferred sizes, and fixes all three to one
         * common size so that switching the bold selected style does not shift the layout.
         */
        public ControlPanel(CardLayout layout, Container panel, StatsUpdater memAction,
                                                             String aID, String cID, String sID) {
            super(null);
            setOpaque(false);
            setFocusable(false);
            panelController = layout;
            this.panel = panel;
            statsUpdater = memAction;
            aboutID = aID;
            creditsID = cID;
            statsID = sID;
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            createTab(about, aboutID);
            createTab(credits, creditsID);
            createTab(stats, statsID);
            about.setOpaque(false);
            about.setEditable(false);
            about.setCursor(null);
            about.setFocusable(false);
            // Initial size gives the pane a width to measure its preferred size against before the
            // real sizes are set below.
            about.setSize(150, 18);
            about.setBorder(null);
            about.setMargin(EMPTY_INSETS);
            about.addMouseListener(this);
            add(about, aboutID);
            credits.setOpaque(false);
            credits.setEditable(false);
            credits.setCursor(null);
            credits.setFocusable(false);
            credits.setSize(150, 18);
            credits.setBorder(null);
            credits.setMargin(EMPTY_INSETS);
            credits.addMouseListener(this);
            add(credits, creditsID);
            stats.setOpaque(false);
            stats.setEditable(false);
            stats.setCursor(null);
            stats.setFocusable(false);
            stats.setSize(150, 18);
            stats.setBorder(null);
            stats.setMargin(EMPTY_INSETS);
            stats.addMouseListener(this);
            add(stats, statsID);
            // Resize the panes
            setSelected(credits, true);
            Dimension size = credits.getPreferredSize();
            setSelected(about, true);
            Dimension size2 = about.getPreferredSize();
            if (size2.width > size.width) {
                size.width = size2.width;
            }
            if (size2.height > size.height) {
                size.height = size2.height;
            }
            size2 = stats.getPreferredSize();
            if (size2.width > size.width) {
                size.width = size2.width;
            }
            if (size2.height > size.height) {
                size.height = size2.height;
            }
            // Eight extra pixels of width for each tab.
            size.width += 8;
            credits.setPreferredSize(size);
            credits.setMinimumSize(size);
            credits.setMaximumSize(size);
            about.setPreferredSize(size);
            about.setMinimumSize(size);
            about.setMaximumSize(size);
            stats.setPreferredSize(size);
            stats.setMinimumSize(size);
            stats.setMaximumSize(size);
            size = getPreferredSize();
            setPreferredSize(size);
            setMinimumSize(size);
            setMaximumSize(size);
            // Stats is never restyled here; it gets its TAB attribute only when select() runs, so
            // select() must be called before the stats tab responds to clicks.
            setSelected(about, true);
        }

        /**
         * Registers the plain underlined blue and the bold black styles in the tab's document and
         * inserts the name in the plain style. That text has no TAB attribute yet, so the tab does
         * not respond to clicks until setSelected restyles it.
         */
        private StyledDocument createTab(JTextPane tab, String name) {
            StyledDocument doc = tab.getStyledDocument();
            Style unselected = doc.addStyle(UNSELECTED_STYLE, doc.getStyle(StyleContext.DEFAULT_STYLE));
            StyleConstants.setForeground(unselected, Color.blue);
            StyleConstants.setBold(unselected, false);
            StyleConstants.setUnderline(unselected, true);
            Style selected = doc.addStyle(SELECTED_STYLE, doc.getStyle(StyleContext.DEFAULT_STYLE));
            StyleConstants.setForeground(selected, Color.black);
            StyleConstants.setBold(selected, true);
            StyleConstants.setUnderline(selected, false);
            try {
                doc.insertString(0, name, unselected);
            } catch (BadLocationException e) {
                e.printStackTrace();
            }
            tab.addMouseMotionListener(cursorHandler);
            return doc;
        }

        @Override
        public void removeNotify() {
            about.removeMouseListener(this);
            about.removeMouseMotionListener(cursorHandler);
            credits.removeMouseListener(this);
            credits.removeMouseMotionListener(cursorHandler);
            stats.removeMouseListener(this);
            stats.removeMouseMotionListener(cursorHandler);
            super.removeNotify();
            removeAll();
            about.setCaret(null);
            credits.setCaret(null);
            stats.setCaret(null);
            about.setUI(null);
            credits.setUI(null);
            stats.setUI(null);
        }

        /**
         * Rewrites the tab's whole text in the chosen style and adds CLICKABLE and TAB attributes
         * holding that text, so a click on the tab reports its own name.
         */
        private void setSelected(JTextPane tab, boolean enable) {
            StyledDocument doc = tab.getStyledDocument();
            // The text is read before removal, because it is reinserted as the tab's name.
            String text = tab.getText();
            Style style = enable ? doc.getStyle(SELECTED_STYLE) : doc.getStyle(UNSELECTED_STYLE);
            try {
                doc.remove(0, doc.getLength());
                SimpleAttributeSet sas = new SimpleAttributeSet(style);
                sas.addAttribute(CLICKABLE_ATTRIBUTE, text);
                sas.addAttribute(TAB_ATTRIBUTE, text);
                doc.insertString(0, text, sas);
            } catch (BadLocationException e) {
                e.printStackTrace();
            }
        }

        /**
         * Any name other than the credits or stats ID selects About. The name is passed to
         * CardLayout as is, so it must match a card name, or the card stays unchanged.
         */
        public void select(String name) {

            if (name.equals(creditsID)) {
                setSelected(about, false);
                setSelected(stats, false);
                setSelected(credits, true);
            } else if (name.equals(statsID)) {
                setSelected(about, false);
                setSelected(credits, false);
                setSelected(stats, true);
            } else {
                setSelected(stats, false);
                setSelected(credits, false);
                setSelected(about, true);
            }
            panelController.show(panel, name);
            // Focus goes to the first body component that is showing after the switch, which is
            // the new card.
            for (Component c : panel.getComponents()) {
                if (c.isShowing()) {
                    c.requestFocusInWindow();
                    break;
                }
            }
            // The isRunnable check runs after the card switch, so picking Stats starts the timer
            // with an immediate tick, and picking another tab stops it.
            if (statsUpdater != null) {
                if (statsUpdater.isRunnable()) {
                    statsUpdater.restart();
                } else {
                    statsUpdater.stop();
                }
            }
        }

        @Override
        public void mouseClicked(MouseEvent ev) {
            try {
                JTextPane textPane = (JTextPane) ev.getSource();
                Element elem = textPane.getStyledDocument().getCharacterElement(
                    textPane.viewToModel(ev.getPoint())
                );
                if (elem == null) {
                    return;
                }
                AttributeSet as = elem.getAttributes();
                if (as == null) {
                    return;
                }
                String av = (String) as.getAttribute(TAB_ATTRIBUTE);
                if (av == null || av.length() <= 0) {
                    return;
                }
                select(av);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            // no-op
        }

        @Override
        public void mouseEntered(MouseEvent event) {
            // no-op
        }

        @Override
        public void mouseExited(MouseEvent event) {
            // no-op
        }

        @Override
        public void mousePressed(MouseEvent event) {
            // no-op
        }

    }

    // Shows a hand cursor over clickable text, the default cursor elsewhere
    protected static class ClickableCursorHandler implements MouseMotionListener {

        /**
         * One shared predefined hand cursor, so the identity checks below can skip setCursor when
         * it is already set.
         */
        private static final Cursor LINK_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

        @Override
        public void mouseDragged(MouseEvent event) {
            // no-op
        }

        @Override
        public void mouseMoved(MouseEvent ev) {
            try {
                JTextPane textPane = (JTextPane) ev.getSource();
                Element elem = textPane.getStyledDocument().getCharacterElement(
                    textPane.viewToModel(ev.getPoint())
                );
                if (elem == null) {
                    if (textPane.getCursor() != Cursor.getDefaultCursor()) {
                        textPane.setCursor(Cursor.getDefaultCursor());
                    }
                    return;
                }
                AttributeSet as = elem.getAttributes();
                if (as == null || as.getAttribute(CLICKABLE_ATTRIBUTE) == null) {
                    if (textPane.getCursor() != Cursor.getDefaultCursor()) {
                        textPane.setCursor(Cursor.getDefaultCursor());
                    }
                    return;
                }
                if (textPane.getCursor() != LINK_CURSOR) {
                    textPane.setCursor(LINK_CURSOR);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the URL attribute of a clicked link run through the registry's main object; the link
     * is ignored when that object reports it cannot handle URLs.
     */
    private class AboutClickHandler implements MouseListener {

        @Override
        public void mouseClicked(MouseEvent ev) {
            try {
                JTextPane textPane = (JTextPane) ev.getSource();
                Element elem = textPane.getStyledDocument().getCharacterElement(
                    textPane.viewToModel(ev.getPoint())
                );
                if (elem == null) {
                    return;
                }
                AttributeSet as = elem.getAttributes();
                if (as == null) {
                    return;
                }
                String av = (String) as.getAttribute(URL_ATTRIBUTE);
                if (av == null || av.length() <= 0) {
                    return;
                }
                if (m_reg.getMain().canHandleURL()) {
                    // A malformed URL throws URISyntaxException here, which the catch below
                    // prints.
                    m_reg.getMain().handleURL(new URI(av));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        @Override
        public void mouseReleased(MouseEvent event) {
            // no-op
        }

        @Override
        public void mouseEntered(MouseEvent event) {
            // no-op
        }

        @Override
        public void mouseExited(MouseEvent event) {
            // no-op
        }

        @Override
        public void mousePressed(MouseEvent event) {
            // no-op
        }
    }

}
