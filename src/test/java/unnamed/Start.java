/*
 * Plays a script named by the "input" system property. Each line that is not blank and does not
 * start with # goes to Play.run and is then printed with Play.status. No assertion is made, so
 * only an exception from run fails the test.
 */
package unnamed;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: launches the app and plays the file named by -Dinput, a command a line. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class Start {

	@Test
	public void play() throws Exception {
		Play play = new Play();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			play.run(line);
			System.out.println(line + " -> " + play.status());
		}
	}
}
