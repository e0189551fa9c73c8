/*
 * Saves a new game, then sets credits and level count in memory to other values. Load Game must
 * put back the saved 0 and 1, with one mission listed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Load Game restores progress from rec.dat and shows the mission list. */
public class LoadGameTest
{
	@Test
	public void loadGameRestoresTheSavedProgress() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Phone.pressFor(Phone.RIGHT_SOFT, 2);
		Phone.set("GameState", "credits", 999);
		Phone.set("GameState", "levelCount", 4);
		Phone.select(1);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.state() == 9, 20000);
		assertEquals(0, Phone.i("credits"));
		assertEquals(1, Phone.i("levelCount"));
		assertEquals(1, ((String[]) Phone.get("GameState", "missionNames")).length);
	}
}
