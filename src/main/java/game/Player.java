/*
 * Runs the hero once per tick and keeps track of its stats and belongings. update calls
 * updateLogic, which first handles knockback, death and flight triggers and then switches on
 * state: it reads KeyInput, moves between states with setState and setAnim, and calls
 * tryHitTargets during attacks, with many animation changes waiting for flag 1140850688. Stats
 * live in the inherited stats array, and equipment and consumables live in equipMap, stockMap and
 * the static stockList. initRole builds the skills array that unlockSkills reads from initState
 * and addExp, so initRole has to run first. The combo tables, flight momentum, paused,
 * controlLocked and currentTarget are static, so every Player shares them.
 */
package game;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.FrameTables;
import unnamed.GameUtil;
import unnamed.KeyInput;

public final class Player extends Actor
{
    /**
     * Candidate targets on each side, filled outside this class. When hitAllActors is 0,
     * tryHitTargets tests only one of them: leftTarget when flag -2147483647 is set, otherwise
     * rightTarget. update() clears both after every tick, so they hold only for the tick in which
     * they were set.
     */
    public BaseScreen leftTarget;
    public BaseScreen rightTarget;
    /**
     * 是否暂停
     */
    public static boolean paused = false;
    /* 非 0 时攻击判定遍历所有角色，否则只判定面前目标 */
    private static int hitAllActors = 1;
    /**
     * Shared by all instances. tryHitTargets stores each candidate here while testing it, so after
     * a sweep it holds the last actor examined, which need not be one that was hit.
     */
    public static Actor currentTarget = null;
    private boolean jumpRequested;
    private boolean wasHit;
    /**
     * Radius of the state-24 swing. It is shifted left by 8 into position units before the sine
     * and cosine are taken, so a radius of 40 gives an amplitude of 10240.
     */
    private int swingRadius;
    private int swingSpeed;
    /**
     * Signed per-tick change of swingSpeed in state 24. Its size comes from swingAccelBase, and
     * its sign flips each time the swing passes the centre angle 64 while turnPending is set.
     */
    private int swingAccel = 2;
    /**
     * Swing angle, clamped to 0..128. 64 is the centre: setState(24) starts there, and the
     * reversal and stop checks happen there.
     */
    private int arcAngle;
    private boolean attacking;
    /**
     * True while the swing is at rest. The first push in state 24 starts it at speed ±8, and it
     * turns true again when the swing reaches the centre with |swingSpeed| of at most 2.
     */
    private boolean swingStopped = true;
    /**
     * Allows one push per half-swing. A push clears its flag, and both flags are set again when
     * the swing reverses or stops.
     */
    private boolean canPushLeft;
    private boolean canPushRight;
    /**
     * Paired with the sign of swingSpeed: true while the speed is positive (a key 4 push sets true
     * with speed 8, key 8 sets false with -8). The swing block flips it when the speed reaches
     * zero or takes the other sign.
     */
    private boolean swingingLeft;
    /**
     * Set on entering state 24 and at each reversal. The next crossing of angle 64 uses it up,
     * either by flipping swingAccel or by stopping the swing.
     */
    private boolean turnPending;
    /**
     * Cap on |swingSpeed|: a speed of -17 after acceleration is cut to -15.
     */
    private int maxSwingSpeed = 15;
    private int swingAccelBase = 2;
    /**
     * 受击进入硬直时置为 true，硬直结束时清除
     */
    public static boolean controlLocked = false;
    /**
     * Ticks left in the combo input window. handleSkills sets it to 12, and updateCombo counts it
     * down and closes the window early with -1 once a chain key matches. At 0 or below,
     * updateCombo does nothing.
     */
    private int comboTimer;
    /**
     * Row i is the key sequence of chain i, read at comboIndex. With the one row { 16384 }, the
     * only chain is a single press of the attack key.
     */
    private static int comboKeys[][] = { { 16384 } };
    /**
     * Per-step values paired with comboKeys. handleSkills adds stats[8] to comboSteps[chain][step]
     * to get the animation id, so with stats[8] = 2 the first step plays animation 6.
     */
    private static int comboSteps[][] = { { 4 } };
    /**
     * Number of chains, fixed when the class loads. It bounds both loops in updateCombo and the
     * bits used in comboMask.
     */
    private static int comboKeyCount = comboKeys.length;
    /**
     * Bit i set means chain i can still match. handleSkills starts with bit 0 only, updateCombo
     * clears the bits of chains that drop out, and a finished chain clears its own bit.
     */
    private static int comboMask;
    /**
     * Step reached within the chains. It is reset to 0 when the attack key opens a window and
     * advanced after each played step.
     */
    private static byte comboIndex;
    /**
     * Chain matched by updateCombo in the current window, or -1 while none has matched.
     */
    private static int comboHit;
    /**
     * Flight momentum added to the base flight speed. Each held direction key moves it by 256 per
     * tick toward ±2304. Only handleFlight writes these two fields, so their values carry over
     * from one flight to the next.
     */
    private static int moveXAccum;
    private static int moveYAccum;
    /**
     * Countdown between air moves. checkAirMove sets it to 16, and every successful setState
     * resets it to 0, so it only blocks repeats within one state.
     */
    private static int airMoveCooldown;

    /**
     * Equipment owned, keyed by the decimal string of item.data[3], with the stack count in
     * item.data[2]. equipItem, unequipItem and discardItem look items up by the same key.
     */
    public Hashtable equipMap = new Hashtable();

    /* 库存 */
    public Hashtable stockMap = new Hashtable();

    /**
     * Static, so every Player shares it. addConsumable appends the item on each call where
     * item.data[1] is below 4, and useConsumable and consumeStack each remove one occurrence with
     * Vector.removeElement.
     */
    public static Vector stockList;

    /**
     * One Item per row of GameData.skillTable, built in initRole. unlockSkills marks a skill
     * learned by raising its data[2] from 0.
     */
    public Item[] skills;

    static {
        String[] stateNames = { "生命", "生命上限", "灵力",
                "灵力上限", "攻击", "防御", "/", "/", "/", "/", "金钱", "经验", "/",
                "/", "/", "/", "等级", "/", "/", "/", "/", "武器攻击力", "防御",
                "生命上限", "/", "", "", "", "", "" };
        // Left null here. initState creates the Vector on first use and empties it on later calls.
        stockList = null;
    }

    /**
     * Rebuilds stats, inventory and equipment for the hero whose GameData rows are picked by
     * actorId. Base stats and level growth come first, then the starting equipment is added and
     * worn, then the starting items are added one unit at a time, and last the skills for the
     * starting level are unlocked.
     */
    public final void initState()
    {
        // New maps drop every item from a previous game. This has to happen before the adds below,
        // because they merge into whatever the maps already hold.
        equipMap = new Hashtable();
        stockMap = new Hashtable();

        if (stockList == null)
        {
            stockList = new Vector();
        }
        // 新游戏只带初始物品，不留上一局的库存
        stockList.removeAllElements();

        int heroID = actorId;
        // Slots used in this class: 0 ends the hero at zero or below, and 1 is its cap; 2 pays for
        // casts and flight, and 3 is its cap; 6 grows with addMoney; 7 is the experience needed
        // per level; 8 offsets attack animations and effects; 9 is the skill id; 10–13 and 25 are
        // equipment slots; 14 is experience; 16 is the level. When not -1, 17–19 enable the air
        // move, the [4][1] animation and flight. 24 multiplies experience. -1 marks an empty slot
        // or a locked feature.
        stats = new short[30];
        stats[6] = 300;
        stats[14] = 0;
        stats[24] = 1;
        stats[8] = -1;
        stats[9] = -1;
        stats[10] = -1;
        stats[11] = -1;
        stats[25] = -1;
        stats[13] = -1;
        stats[12] = -1;
        // Starting values come from GameData.baseStats[heroID]. Column 1 seeds both stats[16] and
        // stats[27], and setLevel then uses it as the starting level.
        stats[28] = GameData.baseStats[heroID][0];
        stats[16] = stats[27] = GameData.baseStats[heroID][1];
        stats[26] = GameData.baseStats[heroID][2];
        // With initial = true, setLevel adds the full growth value at the starting level instead
        // of the step from the level below. It then fills stats[0] and stats[2] up to their caps.
        setLevel(stats[27], true);
        stats[17] = -1;
        stats[18] = -1;
        stats[19] = -1;
        stats[20] = -1;
        // A null from Item.create is skipped below. Each non-null item has to be stored by
        // addEquipment before equipItemObj runs, because equipItem finds it in equipMap by
        // data[3].
        Item startEquip1 = Item.create(0, GameData.startEquips[heroID][0]);
        Item startEquip2 = Item.create(0, GameData.startEquips[heroID][1]);
        Item startEquip3 = Item.create(0, GameData.startEquips[heroID][2]);
        Item startEquip4 = Item.create(0, GameData.startEquips[heroID][3]);
        Item startEquip5 = Item.create(0, GameData.startEquips[heroID][4]);
        if (startEquip1 != null)
        {
            addEquipment(startEquip1);
            equipItemObj(startEquip1);
        }
        if (startEquip2 != null)
        {
            addEquipment(startEquip2);
            equipItemObj(startEquip2);
        }
        if (startEquip3 != null)
        {
            addEquipment(startEquip3);
            equipItemObj(startEquip3);
        }
        if (startEquip4 != null)
        {
            addEquipment(startEquip4);
            equipItemObj(startEquip4);
        }
        if (startEquip5 != null)
        {
            addEquipment(startEquip5);
            equipItemObj(startEquip5);
        }

        // 初始物品表按 [物品ID, 数量] 成对存放
        for (int i = 0; i < GameData.startItems[heroID].length; i += 2)
        {
            // One Item object serves every unit of an entry: addConsumable is called once per unit
            // with it, and each call raises a stack count.
            Item item = Item.create(1, GameData.startItems[heroID][i]);
            for (int n = 0; n < GameData.startItems[heroID][i + 1]; n++)
            {
                addConsumable(item);
            }
        }
        // Runs after setLevel, so stats[16] holds the starting level and every skill whose
        // required level is at or below it is learned.
        unlockSkills();
    }

    final void initRole()
    {
        // The base setup runs first, and the state, animation and flags below are applied on top
        // of it.
        super.initRole();
        setState(0);
        setAnim(FrameTables.playerAnims[0][0]);
        // Sets bits 0 and 24 of attrFlags. Later state changes reset bit 0 in setState, and
        // entering state 24 clears bit 24 until the attack key leaves that state.
        attrFlags |= 0x1000001;
        halt();
        // Starts from the role's parameter 16399. handleSkillCast passes it to launchSkill, and
        // state 28 also writes 1 and 0 into it.
        params[0] = readParam(16399);
        skills = new Item[GameData.skillTable.length];
        for (int i = 0; i < GameData.skillTable.length; i++)
        {
            skills[i] = Item.create(2, GameData.skillTable[i][0]);
        }
    }

    /**
     * Asks Actor to change state. Only when Actor agrees does it reset the per-state settings: the
     * air-move cooldown, bit 0 of attrFlags, the camera lead and a group of flags, followed by the
     * overrides for states 28, 13, 26, 19 and 24. It returns false without touching any of these
     * when Actor refuses, and case 0 relies on that to fall through to other inputs.
     */
    public final boolean setState(int newState)
    {
        if (!super.setState(newState))
        {
            return false;
        }
        airMoveCooldown = 0;
        // Bit 0 stays set only in states 0, 1, 2, 3, 4, 7 and 48, and only while no contactRole is
        // attached. Any other state, such as 5, or contact with a box clears it.
        if (newState != 1 && newState != 0 && newState != 2 && newState != 3
                && newState != 4 && newState != 7 && newState != 48 || contactRole != null) {
            attrFlags &= ~1;
        } else {
            attrFlags |= 1;
        }
        // Defaults every state starts from: flags 1509949440 cleared, flag 1073745920 set and
        // cameraLead 1548. The cases below override them.
        clearFlag(1509949440);
        cameraLead = 1548;
        setFlag(1073745920);
        switch (newState) {
        // No break: state 28 takes lead 2056 and then, like states 13 and 26, clears flag
        // 1073745920.
        case 28:
            cameraLead = 2056;
        case 13:
        case 26:
            clearFlag(1073745920);
            break;
        case 19:
            cameraLead = 1545;
            break;
        // Starts the swing at the centre angle 64. Facing -1 gives speed 8 and acceleration
        // +swingAccelBase; any other facing gives the negated values. turnPending makes the first
        // centre check act at once.
        case 24:
            posX = 0;
            posY = 0 + (swingRadius << 8);
            swingingLeft = (getDir() == -1);
            arcAngle = 64;
            turnPending = true;
            swingStopped = false;
            canPushLeft = true;
            canPushRight = true;
            swingSpeed = ((getDir() == -1) ? 8 : -8);
            swingAccel = ((getDir() == -1) ? swingAccelBase : -swingAccelBase);
            // -16777217 is ~0x1000000, so this clears bit 24, and the next line sets bit 5. The
            // attack-key exit from state 24 reverses both.
            attrFlags &= -16777217;
            attrFlags |= 32;
            break;
        default:
            break;
        }
        return true;
    }

