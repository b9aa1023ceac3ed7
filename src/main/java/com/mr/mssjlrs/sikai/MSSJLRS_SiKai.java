/*
 * Runs the game inside an Android activity: GameHost is made on creation and is started, paused
 * and destroyed along with the activity. A single custom view paints whatever Displayable the
 * host's Display currently shows, and it forwards touches and keys to that Displayable. All
 * drawing happens in a fixed 480×320 space that the view scales to its real size, and touch points
 * are scaled back the same way. Other code reaches the activity through the static field, so that
 * field is usable only between onCreate and onDestroy.
 */
package com.mr.mssjlrs.sikai;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.mellario.pay.sdk.SkyPayCheckService;

import compat.lcdui.Display;
import compat.lcdui.Displayable;
import unnamed.GameHost;

/**
 * The launcher: runs GameHost, shows its current displayable full screen and hands it the keys
 * and touches.
 */
public class MSSJLRS_SiKai extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance, so a
	 * newer activity keeps its reference when an older one is destroyed after it.
	 */
	public static MSSJLRS_SiKai activity;
	private GameHost host;
	private View screen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		screen = new View(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				Displayable current = current();
				if (current != null) {
					canvas.save();
					// Scales the fixed 480×320 game canvas to the view, so a 960×640 view gives a
					// factor of 2 on both axes.
					canvas.scale(getWidth() / 480f, getHeight() / 320f);
					current.paintTo(canvas);
					canvas.restore();
				}
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				Displayable current = current();
				// A zero width means the view has not been laid out yet, and the scaling below
				// would divide by it.
				if (current == null || getWidth() == 0) {
					return false;
				}
				// Maps view pixels back to game pixels, the inverse of onDraw's scale: a touch at
				// x 480 on a 960-wide view reaches the game as 240.
				int x = (int) (event.getX() * 480 / getWidth());
				int y = (int) (event.getY() * 320 / getHeight());
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					current.pointerPressed(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					current.pointerDragged(x, y);
					break;
				case MotionEvent.ACTION_UP:
				// A cancelled gesture counts as a release, so the game never keeps a press that
				// gets no up event.
				case MotionEvent.ACTION_CANCEL:
					current.pointerReleased(x, y);
					break;
				}
				return true;
			}
		};
		screen.setFocusable(true);
		setContentView(screen);
		host = new GameHost();
	}

	private Displayable current() {
		return host == null ? null : Display.getDisplay(host).getCurrent();
	}

	/** The host starts, or starts again after a pause, whenever the activity comes to the front. */
	@Override
	protected void onResume() {
		super.onResume();
		host.onStart();
		Displayable current = current();
		if (current != null) {
			// postInvalidate lets the game's own threads ask for a redraw without touching the
			// view off the UI thread.
			current.repaintHook = screen::postInvalidate;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		host.onPause();
	}

	@Override
	protected void onDestroy() {
		host.onDestroy();
		host = null;
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}

	/** Starts the pay plugin check once the host runs. */
	public static void onHostStarted() {
		activity.startService(new Intent(activity, SkyPayCheckService.class));
	}

	public static void onHostResumed() {
		activity.screen.requestFocus();
	}

	/** Phone keys as the game numbers them: 1-4 arrows, 5 fire, 6 and 7 the soft keys. */
	static int gameKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP: return 1;
		case KeyEvent.KEYCODE_DPAD_DOWN: return 2;
		case KeyEvent.KEYCODE_DPAD_LEFT: return 3;
		case KeyEvent.KEYCODE_DPAD_RIGHT: return 4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER: return 5;
		case KeyEvent.KEYCODE_MENU: return 6;
		case KeyEvent.KEYCODE_BACK: return 7;
		case KeyEvent.KEYCODE_STAR: return 42;
		case KeyEvent.KEYCODE_POUND: return 35;
		default:
			// Digit keys map to their character codes, so KEYCODE_5 gives '5' (53). Any other
			// unmapped key gives 0, which the key handlers pass back to the system.
			return keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 ? '0' + keyCode - KeyEvent.KEYCODE_0 : 0;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int key = gameKey(keyCode);
		if (key == 0 || current() == null) {
			return super.onKeyDown(keyCode, event);
		}
		// Only the first event of a held key goes to the game, so auto-repeat never presses the
		// key again, while onKeyUp still delivers the one release.
		if (event.getRepeatCount() == 0) {
			current().keyPressed(key);
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int key = gameKey(keyCode);
		if (key == 0 || current() == null) {
			return super.onKeyUp(keyCode, event);
		}
		current().keyReleased(key);
		return true;
	}
}
