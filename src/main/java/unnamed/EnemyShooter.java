/*
 * Drives a patrolling enemy through a state machine that runs once per update. A setup block reads
 * its tuning values into stats and params. After setup, each update applies movement, follows the
 * player, hurts the player on body contact and then switches on state: state 1 walks forward and
 * may fire, state 2 spawns a projectile on the attack frame, state 3 pays out rewards on death,
 * and state 4 waits before patrolling again. The fired field lasts across updates, so only one
 * shot starts per patrol leg.
 */
package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;

public final class EnemyShooter extends BaseScreen {
    /**
     * Set when a shot starts. Cleared when the enemy turns or after death, so it allows at most
     * one shot per leg.
     */
    private boolean fired = false;
    public final void update() {
        // Setup runs only while flag 1074266112 is set and clears that flag first. Later updates
        // skip this block unless something sets the flag again.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            stats[0] = readParam(16399); stats[4] = readParam(16400);
            stats[5] = readParam(16408); params[0] = readParam(16402);
            params[1] = readParam(16401); params[5] = readParam(16404);
            params[4] = readParam(16403); params[6] = readParam(16405);
            params[7] = readParam(16406); params[8] = readParam(16407);
            params[9] = readParam(16409); params[10] = readParam(16410);
            params[11] = readParam(16411);
            setState(1);
            setAnim(2);
            return;
        }
        Player player = GameState.player;
        applyGravity(); moveStep(); addRootMotion();
        trackPlayer(player);
        // The state != 3 test stops a dead enemy from re-entering the death state on every update
        // while stats[0] stays at or below zero.
        if (this.state != 3 && stats[0] <= 0) {
            setState(3); setAnim(4);
        } getWorldBox(1, Actor.tmpBox); GameState.player.getWorldBox(1, Actor.tmpBox2);
        // Because && short-circuits, takeDamage is called only when the two boxes overlap. The hit
        // timer and hurt animation are set only when takeDamage returns true.
        if (GameUtil.rectsIntersect(Actor.tmpBox, Actor.tmpBox2)
                && GameState.player.takeDamage(params[6])) {
            GameState.player.hitTimer = 10; GameState.player.setAnim(FrameTables.hurtAnims[0][0]);
        } switch (this.state) {
            case 0:
                if (isTargetInRange(params[0], false)) {
                    setState(1);
                    setAnim(2);
                    return;
                }
                break;
            case 1:
                // When moveForward returns false, the enemy turns around and its shot is re-armed
                // for the new leg.
                if (!moveForward(params[5])) {
                    turn();
                    fired = false;
                    setState(1);
                    setAnim(2);
                    return;
                }
                if (isTargetInRange(params[1], false)
                        && !fired && GameUtil.randomInt(0, 100) < params[4]) {
                    fired = true;
                    setState(2);
                    setAnim(3);
                    return;
                }
                break;
            case 2:
                if (isAttackFrame()) {
                    getWorldBox(2, Actor.tmpBox);
                    // Spawns only when box 2 was obtained. The spawn point is box entries [0] and
                    // [3] scaled by 256, and the projectile faces left when getDir() is -1.
                    if (Actor.tmpBox != null) {
                        Actor.spawn(params[7],
                                    Actor.tmpBox[0] << 8, Actor.tmpBox[3] << 8,
                                    getDir() == -1);
                    }
                } if (hasFlag(1140850688)) {
                    setState(1);
                    setAnim(2);
                    return;
                }
                break;
            case 3:
                if (hasFlag(1140850688)) {
                    player.addExp(params[8]);
                    player.addMoney(params[9]);
                    Actor.spawn(params[10], posX, posY, getDir() == -1);
                    // Health is refilled and X is put back at startX, so patrol resumes from the
                    // start after the wait in state 4.
                    stats[0] = readParam(16399); posX = startX;
                    faceTarget(player); setState(4); clearFlag(-2147483640);
                    fired = false;
                    return;
                }
                break;
            case 4:
            	timer++;
                // timer is incremented before the check, so patrol resumes once it exceeds
                // params[11]. It is then zeroed for the next death.
                if (timer > params[11]) {
                    timer = 0; setFlag(-2147483640);
                    setState(1); setAnim(2);
                }
            	break;
            case 7:
                if (hasFlag(1140850688)) {
                    setState(1);
                    setAnim(2);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
