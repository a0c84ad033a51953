/*
 * Grants a reward on contact, chosen by params[0]. Type 0 adds equipment and type 1 a consumable,
 * both built by Item.create and announced with a popup; type 2 sets player stat params[1] to 1.
 * With params[2] = 1 it starts in state 2 and falls until it lands; otherwise it starts ready in
 * state 0. If params[3] = 1 it plays its next animation and deactivates when that ends; any other
 * value deactivates it at once.
 */
package unnamed;

import game.Actor;
import game.BaseScreen;
import game.GameState;
import game.Item;

public final class RewardGiver extends BaseScreen {
    public final void update() {
        if (hasFlag(1074266112)) {
            clearFlag(1074266112);
            params[0] = readParam(16399); params[1] = readParam(16400);
            params[2] = readParam(16401); params[3] = readParam(16402);
            if (params[2] != 1) {
                setState(0); return;
            }
            setState(2); return;
        }
        // States 1 and any unknown state return before the touch test. States 0 and 2 reach it, so
        // a reward that is still falling can be picked up.
        moveStep(); switch (this.state) {
            case 0: break;
            case 1:
                if (hasFlag(1140850688)) {
                    setActive(false);
                } return;
            case 2:
                if (Actor.onGround) {
                    velX = 0;
                    setState(0);
                    // On landing, sideways motion stops and the animation moves to the next id.
                    setAnim(animId + 1);
                } break;
            default:
                return;
        } if (touches(GameState.player)) {
            // Deactivating does not end this update, so the reward below is still granted.
            if (params[3] == 1) {
                setState(1); setAnim(animId +1);
            } else {
                setActive(false);
            }
            if (params[0] == 0) {
                Item it = Item.create((short)params[0], (short)params[1]);
                GameState.player.addEquipment(it);
                for (int i = 0; i < GameState.popupTexts.length; i++) {
                    if (GameState.popupTexts[i] == null) {
                        // The first free popup slot gets a fixed prefix plus the item name. If
                        // every slot is full, no text is shown.
                        GameState.popupTexts[i] = new StringBuffer("\u83b7\u5f97").append(it.getName()).toString();
                        break;
                    }
                }
            }
            if (params[0] == 1) {
                Item it = (Item.create((short)params[0], (short)params[1]));
                GameState.player.addConsumable(it);
                for (int i = 0; i < GameState.popupTexts.length; i++) {
                    if (GameState.popupTexts[i] == null) {
                        GameState.popupTexts[i] = new StringBuffer("\u83b7\u5f97").append(it.getName()).toString();
                        break;
                    }
                }
            }
            if (params[0] == 2) {
                // Type 2 shows no popup.
                GameState.player.stats[params[1]] = 1;
                return;
            }
        }
    }
}
