package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * The status bar along the bottom of the main panel: the query's message, data-fetch icon,
 * progress bar and answer count, the server state and the version label.
 */
public class NSStatusPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private JLabel m_serverState = new JLabel();

	public NSStatusPanel(JProgressBar progress, JLabel info, JLabel message, JLabel dataFetchIcon, JLabel answers) {
		super(new BorderLayout());
		setBorder(BorderFactory.createEtchedBorder());
		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		left.add(dataFetchIcon);
		left.add(message);
		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		right.add(answers);
		right.add(progress);
		right.add(m_serverState);
		right.add(info);
		add(left, BorderLayout.CENTER);
		add(right, BorderLayout.EAST);
		setServerState(SessionComm.STATE_NOMINAL, "");
	}

	/**
	 * Shows the server state code (SessionComm.STATE_NOMINAL to STATE_DOWN) as the icon the
	 * exporters table uses for the same condition, with the server's message as its tooltip.
	 */
	public void setServerState(int code, String message) {
		String icon;
		if (code >= SessionComm.STATE_DOWN) {
			icon = "/icons/serverdown.png";
		} else if (code >= SessionComm.STATE_ERROR) {
			icon = "/icons/servererror.png";
		} else if (code >= SessionComm.STATE_WARNING) {
			icon = "/icons/serverwarning.png";
		} else {
			icon = "/icons/ready.png";
		}
		m_serverState.setIcon(NSStrings.getImageIcon(getClass(), icon));
		m_serverState.setText(code >= SessionComm.STATE_WARNING ? message : "");
		m_serverState.setToolTipText(message == null || message.isEmpty()
				? NSStrings.get("Server State", "default", "") : message);
	}
}
