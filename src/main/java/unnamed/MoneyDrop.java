package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;

import java.util.Random;

public final class MoneyDrop extends BaseScreen {
    public final void update() {
        if (checkEvent(1074266112)) {
            clearEvent(1074266112);
            setState(0); velX = ((new Random().nextInt() % 5) << 8); velY = -GameUtil.randomInt(5, 10) << 8;
            moveSpeed = 512; params[0] = readParam(16399);
            return;
        }
        Player player = GameState.player;
        moveStep(); if (Actor.arrived) {
            velX = 0;
        }
        if (touches(player)) {
            GameState.player.addMp(params[0]);
            for (int i = 0; i < GameState.messages.length; i++) {
                if (GameState.messages[i] == null) {
                    GameState.messages[i] = new StringBuffer("\u91d1\u94b1").append(params[0]).toString();
                    break;
                }
            }
            setActive(false);
            setFlag(-2147483520);
            return;
        }
    }
}
