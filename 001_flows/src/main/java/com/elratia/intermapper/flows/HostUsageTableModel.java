/*
 * Backs a Swing table of per-host traffic totals, with one HostUsageData per row held in m_vector
 * in display order. appendData and setData load rows, always re-sort them by total bytes
 * descending, and then fire a refresh. sortTable re-sorts by any column through the inner
 * comparator, which keeps type-0 "Other" rows at the end. getValueAt turns each row into cell
 * values: host names come from the HostResolver, country flags from the NSWhois lookup, and byte
 * counts and percentages are formatted as text. Row navigation hands the host address to the
 * NSFilterManager, so registerFilterManager must run before navigateByRow.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.filter.NSFilterManager;
import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Color;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

public class HostUsageTableModel extends AbstractTableModel implements
		NSTableModel {

	static final long serialVersionUID = 1;
	
	
	/**
	 * Row order here is the display order, so a row index from the table is a direct index into
	 * this vector; sorting reorders it in place.
	 */
	protected Vector<HostUsageData> m_vector;
	/**
	 * Starts at -1, meaning no sort has been chosen yet; the first appendData sets it to 4.
	 */
	protected int m_sortCol = -1;
	protected boolean m_sortAsc = true;;
	private JTableHeader m_tableHeader = null;
	private HostResolver m_resolver = null;
	private NSFilterManager m_filterManager = null;
	/**
	 * A fixed value returned by getMaximumWidth; it is not derived from the column widths that
	 * getTotalWidth adds up.
	 */
	private int maxWidth = 578;
	private NSWhois who = null;
	
	// prefix of the column keys.
	public String getKey() { return key; }
	/**
	 * Each column key is this prefix plus a per-column suffix, for example "tables/host/bytes".
	 */
	final String key = "tables/host/";
	
	
	/**
	 * The position of each entry is the column index used by the switch statements in
	 * getColumnClass, getValueAt, getStringValueAt and the comparator, so adding or moving a
	 * column means updating all of them together.
	 */
	public final ColumnData m_columns[] = {
			new ColumnData("", 25, JLabel.LEFT,
					NSStrings.get("Legend", "default",
							"Table column header tooltip"),
							key + "legend",
							"Legend"),
			new ColumnData(NSStrings.get("Name", "default",
					"Hosts table column header"), 150, JLabel.LEFT,
					NSStrings.get("Name of host", "default",
							"Hosts Table column header tooltip"),
							key + "name",
							"Name"),
			new ColumnData(NSStrings.get("Address", "default",
					"Hosts table column header"), 100, JLabel.LEFT,
					NSStrings.get("IP Address of host", "default",
							"Hosts Table column header tooltip"), 
							key + "address",
							"Address"),
			new ColumnData(NSStrings.get("Country", "default",
					"Hosts Table column header"), 75, JLabel.CENTER,
					NSStrings.get("Country in which host is registered",
							"default", "Hosts Table column header tooltip"),
							key + "country",
							"Country"),
			new ColumnData(NSStrings.get("Bytes", "default",
					"Hosts Table column header"), 80, JLabel.RIGHT,
					NSStrings.get("Total number of bytes sent/received",
							"default", "Hosts Table column header tooltip"),
							key + "bytes",
							"Bytes"),
			new ColumnData(" % ", 80, JLabel.RIGHT,
					NSStrings.get("Percentage of total traffic",
							"default", "Hosts Table column header tooltip"),
							key + "percent",
							" % "),
							
			new ColumnData(NSStrings.get("In", "default",
					"Hosts Table column header"), 70, JLabel.RIGHT,
					NSStrings.get("Incoming bytes", "default",
							"Hosts Table column header tooltip"),
							key + "in",
							"In"),
			new ColumnData(NSStrings.get("Out", "default",
					"Hosts Table column header"), 70, JLabel.RIGHT,
					NSStrings.get("Outgoing bytes", "default",
							"Hosts Table column header tooltip"),
							key + "out",
							"Out"),
							
			new ColumnData(NSStrings.get("Client", "default",
					"Hosts Table column header"), 75, JLabel.RIGHT,
					NSStrings.get("Bytes contributed sent as a client",
							"default", "Hosts Table column header tooltip"),
							key + "client",
							"Client"),
			new ColumnData(NSStrings.get("Server", "default",
					"Hosts Table column header"), 75, JLabel.RIGHT,
					NSStrings.get("Bytes contributed sent as a server",
							"default", "Hosts Table column header tooltip"),
							key + "server",
							"Server"),
			new ColumnData(NSStrings.get("Packets", "default",
					"Hosts Table column header"), 75, JLabel.RIGHT,
					NSStrings.get("Number of packets sent or received" +
							" by this host", "default",
							"Hosts Table column header tooltip"),
							key + "packets",
							"Packets"),
			new ColumnData(NSStrings.get("Sessions", "default",
					"Hosts Table column header"), 75, JLabel.RIGHT,
					NSStrings.get("Number of sessions including this host",
							"default", "Hosts Table column header tooltip"),
							key + "sessions",
							"Sessions") };
	
	/**
	 * With this constructor m_resolver stays null, so any cell that needs a host name (columns 1
	 * and 3 for non-Other rows) fails inside getValueAt's try block and shows " - ".
	 */
	public HostUsageTableModel(NSWhois whois) {
		m_vector = new Vector<HostUsageData>();
		who = whois;
	}
	
	public HostUsageTableModel(HostResolver resolver, NSWhois whois) {
		m_resolver = resolver;
		m_resolver.addTableModel(this);
		m_vector = new Vector<HostUsageData>();
		who = whois;
	}
	
	public int getNumColumns() {
		return m_columns.length;
	}
	
	public int getMaximumWidth() {
		return maxWidth;
	}
	
	public int getTotalWidth() {
		int width = 0;
		for (int i=0; i < getNumColumns(); i++)
			width += m_columns[i].getWidth();
		
		return width;
	}
	
	// return column key. 
	public String getColumnKey (int col) {
		// Only the upper bound falls back here ("" for the key, and 25, LEFT or "" in the getters
		// below); callers must pass a non-negative index.
		if (col < this.getNumColumns())
			return m_columns[col].m_key;
		else
			return "";
	}
	
	public int getColumnWidth(int col) {
		if (col < this.getNumColumns())
			return m_columns[col].getWidth();
		else 
			return 25;
	}
	
	public int getColumnAlignment(int col) {
		if (col < this.getNumColumns())
			return m_columns[col].m_alignment;
		else
			return JLabel.LEFT;
	}
	
	public String getColumnDescription(int col) {
		if (col < this.getNumColumns())
			return m_columns[col].m_description;
		else 
			return "";
	}
	
	public int getSortColumn() {
		return m_sortCol;
	}
	
	public void setSortColumn(int col) {
		m_sortCol = col;
	}
	
	public boolean isSortAsc() {
		return m_sortAsc;
	}
	
	public void setSortAsc(boolean asc) {
		m_sortAsc = asc;
	}
	
	// append data into existing table.
	public void appendData(Vector<? extends Object> data){
	
		if (data != null)
		for (int i=0; i < data.size(); i++) {
			// Each element must be a HostUsageData or the cast throws. With null data nothing is
			// added, but the sort and the refresh still happen.
			m_vector.add((HostUsageData) data.get(i));
		}

		// Every load resets the sort to Bytes descending, which replaces any column or direction
		// set through setSortColumn or setSortAsc.
		m_sortCol = 4;
		m_sortAsc = false;
		
		Collections.sort
			(m_vector, new NSHostUsageComparator(m_sortCol, m_sortAsc));

		fireTableDataChanged();	// tell table to refresh with new data.
	}

	public void setData(Vector<?> v) {
		// Clearing first makes setData a full replacement, and setData(null) leaves an empty
		// table.
		m_vector.clear();
		appendData(v);
	}
	
	/**
	 * Returns the vector itself, so a caller that changes it alters the table's rows without any
	 * change event.
	 */
	public Vector<? extends Object> getDataVector() {
		return m_vector;
	}
	
	public HostUsageData getDataAt(int index) {
		return m_vector.get(index);
	}
	
	public int getRowCount() { return m_vector == null ? 0 : m_vector.size(); }
	public int getColumnCount() { return m_columns.length; }
	public String getColumnName(int column) { 
					return m_columns[column].m_title; 
					}
	
	public String getColumnNameEnglish(int column) { 
		return m_columns[column].m_englishTitle; 
		}
	
	/**
	 * Get the row number for a given color value.
	 * 
	 * @return the row index, or -1 if no row has that color
	 */
	public int getRowByColor(int R, int G, int B) {

		// walk the vector and compare each row's color.

		for (int nRow = 0; nRow < getRowCount(); nRow++) {

			HostUsageData row = (HostUsageData) m_vector.elementAt(nRow);

			Color col = (Color) row.getColor();
			// Compares only the red, green and blue components; alpha is ignored. The loop returns
			// the first match, so rows that share a colour resolve to the lowest index.
			if (col.getRed() == R && col.getBlue() == B && col.getGreen() == G) {
				return nRow;
			}
		}
		return -1;
	}
	
	public boolean isCellEditable(int nRow, int nCol)
		{ return false;	}
	
	public JTableHeader getTableHeader() {
		return m_tableHeader;
	}
	
	public void setTableHeader(JTableHeader newHeader) {
		m_tableHeader = newHeader;
	}

	public Class<?> getColumnClass(int column)
	{
		// Cases 0 to 11 follow the order of m_columns; any other index is reported as String.
		switch(column)
		{
		case 0: return Color.class;
		case 1: return String.class;
		case 2: return InetAddress.class;
		case 3:	return ImageIcon.class;
		case 4: return Long.class;
		case 5: return Double.class;
		case 6: return Long.class;
		case 7: return Long.class;
		case 8: return Long.class;
		case 9: return Long.class;
		case 10: return Long.class;
		case 11: return Long.class;
		}
		return String.class;
	}

	public Object getValueAt(int nRow, int nCol)
	{	
		// Out-of-range rows give an empty string instead of an exception, so renderers can ask for
		// rows beyond the data.
		if (nRow < 0 || nRow >= getRowCount())
			return "";
		
		// Any exception from the lookups below, including a missing resolver or whois object,
		// turns the cell into " - ".
		try {
		 	HostUsageData row = (HostUsageData) m_vector.elementAt(nRow);
		 	
		 	switch (nCol) 
		 	{
		 	case 0: 
	    		// A colour of exactly (1,1,1), or a type-0 row, yields null, so no legend swatch
	    		// is drawn.
	    		if (row.getColor().getRed() == 1 && row.getColor().getGreen() == 1 &&
	    				row.getColor().getBlue() == 1)
		 		  return null;
	    		else if (row.getType() == 0)
	    			return null;
	    		else
		 		return row.getColor();
		 	case 1: 
		 		// Type-0 rows are the "Other" rows, which show the localized word "Other" in place
		 		// of a host name and address.
		 		if (row.getType() == 0)
		 			return NSStrings.get("Other", "default", "");
		 		else
		 			return m_resolver.getHostName(row.getHostAddress());
		 	case 2:
		 		if (row.getType() == 0)
		 			return NSStrings.get("Other", "default", "");
		 		return InetAddress2.toString(row.getHostAddress());
		 	case 3: 
		 			if (row.getType() == 0)
		 				return null;
		 			// do country lookup.
		 			IP2Country.CountryDBElement country = who.ip2countryLookup(m_resolver.getHostName(row.getHostAddress()), row.getHostAddress());
		 			// A failed lookup gives a null flag, and getToolTipText turns that into the
		 			// "Private or Unknown Address" line.
		 			if (country == null)
		 				return null;
		 		String code = country.getCountryCode();
		 			
		 			return who.getCountryDB().getSmallFlag(code);
		 	// Columns 4 and 6 to 9 come back as formatted text from toStringByteSize, while
		 	// columns 10 and 11 return the raw counts.
		 	case 4:
		 		return toStringByteSize(row.getTotalBytes());
		 	// The stored percentage is in thousandths of a percent: 12340 becomes 12.34, which is
		 	// formatted as "12.34".
		 	case 5: return toStringPercent(row.getPercentage());
		 	case 6:
		 		return toStringByteSize(row.getRecvBytes());
		 	case 7:
		 		return toStringByteSize(row.getSentBytes());
		 	case 8:
		 		return toStringByteSize(row.getClientBytes());
		 	case 9:
		 		return toStringByteSize(row.getServerBytes());
		 	case 10: return row.getPackets();
		 	case 11: return row.getFlows();
		 	default: return " - ";
		 	}
		 	
		} catch (Exception e) { return " - "; }	
	}
	
	public String getStringValueAt(int nRow, int nCol)
	{
		// Uses the same row checks and column mapping as getValueAt but returns text: the colour's
		// toString in place of the Color, the country code in place of the flag, and counts as
		// decimal strings.
		if (nRow < 0 || nRow >= getRowCount())
			return "";
		
		try {
		 	HostUsageData row = (HostUsageData) m_vector.elementAt(nRow);
		 	
		 	switch(nCol) 
		 	{
		 	case 0: 
		 		if (row.getColor().getRed() == 1 && row.getColor().getGreen() == 1 &&
		 			row.getColor().getBlue() == 1)
		 				return "";
		 		else if (row.getType() == 0)
		 			return "";
		 		else 
		 			return row.getColor().toString();
		 	case 1: 
		 		if (row.getType() == 0)
		 			return NSStrings.get("Other", "default", "");
		 		else
		 			return m_resolver.getHostName(row.getHostAddress());
		 	case 2:
		 		if (row.getType() == 0)
		 			return NSStrings.get("Other", "default", "");
		 		return InetAddress2.toString(row.getHostAddress());
		 	case 3: 
		 			if (row.getType() == 0)
		 				return null;
		 			// do country lookup.
		 			IP2Country.CountryDBElement country;
		 			country = who.ip2countryLookup(m_resolver.getHostName(row.getHostAddress()), row.getHostAddress());
		 		return country.getCountryCode();
		 	case 4:
		 		return toStringByteSize(row.getTotalBytes());
		 	case 5: return toStringPercent(row.getPercentage());
		 	case 6:
		 		return toStringByteSize(row.getRecvBytes());
		 	case 7:
		 		return toStringByteSize(row.getSentBytes());
		 	case 8:
		 		return toStringByteSize(row.getClientBytes());
		 	case 9:
		 		return toStringByteSize(row.getServerBytes());
		 	case 10: return "" + row.getPackets();
		 	case 11: return "" + row.getFlows();
		 	default: return " - ";
		 	}
		 	
		} catch (Exception e) { return " - "; }	
	}
	
	// convenience method to convert the byte long to a nicer 
	// looking output. 
	private String toStringByteSize(long size) {
		// Values below 1024 stay as raw bytes, for example 500 gives "500b". Larger units are
		// chosen by powers of 1024, and the value is then divided by the matching power of 1000
		// and shown with one decimal: 1500 gives "1.5KB" and 3000000 gives "3.0MB". The ranges do
		// not overlap, so the single Formatter is written to only once.
		Formatter f = new Formatter();
		String prettyFormat = new String(size + "b");
		
		if (size >= 1024 && size < 1024*1024) {
			String sizestr = f.format("%.01f", new Double(size/1000.0)).toString();
			prettyFormat = new String(sizestr + "KB");
			
		}
		if (size >= 1024*1024 && size < 1024*1024*1024) {
			String sizestr = f.format("%.01f", new Double(size/(1000.0*1000.0))).toString();
			prettyFormat = new String(sizestr + "MB");
		}
		
		if (size >= 1024*1024*1024) {
			String sizestr = f.format("%.01f", new Double(size/(1000.0*1000.0*1000.0))).toString();
			prettyFormat = new String(sizestr + "GB");
		}
		
		return prettyFormat;
	}

	private String toStringPercent(int value) {
		Formatter f = new Formatter();
		// Converts thousandths to a percentage and clamps negatives to zero, so -5 gives "0.00"
		// and 12340 gives "12.34".
		Double d = new Double(value/1000.0);
		
		if (d < 0)
			d = 0.0;
		
		return f.format("%.02f", d).toString();
	}
	

	/**
	 * Captures a column and direction when it is built; later changes to the model's m_sortCol or
	 * m_sortAsc do not affect a comparator that already exists.
	 */
	public class NSHostUsageComparator implements Comparator<HostUsageData> 
	{
		protected int      m_sortCol;
		protected boolean  m_sortAsc;

		public NSHostUsageComparator(int sortCol, boolean sortAsc)
		{
			m_sortCol = sortCol;
			m_sortAsc = sortAsc;
		}
		
		public int compare(HostUsageData o1, HostUsageData o2)
		{
			// Only a null argument fails these checks, and a null is treated as equal to
			// everything.
			if (!(o1 instanceof HostUsageData) ||
			    !(o2 instanceof HostUsageData))
				return 0;
			
			int result = 0;

			// keep the "Other" rows last, whatever the sort direction.
			if (o1.getType() == 0) {
				if (o2.getType() == 0)
					return 0;
				else
					return 1;
			} else {
				if (o2.getType() == 0) 
					return -1;
			}
			
			switch (m_sortCol)
			{
				case 0:
					// Colours are ordered by their packed ARGB int, so the order follows alpha
					// first, then red, green and blue.
					int c1 = o1.getColor().getRGB();
					int c2 = o2.getColor().getRGB();
					result = (c1 < c2 ? -1 : (c1 > c2 ? 1 : 0));
					break;
				case 1:
					// Compares the resolved names with String.compareTo, which is case-sensitive,
					// and needs a resolver.
					String h1 = m_resolver.getHostName(o1.getHostAddress());
					String h2 = m_resolver.getHostName(o2.getHostAddress());
					result = h1.compareTo(h2);
					break;
				case 2:
					result = InetAddress2.compare(o1.getHostAddress(),
							o2.getHostAddress());
					break;
				case 3:
					IP2Country.CountryDBElement country1 
					   = who.ip2countryLookup(m_resolver.getHostName(
							   o1.getHostAddress()),
							   o1.getHostAddress());
					// A missing country for o1 puts it after o2, unless o2's is also missing. The final
					// negation reverses that in a descending sort.
					if (country1 == null) {
						result = (who.ip2countryLookup(m_resolver.getHostName(
							   o2.getHostAddress()),
							   o2.getHostAddress()) == null) ? 0 : 1;
						break;
					}
					IP2Country.CountryDBElement country2 
					   = who.ip2countryLookup(m_resolver.getHostName(
							   o2.getHostAddress()),
							   o2.getHostAddress());
					if (country2 == null) {
						result = -1;
						break;
					}
					String s1 = who.getCountryDB().getCountryName(country1.getCountryCode());
					String s2 = who.getCountryDB().getCountryName(country2.getCountryCode());
					result = s1.compareTo(s2);
					break;
				case 4:
					// An explicit three-way test is used in place of subtraction, so large byte
					// counts cannot overflow the int result.
					long a1 = o1.getTotalBytes();
					long a2 = o2.getTotalBytes();
					result = (a1 < a2 ? -1 : (a1 > a2 ? 1 : 0));
					break;
				case 5: 
					// Reuses the long locals declared in case 4, which remain in scope across the
					// cases of the same switch block.
					a1 = o1.getPercentage();
					a2 = o2.getPercentage();
					result = (a1 < a2 ? -1 : (a1 > a2 ? 1 : 0));
					break;
				case 6:
					a1 = o1.getRecvBytes();
					a2 = o2.getRecvBytes();
					result = (a1 < a2 ? -1 : (a1 > a2 ? 1 : 0));
					break;
				case 7:
					a1 = o1.getSentBytes();
					a2 = o2.getSentBytes();
					result = (a1 < a2 ? -1 : (a1 > a2 ? 1 : 0));
					break;
				case 8:
					a1 = o1.getClientBytes();
					a2 = o2.getClientBytes();
					result = (a1 < a2 ? -1 : (a1 > a2 ? 1 : 0));
					break;
				case 9:
					a1 = o1.getServerBytes();
					a2 = o2.getServerBytes();
					result = (a1 < a2 ? -1 : (a1 > a2 ? 1 : 0));
					break;
				case 10:
					a1 = o1.getPackets();
					a2 = o2.getPackets();
					result = (a1 < a2 ? -1 : (a1 > a2 ? 1 : 0));
					break;
				case 11:
					a1 = o1.getFlows();
					a2 = o2.getFlows();
					result = (a1 < a2 ? -1 : (a1 > a2 ? 1 : 0));
					break;
				default:
					result = 0;
					break;
			}
			// The reversal applies only to column results; the early returns for "Other" rows skip
			// it.
			if (!m_sortAsc) result = -result;
			return result;
		}

		public boolean equals(Object obj)
		{
			// Two comparators are equal when they sort by the same column in the same direction.
			if (obj instanceof NSHostUsageComparator) {
				NSHostUsageComparator compObj = (NSHostUsageComparator) obj;
				return (compObj.m_sortCol == m_sortCol)
					&& (compObj.m_sortAsc == m_sortAsc);
			}
			return false;
		}
	}

	
	/**
	 * Builds an HTML tooltip such as "host: 12.34% (1.5KB)" followed by the country flag's text,
	 * or by the unknown-address line when there is no flag. A row whose name matches the localized
	 * "Other" (ignoring case) gets a fixed explanatory text.
	 */
	public String getToolTipText(int nRow) {
		
		String retval = null;
		String unknown = NSStrings.get(
				"Private or Unknown Address", "default", "");
		
		if (getValueAt(nRow, 1).toString().equalsIgnoreCase(
				NSStrings.get("Other","default","")))
			retval = NSStrings.get("Other Traffic (see uncolored rows in table)",
					"default", "tooltip text");
		else if (getValueAt(nRow, 3) == null)
					retval = "<html>" + getValueAt(nRow, 1) + ": " +
					getValueAt(nRow, 5) + "% (" +
					getValueAt(nRow, 4) + ")<br>" + unknown + "</html>";
				else 
					retval = "<html>" + getValueAt(nRow, 1) + ": " +
					getValueAt(nRow, 5) + "% (" +
					getValueAt(nRow, 4) + ")<br>" + 
					getValueAt(nRow, 3) + "</html>";
			
		
		return retval;
	}

	public String getRowName(int nRow) {
		// Concatenation turns whatever getValueAt returns, including " - " or the localized
		// "Other", into a String.
		return "" + getValueAt(nRow, 1);
	}
	
	public boolean navigateByRow(int row, NSNavigationStatus navstat,
			boolean exclude) {
		
		// Returns false without any effect when there is no navigation status or the row is an
		// "Other" row.
		if (navstat == null || 
				getValueAt(row,1).toString().equalsIgnoreCase(
					NSStrings.get("Other","default","")))
			return false;
		
		if (!exclude) {
			// Uses the address text from column 2 as the filter host; registerFilterManager must
			// already have been called.
			m_filterManager.selectHost("" + getValueAt(row, 2));
			navstat.setQueryHost("" + getValueAt(row, 2));
		} else {
			// The "!" prefix asks both the filter and the query to exclude this host.
			m_filterManager.selectHost("!" + getValueAt(row, 2));
			navstat.setQueryHost("!" + getValueAt(row,2));
		}
		return true;
	}

	public void registerFilterManager(NSFilterManager new_filter) {
		m_filterManager = new_filter;
	}
	
	/**
	 * Model and view rows are the same, so the index is returned unchanged.
	 */
	public int getRowNumber (int row) {
		return row;
	}
	
	// for the Host usage table all rows should be enabled.
	public boolean isEnabled(int row, int col) { return true; 
	}
	
	public void sortTable(int col) {
				
		// Sorts in place by col using the current direction. m_sortCol is left unchanged and no
		// table event is fired here.
		Collections.sort
			(m_vector, new NSHostUsageComparator(
					col, m_sortAsc));
	}
}
