/*
 * Holds the game's shared state as static fields on a full-screen Nokia canvas that also runs its
 * own thread. The static initializer sizes the actor, drop, dialog and effect tables and fills in
 * menu labels, border polygons, and font and colour tables before any instance exists. The
 * constructor makes its setup calls in a fixed order, calls setState(0), and only then starts a
 * thread that runs this object's run method. hasFlag tests bits of sceneFlags, and moveMenuCursor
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
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.TextMessage;
import unnamed.BossAi;
import unnamed.ChaserEnemy;
import unnamed.EliteEnemy;
import unnamed.EnemyShooter;
import unnamed.FrameTables;
import unnamed.GameUtil;
import unnamed.IdleEnemy;
import unnamed.IntroScene;
import unnamed.ItemPickup;
import unnamed.Launcher;
import unnamed.MainScreen;
import unnamed.MoneyDrop;
import unnamed.PatrolMover;
import unnamed.PhaseTimer;
import unnamed.ProximityTrigger;
import unnamed.RegionEnterTrigger;
import unnamed.RegionLeaveTrigger;
import unnamed.RewardGiver;
import unnamed.ShooterEnemy;
import unnamed.TimedTrigger;
import unnamed.WanderChase;
import unnamed.XConnection;

/**
 * Almost every field is static, so all instances share one set of game state; only restartMusic
 * and hiddenInPlay belong to an instance. Implementing Runnable lets the constructor hand this
 * object to a new Thread.
 */
public final class GameState extends FullCanvas implements Runnable {
    /**
     * When non-null, updateActors ticks this actor instead of player.
     */
    // Actor the camera follows; null follows the player
    private static Actor activeActor;
    /**
     * drawWrappedText draws straight onto this, so it must be set before that method runs.
     */
    private static Graphics screenGraphics;
    private static DirectGraphics directGraphics;
    private static String[] colorNames = {"red", "yellow"};
    /**
     * exitGame only clears this when it is set; the MIDlet is destroyed only by a call made while
     * it is already false.
     */
    /**
     * The run loop keeps going while this is true; once it is false the loop ends and exitGame is
     * called.
     */
    private static boolean running;
    /**
     * The scene now shown. setState's first switch reads it to decide what to release, and only
     * then overwrites it with the new id.
     */
    protected static int curScene;
    /**
     * State that handleSelection returns to when key code 8192 is pressed.
     */
    /**
     * The scene left by the latest setState. Scene 4 compares it with 13 to decide whether KeyInput
     * is reinitialised.
     */
    private static int lastState;
    private static int nextState;
    /**
     * Stays -1 until enterMap first records the map being left.
     */
    /**
     * Reset to -1 each time scene 2 is entered.
     */
    private static int lastMapId = -1;
    /**
     * Compared with a teleport's target map, and packed into cache keys and task flag values.
     */
    public static int currentMapId = 0;
    private static Image logoImage;
    public static Image digitsImage;
    public static Image borderImage;
    private static int sceneTimer;
    /**
     * Created lazily the first time scene 1 is entered and never cleared by setState.
     */
    private static AudioPlayer audioPlayer;
    public static boolean soundOn;
    private static boolean keyLocked;
    private static int configLevel;
    private static int mapPlayTicks;
    public static Player player;
    private static int actorIndex = 0;
    /**
     * One byte per link entry from loadConfig, parallel to roleSpriteIds, roleTypes, linkType and linkFlag;
     * all five arrays have linkCount entries.
     */
    static byte roleFlags[];
    /**
     * Number of role records that initWorld loads into actorSlots and actorMasks.
     */
    private static int actorCount;
    /**
     * Indexed by actorRecordStarts[actorId] plus an offset. Offset 0 holds the type used to pick the
     * actor class, and bit value 2 at offset 2 blocks unforced activation.
     */
    /**
     * Flat array of shorts for all actors of a scene; actor i's data runs from
     * actorRecords[actorRecordStarts[i]] up to just before actorRecords[actorRecordStarts[i + 1]].
     */
    public static short[] actorRecords;
    public static short[] actorRecordStarts;
    /**
     * Index into actors for each actor entry, or negative while that entry has no live actor.
     */
    /**
     * Maps an actor id to its pool slot; a negative value means the actor is not active.
     */
    /**
     * One entry per scene actor; resetScene treats a negative entry as having no object in actors.
     */
    public static short[] actorSlots;
    /**
     * One value per role, produced by applyScriptData from that role's loaded data.
     */
    private static long[] actorMasks;
    /**
     * Next-index links of the live actor list; a negative index ends it.
     */
    /**
     * Together with slotPrev forms a doubly linked free list over the 80 slots, with -1
     * marking both ends.
     */
    /**
     * Shared link arrays for two lists. Each slot sits either on the free list headed by
     * firstFreeIndex or on the active list headed by firstActorIndex, never on both. -1 ends a list,
     * and a list head always has slotPrev -1.
     */
    /**
     * slotNext links actor indices into a list that starts at firstActorIndex and ends at a negative
     * value; advanceScene walks it.
     */
    public static int[] slotNext;
    private static int[] slotPrev;
    public static int firstActorIndex;
    /**
     * Reset to 0 by initWorld.
     */
    private static int firstFreeIndex;
    /**
     * Depth-ordered links, rebuilt from scratch on every paintWorld call.
     */
    private static int[] sortedNext;
    /**
     * Reused as the traversal cursor by both paintWorld and updateActors, so it holds no count
     * between calls.
     */
    public static int actorCursor;
    /**
     * The actor table has a fixed 80 slots. The static initializer allocates slotNext, slotPrev
     * and sortedNext with the same length, so any index that is valid in one of them is valid in
     * actors too.
     */
    /**
     * Fixed pool of 80 slots; when initWorld sees flag 1 it fills every slot with a new BaseScreen
     * and puts the player in slot 0.
     */
    /**
     * Pool shells are reused. A slot going back to the free list keeps its object, and the slot
     * index from either list indexes this array.
     */
    /**
     * Fixed table of 80 actors; actorSlots values index into it.
     */
    /**
     * Fixed pool of 80 actor slots; actorSlots maps an actor id to an index here and holds -1 when
     * that id has no slot, and slotNext links the indexes walked from firstActorIndex until a
     * negative index ends the chain.
     */
    public static Actor[] actors = new Actor[80];
    /**
     * Set by initWorld and passed to TileMap.refresh as its last argument.
     */
    /**
     * One-shot flag: updateView passes it to TileMap.refresh once and then clears it.
     */
    private static boolean forceTileRefresh;
    static boolean vibrateEnabled;
    static byte difficulty;
    public static int sceneFrame;
    public static Image numImage;
    public static Image num1Image;
    private static final String[][] helpText;
    private static int introStep;
    private static int blinkCounter;
    private static boolean hasSaveData;
    private static int[] secretKeyMasks;
    private static int secretKeyIndex;
    private static boolean secretToggled;
    private static int menuCursor;
    private static String[] menuItems;
    static final String[] shopLabels;
    private static int menuAnimIndex;
    private static int menuAnimFrame;
    private static int menuFrameDuration;
    private static int menuFrameTick;
    private static byte cacheMode;
    private static Image loadingImage;
    private static int loadingX;
    private static int loadingY;
    private static int loadingWidth;
    private static int loadingHeight;
    private static Image hudLeftImage;
    private static Image ui5Image;
    private static Image ui2Image;
    private static Image numbers;
    private static Image softKeyRightImage;
    private static Image softKeyLeftImage;
    private static Image stockIcon;
    private static int[] popupTimers;
    public static String[] popupTexts;
    private static int lostTextX;
    private static int lostTextY;
    public static byte nextMapId;
    // number of 12-line pages of the wrapped text
    private static int pageCount;
    // current 12-line page of the wrapped text
    private static int pageIndex;
    // Pending role actions, 7 entries per record:
    // role, original action, action, repeat count, mode, delay, action
    private static Vector roleActionQueue;
    // Script pause, counted down once per frame
    private static int scriptPause;
    /**
     * Set by conduct 23 as the script speed shifted left by 8, so it shares the fixed-point scale
     * of the camera targets.
     */
    private static int panSpeed;
    private static int panStepX;
    private static int panStepY;
    /**
     * Camera pan target in pixels shifted left by 8; a tile maps to its centre, so tile 3 gives
     * (3*16+8)<<8 = 14336.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraCenterX;
    private static int cameraCenterY;
    private static int barStopEdge;
    private static int barDoneEdge;
    private static int barDirection;
    private static int barHeight;
    private static int barWidth;
    private static int barFillHeight;
    private static int barFillWidth;
    private static boolean barScreenSpace;
    private static int barX;
    private static int barY;
    private static int barStepX;
    private static int barStepY;
    private static int barColor;
    private static boolean barActive;
    private static boolean barFinished;
    /**
     * The type used when activateActor gets a negative id together with force; it is reset to -1
     * after any activation that reaches the type switch.
     */
    public static int pendingActorType;
    /**
     * camX and camY are the focus point, and viewX and viewY are the top-left of the 176 by
     * 220 view. The instant branch of moveCamera keeps camX equal to viewX + 88 and camY equal
     * to viewY + 110.
     */
    public static int camX;
    public static int camY;
    public static int viewX;
    public static int viewY;
    /**
     * Holds left, top, right and bottom of the current view, rewritten by every moveCamera call;
     * computeTileMask expects this same layout.
     */
    public static short[] viewBounds;
    /**
     * -1 in curGroup and curFrame means no scene group is running; advanceScene starts a group when
     * curFrame is negative.
     */
    static int curGroup;
    static int curFrame;
    static int frameCounter;
    private static int groupCount;
    /**
     * Filled together by loadGroups: for group i, groupLengths[i] is how many frames it plays,
     * groupRoleIds[i][j] are the ids it activates, and groupTracks[i][j] holds 9-byte records.
     */
    private static short groupLengths[];
    private static byte groupSizes[];
    private static short groupRoleIds[][];
    static byte[][][] groupTracks;
    static int groupActorId;
    static Actor groupActor;
    static String dialogLines[];
    static boolean scenePaused;
    /**
     * Step counter of runLoadStep; only the values 1, 15, 25, 26 to 79, 85 and 90 do work.
     */
    /**
     * getLoadStep returns this value unchanged.
     */
    private static int loadStep;
    private static int loadProgress;
    private static int mapCount;
    /**
     * Byte offsets into scenes.bin, one per scene plus a closing entry, read from config.bin.
     */
    private static int sceneOffsets[];
    private static int publicAnimId;
    private static int animCount;
    public static short tileCellCount;
    private static short spriteCellCount;
    /**
     * Per map index, the list of animation set ids that map needs; it drives which sets are loaded
     * and released.
     */
    private static short mapAnimSets[][];
    private static int linkCount;
    static short[] roleSpriteIds;
    static short[] roleTypes;
    static byte linkType[];
    private static byte linkFlag[];
    private static int keyTableId;
    private static int keyTable[][];
    /**
     * Bitset over set ids with 64 ids per long, so id s sits in word s / 64 at bit s % 64.
     */
    private static long animMask[];
    private static DataInputStream animStream;
    /**
     * Holds setsCount + 1 offsets, so the byte size of set i is animOffsets[i + 1] -
     * animOffsets[i].
     */
    private static int animOffsets[];
    private static int animCursor;
    /**
     * Bitsets over the spriteCellCount cells: loadedCells are loaded cells, wantedCells are cells wanted by the
     * new map, cellsToFree are cells to free and cellsToRead are cells to read.
     */
    private static long[] loadedCells;
    private static long[] wantedCells;
    private static long[] cellsToFree;
    private static long[] cellsToRead;
    private static int sceneFlags;
    private static short[] mapEntryActorRecords;
    private static int[] mapEntryStats;
    /**
     * Unlike the static fields, these two are set again for each new GameState, while everything
     * static keeps its value across instances.
     */
    private boolean restartMusic = false;
    private boolean hiddenInPlay = false;
    /**
     * Five ints per queued line: color, x1, y1, x2, y2, in world coordinates.
     */
    private static int[] lineBuffer;
    private static int lineCount;
    private static int wipeTicks;
    private static byte wipeDirection;
    private static byte fadeDir;
    private static int fadeStep;
    public static int curtainFrame;
    private static int curtainMode;
    private static int curtainTopStart;
    private static int curtainBottomStart;
    private static int[] borderX;
    private static int[] borderY;
    private static int[] innerBorderX;
    private static int[] innerBorderY;
    private static int fadeAlpha;
    private static boolean flashRising;
    private static int[] screenPolyX;
    private static int[] screenPolyY;
    private static int pulseCount;
    /**
     * Each index enables one overlay in paintWorld while its value is above zero.
     */
    /**
     * drawDialog reads only index 5, and draws snow while it is above zero.
     */
    private static int[] counters;
    /**
     * Zeroed only when initWorld runs with flag 1.
     */
    /**
     * Effect switches indexed 0 to 18; setEffectSwitch drops any write outside that range.
     */
    private static int[] effectSwitches;
    public static int[] slotCounts;
    private static int alarmTimer;
    private static int countdown;
    /**
     * Number of drops; the four drop arrays are parallel and must each hold at least this many
     * entries.
     */
    private static int dropCapacity;
    private static int[] dropX;
    private static int[] dropY;
    private static int[] dropSpeed;
    private static int[] dropLength;
    private static byte[] dropKind;
    /**
     * Shared sideways drift for drops, always -1 or 1 once picked in drawSnow.
     */
    private static int dropDrift;
    /**
     * Frames left before drawSnow picks a new shared drift; it is reset to flashBase plus a value
     * from -7 to 7.
     */
    private static int driftCountdown;
    /**
     * False until the first drawSnow call seeds the drops; that call draws nothing.
     */
    private static boolean dropsInit;
    /**
     * When false, drops are drawn in place without moving or changing drift.
     */
    private static boolean dropsActive;
    private static boolean showHud;
    private static int flashBase;
    private static int rainLengthBase;
    private static int rainDriftDelay;
    private static int rainDropCount;
    /**
     * How many inset steps an opening or closing effect advances per frame; the pulsing state
     * forces it to 3.
     */
    private static int effectStep;
    private static int effectCount;
    /**
     * Slot claimed by the last showDialog call, or -1 when none was free; showDialog does nothing
     * unless this is -1.
     */
    static int activeEffect;
    /**
     * Set once a slot has been drawn in the shown state on more than three frames; any opening,
     * closing or pulsing slot clears it.
     */
    private static boolean effectDone;
    /**
     * Each row is one effect: [0] state, [1..4] x, y, width, height, [5] color, [6] and [7]
     * horizontal and vertical inset counters, [8] pulse phase.
     */
    static int[][] effectSlots;
    private static int effectFrames;
    public static String[] textLines;
    private static int dialogX;
    private static int dialogTop;
    private static int dialogWidth;
    private static int dialogTimer;
    private static boolean fadeUp;
    private static int flashAlphaStep;
    /**
     * Byte width of each argument, indexed by condition id and then by argument position, so
     * readScriptArg knows how far to move the cursor.
     */
    private static final byte[][] conditionArgSizes;
    private static final byte[][] conductArgSizes;
    /**
     * System variables written by conduct 16; adding wraps at short range, so 32767 + 1 becomes
     * -32768.
     */
    private static short[] systemVars;
    private static short[] mapEntrySystemVars;
    /**
     * Task values written by conduct 15, either added to or replaced.
     */
    /**
     * Script flag variables read by condition type 0; startNewGame clears the first 50 of
     * them.
     */
    private static short[] taskValues;
    /**
     * When a task is set to 1, stores currentMapId << 10 | roleId of the script's role; map 3 and
     * role 5 give 3077.
     */
    private static short[] taskSetters;
    // entries of systemVars flagged with 1 are saved and loaded
    private static byte[] systemVarKinds;
    private static byte[] itemRarity;
    private static String[] itemLabels;
    private static byte[][][] conditionTables;
    private static byte[][][] conductTables;
    private static String[] dialogTexts;
    private static short[][] dialogSignTable;
    private static byte[][] conditions;
    private static byte[][] conducts;
    /**
     * State restored when the script ends; a saved 3 is turned into 4 first.
     */
    private static byte scriptReturnState;
    /**
     * Actor whose script is running; conduct 15 reads its roleId, so it must be set while a script
     * runs.
     */
    private static Actor conductRole;
    /**
     * Bytecode of the running script, read at scriptIndex; both are dropped at script end.
     */
    /**
     * Action bytes of the script now running; scriptIndex is the read cursor into them and
     * scriptByte holds the byte just read.
     */
    private static byte[] scriptBytes;
    /**
     * Incremented before each conduct is read, so it counts conducts already started.
     */
    private static int conductIndex;
    private static int scriptIndex;
    /**
     * Number of conducts in the current script; the loop stops once conductIndex reaches it.
     */
    private static int conductCount;
    private static final int[] colorPalette;
    private static final Font[] fontTable;
    /**
     * Dialog parameters filled by conduct 10 before it switches to state 5.
     */
    private static short dialogId;
    private static short dialogActorId;
    private static short dayTime;
    /**
     * Stored one less than the script argument, so an argument of 1 becomes 0.
     */
    private static short dialogFace;
    private static short dialogTextIndex;
    private static Actor speakerActor;
    private static String dialogString;
    private static int dialogSignCount;
    private static short[] dialogSigns;
    private static int textColor;
    private static int lastTextColor;
    private static int dialogStartPos;
    private static int caretPos;
    /**
     * For dialog id 2 this is a private copy, so that row 0 column 2 can be adjusted without
     * changing the frames GameMenu returns.
     */
    private static int[][] dialogBoxes;
    private static int autoAdvanceTicks;
    private static int dialogOptionCount;
    private static int dialogChoice;
    /**
     * Start offset of each dialog option within dialogString, followed by one extra entry equal to
     * the string length that closes the last option.
     */
    private static int[] dialogOffsets;
    private static boolean dialogOptionsEnabled;
    private static short[][] animFrames;
    private static int teleportX;
    private static int teleportY;
    private static int teleportDirection;
    private static boolean teleportPending;
    /**
     * Snapshots of actor and tile state, keyed by the decimal string of a packed int built in
     * storeCacheEntry.
     */
    /**
     * Keys are decimal strings of a packed int and values are short arrays. saveGame writes every
     * entry, and loadGame unpacks each key and passes it to storeCacheEntry.
     */
    private static Hashtable actorCache;
    private static int shakeAmount;
    private static int shakeSteps;
    /**
     * This is the first int of the game record, so it is restored by loadGame rather than by
     * loadSettings.
     */
    private static int savedMapId;
    /**
     * In the default dialogState branch, true shows the prize-choice list.
     */
    private static boolean autoSave;
    private static int returnTarget;
    /**
     * Saved as an int length followed by that many bytes, after the four settings flags; it must
     * be non-null when saveSettings runs.
     */
    private static byte[] extraBytes;
    private static byte[] aboutBytes;
    private static boolean altFlag1;
    private static boolean altFlag2;
    private static boolean dirty;
    public static boolean debugMode;
    private static int[] pendingArgs;
    // 0, 1, 2: already purchased double experience, auto HP recovery, auto MP recovery;
    // other values show the prize choice or the purchase result
    public static int dialogState;
    /**
     * drawDialog uses this as the number of prize entries it lists.
     */
    private static int fontSize;
    /**
     * When this is set and no prize list is showing, drawDialog names this item; when it is null,
     * the plain purchase-success line is drawn instead.
     */
    private static Item pendingItem;
    private static int[] itemIds;
    public static int actionCode;
    private static boolean purchaseDone;
    private static Font defaultFont;
    /**
     * Holds the cached wrapped lines for drawWrappedText; a new text is only wrapped after this is
     * reset to null.
     */
    private static String[] ruleNames;
    /**
     * Each entry is encodedB[j] combined with encodedC[j] by xorString.
     */
    private static String[] encodedA;
    private static String[] encodedB;
    private static String[] encodedC;
    private static String[] contents;
    private static int[] countValues;
    private static String[] achievementNames;
    private static String[] aboutTexts;
    private static boolean aboutFlag;
    private static MessageConnection smsConnection;
    private static int hintIndex;
    private static int messageX;
    private static String messageText;
    private static int messagePasses;
    private static int scrollStep;
    private static int messagePassLimit;
    /**
     * showMessage stores duration*1000/70 here.
     */
    private static int messageDuration;
    /**
     * While this is true, showMessage ignores new messages.
     */
    private static boolean messageActive;
    /**
     * Taken from the second about string; openAboutUrl passes it to platformRequest.
     */
    private static String aboutUrl;

    /**
     * The scene a save point (IdleEnemy) opens when the player touches it: 18 asks whether to
     * save.
     */
    public static int nextMode = 18;

