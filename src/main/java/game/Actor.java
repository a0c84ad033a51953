package game;

import javax.microedition.lcdui.Graphics;

/**
 * A role of the current scene: one shell of GameState's 80-slot pool bound to a record of the
 * scene (actorRecords[actorRecordStarts[id] + k]). Positions and velocities are 8.8 fixed point, the feet
 * are the origin, and boxes come from the sprite set's frame data.
 *
 * Flag arguments pick their word with the top bits: 0x80000000 | bits tests the status word
 * (1 face left, 2 pinned, 4 always active, 8 visible, 16 saved, 32 frozen, 64 respawn, 128 dead),
 * 0x40000000 | bits tests the event word (0x80000 init, 0x4000000 animation done, 0x2000000 and
 * 0x10000000 hold the last frame, 0x100000 hurt, 0x800000 hit, 0x1000 gravity ...).
 *
 * Record: [0] type, [1] launch speed px per tick (spawned copies), [2] status, [3] direction
 * (-1 left), [4] script id, [5] depth, [6] hit points, [7] action, [8] x px, [9] y px,
 * [10..13] activation box around x, y, [14] attribute bits, [15..] class parameters.
 * Frame box: [0..3] body l,t,r,b, [4..7] attack l,t,r,b, [8],[9] grab point, [10],[11] anchor,
 * [12],[13] root motion px per tick (x forward), [14] vertical speed set on entering the frame.
 */
public abstract class Actor
{
    /* collision results of the last moveStep, for the actor that ran it */
    public static boolean onGround;
    public static boolean blocked;
    public static boolean groundAhead;
    public static boolean hitCeiling;
    public static boolean touchEdge;
    public static boolean atWall;
    public static int wallX;
    public static boolean atLadder;
    public static boolean atRope;
    public static int anchorX;
    public static int anchorY;
    public static boolean canLeap;
    public static boolean killFlag;
    public static int climbTargetX;
    public static int climbTargetY;
    /* shared scratch rectangles l,t,r,b */
    public static short[] tmpBox = new short[4];
    public static short[] tmpBox2 = new short[4];
    /* filled by getBounds */
    public static short[] boundsBox = new short[4];
    /* roles busy with a script's walk or action; above 0 the script waits while actors and camera move */
    public static int pauseCount;

    private static final int GRAVITY = 256;
    private static final int MAX_FALL = 2048;
    private static final int SOLID = 10;
    private static final int ONE_WAY = 17;
    private static final int LADDER = 18;
    private static final int ROPE = 19;
    private static final int DEADLY = 20;
    private static final byte[][] SAVE_KEYS = { { 2, 3, 7, 8, 9 }, { 0, 1 } };
    /* record used by activate for a spawned copy */
    private static int spawnTemplate = -1;
    private static short[] body = new short[4];
    private static short[] mine = new short[4];
    private static short[] other = new short[4];

    public short[] stats = new short[30];
    public int[] params = new int[16];
    public int actorId = -1;
    public int kind;
    public int status;
    public int attrFlags;
    public int state;
    public int prevState;
    public int timer;
    public int animId = -1;
    public int frame;
    public int spriteId = -1;
    public short[] box = new short[15];
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int pushX;
    public int pushY;
    public int startX;
    public int startY;
    public int blockX;
    public Actor contactRole;
    public int contactSide;
    public int holdTime;
    public boolean fallThrough;
    public int pendingDir;
    public int direction = 1;
    public int hitTimer;
    public int cameraLead = 1548;
    public int groupIndex = -1;
    public int cameraSnap;
    public int depth;
    public int scriptId = -1;
    public byte[][] scriptConditions;
    public byte[][] scriptActions;
    public int scriptStart;
    public int conditionPos;
    public byte[] currentCondition;
    public boolean scriptRunning;

    private int events;
    private int slot = -1;
    private int recordId = -1;
    private int frameTick;
    private boolean animFresh;
    private int rootX;
    private int rootY;
    private boolean moved;
    private int freeze;
    private int face = -1;
    private boolean walking;
    private boolean acting;
    private boolean busy;
    private int walkX;
    private int walkY;
    private int walkSpeed;
    private int trackPos;
    private int effSet = -1;
    private int effAnim;
    private int effFrame;
    private int effTick;
    private int effX;
    private int effY;
    private int effVX;
    private int effVY;
    private boolean effFlip;
    private int effLoops;

