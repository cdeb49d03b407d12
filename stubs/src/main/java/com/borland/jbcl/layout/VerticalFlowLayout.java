/*
 * Replacement for the vertical flow layout of the JBuilder class library, which no registry
 * serves. Only what the project calls: the no-argument constructor and setAlignment. Components are
 * stacked top to bottom at their preferred heights, each stretched to the container's width; the
 * alignment (0 top, 1 middle, 2 bottom) places the stack.
 */
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalFlowLayout implements LayoutManager {
	public static final int TOP = 0;
	public static final int MIDDLE = 1;
	public static final int BOTTOM = 2;

	private static final int GAP = 5;
	private int alignment = TOP;

	public VerticalFlowLayout() {
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	private Dimension size(Container parent, boolean preferred) {
		Insets in = parent.getInsets();
		int w = 0, h = GAP;
		for (Component c : parent.getComponents()) {
			if (!c.isVisible()) continue;
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			w = Math.max(w, d.width);
			h += d.height + GAP;
		}
		return new Dimension(w + 2 * GAP + in.left + in.right, h + in.top + in.bottom);
	}

	public Dimension preferredLayoutSize(Container parent) {
		return size(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return size(parent, false);
	}

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int width = parent.getWidth() - in.left - in.right - 2 * GAP;
		int free = parent.getHeight() - preferredLayoutSize(parent).height;
		int y = in.top + GAP + (alignment == MIDDLE ? free / 2 : alignment == BOTTOM ? free : 0);
		for (Component c : parent.getComponents()) {
			if (!c.isVisible()) continue;
			int h = c.getPreferredSize().height;
			c.setBounds(in.left + GAP, y, width, h);
			y += h + GAP;
		}
	}
}
