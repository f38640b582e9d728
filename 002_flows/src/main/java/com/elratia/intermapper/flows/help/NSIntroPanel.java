/*
 * Runs a setup wizard that steps the user through slides (intro, configure, firewall, exporter)
 * held in a CardLayout. The slide text is filled with the server IP and flow ports read from the
 * registry's configuration, and placeholders are used when a lookup throws. A one-second Swing
 * timer polls hasExporters, and once an exporter is seen (or the override flag is set) it shows a
 * freshly built "finished" slide. Next and Back follow the order in cardDeck, but each press
 * checks for exporters first and jumps to the finished slide if one exists. Cancel stops polling,
 * drops the registry and exporter references, and runs the caller's close action.
 */
package com.elratia.intermapper.flows.help;

import com.elratia.intermapper.flows.Configuration;
import com.elratia.intermapper.flows.NSConfigWindow;
import com.elratia.intermapper.flows.NSExporters;
import com.elratia.intermapper.flows.NSRegistry;
import com.elratia.intermapper.flows.WrappableEditorPane;
import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class NSIntroPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	NSRegistry m_reg;
	NSExporters m_exp;
	
	/**
	 * Name of the visible slide, written only by showSlide; getNext and getPrev start from it.
	 */
	String m_currentCard;
	JPanel m_mainPanel;
	private CardLayout m_cardLayout;
	/**
	 * Slide names in insertion order, which sets the Next/Back sequence; "finished" is never
	 * added, so navigation from it finds nothing.
	 */
	private Vector<String> cardDeck;
	
	/**
	 * When true, hasExporters reports true whatever m_exp holds; set by the "Simulate exporter"
	 * listener and by the demo in main.
	 */
	boolean override = false;
	JButton m_prev, m_next;
	
	public NSIntroPanel(NSRegistry reg, NSExporters exp, Action closeAction) {
		m_reg = reg;
		m_exp = exp;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		// Polls once a second until an exporter is seen, then shows the final slide
		final Timer updateTimer = new Timer(1000, null);
		// On a hit the listener stops the timer and detaches itself, so polling shows the finished
		// slide once; on a miss it restarts the one-second countdown.
		final ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (hasExporters()) {
					showFinished();
					
					updateTimer.stop();
					updateTimer.removeActionListener(this);
				} else {
					updateTimer.restart();
				}
			}
		};
		
		
		cardDeck = new Vector<String>();
		m_mainPanel = new JPanel();
		m_mainPanel.setBackground(Color.white);
		m_cardLayout = new CardLayout();
		m_mainPanel.setLayout(m_cardLayout);
		add(m_mainPanel);
		
		addPanel(getIntroPane(), "intro");
		addPanel(getConfigurePane(), "configure");
		addPanel(getCheckFirewallPane(), "firewall");
		addPanel(getCheckExporterPane(), "exporter");
		// Sets m_currentCard to "intro"; without it getNext would be given null, match nothing,
		// and Next would only disable itself.
		showSlide("intro");
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		final ButtonGroup bg = new ButtonGroup();
		m_next = new JButton(NSStrings.get("Next", "default", ""));
		m_next.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				showNext();
				return;
			}
		});
		m_prev = new JButton(NSStrings.get("Back", "default", ""));
		m_prev.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showPrev();
			}
		});
		// Back starts disabled because "intro" is first in the deck.
		m_prev.setEnabled(false);
		final JButton close = new JButton(NSStrings.get("Cancel", "default", ""));
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The timer may already have stopped and removed al after detecting an exporter,
				// so these calls are wrapped and failures ignored.
				try {
					updateTimer.stop();
					updateTimer.removeActionListener(al);
				} catch(Exception ee) {
					
				}
				// After destroy, m_exp is null, so hasExporters is false unless override is set.
				destroy();
				if (closeAction != null) {
					closeAction.actionPerformed(e);
				}
			}
		});
		bg.add(m_prev);
		bg.add(m_next);
		bg.add(close);
		
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.add(close);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(m_prev);
		buttonPanel.add(m_next);
		
		JButton sim = new JButton("Simulate exporter");
		sim.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				override = true;
			}
		});
		
		
		// Started only after m_next and m_prev exist, because a tick that finds an exporter calls
		// showFinished, which disables both buttons.
		updateTimer.addActionListener(al);
		updateTimer.start();
		
        setBackground(Color.WHITE);
        add(buttonPanel);
	}
	/**
	 * serverSelection is treated as 1-based: selection 1 returns list element 0. Any exception,
	 * such as a null registry (as in main) or selection 0 giving index -1, yields the "[SERVERIP]"
	 * placeholder.
	 */
	private String getServerIP() {
		try {
			NSConfigWindow confWindow = m_reg.getConfigWindow();
			Configuration conf = confWindow.getConf();
			Vector<String> v = conf.getIPList();
			return v.get(conf.getServerSelection() - 1);
		} catch(Exception e1) {
			return "[SERVERIP]";
		}
	}
	/**
	 * A null first exporter gives "EXPORTERIP" without brackets, while an exception (including a
	 * null m_exp) gives "[EXPORTERIP]".
	 */
	private String getExporterIP() {
		try {
			String exp = m_exp.getFirstExporter();
			if (exp != null) {
				return exp;
			} else {
				return "EXPORTERIP";
			}
		} catch(Exception e1) {
			return "[EXPORTERIP]";
		}
	}
	/**
	 * Same lookup pattern as getServerIP; a failure returns the fixed fallback string instead of
	 * the configured port.
	 */
	private String getNetflowPort() {
		try {
			NSConfigWindow confWindow = m_reg.getConfigWindow();
			Configuration conf = confWindow.getConf();
			return Integer.toString(conf.getNetflowPort());
		} catch(Exception e1) {
			return "2055"; 
		}
	}
	/**
	 * Reads the sFlow port the same way, with its own fallback string.
	 */
	private String getSFlowPort() {
		try {
			NSConfigWindow confWindow = m_reg.getConfigWindow();
			Configuration conf = confWindow.getConf();
			return Integer.toString(conf.getsFlowPort());
		} catch(Exception e1) {
			return "6343"; 
		}
	}
	
	private JPanel getIntroPane() {
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));
		JPanel leftPane = new JPanel();
		leftPane.setBackground(Color.WHITE);
		leftPane.add(getIconLabel("LOGO"));
		JPanel rightPane = new JPanel();
		rightPane.setBackground(Color.white);
		rightPane.setLayout(new BoxLayout(rightPane, BoxLayout.PAGE_AXIS));
		rightPane.add(getTitleLabel(NSStrings.get("Welcome to InterMapper Flows", "default", "")));
		rightPane.add(getTextLabel(NSStrings.get("InterMapper Flows provides a detailed analysis of your network's traffic.", "default", "")));
		Vector<String> vector = new Vector<String>();
		vector.add(NSStrings.get("Who are your top talkers and who are they talking to?", "default", ""));
		vector.add(NSStrings.get("What type of traffic is being sent and received?", "default", ""));
		vector.add(NSStrings.get("Who is hogging the bandwidth?", "default", ""));
		rightPane.add(getListLabel(vector));
		rightPane.add(getTextLabel(NSStrings.get("The next few screens will guide you through the installation steps.", "default", "")));
		
		pane.add(leftPane);
		pane.add(rightPane);
		return pane;
	}
	private JPanel getConfigurePane() {
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));
		JPanel leftPane = new JPanel();
		leftPane.setBackground(Color.WHITE);
		JPanel rightPane = new JPanel();
		rightPane.setBackground(Color.white);
		rightPane.setLayout(new BoxLayout(rightPane, BoxLayout.PAGE_AXIS));
		rightPane.add(getTitleLabel(NSStrings.get("How InterMapper Flows Works", "default", "")));
	
		// MessageFormat fills {0} with the server IP and {1} with the port; the port is already a
		// String, so 2055 stays "2055" rather than being grouped as "2,055".
		String text = NSStrings.get("You must configure your routers and switches to send NetFlow data to InterMapper Flows. Tell your Flow-capable device to export data to {0} port {1}.", "default", "");
		rightPane.add(getTextLabel(MessageFormat.format(text, getServerIP(), getNetflowPort())));
		rightPane.add(getIconLabel("/icons/flow_versions.png"));
		rightPane.add(getTextLabel(NSStrings.get("You can configure an sFlow exporter from the InterMapper Flows Settings window.", "default", "")));
		
		leftPane.add(getIconLabel("/icons/wrench.png"));
		pane.add(leftPane);
		pane.add(rightPane);
		return pane;
	}
	private JPanel getCheckFirewallPane() {
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));
		JPanel leftPane = new JPanel();
		leftPane.setBackground(Color.WHITE);
		JPanel rightPane = new JPanel();
		rightPane.setBackground(Color.white);
		rightPane.setLayout(new BoxLayout(rightPane, BoxLayout.PAGE_AXIS));
		rightPane.add(getTitleLabel(NSStrings.get("Check Your Firewall", "default", "")));
		
		rightPane.add(getTextLabel(MessageFormat.format(NSStrings.get("If you have configured a Flow Exporter to send flow data to {0} port {1}, the traffic is not yet arriving.", "default", ""), getServerIP(), getNetflowPort())));
		// The doubled apostrophe is MessageFormat's escape for one quote; a single quote would
		// open a quoted section and leave {0} unreplaced.
		String format = MessageFormat.format(NSStrings.get("Check this machine''s firewall software and make sure that UDP port {0} is permitted to receive incoming network traffic.", "default", ""), getNetflowPort());
		rightPane.add(getTextLabel(format));
		String text3 = NSStrings.get("For sFlow, check UDP port {0}.", "default", "");
		rightPane.add(getTextLabel(MessageFormat.format(text3, getSFlowPort())));

		leftPane.add(getIconLabel("/icons/firewall.png"));
		pane.add(leftPane);
		pane.add(rightPane);
		return pane;
	}
	private JPanel getCheckExporterPane() {
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));
		JPanel leftPane = new JPanel();
		leftPane.setBackground(Color.WHITE);
		JPanel rightPane = new JPanel();
		rightPane.setBackground(Color.white);
		rightPane.setLayout(new BoxLayout(rightPane, BoxLayout.PAGE_AXIS));
		rightPane.add(getTitleLabel(NSStrings.get("Recheck Your Exporter Settings", "default", "")));
		rightPane.add(getTextLabel(NSStrings.get("There are still no Flow packets arriving at InterMapper Flows.", "default", "")));
		
		rightPane.add(getTextLabel(MessageFormat.format(NSStrings.get("Check the settings of your Flow exporter. Verify that the Flow packets are being sent to {0} port {1}.", "default", ""), getServerIP(), getNetflowPort())));

		leftPane.add(getIconLabel("/icons/data_error.png"));
		pane.add(leftPane);
		pane.add(rightPane);
		return pane;
	}
	/**
	 * Built only when the finished slide is shown, so getExporterIP reports the exporter present
	 * at that moment rather than at construction.
	 */
	private JPanel getFinishedPane() {
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.LINE_AXIS));
		JPanel leftPane = new JPanel();
		leftPane.setBackground(Color.WHITE);
		leftPane.add(getIconLabel("LOGO"));
		JPanel rightPane = new JPanel();
		rightPane.setBackground(Color.white);
		rightPane.setLayout(new BoxLayout(rightPane, BoxLayout.PAGE_AXIS));
		rightPane.add(getTitleLabel(NSStrings.get("Finished!", "default", "")));
	
		rightPane.add(getTextLabel(MessageFormat.format(NSStrings.get("InterMapper Flows is now receiving flow data packets from {0}", "default", ""), getExporterIP())));
		rightPane.add(getTextLabel(NSStrings.get("NetFlow v9 must receive a template record before flow packets from this device may be analyzed. Depending on your exporter configuration, InterMapper Flows may not record flow data for 15-20 minutes.", "default", "")));
		
		pane.add(leftPane);
		pane.add(rightPane);
		return pane;
	}
	/**
	 * The second deriveFont keeps the bold style from the first and changes only the size to 16.
	 */
	private JLabel getTitleLabel(String title) {
		JLabel t = new JLabel(title);
		t.setFont( t.getFont().deriveFont(Font.BOLD));
		t.setFont( t.getFont().deriveFont(16.0f));
		return t;
	}
	private WrappableEditorPane getTextLabel(String text) {
		WrappableEditorPane t = new WrappableEditorPane(500, text,  m_reg);
		t.setFont( t.getFont().deriveFont(14.0f));
		return t;
	}
	/**
	 * Wraps the items in bold HTML, each prefixed with <br>; two items A and B give
	 * "<html><b><br>A</br><br>B</br></b></html>". Item strings are inserted as is, so any markup
	 * in them is rendered.
	 */
	private WrappableEditorPane getListLabel(Vector<String> list) {
		String text = "<html><b>";
		for (int i = 0; i < list.size(); i++) {
			text += "<br>" + list.get(i) + "</br>";
		}
		text += "</b></html>";
		WrappableEditorPane t = new WrappableEditorPane(500, text,  m_reg);
		return t;
	}
	
	/**
	 * Loads the given path (passed unchanged, e.g. "LOGO"), then falls back to the default icon if
	 * the result is null or loading throws. If the fallback is also null, the label is returned
	 * without an icon.
	 */
	private JLabel getIconLabel(String path) {
		JLabel l = new JLabel();
		try {
			ImageIcon icon = NSStrings.getImageIcon(getClass(), path);
			if (icon == null) {
				icon = NSStrings.getImageIcon(getClass(), "/icons/IMF_icon_80x100.png");
			}
			if (icon != null) {
				l.setIcon(icon);
			}
		} catch (Exception e){
			ImageIcon icon = NSStrings.getImageIcon(getClass(), "/icons/IMF_icon_80x100.png");
			if (icon != null) {
				l.setIcon(icon);
			}
		}
		return l;
	}
	/**
	 * Clears both references; afterwards the IP and port getters return their placeholders and
	 * hasExporters depends only on override.
	 */
	public void destroy() {
    	m_reg = null;
    	m_exp = null;
	}
	/**
	 * The name is both the CardLayout key and the deck entry, so panels must be added in the order
	 * Next should visit them.
	 */
	public void addPanel(JPanel panel, String name) {
		m_mainPanel.add(panel, name);
		cardDeck.add(name);
	}
	/**
	 * Matches case-insensitively and returns the following name. For example, "configure" gives
	 * "firewall", while "exporter" (last), "finished" or null gives null.
	 */
	public String getNext(String card) {
		for (int i = 0; i < cardDeck.size(); i++) {
			String c = cardDeck.get(i);
			if (c.equalsIgnoreCase(card)) {
				if (i >= cardDeck.size() - 1) {
					return null;
				} else {
					return cardDeck.get(i + 1);
				}
			}
		}
		return null;
	}
	/**
	 * Returns the name seen just before the first match: "firewall" gives "configure", and "intro"
	 * or an unknown name gives null.
	 */
	public String getPrev(String card) {
		String last = null;
		for (int i = 0; i < cardDeck.size(); i++) {
			String c = cardDeck.get(i);
			if (c.equalsIgnoreCase(card)) {
				return last;
			} else {
				last = c;
			}
		}
		return null;
	}
	/**
	 * The exporter check comes first, so any press jumps to the finished slide once data arrives.
	 * Moving from "firewall" to "exporter" disables Next, because exporter has no successor, and
	 * Back is re-enabled.
	 */
	public void showNext() {
		String next = getNext(m_currentCard);
		if (hasExporters()) {
			showFinished();
		} else if (next == null) {
			m_next.setEnabled(false);
		} else {
			if (getNext(next) == null) {
				m_next.setEnabled(false);
			}
			m_prev.setEnabled(true);
			showSlide(next);
		}
	}
	/**
	 * A null m_exp, as after destroy or in main, counts as having no exporters.
	 */
	private boolean hasExporters() {
		if (override) {
			return true;
		} else return !(m_exp == null || m_exp.hasNoExporters(false));
	}
	/**
	 * Mirror of showNext: moving from "configure" to "intro" disables Back and re-enables Next.
	 */
	public void showPrev() {
		String prev = getPrev(m_currentCard);
		if (hasExporters()) {
			showFinished();
		} else if (prev == null) {
			m_prev.setEnabled(false);
		} else {
			if (getPrev(prev) == null) {
				m_prev.setEnabled(false);
			}
			m_next.setEnabled(true);
			showSlide(prev);
		}
	}
	/**
	 * Each call adds a new pane under the name "finished" and disables both navigation buttons,
	 * leaving Cancel as the way out.
	 */
	private void showFinished() {
		String name = "finished";
		m_mainPanel.add(getFinishedPane(), name);
		m_next.setEnabled(false);
		m_prev.setEnabled(false);
		showSlide(name);
	}
	public void showSlide(String card) {
		m_cardLayout.show(m_mainPanel, card);
		m_currentCard = card;
	}
	
	/**
	 * Demo that passes a null registry and exporter, so slides show placeholders. Pressing FLOWS
	 * in the second frame sets override, and the timer switches to the finished slide within about
	 * a second.
	 */
	public static void main(String[] args) {
		final JFrame frame = new JFrame();
		Action exitAction = new AbstractAction() {
			private static final long serialVersionUID = 8927155085944729043L;
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.setVisible(false);
				frame.dispose();
				System.exit(0);
			}		
		};
		NSIntroPanel p = new NSIntroPanel(null, null, exitAction);
		frame.add(p);
		
		frame.pack();
		frame.setVisible(true);
		
		
		final JFrame frame2 = new JFrame();
		JPanel pan = new JPanel();
		JButton b = new JButton("FLOWS");
		b.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				p.override = true;
			}
		});
		pan.add(b);
		frame2.add(pan);
		frame2.pack();
		frame2.setVisible(true);
	}

}
