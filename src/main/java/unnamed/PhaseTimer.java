package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;
import game.TileMap;

public final class PhaseTimer extends BaseScreen {
    public final void update() {
        if (checkEvent(1074266112)) {
            clearEvent(1074266112);
            params[0] = readParam(16399); params[1] = readParam(16400);
            setRect(1, Actor.rectB);
            TileMap.setTileRect(Actor.rectB, 10, true);
            setState(0); return;
        }
        Player player = GameState.player;
        switch (this.state) {
            case 0: {
                if (sees(player)) {
                    timer += getDelta();
                    if (timer > (params[0] * getDelta())) {
                        setState(1);
                        setNextState(1);
                        return;
                    }
                } break;
            }
            case 1: {
                timer += getDelta();
                if (timer > (10 * getDelta())) {
                    setRect(1, Actor.rectB);
                    TileMap.setTileRect(Actor.rectB, -1, false);
                    setState(2);
                    setNextState(2);
                    return;
                }
                break;
            }
            case 2: {
                timer += getDelta(); moveStep();
                if (timer > (params[1] * getDelta())) {
                    setState(0); setNextState(0);
                    moveTo(startX >> 8, startY >> 8);
                    setRect(1, Actor.rectB);
                    TileMap.setTileRect(Actor.rectB, 10, true);
                }
                break;
            }
            default:
                break;
        }
    }
}
