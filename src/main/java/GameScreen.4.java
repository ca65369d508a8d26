import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// Covers the per-frame update of the game state, the drawing of a fade overlay,
// the cell and slot helpers, text formatting, and saving and loading of the state.
public final class GameScreen extends GameCanvas implements PlayerListener {
	
	private static GameScreen instance;
	
	private static boolean active;
	private static boolean restartMusic;
	private static int difficulty;
	private static int level;
	private static int level2;
	private static int level3;
	private static int best;
	private static int bonus;
	private static int timer;
	private static int anchorY;
	private static int anchorX;
	private static int[] scores;
	private static int[] stageTable;
	private static int[] cellCounts;
	private static Object[] slots;
	private static Object[] itemSlots;
	private static Object[] endPanel;
	private static Object[][] actorTable;
	private static boolean[] channelActive;
	private static boolean busy;
	private static boolean dirty;
	private static boolean loaded;
	private static int animFrame;
	private static int bonusStages;
	private static int elapsed;
	private static int jumpCount;
	private static int levelIndex;
	private static int[][] levelTable;
	private static int frameCounter;
	private static int tickCount;
	private static int barWidth;
	private static Random random;
	private static int currentValue;
	private static int colIndex;
	private static int[] itemIndex;
	private static int currentMode;
	private static int[] cooldowns;
	private static int[] damageValues;
	private static int[] bonuses;
	private static int[][][] grid;
	private static int[] pairIndices;
	private static String hourText;
	private static String minuteText;
	private static String timeText;
	private static StringBuffer textBuffer;
	private static StringBuffer logBuffer;
	private static StringBuffer infoBuffer;
	
	// Covers the screen with a translucent colour by tiling a cached ARGB block.
	private static void drawFade(Object[] panel, int color, int progress, int total, Graphics g) {
		final int width = instance.getWidth();
		final int height = instance.getHeight();
		
		int last;
		
		// The block is sized once, about a quarter of the screen plus the remainder, so whole
		// tiles cover it; e.g. width 130 gives 32 + 2 = 34.
		if (((int[])panel[9]) == null) {
			((int[])panel[10])[4] = width >> 2;
			((int[])panel[10])[4] += width % ((int[])panel[10])[4];
			((int[])panel[10])[5] = height >> 2;
			((int[])panel[10])[5] += height % ((int[])panel[10])[5];
			panel[9] = new int[((int[])panel[10])[4] * ((int[])panel[10])[5]];
		}
		
		// Alpha scales from 0 to 255 with progress/total; total must not be zero. Only the low 24
		// bits of color are kept.
		last = (color & 0x00ffffff) | ((progress * 255 / total) << 24);
		
		for (int i = ((int[])panel[9]).length; --i >= 0; ((int[])panel[9])[i] = last) {
		}
		
		g.setClip(0, 0, width, height);
		
		for (int i = 0; i < height; i += ((int[])panel[10])[5]) {
			for (int j = 0; j < width; j += ((int[])panel[10])[4]) {
				g.drawRGB(((int[])panel[9]), 0, ((int[])panel[10])[4], j, i, ((int[])panel[10])[4], ((int[])panel[10])[5], true);
			}
		}
	}
	
	/**
	 * Takes the column from the second entry of the grid pair for the current difficulty and
	 * stage.
	 */
	private static void selectCell() {
		colIndex = (pairIndices = grid[difficulty][bonusStages])[1];
		currentValue = itemIndex[colIndex];
	}
	
	/**
	 * Falls back to the last slot when none has a zero cooldown, so a busy slot can be reused.
	 */
	private static int findFreeSlot() {
		for (int i = 0; i < cooldowns.length; i++) {
			if (cooldowns[i] == 0) {
				return i;
			}
		}
		
		return cooldowns.length - 1;
	}
	
	/**
	 * Field order here must match loadState exactly; the five arrays are assumed to share
	 * itemIndex's length.
	 */
	private static void saveState(final DataOutputStream output) throws IOException {
		output.writeInt(difficulty);
		output.writeInt(level3);
		output.writeInt(bonusStages);
		output.writeInt(best);
		output.writeInt(currentValue);
		output.writeInt(colIndex);
		output.writeInt(itemIndex.length);
		
		for (int i = 0; i < itemIndex.length; i++) {
			output.writeInt(itemIndex[i]);
		}
		
		for (int i = 0; i < damageValues.length; i++) {
			output.writeInt(damageValues[i]);
		}
		
		for (int i = 0; i < bonuses.length; i++) {
			output.writeInt(bonuses[i]);
		}
		
		for (int i = 0; i < cooldowns.length; i++) {
			output.writeInt(cooldowns[i]);
		}
		
		for (int i = 0; i < pairIndices.length; i++) {
			output.writeInt(pairIndices[i]);
		}
	}
	
