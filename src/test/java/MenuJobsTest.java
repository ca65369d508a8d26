import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the main menu and the options menu: sound, help and about, reset progress, the
 * links pages and the Board screen.
 */
public class MenuJobsTest extends GameTest
{
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int LEFT_SOFTKEY = -6;

	private File jad;

	@After
	public void cleanUp() throws Exception
	{
		stop();
		clearProgress();
		if (jad != null)
		{
			jad.delete();
		}
	}

	@Test
	public void soundQuestionYesTurnsSoundOnAndTheOptionsChoiceShowsAndFlipsIt() throws Exception
	{
		setStatic("level2", new Integer(0));
		start();
		await(33);
		press(FIRE);
		await(5);
		choose(0);
		await(0);
		assertEquals(3, getInt("level2"));
		choose(7);
		await(3);
		// The choice is read from the sound state when the menu opens: On.
		assertEquals(1, ((int[]) menu()[17])[0]);
		press(RIGHT);
		assertEquals(0, ((int[]) menu()[17])[0]);
		assertEquals(0, getInt("level2"));
	}

	@Test
	public void soundQuestionNoTurnsSoundOff() throws Exception
	{
		setStatic("level2", new Integer(3));
		startAtMainMenu();
		assertEquals(0, getInt("level2"));
	}

	@Test
	public void helpAndAboutShowTheSmallFontAndGoBack() throws Exception
	{
		startAtMainMenu();
		int[][] items = {{10, 6}, {12, 7}};
		for (int i = 0; i < items.length; i++)
		{
			choose(items[i][0]);
			await(items[i][1]);
			Object[] small = (Object[]) ctx()[1];
			assertEquals(Font.SIZE_SMALL, ((Font) small[4]).getSize());
			assertSame(small, menu()[23]);
			assertSame(small, menu()[24]);
			press(RIGHT_SOFTKEY);
			await(0);
		}
	}

	@Test
	public void resetProgressYesClearsTheProgressAndItsRecordNoKeepsThem() throws Exception
	{
		startAtMainMenu();
		setStatic("unlockCount", new Integer(2));
		setStatic("roundCounter", new Integer(1));
		GameScreen.saveRecord("gamedata", new byte[]{1}, 1);
		choose(7);
		await(3);
		choose(5);
		await(16);
		choose(1);
		await(3);
		assertEquals(2, getInt("unlockCount"));
		assertEquals(1, getInt("roundCounter"));
		assertNotNull(GameScreen.loadRecord("gamedata"));
		// Back in the options, the cursor is on the reset item again.
		assertEquals(5, selected());
		press(FIRE);
		await(16);
		choose(0);
		await(3);
		assertEquals(0, getInt("unlockCount"));
		assertEquals(0, getInt("roundCounter"));
		assertNull(GameScreen.loadRecord("gamedata"));
	}

	@Test
	public void linksPagesComeFromString5AndTheVisitSwapsTheMainMenuItem() throws Exception
	{
		startAtMainMenu();
		int[] items = (int[]) menu()[8];
		assertEquals(0, items[1]);
		assertEquals(-1, items[8]);
		choose(1);
		await(36);
		frames(1);
		assertEquals(2, ConfigTable.links.length);
		assertTrue(ConfigTable.links[0].startsWith("http://localhost/games&"));
		assertEquals("nolink", ConfigTable.links[1]);
		assertEquals(0, ConfigTable.currentIndex);
		press(RIGHT);
		frames(1);
		assertEquals(1, ConfigTable.currentIndex);
		press(LEFT);
		frames(1);
		assertEquals(0, ConfigTable.currentIndex);
		press(RIGHT);
		press(FIRE);
		frames(1);
		assertEquals(-2, ConfigTable.currentIndex);
		// The notice closes back onto the page it came from.
		press(FIRE);
		frames(1);
		assertEquals(1, ConfigTable.currentIndex);
		press(RIGHT_SOFTKEY);
		await(0);
		assertTrue(flags()[6]);
		items = (int[]) menu()[8];
		assertEquals(-1, items[1]);
		assertEquals(0, items[8]);
		assertEquals(8, selected());
	}

