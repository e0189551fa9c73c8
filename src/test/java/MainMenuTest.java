import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu cursor skips Load Game until a save allows it. */
public class MainMenuTest
{
	@Test
	public void cursorSkipsLoadGameUntilThereIsASave() throws Exception
	{
		Phone.start();
		Phone.press(Phone.DOWN);
		// With no save, Load Game (1) is skipped, so down goes from 0 straight to 2.
		assertEquals(2, Phone.i("cursorIndex"));
		Phone.press(Phone.UP);
		assertEquals(0, Phone.i("cursorIndex"));

		Phone.newGame();
		Phone.pressFor(Phone.RIGHT_SOFT, 2);
		Phone.press(Phone.DOWN);
		// The save from New Game makes entry 1 reachable.
		assertEquals(1, Phone.i("cursorIndex"));
	}
}
