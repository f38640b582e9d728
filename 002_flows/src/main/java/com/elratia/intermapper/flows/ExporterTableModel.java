package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.filter.NSFilterManager;
import com.elratia.intermapper.flows.text.NSStrings;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

public class ExporterTableModel extends AbstractTableModel implements NSTableModel {
	static final long serialVersionUID = 1L;

	// data
	/** Vector of all the exporters **/
	protected Vector<ExporterListData> m_vector = null;

	// sorting
	/** column used for sorting **/
	protected int m_sortCol = -1;
	/** is the sort ascending? **/
	protected boolean m_sortAsc = true;

	private JTableHeader m_tableHeader = null;
	public HostResolver m_resolver = null;

	/**
	 * Maximum width of the table needs to be available when the model is not associated with tables and scroll panes
	 **/
	private static final int maxWidth = 1000;

	/** contains the exporters expanded **/
	private HashSet<String> expandedHash;

	public final String key = "/tables/exporters/";

	@Override
	public String getKey() {
		return key;
	}

	// one class for all the data
	// these values won't be changing often so this one class will do
	public final ColumnData m_columns[] = { new ColumnData(NSStrings.get("Enabled", "default", "Column header for table"), 55, SwingConstants.CENTER, NSStrings.get("Accept data from this exporter?", "default", "Column header tooltip for table"), key + "enabled", "Enabled"), // 0
				new ColumnData(NSStrings.get("Status", "default", "Column header for table"), 55, SwingConstants.CENTER, NSStrings.get("What is the status of this exporter?", "default", "Column header tooltip for table"), key + "status", "Status"), // 1
				new ColumnData(NSStrings.get("Expand", "default", "Column header for table"), 50, SwingConstants.CENTER, NSStrings.get("Expand this exporter?", "default", "Column header tooltip for table"), key + "expand", "Expand"), // 2
				new ColumnData(NSStrings.get("Exporter", "default", "Column header for table"), 125, SwingConstants.LEFT, NSStrings.get("Exporter", "default", "Column header tooltip for table"), key + "exporter", "Exporter"), // 3
				new ColumnData(NSStrings.get("Tag", "default", "Column header for table"), 125, SwingConstants.LEFT, NSStrings.get("Editable nametag", "default", "Column header tooltip for table"), key + "tag", "Tag"), // 4
				new ColumnData(NSStrings.get("Version", "default", "Column header for table"), 75, SwingConstants.CENTER, NSStrings.get("NetFlow Data Export Version", "default", "Column header tooltip for table"), key + "version", "Version"), // 5
				new ColumnData(NSStrings.get("Total Flows", "default", "Column header for table"), 100, SwingConstants.RIGHT, NSStrings.get("Total flows reported by exporter", "default", "Column header tooltip for table"), key + "total", "Total Flows"), // 6
				new ColumnData(NSStrings.get("Flows/hr", "default", "Column header for table"), 100, SwingConstants.RIGHT, NSStrings.get("Average flows per hour", "default", "Column header tooltip for table"), key + "flowrate", "Flows/hr"), // 7
				new ColumnData(NSStrings.get("Latest Update", "default", "Column header for table"), 135, SwingConstants.RIGHT, NSStrings.get("Last time a report was received", "default", "Column header tooltip for table"), key + "last", "Latest Update"), // 8
				new ColumnData(NSStrings.get("First Report", "default", "Column header for table"), 135, SwingConstants.RIGHT, NSStrings.get("First report seen from this exporter", "default", "Column header tooltip for table"), key + "first", "First Update") // 9
	};

	/**
	 * Constructor
	 * Registers the model with the host resolver.
	 **/
	public ExporterTableModel(HostResolver resolver) {
		super();
		m_vector = new Vector<ExporterListData>();
		m_resolver = resolver;
		// The resolver holds a reference to this model from here on.
		resolver.addTableModel(this);
		expandedHash = new HashSet<String>();
	}

	public int getRowByColor(int R, int G, int B) {
		return 0;
	}

	/**
	 * Sort the table by the given column
	 **/
	public synchronized void sortTable(int sortCol) {
		// Keeps the current direction, since only the column is changed here.
		m_sortCol = sortCol;
		Collections.sort(m_vector, new NSExporterComparator(sortCol, m_sortAsc));
	}

