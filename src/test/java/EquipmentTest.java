/*
 * Under the GOD cheat, uses mission 8's shop to give soldier 0 item 3 and soldier 1 item 4. It
 * checks that key 0 toggles the thermal view and that holding right pans it. It then checks that a
 * charged flashbang from soldier 1 lands in slot 28, uses up one flashbang and stuns guard 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Thermal goggles toggle the thermal view and pan; the flashbang charges, flies on release and stuns guards. */
public class EquipmentTest
{
	/**
	 * Steps through the shop for one soldier: pick him and reach state 14, open the item list in
	 * 15, pick the item, buy in 16, and return to 13.
	 */
	static void buy(int soldier, int item) throws Exception
	{
		Phone.select(soldier);
		Phone.pressFor(Phone.LEFT_SOFT, 14);
		Phone.pressFor(Phone.LEFT_SOFT, 15);
		Phone.select(item);
		Phone.pressFor(Phone.LEFT_SOFT, 16);
		Phone.pressFor(Phone.LEFT_SOFT, 13);
	}

	@Test
	public void gogglesAndFlashbangWorkOnZero() throws Exception
	{
		Phone.start("MIDlet-Cheat: GOD");
		Phone.cheatToMissionList();
		Phone.select(8);
		Phone.pressFor(Phone.LEFT_SOFT, 10);
		Phone.pressFor(Phone.LEFT_SOFT, 11);
		Phone.pressFor(Phone.LEFT_SOFT, 13);
		buy(0, 3);
		buy(1, 4);
		Phone.pressFor(Phone.RIGHT_SOFT, 12);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.state() == 18, 20000);

		Phone.press(48);
		assertTrue((Boolean) Phone.get("GameCanvas", "thermalMode"));
		Phone.down(Phone.RIGHT);
		Phone.waitFor(() -> (Integer) Phone.get("GameCanvas", "shakeX") > 50, 20000);
		Phone.up(Phone.RIGHT);
		Phone.press(48);
		assertFalse((Boolean) Phone.get("GameCanvas", "thermalMode"));
		// Leaving the thermal view resets the pan, shakeX, to 0.
		assertEquals(0, Phone.get("GameCanvas", "shakeX"));

		Phone.press(53);
		Phone.press(Phone.RIGHT);
		Phone.down(48);
		Phone.waitFor(() -> Phone.i("chargeCounter") == 19, 20000);
		Phone.up(48);
		Phone.waitFor(() -> Phone.spriteInt(28, "flags") > 0, 20000);
		assertEquals("one flashbang used", 2, Phone.spriteInt(1, "phase"));
		Phone.waitFor(() -> Phone.spriteInt(5, "anchorId") > 0, 20000);
	}
}
