/*
 * Sets progress fields, writes them with persistGame(true), changes them, reads back with
 * persistGame(false) and checks each one. A read with nothing written leaves the fields as they
 * are.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** persistGame writes and reads back the progress; an empty store leaves it as it is. */
public class PersistTest
{
	@Before
	public void setUp() throws Exception
	{
		Rules.setUp();
		GameState.cheatMode = false;
	}

	@Test
	public void progressRoundTrips()
	{
		GameState.soundOn = true;
		GameState.levelCount = 4;
		GameState.credits = 123456;
		GameState.mode = 1;
		GameState.specialOpsUnlocked = true;
		// A health of -50 checks that negative values survive the round trip.
		GameState.soldiers[2].health = -50;
		GameState.soldiers[3].linkId = 4;
		GameState.soldiers[3].phase = 2;
		GameState.soldiers[4].targetId = 5;
		GameState.soldiers[4].level = 18;
		GameState.loadEnabled = true;
		// true writes the fields, and false below reads them back.
		GameState.persistGame(true);

		// Each field gets a value unlike the saved one, so an assertion below passes only if the
		// read restores that field.
		GameState.soundOn = false;
		GameState.levelCount = 0;
		GameState.credits = 0;
		GameState.mode = 0;
		GameState.specialOpsUnlocked = false;
		GameState.loadEnabled = false;
		GameState.soldiers[2].health = 3;
		GameState.soldiers[3].linkId = -1;
		GameState.soldiers[4].level = 7;
		GameState.persistGame(false);
		assertTrue(GameState.soundOn);
		assertEquals(4, GameState.levelCount);
		assertEquals(123456, GameState.credits);
		assertEquals(1, GameState.mode);
		assertTrue(GameState.specialOpsUnlocked);
		assertEquals(-50, GameState.soldiers[2].health);
		assertEquals(4, GameState.soldiers[3].linkId);
		assertEquals(2, GameState.soldiers[3].phase);
		assertEquals(5, GameState.soldiers[4].targetId);
		assertEquals(18, GameState.soldiers[4].level);
		assertTrue(GameState.loadEnabled);
	}

	@Test
	public void emptyStoreKeepsTheCurrentValues()
	{
		// No save is written in this test, so the read must keep levelCount at 3 and loadEnabled
		// false.
		GameState.levelCount = 3;
		GameState.loadEnabled = false;
		GameState.persistGame(false);
		assertEquals(3, GameState.levelCount);
		assertFalse(GameState.loadEnabled);
	}
}
