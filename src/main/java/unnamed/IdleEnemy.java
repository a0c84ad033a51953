/*
 * Actor that skips its first update and later, whenever animId is 0 and it touches the player,
 * switches GameState to nextMode and sets animation 1, with both steps between beginEvent and
 * endEvent.
 */
package unnamed;

import game.BaseScreen;
import game.GameState;

public final class IdleEnemy extends BaseScreen
{
    public final void update()
    {
        // set until the first update has run
        int initFlag = 1074266112;
		
		if(hasFlag(initFlag))
        {
            clearFlag(initFlag);
            return;
        }
		
        if(animId == 0 && touches(GameState.player))
        {
			GameState.beginEvent();
            GameState.setMode(GameState.nextMode);
            setAnim(1);
            GameState.endEvent();
        }
    }
}
