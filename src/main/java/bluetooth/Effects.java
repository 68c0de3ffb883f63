/*
 * Draws Log's named values and then its recent lines as green monospace text over a black
 * full-screen fill, and only while open. All of its state is static. Because paint both reads the
 * held-key mask and moves scroll, scrolling advances one row per painted frame.
 */
package bluetooth;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Hidden debug console over Log. enable unlocks it, toggle opens and closes it once unlocked,
 * and while it is open up and down scroll its rows.
 */
public final class Effects {
	private static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static boolean enabled;
	private static boolean open;
	/**
	 * Held game actions as bits 1 << action; keyPressed replaces the whole mask, while keyReleased
	 * clears only the given bits.
	 */
	private static int keys;
	private static int scroll;

	public static void enable() {
		enabled = true;
	}

	public static void toggle() {
		if (enabled) {
			open = !open;
		}
	}

	public static boolean isOpen() {
		return open;
	}

	public static void keyPressed(int keyMask) {
		keys = keyMask;
	}

	public static void keyReleased(int keyBits) {
		keys &= ~keyBits;
	}

	// the values first, then the lines, oldest first
	static Vector rows() {
		Vector rows = new Vector();
		// A Hashtable gives its keys in no fixed order, so the value rows may come in any order.
		Enumeration names = Log.values.keys();
		while (names.hasMoreElements()) {
			Object name = names.nextElement();
			rows.addElement(name + "=" + Log.values.get(name));
		}
		// Log.write is static synchronized, so holding Log.class keeps lines from changing while
		// they are copied.
		synchronized (Log.class) {
			for (int i = 0; i < Log.lines.size(); i++) {
				rows.addElement(Log.lines.elementAt(i));
			}
		}
		return rows;
	}

	public static void paint(Graphics g) {
		if (!open) {
			return;
		}
		Vector rows = rows();
		// UP wins over DOWN. Scroll stops at the last row: with 3 rows it never passes 2.
		if ((keys & (1 << Canvas.UP)) != 0 && scroll > 0) {
			scroll--;
		} else if ((keys & (1 << Canvas.DOWN)) != 0 && scroll < rows.size() - 1) {
			scroll++;
		}
		g.setClip(0, 0, setup.Layout.screenWidth, setup.Layout.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, setup.Layout.screenWidth, setup.Layout.screenHeight);
		g.setColor(0x00FF00);
		g.setFont(font);
		for (int i = scroll, y = 0; i < rows.size() && y < setup.Layout.screenHeight; i++, y += font.getHeight()) {
			g.drawString(rows.elementAt(i).toString(), 0, y, Graphics.LEFT | Graphics.TOP);
		}
	}
}
