import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The softkey pauses a mission; continue, or exit to the mission list. */
public class PauseTest
{
	@Test
	public void pauseContinuesOrExitsToTheMissionList() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Phone.startMission(0);
		// State 22 is the pause screen. The left softkey continues (18), then the game pauses
		// again and exits to the list.
		Phone.pressFor(Phone.RIGHT_SOFT, 22);
		Phone.pressFor(Phone.LEFT_SOFT, 18);
		Phone.pressFor(Phone.LEFT_SOFT, 22);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.state() == 9, 20000);
		// Exiting keeps the mission list at its one unlocked mission.
		assertEquals(1, ((String[]) Phone.get("GameState", "missionNames")).length);
	}
}
