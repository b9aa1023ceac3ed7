/*
 * Holds the whole game as static state behind one Displayable. A start-up load fills in menus,
 * fonts and tables step by step. After that, a frame thread runs runFrame every frameDelay ms,
 * which updates the current mode and draws into an off-screen 480×320 image that paint copies out.
 * runFrame, setMode, pause and paint all lock Game.class, so a frame is never copied half drawn
 * and a mode change never lands inside a tick. In play, readLevel builds actors in id-indexed
 * arrays, updateLevel ticks them and runs the active trigger, and placeActors files them into the
 * tile map's cell slots for painting.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.mellario.fsutil.cmmn.StoppableThread;
import com.mr.mssjlrs.sikai.MSSJLRS_SiKai;

import compat.lcdui.Canvas;
import compat.lcdui.Displayable;
import compat.lcdui.Image;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import media.audio.SoundManager;

/**
 * The game's screen and its static state: the modes, the frame loop, the menus' share of the
 * work, the saved progress and the level. stateCode is the mode: 0 loading, 1 out of lives (the
 * nickname is asked), 2 main menu, 4 playing, 6 paused, 21 nickname entered.
 */
public final class Game extends Displayable {

	// ---- life and loop ----
	public static byte stateCode;
	public static boolean paused;
	/**
	 * volatile because loadStep advances it on the loading thread while the frame thread reads it
	 * for the loading bar.
	 */
	public static volatile int loadProgress;
	public static long frameDelay = 70L;
	public static int frameCounter;
	public static boolean timerActive;
	public static boolean timerPaused;
	/**
	 * Holds a start time in ms while the timer runs, and the elapsed ms once pauseLevel sets
	 * timerPaused.
	 */
	public static long timerStart;
	private static StoppableThread frameThread;
	/** The frames are drawn here by the frame thread; paint only copies it out. */
	private static final Image screen = Image.createImage(480, 320);
	private static final Canvas screenGraphics = screen.getGraphics();
	private static final UpdateTask updateTask = new UpdateTask();

	// ---- menus ----
	public static boolean modeSelectOpen;
	public static boolean menuFocused = true;
	public static boolean hardMode;
	/**
	 * Each rect is {x, y, width, height} in game pixels; pointerPressed hit-tests them and
	 * drawMenu centres each item's art inside its rect.
	 */
	public static int[][] menuRects = new int[7][];
	private static Image[] menuImages = new Image[7];
	private static Image menuBackground;
	public static Image[] menuSelectedImages = new Image[7];
	public static Image[] menuActiveImages = new Image[7];
	public static int[][] pauseRects = new int[4][];
	public static Image[] pauseImages = new Image[5];
	public static Image[] pauseSelectedImages = new Image[5];
	public static Image pauseBackground;
	public static Image fontImage;
	public static byte dialogStyle = 3;
	public static byte deviceType;
	public static boolean soundOn = true;
	public static String currentMap;
	public static String currentScene;

	// ---- text: textMode draws with GlyphFont, else useSystemFont draws with font.bin ----
	public static boolean textMode;
	public static boolean useSystemFont;
	public static GameCounter systemFont;
	public static GlyphFont currentFont;
	private static final GlyphFont[] fonts = new GlyphFont[5];
	private static final int[] fontColors = {0xffffff, 0xffffff, 0xffe060, 0xa0a8c0, 0xffff00};

	// ---- progress and ranking ----
	public static int saveLevel;
	public static int lives = 5;
	public static int score;
	public static boolean[] levelsUnlocked = new boolean[6];
	/**
	 * scores and scoreNames are parallel arrays, best first, rebuilt from preferences by
	 * loadScores.
	 */
	public static int[] scores = new int[0];
	static String[] scoreNames = new String[0];
	public static DigitPacket scoreDigits;
	public static String nickname;
	public static boolean nicknameDialogOpen;

	// ---- resources of res.bin: a sheet per group, and the sprites they draw ----
	public static SpriteSheet[] resourceData = new SpriteSheet[2];
	public static SavedState[] resourceSprites = new SavedState[64];
	public static int resourceGroup;
	private static long loadingStart;
	private static int loadingMillis;

	public Game() {
		stateCode = 0;
		loadProgress = 0;
		// The constructor only resets the mode and progress; GameLoopThread then drives loadStep
		// until loading ends.
		new GameLoopThread().start();
	}

	/** One frame: the frame thread runs it through UpdateTask. */
	static synchronized void runFrame() {
		frameCounter++;
		// Mode 0 has no case here: only the loading bar is drawn while loadStep runs on its own
		// thread.
		switch (stateCode) {
		case 1:
			// The flag keeps each later frame from posting another dialog while the first one is
			// still pending on the UI thread.
			if (!nicknameDialogOpen) {
				nicknameDialogOpen = true;
				MSSJLRS_SiKai.activity.runOnUiThread(new NicknameDialogTask());
			}
			break;
		case 2:
		case 6:
			updateMenu();
			break;
		case 4:
			updateLevel();
			break;
		case 21:
			// Mode 21 lasts one frame: the score is ranked and the game returns to the main menu.
			addScore(nickname, score);
			setMode((byte) 2);
			break;
		}
		// Drawing happens every frame in every mode, so the off-screen image always holds the
		// latest state.
		paintFrame(screenGraphics);
	}

	/** Starts the frame thread unless one runs: RestartTask runs it whenever the game shows. */
	static void startFrameThread() {
		// Callers may ask more than once; an active thread is kept, so two loops never tick the
		// game at the same time.
		if (frameThread != null && frameThread.isActive()) {
			return;
		}
		frameThread = new StoppableThread() {
			@Override
			public void run() {
				while (isActive()) {
					long start = System.currentTimeMillis();
					updateTask.run();
					GameHost.gameScene.repaint();
					// Fixed-rate loop with frameDelay 70: a tick that took 30 ms sleeps 40, and
					// one that took 90 ms still sleeps 1 ms so the thread yields.
					long rest = frameDelay - (System.currentTimeMillis() - start);
					try {
						Thread.sleep(rest > 0 ? rest : 1);
					} catch (InterruptedException e) {
						// An interrupt ends this thread's loop.
						return;
					}
				}
			}
		};
		frameThread.setActive(true);
		frameThread.start();
	}

	@Override
	public void showNotify() {
		new RestartTask().run();
	}

	/** The host pauses: frames stop, and a level in play opens the pause menu. */
	public static synchronized void pause() {
		if (frameThread != null) {
			// Clearing the flag lets the running loop finish its current tick and then exit;
			// nothing waits for the thread to end.
			frameThread.setActive(false);
		}
		if (stateCode == 4) {
			// Only mode 4 turns a pause into the pause menu; the menus just stop ticking.
			pauseLevel();
		}
	}

