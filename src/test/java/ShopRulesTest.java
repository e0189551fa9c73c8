/*
 * Drives GameState.updateState directly on shop state 15 with soldier 0 selected. Each assertion
 * reads the state that choose returns: 15 when the choice is refused and 16 when it is accepted.
 * In the second test a further -6 press completes the purchase and moves the shop to 13.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The shop's refusals and prices, as updateState applies them on the select key. */
public class ShopRulesTest
{
	Sprite soldier;

	@Before
	public void setUp() throws Exception
	{
		Rules.setUp();
		soldier = GameState.soldiers[0];
		GameState.selectedSoldier = 0;
		GameState.cheatMode = false;
	}

	/** Chooses an item with the select key; returns the state the shop went to. */
	int choose(int category, int item, int credits)
	{
		GameState.credits = credits;
		GameState.shopTab = category;
		GameState.cursorIndex = item;
		GameState.screenState = 15;
		GameState.keyCode = -5;
		GameState.updateState();
		return GameState.screenState;
	}

	@Test
	public void refusesWhatIsHeldOrCostsTooMuch()
	{
		assertEquals("ammunition full", 15, choose(0, 0, 5000));
		// With level lowered from its setUp value of 7 to 3, the same item is accepted.
		soldier.level = 3;
		assertEquals(16, choose(0, 0, 5000));
		assertEquals("health full", 15, choose(0, 1, 5000));
		soldier.linkId = 2;
		soldier.phase = 3;
		assertEquals("vest with 3 charges", 15, choose(0, 2, 5000));
		soldier.phase = 1;
		assertEquals(16, choose(0, 2, 5000));
		soldier.targetId = 2;
		assertEquals("weapon carried", 15, choose(1, 1, 5000));
		assertEquals("too dear", 15, choose(1, 4, 4999));
		assertEquals(16, choose(1, 4, 5000));
		GameState.cheatMode = true;
		assertEquals("the cheat buys anything", 16, choose(1, 1, 0));
	}

	@Test
	public void buyingAWeaponFillsItsMagazineAndPays()
	{
		// Starting from 4000 credits, a price of 3200 leaves the 800 checked below. The soldier
		// and credits change on the -6 press, not on the first select.
		assertEquals(16, choose(1, 2, 4000));
		GameState.keyCode = -6;
		GameState.updateState();
		assertEquals(13, GameState.screenState);
		assertEquals(3, soldier.targetId);
		assertEquals(12, soldier.level);
		assertEquals(800, GameState.credits);
	}
}
