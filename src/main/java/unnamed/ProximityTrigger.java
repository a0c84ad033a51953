/*
 * Actor that, in state 0, hits every other listed actor that carries flag -2147483640 and overlaps
 * it. Before each hit it sets stats[4] to one of three readParam values chosen by animId. It
 * deactivates when it leaves the view bounds widened by a margin. In state 1 it deactivates once
 * flag 1140850688 is set.
 */
package unnamed;

import game.BaseScreen;
import game.GameState;
import game.Player;

public final class ProximityTrigger extends BaseScreen
{
    private short lowTierValue = 0;
    private short midTierValue = 0;
    private short highTierValue = 0;

    public final void update()
    {
        int initFlag = 1074266112;
		
		if(hasFlag(initFlag))
        {
            clearFlag(initFlag);
            lowTierValue = readParam(16399);
            midTierValue = readParam(16400);
            highTierValue = readParam(16401);
            setState(0);
        }
		
        addRootMotion();
		
		int tgt = 0;
		boolean inBounds = true;
		
        switch(state)
        {
        case 0:
            // walk the linked list of actors and hit every flagged one touching this trigger
            for(tgt = GameState.firstActorIndex; tgt >= 0; tgt = GameState.slotNext[tgt])
            {
                // Player.currentTarget is a shared static used as the loop cursor, so after the
                // loop it still holds the last actor visited.
                Player.currentTarget = GameState.actors[tgt];
                if(Player.currentTarget == this)
                    continue;
                if(!Player.currentTarget.hasFlag(-2147483640))
                    continue;
                boolean touching = overlaps(Player.currentTarget);
                if(!touching)
                    continue;
                
				// Deactivating does not end the loop; every overlapping flagged actor is still hit
				// in this update, each after flag 1082130432 is set on it.
				setActive(false);
                Player.currentTarget.setFlag(1082130432);
                // animId 0, 1 and 2 pick the low, mid and high value; any other animId leaves
                // stats[4] as it was.
                if(animId == 0)
                {
                    stats[4] = lowTierValue;
                } 
				else if(animId == 1)
                {
                    stats[4] = midTierValue;
                } 
				else if(animId == 2)
                {
                    stats[4] = highTierValue;
                }
                hit(Player.currentTarget);
            }

            int margin = 10;
            
			boolean inX, inY;
			// viewBounds are widened by 10 on each side and shifted left 8 bits to compare with
			// posX and posY. For example, a left bound of 0 allows posX down to -2560.
			inX = posX >= ((GameState.viewBounds[0] - margin) << 8) && posX <= ((GameState.viewBounds[2] + margin) << 8);
			inY = posY >= ((GameState.viewBounds[1] - margin) << 8) && posY <= ((GameState.viewBounds[3] + margin) << 8);
			inBounds = inY & inX;
			
            if(!inBounds)
			{
				setActive(false);
				break;
			}
            break;

        case 1:
            if(hasFlag(1140850688))
                setActive(false);
            break;
        }
    }
}
