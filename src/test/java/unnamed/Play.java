/*
 * Builds the MSSJLRS_SiKai activity with Robolectric and feeds it keys, touches and dialog text as
 * a player would. Every input call ends in frames, which idles the main looper and polls
 * Game.frameCounter, so each call returns only after the game has run on. Fluent returns let tests
 * chain steps such as play.pick(2).key("LEFT"). The controller field is the driver's only state:
 * restart replaces it, and the driver never resets the game's static fields. run maps one text
 * command onto these methods for Start.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.mr.mssjlrs.sikai.MSSJLRS_SiKai;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a player would: keys, touches, waits on the game's own frames, shots. */
final class Play {
	/**
	 * The activity under test. start replaces it, and activity() reads whichever controller is
	 * current.
	 */
	private ActivityController<MSSJLRS_SiKai> controller;

	Play() {
		start();
	}

	private void start() {
		// setup() takes the activity through create, start, resume and into view, so it is on
		// screen once the constructor returns.
		controller = Robolectric.buildActivity(MSSJLRS_SiKai.class).setup();
	}

	MSSJLRS_SiKai activity() {
		return controller.get();
	}

	/** Waits until the game's loop has run n more frames. */
	Play frames(int n) {
		// The target is n frames past the current count. The deadline is 60 s plus 200 ms per
		// frame, so frames(30) gives up after 66 s. A finishing activity also ends the wait.
		// Nothing is thrown on timeout, so callers must check the state they expect.
		int target = Game.frameCounter + n;
		long end = System.currentTimeMillis() + 60000 + n * 200L;
		while (Game.frameCounter < target && System.currentTimeMillis() < end && !activity().isFinishing()) {
			// Idling runs whatever is posted to the main thread, and the 5 ms sleep gives other
			// threads time to advance the counter.
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(5);
		}
		// A last idle after taking the lock runs anything that the finished frame posted to the
		// main thread.
		synchronized (Game.class) {
			// the frame just started has run to its end
		}
		shadowOf(Looper.getMainLooper()).idle();
		return this;
	}

	/** Waits until the mode is reached, at most the given number of frames. */
	Play until(int mode, int maxFrames) {
		// Steps one frame at a time so it stops as soon as stateCode equals mode. It returns
		// silently after maxFrames, so until(4, 100) spends at most 100 single frames.
		for (int i = 0; i < maxFrames && Game.stateCode != mode; i++) {
			frames(1);
		}
		return this;
	}

	/**
	 * FIRE is the D-pad centre, SOFT_LEFT is MENU and SOFT_RIGHT is BACK. Any other name must
	 * parse as an integer: "7" gives KEYCODE_0 + 7, which is KEYCODE_7, and a non-number throws
	 * NumberFormatException.
	 */
	private static int keyCode(String name) {
		switch (name) {
		case "UP": return KeyEvent.KEYCODE_DPAD_UP;
		case "DOWN": return KeyEvent.KEYCODE_DPAD_DOWN;
		case "LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
		case "RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT;
		case "FIRE": return KeyEvent.KEYCODE_DPAD_CENTER;
		case "SOFT_LEFT": return KeyEvent.KEYCODE_MENU;
		case "SOFT_RIGHT": return KeyEvent.KEYCODE_BACK;
		case "STAR": return KeyEvent.KEYCODE_STAR;
		case "POUND": return KeyEvent.KEYCODE_POUND;
		default: return KeyEvent.KEYCODE_0 + Integer.parseInt(name);
		}
	}

