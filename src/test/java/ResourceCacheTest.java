/*
 * Checks ResourceCache against the classpath. The bytes it keeps under a path must match a direct
 * read, a second open must reuse that same array, and the streams must keep separate positions. An
 * unknown path yields null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

/** ResourceCache reads a resource once and hands out a stream per caller; a missing one gives null. */
public class ResourceCacheTest
{
	@Test
	public void resourceIsReadOnceAndEachCallerGetsItsOwnStream() throws Exception
	{
		InputStream first = ResourceCache.openResource(getClass(), "/m0.st6");
		byte[] cached = (byte[]) ResourceCache.dataCache.get("/m0.st6");
		byte[] expected = new byte[cached.length];
		new DataInputStream(getClass().getResourceAsStream("/m0.st6")).readFully(expected);
		assertArrayEquals(expected, cached);

		// After first has consumed ten bytes, second must still start at byte 0, and first must
		// carry on at byte 10.
		first.read(new byte[10]);
		InputStream second = ResourceCache.openResource(getClass(), "/m0.st6");
		assertSame(cached, ResourceCache.dataCache.get("/m0.st6"));
		assertEquals(cached[0] & 0xFF, second.read());
		assertEquals(cached[10] & 0xFF, first.read());
	}

	@Test
	public void missingResourceGivesNull()
	{
		assertNull(ResourceCache.openResource(getClass(), "/no-such-file.st6"));
	}
}
