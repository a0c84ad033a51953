package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;

public final class RegionLeaveTrigger extends BaseScreen {
    public final void update() {
        if (checkEvent(1074266112)) {
            clearEvent(1074266112);
            vars[4] = readParam(16399);
            if (checkEvent(-2147483640)) {
                setState(0);
                setNextState(0);
            }
        }
        Player player = GameState.player;
        moveStep();
        switch (this.state) {
            case 0: {
                trackPlayer(player);
                if (!isInRange(player)) {
                    // stays idle while inside the view bounds (margin 10) and neither global flag is set
                    if (posX >= GameState.viewBounds[0] - 10 << 8 && posX <= GameState.viewBounds[2] + 10 << 8
                            && posY >= GameState.viewBounds[1] - 10 << 8 && posY <= GameState.viewBounds[3] + 10 << 8
                            && !Actor.actionPressed && !Actor.arrived) {
                        break;
                    }
                }
                setState(1);
                setNextState(1);
                return;
            }
            case 1: {
                trackPlayer(player);
                if (checkEvent(1140850688)) {
                    setActive(false);
                }
                break;
            }
            default:
                break;
        }
    }

}
