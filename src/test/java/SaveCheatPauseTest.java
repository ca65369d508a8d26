import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.Config;
import org.microemu.app.Headless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Saving and continuing a tournament, the save record's layout, the cheat code, and the pause on
 * an interruption.
 */
public class SaveCheatPauseTest extends GameTest
{
	private static final int[] CHEAT = {'2', '6', '7', '8', '3', '7', '6', '6', '0'};

	// The record's bytes before saveState's fields: two flags, inProgress, totalScore,
	// levelCompleted[0] and the four unlock ints.
	private static final int HEADER = 3 + 4 + 1 + 4 * 4;

	private File jad;
	private File home;

	@After
	public void cleanUp() throws Exception
	{
		stop();
		MenuJobsTest.clearProgress();
		if (jad != null)
		{
			jad.delete();
		}
		if (home != null)
		{
			delete(home);
		}
	}

	@Test
	public void aSavedTournamentContinuesInANewMidlet() throws Exception
	{
		// Memory record stores are new for every emulator start, so this test keeps its records
		// in files, in a folder of its own.
		home = new File(System.getProperty("java.io.tmpdir"), "game-rms-" + System.nanoTime());
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		File folder = Config.getConfigPath();
		System.setProperty("user.home", userHome);
		assertTrue("MicroEmulator's config folder was fixed before this test: " + folder,
				folder.getPath().startsWith(home.getPath()));

		startWithFileRecords();
		startFirstMatch();
		finishMatch();
		await(25);
		press(FIRE);
		await(23);
		assertEquals(1, getInt("roundCounter"));
		// The pairings' group load saved the new round.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(GameScreen.loadRecord("gamedata")));
		record.skipBytes(HEADER + 4 + 4);
		assertEquals("roundCounter", 1, record.readInt());

		int[] roster = (int[]) MenuJobsTest.getStatic("roster");
		int[] points = (int[]) MenuJobsTest.getStatic("rosterPoints");
		int[] results = (int[]) MenuJobsTest.getStatic("rosterResults");
		stop();
		assertTrue(destroyed());
		MenuJobsTest.setStatic("roundCounter", new Integer(0));
		MenuJobsTest.setStatic("roster", new int[0]);
		MenuJobsTest.setStatic("rosterPoints", new int[0]);
		MenuJobsTest.setStatic("rosterResults", new int[0]);

		startWithFileRecords();
		choose(2);
		await(23);
		assertEquals("Round 2/3", text(menu(), 0));
		assertArrayEquals(roster, (int[]) MenuJobsTest.getStatic("roster"));
		assertArrayEquals(points, (int[]) MenuJobsTest.getStatic("rosterPoints"));
		assertArrayEquals(results, (int[]) MenuJobsTest.getStatic("rosterResults"));
	}

	@Test
	public void setUpReadsBackWhatSaveGameWrites() throws Exception
	{
		startAtMainMenu();
		Object[] saved = new Object[14];
		saved[13] = new boolean[13];
		((boolean[]) saved[13])[0] = true;
		setProgress(new int[]{11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21}, new int[]{22, 23}, true);
		invoke("saveGame", saved);
		setProgress(new int[11], new int[0], false);

		Object[] loaded = load();
		assertTrue(((boolean[]) loaded[13])[0]);
		assertFalse(((boolean[]) loaded[13])[1]);
		assertProgress(new int[]{11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21}, new int[]{22, 23}, true);

		// A record cut inside an int: the fields before it are read, the rest keep their values.
		byte[] record = GameScreen.loadRecord("gamedata");
		byte[] cut = new byte[HEADER + 4 * 3 + 2];
		System.arraycopy(record, 0, cut, 0, cut.length);
		GameScreen.saveRecord("gamedata", cut, 1);
		setProgress(new int[11], new int[0], false);
		load();
		assertProgress(new int[]{11, 12, 13, 14, 15, 16, 17, 18, 0, 0, 0}, new int[0], true);

		// A negative roster size: the same, though the error is not an IOException.
		record[HEADER + 4 * 6] = -1;
		GameScreen.saveRecord("gamedata", record, 1);
		setProgress(new int[11], new int[0], false);
		load();
		assertProgress(new int[]{11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21}, new int[0], true);
	}

