/*
 * A help button whose click shows a modal information dialog holding a wrapping editor pane with
 * the help message. On Mac OS X versions other than 10.3 and 10.4, it uses the system help-button
 * style and drops its icon. The same pane is reused by every dialog, and setText changes its
 * message instead of the button's label.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class NSHelpButton extends JButton
{
	private WrappableEditorPane	m_editorPane	= null;	  
	/**
	 * Default title; the constructor always replaces it with the title it is given.
	 */
	private String m_title = NSStrings.get(  "Help", "help", "");
	
	public NSHelpButton(String message, String title)
	{
		super();
		
		m_editorPane = new WrappableEditorPane(500, message, null);
		m_title  = new String ( title);

		NSStrings.setCompIcon(this, "/icons/help.png", this.getClass());
		setToolTipText(NSStrings.get( "Help", "help", ""));

		{						
			// Only OS X versions starting with 10.3 or 10.4 keep the icon; all other OS X versions
			// use the native style.
			String lcOSName = System.getProperty("os.name").toLowerCase();
			boolean MAC_OS_X = lcOSName.startsWith("mac os x");
			if( MAC_OS_X ){
				String OSVersion = System.getProperty("os.version").toLowerCase();
				boolean leapord = OSVersion.startsWith("10.4") || OSVersion.startsWith("10.3") ;
				
				// newer Mac OS X versions use the native help button style
				if( !  leapord ){
					putClientProperty("JButton.buttonType", "help");
					setIcon(null);
		
				}	
					
	   		}
		}
		
		NSHelpButton button = this;
		
		this.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent event) {
				
				 

				JOptionPane jop = new JOptionPane(m_editorPane,  JOptionPane.INFORMATION_MESSAGE);
				Color bg = jop.getBackground();
				m_editorPane.setBackground(bg);
				final JDialog dialog = jop.createDialog(button,  m_title );
				
						 
				// Repacks the dialog when the pane's size changes, for example after its text
				// wraps differently, so the dialog fits the content.
				final ComponentListener resizer = new ComponentListener()
				{
					
					public void componentResized(ComponentEvent e) 
					{
						dialog.pack();
						dialog.repaint();
						
					}
					public void componentHidden(ComponentEvent e) {}
					public void componentShown(ComponentEvent e) {}
					public void componentMoved(ComponentEvent e) {}	
				};
				m_editorPane.addComponentListener(resizer);
				

 

				dialog.setBackground(bg);
				
				// The dialog from createDialog is modal, so this blocks until it closes. The
				// listener is then removed so the next click's dialog doesn't get a second one on
				// the shared pane.
				dialog.setVisible(true);
				m_editorPane.removeComponentListener(resizer);
				dialog.dispose();
				 

			}
		});
	}
	
	
	/**
	 * Overrides the button's setText, so calling it changes the help message, not the button's
	 * label.
	 */
	public void setText(String new_message)
	{
		m_editorPane.setText(  new_message ); 
	}
}
