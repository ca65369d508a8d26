import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The catch follows play: fish bite a hook in the water, a strike hooks them and reeling in lands
 * them. The hook is the first point of the player's line; fish are GameScreen.actors.
 */
public class ScoringTest extends TournamentTest
{
	@Before
	public void startMatchWithOneFish() throws Exception
	{
		enterTournament(0);
		startMatch();
		// Arranged: the opponent never casts and every fish but the first is out of the water, so
		// only that fish and the player's hook take part.
		((int[]) racer(1)[7])[20] = -1000000;
		Object[] actors = (Object[]) field("actors");
		for (int i = 1; i < actors.length; i++)
		{
			fish(i)[0] = 7;
		}
	}

	@Test
	public void landedFishAddsItsSizeToThePlayersCatch() throws Exception
	{
		int[] rod = (int[]) racer(0)[7];
		int[] scores = ints("scores");
		assertEquals(1, rod[16]);
		// Fire casts from the rod tip; the hook flies and drops into the water.
		press(FIRE);
		assertEquals(0, rod[16]);
		for (long end = System.currentTimeMillis() + 10000; hookY() < ints("groundProfile")[2]; frames(1))
		{
			assertTrue("the hook did not reach the water", System.currentTimeMillis() < end);
		}
		// The fish, put on the hook, bites at random within a few seconds.
		int[] fish = fish(0);
		int size = fish[1];
		for (long end = System.currentTimeMillis() + 10000; fish[0] != 5; frames(1))
		{
			assertTrue("no bite", System.currentTimeMillis() < end);
			fish[5] = hookX();
			fish[8] = hookY();
		}
		assertEquals(0, fish[28]);
		press(FIRE);
		assertEquals(6, fish[0]);
		assertEquals(0, scores[0]);
		// Hooked, it hangs at the hook, turned along the line.
		for (long end = System.currentTimeMillis() + 2000; fish[15] == 0; frames(1))
		{
			assertTrue("the hooked fish is not turned", System.currentTimeMillis() < end);
		}
		// Holding up reels the line in; the landed fish counts its size.
		screen().keyPressed(UP);
		for (long end = System.currentTimeMillis() + 10000; rod[16] != 1; frames(1))
		{
			assertTrue("the line was not reeled in", System.currentTimeMillis() < end);
		}
		screen().keyReleased(UP);
		frames(2);
		assertEquals(size, scores[0]);
		assertEquals(7, fish[0]);
	}

	@Test
	public void hookThatIsNeverCastCatchesNothing() throws Exception
	{
		int[] fish = fish(0);
		// The fish stays at the hook, which hangs at the rod tip, for two seconds of play (a cast
		// hook gets a bite in that time more often than not).
		for (int i = 0; i < 50; i++)
		{
			fish[5] = hookX();
			fish[8] = hookY();
			frames(1);
		}
		assertEquals(0, fish[0]);
		setField("barWidth", new Integer(100));
		awaitPhase(4);
		assertEquals(0, ints("scores")[0]);
	}

	@Test
	public void aTapTiltsTheRodOneStep() throws Exception
	{
		int[] rod = (int[]) racer(0)[7];
		int angle = rod[4];
		// press() releases the key before the next step: only the tap is left to act.
		press(LEFT);
		assertEquals(angle - 1, rod[4]);
		press(RIGHT);
		assertEquals(angle, rod[4]);
	}

	@Test
	public void theClockStartsFullRunsDownAndEndsTheMatchAtZero() throws Exception
	{
		int time = integer("barWidth");
		assertTrue(time > levelRow()[1] - 1000);
		assertTrue(((String[]) field("hudLabels"))[1].endsWith(" 60"));
		frames(5);
		assertTrue(integer("barWidth") < time);
		setField("barWidth", new Integer(50));
		awaitPhase(4);
		assertEquals(0, integer("barWidth"));
	}

	static Object[] racer(int index) throws Exception
	{
		return (Object[]) ((Object[]) field("actorTable"))[index];
	}

	static int[] fish(int index) throws Exception
	{
		return (int[]) ((Object[]) ((Object[]) field("actors"))[index])[1];
	}

	static int hookX() throws Exception
	{
		return ((PhysicsWorld) field("physics")).pointX[((int[]) racer(0)[5])[0]] >> 18;
	}

	static int hookY() throws Exception
	{
		return ((PhysicsWorld) field("physics")).pointY[((int[]) racer(0)[5])[0]] >> 18;
	}
}
