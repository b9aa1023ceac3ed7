package unnamed;

import android.content.SharedPreferences;

import com.mellario.fsutil.cmmn.StoppableThread;
import com.mr.mssjlrs.sikai.MSSJLRS_SiKai;

import compat.lcdui.Canvas;
import compat.lcdui.Displayable;
import compat.lcdui.Image;

import java.io.DataInputStream;
import java.io.InputStream;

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
	public static volatile int loadProgress;
	public static long frameDelay = 70L;
	public static int frameCounter;
	public static boolean timerActive;
	public static boolean timerPaused;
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
		new GameLoopThread().start();
	}

	/** One frame: the frame thread runs it through UpdateTask. */
	static synchronized void access$000() {
		frameCounter++;
		switch (stateCode) {
		case 1:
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
			addScore(nickname, score);
			setMode((byte) 2);
			break;
		}
		paintFrame(screenGraphics);
	}

	/** Starts the frame thread unless one runs: RestartTask runs it whenever the game shows. */
	static void access$100() {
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
					long rest = frameDelay - (System.currentTimeMillis() - start);
					try {
						Thread.sleep(rest > 0 ? rest : 1);
					} catch (InterruptedException e) {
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
			frameThread.setActive(false);
		}
		if (stateCode == 4) {
			pauseLevel();
		}
	}

	private static void pauseLevel() {
		if (timerActive) {
			timerStart = System.currentTimeMillis() - timerStart;
			timerPaused = true;
		}
		paused = true;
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
		switch (loadProgress) {
		case 0:
			loadSaveData();
			SoundManager.getInstance().enabled = soundOn;
			SoundManager.getInstance().playing = soundOn;
			break;
		case 20:
			systemFont = new FontRenderer();
			useSystemFont = FontRenderer.glyphHeight > 0;
			textMode = prefs().getBoolean("textMode", false);
			break;
		case 40:
			for (int i = 0; i < 7; i++) {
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
			synchronized (Game.class) {
				setMode((byte) 2);
			}
		}
	}

	public static synchronized void setMode(byte mode) {
		stateCode = mode;
		switch (mode) {
		case 2:
			releaseLevel();
			KeyState.reset();
			GameStateManager.setState(0);
			break;
		case 4:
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
		KeyState.rawKeys |= mask;
	}

	public static void clearKeyMask(int mask) {
		KeyState.rawKeys &= ~mask;
	}

	@Override
	public void pointerPressed(int x, int y) {
		DPadController.touchPoint.posX = x;
		DPadController.touchPoint.posY = y;
		DPadController.armed = true;
		int[][] rects = null;
		if (stateCode == 2 && GameStateManager.currentState == 0 && !modeSelectOpen) {
			rects = menuRects;
		} else if (stateCode == 6 && GameStateManager.currentState == 8) {
			rects = pauseRects;
		}
		for (int i = 0; rects != null && i < rects.length; i++) {
			if (x >= rects[i][0] && y >= rects[i][1] && x < rects[i][0] + rects[i][2] && y < rects[i][1] + rects[i][3]) {
				GameStateManager.selectedIndex = rects == menuRects ? i : GameStateManager.selectedIndex;
				GameStateManager.optionIndex = rects == pauseRects ? i : GameStateManager.optionIndex;
				setKeyMask(262144);
			}
		}
	}

	@Override
	public void pointerDragged(int x, int y) {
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
		int count = GameStateManager.statusBytes[1];
		if (GameStateManager.currentState == 0 && !GameStateManager.saveDialogOpen) {
			GameStateManager.selectedIndex = moveSelection(GameStateManager.selectedIndex, count);
		} else if (GameStateManager.currentState == 8 && !GameStateManager.confirmReturn) {
			GameStateManager.optionIndex = moveSelection(GameStateManager.optionIndex, count);
		}
		GameStateManager.update();
	}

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
			g.drawImage(screen, 0, 0, 20);
		}
	}

	/** The screen shows this frame (a copy of what the frame thread drew last). */
	public static Image getScreen() {
		return screen;
	}

	private static void paintFrame(Canvas g) {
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
		g.fillTriangle(r[0] - 16, r[1] + 5, r[0] - 16, r[1] + r[3] - 5, r[0] - 4, r[1] + (r[3] >> 1));
	}

	public static void drawLoading(Canvas g) {
		int percent = stateCode == 0 ? loadProgress
				: (int) Math.min(100, (System.currentTimeMillis() - loadingStart) * 100 / Math.max(1, loadingMillis));
		fillScreen(g, 0);
		g.setColor(0xffffff);
		g.drawString("\u8f7d\u5165\u4e2d\u2026", 240, 140, 17);
		g.drawRect(140, 170, 200, 12);
		g.setColor(0x40c040);
		g.fillRect(142, 172, percent * 197 / 100, 9);
	}

	/** The ranking: each score with its nickname, best first. */
	public static void drawScores(Canvas g) {
		g.setColor(0xffffff);
		for (int i = 0; i < scores.length && i < 6; i++) {
			g.drawString(scoreNames[i], 130, 100 + i * 32 - 8, 20);
			g.drawString(String.valueOf(scores[i]), 360, 100 + i * 32 - 8, 24);
		}
	}

	/** A marker of the given kind at (x, y): 1 points at a dialog's next page. */
	public static boolean drawEventIcon(Canvas g, byte type, int index, int x, int y) {
		g.setColor(type == 1 ? 0xffff00 : 0xff4040);
		int bob = (frameCounter >> 1) & 3;
		g.fillTriangle(x - 5, y - 4 + bob, x + 5, y - 4 + bob, x, y + 3 + bob);
		return false;
	}

	public static GlyphFont getFont(int n) {
		if (fonts[n] == null) {
			fonts[n] = new GlyphFont(UiText.fontLarge, fontColors[n], n == 1);
		}
		return fonts[n];
	}

	// ---- settings and saves ----

	private static SharedPreferences prefs() {
		return MSSJLRS_SiKai.activity.getSharedPreferences("save", 0);
	}

	public static void applyOptions() {
		SoundManager sound = SoundManager.getInstance();
		sound.enabled = soundOn;
		sound.playing = soundOn;
		if (soundOn) {
			sound.start();
		} else {
			sound.stop();
		}
		prefs().edit().putBoolean("sound", soundOn).apply();
	}

	public static void cancelOptions() {
		soundOn = SoundManager.getInstance().enabled;
	}

	public static void loadSaveData() {
		SharedPreferences p = prefs();
		saveLevel = p.getInt("level", 0);
		soundOn = p.getBoolean("sound", true);
		int unlocked = p.getInt("unlocked", 0);
		for (int i = 0; i < levelsUnlocked.length; i++) {
			levelsUnlocked[i] = i <= unlocked;
		}
	}

	/** A level was cleared: the next one is unlocked and becomes the one Continue starts. */
	static void saveProgress(int nextLevel) {
		SharedPreferences p = prefs();
		p.edit().putInt("level", nextLevel).putInt("unlocked", Math.max(nextLevel, p.getInt("unlocked", 0))).commit();
		loadSaveData();
	}

	public static void resetProgress() {
		prefs().edit().putInt("level", 0).commit();
		saveLevel = 0;
	}

	public static void loadScores() {
		String saved = prefs().getString("scores", "");
		String[] rows = saved.length() == 0 ? new String[0] : saved.split("\n");
		scores = new int[rows.length];
		scoreNames = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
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
		for (int i = 0; i <= scores.length && count < 6; i++, count++) {
			if (!placed && (i == scores.length || value > scores[i])) {
				rows.append(name).append('\t').append(value).append('\n');
				placed = true;
				i--;
			} else if (i < scores.length) {
				rows.append(scoreNames[i]).append('\t').append(scores[i]).append('\n');
			}
		}
		prefs().edit().putString("scores", rows.toString().trim()).commit();
		loadScores();
	}

	// ---- resources ----

	/** A data file packaged with the game. */
	public static DataInputStream openStream(String name) {
		InputStream in = Game.class.getResourceAsStream("/" + name);
		return in == null ? null : new DataInputStream(in);
	}

	public static short makeShort(byte high, byte low) {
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
			int[] offsets = new int[in.readByte() + 1];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = in.readInt();
			}
			byte[] body = new byte[offsets[offsets.length - 1]];
			in.readFully(body);
			long[] needed = new long[(sprites.length >> 6) + 1];
			for (int group : groups) {
				DataInputStream sheet = new DataInputStream(new java.io.ByteArrayInputStream(body, offsets[group], offsets[group + 1] - offsets[group]));
				sheets[group] = SpriteSheet.read(sheet);
				sheets[group].markIdsInBitset(needed);
			}
			int[] spriteOffsets = new int[in.readShort() + 1];
			for (int i = 0; i < spriteOffsets.length; i++) {
				spriteOffsets[i] = in.readInt();
			}
			for (int i = 0; i < spriteOffsets.length - 1; i++) {
				if ((needed[i >> 6] & (1L << (i & 63))) != 0 && sprites[i] == null) {
					sprites[i] = SavedState.read(in);
				} else {
					in.skipBytes(spriteOffsets[i + 1] - spriteOffsets[i]);
				}
			}
			in.close();
		} catch (Exception e) {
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
		loadingStart = System.currentTimeMillis();
		loadingMillis = millis;
		loadResources("res.bin", new int[] {group}, resourceData, resourceSprites);
	}

	// ---- the level ----
	public static TileMap tileMap;
	public static int mapCellCount = 64;
	public static int levelIndex;
	public static byte stageId;
	public static int bonusEnabled;
	public static int bonusExperience;
	public static short bonusLives;
	public static int bestProgress;
	public static int[] cooldowns = new int[4];
	public static SpriteSheet[] spriteSheets = new SpriteSheet[16];
	public static short effectSheet;
	public static short bulletSheet;
	public static Image positiveSprite;
	public static Image negativeSprite;
	public static SceneActor[] actors = new SceneActor[0];
	public static short[] actorIndex = new short[128];
	public static java.util.Vector activeActors = new java.util.Vector();
	public static BattleUnit[] battleUnits = new BattleUnit[0];
	public static BattleUnit player;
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

	public static void registerActor(SceneActor actor) {
	}

	public static void removeActor(SceneActor actor) {
		actor.removed = true;
	}

	public static SceneActor getActor(short id) {
		return actors[actorIndex[id]];
	}

	public static SceneActor createPickup(SceneActor actor) {
		return actor;
	}

	public static short[] getTriggerData(short id) {
		return null;
	}

	public static boolean meetsCondition(int value, short op, short threshold) {
		return false;
	}

	public static void setActiveArea(short[] area) {
	}

	public static void showMessage(int kind, String text) {
	}

	public static void drawHealthBar(Canvas g, short classId, short health, short maxHealth, boolean dead) {
	}

	public static void drawItemUses(Canvas g, short classId, short uses, short maxUses, boolean dead) {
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


	private static void loadTables() {
	}

	/** Starts level index with the lives and score the caller set. */
	public static void startGame(int level) {
		GameStateManager.reset();
		setMode((byte) 4);
	}

	private static void updateLevel() {
		KeyState.update();
		if (KeyState.isPressed(65536)) {
			pauseLevel();
		}
	}

	private static void paintLevel(Canvas g) {
	}

	private static void releaseLevel() {
	}
}