	@Test
	public void cheatCodeTurnsSavingOffUnlocksLevelsAndKey0WinsTheMatch() throws Exception
	{
		jad = MenuJobsTest.jad("DCHOC-16: 1\n");
		MenuJobsTest.startAtMainMenu(new String[]{"--propertiesjad", jad.getPath()});
		typeCheat();
		Object[] popup = (Object[]) ctx()[12];
		assertNotNull(popup);
		assertEquals(GameScreen.decodeString(40), text(popup, 0));
		assertTrue(flags()[7]);
		assertEquals(getInt("levelCount") - 1, getInt("unlockedLevel"));
		GameScreen.saveRecord("gamedata", null, 1);
		invoke("saveGame", ctx());
		assertNull(GameScreen.loadRecord("gamedata"));

		startFirstMatch();
		press('0');
		int[] scores = (int[]) MenuJobsTest.getStatic("scores");
		assertTrue(scores[0] > scores[1]);
	}

	@Test
	public void withoutString16TheCheatCodeDoesNothing() throws Exception
	{
		startAtMainMenu();
		typeCheat();
		// Not even the key buffer is made.
		assertNull(ctx()[8]);
		assertNull(ctx()[12]);
		assertFalse(flags()[7]);
		assertEquals(0, getInt("unlockedLevel"));
	}

	@Test
	public void hideNotifyPausesAndShowNotifyOpensThePauseMenu() throws Exception
	{
		startAtMainMenu();
		startFirstMatch();
		GameScreen screen = (GameScreen) Display.getDisplay(GameMidlet.app).getCurrent();
		int[] keys = (int[]) ((Object[]) ctx()[5])[0];
		screen.keyPressed(MenuJobsTest.RIGHT);
		frames(2);
		assertEquals(2, keys[0]);

		screen.hideNotify();
		assertEquals(0, keys[0]);
		assertEquals(-1, getInt("pressedKeyIndex"));
		Thread.sleep(100);
		long time = GameScreen.elapsedTime;
		Thread.sleep(200);
		assertEquals(time, GameScreen.elapsedTime);

		screen.showNotify();
		await(9);
		assertEquals(40, previous());
	}

	// ---- Helpers ----

	private static Object[] ctx() throws Exception
	{
		return MenuJobsTest.ctx();
	}

	private static boolean[] flags() throws Exception
	{
		return MenuJobsTest.flags();
	}

	private static int getInt(String name) throws Exception
	{
		return MenuJobsTest.getInt(name);
	}

	/**
	 * The text of a widget row: laid out rows keep it as wrapped lines.
	 */
	private static String text(Object[] widget, int row)
	{
		String[] lines = ((String[][]) widget[19])[row];
		StringBuffer text = new StringBuffer(lines[0]);
		for (int i = 1; i < lines.length; i++)
		{
			text.append(' ').append(lines[i]);
		}
		return text.toString();
	}

