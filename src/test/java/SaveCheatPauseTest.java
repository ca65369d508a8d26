/*
 * Runs the save, cheat and interruption paths of a live game, reaching GameScreen's private
 * statics and methods by reflection. Saved progress is written with saveGame and read back with
 * setUp on a new context, also from a cut or altered copy of the record, with the statics zeroed
 * in between so checked values come only from the record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.Config;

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

	private File home;

	/**
	 * Stops the MIDlet before deleting its record files; JUnit then runs the inherited stop too,
	 * which finds the MIDlet destroyed and clears progress again.
	 */
	@After
	public void deleteRecords() throws Exception
	{
		stop();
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
		// user.home is swapped only while MicroEmulator resolves its config folder; a folder fixed
		// by an earlier test lies outside home and fails the assertion.
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		File folder = Config.getConfigPath();
		System.setProperty("user.home", userHome);
		assertTrue("MicroEmulator's config folder was fixed before this test: " + folder,
				folder.getPath().startsWith(home.getPath()));

		startAtMainMenu(new String[]{"--rms", "file"});
		enterTournament(0);
		startMatch();
		finishMatch(2000, 1000);
		press(FIRE);
		await(23);
		assertEquals(1, integer("roundCounter"));
		// The pairings' group load saved the new round.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(GameScreen.loadRecord("gamedata")));
		// HEADER is 3 + 4 + 1 + 16 = 24 bytes; currentLevel and unlockedLevel take 8 more, so the
		// int at byte 32 is roundCounter.
		record.skipBytes(HEADER + 4 + 4);
		assertEquals("roundCounter", 1, record.readInt());

		// The live arrays are kept and the statics blanked, so after the restart the roster
		// matches only if it is loaded from the record.
		int[] roster = (int[]) field("roster");
		int[] points = (int[]) field("rosterPoints");
		int[] results = (int[]) field("rosterResults");
		stop();
		assertTrue(destroyed());
		setField("roundCounter", new Integer(0));
		setField("roster", new int[0]);
		setField("rosterPoints", new int[0]);
		setField("rosterResults", new int[0]);

		startAtMainMenu(new String[]{"--rms", "file"});
		choose(2);
		await(20);
		choose(0);
		await(23);
		assertEquals("Round 2/3", text(menu(), 0));
		assertArrayEquals(roster, (int[]) field("roster"));
		assertArrayEquals(points, (int[]) field("rosterPoints"));
		assertArrayEquals(results, (int[]) field("rosterResults"));
	}

	@Test
	public void setUpReadsBackWhatSaveGameWrites() throws Exception
	{
		startAtMainMenu();
		// saveGame reads the flags from slot 13; only flag 0 is set, so the load must give 0 true
		// and 1 false.
		Object[] saved = new Object[14];
		saved[13] = new boolean[13];
		((boolean[]) saved[13])[0] = true;
		// Distinct values (roster {22, 23}) expose a field read into the wrong static; the zeros
		// that follow leave only the record as a source.
		setProgress(new int[]{11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21}, new int[]{22, 23}, true);
		invoke("saveGame", saved);
		setProgress(new int[11], new int[0], false);

		Object[] loaded = load();
		assertTrue(((boolean[]) loaded[13])[0]);
		assertFalse(((boolean[]) loaded[13])[1]);
		assertProgress(new int[]{11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21}, new int[]{22, 23}, true);

		// A record cut inside an int: the fields before it are read, the rest keep their values.
		byte[] record = GameScreen.loadRecord("gamedata");
		// 38 bytes: the header, then currentLevel, unlockedLevel, roundCounter and 2 bytes of
		// playerChoice; ints 11 to 18 load, the last three stay 0, the roster stays empty.
		byte[] cut = new byte[HEADER + 4 * 3 + 2];
		System.arraycopy(record, 0, cut, 0, cut.length);
		GameScreen.saveRecord("gamedata", cut, 1);
		setProgress(new int[11], new int[0], false);
		load();
		assertProgress(new int[]{11, 12, 13, 14, 15, 16, 17, 18, 0, 0, 0}, new int[0], true);

		// A negative roster size: the same, though the error is not an IOException.
		record[HEADER + 4 * 6] = -1;
		// On the full record, a high byte of -1 at offset 48 makes the roster size after the
		// eleven ints negative: every int loads, no array does.
		GameScreen.saveRecord("gamedata", record, 1);
		setProgress(new int[11], new int[0], false);
		load();
		assertProgress(new int[]{11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21}, new int[0], true);
	}

	@Test
	public void cheatCodeTurnsSavingOffUnlocksLevelsAndKey0WinsTheMatch() throws Exception
	{
		File jad = jad("DCHOC-16: 1\n");
		startAtMainMenu(new String[]{"--rms", "memory", "--propertiesjad", jad.getPath()});
		typeCheat();
		Object[] popup = (Object[]) ctx()[12];
		assertNotNull(popup);
		assertEquals(GameScreen.decodeString(40), text(popup, 0));
		assertTrue(flags()[7]);
		assertEquals(integer("levelCount") - 1, integer("unlockedLevel"));
		// With flag 7 set, saveGame on the live context must leave the record still loading as
		// null.
		GameScreen.saveRecord("gamedata", null, 1);
		invoke("saveGame", ctx());
		assertNull(GameScreen.loadRecord("gamedata"));

		enterTournament(0);
		startMatch();
		press('0');
		awaitPhase(4);
		int[] scores = (int[]) field("scores");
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
		assertEquals(0, integer("unlockedLevel"));
	}

	@Test
	public void hideNotifyPausesAndShowNotifyOpensThePauseMenu() throws Exception
	{
		startAtMainMenu();
		enterTournament(0);
		startMatch();
		GameScreen screen = (GameScreen) Display.getDisplay(GameMidlet.app).getCurrent();
		// ctx()[5][0] holds the held keys; a press without release leaves 2 there after two
		// frames.
		int[] keys = (int[]) ((Object[]) ctx()[5])[0];
		screen.keyPressed(RIGHT);
		frames(2);
		assertEquals(2, keys[0]);

		screen.hideNotify();
		assertEquals(0, keys[0]);
		assertEquals(-1, integer("pressedKeyIndex"));
		// The first 100 ms lets a running frame end; elapsedTime then staying put shows the frame
		// loop itself is paused.
		Thread.sleep(100);
		long time = GameScreen.elapsedTime;
		Thread.sleep(200);
		assertEquals(time, GameScreen.elapsedTime);

		screen.showNotify();
		await(9);
		assertEquals(40, previous());
	}

	// ---- Helpers ----

	private static void typeCheat() throws Exception
	{
		for (int i = 0; i < CHEAT.length; i++)
		{
			press(CHEAT[i]);
		}
	}

	private static void invoke(String name, Object[] stateData) throws Exception
	{
		// Wrapping stateData in another array makes invoke pass it as the one Object[] argument
		// instead of spreading its slots.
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
		GameScreen.setUp(loaded, null, (Object[]) ctx()[2], (Object[]) field("titleFont"),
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
			setField(INTS[i], new Integer(ints[i]));
		}
		for (int i = 0; i < ARRAYS.length; i++)
		{
			// For roster {22, 23}, rosterResults (i = 2) gets {42, 43}.
			int[] values = new int[roster.length];
			for (int j = 0; j < roster.length; j++)
			{
				values[j] = roster[j] + 10 * i;
			}
			setField(ARRAYS[i], values);
		}
		setField("inProgress", Boolean.valueOf(flag));
		((boolean[]) field("levelCompleted"))[0] = !flag;
	}

	private static void assertProgress(int[] ints, int[] roster, boolean flag) throws Exception
	{
		for (int i = 0; i < INTS.length; i++)
		{
			assertEquals(INTS[i], ints[i], integer(INTS[i]));
		}
		for (int i = 0; i < ARRAYS.length; i++)
		{
			int[] values = (int[]) field(ARRAYS[i]);
			assertEquals(ARRAYS[i], roster.length, values.length);
			for (int j = 0; j < roster.length; j++)
			{
				assertEquals(ARRAYS[i], roster[j] + 10 * i, values[j]);
			}
		}
		assertEquals(flag, ((Boolean) field("inProgress")).booleanValue());
		assertEquals(!flag, ((boolean[]) field("levelCompleted"))[0]);
	}

	private static void delete(File file)
	{
		// listFiles gives null for a plain file, ending the recursion; children go first, since a
		// folder must be empty to delete.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		file.delete();
	}
}
