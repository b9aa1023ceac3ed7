/*
 * Checks that progress, a ranked nickname and the sound setting all outlast Play.restart, reading
 * the game's static fields after a new activity is built. Sound is checked through Robolectric's
 * shadow of the SoundPool held in SoundManager's private pool field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.mr.mssjlrs.sikai.R;

import java.lang.reflect.Field;

import media.audio.SoundManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Progress, the ranking and the sound setting outlast a restart; sound plays only when on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class SaveTest {
	private final Play play = new Play();

	@After
	public void close() {
		play.close();
	}

	@Test
	public void clearedLevelIsContinuedAfterRestart() {
		play.until(2, 300);
		// Progress is saved directly rather than by clearing a level. After restart, item 1 must
		// continue at level index 1 with that level unlocked.
		Game.saveProgress(1);
		play.restart().pick(1).until(4, 100);
		assertEquals(4, Game.stateCode);
		assertEquals(1, Game.levelIndex);
		assertEquals(true, Game.levelsUnlocked[1]);
	}

	@Test
	public void nicknameAfterTheGameEndsIsRankedAfterRestart() {
		play.newGame();
		// The game's end is forced under the Game.class lock so no frame runs mid-change, and
		// setMode 1 must bring up the dialog that type fills. Seven letters are typed, and the
		// ranking must keep only the first five, "ABCDE".
		synchronized (Game.class) {
			BattleUnit.experience = 1234;
			Game.score = 1234;
			Game.setMode((byte) 1);
		}
		play.type("ABCDEFG").until(2, 50);
		play.restart().pick(6);
		assertEquals("ABCDE", Game.scoreNames[0]);
		assertEquals(1234, Game.scores[0]);
	}

	@Test
	public void soundPlaysOnlyWhileOnAndTheSettingIsKept() throws Exception {
		play.until(2, 300);
		// pool is private, so it is read by reflection. The shadow is told that both sound
		// resources finished loading before anything is played.
		Field pool = SoundManager.class.getDeclaredField("pool");
		pool.setAccessible(true);
		shadowOf((SoundPool) pool.get(SoundManager.getInstance())).notifyResourceLoaded(R.raw.sound14, true);
		shadowOf((SoundPool) pool.get(SoundManager.getInstance())).notifyResourceLoaded(R.raw.sound15, true);
		Game.playTrack(14);
		assertEquals(true, shadowOf((SoundPool) pool.get(SoundManager.getInstance())).wasResourcePlayed(R.raw.sound14));
		// Sound is switched in settings and kept with SOFT_LEFT, and after restart it must read
		// back as off. The played list is cleared first, so the last check sees only what happened
		// after that point.
		play.pick(2).key("LEFT").key("SOFT_LEFT").restart().until(2, 300);
		assertFalse(Game.soundOn);
		assertFalse(SoundManager.getInstance().enabled);
		shadowOf((SoundPool) pool.get(SoundManager.getInstance())).clearPlayed();
		Game.playTrack(15);
		assertFalse(shadowOf((SoundPool) pool.get(SoundManager.getInstance())).wasResourcePlayed(R.raw.sound15));
	}
}
