import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The locked door, the keycard and "Hostage found" popups, and the partner who follows. */
public class HostageTest
{
	@Test
	public void keycardOpensTheLockedDoorAndThePartnerFollows() throws Exception
	{
		Phone.start("MIDlet-Cheat: GOD");
		Phone.cheatToMissionList();
		Phone.startMission(1);
		// A push against the locked door puts up "Door Locked!" (popup 16). Once the game's timer is a second
		// old, the paint of the same frame takes it down again, so the timer is started afresh by the door.
		Phone.walk(Phone.RIGHT, () -> Phone.x() >= 13 * 24 - 8);
		Phone.betweenFrames(() ->
		{
			Phone.set("GameState", "timerDeadline", System.currentTimeMillis());
			return null;
		});
		Phone.walk(Phone.RIGHT, () -> (Integer) Phone.get("GameCanvas", "popupType") == 16);
		// lower is 32 tiles wide, so this index is column 13 of row 2. Tile 2 is the shut door,
		// tile 3 the open one.
		assertEquals("the locked door stays shut", 2, ((char[]) Phone.get("MapLoader", "lower"))[13 + 32 * 2]);
		Phone.walk(Phone.LEFT, () -> Phone.x() <= 9 * 24 + 10);
		// Down to the keycard, then right until the next text shows.
		Phone.walk(Phone.DOWN, () -> Phone.b("keycardTaken"));
		Phone.walk(Phone.RIGHT, () -> Phone.b("textHasBreak"));
		Phone.walk(Phone.UP, () -> Phone.y() <= 71);
		// Also stops if the mission ends on the way.
		Phone.walk(Phone.RIGHT, () -> Phone.x() >= 17 * 24 - 5 || Phone.state() != 18);
		Phone.walk(Phone.DOWN, () -> Phone.state() != 18);
		assertEquals("the keycard opened it", 3, ((char[]) Phone.get("MapLoader", "lower"))[13 + 32 * 2]);
		assertEquals(23, Phone.state());
		assertTrue(((boolean[]) Phone.get("GameState", "fireButtonHeld"))[0]);

		Phone.pressFor(Phone.LEFT_SOFT, 24);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.startMission(2);
		// markedSprite is the slot of the partner.
		int partner = (Integer) Phone.get("MapLoader", "markedSprite");
		Phone.walk(Phone.RIGHT, () -> Phone.b("chasing"));
		Phone.walk(Phone.RIGHT, () -> Phone.state() != 18);
		assertEquals(23, Phone.state());
		// The partner has followed to within 20 pixels of column 13.
		assertTrue(Math.abs(Phone.spriteInt(partner, "pixelX") - 13 * 24) <= 20);
	}
}
