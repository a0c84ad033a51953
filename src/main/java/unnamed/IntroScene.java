/*
 * Sets stats[0] to 1 during setup, then switches animation 1 to animation 2 once flag 1140850688
 * is set.
 */
package unnamed;

import game.BaseScreen;

public final class IntroScene extends BaseScreen {
    public final void update() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112); stats[0] = 1; return;
        }
        if (this.animId == 1 && hasFlag(1140850688)) {
            setAnim(2);
        }
    }
}
