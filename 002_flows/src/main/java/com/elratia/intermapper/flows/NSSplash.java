/*
 * Shows a small window with a logo label and caption above a progress bar, placed around the
 * screen centre. update replaces the caption text.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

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
	private JLabel m_label			= null;
	private JProgressBar m_bar		= null;

	public NSSplash() {
		
		this.setAlwaysOnTop(false);
		
		// create picture label and status
		ImageIcon icon =  NSStrings.getImageIcon(this.getClass(), "/icons/logos/company_small.png");
		// If the image is not found, the label shows text only.
		this.m_label = (icon != null) ? new JLabel(icon) : new JLabel();
		this.m_label.setVerticalTextPosition(JLabel.BOTTOM);
		this.m_label.setHorizontalTextPosition(SwingConstants.CENTER);
		this.m_label.setFont(new Font(this.m_label.getFont().getFontName(), Font.PLAIN, 8));
		this.m_label.setText("IMFlows");
		
		// indicator for status
		this.m_bar = new JProgressBar();

		// place
		this.getContentPane().add(this.m_label, BorderLayout.CENTER);
		this.getContentPane().add(this.m_bar, BorderLayout.SOUTH);
		this.pack();
		
		// center window
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = this.m_label.getPreferredSize();
		// The position is offset by half the label's preferred size. For example, on a 1920x1080
		// screen a 150x60 label gives (885, 510).
		setLocation(screenSize.width/2 - labelSize.width/2, screenSize.height/2 - labelSize.height/2);
		
	}
	
	/**
	 * Replaces the caption and requests a repaint.
	 */
	public void update(String msg) {
		this.m_label.setText(msg);
		this.repaint();
	}

}
