/*
 * Runs the game's byte-coded actor scripts, draws dialog boxes and saves or restores actor state
 * across map changes, all through static fields shared by every method. runActorScripts picks a
 * condition entry for an actor. checkConditions then decodes it with readScriptArg and
 * compareValues, and on success the matching action bytes are loaded into the static script cursor
 * before the game moves to state 13. paintDialog draws the world, then a portrait and the revealed
 * text (drawDialogText) or an option list. saveActorStates and cacheActorStates walk the
 * active-actor chain from firstActorIndex through freeNext, storeCacheEntry files each snapshot
 * under a packed key, and restoreActorStates unpacks those keys to put the values back.
 */
package game;
import com.nokia.mid.ui.FullCanvas;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.GameTables;
import unnamed.GameUtil;
import unnamed.KeyInput;

public final class GameState extends FullCanvas implements Runnable {
	
	protected static int curScene;
	public static Player player;
	private static int frameTime;
	public static int frameCounter2 = 0;
	private static int configLevel;
	private static int actorCount;
	/**
	 * Fixed pool of 80 actor slots; actorSlots maps an actor id to an index here and holds -1 when
	 * that id has no slot, and freeNext links the indexes walked from firstActorIndex until a
	 * negative index ends the chain.
	 */
	public static Actor[] actors = new Actor[80];
	public static short[] actorFlags;
	public static short[] actorTypeIds;
	public static short[] actorSlots;
	public static int actorCount2;
	public static int[] freeNext;
	public static int firstActorIndex;	
	public static Image backgroundImage;
	private static Resource resource;
	private static boolean inputLocked;
	private static byte cacheMode;
	public static short[] actorStats;
	private static boolean boxArrived;
	private static int animIndex;
	private static int animCount;
	private static short[] ammoTable;
	/**
	 * Script flag variables read by condition type 0; resetScriptState clears the first 50 of
	 * them.
	 */
	private static short[] flagVars;
	private static String[] dialogTexts;
	private static byte savedScriptId;
	private static Actor conductRole;
	/**
	 * Action bytes of the script now running; scriptIndex is the read cursor into them and
	 * scriptByte holds the byte just read.
	 */
	private static byte[] scriptBytes;
	private static int scriptPos;
	private static int scriptIndex;
	private static int scriptByte;
	private static boolean dialogOptionsEnabled;
	private static int pendingState = 0;
	private static boolean keyLocked;
	/**
	 * Byte width of each argument, indexed by condition id and then by argument position, so
	 * readScriptArg knows how far to move the cursor.
	 */
	private static final byte[][] scriptArgSizes;
	private static final byte[][] dialogArgSizes;
	private static int[] dialogOffsets;

	private static final int[] colorPalette;
	private static final Font[] fontTable;
	private static short dialogId;
	private static short dayTime;
	private static short dialogFace;
	private static int caretX;
	private static int caretY;
	private static int dialogFirstLine;
	private static int caretPos;
	private static int[][] dialogBoxes;
	private static int dialogOptionCount;
	private static int dialogChoice;
	private static String dialogString;
	private static int dialogSignCount;
	private static short[] dialogSigns;
	private static short[][] animFrames;
	private static int blinkTimer;
	private static int blinkRate;
	private static int blinkPhase2;
	private static boolean blinkOn;
	/**
	 * Snapshots of actor and tile state, keyed by the decimal string of a packed int built in
	 * storeCacheEntry.
	 */
	private static Hashtable actorCache;
	private static int shakeStep;
	private static int shakeCount;
	private static boolean dirty;
	private static int[] pendingArgs;
	public static int pendingArgCount;

