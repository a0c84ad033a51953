/*
 * Runs one frame of an actor's behaviour. When flag 1074266112 is set, it reloads its stats and
 * params from stored values and returns to idle. Otherwise it moves under gravity and root motion
 * and hurts the player when their boxes overlap. It then advances a state machine: idle state 0
 * waits, charges via state 2 into moving state 1, and returns through state 3, while state 4 pays
 * out rewards and respawns. States 2, 3, 4 and 7 each wait for flag 1140850688 before moving on.
 */
package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;

public final class MainScreen extends BaseScreen {
    public final void update() {
        // The reset branch returns before movement and collision, so a reset frame neither moves
        // the actor nor damages the player.
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            // Reload the stored values and go back to the idle mode
            stats[0] = readParam(16399);
            stats[4] = readParam(16400);
            stats[5] = readParam(16406);
            params[0] = readParam(16401);
            params[1] = readParam(16402);
            params[4] = readParam(16403);
            params[5] = readParam(16405);
            params[6] = readParam(16407);
            params[7] = readParam(16408);
            params[3] = readParam(16404);
            facePlayer();
            setState(0);
            setAnim(2);
            return;
        }

        Player player = GameState.player;
        applyGravity();
        addRootMotion();
        moveStep();

        getWorldBox(1, Actor.tmpBox);
        GameState.player.getWorldBox(1, Actor.tmpBox2);
        // Short-circuit order means takeDamage is only tried on overlap, and the hit timer and
        // hurt animation are set only when it returns true.
        if (GameUtil.rectsIntersect(Actor.tmpBox, Actor.tmpBox2) && GameState.player.takeDamage(params[4])) {
            GameState.player.hitTimer = 12;
            GameState.player.setAnim(FrameTables.hurtAnims[0][0]);
        }

        // Out of values: switch to mode 4 unless already there
        if (state != 4 && stats[0] <= 0) {
            setState(4);
            setAnim(3);
        }

        switch(state) {
            case 0:
                // With params[3] = 30, the check first runs when timer reaches 31; timer then
                // restarts at 0.
                timer++;
                if (timer > params[3]) {
                    timer = 0;
                    if (isTargetInRange(params[1], true)) {
                        setState(2);
                        setAnim(4);
                        return;
                    }
                    if (!canSee(GameState.player)) {
                        setState(0);
                        setAnim(2);
                        turn();
                        return;
                    }
                }
                // Runs on every idle frame that does not leave the method through a state change.
                --params[2];
                return;

            case 1:
                // The charge continues only while all three conditions hold; any failure stops it
                // in state 3.
                if (moveForward(params[0]) && Actor.groundAhead && !Actor.blocked) {
                    return;
                }
                setState(3);
                setAnim(5);
                return;

            case 2:
                if (hasFlag(1140850688)) {
                    setState(1);
                    setAnim(1);
                    return;
                }
                return;

            case 3:
                if (hasFlag(1140850688)) {
                    // The actor snaps straight back to startX instead of walking there.
                    posX = startX;
                    setState(0);
                    setAnim(2);
                    params[2] = GameUtil.randomInt(30, 40);
                    timer = 0;
                    return;
                }
                return;

            case 7:
                if (hasFlag(1140850688)) {
                    setState(1);
                    setAnim(1);
                    return;
                }
                return;

            case 4:
                if (hasFlag(1140850688)) {
                    // Rewards are given once, because this same branch moves the actor to state 0.
                    player.addExp(params[5]);
                    player.addMoney(params[6]);
                    if (params[7] >= 0) {
                        Actor.spawn(params[7], posX, posY, getDir() == -1);
                    }
                    // Only stats[0] is restored here, unlike the reset branch, which reloads all
                    // values.
                    stats[0] = readParam(16399);
                    posX = startX;
                    params[2] = GameUtil.randomInt(30, 40);
                    timer = 0;
                    setState(0);
                    setAnim(2);
                    return;
                }
                return;

            default:
                return;
        }
    }
}
