/*
 * Calls GameState.moveSprite on soldier 0 in loaded levels and checks where he stops, which door
 * tiles turn to 3, what darkness lifts, and when a popup or dialog text appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

/** GameState.moveSprite: walls, doors, the locked door and its keycard, and messages that fire once. */
public class MoveSpriteTest
{
	Sprite soldier;

	@Before
	public void setUp() throws Exception
	{
		Rules.setUp();
		soldier = GameState.soldiers[0];
	}

	@Test
	public void wallsStopAndTurnTheSoldier() throws Exception
	{
		Rules.load(0, false);
		// A step of -30 from the start stops at pixelX 48 against the wall, yet the soldier still
		// turns to face left.
		GameState.moveSprite(soldier, -30, 0, true);
		assertEquals(48, soldier.pixelX);
		assertEquals("faces left", 2, soldier.speed);
	}

	@Test
	public void doorOpensAndRevealsTheRoomAhead() throws Exception
	{
		Rules.load(0, false);
		soldier.pixelX = 6 * 24 - 3;
		GameState.moveSprite(soldier, 5, 0, true);
		assertEquals(6 * 24 + 2, soldier.pixelX);
		assertEquals(3, MapLoader.lower[6 + 32 * 2]);
		assertFalse(MapLoader.darkness[20 + 32 * 5]);
	}

	@Test
	public void lockedDoorWaitsForTheKeycard() throws Exception
	{
		Rules.load(1, false);
		soldier.pixelX = 13 * 24 - 3;
		GameState.timerElapsed = 1;
		GameState.keycardTaken = false;
		GameState.moveSprite(soldier, 5, 0, true);
		// Without the keycard the step is refused, and pixelX stays at 13 * 24 - 3.
		assertEquals(13 * 24 - 3, soldier.pixelX);
		assertEquals("Door Locked!", 16, GameCanvas.popupType);
		assertEquals(2, MapLoader.lower[13 + 32 * 2]);

		GameCanvas.popupType = -1;
		GameState.keycardTaken = true;
		GameState.moveSprite(soldier, 5, 0, true);
		assertEquals(3, MapLoader.lower[13 + 32 * 2]);
	}

	@Test
	public void messageFiresOnceNearItsTile() throws Exception
	{
		Rules.load(0, false);
		// At pixelX 17 * 24 + 5 - 49 = 364 a still move shows nothing. A step of 5 to 369 shows
		// the message. The third call shows it is not repeated.
		soldier.pixelX = 17 * 24 + 5 - 49;
		GameState.moveSprite(soldier, 0, 0, true);
		assertEquals("", GameState.dialogText);
		GameState.moveSprite(soldier, 5, 0, true);
		assertEquals("Intel\nGuards patrol the south hall. Stay out of their sight.", GameState.dialogText);
		GameState.dialogText = "";
		GameState.moveSprite(soldier, 0, 0, true);
		assertEquals("", GameState.dialogText);
	}
}
