package net.welvora.mta.admin.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;

/**
 * An etched separator line through the middle of the panel, horizontal unless the properties say
 * vertical.
 */
public class SeparatorPanel extends Panel {
	private boolean blnVertical = false;

	public void setProperties(SeparatorPanelProperties p) {
		blnVertical = p.isVertical();
		repaint();
	}

	public Dimension getPreferredSize() {
		return new Dimension(4, 4);
	}

	public void paint(Graphics g) {
		int x = getWidth() / 2, y = getHeight() / 2;
		g.setColor(Color.gray);
		if (blnVertical)
			g.drawLine(x, 0, x, getHeight());
		else
			g.drawLine(0, y, getWidth(), y);
		g.setColor(Color.white);
		if (blnVertical)
			g.drawLine(x + 1, 0, x + 1, getHeight());
		else
			g.drawLine(0, y + 1, getWidth(), y + 1);
	}
}