	Play hold(String name) {
		// One frame follows each key change, so the game's loop sees the key held before a release
		// can come.
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode(name)));
		return frames(1);
	}

	Play release(String name) {
		activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode(name)));
		return frames(1);
	}

	Play key(String name) {
		// A full press costs two frames: down plus one frame, then up plus one frame.
		return hold(name).release(name);
	}

	private Play touchEvent(int action, int x, int y) {
		// The game's view is the first child of the content frame. Coordinates are given in the
		// game's 480x320 space and scaled to the view's size, so x=240 on a 960-pixel-wide view
		// lands at 480.
		View view = activity().getWindow().getDecorView().findViewById(android.R.id.content);
		view = ((android.view.ViewGroup) view).getChildAt(0);
		float vx = x * view.getWidth() / 480f;
		float vy = y * view.getHeight() / 320f;
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, and the event goes straight to the view. Two
		// frames follow so the game can act on it.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, vx, vy, 0));
		return frames(2);
	}

	Play press(int x, int y) {
		return touchEvent(MotionEvent.ACTION_DOWN, x, y);
	}

	Play drag(int x, int y) {
		return touchEvent(MotionEvent.ACTION_MOVE, x, y);
	}

	Play lift() {
		// Takes no coordinates and lifts at DPadController.touchPoint, so the release lands where
		// the game holds the last touch.
		return touchEvent(MotionEvent.ACTION_UP, DPadController.touchPoint.posX, DPadController.touchPoint.posY);
	}

	Play touch(int x, int y) {
		return press(x, y).lift();
	}

	/** Types into the dialog on screen and presses its button. */
	Play type(String text) {
		// Waits two frames for the dialog, takes the latest one Robolectric recorded, fills its
		// first EditText and clicks the positive button. A dialog that is not an AlertDialog fails
		// the cast, and one without an EditText fails on the null field.
		frames(2);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText field = findEdit(dialog.getWindow().getDecorView());
		field.setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return frames(2);
	}

	/**
	 * Depth-first search of the view tree that returns the first EditText in child order, or null
	 * when there is none.
	 */
	static EditText findEdit(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = findEdit(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The activity destroyed and a new one started in the same process. */
	Play restart() {
		// The old activity is paused, stopped and destroyed before a new one is set up. The JVM,
		// and with it the game's static fields and the shared preferences, stays the same, which
		// SaveTest and the text-mode test rely on.
		close();
		start();
		return frames(2);
	}

	ActivityController<MSSJLRS_SiKai> controller() {
		return controller;
	}

	void close() {
		// Takes the activity through pause, stop and destroy in that order.
		controller.pause().stop().destroy();
	}

	/** A new game from the main menu, on easy, until level 1 plays. */
	Play newGame() {
		// pick(0) opens the difficulty chooser, the first FIRE takes the easy difficulty and the
		// second confirms. It then waits up to 200 frames for stateCode 4.
		return pick(0).key("FIRE").key("FIRE").until(4, 200);
	}

	/** From the main menu, moves to item n with DOWN and picks it with FIRE. */
	Play pick(int n) {
		// Waits up to 300 frames for stateCode 2 first. The DOWN loop has no other exit, so n must
		// be an item the menu can select.
		until(2, 300);
		while (GameStateManager.selectedIndex != n) {
			key("DOWN");
		}
		return key("FIRE");
	}

	Bitmap shot(String name) throws java.io.IOException {
		// Copies the screen under the Game.class lock, so no frame draws into it mid-copy. A
		// non-null name also writes the copy as a PNG under target/start, while null only returns
		// it.
		Bitmap copy;
		synchronized (Game.class) {
			copy = Game.getScreen().getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		}
		if (name != null) {
			File file = new File("target/start/" + name + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				copy.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		return copy;
	}

	String status() {
		// One log line for Start. The level is counted from 1, and stats[4] and stats[6] are shown
		// as health and energy. Only actors listed in enemyIds that exist and are not removed are
		// counted. attrs 8, 9 and 3 are shown as position and state. '-' or nothing stands in for
		// a missing player.
		BattleUnit p = Game.player;
		int enemies = 0;
		for (int i = 0; i < Game.enemyCount; i++) {
			SceneActor a = Game.actors[Game.enemyIds[i]];
			enemies += a != null && !a.removed ? 1 : 0;
		}
		return "mode=" + Game.stateCode + " menu=" + GameStateManager.currentState + " selected=" + GameStateManager.selectedIndex
				+ " option=" + GameStateManager.optionIndex + " level=" + (Game.levelIndex + 1)
				+ " health=" + (p == null || p.stats == null ? "-" : String.valueOf(p.stats[4]))
				+ " energy=" + (p == null || p.stats == null ? "-" : String.valueOf(p.stats[6]))
				+ " lives=" + Game.lives + " enemies=" + enemies + (p == null ? "" : " at=" + p.attrs[8] + "," + p.attrs[9] + " state=" + p.attrs[3]);
	}

	/** Runs one command line of the start's input. */
	void run(String line) throws Exception {
		// Splits the line into a command word and the rest; shot takes the rest as a file name.
		// touch, press and drag need two integers in game coordinates, so "touch 240 118" touches
		// (240,118). An unknown word throws IllegalArgumentException.
		String[] w = line.trim().split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		String[] xy = arg.split("\\s+");
		switch (w[0]) {
		case "key": key(arg); break;
		case "hold": hold(arg); break;
		case "release": release(arg); break;
		case "touch": touch(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])); break;
		case "press": press(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])); break;
		case "drag": drag(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])); break;
		case "lift": lift(); break;
		case "wait": frames(Integer.parseInt(arg)); break;
		case "type": type(arg); break;
		case "restart": restart(); break;
		case "shot": shot(arg); break;
		default: throw new IllegalArgumentException("unknown command: " + line);
		}
	}
}
