import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Display;

import static org.junit.Assert.assertEquals;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the game in MicroEmulator's headless host, presses keys as the phone sends them and reads the game's state. */
public class Phone
{
	/**
	 * The key codes the phone sends for the softkeys and the direction keys.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** Starts the MIDlet with the given JAD properties and waits for the main menu. */
	static void start(String... properties) throws Exception
	{
		File jad = File.createTempFile("st6", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// The JAD names the MIDlet class. The extra properties follow, one per line.
		out.write("MIDlet-1: ST6, /art/thq.png, ST6MIDlet\nMIDlet-Name: ST6\nMIDlet-Vendor: ST6\n");
		for (String p : properties)
		{
			out.write(p + "\n");
		}
		out.close();
		// Record stores are kept in memory rather than in files.
		final String[] args = { "--rms", "memory", "--propertiesjad", jad.getPath(), "ST6MIDlet" };
		Thread host = new Thread(() -> Headless.main(args));
		// A daemon thread does not keep the JVM running after the tests.
		host.setDaemon(true);
		host.start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 20000);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// The main menu ignores keys until its timer is 2 s past.
		waitFor(() -> state() == 2 && timer() > 2000, 20000);
	}

	/** The loader of the game's classes, kept because a destroyed MIDlet's host shows its launcher instead. */
	static ClassLoader loader;

	static Class<?> game(String name) throws Exception
	{
		// Loaded through the MIDlet's own loader, so these are the classes the host runs.
		return Class.forName(name, true, loader);
	}

