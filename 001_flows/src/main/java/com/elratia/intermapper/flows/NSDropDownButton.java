/*
 * A 25x25 icon button that opens a popup menu just below itself when pressed. The popup comes from
 * a constructor or setPopup, and with none set a press does nothing; constructors without an icon
 * use /icons/scale.png.
 */
package com.elratia.intermapper.flows;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

public class NSDropDownButton extends JButton {
	
	static final long serialVersionUID = 1L;
	
	private JPopupMenu m_popup=null;
	private JButton m_button =null;
	
	public NSDropDownButton(JPopupMenu items){
		super();
		m_popup =items;
		m_button = this;
		
		initialize(new ImageIcon(getClass().getResource("/icons/scale.png")));
	}

	public NSDropDownButton(){
		super();
		m_button = this;
		
		initialize(new ImageIcon(getClass().getResource("/icons/scale.png")));
		
	}
	
	public NSDropDownButton(JPopupMenu items, ImageIcon icon){
		super();
		m_popup =items;
		m_button = this;
		
		initialize(icon);
	}
	
	public NSDropDownButton(ImageIcon icon){
		super();
		m_button = this;
		
		initialize(icon);
		
	}
	
	
	public void setPopup(JPopupMenu items){
		m_popup=items;
		// items must not be null, since setInvoker is called on it at once.
		m_popup.setInvoker(this);
	}
	
	
	private void initialize(ImageIcon icon){
		
		setIcon(icon);
		setPreferredSize(new Dimension(25,25));

		if(m_popup !=null)
		m_popup.setInvoker(this);
		
		addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				if(m_popup==null)
					return;
				
				// The offset of 25 equals the preferred height, so the menu opens directly under
				// the button's bottom-left corner.
				m_popup.show(m_button,0, 25);
					
			}
			
		});
	}


	
}
