/*
 * Opens the first briefing after a new game and checks its missionTitles text from start to end.
 * It then backs out from objectives to the list, where the cursor is still 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The mission list, briefing and objectives come from the level files and maptext.txt. */
public class MissionListTest
{
	@Test
	public void briefingAndObjectivesComeFromTheMissionText() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Phone.pressFor(Phone.LEFT_SOFT, 10);
		String mission = (String) ((Vector<?>) Phone.get("GameState", "missionTitles")).elementAt(0);
		assertTrue(mission, mission.startsWith("Infiltration\nSlip into the compound"));
		assertTrue(mission, mission.endsWith("@Reach the exit.@@\nStay undetected"));
		Phone.pressFor(Phone.LEFT_SOFT, 11);
		Phone.pressFor(Phone.RIGHT_SOFT, 9);
		assertEquals(0, Phone.i("cursorIndex"));
	}
}
