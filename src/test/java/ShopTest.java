/*
 * Plays through the phone from a new game into the shop after the first mission, waiting on each
 * screen state in turn. It buys one item for soldier 0 and reads the saved record back from
 * rec.dat to confirm the credits were stored. It then tries an item it can't afford and backs out
 * through the menus until the next mission starts at state 18 with missionIndex 1.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The shop refuses what the soldier has or can't pay for, sells, saves, and leaving starts the mission. */
public class ShopTest
{
	@Test
	public void shopRefusesSellsSavesAndStartsTheMission() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Phone.playFirstMission();
		Phone.pressFor(Phone.LEFT_SOFT, 24);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.listReady();
		Phone.select(1);
		Phone.pressFor(Phone.LEFT_SOFT, 10);
		Phone.pressFor(Phone.LEFT_SOFT, 11);
		Phone.pressFor(Phone.LEFT_SOFT, 13);
		Phone.pressFor(Phone.LEFT_SOFT, 14);
		Phone.pressFor(Phone.LEFT_SOFT, 15);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("ammunition is full", 15, Phone.state());
		Phone.select(1);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("health is full", 15, Phone.state());
		Phone.select(2);
		Phone.pressFor(Phone.LEFT_SOFT, 16);
		Phone.pressFor(Phone.LEFT_SOFT, 13);
		assertEquals(300, Phone.i("credits"));
		assertEquals(2, Phone.spriteInt(0, "linkId"));
		assertEquals(3, Phone.spriteInt(0, "phase"));
		// Record 1 starts with a boolean and a byte, which are skipped here, followed by the
		// credits as an int.
		DataInputStream save = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("rec.dat", false).getRecord(1)));
		save.readBoolean();
		save.readByte();
		assertEquals(300, save.readInt());

		Phone.pressFor(Phone.LEFT_SOFT, 14);
		Phone.select(1);
		Phone.pressFor(Phone.LEFT_SOFT, 15);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("the MP5 costs more than is left", 15, Phone.state());
		Phone.pressFor(Phone.RIGHT_SOFT, 14);
		Phone.pressFor(Phone.RIGHT_SOFT, 13);
		Phone.pressFor(Phone.RIGHT_SOFT, 12);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.state() == 18, 20000);
		assertEquals(1, Phone.i("missionIndex"));
	}
}