	/**
	 * Scans condition entries starting at scriptStart, so entries before it are not tried on this
	 * call; byte 0 of an entry is its trigger kind. Kinds 0, 1, 2, 3 and 5 skip the entry unless
	 * their trigger holds, and any other kind goes straight to checkConditions. At most one script
	 * starts per call.
	 */
	public static void runActorScripts(Actor actor) {
		for (int index = actor.scriptStart; index < actor.scriptConditions.length; index++) {
			actor.currentCondition = actor.scriptConditions[index];
			switch (actor.currentCondition[0]) {
				case 0 :
					if (!isActorNearHero(actor)) {
						continue;
					}
					break;
				case 1 :
					if (KeyInput.isPressed(16384) && isActorNearHero(actor)) {
						System.out.println("DEBUG >>　script precondition:玩家对此对象说话时");
						break;
					}
					continue;
				case 2 :
					if (actor.hasFlag(1075838976)) {
						actor.clearFlag(1075838976);
						System.out.println("DEBUG >>　script precondition:战斗胜利");
						break;
					}
					continue;
				case 3 :
					if (player.hasFlag(1075838976)) {
						System.out.println(new StringBuffer("script precondition:当玩家战斗失败时, actorID=").append(
								actor.actorId).toString());
						break;
					}
					continue;
				case 5 :
					if (!isActorNearHero(actor)) {
						System.out.println("DEBUG >>　script precondition:主角离开NPC");
						break;
					}
					continue;
			}
			// Byte 0 was the trigger kind, so condition decoding starts at byte 1, which holds the
			// condition count.
			actor.conditionPos = 1;
			if (checkConditions(actor)) {
				// Round-robin start so the next call tries the entry after this one first; with 3
				// entries, a match at index 2 gives 3 % 3 = 0.
				actor.scriptStart = ((short) ((index + 1) % actor.scriptConditions.length));
				actor.scriptRunning = true;
				byte[] actions = actor.scriptActions[index];
				Actor role = actor;
				// Loads the static script cursor and reads the first action byte; state 13
				// presumably runs these bytes, so the cursor must be set before the state changes.
				savedScriptId = ((byte) curScene);
				conductRole = role;
				scriptBytes = actions;
				scriptPos = 0;
				scriptIndex = 0;
				scriptByte = scriptBytes[scriptIndex++];
				setState(13);

				return;
			}
		}
		// No entry matched, so the next call scans from the first entry again.
		actor.scriptStart = 0;
	}

