import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener {

  private static int gameState;
  private static int nextState;
  private static GameScreen instance;
  private static int frameCount;
  private static int keyStates;
  private static boolean paused;
  private static int menuSelection;
  private static int menuTop;
  private static int menuCount;
  private static int scrollY;
  private static int layoutOffset;
  private static Random random;
  private static Vector actorSprites;
  private static int score;
  private static int difficulty;
  private static int levelInDifficulty;
  private static int resourceIndex;
  private static int[] resourceIds;
  private static int[] levelsPerDifficulty;
  private static Object[] craneData;
  private static boolean drawingSuspended;
  private static int levelIndex;
  private static int loadedLevel;
  private static int segmentLength;
  private static Vector loadedSprites;
  private static int[][] levelData;
  private static int[][] ropeTypes;
  private static int layoutMargin;
  private static int currentLayoutOffset;
  private static int[] pairBuffer;
  private static int[] playerPos;
  private static PhysicsWorld physics;
  private static int maxPoints;
  private static int viewCenterX;
  private static int viewCenterY;
  private static Object[][] actors;
  private static short[] sinTable;
  private static short[] cosTable;
  private static int elapsedTime;
  private static long randomSeed = System.currentTimeMillis();
  private static int[] fineSinTable;

  private static void setCranePosition(Object[] crane, int x, int y)
  {
    ((int[]) crane[7])[2] = x;
    ((int[]) crane[7])[3] = y;
    physics.setPointPosition(((int[]) crane[7])[5], toFixed(((int[]) crane[7])[2]), toFixed(((int[]) crane[7])[3]));
    setCraneAngle(crane, ((int[]) crane[7])[4]);
  }

  private static void drawCrane(Object[] crane, Graphics graphics, int cameraX, int cameraY, boolean foreground)
  {
    // This first call's result is discarded. The second call feeds the y position.
    getOffsetY((Object[]) crane[8]);
    int dx = ((int[]) crane[7])[2] - cameraX;
    int offsetX = 0;
    // World coordinates relative to the camera are drawn at half scale.
    int x = dx * 50 / 100;
    int y = (((int[]) crane[7])[3] + getOffsetY((Object[]) crane[8]) - cameraY) * 50 / 100;
    int[] joints = {((int[]) crane[7])[5], ((int[]) crane[7])[6], ((int[]) crane[7])[7], ((int[]) crane[7])[8]};
    if (drawingSuspended) {
      return;
    }
    if (foreground) {
      ((SpriteSheet) crane[3]).draw(graphics, x, y);
      ((SpriteSheet) crane[1]).draw(graphics, x, y);
      return;
    }
    ((SpriteSheet) crane[0]).draw(graphics, x, y);
    ((SpriteSheet) crane[2]).draw(graphics, x, y);
    graphics.setColor(ropeTypes[((int[]) crane[7])[12]][1]);
    // arm segments between consecutive joints, positions are 18-bit fixed point, drawn at half scale
    for (int joint = 0; joint < joints.length - 1; joint++) {
      graphics.drawLine(((physics.pointX[joints[joint]] >> 18) - cameraX) * 50 / 100, ((physics.pointY[joints[joint]] >> 18) - cameraY) * 50 / 100,
          ((physics.pointX[joints[joint + 1]] >> 18) - cameraX) * 50 / 100, ((physics.pointY[joints[joint + 1]] >> 18) - cameraY) * 50 / 100);
    }
  }

  private static void setCraneAnimation(Object[] crane, int animation)
  {
    ((int[]) crane[7])[1] = animation;
    ((SpriteSheet) crane[2]).setAnimation(animation, 1, true);
    ((SpriteSheet) crane[3]).setAnimation(animation, 1, true);
  }

  private static void setCraneAngle(Object[] crane, int angle)
  {
    // angle is limited to the range 182..220
    if (angle < 182) {
      ((int[]) crane[7])[4] = 182;
    } else if (angle > 220) {
      ((int[]) crane[7])[4] = 220;
    } else {
      ((int[]) crane[7])[4] = angle;
    }
    // The first arm joint sits 40 units from the base along the angle; the table values are scaled
    // by 1024, so >> 10 gives whole units before toFixed.
    int armX = physics.pointX[((int[]) crane[7])[5]] + toFixed(cosLookup(((int[]) crane[7])[4]) * 40 >> 10);
    int armY = physics.pointY[((int[]) crane[7])[5]] + toFixed(sinLookup(((int[]) crane[7])[4]) * 40 >> 10);
    physics.setPointPosition(((int[]) crane[7])[6], armX, armY);
    if (((int[]) crane[7])[16] == 1) {
      // In mode 1 two more joints follow at half and a third of 50 units, each bent 5 more angle
      // steps. The rope's first point is then pinned to the last joint.
      int midX = physics.pointX[((int[]) crane[7])[6]] + toFixed(cosLookup(((int[]) crane[7])[4] + 5) * 50 / 2 >> 10);
      int midY = physics.pointY[((int[]) crane[7])[6]] + toFixed(sinLookup(((int[]) crane[7])[4] + 5) * 50 / 2 >> 10);
      physics.setPointPosition(((int[]) crane[7])[7], midX, midY);
      int tipX = physics.pointX[((int[]) crane[7])[7]] + toFixed(cosLookup(((int[]) crane[7])[4] + 10) * 50 / 3 >> 10);
      int tipY = physics.pointY[((int[]) crane[7])[7]] + toFixed(sinLookup(((int[]) crane[7])[4] + 10) * 50 / 3 >> 10);
      physics.setPointPosition(((int[]) crane[7])[8], tipX, tipY);
      physics.setPointPosition(((int[]) crane[5])[0], physics.pointX[((int[]) crane[7])[8]], physics.pointY[((int[]) crane[7])[8]]);
    }
    // The clamp is repeated after the joints move, so the frame math below always sees 182..220.
    if (((int[]) crane[7])[4] > 220) {
      ((int[]) crane[7])[4] = 220;
    } else if (((int[]) crane[7])[4] < 182) {
      ((int[]) crane[7])[4] = 182;
    }
    // pick the sprite frame that matches the angle
    int step = (((int[]) crane[7])[4] - 182) * (((SpriteSheet) crane[2]).getFrameCount() - 1) / 38;
    int frame = ((SpriteSheet) crane[2]).getFrameCount() - 1 - step;
    Object[] craneRef = crane;
    ((SpriteSheet) crane[2]).setFrame(frame);
    ((SpriteSheet) craneRef[3]).setFrame(frame);
  }

  private static void setRopeLength(Object[] crane, int length)
  {
    // The rope never exceeds the fixed-point maximum of its rope type. A negative length is
    // replaced by 262.
    if (length > toFixed(ropeTypes[((int[]) crane[7])[12]][0])) {
      length = toFixed(ropeTypes[((int[]) crane[7])[12]][0]);
    }
    if (length < 0) {
      length = 262;
    }
    int segment = segmentLength;
    if (((int[]) crane[7])[0] == 0 && ((boolean[]) crane[9])[3]) {
      // Under this condition segments are 2.5 times longer. Slot 15 is overwritten by the plain
      // length just after.
      segment = segment * 25 / 10;
      int max = Math.max(((int[]) crane[7])[15], length);
      ((int[]) crane[7])[15] = max;
    }
    ((int[]) crane[7])[15] = length;
    // Slot 14 is the segment count and slot 13 is adjusted in step with it.
    int fullLength;
    // Example: 3 segments of length s give fullLength 3s and prevLength 2s; the last link carries
    // the remainder over prevLength.
    int prevLength = (fullLength = ((int[]) crane[7])[14] * segment) - segment;
    if (length < fullLength) {
      // shrinking: drop the last segment once it is used up
      if (length <= prevLength && ((int[]) crane[7])[14] > 1) {
        physics.pointActive[((int[]) crane[5])[((int[]) crane[7])[14] - 1]] = false;
        physics.linkActive[((int[]) crane[6])[((int[]) crane[7])[14] - 1]] = false;
        physics.linkStart[((int[]) crane[6])[((int[]) crane[7])[14] - 2]] = ((int[]) crane[7])[8];
        physics.linkLength[((int[]) crane[6])[((int[]) crane[7])[14] - 2]] = length - prevLength + segment;
        int segments = ((int[]) crane[7])[14] - 1;
        ((int[]) crane[7])[14] = segments;
        int count = ((int[]) crane[7])[13] - 1;
        ((int[]) crane[7])[13] = count;
        return;
      }
      physics.linkLength[((int[]) crane[6])[((int[]) crane[7])[14] - 1]] = length - prevLength;
      return;
    }
    // Only one segment is added per call, however large the growth. The new point is placed at the
    // arm tip and spliced in before the previous last link.
    if (length > fullLength) {
      // growing: add a new segment at the arm tip
      physics.linkLength[((int[]) crane[6])[((int[]) crane[7])[14] - 1]] = segment;
      int segments = ((int[]) crane[7])[14] + 1;
      ((int[]) crane[7])[14] = segments;
      int count = ((int[]) crane[7])[13] + 1;
      ((int[]) crane[7])[13] = count;
      physics.pointActive[((int[]) crane[5])[((int[]) crane[7])[14] - 1]] = true;
      physics.linkActive[((int[]) crane[6])[((int[]) crane[7])[14] - 1]] = true;
      physics.setPointPosition(((int[]) crane[5])[((int[]) crane[7])[14] - 1], physics.pointX[((int[]) crane[7])[8]], physics.pointY[((int[]) crane[7])[8]]);
      physics.linkStart[((int[]) crane[6])[((int[]) crane[7])[14] - 1]] = ((int[]) crane[7])[8];
      physics.linkEnd[((int[]) crane[6])[((int[]) crane[7])[14] - 1]] = ((int[]) crane[5])[((int[]) crane[7])[14] - 1];
      // The previous last link now hangs from the new point, so the new segment lies between the
      // arm tip and the old chain.
      physics.linkStart[((int[]) crane[6])[((int[]) crane[7])[14] - 2]] = ((int[]) crane[5])[((int[]) crane[7])[14] - 1];
      // The new link starts at 262, the same value used for a negative length.
      physics.linkLength[((int[]) crane[6])[((int[]) crane[7])[14] - 1]] = 262;
      return;
    }
    physics.linkLength[((int[]) crane[6])[((int[]) crane[7])[14] - 1]] = length - prevLength;
  }

  private static void resetCraneState(Object[] crane)
  {
    ((boolean[]) crane[9])[5] = false;
    ((boolean[]) crane[9])[6] = false;
    ((int[]) crane[7])[17] = 0;
    ((int[]) crane[7])[9] = -1;
    ((boolean[]) crane[9])[2] = false;
    ((int[]) crane[7])[19] = 0;
  }

  private static void setCraneMode(Object[] crane, int mode)
  {
    ((int[]) crane[7])[20] = 0;
    ((int[]) crane[7])[22] = mode;
    // delay for the mode depends on the difficulty
    switch (((int[]) crane[7])[22]) {
      case 0:
        switch (difficulty) {
          case 0:
            ((int[]) crane[7])[21] = 2000;
            return;
          case 1:
            ((int[]) crane[7])[21] = 1000;
            return;
          case 2:
            ((int[]) crane[7])[21] = 500;
            break;
          default:
            break;
        }
        return;
      case 1:
        switch (difficulty) {
          case 0:
            ((int[]) crane[7])[21] = 600;
            return;
          case 1:
            ((int[]) crane[7])[21] = 700;
            return;
          case 2:
            ((int[]) crane[7])[21] = 900;
            break;
          default:
            break;
        }
        return;
      case 3:
        // In mode 3 the delay falls with difficulty when flag 1 is set and rises otherwise.
        if (((boolean[]) crane[9])[1]) {
          switch (difficulty) {
            case 0:
              ((int[]) crane[7])[21] = 6000;
              return;
            case 1:
              ((int[]) crane[7])[21] = 4000;
              return;
            case 2:
              ((int[]) crane[7])[21] = 2000;
              break;
            default:
              break;
          }
          return;
        }
        switch (difficulty) {
          case 0:
            ((int[]) crane[7])[21] = 4500;
            return;
          case 1:
            ((int[]) crane[7])[21] = 6500;
            return;
          case 2:
            ((int[]) crane[7])[21] = 8500;
            return;
          default:
            return;
        }
      default:
        break;
    }
  }

  private static SpriteSheet loadSprite(int[] frameIds)
  {
    Object[][] frames = SpriteSheet.loadFrames(frameIds);
    SpriteSheet sprite = new SpriteSheet(frames, false);
    if (loadedSprites == null) {
      loadedSprites = new Vector<>();
    }
    loadedSprites.addElement(sprite);
    return sprite;
  }

  private static SpriteSheet loadSingleSprite(int frameId)
  {
    return loadSprite(new int[]{frameId});
  }

  private static void initLevel(Object[] crane, int step)
  {
    if (step == 0) {
      if (playerPos != null) {
        playerPos = null;
      }
      releaseActors();
      actors = null;
      System.gc();
      playerPos = new int[3];
      getText(resourceIds[resourceIndex]);
      computeLevelIndex();
      loadedLevel = levelIndex;
      ((int[]) crane[8])[0] = 0;
      // total number of actors in the level
      for (int slot = 0; slot < 20; slot++) {
        if (levelData[levelIndex][slot + 25] != -1) {
          int total = ((int[]) crane[8])[0] + levelData[levelIndex][slot + 25];
          ((int[]) crane[8])[0] = total;
        }
      }
      if (actors != null) {
        releaseActors();
        actors = null;
        actors = null;
      }
      actors = new Object[((int[]) crane[8])[0]][];
      int actorIndex = 0;
      int[][] actorFrames = {{327701, 327700, 327697, 327703, 327702, 327698, 327699, 327704},
          {327705, 327710, 327707, 327708, 327712, 327711, 327709, 327706}};
      for (int slot = 0; slot < 20; slot++) {
        int actorType;
        if ((actorType = levelData[levelIndex][slot + 5]) != -1) {
          int[] frameIds = actorFrames[actorType];
          Object unusedRef = null;
          Object[][] frames = SpriteSheet.loadFrames(frameIds);
          SpriteSheet sprite = new SpriteSheet(frames, true);
          if (actorSprites == null) {
            actorSprites = new Vector<>();
          }
          actorSprites.addElement(sprite);
          SpriteSheet actorSprite = sprite;
          // Each slot fills a contiguous run of actor entries, all sharing one sprite sheet.
          for (int a = actorIndex; a < actorIndex + levelData[levelIndex][slot + 25]; a++) {
            Object[][] actorList = actors;
            Object[] actor = new Object[3];
            Object[] actorRef = actor;
            actor[1] = new int[31];
            actorRef[2] = new boolean[1];
            (random = new Random()).setSeed(System.currentTimeMillis());
            actorList[a] = actor;
            Object[] stored = actors[a];
            SpriteSheet spriteRef = actorSprite;
            stored[0] = actorSprite;
          }
          actorIndex += levelData[levelIndex][slot + 25];
        }
      }
      // Crane slots are replaced with fresh per-point arrays sized by maxPoints, so any previous
      // crane data is discarded.
      crane[4] = new int[maxPoints];
      crane[5] = new int[maxPoints];
      crane[0] = new boolean[maxPoints];
      crane[1] = new boolean[maxPoints];
      crane[2] = new boolean[maxPoints];
      crane[3] = new boolean[maxPoints];
      crane[6] = new int[maxPoints];
      crane[7] = new int[maxPoints];
    }
  }

  private static void computeLevelIndex()
  {
    levelIndex = 0;
    // The level index is the sum of the level counts of all easier difficulties, plus the position
    // within the current one.
    for (int level = 0; level < difficulty; level++) {
      levelIndex += levelsPerDifficulty[level];
    }
    levelIndex += levelInDifficulty;
  }

  private static void computeLayout()
  {
    layoutMargin = 59;
    // Portrait, landscape and square screens each get their own view centre; only portrait uses
    // the negative offset.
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
    // Byte angle, 256 per turn. Bit 0x40 marks the second and fourth quarters, which read the
    // 64-entry table backwards.
    if (((index = angle & 0xff) & 0x40) == 0) {
      value = sinTable[index & 0x3f];
    } else {
      value = sinTable[63 - (index & 0x3f)];
    }
    // The lower half of the turn (128..255) negates sine.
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
    // Cosine is negative from a quarter turn to three quarters, indexes 64..191.
    if (index >= 64 && index < 192) {
      value = -value;
    }
    return value;
  }

  private static void drawScrollingText(Graphics graphics, String text, Object[] font, int x, int y, int width, int height, boolean unusedFlag)
  {
    int textWidth;
    if ((textWidth = SpriteSheet.stringWidth(font, text)) <= width) {
      SpriteSheet.drawString(font, graphics, text, x + (width >> 1), y + (height - SpriteSheet.fontHeight(font) >> 1), 17);
      return;
    }
    int unusedOffset = 0;
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    // The clip is narrowed to the text box and restored afterwards, so the wide text cannot draw
    // outside it.
    graphics.setClip(x, y, width, instance.getHeight());
    // text too wide: pause, scroll left, pause, scroll back
    int overflow = textWidth - width;
    int scrollEnd;
    int pauseEnd;
    // Scroll timing in ms: 2000 pause, 40 ms per pixel out, 2000 pause, 40 ms per pixel back.
    // Example: 50 px of overflow gives a cycle of 8000.
    int cycle = (pauseEnd = (scrollEnd = 2000 + overflow * 40) + 2000) + overflow * 40;
    int phase;
    int shift;
    if ((phase = elapsedTime % cycle) < 2000) {
      shift = 0;
    } else if (phase < scrollEnd) {
      shift = -(phase - 2000) / 40;
    } else if (phase < pauseEnd) {
      shift = -overflow;
    } else {
      shift = -overflow + (phase - pauseEnd) / 40;
    }
    SpriteSheet.drawString(font, graphics, text, x + shift, y + (height - SpriteSheet.fontHeight(font) >> 1), 20);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  private static void drawTextLines(Graphics graphics, String[] lines, Object[] font, int x, int y, int unusedWidth)
  {
    int unusedOffset = 0;
    int centerY = y;
    int centerX = x;
    Object[] fontRef = font;
    String[] linesRef = lines;
    Graphics graphicsRef = graphics;
    // Lines are centred vertically on y by starting half the block height above it.
    int top = centerY + (0 - SpriteSheet.fontHeight(fontRef) * linesRef.length >> 1);
    for (int line = 0; line < linesRef.length; line++) {
      int lineY = top + line * SpriteSheet.fontHeight(fontRef);
      SpriteSheet.drawString(fontRef, graphicsRef, linesRef[line], centerX, lineY, 17);
    }
  }

  private static void drawCenteredText(Graphics graphics, String text, Object[] font, int x, int y)
  {
    SpriteSheet.drawString(font, graphics, text, x, y, 17);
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
    // A zero seed is reseeded from the clock before the next step.
    if (randomSeed == 0L) {
      randomSeed = System.currentTimeMillis();
    }
    // Linear congruential step with multiplier 25214903917, increment 11 and a 48-bit mask; the
    // top 32 of those 48 bits are used. Math.abs of Integer.MIN_VALUE stays negative, so the
    // result can be negative in that one case; bound must be nonzero.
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
      for (index = 0; index < 64; index++) {
        fineSinTable[index] = sinValue;
        // Rotation by 804/32768 of a radian per step, so 64 steps cover about a quarter turn; cos
        // is updated first and sin uses the new cos.
        cosValue -= sinValue * 804 >> 15;
        sinValue += cosValue * 804 >> 15;
      }
      // Entry 64 is the quarter-turn peak, forced to exactly 32768 instead of the drifted rotation
      // value.
      fineSinTable[index++] = 32768;
      for (; index <= 128; index++) {
        // Second quarter mirrors the first around entry 64, so entry 65 takes entry 63 and entry
        // 128 takes entry 0.
        fineSinTable[index] = fineSinTable[64 - (index - 64)];
      }
      for (; index < 256; index++) {
        // Second half is the negated first half, giving 256 entries per full turn.
        fineSinTable[index] = -fineSinTable[index - 128];
      }
    }
    int ratio = angle & 0xff;
    int index = angle >> 8;
    // Angle is 8.8: the high byte picks a table entry and the low byte blends toward the next one.
    // Example: angle 0x0180 gives (t[2]*128 + t[1]*128) >> 8, halfway between entries 1 and 2.
    return fineSinTable[index + 1 & 0xff] * ratio + fineSinTable[index & 0xff] * (256 - ratio) >> 8;
  }

  public final static int cos(int angle)
  {
    // 16384 is a quarter of the 65536-unit turn used by sin, so this shifts by 90 degrees.
    return sin(angle + 16384);
  }
}
