/*
 * From the main menu, checks that Special Ops stays locked and is drawn grey with its unlock box.
 * It checks that Standard Ops resets and writes one record, and that a second new game asks before
 * overwriting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** New Game, Special Ops locked, overwrite confirmation, reset and save, mission list. */
public class NewGameTest
{
	@Test
	public void newGameResetsSavesAndListsTheFirstMission() throws Exception
	{
		Phone.start();
		Phone.pressFor(Phone.LEFT_SOFT, 3);
		Phone.press(Phone.DOWN);
		assertEquals("Special Ops stays locked", 0, Phone.i("cursorIndex"));
		assertTrue("Special Ops drawn grey", Phone.shows(0x707070, 0, 220));
		assertTrue("with the unlock box", Phone.shows(0xfab445, 160, 200));
		Phone.press(Phone.LEFT_SOFT);
		Phone.listReady();
		assertArrayEquals(new String[] { "Infiltration" }, (String[]) Phone.get("GameState", "missionNames"));
		assertEquals(1, RecordStore.openRecordStore("rec.dat", false).getNumRecords());

		// Credits are raised to 700 so the reset to 0 after the confirmed overwrite is visible.
		Phone.set("GameState", "credits", 700);
		Phone.pressFor(Phone.RIGHT_SOFT, 2);
		Phone.pressFor(Phone.LEFT_SOFT, 3);
		Phone.press(Phone.LEFT_SOFT);
		// State 4 is the overwrite question, and the next left softkey confirms it.
		assertEquals("progress asks before it is overwritten", 4, Phone.state());
		Phone.press(Phone.LEFT_SOFT);
		Phone.listReady();
		assertEquals(0, Phone.i("credits"));
		assertEquals(1, Phone.i("levelCount"));
	}
}
