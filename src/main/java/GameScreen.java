/*
 * Runs a MIDP fishing-tournament game on a GameCanvas whose static fields are shared by every
 * method. Key callbacks fill small buffers that processKeys hands to the midlet. Resources are
 * chunks of data files read through loadDataFile and getChunk, and text ids become strings through
 * a character table. runStateMachine follows condition states and counts what must be loaded,
 * advanceTransition releases the old screen and enters the new one, and handleKey, handleCommand
 * and paintState act per screen type. Match screens run updateFrame, which steps a fixed-point
 * rope physics world, the rods and the fish, and paintPanels draws them; setMidlet must run first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas - handles key input, sound and resource loading
 */
public final class GameScreen extends GameCanvas implements PlayerListener
{
	/**
	 * Receives every dispatched key, the pause and resume calls and the screen drawing. setMidlet
	 * sets it, so it must run before processKeys, paint, hideNotify or showNotify can work.
	 */
	private static GameMidlet midlet; // Main instance of MIDP application
	/**
	 * Set by showScreen so that the showNotify which follows only clears it instead of calling
	 * startApp on the midlet.
	 */
	private static boolean paused;
	/**
	 * -1 when no command is bound. showSoftkey fills it, clearSoftkeys empties it, and paint draws
	 * the matching label or icon at the bottom-left corner.
	 */
	private static int activeIndex;//Command sent by the left softkey
	/**
	 * Label paint draws for the left command when that command has no image.
	 */
	private static String activeText;
	/**
	 * Image of the right command; when it is non-null, paint draws it instead of pendingText.
	 */
	private static Image pendingImage;
	private static int menuState;
	/**
	 * -1 when nothing is bound; keys -7 and -22 send this index to the midlet with type 3 instead
	 * of their raw codes.
	 */
	private static int pendingIndex;//Command sent by the right softkey
	private static String messageText;
	private static Image overlayImage;
	private static int screenMode;
	/**
	 * Created by loadStrings. registerSoftkey stores four entries per command id: the text id
	 * under the bare id, the decoded text under 0x1000000 | id, the image under 0x2000000 | id and
	 * the slot type under 0x3000000 | id.
	 */
	private static Hashtable cache;//Cache of mapped values
	/**
	 * Monospace bold small font; paint uses it for softkey labels whenever softkeyFont is null.
	 */
	private static Font font;
	/**
	 * Set once by the first step of group 0 in loadGroupStep; from then on renderFrame paints a
	 * gradient behind ordinary menus instead of plain white.
	 */
	private static boolean fontLoaded;
	/**
	 * The single canvas, created on the first setMidlet call and used by every method that needs
	 * the screen size or the display.
	 */
	private static GameScreen instance; // GameCanvas instance
	private static Object[] currentEntry;
	/**
	 * Grows by one slot whenever a press would overflow it, so no held key is ever dropped.
	 * pressedKeyIndex is the last used slot, -1 when nothing is held.
	 */
	private static int[] pressedKeys;//Keys currently held down
	private static int pressedKeyIndex;
	/**
	 * Holds at most five presses between two processKeys calls; further presses in the same
	 * interval are dropped, though pressedKeys still records them.
	 */
	private static int[] newKeys;//Keys pressed since the last update
	private static int newKeyIndex;
	private static int[] releasedKeys;//Keys released since the last update
	private static int releasedKeyIndex;
	private static int[] repeatedKeys;//Keys repeated since the last update
	private static int repeatedKeyIndex;
	/**
	 * Tell processKeys which of the three event buffers have content, so empty buffers are
	 * skipped.
	 */
	private static boolean keyPressedFlag;
	private static boolean keyReleasedFlag;
	private static boolean keyRepeatedFlag;
	/**
	 * Height reserved at the bottom of the screen for the softkey labels; menus, dialogs and
	 * drawCentered subtract it from the usable height.
	 */
	private static int bottomBarHeight;
	/**
	 * Only the first entry is passed to Manager.createPlayer, so every sound resource is opened as
	 * that type.
	 */
	private static final String[] mimeType;
	private static Player musicPlayer;//Music Player object
	/**
	 * Resource id of the music last started, -1 after closeMusic; setSound rebuilds a player from
	 * it when the old one can no longer be started.
	 */
	private static int musicId;
	/**
	 * Loop count of the last music started, reused when setSound rebuilds the player.
	 */
	private static int musicLoops;
	private static int musicState;
	/**
	 * Only one data file is held at a time: a request for the same name returns at once, any other
	 * name replaces the held content.
	 */
	private static String loadedFileName;//Name of the loaded data file
	/**
	 * The whole file as read: a 4-byte length, a 4-byte chunk count at offset 4 and a table of
	 * 4-byte chunk offsets from offset 8, all big-endian.
	 */
	private static byte[] loadedFileData;//Content of the loaded data file
	/**
	 * 25 entries, filled from the strings file and then from application properties;
	 * getStringResource reads them with 1-based ids.
	 */
	private static String[] stringRows;
	private static char[] chars;
	/**
	 * Prepended to every resource name opened through getResourceAsStream.
	 */
	private static String resourcePrefix;//Prefix of resources
	private static boolean soundOn;
	private static int activeType;
	public static long gameTime;
	private static boolean[] levelFlags;
	private static boolean[] actorVisible;
	/**
	 * Replaced by a freshly seeded Random for every fish actor built in initLevel; the match setup
	 * draws on it for each fish's direction, start delay, starting frame and path position.
	 */
	private static Random random;
	private static Vector entities;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static boolean[] partsCollected;
	private static int selection;
	private static boolean isDirty;
	private static StringBuffer textBuffer;
	private static StringBuffer lineBuffer;
	private static StringBuffer numberBuffer;
	/**
	 * One block per level and one row per round. Each row lists roster indexes in pairs that meet
	 * in that round, and every row starts with 0, so the player (entrant 0) always meets the
	 * entrant in position 1. Each level has one row fewer than it has entrants, so every entrant
	 * meets every other once.
	 */
	private static int[][][] orderTable;
	/**
	 * Title text id of each level's tournament, indexed by currentLevel.
	 */
	private static int[] tournamentNameIds;
	/**
	 * Name text id of each of the 16 possible entrants, indexed by the entrant id stored in
	 * roster.
	 */
	private static int[] nameTextIds;
	private static Entity[] entityTemplates;
	private static int entityCount;
	private static int selectedEntity;
	/**
	 * Key sequence handleCommand compares with the most recent keys pressed on screen 0.
	 */
	private static int[] cheatCode;
	private static boolean cheatActive;
	/**
	 * Tournament being played, 0 to levelCount - 1; it selects rows of orderTable, rosterSizes,
	 * roundsPerLevel, baseScores and scoreSpreads, and the delays of setRodMode.
	 */
	private static int currentLevel;
	/**
	 * Number of entrants per level; the five roster arrays are sized from it when command 19
	 * starts a tournament.
	 */
	private static int[] rosterSizes;
	/**
	 * Rounds per level; computeLevelIndex sums them to find the row of levelTable for the current
	 * round, and condition 60 wraps roundCounter at this count.
	 */
	private static int[] roundsPerLevel;
	private static int[] hitX;
	private static int[] hitY;
	private static int[] hitWidth;
	private static int[] hitHeight;
	private static int[] hitIds;
	private static String nameText;
	private static String scoreText;
	private static String weightText;
	private static Object[] playerEntry;
	private static Object[] enemyEntry;
	private static Object[] bonusEntry;
	private static String[] lines;
	private static boolean gameOver;
	private static boolean levelDone;
	private static int cursorX;
	private static int cursorY;
	private static int cursorIndex;
	private static Object[] bossEntry;
	private static boolean showHelp;
	private static boolean showMap;
	private static boolean showScore;
	private static int score;
	private static int matchState;
	private static int combo;
	private static int timeLeft;
	private static Object[] slots;
	private static Object[] endPanel;
	private static boolean entriesReady;
	private static String[] menuLabels;
	private static Vector effects;
	private static Object[] activeEntry;
	private static int[] pathX;
	private static int[] pathY;
	private static int[] pathTime;
	private static int originX;
	private static int originY;
	private static int tileSize;
	private static Entity playerEntity;
	private static String[] options;
	private static StringBuffer inputBuffer;
	private static boolean inputActive;
	private static int inputLength;
	private static boolean blink;
	private static int animFrame;
	private static int animTimer;
	private static int animDelay;
	private static String inputText;
	private static int objectCount;
	private static Vector objects;
	private static int objectIndex;
	private static Object[] introEnvelope;
	private static int lives;
	/**
	 * Passed to physics.step on every match step.
	 */
	private static int gravity;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleType;
	private static Entity[] particleOwners;
	private static int[] particleSpeedX;
	private static int[] particleSpeedY;
	private static int[] particleLife;
	private static int[] particleColor;
	private static int[] particleSize;
	private static int[] particleAngle;
	private static int[] particleState;
	private static int particleCount;
	private static Vector messages;
	/**
	 * One row per fish type, read when fish are placed: [0] and [1] base and spread of the size,
	 * [2] and [3] of the speed, [4] the default touchTable region, [5] and [6] base and spread of
	 * the walk range, [7] and [8] base and spread of the start delay.
	 */
	private static int[][] levelParams;
	/**
	 * Rectangles as left, top, right and bottom; the fish placement reads them as percentages of
	 * the fish area.
	 */
	private static int[][] touchTable;
	/**
	 * One row per round: [1] the clock time in ms, [5] to [24] the fish type of each of 20 slots
	 * (-1 for an empty slot), [25] to [44] how many fish each slot holds, and [45] to [64] each
	 * slot's region, -1 taking the type's default from levelParams.
	 */
	private static int[][] levelTable;
	private static int[] colors;
	/**
	 * Top and bottom colours of the backdrop gradient that initScenery paints into sceneImage.
	 */
	private static int[] skyColors;
	/**
	 * Top and bottom colours of the water gradient paintPanels draws below the water line.
	 */
	private static int[] seaColors;
	/**
	 * A rod's state [12] picks the row. setupCharacter sets it from firstUnlock for the player and
	 * from (currentLevel << 1) + 1 for the opponent, so level 0 opponents use row 1 and level 2
	 * opponents row 5.
	 */
	private static int[][] ropeTypes;
	private static int[] scoreThresholds;
	/**
	 * Base of the simulated score of each pairing the player is not in, per level; scoreSpreads
	 * gives the range around it used in handleKey.
	 */
	private static int[] baseScores;
	private static int[] scoreSpreads;
	private static int mapWidth;
	private static int mapHeight;
	private static int mapOffsetX;
	private static int mapOffsetY;
	private static int[] rowOffsets;
	private static int[] columnOffsets;
	private static Object[][] entryTable;
	private static boolean shaking;
	private static int shakeX;
	private static int shakeY;
	private static int shakeTime;
	private static int fadeLevel;
	private static int fadeStep;
	private static Object[][] savedEntries;
	private static Random levelRandom;
	private static int highScore;
	private static int lastScore;
	private static int totalScore;
	private static int bestTime;
	/**
	 * 64-entry quarter-wave tables loaded from a resource when a match scene is built; sinLookup
	 * and cosLookup mirror them to a 256-step circle, and setHeading binary-searches angleTable.
	 */
	private static short[] sinTable;
	private static short[] cosTable;
	private static short[] angleTable;
	private static int tick;
	/**
	 * State of nextRandom's 48-bit generator, seeded with the start time.
	 */
	private static long randomSeed = System.currentTimeMillis();
	private static int[] bufferPixels;

