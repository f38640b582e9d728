/*
 * Contract that the table panels and header renderer rely on beyond TableModel: sort state and
 * sorting, column metadata and preference keys, tooltips and row navigation. Its two default
 * methods derive column widths from getColumnWidth and getTotalWidth.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.filter.NSFilterManager;

import java.util.Vector;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public interface NSTableModel extends TableModel {
	
	/**
	 * The header renderer prefixes this to "columnOrder" when it saves column order.
	 */
	public String getKey();
	public String getColumnNameEnglish( int col);
	public void registerFilterManager( NSFilterManager fm);
	public int getNumColumns();
	public int getColumnWidth( int col);
	public int getColumnAlignment( int col);
	public String getColumnDescription( int col);
	/**
	 * May return null; the header renderer then saves no width for that column.
	 */
	public String getColumnKey( int col);
	public void setTableHeader( JTableHeader header);
	public int getSortColumn();
	public void setSortColumn( int col);
	public Vector<?> getDataVector();
	public int getMaximumWidth();
	public int getTotalWidth();
	public boolean isSortAsc();
	public void setSortAsc( boolean setVal);
	public void setData(Vector<? extends Object> data);
	public int getRowByColor( int std_addr, int row, int port);
	
	public String getToolTipText( int row);
	public String getRowName( int row);
	public String getStringValueAt(int row, int column);
	public boolean navigateByRow(int property, NSNavigationStatus status, boolean byName) ;
	public int getRowNumber(int row);
	public boolean isEnabled(int row, int navAlertSelected);
	public void sortTable(int column);

	/** The column's share of the total width. */
	public default double getFractionalColumnWidth(int col) {
		// Example: a width of 50 out of a total of 200 gives 0.25. A total of 0 gives Infinity, or
		// NaN when the column width is also 0.
		return getColumnWidth(col) / (double) getTotalWidth();
	}

	/** The column's share of the available width. */
	public default int getProportionateColumnWidth(int col, int availableWidth) {
		// Truncates toward zero. Example: 0.25 of 730 is 182.5, which becomes 182. A NaN fraction
		// casts to 0.
		return (int) (availableWidth * getFractionalColumnWidth(col));
	}

}
