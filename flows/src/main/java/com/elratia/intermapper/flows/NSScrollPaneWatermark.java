package com.elratia.intermapper.flows;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JViewport;

/**
 * A viewport that paints its background colour and a badge image behind its view, in the view's
 * lower right corner.
 */
public class NSScrollPaneWatermark extends JViewport {
	private static final long serialVersionUID = 1L;

	private BufferedImage m_badge = null;

	public void setForegroundBadge(URL url) throws IOException {
		m_badge = ImageIO.read(url);
		repaint();
	}

	@Override
	public void setView(Component view) {
		// The view is see-through, so the badge painted here shows behind it.
		if (view instanceof JComponent) {
			((JComponent) view).setOpaque(false);
		}
		super.setView(view);
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (m_badge != null) {
			g.drawImage(m_badge, getWidth() - m_badge.getWidth() - 10, getHeight() - m_badge.getHeight() - 10, null);
		}
	}
}