	static
	{
		// Two fish types; levelTable's type slots refer to these rows by index.
		levelParams = new int[][]{{1100, 400, 100, 1, 1, 1000, 200, 600, 100, 50, 60, 70, 80, 90, 100, 0, 0, 0, 0, 100, 100,
				100, 1500, 100, 100, 100, 1000, 100, 1000},
				{1200, 200, 200, 1, 0, 1000, 200, 1000, 200, 50, 60, 70, 80, 90, 100, 0, 0, 0, 0, 300, 300, 300, 1000,
				300, 300, 300, 1000, 300, 1000}};

		// Entry 0 is empty, entries 1..192 form a grid of 24 x 8 cells of 12 pixels
		touchTable = new int[216][4];
		// Entry 0 is a rectangle of all -1.
		touchTable[0][0] = -1;
		touchTable[0][1] = -1;
		touchTable[0][2] = -1;
		touchTable[0][3] = -1;
		// Fills entries 1 to 192 row by row; for example row 1, column 2 gives entry 27 with the
		// rectangle 24, 12, 36, 24.
		for (int row = 0; row < 8; row++)
		{
			for (int col = 0; col < 24; col++)
			{
				int charIdx = col + 1 + row * 24;
				touchTable[charIdx][0] = col * 12;
				touchTable[charIdx][1] = row * 12;
				touchTable[charIdx][2] = (col + 1) * 12;
				touchTable[charIdx][3] = (row + 1) * 12;
			}
		}
		// Entries 193 to 215 are set one by one; the fish placement spreads fish horizontally only
		// in regions numbered 193 or more.
		touchTable[193] = new int[]{0, 0, 40, 15};
		touchTable[194] = new int[]{100, 0, 40, 15};
		touchTable[195] = new int[]{200, 0, 40, 15};
		touchTable[196] = new int[]{0, 50, 40, 15};
		touchTable[197] = new int[]{100, 50, 40, 15};
		touchTable[198] = new int[]{200, 50, 40, 15};
		touchTable[199] = new int[]{108, 12, 156, 24};
		touchTable[200] = new int[]{0, 0, 72, 12};
		touchTable[201] = new int[]{72, 0, 144, 12};
		touchTable[202] = new int[]{12, 36, 96, 60};
		touchTable[203] = new int[]{120, 24, 180, 60};
		touchTable[204] = new int[]{60, 84, 156, 96};
		touchTable[205] = new int[]{216, 12, 228, 72};
		touchTable[206] = new int[]{192, 84, 240, 96};
		touchTable[207] = new int[]{252, 12, 264, 24};
		touchTable[208] = new int[]{132, 36, 204, 72};
		touchTable[209] = new int[]{0, 0, 96, 12};
		touchTable[210] = new int[]{108, 0, 204, 12};
		touchTable[211] = new int[]{24, 24, 108, 48};
		touchTable[212] = new int[]{60, 60, 144, 84};
		touchTable[213] = new int[]{132, 24, 204, 48};
		touchTable[214] = new int[]{216, 60, 252, 84};
		touchTable[215] = new int[]{228, 0, 252, 24};
		// Four scene rows; every round's row of the final table is one of these.
		levelTable = new int[][]{{3, 60000, 12000, 10000, 8000, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, 3, 3, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 193, 194,
				197, -1, -1, 12, 75, 76, 101, 102, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
				{3, 60000, 12000, 10000, 8000, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, 3, 3, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 193, 194, 198, 197,
				195, 204, 33, 35, 58, 60, 84, 108, -1, -1, -1, -1, -1, -1, -1, -1},
				{3, 60000, 12000, 10000, 8000, 0, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, 2, 3, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 193, 194, 198, 197,
				195, 12, 75, 76, 101, 102, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
				{3, 60000, 12000, 10000, 8000, 0, 1, 0, 0, 1, 1, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				2, 2, 2, 2, 2, 2, 2, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 193, 194, 196, 197, 207, 213,
				214, 145, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
		// One row per round of every level (see computeLevelIndex); the rounds of the second and
		// third levels take the four scenes in turn.
		int[][] scenes = levelTable;
		// 27 is the sum of roundsPerLevel (3 + 9 + 15), so every round of every level has a row.
		levelTable = new int[27][];
		for (int row = 0; row < levelTable.length; row++)
		{
			// Rows reuse the scenes cyclically: row 5 (level 1, round 2) gets scene 1, row 12
			// (level 2, round 0) gets scene 0.
			levelTable[row] = scenes[row % scenes.length];
		}
		int[] levelScores = {0, 60, 200, 400, 800, 1000, 3000, 5000, 8000, 10000};
		colors = new int[]{9013725, 7519414, 15716624, 16382194, 14537879, 15798015, 12685972, 6405980, 13298248, 14434334};
		ropeTypes = new int[][]{{1200, 2302873, 3, 35, -2, -5}, {1200, 10036003, 3, 50, -2, -5},
				{1200, 10066211, 3, 60, -2, -5}, {1200, 2332963, 3, 80, -2, -6}, {1200, 1006863, 3, 86, -2, -6},
				{1200, 921931, 3, 96, -2, -6}};
		scoreThresholds = new int[]{3000, 9000, 14000, 20000, 35000, 50000};
		int[][] bonusWeights = {{10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}};
		baseScores = new int[]{7000, 12000, 20000};
		scoreSpreads = new int[]{1000, 2000, 5000};
		int[] scoreSteps = {5000, 20000, 50000, 100000};
		// Gravity in the units physics.step expects.
		gravity = 5120;
		// Room for 256 particles; resetEffects empties the pool by setting particleCount to 0.
		particleX = new int[256];
		particleY = new int[256];
		particleType = new int[256];
		particleOwners = new Entity[256];
		particleSpeedX = new int[256];
		particleSpeedY = new int[256];
		particleLife = new int[256];
		particleColor = new int[256];
		particleSize = new int[256];
		particleAngle = new int[256];
		particleState = new int[256];
		lives = 2;
		skyColors = new int[]{199184, 3848191};
		seaColors = new int[]{11975134, 436990};
		int[] groundColors = {422068, 359366};
		int[] rockColors = {1001080, 285572};
		int[] grassColors = {1386317, 12083};
		int[] stageTimes = {5000, 8000, 11000};
		objectCount = 0;
		objectIndex = 0;
		Object[] entry = new Object[3];
		// The intro envelope; restartIntro configures it before each match and updateFrame reads
		// it in match state 1.
		initEnvelope(entry);
		introEnvelope = entry;
		initEnvelope(new Object[3]);
		matchState = 0;
		combo = 0;
		timeLeft = 60;
		// slots and endPanel are the two envelopes of the end-of-match panel; enterState starts
		// both when match state 5 begins.
		Object[] leftInit = new Object[3];
		initEnvelope(leftInit);
		slots = leftInit;
		Object[] rightInit = new Object[3];
		initEnvelope(rightInit);
		endPanel = rightInit;
		entriesReady = false;
		scrollX = 0;
		scrollY = 0;
		scrollSpeed = 0;
		partsCollected = new boolean[3];
		currentLevel = 0;
		// Entrants and rounds per level: each level is a round robin, so the rounds are one fewer
		// than the entrants.
		rosterSizes = new int[]{4, 10, 16};
		roundsPerLevel = new int[]{3, 9, 15};
		orderTable = new int[][][]{{{0, 1, 2, 3}, {0, 2, 1, 3}, {0, 3, 1, 2}},
				{{0, 9, 1, 8, 2, 7, 3, 6, 4, 5}, {0, 1, 2, 9, 3, 8, 4, 7, 5, 6}, {0, 2, 3, 1, 4, 9, 5, 8, 6, 7},
				{0, 3, 4, 2, 5, 1, 6, 9, 7, 8}, {0, 4, 5, 3, 6, 2, 7, 1, 8, 9}, {0, 5, 6, 4, 7, 3, 8, 2, 9, 1},
				{0, 6, 7, 5, 8, 4, 9, 3, 1, 2}, {0, 7, 8, 6, 9, 5, 1, 4, 2, 3}, {0, 8, 9, 7, 1, 6, 2, 5, 3, 4}},
				{{0, 15, 1, 14, 2, 13, 3, 12, 4, 11, 5, 10, 6, 9, 7, 8}, {0, 1, 2, 15, 3, 14, 4, 13, 5, 12, 6, 11, 7, 10, 8, 9},
				{0, 2, 3, 1, 4, 15, 5, 14, 6, 13, 7, 12, 8, 11, 9, 10}, {0, 3, 4, 2, 5, 1, 6, 15, 7, 14, 8, 13, 9, 12, 10, 11},
				{0, 4, 5, 3, 6, 2, 7, 1, 8, 15, 9, 14, 10, 13, 11, 12}, {0, 5, 6, 4, 7, 3, 8, 2, 9, 1, 10, 15, 11, 14, 12, 13},
				{0, 6, 7, 5, 8, 4, 9, 3, 10, 2, 11, 1, 12, 15, 13, 14}, {0, 7, 8, 6, 9, 5, 10, 4, 11, 3, 12, 2, 13, 1, 14, 15},
				{0, 8, 9, 7, 10, 6, 11, 5, 12, 4, 13, 3, 14, 2, 15, 1}, {0, 9, 10, 8, 11, 7, 12, 6, 13, 5, 14, 4, 15, 3, 1, 2},
				{0, 10, 11, 9, 12, 8, 13, 7, 14, 6, 15, 5, 1, 4, 2, 3}, {0, 11, 12, 10, 13, 9, 14, 8, 15, 7, 1, 6, 2, 5, 3, 4},
				{0, 12, 13, 11, 14, 10, 15, 9, 1, 8, 2, 7, 3, 6, 4, 5}, {0, 13, 14, 12, 15, 11, 1, 10, 2, 9, 3, 8, 4, 7, 5, 6},
				{0, 14, 15, 13, 1, 12, 2, 11, 3, 10, 4, 9, 5, 8, 6, 7}}};
		// Three levels, one per block of orderTable.
		levelCount = orderTable.length;
		// Empty until command 19 builds a tournament or loadState reads one, so saveState writes a
		// roster count of 0 before that.
		roster = new int[0];
		rosterPoints = new int[0];
		rosterResults = new int[0];
		rosterRanking = new int[0];
		rosterOrder = new int[0];
		// One flag per level, set by condition 65 when the player wins that level's tournament.
		levelCompleted = new boolean[orderTable.length];
		tournamentNameIds = new int[]{65539, 65540, 65549};
		(resourceIds = new int[1])[0] = -2;
		nameTextIds = new int[]{65599, 65606, 65609, 65610, 65602, 65600, 65607, 65611, 65605, 65604, 65612, 65608, 65598,
				65603, 65601, 65613};
		int[] emptySlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		selectedEntity = -1;
		cheatCode = new int[]{50, 54, 55, 56, 51, 55, 54, 54, 48};
		cheatActive = false;
		hitX = new int[0];
		hitY = new int[0];
		hitWidth = new int[0];
		hitHeight = new int[0];
		hitIds = new int[0];
		levelFlags = new boolean[]{true, true, false, false, false, false, false, false, false, false, false, false, true};
		// Indexed by actor state; drawActor draws nothing for states 7 and 11, and resetActor puts
		// a landed fish into state 7.
		actorVisible = new boolean[]{true, true, true, true, true, true, true, false, true, true, true, false, true};
		boolean[] defaultOptions = {false, false, true};
		keyPressedFlag = false;
		keyReleasedFlag = false;
		keyRepeatedFlag = false;
		mimeType = new String[]{"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
		String[] musicExt = {".mid", ".wav", ".amr", ".mp3"};//Extensions of music files
		char[] padChars = {'#', '\u2212', '-'};
		// Empty, so resources are opened by their bare names.
		resourcePrefix = "";
		int[] fixedScales = {262144, 327680};
	}

	public GameScreen() {
		// The canvas is created without suppressing key events, so keyPressed, keyReleased and
		// keyRepeated are still called.
		super(false);
		setFullScreenMode(true);

		// Init key buffers
		pressedKeys = new int[5];
		// Five slots each; an index of -1 marks a buffer as empty.
		newKeys = new int[5];
		releasedKeys = new int[5];
		repeatedKeys = new int[5];
		pressedKeyIndex = -1;
		newKeyIndex = -1;
		releasedKeyIndex = -1;
		repeatedKeyIndex = -1;
	}

	/**
	 * Stop the currently playing streamed media
	 */
	public static void stopMusic()
	{
		// Only stops playback: the player stays allocated and musicId is kept, unlike closeMusic.
		if (musicPlayer != null)
			try
			{
				musicPlayer.stop();
			}
			catch (Exception ex)
			{
			}
	}

	/**
	 * Removes every copy of keyCode from pressedKeys by shifting later entries down, then queues
	 * the release for processKeys. Example: held keys A, B, A (index 2) and A released: B moves to
	 * slot 0, two copies are counted and the index becomes 0, leaving only B.
	 */
	protected final void keyReleased(int keyCode)
	{
		//Delete repeated key codes
		int nIdxDelOffs = 0;
		// nIdxDelOffs counts the copies met so far; each slot is refilled from the entry that many
		// places further on.
		for (int i = 0; i <= pressedKeyIndex; i++)
		{
			if (pressedKeys[i] == keyCode)
			{
				nIdxDelOffs++;
			}
			if (i + nIdxDelOffs <= pressedKeyIndex)
			{
				pressedKeys[i] = pressedKeys[i + nIdxDelOffs];
			}
		}
		pressedKeyIndex -= nIdxDelOffs;

		// At most five releases are queued between processKeys calls; later ones are dropped.
		if (releasedKeyIndex < 4)
		{
			releasedKeys[++releasedKeyIndex] = keyCode;
		}
		keyReleasedFlag = true;
	}

	/**
	 * Called when the canvas is hidden; pauses the midlet and ignores any error it raises.
	 */
	protected final void hideNotify()
	{
		try
		{
			midlet.pauseApp();
		}
		catch (Throwable th)
		{
		}
	}

	/**
	 * Reads a chunk from a data file
	 * 
	 * @param id	Resource ID: file number in the upper 16 bits, chunk index in the lower 16 bits
	 * @return		The chunk data, or <B>null</B> for ID -1
	 */
	public static byte[] getResourceBytes(int id)
	{
		byte[] data = null;
		if (id != -1)
		{
			// Example: id 0x00030002 loads file "r3" unless it is already held and returns its
			// chunk 2.
			final int fileNumber = id >>> 16;
			final int index = id & 0xffff;
			loadDataFile("r" + fileNumber);
			data = getChunk(index);
		}
		return data;
	}

	protected final void keyRepeated(int keyCode)
	{
		//Softkeys are not repeated
		if (keyCode == -6 || keyCode == -21 || keyCode == -7 || keyCode == -22)
			return;
		// Like releases, at most five repeats are queued per processKeys interval.
		if (repeatedKeyIndex < 4)
		{
			repeatedKeys[++repeatedKeyIndex] = keyCode;
		}
		keyRepeatedFlag = true;
	}

	/**
	 * Loads a data file with the resource name, given
	 * to this method.
	 * 
	 * @param name			Name of resource (without resource path)
	 * @return				<B>true</B>, if the resource is loaded correctly;
	 * 						<B>false</B>, otherwise.
	 */
	private static boolean loadDataFile(String name)
	{
		// If resource is already loaded...
		if (name.equals(loadedFileName))
			return true;

		// The loading flag is only set here, never cleared.
		GameMidlet.loading = true;

		// Both are cleared first, so a failed load never leaves the old name marked as loaded.
		loadedFileName = null;
		loadedFileData = null;

		try
		{
			loadedFileData = new byte[4];
			InputStream is = null;
			if ((is = instance.getClass().getResourceAsStream(resourcePrefix + name)) != null)
			{
				// Read length
				is.read(loadedFileData, 0, 4);
				// The header counts the whole file, header included, so reading continues at
				// offset 4 into an array of that total size, and the offsets getChunk reads are
				// positions within the file.
				final int len = readInt(0);
				// Read data
				int read = 4;
				// The length header is kept as the first 4 bytes of loadedFileData, and only the remaining
				// bytes are read into it.
				loadedFileData = new byte[len];
				// InputStream.read may deliver fewer bytes than asked, so reading repeats until
				// the array is full.
				while (read < len)
					read += is.read(loadedFileData, read, len - read);
				is.close();
			}
			else
				return false;

			// The name is recorded only after the whole file has been read.
			loadedFileName = name;
			return true;
		}
		catch (Exception e)
		{
		}

		// Any exception while opening or reading ends here with false.
		return false;
	}

	/**
	 * Get integer value mapped to specified local ID
	 * 
	 * @param localID	Local ID, the integer value corresponds
	 * @return		The mapped integer value that corresponds to given local ID
	 */
	public static int getMappedValue(int localID)
	{
		// Reads the slot type registerSoftkey stored for this id; an id never registered yields
		// null, and the cast and unboxing then throw NullPointerException.
		return ((Integer) cache.get(new Integer(0x3000000 | localID))).intValue();
	}

	public static void clearPlayer()
	{
		closePlayer(null);
	}

	public static void showScreen(boolean reset)
	{
		// Setting paused makes the showNotify that follows setCurrent skip startApp.
		paused = true;
		Display.getDisplay(GameMidlet.app).setCurrent(instance);
	}

	public static void setMidlet(GameMidlet midlet)
	{
		// The canvas is built only once; later calls only replace the midlet.
		if (instance == null) instance = new GameScreen();
		GameScreen.midlet = midlet;

	}

	public static int getScreenWidth()
	{
		return instance.getWidth();
	}

	/**
	 * Loads the strings into the application
	 */
	public static void loadStrings()
	{
		//Set loading...
		GameMidlet.loading = true;

		//Read strings from res/p file...
		stringRows = new String[25];
		if (!"null".equals("null"))
		{
			resourcePrefix = "null";
		}
		// A missing file leaves every entry null. Each record is a 1-based row byte followed by a
		// UTF string, read until EOFException marks the end of the file.
		try
		{
			InputStream in = null;
			if ((in = instance.getClass().getResourceAsStream(resourcePrefix + "p")) != null)
			{
				DataInputStream str = new DataInputStream(in);
				try
				{
					while (true)
					{
						//Get row/line
						int row = str.readByte() - 1;
						// A row byte outside 1 to 25 throws, and the outer catch stops reading at
						// that point.
						stringRows[row] = str.readUTF();
					}
				}
				catch (EOFException eofEx)
				{
					str.close();
				}
			}
		}
		catch (Exception ex)
		{
		}

		//Strings given in the JAD replace those from the jar file...
		for (int idx = 1; idx <= 25; idx++)
		{
			String ret;
			// JAD properties DCHOC-1 to DCHOC-25 override stringRows[0] to [24] one by one.
			if ((ret = GameMidlet.app.getAppProperty("DCHOC-" + idx)) != null)
			{
				stringRows[idx - 1] = ret;
			}
		}

		String[] addStr = new String[1];
		addStr[0] = getStringResource(2);

		//Create new cache (or refresh it)...
		cache = new Hashtable();

		//Reset indices...
		activeIndex = -1;
		pendingIndex = -1;

		// Font height plus 6: a 12-pixel font gives an 18-pixel bar; setSoftkeyFont may raise it
		// later.
		bottomBarHeight = (font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL)).getHeight() + 2 + 2 + 2;
	}

	/**
	 * Creates and inits a new player instance.
	 *
	 * @param soundID	The ID of the sound table
	 * @param loopCount	Number of times the sound is played
	 * @return			The created player instance
	 */
	private static Player createPlayer(int soundID, int loopCount)
	{
		// Returns null when no player could be created; a failure after creation returns the
		// player in whatever state it reached.
		Player ret = null;
		try
		{
			ret = createPlayer(soundID);
			if (ret.getState() != Player.PREFETCHED)
			{
				ret.prefetch();
			}

			//Set loop count and volume...
			ret.setLoopCount(loopCount);
			VolumeControl vc;
			if ((vc = (VolumeControl) ret.getControl("VolumeControl")) != null)
			{
				// VolumeControl levels run from 0 to 100, so music plays at level 50.
				vc.setLevel(50);
			}

			//Start player...
			ret.start();
		}
		catch (Exception ex)
		{
		}
		return ret;
	}

	protected final void keyPressed(int keyCode)
	{
		//Grow the buffer of held keys if needed
		if (++pressedKeyIndex >= pressedKeys.length)
		{
			int[] oldKeys;
			pressedKeys = new int[(oldKeys = pressedKeys).length + 1];
			System.arraycopy(oldKeys, 0, pressedKeys, 0, oldKeys.length);
		}
		pressedKeys[pressedKeyIndex] = keyCode;

		// Separately, at most five presses are queued for processKeys; pressedKeys above still
		// records every press.
		if (newKeyIndex < 4)
		{
			newKeys[++newKeyIndex] = keyCode;
		}
		keyPressedFlag = true;
	}

	/**
	 * Returns the string selected by text property 22
	 * 
	 * @param id	Not used
	 * @return		The selected string, or an empty string if there is none
	 */
	public static String getOptionalText(int id)
	{
		// Text property 22 is parsed as an index into the third row of textIds: 0 gives text id -1
		// (null) and 2 gives -2 (an empty string), while 1, 3 and 4 decode a text. A non-numeric
		// or out-of-range value throws.
		String text = null;
		int[][] textIds = {{-1, -2, -2, -2, -2}, {-1, -2, -2, -2, -1}, {-1, 65615, -2, 65616, 65617}};
		String value;
		if ((value = getStringResource(22)) != null)
		{
			int option = Integer.parseInt(value);
			// A decoded text of exactly one character is discarded, so the result falls back to an
			// empty string.
			if ((text = decodeString(textIds[2][option])) != null && text.length() == 1)
			{
				text = null;
			}
		}
		if (text != null)
		{
			return text;
		}
		return "";
	}

	/**
	 * Passes buffered key events to the midlet
	 */
	public static void processKeys()
	{
		// Presses are dispatched first, then releases, then repeats, and each buffer is emptied
		// after dispatch. Type 0 marks a press, 1 a release, 2 a repeat and 3 a softkey command.
		if (keyPressedFlag)
		{
			for (int i = 0; i <= newKeyIndex; i++)
			{
				onKeyActivity(3);
				int keyCode;
				// Keys -6 and -21 (left) and -7 and -22 (right) are handled as softkeys: instead of the raw code, the command
				// bound to that softkey is sent with type 3, and only if one is bound (index not
				// -1).
				if ((keyCode = newKeys[i]) != -6 && keyCode != -21)
				{
					if (keyCode != -7 && keyCode != -22)
					{
						midlet.handleKey(keyCode, 0);
					}
					else if (pendingIndex != -1)
					{
						midlet.handleKey(pendingIndex, 3);
					}
				}
				else if (activeIndex != -1)
				{
					midlet.handleKey(activeIndex, 3);
				}
			}
			keyPressedFlag = false;
			newKeyIndex = -1;
		}
		if (keyReleasedFlag)
		{
			// Every copy of the released code is also removed from the held keys, with the same
			// shifting as keyReleased.
			for (int i = 0; i <= releasedKeyIndex; i++)
			{
				int keyCode = releasedKeys[i];
				//Delete released key from the held keys
				int nIdxDelOffs = 0;
				for (int j = 0; j <= pressedKeyIndex; j++)
				{
					if (pressedKeys[j] == keyCode)
					{
						nIdxDelOffs++;
					}
					if (j + nIdxDelOffs <= pressedKeyIndex)
					{
						pressedKeys[j] = pressedKeys[j + nIdxDelOffs];
					}
				}
				pressedKeyIndex -= nIdxDelOffs;
				// Softkey releases are not forwarded, since their presses were sent as commands.
				if (keyCode != -6 && keyCode != -21 && keyCode != -7 && keyCode != -22)
				{
					midlet.handleKey(keyCode, 1);
				}
			}
			keyReleasedFlag = false;
			releasedKeyIndex = -1;
		}
		if (keyRepeatedFlag)
		{
			for (int i = 0; i <= repeatedKeyIndex; i++)
			{
				int keyCode = repeatedKeys[i];
				// Repeats are forwarded with type 2; keyRepeated has already left out the
				// softkeys.
				midlet.handleKey(keyCode, 2);
			}
			keyRepeatedFlag = false;
			repeatedKeyIndex = -1;
		}
	}

	/**
	 * Replaces the placeholders of a text with parameters:
	 * "%U" for a single parameter, "%0U", "%1U", ... otherwise
	 * 
	 * @param text		Text with placeholders
	 * @param params	Parameter values
	 * @return			The text with the placeholders replaced
	 */
	public static String format(String text, String[] params)
	{
		try
		{
			// With one parameter only "%U" is replaced; with several, "%0U", "%1U" and so on, each
			// at its first occurrence only. Example: "Round %U" with {"2/3"} gives "Round 2/3".
			if (params.length == 1)
			{
				text = replaceFirst(text, "%U", params[0]);
			}
			else
			{
				for (int i = 0; i < params.length; i++)
				{
					text = replaceFirst(text, "%" + i + "U", params[i]);
				}
			}
		}
		catch (Exception ex)
		{
		}
		// If anything throws, such as a null text, the text comes back as far as it had been
		// replaced.
		return text;
	}

	/**
	 * Returns the height of scrolling labels 
	 * 
	 * @return Height of scroll labels in pixels
	 */
	public static int getLineHeight()
	{
		return bottomBarHeight;
	}
	public static int getCanvasHeight()
	{
		return instance.getHeight();
	}

	public static Image createImage(int resourceId)
	{
		Image image = null;
		// -1 means no image and yields null without reading a file.
		if (resourceId != -1)
		{
			byte[] bytes = getResourceBytes(resourceId);
			image = Image.createImage(bytes, 0, bytes.length);
		}
		return image;
	}

	public static DataInputStream openStream(int resourceId)
	{
		// The stream reads the chunk's bytes from memory; -1 gives null.
		if (resourceId != -1)
		{
			return new DataInputStream(new ByteArrayInputStream(getResourceBytes(resourceId)));
		}
		return null;
	}

	public static void repaintNow()
	{
		// paint draws only while this flag is set, so repaints the platform starts on its own draw
		// nothing. serviceRepaints blocks until the paint has run, so the flag is cleared only
		// afterwards.
		repainting = true;
		instance.repaint();
		instance.serviceRepaints();
		repainting = false;
	}
	
	public static void setSoftkeyFont(Object[] font)
	{
		softkeyFont = font;
		if (font != null)
		{
			int barHeight = Widget.getFontHeight(softkeyFont) + 2 + 2;
			// The bar only grows: a font smaller than the current bar keeps its height.
			if (barHeight > bottomBarHeight)
			{
				bottomBarHeight = barHeight;
			}
		}
	}

	// The high 16 bits select the data file, the low 16 bits the chunk inside it;
	// each byte of the chunk indexes the character table kept in chunk 0 of file 0.
	public static String decodeString(int textId)
	{
		int fileIndex;
		int chunkIndex;
		String s;
		byte[] data;
		Object object;
		DataInputStream _rs;
		// -1 means no text and -2 an empty one; neither reads a file.
		if (textId == -1)
		{
			return null;
		}
		if (textId == -2)
		{
			return "";
		}
		try
		{
			// The character table is read once from file "l0_0": two bytes are skipped and the UTF
			// string after them becomes charBuffer.
			if (charBuffer == null)
			{
				fileIndex = 0;
				chunkIndex = 0;
				s = new StringBuffer().append("l").append(fileIndex).append("_").append(chunkIndex).toString();
				object = null;
				loadDataFile(s);
				_rs = new DataInputStream(new ByteArrayInputStream(getChunk(0)));
				_rs.readByte();
				_rs.readByte();
				String src = _rs.readUTF();
				_rs.close();
				charBuffer = src.toCharArray();
			}
			// Example: text id 0x00010003 opens file "l1_3" and decodes its chunk 3.
			fileIndex = textId >>> 16;
			chunkIndex = textId & 0x0000FFFF;
			s = new StringBuffer().append("l").append(fileIndex).append("_").append(chunkIndex).toString();
			object = null;
			loadDataFile(s);
			data = getChunk(chunkIndex);
			StringBuffer buffer = new StringBuffer(data.length);
			for (int i = 0; i < data.length; ++i)
			{
				// Each byte is taken unsigned, so a table of up to 256 characters can be indexed.
				buffer.append(charBuffer[(data[i] & 0xff)]);
			}
			return buffer.toString();
		}
		catch (Exception _evt)
		{
			// A missing file or chunk, or a byte beyond the table, makes the result null.
			return null;
		}
	}

	/**
	 * Puts command id in the left (primary) or right slot. pos 1 forces the left slot and any pos
	 * but 0 or 1 the right one. With pos 0, types 0 and 1 prefer the left slot and others the
	 * right: a free preferred slot takes the command, one holding an equal or higher type sends it
	 * to the other slot, and one holding a lower type gives way, its command moving to the other
	 * slot by a recursive call after clearSoftkeys empties both.
	 */
	public static void showSoftkey(int id, final int pos)
	{
		String text;
		Image image;
		int type;
		// These lookups need the id registered first; for an unknown id the unboxing of the type
		// throws.
		text = (String)cache.get(new Integer(16777216 | id));
		image = (Image)cache.get(new Integer(33554432 | id));
		type = ((Integer)cache.get(new Integer(50331648 | id))).intValue();
		boolean primary = true;
		int index = -1;
		if (pos == 0)
		{
			if (type != 0 && type != 1)
			{
				if (pendingIndex == -1)
				{
					primary = false;
				}
				else if (type > pendingType)
				{
					index = pendingIndex;
					primary = false;
				}
			}
			else if (activeIndex != -1)
			{
				if (type > activeType)
				{
					index = activeIndex;
				}
				else
				{
					primary = false;
				}
			}
			if (index != -1)
			{
				clearSoftkeys();
				if (primary)
				{
					showSoftkey(index, 3);
				}
				else
				{
					showSoftkey(index, 1);
				}
			}
		}
		else if (pos == 1)
		{
		}
		else
		{
			primary = false;
		}
		// The chosen slot gets the command's type, image and text for paint and later placements.
		if (primary)
		{
			activeIndex = id;
			activeType = type;
			activeImage = image;
			activeText = text;
		}
		else
		{
			pendingIndex = id;
			pendingType = type;
			pendingImage = image;
			pendingText = text;
		}
	}

	public static byte[] loadRecord(String name)
	{
		// Marks that persistent storage has been used.
		GameMidlet.storageTouched = true;
		byte[] temp = null;
		RecordStore rs = null;
		try
		{
			// Opens without creating, so a missing store throws and the method returns null. Only
			// record 1 is read, which is where saveRecord's fresh store puts its single record.
			rs = RecordStore.openRecordStore(name, false);
			temp = rs.getRecord(1);
			rs.closeRecordStore();
		}
		catch (Exception _ex)
		{
			// A store that opened but could not be read is closed again, so it can be rewritten.
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception _e)
			{
			}
		}
		return temp;
	}

	public static void saveRecord(String name, byte[] buf, int isNew)
	{
		GameMidlet.storageTouched = true;
		// Once setNeedsRedraw has been called, only writes with isNew 1 go through: saveSettings
		// and the reset of progress still write, while saveGame, which passes 0, is ignored.
		if (needsRedraw && isNew != 1)
		{
			return;
		}
		try
		{
			// The store is deleted and recreated, so the new data always becomes record 1, the one
			// loadRecord reads; a null buffer only deletes it.
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception _ex)
		{
		}
		if (buf != null)
		{
			try
			{
				RecordStore rs = RecordStore.openRecordStore(name, true);
				rs.addRecord(buf, 0, buf.length);
				rs.closeRecordStore();
			}
			catch (Exception _ex)
			{
			}
		}
	}

	public static void setNeedsRedraw()
	{
		needsRedraw = true;
	}

	public static void releaseKeys(int pos)
	{
		// Only pos 0 acts: every held key is reported released through the midlet and the held
		// list is emptied.
		if (pos == 0)
		{
			for (int i = 0; i <= pressedKeyIndex; ++i)
			{
				midlet.setKeyState(pressedKeys[i], 1);
			}
			pressedKeyIndex = -1;
		}
	}

	public static void registerSoftkey(int id, int textId, Image image, int slotType)
	{
		// The text is decoded at registration and cached as a string. An image is stored only when
		// given, so showSoftkey then finds null and paint falls back to the text.
		cache.put(new Integer(id), new Integer(textId));
		cache.put(new Integer(16777216 | id), decodeString(textId));
		if (image != null)
		{
			cache.put(new Integer(33554432 | id), image);
		}
		cache.put(new Integer(50331648 | id), new Integer(slotType));
	}

	public static void clearSoftkeys()
	{
		activeIndex = -1;
		activeImage = null;
		activeText = null;
		pendingIndex = -1;
		pendingImage = null;
		pendingText = null;
	}

	public static void closeMusic()
	{
		// Stops, deallocates and closes the player and forgets which music was playing, so
		// setSound cannot resume it.
		closePlayer(musicPlayer);
		musicId = -1;
		musicPlayer = null;
	}

	private static void setPair(int[] pair, int x, int y)
	{
		// Clamps y to maxY before storing the pair.
		if (y > maxY)
		{
			y = maxY;
		}
		pair[0] = x;
		pair[1] = y;
	}

	private static void playMusic(int soundId, int loopCount)
	{
		// With sound off nothing plays and musicId keeps its old value; a valid id closes any
		// current music first.
		if (soundLevel == 0)
		{
			return;
		}
		if (soundId != -1)
		{
			closePlayer(null);
			closeMusic();
			musicLoops = loopCount;
			musicPlayer = createPlayer(soundId, loopCount);
			musicId = soundId;
		}
	}

	// Chunk offsets are stored as big-endian ints after the chunk count at byte 4.
	private static byte[] getChunk(int chunkId)
	{
		int fileLength = loadedFileData.length;
		int count = readInt(4);
		int offset = readInt(8 + (chunkId << 2));
		int length;
		// The last chunk runs to the end of the file, the others up to the next offset. Example
		// with three chunks: chunk 1 spans from the offset stored at byte 12 to the one at byte
		// 16, chunk 2 from the offset at byte 16 to the end.
		if (chunkId == count - 1)
		{
			length = fileLength - offset;
		}
		else
		{
			length = readInt(8 + (chunkId << 2) + 4) - offset;
		}
		byte[] data = new byte[length];
		System.arraycopy(loadedFileData, offset, data, 0, length);
		return data;
	}

	private static int readInt(int pos)
	{
		// Big-endian 32-bit value at pos in the held file.
		return (loadedFileData[pos] & 0xff) << 24 | (loadedFileData[pos + 1] & 0xff) << 16 | (loadedFileData[pos + 2] & 0xff) << 8 | loadedFileData[pos + 3] & 0xff;
	}

	// Entry 5 is a "!.!"-separated list whose items may be overridden by application properties;
	// it yields null when every item ends up as "none".
	public static String getStringResource(final int stringId)
	{
		// stringId is 1-based; stringRows[24], string 25, is the value that turns a property
		// override into "none".
		String string = stringRows[stringId - 1];
		if (stringId == 5)
		{
			String s = string;
			string = null;
			if (s != null)
			{
				String aid = stringRows[24];
				int allNone = 1;
				int arrayLen = 0;
				int arrayIndex = 0;
				int nindex;
				int index_eom = 0;
				// The first pass only counts items: "a!.!b" gives 2, and a trailing separator adds
				// none, since the scan then stands at the string's length.
				while (index_eom < s.length())
				{
					arrayLen++;
					if ((nindex = s.indexOf("!.!", index_eom)) == -1)
					{
						nindex = s.length();
					}
					index_eom = nindex + "!.!".length();
				}
				String[] names = new String[arrayLen];
				index_eom = 0;
				while (arrayIndex < names.length)
				{
					if ((nindex = s.indexOf("!.!", index_eom)) == -1)
					{
						nindex = s.length();
					}
					String name = s.substring(index_eom, nindex);
					String cfg_name = new StringBuffer().append("DCHOC-GMG-").append(arrayIndex).toString();
					String cfg_value;
					// The property "DCHOC-GMG-<n>" replaces item n, and a value equal to
					// stringRows[24] turns it into "none".
					if ((cfg_value = GameMidlet.instance.getAppProperty(cfg_name)) != null && ! cfg_value.equals(""))
					{
						if (cfg_value.equals(aid))
						{
							cfg_value = "none";
						}
						name = cfg_value;
					}
					if (!name.equals("none") && allNone != 0)
					{
						allNone = 0;
					}
					names[arrayIndex] = name;
					++arrayIndex;
					index_eom = nindex + "!.!".length();
				}
				// The items, overridden or not, are joined again with the separator; if every item
				// is "none" the result stays null.
				if (allNone == 0)
				{
					string = names[0];
					for (int i = 1; i < names.length; ++i)
					{
						string = new StringBuffer().append(string).append("!.!").append(names[i]).toString();
					}
				}
			}
		}
		return string;
	}

	/**
	 * Returns digit, star and pound codes unchanged and turns the game actions up, left, fire,
	 * right and down into the codes of keys 2, 4, 5, 6 and 8; every other key gives 0.
	 */
	public static int mapKeyCode(int keyCode)
	{
		int keyCode_ = 0;
		if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
		{
			return keyCode;
		}
		try
		{
			if (keyCode != -11111)
			{
				// getGameAction throws for a code the device does not know; such a key, like
				// -11111, maps to 0.
				keyCode_ = instance.getGameAction(keyCode);
			}
		}
		catch (Exception ex)
		{
		}
		if (keyCode_ != 0)
		{
			if (keyCode_ == Canvas.RIGHT)
			{
				keyCode_ = Canvas.KEY_NUM6;
			}
			else if (keyCode_ == Canvas.DOWN)
			{
				keyCode_ = Canvas.KEY_NUM8;
			}
			else if (keyCode_ == Canvas.LEFT)
			{
				keyCode_ = Canvas.KEY_NUM4;
			}
			else if (keyCode_ == Canvas.UP)
			{
				keyCode_ = Canvas.KEY_NUM2;
			}
			else if (keyCode_ == Canvas.FIRE)
			{
				keyCode_ = Canvas.KEY_NUM5;
			}
			else
			{
				keyCode_ = 0;
			}
			return keyCode_;
		}
		else
		{
			return 0;
		}
	}

	public final void paint(Graphics g)
	{
		// Only repaintNow draws, so other repaints leave the screen as it was.
		if (repainting)
		{
			midlet.drawScreen(g);
			g.setClip(0, 0, instance.getWidth(), instance.getHeight());
			int screenWidth = instance.getWidth();
			// Labels sit 2 pixels in from the bottom corners.
			int yOffset = instance.getHeight() - 2;
			g.setFont(font);
			if (activeIndex == -1)
			{
			}
			else if (activeImage != null)
			{
				// The pending item is aligned to the right edge.
				g.drawImage(activeImage, 2, yOffset - activeImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			else if (softkeyFont != null)
			{
				Widget.drawString(softkeyFont, g, activeText, 2, yOffset, Graphics.BOTTOM | Graphics.LEFT);
			}
			else
			{
				// black outline, then the white text
				int x = 2;
				int y = yOffset - 1;
				int color = 0;
				g.setColor(0);
				g.drawString(activeText, x, y, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(activeText, x + 1, y - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(activeText, x + 2, y, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(activeText, x + 1, y + 1, Graphics.BOTTOM | Graphics.LEFT);
				g.setColor(color = 0xffffff);
				g.drawString(activeText, x + 1, y, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (pendingIndex == -1)
			{
			}
			else if (pendingImage != null)
			{
				// The right image ends 2 pixels from the right edge.
				g.drawImage(pendingImage, screenWidth - 2 - pendingImage.getWidth(), yOffset - pendingImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			else if (softkeyFont != null)
			{
				// Widget.drawString is anchored at the left here, so the text's width is
				// subtracted to right-align it.
				Widget.drawString(softkeyFont, g, pendingText, screenWidth - 2 - Widget.stringWidth(softkeyFont, pendingText), yOffset, Graphics.BOTTOM | Graphics.LEFT);
			}
			else
			{
				int x = screenWidth - 2;
				int y = yOffset - 1;
				int color = 0;
				g.setColor(0);
				g.drawString(pendingText, x - 1, y, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(pendingText, x, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(pendingText, x + 1, y, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(pendingText, x, y + 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.setColor(color = 0xffffff);
				g.drawString(pendingText, x, y, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	private static Player createPlayer(int soundId)
	{
		try
		{
			// Every sound is created as the first MIME type. The listener added is this canvas,
			// whose playerUpdate ignores all events.
			Player pl = Manager.createPlayer(new ByteArrayInputStream(getResourceBytes(soundId)), mimeType[0]);
			pl.addPlayerListener(instance);
			return pl;
		}
		catch (Exception _ex)
		{
		}
		// null when the resource or the player cannot be created.
		return null;
	}

	private static String replaceFirst(String text, String target, String replacement)
	{
		int indexOf;
		// Only the first occurrence is replaced; a text without the target comes back as it was.
		if ((indexOf = text.indexOf(target)) >= 0)
		{
			return new StringBuffer().append(text.substring(0, indexOf)).append(replacement)
					.append(text.substring(indexOf + target.length())).toString();
		}
		return text;
	}

	private static void closePlayer(Player p)
	{
		// null is ignored, and failures of stop, deallocate or close are swallowed, so a player
		// may stay partly released.
		if (p != null)
		{
			try
			{
				p.stop();
				p.deallocate();
				p.close();
			}
			catch (Exception _ex)
			{
			}
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
	}

	protected final void showNotify()
	{
		// The show that follows showScreen only consumes the flag; any other show, such as a
		// return after hideNotify, resumes the midlet.
		if (paused)
		{
			paused = false;
		}
		else
		{
			try
			{
				midlet.startApp();
			}
			catch (Throwable _ex)
			{
			}
		}
	}

	public static Board getMainState()
	{
		// Created on first use and shared from then on.
		if (boardState == null)
		{
			boardState = new Board();
		}
		return boardState;
	}

	public static Entity getRenderState()
	{
		if (renderState == null)
		{
			renderState = new Entity();
		}
		return renderState;
	}

	/**
	 * Builds a tween record: int[6] with [0] amplitude, [1] target, [2] base offset, [3] duration,
	 * [4] elapsed ms and [5] curve type; long[1] with the time of the last update; boolean[3] with
	 * [0] rising, [1] active and [2] frozen. A new envelope is inactive and frozen with zero
	 * duration, so isEnvelopeDone already reports it done.
	 */
	private static void initEnvelope(Object[] envelope)
	{
		envelope[0] = new int[6];
		envelope[1] = new long[1];
		envelope[2] = new boolean[3];
		((boolean[])envelope[2])[1] = false;
		((boolean[])envelope[2])[2] = true;
	}

	/**
	 * Starts the envelope now: elapsed time and base are reset, it becomes active and unfrozen,
	 * and its clock starts at elapsedTime.
	 */
	private static void configureEnvelope(Object[] envelope, int target, int duration, boolean rising, int type)
	{
		((int[])envelope[0])[1] = target;
		// Curve 5 runs with an amplitude an eighth above the target: 100 becomes 112, while [1]
		// keeps 100.
		if (type == 5)
		{
			target += target >> 3;
		}
		((int[])envelope[0])[0] = target;
		((int[])envelope[0])[3] = duration;
		((int[])envelope[0])[5] = type;
		((boolean[])envelope[2])[0] = rising;
		((int[])envelope[0])[4] = 0;
		((int[])envelope[0])[2] = 0;
		((boolean[])envelope[2])[1] = true;
		((boolean[])envelope[2])[2] = false;
		((long[])envelope[1])[0] = elapsedTime;
	}

	private static void resetEnvelope(Object[] envelope)
	{
		// Restarts with the same target, duration, direction and curve, but keeps the base offset
		// that configureEnvelope clears.
		int base = ((int[])envelope[0])[2];
		configureEnvelope(envelope, ((int[])envelope[0])[1], ((int[])envelope[0])[3], ((boolean[])envelope[2])[0], ((int[])envelope[0])[5]);
		((int[])envelope[0])[2] = base;
	}

	// Advances the envelope by the time elapsed since its last update and returns its
	// current value, shaped by the curve type kept in slot 5.
	private static int computeEnvelope(Object[] envelope)
	{
		if (!((boolean[])envelope[2])[1])
		{
			// An inactive envelope yields 0.
			return 0;
		}
		int dt = 0;
		// A frozen envelope does not advance.
		if (!((boolean[])envelope[2])[2])
		{
			dt = (int)(elapsedTime - ((long[])envelope[1])[0]);
		}
		if (dt > 0)
		{
			((int[])envelope[0])[4] += dt;
			// Elapsed time is clamped to the duration, so the value stays at its end point once
			// done.
			if (((int[])envelope[0])[4] > ((int[])envelope[0])[3])
			{
				((int[])envelope[0])[4] = ((int[])envelope[0])[3];
			}
			((long[])envelope[1])[0] = elapsedTime;
		}
		int elapsed = ((int[])envelope[0])[4];
		int part = 0;
		switch (((int[])envelope[0])[5])
		{
		// Linear: for the intro (amplitude 100 over 3000 ms) 1500 ms give 50.
		case 0:
		part = elapsed * ((int[])envelope[0])[0] / ((int[])envelope[0])[3];
		break;
		// The other curves scale a Widget.sin value by the amplitude over 32768; curves 1 and 4
		// shift its phase by 16384.
		case 1:
		part = ((int[])envelope[0])[0] - (Widget.sin((elapsed << 14) / ((int[])envelope[0])[3] + 16384) * ((int[])envelope[0])[0] / 32768);
		break;
		case 2:
		part = Widget.sin((elapsed << 14) / ((int[])envelope[0])[3]) * ((int[])envelope[0])[0] / 32768;
		break;
		case 3:
		part = Widget.sin((elapsed * 32768) / ((int[])envelope[0])[3]) * ((int[])envelope[0])[0] / 32768;
		break;
		case 4:
		part = ((int[])envelope[0])[0] - ((Widget.sin((elapsed * 32768) / ((int[])envelope[0])[3] + 16384) * ((int[])envelope[0])[0] / 32768 + ((int[])envelope[0])[0]) >> 1);
		break;
		case 5:
		part = Widget.sin((elapsed * 20480) / ((int[])envelope[0])[3]) * ((int[])envelope[0])[0] / 32768;
		break;
		default:
		part = 0;
		break;
		}
		// A rising envelope returns base plus the part, a falling one base plus target minus the
		// part: a falling linear envelope to 100 gives 50 halfway and 0 at the end.
		return ((int[])envelope[0])[2] + (((boolean[])envelope[2])[0] ? part : ((int[])envelope[0])[1] - part);
	}

	private static boolean isEnvelopeDone(Object[] envelope)
	{
		// True once elapsed time reaches the duration; a fresh envelope has both at 0 and counts
		// as done.
		if (((int[])envelope[0])[4] >= ((int[])envelope[0])[3])
		{
			return true;
		}
		return false;
	}

	// Finds the heading towards the target by a binary search over the slope table,
	// then stores the rotation and the offsets relative to the actor's anchor.
	private static void setHeading(Object[] actor, int angleOffset, int[] targetX, int[] targetY)
	{
		// The target arrays are indexed by the rod the fish is tied to ([28]); [5] and [8] hold
		// the fish's position.
		int valX = ((int[])actor[1])[5] - targetX[((int[])actor[1])[28]];
		int valY = ((int[])actor[1])[8] - targetY[((int[])actor[1])[28]];
		int slope = 99999;
		if (valY != 0)
		{
			// slope is |dx| / dy in units of 1/1024; it keeps 99999 when dy is 0.
			slope = (valX << 10) / valY;
		}
		if (slope < 0)
		{
			slope = -slope;
		}
		// The search yields a table index from 0 to 63. The signs of dx and dy then place it in
		// one quarter of a 256-step circle (dx < 0 and dy < 0 add 128), angleOffset is added, and
		// the angle is stored plain in [26] and shifted left by 8 in [15], the form drawActor
		// passes to Widget.setRotation.
		int low = 0;
		int mid = 32;
		int high = 64 - 1;
		// Binary search over entries 0..63 of angleTable; it needs the table sorted ascending and
		// leaves mid at the match or the last midpoint.
		while (low < high - 1)
		{
			if (slope > angleTable[mid])
			{
				low = mid;
			}
			else if (slope < angleTable[mid])
			{
				high = mid;
			}
			else
			{
				break;
			}
			mid = low + high >> 1;
		}
		((int[])actor[1])[15] = valX >= 0 ? (valY >= 0 ? mid : 256 / 2 - mid) : (valY < 0 ? mid + 256 / 2 : 256 - mid & 0xff);
		((int[])actor[1])[15] = (((int[])actor[1])[15] + angleOffset) % 256;
		((int[])actor[1])[26] = ((int[])actor[1])[15];
		((int[])actor[1])[15] <<= 8;
		((int[])actor[1])[24] = ((int[])actor[1])[5] - (((int[])actorTable[((int[])actor[1])[28]][7])[2] - ((Widget)actor[0]).getBoundsWidth() / 2);
		// [24] and [25] are offsets from the rod's position ([7][2], [7][3]); [24] is kept
		// non-zero.
		if (((int[])actor[1])[24] == 0)
		{
			((int[])actor[1])[24] = 1;
		}
		((int[])actor[1])[25] = ((int[])actor[1])[8] - ((int[])actorTable[((int[])actor[1])[28]][7])[3];
		((int[])actor[1])[27] = 0;
		((int[])actor[1])[13] = ((int[])actor[1])[8];
	}

	/**
	 * Frees the sprite's parts and puts the actor into state 7, which actorVisible hides.
	 */
	private static void resetActor(Object[] actor)
	{
		((Widget)actor[0]).releaseParts();
		setActorState(actor, 7);
	}

	private static void drawActor(Object[] actor, Graphics g, int viewcx, int viewcy, int viewbuffw, int viewbuffh)
	{
		if (actorVisible[((int[])actor[1])[0]])
		{
			// States 6 and 10 are drawn at the hook of the rod in [28] (point 0 of its line),
			// converted from fixed point to pixels.
			if (((int[])actor[1])[0] == 6 || ((int[])actor[1])[0] == 10)
			{
				((int[])actor[1])[5] = physics.pointX[((int[])actorTable[((int[])actor[1])[28]][5])[0]] >> 18;
				((int[])actor[1])[8] = physics.pointY[((int[])actorTable[((int[])actor[1])[28]][5])[0]] >> 18;
			}
			int valCenterScreenX = ((int[])actor[1])[5] - viewcx;
			int valCenterScreenY = ((int[])actor[1])[8] - viewcy;
			int halfTWidth = ((Widget)actor[0]).getFramePartWidth();
			int halfTHeight = ((Widget)actor[0]).getFramePartWidth();
			if (((int[])actor[1])[15] != 0)
			{
				Widget.setRotation(((int[])actor[1])[15]);
			}
			((Widget)actor[0]).setFrame(((int[])actor[1])[18], 1, true);
			if (!((Widget)actor[0]).isFinished())
			{
				((Widget)actor[0]).seekTo(((int[])actor[1])[19]);
			}
			// Scene coordinates are drawn at half scale relative to the view.
			int dx = valCenterScreenX * 50 / 100;
			int dy = valCenterScreenY * 50 / 100;
			// An actor entirely outside the view buffer is not painted; the frame part width
			// serves as the margin on both axes.
			if (dx + halfTWidth < 0 || dx - halfTWidth >= viewbuffw || dy + halfTHeight < 0 || dy - halfTHeight >= viewbuffh)
			{
			}
			else
			{
				((Widget)actor[0]).paint(g, dx, dy);
			}
			// State 5, a biting fish, gets a "!" above it, raised by a 32nd of the view height.
			if (((int[])actor[1])[0] == 5)
			{
				Widget.drawString(biteMarkFont, g, "!", valCenterScreenX * 50 / 100, valCenterScreenY * 50 / 100 - (viewbuffh >> 5), Graphics.BOTTOM | Graphics.HCENTER);
			}
			// The rotation set for a rotated actor is reset to 0 so later drawing is not
			// rotated.
			if (((int[])actor[1])[15] != 0)
			{
				Widget.setRotation(0);
			}
			// State 9 leaves the clip reset to the view buffer.
			if (((int[])actor[1])[0] == 9)
			{
				g.setClip(0, 0, viewbuffw, viewbuffh);
			}
		}
	}

	private static void setActorState(Object[] actor, int state)
	{
		((int[])actor[1])[0] = state;
		// Any state other than 0 and 8 clears flag [2][0].
		if (state != 0 && state != 8)
		{
			((boolean[])actor[2])[0] = false;
		}
	}
	
	/**
	 * Time base, in ms, of the envelopes and of the scrolling text.
	 */
	public static long elapsedTime;
	private static Board boardState;
	private static Entity renderState;
	private static Image activeImage;
	/**
	 * Character table of decodeString, loaded on the first decode.
	 */
	private static char[] charBuffer;
	private static String pendingText;
	/**
	 * Bitmap font for softkey labels, or null to use the system font with an outline.
	 */
	private static Object[] softkeyFont;
	/**
	 * Slot type of the right command, compared in showSoftkey.
	 */
	private static int pendingType;
	private static int cursor;
	/**
	 * Font of the "!" over a biting fish; setUp sets it to the highlight font.
	 */
	private static Object[] biteMarkFont;
	/**
	 * 3 when sound is on, 0 when off.
	 */
	private static int soundLevel;
	private static int[] indexTableA;
	private static int[] indexTableB;
	/**
	 * The two rod owners, the player at index 0. Each Object[10] holds [0] to [3] sprites, [4] ids
	 * of its arm links, [5] and [6] the ids of its 30 line points and links, [7] an int[23] state,
	 * [8] its bob envelope and [9] a boolean[7] of flags.
	 */
	private static Object[][] actorTable;
	/**
	 * Fixed-point physics world (18 fraction bits) holding the rod arms and lines; created in
	 * group 2 step 4 and dropped when group 2 is released.
	 */
	private static PhysicsWorld physics;
	/**
	 * True only inside repaintNow.
	 */
	private static boolean repainting;
	/**
	 * Set by setNeedsRedraw; from then on saveRecord ignores writes whose isNew is not 1.
	 */
	private static boolean needsRedraw;
	private static int maxY;

    // Instance

    // Layout

    private static int mode;

    // Arrays
    private static Widget[] sprites;
    /**
     * Level record: [8] an int[1] with the level's total fish count, [0] to [7] per-point arrays
     * rebuilt by initLevel.
     */
    private static Object[] infoData;
    private static int unitCount;
    /**
     * Widget created in group 2 step 5; each new match scene resets its frame.
     */
    private static Widget currentMenu;
    /**
     * Fish widgets of the current level, released by releaseSprites or when group 2 is unloaded.
     */
    private static Vector actorSprites;
    private static boolean[] levelCompleted;
    private static Vector effectSprites;
    private static String[] descriptions;
    /**
     * Catch of the player [0] and of the opponent [1] in the current match, in grams as
     * formatWeight reads them.
     */
    private static int[] scores;

    // Sound


    // 0 when sound is off

    // Primitives
    private static int currentTrack;
    /**
     * Unlock counters: each goes from 0 to 1 once it is taken on screen 24, and unlockCount counts
     * the taken ones. setupCharacter gets thirdUnlock as stamina, secondUnlock as power and
     * firstUnlock as the rope type of the player's rod.
     */
    private static int firstUnlock;
    private static int thirdUnlock;
    private static int secondUnlock;
    private static int unlockCount;
    /**
     * Round within the current level, 0-based; condition 60 moves it on and wraps it to 0.
     */
    private static int roundCounter;
    private static int timer;
    private static int mapCols;

    // Booleans
    private static boolean inProgress;
    private static boolean paused2;

    // Static fields
    public static long lastTime;

    /**
     * Text for an item: on screen 2 item 0 becomes text 37 while flag 9 is set, on screen 0 item 0
     * is the board's text, and other items decode their own id. A null result stays null and an
     * empty one becomes null.
     */
    public static final String lookupText(Object[] stateData, int displayMode, int index, int subIndex) {
        if (displayMode == 2) {
            if (subIndex == 0 && ((boolean[]) stateData[13])[9]) {
                index = 37;
            }
        } else if (displayMode == 0) {
            if (subIndex == 0) {
                return ((Board) stateData[0]).getText();
            }
        } else if (index == -2 && (displayMode == 3 && subIndex == 3 || displayMode == 9 && subIndex == 3)) {
            // no-op
        } else if (index == -2) {
            // no-op
        } else if (displayMode == 14) {
            // no-op
        } else if (displayMode == 21 && index == -2) {
            return format(decodeString(index), new String[]{"65"});
        }
        String text = decodeString(index);
        return text == null || text.length() != 0 ? text : null;
    }

    /**
     * Hook 1 gives screens 6 and 7 the small font of context[1]. Hook 2 shows the current sound
     * setting in the choice item of screen 3 (column 0) or screen 9 (column 1), the values
     * applyTransition reads back for commands 23 and 10.
     */
    public static final void applyEffect(Object[] stateData, int displayMode, Object[] menu, int hook) {
        if (hook == 0) {
            // no-op
        } else if (hook == 1) {
            switch (displayMode) {
                case 6:
                case 7:
                    Widget.setFonts(menu, null, (Object[]) stateData[1], (Object[]) stateData[1]);
                    break;
                default:
                    break;
            }
        } else if (hook == 2) {
            int i = soundLevel == 0 ? 0 : 1;
            switch (displayMode) {
                case 3:
                    ((int[]) menu[17])[0] = i;
                    break;
                case 9:
                    ((int[]) menu[17])[1] = i;
                    break;
                default:
                    break;
            }
        }
    }

    private static boolean isCompatible(int srcType, int dstType) {
        // Groups 1 and 7 go with any other, so moving to or from them never unloads a group.
        if (dstType == 1 || srcType == 1) {
            return true;
        }
        return srcType == 7 || dstType == 7;
    }

    /**
     * Runs one loading step: opType is the resource group and arg the step number. runStateMachine
     * counts 1 step for group 0, 14 for group 2, 6 for group 3 and 20 for group 4.
     */
    public static final void loadGroupStep(Object[] stateData, int opType, int arg) {
        switch (opType) {
            case 0:
                if (!fontLoaded && arg == 0) {
                    // Custom-font items of the main menu use the highlight font held in slot 4.
                    stateData[3] = (Object[]) stateData[4];
                    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    fontLoaded = true;
                }
                if (arg == 0) {
                    // The first step of group 0 also saves the progress.
                    saveGame(stateData);
                    return;
                }
                return;
            case 2:
                if (arg < 0) {
                    return;
                }
                if (arg < 0) {
                    return;
                }
                if (arg < 0) {
                    return;
                }
                Object[] hud = (Object[]) stateData[5];
                // Arguments 8 and up are offsets from 8; 9 and 10 do nothing, and 0 to 7 run the
                // setup steps below. In the offset 5 branch, slot 4 and matchState are set to -1 as a
                // marker.
                if (arg >= 8) {
                    if ((arg - 8) == 0) {
                        loadSingleSprite(327695);
                        loadSingleSprite(327694);
                    } else if ((arg - 8) != 1 && (arg - 8) != 2) {
                        int idx3 = arg - 8;
                        if (idx3 == 3) {
                            decodeString(65548);
                        } else if (idx3 != 4) {
                            if (idx3 == 5) {
                                ((int[]) hud[0])[4] = -1;
                                matchState = -1;
                            }
                        } else {
                            ((int[]) hud[0])[9] = 12;
                        }
                    }
                    return;
                }
                // The steps depend on their order: 0 builds actorTable before 1 and 2 fill it,
                // step 2 copies the widgets loaded in step 1, and the physics world of step 4 must
                // exist before a match scene is built.
                if (arg == 0) {
                    unitCount = 2;
                    actorTable = new Object[2][];
                    Object[] actor0 = new Object[10];
                    initCharacter(actor0, 0);
                    actorTable[0] = actor0;
                    Object[] actor1 = new Object[10];
                    initCharacter(actor1, 1);
                    actorTable[1] = actor1;
                } else if (arg == 1) {
                    loadCharacterAnimations(actorTable[0]);
                } else if (arg == 2) {
                    loadCharacterAnimations(actorTable[1]);
                } else if (arg == 3) {
                    scores = new int[2];
                } else if (arg == 4) {
                    // A new world replaces any previous one; the match setup empties it again.
                    physics = new PhysicsWorld();
                } else if (arg == 5) {
                    descriptions = new String[22];
                    descriptions[0] = decodeString(3);
                    descriptions[1] = decodeString(4);
                    descriptions[2] = decodeString(5);
                    descriptions[3] = decodeString(6);
                    descriptions[9] = decodeString(8);
                    descriptions[13] = decodeString(65572);
                    descriptions[14] = decodeString(65573);
                    descriptions[15] = decodeString(65574);
                    descriptions[16] = decodeString(65575);
                    descriptions[20] = decodeString(-2);
                    descriptions[21] = decodeString(-2);
                    int[] ids = {327692};
                    Widget menuWidget = new Widget(Widget.loadAll(ids), true);
                    if (effectSprites == null) {
                        effectSprites = new Vector();
                    }
                    effectSprites.addElement(menuWidget);
                    currentMenu = menuWidget;
                    // Sets the view centre from the screen shape.
                    computeLayout();
                } else if (arg == 6) {
                    // Finds this round's row of levelTable and builds its fish actors.
                    computeLevelIndex();
                    initLevel(infoData, 0);
                }
                return;
            case 3:
                if (arg == 0) {
                    return;
                }
                if (arg == 1) {
                    // Flag 11, taken from the board's option 2, makes this step refresh the board.
                    if (((boolean[]) stateData[13])[11]) {
                        ((Board) stateData[0]).refresh();
                    }
                    return;
                }
                if (arg != 2 && arg != 3) {
                    if (arg == 4) {
                        return;
                    }
                    if (arg != 5) {
                        return;
                    }
                }
                return;
            case 4:
                if (arg == 0) {
                    // The widget that handleKey and paintState show on screen 32.
                    stateData[7] = new Widget(Widget.loadFrames(327684), false);
                    return;
                }
                if (arg == 1) {
                    // Wraps text 76 for screen 33 to the screen width minus 6 pixels, in the text
                    // font of slot 2.
                    stateData[6] = Widget.wrapText(decodeString(76), (Object[]) stateData[2], instance.getWidth() - 6);
                    return;
                }
                if (arg != 2 && arg != 3 && arg != 4 && arg != 5) {
                    if (arg == 6) {
                        return;
                    }
                    if (arg == 7) {
                        // Four widgets that handleKey advances on every update.
                        sprites = new Widget[4];
                        sprites[0] = new Widget(Widget.loadFrames(-1), true);
                        sprites[1] = new Widget(Widget.loadFrames(-1), true);
                        sprites[2] = new Widget(Widget.loadFrames(-1), true);
                        sprites[3] = new Widget(Widget.loadFrames(-1), true);
                        return;
                    }
                    if (arg == 8) {
                        return;
                    }
                }
                return;
            case 8:
                if (arg < 0) {
                    return;
                }
                if (arg < 0) {
                    return;
                }
                if (arg == 0) {
                    // Groups 8 and 11 save the progress at their first step.
                    saveGame(stateData);
                    return;
                }
                return;
            case 9:
                return;
            case 11:
                if (arg == 0) {
                    saveGame(stateData);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Local stop only silences music and resets currentTrack so the next updateMusic starts the
     * track again; otherwise the whole application quits.
     */
    private static void stopAll(boolean local) {
        if (local) {
            closeMusic();
            currentTrack = -1;
            return;
        }
        GameMidlet.instance.quit();
    }

    public static final void loadScreenStep(Object[] stateData, int opType, int arg) {
        switch (opType) {
            case 35:
            case 36:
                if (arg == 1) {
                    String entry;
                    // The table is a count byte followed by four ints per entry;
                    // ConfigTable.table[k][j] holds field k of entry j.
                    byte[] data = getResourceBytes(327683);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        byte count = dis.readByte();
                        ConfigTable.table = new int[4][count];
                        for (int j = 0; j < count; j++) {
                            for (int k = 0; k < 4; k++) {
                                ConfigTable.table[k][j] = dis.readInt();
                            }
                        }
                        dis.close();
                        bais.close();
                    } catch (IOException e) {}
                    // Registers command 34 before ConfigTable.configure is handed that id.
                    registerSoftkey(34, 65620, null, 0);
                    // String 5 arrives with its property overrides already applied by
                    // getStringResource.
                    String linkText = getStringResource(5);
                    String[] links = null;
                    if (linkText != null) {
                        // Count the "!.!"-separated entries
                        int numItems = 0;
                        int searchPos = 0;
                        int countPos = 0;
                        while (countPos < linkText.length()) {
                            numItems++;
                            // indexOf returns -1 when no separator remains, so countPos becomes -1
                            // + 3 = 2; the check below undoes the addition to spot that case and
                            // stop counting. For "a!.!b" this counts 2 entries.
                            countPos = linkText.indexOf("!.!", countPos) + "!.!".length();
                            if (countPos - "!.!".length() == -1) {
                                break;
                            }
                        }
                        links = new String[numItems];
                        searchPos = 0;
                        String lang = decodeString(65621);
                        for (int j = 0; j < numItems; j++) {
                            int endPos = linkText.indexOf("!.!", searchPos);
                            if (endPos == -1) {
                                endPos = linkText.length();
                            }
                            // An empty item, such as one between two adjacent separators, becomes
                            // "nolink".
                            if (searchPos < endPos) {
                                entry = linkText.substring(searchPos, endPos);
                                if ("none".equals(entry)) {
                                    links[j] = null;
                                } else if ("nolink".equals(entry)) {
                                    links[j] = "nolink";
                                } else {
                                    // Append any missing query parameters
                                    if (entry.indexOf("aid=") == -1) {
                                        entry = entry.concat("&aid=4");
                                    }
                                    if (entry.indexOf("clk=") == -1) {
                                        entry = entry.concat("&clk=0");
                                    }
                                    if (entry.indexOf("car=") == -1) {
                                        // car takes string 2 and lng the text decoded into lang.
                                        entry = entry + "&car=" + getStringResource(2);
                                    }
                                    if (entry.indexOf("lng") == -1) {
                                        entry = entry + "&lng=" + lang;
                                    }
                                    links[j] = entry;
                                }
                            } else {
                                links[j] = "nolink";
                            }
                            searchPos = endPos + "!.!".length();
                            // An application property may override the entry
                            entry = "DCHOC-GMG-".concat(String.valueOf(j));
                            String itemValue = GameMidlet.instance.getAppProperty(entry);
                            if (itemValue != null && !itemValue.equals("")) {
                                String trimmed = itemValue.trim();
                                // A property value of "none" or equal to string 25 removes the
                                // link by storing null.
                                if (trimmed.equals("none") || trimmed.equals(getStringResource(25))) {
                                    trimmed = null;
                                }
                                links[j] = trimmed;
                            }
                        }
                    } else {
                        // Without string 5 a single "none" entry is passed on.
                        links = new String[]{"none"};
                    }
                    // Passes the table's columns in the order 1, 3, 0, 2, with the links and
                    // command 34.
                    ConfigTable.configure(ConfigTable.table[1], ConfigTable.table[3], ConfigTable.table[0], ConfigTable.table[2], links, 34, 5);
                    return;
                }
                if (arg == 2) {
                    // Step 2 stores the current sound setting.
                    saveSettings(stateData);
                    return;
                }
                return;
            case 34:
            case 39:
                // Step 1 switches the board to mode 4 and refreshes it.
                if (arg == 1) {
                    ((Board) stateData[0]).setMode(4);
                    ((Board) stateData[0]).refresh();
                    return;
                }
                return;
            case 40:
            case 46:
            case 48:
                // Only step 0 does anything in initLevel; that step also saves the progress.
                initLevel(infoData, arg);
                if (arg == 0) {
                    saveGame(stateData);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * soundLevel is 3 when on and 0 when off, and the rest of the class only tests it against 0. The
     * current player is closed before it is reused, and a player in state 0 is rebuilt from
     * musicId and musicLoops rather than restarted.
     */
    private static void setSound(boolean enable) {
        soundLevel = enable ? 3 : 0;
        if (soundLevel == 0) {
            closeMusic();
            return;
        }
        closePlayer(musicPlayer);
        if (soundLevel != 0 && musicPlayer != null) {
            try {
                if (musicPlayer.getState() == 0) {
                    musicPlayer = createPlayer(musicId, musicLoops);
                } else {
                    musicPlayer.start();
                }
            } catch (Exception e) {}
        }
    }

    private static void updateMusic(Object[] stateData, int opType) {
        // Flag 5 is set when a link was opened from the link screens; while it holds, entering or
        // leaving screen 36 keeps the music as it is.
        if (((boolean[]) stateData[13])[5] && (opType == 36 || ((int[]) stateData[10])[1] == 36)) {
            return;
        }
        int sndIdx = -1;
        switch (opType) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 30:
            case 31:
            case 33:
            case 49:
            case 65536:
            case 65537:
            case 65538:
            case 65539:
            case 65540:
            case 65541:
            case 65542:
            case 65543:
            case 65544:
            case 65545:
            case 65546:
                sndIdx = 262144;
                break;
            case 21:
            case 40:
            case 48:
                sndIdx = 262144;
                break;
        }
        // A type not listed gets no track and stops the music. A listed type starts track 262144
        // unless it is already current, so moving between such screens does not restart it.
        if (sndIdx == -1) {
            closeMusic();
        } else if (sndIdx != currentTrack) {
            playMusic(sndIdx, -1);
        }
        // currentTrack is stored even when music was stopped, so it becomes -1 for modes with no
        // track.
        currentTrack = sndIdx;
    }

    private static void saveSettings(Object[] stateData) {
        // Only byte 3 carries data: 1 when flag 6 is set, which setUp reads back. isNew 1 lets the
        // write through even after setNeedsRedraw.
        byte[] buffer = new byte[4];
        buffer[3] = ((boolean[]) stateData[13])[6] ? (byte) 1 : (byte) 0;
        saveRecord("settings", buffer, 1);
    }

    /**
     * Nothing is written while the main state is in mode 4 or flag 7 is set. The field order below
     * is the record layout, so a loader must read the same sequence: two flags, inProgress,
     * totalScore, levelCompleted[0], thirdUnlock, firstUnlock, secondUnlock, unlockCount, then
     * saveState's data.
     */
    private static void saveGame(Object[] stateData) {
        if (getMainState().getMode() == 4) {
            return;
        }
        // Flag 7 is set when the key sequence on screen 0 matched, so after that progress is never
        // saved.
        if (((boolean[]) stateData[13])[7]) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeBoolean(((boolean[]) stateData[13])[0]);
            dos.writeBoolean(((boolean[]) stateData[13])[1]);
            dos.writeBoolean(inProgress);
            dos.writeInt(totalScore);
            dos.writeBoolean(levelCompleted[0]);
            dos.writeInt(thirdUnlock);
            dos.writeInt(firstUnlock);
            dos.writeInt(secondUnlock);
            dos.writeInt(unlockCount);
            saveState(dos);
            dos.close();
            // isNew 0: skipped once setNeedsRedraw has been called.
            saveRecord("gamedata", baos.toByteArray(), 0);
        } catch (IOException e) {}
    }

    /**
     * Makes the next handleKey return 0 at once, skipping one update.
     */
    public static final void markDirty(Object[] stateData) {
        ((boolean[]) stateData[13])[12] = true;
    }

    private static boolean isSpecialMode(Object[] stateData) {
        // Menu styles 4 and 5 are drawn as centred boxes on white; the others fill the screen.
        return ((int[]) stateData[21])[13] == 4 || ((int[]) stateData[21])[13] == 5;
    }

    /**
     * Whether item id shows on screen type. Screen 0: item 1 only with links (flag 8) and flag 6
     * clear, item 8 with links and flag 6 set, item 0 only while the board has text, and items 3
     * to 6, 9, 11 and 13 never. Screen 1 hides items 2 and 3, screen 3 items 1 to 4, screen 9
     * items 2 to 4; any id not ruled out shows.
     */
    private static boolean isAllowed(Object[] stateData, int type, int id) {
        switch (type) {
            case 0:
                if (id == 9) {
                    return false;
                }
                if (id == 1) {
                    return ((boolean[]) stateData[13])[8] && !((boolean[]) stateData[13])[6];
                }
                if (id == 8) {
                    return ((boolean[]) stateData[13])[8] && ((boolean[]) stateData[13])[6];
                }
                if (id == 5) {
                    return false;
                }
                if (id == 0) {
                    return ((Board) stateData[0]).getText() != null;
                }
                if (id == 13) {
                    return false;
                }
                if (id == 6) {
                    return false;
                }
                if (id == 11) {
                    return false;
                }
                if (id == 4) {
                    return false;
                }
                if (id == 2) {
                    break;
                }
                if (id == 3) {
                    return false;
                }
                break;
            case 1:
                if (id == 2) {
                    return false;
                }
                if (id == 3) {
                    return false;
                }
                break;
            case 3:
                if (id == 0) {
                    break;
                }
                if (id == 1) {
                    return false;
                }
                if (id == 2) {
                    return false;
                }
                if (id != 4) {
                    if (id != 3) {
                        break;
                    }
                    return false;
                }
                return false;
            case 9:
                if (id == 1) {
                    break;
                }
                if (id == 2) {
                    return false;
                }
                if (id == 4) {
                    return false;
                }
                if (id != 3) {
                    break;
                }
                return false;
            case 20:
                if (id == 0) {
                    // Item 0 of the Play menu (continue) shows only while a tournament is in progress.
                    return roundCounter > 0;
                }
                return id != 2;
        }
        return true;
    }

    public static void setupLayout(Object[] stateData, int opType, int capacity, int gap) {
        Widget.setupLayout(stateData, opType, capacity, gap);
    }

    public static void setTitle(Object[] stateData, String text, Image icon, int align) {
        // A title has either an icon or text: the text is dropped when an icon is given.
        Widget.setTitle(stateData, icon == null ? text : null, icon, align);
    }

    public static final void setValue(Object[] stateData, int value, int col) {
        ((int[]) stateData[7])[col] = value;
    }

    public static final void addItem(Object[] stateData, int opType, Object[] menu, int col, int flags, String text, Image[] icons, int iconW) {
        if (isAllowed(stateData, opType, col)) {
            // In menu 24, columns 0, 1 and 2 are marked available from firstUnlock, secondUnlock and
            // thirdUnlock in that order, each when its count is at least 1.
            if (opType == 24) {
                switch (col) {
                    case 0:
                        if (firstUnlock >= 1) {
                            ((int[]) menu[13])[col] = 1;
                        }
                        break;
                    case 1:
                        if (secondUnlock >= 1) {
                            ((int[]) menu[13])[col] = 1;
                        }
                        break;
                    case 2:
                        if (thirdUnlock >= 1) {
                            ((int[]) menu[13])[col] = 1;
                        }
                        break;
                }
            }
            Widget.setItem(menu, col, flags, text, iconW);
            // On the main menu item 1 gets the custom look when isAllowed hides it or flag 9 is
            // clear, item 0 when flag 9 is set. The per-item arrays are created on first need,
            // sized by the menu's item capacity ([21][29]).
            if (opType == 0) {
                boolean customFont = false;
                if (col == 1) {
                    customFont = !isAllowed(stateData, 0, 1) || !((boolean[]) stateData[13])[9];
                } else if (col == 0 && ((boolean[]) stateData[13])[9]) {
                    customFont = true;
                }
                if (customFont) {
                    if (((int[][]) menu[0]) == null) {
                        menu[0] = new int[((int[]) menu[21])[29]][];
                    }
                    ((int[][]) menu[0])[col] = new int[]{300, 300, 300, 300, 1000, 300};
                    if (((Object[][]) menu[1]) == null) {
                        menu[1] = new Object[((int[]) menu[21])[29]][];
                    }
                    ((Object[][]) menu[1])[col] = (Object[]) stateData[3];
                }
            }
        }
    }

    public static final void addStrings(Object[] stateData, int opType, Object[] menu, int col, String text, String[] choices, int flags) {
        if (isAllowed(stateData, opType, col)) {
            Widget.setItem(menu, col, 5, text, flags);
            // menu[17] and menu[18] are created together; each choice starts at 0 and its limit is
            // the number of choices.
            if (((int[]) menu[17]) == null) {
                menu[17] = new int[((int[]) menu[21])[29]];
                menu[18] = new int[((int[]) menu[21])[29]];
            }
            ((int[]) menu[17])[col] = 0;
            ((int[]) menu[18])[col] = choices.length;
            if (((String[][]) menu[20]) == null) {
                menu[20] = new String[((int[]) menu[21])[29]][];
            }
            ((String[][]) menu[20])[col] = choices;
        }
    }

    public static void applyStyle(Object[] stateData, int style) {
        Widget.applyStyle(stateData, style);
    }

    public static final void drawCentered(Object[] stateData, Object[] menu) {
        int screenW = instance.getWidth();
        int screenH = instance.getHeight() - bottomBarHeight;
        int wx = 0;
        int wy = 0;
        int w = screenW;
        int h = screenH;
        // Special modes get their preferred size, centred in the area above the softkey bar.
        // Example: on a 240 by 320 screen with an 18-pixel bar the area is 240 by 302, and a 200
        // by 100 box lands at 20, 101.
        if (isSpecialMode(menu)) {
            w = Widget.getPreferredWidth(menu, screenW);
            h = Widget.getPreferredHeight(menu, w, screenH);
            wx = (screenW - w) >> 1;
            wy = (screenH - h) >> 1;
        }
        Widget.setBounds(menu, wx, wy, w, h);
    }

    /**
     * Screens 6, 7, 32 and 33 return false, which keeps applyTransition from pushing them onto the
     * history stack.
     */
    private static boolean isInteractive(int id) {
        switch (id) {
            case 6:
            case 7:
            case 32:
            case 33:
                return false;
            default:
                return true;
        }
    }

    public static final void drawProgressBar(Object[] stateData, Graphics g, int progress) {
        int width = instance.getWidth();
        int height = instance.getHeight();
        // setColor ignores the top byte, so the fill is opaque.
        g.setColor(0x23F0F0FF);
        g.fillRect(0, 0, width, height);
        int barWidth = width >> 1;
        // The bar is half the screen wide and a 64th of its height, at least 5 pixels, centred;
        // the fill leaves a 2-pixel border. Example: a 240-wide screen at 50% gives a 120-pixel
        // bar filled over 58 pixels.
        int barHeight = Math.max(height >> 6, 5);
        int barX = (width - barWidth) >> 1;
        int barY = (height - barHeight) >> 1;
        int fillWidth = ((barWidth - 4) * progress) / 100;
        g.setColor(0x000000);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        g.setColor(0xCC6600);
        g.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
    }
	
	
	/**
	 * Set when the player's catch beat the opponent's in the last recorded match; condition 61
	 * offers an unlock only then.
	 */
	private static boolean roundWon;
	/**
	 * When set, entering match state 1 clears currentTrack so the match music starts again.
	 */
	private static boolean restartMusic;
	/**
	 * Highest level the player may enter; condition 65 raises it after a won tournament.
	 */
	private static int unlockedLevel;
	/**
	 * Entrant picked on screen 15; it takes slot 0 of the roster.
	 */
	private static int playerChoice;
	private static int cameraY;
	private static int cameraX;
	/**
	 * Camera x at the start of the match; advance never scrolls left of it.
	 */
	private static int cameraStartX;
	private static int[] stageTable;
	private static int[] cellCounts;
	private static boolean[] channelActive;
	private static boolean dirty;
	private static boolean loaded;
	/**
	 * Intro time in ms, capped at 3000.
	 */
	private static int elapsed;
	private static int introProgress;
	/**
	 * Row of levelTable for the current level and round.
	 */
	private static int levelIndex;
	private static int tickCount;
	/**
	 * Match time left in ms: the intro fills it up to levelTable[levelIndex][1], and advance
	 * counts it down in live play.
	 */
	private static int clockTime;
	/**
	 * Entrant id of the player's opponent this round; opponentIndex is its position in roster.
	 */
	private static int opponentId;
	private static int opponentIndex;
	/**
	 * Entrant ids of the tournament, the player at index 0. rosterPoints and rosterResults share
	 * these indexes, while rosterRanking and rosterOrder hold indexes into it.
	 */
	private static int[] roster;
	private static int[] rosterRanking;
	/**
	 * Matches won per roster index.
	 */
	private static int[] rosterPoints;
	/**
	 * Total catch per roster index, in grams.
	 */
	private static int[] rosterResults;
	private static int[] rosterOrder;
	private static String kilogramText;
	private static String hundredthsText;
	/**
	 * formatWeight builds its parts in these buffers and empties each after use.
	 */
	private static StringBuffer logBuffer;
	private static StringBuffer infoBuffer;
	
	// Covers the screen with a translucent colour by tiling a cached ARGB block.
	private static void drawFade(Object[] panel, int color, int progress, int total, Graphics g) {
		final int width = instance.getWidth();
		final int height = instance.getHeight();
		
		int argb;
		
		// The block is built once and cached in panel slots 9 and 10. Each side is a quarter of
		// the screen side plus the remainder of that division: 240 wide gives 60, 250 wide gives
		// 62 + 2 = 64.
		if (((int[])panel[9]) == null) {
			((int[])panel[10])[4] = width >> 2;
			((int[])panel[10])[4] += width % ((int[])panel[10])[4];
			((int[])panel[10])[5] = height >> 2;
			((int[])panel[10])[5] += height % ((int[])panel[10])[5];
			panel[9] = new int[((int[])panel[10])[4] * ((int[])panel[10])[5]];
		}
		
		// Alpha is progress / total of 255: 50 of 100 gives 127.
		argb = (color & 0x00ffffff) | ((progress * 255 / total) << 24);
		
		// Every pixel of the block gets the same colour.
		for (int i = ((int[])panel[9]).length; --i >= 0; ((int[])panel[9])[i] = argb) {
		}
		
		g.setClip(0, 0, width, height);
		
		// The block is tiled as an image: drawRGB writes its pixels over the screen's on some
		// hosts (MicroEmulator) instead of blending them.
		Image block = Image.createRGBImage(((int[])panel[9]), ((int[])panel[10])[4], ((int[])panel[10])[5], true);
		
		// Tiles cover the whole screen; the last row and column may reach past its edges.
		for (int i = 0; i < height; i += ((int[])panel[10])[5]) {
			for (int j = 0; j < width; j += ((int[])panel[10])[4]) {
				g.drawImage(block, j, i, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	/**
	 * Takes the opponent from the second entry of the current round's pairing at the current
	 * level.
	 */
	private static void selectOpponent() {
		opponentIndex = (rosterOrder = orderTable[currentLevel][roundCounter])[1];
		opponentId = roster[opponentIndex];
		// Makes the next entry into match screens 40 or 48 build a new scene.
		needsSetup = true;
	}
	
	/**
	 * Falls back to the last place when no place holds the player (entrant 0).
	 */
	private static int findPlayerPlace() {
		for (int i = 0; i < rosterRanking.length; i++) {
			if (rosterRanking[i] == 0) {
				// Places are 0-based: 0 is first.
				return i;
			}
		}
		
		return rosterRanking.length - 1;
	}
	
	/**
	 * Field order here must match loadState exactly; the five arrays are assumed to share
	 * roster's length.
	 */
	private static void saveState(final DataOutputStream output) throws IOException {
		output.writeInt(currentLevel);
		output.writeInt(unlockedLevel);
		output.writeInt(roundCounter);
		output.writeInt(playerChoice);
		output.writeInt(opponentId);
		output.writeInt(opponentIndex);
		// The count is written once; loadState sizes all five arrays from it.
		output.writeInt(roster.length);
		
		for (int i = 0; i < roster.length; i++) {
			output.writeInt(roster[i]);
		}
		
		for (int i = 0; i < rosterPoints.length; i++) {
			output.writeInt(rosterPoints[i]);
		}
		
		for (int i = 0; i < rosterResults.length; i++) {
			output.writeInt(rosterResults[i]);
		}
		
		for (int i = 0; i < rosterRanking.length; i++) {
			output.writeInt(rosterRanking[i]);
		}
		
		for (int i = 0; i < rosterOrder.length; i++) {
			output.writeInt(rosterOrder[i]);
		}
	}
	
	/**
	 * Reads the fields in saveState's order and rebuilds all five roster arrays with the single
	 * stored count.
	 */
	private static void loadState(final DataInputStream input) throws IOException {
		final int count;
		
		currentLevel = input.readInt();
		unlockedLevel = input.readInt();
		roundCounter = input.readInt();
		playerChoice = input.readInt();
		opponentId = input.readInt();
		opponentIndex = input.readInt();
		count = input.readInt();
		
		roster = new int[count];
		
		for (int i = 0; i < roster.length; i++) {
			roster[i] = input.readInt();
		}
		
		rosterPoints = new int[count];
		
		for (int i = 0; i < rosterPoints.length; i++) {
			rosterPoints[i] = input.readInt();
		}
		
		rosterResults = new int[count];
		
		for (int i = 0; i < rosterResults.length; i++) {
			rosterResults[i] = input.readInt();
		}
		
		rosterRanking = new int[count];
		
		for (int i = 0; i < rosterRanking.length; i++) {
			rosterRanking[i] = input.readInt();
		}
		
		rosterOrder = new int[count];
		
		for (int i = 0; i < rosterOrder.length; i++) {
			rosterOrder[i] = input.readInt();
		}
	}
	
	/**
	 * Input is in grams; prints kilograms and hundredths, e.g. 12345 gives "12.34".
	 */
	private static String formatWeight(final int grams) {
		kilogramText = textBuffer.append(grams / 10 / 100).toString();
		// Each buffer is emptied right after use, so the next call starts from empty buffers.
		textBuffer.delete(0, textBuffer.length());
		hundredthsText = logBuffer.append(grams / 10 % 100).toString();
		
		// A single digit is padded: 1050 grams give 105, so "1" and "05" make "1.05".
		if (hundredthsText.length() == 1) {
			hundredthsText = "0" + hundredthsText;
		}
		
		logBuffer.delete(0, logBuffer.length());
		
		weightText = infoBuffer.append(kilogramText).append(".").append(hundredthsText).toString();
		infoBuffer.delete(0, infoBuffer.length());
		
		return weightText;
	}
	
	// Returns 1 when key 9 is pressed, 2 when the finished game is left, otherwise 0.
	private static int updateFrame(Object[] hud, int delta) {
		// Slot 4 of hud[0] holds a requested match state; a request is applied first, and applying
		// it ends this call.
		if (((int[])hud[0])[4] != -1) {
			// The banner mode is reset to 0, then set per state: 3 for state 4, 4 for states 5 and
			// 7, 6 for state 6.
			setState(hud, 0);
			
			switch (((int[])hud[0])[4]) {
			case 4:
				setState(hud, 3);
				break;
			case 5:
				// State 5 records the round: the higher catch wins a point, and a tie gives no
				// point.
				roundWon = false;
				
				// 0 when the player's catch is higher, 2 on a tie, 1 otherwise.
				int match = scores[0] > scores[1] ? 0 : (scores[0] == scores[1] ? 2 : 1);
				
				if (match == 0) {
					roundWon = true;
					rosterPoints[0]++;
				} else if (match == 1) {
					rosterPoints[opponentIndex]++;
				}
				
				// Both catches are added to the totals whatever the outcome; this case then falls
				// through into state 7's banner.
				rosterResults[0] += scores[0];
				rosterResults[opponentIndex] += scores[1];
			case 7:
				setState(hud, 4);
				break;
			case 6:
				setState(hud, 6);
			}
			
			// matchState keeps the state just entered; slot 4 goes back to -1 so the change is applied
			// once.
			matchState = ((int[])hud[0])[4];
			((int[])hud[0])[4] = -1;
			
			// Clearing currentTrack forces the playMusic call below even when the same mode was
			// playing.
			if (restartMusic) {
				if (matchState == 1) {
					restartMusic = false;
					currentTrack = -1;
				}
			}
			
			// State 1 starts the match track looping (-1) and state 5 plays it once, both as track
			// 262144; it restarts only when currentTrack differs.
			switch (matchState) {
			case 1:
				boolean start1 = false;
				
				if (currentTrack != (262144 | (start1 ? 16384 : 0))) {
					currentTrack = 262144 | (start1 ? 16384 : 0);
					playMusic(262144 | (start1 ? 16384 : 0), -1);
				}
				
				break;
			case 5:
				boolean start2 = false;
				
				if (currentTrack != (262144 | (start2 ? 16384 : 0))) {
					currentTrack = 262144 | (start2 ? 16384 : 0);
					playMusic(262144 | (start2 ? 16384 : 0), 1);
				}
				
				break;
			}
			
			// Entering a state clears the held, tapped and pending keys before that state's entry
			// actions run.
			resetSlots(hud);
			enterState(hud);
			
			return 0;
		}
		
		// A re-entry request, set by applyTransition, runs the entry actions of the current state
		// again.
		if (((boolean[])hud[4])[1]) {
			enterState(hud);
			
			((boolean[])hud[4])[1] = false;
		}
		
		// A pending command in slot 2 is consumed once: 9 leaves with 1, 14 skips the timer or the
		// result, 15 leaves the finished match with 2.
		if (((int[])hud[0])[2] != -1) {
			int key = ((int[])hud[0])[2];
			
			resetSlots(hud);
			
			if (key == 9) {
				return 1;
			}
			
			if (matchState == 4) {
				if (key == 14) {
					((int[])hud[0])[8] = 1;
				}
			}
			
			if (matchState == 6) {
				if (key == 15) {
					((int[])hud[0])[4] = -1;
					matchState = -1;
					return 2;
				}
			}
			
			if (matchState == 5 || matchState == 7) {
				if (key == 15) {
					((int[])hud[0])[4] = -1;
					matchState = -1;
					return 2;
				}
			}
			
			if (matchState == 1) {
				if (key == 14) {
					((int[])hud[0])[6] = 3;
				}
			}
			
			if (matchState == 2) {
				if (key == 14) {
					((int[])hud[0])[8] = 1;
				}
			}
		}
		
		// Steps only once 16 ms have gathered and simulates at most 333 ms at once: 20-ms frames
		// give steps of 20, while a 2-second stall gives one step of 333.
		if ((((int[])hud[0])[5] += delta) < 16) {
			return 0;
		}
		
		int inc = ((int[])hud[0])[5] > 333 ? 333 : ((int[])hud[0])[5];
		
		((int[])hud[0])[5] = 0;
		
		// The keys of this step: those held and those tapped since the last step.
		keyState = ((int[])hud[0])[0] | ((int[])hud[0])[1];
		
		// A tap (slot 1) acts for one step and is then cleared, while a held key (slot 0) stays
		// until released. Up wins over down and left over right.
		if ((((int[])hud[0])[0] & 4) != 0 || (((int[])hud[0])[1] & 4) != 0) {
			((int[])hud[0])[1] &= ~4;
		} else if ((((int[])hud[0])[0] & 8) != 0 || (((int[])hud[0])[1] & 8) != 0) {
			((int[])hud[0])[1] &= ~8;
		}
		
		if ((((int[])hud[0])[0] & 1) != 0 || (((int[])hud[0])[1] & 1) != 0) {
			((int[])hud[0])[1] &= ~1;
		} else if ((((int[])hud[0])[0] & 2) != 0 || (((int[])hud[0])[1] & 2) != 0) {
			((int[])hud[0])[1] &= ~2;
		}
		
		// Fire sets flag 1 of the player's rod, which advance reads as a cast or a strike.
		if ((((int[])hud[0])[0] & 16) != 0 || (((int[])hud[0])[1] & 16) != 0) {
			((boolean[])actorTable[0][9])[1] = true;
			((int[])hud[0])[1] &= ~16;
		} else {
			((boolean[])actorTable[0][9])[1] = false;
		}
		
		switch (matchState) {
		// State 0 only requests the intro, state 1.
		case 0:
			((int[])hud[0])[4] = 1;
			
			break;
		case 1:
			// elapsed saturates at 3000, so clockTime tops out at levelTable[levelIndex][1]; at
			// 1500 and a width of 120 it is 60.
			if ((elapsed += inc) > 3000) {
				elapsed = 3000;
			}
			
			if (isEnvelopeDone(introEnvelope)) {
				restartIntro();
			} else {
				// The clock fills linearly over the 3 seconds: with 60000 in the row, 1500 ms give
				// 30000.
				clockTime = levelTable[levelIndex][1] * elapsed / 3000;
				introProgress = computeEnvelope(introEnvelope);
			}
			
			// The scene runs idle during the intro: physics moves while input and clock stay
			// still.
			advance(inc, true);
			
			// The match starts once the clock is full.
			if (clockTime == levelTable[levelIndex][1]) {
				dirty = false;
				
				restartIntro();
				
				((int[])hud[0])[4] = 3;
			}
			
			break;
		case 3:
			// Live play; advance returns 1 when clockTime runs out.
			switch (advance(inc, false)) {
			case 1:
				inProgress = true;
				// Catches are rounded down to whole tens before they are compared.
				scores[0] -= scores[0] % 10;
				scores[1] -= scores[1] % 10;
				loaded = scores[0] > scores[1];
				
				((int[])hud[0])[4] = 4;
				
				break;
			}
			
			break;
		case 4:
			advance(inc, true);
			
			// State 4 lasts the 1500 ms set by enterState, or ends early on the skip flag.
			if (tickTimer(hud, inc)) {
				((int[])hud[0])[4] = 5;
			}
			
			break;
		case 5:
			advance(inc, true);
			tickTimer(hud, inc);
			
			int result = 0;
			
			// End sequence phases in hud[0][6]: phase 0 restarts endPanel until slots has
			// finished, then runs the hud[1] fade and, once that is done, starts its reverse and
			// ends; phase 1 starts a slow slots run and moves to 2; phase 2 ends once both panels
			// and the fade are done; phase 3, set by key 14 in state 1, ends at once.
			switch (((int[])hud[0])[6]) {
			case 0:
				if (isEnvelopeDone(endPanel)) {
					if (isEnvelopeDone(slots)) {
						if (!((boolean[])((Object[])hud[1])[2])[1]) {
							configureEnvelope((Object[])hud[1], 1000, 500, true, 1);
						}
					} else {
						resetEnvelope(endPanel);
					}
				}
				
				if (((boolean[])((Object[])hud[1])[2])[1] && isEnvelopeDone((Object[])hud[1])) {
					configureEnvelope((Object[])hud[1], 1000, 500, false, 2);
					result = 1;
					break;
				}
				
				result = 0;
				break;
			case 1:
				if (isEnvelopeDone((Object[])hud[1])) {
					updatePair(cameraX, cameraY);
					configureEnvelope(slots, instance.getWidth() * 10, 15000, true, 1);
					((int[])hud[0])[6] = 2;
					configureEnvelope((Object[])hud[1], 1000, 500, false, 2);
				}
				
				result = 0;
				break;
			case 2:
				if (isEnvelopeDone(endPanel)) {
					if (isEnvelopeDone(slots)) {
						if (!((boolean[])((Object[])hud[1])[2])[1]) {
							result = 1;
							break;
						}
						
						result = 0;
						break;
					}
					
					resetEnvelope(endPanel);
				}
				
				result = 0;
				break;
			case 3:
				result = 1;
				break;
			default:
				result = 0;
				break;
			}
			
			// Ending the sequence requests state 7.
			if (result != 0) {
				((int[])hud[0])[4] = 7;
			}
			
			break;
		case 6:
			advance(inc, true);
			tickTimer(hud, inc);
			break;
		case 7:
			advance(inc, true);
			tickTimer(hud, inc);
			break;
		}
		
		// The flag on hud[1] stays set only while its envelope is running.
		if (((boolean[])((Object[])hud[1])[2])[1]) {
			if (isEnvelopeDone((Object[])hud[1])) {
				((boolean[])((Object[])hud[1])[2])[1] = false;
			}
		}
		
		return 0;
	}
    private static int counter;
    private static String title;
    private static Image image;
    private static int state;
    private static String message;
    private static Image background;
    private static int screenState;
    private static int[] values;
    private static int animationTick;
    private static int keyState;
    private static int keyPressed;
    private static String[] strings;
    public static long startTime;
    private static boolean[] flags;
    private static int dialogType;
    private static String[] hudLabels;
    /**
     * Set by selectOpponent; the next entry to screens 40 or 48 builds the match scene and clears
     * it.
     */
    static boolean needsSetup;
    private static boolean sceneReady;
    /**
     * Every widget made by loadSprite, released when group 2 is unloaded.
     */
    private static Vector loadedSprites;
    private static int[] slotValues;
    private static int[] slotTimers;
    private static int[] slotOrder;
    private static int phaseTimer;
    private static boolean finished;
    private static int inputIndex;
    private static boolean inputDone;
    private static int slotCursor;
    /**
     * Fixed-point length of one of the 30 line segments for the current rod's rope type.
     */
    private static int ropeSegmentLength;
    private static int[] groundProfileBack;
    /**
     * Only [2] is used: the water line in scene pixels.
     */
    private static int[] groundProfile;
    /**
     * Rods in the match: the player's and one opponent's.
     */
    private static int rodCount;
    /**
     * Fish actors of the current level, in the order levelTable's slots list them.
     */
    private static Object[][] actors;
    private static Random effectRandom;
    /**
     * Bounds of the fish area in scene pixels, set when a match scene is built.
     */
    private static int areaLeft;
    private static int areaRight;
    private static int areaTop;
    private static int areaBottom;
    private static int menuScroll;

    /**
     * Runs the pending screen transition step by step: step 1 releases the resources of the
     * screen being left, step 4 enters the next screen, step 5 ends the transition.
     */
    public static final void advanceTransition(Object[] os) {
        // os[14] holds the transition state: [0] current and [1] next screen, [7] history depth,
        // [8] steps to load, [9] steps done, and [13] the step this call resumes at.
        int step = ((int[]) os[14])[13];
        do {
            switch (step) {
                case 1:
                    if (((int[]) os[14])[0] != -1) {
                        // os[2] gives each screen's resource group, -1 for none.
                        byte nextGroup = ((byte[]) os[2])[((int[]) os[14])[1]];
                        byte currentGroup;
                        if ((currentGroup = ((int[]) os[14])[0] != -1 ? ((byte[]) os[2])[((int[]) os[14])[0]] : (byte) -1)
                                != -1) {
                            // Groups are unloaded only on a change to an incompatible group;
                            // otherwise only the screen's own menu is released further down.
                            if (currentGroup != nextGroup && !isCompatible(currentGroup, nextGroup)) {
                                // unload every loaded resource group the next screen does not need
                                int group = ((boolean[]) os[13]).length;
                                while (--group >= 0) {
                                    if (((boolean[]) os[13])[group] && group != nextGroup) {
                                        Object[] context = (Object[]) os[16];
                                        switch (group) {
                                            case 2:
                                                {
                                                    if (loadedSprites != null) {
                                                        for (int index = 0; index < loadedSprites.size(); index++) {
                                                            ((Widget) loadedSprites.elementAt(index)).releaseFrames();
                                                        }
                                                        loadedSprites = null;
                                                    }
                                                    // Collects garbage before and after the match
                                                    // resources are dropped.
                                                    System.gc();
                                                    hudLabels = null;
                                                    groundProfileBack = null;
                                                    groundProfile = null;
                                                    releaseImages();
                                                    actors = null;
                                                    physics = null;
                                                    if (actorSprites != null) {
                                                        for (int index = 0; index < actorSprites.size(); index++) {
                                                            ((Widget) actorSprites.elementAt(index)).releaseFrames();
                                                        }
                                                        actorSprites = null;
                                                    }
                                                    actorTable = null;
                                                    currentMenu = null;
                                                    if (effectSprites != null) {
                                                        for (int index = 0; index < effectSprites.size(); index++) {
                                                            ((Widget) effectSprites.elementAt(index)).releaseFrames();
                                                        }
                                                        effectSprites = null;
                                                    }
                                                    resetEffects();
                                                    System.gc();
                                                    break;
                                                }
                                            case 4:
                                                ((Widget) context[7]).releaseFrames();
                                                context[7] = null;
                                                context[6] = null;
                                                break;
                                            default:
                                                break;
                                        }
                                        // Menus of the unloaded group are cleared as well, then
                                        // its loaded flag drops.
                                        int screen = ((byte[]) os[2]).length;
                                        while (--screen >= 0) {
                                            if (((byte[]) os[2])[screen] == group && isBeforeIndex(os, screen)) {
                                                releaseSlot(os, screen);
                                            }
                                        }
                                        ((boolean[]) os[13])[group] = false;
                                    }
                                }
                            }
                        } else if (isBeforeIndex(os, ((int[]) os[14])[0])) {
                            releaseSlot(os, ((int[]) os[14])[0]);
                        }
                        Object[] context = (Object[]) os[16];
                        // Leaving these screens sets progress flags 0 and 1, which saveGame stores
                        // and conditions 69, 70 and 72 read.
                        switch (((int[]) os[14])[0]) {
                            case 27:
                            case 65546:
                                ((boolean[]) context[13])[1] = true;
                                break;
                            case 65538:
                                ((boolean[]) context[13])[0] = true;
                                break;
                            default:
                                break;
                        }
                        // The current menu, data row and transition row are dropped before the
                        // next screen is entered.
                        os[17] = null;
                        os[9] = null;
                        os[10] = null;
                        refreshScreen();
                    }
                    break;
                case 4:
                    {
                        byte group;
                        // Step 4 marks the new screen's group loaded and makes the next screen
                        // current.
                        if ((group = ((byte[]) os[2])[((int[]) os[14])[1]]) != -1) {
                            ((boolean[]) os[13])[group] = true;
                        }
                        setInputEnabled(false);
                        int previous = ((int[]) os[14])[0];
                        int next = ((int[]) os[14])[1];
                        ((int[]) os[14])[0] = next;
                        ((int[]) os[14])[1] = -1;
                        // find the new screen in the history list
                        int position = ((int[]) os[14])[7];
                        // Entering a screen already on the history stack cuts the stack back to
                        // below its entry.
                        while (--position >= 0) {
                            if (((short[]) os[11])[position] == ((int[]) os[14])[0]) {
                                ((int[]) os[14])[7] = position;
                                break;
                            }
                        }
                        int screen = ((int[]) os[14])[0];
                        if (isBeforeIndex(os, screen)) {
                            os[17] = ((Object[][]) os[0])[screen];
                            // A forward move selects item 0; a backward move restores the item
                            // saved in os[3] when the screen was left.
                            if (((boolean[]) os[18])[0]) {
                                Widget.selectItem((Object[]) os[17], 0);
                            } else {
                                Widget.selectItem((Object[]) os[17], ((byte[]) os[3])[((int[]) os[14])[0]] & 0xff);
                            }
                            applyEffect((Object[]) os[16], screen, (Object[]) os[17], 2);
                            Widget.resetScroll((Object[]) os[17]);
                            applyEffect((Object[]) os[16], screen, (Object[]) os[17], 3);
                            ((boolean[]) os[18])[1] = isInteractive(screen);
                        } else if (screen >= ((int[]) os[14])[3] && screen < ((int[]) os[14])[3] + ((int[]) os[14])[4]) {
                            if (((short[][]) os[5])[screen - ((int[]) os[14])[3]] == null) {
                                decodeRow(os, screen);
                            }
                            os[9] = ((short[][]) os[5])[screen - ((int[]) os[14])[3]];
                            ((boolean[]) os[18])[1] = isInteractive(screen);
                        } else {
                            createScreen(os, screen);
                        }
                        Object[] context = (Object[]) os[16];
                        int current = ((int[]) os[14])[0];
                        Object[] menu = (Object[]) os[17];
                        menuScroll = 0;
                        // Flag 10 (the match paints every frame itself, so keys ask for no repaint)
                        // holds only in the match: the screens after it repaint on keys again.
                        ((boolean[]) context[13])[10] = false;
                        switch (current) {
                            case 0:
                                if (previous == 36) {
                                    Widget.selectItem(menu, 8);
                                }
                                break;
                            case 3:
                                // Returning from 16 selects item 5.
                                if (previous == 16) {
                                    Widget.selectItem(menu, 5);
                                }
                                break;
                            case 23:
                                {
                                    // pairings of the current round
                                    selectOpponent();
                                    // One row per pairing plus the round line and a blank line.
                                    Widget.setupLayout(menu, 1, 2 + (rosterOrder.length >> 1), 3);
                                    Widget.setTitle(menu, decodeString(tournamentNameIds[currentLevel]), null, 1);
                                    String roundText;
                                    // The last round shows text 65547 instead of a counter;
                                    // otherwise text 65546 gets "n/m", such as "1/3" in the first
                                    // round of level 0.
                                    if (roundCounter + 1 == roundsPerLevel[currentLevel]) {
                                        roundText = decodeString(65547);
                                    } else {
                                        roundText = format(decodeString(65546),
                                                new String[]{new StringBuffer().append(roundCounter + 1).append("/")
                                                .append(roundsPerLevel[currentLevel]).toString()});
                                    }
                                    int row = 2;
                                    Widget.setItem(menu, 0, 1, roundText, 0);
                                    Widget.setItem(menu, 1, 1, " ", 0);
                                    int match = 0;
                                    // rosterOrder lists the pairings in twos; each line joins two
                                    // entrant names with text 65548.
                                    for (int index = 0; index < rosterOrder.length; index += 2) {
                                        String line = new StringBuffer().append(++match).append(". ")
                                                .append(decodeString(nameTextIds[roster[rosterOrder[index]]])).append(" ")
                                                .append(decodeString(65548)).append(" ")
                                                .append(decodeString(nameTextIds[roster[rosterOrder[index + 1]]]))
                                                .toString();
                                        Widget.setItem(menu, row++, 1, line, 0);
                                    }
                                    // An eighth of the width as margin on every side; the height
                                    // also leaves room for the softkey bar.
                                    int margin = instance.getWidth() / 8;
                                    Widget.setBounds(menu, margin, margin, instance.getWidth() - (margin << 1),
                                            instance.getHeight() - (margin << 1) - bottomBarHeight);
                                    ((int[]) menu[7])[0] = 32;
                                    break;
                                }
                            // Screens 24 and 31 show each unlock counter as a count out of 1.
                            case 24:
                                {
                                    ((String[]) menu[4])[0] = new StringBuffer().append(decodeString(65560)).append(": ")
                                            .append(firstUnlock).append("/").append(1).toString();
                                    ((String[]) menu[4])[1] = new StringBuffer().append(decodeString(65562)).append(": ")
                                            .append(secondUnlock).append("/").append(1).toString();
                                    ((String[]) menu[4])[2] = new StringBuffer().append(decodeString(65564)).append(": ")
                                            .append(thirdUnlock).append("/").append(1).toString();
                                    int margin = instance.getWidth() / 32;
                                    Widget.setBounds(menu, margin, margin, instance.getWidth() - (margin << 1),
                                            instance.getHeight() - (margin << 1) - bottomBarHeight);
                                    break;
                                }
                            case 25:
                                {
                                    // standings after the current round
                                    roundCounter++;
                                    buildStandings(context);
                                    roundCounter--;
                                    // Two heading rows, then four rows for each entrant.
                                    Widget.setupLayout(menu, 1, 2 + (rosterRanking.length << 2), 3);
                                    Widget.setTitle(menu, decodeString(65567), null, 1);
                                    String roundText;
                                    if (roundCounter + 1 == roundsPerLevel[currentLevel]) {
                                        roundText = decodeString(65547);
                                    } else {
                                        roundText = format(decodeString(65546),
                                                new String[]{new StringBuffer().append(roundCounter + 1).append("/")
                                                .append(roundsPerLevel[currentLevel]).toString()});
                                    }
                                    int row = 2;
                                    Widget.setItem(menu, 0, 1, roundText, 0);
                                    Widget.setItem(menu, 1, 1, " ", 0);
                                    // Rows follow the ranking: name, wins, total catch and a
                                    // separator per entrant.
                                    for (int index = 0; index < rosterRanking.length; index++) {
                                        String nameLine = new StringBuffer().append(index + 1).append(" - ")
                                                .append(decodeString(nameTextIds[roster[rosterRanking[index]]]))
                                                .append(",").toString();
                                        Widget.setItem(menu, row++, 1, nameLine, 0);
                                        String scoreLine = new StringBuffer().append(" ").append(decodeString(65588)).append(" ")
                                                .append(rosterPoints[rosterRanking[index]]).append(",").toString();
                                        Widget.setItem(menu, row++, 1, scoreLine, 0);
                                        String resultLine = new StringBuffer().append(" ").append(decodeString(65589)).append(" ")
                                                .append(formatWeight(rosterResults[rosterRanking[index]])).append(" ")
                                                .append(decodeString(8)).toString();
                                        Widget.setItem(menu, row++, 1, resultLine, 0);
                                        Widget.setItem(menu, row++, 1, "----", 0);
                                    }
                                    ((int[]) menu[7])[0] = 32;
                                    int margin = instance.getWidth() / 32;
                                    Widget.setBounds(menu, margin, margin, instance.getWidth() - (margin << 1),
                                            instance.getHeight() - (margin << 1) - bottomBarHeight);
                                    ((int[]) menu[7])[0] = 15;
                                    ((int[]) menu[7])[1] = 13;
                                    break;
                                }
                            case 26:
                                {
                                    // final placing of the tournament
                                    Widget.setupLayout(menu, 1, 6, 3);
                                    Widget.setTitle(menu, decodeString(tournamentNameIds[currentLevel]), null, 1);
                                    int[] placeIds = {65572, 65573, 65574, 65575, 65576, 65577, 65578, 65579, 65580,
                                            65581, 65582, 65583, 65584, 65585, 65586, 65587};
                                    // findPlayerPlace indexes the 16 place texts.
                                    String placeText = format(decodeString(65568), new String[]{decodeString(placeIds[findPlayerPlace()])});
                                    int[] ratingIds = {6, 65569, 65570, 65571};
                                    int place = findPlayerPlace();
                                    int entrants = rosterSizes[currentLevel];
                                    // Rating = place * 4 / entrants: on level 0 (4 entrants) first
                                    // place gives 0 and last place 3; on level 2 (16 entrants)
                                    // sixth place (5) gives 1.
                                    String ratingText = decodeString(ratingIds[(place << 2) / entrants]);
                                    Widget.setItem(menu, 0, 1, placeText, 0);
                                    Widget.setItem(menu, 1, 1, " ", 0);
                                    Widget.setItem(menu, 2, 1, ratingText, 0);
                                    Widget.setItem(menu, 3, 1, " ", 0);
                                    Widget.setItem(menu, 4, 1,
                                            new StringBuffer().append(decodeString(65556)).append(" ").append(rosterPoints[0])
                                            .toString(), 0);
                                    Widget.setItem(menu, 5, 1,
                                            new StringBuffer().append(decodeString(65555)).append(" ")
                                            .append(formatWeight(rosterResults[0])).append(" ").append(decodeString(8))
                                            .toString(), 0);
                                    int margin = instance.getWidth() / 32;
                                    Widget.setBounds(menu, margin, margin, instance.getWidth() - (margin << 1),
                                            instance.getHeight() - (margin << 1) - bottomBarHeight);
                                    ((int[]) menu[7])[0] = 15;
                                    break;
                                }
                            case 31:
                                {
                                    ((String[]) menu[4])[0] = new StringBuffer().append(decodeString(65560)).append(": ")
                                            .append(firstUnlock).append("/").append(1).toString();
                                    ((String[]) menu[4])[1] = new StringBuffer().append(decodeString(65562)).append(": ")
                                            .append(secondUnlock).append("/").append(1).toString();
                                    ((String[]) menu[4])[2] = new StringBuffer().append(decodeString(65564)).append(": ")
                                            .append(thirdUnlock).append("/").append(1).toString();
                                    int margin = instance.getWidth() / 32;
                                    Widget.setBounds(menu, margin, margin, instance.getWidth() - (margin << 1),
                                            instance.getHeight() - (margin << 1) - bottomBarHeight);
                                    break;
                                }
                            case 40:
                            case 48:
                                {
                                    ((boolean[]) context[13])[10] = true;
                                    Object[] hud = (Object[]) context[5];
                                    // The match scene is built only on the first entry after
                                    // needsSetup is set; coming back later only lays out the HUD
                                    // again.
                                    if (needsSetup) {
                                        // first entry: build the match scene
                                        needsSetup = false;
                                        Object[] currentSession = infoData;
                                        // Resets the origin, the intro and both catches.
                                        prepareMatch();
                                        rodCount = 2;
                                        PhysicsWorld world = physics;
                                        // Clears the fixed flags of all 100 points and links and
                                        // empties the physics world before the rods add their
                                        // chains.
                                        for (int index = 0; index < 100; index++) {
                                            world.pointFixed[index] = false;
                                        }
                                        world.pointCount = 0;
                                        for (int index = 0; index < 100; index++) {
                                            world.linkFixed[index] = false;
                                        }
                                        world.linkCount = 0;
                                        // 384 bytes: 64 big-endian shorts each for the sine at
                                        // byte 0, the cosine at byte 128 and the slope table at
                                        // byte 256.
                                        byte[] data = getResourceBytes(65537);
                                        sinTable = new short[64];
                                        cosTable = new short[64];
                                        angleTable = new short[64];
                                        for (int index = 0; index < 64; index++) {
                                            sinTable[index] = (short) ((data[index << 1] & 0xff) << 8
                                                    | data[(index << 1) + 1] & 0xff);
                                            cosTable[index] = (short) ((data[128 + (index << 1)] & 0xff) << 8
                                                    | data[(index << 1) + 129] & 0xff);
                                            angleTable[index] = (short) ((data[(index << 1) + 256] & 0xff) << 8
                                                    | data[(index << 1) + 257] & 0xff);
                                        }
                                        initScenery();
                                        // The player's rod takes thirdUnlock as stamina,
                                        // secondUnlock as power and firstUnlock as rope type;
                                        // opponents take (currentLevel << 1) + 1 for all three.
                                        setupCharacter(actorTable[0], originX, originY, thirdUnlock, secondUnlock, firstUnlock);
                                        int opponentLevel = (currentLevel << 1) + 1;
                                        // Opponent rods stand half a screen plus 40 pixels further
                                        // right per index: on a 240-wide screen rod 1 stands at
                                        // originX + 160.
                                        for (int index = 1; index < rodCount; index++) {
                                            setupCharacter(actorTable[index], originX + index * (instance.getWidth() / 2) + 40,
                                                    originY, opponentLevel, opponentLevel, opponentLevel);
                                        }
                                        setRodPosition(actorTable[0], originX, originY);
                                        for (int index = 1; index < rodCount; index++) {
                                            setRodPosition(actorTable[index], originX + index * (instance.getWidth() / 2) + 40,
                                                    originY);
                                        }
                                        buildGround(groundProfile, originY);
                                        ((int[]) currentSession[8])[0] = 0;
                                        // Total fish of this row, counted the same way as in
                                        // initLevel.
                                        for (int index = 0; index < 20; index++) {
                                            if (levelTable[levelIndex][index + 25] != -1) {
                                                ((int[]) currentSession[8])[0] += levelTable[levelIndex][index + 25];
                                            }
                                        }
                                        // The fish area is 364 by 210 pixels, anchored at the
                                        // player sprite and 37 pixels under groundProfile[2].
                                        areaRight = (areaLeft = originX + ((Widget) actorTable[0][0]).getBoundsWidth()) + 364;
                                        areaBottom = (areaTop = groundProfile[2] + 37) + 210;
                                        // scatter the fish over their areas
                                        int fishIndex = 0;
                                        for (int slot = 0; slot < 20; slot++) {
                                            int type;
                                            if ((type = levelTable[levelIndex][slot + 5]) != -1) {
                                                int region = levelTable[levelIndex][slot + 45] == -1
                                                        ? levelParams[type][4]
                                                        : levelTable[levelIndex][slot + 45];
                                                // Area bounds are percentages of the fish area;
                                                // [10, 20, 60, 80] on a 364-wide area gives x from
                                                // 36 and a width of 182.
                                                int regionX = areaLeft
                                                        + touchTable[region][0] * (areaRight - areaLeft) / 100;
                                                int regionY = areaTop
                                                        + touchTable[region][1] * (areaBottom - areaTop) / 100;
                                                int regionWidth = (touchTable[region][2] - touchTable[region][0])
                                                        * (areaRight - areaLeft) / 100;
                                                int regionHeight = (touchTable[region][3] - touchTable[region][1])
                                                        * (areaBottom - areaTop) / 100;
                                                for (int index = fishIndex;
                                                        index < fishIndex + levelTable[levelIndex][slot + 25];
                                                        index++) {
                                                    // A fish starts at its region's centre; in regions
                                                    // 193 and up it is also shifted by up to half the
                                                    // region's width either way.
                                                    int x = regionX + regionWidth / 2;
                                                    if (region >= 193) {
                                                        x += effectRandom.nextInt() % (regionWidth / 2);
                                                    }
                                                    // y is random within the region's height.
                                                    int y = regionY + Math.abs(effectRandom.nextInt()) % regionHeight;
                                                    // Size is base minus half the spread plus a random
                                                    // value below the spread: fish type 0 (1100, 400)
                                                    // gives 900 to 1299.
                                                    int sizeValue = levelParams[type][0] - levelParams[type][1] / 2
                                                            + Math.abs(effectRandom.nextInt() % levelParams[type][1]);
                                                    int speedValue = levelParams[type][2] - levelParams[type][3] / 2
                                                            + Math.abs(effectRandom.nextInt() % levelParams[type][3]);
                                                    // Walk range is its base plus a random part below
                                                    // the spread; type 0 gives 1000 to 1199, so halfSpan
                                                    // is 60 to 71 pixels on each side of x.
                                                    int walkRange = levelParams[type][5]
                                                            + Math.abs(effectRandom.nextInt()) % levelParams[type][6];
                                                    int halfSpan = walkRange * 3 / 50;
                                                    // The path tilts by up to a quarter of halfSpan, one
                                                    // end raised and the other lowered.
                                                    int slope = effectRandom.nextInt() % halfSpan / 4;
                                                    int leftX = x - halfSpan;
                                                    int rightX = x + halfSpan;
                                                    int leftY = y + slope;
                                                    int rightY = y - slope;
                                                    Object[] fish = actors[index];
                                                    ((int[]) fish[1])[1] = sizeValue;
                                                    ((int[]) fish[1])[2] = speedValue;
                                                    // State 0 swims the path; [14] is the direction and
                                                    // [18] the matching sprite row.
                                                    setActorState(fish, 0);
                                                    ((int[]) fish[1])[29] = 0;
                                                    if (Math.abs(random.nextInt()) % 2 == 0) {
                                                        ((int[]) fish[1])[14] = 1;
                                                        ((int[]) fish[1])[18] = 1;
                                                    } else {
                                                        ((int[]) fish[1])[14] = -1;
                                                        ((int[]) fish[1])[18] = 0;
                                                    }
                                                    // The start delay always uses the spread values of
                                                    // fish type 0, whatever the type of this
                                                    // fish.
                                                    int delay = levelParams[0][7] - levelParams[0][8] / 2
                                                            + Math.abs(random.nextInt()) % levelParams[0][8];
                                                    ((int[]) fish[1])[3] = delay;
                                                    ((int[]) fish[1])[20] = 0;
                                                    ((int[]) fish[1])[27] = 0;
                                                    ((int[]) fish[1])[21] = 0;
                                                    ((int[]) fish[1])[15] = 0;
                                                    ((int[]) fish[1])[4] = 0;
                                                    ((int[]) fish[1])[16] = 0;
                                                    ((Widget) fish[0]).setFrame(((int[]) fish[1])[18], 1, true);
                                                    ((int[]) fish[1])[19] = 0;
                                                    int frameCount = ((Widget) fish[0]).getFrameCount();
                                                    // A random starting frame keeps fish that
                                                    // share a sprite from animating in step.
                                                    int frame = Math.abs(random.nextInt()) % frameCount;
                                                    ((Widget) fish[0]).reset(frame);
                                                    fish = actors[index];
                                                    ((int[]) fish[1])[5] = x;
                                                    ((int[]) fish[1])[8] = y;
                                                    ((int[]) fish[1])[11] = x;
                                                    ((int[]) fish[1])[12] = y;
                                                    fish = actors[index];
                                                    if (leftX < rightX) {
                                                        ((int[]) fish[1])[6] = leftX;
                                                        ((int[]) fish[1])[7] = rightX;
                                                    } else {
                                                        ((int[]) fish[1])[6] = rightX;
                                                        ((int[]) fish[1])[7] = leftX;
                                                    }
                                                    ((int[]) fish[1])[9] = leftY;
                                                    ((int[]) fish[1])[10] = rightY;
                                                    // Path length in path units is (|dx| + |dy|) * 50 /
                                                    // 3, so a level 120-pixel path measures 2000; [16]
                                                    // starts at a random point along it.
                                                    int pathLength = (Math.abs(((int[]) fish[1])[7]
                                                            - ((int[]) fish[1])[6])
                                                            + Math.abs(((int[]) fish[1])[9]
                                                            - ((int[]) fish[1])[10])) * 50 / 3;
                                                    ((int[]) fish[1])[17] = pathLength;
                                                    ((int[]) fish[1])[16] = Math.abs(random.nextInt())
                                                            % ((int[]) fish[1])[17];
                                                    ((boolean[]) fish[2])[0] = true;
                                                }
                                                // Fish fill the array one after another, each
                                                // slot taking as many entries as its count.
                                                fishIndex += levelTable[levelIndex][slot + 25];
                                            }
                                        }
                                        // Input and slot state start empty for the new match.
                                        inputBuffer = new StringBuffer(5);
                                        currentMenu.setFrame(0, 1, true);
                                        inputIndex = 0;
                                        inputDone = false;
                                        if (slotValues == null) {
                                            slotValues = new int[4];
                                            slotTimers = new int[4];
                                            slotOrder = new int[4];
                                        }
                                        slotCursor = 0;
                                        slotValues[0] = 0;
                                        slotTimers[0] = 0;
                                        slotValues[1] = 0;
                                        slotTimers[1] = 0;
                                        slotValues[2] = 0;
                                        slotTimers[2] = 0;
                                        slotValues[3] = 0;
                                        slotTimers[3] = 0;
                                        // slotOrder runs 3, 2, 1, 0.
                                        for (int slot = 0; slot < 4; slot++) {
                                            slotOrder[slot] = 4 - slot - 1;
                                        }
                                        // Starts the 3-second intro envelope.
                                        restartIntro();
                                        phaseTimer = 0;
                                        finished = false;
                                        resetEffects();
                                        // build each rod's chain of 30 points, the first one fixed
                                        for (int index = 0; index < rodCount; index++) {
                                            Object[] rod;
                                            // Each rod starts in mode 0 with [16] at -1; entering
                                            // match state 1 sets [16] to 1, holding the hook at
                                            // the tip until the cast.
                                            resetRodState(rod = actorTable[index]);
                                            setRodMode(rod, 0);
                                            ((boolean[]) rod[9])[4] = false;
                                            ((boolean[]) rod[9])[3] = true;
                                            ((int[]) rod[7])[16] = -1;
                                            rod = actorTable[index];
                                            // The rope length for the rod's course is split into
                                            // 30 equal segments, stored in fixed point.
                                            ropeSegmentLength = toFP(ropeTypes[((int[]) rod[7])[12]][0]) / 30;
                                            ((int[]) rod[7])[15] = 0;
                                            ((int[]) rod[7])[13] = 0;
                                            ((int[]) rod[7])[14] = 0;
                                            // For rope type 0 (1200 pixels) each segment is 40
                                            // pixels. [13] and [14] count the chain's points in
                                            // use: 1 after the loop, as only the first point is
                                            // counted.
                                            for (int link = 0; link < 30; link++) {
                                                // The first point sits 262 fixed-point units under
                                                // the rod's anchor point and is fixed, with a
                                                // fixed link to it, so the chain hangs from the
                                                // rod.
                                                if (link == 0) {
                                                    ((int[]) rod[5])[link] = physics.addPoint(
                                                            physics.pointX[((int[]) rod[7])[8]],
                                                            physics.pointY[((int[]) rod[7])[8]] + 262, 131072);
                                                    physics.pointFixed[((int[]) rod[5])[link]] = true;
                                                    ((int[]) rod[6])[link] = physics.addLink(((int[]) rod[7])[8],
                                                            ((int[]) rod[5])[link], toFP(1), 262144);
                                                    physics.linkFixed[((int[]) rod[6])[link]] = true;
                                                    ((int[]) rod[7])[13]++;
                                                    ((int[]) rod[7])[14]++;
                                                } else {
                                                    ((int[]) rod[5])[link] = physics.addPoint(0, 0, 13107);
                                                    physics.pointFixed[((int[]) rod[5])[link]] = false;
                                                    ((int[]) rod[6])[link] = physics.addLink(((int[]) rod[5])[link - 1],
                                                            ((int[]) rod[5])[link], ropeSegmentLength, 262144);
                                                    physics.linkFixed[((int[]) rod[6])[link]] = false;
                                                }
                                            }
                                        }
                                        int anchorX = physics.pointX[((int[]) actorTable[0][5])[0]];
                                        // Camera position from the player's arm anchor;
                                        // cameraStartX keeps it as the left limit for advance.
                                        cameraStartX = cameraX = (anchorX >> 18) - originX - instance.getWidth() / 2;
                                        cameraY = (physics.pointY[((int[]) actorTable[0][5])[0]] >> 18) - originY
                                                - instance.getHeight() / 3;
                                        updatePair(cameraX, cameraY);
                                        buildGround(groundProfile, originY);
                                        ((int[]) hud[0])[4] = 1;
                                        sceneReady = true;
                                        setState(hud, 0);
                                    }
                                    // HUD texts for catch, wins and the unit; layoutHud moves them
                                    // into hudText.
                                    hudLabels = new String[3];
                                    hudLabels[0] = decodeString(65555);
                                    hudLabels[1] = decodeString(65556);
                                    hudLabels[2] = decodeString(8);
                                    layoutHud(hud);
                                    updateHud(hud);
                                    break;
                                }
                            case 47:
                                GameMidlet.instance.exitRequested = true;
                                break;
                            case 65537:
                                {
                                    // message box sized to its text and centred
                                    Widget.setItem(menu, 0, 1, decodeString((new int[]{-1, -2, -2})[dialogType]), 0);
                                    instance.getWidth();
                                    instance.getHeight();
                                    // Both margins come out as 12 pixels.
                                    int marginX = 12 * instance.getWidth() / instance.getWidth();
                                    int marginY = 12 * instance.getHeight() / instance.getHeight();
                                    int maxWidth = instance.getWidth() - (marginX << 1);
                                    int reserved = Math.max(bottomBarHeight, marginY) + marginY;
                                    int maxHeight = instance.getHeight() - reserved;
                                    int width = Widget.getPreferredWidth(menu, maxWidth);
                                    int height = Widget.getPreferredHeight(menu, width, maxHeight);
                                    // The box gets its preferred size within the margins and is
                                    // centred on the screen.
                                    Widget.setBounds(menu, instance.getWidth() - width >> 1,
                                            instance.getHeight() - height >> 1, width, height);
                                    break;
                                }
                            case 65541:
                                // Sets up the opponent and marks the match scene for rebuilding.
                                selectOpponent();
                                break;
                            case 65543:
                                roundCounter++;
                                buildStandings(context);
                                roundCounter--;
                                break;
                            default:
                                break;
                        }
                        // Leaving the sound screens 3 or 9 stores the setting.
                        if (previous == 3 || previous == 9) {
                            saveSettings(context);
                        }
                        ((int[]) context[10])[1] = previous;
                        // After a link was opened, returning from screen 36 leaves the music
                        // alone.
                        if (!((boolean[]) context[13])[5] || previous != 36) {
                            updateMusic(context, current);
                        }
                        // The current menu is where applyTransition reads the chosen item
                        // ([21][41]).
                        context[11] = menu;
                        break;
                    }
                // Step 5 ends the transition and resets the stored step to 0.
                case 5:
                    ((int[]) os[14])[13] = 0;
                    return;
                default:
                    break;
            }
            // Steps 2 and 3 do nothing; the loop stops at step 3 when something must be loaded,
            // and otherwise runs on through steps 4 and 5.
            step++;
        } while (!(step == 3 && ((int[]) os[14])[8] > 0));
        if (step == 3) {
            // Stopped at step 3: input is enabled for the loading pause, the done-step counter
            // restarts and the first loading phase begins; the next call resumes at this step.
            setInputEnabled(true);
            ((int[]) os[14])[9] = 0;
            ((boolean[]) os[18])[2] = false;
            refreshScreen();
        }
        ((int[]) os[14])[13] = step;
    }
    private static int nextState;
    private static int stateTimer;
    private static int frameCount;
    private static int[] stateStack;
    private static int menuIndex;
    private static int menuSize;
    private static int scrollOffset;
    private static char[] messageChars;
    private static int messageLength;
    private static boolean[] optionFlags;
    /**
     * Level picked on screen 65536; condition 65547 takes it when it is unlocked.
     */
    private static int requestedLevel;
    private static int[][][] levelData;
    private static Widget[] animations;
    /**
     * Number of levels, one per orderTable block.
     */
    private static int levelCount;
    private static boolean quitRequested;
    /**
     * levelIndex the fish actors were last built for; entering a match on a different row adds a
     * loading step.
     */
    private static int loadedLevel;

    // ================================================================
    // Follows transitions while the current state lies in the condition
    // range, then works out which rows must be loaded for the new state.
    // ================================================================
    public static final void runStateMachine(Object[] mem) {
        ((int[]) mem[14])[14] = ((int[]) mem[14])[0];
        // The current screen is saved in [14] first, since each condition state becomes current
        // while it is evaluated.
        while (true) {
            int state = ((int[]) mem[14])[1];
            int firstCondition = ((int[]) mem[14])[3] + ((int[]) mem[14])[4];
            // Condition states are numbered after the menus and data rows: [6] states starting at
            // [3] + [4].
            if ((state >= firstCondition && state < firstCondition + ((int[]) mem[14])[6] ? 1 : 0) == 0) {
                break;
            }
            ((int[]) mem[14])[0] = ((int[]) mem[14])[1];
            // Loads the condition's two transitions into mem[10]: [0] taken when the condition
            // holds, [1] otherwise.
            selectRow(mem, ((int[]) mem[14])[1]);
            int condition = ((int[]) mem[14])[1];
            Object[] context = (Object[]) mem[16];
            boolean conditionMet;
            switch (condition) {
                case 50:
                    conditionMet = false;
                    break;
                case 51:
                    conditionMet = ((boolean[]) context[13])[11];
                    break;
                case 52:
                    conditionMet = true;
                    break;
                case 53:
                    conditionMet = false;
                    break;
                case 54:
                    conditionMet = ((Board) context[0]).hasOption(3);
                    break;
                case 55:
                    conditionMet = ((Board) context[0]).hasOption(5);
                    break;
                case 56:
                    conditionMet = false;
                    break;
                case 57:
                    conditionMet = false;
                    break;
                case 58:
                    conditionMet = true;
                    break;
                case 59:
                    conditionMet = false;
                    break;
                case 60:
                    // Example on level 0 (3 rounds): roundCounter 2 becomes 3, wraps to 0, and the
                    // condition holds.
                    if (++roundCounter >= roundsPerLevel[currentLevel]) {
                        roundCounter = 0;
                        conditionMet = true;
                        break;
                    }
                    conditionMet = false;
                    break;
                case 61:
                    // Unlocks are offered only while roundWon is set and unlockCount is
                    // below the cap for the situation: 3 in general, 12 on level 1 once a level is
                    // unlocked, and 15 beyond level 1; and only while one of the three is still
                    // to take, as each is taken once.
                    conditionMet = roundWon && (unlockCount < 3
                            || unlockedLevel >= 1 && currentLevel == 1 && unlockCount < 12
                            || unlockedLevel > 1 && currentLevel > 1 && unlockCount < 15)
                            && (firstUnlock < 1 || secondUnlock < 1 || thirdUnlock < 1);
                    break;
                case 62:
                    conditionMet = true;
                    break;
                case 63:
                    // Holds once the tournament has gone past its first round.
                    conditionMet = roundCounter > 0;
                    break;
                case 65:
                    // The upgrade and the cleared level are saved here, whichever way the check
                    // goes: the screens from here to the main menu load no resource group, whose
                    // load saves.
                    ((boolean[]) context[13])[2] = false;
                    conditionMet = false;
                    if (unlockedLevel == currentLevel && findPlayerPlace() == 0) {
                        boolean firstClear = !levelCompleted[unlockedLevel];
                        ((boolean[]) context[13])[2] = firstClear;
                        levelCompleted[unlockedLevel] = true;
                        if (unlockedLevel < levelCount - 1) {
                            currentLevel = ++unlockedLevel;
                            conditionMet = true;
                        }
                    }
                    saveGame(context);
                    break;
                case 69:
                    {
                        // Holds only the first time; flag 0 then stays set.
                        boolean firstTime = !((boolean[]) context[13])[0];
                        ((boolean[]) context[13])[0] = true;
                        conditionMet = firstTime;
                        break;
                    }
                case 70:
                    conditionMet = !((boolean[]) context[13])[0];
                    break;
                case 72:
                    conditionMet = !((boolean[]) context[13])[1] && ((boolean[]) context[13])[2];
                    break;
                case 65547:
                    // A requested level up to unlockedLevel is taken; a locked one makes the
                    // condition hold instead.
                    if (requestedLevel <= unlockedLevel) {
                        currentLevel = requestedLevel;
                        conditionMet = false;
                        break;
                    }
                    conditionMet = true;
                    break;
                default:
                    conditionMet = false;
                    break;
            }
            if (conditionMet) {
                applyTransition(mem, ((short[]) mem[10])[0]);
                continue;
            }
            applyTransition(mem, ((short[]) mem[10])[1]);
        }
        ((int[]) mem[14])[0] = ((int[]) mem[14])[14];
        ((int[]) mem[14])[10] = 0;
        // After the saved screen is restored, group comparisons below are against the screen that
        // was current before the conditions.
        byte group = ((byte[]) mem[2])[((int[]) mem[14])[1]];
        byte previousGroup = -1;
        if (((int[]) mem[14])[0] != -1) {
            previousGroup = ((byte[]) mem[2])[((int[]) mem[14])[0]];
        }
        // A change of group loads it in groupLoad steps unless the two are compatible; its missing
        // menus are queued either way.
        if (group != -1 && group != previousGroup) {
            if (!isCompatible(group, previousGroup)) {
                int groupLoad;
                switch (group) {
                    case 0:
                        groupLoad = 1;
                        break;
                    case 2:
                        groupLoad = 14;
                        break;
                    case 3:
                        groupLoad = 6;
                        break;
                    case 4:
                        groupLoad = 20;
                        break;
                    case 8:
                        groupLoad = 0;
                        break;
                    case 9:
                        groupLoad = 0;
                        break;
                    case 11:
                        groupLoad = 0;
                        break;
                    default:
                        groupLoad = 0;
                        break;
                }
                ((int[]) mem[14])[10] = groupLoad;
            }
            // Collect the unloaded rows of the new group (row 8 excluded)
            Vector rows = new Vector();
            for (int row = 0; row < ((byte[]) mem[2]).length; row++) {
                if (((byte[]) mem[2])[row] == group && isBeforeIndex(mem, row) && ((Object[][]) mem[0])[row] == null
                        && row != 8) {
                    rows.addElement(new Short((short) row));
                }
            }
            int size = rows.size();
            mem[12] = new short[size];
            for (int index = 0; index < size; index++) {
                ((short[]) mem[12])[index] = ((Short) rows.elementAt(index)).shortValue();
            }
        } else {
            // Without a group change only the target's menu is queued, if it is missing.
            int state = ((int[]) mem[14])[1];
            if (isBeforeIndex(mem, state) && ((Object[][]) mem[0])[state] == null) {
                mem[12] = new short[]{(short) state};
            } else {
                mem[12] = new short[0];
            }
        }
        // Extra steps: 100 for the link and board screens, and 1 on match screens when the round's
        // row differs from the one built.
        int extraLoad;
        switch (((int[]) mem[14])[1]) {
            case 34:
            case 35:
            case 36:
            case 39:
            case 46:
                extraLoad = 100;
                break;
            case 40:
            case 48:
                computeLevelIndex();
                extraLoad = loadedLevel != levelIndex ? 1 : 0;
                break;
            default:
                extraLoad = 0;
                break;
        }
        ((int[]) mem[14])[11] = extraLoad;
        ((int[]) mem[14])[8] = ((int[]) mem[14])[10] + ((int[]) mem[14])[11] + ((short[]) mem[12]).length;
        ((int[]) mem[14])[12] = 75;
        // The total above (group steps + extra steps + menus to build) and the 75 percent share of
        // the second phase are what getProgress uses; the transition then starts.
        advanceTransition(mem);
    }

    private static boolean isBeforeIndex(Object[] mem, int stateIndex) {
        // Screens below [2] are menus with an entry in mem[0].
        return stateIndex < ((int[]) mem[14])[2];
    }

    private static void selectRow(Object[] mem, int row) {
        // Condition rows are stored from index [5]; the push flag is cleared so condition states
        // never enter the history.
        mem[10] = ((short[][]) mem[6])[row - ((int[]) mem[14])[5]];
        ((boolean[]) mem[18])[1] = false;
    }

    // ================================================================
    // Decodes one row of the packed table into a short[] (255 -> -1).
    // ================================================================
    private static void decodeRow(Object[] mem, int row) {
        byte[] data  = (byte[]) mem[1];
        // Row offsets follow the menu entries in mem[8]. Example: bytes 3, 10, 255, 7 decode to
        // 10, -1, 7.
        int    p     = ((short[]) mem[8])[((int[]) mem[14])[2] + (row - ((int[]) mem[14])[3])];
        int    count = data[p++] & 0xFF;
        short[] decodedRow = new short[count];
        for (int j = 0; j < count; j++) {
            decodedRow[j] = toUnsigned(data[p++]);
        }
        ((short[][]) mem[5])[row - ((int[]) mem[14])[3]] = decodedRow;
    }

    public static short toUnsigned(byte x) {
        // 0x80 gives 128; 0xFF is reserved for -1.
        short s = (short)(x & 0xFF);
        return s == 255 ? (short)-1 : s;
    }

    public static int readInt(byte[] row, int startIndex) {
        // The first byte needs no mask, since shifting by 24 pushes its sign bits out.
        return ((row[startIndex++]) << 24) |
               ((row[startIndex++] & 0xFF) << 16) |
               ((row[startIndex++] & 0xFF) << 8) |
               (row[startIndex] & 0xFF);
    }

    // ================================================================
    // Applies a transition command: -1 does nothing, -2 follows the
    // default transition, -3 pops the state stack, >= 0 jumps to the
    // target state and runs the command's action.
    // ================================================================
    public static final void applyTransition(Object[] mem, int cmd) {
        short stackTop = -1;
        // stackTop is the last pushed screen, -1 with an empty history.
        if (((int[]) mem[14])[7] > 0) {
            stackTop = ((short[]) mem[11])[((int[]) mem[14])[7] - 1];
        }
        if (cmd != -1) {
            if (cmd == -2) {
                // -2 follows the first entry of the current data row, when there is one.
                if ((short[]) mem[9] != null && ((short[]) mem[9]).length > 0) {
                    applyTransition(mem, ((short[]) mem[9])[0]);
                    return;
                }
            } else {
                // Popping marks a backward move and makes the top screen the next one.
                if (cmd == -3) {
                    ((boolean[]) mem[18])[0] = false;
                    ((int[]) mem[14])[1] = stackTop;
                    ((int[]) mem[14])[7] = ((int[]) mem[14])[7] - 1;
                    return;
                }
                if (cmd >= 0) {
                    short target;
                    // mem[7] maps commands to target screens; a target of -1 only runs the
                    // command's action.
                    if ((target = ((short[]) mem[7])[cmd]) != -1) {
                        ((boolean[]) mem[18])[0] = true;
                        ((int[]) mem[14])[1] = target;
                        // The selected item of the menu being left is saved, to be restored on a
                        // later backward move.
                        if (isBeforeIndex(mem, ((int[]) mem[14])[0])) {
                            ((byte[]) mem[3])[((int[]) mem[14])[0]] = (byte) ((int[]) ((Object[]) mem[17])[21])[41];
                        }
                        // Moving to the screen on top of the stack counts as a backward move and
                        // pops it; otherwise the current screen is pushed if its push flag allows.
                        if (stackTop == target) {
                            ((boolean[]) mem[18])[0] = false;
                            ((int[]) mem[14])[7] = ((int[]) mem[14])[7] - 1;
                        } else if (((boolean[]) mem[18])[1]) {
                            short[] stack = (short[]) mem[11];
                            int depth = ((int[]) mem[14])[7];
                            ((int[]) mem[14])[7] = depth + 1;
                            stack[depth] = (short) ((int[]) mem[14])[0];
                        }
                    }
                    Object[] context = (Object[]) mem[16];
                    int previousState = ((int[]) mem[14])[0];
                    switch (cmd) {
                        // Command 2 sets flag 6, which shows item 8 instead of item 1 on the main
                        // menu and is stored by saveSettings.
                        case 2:
                            ((boolean[]) context[13])[6] = true;
                            break;
                        case 5:
                            // Command 5 takes the round back by one.
                            roundCounter--;
                            break;
                        case 6:
                        case 18:
                            {
                                Object[] menu = (Object[]) context[5];
                                ((boolean[]) menu[4])[1] = true;
                                // Commands 6 and 18 ask updateFrame to re-enter the current match
                                // state.
                                quitRequested = true;
                                break;
                            }
                        case 9:
                            {
                                Object[] menu = (Object[]) context[5];
                                resetSlots(menu);
                                ((boolean[]) menu[4])[1] = true;
                                GameMidlet.instance.update();
                                break;
                            }
                        case 10:
                        case 23:
                            {
                                int settingIndex = cmd == 23 ? 0 : 1;
                                Object[] settings = (Object[]) context[11];
                                // Command 23 reads column 0 and command 10 column 1 of the sound
                                // choice, saves it and plays sound 327680 once.
                                setSound(((int[]) settings[17])[settingIndex] != 0);
                                saveSettings(context);
                                playMusic(327680, 1);
                                break;
                            }
                        case 11:
                        case 12:
                        case 13:
                        case 24:
                        case 25:
                        case 26:
                        case 28:
                            {
                                // Reset the progress and save it
                                ((boolean[]) context[13])[0] = false;
                                ((boolean[]) context[13])[1] = false;
                                inProgress = false;
                                totalScore = 0;
                                // Progress is reset to no level completed, and the reset state is
                                // saved immediately.
                                levelCompleted = new boolean[levelCount];
                                thirdUnlock = 0;
                                firstUnlock = 0;
                                secondUnlock = 0;
                                unlockCount = 0;
                                currentLevel = 0;
                                unlockedLevel = 0;
                                roundCounter = 0;
                                playerChoice = 0;
                                opponentId = 0;
                                opponentIndex = 0;
                                // A null buffer deletes the saved game store.
                                saveRecord("gamedata", null, 1);
                                break;
                            }
                        case 19:
                            {
                                // Build the roster: the player's choice first, the rest distinct random picks
                                roundCounter = 0;
                                int size;
                                roster = new int[size = rosterSizes[currentLevel]];
                                rosterPoints = new int[size];
                                rosterResults = new int[size];
                                rosterRanking = new int[size];
                                rosterOrder = new int[size];
                                for (int slot = 0; slot < roster.length; slot++) {
                                    roster[slot] = slot;
                                    rosterRanking[slot] = slot;
                                    rosterOrder[slot] = slot;
                                }
                                // Slot 0 ends as playerChoice either way; every later slot is
                                // redrawn below.
                                if (playerChoice < 4) {
                                    int swap = roster[playerChoice];
                                    roster[playerChoice] = roster[0];
                                    roster[0] = swap;
                                } else {
                                    roster[0] = playerChoice;
                                }
                                for (int slot = 1; slot < roster.length; slot++) {
                                    // Draws from all 16 entrant ids and retries a slot until its
                                    // id differs from every earlier one.
                                    int candidate = nextRandom(16);
                                    boolean unique = true;
                                    for (int earlier = 0; earlier < slot; earlier++) {
                                        if (roster[earlier] == candidate) {
                                            unique = false;
                                            break;
                                        }
                                    }
                                    if (unique) {
                                        roster[slot] = candidate;
                                    } else {
                                        slot--;
                                    }
                                }
                                // rosterOrder is still the identity here, so the first opponent is
                                // roster index 1.
                                opponentIndex = rosterOrder[1];
                                opponentId = roster[opponentIndex];
                                break;
                            }
                        case 20:
                            roundCounter++;
                            break;
                        case 21:
                            roundCounter = 0;
                            break;
                        case 27:
                        case 29:
                        case 31:
                            setSound(true);
                            break;
                        case 30:
                            setSound(false);
                            break;
                        default:
                            break;
                    }
                    // The screen being left may record the chosen item: screen 15 the entrant,
                    // screen 24 one unlock (each only while still 0), screen 65536 the requested
                    // level.
                    switch (previousState) {
                        case 15:
                            playerChoice = ((int[]) ((Object[]) context[11])[21])[41];
                            return;
                        case 24:
                            switch (((int[]) ((Object[]) context[11])[21])[41]) {
                                case 0:
                                    if (firstUnlock < 1) {
                                        firstUnlock++;
                                        unlockCount++;
                                        return;
                                    }
                                    break;
                                case 1:
                                    if (secondUnlock < 1) {
                                        secondUnlock++;
                                        unlockCount++;
                                        return;
                                    }
                                    break;
                                case 2:
                                    if (thirdUnlock < 1) {
                                        thirdUnlock++;
                                        unlockCount++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 65536:
                            requestedLevel = ((int[]) ((Object[]) context[11])[21])[41];
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static void releaseSlot(Object[] mem, int index) {
        // Clears the menu's items and forgets it, so it is built again when needed.
        if (((Object[][]) mem[0])[index] != null) {
            Widget.clearItems(((Object[][]) mem[0])[index]);
            ((Object[][]) mem[0])[index] = null;
        }
    }

    // ================================================================
    // Loading progress in percent, or -1 when not loading.
    // ================================================================
    public static final int getProgress(Object[] mem) {
        int percent = -1;
        // Only step 3 reports progress. Example with 4 steps of which 2 are done: 2 * 25 / 4 = 12
        // in the first phase, 25 + 2 * 75 / 4 = 62 in the second.
        if (((int[]) mem[14])[13] == 3) {
            if (((boolean[]) mem[18])[3]) {
                return 100;
            }
            int loadShare = 100 - ((int[]) mem[14])[12];
            if (((boolean[]) mem[18])[2]) {
                percent = loadShare + ((int[]) mem[14])[9] * ((int[]) mem[14])[12] / ((int[]) mem[14])[8];
            } else {
                percent = ((int[]) mem[14])[9] * loadShare / ((int[]) mem[14])[8];
            }
        }
        return percent;
    }

    // ---- Fixed point helpers (18 fractional bits) ----

    private static int fpDiv(int dividend, int divisor) {
        // Division by zero saturates: MAX_VALUE for a positive dividend, MIN_VALUE otherwise, zero
        // included.
        if (divisor == 0) {
            if (dividend > 0) {
                return Integer.MAX_VALUE;
            }
            return Integer.MIN_VALUE;
        }
        long result;
        // The dividend is widened before shifting: fpDiv(toFP(3), toFP(2)) gives 393216, which is
        // 1.5.
        if ((result = ((long) dividend << 18) / divisor) < -2147483648L || result > 2147483647L) {
            System.out.println("[FP div] warning: loss of precission");
        }
        if (result == 0L && dividend != 0) {
            System.out.println(new StringBuffer().append("[FP div] result too small: ").append(dividend).append("/")
                    .append(divisor).toString());
        }
        if (result < -2147483648L) {
            result = -2147483648L;
        }
        if (result > 2147483647L) {
            result = 2147483647L;
        }
        return (int) result;
    }

    private static int fpMul(int first, int second) {
        long result;
        // Example: toFP(2) * toFP(3) >> 18 is toFP(6), 1572864; results are clamped to the int
        // range.
        if ((result = (long) first * second >> 18) > 2147483647L || result < -2147483648L) {
            System.out.println(new StringBuffer().append("[FP mul] result too large: ").append(first).append("*")
                    .append(second).toString());
        }
        if (result < -2147483648L) {
            result = -2147483648L;
        }
        if (result > 2147483647L) {
            result = 2147483647L;
        }
        return (int) result;
    }

    public static final int fpReciprocal(int value) {
        // 2^36 / value is 1 / value in 18-bit fixed point: toFP(4) gives 65536, which is 0.25.
        return (int) (68719476736L / value);
    }

    private static int toFP(int value) {
        long result;
        // Example: 3 becomes 786432.
        if ((result = value << 18) < -2147483648L || result > 2147483647L) {
            System.out.println("[FP toFP] warning: out of FP range");
        }
        if (result < -2147483648L) {
            result = -2147483648L;
        }
        if (result > 2147483647L) {
            result = 2147483647L;
        }
        return (int) result;
    }

    /**
     * Allocates a rod owner's arrays in the layout described at actorTable and stores its type in
     * state [0].
     */
    private static void initCharacter(Object[] character, int type) {
        character[7] = new int[23];
        character[9] = new boolean[7];
        character[4] = new int[7];
        Object[] tween = new Object[3];
        initEnvelope(tween);
        character[8] = tween;
        character[5] = new int[30];
        character[6] = new int[30];
        ((int[]) character[7])[0] = type;
    }

    private static void loadCharacterAnimations(Object[] character) {
        if (((int[]) character[7])[0] == 0) {
            character[0] = loadSingleSprite(327695);
            character[1] = loadSingleSprite(327695);
            character[2] = loadSprite(new int[]{327693, 327693, 327693, 327693, 327693});
            character[3] = loadSprite(new int[]{327696, 327696, 327696, 327696, 327696});
            return;
        }
        // Type 1 reuses the widgets of actor 0, so actor 0 must be loaded first.
        actorTable[1][0] = (Widget) actorTable[0][0];
        actorTable[1][1] = (Widget) actorTable[0][1];
        actorTable[1][2] = (Widget) actorTable[0][2];
        actorTable[1][3] = (Widget) actorTable[0][3];
    }

    // ================================================================
    // Places a character at (x, y): creates its four physics points and
    // links them with six constraints of their current lengths.
    // ================================================================
    private static void setupCharacter(Object[] character, int x, int y, int stamina, int power, int ropeType) {
        ((Widget) character[0]).setFrame(0, -1, true);
        ((Widget) character[1]).setFrame(0, -1, true);
        ((int[]) character[7])[10] = stamina;
        ((int[]) character[7])[11] = power;
        ((int[]) character[7])[12] = ropeType;
        // The bob envelope: curve 3, amplitude 4 over 500 ms, which drawRod adds to the sprite's
        // y.
        configureEnvelope((Object[]) character[8], 4, 500, true, 3);
        ((int[]) character[7])[5] = physics.addPoint(toFP(x), toFP(y - 20), 0);
        ((int[]) character[7])[6] = physics.addPoint(toFP(x), toFP(y), 0);
        ((int[]) character[7])[4] = 220;
        setRodPosition(character, x, y);
        // Joint and end are laid out along the arm's angle from the root, the second segment two
        // thirds as long as the first.
        int jointX = physics.pointX[((int[]) character[7])[6]] + toFP(cosLookup(((int[]) character[7])[4]) * 50 / 2 >> 10);
        int jointY = physics.pointY[((int[]) character[7])[6]] + toFP(sinLookup(((int[]) character[7])[4]) * 50 / 2 >> 10);
        ((int[]) character[7])[7] = physics.addPoint(jointX, jointY, 262144);
        int endX = physics.pointX[((int[]) character[7])[7]] + toFP(cosLookup(((int[]) character[7])[4]) * 50 / 3 >> 10);
        int endY = physics.pointY[((int[]) character[7])[7]] + toFP(sinLookup(((int[]) character[7])[4]) * 50 / 3 >> 10);
        ((int[]) character[7])[8] = physics.addPoint(endX, endY, 262144);
        int topToRoot = PhysicsWorld.distance(physics.pointX[((int[]) character[7])[5]], physics.pointY[((int[]) character[7])[5]],
                physics.pointX[((int[]) character[7])[6]], physics.pointY[((int[]) character[7])[6]]);
        int rootToJoint = PhysicsWorld.distance(physics.pointX[((int[]) character[7])[6]], physics.pointY[((int[]) character[7])[6]],
                physics.pointX[((int[]) character[7])[7]], physics.pointY[((int[]) character[7])[7]]);
        int jointToEnd = PhysicsWorld.distance(physics.pointX[((int[]) character[7])[7]], physics.pointY[((int[]) character[7])[7]],
                physics.pointX[((int[]) character[7])[8]], physics.pointY[((int[]) character[7])[8]]);
        int topToJoint = PhysicsWorld.distance(physics.pointX[((int[]) character[7])[5]], physics.pointY[((int[]) character[7])[5]],
                physics.pointX[((int[]) character[7])[7]], physics.pointY[((int[]) character[7])[7]]);
        int topToEnd = PhysicsWorld.distance(physics.pointX[((int[]) character[7])[5]], physics.pointY[((int[]) character[7])[5]],
                physics.pointX[((int[]) character[7])[8]], physics.pointY[((int[]) character[7])[8]]);
        int rootToEnd = PhysicsWorld.distance(physics.pointX[((int[]) character[7])[6]], physics.pointY[((int[]) character[7])[6]],
                physics.pointX[((int[]) character[7])[8]], physics.pointY[((int[]) character[7])[8]]);
        ((int[]) character[4])[0] = physics.addLink(((int[]) character[7])[5], ((int[]) character[7])[6], topToRoot, 262144);
        ((int[]) character[4])[4] = physics.addLink(((int[]) character[7])[6], ((int[]) character[7])[7], rootToJoint, 262144);
        ((int[]) character[4])[6] = physics.addLink(((int[]) character[7])[7], ((int[]) character[7])[8], jointToEnd, 262144);
        // With these three every pair of the four points is linked; only the ids of the three
        // chain links are kept in [4].
        physics.addLink(((int[]) character[7])[5], ((int[]) character[7])[7], topToJoint, 262144);
        physics.addLink(((int[]) character[7])[5], ((int[]) character[7])[8], topToEnd, 262144);
        physics.addLink(((int[]) character[7])[6], ((int[]) character[7])[8], rootToEnd, 262144);
    }

  private static int keyStates;
  private static int menuSelection;
  private static int menuTop;
  private static int menuCount;
  private static int layoutOffset;
  private static int resourceIndex;
  private static int[] resourceIds;
  private static Object[] craneData;
  private static boolean drawingSuspended;
  private static int layoutMargin;
  private static int currentLayoutOffset;
  /**
   * Holds the last pair given to updatePair.
   */
  private static int[] pairBuffer = new int[2];
  private static int[] playerPos;
  private static int maxPoints;
  private static int viewCenterX;
  private static int viewCenterY;
  /**
   * Built on the first sin call.
   */
  private static int[] fineSinTable;

  private static void setRodPosition(Object[] rod, int x, int y)
  {
    ((int[]) rod[7])[2] = x;
    ((int[]) rod[7])[3] = y;
    // Moves the arm's top point ([5]) to the rod position, then lays out the rest of the arm from
    // its angle.
    physics.setPointPosition(((int[]) rod[7])[5], toFP(((int[]) rod[7])[2]), toFP(((int[]) rod[7])[3]));
    setRodAngle(rod, ((int[]) rod[7])[4]);
  }

  private static void drawRod(Object[] rod, Graphics graphics, int cameraX, int cameraY, boolean foreground)
  {
    // The first call advances the bob envelope; the second, at the same time, returns its value.
    computeEnvelope((Object[]) rod[8]);
    int x = (((int[]) rod[7])[2] - cameraX) * 50 / 100;
    int y = (((int[]) rod[7])[3] + computeEnvelope((Object[]) rod[8]) - cameraY) * 50 / 100;
    int[] joints = {((int[]) rod[7])[5], ((int[]) rod[7])[6], ((int[]) rod[7])[7], ((int[]) rod[7])[8]};
    if (drawingSuspended) {
      return;
    }
    // The foreground pass draws sprites 3 and 1 after the fish; the background pass draws 0 and 2
    // and the arm lines, leaving the rope colour set for the line drawing that follows.
    if (foreground) {
      ((Widget) rod[3]).paint(graphics, x, y);
      ((Widget) rod[1]).paint(graphics, x, y);
      return;
    }
    ((Widget) rod[0]).paint(graphics, x, y);
    ((Widget) rod[2]).paint(graphics, x, y);
    graphics.setColor(ropeTypes[((int[]) rod[7])[12]][1]);
    // arm segments between consecutive joints, positions are 18-bit fixed point, drawn at half scale
    for (int joint = 0; joint < joints.length - 1; joint++) {
      graphics.drawLine(((physics.pointX[joints[joint]] >> 18) - cameraX) * 50 / 100, ((physics.pointY[joints[joint]] >> 18) - cameraY) * 50 / 100,
          ((physics.pointX[joints[joint + 1]] >> 18) - cameraX) * 50 / 100, ((physics.pointY[joints[joint + 1]] >> 18) - cameraY) * 50 / 100);
    }
  }

  /**
   * Stores the mode as the shown pose in [1], which advance compares with the mode in [22].
   */
  private static void setRodAnimation(Object[] rod, int animation)
  {
    ((int[]) rod[7])[1] = animation;
    ((Widget) rod[2]).setFrame(animation, 1, true);
    ((Widget) rod[3]).setFrame(animation, 1, true);
  }

  private static void setRodAngle(Object[] rod, int angle)
  {
    // angle is limited to the range 182..220
    if (angle < 182) {
      ((int[]) rod[7])[4] = 182;
    } else if (angle > 220) {
      ((int[]) rod[7])[4] = 220;
    } else {
      ((int[]) rod[7])[4] = angle;
    }
    // The root point is placed along the angle from the top point.
    int armX = physics.pointX[((int[]) rod[7])[5]] + toFP(cosLookup(((int[]) rod[7])[4]) * 40 >> 10);
    int armY = physics.pointY[((int[]) rod[7])[5]] + toFP(sinLookup(((int[]) rod[7])[4]) * 40 >> 10);
    physics.setPointPosition(((int[]) rod[7])[6], armX, armY);
    // While the rod holds the hook ([16] == 1), joint, tip and hook follow with extra bends of 5
    // and 10 steps.
    if (((int[]) rod[7])[16] == 1) {
      int midX = physics.pointX[((int[]) rod[7])[6]] + toFP(cosLookup(((int[]) rod[7])[4] + 5) * 50 / 2 >> 10);
      int midY = physics.pointY[((int[]) rod[7])[6]] + toFP(sinLookup(((int[]) rod[7])[4] + 5) * 50 / 2 >> 10);
      physics.setPointPosition(((int[]) rod[7])[7], midX, midY);
      int tipX = physics.pointX[((int[]) rod[7])[7]] + toFP(cosLookup(((int[]) rod[7])[4] + 10) * 50 / 3 >> 10);
      int tipY = physics.pointY[((int[]) rod[7])[7]] + toFP(sinLookup(((int[]) rod[7])[4] + 10) * 50 / 3 >> 10);
      physics.setPointPosition(((int[]) rod[7])[8], tipX, tipY);
      physics.setPointPosition(((int[]) rod[5])[0], physics.pointX[((int[]) rod[7])[8]], physics.pointY[((int[]) rod[7])[8]]);
    }
    if (((int[]) rod[7])[4] > 220) {
      ((int[]) rod[7])[4] = 220;
    } else if (((int[]) rod[7])[4] < 182) {
      ((int[]) rod[7])[4] = 182;
    }
    // pick the sprite frame that matches the angle
    int step = (((int[]) rod[7])[4] - 182) * (((Widget) rod[2]).getFrameCount() - 1) / 38;
    int frame = ((Widget) rod[2]).getFrameCount() - 1 - step;
    ((Widget) rod[2]).reset(frame);
    ((Widget) rod[3]).reset(frame);
  }

  private static void setRopeLength(Object[] rod, int length)
  {
    // Lengths are clamped to the rope type's maximum, and a negative one becomes 262.
    if (length > toFP(ropeTypes[((int[]) rod[7])[12]][0])) {
      length = toFP(ropeTypes[((int[]) rod[7])[12]][0]);
    }
    if (length < 0) {
      length = 262;
    }
    int segment = ropeSegmentLength;
    // In mode 0 with flag 3 set, segments count two and a half times longer.
    if (((int[]) rod[7])[0] == 0 && ((boolean[]) rod[9])[3]) {
      segment = segment * 25 / 10;
      ((int[]) rod[7])[15] = Math.max(((int[]) rod[7])[15], length);
    }
    ((int[]) rod[7])[15] = length;
    int fullLength;
    // fullLength is what the active segments hold, prevLength that without the last one. Example
    // with 40-pixel segments and 3 in use: 120 and 80.
    int prevLength = (fullLength = ((int[]) rod[7])[14] * segment) - segment;
    if (length < fullLength) {
      // shrinking: drop the last segment once it is used up
      if (length <= prevLength && ((int[]) rod[7])[14] > 1) {
        // Example: 70 is at most 80, so the last point is dropped and the link before it is tied
        // to the tip with 70 - 80 + 40 = 30; at most one segment goes per call.
        physics.pointActive[((int[]) rod[5])[((int[]) rod[7])[14] - 1]] = false;
        physics.linkActive[((int[]) rod[6])[((int[]) rod[7])[14] - 1]] = false;
        physics.linkStart[((int[]) rod[6])[((int[]) rod[7])[14] - 2]] = ((int[]) rod[7])[8];
        physics.linkLength[((int[]) rod[6])[((int[]) rod[7])[14] - 2]] = length - prevLength + segment;
        ((int[]) rod[7])[14] = ((int[]) rod[7])[14] - 1;
        ((int[]) rod[7])[13] = ((int[]) rod[7])[13] - 1;
        return;
      }
      // Example: 100 keeps three segments, the last one 20 long.
      physics.linkLength[((int[]) rod[6])[((int[]) rod[7])[14] - 1]] = length - prevLength;
      return;
    }
    // Growing adds one segment per call, its point starting at the rod tip and its link starting
    // at 262.
    if (length > fullLength) {
      // growing: add a new segment at the arm tip
      physics.linkLength[((int[]) rod[6])[((int[]) rod[7])[14] - 1]] = segment;
      ((int[]) rod[7])[14] = ((int[]) rod[7])[14] + 1;
      ((int[]) rod[7])[13] = ((int[]) rod[7])[13] + 1;
      physics.pointActive[((int[]) rod[5])[((int[]) rod[7])[14] - 1]] = true;
      physics.linkActive[((int[]) rod[6])[((int[]) rod[7])[14] - 1]] = true;
      physics.setPointPosition(((int[]) rod[5])[((int[]) rod[7])[14] - 1], physics.pointX[((int[]) rod[7])[8]], physics.pointY[((int[]) rod[7])[8]]);
      physics.linkStart[((int[]) rod[6])[((int[]) rod[7])[14] - 1]] = ((int[]) rod[7])[8];
      physics.linkEnd[((int[]) rod[6])[((int[]) rod[7])[14] - 1]] = ((int[]) rod[5])[((int[]) rod[7])[14] - 1];
      physics.linkStart[((int[]) rod[6])[((int[]) rod[7])[14] - 2]] = ((int[]) rod[5])[((int[]) rod[7])[14] - 1];
      physics.linkLength[((int[]) rod[6])[((int[]) rod[7])[14] - 1]] = 262;
      return;
    }
    physics.linkLength[((int[]) rod[6])[((int[]) rod[7])[14] - 1]] = length - prevLength;
  }

  /**
   * Flags 2 and 6 are the strike and landed signals that advance sets; clearing them here keeps
   * them from carrying over.
   */
  private static void resetRodState(Object[] rod)
  {
    ((boolean[]) rod[9])[5] = false;
    ((boolean[]) rod[9])[6] = false;
    ((int[]) rod[7])[17] = 0;
    ((int[]) rod[7])[9] = -1;
    ((boolean[]) rod[9])[2] = false;
    ((int[]) rod[7])[19] = 0;
  }

  private static void setRodMode(Object[] rod, int mode)
  {
    ((int[]) rod[7])[20] = 0;
    ((int[]) rod[7])[22] = mode;
    // delay for the mode depends on the difficulty
    switch (((int[]) rod[7])[22]) {
      // Modes: 0 before the cast, 1 a fish biting, 2 the line in the water, 3 a fish on; [20]
      // times the mode against the delay [21]. Levels beyond 2 keep the previous delay.
      case 0:
        switch (currentLevel) {
          case 0:
            ((int[]) rod[7])[21] = 2000;
            return;
          case 1:
            ((int[]) rod[7])[21] = 1000;
            return;
          case 2:
            ((int[]) rod[7])[21] = 500;
            break;
          default:
            break;
        }
        return;
      case 1:
        switch (currentLevel) {
          case 0:
            ((int[]) rod[7])[21] = 600;
            return;
          case 1:
            ((int[]) rod[7])[21] = 700;
            return;
          case 2:
            ((int[]) rod[7])[21] = 900;
            break;
          default:
            break;
        }
        return;
      // Mode 3's delay depends on whether flag 1 (fire, for the player's rod) is set when the fish
      // is struck.
      case 3:
        if (((boolean[]) rod[9])[1]) {
          switch (currentLevel) {
            case 0:
              ((int[]) rod[7])[21] = 6000;
              return;
            case 1:
              ((int[]) rod[7])[21] = 4000;
              return;
            case 2:
              ((int[]) rod[7])[21] = 2000;
              break;
            default:
              break;
          }
          return;
        }
        switch (currentLevel) {
          case 0:
            ((int[]) rod[7])[21] = 4500;
            return;
          case 1:
            ((int[]) rod[7])[21] = 6500;
            return;
          case 2:
            ((int[]) rod[7])[21] = 8500;
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

  private static Widget loadSprite(int[] frameIds)
  {
    Object[][] frames = Widget.loadAll(frameIds);
    Widget sprite = new Widget(frames, false);
    // Every widget made here is kept in loadedSprites, so unloading group 2 releases it.
    if (loadedSprites == null) {
      loadedSprites = new Vector<>();
    }
    loadedSprites.addElement(sprite);
    return sprite;
  }

  private static Widget loadSingleSprite(int frameId)
  {
    return loadSprite(new int[]{frameId});
  }

  private static void initLevel(Object[] info, int step)
  {
    // Only step 0 does anything.
    if (step == 0) {
      if (playerPos != null) {
        playerPos = null;
      }
      releaseSprites();
      actors = null;
      System.gc();
      playerPos = new int[3];
      decodeString(resourceIds[resourceIndex]);
      // Records the row built, so runStateMachine can tell whether a match needs it rebuilt.
      computeLevelIndex();
      loadedLevel = levelIndex;
      ((int[]) info[8])[0] = 0;
      // total number of actors in the level
      for (int slot = 0; slot < 20; slot++) {
        if (levelTable[levelIndex][slot + 25] != -1) {
          ((int[]) info[8])[0] = ((int[]) info[8])[0] + levelTable[levelIndex][slot + 25];
        }
      }
      if (actors != null) {
        releaseSprites();
        actors = null;
        actors = null;
      }
      actors = new Object[((int[]) info[8])[0]][];
      int actorIndex = 0;
      int[][] actorFrames = {{327701, 327700, 327697, 327703, 327702, 327698, 327699, 327704},
          {327705, 327710, 327707, 327708, 327712, 327711, 327709, 327706}};
      for (int slot = 0; slot < 20; slot++) {
        int actorType;
        // All fish of a slot share one widget built from the type's eight frames.
        if ((actorType = levelTable[levelIndex][slot + 5]) != -1) {
          int[] frameIds = actorFrames[actorType];
          Object[][] frames = Widget.loadAll(frameIds);
          Widget sprite = new Widget(frames, true);
          if (actorSprites == null) {
            actorSprites = new Vector<>();
          }
          actorSprites.addElement(sprite);
          for (int a = actorIndex; a < actorIndex + levelTable[levelIndex][slot + 25]; a++) {
            Object[] actor = new Object[3];
            // Each fish gets int[31] of state and one flag; the shared Random is reseeded with the
            // clock for every fish.
            actor[1] = new int[31];
            actor[2] = new boolean[1];
            (random = new Random()).setSeed(System.currentTimeMillis());
            actors[a] = actor;
            actor[0] = sprite;
          }
          actorIndex += levelTable[levelIndex][slot + 25];
        }
      }
      // Slots 0 to 7 are replaced with fresh per-point arrays sized by maxPoints, so any previous
      // data in them is discarded.
      info[4] = new int[maxPoints];
      info[5] = new int[maxPoints];
      info[0] = new boolean[maxPoints];
      info[1] = new boolean[maxPoints];
      info[2] = new boolean[maxPoints];
      info[3] = new boolean[maxPoints];
      info[6] = new int[maxPoints];
      info[7] = new int[maxPoints];
    }
  }

  private static void computeLevelIndex()
  {
    // Example: level 1, round 2 gives 3 + 2 = 5; level 2, round 0 gives 3 + 9 = 12.
    levelIndex = 0;
    for (int level = 0; level < currentLevel; level++) {
      levelIndex += roundsPerLevel[level];
    }
    levelIndex += roundCounter;
  }

  private static void computeLayout()
  {
    // Portrait screens centre the view at 120, 128, landscape at 160, 120 and square ones at 120,
    // 120.
    layoutMargin = 59;
    if (instance.getWidth() < instance.getHeight()) {
      layoutOffset = -30;
      viewCenterX = 120;
      viewCenterY = 128;
    } else {
      layoutOffset = 16;
      if (instance.getWidth() > instance.getHeight()) {
        viewCenterX = 160;
        viewCenterY = 120;
      } else {
        viewCenterX = 120;
        viewCenterY = 120;
      }
    }
    currentLayoutOffset = layoutOffset;
  }

  private static void updatePair(int x, int y)
  {
    setPair(pairBuffer, x, y);
  }

  private static int sinLookup(int angle)
  {
    int index;
    int value;
    // 256 steps per turn: the 64 entries cover a quarter, read backwards in the second and fourth
    // quarters and negated in the second half. Example: 200 has bit 64 set, so it reads entry 63 -
    // 8 = 55, negated.
    if (((index = angle & 0xff) & 0x40) == 0) {
      value = sinTable[index & 0x3f];
    } else {
      value = sinTable[63 - (index & 0x3f)];
    }
    if (index >= 128) {
      value = -value;
    }
    return value;
  }

  private static int cosLookup(int angle)
  {
    int index;
    int value;
    if (((index = angle & 0xff) & 0x40) == 0) {
      value = cosTable[index & 0x3f];
    } else {
      value = cosTable[63 - (index & 0x3f)];
    }
    // Cosine is negative from 64 to 191, the second and third quarters.
    if (index >= 64 && index < 192) {
      value = -value;
    }
    return value;
  }

  private static void drawScrollingText(Graphics graphics, String text, Object[] font, int x, int y, int width, int height, boolean unusedFlag)
  {
    int textWidth;
    // Text that fits is centred without scrolling.
    if ((textWidth = Widget.stringWidth(font, text)) <= width) {
      Widget.drawString(font, graphics, text, x + (width >> 1), y + (height - Widget.getFontHeight(font) >> 1), Graphics.TOP | Graphics.HCENTER);
      return;
    }
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    graphics.setClip(x, y, width, instance.getHeight());
    // text too wide: pause, scroll left, pause, scroll back
    int overflow = textWidth - width;
    int scrollEnd;
    int pauseEnd;
    // Example: 50 pixels of overflow give a cycle of 8000 ms with scrolling ending at 4000 and the
    // pause at 6000; at 3000 ms the text is shifted 25 pixels left.
    int cycle = (pauseEnd = (scrollEnd = 2000 + overflow * 40) + 2000) + overflow * 40;
    int phase;
    int shift;
    if ((phase = (int) (elapsedTime % cycle)) < 2000) {
      shift = 0;
    } else if (phase < scrollEnd) {
      shift = -(phase - 2000) / 40;
    } else if (phase < pauseEnd) {
      shift = -overflow;
    } else {
      shift = -overflow + (phase - pauseEnd) / 40;
    }
    Widget.drawString(font, graphics, text, x + shift, y + (height - Widget.getFontHeight(font) >> 1), Graphics.TOP | Graphics.LEFT);
    // The caller's clip is restored.
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  private static void drawTextLines(Graphics graphics, String[] lines, Object[] font, int x, int y, int unusedWidth)
  {
    // Lines are stacked as one block centred on y.
    int top = y + (0 - Widget.getFontHeight(font) * lines.length >> 1);
    for (int line = 0; line < lines.length; line++) {
      int lineY = top + line * Widget.getFontHeight(font);
      Widget.drawString(font, graphics, lines[line], x, lineY, Graphics.TOP | Graphics.HCENTER);
    }
  }

  private static void drawCenteredText(Graphics graphics, String text, Object[] font, int x, int y)
  {
    Widget.drawString(font, graphics, text, x, y, Graphics.TOP | Graphics.HCENTER);
  }

  private static void drawPanel(Graphics graphics, int x, int y, int width, int height)
  {
    graphics.setColor(0, 128, 192);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(x, y, width - 1, height - 1);
  }

  private static int nextRandom(int bound)
  {
    // A zero seed is reseeded from the clock.
    if (randomSeed == 0L) {
      randomSeed = System.currentTimeMillis();
    }
    // Uses the multiplier, increment and 48-bit mask of java.util.Random, takes bits 16 to 47 as
    // an int, then its absolute value modulo bound.
    return Math.abs((int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 16)) % bound;
  }

  public final static int sin(int angle)
  {
    if (fineSinTable == null) {
      // built once by incremental rotation, values in 1.15 fixed point
      fineSinTable = new int[256];
      int sinValue = 0;
      int cosValue = 32768;
      int index;
      // 64 steps of an incremental rotation build the first quarter.
      for (index = 0; index < 64; index++) {
        fineSinTable[index] = sinValue;
        cosValue -= sinValue * 804 >> 15;
        sinValue += cosValue * 804 >> 15;
      }
      // Entry 64 is the peak 32768; entries 65 to 128 mirror the rising part, and 129 to 255
      // negate the first half.
      fineSinTable[index++] = 32768;
      for (; index <= 128; index++) {
        fineSinTable[index] = fineSinTable[64 - (index - 64)];
      }
      for (; index < 256; index++) {
        fineSinTable[index] = -fineSinTable[index - 128];
      }
    }
    // 65536 steps per turn: the high byte picks the entry and the low byte interpolates towards
    // the next. Example: 16384 gives entry 64, 32768.
    int ratio = angle & 0xff;
    int index = angle >> 8;
    return fineSinTable[index + 1 & 0xff] * ratio + fineSinTable[index & 0xff] * (256 - ratio) >> 8;
  }

  public final static int cos(int angle)
  {
    // A quarter turn ahead of sin.
    return sin(angle + 16384);
  }
    private static int dlgFrame;
    private static int dlgCount;
    private static int dlgTimer;
    private static Image bufferImage;
    private static int dlgItem;
    private static int tilesPerFrame;
    private static int[] progressState;
    private static boolean dlgProcessed;
    private static boolean[] dlgFlags;
    /**
     * Fonts handed to setUp; biteMarkFont shares the highlight font.
     */
    private static Object[] textFont;
    private static Object[] highlightFont;
    private static Object[] titleFont;
    private static boolean locked;
    private static int actual;
    /**
     * Sum of all deltas passed to handleKey.
     */
    private static int totalDelta;

    private static void releaseSprites()
    {
        // Only the fish widgets are released here; loadedSprites is left as it is.
        if (actorSprites != null)
        {
            for (int i = 0; i < actorSprites.size(); i++)
            {
                Widget sp = (Widget) actorSprites.elementAt(i);
                sp.releaseFrames();
            }

            actorSprites = null;
        }
    }

    public static void setUp(Object[] context, Object unused, final Object[] text, Object[] title, Object[] highlight)
    {
        // context[10] holds [0] the 5000 ms countdown of screen 33, [1] the previous screen, [2]
        // the number of keys matched against cheatCode so far and [3] the dialog timer.
        context[10] = new int[6];
        // context[13] holds 13 flags shared by the screens and conditions.
        context[13] = new boolean[13];
        ((int[]) context[10])[0] = 5000;
        ((boolean[]) context[13])[9] = false;
        // The match HUD: hud[0] ints, hud[1] the end fade envelope, hud[3] the banner envelope,
        // hud[4] two flags and hud[2] the context itself.
        Object[] hud = new Object[5];
        hud[0] = new int[10];
        hud[4] = new boolean[2];
        hud[1] = new Object[3];
        initEnvelope((Object[]) hud[1]);
        ((int[]) hud[0])[2] = -1;
        ((int[]) hud[0])[3] = -1;
        hud[3] = new Object[3];
        initEnvelope((Object[]) hud[3]);
        hud[2] = context;
        textFont = text;
        highlightFont = highlight;
        titleFont = title;
        biteMarkFont = highlight;
        Object[] info = new Object[9];
        info[8] = new int[1];
        actual = -1;
        effectRandom = new Random();
        effectRandom.setSeed(System.currentTimeMillis());
        infoData = info;
        context[5] = hud;
        context[4] = highlight;
        context[2] = text;
        textBuffer = new StringBuffer(5);
        logBuffer = new StringBuffer(5);
        infoBuffer = new StringBuffer(5);
        // Flag 8: string 5 has at least one item not set to "none".
        boolean state = (getStringResource(5) != null);
        ((boolean[]) context[13])[8] = state;
        // Flags 9 and 11 come from the board's state and its option 2.
        context[0] = getMainState();
        state = (((Board) context[0]).getState() == 4);
        ((boolean[]) context[13])[9] = state;
        state = ((Board) context[0]).hasOption(2);
        ((boolean[]) context[13])[11] = state;
        Object[] smallFont = new Object[10];

        // A failed font load leaves context[1] unassigned, and startup continues.
        try
        {
            Widget.loadFont(smallFont, null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            context[1] = smallFont;
        }
        catch (IOException e)
        {
        }

        Widget.stringWidth(highlight, "i");
        byte[] record;

        // Reads the saved game in saveGame's order; a read error keeps the fields read so far.
        if ((record = loadRecord("gamedata")) != null)
        {
            try
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(bais);
                state = dataStream.readBoolean();
                ((boolean[]) context[13])[0] = state;
                state = dataStream.readBoolean();
                ((boolean[]) context[13])[1] = state;
                inProgress = dataStream.readBoolean();
                totalScore = dataStream.readInt();
                levelCompleted[0] = dataStream.readBoolean();
                thirdUnlock = dataStream.readInt();
                firstUnlock = dataStream.readInt();
                secondUnlock = dataStream.readInt();
                unlockCount = dataStream.readInt();
                loadState(dataStream);
            }
            catch (Exception ie)
            {
            }
        }

        // No track yet, so the first updateMusic starts one.
        currentTrack = -1;

        if ((record = loadRecord("settings")) != null)
        {
            // Settings record: byte 3 is flag 6.
            state = (record[3] == 1);
            ((boolean[]) context[13])[6] = state;
        }
    }

    // Set on the first update after a resume.
    private static boolean resumed;

    public static final void resetScreen(final Object[] context)
    {
        ((boolean[]) context[13])[4] = true;
        currentTrack = -1;
    }

    public static final int handleKey(final Object[] context, int type, int delta)
    {
        if (!((boolean[]) context[13])[10])
        {
            GameMidlet.needsRepaint = true;
        }

        if (((boolean[]) context[13])[12])
        {
            ((boolean[]) context[13])[12] = false;
            return 0;
        }

        if (((boolean[]) context[13])[4])
        {
            ((boolean[]) context[13])[4] = false;

            // On the first update after resetScreen, types 40 and 48 return 7 without running
            // updateMusic while matchState is 3 or less.
            if ((type == 40 || type == 48) && matchState <= 3)
            {
                return 7;
            }

            updateMusic(context, type);

            if (matchState == 5 || matchState == 7)
            {
                locked = true;
            }

            resumed = true;
        }

        totalDelta += delta;

        switch (type)
        {
            case 32:
                if (!((boolean[]) context[13])[3] && !((Widget) context[7]).isFinished())
                {
                    ((Widget) context[7]).update(delta);
                    break;
                }

                ((boolean[]) context[13])[3] = false;
                return -2;
            case 33:
            {
                if (((boolean[]) context[13])[3])
                {
                    return -2;
                }

                ((int[]) context[10])[0] -= delta;

                if (((int[]) context[10])[0] < 0)
                {
                    return -2;
                }

                break;
            }

            case 34:
            case 35:
            case 36:
            case 41:
            {
                GameMidlet.needsRepaint = true;
                int result = 0;
                ConfigTable.elapsedTime += delta;
                int status;

                if (ConfigTable.links.length == 0)
                {
                    status = 2;
                }
                else
                {
                    Object[] page = null;

                    // index -1 selects failedPage, index -2 selects noLinkPage, and any other negative
                    // value leaves page null.
                    if (ConfigTable.index >= 0)
                    {
                        page = ConfigTable.pages[ConfigTable.index];
                    }
                    else if (ConfigTable.index == -1)
                    {
                        page = ConfigTable.failedPage;
                    }
                    else if (ConfigTable.index == -2)
                    {
                        page = ConfigTable.noLinkPage;
                    }

                    if (ConfigTable.current != null && ConfigTable.current == page)
                    {
                        int[] event;

                        if ((event = Widget.updateScroll(ConfigTable.current, delta)) != null)
                        {
                            if (ConfigTable.currentIndex < 0)
                            {
                                if (ConfigTable.currentIndex == -2)
                                {
                                    ConfigTable.index = ConfigTable.savedIndex;
                                }
                                else
                                {
                                    result = 2;
                                }
                            }
                            else if (event[1] == ConfigTable.confirmEvent)
                            {
                                // A "nolink" entry keeps the current position in savedIndex and
                                // shows noLinkPage. Closing that page through currentIndex -2
                                // restores savedIndex.
                                if ((ConfigTable.selectedLink = ConfigTable.links[ConfigTable.currentIndex]).equals("nolink"))
                                {
                                    ConfigTable.savedIndex = ConfigTable.currentIndex;
                                    ConfigTable.index = -2;
                                }
                                else if (GameMidlet.openLink(ConfigTable.selectedLink))
                                {
                                    result = 1;
                                }
                                else
                                {
                                    // If the link cannot be opened, failedPage is shown instead.
                                    ConfigTable.index = -1;
                                }
                            }
                            else
                            {
                                result = 2;
                            }
                        }
                    }
                    else
                    {
                        // a different page was selected: show it
                        ConfigTable.currentIndex = ConfigTable.index;
                        ConfigTable.current = page;
                        Widget.resetScroll(page);
                    }

                    if (result != 0)
                    {
                        ConfigTable.currentIndex = 0;
                        ConfigTable.index = 0;
                        clearSoftkeys();
                        ConfigTable.current = null;
                        ConfigTable.pages = null;
                        ConfigTable.failedPage = null;
                        ConfigTable.noLinkPage = null;
                        ConfigTable.leftArrow = null;
                        ConfigTable.rightArrow = null;
                    }

                    status = result;
                }

                if (status != 0)
                {
                    ((boolean[]) context[13])[5] = status == 1;
                    return -3;
                }

                break;
            }

            case 37:
            case 38:
            case 39:
            case 42:
            case 43:
            {
                int boardState;

                if ((boardState = ((Board) context[0]).update(delta)) != 0)
                {
                    ((boolean[]) context[13])[9] = boardState == 4;

                    if (type == 39)
                    {
                        return -3;
                    }

                    return -2;
                }

                break;
            }

            case 40:
            {
                int frameResult;

                if ((frameResult = updateFrame((Object[]) context[5], delta)) == 1)
                {
                    return 7;
                }

                if (frameResult == 2)
                {
                    // play out the remaining pairings
                    for (int k = 2; k < rosterOrder.length; k += 2)
                    {
                        int first = rosterOrder[k];
                        int second = rosterOrder[k + 1];
                        // Both sides draw their scores independently. A tie adds points to both
                        // but a win to neither, so rosterPoints counts wins and rosterResults
                        // accumulates points.
                        int firstScore = baseScores[currentLevel] + nextRandom(scoreSpreads[currentLevel] << 1) - scoreSpreads[currentLevel];
                        int secondScore = baseScores[currentLevel] + nextRandom(scoreSpreads[currentLevel] << 1) - scoreSpreads[currentLevel];
                        rosterResults[first] += firstScore;
                        rosterResults[second] += secondScore;

                        if (firstScore > secondScore)
                        {
                            rosterPoints[first]++;
                        }
                        else if (firstScore < secondScore)
                        {
                            rosterPoints[second]++;
                        }
                    }

                    buildStandings(context);

                    // 8 reports that the standings in rosterRanking are ready to be shown.
                    return 8;
                }

                break;
            }

            case 44:
            case 45:
            case 46:
            case 65539:
                return -1;
            case 48:
            {
                int frameResult;

                if ((frameResult = updateFrame((Object[]) context[5], delta)) == 1)
                {
                    return 16;
                }

                if (frameResult == 15)
                {
                    return 15;
                }

                if (frameResult == 17)
                {
                    return 17;
                }

                break;
            }

            case 49:
                return -1;
            case 65538:
                return -1;
            case 65540:
                return -1;
            case 65541:
                return -1;
            case 65542:
                return -1;
            case 65543:
                return -1;
            case 65544:
                return -1;
            case 65545:
            case 65546:
                return -1;
            default:
                break;
        }

        if (((int[]) context[10])[3] > 0)
        {
            ((int[]) context[10])[3] -= delta;

            if (((int[]) context[10])[3] <= 0 && (Object[]) context[12] != null)
            {
                Widget.clearItems((Object[]) context[12]);
                context[12] = null;
            }
        }

        if (sprites != null)
        {
            sprites[0].update(delta);
            sprites[1].update(delta);
            sprites[2].update(delta);
            sprites[3].update(delta);
        }

        return -1;
    }

    public static final void paintState(final Object[] context, int type, Graphics g)
    {
        switch (type)
        {
            case 32:
            {
                g.setColor(16777215);
                g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                ((Widget) context[7]).paint(g, instance.getWidth() >> 1, instance.getHeight() >> 1);

                return;
            }

            case 33:
            {
                g.setColor(465715);
                g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                int h = Widget.getFontHeight((Object[]) context[2]);

                for (int i = 0; i < ((String[]) context[6]).length; i++)
                {
                    Widget.drawString((Object[]) context[2], g, ((String[]) context[6])[i], instance.getWidth() >> 1, (instance.getHeight() - ((String[]) context[6]).length * h >> 1) + i * (h + 1), Graphics.TOP | Graphics.HCENTER);
                }

                return;
            }

            case 34:
            case 35:
            case 36:
            case 41:
            {
                Widget.fillGradient(g, 0, 0, instance.getWidth(), instance.getHeight(), 2725350, 71489, 3);

                if (ConfigTable.currentIndex < 0)
                {
                    if (ConfigTable.currentIndex == -1)
                    {
                        Widget.paintLayout(ConfigTable.failedPage, g, 0, 0);
                    }

                    if (ConfigTable.currentIndex == -2)
                    {
                        Widget.paintLayout(ConfigTable.noLinkPage, g, 0, 0);
                    }

                    return;
                }

                if (ConfigTable.current != null)
                {
                    int contentX = 0;

                    if (ConfigTable.pageCount > 1)
                    {
                        contentX = ConfigTable.rightArrow.getWidth() + 5;
                    }

                    Widget.paintLayout(ConfigTable.current, g, contentX, 0);

                    if (ConfigTable.currentIndex > -1 && ConfigTable.pageCount > 1)
                    {
                        int offset = ConfigTable.elapsedTime / 120 % 5;
                        g.drawImage(ConfigTable.leftArrow, 5 - offset, instance.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                        g.drawImage(ConfigTable.rightArrow, instance.getWidth() - 5 + offset, instance.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
                    }
                }

                return;
            }

            case 37:
            case 38:
            case 39:
            case 42:
            case 43:
            {
                Widget.fillGradient(g, 0, 0, instance.getWidth(), instance.getHeight(), 2725350, 71489, 3);
                Board board = (Board) context[0];

                if (board.started && board.widgetState != null)
                {
                    Widget.paintLayout(board.widgetState, g, 0, 0);
                }

                return;
            }

            case 40:
                paintPanels((Object[]) context[5], g);

                return;
            case 44:
            case 45:
            case 46:
            case 47:
                g.setColor(0);
                g.fillRect(0, 0, instance.getWidth(), instance.getHeight());

                break;
            case 48:
                paintPanels((Object[]) context[5], g);

                return;
            default:
                break;
        }
    }

    public static final void handleCommand(final Object[] context, int type, int keyCode, int eventType)
    {
        // fire means key 5 pressed (eventType 0), or an eventType 3 event whose mapped value is 0.
        int key = mapKeyCode(keyCode);
        boolean fire = (eventType == 0 && key == Canvas.KEY_NUM5) || (eventType == 3 && getMappedValue(keyCode) == 0);

        switch (type)
        {
            case 0:

                if (eventType == 0 && getStringResource(16) != null)
                {
                    if ((int[]) context[8] == null)
                    {
                        context[8] = new int[cheatCode.length];
                    }

                    // keep the latest keys in a ring buffer and compare them with the code sequence
                    ((int[]) context[8])[(((int[]) context[10])[2] % cheatCode.length)] = key;
                    boolean mismatch = false;

                    for (int i = 0; i < cheatCode.length && !mismatch; i++)
                    {
                        if (((int[]) context[8])[((((int[]) context[10])[2] + i + 1) % cheatCode.length)] != cheatCode[i])
                        {
                            mismatch = true;
                        }
                    }

                    if (!mismatch)
                    {
                        ((boolean[]) context[13])[7] = true;

                        Object[] panel = (Object[]) context[5];
                        ((boolean[]) panel[4])[0] = true;
                        unlockedLevel = levelCount - 1;

                        int wWidth = instance.getWidth() - (instance.getWidth() >> 2);
                        int wHeight = instance.getHeight() - (instance.getHeight() >> 2) - bottomBarHeight;
                        int xPos = instance.getWidth() - wWidth >> 1;
                        int yPos = instance.getHeight() - wHeight >> 1;

                        ((int[]) context[10])[3] = 2000;
                        Object[] dialog = new Object[26];
                        Widget.initState(dialog);
                        context[12] = dialog;
                        Widget.setupLayout((Object[]) context[12], 1, 1, 3);
                        Widget.setItem((Object[]) context[12], 0, 1, decodeString(40), -1);
                        ((int[]) ((Object[]) context[12])[7])[0] = 1;
                        Widget.applyStyle((Object[]) context[12], 4);
                        Widget.setBounds((Object[]) context[12], xPos, yPos, wWidth, wHeight);
                    }

                    ((int[]) context[10])[2] += 1;
                }

                break;
            case 7:
            case 37:
            case 38:
            case 39:
            case 42:
            case 43:
            {
                Board board = (Board) context[0];

                if (board.started && !board.locked)
                {
                    if (board.widgetState != null)
                    {
                        Widget.handleKey(board.widgetState, keyCode, eventType);
                    }

                    return;
                }

                return;
            }

            case 32:
            case 33:
                if (fire)
                {
                    ((boolean[]) context[13])[3] = true;
                    return;
                }

                break;
            case 34:
            case 35:
            case 36:
            case 41:
            {
                if (ConfigTable.current != null)
                {
                    if (ConfigTable.pages != null)
                    {
                        int pageKey = 0;

                        if (eventType == 0)
                        {
                            pageKey = mapKeyCode(keyCode);
                        }

                        if (ConfigTable.currentIndex >= 0)
                        {
                            if (pageKey == Canvas.KEY_NUM4)
                            {
                                if (--ConfigTable.index < 0)
                                {
                                    ConfigTable.index = ConfigTable.pages.length - 1;
                                }
                            }
                            else if (pageKey == Canvas.KEY_NUM6 && ++ConfigTable.index > ConfigTable.pages.length - 1)
                            {
                                ConfigTable.index = 0;
                            }
                        }
                    }

                    Widget.handleKey(ConfigTable.current, keyCode, eventType);
                }

                return;
            }

            case 40:
            case 44:
            case 45:
            case 46:
            case 48:
            {
                Object[] hud = (Object[]) context[5];

                // Only eventType values 0 and 1 carry key input here. eventType 3 stores the raw value in slot
                // 2 and returns without touching the key bits.
                if (eventType != 0 && eventType != 1)
                {
                    if (eventType == 3)
                    {
                        ((int[]) hud[0])[2] = keyCode;
                    }

                    return;
                }

                int inputKey = mapKeyCode(keyCode);
                int bit = 0;

                // keys 2, 4, 5, 6 and 8 to input bits
                switch (inputKey)
                {
                    case Canvas.KEY_NUM2:
                        bit = 4;

                        break;
                    case Canvas.KEY_NUM4:
                        bit = 1;

                        break;
                    case Canvas.KEY_NUM5:
                        bit = 16;

                        break;
                    case Canvas.KEY_NUM6:
                        bit = 2;

                        break;
                    case Canvas.KEY_NUM8:
                        bit = 8;

                        break;
                    default:
                        break;
                }

                if (eventType == 0)
                {
                    ((int[]) hud[0])[0] = ((int[]) hud[0])[0] | bit;
                    ((int[]) hud[0])[1] = ((int[]) hud[0])[1] | bit;
                }
                else
                {
                    ((int[]) hud[0])[0] = ((int[]) hud[0])[0] & ~bit;
                }

                if (eventType == 0 && mapKeyCode(keyCode) == Canvas.KEY_NUM5)
                {
                    ((int[]) hud[0])[2] = ((int[]) hud[0])[3];
                }

                // With the panel's flag 0 set, pressing raw key 48 empties clockTime and puts
                // scores[0] 1000 above scores[1].
                if (((boolean[]) hud[4])[0] && eventType == 0 && keyCode == 48)
                {
                    clockTime = 0;
                    scores[0] = scores[1] + 1000;
                }

                return;
            }

            default:
                break;
        }
    }

    public static final void renderFrame(final Object[] context, int state, Graphics g, Object[] menu)
    {
        if (isSpecialMode(menu))
        {
            g.setColor(16777215);
            g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
        }
        else if (fontLoaded)
        {
            Widget.fillGradient(g, 0, 0, instance.getWidth(), instance.getHeight(), 2725350, 71489, 3);
        }
        else
        {
            g.setColor(16777215);
            g.fillRect(0, 0, instance.getWidth(), instance.getHeight());
        }

        Widget.paintAll(menu, g);

        if (state == 0 && (Object[]) context[12] != null)
        {
            Widget.paintAll((Object[]) context[12], g);
        }
    }

    // Ranks every entrant into rosterRanking: by wins, then by points among equal wins.
    private static void buildStandings(Object[] context)
    {
        // rosterRanking is rebuilt as the identity permutation 0..n-1 before sorting. The
        // sort reorders these indexes and leaves rosterPoints and rosterResults untouched.
        for (int k = 0; k < rosterRanking.length; k++)
        {
            rosterRanking[k] = k;
        }

        // order by wins, then by points among equal wins
        boolean swapped;

        do
        {
            swapped = false;

            for (int k = 0; k < rosterRanking.length - 1; k++)
            {
                int num1 = rosterRanking[k];
                int num2 = rosterRanking[k + 1];

                if (rosterPoints[num1] < rosterPoints[num2])
                {
                    int tmp = rosterRanking[k];
                    rosterRanking[k] = rosterRanking[k + 1];
                    rosterRanking[k + 1] = tmp;
                    swapped = true;
                }
            }
        }
        while (swapped);

        do
        {
            swapped = false;

            for (int k = 0; k < rosterRanking.length - 1; k++)
            {
                int num1 = rosterRanking[k];
                int num2 = rosterRanking[k + 1];

                if (rosterPoints[num1] == rosterPoints[num2] && rosterResults[num1] < rosterResults[num2])
                {
                    int tmp = rosterRanking[k];
                    rosterRanking[k] = rosterRanking[k + 1];
                    rosterRanking[k + 1] = tmp;
                    swapped = true;
                }
            }
        }
        while (swapped);
    }

    // ---- Screens and loading ----

    // The driver repaints on its next frame.
    private static void refreshScreen()
    {
        GameMidlet.needsRepaint = true;
    }

    // A screen that is neither a menu nor a data row: only its history flag is set here.
    private static void createScreen(Object[] os, int screen)
    {
        ((boolean[]) os[18])[1] = isInteractive(screen);
    }

    // True while a loading pause is showing, false once the next screen is entered.
    private static void setInputEnabled(boolean enabled)
    {
        inputActive = enabled;
    }

    // Called for every buffered key press before it is dispatched; nothing else reads it.
    private static void onKeyActivity(int kind)
    {
    }

    // ---- The match scene ----

    private static Image sceneImage;

    // Places the scene origin for this screen shape and clears the previous match.
    private static void prepareMatch()
    {
        computeLayout();
        originX = viewCenterX;
        originY = viewCenterY;
        elapsed = 0;
        introProgress = 0;
        scores[0] = 0;
        scores[1] = 0;
    }

    // The backdrop (sky over water, blank art) and the ground profile.
    private static void initScenery()
    {
        groundProfile = new int[3];
        sceneImage = Image.createImage(instance.getWidth(), instance.getHeight());
        Widget.fillGradient(sceneImage.getGraphics(), 0, 0, instance.getWidth(), instance.getHeight(), skyColors[0], skyColors[1], 3);
    }

    private static void releaseImages()
    {
        sceneImage = null;
    }

    private static void resetEffects()
    {
        particleCount = 0;
        effects = null;
    }

    // [2] the water line, in scene pixels, 40 below the origin.
    private static void buildGround(int[] profile, int y)
    {
        profile[2] = y + 40;
    }

    // The HUD: hud[0][7] holds the banner mode; hud[3] fades the new phase in, from half dark.
    private static void setState(Object[] hud, int mode)
    {
        ((int[]) hud[0])[7] = mode;
        configureEnvelope((Object[]) hud[3], 128, 400, false, 1);
    }

    private static void resetSlots(Object[] hud)
    {
        ((int[]) hud[0])[0] = 0;
        ((int[]) hud[0])[1] = 0;
        ((int[]) hud[0])[2] = -1;
    }

    // Entry actions of the match state in matchState.
    private static void enterState(Object[] hud)
    {
        showMatchSoftkey();
        switch (matchState) {
            case 1:
                for (int index = 0; index < rodCount; index++) {
                    resetRodState(actorTable[index]);
                    setRodMode(actorTable[index], 0);
                    // the rod holds the hook at its tip until the cast
                    ((int[]) actorTable[index][7])[16] = 1;
                    setRodAngle(actorTable[index], ((int[]) actorTable[index][7])[4]);
                }
                break;
            case 4:
                stateTimer = 1500;
                break;
            case 5:
                ((int[]) hud[0])[6] = 0;
                configureEnvelope(endPanel, 100, 1500, true, 1);
                configureEnvelope(slots, 100, 1500, true, 1);
                break;
        }
    }

    // Starts the intro's envelope again: 0 to 100 over 3 seconds (introProgress).
    private static void restartIntro()
    {
        configureEnvelope(introEnvelope, 100, 3000, true, 0);
    }

    // Counts the state timer down; true once it has run out, or at once after the skip key
    // (hud[0][8]).
    private static boolean tickTimer(Object[] hud, int ms)
    {
        if (((int[]) hud[0])[8] != 0) {
            ((int[]) hud[0])[8] = 0;
            stateTimer = 0;
            return true;
        }
        return stateTimer > 0 && (stateTimer -= ms) <= 0;
    }

    // One step of the fishing contest. The rod's rope is the line, whose point 0 is the
    // hook (fixed at the rod tip until cast).
    // The rod's rope type (ropeTypes row [12]) gives the line's length and colour, the cast's
    // base speed [2], the radius in which fish bite [3] and the reel rates, negative inwards,
    // with a fish on [4] and without [5]. Returns 1 once the clock (clockTime) has run out.
    private static int advance(int ms, boolean idle)
    {
        physics.step(ms, gravity);
        refreshScreen();
        for (int index = 0; index < rodCount; index++) {
            Object[] rod = actorTable[index];
            int[] state = (int[]) rod[7];
            boolean[] flags = (boolean[]) rod[9];
            int[] rope = ropeTypes[state[12]];
            int hook = ((int[]) rod[5])[0];
            int reel = 0;
            boolean fire;
            // the time spent in the rod's mode, against the mode's delay
            state[20] += ms;
            if (index == 0) {
                // left and right tilt the rod, up reels in, down lets line out, fire casts or strikes
                fire = !idle && flags[1];
                if (!idle && (keyState & 1) != 0) {
                    setRodAngle(rod, state[4] - 1);
                } else if (!idle && (keyState & 2) != 0) {
                    setRodAngle(rod, state[4] + 1);
                }
                reel = idle ? 0 : (keyState & 4) != 0 ? -1 : (keyState & 8) != 0 ? 1 : 0;
            } else {
                // the opponent casts after its mode 0 delay, strikes a bite after its mode 1 delay
                // and then reels in; it lets line out to a depth that grows with its stamina
                fire = !idle && state[22] != 2 && state[20] >= state[21];
                if (idle) {
                    reel = 0;
                } else if (state[22] == 3) {
                    reel = -1;
                } else if (state[16] == 0 && state[15] < toFP(state[10] * 30 + 150)) {
                    reel = 1;
                }
            }
            flags[2] = false;
            if (fire && state[16] == 1) {
                // cast: the hook leaves the rod tip forwards, halfway between the rod's direction and
                // its full forward tilt (220), so the tilt chooses how far; the power stat adds speed
                state[16] = 0;
                physics.pointFixed[hook] = false;
                physics.pointActive[hook] = true;
                int speed = rope[2] + state[11];
                int launch = (state[4] + 220) / 2;
                physics.setPointPosition(hook, physics.pointX[state[8]] - (cosLookup(launch) * speed << 8),
                        physics.pointY[state[8]] - (sinLookup(launch) * speed << 8));
                physics.pointX[hook] = physics.pointX[state[8]];
                physics.pointY[hook] = physics.pointY[state[8]];
                setRodMode(rod, 2);
            } else if (fire) {
                flags[2] = true;
            }
            if (state[16] == 0) {
                int hookY = physics.pointY[hook] >> 18;
                if (hookY < groundProfile[2] && reel == 0) {
                    // in the air the line pays out freely behind the hook; it only shortens when reeled
                    setRopeLength(rod, Math.max(state[15], PhysicsWorld.distance(physics.pointX[state[8]],
                            physics.pointY[state[8]], physics.pointX[hook], physics.pointY[hook]) + toFP(30)));
                } else {
                    if (hookY >= groundProfile[2]) {
                        // the water stops the hook; it sinks 0.4 pixels a 10 ms step, as far as
                        // the line allows
                        int sink = toFP(2) / 5;
                        physics.setPointPosition(hook, physics.pointX[hook], physics.pointY[hook] - sink);
                        physics.pointY[hook] += sink;
                    }
                    // pixels a second: the rope type's rate, faster with stamina
                    int rate = -rope[state[22] == 3 ? 4 : 5] * (40 + 10 * state[10]);
                    setRopeLength(rod, state[15] + reel * toFP(rate) / 1000 * ms);
                }
                if (reel < 0 && state[14] <= 1 && state[15] <= ropeSegmentLength) {
                    // reeled in: the hook is back at the rod tip, with whatever it holds
                    state[16] = 1;
                    physics.pointFixed[hook] = true;
                    setRodAngle(rod, state[4]);
                    flags[6] = true;
                }
            }
        }
        if (actors != null) {
            for (int index = 0; index < actors.length; index++) {
                moveFish(actors[index], ms, idle);
            }
        }
        for (int index = 0; index < rodCount; index++) {
            int[] state = (int[]) actorTable[index][7];
            ((boolean[]) actorTable[index][9])[6] = false;
            // the rod's pose follows its mode
            if (state[1] != state[22]) {
                setRodAnimation(actorTable[index], state[22]);
                setRodAngle(actorTable[index], state[4]);
            }
        }
        // the view follows the player's hook below the water line, and right of its start as far as
        // keeps the hook on the screen with the bite radius and 10 pixels for a "!" beside it
        int playerHook = ((int[]) actorTable[0][5])[0];
        cameraY = Math.max(groundProfile[2], physics.pointY[playerHook] >> 18) - instance.getHeight();
        cameraX = Math.max(cameraStartX, (physics.pointX[playerHook] >> 18) + ropeTypes[((int[]) actorTable[0][7])[12]][3]
                + 20 - instance.getWidth() * 2);
        if (!idle && (clockTime -= ms) <= 0) {
            clockTime = 0;
            return 1;
        }
        return 0;
    }

    // A fish swims to and fro along its path: [16] of the length [17] from the end [6]/[9] to
    // [7]/[10]. The nearest hook in the water within 120 pixels whose rod waits for a bite draws
    // it, and within the radius of that rod's rope type it bites (state 5) for a while; a strike
    // then hooks it (state 6): it hangs at the hook, turned along the line, until the line is
    // reeled in and its size counts to that side's score, or until the rod's mode 3 delay has run
    // out and it gets away. [19] is the clock of its animation.
    private static void moveFish(Object[] fish, int ms, boolean idle)
    {
        int[] f = (int[]) fish[1];
        f[19] = (f[19] + ms) % Math.max(1, ((Widget) fish[0]).getDuration());
        if (f[0] == 0) {
            int step = Math.max(1, f[2] * ms / 2000);
            f[16] += f[14] * f[2] * ms / 120;
            if (f[16] <= 0 && f[14] < 0 || f[16] >= f[17] && f[14] > 0) {
                f[16] = f[14] < 0 ? 0 : f[17];
                f[14] = -f[14];
                f[18] = f[14] > 0 ? 1 : 0;
            }
            int x = f[6] + (f[7] - f[6]) * f[16] / f[17];
            int y = f[9] + (f[10] - f[9]) * f[16] / f[17];
            // a rod waits for a bite in mode 2; one with a fish biting or on takes no other
            int near = -1;
            int nearest = 14400;
            for (int index = 0; index < rodCount && !idle; index++) {
                int[] state = (int[]) actorTable[index][7];
                int hook = ((int[]) actorTable[index][5])[0];
                int dx = (physics.pointX[hook] >> 18) - f[5];
                int dy = (physics.pointY[hook] >> 18) - f[8];
                if (state[16] == 0 && state[22] == 2 && (physics.pointY[hook] >> 18) > groundProfile[2]
                        && dx * dx + dy * dy <= nearest) {
                    near = index;
                    nearest = dx * dx + dy * dy;
                    x = f[5] + dx;
                    y = f[8] + dy;
                }
            }
            if (near >= 0) {
                int radius = ropeTypes[((int[]) actorTable[near][7])[12]][3];
                if (nearest < radius * radius && nextRandom(1000) < ms) {
                    f[28] = near;
                    f[3] = 1500;
                    setActorState(fish, 5);
                    setRodMode(actorTable[near], 1);
                }
            }
            f[5] += x > f[5] ? Math.min(x - f[5], step) : Math.max(x - f[5], -step);
            f[8] += y > f[8] ? Math.min(y - f[8], step) : Math.max(y - f[8], -step);
        } else if (f[0] == 5) {
            Object[] rod = actorTable[f[28]];
            if (((boolean[]) rod[9])[2]) {
                setActorState(fish, 6);
                setRodMode(rod, 3);
            } else if ((f[3] -= ms) <= 0 || ((int[]) rod[7])[16] == 1) {
                setActorState(fish, 0);
                setRodMode(rod, 2);
            }
        } else if (f[0] == 6) {
            Object[] rod = actorTable[f[28]];
            int[] state = (int[]) rod[7];
            if (((boolean[]) rod[9])[6]) {
                scores[f[28]] += f[1];
                setRodMode(rod, 0);
                resetActor(fish);
            } else if (state[20] >= state[21]) {
                f[15] = 0;
                setActorState(fish, 0);
                setRodMode(rod, 2);
            } else {
                // the line's next point: the one after the hook, or the rod tip
                int next = state[14] > 1 ? ((int[]) rod[5])[1] : state[8];
                int[] lineX = new int[rodCount];
                int[] lineY = new int[rodCount];
                lineX[f[28]] = physics.pointX[next] >> 18;
                lineY[f[28]] = physics.pointY[next] >> 18;
                f[5] = physics.pointX[((int[]) rod[5])[0]] >> 18;
                f[8] = physics.pointY[((int[]) rod[5])[0]] >> 18;
                setHeading(fish, 64, lineX, lineY);
            }
        }
    }

    // Screens 40 and 48: backdrop, water, rods, lines and fish at half scale, then the HUD.
    private static void paintPanels(Object[] hud, Graphics g)
    {
        int width = instance.getWidth();
        int height = instance.getHeight();
        if (sceneImage != null) {
            g.drawImage(sceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (groundProfile == null || actorTable == null || physics == null) {
            return;
        }
        int water = (groundProfile[2] - cameraY) * 50 / 100;
        Widget.fillGradient(g, 0, water, width, height - water, seaColors[0], seaColors[1], 3);
        for (int index = 0; index < rodCount; index++) {
            drawRod(actorTable[index], g, cameraX, cameraY, false);
            int[] line = (int[]) actorTable[index][5];
            int count = ((int[]) actorTable[index][7])[14];
            for (int point = 0; point < count - 1; point++) {
                g.drawLine(((physics.pointX[line[point]] >> 18) - cameraX) * 50 / 100, ((physics.pointY[line[point]] >> 18) - cameraY) * 50 / 100,
                        ((physics.pointX[line[point + 1]] >> 18) - cameraX) * 50 / 100, ((physics.pointY[line[point + 1]] >> 18) - cameraY) * 50 / 100);
            }
        }
        if (actors != null) {
            for (int index = 0; index < actors.length; index++) {
                drawActor(actors[index], g, cameraX, cameraY, width, height);
            }
        }
        for (int index = 0; index < rodCount; index++) {
            drawRod(actorTable[index], g, cameraX, cameraY, true);
        }
        if (matchState == 1) {
            // the intro: the scene fades in while the clock fills
            drawFade((Object[]) hud[2], 0, 100 - introProgress, 100, g);
        }
        updateHud(hud);
        Object[] font = (Object[]) ((Object[]) hud[2])[2];
        int panelHeight = Widget.getFontHeight(font) * hudLabels.length + 4;
        drawPanel(g, 0, 0, width, panelHeight);
        drawTextLines(g, hudLabels, font, width >> 1, panelHeight >> 1, width);
        if (((int[]) hud[0])[7] != 0 && !isEnvelopeDone((Object[]) hud[3])) {
            drawFade((Object[]) hud[2], 0, computeEnvelope((Object[]) hud[3]), 255, g);
        }
        if (matchState >= 5) {
            // the end sequence: the result panel slides in from the left, then the screen fades
            computeEnvelope(slots);
            int left = (computeEnvelope(endPanel) - 100) * width / 100;
            drawPanel(g, left + 8, height / 2 - panelHeight, width - 16, panelHeight << 1);
            drawCenteredText(g, hudLabels[0], font, left + (width >> 1), height / 2 - (Widget.getFontHeight(font) >> 1));
            if (((boolean[]) ((Object[]) hud[1])[2])[1]) {
                drawFade((Object[]) hud[2], 0, computeEnvelope((Object[]) hud[1]), 1000, g);
            }
        }
    }

    // The HUD texts: the label texts are kept in hudText, the shown lines in hudLabels.
    private static String[] hudText;

    // The soft key of the match state: pause while playing, 14 to skip the result, 15 to leave.
    private static void showMatchSoftkey()
    {
        clearSoftkeys();
        showSoftkey(matchState < 4 ? 9 : matchState == 4 ? 14 : 15, 0);
    }

    private static void layoutHud(Object[] hud)
    {
        showMatchSoftkey();
        hudText = hudLabels;
        hudLabels = new String[2];
    }

    // The catch of both sides, then the player's wins and the seconds left on the clock.
    private static void updateHud(Object[] hud)
    {
        if (hudText == null || scores == null) {
            return;
        }
        hudLabels[0] = hudText[0] + " " + formatWeight(scores[0]) + " / " + formatWeight(scores[1]) + " " + hudText[2];
        hudLabels[1] = hudText[1] + " " + rosterPoints[0] + " - " + (clockTime + 999) / 1000;
    }

}
