/*
 * Scatters from its spawn point with a random offset and speed, slowing on X. Once that speed is 3
 * or less after shifting down by 8, it stops. It then steers toward the player at fixed speeds and
 * deactivates on touch.
 */
package unnamed;

import game.BaseScreen;
import game.GameState;

import java.util.Random;

public final class WanderChase extends BaseScreen {
    public final void update() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            // nextInt() % 10 lies in -9..9. Y changes by -20 minus a randomInt(1, 10) roll, and
            // both offsets are scaled by 256.
            posX += (new Random().nextInt() % 10) << 8;
            posY += (-20 - GameUtil.randomInt(1, 10)) << 8;
            velX = (GameUtil.randomInt(0, 10)) << 8;
            velY = (GameUtil.randomInt(0, 10)) << 8;

            // accelX always has the opposite sign to velX, so the X speed shrinks toward the state
            // 0 threshold. A zero speed gets no acceleration.
            accelX = velX == 0 ? 0 : (velX > 0 ? -GameUtil.randomInt(1, 3) << 8 : (GameUtil.randomInt(1, 3) << 8));
            setState(0);
            return;
        }
        moveStep();
        switch (this.state) {
            case 0: {
                if (Math.abs(velX >> 8) <= 3) {
                    velX = 0; velY = 0;
                    setState(1);
                    return;
                }
                break;
            }
            case 1: {
                // Fixed chase speeds of 1536 (6 << 8) on X and 1024 (4 << 8) on Y, signed toward
                // the player's position.
                velX = ((posX - GameState.player.posX) >= 0) ? -1536 : 1536;
                velY = ((posY - GameState.player.posY) >= 0) ? -1024 : 1024;
                if (touches(GameState.player)) {
                    setActive(false);
                } break;
            }
            default:
                break;
        }
    }
}
