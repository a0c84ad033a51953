package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;

public final class ChaserEnemy extends BaseScreen
{
    public final void update()
    {
        ChaserEnemy chaser = this;
        int initFlag;
		
        if(chaser.hasFlag(initFlag = 1074266112))
        {
            chaser.stats[0] = chaser.readParam(16400);
            chaser.params[2] = chaser.readParam(16401);
            chaser.params[3] = chaser.readParam(16402);
            chaser.stats[4] = chaser.readParam(16399);
            chaser.stats[5] = chaser.readParam(16404);
            chaser.params[4] = chaser.readParam(16403);
            chaser.params[5] = chaser.readParam(16406);
            chaser.params[6] = chaser.readParam(16405);
			
            if(chaser.animId == 1)
            {
                chaser.setState(0);
                chaser.setAnim(1);
            } 
            else
            {
                chaser.setState(2);
                chaser.setAnim(3);
                chaser.resetFacing();
            }
			
            chaser.clearFlag(initFlag);
        } 
        else
        {
            Player player = GameState.player;
            chaser.animate();
            chaser.applyGravity();
            chaser.moveStep();
            chaser.trackPlayer(player);
			
            Actor actor = chaser;
            if(chaser.state != 9 && actor.stats[0] <= 0)
            {
                actor.setState(9);
                actor.setAnim(8);
            }
			
			boolean check;
			
			int direction;
            switch(chaser.state)
            {
            case 0:
                chaser.faceTarget(player);
                if(chaser.timer++ > 20)
                {
                    chaser.setState(1);
                    chaser.setAnim(2);
                    chaser.timer = 0;
                }
                return;

            case 1:
                chaser.faceTarget(player);
                if((Math.abs(player.posX - chaser.posX) < 25600 && Math.abs(player.posY - chaser.posY) < 25600 && chaser.timer++ > 20) || !Actor.supported)
                {
                    chaser.setState(4);
                    chaser.setAnim(7);
                    chaser.timer = 0;
                    break;
                }
				
                check = chaser.moveForward(chaser.params[2]);
                if(!check)
                {
                    Actor actor1 = chaser;
                    actor1.turn();
                }
                break;

            case 2:
                if(!Actor.onGround)
                {
                    chaser.setState(4);
                    chaser.setAnim(7);
                }
                if(chaser.timer++ > 10)
                {
                    chaser.faceTarget(player);
                    chaser.timer = 0;
                    check = GameUtil.randomInt(0, 100) > 80;
                    if(check)
                    {
                        chaser.setState(5);
                        chaser.setAnim(5);
                    } else
                    {
                        chaser.setState(3);
                        chaser.setAnim(4);
                    }
                }
                break;

            case 3:
                if(!Actor.onGround)
                {
                    chaser.setState(4);
                    chaser.setAnim(7);
                }
                check = chaser.isTargetInRange(chaser.params[3], false);
                if(check)
                {
                    chaser.setState(8);
                    chaser.setAnim(4);
                } else
                {
                    Actor actor3 = chaser;
                    boolean canMove = actor3.moveForward(actor3.params[2]);
                    if(!canMove || Actor.blocked)
                    {
                        Actor actor2 = chaser;
                        actor2.turn();
                        actor2.setState(2);
                        actor2.setAnim(3);
                    }
                }
                break;

            case 4:
                boolean landed = Actor.onGround;
                if(landed)
                {
                    chaser.setState(2);
                    chaser.setAnim(3);
                }
                break;

            case 5:
                if(chaser.velY >= 0)
                {
                    chaser.setState(6);
                    chaser.setAnim(6);
                }
                if(Actor.supported)
                {
                    chaser.setState(0);
                    chaser.setAnim(1);
                }
                break;

            case 6:
                check = Actor.onGround;
                if(check)
                {
                    chaser.setState(2);
                    chaser.setAnim(3);
                }
                break;

            case 7:
                chaser.setState(1);
                chaser.setAnim(2);
                break;

            case 8:
                check = Actor.onGround;
                if(!check)
                {
                    chaser.setState(4);
                    chaser.setAnim(7);
                }
                chaser.faceTarget(player);
                if(chaser.timer++ > 30 || Actor.blocked)
                {
                    chaser.setState(5);
                    chaser.setAnim(5);
                    chaser.timer = 0;
                }
                break;

            case 9:
                if(chaser.hasFlag(1140850688))
                {
                    player.addExp(chaser.params[4]);
                    player.addMoney(chaser.params[5]);
                    direction = chaser.getDir();
                    boolean flipped = direction == -1;
                    Actor.spawn(chaser.params[6], chaser.posX, chaser.posY, flipped);
                    Actor actor5 = chaser;
                    actor5.setActive(false);
                    actor5.setFlag(-2147483520);
                }
                break;
            }
        }
    }
}