    public final void focusCamera()
    {
        super.focusCamera();
    }

    /**
     * Keeps the hero within 88 pixels on each side of GameState.camX, narrowed by half the hitbox
     * width. Motion stops only when the hero is moving toward the edge it touches, so it can still
     * walk back inward.
     */
    final void clampToCamera()
    {
        // Half of |box[0] + box[2]|. For example, box[0] = -8 and box[2] = 24 give 8.
        int halfWidth = Math.abs(box[0] + box[2]) / 2;
        // Shift binds looser than + and -, so the limit is (camX - 88 + halfWidth) << 8; camX 120
        // and halfWidth 8 give 40 << 8 = 10240. The left edge is tested first and returns, so at
        // most one clamp runs per call.
        if (posX <= GameState.camX - 88 + halfWidth << 8 && velX <= 0) {
            posX = GameState.camX - 88 + halfWidth << 8;
            accelX = 0;
            velX = 0;
            return;
        }
        if (posX >= GameState.camX + 88 - halfWidth << 8 && velX >= 0) {
            posX = GameState.camX + 88 - halfWidth << 8;
            accelX = 0;
            velX = 0;
        }
    }

    /**
     * Per-tick entry. It skips the tick while suspended, except in scenes 13 and 14, and clears
     * the side targets after updateLogic so old ones are not used on the next tick.
     */
    public final void update()
    {
        if (GameState.curScene != 13 && GameState.curScene != 14 && isSuspended()) {
            return;
        }
        updateLogic();
        rightTarget = null;
        leftTarget = null;
    }