	private static void startWithFileRecords() throws Exception
	{
		GameMidlet.instance = null;
		MenuJobsTest.newCanvas();
		Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "GameMidlet"});
		await(33);
		press(FIRE);
		await(5);
		choose(1);
		await(0);
	}

	/**
	 * From the main menu: Play, the first competitor, the pairings' start; returns once the match
	 * is being played.
	 */
	private static void startFirstMatch() throws Exception
	{
		choose(2);
		await(15);
		press(FIRE);
		await(23);
		press(FIRE);
		await(40);
		awaitBonus(3);
	}

	private static void typeCheat() throws Exception
	{
		for (int i = 0; i < CHEAT.length; i++)
		{
			press(CHEAT[i]);
		}
	}

	private static void awaitBonus(int bonus) throws Exception
	{
		for (long end = System.currentTimeMillis() + 5000; getInt("bonus") != bonus; Thread.sleep(5))
		{
			assertTrue("match state " + bonus + " not reached", System.currentTimeMillis() < end);
		}
	}

	/**
	 * Plays the match to its end and leaves its result. A match lasts levelTable[levelIndex][1]
	 * ms (a minute) of play; its clock, matchTime, is moved close to that end so the test does
	 * not wait a minute. The frame loop adds to matchTime as well, so the move is repeated until
	 * the match has ended.
	 */
	private static void finishMatch() throws Exception
	{
		int length = ((int[][]) MenuJobsTest.getStatic("levelTable"))[getInt("levelIndex")][1];
		for (long end = System.currentTimeMillis() + 5000; getInt("bonus") < 5; Thread.sleep(5))
		{
			assertTrue("the match did not end", System.currentTimeMillis() < end);
			if (getInt("bonus") == 3 && getInt("matchTime") < length - 500)
			{
				MenuJobsTest.setStatic("matchTime", new Integer(length - 100));
			}
		}
		// The left soft key leaves the result; a key that arrives while the end sequence changes
		// step is dropped, so it is pressed until the standings load.
		while (state() == 40 && reg()[13] == 0)
		{
			press(MenuJobsTest.LEFT_SOFTKEY);
		}
	}

	private static void invoke(String name, Object[] stateData) throws Exception
	{
		Method method = GameScreen.class.getDeclaredMethod(name, new Class[]{Object[].class});
		method.setAccessible(true);
		method.invoke(null, new Object[]{stateData});
	}

	/**
	 * Runs setUp on a new context with the running game's fonts; returns that context.
	 */
	private static Object[] load() throws Exception
	{
		Object[] loaded = new Object[14];
		GameScreen.setUp(loaded, null, (Object[]) ctx()[2], (Object[]) MenuJobsTest.getStatic("dialogContext"),
				(Object[]) ctx()[4]);
		return loaded;
	}

	// The record's int fields in record order, and the five roster arrays (array i holds the
	// given roster values plus 10 * i).
	private static final String[] INTS = {"totalScore", "thirdUnlock", "firstUnlock", "secondUnlock", "unlockCount",
			"currentLevel", "unlockedLevel", "roundCounter", "playerChoice", "opponentId", "opponentIndex"};
	private static final String[] ARRAYS = {"roster", "rosterPoints", "rosterResults", "rosterRanking", "rosterOrder"};

	private static void setProgress(int[] ints, int[] roster, boolean flag) throws Exception
	{
		for (int i = 0; i < INTS.length; i++)
		{
			MenuJobsTest.setStatic(INTS[i], new Integer(ints[i]));
		}
		for (int i = 0; i < ARRAYS.length; i++)
		{
			int[] values = new int[roster.length];
			for (int j = 0; j < roster.length; j++)
			{
				values[j] = roster[j] + 10 * i;
			}
			MenuJobsTest.setStatic(ARRAYS[i], values);
		}
		MenuJobsTest.setStatic("inProgress", Boolean.valueOf(flag));
		((boolean[]) MenuJobsTest.getStatic("levelCompleted"))[0] = !flag;
	}

	private static void assertProgress(int[] ints, int[] roster, boolean flag) throws Exception
	{
		for (int i = 0; i < INTS.length; i++)
		{
			assertEquals(INTS[i], ints[i], getInt(INTS[i]));
		}
		for (int i = 0; i < ARRAYS.length; i++)
		{
			int[] values = (int[]) MenuJobsTest.getStatic(ARRAYS[i]);
			assertEquals(ARRAYS[i], roster.length, values.length);
			for (int j = 0; j < roster.length; j++)
			{
				assertEquals(ARRAYS[i], roster[j] + 10 * i, values[j]);
			}
		}
		assertEquals(flag, ((Boolean) MenuJobsTest.getStatic("inProgress")).booleanValue());
		assertEquals(!flag, ((boolean[]) MenuJobsTest.getStatic("levelCompleted"))[0]);
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		file.delete();
	}
}
