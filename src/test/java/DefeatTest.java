/*
 * Sets soldiers 1 to 4 to health -50, lets both battle rounds go unanswered, and checks the
 * failure screen (state 25), the return to the menu, and that Load Game is disabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** An unanswered battle round times out, and when all five are dead the mission fails. */
public class DefeatTest
{
	@Test
	public void lastSoldierDyingFailsTheMission() throws Exception
	{
		Phone.start("MIDlet-Cheat: GOD");
		Phone.cheatToMissionList();
		Phone.startMission(4);
		for (int n = 1; n < 5; n++)
		{
			Phone.setSprite(n, "health", -50);
		}
		Phone.walk(Phone.RIGHT, () -> Phone.state() != 18);
		BattleTest.round(false);
		// The unanswered round ends with exactly 2000 ms counted.
		assertEquals("timed out", 2000, Phone.i("reactionElapsed"));
		assertEquals(1, Phone.spriteInt(0, "health"));
		BattleTest.round(false);
		Phone.waitFor(() -> Phone.state() == 25, 20000);
		Phone.press(53);
		Phone.waitFor(() -> Phone.state() == 2, 20000);
		assertFalse("a failed squad cannot be loaded", Phone.b("loadEnabled"));
	}
}
