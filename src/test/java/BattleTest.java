import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A guard's vision cone starts a battle; damage by weapon, ammo, armour, death and the next soldier. */
public class BattleTest
{
	static final int GUARD = 5;

	/** Walks the selected soldier from the first room to where the patrolling guard sees him. */
	static void walkIntoTheGuardsView() throws Exception
	{
		// Column 12, at 24 pixels a tile.
		Phone.walk(Phone.RIGHT, () -> Phone.x() >= 12 * 24);
		// Also stops if the battle starts before y reaches 100.
		Phone.walk(Phone.DOWN, () -> Phone.y() >= 100 || Phone.state() != 18);
		Phone.waitFor(() -> Phone.state() == 19, 20000);
	}

	/** Waits for the digit; answers it when asked, else lets the round time out. Returns when the round is over. */
	static void round(boolean answer) throws Exception
	{
		// Phase 2 shows the digit. 48 is the key code of '0', so 48 + targetKeyCode is that
		// digit's key.
		Phone.waitFor(() -> Phone.state() == 20 && Phone.i("battlePhase") == 2, 20000);
		if (answer)
		{
			Phone.press(48 + Phone.i("targetKeyCode"));
		}
		// Waits for phase 4 and then for its end, so the next round starts from a fresh phase.
		Phone.waitFor(() -> Phone.i("battlePhase") == 4, 20000);
		Phone.waitFor(() -> Phone.i("battlePhase") != 4, 20000);
	}

	@Test
	public void battleDealsDamageSpendsAmmoWearsArmourAndKills() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Phone.startMission(0);
		walkIntoTheGuardsView();
		assertEquals(GUARD, Phone.i("targetIndex"));

		round(true);
		assertEquals("the starting weapon deals 1", 2, Phone.spriteInt(GUARD, "health"));
		assertEquals("and spends 1 round", 6, Phone.spriteInt(0, "level"));

		// Gives soldier 0 a vest (linkId 2) with wear 3, so the guard's shots hit it first.
		Phone.setSprite(0, "linkId", 2);
		Phone.setSprite(0, "phase", 3);
		round(false);
		assertEquals("the vest takes the rank 1 guard's 2", 3, Phone.spriteInt(0, "health"));
		assertEquals(1, Phone.spriteInt(0, "phase"));
		// Wear 1 is less than the 2 the guard deals, so this round uses up the vest.
		round(false);
		assertEquals(2, Phone.spriteInt(0, "health"));
		assertEquals("the worn-out vest is gone", -1, Phone.spriteInt(0, "linkId"));
		round(false);
		Phone.waitFor(() -> Phone.state() == 18, 20000);
		assertEquals("the next soldier takes over", 1, Phone.i("selectedSoldier"));

		// targetId 1 is the MP5, loaded with 8 rounds. One hit spends 2 of them.
		Phone.setSprite(1, "targetId", 1);
		Phone.setSprite(1, "level", 8);
		walkIntoTheGuardsView();
		round(true);
		assertEquals("the MP5 deals 2", 0, Phone.spriteInt(GUARD, "health"));
		assertEquals("and spends 2", 6, Phone.spriteInt(1, "level"));
		Phone.waitFor(() -> Phone.state() == 18, 20000);
	}
}
