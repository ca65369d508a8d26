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
		((int[]) rod(1)[7])[20] = -1000000;
		Object[] actors = (Object[]) field("actors");
		for (int i = 1; i < actors.length; i++)
		{
			fish(i)[0] = 7;
		}
	}

	@Test
	public void landedFishAddsItsSizeToThePlayersCatch() throws Exception
	{
		int[] scores = ints("scores");
		int[] fish = strikeFirstFish();
		int size = fish[1];
		assertEquals(0, scores[0]);
		// Hooked, it hangs at the hook, turned along the line.
		for (long end = System.currentTimeMillis() + 2000; fish[15] == 0; frames(1))
		{
			assertTrue("the hooked fish is not turned", System.currentTimeMillis() < end);
		}
		// Holding up reels the line in; the landed fish counts its size.
		reelIn();
		assertEquals(size, scores[0]);
		// A landed fish ends in state 7, the same state the setup gives fish that are out of the
		// water.
		assertEquals(7, fish[0]);
	}

	@Test
	public void aSecondBiteDoesNotFreeAHookedFish() throws Exception
	{
		int[] hooked = strikeFirstFish();
		// A second fish stays at the hook for 4.5 s, less than the 6 s the player's fish stays on.
		int[] other = fish(1);
		// State 0 puts this fish back in play; hookThatIsNeverCast shows a fish that has not
		// bitten stays at 0.
		other[0] = 0;
		for (long end = System.currentTimeMillis() + 4500; System.currentTimeMillis() < end; frames(1))
		{
			other[5] = hookX();
			other[8] = hookY();
		}
		assertEquals(6, hooked[0]);
		assertEquals(0, other[0]);
	}

	@Test
	public void aCastAtEitherEndOfTheTiltComesDownInTheWaterAheadOfTheRodTip() throws Exception
	{
		int[] rod = (int[]) rod(0)[7];
		PhysicsWorld physics = (PhysicsWorld) field("physics");
		// Left taps tilt the rod fully back, then right taps fully forward.
		for (int key = LEFT; key >= RIGHT; key--)
		{
			for (int i = 0; i < 40; i++)
			{
				press(key);
			}
			// Physics points are fixed point: shifting right by 18 drops the fraction, so 5 << 18
			// gives 5.
			int tip = physics.pointX[rod[8]] >> 18;
			press(FIRE);
			awaitHookInWater();
			assertTrue(hookX() > tip);
			// drawn at half scale, within the view
			int drawnX = (hookX() - integer("cameraX")) * 50 / 100;
			assertTrue(drawnX > 0 && drawnX < ((GameScreen) field("instance")).getWidth());
			reelIn();
		}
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
		// A short clock brings the end of the match (phase 4) without playing out the full time.
		setField("clockTime", new Integer(100));
		awaitPhase(4);
		assertEquals(0, ints("scores")[0]);
	}

	@Test
	public void aTapTiltsTheRodOneStep() throws Exception
	{
		int[] rod = (int[]) rod(0)[7];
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
		int time = integer("clockTime");
		// Allows up to 1000 below the level's full time for the frames already played since the
		// start.
		assertTrue(time > levelRow()[1] - 1000);
		assertTrue(((String[]) field("hudLabels"))[1].endsWith(" 60"));
		frames(5);
		assertTrue(integer("clockTime") < time);
		setField("clockTime", new Integer(50));
		awaitPhase(4);
		assertEquals(0, integer("clockTime"));
	}

	/**
	 * Casts, keeps the first fish at the hook in the water until it bites and strikes: returns
	 * the fish, hooked.
	 */
	static int[] strikeFirstFish() throws Exception
	{
		int[] rod = (int[]) rod(0)[7];
		// rod[16] is 1 while the line is reeled in and 0 after a cast; reelIn waits for it to
		// return to 1.
		assertEquals(1, rod[16]);
		press(FIRE);
		assertEquals(0, rod[16]);
		awaitHookInWater();
		// The fish, put on the hook, bites at random within a few seconds.
		int[] fish = fish(0);
		for (long end = System.currentTimeMillis() + 10000; fish[0] != 5; frames(1))
		{
			assertTrue("no bite", System.currentTimeMillis() < end);
			fish[5] = hookX();
			fish[8] = hookY();
		}
		assertEquals(0, fish[28]);
		press(FIRE);
		// State 5 was the bite; state 6 is hooked, the state aSecondBiteDoesNotFreeAHookedFish
		// checks.
		assertEquals(6, fish[0]);
		return fish;
	}

	/**
	 * Waits until the cast hook has come down in the water.
	 */
	static void awaitHookInWater() throws Exception
	{
		// The hook counts as in the water once its y reaches groundProfile[2]; y grows as the hook
		// comes down.
		for (long end = System.currentTimeMillis() + 10000; hookY() < ints("groundProfile")[2]; frames(1))
		{
			assertTrue("the hook did not reach the water", System.currentTimeMillis() < end);
		}
	}

	/**
	 * Holds up until the line is reeled in to the rod.
	 */
	static void reelIn() throws Exception
	{
		int[] rod = (int[]) rod(0)[7];
		screen().keyPressed(UP);
		// Every wait has a 10 s limit so a stuck game fails an assertion instead of hanging the
		// test.
		for (long end = System.currentTimeMillis() + 10000; rod[16] != 1; frames(1))
		{
			assertTrue("the line was not reeled in", System.currentTimeMillis() < end);
		}
		screen().keyReleased(UP);
		// Two more frames let the release take effect before the caller goes on.
		frames(2);
	}

	static Object[] rod(int index) throws Exception
	{
		return (Object[]) ((Object[]) field("actorTable"))[index];
	}

	static int[] fish(int index) throws Exception
	{
		return (int[]) ((Object[]) ((Object[]) field("actors"))[index])[1];
	}

	static int hookX() throws Exception
	{
		return ((PhysicsWorld) field("physics")).pointX[((int[]) rod(0)[5])[0]] >> 18;
	}

	static int hookY() throws Exception
	{
		return ((PhysicsWorld) field("physics")).pointY[((int[]) rod(0)[5])[0]] >> 18;
	}
}