    /**
     * 更新英雄状态
     */
    public final void updateLogic()
    {
        // Nothing runs while a group is active and the group actor's parameter 16399 is 0 or 1,
        // nor while paused. In both cases timer does not advance.
        if (GameState.curGroup >= 0
                && (GameState.groupActor.readParam(16399) == 0 || GameState.groupActor.readParam(16399) == 1)) {
            return;
        }
        if (paused) {
            return;
        }
        // timer grows by getDelta each tick. This class writes it back to 5 on entering state 4
        // and to 0 after a [4][1] attack, and compares it against plain counts and multiples of
        // getDelta().
        timer += getDelta();

        // holdTime is zeroed on every tick without a contactRole, so a nonzero value survives only
        // while contact lasts.
        if (GameState.player.contactRole == null) {
            holdTime = 0;
        }

        preUpdate();
        // 前方有存活角色时限制移动边界
        int dir;
        // dir is velX in whole pixels, with its sign. Arithmetic shift turns any negative velX
        // into at least -1, while a positive velX below 256 gives 0 and falls back to the facing.
        // Example: velX -100 gives -1, and velX 100 gives getDir().
        if ((dir = velX >> 8) == 0) {
            dir = getDir();
        }
        Actor front;
        // When the hero is free to move, its own blockX becomes the gap to the front actor's edge
        // plus one pixel (256) in the direction of velX. When blocked, at an edge, or in states
        // 28, 12, 8 or 9, the front actor is limited against the hero instead.
        if ((front = findFront(dir, -1)) != null && front.stats[0] > 0) {
            if (!Actor.blocked && !Actor.touchEdge && state != 28
                    && state != 12 && state != 8 && state != 9) {
                blockX = edgeTo(front) - posX;
                blockX += (velX > 0) ? 256 : -256;
            } else {
                front.blockX = front.edgeTo(this) - posX;
            }
        }

        // Flag 1074790400 is handled once and then cleared. If stats[0] is at or below 0, the hero
        // enters state 11. Otherwise it is knocked into state 10 with velY 2048 and controlLocked
        // set until that state ends. A hero already in state 10 is not knocked again.
        if (hasFlag(1074790400)) {
            if (stats[0] <= 0) {
                setState(11);
                setAnimAt(FrameTables.playerAnims[11][0], -1, 3);
                setFlag(1107296256);
            } else if (state != 10) {
                controlLocked = true;
                velY = 2048;
                setState(10);
            }
            clearFlag(1074790400);
        }
        updateCollision();
        // Called on every pass that gets this far, so an open combo window keeps counting down
        // even in states that never call handleSkills.
        updateCombo();
        // Actor.killFlag forces death from any state except 11, which is entered only once.
        if (Actor.killFlag && state != 11) {
            setState(11);
            setFlag(1107296256);
            setAnim(FrameTables.playerAnims[11][1]);
            KeyInput.reset();
        }
        // Key 512 enters state 49 from states 0, 1 or 5 when stats[19] is not -1. handleFlight
        // leaves flight on the same key.
        if (KeyInput.isPressed(512) && stats[19] != -1
                && (state == 0 || state == 1 || state == 5)) {
            setState(49);
            setAnim(FrameTables.playerAnims[49][0]);
        }
        switch (state)
        {
        // checkFalling, handleSkills and checkDefend may change state here, and the input checks
        // below still run on the same tick afterwards.
        case 0:
            checkFalling();
            handleSkills();
            checkDefend();
            if (KeyInput.isPressed(getSideKeyMask(false)) || KeyInput.isHeld(getSideKeyMask(false))) {
                turn();
            }
            if (animId == FrameTables.playerAnims[0][2] && hasFlag(1140850688)) {
                setAnim(FrameTables.playerAnims[0][0]);
            }
            // Movement input is read only while [0][0] plays, in this order: key 2 goes to state 4
            // (if setState(4) refuses, the later keys are tried); forward walks; key 1 jumps with
            // [5][3]; the forward diagonal jumps with [5][1]; the backward diagonal turns first
            // and then jumps the same way.
            if (animId == FrameTables.playerAnims[0][0])
            {
                if ((KeyInput.isPressed(2) || KeyInput.isHeld(2)) && setState(4)) {
                    setAnim(FrameTables.playerAnims[4][4]);
                    timer = 5;
                } else if (KeyInput.isHeld(getSideKeyMask(true))
                        || KeyInput.isPressed(getSideKeyMask(true))) {
                    setState(1);
                    setAnim(FrameTables.playerAnims[1][0]);
                    clearFlag(1107296256);
                } else if (KeyInput.isPressed(1) || KeyInput.isHeld(1)) {
                    setState(5);
                    setAnim(FrameTables.playerAnims[5][3]);
                    setFlag(1107296256);
                    clearFlag(1073743872);
                } else if (KeyInput.isPressed(getDiagonalKeyMask(true))) {
                    setState(5);
                    setAnim(FrameTables.playerAnims[5][1]);
                    setFlag(1107296256);
                    clearFlag(1073743872);
                } else if (KeyInput.isPressed(getDiagonalKeyMask(false))) {
                    turn();
                    setState(5);
                    setAnim(FrameTables.playerAnims[5][1]);
                    setFlag(1107296256);
                    clearFlag(1073743872);
                }
            }
            break;
        // Walking. The forward diagonal, or forward together with key 1, jumps with [5][1]; key 1
        // alone gives [5][3]; key 2 enters state 4. Releasing forward once timer is past 20 plays
        // [1][1] before idling, and releasing sooner idles at once.
        case 1:
            checkFalling();
            handleSkills();
            if (animId == FrameTables.playerAnims[1][0]) {
                if (KeyInput.isPressed(getDiagonalKeyMask(true))
                        || (KeyInput.isHeld(getSideKeyMask(true)) || KeyInput.isPressed(getSideKeyMask(true)))
                        && (KeyInput.isPressed(1) || KeyInput.isHeld(1)))
                {
                    setState(5);
                    setAnim(FrameTables.playerAnims[5][1]);
                    setFlag(1107296256);
                } else if (KeyInput.isPressed(1)) {
                    setState(5);
                    setAnim(FrameTables.playerAnims[5][3]);
                    setFlag(1107296256);
                } else if (KeyInput.isPressed(2) && setState(4)) {
                    setAnim(FrameTables.playerAnims[4][0]);
                    timer = 5;
                } else if (timer > 20 && !KeyInput.isHeld(getSideKeyMask(true))) {
                    setAnim(FrameTables.playerAnims[1][1]);
                } else if (!KeyInput.isHeld(getSideKeyMask(true))) {
                    setState(0);
                    setAnim(FrameTables.playerAnims[0][0]);
                }
            } else if (animId == FrameTables.playerAnims[1][1] && hasFlag(1140850688)) {
                setState(0);
                setAnim(FrameTables.playerAnims[0][0]);
            }
            break;
        // Losing the ground falls and skips input. If [5][5] cannot be set, [5][0] is used and
        // flag 1073743872 records the fallback. Holding forward against a wall enters state 14,
        // with posX pulled back from Actor.wallX by box[8] pixels.
        case 2:
            if (!Actor.onGround) {
                setState(6);
                setAnim(FrameTables.playerAnims[6][0]);
                break;
            }
            handleSkills();
            checkDefend();
            if (KeyInput.isPressed(2)) {
                setState(4);
                setAnim(FrameTables.playerAnims[4][1]);
            } else if (KeyInput.isPressed(1)) {
                setState(5);
                if (!setAnim(FrameTables.playerAnims[5][5]))
                {
                    setAnim(FrameTables.playerAnims[5][0]);
                    setFlag(1073743872);
                }
                setFlag(1107296256);
            } else {
                if (hasFlag(1140850688) && !KeyInput.isHeld(getSideKeyMask(true))) {
                    resetToIdle();
                }
                if (Actor.atWall && KeyInput.isHeld(getSideKeyMask(true)))
                {
                    setState(14);
                    posX = Actor.wallX - (box[8] << 8);
                    setAnimAt(FrameTables.playerAnims[14][0], 8, -1);
                }
            }
            break;
        case 3:
            if (!Actor.onGround) {
                setState(6);
                setAnim(FrameTables.playerAnims[6][0]);
                break;
            }
            if (hasFlag(1140850688)) {
                setState(0);
                setAnim(FrameTables.playerAnims[0][0]);
            }
            break;
        // Key 2 state, reached from idle or walking. From [4][0], backward turns, and forward
        // plays [4][1] only when stats[18] is not -1. The attack key plays [4][3] + stats[8] with
        // effect stats[8] * 3 + 1, and key 1 stands up through resetToIdle.
        case 4:
            checkFalling();
            if (animId == FrameTables.playerAnims[4][4] && hasFlag(1140850688)) {
                setAnim(FrameTables.playerAnims[4][0]);
            }
            if (animId == FrameTables.playerAnims[4][0]) {
                if (KeyInput.isPressed(getSideKeyMask(false))) {
                    turn();
                } else if (KeyInput.isPressed(getSideKeyMask(true)) && stats[18] != -1) {
                    setAnim(FrameTables.playerAnims[4][1]);
                } else {
                    if (KeyInput.isPressed(getSideKeyMask(false))) {
                        turn();
                    }
                    if (KeyInput.isPressed(16384)) {
                        setAnim(FrameTables.playerAnims[4][3] + stats[8]);
                        super.spawnEffect(GameState.roleSpriteIds[6],
                                (short) (stats[8] * 3 + 1),
                                posX >> 8, posY >> 8, 0, 0,
                                false, (byte) 1);
                    } else {
                        if (KeyInput.isPressed(1)) {
                            resetToIdle();
                        }
                        // 脚下是可穿越的平台时按下键落下
                        if (TileMap.tileAtPos(posX, posY + 256) == 17
                                && KeyInput.isPressed(2)) {
                            posY += 256;
                            fallThrough = true;
                            setState(6);
                            setFlag(1107296256);
                            setAnim(FrameTables.playerAnims[6][0]);
                        }
                    }
                }
            } else if (animId == FrameTables.playerAnims[4][1]) {
                tryHitTargets();
                if (hasFlag(1140850688)) {
                    timer = 0;
                    setAnim(FrameTables.playerAnims[4][0]);
                }
            } else if (animId == FrameTables.playerAnims[4][3]
                    || animId == FrameTables.playerAnims[4][3] + 1
                    || animId == FrameTables.playerAnims[4][3] + 2
                    || animId == FrameTables.playerAnims[4][3] + 3) {
                // Attack animations are recognised only at offsets 0 to 3 from [4][3], so stats[8]
                // has to stay in that range for hit checks and the return to [4][0] to happen.
                tryHitTargets();
                if (hasFlag(1140850688)) {
                    setAnim(FrameTables.playerAnims[4][0]);
                }
            }
            break;
        // Airborne. The rising animations [5][1] and [5][3] switch to a falling one when velY
        // stops being negative or a ceiling is hit, unless an air attack, cast or air move took
        // over this tick. [5][3] with no horizontal speed falls with [5][4]; otherwise it falls
        // with [5][2].
        case 5:
            if (animId == FrameTables.playerAnims[5][1]) {
                if (!handleAirSkills() && !checkAirMove()
                        && (velY >= 0 || Actor.hitCeiling)) {
                    clearFlag(1090519040);
                    setAnim(FrameTables.playerAnims[5][2]);
                }
            } else if (animId == FrameTables.playerAnims[5][3]) {
                if (!handleAirSkills() && !checkAirMove()
                        && (velY >= 0 || Actor.hitCeiling)) {
                    clearFlag(1090519040);
                    if (velX != 0) {
                        setAnim(FrameTables.playerAnims[5][2]);
                    } else {
                        setAnim(FrameTables.playerAnims[5][4]);
                    }
                }
            } else if (animId != FrameTables.playerAnims[5][12]
                    && animId != FrameTables.playerAnims[5][13]) {
                if (animId != FrameTables.playerAnims[5][4]
                        && animId != FrameTables.playerAnims[5][11]
                        && animId != FrameTables.playerAnims[5][2])
                {
                    // Air attack started by handleAirSkills without a change of state. Landing
                    // stops all motion and enters state 7 with [7][1], the end of the animation
                    // drops into state 6, and in between hits are checked.
                    if (animId == FrameTables.playerAnims[8][2]
                            || animId == FrameTables.playerAnims[8][2] + 1
                            || animId == FrameTables.playerAnims[8][2] + 2
                            || animId == FrameTables.playerAnims[8][2] + 3) {
                        if (Actor.onGround) {
                            pushX = 0;
                            velX = 0;
                            pushY = 0;
                            velY = 0;
                            accelX = 0;
                            accelY = 0;
                            setState(7);
                            setAnim(FrameTables.playerAnims[7][1]);
                            break;
                        }
                        if (hasFlag(1140850688)) {
                            setState(6);
                            clearFlag(1090519040);
                            setFlag(1107296256);
                            setAnim(FrameTables.playerAnims[6][0]);
                            break;
                        }
                        tryHitTargets();
                    }
                } else if (!handleAirSkills() && !checkAirMove() && Actor.onGround) {
                    // Falling animations land into state 7 with [7][0].
                    airMoveCooldown = 0;
                    setState(7);
                    setAnim(FrameTables.playerAnims[7][0]);
                    break;
                }
            } else if (!handleAirSkills() && velY >= 0) {
                // [5][12] and [5][13], the air-move animations from checkAirMove, give way to
                // [5][4] once velY is not negative, unless an air attack or cast starts.
                clearFlag(1090519040);
                setAnim(FrameTables.playerAnims[5][4]);
            }
            // Air control runs for every animation of state 5 while the hero is off the ground.
            if (!Actor.onGround) {
                handleWalk();
                if (velY > 0) {
                    // accelY grows by 256 per falling tick and holds once it equals 768: 256, 512,
                    // 768, 768.
                    accelY = accelY == 768 ? 768 : accelY + 256;
                }
                // 起跳初期按住跳跃键可继续上升
                if (velY <= 0 && timer < 4 * getDelta()) {
                    if (animId == FrameTables.playerAnims[5][3]) {
                        if (KeyInput.isHeld(1)) {
                            velY -= 256;
                        } else {
                            velY += accelY >> 1;
                        }
                    } else if (animId == FrameTables.playerAnims[5][1]) {
                        if (!KeyInput.isHeld(getDiagonalKeyMask(true))
                                && (!KeyInput.isHeld(getSideKeyMask(true)) || !KeyInput.isHeld(1))) {
                            velY += accelY >> 1;
                        } else {
                            velY -= 256;
                        }
                    }
                }
            }
            // Steps posY back by velY and stops vertical motion, so a rising hero does not move
            // into the ceiling.
            if (Actor.hitCeiling) {
                posY -= velY;
                velY = 0;
            }
            break;
        // Falling steers through handleWalk until ground is found, then lands in state 7.
        case 6:
            handleWalk();
            if (Actor.onGround) {
                setState(7);
                setAnim(FrameTables.playerAnims[7][0]);
            }
            break;
        // Landing. If the ground is lost again, the hero falls. When flag 1140850688 is set,
        // resetToIdle either idles or, under a ceiling, enters state 4.
        case 7:
            if (!Actor.onGround) {
                setState(6);
                setAnim(FrameTables.playerAnims[6][0]);
                break;
            }
            if (hasFlag(1140850688)) {
                resetToIdle();
            }
            break;
        // Ground attacks started by handleSkills. Flag 1073807360, set by tryHitTargets on a hit,
        // is cleared when the attack ends, and handleSkills reads it before allowing a combo step
        // past the first.
        case 8:
        case 9:
            if (!Actor.onGround && hasFlag(1140850688)) {
                setState(6);
                setAnim(FrameTables.playerAnims[6][0]);
            } else {
                tryHitTargets();
                if (hasFlag(1140850688)) {
                    setState(0);
                    setAnim(FrameTables.playerAnims[0][0]);
                    clearFlag(1073807360);
                }
            }
            break;
        // Knockback from updateLogic. When flag 1140850688 arrives, control is released; then a
        // dead hero goes to state 11, a hero knocked from idle or state 4 returns there with its
        // base animation, and any other case goes through resetToIdle.
        case 10:
            if (hasFlag(1140850688)) {
                controlLocked = false;
                if (stats[0] <= 0) {
                    setState(11);
                    setAnimAt(FrameTables.playerAnims[11][0], -1, 3);
                    setFlag(1107296256);
                    break;
                }
                clearFlag(1509949440);
                if (prevState == 0) {
                    setState(prevState);
                    setAnim(FrameTables.playerAnims[0][0]);
                } else if (prevState == 4) {
                    setState(prevState);
                    setAnim(FrameTables.playerAnims[4][0]);
                } else {
                    resetToIdle();
                }
            }
            break;
        // Death. When flag 1140850688 is set, the game switches through actionCode 2 and
        // GameState.setState(99), and audio stops.
        case 11:
            if (hasFlag(1140850688)) {
                setFlag(1075838976);
                GameState.actionCode = 2;
                GameState.setState(99);
                AudioPlayer.stop();
            }
            break;
        // [12][0], entered from states 13 and 23, ends through resetToIdle, and [12][1] ends in
        // state 13.
        case 12:
            if (animId == FrameTables.playerAnims[12][1]) {
                if (hasFlag(1140850688)) {
                    setState(13);
                    setDirection(getDir());
                    setAnim(FrameTables.playerAnims[13][0]);
                }
            } else if (animId == FrameTables.playerAnims[12][0]) {
                if (hasFlag(1140850688)) {
                    resetToIdle();
                }
            }
            break;
        // Key 1 starts state 12. Key 2 lets go into falling with zero horizontal speed, and so
        // does [13][1] once timer reaches 30. [13][2] and [13][3] return to [13][0] when they
        // finish.
        case 13:
            if (KeyInput.isPressed(1)) {
                setState(12);
                setAnim(FrameTables.playerAnims[12][0]);
                setFlag(1107296256);
            } else if (KeyInput.isPressed(2)) {
                setState(6);
                setAnimAt(FrameTables.playerAnims[6][0], 8, 1);
                velX = 0;
            } else {
                if (animId == FrameTables.playerAnims[13][3]) {
                    if (hasFlag(1140850688)) {
                        setAnim(FrameTables.playerAnims[13][0]);
                    }
                } else if (animId == FrameTables.playerAnims[13][1]) {
                    if (timer >= 30) {
                        setState(6);
                        setAnimAt(FrameTables.playerAnims[6][0], 8, 1);
                        velX = 0;
                    }
                } else if (animId == FrameTables.playerAnims[13][2]) {
                    if (hasFlag(1140850688)) {
                        setAnim(FrameTables.playerAnims[13][0]);
                    }
                }
            }
            break;
        // Wall hold, entered from state 2. Key 1 leaps into state 16. Reaching a ladder snaps to
        // Actor.anchorX/anchorY and enters state 13. Releasing forward, or [14][0] finishing,
        // slides with [14][1], which lands into state 7. [14][2] ends by turning and jumping.
        case 14:
            if (animId == FrameTables.playerAnims[14][0]) {
                if (KeyInput.isPressed(1)) {
                    setState(16);
                    setAnimAt(FrameTables.playerAnims[16][0], 8, -1);
                } else if (Actor.atLadder) {
                    posX = Actor.anchorX;
                    posY = Actor.anchorY;
                    setState(13);
                    setAnim(FrameTables.playerAnims[13][0]);
                } else if (!KeyInput.isHeld(getSideKeyMask(true)) || hasFlag(1140850688)) {
                    setFlag(1107296256);
                    setAnim(FrameTables.playerAnims[14][1]);
                }
            } else if (animId == FrameTables.playerAnims[14][1]) {
                if (KeyInput.isPressed(1)) {
                    setState(16);
                    setAnimAt(FrameTables.playerAnims[16][0], 8, -1);
                } else if (Actor.onGround) {
                    setState(7);
                    setAnimAt(FrameTables.playerAnims[7][0], 8, -1);
                }
            } else if (animId == FrameTables.playerAnims[14][2]) {
                if (hasFlag(1140850688)) {
                    setState(5);
                    setAnimAt(FrameTables.playerAnims[5][1], 8, -1);
                    turn();
                }
            }
            break;
        // State 15 lasts a single tick and becomes falling.
        case 15:
            setState(6);
            setAnim(FrameTables.playerAnims[6][0]);
            break;
        // Turns first so getDir() points away from the wall, then jumps with [5][1] and velX of
        // 3072 (768 * 4) in the new facing.
        case 16:
            if (hasFlag(1140850688)) {
                turn();
                setState(5);
                setAnimAt(FrameTables.playerAnims[5][1], 8, -1);
                if (getDir() == 1) {
                    velX = 768 * 4;
                } else {
                    velX = -768 * 4;
                }
            }
            break;
        case 19:
            getLocalBox(1, Actor.tmpBox);
            if (posX + velX + (Actor.tmpBox[0] << 8) < 0) {
                posX = 0 - (Actor.tmpBox[0] << 8);
                velX = 0;
            } else if (posX + velX + (Actor.tmpBox[2] << 8) > 0) {
                posX = 0 - (Actor.tmpBox[2] << 8);
                velX = 0;
            }
            posY = 0;
            // [19][0] settles into [19][2]. From there, forward moves with [19][1], backward turns
            // and then moves, the attack key plays [19][4] with hit checks, and no input leaves by
            // falling.
            if (animId == FrameTables.playerAnims[19][0]) {
                if (hasFlag(1140850688)) {
                    setAnim(FrameTables.playerAnims[19][2]);
                }
            } else if (animId == FrameTables.playerAnims[19][2]) {
                if (KeyInput.isPressed(getSideKeyMask(true))
                        || KeyInput.isHeld(getSideKeyMask(true)))
                {
                    setAnim(FrameTables.playerAnims[19][1]);
                } else if (KeyInput.isPressed(getSideKeyMask(false))
                        || KeyInput.isHeld(getSideKeyMask(false)))
                {
                    turn();
                    setAnim(FrameTables.playerAnims[19][1]);
                } else if (KeyInput.isPressed(16384)) {
                    setAnim(FrameTables.playerAnims[19][4]);
                } else {
                    setState(6);
                    setAnimAt(FrameTables.playerAnims[6][0], -1, 1);
                }
            } else if (animId == FrameTables.playerAnims[19][1]) {
                if (KeyInput.isHeld(getSideKeyMask(true))
                        || KeyInput.isHeld(getSideKeyMask(false)))
                {
                    if (KeyInput.isPressed(16384)) {
                        setAnim(FrameTables.playerAnims[19][4]);
                    }
                } else {
                    setAnim(FrameTables.playerAnims[19][2]);
                }
            } else if (animId == FrameTables.playerAnims[19][4]) {
                tryHitTargets();
                if (hasFlag(1140850688)) {
                    setAnim(FrameTables.playerAnims[19][2]);
                }
            } else if (animId == FrameTables.playerAnims[19][3]) {
                if (hasFlag(1140850688)) {
                    setAnim(FrameTables.playerAnims[19][2]);
                }
            }
            break;
        // Hits are checked on every tick. Key 1 jumps out with [5][1], and reaching an edge drops
        // into falling.
        case 20:
            tryHitTargets();
            if (KeyInput.isPressed(1)) {
                setState(5);
                setAnimAt(FrameTables.playerAnims[5][1], 0, 1);
                setFlag(1107296256);
            } else if (Actor.touchEdge) {
                setState(6);
                setAnimAt(FrameTables.playerAnims[6][0], 8, 3);
            }
            break;
        // Key 1 at a ladder snaps to the anchor and enters state 12. Otherwise [23][1] is the rest
        // pose: key 1 plays [23][2] and key 2 plays [23][3], and releasing either returns to it.
        // [23][2] stops vertical motion while the world box's tmpBox[3] is below 0, and [23][3]
        // falls off once it is above 0.
        case 23:
            if (Actor.atLadder && (KeyInput.isPressed(1) || KeyInput.isHeld(1)))
            {
                posX = Actor.anchorX;
                posY = Actor.anchorY;
                setState(12);
                setAnim(FrameTables.playerAnims[12][0]);
                setFlag(1107296256);
            }
            if (animId == FrameTables.playerAnims[23][0] && hasFlag(1140850688)) {
                setAnim(FrameTables.playerAnims[23][1]);
            }
            if (animId == FrameTables.playerAnims[23][1]) {
                if (KeyInput.isPressed(1)) {
                    setAnim(FrameTables.playerAnims[23][2]);
                }
                if (KeyInput.isPressed(2)) {
                    setAnim(FrameTables.playerAnims[23][3]);
                }
            } else if (animId == FrameTables.playerAnims[23][2]) {
                if (!KeyInput.isHeld(1)) {
                    setAnim(FrameTables.playerAnims[23][1]);
                } else {
                    getWorldBox(1, Actor.tmpBox);
                    if (Actor.tmpBox[3] < 0) {
                        velY = 0;
                    }
                }
            } else if (animId == FrameTables.playerAnims[23][3]) {
                if (!KeyInput.isHeld(2)) {
                    setAnim(FrameTables.playerAnims[23][1]);
                }
                getWorldBox(1, Actor.tmpBox);
                if (Actor.tmpBox[3] > 0) {
                    setState(6);
                    setAnimAt(FrameTables.playerAnims[6][0], -1, 1);
                }
            }
            break;
        // A push animation returns to [24][0] when it has finished and its key is no longer held:
        // [24][1] with key 4, [24][2] with 8, [24][4] with 2, and [24][3] with 1.
        case 24:
            if (hasFlag(1140850688)
                    && (animId == FrameTables.playerAnims[24][1] && !KeyInput.isHeld(4)
                    || animId == FrameTables.playerAnims[24][2] && !KeyInput.isHeld(8)
                    || animId == FrameTables.playerAnims[24][4] && !KeyInput.isHeld(2)
                    || animId == FrameTables.playerAnims[24][3] && !KeyInput.isHeld(1))) {
                setAnim(FrameTables.playerAnims[24][0]);
            }
            // The attack key leaves the swing as a jump, setting bit 24 and clearing bit 5 of
            // attrFlags to undo setState(24).
            if (KeyInput.isPressed(16384)) {
                setState(5);
                setAnimAt(FrameTables.playerAnims[5][1], 0, 1);
                setFlag(1107296256);
                attrFlags |= 16777216;
                attrFlags &= -33;
                break;
            }
            // A key 4 push starts a stopped swing with speed 8. While the swing moves, a
            // non-positive speed grows by half its size (-6 becomes -9) and a positive one gains 4
            // (6 becomes 10).
            if (KeyInput.isHeld(4) && canPushLeft) {
                if (animId != FrameTables.playerAnims[24][1]) {
                    setAnim(FrameTables.playerAnims[24][1]);
                    setFlag(1107296256);
                }
                if (swingStopped) {
                    swingSpeed = 8;
                    swingStopped = false;
                    swingingLeft = true;
                    turnPending = false;
                    swingAccel = -swingAccelBase;
                } else if (swingSpeed <= 0) {
                    swingSpeed -= Math.abs(swingSpeed / 2);
                } else {
                    swingSpeed += 4;
                }
                canPushLeft = false;
            }
            // Mirror of the key 4 push, starting at -8. A non-negative speed grows by half (6
            // becomes 9) and a negative one loses 4 (-6 becomes -10).
            if (KeyInput.isHeld(8) && canPushRight) {
                if (animId != FrameTables.playerAnims[24][2]) {
                    setAnim(FrameTables.playerAnims[24][2]);
                    setFlag(1107296256);
                }
                if (swingStopped) {
                    swingSpeed = -8;
                    swingStopped = false;
                    swingingLeft = false;
                    turnPending = false;
                    swingAccel = swingAccelBase;
                } else if (swingSpeed >= 0) {
                    swingSpeed += Math.abs(swingSpeed / 2);
                } else {
                    swingSpeed -= 4;
                }
                canPushRight = false;
            }
            // 摆动：速度反向时换向，回到中点且速度很小时停止，角度限制在 0..128
            swing: {
                // Example from setState(24) facing -1: speed 8, acceleration +2, angle 64,
                // turnPending set. Tick 1 passes the centre check, so the acceleration becomes -2,
                // giving speed 6 and angle 70. Then come 4/74, 2/76 and 0/76. Tick 5 sees speed 0
                // while swinging left, flips direction, re-arms both pushes, and speed -2 takes
                // the angle back to 74.
                if (!swingStopped) {
                    if ((!swingingLeft && swingSpeed >= 0) || (swingingLeft && swingSpeed <= 0))
                    {
                        swingingLeft = !swingingLeft;
                        swingSpeed = 0;
                        turnPending = true;
                        canPushRight = true;
                        canPushLeft = true;
                    } else if (((swingingLeft && arcAngle >= 64) || (!swingingLeft && arcAngle <= 64))
                            && turnPending) {
                        // A swing crossing the centre with |speed| of at most 2 comes to rest
                        // there and skips the acceleration and angle update below.
                        if (Math.abs(swingSpeed) <= 2) {
                            swingStopped = true;
                            swingSpeed = 0;
                            if (state == 24) {
                                posX = 0;
                            }
                            canPushRight = true;
                            canPushLeft = true;
                            break swing;
                        }
                        swingAccel = -swingAccel;
                        turnPending = false;
                        arcAngle = 64;
                    }
                    swingSpeed += swingAccel;
                    if (Math.abs(swingSpeed) >= maxSwingSpeed) {
                        swingSpeed = (swingSpeed > 0) ? maxSwingSpeed : -maxSwingSpeed;
                    }
                    arcAngle += swingSpeed;
                    if (arcAngle < 0) {
                        arcAngle = 0;
                    } else if (arcAngle > 128) {
                        arcAngle = 128;
                    }
                }
            }
            // posX and posY are recomputed from the radius and angle on every tick of state 24,
            // replacing whatever the position was before.
            int offsetX = GameUtil.scaledCos(swingRadius << 8, arcAngle);
            int offsetY = GameUtil.scaledSin(swingRadius << 8, arcAngle);
            posX = offsetX + 0;
            posY = offsetY + 0;
            break;
        case 26:
            handleFollow();
            break;
        // Climb onto a box started in handleFollow. When [27][0] finishes, snapPosition settles
        // the hero and idling resumes.
        case 27:
            if (animId == FrameTables.playerAnims[27][0] && hasFlag(1140850688)) {
                clearFlag(1107296256);
                snapPosition();
                setState(0);
                setAnimAt(FrameTables.playerAnims[0][0], 8, 3);
                clearFlag(1107296256);
            }
            break;
        // Entered where Actor.atRope holds. [28][0] is the hanging pose, [28][1] and [28][2] climb
        // off at the bottom and the top, [28][3] and [28][4] attack, and [28][5] jumps off
        // sideways.
        case 28:
            if (animId == FrameTables.playerAnims[28][0]) {
                boolean isUpHeld = KeyInput.isHeld(1) | KeyInput.isPressed(1);
                boolean isDownHeld = KeyInput.isHeld(2) | KeyInput.isPressed(2);
                boolean isLeftHeld = KeyInput.isHeld(4) | KeyInput.isPressed(4);
                boolean isRightHeld = KeyInput.isHeld(8) | KeyInput.isPressed(8);
                // Rising past the rope's end with no ceiling snaps posY to the last pixel row of
                // the tile holding the box top. tmpBox[1] = 37 gives ((37 / 16) << 4) + 15 = 47,
                // and then 47 << 8.
                if (velY < 0 && !Actor.atRope && !Actor.hitCeiling) {
                    getWorldBox(1, Actor.tmpBox);
                    posY = (Actor.tmpBox[1] / 16 << 4) + 16 - 1 << 8;
                    clearFlag(1241513984);
                    setAnim(FrameTables.playerAnims[28][2]);
                    break;
                }
                // Sliding down onto ground counts as holding down and as a finished step, so the
                // down branch below lands the hero. Sliding off the rope's end with nothing below
                // makes the hero fall.
                if (velY > 0 && Actor.onGround) {
                    isDownHeld = true;
                    setFlag(1140850688);
                } else if (velY > 0 && !Actor.atRope) {
                    setState(6);
                    setAnimAt(FrameTables.playerAnims[6][0], -1, 1);
                }
                clearFlag(1342177280);
                // Releasing key 2 starts the [28][4] attack, which checks hits while dropping.
                if (KeyInput.isReleased(2)) {
                    clearFlag(1509949440);
                    setAnim(FrameTables.playerAnims[28][4]);
                    break;
                }
                // The attack key plays [28][3] only when findActor returns a living actor;
                // otherwise it is ignored.
                if (KeyInput.isPressed(16384)) {
                    getLocalBox(1, Actor.tmpBox);
                    Actor target;
                    if ((target = findActor(-1, 1, 20, 0, -1)) != null && target.stats[0] > 0) {
                        setAnim(FrameTables.playerAnims[28][3]);
                    }
                }
                // params[0] = 1, left by a mount or re-mount, forces one climbing step on this
                // tick and is then consumed.
                if (params[0] == 1) {
                    setFlag(1140850688);
                    params[0] = 0;
                }
                // A new climbing step starts only after the current one finishes. Up with velY ≤
                // 0, or down with velY ≥ 0, sets velY to -1024 or 1024 and restarts [28][0]. On
                // frame 0 flag 1207959552 is cleared, and on any other frame it is set; [28][1]
                // and [28][2] read it to choose between staying on the rope and leaving it.
                if (hasFlag(1140850688)) {
                    if ((isUpHeld && velY <= 0) || (isDownHeld && velY >= 0)) {
                        if (!isUpHeld || !Actor.hitCeiling) {
                            if (frame == 0) {
                                setFlag(1107296256);
                                clearFlag(1207959552);
                                setAnim(FrameTables.playerAnims[28][0]);
                            } else {
                                setFlag(1107296256);
                                setFlag(1207959552);
                                setAnim(FrameTables.playerAnims[28][0]);
                            }
                            velY = isUpHeld ? -1024 : 1024;
                        }
                        if (isDownHeld) {
                            // Reaching ground while climbing down snaps to the bottom pixel row of
                            // the tile under the box, in the same way as the top snap above, and
                            // plays [28][1].
                            if (Actor.onGround) {
                                getWorldBox(1, Actor.tmpBox);
                                posY = (Actor.tmpBox[3] / 16 << 4) + 16 - 1 << 8;
                                clearFlag(1241513984);
                                setFlag(1107296256);
                                setAnim(FrameTables.playerAnims[28][1]);
                            }
                            break;
                        }
                        if (isUpHeld && !Actor.atRope && !Actor.hitCeiling) {
                            getWorldBox(1, Actor.tmpBox);
                            posY = (Actor.tmpBox[1] / 16 << 4) + 16 - 1 << 8;
                            clearFlag(1241513984);
                            setAnim(FrameTables.playerAnims[28][2]);
                        }
                        break;
                    }
                    // With no direction held, the step ends in place with velY 0 and pendingDir
                    // -1.
                    if (!isLeftHeld && !isRightHeld) {
                        pendingDir = -1;
                        velY = 0;
                        break;
                    }
                    // A side key faces that way and jumps off with [28][5].
                    if (isLeftHeld) {
                        setDirection(-1);
                        clearFlag(1509949440);
                        setAnim(FrameTables.playerAnims[28][5]);
                        break;
                    }
                    clearFlag(1509949440);
                    setDirection(1);
                    setAnim(FrameTables.playerAnims[28][5]);
                }
            } else if (animId == FrameTables.playerAnims[28][1]) {
                if (hasFlag(1140850688)) {
                    clearFlag(1107296256);
                    if (!hasFlag(1207959552)) {
                        setState(0);
                        setAnim(FrameTables.playerAnims[0][0]);
                        break;
                    }
                    clearFlag(1207959552);
                    setFlag(1342177280);
                    setAnim(FrameTables.playerAnims[28][0]);
                    // Re-mount after [28][1]: lifts the hero by box[3] + 1 pixels and sets
                    // params[0] so that the next tick steps again.
                    posY -= box[3] + 1 << 8;
                    params[0] = 1;
                }
            } else if (animId == FrameTables.playerAnims[28][2]) {
                if (hasFlag(1207959552)) {
                    if (hasFlag(1140850688)) {
                        setFlag(1342177280);
                        params[0] = 1;
                        setAnim(FrameTables.playerAnims[28][0]);
                    }
                } else {
                    if (hasFlag(1140850688)) {
                        setState(0);
                        setAnim(FrameTables.playerAnims[0][0]);
                    }
                }
            } else if (animId == FrameTables.playerAnims[28][4]) {
                // Drop attack: checks hits on each tick, falls when below the rope, and on
                // reaching ground snaps to the tile row and idles.
                tryHitTargets();
                if (velY > 0 && !Actor.atRope) {
                    setState(6);
                    setAnimAt(FrameTables.playerAnims[6][0], -1, 1);
                }
                if (Actor.onGround) {
                    getWorldBox(1, Actor.tmpBox);
                    posY = (Actor.tmpBox[3] / 16 << 4) + 16 - 1 << 8;
                    setState(0);
                    setAnim(FrameTables.playerAnims[0][0]);
                }
            } else if (animId == FrameTables.playerAnims[28][5]) {
                // While [28][5] plays, a ladder, edge or rope can still catch the hero through
                // checkInterrupt. When it ends, posY moves down by box[3] pixels and [5][4]
                // follows.
                checkInterrupt();
                if (hasFlag(1140850688)) {
                    posY += box[3] << 8;
                    setFlag(1107296256);
                    setAnim(FrameTables.playerAnims[5][4]);
                }
            } else if (animId == FrameTables.playerAnims[5][4]) {
                // [5][4] within this state: finishing falls, ground lands, and touching the rope
                // again re-mounts with the body hung below the anchor by its box height.
                checkInterrupt();
                if (hasFlag(1140850688)) {
                    setState(6);
                    clearFlag(1090519040);
                    setAnimAt(FrameTables.playerAnims[6][0], -1, 1);
                    break;
                }
                if (Actor.onGround) {
                    clearFlag(1107296256);
                    setState(7);
                    setAnim(FrameTables.playerAnims[7][0]);
                }
                if (Actor.atRope) {
                    setState(28);
                    setFlag(1342177280);
                    params[0] = 1;
                    setAnim(FrameTables.playerAnims[28][0]);
                    posX = Actor.anchorX;
                    posY = Actor.anchorY - (box[3] - box[1] << 8);
                }
            } else if (animId == FrameTables.playerAnims[28][6]) {
                if (hasFlag(1140850688)) {
                    setAnim(FrameTables.playerAnims[28][0]);
                }
            } else if (animId == FrameTables.playerAnims[28][3]) {
                tryHitTargets();
                if (hasFlag(1140850688)) {
                    setAnim(FrameTables.playerAnims[28][0]);
                }
            }
            break;
        // Ends like states 8 and 9, but without their in-air check.
        case 29:
            tryHitTargets();
            if (hasFlag(1140850688)) {
                setState(0);
                setAnim(FrameTables.playerAnims[0][0]);
                clearFlag(1073807360);
            }
            break;
        case 30:
            // timer gets a second getDelta here, so it advances twice as fast in state 30.
            timer += getDelta();

            // In [30][4], releasing key 1 with no ceiling plays [30][5], starts a GameState
            // transition and sets posY to 0. Otherwise the state ends by falling once the
            // transition is done.
            if (animId == FrameTables.playerAnims[30][4]) {
                if (KeyInput.isReleased(1) && !Actor.hitCeiling) {
                    setAnim(FrameTables.playerAnims[30][5]);
                    GameState.startTransition();
                    posY = 0;
                } else if (GameState.isTransitionDone()) {
                    setState(6);
                    setAnimAt(FrameTables.playerAnims[6][0], -1, 1);
                }
            } else if (animId == FrameTables.playerAnims[30][5]) {
                if (hasFlag(1140850688)) {
                    setAnim(FrameTables.playerAnims[30][7]);
                }
            } else if (animId == FrameTables.playerAnims[30][0]) {
                // From [30][0], forward moves to [30][1], which falls out on its next tick;
                // backward turns; no input falls.
                if (KeyInput.isPressed(getSideKeyMask(true))
                        || KeyInput.isHeld(getSideKeyMask(true)))
                {
                    setAnim(FrameTables.playerAnims[30][1]);
                } else if (KeyInput.isPressed(getSideKeyMask(false))) {
                    turn();
                } else {
                    setState(6);
                    setAnimAt(FrameTables.playerAnims[6][0], -1, 1);
                }
            } else if (animId == FrameTables.playerAnims[30][1]) {
                setState(6);
                setAnimAt(FrameTables.playerAnims[6][0], -1, 1);
            } else if (animId == FrameTables.playerAnims[30][6]) {
                if (hasFlag(1140850688)) {
                    setAnim(FrameTables.playerAnims[30][7]);
                }
            } else if (animId == FrameTables.playerAnims[30][7]) {
                // [30][7] is the rest pose reached from [30][2], [30][5], [30][6] and [30][10].
                // Forward goes to [30][8], backward turns, key 2 plays [30][9] with posY 256, and
                // key 1 jumps with [5][0].
                if (KeyInput.isPressed(getSideKeyMask(true))
                        || KeyInput.isHeld(getSideKeyMask(true)))
                {
                    setAnim(FrameTables.playerAnims[30][8]);
                } else if (KeyInput.isPressed(getSideKeyMask(false))) {
                    turn();
                } else if (KeyInput.isPressed(2) || KeyInput.isHeld(2)) {
                    setAnim(FrameTables.playerAnims[30][9]);
                    posY = 4 * 64;
                } else if (KeyInput.isPressed(1)) {
                    setState(5);
                    setAnim(FrameTables.playerAnims[5][0]);
                    setFlag(1107296256);
                }
            } else if (animId == FrameTables.playerAnims[30][8]) {
                // [30][8] walks on when Actor.groundAhead holds and falls otherwise.
                if (Actor.groundAhead) {
                    setState(1);
                    setAnim(FrameTables.playerAnims[1][0]);
                    clearFlag(1107296256);
                } else {
                    setState(6);
                    setAnimAt(FrameTables.playerAnims[6][0], -1, 1);
                }
            } else if (animId == FrameTables.playerAnims[30][2]) {
                if (hasFlag(1140850688)) {
                    setAnim(FrameTables.playerAnims[30][7]);
                }
            } else if (animId == FrameTables.playerAnims[30][9]) {
                if (hasFlag(1140850688)) {
                    setAnim(FrameTables.playerAnims[30][0]);
                }
            } else if (animId == FrameTables.playerAnims[30][10]) {
                if (hasFlag(1140850688)) {
                    setAnim(FrameTables.playerAnims[30][7]);
                }
            } else if (animId == FrameTables.playerAnims[30][3]) {
                if (hasFlag(1140850688)) {
                    setAnim(FrameTables.playerAnims[30][0]);
                }
            }
            break;
        // Losing the ground falls. Otherwise, backward turns, key 1 idles, and forward walks
        // unless the hero is at an edge.
        case 34:
            if (animId == FrameTables.playerAnims[34][0] && hasFlag(1140850688)) {
                setAnim(FrameTables.playerAnims[34][1]);
            }
            if (!Actor.onGround) {
                setState(6);
                setAnim(FrameTables.playerAnims[6][0]);
                break;
            }

            if (KeyInput.isPressed(getSideKeyMask(false))
                    || KeyInput.isHeld(getSideKeyMask(false)))
            {
                turn();
            } else if (KeyInput.isPressed(1)) {
                setState(0);
                setAnim(FrameTables.playerAnims[0][0]);
            } else if ((KeyInput.isHeld(getSideKeyMask(true)) || KeyInput.isPressed(getSideKeyMask(true)))
                    && !Actor.touchEdge) {
                setState(1);
                setAnim(FrameTables.playerAnims[1][0]);
                clearFlag(1107296256);
            }
            break;
        // [36][0] settles into [36][1], which key 2 ends through [36][3] and back to idle.
        case 36:
            if (animId == FrameTables.playerAnims[36][0]) {
                if (hasFlag(1140850688)) {
                    setAnim(FrameTables.playerAnims[36][1]);
                }
            } else if (animId == FrameTables.playerAnims[36][1]) {
                if (KeyInput.isPressed(2) || KeyInput.isHeld(2)) {
                    setAnim(FrameTables.playerAnims[36][3]);
                }
            } else if (animId == FrameTables.playerAnims[36][2]) {
                if (hasFlag(1140850688)) {
                    setAnim(FrameTables.playerAnims[36][1]);
                }
            } else if (animId == FrameTables.playerAnims[36][3]) {
                if (hasFlag(1140850688)) {
                    setState(0);
                    setAnim(FrameTables.playerAnims[0][0]);
                }
            }
            break;
        case 41:
            handleSkillCast();
            break;
        case 45:
            if (animId == FrameTables.playerAnims[45][0] && hasFlag(1140850688)) {
                setAnim(FrameTables.playerAnims[45][1]);
            }
            // On map 18 the hero is parked at the origin and halted, the camera is focused, and
            // the actor is deactivated.
            if (GameState.currentMapId == 18) {
                setAnim(FrameTables.playerAnims[45][2]);
                posX = 0;
                posY = 0;
                halt();
                focusCamera();
                setActive(false);
            }
            if (animId == FrameTables.playerAnims[45][2] && hasFlag(1140850688)) {
                setState(0);
                setAnim(FrameTables.playerAnims[0][0]);
            }
            break;
        case 46:
            if (animId == FrameTables.playerAnims[46][0] && hasFlag(1140850688)) {
                setState(0);
                setAnim(FrameTables.playerAnims[0][0]);
            }
            break;
        case 48:
            handleDefend();
            break;
        case 49:
            handleFlight();
            break;
        default:
            break;
        }

        // These per-tick flags are cleared after the switch, so none of them carries into the next
        // tick.
        wasHit = false;
        attacking = false;
        jumpRequested = false;
    }