    public abstract void update();

    // ---- flags ----

    public boolean hasFlag(int f) {
        return ((f < 0 ? status : events) & f & 0x3FFFFFFF) != 0;
    }

    public void setFlag(int f) {
        if (f < 0) {
            status |= f & 0x3FFFFFFF;
        } else {
            events |= f & 0x3FFFFFFF;
        }
    }

    public void clearFlag(int f) {
        if (f < 0) {
            status &= ~(f & 0x3FFFFFFF);
        } else {
            events &= ~(f & 0x3FFFFFFF);
        }
    }

    public boolean hasAttr(int mask) {
        return (attrFlags & mask) != 0;
    }

    // ---- record, save keys ----

    private short record(int k) {
        if (recordId < 0) {
            return 0;
        }
        return GameState.actorRecords[GameState.actorRecordStarts[recordId] + k];
    }

    /** 0x4000 | k reads entry k of the record (0x400F + n are the class parameters); other keys the live value. */
    public short readParam(int key) {
        if ((key & 0x4000) != 0) {
            return record(key & 0xFFF);
        }
        return getSaveValue(key);
    }

    public short getSaveValue(int key) {
        switch (key) {
        case 2:
            return (short) status;
        case 3:
            return (short) direction;
        case 7:
            return (short) animId;
        case 8:
            return (short) (posX >> 8);
        case 9:
            return (short) (posY >> 8);
        default:
            return record(key);
        }
    }

    public byte[][] getSaveKeys() {
        return SAVE_KEYS;
    }

    public static void storeValue(int id, int key, int value) {
        if (id >= 0) {
            GameState.actorRecords[GameState.actorRecordStarts[id] + key] = (short) value;
        }
    }

    /** The activation rectangle of role id in world px: record x, y plus the box [10..13]. */
    public static short[] getBounds(int id, short[] out) {
        int base = GameState.actorRecordStarts[id];
        short[] r = GameState.actorRecords;
        int l = r[base + 10], t = r[base + 11], rt = r[base + 12], b = r[base + 13];
        if (l == 0 && t == 0 && rt == 0 && b == 0) {
            l = -32;
            t = -64;
            rt = 32;
            b = 16;
        }
        out[0] = (short) (r[base + 8] + l);
        out[1] = (short) (r[base + 9] + t);
        out[2] = (short) (r[base + 8] + rt);
        out[3] = (short) (r[base + 9] + b);
        return out;
    }

    // ---- pool ----

    boolean activate(int slot, int id, boolean force) {
        int rec = id >= 0 ? id : spawnTemplate;
        if (!force && rec >= 0 && (GameState.actorRecords[GameState.actorRecordStarts[rec] + 2] & 130) != 0) {
            return false;
        }
        walking = acting = false;
        updateBusy();
        if (this == GameState.player) {
            pauseCount = 0;
        }
        this.slot = slot;
        actorId = id;
        recordId = rec;
        groupIndex = -1;
        events = 0x80000;
        state = prevState = timer = 0;
        velX = velY = accelX = accelY = pushX = pushY = blockX = rootX = rootY = 0;
        contactRole = null;
        contactSide = 0;
        hitTimer = freeze = 0;
        face = -1;
        effSet = -1;
        cameraSnap = trackPos = 0;
        animId = -1;
        frame = 0;
        for (int i = 0; i < box.length; i++) {
            box[i] = 0;
        }
        scriptConditions = scriptActions = null;
        scriptStart = 0;
        scriptRunning = false;
        kind = record(0);
        status = record(2) & 0xFFFF;
        setDirection(record(3) < 0 ? -1 : 1);
        scriptId = rec >= 0 ? record(4) : -1;
        depth = record(5);
        if (record(6) > 0) {
            stats[0] = stats[1] = record(6);
        }
        attrFlags = record(14);
        startX = posX = record(8) << 8;
        startY = posY = record(9) << 8;
        spriteId = kind >= 0 && kind < GameState.roleSpriteIds.length ? GameState.roleSpriteIds[kind] : -1;
        return true;
    }

    /** Runs once after activation: the record's action and the role's script tables. */
    void initRole() {
        timer = 0;
        setAnim(record(7));
        GameState.applyScriptData(this);
    }

