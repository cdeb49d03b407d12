/*
 * A read-only text area, white with a small Courier font, that passes each key press to an
 * optional string callback as the decimal key code, so the A key arrives as "65". It also stores
 * four double area limits and a body string that callers set and read back, and the code here does
 * nothing else with them.
 */
package kmi.guiutil;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

import kmi.tools.StringCallback;

public class KTextPanel extends JTextArea {
	/**
	 * The limits start at 0 to 650 across and 0 to 750 down, and setLinearAreaLimits replaces all
	 * four together.
	 */
	double _left = 0, _top = 0, _right = 650, _bottom = 750;
	Color _backgroundColor = null;
	String _titleText = null;
	String _bodyText = null;
	int wLeft = 0, wTop = 0;
	int wBottom = 0, wRight = 0;
	StringCallback _keyPressCallback = null, _mouseClickCallback = null;

	public KTextPanel() {
		setBackground(Color.white);
		setFont(new Font("Courier", Font.PLAIN, 10));
		setEditable(false);
		addKeyListener(new KTextPanel.keyboardInputHandler(this));
	}

	public void change_font(String font_name, int font_style, int font_size) {
		setFont(new Font(font_name, font_style, font_size));
	}

	public void setLinearAreaLimits(double left, double top, double right,
			double bottom) {
		_left = left;
		_top = top;
		_right = right;
		_bottom = bottom;
	}

	public double getLeft() {
		return _left;
	}

	public double getRight() {
		return _right;
	}

	public double getTop() {
		return _top;
	}

	public double getBottom() {
		return _bottom;
	}

	public void setBody(String body) {
		_bodyText = body;
	}

	public String getBody() {
		return _bodyText;
	}

	public void setKeyPressCallback(StringCallback scb) {
		_keyPressCallback = scb;
	}

	/**
	 * Static nested handler that holds its own reference to the panel, because it cannot reach the
	 * panel's fields any other way.
	 */
	static class keyboardInputHandler extends KeyAdapter {
		private final KTextPanel panel;

		keyboardInputHandler(KTextPanel panel) {
			this.panel = panel;
		}

		public void keyPressed(KeyEvent e) {
			if (panel._keyPressCallback != null) {
				panel._keyPressCallback.handle("" + e.getKeyCode());
			}
			// The event is consumed even when no callback is set, so later handling of it is
			// skipped.
			e.consume();
		}
	}
}
