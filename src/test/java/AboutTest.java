import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** About slides the credits lines in and out, then goes back to the menu. */
public class AboutTest
{
	@Test
	public void creditsSlideThroughThenReturnToTheMenu() throws Exception
	{
		Phone.start();
		Phone.select(3);
		Phone.pressFor(Phone.LEFT_SOFT, 7);
		// The credits line first settles at offset 0, then slides more than 100 away before the
		// next line starts.
		Phone.waitFor(() -> ((Number) Phone.get("GameCanvas", "fadeOffset")).intValue() == 0, 20000);
		Phone.waitFor(() -> Math.abs(((Number) Phone.get("GameCanvas", "fadeOffset")).intValue()) > 100, 20000);
		Phone.waitFor(() -> ((Number) Phone.get("GameCanvas", "introStep")).intValue() == 1, 20000);
		assertEquals(7, Phone.state());
		// Jumps introStep ahead so the menu comes back without waiting for every line.
		Phone.set("GameCanvas", "introStep", 9);
		Phone.waitFor(() -> Phone.state() == 2, 20000);
	}
}
