package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;

public final class MainScreen extends BaseScreen {
    public final void update() {
        if (isKeyPressed(1074266112)) {
            consumeKey(1074266112);
            // Reload the stored values and go back to the idle mode
            values[0] = loadValue(16399);
            values[4] = loadValue(16400);
            values[5] = loadValue(16406);
            counters[0] = loadValue(16401);
            counters[1] = loadValue(16402);
            counters[4] = loadValue(16403);
            counters[5] = loadValue(16405);
            counters[6] = loadValue(16407);
            counters[7] = loadValue(16408);
            counters[3] = loadValue(16404);
            initFonts();
            setMode(0);
            setNextMode(2);
            return;
        }

        Player player = GameState.player;
        initMenu();
        initLayout();
        initButtons();

        selectOption(1, Actor.ownArea);
        GameState.player.setLevel(1, Actor.targetArea);
        if (GameUtil.allTrue(Actor.ownArea, Actor.targetArea) && GameState.player.setFollowTarget(counters[4])) {
            GameState.player.frameTimer = 12;
            GameState.player.setFrame(FrameTables.frameData[0][0]);
        }

        // Out of values: switch to mode 4 unless already there
        if (state != 4 && values[0] <= 0) {
            setMode(4);
            setNextMode(3);
        }

        switch(state) {
            case 0:
                timer++;
                if (timer > counters[3]) {
                    timer = 0;
                    if (tryOpen(counters[1], true)) {
                        setMode(2);
                        setNextMode(4);
                        return;
                    }
                    if (!isPlayerReady(GameState.player)) {
                        setMode(0);
                        setNextMode(2);
                        resetCursor();
                        return;
                    }
                }
                --counters[2];
                return;

            case 1:
                if (checkFlag(counters[0]) && Actor.actionReady && !Actor.actionBlocked) {
                    return;
                }
                setMode(3);
                setNextMode(5);
                return;

            case 2:
                if (isKeyPressed(1140850688)) {
                    setMode(1);
                    setNextMode(1);
                    return;
                }
                return;

            case 3:
                if (isKeyPressed(1140850688)) {
                    spawnX = startX;
                    setMode(0);
                    setNextMode(2);
                    counters[2] = GameUtil.randomInt(30, 40);
                    timer = 0;
                    return;
                }
                return;

            case 7:
                if (isKeyPressed(1140850688)) {
                    setMode(1);
                    setNextMode(1);
                    return;
                }
                return;

            case 4:
                if (isKeyPressed(1140850688)) {
                    player.addExp(counters[5]);
                    player.addHp(counters[6]);
                    if (counters[7] >= 0) {
                        Actor.spawnItem(counters[7], spawnX, startY, getSelection() == -1);
                    }
                    values[0] = loadValue(16399);
                    spawnX = startX;
                    counters[2] = GameUtil.randomInt(30, 40);
                    timer = 0;
                    setMode(0);
                    setNextMode(2);
                    return;
                }
                return;

            default:
                return;
        }
    }
}