	/**
	 * Reads a count byte, then evaluates that many conditions; each starts with a condition id
	 * followed by arguments whose widths come from scriptArgSizes. It stops at the first false
	 * result, leaving later bytes unread, which is harmless because runActorScripts resets
	 * conditionPos for every entry.
	 */
	private static boolean checkConditions(Actor actor) {
		boolean passed = true;
		int count = 0;
		int spare = 0;
		byte total = actor.currentCondition[actor.conditionPos++];
		while (passed && count < total) {
			count++;
			byte condition;
			switch (condition = actor.currentCondition[actor.conditionPos++]) {
				case 0: {
					int flagIndex = readScriptArg(actor, condition, 0);
					int op = readScriptArg(actor, condition, 1);
					int value = readScriptArg(actor, condition, 2);
					// The op argument selects the comparison in compareValues: 0 >, 1 >=, 2 ==, 3
					// <=, 4 <, 5 !=.
					passed = compareValues(flagVars[flagIndex], op, value);
					break;
				}
				case 1: {
					if (actor.properties == null) {
						passed = false;
						break;
					}
					int propIndex = readScriptArg(actor, condition, 0);
					int op = readScriptArg(actor, condition, 1);
					int value = readScriptArg(actor, condition, 2);
					if (propIndex == 6) {
						// Property 6 is compared as an unsigned 16-bit value, so a stored -1
						// compares as 65535.
						passed = compareValues(player.properties[propIndex] & 0xffff, op, value);
					} else {
						passed = compareValues(player.properties[propIndex], op, value);
					}
					break;
				}
				case 2: {
					int ammoIndex = readScriptArg(actor, condition, 0);
					int op = readScriptArg(actor, condition, 1);
					int value = readScriptArg(actor, condition, 2);
					passed = compareValues(ammoTable[ammoIndex], op, value);
					break;
				}
				case 3: {
					int textIndex = readScriptArg(actor, condition, 0);
					int choice;
					// The dialog text holds the option number as a decimal string; values outside
					// 1..4 only print a warning and are still compared.
					if ((choice = Integer.parseInt(dialogTexts[textIndex].trim())) <= 0 || choice > 4)
						System.out.println(new StringBuffer(
								"WARNNING >> checkCondition(): 对话中包含 ,textIndex=").append(choice).append(
								" maybe illegal!").toString());

					passed = dialogChoice == choice;
					if (passed) {
						// Consumes the choice so the same selection cannot satisfy this condition
						// again.
						dialogChoice = -1;
					}
					break;
				}
				case 4: {
					// The first argument is read only to move the cursor past it.
					readScriptArg(actor, condition, 0);
					int op = readScriptArg(actor, condition, 1);
					int value = readScriptArg(actor, condition, 2);
					System.out.println("物品条件,还没有实现！");
					passed = compareValues(0, op, value);
					break;
				}
				case 5: {
					readScriptArg(actor, condition, 0);
					int key = readScriptArg(actor, condition, 1);
					// Maps script key codes to KeyInput masks; 99 always passes and any unlisted
					// code fails.
					switch (key) {
						case 0 : {
							passed = KeyInput.isPressed(16384);
							break;
						}
						case 1 : {
							passed = KeyInput.isPressed(4);
							break;
						}
						case 2 : {
							passed = KeyInput.isPressed(8);
							break;
						}
						case 3 : {
							passed = KeyInput.isPressed(1);
							break;
						}
						case 4 : {
							passed = KeyInput.isPressed(2);
							break;
						}
						case 10 : {
							passed = KeyInput.isPressed(16);
							break;
						}
						case 99 : {
							passed = true;
							break;
						}
						
						default:
							passed = false;
							break;
					}
					break;
				}
				case 6: {
					int roleId = readScriptArg(actor, condition, 0);
					int propIndex = readScriptArg(actor, condition, 1);
					int op = readScriptArg(actor, condition, 2);
					int value = readScriptArg(actor, condition, 3);
					Actor target;
					if ((target = getActor(roleId)) != null && target.properties != null && propIndex < target.properties.length) {
						passed = compareValues(target.properties[propIndex], op, value);
					} else {
						System.out.println(">>Error: CDN_ConditionRoleProperty invalid parameters!!");
					}
					break;
				}
				case 7: {
					int roleId = readScriptArg(actor, condition, 0);
					int state = readScriptArg(actor, condition, 1);
					int which = readScriptArg(actor, condition, 2);
					Actor target;
					if ((target = getActor(roleId)) != null) {
						// A which value of 0 checks property 28, and any other value checks
						// property 29.
						if (which == 0) {
							passed = target.properties[28] == state;
						} else {
							passed = target.properties[29] == state;
						}
					} else {
						System.out.println(">>Error: CDN_ConditionRoleState invalid parameters!!");
					}
					break;
				}
				case 8: {
					int firstId = readScriptArg(actor, condition, 0);
					int secondId = readScriptArg(actor, condition, 1);
					Actor first = getActor(firstId);
					Actor second = getActor(secondId);
					Actor near;
					if ((near = first).hasAttribute(0x40) ? !near.intersects(second) : Math.abs(
							near.x - second.x) + Math.abs(near.y - second.y) >= 12288) {
					}
					break;
				}
				default :
					System.out.println(new StringBuffer("ERRROR >> checkCondition(): invalid conditionID=").append(
							condition).append("\n\tScript.bin export error!").toString());

					break;
			}
		}
		return passed;
	}

	/**
	 * Decodes one argument of `size` bytes at conditionPos and advances past it; for example, a
	 * 2-byte argument at position 5 reads bytes 5 and 6 and leaves conditionPos at 7.
	 */
	private static int readScriptArg(Actor actor, int cond, int arg) {
		int result = 0;
		byte size = scriptArgSizes[cond][arg];
		result = GameUtil.unpackInt(actor.currentCondition, actor.conditionPos, size);
		actor.conditionPos += size;
		return result;
	}

