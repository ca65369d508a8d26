import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game, owns the state-machine array (os) and the context (ctx), and runs
 * the frame loop that drives GameScreen's hooks. The flow of the game is data: the tables in the
 * static block below.
 */
public final class GameMidlet extends MIDlet implements Runnable
{
	public static GameMidlet app;
	public static GameMidlet instance;
	// Set by GameScreen after a blocking resource or record store access; the next frame then
	// gets no time step, so timers do not jump.
	public static boolean loading;
	public static boolean storageTouched;
	public static boolean needsRepaint;
	// Set on entering state 47; the loop then exits.
	public boolean exitRequested;

	// State ranges: menus 0..31, data screens 32..49, conditions 50..72.
	private static final int MENUS = 32;
	private static final int SCREENS = 18;
	private static final int CONDITIONS = 23;

	// Text ids of file 2 (src/main/res/menu-texts.txt): T + k.
	private static final int T = 131072;

	// Softkey ids of the menus: select (left), back and skip (right). Back is also the right
	// softkey of the links pages and the Board page.
	private static final int SELECT = 40;
	static final int BACK = 41;

	// Softkeys: {id, text id, slot type}. Type 0/1 = left slot, 2 = right slot.
	private static final int[][] SOFTKEYS;

	// Menu definitions, indexed by state: {title text, style, mode (0 list, 1 paged), left softkey,
	// right softkey, command of the left softkey, command of the right softkey, then per item:
	// index, type (0 action, 1 text, 5 sound choice), text, command (element id)}. The item index
	// is the one GameScreen.isAllowed expects. A softkey's command is used for {0, id} events, an
	// item's for {1, id}.
	private static final int[][] MENUS_DEF;

	// Resource group of each state (os[2]); -1 = none.
	private static final byte[] GROUPS;

	// Default command of each data screen 32..49 (the rows of os[1]).
	private static final int[][] ROWS;

	// Commands of each condition 50..72 (os[6]): {if true, if false}.
	private static final short[][] CONDITION_ROWS;

	// Command -> target state (os[7]); -1 = no jump.
	private static final short[] TARGETS;

