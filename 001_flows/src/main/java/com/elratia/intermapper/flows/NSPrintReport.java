/*
 * Holds references to the graphs, tables, exporter combo box, time spinners and navigation status
 * that callers register, then builds a multi-page PDF from them through NSPDFCreator. createReport
 * asks for a file name in a save dialog and writes the PDF there. printReport writes to a
 * temporary path and prints it. Both switch the default locale to English around the build and
 * restore it afterwards. The summary, host, VLAN, port and session pages are added in that order,
 * so all six graphs must be registered before a report is made.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.pdf.NSPDFCreator;
import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.FileDialog;
import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;

/**
 * This class queries all loaded graphs and tables for data, and then generates a PDF report that merges all of this data.
 *
 */
public class NSPrintReport {

	private FileDialog m_fileChooser = null;
	private NSGraph m_portStack = null;
	private NSGraph m_portPie = null; 
	private NSGraph m_hostPie = null;
	private NSGraph m_hostStack = null;
	private NSGraph m_vlanPie = null;
	private NSGraph m_vlanStack = null;
	private JTable m_portTable = null;
	private JTable m_hostTable = null;
	private JTable m_sessTable = null;
	private JTable m_vlanTable = null;
	private JComboBox m_exporterList = null;
	NSNavigationStatus m_navstat;
	private JSpinner m_start=null; 
	private JSpinner m_end=null;
	private NSRegistry m_reg=null;
	
	public NSPrintReport(NSRegistry reg){
		m_reg = reg;
		// The dialog's parent is a new JFrame that is never shown, and each createReport call
		// reuses the dialog.
		m_fileChooser = new FileDialog(new JFrame(),
								NSStrings.get("Please select a name for the report",
											"default",
											"dialog title for saving and printing reports"),
								FileDialog.SAVE);
		m_fileChooser.setDirectory(null);
		m_fileChooser.setFile("report");
	}
	
	public void registerPortStackGraph(NSGraph portStack){
		m_portStack = portStack;
	}
	public void registerHostStackGraph(NSGraph hostStack){
		m_hostStack = hostStack;
	}
	public void registerPortPieGraph(NSGraph portPie){
		m_portPie = portPie;
	}
	public void registerHostPieGraph(NSGraph hostPie){
		m_hostPie = hostPie;
	}
	public void registerVlanStackGraph(NSGraph vlanStack){
		m_vlanStack = vlanStack;
	}
	public void registerVlanPieGraph(NSGraph vlanPie){
		m_vlanPie = vlanPie;
	}
	public void registerPortTable(JTable portTable){
		m_portTable = portTable;
	}
	public void registerHostTable(JTable hostTable){
		m_hostTable = hostTable;
	}
	public void registerVlanTable(JTable vlanTable){
		m_vlanTable = vlanTable;
	}
	public void registerExporterList(JComboBox exporterList){
		m_exporterList = exporterList;
	}
	public void registerSessionTable(JTable sessTable){
		m_sessTable = sessTable;
	}
	public void registerTime(JSpinner start_in, JSpinner end_in){
		m_start = start_in;
		m_end = end_in;
	}
	public void registerNavStat(NSNavigationStatus navstat){
		m_navstat = navstat;
	}
	