	@Test
	public void linksItemIsHiddenWhenEveryLinkIsNone() throws Exception
	{
		jad = jad("DCHOC-GMG-0: none\nDCHOC-GMG-1: none\n");
		startAtMainMenu(new String[]{"--propertiesjad", jad.getPath()});
		assertFalse(flags()[8]);
		int[] items = (int[]) menu()[8];
		assertEquals(-1, items[1]);
		assertEquals(-1, items[8]);
	}

	@Test
	public void boardOpensFromItem0AndBackOrFireReturns() throws Exception
	{
		startAtMainMenu();
		int depth = depth();
		int[] keys = {RIGHT_SOFTKEY, FIRE};
		for (int i = 0; i < keys.length; i++)
		{
			choose(0);
			await(37);
			frames(1);
			press(keys[i]);
			await(0);
			assertEquals(depth, depth());
		}
	}

	// ---- Helpers, also used by SaveCheatPauseTest ----

	/**
	 * Starts the game with more emulator arguments (given before the MIDlet class name) and
	 * answers the start-up screens as GameTest.startAtMainMenu does.
	 */
	static void startAtMainMenu(String[] extra) throws Exception
	{
		String[] args = new String[extra.length + 4];
		args[0] = "--usesystemclassloader";
		args[1] = "--rms";
		args[2] = "memory";
		System.arraycopy(extra, 0, args, 3, extra.length);
		args[args.length - 1] = "GameMidlet";
		GameMidlet.instance = null;
		newCanvas();
		Headless.main(args);
		await(33);
		press(FIRE);
		await(5);
		choose(1);
		await(0);
	}

	/**
	 * Makes the next start create its own canvas, as GameTest.start does: Display.setCurrent only
	 * queues the switch, so a reused canvas would take the new MIDlet's first repaint to the
	 * previous emulator's Display, whose event thread has ended, and wait forever.
	 */
	static void newCanvas() throws Exception
	{
		setStatic("instance", null);
	}

	/**
	 * A temporary JAD file holding the given property lines.
	 */
	static File jad(String properties) throws Exception
	{
		File file = File.createTempFile("game", ".jad");
		FileWriter out = new FileWriter(file);
		out.write("MIDlet-Name: Game\nMIDlet-Version: 1.0\nMIDlet-Vendor: Test\n" + properties);
		out.close();
		return file;
	}

	/**
	 * The progress fields are statics that outlive the MIDlet: clears them as reset progress
	 * (command 11) does, so that later tests start without a tournament in progress.
	 */
	static void clearProgress() throws Exception
	{
		String[] ints = {"totalScore", "thirdUnlock", "firstUnlock", "secondUnlock", "unlockCount", "currentLevel",
				"unlockedLevel", "roundCounter", "playerChoice", "opponentId", "opponentIndex"};
		for (int i = 0; i < ints.length; i++)
		{
			setStatic(ints[i], new Integer(0));
		}
		String[] arrays = {"roster", "rosterPoints", "rosterResults", "rosterRanking", "rosterOrder"};
		for (int i = 0; i < arrays.length; i++)
		{
			setStatic(arrays[i], new int[0]);
		}
		setStatic("inProgress", Boolean.FALSE);
		setStatic("levelCompleted", new boolean[getInt("levelCount")]);
	}

	/** The context, os[16]. */
	static Object[] ctx() throws Exception
	{
		return (Object[]) os()[16];
	}

	static boolean[] flags() throws Exception
	{
		return (boolean[]) ctx()[13];
	}

	static Field field(String name) throws Exception
	{
		Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object getStatic(String name) throws Exception
	{
		return field(name).get(null);
	}

	static int getInt(String name) throws Exception
	{
		return field(name).getInt(null);
	}

	static void setStatic(String name, Object value) throws Exception
	{
		field(name).set(null, value);
	}
}
