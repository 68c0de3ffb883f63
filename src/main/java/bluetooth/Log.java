package bluetooth;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Debug log: the latest lines and the latest value of each name, shown by Effects. Every line
 * also goes to System.out.
 */
public final class Log {
	private static final int MAX_LINES = 40;
	static final Vector lines = new Vector();
	static final Hashtable values = new Hashtable();

	public static synchronized void write(String tag, String text) {
		String line = tag + ":" + text;
		System.out.println(line);
		lines.addElement(line);
		// At most 40 lines are kept, so the 41st write drops the oldest one.
		if (lines.size() > MAX_LINES) {
			lines.removeElementAt(0);
		}
	}

	/**
	 * This does not take the Log lock, and a name keeps only its latest value.
	 */
	public static void setValue(String name, String value) {
		values.put(name, value);
	}
}
