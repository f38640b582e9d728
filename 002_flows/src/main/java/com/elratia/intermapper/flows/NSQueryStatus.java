/*
 * Holds the Swing widgets of a query status area and hands them out through getters for placement
 * elsewhere: an action button that switches between refresh and cancel, a progress bar, a
 * data-source icon label, a message label, a match-count label and a splash window. Callers change
 * the display through setStatus, updateDataFetchStatus, updateProgressBar, setRecordsInfo and
 * setMessage. Each of these only queues a Runnable with SwingUtilities.invokeLater, so the widgets
 * are changed on the event dispatch thread whatever thread the caller is on. The refresh and
 * cancel Actions must be registered with addAction before setStatus can attach them to the button;
 * until then only its icon and tooltip change.
 */
package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.Dimension;
import java.awt.Font;
import java.text.MessageFormat;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class NSQueryStatus {

	// states for buttom (cancel/refresh)
	private JButton m_action					= null;
	private JLabel m_read_state					= null;
	private JLabel m_message					= null;
	private JLabel m_answers					= null;
	private JProgressBar m_progress				= null;
	/**
	 * The Runnable queued by setStatus reads this field when it runs on the event thread. It
	 * therefore renders whatever status is current at that moment, not necessarily the value
	 * passed to the call that queued it.
	 */
	private int m_status;
	private Action m_cancelAction				= null;
	private Action m_refreshAction				= null;
	private NSSplash m_splash					= null;


	/**
	 * Values for setStatus. They share numbers with the fetch-type codes below: READY and MEM_READ
	 * are both 0, and STARTUP and DONE are both 2.
	 */
	public static final int READY					= 0;
	public static final int BUSY					= 1;
	public static final int STARTUP					= 2;
	/**
	 * Codes for updateDataFetchStatus; each selects one icon for the read-state label.
	 */
	public static final int MEM_READ				= 0;
	public static final int DISK_READ				= 1;
	public static final int DONE						= 2;

	/**
	 * Icons are loaded lazily; null means either not loaded yet or not found, and later calls
	 * retry the lookup. The constructor loads only refresh and stop.
	 */
	ImageIcon refreshIcon		= null;
	ImageIcon stopIcon			= null;
	ImageIcon memoryIcon		= null;
	ImageIcon diskIcon			= null;
	ImageIcon readyIcon			= null;
	
	/**
	 * The button is pinned to 25x25 by giving it equal minimum, preferred and maximum sizes.
	 * Status starts as READY, but no setStatus is queued, so no Action is attached yet.
	 */
	public NSQueryStatus() {
		
		// create progress bar for busy state and set defaults
		this.refreshIcon	= NSStrings.getImageIcon(getClass(), "/icons/refresh.png");
		this.stopIcon		= NSStrings.getImageIcon(getClass(), "/icons/stop.png");
		
		this.m_action = new JButton();
		this.m_action.setAlignmentY(JButton.CENTER_ALIGNMENT);
		this.m_action.setPreferredSize(new Dimension(25, 25));
		this.m_action.setMaximumSize(new Dimension(25, 25));
		this.m_action.setMinimumSize(new Dimension(25, 25));		
		if (this.refreshIcon != null)
			this.m_action.setIcon(this.refreshIcon);
		this.m_action.setToolTipText(NSStrings.get("Refresh", "default", "server status tooltip"));
				
		this.m_progress = new JProgressBar();
		this.m_progress.setMinimumSize(new Dimension(100, this.m_progress.getHeight()));
		this.m_progress.setPreferredSize(new Dimension(100, this.m_progress.getHeight()));
		// The width is fixed at 100 px, while a maximum height of 50 lets a layout stretch the bar
		// vertically.
		this.m_progress.setMaximumSize(new Dimension(100, 50));
		this.m_progress.setFont(this.m_progress.getFont().deriveFont(11f));
		// String painting makes the text set by setStatus and updateProgressBar visible on the
		// bar.
		this.m_progress.setStringPainted(true);
		
		// The splash window is created here but not shown; callers reach it through getSplash.
		this.m_splash = new NSSplash();
		
		this.m_status = NSQueryStatus.READY;

		this.m_read_state = new JLabel();

		this.m_message = new JLabel();
		this.m_message.setFont(new Font("Sans Serif", Font.PLAIN, 11));

		this.m_answers = new JLabel();
		this.m_answers.setFont(new Font("Sans Serif", Font.PLAIN, 11));
		this.m_answers.setToolTipText(NSStrings.get("Number of sessions that matched filter", "default", "server status tooltip"));
	}
	
	/**
	 * Only "refresh" and "cancel" are recognised; any other type is ignored. A second call with
	 * the same type replaces the earlier Action, and type must be non-null because equals is
	 * called on it.
	 */
	public void addAction(Action a, String type) {
		if (type.equals("refresh")){
			this.m_refreshAction = a;
			return;
		}
		if (type.equals("cancel")){
			this.m_cancelAction = a;
			return;
		}
	}

	public JButton getActionButton() {
		return this.m_action;
	}

	public JProgressBar getProgressBar() {
		return this.m_progress;
	}

	public JLabel getDataFetchIcon() {
		return this.m_read_state;
	}

	public NSSplash getSplash() {
		return this.m_splash;
	}

	public int getStatus() {
		return this.m_status;
	}

	/**
	 * synchronized covers only the field write; the UI change runs later. READY enables the
	 * button, attaches refresh, and resets the bar to 0 with "Ready". BUSY attaches cancel, and
	 * STARTUP only disables the button. Any other value changes only the field.
	 */
	public synchronized void setStatus(int s) {
		this.m_status = s;
		
		final Class splashClass = this.getClass();

		// The Thread subclass is never started; it serves only as the Runnable handed to
		// invokeLater.
		Runnable r = new Thread() {
			
			public void run() {
				
				if (m_status == READY) {
					m_action.setEnabled(true);
					// setAction reconfigures the button from the Action's properties, so the icon
					// and tooltip are applied after it to take precedence.
					if (m_refreshAction != null)
						m_action.setAction(m_refreshAction);
					if (refreshIcon == null){
						refreshIcon = NSStrings.getImageIcon(splashClass, "/icons/refresh.png");
					}
					if (refreshIcon != null)
						m_action.setIcon(refreshIcon);
					m_action.setToolTipText(NSStrings.get("Refresh", "default", "refresh data from server"));
		
					m_progress.setValue(0);
					m_progress.setString(NSStrings.get("Ready", "default", "server status indicator"));

					// STARTUP is 2, the same value as DONE, so this shows the ready icon on the
					// read-state label.
					updateDataFetchStatus(STARTUP);
				}
				
				// BUSY leaves the enabled flag alone, so a button disabled by STARTUP stays
				// disabled until READY.
				if (m_status == BUSY) {
					if (m_cancelAction != null)
						m_action.setAction(m_cancelAction);
					if (stopIcon == null) {
						stopIcon = NSStrings.getImageIcon(splashClass, "/icons/stop.png");
					}
					if (stopIcon != null)
						m_action.setIcon(stopIcon);
					m_action.setToolTipText(NSStrings.get("Cancel", "default", "interrupt server command"));
		
					// Only the text is reset; the bar's value stays until updateProgressBar or
					// READY changes it.
					m_progress.setString("0%");
				}
		
				if (m_status == STARTUP){
					m_action.setEnabled(false);
				}
					
			}
		};
		SwingUtilities.invokeLater(r);
		
	}

	/**
	 * Values other than 0, 1 or 2 queue a Runnable that changes nothing.
	 */
	public synchronized void updateDataFetchStatus(int type) {

		final Class splashClass = this.getClass();
		
		Runnable r = new Thread() {
			
			public void run() {
		
				if (type == MEM_READ) {
					if (memoryIcon == null) {
						memoryIcon = NSStrings.getImageIcon(splashClass, "/icons/memory.png");
					}
					if (memoryIcon != null) {
						m_read_state.setIcon(memoryIcon);
					}
				}
		
				if (type == DISK_READ) {
					if (diskIcon == null) {
						diskIcon = NSStrings.getImageIcon(splashClass, "/icons/disk.png");
					}
					if (diskIcon != null) {
						m_read_state.setIcon(diskIcon);
					}
				}
		
				if (type == NSQueryStatus.DONE) {
					if (readyIcon == null) {
						readyIcon = NSStrings.getImageIcon(splashClass, "/icons/ready.png");
					}
					if (readyIcon != null) {
						m_read_state.setIcon(readyIcon);
					}
				}
			}
		};

		SwingUtilities.invokeLater(r);

	}

	
	public synchronized void updateProgressBar(int value) {
        // Values above 99 are dropped, so this method never shows 100%. For example, 42 sets the
        // value to 42 and the text to "42%".
        if (value > 99)
            return;
            
		
		final int amount = value;

		Runnable r = new Thread() {
			public void run() {
				m_progress.setValue(amount);
				m_progress.setString(amount + "%");
			}
		};
		SwingUtilities.invokeLater(r);
	}

	public JLabel getMessage() {
		return this.m_message;
	}

	public JLabel getAnswer() {
		return this.m_answers;
	}

	/**
	 * A count below 1 clears the label instead of showing zero. Otherwise getPlural picks the
	 * singular or plural pattern for the count, and MessageFormat fills it in. MessageFormat
	 * groups digits by locale, so 12345 becomes "12,345" in an English locale. A space and
	 * trafficString are then appended.
	 */
	public void setRecordsInfo(final long numSessions, final String trafficString) {
		
		Runnable r = new Thread() {
			public void run() {
				if (numSessions < 1) {
					m_answers.setText("");
				} else {
					String ns = MessageFormat.format(
						NSStrings.getPlural(
							"{0} session in current view", 
							"{0} sessions in current view", 
							numSessions, 
							"default", 
							""
						),
						numSessions
					);
					m_answers.setText(ns + " " + trafficString);					
				}
			}
		};
	
		SwingUtilities.invokeLater(r);
		
	}

	public void setMessage(final String s) {
		Runnable r = new Thread() {
			public void run() {
				m_message.setText(s);
			}
		};
		SwingUtilities.invokeLater(r);
		
	}

	/**
	 * This only drops the reference: the window is neither hidden nor disposed, and getSplash
	 * returns null afterwards.
	 */
	public void stop() {
		this.m_splash = null;
	}
}
