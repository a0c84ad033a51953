/*
 * Drives a ground enemy that walks, hops and attacks toward the player, and pays out a reward on
 * death. The first update loads stats and params through readParam and picks the start state from
 * animId: animId 1 starts in state 0, and any other value starts in state 2 facing the player.
 * Each later update applies root motion, gravity, movement and tracking, then switches on state.
 * timer counts updates inside states 0, 1, 2 and 8 and is reset on leaving them. Health at or
 * below zero forces state 9, which grants params[4] experience and params[5] money, spawns
 * params[6] and deactivates once flag 1140850688 is set.
 */
package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;

public final class ChaserEnemy extends BaseScreen
{
    public final void update()
    {
        int initFlag;
		
        if(hasFlag(initFlag = 1074266112))
        {
            stats[0] = readParam(16400);
            params[2] = readParam(16401);
            params[3] = readParam(16402);
            stats[4] = readParam(16399);
            stats[5] = readParam(16404);
            params[4] = readParam(16403);
            params[5] = readParam(16406);
            params[6] = readParam(16405);
			
            if(animId == 1)
            {
                setState(0);
                setAnim(1);
            } 
            else
            {
                setState(2);
                setAnim(3);
                facePlayer();
            }
			
            clearFlag(initFlag);
        } 
        else
        {
            Player player = GameState.player;
            addRootMotion();
            applyGravity();
            moveStep();
            trackPlayer(player);
			
            // The state != 9 test keeps the death state and animation from restarting every
            // update.
            if(state != 9 && stats[0] <= 0)
            {
                setState(9);
                setAnim(8);
            }
			
			int direction;
            switch(state)
            {
            case 0:
                faceTarget(player);
                // timer is compared before it is incremented, so starting from 0 the switch
                // happens on the update where timer reads 21, the 22nd update.
                if(timer++ > 20)
                {
                    setState(1);
                    setAnim(2);
                    timer = 0;
                }
                return;

            case 1:
                faceTarget(player);
                // 25600 is 100 << 8. The walk stops when the player is within that distance on
                // both axes and timer has passed 20, or at once when groundAhead is false. Because
                // && short-circuits, timer only advances while the player is that close.
                if((Math.abs(player.posX - posX) < 25600 && Math.abs(player.posY - posY) < 25600 && timer++ > 20) || !Actor.groundAhead)
                {
                    setState(4);
                    setAnim(7);
                    timer = 0;
                    break;
                }
				
                // When moveForward fails the chaser turns around but stays in state 1.
                if(!moveForward(params[2]))
                {
                    turn();
                }
                break;

            case 2:
                if(!Actor.onGround)
                {
                    setState(4);
                    setAnim(7);
                }
                if(timer++ > 10)
                {
                    faceTarget(player);
                    timer = 0;
                    // randomInt(0, 100) returns 0..100, so 81..100 (20 of 101 values) choose state
                    // 5 and the rest choose state 3.
                    if(GameUtil.randomInt(0, 100) > 80)
                    {
                        setState(5);
                        setAnim(5);
                    } else
                    {
                        setState(3);
                        setAnim(4);
                    }
                }
                break;

            case 3:
                if(!Actor.onGround)
                {
                    setState(4);
                    setAnim(7);
                }
                // Within range params[3] the chaser enters state 8. Otherwise it keeps moving, and
                // if moveForward fails or Actor.blocked is set it turns and drops back to state 2.
                if(isTargetInRange(params[3], false))
                {
                    setState(8);
                    setAnim(4);
                } else
                {
                    boolean canMove = moveForward(params[2]);
                    if(!canMove || Actor.blocked)
                    {
                        turn();
                        setState(2);
                        setAnim(3);
                    }
                }
                break;

            case 4:
                boolean landed = Actor.onGround;
                if(landed)
                {
                    setState(2);
                    setAnim(3);
                }
                break;

            case 5:
                // When velY >= 0 and groundAhead are both true, state 0 wins because it is set
                // last.
                if(velY >= 0)
                {
                    setState(6);
                    setAnim(6);
                }
                if(Actor.groundAhead)
                {
                    setState(0);
                    setAnim(1);
                }
                break;

            case 6:
                if(Actor.onGround)
                {
                    setState(2);
                    setAnim(3);
                }
                break;

            case 7:
                setState(1);
                setAnim(2);
                break;

            case 8:
                if(!Actor.onGround)
                {
                    setState(4);
                    setAnim(7);
                }
                faceTarget(player);
                // State 8 ends when timer passes 30 or movement is blocked, and then moves to
                // state 5.
                if(timer++ > 30 || Actor.blocked)
                {
                    setState(5);
                    setAnim(5);
                    timer = 0;
                }
                break;

            case 9:
                if(hasFlag(1140850688))
                {
                    player.addExp(params[4]);
                    player.addMoney(params[5]);
                    direction = getDir();
                    boolean flipped = direction == -1;
                    Actor.spawn(params[6], posX, posY, flipped);
                    setActive(false);
                    setFlag(-2147483520);
                }
                break;
            }
        }
    }
}
