package unnamed;

import game.BaseScreen;
import game.GameState;

public final class TimedTrigger extends BaseScreen {
    public final void update() {
        boolean seen = sees(GameState.player);
        if (stateCount == 1) {
            GameState.playSound(7);
            setActive(false);
            return;
        }
        if (checkEvent(1140850688) && checkEvent(-2147483640)) {
            timer += getDelta(); clearEvent(1140850688);
        }
        if (seen) {
            setFlag(-2147483640); return;
        } clearEvent(-2147483640);
    }
}
