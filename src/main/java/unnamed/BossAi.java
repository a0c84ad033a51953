/*
 * Drives a boss-type actor once per update. On the first update it copies configuration from
 * readParam into stats and params, faces the player and enters state 1. After that, each update
 * advances timer, applies gravity, root motion, movement and player tracking, deals contact damage
 * to the player, and then runs a state machine. State 4 is forced once stats[0] drops to zero or
 * below. When flag 1140850688 is set in state 4, the actor pays out params[7] experience and
 * params[8] money, optionally spawns params[9], and deactivates; the same flag returns states 2, 3
 * and 7 to state 1.
 */
package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Player;

public final class BossAi extends BaseScreen
{
    public final void update()
    {
        boolean inRange;
        int initFlag = 1074266112;
		
        // The setup branch returns early, so the first update does no movement, damage or state
        // handling.
        if(hasFlag(initFlag))
        {
            clearFlag(initFlag);
            stats[0] = readParam(16399);
            stats[4] = readParam(16400);
            stats[5] = readParam(16407);
            params[0] = readParam(16401);
            params[1] = readParam(16402);
            params[2] = readParam(16403);
            params[6] = readParam(16404);
            params[7] = readParam(16405);
            params[8] = readParam(16406);
            params[9] = readParam(16408);
            facePlayer();
            setState(1);
            setAnim(2);
            return;
        }

		++timer;
        Player player = GameState.player;
        applyGravity();
        addRootMotion();
        moveStep();
        trackPlayer(player);
        
        // The state != 4 test stops the death state and animation from restarting every update
        // while stats[0] stays at or below zero.
        if(state != 4 && stats[0] <= 0)
        {
            setState(4);
            setAnim(3);
        }

        // Box 1 of this actor and of the player are written into the shared scratch arrays tmpBox
        // and tmpBox2, which must be filled right before rectsIntersect reads them.
        getWorldBox(1, Actor.tmpBox);
        
        GameState.player.getWorldBox(1, Actor.tmpBox2);
        
        if(GameUtil.rectsIntersect(Actor.tmpBox, Actor.tmpBox2))
        {
            // params[6] is the contact amount passed to takeDamage; the hit timer and hurt
            // animation are set only when takeDamage returns true.
            if(player.takeDamage(params[6]))
            {
                player.hitTimer = 10;
                player.setAnim(FrameTables.hurtAnims[0][0]);
            }
        }
        
        switch(state)
        {
        case 0:
            setState(3);
            setAnim(5);
            
            if(isTargetInRange(params[1], true))
            {
                params[5] = GameUtil.randomInt(1, 3);
                setState(2);
                setAnim(4);
            }
            break;

        case 1:
            if(!canSee(GameState.player))
            {
                setState(3);
                setAnim(5);
                break;
            }
			
            inRange = isTargetInRange(params[1], true);
            if(inRange)
            {
                params[5] = GameUtil.randomInt(1, 3);
                setState(2);
                setAnim(4);
                break;
            }
			
            boolean grounded = Actor.onGround;
            if(!grounded)
            {
                setState(0);
                setAnim(1);
            }
            break;

        case 2:
            if(hasFlag(1140850688))
            {
                setState(1);
                setAnim(2);
                return;
            }
            break;

        case 3:
            if(hasFlag(1140850688))
            {
                setState(1);
                setAnim(2);
                turn();
                return;
            }
            break;

        case 4:
            if(hasFlag(1140850688))
            {
                player.addExp(params[7]);
                player.addMoney(params[8]);
                int effect = params[9];
                // A negative params[9] skips the spawn; otherwise the spawned actor is flipped
                // when getDir returns -1.
                if(effect >= 0)
                {
                    Actor.spawn(effect, posX, posY, getDir() == -1);
                }
                setActive(false);
                setFlag(-2147483520);
            }
            break;
			
        case 7:
            if(!Actor.onGround)
            {
                setState(0);
                setAnim(1);
                return;
            }
			
            if(hasFlag(1140850688))
            {
                setState(1);
                setAnim(2);
                return;
            }

        default:
            break;
        }
    }
}
