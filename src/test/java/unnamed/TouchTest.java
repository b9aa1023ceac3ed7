/*
 * Sends touches in the game's 480x320 coordinates through Play, once on the main menu and once on
 * the pad and fire button during a level. It then checks the selection, the pad's flags and the
 * player's attributes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Touches on the activity's view: menu items, and the pad and fire button in play. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class TouchTest {
	private final Play play = new Play();

	@After
	public void close() {
		play.close();
	}

	@Test
	public void touchingAMenuItemPicksIt() {
		// The touch lands at x 240, 10 below menuRects[6][1]. That single touch must both select
		// item 6 and open it as menu state 6.
		play.until(2, 300).touch(240, Game.menuRects[6][1] + 10);
		assertEquals(6, GameStateManager.selectedIndex);
		assertEquals(6, GameStateManager.currentState);
	}

	@Test
	public void padMovesThePlayerAndFireStrikes() {
		play.newGame();
		// Every enemy actor gets flag 8192 under the Game.class lock, so no frame runs while they
		// change.
		synchronized (Game.class) {
			for (SceneActor a : Game.actors) {
				if (a instanceof EnemyUnit2 || a instanceof EnemyUnit) {
					a.setFlags(8192);
				}
			}
		}
		DPadController pad = Game.dpad;
		short x = Game.player.attrs[8];
		// The press lands 3 pixels inside the pad's right edge at mid-height and only arms the
		// pad. The drag one pixel further right makes it active with right held, and after 10
		// frames attrs[8] must have grown.
		play.press(pad.dpadRect.right - 3, pad.dpadRect.top + pad.dpadRect.height / 2);
		assertTrue(DPadController.armed);
		play.drag(pad.dpadRect.right - 2, pad.dpadRect.top + pad.dpadRect.height / 2);
		assertTrue(DPadController.active);
		assertTrue(pad.rightHeld);
		play.frames(10);
		assertTrue(Game.player.attrs[8] > x);
		play.lift();
		assertFalse(DPadController.armed || DPadController.active);
		assertFalse(pad.rightHeld);
		// After the lift clears the pad, a press 5 pixels inside the fire rectangle's top-left
		// corner holds action. Within two frames attrs[3] must change, and the final lift releases
		// the press.
		int state = Game.player.attrs[3];
		play.press(pad.fireRect.left + 5, pad.fireRect.top + 5);
		assertTrue(pad.actionHeld);
		play.frames(2);
		assertNotEquals(state, Game.player.attrs[3]);
		play.lift();
	}
}
