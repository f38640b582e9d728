/*
 * A glass pane that dims a target component, and its menu bar when one is given, with 60% dark
 * gray, then draws a rounded bar across the target's middle carrying white bold text. It listens
 * to its own mouse and focus events: the mouse handlers are empty, and losing focus while visible
 * requests focus back, as does being shown. With no target, nothing is painted.
 */
package com.elratia.intermapper.flows;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JMenuBar;

public class NSGlassPane extends JComponent implements MouseListener, MouseMotionListener, FocusListener{
	
	private static final long serialVersionUID = 1L;

	private String m_text=null;
	
	private Component m_target=null;
	
	private JMenuBar m_menubar=null;
	
	public NSGlassPane(){
		m_text="";
		// Because it has mouse listeners, this component receives the mouse events over it, so
		// those events do not reach the components beneath.
		addMouseListener(this);
		addMouseMotionListener(this);
		addFocusListener(this);
	}
	
	public NSGlassPane(Component target, JMenuBar mb){
		this();
		m_target=target;
		m_menubar=mb;
	}
	
	
	/**
	 * s must not be null, because drawOverlay calls contains on it.
	 */
	public void setText(String s){
		m_text=s;
		this.repaint();
	}
	
	protected void paintComponent(Graphics g){
		
		Graphics2D g2 = (Graphics2D)g;
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Composite c = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.6f);
        g2.setComposite(c);
		g.setColor(Color.DARK_GRAY);
		
		if (m_target !=null ){
			
			// With a menu bar, the rectangle starts at the bar's origin and its height is the
			// bar's plus the target's, so it covers both.
			g.fillRect(	m_menubar==null ? m_target.getX() : m_menubar.getX(),
						m_menubar==null ? m_target.getY() : m_menubar.getY(),
						m_menubar==null ? m_target.getWidth() : m_menubar.getWidth(),
						m_menubar==null ? m_target.getHeight() : (m_menubar.getHeight() +m_target.getHeight())
						);
		
			// Opacity rises to 90% so the text bar stands out from the dimmed area.
			c = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.9f);
			g2.setComposite(c);
			
			drawOverlay(g,m_target);
		}
	}
	
	protected void drawOverlay(Graphics g, Component target){
		
		// The bar is inset 50 px on each side and is 30 px high, starting 20 px above the middle.
		// For a 400x300 target it spans x 50 to 350 and y 130 to 160, with the text baseline at
		// 150.
		g.fillRoundRect(50,target.getHeight()/2 - 20 , target.getWidth()-100 , 30,5,5);
		
		g.setColor(Color.WHITE);
		g.setFont(new Font(g.getFont().getName(),Font.BOLD,16));
		int y = (target.getHeight()/2);
		int x;
		if(!m_text.contains(" ")){				//text without spaces gets a fixed offset
			x = (target.getWidth()/2-100);		//instead of a measured center
		}else{
			Graphics2D g2d = (Graphics2D)g;
			FontMetrics fm = g2d.getFontMetrics();
			// The measured width centres the text: a 180 px string on a 400 px target starts at x
			// 110.
			Rectangle2D r = fm.getStringBounds(m_text,g2d);
			
			x = (target.getWidth() - (int) r.getWidth() )/2;

		}
		g.drawString(m_text,x,y);
	}

	public void mouseClicked(MouseEvent arg0) {}

	public void mouseEntered(MouseEvent arg0) {}

	public void mouseExited(MouseEvent arg0) {}

	public void mousePressed(MouseEvent arg0) {}

	public void mouseReleased(MouseEvent arg0) {}

	public void mouseDragged(MouseEvent arg0) {}

	public void mouseMoved(MouseEvent arg0) {}

	public void focusGained(FocusEvent arg0) {}

	public void focusLost(FocusEvent arg0) {
		if(isVisible())
			this.requestFocusInWindow();
	}
	
	public void setVisible(boolean v){
		// Focus is requested each time the pane is shown, once it is visible.
		super.setVisible(v);
		if(v)this.requestFocusInWindow();
	}

}
