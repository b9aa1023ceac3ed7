/*
 * Drives the whole app through Play under Robolectric with native graphics on a 480 by 320
 * landscape screen. The tests check startup, the optional unit-test data file and a host pause.
 * They read the game's static state directly, so each one closes its Play when done.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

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

	/** Writes bin/unitTest.bin where the app's class path finds it: version, then two maps of (index, value). */
	private static File unitTestFile(int... shorts) throws Exception {
		// The file goes under target/test-classes, so it sits on the test class path while it
		// exists.
		File file = new File("target/test-classes/bin/unitTest.bin");
		file.getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			for (int value : shorts) {
				out.writeShort(value);
			}
		}
		return file;
	}

	@Test
	public void unitTestFileOnTheClassPathIsReadWhileLoading() throws Exception {
		// Version 7, then a map of 2 pairs, (0, 99) and (3, 77), then a map of 1 pair, (2, 555):
		// the three values asserted below.
		File file = unitTestFile(7, 2, 0, 99, 3, 77, 1, 2, 555);
		try {
			Play play = new Play().until(2, 300);
			play.close();
			assertEquals(7, UnitTestData.version);
			assertEquals(99, Game.classFlags[0]);
			assertEquals(77, Game.classFlags[3]);
			assertEquals(555, Game.valueTable[2]);
		} finally {
			// the maps outlast the file: tables.bin's own values go back in, so no other test sees them
			unitTestFile(0, 2, 0, 0, 3, 2, 1, 2, 99);
			// The file is re-read at once, so the restored values are in place before it is
			// deleted.
			UnitTestData.loadTestData();
			file.delete();
		}
	}

	@Test
	public void hostPauseInPlayOpensThePauseMenuAndResumeRunsFramesAgain() {
		Play play = new Play().newGame();
		play.controller().pause();
		int frame = Game.frameCounter;
		SystemClock.sleep(300);
		// At most one frame may still finish after the pause; more would mean the frame loop kept
		// running.
		assertTrue(Game.frameCounter - frame <= 1);
		assertEquals(6, Game.stateCode);
		play.controller().resume();
		play.frames(3);
		assertEquals(8, GameStateManager.currentState);
		play.close();
	}
}
