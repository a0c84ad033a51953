/*
 * Cycles a block between having tile value 10 set under its box and having those tiles cleared to
 * -1. State 0 counts delta only while the player touches the block and moves on after params[0]
 * steps. State 1 clears the tiles after 10 more steps. State 2 moves the block and, after
 * params[1] steps, puts it back at its start and marks the tiles again.
 */
package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;
import game.TileMap;

public final class PhaseTimer extends BaseScreen {
    public final void update() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            params[0] = readParam(16399); params[1] = readParam(16400);
            getWorldBox(1, Actor.tmpBox2);
            // Marks the tiles under world box 1. The same box is marked again after the block
            // returns, so the marked tiles match the restored position.
            TileMap.setTileRect(Actor.tmpBox2, 10, true);
            setState(0); return;
        }
        Player player = GameState.player;
        switch (this.state) {
            case 0: {
                if (touches(player)) {
                    // The timer advances only while the player is touching. Stepping off does not
                    // reset it here.
                    timer += getDelta();
                    if (timer > (params[0] * getDelta())) {
                        setState(1);
                        setAnim(1);
                        return;
                    }
                } break;
            }
            case 1: {
                timer += getDelta();
                if (timer > (10 * getDelta())) {
                    getWorldBox(1, Actor.tmpBox2);
                    TileMap.setTileRect(Actor.tmpBox2, -1, false);
                    setState(2);
                    setAnim(2);
                    return;
                }
                break;
            }
            case 2: {
                timer += getDelta(); moveStep();
                if (timer > (params[1] * getDelta())) {
                    setState(0); setAnim(0);
                    // startX and startY are shifted down by 8 before being passed to setPosition.
                    setPosition(startX >> 8, startY >> 8);
                    getWorldBox(1, Actor.tmpBox2);
                    TileMap.setTileRect(Actor.tmpBox2, 10, true);
                }
                break;
            }
            default:
                break;
        }
    }
}
