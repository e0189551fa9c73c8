/*
 * Plays mission 3 twice. Walking onto column 8 reaches the debrief with both objectives met.
 * Standing still with cheat mode off ends in state 23 with both unmet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Standing on the bomb defuses it; the time limit fails the mission when it runs out. */
public class DefuseTest
{
	@Test
	public void bombIsDefusedInTimeAndTheClockFailsALateMission() throws Exception
	{
		Phone.start("MIDlet-Cheat: GOD");
		Phone.cheatToMissionList();
		Phone.startMission(3);
		assertEquals("20 s", 2, ((Number) Phone.get("MapLoader", "mapFlag")).intValue());
		Phone.walk(Phone.RIGHT, () -> Phone.x() / 24 == 8);
		Phone.waitFor(() -> Phone.state() == 21, 20000);
		Phone.waitFor(() -> Phone.state() == 23, 20000);
		assertArrayEquals(new boolean[] { true, true }, (boolean[]) Phone.get("GameState", "fireButtonHeld"));

		Phone.pressFor(Phone.LEFT_SOFT, 24);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.startMission(3);
		Phone.set("GameState", "cheatMode", false);
		// The 25 s wait leaves room past the 20 s limit that the assertion's message gives for
		// mapFlag 2.
		Phone.waitFor(() -> Phone.state() == 23, 25000);
		assertArrayEquals(new boolean[] { false, false }, (boolean[]) Phone.get("GameState", "fireButtonHeld"));
	}
}
