/*
 * Shows a graph image inside a borderless, non-scrolling label and links its pixels to table rows
 * by colour. Mouse movement and clicks read the pixel under the pointer, look up the matching row
 * in the registered table model, and use it for tooltips, row selection and tab switching. A
 * double click or the popup menu items turn that row into a navigation filter and then refresh the
 * main panel. When the overlay is enabled, dragging draws a translucent time band whose edge times
 * come from the time frame given to setTimeFrame. A popup item can also recentre that frame on the
 * clicked point.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.filter.NSFilterManager;
import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;

/**
 * Panel showing a graph image in a JLabel, with a selection overlay and popup menu.
 * 
 */
public class NSGraph extends JPanel implements MouseListener, MouseMotionListener
{
	// Minimum number of pixels of a graph before right click will select it
	public static final int minwidth = 4;
	private NSRegistry		m_reg = null;
	 
	private static final long	serialVersionUID	= 1L;

	private int				m_width				= 640;	// preferred with of
	// graph
	private int				m_height			= 480;	// preferred height of
	// graph
	private ImageIcon		m_graph				= null;	// handle to image
	private JScrollPane		m_scroll			= null;	// scrollpane
	private JLabel			m_label;
	
	private JPopupMenu		m_menu				= null;	// Popup menu
	/**
	 * Select and exclude items start hidden; updatePosition shows them and relabels them while the
	 * popup is closed.
	 */
	JMenuItem selectMenuItem = null;
	JMenuItem excludeMenuItem = null;
	JMenuItem centerMenuItem = null;
	
	
	private  boolean m_overlay = false;
	private boolean showing = false;
	private boolean doubleClick = true;
	
	
	/**
	 * Colour captured when the popup menu opens, so the select and exclude actions act on the
	 * pixel that was right-clicked, not on where the mouse is later.
	 */
	private int menuItemColor = 0;
	private Point select_start = new Point();
	private Point select_end = new Point();
	/**
	 * Pixel edges of the drag band; mousePressed sets both to the press x, and the drag then moves
	 * one of them.
	 */
	private int xleft = 0;
	private int xright = 0;
	/**
	 * Last x reported to updatePosition, used by the centre action as the new middle of the time
	 * frame.
	 */
	private int center_x = 0;
	
	/**
	 * Band drawn by paint; a zero-size frame means nothing is selected.
	 */
	Rectangle rect = new Rectangle();
	
	/**
	 * Time frame that the graph's plot width spans; while either end is null, no tip times are
	 * made and centring does nothing.
	 */
	private GregorianCalendar m_start = null;
	private GregorianCalendar m_end = null;
	
	private String m_tipleft = "";
	private String m_tipright = "";
	
	private String m_type = "";

	/**
	 * Set by registerTable; while null, every colour lookup is skipped.
	 */
	private JTable m_table = null;
	private NSTableModel m_tableModel = null;
	private JTabbedPane m_tabPane = null;
	private Component m_tab = null;
	
    private static String DEBUG_IMAGE_DIR = "C:\\temp\\flows_debug\\"; //must include trailing separator
    private static int DEBUG_IMAGE_INDEX = 0;
	
	/**
	 * Constructor
	 * 
	 * @param w Width of graph
	 * @param h Height of graph
	 * @param reg NSRegistry instance
	 */
	public NSGraph(int w, int h, NSRegistry reg)
	{
		m_width = w;
		m_height = h;
		m_reg = reg;
		initialize();
	}
	
	/**
	 * Keeps the default width of 640 and uses a height of 200.
	 */
	public  NSGraph(NSRegistry reg)
	{
		m_height = 200;
		
		m_reg = reg;
		initialize();
	}
	