	/**
	 * The report is built under an English default locale, and the old locale is restored
	 * afterwards. The file goes to "printreport" in java.io.tmpdir and is sent to the printer.
	 */
	public void printReport(){
		// Generate the report under an English locale, restoring the previous default afterwards.
	    Locale oldLocale = Locale.getDefault();
	    Locale.setDefault(new Locale("en", "", ""));

		// createReportPDF catches exceptions raised while building the PDF and shows its own
		// dialog, so the locale restore below still runs.
		try {
			createReportPDF(new File(System.getProperty("java.io.tmpdir"), "printreport").getPath(), true);
		} catch (Exception pe) {
			JOptionPane.showMessageDialog(m_reg.getMain(), pe.getMessage(), NSStrings.get("I/O Error", "error", ""), JOptionPane.ERROR_MESSAGE);
		}
		Locale.setDefault(oldLocale);

	}
	/**
	 * Splits end - start milliseconds into units, treating a month as 30 days and a year as 12
	 * such months, and names only the largest nonzero unit plus one or two of the next.
	 */
	private String diffTime(long start, long end){
     	long ms = end - start;
     	
  		long lsec = 1000;
  		long lmin = (1000 * 60);
  		long lhour = (1000 * 60 * 60);
  		long lday = (1000 * 60 * 60 * 24);
  		long lweek = (1000 * 60 * 60 * 24 * 7);
  		// The 1000L makes this product long; 30 days in milliseconds is about 2.59 billion, past
  		// the int range, while the week value above still fits in an int.
  		long lmonth = 1000L * 60 * 60 * 24 * 30;
  		long lyear = lmonth * 12;
  		long year = ms / lyear;
  		long ryear = ms % lyear;
  		long month = ryear / lmonth;
  		long rmonth = ryear % lmonth;
  		long week  = rmonth / lweek;
  		long rweek = rmonth % lweek;
  		long day = rweek   / lday;
  		long rday = rweek  % lday;
  		long hour = rday  / lhour;
  		long rhour = rday % lhour;
  		long min = rhour  / lmin;
  		long rmin = rhour % lmin;
  		// rmin and lsec are both long, so this is whole seconds; the fraction is dropped before
  		// the value becomes a double.
  		double sec = rmin / lsec;
     	
  		String yearstring = MessageFormat.format(
				NSStrings.getPlural("{0} year",
								"{0} years",
								year,
								"default",
								""
				), year);
  		String monthstring = MessageFormat.format(
				NSStrings.getPlural("{0} month",
								"{0} months",
								month,
								"default",
								""
				), month);
  		String weekstring = MessageFormat.format(
				NSStrings.getPlural("{0} week",
								"{0} weeks",
								week,
								"default",
								""
				), week);
  		String daystring   = MessageFormat.format(
				NSStrings.getPlural("{0} day",
								"{0} days",
								day,
								"default",
								""
				), day);
  		String hourstring  = MessageFormat.format(
				NSStrings.getPlural("{0} hour",
								"{0} hours",
								hour,
								"default",
								""
				), hour);
  		String minutestring = MessageFormat.format(
				NSStrings.getPlural("{0} minute",
								"{0} minutes",
								min,
								"default",
								""
				), min);
  		String secondstring = MessageFormat.format(
				NSStrings.getPlural("{0} second",
								"{0} seconds",
								(int)sec,
								"default",
								""
				), sec);
		
		// Example: 90061000 ms is 1 day, 1 hour, 1 minute and 1 second, so the day branch returns
		// the day and hour strings and drops the rest.
		if (year > 0) {
			return yearstring + ((month > 0) ? ", " + monthstring : "");
		}
		if (month > 0) {
			return monthstring + ((week > 0) ? ", " + weekstring : "") + ((day > 0) ? ", " + daystring : "");
		}
		if (week > 0) {
			return weekstring + ((day > 0) ? ", " + daystring : "");
		}
		if (day > 0) {
			return daystring + ((hour > 0) ? ", " + hourstring : "");
		}
		if (hour > 0) {
			return hourstring + ((min > 0) ? ", " + minutestring : "");
		}
		if (min > 0) {
			return minutestring + ((sec > 0) ? ", " + secondstring : "");
		}
		// Reached when no unit from year down to minute is positive, including a zero or negative
		// span.
		return secondstring;
	}

