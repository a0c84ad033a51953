/*
 * Holds the game's shared state in static fields behind one full-screen canvas. setState switches
 * scenes in two steps: it first drops what the scene being left loaded, then loads what the new
 * scene needs, and finally commits curScene and clears fadeLevel and exitTimer. run repaints on a
 * fixed cadence until running goes false. A fixed pool of 80 actor shells is handed out and taken
 * back through two linked lists that share the freeNext and freePrev arrays. moveCamera keeps the
 * view rectangle following the focus point that setCameraFocus stores, and computeTileMask turns
 * such a rectangle into a per-tile bit mask.
 */
package game;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import unnamed.Actor104;
import unnamed.Actor105;
import unnamed.Actor108;
import unnamed.Actor109;
import unnamed.Actor118;
import unnamed.Actor119;
import unnamed.Actor12;
import unnamed.Actor13;
import unnamed.Actor21;
import unnamed.Actor26;
import unnamed.Actor29;
import unnamed.Actor34;
import unnamed.Actor35;
import unnamed.Actor37;
import unnamed.Actor40;
import unnamed.Actor42;
import unnamed.Actor43;
import unnamed.Actor5;
import unnamed.Actor89;
import unnamed.GameTables;
import unnamed.GameUtil;
import unnamed.KeyJust;

public final class GameState extends FullCanvas implements Runnable{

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
     * The scene left by the latest setState. Scene 4 compares it with 13 to decide whether KeyJust
     * is reinitialised.
     */
    private static int lastState;
    private static int nextState;
    /**
     * Reset to -1 each time scene 2 is entered.
     */
    private static int lastMapId = -1;
    public static int frameCounter2=0;
    private static Image logoImage;
    public static Image digitsImage;
    public static Image backgroundImage;
    private static int fadeLevel;
    /**
     * Created lazily the first time scene 1 is entered and never cleared by setState.
     */
    private static ByteReader actorPool;
    public static Player player;
    /**
     * Indexed by actorTypeIds[actorId] plus an offset. Offset 0 holds the type used to pick the
     * actor class, and bit value 2 at offset 2 blocks unforced activation.
     */
    public static short[] actorFlags;
    public static short[] actorTypeIds;
    /**
     * Maps an actor id to its pool slot; a negative value means the actor is not active.
     */
    public static short[] actorSlots;
    /**
     * Shared link arrays for two lists. Each slot sits either on the free list headed by
     * nextHandle or on the active list headed by firstActorIndex, never on both. -1 ends a list,
     * and a list head always has freePrev -1.
     */
    public static int[] freeNext;
    private static int[] freePrev;
    public static int firstActorIndex;
    private static int nextHandle;

    /**
     * Pool shells are reused. A slot going back to the free list keeps its object, and the slot
     * index from either list indexes this array.
     */
    public static Actor[] actors = new Actor[80];
    /**
     * One-shot flag: updateView passes it to TileMap.setView once and then clears it.
     */
    private static boolean loaded;

