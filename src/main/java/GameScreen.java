import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas - handles key input, sound and resource loading
 */
public final class GameScreen extends GameCanvas implements PlayerListener
{
	private static GameMidlet midlet; // Main instance of MIDP application
	private static boolean paused;
	private static int activeIndex;//Command sent by the left softkey
	private static String statusText;
	private static Image backgroundImage;
	private static int menuState;
	private static int pendingIndex;//Command sent by the right softkey
	private static String messageText;
	private static Image overlayImage;
	private static int screenMode;
	private static Hashtable cache;//Cache of mapped values
	private static Font font;
	private static boolean fontLoaded;
	private static GameScreen instance; // GameCanvas instance
	private static Object[] currentEntry;
	private static int[] pressedKeys;//Keys currently held down
	private static int pressedKeyIndex;
	private static int[] newKeys;//Keys pressed since the last update
	private static int newKeyIndex;
	private static int[] releasedKeys;//Keys released since the last update
	private static int releasedKeyIndex;
	private static int[] repeatedKeys;//Keys repeated since the last update
	private static int repeatedKeyIndex;
	private static boolean keyPressedFlag;
	private static boolean keyReleasedFlag;
	private static boolean keyRepeatedFlag;
	private static int bottomBarHeight;
	private static final String[] mimeType;
	private static Player m_player;//Music Player object
	private static int musicId;
	private static int musicLoops;
	private static int musicState;
	private static String arrResName;//Name of the loaded data file
	private static byte[] arr;//Content of the loaded data file
	private static String[] menuItems;
	private static char[] chars;
	private static String resourcePrefix;//Prefix of resources
	private static boolean soundOn;
	private static Panel panel;
	private static Effect effect;
	private static int frameCounter;
	public static long gameTime;
	private static boolean[] levelFlags;
	private static boolean[] optionFlags;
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
	private static int[][][] orderTable;
	private static int[] titleIds;
	private static int[] helpTextIds;
	private static Entity[] entityTemplates;
	private static int entityCount;
	private static int selectedEntity;
	private static int[] cheatCode;
	private static boolean cheatActive;
	private static int difficulty;
	private static int[] columnPositions;
	private static int[] rowPositions;
	private static int[] hitX;
	private static int[] hitY;
	private static int[] hitWidth;
	private static int[] hitHeight;
	private static int[] hitIds;
	private static String nameText;
	private static String scoreText;
	private static String timeText;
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
	private static int bonus;
	private static int combo;
	private static int timeLeft;
	private static Object[] leftEntry;
	private static Object[] rightEntry;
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
	private static Object[] defaultEntry;
	private static int lives;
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
	private static int[][] levelParams;
	private static int[][] touchTable;
	private static int[][] levelTable;
	private static int[] colors;
	private static int[][] bonusTable;
	private static int[] scoreThresholds;
	private static int[] timeLimits;
	private static int[] timeBonuses;
	private static int mapWidth;
	private static int mapHeight;
	private static int mapOffsetX;
	private static int mapOffsetY;
	private static int[] rowOffsets;
	private static int[] columnOffsets;
	private static Stage stage;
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
	private static short[] sinTable;
	private static short[] cosTable;
	private static short[] angleTable;
	private static int tick;
	private static long randomSeed = System.currentTimeMillis();
	private static int[] bufferPixels;

