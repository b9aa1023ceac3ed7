package com.mellario.fsutil.cmmn;

/** Base thread with synchronized active and paused flags. */
public abstract class StoppableThread extends Thread {

	// Active flag, read and written under the object lock.
	private boolean active = false;

	// Paused flag, read and written under the object lock.
	private boolean paused = false;

	private synchronized boolean isPaused() {
		return this.paused;
	}

	private synchronized void setPaused(boolean pVal) {
		this.paused = pVal;
	}

	/** Sets the active flag. */
	public final synchronized void setActive(boolean pVal) {
		this.active = pVal;
	}

	/**
	 * Synchronized so that a flag written by one thread is seen by another without needing a
	 * volatile field.
	 */
	public final synchronized boolean isActive() {
		return active;
	}

}
