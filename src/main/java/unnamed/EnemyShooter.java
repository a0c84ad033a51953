package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;

public final class EnemyShooter extends BaseScreen {
    private boolean fired = false;
    public final void update() {
        if (checkEvent(1074266112)) {
            clearEvent(1074266112);
            vars[0] = readParam(16399); vars[4] = readParam(16400);
            vars[5] = readParam(16408); params[0] = readParam(16402);
            params[1] = readParam(16401); params[5] = readParam(16404);
            params[4] = readParam(16403); params[6] = readParam(16405);
            params[7] = readParam(16406); params[8] = readParam(16407);
            params[9] = readParam(16409); params[10] = readParam(16410);
            params[11] = readParam(16411);
            setState(1);
            setNextState(2);
            return;
        }
        Player player = GameState.player;
        updatePhysics(); moveStep(); checkBounds();
        trackPlayer(player);
        if (this.state != 3 && vars[0] <= 0) {
            setState(3); setNextState(4);
        } setRect(1, Actor.rectA); GameState.player.setRect(1, Actor.rectB);
        if (GameUtil.rectsIntersect(Actor.rectA, Actor.rectB)
                && GameState.player.checkHit(params[6])) {
            GameState.player.attackTimer = 10; GameState.player.setNextState(FrameTables.frameData[0][0]);
        } switch (this.state) {
            case 0:
                if (checkKey(params[0], false)) {
                    setState(1);
                    setNextState(2);
                    return;
                }
                break;
            case 1:
                if (!isReady(params[5])) {
                    resetCycle();
                    fired = false;
                    setState(1);
                    setNextState(2);
                    return;
                }
                if (checkKey(params[1], false)
                        && !fired && GameUtil.randomInt(0, 100) < params[4]) {
                    fired = true;
                    setState(2);
                    setNextState(3);
                    return;
                }
                break;
            case 2:
                if (isLoopDone()) {
                    setRect(2, Actor.rectA);
                    if (Actor.rectA != null) {
                        Actor.spawn(params[7],
                                    Actor.rectA[0] << 8, Actor.rectA[3] << 8,
                                    getHitIndex() == -1);
                    }
                } if (checkEvent(1140850688)) {
                    setState(1);
                    setNextState(2);
                    return;
                }
                break;
            case 3:
                if (checkEvent(1140850688)) {
                    player.addExp(params[8]);
                    player.addHp(params[9]);
                    Actor.spawn(params[10], posX, posY, getHitIndex() == -1);
                    vars[0] = readParam(16399); posX = startX;
                    setTarget(player); setState(4); clearEvent(-2147483640);
                    fired = false;
                    return;
                }
                break;
            case 4:
            	timer++;
                if (timer > params[11]) {
                    timer = 0; setFlag(-2147483640);
                    setState(1); setNextState(2);
                }
            	break;
            case 7:
                if (checkEvent(1140850688)) {
                    setState(1);
                    setNextState(2);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
