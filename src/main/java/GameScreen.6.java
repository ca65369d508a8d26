import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener {
    private static int gameState;
    private static int nextState;
    private static int stateTimer;
    private static int frameCount;
    private static int[] stateStack;
    private static int menuIndex;
    private static int menuSize;
    private static int scrollOffset;
    private static int keyState;
    private static String messageText;
    private static char[] messageChars;
    private static int messageLength;
    private static boolean[] optionFlags;
    private static int unlockedLevel;
    private static int currentLevel;
    private static int roundCounter;
    private static int playerChoice;
    private static int opponentId;
    private static int opponentIndex;
    private static int totalScore;
    private static boolean[] levelCompleted;
    private static int requestedLevel;
    private static boolean inProgress;
    private static StringBuffer textBuffer;
    private static int[][][] levelData;
    private static Animation[] animations;
    private static int unlockCount;
    private static int levelCount;
    private static int[] rosterSizes;
    private static int[] roundsPerLevel;
    private static int[] roster;
    private static int[] rosterPoints;
    private static int[] rosterResults;
    private static int[] rosterRanking;
    private static int[] rosterOrder;
    private static Object[] entities;
    private static boolean unlocksAvailable;
    private static int thirdUnlock;
    private static int secondUnlock;
    private static int firstUnlock;
    private static boolean quitRequested;
    private static int loadTarget;
    private static int loadProgress;
    private static Physics physics;
    private static Object[][] animationSets;

    // ================================================================
    // Follows transitions while the current state lies in the condition
    // range, then works out which rows must be loaded for the new state.
    // ================================================================
    public static final void runStateMachine(Object[] mem) {
        // Index 0 of mem[14] holds the previous state and index 1 the current one. Index 0 is
        // saved in slot 14 here because the loop overwrites it and it is restored after the loop
        // ends.
        int startState = ((int[]) mem[14])[0];
        ((int[]) mem[14])[14] = startState;
        while (true) {
            int state = ((int[]) mem[14])[1];
            // For example, with [3] = 40, [4] = 10 and [6] = 30, states 50 through 79 are treated
            // as conditions.
            int firstCondition = ((int[]) mem[14])[3] + ((int[]) mem[14])[4];
            // The loop continues only while the current state lies in the condition range, which
            // starts at mem[14][3] + mem[14][4] and is mem[14][6] states wide. Any other state
            // stops the chain and becomes the state to load.
            if ((state >= firstCondition && state < firstCondition + ((int[]) mem[14])[6] ? 1 : 0) == 0) {
                break;
            }
            int conditionState = ((int[]) mem[14])[1];
            ((int[]) mem[14])[0] = conditionState;
            // This points mem[10] at the condition's pair of transition commands and clears flag 1
            // in mem[18], so the transitions that follow push nothing onto the state stack.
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
                    conditionMet = ((Input) context[0]).isPressed(3);
                    break;
                case 55:
                    conditionMet = ((Input) context[0]).isPressed(5);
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
                    // This counts rounds within the level. When the count reaches the level's
                    // round total it is reset to 0 and the condition holds, so with 3 rounds per
                    // level it holds on every third evaluation.
                    if (++roundCounter >= roundsPerLevel[currentLevel]) {
                        roundCounter = 0;
                        conditionMet = true;
                        break;
                    }
                    conditionMet = false;
                    break;
                case 61:
                    // Unlocks are offered only while unlocksAvailable is set and unlockCount is
                    // below the cap for the situation: 3 in general, 12 on level 1 once a level is
                    // unlocked, and 15 beyond level 1.
                    conditionMet = unlocksAvailable && (unlockCount < 3
                            || unlockedLevel >= 1 && currentLevel == 1 && unlockCount < 12
                            || unlockedLevel > 1 && currentLevel > 1 && unlockCount < 15);
                    break;
                case 62:
                    conditionMet = true;
                    break;
                case 63:
                    conditionMet = roundCounter > 0;
                    break;
                case 65:
                    ((boolean[]) context[13])[2] = false;
                    if (unlockedLevel == currentLevel && countRemaining() == 0) {
                        boolean firstClear = !levelCompleted[unlockedLevel];
                        ((boolean[]) context[13])[2] = firstClear;
                        levelCompleted[unlockedLevel] = true;
                        // The last level never advances unlockedLevel, so it stays below
                        // levelCount. In that case the condition is false even though the level is
                        // marked completed.
                        if (unlockedLevel < levelCount - 1) {
                            currentLevel = ++unlockedLevel;
                            conditionMet = true;
                            break;
                        }
                    }
                    conditionMet = false;
                    break;
                case 69:
                    {
                        // This holds only on the first evaluation, because it sets the flag that
                        // it tests.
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
                    // A level that has not been unlocked is rejected by returning true. An
                    // unlocked one is selected, and the result is false.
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
            // mem[10][0] is the command applied when the condition holds, and mem[10][1] is the
            // one applied when it fails.
            if (conditionMet) {
                applyTransition(mem, ((short[]) mem[10])[0]);
                continue;
            }
            applyTransition(mem, ((short[]) mem[10])[1]);
        }
        int savedState = ((int[]) mem[14])[14];
        ((int[]) mem[14])[0] = savedState;
        ((int[]) mem[14])[10] = 0;
        // mem[2] maps each state to its resource group, and -1 means no group. The previous
        // state's group is looked up only when a previous state exists.
        byte group = ((byte[]) mem[2])[((int[]) mem[14])[1]];
        byte previousGroup = -1;
        if (((int[]) mem[14])[0] != -1) {
            previousGroup = ((byte[]) mem[2])[((int[]) mem[14])[0]];
        }
        if (group != -1 && group != previousGroup) {
            // The extra group load is charged only when the new group cannot reuse what the
            // previous group already loaded.
            if (!sharesResources(group, previousGroup)) {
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
                // Only states below the mem[14][2] boundary that have no loaded slot in mem[0] are
                // queued. Row 8 is never queued here.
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
            int state = ((int[]) mem[14])[1];
            // Without a group change, only the current state itself is queued, and only if it is
            // below the boundary and not yet loaded.
            if (isBeforeIndex(mem, state) && ((Object[][]) mem[0])[state] == null) {
                mem[12] = new short[]{(short) state};
            } else {
                mem[12] = new short[0];
            }
        }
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
                updateLoadCounts();
                extraLoad = loadProgress != loadTarget ? 1 : 0;
                break;
            default:
                extraLoad = 0;
                break;
        }
        ((int[]) mem[14])[11] = extraLoad;
        // The total steps are the group load plus the extra load plus the number of queued rows.
        // This is the divisor getProgress uses.
        int totalLoad = ((int[]) mem[14])[10] + ((int[]) mem[14])[11] + ((short[]) mem[12]).length;
        ((int[]) mem[14])[8] = totalLoad;
        ((int[]) mem[14])[12] = 75;
        beginLoading(mem);
    }

    private static boolean isBeforeIndex(Object[] mem, int stateIndex) {
        return stateIndex < ((int[]) mem[14])[2];
    }

    private static void selectRow(Object[] mem, int row) {
        // Command rows are indexed relative to the first command state in mem[14][5].
        mem[10] = ((short[][]) mem[6])[row - ((int[]) mem[14])[5]];
        ((boolean[]) mem[18])[1] = false;
    }

    // ================================================================
    // Decodes one row of the packed table into a short[] (255 -> -1).
    // ================================================================
    private static void decodeRow(Object[] mem, int row) {
        byte[] data  = (byte[]) mem[1];
        // mem[8] holds the byte offset of each row, and data rows are placed after the mem[14][2]
        // state entries. The first byte at that offset is the row's element count.
        int    p     = ((short[]) mem[8])[((int[]) mem[14])[2] + (row - ((int[]) mem[14])[3])];
        int    count = data[p++] & 0xFF;
        short[] decodedRow = new short[count];
        for (int j = 0; j < count; j++) {
            decodedRow[j] = toUnsigned(data[p++]);
        }
        ((short[][]) mem[5])[row - ((int[]) mem[14])[3]] = decodedRow;
    }

    public static short toUnsigned(byte x) {
        short s = (short)(x & 0xFF);
        // A byte of 0xFF decodes to -1, so a row can mark "none" even though it is stored as
        // unsigned bytes.
        return s == 255 ? (short)-1 : s;
    }

    public static int readInt(byte[] row, int startIndex) {
        // This reads four bytes in big-endian order. The first byte is left unmasked so that its
        // sign sets the sign of the result.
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
        // mem[14][7] is the stack depth. stackTop is -1 when the stack is empty.
        if (((int[]) mem[14])[7] > 0) {
            stackTop = ((short[]) mem[11])[((int[]) mem[14])[7] - 1];
        }
        if (cmd != -1) {
            if (cmd == -2) {
                // Command -2 is forwarded to the first entry of mem[9]. If mem[9] is null or
                // empty, it does nothing.
                if ((short[]) mem[9] != null && ((short[]) mem[9]).length > 0) {
                    applyTransition(mem, ((short[]) mem[9])[0]);
                    return;
                }
            } else {
                if (cmd == -3) {
                    ((boolean[]) mem[18])[0] = false;
                    ((int[]) mem[14])[1] = stackTop;
                    // A pop lowers the depth without checking for an empty stack, so -3 must only
                    // be issued after a push.
                    int depth = ((int[]) mem[14])[7] - 1;
                    ((int[]) mem[14])[7] = depth;
                    return;
                }
                if (cmd >= 0) {
                    short target;
                    if ((target = ((short[]) mem[7])[cmd]) != -1) {
                        ((boolean[]) mem[18])[0] = true;
                        ((int[]) mem[14])[1] = target;
                        // This records the menu selection for the state being left, but only for
                        // states below the boundary.
                        if (isBeforeIndex(mem, ((int[]) mem[14])[0])) {
                            ((byte[]) mem[3])[((int[]) mem[14])[0]] = (byte) ((int[]) ((Object[]) mem[17])[21])[41];
                        }
                        // Jumping to the state on top of the stack counts as returning, so it pops
                        // instead of pushing. This keeps back-and-forth moves from growing the
                        // stack.
                        if (stackTop == target) {
                            ((boolean[]) mem[18])[0] = false;
                            int depth = ((int[]) mem[14])[7] - 1;
                            ((int[]) mem[14])[7] = depth;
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
                        case 2:
                            ((boolean[]) context[13])[6] = true;
                            break;
                        case 5:
                            roundCounter--;
                            break;
                        case 6:
                        case 18:
                            {
                                Object[] menu = (Object[]) context[5];
                                Object unusedRef = null;
                                ((boolean[]) menu[4])[1] = true;
                                quitRequested = true;
                                break;
                            }
                        case 9:
                            {
                                Object[] menu = (Object[]) context[5];
                                resetMenu(menu);
                                ((boolean[]) menu[4])[1] = true;
                                GameMidlet.instance.update();
                                break;
                            }
                        case 10:
                        case 23:
                            {
                                // Command 23 reads setting 0 and command 10 reads setting 1.
                                // Either one toggles sound from the setting's value.
                                int settingIndex = cmd == 23 ? 0 : 1;
                                Object[] settings = (Object[]) context[11];
                                Object unusedRef = null;
                                int settingValue = ((int[]) settings[17])[settingIndex];
                                int unusedIndex = 0;
                                setSoundEnabled(settingValue != 0);
                                applySettings(context);
                                playSound(327680, 1);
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
                                // Progress is reset to a single level that is not completed, and
                                // the reset state is saved immediately.
                                levelCompleted = new boolean[1];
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
                                // Choices 0 to 3 already appear in the identity roster, so they
                                // are swapped into slot 0 to keep the roster unique. Larger
                                // choices overwrite slot 0 directly.
                                if (playerChoice < 4) {
                                    int swap = roster[playerChoice];
                                    roster[playerChoice] = roster[0];
                                    roster[0] = swap;
                                } else {
                                    roster[0] = playerChoice;
                                }
                                for (int slot = 1; slot < roster.length; slot++) {
                                    // Opponents are redrawn until they differ from every earlier
                                    // slot. This needs the roster size to be at most 16, or the
                                    // loop never ends.
                                    int candidate = randomInt(16);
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
                                        // A duplicate retries the same slot.
                                        slot--;
                                    }
                                }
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
                            setSoundEnabled(true);
                            break;
                        case 30:
                            setSoundEnabled(false);
                            break;
                        default:
                            break;
                    }
                    // These follow-ups depend on the state that was left rather than on the
                    // command.
                    switch (previousState) {
                        case 15:
                            playerChoice = ((int[]) ((Object[]) context[11])[21])[41];
                            return;
                        case 24:
                            switch (((int[]) ((Object[]) context[11])[21])[41]) {
                                case 0:
                                    // Each of the three unlocks can be taken only once, and every
                                    // one that is taken raises unlockCount.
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
        // Releasing an empty slot is a no-op. A released slot is set to null so that it will be
        // queued again.
        if (((Object[][]) mem[0])[index] != null) {
            Animation.releaseAll(((Object[][]) mem[0])[index]);
            ((Object[][]) mem[0])[index] = null;
        }
    }

    // ================================================================
    // Loading progress in percent, or -1 when not loading.
    // ================================================================
    public static final int getProgress(Object[] mem) {
        int percent = -1;
        // Only loading phase 3 reports progress. Flag 3 means the load is finished.
        if (((int[]) mem[14])[13] == 3) {
            if (((boolean[]) mem[18])[3]) {
                return 100;
            }
            // Before flag 2 is set, the first 25% is scaled by the steps done. After it, steps
            // fill the remaining 75%. For example, 4 of 8 steps in the second phase gives 25 +
            // 4*75/8 = 62.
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
        // Dividing by zero saturates toward the sign of the dividend. A zero dividend also gives
        // MIN_VALUE.
        if (divisor == 0) {
            if (dividend > 0) {
                return Integer.MAX_VALUE;
            }
            return Integer.MIN_VALUE;
        }
        long result;
        // The dividend is shifted up by 18 bits before dividing, so the quotient stays in fixed
        // point. For example, 1.0/2.0 is 262144<<18 / 524288 = 131072, which is 0.5.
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
        // The product is formed in a long and then shifted down 18 bits. Out-of-range results are
        // clamped rather than wrapped.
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
        // 68719476736 is 1<<36, so this returns 1/value in 18-bit fixed point. It divides by zero
        // when value is 0.
        return (int) (68719476736L / value);
    }

    private static int toFP(int value) {
        long result;
        // The shift is done in int before widening, so overflow has already wrapped. The range
        // checks never fire, and values beyond about ±8191 come back wrong.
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

    private static void initCharacter(Object[] character, int type) {
        // Slot 7 holds the integer state, and index 0 of it is the character type.
        character[7] = new int[23];
        character[9] = new boolean[7];
        character[4] = new int[7];
        Object[] tween = new Object[3];
        initTween(tween);
        character[8] = tween;
        character[5] = new int[30];
        character[6] = new int[30];
        ((int[]) character[7])[0] = type;
    }

    private static void loadCharacterAnimations(Object[] character) {
        // Type 0 loads its own animations. Other types alias the first set's four animations into
        // set 1 instead.
        if (((int[]) character[7])[0] == 0) {
            character[0] = loadAnimation(327695);
            character[1] = loadAnimation(327695);
            character[2] = loadAnimations(new int[]{327693, 327693, 327693, 327693, 327693});
            character[3] = loadAnimations(new int[]{327696, 327696, 327696, 327696, 327696});
            return;
        }
        animationSets[1][0] = (Animation) animationSets[0][0];
        animationSets[1][1] = (Animation) animationSets[0][1];
        animationSets[1][2] = (Animation) animationSets[0][2];
        animationSets[1][3] = (Animation) animationSets[0][3];
    }

    // ================================================================
    // Places a character at (x, y): creates its four physics points and
    // links them with six constraints of their current lengths.
    // ================================================================
    private static void setupCharacter(Object[] character, int x, int y, int stamina, int power, int speed) {
        ((Animation) character[0]).setAnimation(0, -1, true);
        ((Animation) character[1]).setAnimation(0, -1, true);
        ((int[]) character[7])[10] = stamina;
        ((int[]) character[7])[11] = power;
        ((int[]) character[7])[12] = speed;
        // This starts the character's tween before its physics points are placed.
        startTween((Object[]) character[8], 4, 500, true, 3);
        int top = physics.addParticle(toFP(x), toFP(y - 20), 0);
        ((int[]) character[7])[5] = top;
        int root = physics.addParticle(toFP(x), toFP(y), 0);
        ((int[]) character[7])[6] = root;
        ((int[]) character[7])[4] = 220;
        setPosition(character, x, y);
        // The joint is placed half of 50 pixels from the root along the angle, and the end a third
        // of 50 beyond the joint. Both have mass 262144, which is 1.0 in fixed point, while the
        // top and root have mass 0.
        int jointX = physics.posX[((int[]) character[7])[6]] + toFP(cos(((int[]) character[7])[4]) * 50 / 2 >> 10);
        int jointY = physics.posY[((int[]) character[7])[6]] + toFP(sin(((int[]) character[7])[4]) * 50 / 2 >> 10);
        int joint = physics.addParticle(jointX, jointY, 262144);
        ((int[]) character[7])[7] = joint;
        int endX = physics.posX[((int[]) character[7])[7]] + toFP(cos(((int[]) character[7])[4]) * 50 / 3 >> 10);
        int endY = physics.posY[((int[]) character[7])[7]] + toFP(sin(((int[]) character[7])[4]) * 50 / 3 >> 10);
        int end = physics.addParticle(endX, endY, 262144);
        ((int[]) character[7])[8] = end;
        int topToRoot = Physics.distance(physics.posX[((int[]) character[7])[5]], physics.posY[((int[]) character[7])[5]],
                physics.posX[((int[]) character[7])[6]], physics.posY[((int[]) character[7])[6]]);
        int rootToJoint = Physics.distance(physics.posX[((int[]) character[7])[6]], physics.posY[((int[]) character[7])[6]],
                physics.posX[((int[]) character[7])[7]], physics.posY[((int[]) character[7])[7]]);
        int jointToEnd = Physics.distance(physics.posX[((int[]) character[7])[7]], physics.posY[((int[]) character[7])[7]],
                physics.posX[((int[]) character[7])[8]], physics.posY[((int[]) character[7])[8]]);
        int topToJoint = Physics.distance(physics.posX[((int[]) character[7])[5]], physics.posY[((int[]) character[7])[5]],
                physics.posX[((int[]) character[7])[7]], physics.posY[((int[]) character[7])[7]]);
        int topToEnd = Physics.distance(physics.posX[((int[]) character[7])[5]], physics.posY[((int[]) character[7])[5]],
                physics.posX[((int[]) character[7])[8]], physics.posY[((int[]) character[7])[8]]);
        int rootToEnd = Physics.distance(physics.posX[((int[]) character[7])[6]], physics.posY[((int[]) character[7])[6]],
                physics.posX[((int[]) character[7])[8]], physics.posY[((int[]) character[7])[8]]);
        ((int[]) character[4])[0] = physics.addConstraint(((int[]) character[7])[5], ((int[]) character[7])[6], topToRoot, 262144);
        ((int[]) character[4])[4] = physics.addConstraint(((int[]) character[7])[6], ((int[]) character[7])[7], rootToJoint, 262144);
        ((int[]) character[4])[6] = physics.addConstraint(((int[]) character[7])[7], ((int[]) character[7])[8], jointToEnd, 262144);
        physics.addConstraint(((int[]) character[7])[5], ((int[]) character[7])[7], topToJoint, 262144);
        physics.addConstraint(((int[]) character[7])[5], ((int[]) character[7])[8], topToEnd, 262144);
        physics.addConstraint(((int[]) character[7])[6], ((int[]) character[7])[8], rootToEnd, 262144);
        int[] points = {((int[]) character[7])[5], ((int[]) character[7])[6], ((int[]) character[7])[7], ((int[]) character[7])[8]};
    }
}