    /**
     * Applies the attack box (box 2) on attack frames only, and does nothing when that box has
     * zero width or height. With hitAllActors nonzero, it walks GameState's actor list from
     * firstActorIndex through slotNext until -1 and hits every living actor whose kind has
     * roleFlags bit 0, that has flag -2147483640, and that overlaps. Otherwise it tests a single
     * side target.
     */
    private void tryHitTargets() {
        getWorldBox(2, Actor.tmpBox);
        if (Actor.tmpBox[0] != Actor.tmpBox[2] && Actor.tmpBox[1] != Actor.tmpBox[3]) {
            if (!isAttackFrame()) {
                return;
            }
            if (hitAllActors != 0) {
                for (int index = GameState.firstActorIndex; index != -1; index = GameState.slotNext[index]) {
                    currentTarget = GameState.actors[index];
                    if ((GameState.roleFlags[currentTarget.kind] & 1) != 0
                            && currentTarget.stats[0] > 0
                            && currentTarget.hasFlag(-2147483640)
                            && overlaps(currentTarget)) {
                        // 有此属性的目标有 1/3 几率闪避
                        if (currentTarget != null && currentTarget.hasAttr(1)
                                && GameUtil.randomInt(0, 3) == 0) {
                            GameState.popupTexts[0] = "丢失";
                            continue;
                        }
                        // Flag 1073807360 on the hero records a landed hit, which handleSkills
                        // requires for later combo steps. The target is flagged before hit() runs.
                        setFlag(1073807360);
                        currentTarget.setFlag(1082130432);
                        hit(currentTarget);
                        // A target left at 0 or below after hit() is counted in
                        // GameState.slotCounts[3].
                        if (currentTarget.stats[0] <= 0) {
                            GameState.slotCounts[3]++;
                        }
                        onAttackHit();
                    }
                }
                return;
            }
            // Flag -2147483647 set picks leftTarget; clear picks rightTarget.
            currentTarget = hasFlag(-2147483647) ? leftTarget : rightTarget;
            if (overlaps(currentTarget)) {
                if (currentTarget != null && currentTarget.hasAttr(1)
                        && GameUtil.randomInt(0, 3) == 0) {
                    GameState.popupTexts[0] = "丢失";
                    return;
                }
                setFlag(1073807360);
                currentTarget.setFlag(1082130432);
                hit(currentTarget);
                if (currentTarget.stats[0] <= 0) {
                    GameState.slotCounts[3]++;
                }
                onAttackHit();
            }
        }
    }

