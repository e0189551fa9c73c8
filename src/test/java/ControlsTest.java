/*
 * Opens Controls, entry 2, into state 6, and backs out with the right softkey to the main menu,
 * state 2.
 */
import org.junit.Test;

/** The Controls screen and back. */
public class ControlsTest
{
	@Test
	public void controlsScreenOpensAndGoesBack() throws Exception
	{
		Phone.start();
		Phone.select(2);
		Phone.pressFor(Phone.LEFT_SOFT, 6);
		Phone.pressFor(Phone.RIGHT_SOFT, 2);
	}
}
