package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;

public final class EliteEnemy extends BaseScreen
{

    public final void update()
    {
        if(isSuspended())
            return;
		
		EliteEnemy elite = this;
		int initFlag = 1074266112;
		
		if(elite.hasFlag(initFlag))
        {
            elite.clearFlag(initFlag);
            elite.stats[0] = elite.readParam(16400);
            elite.stats[4] = elite.readParam(16404);
            elite.stats[5] = elite.readParam(16407);
            elite.params[0] = elite.readParam(16401);
            elite.params[1] = elite.readParam(16402);
            elite.params[2] = elite.readParam(16403);
            elite.params[3] = elite.readParam(16405);
            elite.params[10] = elite.readParam(16399);
            elite.params[8] = elite.readParam(16408);
            elite.params[7] = elite.readParam(16406);
            elite.params[9] = elite.readParam(16409);
            elite.resetFacing();
            elite.setState(1);
            elite.setAnim(2);
            return;
        }
		
        elite.timer++;
        Player p = GameState.player;
        elite.applyGravity();
        elite.animate();
        elite.moveStep();
        elite.trackPlayer(p);
        Actor actor = elite;
		if(elite.state != 5 && actor.stats[0] <= 0)
        {
            actor.setFlag(1075838976);
            actor.setState(5);
            actor.setAnim(3);
        }
		
        Actor attacker = elite;
        elite.getWorldBox(1, Actor.tmpBox);
        GameState.player.getWorldBox(1, Actor.tmpBox2);
		if(GameUtil.rectsIntersect(Actor.tmpBox, Actor.tmpBox2) && GameState.player.takeDamage(attacker.params[3]))
        {
            GameState.player.hitTimer = 12;
            GameState.player.setAnim(FrameTables.frameData[0][0]);
        }
		
		boolean finished;
		switch(elite.state)
        {
        case 0:
            elite.setState(1);
            return;

        case 1:
            if(elite.hasFlag(1140850688))
                elite.setAnim(2);
            if(Actor.supported && !Actor.blocked)
            {
                elite.params[5]--;
                if(elite.params[5] < 0 && !elite.canSee(GameState.player))
                {
                    elite.setState(4);
                    elite.setAnim(6);
                    return;
                }
                if(elite.timer > elite.params[4])
                {
                    if(elite.isTargetInRange(elite.params[1], true) && !elite.isTargetInRange(elite.params[2], true))
                    {
                        elite.setState(3);
                        elite.setAnim(5);
                        elite.params[6] = GameUtil.randomInt(0, 1);
                    }
                    if(elite.isTargetInRange(elite.params[2], true))
                    {
                        elite.setState(2);
                        elite.setAnim(4);
                    }
                }

                elite.params[4]--;
                return;
            }
            elite.setState(4);
            elite.setAnim(6);
            elite.params[5] = GameUtil.randomInt(8, 33);
			return;
			
        case 2:
            finished = elite.hasFlag(1140850688);
            if(finished)
            {
                if(elite.params[6] > 0 && elite.canSee(GameState.player))
                {
                    elite.params[6]--;
                    elite.setState(2);
                    elite.setAnim(4);
                    return;
                }
                elite.params[4] = GameUtil.randomInt(10, 20);
                elite.timer = 0;
                elite.setState(1);
                elite.setAnim(2);
                return;
            }
			break;

        case 3:
            if(elite.isAttackFrame())
            {
                Actor shooter = elite;
                elite.getWorldBox(2, Actor.tmpBox);
                if(Actor.tmpBox != null)
                {
                    Actor.spawn(shooter.params[10], Actor.tmpBox[0] << 8, Actor.tmpBox[3] << 8, shooter.getDir() == -1);
                }
            }
            finished = elite.hasFlag(1140850688);
            if(finished)
            {
                if(elite.params[6] > 0 && elite.canSee(GameState.player))
                {
                    elite.params[6]--;
                    elite.setState(3);
                    elite.setAnim(5);
                    return;
                }
                elite.setState(1);
                elite.setAnim(2);
                elite.params[4] = GameUtil.randomInt(20, 36);
                elite.timer = 0;
                return;
            }
			break;

        case 4:
            finished = elite.hasFlag(1140850688);
            if(finished)
            {
                elite.setState(1);
                elite.setAnim(2);
                elite.turn();
                return;
            }
			break;

        case 5:
            finished = elite.hasFlag(1140850688);
            if(finished)
            {
                p.addExp(elite.params[7]);
                p.addMoney(elite.params[8]);
                Actor.spawn(elite.params[9], elite.posX, elite.posY, elite.getDir() == -1);
                elite.setActive(false);
                elite.setFlag(-2147483520);
            }
            break;

        case 7:
            finished = elite.hasFlag(1140850688);
            if(finished)
            {
                elite.setState(1);
                elite.setAnim(2);
                return;
            }
            break;

        default:
            break;
        }
    }
}