	/** A static field of a game class. */
	static Object get(String cls, String field)
	{
		try
		{
			Field f = game(cls).getDeclaredField(field);
			f.setAccessible(true);
			// null as the object, since every field read here is static.
			return f.get(null);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void set(String cls, String field, Object value) throws Exception
	{
		Field f = game(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	static int i(String field)
	{
		return ((Number) get("GameState", field)).intValue();
	}

	static boolean b(String field)
	{
		return (Boolean) get("GameState", field);
	}

	static int state()
	{
		return i("screenState");
	}

	/** GameState.timerElapsed: positive once the game's last timer has run out. */
	static long timer()
	{
		return ((Number) get("GameState", "timerElapsed")).longValue();
	}

	/** A field of sprite slot n. */
	static Object sprite(int n, String field)
	{
		try
		{
			Object s = Array.get(get("GameState", "soldiers"), n);
			Field f = s.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.get(s);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static int spriteInt(int n, String field)
	{
		return ((Number) sprite(n, field)).intValue();
	}

	static void setSprite(int n, String field, Object value) throws Exception
	{
		Object s = Array.get(get("GameState", "soldiers"), n);
		Field f = s.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(s, value);
	}

	static void down(int key)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	static void up(int key)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** Presses and lets go of a key, each time returning only after a frame of the game has run with it. */
	static void press(int key) throws Exception
	{
		down(key);
		frame();
		up(key);
		frame();
	}

	/**
	 * Returns once a whole frame of the game has run: a runnable queued between frames, queued again, runs
	 * after the next frame. A destroyed MIDlet runs no more frames.
	 */
	static void frame() throws Exception
	{
		Display display = (Display) get("ST6MIDlet", "display");
		if (display == null)
		{
			return;
		}
		AtomicBoolean ran = new AtomicBoolean();
		display.callSerially(() -> display.callSerially(() -> ran.set(true)));
		// Also stops once GameState.midlet is null, because a destroyed MIDlet's queue runs no
		// frames.
		waitFor(() -> ran.get() || get("GameState", "midlet") == null, 20000);
	}


	/** Whether the screen, painted a few frames from now, shows the colour in the rows from top to bottom. */
	static boolean shows(int rgb, int top, int bottom) throws Exception
	{
		long now = ((Number) get("GameState", "gameTime")).longValue();
		// Waits for more than 200 of game time, so the screen has been painted with the new state.
		waitFor(() -> ((Number) get("GameState", "gameTime")).longValue() > now + 200, 20000);
		return betweenFrames(() ->
		{
			// The mask drops the alpha, leaving only the 24-bit colour to compare.
			BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
			for (int y = top; y < bottom; y++)
			{
				for (int x = 0; x < screen.getWidth(); x++)
				{
					if ((screen.getRGB(x, y) & 0xffffff) == rgb)
					{
						return true;
					}
				}
			}
			return false;
		});
	}

	/**
	 * What the read returns on the host's event thread, between frames: the host paints the screen there, and
	 * the game writes some fields in several steps of a frame, so the test thread could see them half done.
	 */
	static <T> T betweenFrames(Callable<T> read) throws Exception
	{
		Display display = (Display) get("ST6MIDlet", "display");
		AtomicReference<Callable<T>> result = new AtomicReference<>();
		display.callSerially(() ->
		{
			try
			{
				T value = read.call();
				// The value, or the exception, is wrapped as a Callable, so the test thread
				// returns it or throws it.
				result.set(() -> value);
			}
			catch (Exception e)
			{
				result.set(() -> { throw e; });
			}
		});
		waitFor(() -> result.get() != null, 20000);
		return result.get().call();
	}

	/** Moves the cursor of the current menu to the given entry. */
	static void select(int index) throws Exception
	{
		// At most 20 presses. After that, the assert reports where the cursor got stuck.
		for (int tries = 0; i("cursorIndex") != index && tries < 20; tries++)
		{
			press(i("cursorIndex") < index ? DOWN : UP);
		}
		assertEquals(index, i("cursorIndex"));
	}

	/** Presses a key until the game is in the given state. */
	static void pressFor(int key, int state) throws Exception
	{
		// Up to 3 presses, each followed by a frame so the state has time to change.
		for (int tries = 0; state() != state && tries < 3; tries++)
		{
			press(key);
			frame();
		}
		assertEquals(state, state());
	}

	/** From the main menu: New Game, Standard Ops, confirming the overwrite if asked; ends on the mission list. */
	static void newGame() throws Exception
	{
		select(0);
		pressFor(LEFT_SOFT, 3);
		press(LEFT_SOFT);
		// State 4 asks before an existing save is overwritten.
		if (state() == 4)
		{
			press(LEFT_SOFT);
		}
		listReady();
	}

	/** Waits until the mission list takes keys, after its "New Floor Available" box. */
	static void listReady() throws Exception
	{
		waitFor(() -> state() == 9 && !b("newLevelAvailable"), 20000);
		// The timer turns positive once the list's timer has run out and the list takes keys.
		waitFor(() -> timer() > 0, 20000);
	}

	/** With MIDlet-Cheat: GOD, a new game then Load Game unlocks every mission; ends on the mission list. */
	static void cheatToMissionList() throws Exception
	{
		newGame();
		pressFor(RIGHT_SOFT, 2);
		select(1);
		press(LEFT_SOFT);
		listReady();
	}

	/** From the mission list: briefing, objectives, the shop if it opens, then the mission itself. */
	static void startMission(int n) throws Exception
	{
		listReady();
		select(n);
		pressFor(LEFT_SOFT, 10);
		pressFor(LEFT_SOFT, 11);
		press(LEFT_SOFT);
		// If state 13 opens, the right softkey leads on to 12 and the left softkey starts from
		// there.
		if (state() == 13)
		{
			pressFor(RIGHT_SOFT, 12);
			press(LEFT_SOFT);
		}
		waitFor(() -> state() == 18 && timer() > 0, 20000);
	}

	static int x()
	{
		return spriteInt(i("selectedSoldier"), "pixelX");
	}

	static int y()
	{
		return spriteInt(i("selectedSoldier"), "pixelY");
	}

	/**
	 * Walks the selected soldier, holding a direction key until the condition holds. waitFor also checks it
	 * between frames and lets go there, so a busy machine cannot carry the soldier past it.
	 */
	static void walk(int key, Condition until) throws Exception
	{
		down(key);
		// The key is let go as soon as the condition holds, by whichever thread sees it first.
		waitFor(until, 20000, () -> up(key));
		// One more frame so the release has taken effect before the next step.
		frame();
	}

	/** Plays the first mission from the mission list to its debrief: through the door, past the message, to the exit. */
	static void playFirstMission() throws Exception
	{
		startMission(0);
		walk(RIGHT, () -> !"".equals(get("GameState", "dialogText")));
		// The message takes keys once its timer has run out.
		waitFor(() -> timer() > 0, 20000);
		press(53);
		walk(RIGHT, () -> state() != 18);
		assertEquals(23, state());
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitFor(Condition c, long timeout) throws Exception
	{
		waitFor(c, timeout, () -> { });
	}

	/**
	 * Waits until the condition holds, then does the action once. Besides the test thread, the host's event
	 * thread checks it between frames (a callSerially runnable that queues itself again) and does the action
	 * there at once, so a state that lasts a few frames is neither missed nor passed when the test thread runs late.
	 */
	static void waitFor(Condition c, long timeout, Runnable then) throws Exception
	{
		AtomicBoolean waiting = new AtomicBoolean(true);
		// Before the first start there is no loader, so only the test thread checks.
		Display display = loader == null ? null : (Display) get("ST6MIDlet", "display");
		if (display != null)
		{
			display.callSerially(new Runnable()
			{
				public void run()
				{
					boolean holds = false;
					try
					{
						holds = c.holds();
					}
					catch (Exception e)
					{
						// not started yet
					}
					// Queues itself again while the condition is false and no thread has acted
					// yet.
					if (!holds && waiting.get())
					{
						display.callSerially(this);
					}
					else if (waiting.compareAndSet(true, false))
					{
						then.run();
					}
				}
			});
		}
		long end = System.currentTimeMillis() + timeout;
		try
		{
			while (waiting.get() && !holds(c))
			{
				if (System.currentTimeMillis() > end)
				{
					// The message gives the state, the position and the popup, to show where the
					// game got stuck.
					throw new AssertionError("timed out waiting, in state " + state() + " at " + x() + "," + y()
							+ " popup " + get("GameCanvas", "popupType"));
				}
				Thread.sleep(5);
			}
		}
		finally
		{
			// The action also runs after a timeout, so a held key is always let go.
			if (waiting.compareAndSet(true, false))
			{
				then.run();
			}
		}
	}

	/** Whether the condition holds; not while what it reads is not there yet. */
	static boolean holds(Condition c) throws Exception
	{
		try
		{
			return c.holds();
		}
		catch (NullPointerException | IllegalStateException e)
		{
			return false;
		}
	}
}
