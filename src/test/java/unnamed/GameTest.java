package unnamed;

import static org.junit.Assert.assertEquals;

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
		new Play().until(2, 300);
		assertEquals(2, Game.stateCode);
		assertEquals(0, GameStateManager.currentState);
		assertEquals(7, GameStateManager.statusBytes[1]);
	}
}