	private static void pauseLevel() {
		if (timerActive) {
			// Turns the start time into elapsed ms so the paused span is not counted: started at
			// 1000 and paused at 5000 leaves 4000.
			timerStart = System.currentTimeMillis() - timerStart;
			timerPaused = true;
		}
		paused = true;
		// The pause menu always opens on its first option, with no return confirmation pending.
		GameStateManager.optionIndex = 0;
		GameStateManager.confirmReturn = false;
		setMode((byte) 6);
	}

	public static void quit() {
		if (frameThread != null) {
			frameThread.setActive(false);
		}
		GameHost.instance.notifyDestroyed();
	}

	/** One step of the start-up load, run by GameLoopThread until loadProgress reaches 100. */
	static void loadStep() {
		// Each call does one step and then adds 20. Five calls therefore run steps 0, 20, 40, 60
		// and 80, and the fifth reaches 100 and opens the main menu. drawLoading shows the same
		// number as its percentage.
		switch (loadProgress) {
		case 0:
			loadSaveData();
			SoundManager.getInstance().enabled = soundOn;
			SoundManager.getInstance().playing = soundOn;
			break;
		case 20:
			systemFont = new FontRenderer();
			// The system font is used only when FontRenderer reports a positive glyph height.
			useSystemFont = FontRenderer.glyphHeight > 0;
			textMode = prefs().getBoolean("textMode", false);
			break;
		case 40:
			for (int i = 0; i < 7; i++) {
				// Seven stacked rects 31 px apart, all spanning x 170 to 310: item 0 covers y 46
				// to 74 and item 6 covers y 232 to 260.
				menuRects[i] = new int[] {170, 46 + i * 31, 140, 28};
				menuImages[i] = ResourceLoader.load("menu" + i);
				menuSelectedImages[i] = ResourceLoader.load("menu" + i + "s");
			}
			menuActiveImages[2] = ResourceLoader.load("soundon");
			menuBackground = ResourceLoader.load("mainmenu");
			break;
		case 60:
			for (int i = 0; i < 5; i++) {
				if (i < 4) {
					// Four touch rects 44 px apart are made, while five pause images are loaded;
					// the fifth image has no touch rect.
					pauseRects[i] = new int[] {160, 70 + i * 44, 160, 34};
				}
				pauseImages[i] = ResourceLoader.load("pause" + i);
				pauseSelectedImages[i] = ResourceLoader.load("pause" + i + "s");
			}
			pauseBackground = ResourceLoader.load("pausebg");
			break;
		case 80:
			loadTables();
			break;
		}
		loadProgress += 20;
		if (loadProgress >= 100) {
			// Takes the same lock as runFrame, so the switch to mode 2 cannot land in the middle
			// of a frame.
			synchronized (Game.class) {
				setMode((byte) 2);
			}
		}
	}

	public static synchronized void setMode(byte mode) {
		// stateCode is set before the mode's setup below runs.
		stateCode = mode;
		switch (mode) {
		case 2:
			// Entering the main menu frees any level, clears held keys and resets the menu state
			// machine to state 0.
			releaseLevel();
			KeyState.reset();
			GameStateManager.setState(0);
			break;
		case 4:
			// The sound setting is written to preferences whenever play starts.
			prefs().edit().putBoolean("sound", soundOn).apply();
			break;
		case 6:
			GameStateManager.setState(8);
			break;
		}
	}

	// ---- input ----

	@Override
	public void keyPressed(int keyCode) {
		setKeyMask(KeyState.keyToMask(keyCode));
	}

	@Override
	public void keyReleased(int keyCode) {
		clearKeyMask(KeyState.keyToMask(keyCode));
	}

	public static void setKeyMask(int mask) {
		// rawKeys holds the keys that are down now as bits, and keys and touches are merged into
		// it with OR.
		KeyState.rawKeys |= mask;
	}

	public static void clearKeyMask(int mask) {
		KeyState.rawKeys &= ~mask;
	}

	@Override
	public void pointerPressed(int x, int y) {
		// Touches are ignored until loadTables has made the d-pad, which covers the whole start-up
		// load.
		if (dpad == null) {
			return;
		}
		DPadController.touchPoint.posX = x;
		DPadController.touchPoint.posY = y;
		DPadController.armed = true;
		int[][] rects = null;
		// Only the main menu's item list and the pause menu's option list are touchable, and the
		// item list only while the mode chooser is closed.
		if (stateCode == 2 && GameStateManager.currentState == 0 && !modeSelectOpen) {
			rects = menuRects;
		} else if (stateCode == 6 && GameStateManager.currentState == 8) {
			rects = pauseRects;
		}
		for (int i = 0; rects != null && i < rects.length; i++) {
			// The test is half-open: a rect {170, 46, 140, 28} takes x 170 to 309 and y 46 to 73,
			// so adjacent rects never both match.
			if (x >= rects[i][0] && y >= rects[i][1] && x < rects[i][0] + rects[i][2] && y < rects[i][1] + rects[i][3]) {
				// A hit moves the touched list's selection and sets mask 262144, which
				// pointerReleased clears outside play.
				GameStateManager.selectedIndex = rects == menuRects ? i : GameStateManager.selectedIndex;
				GameStateManager.optionIndex = rects == pauseRects ? i : GameStateManager.optionIndex;
				setKeyMask(262144);
			}
		}
	}

	@Override
	public void pointerDragged(int x, int y) {
		if (dpad == null) {
			return;
		}
		DPadController.touchPoint.posX = x;
		DPadController.touchPoint.posY = y;
		DPadController.active = true;
	}

	@Override
	public void pointerReleased(int x, int y) {
		DPadController.armed = false;
		DPadController.active = false;
		if (stateCode != 4) {
			clearKeyMask(262144);
		}
	}

	/** Keys on the main and pause menus: UP and DOWN move the selection, then the menu acts. */
	private static void updateMenu() {
		KeyState.update();
		// While the mode chooser is open it takes all keys: a press picks easy or hard, confirms
		// into state 11, or closes the chooser.
		if (stateCode == 2 && GameStateManager.currentState == 0 && modeSelectOpen) {
			if (KeyState.isPressed(4 | 1)) {
				hardMode = false;
			} else if (KeyState.isPressed(8 | 2)) {
				hardMode = true;
			} else if (KeyState.isPressed(327680)) {
				modeSelectOpen = false;
				GameStateManager.setState(11);
			} else if (KeyState.isPressed(131072)) {
				modeSelectOpen = false;
			}
			return;
		}
		// statusBytes[1] is the item count of the list being moved through; it must be positive
		// because moveSelection uses it as the modulus.
		int count = GameStateManager.statusBytes[1];
		if (GameStateManager.currentState == 0 && !GameStateManager.saveDialogOpen) {
			GameStateManager.selectedIndex = moveSelection(GameStateManager.selectedIndex, count);
		} else if (GameStateManager.currentState == 8 && !GameStateManager.confirmReturn) {
			GameStateManager.optionIndex = moveSelection(GameStateManager.optionIndex, count);
		}
		GameStateManager.update();
	}

