package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;

public final class Launcher extends BaseScreen {
	private int shotCount = 0;
    public final void update() {
        if (checkEvent(1074266112)) {
            clearEvent(1074266112);
            vars[0] = readParam(16399); shotCount = this.stateCount;
            params[0] = readParam(16400); params[1] = readParam(16401);
            setState(0);	return;
        }
        updatePhysics(); moveStep();
        if (checkEvent(1074790400) || checkEvent(1082130432)) {
            setState(1);
        }
        switch (this.state) {
            case 0: {
                GameState.player.setRect(2, Actor.rectA);
                setRect(1, Actor.rectB);
                if (GameUtil.rectsIntersect(Actor.rectA, Actor.rectB)) {
                    setState(1); setFlag(1075838976);
                    shotCount++; setNextState(shotCount);
                }
                break;
            }
            case 1: {
                if (checkEvent(1140850688)) {
                    setActive(false);
                    if (params[0] != -1) {
                        for (int i = 0; i < params[1]; i++) {
                            if (params[0] >= 0) {
                                Actor spawned;
                                if ((spawned = Actor.spawn(params[0], this.posX, this.posY, false)).checkEvent(-2147483647)) {
                                    spawned.setDirection(-1);
                                } else {
                                    spawned.setDirection(1);
                                }
                            }
                        }
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
