/*
 * Gives unit tests a game with no emulator running. setUp fills GameState with 29 soldiers, each
 * at health 3 and level 7, and installs a MicroEmulator whose only working part is an in-memory
 * record store. load and loadLevel then put level bytes into ResourceCache.dataCache under a path
 * and hand that same path to MapLoader.loadLevel, so setUp must run before either of them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/** Sets up the game's classes for tests that call them directly, outside the emulator. */
class Rules
{
	static void setUp() throws Exception
	{
		GameState.soldiers = new Sprite[29];
		for (int i = 0; i < 29; i++)
		{
			GameState.soldiers[i] = new Sprite();
			GameState.soldiers[i].health = 3;
			GameState.soldiers[i].level = 7;
			GameState.soldiers[i].targetId = 0;
		}
		GameState.drawOrder = new int[29];
		GameState.random = new Random();
		GameState.dialogText = "";
		GameCanvas.popupType = -1;
		new MapLoader();
		cache("/maptext.txt");
		// A fresh store is made on each setUp and replaces the last one, so saves from one test
		// are not seen by the next test that calls setUp.
		final MemoryRecordStoreManager store = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator()
		{
			public RecordStoreManager getRecordStoreManager() { return store; }
			public Launcher getLauncher() { return null; }
			public String getAppProperty(String key) { return null; }
			public InputStream getResourceAsStream(String name) { return null; }
			public void notifyDestroyed(MIDletContext context) { }
			public void destroyMIDletContext(MIDletContext context) { }
			public int checkPermission(String permission) { return 1; }
			public boolean platformRequest(String url) { return false; }
		});
	}

	/** Puts a shipped resource into the cache, where the game's loaders look first. */
	static void cache(String path) throws Exception
	{
		DataInputStream in = new DataInputStream(Rules.class.getResourceAsStream(path));
		byte[] data = new byte[in.available()];
		in.readFully(data);
		ResourceCache.dataCache.put(path, data);
	}

	static void load(int mission, boolean specialOps) throws Exception
	{
		cache("/m" + mission + ".st6");
		MapLoader.loadLevel("/m" + mission + ".st6", specialOps);
	}

	/**
	 * A level with no walls but those given (x, y pairs), the given hostages and guards (x, y, byte
	 * triples), its start at (1, 2) and a door of value 0 at (5, 5).
	 */
	static void loadLevel(int[] walls, int[][] hostages, int[][] guards) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		char[] words = new char[64];
		for (int i = 0; i < walls.length; i += 2)
		{
			// Tiles are numbered row by row in a 32-wide grid and packed 16 to a char, lowest bit
			// first: wall (3, 1) is tile 35, which is bit 3 of word 2. The 64 words hold 1024
			// tiles, so y must stay below 32.
			int tile = walls[i] + 32 * walls[i + 1];
			words[tile / 16] |= 1 << (tile % 16);
		}
		for (char w : words)
		{
			out.writeChar(w);
		}
		out.writeByte(0);
		out.writeShort(1);
		out.write(new byte[] { 5, 5, 0, 0 });
		for (int[][] sprites : new int[][][] { hostages, guards })
		{
			// Hostages come first, then guards. Each list is led by its length in one byte, of
			// which only the low 8 bits are kept, and each sprite is written as three bytes.
			out.writeByte(sprites.length);
			for (int[] s : sprites)
			{
				out.write(new byte[] { (byte) s[0], (byte) s[1], (byte) s[2] });
			}
		}
		out.write(new byte[] { 1, 2, 1, 4, 9, 9, 0, 0, 0, 0, 0 });
		out.writeByte(1);
		out.writeChar('0');
		out.writeByte(0);
		ResourceCache.dataCache.put("/test.st6", bytes.toByteArray());
		MapLoader.loadLevel("/test.st6", false);
	}
}