    static {
        // All three arrays are sized 80 to match actors, so resizing actors means resizing these
        // as well, or shared indices will run past the shorter arrays.
        slotNext = new int[80];
        slotPrev = new int[80];
        sortedNext = new int[80];
        forceTileRefresh = true;
        vibrateEnabled = true;
        difficulty = -1;
        helpText = new String[][]{{"\u9700\u8981\u58f0\u97f3\u5417\uff1f"}};
        hasSaveData = false;
        secretKeyMasks = new int[]{256, 512, 256, 512};
        secretToggled = false;
        int[] menuIds = new int[5];
        menuIds[1] = 1;
        menuIds[2] = 2;
        menuIds[3] = 3;
        menuIds[4] = 6;
        // Six labels. moveMenuCursor cannot land on index 1 in state 2 while hasSaveData is false,
        // because it jumps straight between indices 0 and 2.
        menuItems = new String[]{"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u7cbe\u5f69", "\u5e2e\u52a9",
                "\u5173\u4e8e", "\u9000\u51fa"};
        shopLabels = new String[]{"\u5546\u5e97", "\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u7ecf\u9a8c",
                "\u7ee7\u7eed\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        menuAnimIndex = 0;
        menuAnimFrame = 0;
        menuFrameDuration = 0;
        menuFrameTick = 0;
        loadingImage = null;
        popupTimers = new int[10];
        popupTexts = new String[10];
        lostTextX = 0;
        lostTextY = 0;
        pageIndex = 0;
        roleActionQueue = new Vector<>();
        new Vector<>();
        panSpeed = 1280;
        pendingActorType = -1;
        // 88 and 110 are half of 176 and 220, the width and height of the screenPolyX/screenPolyY
        // rectangle built below, so together they give that rectangle's midpoint.
        camX = 88;
        camY = 110;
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
        transformAngles[1] = DirectGraphics.ROTATE_90;
        transformAngles[2] = DirectGraphics.ROTATE_180;
        transformAngles[3] = DirectGraphics.ROTATE_270;
        transformAngles[4] = DirectGraphics.FLIP_HORIZONTAL;
        transformAngles[5] = DirectGraphics.FLIP_VERTICAL;
        transformAngles[6] = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
        transformAngles[7] = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
        mapEntryActorRecords = new short[4000];
        mapEntryStats = new int[37];
        lineBuffer = new int[30];
        wipeTicks = -1;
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
        flashRising = true;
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
        effectSwitches = new int[19];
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
        rainLengthBase = 3;
        rainDriftDelay = 20;
        rainDropCount = 30;
        effectStep = 1;
        effectCount = 4;
        activeEffect = -1;
        effectDone = false;
        // The row count comes from effectCount, so effectCount has to be assigned first. With 4,
        // this gives four zero-filled rows of nine ints each.
        effectSlots = new int[effectCount][9];
        new Vector<>(1);
        dialogTimer = -1;
        fadeUp = false;
        flashAlphaStep = 1;
        // Nine rows whose entries are all 1 or 2, and the rows have different lengths. Rows are
        // picked by position, so inserting a row shifts the index of every row after it.
        conditionArgSizes = new byte[][]{{2, 1, 2}, {2, 1, 2}, {2, 1, 2}, {2}, {2, 1, 2}, {1, 1}, {2, 2, 1, 2}, {2, 2, 1}, {2, 1, 2}};
        // Twenty-seven rows in the same 1-or-2 form as conditionArgSizes, each holding one to five
        // entries.
        conductArgSizes = new byte[][]{{2, 2, 2, 1}, {2, 2, 2, 1}, {1, 2, 2, 1}, {2, 2, 2, 1}, {2}, {2, 1, 1, 1, 1}, {2, 1, 2, 2},
                {1, 2, 2}, {1, 2, 2}, {1, 2, 2}, {1, 2, 1, 2, 2}, {2, 2, 1, 2}, {2, 2, 1}, {2, 1}, {1}, {2, 1, 2},
                {2, 1, 2}, {1}, {1}, {1}, {2, 2}, {2, 2, 2}, {1, 2}, {2, 2, 2}, {2}, {2, 2}, {2}};
        // The dialog position, kind and text arrays all have 100 slots, and the choice arrays all
        // have 50. Any index that is in range for one array of a group is in range for the whole
        // group, so change their sizes together.
        systemVars = new short[100];
        mapEntrySystemVars = new short[100];
        taskValues = new short[50];
        taskSetters = new short[50];
        systemVarKinds = new byte[100];
        itemRarity = new byte[50];
        itemLabels = new String[100];
        colorPalette = new int[]{255, 255, 65280, 16711680, 16777215};
        // Copies the three GameTables font references as they stand when this initializer runs.
        // Reading those static fields first runs GameTables' own class initialization if it has
        // not happened yet. Fonts assigned there later do not reach this array.
        fontTable = new Font[]{GameTables.boldFont, GameTables.mediumBoldFont, GameTables.largeBoldFont};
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
        savedMapId = 0;
        autoSave = false;
        returnTarget = 0;
        extraBytes = new byte[6];
        altFlag1 = false;
        altFlag2 = false;
        dirty = false;
        debugMode = false;
        pendingArgs = null;
        dialogState = -1;
        fontSize = 8;
        pendingItem = null;
        // Nineteen entries, the same length as effectSwitches. Indices 2 to 10 hold values rising in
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
        itemIds = sortIndex;
        actionCode = 0;
        purchaseDone = false;
        // In MIDP, Font.getFont(0, 0, 8) asks for the system face, plain style and small size.
        // fontSize below holds the same 8.
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smsConnection = null;
        hintIndex = 0;
        // Matches the 176 width of the screenPolyX rectangle above.
        messageX = 176;
        messageText = "";
        messagePasses = 0;
        scrollStep = 3;
        messagePassLimit = 0;
        messageDuration = 0;
        messageActive = false;
        aboutUrl = null;
    }

    /**
     * The byte is widened to int with sign extension before the AND. For example, flag 4 tests bit
     * 2 alone, but a negative byte such as -128 becomes 0xFFFFFF80 and matches any set bit from
     * bit 7 upward.
     */
    static boolean hasFlag(byte flag) {
        if ((sceneFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    public GameState() {
        loadStrings();
        // running is already true before the worker thread exists, and the three state fields
        // start at -1 before setState(0) is called.
        running = true;
        nextState = -1;
        curScene = -1;
        lastState = -1;
        loadConfig();
        loadQuestVars();
        loadSettings();
        GameData.init();
        setState(0);
        // Started last, after every setup call and setState(0) have returned on the constructing
        // thread. The new thread executes this object's run method.
        new Thread(this).start();
    }

    // Moves the menu cursor with wrap-around; in state 2 the entry at index 1 is skipped while hasSaveData is false.
    private static boolean moveMenuCursor(int itemCount) {
        // Key 5 is checked before key 10. If both register in the same frame, only the
        // decrementing move happens and key 10 is ignored.
        if (KeyInput.isPressed(5)) {
            // Without save data, stepping from 2 back to 1 here makes the decrement below land on
            // 0. So index 1 is jumped and the cursor moves from 2 to 0.
            if (curScene == 2 && !hasSaveData && menuCursor == 2) {
                menuCursor--;
            }
            // From 0 the cursor wraps to itemCount - 1, so with six items 0 becomes 5. Otherwise
            // it drops by one.
            menuCursor = menuCursor == 0 ? itemCount - 1 : --menuCursor;
            // Either key's move returns true.
            return true;
        }
        if (KeyInput.isPressed(10)) {
            // Mirrors the skip above: from 0 the cursor is bumped to 1, so the increment below
            // lands on 2 and index 1 is passed over.
            if (curScene == 2 && !hasSaveData && menuCursor == 0) {
                menuCursor++;
            }
            // From the last item the cursor wraps to 0, so with six items 5 becomes 0. Otherwise
            // it rises by one.
            menuCursor = menuCursor == itemCount - 1 ? 0 : ++menuCursor;
            return true;
        }
        // Reached when neither key registered.
        return false;
    }

    /*
     * Runs the per-frame world update and drawing for a full-screen 176x220 canvas, with all state
     * held in static fields. updateActors first spawns actors that come into view and removes those
     * that leave it, using per-actor tables. It then updates every live actor by following the list
     * that starts at firstActorIndex and is chained through slotNext. paintWorld draws the tile map,
     * the live actors in depth order, queued lines, and overlay effects, each switched on by a nonzero
     * entry in counters; paintHud then draws bars, numbers and floating texts on top. Several overlays
     * share fadeAlpha, flashRising and pulseCount, and the menu and selection handlers change state
     * on key presses.
     */
  /**
   * Draws one frame: each step paints over the previous one, so the overlays and the bar always
   * end up above the actors.
   */
  private static void paintWorld(Graphics g) {
    fillScreen(g, 0);
    // Shake alternates axes: even step counts add shakeAmount to viewX, odd ones subtract it
    // from viewY, and the shifts stay in the camera after shaking ends.
    if (shakeSteps > 0) {
      if ((shakeSteps & 1) == 0) {
        viewX += shakeAmount;
      } else {
        viewY -= shakeAmount;
      }
      shakeSteps--;
    }
    TileMap.paint(screenGraphics, viewX, viewY);
    // build a list of visible actors sorted by depth
    int sortedHead = -1;
    // Insertion sort of eligible actors (depth >= 0 and the flag mask set) into the sortedNext
    // list; inserting depth 3 into 1,5 stops the cursor at 5, so links become 1 -> 3 -> 5, and an
    // actor is placed before existing equal-depth ones.
    for (int index = firstActorIndex; index >= 0; index = slotNext[index]) {
      int depth;
      if ((depth = actors[index].depth) >= 0 && actors[index].hasFlag(-2147483640)) {
        int cursor = sortedHead;
        int previous = -1;
        for (; cursor >= 0 && actors[cursor].depth < depth; cursor = sortedNext[cursor]) {
          previous = cursor;
        }
        if (previous < 0) {
          sortedHead = index;
        } else {
          sortedNext[previous] = index;
        }
        sortedNext[index] = cursor;
      }
    }
    actorCursor = sortedHead;
    while (actorCursor >= 0) {
      actors[actorCursor].render(g);
      actorCursor = sortedNext[actorCursor];
    }
    // queued lines: color, x1, y1, x2, y2
    while (lineCount > 0) {
      lineCount--;
      screenGraphics.setClip(0, 0, 176, 220);
      screenGraphics.setColor(lineBuffer[lineCount * 5]);
      screenGraphics.drawLine(lineBuffer[lineCount * 5 + 1] - viewX,
          lineBuffer[lineCount * 5 + 2] - viewY, lineBuffer[lineCount * 5 + 3] - viewX,
          lineBuffer[lineCount * 5 + 4] - viewY);
    }
    if (countdown > 0) {
      countdown--;
      if (countdown == 0) {
        countdown = 0;
      }
    }
    // When alarmTimer reaches zero the effect is ended through setEffectSwitch, and the early return
    // skips every later overlay and the bar for this frame.
    if (counters[0] > 0) {
      alarmTimer--;
      if (alarmTimer == 0) {
        setEffectSwitch(0, 0);
        return;
      }
      if (sceneFrame >= 11) {
        // A step of 51 reaches exactly 255 or 0 after five frames (0, 51, ... 255) when fadeAlpha
        // starts at a multiple of 51, which the equality test needs to flip direction.
        if (flashRising) {
          fadeAlpha += 51;
        } else {
          fadeAlpha -= 51;
        }
        if (fadeAlpha == 255 || fadeAlpha == 0) {
          flashRising = !flashRising;
        }
        // Alpha goes in the top byte over pure red, as DirectGraphics ARGB colors expect.
        int color = (fadeAlpha << 24) | 16711680;
        screenGraphics.setClip(0, 0, 176, 220);
        directGraphics.drawPolygon(borderX, 0, borderY, 0, 4, color);
        directGraphics.drawPolygon(innerBorderX, 0, innerBorderY, 0, 4, color);
      }
    }
    if (counters[2] > 0) {
      wipeTicks++;
      // The wipe runs while sceneFrame is 0..10; outside that range it switches itself off.
      if (sceneFrame < 0 || sceneFrame >= 11) {
        setEffectSwitch(0, 2);
        wipeDirection = -1;
      } else {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        // Each of the eight 22-pixel columns gets a black stripe twice stripeWidth wide: with
        // wipeDirection 0, sceneFrame 0 gives 22 pixels (full cover) and sceneFrame 10 gives 2
        // pixels, while the other direction grows instead.
        int stripeWidth = wipeDirection == 0 ? 11 - sceneFrame : sceneFrame;
        for (int column = 0; column < 8; column++) {
          screenGraphics.fillRect(column * 22, 0, stripeWidth << 1, 220);
        }
      }
    }
    if (counters[5] > 0) {
      drawSnow(g);
    }
    if (counters[6] > 0) {
      Random random = new Random();
      // The first frame after enabling only sets the particles up and draws nothing; X positions
      // are spaced 8 pixels apart.
      if (!dropsInit) {
        for (int index = 0; index < rainDropCount; index++) {
          dropX[index] = index << 3;
          // Random.nextInt() may be negative, so this offset runs from -217 to 217 pixels around
          // viewY, and kind ranges -5..5 with only 0 giving the short streak.
          dropY[index] = random.nextInt() % 100 * 220 / 100 + viewY;
          dropSpeed[index] = flashBase + random.nextInt() % 6;
          dropLength[index] = Math.abs(rainLengthBase + random.nextInt() % 5);
          dropKind[index] = (byte) (random.nextInt() % 6);
        }
        dropsInit = true;
      } else {
        g.setColor(167, 167, 167);
        if (dropsActive && driftCountdown <= 1) {
          driftCountdown = rainDriftDelay + random.nextInt() % 80;
          dropDrift = Math.abs(random.nextInt() % 5);
        }
        for (int index = 0; index < rainDropCount; index++) {
          if (dropsActive) {
            if (dropKind[index] == 0) {
              dropY[index] += 5;
              dropX[index] -= 3;
            } else {
              dropY[index] += 7;
              dropX[index] -= 5;
            }
            // wrap around the visible screen
            dropY[index] = (dropY[index] - viewY + 220) % 220 + viewY;
            dropX[index] = (dropX[index] - viewX + 176) % 176 + viewX;
            // The roll ranges -9..9; size grows only on 9, shrinks on any roll below 2, then is
            // clamped.
            int roll;
            if ((roll = random.nextInt() % 10) > 8) {
              dropLength[index]++;
            }
            if (roll < 2) {
              dropLength[index]--;
            }
            if (dropLength[index] < 0) {
              dropLength[index] = 0;
            }
            if (dropLength[index] > 5) {
              dropLength[index] = 4;
            }
          }
          if (dropKind[index] == 0) {
            g.drawLine(dropX[index] - viewX, dropY[index] - viewY, dropX[index] - viewX - 1,
                dropY[index] - viewY + 1);
          } else {
            g.drawLine(dropX[index] - viewX, dropY[index] - viewY, dropX[index] - viewX - 7,
                dropY[index] - viewY + 13);
          }
        }
      }
    }
    // White flash: alpha climbs by 21 per frame and is clamped at 255 (0, 21, ... 252, then 255),
    // holds there until pulseCount passes 5, then falls by 17, and at zero it resets to rising and
    // clears effect switch 7.
    if (counters[7] > 0) {
      if (flashRising) {
        fadeAlpha += 21;
      } else {
        fadeAlpha -= 17;
      }
      if (fadeAlpha >= 255) {
        fadeAlpha = 255;
        pulseCount++;
        if (pulseCount > 5) {
          flashRising = false;
          pulseCount = 0;
        }
      }
      if (fadeAlpha <= 0) {
        flashRising = true;
        fadeAlpha = 0;
        setEffectSwitch(0, 7);
      }
      int fillColor = (fadeAlpha << 24) | 16777215;
      screenGraphics.setClip(0, 0, 176, 220);
      directGraphics.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4, fillColor);
    }
    // Same scheme in red, capped at alpha 63 (21, 42, 63) and held for three frames before fading
    // out.
    if (counters[12] > 0) {
      if (flashRising) {
        fadeAlpha += 21;
      } else {
        fadeAlpha -= 21;
      }
      if (fadeAlpha >= 63) {
        fadeAlpha = 63;
        pulseCount++;
        if (pulseCount > 2) {
          flashRising = false;
          pulseCount = 0;
        }
      }
      if (fadeAlpha <= 0) {
        flashRising = true;
        fadeAlpha = 0;
        setEffectSwitch(0, 12);
      }
      int flashColor = (fadeAlpha << 24) | 16711680;
      screenGraphics.setClip(0, 0, 176, 220);
      directGraphics.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4, flashColor);
    }
    // Curtain modes 1 and 5 count curtainFrame down to 0 and then call setCurtainMode(3), mode 2
    // counts up to 18 and calls setCurtainMode(6), mode 4 runs past 23, snaps back to 18 and calls
    // setCurtainMode(0), and mode 0 pins the frame at 0.
    if (counters[8] > 0) {
      if (curtainMode == 1) {
        curtainFrame--;
        if (curtainFrame < 0) {
          curtainFrame = 0;
          setCurtainMode(3);
        }
      } else {
        if (curtainMode == 2) {
          curtainFrame++;
          if (curtainFrame > 18) {
            curtainFrame = 18;
            setCurtainMode(6);
          }
        } else {
          if (curtainMode == 4) {
            curtainFrame++;
            if (curtainFrame > 23) {
              curtainFrame = 18;
              setCurtainMode(0);
            }
          } else {
            if (curtainMode == 5) {
              curtainFrame--;
              if (curtainFrame < 0) {
                curtainFrame = 0;
                setCurtainMode(3);
              }
            } else {
              if (curtainMode == 0) {
                curtainFrame = 0;
              }
            }
          }
        }
      }
      int frame = 0;
      int topHeight;
      int bottomHeight;
      if (curtainMode == 2 || curtainMode == 1 || curtainMode == 0) {
        frame = curtainFrame > 18 ? 18 : curtainFrame;
        // Heights interpolate linearly from the start value to 111 at frame 18; with
        // curtainTopStart 20 and frame 9, the top band is 20 + 9 * 91 / 18 = 65 pixels, and two
        // 111-pixel bands fully cover the 220-pixel screen.
        topHeight = curtainTopStart + frame * (110 - curtainTopStart + 1) / 18;
        bottomHeight = curtainBottomStart + frame * (110 - curtainBottomStart + 1) / 18;
      } else {
        if (curtainMode == 4 || curtainMode == 5) {
          frame = curtainFrame;
          // For modes 4 and 5, frame 18 gives bands of 44 and 22 pixels, and frame 23 gives 56 and
          // 28.
          topHeight = frame * 44 / 18;
          bottomHeight = frame * 22 / 18;
        } else {
          bottomHeight = 0;
          topHeight = 0;
        }
      }
      screenGraphics.setClip(0, 0, 176, 220);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 176, topHeight);
      screenGraphics.fillRect(0, 220 - bottomHeight, 176, bottomHeight);
      // The edge lines are left out only at frame 18, where the bands are fully closed.
      if (frame != 18) {
        screenGraphics.setColor(4276545);
        screenGraphics.drawLine(0, topHeight, 176, topHeight);
        screenGraphics.drawLine(0, (220 - bottomHeight) - 1, 176, (220 - bottomHeight) - 1);
        screenGraphics.setColor(6974058);
        screenGraphics.drawLine(0, topHeight + 1, 176, topHeight + 1);
        screenGraphics.drawLine(0, (220 - bottomHeight) - 2, 176, (220 - bottomHeight) - 2);
      }
    }
    if (counters[9] > 0) {
      int centerX = dialogX + dialogWidth / 2;
      int textY = dialogTop + 4;
      drawEffects(g);
      if (effectDone) {
        drawTextLines(textLines, centerX, textY, 65280, 0, Graphics.TOP | Graphics.HCENTER);
        // -1 marks a dialog not yet timed; it is then held for 50 frames, after which the effects
        // fade, activeEffect becomes -1 and clearing effect switch 9 ends the overlay.
        if (dialogTimer == -1) {
          dialogTimer = 50;
        }
        if (dialogTimer > 0) {
          dialogTimer--;
        } else {
          fadeEffects();
          activeEffect = -1;
          dialogTimer = -1;
          setEffectSwitch(0, 9);
        }
      }
    }
    if (counters[10] > 0) {
      // fadeDir 1 darkens to opaque black and stays there; any other value lightens the
      // screen and ends the effect at alpha 0.
      if (fadeDir == 1) {
        fadeAlpha += fadeStep;
        if (fadeAlpha >= 255) {
          fadeAlpha = 255;
        }
      } else {
        fadeAlpha -= fadeStep;
        if (fadeAlpha <= 0) {
          fadeAlpha = 0;
          setEffectSwitch(0, 10);
        }
      }
      int fadeColor = fadeAlpha << 24;
      screenGraphics.setClip(0, 0, 176, 220);
      directGraphics.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4, fadeColor);
    }
    // animated progress bar; the edge codes tell when it stops and when it counts as finished
    if (barActive) {
      // Direction 0 grows the fill by the step sizes and any other value shrinks it; edge codes
      // are 3 for height at its maximum, 2 for height at zero, 1 for width at its maximum and 0
      // for width at zero.
      barFillHeight += barDirection == 0 ? barStepY : -barStepY;
      barFillWidth += barDirection == 0 ? barStepX : -barStepX;
      if (barFillHeight > barHeight - 1) {
        barFillHeight = barHeight - 1;
        if (barStopEdge == 3) {
          barActive = false;
        }
        if (barDoneEdge == 3) {
          barFinished = true;
        }
      } else {
        if (barFillHeight < 0) {
          barFillHeight = 0;
          if (barStopEdge == 2) {
            barActive = false;
          }
          if (barDoneEdge == 2) {
            barFinished = true;
          }
        }
      }
      // With barWidth 50 and barStepX 4, a fill of 48 becomes 52 and is clamped to 49, hitting
      // edge 1.
      if (barFillWidth >= barWidth - 1) {
        barFillWidth = barWidth - 1;
        if (barStopEdge == 1) {
          barActive = false;
        }
        if (barDoneEdge == 1) {
          barFinished = true;
        }
      } else {
        if (barFillWidth <= 0) {
          barFillWidth = 0;
          if (barStopEdge == 0) {
            barActive = false;
          }
          if (barDoneEdge == 0) {
            barFinished = true;
          }
        }
      }
      // Coordinates are world positions shifted by the camera unless barScreenSpace is set; a bar
      // stopped this frame is still drawn once more.
      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      g.drawRect(!barScreenSpace ? barX - viewX : barX, !barScreenSpace ? barY - viewY : barY,
          barWidth, barHeight);
      g.setColor(barColor);
      // Direction 0 anchors the fill just inside the top-left corner, and the other direction
      // anchors it to the bottom-right, so the fill grows toward the top-left.
      int px = barDirection == 0 ? barX + 1 : (barX + barWidth) - barFillWidth;
      int py = barDirection == 0 ? barY + 1 : (barY + barHeight) - barFillHeight;
      g.fillRect(!barScreenSpace ? px - viewX : px, !barScreenSpace ? py - viewY : py,
          barFillWidth, barFillHeight);
    }
  }

