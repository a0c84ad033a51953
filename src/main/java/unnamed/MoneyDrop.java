/*
 * Starts with a random sideways speed and an upward throw under vertical acceleration 512, and
 * stops sliding once on the ground. On touching the player it adds params[0] money, posts a popup
 * and deactivates.
 */
package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;

import java.util.Random;

public final class MoneyDrop extends BaseScreen {
    public final void update() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            // Java's % keeps the dividend's sign, so nextInt() % 5 lies in -4..4 and velX in
            // -1024..1024. velY is the negated randomInt(5, 10) roll times 256.
            setState(0); velX = ((new Random().nextInt() % 5) << 8); velY = -GameUtil.randomInt(5, 10) << 8;
            accelY = 512; params[0] = readParam(16399);
            return;
        }
        Player player = GameState.player;
        moveStep(); if (Actor.onGround) {
            velX = 0;
        }
        if (touches(player)) {
            GameState.player.addMoney(params[0]);
            // Uses the first empty popup slot. If every slot is full, no text appears, but the
            // money was already added.
            for (int i = 0; i < GameState.popupTexts.length; i++) {
                if (GameState.popupTexts[i] == null) {
                    // The popup text is a fixed prefix followed by the amount.
                    GameState.popupTexts[i] = new StringBuffer("\u91d1\u94b1").append(params[0]).toString();
                    break;
                }
            }
            setActive(false);
            setFlag(-2147483520);
            return;
        }
    }
}
