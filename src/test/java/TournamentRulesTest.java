import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the tournament rests on: the roster, the pairings of each round and the order of the
 * standings.
 */
public class TournamentRulesTest extends TournamentTest
{
	@Test
	public void rosterHoldsDistinctEntrantsWithTheChosenCompetitorFirst() throws Exception
	{
		newTournament();
		String chosen = item(3);
		choose(3);
		await(23);
		int[] roster = ints("roster");
		assertEquals(4, roster.length);
		// Choice 3 in the menu becomes entrant 3, put in the player's slot 0.
		assertEquals(3, roster[0]);
		// Entrant ids are taken as 0 to 15; a larger one fails with an index error.
		boolean[] taken = new boolean[16];
		for (int slot = 0; slot < roster.length; slot++)
		{
			assertFalse("entrant " + roster[slot] + " twice", taken[roster[slot]]);
			taken[roster[slot]] = true;
		}
		// The player's entrant carries the name the choice menu showed.
		assertEquals(chosen, name(0));
	}

	@Test
	public void everyEntrantMeetsEveryOtherOncePerLevel() throws Exception
	{
		// The schedule of every level the tables size: each round pairs all entrants, the
		// player's match first, and over the rounds every pair meets exactly once.
		int[][][] schedule = (int[][][]) field("orderTable");
		int[] sizes = ints("rosterSizes");
		assertEquals(sizes.length, integer("levelCount"));
		for (int level = 0; level < sizes.length; level++)
		{
			int entrants = sizes[level];
			assertEquals(entrants - 1, ints("roundsPerLevel")[level]);
			assertEquals(entrants - 1, schedule[level].length);
			boolean[][] met = new boolean[entrants][entrants];
			for (int round = 0; round < entrants - 1; round++)
			{
				int[] pairs = schedule[level][round];
				assertEquals(entrants, pairs.length);
				// The player's pair always leads each round.
				assertEquals(0, pairs[0]);
				boolean[] playing = new boolean[entrants];
				// Pairs are consecutive elements, so every roster size must be even.
				for (int k = 0; k < entrants; k += 2)
				{
					int a = pairs[k];
					int b = pairs[k + 1];
					// Fails on an entrant playing twice in a round, a pair meeting again or an
					// entrant paired with itself.
					assertFalse(playing[a] || playing[b] || met[a][b] || a == b);
					playing[a] = playing[b] = met[a][b] = met[b][a] = true;
				}
			}
		}
	}

	@Test
	public void standingsRankByWinsThenByCatch() throws Exception
	{
		enterTournament(0);
		int[] order = ints("rosterOrder");
		int opponent = order[1];
		int a = order[2];
		int b = order[3];
		startMatch();
		endMatch(0, 0);
		// Arranged before the game plays out the other match (a against b, a catch of 6 to 8 kg
		// each): more wins for a and b, far bigger catches for the player and the opponent.
		int[] wins = ints("rosterPoints");
		int[] catches = ints("rosterResults");
		// Wins and catches are indexed by entrant id, not by roster slot.
		wins[0] = wins[opponent] = 1;
		wins[a] = wins[b] = 3;
		catches[0] = 90000;
		catches[opponent] = 100000;
		catches[a] = catches[b] = 0;
		press(LEFT_SOFTKEY);
		await(25);
		int[] ranking = ints("rosterRanking");
		// More wins rank first, whatever the catch.
		assertTrue(ranking[0] == a && ranking[1] == b || ranking[0] == b && ranking[1] == a);
		int first = ranking[0];
		int second = ranking[1];
		// After the other match a and b may tie on wins; the catch then orders them.
		assertTrue(wins[first] > wins[second] || wins[first] == wins[second] && catches[first] >= catches[second]);
		// Equal wins: the bigger catch ranks first.
		assertEquals(opponent, ranking[2]);
		assertEquals(0, ranking[3]);
	}
}
