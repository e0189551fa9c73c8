/*
 * Plays mission 9 under the GOD cheat until play ends, then checks that Special Ops is unlocked,
 * written to the save, and can be picked on the mode menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Finishing the last mission replays the credits, unlocks Special Ops and saves it. */
public class AllMissionsTest
{
	@Test
	public void lastMissionUnlocksSpecialOps() throws Exception
	{
		Phone.start("MIDlet-Cheat: GOD");
		Phone.cheatToMissionList();
		Phone.startMission(9);
		Phone.walk(Phone.RIGHT, () -> Phone.state() != 18);
		Phone.pressFor(Phone.LEFT_SOFT, 24);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.state() == 7, 20000);
		assertTrue(Phone.b("specialOpsUnlocked"));
		// Byte 7 of the first record in rec.dat holds the unlock flag. The byte widens to the int
		// 1 for the comparison.
		assertEquals("saved unlocked", 1, RecordStore.openRecordStore("rec.dat", false).getRecord(1)[7]);
		Phone.pressFor(Phone.RIGHT_SOFT, 2);
		Phone.pressFor(Phone.LEFT_SOFT, 3);
		Phone.press(Phone.DOWN);
		assertEquals("Special Ops can be chosen", 1, Phone.i("cursorIndex"));
	}
}