	/**
	 * Actors with attribute 0x40 use a bounds intersection test; all others use a Manhattan
	 * distance below 12288 in the units of x and y. For example, dx 5000 and dy 7000 give 12000
	 * (near), while dy 7288 gives exactly 12288 (not near).
	 */
	private static boolean isActorNearHero(Actor actor) {
		Actor hero = player;
		Actor self = actor;
		if (self.hasAttribute(0x40)) {
			return self.intersects(hero);
		}
		if (Math.abs(self.x - hero.x) + Math.abs(self.y - hero.y) < 12288) {
			return true;
		}
		return false;
	}

	/**
	 * Any op outside 0..5 yields false.
	 */
	private static boolean compareValues(int left, int op, int right) {
		switch (op) {
			case 0 : {
				if (left > right) {
					return true;
				}
				return false;
			}
			case 1 : {
				if (left >= right) {
					return true;
				}
				return false;
			}
			case 2 : {
				if (left == right)
					return true;
				return false;
			}
			case 3 : {
				if (left <= right)
					return true;
				return false;
			}
			case 4 : {
				if (left < right)
					return true;
				return false;
			}
			case 5 : {
				if (left != right)
					return true;
				return false;
			}
		}
		return false;
	}

	/**
	 * Always repaints the world first so the dialog sits on top. Dialog ids 0 and 1 draw a
	 * portrait centred in box 1 or box 0, computed as left + width/2 and top + height/2 from
	 * entries 1 to 4 of the box row, and then the text; id 3 draws only the text; id 2 draws a
	 * selectable option list.
	 */
	private static void paintDialog(Graphics graphics) {
		paintWorld(graphics);
		switch (dialogId) {
			case 0 :
			case 1 :
			case 3 : {
				switch (dialogId) {
					case 0 : {
						if (dayTime == 0) {
							GameMenu.drawScreen(graphics, 0);
							drawPublicFrame2(graphics, dialogFace, dialogBoxes[1][1] + (dialogBoxes[1][3] >> 1),
									dialogBoxes[1][2] + (dialogBoxes[1][4] >> 1));
						} else {
							GameMenu.drawScreen(graphics, 1);
							drawPublicFrame2(graphics, dialogFace, dialogBoxes[1][1] + (dialogBoxes[1][3] >> 1),
									dialogBoxes[1][2] + (dialogBoxes[1][4] >> 1));
						}
						break;
					}
					case 1 : {
						if (dayTime == 0) {
							GameMenu.drawScreen(graphics, 0);
							drawPublicFrame2(graphics, dialogFace, dialogBoxes[0][1] + (dialogBoxes[0][3] >> 1),
									dialogBoxes[0][2] + (dialogBoxes[0][4] >> 1));
						} else {
							GameMenu.drawScreen(graphics, 0);
							drawPublicFrame2(graphics, dialogFace, dialogBoxes[0][1] + (dialogBoxes[0][3] >> 1),
									dialogBoxes[0][2] + (dialogBoxes[0][4] >> 1));
						}

						break;
					}

				}
				drawDialogText(graphics, 2, -1, dialogBoxes[0]);

				break;
			}
			case 2 : {
				GameMenu.drawScreen(graphics, 2);

				int[] box = dialogBoxes[0];
				int left = box[1];
				int top = box[2];
				int width = box[3];

				// Entry 0 of the option list is drawn only when dialogOptionsEnabled is set;
				// otherwise drawing starts at option 1.
				for (int option = dialogOptionsEnabled ? 0 : 1; option < dialogOptionCount; option++) {
					if (dialogChoice == option) {
						// The selected row gets a filled red bar behind its text.
						graphics.setColor(16711680);
						graphics.fillRect(left, top, width, GameTables.boldFontHeight);
						graphics.setColor(-16711681);
					} else {
						graphics.setColor(caretX);
					}

					// Option i spans dialogOffsets[i] up to dialogOffsets[i+1], so the offsets
					// array needs dialogOptionCount + 1 entries.
					String text = dialogString.substring(dialogOffsets[option], dialogOffsets[option + 1]);
					// Only the selected option scrolls, and only when it is as wide as the box or
					// wider; other rows are clipped to the box.
					if (dialogChoice == option && GameTables.boldFont.stringWidth(text) >= width) {
						GameUtil.drawScrollingText(graphics, text, left, top, width, GameTables.boldFontHeight);
					} else {
						graphics.setClip(left, top, width, GameTables.boldFontHeight);
						graphics.drawString(text, left, top, 20);
						// Restores the full 176 by 220 clip after drawing the row.
						graphics.setClip(0, 0, 176, 220);
					}
					top += GameTables.boldFontHeight;
				}
			}
		}		
	}

