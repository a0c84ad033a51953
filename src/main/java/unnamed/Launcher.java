/*
 * Waits until the player's box 2 overlaps its own box 1, then advances to the next animation.
 * Either of two flags also forces it on, skipping that step. Once flag 1140850688 is set, it
 * deactivates and spawns params[1] actors of type params[0] at its position. Each spawned actor
 * faces -1 if it has flag -2147483647, otherwise 1.
 */
package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;

public final class Launcher extends BaseScreen {
	/**
	 * Starts as the animation id at setup and is incremented on trigger, so animation N is
	 * followed by N+1.
	 */
	private int currentAnim = 0;
    public final void update() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            stats[0] = readParam(16399); currentAnim = this.animId;
            params[0] = readParam(16400); params[1] = readParam(16401);
            setState(0);	return;
        }
        applyGravity(); moveStep();
        // Either flag forces state 1 on every update, which skips the overlap test and the
        // animation step.
        if (hasFlag(1074790400) || hasFlag(1082130432)) {
            setState(1);
        }
        switch (this.state) {
            case 0: {
                GameState.player.getWorldBox(2, Actor.tmpBox);
                getWorldBox(1, Actor.tmpBox2);
                if (GameUtil.rectsIntersect(Actor.tmpBox, Actor.tmpBox2)) {
                    setState(1); setFlag(1075838976);
                    currentAnim++; setAnim(currentAnim);
                }
                break;
            }
            case 1: {
                if (hasFlag(1140850688)) {
                    setActive(false);
                    // params[0] of -1 spawns nothing. With params[0] = 5 and params[1] = 3, three
                    // actors of type 5 are spawned.
                    if (params[0] != -1) {
                        for (int i = 0; i < params[1]; i++) {
                            if (params[0] >= 0) {
                                Actor spawned;
                                if ((spawned = Actor.spawn(params[0], this.posX, this.posY, false)).hasFlag(-2147483647)) {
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
