/*
 * Calls two GameState helpers with no emulator running. loadText is fed a file put straight into
 * ResourceCache, and pointInPolygon is given a four-point kite with its tail at (100, 100) and its
 * tip at (175, 100).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** loadText picks a line of the text file and turns '%' into a line break; pointInPolygon tests the vision cone. */
public class TextTest
{
	@Test
	public void lineIsChosenByNumberWithItsBreaks() throws Exception
	{
		ResourceCache.dataCache.put("/test.txt", "\ufeffFirst\nSecond%line\nThird\n".getBytes("UTF-8"));
		assertEquals("First", GameState.loadText("/test.txt", 0));
		assertEquals("Second\nline", GameState.loadText("/test.txt", 1));
		assertEquals("Third", GameState.loadText("/test.txt", 2));
	}

	@Test
	public void pointIsInsideTheConeOrNot()
	{
		int[] x = { 100, 160, 175, 160 };
		int[] y = { 100, 40, 100, 160 };
		assertTrue(GameState.pointInPolygon(150, 100, x, y, 4));
		assertTrue(GameState.pointInPolygon(160, 60, x, y, 4));
		assertFalse("behind the guard", GameState.pointInPolygon(90, 100, x, y, 4));
		assertFalse("beside the cone", GameState.pointInPolygon(120, 50, x, y, 4));
		assertFalse("beyond its tip", GameState.pointInPolygon(180, 100, x, y, 4));
		// A point count of 0 gives no edges, so even a point inside the kite counts as outside.
		assertFalse("no points", GameState.pointInPolygon(150, 100, x, y, 0));
	}
}
