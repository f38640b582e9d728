package com.elratia.intermapper.flows.vlan;

import com.elratia.intermapper.flows.ColumnData;
import com.elratia.intermapper.flows.NSNavigationStatus;
import com.elratia.intermapper.flows.NSTableModel;
import com.elratia.intermapper.flows.filter.NSFilterManager;
import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Color;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

/**
 * This class holds the information for the VLAN table. It holds the information and returns it,
 * also supports sorting of model data.
 */
public class VlanTableModel extends AbstractTableModel implements NSTableModel {

	static final long serialVersionUID = 1L;

	/**
	 * Column 5 is not a case in VLANComparator, so sorting on it returns 0 for regular rows.
	 * Collections.sort is stable, so they keep arrival order and only the -1 entry moves to the
	 * end.
	 */
	static final int SORTCOL = 5;
	protected Vector<VlanData> m_vector; /* Stores the VLAN data. */
	/**
	 * Stays -1 until the first appendData sets SORTCOL.
	 */
	protected int m_sortCol = -1;
	protected boolean m_sortAsc = true;
	private JTableHeader m_tableHeader = null;
	private int maxWidth = 300;
	private NSFilterManager m_filterMan = null;
	public static String key= "tables/vlan/";

	public String getKey() {
		return key;
	}

	/**
	 * Four columns: 0 legend color, 1 VLAN number, 2 bytes, 3 percent.
	 */
	public final ColumnData[] m_columns = {
	    new ColumnData(""                               , 25, SwingConstants.CENTER, NSStrings.get("Legend", "default", ""                    ), key + "legend", "Legend"),
	    new ColumnData(NSStrings.get("VLAN", "default", ""        ), 75, SwingConstants.CENTER, NSStrings.get("Virtual Local Area Network number", "default", "") , "tables/vlan/vlan"          , "VLAN"   ),
	    new ColumnData(NSStrings.get("Bytes", "default", ""      ), 75, SwingConstants.RIGHT, NSStrings.get("Number of bytes", "default", "")                              , "tables/vlan/bytes"         , "Bytes"  ),
	    new ColumnData(" % "                            , 75, SwingConstants.RIGHT, NSStrings.get("Percentage", "default", "")                      , "tables/vlan/percent"       , " % "	  )                
	};
    
	public VlanTableModel(){
		m_vector = new Vector<VlanData>();
	}
	
	
	public int getNumColumns() {
		return m_columns.length;
	}
	
	public int getMaximumWidth() {
		return maxWidth;
	}
	
	public int getTotalWidth() {
		int width = 0;
		for (int i = 0; i < getNumColumns(); i++)
			width += m_columns[i].getWidth();
		return width;
	}
	
	/**
	 * Indexes from getNumColumns() up get a 25-pixel default instead of throwing.
	 */
	public int getColumnWidth(int col) {
		if (col < getNumColumns())
			return m_columns[col].getWidth();
		else return 25;
	}
	
	public int getColumnAlignment(int col) {
		if (col < getNumColumns())
			return m_columns[col].m_alignment;
		else return SwingConstants.RIGHT;
	}

	public String getColumnDescription(int col) {
		if(col < getNumColumns())
			return m_columns[col].m_description;
		else return "";
	}

