import java.io.IOException;
import java.io.InputStream;

/** A simple InputStream implementation backed by a byte array. */
public class AppSettings extends InputStream 
{
	// Data
	byte[] data;
	
	// The read head
	int offset;
	int length;
	int position;
	int markPosition;
	
	
    /*-----------------------------------------------------------------------*
     * java.io.InputStream methods.
     *-----------------------------------------------------------------------*/

	public int available() throws IOException 
	{
		// Return the number of bytes from the current position to the end of
		// the stream.
		return length - (position - offset);
	}

	public void close() throws IOException 
	{
		// Wipe out all of the data
		data = null;
		System.gc();
	}

	public synchronized void mark(int readAheadLimit) 
	{
		// Record the current position as the mark
		markPosition = position;
	}

	public boolean markSupported() 
	{
		// Of course we support marking!
		return true;
	}
	
	public int read() throws IOException
	{
		// Zero the lead bits and return the value
		int value = -1;
		if (!atEnd())
		{
			position++;
			// Masking with 0xFF keeps results in 0..255, so a byte -1 reads as 255, never as the
			// end marker -1.
			value = 0xFF & data[position - 1];
		}
		return value;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException 
	{
		// Count of bytes read
		int i = 0;
		for (i = 0; i < length && !atEnd(); i++)
		{
			// The buffer is filled starting at the given offset
			buffer[offset + i] = data[position++];
		}
		// At the end of the data a read that asks for bytes gives -1, as InputStream's contract says.
		return (i == 0 && length > 0) ? -1 : i;
	}
	
	public int read(byte[] buffer) throws IOException 
	{
		// Just a shortcut
		return read(buffer, 0, buffer.length);
	}

	public synchronized void reset() throws IOException 
	{
		// Move to the mark
		position = markPosition;
	}
	
	public long skip(long n) throws IOException 
	{
		// Skip ahead
		if (position + n > offset + length)
		{
			// Clamp to the end of the data
			long skipped = offset + length - position;
			position = offset + length;
			return skipped;
		}
		position += n;
		return n;
	}
	
	/** Return an indication of whether we are at the end of the stream. */
	private boolean atEnd()
	{
		// Valid bytes span offset to offset+length-1; for offset 4 and length 10, reading ends at
		// position 14.
		return position >= offset + length;
	}
	
	// Constructors
	public AppSettings(byte[] data)
	{
		this(data, 0, data.length);
	}
	
	public AppSettings(byte[] data, int offset, int length)
	{
		this.data = data;
		this.offset = offset;
		this.length = length;
		// Reading and the mark both start at the base offset.
		this.position = offset;
		this.markPosition = offset;
	}
}