	/**
	 * Initialization of the the graph
	 */
	private void initialize()
	{
		this.setPreferredSize(new Dimension(m_width, m_height));
		this.setMinimumSize(new Dimension(m_width, m_height));
		this.setLayout(new BorderLayout());
		m_label = new JLabel();
		m_label.setHorizontalAlignment(SwingConstants.CENTER);
		m_label.setVerticalTextPosition(SwingConstants.BOTTOM);
		m_label.setHorizontalTextPosition(SwingConstants.CENTER);
		m_label.setFocusable(true);
		m_graph = m_reg.getFlowsIcon();
		m_label.setIcon(m_graph);
		m_label.setBackground(Color.WHITE);
		m_label.setOpaque(true);
		m_scroll = new JScrollPane();
		// Both scroll bars are turned off, so a larger image is clipped rather than scrolled.
		m_scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		m_scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		m_scroll.setBorder(BorderFactory.createLineBorder(Color.WHITE));
		m_label.addMouseListener(this);
		m_label.addMouseMotionListener(this);
		

		m_scroll.setViewportView(m_label);
		this.add(m_scroll, BorderLayout.CENTER);
		
		// register for tooltips
		this.setToolTipText(" ");
		ToolTipManager.sharedInstance().registerComponent(m_label);
		
		m_menu = new JPopupMenu();
		Action select_on_color = new AbstractAction()
		{
			 
			static final long serialVersionUID = -1L;

			// A row of -1 means no table row has this colour, so nothing happens; otherwise the
			// row is applied as an include filter (false) and the main panel is refreshed only if
			// navigateByRow allows it.
			public void actionPerformed( ActionEvent e )
			{
				int pixel = menuItemColor;
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >> 8 ) & 0xff;
				int b = (pixel      ) & 0xff;
				
				if( m_table != null )
				{
					int row = m_tableModel.getRowByColor( r,g,b );
					if( row == -1)
						return;
					
					if( m_tableModel != null)
					{
					
						boolean okToUpdate = m_tableModel.navigateByRow( row, m_reg.getNavStat(), false );
					
						
						if( okToUpdate  )
							m_reg.getMain().updatePanel();
					}
				}
				
			}
		};
		
		getActionMap().put("select-on-color", select_on_color );

