/*
 * Waits for the player to overlap its bounds. On overlap it may show a wrapped message, snap to
 * another actor's position, pause the player, and play an opening animation chosen by params[1].
 * It then moves through a timed middle state, where pressing the key bit in params[2] releases the
 * pause, and on into a closing animation. After the closing animation it deactivates. States 2 and
 * 3 share one handler that tells opening from closing by the current state.
 */
package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;

public final class ItemPickup extends BaseScreen {
    public final void update() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            // From how they are used below: params[0] is an actor slot to attach to, params[1]
            // picks one of three animation sets (0, 1 or 2), params[2] is a key bit index
            // (negative means none), and params[3] is a message index (-1 means none).
            params[0] = readParam(16400); params[1] = readParam(16399);
            params[2] = readParam(16401); params[3] = readParam(16402);
        	state = 0; return;
        }
        switch (this.state) {
            case 0: {
                Actor.getBounds(actorId, Actor.tmpBox);
                GameState.player.getWorldBox(1, Actor.tmpBox2);
                if (GameUtil.rectsIntersect(Actor.tmpBox, Actor.tmpBox2)) {
                    // The message is wrapped to width 120 in the small font. It is shown at 23, 90
                    // with width 130 and a height of one font height per wrapped line.
                    if (params[3] != -1) {
                        String pickupMessage = GameTables.pickupMessages[params[3]];
                        GameState.textLines = GameState.wrapText(pickupMessage, GameTables.smallFont, 120);
                        GameState.showDialog(GameState.textLines, 23, 90, 130, GameState.textLines.length * GameTables.smallFontHeight);
                    }
                    Actor target = null;
                    if (params[0] >= 0) {
                        // A slot value of 0 or less means no actor, so target stays null and the
                        // position is unchanged.
                        if (GameState.actorSlots[params[0]] > 0) {
                            target = GameState.actors[GameState.actorSlots[params[0]]];
                        } 
                        if (target != null) {
                            // The new position is the target's position plus its box entries 10
                            // and 11, each scaled by 256.
                            posX = target.posX + (target.box[10] << 8);
                            posY = target.posY + (target.box[11] << 8);
                        }
                    }
                    if (params[2] >= 0) {
                        Player.paused = true;
                    }
                    // A params[1] outside 0..2 matches none of these branches. The state then
                    // stays 0 and the overlap is handled again on the next update.
                    if (params[1] == 0) {
                        setState(2); setAnim(0);
                        return;
                    }
                    if (params[1] == 1) {
                        setState(2); setAnim(6);
                        return;
                    }
                    if (params[1] == 2) {
                        setState(2); setAnim(3);
                        return;
                    } 
                } break;
            } case 1: {
                // While paused, pressing key bit params[2] (for params[2] = 3 the mask is 8)
                // unpauses and halts the player, and sets timer to 36, the value passed to
                // isTimerDone. While the key is not pressed, timer is reset to 0 on each update.
                if (params[2] >= 0 && Player.paused) {
                    if (KeyInput.isPressed(1 << params[2])) {
                        Player.paused = false;
                        GameState.player.halt();
                        timer = 36;
                    } else {
                        timer = 0;
                    }
                }
                if (isTimerDone(36)) {
                    setState(3);
                    if (params[1] == 0) {
                        setAnim(2);
                        return;
                    }
                    if (params[1] == 1) {
                        setAnim(8);
                        return;
                    }
                    if (params[1] == 2) {
                        setAnim(5);
                    } 
                }
                break;
            }
            case 2:
            case 3: {
                // In state 2, the finished opening animation leads to state 1. In state 3, the
                // finished closing animation deactivates the object.
                if (hasFlag(1140850688)) {
                    if (this.state == 2) {
                        setState(1);
                        if (params[1] == 0 || params[1] == 2) {
                            setAnim(1); return;
                        }
                        if (params[1] == 1) {
                            setAnim(7);
                        }
                        break;
                    }
                    setActive(false);
                }
                break;
            }
            default:
                break;
        }
    }
}
