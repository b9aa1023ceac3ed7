/*
 * Base for the game host: the activity calls the three lifecycle methods, and the host sets
 * resumed and, once it is done, finishes the activity.
 */
package com.mr.mssjlrs.sikai;

/**
 * A MIDlet-like host: the activity drives its life through onStart, onPause and onDestroy, and
 * the host reports back through notifyResumed and notifyDestroyed.
 */
public abstract class ScreenBuffer {

	public boolean resumed;

	public abstract void onStart();

	public abstract void onPause();

	public abstract void onDestroy();

	public final void notifyResumed() {
		resumed = true;
	}

	/** The host is done: the activity that runs it finishes. */
	public final void notifyDestroyed() {
		resumed = false;
		// The isFinishing check keeps a second call from finishing the activity again.
		if (MSSJLRS_SiKai.activity != null && !MSSJLRS_SiKai.activity.isFinishing()) {
			MSSJLRS_SiKai.activity.finish();
		}
	}
}
