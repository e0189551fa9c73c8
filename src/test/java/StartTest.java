import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Splash, vendor logo, main menu with the version watermark. */
public class StartTest
{
	@Test
	public void startReachesTheMainMenuWithTheVersionWatermark() throws Exception
	{
		Phone.start("MIDlet-Version: 1.0.0");
		assertEquals(2, Phone.state());
		// The watermark is "v" followed by the MIDlet-Version.
		assertEquals("v1.0.0", Phone.get("GameCanvas", "watermark"));

		// Frames are padded to 40 ms, so 2 s of the game's clock hold at most 50 of them.
		Display display = (Display) Phone.get("ST6MIDlet", "display");
		long start = ((Number) Phone.get("GameState", "gameTime")).longValue();
		AtomicInteger frames = new AtomicInteger();
		AtomicInteger counted = new AtomicInteger(-1);
		// Each run queues itself again, so runs follow the display's frames until the game clock
		// passes start + 2000.
		display.callSerially(new Runnable()
		{
			public void run()
			{
				if (((Number) Phone.get("GameState", "gameTime")).longValue() < start + 2000)
				{
					frames.incrementAndGet();
					display.callSerially(this);
				}
				else
				{
					counted.set(frames.get());
				}
			}
		});
		Phone.waitFor(() -> counted.get() >= 0, 20000);
		// This allows two frames of slack over the 50.
		assertTrue(counted.get() + " frames in 2 s", counted.get() <= 52);
	}
}
