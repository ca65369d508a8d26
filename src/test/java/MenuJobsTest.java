/*
 * Each test starts its own emulator, drives the menus with key presses and reads the results back
 * by reflection from GameScreen statics, slots of the current menu or context, and ConfigTable's
 * link list and index. Statics are set before start (soundLevel) or after it (progress fields, the
 * gamedata record) so a job has something to change.
 */
import java.io.File;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the main menu and the options menu: sound, help and about, reset progress, the
 * links pages and the Board screen.
 */
public class MenuJobsTest extends GameTest
{

	@Test
	public void soundQuestionYesTurnsSoundOnAndTheOptionsChoiceShowsAndFlipsIt() throws Exception
	{
		// Set before start, so that the Yes answer (item 0) is seen to raise soundLevel from 0 to
		// 3.
		setField("soundLevel", new Integer(0));
		start();
		await(33);
		press(FIRE);
		await(5);
		choose(0);
		await(0);
		assertEquals(3, integer("soundLevel"));
		choose(7);
		await(3);
		// The choice is read from the sound state when the menu opens: On.
		assertEquals(1, ((int[]) menu()[17])[0]);
		// RIGHT alone flips the choice from 1 to 0 and soundLevel to 0; no FIRE is needed.
		press(RIGHT);
		assertEquals(0, ((int[]) menu()[17])[0]);
		assertEquals(0, integer("soundLevel"));
	}

	@Test
	public void soundQuestionNoTurnsSoundOff() throws Exception
	{
		setField("soundLevel", new Integer(3));
		startAtMainMenu();
		assertEquals(0, integer("soundLevel"));
	}

	@Test
	public void helpAndAboutShowTheSmallFontAndGoBack() throws Exception
	{
		startAtMainMenu();
		// Pairs of main-menu item and the state it opens (10 gives 6, 12 gives 7); each pair
		// returns to state 0 with the right soft key.
		int[][] items = {{10, 6}, {12, 7}};
		for (int i = 0; i < items.length; i++)
		{
			choose(items[i][0]);
			await(items[i][1]);
			// Context slot 1 is the small font object; the opened screen's menu must use that same
			// object in slots 23 and 24.
			Object[] small = (Object[]) ctx()[1];
			assertEquals(Font.SIZE_SMALL, ((Font) small[4]).getSize());
			assertSame(small, menu()[23]);
			assertSame(small, menu()[24]);
			press(RIGHT_SOFTKEY);
			await(0);
		}
	}

	@Test(timeout = 20000)
	public void aGlyphWiderThanTheWrapWidthTakesALineOfItsOwn() throws Exception
	{
		startAtMainMenu();
		// The menus' font draws a shadow, which takes 2 pixels of the width: 1 leaves none.
		for (int width = 1; width <= 3; width += 2)
		{
			// Widths 1 and 3 give the same split, one glyph per line; the 20 s timeout turns a
			// wrap that never advances into a failure.
			String[] lines = Widget.wrapText("ab", Widget.defaultTitleFont, width);
			assertEquals("a", lines[0]);
			assertEquals("b", lines[1]);
		}
	}

	@Test
	public void resetProgressYesClearsTheProgressAndItsRecordNoKeepsThem() throws Exception
	{
		startAtMainMenu();
		setField("unlockCount", new Integer(2));
		setField("roundCounter", new Integer(1));
		GameScreen.saveRecord("gamedata", new byte[]{1}, 1);
		choose(7);
		await(3);
		// Options item 5 opens the question (state 16): item 1 answers No here, item 0 answers Yes
		// later.
		choose(5);
		await(16);
		choose(1);
		await(3);
		assertEquals(2, integer("unlockCount"));
		assertEquals(1, integer("roundCounter"));
		assertNotNull(GameScreen.loadRecord("gamedata"));
		// Back in the options, the cursor is on the reset item again.
		assertEquals(5, selected());
		press(FIRE);
		await(16);
		choose(0);
		await(3);
		assertEquals(0, integer("unlockCount"));
		assertEquals(0, integer("roundCounter"));
		assertNull(GameScreen.loadRecord("gamedata"));
	}

	@Test
	public void linksPagesComeFromString5AndTheVisitSwapsTheMainMenuItem() throws Exception
	{
		startAtMainMenu();
		// Slot array 8 of the main menu: -1 hides a position; before a visit the links entry is at
		// position 1 and position 8 is hidden.
		int[] items = (int[]) menu()[8];
		assertEquals(0, items[1]);
		assertEquals(-1, items[8]);
		choose(1);
		await(36);
		frames(1);
		assertEquals(2, ConfigTable.links.length);
		assertTrue(ConfigTable.links[0].startsWith("http://localhost/games&"));
		assertEquals("nolink", ConfigTable.links[1]);
		assertEquals(0, ConfigTable.currentIndex);
		press(RIGHT);
		frames(1);
		assertEquals(1, ConfigTable.currentIndex);
		press(LEFT);
		frames(1);
		assertEquals(0, ConfigTable.currentIndex);
		press(RIGHT);
		press(FIRE);
		frames(1);
		// FIRE on the page without an address sets currentIndex to -2 rather than a page index.
		assertEquals(-2, ConfigTable.currentIndex);
		// The notice closes back onto the page it came from.
		press(FIRE);
		frames(1);
		assertEquals(1, ConfigTable.currentIndex);
		press(RIGHT_SOFTKEY);
		await(0);
		// flags()[6] marks the visit: the links entry moves from position 1 to position 8 and the
		// cursor lands there.
		assertTrue(flags()[6]);
		items = (int[]) menu()[8];
		assertEquals(-1, items[1]);
		assertEquals(0, items[8]);
		assertEquals(8, selected());
	}

	@Test
	public void linksItemIsHiddenWhenEveryLinkIsNone() throws Exception
	{
		// With both link properties none, flags()[8] stays false and neither position shows the
		// entry.
		File jad = jad("DCHOC-GMG-0: none\nDCHOC-GMG-1: none\n");
		startAtMainMenu(new String[]{"--rms", "memory", "--propertiesjad", jad.getPath()});
		assertFalse(flags()[8]);
		int[] items = (int[]) menu()[8];
		assertEquals(-1, items[1]);
		assertEquals(-1, items[8]);
	}

	@Test
	public void boardOpensFromItem0AndBackReturns() throws Exception
	{
		startAtMainMenu();
		// The depth after Back must equal the depth before, so the board leaves the state history
		// as it found it.
		int depth = depth();
		choose(0);
		await(37);
		frames(1);
		press(RIGHT_SOFTKEY);
		await(0);
		assertEquals(depth, depth());
	}
}