  /**
   * Each bar is drawn as a black background and then a fill scaled as width * current / maximum;
   * for example stats[0] 30 of stats[1] 120 gives 64 * 30 / 120 = 16 pixels, so the maximum stats
   * must be nonzero.
   */
  private static void paintHud(Graphics g) {
    g.setColor(0);
    g.fillRect(55, 14, 64, 6);
    g.setColor(5439296);
    g.fillRect(55, 14, (64 * player.stats[0]) / player.stats[1], 6);
    g.setColor(0);
    g.fillRect(55, 23, 46, 5);
    g.setColor(931583);
    g.fillRect(55, 23, (46 * player.stats[2]) / player.stats[3], 5);
    g.setColor(0);
    g.fillRect(55, 31, 43, 3);
    g.setColor(15698688);
    g.fillRect(55, 31, (43 * player.stats[14]) / player.stats[7], 3);
    g.drawImage(hudLeftImage, 0, 0, 0);
    g.drawImage(ui5Image, 176, 0, Graphics.TOP | Graphics.RIGHT);
    // Values below 10 get a leading zero, so 7 is shown as 07.
    if (player.stats[16] < 10) {
      drawNumbers(g, new StringBuffer().append("0").append(player.stats[16]).toString(), numbers, 111, 29, 5, 8);
    } else {
      drawNumbers(g, new StringBuffer().append(player.stats[16]).toString(), numbers, 111, 29, 5, 8);
    }
    drawNumbers(g, new StringBuffer().append(player.stats[6]).toString(), numbers, 172, 2, 5, 8);
    g.drawImage(stockIcon, 150, 18, 0);
    // Anchor 20 is TOP|LEFT in Graphics; when stockList is null the count is shown as 0.
    drawOutlinedText(Player.stockList == null ? "0" : new StringBuffer().append(Player.stockList.size()).toString(), 161, 16, 16711935, 0, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, 176, 220);
    // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, placing the soft-key images in the bottom
    // corners.
    g.drawImage(softKeyRightImage, 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
    g.drawImage(softKeyLeftImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
    // floating texts rise for a few frames and then disappear
    for (int index = 0; index < popupTexts.length; index++) {
      if (popupTexts[index] != null) {
        popupTimers[index]++;
        // This particular text is matched by reference and anchored at Player.currentTarget; the
        // position is captured once while no anchor is stored, and positions are shifted right by
        // 8 to get pixels.
        if (popupTexts[index] == "\u4e22\u5931") {
          g.setColor(267386880);
          if (Player.currentTarget.posX > 0 && Player.currentTarget.posY > 0 && lostTextX <= 0 && lostTextY <= 0) {
            lostTextX = Player.currentTarget.posX;
            lostTextY = Player.currentTarget.posY;
          }
          g.drawString(popupTexts[index], (lostTextX >> 8) - viewX, ((lostTextY >> 8) - viewY) - (popupTimers[index] * 10), 0);
        } else {
          g.setColor(15788897);
          g.drawString(popupTexts[index], (player.posX >> 8) - viewX, ((player.posY >> 8) - viewY) - (popupTimers[index] * 10), 0);
        }
        if (popupTimers[index] > 15) {
          popupTimers[index] = 0;
          popupTexts[index] = null;
          // Clearing any popup also drops the captured anchor.
          lostTextX = 0;
          lostTextY = 0;
        }
      }
    }
  }

  /**
   * Key code 4096 switches to state 4, builds the world, loads the game, zeroes every slot of kind
   * 2 after loading, then ticks the player and moves the camera so the first frame is already
   * positioned; key code 8192 releases resources and then switches to state 2.
   */
  private static final void handleMenuInput() {
    if (KeyInput.isPressed(4096)) {
      setState(4);
      initWorld();
      loadGame();
      for (int i = 0; i < systemVars.length; i++) {
        if (systemVarKinds[i] == 2) {
          systemVars[i] = 0;
        }
      }
      player.focusCamera();
      moveCamera(false);
      // Returning here means only one of the two keys is handled in a call.
      return;
    }
    if (KeyInput.isPressed(8192)) {
      releaseResources(true);
      setState(2);
    }
  }

  public static void drawCaption(String leftText, String rightText) {
    // Both captions sit 20 pixels above the bottom font line; anchor 24 is TOP|RIGHT, so the right
    // text ends at the screen edge.
    drawOutlinedText(leftText, 0, 220 - GameTables.smallFontHeight - 20, 16777215, 0, Graphics.TOP | Graphics.LEFT);
    drawOutlinedText(rightText, 176, 220 - GameTables.smallFontHeight - 20, 16777215, 0, Graphics.TOP | Graphics.RIGHT);
  }

  /**
   * The fill always spans the full screen width, and the clip is reset to the whole screen before
   * returning.
   */
  public static void clearBand(Graphics g, int x, int top, int height) {
    g.setClip(0, top, 176, height);
    g.setColor(0);
    g.fillRect(0, top, 176, height);
    g.setClip(0, 0, 176, 220);
  }

  /**
   * Blanks a top and a bottom band of height startY, then draws three one-pixel lines in three
   * shades along each band's inner edge, the bottom set mirroring the top.
   */
  public static void drawFrame(Graphics g, int startY) {
    clearBand(g, 0, 0, startY);
    g.setColor(11387335);
    g.drawLine(0, startY + 2, 176, startY + 2);
    g.setColor(12897486);
    g.drawLine(0, startY + 1, 176, startY + 1);
    g.setColor(14279397);
    g.drawLine(0, startY, 176, startY);
    clearBand(g, 0, 220 - startY, startY);
    g.setColor(11387335);
    g.drawLine(0, 220 - startY, 176, 220 - startY);
    g.setColor(12897486);
    g.drawLine(0, (220 - startY) - 1, 176, (220 - startY) - 1);
    g.setColor(14279397);
    g.drawLine(0, (220 - startY) - 2, 176, (220 - startY) - 2);
  }

  /**
   * Key code 8192 restores lastState but does not return, so movement keys are still read; key
   * code 8 moves down to at most pageCount - 1, and key code 4 moves up to at least 0 and is
   * checked only when key code 8 is not pressed.
   */
  private static void handleSelection() {
    if (KeyInput.isPressed(8192)) {
      setState(lastState);
    }
    if (KeyInput.isPressed(8)) {
      if (pageIndex < pageCount - 1) {
        pageIndex++;
        return;
      }
    } else {
      if (KeyInput.isPressed(4) && pageIndex > 0) {
        pageIndex--;
      }
    }
  }

  private static void updateActors() {
    // viewBounds serves both as the source of the tile mask and as the rectangle that candidate
    // bounds must intersect.
    long visibleMask = computeTileMask(viewBounds);
    // spawn actors that came into view, remove those that left it
    for (int i = actorCount - 1; i >= 0; i--) {
      short flags = actorRecords[2 + actorRecordStarts[i]];
      // Flag bit 4 keeps an actor active regardless of view; otherwise both the tile mask overlap
      // and the bounds test must pass.
      boolean isActive = (flags & 4) == 4
          || ((actorMasks[i] & visibleMask) != 0L
              && GameUtil.rectsIntersect(viewBounds, Actor.getBounds(i, Actor.boundsBox)));
      short slot = actorSlots[i];
      if (isActive) {
        Actor newActor;
        // activateActor may return null, in which case nothing is spawned; a spawn exception is
        // caught, so one actor's failure does not stop the loop.
        if (slot < 0 && (newActor = activateActor(i, false)) != null) {
          try {
            newActor.initRole();
          } catch (Exception error) {
            error.printStackTrace();
          }
        }
      } else {
        Actor actor;
        if (slot >= 0 && (actor = deactivateActor(slot)) != null) {
          actor.remove();
        }
        // Inactive actors with both bits of 0x42 set have bit 2 cleared in their stored data.
        if ((flags & 0x42) == 0x42) {
          Actor.storeValue(i, 2, flags & ~2);
        }
      }
    }
    // Scripted actors run their scripts only while both curFrame and curGroup are non-negative;
    // otherwise they take the normal update path.
    boolean groupRunning = curFrame >= 0 && curGroup >= 0;
    for (int index = firstActorIndex; index >= 0; index = actorCursor) {
      // The next index is read before updating, so an actor that leaves the list during its update
      // does not break the traversal.
      actorCursor = slotNext[index];
      Actor actor = actors[index];
      actor.preUpdate();
      if (groupRunning && actor.groupIndex >= 0) {
        actor.updateScripted();
      } else {
        if (curScene == 15 && actor != player) {
          actor.update();
          if (!actor.hasFlag(-2147483616)) {
            actor.applyMotion();
          }
        } else {
          actor.update();
          if (!actor.hasFlag(-2147483616)) {
            actor.applyMotion();
          }
        }
        // Outside scene 15, focusCamera of activeActor or player runs once for every non-scripted
        // actor visited in this loop.
        if (curScene != 15) {
          if (activeActor != null) {
            activeActor.focusCamera();
          } else {
            player.focusCamera();
          }
        }
      }
    }
  }

    /*
     * Holds the game's shared static state and drives the per-frame logic that runs byte-coded scene
     * scripts against the actor pool, camera and tile map. Each call to updateFrame picks one path:
     * while actors are paused it only moves actors and camera; while queued role actions remain it
     * only advances them; otherwise it reads conducts from scriptBytes until one has to wait for a
     * later frame, and at script end it releases conductRole and restores the saved state. initWorld
     * must run before scripts, since it rebuilds the 80-slot actor free list and per-role data.
     * enterMap and exitGame change the game state and shut down the application.
     */
    /**
     * A full-screen canvas that is also run as a thread body; all of its game state is static, so
     * every method shares one world.
     */
    // Runs pending role actions, then the conducts of the current script
    private static void updateFrame() {
    	
    	// While any actor holds a pause, queued actions and the script are frozen; only actors,
    	// camera and map are updated.
    	if (Actor.pauseCount > 0) {
            updateActors();
            moveCamera(true);
            TileMap.refresh(viewX, viewY, false);
    		return;

    	}
    	// Any queued record blocks the script for the whole frame; conducts resume only once the
    	// queue is empty.
    	if (roleActionQueue.size() > 0) {
                // Walks records from the last one back in steps of 7, so removing one record never
                // shifts a record still to be visited; a size of 14 visits i = 7 then i = 0.
                for (int i = roleActionQueue.size() - 7; i >= 0; i -= 7) {
                    final Actor role = (Actor)roleActionQueue.elementAt(i);
                    // Record fields are kept as strings and parsed again every frame.
                    final int delay = Integer.parseInt( (String)roleActionQueue.elementAt(i + 5));
                    if (delay > 0) {
                        // delay countdown
                        final int remaining = delay - 1;
                        roleActionQueue.removeElementAt(i + 5);
                        roleActionQueue.insertElementAt(String.valueOf(remaining), i + 5);
                        if (remaining == 0) {
                            role.setAnim((short)Integer.parseInt((String)roleActionQueue.elementAt(i + 6)));
                        }
                    } else if (role.isActionDone()) {
                        final int count = Integer.parseInt((String)roleActionQueue.elementAt(i + 3)) - 1;
                        roleActionQueue.removeElementAt(i + 3);
                        roleActionQueue.insertElementAt(String.valueOf(count), i + 3);
                        if (count <= 0) {
                            // Mode 0 restores the action the role had when it was queued; any
                            // other mode holds the current action on its last frame.
                            final int mode = Integer.parseInt( (String)roleActionQueue.elementAt(i + 4));
                            if (mode == 0) {
                                role.setAnim((short)Integer.parseInt((String)roleActionQueue.elementAt(i + 1)));
                            }
                            else {
                              role.setAnimAt(role.animId, role.getFrameCount() - 1, 1342177280);
                            }
                            // Elements are removed from the highest offset down so the lower
                            // offsets of the same record stay valid.
                            roleActionQueue.removeElementAt(i + 6);
                            roleActionQueue.removeElementAt(i + 5);
                            roleActionQueue.removeElementAt(i + 4);
                            roleActionQueue.removeElementAt(i + 3);
                            roleActionQueue.removeElementAt(i + 2);
                            roleActionQueue.removeElementAt(i + 1);
                            roleActionQueue.removeElementAt(i);
                        }
                    }
                }
            // The frame ends here even if every record was just removed; the script continues next
            // frame.
            return;
    	}
    	
    	// A positive scriptPause is a script pause and is only counted down below.
    	if (scriptPause <= 0) {
    		// Stays true for the whole script and is cleared only when the script ends.
    		Player.controlLocked = true;
	    	
	        boolean nextConduct = false;
	    	
	        // Runs conducts until one has to wait; nextConduct marks the end of the script
	        while (true) {
	                {// Check Conduct End Flag:
	                    // Once every conduct has been started the loop ends and nextConduct marks
	                    // the script as finished.
	                    if (conductIndex < conductCount) {
	                    	conductIndex++;
	                    } else {
	                        nextConduct = true;
	                        break;
	                    }
	                }
	
	                // Read next conduct.
	                int conductId;
	                // Each conduct starts with its id byte; arguments are then fetched by id and
	                // argument index through readConductArg. A case that uses continue runs the
	                // next conduct this frame; one that uses break ends the frame.
	                switch(conductId = scriptBytes[scriptIndex++]) {
		                case 0: { // 修改角色状态:
		                    System.out.println("DEBUG >>　runScript():修改角色状态 conductID=" + conductId);
		                    int roleId = readConductArg(conductId, 0);
		                    int state = readConductArg(conductId, 1);
		                    int action = readConductArg(conductId, 2);
		                    // The fourth argument is read but not used.
		                    readConductArg(conductId, 3);
		                    final Actor role;
		                    // An unknown role only prints an error; the script still goes on this
		                    // frame.
		                    if ((role = getActor(roleId)) != null) {
		                        role.setState((short)state);
		                        role.setAnim(action);
		                        continue;
		                    }
		                    System.out.println(">>Error: CDT_SetRoleStateValueItem invalid parameters!!");
		                    continue;
		                }
		                case 1: { // 移动角色
		                    System.out.println("DEBUG >>　runScript():移动角色 conductID=" + conductId);
		                    int roleId = readConductArg(conductId, 0);
		                    int tileX = readConductArg(conductId, 1);
		                    int tileY = readConductArg(conductId, 2);
		                    int speed = readConductArg(conductId, 3);
		                    
		                    // Tile to fixed-point centre: + binds before <<, so tile 2 gives
		                    // (2*16+8)<<8 = 10240.
		                    int targetFixedX = (tileX << 4) + 8 << 8;
		                    int targetFixedY = (tileY << 4) + 8 << 8;
		                    
		                    final Actor role;
		                    if ((role = getActor(roleId)) != null) {
		                        role.moveTo(targetFixedX, targetFixedY, speed, true);
		                    }
		                    // Consecutive move conducts run in the same frame
		                    if (conductIndex < conductCount && scriptBytes[scriptIndex] == 1) {
		                        continue;
		                    }
		                    break;
		                }
		                case 2: { // 传送指令
		                    System.out.println("DEBUG >>　runScript():传送指令 conductID=" + conductId);
		                    int mapId = readConductArg(conductId, 0);
		                    int tileX = readConductArg(conductId, 1);
		                    int tileY = readConductArg(conductId, 2);
		                    short direction = (short)readConductArg(conductId, 3);
		                    // Teleport targets are plain pixel centres, not shifted to fixed
		                    // point.
		                    short targetX = (short)((tileX << 4) + 8);
		                    short targetY = (short)((tileY << 4) + 8);
		                    
		                    // On the same map the player is placed, turned, reset to the idle
		                    // action and the camera snapped, and the script continues; another map
		                    // goes through switchMap and ends the frame.
		                    if (mapId == currentMapId) {
		                        player.setPosition(targetX, targetY);
		                        int faceDirection = Actor.toDirection(direction);
		                        player.setDirection(faceDirection);
		                        player.focusCamera();
		                        moveCamera(false);
		                        player.halt();
		                        player.clearAttack();
		                        player.setState(0);
		                        player.setAnim(FrameTables.playerAnims[0][0]);
		                        TileMap.refresh(viewX, viewY, true);
		                        continue;
		                    }
		                    startScene(mapId, targetX, targetY, direction, true);
		                    break;
		                }
		                case 3: { // 增加角色
		                	System.out.println("DEBUG >>　runScript():增加角色 conductID=" + conductId);
		                    int roleId = readConductArg(conductId, 0);
		                    int x = readConductArg(conductId, 1);
		                    int y = readConductArg(conductId, 2);
		                    int direction = readConductArg(conductId, 3);
		                    
		                    final Actor role = getOrActivateActor(roleId);
		                    // A role whose entry in roleTypes equals 10 starts its cut-scene group
		                    // instead of being placed, and the script waits after entering state 14.
		                    if (role != null && roleTypes[role.kind] == 10) {
		                        role.clearFlag(-2147483646);
		                        role.startGroup();
		                        setState(14);
		                        break;
		                    }
		                    x = (x << 4) + 8;
		                    y = (y << 4) + 8;
		                    if (role != null) {
		                        role.setFlag(-2147483640);
		                        role.clearFlag(-2147483646);
		                        role.setPosition((short)x, (short)y);
		                        role.setDirection(Actor.toDirection(direction));
		                        role.setPosition(x, y);
		                        // A role placed while in state 2 is halted.
		                        if (role.isState(2)) {
		                            role.halt();
		                        }
		                    }
		                    continue;
		                }
		                case 4: {// 删除角色
		                	System.out.println("DEBUG >>　runScript():删除角色 conductID=" + conductId);
		                    int roleId = readConductArg(conductId, 0);
		                    final Actor role = getActor(roleId);
		                    if (role != null) {
		                        role.setActive(false);
		                    }
		                    continue;
		                }
		                case 5: { //修改角色动作
		                	System.out.println("DEBUG >>　runScript():修改角色动作 conductID=" + conductId);
		                    int roleId = readConductArg(conductId, 0);
		                    int action = readConductArg(conductId, 1);
		                    int mode = readConductArg(conductId, 2);
		                    int count = readConductArg(conductId, 3);
		                    int delay = readConductArg(conductId, 4);
		                    final Actor role;
		                    if ((role = getActor(roleId)) == null) {
		                        continue;
		                    }
		                    // Pushes one 7-element record in the order given above the queue
		                    // field; the action is stored twice, once for the countdown and once
		                    // for the record.
		                    roleActionQueue.addElement(role);
		                    roleActionQueue.addElement(String.valueOf(role.animId));
		                    roleActionQueue.addElement(String.valueOf(action));
		                    roleActionQueue.addElement(String.valueOf(count));
		                    roleActionQueue.addElement(String.valueOf(mode));
		                    roleActionQueue.addElement(String.valueOf(delay));
		                    roleActionQueue.addElement(String.valueOf(action));
		                    // A zero delay applies the action now; otherwise the countdown in
		                    // updateFrame applies it.
		                    if (delay == 0) {
		                        role.setAnim((short)action);
		                    }
		                    // Consecutive action conducts run in the same frame
		                    if (conductIndex < conductCount && scriptBytes[scriptIndex] == 5) {
		                    	continue;
	                        }
		                    break;
		                }
		                case 6: { // 角色属性
		                	System.out.println("DEBUG >>　runScript():角色属性 conductID=" + conductId);
		                    int index = readConductArg(conductId, 0);
		                    int mode = readConductArg(conductId, 1); 
		                    int value = readConductArg(conductId, 2);
		                    int roleId = readConductArg(conductId, 3);
		                    final Actor role;
		                    // Requires a found role with a properties array long enough for the
		                    // index; mode 1 sets, mode 0 adds, other modes leave the value
		                    // unchanged.
		                    if ((role = getActor(roleId)) != null && role.stats != null && index < role.stats.length) {
		                        switch (mode) {
		                            case 1: {
		                                role.stats[index] = (short)value;
		                                break;
		                            }
		                            case 0: {
		                                role.stats[index] += value;
		                                break;
		                            }
		                        }
		                        // Only properties 0 and 2 make the role recompute its stats.
		                        if (index == 0 || index == 2) {
		                            role.recalcStats();
		                        }
		                    } else {
		                        System.out.println(">>Error: CDT_SetRolePropertyValueItem invalid parameters!!!");
		                    }
		                    continue;
		                }
		                case 10: { // 对话框
		                	System.out.println("DEBUG >>　runScript():对话 conductID=" + conductId);
		                	dialogId = (short)readConductArg(conductId, 0);
		                    dialogActorId = (short)readConductArg(conductId, 1);
		                    dayTime = (short)readConductArg(conductId, 2);
		                    dialogFace = (short)(readConductArg(conductId, 3) - 1);
		                    dialogTextIndex = (short)readConductArg(conductId, 4);
		                    
		                    // The player is stopped and reset to idle and keys are cleared before
		                    // the dialog state 5 starts; the frame then ends.
		                    player.halt();
		                    player.clearAttack();
		                    player.setState(0); 
		                    player.setAnim(FrameTables.playerAnims[0][0]);
		                    KeyInput.reset();
		                    player.update();
		                    setState(5);
		                    break;
		                }
		                case 11: { // 创建地物
		                	System.out.println("DEBUG >>　runScript():创建地物 conductID=" + conductId);
		            		int tileX = readConductArg(conductId, 0);
		            		int tileY = readConductArg(conductId, 1);
		            		int setLength = readConductArg(conductId, 2);
		            		// A length of 3 is treated as 2, both here and when deleting.
		            		if (setLength == 3) {
		            			setLength = 2;
		            		}
		            		int setStatus = readConductArg(conductId, 3);
		            		if (TileMap.setRegion(setLength, tileX, tileY, setStatus)) {
		            			// Cache key keeps the low 12 bits of each coordinate; tile (5, 9)
		            			// gives 5 << 12 | 9 = 20489.
		            			storeCacheEntry(1, currentMapId, (tileX & 0xFFF) << 12 | (tileY & 0xFFF),  new short[] {(byte)setLength, (byte)setStatus});
		            		}
		            		continue;
		                }
		                case 12: { // 删除地物
		                	int tileX = readConductArg(conductId, 0);
		            		int tileY = readConductArg(conductId, 1);
		            		int setLength = readConductArg(conductId, 2);
		            		if (setLength == 3) {
		            			setLength = 2;
		            		}
		            		// Deleting writes status 0 and, unlike creating, stores nothing in the
		            		// cache.
		            		TileMap.setRegion(setLength, tileX, tileY, 0);
		            		continue;
		                }
		                case 13: { // 改变角色有效性
		                	System.out.println("DEBUG >>　runScript():改变角色有效性 conductID=" + conductId);
		                	System.out.println("WARNING >> \tNo implement!");
		                    int roleId = readConductArg(conductId, 0);
		                    int valid = readConductArg(conductId, 1);
		                    final Actor role;
		                    if ((role = getActor(roleId)) != null) {
		                        // Valid 1 removes the flag bits; any other value adds them.
		                        if (valid == 1) {
		                            role.clearFlag(-2147483616);
		                        } else {
		                        	role.setFlag(-2147483616);
		                        }
		                    }
		                    continue;
		                }
		                case 14: { // 改变系统状态
		                	System.out.println("DEBUG >>　runScript():改变系统状态 conductID=" + conductId);
		                    
		                    // Switches to the given state now and also marks the script finished,
		                    // so any later conducts are not run.
		                    scriptReturnState = (byte) readConductArg(conductId, 0);
		                    setState(scriptReturnState);
		                    nextConduct = true;
		                    break;
		            	}
		                case 15: { // 任务状态值
		                	System.out.println("DEBUG >>　runScript():任务状态值 conductID=" + conductId);
		                    int index = readConductArg(conductId, 0);
		                    int mode = readConductArg(conductId, 1);
		            		byte value = (byte) readConductArg(conductId, 2);
		            		boolean additive = (mode == 0);

		            		// Only a value of 1 records which map and role set the task.
		            		if (1 == value) {
		            			// Remember map and role that set the task
		            			taskSetters[index] = (short)(currentMapId << 10 | conductRole.actorId);
                            }
		            		if (additive) {
                                taskValues[index] += value;
                            } else {
                            	taskValues[index] = value;
                            }
		            		continue;
		                }
		                case 16: { // 系统变量
		                	System.out.println("DEBUG >>　runScript():系统变量 conductID=" + conductId);
		                	int index = readConductArg(conductId, 0);
		                    int mode = readConductArg(conductId, 1);
		            		int value = readConductArg(conductId, 2);
		            		if (mode == 0) {
                                systemVars[index] = (short)(systemVars[index] + (short)value);
		            		} else {
		            			systemVars[index] = (short)value;
		            		}
		                    continue;
		                }
		                case 20: { //0x14 设置标志
		                	int roleId = readConductArg(conductId, 0);
		            		int faceId = readConductArg(conductId, 1);
		            		System.out.println(">>设置标志：roleID=" + roleId + ", faceID=" + faceId);
		            		final Actor role;
		                    if ((role = getActor(roleId)) != null) {
		                        role.setFace(faceId);
		                    }
		            		continue;
		            	}
		                
		                case 21: { //0x15 角色重生
		                	int roleId = readConductArg(conductId, 0);
		            		int count = readConductArg(conductId, 1);
		            		int span = readConductArg(conductId, 2);
		            		System.out.println(">>角色重生：roleID=" + roleId + ", count=" + count + ", span=" + span);
		                    
		            		final Actor role;
		                    if ((role = getActor(roleId)) != null) {
		                        role.respawn();
		                    }
		            		continue;
		            	}
		            	
		                case 22: { //0x16 屏幕控制
		                	int type = readConductArg(conductId, 0);
		            		int value = readConductArg(conductId, 1);
		            		System.out.println(">>屏幕控制：type=" + type + ", value=" + value);
		            		
		                    // Types 0 and 1 pass the value as the first or second setShake
		                    // argument; type 2 maps values 0 to 4 onto curtain modes 4, 5, 0, 2, 1;
		                    // type 3 accepts transition 0 or 1; types 4 and 5 start a fade with
		                    // first argument 1 or 0. Other types and values do nothing.
		                    switch (type) {
		                        case 0: {
		                        	setShake(value, 0);
		                            break;
		                        }
		                        case 1: {
		                            setShake(0, value);
		                            break;
		                        }
		                        case 2: {
		                            switch (value)
		                            {
		                            case 0x00: {
		                            	setCurtainMode(4);
		                                break;
		                            }
		                            case 0x01: {
		                            	setCurtainMode(5);
		                            	break;
		                            }
		                            case 0x02: {
		                            	setCurtainMode(0);
		                                break;
		                            }
		                            case 0x03: {
		                            	setCurtainMode(2);
		                            	break;
		                            }
		                            case 0x04: {
		                            	setCurtainMode(1);
		                            	break;
		                            }
		                            default:
		                            	break;
		                            }
		                            break;
		                        }
		                        case 3: {
		                        	switch (value) {
		                        	case 0: {
			                        	setTransition((byte) 0);
			                        	break;
			                        }
			                        case 1: {
			                        	setTransition((byte) 1);
			                        	break;
			                        }
			                        default:
			                        	break;
		                        	}
		                            break;
		                        }
		                        case 4: {
		                        	startFade((byte) 1, 0, value);
		                            break;
		                        }
		                        case 5: {
		                        	startFade((byte) 0, 0, value);
		                            break;
		                        }
		                    }
		            		continue;
		            	}
		                
		                case 23: { //0x17 屏幕移位
		                	int x = readConductArg(conductId, 0);
		            		int y = readConductArg(conductId, 1);
		            		int speed = readConductArg(conductId, 2);
		            		System.out.println(">>屏幕移至某点：x=" + x + ", y=" + y + ", sp=" + speed);
		                    
		            		// Pan speed and target are both put on the fixed-point scale before
		            		// entering camera state 15 with the player idle.
		            		panSpeed = speed << 8;
			            	cameraTargetX = (x << 4) + 8 << 8;
			                cameraTargetY = (y << 4) + 8 << 8;
			                setState(15);
			                player.halt();
		                    player.clearAttack();
		                    player.setState(0);
		                    player.setAnim(FrameTables.playerAnims[0][0]);
		                    KeyInput.reset();
		                    player.update();
		            		break;
		            	}
		                
		                case 24: { //0x18 跟随对象
		                	int roleId = readConductArg(conductId, 0);
		            		System.out.println(">>跟随对象：roleID=" + roleId);
		            		final Actor role;
		                    (role = getActor(roleId)).cameraLead = 1548;
		                    role.focusCamera();
		                    // Following the player is stored as null, which the camera treats as
		                    // following the player.
		                    if (role == player)
		                        activeActor = null;
		                    else {
		                        activeActor = role;
		                    }
		                    
		                    // Snaps the camera to the new target and fully refreshes the map
		                    // before the next conduct.
		                    moveCamera(false);
		                    TileMap.refresh(viewX, viewY, true);
		            		continue;
		            	}
		                
		                case 25: { //0x19 镜头移至角色
		                	int roleId = readConductArg(conductId, 0);
		            		int speed = readConductArg(conductId, 1);
		            		System.out.println(">>镜头移至角色：roleID=" + roleId + ", sp=" + speed);
		            		
		            		final Actor role = getActor(roleId);
		            		// Takes the role's position as it stands and reuses the panSpeed left
		            		// by an earlier pan conduct.
		            		cameraTargetX = role.posX;
		                    cameraTargetY = role.posY;
		                    setState(15);
		            		break;
		            	}
		                
		                case 26: { //0x1A 执行延时
		                	int pauseTime = readConductArg(conductId, 0);
		            		System.out.println(">>执行延时：pauseTime=" + pauseTime);
		                    
		            		// Integer division turns the argument into frames: 350 gives 5, and
		            		// anything below 70 gives 0, so the next frame runs the script again.
		            		scriptPause = pauseTime / 70;
		            		break;
		            	}
		                default: {
		                    // Unknown ids read no arguments and the script goes on.
		                    System.out.println("DEBUG >>　runScript(): no match the conduct!");
		                    continue;
		                }
	                }//End of switch.
	                // Reached only after a case breaks out of the switch; it leaves the loop so
	                // the script waits for the next frame.
	                break;
	            }
	        
	        // Clears the role's running flag and drops the script before restoring scriptReturnState.
	        if (nextConduct == true) { // End of the current script
		        conductRole.scriptRunning = false;
		        conductRole = null;
		        scriptBytes = null;
		        if (scriptReturnState == 3) {
		        	scriptReturnState = 4;
		        }
		        setState(scriptReturnState);
		        Player.controlLocked = false;
	        }
	        
    	} else if (scriptPause > 0) {
    		scriptPause--;
    	}
    }
    
    /**
     * Resets the actor pool and per-role data; flag 1 also builds fresh actors, clears pending
     * flags and creates the player.
     */
    private static void initWorld() {
    	if (hasFlag((byte)1)) {
            for (int i = 0; i < actors.length; ++i) {
                actors[i] = new BaseScreen();
            }
            actors[0] = player;
        }
        if (Diagnostics.enabled) {
        	Diagnostics.mode = 0;
        }
        // Links slot j to j+1 and j-1 and marks every slot as unplaced; the two ends are then set
        // to -1.
        for (int j = 0; j < 80; ++j) {
            slotNext[j] = j + 1;
            slotPrev[j] = j - 1;
            actors[j].groupIndex = -1;
        }
        slotPrev[0] = -1;
        slotNext[79] = -1;
        // No actor is in use after the reset.
        firstActorIndex = -1;
        firstFreeIndex = 0;
        // Role data is loaded into the shared Actor.boundsBox buffer and turned into a mask
        // before the next role overwrites it.
        for (int k = 0; k < actorCount; ++k) {
            actorSlots[k] = -1;
            Actor.getBounds(k, Actor.boundsBox);
            actorMasks[k] = computeTileMask(Actor.boundsBox);
        }
        if (hasFlag((byte)1)) {
            for (int i = 0; i < effectSwitches.length; ++i) {
                effectSwitches[i] = 0;
            }
            // The player is created in slot 0 before initRole runs.
            activateActor(0, true);
            player.initRole();
            setTransition((byte)0);
        }
        forceTileRefresh = true;
        curtainMode = 0;
        curtainFrame = 0;
        player.timer = 0;
        KeyInput.reset();
        TileMap.refresh(viewX, viewY, forceTileRefresh);
        System.gc();
    }
    
    /**
     * Records the map being left before switching to state 3.
     */
    private static void enterMap(final int mapId) {
        lastMapId = currentMapId;
        currentMapId = mapId;
        setState(3);
    }
    
    /**
     * Resets the clip to the whole 176 by 220 screen before filling it.
     */
    public static void fillScreen(final Graphics g, final int color) {
        g.setColor(color);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
    }
    
    /**
     * A call made while running is set only clears it and returns; a later call stops audio and
     * destroys the MIDlet.
     */
    protected static void exitGame() {
        AudioPlayer.stop();
        if (running) {
            running = false;
            return;
        }
        AudioPlayer.stop();
        CMIDlet.instance.notifyDestroyed();
        CMIDlet.instance.destroyApp(true);
    }
    
    /**
     * Returns barFinished, which none of these methods sets.
     */
    static boolean isBarFinished() {
        return barFinished;
    }
    
    /**
     * Clears barActive.
     */
    static void stopBar() {
		barActive = false;
	}

  protected final void paint(Graphics graphics)
  {
    // Notice shown in place of the game on a cracked copy
    if (XConnection.pirated)
    {
      fillScreen(graphics, 16777215);
      graphics.setColor(16711680);
      graphics.drawString("\u7248\u6743\u5f52\u661f\u8fb0\u6240\u6709", 88, 110 - GameTables.boldFontHeight, 17);
      graphics.drawString("\u8bf7\u7acb\u5373\u505c\u6b62\u4f7f\u7528\u7834\u89e3\u7248", 88, 110, 17);
      graphics.drawString("\uff0c\u5426\u5219\u540e\u679c\u81ea\u8d1f\uff01", 88, 110 + GameTables.boldFontHeight, 17);
      graphics.drawString("\uff08\u8bf4\u660e:\u7834\u89e3\u7248\u6536\u8d39\u65e0\u4eba\u4efb\u4f55\u63d0\u793a\u4fe1\u606f)", 88, 110 + (GameTables.boldFontHeight << 1), 17);
      return;
    }
    screenGraphics = graphics;
    directGraphics = DirectUtils.getDirectGraphics(graphics);
    counters = effectSwitches;
    sceneFrame++;
    graphics.setFont(GameTables.boldFont);
    KeyInput.update();
    if (curScene == 4) {
      mapPlayTicks += 1;
    }
    switch (curScene)
    {
    case 0: 
      if (sceneTimer++ > 10) {
        setState(1);
      }
      if (curScene == 0)
      {
        fillScreen(graphics, 16777215);
        graphics.drawImage(logoImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        return;
      }
      break;
    case 1: 
      switch (introStep)
      {
      case 0: 
        if ((KeyInput.isPressed(4096)) || (KeyInput.isPressed(16384)))
        {
          soundOn = true;
          introStep += 1;
        }
        else if (KeyInput.isPressed(8192))
        {
          soundOn = false;
          introStep += 1;
        }
        break;
      case 1: 
        if (KeyInput.anyPressed()) {
          setState(2);
        }
        break;
      }
      if (1 == curScene)
      {
        fillScreen(graphics, 0);
        switch (introStep)
        {
        case 0: 
          int lineY = 220 - helpText[introStep].length * GameTables.boldFontHeight >> 1;
          graphics.setColor(16777215);
          for (int line = 0; line < helpText[introStep].length; line++)
          {
            graphics.drawString(helpText[introStep][line], 88, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += GameTables.boldFontHeight;
          }
          graphics.setColor(16777215);
          graphics.drawString("\u662f", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
          graphics.drawString("\u5426", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
          break;
        case 1: 
          if (++blinkCounter % 9 != 0)
          {
            graphics.setColor(16777215);
            graphics.drawString("\u4efb\u610f\u952e\u7ee7\u7eed", 88, 180, Graphics.BASELINE | Graphics.HCENTER);
          }
          break;
        }
        return;
      }
      break;
    case 2: 
      // Entering the key sequence in secretKeyMasks toggles the hidden flag
      if (KeyInput.isPressed(secretKeyMasks[secretKeyIndex]))
      {
        if (secretKeyIndex++ >= 3)
        {
          secretToggled = (!secretToggled);
          secretKeyIndex = 0;
        }
      }
      else if (KeyInput.anyPressed()) {
        secretKeyIndex = 0;
      }
      moveMenuCursor(menuItems.length);
      int selected = menuCursor;
      if (KeyInput.isPressed(20480))
      {
        sceneFrame = -1;
        switch (selected)
        {
        case -1: 
          setState(11);
          break;
        case 0: 
          startNewGame(0);
          break;
        case 1: 
          int savedMap = savedMapId;
          for (int i = 0; i < 100; i++) {
            systemVars[i] = 0;
          }
          for (int i = 0; i < 50; i++) {
            taskValues[i] = 0;
          }
          cacheMode = 1;
          enterMap(savedMap);
          break;
        case 2: 
          openAboutUrl();
          break;
        case 3: 
          setState(9);
          break;
        case 4: 
          setState(10);
          break;
        case 5: 
          setState(12);
        }
      }
      if (2 == curScene)
      {
        fillScreen(graphics, 0);
        SpriteSet sprites;
        menuFrameDuration = (sprites = SpriteSet.sets[1]).frameDuration(menuAnimIndex, menuAnimFrame);
        if (++menuFrameTick >= menuFrameDuration)
        {
          if (menuAnimFrame++ >= sprites.frameCount(menuAnimIndex) - 1)
          {
            menuAnimIndex += 1;
            menuAnimFrame = 0;
          }
          if (menuAnimIndex >= sprites.animationCount - 1) {
            menuAnimIndex = (sprites.animationCount - 1);
          }
          menuFrameTick = 0;
        }
        sprites.draw(graphics, menuAnimIndex, menuAnimFrame, 88, 110, false);
        if (menuAnimIndex == sprites.animationCount - 1) {
          SpriteSet.sets[0].draw(graphics, 0, menuCursor, 88, 110, false);
        }
        return;
      }
      break;
    case 3: 
      if ((loadProgress += GameTables.loadProgressStep) >= 100 && loadStep >= 100)
      {
        loadProgress = 0;
        switch (cacheMode)
        {
        case 0: 
          for (int i = 0; i < systemVars.length; i++) {
            systemVars[i] = 0;
          }
          // A new game starts without the actor states cached by an earlier one.
          actorCache.clear();
          initWorld();
          player.initState();
          setState(4);
          break;
        case 1: 
          initWorld();
          loadGame();
          player.focusCamera();
          moveCamera(false);
          updateActors();
          restoreActorStates(currentMapId);
          setState(4);
          break;
        case 2: 
          initWorld();
          player.setPosition(teleportX, teleportY);
          player.setDirection(Actor.toDirection(teleportDirection));
          player.setState(0);
          player.setAnim(FrameTables.playerAnims[0][0]);
          updateActors();
          restoreActorStates(currentMapId);
          if (teleportPending) {
            setState(13);
          } else {
            setState(4);
          }
          break;
        }
        mapPlayTicks = 0;
        for (int i = 0; i < 7; i++) {
          slotCounts[i] = 0;
        }
        savedMapId = currentMapId;
        for (int i = 0; i < systemVars.length; i++) {
          if (systemVarKinds[i] == 2) {
            systemVars[i] = 0;
          }
        }
        for (int i = 0; i < mapEntrySystemVars.length; i++) {
          mapEntrySystemVars[i] = systemVars[i];
        }
        for (int i = 0; i < mapEntryStats.length; i++) {
          if (i < 30)
          {
            if (hasFlag((byte)1)) {
              mapEntryStats[i] = player.stats[i];
            }
          }
          else {
            mapEntryStats[i] = slotCounts[(i - 30)];
          }
        }
        for (int index = firstActorIndex; index >= 0; index = slotNext[index])
        {
          actors[index].setFlag(-2147483646);
          Actor.storeValue(actors[index].actorId, 2, actors[index].status & 0x300000FF);
        }
        System.arraycopy(actorRecords, 0, mapEntryActorRecords, 0, actorRecords.length);
        KeyInput.reset();
        player.focusCamera();
        moveCamera(false);
        TileMap.refresh(viewX, viewY, true);
      }
      if (3 == curScene)
      {
        fillScreen(graphics, 0);
        int filled = loadProgress * loadingWidth / 100;
        graphics.drawImage(loadingImage, loadingX, loadingY, 0);
        GameUtil.fillRectPolygon(graphics, loadingX + filled, loadingY, loadingWidth - filled, loadingHeight, Integer.MIN_VALUE);
        graphics.setColor(16777215);
        if (loadProgress >= 100) {
          loadProgress = 100;
        }
        graphics.drawString("\u8f7d\u5165\u4e2d..." + loadProgress, 88, 206, Graphics.BOTTOM | Graphics.HCENTER);
        return;
      }
      break;
    case 4: 
      sceneTimer++;
      int scriptActive = curGroup >= 0 ? 1 : 0;
      updateView();
      // Run the current sequence through at once on the confirm key
      if ((groupActor != null) && (groupActor.readParam(16399) == 0) && 
        (scriptActive != 0) && (KeyInput.isPressed(4096))) {
        while ((curGroup >= 0) && (curFrame >= 0)) {
          updateView();
        }
      }
      if ((scriptActive == 0) && (curGroup == -1) && (counters[2] <= 0))
      {
        if (KeyInput.isPressed(4096))
        {
          nextMapId = (byte)systemVars[42];
          setState(6);
        }
        if (KeyInput.isPressed(8192)) {
          setState(24);
        }
      }
      if ((sceneTimer % 3000 == 0) && (sceneTimer > 0))
      {
        int hint;
        if (((hint = GameUtil.randomInt(0, 1)) == 1) && (debugMode)) {
          hint = 0;
        }
        showMessage(GameTables.shopDescriptions[hint], 3, 0);
      }
      if ((!altFlag1) && (player.stats[0] < player.stats[1] / 2) && 
        (messageText != GameTables.shopDescriptions[2])) {
        showMessage(GameTables.shopDescriptions[2], 3, 0);
      }
      if ((!altFlag2) && (player.stats[2] < player.stats[3] / 2) && 
        (messageText != GameTables.shopDescriptions[3])) {
        showMessage(GameTables.shopDescriptions[3], 3, 0);
      }
      boolean regenTick = sceneTimer % 8 == 0;
      if ((altFlag1) && (regenTick) && (player.stats[0] < player.stats[1])) {
        player.stats[0] = ((short)(player.stats[0] + player.stats[1] / 100));
      }
      if ((altFlag2) && (regenTick) && (player.stats[2] < player.stats[3])) {
        player.stats[2] = ((short)(player.stats[2] + player.stats[3] / 100));
      }
      if (systemVars[43] == 1)
      {
        switch (systemVars[44])
        {
        case 0: 
          setState(6);
          GameMenu.popState();
          GameMenu.pushState(106);
          break;
        case 1: 
          setState(24);
          GameMenu.popState();
          GameMenu.pushState(104);
        }
        systemVars[43] = 0;
        systemVars[44] = 0;
      }
      if ((Player.stockList != null) && (!Player.stockList.isEmpty()) && (player.stats[0] <= player.stats[1] / 5))
      {
        player.useConsumable(((Item)Player.stockList.lastElement()).data[3]);
      }
      if (4 == curScene)
      {
        paintWorld(graphics);
        paintHud(graphics);
        if (messageText != null)
        {
          graphics.setColor(16776960);
          int textWidth = messageText.length() * 12;
          if ((messageText != null) && (messageActive) && (messagePasses < messagePassLimit))
          {
            if (messageDuration-- < 0)
            {
              if ((messageX -= scrollStep) < -textWidth)
              {
                messageX = 176;
                messagePasses += 1;
              }
              drawOutlinedText(messageText, messageX, 184, 16711935, 0, Graphics.TOP | Graphics.LEFT);
            }
          }
          else
          {
            messageActive = false;
            messageText = null;
            messageX = 176;
          }
        }
        return;
      }
      break;
    case 5: 
      switch (dialogId)
      {
      case 1: 
        if (KeyInput.isPressed(16384))
        {
          autoAdvanceTicks = 0;
        }
        else if (++autoAdvanceTicks > 18)
        {
          autoAdvanceTicks = 0;
          KeyInput.pressedKeys |= 0x4000;
        }
        break;
      case 2: 
        if (KeyInput.isPressed(2))
        {
          if (++dialogChoice >= dialogOptionCount) {
            dialogChoice = 1;
          }
          KeyInput.reset();
        }
        else if (KeyInput.isPressed(1))
        {
          if (--dialogChoice <= 0) {
            dialogChoice = (dialogOptionCount - 1);
          }
          KeyInput.reset();
        }
        break;
      }
      if (KeyInput.isPressed(16384))
      {
        if (caretPos == dialogString.length()) {
          setState(13);
        } else {
          dialogStartPos = caretPos;
          caretPos = dialogString.length();
          textColor = lastTextColor;
        }
        KeyInput.reset();
      }
      if (5 == curScene)
      {
        paintDialog(graphics);
        return;
      }
      break;
    case 6: 
      GameMenu.update();
      if (6 == curScene)
      {
        paintWorld(graphics);
        GameMenu.draw(graphics);
        return;
      }
      break;
    case 7: 
      if (KeyInput.isPressed(8192)) {
        setState(2);
      }
      if (7 == curScene)
      {
        fillScreen(graphics, 0);
        if (textLines != null) {
          drawTextLines(textLines, 88, 220 - (sceneFrame << 1), 16711935, 0, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (textLines != null && (sceneFrame << 1) - 220 >= textLines.length * 25) {
          sceneFrame = 0;
        }
        drawFrame(graphics, 25);
        drawCaption("", GameTables.buttonLabels[1]);
        return;
      }
      break;
    case 8: 
      handleMenuInput();
      if (8 == curScene)
      {
        fillScreen(graphics, 0);
        drawFrame(graphics, 33);
        if (textLines != null) {
          drawTextLines(textLines, 88, 110, 8421504, 0, Graphics.BOTTOM | Graphics.HCENTER);
        }
        drawCaption(GameTables.buttonLabels[0], GameTables.buttonLabels[1]);
        return;
      }
      break;
    case 9: 
      handleSelection();
      if (9 == curScene)
      {
        fillScreen(graphics, 0);
        drawFrame(graphics, 25);
        pageCount = (textLines.length - 1) / 5 + 1;
        if (pageIndex >= pageCount) {
          pageIndex %= pageCount;
        } else if (pageIndex < 0) {
          pageIndex = (pageIndex + pageCount) % pageCount;
        }
        int first = pageIndex * 5;
        graphics.setColor(15790335);
        for (int line = 0; (line < 5) && (first + line < textLines.length); line++) {
          drawOutlinedText(textLines[(first + line)], 88, 60 + GameTables.smallFontHeight * line, 16711935, 0, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (pageIndex != 0) {
          graphics.drawString("<<", 73, 180, Graphics.TOP | Graphics.HCENTER);
        }
        if (pageIndex != pageCount - 1) {
          graphics.drawString(">>", 103, 180, Graphics.TOP | Graphics.HCENTER);
        }
        drawCaption("", GameTables.buttonLabels[1]);
        return;
      }
      break;
    case 10: 
      if (KeyInput.isPressed(8192)) {
        setState(lastState);
      }
      if (10 == curScene)
      {
        fillScreen(graphics, 0);
        if (textLines != null) {
          drawTextLines(textLines, 88, 220 - (sceneFrame << 1), 16711935, 0, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (textLines != null && (sceneFrame << 1) - 220 >= textLines.length * 25) {
          sceneFrame = 0;
        }
        drawFrame(graphics, 25);
        drawCaption("", GameTables.buttonLabels[1]);
        return;
      }
      break;
    case 11: 
      handleSelection();
      break;
    case 12: 
      if (KeyInput.isPressed(4096)) {
        exitGame();
      } else if (KeyInput.isPressed(8192)) {
        setState(lastState);
      }
      if (12 == curScene)
      {
        fillScreen(graphics, 0);
        drawOutlinedText("\u662f\u5426\u9000\u51fa\u6e38\u620f?", 88, 110, 8421504, 16777215, Graphics.BOTTOM | Graphics.HCENTER);
        drawFrame(graphics, 25);
        drawCaption(GameTables.buttonLabels[0], GameTables.buttonLabels[1]);
        return;
      }
      break;
    case 13: 
      updateFrame();
      if (13 == curScene)
      {
        paintWorld(graphics);
        return;
      }
      break;
    case 14: 
      sceneFrame++;
      updateActors();
      advanceScene();
      TileMap.refresh(viewX, viewY, forceTileRefresh);
      forceTileRefresh = false;
      if (14 == curScene)
      {
        paintWorld(graphics);
        return;
      }
      break;
    case 15: 
      cameraCenterX += panStepX;
      cameraCenterY += panStepY;
      if (Math.abs(cameraCenterX - cameraTargetX) <= panSpeed) {
        cameraCenterX = cameraTargetX;
      }
      if (Math.abs(cameraCenterY - cameraTargetY) <= panSpeed) {
        cameraCenterY = cameraTargetY;
      }
      setCameraFocus(cameraCenterX >> 8, cameraCenterY >> 8);
      updateView();
      if ((Math.abs(cameraCenterX - cameraTargetX) <= panSpeed) && (Math.abs(cameraCenterY - cameraTargetY) <= panSpeed)) {
        setState(13);
      }
      if (15 == curScene)
      {
        paintWorld(graphics);
        return;
      }
      break;
    case 16: 
      GameMenu.update();
      if (16 == curScene)
      {
        paintWorld(graphics);
        GameMenu.draw(graphics);
        paintHud(graphics);
        return;
      }
      break;
    case 17: 
      if ((KeyInput.isPressed(4)) || (KeyInput.isHeld(4)))
      {
        if (TileMap.scrollX > 0)
        {
          TileMap.scrollX -= 2;
        }
        else
        {
          TileMap.scrollX = 0;
        }
      }
      else if ((KeyInput.isPressed(8)) || (KeyInput.isHeld(8))) {
        if (TileMap.scrollX + 176 < 320)
        {
          TileMap.scrollX += 2;
        }
        else
        {
          TileMap.scrollX = 144;
        }
      }
      if (17 == curScene)
      {
        TileMap.draw(graphics);
        return;
      }
      break;
    case 18: 
      if (KeyInput.isPressed(8192)) {
        setState(4);
      }
      if (KeyInput.isPressed(4096)) {
        saveGame();
        setState(4);
      }
      if (18 == curScene)
      {
        fillScreen(graphics, 0);
        drawFrame(graphics, 25);
        if (textLines != null) {
          drawTextLines(textLines, 88, 110, 8421504, 0, Graphics.BOTTOM | Graphics.HCENTER);
        }
        drawCaption(GameTables.buttonLabels[0], GameTables.buttonLabels[1]);
        return;
      }
      break;
    case 19: 
      if (KeyInput.isPressed(8192)) {
        setState(4);
      }
      if (19 == curScene)
      {
        fillScreen(graphics, 0);
        drawRotatedImage(graphics, ui2Image, 0, 40, 37, 37, 0, 6, 0, 0);
        drawRotatedImage(graphics, ui2Image, 1, 26, 40, 12, 40, 6, 0, 0);
        drawRotatedImage(graphics, ui2Image, 48, 13, 14, 10, 40, 26, 0, 0);
        drawRotatedImage(graphics, ui2Image, 0, 0, 66, 13, 0, 60, 0, 0);
        drawRotatedImage(graphics, ui2Image, 0, 13, 12, 12, 0, 90, 0, 0);
        drawRotatedImage(graphics, ui2Image, 12, 15, 10, 10, 0, 120, 0, 0);
        drawRotatedImage(graphics, ui2Image, 24, 16, 12, 9, 0, 150, 0, 0);
        drawRotatedImage(graphics, ui2Image, 37, 15, 11, 9, 0, 180, 0, 0);
        graphics.drawImage(ui5Image, 118, 6, 0);
        if (player.stats[16] < 10) {
          drawNumbers(graphics, "0" + player.stats[16], numbers, 58, 26, 5, 8);
        } else {
          drawNumbers(graphics, "" + player.stats[16], numbers, 58, 26, 5, 8);
        }
        drawNumbers(graphics, player.stats[6] + "", numbers, 133, 8, 5, 8);
        drawNumbers(graphics, player.stats[7] - player.stats[14] + "", numbers, 68, 62, 5, 8);
        drawNumbers(graphics, player.stats[4] + "", numbers, 15, 90, 5, 8);
        drawNumbers(graphics, player.stats[5] + "", numbers, 15, 120, 5, 8);
        drawNumbers(graphics, player.stats[0] + "/" + player.stats[1], numbers, 15, 150, 5, 8);
        drawNumbers(graphics, player.stats[2] + "/" + player.stats[3], numbers, 15, 180, 5, 8);
        return;
      }
      break;
    case 24: 
      GameMenu.update();
      if (24 == curScene)
      {
        paintWorld(graphics);
        GameMenu.draw(graphics);
        return;
      }
      break;
    case 26: 
      if (KeyInput.isPressed(4096))
      {
        clearRecords();
        startNewGame(0);
      }
      else if (KeyInput.isPressed(8192))
      {
        setState(lastState);
      }
      if (26 == curScene)
      {
        fillScreen(graphics, 0);
        graphics.setColor(16777215);
        graphics.drawString("\u70b9\u51fb\u5220\u9664\u8bb0\u5f55\uff1f", 88, 90, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\u786e\u5b9a", 4, 196, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("\u8fd4\u56de", 172, 196, Graphics.BOTTOM | Graphics.RIGHT);
      }
      break;
    case 99: 
      if (curScene == 99)
      {
        if (KeyInput.isPressed(4096))
        {
          int accepted = 0;
          int hint = hintIndex;
          // One confirmed step adds one unit to the amount paid for the current offer
          if (sendMessage(encodedA[hint], contents[hint], countValues[hint]).equals(xorString(encodedB[hint], encodedC[hint])))
          {
            if (++hintIndex > encodedA.length - 1) {
              hintIndex = 0;
            }
            extraBytes[actionCode] = ((byte)(extraBytes[actionCode] + 1));
            if (extraBytes[actionCode] >= aboutBytes[actionCode])
            {
              purchaseDone = true;
              switch (actionCode)
              {
              case 0: 
                altFlag1 = true;
                saveSettings();
                accepted = 1;
                break;
              case 1: 
                altFlag2 = true;
                saveSettings();
                accepted = 1;
                break;
              case 3: 
                dirty = true;
                saveSettings();
                accepted = 1;
                break;
              case 4: 
                player.stats[6] += 800;
                autoSave = true;
                accepted = 1;
                break;
              case 5: 
                player.stats[24] = 2;
                debugMode = true;
                saveSettings();
                accepted = 1;
                break;
              case 2: 
              default: 
                saveSettings();
                accepted = 1;
              }
            }
            else
            {
              saveSettings();
              accepted = 1;
            }
          }
          else {
            accepted = 0;
          }
          if ((accepted != 0) && (purchaseDone))
          {
            returnTarget = lastState;
            setState(100);
          }
        }
        if (KeyInput.isPressed(8192)) {
          switch (actionCode)
          {
          case 2: 
            player.setActive(false);
            releaseResources(true);
            player.stats[6] = ((short)(player.stats[6] / 2));
            saveGame();
            setState(2);
            break;
          case 3: 
            setState(2);
            break;
          default: 
            setState(lastState);
          }
        }
      }
      if (99 == curScene)
      {
        Graphics screen = graphics;
        clearBand(graphics, 0, 0, 220);
        fillScreen(screen, 0);
        if (counters[5] > 0) {
          drawSnow(screen);
        }
        drawWrappedText(achievementNames[actionCode], 16777215, 10, 12, 140);
        screen.drawString("\u60a8\u5df2\u652f\u4ed8" + extraBytes[actionCode] + "\u5143", 88, 220 - GameTables.boldFontHeight * 3, 17);
        screen.drawString("\u4ec5\u9700\u518d\u4ed8" + (aboutBytes[actionCode] - extraBytes[actionCode]) + "\u5143", 88, 220 - (GameTables.boldFontHeight << 1), 17);
        if (actionCode == 2) {
          if (!altFlag1) {
            drawOutlinedText("\u60a8\u5c1a\u672a\u8d2d\u4e70\u81ea\u52a8\u56de\u8840\u529f\u80fd,", 88, 110, 16776960 + GameTables.boldFontHeight, 0, 17);
            drawOutlinedText("\u6309\u201c*\u201d\u5373\u53ef\u8d2d\u4e70\u8be5\u529f\u80fd\uff01", 88, 110 + (GameTables.boldFontHeight << 1), 16776960, 0, 17);
          } else if (!altFlag2) {
            drawOutlinedText("\u60a8\u5c1a\u672a\u8d2d\u4e70\u81ea\u52a8\u56de\u9b54\u529f\u80fd,", 88, 110 + GameTables.boldFontHeight, 16776960, 0, 17);
            drawOutlinedText("\u6309\u201c#\u201d\u5373\u53ef\u8d2d\u4e70\u8be5\u529f\u80fd\uff01", 88, 110 + (GameTables.boldFontHeight << 1), 16776960, 0, 17);
          }
        }
        drawCaption(GameTables.buttonLabels[0], GameTables.buttonLabels[1]);
        return;
      }
      break;
    case 100: 
      if (autoSave) {
        moveMenuCursor(fontSize);
      }
      if ((KeyInput.isPressed(4096)) || (KeyInput.isPressed(16384))) {
        switch (dialogState)
        {
        case 0: 
        case 1: 
        case 2: 
          setState(lastState);
          break;
        default: 
          switch (actionCode)
          {
          case 2: 
            player.stats[0] = player.stats[1];
            player.stats[2] = player.stats[3];
            player.setState(3);
            setState(returnTarget);
            break;
          case 3: 
            if (dirty) {
              startScene(pendingArgs[0], pendingArgs[1], pendingArgs[2], pendingArgs[3], true);
            }
            break;
          case 4: 
            if (autoSave)
            {
              autoSave = false;
              int pick;
              if ((pick = GameUtil.randomInt(0, itemIds.length - 1)) < 11)
              {
                pendingItem = Item.create((short)0, GameData.equipment[1][itemIds[pick]]);
                player.addEquipment(pendingItem);
              }
              else
              {
                pendingItem = Item.create((short)1, GameData.consumables[1][itemIds[pick]]);
                player.addConsumable(pendingItem);
              }
            }
            else
            {
              setState(returnTarget);
            }
            break;
          default: 
            setState(returnTarget);
          }
          break;
        }
      }
      if (100 == curScene)
      {
        drawDialog(graphics);
        return;
      }
      break;
    }
  }

    /*
     * Holds the game's shared state in static fields behind one full-screen canvas. setState switches
     * scenes in two steps: it first drops what the scene being left loaded, then loads what the new
     * scene needs, and finally commits curScene and clears sceneTimer and sceneFrame. run repaints on a
     * fixed cadence until running goes false. A fixed pool of 80 actor shells is handed out and taken
     * back through two linked lists that share the slotNext and slotPrev arrays. moveCamera keeps the
     * view rectangle following the focus point that setCameraFocus stores, and computeTileMask turns
     * such a rectangle into a per-tile bit mask.
     */
    /**
     * A call with the id of the current scene still runs both switches, so that scene's resources
     * are dropped and then loaded again.
     */
    public static void setState(int newId) {
        // lastState is captured before curScene changes, so scene setup code such as case 4 can
        // tell which scene was left.
        switch(lastState = curScene) {
            case 0:
                logoImage = null;
                break;
            case 1:
                logoImage = null;
                // The sound choice just made goes to RMS_CONFIG, which scene 0 reads on the next start.
                saveRecord("RMS_CONFIG", 1);
                break;
            case 2:
                logoImage = null;
                loadedCells = null;
                wantedCells = null;
                cellsToFree = null;
                cellsToRead = null;
                SpriteSet.sets = null;
                break;
            case 3:
                loadingImage = null;
                break;
            case 5:
                if (speakerActor != null) {
                    speakerActor = null;
                }
                dialogString = null;
                dialogSignCount = 0;
                dialogSigns = null;
                dialogBoxes = null;
                dialogOffsets = null;
                break;
            case 6:
                menuCursor = 0;
                break;
            case 7:
                logoImage = null;
                textLines = null;
                break;
            case 8:
            case 18:
                textLines = null;
                break;
            case 9:
                textLines = null;
                pageIndex = 0;
                break;
            case 10:
                textLines = null;
                break;
            case 100:
                dialogState = -1;
                break;
            default:
                break;
        }
        nextState = newId;
        switch (newId) {
            case 0:
                logoImage = GameUtil.loadImage("logo");
                numImage = GameUtil.loadImage("num");
                num1Image = GameUtil.loadImage("num1");
                // A record is created only when loadRecord reports it missing, so an existing
                // record is left as it is.
                if (!loadRecord("RMS_CONFIG", 1)) {
                    saveRecord("RMS_CONFIG", 1);
                }
                if (!loadRecord("RMS_PASS_GAME", 1)) {
                    saveRecord("RMS_PASS_GAME", 1);
                }
                break;
            case 1:
                if (audioPlayer == null) {
                    audioPlayer = new AudioPlayer();
                }
                introStep = 0;
                blinkCounter = 0;
                break;
            case 2:
                // Resetting currentMapId to -1 matters because scene 4 later switches on its
                // value; -1 matches none of those cases.
                currentMapId = -1;
                lastMapId = -1;
                KeyInput.reset();
                loadAnimFile("/bin/animation1.bin");
                menuAnimIndex = 0;
                menuAnimFrame = 0;
                menuFrameDuration = 0;
                menuFrameTick = 0;
                // Player, digitsImage and borderImage are built once; no release branch clears
                // them, so they survive later scene changes.
                if (player == null) {
                    player = new Player();
                }
                if (digitsImage == null) {
                    digitsImage = GameUtil.loadImage("shuzi");
                }
                if (borderImage == null) {
                    borderImage = GameUtil.loadImage("321");
                }
                // The assignment inside the condition stores hasSavedGame's result. menuCursor
                // becomes 1 only when input is locked, and leaving scene 6 puts it back to 0.
                if (hasSaveData = hasSavedGame()) {
                    menuCursor = 1;
                    // Continue enters the saved map: the first int of the game record.
                    savedMapId = GameUtil.unpackInt(readRecordStore("gameek", 1), 0, 4);
                }
                // The menu music; AudioPlayer leaves it running when it already plays.
                AudioPlayer.play(0, -1);
                break;
            case 3:
                AudioPlayer.stop();
                // The progress counters are cleared before LoadThread starts, so the thread begins
                // from zero.
                loadStep = 0;
                loadProgress = 0;
                loadingWidth = (loadingImage = GameUtil.loadImage("loading")).getWidth();
                loadingHeight = loadingImage.getHeight();
                // Centres the loading image in the 176 by 220 view; an image 100 px wide gives x =
                // (176 - 100) / 2 = 38.
                loadingX = (176 - loadingWidth) / 2;
                loadingY = (220 - loadingHeight) / 2;
                (new LoadThread()).start();
                showMessage(GameTables.shopDescriptions[0], 3, 10);
                break;
            case 4:
                // These UI images load lazily, and no shown release branch clears them, so they
                // stay cached across menu visits.
                if(hudLeftImage == null){
                    hudLeftImage = GameUtil.loadImage("UI1");
                }
                if(ui5Image == null){
                    ui5Image = GameUtil.loadImage("UI5");
                }
                if(numbers == null){
                    numbers = GameUtil.loadImage("num3");
                }
                if(softKeyRightImage  == null){
                    softKeyRightImage = GameUtil.loadImage("UI3");
                }
                if(softKeyLeftImage==null){
                    softKeyLeftImage = GameUtil.loadImage("UI4");
                }
                if(stockIcon == null){
                    stockIcon = GameUtil.loadImage("yao");
                }
                // Coming back from scene 13 skips KeyInput.reset, so key state carries over from
                // that scene.
                if (lastState != 13) {
                    KeyInput.reset();
                }
                // Only the listed currentMapId values turn on effect switch 5; any other value, such
                // as 3 or -1, turns on nothing. As the last statement in the switch it needs no
                // break.
                switch (currentMapId) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                        setEffectSwitch(1, 5);
                }
                Player.controlLocked = false;
                AudioPlayer.play(0, -1);
                break;
            case 5:
                // Dialog setup reads dialogActorId, dialogTextIndex, dialogId, dayTime and
                // conductRole, so these must be set before setState(5).
                speakerActor = getActor(dialogActorId);
                dialogString = dialogTexts[dialogTextIndex];
                // Signs are stored flat in triples: index n*3 is a text offset and n*3+1 its kind.
                // An array of 9 shorts gives 3 signs.
                dialogSignCount = (dialogSigns = dialogSignTable[dialogTextIndex]).length / 3;
                if (conductRole.state != 100) {
                    conductRole.setState(0);
                }
                player.setState(0);
                dialogStartPos = 0;
                // The caret starts at the full text length.
                caretPos = dialogString.length();
                textColor = 16777215;
                int[][] frames;
                switch (dialogId) {
                    case 0:
                    case 1:
                        // dayTime 0 picks frame set 0 and any other value picks set 1.
                        dialogBoxes = dayTime == 0 ? GameMenu.getFrames(0) : GameMenu.getFrames(1);
                        break;
                    case 2:
                        // Counting starts at 1 because the text before the first option sign forms
                        // the first option.
                        dialogChoice = 1;
                        dialogOptionCount = 1;
                        // every sign of kind 0 or 6 starts a new option
                        for (int n = 0; n < dialogSignCount; n++) {
                            if (dialogSigns[n * 3 + 1] == 0 || dialogSigns[n * 3 + 1] == 6) {
                                dialogOptionCount++;
                            }
                        }
                        (dialogOffsets = new int[dialogOptionCount + 1])[dialogOptionCount] = dialogString.length();

                        // The index starts at 1 because dialogOffsets[0] keeps its default 0,
                        // which is where the text starts. For example, kind-0 signs at offsets 5
                        // and 12 in a 20-character string give offsets [0, 5, 12, 20].
                        int option = 1;
                        for (int sign = 0; sign < dialogSignCount; sign++) {
                            if (dialogSigns[sign * 3 + 1] == 0 || dialogSigns[sign * 3 + 1] == 6) {
                                dialogOffsets[option++] = dialogSigns[sign * 3];
                            }
                        }
                        // This reads the kind of the first sign, so dialog id 2 expects at least
                        // one sign.
                        dialogOptionsEnabled = dialogSigns[1] == 6;
                        // Each frame row is copied into a 5-wide row, so a GameMenu frame row may
                        // hold at most 5 values.
                        dialogBoxes = new int[(frames = GameMenu.getFrames(2)).length][5];
                        for (int n = 0; n < frames.length; n++) {
                            System.arraycopy(frames[n], 0, dialogBoxes[n], 0, frames[n].length);
                        }
                        if (dialogOptionCount > 2) {
                            // With 5 options and options disabled, 5 - 1 - 3 = 1, so the value
                            // drops by one boldFontHeight. With options enabled it drops by two
                            // boldFontHeights.
                            dialogBoxes[0][2] = frames[0][2] - GameTables.boldFontHeight * (dialogOptionCount - (dialogOptionsEnabled ? 0 : 1) - 3);
                        }
                        break;
                    case 3:
                        dialogBoxes = GameMenu.getFrames(3);
                        // Dialog id 3 uses frame set 3 and a different text colour from the
                        // default set above.
                        textColor = 7729884;
                        break;
                    default:
                        break;
                }
                // Case 5 returns here and skips the shared tail, so it repeats the same three
                // commit assignments itself.
                curScene = newId;
                sceneTimer = 0;
                sceneFrame = 0;
                return;
            case 6:
                KeyInput.reset();
                GameMenu.pushState(110);
                GameMenu.setPlayer(player);
                break;
            case 7:
                AudioPlayer.stop();
                KeyInput.reset();
                System.out.println("Debug >> initGamePass()");
                // The text is wrapped only while textLines is null; leaving scenes 8, 9 and 10
                // clears it, but leaving scene 7 does not. Wrapping uses smallFont and a width of
                // 166.
                if (textLines == null) {
                    textLines = wrapText("\u5362\u514b\u65af\u548c\u96ea\u5a1c\u4e00\u8d77\u56de\u5230\u4e86\u4eba|\u65cf\u7684\u9886\u5730\u3002\u4e00\u624b\u51fb\u788e\u4ea1\u7075\u65cf|\u4fb5\u7565\u7684\u5362\u514b\u65af\u88ab\u9080\u8bf7\u52a0\u5165\u4eba|\u65cf\u519b\u56e2\uff0c\u4f46\u88ab\u4ed6\u62d2\u7edd\u3002\u4ed6\u5c06|\u7ee7\u7eed\u8e0f\u4e0a\u5bfb\u627e\u4eb2\u4eba\u7684\u65c5\u7a0b\uff0c|\u800c\u4e14\u8eab\u8fb9\u4e5f\u591a\u4e86\u4e00\u4e2a\u966a\u4f34\u4ed6|\u7684\u4eba\u2014\u2014\u96ea\u5a1c\u3002|    \u6e38\u620f\u7ed3\u675f",
                            GameTables.smallFont, 166);
                }
                break;
            case 8:
                System.out.println("game continue");
                AudioPlayer.stop();
                KeyInput.reset();
                // Unlike scenes 7, 9 and 10, this prompt is wrapped again on every entry.
                textLines = wrapText("\u4f60\u5df2\u7ecf\u6b7b\u4ea1,|\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f", GameTables.smallFont, 166);
                break;
            case 9:
                if (textLines == null) {
                    textLines = wrapText("\u6e38\u620f\u6309\u952e:|\u65b9\u5411\u952e\u5de6\u548c\u6570\u5b57\u952e4:|\u5f80\u5de6\u884c\u8d70|\u53cc\u51fb\u540e\u4e0d\u91ca\u653e\u6309\u952e\u5de6\u5954\u8dd1.|\u65b9\u5411\u952e\u53f3\u548c\u6570\u5b57\u952e6:|\u5f80\u53f3\u884c\u8d70|\u53cc\u51fb\u540e\u4e0d\u91ca\u653e\u6309\u952e\u53f3\u5954\u8dd1|\u65b9\u5411\u952e\u4e0a\u548c\u6570\u5b57\u952e2:|\u8df3\u8dc3|\u6570\u5b57\u952e1:|\u5de6\u8de8\u8d8a\u8df3|\u6570\u5b57\u952e3:|\u53f3\u8de8\u8d8a\u8df3",
                            GameTables.smallFont, 166);
                }
                break;
            case 10:
                if (textLines == null) {
                    textLines = wrapText(aboutTexts[0], GameTables.smallFont, 166);
                }
                break;
            case 15:
                // '+' binds tighter than '<<', so this is (viewX + 88) << 8, the view centre in
                // 8-bit fixed point; viewX = 100 gives 48128. panStepX and panStepY become the components
                // of panSpeed along the angle to the camera target.
                cameraCenterX = viewX + 88 << 8;
                cameraCenterY = viewY + 110 << 8;
                int angle = GameUtil.atan2Angle(cameraTargetX - cameraCenterX, cameraTargetY - cameraCenterY);
                panStepX = GameUtil.scaledCos(panSpeed, angle);
                panStepY = GameUtil.scaledSin(panSpeed, angle);
                break;
            case 16:
                GameMenu.pushState(106);
                GameMenu.setPlayer(player);
                break;
            case 17:
                // scale the map onto a 320 px wide overview
                TileMap.miniMapHeight = (TileMap.mapHeight << 8) / TileMap.mapWidth * 320 >> 8;
                TileMap.miniMapY = 220 - TileMap.miniMapHeight >> 1;
                // TileMap.scrollX maps viewX onto the 320-wide scale and is capped at 144, which is 320 -
                // 176. The same test runs twice, so a low value gains 4 in total: 50 becomes 54,
                // while 160 becomes 144.
                if ((TileMap.scrollX = viewX * 320 / TileMap.mapWidth) + 176 < 320) {
                    TileMap.scrollX += 2;
                } else {
                    TileMap.scrollX = 144;
                }
                if (TileMap.scrollX + 176 < 320) {
                    TileMap.scrollX += 2;
                    break;
                }
                TileMap.scrollX = 144;
                break;
            case 18:
                textLines = wrapText("\u6e38\u620f\u5b58\u6863\u70b9,|\u662f\u5426\u4fdd\u5b58\u6e38\u620f\uff1f", GameTables.smallFont, 166);
                break;
            case 19:
                if (ui2Image == null) {
                    ui2Image = GameUtil.loadImage("UI2");
                }
                break;
            case 24:
                GameMenu.pushState(101);
                GameMenu.setPlayer(player);
                break;
            case 99:
                // Scene 99 writes extraBytes[2] and extraBytes[4], so extraBytes must exist and
                // hold at least 5 entries.
                resetExtras();
                extraBytes[4] = 0;
                extraBytes[2] = 0;
                ruleNames = null;
                purchaseDone = false;
                returnTarget = 0;
                autoSave = false;
                pendingItem = null;
                break;
            default:
                break;
        }
        curScene = newId;
        sceneTimer = 0;
        sceneFrame = 0;
    }

    /**
     * Each pass sets a deadline 70 ms ahead, paints synchronously through serviceRepaints, then
     * yields until the deadline, which caps the loop near 14 frames a second. A frame that
     * overruns starts the next one at once.
     */
    public final void run() {
        while (running) {
            long deadline = System.currentTimeMillis() + 70L;
            repaint();
            serviceRepaints();
            while (deadline  > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        if (!running) {
            exitGame();
        }
    }

    /**
     * updateActors runs first. Then, while curGroup is non-negative, advanceScene drives the camera;
     * otherwise scene 15 snaps the camera and every other scene moves it gradually. The tile map
     * is given the new view last.
     */
    private static void updateView() {
        updateActors();
        if (curGroup >= 0) {
            advanceScene();
        } else if (curScene == 15) {
            moveCamera(false);
        } else {
            moveCamera(true);
        }
        TileMap.refresh(viewX, viewY, forceTileRefresh);
        forceTileRefresh = false;
    }

    /**
     * Always takes the head of the free list. For a non-negative id, creation is skipped when the
     * type's flag bit 2 is set and force is false. A negative id creates a shell only with force,
     * using pendingActorType. Types 0, 1, 2 and negative types build no new shell and reuse
     * whatever object already sits in the slot.
     */
    static Actor activateActor(int actorId, boolean force) {
        Diagnostics.check(firstFreeIndex >= 0, "No available actor shells!");
        Diagnostics.check(actorId < 0 || actorSlots[actorId] < 0,
                new StringBuffer("actor #").append(actorId).append(" has been already activated.").toString());
        short slot = (short) firstFreeIndex;
        create: {
            if (slot >= 0 && (actorId >= 0 || force)) {
                int type;
                if (actorId >= 0) {
                    if ((actorRecords[2 + actorRecordStarts[actorId]] & 2) != 0 && !force) {
                        break create;
                    }
                    type = actorRecords[0 + actorRecordStarts[actorId]];
                } else {
                    type = pendingActorType;
                }
                if (type >= 0) {
                    switch (type) {
                        case 5:
                            actors[slot] = new BossAi();
                            actors[slot].groupIndex = -1;
                            break;
                        case 12:
                            actors[slot] = new PatrolMover();
                            actors[slot].groupIndex = -1;
                            break;
                        case 13:
                            actors[slot] = new PhaseTimer();
                            actors[slot].groupIndex = -1;
                            break;
                        case 21:
                            actors[slot] = new ChaserEnemy();
                            actors[slot].groupIndex = -1;
                            break;
                        case 26:
                            actors[slot] = new EliteEnemy();
                            actors[slot].groupIndex = -1;
                            break;
                        case 29:
                        // Several type ids share one class: 29 to 33 use RewardGiver, 42 and 106 use
                        // EnemyShooter, and 43 and 107 use MainScreen.
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                            actors[slot] = new RewardGiver();
                            actors[slot].groupIndex = -1;
                            break;
                        case 34:
                            actors[slot] = new IdleEnemy();
                            actors[slot].groupIndex = -1;
                            break;
                        case 35:
                            actors[slot] = new IntroScene();
                            actors[slot].groupIndex = -1;
                            break;
                        case 37:
                            actors[slot] = new ItemPickup();
                            actors[slot].groupIndex = -1;
                            break;
                        case 40:
                            actors[slot] = new Launcher();
                            actors[slot].groupIndex = -1;
                            break;
                        case 42:
                        case 106:
                            actors[slot] = new EnemyShooter();
                            actors[slot].groupIndex = -1;
                            break;
                        case 43:
                        case 107:
                            actors[slot] = new MainScreen();
                            actors[slot].groupIndex = -1;
                            break;
                        case 89:
                            actors[slot] = new ProximityTrigger();
                            actors[slot].groupIndex = -1;
                            break;
                        case 104:
                            actors[slot] = new RegionEnterTrigger();
                            actors[slot].groupIndex = -1;
                            break;
                        case 105:
                            actors[slot] = new RegionLeaveTrigger();
                            actors[slot].groupIndex = -1;
                            break;
                        case 108:
                            actors[slot] = new MoneyDrop();
                            actors[slot].groupIndex = -1;
                            break;
                        case 109:
                            actors[slot] = new ShooterEnemy();
                            actors[slot].groupIndex = -1;
                            break;
                        case 118:
                            actors[slot] = new TimedTrigger();
                            actors[slot].groupIndex = -1;
                            break;
                        case 119:
                            actors[slot] = new WanderChase();
                            actors[slot].groupIndex = -1;
                            break;
                        default:
                            if (type != 0 && type != 1 && type != 2) {
                                actors[slot] = new BaseScreen();
                                actors[slot].groupIndex = -1;
                            }
                            break;
                    }
                    if (pendingActorType >= 0) {
                        pendingActorType = -1;
                    }
                }
            }
        }
        // Reached when the free list is empty and the diagnostic check did not stop execution.
        if (slot < 0) {
            return null;
        }
        // The actor's activate may refuse. In that case the slot stays at the free-list head, no
        // id mapping is written, and null is returned.
        if (actors[slot].activate(slot, actorId, force)) {
            if (actorId >= 0) {
                actorSlots[actorId] = slot;
            }
            // unlink the slot from the free list and push it onto the active list
            if ((firstFreeIndex = slotNext[slot]) >= 0) {
                slotPrev[firstFreeIndex] = -1;
            }
            slotNext[slot] = firstActorIndex;
            if (firstActorIndex >= 0) {
                slotPrev[firstActorIndex] = slot;
            }
            firstActorIndex = slot;
            Diagnostics.actorActivated();
            return actors[slot];
        }
        return null;
    }

    /**
     * Force-activates and initialises the actor only when it has no slot, then returns it through
     * the slot mapping.
     * It returns null when no shell is free.
     */
    private static Actor getOrActivateActor(int actorId) {
        Actor actor;
        if (actorSlots[actorId] < 0 && (actor = activateActor(actorId, true)) != null) {
            actor.initRole();
        }
        return actorSlots[actorId] < 0 ? null : actors[actorSlots[actorId]];
    }

    /**
     * Releases only when the actor's canRelease agrees. It clears the id mapping, unlinks the slot
     * from the active list, moving firstActorIndex when the slot was its head, and pushes the slot
     * onto the free-list head. It returns the released actor, or null when release is refused.
     */
    static Actor deactivateActor(int slot) {
        int id;
        Diagnostics.check((id = actors[slot].actorId) < 0 || actorSlots[id] >= 0,
                new StringBuffer("actor ").append(id).append(" has not been activated yet.").toString());
        if (actors[slot].canRelease()) {
            if (id >= 0) {
                actorSlots[id] = -1;
            }
            // unlink the slot from the active list and push it onto the free list
            if (slotPrev[slot] >= 0) {
                slotNext[slotPrev[slot]] = slotNext[slot];
            } else {
                firstActorIndex = slotNext[slot];
            }
            if (slotNext[slot] >= 0) {
                slotPrev[slotNext[slot]] = slotPrev[slot];
            }
            slotPrev[slot] = -1;
            slotNext[slot] = firstFreeIndex;
            if (firstFreeIndex >= 0) {
                slotPrev[firstFreeIndex] = slot;
            }
            firstFreeIndex = slot;
            // The active count is kept with the list, so it falls only when a release really
            // happens.
            Diagnostics.activeActorCount--;
            if (Diagnostics.enabled) {
                Diagnostics.log(new StringBuffer(" -- _active_actors_count ").append(Diagnostics.activeActorCount).toString());
            }
            return actors[slot];
        }
        return null;
    }

    // one bit per 256 px tile, each tile row taking (limitX + 1) bits
    private static long computeTileMask(short[] rect) {
        long mask = 0L;
        // limitX and limitY are the last 256-px tile indexes; a map 1024 px wide gives limitX 3
        // and rows 4 bits wide.
        int limitX = TileMap.mapWidth - 1 >> 8;
        int limitY = TileMap.mapHeight - 1 >> 8;
        int lastTileX = rect[2] >> 8;
        if (lastTileX > limitX)
            lastTileX = limitX;
        int lastTileY = rect[3] >> 8;
        if (lastTileY > limitY)
            lastTileY = limitY;
        int tileY = rect[1] >> 8;
        if (tileY < 0)
            tileY = 0;
        // The rectangle is clamped to the map's tiles. With mapWidth 1024 and rect [300, 0, 700,
        // 100], tiles 1 and 2 of row 0 are set, giving mask 6.
        int firstTileX = rect[0] >> 8;
        if (firstTileX < 0)
            firstTileX = 0;
        int rowWidth = limitX + 1;
        // Bit index is tileY * (limitX + 1) + tileX. Java uses only the low 6 bits of a long shift
        // count, so the layout stays distinct only while the tile count is at most 64.
        long selector = 1L << tileY * rowWidth;
        for (; tileY <= lastTileY; tileY++) {
            for (int tileX = firstTileX; tileX <= lastTileX; tileX++) {
                mask |= selector << tileX;
            }
            selector <<= rowWidth;
        }
        return mask;
    }

    public static void moveCamera(boolean gradual) {
        // The target top-left is the focus minus half the view, clamped to 0 through mapWidth -
        // 177 horizontally and 0 through mapHeight - 221 vertically.
        int newCameraX = camX - 88;
        if (newCameraX < 0)
            newCameraX = 0;
        if (newCameraX >= TileMap.mapWidth - 176)
            newCameraX = TileMap.mapWidth - 176 - 1;
        int newCameraY = camY - 110;
        if (newCameraY < 0)
            newCameraY = 0;
        if (newCameraY >= TileMap.mapHeight - 220)
            newCameraY = TileMap.mapHeight - 220 - 1;
        // The camera moves only when one of flags 1, 2 or 4 is set; otherwise just viewBounds is
        // refreshed from the current position.
        if (hasFlag((byte)1) || hasFlag((byte)2) || hasFlag((byte)4)) {
            if (gradual) {
                int dx = newCameraX - viewX;
                int dy = newCameraY - viewY;
                int absDX = (dx >= 0 ? dx : -dx);
                int absDY = (dy >= 0 ? dy : -dy);
                // clamp the step along the dominant axis to 30 px, keeping the direction
                if (absDX > absDY) {
                    if (absDX > 30) {
                        // The other axis is scaled by the dy/dx ratio in 8-bit fixed point. For dx
                        // = 90 and dy = 30 the ratio is 85, giving dx = 30 and dy = 9, and the
                        // camera then moves by half of that, 15 and 4. Equal |dx| and |dy| are
                        // never capped.
                        int ratio = (dy << 8) / dx;
                        dy = (dx = dx > 0 ? 30 : -30) * ratio >> 8;
                    }
                } else if (absDX < absDY && absDY > 30) {
                    int ratio = (dx << 8) / dy;
                    dx = (dy = dy > 0 ? 30 : -30) * ratio >> 8;
                }
                viewX += dx / 2;
                viewY += dy / 2;
            } else {
                viewX = newCameraX;
                viewY = newCameraY;
                // The focus is derived again from the clamped position, so after a snap camX and
                // camY never point outside the allowed range.
                camX = newCameraX + 88;
                camY = newCameraY + 110;
            }
        }
        viewBounds[0] = (short)viewX;
        viewBounds[1] = (short)viewY;
        viewBounds[2] = (short)(viewX + 176);
        viewBounds[3] = (short)(viewY + 220);
    }

    /**
     * Only stores the focus; the camera follows on the next moveCamera call.
     */
    public static void setCameraFocus(int x, int y) {
        camX = x;
        camY = y;
    }

    /*
     * Game canvas whose state is almost entirely static, shared by every method. runLoadStep is called
     * repeatedly and uses the loadStep counter to spread a map change over many calls: release,
     * tiles, animation-set diff, chunked set loading, cell loading, then script and scene data.
     * advanceScene and resetScene play a scene group taken from the tables filled by loadGroups, using
     * curGroup, curFrame and groupActor. Key events are turned into masks for KeyInput, and fades and
     * bars only set fields before setting numbered effect switches with setEffectSwitch.
     */
    /**
     * All fields are static, so a second instance of this canvas would share the same scene, load and
     * input state.
     */
  /**
   * 按给定的变换类型绘制图像的一个区域
   * drawRotatedImage
   * @param g 图形的Graphics
   * @param img 需要变换的图形
   * @param srcX 区域左上角的x
   * @param srcY 区域左上角的y
   * @param w 区域的宽
   * @param h 区域的高
   * @param x 绘制图形的x坐标
   * @param y 绘制图形的y坐标
   * @param anchor 定位
   * @param transform 变换类型 (0..7)
   */
  public static void drawRotatedImage(Graphics g,
                                      Image img,
                                      int srcX,
                                      int srcY,
                                      int w,
                                      int h,
                                      int x,
                                      int y,
                                      int anchor,
                                      int transform) {
    // The clip is w by h at (x, y), or h by w for transforms 1, 3, 6 and 7, which swap the axes.
    // The whole image is then drawn shifted so that the wanted region falls in the clip, and for
    // flipped axes the offset counts from the far edge. For example, with ROTATE_180, a 100-wide
    // image, srcX 10 and w 20, the image is drawn at x - 70.
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    switch (transform) {
      case 0:
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, anchor);
        break;
      case 1:
        g.setClip(x, y, h, w);
        dg.drawImage(
        img,
        x - srcY,
        y - (img.getWidth() - srcX - w),
        anchor,
        DirectGraphics.ROTATE_90);
        break;
      case 2:
        g.setClip(x, y, w, h);
        dg.drawImage(
        img,
        x - (img.getWidth() - srcX - w),
        y - (img.getHeight() - srcY - h),
        anchor,
        DirectGraphics.ROTATE_180);
        break;
      case 3:
        g.setClip(x, y, h, w);
        dg.drawImage(
        img,
        x - (img.getHeight() - srcY - h),
        y - srcX,
        anchor,
        DirectGraphics.ROTATE_270);
        break;
      case 4:
        g.setClip(x, y, w, h);
        dg.drawImage(
        img,
        x - (img.getWidth() - srcX - w),
        y - srcY,
        anchor,
        DirectGraphics.FLIP_HORIZONTAL);
        break;
      case 5:
        g.setClip(x, y, w, h);
        dg.drawImage(
        img,
        x - srcX,
        y - (img.getHeight() - srcY - h),
        anchor,
        DirectGraphics.FLIP_VERTICAL);
        break;
      case 6:
        g.setClip(x, y, h, w);
        dg.drawImage(
        img,
        x - (img.getHeight() - srcY - h),
        y - (img.getWidth() - srcX - w),
        anchor,
        DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
        break;
      case 7:
        g.setClip(x, y, h, w);
        dg.drawImage(
        img,
        x - srcY,
        y - srcX,
        anchor,
        DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
        break;
      default:
        break;
    }
    // Always resets the clip to a 176 by 220 rectangle, even for an unknown transform that drew
    // nothing, so callers cannot keep an earlier clip.
    g.setClip(0, 0, 176, 220);
    return;
  }

  /* 读取动画信息，建立帧-组转换表 */
  private static void loadGroups(DataInputStream file)
      throws IOException {

    // The layout is a byte group count, then per group a short length and a byte size, then per
    // entry a short id, a byte record count and 9 bytes per record. Counts are read as signed
    // bytes, so they must stay within 0 to 127.
    groupLengths = new short[groupCount = file.readByte()];
    groupSizes = new byte[groupCount];
    groupRoleIds = new short[groupCount][];
    groupTracks = new byte[groupCount][][];

    for (int i = 0; i < groupCount; i++) {
      groupLengths[i] = file.readShort();
      byte size = file.readByte();
      groupSizes[i] = size;
      groupRoleIds[i] = new short[size];
      groupTracks[i] = new byte[size][];
      for (int j = 0; j < size; j++) {
        groupRoleIds[i][j] = file.readShort();
        byte len = file.readByte();
        groupTracks[i][j] = new byte[len * 9];
        file.readFully(groupTracks[i][j]);
      }
    }
  }

  /**
   * Linear search that returns the first group whose id list contains actorId, or -1 if none does.
   */
  static int getGroup(int actorId) {
    for (int i = 0; i < groupCount; i++)
      for (int j = 0; j < groupSizes[i]; j++)
        if (groupRoleIds[i][j] == actorId)
          return i;
    return -1;
  }

  static void resetScene() {
    curFrame = curGroup = -1;
    short slot;

    // groupActorId must be a valid actor index here; the actor keeps its slot but is switched off.
    if ((slot = actorSlots[groupActorId]) >= 0) {
      actors[slot].setActive(false);
    }
    groupActorId = -1;
    groupActor = null;
    // Mode 3 zeroes the bar fields and clears effect switch 8.
    setCurtainMode(3);

    dialogLines = null;

    // The player is only reset while it holds a slot; the mask keeps only its bits of flags and
    // clears the rest.
    if (player.groupIndex >= 0) {
      if (player.animId == FrameTables.playerAnims[0][0]) {
        player.halt();
        player.setState(0);
      }
      player.status &= 0x300000ff;
      player.clearFlag(1090519040);

    }
  }

  /* 运行场景 */
  private static void advanceScene() {
    // A new group starts here, so curGroup and groupActor must already be set. The indices of all
    // listed actors are cleared first, so only the actors of this group end up with index 0 to
    // size - 1.
    if (curFrame < 0) {
      // begin running a new group
      for (int j = firstActorIndex; j >= 0; j = slotNext[j]) {
        actors[j].groupIndex = -1;
      }

      curFrame = 0; // start processing the group
      frameCounter = 0;

      for (int i = 0; i < groupSizes[curGroup]; i++) {
        // create an actor in this scene
        Actor actor;
        actor = getOrActivateActor(groupRoleIds[curGroup][i]);

        actor.groupIndex = i;
        actor.cameraSnap = 0;

        actor.reset();
      }

      dialogLines = null;

      // Unlike later frames, the start of a group tests groupActor's flag for 0 or 1 to choose
      // whether to set menu mode 0.
      if (groupActor.readParam(16399) == 0 || groupActor.readParam(16399) == 1) {
        GameState.setCurtainMode(0);
      }

    } else {
      // show the next frame of the scene
      if (scenePaused) {
        // While paused, the frame advances on every third call; otherwise it advances every call
        // and frameCounter grows by 3 to stay in step. Six paused calls move curFrame by 2.
        if (++frameCounter % 3 == 0) curFrame++;
      } else {
        frameCounter += 3;
        curFrame++;
      }
      // The group ends once groupLengths frames have played; in scene 14 the previous state is
      // then restored.
      if (curFrame >= groupLengths[curGroup]) {
        resetScene();
        if (curScene == 14) {
          setState(lastState);
          return;
        }
      } else {
        if ((groupActor.readParam(16399) != 2)
            && (groupActor.readParam(16399) != 1)) {
          // Positions carry 8 fraction bits, so posX 2560 gives camX 10.
          camX = groupActor.posX >> 8;
          camY = groupActor.posY >> 8;
          if (groupActor.cameraSnap == 0) moveCamera(true);
          else moveCamera(false);
        } else {
          moveCamera(true);
          if (groupActor.readParam(16399) == 1) {
            player.focusCamera();
          }

        }

      }
    }
  }

  /**
   * Writes only when the value changes, which ends the same as a plain assignment.
   */
  static void setPaused(boolean paused) {
    if (scenePaused == paused) {

      return;
    }
    scenePaused = paused;
  }

  /**
   * Each call does the work for the current loadStep value and returns it plus one; calls that
   * hit no listed value do nothing. currentMapId is the map being loaded and lastMapId the map
   * before it.
   */
  private static int runLoadStep() {

    // do an incremental loading step
    if (loadStep == 1) {//清理
      releaseResources(false);
    }
    else if (loadStep == 15) {//载入Tile
      TileMap.load(currentMapId);
    } else if (loadStep == 25) {//分析需要加载的动画

      // step 1. load animation references
      // step 1.1. create temp buffers
      // The arrays are only reallocated when their size changes, so sets and cells already loaded
      // carry over to the next map.
      if ((SpriteSet.cells == null) || (SpriteSet.cells.length != spriteCellCount)) {
        SpriteSet.cells = new Cell[spriteCellCount];
      }
      if ((SpriteSet.sets == null) || (SpriteSet.sets.length != animCount)) {
        SpriteSet.sets = new SpriteSet[animCount];
      }
      int s;
      if (animMask == null) {
        animMask = new long[animCount / 64 + 1];
      }
      for (int i = 0; i < animMask.length; i++) {
        animMask[i] = 0;
      }
      if (loadedCells == null) {
        loadedCells = new long[spriteCellCount / 64 + 1];
      }
      wantedCells = new long[loadedCells.length];
      cellsToFree = new long[loadedCells.length];
      cellsToRead = new long[loadedCells.length];

      // step 1.2. track necessary animations
      for (int p = mapAnimSets[currentMapId].length - 1; p >= 0; p--) {
        s = mapAnimSets[currentMapId][p];
        animMask[s / 64] |= 1l << (s % 64);
      }
      if (lastMapId != -1) {
        for (s = mapAnimSets[lastMapId].length - 1; s >= 0; s--) {
          int setId;
          if ((animMask[(setId = mapAnimSets[lastMapId][s]) / 64] & (1l << (setId % 64))) != 0) {
            animMask[setId / 64] &= ~(1l << (setId % 64));
          }

        }//标记屏蔽
      }

      // animation.bin is opened only if some bit is still set. Its header is the set count, the
      // cell count and then set count + 1 int offsets, and the break keeps it to a single stream.
      for (s = 0; s < animMask.length; s++) {

        if (animMask[s] != 0) {
          // step 2. open stream to reading animation data and skip the offset values
          animCursor = 0;
          animStream = null;
          try {
            animStream = new DataInputStream("".getClass().getResourceAsStream("/bin/animation.bin"));
            int setsCount = animStream.readShort();
            animStream.readShort(); // count of cells
            animOffsets = new int[setsCount + 1];

            for (int i = 0; i < animOffsets.length; i++) {
              animOffsets[i] = animStream.readInt();
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }

          break;
        }
      }

    } else if (25 < loadStep && loadStep < 80) {//加载动画
      // Each call from 26 to 79 reads or skips at most two sets.
      if (!loadAnimChunk()) {
        if (loadStep >= 79) loadStep = 78;
      }

    } else if (loadStep == 85) {//加载动画结束

      // Runs once the set chunks are done; it reads the cell part of the same stream.
      loadAnimCells();
    } else if (loadStep == 90) {//加载脚本和场景
      // step 0. load script data

      DataInputStream dataFile = null;
      try {
        // Script blocks and the text table come from one stream, in that order, before the scene
        // itself is read from scenes.bin.
        dataFile = new DataInputStream("".getClass().getResourceAsStream("/bin/script.bin"));
        loadScriptBlocks(dataFile, currentMapId);
        loadTextTable(dataFile, currentMapId);
        dataFile.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      loadScene(currentMapId);
    }

    // The first call with loadStep 0 returns 1.
    return ++loadStep;
  }

  /* 释放场景数据 */
  public static void releaseResources(boolean releaseAll) {
    // Actor, group and tile data are always dropped.
    actorRecords = null;
    actorRecordStarts = null;
    actorSlots = null;
    actorMasks = null;
    TileMap.clear();
    // With releaseAll, every set and the cell bitsets go. Otherwise only sets used by lastMapId
    // and not by currentMapId are freed, so both must still name those maps when this runs.
    if (releaseAll) {
      for (int i = 0; i < animCount; i++) {
        if (SpriteSet.sets[i] != null) {
          SpriteSet.sets[i].release();
          SpriteSet.sets[i] = null;
          System.out.println("DEBUG >>　realse animation[" + i + "].");
        }
      }
      loadedCells = null;
      wantedCells = null;
      cellsToFree = null;
      cellsToRead = null;
      SpriteSet.sets = null;
    } else if (mapAnimSets != null) {
      releaseAnimations(currentMapId, lastMapId);
    }

    groupRoleIds = null;
    groupSizes = null;
    groupLengths = null;
    groupTracks = null;
    // Marks no scene running, because the group tables it needs are now gone.
    curGroup = curFrame = -1;
    groupActorId = -1;
    conditionTables = null;
    conductTables = null;
    dialogTexts = null;
    //手动控制GC
    System.gc();
  }

  /* 读取配置文件 */
  private static void loadConfig() {
    DataInputStream dataFile = null;
    try {
      // config.bin has a byte map count, then count + 1 scene offsets, four shorts, each map's id
      // list as a short length plus shorts, and a byte link count followed by 7-byte link records.
      dataFile = new DataInputStream("".getClass().getResourceAsStream("/bin/config.bin"));
      mapCount = dataFile.readByte();
      sceneOffsets = new int[mapCount + 1];
      //偏移表
      for (int i = 0; i < sceneOffsets.length; i++) {
        sceneOffsets[i] = dataFile.readInt();
      }
      publicAnimId = dataFile.readShort();
      animCount = dataFile.readShort();
      tileCellCount = dataFile.readShort();
      spriteCellCount = dataFile.readShort();
      // The TileMap cell table is sized from tileCellCount, and SpriteSet's from spriteCellCount in
      // runLoadStep.
      TileMap.cells = new Cell[tileCellCount];
      mapAnimSets = new short[mapCount][];

      for (int i = 0; i < mapCount; i++) {
        mapAnimSets[i] = new short[dataFile.readShort()];

        for (int j = 0; j < mapAnimSets[i].length; j++) {
          mapAnimSets[i][j] = dataFile.readShort();
        }

      }
      linkCount = dataFile.readByte();
      roleSpriteIds = new short[linkCount];
      roleTypes = new short[linkCount];
      linkType = new byte[linkCount];
      roleFlags = new byte[linkCount];
      linkFlag = new byte[linkCount];
      for (int i = 0; i < linkCount; i++) {
        roleSpriteIds[i] = dataFile.readShort();
        roleTypes[i] = dataFile.readShort();
        linkType[i] = dataFile.readByte();
        roleFlags[i] = dataFile.readByte();
        linkFlag[i] = dataFile.readByte();
      }

      dataFile.close();
    } catch (Exception ex) {

    }
  }

  /* 加载场景 */
  private static void loadScene(int mapId) {

    DataInputStream dataFile = null;

    try {
      dataFile = new DataInputStream("".getClass().getResourceAsStream("/bin/scenes.bin"));
      // sceneOffsets[mapId] is the byte offset of this scene within scenes.bin.
      dataFile.skip(sceneOffsets[mapId]);
      dataFile.readShort();
      keyTableId = dataFile.readShort();
      sceneFlags = dataFile.readInt();

      dataFile.readShort();
      // The offsets are in bytes and are halved into short indices. Offsets {0, 6, 10} give
      // actorRecordStarts {0, 3, 5} and five shorts in actorRecords, so actor 0 owns entries 0 to 2.
      actorSlots = new short[actorCount = dataFile.readShort()];
      int actorOffsets[] = new int[actorCount + 1];
      actorRecordStarts = new short[actorCount + 1];
      actorMasks = new long[actorCount];
      for (int i = 0; i < actorOffsets.length; i++) {
        actorOffsets[i] = dataFile.readInt();
        actorRecordStarts[i] = (short) (actorOffsets[i] >> 1);
      }
      actorRecords = new short[actorOffsets[actorCount] >> 1];
      for (int i = 0; i < actorRecords.length; i++) {
        actorRecords[i] = dataFile.readShort();
      }

      // scene definition
      loadGroups(dataFile);

      dataFile.close();

      // A negative record id means the scene has no key table.
      if (keyTableId >= 0) {
        loadKeyTable(keyTableId);
      }

    } catch (Exception ex) {
      ex.printStackTrace();

    }
  }

  private static void loadKeyTable(int tableId) {
    try {
      DataInputStream dataFile = null;
      int keyTableOffsets[];

      dataFile = new DataInputStream("".getClass().getResourceAsStream("/bin/keyArray.bin"));
      // The file starts with a short row-block count and count + 1 int offsets.
      keyTableOffsets = new int[dataFile.readShort() + 1];
      for (int i = 0; i < keyTableOffsets.length; i++) {
        keyTableOffsets[i] = dataFile.readInt();
      }
      dataFile.skip(keyTableOffsets[tableId]);
      keyTable = new int[dataFile.readShort()][];
      for (int i = 0; i < keyTable.length; i++) {
        short lineLength;
        // The stored length is multiplied by 4, so a stored 3 gives a row of 12 ints.
        keyTable[i] = new int[lineLength = (short) (dataFile.readShort() << 2)];
        for (int j = 0; j < lineLength; j++) {
          keyTable[i][j] = dataFile.readInt();
        }
      }
      dataFile.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /* 加载场景动画 */
  private static boolean loadAnimChunk() {
    // check existence
    if (animStream == null || animOffsets == null) {
      // Returns true with nothing to do when no stream was opened for this map.
      return true;
    }

    // read animations incrementally
    try {
      for (int i = 0; i < 2 && animCursor < animCount; i++) {
        // The stream must sit at the start of set animCursor. Marked sets are parsed; others are
        // skipped by their byte size from animOffsets.
        if ((animMask[animCursor / 64] & (1l << (animCursor % 64))) != 0) {
          SpriteSet.sets[animCursor] = SpriteSet.read(animStream);
          System.out.println("Debug >>LOADANIMATION [" + animCursor + "]");

        } else {
          animStream.skip(animOffsets[animCursor + 1] - animOffsets[animCursor]);
        }
        animCursor++;
      }
      // False means sets remain for a later call; an exception also returns false.
      if (animCursor < animCount) {
        return false;
      } else return true;

    } catch (Exception ex) {
      ex.printStackTrace(); // unexpected exception
      return false;
    }
  }

  /**
   * Loads every set and cell from the named file in one pass and returns false on any exception.
   */
  private static boolean loadAnimFile(String name) {
    // read file header
    DataInputStream dataFile = null;
    try {
      dataFile = new DataInputStream("".getClass().getResourceAsStream(name));
      int setsCount = dataFile.readShort(),
          cellsCount = dataFile.readShort();
      SpriteSet.sets = new SpriteSet[setsCount];
      SpriteSet.cells = new Cell[cellsCount];

      // read animations offsets
      int setOffsets[] = new int[setsCount + 1];
      // The offset tables are only read to move past them, because every entry is then read in
      // order.
      for (int i = 0; i < setOffsets.length; i++) {
        setOffsets[i] = dataFile.readInt();
      }
      for (int i = 0; i < setsCount; i++) {
        SpriteSet.sets[i] = SpriteSet.read(dataFile);
      }

      // read cells offsets
      int cellOffsets[] = new int[cellsCount + 1];
      for (int i = 0; i < cellOffsets.length; i++) {
        cellOffsets[i] = dataFile.readInt();
      }
      for (int i = 0; i < cellsCount; i++) {
        SpriteSet.cells[i] = Cell.read(dataFile);
      }

      dataFile.close();

    } catch (Exception ex) {
      return false;
    }

    // no exception, file loaded, then
    return true;
  }

  /**
   * This relies on loadAnimChunk having gone through every set, so that the stream sits at the
   * cell offset table of spriteCellCount + 1 ints.
   */
  private static void loadAnimCells() {
    try {
      // Update appeared animations
      for (int i = 0; i < mapAnimSets[currentMapId].length; i++) {
        int setId = mapAnimSets[currentMapId][i];
        SpriteSet.sets[setId].markUsedCells(wantedCells);
      }

      int[] cellOffsets = new int[spriteCellCount + 1];
      for (int i = 0; i < cellOffsets.length; i++) {
        cellOffsets[i] = animStream.readInt();
      }

      for (int i = 0; i < loadedCells.length; i++) {
        // cellsToFree become loaded but unwanted cells and cellsToRead wanted but unloaded ones.
        // With active 0110 and wanted 0011 this gives free 0100 and load 0001, leaving active at
        // 0011.
        cellsToFree[i] = (loadedCells[i] ^ wantedCells[i]) & loadedCells[i];
        cellsToRead[i] = (loadedCells[i] ^ wantedCells[i]) & wantedCells[i];
        loadedCells[i] |= cellsToRead[i];
        loadedCells[i] &= ~cellsToFree[i];
      }

      // Free dismissed cells first
      for (int i = 0; i < spriteCellCount; i++) {
        if ((cellsToFree[i / 64] & (1l << (i % 64))) != 0) {
          SpriteSet.cells[i].release();
        }
      }

      // Then load this scene's own cells
      for (int i = 0; i < spriteCellCount; i++) {
        if ((cellsToRead[i / 64] & (1l << (i % 64))) != 0) {
          SpriteSet.cells[i] = Cell.read(animStream);
        } else {
          animStream.skip(cellOffsets[i + 1] - cellOffsets[i]);
        }
      }
      animStream.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      animStream = null;
      animOffsets = null;
    }
  }

  private static void releaseAnimations(int nextIndex, int lastIndex) {
    int s;
    // The mask ends up holding the sets of lastIndex that nextIndex does not use. With last {2, 5}
    // and next {5}, only set 2 is released; every marked set must be non-null.
    long[] mask = new long[animCount / 64 + 1];
    if (lastIndex != -1) {
      for (s = mapAnimSets[lastIndex].length - 1; s >= 0; s--) {
        int setId;
        mask[(setId = mapAnimSets[lastIndex][s]) / 64] |= 1l << (setId % 64);
      }
    }
    for (s = mapAnimSets[nextIndex].length - 1; s >= 0; s--) {
      int setId;
      if ((mask[(setId = mapAnimSets[nextIndex][s]) / 64] & (1l << (setId % 64))) != 0) {
        mask[setId / 64] &= ~(1l << (setId % 64));
      }

    }

    for (int i = 0; i < animCount; i++) {
      if ((mask[i / 64] & (1l << (i % 64))) != 0) {
        SpriteSet.sets[i].release();
        SpriteSet.sets[i] = null;
        System.out.println("DEBUG >>\u3000\trelease m_animations[" + i + "]");
      }
    }
  }

  /**
   * Called when the canvas is hidden: stops the sound and remembers what has to be restored.
   */
  protected final void hideNotify() {
    AudioPlayer.stop();
    // In scene 2 the sound is marked for restart in showNotify; in scene 4 play switches to state
    // 6.
    if (curScene == 2) {
      restartMusic = true;
      return;
    }
    if (curScene == 4) {
      hiddenInPlay = true;
      setState(6);
    }
  }


  /**
   * Called when the canvas is shown again: restarts the sound if it was stopped by hideNotify.
   */
  protected final void showNotify() {
    if (restartMusic) {
      AudioPlayer.play(0, -1);
      restartMusic = false;
      return;
    }
    if (hiddenInPlay) {
      hiddenInPlay = false;
    }
  }


  protected final void keyPressed(int keyCode) {
    // Negative key codes are folded to positive, so both signs map to the same handling.
    if (keyCode < 0) keyCode = -keyCode;
    // In scene 4, key 11 is ignored entirely, with no mask update.
    if ((keyCode == 11) && (curScene == 4)) return;
    if ((curScene == 4) ||
        (curScene == 6) ||
        (curScene == 24)) {
      // The alternate flags choose between state 99 with actionCode and state 100 with
      // dialogState.
      if (keyCode == KEY_STAR) {
        if (!altFlag1) {
          actionCode = 0;
          setState(99);
        } else {
          dialogState = 1;
          setState(100);
        }
      }
      if (keyCode == KEY_POUND) {
        if (!altFlag2) {
          actionCode = 1;
          setState(99);
        } else {
          dialogState = 2;
          setState(100);
        }
      }
      if (keyCode == KEY_NUM0) {
        if (curScene == 4) {
          // In scene 4, the 0 key acts only while player.stats[2] is below 10.
          if ((!altFlag2) && (player.stats[2] < 10)) {
            actionCode = 1;
            setState(99);
          }
        } else if ((curScene == 6) || (curScene == 24)) {
          // Flips soundOn and starts or stops the sound to match.
          if (soundOn = !soundOn) AudioPlayer.play(0);
          else AudioPlayer.stop();
          saveRecord("RMS_CONFIG", 1);
        }
      }
    }

    // The mask is ORed into the held-key set and the whole set is queued, so each queue entry is a
    // snapshot of every key held.
    KeyInput.enqueue(KeyInput.currentKeys |= KeyInput.toKeyMask(keyCode));

  }

  /**
   * Key UP Event
   * @param keyCode key code
   */
  protected final void keyReleased(int keyCode) {

    // Clears the released key's bit and queues the remaining set of held keys.
    KeyInput.enqueue(KeyInput.currentKeys &= ~(KeyInput.toKeyMask(keyCode)));

  }

  private static void setTransition(byte direction) {
    wipeDirection = direction;
    // Only records the direction; the effect is left to effect switch 2, set to 1.
    setEffectSwitch(1, 2);
  }

  /* 把两个字节拼成一个short，hi为高字节 */
  static short packShort(byte hi, byte lo) {
    // The low byte is masked so that it does not sign-extend: hi 0x01 and lo 0xFF give 511 instead
    // of -1.
    return (short) (hi << 8 | (lo & 0xff));
  }

  private static void startFade(byte direction, int duration, int FPS) {
    // Direction 1 starts at level 0 and any other value starts at 255.
    if (direction == 1) fadeAlpha = 0;
    else fadeAlpha = 255;
    fadeDir = direction;
    // For FPS 10 the step is 1785, and FPS 0 throws ArithmeticException.
    fadeStep = 17850 / FPS;
    setEffectSwitch(1, 10);
  }

  public static void setCurtainMode(int mode) {
    // Each mode sets curtainMode, curtainFrame and the band limits and then sets effect switch 8 to 1.
    // Mode 3 sets it to 0, mode 6 clears the band at once without a switch, other values do nothing.
    if (mode == 1) {
      curtainMode = 1;
      curtainFrame = 18;
      setEffectSwitch(1, 8);

    } else if (mode == 2) {
      curtainMode = 2;
      curtainFrame = 0;
      setEffectSwitch(1, 8);

    } else if (mode == 4) {
      curtainTopStart = 0;
      curtainBottomStart = 0;
      curtainMode = 4;
      curtainFrame = 0;
      setEffectSwitch(1, 8);
    } else if (mode == 5) {
      curtainTopStart = 44;
      curtainBottomStart = 22;
      curtainMode = 5;
      curtainFrame = 18;
      setEffectSwitch(1, 8);
    } else if (mode == 0) {
      curtainFrame = 0;
      curtainTopStart = 44;
      curtainBottomStart = 22;
      curtainMode = 0;
      setEffectSwitch(1, 8);
    } else if (mode == 3) {
      curtainMode = 3;
      curtainTopStart = 0;
      curtainBottomStart = 0;
      curtainFrame = 0;
      setEffectSwitch(0, 8);

    } else if (mode == 6) {
      clearBand(screenGraphics, 0, 0, 220);
      curtainMode = 6;
    }

  }

    /*
     * Holds the game's shared static state on a full-screen canvas and draws its overlays: a field of
     * drifting one-pixel drops tied to the camera, up to ten animated box effects used for dialogs,
     * and outlined, wrapped text. showDialog claims a free effect slot in the opening state;
     * drawEffects then moves each slot through opening, shown and closing, and fadeEffects starts the
     * close. Config settings go to and from record stores through saveRecord and loadRecord, always as
     * record 1. Binary loaders fill the quest-variable, per-level script and text tables, and
     * applyScriptData hands one script's tables to an actor.
     */
   /**
    * Negative or zero values are stored the same way as positive ones; only the index is checked.
    */
   private static void setEffectSwitch(int value, int index) {
      if(index >= 0 && index < 19) {
         effectSwitches[index] = value;
         if(value <= 0) {
            return;
         }
      }
   }

   /**
    * Drops live in world coordinates and are drawn relative to the camera, wrapping within a 176
    * by 220 window.
    */
   private static void drawSnow(Graphics g) {
      Random random = new Random();
      if(!dropsInit) {

         for(int i = 0; i < dropCapacity; ++i) {
            // nextInt() % 100 lies in -99..99, so the offset spans about -174..174; for example 50
            // gives 50 * 176 / 100 = 88 past viewX. Negative starts are folded back on screen
            // by the wrap below.
            dropX[i] = random.nextInt() % 100 * 176 / 100 + viewX;
            dropY[i] = random.nextInt() % 100 * 220 / 100 + viewY;
            // Per-drop horizontal step of -1, 0 or 1; dropKind likewise ends up -1, 0 or 1, and
            // any non-zero kind draws as a point.
            dropLength[i] = random.nextInt() % 2;
            dropKind[i] = (byte)(random.nextInt() % 2);
         }

         dropsInit = true;
      } else {
         g.setColor(255, 255, 255);
         if(dropsActive) {
            if(driftCountdown > 1) {
               --driftCountdown;
            } else {
               driftCountdown = flashBase + random.nextInt() % 8;

               // pick a non-zero drift direction
               while((dropDrift = random.nextInt() % 2) == 0) {
                  ;
               }
            }
         }

         int i = 0;

         while(i < dropCapacity) {
            if(dropsActive) {
               dropX[i] += dropLength[i];
               ++dropY[i];
               // Folds the drop into [viewX, viewX + 176); for example camera 100 and drop
               // 95 gives (95 - 100 + 176) % 176 + 100 = 271. This holds only while a drop is less
               // than one screen width behind the camera.
               dropX[i] = (dropX[i] - viewX + 176) % 176 + viewX;
               dropY[i] = (dropY[i] - viewY + 220) % 220 + viewY;
               // Runs on the frame the countdown has reached 1, just before the next frame picks a
               // new shared drift.
               if(driftCountdown <= 1) {
                  // The remainder lies in -9..9, so only -9, -8 and -7 (3 of 19 values) give the
                  // drop its own non-zero direction; the rest follow the shared drift.
                  if(random.nextInt() % 10 < -6) {
                     do {
                        dropLength[i] = random.nextInt() % 2;
                     } while(dropLength[i] == 0);
                  } else {
                     dropLength[i] = dropDrift;
                  }
               }
            }

            if(dropKind[i] != 0) {
               g.drawLine(dropX[i] - viewX, dropY[i] - viewY, dropX[i] - viewX, dropY[i] - viewY);
            } else {
               // A 1 by 1 drawRect covers a 2 by 2 pixel square, so kind-zero drops look larger
               // than point drops.
               g.drawRect(dropX[i] - viewX, dropY[i] - viewY, 1, 1);
            }

            ++i;
         }

      }
   }

   /**
    * Setting state 0 frees every slot at once with no closing animation.
    */
   public static void resetEffects() {
      if(effectSlots != null) {
         for(int slot = 0; slot < effectCount; ++slot) {
            effectSlots[slot][0] = 0;
         }

      }
   }

   /**
    * Only fully shown slots start closing; slots still opening keep opening.
    */
   private static void fadeEffects() {
      if(effectSlots != null) {
         for(int slot = 0; slot < effectCount; ++slot) {
            if(effectSlots[slot][0] == 1) {
               effectSlots[slot][0] = 3;
            }
         }

      }
   }

   // Slot state: 1 shown, 2 opening, 3 closing, 4 pulsing
   private static void drawEffects(Graphics g) {
      // Clip is reset to the full screen so earlier clipping cannot hide the boxes.
      g.setClip(0, 0, 176, 220);
      if(effectSlots != null) {
         for(int slot = 0; slot < effectCount; ++slot) {
            int step;
            switch(effectSlots[slot][0]) {
            case 1:
               drawBox(g, effectSlots[slot][1], effectSlots[slot][2], effectSlots[slot][3], effectSlots[slot][4], 0);
               if(++effectFrames > 3) {
                  effectDone = true;
               }
               break;
            case 2:
               effectFrames = 0;
               effectDone = false;
               for(step = 0; step < effectStep; ++step) {
                  // In this state the inset counters count 8-pixel units; for a 130-wide box
                  // showDialog starts [6] at 130 / 2 / 8 - 1 = 7, a 56-pixel inset on each side.
                  int insetX = effectSlots[slot][6] << 3;
                  int insetY = effectSlots[slot][7] << 3;
                  // Only the last of the per-frame steps is drawn, so one box appears per frame
                  // even when several steps run.
                  if(step == effectStep - 1) {
                     drawBox(g, effectSlots[slot][1] + insetX, effectSlots[slot][2] + insetY, effectSlots[slot][3] - insetX * 2, effectSlots[slot][4] - insetY * 2, 0);
                  }

                  if(effectSlots[slot][6] > 0) {
                     --effectSlots[slot][6];
                  }

                  if(effectSlots[slot][7] > 0) {
                     --effectSlots[slot][7];
                  }

                  // Once both insets reach zero the box is drawn at full size and the slot becomes
                  // shown.
                  if(effectSlots[slot][6] == 0 && effectSlots[slot][7] == 0) {
                     effectSlots[slot][0] = 1;
                  }
               }
               break;
            case 3:
               effectFrames = 0;
               effectDone = false;
               for(step = 0; step < effectStep; ++step) {
                  int insetX = effectSlots[slot][6] << 3;
                  int insetY = effectSlots[slot][7] << 3;
                  if(step == effectStep - 1) {
                     drawBox(g, effectSlots[slot][1] + insetX, effectSlots[slot][2] + insetY, effectSlots[slot][3] - insetX * 2, effectSlots[slot][4] - insetY * 2, 0);
                  }

                  // Closing counts back up to the same starting values showDialog used; when both
                  // are reached the slot returns to 0 and is free again.
                  if(effectSlots[slot][6] < effectSlots[slot][3] / 2 / 8 - 1) {
                     ++effectSlots[slot][6];
                  }

                  if(effectSlots[slot][7] < effectSlots[slot][4] / 2 / 8 - 1) {
                     ++effectSlots[slot][7];
                  }

                  if(effectSlots[slot][6] == effectSlots[slot][3] / 2 / 8 - 1 && effectSlots[slot][7] == effectSlots[slot][4] / 2 / 8 - 1) {
                     effectSlots[slot][0] = 0;
                  }
               }
               break;
            case 4:
               effectFrames = 0;
               effectStep = 3;
               // Phase 0 widens the one-pixel insets toward a quarter of the size, phase 1 shrinks
               // them back to zero, and each end flips the phase.
               if(effectSlots[slot][8] == 0) {
                  for(step = 0; step < effectStep; ++step) {
                     int insetX = effectSlots[slot][6];
                     int insetY = effectSlots[slot][7];
                     if(step == effectStep - 1) {
                        drawBox(g, effectSlots[slot][1] + insetX, effectSlots[slot][2] + insetY, effectSlots[slot][3] - insetX * 2, effectSlots[slot][4] - insetY * 2, effectSlots[slot][0]);
                     }

                     if(effectSlots[slot][6] < effectSlots[slot][3] / 4 - 1) {
                        ++effectSlots[slot][6];
                     }

                     if(effectSlots[slot][7] < effectSlots[slot][4] / 4 - 1) {
                        ++effectSlots[slot][7];
                     }

                     if(effectSlots[slot][6] == effectSlots[slot][3] / 4 - 1 && effectSlots[slot][7] == effectSlots[slot][4] / 4 - 1) {
                        effectSlots[slot][8] = 1;
                     }
                  }
               } else {
                  for(step = 0; step < effectStep; ++step) {
                     int insetX = effectSlots[slot][6];
                     int insetY = effectSlots[slot][7];
                     if(step == effectStep - 1) {
                        drawBox(g, effectSlots[slot][1] + insetX, effectSlots[slot][2] + insetY, effectSlots[slot][3] - insetX * 2, effectSlots[slot][4] - insetY * 2, effectSlots[slot][0]);
                     }

                     if(effectSlots[slot][6] > 0) {
                        --effectSlots[slot][6];
                     }

                     if(effectSlots[slot][7] > 0) {
                        --effectSlots[slot][7];
                     }

                     if(effectSlots[slot][6] == 0 && effectSlots[slot][7] == 0) {
                        effectSlots[slot][8] = 0;
                     }
                  }
               }
               break;
            default:
               break;
            }
         }

      }
   }

   private static void drawBox(Graphics g, int x, int y, int width, int height, int type) {
      // Type 4 draws nothing; every other type fills the rectangle and adds a two-line border.
      if(type != 4) {
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
         int[] xPoints = new int[]{x, x + width, x + width, x};
         int[] yPoints = new int[]{y, y, y + height, y + height};
         // The last argument of DirectGraphics.fillPolygon is an ARGB color, which allows a
         // translucent fill that the plain Graphics calls cannot draw.
         directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 1337903564);
         g.setColor(8947848);
         // Outer border lines sit 4 pixels outside the top and left edges and 3 outside the bottom
         // and right, since the fill already reaches x + width and y + height.
         g.drawLine(x, y - 4, x + width, y - 4);
         g.drawLine(x, y + height + 3, x + width, y + height + 3);
         g.drawLine(x - 4, y, x - 4, y + height);
         g.drawLine(x + width + 3, y, x + width + 3, y + height);
         g.setColor(14211288);
         g.drawLine(x, y - 3, x + width, y - 3);
         g.drawLine(x, y + height + 2, x + width, y + height + 2);
         g.drawLine(x - 3, y, x - 3, y + height);
         g.drawLine(x + width + 2, y, x + width + 2, y + height);
      }

   }

   // Splits text into lines at '|' and wherever the next char would exceed maxWidth
   public static String[] wrapText(String text, Font font, int maxWidth) {
      Vector lines = new Vector(10, 5);
      StringBuffer line = new StringBuffer();
      int length = text.length();
      int index = 0;

      while(index < length) {
         char ch;
         // 124 is '|', which ends the current line even when it is empty, so "a||b" gives "a", ""
         // and "b".
         if((ch = text.charAt(index)) == 124) {
            lines.addElement(line.toString());
            line.delete(0, line.length());
         } else {
            // The break comes before appending, so the character starts the next line; a single
            // character wider than maxWidth on an empty line adds an empty line first.
            if(font.stringWidth(line.toString()) + font.charWidth(ch) > maxWidth) {
               lines.addElement(line.toString());
               line.delete(0, line.length());
            }

            line.append(ch);
         }

         ++index;
      }

      if(index == length && line.length() > 0) {
         lines.addElement(line.toString());
      }

      int count;
      // Empty text yields no lines, and the caller gets null rather than an empty array.
      if((count = lines.size()) > 0) {
         String[] result = new String[count];

         for(int i = 0; i < count; ++i) {
            result[i] = (String)lines.elementAt(i);
         }

         return result;
      } else {
         return null;
      }
   }

   static void drawOutlinedText(String text, int x, int y, int color, int outlineColor, int anchor) {
      // -1 centers the text on the 176-pixel screen; a 60-pixel string starts at (176 - 60) / 2 =
      // 58.
      if(x == -1) {
         x = (176 - GameTables.smallFont.stringWidth(text)) / 2;
      }

      screenGraphics.setFont(GameTables.smallFont);
      screenGraphics.setClip(0, 0, 176, 220);
      // A negative outline color skips the four one-pixel offset copies drawn under the text.
      if(outlineColor >= 0) {
         screenGraphics.setColor(outlineColor);
         screenGraphics.drawString(text, x + 1, y, anchor);
         screenGraphics.drawString(text, x - 1, y, anchor);
         screenGraphics.drawString(text, x, y + 1, anchor);
         screenGraphics.drawString(text, x, y - 1, anchor);
      }

      screenGraphics.setColor(color);
      screenGraphics.drawString(text, x, y, anchor);
   }

   static void drawTextLines(String[] lines, int x, int y, int color, int outlineColor, int anchor) {
      for(int i = 0; i < lines.length; ++i) {
         // Lines are spaced by smallFontHeight and always drawn with outline value 0, so each line
         // gets an outline.
         drawOutlinedText(lines[i], x, y + GameTables.smallFontHeight * i, color, 0, anchor);
      }

   }

   /**
    * Only height comes from the caller; the box is always placed at left 23, top 90 with width
    * 130.
    */
   public static void showDialog(String[] options, int x, int y, int width, int height) {
      if(!effectDone && activeEffect == -1) {
         int color = 3231359;
         int boxWidth = 130;
         int boxTop = 90;
         int boxLeft = 23;
         int freeSlot = -1;

         // Takes the first free slot among the first ten; effectSlots must have at least ten rows.
         for(int slot = 0; slot < 10; ++slot) {
            if(effectSlots[slot][0] == 0) {
               // New slots start in the opening state with insets at their widest, so the box
               // grows out from its center.
               effectSlots[slot][0] = 2;
               effectSlots[slot][1] = boxLeft;
               effectSlots[slot][2] = boxTop;
               effectSlots[slot][3] = boxWidth;
               effectSlots[slot][4] = height;
               effectSlots[slot][5] = color;
               if(effectSlots[slot][0] == 4) {
                  effectSlots[slot][6] = boxWidth / 4 - 1;
                  effectSlots[slot][7] = height / 4 - 1;
               } else {
                  effectSlots[slot][6] = boxWidth / 2 / 8 - 1;
                  effectSlots[slot][7] = height / 2 / 8 - 1;
               }

               effectSlots[slot][8] = 3;
               freeSlot = slot;
               // Forces the loop to end after the first free slot is claimed.
               slot = 10;
            }
         }

         // Stays -1 when all ten slots are busy, which lets a later call try again.
         activeEffect = freeSlot;
         dialogX = 23;
         dialogTop = 90;
         dialogWidth = 130;
         // The first options passed are kept until something else clears textLines.
         if(textLines == null) {
            textLines = options;
         }

         // Sets effect switch 9 to 1 whenever a dialog starts opening.
         setEffectSwitch(1, 9);
      }
   }

   private static boolean saveRecord(String name, int recordId) {
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         byte[] data;
         if(name.equals("RMS_GAME")) {
            data = byteStream.toByteArray();
         } else if(name.equals("RMS_CONFIG")) {
            // Field order here must match the reads in loadRecord: two booleans, then an int.
            out.writeBoolean(soundOn);
            out.writeBoolean(keyLocked);
            out.writeInt(configLevel);
            data = byteStream.toByteArray();
         } else if(name.equals("RMS_PASS_GAME")) {
            data = byteStream.toByteArray();
         } else {
            data = null;
         }

         // Data always goes to record 1 of the named store.
         byteStream.close();
         return writeRecordStore(name, 1, data);
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   private static boolean loadRecord(String name, int recordId) {
      try {
         byte[] data;
         DataInputStream in;
         // A missing store or record makes the load return false and leaves the settings
         // unchanged.
         if((data = readRecordStore(name, 1)) == null) {
            return false;
         }

         in = new DataInputStream(new ByteArrayInputStream(data));
         if(name.equals("RMS_GAME")) {
            System.out.println("-------read DB_NAME_GAME--------");
            System.out.println("-------read end--------");
         } else if(name.equals("RMS_CONFIG")) {
            soundOn = in.readBoolean();
            keyLocked = in.readBoolean();
            configLevel = in.readInt();
         } else if(name.equals("RMS_PASS_GAME")) {
            ;
         }

         in.close();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   private static void deleteRecord(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
         System.out.println(new StringBuffer(">>deleteRMS()-> 删除记录集出错 或 没有找到记录dbName=").append(name).toString());
      }
   }

   /**
    * setRecord needs an existing id, so the store is padded with one-byte records until record
    * recordId exists; a new store gets a single placeholder record before record 1 is overwritten.
    */
   private static boolean writeRecordStore(String name, int recordId, byte[] data) {
      RecordStore store = null;
      try {
         if((store = RecordStore.openRecordStore(name, true)) == null) {
            return false;
         } else {
            while(store.getNumRecords() < recordId) {
               store.addRecord(new byte[1], 0, 1);
            }

            store.setRecord(recordId, data, 0, data.length);
            store.closeRecordStore();
            return true;
         }
      } catch (Exception e) {
         e.printStackTrace();
         closeStore(store);
         return false;
      }
   }

   private static byte[] readRecordStore(String name, int recordId) {
      try {
         RecordStore store;
         // Opening with createIfNecessary false throws when the store does not exist, which the
         // catch turns into a null result.
         if((store = RecordStore.openRecordStore(name, false)) != null && store.getNumRecords() >= recordId) {
            byte[] record = store.getRecord(recordId);
            store.closeRecordStore();
            return record;
         } else {
            closeStore(store);
            return null;
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer(">>readRMSBytes(): ").append(e.toString()).toString());
         return null;
      }
   }

   /** Closes a store left open by an early return or a failed read or write. */
   private static void closeStore(RecordStore store) {
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
      }
   }

   /**
    * The stream holds a short count of (index, kind) byte pairs for systemVarKinds, then a short count
    * of items, each with index, rarity and two UTF strings. systemVarKinds, itemRarity and itemLabels
    * must be allocated large enough before the call.
    */
   private static void loadQuestVars() {
      try {
         DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/questvar.bin"));
         short count = in.readShort();

         for(int i = 0; i < count; ++i) {
            byte index = in.readByte();
            byte kind = in.readByte();
            systemVarKinds[index] = kind;
         }

         count = in.readShort();

         for(int i = 0; i < count; ++i) {
            byte index = in.readByte();
            byte rarity = in.readByte();
            itemRarity[index] = rarity;
            // Each item owns two labels at 2 * index and 2 * index + 1; index 3 fills slots 6 and
            // 7.
            itemLabels[index << 1] = in.readUTF();
            itemLabels[(index << 1) + 1] = in.readUTF();
         }

         in.close();
      } catch (Exception e) {
         // Any failure is only logged, so entries read before it stay filled.
         System.out.println(">>ERROR: loadQuestVar()");
         e.printStackTrace();
      }
   }

   public static void applyScriptData(Actor actor) {
      short scriptId;
      // A negative scriptId leaves the actor's tables untouched.
      if((scriptId = (short)actor.scriptId) > -1) {
         actor.scriptConditions = conditionTables[scriptId];
         actor.scriptActions = conductTables[scriptId];
      }

   }

   /**
    * The section begins with a short blockCount and blockCount + 1 int offsets, measured from the
    * end of that header; level must be in 0..blockCount - 1.
    */
   private static void loadScriptBlocks(DataInputStream stream, int level) {
      try {
         short blockCount;
         int[] offsets = new int[(blockCount = stream.readShort()) + 1];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = stream.readInt();
         }

         // Skips to this level's block; with offsets {0, 40, 90} and level 1 the skip is 40 bytes.
         stream.skip(offsets[level]);
         int index = level;
         short scriptCount = stream.readShort();
         byte[][][] conditionTable = new byte[scriptCount][][];
         byte[][][] conductTable = new byte[scriptCount][][];
         // The logged value is level - 1, since index is decremented before printing.
         System.out.println(new StringBuffer("DEBUG >>\u3000\nread level:").append(--index).append(", AScript count is ").append(scriptCount).toString());

         for(index = 0; index < scriptCount; ++index) {
            readScriptBlock(stream);
            // readScriptBlock returns its tables through the conditions and conducts fields, so
            // they are copied out and cleared before the next script is read.
            conditionTable[index] = conditions;
            conductTable[index] = conducts;
            conditions = null;
            conducts = null;
         }

         conditionTables = conditionTable;
         conductTables = conductTable;
         // Skips the remaining blocks so the stream ends at the end of the section, ready for the
         // next loader; this assumes the level's block used exactly offsets[level + 1] -
         // offsets[level] bytes.
         stream.skip(offsets[blockCount] - offsets[level + 1]);
      } catch (Throwable t) { throw new RuntimeException(t.toString());
      }
   }

   /**
    * A block is a short count, then that many condition records, then that many conduct records;
    * all conditions come before any conduct.
    */
   private static void readScriptBlock(DataInputStream stream) throws IOException {
      short count;
      conditions = new byte[count = stream.readShort()][];
      conducts = new byte[count][];
      System.out.println(new StringBuffer("DEBUG >>\u3000\ta script: sub script count is ").append(count).toString());

      int i;
      for(i = 0; i < count; ++i) {
         conditions[i] = readConditionData(stream);
      }

      for(i = 0; i < count; ++i) {
         conducts[i] = readConductData(stream);
      }

   }

   private static byte[] readConductData(DataInputStream stream) throws IOException {
      // The length prefix excludes the leading count byte, so n + 1 bytes are read: the count,
      // then n units.
      byte[] data = new byte[(stream.readInt() + 1)];
      stream.read(data);
      byte count = data[0];
      System.out.println(new StringBuffer("DEBUG >>\u3000\t\tConduct:  count: ").append(count).toString());
      System.out.println("DEBUG >>\u3000\t\t\tunits: ");
      String units = "";

      for(int i = 1; i < data.length - 1 + 1; ++i) {
         units = new StringBuffer(String.valueOf(units)).append(Integer.toHexString(data[i])).append(" ").toString();
      }

      System.out.println(new StringBuffer("\t\t\t\t").append(units).toString());
      return data;
   }

   private static byte[] readConditionData(DataInputStream stream) throws IOException {
      // Two header bytes, script type and count, come before the n units, so n + 2 bytes are read.
      byte[] data = new byte[(stream.readInt() + 2)];
      stream.read(data);
      byte scriptType = data[0];
      byte count = data[1];
      System.out.println(new StringBuffer("\t\tConditon:  scriptType: ").append(scriptType).append(" count: ").append(count).toString());
      System.out.println("\t\t\tunits: ");
      String units = "";

      for(int i = 2; i < data.length - 2 + 2; ++i) {
         units = new StringBuffer(String.valueOf(units)).append(Integer.toHexString(data[i])).append(" ").toString();
      }

      System.out.println(new StringBuffer("\t\t\t\t").append(units).toString());
      return data;
   }

   /**
    * Uses the same offset header as loadScriptBlocks; each entry holds a short count, that many
    * shorts for dialogSignTable, then a UTF string for dialogTexts.
    */
   private static void loadTextTable(DataInputStream stream, int level) {
      try {
         short blockCount;
         int[] offsets = new int[(blockCount = stream.readShort()) + 1];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = stream.readInt();
         }

         stream.skip(offsets[level]);
         short textCount;
         dialogTexts = new String[textCount = stream.readShort()];
         dialogSignTable = new short[textCount][];

         for(int i = 0; i < textCount; ++i) {
            short entryCount;
            dialogSignTable[i] = new short[entryCount = stream.readShort()];

            for(int j = 0; j < entryCount; ++j) {
               dialogSignTable[i][j] = stream.readShort();
            }

            String text = stream.readUTF();
            dialogTexts[i] = text;
            System.out.println(new StringBuffer("DEBUG >>\u3000read ").append(level - 1).append(" text ").append(i).append(": ").append(text).toString());
         }

         // Skips the remaining blocks so the stream ends at the end of this section.
         stream.skip(offsets[blockCount] - offsets[level + 1]);
      } catch (Throwable t) { throw new RuntimeException(t.toString());
      }
   }

    /*
     * Runs the game's byte-coded actor scripts, draws dialog boxes and saves or restores actor state
     * across map changes, all through static fields shared by every method. runActorScripts picks a
     * condition entry for an actor. checkConditions then decodes it with readScriptArg and
     * compareValues, and on success the matching action bytes are loaded into the static script cursor
     * before the game moves to state 13. paintDialog draws the world, then a portrait and the revealed
     * text (drawDialogText) or an option list. saveActorStates and cacheActorStates walk the
     * active-actor chain from firstActorIndex through slotNext, storeCacheEntry files each snapshot
     * under a packed key, and restoreActorStates unpacks those keys to put the values back.
     */
	/**
	 * Scans condition entries starting at scriptStart, so entries before it are not tried on this
	 * call; byte 0 of an entry is its trigger kind. Kinds 0, 1, 2, 3 and 5 skip the entry unless
	 * their trigger holds, and any other kind goes straight to checkConditions. At most one script
	 * starts per call.
	 */
	public static void runActorScripts(Actor actor) {
		for (int index = actor.scriptStart; index < actor.scriptConditions.length; index++) {
			actor.currentCondition = actor.scriptConditions[index];
			switch (actor.currentCondition[0]) {
				case 0 :
					if (!isActorNearHero(actor)) {
						continue;
					}
					break;
				case 1 :
					if (KeyInput.isPressed(16384) && isActorNearHero(actor)) {
						System.out.println("DEBUG >>　script precondition:玩家对此对象说话时");
						break;
					}
					continue;
				case 2 :
					if (actor.hasFlag(1075838976)) {
						actor.clearFlag(1075838976);
						System.out.println("DEBUG >>　script precondition:战斗胜利");
						break;
					}
					continue;
				case 3 :
					if (player.hasFlag(1075838976)) {
						System.out.println(new StringBuffer("script precondition:当玩家战斗失败时, actorID=").append(
								actor.actorId).toString());
						break;
					}
					continue;
				case 5 :
					if (!isActorNearHero(actor)) {
						System.out.println("DEBUG >>　script precondition:主角离开NPC");
						break;
					}
					continue;
			}
			// Byte 0 was the trigger kind, so condition decoding starts at byte 1, which holds the
			// condition count.
			actor.conditionPos = 1;
			if (checkConditions(actor)) {
				// Round-robin start so the next call tries the entry after this one first; with 3
				// entries, a match at index 2 gives 3 % 3 = 0.
				actor.scriptStart = (index + 1) % actor.scriptConditions.length;
				actor.scriptRunning = true;
				byte[] actions = actor.scriptActions[index];
				// Loads the static script cursor and reads the first action byte; state 13
				// presumably runs these bytes, so the cursor must be set before the state changes.
				scriptReturnState = ((byte) curScene);
				conductRole = actor;
				scriptBytes = actions;
				conductIndex = 0;
				scriptIndex = 0;
				conductCount = scriptBytes[scriptIndex++];
				setState(13);

				return;
			}
		}
		// No entry matched, so the next call scans from the first entry again.
		actor.scriptStart = 0;
	}

	/**
	 * Reads a count byte, then evaluates that many conditions; each starts with a condition id
	 * followed by arguments whose widths come from conditionArgSizes. It stops at the first false
	 * result, leaving later bytes unread, which is harmless because runActorScripts resets
	 * conditionPos for every entry.
	 */
	private static boolean checkConditions(Actor actor) {
		boolean passed = true;
		int count = 0;
		byte total = actor.currentCondition[actor.conditionPos++];
		while (passed && count < total) {
			count++;
			byte condition;
			switch (condition = actor.currentCondition[actor.conditionPos++]) {
				case 0: {
					int flagIndex = readScriptArg(actor, condition, 0);
					int op = readScriptArg(actor, condition, 1);
					int value = readScriptArg(actor, condition, 2);
					// The op argument selects the comparison in compareValues: 0 >, 1 >=, 2 ==, 3
					// <=, 4 <, 5 !=.
					passed = compareValues(taskValues[flagIndex], op, value);
					break;
				}
				case 1: {
					if (actor.stats == null) {
						passed = false;
						break;
					}
					int propIndex = readScriptArg(actor, condition, 0);
					int op = readScriptArg(actor, condition, 1);
					int value = readScriptArg(actor, condition, 2);
					if (propIndex == 6) {
						// Property 6 is compared as an unsigned 16-bit value, so a stored -1
						// compares as 65535.
						passed = compareValues(player.stats[propIndex] & 0xffff, op, value);
					} else {
						passed = compareValues(player.stats[propIndex], op, value);
					}
					break;
				}
				case 2: {
					int varIndex = readScriptArg(actor, condition, 0);
					int op = readScriptArg(actor, condition, 1);
					int value = readScriptArg(actor, condition, 2);
					passed = compareValues(systemVars[varIndex], op, value);
					break;
				}
				case 3: {
					int textIndex = readScriptArg(actor, condition, 0);
					int choice;
					// The dialog text holds the option number as a decimal string; values outside
					// 1..4 only print a warning and are still compared.
					if ((choice = Integer.parseInt(dialogTexts[textIndex].trim())) <= 0 || choice > 4)
						System.out.println(new StringBuffer(
								"WARNNING >> checkCondition(): 对话中包含 ,textIndex=").append(choice).append(
								" maybe illegal!").toString());

					passed = dialogChoice == choice;
					if (passed) {
						// Consumes the choice so the same selection cannot satisfy this condition
						// again.
						dialogChoice = -1;
					}
					break;
				}
				case 4: {
					// The first argument is read only to move the cursor past it.
					readScriptArg(actor, condition, 0);
					int op = readScriptArg(actor, condition, 1);
					int value = readScriptArg(actor, condition, 2);
					System.out.println("物品条件,还没有实现！");
					passed = compareValues(0, op, value);
					break;
				}
				case 5: {
					readScriptArg(actor, condition, 0);
					int key = readScriptArg(actor, condition, 1);
					// Maps script key codes to KeyInput masks; 99 always passes and any unlisted
					// code fails.
					switch (key) {
						case 0 : {
							passed = KeyInput.isPressed(16384);
							break;
						}
						case 1 : {
							passed = KeyInput.isPressed(4);
							break;
						}
						case 2 : {
							passed = KeyInput.isPressed(8);
							break;
						}
						case 3 : {
							passed = KeyInput.isPressed(1);
							break;
						}
						case 4 : {
							passed = KeyInput.isPressed(2);
							break;
						}
						case 10 : {
							passed = KeyInput.isPressed(16);
							break;
						}
						case 99 : {
							passed = true;
							break;
						}
						
						default:
							passed = false;
							break;
					}
					break;
				}
				case 6: {
					int roleId = readScriptArg(actor, condition, 0);
					int propIndex = readScriptArg(actor, condition, 1);
					int op = readScriptArg(actor, condition, 2);
					int value = readScriptArg(actor, condition, 3);
					Actor target;
					if ((target = getActor(roleId)) != null && target.stats != null && propIndex < target.stats.length) {
						passed = compareValues(target.stats[propIndex], op, value);
					} else {
						System.out.println(">>Error: CDN_ConditionRoleProperty invalid parameters!!");
						passed = false;
					}
					break;
				}
				case 7: {
					int roleId = readScriptArg(actor, condition, 0);
					int state = readScriptArg(actor, condition, 1);
					int which = readScriptArg(actor, condition, 2);
					Actor target;
					if ((target = getActor(roleId)) != null) {
						// A which value of 0 checks property 28, and any other value checks
						// property 29.
						if (which == 0) {
							passed = target.stats[28] == state;
						} else {
							passed = target.stats[29] == state;
						}
					} else {
						System.out.println(">>Error: CDN_ConditionRoleState invalid parameters!!");
						passed = false;
					}
					break;
				}
				case 8: {
					int firstId = readScriptArg(actor, condition, 0);
					int secondId = readScriptArg(actor, condition, 1);
					Actor first = getActor(firstId);
					Actor second = getActor(secondId);
					if (first == null || second == null) {
						passed = false;
					} else if (first.hasAttr(0x40) ? !first.touches(second) : Math.abs(
							first.posX - second.posX) + Math.abs(first.posY - second.posY) >= 12288) {
						passed = false;
					}
					break;
				}
				default :
					System.out.println(new StringBuffer("ERRROR >> checkCondition(): invalid conditionID=").append(
							condition).append("\n\tScript.bin export error!").toString());

					break;
			}
		}
		return passed;
	}

	/**
	 * Decodes one argument of `size` bytes at conditionPos and advances past it; for example, a
	 * 2-byte argument at position 5 reads bytes 5 and 6 and leaves conditionPos at 7.
	 */
	private static int readScriptArg(Actor actor, int conditionId, int argIndex) {
		int value = 0;
		byte size = conditionArgSizes[conditionId][argIndex];
		value = GameUtil.unpackInt(actor.currentCondition, actor.conditionPos, size);
		actor.conditionPos += size;
		return value;
	}

	/**
	 * Actors with attribute 0x40 use a bounds intersection test; all others use a Manhattan
	 * distance below 12288 in the units of x and y. For example, dx 5000 and dy 7000 give 12000
	 * (near), while dy 7288 gives exactly 12288 (not near).
	 */
	private static boolean isActorNearHero(Actor actor) {
		if (actor.hasAttr(0x40)) {
			return actor.touches(player);
		}
		if (Math.abs(actor.posX - player.posX) + Math.abs(actor.posY - player.posY) < 12288) {
			return true;
		}
		return false;
	}

	/**
	 * Any op outside 0..5 yields false.
	 */
	private static boolean compareValues(int left, int op, int right) {
		switch (op) {
			case 0 : {
				if (left > right) {
					return true;
				}
				return false;
			}
			case 1 : {
				if (left >= right) {
					return true;
				}
				return false;
			}
			case 2 : {
				if (left == right)
					return true;
				return false;
			}
			case 3 : {
				if (left <= right)
					return true;
				return false;
			}
			case 4 : {
				if (left < right)
					return true;
				return false;
			}
			case 5 : {
				if (left != right)
					return true;
				return false;
			}
		}
		return false;
	}

	/**
	 * Always repaints the world first so the dialog sits on top. Dialog ids 0 and 1 draw a
	 * portrait centred in box 1 or box 0, computed as left + width/2 and top + height/2 from
	 * entries 1 to 4 of the box row, and then the text; id 3 draws only the text; id 2 draws a
	 * selectable option list.
	 */
	private static void paintDialog(Graphics graphics) {
		paintWorld(graphics);
		switch (dialogId) {
			case 0 :
			case 1 :
			case 3 : {
				switch (dialogId) {
					case 0 : {
						if (dayTime == 0) {
							GameMenu.drawScreen(graphics, 0);
							drawPublicFrame(graphics, dialogFace, dialogBoxes[1][1] + (dialogBoxes[1][3] >> 1),
									dialogBoxes[1][2] + (dialogBoxes[1][4] >> 1));
						} else {
							GameMenu.drawScreen(graphics, 1);
							drawPublicFrame(graphics, dialogFace, dialogBoxes[1][1] + (dialogBoxes[1][3] >> 1),
									dialogBoxes[1][2] + (dialogBoxes[1][4] >> 1));
						}
						break;
					}
					case 1 : {
						if (dayTime == 0) {
							GameMenu.drawScreen(graphics, 0);
							drawPublicFrame(graphics, dialogFace, dialogBoxes[0][1] + (dialogBoxes[0][3] >> 1),
									dialogBoxes[0][2] + (dialogBoxes[0][4] >> 1));
						} else {
							GameMenu.drawScreen(graphics, 1);
							drawPublicFrame(graphics, dialogFace, dialogBoxes[0][1] + (dialogBoxes[0][3] >> 1),
									dialogBoxes[0][2] + (dialogBoxes[0][4] >> 1));
						}

						break;
					}

				}
				drawDialogText(graphics, 2, -1, dialogBoxes[0]);

				break;
			}
			case 2 : {
				GameMenu.drawScreen(graphics, 2);

				int[] box = dialogBoxes[0];
				int left = box[1];
				int top = box[2];
				int width = box[3];

				// Entry 0 of the option list is drawn only when dialogOptionsEnabled is set;
				// otherwise drawing starts at option 1.
				for (int option = dialogOptionsEnabled ? 0 : 1; option < dialogOptionCount; option++) {
					if (dialogChoice == option) {
						// The selected row gets a filled red bar behind its text.
						graphics.setColor(16711680);
						graphics.fillRect(left, top, width, GameTables.boldFontHeight);
						graphics.setColor(-16711681);
					} else {
						graphics.setColor(textColor);
					}

					// Option i spans dialogOffsets[i] up to dialogOffsets[i+1], so the offsets
					// array needs dialogOptionCount + 1 entries.
					String text = dialogString.substring(dialogOffsets[option], dialogOffsets[option + 1]);
					// Only the selected option scrolls, and only when it is as wide as the box or
					// wider; other rows are clipped to the box.
					if (dialogChoice == option && GameTables.boldFont.stringWidth(text) >= width) {
						GameUtil.drawScrollingText(graphics, text, left, top, width, GameTables.boldFontHeight);
					} else {
						graphics.setClip(left, top, width, GameTables.boldFontHeight);
						graphics.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
						// Restores the full 176 by 220 clip after drawing the row.
						graphics.setClip(0, 0, 176, 220);
					}
					top += GameTables.boldFontHeight;
				}
			}
		}		
	}

	/**
	 * An anim of -1 means no portrait. The frame state table is created on first use, with one
	 * two-short row per animation of the loaded set. updateFrame fills the row for the animation,
	 * and its first value, the frame, is passed to draw.
	 */
	public static void drawPublicFrame(Graphics graphics, int anim, int x, int y) {
		if (anim == -1) {
			return;
		}
		int setIndex;
		SpriteSet sprites;
		if ((setIndex = GameState.publicAnimId) < 0 || setIndex > GameState.animCount) {
			System.out.println(">>drawPublicFrame(): \"PUBLIC\" animation wasn't loaded!");
			return;
		}
		if ((sprites = SpriteSet.sets[setIndex]) == null) {
			System.out.println(">>drawPublicFrame(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation");
			return;
		}
		if (animFrames == null) {
			animFrames = new short[sprites.animationCount][2];
		}

		sprites.updateFrame((short) anim, animFrames[anim]);
		sprites.draw(graphics, anim, animFrames[anim][0], x, y, false);

	}

	/**
	 * Draws characters from dialogStartPos up to caretPos. dialogSigns holds triples of
	 * (position, kind, argument): kind 0 forces a line break, kind 1 sets a palette colour (-1
	 * gives white), and kind 2 sets a font (-1 gives the bold font). A larger font moves drawY up
	 * by half the height gain, so going from height 12 to 16 subtracts 2.
	 */
	private static void drawDialogText(Graphics graphics, int unused1, int unused2, int[] rect) {
		char ch;
		int drawX = rect[1];
		int drawY = rect[2] + 3;
		int lines = 0;

		graphics.setColor(textColor);
		for (int pos = dialogStartPos; pos < caretPos; pos++) {
			boolean newLine = false;
			for (int sign = 0, offset = 0; sign < dialogSignCount; sign++, offset += 3) {
				if (pos == dialogSigns[offset]) {
					switch (dialogSigns[offset + 1]) {
						case 0 :
							newLine = true;
							break;
						case 1 :
							short colorIndex;
							if ((colorIndex = dialogSigns[offset + 2]) == -1) {
								graphics.setColor(16777215);
							} else {
								graphics.setColor(colorPalette[colorIndex]);
							}
							break;
						case 2 :
							short fontIndex;
							int oldHeight;
							if ((fontIndex = dialogSigns[offset + 2]) == -1) {
								graphics.setFont(GameTables.boldFont);
							} else {
								oldHeight = graphics.getFont().getHeight();
								graphics.setFont(fontTable[fontIndex]);
								drawY -= graphics.getFont().getHeight() - oldHeight >> 1;
							}
							break;
						case 4 :
						case 5 :
						case 6 :
							break;
						default :
							System.out.println(new StringBuffer("matchDialogSign():no match the dialog text sign = ").append(
									dialogSigns[offset + 1]).toString());
							break;
					}

					break;
				}
			}
			ch = dialogString.charAt(pos);
			// Wraps when the next character would pass the box's right edge, rect[1] + rect[3].
			if (newLine || drawX + graphics.getFont().charWidth(ch) > rect[1] + rect[3]) {
				++lines;
				drawX = rect[1];
				drawY += GameTables.boldFontHeight;
				// Only two lines fit in the box; stop at the character that overflowed
				if (lines >= 2) {
					// Setting caretPos to the current position ends the loop at its next test, so
					// the character that overflowed is not drawn.
					caretPos = pos;
					continue;
				}
			}
			graphics.drawChar(ch, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			drawX += graphics.getFont().charWidth(ch);
			// Reaching the last character marks the whole string as revealed.
			if (pos == dialogString.length() - 1) {
				caretPos = dialogString.length();
			}
		}
		// Keeps the colour in effect after the last character, since colour signs may have changed
		// it.
		lastTextColor = graphics.getColor();
	}

	/**
	 * A negative id returns null. An id whose slot is -1 or empty is handed to getOrActivateActor,
	 * and null can still come back if that fails.
	 */
	private static Actor getActor(int actorId) {
		if (actorId < 0) {
			return null;
		}
		Actor actor = null;
		if (actorSlots[actorId] != -1) {
			actor = actors[actorSlots[actorId]];
		}
		if (actor == null) {
			actor = getOrActivateActor(actorId);
			System.out.println(new StringBuffer(">>跟随对象不在激活区域需要强制激活：roleID=").append(actorId).toString());
		}
		if (actor == null) {
			System.out.println(new StringBuffer(
					"runScript()->getObject(): 角色没有创建,请检测是否actived！actorID=").append(actorId).toString());
		}
		return actor;
	}

	/**
	 * Reads one action argument from scriptBytes at scriptIndex, using the widths in
	 * conductArgSizes, and advances the cursor.
	 */
	private static int readConductArg(int conductId, int argIndex) {
		byte size = conductArgSizes[conductId][argIndex];
		int value = GameUtil.unpackInt(scriptBytes, scriptIndex, size);
		scriptIndex += size;
		return value;
	}
	
	/**
	 * When a saved game exists, only the state changes to 26; otherwise the system variables and
	 * the first 50 task values are cleared, caching is turned off and map 0 is entered.
	 */
	private static void startNewGame(int unused) {
		if (hasSaveData) {
			setState(26);
		} else {
			for (int index = 0; index < systemVars.length; index++) {
				systemVars[index] = 0;
			}

			for (int index = 0; index < 50; index++) {
				taskValues[index] = 0;
			}
			cacheMode = 0;
			enterMap(0);
		}
	}

	/**
	 * While currentMapId is at least 1 and dirty is false, the request is parked in pendingArgs
	 * and state 99 takes over. Otherwise the teleport target is set, every flagged actor is saved and
	 * cached under currentMapId, and the new map is entered with cacheMode 2.
	 */
	private static void startScene(int i, int timer, int rate, int phase, boolean stopped) {
		if (currentMapId >= 1 && !dirty) {
			pendingArgs = new int[]{i, timer, rate, phase};
			actionCode = 3;
			setState(99);
			return;
		}
		teleportX = timer;
		teleportY = rate;
		teleportDirection = phase;
		teleportPending = true;
		saveActorStates();
		cacheActorStates(currentMapId);
		cacheMode = 2;
		enterMap(i);
	}
	

	/**
	 * A zero argument leaves the matching setting unchanged; the tick count becomes a step count
	 * in units of 70, so 700 gives 10 and anything below 70 gives 0.
	 */
	private static void setShake(int amount, int ticks) {
		if (amount != 0) {
			shakeAmount = amount;
		}

		if (ticks != 0) {
			shakeSteps = ticks / 70;
		}
	}

	/**
	 * Only actors with the save flag are written. Positions lose their low 8 bits, so x = 0x1280
	 * is stored as 0x12 and comes back as 0x1200.
	 */
	public static final void saveActorStates() {
		int index = firstActorIndex;
		while (index >= 0) {
			Actor actor;
			if ((actor = actors[index]) != null && actor.hasFlag(-2147483628)) {
				Actor.storeValue(actor.actorId, 2, actor.status);
				Actor.storeValue(actor.actorId, 8, actor.posX >> 8);
				Actor.storeValue(actor.actorId, 9, actor.posY >> 8);
				Actor.storeValue(actor.actorId, 7, actor.animId);
				Actor.storeValue(actor.actorId, 3, actor.direction);
			}
			index = slotNext[index];
		}
	}

	/**
	 * getSaveKeys must return two rows: row 0 holds keys read through getSaveValue and row 1 holds
	 * property indexes. Their values are joined in that order, so 2 keys and 3 properties give 5
	 * shorts. Only the low 6 bits of mapId survive in the cache key.
	 */
	public static final void cacheActorStates(int mapId) {
		int index = firstActorIndex;
		while (index >= 0) {
			Actor actor;
			if ((actor = actors[index]) != null && actor.hasFlag(-2147483628)) {
				byte[][] saveKeys = actor.getSaveKeys();
				if (saveKeys != null) {
					if (saveKeys.length != 2) {
						System.out.println(new StringBuffer("ERROR: ").append(actor).append(
								", 获得保存信息出错！约定返回为2维数组").toString());

					} else {
						int valueCount = saveKeys[0] == null ? 0 : saveKeys[0].length;
						int propertyCount = saveKeys[1] == null ? 0 : saveKeys[1].length;

						short[] states = new short[valueCount + propertyCount];
						int pos = 0;

						if (saveKeys[0] != null) {
							for (int k = 0; k < valueCount; k++)
								states[pos++] = actor.getSaveValue(saveKeys[0][k]);
						}

						if (saveKeys[1] != null) {
							for (int k = 0; k < propertyCount; k++) {
								states[pos++] = actor.stats[saveKeys[1][k]];
							}
						}
						storeCacheEntry(0, mapId, actor.actorId, states);
					}
				}
			}
			index = slotNext[index];
		}
	}

	/**
	 * For example, kind 1, id 5 and target 0x123 pack to 0x45000123, stored as "1157628195". Kinds
	 * 2 and 3 set the sign bit and give a negative decimal, which Integer.parseInt reads back
	 * unchanged.
	 */
	private static final void storeCacheEntry(int kind, int mapId, int target, short[] states) {
		// Key packs kind (2 bits), id (6 bits) and actor/tile (24 bits)
		actorCache.put(String.valueOf((kind & 0x3) << 30 | (mapId & 0x3f) << 24 | target & 0xffffff), states);
	}

	/**
	 * Applies every cached entry whose 6-bit id matches mapId. Kind 0 entries write actor values
	 * back in the same key order used by cacheActorStates, also updating the stored value table.
	 * Kind 1 entries hold two 12-bit fields in the target and pass states[0] and states[1] to
	 * TileMap.setRegion.
	 */
	private static final void restoreActorStates(int mapId) {
		Enumeration keys = actorCache.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			int packed = Integer.parseInt(key);
			if (mapId != (packed >> 24 & 0x3f))
				continue;
			int kind = packed >> 30 & 0x3;
			int target = packed & 0xffffff;
			short[] states = (short[]) actorCache.get(key);
			switch (kind) {
				case 0 : {
					if (actorSlots[target] < 0)
						break;
					Actor actor;
					if ((actor = actors[actorSlots[target]]) != null && actor.hasFlag(-2147483628)) {
						byte[][] saveKeys = actor.getSaveKeys();
						if (saveKeys != null) {
							int pos = 0;
							int length;
							if (saveKeys[0] != null) {
								length = saveKeys[0].length;
								for (int k = 0; k < length; k++) {
									short value = states[pos++];
									Actor.storeValue(actor.actorId, saveKeys[0][k], value);
									if (saveKeys[0][k] == 2) {
										actor.status = value;
									} else if (saveKeys[0][k] == 8) {
										actor.posX = value << 8;
									} else if (saveKeys[0][k] == 9) {
										actor.posY = value << 8;
									} else if (saveKeys[0][k] == 7) {
										actor.animId = value;
										// Action and direction go through their setters rather
										// than only the field, so the actor's own state follows
										// the restored value.
										actor.setAnim(actor.animId);
									} else if (saveKeys[0][k] == 3) {
										actor.direction = value;
										actor.setDirection(actor.direction);
									}

								}

							}
							// Properties are left alone for actors carrying this flag, or when row
							// 1 of the save keys is absent.
							if (actor.hasFlag(-2147483520) || saveKeys[1] == null)
								continue;
							length = saveKeys[1].length;
							for (int k = 0; k < length; k++)
								actor.stats[saveKeys[1][k]] = states[pos++];
						}
					}
				}
					break;
				case 1 : {
					TileMap.setRegion(states[0], target >> 12 & 0xfff, target & 0xfff, states[1]);
				}
			}
		}
	}

    /*
     * Keeps the game's shared state in static fields on a full-screen canvas and persists it in two
     * record stores. saveGame writes the settings store first and then a single game record of player
     * numbers, stats, flagged systemVars entries, equipment, stock and the actorCache. loadGame reads
     * settings first and then the game record, which it must read in exactly the order saveGame writes
     * it. The same class also draws right-aligned digit strips, the purchase and prize dialog, and
     * paged wrapped text onto screenGraphics. It also reads a counted-string resource, starts a timed
     * message, and hands aboutUrl to the platform.
     */
    private static boolean loadGame() {

        // Settings load first and on their own, so the flags come back even when no game record
        // exists.
        loadSettings();
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("gameek", true);
            // A missing or empty store means there is no save, and false is returned before any
            // field is touched. Exceptions while opening are printed, and the read block below
            // still runs.
            if (recordStore == null || recordStore.getNumRecords() == 0) {
                closeStore(recordStore);
                return false;
            }
        } catch (RecordStoreFullException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreNotFoundException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreException _ex) {
            _ex.printStackTrace();
        }
        try {
            // The whole game lives in record 1. The reads below must follow saveGame's write order
            // exactly, or every later field is misread.
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            savedMapId = dataStream.readInt();
            player.posX = dataStream.readInt();
            player.posY = dataStream.readInt();
            for (int i = 0; i < player.stats.length; i++) {
                player.stats[i] = dataStream.readShort();
            }
            // An out-of-range stats[6] is forced to 30000; for example, a stored -5 and a stored
            // 31000 both load as 30000.
            if (player.stats[6] > 30000 || player.stats[6] < 0) {
                player.stats[6] = 30000;
            }
            for (int i = 0; i < systemVars.length; i++) {
                if (systemVarKinds[i] == 1) {
                    systemVars[i] = dataStream.readShort();
                }
            }
            // The saved equipment, stock and actor cache replace what the session holds now.
            player.equipMap.clear();
            int equipCount = dataStream.readInt();
            for (int i = 0; i < equipCount; i++) {
                // the stored key is rebuilt from the item itself
                dataStream.readUTF();
                Item item = new Item();
                item.data = readShortArray(dataStream);
                // Equipment is keyed by data[3] as a decimal string, so if two items share a
                // data[3], only the later one is kept.
                player.equipMap.put(String.valueOf(item.data[3]), item);
            }
            player.stockMap.clear();
            int itemCount = dataStream.readInt();
            if (Player.stockList == null) {
                Player.stockList = new Vector<Item>();
            }
            // stockList is rebuilt from scratch on every load, after being created if it is
            // absent.
            Player.stockList.removeAllElements();
            for (int i = 0; i < itemCount; i++) {
                // The key is skipped as for equipment, and stockMap keys again come from
                // data[3].
                dataStream.readUTF();
                Item item = new Item();
                item.data = readShortArray(dataStream);
                player.stockMap.put(String.valueOf(item.data[3]), item);
                // Items whose data[1] is below 4 are added to stockList once per unit of
                // data[2]. A data[2] of 3 adds the same Item three times, and 0 or less adds
                // none.
                if (item.data[1] < 4) {
                    for (int j = 0; j < item.data[2]; j++) {
                        Player.stockList.addElement(item);
                    }
                }
            }

            actorCache.clear();
            int entryCount = dataStream.readInt();
            for (int i = 0; i < entryCount; i++) {
                String key = dataStream.readUTF();
                int packed = Integer.parseInt(key);
                // The key packs three values into one int: bits 24–29 hold the map id, bits 30–31
                // the kind, and the low 24 bits the target. For example, "16777221" is 0x01000005,
                // which gives map 1, kind 0 and target 5.
                int mapId = packed >> 24 & 63;
                int kind = packed >> 30 & 3;
                int target = packed & 16777215;
                int len = dataStream.readInt();
                short[] states = new short[len];
                for (int j = 0; j < len; j++) {
                    states[j] = dataStream.readShort();
                }
                storeCacheEntry(kind, mapId, target, states);
            }
            // A stored stats[0] of zero or less is replaced by stats[1], and stats[2] by stats[3]
            // in the same way, so these two never load at zero or below.
            if (player.stats[0] <= 0) {
                player.stats[0] = player.stats[1];
            }
            if (player.stats[2] <= 0) {
                player.stats[2] = player.stats[3];
            }

            dataStream.close();
            recordStore.closeRecordStore();
        } catch (Exception _ex) {
            _ex.printStackTrace();
            closeStore(recordStore);
            return false;
        }
        // true is returned once every read has succeeded.
        return true;
    }

    public static void saveGame() {

        // Settings go to their own store before the game record is built.
        saveSettings();
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("gameek", true);
        } catch (RecordStoreFullException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreNotFoundException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreException _ex) {
            _ex.printStackTrace();
        }
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            // The inner catch keeps whatever was written before a failure, and that partial buffer
            // is still stored below.
            try {
                // This write order is the format loadGame reads: savedMapId, hp, experience, all
                // stats, the flagged systemVars shorts, and then three counted sections.
                dataStream.writeInt(savedMapId);
                dataStream.writeInt(player.posX);
                dataStream.writeInt(player.posY);
                for (int i = 0; i < player.stats.length; i++) {
                    dataStream.writeShort(player.stats[i]);
                }
                for (int i = 0; i < systemVars.length; i++) {
                    if (systemVarKinds[i] == 1) {
                        dataStream.writeShort(systemVars[i]);
                    }
                }
                // Map keys are written, but loadGame discards them and rebuilds keys from
                // data[3]. Each item's fields go out through GameUtil.writeShortArray and are
                // read back by readShortArray.
                dataStream.writeInt(player.equipMap.size());
                Enumeration equipKeys = player.equipMap.keys();
                while (equipKeys.hasMoreElements()) {
                    String key = (String) equipKeys.nextElement();
                    dataStream.writeUTF(key);
                    System.out.println("curHero.hsEquipList->key=" + key);
                    Item item = (Item) player.equipMap.get(key);
                    GameUtil.writeShortArray(item.data, dataStream);
                }
                dataStream.writeInt(player.stockMap.size());
                Enumeration stockKeys = player.stockMap.keys();
                while (stockKeys.hasMoreElements()) {
                    String key = (String) stockKeys.nextElement();
                    dataStream.writeUTF(key);
                    System.out.println("curHero.hsItemList->key = " + key);
                    Item item = (Item) player.stockMap.get(key);
                    GameUtil.writeShortArray(item.data, dataStream);
                }

                // Each cache entry is written as its key string, an int length and that many
                // shorts, matching the loop in loadGame.
                dataStream.writeInt(actorCache.size());
                Enumeration cacheKeys = actorCache.keys();
                while (cacheKeys.hasMoreElements()) {
                    String key = (String) cacheKeys.nextElement();
                    dataStream.writeUTF(key);
                    short[] states = (short[]) actorCache.get(key);
                    dataStream.writeInt(states.length);
                    for (int j = 0; j < states.length; j++) {
                        dataStream.writeShort(states[j]);
                    }
                    System.out.println("hsSaveInfo=" + key);
                }
            } catch (Exception _ex) {
                _ex.printStackTrace();
            }
            dataStream.close();
            byte[] data = byteStream.toByteArray();
            // The store holds one record: it is added when the store is empty, and otherwise
            // record 1 is overwritten.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            byteStream.close();
        } catch (Exception _ex) {
            _ex.printStackTrace();
            closeStore(recordStore);
        }
    }

    private static void loadSettings() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("fee", true);
            // With no settings record, all flags and extraBytes keep their current values.
            if (recordStore == null || recordStore.getNumRecords() == 0) {
                closeStore(recordStore);
                return;
            }
        } catch (RecordStoreFullException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreNotFoundException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreException _ex) {
            _ex.printStackTrace();
        }
        try {
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // The record holds four booleans, then an int length and that many bytes, in the order
            // saveSettings writes them.
            altFlag1 = dataStream.readBoolean();
            altFlag2 = dataStream.readBoolean();
            dirty = dataStream.readBoolean();
            debugMode = dataStream.readBoolean();
            extraBytes = new byte[dataStream.readInt()];
            for (int i = 0; i < extraBytes.length; i++) {
                extraBytes[i] = dataStream.readByte();
            }

            dataStream.close();
            recordStore.closeRecordStore();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    private static void saveSettings() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("fee", true);
        } catch (RecordStoreFullException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreNotFoundException _ex) {
            _ex.printStackTrace();
        } catch (RecordStoreException _ex) {
            _ex.printStackTrace();
        }
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            try {
                dataStream.writeBoolean(altFlag1);
                dataStream.writeBoolean(altFlag2);
                dataStream.writeBoolean(dirty);
                dataStream.writeBoolean(debugMode);
                // The length goes first so loadSettings can size extraBytes before reading it.
                dataStream.writeInt(extraBytes.length);
                for (int i = 0; i < extraBytes.length; i++) {
                    dataStream.writeByte(extraBytes[i]);
                }
            } catch (Exception _ex) {
                _ex.printStackTrace();
            }
            dataStream.close();
            byte[] data = byteStream.toByteArray();
            // The same single-record rule as saveGame applies: add when empty, otherwise overwrite
            // record 1.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            byteStream.close();
        } catch (Exception _ex) {
            _ex.printStackTrace();
            closeStore(recordStore);
        }
    }

    private static void clearRecords() {
        // One try wraps all three deletions, so a failure silently stops the remaining ones;
        // hasSaveData is cleared in every case.
        try {
            deleteRecord("RMS_CONFIG");
            deleteRecord("RMS_PASS_GAME");
            deleteRecord("gameek");
        } catch (Exception _ex) {
        }
        hasSaveData = false;
    }

    private static short[] readShortArray(DataInputStream dataStream) throws IOException {
        // The format is a short count followed by that many shorts. A negative count throws
        // NegativeArraySizeException, which reaches loadGame's catch.
        short len = dataStream.readShort();
        short[] array = new short[len];
        for (int i = 0; i < len; i++) {
            array[i] = dataStream.readShort();
        }
        return array;
    }

    public static void drawNumbers(Graphics g, String nums, Image numsImage, int x, int y, int unused1, int unused2) {

        for (int i = 0; i < nums.length(); i++) {
            int glyph;
            // Each character maps to a glyph index in the strip: digits map to 0–9, and + - * % /
            // map to 10–14. Spaces draw nothing but still take up a cell, because the position
            // depends on i.
            switch (nums.charAt(i)) {

                case '+':
                    glyph = 10;
                    break;
                case '-':
                    glyph = 11;
                    break;
                case '*':
                    glyph = 12;
                    break;
                case '%':
                    glyph = 13;
                    break;
                case '/':
                    glyph = 14;
                    break;
                case ' ':
                    continue;
                default:
                    glyph = nums.charAt(i) - 48;
                    break;
            }
            // glyphs are 5x8 cells in one strip, drawn right-aligned at x
            int startX = x - 5 * (nums.length() - i) + 1;
            // For example, "12" at x 100 puts '1' at 91 and '2' at 96, so the last glyph ends at
            // column 100. The clip shows a single 5-pixel cell, and the strip is shifted left by
            // glyph*5 so that this glyph lands inside it.
            g.setClip(startX, y, 5, 8);
            g.drawImage(numsImage, startX - glyph * 5, y, Graphics.TOP | Graphics.LEFT);
            // The clip is reset to the full 176x220 screen after each glyph.
            g.setClip(0, 0, 176, 220);
        }
    }

    private static void drawDialog(Graphics g) {
        clearBand(g, 0, 0, 220);
        fillScreen(g, 0);
        // Snow is drawn only while counters[5] is positive, and it is drawn before the text so it
        // sits beneath it.
        if (counters[5] > 0) {
            drawSnow(g);
        }
        switch (dialogState) {
            case 0:
                // Text is centred at x 88, half of the 176 width, with anchor 17 (HCENTER|TOP).
                // The three lines stack upward from y 110 in steps of boldFontHeight. 16776960 is
                // 0xFFFF00 and 16711935 is 0xFF00FF.
                drawOutlinedText("亲爱的玩家，", 88, 110 - (GameTables.boldFontHeight << 1), 16776960, 0, 17);
                drawOutlinedText("感谢您支持正版游戏！", 88, 110 - GameTables.boldFontHeight, 16776960, 0, 17);
                drawOutlinedText("您已购买过双倍经验。", 88, 110, 16711935, 0, 17);
                break;
            case 1:
                drawOutlinedText("亲爱的玩家，", 88, 110 - (GameTables.boldFontHeight << 1), 16776960, 0, 17);
                drawOutlinedText("感谢您支持正版游戏！", 88, 110 - GameTables.boldFontHeight, 16776960, 0, 17);
                drawOutlinedText("您已购买自动回血功能。", 88, 110, 16711935, 0, 17);
                break;
            case 2:
                drawOutlinedText("亲爱的玩家，", 88, 110 - (GameTables.boldFontHeight << 1), 16776960, 0, 17);
                drawOutlinedText("感谢您支持正版游戏！", 88, 110 - GameTables.boldFontHeight, 16776960, 0, 17);
                drawOutlinedText("您已购买自动回蓝功能。", 88, 110, 16711935, 0, 17);
                break;
            default:
                // When autoSave is set, fontSize entries are listed from y 50, one per
                // boldFontHeight. The entry at menuCursor gets the highlight text and colour, and
                // the others get the plain label in white. The three instruction lines at the top
                // are redrawn on every pass.
                if (autoSave) {
                    for (int i = 0; i < fontSize; i++) {
                        String text;
                        int color;
                        if (menuCursor == i) {
                            text = "?????";
                            color = 16711935;
                        } else {
                            text = "奖品";
                            color = 16777215;
                        }
                        drawOutlinedText("上下键选择奖品后按确", 88, 0, 16776960, 0, 17);
                        drawOutlinedText("定，奖品从中高级装备", 88, GameTables.boldFontHeight, 16776960,
                                0, 17);
                        drawOutlinedText("中随机抽取。祝您好运！", 88, GameTables.boldFontHeight << 1, 16776960,
                                0, 17);

                        drawOutlinedText(text, 88, 50 + GameTables.boldFontHeight * i, color, 0, 17);
                    }
                } else if (pendingItem != null) {
                    drawOutlinedText("恭喜您获得:", 88, 110, 16711935, 0, 17);
                    drawOutlinedText(pendingItem.getName(), 88, 110 + GameTables.boldFontHeight + 2, 16776960, 0, 17);
                } else {
                    drawOutlinedText("购买成功！", 88, 110, 16711935, 0, 17);
                }
                break;
        }
        // In every state, the caption uses buttonLabels[0] with an empty second label.
        drawCaption(GameTables.buttonLabels[0], "");
    }

    private static void drawWrappedText(String text, int color, int unused1, int unused2, int unused3) {
        // Wrapping to 140 pixels happens once; later calls reuse ruleNames and ignore text until
        // it is set back to null.
        if (ruleNames == null) {
            ruleNames = wrapText(text, defaultFont, 140);
        }
        // This is ceiling division into 12-line pages: 25 lines give 24/12+1 = 3 pages, and 12
        // lines give 1.
        pageCount = (ruleNames.length - 1) / 12 + 1;
        // An out-of-range pageIndex wraps by one page count: -1 with 3 pages becomes 2, and 3
        // becomes 0, so stepping past either end cycles round.
        if (pageIndex >= pageCount || pageIndex < 0) {
            pageIndex = (pageIndex + pageCount) % pageCount;
        }
        int start = pageIndex * 12;
        // Each line is centred across the 176-pixel width and placed 17 pixels below the last,
        // starting at y 11; the final page stops at the last line.
        for (int j = 0; j < 12 && start + j < ruleNames.length; j++) {
            String line = ruleNames[start + j];
            int x = (176 - defaultFont.stringWidth(ruleNames[start + j])) / 2;
            int adjustedY = 10 + j * 17 + 1;
            int finalX = x == -1 ? (176 - defaultFont.stringWidth(line)) / 2 : x;
            screenGraphics.setFont(defaultFont);
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(color);
            screenGraphics.drawString(line, finalX, adjustedY, Graphics.TOP | Graphics.LEFT);
        }
        // The colour is left at 0xFF0000 after drawing.
        screenGraphics.setColor(0xff0000);
    }

    private void loadStrings() {
        // The resource holds six counted sections in a fixed order, followed by a boolean; each
        // count comes before its items.
        DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream("/bin/l1.bin"));
        try {
            int i = dataStream.readInt();
            System.out.println("number len =" + i);
            this.encodedB = new String[i];
            for (int j = 0; j < i; j++) {
                this.encodedB[j] = dataStream.readUTF();
                System.out.println("number=" + this.encodedB[j]);
            }
            i = dataStream.readInt();
            System.out.println("PASSWORD len =" + i);
            // The second count sizes both encodedC and encodedA, and encodedB is indexed with the
            // same j, so the first count must be at least as large.
            this.encodedC = new String[i];
            this.encodedA = new String[i];
            for (int j = 0; j < i; j++) {
                this.encodedC[j] = dataStream.readUTF();
                this.encodedA[j] = xorString(this.encodedB[j], this.encodedC[j]);
            }
            i = dataStream.readInt();
            this.contents = new String[i];
            System.out.println("contents len =" + i);
            for (int j = 0; j < i; j++) {
                this.contents[j] = dataStream.readUTF();
                System.out.println("contents[" + j + "]=" + this.contents[j]);
            }
            i = dataStream.readInt();
            this.countValues = new int[i];
            System.out.println("count len =" + i);
            for (int j = 0; j < i; j++) {
                this.countValues[j] = dataStream.readInt();
                System.out.println("count[" + j + "]=" + this.countValues[j]);
            }
            i = dataStream.readInt();
            this.achievementNames = new String[i];
            System.out.println("texts len =" + i);
            for (int j = 0; j < i; j++) {
                this.achievementNames[j] = dataStream.readUTF();
                System.out.println("texts[" + j + "]=" + this.achievementNames[j]);
            }
            i = dataStream.readInt();
            this.aboutTexts = new String[i];
            System.out.println("strAbout len =" + i);
            for (int j = 0; j < i; j++) {
                this.aboutTexts[j] = dataStream.readUTF();
                System.out.println("strAbout[" + j + "]=" + this.aboutTexts[j]);
            }
            // Entry 1 of the about strings becomes aboutUrl, and entries from 2 on are parsed as
            // decimal bytes, so this section needs at least two entries; for example, 5 entries
            // give 3 bytes.
            aboutUrl = this.aboutTexts[1];
            this.aboutBytes = new byte[i - 2];
            for (int j = 0; j < i - 2; j++) {
                this.aboutBytes[j] = Byte.parseByte(this.aboutTexts[j + 2]);
            }
            this.aboutFlag = dataStream.readBoolean();
            System.out.println("flag=" + this.aboutFlag);
            dataStream.close();
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    // XORs every byte of a with every byte of b in turn
    private static final String xorString(String a, String b) {
        byte[] a2 = a.getBytes();
        byte[] b2 = b.getBytes();
        // Because every byte of b is applied, each byte of a ends up XORed with the XOR of all of
        // b. For example, b bytes 3 and 5 act as a single XOR with 6, and a byte that appears an
        // even number of times cancels out.
        for (int i = 0; i < a2.length; i++) {
            for (int j = 0; j < b2.length; j++) {
                a2[i] = (byte) (b2[j] ^ a2[i]);
            }
        }
        // The bytes use the platform default encoding in both directions.
        return new String(a2);
    }

    // Returns the text unchanged.
    private static String formatText(String text, String unused1, int unused2) {
        return text;
    }

    private static void showMessage(String text, int unused, int duration) {
        // Calls made while a message is showing are dropped, not queued.
        if (!messageActive) {
            messageX = 176;
            messageText = text;
            messagePasses = 0;
            messagePassLimit = 3;
            // duration is scaled by 1000/70 with integer division, so 3 gives 3000/70 = 42.
            messageDuration = duration * 1000 / 70;
            messageActive = true;
        }
    }

    private static void openAboutUrl() {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // handled, so only then is notifyDestroyed called; otherwise the game carries on.
            // Exceptions are swallowed.
            if (!CMIDlet.instance.platformRequest(aboutUrl)) {
                return;
            }
            CMIDlet.instance.notifyDestroyed();
        } catch (Exception _ex) {
        }
    }

    /**
     * Returns loadStep unchanged.
     */
    static int getLoadStep() {
        return loadStep;
    }

    /**
     * Calls runLoadStep each time and returns whatever it returns.
     */
    static int runNextLoadStep() {
        return runLoadStep();
    }

    /**
     * A saved game exists when record 1 of the "gameek" store can be read; clearRecords deletes
     * that store.
     */
    private static boolean hasSavedGame() {
        return readRecordStore("gameek", 1) != null;
    }

    /**
     * Offer state comes from the "fee" store before an offer is shown, so units paid and bought
     * flags are the saved ones.
     */
    private static void resetExtras() {
        loadSettings();
    }

    /**
     * The payment step of scene 99: sends text as a short message to number through WMA, count
     * times (at least once), and returns number once every message went out. Any failure (no
     * SMS service, refused or unsent message) returns "", which never equals the number, so
     * nothing is granted.
     */
    private static String sendMessage(String number, String text, int count) {
        String result = "";
        try {
            smsConnection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) smsConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            int sent = 0;
            do {
                smsConnection.send(message);
            } while (++sent < count);
            result = number;
        } catch (Throwable t) {
            System.out.println(">>sendMessage(): " + t.toString());
        }
        try {
            if (smsConnection != null) {
                smsConnection.close();
            }
        } catch (IOException e) {
        }
        smsConnection = null;
        return result;
    }

    /**
     * Plays sound effect id through AudioPlayer while sound is on.
     */
    public static void playSound(int id) {
        if (soundOn) {
            AudioPlayer.play(id);
        }
    }

    /**
     * Player's climb-over: a started transition counts as done once the animated bar reports it
     * finished (barFinished, as isBarFinished returns it).
     */
    public static void startTransition() {
        barFinished = false;
    }

    public static boolean isTransitionDone() {
        return isBarFinished();
    }

    /**
     * Starts an actor-triggered event: the live actors' states go to the actor store and the
     * map cache, so a save made during the event keeps them.
     */
    public static void beginEvent() {
        saveActorStates();
        cacheActorStates(currentMapId);
    }

    public static void setMode(int mode) {
        setState(mode);
    }

    /**
     * Ends an actor-triggered event: keys held when it began do not also answer the new scene.
     */
    public static void endEvent() {
        KeyInput.reset();
    }

    /**
     * The bag changed in GameMenu (bought, sold, equipped or used items): stockList, one entry per
     * unit of the quick-use consumables (the HUD count, and what play uses up at low HP), is built
     * again from stockMap as loadGame builds it, so it holds only items the bag still has.
     */
    public static void rebuildStockList() {
        Player.stockList.removeAllElements();
        Enumeration items = player.stockMap.elements();
        while (items.hasMoreElements()) {
            Item item = (Item) items.nextElement();
            if (item.data[1] < 4) {
                for (int j = 0; j < item.data[2]; j++) {
                    Player.stockList.addElement(item);
                }
            }
        }
    }
}
