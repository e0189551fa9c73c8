import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: splash, vendor logo, main menu with the version watermark. */
public class StartTest
{
	@Test
	public void startReachesTheMainMenuWithTheVersionWatermark() throws Exception
	{
		Phone.start("MIDlet-Version: 1.0.0");
		assertEquals(2, Phone.state());
		assertEquals("v1.0.0", Phone.get("GameCanvas", "watermark"));
	}
}
