package kmi.guiutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.Hashtable;

/**
 * Layout that keeps the bounds its components had when the container was first laid out, and
 * stretches them (with their fonts) in proportion when the container is resized. The scales are
 * in thousandths, as StretchyComponent reads them.
 */
public class StretchyLayout implements LayoutManager {
	int scaleX = 1000;
	int scaleY = 1000;

	private Hashtable comps = new Hashtable();
	private Dimension origSize = null;

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		comps.remove(comp);
	}

	public Dimension preferredLayoutSize(Container parent) {
		return origSize != null ? new Dimension(origSize) : parent.getSize();
	}

	public Dimension minimumLayoutSize(Container parent) {
		return new Dimension(1, 1);
	}

	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		int availW = Math.max(1, parent.getWidth() - in.left - in.right);
		int availH = Math.max(1, parent.getHeight() - in.top - in.bottom);
		if (origSize == null) origSize = new Dimension(availW, availH);
		scaleX = availW * 1000 / origSize.width;
		scaleY = availH * 1000 / origSize.height;
		for (Component c : parent.getComponents()) {
			StretchyComponent sc = (StretchyComponent)comps.get(c);
			if (sc == null) {
				// First seen: its current bounds are its bounds at the original size.
				sc = new StretchyComponent(c);
				comps.put(c, sc);
			}
			sc.resize(this);
		}
	}
}
