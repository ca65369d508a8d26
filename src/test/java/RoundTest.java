import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RoundTest extends TournamentTest
{
	@Test
	public void roundIsPlayedFromMainMenuToStandings() throws Exception
	{
		enterTournament(2);
		int opponent = integer("opponentIndex");
		startMatch();
		finishMatch(2500, 1200);
		assertEquals(40, previous());

		// The player's match: a win and the catch for the player, the catch for the opponent.
		int[] wins = ints("rosterPoints");
		int[] catches = ints("rosterResults");
		assertEquals(1, wins[0]);
		assertEquals(2500, catches[0]);
		assertEquals(0, wins[opponent]);
		assertEquals(1200, catches[opponent]);
		// The other match is played out by the game: a catch each, a win for the bigger one.
		int[] order = ints("rosterOrder");
		// The player's pairing takes order[0] and order[1]; the other match is order[2] against
		// order[3].
		int a = order[2];
		int b = order[3];
		assertTrue(catches[a] > 0 && catches[b] > 0);
		assertEquals(catches[a] > catches[b] ? 1 : 0, wins[a]);
		assertEquals(catches[b] > catches[a] ? 1 : 0, wins[b]);

		// The standings of round 1 list every entrant by rank with wins and catch.
		assertEquals(0, integer("roundCounter"));
		assertEquals("Round 1/3", item(0));
		int[] ranking = ints("rosterRanking");
		for (int place = 0; place < ranking.length; place++)
		{
			int slot = ranking[place];
			// After two leading rows each entrant takes four: rank and name at 2 + 4p, wins at 3 +
			// 4p, catch at 4 + 4p.
			assertEquals((place + 1) + " - " + name(slot) + ",", item(2 + 4 * place));
			assertEquals(" Wins " + wins[slot] + ",", item(3 + 4 * place));
		}
		// The player's catch of 2500 shows as 2.50 kg; only the winner of the other match can be
		// ahead of the player (one win each, a catch of 6 kg or more).
		int place = wins[a] + wins[b];
		// 0 on a draw in the other match, 1 when it has a winner.
		assertEquals(0, ranking[place]);
		assertEquals(" Catch 2.50 kg", item(4 + 4 * place));
	}
}