	static
	{
		levelParams = new int[][]{{1100, 400, 100, 1, 1, 1000, 200, 600, 100, 50, 60, 70, 80, 90, 100, 0, 0, 0, 0, 100, 100,
				100, 1500, 100, 100, 100, 1000, 100, 1000},
				{1200, 200, 200, 1, 0, 1000, 200, 1000, 200, 50, 60, 70, 80, 90, 100, 0, 0, 0, 0, 300, 300, 300, 1000,
				300, 300, 300, 1000, 300, 1000}};

		// Entry 0 is empty, entries 1..192 form a grid of 24 x 8 cells of 12 pixels
		touchTable = new int[216][4];
		// Entry 0 is all -1 and matches no area.
		touchTable[0][0] = -1;
		touchTable[0][1] = -1;
		touchTable[0][2] = -1;
		touchTable[0][3] = -1;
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
		// Entries 193 to 198 hold x, y, width, height rather than corner pairs like the entries
		// around them.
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
		int[] levelScores = {0, 60, 200, 400, 800, 1000, 3000, 5000, 8000, 10000};
		colors = new int[]{9013725, 7519414, 15716624, 16382194, 14537879, 15798015, 12685972, 6405980, 13298248, 14434334};
		bonusTable = new int[][]{{1200, 2302873, 3, 35, -2, -5}, {1200, 10036003, 3, 50, -2, -5},
				{1200, 10066211, 3, 60, -2, -5}, {1200, 2332963, 3, 80, -2, -6}, {1200, 1006863, 3, 86, -2, -6},
				{1200, 921931, 3, 96, -2, -6}};
		scoreThresholds = new int[]{3000, 9000, 14000, 20000, 35000, 50000};
		int[][] bonusWeights = {{10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}, {10, 20, 30}};
		timeLimits = new int[]{7000, 12000, 20000};
		timeBonuses = new int[]{1000, 2000, 5000};
		int[] scoreSteps = {5000, 20000, 50000, 100000};
		gravity = 5120;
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
		int[] skyColors = {199184, 3848191};
		int[] seaColors = {11975134, 436990};
		int[] groundColors = {422068, 359366};
		int[] rockColors = {1001080, 285572};
		int[] grassColors = {1386317, 12083};
		int[] stageTimes = {5000, 8000, 11000};
		objectCount = 0;
		objectIndex = 0;
		Object[] entry = new Object[3];
		initEntry(entry);
		defaultEntry = entry;
		initEntry(new Object[3]);
		bonus = 0;
		combo = 0;
		timeLeft = 60;
		Object[] leftInit = new Object[3];
		initEntry(leftInit);
		leftEntry = leftInit;
		Object[] rightInit = new Object[3];
		initEntry(rightInit);
		rightEntry = rightInit;
		entriesReady = false;
		scrollX = 0;
		scrollY = 0;
		scrollSpeed = 0;
		partsCollected = new boolean[3];
		difficulty = 1;
		columnPositions = new int[]{4, 10, 16};
		rowPositions = new int[]{3, 9, 15};
		orderTable = new int[][][]{{{0, 1, 2, 3}, {0, 2, 1, 3}, {0, 3, 1, 2}}};
		titleIds = new int[]{65539};
		(new int[1])[0] = -2;
		helpTextIds = new int[]{65599, 65606, 65609, 65610, 65602, 65600, 65607, 65611, 65605, 65604, 65612, 65608, 65598,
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
		optionFlags = new boolean[]{true, true, true, true, true, true, true, false, true, true, true, false, true};
		boolean[] defaultOptions = {false, false, true};
		keyPressedFlag = false;
		keyReleasedFlag = false;
		keyRepeatedFlag = false;
		mimeType = new String[]{"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
		String[] musicExt = {".mid", ".wav", ".amr", ".mp3"};//Extensions of music files
		char[] padChars = {'#', '\u2212', '-'};
		resourcePrefix = "";
		int[] fixedScales = {262144, 327680};
	}

	public GameScreen() {
		// The argument false keeps the normal key events, so keyPressed, keyReleased and
		// keyRepeated are called instead of them being suppressed.
		super(false);
		setFullScreenMode(true);

		// Init key buffers
		pressedKeys = new int[5];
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
		if (m_player != null)
			try
			{
				m_player.stop();
			}
			catch (Exception ex)
			{
			}
	}

	protected final void keyReleased(int keyCode)
	{
		//Delete repeated key codes
		int nIdxDelOffs = 0;
		for (int i = 0; i <= pressedKeyIndex; i++)
		{
			if (pressedKeys[i] == keyCode)
			{
				nIdxDelOffs++;
			}
			// Shifts the survivors left by the number of matches seen so far, so every copy of
			// keyCode is removed in one pass and the order of the other held keys is kept.
			if (i + nIdxDelOffs <= pressedKeyIndex)
			{
				pressedKeys[i] = pressedKeys[i + nIdxDelOffs];
			}
		}
		// The counter is lowered only after the pass, because the loop bound must cover the old
		// last slot while entries are being shifted.
		pressedKeyIndex -= nIdxDelOffs;

		// The release buffer holds at most 5 events between updates; further releases are dropped,
		// but the held-key list above is still updated.
		if (releasedKeyIndex < 4)
		{
			releasedKeys[++releasedKeyIndex] = keyCode;
		}
		keyReleasedFlag = true;
	}

	protected final void hideNotify()
	{
		try
		{
			// Leaving the screen pauses the application; any error there is ignored so the
			// notification itself never fails.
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
			// Example: id 0x00020005 loads data file "r2" and returns chunk 5 of it.
			final int row = id >>> 16;
			final int index = id & 0xffff;
			String name = "r" + row;
			loadDataFile(name);
			data = getChunk(index);
		}
		return data;
	}

	protected final void keyRepeated(int keyCode)
	{
		//Softkeys are not repeated
		if (keyCode == -21 || keyCode == -21 || keyCode == -22 || keyCode == -22)
			return;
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
		if (name.equals(arrResName))
			return true;

		GameMidlet.loading = true;

		// The name is cleared before loading, so a failed load is retried on the next call instead
		// of being taken as cached.
		arrResName = null;
		arr = null;

		try
		{
			arr = new byte[4];
			InputStream is = null;
			if ((is = instance.getClass().getResourceAsStream(resourcePrefix + name)) != null)
			{
				// Read length
				is.read(arr, 0, 4);
				// The first 4 bytes hold the total file length, and that length includes the 4
				// length bytes themselves, so reading starts at offset 4 of the new array.
				final int len = readInt(0);
				// Read data
				int read = 4;
				// The length header is kept as the first 4 bytes of arr, and only the remaining
				// bytes are read into it.
				arr = new byte[len];
				// read() may return fewer bytes than asked for, so it is repeated until the whole
				// length has been read.
				while (read < len)
					read += is.read(arr, read, len - read);
				is.close();
			}
			else
				return false;

			arrResName = name;
			return true;
		}
		catch (Exception e)
		{
		}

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
		// Local IDs are stored with 0x3000000 added as a tag bit; an ID with no entry makes the
		// cast of null fail with a NullPointerException.
		return ((Integer) cache.get(new Integer(0x3000000 | localID))).intValue();
	}

	public static void clearPlayer()
	{
		closePlayer(null);
	}

	public static void showScreen(boolean reset)
	{
		paused = true;
		GameScreen gs = instance;

		Display.getDisplay(GameMidlet.app).setCurrent(gs);
	}

	public static void setMidlet(GameMidlet midlet)
	{
		// The single canvas is created once, on the first call, and later calls only replace the
		// midlet reference.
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
		menuItems = new String[25];
		if (!"null".equals("null"))
		{
			resourcePrefix = "null";
		}
		try
		{
			InputStream in = null;
			if ((in = instance.getClass().getResourceAsStream(resourcePrefix + "p")) != null)
			{
				DataInputStream str = new DataInputStream(in);
				try
				{
					// Each record is a 1-based row byte followed by a UTF string; the loop only
					// ends when the end of the stream throws EOFException.
					while (true)
					{
						//Get row/line
						int row = str.readByte() - 1;
						menuItems[row] = str.readUTF();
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
			// JAD properties DCHOC-1 to DCHOC-25 override menuItems[0] to [24] one by one.
			if ((ret = GameMidlet.app.getAppProperty("DCHOC-" + idx)) != null)
			{
				menuItems[idx - 1] = ret;
			}
		}

		String[] addStr = new String[1];
		addStr[0] = getStringResource(2);

		//Create new cache (or refresh it)...
		cache = new Hashtable();

		//Reset indices...
		activeIndex = -1;
		pendingIndex = -1;

		// Bar height is the small bold monospace font height plus 2 pixels, three times over, for
		// a total of 6 extra pixels.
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
		Player ret = null;
		try
		{
			ret = loadPlayer(soundID);
			// prefetch is skipped when the player is already prefetched; any failure, including a
			// null player, is swallowed and the player, or null, is returned.
			if (ret.getState() != Player.PREFETCHED)
			{
				ret.prefetch();
			}

			//Set loop count and volume...
			ret.setLoopCount(loopCount);
			VolumeControl vc;
			if ((vc = (VolumeControl) ret.getControl("VolumeControl")) != null)
			{
				// Volume is set to 50 on the 0 to 100 scale of VolumeControl, and only where the
				// player offers that control.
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

		// Only the first 5 presses between two calls to processKeys are queued; later ones still
		// count as held but raise no event.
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
		String text = null;
		int[][] textIds = {{-1, -2, -2, -2, -2}, {-1, -2, -2, -2, -1}, {-1, 65615, -2, 65616, 65617}};
		String value;
		if ((value = getTextProperty(22)) != null)
		{
			// A property value that is not a number, or lies outside 0 to 4, throws here.
			int option = Integer.parseInt(value);
			// Only the last row of textIds is used; a string of length 1 counts as no text, and
			// the empty string is returned instead.
			if ((text = getStringResource(textIds[2][option])) != null && text.length() == 1)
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
		if (keyPressedFlag)
		{
			for (int i = 0; i <= newKeyIndex; i++)
			{
				onKeyActivity(3);
				int keyCode;
				// Keys -21 and -22 are handled as softkeys: instead of the raw code, the command
				// bound to that softkey is sent with type 3, and only if one is bound (index not
				// -1).
				if ((keyCode = newKeys[i]) != -21 && keyCode != -21)
				{
					if (keyCode != -22 && keyCode != -22)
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
			// The flag and the index are reset together after the loop, so the buffer is empty
			// again before the next batch of key events.
			keyPressedFlag = false;
			newKeyIndex = -1;
		}
		if (keyReleasedFlag)
		{
			for (int i = 0; i <= releasedKeyIndex; i++)
			{
				int keyCode = releasedKeys[i];
				//Delete released key from the held keys
				int nIdxDelOffs = 0;
				// Released keys are removed from the held list again here with the same shifting
				// pass as in keyReleased, so a key released twice in the buffer has no further
				// effect.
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
				// Softkey releases send no event; handleKey gets type 0 for presses, 1 for
				// releases and 2 for repeats.
				if (keyCode != -21 && keyCode != -21 && keyCode != -22 && keyCode != -22)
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
			// With a single parameter only "%U" is replaced; with several, "%0U", "%1U" and so on
			// are replaced, and any exception leaves the text as it was up to that point.
			if (params.length == 1)
			{
				text = replaceText(text, "%U", params[0]);
			}
			else
			{
				for (int i = 0; i < params.length; i++)
				{
					text = replaceText(text, "%" + i + "U", params[i]);
				}
			}
		}
		catch (Exception ex)
		{
		}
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
}
