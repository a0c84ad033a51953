/*
 * Holds the game's shared state as static fields on a full-screen Nokia canvas that also runs its
 * own thread. The static initializer sizes the actor, drop, dialog and effect tables and fills in
 * menu labels, border polygons, and font and colour tables before any instance exists. The
 * constructor makes its setup calls in a fixed order, calls setState(0), and only then starts a
 * thread that runs this object's run method. hasFlag tests bits of flagBits, and navigateMenu
 * moves menuCursor through a menu, reading curScene and hasSaveData to decide whether to skip one
 * entry.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import unnamed.GameTables;
import unnamed.KeyInput;

/**
 * Almost every field is static, so all instances share one set of game state; only touchEnabled
 * and repaintPending belong to an instance. Implementing Runnable lets the constructor hand this
 * object to a new Thread.
 */
public final class GameState extends FullCanvas implements Runnable {
    private static ScriptActor activeActor;
    private static Graphics screenGraphics;
    private static DirectGraphics directGraphics;
    private static String[] colorNames = {"red", "yellow"};
    private static boolean running;
    protected static int curScene;
    private static int lastState;
    private static int nextState;
    private static int lastMapId = -1;
    public static int frameCount = 0;
    private static Image logoImage;
    public static Image spriteSheet;
    public static Image backgroundImage;
    private static int fadeLevel;
    private static Renderer renderer;
    public static boolean soundOn;
    private static boolean keyLocked;
    private static int configLevel;
    private static int configValue;
    public static Player player;
    private static int actorIndex = 0;
    static byte[] entryFlags;
    private static int actorCount;
    public static short[] actorFlags;
    public static short[] actorTypeIds;
    public static short[] actorSlots;
    private static long[] actorMasks;
    public static int[] freeNext;
    private static int[] freePrev;
    public static int firstActorIndex;
    private static int freeCount;
    private static int[] sortedNext;
    public static int sortedCount;
    /**
     * The actor table has a fixed 80 slots. The static initializer allocates freeNext, freePrev
     * and sortedNext with the same length, so any index that is valid in one of them is valid in
     * actors too.
     */
    public static ScriptActor[] actors = new ScriptActor[80];
    private static boolean loaded;
    static boolean vibrateEnabled;
    static byte difficulty;
    public static int selectedSlot;
    public static Image buttonImage;
    public static Image iconImage;
    private static final String[][] helpText;
    private static int cursorMin;
    private static int blinkCounter;
    private static boolean hasSaveData;
    private static int[] keyCodes;
    private static int keyIndex;
    private static boolean promptShown;
    private static int menuCursor;
    private static String[] menuItems;
    static final String[] shopLabels;
    private static int menuOffset;
    private static int menuTimer;
    private static int menuAnimStep;
    private static int menuAnimTarget;
    private static byte actionCode;
    private static Image overlayImage;
    private static int overlayX;
    private static int overlayY;
    private static int overlayWidth;
    private static int overlayHeight;
    private static Image panelImage;
    private static Image arrowImage;
    private static Image cursorImage;
    private static Image barImage;
    private static Image iconsImage;
    private static Image titleImage;
    private static int[] itemValues;
    public static String[] itemNames;
    private static int itemCount;
    private static int itemCursor;
    public static byte gameMode;
    private static int messageTimer;
    private static int messageIndex;
    private static Vector messageQueue;
    private static int scrollPos;
    private static int scrollSpeed;
    private static int scrollTarget;
    private static int scrollMin;
    private static int scrollMax;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int targetX;
    private static int targetY;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTicks;
    private static int shakePower;
    private static boolean cameraLocked;
    private static int cameraSpeed;
    private static int cameraStepX;
    private static int cameraStepY;
    private static int cameraMinX;
    private static int cameraMinY;
    private static boolean mapLoaded;
    private static boolean mapDirty;
    public static int selectedIndex;
    public static int centerX;
    public static int centerY;
    public static int originX;
    public static int originY;
    public static short[] viewBounds;
    static int mapCols;
    static int mapRows;
    static int layerCount;
    private static int tileCount;
    private static short[] tileIds;
    private static byte[] tileFlags;
    private static short[][] tileFrames;
    static byte[][][] mapTiles;
    static int mapId;
    static ScriptActor currentScene;
    static String[] mapNames;
    static boolean mapReady;
    private static int spawnX;
    private static int spawnY;
    private static int spawnDir;
    private static int[] spawnPoints;
    private static int spawnCount;
    private static int spawnIndex;
    public static short currentLevel;
    private static short nextLevel;
    private static short[][] levelLinks;
    private static int linkCount;
    static short[] linkA;
    static short[] armorStats;
    static byte[] linkType;
    private static byte[] linkFlags;
    private static int linkIndex;
    private static int[][] animTargets;
    private static long[] activeBits;
    private static DataInputStream animStream;
    private static int[] pendingArgs;
    private static int pendingCount;
    private static long[] timeStamps;
    private static long[] startTimes;
    private static long[] endTimes;
    private static long[] pauseTimes;
    private static int flagBits;
    private static short[] bufferCopy;
    private static int[] counters;
    /**
     * Unlike the static fields, these two are set again for each new GameState, while everything
     * static keeps its value across instances.
     */
    private boolean touchEnabled = false;
    private boolean repaintPending = false;
    private static int[] pendingFlags;
    private static int pendingFlagCount;
    private static int lastFocus;
    private static byte scriptByte;
    private static byte fadeDir;
    private static int flashStep;
    public static int fadeValue;
    private static int barProgress;
    private static int barMode;
    private static int barTimer;
    private static int[] borderX;
    private static int[] borderY;
    private static int[] innerBorderX;
    private static int[] innerBorderY;
    private static int fadeAlpha;
    private static boolean showBorder;
    private static int[] screenPolyX;
    private static int[] screenPolyY;
    private static int dropCount;
    private static int[] queue;
    private static int[] pulseCount;
    public static int[] slotCounts;
    private static int queueTail;
    private static int queueSize;
    private static int dropCapacity;
    private static int[] dropX;
    private static int[] dropY;
    private static int[] dropSpeed;
    private static int[] dropLength;
    private static byte[] dropKind;
    private static int dropBaseX;
    private static int dropLenBase;
    private static boolean dropsInit;
    private static boolean dropsActive;
    private static boolean showHud;
    private static int flashBase;
    private static int flashStepCount;
    private static int flashMin;
    private static int flashMax;
    private static int flashPhase;
    private static int effectCount;
    static int activeEffect;
    private static boolean effectDone;
    static int[][] effectSlots;
    private static int effectStep;
    public static String[] effectNames;
    private static int flashCountdown;
    private static int nextFlash;
    private static int effectCountdown;
    private static int lastEffect;
    private static boolean fadeUp;
    private static int flashAlphaStep;
    private static final byte[][] scriptArgSizes;
    private static final byte[][] dialogArgSizes;
    private static short[] dialogPosX;
    private static short[] dialogPosY;
    private static short[] choicePosX;
    private static short[] choicePosY;
    private static byte[] dialogKinds;
    private static byte[] choiceKinds;
    private static String[] dialogTexts;
    private static byte[][][] scriptData;
    private static byte[][][] dialogData;
    private static String[] scriptNames;
    private static short[][] scriptOffsets;
    private static byte[][] scriptFlags;
    private static byte[][] scriptVars;
    private static byte scriptState;
    private static ScriptActor nextScene;
    private static byte[] scriptBytes;
    private static int dialogId;
    private static int dialogLine;
    private static int dialogPage;
    private static final int[] colorPalette;
    private static final Font[] fontTable;
    private static short dialogX2;
    private static short dialogY2;
    private static short dialogFace;
    private static short dialogStyle;
    private static short dialogHeight;
    private static ScriptActor conductRole;
    private static String dialogString;
    private static int dialogSignCount;
    private static short[] dialogSigns;
    private static int dialogScroll;
    private static int dialogSpeed;
    private static int dialogTicks;
    private static int dialogChoice;
    private static int[][] lineRanges;
    private static int lineCount;
    private static int flashTicks;
    private static int lineStart;
    private static int[] animMask;
    private static boolean dialogOptionsEnabled;
    private static short[][] animFrames;
    private static int choiceCount;
    private static int choiceIndex;
    private static int autoEntryTargetIndex;
    private static boolean dialogDone;
    private static Hashtable actorCache;
    private static int highScore;
    private static int returnTarget;
    private static int rmsRecordId;
    private static boolean dirty;
    private static int shakeStep;
    private static byte[] extraBytes;
    private static byte[] keyTable;
    private static boolean blinkOn;
    private static boolean shakeActive;
    private static boolean autoSave;
    public static boolean touchControlsEnabled;
    private static int[] itemIds;
    public static int imageId;
    private static int fontSize;
    private static Overlay overlay;
    private static int[] slotSortIndex;
    public static int brightness;
    private static boolean aboutFlag;
    private static Font defaultFont;
    private static String[] helpLines;
    private static String[] aboutLines;
    private static String[] hintLines;
    private static String[] tipLines;
    private static String[] storyLines;
    private static int[] lineWidths;
    private static String[] achievementNames;
    private static String[] achievementTexts;
    private static boolean messageActive;
    private static MessageConnection smsConnection;
    private static int messageOffset;
    private static int messageWidth;
    private static String messageText;
    private static int messageSpeed;
    private static int messageDuration;
    private static int scrollStep;
    private static int scrollTicks;
    private static boolean messagePending;
    private static String aboutUrl;