    boolean canRelease() {
        return (status & 2) == 0 && !scriptRunning;
    }

    void remove() {
        Player p = GameState.player;
        if (p != null && p != this) {
            if (p.contactRole == this) {
                p.contactRole = null;
                p.contactSide = 0;
            }
            if (p.leftTarget == this) {
                p.leftTarget = null;
            }
            if (p.rightTarget == this) {
                p.rightTarget = null;
            }
        }
        contactRole = null;
        slot = -1;
        walking = acting = false;
        updateBusy();
    }

    /* counts this role in pauseCount while it walks or acts for the running script */
    private void updateBusy() {
        if (busy != (walking || acting)) {
            busy = !busy;
            pauseCount += busy ? 1 : -1;
        }
    }

    /** false takes the role out of the world; it stays away (record status bit 2) until a respawn clears it. */
    public void setActive(boolean on) {
        if (on) {
            status |= 8;
            return;
        }
        if (slot < 0 || GameState.actors[slot] != this) {
            return;
        }
        status &= ~2;
        if (actorId >= 0) {
            storeValue(actorId, 2, record(2) | 2);
        }
        if (GameState.deactivateActor(slot) != null) {
            remove();
        }
    }

    /** Makes a copy of scene role id (its type, parameters and sprite) at fx, fy. */
    public static Actor spawn(int id, int fx, int fy, boolean flipLeft) {
        if (id < 0) {
            return null;
        }
        GameState.pendingActorType = GameState.actorRecords[GameState.actorRecordStarts[id]];
        spawnTemplate = id;
        Actor a = GameState.activateActor(-1, true);
        spawnTemplate = -1;
        if (a == null) {
            return null;
        }
        a.initRole();
        a.posX = a.startX = fx;
        a.posY = a.startY = fy;
        a.setDirection(flipLeft ? -1 : 1);
        a.velX = a.getDir() * (a.record(1) << 8);
        return a;
    }

    /** The player's skill shot: a copy of role skillId at fx, fy; the shot picks its own targets, so team is not used. */
    public static void launchSkill(int team, int skillId, int fx, int fy, boolean flipLeft) {
        spawn(skillId, fx, fy, flipLeft);
    }

    // ---- state, animation ----

    public boolean setState(int s) {
        prevState = state;
        state = s;
        timer = 0;
        return true;
    }

    public boolean isState(int s) {
        return state == s;
    }

    public int getDelta() {
        return 1;
    }

    private SpriteSet sprites() {
        if (spriteId < 0 || SpriteSet.sets == null || spriteId >= SpriteSet.sets.length) {
            return null;
        }
        return SpriteSet.sets[spriteId];
    }

    /** Starts animation anim at its first frame; false (nothing changes) when the set lacks it. */
    public boolean setAnim(int anim) {
        SpriteSet s = sprites();
        if (s == null) {
            animId = anim;
            frame = 0;
            events |= 0x4000000;
            return false;
        }
        if (anim < 0 || anim >= s.animationCount || s.frameCount(anim) <= 0) {
            return false;
        }
        animId = anim;
        frame = 0;
        frameTick = 0;
        animFresh = true;
        events &= ~0x4000000;
        enterFrame(s);
        if (GameState.curScene == 13) {
            acting = true;
            updateBusy();
        }
        return true;
    }

    /**
     * With a flag value as mode: start anim at frame at and set the flag (hold it there). Otherwise
     * at is a box point index whose world place is kept (mode 1 x, 2 y, 3 or -1 both).
     */
    public void setAnimAt(int anim, int at, int mode) {
        if ((mode & 0xC0000000) != 0 && mode != -1) {
            if (setAnim(anim)) {
                frame = Math.max(0, Math.min(at, getFrameCount() - 1));
                enterFrame(sprites());
            }
            setFlag(mode);
            return;
        }
        boolean keep = at >= 0 && at + 1 < box.length;
        int oldX = pointX(at), oldY = keep ? box[at + 1] : 0;
        if (!setAnim(anim) || !keep) {
            return;
        }
        if ((mode & 1) != 0) {
            posX += oldX - pointX(at) << 8;
        }
        if ((mode & 2) != 0) {
            posY += oldY - box[at + 1] << 8;
        }
    }

