/*
 * Shows a title label beside a scrolling JTable whose columns are built by hand from an
 * NSTableModel. After construction, setupModelAndColumns installs the model, picks a renderer and
 * editor for each column from its column class, registers header tooltips, and reapplies a column
 * order saved in NSPreferences through restoreColumnState. The table paints alternating row
 * stripes, keyed on the model's row number, and continues them into the blank area below the last
 * row. It also switches between fixed and fill-width column sizing as the scroll pane is resized.
 * The inner renderers, the editor and the resize listener all read the panel's m_model field.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.Serializable;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class NSTablePanel extends JPanel
{
	static final long serialVersionUID = 1L;
	
	static final int WIDTH_BOOLEAN = 25;
	static final int WIDTH_DATE = 75;
	static final int WIDTH_IP = 75;
	
	private JTable m_table = null;
	private JTableHeader m_header = null;
	/**
	 * Assigned only in setupModelAndColumns. The renderers, the toggle editor and the scroll-pane
	 * resize listener all dereference it, so they depend on that call having supplied a model.
	 */
	private NSTableModel m_model = null;
	private JScrollPane m_scroll = null;
	private String m_title = null;
	
	public NSTablePanel(String title)
	{
		m_title = title;
		initialize();
	}
	
	private void initialize()
	{
		// LINE_AXIS lays the children out in order, so the title label sits before the scroll pane
		// on the same row.
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		add(new JLabel(m_title));

		// -- table creation ---------------------------------------
		m_table = new JTable()
		{
			static final long serialVersionUID = 1L;

			/**
			 * Color in the current row.
			 */
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
            {
                // For unselected cells, colour swatch cells keep the background their renderer
                // set, because that background is the swatch itself; every other cell gets the
                // stripe colour. For selected cells, ordinary cells take the look-and-feel
                // selection colours. A swatch instead keeps its colour and gets a matte margin in
                // the selection colour. This runs after super.prepareRenderer has called the
                // renderer, so this border replaces the one ColorRenderer chose.
                Component c = super.prepareRenderer(renderer, row, column);
                if (!isCellSelected(row, column))
                {
                	if (!(c instanceof ColorRenderer)) c.setBackground(colorForRow(row));
        			c.setForeground(UIManager.getColor("Table.foreground"));
                }
                else
                {
                	if (!(c instanceof ColorRenderer))
                	{
                		c.setBackground(UIManager.getColor("Table.selectionBackground"));
                		c.setForeground(UIManager.getColor("Table.selectionForeground"));
                	}
                	else
                	{
                		c.setForeground(UIManager.getColor("Table.selectionForeground"));
                		ColorRenderer cr = (ColorRenderer)c;
                		
                		cr.setBorder(BorderFactory.createCompoundBorder( //
                							BorderFactory.createMatteBorder(2,5,2,5,UIManager.getColor("Table.selectionBackground")),
                							BorderFactory.createLineBorder(Color.BLACK))
                					);
                	}
                }
                
                return c;
            }
            
            public void paint(Graphics g)
            {
            	super.paint(g);
            	
            	// Any exception from the stripe fill is dropped, so the table content that
            	// super.paint already drew is kept.
            	try
            	{
            		paintEmptyRows(g);
            	}
            	catch (Exception ignore)
            	{
            		
            	}
            }
            
            /**
             * Call this to paint the empty space below the table, if needed.
             * @param g
             */
            protected void paintEmptyRows(Graphics g)
	    	{
	    		// total rows * row height
	    		int rowCount = getRowCount();
	    		// Fills stripes only when the rows are shorter than the clip, from index rowCount
	    		// up to clip.height/rowHeight inclusive. Example: 3 rows of height 16 in a clip
	    		// 100 high gives 48 < 100, so i runs from 3 to 6 and fills y = 48 to 112.
	    		// colorForRow is called here with indexes past the model's last row.
	    		Rectangle clip = g.getClipBounds();
	    		if ((rowCount * rowHeight) < clip.height)
	    		{
	    			for (int i = rowCount; i <= (clip.height/rowHeight); i++)
	    			{
	    				g.setColor(colorForRow(i));
	    				g.fillRect(clip.x, i*rowHeight, clip.width, rowHeight);
	    			}
	    		}
	    	}

            @Override
            public boolean getScrollableTracksViewportHeight()
            {
                // The table stretches to the viewport height only when the viewport is taller than
                // the rows need. The blank space then belongs to the table, and paintEmptyRows can
                // stripe it. When the rows are taller than the viewport, it returns false so that
                // vertical scrolling works normally.
                if (getParent() instanceof JViewport)
                {
                    JViewport parent = (JViewport)getParent();
                    return (parent.getHeight() > getPreferredSize().height);
                }
                return false;
            }
            
            protected Color colorForRow(int row)
    		{
            	NSTableModel ntm = (NSTableModel)getModel();
            	// Parity comes from the model's getRowNumber rather than the view index, so the
            	// stripe follows the model's own numbering. Example: r = 4 gives white, and r = 5
            	// gives the pale tint.
            	int r = ntm.getRowNumber(row);
    			
    			return (r % 2 == 0) ? Color.white : Color.getHSBColor(0.48f, 0.04f, 0.97f);
    		}
            
            /** 
             *  When the table is resized, resize/repaint the entire table.
             */
            protected void resizeAndRepaint()
            {
            	super.resizeAndRepaint();
            }
		};
		// Columns are created explicitly in setupModelAndColumns, so automatic creation stays off.
		// The table selects whole rows, in any number of ranges.
		m_table.setAutoCreateColumnsFromModel(false);
		m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		m_table.setColumnSelectionAllowed(false);
		m_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_scroll = new JScrollPane();
		m_scroll.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				Component c = e.getComponent();
				// The two tests are complementary, so exactly one mode applies. Example: with a
				// model maximum width of 600, a 500-pixel pane keeps column widths fixed and
				// scrolls horizontally, while a 700-pixel pane stretches all columns to fill it.
				if (c.getWidth() < NSTablePanel.this.m_model.getMaximumWidth()) //
				{
					NSTablePanel.this.m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				}
				if (c.getWidth() >= NSTablePanel.this.m_model.getMaximumWidth()) //
				{
					NSTablePanel.this.m_table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
                }
				super.componentResized(e);
			}
		});
		m_scroll.setViewportView(m_table);
	    
		add(m_scroll);	
	}
	
	public void restoreColumnState(String columnorder)
	{
	    if (columnorder != null)
	    {
	    	// The string lists model column indexes in the desired view order, separated by
	    	// semicolons. Example "2;0;1" starting from view [0,1,2]: at i=0, model 2 is at view 2
	    	// and moves to view 0, giving [2,0,1]. At i=1, model 0 is already at view 1. At i=2,
	    	// model 1 is already at view 2.
	    	String[] order = columnorder.split(";");
	    		        
	        for (int i = 0; i < order.length; i++)
	        {
	        	try
	        	{
	        		int pos = Integer.parseInt(order[i].trim());
        		
	        		if (pos != i)
	        		{
	        			// Move the item in position your-loop-index-number in its current (the non altered) view to current
	        			// position of the column originally (the non altered view) positioned at 'pos'.
	        			m_table.moveColumn(m_table.convertColumnIndexToView(pos), i);
	        		}
	        	}
	        	catch (Exception ignore)
	        	{
	        		// The first entry that fails to parse or to move ends the loop, and the moves
	        		// already made stay in place.
	        		break;
	        	}
	        }
	    }
	}
	
	public JTable getTable()
	{
		return m_table;
	}

	public void setupModelAndColumns(NSTableModel tableModel, Vector<?> columns)
	{
		// The saved order is keyed by the model key plus "columnOrder". It is read before the
		// table is rebuilt and applied only after all columns are added. With no model, nothing is
		// looked up.
		String key = (tableModel == null) ? null : tableModel.getKey() + "columnOrder";
        NSPreferences prefs = new NSPreferences();
        String order = (key == null) ? null : prefs.get(key, null);
        
        m_model = tableModel;
        
        m_header = m_table.getTableHeader();
        m_header.setUpdateTableInRealTime(true);
        m_header.setReorderingAllowed(true);
        m_header.setDefaultRenderer(new NSTableHeaderRenderer(m_table));
        ColumnHeaderToolTips tips = new ColumnHeaderToolTips();
        
        if (m_model != null) m_model.setTableHeader(m_header);
        
		if (m_model == null)
		{
			// With no model, the table falls back to an empty DefaultTableModel with auto-created
			// columns and cell selection.
			m_table.setAutoCreateColumnsFromModel(true);
			m_table.setColumnSelectionAllowed(true);
		    m_table.setModel(new DefaultTableModel());
		}
		else
		{
		    m_table.setModel(m_model);
		    m_table.setAutoCreateColumnsFromModel(false);
		    
		    // Builds one TableColumn per model column k, using model index k and the model's
		    // width. The renderer depends on the column class: Boolean gets a toggle or a
		    // checkbox, Color or LegendColor gets a swatch, ImageIcon gets an image, and anything
		    // else gets text aligned by getColumnAlignment. Boolean and colour columns have a
		    // fixed width, and only Boolean columns receive an editor here.
		    for (int k = 0; k < m_model.getNumColumns(); k++)
		    {
    			TableColumn column;
    			
    			if (m_model.getColumnClass(k).equals(Boolean.class))
    			{
    				if (m_model instanceof ExporterTableModel && ((ExporterTableModel)m_model).useButton(k))
    				{
        				ToggleCellEditor editor = null;
	    				JToggleButton tb = new JToggleButton();
	    				editor = new ToggleCellEditor(tb);
	    				
	    				JToggleCellRenderer renderer = new JToggleCellRenderer(m_table);
	    				
	    				column = new TableColumn(k, m_model.getColumnWidth(k), renderer, editor);
	    				column.setResizable(false);
    				}
    				else
    				{
    					DefaultCellEditor editor = null;
    					// Whether the checkbox editor is attached depends only on row 0 of the
    					// column, so the whole column follows that row.
    					if (m_model.isCellEditable(0, k))
    					{
	    					editor = new DefaultCellEditor(new JCheckBox());
    					}
	    				CheckCellRenderer renderer = new CheckCellRenderer(m_table);
    					
    					column = new TableColumn(k, m_model.getColumnWidth(k), renderer, editor);
	    				column.setResizable(false);
    				}    				
    			}
    			else if (m_model.getColumnClass(k).equals(Color.class) || //
    					m_model.getColumnClass(k).equals(LegendColor.class))
    			{
    				ColorRenderer renderer = new ColorRenderer(true);

    		    	column = new TableColumn(k, m_model.getColumnWidth(k), renderer, null);
    		    	column.setResizable(false);
    			}
    			else if (m_model.getColumnClass(k).equals(ImageIcon.class))
    			{
    				ImageRenderer renderer = new ImageRenderer(true);

    				column = new TableColumn(k, m_model.getColumnWidth(k), renderer, null);
    		    	column.setResizable(true);
    			}
    			else
    			{
    				DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
    				
    				renderer.setHorizontalAlignment(m_model.getColumnAlignment(k));
    				column = new TableColumn(k, m_model.getColumnWidth(k), renderer, null);
    			}
    			
    			//	set a tooltip for each column...
    			tips.setToolTip(column, m_model.getColumnDescription(k));    			
    			
    			m_table.addColumn(column);
		    }
		    
		    // The tooltip listener is attached to the header once per call. The map it reads is
		    // filled in the loop above, and a null description leaves a column without a tooltip.
		    m_header.addMouseMotionListener(tips);
		}
		
		if (order != null)
        {
        	restoreColumnState(order);
        }
	}
	
	/**
	 * Edits Boolean cells with a JToggleButton. A click fires the button's action, which stops
	 * editing at once, so one click both flips the value and commits it. The committed value is
	 * then read back from the button's selected state.
	 */
	public class ToggleCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		private static final long serialVersionUID = 1L;
		
		protected JComponent editorComponent;
        protected EditorDelegate delegate;
        protected int clickCountToStart = 1;
        
        public ToggleCellEditor(final JToggleButton toggle)
        {
            editorComponent = toggle;
                        
            // The delegate reads and writes the button state directly rather than its own value
            // field. A Boolean is used as is, the String "true" selects the button, and any other
            // value leaves it unselected.
            delegate = new EditorDelegate()
            {
				private static final long serialVersionUID = -4154655506301564025L;

				public void setValue(Object value)
                {
					boolean selected = false;
					
					if (value instanceof Boolean)
					{
						selected = ((Boolean)value).booleanValue();
					}
					else if (value instanceof String)
					{
						selected = value.equals("true");
					}
					
                    toggle.setSelected(selected);
                }

                public Object getCellEditorValue()
                {
                    return Boolean.valueOf(toggle.isSelected());
                }
            };
            // Only the action listener is registered, so a press, not a change of item state, is
            // what ends editing.
            toggle.addActionListener(delegate);
            
        }

        public Component getComponent()
        {
            return editorComponent;
        }

        public void setClickCountToStart(int count)
        {
            clickCountToStart = count;
        }

        public int getClickCountToStart()
        {
            return clickCountToStart;
        }

        public Object getCellEditorValue()
        {
            return delegate.getCellEditorValue();
        }

        public boolean isCellEditable(EventObject anEvent)
        {
            return delegate.isCellEditable(anEvent);
        }

        public boolean shouldSelectCell(EventObject anEvent)
        {
            return delegate.shouldSelectCell(anEvent);
        }

        public boolean stopCellEditing()
        {
            return delegate.stopCellEditing();
        }

        public void cancelCellEditing()
        {
            delegate.cancelCellEditing();
        }

        /**
         * On exporter tables, no component is returned for interface rows (a nonzero offset),
         * disabled exporters, or exporters with no interfaces. When prepareEditor yields null,
         * JTable does not start editing. These are the same rows where JToggleCellRenderer draws
         * nothing.
         */
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            delegate.setValue(value);
            
            // check if this is an exporter table.
            if (value instanceof Boolean && m_model instanceof ExporterTableModel)
            {
            	ExporterTableModel etm = (ExporterTableModel)m_model;
            	int offset = etm.getExporterOffset(row);
            	
            	// return a null editor if this is an interface row 
            	if (offset != 0) return null;
            	
            	// and a null editor if the exporter is disabled.
                if (!m_model.isEnabled(row, column)) return null;

            	// and a null if there are no interfaces.
                if (etm.getInterfaceCount(row) < 1) return null;
            }
            
            // Making the editor transparent lets the cell's stripe show behind the button while it
            // is being edited.
            editorComponent.setOpaque(false);
            
            return editorComponent;
        }

        protected class EditorDelegate implements ActionListener, ItemListener, Serializable
        {
			private static final long serialVersionUID = 765461799257510962L;
			
			protected Object value;

            public Object getCellEditorValue()
            {
                return value;
            }

            public void setValue(Object value)
            {
                this.value = value;
            }

            /**
             * Mouse events must reach clickCountToStart clicks, which is 1 unless changed. Any
             * other event, such as a key press, starts editing.
             */
            public boolean isCellEditable(EventObject anEvent)
            {
                if (anEvent instanceof MouseEvent)
                {
                    return ((MouseEvent) anEvent).getClickCount() >= clickCountToStart;
                }
                return true;
            }

            public boolean shouldSelectCell(EventObject anEvent)
            {
                return true;
            }

            /**
             * Stopping always succeeds, since a toggle has no invalid state to reject.
             */
            public boolean stopCellEditing()
            {
                fireEditingStopped();
                return true;
            }

            public void cancelCellEditing()
            {
                fireEditingCanceled();
            }

            public void actionPerformed(ActionEvent e)
            {
                ToggleCellEditor.this.stopCellEditing();
            }

            public void itemStateChanged(ItemEvent e)
            {
                ToggleCellEditor.this.stopCellEditing();
            }
        }
    }
	
	/**
	 * Draws Boolean cells as a toggle button. On exporter tables, an exporter row shows a collapse
	 * icon when true and an expand icon when false, each with a translated tooltip. Interface
	 * rows, disabled exporters and exporters with no interfaces instead get a fresh, hidden
	 * JPanel, so the cell is left blank.
	 */
	public class JToggleCellRenderer extends JToggleButton implements TableCellRenderer
	{
		static final long serialVersionUID = -1L;
		protected Border m_noFocusBorder = new EmptyBorder(1,2,1,2);

		public JToggleCellRenderer(JTable t)
		{
			super();
			
			setOpaque(true);
		    setBorder(m_noFocusBorder);
		    setHorizontalAlignment(SwingConstants.CENTER);
		}
		
		public void setHorizontalAlignment(int alignment)
		{
			super.setHorizontalAlignment(alignment);
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
            if (value instanceof Boolean)
            {
            	Boolean b = (Boolean)value;
            	
                setSelected(b.booleanValue());

                // One component paints every cell, so its enabled state is reset on each call from
                // the model's isEnabled for that cell.
                if (!m_model.isEnabled(row, column)) //
                {
                	setEnabled(false);
                }
                else
                {
                	setEnabled(true);
                }
                
                // check if this renderer is being used on an exporter table...
                    
                if (m_model instanceof ExporterTableModel)
                {
                	ExporterTableModel etm = (ExporterTableModel)m_model;
                	int offset = etm.getExporterOffset(row);
                	
                	// The icon and tooltip are cleared before the hidden panel is returned,
                	// because the shared button would otherwise carry them to the next cell it
                	// paints.
                	if (offset != 0)
                	{
                		// this is an interface item. No icon, no button.
                		setIcon(null);
                		setToolTipText(null);

                		JPanel label = new JPanel();
                		label.setVisible(false);
                		
                		return label;
                	}
                	else
                	{
                		// this is an exporter row
                		
                		if (b.booleanValue()) //
                		{
                			ImageIcon icon = NSStrings.getImageIcon(getClass(), "/icons/sortdesc.png");
                			if (icon != null) setIcon(icon);
                			this.setToolTipText(NSStrings.get("Collapse the list of interfaces for this exporter", "default", "tree view tooltip"));
                		}
                		else
                		{
                			ImageIcon icon =  NSStrings.getImageIcon(getClass(), "/icons/expand.png");
                			if (icon != null) setIcon(icon);
                			this.setToolTipText(NSStrings.get("Expand to see this exporter's interfaces", "default", "tree view tooltip"));
                		}
                		
                    	// and a null button if the exporter is disabled.
                        if (!m_model.isEnabled(row, column))
                        {
                    		setIcon(null);
                    		setToolTipText(null);
                    		
                    		JPanel label = new JPanel();
                    		label.setVisible(false);
                    		
                    		return label;
                        }

                    	// return an invisible button if there are no interfaces.
                        if (etm.getInterfaceCount(row) < 1)
                        {
                    		setIcon(null);
                    		setToolTipText(null);
                    		
                    		JPanel label = new JPanel();
                    		label.setVisible(false);
                    		
                    		return label;
                        }
                	}
                }
            	
                // return this, with whatever icon and tooltip text it has.
                return this;
            }

            // A non-Boolean value returns the button with whatever state the previous cell left on
            // it.
            return this;
		}
	}
	
	/**
	 * Draws Boolean cells as a centred checkbox that is selected from the value and enabled
	 * according to the model's isEnabled for that cell.
	 */
	public class CheckCellRenderer extends JCheckBox implements TableCellRenderer
	{
		static final long serialVersionUID = -1L;
		protected Border m_noFocusBorder = new EmptyBorder(1,2,1,2);

		public CheckCellRenderer(JTable t)
		{
			super();
			
			setOpaque(true);
		    setBorder(m_noFocusBorder);
		    setHorizontalAlignment(SwingConstants.CENTER);
		}
		
		public void setHorizontalAlignment(int alignment)
		{
			super.setHorizontalAlignment(alignment);
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
            if (value instanceof Boolean)
            {
            	Boolean b = (Boolean)value;
            	
                setSelected(b.booleanValue());

                if (!m_model.isEnabled(row, column)) //
                {
                	setEnabled(false);
                }
                else
                {
                	setEnabled(true);
                }
            }

            return this;
		}
	}
	
	/**
	 * Shows a Color value as a filled swatch. When bordered, the swatch is inset by a 2-pixel top
	 * and bottom and 5-pixel side margin in the row's stripe colour, around a black line. A value
	 * that is not a Color gets a new DefaultTableCellRenderer instead.
	 */
	public class ColorRenderer extends JLabel implements TableCellRenderer
	{
		static final long serialVersionUID = -1L;
		
		Border   unselectedBorder = null;
        Border   selectedBorder = null;
        boolean  isBordered = true;

        public ColorRenderer(boolean isBordered)
        {
            this.isBordered = isBordered;
            setMaximumSize(new Dimension(20,20));
            setMinimumSize(new Dimension(20,20));
            
            setPreferredSize(new Dimension(20,20));
            setOpaque(true);
        }
        
        /**
         * Unlike the table's own colorForRow, this uses the view row's parity directly rather than
         * the model's getRowNumber.
         */
        protected Color colorForRow(int row)
		{
			return (row % 2 == 0) ? Color.white : Color.getHSBColor(0.48f, 0.04f, 0.97f);
		}

        public Component getTableCellRendererComponent(JTable table, Object color, boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (!(color instanceof Color))
            {
                return new DefaultTableCellRenderer();
            }

            Color newColor = (Color)color;
            setBackground(newColor);

            if (isBordered)
            {
                if (isSelected)
                {
                    // The selected border is built once and reused. Its margin takes the row
                    // colour of whichever row is rendered first in that state.
                    if (selectedBorder == null)
                    {
                        selectedBorder = BorderFactory.createCompoundBorder( //
                        							BorderFactory.createMatteBorder(2,5,2,5,colorForRow(row)),
                        							BorderFactory.createLineBorder(Color.BLACK)
                        					);
                    }
                    setBorder(selectedBorder);
                }
                else
                {
                    // The unselected border is rebuilt on every call, so its margin always matches
                    // the stripe of the row being painted.
                    unselectedBorder = BorderFactory.createCompoundBorder( //
                    								BorderFactory.createMatteBorder(2,5,2,5,colorForRow(row)),
                    								BorderFactory.createLineBorder(Color.BLACK)
                    							);
                    setBorder(unselectedBorder);
                }
            }

            return this;
        }
	}
	
	/**
	 * Shows an ImageIcon value centred with no text, using the icon's description as the cell
	 * tooltip. Any other value gets a new DefaultTableCellRenderer.
	 */
	public class ImageRenderer extends JLabel implements TableCellRenderer
	{
		static final long serialVersionUID = -1L;

        public ImageRenderer(boolean isBordered)
        {
        	Dimension dim = new Dimension(20,20);
        	
            setMaximumSize(dim);
            setMinimumSize(dim);
            
            setPreferredSize(dim);
            setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object im, boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (!(im instanceof ImageIcon))
            {
                return new DefaultTableCellRenderer();
            }
            
            // Text is cleared on each call because one label paints every cell of the column.
            setText(null);
            
            ImageIcon icon = (ImageIcon)im;
            
            setHorizontalAlignment(SwingConstants.CENTER);
            setIcon(icon);
            
            setToolTipText(icon.getDescription());

            return this;
        }
	}
	
	public class ColumnHeaderToolTips extends MouseMotionAdapter
	{
	    // Current column whose tooltip is being displayed.
	    // This variable is used to minimize the calls to setToolTipText().
	    TableColumn curCol;

	    // Maps TableColumn objects to tooltips
	    Map<TableColumn, String> tips = new HashMap<TableColumn, String>();

	    // If tooltip is null, removes any tooltip text.
	    public void setToolTip(TableColumn col, String tooltip)
	    {
	        if (tooltip == null)
	        {
	            tips.remove(col);
	        }
	        else
	        {
	            tips.put(col, tooltip);
	        }
	    }

	    /**
	     * The tooltip is looked up by TableColumn object rather than by position, so it stays with
	     * its column after the user reorders the header.
	     */
	    public void mouseMoved(MouseEvent evt)
	    {
	        TableColumn col = null;
	        JTableHeader header = (JTableHeader)evt.getSource();
	        JTable table = header.getTable();
	        TableColumnModel colModel = table.getColumnModel();
	        // getColumnIndexAtX returns -1 past the last column, which leaves col null.
	        // tips.get(null) then returns null and clears the header tooltip.
	        int vColIndex = colModel.getColumnIndexAtX(evt.getX());
	        
	        if (vColIndex >= 0)
	        {
	            col = colModel.getColumn(vColIndex);
	        }

	        // setToolTipText is called only when the pointer enters a different column, not on
	        // every mouse move.
	        if (col != curCol)
	        {
	            header.setToolTipText(tips.get(col));
	            curCol = col;
	        }
	    }
	}

}
