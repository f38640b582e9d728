/*
 * Undecorated startup window that shows a logo label with a progress bar below it and places
 * itself near the screen centre. update swaps the caption under the logo and repaints.
 */
package com.elratia.intermapper.flows;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

public class NSSplash extends JWindow {

	static final long serialVersionUID = 1L;

	private JLabel m_label = null;
	private JProgressBar m_bar = null;
	
	public NSSplash() {
		
		super();

		this.setAlwaysOnTop(false);
		
		// The image is loaded from the classpath, and the caption set below it is drawn under the
		// image.
		m_label = new JLabel(new ImageIcon(this.getClass().getResource("/icons/logos/company_small.png")));
		m_label.setVerticalTextPosition(SwingConstants.BOTTOM);
		m_label.setHorizontalTextPosition(SwingConstants.CENTER);
		m_label.setFont( new Font( m_label.getFont().getFontName(), Font.PLAIN, 8));
		m_label.setText("IMFlows");
		
		m_bar = new JProgressBar();
		
		getContentPane().add(m_label, BorderLayout.CENTER);
		getContentPane().add(m_bar, BorderLayout.SOUTH);

		pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = m_label.getPreferredSize();
		// The position is worked out from the label's size, not the window's. Example: with a
		// 1920×1080 screen and a 200×100 label, the corner goes to (860, 490).
		setLocation(screenSize.width/2 - labelSize.width/2, screenSize.height/2 - labelSize.height/2);

	}
	
	public void update( String msg) {
		m_label.setText(msg);
		this.repaint();
	}
	
}
