import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 8: Quit asks first, then destroys the MIDlet. */
public class QuitTest
{
	@Test
	public void quitAsksThenDestroysTheMidlet() throws Exception
	{
		Phone.start();
		Phone.select(5);
		Phone.pressFor(Phone.LEFT_SOFT, 5);
		Phone.pressFor(Phone.LEFT_SOFT, 2);
		Phone.pressFor(Phone.LEFT_SOFT, 5);
		Phone.press(Phone.RIGHT_SOFT);
		assertNull(Phone.get("GameState", "instance"));
		assertNull(Phone.get("ST6MIDlet", "display"));
	}
}