	public int getNumColumns() {
		return m_columns.length;
	}

	public int getMaximumWidth() {
		return maxWidth;
	}

	public int getTotalWidth() {
		int width = 0;
		for (int i = 0; i < getNumColumns(); i++) {
			width += m_columns[i].getWidth();
		}
		return width;
	}

	/**
	 * Get the width of a column, 25 if out of bounds
	 **/
	public int getColumnWidth(int col) {
		if (col < getNumColumns()) {
			return m_columns[col].getWidth();
		}
		return 25;
	}

	/**
	 * Get the alignment of a column, right aligned if out of bounds
	 **/
	public int getColumnAlignment(int col) {
		if (col < getNumColumns()) {
			return m_columns[col].m_alignment;
		}
		return SwingConstants.RIGHT;
	}

	/**
	 * Get the description of a column, empty if out of bounds
	 **/
	public String getColumnDescription(int col) {
		if (col < getNumColumns()) {
			return m_columns[col].m_description;
		}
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

	/**
	 * Clear all the records.
	 **/
	public synchronized void resetData() {
		m_vector = new Vector<ExporterListData>();
	}

	/**
	 * Add an exporter to the vector of exporters.
	 *
	 * @param newEx
	 *                     exporter to add
	 **/
	public synchronized void addExporter(ExporterListData newEx) {
		if (m_vector == null) {
			m_vector = new Vector<ExporterListData>();
		}

		m_vector.add(newEx);
		// Resorts after every add, so the vector always follows the current sort column and
		// direction.
		Collections.sort(m_vector, new NSExporterComparator(m_sortCol, m_sortAsc));

		return;
	}

	/**
	 * Vector.clone copies only the list. The caller can reorder it freely, but the elements are
	 * shared with the model.
	 */
	public synchronized Vector<ExporterListData> getDataVector() {
		// Return a sorted copy of the data.
		if (m_vector == null) {
			m_vector = new Vector<ExporterListData>();
		}
		Vector<ExporterListData> vec = (Vector<ExporterListData>) m_vector.clone();
		Collections.sort(vec, new NSExporterComparator(m_sortCol, m_sortAsc));

		return vec;
	}

	/**
	 * Enumerates the live vector, not a copy.
	 */
	public synchronized Enumeration<ExporterListData> getDataElements() {
		if (m_vector == null) {
			m_vector = new Vector<ExporterListData>();
		}

		return m_vector.elements();
	}

	/**
	 * How many rows?
	 *
	 * @return 0 no data, count of exporters and interfaces
	 **/
	public synchronized int getRowCount() {
		if (m_vector == null) {
			return 0;
		}

		// each exporter is a row
		// loop through all the interfaces of expanded exporters
		int num = 0;
		for (int i = 0; i < m_vector.size(); i++) {

			ExporterListData ex = m_vector.elementAt(i);

			num += ex.getNumRows(expandedHash.contains(ex.getExporterIdString()));
		}
		return num;
	}

	/**
	 * Get the ExporterListData of the row, given the nRow value
	 *
	 * @param nRow
	 *                 row we are looking for
	 * @return ExporterListData we are looking for
	 **/
	public synchronized ExporterListData getExporter(int nRow) {
		if (m_vector == null) {
			return null;
		}
		if (m_vector.size() == 0) {
			return null;
		}

		int number = 0;
		for (int i = 0; i < m_vector.size(); i++) {
			ExporterListData ex = m_vector.elementAt(i);

			if (nRow >= number && nRow < number + ex.getNumRows(expandedHash.contains(ex.getExporterIdString()))) {
				return ex;
			} else {
				number += ex.getNumRows(expandedHash.contains(ex.getExporterIdString()));
			}
		}
		return null;
	}

	/**
	 * Returns the index in the exporter vector, matched case-insensitively on the id string. This
	 * is the table row only while no earlier exporter is expanded.
	 */
	public synchronized int getRowForExporter(ExporterListData exp) {
		if (exp == null) {
			return -1;
		}
		String id = exp.getExporterIdString();
		if (m_vector == null) {
			return -1;
		}
		for (int i = 0; i < m_vector.size(); i++) {
			ExporterListData e = m_vector.elementAt(i);
			if (e.getExporterIdString().equalsIgnoreCase(id)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Get the offset of the exporter.
	 * 0 - is an exporter
	 * > 0 - is an interface
	 *
	 * @param nRow
	 *                 row we are looking for
	 * @return offset of the exporter
	 **/
	public synchronized int getExporterOffset(int nRow) {
		if (m_vector == null) {
			return 0;
		}
		if (m_vector.size() == 0) {
			return 0;
		}

		int number = 0;
		for (int i = 0; i < m_vector.size(); i++) {
			ExporterListData ex = m_vector.elementAt(i);

			if (nRow >= number && nRow < number + ex.getNumRows(expandedHash.contains(ex.getExporterIdString()))) {
				int offset = nRow - number;
				return offset;
			} else {
				number += ex.getNumRows(expandedHash.contains(ex.getExporterIdString()));
			}
		}
		return 0;
	}

	/**
	 * Get the count of exporter we are looking for
	 *
	 * @param nRow
	 *                 row we are looking for
	 * @return number of the selected exporter
	 **/
	public synchronized int getExporterNumber(int nRow) {
		if (m_vector == null) {
			return 0;
		}
		if (m_vector.size() == 0) {
			return 0;
		}

		int number = 0;
		for (int i = 0; i < m_vector.size(); i++) {
			ExporterListData ex = m_vector.elementAt(i);

			if (nRow >= number && nRow < number + ex.getNumRows(expandedHash.contains(ex.getExporterIdString()))) {
				return i;
			} else {
				number += ex.getNumRows(expandedHash.contains(ex.getExporterIdString()));
			}
		}
		return 0;

	}

	/**
	 * Index 0 is ambiguous: it can mean the first exporter or no match. When row is non-zero and
	 * the index is 0, the row itself is returned instead.
	 */
	public int getRowNumber(int row) {
		int num = getExporterNumber(row);
		if (num == 0 && row == 0) {
			return 0;
		} else if (num == 0 && row != 0) {
			return row;
		} else {
			return num;
		}
	}

	/**
	 * How many columns
	 **/
	public int getColumnCount() {
		return m_columns.length;
	}

	/**
	 * Get column name
	 **/
	public String getColumnName(int column) {
		return m_columns[column].m_title;
	}

	/**
	 * Get column name
	 **/
	public String getColumnNameEnglish(int column) {
		// TODO: not internationalized.
		return m_columns[column].m_title;
	}

	/**
	 * Is the cell editable?
	 *
	 * @param nRow
	 *              Exporter Row
	 * @param nCol
	 *              Column
	 * @return true if the cell is editable, false otherwise
	 **/
	public boolean isCellEditable(int nRow, int nCol) {
		if (nRow < 0) {
			return false;
		}
		int offset = getExporterOffset(nRow);

		if (m_vector.size() > 0) {
			ExporterListData data = getExporter(nRow);

			// boolean columns are not editable when the accept state is 2
			if (this.getColumnClass(nCol).equals(Boolean.class) && data.getAccept() != 2) {

				// only the first row is editable
				if (offset != 0) {
					return false;
				}
				return true;
			} else if (this.getColumnName(nCol).equalsIgnoreCase(NSStrings.get("Tag", "default", "Column header for table"))) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Get the header object
	 *
	 * @return table header
	 **/
	public JTableHeader getTableHeader() {
		return m_tableHeader;
	}

	/**
	 * Set the table header object
	 *
	 * @param header
	 *                   table header
	 **/
	public void setTableHeader(JTableHeader header) {
		m_tableHeader = header;
	}

	/**
	 * Get the key for a column, if the column is out of range, "" is returned
	 *
	 * @return String key value
	 * @param col
	 *                column we want
	 **/
	public String getColumnKey(int col) {
		if (col < getNumColumns()) {
			return m_columns[col].m_key;
		}
		return "";
	}

	/**
	 * Get the class associated with column
	 *
	 * @param column
	 *              column
	 * @return class of the column
	 **/
	public Class<?> getColumnClass(int column) {
		switch (column) {
			case 0:
				return Boolean.class;
			case 1:
				return ImageIcon.class;
			case 2:
				return Boolean.class;
			case 3:
				return InetAddress.class;
			case 4:
				return String.class;
			case 5:
				return String.class;
			case 6:
				return Integer.class;
			case 7:
				return Integer.class;
			case 8:
				return GregorianCalendar.class;
			case 9:
				return GregorianCalendar.class;
			default:
				return String.class;
		}
	}

	/**
	 * Strips one leading '#', so "#core" becomes "core" and "##x" becomes "#x". Null stays null.
	 */
	private String removeHint(String tag) {
		if (tag == null) {
			return null;
		}

		if (tag.length() == 0) {
			return "";
		} else if (tag.charAt(0) == '#') {
			return new String(tag.substring(1));
		} else {
			return tag;
		}
	}

	/**
	 * Get the value at
	 *
	 * @param nRow
	 * @param nCol
	 *             index we want value
	 * @return object of that value
	 **/
	public Object getValueAt(int nRow, int nCol) {
		if (nRow < 0 || nRow >= getRowCount()) {
			return "";
		}
		try {
			ExporterListData row = getExporter(nRow);
			int offset = getExporterOffset(nRow);

			// Rows with offset 0 show the exporter. Other rows show one of its interfaces: they
			// repeat the Enabled value, cannot expand, and leave the time columns empty.
			if (getExporterOffset(nRow) == 0) {
				// the first row in the set
				switch (nCol) {
					case 0:
						return row.getAccepted();
					case 1:
						return getStatusIcon(row);
					case 2:
						return expandedHash.contains(row.getExporterIdString());
					case 3:
						return m_resolver.getHostName(row.getExporterId());
					case 4:
						return removeHint(row.getTag());
					case 5:
						return row.toStringVersion();
					case 6:
						return row.getTotalFlows();
					case 7:
						return row.getFlowAvg();
					case 8:
						// "No reports" replaces the times when no flows have arrived. The report
						// dates are not read in that case.
						if (row.getTotalFlows() == 0) {
							return NSStrings.get("No reports", "default", "");
						}

						return toStringTime(row.getLastReport());
					case 9:
						if (row.getTotalFlows() == 0) {
							return NSStrings.get("No reports", "default", "");
						}

						return toStringTime(row.getFirstReport());
					default:
						return " - ";
				}
			} else {
				// any other row in the set
				switch (nCol) {
					case 0:
						return row.getAccepted();
					case 1:
						return null;
					case 2:
						return false;
					case 3:
						// Interface rows are indented with leading spaces so they read as children
						// of the exporter above.
						return "     " + NSStrings.get("Interface", "default", "network interface") + row.getInterfaceNumber(offset);
					case 4:
						return removeHint(row.getInterfaceTag(offset));
					case 5:
						return "";
					case 6:
						return row.getInterfaceTotalFlows(offset);
					case 7:
						return row.getInterfaceFlowAvg(offset);
					case 8:
						return null;
					case 9:
						return null;
					default:
						return " - ";
				}
			}
		} catch (Exception e) {
			return " - ";
		}
	}

	/**
	 * Get the string value of the location
	 *
	 * @param nRow
	 *                 row for that value
	 * @param nCol
	 *                 column value for that row
	 * @return string of that location value
	 **/
	public String getStringValueAt(int nRow, int nCol) {
		if (nRow < 0 || nRow >= getRowCount()) {
			return "";
		}
		try {

			ExporterListData row = getExporter(nRow);
			int offset = getExporterOffset(nRow);

			if (getExporterOffset(nRow) == 0) {
				// the first row in the set
				switch (nCol) {
					case 0:
						return Boolean.toString(row.getAccepted());
					case 2:
						return Boolean.toString(expandedHash.contains(row.getExporterIdString()));
					case 3:
						return m_resolver.getHostName(row.getExporterId());
					case 4:
						return removeHint(row.getTag());
					case 5:
						return row.toStringVersion();
					case 6:
						return Integer.toString(row.getTotalFlows());
					case 7:
						return Integer.toString(row.getFlowAvg());
					case 8:
						return toStringTime(row.getLastReport());
					case 9:
						return toStringTime(row.getFirstReport());
					default:
						return " - ";
				}
			} else {
				// any other row in the set
				switch (nCol) {
					case 0:
						return Boolean.toString(row.getAccepted());
					case 2:
						return Boolean.toString(false);
					case 3:
						return "     " + NSStrings.get("Interface", "default", "network interface") + row.getInterfaceNumber(offset);
					case 4:
						return removeHint(row.getInterfaceTag(offset));
					case 5:
						return "";
					case 6:
						return Integer.toString(row.getInterfaceTotalFlows(offset));
					case 7:
						return row.getInterfaceFlowAvg(offset).toString();
					case 8:
						return null;
					case 9:
						return null;
					default:
						return " - ";
				}
			}
		} catch (Exception e) {
			return " - ";
		}
	}

	/**
	 * Get the status icon for a row
	 * Shows status (Connected or Disconnect) and
	 * cell tooltip description of what that means
	 *
	 * @param row
	 *                The row of interest
	 * @return The image to put into that row
	 **/
	public ImageIcon getStatusIcon(ExporterListData row) {
		// Exporters that are not accepting data have no status icon.
		if (!row.getAccepted()) {
			return null;
		}

		ImageIcon icon = null;
		// With no flows there is no meaningful last report, so the down icon is chosen before the
		// time is read.
		if (row.getTotalFlows() == 0) {
			icon = NSStrings.getImageIcon(this.getClass(), "/icons/serverdown.png");
			if (icon != null) {
				icon.setDescription(NSStrings.get("No flows received from this exporter", "default", ""));
			}
			return icon;
		}

		Date now = new Date();
		long time = now.getTime() - row.getLastReport().getTime();

		// 1000 * 60 * 5 is 300000 ms, and 1000 * 60 * 60 below is 3600000 ms. A report exactly 5
		// minutes old gets the warning icon.
		if (time < 1000 * 60 * 5) // reported within the last 5 minutes
		{
			icon = NSStrings.getImageIcon(this.getClass(), "/icons/ready.png");

			if (icon != null) {
				icon.setDescription(NSStrings.get("Connected, flows received within the last 5 minutes", "default", ""));
			}
		} else if (time < 1000 * 60 * 60) {
			icon = NSStrings.getImageIcon(this.getClass(), "/icons/serverwarning.png");

			if (icon != null) {
				icon.setDescription(NSStrings.get("Connected, no recent flows (newest > 5 min)", "default", ""));
			}
		} else {
			icon = NSStrings.getImageIcon(this.getClass(), "/icons/servererror.png");

			if (icon != null) {
				icon.setDescription(NSStrings.get("No flows received for over an hour", "default", ""));
			}
		}

		return icon;
	}

	/**
	 * Set the value of a row/column combo.
	 * Handles the Enabled, Expand and Tag columns.
	 *
	 * @param value
	 *                  the value to apply
	 * @param nRow
	 *                  row to apply value
	 * @param nCol
	 *                  column for the row apply
	 **/
	public void setValueAt(Object value, int nRow, int nCol) {
		if (nRow < 0 || nRow >= getRowCount()) {
			return;
		}

		ExporterListData row = getExporter(nRow);
		int offset = getExporterOffset(nRow);

		if (getColumnClass(nCol) == Boolean.class) {
			// Boolean columns are ignored while the accept state is 2, the same rule as in
			// isCellEditable.
			if (row.getAccept() != 2) {
				if (getColumnName(nCol).equalsIgnoreCase(NSStrings.get("Enabled", "default", "Column header for table"))) {
					// toggle accept request for the exporter
					row.setAccept((Boolean) value);

				} else if (getColumnName(nCol).equalsIgnoreCase(NSStrings.get("Expand", "default", "Column header for table"))) {
					// this was clicked to expand - just toggle
					if (((Boolean) value).booleanValue() == true) {
						// Expanded state is kept by exporter id string. It survives resorting and
						// resetData, because neither touches this set.
						expandedHash.add(row.getExporterIdString());
					} else {
						expandedHash.remove(row.getExporterIdString());
					}
					row.expand(((Boolean) value).booleanValue());
				}

				fireTableCellUpdated(nRow, nCol);
			}
		}

		// An offset of 0 retags the exporter, and any other offset retags one of its interfaces.
		if (getColumnName(nCol).equalsIgnoreCase(NSStrings.get("Tag", "default", "Column header for table"))) {

			// if the offset is zero, then we are changing an exporter
			// otherwise it's an interface
			if (offset == 0) {
				row.setTag((String) value);
			} else {
				row.setInterfaceTag(offset, (String) value);
			}

			fireTableCellUpdated(nRow, nCol);
		}

		this.fireTableDataChanged();
	}

	/**
	 * Convert a date to a string in the form: MM/dd/yy HH:mm:ss
	 *
	 * @param d
	 *              Date to convert
	 * @return string representation of that date
	 **/
	private String toStringTime(Date d) {
		// The year is reduced by 2000 to print two digits. Years before 2000 give a negative
		// number.
		Calendar cal = new GregorianCalendar();
		cal.setTime(d);
		// This Formatter writes to its own StringBuilder, and toString returns the text.
		Formatter f = new Formatter();

		f.format("%02d/%02d/%02d %02d:%02d:%02d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR) - 2000, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

		return f.toString();
	}

	/**
	 * Custom class for comparing columns
	 **/
	public class NSExporterComparator implements Comparator<ExporterListData> {
		protected int m_sortCol;
		protected boolean m_sortAsc;

		/**
		 * Constructor
		 *
		 * @param sortCol
		 *                    column to sort
		 * @param sortAsc
		 *                    whether to sort ascending or not
		 **/
		public NSExporterComparator(int sortCol, boolean sortAsc) {
			m_sortCol = sortCol;
			m_sortAsc = sortAsc;
		}

		/**
		 * Called on compare for the sort
		 *
		 * @param o1
		 *                 the first object to compare
		 * @param o2
		 *                 the second object to compare
		 *
		 */
		public int compare(ExporterListData o1, ExporterListData o2) {
			if (!(o1 instanceof ExporterListData && o2 instanceof ExporterListData)) {
				return 0;
			}

			ExporterListData eld1 = o1;
			ExporterListData eld2 = o2;

			int result = 0;

			// Columns with no case here compare equal. Collections.sort is stable, so a sort
			// column of -1 keeps rows in insertion order.
			switch (m_sortCol) {
				// Expand
				case 2:
					boolean b1 = eld1.isExpanded();
					boolean b2 = eld2.isExpanded();
					// When ascending, expanded exporters come before collapsed ones.
					result = ((b1 == true && b2 == false) ? -1 : ((b2 == true && b1 == false) ? 1 : 0));
					break;
				// Tag
				case 4:
					String s1 = eld1.getTag();
					String s2 = eld2.getTag();

					result = s1.compareTo(s2);

					break;
				case 3: // Exporter address
					result = InetAddress2.compare(eld1.getExporterId(), eld2.getExporterId());
					break;
				// Netflow Data Export Version
				case 5:
					int a1 = eld1.getVersion();
					int a2 = eld2.getVersion();

					result = (a1 < a2 ? -1 : (a1 > a2 ? 1 : 0));
					break;
				// Total Field
				case 6:
					a1 = eld1.getTotalFlows();
					a2 = eld2.getTotalFlows();

					result = (a1 < a2 ? -1 : (a1 > a2 ? 1 : 0));
					break;

				// Flow Avg
				case 7:
					a1 = eld1.getFlowAvg();
					a2 = eld2.getFlowAvg();

					result = (a1 < a2 ? -1 : (a1 > a2 ? 1 : 0));
					break;
				case 8:
					// Last Update
					long d1 = eld1.getLastReport().getTime();
					long d2 = eld2.getLastReport().getTime();
					result = (d1 < d2 ? -1 : (d1 > d2 ? 1 : 0));

					break;

				// First Report
				case 9:
					long u1 = eld1.getFirstReport().getTime();
					long u2 = eld2.getFirstReport().getTime();

					result = (u1 < u2 ? -1 : (u1 > u2 ? 1 : 0));
					break;

				// Enabled
				case 0:
					int av1 = eld1.getAccept();
					int av2 = eld2.getAccept();

					result = (av1 < av2 ? -1 : (av1 > av2 ? 1 : 0));
					break;
				// Status: exporters not accepting data go last, the rest by newest report first
				case 1:
					int av3 = eld1.getAccept();
					int av4 = eld2.getAccept();

					if (av3 == 0) // not accepting them
					{
						if (av4 == 0) {
							return 0;
						} else {
							return 1;
						}
					} else {
						if (av4 == 0) {
							return -1;
						}
					}

					u1 = eld1.getLastReport().getTime();
					u2 = eld2.getLastReport().getTime();

					// The comparison is reversed on purpose, so the newest report sorts first when
					// ascending.
					result = (u1 > u2 ? -1 : (u1 < u2 ? 1 : 0));
					break;
			}

			// if they descend, then reverse it
			if (m_sortAsc == false) {
				result = -result;
			}

			return result;
		}

		public boolean equals(Object obj) {
			if (obj instanceof NSExporterComparator) {
				NSExporterComparator compObj = (NSExporterComparator) obj;

				return (compObj.m_sortCol == m_sortCol) && (compObj.m_sortAsc == m_sortAsc);
			}

			return false;
		}
	}

	public String getToolTipText(int row) {
		return "";
	}

	public void setData(Vector<? extends Object> data) {
	}

	/**
	 * Builds "host (tag)" from the exporter and tag columns of getValueAt.
	 */
	public String getRowName(int nRow) {
		return getValueAt(nRow, 3) + " (" + getValueAt(nRow, 4) + ")";
	}

	public boolean navigateByRow(int row, NSNavigationStatus navstat, boolean exclude) {
		return false;
	}

	/**
	 * Every column except Enabled is enabled on all rows. Enabled is enabled only on an exporter's
	 * own row.
	 */
	public boolean isEnabled(int row, int col) {
		// columns other than Enabled are always enabled; Enabled only on exporter rows
		if (!this.getColumnName(col).equalsIgnoreCase(NSStrings.get("Enabled", "default", "Column header for table"))) {
			return true;
		}

		int offset = getExporterOffset(row);

		if (offset == 0) {
			return true;
		} else {
			return false;
		}

	}

	public synchronized void setDataIfNull(Vector<ExporterListData> m_exporters_vector) {
		if (m_vector == null || m_vector.size() == 0) {
			resetData();
			setData(m_exporters_vector);
		}
	}

	// use the special button cursor
	public boolean useButton(int column) {
		// Only the Expand column, found by its localized title, uses the button cursor.
		if (this.getColumnName(column).equalsIgnoreCase(NSStrings.get("Expand", "default", "Column header for table"))) {
			return true;
		}

		return false;
	}

	public void registerFilterManager(NSFilterManager filterManager) {
		// do nothing
	}

	/**
	 * Returns 0 for a row that maps to no exporter.
	 */
	public int getInterfaceCount(int row) {
		ExporterListData eld = getExporter(row);

		if (eld == null) {
			return 0;
		}

		return eld.countInterfaces();
	}

	/**
	 * Removes by equals. A missing row changes nothing, but listeners are still told the data
	 * changed.
	 */
	public synchronized void removeExporter(ExporterListData row) {
		if (row == null) {
			return;
		}

		m_vector.remove(row);

		fireTableDataChanged();

		return;
	}

	/**
	 * Returns the vector index of the first match, or -1 when there is none or the vector is empty
	 * or null.
	 */
	public synchronized int exporterExists(InetAddress exporter, int version) {
		if (m_vector == null) {
			return -1;
		}

		if (m_vector.size() == 0) {
			return -1;
		}

		for (int i = 0; i < m_vector.size(); i++) {
			ExporterListData ex = m_vector.elementAt(i);
			if (ex.getVersion() == version && ex.getExporterId().equals(exporter)) {
				return i;
			}
			// An existing version 16 row also matches lookups for versions 16, 21, 18 and 20 from
			// the same address, so those records land on that one row.
			if ((ex.getVersion() == 16) && (version == 16 || version == 21 || version == 18 || version == 20) && (ex.getExporterId().equals(exporter))) {
				return i;
			}
		}

		return -1;
	}

	public synchronized void updateExporter(InetAddress exporter_id, short vers, int iface, boolean accept) {
		// if the vector is null, make it new
		if (m_vector == null) {
			m_vector = new Vector<ExporterListData>();
		}

		// checks if they are updating an exporter
		for (int i = 0; i < m_vector.size(); i++) {
			// Matches on address, version and interface together, and only the first such row is
			// changed.
			if (m_vector.get(i).getExporterId().equals(exporter_id) && m_vector.get(i).getVersion() == vers && m_vector.get(i).getInterface() == iface) {
				m_vector.get(i).setAccept(accept);
				break;
			}
		}

	}

	public synchronized void updateExporter(InetAddress exporter_id, short vers, int iface, short action, String tag) {
		// if the vector is null, make it new
		if (m_vector == null) {
			m_vector = new Vector<ExporterListData>();
		}

		// checks if they are updating an exporter
		for (int i = 0; i < m_vector.size(); i++) {
			if (m_vector.get(i).getExporterId().equals(exporter_id) && m_vector.get(i).getVersion() == vers) {

				// new tag for the exporter or one of its interfaces
				if (action == 11051) {
					if (iface == 0) {
						m_vector.get(i).setTag(tag);
					} else {
						InterfaceListData ild = m_vector.get(i).getInterfaceByNumber(iface);
						if (ild != null) {
							ild.setTag(tag);
						}
					}
				}

				// Exporter must be deleted
				if (action == 6682) {
					removeExporter(m_vector.get(i));
				}

				break;
			}
		}

	}

	/**
	 * Update the exporter with its rates. A desired rate of 0 is replaced by 512.
	 *
	 * @param exporter_id
	 *                        id of the exporter
	 * @param version
	 *                        netflow version
	 * @param iface
	 *                        interface
	 * @param desiredRate
	 *                        desired rate
	 * @param observedRate
	 *                        observed rate
	 *
	 **/
	public synchronized void updateExporterRates(InetAddress exporter_id, short version, int iface, int desiredRate, int observedRate) {
		if (m_vector == null) {
			return;
		}
		if (exporter_id == null) {
			return;
		}

		// Uses the same version matching as exporterExists, so an alias version can update a
		// version 16 row.
		int row = exporterExists(exporter_id, version);

		if (row == -1) {
			return;
		}

		ExporterListData eld = m_vector.elementAt(row);

		// A desired rate of 0 is stored as 512. The observed rate is passed through unchanged.
		int rate = desiredRate;
		if (rate == 0) {
			rate = 512;
		}
		eld.setRates(rate, observedRate);
	}

	/**
	 * Update the exporter with its community string.
	 *
	 * @param exporter_id
	 *                         id of the exporter
	 * @param version
	 *                         netflow version
	 * @param iface
	 *                         interface
	 * @param commString
	 *                         community string
	 *
	 **/
	public synchronized void updateExporterCommunityString(InetAddress exporter_id, short version, int iface, String commString) {
		if (exporter_id == null) {
			return;
		}
		int row = exporterExists(exporter_id, version);
		if (row == -1) {
			return;
		}

		ExporterListData eld = m_vector.elementAt(row);
		eld.setCommString(commString);
	}

	/**
	 * Update the destination for the exporter
	 *
	 * @param exporter_id
	 *                        id of the exporter
	 * @param version
	 *                        netflow version
	 * @param iface
	 *                        interface
	 * @param dest_id
	 *                        destination id
	 *
	 **/
	public synchronized void updateExporterDestination(InetAddress exporter_id, short version, int iface, InetAddress dest_id) {
		// if the vector is null, make it new
		if (m_vector == null) {
			m_vector = new Vector<ExporterListData>();
		}

		if (exporter_id == null) {
			return;
		}

		int row = exporterExists(exporter_id, version);

		if (row == -1) {
			return;
		}

		ExporterListData eld = m_vector.elementAt(row);

		eld.addDestination(dest_id);
	}

}