    /**
     * Used by the [28][5] and [5][4] animations of state 28. It tries, in order, a ladder, an
     * edge, a rope and a ceiling, and returns true when it changed state. For 5 deltas after
     * leaving state 13 the ladder is skipped, so the ladder just left is not grabbed again at
     * once.
     */
    private boolean checkInterrupt() {
        if (Actor.atLadder && (prevState != 13 || timer > (5 * getDelta()))) {
            posX = Actor.anchorX;
            posY = Actor.anchorY;
            if (prevState == 0) {
                setState(13);
                setAnim(FrameTables.playerAnims[13][3]);
            } else {
                setState(13);
                setAnim(FrameTables.playerAnims[13][0]);
            }
            return true;
        }

        if (Actor.touchEdge) {
            // At an edge, key 1 or the backward diagonal leaps into state 16 when Actor.canLeap
            // holds. Otherwise horizontal motion stops.
            if ((KeyInput.isPressed(1 | getDiagonalKeyMask(false)) || KeyInput.isHeld(1 | getDiagonalKeyMask(false)))
                    && Actor.canLeap) {
                setState(16);
                setAnimAt(FrameTables.playerAnims[16][0], 8, -1);
                return true;
            }
            velX = 0;
        }

        // Mounting hangs the body below the anchor by its box height: box[1] = -40 and box[3] = 0
        // give anchorY - (40 << 8).
        if (Actor.atRope) {
            setState(28);
            setFlag(1342177280);
            params[0] = 1;
            setAnim(FrameTables.playerAnims[28][0]);
            posX = Actor.anchorX;
            posY = Actor.anchorY - (box[3] - box[1] << 8);
            return true;
        }

        if (Actor.hitCeiling && velY < 0) {
            velY = 0;
        }
        return false;
    }

