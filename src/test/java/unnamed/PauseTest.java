/*
 * Starts a new game before each test and opens the pause menu over it. Each test then chooses a
 * pause option by index through option and checks the game's static state and, for the sound
 * label, a screen pixel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import media.audio.SoundManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The pause menu over a level in play. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class PauseTest {
	private final Play play = new Play();

	@Before
	public void pause() {
		// newGame returns once stateCode is 4. SOFT_LEFT must then give stateCode 6, with the
		// pause menu as menu state 8.
		play.newGame().key("SOFT_LEFT");
		assertEquals(6, Game.stateCode);
		assertEquals(8, GameStateManager.currentState);
	}

	@After
	public void close() {
		play.close();
	}

	private void option(int n) {
		// Steps down with DOWN until optionIndex equals n, then picks with FIRE. n must be an
		// index the menu can reach, since the loop has no other exit.
		while (GameStateManager.optionIndex != n) {
			play.key("DOWN");
		}
		play.key("FIRE");
	}

	@Test
	public void continueResumesWithoutCountingThePause() {
		// The timer is marked active and paused with a start of 5000. After Continue the start
		// must lie within 6000 ms of the current time, so resuming must have moved it forward
		// instead of keeping the old value.
		Game.timerActive = true;
		Game.timerStart = 5000;
		Game.timerPaused = true;
		option(0);
		assertEquals(4, Game.stateCode);
		assertFalse(Game.paused);
		assertTrue(System.currentTimeMillis() - Game.timerStart < 6000);
	}

	@Test
	public void soundSwitchesAndItsLabelShowsIt() throws Exception {
		// The label pixel at (240,130) is read before switching so it can be compared with the
		// redrawn label. A second Sound pick must enable the SoundManager again.
		int label = play.shot(null).getPixel(240, 130);
		option(1);
		assertFalse(Game.soundOn);
		assertFalse(SoundManager.getInstance().enabled);
		assertNotEquals(label, play.shot(null).getPixel(240, 130));
		option(1);
		assertTrue(SoundManager.getInstance().enabled);
	}

	@Test
	public void helpReturnsToThePauseMenu() {
		option(2);
		assertEquals(4, GameStateManager.currentState);
		play.key("SOFT_RIGHT");
		assertEquals(8, GameStateManager.currentState);
	}

	@Test
	public void mainMenuAsksThenReturns() {
		// Main Menu first sets confirmReturn, and SOFT_RIGHT declines, leaving the game paused at
		// stateCode 6. Two FIREs must then end at stateCode 2 with menu state 0.
		option(3);
		assertTrue(GameStateManager.confirmReturn);
		play.key("SOFT_RIGHT");
		assertEquals(6, Game.stateCode);
		play.key("FIRE").key("FIRE");
		assertEquals(2, Game.stateCode);
		assertEquals(0, GameStateManager.currentState);
	}
}