	public void createReport(){
		// Generate the report under an English locale, restoring the previous default afterwards.
	    Locale oldLocale = Locale.getDefault();
	    Locale.setDefault(new Locale("en", "", ""));

		// The suggested name is "report" followed by the current month, day, year, hour and
		// minute, then ".pdf"; the user can change it in the dialog.
		SimpleDateFormat df = new SimpleDateFormat( "MMddyyyyHHmm" );
		m_fileChooser.setFile(new String("report" + df.format(new Date())) + ".pdf");
		m_fileChooser.setVisible(true);
		// getFile returns null when the dialog is cancelled, so nothing is written, but the locale
		// is still restored below.
		String selected_file = m_fileChooser.getFile();
		if(selected_file != null){
			String basePath = m_fileChooser.getDirectory();
			try{
				// Only a '.' after the last separator is cut, so a '.' in a folder name stays.
				int dot = basePath.lastIndexOf('.');
				if(dot > basePath.lastIndexOf(File.separatorChar))
					basePath = basePath.substring(0,dot);
			}
			catch(java.lang.StringIndexOutOfBoundsException l){}
			if(basePath.equalsIgnoreCase("")){
				basePath = "report";
			}
			// createReportPDF strips the extension again from the joined path, so "report...pdf"
			// reaches NSPDFCreator without ".pdf".
			createReportPDF(basePath + selected_file, false);
		}
	    Locale.setDefault(oldLocale);

	}
	
	
	/**
	 * Returns the file name reported by NSPDFCreator, or an empty string after showing an error
	 * dialog when any step fails.
	 */
	private String createReportPDF(String basePath, boolean forprinter){
		if(basePath == null){
			basePath = new String("imflowsreport");
		}
		// Strip the file extension, if any
		try{
			// Drops the file name's extension, so "a/report.pdf" becomes "a/report"; a '.' in a
			// folder name stays.
			int dot = basePath.lastIndexOf('.');
			if(dot > basePath.lastIndexOf(File.separatorChar))
				basePath = basePath.substring(0,dot);
		}
		catch(java.lang.StringIndexOutOfBoundsException l){}
		// A null, empty or single-space path falls back to "imflowsreport".
		if(basePath.equalsIgnoreCase("") || basePath.equalsIgnoreCase(" ")){
			basePath = "imflowsreport";
		}
		try {
			// Create the PDF itself - the only parameter required is the "file" to save as
			NSPDFCreator pdf = new NSPDFCreator(basePath);

			// First, add a summary page
			NSExporters.ExporterListItem exporter = null;
			if(m_exporterList!=null){
				exporter = (NSExporters.ExporterListItem)m_exporterList.getSelectedItem();
			}
			Vector<String> sm = new Vector<String>();
			// Both spinner values are cast to Date, so each spinner must hold a Date; the summary
			// gets the range and its diffTime duration.
			if(m_start != null && m_end != null){
				sm.add("Report For Time Range: " + m_start.getModel().getValue() + " - " + m_end.getModel().getValue());
				Date startDate=(Date)(Date)m_start.getModel().getValue();
				Date endDate=(Date)(Date)m_end.getModel().getValue();
				sm.add("Duration: " + this.diffTime(startDate.getTime(), endDate.getTime()));
			}
			if(exporter != null){
				// An exporter whose text equals the "All Exporters" string gets a generic line;
				// any other exporter is named in the summary.
				if(exporter.toString().equalsIgnoreCase(NSStrings.get("All Exporters", "default", ""))){
					sm.add("All Exporters Reporting");
				}
				else{
					sm.add("Traffic Reported By Exporter: " + exporter.toString() + "\n");
				}
			}
			// Host and port filter lines appear only when the navigation status returns a non-null
			// value for them.
			if(m_navstat != null){
				String hostString = m_navstat.getHost();
				String portString = m_navstat.getPort();
				if(hostString != null){
					sm.add("Report Filtered By Host: " + hostString);
				}
				if(portString != null){
					sm.add("Report Filtered By Port: " + portString);
				}
			}
			ImageIcon i = new ImageIcon(this.getClass().getResource("/icons/imflows_logo.png"));
			pdf.addSummaryPage(sm, i);
			// Next, add a host summary page
			pdf.addHostPageAndContents(m_hostTable,m_hostStack.getGraph(),m_hostPie.getGraph());
			// Next, vlan summary page
			pdf.addGenericPageAndContents(m_vlanTable, m_vlanStack.getGraph(), m_vlanPie.getGraph(), "Top VLAN Activity","VLAN");
			// Next, port summary page - same usage as vlan summary page
			pdf.addGenericPageAndContents(m_portTable, m_portStack.getGraph(), m_portPie.getGraph(), "Top Port/Protocol Activity","Port");
			// Next, add a page with flow summary data
			pdf.addSessionPageAndContents(m_sessTable);
			// Finally, either print the report or write the file out
			if(forprinter){
				pdf.printPDF();
			}
			else{
				pdf.finalizePDF();
			}
			return(pdf.getFileName());
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,NSStrings.get("Error occured while creating report","error","") + ": ",NSStrings.get("Error","error",""),JOptionPane.ERROR_MESSAGE,null);
			return(new String(""));
		}
	}
	
	/**
	 * Drops the host, port and session references, the navigation status and the registry. After
	 * this, createReportPDF fails at the host page and shows its error dialog.
	 */
	public void clearReferences(){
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
}