	static
	{
		SOFTKEYS = new int[][]{{SELECT, T, 0}, {BACK, T + 1, 2}, {9, T + 3, 2}, {13, T + 4, 2},
				{14, T + 7, 0}, {15, T + 2, 0}, {32, T + 5, 0}};

		MENUS_DEF = new int[MENUS][];
		// main menu: Board entry, links (1 before a visit, 8 after), play, options, help, about, exit
		MENUS_DEF[0] = new int[]{T + 8, 2, 0, SELECT, -1, -1, -1,
				0, 0, -1, 3,
				1, 0, T + 14, 2,
				2, 0, T + 9, 4,
				7, 0, T + 10, 42,
				8, 0, T + 14, 2,
				10, 0, T + 11, 43,
				12, 0, T + 12, 44,
				14, 0, T + 13, 45};
		// options: sound choice (item 0, command 23), reset progress (item 5)
		MENUS_DEF[3] = new int[]{T + 10, 2, 0, SELECT, BACK, -1, -3,
				0, 5, T + 15, 23,
				5, 0, T + 21, 22};
		// sound question at start-up
		MENUS_DEF[5] = new int[]{T + 18, 4, 0, SELECT, -1, -1, -1,
				0, 0, T + 19, 27,
				1, 0, T + 20, 30};
		// help and about: paged text
		MENUS_DEF[6] = new int[]{T + 11, 1, 1, -1, BACK, -1, -3,
				0, 1, T + 41, -1,
				1, 1, T + 42, -1,
				2, 1, T + 44, -1,
				3, 1, T + 45, -1,
				4, 1, T + 46, -1};
		MENUS_DEF[7] = new int[]{T + 12, 1, 1, -1, BACK, -1, -3,
				0, 1, T + 43, -1};
		// in-match options: resume, sound choice (item 1, command 10), restart (9), quit (6)
		MENUS_DEF[9] = new int[]{T + 23, 4, 0, SELECT, BACK, -1, -3,
				0, 0, T + 24, -3,
				1, 5, T + 15, 10,
				5, 0, T + 25, 9,
				6, 0, T + 4, 6};
		// competitor choice; leaving it stores the selection as the player's choice
		MENUS_DEF[15] = new int[]{T + 26, 2, 0, SELECT, BACK, -1, -3,
				0, 0, 65599, 14,
				1, 0, 65606, 14,
				2, 0, 65609, 14,
				3, 0, 65610, 14};
		// reset progress: yes = command 11, back to options
		MENUS_DEF[16] = new int[]{T + 22, 4, 0, SELECT, BACK, -1, -3,
				0, 0, T + 19, 11,
				1, 0, T + 20, -3};
		// Play: continue the tournament at its pairings (item 0), or a new one at the competitor
		// choice (item 1)
		MENUS_DEF[20] = new int[]{T + 9, 2, 0, SELECT, BACK, -1, -3,
				0, 0, T + 2, 47,
				1, 0, T + 27, 41};
		// pairings, standings and final placing: filled by the entry code with these softkeys
		MENUS_DEF[23] = new int[]{T + 38, 2, 1, 32, -1, 32, -1,
				0, 1, T + 38, -1};
		MENUS_DEF[25] = new int[]{T + 39, 2, 1, 15, 13, 33, 21,
				0, 1, T + 39, -1};
		MENUS_DEF[26] = new int[]{T + 40, 2, 1, 15, -1, 34, -1,
				0, 1, T + 40, -1};
		// upgrades: each item takes that upgrade (on leaving), then stats
		MENUS_DEF[24] = new int[]{T + 31, 3, 0, SELECT, -1, -1, -1,
				0, 0, T + 32, 40,
				1, 0, T + 33, 40,
				2, 0, T + 34, 40};
		// one-time message after the first clear of a level
		MENUS_DEF[27] = new int[]{T + 36, 4, 1, 15, -1, 0, -1,
				0, 1, T + 37, -1};
		// stats
		MENUS_DEF[31] = new int[]{T + 35, 3, 1, 15, -1, 36, -1,
				0, 1, T + 32, -1,
				1, 1, T + 33, -1,
				2, 1, T + 34, -1};

		// There is one entry per state, 73 in all (MENUS + SCREENS + CONDITIONS), because loadStep
		// indexes this array by target state.
		GROUPS = new byte[]{
				// 0..9: main menu, options, sound question, help, about (group 0); pause menu 9 (group 2)
				0, -1, -1, 0, -1, 0, 0, 0, -1, 2,
				// 10..19: competitor choice 15, reset 16
				-1, -1, -1, -1, -1, 0, 0, -1, -1, -1,
				// 20..29: Play menu 20 (no group: built again on each entry, as its item 0 follows
				// the tournament in progress); pairings 23, upgrades 24, final 26, message 27;
				// standings 25 with the match (group 2), so that the save on the group-0 load of the
				// next pairings holds the new round
				-1, -1, -1, 0, 0, 2, 0, 0, -1, -1,
				// 30..39: stats 31; intro 32 and text 33 (group 4); links 36 (5); Board 37 (3)
				-1, 0, 4, 4, -1, -1, 5, 3, -1, -1,
				// 40..49: match 40 (group 2); exit 47
				2, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				// 50..72: conditions
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1};

		ROWS = new int[SCREENS][];
		for (int i = 0; i < SCREENS; i++)
		{
			ROWS[i] = new int[0];
		}
		ROWS[0] = new int[]{1};		// 32 intro -> 33
		ROWS[1] = new int[]{46};	// 33 text screen -> the sound question
		ROWS[5] = new int[]{0};		// 37 Board -> main menu

		// A condition not listed sends both outcomes to command 0, which is the main menu.
		CONDITION_ROWS = new short[CONDITIONS][];
		for (int i = 0; i < CONDITIONS; i++)
		{
			CONDITION_ROWS[i] = new short[]{0, 0};
		}
		CONDITION_ROWS[52 - 50] = new short[]{19, 19};	// after the choice: build the roster, pairings
		CONDITION_ROWS[60 - 50] = new short[]{39, 47};	// last round played: final placing, else next pairings
		CONDITION_ROWS[61 - 50] = new short[]{35, 36};	// upgrades available: upgrades, else level check
		CONDITION_ROWS[65 - 50] = new short[]{37, 0};	// level cleared: message check, else main menu
		CONDITION_ROWS[72 - 50] = new short[]{38, 0};	// first clear, message not seen: message 27

		// Indexed by command. Example: command 14 leads to condition 52, both of whose rows give
		// command 19, which leads to pairings state 23.
		TARGETS = new short[]{
				// 0 main menu, 1 text screen, 2 links, 3 Board, 4 Play menu, 6 quit the match,
				// 7 pause, 8 standings, 9 restart the match
				0, 33, 36, 37, 20, -1, 0, 9, 25, 40,
				// 11 reset progress -> options, 14 competitor chosen, 18 quit the match, 19 build the
				// roster -> pairings
				-1, 3, -1, -1, 52, -1, -1, -1, 0, 23,
				// 21 abandon the tournament, 22 reset question, 27 sound on -> main menu
				-1, 0, 16, -1, -1, -1, -1, 0, -1, -1,
				// 30 sound off -> main menu, 32 start the match, 33 last round?, 34 upgrades
				// available?, 35 upgrades, 36 level cleared?, 37 message due?, 38 message, 39 final
				0, -1, 40, 60, 61, 24, 65, 72, 27, 26,
				// 40 stats, 41 competitor choice, 42 options, 43 help, 44 about, 45 exit, 46 sound
				// question, 47 pairings
				31, 15, 3, 6, 7, 47, 5, 23};
	}