	private static void loadState(final DataInputStream input) throws IOException {
		final int count;
		
		difficulty = input.readInt();
		level3 = input.readInt();
		bonusStages = input.readInt();
		best = input.readInt();
		currentValue = input.readInt();
		colIndex = input.readInt();
		// One count sizes all five arrays, as saveState writes a single length.
		count = input.readInt();
		
		itemIndex = new int[count];
		
		for (int i = 0; i < itemIndex.length; i++) {
			itemIndex[i] = input.readInt();
		}
		
		damageValues = new int[count];
		
		for (int i = 0; i < damageValues.length; i++) {
			damageValues[i] = input.readInt();
		}
		
		bonuses = new int[count];
		
		for (int i = 0; i < bonuses.length; i++) {
			bonuses[i] = input.readInt();
		}
		
		cooldowns = new int[count];
		
		for (int i = 0; i < cooldowns.length; i++) {
			cooldowns[i] = input.readInt();
		}
		
		pairIndices = new int[count];
		
		for (int i = 0; i < pairIndices.length; i++) {
			pairIndices[i] = input.readInt();
		}
	}
	
	/**
	 * Input is in milliseconds; prints seconds and hundredths, e.g. 12345 gives "12.34".
	 */
	private static String formatTime(final int milliseconds) {
		// The shared buffers are emptied after each use so the next call starts clean.
		hourText = textBuffer.append(milliseconds / 10 / 100).toString();
		textBuffer.delete(0, textBuffer.length());
		minuteText = logBuffer.append(milliseconds / 10 % 100).toString();
		
		if (minuteText.length() == 1) {
			minuteText = "0" + minuteText;
		}
		
		logBuffer.delete(0, logBuffer.length());
		
		timeText = infoBuffer.append(hourText).append(".").append(minuteText).toString();
		infoBuffer.delete(0, infoBuffer.length());
		
		return timeText;
	}
	