    static {
        // All three arrays are sized 80 to match actors, so resizing actors means resizing these
        // as well, or shared indices will run past the shorter arrays.
        freeNext = new int[80];
        freePrev = new int[80];
        sortedNext = new int[80];
        loaded = true;
        vibrateEnabled = true;
        difficulty = -1;
        helpText = new String[][]{{"\u9700\u8981\u58f0\u97f3\u5417\uff1f"}};
        hasSaveData = false;
        keyCodes = new int[]{256, 512, 256, 512};
        promptShown = false;
        int[] menuIds = new int[5];
        menuIds[1] = 1;
        menuIds[2] = 2;
        menuIds[3] = 3;
        menuIds[4] = 6;
        // Six labels. navigateMenu cannot land on index 1 in state 2 while hasSaveData is false,
        // because it jumps straight between indices 0 and 2.
        menuItems = new String[]{"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u7cbe\u5f69", "\u5e2e\u52a9",
                "\u5173\u4e8e", "\u9000\u51fa"};
        shopLabels = new String[]{"\u5546\u5e97", "\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u7ecf\u9a8c",
                "\u7ee7\u7eed\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        menuOffset = 0;
        menuTimer = 0;
        menuAnimStep = 0;
        menuAnimTarget = 0;
        overlayImage = null;
        itemValues = new int[10];
        itemNames = new String[10];
        itemCount = 0;
        itemCursor = 0;
        messageIndex = 0;
        messageQueue = new Vector<>();
        new Vector<>();
        scrollSpeed = 1280;
        selectedIndex = -1;
        // 88 and 110 are half of 176 and 220, the width and height of the screenPolyX/screenPolyY
        // rectangle built below, so together they give that rectangle's midpoint.
        centerX = 88;
        centerY = 110;
        viewBounds = new short[4];
        int[] transformOrder = new int[8];
        transformOrder[1] = 6;
        transformOrder[2] = 3;
        transformOrder[3] = 5;
        transformOrder[4] = 2;
        transformOrder[5] = 1;
        transformOrder[6] = 7;
        transformOrder[7] = 4;
        int[] transformAngles = new int[8];
        transformAngles[1] = 90;
        transformAngles[2] = 180;
        transformAngles[3] = 270;
        transformAngles[4] = 8192;
        transformAngles[5] = 16384;
        transformAngles[6] = 8282;
        transformAngles[7] = 8462;
        bufferCopy = new short[4000];
        counters = new int[37];
        pendingFlags = new int[30];
        lastFocus = -1;
        // The outer border's corners are (0,0), (175,0), (175,219) and (0,219). The entries left
        // unset stay 0 because Java zero-fills new int arrays.
        int[] outerX = new int[4];
        outerX[1] = 175;
        outerX[2] = 175;
        borderX = outerX;
        int[] outerY = new int[4];
        outerY[2] = 219;
        outerY[3] = 219;
        borderY = outerY;
        // Each inner corner sits one pixel inside the matching outer corner, running from (1,1) to
        // (174,218).
        innerBorderX = new int[]{1, 174, 174, 1};
        innerBorderY = new int[]{1, 1, 218, 218};
        showBorder = true;
        // This rectangle runs from (0,0) to (176,220), one pixel past the outer border in each
        // direction. It therefore spans 176 by 220, while the border's last column and row are 175
        // and 219.
        int[] polyX = new int[4];
        polyX[1] = 176;
        polyX[2] = 176;
        screenPolyX = polyX;
        int[] polyY = new int[4];
        polyY[2] = 220;
        polyY[3] = 220;
        screenPolyY = polyY;
        pulseCount = new int[19];
        slotCounts = new int[14];
        // dropCapacity must be assigned before the arrays that read it. dropX uses the literal
        // 120, so the five drop arrays share one length only while dropCapacity stays 120.
        dropCapacity = 120;
        dropX = new int[120];
        dropY = new int[dropCapacity];
        dropSpeed = new int[dropCapacity];
        dropLength = new int[dropCapacity];
        dropKind = new byte[dropCapacity];
        dropsInit = false;
        dropsActive = false;
        showHud = true;
        flashBase = 10;
        flashStepCount = 3;
        flashMin = 20;
        flashMax = 30;
        flashPhase = 1;
        effectCount = 4;
        activeEffect = -1;
        effectDone = false;
        // The row count comes from effectCount, so effectCount has to be assigned first. With 4,
        // this gives four zero-filled rows of nine ints each.
        effectSlots = new int[effectCount][9];
        new Vector<>(1);
        lastEffect = -1;
        fadeUp = false;
        flashAlphaStep = 1;
        // Nine rows whose entries are all 1 or 2, and the rows have different lengths. Rows are
        // picked by position, so inserting a row shifts the index of every row after it.
        scriptArgSizes = new byte[][]{{2, 1, 2}, {2, 1, 2}, {2, 1, 2}, {2}, {2, 1, 2}, {1, 1}, {2, 2, 1, 2}, {2, 2, 1}, {2, 1, 2}};
        // Twenty-seven rows in the same 1-or-2 form as scriptArgSizes, each holding one to five
        // entries.
        dialogArgSizes = new byte[][]{{2, 2, 2, 1}, {2, 2, 2, 1}, {1, 2, 2, 1}, {2, 2, 2, 1}, {2}, {2, 1, 1, 1, 1}, {2, 1, 2, 2},
                {1, 2, 2}, {1, 2, 2}, {1, 2, 2}, {1, 2, 1, 2, 2}, {2, 2, 1, 2}, {2, 2, 1}, {2, 1}, {1}, {2, 1, 2},
                {2, 1, 2}, {1}, {1}, {1}, {2, 2}, {2, 2, 2}, {1, 2}, {2, 2, 2}, {2}, {2, 2}, {2}};
        // The dialog position, kind and text arrays all have 100 slots, and the choice arrays all
        // have 50. Any index that is in range for one array of a group is in range for the whole
        // group, so change their sizes together.
        dialogPosX = new short[100];
        dialogPosY = new short[100];
        choicePosX = new short[50];
        choicePosY = new short[50];
        dialogKinds = new byte[100];
        choiceKinds = new byte[50];
        dialogTexts = new String[100];
        colorPalette = new int[]{255, 255, 65280, 16711680, 16777215};
        // Copies the three GameTables font references as they stand when this initializer runs.
        // Reading those static fields first runs GameTables' own class initialization if it has
        // not happened yet. Fonts assigned there later do not reach this array.
        fontTable = new Font[]{GameTables.boldFont, GameTables.boldSmallFont, GameTables.largeBoldFont};
        int[] fontIdsA = new int[3];
        fontIdsA[1] = 1;
        fontIdsA[2] = 2;
        int[] fontIdsB = new int[3];
        fontIdsB[1] = 1;
        fontIdsB[2] = 2;
        int[] fontIdsC = new int[3];
        fontIdsC[1] = 1;
        fontIdsC[2] = 2;
        String[] dialogCharEscapes = {"/N", "/C", "/F", "/A", "/S", "/B", "/R"};
        actorCache = new Hashtable<>();
        rmsRecordId = 0;
        dirty = false;
        shakeStep = 0;
        extraBytes = new byte[6];
        blinkOn = false;
        shakeActive = false;
        autoSave = false;
        touchControlsEnabled = false;
        itemIds = null;
        imageId = -1;
        fontSize = 8;
        overlay = null;
        // Nineteen entries, the same length as pulseCount. Indices 2 to 10 hold values rising in
        // pairs from 1 to 5, the even indices 12 to 18 hold 1, and all other entries stay 0.
        int[] sortIndex = new int[19];
        sortIndex[2] = 1;
        sortIndex[3] = 1;
        sortIndex[4] = 2;
        sortIndex[5] = 3;
        sortIndex[6] = 3;
        sortIndex[7] = 4;
        sortIndex[8] = 4;
        sortIndex[9] = 5;
        sortIndex[10] = 5;
        sortIndex[12] = 1;
        sortIndex[14] = 1;
        sortIndex[16] = 1;
        sortIndex[18] = 1;
        slotSortIndex = sortIndex;
        brightness = 0;
        aboutFlag = false;
        // In MIDP, Font.getFont(0, 0, 8) asks for the system face, plain style and small size.
        // fontSize below holds the same 8.
        defaultFont = Font.getFont(0, 0, 8);
        smsConnection = null;
        messageOffset = 0;
        // Matches the 176 width of the screenPolyX rectangle above.
        messageWidth = 176;
        messageText = "";
        messageSpeed = 0;
        messageDuration = 3;
        scrollStep = 0;
        scrollTicks = 0;
        messagePending = false;
        aboutUrl = null;
    }

    /**
     * The byte is widened to int with sign extension before the AND. For example, flag 4 tests bit
     * 2 alone, but a negative byte such as -128 becomes 0xFFFFFF80 and matches any set bit from
     * bit 7 upward.
     */
    static boolean hasFlag(byte flag) {
        if ((flagBits & flag) != 0) {
            return true;
        }
        return false;
    }

    public GameState() {
        loadStrings();
        Constants.init();
        // running is already true before the worker thread exists, and the three state fields
        // start at -1 before setState(0) is called.
        running = true;
        nextState = -1;
        curScene = -1;
        lastState = -1;
        loadConfig();
        loadQuestVars();
        GameData.init();
        setState(0);
        // Started last, after every setup call and setState(0) have returned on the constructing
        // thread. The new thread executes this object's run method.
        new Thread(this).start();
    }

    // Moves the menu cursor with wrap-around; in state 2 the entry at index 1 is skipped while hasSaveData is false.
    private static boolean navigateMenu(int itemCount) {
        // Key 5 is checked before key 10. If both register in the same frame, only the
        // decrementing move happens and key 10 is ignored.
        if (KeyInput.wasPressed(5)) {
            // Without save data, stepping from 2 back to 1 here makes the decrement below land on
            // 0. So index 1 is jumped and the cursor moves from 2 to 0.
            if (curScene == 2 && !hasSaveData && menuCursor == 2) {
                menuCursor--;
            }
            // From 0 the cursor wraps to itemCount - 1, so with six items 0 becomes 5. Otherwise
            // it drops by one.
            menuCursor = menuCursor == 0 ? itemCount - 1 : --menuCursor;
            // Only this branch returns true. The key-10 branch below also moves the cursor, but it
            // still falls through and returns false.
            return true;
        }
        if (KeyInput.wasPressed(10)) {
            // Mirrors the skip above: from 0 the cursor is bumped to 1, so the increment below
            // lands on 2 and index 1 is passed over.
            if (curScene == 2 && !hasSaveData && menuCursor == 0) {
                menuCursor++;
            }
            // From the last item the cursor wraps to 0, so with six items 5 becomes 0. Otherwise
            // it rises by one.
            menuCursor = menuCursor == itemCount - 1 ? 0 : ++menuCursor;
        }
        // Reached when neither key registered, or after a key-10 move, so callers cannot tell a
        // key-10 move from no input by the return value.
        return false;
    }
}
