import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * After the last round: the final placing and rating, the upgrades and the next level.
 */
public class TournamentEndTest extends TournamentTest
{
	@Test
	public void winningTheTournamentPlacesFirstAndOpensTheNextLevel() throws Exception
	{
		enterTournament(1);
		startMatch();
		finishMatch(9000, 0);
		skipToFinal();
		// Entrant 0 is always the player.
		assertEquals(0, ints("rosterRanking")[0]);
		assertEquals("You placed 1st", item(0));
		assertEquals("Excellent", item(2));
		assertEquals("Wins 1", item(4));
		// Catches are held in grams: 9000 shows as 9.00 kg.
		assertEquals("Catch 9.00 kg", item(5));
		// The last match was won: upgrades are offered; take one, then the stats show.
		press(LEFT_SOFTKEY);
		// State 24 is the upgrade choice, 31 the stats after it and 27 the new-level message.
		await(24);
		choose(0);
		await(31);
		press(LEFT_SOFTKEY);
		// The first win of the level opens the next one, with a one-time message.
		await(27);
		assertEquals(1, integer("unlockedLevel"));
		assertEquals(1, integer("currentLevel"));
		press(LEFT_SOFTKEY);
		await(0);
		// The upgrade (firstUnlock) and the new level (currentLevel, unlockedLevel) are saved.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(GameScreen.loadRecord("gamedata")));
		// Read here, firstUnlock is the int at byte 12, and after two more ints come the ints at
		// bytes 24 and 28.
		record.skipBytes(12);
		assertEquals(1, record.readInt());
		record.skipBytes(8);
		assertEquals(1, record.readInt());
		assertEquals(1, record.readInt());
		// The next tournament is the new level's: its name, ten entrants.
		enterTournament(0);
		assertEquals("Championship", ((String[]) menu()[3])[0]);
		assertEquals(10, ints("roster").length);
	}

	@Test
	public void losingTheTournamentKeepsTheLevel() throws Exception
	{
		enterTournament(1);
		startMatch();
		finishMatch(0, 9000);
		skipToFinal();
		// Both entrants of the other match caught more, so the player is last of four.
		assertEquals(0, ints("rosterRanking")[3]);
		assertEquals("You placed 4th", item(0));
		assertEquals("Poor", item(2));
		// No upgrade after a lost match, no new level: back to the main menu.
		press(LEFT_SOFTKEY);
		await(0);
		assertEquals(0, integer("unlockedLevel"));
		assertEquals(0, integer("currentLevel"));
	}

	@Test
	public void anUpgradeIsTakenOnceAndStrengthensTheNextMatch() throws Exception
	{
		String[] labels = {"Skill", "Power", "Stamina"};
		// Where the player's match stats are: speed from Skill, power from Power, stamina from
		// Stamina.
		int[] stats = {12, 11, 10};
		enterTournament(0);
		startMatch();
		finishMatch(20000, 0);
		skipToFinal();
		press(LEFT_SOFTKEY);
		await(24);
		// The menus after a match repaint on keys again (flag 10 holds only in the match).
		assertFalse(flags()[10]);
		choose(1);
		await(31);
		for (int k = 0; k < 3; k++)
		{
			assertEquals(labels[k] + ": " + (k == 1 ? 1 : 0) + "/1", item(k));
		}
		press(LEFT_SOFTKEY);
		// the first tournament won also opens the next level
		await(27);
		press(LEFT_SOFTKEY);
		await(0);
		enterTournament(0);
		startMatch();
		int[] rod = (int[]) ((Object[]) ((Object[]) field("actorTable"))[0])[7];
		for (int k = 0; k < 3; k++)
		{
			assertEquals(labels[k], k == 1 ? 1 : 0, rod[stats[k]]);
		}
	}

	@Test
	public void noUpgradeIsOfferedOnceAllThreeAreTaken() throws Exception
	{
		// Arranged: the last level is open and all three upgrades are taken.
		setField("unlockedLevel", new Integer(2));
		setField("currentLevel", new Integer(2));
		setField("firstUnlock", new Integer(1));
		setField("secondUnlock", new Integer(1));
		setField("thirdUnlock", new Integer(1));
		// unlockCount is set to 3 so it agrees with the three flags above.
		setField("unlockCount", new Integer(3));
		enterTournament(0);
		startMatch();
		finishMatch(20000, 0);
		skipToFinal();
		press(LEFT_SOFTKEY);
		// Waits for the game to leave state 26; landing on 0 rather than the upgrade menu shows
		// none was offered.
		awaitLeaving(26);
		assertEquals("upgrades offered with none left to take", 0, state());
	}

	@Test
	public void interruptionAfterALostMatchEarnsNoUpgrade() throws Exception
	{
		enterTournament(1);
		startMatch();
		finishMatch(0, 9000);
		skipToFinal();
		// The phone pauses the MIDlet (a call, say) and resumes it on the final placing.
		MIDletAccess access = MIDletBridge.getMIDletAccess(GameMidlet.instance);
		access.pauseApp();
		access.startApp();
		// Two frames let the resume take effect before the key is pressed.
		frames(2);
		press(LEFT_SOFTKEY);
		awaitLeaving(26);
		assertEquals("upgrades offered after a lost match", 0, state());
	}
}
