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
        ProximityTrigger trigger = this;
        int i = 1074266112;
		
		if(trigger.hasFlag(i))
        {
            trigger.clearFlag(i);
            trigger.lowTierValue = trigger.readParam(16399);
            trigger.midTierValue = trigger.readParam(16400);
            trigger.highTierValue = trigger.readParam(16401);
            trigger.setState(0);
        }
		
        trigger.animate();
		
		int tgt = 0;
		boolean inBounds = true;
		
        switch(trigger.state)
        {
        case 0:
            // walk the linked list of actors and hit every flagged one touching this trigger
            for(tgt = GameState.firstActorIndex; tgt >= 0; tgt = GameState.freeNext[tgt])
            {
                Player.currentTarget = GameState.actors[tgt];
                if(Player.currentTarget == trigger)
                    continue;
                if(!Player.currentTarget.hasFlag(-2147483640))
                    continue;
                boolean flag = trigger.overlaps(Player.currentTarget);
                if(!flag)
                    continue;
                
				trigger.setActive(false);
                Player.currentTarget.setFlag(1082130432);
                if(trigger.animId == 0)
                {
                    trigger.stats[4] = trigger.lowTierValue;
                } 
				else if(trigger.animId == 1)
                {
                    trigger.stats[4] = trigger.midTierValue;
                } 
				else if(trigger.animId == 2)
                {
                    trigger.stats[4] = trigger.highTierValue;
                }
                trigger.hit(Player.currentTarget);
            }

            int margin = 10;
            
			boolean inX, inY;
			inX = trigger.posX >= ((GameState.viewBounds[0] - margin) << 8) && trigger.posX <= ((GameState.viewBounds[2] + margin) << 8);
			inY = trigger.posY >= ((GameState.viewBounds[1] - margin) << 8) && trigger.posY <= ((GameState.viewBounds[3] + margin) << 8);
			inBounds = inY & inX;
			
            if(!inBounds)
			{
				trigger.setActive(false);
				break;
			}
            break;

        case 1:
            if(trigger.hasFlag(1140850688))
                trigger.setActive(false);
            break;
        }
    }
}
