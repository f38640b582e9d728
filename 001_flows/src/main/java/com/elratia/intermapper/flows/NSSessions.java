/*
 * Swing panel that lists session records in a sortable table, with a count and legend label below
 * it. Sessions arrive through addSession, replaceSessionData, clearSessions or reset; each updates
 * the shared vector and then hands it to the table model on the event dispatch thread through
 * invokeLater. A right-click popup offers four actions that are kept in the panel's ActionMap:
 * find similar sessions, fit the time selection to a session, and whois lookups for the server or
 * the client. Each action reads the selected row; when the model returns null for it, a "query in
 * progress" warning is shown instead.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class NSSessions extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Wraps the JTable; the popup handler selects the clicked row here so the actions can read it
	 * back through getSelectedRow.
	 */
	private NSTablePanel m_sessionTable = null;
	private SessionTableModel m_SessionTableModel;

	/**
	 * The list shared by every add, replace and clear method; the table model is handed this same
	 * vector, not a copy made here.
	 */
	private Vector<SessionData> m_sessions_vector;

	private JLabel m_count = null;
	
	/**
	 * When true, the next addSession empties the vector first, so a new result batch replaces the
	 * finished one instead of adding to it.
	 */
	public boolean m_completed = false;
	/**
	 * Optional. When it is null, the whois actions fall back to InetAddress.getHostName for the
	 * host name.
	 */
	private HostResolver m_resolver = null;
	
	private ServicesResolver m_sr = null;
	private NSRegistry m_reg = null;
	private JPopupMenu m_menu = null;

	/**
	 * Leaves the resolver null, so the table model is built without one and whois uses InetAddress
	 * for host names.
	 */
	public NSSessions(NSRegistry reg) {
		m_reg = reg;
		initialize();
	}
	
	public NSSessions(HostResolver resolver, NSRegistry reg) {
		m_resolver = resolver;
		m_reg = reg;
		initialize();
	}
	
	/**
	 * The model already exists at this point, because both constructors call initialize first.
	 */
	public void setServiceResolver(ServicesResolver sr) {
		m_sr = sr;
		m_SessionTableModel.setServiceResolver(m_sr);
	}

	/**
	 * Initialize all objects for the session table.
	 * 
	 */
	private void initialize() {

		this.setSize(300, 200);
		setLayout(new BorderLayout());
		
		m_SessionTableModel = new SessionTableModel();

		m_sessionTable = new NSTablePanel( NSStrings.get("Top Sessions", "default", ""));
		
		m_sessions_vector = new Vector<SessionData>();
		// Both constructors assign m_resolver before calling initialize, so the model receives the
		// resolver when one was given.
		m_SessionTableModel = new SessionTableModel(m_resolver);

		m_sessionTable.setupModelAndColumns(m_SessionTableModel, null);

		m_sessionTable.getTable().getTableHeader().setBackground(Color.LIGHT_GRAY);
		m_sessionTable.getTable().getTableHeader().setForeground(Color.black);
		m_sessionTable.getTable().getTableHeader().setFont( new Font( m_sessionTable.getFont().getFontName(), Font.BOLD, 12));
		m_sessionTable.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		m_sessionTable.getTable().setFont( new Font( m_sessionTable.getFont().getFontName(), Font.PLAIN, 10));

		Action server_whois = new AbstractAction() {
			
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// The row comes from the table's current selection; evaluatePopup sets it to the
				// right-clicked row before the menu opens.
				int row = m_sessionTable.getTable().getSelectedRow();
				SessionData sd = m_SessionTableModel.getRow(row);
				if( sd == null) {
					showServerBusyDialog();
					return;
				}
				
				InetAddress server = sd.getServerIP();
				// A shared resolver is preferred when present; otherwise InetAddress resolves the
				// name itself.
				String hostname = m_resolver != null ? m_resolver.getHostName(server) : server.getHostName();
				
				JOptionPane.showMessageDialog(m_reg.getMain().getFrame(), m_reg.getWhois().lookup(hostname, server), NSStrings.get("Whois Information", "default", ""), JOptionPane.PLAIN_MESSAGE);
				
			}
		};
		
		getActionMap().put("server_whois", server_whois);
		
		Action client_whois = new AbstractAction() {
			
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				int row = m_sessionTable.getTable().getSelectedRow();
				SessionData sd = m_SessionTableModel.getRow(row);
				if( sd == null) {
					showServerBusyDialog();
					return;
				}
				
				InetAddress client = sd.getClientIP();
				String hostname = m_resolver != null ? m_resolver.getHostName(client) : client.getHostName();
				
				JOptionPane.showMessageDialog(m_reg.getMain().getFrame(), m_reg.getWhois().lookup(hostname, client), NSStrings.get("Whois Information", "default", ""), JOptionPane.PLAIN_MESSAGE);
			}
		};
		
		getActionMap().put("client_whois", client_whois);
		
		Action query = new AbstractAction() {
			
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				int row = m_sessionTable.getTable().getSelectedRow();
				SessionData sd = m_SessionTableModel.getRow(row);
				if( sd == null) {
					showServerBusyDialog();
					return;
				}
				
				String serverip = sd.getServerIP().getHostAddress();
				int serverPort = sd.getServerPort();
				int proto = sd.getProto();
				
				// Narrows the filter to the selected session's server address, port and protocol,
				// then redraws the main panel with that filter.
				m_reg.getFilterManager().selectSession(serverPort, serverip, proto);
				m_reg.getMain().updatePanel();
			}
		};
		
		Action expand_time_query = new AbstractAction() {
			
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				int row = m_sessionTable.getTable().getSelectedRow();
				SessionData sd = m_SessionTableModel.getRow(row);
				if( sd == null) {
					showServerBusyDialog();
					return;
				}
				
				Date startTime = sd.getStartTime();
				Date endTime = sd.getLastUpdate();
				// if session lasts into the live period, keep the panel updating live:
				Date now = new Date();
				long ms = now.getTime();
				now.setTime(ms - 120000L); // 2 minutes back
				
				// The current filter is copied before its time range is set to the session's start
				// and last update.
				m_reg.getFilterManager().copyFilter();
				m_reg.getFilterManager().setTime(startTime, endTime);
				
				if( endTime.compareTo(now) > 0) {
					m_reg.getMain().updatePanel(true);
				} else {
					m_reg.getMain().updatePanel(false);
				}
			}
		};

		// The actions must be in the ActionMap before getMenu runs, because each menu item is
		// built from getActionMap().get(key).
		getActionMap().put("query_sessions", query);
		getActionMap().put("expand_time_query", expand_time_query);
		m_menu = getMenu();
		
		
		// The popup trigger is checked on click, press and release because platforms differ in
		// which mouse event reports it.
		m_sessionTable.getTable().addMouseListener(new MouseAdapter() {
			 public void mouseClicked(MouseEvent e) {
	            if (e.isPopupTrigger()) { //if the event shows the menu
	                evaluatePopup(e);
	            }
			 }
			 
			 public void mousePressed(MouseEvent e) {
		            if (e.isPopupTrigger()) { //if the event shows the menu
		                evaluatePopup(e);
		            }
			 }

			 public void mouseReleased(MouseEvent e) {
		            if (e.isPopupTrigger()) { //if the event shows the menu
		                evaluatePopup(e);
		            }
			 }
		        
			 private void evaluatePopup(MouseEvent e) {
				// rowAtPoint gives -1 below the last row. setRowSelectionInterval then throws, the
				// exception is caught and no menu appears.
				int r = m_sessionTable.getTable().rowAtPoint(e.getPoint());
				try {
					m_sessionTable.getTable().setRowSelectionInterval(r, r);
				} catch (Exception exp) {
					return; // probably clicked outside a row; then nothing happens upon right click
				}
		        
		        if (e.isPopupTrigger()) { //if the event shows the menu
		        	// check if we have a partial session
		        	SessionTableModel mod = (SessionTableModel)m_sessionTable.getTable().getModel();
		        	SessionData data = mod.getRow(r);
		        	// The fit-time item is shown only for sessions that overlap the start or end
		        	// of the selected interval.
		        	if( data != null && (data.isOverlapEnd() || data.isOverlapStart()) ) {
			        	// show the query-expand to include full session
		        		if( fitTime != null)
		        			fitTime.setVisible(true);
		        	} else {
		        		fitTime.setVisible(false);
		        	}
		        	m_menu.show(e.getComponent(), e.getX(), e.getY());
		        }
		    }
		});

		this.add( m_sessionTable, BorderLayout.CENTER);
		
		m_count = new JLabel( "");
		this.add(m_count, BorderLayout.SOUTH);
	}
	
	/**
	 * Created by getMenu and shown or hidden by the popup handler for each right click.
	 */
	JMenuItem fitTime = null;
	
	/**
	 * Builds a new menu on each call and reassigns fitTime, so the popup handler toggles the item
	 * from the latest call.
	 */
	public JPopupMenu getMenu() {
		JPopupMenu menu = new JPopupMenu();
	    JMenuItem select = new JMenuItem(getActionMap().get("query_sessions"));
	    select.setText( NSStrings.get("Find sessions like this", "default", ""));
	    menu.add(select);
	    fitTime = new JMenuItem(getActionMap().get("expand_time_query"));
	    fitTime.setText( NSStrings.get("Fit time selection to this session", "default", ""));
	    menu.add(fitTime);
	    // add whois function
	    JMenuItem serverWhois = new JMenuItem(getActionMap().get("server_whois"));
	    serverWhois.setText( NSStrings.get("Whois this server", "default", ""));
	    menu.add(serverWhois);
	    JMenuItem clientWhois = new JMenuItem(getActionMap().get("client_whois"));
	    clientWhois.setText( NSStrings.get("Whois this client", "default", ""));
	    menu.add(clientWhois);
	    
	    return menu;
	}
	
	/**
	 * Add a SessionData to the session table. 
	 * 
	 * @param session Session data to add to table. 
	 */
	public void addSession( final SessionData session) {
		
		if( m_sessions_vector == null) {
			m_sessions_vector = new Vector<SessionData>();
		}
		
		// A set completion flag marks the end of a batch: the next session clears the vector and
		// resets the flag.
		if( m_completed) {
			// reset
			m_sessions_vector.clear();
			m_completed = false;
		}
		
		m_sessions_vector.add(session);
		
		// Both the label and the model read the shared vector when the task runs, so queued adds
		// show the size at that moment, not at queue time.
		Runnable r = new Thread() {

			public void run() {

				// force a statement that tells the user what the service returns:
				// - the size of the list
				// - the association with where they are in the time cycle
				
				m_count.setText("<html>" + m_sessions_vector.size() + " " + NSStrings.get("sessions returned", "default", "") + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color=rgb(205,149,12)>" + 
						NSStrings.get("Color indicates sessions that exceed selected time interval", "default", "") + "</font></html>");
				m_SessionTableModel.setData(m_sessions_vector);
				
			}
		};

		SwingUtilities.invokeLater(r);
	}

	/**
	 * @param b set whether this search has completed
	 */
	public void setCompleted( boolean b) {
		m_completed = b;
	}
	
	/**
	 * Clears the vector and refreshes the table but leaves the count label as it was, unlike
	 * clearSessions.
	 */
	public void reset() {
		
		m_sessions_vector.clear();

		Runnable r = new Thread() {

			public void run() {

				m_SessionTableModel.setData(m_sessions_vector);
				m_SessionTableModel.fireTableDataChanged();
			}
		};

		SwingUtilities.invokeLater(r);
	}
	/**
	 * Replace the SessionData in the table with the Vector<SessionData> passed in.
	 * 
	 * @param vector Vector<SessionData> containing session data.
	 */
	public void replaceSessionData( Vector<SessionData> vector) {

		// Keeps the caller's vector by reference, so later changes the caller makes to it show up
		// in this panel's data.
		m_sessions_vector = vector;
		
		Runnable r = new Thread() {

			public void run() {
				
				m_SessionTableModel.setData(m_sessions_vector);
				m_count.setText("<html>" + m_sessions_vector.size() + " " + NSStrings.get("sessions returned", "default", "") + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color=rgb(205,149,12)>" + 
						NSStrings.get("Color indicates sessions that exceed selected time interval", "default", "") + "</font></html>");
				m_SessionTableModel.fireTableDataChanged();
			}
		};

		SwingUtilities.invokeLater(r);
	}

	/**
	 * Redraws the table from its current data without handing it a new vector.
	 */
	public void refresh() {
		
		Runnable r = new Thread() {

			public void run() {
				m_SessionTableModel.fireTableDataChanged();
			}
		};

		SwingUtilities.invokeLater(r);
	}
	
	public void clearSessions() {

		// Creates the vector when none exists, so this can run before any session is added.
		if( m_sessions_vector == null) {
			m_sessions_vector = new Vector<SessionData>();
		}
		
		m_sessions_vector.clear();
		
		Runnable r = new Thread() {

			public void run() {
				
				m_SessionTableModel.setData(m_sessions_vector);
				m_SessionTableModel.fireTableDataChanged();
				m_count.setText("<html>" + m_sessions_vector.size() + " " + NSStrings.get("sessions returned", "default", "") + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color=rgb(205,149,12)>" + 
						NSStrings.get("Color indicates sessions that exceed selected time interval", "default", "") + "</font></html>");
			}
		};
		SwingUtilities.invokeLater(r);
	}
	
	public JTable getSessionTable() {
		return m_sessionTable.getTable();
	}
	
	/**
	 * Returns the live shared vector, not a copy.
	 */
	public Vector<SessionData> getSessionVector() {
		return m_sessions_vector;
	}

	private void showServerBusyDialog() {
		// The dialog is parented to the main object and begins with the registry's string 1.
		javax.swing.JOptionPane.showMessageDialog( m_reg.getMain(), "<html>" + m_reg.getString(1) + " " + 
				NSStrings.get("appears to be in the process of performing a query.", "default", "") + "<br>" +
				NSStrings.get("Please wait until it has finished to select this option.", "default", "") + "</html>" , NSStrings.get("Query In Progress", "default", ""), javax.swing.JOptionPane.WARNING_MESSAGE);
	}
	
}
