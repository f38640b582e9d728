package com.elratia.intermapper.flows;

import java.awt.Dimension;
import java.awt.Insets;
import java.net.URISyntaxException;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.View;

/**
 * A read-only HTML pane fixed to a width, whose preferred height follows its wrapped text. Given
 * a registry, its links open through the main panel's handleURL, as the settings window's text
 * panes do.
 */
public class WrappableEditorPane extends JEditorPane {
	private static final long serialVersionUID = 1L;

	private int m_width;

	public WrappableEditorPane(int width, String text, NSRegistry reg) {
		super("text/html", text);
		m_width = width;
		setEditable(false);
		if (reg != null) {
			addHyperlinkListener(event -> {
				if (reg.getMain() != null && reg.getMain().canHandleURL()
						&& event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						reg.getMain().handleURL(event.getURL().toURI());
					} catch (URISyntaxException e) {
						// ignored
					}
				}
			});
		}
	}

	@Override
	public Dimension getPreferredSize() {
		// Laying the text out at the fixed width gives the height the wrapped lines need.
		View root = getUI().getRootView(this);
		Insets in = getInsets();
		root.setSize(m_width - in.left - in.right, Integer.MAX_VALUE);
		return new Dimension(m_width, (int) Math.ceil(root.getPreferredSpan(View.Y_AXIS)) + in.top + in.bottom);
	}
}
