import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements PlayerListener
{
    private static boolean paused;
    private static int dlgFrame;
    private static String statusText;
    private static Image backgroundImage;
    private static int dlgCount;
    private static int dlgTimer;
    private static String musicName;
    private static Image bufferImage;
    private static int dlgItem;
    private static Hashtable cache;
    private static MainCanvas instance;
    private static Object[] gameState;
    private static int tilesPerFrame;
    private static int[] progressState;
    private static boolean dlgProcessed;
    private static int bottomBarHeight;
    private static final String[] mimeTypes;
    private static int level;
    private static String[] menuItems;
    private static boolean[] dlgFlags;
    private static Vector activeSprites;
    private static int level3;
    private static int difficulty;
    private static int cellIndex;
    private static boolean[] checkpointFlags;
    private static boolean busy;
    private static StringBuffer textBuffer;
    private static StringBuffer logBuffer;
    private static StringBuffer infoBuffer;
    private static Widget[] sprites;
    private static int bonus2;
    private static int currentMode;
    private static int[] codeSequence;
    private static boolean fontLoaded;
    private static int stageCount;
    private static int[] damageValues;
    private static int[] bonuses;
    private static int[] cooldowns;
    private static int[] indexTableB;
    private static Object[] cells;
    private static Object[] itemData;
    private static Object[] dialogContext;
    private static int ammo2;
    private static int ammo3;
    private static int ammo;
    private static Object[] infoData;
    private static boolean locked;
    private static boolean active;
    private static int bonus;
    private static Object[] cursorData;
    private static int[] scores;
    private static int actual;
    private static int barWidth;
    private static int[] enemyHealth;
    private static int[] enemySpeeds;
    private static Random effectRandom;
    private static int actionFlag;

    private static void releaseSprites()
    {
        // Each sprite is released once, and the list is dropped so a second call does nothing.
        if (activeSprites != null)
        {
            for (int i = 0; i < activeSprites.size(); i++)
            {
                Widget sp = (Widget) activeSprites.elementAt(i);
                sp.release();
            }

            activeSprites = null;
        }
    }

    public static void setUp(Object[] granny, DCHook guy, final Object[] act, Object[] churny, Object[] mary)
    {
        // Slot 10 holds the timers and slot 13 the flags. handleKey and handleCommand index these
        // by fixed position, so both arrays must exist before any update runs.
        granny[10] = new int[6];
        granny[13] = new boolean[13];
        ((int[]) granny[10])[0] = 5000;
        ((boolean[]) granny[13])[9] = false;
        Object[] ina = new Object[5];
        ina[0] = new int[10];
        ina[4] = new boolean[2];
        ina[1] = new Object[3];
        initEnvelope((Object[]) ina[1]);
        ((int[]) ina[0])[2] = -1;
        ((int[]) ina[0])[3] = -1;
        ina[3] = new Object[3];
        initEnvelope((Object[]) ina[3]);
        ina[2] = granny;
        cells = act;
        itemData = mary;
        dialogContext = churny;
        cursorData = mary;
        Object[] info = new Object[9];
        info[8] = new int[1];
        actual = -1;
        effectRandom = new Random();
        effectRandom.setSeed(System.currentTimeMillis());
        infoData = info;
        granny[5] = ina;
        granny[4] = mary;
        granny[2] = act;
        textBuffer = new StringBuffer(5);
        logBuffer = new StringBuffer(5);
        infoBuffer = new StringBuffer(5);
        boolean state = (getStringResource(5) != null);
        ((boolean[]) granny[13])[8] = state;
        granny[0] = getMainState();
        state = (((Board) granny[0]).getState() == 4);
        ((boolean[]) granny[13])[9] = state;
        state = ((Board) granny[0]).hasOption(2);
        ((boolean[]) granny[13])[11] = state;
        Object[] stan = new Object[10];

        // A failed font load leaves granny[1] unassigned, and startup continues.
        try
        {
            Widget.loadFont(stan, null, null, Font.getFont(32, 0, 8), 0, -1);
            granny[1] = stan;
        }
        catch (IOException e)
        {
        }

        Widget.stringWidth2(mary, "i");
        byte[] han;

        // The save record must be read in exactly this field order. Any failure, including a short
        // record, is ignored, so the fields read before it keep their new values and the rest keep
        // their old ones.
        if ((han = loadRecord("gamedata")) != null)
        {
            try
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(han);
                DataInputStream dataStream = new DataInputStream(bais);
                state = dataStream.readBoolean();
                ((boolean[]) granny[13])[0] = state;
                state = dataStream.readBoolean();
                ((boolean[]) granny[13])[1] = state;
                busy = dataStream.readBoolean();
                cellIndex = dataStream.readInt();
                checkpointFlags[0] = dataStream.readBoolean();
                ammo2 = dataStream.readInt();
                ammo = dataStream.readInt();
                ammo3 = dataStream.readInt();
                bonus2 = dataStream.readInt();
                loadState(dataStream);
            }
            catch (Exception ie)
            {
            }
        }

        currentMode = -1;

        // Only byte 3 of the settings record is read. A record shorter than 4 bytes throws here.
        if ((han = loadRecord("settings")) != null)
        {
            state = (han[3] == 1);
            ((boolean[]) granny[13])[6] = state;
        }
    }

    public static final void resetScreen(final Object[] mover)
    {
        ((boolean[]) mover[13])[4] = true;
        currentMode = -1;
    }

    public static final int handleKey(final Object[] mover, int type, int screenState)
    {
        if (!((boolean[]) mover[13])[10])
        {
            App.needsRepaint = true;
        }

        // Flag 12 swallows exactly one update: it is cleared and 0 is returned before any timer
        // below advances.
        if (((boolean[]) mover[13])[12])
        {
            ((boolean[]) mover[13])[12] = false;
            return 0;
        }

        if (((boolean[]) mover[13])[4])
        {
            ((boolean[]) mover[13])[4] = false;

            // On the first update after resetScreen, types 40 and 48 return 7 without running
            // updateMode while bonus is 3 or less.
            if ((type == 40 || type == 48) && bonus <= 3)
            {
                return 7;
            }

            updateMode(mover, type);

            if (bonus == 5 || bonus == 7)
            {
                locked = true;
            }

            active = true;
        }

        actionFlag += screenState;

        switch (type)
        {
            case 32:
                // The intro widget runs until it finishes or flag 3 is set by a fire press in
                // handleCommand. Either way flag 3 is cleared and -2 leaves the screen.
                if (!((boolean[]) mover[13])[3] && !((Widget) mover[7]).isFinished())
                {
                    ((Widget) mover[7]).update(screenState);
                    break;
                }

                ((boolean[]) mover[13])[3] = false;
                return -2;
            case 33:
            {
                if (((boolean[]) mover[13])[3])
                {
                    return -2;
                }

                ((int[]) mover[10])[0] -= screenState;

                if (((int[]) mover[10])[0] < 0)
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
                App.needsRepaint = true;
                int result = 0;
                ConfigTable.elapsedTime += screenState;
                int status;

                if (ConfigTable.links.length == 0)
                {
                    status = 2;
                }
                else
                {
                    Object[] page = null;

                    // index -1 selects prevPage, index -2 selects nextPage, and any other negative
                    // value leaves page null.
                    if (ConfigTable.index >= 0)
                    {
                        page = ConfigTable.pages[ConfigTable.index];
                    }
                    else if (ConfigTable.index == -1)
                    {
                        page = ConfigTable.prevPage;
                    }
                    else if (ConfigTable.index == -2)
                    {
                        page = ConfigTable.nextPage;
                    }

                    // Input is processed only once the displayed page matches the selected one. A
                    // change in index is first applied by the else branch on a later update.
                    if (ConfigTable.current != null && ConfigTable.current == page)
                    {
                        int[] event;

                        if ((event = Widget.updateLayout(ConfigTable.current, screenState)) != null)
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
                                // shows nextPage. Closing that page through currentIndex -2
                                // restores savedIndex.
                                if ((ConfigTable.selectedLink = ConfigTable.links[ConfigTable.currentIndex]).equals("nolink"))
                                {
                                    ConfigTable.savedIndex = ConfigTable.currentIndex;
                                    ConfigTable.index = -2;
                                }
                                else if (App.openLink(ConfigTable.selectedLink))
                                {
                                    result = 1;
                                }
                                else
                                {
                                    // If the link cannot be opened, prevPage is shown instead.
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
                        Widget.resetLayout(page);
                    }

                    // Any final result tears down every page so the next visit rebuilds them.
                    // Status 1 means a link was opened, which is recorded in flag 5.
                    if (result != 0)
                    {
                        ConfigTable.currentIndex = 0;
                        ConfigTable.index = 0;
                        freeResources();
                        ConfigTable.current = null;
                        ConfigTable.pages = null;
                        ConfigTable.prevPage = null;
                        ConfigTable.nextPage = null;
                        ConfigTable.leftArrow = null;
                        ConfigTable.rightArrow = null;
                    }

                    status = result;
                }

                if (status != 0)
                {
                    ((boolean[]) mover[13])[5] = status == 1;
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

                if ((boardState = ((Board) mover[0]).update(screenState)) != 0)
                {
                    ((boolean[]) mover[13])[9] = boardState == 4;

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

                if ((frameResult = updateFrame((Object[]) mover[5], screenState)) == 1)
                {
                    return 7;
                }

                if (frameResult == 2)
                {
                    // play out the remaining pairings
                    for (int k = 2; k < indexTableB.length; k += 2)
                    {
                        int in3 = indexTableB[k];
                        int in4 = indexTableB[k + 1];
                        // Both sides draw their scores independently. A tie adds points to both
                        // but a win to neither, so damageValues counts wins and bonuses
                        // accumulates points.
                        int max2 = enemyHealth[difficulty] + nextRandom(enemySpeeds[difficulty] << 1) - enemySpeeds[difficulty];
                        int max3 = enemyHealth[difficulty] + nextRandom(enemySpeeds[difficulty] << 1) - enemySpeeds[difficulty];
                        bonuses[in3] += max2;
                        bonuses[in4] += max3;

                        // Only a strictly higher score earns the win, so equal draws leave both
                        // win counts unchanged.
                        if (max2 > max3)
                        {
                            damageValues[in3]++;
                        }
                        else if (max2 < max3)
                        {
                            damageValues[in4]++;
                        }
                    }

                    // cooldowns is rebuilt as the identity permutation 0..n-1 before sorting. The
                    // sort reorders these indexes and leaves damageValues and bonuses untouched.
                    for (int k = 0; k < cooldowns.length; k++)
                    {
                        cooldowns[k] = k;
                    }

                    // order by wins, then by points among equal wins
                    boolean swapped;

                    // This is a bubble sort that swaps only on strictly fewer wins. That makes it
                    // stable, so equal-win entries keep their index order for the second pass.
                    do
                    {
                        swapped = false;

                        for (int k = 0; k < cooldowns.length - 1; k++)
                        {
                            int num1 = cooldowns[k];
                            int num2 = cooldowns[k + 1];

                            if (damageValues[num1] < damageValues[num2])
                            {
                                int tmp = cooldowns[k];
                                cooldowns[k] = cooldowns[k + 1];
                                cooldowns[k + 1] = tmp;
                                swapped = true;
                            }
                        }
                    }
                    while (swapped);

                    // This second pass swaps only neighbours that have equal wins. It can never
                    // break the win ordering from the first pass and only ranks points inside each
                    // win group.
                    do
                    {
                        swapped = false;

                        for (int k = 0; k < cooldowns.length - 1; k++)
                        {
                            int num1a = cooldowns[k];
                            int num2a = cooldowns[k + 1];

                            if (damageValues[num1a] == damageValues[num2a] && bonuses[num1a] < bonuses[num2a])
                            {
                                int tmp = cooldowns[k];
                                cooldowns[k] = cooldowns[k + 1];
                                cooldowns[k + 1] = tmp;
                                swapped = true;
                            }
                        }
                    }
                    while (swapped);

                    // 8 reports that the standings in cooldowns are ready to be shown.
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

                if ((frameResult = updateFrame((Object[]) mover[5], screenState)) == 1)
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

        if (((int[]) mover[10])[3] > 0)
        {
            ((int[]) mover[10])[3] -= screenState;

            // Once the popup timer runs out, the popup's items are cleared and the reference
            // dropped, so paint stops drawing it.
            if (((int[]) mover[10])[3] <= 0 && (Object[]) mover[12] != null)
            {
                Widget.clearAllItems((Object[]) mover[12]);
                mover[12] = null;
            }
        }

        // All four sprites are stepped together, so sprites must hold at least four entries
        // whenever it is not null.
        if (sprites != null)
        {
            sprites[0].update(screenState);
            sprites[1].update(screenState);
            sprites[2].update(screenState);
            sprites[3].update(screenState);
        }

        return -1;
    }

    public static final void paintState(final Object[] mover, int type, Graphics src)
    {
        switch (type)
        {
            case 32:
            {
                src.setColor(16777215);
                src.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                ((Widget) mover[7]).paint(src, instance.getWidth() >> 1, instance.getHeight() >> 1);

                return;
            }

            case 33:
            {
                src.setColor(465715);
                src.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                int h = Widget.getFontHeight((Object[]) mover[2]);

                for (int i = 0; i < ((String[]) mover[6]).length; i++)
                {
                    // The lines are centred vertically as a block, with one pixel between them.
                    // For 3 lines of height 10 on a 320-pixel screen the first line sits at y 145.
                    Widget.drawString((Object[]) mover[2], src, ((String[]) mover[6])[i], instance.getWidth() >> 1, (instance.getHeight() - ((String[]) mover[6]).length * h >> 1) + i * (h + 1), Graphics.TOP | Graphics.HCENTER);
                }

                return;
            }

            case 34:
            case 35:
            case 36:
            case 41:
            {
                Widget.fillGradient(src, 0, 0, instance.getWidth(), instance.getHeight(), 2725350, 71489, 3);

                Graphics var325 = src;

                if (ConfigTable.currentIndex < 0)
                {
                    if (ConfigTable.currentIndex == -1)
                    {
                        Widget.paintLayout(ConfigTable.prevPage, var325, 0, 0);
                    }

                    if (ConfigTable.currentIndex == -2)
                    {
                        Widget.paintLayout(ConfigTable.nextPage, var325, 0, 0);
                    }

                    return;
                }

                if (ConfigTable.current != null)
                {
                    int xxx = 0;

                    // With more than one page, the content shifts right to make room for the arrow
                    // plus 5 pixels.
                    if (ConfigTable.pageCount > 1)
                    {
                        xxx = ConfigTable.rightArrow.getWidth() + 5;
                    }

                    Widget.paintLayout(ConfigTable.current, var325, xxx, 0);

                    if (ConfigTable.currentIndex > -1 && ConfigTable.pageCount > 1)
                    {
                        // The arrows bob outward by 0..4 pixels, moving one step every 120 time
                        // units.
                        int offset = ConfigTable.elapsedTime / 120 % 5;
                        var325.drawImage(ConfigTable.leftArrow, 5 - offset, instance.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                        var325.drawImage(ConfigTable.rightArrow, instance.getWidth() - 5 + offset, instance.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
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
                Widget.fillGradient(src, 0, 0, instance.getWidth(), instance.getHeight(), 2725350, 71489, 3);
                Board board = (Board) mover[0];

                if (board.started && board.widgetState != null)
                {
                    Widget.paintLayout(board.widgetState, src, 0, 0);
                }

                return;
            }

            case 40:
                paintPanels((Object[]) mover[5], src);

                return;
            case 44:
            case 45:
            case 46:
            case 47:
                src.setColor(0);
                src.fillRect(0, 0, instance.getWidth(), instance.getHeight());

                break;
            case 48:
                paintPanels((Object[]) mover[5], src);

                return;
            default:
                break;
        }
    }

    public static final void handleCommand(final Object[] mover, int type, int screenState, int src)
    {
        // fire means key 5 pressed (src 0), or an src 3 event whose mapped value is 0.
        int var57 = mapKeyCode(screenState);
        boolean fire = (src == 0 && var57 == 53) || (src == 3 && getMappedValue(screenState) == 0);

        switch (type)
        {
            case 0:

                if (src == 0 && getStringResource(16) != null)
                {
                    // The key buffer is allocated lazily, only once getStringResource(16) exists.
                    // Its length follows codeSequence, so every modulo in this block uses the same
                    // length.
                    if ((int[]) mover[8] == null)
                    {
                        mover[8] = new int[codeSequence.length];
                    }

                    // keep the latest keys in a ring buffer and compare them with the code sequence
                    ((int[]) mover[8])[(((int[]) mover[10])[2] % codeSequence.length)] = var57;
                    boolean var121 = false;

                    // The loop stops at the first mismatch. Until the buffer has filled, its zero
                    // entries can only match if the sequence itself holds zeros.
                    for (int var122 = 0; var122 < codeSequence.length && !var121; var122++)
                    {
                        if (((int[]) mover[8])[((((int[]) mover[10])[2] + var122 + 1) % codeSequence.length)] != codeSequence[var122])
                        {
                            var121 = true;
                        }
                    }

                    if (!var121)
                    {
                        ((boolean[]) mover[13])[7] = true;

                        Object[] panel = (Object[]) mover[5];
                        ((boolean[]) panel[4])[0] = true;
                        level3 = stageCount - 1;

                        // The popup covers three quarters of the screen width and height, minus
                        // the bottom bar, and is centred. On a 240x320 screen with a 20-pixel bar
                        // it is 180x220 at (30, 50).
                        int wWidth = instance.getWidth() - (instance.getWidth() >> 2);
                        int wHeight = instance.getHeight() - (instance.getHeight() >> 2) - bottomBarHeight;
                        int xPos = instance.getWidth() - wWidth >> 1;
                        int yPos = instance.getHeight() - wHeight >> 1;

                        ((int[]) mover[10])[3] = 2000;
                        Object[] dialog = new Object[26];
                        Widget.initState(dialog);
                        mover[12] = dialog;
                        Widget.setupLayout((Object[]) mover[12], 1, 1, 3);
                        Widget.setText((Object[]) mover[12], 0, 1, getText(40), -1);
                        ((int[]) ((Object[]) mover[12])[7])[0] = 1;
                        Widget.applyStyle((Object[]) mover[12], 4);
                        Widget.setBounds((Object[]) mover[12], xPos, yPos, wWidth, wHeight);
                    }

                    ((int[]) mover[10])[2] += 1;
                }

                break;
            case 7:
            case 37:
            case 38:
            case 39:
            case 42:
            case 43:
            {
                Board board = (Board) mover[0];

                if (board.started && !board.locked)
                {
                    if (board.widgetState != null)
                    {
                        Widget.handleKey(board.widgetState, screenState, src);
                    }

                    return;
                }

                return;
            }

            case 32:
            case 33:
                if (fire)
                {
                    ((boolean[]) mover[13])[3] = true;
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
                        int var56 = 0;

                        if (src == 0)
                        {
                            var56 = mapKeyCode(screenState);
                        }

                        if (ConfigTable.currentIndex >= 0)
                        {
                            if (var56 == 52)
                            {
                                if (--ConfigTable.index < 0)
                                {
                                    ConfigTable.index = ConfigTable.pages.length - 1;
                                }
                            }
                            else if (var56 == 54 && ++ConfigTable.index > ConfigTable.pages.length - 1)
                            {
                                ConfigTable.index = 0;
                            }
                        }
                    }

                    Widget.handleKey(ConfigTable.current, screenState, src);
                }

                return;
            }

            case 40:
            case 44:
            case 45:
            case 46:
            case 48:
            {
                Object[] var55 = (Object[]) mover[5];

                // Only src values 0 and 1 carry key input here. src 3 stores the raw value in slot
                // 2 and returns without touching the key bits.
                if (src != 0 && src != 1)
                {
                    if (src == 3)
                    {
                        ((int[]) var55[0])[2] = screenState;
                    }

                    return;
                }

                int var295 = mapKeyCode(screenState);
                int var178 = 0;

                // keys 2, 4, 5, 6 and 8 to input bits
                switch (var295)
                {
                    case 50:
                        var178 = 4;

                        break;
                    case 52:
                        var178 = 1;

                        break;
                    case 53:
                        var178 = 16;

                        break;
                    case 54:
                        var178 = 2;

                        break;
                    case 56:
                        var178 = 8;

                        break;
                    default:
                        break;
                }

                // Slot 0 holds keys currently held, so a press sets the bit and a release clears
                // it. Slot 1 only ever gains bits, so it latches every key pressed since its
                // consumer last cleared it.
                if (src == 0)
                {
                    ((int[]) var55[0])[0] = ((int[]) var55[0])[0] | var178;
                    ((int[]) var55[0])[1] = ((int[]) var55[0])[1] | var178;
                }
                else
                {
                    ((int[]) var55[0])[0] = ((int[]) var55[0])[0] & ~var178;
                }

                if (src == 0 && mapKeyCode(screenState) == 53)
                {
                    ((int[]) var55[0])[2] = ((int[]) var55[0])[3];
                }

                // With the panel's flag 0 set, pressing raw key 48 empties barWidth and puts
                // scores[0] 1000 above scores[1].
                if (((boolean[]) var55[4])[0] && src == 0 && screenState == 48)
                {
                    barWidth = 0;
                    scores[0] = scores[1] + 1000;
                }

                return;
            }

            default:
                break;
        }
    }

    public static final void renderFrame(final Object[] tbt, int state, Graphics lib, Object[] runner)
    {
        if (hasClip(runner))
        {
            lib.setColor(16777215);
            lib.fillRect(0, 0, instance.getWidth(), instance.getHeight());
        }
        else if (fontLoaded)
        {
            Widget.fillGradient(lib, 0, 0, instance.getWidth(), instance.getHeight(), 2725350, 71489, 3);
        }
        else
        {
            lib.setColor(16777215);
            lib.fillRect(0, 0, instance.getWidth(), instance.getHeight());
        }

        Widget.paintAll(runner, lib);

        // The popup is painted over the rest only when state is 0.
        if (state == 0 && (Object[]) tbt[12] != null)
        {
            Widget.paintAll((Object[]) tbt[12], lib);
        }
    }
}
