package unnamed;

import game.BaseScreen;
import game.GameState;

public final class ShooterEnemy extends BaseScreen
{
    public final void update()
    {
        ShooterEnemy shooter = this;
		int flag;
		if(shooter.hasFlag(flag = 1074266112))
        {
            shooter.clearFlag(flag);
            shooter.setState(0);
            shooter.params[0] = shooter.readParam(16399);
            shooter.params[1] = shooter.readParam(16400);
            shooter.params[2] = shooter.readParam(16401);
            return;
        }
		
		boolean result;
		
        switch(shooter.state)
        {
		case 0:
            shooter.params[0]--;
            if(shooter.params[0] <= 0)
            {
                shooter.params[0] = shooter.readParam(16399);
                shooter.setState(1);
                shooter.setAnim(++shooter.animId);
            }
            break;

        case 1:
            result = shooter.hasFlag(flag = 1140850688);
            if(result)
            {
                shooter.setFlag(1107296256);
                shooter.setState(2);
                shooter.setAnim(++shooter.animId);
                shooter.posY = shooter.startY;
            }
            break;

        case 2:
        	shooter.trackPlayer(GameState.player);
            result = shooter.overlaps(GameState.player);
            if(result)
            {
                GameState.player.takeDamage(shooter.params[1]);
            }
            result = shooter.hasFlag(flag = 1140850688);
            if(result)
            {
                shooter.params[2]--;
                if(shooter.params[2] <= 0)
                {
                    shooter.params[2] = shooter.readParam(16401);
                    shooter.setState(0);
                    shooter.setAnim(shooter.animId -= 2);
                    shooter.clearFlag(1107296256);
                }
            }
            break;
        }
    }
}
