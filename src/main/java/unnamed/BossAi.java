package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;

public final class BossAi extends BaseScreen
{
    public final void update()
    {
        BossAi boss = this;
        boolean inRange;
        boolean result;
        int initFlag = 1074266112;
		
        if(boss.hasFlag(initFlag))
        {
            boss.clearFlag(initFlag);
            boss.stats[0] = boss.readParam(16399);
            boss.stats[4] = boss.readParam(16400);
            boss.stats[5] = boss.readParam(16407);
            boss.params[0] = boss.readParam(16401);
            boss.params[1] = boss.readParam(16402);
            boss.params[2] = boss.readParam(16403);
            boss.params[6] = boss.readParam(16404);
            boss.params[7] = boss.readParam(16405);
            boss.params[8] = boss.readParam(16406);
            boss.params[9] = boss.readParam(16408);
            boss.resetFacing();
            boss.setState(1);
            boss.setAnim(2);
            return;
        }

		++boss.timer;
        Player player = GameState.player;
        boss.applyGravity();
        boss.animate();
        boss.moveStep();
        boss.trackPlayer(player);
        
		Actor actor = boss;
        if(boss.state != 4 && actor.stats[0] <= 0)
        {
            actor.setState(4);
            actor.setAnim(3);
        }

        Actor actor1;
        Player target;
        boss.getWorldBox(1, Actor.tmpBox);
        
        GameState.player.getWorldBox(1, Actor.tmpBox2);
        result = GameUtil.rectsIntersect(Actor.tmpBox, Actor.tmpBox2);
        
        if(result)
        {
            result = GameState.player.takeDamage(boss.params[6]);
            if(result)
            {
                target = GameState.player;
                target.hitTimer = 10;
                target.setAnim(FrameTables.frameData[0][0]);
            }
        }
        
        switch(boss.state)
        {
        case 0:
            actor1 = boss;
            actor1.setState(3);
            actor1.setAnim(5);
            
			int id = boss.params[1]; 
			result = boss.isTargetInRange(id, true);
            if(result)
            {
                boss.params[5] = GameUtil.randomInt(1, 3);
                boss.setState(2);
                boss.setAnim(4);
            }
            break;

        case 1:
            result = boss.canSee(GameState.player);
            if(!result)
            {
                actor1 = boss;
                actor1.setState(3);
                actor1.setAnim(5);
                break;
            }
			
            inRange = boss.isTargetInRange(boss.params[1], true);
            if(inRange)
            {
                boss.params[5] = GameUtil.randomInt(1, 3);
                boss.setState(2);
                boss.setAnim(4);
                break;
            }
			
            boolean grounded = Actor.onGround;
            if(!grounded)
            {
                boss.setState(0);
                boss.setAnim(1);
            }
            break;

        case 2:
            result = boss.hasFlag(1140850688);
            if(result)
            {
                boss.setState(1);
                boss.setAnim(2);
                return;
            }
            break;

        case 3:
            result = boss.hasFlag(1140850688);
            if(result)
            {
                actor1 = boss;
                actor1.setState(1);
                actor1.setAnim(2);
                boss.turn();
                return;
            }
            break;

        case 4:
            result = boss.hasFlag(1140850688);
            if(result)
            {
                actor1 = boss;
                player.addExp(boss.params[7]);
                player.addMoney(boss.params[8]);
                int effect = boss.params[9];
                if(effect >= 0)
                {
                    Actor actorBounds = boss;
                    int effectX = actorBounds.posX;
                    int effectY = actorBounds.posY;
                    int direction = actorBounds.getDir();
                    result = direction == -1;
                    Actor.spawn(effect, effectX, effectY, result);
                }
                actor1.setActive(false);
                actor1.setFlag(-2147483520);
            }
            break;
			
        case 7:
            result = Actor.onGround;
            if(!result)
            {
                actor1 = boss;
                actor1.setState(0);
                actor1.setAnim(1);
                return;
            }
			
            result = boss.hasFlag(1140850688);
            if(result)
            {
                actor1 = boss;
                actor1.setState(1);
                actor1.setAnim(2);
                return;
            }

        default:
            break;
        }
    }
}
