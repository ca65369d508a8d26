import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener {

    // Instance
    private static GameScreen instance;

    // Layout
    private static int bottomBarHeight;

    private static Board boardState;
    private static Entity entityState;
    private static int mode;

    // Arrays
    private static Widget[] sprites;
    private static Object[] infoData;
    private static Object[][] actorTable;
    private static int unitCount;
    private static Widget currentMenu;
    private static Vector activeSprites;
    private static Chain chain;
    private static boolean[] checkpointFlags;
    private static Vector effectSprites;
    private static String[] descriptions;
    private static int[] boardRowsA;

    // Sound
    private static final String[] mimeTypes;
    private static Player musicPlayer;

    private static int cellIndex;
    private static int levelIndex;
    private static int difficulty;

    // 0 when sound is off
    private static int level2;

    // Primitives
    private static int bonus;
    private static int currentMode;
    private static int animFrame;
    private static int level;
    private static int ammo;
    private static int ammo2;
    private static int ammo3;
    private static int bonus2;
    private static int bonusStages;
    private static int timer;
    private static int frameCounter;
    private static int mapCols;

    // Booleans
    private static boolean busy;
    private static boolean fontLoaded;
    private static boolean paused2;

    // Static fields
    private static byte[] fileBytes;
    private static char[] charBuffer;
    public static long lastTime;

    public static final String lookupText(Object[] stateData, int displayMode, int index, int subIndex) {
        if (displayMode == 2) {
            // With flag 9 set, sub-item 0 of display mode 2 always shows text 37 whatever index
            // was asked for.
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
            return formatArgs(decodeString(index), new String[]{"65"});
        }
        String text = decodeString(index);
        // An empty decoded string becomes null, so callers can treat null as "no text"; a null
        // decode also stays null.
        return text == null || text.length() != 0 ? text : null;
    }

    public static final void applyEffect(Object[] stateData, int displayMode, Object[] item, int subIndex) {
        if (subIndex == 0) {
            // no-op
        } else if (subIndex == 1) {
            switch (displayMode) {
                case 6:
                case 7:
                    Widget.setIcons(item, null, (Object[]) stateData[1], (Object[]) stateData[1]);
                    break;
                default:
                    break;
            }
        } else if (subIndex == 2) {
            // A choice value of 1 means sound is on and 0 means off, written into column 0 for
            // mode 3 and column 1 for mode 9.
            int i = level2 == 0 ? 0 : 1;
            switch (displayMode) {
                case 3:
                    ((int[]) item[17])[0] = i;
                    break;
                case 9:
                    ((int[]) item[17])[1] = i;
                    break;
                default:
                    break;
            }
        }
    }

    private static boolean isCompatible(int srcType, int dstType) {
        if (dstType == 1 || srcType == 1) {
            return true;
        }
        return srcType == 7 || dstType == 7;
    }

    public static final void dispatchEvent(Object[] stateData, int opType, int arg) {
        switch (opType) {
            case 0:
                // The font is set up only once, on the first call with arg 0; every arg 0 call
                // then saves the game.
                if (!fontLoaded && arg == 0) {
                    stateData[3] = (Object[]) stateData[4];
                    Font.getFont(32, 1, 8);
                    fontLoaded = true;
                }
                if (arg == 0) {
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
                int idx = arg;
                Object[] indices2 = (Object[]) stateData[5];
                Object[] data2 = infoData;
                // Arguments 8 and up are offsets from 8; 9 and 10 do nothing, and 0 to 7 run the
                // setup steps below. In the offset 5 branch, slot 4 and bonus are set to -1 as a
                // marker.
                if (idx >= 8) {
                    if ((idx - 8) == 0) {
                        createPanel(327695);
                        createPanel(327694);
                    } else if ((idx - 8) != 1 && (idx - 8) != 2) {
                        int idx3 = idx - 8;
                        if (idx3 == 3) {
                            decodeString(65548);
                        } else if (idx3 != 4) {
                            if (idx3 == 5) {
                                ((int[]) indices2[0])[4] = -1;
                                bonus = -1;
                            }
                        } else {
                            ((int[]) indices2[0])[9] = 12;
                        }
                    }
                    return;
                }
                int num = idx;
                // Step 0 must run before steps 1 and 2, which read actorTable entries built here.
                if (num == 0) {
                    unitCount = 2;
                    actorTable = new Object[2][];
                    Object[] actor0 = new Object[10];
                    initState(actor0, 0);
                    actorTable[0] = actor0;
                    Object[] actor1 = new Object[10];
                    initState(actor1, 1);
                    actorTable[1] = actor1;
                } else if (num == 1) {
                    initLayout(actorTable[0]);
                } else if (num == 2) {
                    initLayout(actorTable[1]);
                } else if (num == 3) {
                    boardRowsA = new int[2];
                } else if (num == 4) {
                    chain = new Chain();
                } else if (num == 5) {
                    // Slots not filled here stay null, so readers of descriptions must accept
                    // null.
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
                    Object[][] frames = Widget.loadAll(ids);
                    Widget lc = new Widget(frames, true);
                    // The menu widget is appended, so running step 5 twice leaves two copies in
                    // effectSprites.
                    if (effectSprites == null) {
                        effectSprites = new Vector();
                    }
                    effectSprites.addElement(lc);
                    currentMenu = lc;
                    layoutForScreen();
                } else if (num == 6) {
                    computeStageOffset();
                    initStage(data2, 0);
                }
                return;
            case 3:
                if (arg == 0) {
                    return;
                }
                if (arg == 1) {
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
                    stateData[7] = new Widget(Widget.loadFrames(327684), false);
                    return;
                }
                if (arg == 1) {
                    stateData[6] = Widget.wrapText(decodeString(76), (Object[]) stateData[2], instance.getWidth() - 6);
                    return;
                }
                if (arg != 2 && arg != 3 && arg != 4 && arg != 5) {
                    if (arg == 6) {
                        return;
                    }
                    if (arg == 7) {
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
     * Local stop only silences music and resets currentMode so the next updateMode starts the
     * track again; otherwise the whole application quits.
     */
    private static void stopAll(boolean local) {
        if (local) {
            stopMusic2();
            currentMode = -1;
            return;
        }
        GameMidlet.instance.quit();
    }

    public static final void handleCommand(Object[] stateData, int opType, int arg) {
        switch (opType) {
            case 35:
            case 36:
                if (arg == 1) {
                    String finalInputStream;
                    byte[] data = loadResourceBytes(327683);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        // The first byte gives the column count; each column then holds four ints
                        // read in order k = 0..3, so the stream must hold 1 + 16 * count bytes. A
                        // negative byte makes the array allocation throw, which is not an
                        // IOException and is not caught here.
                        byte count = dis.readByte();
                        // If reading fails part way, the table stays allocated with the values
                        // read so far and zeros after them, and configure still runs below.
                        ConfigTable.table = new int[4][count];
                        for (int j = 0; j < count; j++) {
                            for (int k = 0; k < 4; k++) {
                                ConfigTable.table[k][j] = dis.readInt();
                            }
                        }
                        dis.close();
                        bais.close();
                    } catch (IOException e) {}
                    registerImage(34, 65620, null, 0);
                    String value2 = getStringResource(5);
                    String[] parameter2 = null;
                    if (value2 != null) {
                        // Count the "!.!"-separated entries
                        int numItems = 0;
                        int searchPos = 0;
                        int source2 = 0;
                        // A trailing "!.!" still counts one more, empty entry, which the parse
                        // loop below turns into "nolink" because searchPos is not less than
                        // endPos.
                        while (source2 < value2.length()) {
                            numItems++;
                            // indexOf returns -1 when no separator remains, so source2 becomes -1
                            // + 3 = 2; the check below undoes the addition to spot that case and
                            // stop counting. For "a!.!b" this counts 2 entries.
                            source2 = value2.indexOf("!.!", source2) + "!.!".length();
                            if (source2 - "!.!".length() == -1) {
                                break;
                            }
                        }
                        parameter2 = new String[numItems];
                        searchPos = 0;
                        String lang = decodeString(65621);
                        for (int j = 0; j < numItems; j++) {
                            int endPos = value2.indexOf("!.!", searchPos);
                            if (endPos == -1) {
                                endPos = value2.length();
                            }
                            if (searchPos < endPos) {
                                finalInputStream = value2.substring(searchPos, endPos);
                                if ("none".equals(finalInputStream)) {
                                    parameter2[j] = null;
                                } else if ("nolink".equals(finalInputStream)) {
                                    parameter2[j] = "nolink";
                                } else {
                                    // Append any missing query parameters
                                    if (((String) finalInputStream).indexOf("aid=") == -1) {
                                        finalInputStream = ((String) finalInputStream).concat("&aid=4");
                                    }
                                    if (((String) finalInputStream).indexOf("clk=") == -1) {
                                        finalInputStream = ((String) finalInputStream).concat("&clk=0");
                                    }
                                    if (((String) finalInputStream).indexOf("car=") == -1) {
                                        finalInputStream = finalInputStream + "&car=" + getStringResource(2);
                                    }
                                    // This check looks for "lng" without "=", so any entry already
                                    // holding that text anywhere keeps its own language and gets
                                    // no lng parameter.
                                    if (((String) finalInputStream).indexOf("lng") == -1) {
                                        finalInputStream = finalInputStream + "&lng=" + lang;
                                    }
                                    parameter2[j] = finalInputStream;
                                }
                            } else {
                                parameter2[j] = "nolink";
                            }
                            // Moves past the separator; on the last entry endPos is the string
                            // length, so searchPos runs past the end and no further entry is read.
                            searchPos = endPos + "!.!".length();
                            // An application property may override the entry
                            finalInputStream = "DCHOC-GMG-".concat(String.valueOf(j));
                            // A non-empty application property replaces whatever was parsed for
                            // this slot, even "nolink"; a trimmed value of "none" or string
                            // resource 25 turns the slot into null.
                            String itemValue = GameMidlet.instance.getAppProperty(finalInputStream);
                            if (itemValue != null && !itemValue.equals("")) {
                                String trimmed = itemValue.trim();
                                if (trimmed.equals("none") || trimmed.equals(getStringResource(25))) {
                                    trimmed = null;
                                }
                                parameter2[j] = trimmed;
                            }
                        }
                    } else {
                        // With no string resource 5 there is exactly one slot, holding "none" as
                        // text and not null, unlike a parsed "none" entry.
                        parameter2 = new String[]{"none"};
                    }
                    // Rows are passed in the order 1, 3, 0, 2, not as stored; keep this order if
                    // the table layout changes.
                    ConfigTable.configure(ConfigTable.table[1], ConfigTable.table[3], ConfigTable.table[0], ConfigTable.table[2], parameter2, 34, 5);
                    return;
                }
                if (arg == 2) {
                    saveSettings(stateData);
                    return;
                }
                return;
            case 34:
            case 39:
                if (arg == 1) {
                    ((Board) stateData[0]).setMode(4);
                    ((Board) stateData[0]).refresh();
                    return;
                }
                return;
            case 40:
            case 46:
            case 48:
                initStage(infoData, arg);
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
     * level2 is 3 when on and 0 when off, and the rest of the class only tests it against 0. The
     * current player is closed before it is reused, and a player in state 0 is rebuilt from
     * animFrame and levelIndex rather than restarted.
     */
    private static void startMusic(boolean enable) {
        level2 = enable ? 3 : 0;
        if (level2 == 0) {
            stopMusic2();
            return;
        }
        closePlayer(musicPlayer);
        if (level2 != 0 && musicPlayer != null) {
            try {
                if (musicPlayer.getState() == 0) {
                    musicPlayer = createPlayer(animFrame, levelIndex);
                } else {
                    musicPlayer.start();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * While flag 5 is set, mode 36, whether asked for or current in slot 1 of the int array at
     * index 10, leaves the music untouched. Every listed mode maps to the same track, so moving
     * between them does not restart it; any other mode stops it.
     */
    private static void updateMode(Object[] stateData, int opType) {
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
        if (sndIdx == -1) {
            stopMusic2();
        } else if (sndIdx != currentMode) {
            playMusic(sndIdx, -1);
        }
        // currentMode is stored even when music was stopped, so it becomes -1 for modes with no
        // track.
        currentMode = sndIdx;
    }

    private static void saveSettings(Object[] stateData) {
        // Only byte 3 carries data, 1 when flag 6 is set and 0 otherwise; bytes 0 to 2 are always
        // zero.
        byte[] buffer = new byte[4];
        buffer[3] = ((boolean[]) stateData[13])[6] ? (byte) 1 : (byte) 0;
        saveRecord("settings", buffer, 1);
    }

    /**
     * Nothing is written while the main state is in mode 4 or flag 7 is set. The field order below
     * is the record layout, so a loader must read the same sequence: two flags, busy, cellIndex,
     * checkpoint flag 0, ammo2, ammo, ammo3, bonus2, then saveState's data.
     */
    private static void saveGame(Object[] stateData) {
        if (getMainState().getMode() == 4) {
            return;
        }
        if (((boolean[]) stateData[13])[7]) {
            return;
        }
        // Any IOException drops the save without notice, and the earlier record remains.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeBoolean(((boolean[]) stateData[13])[0]);
            dos.writeBoolean(((boolean[]) stateData[13])[1]);
            dos.writeBoolean(busy);
            dos.writeInt(cellIndex);
            dos.writeBoolean(checkpointFlags[0]);
            dos.writeInt(ammo2);
            dos.writeInt(ammo);
            dos.writeInt(ammo3);
            dos.writeInt(bonus2);
            saveState(dos);
            dos.close();
            saveRecord("gamedata", baos.toByteArray(), 0);
        } catch (IOException e) {}
    }

    public static final void markDirty(Object[] stateData) {
        ((boolean[]) stateData[13])[12] = true;
    }

    private static boolean isSpecialMode(Object[] stateData) {
        return ((int[]) stateData[21])[13] == 4 || ((int[]) stateData[21])[13] == 5;
    }

    /**
     * Returns whether a column may appear in a menu of the given type; pairs not listed are
     * allowed. In type 0, columns 1 and 8 are alternatives chosen by flag 6, and both need flag 8.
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
                    // Column 0 of type 20 shows only while bonus stages remain.
                    return bonusStages > 0;
                }
                return id != 2;
        }
        return true;
    }

    public static void delegateCall(Object[] stateData, int opType, int codConn, int nLevel) {
        Widget.setupLayout(stateData, opType, codConn, nLevel);
    }

    public static void drawLabel(Object[] stateData, String text, Image icon, int align) {
        Widget.setTitle(stateData, icon == null ? text : null, icon, align);
    }

    public static final void setValue(Object[] stateData, int value, int col) {
        ((int[]) stateData[7])[col] = value;
    }

    public static final void addFrames(Object[] stateData, int opType, Object[] item, int col, int flags, String text, Image[] icons, int iconW) {
        if (isAllowed(stateData, opType, col)) {
            // In menu 24, columns 0, 1 and 2 are marked available from ammo, ammo3 and ammo2 in
            // that order, each when its count is at least 1.
            if (opType == 24) {
                switch (col) {
                    case 0:
                        if (ammo >= 1) {
                            ((int[]) item[13])[col] = 1;
                        }
                        break;
                    case 1:
                        if (ammo3 >= 1) {
                            ((int[]) item[13])[col] = 1;
                        }
                        break;
                    case 2:
                        if (ammo2 >= 1) {
                            ((int[]) item[13])[col] = 1;
                        }
                        break;
                }
            }
            Widget.setItem(item, col, flags, text, iconW);
            if (opType == 0) {
                boolean customFont = false;
                if (col == 1) {
                    customFont = !isAllowed(stateData, 0, 1) || !((boolean[]) stateData[13])[9];
                } else if (col == 0 && ((boolean[]) stateData[13])[9]) {
                    customFont = true;
                }
                if (customFont) {
                    // The per-column arrays are created lazily with their size taken from slot 29
                    // of the int array at index 21, so col must be below that count.
                    if (((int[][]) item[0]) == null) {
                        item[0] = new int[((int[]) item[21])[29]][];
                    }
                    ((int[][]) item[0])[col] = new int[]{300, 300, 300, 300, 1000, 300};
                    if (((Object[][]) item[1]) == null) {
                        item[1] = new Object[((int[]) item[21])[29]][];
                    }
                    ((Object[][]) item[1])[col] = (Object[]) stateData[3];
                }
            }
        }
    }

    public static final void addStrings(Object[] stateData, int opType, Object[] item, int col, String text, String[] choices, int flags) {
        if (isAllowed(stateData, opType, col)) {
            Widget.setItem(item, col, 5, text, flags);
            // item[17] and item[18] are created together; each choice starts at 0 and its limit is
            // the number of choices.
            if (((int[]) item[17]) == null) {
                item[17] = new int[((int[]) item[21])[29]];
                item[18] = new int[((int[]) item[21])[29]];
            }
            ((int[]) item[17])[col] = 0;
            ((int[]) item[18])[col] = choices.length;
            if (((String[][]) item[20]) == null) {
                item[20] = new String[((int[]) item[21])[29]][];
            }
            ((String[][]) item[20])[col] = choices;
        }
    }

    public static void delegateUpdate(Object[] stateData, int opType) {
        Widget.applyStyle(stateData, opType);
    }

    public static final void drawCentered(Object[] stateData, Object[] item) {
        int screenW = instance.getWidth();
        int screenH = instance.getHeight() - bottomBarHeight;
        int wx = 0;
        int wy = 0;
        int w = screenW;
        int h = screenH;
        // Special modes, 4 and 5 in slot 13, get their preferred size centered in the area above
        // the bottom bar; all others fill that area. For example, a 240 by 300 area and a 200 by
        // 100 widget place it at (20, 100).
        if (isSpecialMode(item)) {
            w = Widget.getPreferredWidth(item, screenW);
            h = Widget.getPreferredHeight(item, w, screenH);
            wx = (screenW - w) >> 1;
            wy = (screenH - h) >> 1;
        }
        Widget.setBounds(item, wx, wy, w, h);
    }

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
        g.setColor(0x23F0F0FF);
        g.fillRect(0, 0, width, height);
        int barWidth = width >> 1;
        // The bar is at least 5 pixels tall so the 2-pixel inner margin leaves at least 1 pixel of
        // fill.
        int barHeight = Math.max(height >> 6, 5);
        int barX = (width - barWidth) >> 1;
        int barY = (height - barHeight) >> 1;
        // progress runs from 0 to 100; with width 240 the bar is 120 wide and 50 percent fills
        // (116 * 50) / 100 = 58 pixels. Values above 100 draw past the frame.
        int fillWidth = ((barWidth - 4) * progress) / 100;
        g.setColor(0x000000);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        g.setColor(0xCC6600);
        g.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
    }
}
