/*
 * Plays the start-up screens, the intro text (state 33) and then the sound question (state 5),
 * into the main menu (state 0), checking at each step which state came before, then quits through
 * item 14.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LifecycleTest extends GameTest
{
	@Test
	public void startUpShowsIntroTextAndSoundQuestionThenMainMenu() throws Exception
	{
		start();
		await(33);
		assertEquals(32, previous());
		press(FIRE);
		await(5);
		assertEquals(33, previous());
		choose(1);
		await(0);
		assertEquals(5, previous());
		// The menu's labels are read from the built data files.
		assertEquals("Exit", ((String[][]) menu()[19])[14][0]);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		startAtMainMenu();
		choose(14);
		await(47);
		assertTrue(destroyed());
	}
}
