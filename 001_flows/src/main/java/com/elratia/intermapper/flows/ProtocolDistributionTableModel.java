/*
 * Backs a Swing table that lists traffic per service, one ProtocolDistributionData row each, held
 * in a Vector. Rows come in through setData or appendData, which always re-sort them by
 * percentage, descending, and then notify listeners. getValueAt and getStringValueAt turn each row
 * into column text, naming services through a shared ServicesResolver. The comparator keeps the
 * catch-all row with port 0 and protocol 0 last. navigateByRow turns a row into a port or protocol
 * filter, so registerFilterManager must be called before it.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.filter.NSFilterManager;
import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Color;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

public class ProtocolDistributionTableModel extends AbstractTableModel
	implements NSTableModel
{
	static final long serialVersionUID = 1L;

    /**
     * Any index at or past the column count gives an empty key, but a negative index still throws.
     */
    public String getColumnKey(int col)
    {
        if (col < this.getNumColumns())
            return m_columns[col].m_key;
        return "";
    }

    /**
     * Same prefix that starts each column key in m_columns.
     */
    final String key = "/tables/portproto/";
    
    public String getKey()
    {
        return key;
    }

	/**
	 * getDataVector hands this same live vector to callers, so changes they make show up in the
	 * table.
	 */
	protected Vector<ProtocolDistributionData> m_vector;
	/**
	 * Stays -1 until appendData sets it to SORTCOL.
	 */
	protected int m_sortCol = -1;
	protected boolean m_sortAsc = true;
	/**
	 * Index of the " % " column in m_columns.
	 */
	static final int SORTCOL = 5;
	private JTableHeader m_tableHeader = null;
	private ServicesResolver m_sr = null;
	
	private int maxWidth = 300;
	
	/**
	 * Stays null until registerFilterManager is called, and navigateByRow uses it.
	 */
	private NSFilterManager m_filterMan = null;
    
	/**
	 * The order of these entries sets the column index that getValueAt, getStringValueAt,
	 * getColumnClass and the comparator switch on.
	 */
	public final ColumnData m_columns[] = {
	        new ColumnData("", 25, JLabel.CENTER, NSStrings.get("Legend", "default", ""),
	                "/tables/portproto/legend", "Legend"),
		new ColumnData(NSStrings.get("Service", "default", "network service, such as telnet"), 75, JLabel.CENTER, 
				NSStrings.get("Type of service", "default", "network service, such as telnet"),
                "/tables/portproto/service", "Service"),
		new ColumnData(NSStrings.get("Protocol", "default", "network protocol, such as ICMP"), 75, JLabel.RIGHT,
				NSStrings.get("Protocol", "default", "network protocol, such as ICMP"),
                "/tables/portproto/protocol", "Protocol"),
        new ColumnData(NSStrings.get("Port", "default", ""), 75, JLabel.RIGHT, NSStrings.get("Port number", "default", ""),
                "/tables/portproto/port", "Port"),
		new ColumnData(NSStrings.get("Bytes", "default", ""), 75, JLabel.RIGHT, NSStrings.get("Number of bytes", "default", ""),
                "/tables/portproto/bytes", "Bytes"),
		new ColumnData(" % ", 75, JLabel.RIGHT, NSStrings.get("Percentage", "default", ""),
                "/tables/portproto/percent", " % ")
	};
	
	/**
	 * Builds its own resolver here; it has no session link until setSessionComm is called on it.
	 */
	public ProtocolDistributionTableModel()
	{
		m_vector = new Vector<ProtocolDistributionData>();
		m_sr = new ServicesResolver();
	}
	
	public ProtocolDistributionTableModel(ServicesResolver sr)
	{
		m_vector = new Vector<ProtocolDistributionData>();
		m_sr = sr;
	}
	
	public void setServiceResolver(ServicesResolver sr)
	{
		m_sr = sr;
	}
	
	@Override
	public int getNumColumns()
	{
		return m_columns.length;
	}
	
	public int getMaximumWidth()
	{
		return maxWidth;
	}
	
	public int getTotalWidth()
	{
		int width = 0;
		for(int i = 0; i < getNumColumns(); i++)
		{
			width += m_columns[i].getWidth();
		}
		return width;
	}
	
	/**
	 * An index past the end falls back to a width of 25.
	 */
	public int getColumnWidth( int col )
	{
		if( col < getNumColumns() )
			return m_columns[ col ].getWidth();
		else
			return 25;
	}
	
	public int getColumnAlignment( int col )
	{
		if( col < getNumColumns() )
			return m_columns[col].m_alignment;
		else
			return JLabel.RIGHT;
	}
	
	public String getColumnDescription( int col )
	{
		if( col < getNumColumns() )
			return m_columns[col].m_description;
		else
			return "";
	}
	
	public int getSortColumn()
	{
		return m_sortCol;
	}
	
	public void setSortColumn( int col )
	{
		m_sortCol = col;
	}
	
	public boolean isSortAsc()
	{
		return m_sortAsc;
	}
	
	public void setSortAsc( boolean asc )
	{
		m_sortAsc = asc;
	}	
	
	/**
	 * Each element is cast, so a non-ProtocolDistributionData element throws ClassCastException.
	 * The sort settings are then reset to percentage descending, replacing anything set through
	 * setSortColumn or setSortAsc. A null vector still re-sorts and fires the change event.
	 */
	public void appendData( Vector<?> data )  
	{
		if( data != null ) {
			for( int i = 0; i < data.size(); i++ ) {
				m_vector.add((ProtocolDistributionData) data.get(i));
			}
		}
		
		m_sortCol = SORTCOL;
		m_sortAsc = false;
	
		Collections.sort(m_vector, new NSProtocolDistributionComparator(m_sortCol, m_sortAsc));
	
		fireTableDataChanged();
    }	
	
	/**
	 * Clears first so appendData fills an empty vector; with null the table ends up empty.
	 */
	public void setData(Vector<?> v) 
	{
		this.m_vector.clear();
		appendData( v );
	}
	
	public Vector<ProtocolDistributionData> getDataVector() {
		return m_vector;		
	}
	
	public ProtocolDistributionData getDataAt( int index ) {
		return( m_vector.get( index ) );
	}
	
	public int getRowCount() 
	{
		return m_vector == null ? 0 : m_vector.size();
	}

	public int getColumnCount() 
	{
		return m_columns.length;
	}
	
	public String getColumnName( int column ) 
	{
		return m_columns[column].m_title;	
	}

	public String getColumnNameEnglish(int column)
	{
		return m_columns[column].m_englishTitle;
	}
	
	/**
	 * Returns the first row whose color matches all three channels exactly, or -1 if none does.
	 */
	public int getRowByColor(int R, int G, int B)
	{
		for (int nRow = 0; nRow < getRowCount(); nRow++)
		{
			ProtocolDistributionData row = m_vector.elementAt(nRow);
			Color col = row.getColor();
			if (col.getRed() == R &&  col.getBlue() == B && col.getGreen() == G)
				return nRow;
		}
		
		return -1;
	}

	public boolean isCellEditable(int nRow, int nCol) 
	{
		return false;
	}
	
	public JTableHeader getTableHeader() {
		return m_tableHeader;
	}

	public void setTableHeader(JTableHeader header) {
		m_tableHeader = header;
	}
	
	public Class<?> getColumnClass(int column) 
	{
		switch( column )  
		{
			case 0:
				return Color.class;
			case 1:  
				return String.class;
			case 2:
				return Integer.class;
			case 3:
				return Integer.class;
			case 4:
				return Long.class;
			case 5:
				return Integer.class;
			default:
				return String.class;
		}
	}
	
	/**
	 * Rows out of range give an empty string, and any exception while a cell is formatted gives "
	 * - ".
	 */
	public Object getValueAt(int nRow, int nCol) 
	{
		if (nRow < 0 || nRow >= getRowCount()) return "";
		
		try
		{
			ProtocolDistributionData row = m_vector.elementAt(nRow);
			
			switch( nCol )
			{
				case 0:
					// Color
					
					if (row.getColor().getRed() == 1 && row.getColor().getGreen() == 1 && row.getColor().getBlue() == 1) {
						return null;
					}
					
					// A row that should carry a port but has port 0 also gets no swatch.
					if (row.getPort() == 0 && row.shouldHavePort()) return null;
					
					return row.getColor();
					
				// Protocol 0 is shown as the localized "Other". Any other protocol shows the
				// resolved name, which may be the "port/protocol" fallback. Both are upper-cased.
				case 1:
					// Service
					return (row.getProtocol() == 0) ? NSStrings.get("Other", "default", "").toUpperCase() : m_sr.resolve(row.getPort(), row.getProtocol()).toUpperCase();
					 
				case 2:
					// Protocol
					return StringRoutines.toStringProtocol(row.getProtocol());
					
				case 3:
					// Port
					if (row.getPort() == 0) return "";
					return row.getPort();
					
				case 4:
					// Bytes
					return toStringByteSize(row.getTotalBytes());
					
				case 5:
					// The percentage is stored as an int in thousandths, so 12340 is shown as
					// "12.34".
					return toStringPercent(row.getPercentage());
			}
			return "";
		}
		catch (Exception e)
		{
			return " - ";
		}
	}
    /**
     * Follows the same cases as getValueAt but returns only strings: the color comes from
     * Color.toString and the port from Integer.toString.
     */
    public String getStringValueAt(int nRow, int nCol) 
    {
        if (nRow < 0 || nRow >= getRowCount()) return "";
        
        try
        {
            ProtocolDistributionData row = m_vector.elementAt(nRow);
            
            switch( nCol )
            {
                case 0:
                    // Color
                    
                    if (row.getColor().getRed() == 1 && row.getColor().getGreen() == 1 && row.getColor().getBlue() == 1) {
                        return null;
                    }
                    
                    if (row.getPort() == 0 && row.shouldHavePort()) return null;
                    
                    return row.getColor().toString();
                    
                case 1:
                    // Service
                    return (row.getProtocol() == 0) ? NSStrings.get("Other", "default", "").toUpperCase() : m_sr.resolve(row.getPort(), row.getProtocol()).toUpperCase();
                     
                case 2:
                    // Protocol
                    return StringRoutines.toStringProtocol(row.getProtocol());
                    
                case 3:
                    // Port
                    if (row.getPort() == 0) return "";
                    return Integer.toString(row.getPort());
                    
                case 4:
                    // Bytes
                    return toStringByteSize(row.getTotalBytes());
                    
                case 5:
                    return toStringPercent(row.getPercentage());
            }
            return "";
        }
        catch (Exception e)
        {
            return " - ";
        }
    }
    
    /**
     * Picks a unit by thresholds that are powers of 1024; for example, 512 gives "512B" and
     * 2×1024⁴ gives "2.0TB". The ranges do not overlap, so at most one format call writes into f.
     */
    static public String toStringByteSize(long size) {
    	
        Formatter f = new Formatter();
        long KB = 1024;
        long MB = KB * 1024;
        long GB = MB * 1024;
        long TB = GB * 1024;

        String prettyFormat = new String(size + "B");

        if (size >= KB && size < MB) {
            String sizestr = f.format("%.01f", new Double(((double)size) / 1000)).toString();

            prettyFormat = new String(sizestr + "KB");
        }

        if (size >= MB && size < GB) {
            String sizestr = f.format("%.01f", new Double(((double)size) / 1000000)).toString();

            prettyFormat = new String(sizestr + "MB");
        }

        if (size >= GB && size < TB) {
            String sizestr = f.format("%.01f", new Double(((double)size) / 1000000000)).toString();

            prettyFormat = new String(sizestr + "GB");
        }
        
        if(size >= TB)
        {
        	String sizestr = f.format("%.01f",new Double(((double) size) / TB)).toString();
        	prettyFormat = new String(sizestr +"TB");
        }

        return prettyFormat;
    }
    
    /**
     * Divides by 1000 and prints two decimals. Negative values are clamped, so -5 gives "0.00".
     */
    private String toStringPercent(int value) {
    	Formatter f = new Formatter();
    	Double d = new Double(((double)value) / 1000);
    	if (d < 0) d = 0.0;
    	return f.format("%.02f", d).toString();
    }

    /**
     * Uses the stored direction but does not record the column or fire a change event.
     */
    public void sortTable(int mSelectedColumn) {
    	Collections.sort(m_vector, new NSProtocolDistributionComparator(mSelectedColumn,m_sortAsc));
    }
    
	/**
	 * Declared as an inner class rather than static, because case 1 needs the model's m_sr.
	 */
	public class NSProtocolDistributionComparator implements Comparator<ProtocolDistributionData> {
		
		protected int m_sortCol;
		protected boolean m_sortAsc;
		
		public NSProtocolDistributionComparator( int sortCol, boolean sortAsc )
		{
			m_sortCol = sortCol;
			m_sortAsc = sortAsc;
		}

		public int compare(ProtocolDistributionData o1, ProtocolDistributionData o2) {
			
			if( o1 instanceof ProtocolDistributionData  && o2 instanceof ProtocolDistributionData ) {
				
				int result = 0;
				
				// Make sure the Other row is always at the bottom
				if (o1.getPort() == 0 && o1.getProtocol() == 0) {
					if (o2.getPort() == 0 && o2.getProtocol() == 0) return 0;
					return 1;
				}
				
				if (o2.getPort() == 0 && o2.getProtocol() == 0) {
					return -1;
				}
				
				// An unknown column gives 0 for every pair, and since Collections.sort is stable
				// the current order is kept.
				switch( m_sortCol )
				{
					case 0:
						// Color
						int c1 = o1.getColor().getRGB();
						int c2 = o2.getColor().getRGB();
						result = c1 < c2 ? -1 : (c1 > c2 ? 1 : 0);
						break;
		
					case 1:

						// Compares the raw resolved names, which are not upper-cased. A name not
						// yet known resolves to its "port/protocol" fallback.
						String s1 = m_sr.resolve(o1.getPort(), o1.getProtocol());
						String s2 = m_sr.resolve(o2.getPort(), o2.getProtocol());
				        result = s1.compareTo(s2);
						break;

					case 2:

				        int a1 = o1.getProtocol();
				        int a2 = o2.getProtocol();
				        result = a1 < a2 ? -1 : (a1 > a2 ? 1 : 0);
						break;
						
					case 3:
						a1 = o1.getPort();
						a2 = o2.getPort();
				        result = a1 < a2 ? -1 : (a1 > a2 ? 1 : 0);
						break;
						
					case 4:
						long l1 = o1.getTotalBytes();
						long l2 = o2.getTotalBytes();
				        result = l1 < l2 ? -1 : (l1 > l2 ? 1 : 0);
						break;
						
					case 5:
						a1 = o1.getPercentage();
						a2 = o2.getPercentage();
				        result = a1 < a2 ? -1 : (a1 > a2 ? 1 : 0);
						break;
					default:
						return 0;
				}
				
				// Reversing the sign turns ascending order into descending.
				if (!m_sortAsc) result = -result;
				
				return result;
			}
			return 0;
		}
		
		public boolean equals (Object obj) 
		{
			if( obj instanceof NSProtocolDistributionComparator ) 
			{
				NSProtocolDistributionComparator compObj = (NSProtocolDistributionComparator) obj;
				return (compObj.m_sortCol == m_sortCol && compObj.m_sortAsc == m_sortAsc);
			}
			return false;
		}
	}

    /**
     * getValueAt upper-cases "Other", so the check ignores case. Other rows read like "NAME:
     * 12.34% (1.5MB)".
     */
    public String getToolTipText(int nRow)
    {
        if (this.getValueAt(nRow, 1).toString().equalsIgnoreCase(NSStrings.get("Other", "default", "")))
            return NSStrings.get("Other services (See uncolored rows in table)", "default", "protocol table tooltip text for unknown protocol");
        else
            return "" + this.getValueAt(nRow, 1) + ": " + this.getValueAt(nRow, 5) + "% (" + this.getValueAt(nRow, 4) + ")";
    }

	public String getRowName(int nRow)
	{
		return ("" + this.getValueAt(nRow, 1));
	}

    /**
     * Returns false for the Other row and does nothing. Otherwise it returns true after filtering.
     * exclude is passed on as a negative sign, so excluding UDP port 53 calls selectPort(-53, 17,
     * true).
     */
    public boolean navigateByRow(int nRow, NSNavigationStatus navstat, boolean exclude)
    {
        if (this.getRowName(nRow).equalsIgnoreCase(NSStrings.get("Other", "default", ""))){
        	return false;
        }
        ProtocolDistributionData row = m_vector.elementAt(nRow);
        
       
        if ( navstat != null )
            navstat.setQueryPort( row.getPortName() );
        
        int mult = 1;
        
        if (exclude) mult = -1;
        
        // Protocols 6 (TCP) and 17 (UDP) filter by port; every other protocol filters by its
        // number.
        if (row.getProtocol() == 6 || row.getProtocol() == 17) {
        	m_filterMan.selectPort(mult * row.getPort(), row.getProtocol(), true);
        } else {
        	m_filterMan.selectProtocol(mult * row.getProtocol());
        }
        return true;
    }

	public void registerFilterManager(NSFilterManager new_filter) {
		m_filterMan = new_filter;
		
	}

	@Override
	public int getRowNumber(int row) {
		
		return row;
	}
	
	@Override
	public boolean isEnabled(int row, int col) {
		return true;
	}
	
}
