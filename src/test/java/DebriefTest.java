/*
 * Plays the first mission to its debrief and checks the 1500 reward, the credits, the unlocked
 * second mission and the values written to rec.dat.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Objectives met give the debrief, the reward, the next mission, and a save. */
public class DebriefTest
{
	@Test
	public void completedMissionPaysUnlocksTheNextAndSaves() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Phone.playFirstMission();
		assertArrayEquals(new boolean[] { true, true }, (boolean[]) Phone.get("GameState", "fireButtonHeld"));
		Phone.pressFor(Phone.LEFT_SOFT, 24);
		Phone.frame();
		// rewardTotal is read on the event thread between frames, so a value the game writes in
		// several steps is never seen half done.
		assertEquals(1500, (int) Phone.betweenFrames(() -> Phone.i("rewardTotal")));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.listReady();
		assertEquals(1500, Phone.i("credits"));
		assertEquals(2, Phone.i("levelCount"));
		assertEquals("Hostages", ((String[]) Phone.get("GameState", "missionNames"))[1]);
		DataInputStream save = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("rec.dat", false).getRecord(1)));
		// The first record starts with a boolean, then the level count as a byte (2) and the
		// credits as an int (1500).
		save.readBoolean();
		assertEquals(2, save.readByte());
		assertEquals(1500, save.readInt());
	}
}
