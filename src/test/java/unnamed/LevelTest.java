/*
 * Plays the generated levels frame by frame. Each test starts the app, stops its frame thread and
 * then calls Game.runFrame itself, setting and clearing key masks to press keys and editing
 * actors' attrs, stats and positions to stage one situation. Assertions read Game's static state,
 * so each body holds the Game class lock while it ticks. close stops the app so no state carries
 * into the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.mr.mssjlrs.sikai.MSSJLRS_SiKai;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The levels that tools/MakeData.java writes, and one job of play each. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class LevelTest {
	/**
	 * A single key bit, 1 << 18.
	 */
	private static final int FIRE = 262144;

	private Play play;

	/** Starts the app, then stops its frame thread: the tests run the ticks themselves. */
	@Before
	public void start() {
		play = new Play().until(2, 300);
		Game.pause();
	}

	/** The app is closed, so the next test starts a new game, not this one. */
	@After
	public void close() {
		play.close();
	}

	private static void tick(int n) {
		for (int i = 0; i < n; i++) {
			Game.runFrame();
		}
	}

	private static void press(int mask) {
		// One tick held and one tick released make a single tap that takes two frames.
		Game.setKeyMask(mask);
		tick(1);
		Game.clearKeyMask(mask);
		tick(1);
	}

	/** Level 0 with every enemy gone but the given ones, and its end switched off. */
	private static void level0(int... keep) {
		Game.startGame(0);
		actor(1).stats[26] = -1;
		for (SceneActor a : Game.actors) {
			// binarySearch needs keep in ascending order, as in (5, 6). With no arguments, every
			// enemy misses the search and is flagged gone.
			if ((a instanceof EnemyUnit2 || a instanceof EnemyUnit) && Arrays.binarySearch(keep, a.attrs[1]) < 0) {
				a.setFlags(8192);
			}
		}
	}

	/** Every enemy of the level marked gone: the level is won on the next tick. */
	private static void allEnemiesDown() {
		for (int i = 0; i < Game.enemyCount; i++) {
			Game.actors[Game.enemyIds[i]].setFlags(8192);
		}
	}

	/** The screen into target/level/name.png, to look at. */
	private static void save(String name) throws Exception {
		java.io.File file = new java.io.File("target/level/" + name + ".png");
		file.getParentFile().mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			Game.getScreen().getBitmap().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static SceneActor actor(int id) {
		return Game.getActor((short) id);
	}

	@Test
	public void everyLevelStartsWithItsPlayerAndActors() throws Exception {
		Class<?>[] kinds = {BattleUnit.class, EnemyUnit.class, EnemyUnit2.class, AttackerUnit.class, FlickerUnit.class, ItemPickup.class,
				PlayerUnit.class, TriggerController.class, WaveSpawner.class, DigitDisplay.class, IdleActor.class};
		for (int level = 0; level < 6; level++) {
			// The lock is taken once per level, so other code that synchronizes on Game.class can
			// run between levels.
			synchronized (Game.class) {
				Game.startGame(level);
				tick(2);
				assertEquals(4, Game.stateCode);
				assertEquals(level, Game.levelIndex);
				assertEquals(60, Game.player.attrs[8]);
				// Integer division adds one actor every two levels: 22 on levels 0 and 1 and 24 on
				// levels 4 and 5, seven of them outside the four counted groups.
				assertEquals(22 + level / 2, Game.enemyCount + Game.propCount + Game.itemCount + Game.allyCount + 7);
				for (Class<?> kind : kinds) {
					assertTrue(level + " " + kind, Arrays.stream(Game.actors).anyMatch(kind::isInstance));
				}
				// the crate stands at (230, 220) in its own colour, the map's floor below it
				assertEquals(0xffa07040, Game.getScreen().getBitmap().getPixel(230, 210));
				save("level" + level);
			}
		}
	}

	@Test
	public void loadersReadWhatTheToolWrites() throws Exception {
		synchronized (Game.class) {
			for (int i = 0; i < 6; i++) {
				TileMap.sprites = new SavedState[Game.mapCellCount];
				assertNotNull(TileMap.load(i));
				// Widths grow by three 32-pixel tiles per map: map 0 is 30 tiles, or 960 pixels.
				assertEquals(30 + 3 * i, TileMap.getPixelWidth() / 32);
			}
			SpriteSheet[] sheets = new SpriteSheet[17];
			SavedState[] sprites = new SavedState[64];
			Game.loadResources("res.bin", new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, sheets, sprites);
			for (int i = 0; i < 17; i++) {
				assertNotNull(sheets[i]);
				assertNotNull(sprites[i]);
			}
			assertEquals(41, sheets[2].cellCount);
			// a stream that hands over one byte a read reads the same sheet
			DataInputStream in = Game.openStream("res.bin");
			// res.bin starts with a count byte n and then n + 1 int offsets into the body that
			// follows, so sheet 2 spans body bytes at[2] to at[3].
			int[] at = new int[in.readByte() + 1];
			for (int i = 0; i < at.length; i++) {
				at[i] = in.readInt();
			}
			byte[] body = in.readAllBytes();
			// Returning at most one byte per bulk read checks that SpriteSheet.read copes with
			// short reads.
			InputStream trickle = new FilterInputStream(new ByteArrayInputStream(body, at[2], at[3] - at[2])) {
				@Override
				public int read(byte[] b, int off, int len) throws java.io.IOException {
					return super.read(b, off, Math.min(len, 1));
				}
			};
			assertEquals(41, SpriteSheet.read(new DataInputStream(trickle)).cellCount);
			assertEquals(43, Game.classFlags.length);
			assertEquals(6, Game.scriptData.length);
			assertEquals(45, Game.scriptData[0][0].length);
			assertTrue(!UnitTestData.loadTestData());
		}
	}

	@Test
	public void damagedOrMissingFilesFailAsTheirCodeSays() throws Exception {
		synchronized (Game.class) {
			Game.startGame(6);                      // no level6.bin: back to the menu
			assertEquals(2, Game.stateCode);
			assertNull(Game.openStream("level6.bin"));
			assertNull(TileMap.load(99));           // no such map: null, the trace printed
			// The first 200 bytes of level 0 end before the level does, so readLevel must run out
			// of input with EOFException.
			byte[] level = new byte[200];
			Game.openStream("level0.bin").readFully(level);
			assertThrows(java.io.EOFException.class, () -> Game.readLevel(new DataInputStream(new ByteArrayInputStream(level)), 0));
			byte[] res = new byte[120];
			Game.openStream("res.bin").readFully(res);
			// A 40-byte slice from inside the start of res.bin is not a whole sheet, so reading it
			// must throw.
			assertThrows(Exception.class, () -> SpriteSheet.read(new DataInputStream(new ByteArrayInputStream(res, 73, 40))));
		}
	}

	@Test
	public void theCombo() {
		synchronized (Game.class) {
			level0(8);
			SceneActor enemy = actor(8);
			enemy.setPosition((short) 80, (short) 240);
			for (int i = 33; i <= 38; i++) {
				enemy.stats[i] = 0;         // no moves of its own, no blocks
			}
			enemy.stats[18] = 0;
			tick(1);
			Set<Integer> states = new HashSet<>();
			// Each round taps FIRE and ticks once more, recording attrs[3] after the tap and again
			// after the tick so short-lived combo states are not missed.
			for (int i = 0; i < 12; i++) {
				press(FIRE);
				states.add((int) Game.player.attrs[3]);
				tick(1);
				states.add((int) Game.player.attrs[3]);
			}
			assertTrue(states.toString(), states.containsAll(Arrays.asList(5, 6, 7)));
			assertTrue(enemy.stats[4] < enemy.stats[5]);
			assertTrue(BattleUnit.experience > 0);
		}
	}

	@Test
	public void aDoublePressRuns() {
		synchronized (Game.class) {
			level0();
			// A tap of key 8 followed by holding it must leave attrs[3] at 2, the run.
			press(8);
			tick(1);
			Game.setKeyMask(8);
			tick(3);
			Game.clearKeyMask(8);
			assertEquals(2, Game.player.attrs[3]);
		}
	}

	@Test
	public void aGrabAndAThrow() {
		synchronized (Game.class) {
			level0(8);
			SceneActor enemy = actor(8);
			// Enemy 8 stands 20 pixels past the player along x, on the player's row.
			enemy.setPosition((short) (Game.player.attrs[8] + 20), Game.player.attrs[9]);
			for (int i = 33; i <= 38; i++) {
				enemy.stats[i] = 0;
			}
			enemy.stats[4] = (short) (enemy.stats[5] - 1);
			Game.setKeyMask(8);
			// Key 8 is held for at most 20 ticks, and the hold stops as soon as attrs[3] reaches
			// 14.
			for (int i = 0; i < 20 && Game.player.attrs[3] != 14; i++) {
				tick(1);
			}
			Game.clearKeyMask(8);
			assertEquals(14, Game.player.attrs[3]);
			press(FIRE);
			// FIRE from the grab state gives attrs[3] 18, the throw.
			assertEquals(18, Game.player.attrs[3]);
		}
	}

	@Test
	public void aPickUp() {
		synchronized (Game.class) {
			level0();
			SceneActor heal = actor(15);
			Game.player.stats[4] = 100;
			// Moving the pickup onto the player's own position puts it in reach at once.
			heal.attrs[8] = Game.player.attrs[8];
			heal.attrs[9] = Game.player.attrs[9];
			press(FIRE);
			assertEquals(250, Game.player.stats[4]);
			assertTrue(heal.hasFlags(8192));
			ItemPickup gun = (ItemPickup) actor(19);
			gun.attrs[8] = Game.player.attrs[8];
			gun.attrs[9] = Game.player.attrs[9];
			// Ten ticks separate the presses, so each FIRE acts on its own: the first picks up the
			// gun, the next shoots.
			tick(10);
			press(FIRE);
			assertEquals(gun, Game.player.owner);
			tick(10);
			press(FIRE);
			tick(4);
			assertTrue(Bullet.activeCount > 0);
			assertEquals(4, gun.stats[15]);
		}
	}

	@Test
	public void aTriggersWalk() {
		synchronized (Game.class) {
			level0();
			// attrs[10] of trigger 2 is the zone edge, and standing 4 pixels past it fires the
			// trigger on the next tick.
			int zone = actor(2).attrs[10];
			Game.player.setPosition((short) (zone + 4), (short) 240);
			tick(1);
			assertEquals(actor(2), Game.activeTrigger);
			assertEquals(100, Game.player.attrs[3]);
			// attrs[3] stays 100 while the scripted walk lasts; the loop waits up to 100 ticks for
			// it to end.
			for (int i = 0; i < 100 && Game.player.attrs[3] == 100; i++) {
				tick(1);
			}
			// The walk ends 64 pixels past the zone edge.
			assertEquals(zone + 64, Game.player.attrs[8]);
			assertEquals(0, SceneActor.spawnCounter);
			tick(2);
			assertEquals(actor(3), Game.activeTrigger);
			assertEquals(actor(4), Game.currentWave);
			// Actor 12 has a script running, and it ends within 80 ticks.
			assertTrue(actor(12).scriptIndex >= 0);
			tick(80);
			assertEquals(-1, actor(12).scriptIndex);
		}
	}

	/** The trap strikes at the end of zone 2's walk; the others hold still until it ends, so wave 4 starts. */
	@Test
	public void aHitDuringTheWalk() {
		synchronized (Game.class) {
			Game.startGame(1);
			tick(1);
			actor(10).stats[21] = 0;                // the trap strikes at once, and again
			Game.player.setPosition((short) (actor(2).attrs[10] + 4), (short) 240);
			for (int i = 0; i < 60 && Game.currentWave == null; i++) {
				tick(1);
			}
			assertEquals(0, SceneActor.spawnCounter);
			assertEquals(actor(4), Game.currentWave);
			tick(40);
			assertTrue(Game.player.stats[4] < Game.player.stats[5]);   // and strikes once the walk is over
		}
	}

	/** Each bullet hits as its own template says, whatever was fired after it. */
	@Test
	public void aBulletHitsAsItsOwnKind() {
		synchronized (Game.class) {
			level0(8);
			SceneActor enemy = actor(8);
			// Bullet "a" with 4 is fired at the enemy, then bullet "b" with 0 far away at (40,
			// 300). attrs[3] of 15 after one tick shows the hit used the first bullet's own
			// template.
			Bullet.fire("a", 4, false, enemy.attrs[8], enemy.attrs[9], 20, Game.player);
			Bullet.fire("b", 0, false, 40, 300, 20, Game.player);
			tick(1);
			assertEquals(15, enemy.attrs[3]);
		}
	}

	/** An EnemyUnit sent walking ends its walk, so the others move again. */
	@Test
	public void anEnemyUnitsWalk() {
		synchronized (Game.class) {
			level0(10);
			SceneActor trap = actor(10);
			// Spawning the trap where it already stands sends it walking, and two ticks end the
			// walk.
			trap.spawnAt(trap.attrs[8], trap.attrs[9], 0);
			tick(2);
			assertEquals(0, SceneActor.spawnCounter);
			assertEquals(0, trap.attrs[3]);
		}
	}

	@Test
	public void aWave() {
		synchronized (Game.class) {
			level0(5, 6);
			WaveSpawner wave = (WaveSpawner) actor(4);
			SceneActor first = actor(5), second = actor(6);
			wave.startWave();
			assertEquals(wave, Game.currentWave);
			// A running wave moves strictBounds[0] to the wave's own attrs[10].
			assertEquals(wave.attrs[10], Game.strictBounds[0]);
			assertTrue(first.hasFlags(8) && !second.hasFlags(8));
			tick(50);
			assertTrue(second.hasFlags(8));      // kind 3: three seconds into the wave
			// The 10000 passed to canCollideWith ends both enemies; sixty ticks later they and the
			// wave are removed, and strictBounds[0] returns to 8.
			first.canCollideWith(Game.player, 10000);
			second.canCollideWith(Game.player, 10000);
			tick(60);
			assertTrue(first.removed && second.removed && wave.removed);
			assertNull(Game.currentWave);
			assertEquals(8, Game.strictBounds[0]);
		}
	}

	@Test
	public void theLevelsEnd() {
		synchronized (Game.class) {
			Game.startGame(0);
			allEnemiesDown();
			BattleUnit.experience = 1234;
			tick(2);
			assertEquals(1, Game.levelIndex);
			// Winning level 0 moves straight on to level 1, records it as the save level and keeps
			// the experience.
			assertEquals(1, Game.saveLevel);
			assertEquals(4, Game.stateCode);
			assertEquals(1234, BattleUnit.experience);
		}
	}

	/** A drop still in a cell slot when the level is won leaves no stale id for the next level. */
	@Test
	public void aDropOnTheGroundWhenTheLevelIsWon() {
		synchronized (Game.class) {
			Game.startGame(0);
			tick(1);
			// A pickup is dropped at the player's feet and is still on the ground when the level
			// is won.
			Game.createPickup(actor(15)).setPosition(Game.player.attrs[8], Game.player.attrs[9]);
			tick(1);
			allEnemiesDown();
			int frame = Game.frameCounter;
			tick(3);
			// Exactly three more frames counted shows that every tick ran through the level
			// change.
			assertEquals(frame + 3, Game.frameCounter);
			assertEquals(1, Game.levelIndex);
			assertEquals(4, Game.stateCode);
		}
	}

	@Test
	public void theGamesEnd() {
		synchronized (Game.class) {
			level0();
			BattleUnit.experience = 777;
			Game.player.stats[20] = 1;
			Game.player.canCollideWith(Game.player, 10000);
			// Up to 60 ticks are allowed for the player's defeat to leave state 4, and state 1
			// must follow.
			for (int i = 0; i < 60 && Game.stateCode == 4; i++) {
				tick(1);
			}
			assertEquals(1, Game.stateCode);
			tick(1);
		}
		// The main looper is idled outside the lock, which shows the name dialog.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = Play.findEdit(dialog.getWindow().getDecorView());
		name.setText("ABC");
		// Confirming the name moves the game to state 21, and one more tick returns it to the menu
		// state 2.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		synchronized (Game.class) {
			assertEquals(21, Game.stateCode);
			tick(1);
			assertEquals(2, Game.stateCode);
		}
		// The score is saved as the name, a tab, then the experience.
		assertTrue(MSSJLRS_SiKai.activity.getSharedPreferences("save", Context.MODE_PRIVATE).getString("scores", "").contains("ABC\t777"));
	}
}