    private int pointX(int at) {
        if (at < 0 || at >= box.length) {
            return 0;
        }
        return hasFlag(0x80000001) ? -box[at] : box[at];
    }

    public int getFrameCount() {
        SpriteSet s = sprites();
        if (s == null || animId < 0 || animId >= s.animationCount) {
            return 0;
        }
        return s.frameCount(animId);
    }

    public boolean isActionDone() {
        return (events & 0x4000000) != 0;
    }

    /** True on the first tick of a frame that has an attack box. */
    public boolean isAttackFrame() {
        return frameTick == 0 && box[4] != box[6] && box[5] != box[7];
    }

    public boolean isSuspended() {
        return freeze > 0;
    }

    private void enterFrame(SpriteSet s) {
        short[] raw = s.getBox(animId, frame);
        for (int i = 0; i < box.length; i++) {
            box[i] = i < raw.length ? raw[i] : 0;
        }
        if (box[14] != 0) {
            velY = box[14];
        }
    }

    private void advanceAnim() {
        SpriteSet s = sprites();
        if (s == null || animId < 0 || animId >= s.animationCount) {
            return;
        }
        if (animFresh) {
            animFresh = false;
            return;
        }
        if (++frameTick < s.frameDuration(animId, frame)) {
            return;
        }
        frameTick = 0;
        if (frame + 1 < s.frameCount(animId)) {
            frame++;
            enterFrame(s);
            return;
        }
        events |= 0x4000000;
        acting = false;
        updateBusy();
        if ((events & 0x12000000) == 0 && frame > 0) {
            frame = 0;
            enterFrame(s);
        }
    }

    // ---- motion ----

    public void preUpdate() {
        blockX = 0;
    }

    /** After update: hit stop, script walking, the animation and the attached effect go on. */
    public void applyMotion() {
        if (hitTimer > 0) {
            hitTimer--;
        }
        if (freeze > 0) {
            freeze--;
            return;
        }
        if (!moved) {
            posX += rootX;
            posY += rootY;
            rootX = rootY = 0;
        }
        moved = false;
        if (walking) {
            int dx = walkX - posX, dy = walkY - posY;
            posX += Math.abs(dx) <= walkSpeed ? dx : (dx > 0 ? walkSpeed : -walkSpeed);
            posY += Math.abs(dy) <= walkSpeed ? dy : (dy > 0 ? walkSpeed : -walkSpeed);
            walking = posX != walkX || posY != walkY;
            updateBusy();
        }
        advanceAnim();
        advanceEffect();
    }

    public void applyGravity() {
        velY += GRAVITY;
        if (velY > MAX_FALL) {
            velY = MAX_FALL;
        }
    }

    /** Takes this frame's root motion into the next move (moveStep, or applyMotion without one). */
    public void addRootMotion() {
        rootX += getDir() * box[12] << 8;
        rootY += box[13] << 8;
    }

    /** Moves along the velocity without tiles (moving platforms). */
    public void updateBounce() {
        posX += velX;
        posY += velY;
    }

    /** The player's step: its animation's root motion and velocity against the tiles. */
    public void updateCollision() {
        addRootMotion();
        moveStep();
    }

    private static boolean ground(int t) {
        return t == SOLID || t == ONE_WAY;
    }

    private void bodyBox(short[] out) {
        getLocalBox(1, out);
        if (out[0] == out[2]) {
            out[0] = -4;
            out[1] = -8;
            out[2] = 4;
            out[3] = 0;
        }
    }

