/*
 * Starts with the GOD cheat and the jump-menu properties, then checks cheat mode, the extra
 * seventh menu entry, all ten missions listed, and Special Ops drawn without its grey or unlock
 * box.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.junit.Test;

/** MIDlet-Cheat: GOD turns on cheat mode and unlocks Special Ops on load; JumpMenuHook adds its menu entry, once. */
public class CheatTest
{
	@Test
	public void cheatUnlocksMissionsAndTheHookAddsOneEntry() throws Exception
	{
		Phone.start("MIDlet-Cheat: GOD", "JumpMenuHook: Enable", "JumpMenuItemText: More Games");
		assertTrue(Phone.b("cheatMode"));
		String[] menu = { "New Game", "Load Game", "Controls", "About", "Options", "Quit", "More Games" };
		assertArrayEquals(menu, ((String[][]) Phone.get("GameState", "menuItems"))[0]);
		Phone.cheatToMissionList();
		assertEquals(10, ((String[]) Phone.get("GameState", "missionNames")).length);
		Phone.pressFor(Phone.RIGHT_SOFT, 2);
		Phone.select(0);
		Phone.pressFor(Phone.LEFT_SOFT, 3);
		assertFalse("Special Ops drawn unlocked", Phone.shows(0x707070, 0, 220));
		assertFalse("no unlock box", Phone.shows(0xfab445, 160, 200));

		// A pause and resume runs startApp again. The menu must still have seven entries, with no
		// second "More Games" added.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertArrayEquals(menu, ((String[][]) Phone.get("GameState", "menuItems"))[0]);
	}
}
