import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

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
		assertEquals(depth + 1, depth());
		press(RIGHT_SOFTKEY);
		await(0);
		assertEquals(depth, depth());
	}

	@Test
	public void playWithoutTournamentPassesConditionToCompetitorChoice() throws Exception
	{
		int depth = depth();
		choose(2);
		await(15);
		// The condition is not kept in the history: back leads to the main menu.
		assertEquals(depth + 1, depth());
		assertEquals(0, ((short[]) os()[11])[depth]);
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
