/*
 * Runs mission 0 in the emulator and checks the map as the squad moves. Holding key 52 for fifteen
 * frames leaves the soldier in tile column 1, and walking right to column 7 opens the door tile
 * and clears the darkness beyond it. It then cycles soldiers with 53, opens the equipment panel
 * with 42, reads the overlay while 35 is held, and walks on until a dialog appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking inside walls, doors, darkness, switching soldier, the equipment panel, the minimap and messages. */
public class TacticalViewTest
{
	@Test
	public void squadWalksOpensDoorsAndShowsPanelsAndMessages() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Phone.startMission(0);
		boolean[] dark = (boolean[]) Phone.get("MapLoader", "darkness");
		// Tile arrays are 32 wide, so index 10 + 32 * 2 is column 10, row 2. Sprite x is in
		// pixels, 24 to a tile.
		assertTrue(dark[10 + 32 * 2]);
		Phone.down(52);
		for (int n = 0; n < 15; n++)
		{
			Phone.frame();
		}
		Phone.up(52);
		assertEquals("the wall on the left stops him", 1, Phone.x() / 24);
		Phone.walk(Phone.RIGHT, () -> Phone.x() / 24 == 7);
		assertEquals("the door opened", 3, ((char[]) Phone.get("MapLoader", "lower"))[6 + 32 * 2]);
		assertFalse("the room behind it is revealed", dark[10 + 32 * 2]);

		Phone.press(53);
		assertEquals(1, Phone.i("selectedSoldier"));
		Phone.press(42);
		assertTrue(Phone.b("showEquipment"));
		Phone.down(35);
		Phone.waitFor(() -> (Integer) Phone.get("MapLoader", "shakeY") < 10, 20000);
		assertEquals("Infiltration\nReach the exit", Phone.get("MapLoader", "overlay_title"));
		Phone.up(35);
		Phone.waitFor(() -> Phone.get("MapLoader", "shakeY").equals(Phone.get("MapLoader", "panelY")), 20000);

		for (int n = 0; n < 4; n++)
		{
			Phone.press(53);
		}
		assertEquals(0, Phone.i("selectedSoldier"));
		Phone.walk(Phone.RIGHT, () -> !"".equals(Phone.get("GameState", "dialogText")));
		assertEquals("Intel\nGuards patrol the south hall. Stay out of their sight.", Phone.get("GameState", "dialogText"));
		assertTrue("it fires near its tile", Math.abs(17 * 24 + 5 - Phone.x()) <= 48);
	}
}