	/**
	 * A frame of -1 means no portrait. The frame state table is created on first use, with one
	 * two-short row per frame of the loaded set. updateFrame fills the row for the frame, and its
	 * first value is passed to drawFrame.
	 */
	public static void drawPublicFrame2(Graphics graphics, int curFrame, int gidtX, int gidtY) {
		if (curFrame == -1) {
			return;
		}
		int index;
		SpriteSet sprites;
		if ((index = GameState.animIndex) < 0 || index > GameState.animCount) {
			System.out.println(">>drawPublicFrame(): \"PUBLIC\" animation wasn't loaded!");
			return;
		}
		if ((sprites = SpriteSet.sets[index]) == null) {
			System.out.println(">>drawPublicFrame(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation");
			return;
		}
		if (animFrames == null) {
			animFrames = new short[sprites.frameCount][2];
		}

		sprites.updateFrame((short) curFrame, animFrames[curFrame]);
		sprites.drawFrame(graphics, curFrame, animFrames[curFrame][0], gidtX, gidtY, false);

	}

	/**
	 * Draws characters from dialogFirstLine up to caretPos. dialogSigns holds triples of
	 * (position, kind, argument): kind 0 forces a line break, kind 1 sets a palette colour (-1
	 * gives white), and kind 2 sets a font (-1 gives the bold font). A larger font moves drawY up
	 * by half the height gain, so going from height 12 to 16 subtracts 2.
	 */
	private static void drawDialogText(Graphics graphics, int inc, int lineIndex, int[] rect) {
		char ch;
		int drawX = rect[1];
		int drawY = rect[2] + 3;
		int lines = 0;

		graphics.setColor(caretX);
		for (int pos = dialogFirstLine; pos < caretPos; pos++) {
			boolean newLine = false;
			for (int sign = 0, offset = 0; sign < dialogSignCount; sign++, offset += 3) {
				if (pos == dialogSigns[offset]) {
					switch (dialogSigns[offset + 1]) {
						case 0 :
							newLine = true;
							break;
						case 1 :
							short colorIndex;
							if ((colorIndex = dialogSigns[offset + 2]) == -1) {
								graphics.setColor(16777215);
							} else {
								graphics.setColor(colorPalette[colorIndex]);
							}
							break;
						case 2 :
							short fontIndex;
							int oldHeight;
							if ((fontIndex = dialogSigns[offset + 2]) == -1) {
								graphics.setFont(GameTables.boldFont);
							} else {
								oldHeight = graphics.getFont().getHeight();
								graphics.setFont(fontTable[fontIndex]);
								drawY -= graphics.getFont().getHeight() - oldHeight >> 1;
							}
							break;
						case 4 :
						case 5 :
						case 6 :
							break;
						default :
							System.out.println(new StringBuffer("matchDialogSign():no match the dialog text sign = ").append(
									dialogSigns[offset + 1]).toString());
							break;
					}

					break;
				}
			}
			ch = dialogString.charAt(pos);
			// Wraps when the next character would pass the box's right edge, rect[1] + rect[3].
			if (newLine || drawX + graphics.getFont().charWidth(ch) > rect[1] + rect[3]) {
				++lines;
				drawX = rect[1];
				drawY += GameTables.boldFontHeight;
				// Only two lines fit in the box; stop at the character that overflowed
				if (lines >= 2) {
					// Setting caretPos to the current position ends the loop at its next test, so
					// the character that overflowed is not drawn.
					caretPos = pos;
					continue;
				}
			}
			graphics.drawChar(ch, drawX, drawY, 20);
			drawX += graphics.getFont().charWidth(ch);
			// Reaching the last character marks the whole string as revealed.
			if (pos == dialogString.length() - 1) {
				caretPos = dialogString.length();
			}
		}
		// Keeps the colour in effect after the last character, since colour signs may have changed
		// it.
		caretY = graphics.getColor();
	}