	private static Object[] os;
	private static Object[] ctx;
	private static int[] reg;
	private static Thread thread;
	private static long last;

	protected void startApp()
	{
		// Only the first start builds the tables and enters state 32. A resume after pauseApp only
		// resets the screen.
		if (instance == null)
		{
			instance = app = this;
			GameScreen.setMidlet(this);
			GameScreen.loadStrings();
			Widget.loadTables();
			Object[] title = font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFFFF);
			Object[] text = font(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF);
			Object[] small = font(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xFFFFFF);
			Widget.defaultTitleFont = title;
			Widget.defaultTextFont = text;
			Widget.defaultItemFont = title;
			// The scroll arrows: blank clips; paged mode plays clip 2, so three are needed.
			Widget.defaultUpArrow = new Widget(new Object[][]{Widget.loadFrames(-1), Widget.loadFrames(-1), Widget.loadFrames(-1)}, true);
			Widget.defaultDownArrow = new Widget(new Object[][]{Widget.loadFrames(-1), Widget.loadFrames(-1), Widget.loadFrames(-1)}, true);
			Widget.itemGap = 4;
			Widget.rowGap = 4;
			GameScreen.setSoftkeyFont(small);
			for (int i = 0; i < SOFTKEYS.length; i++)
			{
				GameScreen.registerSoftkey(SOFTKEYS[i][0], SOFTKEYS[i][1], null, SOFTKEYS[i][2]);
			}

			os = new Object[19];
			os[0] = new Object[MENUS][];
			os[2] = GROUPS;
			os[3] = new byte[MENUS];
			os[5] = new short[SCREENS][];
			os[6] = CONDITION_ROWS;
			os[7] = TARGETS;
			os[11] = new short[64];
			os[12] = new short[0];
			os[13] = new boolean[12];
			os[18] = new boolean[4];
			// os[1]: the data rows, one count byte then the commands (255 = -1); os[8]: their
			// offsets after one (unused) entry per menu
			short[] offsets = new short[MENUS + SCREENS];
			int size = 0;
			for (int i = 0; i < SCREENS; i++)
			{
				offsets[MENUS + i] = (short) size;
				size += 1 + ROWS[i].length;
			}
			byte[] data = new byte[size];
			for (int i = 0, p = 0; i < SCREENS; i++)
			{
				data[p++] = (byte) ROWS[i].length;
				for (int j = 0; j < ROWS[i].length; j++)
				{
					data[p++] = (byte) ROWS[i][j];
				}
			}
			os[1] = data;
			os[8] = offsets;
			reg = new int[15];
			// reg[0] holds the current state. It stays -1 until the first state is entered.
			reg[0] = -1;
			reg[2] = MENUS;
			reg[3] = MENUS;
			reg[4] = SCREENS;
			reg[5] = MENUS + SCREENS;
			reg[6] = CONDITIONS;
			os[14] = reg;

			ctx = new Object[14];
			GameScreen.setUp(ctx, null, text, title, font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFF00));
			os[16] = ctx;