	/**
	 * Wraps both ways: with 7 items, UP from 0 gives (0 + 7 − 1) % 7 = 6 and DOWN from 6 gives 0.
	 * UP is checked first, so pressing both moves up.
	 */
	private static int moveSelection(int index, int count) {
		if (KeyState.isPressed(1)) {
			return (index + count - 1) % count;
		}
		return KeyState.isPressed(2) ? (index + 1) % count : index;
	}

	// ---- painting ----

	@Override
	protected void paint(Canvas g) {
		synchronized (Game.class) {
			// The lock makes this copy wait for any frame in progress, so the screen never shows
			// half a frame.
			g.drawImage(screen, 0, 0, 20);
		}
	}

	/** The screen shows this frame (a copy of what the frame thread drew last). */
	public static Image getScreen() {
		return screen;
	}

	private static void paintFrame(Canvas g) {
		// Clears to black first, so no pixels from the previous frame remain where a mode draws
		// nothing.
		g.setClip(0, 0, 480, 320);
		fillScreen(g, 0);
		switch (stateCode) {
		case 0:
			drawLoading(g);
			break;
		case 2:
			if (GameStateManager.currentState == 0) {
				g.drawImage(menuBackground, 240, 160, 3);
			}
			GameStateManager.paint(g);
			if (GameStateManager.currentState == 0 && modeSelectOpen) {
				g.setColor(0xffff00);
				// Two nested outlines one pixel apart frame the chosen panel: the left one at x 97
				// or the right one at x 243.
				g.drawRect(hardMode ? 243 : 97, 127, 140, 105);
				g.drawRect(hardMode ? 242 : 96, 126, 142, 107);
			}
			break;
		case 6:
			paintLevel(g);
			GameStateManager.paint(g);
			break;
		default:
			paintLevel(g);
			break;
		}
	}

	public static void fillScreen(Canvas g, int color) {
		g.setClip(0, 0, 480, 320);
		g.setColor(color);
		g.fillRect(0, 0, 480, 320);
	}

	public static void drawRegion(Canvas g, Image image, int x, int y, int w, int h, int dx, int dy, int anchor, int transform) {
		g.drawRegion(image, x, y, w, h, transform, dx, dy, anchor);
	}

	/** The main menu's items: each item's art, and a marker at the selected item. */
	public static void drawMenu(Canvas g) {
		for (int i = 0; i < menuRects.length; i++) {
			int[] r = menuRects[i];
			if (i != 2) {
				g.drawImage(menuImages[i], r[0] + (r[2] >> 1), r[1] + (r[3] >> 1), 3);
			}
		}
		int[] r = menuRects[GameStateManager.selectedIndex];
		g.setColor(0xffff00);
		// A 12-px-wide triangle pointing right, 4 px left of the selected rect and centred on its
		// height.
		g.fillTriangle(r[0] - 16, r[1] + 5, r[0] - 16, r[1] + r[3] - 5, r[0] - 4, r[1] + (r[3] >> 1));
	}

	public static void drawLoading(Canvas g) {
		// Outside mode 0 the bar shows elapsed time against loadingMillis: with 2000 ms, 500 ms in
		// gives 25%, capped at 100. max(1, …) guards a zero duration.
		int percent = stateCode == 0 ? loadProgress
				: (int) Math.min(100, (System.currentTimeMillis() - loadingStart) * 100 / Math.max(1, loadingMillis));
		fillScreen(g, 0);
		g.setColor(0xffffff);
		g.drawString("\u8f7d\u5165\u4e2d\u2026", 240, 140, 17);
		g.drawRect(140, 170, 200, 12);
		g.setColor(0x40c040);
		// 100% fills 197 px, and 25% fills 49 px.
		g.fillRect(142, 172, percent * 197 / 100, 9);
	}

	/** The ranking: each score with its nickname, best first. */
	public static void drawScores(Canvas g) {
		g.setColor(0xffffff);
		// At most six rows 32 px apart, matching the six entries that addScore keeps.
		for (int i = 0; i < scores.length && i < 6; i++) {
			g.drawString(scoreNames[i], 130, 100 + i * 32 - 8, 20);
			g.drawString(String.valueOf(scores[i]), 360, 100 + i * 32 - 8, 24);
		}
	}

	/**
	 * A marker of the given kind at (x, y): 1 points at a dialog's next page, 0 marks an actor. An
	 * actor's pending marker (index 0 and up) is done once the level has run 30 ticks.
	 */
	public static boolean drawEventIcon(Canvas g, byte type, int index, int x, int y) {
		g.setColor(type == 1 ? 0xffff00 : 0xff4040);
		// The marker bobs 0 to 3 px, stepping every two frames, so one cycle takes eight frames.
		int bob = (frameCounter >> 1) & 3;
		g.fillTriangle(x - 5, y - 4 + bob, x + 5, y - 4 + bob, x, y + 3 + bob);
		// A type 1 marker never reports done.
		return type == 0 && index >= 0 && elapsedTime > 30;
	}

	public static GlyphFont getFont(int n) {
		// Fonts are built on first use and cached; n must be 0 to 4, and font n takes colour
		// fontColors[n].
		if (fonts[n] == null) {
			fonts[n] = new GlyphFont(UiText.fontLarge, fontColors[n], n == 1);
		}
		return fonts[n];
	}

	// ---- settings and saves ----

	private static SharedPreferences prefs() {
		return MSSJLRS_SiKai.activity.getSharedPreferences("save", Context.MODE_PRIVATE);
	}

	public static void applyOptions() {
		SoundManager sound = SoundManager.getInstance();
		sound.enabled = soundOn;
		sound.playing = soundOn;
		// enabled and playing are set first, so start() can replay the remembered track and stop()
		// halts every stream.
		if (soundOn) {
			sound.start();
		} else {
			sound.stop();
		}
		prefs().edit().putBoolean("sound", soundOn).apply();
	}

	public static void cancelOptions() {
		// Drops option edits that were not applied by reading back the last applied state from
		// SoundManager.
		soundOn = SoundManager.getInstance().enabled;
	}

	public static void loadSaveData() {
		SharedPreferences p = prefs();
		saveLevel = p.getInt("level", 0);
		soundOn = p.getBoolean("sound", true);
		int unlocked = p.getInt("unlocked", 0);
		for (int i = 0; i < levelsUnlocked.length; i++) {
			// The stored value is the highest unlocked index, so unlocked 2 opens levels 0, 1 and
			// 2.
			levelsUnlocked[i] = i <= unlocked;
		}
	}