    static byte difficulty;
    public static int exitTimer;
    public static Image numImage;
    public static Image num1Image;
    private static int introTimer;
    private static int blinkCounter;
    private static boolean inputLocked;
    private static int[] frameTable;
    private static int resumeStep;
    private static int messageTimer;
    private static int messageOffset;
    private static int messageLength;
    private static int messageState;
    private static Image loadingImage;
    private static int loadingX;
    private static int loadingY;
    private static int loadingWidth;
    private static int loadingHeight;
    private static Image ui1Image;
    private static Image ui5Image;
    private static Image num3Image;
    private static Image menuSoftKeyBackground;
    private static Image menuSoftKeyClose;
    private static Image yaoImage;
    public static String[] itemNames;
    public static byte nextMapId;
    private static int pageIndex;
    private static int moveSpeed;
    private static int tx;
    private static int ty;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraCenterX;
    private static int cameraCenterY;
    /**
     * The type used when activateActor gets a negative id together with force; it is reset to -1
     * after any activation that reaches the type switch.
     */
    public static int pendingActorType;
    /**
     * camX and camY are the focus point, and cameraX2 and cameraY are the top-left of the 176 by
     * 220 view. The instant branch of moveCamera keeps camX equal to cameraX2 + 88 and camY equal
     * to cameraY + 110.
     */
    public static int camX;
    public static int camY;
    public static int cameraX2;
    public static int cameraY;
    /**
     * Holds left, top, right and bottom of the current view, rewritten by every moveCamera call;
     * computeTileMask expects this same layout.
     */
    public static short[] viewRect;
    static int curGroup;
    private static int loadReady;
    private static int loadProgress;
    private static long[] areaMasks;
    private static long[] zoneMasks;
    private static long[] regionMasks;
    private static long[] blockMasks;
    public static String[] dialogOptions;
    private static String[] dialogTexts;
    private static short[][] dialogSignTable;
    private static Actor conductRole;
    private static short dialogId;
    private static short dialogActorId;
    private static short dayTime;
    private static short dialogStyle;
    private static Actor speakerActor;
    private static String dialogString;
    private static int dialogSignCount;
    private static short[] dialogSigns;
    private static int textColor;
    private static int dialogFirstLine;
    private static int caretPos;
    /**
     * For dialog id 2 this is a private copy, so that row 0 column 2 can be adjusted without
     * changing the frames GameMenu returns.
     */
    private static int[][] dialogBoxes;
    private static int dialogOptionCount;
    private static int dialogChoice;
    /**
     * Start offset of each dialog option within dialogString, followed by one extra entry equal to
     * the string length that closes the last option.
     */
    private static int[] dialogOffsets;
    private static boolean dialogOptionsEnabled;
    private static boolean extraActive;
    private static int extraIndex;
    private static byte[] extraBytes;
    public static int dialogState;
    private static ExtraSession extraSession;
    private static boolean extraDone;
    private static String[] extraTexts;
    private static String[] aboutTexts;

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
                break;
            case 2:
                logoImage = null;
                areaMasks = null;
                zoneMasks = null;
                regionMasks = null;
                blockMasks = null;
                Drageffect.dialogs = null;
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
                resumeStep = 0;
                break;
            case 7:
                logoImage = null;
                break;
            case 8:
                dialogOptions = null;
                break;
            case 9:
                dialogOptions = null;
                pageIndex = 0;
                break;
            case 10:
                dialogOptions = null;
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
                // A record is created only when hasRecord reports it missing, so an existing
                // record is left as it is.
                if (!hasRecord("RMS_CONFIG", 1)) {
                    createRecord("RMS_CONFIG", 1);
                }
                if (!hasRecord("RMS_PASS_GAME", 1)) {
                    createRecord("RMS_PASS_GAME", 1);
                }
                break;
            case 1:
                if (actorPool == null) {
                    actorPool = new ByteReader();
                }
                introTimer = 0;
                blinkCounter = 0;
                break;
            case 2:
                // Resetting frameCounter2 to -1 matters because scene 4 later switches on its
                // value; -1 matches none of those cases.
                frameCounter2 = -1;
                lastMapId = -1;
                KeyJust.init();
                loadAnimations("/bin/animation1.bin");
                messageTimer = 0;
                messageOffset = 0;
                messageLength = 0;
                messageState = 0;
                // Player, digitsImage and backgroundImage are built once; no release branch clears
                // them, so they survive later scene changes.
                if (player == null) {
                    player = new Player();
                }
                if (digitsImage == null) {
                    digitsImage = GameUtil.loadImage("shuzi");
                }
                if (backgroundImage == null) {
                    backgroundImage = GameUtil.loadImage("321");
                }
                // The assignment inside the condition stores shouldLockInput's result. resumeStep
                // becomes 1 only when input is locked, and leaving scene 6 puts it back to 0.
                if (inputLocked = shouldLockInput()) {
                    resumeStep = 1;
                }
                break;
            case 3:
                ByteReader.reset();
                // The progress counters are cleared before LoadThread starts, so the thread begins
                // from zero.
                loadReady = 0;
                loadProgress = 0;
                loadingWidth = (loadingImage = GameUtil.loadImage("loading")).getWidth();
                loadingHeight = loadingImage.getHeight();
                // Centres the loading image in the 176 by 220 view; an image 100 px wide gives x =
                // (176 - 100) / 2 = 38.
                loadingX = (176 - loadingWidth) / 2;
                loadingY = (220 - loadingHeight) / 2;
                (new LoadThread()).start();
                showMessage(GameTables.inputSoftKeys[0], 3, 10);
                break;
            case 4:
                // These UI images load lazily, and no shown release branch clears them, so they
                // stay cached across menu visits.
                if(ui1Image == null){
                    ui1Image = GameUtil.loadImage("UI1");
                }
                if(ui5Image == null){
                    ui5Image = GameUtil.loadImage("UI5");
                }
                if(num3Image == null){
                    num3Image = GameUtil.loadImage("num3");
                }
                if(menuSoftKeyBackground  == null){
                    menuSoftKeyBackground = GameUtil.loadImage("UI3");
                }
                if(menuSoftKeyClose==null){
                    menuSoftKeyClose = GameUtil.loadImage("UI4");
                }
                if(yaoImage == null){
                    yaoImage = GameUtil.loadImage("yao");
                }
                // Coming back from scene 13 skips KeyJust.init, so key state carries over from
                // that scene.
                if (lastState != 13) {
                    KeyJust.init();
                }
                // Only the listed frameCounter2 values queue command (1, 5); any other value, such
                // as 3 or -1, queues nothing. As the last statement in the switch it needs no
                // break.
                switch (frameCounter2) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                        queueCommand(1, 5);
                }
                Player.playerStats = false;
                ByteReader.load(0, -1);
                break;
            case 5:
                // Dialog setup reads dialogActorId, dialogStyle, dialogId, dayTime and
                // conductRole, so these must be set before setState(5).
                speakerActor = getActor(dialogActorId);
                dialogString = dialogTexts[dialogStyle];
                // Signs are stored flat in triples: index n*3 is a text offset and n*3+1 its kind.
                // An array of 9 shorts gives 3 signs.
                dialogSignCount = (dialogSigns = dialogSignTable[dialogStyle]).length / 3;
                if (conductRole.stage != 100) {
                    conductRole.setMode(0);
                }
                player.setState(0);
                dialogFirstLine = 0;
                // The caret starts at the full text length.
                caretPos = dialogString.length();
                textColor = 16777215;
                int[][] _M_dialog_gfx;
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
                        int i = 1;
                        for (int _Lp = 0; _Lp < dialogSignCount; _Lp++) {
                            if (dialogSigns[_Lp * 3 + 1] == 0 || dialogSigns[_Lp * 3 + 1] == 6) {
                                dialogOffsets[i++] = dialogSigns[_Lp * 3];
                            }
                        }
                        // This reads the kind of the first sign, so dialog id 2 expects at least
                        // one sign.
                        dialogOptionsEnabled = dialogSigns[1] == 6;
                        // Each frame row is copied into a 5-wide row, so a GameMenu frame row may
                        // hold at most 5 values.
                        dialogBoxes = new int[(_M_dialog_gfx = GameMenu.getFrames(2)).length][5];
                        for (int n = 0; n < _M_dialog_gfx.length; n++) {
                            System.arraycopy(_M_dialog_gfx[n], 0, dialogBoxes[n], 0, _M_dialog_gfx[n].length);
                        }
                        if (dialogOptionCount > 2) {
                            // With 5 options and options disabled, 5 - 1 - 3 = 1, so the value
                            // drops by one lineHeight. With options enabled it drops by two
                            // lineHeights.
                            dialogBoxes[0][2] = _M_dialog_gfx[0][2] - GameTables.lineHeight * (dialogOptionCount - (dialogOptionsEnabled ? 0 : 1) - 3);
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
                fadeLevel = 0;
                exitTimer = 0;
                return;
            case 6:
                KeyJust.init();
                GameMenu.pushState(110);
                GameMenu.setPlayer(player);
                break;
            case 7:
                ByteReader.reset();
                KeyJust.init();
                System.out.println("Debug >> initGamePass()");
                // The text is wrapped only while dialogOptions is null; leaving scenes 8, 9 and 10
                // clears it, but leaving scene 7 does not. Wrapping uses smallFont and a width of
                // 166.
                if (dialogOptions == null) {
                    dialogOptions = wrapText("\u5362\u514b\u65af\u548c\u96ea\u5a1c\u4e00\u8d77\u56de\u5230\u4e86\u4eba|\u65cf\u7684\u9886\u5730\u3002\u4e00\u624b\u51fb\u788e\u4ea1\u7075\u65cf|\u4fb5\u7565\u7684\u5362\u514b\u65af\u88ab\u9080\u8bf7\u52a0\u5165\u4eba|\u65cf\u519b\u56e2\uff0c\u4f46\u88ab\u4ed6\u62d2\u7edd\u3002\u4ed6\u5c06|\u7ee7\u7eed\u8e0f\u4e0a\u5bfb\u627e\u4eb2\u4eba\u7684\u65c5\u7a0b\uff0c|\u800c\u4e14\u8eab\u8fb9\u4e5f\u591a\u4e86\u4e00\u4e2a\u966a\u4f34\u4ed6|\u7684\u4eba\u2014\u2014\u96ea\u5a1c\u3002|    \u6e38\u620f\u7ed3\u675f",
                            GameTables.smallFont, 166);
                }
                break;
            case 8:
                System.out.println("game continue");
                ByteReader.reset();
                KeyJust.init();
                // Unlike scenes 7, 9 and 10, this prompt is wrapped again on every entry.
                dialogOptions = wrapText("\u4f60\u5df2\u7ecf\u6b7b\u4ea1,|\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f", GameTables.smallFont, 166);
                break;
            case 9:
                if (dialogOptions == null) {
                    dialogOptions = wrapText("\u6e38\u620f\u6309\u952e:|\u65b9\u5411\u952e\u5de6\u548c\u6570\u5b57\u952e4:|\u5f80\u5de6\u884c\u8d70|\u53cc\u51fb\u540e\u4e0d\u91ca\u653e\u6309\u952e\u5de6\u5954\u8dd1.|\u65b9\u5411\u952e\u53f3\u548c\u6570\u5b57\u952e6:|\u5f80\u53f3\u884c\u8d70|\u53cc\u51fb\u540e\u4e0d\u91ca\u653e\u6309\u952e\u53f3\u5954\u8dd1|\u65b9\u5411\u952e\u4e0a\u548c\u6570\u5b57\u952e2:|\u8df3\u8dc3|\u6570\u5b57\u952e1:|\u5de6\u8de8\u8d8a\u8df3|\u6570\u5b57\u952e3:|\u53f3\u8de8\u8d8a\u8df3",
                            GameTables.smallFont, 166);
                }
                break;
            case 10:
                if (dialogOptions == null) {
                    dialogOptions = wrapText(aboutTexts[0], GameTables.smallFont, 166);
                }
                break;
            case 15:
                // '+' binds tighter than '<<', so this is (cameraX2 + 88) << 8, the view centre in
                // 8-bit fixed point; cameraX2 = 100 gives 48128. tx and ty become the components
                // of moveSpeed along the angle to the camera target.
                cameraCenterX = cameraX2 + 88 << 8;
                cameraCenterY = cameraY + 110 << 8;
                int angleFacing = GameUtil.atan2Angle(cameraTargetX - cameraCenterX, cameraTargetY - cameraCenterY);
                tx = GameUtil.scaledCos(moveSpeed, angleFacing);
                ty = GameUtil.scaledSin(moveSpeed, angleFacing);
                break;
            case 16:
                GameMenu.pushState(106);
                GameMenu.setPlayer(player);
                break;
            case 17:
                // scale the map onto a 320 px wide overview
                TileMap.miniMapHeight = (TileMap.mapHeight << 8) / TileMap.mapWidth * 320 >> 8;
                TileMap.miniMapY = 220 - TileMap.miniMapHeight >> 1;
                // CX maps cameraX2 onto the 320-wide scale and is capped at 144, which is 320 -
                // 176. The same test runs twice, so a low value gains 4 in total: 50 becomes 54,
                // while 160 becomes 144.
                if ((TileMap.CX = cameraX2 * 320 / TileMap.mapWidth) + 176 < 320) {
                    TileMap.CX += 2;
                } else {
                    TileMap.CX = 144;
                }
                if (TileMap.CX + 176 < 320) {
                    TileMap.CX += 2;
                    break;
                }
                TileMap.CX = 144;
                break;
            case 18:
                dialogOptions = wrapText("\u6e38\u620f\u5b58\u6863\u70b9,|\u662f\u5426\u4fdd\u5b58\u6e38\u620f\uff1f", GameTables.smallFont, 166);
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
                extraTexts = null;
                extraDone = false;
                extraIndex = 0;
                extraActive = false;
                extraSession = null;
                break;
            default:
                break;
        }
        curScene = newId;
        fadeLevel = 0;
        exitTimer = 0;
    }

    /**
     * Each pass sets a deadline 70 ms ahead, paints synchronously through serviceRepaints, then
     * yields until the deadline, which caps the loop near 14 frames a second. A frame that
     * overruns starts the next one at once.
     */
    public final void run() {
        long lastTime = 0L;
        while (running) {
            long target = System.currentTimeMillis() + 70L;
            System.currentTimeMillis();
            repaint();
            serviceRepaints();
            while (target  > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        if (!running) {
            exitGame();
        }
    }

    /**
     * endFrame runs first. Then, while curGroup is non-negative, advanceScene drives the camera;
     * otherwise scene 15 snaps the camera and every other scene moves it gradually. The tile map
     * is given the new view last.
     */
    private static void updateView() {
        endFrame();
        if (curGroup >= 0) {
            advanceScene();
        } else if (curScene == 15) {
            moveCamera(false);
        } else {
            moveCamera(true);
        }
        TileMap.setView(cameraX2, cameraY, loaded);
        loaded = false;
    }

    /**
     * Always takes the head of the free list. For a non-negative id, creation is skipped when the
     * type's flag bit 2 is set and force is false. A negative id creates a shell only with force,
     * using pendingActorType. Types 0, 1, 2 and negative types build no new shell and reuse
     * whatever object already sits in the slot.
     */
    static Actor activateActor(int actorId, boolean force) {
        Diagnostics.check(nextHandle >= 0, "No available actor shells!");
        Diagnostics.check(actorId < 0 || actorSlots[actorId] < 0,
                new StringBuffer("actor #").append(actorId).append(" has been already activated.").toString());
        short slot = (short) nextHandle;
        create: {
            if (actorId >= 0 || force) {
                int type;
                if (actorId >= 0) {
                    if ((actorFlags[2 + actorTypeIds[actorId]] & 2) != 0 && !force) {
                        break create;
                    }
                    type = actorFlags[0 + actorTypeIds[actorId]];
                } else {
                    type = pendingActorType;
                }
                if (type >= 0) {
                    switch (type) {
                        case 5:
                            actors[slot] = new Actor5();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 12:
                            actors[slot] = new Actor12();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 13:
                            actors[slot] = new Actor13();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 21:
                            actors[slot] = new Actor21();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 26:
                            actors[slot] = new Actor26();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 29:
                        // Several type ids share one class: 29 to 33 use Actor29, 42 and 106 use
                        // Actor42, and 43 and 107 use Actor43.
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                            actors[slot] = new Actor29();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 34:
                            actors[slot] = new Actor34();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 35:
                            actors[slot] = new Actor35();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 37:
                            actors[slot] = new Actor37();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 40:
                            actors[slot] = new Actor40();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 42:
                        case 106:
                            actors[slot] = new Actor42();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 43:
                        case 107:
                            actors[slot] = new Actor43();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 89:
                            actors[slot] = new Actor89();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 104:
                            actors[slot] = new Actor104();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 105:
                            actors[slot] = new Actor105();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 108:
                            actors[slot] = new Actor108();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 109:
                            actors[slot] = new Actor109();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 118:
                            actors[slot] = new Actor118();
                            actors[slot].linkedSlot = -1;
                            break;
                        case 119:
                            actors[slot] = new Actor119();
                            actors[slot].linkedSlot = -1;
                            break;
                        default:
                            if (type != 0 && type != 1 && type != 2) {
                                actors[slot] = new GenericActor();
                                actors[slot].linkedSlot = -1;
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
            if ((nextHandle = freeNext[slot]) >= 0) {
                freePrev[nextHandle] = -1;
            }
            freeNext[slot] = firstActorIndex;
            if (firstActorIndex >= 0) {
                freePrev[firstActorIndex] = slot;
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
     */
    private static Actor getOrActivateActor(int actorId) {
        if (actorSlots[actorId] < 0) {
            activateActor(actorId, true).init();
        }
        return actors[actorSlots[actorId]];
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
            if (freePrev[slot] >= 0) {
                freeNext[freePrev[slot]] = freeNext[slot];
            } else {
                firstActorIndex = freeNext[slot];
            }
            if (freeNext[slot] >= 0) {
                freePrev[freeNext[slot]] = freePrev[slot];
            }
            freePrev[slot] = -1;
            freeNext[slot] = nextHandle;
            if (nextHandle >= 0) {
                freePrev[nextHandle] = (short) slot;
            }
            nextHandle = (short) slot;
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
        int tx1 = rect[2] >> 8;
        if (tx1 > limitX)
            tx1 = limitX;
        int ty1 = rect[3] >> 8;
        if (ty1 > limitY)
            ty1 = limitY;
        int ty0 = rect[1] >> 8;
        if (ty0 < 0)
            ty0 = 0;
        // The rectangle is clamped to the map's tiles. With mapWidth 1024 and rect [300, 0, 700,
        // 100], tiles 1 and 2 of row 0 are set, giving mask 6.
        int tx0 = rect[0] >> 8;
        if (tx0 < 0)
            tx0 = 0;
        int tmDivShift = limitX + 1;
        // Bit index is ty * (limitX + 1) + tx. Java uses only the low 6 bits of a long shift
        // count, so the layout stays distinct only while the tile count is at most 64.
        long selector = 1L << ty0 * tmDivShift;
        for (; ty0 <= ty1; ty0++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                mask |= selector << tx;
            }
            selector <<= tmDivShift;
        }
        return mask;
    }

    public static void moveCamera(boolean ifGradual) {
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
        // The camera moves only when one of flags 1, 2 or 4 is set; otherwise just viewRect is
        // refreshed from the current position.
        if (hasFlag((byte)1) || hasFlag((byte)2) || hasFlag((byte)4)) {
            if (ifGradual) {
                int dx = newCameraX - cameraX2;
                int dy = newCameraY - cameraY;
                int absDX = (dx >= 0 ? dx : -dx);
                int absDY = (dy >= 0 ? dy : -dy);
                // clamp the step along the dominant axis to 30 px, keeping the direction
                if (absDX > absDY) {
                    if (absDX > 30) {
                        // The other axis is scaled by the dy/dx ratio in 8-bit fixed point. For dx
                        // = 90 and dy = 30 the ratio is 85, giving dx = 30 and dy = 9, and the
                        // camera then moves by half of that, 15 and 4. Equal |dx| and |dy| are
                        // never capped.
                        int _s_dXn = (dy << 8) / dx;
                        dy = (dx = dx > 0 ? 30 : -30) * _s_dXn >> 8;
                    }
                } else if (absDX < absDY && absDY > 30) {
                    int _s_dXn = (dx << 8) / dy;
                    dx = (dy = dy > 0 ? 30 : -30) * _s_dXn >> 8;
                }
                cameraX2 += dx / 2;
                cameraY += dy / 2;
            } else {
                cameraX2 = newCameraX;
                cameraY = newCameraY;
                // The focus is derived again from the clamped position, so after a snap camX and
                // camY never point outside the allowed range.
                camX = newCameraX + 88;
                camY = newCameraY + 110;
            }
        }
        viewRect[0] = (short)cameraX2;
        viewRect[1] = (short)cameraY;
        viewRect[2] = (short)(cameraX2 + 176);
        viewRect[3] = (short)(cameraY + 220);
    }

    /**
     * Only stores the focus; the camera follows on the next moveCamera call.
     */
    public static void setCameraFocus(int x, int y) {
        camX = x;
        camY = y;
    }
}