    /** Moves by velocity, pushes and root motion against the tile map and sets the collision statics. */
    public void moveStep() {
        onGround = blocked = groundAhead = hitCeiling = touchEdge = atWall = atLadder = atRope = canLeap = killFlag = false;
        if ((events & 0x1000) != 0) {
            applyGravity();
        } else {
            velX += accelX;
            velY += accelY;
        }
        bodyBox(body);
        int l = body[0], t = body[1], r = body[2], b = body[3];
        int dx = velX + pushX + rootX, dy = velY + pushY + rootY;
        pushX = pushY = rootX = rootY = 0;
        moved = true;
        if (blockX != 0 && (dx > 0 && dx > blockX || dx < 0 && dx < blockX)) {
            dx = dx > 0 ? Math.max(blockX, 0) : Math.min(blockX, 0);
            blocked = true;
        }
        if (dx != 0) {
            int nx = posX + dx;
            int top = (posY >> 8) + t, bottom = (posY >> 8) + b - 1;
            int tx = ((nx >> 8) + (dx > 0 ? r : l)) >> 4;
            for (int ty = top >> 4; ty <= bottom >> 4; ty++) {
                if (TileMap.tileAt(tx, ty) == SOLID) {
                    int wall = dx > 0 ? tx << 4 : tx + 1 << 4;
                    nx = dx > 0 ? wall - 1 - r << 8 : wall - l << 8;
                    wallX = wall << 8;
                    blocked = atWall = true;
                    break;
                }
            }
            posX = nx;
        }
        int x0 = (posX >> 8) + l, x1 = (posX >> 8) + r;
        boolean riding = contactRole != null && (contactSide & 2) != 0 && dy >= 0;
        if (riding) {
            dy = velY = 0;
        }
        if (dy > 0) {
            int oldBottom = (posY >> 8) + b;
            int ny = posY + dy;
            int ty = ((ny >> 8) + b) >> 4;
            for (int tx = x0 >> 4; tx <= x1 >> 4; tx++) {
                int tile = TileMap.tileAt(tx, ty);
                if (tile == SOLID || tile == ONE_WAY && !fallThrough && oldBottom < ty << 4) {
                    ny = (ty << 4) - 1 - b << 8;
                    if ((events & 0x1000) != 0) {
                        velX = 0;
                    }
                    velY = 0;
                    fallThrough = false;
                    break;
                }
            }
            posY = ny;
        } else if (dy < 0) {
            int ny = posY + dy;
            int ty = ((ny >> 8) + t) >> 4;
            for (int tx = x0 >> 4; tx <= x1 >> 4; tx++) {
                if (TileMap.tileAt(tx, ty) == SOLID) {
                    ny = (ty + 1 << 4) - t << 8;
                    velY = 0;
                    hitCeiling = true;
                    break;
                }
            }
            posY = ny;
        }
        int feet = (posY >> 8) + b, head = (posY >> 8) + t, cx = (posX >> 8) + (l + r) / 2;
        for (int tx = x0 >> 4; tx <= x1 >> 4; tx++) {
            int below = TileMap.tileAt(tx, feet + 1 >> 4);
            if (below == SOLID || below == ONE_WAY && !fallThrough) {
                onGround = velY >= 0;
            }
            if (TileMap.tileAt(tx, head - 1 >> 4) == SOLID) {
                hitCeiling = true;
            }
        }
        if (riding) {
            onGround = true;
        }
        int ahead = getDir() > 0 ? x1 + 1 : x0 - 1;
        groundAhead = ground(TileMap.tileAt(ahead >> 4, feet + 1 >> 4));
        touchEdge = atWall && !onGround;
        canLeap = touchEdge;
        int tcx = cx >> 4;
        if (TileMap.tileAt(tcx, feet >> 4) == LADDER || TileMap.tileAt(tcx, (head + feet) / 2 >> 4) == LADDER) {
            atLadder = true;
            anchorX = (tcx << 4) + 8 << 8;
            anchorY = posY;
        }
        if (TileMap.tileAt(tcx, head >> 4) == ROPE) {
            atRope = true;
            anchorX = (tcx << 4) + 8 << 8;
            anchorY = ((head >> 4 << 4) - 2 * t + b) << 8;
        }
        for (int ty = head >> 4; ty <= feet >> 4 && !killFlag; ty++) {
            for (int tx = x0 >> 4; tx <= x1 >> 4; tx++) {
                if (TileMap.tileAt(tx, ty) == DEADLY) {
                    killFlag = true;
                }
            }
        }
    }

    /** Walks speed px forward unless a wall or a drop is there; false when it cannot. */
    public boolean moveForward(int speed) {
        getWorldBox(1, mine);
        int dir = getDir();
        int edge = (dir > 0 ? mine[2] : mine[0]) + dir * speed;
        for (int ty = mine[1] >> 4; ty <= mine[3] - 1 >> 4; ty++) {
            if (TileMap.tileAt(edge >> 4, ty) == SOLID) {
                return false;
            }
        }
        int below = TileMap.tileAt(edge >> 4, mine[3] + 1 >> 4);
        if (!ground(below)) {
            return false;
        }
        posX += dir * speed << 8;
        return true;
    }

