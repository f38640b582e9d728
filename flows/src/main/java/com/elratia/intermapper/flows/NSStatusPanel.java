package com.elratia.intermapper.flows;

import com.elratia.intermapper.flows.text.NSStrings;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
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
		// One line: the progress bar, 100 wide and 0 high by preference, is stretched to the line's height.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEtchedBorder());
		add(dataFetchIcon);
		add(Box.createHorizontalStrut(4));
		add(message);
		add(Box.createHorizontalGlue());
		add(Box.createHorizontalStrut(4));
		add(answers);
		add(Box.createHorizontalStrut(4));
		add(progress);
		add(Box.createHorizontalStrut(4));
		m_serverState.setFont(message.getFont());
		add(m_serverState);
		add(info);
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
