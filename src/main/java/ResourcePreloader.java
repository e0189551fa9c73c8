import java.util.Vector;

/** A class that loads queued images in the background */
public class ResourcePreloader implements Runnable
{
	
	/** The list of queued items */
	Vector items = new Vector();
	
	public void run()
	{
		// Load each queued image into the cache
		int i;
		String tag;
		// The size is rechecked each pass, so items added while running are still loaded in order.
		for (i = 0; i < items.size(); i++)
		{
			try
			{
				tag = (String) items.elementAt(i);
				// Failures are skipped so one bad path does not stop the remaining items.
				ResourceCache.loadImage(tag);
			}
			catch (Exception e)
			{
				// This guy can't be loaded. Too bad.
			}
		}
	}

}
