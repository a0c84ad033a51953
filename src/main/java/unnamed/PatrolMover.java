/*
 * Moves a platform back and forth on one axis between limits params[4] and params[5]. Setup
 * derives these from the start position, distance params[2] and mode params[3]: modes 0 and 1 move
 * on Y, modes 2 and 3 on X. State 0 pauses, then launches at speed params[1] in direction
 * params[6]. State 1 moves until a limit is reached, clamps to it, reverses and pauses again.
 * While the player's contact role is this platform, the player is kept level with its top and
 * pushed along with it.
 */
package unnamed;

import game.BaseScreen;
import game.GameState;

public final class PatrolMover extends BaseScreen {
    public final void update() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            params[0] = readParam(16399); params[1] = readParam(16400);
            params[2] = readParam(16401); params[3] = readParam(16402);
            // Example for mode 0, with startY >> 8 = 100 and params[2] = 40: the direction is -1,
            // params[4] = 100 and params[5] = 60. The platform first heads toward 60, then back to
            // 100.
            if (params[3] == 0) {
                params[6] = -1; params[4] = startY >> 8;
                params[5] = (startY >> 8) + params[2] * params[6];
            } else if (params[3] == 1) {
                params[6] = 1; params[5] = startY >> 8;
                params[4] = (startY >> 8) + params[2] * params[6];
            } else if (params[3] == 2) {
                params[6] = -1; params[4] = startX >> 8;
                params[5] = (startX >> 8) + params[2] * params[6];
            } else if (params[3] == 3) {
                params[6] = 1; params[5] = startX >> 8;
                params[4] = (startX >> 8) + params[2] * params[6];
            }
            setState(0);
            return;
        }
        GameState.player.onContact(this);
        timer += getDelta();
        switch (this.state) {
            case 0: {
                // timer grows by getDelta() on each update and is compared with 10 * getDelta(),
                // so the pause is counted in updates.
                if (timer > (10 * getDelta())) {
                    setState(1);
                    if (params[3] == 1 || params[3] == 0) {
                        // Math.abs means the sign of params[1] has no effect. Direction comes only
                        // from params[6].
                        velY = (Math.abs(params[1]) * params[6]) << 8;
                    } else {
                        velX = (Math.abs(params[1]) * params[6]) << 8;
                    }
                }
                break;
            }
            case 1: {
                updateBounce();
                // Moving in the positive direction, the platform stops at params[4]; moving
                // negatively, at params[5]. Any overshoot is clamped to the limit before
                // reversing.
                if (params[6] == 1) {
                    if (params[3] == 1 || params[3] == 0) {
                        if (posY >= (params[4] << 8)) {
                            posY = params[4] << 8;
                            params[6] = -params[6];
                            setState(0);
                        }
                    } else {
                        if (posX >= (params[4] << 8)) {
                            posX = params[4] << 8;
                            params[6] = -params[6];
                            setState(0);
                        }
                    }
                } else {
                    if (params[3] == 1 || params[3] == 0) {
                        if (posY <= (params[5] << 8)) {
                            posY = params[5] << 8;
                            params[6] = -params[6];
                            setState(0);
                        }
                    } else {
                        if (posX <= (params[5] << 8)) {
                            posX = params[5] << 8;
                            params[6] = -params[6];
                            setState(0);
                        }
                    }
                } break;
            }
            default:
                break;
        }
        if (GameState.player.contactRole != null && GameState.player.contactRole == this) {
            // Player Y is set from the platform's Y plus its box entry 1 scaled by 256 on every
            // update, so the player follows vertical moves.
            GameState.player.posY = posY + (box[1] << 8);
            if (params[3] == 2 || params[3] == 3) {
                GameState.player.pushX = velX;
            }
            // The push is zeroed during the pause, so the player is not carried while the platform
            // waits.
            if (state == 0) {
                GameState.player.pushX = 0;
            }
        }
    }
}
