/*
 * Shows resolved hosts in one table with a bold header row, fed from a vector of HostUsageData
 * that callers fill one host at a time or replace whole. addHost only appends to the vector. The
 * table model sees the vector when setCompleted(true), reset or replaceHostList hands it over on
 * the Swing event thread. m_completed links the two sides: once a batch is marked complete, the
 * next addHost empties the vector and starts a new batch.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * A simple panel that can state a very simple list of hosts resolved from IP addresses.
 *
 */

public class NSHostsList extends JPanel {
	private static final long serialVersionUID = 1L;
	private NSTablePanel m_hostTable=null;
	private HostUsageTableModel m_HostTableModel=null;
	private Vector<HostUsageData> m_hosts_vector;
	private SessionComm m_sc=null; 
	private HostResolver m_resolver=null;
	private NSWhois who=null;
	
	/**
	 * Set by setCompleted and cleared by addHost when it starts a new batch; it is public, so
	 * other code can read or write it directly.
	 */
	public boolean m_completed=false;

	/**
	 * Creates the panel using the given resolver and whois lookup.
	 */
	public NSHostsList(HostResolver resolver, NSWhois whois) {
		super();
		m_resolver = resolver;
		who = whois;
		initialize();
	}
	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setLayout(new BoxLayout(this,BoxLayout.LINE_AXIS));
		m_hostTable = new NSTablePanel(NSStrings.get("Most Active Hosts", "default", ""));
		m_hosts_vector = new Vector<HostUsageData>();
		m_HostTableModel = new HostUsageTableModel(m_resolver,who);
		m_hostTable.setupModelAndColumns(m_HostTableModel, null);
		m_hostTable.getTable().getTableHeader().setBackground(Color.LIGHT_GRAY);
		m_hostTable.getTable().getTableHeader().setForeground(Color.black);
		m_hostTable.getTable().getTableHeader().setFont(new Font(m_hostTable.getFont().getFontName(), Font.BOLD, 12));

		m_hostTable.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		m_hostTable.getTable().setFont(new Font(m_hostTable.getFont().getFontName(), Font.PLAIN, 10));
		this.add(m_hostTable);
		
	}
	public int getNumHosts(){
		return m_hosts_vector.size();
	}
	public void clearHosts(){
		m_hosts_vector.clear();
	}
	public void reset(){
		m_hosts_vector.clear();
		// The Thread is never started and only serves as a Runnable, so run() executes on the
		// Swing event thread when invokeLater reaches it.
		Thread r = new Thread(){
			public void run(){
				m_HostTableModel.setData(m_hosts_vector);
				m_HostTableModel.fireTableDataChanged();
			}
		};
		SwingUtilities.invokeLater(r);
	}
	public void replaceHostList(Vector<HostUsageData> new_vector){
		m_hosts_vector = new_vector;
		Thread r = new Thread(){
			public void run(){
				m_HostTableModel.setData(m_hosts_vector);
				m_HostTableModel.fireTableDataChanged();
			}
		};
		SwingUtilities.invokeLater(r);
	}
	public void setCompleted(boolean b){
		m_completed = b;
		Thread r = new Thread(){
			public void run(){
				// The flag is read when the event runs, not when setCompleted was called, so an
				// addHost in between clears it and skips the update.
				if(m_completed){
					if(m_hosts_vector != null){
						m_HostTableModel.setData(m_hosts_vector);
					}
				}
			}
		};
		SwingUtilities.invokeLater(r);
	}
	public void setSessionComm(SessionComm sc){
		this.m_sc = sc;
	}
	public SessionComm getSessionComm(){
		return(m_sc);
	}
	public void addHost(HostUsageData ex){
		if(this.m_hosts_vector == null){
			this.m_hosts_vector = new Vector<HostUsageData>();
		}
		// A completed batch has already been handed to the model, so the first host after it
		// replaces the old list instead of being added to it.
		if(this.m_completed){
			this.m_hosts_vector.clear();
			this.m_completed = false;
		}
		this.m_hosts_vector.add(ex);
	}
	public JTable getHostTable(){
		return(this.m_hostTable.getTable());
	}
	public HostUsageData getSelectedData(){
		//What's selected? return it
		if(this.m_hostTable.getTable().getSelectedRow()==-1){
			return(null);
		}
		else{
			return(this.m_HostTableModel.getDataAt(this.m_hostTable.getTable().getSelectedRow()));
		}
	}
	public Vector<HostUsageData> getHostVector(){
		return(this.m_hosts_vector);
	}
}
