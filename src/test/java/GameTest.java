import java.io.File;
import java.io.FileWriter;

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

	static final int UP = -1;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int LEFT_SOFTKEY = -6;

	/**
	 * Starts a new emulator with the game; record stores are kept in memory only.
	 */
	static void start() throws Exception
	{
		start(new String[]{"--rms", "memory"});
	}

	/**
	 * Starts a new emulator with the game and these emulator options (given before the MIDlet).
	 */
	static void start(String[] options) throws Exception
	{
		// Clearing the instance makes startApp build the state machine and context again.
		GameMidlet.instance = null;
		// A new canvas too: the old one stays bound to the previous emulator's display until the
		// new display takes it, and a first frame's repaint in that window waits forever.
		java.lang.reflect.Field canvas = GameScreen.class.getDeclaredField("instance");
		canvas.setAccessible(true);
		canvas.set(null, null);
		String[] args = new String[options.length + 2];
		// Emulator options go between this flag and the MIDlet class name.
		args[0] = "--usesystemclassloader";
		System.arraycopy(options, 0, args, 1, options.length);
		args[args.length - 1] = "GameMidlet";
		Headless.main(args);
	}

	/**
	 * Starts the game and answers the start-up screens: skips the text screen and turns sound off.
	 */
	static void startAtMainMenu() throws Exception
	{
		startAtMainMenu(new String[]{"--rms", "memory"});
	}

	static void startAtMainMenu(String[] options) throws Exception
	{
		start(options);
		// State 33 is the text screen, 5 the sound question (item 1 answers No), 0 the main menu.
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
		// The wait ends after about 1 s even if the MIDlet is still alive; progress is cleared
		// either way.
		GameMidlet.instance.exitRequested = true;
		for (int i = 0; i < 100 && !destroyed(); i++)
		{
			Thread.sleep(10);
		}
		clearProgress();
	}

	static boolean destroyed()
	{
		// A MIDlet with no context left has been destroyed.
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
		// Register 0 is the state, 7 the history depth; 13 is nonzero while a transition runs.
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
		// os() is null until startApp has built the state machine. The frame waited for afterwards
		// lets the new state run once.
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
			// A change of elapsedTime marks a new frame. The 2 s limit covers all n frames
			// together.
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
		// The first frame may have started before the key arrived; once a second starts, a whole
		// frame has run after it.
		frames(2);
	}

	/**
	 * Moves down the current menu to an item and selects it.
	 */
	static void choose(int item) throws Exception
	{
		// Only moves down: the item must be reached within 16 presses or the assertion fails.
		for (int i = 0; i < 16 && selected() != item; i++)
		{
			press(DOWN);
		}
		assertEquals(item, selected());
		press(FIRE);
	}

	/**
	 * From the main menu: Play, then a new tournament; ends on the competitor choice.
	 */
	static void newTournament() throws Exception
	{
		choose(2);
		await(20);
		choose(1);
		await(15);
	}

	/**
	 * From the main menu: a new tournament with a competitor (menu item 0..3); ends on the
	 * pairings.
	 */
	static void enterTournament(int competitor) throws Exception
	{
		newTournament();
		choose(competitor);
		await(23);
	}

	/**
	 * From the pairings: the Start soft key; returns once the match is running (phase 3).
	 */
	static void startMatch() throws Exception
	{
		press(LEFT_SOFTKEY);
		await(40);
		awaitPhase(3);
	}

	/**
	 * Ends the running match with these catches and leaves it with its Continue soft key; ends
	 * on the standings. Catches are multiples of ten, as the match rounds them.
	 */
	static void finishMatch(int mine, int theirs) throws Exception
	{
		endMatch(mine, theirs);
		press(LEFT_SOFTKEY);
		await(25);
	}

	/**
	 * Ends the running match with these catches; returns when its result is shown (phase 5),
	 * with the Continue soft key.
	 */
	static void endMatch(int mine, int theirs) throws Exception
	{
		// Arranges the catches and leaves 100 ms on the clock instead of waiting 60 s.
		int[] scores = (int[]) field("scores");
		scores[0] = mine;
		scores[1] = theirs;
		// The field holds an Integer, so the value is boxed.
		setField("clockTime", new Integer(100));
		// Time is up (phase 4); its soft key skips the pause.
		awaitPhase(4);
		press(LEFT_SOFTKEY);
		awaitPhase(5);
	}

	/**
	 * Waits until the game has left state s and the transition is over.
	 */
	static void awaitLeaving(int s) throws Exception
	{
		for (long end = System.currentTimeMillis() + 5000; state() == s || reg()[13] != 0; Thread.sleep(5))
		{
			assertTrue("state " + s + " not left", System.currentTimeMillis() < end);
		}
		frames(1);
	}

	/** The phase of the match: 1 start, 3 play, 4 time up, 5 result, 7 result shown. */
	static int phase() throws Exception
	{
		return ((Integer) field("matchState")).intValue();
	}

	static void awaitPhase(int phase) throws Exception
	{
		// Polls once per frame, not on a timer.
		for (long end = System.currentTimeMillis() + 5000; phase() != phase; frames(1))
		{
			assertTrue("match phase " + phase + " not reached", System.currentTimeMillis() < end);
		}
	}

	/** The level table row of the current round. */
	static int[] levelRow() throws Exception
	{
		return ((int[][]) field("levelTable"))[integer("levelIndex")];
	}

	/** A static field of GameScreen, private ones included. */
	static Object field(String name) throws Exception
	{
		java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void setField(String name, Object value) throws Exception
	{
		java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static int[] ints(String name) throws Exception
	{
		return (int[]) field(name);
	}

	static int integer(String name) throws Exception
	{
		return ((Integer) field(name)).intValue();
	}

	/** The text of item i of the current menu; layout moves it into wrapped lines. */
	static String item(int i) throws Exception
	{
		return text(menu(), i);
	}

	/** The text of row i of a widget: a laid out row keeps it as wrapped lines. */
	static String text(Object[] widget, int i)
	{
		String[] lines = ((String[][]) widget[19])[i];
		// A row whose raw text is still set, or that has no lines, returns the raw text, which can
		// be null for a hidden item.
		if (((String[]) widget[4])[i] != null || lines == null)
		{
			return ((String[]) widget[4])[i];
		}
		StringBuffer text = new StringBuffer(lines[0]);
		for (int k = 1; k < lines.length; k++)
		{
			text.append(' ').append(lines[k]);
		}
		return text.toString();
	}


	/**
	 * From the standings: arranged by reflection, the round just played counts as the last one
	 * (instead of playing the earlier rounds); Continue then leads to the final placing.
	 */
	static void skipToFinal() throws Exception
	{
		// With 3 rounds in the level the counter becomes 2, the last round.
		setField("roundCounter", new Integer(ints("roundsPerLevel")[integer("currentLevel")] - 1));
		press(LEFT_SOFTKEY);
		await(26);
	}

	/** The shown name of roster slot i. */
	static String name(int slot) throws Exception
	{
		return GameScreen.decodeString(ints("nameTextIds")[ints("roster")[slot]]);
	}

	static GameScreen screen()
	{
		return (GameScreen) Display.getDisplay(GameMidlet.app).getCurrent();
	}

	/**
	 * A temporary JAD file holding the given property lines.
	 */
	static File jad(String properties) throws Exception
	{
		File file = File.createTempFile("game", ".jad");
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		// The JAD needs the MIDlet name, version and vendor; the given lines follow them.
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
			setField(ints[i], new Integer(0));
		}
		String[] arrays = {"roster", "rosterPoints", "rosterResults", "rosterRanking", "rosterOrder"};
		for (int i = 0; i < arrays.length; i++)
		{
			// Empty arrays, not null, as an empty roster.
			setField(arrays[i], new int[0]);
		}
		setField("inProgress", Boolean.FALSE);
		// A new array, so every level reads as not completed.
		setField("levelCompleted", new boolean[integer("levelCount")]);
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
}