	// Returns 1 when key 9 is pressed, 2 when the finished game is left, otherwise 0.
	private static int updateFrame(Object[] v, int delta) {
		// A pending state in slot 4 is applied first and the frame ends there; input and timing
		// wait for the next call.
		if (((int[])v[0])[4] != -1) {
			Object[] local0 = v;
			setState(v, 0);
			
			switch (((int[])local0[0])[4]) {
			case 4:
				setState(local0, 3);
				break;
			case 5:
				active = false;
				
				int match = scores[0] > scores[1] ? 0 : (scores[0] == scores[1] ? 2 : 1);
				
				if (match == 0) {
					active = true;
					damageValues[0]++;
				} else if (match == 1) {
					damageValues[colIndex]++;
				}
				
				bonuses[0] += scores[0];
				bonuses[colIndex] += scores[1];
			// Falls through from case 5, so a finished round also moves to state 4, like case 7.
			case 7:
				setState(local0, 4);
				break;
			case 6:
				setState(local0, 6);
			}
			
			// bonus keeps the state just entered; slot 4 goes back to -1 so the change is applied
			// once.
			bonus = ((int[])local0[0])[4];
			((int[])local0[0])[4] = -1;
			
			// Clearing currentMode forces the playMusic call below even when the same mode was
			// playing.
			if (restartMusic) {
				if (bonus == 1) {
					restartMusic = false;
					currentMode = -1;
				}
			}
			
			switch (bonus) {
			case 1:
				boolean start1 = false;
				
				if (currentMode != (262144 | (start1 ? 16384 : 0))) {
					currentMode = 262144 | (start1 ? 16384 : 0);
					playMusic(262144 | (start1 ? 16384 : 0), -1);
				}
				
				break;
			case 5:
				boolean start2 = false;
				
				if (currentMode != (262144 | (start2 ? 16384 : 0))) {
					currentMode = 262144 | (start2 ? 16384 : 0);
					playMusic(262144 | (start2 ? 16384 : 0), 1);
				}
				
				break;
			}
			
			resetSlots(local0);
			enterState(local0);
			
			return 0;
		}
		
		if (((boolean[])v[4])[1]) {
			enterState(v);
			
			((boolean[])v[4])[1] = false;
		}
		
		if (((int[])v[0])[2] != -1) {
			int key = ((int[])v[0])[2];
			
			resetSlots(v);
			
			if (key == 9) {
				return 1;
			}
			
			if (bonus == 4) {
				if (key == 14) {
					((int[])v[0])[8] = 1;
				}
			}
			
			if (bonus == 6) {
				if (key == 15) {
					((int[])v[0])[4] = -1;
					bonus = -1;
					return 2;
				}
			}
			
			if (bonus == 5 || bonus == 7) {
				if (key == 15) {
					((int[])v[0])[4] = -1;
					bonus = -1;
					return 2;
				}
			}
			
			if (bonus == 1) {
				if (key == 14) {
					((int[])v[0])[6] = 3;
				}
			}
			
			if (bonus == 2) {
				if (key == 14) {
					((int[])v[0])[8] = 1;
				}
			}
		}
		
		// Updates run only once at least 16 ms have built up; smaller deltas just accumulate.
		if ((((int[])v[0])[5] += delta) < 16) {
			return 0;
		}
		
		// One step is capped at 333 ms so a long stall cannot jump timers far ahead.
		int inc = ((int[])v[0])[5] > 333 ? 333 : ((int[])v[0])[5];
		
		((int[])v[0])[5] = 0;
		
		// Bit pairs 4/8 and 1/2 are mutually exclusive per step: the first held bit wins and only
		// that latched bit in slot 1 is cleared.
		if ((((int[])v[0])[0] & 4) != 0 || (((int[])v[0])[1] & 4) != 0) {
			((int[])v[0])[1] &= ~4;
		} else if ((((int[])v[0])[0] & 8) != 0 || (((int[])v[0])[1] & 8) != 0) {
			((int[])v[0])[1] &= ~8;
		}
		
		if ((((int[])v[0])[0] & 1) != 0 || (((int[])v[0])[1] & 1) != 0) {
			((int[])v[0])[1] &= ~1;
		} else if ((((int[])v[0])[0] & 2) != 0 || (((int[])v[0])[1] & 2) != 0) {
			((int[])v[0])[1] &= ~2;
		}
		
		// Bit 16 sets the first actor's flag only for this step; otherwise it is cleared.
		if ((((int[])v[0])[0] & 16) != 0 || (((int[])v[0])[1] & 16) != 0) {
			((boolean[])actorTable[0][9])[1] = true;
			((int[])v[0])[1] &= ~16;
		} else {
			((boolean[])actorTable[0][9])[1] = false;
		}
		
		switch (bonus) {
		case 0:
			int result0 = 1;
			
			((int[])v[0])[4] = result0;
			
			break;
		case 1:
			// elapsed saturates at 3000, so barWidth tops out at levelTable[levelIndex][1]; at
			// 1500 and a width of 120 it is 60.
			if ((elapsed += inc) > 3000) {
				elapsed = 3000;
			}
			
			if (isEnvelopeDone(itemSlots)) {
				resetTargetTime();
			} else {
				barWidth = levelTable[levelIndex][1] * elapsed / 3000;
				jumpCount = computeEnvelope(itemSlots);
			}
			
			advance(inc, true);
			
			dirty = false;
			
			resetTargetTime();
			
			int result1 = 3;
			
			((int[])v[0])[4] = result1;
			
			break;
		case 3:
			switch (advance(inc, false)) {
			case 1:
				busy = true;
				// Scores are rounded down to a multiple of ten before comparison, e.g. 47 becomes
				// 40.
				scores[0] -= scores[0] % 10;
				scores[1] -= scores[1] % 10;
				loaded = scores[0] > scores[1];
				
				int result2 = 4;
				
				((int[])v[0])[4] = result2;
				
				break;
			}
			
			break;
		case 4:
			advance(inc, true);
			
			if (tickTimer(v, inc)) {
				int result4 = 5;
				
				((int[])v[0])[4] = result4;
			}
			
			break;
		case 5:
			advance(inc, true);
			tickTimer(v, inc);
			
			Object[] v2 = v;
			int result = 0;
			
			// Slot 6 is the end sequence step; key 14 in state 1 sets it to 3, which finishes at
			// once.
			switch (((int[])v[0])[6]) {
			case 0:
				if (isEnvelopeDone(endPanel)) {
					if (isEnvelopeDone(slots)) {
						if (!((boolean[])((Object[])v2[1])[2])[1]) {
							configureEnvelope((Object[])v2[1], 1000, 500, true, 1);
						}
					} else {
						resetEnvelope(endPanel);
					}
				}
				
				if (((boolean[])((Object[])v2[1])[2])[1] && isEnvelopeDone((Object[])v2[1])) {
					configureEnvelope((Object[])v2[1], 1000, 500, false, 2);
					result = 1;
					break;
				}
				
				result = 0;
				break;
			case 1:
				if (isEnvelopeDone((Object[])v2[1])) {
					moveCursor(anchorX, anchorY);
					int width = instance.getWidth() * 10;
					configureEnvelope(slots, width, 15000, true, 1);
					((int[])v2[0])[6] = 2;
					configureEnvelope((Object[])v2[1], 1000, 500, false, 2);
				}
				
				result = 0;
				break;
			case 2:
				if (isEnvelopeDone(endPanel)) {
					if (isEnvelopeDone(slots)) {
						if (!((boolean[])((Object[])v2[1])[2])[1]) {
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
			
			if (result != 0) {
				int mode = 0;
				
				((int[])v[0])[4] = mode != 0 ? mode : 7;
			}
			
			break;
		case 6:
			advance(inc, true);
			tickTimer(v, inc);
			break;
		case 7:
			advance(inc, true);
			tickTimer(v, inc);
			break;
		}
		
		// The flag on v[1] stays set only while its envelope is running.
		if (((boolean[])((Object[])v[1])[2])[1]) {
			if (isEnvelopeDone((Object[])v[1])) {
				((boolean[])((Object[])v[1])[2])[1] = false;
			}
		}
		
		return 0;
	}
}
