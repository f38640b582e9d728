/*
 * Presents a vector of SessionData rows as a read-only Swing table with the 19 columns described
 * by m_columns, where a column index always means the same field in every method here. getValueAt
 * gives display values: host names through the HostResolver, service names through the
 * ServicesResolver, byte counts scaled to KB/MB/GB, and HTML-coloured times for sessions flagged
 * as overlapping. getStringValueAt gives plain text with numeric addresses instead. Rows are
 * replaced or appended through setNewData, setData and appendData, which each fire a data-changed
 * event, and sortTable reorders the vector in place with the inner comparator. The timespan fields
 * are only refreshed when computeTimespan is called, and none of the data-loading methods call it.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.filter.NSFilterManager;
import com.elratia.intermapper.flows.text.NSStrings;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

public class SessionTableModel extends AbstractTableModel implements NSTableModel {

	private static final long serialVersionUID = 1L;
	// columns to which sort is applied when the table is modified
	final static int SORTCOL = 3;

	/**
	 * Earliest start and latest update over all rows, written only by computeTimespan; they stay
	 * null until it runs on a non-empty vector.
	 */
	public Date m_earliestTime, m_latestTime;

	/**
	 * Records the column last chosen for sorting; sortTable takes its column as an argument and
	 * does not read this field.
	 */
	protected int m_sortCol = -1;

	/**
	 * Starts false, so a sort run before setSortAsc orders rows descending.
	 */
	protected boolean m_sortAsc = false;

	// Reference to the session table header.
	private JTableHeader m_tableHeader = null;
	
	/* Model key */
	@Override
	public String getKey() {
		return key;
	}

	/*
	 * The data in the table.
	 */
	protected Vector<SessionData> m_vector;

	// Used to resolve IP addresses to DNS names.
	private HostResolver m_resolver = null;

	/**
	 * Maps a port and protocol number to a service name for the Service column and its sort; it
	 * can be swapped at any time through setServiceResolver.
	 */
	private ServicesResolver m_sr = null;

	
	// The key will be the prefix for each column key.
	// The title and description for each column is retrieved from
	// the string bundle.
	private static final int maxWidth = 1390;
	/**
	 * Prefix for every column key, so the first column's key is "/tables/sessions/client".
	 */
	static final String key = "/tables/sessions/";
	/**
	 * The array order defines the column indices that getColumnClass, getValueAt, getStringValueAt
	 * and the comparator switch on, so adding or moving an entry means updating all four switches.
	 */
	public static final ColumnData[] m_columns = {
			// Client
			new ColumnData(NSStrings.get("Client", "default", "column title/tooltip for session table"), 150,
					SwingConstants.LEFT,
					NSStrings.get("Client", "default", "column title/tooltip for session table"), key + "client",
					"Client"),
			// Server
			new ColumnData(NSStrings.get("Server", "default", "column title/tooltip for session table"), 150,
					SwingConstants.LEFT,
					NSStrings.get("Server", "default", "column title/tooltip for session table"), key + "server",
					"Server"),
			// Service
			new ColumnData(NSStrings.get("Service", "default", "column title/tooltip for session table"), 75,
					SwingConstants.CENTER,
					NSStrings.get("Service", "default", "column title/tooltip for session table"), key + "service",
					"Service"),
			// Total Bytes
			new ColumnData(NSStrings.get("Total Bytes", "default", "column title/tooltip for session table"), 100,
					SwingConstants.RIGHT,
					NSStrings.get("Total bytes in session", "default", "column title/tooltip for session table"),
					key + "totalBytes", "Total Bytes"),
			// Client Port
			new ColumnData(NSStrings.get("Client Port", "default", "column title/tooltip for session table"), 125,
					SwingConstants.RIGHT,
					NSStrings.get("Client port", "default", "column title/tooltip for session table"),
					key + "clientPort", "Client Port"),
			// Server Port
			new ColumnData(NSStrings.get("Server Port", "default", "column title/tooltip for session table"), 125,
					SwingConstants.RIGHT,
					NSStrings.get("Server port", "default", "column title/tooltip for session table"),
					key + "serverPort", "Server Port"),
			// Protocol
			new ColumnData(NSStrings.get("Protocol", "default", "column title/tooltip for session table"), 100,
					SwingConstants.RIGHT,
					NSStrings.get("Protocol", "default", "column title/tooltip for session table"),
					key + "protocol", "Protocol"),
			// Client Packets
			new ColumnData(
					NSStrings.get("Client Packets", "default", "column title/tooltip for session table"),
					100,
					SwingConstants.RIGHT,
					NSStrings.get("Number of packets sent by client", "default",
							"column title/tooltip for session table"), key + "clientPackets", "Client Packets"),
			// Client Bytes
			new ColumnData(NSStrings.get("Client Bytes", "default", "column title/tooltip for session table"), 100,
					SwingConstants.RIGHT,
					NSStrings.get("Number of bytes sent by client", "default",
							"column title/tooltip for session table"), key + "clientBytes", "Client Bytes"),
			// Server Packets
			new ColumnData(
					NSStrings.get("Server Packets", "default", "column title/tooltip for session table"),
					100,
					SwingConstants.RIGHT,
					NSStrings.get("Number of packets sent by server", "default",
							"column title/tooltip for session table"), key + "serverPackets", "Server Packets"),
			// Server Bytes
			new ColumnData(NSStrings.get("Server Bytes", "default", "column title/tooltip for session table"), 100,
					SwingConstants.RIGHT,
					NSStrings.get("Number of bytes sent by server", "default",
							"column title/tooltip for session table"), key + "serverBytes", "Server Bytes"),
			// Start Time
			new ColumnData(NSStrings.get("Start Time", "default", "column title/tooltip for session table"), 170,
					SwingConstants.RIGHT,
					NSStrings.get("Session start time", "default", "column title/tooltip for session table"),
					key + "startTime", "Start Time"),
			// Last Update
			new ColumnData(NSStrings.get("Last Update", "default", "column title/tooltip for session table"), 170,
					SwingConstants.RIGHT,
					NSStrings.get("Last report of session", "default", "column title/tooltip for session table"),
					key + "lastUpdate", "LastUpdate"),
			// Exporter
			new ColumnData(NSStrings.get("Exporter", "default", "column title/tooltip for session table"), 125,
					SwingConstants.RIGHT,
					NSStrings.get("Exporter that reported session", "default",
							"column title/tooltip for session table"), key + "exporter", "Exporter"),
			new ColumnData(NSStrings.get("Version", "default", ""), 50, SwingConstants.CENTER,
					NSStrings.get("Exporter version", "default", ""), key + "version", "Version"),
			// In
			new ColumnData(NSStrings.get("In", "default", "column title/tooltip for session table"), 50,
					SwingConstants.RIGHT,
					NSStrings.get("Exporter ingress interface", "default", "column title/tooltip for session table"),
					key + "interfaceIngress", "In"),
			// Out
			new ColumnData(NSStrings.get("Out", "default", "column title/tooltip for session table"), 50,
					SwingConstants.RIGHT,
					NSStrings.get("Exporter egress interface", "default", "column title/tooltip for session table"),
					key + "interfaceEgress", "Out"),
			// In VLAN
			new ColumnData(NSStrings.get("VLAN In", "default", ""), 50, SwingConstants.RIGHT,
					NSStrings.get("Ingress VLAN", "default", ""), key + "vlanIn", "VLAN In"),
			// Out VLAN
			new ColumnData(NSStrings.get("VLAN out", "default", ""), 50, SwingConstants.RIGHT,
					NSStrings.get("Egress VLAN", "default", ""), key + "vlanOut", "VLAN Out"), };

	public SessionTableModel() {
		m_vector = new Vector<SessionData>();

		m_sr = new ServicesResolver();

		// The vector is still empty here, so this call returns at once and leaves both timespan
		// fields null.
		computeTimespan();
	}

	public SessionTableModel(HostResolver resolver) {
		m_resolver = resolver;
		// The resolver must not be null, since it is used before anything else; the model hands
		// itself to the resolver before the vector exists.
		m_resolver.addTableModel(this);
		m_vector = new Vector<SessionData>();
		m_sr = new ServicesResolver();
		computeTimespan();
	}

	/**
	 * Returns null both for an unset vector and for an index outside 0..size-1, so callers must
	 * check for null rather than catch an exception.
	 */
	public SessionData getRow(int row) {
		if (m_vector == null) {
			return null;
		} else if (row < 0 || row >= m_vector.size()) {
			return null;
		} else {
			return (SessionData) m_vector.get(row);
		}
	}

	public void setServiceResolver(ServicesResolver sr) {
		m_sr = sr;
	}

	/**
	 * Ignores the colour and always answers row 0.
	 */
	public int getRowByColor(int R, int G, int B) {
		return 0;
	};

	public int getNumColumns() {
		return m_columns.length;
	}

	public int getMaximumWidth() {
		return maxWidth;
	};

	/*
	 * Gets column key
	 */
	public String getColumnKey(int col) {
		// Only the upper bound is checked; a negative index reaches the array and throws
		// ArrayIndexOutOfBoundsException, which also holds for the width, alignment and
		// description getters below.
		if (col < getNumColumns()) {
			return m_columns[col].m_key;
		}
		return "";
	}

	public int getTotalWidth() {
		int width = 0;
		for (int i = 0; i < this.getNumColumns(); i++) {
			width += m_columns[i].getWidth();
		}
		return width;
	}

	public int getColumnWidth(int col) {
		if (col < getNumColumns()) {
			return m_columns[col].getWidth();
		} else {
			// Past the last column a fixed width of 25 is reported instead of an error.
			return 25;
		}
	}

	public int getColumnAlignment(int col) {
		if (col < getNumColumns()) {
			return m_columns[col].m_alignment;
		} else {
			return SwingConstants.RIGHT;
		}
	}

	public String getColumnDescription(int col) {
		if (col < getNumColumns()) {
			return m_columns[col].m_description;
		} else {
			return "";
		}
	}

	/*
	 * May return -1 if not sorted
	 */
	public int getSortColumn() {
		return m_sortCol;
	};

	public void setSortColumn(int col) {
		m_sortCol = col;
	};

	public boolean isSortAsc() {
		return m_sortAsc;
	};

	public void setSortAsc(boolean asc) {
		m_sortAsc = asc;
	}

	/**
	 * Stores the caller's vector itself, so later appends, clears and sorts act on that same
	 * object; passing null makes the row count zero.
	 */
	public void setNewData(Vector<SessionData> data) {
		m_vector = data;
		fireTableDataChanged();
	}

	/**
	 * Every element is cast to SessionData, so a vector holding any other type throws
	 * ClassCastException part way through, leaving the earlier elements added. A null argument
	 * adds nothing but still fires the change event.
	 */
	public void appendData(Vector<? extends Object> data) {
		// Append new data.
		m_sortCol = SORTCOL; // The column which will be sort

		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				m_vector.add((SessionData) data.get(i));
			}
		}

		fireTableDataChanged();
	}

	public void setData(Vector<? extends Object> v) {
		// Clears the current vector in place rather than replacing it, so a vector handed in
		// earlier through setNewData is emptied too.
		m_vector.clear();
		appendData(v);
	}

	public Vector<? extends Object> getDataVector() {
		return m_vector;
	}

	public int getRowCount() {
		return m_vector == null ? 0 : m_vector.size();
	}

	public int getColumnCount() {
		return m_columns.length;
	}

	/**
	 * Unlike the getters above, these two do no bounds check.
	 */
	public String getColumnName(int column) {
		return m_columns[column].m_title;
	}

	public String getColumnNameEnglish(int column) {
		return m_columns[column].m_englishTitle;
	}

	public boolean isCellEditable(int nRow, int nCol) {
		return false;
	}

	public JTableHeader getTableHeader() {
		return m_tableHeader;
	}

	public void setTableHeader(JTableHeader header) {
		m_tableHeader = header;
	}

	public Class<?> getColumnClass(int column) {
		switch (column) {
		case 0:
			return InetAddress.class;
		case 1:
			return InetAddress.class;
		case 2:
			return String.class;
		case 3:
			return Long.class;
		case 4:
			return Integer.class;
		case 5:
			return Integer.class;
		case 6:
			return String.class;
		case 7:
			return Integer.class;
		case 8:
			return Long.class;
		case 9:
			return Integer.class;
		case 10:
			return Long.class;
		case 11:
			return GregorianCalendar.class;
		case 12:
			return GregorianCalendar.class;
		case 13:
			return InetAddress.class;
		case 14:
			return String.class;
		case 15:
			return Integer.class;
		case 16:
			return Integer.class;
		case 17:
			return Integer.class;
		case 18:
			return Integer.class;
		default:
			return String.class;
		}
	}

	/**
	 * Out-of-range rows and any exception thrown while building a cell, such as from a resolver,
	 * give an empty string rather than propagating to the JTable.
	 */
	public Object getValueAt(int nRow, int nCol) {
		if ((nRow < 0) || (nRow >= getRowCount()))
			return "";

		try {
			SessionData row = m_vector.elementAt(nRow);
			switch (nCol) {
			// Requestor
			case 0:
				return m_resolver.getHostName(row.getClientIP());
				// Receiver
			case 1:
				return m_resolver.getHostName(row.getServerIP());
				// Service
			case 2:
				if(row.getProto() == 0)
					return NSStrings.get("Other", "default", "");
				// Protocols 1 and 58 are ICMP and ICMPv6, which have no server port, so the
				// service is looked up from the client port field instead.
				if (row.getProto() == 1 || row.getProto() == 58) {
					return m_sr.resolve(row.getClientPort(), row.getProto()).toUpperCase();
				}
				return m_sr.resolve(row.getServerPort(), row.getProto()).toUpperCase();
				// Total Bytes
			case 3:
				return toStringByteSize(row.getClientBytes() + row.getServerBytes());
				// Client Port
			case 4:
				// Port cells are blank for ICMP and ICMPv6 rows, while other rows get a boxed
				// Integer.
				return (row.getProto() == 1 || row.getProto() == 58) ? "" : (new Integer(row.getClientPort()));
				// Server Port
			case 5:
				return (row.getProto() == 1 || row.getProto() == 58) ? "" : (new Integer(row.getServerPort()));
				// Protocol
			case 6:
				return row.toStringProto();
				// Client Packets
			case 7:
				return (row.getClientPkts());
				// Client Bytes
			case 8:
				return toStringByteSize(row.getClientBytes());
				// Server Packets
			case 9:
				return (row.getServerPkts());
				// Server Bytes
			case 10:
				return toStringByteSize(row.getServerBytes());
				// Session Start
			case 11:
				if (row.isOverlapStart()) {
					// The HTML wrapper makes a Swing label renderer draw the time in an amber
					// colour to mark a session whose start is flagged as overlapping.
					return new String("<html><font color='#CD950C'> " + row.toStringStartTime() + "</font></html>");
				}
				return row.toStringStartTime();
				// Session End
			case 12:
				if (row.isOverlapEnd()) {
					return new String("<html><font color='#CD950C'> " + row.toStringUpdateTime() + "</font></html>");
				}
				return row.toStringUpdateTime();
				// Exporter
			case 13:
				return InetAddress2.toString(row.getExporterIP());
				// Exporter version
			case 14:
				return row.toStringExporterVersion();
				// Input Interface
			case 15:
				return row.getInputInterface();
				// Output Interface
			case 16:
				return row.getOutputInterface();
				// In VLAN
			case 17:
				return (row.getInVLAN());
				// Out VLAN
			case 18:
				return (row.getOutVLAN());
			default:
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Text twin of getValueAt with the same column switch, but addresses stay numeric instead of
	 * going through the HostResolver, and times carry no HTML.
	 */
	public String getStringValueAt(int nRow, int nCol) {

		if ((nRow < 0) || (nRow >= getRowCount()))
			return "";

		try {
			SessionData row = m_vector.elementAt(nRow);
			switch (nCol) {
			// Requestor
			case 0:
				return InetAddress2.toString(row.getClientIP());
				// Receiver
			case 1:
				return InetAddress2.toString(row.getServerIP());
				// Service
			case 2:
				if(row.getProto() == 0)
					return NSStrings.get("Other", "default", "");
					
				if (row.getProto() == 1 || row.getProto() == 58) {
					// Builds the port number, a slash and the upper-cased protocol text, for
					// example "443/" followed by the protocol name for a server port of 443.
					return new String(row.getClientPort() + "/" + row.toStringProto().toUpperCase());
				}
				return new String(row.getServerPort() + "/" + row.toStringProto().toUpperCase());
				// Total Bytes
			case 3:
				return toStringByteSize(row.getClientBytes() + row.getServerBytes());
				// Client Port
			case 4:
				return (row.getProto() == 1 || row.getProto() == 58) ? "" : (Integer.toString(row.getClientPort()));
				// Server Port
			case 5:
				return (row.getProto() == 1 || row.getProto() == 58) ? "" : (Integer.toString(row.getServerPort()));
				// Protocol
			case 6:
				return row.toStringProto();
				// Client Packets
			case 7:
				return Long.toString(row.getClientPkts());
				// Client Bytes
			case 8:
				return toStringByteSize(row.getClientBytes());
				// Server Packets
			case 9:
				return Long.toString(row.getServerPkts());
				// Server Bytes
			case 10:
				return toStringByteSize(row.getServerBytes());
				// Session Start
			case 11:
				return row.toStringStartTime();
				// Session End
			case 12:
				return row.toStringUpdateTime();
				// Exporter
			case 13:
				return InetAddress2.toString(row.getExporterIP());
				// Exporter version
			case 14:
				return row.toStringExporterVersion();
				// Input Interface
			case 15:
				return Integer.toString(row.getInputInterface());
				// Output Interface
			case 16:
				return Integer.toString(row.getOutputInterface());
				// In VLAN
			case 17:
				return Integer.toString(row.getInVLAN());
				// Out VLAN
			case 18:
				return Integer.toString(row.getOutVLAN());
			default:
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	public String getTitle() {
		return NSStrings.get("Session data", "default", "");
	}

	/**
	 * Needs every row to have non-null start and last-update dates; with an empty or null vector
	 * it returns without touching the fields, so they keep their earlier values.
	 */
	public void computeTimespan() {
		if (m_vector == null || m_vector.isEmpty())
			return;

		SessionData row;
		row = m_vector.elementAt(0);
		m_earliestTime = row.getStartTime();
		m_latestTime = row.getLastUpdate();
		// Starts at row 1 because row 0 seeded both bounds; for rows starting at 10:00 and 09:30
		// and last updated at 10:05 and 10:20, the result is 09:30 to 10:20.
		for (int rown = 1; rown < getRowCount(); rown++) {
			row = m_vector.elementAt(rown);
			if (row.getStartTime().before(m_earliestTime)) {
				m_earliestTime = row.getStartTime();
			}
			if (row.getLastUpdate().after(m_latestTime)) {
				m_latestTime = row.getLastUpdate();
			}
		}
	}

	public String toStringByteSize(long v) {
		return toStringByteSize((double) v);
	}

	public String toStringByteSize(double v) {
		// Units are decimal (1000, not 1024), and the three ranges do not overlap, so at most one
		// branch formats into the shared Formatter and its text is never mixed.
		double KB = 1000, MB = 1000 * KB, GB = 1000 * MB;
		Formatter f = new Formatter();
		// Below 1000 the double is printed as-is, so 512 bytes gives "512.0b".
		String prettyFormat = new String(v + "b");

		// Worked example: 1536 bytes is at least 1000 and under a million, so it becomes 1.536 KB
		// and is formatted with one decimal as "1.5KB". The decimal separator follows the default
		// locale.
		if (v >= KB && v < MB) {
			String str = f.format("%.01f", new Double(v / KB)).toString();
			prettyFormat = new String(str + "KB");
		}

		if (v >= MB && v < GB) {
			String str = f.format("%.01f", new Double(v / MB)).toString();
			prettyFormat = new String(str + "MB");
		}

		if (v >= GB) {
			String str = f.format("%.01f", new Double(v / GB)).toString();
			prettyFormat = new String(str + "GB");
		}

		return prettyFormat;
	}

	/**
	 * Reorders the rows in place without firing a table event, so the caller must notify the view
	 * afterwards. Collections.sort is stable, so rows that compare equal keep their previous
	 * order.
	 */
	public void sortTable(int modelIndex) {
		Collections.sort(m_vector, new NSSessionComparator(modelIndex, m_sortAsc));
	}

	@SuppressWarnings({ "hiding" })
	public class NSSessionComparator implements Comparator<SessionData> {

		protected int m_sortCol;

		protected boolean m_sortAsc;

		public NSSessionComparator(int sortCol, boolean sortAsc) {
			m_sortCol = sortCol;
			m_sortAsc = sortAsc;
		}

		/**
		 * The service as the Service column names it: "Other", the client port's for ICMP, or
		 * the server port's.
		 */
		private String service(SessionData d) {
			if (d.getProto() == 0)
				return NSStrings.get("Other", "default", "");
			// Returns the resolver's name without upper-casing it; the compareToIgnoreCase below
			// still makes the order match the upper-cased text shown in the column.
			return m_sr.resolve((d.getProto() == 1 || d.getProto() == 58) ? d.getClientPort() : d.getServerPort(), d.getProto());
		}

		public int compare(SessionData o1, SessionData o2) {
			if (o1 instanceof SessionData && o2 instanceof SessionData) {
				int result = 0;
				long l1, l2;
				int a1, a2;
				switch (m_sortCol) {
				case 0:
					// Compares the raw addresses, not the resolved host names shown in the cell,
					// so the sort order can differ from the alphabetical order of the displayed
					// names.
					result = InetAddress2.compare(o1.getClientIP(), o2.getClientIP());
					break;
				case 1:
					result = InetAddress2.compare(o1.getServerIP(), o2.getServerIP());
					break;
				case 2:
					result = service(o1).compareToIgnoreCase(service(o2));
					break;
				case 3:
					l1 = o1.getClientBytes() + o1.getServerBytes();
					l2 = o2.getClientBytes() + o2.getServerBytes();
					result = l1 < l2 ? -1 : (l1 > l2 ? 1 : 0);
					break;
				case 4:
					// Ports are compared numerically even for ICMP rows, whose port cells display
					// blank.
					a1 = o1.getClientPort();
					a2 = o2.getClientPort();
					result = a1 < a2 ? -1 : (a1 > a2 ? 1 : 0);
					break;
				case 5:
					a1 = o1.getServerPort();
					a2 = o2.getServerPort();
					result = a1 < a2 ? -1 : (a1 > a2 ? 1 : 0);
					break;
				case 6:
					a1 = o1.getProto();
					a2 = o2.getProto();
					result = a1 < a2 ? -1 : (a1 > a2 ? 1 : 0);
					break;
				case 7:
					l1 = o1.getClientPkts();
					l2 = o2.getClientPkts();
					result = l1 < l2 ? -1 : (l1 > l2 ? 1 : 0);
					break;
				case 8:
					l1 = o1.getClientBytes();
					l2 = o2.getClientBytes();
					result = l1 < l2 ? -1 : (l1 > l2 ? 1 : 0);
					break;
				case 9:
					l1 = o1.getServerPkts();
					l2 = o2.getServerPkts();
					result = l1 < l2 ? -1 : (l1 > l2 ? 1 : 0);
					break;
				case 10:
					l1 = o1.getServerBytes();
					l2 = o2.getServerBytes();
					result = l1 < l2 ? -1 : (l1 > l2 ? 1 : 0);
					break;
				case 11:
					// Sorts on the millisecond value of the dates; a null start time throws
					// NullPointerException out of the sort.
					long d1 = o1.getStartTime().getTime();
					long d2 = o2.getStartTime().getTime();

					result = d1 < d2 ? -1 : (d1 > d2 ? 1 : 0);
					break;
				case 12:
					long u1 = o1.getLastUpdate().getTime();
					long u2 = o2.getLastUpdate().getTime();

					result = u1 < u2 ? -1 : (u1 > u2 ? 1 : 0);
					break;
				case 13:
					result = InetAddress2.compare(o1.getExporterIP(), o2.getExporterIP());
					break;
				// There is no case for column 14, so that column and any unknown index fall to the
				// default with result 0, and the stable sort leaves the order unchanged.
				case 15:
					a1 = o1.getInputInterface();
					a2 = o2.getInputInterface();
					result = a1 < a2 ? -1 : (a1 > a2 ? 1 : 0);
					break;
				case 16:
					a1 = o1.getOutputInterface();
					a2 = o2.getOutputInterface();
					result = a1 < a2 ? -1 : (a1 > a2 ? 1 : 0);
					break;
				case 17:
					a1 = o1.getInVLAN();
					a2 = o2.getInVLAN();
					result = a1 < a2 ? -1 : (a1 > a2 ? 1 : 0);
					break;
				case 18:
					a1 = o1.getOutVLAN();
					a2 = o2.getOutVLAN();
					result = a1 < a2 ? -1 : (a1 > a2 ? 1 : 0);
					break;
				default:
					break;
				}
				// Descending order is made by negating the ascending result, so a -1 for a smaller
				// total becomes 1 and the larger row comes first.
				if (!m_sortAsc)
					result = -result;
				return result;
			}
			// With the generic parameter both arguments are already SessionData, so this is
			// reached only when an argument is null.
			return 0;
		}

		// Two comparators are equal when both the column and the direction match; hashCode is not
		// overridden alongside.
		public boolean equals(Object obj) {
			if (obj instanceof NSSessionComparator) {
				NSSessionComparator compObj = (NSSessionComparator) obj;
				return (compObj.m_sortCol == m_sortCol) && (compObj.m_sortAsc == m_sortAsc);
			}
			return false;
		}
	}

	public String getToolTipText(int row) {
		return "";
	}

	public String getRowName(int nRow) {
		// Goes through getValueAt, so the name uses resolved host names and becomes " / " between
		// two empty strings for a row out of range.
		return (getValueAt(nRow, 0) + " / " + getValueAt(nRow, 1));
	}

	/**
	 * Navigation by row is not supported here; it always answers false.
	 */
	public boolean navigateByRow(int row, NSNavigationStatus navstat, boolean exclude) {
		return false;
	}

	public int getRowNumber(int row) {
		return row;
	}

	public boolean isEnabled(int row, int col) {
		return true;
	}

	/**
	 * Filter managers are accepted but not stored or used.
	 */
	public void registerFilterManager(NSFilterManager filterManager) {
	}
};
