package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * 
 * Force overall appearance for the Flows Table header.
 *
 */
public class NSTableHeaderRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private JTable m_table;

	/**
	 * Model index of the last clicked column, or -1 when the click missed every column.
	 */
	private int m_selectedColumn = -1;

	/**
	 * When isOnCol is set, every header cell gets the highlight background; highlightClickedCol
	 * highlights only the last clicked column.
	 */
	public boolean isOnCol = false;

	public boolean highlightClickedCol = false;
	
	NSTableHeaderRenderer() {
		this.setOpaque(false);
		setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD,11f));
		setForeground(UIManager.getColor("TableHeader.foreground"));
		setBackground(UIManager.getColor("TableHeader.background"));
		Border b = UIManager.getBorder("TableHeader.cellBorder");
		setBorder(b);
	}

	/**
	 * m_table is set only here, and rendering reads it, so the renderer needs this constructor.
	 */
	NSTableHeaderRenderer(JTable table) {
		this();
		table.getTableHeader().addMouseListener(new HeaderClickHandler());
		m_table = table;

		// With this on, the clicked column's header cell is drawn highlighted.
		setHighlightClickedColumn(true);
	}


	/**
	 * @param model
	 * @param column
	 * @return the appropriate icon depending on if the column is sorted or not.
	 */
	protected Icon getHeaderRendererIcon(NSTableModel model, int column) {
		// Compares model indexes, so the icon stays with its column when columns are dragged.
		if (model.getSortColumn() != column) {
			return null;
		}
		// Any failure loading the icon leaves the header without an icon instead of breaking
		// painting.
		try {
			if (model.isSortAsc()) {
				return NSStrings.getImageIcon(getClass(), "/icons/sortasc.png");
			} else {
				return NSStrings.getImageIcon(getClass(), "/icons/sortdesc.png");

			}
		} catch (Exception e) {
		}
		return null;
	}



	/* (non-Javadoc)
	 * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {

		// inherit the default renderer settings
		JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

		if (table != null) {
			JTableHeader header = table.getTableHeader();

			if (header != null) {

				// inherit the default renderer from the JTableHeader
				l.setForeground(header.getForeground());
				l.setBackground(header.getBackground());
				l.setFont(header.getFont());
			}
		}

		// and the default border from the default table header
		Border b = UIManager.getBorder("TableHeader.cellBorder");
		l.setBorder(b);

		// Sort state is kept by model index, so the view index is converted.
		int modelCol = m_table.convertColumnIndexToModel(col);
		this.setIconTextGap(10);
		setHorizontalAlignment(CENTER);
		setHorizontalTextPosition(LEFT);
		if (isOnCol || (highlightClickedCol && modelCol == m_selectedColumn)) {
			l.setForeground(UIManager.getColor("TableHeader.foreground"));
			l.setBackground(UIManager.getColor("TabbedPane.highlight"));
			setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		} else {
			l.setForeground(UIManager.getColor("TableHeader.foreground"));
			l.setBackground(UIManager.getColor("TableHeader.background"));
		}

		// Assumes the table model is an NSTableModel.
		setIcon(getHeaderRendererIcon((NSTableModel) m_table.getModel(), modelCol));
		
		//set the preferred height of the header here
		l.setPreferredSize(new Dimension(l.getWidth(), 16));
		
		return l;
	}

	public void setHighlightClickedColumn(boolean b) {
		highlightClickedCol = b;
	}

	/**
	 * 
	 * If the user clicks on a column head, then that determines sort order.
	 *
	 */
	private class HeaderClickHandler extends MouseAdapter {

		/* (non-Javadoc)
		 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
		 */
		public void mouseClicked(MouseEvent mouseEvent) {
			// determine column location of the click
			TableColumnModel columnModel = m_table.getColumnModel();
			// getColumnIndexAtX gives -1 beside the columns, and conversion passes -1 through to
			// the check below.
			int viewColumn = columnModel.getColumnIndexAtX(mouseEvent.getX());
			m_selectedColumn = m_table.convertColumnIndexToModel(viewColumn);

			// get the table model
			NSTableModel model = (NSTableModel) m_table.getModel();

			// return if the click is not on a column
			if (m_selectedColumn < 0) {
				return;
			}

			// if the selected column is already set to sort, then
			// switch the sort order of the table
			if (model.getSortColumn() == m_selectedColumn) {
				// A click on the sorted column flips its direction.
				model.setSortAsc(!model.isSortAsc());
			}

			// otherwise sort by the newly selected column
			else {
				model.setSortColumn(m_selectedColumn);
			}

			// sort the table model and fire the table changed event
			model.sortTable(m_selectedColumn);

			// An event with no row range marks every row as changed.
			m_table.tableChanged(new TableModelEvent(model));

			// repaint with the new sort order. This also adds the icon and
			// reverts the one on the previous sorted column
			m_table.repaint();
			m_table.getTableHeader().repaint();
		}

		/**
		 * Runs on every release, including after a column drag. It saves each width under
		 * "<key>/width", and it saves the view order as model indexes joined by ';'. For example,
		 * with model column 2 dragged first, the order is "2;0;1".
		 */
		public void mouseReleased(MouseEvent e) {
			NSPreferences prefs = new NSPreferences();

			String order = null;
			NSTableModel model = (NSTableModel) m_table.getModel();

			Enumeration<TableColumn> columns = m_table.getColumnModel().getColumns();
			while (columns.hasMoreElements()) {

				TableColumn c = (TableColumn) columns.nextElement();

				int mi = c.getModelIndex();

				model.getColumnName(mi);
				String key = model.getColumnKey(mi);
				// Columns without a key get no saved width but still appear in the order.
				if (key != null) {
					prefs.put(key + "/width", Integer.toString(c.getWidth()));
				}

				if (order == null) {
					order = Integer.toString(mi);
				} else {
					order = order + ";" + Integer.toString(mi);
				}

			}

			// order is still null if the table has no columns.
			String key = model.getKey() + "columnOrder";
			prefs.put(key, order);
		}

	}

}
