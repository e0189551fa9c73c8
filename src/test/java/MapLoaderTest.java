/*
 * Loads levels through Rules and checks what MapLoader builds: the sprites from hostages and
 * guards, the slot limit, the marked partner, passability codes, the spread of the dark reveal and
 * the wall shapes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** MapLoader: loading a level's sprites, passability, the reveal of darkness and the wall shapes. */
public class MapLoaderTest
{
	@Before
	public void setUp() throws Exception
	{
		Rules.setUp();
	}

	@Test
	public void specialOpsGuardsLoadOnlyInSpecialOps() throws Exception
	{
		// Without Special Ops, level 4 fills slots 0 to 5. With it, one more guard lands in slot
		// 6.
		Rules.load(4, false);
		assertEquals(1, MapLoader.totalDrops);
		assertEquals(6, GameState.spriteCount);
		assertEquals(3, GameState.soldiers[5].tileType);
		Rules.load(4, true);
		assertEquals(2, MapLoader.totalDrops);
		assertEquals(7, GameState.spriteCount);
		assertEquals("kind 4 faces right", 0, GameState.soldiers[6].speed);
		assertEquals("rank", 2, GameState.soldiers[6].flags);
	}

	@Test
	public void guardsBeyondTheSlotBudgetAreSkipped() throws Exception
	{
		int[][] hostages = { { 3, 3, 0 }, { 4, 3, 0 }, { 5, 3, 0 } };
		int[][] guards = new int[25][];
		for (int i = 0; i < guards.length; i++)
		{
			guards[i] = new int[] { i, 20, 0x10 };
		}
		// 5 soldier slots, 3 hostages and 21 guards give 29 sprites, so 4 of the 25 guards are
		// skipped. Slot 28 is the last one loaded, at pixelY 20 * 24 + 9 = 489.
		Rules.loadLevel(new int[0], hostages, guards);
		assertEquals(3, MapLoader.totalSprites);
		assertEquals(21, MapLoader.totalDrops);
		assertEquals(29, GameState.spriteCount);
		assertEquals(20 * 24 + 9, GameState.soldiers[28].pixelY);
	}

	@Test
	public void thePartnerIsTakenOutOfTheHostages() throws Exception
	{
		// The sprite in slot 5 is marked as the partner and is not counted in totalSprites.
		Rules.load(2, false);
		assertEquals(5, MapLoader.markedSprite);
		assertEquals(0, MapLoader.totalSprites);
		assertEquals(0, GameState.soldiers[5].mode);
		assertEquals(6, GameState.spriteCount);
	}

	@Test
	public void passabilityByTile() throws Exception
	{
		Rules.load(5, false);
		// Codes: 2 wall, -1 floor, 0 closed door, 1 crate. Off the map, the tile gives 1 when the
		// last argument is false. With it true, off-map and dark tiles give -1.
		assertEquals("wall", 2, MapLoader.passability(0, 2, false));
		assertEquals("floor", -1, MapLoader.passability(2, 2, false));
		assertEquals("closed door", 0, MapLoader.passability(6, 2, false));
		assertEquals("crate", 1, MapLoader.passability(9, 3, false));
		assertEquals("outside, loose", 1, MapLoader.passability(-1, 2, false));
		assertEquals("outside, strict", -1, MapLoader.passability(32, 2, true));
		assertEquals("dark, strict", -1, MapLoader.passability(9, 3, true));
	}

	@Test
	public void revealSpreadsOverFloorAndStopsAtWallsAndDoors() throws Exception
	{
		Rules.load(0, false);
		boolean[] dark = MapLoader.darkness;
		assertFalse(dark[5 + 32 * 6]);
		assertFalse("the door is seen", dark[6 + 32 * 2]);
		assertTrue("but not the room behind it", dark[7 + 32 * 2]);
		// Called with 7, 2, the reveal reaches column 22 but not 23.
		MapLoader.revealDarkAroundPixel(7, 2);
		assertFalse(dark[21 + 32 * 6]);
		assertFalse(dark[22 + 32 * 2]);
		assertTrue("nothing past the wall", dark[23 + 32 * 2]);
	}

	@Test
	public void wallsTakeTheirShapesFromTheirNeighbours() throws Exception
	{
		Rules.loadLevel(new int[] { 5, 3, 5, 4 }, new int[0][], new int[0][]);
		assertEquals("a wall over a seen wall shows its face", 0x21, MapLoader.lower[5 + 32 * 3]);
		assertEquals("the low tile under it takes its shaded variant", 2, MapLoader.lower[5 + 32 * 5]);
		// A second pass of autotileWalls over shaped walls must change nothing.
		char[] shaped = MapLoader.lower.clone();
		MapLoader.autotileWalls();
		assertEquals(new String(shaped), new String(MapLoader.lower));
	}
}