    public void halt() {
        velX = velY = accelX = accelY = pushX = pushY = rootX = rootY = 0;
        walking = false;
        updateBusy();
    }

    /** Clears the attack state: hit and combo marks and the attached slash. */
    public void clearAttack() {
        clearFlag(0x40810000);
        effSet = -1;
    }

    /** Places the feet at pixel x, y. */
    public void setPosition(int x, int y) {
        posX = x << 8;
        posY = y << 8;
    }

    /** Script walk to fixed-point fx, fy at speed px per tick, turning toward it when facing is set. */
    public void moveTo(int fx, int fy, int speed, boolean facing) {
        walkX = fx;
        walkY = fy;
        walkSpeed = Math.max(1, speed) << 8;
        walking = true;
        updateBusy();
        if (facing && fx != posX) {
            setDirection(fx < posX ? -1 : 1);
        }
    }

    /** The x (fixed point) at which this body touches o on the side this one is on. */
    public int edgeTo(Actor o) {
        bodyBox(body);
        int l = body[0], r = body[2];
        o.getWorldBox(1, other);
        if (posX <= o.posX) {
            return other[0] - r << 8;
        }
        return other[2] - l << 8;
    }

    private boolean solidRole(Actor a) {
        return a != this && a.hasFlag(0x80000008) && a.kind >= 0 && a.kind < GameState.roleFlags.length
                && (GameState.roleFlags[a.kind] & 1) != 0;
    }

    /** The nearest hittable role ahead (dir's sign) whose body shares my rows, within range px (-1 any). */
    public Actor findFront(int dir, int range) {
        return findActor(-1, 1, range, 0, dir < 0 ? -1 : 1);
    }

    /** The nearest role of kind (-1 any) whose kind flags meet mask, within range px on side dir, rows grown by dy. */
    public Actor findActor(int kind, int mask, int range, int dy, int dir) {
        getWorldBox(1, mine);
        int l = mine[0], t = mine[1] - dy, r = mine[2], b = mine[3] + dy;
        if (dir == 0) {
            dir = getDir();
        }
        Actor best = null;
        int bestGap = 0;
        for (int i = GameState.firstActorIndex; i >= 0; i = GameState.slotNext[i]) {
            Actor a = GameState.actors[i];
            if (a == this || !a.hasFlag(0x80000008) || kind >= 0 && a.kind != kind) {
                continue;
            }
            if (mask != 0 && !solidRole(a)) {
                continue;
            }
            a.getWorldBox(1, other);
            if (other[3] < t || other[1] > b) {
                continue;
            }
            int gap = dir > 0 ? other[0] - r : l - other[2];
            if (gap < -(r - l) || range >= 0 && gap > range) {
                continue;
            }
            if (best == null || gap < bestGap) {
                best = a;
                bestGap = gap;
            }
        }
        return best;
    }

    /** Sides of this body touching o's: 1 my top, 2 my feet on it, 4 my left, 8 my right; masked. */
    public int contactSides(Actor o, int mask) {
        getWorldBox(1, mine);
        o.getWorldBox(1, other);
        int sides = 0;
        boolean rows = mine[3] >= other[1] - 1 && mine[1] <= other[3] + 1;
        boolean cols = mine[2] >= other[0] - 1 && mine[0] <= other[2] + 1;
        if (cols && Math.abs(mine[1] - other[3]) <= 4) {
            sides |= 1;
        }
        if (cols && Math.abs(mine[3] - other[1]) <= 4) {
            sides |= 2;
        }
        if (rows && Math.abs(mine[0] - other[2]) <= 4) {
            sides |= 4;
        }
        if (rows && Math.abs(mine[2] - other[0]) <= 4) {
            sides |= 8;
        }
        return sides & mask;
    }

    /** Pushes the world body box out of solid tiles, back against dir, and notes a ceiling cutting into it. */
    public void adjustToBox(short[] b, int dir) {
        hitCeiling = false;
        for (int ty = b[1] >> 4; ty <= b[3] - 1 >> 4; ty++) {
            int front = (dir > 0 ? b[2] : b[0]) >> 4;
            if (TileMap.tileAt(front, ty) == SOLID) {
                posX += dir > 0 ? (front << 4) - 1 - b[2] << 8 : (front + 1 << 4) - b[0] << 8;
                break;
            }
        }
        for (int tx = b[0] >> 4; tx <= b[2] - 1 >> 4; tx++) {
            if (TileMap.tileAt(tx, b[1] >> 4) == SOLID) {
                hitCeiling = true;
            }
        }
    }

