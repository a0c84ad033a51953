package game;

/**
 * A plain role: the pool's shell and every type without a class of its own. Its update runs the
 * role's scripts; the role classes in unnamed extend it and use the helpers below.
 */
public class BaseScreen extends Actor
{
    public BaseScreen() {
    }

    public void update() {
        if (hasFlag(0x40080000)) {
            clearFlag(0x40080000);
            return;
        }
        // a scene role that comes into play by itself starts its cut-scene group there
        if (GameState.roleTypes[kind] == 10 && GameState.curGroup < 0 && GameState.curScene == 4) {
            startGroup();
        }
        if (scriptConditions != null && !scriptRunning && GameState.curScene == 4) {
            GameState.runActorScripts(this);
        }
    }

    /** Counts one step and tells whether n steps have passed. */
    public boolean isTimerDone(int n) {
        timer += getDelta();
        return timer > n * getDelta();
    }

    /** Faces the player. */
    public void facePlayer() {
        faceTarget(GameState.player);
    }

    public void faceTarget(Actor t) {
        if (t != null && t.posX != posX) {
            setDirection(t.posX < posX ? -1 : 1);
        }
    }

    /** True when t stands in front of this role. */
    public boolean canSee(Actor t) {
        return t != null && (t.posX - posX) * getDir() >= 0;
    }

    /** The player is at most dist px away (and in front when front is set), within 48 px up or down. */
    public boolean isTargetInRange(int dist, boolean front) {
        Player p = GameState.player;
        return Math.abs(p.posX - posX) >> 8 <= dist && Math.abs(p.posY - posY) >> 8 <= 48 && (!front || canSee(p));
    }

    /** Every frame: offers itself to the player as the nearest role on that side, and strikes it with its attack box. */
    public void trackPlayer(Player p) {
        if (!hasFlag(0x80000008)) {
            return;
        }
        if (posX < p.posX) {
            if (p.leftTarget == null || p.leftTarget.posX < posX) {
                p.leftTarget = this;
            }
        } else if (p.rightTarget == null || p.rightTarget.posX > posX) {
            p.rightTarget = this;
        }
        if (stats[4] > 0 && overlaps(p) && p.takeDamage(stats[4])) {
            p.hitTimer = 10;
        }
    }
}
