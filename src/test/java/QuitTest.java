/*
 * Steps through the menu to quit and its confirmation, then waits until GameState lets go of its
 * MIDlet and checks that the display went too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Quit asks first, then destroys the MIDlet and ends its frame chain. */
public class QuitTest
{
	@Test
	public void quitAsksThenDestroysTheMidlet() throws Exception
	{
		List<Throwable> uncaught = new Vector<>();
		// Set before the phone starts, so exceptions thrown on the game's own threads land in the
		// list instead of being lost.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		Phone.start();
		Phone.select(5);
		Phone.pressFor(Phone.LEFT_SOFT, 5);
		Phone.pressFor(Phone.LEFT_SOFT, 2);
		Phone.pressFor(Phone.LEFT_SOFT, 5);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.get("GameState", "midlet") == null, 20000);
		assertNull(Phone.get("ST6MIDlet", "display"));
		assertEquals(Collections.emptyList(), uncaught);
	}
}