    /** Puts the feet on what is under them: the carried role's top, or the ground tile below. */
    public void snapPosition() {
        bodyBox(body);
        if (contactRole != null) {
            contactRole.getWorldBox(1, other);
            posY = other[1] - 1 - body[3] << 8;
            return;
        }
        int feet = (posY >> 8) + body[3];
        int tx = (posX >> 8) >> 4;
        for (int ty = feet >> 4; ty <= (feet >> 4) + 1; ty++) {
            if (ground(TileMap.tileAt(tx, ty))) {
                posY = (ty << 4) - 1 - body[3] << 8;
                return;
            }
        }
    }

    // ---- boxes, combat ----

    /** Box n (1 body, 2 attack) of the current frame relative to the feet, mirrored when facing left. */
    public void getLocalBox(int n, short[] out) {
        int i = n == 2 ? 4 : 0;
        if (hasFlag(0x80000001)) {
            out[0] = (short) -box[i + 2];
            out[2] = (short) -box[i];
        } else {
            out[0] = box[i];
            out[2] = box[i + 2];
        }
        out[1] = box[i + 1];
        out[3] = box[i + 3];
    }

    /** Box n in world pixels. */
    public void getWorldBox(int n, short[] out) {
        getLocalBox(n, out);
        int x = posX >> 8, y = posY >> 8;
        out[0] += x;
        out[1] += y;
        out[2] += x;
        out[3] += y;
    }

    /** Body boxes overlap, or one stands on the other (moveStep leaves the feet one pixel above what they stand on). */
    public boolean touches(Actor o) {
        if (o == null) {
            return false;
        }
        getWorldBox(1, mine);
        o.getWorldBox(1, other);
        mine[3]++;
        other[3]++;
        return unnamed.GameUtil.rectsIntersect(mine, other);
    }

    /** My attack box meets o's body. */
    public boolean overlaps(Actor o) {
        if (o == null || o == this) {
            return false;
        }
        getWorldBox(2, mine);
        o.getWorldBox(1, other);
        return unnamed.GameUtil.rectsIntersect(mine, other);
    }

    /** Deals this role's attack (stats[4]) to target. */
    public void hit(Actor target) {
        if (target != null) {
            target.takeDamage(stats[4]);
        }
    }

    /** Takes dmg less defence (at least 1) unless still invincible (hitTimer); marks HURT. */
    public boolean takeDamage(int dmg) {
        if (hitTimer > 0 || stats[0] <= 0) {
            return false;
        }
        int d = dmg - stats[5];
        stats[0] -= d < 1 ? 1 : d;
        if (stats[0] < 0) {
            stats[0] = 0;
        }
        events |= 0x100000;
        return true;
    }

    /** Hit stop: the striker and the one struck pause for two frames. */
    public void onAttackHit() {
        freeze = 2;
        if (Player.currentTarget != null) {
            Player.currentTarget.freeze = 2;
        }
    }

    public void recalcStats() {
        if (stats[0] > stats[1]) {
            stats[0] = stats[1];
        }
        if (stats[2] > stats[3]) {
            stats[2] = stats[3];
        }
    }

    // ---- direction ----

    public int getDir() {
        return (status & 1) != 0 ? -1 : 1;
    }

    public void setDirection(int d) {
        direction = d < 0 ? -1 : 1;
        if (d < 0) {
            status |= 1;
        } else {
            status &= ~1;
        }
    }

    /** Script and teleport direction code: 1 (or negative) left, else right. */
    public static int toDirection(int code) {
        return code == 1 || code < 0 ? -1 : 1;
    }

    public void turn() {
        setDirection(-getDir());
    }

    // ---- scripts, cut-scenes ----

    /** Conduct 20: the mark drawn over the head (a frame of the shared portrait set), -1 none. */
    public void setFace(int id) {
        face = id;
    }

    /** Conduct 21: back to full health and visible, running its init again. */
    public void respawn() {
        stats[0] = stats[1];
        status = (status | 8) & ~128;
        events |= 0x80000;
    }

