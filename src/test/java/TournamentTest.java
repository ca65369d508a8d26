import javax.microedition.lcdui.Display;

import org.junit.Before;

import static org.junit.Assert.assertTrue;

/**
 * Plays the tournament like a player: Play, a competitor, the pairings, the match and the screens
 * after it. GameScreen's statics outlive an emulator restart, so every test starts with the
 * progress reset through the options menu.
 */
public abstract class TournamentTest extends GameTest
{
	static final int LEFT_SOFTKEY = -6;
	static final int UP = -1;

	@Before
	public void startWithoutProgress() throws Exception
	{
		startAtMainMenu();
		// Options, Reset progress, Yes (command 11), back to the main menu.
		choose(7);
		await(3);
		choose(5);
		await(16);
		choose(0);
		await(3);
		press(RIGHT_SOFTKEY);
		await(0);
	}

	/**
	 * From the main menu: Play, then a competitor (menu item 0..3); ends on the pairings.
	 */
	static void enterTournament(int competitor) throws Exception
	{
		choose(2);
		await(15);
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
		// Arranges the catches and skips to 100 ms before the time is up instead of waiting 60 s.
		int[] scores = (int[]) field("scores");
		scores[0] = mine;
		scores[1] = theirs;
		setField("matchTime", new Integer(levelRow()[1] - 100));
		// Time is up (phase 4); its 1.5 s pause is skipped too.
		awaitPhase(4);
		setField("stateTimer", new Integer(1));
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
		return ((Integer) field("bonus")).intValue();
	}

	static void awaitPhase(int phase) throws Exception
	{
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
		String[] lines = ((String[][]) menu()[19])[i];
		if (((String[]) menu()[4])[i] != null || lines == null)
		{
			return ((String[]) menu()[4])[i];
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
}