		selectMenuItem = new JMenuItem( getActionMap().get( "select-on-color"));
		selectMenuItem.setText(NSStrings.get( "Select On This", "default", ""));
	
		
		Action exclude_on_color = new AbstractAction()
		{
			static final long serialVersionUID = -1L;

			// Same as select, but passes true to navigateByRow so the clicked row is excluded
			// instead of selected.
			public void actionPerformed( ActionEvent e )
			{
				int pixel = menuItemColor;
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >> 8 ) & 0xff;
				int b = (pixel      ) & 0xff;
				
				if( m_table != null)
				{
					int row = m_tableModel.getRowByColor(r, g, b);
					
					if( row == -1)
						return; 
					
					if( m_tableModel != null)
					{

						boolean okToUpdate = 
							m_tableModel.navigateByRow( row, m_reg.getNavStat(), true);
					
						
						if( okToUpdate  )
							m_reg.getMain().updatePanel();
					}
				}
				
			}
		};
		
		getActionMap().put("exclude-on-color", exclude_on_color );

		excludeMenuItem = new JMenuItem( getActionMap().get( "exclude-on-color"));
		excludeMenuItem.setText(NSStrings.get( "Exclude This", "default", ""));
		
		
		Action center_here = new AbstractAction()
		{
			static final long serialVersionUID = -1L;

			// Keeps the frame length and moves it so center_x lies in the middle. Example: frame
			// 10:00–12:00 gives diff = 1 h; a click that maps to 11:30 gives 10:30–12:30.
			public void actionPerformed( ActionEvent e )
			{
				NSFilterManager filterMan = m_reg.getFilterManager();
				if( filterMan == null) return;
				
				if(( m_end == null) ||( m_start == null)){
					return;
				}
			
				Date centerDate = getOverlayTime(center_x);
				GregorianCalendar center = new GregorianCalendar();
				center.setTime(centerDate);
				
				long diff = (m_end.getTimeInMillis() - m_start.getTimeInMillis() ) / 2; // half the time frame

				GregorianCalendar new_start = new GregorianCalendar();
				GregorianCalendar new_end = new GregorianCalendar();
				
				new_start.setTimeInMillis( center.getTimeInMillis() - diff );
				new_end.setTimeInMillis( center.getTimeInMillis() + diff );
				
				filterMan.changeTime(new_start, new_end);

				m_reg.getMain().updatePanel();
			}
		};
		
		getActionMap().put("center_here", center_here );
		centerMenuItem = new JMenuItem();
		centerMenuItem = new JMenuItem( getActionMap().get( "center_here"));
		centerMenuItem.setText(NSStrings.get( "Center On This", "default", ""));
		
		
	      Action copy_graph = new AbstractAction() 
	      {
				private static final long serialVersionUID = -5716923470944364391L;

				// Copies the icon image into a new ARGB buffer before placing it on the clipboard,
				// and also on the system selection when the platform has one.
				public void actionPerformed(ActionEvent event) 
				{
	
					Image oldImage = NSGraph.this.getGraph().getImage();
					BufferedImage newImage = new BufferedImage(oldImage.getWidth(null),
			                oldImage.getHeight(null),
			                BufferedImage.TYPE_INT_ARGB);
					newImage.createGraphics().drawImage(oldImage, 0, 0, null);
			
				    Image image = newImage;
				    ImageSelection imageSelection = new ImageSelection(image);
				    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imageSelection, null);
				    if (Toolkit.getDefaultToolkit().getSystemSelection() != null) {
				        Toolkit.getDefaultToolkit().getSystemSelection().setContents(imageSelection, null);
				    }
				}
			};
			
	      
	      // The copy action is registered in the action map under "copy_image", but copyMenuItem
	      // is not added to m_menu.
	      getActionMap().put("copy_image", copy_graph);
	      JMenuItem copyMenuItem = new JMenuItem( getActionMap().get( "copy_image"));
	      copyMenuItem.setText(NSStrings.get("Copy graph to clipboard", "default", ""));
	      
		m_menu.add( selectMenuItem );
		m_menu.add( excludeMenuItem );
		m_menu.add( centerMenuItem );
		selectMenuItem.setVisible(false);
		excludeMenuItem.setVisible(false);
		centerMenuItem.setVisible(false);
		
		
	}
	
	
	/**
	 * Menu labels become the localised prefix plus the type name; updatePosition later replaces
	 * them with text that also names the hovered row.
	 */
	public void setTypeName( String typeName )
	{
		m_type = typeName;
		selectMenuItem.setText(NSStrings.get( "Select On This ", "default", "") + m_type );
		excludeMenuItem.setText(NSStrings.get( "Exclude This ", "default", "") + m_type );
	}
	
	/**
	 * Paints the children first, then draws over them at 40% alpha. The band is drawn only while
	 * the overlay is enabled and a drag is showing.
	 */
	public void paint( Graphics g )
	{
			super.paint(g);
			 
	     Graphics2D g2 = (Graphics2D) g;
		  g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
		          RenderingHints.VALUE_ANTIALIAS_ON );
		  Composite c = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f );
		  g2.setComposite(c);
		  
		  //draw the selection
		  if( m_overlay  && showing)
		  {
		 	g2.setPaint( new Color(132,112,255) );
		 	g2.fill( rect );
		 	g2.setPaint( new Color(72,69,139));
			g2.draw( rect );
			

			// The left time is placed 10 px inside the band and 17 px above the bottom. The right
			// time is 85 px left of the right edge and 7 px above the bottom, so the two labels
			// sit on separate lines.
			final int leftpos = xleft+10;
			final int rightpos = xright-85;
			g2.setPaint(Color.DARK_GRAY);
			
			g2.drawString( m_tipleft, leftpos, m_label.getHeight() - 17);
			g2.drawString(m_tipright, rightpos, m_label.getHeight() - 7);
		  }
	}
	
	public int getXLeft()
	{
		return xleft;
	}
	
	public int getXRight()
	{
		return xright;
	}
	
	public void enableOverlay(boolean  b)
	{
		m_overlay = b;
		
	}
	
	public void allowDoubleClick( boolean b )
	{
		doubleClick = b;
	}
	
	public boolean isOverlayShowing()
	{
		return showing;
	}
	
	/**
	 * Set the image on the referring JLabel
	 * 
	 * @param img BufferedImage with graph (if null, use getFlowsIcon() )
	 */
	public void setImage(final BufferedImage img, int w, int h)
	{
		m_label.setIcon(null);
		m_graph = null; 

		final JComponent myself = this;
		Runnable r = new Thread() {
			
			public void run()
			{
				Dimension size = null;

				// A null image falls back to the registry icon at the panel's current preferred
				// size. Otherwise the image is rebuilt from its pixel source, and min, preferred
				// and max sizes are all pinned to the image size.
				if( img == null)
				{
					m_graph = m_reg.getFlowsIcon();
					size = myself.getPreferredSize();
				}
				else
				{

					Image tempImage = Toolkit.getDefaultToolkit().
							createImage(img.getSource());
					if( tempImage != null)
						m_graph = new ImageIcon(tempImage);
	
					size = new Dimension(img.getWidth(), img.getHeight() );
				}
				if( m_graph != null)
					m_label.setIcon(m_graph);
				
				
				m_label.setText("");
				m_scroll.setViewportView(m_label);
				m_scroll.setMinimumSize(size);
				m_scroll.setPreferredSize(size);
				m_scroll.setMaximumSize(size);
				
				myself.setMinimumSize(size);
				myself.setPreferredSize(size);
				myself.setMaximumSize(size);
			}
	 	};
	 	 
		SwingUtilities.invokeLater(r);
		
		resetSelection();
	   
	}
	
	/**
	 * Get the image on the referring JLabel
	 * 
	 * @return ImageIcon with graph data
	 */
	public ImageIcon getGraph()
	{
		if (m_graph == null)
			return m_reg.getFlowsIcon();
		else
			return m_graph;
	}
	/**
	 * Reset the mouse position highlighted selection area to neither overlay nor displayed
	 */
	public void resetSelection()
	{
	

		rect.setFrame(0, 0, 0,0);	
		xleft = 0;
		xright = 0;
		showing = false;
		
		repaint();
	}
	
	
	/**
	 * Get the contents of the graph
	 * 
	 * @return JLabel containing the graph
	 */
	public JLabel getContents()
	{
		return m_label;
	}
	
	/**
	 * Clear the graph
	 */
	public void reset()
	{
		m_label.setIcon( null );
		m_graph = null;
		m_graph = m_reg.getFlowsIcon();
		m_label.setIcon(m_graph);

		resetSelection();
	}
	
	/**
	 * Register the table to tie to this graph.  We will need to scroll to reach
	 * the selected row in the table
	 * @param table
	 */
	public void registerTable(  final JTable table )
	{
		m_table = table;
		m_tableModel = (NSTableModel)table.getModel();
		m_tableModel.registerFilterManager( m_reg.getFilterManager() );
	}
	
	/**
	 * Once set, a click on a coloured pixel switches the tabbed pane to this tab.
	 */
	public void registerTab( final JTabbedPane tabPane, final Component tab )
	{
		m_tabPane = tabPane;
		m_tab = tab;
	}
	
	/**
	 * Get the RGB value of the point under the mouse
	 * 
	 * @param e MouseEvent entity
	 * @return Integer containing RGB value
	 */
	private int getColor(MouseEvent e)
	{
		//clear old overlay
		rect.setFrame(0, 0, 0,0);	
		xleft = 0;
		xright = 0;
		m_tipleft = "";
		m_tipright = "";
		showing = false;

		repaint();
		
		// create array to contain color of point
		int pixel[] = new int[1];
		// set image
		if (m_graph == null)
			return 0;
		Image image = m_graph.getImage();
		if (image == null)
			return 0;
		// determine position in image reference to label
		final int x = (e.getPoint().x - (m_label.getWidth() - image.getWidth(null)) / 2);
		final int y = (e.getPoint().y - (m_label.getHeight() - image.getHeight(null)) / 2);
		// get color of pixel at location (x,y)
		PixelGrabber pgrab = new PixelGrabber(image, x, y, 1, 1, pixel, 0, 1);
		try
		{
			// A timeout of 0 waits until the single pixel is delivered.
			pgrab.grabPixels(0L);
		}
		catch (InterruptedException e1)
		{
			return 0;
		}
		image = null;
		return pixel[0];
	}
	/**
	 * Implementation of MouseListener
	 * 
	 * @param e MouseEvent entity
	 */
	public void mouseClicked(MouseEvent e)
	{
		// get RGB triple of pixel
		int pixel = getColor(e);
		// Splits a packed RGB int. Example: 0xFF3366CC gives r = 51, g = 102, b = 204; the alpha
		// byte is dropped.
		int r = (pixel >> 16) & 0xff;
		int g = (pixel >> 8) & 0xff;
		int b = (pixel) & 0xff;
		// update popup menu and context panel
		if (e.getButton() == MouseEvent.BUTTON3)
				evaluatePopup(e);
		
		if (m_table != null)
		{			
			int row = m_tableModel.getRowByColor(r,g,b);
			if (row != -1)
			{
				// center row in table
				Rectangle oldRect = m_table.getVisibleRect();		
				// Scrolls so that the row's top, rowHeight × row, is visible. Example: height 16
				// and row 10 give y = 160.
				int rh = m_table.getRowHeight();
				
				m_table.scrollRectToVisible(new Rectangle(oldRect.x,rh * row, 
								oldRect.x + oldRect.width,rh * row));
				// The catch-all "Other" row is brought into view but never selected.
				if (!m_tableModel.getRowName(row).equalsIgnoreCase(NSStrings.get( "Other", "default", ""))) {
					m_table.setRowSelectionInterval(row, row);
				}
				if (m_tabPane != null) 
					m_tabPane.setSelectedComponent(m_tab);
				
				// Set filter based on quick mouse click
				if (e.getClickCount() > 1 && doubleClick)
				{
					if( m_tableModel != null)
					{
						boolean okToUpdate = m_tableModel.navigateByRow(row,  m_reg.getNavStat(), false);
					
						if( okToUpdate  )
							 m_reg.getMain().updatePanel();
					}
				}

			}
		}
	}
	
	/**
	 * The pointer colour is always read, and the menu items are always updated. The colour is kept
	 * and the menu is shown only when this event is the platform's popup trigger.
	 */
	private void evaluatePopup(MouseEvent e)
	{
		int pixel = getColor(e);
		updatePosition(e,true);
		// display popup menu if click was completed
		if (e.isPopupTrigger())
		{
			m_menu.show(e.getComponent(), e.getX(), e.getY());
			menuItemColor = pixel;
		}
	}
	
	/**
	 * Drags within 40 px of the label's top are ignored. The band always spans the label's full
	 * height, since the two Y_OFFSET terms cancel.
	 */
	public void mouseDragged(MouseEvent e)
	{
		int Y_OFFSET = 40;
		if( e.getPoint().y < (m_label.getY() + Y_OFFSET)) return;
		
		if( m_overlay)
		{			
			showing = true;
			
			// Dragging left of the press point moves xleft and clamps it to the scroll pane's x.
			// Dragging right moves xright, clamped to the pane's width, so the other edge stays at
			// the press point.
			if( e.getPoint().x < select_start.x )
			{
				xleft = e.getPoint().x;
				select_end = e.getPoint();
				if( xleft < m_scroll.getX()) xleft = m_scroll.getX();
				
				rect.setFrame(select_end.x, m_label.getY(), select_start.x - select_end.x, Y_OFFSET + m_label.getHeight() - Y_OFFSET);
			}
			else 
			{	
				xright = e.getPoint().x;
				select_end = e.getPoint();
				if( xright > m_scroll.getWidth()) xright = m_scroll.getWidth();
				
				rect.setFrame(select_start.x,  m_label.getY(), select_end.x - select_start.x, Y_OFFSET + m_label.getHeight() - Y_OFFSET);
			}
			
			if(( m_start != null) && (m_end != null))
			{
				m_tipleft = toStringTime(getOverlayTime( xleft ));
				m_tipright = toStringTime(getOverlayTime( xright ));
			}
			
			repaint();
		}
	}

	public void mousePressed(MouseEvent e)
	{
		// Checked on press because some platforms report the popup trigger here. The press point
		// becomes the fixed anchor of the next drag.
		evaluatePopup(e);
	
		select_start = e.getPoint();
		xleft = e.getPoint().x;
		xright = e.getPoint().x;
	}
	
	public void mouseReleased(MouseEvent e)
	{
		// Re-dispatches the label's event to this panel, then checks for a popup again, since
		// other platforms report the trigger on release.
		dispatchEvent( e );
		repaint();
		evaluatePopup(e);
	}
	
	public void mouseMoved(MouseEvent e)
	{
		updatePosition(e, false);
	}
	
	private void updatePosition(MouseEvent e, boolean updateContext)
	{
		int pixel = getColor(e);
		int r = (pixel >> 16) & 0xff;
		int g = (pixel >> 8) & 0xff;
		int b = (pixel) & 0xff;
		
		center_x = e.getX();
		// Once the overlay is enabled, the centre item is made visible here and never hidden again
		// in this class.
		if(m_overlay) centerMenuItem.setVisible(true);
		
		String ttt;
		
		// create ToolTipText
		m_label.setToolTipText(null);
		if (m_table != null)
		{
			int row = m_tableModel.getRowByColor(r,g,b);
			if (row != -1)
			{
				ttt = m_tableModel.getToolTipText(row);
				m_label.setToolTipText(ttt);
				
				if( updateContext){
					selectMenuItem.setVisible(true);
					// Labels change only while the popup is closed, so an open menu keeps naming
					// the row it was opened on.
					if( ! m_menu.isVisible() )
					{
						String selection  = m_tableModel.getRowName(row);
						selectMenuItem.setText( "Select On " + m_type + " " + selection);
					}
					excludeMenuItem.setVisible(true);
					if( ! m_menu.isVisible()  )
					{
						String selection  = m_tableModel.getRowName(row);
						excludeMenuItem.setText( "Exclude " + m_type + " " + selection);
					}
				}
			}
			else
			{
				// Items are hidden only on a popup check with the menu closed; plain moves leave
				// their visibility alone.
				if(! m_menu.isVisible() && updateContext )
				{
					selectMenuItem.setVisible(false);
					excludeMenuItem.setVisible(false);
				}
			}
		}
						
	}
	