    /** Starts the cut-scene group that lists this role (conduct 3 for a scene type). */
    public void startGroup() {
        int g = GameState.getGroup(actorId);
        if (g < 0) {
            return;
        }
        GameState.curGroup = g;
        GameState.curFrame = -1;
        GameState.groupActorId = actorId;
        GameState.groupActor = this;
    }

    /** Group start: play the track from its first key. */
    void reset() {
        trackPos = 0;
        cameraSnap = 0;
    }

    /**
     * Plays this role's track of the running group. A key is 9 bytes: short frame, byte action
     * (-1 keep), short x, short y (px), byte direction (-1 left, 1 right, 0 keep), byte flags
     * (1 hidden, 2 snap the camera: cameraSnap).
     */
    void updateScripted() {
        byte[] t = GameState.groupTracks[GameState.curGroup][groupIndex];
        while (trackPos * 9 + 9 <= t.length) {
            int p = trackPos * 9;
            if ((t[p] << 8 | t[p + 1] & 0xFF) > GameState.curFrame) {
                break;
            }
            if (t[p + 2] >= 0) {
                setAnim(t[p + 2]);
            }
            setPosition(t[p + 3] << 8 | t[p + 4] & 0xFF, t[p + 5] << 8 | t[p + 6] & 0xFF);
            if (t[p + 7] != 0) {
                setDirection(t[p + 7]);
            }
            if ((t[p + 8] & 1) != 0) {
                status &= ~8;
            } else {
                status |= 8;
            }
            cameraSnap = t[p + 8] & 2;
            trackPos++;
        }
        advanceAnim();
        advanceEffect();
    }

    // ---- camera, drawing ----

    /** Camera follow: the focus leads (cameraLead low byte x2 px) ahead and (high byte x4 px) above. */
    public void focusCamera() {
        GameState.setCameraFocus((posX >> 8) + getDir() * (cameraLead & 0xFF) * 2,
                (posY >> 8) - (cameraLead >> 8 & 0xFF) * 4);
    }

    public void render(Graphics g) {
        SpriteSet s = sprites();
        int x = (posX >> 8) - GameState.viewX, y = (posY >> 8) - GameState.viewY;
        boolean flip = hasFlag(0x80000001);
        if (s != null && animId >= 0 && animId < s.animationCount) {
            s.draw(g, animId, frame, x, y, flip);
        }
        drawEffects(g, x, y, flip);
        drawOverlay(g, x, y);
    }

    /** Attaches a sprite effect at world px, py drifting vx, vy px per tick, shown loops times. */
    public void spawnEffect(short set, short anim, int px, int py, int vx, int vy, boolean flip, byte loops) {
        if (set < 0 || SpriteSet.sets == null || set >= SpriteSet.sets.length || SpriteSet.sets[set] == null
                || anim < 0 || anim >= SpriteSet.sets[set].animationCount) {
            return;
        }
        effSet = set;
        effAnim = anim;
        effFrame = effTick = 0;
        effX = px - (posX >> 8);
        effY = py - (posY >> 8);
        effVX = vx;
        effVY = vy;
        effFlip = flip;
        effLoops = loops;
    }

    private void advanceEffect() {
        if (effSet < 0) {
            return;
        }
        SpriteSet s = SpriteSet.sets[effSet];
        effX += effVX;
        effY += effVY;
        if (++effTick < s.frameDuration(effAnim, effFrame)) {
            return;
        }
        effTick = 0;
        if (++effFrame >= s.frameCount(effAnim)) {
            effFrame = 0;
            if (--effLoops <= 0) {
                effSet = -1;
            }
        }
    }

    public void drawEffects(Graphics g, int x, int y, boolean flip) {
        if (effSet >= 0 && SpriteSet.sets != null && SpriteSet.sets[effSet] != null) {
            SpriteSet.sets[effSet].draw(g, effAnim, effFrame, x + (flip ? -effX : effX), y + effY, flip ^ effFlip);
        }
    }

    public void drawOverlay(Graphics g, int x, int y) {
        if (face >= 0) {
            GameState.drawPublicFrame(g, face, x, y + box[1] - 8);
        }
    }

    public void onContact(BaseScreen other) {
    }
}
