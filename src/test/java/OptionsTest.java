/*
 * Turns sound on in Options and checks the melody is playing. It then checks that leaving saves
 * soundOn as byte 0 of the first record, and that stopping the melody on a menu screen starts it
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The sound option is toggled and saved; the melody plays and replays on a menu screen. */
public class OptionsTest
{
	@Test
	public void soundTogglesPlaysReplaysAndIsSaved() throws Exception
	{
		Phone.start();
		Phone.select(4);
		Phone.pressFor(Phone.LEFT_SOFT, 27);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.b("soundOn"));
		Object melody = Phone.get("GameState", "melodySound");
		// playing is a private field of the melody object, so it is read through reflection.
		Field playing = melody.getClass().getDeclaredField("playing");
		playing.setAccessible(true);
		assertTrue(playing.getBoolean(melody));

		Phone.pressFor(Phone.RIGHT_SOFT, 2);
		assertEquals("sound on is the save's first byte", 1, RecordStore.openRecordStore("rec.dat", false).getRecord(1)[0]);

		melody.getClass().getMethod("stop").invoke(melody);
		assertTrue("the melody replays when it stops on a menu screen", playing.getBoolean(melody));
	}
}