//	 below required by MouseListener
	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}


	public void setTimeFrame(GregorianCalendar start,
			GregorianCalendar end) 
	{
		m_start = start;
		m_end = end;
	}
	
	/**
	 * Calendar months are zero-based, hence the +1. The result looks like "03/07 14:05".
	 */
	public String toStringTime( Date d )
	{
		Calendar cal = new GregorianCalendar();
		cal.setTime(d);
		 
		Formatter f = new Formatter();
		f.format("%02d/%02d %02d:%02d", cal.get(Calendar.MONTH) + 1,cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		return f.toString();
	}
	
	/**
	 * With no frame set, this returns the current time. Otherwise it maps x onto the plot area,
	 * which starts 45 px in and ends 30 px before the right edge. Example: panel width 640 gives
	 * 565 px; a 565,000 ms frame gives 1000 ms per pixel, so x = 145 maps to start + 100 s. Points
	 * left of 45 map to times before the start.
	 */
	public Date getOverlayTime( int point)
	{
		//map a horizontal pixel position to a time within the current time frame
		
		if(( m_end == null) ||( m_start == null)){
			return new Date();
		}
			
		final int front_offset = 45; //value where the drawing starts
		int end_offset = 30;
		
		int  width = this.getWidth() - front_offset - end_offset;
		  
		long time_width = m_end.getTimeInMillis() - m_start.getTimeInMillis();
		double tpp = (double)time_width / (double)width;
		
		Date d = new Date();
		d.setTime(  m_start.getTimeInMillis() + (long)((point - front_offset)*tpp));
		
		return d;
	}
	
	/**
	 * True only when the band is wider than minwidth. Example: edges 100 and 104 give 4, which is
	 * false; 100 and 105 give true.
	 */
	public boolean overMinimumWidth()
	{
		int diff = xleft - xright;
		if( Math.abs(diff) > minwidth ) return true;
		return false;
	}
	
	
	/**
	 * Acts both as the clipboard Transferable for a copied image and as a drag handler for label
	 * icons, supporting only the image flavour.
	 */
	public static class ImageSelection extends TransferHandler implements Transferable 
	 
    {
		static final long serialVersionUID = 1L;
		private final DataFlavor[] flavors = { DataFlavor.imageFlavor };
        private Image image;
 
        public ImageSelection(Image image) 
        {
            this.image = image;
        }
 
        public int getSourceActions(JComponent c) 
        {
            return COPY;
        }
 
        public boolean canImport(JComponent comp, DataFlavor[] flavor) 
        {
            if (!(comp instanceof JLabel) || comp instanceof AbstractButton) 
            {
                return false;
            }
            for (int i = 0, n = flavor.length; i < n; i++) 
            {
                if (flavor[i].equals(this.flavors[0])) 
                {
                    return true;
                }
            }
            return false;
        }
 
        /**
         * Replaces the held image with the component's icon image, and returns null unless that
         * icon is an ImageIcon.
         */
        public Transferable createTransferable(JComponent comp) 
        {
            this.image = null;
            Icon icon = null;
            if (comp instanceof JLabel) 
            {
                JLabel label = (JLabel) comp;
                icon = label.getIcon();
            } else if (comp instanceof AbstractButton) 
            {
                AbstractButton button = (AbstractButton) comp;
                icon = button.getIcon();
            }
            if (icon instanceof ImageIcon) 
            {
                this.image = ((ImageIcon) icon).getImage();
                return this;
            } 
            return null;
        }
 
		/**
		 * A label always gets the new icon, even null when no image arrived; a button keeps its
		 * old icon in that case.
		 */
		public boolean importData(JComponent comp, Transferable t)
        {
        	 
			ImageIcon icon = null;
			try 
			{
	            if (t.isDataFlavorSupported(this.flavors[0])) 
	            {
	                this.image = (Image) t.getTransferData(this.flavors[0]);
	                if (this.image != null) 
	                {
	                    icon = new ImageIcon(this.image);
	                }
	            }
	            if (comp instanceof JLabel) 
	            {
	                JLabel label = (JLabel) comp;
	                label.setIcon(icon);
	                return true;
	            } 
	            else if (comp instanceof AbstractButton) 
	            {
	                	AbstractButton button = (AbstractButton) comp;
	                	if (icon != null) button.setIcon(icon);
	                	return true;
	            } 
	            else 
	            {
	                return false;
	            }
			} catch (UnsupportedFlavorException e) 
			{
				return false;
			} catch (IOException e) {
				return false;
			}
        }       
     
        public Object getTransferData(DataFlavor flavor) 
        {
            if (isDataFlavorSupported(flavor)) 
            {
                return this.image;
            } 
            return null;
        }
 
        public DataFlavor[] getTransferDataFlavors()
        {
            return this.flavors;
        }
     
        public boolean isDataFlavorSupported(DataFlavor flavor) 
        {
            // Check for flavor directly.
            return flavor.equals(this.flavors[0]);
        }
 
    }
	
	
	
}