			// The first state is written directly: a command from state -1 would write os[3][-1].
			reg[1] = 32;
			GameScreen.runStateMachine(os);
			GameScreen.showScreen(true);
		}
		else
		{
			GameScreen.resetScreen(ctx);
		}
		needsRepaint = true;
		// A new frame thread starts only on the first start or after pauseApp or destroyApp
		// cleared it.
		if (thread == null)
		{
			last = System.currentTimeMillis();
			thread = new Thread(this);
			thread.start();
		}
	}

	protected void pauseApp()
	{
		thread = null;
		GameScreen.stopMusic();
		GameScreen.closeMusic();
		GameScreen.releaseKeys(0);
	}

	protected void destroyApp(boolean unconditional)
	{
		thread = null;
		GameScreen.stopMusic();
		GameScreen.closeMusic();
	}

	public void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * Called by command 9 (restart the match): the next frame starts with no time step.
	 */
	public void update()
	{
		GameScreen.needsSetup = true;
		last = System.currentTimeMillis();
		needsRepaint = true;
	}

	/**
	 * Asks the platform to open url; false if it cannot. A URL without a scheme is refused here,
	 * as a phone would, since MicroEmulator accepts any string.
	 */
	public static boolean openLink(String url)
	{
		// No colon, or a colon in first place, means no scheme: "tel:123" passes, but ":x" and "x"
		// do not.
		if (url.indexOf(':') < 1)
		{
			return false;
		}
		try
		{
			app.platformRequest(url);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public void run()
	{
		Thread me = Thread.currentThread();
		// pauseApp and destroyApp clear thread, so this loop ends after the current frame.
		// startApp then starts a new thread.
		while (thread == me)
		{
			long now = System.currentTimeMillis();
			int dt = (int) (now - last);
			// A clock that went backwards also gives 0 rather than a negative step.
			if (loading || storageTouched || dt < 0)
			{
				dt = 0;
			}
			loading = storageTouched = false;
			// The step is measured from the start of the previous frame, so drawing and sleeping
			// time are included.
			last = now;
			GameScreen.elapsedTime = now;
			GameScreen.processKeys();
			// While a transition waits at step 3, frames load instead of ticking, and dt is
			// discarded.
			if (reg[13] == 3)
			{
				loadStep();
			}
			else
			{
				tick(dt);
			}
			if (needsRepaint)
			{
				needsRepaint = false;
				GameScreen.repaintNow();
			}
			if (exitRequested)
			{
				quit();
				return;
			}
			try
			{
				// Frames aim at about 40 ms: the time this frame took is subtracted, and at least
				// 1 ms is always slept. While loading, the sleep is only 1 ms, so load steps
				// follow each other quickly.
				Thread.sleep(reg[13] == 3 ? 1 : Math.max(1, 40 - (System.currentTimeMillis() - now)));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * One frame of the current state: its update hook, then for menus the menu's event.
	 */
	private static void tick(int dt)
	{
		int state = reg[0];
		// 0 means "update skipped" (context flag 12), not command 0
		int result = GameScreen.handleKey(ctx, state, dt);
		// -1 means the hook did nothing, and the menu then gets the frame.
		if (result != -1 && result != 0)
		{
			command(result);
		}
		else if (state < MENUS)
		{
			int[] event = Widget.updateScroll((Object[]) os[17], dt);
			if (event != null)
			{
				int[] def = MENUS_DEF[state];
				// An item event runs that item's command. A softkey event runs the right command
				// if the id is the menu's right softkey, and the left command otherwise. In menu
				// 25, softkey 13 gives command 21 and softkey 15 gives 33.
				command(event[0] == 1 ? event[1] : event[1] == def[4] ? def[6] : def[5]);
			}
		}
		// Images queued by entry code outside a loading screen
		while (reg[13] != 3 && Widget.getPendingCount() > 0)
		{
			Widget.processPending();
		}
	}

	private static void command(int cmd)
	{
		if (cmd == -3 && reg[7] == 0)
		{
			return;
		}
		GameScreen.applyTransition(os, cmd);
		// A reg[1] of -1 means the command set no target, so the current state keeps its softkeys.
		if (reg[1] != -1)
		{
			// The softkey labels of the state left; a menu shows its own on entry
			GameScreen.clearSoftkeys();
			GameScreen.runStateMachine(os);
		}
	}

	/**
	 * One loading step while the transition waits at step 3. Phase 1: the group's load steps, the
	 * target's extra steps, then the queued menus (os[12]). Phase 2 (os[18][2]): the queued images.
	 * Then the transition enters the target.
	 */
	private static void loadStep()
	{
		boolean[] flags = (boolean[]) os[18];
		int step = reg[9];
		if (!flags[2])
		{
			// Phase 1 step layout: with reg[10] = 2, reg[11] = 1 and reg[8] = 5, steps 0-1 load
			// the group, step 2 does screen step 0, and steps 3-4 build os[12][0] and os[12][1].
			if (step < reg[8])
			{
				int target = reg[1];
				if (step < reg[10])
				{
					GameScreen.loadGroupStep(ctx, GROUPS[target], step);
				}
				else if (step < reg[10] + reg[11])
				{
					GameScreen.loadScreenStep(ctx, target, step - reg[10]);
				}
				else
				{
					buildMenu(((short[]) os[12])[step - reg[10] - reg[11]]);
				}
				reg[9] = step + 1;
			}
			else
			{
				flags[2] = true;
				reg[9] = 0;
				// This is at least 1, so phase 2 has a nonzero step count even when no images are
				// queued.
				reg[8] = Math.max(1, Widget.getPendingCount());
			}
		}
		else if (Widget.getPendingCount() > 0)
		{
			Widget.processPending();
			reg[9]++;
		}
		else
		{
			flags[3] = true;
			GameScreen.advanceTransition(os);
			flags[3] = false;
		}
		needsRepaint = true;
	}

	/**
	 * Builds menu state s from its definition into os[0][s].
	 */
	private static void buildMenu(int s)
	{
		int[] def = MENUS_DEF[s];
		int capacity = 0;
		// Item indexes may skip numbers. The main menu uses 0, 1, 2, 7, 8, 10, 12 and 14, so its
		// capacity is 15.
		for (int k = 7; k < def.length; k += 4)
		{
			capacity = Math.max(capacity, def[k] + 1);
		}
		Object[] menu = new Object[26];
		Widget.initState(menu);
		GameScreen.setupLayout(menu, def[2], capacity, 3);
		GameScreen.setTitle(menu, GameScreen.lookupText(ctx, s, def[0], -1), null, 1);
		GameScreen.setValue(menu, def[3], 0);
		GameScreen.setValue(menu, def[4], 1);
		for (int k = 7; k < def.length; k += 4)
		{
			int item = def[k];
			String label = GameScreen.lookupText(ctx, s, def[k + 2], item);
			// Type 5 items get two choices, the texts T + 16 and T + 17.
			if (def[k + 1] == 5)
			{
				GameScreen.addStrings(ctx, s, menu, item, label,
						new String[]{GameScreen.lookupText(ctx, s, T + 16, -1), GameScreen.lookupText(ctx, s, T + 17, -1)}, def[k + 3]);
			}
			else
			{
				GameScreen.addItem(ctx, s, menu, item, def[k + 1], label, null, def[k + 3]);
			}
		}
		GameScreen.applyEffect(ctx, s, menu, 0);
		GameScreen.applyStyle(menu, def[1]);
		GameScreen.applyEffect(ctx, s, menu, 1);
		GameScreen.drawCentered(ctx, menu);
		((Object[][]) os[0])[s] = menu;
	}

	/**
	 * Key sink of GameScreen.processKeys: type 0 press, 1 release, 2 repeat, 3 softkey id.
	 */
	public void handleKey(int keyCode, int type)
	{
		int state = reg[0];
		// Keys are ignored while loading and before the first state is entered, while reg[0] is
		// still -1.
		if (reg[13] == 3 || state < 0)
		{
			return;
		}
		GameScreen.handleCommand(ctx, state, keyCode, type);
		if (state < MENUS)
		{
			Widget.handleKey((Object[]) os[17], keyCode, type);
		}
	}

	public void setKeyState(int keyCode, int type)
	{
		handleKey(keyCode, type);
	}

	public void drawScreen(Graphics g)
	{
		int state = reg[0];
		if (reg[13] == 3)
		{
			GameScreen.drawProgressBar(ctx, g, GameScreen.getProgress(os));
		}
		else if (state < MENUS)
		{
			GameScreen.renderFrame(ctx, state, g, (Object[]) os[17]);
		}
		else
		{
			GameScreen.paintState(ctx, state, g);
		}
	}

	/**
	 * A system font with a black outline.
	 */
	private static Object[] font(int style, int size, int colour)
	{
		Object[] font = new Object[10];
		try
		{
			Widget.loadFont(font, null, null, Font.getFont(Font.FACE_PROPORTIONAL, style, size), colour, 0);
		}
		catch (java.io.IOException e)
		{
		}
		return font;
	}
}