	/**
	 * A negative id returns null. An id whose slot is -1 or empty is handed to getOrActivateActor,
	 * and null can still come back if that fails.
	 */
	private static Actor getActor(int actorID) {
		if (actorID < 0) {
			return null;
		}
		Actor actor = null;
		if (actorSlots[actorID] != -1) {
			actor = actors[actorSlots[actorID]];
		}
		if (actor == null) {
			actor = getOrActivateActor(actorID);
			System.out.println(new StringBuffer(">>跟随对象不在激活区域需要强制激活：roleID=").append(actorID).toString());
		}
		if (actor == null) {
			System.out.println(new StringBuffer(
					"runScript()->getObject(): 角色没有创建,请检测是否actived！actorID=").append(actorID).toString());
		}
		return actor;
	}

	/**
	 * Reads one action argument from scriptBytes at scriptIndex, using the widths in
	 * dialogArgSizes, and advances the cursor.
	 */
	private static int readDialogArg(int i, int argIndex) {
		byte size = dialogArgSizes[i][argIndex];
		int val = GameUtil.unpackInt(scriptBytes, scriptIndex, size);
		scriptIndex += size;
		return val;
	}
	
	/**
	 * When input is locked, only the state changes to 26; otherwise the ammo table and the first
	 * 50 flags are cleared, caching is turned off and map 0 is entered.
	 */
	private static void resetScriptState(int resetKind) {
		if (inputLocked) {
			setState(26);
		} else {
			for (int index = 0; index < ammoTable.length; index++) {
				ammoTable[index] = 0;
			}

			for (int index = 0; index < 50; index++) {
				flagVars[index] = 0;
			}
			cacheMode = 0;
			enterMap(0);
		}
	}

	/**
	 * While frameCounter2 is at least 1 and dirty is false, the request is parked in pendingArgs
	 * and state 99 takes over. Otherwise the blink timing is set, every flagged actor is saved and
	 * cached under frameCounter2, and the new map is entered with cacheMode 2.
	 */
	private static void startScene(int i, int timer, int rate, int phase, boolean stopped) {
		if (frameCounter2 >= 1 && !dirty) {
			pendingArgs = new int[]{i, timer, rate, phase};
			pendingArgCount = 3;
			setState(99);
			return;
		}
		blinkTimer = timer;
		blinkRate = rate;
		blinkPhase2 = phase;
		blinkOn = true;
		saveActorStates();
		cacheActorStates(frameCounter2);
		cacheMode = 2;
		enterMap(i);
	}
	

	/**
	 * A zero argument leaves the matching setting unchanged; the tick count becomes a step count
	 * in units of 70, so 700 gives 10 and anything below 70 gives 0.
	 */
	private static void setViewSize(int step, int ticks) {
		if (step != 0) {
			shakeStep = step;
		}

		if (ticks != 0) {
			shakeCount = ticks / 70;
		}
	}

	/**
	 * Only actors with the save flag are written. Positions lose their low 8 bits, so x = 0x1280
	 * is stored as 0x12 and comes back as 0x1200.
	 */
	public static final void saveActorStates() {
		int index = firstActorIndex;
		while (index >= 0) {
			Actor actor;
			if ((actor = actors[index]) != null && actor.hasFlag(-2147483628)) {
				Actor.storeValue(actor.actorId, (short) 2, actor.status);
				Actor.storeValue(actor.actorId, (short) 8, actor.x >> 8);
				Actor.storeValue(actor.actorId, (short) 9, actor.y >> 8);
				Actor.storeValue(actor.actorId, (short) 7, actor.action);
				Actor.storeValue(actor.actorId, (short) 3, actor.direction);
			}
			index = freeNext[index];
		}
	}

