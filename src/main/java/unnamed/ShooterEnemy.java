/*
 * Actor cycling through three states. State 0 counts params[0] updates down. State 1 waits for
 * flag 1140850688, then sets flag 1107296256 and resets posY to startY. State 2 damages the
 * overlapping player by params[1] on every update, and after params[2] occurrences of flag
 * 1140850688 it clears flag 1107296256 and returns to state 0.
 */
package unnamed;

import game.BaseScreen;
import game.GameState;

public final class ShooterEnemy extends BaseScreen
{
    public final void update()
    {
		int initFlag;
		if(hasFlag(initFlag = 1074266112))
        {
            clearFlag(initFlag);
            setState(0);
            params[0] = readParam(16399);
            params[1] = readParam(16400);
            params[2] = readParam(16401);
            return;
        }
		
        switch(state)
        {
		case 0:
            params[0]--;
            if(params[0] <= 0)
            {
                // The counter is reloaded from the same parameter it was loaded from at setup, so
                // every cycle waits the same length.
                params[0] = readParam(16399);
                setState(1);
                setAnim(++animId);
            }
            break;

        case 1:
            if(hasFlag(1140850688))
            {
                setFlag(1107296256);
                setState(2);
                setAnim(++animId);
                posY = startY;
            }
            break;

        case 2:
        	trackPlayer(GameState.player);
            if(overlaps(GameState.player))
            {
                GameState.player.takeDamage(params[1]);
            }
            if(hasFlag(1140850688))
            {
                params[2]--;
                if(params[2] <= 0)
                {
                    params[2] = readParam(16401);
                    setState(0);
                    // animId rises by one in each of the first two states and drops by two here,
                    // so each cycle ends on the animation it started with.
                    setAnim(animId -= 2);
                    clearFlag(1107296256);
                }
            }
            break;
        }
    }
}
