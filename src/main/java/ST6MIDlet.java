import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet for this application */
public class ST6MIDlet extends MIDlet
{
	/** The engine for the game */
	GameState engine;
	
	/** The settings canvas for the game */
	GameCanvas settings;
	
	/** The one and only display for the game */
	public static Display display;
	
	/** The resource preloader for the game */
	public ResourcePreloader preloader = new ResourcePreloader();
	
	/** Constructor creates engine and settings instances */
	public ST6MIDlet()
	{
		settings = new GameCanvas();
		engine = new GameState(this);
		
		// Look for the magic word
		try
		{
			String cheatPhrase = getAppProperty("MIDlet-Cheat");
			System.out.println(cheatPhrase);
			// A missing property makes compareTo throw, which the empty catch absorbs, so
			// cheatMode keeps its prior value.
			GameState.cheatMode = (cheatPhrase.compareTo("GOD") == 0);
		}
		catch (Exception e)
		{}
	}
	
	/** Start the engine and set about messing around with the canvas's settings */
	protected void startApp()
	{
		// Start preloading extra resources
		(new Thread(preloader)).start();
		
		// Get the display 
		display = Display.getDisplay(this);
		try
		{
			// A failed load leaves splashImage unchanged; startup continues either way.
			GameState.splashImage = ResourceCache.loadImage("/art/thq.png");
		}
		catch (Exception e)
		{
			System.out.println("Could not load titleScreen");
		}
		
		// Look for a Jump Menu hook
		String jumpEnabled = getAppProperty("JumpMenuHook");
		if (jumpEnabled != null && jumpEnabled.equals("Enable"))
		{
			GameState.extraMenuEntry = getAppProperty("JumpMenuItemText");
			// Hook enabled but with no item text still yields a non-null empty label.
			if (GameState.extraMenuEntry == null)
			{
				GameState.extraMenuEntry = "";
			}
		}
		
		// Pull the version information
		GameCanvas.watermark = getAppProperty("MIDlet-Version");
		if (GameCanvas.watermark == null)
		{
			GameCanvas.watermark = "unknown version";
		}
		else
		{
			// A version of "1.2" becomes the watermark "v1.2".
			GameCanvas.watermark = "v" + GameCanvas.watermark;
		}
		
		// Start the engine
		engine.startGame();
	}
	
	/** Clean up just about everything wait for next time. */
	public void destroyApp(boolean unconditional)
	{
		if (engine != null)
		{
			// The active resource is released before the engine stops, and the reference is
			// cleared so it is not released twice.
			if (GameState.melodySound != null)
			{
				GameState.stopMusic();
				GameState.melodySound = null;			
			}
			engine.stopGame();
			GameState.midlet = null;
			engine = null;
		}
		settings = null;
		
		// The static display is cleared so a later startApp must fetch it again.
		display = null;

		// Tells the platform the MIDlet is finished; must come after all cleanup.
		notifyDestroyed();
	}
	
	/** Pause until we have to come back. */
	protected void pauseApp()
	{
		try
		{
    		// Wait briefly, then stop the engine
    		Thread.sleep(100);
    		engine.stopGame();
		}
		catch (Throwable x)
		{
			// Rethrows the original throwable unchecked, including InterruptedException from the
			// sleep.
			throw sneakyThrow(x);
		}
	}
	
	/**
	 * Has no effect.
	 */
	public static void attach(MIDlet midlet)
	{}
	
	/** Rethrows any throwable without declaring it */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is unchecked and erased, so any throwable passes through without a compile-time
		// declaration.
		throw (T) thrown;
	}
}
