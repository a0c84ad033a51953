/*
 * Each update it mirrors whether the player touches it into flag -2147483640. When both that flag
 * and 1140850688 are set, it adds getDelta() to timer and clears 1140850688. Once animId is 1, it
 * plays sound 7 and deactivates.
 */
package unnamed;

import game.BaseScreen;
import game.GameState;

public final class TimedTrigger extends BaseScreen {
    public final void update() {
        boolean seen = touches(GameState.player);
        if (animId == 1) {
            GameState.playSound(7);
            setActive(false);
            return;
        }
        if (hasFlag(1140850688) && hasFlag(-2147483640)) {
            timer += getDelta(); clearFlag(1140850688);
        }
        if (seen) {
            setFlag(-2147483640); return;
        } clearFlag(-2147483640);
    }
}