	/** A level was cleared: the next one is unlocked and becomes the one Continue starts. */
	static void saveProgress(int nextLevel) {
		SharedPreferences p = prefs();
		// The max keeps unlocking from going backwards: clearing level 1 after reaching level 4
		// sets Continue to 2 but leaves levels up to 4 open. commit writes the values before
		// loadSaveData reads them back.
		p.edit().putInt("level", nextLevel).putInt("unlocked", Math.max(nextLevel, p.getInt("unlocked", 0))).commit();
		loadSaveData();
	}

	public static void resetProgress() {
		// Only the Continue level goes back to 0; unlocked levels stay unlocked.
		prefs().edit().putInt("level", 0).commit();
		saveLevel = 0;
	}

	public static void loadScores() {
		String saved = prefs().getString("scores", "");
		// Each row is name, tab, value, and rows are split by newlines. An empty string means no
		// rows rather than one empty row.
		String[] rows = saved.length() == 0 ? new String[0] : saved.split("\n");
		scores = new int[rows.length];
		scoreNames = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			// lastIndexOf splits at the value even when the name itself contains a tab.
			int tab = rows[i].lastIndexOf('\t');
			scoreNames[i] = rows[i].substring(0, tab);
			scores[i] = Integer.parseInt(rows[i].substring(tab + 1));
		}
	}

	/** Puts a score into the ranking in its place, best first, keeping the six best. */
	static void addScore(String name, int value) {
		loadScores();
		StringBuilder rows = new StringBuilder();
		boolean placed = false;
		int count = 0;
		// Walks the old list once and inserts the new score before the first lower one; i-- makes
		// the next pass write that same old row. With [900, 500] and 700 the rows become 900, 700,
		// 500. count caps the output at six rows including the new one. A score equal to an old
		// one goes after it, because the test is strict.
		for (int i = 0; i <= scores.length && count < 6; i++, count++) {
			if (!placed && (i == scores.length || value > scores[i])) {
				rows.append(name).append('\t').append(value).append('\n');
				placed = true;
				i--;
			} else if (i < scores.length) {
				rows.append(scoreNames[i]).append('\t').append(scores[i]).append('\n');
			}
		}
		// trim drops the final newline, and the reload rebuilds scores and scoreNames from what
		// was saved.
		prefs().edit().putString("scores", rows.toString().trim()).commit();
		loadScores();
	}

	// ---- resources ----

	/** A data file packaged with the game, read whole so that skip and read never come up short. */
	public static DataInputStream openStream(String name) {
		try (InputStream in = Game.class.getResourceAsStream("/" + name)) {
			// A missing resource gives null; the caller's first read then throws inside the
			// caller's own catch block.
			return in == null ? null : new DataInputStream(new ByteArrayInputStream(in.readAllBytes()));
		} catch (IOException e) {
			return null;
		}
	}

	public static short makeShort(byte high, byte low) {
		// Masking low stops sign extension: high 0x01 and low (byte) 0xF0 give 0x01F0 = 496, not
		// −16.
		return (short) ((high << 8) | (low & 0xff));
	}

	/**
	 * res.bin: a byte group count, then (count + 1) int offsets counted from the end of the table,
	 * each group a sprite sheet; then a short sprite count, (count + 1) int offsets, and the
	 * sprites. Only the sprites that the loaded sheets draw are read.
	 */
	public static void loadResources(String name, int[] groups, SpriteSheet[] sheets, SavedState[] sprites) {
		try {
			DataInputStream in = openStream(name);
			// A group count n gives n + 1 offsets, so group g spans offsets[g] to offsets[g + 1]
			// within body.
			int[] offsets = new int[in.readByte() + 1];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = in.readInt();
			}
			// The last offset is the body's total length, so every sheet is read in one piece
			// before the sprite table that follows.
			byte[] body = new byte[offsets[offsets.length - 1]];
			in.readFully(body);
			// One bit per sprite, 64 to a long: sprite 70 is bit 6 of needed[1].
			long[] needed = new long[(sprites.length >> 6) + 1];
			for (int group : groups) {
				DataInputStream sheet = new DataInputStream(new ByteArrayInputStream(body, offsets[group], offsets[group + 1] - offsets[group]));
				sheets[group] = SpriteSheet.read(sheet);
				sheets[group].markIdsInBitset(needed);
			}
			int[] spriteOffsets = new int[in.readShort() + 1];
			for (int i = 0; i < spriteOffsets.length; i++) {
				spriteOffsets[i] = in.readInt();
			}
			for (int i = 0; i < spriteOffsets.length - 1; i++) {
				// Sprites follow each other directly, so each sprite not read must be skipped by
				// exactly its length to land on the next one. A sprite that is already loaded is
				// skipped rather than read twice.
				if ((needed[i >> 6] & (1L << (i & 63))) != 0 && sprites[i] == null) {
					sprites[i] = SavedState.read(in);
				} else {
					in.skipBytes(spriteOffsets[i + 1] - spriteOffsets[i]);
				}
			}
			in.close();
		} catch (Exception e) {
			// Any failure, including a missing file, keeps whatever was read so far and only
			// prints the trace.
			e.printStackTrace();
		}
	}

	public static void releaseResources(int[] groups, SpriteSheet[] sheets, SavedState[] sprites) {
		for (int group : groups) {
			if (sheets[group] != null) {
				sheets[group].release();
				sheets[group] = null;
			}
		}
		// Rebuilds the in-use set from the sheets still loaded, so a sprite shared with a kept
		// sheet survives the release.
		long[] kept = new long[(sprites.length >> 6) + 1];
		for (SpriteSheet sheet : sheets) {
			if (sheet != null) {
				sheet.markIdsInBitset(kept);
			}
		}
		for (int i = 0; i < sprites.length; i++) {
			if ((kept[i >> 6] & (1L << (i & 63))) == 0) {
				sprites[i] = null;
			}
		}
	}

	/** Loads a resource group behind the loading screen, shown for at least the given time. */
	public static void startLoading(int group, int millis) {
		resourceGroup = group;
		// drawLoading's timed bar is measured from these two values outside mode 0.
		loadingStart = System.currentTimeMillis();
		loadingMillis = millis;
		loadResources("res.bin", new int[] {group}, resourceData, resourceSprites);
	}

	// ---- the level ----
	// The data come from tools/MakeData.java (its header describes the files). Actor ids are the
	// actors' indices: actors[id], actorIndex[id] == id, and TileMap's cell slots list ids.
	public static TileMap tileMap;
	/** Sprites at the end of map.bin: the tiles and the obstacles. */
	public static int mapCellCount = 2;
	public static int levelIndex;
	public static byte stageId;
	public static int bonusEnabled;
	public static int bonusExperience;
	public static short bonusLives;
	public static int bestProgress;
	/** Ticks since each special (keys 1, 3, 7, 9) was last refused for want of energy. */
	public static int[] cooldowns = new int[4];
	/** res.bin's groups: 0 effects, 1 bullets, then one per actor class (MakeData.SHEETS). */
	public static SpriteSheet[] spriteSheets = new SpriteSheet[17];
	public static short effectSheet = 0;
	public static short bulletSheet = 1;
	public static Image positiveSprite;
	public static Image negativeSprite;
	public static SceneActor[] actors = new SceneActor[0];
	/**
	 * Maps an id to its slot in actors; actors built by readLevel sit at their own id.
	 */
	public static short[] actorIndex = new short[120];
	/** Actors painted over the map's scan: those that found no free cell slot this tick. */
	public static Vector activeActors = new Vector();
	public static BattleUnit[] battleUnits = new BattleUnit[0];
	public static BattleUnit player;
	/** What DPadController releases on every touch in play: a stand-in item, carried by nobody. */
	public static ItemPickup pickup;
	public static short[] enemyIds = new short[0];
	public static int enemyCount;
	public static short[] propIds = new short[0];
	public static int propCount;
	public static short[] itemIds = new short[0];
	public static int itemCount;
	public static short[] visibleIds = new short[0];
	public static int visibleCount;
	public static short[] allyIds = new short[0];
	public static int allyCount;
	public static short[] classFlags = new short[0];
	public static short[] classGroups = new short[0];
	public static short[] valueTable = new short[0];
	public static byte[][][] scriptData = new byte[0][][];
	public static int scriptGroup;
	public static byte pendingDir = -1;
	public static SceneActor activeTrigger;
	public static short[] activeTriggerData;
	public static short activeTriggerId;
	public static WaveSpawner currentWave;
	public static short[] strictBounds = new short[4];
	public static short[] levelBounds = new short[4];
	public static short[] screenBounds = new short[4];
	public static int screenShake;
	public static int elapsedTime;
	public static int currentTime;
	public static int frameTick;

	private static final int ATTRS = 49;
	private static final SavedState[] levelSprites = new SavedState[64];
	private static final String[] messageLabels = {"\u7ecf\u9a8c", "\u5347\u7ea7", "", "\u751f\u547d", "\u8fde\u51fb\u5956\u52b1",
			"\u80fd\u91cf", "\u4e0d\u53ef\u7528", "", "\u80fd\u91cf\u4e0d\u8db3"};
	/** Arguments of each trigger command (see runTrigger). */
	private static final int[] commandArgs = {0, 4, 0, 2, 0, 1, 1, 1, 0, 1, 2};
	static DPadController dpad;
	private static short[][] triggerData = new short[0][];
	private static short[] walkBounds = new short[4];
	private static SceneActor runningTrigger;
	private static int triggerStep;
	private static int nextId;
	private static int camX;
	private static int camY;
	private static int shownLives;
	private static String message;
	private static int messageTimer;
	private static int slotCount;
	private static final int[] slotX = new int[121];
	private static final int[] slotY = new int[121];

	/** Registers an actor that setAttributes hands over: its id's slot and its kind's list. */
	public static void registerActor(SceneActor actor) {
		int id = actor.attrs[1];
		// actors and actorIndex must already be sized for the level (120 slots), and attrs[1] must
		// be below that size.
		actors[id] = actor;
		actorIndex[id] = (short) id;
		actor.scriptIndex = -1;
		// The checks run in this order, so an actor matching several kinds is listed only under
		// the first. A BattleUnit that matches none of the earlier kinds becomes the player and
		// the only battle unit.
		if (actor instanceof EnemyUnit2) {
			enemyIds[enemyCount++] = (short) id;
		} else if (actor instanceof EnemyUnit || actor instanceof AttackerUnit) {
			propIds[propCount++] = (short) id;
		} else if (actor instanceof ItemPickup) {
			itemIds[itemCount++] = (short) id;
		} else if (actor instanceof FlickerUnit) {
			allyIds[allyCount++] = (short) id;
		} else if (actor instanceof BattleUnit) {
			player = (BattleUnit) actor;
			battleUnits = new BattleUnit[] {player};
		}
	}

	/**
	 * tryRemove asks to remove an actor whose animation is idle: one flagged 8192 (dead, used up or
	 * replaced) leaves, and so does an EnemyUnit once its death state 6 has run a tick.
	 */
	public static void removeActor(SceneActor actor) {
		// && binds tighter than ||: the EnemyUnit case needs all three parts, while the 8192 flag
		// alone is enough.
		if (actor.hasFlags(8192) || actor instanceof EnemyUnit && actor.attrs[3] == 6 && actor.stateTick > 0) {
			// Setting the flag again means placeActors and updateLevel treat a removed EnemyUnit
			// like any other leaving actor from now on.
			actor.setFlags(8192);
			actor.clearGroundFlags();
			actor.removed = true;
			actors[actor.attrs[1]] = null;
		}
	}

	public static SceneActor getActor(short id) {
		// Outside a level actors is empty, so every id gives null.
		return id >= 0 && id < actors.length ? actors[actorIndex[id]] : null;
	}

	/** A new item made after the template (a dropped item), or the template when no id is left. */
	public static SceneActor createPickup(SceneActor actor) {
		// Ids after the loaded records are handed out in order; once all actor slots are used, the
		// template itself is returned.
		if (nextId >= actors.length) {
			return actor;
		}
		short[] attrs = actor.attrs.clone();
		attrs[1] = (short) nextId++;
		attrs[2] = 24;
		return makeActor(attrs);
	}

	public static short[] getTriggerData(short id) {
		return id >= 0 && id < triggerData.length ? triggerData[id] : null;
	}

	/** op: 0 ==, 1 !=, 2 <, 3 <=, 4 >, 5 >= (TriggerController's conditions; -1 is never passed). */
	public static boolean meetsCondition(int value, short op, short threshold) {
		switch (op) {
		case 0: return value == threshold;
		case 1: return value != threshold;
		case 2: return value < threshold;
		case 3: return value <= threshold;
		case 4: return value > threshold;
		default: return value >= threshold;
		}
	}

	/** A wave holds the player inside its area until it ends. */
	public static void setActiveArea(short[] area) {
		// Copied so that later changes to the wave's array cannot move the bounds; updateLevel
		// restores walkBounds when the wave ends.
		strictBounds = area.clone();
	}

	public static void showMessage(int kind, String text) {
		message = (kind < messageLabels.length ? messageLabels[kind] : "") + text;
		// updateLevel counts this down once per tick, so at 70 ms a frame the message stays about
		// 2.8 s.
		messageTimer = 40;
	}

	/** A hurt enemy's health, at the top right. */
	public static void drawHealthBar(Canvas g, short classId, short health, short maxHealth, boolean dead) {
		// dead forces an empty grey bar.
		bar(g, 320, 8, dead ? 0 : health, maxHealth, dead ? 0x808080 : 0xe0a020);
	}

	/** A carried item's shots left (-1: unlimited), under the player's bars. */
	public static void drawItemUses(Canvas g, short classId, short uses, short maxUses, boolean dead) {
		g.setColor(0xffffff);
		g.drawString(uses < 0 ? "\u221e" : uses + "/" + maxUses, 8, 34, 20);
	}

	public static void playTrack(int track) {
		SoundManager.getInstance().play(track);
	}

	public static boolean isImageEnabled() {
		return true;
	}

	public static boolean isFlashEnabled() {
		return false;
	}

	/** Start-up: tables.bin, the unit-test maps, the d-pad and the number strips. */
	private static void loadTables() {
		try {
			DataInputStream in = openStream("tables.bin");
			// tables.bin holds, in order: a short class count, then that many class flags and
			// class groups; a short value count and the values; a byte count of script groups,
			// each with a byte count of scripts stored as a short length and their bytes.
			int count = in.readShort();
			classFlags = readShorts(in, count);
			classGroups = readShorts(in, count);
			valueTable = readShorts(in, in.readShort());
			scriptData = new byte[in.readByte()][][];
			for (int g = 0; g < scriptData.length; g++) {
				scriptData[g] = new byte[in.readByte()][];
				for (int s = 0; s < scriptData[g].length; s++) {
					scriptData[g][s] = new byte[in.readShort()];
					in.readFully(scriptData[g][s]);
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Test maps, when present, are applied over the tables just read.
		if (UnitTestData.loadTestData()) {
			UnitTestData.applyMaps(classFlags, valueTable);
		}
		dpad = new DPadController();
		positiveSprite = ResourceLoader.load("a_plus");
		negativeSprite = ResourceLoader.load("a_minus");
	}

	private static short[] readShorts(DataInputStream in, int count) throws IOException {
		short[] values = new short[count];
		for (int i = 0; i < count; i++) {
			values[i] = in.readShort();
		}
		return values;
	}

	/** Starts level index with 5 lives and no experience (the menus' new game and continue). */
	public static void startGame(int level) {
		// bonusEnabled 0 means the level starts with no carried lives or experience, unlike
		// endLevel's 1.
		bonusEnabled = 0;
		SceneActor.resetCheats();
		loadLevel(level);
	}

	/** A missing or damaged level file prints its trace and goes back to the main menu. */
	private static void loadLevel(int level) {
		GameStateManager.reset();
		// The old level is released before reading, so a failed load never leaves parts of it
		// behind.
		releaseLevel();
		try {
			DataInputStream in = openStream("level" + level + ".bin");
			readLevel(in, level);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			releaseLevel();
			setMode((byte) 2);
			return;
		}
		setMode((byte) 4);
	}

	static void readLevel(DataInputStream in, int level) throws IOException {
		levelIndex = level;
		stageId = (byte) level;
		// level<n>.bin holds, in order: map number, script group, four walk bounds, tile
		// attributes, extra tile data, actor records and trigger data.
		int map = in.readByte();
		scriptGroup = in.readByte();
		walkBounds = readShorts(in, 4);
		MapData.tileAttributes = new short[in.readByte()][];
		for (int i = 0; i < MapData.tileAttributes.length; i++) {
			// & 0xff reads the count as 0 to 255, where a plain byte would turn 200 into −56.
			MapData.tileAttributes[i] = readShorts(in, in.readByte() & 0xff);
		}
		MapData.tilesExtra = new short[in.readByte()][][];
		for (int i = 0; i < MapData.tilesExtra.length; i++) {
			MapData.tilesExtra[i] = new short[in.readByte()][];
			for (int j = 0; j < MapData.tilesExtra[i].length; j++) {
				MapData.tilesExtra[i][j] = readShorts(in, 3);
			}
		}
		// Each record is zero-padded to ATTRS (49) shorts, so a short record leaves its later
		// attributes at 0.
		short[][] records = new short[in.readByte() & 0xff][ATTRS];
		for (int i = 0; i < records.length; i++) {
			short[] values = readShorts(in, in.readByte());
			System.arraycopy(values, 0, records[i], 0, values.length);
		}
		triggerData = new short[120][];
		for (int i = in.readByte(); i > 0; i--) {
			short id = in.readShort();
			// Trigger data are stored by actor id, the same id that getTriggerData takes.
			triggerData[id] = readShorts(in, in.readByte());
		}
		int[] groups = new int[spriteSheets.length];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = i;
		}
		// A level loads every sheet group, 0 to 16, at once.
		loadResources("res.bin", groups, spriteSheets, levelSprites);
		SpriteSheet.setSpriteTable(levelSprites);
		TileMap.sprites = new SavedState[mapCellCount];
		tileMap = TileMap.load(map);
		// The last group stands for the whole res.bin load; a missing map or sheet throws, and
		// loadLevel then drops the level.
		if (tileMap == null || spriteSheets[spriteSheets.length - 1] == null) {
			throw new IOException("map " + map + " or res.bin failed to load");
		}
		TileMap.loadMidBackground(level);
		TileMap.loadFlashImages();
		levelBounds = new short[] {0, 0, (short) TileMap.getPixelWidth(), (short) TileMap.getPixelHeight()};
		strictBounds = walkBounds.clone();
		actors = new SceneActor[120];
		enemyIds = new short[120];
		propIds = new short[120];
		itemIds = new short[120];
		visibleIds = new short[120];
		allyIds = new short[120];
		// Record ids fill 0 to records.length − 1, so createPickup hands out ids after them.
		nextId = records.length;
		for (short[] r : records) {
			makeActor(r);
		}
		for (SceneActor a : actors) {
			// attrs[14] names the wave spawner an actor belongs to, and 0 means none.
			if (a != null && a.attrs[14] > 0 && actors[a.attrs[14]] instanceof WaveSpawner) {
				((WaveSpawner) actors[a.attrs[14]]).registerSpawn(a);
			}
		}
		pickup = new ItemPickup();
		pickup.attrs = new short[ATTRS];
		// Starting lives come from the player's stats[20], and updateLevel keeps both copies equal
		// from here on.
		lives = shownLives = player.stats[20];
		follow();
		// Camera and cell slots are set before the first tick, so the first frame draws correctly.
		placeActors();
	}

	/** An actor of the class that its class id names, with its effect slots, given its attrs. */
	private static SceneActor makeActor(short[] attrs) {
		SceneActor actor;
		// attrs[0] is the class id: the listed ids pick their classes, ids 34 and up are items,
		// and any other id becomes an EnemyUnit2.
		switch (attrs[0]) {
		case 0: actor = new BattleUnit(); break;
		case 1: actor = new EnemyUnit(); break;
		case 5: case 29: actor = new AttackerUnit(); break;
		case 6: actor = new FlickerUnit(); break;
		case 7: actor = new PlayerUnit(); break;
		case 8: actor = new TriggerController(); break;
		case 9: actor = new WaveSpawner(); break;
		case 11: actor = new DigitDisplay(); break;
		case 12: actor = new IdleActor(); break;
		default: actor = attrs[0] >= 34 ? new ItemPickup() : new EnemyUnit2(); break;
		}
		// Claims every free effect slot from the effect sheet before the attributes are applied.
		while (actor.allocateEffect(effectSheet) >= 0) {
		}
		actor.setAttributes(attrs);
		return actor;
	}

	/** One tick of play (mode 4). While a trigger's walk runs, only the walkers (flag 2048) move. */
	private static void updateLevel() {
		KeyState.update();
		// The pause key skips the rest of the tick, so nothing moves on the tick the pause menu
		// opens.
		if (KeyState.isPressed(65536)) {
			pauseLevel();
			return;
		}
		// Key sequences advance on the ticks a key goes down, so a pause between presses keeps them.
		if (!KeyState.isPressed(0)) {
			player.updateStates();
		}
		boolean scripting = false;
		// Actors tick in id order. Ones flagged 8192 only try to leave, and scripted ones follow
		// their script. Others need flag 8, and while a trigger walk runs (spawnCounter > 0) they
		// also need the walker flag 2048.
		for (int i = 0; i < actors.length; i++) {
			SceneActor a = actors[i];
			if (a == null) {
				continue;
			} else if (a.hasFlags(8192)) {
				a.tryRemove();
			} else if (a.scriptIndex >= 0) {
				a.updateScript();
				scripting = true;
			} else if (a.hasFlags(8) && (SceneActor.spawnCounter <= 0 || a.hasFlags(2048))) {
				a.updateState();
			} else {
				continue;
			}
			// An actor removed during its own update is not animated.
			if (!a.removed) {
				a.advanceAnim();
			}
		}
		if (SceneActor.spawnCounter <= 0) {
			// Bullets stand still while a walk runs.
			Bullet.updateBullets();
		}
		dpad.update();
		runTrigger();
		if (scripting) {
			// Script time advances one step every three ticks while any script runs: ticks 3, 4
			// and 5 all give time 1.
			currentTime = ++frameTick / 3;
		}
		// The wave ends once its spawner is flagged 8192, and the walk bounds come back.
		if (currentWave != null && currentWave.hasFlags(8192)) {
			currentWave = null;
			strictBounds = walkBounds.clone();
		}
		elapsedTime++;
		screenShake = Math.max(0, screenShake - 1);
		messageTimer--;
		for (int i = 0; i < 4; i++) {
			// Each counter stops at 99, well past the HUD's 20-tick test.
			cooldowns[i] = Math.min(99, cooldowns[i] + 1);
		}
		// lives differing from shownLives means something outside the tick changed lives, so the
		// new value is written into the player's stats before both are read back.
		if (lives != shownLives) {
			player.stats[20] = (short) lives;  // toggleCheat set Game.lives
		}
		lives = shownLives = player.stats[20];
		score = BattleUnit.experience;
		follow();
		placeActors();
		// TriggerController.mode 1 wins the level, and −1 goes to the nickname mode, as when lives
		// run out.
		if (stateCode == 4 && TriggerController.mode == 1) {
			endLevel();
		} else if (stateCode == 4 && TriggerController.mode == -1) {
			setMode((byte) 1);
		}
	}

	/**
	 * Runs the active trigger's commands until one waits: 1 walk id x y dir (spawnAt), 2 wait for
	 * the walks, 3 script id n (updateScript from time 0), 4 wait for the scripts, 5 lock id, 6
	 * start wave id, 7 record n, 8 hurt the player, 9 freeze id (startAnimation), 10 event id n.
	 */
	private static void runTrigger() {
		// A new trigger restarts at its first command, while the same trigger keeps its place
		// across ticks.
		if (activeTrigger != runningTrigger) {
			runningTrigger = activeTrigger;
			triggerStep = 0;
		}
		short[] d = activeTriggerData;
		while (d != null && triggerStep < d.length) {
			int op = d[triggerStep];
			// An unknown op ends the run without advancing, so the trigger stays on that command.
			if (op < 1 || op >= commandArgs.length) {
				return;
			}
			int at = triggerStep;
			// Op 7's argument is a value, not an actor id, so no lookup is made for it.
			SceneActor a = commandArgs[op] > 0 && op != 7 ? getActor(d[at + 1]) : null;
			switch (op) {
			case 1: a.spawnAt(d[at + 2], d[at + 3], d[at + 4]); break;
			case 2: if (SceneActor.spawnCounter > 0) return; break;
			case 3: a.scriptIndex = d[at + 2]; a.frameIndex = 0; currentTime = frameTick = 0; break;
			case 4: for (SceneActor b : actors) if (b != null && b.scriptIndex >= 0) return; break;
			case 5: ((PlayerUnit) a).lock(); break;
			case 6: ((WaveSpawner) a).startWave(); break;
			case 7: BattleUnit.recordValue(d[at + 1]); break;
			case 8: player.applyDamageOverTime(); break;
			case 9: a.startAnimation(); break;
			default: a.pendingEffects.addElement(String.valueOf(d[at + 2])); a.isTargeted = true; break;
			}
			// Each command takes 1 + its argument count. Data {1, 5, 100, 200, 2, 2} walk actor 5
			// to (100, 200) facing 2. The 2 at index 5 then returns each tick until spawnCounter
			// drops to 0.
			triggerStep += 1 + commandArgs[op];
		}
	}

	/** The level is won: the next is unlocked and starts with this one's lives and experience. */
	private static void endLevel() {
		int next = levelIndex + 1;
		Bullet.updateAll();
		// Clearing the sixth level ends the game through the nickname mode instead of loading
		// another level.
		if (next >= 6) {
			setMode((byte) 1);
			return;
		}
		saveProgress(next);
		MSSJLRS_SiKai.activity.runOnUiThread(new NextLevelToast());
		bonusEnabled = 1;
		// These carry experience and lives into the next level; startGame clears bonusEnabled.
		bonusExperience = BattleUnit.experience;
		bonusLives = player.stats[20];
		loadLevel(next);
	}

	/** The camera follows the player within the map. */
	private static void follow() {
		// The camera is clamped to the map: on a 1600-px map, a player at x 1500 gives min(1120,
		// 1260) = 1120 and one at x 100 gives 0. A map narrower than 480 px pins it at 0.
		camX = Math.max(0, Math.min(TileMap.getPixelWidth() - 480, player.attrs[8] - 240));
		// 200 rather than 160 keeps the player below the middle of the screen.
		camY = Math.max(0, Math.min(TileMap.getPixelHeight() - 320, player.attrs[9] - 200));
		screenBounds = new short[] {(short) camX, (short) camY, (short) (camX + 480), (short) (camY + 320)};
	}

	/**
	 * Puts each shown actor into a layer-1 cell slot of the tile it stands on, so TileMap paints
	 * them row by row; lists the actors on screen; moves each bounding box to its actor.
	 */
	private static void placeActors() {
		for (int s = 0; s < slotCount; s++) {
			// Last tick's slot cells are reset to −1 before new ones are assigned, so layer 1
			// holds only this tick's slots.
			tileMap.setLayerAtPixel((byte) 1, slotX[s], slotY[s], (byte) -1);
			TileMap.cellActorCounts[s] = 0;
		}
		slotCount = 0;
		visibleCount = 0;
		activeActors.removeAllElements();
		for (int i = 0; i < actors.length; i++) {
			SceneActor a = actors[i];
			if (a == null || a.hasFlags(8192)) {
				continue;
			}
			int x = a.attrs[8], y = a.attrs[9];
			for (int k = 0; k < 4; k++) {
				// Even k uses x and odd k uses y, so the box is the actor's position plus
				// collisionOffsets.
				a.boundingBox[k] = (short) ((k & 1) == 0 ? x + SceneActor.collisionOffsets[k] : y + SceneActor.collisionOffsets[k]);
			}
			// A 40-px margin on either side of the 480-px view lets actors just off screen still
			// count as visible.
			if (x >= camX - 40 && x <= camX + 520) {
				visibleIds[visibleCount++] = (short) i;
			}
			if (!a.hasFlags(16)) {
				continue;
			}
			// Layer-1 cells read −1 when free and −2 − s for slot s. Points outside the map read
			// as 0 and never get a slot.
			int cell = ResourceLoader.containsPoint(x, y, levelBounds) && x < levelBounds[2] && y < levelBounds[3]
					? tileMap.getLayerAtPixel((byte) 1, x, y) : 0;
			if (cell == -1 && slotCount < 121) {
				slotX[slotCount] = x;
				slotY[slotCount] = y;
				// The first new slot is written as −2 and the second as −3, so each cell maps back
				// to its slot index.
				cell = -2 - slotCount++;
				tileMap.setLayerAtPixel((byte) 1, x, y, (byte) cell);
			}
			// Each slot lists up to five actors. A sixth actor, or one whose cell could not become
			// a slot, is painted over the map from activeActors.
			if (cell <= -2 && TileMap.cellActorCounts[-2 - cell] < 5) {
				TileMap.cellActorIds[(-2 - cell) * 5 + TileMap.cellActorCounts[-2 - cell]++] = (short) i;
			} else {
				activeActors.addElement(a);
			}
		}
	}

	/** The map with its actors and bullets, then the HUD and the d-pad. */
	private static void paintLevel(Canvas g) {
		if (tileMap == null) {
			return;
		}
		// Shake moves the view 4 px on odd frames, inward when camX is under 4 so the view stays
		// inside the map.
		int x = screenShake > 0 && (frameCounter & 1) == 1 ? (camX >= 4 ? camX - 4 : camX + 4) : camX;
		if (TileMap.midBackground != null) {
			// The middle background scrolls at half the camera's speed and wraps at its width.
			TileMap.midBgScroll = -((x >> 1) % TileMap.midBackground.getWidth());
		}
		tileMap.updateViewport(x, camY, false);
		tileMap.paint(g, x, camY);
		g.setClip(0, 0, 480, 320);
		short[] s = player.stats;
		bar(g, 8, 8, s[4], s[5], 0xe03030);
		bar(g, 8, 20, s[6], s[7], 0x3080f0);
		g.setColor(0xffffff);
		g.drawString("\u00d7" + s[20] + "  Lv" + BattleUnit.level + "  " + BattleUnit.experience, 120, 4, 20);
		// The hit count is shown only from 2 up.
		if (player.progress / player.stepSize > 1) {
			g.drawString(player.progress / player.stepSize + " Hits", 470, 28, 24);
		}
		for (int i = 0; i < 4; i++) {
			// A special's box is red within 20 ticks of a refusal, yellow when stats[6] is at
			// least a fifth of stats[7], and grey otherwise.
			g.setColor(cooldowns[i] < 20 ? 0xff2020 : s[6] >= s[7] / 5 ? 0xffd040 : 0x505050);
			g.fillRect(176 + i * 34, 296, 26, 18);
			g.setColor(0);
			g.drawString("1379".substring(i, i + 1), 189 + i * 34, 298, 17);
		}
		if (messageTimer > 0 && message != null) {
			ResourceLoader.drawOutlinedText(g, message, 240, 56, 17, 0xffff40, 0);
		}
		dpad.render(g);
	}

	private static void bar(Canvas g, int x, int y, int value, int max, int color) {
		g.setColor(0x202020);
		g.fillRect(x, y, 102, 8);
		g.setColor(color);
		// The fill is 0 to 100 px by ratio, so 30 of 60 gives 50 px. A non-positive max draws
		// nothing, and values outside 0..max are clamped.
		g.fillRect(x + 1, y + 1, max <= 0 ? 0 : Math.max(0, Math.min(100, value * 100 / max)), 6);
	}

	/** Frees the level: its bullets, map, actors and trigger. */
	private static void releaseLevel() {
		// Bullets and map layers are released only when a level was loaded.
		if (tileMap != null) {
			Bullet.updateAll();
			tileMap.releaseLayers();
			TileMap.reset();
		}
		tileMap = null;
		actors = new SceneActor[0];
		battleUnits = new BattleUnit[0];
		enemyCount = propCount = itemCount = visibleCount = allyCount = slotCount = 0;
		// A new zeroed array of the same length, so the next level never reads this level's cell
		// slot counts.
		TileMap.cellActorCounts = new byte[TileMap.cellActorCounts.length];
		activeActors.removeAllElements();
		activeTrigger = runningTrigger = null;
		activeTriggerData = null;
		activeTriggerId = -1;
		currentWave = null;
		SceneActor.spawnCounter = 0;
		SceneActor.blackout = false;
		TriggerController.mode = 0;
		elapsedTime = currentTime = frameTick = screenShake = messageTimer = 0;
	}
}
