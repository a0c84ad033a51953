/*
 * Follows the player in state 0. It switches to animation 1 when it touches the player, leaves the
 * view bounds widened by 10, or when Actor.blocked or Actor.onGround is set. In state 1 it
 * deactivates once flag 1140850688 is set. Setup stores a parameter in stats[4] and resets state
 * and animation only if flag -2147483640 is set. The update then continues without returning.
 */
package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;

public final class RegionLeaveTrigger extends BaseScreen {
    public final void update() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            stats[4] = readParam(16399);
            if (hasFlag(-2147483640)) {
                setState(0);
                setAnim(0);
            }
        }
        Player player = GameState.player;
        moveStep();
        switch (this.state) {
            case 0: {
                trackPlayer(player);
                if (!touches(player)) {
                    // stays idle while inside the view bounds (margin 10) and neither global flag is set
                    if (posX >= GameState.viewBounds[0] - 10 << 8 && posX <= GameState.viewBounds[2] + 10 << 8
                            && posY >= GameState.viewBounds[1] - 10 << 8 && posY <= GameState.viewBounds[3] + 10 << 8
                            && !Actor.blocked && !Actor.onGround) {
                        break;
                    }
                }
                setState(1);
                setAnim(1);
                return;
            }
            case 1: {
                trackPlayer(player);
                if (hasFlag(1140850688)) {
                    setActive(false);
                }
                break;
            }
            default:
                break;
        }
    }

}
