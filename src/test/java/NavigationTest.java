import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class NavigationTest extends GameTest
{
	@Before
	public void setUp() throws Exception
	{
		startAtMainMenu();
	}

	@Test
	public void backFromSubmenuRestoresMainMenuAndHistory() throws Exception
	{
		int depth = depth();
		choose(7);
		await(3);
		// Opening a submenu pushes one history level; Back pops it.
		assertEquals(depth + 1, depth());
		press(RIGHT_SOFTKEY);
		await(0);
		assertEquals(depth, depth());
	}

	@Test
	public void playMenuContinuesTheTournamentOrStartsANewOne() throws Exception
	{
		// No tournament: Play offers only a new one, at the competitor choice.
		choose(2);
		await(20);
		assertNull(item(0));
		assertEquals("New tournament", item(1));
		choose(1);
		await(15);
		choose(0);
		await(23);
		// Round 1 won, then the match of round 2 quit from the pause menu.
		startMatch();
		finishMatch(1000, 0);
		// From the standings (25) Continue leads to the pairings of round 2.
		press(LEFT_SOFTKEY);
		await(23);
		startAndQuitMatch();
		// Item 0 continues at the pairings of the round reached.
		choose(2);
		await(20);
		assertEquals("Continue", item(0));
		choose(0);
		await(23);
		assertEquals("Round 2/3", item(0));
		// The win of round 1 is kept after the match was quit.
		assertEquals(1, ints("rosterPoints")[0]);
		// Item 1 starts a new tournament: the competitor choice, then round 1 with no wins.
		startAndQuitMatch();
		enterTournament(0);
		assertEquals("Round 1/3", item(0));
		assertEquals(0, ints("rosterPoints")[0]);
	}

	private static void startAndQuitMatch() throws Exception
	{
		startMatch();
		press(RIGHT_SOFTKEY);
		// The right soft key pauses the match (state 9); pause item 6 quits to the main menu.
		await(9);
		choose(6);
		await(0);
	}

	@Test
	public void commandsWithoutTargetLeaveTheState() throws Exception
	{
		choose(7);
		await(3);
		int depth = depth();
		// The sound choice runs command 23, which has no target.
		press(FIRE);
		assertEquals(1, ((int[]) menu()[17])[0]);
		assertEquals(3, state());
		assertEquals(depth, depth());
	}
}