    /**
     * Falls if the ground is lost; otherwise returns to idle when flag 1140850688 is set.
     */
    private void handleDefend() {
        if (!Actor.onGround) {
            setState(6);
            setAnim(FrameTables.playerAnims[6][0]);
        } else {
            if (hasFlag(1140850688)) {
                setState(0);
                setAnim(FrameTables.playerAnims[0][0]);
            }
        }
    }

    /**
     * Key 256 enters state 48, whose ticks run handleDefend. It is called from idle and from state
     * 2.
     */
    private void checkDefend() {
        if (KeyInput.isPressed(256)) {
            setState(48);
            setAnim(FrameTables.playerAnims[48][0]);
        }
    }

    /**
     * State 26, attached to contactRole through onContact. From the rest poses [26][0] and
     * [26][1], a side key pointing at the box (left while right of it, or right while left of it)
     * plays [26][2]. The other direction plays [26][3] only when not blocked. snapToBox then keeps
     * the two together, and key 1 climbs onto the box when canClimbBox allows.
     */
    private void handleFollow() {
        if (!Actor.onGround) {
            setState(6);
            setAnim(FrameTables.playerAnims[6][0]);
            return;
        }
        if (animId == FrameTables.playerAnims[26][1]) {
            if (KeyInput.isHeld(4) || KeyInput.isHeld(8)) {
                boolean isMovingLeft;
                if ((isMovingLeft = KeyInput.isHeld(4)) && posX > contactRole.posX
                        || !isMovingLeft && posX < contactRole.posX) {
                    setAnim(FrameTables.playerAnims[26][2]);
                } else {
                    if (!canMove()) {
                        return;
                    }
                    setAnim(FrameTables.playerAnims[26][3]);
                }
                snapToBox();
                return;
            }
            // From [26][1], the attack key or key 2 lets go: the box stops, and the hero steps 4
            // pixels (1024), toward negative x when flag -2147483647 is set, then idles.
            if (KeyInput.isPressed(16384) || KeyInput.isPressed(2)) {
                contactRole.velX = 0;
                posX += hasFlag(-2147483647) ? -1024 : 1024;
                setState(0);
                setAnim(FrameTables.playerAnims[0][0]);
                return;
            }
            if (KeyInput.isHeld(1) && canClimbBox()) {
                posX = Actor.climbTargetX;
                posY = Actor.climbTargetY;
                setState(27);
                setFlag(1107296256);
                setAnim(FrameTables.playerAnims[27][0]);
                return;
            }
        } else if (animId == FrameTables.playerAnims[26][0]) {
            if (KeyInput.isHeld(4) || KeyInput.isHeld(8)) {
                boolean isMovingLeft;
                if ((isMovingLeft = KeyInput.isHeld(4)) && posX > contactRole.posX
                        || !isMovingLeft && posX < contactRole.posX) {
                    setAnim(FrameTables.playerAnims[26][2]);
                } else {
                    if (!canMove()) {
                        return;
                    }
                    setAnim(FrameTables.playerAnims[26][3]);
                }
                snapToBox();
                return;
            }
            if (KeyInput.isHeld(1) && canClimbBox()) {
                posX = Actor.climbTargetX;
                posY = Actor.climbTargetY;
                setState(27);
                setFlag(1107296256);
                setAnim(FrameTables.playerAnims[27][0]);
                return;
            }
        } else if (animId == FrameTables.playerAnims[26][2]) {
            // [26][2] ends when the hero stops or the key matching its facing is released,
            // returning to [26][0] and stopping the box.
            snapToBox();
            if (contactRole != null
                    && (velX == 0 || animId == FrameTables.playerAnims[26][2]
                            && (getDir() == -1 && !KeyInput.isHeld(4) || getDir() == 1 && !KeyInput.isHeld(8)))) {
                setAnim(FrameTables.playerAnims[26][0]);
                contactRole.velX = 0;
                return;
            }
        } else if (animId == FrameTables.playerAnims[26][3] && animId == FrameTables.playerAnims[26][3]
                && (getDir() == 1 && !KeyInput.isHeld(4) || getDir() == -1 && !KeyInput.isHeld(8) || !canMove())) {
            setAnim(FrameTables.playerAnims[26][1]);
            contactRole.velX = 0;
        }
    }

    /**
     * Draws nothing while spriteId is below 0. Positions are in 1/256 pixel, so posX >> 8 minus
     * the view origin gives screen pixels, and flag -2147483647 mirrors both the sprite and its
     * effects.
     */
    public final void render(Graphics g) {
        if (spriteId < 0) {
            return;
        }
        SpriteSet sprites = SpriteSet.sets[spriteId];
        int drawX = (posX >> 8) - GameState.viewX;
        int drawY = (posY >> 8) - GameState.viewY;

        sprites.draw(g, animId, frame, drawX, drawY, hasFlag(-2147483647));
        drawEffects(g, drawX, drawY, hasFlag(-2147483647));
        drawOverlay(g, (posX >> 8) - GameState.viewX, (posY >> 8) - GameState.viewY);
    }

    /**
     * Maps forward/backward to key 8 or 4 through flag -2147483647. With the flag clear, forward
     * is 8 and backward is 4; with it set, forward is 4 and backward is 8.
     */
    private int getSideKeyMask(boolean forward) {
        if (forward ^ hasFlag(-2147483647)) {
            return 8;
        }
        return 4;
    }

    /**
     * Same mapping for the diagonal keys: with the flag clear, forward is 64 and backward is 32;
     * setting the flag swaps them.
     */
    private int getDiagonalKeyMask(boolean forward) {
        if (forward != hasFlag(-2147483647)) {
            return 64;
        }
        return 32;
    }

    /**
     * Moves contactRole at the hero's velX and butts the two body boxes together. With flag
     * -2147483647 set, the hero's left edge meets the box's right edge; otherwise its right edge
     * meets the box's left edge. Example: box right edge 16 and hero left edge -8 give posX = box
     * posX + (24 << 8). At an edge, only the rest poses realign.
     */
    private void snapToBox() {
        if (contactRole == null) {
            // Reports the missing contact through Diagnostics.check and leaves both positions and
            // velocities unchanged.
            Diagnostics.check(false, "m_relativeMisc is null(in followBox())");
            return;
        }
        contactRole.velX = velX;
        contactRole.getLocalBox(1, Actor.tmpBox);
        getLocalBox(1, Actor.tmpBox2);
        if (hasFlag(-2147483647)) {
            if (!Actor.touchEdge || animId == FrameTables.playerAnims[26][1]
                    || animId == FrameTables.playerAnims[26][0]) {
                posX = contactRole.posX + (Actor.tmpBox[2] - Actor.tmpBox2[0] << 8);
                return;
            }
        } else if (!Actor.touchEdge || animId == FrameTables.playerAnims[26][1]
                || animId == FrameTables.playerAnims[26][0]) {
            posX = contactRole.posX + (Actor.tmpBox[0] - Actor.tmpBox2[2] << 8);
            return;
        }
    }

    /**
     * True unless Actor.blocked is set.
     */
    private static boolean canMove() {
        if (!Actor.blocked) {
            return true;
        }
        return false;
    }