	/**
	 * getSaveKeys must return two rows: row 0 holds keys read through getSaveValue and row 1 holds
	 * property indexes. Their values are joined in that order, so 2 keys and 3 properties give 5
	 * shorts. Only the low 6 bits of roleID survive in the cache key.
	 */
	public static final void cacheActorStates(int roleID) {
		int index = firstActorIndex;
		while (index >= 0) {
			Actor actor;
			if ((actor = actors[index]) != null && actor.hasFlag(-2147483628)) {
				byte[][] saveKeys = actor.getSaveKeys();
				if (saveKeys != null) {
					if (saveKeys.length != 2) {
						System.out.println(new StringBuffer("ERROR: ").append(actor).append(
								", 获得保存信息出错！约定返回为2维数组").toString());

					} else {
						int valueCount = saveKeys[0] == null ? 0 : saveKeys[0].length;
						int propertyCount = saveKeys[1] == null ? 0 : saveKeys[1].length;

						short[] states = new short[valueCount + propertyCount];
						int pos = 0;

						if (saveKeys[0] != null) {
							for (int k = 0; k < valueCount; k++)
								states[pos++] = actor.getSaveValue(saveKeys[0][k]);
						}

						if (saveKeys[1] != null) {
							for (int k = 0; k < propertyCount; k++) {
								states[pos++] = actor.properties[saveKeys[1][k]];
							}
						}
						storeCacheEntry(0, roleID, actor.actorId, states);
					}
				}
			}
			index = freeNext[index];
		}
	}

	/**
	 * For example, kind 1, id 5 and target 0x123 pack to 0x45000123, stored as "1157628195". Kinds
	 * 2 and 3 set the sign bit and give a negative decimal, which Integer.parseInt reads back
	 * unchanged.
	 */
	private static final void storeCacheEntry(int i, int id, int act, short[] states) {
		// Key packs kind (2 bits), id (6 bits) and actor/tile (24 bits)
		actorCache.put(String.valueOf((i & 0x3) << 30 | (id & 0x3f) << 24 | act & 0xffffff), states);
	}

	/**
	 * Applies every cached entry whose 6-bit id matches roleID. Kind 0 entries write actor values
	 * back in the same key order used by cacheActorStates, also updating the stored value table.
	 * Kind 1 entries hold two 12-bit fields in the target and pass states[0] and states[1] to
	 * TileMap.setTile.
	 */
	private static final void restoreActorStates(int roleID) {
		Enumeration keys = actorCache.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			int packed = Integer.parseInt(key);
			if (roleID != (packed >> 24 & 0x3f))
				continue;
			int kind = packed >> 30 & 0x3;
			int target = packed & 0xffffff;
			short[] states = (short[]) actorCache.get(key);
			switch (kind) {
				case 0 : {
					if (actorSlots[target] < 0)
						return;
					Actor actor;
					if ((actor = actors[actorSlots[target]]) != null && actor.hasFlag(-2147483628)) {
						byte[][] saveKeys = actor.getSaveKeys();
						if (saveKeys != null) {
							int pos = 0;
							int length;
							if (saveKeys[0] != null) {
								length = saveKeys[0].length;
								for (int k = 0; k < length; k++) {
									short v = states[pos++];
									Actor.storeValue(actor.actorId, saveKeys[0][k], v);
									if (saveKeys[0][k] == 2) {
										actor.status = v;
									} else if (saveKeys[0][k] == 8) {
										actor.x = v << 8;
									} else if (saveKeys[0][k] == 9) {
										actor.y = v << 8;
									} else if (saveKeys[0][k] == 7) {
										actor.action = v;
										// Action and direction go through their setters rather
										// than only the field, so the actor's own state follows
										// the restored value.
										actor.setAction(actor.action);
									} else if (saveKeys[0][k] == 3) {
										actor.direction = v;
										actor.setDirection(actor.direction);
									}

								}

							}
							// Properties are left alone for actors carrying this flag, or when row
							// 1 of the save keys is absent.
							if (actor.hasFlag(-2147483520) || saveKeys[1] == null)
								continue;
							length = saveKeys[1].length;
							for (int k = 0; k < length; k++)
								actor.properties[saveKeys[1][k]] = states[pos++];
						}
					}
				}
					break;
				case 1 : {
					TileMap.setTile(states[0], target >> 12 & 0xfff, target & 0xfff, states[1]);
				}
			}
		}
	}
}
