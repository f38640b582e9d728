/*
 * A borderless window that shows a message on a pale yellow panel near the lower-left corner of
 * the screen. display makes it visible, and any mouse press on it hides and disposes it. The
 * no-argument constructor keeps the 300x150 default size and a null message.
 */
package com.elratia.intermapper.flows;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class NSFloatingMessage extends JWindow{
	
	private static final long serialVersionUID = 1L;
	private String m_message;
	
	private JPanel m_body;
	private int w=300;
	private int h=150;
	
	public NSFloatingMessage(){
		initialize();
	}
	
	public NSFloatingMessage(Frame owner, String message,int width, int height){
		super(owner);
		
		m_message=message;
		w=width;
		h=height;
		
		initialize();
	}
	
	private void initialize(){
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		setSize(new Dimension(w,h));
		// Fixed at 25 px from the left and 250 px above the screen bottom, whatever height is
		// chosen.
		setLocation(25,screenSize.height -250);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e){
				setVisible(false);
				dispose();
			}
		});
		
		m_body = new JPanel();
		m_body.setOpaque(true);
		m_body.setLayout(new BorderLayout());
		m_body.setBackground(new Color(255,250,205));
		
		// The four-space label serves as left padding; the labels are non-opaque, so the panel's
		// colour shows through them.
		JLabel margin = new JLabel("    ");
		margin.setOpaque(false);
		margin.setBackground(new Color(255,250,205));
		
		JLabel m = new JLabel();
		m.setText(m_message);
		m.setOpaque(false);
		m.setFont(m.getFont().deriveFont(Font.PLAIN,12f));
		m.setBackground(new Color(255,250,205));
		
		m_body.add(margin,BorderLayout.WEST);
		m_body.add(m,BorderLayout.CENTER);
		
		m_body.validate();
		
		getContentPane().add(m_body);
		
		
	}
	
	public void display(){
		
		setVisible(true);
		
	}
}
