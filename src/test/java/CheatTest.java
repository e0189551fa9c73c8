import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.junit.Test;

/** Job 20: MIDlet-Cheat: GOD turns on cheat mode; JumpMenuHook adds its menu entry, once. */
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

		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertArrayEquals(menu, ((String[][]) Phone.get("GameState", "menuItems"))[0]);
	}
}