	public String getColumnKey(int col) {
		if (col < getNumColumns())
			return m_columns[col].m_key;
		else return "";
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
	   * Each element is cast to VlanData. A null vector only re-sorts. Every call resets the sort
	   * to SORTCOL descending, replacing what setSortColumn or setSortAsc chose, and fires a full
	   * data change.
	   */
	  public void appendData(Vector<?> data) {

		  if (data != null) {
		      for (int i = 0; i < data.size(); i++)
		    	  m_vector.add((VlanData) data.get(i));
	     }
		  m_sortCol = SORTCOL;
		  m_sortAsc = false;
          Collections.sort(m_vector, new VLANComparator(m_sortCol, m_sortAsc));
		  fireTableDataChanged();
	}
	

	
	/**
	 * The caller's vector is copied into the model's own list, not kept.
	 */
	public void setData(Vector<?> v) {
		m_vector.clear();
		appendData(v);
	}

	  public Vector<?> getDataVector() {
		    return m_vector;
		  }
	public VlanData getDataAt(int row){
		return m_vector.get(row);
	}

	public int getRowCount() {
		return m_vector == null ? 0 : m_vector.size();
	}

	public int getColumnCount() {
		return m_columns.length;
	}

	public String getColumnName(int column) {
		return m_columns[column].m_title;
	}
	
	public String getColumnNameEnglish(int column) {
		return m_columns[column].m_englishTitle;
	}

	/**
	 * Returns the first row whose color matches, or -1.
	 */
	public int getRowByColor(int R, int G, int B){

		for (int nRow = 0; nRow < getRowCount(); nRow++){
			VlanData row = m_vector.elementAt(nRow);
			Color col = row.getColor();
			if (col.getRed() == R && col.getBlue() == B && col.getGreen() == G){
				return nRow;
			}
		}
		return -1;
	}

	public boolean isCellEditable(int nRow, int nCol) {
		return false;
	}

	public javax.swing.table.JTableHeader getTableHeader() {
		return m_tableHeader;
	}
	
	public void setTableHeader(javax.swing.table.JTableHeader header) {
		m_tableHeader = header;
	}

	public Class<?> getColumnClass(int column) {
		{
			switch (column) {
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
	}

	/**
	 * Out-of-range rows give "". Any exception while reading a row, such as a row with no color
	 * set, gives " - ".
	 */
	public Object getValueAt(int nRow, int nCol) {
		if (nRow < 0 || nRow >= getRowCount())
			return "";
		try {
			VlanData row = m_vector.elementAt(nRow);
			String s;
			switch (nCol) {
			case 0: 
				// A color of exactly (1,1,1) is returned as null instead of a color.
				if(row.getColor().getRed() == 1 && 
						row.getColor().getGreen() == 1 && 
						row.getColor().getBlue() == 1) 
				{
					return null;
				} else {
					return row.getColor();
				}
			case 1:
				// The -1 entry shows the localized "Other" text. Other rows return the number
				// boxed as a Short.
				if (row.getNumber() == -1){
					return NSStrings.get("Other", "default", "" );
				}
				else return row.getNumber();
			case 2:
				return toStringByteSize(row.getTotalBytes());
			case 3:
				s = toStringPercent(row.getPercent()); 
				break;
			default:
				return "";
			}
			return s;
		} catch (Exception e) {
			return " - ";
		}

	}

	public String getStringValueAt(int nRow, int nCol) {
		if (nRow < 0 || nRow >= getRowCount())
			return "";
		try {
			VlanData row = m_vector.elementAt(nRow);
			String s;
			switch (nCol) {
			case 0: 
				if(row.getColor().getRed() == 1 && 
						row.getColor().getGreen() == 1 && 
						row.getColor().getBlue() == 1) 
				{
					return null;
				} else {
					return row.getColor().toString();
				}
			case 1:
				// Unlike getValueAt, the -1 entry comes out here as "-1", not "Other".
				return Integer.toString(row.getNumber());
			case 2:
				return this.toStringByteSize(row.getTotalBytes());
			case 3:
				s = toStringPercent(row.getPercent()); 
				break;
			default:
				return "";
			}
			return s;
		} catch (Exception e) {
			return " - ";
		}

	}
	
	/** Convert a long value to a reasonable string. */
	static public String toStringByteSize(long size)
	{
		// Thresholds step by 1024, but KB, MB and GB divide by powers of 1000 while TB divides by
		// 1024^4. For example, 1023 gives "1023B", 1536 gives "1.5KB", 2048 gives "2.0KB" and
		// 2*1024^4 gives "2.0TB". The decimal separator follows the default locale.
		Formatter f = new Formatter();
		long KB = 1024;
		long MB = KB * 1024;
		long GB = MB * 1024;
		long TB = GB * 1024;
		String prettyFormat = new String( size + "B" );

		// The ranges don't overlap, so the shared Formatter is written at most once. A second
		// format call would append to the first text.
		if((size >= KB) && (size < MB)){
			String sizestr = f.format("%.01f", (double)(size/1000.0)).toString();
			prettyFormat = new String(sizestr + "KB" );
		}
		if( ( size >= MB) && (size < GB)){
			String sizestr = f.format("%.01f", (double) (size/1000000.0)).toString();
			prettyFormat = new String( sizestr + "MB" );	
		}
		
		if( ( size >= GB) && (size < TB)){
			String sizestr = f.format("%.01f", (double) (size/1000000000.0)).toString();
			prettyFormat = new String(sizestr + "GB");
		}

		if( size >= TB){
			String sizestr = f.format("%.01f", (double) size / TB).toString();
			prettyFormat = new String(sizestr + "TB");
		}

		return prettyFormat;
	}

	private String toStringPercent(int value) {
		Formatter f = new Formatter();
		// The value is read as thousandths of a percent: 12340 gives "12.34". Negative values show
		// as "0.00".
		Double d = new Double(value / 1000.0);
		if (d < 0)
			d = 0.0;
		return f.format("%.02f", d).toString();
	}
	

	  /**
	   * Uses the stored direction, doesn't record the column in m_sortCol and fires no change
	   * event.
	   */
	  public void sortTable(int mSelectedColumn) {
	        
		  Collections.sort(m_vector,
			      new VLANComparator(mSelectedColumn, m_sortAsc));
	  }
	  

	  	//Sorts VLAN rows; the "Other" entry always goes last.
	    public class VLANComparator implements Comparator<VlanData>
	    {
	      protected int     m_sortCol;
	      protected boolean m_sortAsc;
	     
	      public VLANComparator(int sortCol, boolean sortAsc) {
	        m_sortCol = sortCol;
	        m_sortAsc = sortAsc;
	      }
	     
		public int compare(VlanData o1, VlanData o2)
	      {
	        if (!(o1 instanceof VlanData) || !(o2 instanceof VlanData))
	          return 0;
	        
	        int result = 0;
	        
	        // These checks run before the switch and before the flip, so the -1 entry goes last in
	        // both directions.
	        if(o1.getNumber() == -1) return 1; //Should be pushed to the bottom of the list always
	        if(o2.getNumber() == -1) return -1; 
	        
	        switch (m_sortCol) {
	            case 0:
	                // Sorting by column 0 throws if a row has no color set.
	                int c1 = o1.getColor().getRGB();
	                int c2 = o2.getColor().getRGB();
	                result = (c1 < c2 ? -1 : (c1 > c2 ? 1 : 0));
	                break;
		        case 1:
		                int a1 = o1.getNumber();
		                int a2 = o2.getNumber();
		                result = (a1 < a2 ? -1 : (a1 > a2 ? 1 : 0));
		                break;
	            case 2:
	                long l1 = o1.getTotalBytes();
	                long l2 = o2.getTotalBytes();
	                result = (l1 < l2 ? -1 : (l1 > l2 ? 1 : 0));
	                break;
	                /* This is the entry that does the %. Compare the VLAN percentage. */
		        case 3:
		                a1 = o1.getPercent();
		                a2 = o2.getPercent();
		                result = (a1 < a2 ? -1 : (a1 > a2 ? 1 : 0));
		                break;
	            default:
	                return 0;
	          }
	        	/* If its descending order, flip the result. */
		        if (!m_sortAsc) {
		          // Negation is safe because result is only -1, 0 or 1.
		          result = -result;
		        }
		        return result;
	         }
	     
	      public boolean equals(Object obj)
	      {
	        if (obj instanceof VLANComparator) {
	        	VLANComparator compObj = (VLANComparator) obj;
	          return (compObj.m_sortCol == m_sortCol) && 
	                 (compObj.m_sortAsc == m_sortAsc);
	        }
	        return false;
	      }
	    }

		/**
		 * Produce the same message as seen in the tip window but return it a String
		 * @param nRow	Row index of the item in question
		 * @return		A string containing the same name as that seen in the tooltip window
		 */
		public String getToolTipText(int nRow){
			 if(getValueAt(nRow,1).toString().equalsIgnoreCase( NSStrings.get("Other", "default", "" ))){
				return NSStrings.get("Other services (See uncolored rows in table)", "default", "protocol table tooltip text for unknown protocol");
			}else{
				return "" + getValueAt(nRow, 1) + ": " + getValueAt(nRow, 3)  + "%" + " (" + getValueAt(nRow, 2) + ")";
			}
		}

		/**
		 * This method returns the VLAN name of the clicked row. 
		 */
		public String getRowName(int nRow){
			return "" + getValueAt(nRow,1);
		}
		/**
		 * If the item clicked is of type "Other", no navigation takes place. Otherwise, 
		 * this method updates the NavigationStatus object to reflect a VLAN navigation.
		 * 
		 * @param nRow			Row index of the item clicked
		 * @param navstat		NavigationStatus object to be updated 
		 * @param exclude		If true, the generated filter excludes this VLAN. Otherwise,
		 * 						only flows of this VLAN are to be displayed.
		 * @return				True if the operation was successful. False otherwise.
		 */
		public boolean navigateByRow(int nRow, NSNavigationStatus navstat, boolean exclude ){
			// "Other" is matched by its localized display text and returns false, leaving navstat
			// untouched. A null navstat returns true with nothing changed. With a non-null
			// navstat, registerFilterManager must have been called first.
			if(getRowName(nRow).equalsIgnoreCase(NSStrings.get("Other", "default", "" ))){
				return false;
			}else{
				VlanData row = m_vector.elementAt(nRow);
				if (navstat != null) {
					if(exclude){
						// Exclusion is the VLAN number prefixed with "!", e.g. "!12".
						navstat.setQueryVlanField( "!" + row.getNumber());
					}else{
						navstat.setQueryVlanField( Integer.toString(row.getNumber()));
					}
					m_filterMan.selectVlan(navstat.new VlanSelection(row.getNumber(), !exclude));
				}
					return true;
				}
		}

		/**
		 * Returns the row number for the given row index; rows map one to one.
		 * @param nRow		The row index
		 * @return		The same row number
		 */
		public int getRowNumber(int nRow){
			return nRow;
		}

		/**
		 * This method is used to determine if a particular item is enabled or disabled. For VLANs,
		 * the entries in the legend should always be enabled.
		 * @param nRow		Row number of the element in question
		 * @param nCol		Column number of the element in question
		 * @return			Always true, since all elements should always be enabled. 
		 */
		public boolean isEnabled(int nRow, int nCol){
			return true;
		}

		@Override
		public void registerFilterManager(NSFilterManager new_filter) {
			m_filterMan = new_filter;
		}
}
