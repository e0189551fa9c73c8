import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** A class that keeps images stored internally for faster
 * access and resources packaged as byte streams.
 * 
 * All of the methods and properties are static.
 */
public class ResourceCache 
{
	/** Unused. */
	private static Hashtable pendingLoads = new Hashtable();

	/** The complete list of images that have been loaded into memory */
	public static Hashtable imageCache = new Hashtable();
	
	/** The complete list of files that have been loaded into byte arrays */
	public static Hashtable dataCache = new Hashtable();
	

	/** Load an image resource, caching it by path */
	public synchronized static Image loadImage(String tag) throws java.io.IOException
	{
		// This is the file to cache
		Image img;			
		
		// Look for this item in the image cache
		if (imageCache.containsKey(tag))
		{
			// Yep!
			img = (Image) imageCache.get(tag);
		}
		else
		{
			// Runs inside the class lock, so concurrent callers never create the same image twice.
			img = Image.createImage(tag);
			imageCache.put(tag, img);
		}
		
		// Done
		return img;
	}
	
	/** Open a file from a jar file as an input stream */
	public static InputStream openResource(Class c, String filename)
	{
		InputStream reader;
		byte[] byteArray;
		int b;
		
		// See if it's already in our cache
		if (dataCache.containsKey(filename))
		{
			// Every caller gets its own stream, but all share the one cached array.
			byteArray = (byte[]) (dataCache.get(filename));
		}
		else
		{
			// Grab the entry. If reading fails return null
			try
			{
				// Open the stream and figure out how long it is
				reader = c.getResourceAsStream(filename);
				// The first pass only counts bytes; the 1000-byte buffer is reused and its
				// contents discarded.
				byteArray = new byte[1000];
				int length = 0;
				
				// Stops on 0 or -1; a missing resource has no stream and ends in the catch below.
				while ((b = reader.read(byteArray)) > 0)
				{
					// Add this to the length
					length += b;
				}
				
				// Cleanup
				reader.close();
				reader = null;
				byteArray = null;
				// The scratch buffer is dropped before the full-size array is allocated to lower
				// peak memory.
				System.gc();
			
				// Reopen the stream
				reader = c.getResourceAsStream(filename);
						
				// Read the entire thing into memory
				byteArray = new byte[length];
				int total = 0;
				// Loops because a read may return fewer bytes than requested; a short second read
				// leaves trailing zeros.
				while (total < length && (b = reader.read(byteArray, total, length - total)) > 0)
				{
					total += b;
				}
				reader.close();
				
				// Cache this
				dataCache.put(filename, byteArray);
			}
			catch (Exception e)
			{
				// There was an error
				return null;
			}
		}
		
		// Return an app settings stream
		return new AppSettings(byteArray);
	}
}
