// Stand-in: a J2ME-style lcdui layer over android.graphics, written for this project.
// Displayable is the screen object the game extends.
package compat.lcdui;

public abstract class Displayable {

	/** Run by repaint(); the host view sets it (e.g. to postInvalidate). */
	public Runnable repaintHook;

	protected abstract void paint(Canvas g);

	public void keyPressed(int keyCode) {
	}

	public void keyReleased(int keyCode) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	public void showNotify() {
	}

	public void hideNotify() {
	}

	/**
	 * Fixed at 480 by 320 here; a J2ME Canvas reports its real display area.
	 */
	public int getWidth() {
		return 480;
	}

	public int getHeight() {
		return 320;
	}

	public void repaint() {
		Runnable hook = repaintHook;
		if (hook != null) {
			hook.run();
		}
	}

	/** Paints into target, undoing any clip saves afterwards. */
	public final void paintTo(android.graphics.Canvas target) {
		int save = target.getSaveCount();
		try {
			paint(new Canvas(target));
		} finally {
			target.restoreToCount(save);
		}
	}
}