    /**
     * Allows the climb when the tile column just ahead holds no type-10 tile in the scanned rows,
     * and contactRole has attribute 16, stands at the same posY and lies on the side the flag
     * selects. On success, it stores the box's top edge at its near side, minus one pixel, in
     * Actor.climbTargetX/Y for handleFollow.
     */
    private boolean canClimbBox() {
        // Column 15 pixels past the facing edge, moved back one tile toward the hero: posX 100,
        // getDir() 1 and box[2] 8 give 123, tile 7, and then column 6.
        int x = (posX >> 8)
                + (getDir() == -1 ? box[0] - 15 : box[2] + 15);
        int dx = getDir() == -1 ? 1 : -1;
        x = x / 16 + dx;
        // Rows run from top minus the body height in tiles down to bottom, so body rows 4 to 6
        // scan rows 2 to 6.
        int bottom = (posY >> 8) + box[3];
        int top = (posY >> 8) + box[1];
        bottom /= 16;
        top /= 16;
        // 前方这一列有类型 10 的图块时不能爬上
        for (int y = top - (bottom - top); y <= bottom; y++) {
            if (TileMap.tileAt(x, y) == 10) {
                return false;
            }
        }

        if (contactRole != null && contactRole.hasAttr(16)) {
            contactRole.getLocalBox(1, Actor.tmpBox);

            if (posY == contactRole.posY) {
                if (hasFlag(-2147483647) && posX > contactRole.posX) {
                    Actor.climbTargetX = contactRole.posX + (Actor.tmpBox[2] << 8);
                    Actor.climbTargetY = contactRole.posY + (Actor.tmpBox[1] << 8) - 256;
                    return true;
                }
                if (!hasFlag(-2147483647) && posX < contactRole.posX) {
                    Actor.climbTargetX = contactRole.posX + (Actor.tmpBox[0] << 8);
                    Actor.climbTargetY = contactRole.posY + (Actor.tmpBox[1] << 8) - 256;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Counts down the combo window and looks for the next key of each chain that comboMask still
     * allows. On the first match, it records the chain in comboHit, drops the other allowed chains
     * unless they match too and have steps left, and closes the window with -1 so that later ticks
     * return at once.
     */
    private void updateCombo() {
        if (comboTimer <= 0) {
            return;
        }

        comboTimer--;

        for (int i = 0; i < comboKeyCount; i++) {
            if ((comboMask & 1 << i) != 0) {
                // comboIndex has to stay below the length of every allowed chain. handleSkills
                // clears a chain's bit once its index reaches the end, so an exhausted chain is
                // not read.
                if (KeyInput.isPressed(comboKeys[i][comboIndex])) {
                    comboHit = i;
                    System.out.println(new StringBuffer().append("index = ")
                            .append(i).toString());
                    for (int j = 0; j < comboKeyCount; j++) {
                        if (i != j && (comboMask & 1 << j) != 0) {
                            if (KeyInput.isPressed(comboKeys[j][comboIndex])
                                    && comboIndex < comboKeys[j].length - 1) {
                                continue;
                            }
                            comboMask &= -1 - (1 << j);
                        }
                    }

                    comboTimer = -1;
                    break;
                }
            }
        }
    }

    /**
     * Ground input for idle, walking and state 2. The attack key enters state 8 and opens a
     * 12-tick combo window, and the immediate updateCombo call sees the same press, so chain 0
     * matches on that tick and its first step plays at once.
     */
    private void handleSkills() {
        if (KeyInput.isPressed(16384)) {
            setState(8);

            comboTimer = 12;
            comboHit = -1;
            comboMask = 0;
            comboMask = 0 | 1;
            comboIndex = 0;
            updateCombo();

            // comboIndex was just reset to 0, so a match alone plays the step here. Effect ids are
            // stats[8] * 3 plus an offset: 0 here, 1 in state 4 and 2 in the air, so stats[8] = 2
            // gives 6, 7 and 8.
            if ((comboHit >= 0)
                    && (hasFlag(1073807360) || comboIndex == 0))
            {
                setAnim(comboSteps[comboHit][comboIndex] + stats[8]);
                super.spawnEffect(GameState.roleSpriteIds[6],
                        (short) (stats[8] * 3), posX >> 8,
                        posY >> 8, 0, 0, false, (byte) 1);
                comboTimer = 12;
                // Once the chain's last step has played, its bit is cleared.
                if (++comboIndex >= comboSteps[comboHit].length) {
                    comboMask &= -1 - (1 << comboHit);
                }
                comboHit = -1;
            }
        }
        // A cast costs 10 of stats[2] and needs stats[9] non-negative and stats[2] at least 10. It
        // is checked after the attack key, so when both keys arrive in one tick the hero ends in
        // state 41.
        if (KeyInput.isPressed(16)
                && state != 41 && stats[2] >= 10
                && stats[9] >= 0)
        {
            setState(41);
            setAnim(FrameTables.playerAnims[41][2]);
            stats[2] -= 10;
        }
    }

    /**
     * Returns to standing. adjustToBox realigns the body box first. Under a ceiling the hero
     * enters state 4 with timer 5, from state 2 it enters state 3, and otherwise it idles with
     * [0][2], which case 0 turns into [0][0] when it finishes. From state 12, setAnimAt(..., 8,
     * -1) is applied first.
     */
    final void resetToIdle() {
        if (state == 12) {
            setAnimAt(FrameTables.playerAnims[0][0], 8, -1);
        }
        setAnim(FrameTables.playerAnims[0][0]);
        getWorldBox(1, Actor.tmpBox);
        adjustToBox(Actor.tmpBox, getDir());
        if (Actor.hitCeiling) {
            setState(4);
            setAnim(FrameTables.playerAnims[4][0]);
            timer = 5;
            return;
        }
        if (state == 2) {
            setState(3);
            setAnim(FrameTables.playerAnims[3][0]);
            return;
        }
        setState(0);
        setAnim(FrameTables.playerAnims[0][2]);
    }

    public final byte[][] getSaveKeys() {
        return null;
    }

    /**
     * Switches to falling when the ground is lost and reports whether it did. Callers that ignore
     * the result go on with their own checks on the same tick.
     */
    private boolean checkFalling() {
        if (!Actor.onGround) {
            setState(6);
            setFlag(1107296256);
            setAnim(FrameTables.playerAnims[6][0]);
            return true;
        }

        return false;
    }

    /**
     * Flight drains stats[2] by 1 per tick and ends at 0, so a value of 60 lasts 60 ticks. After
     * [49][0], held keys give a base speed of ±1792 plus momentum, velY is clamped to ±2048, and
     * velX along the facing is capped at 2048. velX is zeroed without the forward key, and velY
     * without key 1 or 2. Key 512 ends the flight.
     */
    private void handleFlight() {
        stats[2]--;
        if (stats[2] <= 0) {
            stats[2] = 0;
            setState(0);
            setAnim(FrameTables.playerAnims[0][0]);
        } else {
            if (animId == FrameTables.playerAnims[49][0]) {
                if (hasFlag(1140850688)) {
                    setAnim(FrameTables.playerAnims[49][1]);
                }
            } else if (animId == FrameTables.playerAnims[49][1]) {
                if (KeyInput.isPressed(getSideKeyMask(false))) {
                    turn();
                }

                boolean dirLeft = KeyInput.isHeld(4);
                boolean dirRight = KeyInput.isHeld(8);
                boolean dirUp = KeyInput.isHeld(1);
                boolean dirDown = KeyInput.isHeld(2);
                int speedX = 0;
                int speedY = 0;

                if (dirLeft) {
                    speedX = -1792;
                    if (moveXAccum > -2304) {
                        moveXAccum -= 256;
                    }
                }
                if (dirRight) {
                    speedX = 1792;
                    if (moveXAccum < 2304) {
                        moveXAccum += 256;
                    }
                }
                if (dirUp) {
                    speedY = -1792;
                    if (moveYAccum > -2304) {
                        moveYAccum -= 256;
                    }
                }

                if (dirDown) {
                    speedY = 1792;
                    if (moveYAccum < 2304) {
                        moveYAccum += 256;
                    }
                }

                // Example: holding key 8 for three ticks from rest gives 1792 + 768 = 2560, which
                // is cut to 2048 while facing +1.
                velX = speedX + moveXAccum;
                velY = speedY + moveYAccum;
                if (velY >= 2048) {
                    velY = 2048;
                } else if (velY <= -2048) {
                    velY = -2048;
                }
                // Only speed along the facing is capped. Speed against the facing is zeroed below
                // anyway unless the forward key is also held.
                if (velX * getDir() > 2048) {
                    velX = 2048 * getDir();
                }
                if (!KeyInput.isHeld(getSideKeyMask(true))
                        && !KeyInput.isPressed(getSideKeyMask(true))) {
                    velX = 0;
                }
                if (!KeyInput.isHeld(1) && !KeyInput.isPressed(1)
                        && !KeyInput.isHeld(2)
                        && !KeyInput.isPressed(2)) {
                    velY = 0;
                }
                if (KeyInput.isPressed(512)) {
                    setState(0);
                    setAnim(FrameTables.playerAnims[0][0]);
                }
            }
        }
    }

    /**
     * State 41. On each attack frame it launches skill stats[9] from the left edge and bottom of
     * the attack box, in position units, with params[0] and a flag for facing -1. When the
     * animation ends, the hero idles unless it is falling.
     */
    private void handleSkillCast() {
        if (isAttackFrame()) {
            short skillId = stats[9];
            getWorldBox(2, Actor.tmpBox);
            if (Actor.tmpBox != null) {
                Actor.launchSkill(
                        params[0],
                        skillId,
                        Actor.tmpBox[0] << 8,
                        Actor.tmpBox[3] << 8,
                        getDir() == -1);
            }
        }

        if (hasFlag(1140850688) && !checkFalling()) {
            setState(0);
            setAnim(FrameTables.playerAnims[0][0]);
        }
    }

    /**
     * Attaches to objects of kind 12, 13, 14 or 22. With no current contact, contactSides under
     * mask 14 must report one of bits 1 to 3, and the result is kept in contactSide. An attached
     * object is released once it no longer overlaps the body box; other objects are ignored until
     * that happens.
     */
    public final void onContact(BaseScreen other) {
        switch (other.kind) {
        case 12:
        case 13:
        case 14:
        case 22:
            if (this.contactRole == null) {
                int sides;
                if (((sides = contactSides(other, 14)) & 0xe) != 0) {
                    contactSide = sides;
                    this.contactRole = other;
                    return;
                }
                break;
            }
            this.contactRole.getWorldBox(1, Actor.tmpBox);
            getWorldBox(1, Actor.tmpBox2);
            // 脱离接触后解除关联
            if (this.contactRole == other && !GameUtil.rectsIntersect(Actor.tmpBox, Actor.tmpBox2)) {
                contactSide = 0;
                this.contactRole = null;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Air steering. A backward press turns, and the forward key sets velX to getDir() << 11
     * (±2048, i.e. 8 << 8). Without the forward key, horizontal speed is dropped, except during
     * [5][1], [5][2], [5][4] and [5][13], which keep their momentum.
     */
    private void handleWalk() {
        if (KeyInput.isPressed(getSideKeyMask(false))) {
            turn();
        }

        if ((KeyInput.isPressed(getSideKeyMask(true))) || KeyInput.isHeld(getSideKeyMask(true))) {
            velX = getDir() << 11;
        } else {
            if (animId != FrameTables.playerAnims[5][2]
                    && animId != FrameTables.playerAnims[5][1]
                    && animId != FrameTables.playerAnims[5][13]
                    && animId != FrameTables.playerAnims[5][4]) {
                velX = 0;
            }
        }
    }

    /**
     * Allows one air move (key 1 or either diagonal) per cooldown, and only when stats[17] is not
     * -1. After a move sets 16, the next 15 calls return false early and the 16th can trigger
     * again. The backward diagonal turns first and then uses [5][13].
     */
    private boolean checkAirMove() {
        if (--airMoveCooldown > 0) {
            return false;
        }

        if (airMoveCooldown <= 0) {
            airMoveCooldown = 0;
        }

        if ((KeyInput.isPressed(1) || KeyInput.isPressed(getDiagonalKeyMask(true))
                || KeyInput.isPressed(getDiagonalKeyMask(false))) && airMoveCooldown == 0
                && stats[17] != -1) {
            airMoveCooldown = 16;
            setFlag(1107296256);
            if (KeyInput.isPressed(1)) {
                setAnim(FrameTables.playerAnims[5][12]);
            } else if (KeyInput.isPressed(getDiagonalKeyMask(true))) {
                setAnim(FrameTables.playerAnims[5][13]);
            } else if (KeyInput.isPressed(getDiagonalKeyMask(false))) {
                turn();
                setAnim(FrameTables.playerAnims[5][13]);
            }

            return true;
        }
        return false;
    }

    /**
     * Tried before air moves in state 5. The attack key keeps state 5 and plays [8][2] + stats[8],
     * which state 5's own branch then handles. The cast works as it does on the ground.
     */
    private boolean handleAirSkills() {
        if (KeyInput.isPressed(16384)) {
            clearFlag(1090519040);
            setFlag(1107296256);
            setAnim(FrameTables.playerAnims[8][2] + stats[8]);
            super.spawnEffect(GameState.roleSpriteIds[6],
                    (short) (stats[8] * 3 + 2), posX >> 8, posY >> 8,
                    0, 0, false, (byte) 1);
            return true;
        }
        if (KeyInput.isPressed(16) && state != 41 && stats[9] >= 0
                && stats[2] >= 10) {
            setState(41);
            setAnim(FrameTables.playerAnims[41][2]);
            stats[2] -= 10;
            return true;
        }
        return false;
    }

    /**
     * Adds and then caps at stats[3]: 95 + 10 with a cap of 100 gives 100.
     */
    public final void restoreMana(int amount) {
        stats[2] += amount;
        stats[2] = stats[2] >= stats[3] ? stats[3] : stats[2];
    }

    /**
     * Experience is scaled by stats[24], which initState sets to 1. Reaching stats[7] raises the
     * level by one, keeps the surplus, applies that level's growth step through setLevel (which
     * also refills stats[0] and stats[2]) and unlocks skills. With stats[7] = 100, stats[14] = 90
     * and amount 30, the total is 120, leaving 20 and one level. At most one level is gained per
     * call.
     */
    public final void addExp(int amount) {
        stats[14] += amount * stats[24];
        if (stats[14] >= stats[7]) {
            stats[14] -= stats[7];
            stats[16]++;
            setLevel(stats[16], false);
            unlockSkills();
            super.spawnEffect((short) spriteId, (short) 38, posX >> 8, posY >> 8, 0, 0, false, (byte) 1);
        }
    }

    public final void addMoney(int amount) {
        stats[6] += amount;
    }

    /**
     * 装备栏与库存中物品的总数（库存中类型 1 的不计）
     */
    private int getItemTotal() {
        short equipCount = 0;
        Enumeration equipKeys = equipMap.keys();
        while (equipKeys.hasMoreElements()) {
            String key = (String) equipKeys.nextElement();
            Item item = (Item) equipMap.get(key);
            short count;
            // Stacks with a negative count are skipped rather than subtracted.
            if ((count = item.data[2]) >= 0) {
                equipCount += count;
            }
        }
        short stockCount = 0;
        Enumeration stockKeys = stockMap.keys();
        while (stockKeys.hasMoreElements()) {
            String key = (String) stockKeys.nextElement();
            Item item = (Item) stockMap.get(key);
            short count;
            if (item.getType() != 1 && (count = item.data[2]) >= 0) {
                stockCount += count;
            }
        }
        return equipCount + stockCount;
    }

    /**
     * Refuses only when the total already exceeds 5000, so a total of exactly 5000 still accepts
     * one more. If a matching item is already held, its count rises and the passed item is not
     * stored. Otherwise the passed item is stored under String.valueOf(data[3]).
     */
    public final boolean addEquipment(Item item)
    {
        /**
         * 物品总数超过5000时不能再放入
         */
        if (getItemTotal() > 5000) {
            System.out.println("error: 物品栏已满，不可添加物品");

            return false;
        }
        Enumeration enumeration;
        String key;
        Item owned;
        enumeration = this.equipMap.keys();

        /**
         * 已有同类物品时只增加数量
         */
        while (enumeration.hasMoreElements())
        {
            key = (String) enumeration.nextElement();
            owned = (Item) this.equipMap.get(key);

            if (Item.sameKind(owned, item))
            {
                owned.data[2]++;
                return true;
            }
        }
        // The passed item's own count goes up by one, so a new item with count 0 is stored with
        // count 1.
        item.data[2]++;
        this.equipMap.put(String.valueOf(item.data[3]), item);
        return true;

    }

    /**
     * 得到物品栏内指定ID的装备物品
     */
    public final Item findEquipment(int dstId)
    {
        // Linear scan that parses each key as an int. For keys written by addEquipment, it finds
        // the same entry as get(String.valueOf(dstId)).
        Enumeration enumeration = this.equipMap.keys();
        String equipID;

        while (enumeration.hasMoreElements()) {
            equipID = (String) enumeration.nextElement();

            if (Integer.parseInt(equipID) == dstId) {
                return (Item) this.equipMap.get(equipID);
            }
        }
        return null;
    }

    //丢弃物品
    public final boolean discardItem(int dstId, int count) {
        // Lowers an equipment stack by count and removes its key at 0 or below: with 3 held,
        // discarding 2 leaves 1, and discarding 3 or more removes the entry. Returns false for a
        // negative id or an id that is not held.
        if (dstId < 0) {
            System.out.println("error: 丢弃物品不存在");
            return false;
        }
        Item item;
        if ((item = (Item) equipMap.get(String.valueOf(dstId))) != null) {
            int remaining;
            if ((remaining = item.data[2] - count) > 0) {
                item.data[2] = (short) remaining;
            }

            else {
                equipMap.remove(String.valueOf(dstId));
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Equips a held item after checking its attribute 2 against the level in stats[16]. The slot
     * comes from the item type. An occupied slot is emptied through unequipItem first, removing
     * that item's bonuses, and the new id is written afterwards because unequipItem resets the
     * slot to -1. Equipping the item already worn removes and re-adds the same bonuses, leaving
     * stats unchanged.
     */
    public final boolean equipItem(int dstId) {
        Item item = (Item) this.equipMap.get(String.valueOf(dstId));
        if (stats[16] < item.getAttr(2)) {
            System.out
                    .println(new StringBuffer()
                            .append("putOnEquip()->equipID=")
                            .append(dstId)
                            .append(", heroLevel=")
                            .append(stats[16])
                            .append(", equipLevel=")
                            .append(item.getAttr(2)).append(",等级不够！无法穿")
                            .toString());
            return false;
        }

        // 按装备类型决定记录在 stats 的哪一格
        int part = -1;
        switch (item.getType()) {
        case 0:
            part = 10;
            break;
        case 1:
            part = 11;
            break;
        case 2:
            part = 25;
            break;
        case 3:
            part = 12;
            break;
        case 4:
            part = 13;
            break;
        default:
            break;
        }

        if (stats[part] != -1) {
            unequipItem(stats[part]);
        }

        stats[part] = (short) dstId;

        // Bonus index i adds into stats[i], and recalcStats runs once after all bonuses are in.
        short[] bonus = item.getBonus();
        for (int i = 0; i < bonus.length; i++) {
            if (bonus[i] != 0) {

                stats[i] += bonus[i];

                System.out.println(new StringBuffer()
                        .append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! i = ").append(i)
                        .append(" , data[i] = ").append(bonus[i])
                        .toString());
            }
        }

        recalcStats();

        return true;
    }

    /**
     * Equips by the item's data[3], the same key that addEquipment stores it under.
     */
    private boolean equipItemObj(Item item) {
        return equipItem(item.data[3]);
    }

    /**
     * Reverse of equipItem: clears the item type's slot to -1, subtracts each nonzero bonus from
     * stats, and then runs recalcStats.
     */
    private boolean unequipItem(int dstId) {
        Item item = (Item) equipMap.get(String.valueOf(dstId));

        int part = -1;
        switch (item.getType()) {
        case 0:
            part = 10;
            break;
        case 1:
            part = 11;
            break;
        case 2:
            part = 25;
            break;
        case 3:
            part = 12;
            break;
        case 4:
            part = 13;
            break;
        default:
            break;
        }

        stats[part] = -1;

        short[] bonus = item.getBonus();
        for (int i = 0; i < bonus.length; i++) {
            if (bonus[i] != 0) {
                stats[i] -= bonus[i];
            }
        }

        recalcStats();

        return true;
    }

    //添加可消耗品
    public final boolean addConsumable(Item item) {
        // Same 5000 limit and merge rule as addEquipment, applied to stockMap.
        if (getItemTotal() > 5000) {
            System.out.println("error: 物品栏已满，不可添加物品");

            return false;
        } else {
            // stockList gets the item on every call where data[1] is below 4, before the merge, so
            // it holds one entry per unit added, whether merged or not.
            if (item.data[1] < 4) {
                stockList.addElement(item);
            }

            String key;
            Item owned;
            for (Enumeration enumeration = stockMap.keys(); enumeration
                    .hasMoreElements();) {
                key = (String) enumeration.nextElement();
                owned = (Item) stockMap.get(key);

                if (Item.sameKind(owned, item)) {
                    owned.data[2]++;

                    return true;
                }
            }
            item.data[2]++;
            stockMap.put(String.valueOf(item.data[3]), item);

            return true;
        }
    }

    /**
     * Uses one unit: the count drops by one, one stockList entry is removed, each nonzero bonus is
     * added to stats, recalcStats runs, and the key is dropped when the count reaches 0. A held
     * stack of 0 or less returns false without changes.
     */
    public final boolean useConsumable(int dstId) {
        Item item;
        if ((item = (Item) stockMap.get(String.valueOf(dstId))).data[2] > 0) {
            item.data[2]--;

            stockList.removeElement(item);
            short[] bonus = item.getBonus();
            for (int i = 0; i < bonus.length; i++) {
                if (bonus[i] != 0) {
                    stats[i] += bonus[i];
                }
            }

            recalcStats();

            if (item.data[2] <= 0) {
                stockMap.remove(String.valueOf(dstId));
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes count units at once and drops the key when nothing remains (5 held minus 5 or more).
     * stockList loses only one entry per call. Returns true whenever the item is held.
     */
    public final boolean consumeStack(int dstId, int count) {
        Item item;
        int remaining = (item = (Item) stockMap.get(String.valueOf(dstId))).data[2] - count;

        stockList.removeElement(item);
        if (remaining > 0) {
            item.data[2] = (short) remaining;
        } else {
            stockMap.remove(String.valueOf(dstId));
        }

        return true;
    }

    /**
     * For each [skill, level] pair whose level stats[16] has reached, every skillTable row with
     * that skill id still at count 0 is raised to 1, and its data[1] is set to the row's first
     * entry. Learned rows are left alone, so repeated calls after each level-up add only the newly
     * reached skills.
     */
    private void unlockSkills()
    {
        // 表按 [技能ID, 所需等级] 成对存放
        short[] unlocks = GameData.skillUnlocks[actorId];

        for (int i = 0; i < unlocks.length; i += 2)
        {
            if (stats[16] >= unlocks[i + 1])
            {
                for (int row = 0; row < GameData.skillTable.length; row++)
                {
                    if (GameData.skillTable[row][0] == unlocks[i]
                            && skills[row].data[2] == 0)
                    {
                        Item skill = skills[row];
                        if (skill.data[2] < GameData.skillTable[row].length)
                        {
                            skill.data[2]++;

                            if (skill.getType() == 2)
                            {
                                short[] oldBonus = skill.getBonus();
                                skill.data[1] = GameData.skillTable[row][skill.data[2] - 1];
                                short[] newBonus = skill.getBonus();
                                if (skill.data[2] > 1)
                                {
                                    for (int k = 0; k < newBonus.length; k++)
                                    {
                                        newBonus[k] -= oldBonus[k];
                                    }
                                }
                            }
                            else
                            {
                                skill.data[1] = GameData.skillTable[row][skill.data[2] - 1];
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets stats[16] and adds the growth of stats 0..7 from GameData.growth[actorId]: the full
     * value at the level when initial, otherwise the difference from the level below. It then
     * refills stats[0] from stats[1] and stats[2] from stats[3]. Curve {0, 0, 500, 0} adds 15 at
     * an initial level 3, and 5 going from level 2 to 3.
     */
    private void setLevel(short level, boolean initial)
    {
        stats[16] = level;

        for (int i = 0; i < 8; i++)
        {
            short[] curve = GameData.growth[actorId][i];

            // All-zero curves are skipped, since they would add 0 anyway.
            if (curve[0] != 0 || curve[1] != 0 || curve[2] != 0 || curve[3] != 0)
            {
                stats[i] += computeStat(level, curve) - ((initial) ? 0
                        : computeStat(level - 1, curve));
            }
        }

        stats[0] = stats[1];
        stats[2] = stats[3];
    }

    /**
     * 三次多项式成长曲线，结果除以100
     */
    private static final short computeStat(int level, short[] curve) {
        // Integer division truncates: curve {1, 0, 0, 0} gives 0 at level 4 (64 / 100) and 1 at
        // level 5 (125 / 100).
        return (short) ((curve[0] * level * level * level
                + curve[1] * level * level + curve[2]
                * level + curve[3]) / 100);
    }
}
