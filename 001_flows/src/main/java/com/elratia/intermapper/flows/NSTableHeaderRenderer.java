/*
 * Header renderer for tables whose model implements NSTableModel. It draws a sort arrow on the
 * sort column and highlights the last-clicked column. Its inner mouse handler sorts on click and
 * saves column widths and order on release. The renderer and the handler share m_selectedColumn,
 * and both read m_table, which only the constructor that takes a table sets.
 */
package com.elratia.intermapper.flows;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class NSTableHeaderRenderer extends DefaultTableCellRenderer {
	
	private static final long serialVersionUID = 1L;
	private JTable m_table;
    /**
     * Model index of the last clicked header column; it starts at -1, so no column is highlighted
     * before the first click.
     */
    private int m_selectedColumn = -1;
    
    /**
     * When true, every header cell gets the highlight colour, not only the clicked column.
     */
    public boolean isOnCol = false;
    public boolean highlightClickedCol = false;
    
    /*
	 * Class Constructor that configures the projects Table Header look and feel
     *
     */    
    NSTableHeaderRenderer()
    {
    	setOpaque(false);
        setFont(UIManager.getFont("Table.font").deriveFont(Font.BOLD, 11));
        setForeground(UIManager.getColor("TableHeader.foreground"));
        setBackground(UIManager.getColor("TableHeader.background"));
        Border b = UIManager.getBorder("TableHeader.cellBorder");
    	setBorder( b);
    
    }
    
    NSTableHeaderRenderer( JTable table) {
    	this();
    	table.getTableHeader().addMouseListener(new HeaderClickHandler());
    	m_table = table;
    	
    	// always highlight the clicked column:
    	setHighlightClickedColumn(true);
    }
    
    /* 
     * This method will return the icon to be used with designating 
     * that the corresponding column is selected in sorted ascending or descending order
     *
     */
    protected Icon getHeaderRendererIcon(NSTableModel model, int column) 
    {
        // Only the model's sort column gets an icon, so no more than one header shows an arrow.
        if (model.getSortColumn() != column) 
        {
            return null;
        }

        Icon leftToRight;

        try{
	        
	        if (model.isSortAsc()) 
	        {
	            leftToRight = new ImageIcon(this.getClass().getResource("/icons/sortasc.png"));
	           
	        } 
	        else 
	        {
	            leftToRight = new ImageIcon(this.getClass().getResource("/icons/sortdesc.png"));
	        }
        }
        catch( Exception e ) {
        	leftToRight = null;
        }
        
        return leftToRight;
    }

    /* 
     * This method will style and return the cell as required by the 
     * table header so that sortable icons appear appropriately
     *
     */
    public Component getTableCellRendererComponent (JTable table, 
                                                    Object value,
                                                    boolean isSelected,
                                                    boolean hasFocus,
                                                    int row,
                                                    int column) 
    {
		JLabel label = (JLabel)super.getTableCellRendererComponent(table,
		        value, isSelected, hasFocus, row, column);
		if (table != null) 
		{
		    JTableHeader header = table.getTableHeader();
		    if (header != null) 
		    {
		        label.setForeground(header.getForeground());
		        label.setBackground(header.getBackground());
		        label.setFont(header.getFont());
		    }
		}
		// add my own border
		Border border = UIManager.getBorder("TableHeader.cellBorder");
		label.setBorder( border );
		
		// The model index is used so the highlight and sort arrow stay with their column after the
		// user drags columns around.
		int modelColumn = m_table.convertColumnIndexToModel(column);
    	
        // DefaultTableCellRenderer returns itself, so these calls on this act on the same label
        // that is returned.
        this.setIconTextGap( 10 );
    	this.setHorizontalAlignment(JLabel.CENTER);
    	// With the text set to the left, the sort icon is drawn to the right of the header text.
    	this.setHorizontalTextPosition(JLabel.LEFT);
        // Once highlightClickedCol is set, only the last clicked column gets the highlight
        // background.
        if( isOnCol || (highlightClickedCol && modelColumn == m_selectedColumn) ) {
        	label.setForeground(UIManager.getColor("TableHeader.foreground"));
	        label.setBackground(UIManager.getColor("TabbedPane.highlight"));
	        this.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    	}
    	else { 
	        label.setForeground(UIManager.getColor("TableHeader.foreground"));
	        label.setBackground(UIManager.getColor("TableHeader.background"));
    	}

    	this.setIcon( this.getHeaderRendererIcon ( (NSTableModel)m_table.getModel(), modelColumn) );    	
    	// Fixes the header height at 16 pixels and keeps the current width.
    	label.setPreferredSize(new Dimension(label.getWidth(), 16));
        return label;
    }

    // Inner class that handles the adjustment click of a column header and triggers
    // a TableModel sort function through the JTable.tableChanged method
    private class HeaderClickHandler extends MouseAdapter {
    	public void mouseClicked(MouseEvent mouseEvent)
        {
            TableColumnModel columnModel = m_table.getColumnModel();
            // Outside any column this index is -1 and stays -1 after conversion, which the check
            // below catches.
            int viewColumn = columnModel.getColumnIndexAtX(mouseEvent.getX());
            m_selectedColumn = m_table.convertColumnIndexToModel(viewColumn);

            NSTableModel model = (NSTableModel)m_table.getModel();
        	
            // m_selectedColumn is already -1 here, so a click outside the columns also removes the
            // highlight.
            if (m_selectedColumn < 0) {
                return;
            }

            // Clicking the current sort column flips its direction. Clicking another column makes
            // it the sort column and keeps the existing direction flag.
            if (model.getSortColumn() == m_selectedColumn) 
            {
            	model.setSortAsc(!model.isSortAsc());
            } 
            else 
            {
            	model.setSortColumn(m_selectedColumn);
            }
    
            model.sortTable( m_selectedColumn);
        	// Firing a table change makes the JTable reread the newly sorted model before the
        	// table and header repaint.
        	m_table.tableChanged(new TableModelEvent(model));
            m_table.repaint();
            m_table.getTableHeader().repaint();
        }

		
		/**
		 * Runs on every release over the header, including after a resize or a drag, so the saved
		 * widths and order follow each change.
		 */
		public void mouseReleased(MouseEvent e) {
			
			NSPreferences prefs = new NSPreferences();
			String order = null;
			
			NSTableModel model = (NSTableModel)m_table.getModel();
			
			Enumeration<TableColumn> columns = m_table.getColumnModel().getColumns();
			
			// Columns are walked in view order, so the saved order lists model indices as
			// displayed, e.g. "2;0;1" after the third column was dragged to the front.
			while(columns.hasMoreElements()) {
				TableColumn c = (TableColumn)columns.nextElement();
				int mi = c.getModelIndex();
				model.getColumnName(mi);
				String key = model.getColumnKey(mi);

				// Columns whose model returns no key keep their place in the order string, but
				// their width is not saved.
				if( key != null) {
					prefs.put(key + "/width", Integer.toString(c.getWidth()));							
				}
				
				if( order == null) {
					order = Integer.toString(mi);
				} else {
					order += ";" + Integer.toString(mi);
				}
				
			}

			// One order entry per model, stored under the model's key prefix.
			String key = model.getKey() + "columnOrder";
			prefs.put(key, order);
			
		}
    }

	public void setHighlightClickedColumn( boolean b) {
		highlightClickedCol = b;
	}

}
