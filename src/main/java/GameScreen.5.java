import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener {
    private static boolean active;
    private static int counter;
    private static String title;
    private static Image image;
    private static int state;
    private static String message;
    private static Image background;
    private static int screenState;
    private static GameScreen instance;
    private static int mode;
    private static int[] values;
    private static int animationTick;
    private static int softkeyBarHeight;
    private static int timer;
    private static int keyState;
    private static int keyPressed;
    private static String[] strings;
    private static char[] chars;
    private static Renderer renderer;
    private static int tick;
    public static long startTime;
    private static boolean[] flags;
    private static Random random;
    private static int score;
    private static int tournament;
    private static int round;
    private static int dialogType;
    private static int[] tournamentNameIds;
    private static int[] nameTextIds;
    private static int[] tournamentEntrants;
    private static int[] tournamentRounds;
    private static int[] entrantNameIndex;
    private static int[] entrantScores;
    private static int[] entrantResults;
    private static int[] standings;
    private static int[] pairings;
    private static String[] hudLabels;
    private static int staminaLevel;
    private static int powerLevel;
    private static int skillLevel;
    private static Object[] session;
    private static boolean needsSetup;
    private static boolean sceneReady;
    private static Vector menuSprites;
    private static int[] slotValues;
    private static int[] slotTimers;
    private static int[] slotOrder;
    private static int sceneIndex;
    private static int phaseTimer;
    private static Sprite mainSprite;
    private static StringBuffer inputBuffer;
    private static boolean finished;
    private static int inputIndex;
    private static boolean inputDone;
    private static int slotCursor;
    private static Vector effectSprites;
    private static int ropeSegmentLength;
    private static Vector sceneSprites;
    private static int[][] spectatorTypes;
    private static int[][] spectatorAreas;
    private static int[][] sceneLayouts;
    private static int[][] courseData;
    private static int originX;
    private static int originY;
    private static int[] groundProfileBack;
    private static int[] groundProfile;
    private static PhysicsWorld physics;
    private static Object[][] racers;
    private static int cameraX;
    private static int cameraY;
    private static int racerCount;
    private static Object[][] spectators;
    private static Random sceneRandom;
    private static int areaLeft;
    private static int areaRight;
    private static int areaTop;
    private static int areaBottom;
    private static short[] waveTable;
    private static short[] slopeTable;
    private static short[] heightTable;
    private static int menuScroll;

    /**
     * Runs the pending screen transition step by step: step 1 releases the resources of the
     * screen being left, step 4 enters the next screen, step 5 ends the transition.
     */
    public static final void advanceTransition(Object[] os) {
        // The step in os[14][13] carries over between calls, so a transition held at step 3 picks
        // up where it stopped.
        int step = ((int[]) os[14])[13];
        do {
            switch (step) {
                case 1:
                    // os[14][0] is the current screen and -1 means none, so a first transition
                    // skips releasing entirely.
                    if (((int[]) os[14])[0] != -1) {
                        // os[2] maps each screen to its resource group; os[14][1] is the screen
                        // being entered.
                        byte nextGroup = ((byte[]) os[2])[((int[]) os[14])[1]];
                        byte currentGroup;
                        if ((currentGroup = ((int[]) os[14])[0] != -1 ? ((byte[]) os[2])[((int[]) os[14])[0]] : (byte) -1)
                                != -1) {
                            // Groups are freed only when the group changes and the two groups do
                            // not share resources, so moving inside one group keeps everything
                            // loaded.
                            if (currentGroup != nextGroup && !sharesResources(currentGroup, nextGroup)) {
                                // unload every loaded resource group the next screen does not need
                                int group = ((boolean[]) os[13]).length;
                                // Walks every group flagged as loaded in os[13], from the highest
                                // index down, and skips the group the next screen belongs to.
                                while (--group >= 0) {
                                    if (((boolean[]) os[13])[group] && group != nextGroup) {
                                        Object[] context = (Object[]) os[16];
                                        switch (group) {
                                            case 2:
                                                {
                                                    if (menuSprites != null) {
                                                        for (int index = 0; index < menuSprites.size(); index++) {
                                                            ((Sprite) menuSprites.elementAt(index)).release();
                                                        }
                                                        menuSprites = null;
                                                    }
                                                    // Collecting garbage before and after dropping the
                                                    // scene gives the freed sprites and images back
                                                    // before the next screen allocates.
                                                    System.gc();
                                                    hudLabels = null;
                                                    groundProfileBack = null;
                                                    groundProfile = null;
                                                    releaseImages();
                                                    spectators = null;
                                                    physics = null;
                                                    if (sceneSprites != null) {
                                                        for (int index = 0; index < sceneSprites.size(); index++) {
                                                            ((Sprite) sceneSprites.elementAt(index)).release();
                                                        }
                                                        sceneSprites = null;
                                                    }
                                                    racers = null;
                                                    mainSprite = null;
                                                    if (effectSprites != null) {
                                                        for (int index = 0; index < effectSprites.size(); index++) {
                                                            ((Sprite) effectSprites.elementAt(index)).release();
                                                        }
                                                        effectSprites = null;
                                                    }
                                                    resetEffects();
                                                    System.gc();
                                                    break;
                                                }
                                            case 4:
                                                ((Sprite) context[7]).release();
                                                context[7] = null;
                                                context[6] = null;
                                                break;
                                            default:
                                                break;
                                        }
                                        // Every menu screen in the freed group gives up its menu,
                                        // not only the screen being left.
                                        int screen = ((byte[]) os[2]).length;
                                        while (--screen >= 0) {
                                            if (((byte[]) os[2])[screen] == group && isMenuScreen(os, screen)) {
                                                releaseMenu(os, screen);
                                            }
                                        }
                                        ((boolean[]) os[13])[group] = false;
                                    }
                                }
                            }
                        } else if (isMenuScreen(os, ((int[]) os[14])[0])) {
                            releaseMenu(os, ((int[]) os[14])[0]);
                        }
                        Object[] context = (Object[]) os[16];
                        // Leaving screen 27 or 65546, or screen 65538, sets a flag in context[13]
                        // for later code to read.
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
                        // Dropping the current menu (os[17]) and screen data (os[9], os[10]) keeps
                        // step 4 from reading the old screen's state.
                        os[17] = null;
                        os[9] = null;
                        os[10] = null;
                        refreshScreen();
                    }
                    break;
                case 4:
                    {
                        byte group;
                        // A group of -1 marks a screen with no resource group, so nothing is
                        // flagged as loaded.
                        if ((group = ((byte[]) os[2])[((int[]) os[14])[1]]) != -1) {
                            ((boolean[]) os[13])[group] = true;
                        }
                        // Input stays off from here until the transition pauses at step 3.
                        setInputEnabled(false);
                        int previous = ((int[]) os[14])[0];
                        int next = ((int[]) os[14])[1];
                        ((int[]) os[14])[0] = next;
                        ((int[]) os[14])[1] = -1;
                        // find the new screen in the history list
                        int position = ((int[]) os[14])[7];
                        // The search begins below the saved history position os[14][7] and moves
                        // that position back to the latest earlier match; if none is found the
                        // position stays as it was.
                        while (--position >= 0) {
                            if (((short[]) os[11])[position] == ((int[]) os[14])[0]) {
                                ((int[]) os[14])[7] = position;
                                break;
                            }
                        }
                        int screen = ((int[]) os[14])[0];
                        if (isMenuScreen(os, screen)) {
                            os[17] = ((Object[][]) os[0])[screen];
                            // When os[18][0] is set the menu opens on its first item; otherwise
                            // the saved selection in os[3] is restored, masked with 0xff so a
                            // stored byte reads as 0..255.
                            if (((boolean[]) os[18])[0]) {
                                Sprite.selectItem((Object[]) os[17], 0);
                            } else {
                                Sprite.selectItem((Object[]) os[17], ((byte[]) os[3])[((int[]) os[14])[0]] & 0xff);
                            }
                            // Hook 2 runs before layout and hook 3 after it, so screen code can
                            // change items before sizing and adjust positions afterwards.
                            runMenuHook((Object[]) os[16], screen, (Object[]) os[17], 2);
                            Sprite.layout((Object[]) os[17]);
                            runMenuHook((Object[]) os[16], screen, (Object[]) os[17], 3);
                            boolean cancelable = isCancelable(screen);
                            ((boolean[]) os[18])[1] = cancelable;
                        } else if (screen >= ((int[]) os[14])[3] && screen < ((int[]) os[14])[3] + ((int[]) os[14])[4]) {
                            if (((short[][]) os[5])[screen - ((int[]) os[14])[3]] == null) {
                                loadScreenData(os, screen);
                            }
                            os[9] = ((short[][]) os[5])[screen - ((int[]) os[14])[3]];
                            boolean cancelable = isCancelable(screen);
                            ((boolean[]) os[18])[1] = cancelable;
                        } else {
                            createScreen(os, screen);
                        }
                        Object[] context = (Object[]) os[16];
                        int current = ((int[]) os[14])[0];
                        Object[] menu = (Object[]) os[17];
                        menuScroll = 0;
                        switch (current) {
                            case 0:
                                ((boolean[]) context[13])[10] = false;
                                // Coming back to screen 0 from screen 36 puts the cursor on item
                                // 8.
                                if (previous == 36) {
                                    Sprite.selectItem(menu, 8);
                                }
                                break;
                            case 3:
                                // Case 3 falls through to case 9 on purpose, so both clear flag 10
                                // of context[13]; returning from 16 also selects item 5.
                                if (previous == 16) {
                                    Sprite.selectItem(menu, 5);
                                }
                            case 9:
                                ((boolean[]) context[13])[10] = false;
                                break;
                            case 23:
                                {
                                    // pairings of the current round
                                    buildPairings();
                                    // Two header rows plus one row for each match, with two
                                    // entrants per match; 8 entrants give 2 + 4 = 6 rows.
                                    Sprite.initRows(menu, 1, 2 + (pairings.length >> 1), 3);
                                    Sprite.setTitle(menu, text(tournamentNameIds[tournament]), null, 1);
                                    String roundText;
                                    // The last round gets its own title text; other rounds show
                                    // "n/total", for example "2/3".
                                    if (round + 1 == tournamentRounds[tournament]) {
                                        roundText = text(65547);
                                    } else {
                                        roundText = format(text(65546),
                                                new String[]{new StringBuffer().append(round + 1).append("/")
                                                .append(tournamentRounds[tournament]).toString()});
                                    }
                                    int row = 2;
                                    Sprite.setCell(menu, 0, 1, roundText, 0);
                                    Sprite.setCell(menu, 1, 1, " ", 0);
                                    int match = 0;
                                    for (int index = 0; index < pairings.length; index += 2) {
                                        String line = new StringBuffer().append(++match).append(". ")
                                                .append(text(nameTextIds[entrantNameIndex[pairings[index]]])).append(" ")
                                                .append(text(65548)).append(" ")
                                                .append(text(nameTextIds[entrantNameIndex[pairings[index + 1]]]))
                                                .toString();
                                        Sprite.setCell(menu, row++, 1, line, 0);
                                    }
                                    // A margin of an eighth of the width on every side; a
                                    // 240-pixel screen leaves 30 pixels, and the soft key bar is
                                    // also taken off the height.
                                    int margin = instance.getWidth() / 8;
                                    Sprite.setBounds(menu, margin, margin, instance.getWidth() - (margin << 1),
                                            instance.getHeight() - (margin << 1) - softkeyBarHeight);
                                    ((int[]) menu[7])[0] = 32;
                                    break;
                                }
                            case 24:
                                {
                                    ((String[]) menu[4])[0] = new StringBuffer().append(text(65560)).append(": ")
                                            .append(skillLevel).append("/").append(1).toString();
                                    ((String[]) menu[4])[1] = new StringBuffer().append(text(65562)).append(": ")
                                            .append(powerLevel).append("/").append(1).toString();
                                    ((String[]) menu[4])[2] = new StringBuffer().append(text(65564)).append(": ")
                                            .append(staminaLevel).append("/").append(1).toString();
                                    int margin = instance.getWidth() / 32;
                                    Sprite.setBounds(menu, margin, margin, instance.getWidth() - (margin << 1),
                                            instance.getHeight() - (margin << 1) - softkeyBarHeight);
                                    break;
                                }
                            case 25:
                                {
                                    // standings after the current round
                                    round++;
                                    buildStandings(context);
                                    round--;
                                    // Shift binds looser than +, so the count is (2 + entrants) *
                                    // 4, more than the 2 + 4 * entrants rows this screen fills.
                                    Sprite.initRows(menu, 1, 2 + standings.length << 2, 3);
                                    Sprite.setTitle(menu, text(65567), null, 1);
                                    String roundText;
                                    if (round + 1 == tournamentRounds[tournament]) {
                                        roundText = text(65547);
                                    } else {
                                        roundText = format(text(65546),
                                                new String[]{new StringBuffer().append(round + 1).append("/")
                                                .append(tournamentRounds[tournament]).toString()});
                                    }
                                    int row = 2;
                                    Sprite.setCell(menu, 0, 1, roundText, 0);
                                    Sprite.setCell(menu, 1, 1, " ", 0);
                                    for (int index = 0; index < standings.length; index++) {
                                        String nameLine = new StringBuffer().append(index + 1).append(" - ")
                                                .append(text(nameTextIds[entrantNameIndex[standings[index]]]))
                                                .append(",").toString();
                                        Sprite.setCell(menu, row++, 1, nameLine, 0);
                                        String scoreLine = new StringBuffer().append(" ").append(text(65588)).append(" ")
                                                .append(entrantScores[standings[index]]).append(",").toString();
                                        Sprite.setCell(menu, row++, 1, scoreLine, 0);
                                        String resultLine = new StringBuffer().append(" ").append(text(65589)).append(" ")
                                                .append(formatResult(entrantResults[standings[index]])).append(" ")
                                                .append(text(8)).toString();
                                        Sprite.setCell(menu, row++, 1, resultLine, 0);
                                        Sprite.setCell(menu, row++, 1, "----", 0);
                                    }
                                    ((int[]) menu[7])[0] = 32;
                                    int margin = instance.getWidth() / 32;
                                    Sprite.setBounds(menu, margin, margin, instance.getWidth() - (margin << 1),
                                            instance.getHeight() - (margin << 1) - softkeyBarHeight);
                                    ((int[]) menu[7])[0] = 15;
                                    ((int[]) menu[7])[1] = 13;
                                    break;
                                }
                            case 26:
                                {
                                    // final placing of the tournament
                                    Sprite.initRows(menu, 1, 6, 3);
                                    Sprite.setTitle(menu, text(tournamentNameIds[tournament]), null, 1);
                                    int[] placeIds = {65572, 65573, 65574, 65575, 65576, 65577, 65578, 65579, 65580,
                                            65581, 65582, 65583, 65584, 65585, 65586, 65587};
                                    String placeText = format(text(65568), new String[]{text(placeIds[playerPlace()])});
                                    int[] ratingIds = {6, 65569, 65570, 65571};
                                    int place = playerPlace();
                                    int entrants = tournamentEntrants[tournament];
                                    // The place scaled by 4 and divided by the entrant count
                                    // chooses one of four ratings; place 3 of 8 gives 12 / 8 = 1.
                                    // For this to stay in range, place must be below the entrant
                                    // count.
                                    String ratingText = text(ratingIds[(place << 2) / entrants]);
                                    Sprite.setCell(menu, 0, 1, placeText, 0);
                                    Sprite.setCell(menu, 1, 1, " ", 0);
                                    Sprite.setCell(menu, 2, 1, ratingText, 0);
                                    Sprite.setCell(menu, 3, 1, " ", 0);
                                    Sprite.setCell(menu, 4, 1,
                                            new StringBuffer().append(text(65556)).append(" ").append(entrantScores[0])
                                            .toString(), 0);
                                    Sprite.setCell(menu, 5, 1,
                                            new StringBuffer().append(text(65555)).append(" ")
                                            .append(formatResult(entrantResults[0])).append(" ").append(text(8))
                                            .toString(), 0);
                                    int margin = instance.getWidth() / 32;
                                    Sprite.setBounds(menu, margin, margin, instance.getWidth() - (margin << 1),
                                            instance.getHeight() - (margin << 1) - softkeyBarHeight);
                                    ((int[]) menu[7])[0] = 15;
                                    break;
                                }
                            case 31:
                                {
                                    ((String[]) menu[4])[0] = new StringBuffer().append(text(65560)).append(": ")
                                            .append(skillLevel).append("/").append(1).toString();
                                    ((String[]) menu[4])[1] = new StringBuffer().append(text(65562)).append(": ")
                                            .append(powerLevel).append("/").append(1).toString();
                                    ((String[]) menu[4])[2] = new StringBuffer().append(text(65564)).append(": ")
                                            .append(staminaLevel).append("/").append(1).toString();
                                    int margin = instance.getWidth() / 32;
                                    Sprite.setBounds(menu, margin, margin, instance.getWidth() - (margin << 1),
                                            instance.getHeight() - (margin << 1) - softkeyBarHeight);
                                    break;
                                }
                            case 40:
                            case 48:
                                {
                                    ((boolean[]) context[13])[10] = true;
                                    Object[] hud = (Object[]) context[5];
                                    // The race scene is built only on the first entry after
                                    // needsSetup is set; coming back later only lays out the HUD
                                    // again.
                                    if (needsSetup) {
                                        // first entry: build the race scene
                                        needsSetup = false;
                                        Object[] currentSession = session;
                                        prepareRace();
                                        racerCount = 2;
                                        PhysicsWorld world = physics;
                                        // Clears the fixed flags of all 100 points and links and
                                        // empties the physics world before the racers add their
                                        // chains.
                                        for (int index = 0; index < 100; index++) {
                                            world.pointFixed[index] = false;
                                        }
                                        world.pointCount = 0;
                                        for (int index = 0; index < 100; index++) {
                                            world.linkFixed[index] = false;
                                        }
                                        world.linkCount = 0;
                                        byte[] data = loadResource(65537);
                                        waveTable = new short[64];
                                        slopeTable = new short[64];
                                        heightTable = new short[64];
                                        // Resource 65537 holds three tables of 64 big-endian
                                        // 16-bit values at byte offsets 0, 128 and 256; entry 1 of
                                        // the middle table is built from bytes 130 and 131.
                                        for (int index = 0; index < 64; index++) {
                                            waveTable[index] = (short) ((data[index << 1] & 0xff) << 8
                                                    | data[(index << 1) + 1] & 0xff);
                                            slopeTable[index] = (short) ((data[128 + (index << 1)] & 0xff) << 8
                                                    | data[(index << 1) + 129] & 0xff);
                                            heightTable[index] = (short) ((data[(index << 1) + 256] & 0xff) << 8
                                                    | data[(index << 1) + 257] & 0xff);
                                        }
                                        initScenery();
                                        initRacer(racers[0], originX, originY, staminaLevel, powerLevel, skillLevel);
                                        // Opponents have one level for all three stats, based on
                                        // the tournament: tournament 0 gives 1 and tournament 2
                                        // gives 5.
                                        int opponentLevel = (tournament << 1) + 1;
                                        for (int index = 1; index < racerCount; index++) {
                                            // Each opponent starts half a screen width plus 40
                                            // pixels further along per index.
                                            initRacer(racers[index], originX + index * (instance.getWidth() / 2) + 40,
                                                    originY, opponentLevel, opponentLevel, opponentLevel);
                                        }
                                        placeRacer(racers[0], originX, originY);
                                        for (int index = 1; index < racerCount; index++) {
                                            placeRacer(racers[index], originX + index * (instance.getWidth() / 2) + 40,
                                                    originY);
                                        }
                                        buildGround(groundProfile, originY);
                                        ((int[]) currentSession[8])[0] = 0;
                                        for (int index = 0; index < 20; index++) {
                                            if (sceneLayouts[sceneIndex][index + 25] != -1) {
                                                ((int[]) currentSession[8])[0] += sceneLayouts[sceneIndex][index + 25];
                                            }
                                        }
                                        // The spectator area is 364 by 210 pixels, anchored at the
                                        // player sprite and 37 pixels under groundProfile[2].
                                        areaRight = (areaLeft = originX + ((Sprite) racers[0][0]).getX()) + 364;
                                        areaBottom = (areaTop = groundProfile[2] + 37) + 210;
                                        // scatter the spectators over their areas
                                        int spectatorIndex = 0;
                                        for (int slot = 0; slot < 20; slot++) {
                                            int type;
                                            if ((type = sceneLayouts[sceneIndex][slot + 5]) != -1) {
                                                // The layout column 45+ can name an area for the
                                                // slot; -1 uses the type's default area in column 4.
                                                int region = sceneLayouts[sceneIndex][slot + 45] == -1
                                                        ? spectatorTypes[type][4]
                                                        : sceneLayouts[sceneIndex][slot + 45];
                                                // Area bounds are percentages of the spectator area;
                                                // [10, 20, 60, 80] on a 364-wide area gives x from
                                                // 36 and a width of 182.
                                                int regionX = areaLeft
                                                        + spectatorAreas[region][0] * (areaRight - areaLeft) / 100;
                                                int regionY = areaTop
                                                        + spectatorAreas[region][1] * (areaBottom - areaTop) / 100;
                                                int regionWidth = (spectatorAreas[region][2] - spectatorAreas[region][0])
                                                        * (areaRight - areaLeft) / 100;
                                                int regionHeight = (spectatorAreas[region][3] - spectatorAreas[region][1])
                                                        * (areaBottom - areaTop) / 100;
                                                for (int index = spectatorIndex;
                                                        index < spectatorIndex + sceneLayouts[sceneIndex][slot + 25];
                                                        index++) {
                                                    int x = regionX + regionWidth / 2;
                                                    // Only areas from 193 up get a random horizontal
                                                    // offset; the signed remainder keeps it within half
                                                    // the width either way.
                                                    if (region >= 193) {
                                                        x += sceneRandom.nextInt() % (regionWidth / 2);
                                                    }
                                                    // regionHeight and the type's spread columns 1, 3, 6
                                                    // and 8 are used as divisors, so each must be
                                                    // nonzero.
                                                    int y = regionY + Math.abs(sceneRandom.nextInt()) % regionHeight;
                                                    // Size and speed are a base value minus half the
                                                    // spread plus a random part of the spread, so they
                                                    // stay near the base value.
                                                    int sizeValue = spectatorTypes[type][0] - spectatorTypes[type][1] / 2
                                                            + Math.abs(sceneRandom.nextInt() % spectatorTypes[type][1]);
                                                    int speedValue = spectatorTypes[type][2] - spectatorTypes[type][3] / 2
                                                            + Math.abs(sceneRandom.nextInt() % spectatorTypes[type][3]);
                                                    int walkRange = spectatorTypes[type][5]
                                                            + Math.abs(sceneRandom.nextInt()) % spectatorTypes[type][6];
                                                    // Half the walk span is 3/50 of the range, so 100
                                                    // gives 6 pixels each way; the path tilts by at most
                                                    // a quarter of that.
                                                    int halfSpan = walkRange * 3 / 50;
                                                    // halfSpan is a divisor here too, so a walk range
                                                    // below 17 gives 0 and throws ArithmeticException.
                                                    int slope = sceneRandom.nextInt() % halfSpan / 4;
                                                    int leftX = x - halfSpan;
                                                    int rightX = x + halfSpan;
                                                    int leftY = y + slope;
                                                    int rightY = y - slope;
                                                    Object[] spectator = spectators[index];
                                                    ((int[]) spectator[1])[1] = sizeValue;
                                                    ((int[]) spectator[1])[2] = speedValue;
                                                    setSpectatorState(spectator, 0);
                                                    ((int[]) spectator[1])[29] = 0;
                                                    // A coin toss picks the facing: direction 1 with
                                                    // animation 1, or direction -1 with animation 0.
                                                    if (Math.abs(random.nextInt()) % 2 == 0) {
                                                        ((int[]) spectator[1])[14] = 1;
                                                        ((int[]) spectator[1])[18] = 1;
                                                    } else {
                                                        ((int[]) spectator[1])[14] = -1;
                                                        ((int[]) spectator[1])[18] = 0;
                                                    }
                                                    // The start delay always uses the spread values of
                                                    // spectator type 0, whatever the type of this
                                                    // spectator.
                                                    int delay = spectatorTypes[0][7] - spectatorTypes[0][8] / 2
                                                            + Math.abs(random.nextInt()) % spectatorTypes[0][8];
                                                    ((int[]) spectator[1])[3] = delay;
                                                    ((int[]) spectator[1])[20] = 0;
                                                    ((int[]) spectator[1])[27] = 0;
                                                    ((int[]) spectator[1])[21] = 0;
                                                    ((int[]) spectator[1])[15] = 0;
                                                    ((int[]) spectator[1])[4] = 0;
                                                    ((int[]) spectator[1])[16] = 0;
                                                    ((Sprite) spectator[0]).setAnimation(((int[]) spectator[1])[18], 1, true);
                                                    ((int[]) spectator[1])[19] = 0;
                                                    int frameCount = ((Sprite) spectator[0]).getFrameCount();
                                                    // A random starting frame keeps spectators that
                                                    // share a sprite from animating in step.
                                                    int frame = Math.abs(random.nextInt()) % frameCount;
                                                    ((Sprite) spectator[0]).setFrame(frame);
                                                    spectator = spectators[index];
                                                    ((int[]) spectator[1])[5] = x;
                                                    ((int[]) spectator[1])[8] = y;
                                                    ((int[]) spectator[1])[11] = x;
                                                    ((int[]) spectator[1])[12] = y;
                                                    spectator = spectators[index];
                                                    // The walk ends are stored so that index 6 holds the
                                                    // smaller x and index 7 the larger x.
                                                    if (leftX < rightX) {
                                                        ((int[]) spectator[1])[6] = leftX;
                                                        ((int[]) spectator[1])[7] = rightX;
                                                    } else {
                                                        ((int[]) spectator[1])[6] = rightX;
                                                        ((int[]) spectator[1])[7] = leftX;
                                                    }
                                                    ((int[]) spectator[1])[9] = leftY;
                                                    ((int[]) spectator[1])[10] = rightY;
                                                    // The path length is the x span plus the y span,
                                                    // scaled by 50/3; a 12-pixel span with no tilt gives
                                                    // 200. The start offset below is a remainder of it,
                                                    // so it must not be 0.
                                                    int pathLength = (Math.abs(((int[]) spectator[1])[7]
                                                            - ((int[]) spectator[1])[6])
                                                            + Math.abs(((int[]) spectator[1])[9]
                                                            - ((int[]) spectator[1])[10])) * 50 / 3;
                                                    ((int[]) spectator[1])[17] = pathLength;
                                                    ((int[]) spectator[1])[16] = Math.abs(random.nextInt())
                                                            % ((int[]) spectator[1])[17];
                                                    ((boolean[]) spectator[2])[0] = true;
                                                }
                                                // Spectators fill the array one after another, each
                                                // slot taking as many entries as its count.
                                                spectatorIndex += sceneLayouts[sceneIndex][slot + 25];
                                            }
                                        }
                                        inputBuffer = new StringBuffer(5);
                                        mainSprite.setAnimation(0, 1, true);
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
                                        // Slot order runs backwards, giving 3, 2, 1, 0.
                                        for (int slot = 0; slot < 4; slot++) {
                                            slotOrder[slot] = 4 - slot - 1;
                                        }
                                        resetTimers();
                                        phaseTimer = 0;
                                        finished = false;
                                        resetEffects();
                                        // build each racer's chain of 30 points, the first one fixed
                                        for (int index = 0; index < racerCount; index++) {
                                            Object[] racer;
                                            resetRacer(racer = racers[index]);
                                            setRacerState(racer, 0);
                                            ((boolean[]) racer[9])[4] = false;
                                            ((boolean[]) racer[9])[3] = true;
                                            ((int[]) racer[7])[16] = -1;
                                            racer = racers[index];
                                            // The rope length for the racer's course is split into
                                            // 30 equal segments, stored in fixed point.
                                            ropeSegmentLength = toFixed(courseData[((int[]) racer[7])[12]][0]) / 30;
                                            ((int[]) racer[7])[15] = 0;
                                            ((int[]) racer[7])[13] = 0;
                                            ((int[]) racer[7])[14] = 0;
                                            for (int link = 0; link < 30; link++) {
                                                // The first point sits 262 fixed-point units under
                                                // the racer's anchor point and is fixed, with a
                                                // fixed link to it, so the chain hangs from the
                                                // racer.
                                                if (link == 0) {
                                                    ((int[]) racer[5])[link] = physics.addPoint(
                                                            physics.pointX[((int[]) racer[7])[8]],
                                                            physics.pointY[((int[]) racer[7])[8]] + 262, 131072);
                                                    physics.pointFixed[((int[]) racer[5])[link]] = true;
                                                    ((int[]) racer[6])[link] = physics.addLink(((int[]) racer[7])[8],
                                                            ((int[]) racer[5])[link], toFixed(1), 262144);
                                                    physics.linkFixed[((int[]) racer[6])[link]] = true;
                                                    ((int[]) racer[7])[13]++;
                                                    ((int[]) racer[7])[14]++;
                                                } else {
                                                    ((int[]) racer[5])[link] = physics.addPoint(0, 0, 13107);
                                                    physics.pointFixed[((int[]) racer[5])[link]] = false;
                                                    ((int[]) racer[6])[link] = physics.addLink(((int[]) racer[5])[link - 1],
                                                            ((int[]) racer[5])[link], ropeSegmentLength, 262144);
                                                    physics.linkFixed[((int[]) racer[6])[link]] = false;
                                                }
                                            }
                                        }
                                        int anchorX = physics.pointX[((int[]) racers[0][5])[0]];
                                        // Shifting right by 18 turns fixed point into pixels; the
                                        // anchor is put half a screen in from the left and a third
                                        // down from the top.
                                        cameraX = (anchorX >> 18) - originX - instance.getWidth() / 2;
                                        cameraY = (physics.pointY[((int[]) racers[0][5])[0]] >> 18) - originY
                                                - instance.getHeight() / 3;
                                        setCamera(cameraX, cameraY);
                                        // The ground is built again after the camera moves, so the
                                        // profile fits the new view.
                                        buildGround(groundProfile, originY);
                                        ((int[]) hud[0])[4] = 1;
                                        sceneReady = true;
                                        setHudState(hud, 0);
                                    }
                                    hudLabels = new String[3];
                                    hudLabels[0] = text(65555);
                                    hudLabels[1] = text(65556);
                                    hudLabels[2] = text(8);
                                    layoutHud(hud);
                                    updateHud(hud);
                                    break;
                                }
                            case 47:
                                MainApp.instance.exitRequested = true;
                                break;
                            case 65537:
                                {
                                    // message box sized to its text and centred
                                    Sprite.setCell(menu, 0, 1, text((new int[]{-1, -2, -2})[dialogType]), 0);
                                    // These two calls do nothing with their results.
                                    instance.getWidth();
                                    instance.getHeight();
                                    // Multiplying and dividing by the same size always gives a
                                    // margin of 12.
                                    int marginX = 12 * instance.getWidth() / instance.getWidth();
                                    int marginY = 12 * instance.getHeight() / instance.getHeight();
                                    int maxWidth = instance.getWidth() - (marginX << 1);
                                    int reserved = Math.max(softkeyBarHeight, marginY) + marginY;
                                    int maxHeight = instance.getHeight() - reserved;
                                    int width = Sprite.fitWidth(menu, maxWidth);
                                    int height = Sprite.fitHeight(menu, width, maxHeight);
                                    // Shift binds looser than -, so the box is centred at (screen
                                    // - box) / 2 on both axes.
                                    Sprite.setBounds(menu, instance.getWidth() - width >> 1,
                                            instance.getHeight() - height >> 1, width, height);
                                    break;
                                }
                            case 65541:
                                buildPairings();
                                break;
                            case 65543:
                                round++;
                                buildStandings(context);
                                round--;
                                break;
                            default:
                                break;
                        }
                        // Leaving screen 3 or 9 restores the context state saved for them.
                        if (previous == 3 || previous == 9) {
                            restorePrevious(context);
                        }
                        ((int[]) context[10])[1] = previous;
                        // The sound for the new screen plays unless flag 5 of context[13] is set
                        // and the screen left was 36.
                        if (!((boolean[]) context[13])[5] || previous != 36) {
                            startScreenSound(context, current);
                        }
                        context[11] = menu;
                        break;
                    }
                case 5:
                    ((int[]) os[14])[13] = 0;
                    return;
                default:
                    break;
            }
            // Steps advance one per loop pass, so cases 2 and 3 fall through to default and do
            // nothing here; a single call can run step 1 and step 4 back to back.
            step++;
        } while (!(step == 3 && ((int[]) os[14])[8] > 0));
        // Reached only when the loop paused at step 3: input is turned back on and os[14][9] and
        // os[18][2] are cleared before the step is saved.
        if (step == 3) {
            setInputEnabled(true);
            ((int[]) os[14])[9] = 0;
            ((boolean[]) os[18])[2] = false;
            refreshScreen();
        }
        ((int[]) os[14])[13] = step;
    }
}
