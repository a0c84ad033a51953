/*
 * Drives an enemy that walks, attacks, spawns params[10] from an attack box, and pays out a reward
 * on death. Nothing runs while isSuspended is true. The first update loads configuration through
 * readParam, faces the player and enters state 1. Each later update advances timer, moves, tracks
 * the player and applies contact damage params[3] before the state machine runs. params[4] is a
 * countdown before the next attack choice, params[5] is a counter that decides when to turn while
 * the player is out of sight, and params[6] counts extra repeats of an attack.
 */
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
		
		int initFlag = 1074266112;
		
		if(hasFlag(initFlag))
        {
            clearFlag(initFlag);
            stats[0] = readParam(16400);
            stats[4] = readParam(16404);
            stats[5] = readParam(16407);
            params[0] = readParam(16401);
            params[1] = readParam(16402);
            params[2] = readParam(16403);
            params[3] = readParam(16405);
            params[10] = readParam(16399);
            params[8] = readParam(16408);
            params[7] = readParam(16406);
            params[9] = readParam(16409);
            facePlayer();
            setState(1);
            setAnim(2);
            return;
        }
		
        timer++;
        Player p = GameState.player;
        applyGravity();
        addRootMotion();
        moveStep();
        trackPlayer(p);
		// Health at or below zero sets flag 1075838976 and enters state 5 once; the state test
		// stops this from repeating.
		if(state != 5 && stats[0] <= 0)
        {
            setFlag(1075838976);
            setState(5);
            setAnim(3);
        }
		
        getWorldBox(1, Actor.tmpBox);
        GameState.player.getWorldBox(1, Actor.tmpBox2);
		if(GameUtil.rectsIntersect(Actor.tmpBox, Actor.tmpBox2) && GameState.player.takeDamage(params[3]))
        {
            GameState.player.hitTimer = 12;
            GameState.player.setAnim(FrameTables.hurtAnims[0][0]);
        }
		
		boolean finished;
		switch(state)
        {
        case 0:
            setState(1);
            return;

        case 1:
            if(hasFlag(1140850688))
                setAnim(2);
            // Without ground ahead, or when blocked, the enemy goes to state 4 with a new
            // params[5] of 8..33; state 4 ends with a turn.
            if(Actor.groundAhead && !Actor.blocked)
            {
                // params[5] falls by one per update here, so the enemy turns away only after it
                // goes negative while the player is not visible.
                params[5]--;
                if(params[5] < 0 && !canSee(GameState.player))
                {
                    setState(4);
                    setAnim(6);
                    return;
                }
                // params[4] is also decremented on every update in this branch, so the wait
                // shrinks from both sides while timer grows. The two range tests are exclusive:
                // within params[1] but outside params[2] gives state 3, and within params[2] gives
                // state 2.
                if(timer > params[4])
                {
                    if(isTargetInRange(params[1], true) && !isTargetInRange(params[2], true))
                    {
                        setState(3);
                        setAnim(5);
                        // randomInt(0, 1) gives state 3 zero or one extra repeat.
                        params[6] = GameUtil.randomInt(0, 1);
                    }
                    if(isTargetInRange(params[2], true))
                    {
                        setState(2);
                        setAnim(4);
                    }
                }

                params[4]--;
                return;
            }
            setState(4);
            setAnim(6);
            params[5] = GameUtil.randomInt(8, 33);
			return;
			
        case 2:
            finished = hasFlag(1140850688);
            if(finished)
            {
                // While params[6] > 0 and the player is visible, each finish restarts the attack
                // and uses up one repeat. Otherwise a new 10..20 wait is drawn and timer is reset.
                if(params[6] > 0 && canSee(GameState.player))
                {
                    params[6]--;
                    setState(2);
                    setAnim(4);
                    return;
                }
                params[4] = GameUtil.randomInt(10, 20);
                timer = 0;
                setState(1);
                setAnim(2);
                return;
            }
			break;

        case 3:
            if(isAttackFrame())
            {
                // On the attack frame, box 2 is read into tmpBox; tmpBox[0] and tmpBox[3], shifted
                // left 8 bits, give the spawn point of params[10].
                getWorldBox(2, Actor.tmpBox);
                if(Actor.tmpBox != null)
                {
                    Actor.spawn(params[10], Actor.tmpBox[0] << 8, Actor.tmpBox[3] << 8, getDir() == -1);
                }
            }
            finished = hasFlag(1140850688);
            if(finished)
            {
                if(params[6] > 0 && canSee(GameState.player))
                {
                    params[6]--;
                    setState(3);
                    setAnim(5);
                    return;
                }
                setState(1);
                setAnim(2);
                // This path draws a longer wait of 20..36 than state 2 does.
                params[4] = GameUtil.randomInt(20, 36);
                timer = 0;
                return;
            }
			break;

        case 4:
            finished = hasFlag(1140850688);
            if(finished)
            {
                setState(1);
                setAnim(2);
                turn();
                return;
            }
			break;

        case 5:
            finished = hasFlag(1140850688);
            if(finished)
            {
                p.addExp(params[7]);
                p.addMoney(params[8]);
                Actor.spawn(params[9], posX, posY, getDir() == -1);
                setActive(false);
                setFlag(-2147483520);
            }
            break;

        case 7:
            finished = hasFlag(1140850688);
            if(finished)
            {
                setState(1);
                setAnim(2);
                return;
            }
            break;

        default:
            break;
        }
    }
}
