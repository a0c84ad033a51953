package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;

public final class IdleEnemy extends BaseScreen
{
    public final void update()
    {
		Actor actor = this;
        // set until the first update has run
        int initFlag = 1074266112;
		
		if(hasFlag(initFlag))
        {
            actor.clearFlag(initFlag);
            return;
        }
		
        if(actor.animId == 0 && actor.touches(GameState.player))
        {
			GameState.beginEvent();
            GameState.setMode(GameState.nextMode);
            actor.setAnim(1);
            GameState.endEvent();
        }
    }
}
