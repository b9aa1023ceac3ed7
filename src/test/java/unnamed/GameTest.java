package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class GameTest {

	@Test
	public void startReachesTheMainMenu() {
		Play play = new Play().until(2, 300);
		play.close();
		assertEquals(2, Game.stateCode);
		assertEquals(0, GameStateManager.currentState);
		assertEquals(7, GameStateManager.statusBytes[1]);
	}

	@Test
	public void hostPauseInPlayOpensThePauseMenuAndResumeRunsFramesAgain() {
		Play play = new Play().newGame();
		play.controller().pause();
		int frame = Game.frameCounter;
		SystemClock.sleep(300);
		assertTrue(Game.frameCounter - frame <= 1);
		assertEquals(6, Game.stateCode);
		play.controller().resume();
		play.frames(3);
		assertEquals(8, GameStateManager.currentState);
		play.close();
	}
}
