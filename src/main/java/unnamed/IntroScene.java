package unnamed;

import game.BaseScreen;

public final class IntroScene extends BaseScreen {
    public final void update() {
        if (checkEvent(1074266112)) {
            clearEvent(1074266112); vars[0] = 1; return;
        }
        if (this.stateCount == 1 && checkEvent(1140850688)) {
            setNextState(2);
        }
    }
}
