// Stand-in: a J2ME-style lcdui layer over android.graphics, written for this project.
// Display tracks the current Displayable of one host object.
package compat.lcdui;

import java.util.Map;
import java.util.WeakHashMap;

public class Display {

	private static final Map<Object, Display> DISPLAYS = new WeakHashMap<>();

	private Displayable current;

	private Display() {
	}

	/** One Display per host object. */
	public static synchronized Display getDisplay(Object host) {
		Display d = DISPLAYS.get(host);
		if (d == null) {
			d = new Display();
			DISPLAYS.put(host, d);
		}
		return d;
	}

	/** Calls hideNotify on the old Displayable and showNotify on the one shown, even when it stays. */
	public void setCurrent(Displayable d) {
		Displayable old = current;
		current = d;
		if (old != null && old != d) {
			old.hideNotify();
		}
		if (d != null) {
			d.showNotify();
		}
	}

	public Displayable getCurrent() {
		return current;
	}
}
