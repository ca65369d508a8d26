import javax.microedition.lcdui.Display;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the real GameMidlet in MicroEmulator's headless mode and plays it with key presses. The
 * MIDlet is loaded by the system class loader, so the tests read the same statics the game uses.
 */
public abstract class GameTest
{
	static final int FIRE = -5;
	static final int DOWN = -2;
	static final int RIGHT_SOFTKEY = -7;

	/**
	 * Starts a new emulator with the game; record stores are kept in memory only.
	 */
	static void start() throws Exception
	{
		// Clearing the instance makes startApp build the state machine and context again.
		GameMidlet.instance = null;
		// A new canvas too: the old one stays bound to the previous emulator's display until the
		// new display takes it, and a first frame's repaint in that window waits forever.
		java.lang.reflect.Field canvas = GameScreen.class.getDeclaredField("instance");
		canvas.setAccessible(true);
		canvas.set(null, null);
		Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
	}

	/**
	 * Starts the game and answers the start-up screens: skips the text screen and turns sound off.
	 */
	static void startAtMainMenu() throws Exception
	{
		start();
		await(33);
		press(FIRE);
		await(5);
		choose(1);
		await(0);
	}

	/**
	 * Ends the game the way its exit state does, unless it has already ended.
	 */
	@After
	public void stop() throws Exception
	{
		GameMidlet.instance.exitRequested = true;
		for (int i = 0; i < 100 && !destroyed(); i++)
		{
			Thread.sleep(10);
		}
	}

	static boolean destroyed()
	{
		return MIDletBridge.getMIDletContext(GameMidlet.instance) == null;
	}

	// The state machine array, private in GameMidlet.
	static Object[] os() throws Exception
	{
		java.lang.reflect.Field field = GameMidlet.class.getDeclaredField("os");
		field.setAccessible(true);
		return (Object[]) field.get(null);
	}

	static int[] reg() throws Exception
	{
		return (int[]) os()[14];
	}

	static int state() throws Exception
	{
		return reg()[0];
	}

	static int depth() throws Exception
	{
		return reg()[7];
	}

	/** The state the current one was entered from. */
	static int previous() throws Exception
	{
		return ((int[]) ((Object[]) os()[16])[10])[1];
	}

	/** The current menu. */
	static Object[] menu() throws Exception
	{
		return (Object[]) os()[17];
	}

	static int selected() throws Exception
	{
		return ((int[]) menu()[21])[41];
	}

	/**
	 * Waits until state s is entered and its transition is over.
	 */
	static void await(int s) throws Exception
	{
		for (long end = System.currentTimeMillis() + 5000; os() == null || state() != s || reg()[13] != 0; Thread.sleep(5))
		{
			assertTrue("state " + s + " not reached", System.currentTimeMillis() < end);
		}
		frames(1);
	}

	/**
	 * Waits until n more frames have started, or the game has ended.
	 */
	static void frames(int n) throws Exception
	{
		long end = System.currentTimeMillis() + 2000;
		for (int i = 0; i < n; i++)
		{
			for (long t = GameScreen.elapsedTime; t == GameScreen.elapsedTime && !destroyed(); Thread.sleep(2))
			{
				assertTrue("the frame loop stopped", System.currentTimeMillis() < end);
			}
		}
	}

	/**
	 * Presses and releases a key, then waits until a whole frame has handled it.
	 */
	static void press(int key) throws Exception
	{
		GameScreen screen = (GameScreen) Display.getDisplay(GameMidlet.app).getCurrent();
		screen.keyPressed(key);
		screen.keyReleased(key);
		frames(2);
	}

	/**
	 * Moves down the current menu to an item and selects it.
	 */
	static void choose(int item) throws Exception
	{
		for (int i = 0; i < 16 && selected() != item; i++)
		{
			press(DOWN);
		}
		assertEquals(item, selected());
		press(FIRE);
	}
}
