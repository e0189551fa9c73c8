/*
 * Exercises AppSettings as an InputStream over a byte array: unsigned single reads, block reads
 * cut short at the end, skip held to the bytes left, and mark and reset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** AppSettings, the byte-array stream: reads, skip, mark and reset, and the end of the data. */
public class AppSettingsTest
{
	@Test
	public void readsBytesUnsignedThenTheEnd() throws Exception
	{
		AppSettings in = new AppSettings(new byte[] { 7, -1, 3, 4, 5 });
		assertEquals(7, in.read());
		assertEquals(255, in.read());
		byte[] buffer = new byte[5];
		// Only 3 bytes are left, so asking for 4 at offset 1 fills buffer[1] to buffer[3] and
		// returns 3.
		assertEquals(3, in.read(buffer, 1, 4));
		assertArrayEquals(new byte[] { 0, 3, 4, 5, 0 }, buffer);
		assertEquals(0, in.available());
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(buffer));
	}

	@Test
	public void aSliceReadsAndSkipsOnlyItsOwnBytes() throws Exception
	{
		AppSettings in = new AppSettings(new byte[] { 1, 2, 3, 4, 5, 6, 7 }, 2, 4);
		assertEquals(3, in.read());
		// A slice at offset 2 with length 4 holds 3, 4, 5 and 6. After the 3 is read, three are
		// left, so skip(10) returns 3.
		assertEquals(3, in.skip(10));
		assertEquals(-1, in.read());
	}

	@Test
	public void skipStopsAtTheEnd() throws Exception
	{
		AppSettings in = new AppSettings(new byte[] { 1, 2, 3, 4 });
		assertEquals(2, in.skip(2));
		assertEquals(3, in.read());
		assertEquals(1, in.skip(10));
		assertEquals(-1, in.read());
	}

	@Test
	public void resetGoesBackToTheMark() throws Exception
	{
		AppSettings in = new AppSettings(new byte[] { 1, 2, 3, 4, 5, 6 });
		in.read();
		in.read();
		in.mark(100);
		assertEquals(3, in.read());
		assertEquals(4, in.read());
		in.reset();
		assertEquals(3, in.read());
	}
}
