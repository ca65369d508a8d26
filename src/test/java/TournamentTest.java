import org.junit.Before;

/**
 * Plays the tournament like a player: Play, a competitor, the pairings, the match and the screens
 * after it. GameScreen's statics outlive an emulator restart, so every test starts with the
 * progress reset through the options menu.
 */
public abstract class TournamentTest extends GameTest
{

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
		// The right soft key backs out of the options menu (state 3) to the main menu.
		press(RIGHT_SOFTKEY);
		await(0);
	}

}
