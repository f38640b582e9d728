package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Read-only, word-wrapped text area over a watermark viewport. It can also receive the messages of
 * the "com.elratia.intermapper.flows" logger.
 */
public class NSConsole extends JPanel {
	
	private static final long serialVersionUID = 1L;
	private JTextArea m_textArea;
	private JScrollPane m_scroll;
	private Logger m_logger;
	private StreamHandler m_handler;

	public NSConsole(){
		initialize();
	}
	
	public NSConsole(boolean isLogger){
		initialize();
		// Logger.getLogger returns the same shared logger each time, so every console built this
		// way adds its own handler to it, taken off again when the console leaves the screen.
		m_logger= Logger.getLogger("com.elratia.intermapper.flows");
		m_logger.setLevel(Level.ALL);
		m_handler= new StreamHandler(){

			// Only the raw message text is shown, without level or source.
			public void publish(LogRecord record) {
				if(record==null)return;
				
				logMsg(record.getMessage());
				
			};
		m_logger.addHandler(m_handler);
	}

	public void addNotify(){
		super.addNotify();
		if(m_handler!=null){
			m_logger.removeHandler(m_handler);
			m_logger.addHandler(m_handler);
		}
	}

	public void removeNotify(){
		if(m_handler!=null)m_logger.removeHandler(m_handler);
		super.removeNotify();
	}
	
	
	private void initialize(){
		
		setSize(300,200);
		
		setLayout(new BorderLayout());

		m_textArea =new JTextArea();
		m_textArea.setLineWrap(true);
		m_textArea.setEditable(false);
		m_textArea.setWrapStyleWord(true);
		m_textArea.setText("\n\n"+NSStrings.get("InterMapper Flows Console", "default", "")+"\n");
		m_textArea.setText(m_textArea.getText()+"(C) COPYRIGHT EXAMPLE SOFTWARE, LLC  2014\n");
		NSScrollPaneWatermark watermark = new NSScrollPaneWatermark ();
		try {
			watermark.setBackground(Color.WHITE);
			watermark.setForegroundBadge(getClass().getResource("/icons/logos/flows_small.png"));
		} catch (IOException ioe) {}
		watermark.setView(m_textArea);
		
		
		m_scroll= new JScrollPane();
		m_scroll.setViewport(watermark);
		
		add(m_scroll,BorderLayout.CENTER);
		
	}
	
	/**
	 * Null when the no-argument constructor was used.
	 */
	public Logger getLogger(){
		return m_logger;
	}
	
	public void addMsg(final String msg){
		
		// The hour is unpadded, so 9 o'clock prints as 9, not 09.
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy H:mm:ss");
		Thread r = new Thread(){
			public void run(){
				m_textArea.setText(m_textArea.getText()+"[" +sdf.format(new Date())+"] "+msg+"\n");
			}
		};
		
		// The Thread is only used as a Runnable and is never started. invokeLater runs it on the
		// event dispatch thread, so this may be called from any thread.
		SwingUtilities.invokeLater(r);

	}
	
	public void logMsg(final String msg){

		Thread r = new Thread(){
			public void run(){
				m_textArea.setText(m_textArea.getText()+msg+"\n");
			}
		};
		
		SwingUtilities.invokeLater(r);

	}
	
}
