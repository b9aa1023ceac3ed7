/*
 * Runs the app under Robolectric on a 480x320 landscape screen and goes through each main-menu
 * item with keys sent by a Play driver. After each step it checks the game's static fields (Game,
 * GameStateManager, SoundManager) and, where a label or a scrolling text must change, pixels of
 * the game's screen. Each test gets a fresh activity from the field initializer and tears it down
 * in close.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import media.audio.SoundManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The main menu's items, each entered and left as a player would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class MenuTest {
	private final Play play = new Play();

	@After
	public void close() {
		// Destroys the activity this test's Play set up, so the next test builds its own.
		play.close();
	}

	@Test
	public void newGameChoosesDifficultyThenConfirms() {
		// Item 0 opens a difficulty chooser rather than starting at once. RIGHT then FIRE selects
		// hard mode and moves to menu state 11, and SOFT_RIGHT leaves that for the main menu's
		// state 0.
		play.pick(0);
		assertTrue(Game.modeSelectOpen);
		play.key("RIGHT").key("FIRE");
		assertTrue(Game.hardMode);
		assertEquals(11, GameStateManager.currentState);
		play.key("SOFT_RIGHT");
		assertEquals(0, GameStateManager.currentState);
		// The second pass relies on the selection staying on item 0, so FIRE alone reopens the
		// chooser. LEFT goes back to easy and two FIREs confirm, then up to 100 frames are spent
		// waiting for stateCode 4. A new game must start at level index 0 with 5 lives and a score
		// of 0.
		play.key("FIRE").key("LEFT").key("FIRE").key("FIRE").until(4, 100);
		assertFalse(Game.hardMode);
		assertEquals(4, Game.stateCode);
		assertEquals(0, Game.levelIndex);
		assertEquals(5, Game.lives);
		assertEquals(0, Game.score);
	}

	@Test
	public void continueWithoutSaveShowsTheNoticeForTenUpdates() {
		// With no saved progress item 1 opens a notice. Twelve frames are waited, two more than
		// the ten updates it should last, before it must be gone with stateCode back at 2.
		play.pick(1);
		assertTrue(GameStateManager.saveDialogOpen);
		play.frames(12);
		assertFalse(GameStateManager.saveDialogOpen);
		assertEquals(2, Game.stateCode);
	}

	@Test
	public void settingsTurnSoundOffCancelledThenKept() throws Exception {
		// Item 2 opens settings (menu state 5). A change cancelled with SOFT_RIGHT must leave
		// sound on both in Game and in SoundManager.
		play.pick(2);
		assertEquals(5, GameStateManager.currentState);
		play.key("LEFT").key("SOFT_RIGHT");
		assertTrue(Game.soundOn);
		assertTrue(SoundManager.getInstance().enabled);
		// A change kept with SOFT_LEFT returns to state 0, disables SoundManager and writes false
		// under "sound" in the "save" preferences. The final assertion relies on Java's
		// left-to-right argument order: the first shot is taken with sound off, and the second
		// only after LEFT and SOFT_LEFT switch it again.
		play.pick(2).key("RIGHT").key("SOFT_LEFT");
		assertEquals(0, GameStateManager.currentState);
		assertFalse(SoundManager.getInstance().enabled);
		assertFalse(play.activity().getSharedPreferences("save", Context.MODE_PRIVATE).getBoolean("sound", true));
		// the menu's item 2 shows the sound state
		assertNotEquals(play.shot(null).getPixel(240, 108), play.pick(2).key("LEFT").key("SOFT_LEFT").shot(null).getPixel(240, 108));
	}

	@Test
	public void helpAndAboutScrollTheirTexts() throws Exception {
		// Item 3 opens menu state 4 and item 4 opens state 3. The receiver of sameAs is evaluated
		// first, so the two shots are 30 frames apart and must differ while the text scrolls.
		// SOFT_RIGHT returns to state 0 each time.
		for (int item : new int[] {3, 4}) {
			play.pick(item);
			assertEquals(item == 3 ? 4 : 3, GameStateManager.currentState);
			assertFalse(play.frames(30).shot(null).sameAs(play.frames(30).shot(null)));
			play.key("SOFT_RIGHT");
			assertEquals(0, GameStateManager.currentState);
		}
	}

	@Test
	public void exitConfirmedFinishesTheActivity() {
		// Item 5 asks first (state 7), and SOFT_RIGHT declines back to state 0. FIRE on a second
		// pick finishes the activity, and frames stops waiting once isFinishing is true, so that
		// key call returns without running to its deadline.
		play.pick(5);
		assertEquals(7, GameStateManager.currentState);
		play.key("SOFT_RIGHT");
		assertEquals(0, GameStateManager.currentState);
		play.pick(5).key("FIRE");
		assertTrue(play.activity().isFinishing());
	}

	@Test
	public void textModeDrawsTitlesWithGlyphFont() {
		// The flag is written only after the first activity has reached the main menu. commit()
		// writes synchronously, so the new activity built by restart reads "textMode" true from
		// the same "save" file. After item 5 is picked, font 1 must be the current font.
		play.until(2, 300);
		play.activity().getSharedPreferences("save", Context.MODE_PRIVATE).edit().putBoolean("textMode", true).commit();
		play.restart().pick(5);
		assertTrue(Game.textMode);
		assertEquals(Game.getFont(1), Game.currentFont);
	}

	@Test
	public void rankingListsScoresBestFirst() {
		// Scores go straight into the game's table, 10 before 30, and the ranking (menu state 6)
		// must list 30 first. The test also expects only the first level to be unlocked.
		Game.addScore("AAA", 10);
		Game.addScore("BBB", 30);
		play.pick(6);
		assertEquals(6, GameStateManager.currentState);
		assertEquals(30, Game.scores[0]);
		assertEquals(10, Game.scores[1]);
		assertTrue(Game.levelsUnlocked[0]);
		assertFalse(Game.levelsUnlocked[1]);
		play.key("SOFT_RIGHT");
		assertEquals(0, GameStateManager.currentState);
	}
}
