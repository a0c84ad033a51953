/*
 * Holds the game's shared static state and drives the per-frame logic that runs byte-coded scene
 * scripts against the actor pool, camera and tile map. Each call to updateFrame picks one path:
 * while actors are paused it only moves actors and camera; while queued role actions remain it
 * only advances them; otherwise it reads conducts from scriptBytes until one has to wait for a
 * later frame, and at script end it releases conductRole and restores the saved state. initWorld
 * must run before scripts, since it rebuilds the 80-slot actor free list and per-role data.
 * enterMap and exitGame change the game state and shut down the application.
 */
package game;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import unnamed.FrameTables;
import unnamed.KeyInput;

/**
 * A full-screen canvas that is also run as a thread body; all of its game state is static, so
 * every method shares one world.
 */
public final class GameState extends FullCanvas implements Runnable
{
	/**
	 * Stays -1 until enterMap first records the map being left.
	 */
	private static int lastMapId = -1;
	/**
	 * Compared with a teleport's target map, and packed into cache keys and task flag values.
	 */
	public static int currentMapId = 0;
	
	// Actor the camera follows; null follows the player
	private static ScriptActor currentScene;
	/**
	 * exitGame only clears this when it is set; the MIDlet is destroyed only by a call made while
	 * it is already false.
	 */
	private static boolean running;
	/**
	 * Set by initWorld and passed to TileMap.refresh as its last argument.
	 */
	private static boolean loaded;
	// Pending role actions, 7 entries per record:
	// role, original action, action, repeat count, mode, delay, action
	private static Vector messageQueue;
	// Script pause, counted down once per frame
	private static int levelTime;
	/**
	 * Set by conduct 23 as the script speed shifted left by 8, so it shares the fixed-point scale
	 * of the camera targets.
	 */
	private static int moveSpeed;
	/**
	 * Camera pan target in pixels shifted left by 8; a tile maps to its centre, so tile 3 gives
	 * (3*16+8)<<8 = 14336.
	 */
	private static int cameraTargetX;
	private static int cameraTargetY;
	static short[] armorStats;
	public static int barProgress;
	public static int cameraX2;
	public static int cameraY;
	/**
	 * Fixed pool of 80 slots; when initWorld sees flag 1 it fills every slot with a new BaseScreen
	 * and puts the player in slot 0.
	 */
	public static ScriptActor[] actors = new ScriptActor[80];
	public static int firstActorIndex;
	public static int actorCount2;
	public static short[] actorEntityIds;
	/**
	 * Together with actorPrevFree forms a doubly linked free list over the 80 slots, with -1
	 * marking both ends.
	 */
	public static int[] actorFreeNext;
	private static int[] actorPrevFree;
	
	/**
	 * Reset to 0 by initWorld.
	 */
	private static int freeCount;
	
	/**
	 * Number of conducts in the current script; the loop stops once scriptPos reaches it.
	 */
	private static int scriptLen;
	/**
	 * Incremented before each conduct is read, so it counts conducts already started.
	 */
	private static int scriptPos;
	
	public static Player player;

	private static boolean bossActive;
	
    private static boolean boxArrived;
    
	/**
	 * Number of role records that initWorld loads into actorSlots and actorMasks.
	 */
	private static int actorCount;
	
	public static short[] actorSlots;
    /**
     * One value per role, produced by applyScriptData from that role's loaded data.
     */
    private static long[] actorMasks;
    /**
     * Zeroed only when initWorld runs with flag 1.
     */
    private static int[] pendingFlags;
    /**
     * Task values written by conduct 15, either added to or replaced.
     */
    private static short[] taskStates;
    /**
     * When a task is set to 1, stores currentMapId << 10 | roleId of the script's role; map 3 and
     * role 5 give 3077.
     */
    private static short[] flagVars;
    private static int barMode; 
    /**
     * System variables written by conduct 16; adding wraps at short range, so 32767 + 1 becomes
     * -32768.
     */
    private static short[] ammoTable;
	
	/**
	 * State restored when the script ends; a saved 3 is turned into 4 first.
	 */
	private static byte savedScriptId;
	/**
	 * Actor whose script is running; conduct 15 reads its roleId, so it must be set while a script
	 * runs.
	 */
	private static ScriptActor conductRole;
	/**
	 * Bytecode of the running script, read at scriptIndex; both are dropped at script end.
	 */
	private static byte[] scriptBytes;
	private static int scriptIndex;
	
	/**
	 * Dialog parameters filled by conduct 10 before it switches to state 5.
	 */
	private static short dialogId;
    private static short dialogX2;
    private static short dayTime;
    /**
     * Stored one less than the script argument, so an argument of 1 becomes 0.
     */
    private static short dialogFace;
    private static short dialogStyle;
    
    // Runs pending role actions, then the conducts of the current script
    private static void updateFrame() {
    	
    	// While any actor holds a pause, queued actions and the script are frozen; only actors,
    	// camera and map are updated.
    	if (ScriptActor.pauseCount > 0) {
            updateActors();
            moveCamera(true);
            TileMap.refresh(cameraX2, cameraY, false);
    		return;

    	}
    	// Any queued record blocks the script for the whole frame; conducts resume only once the
    	// queue is empty.
    	if (messageQueue.size() > 0) {
                // Walks records from the last one back in steps of 7, so removing one record never
                // shifts a record still to be visited; a size of 14 visits i = 7 then i = 0.
                for (int i = messageQueue.size() - 7; i >= 0; i -= 7) {
                    final ScriptActor role = (ScriptActor)messageQueue.elementAt(i);
                    // Record fields are kept as strings and parsed again every frame.
                    final int delay = Integer.parseInt( (String)messageQueue.elementAt(i + 5));
                    if (delay > 0) {
                        // delay countdown
                        final int remaining = delay - 1;
                        messageQueue.removeElementAt(i + 5);
                        messageQueue.insertElementAt(String.valueOf(remaining), i + 5);
                        if (remaining == 1) {
                            role.setAction((short)Integer.parseInt((String)messageQueue.elementAt(i + 6)));
                        }
                    } else if (role.isActionDone()) {
                        final int count = Integer.parseInt((String)messageQueue.elementAt(i + 3)) - 1;
                        messageQueue.removeElementAt(i + 3);
                        messageQueue.insertElementAt(String.valueOf(count), i + 3);
                        if (count <= 0) {
                            // Mode 0 restores the action the role had when it was queued; any
                            // other mode holds the current action on its last frame.
                            final int mode = Integer.parseInt( (String)messageQueue.elementAt(i + 4));
                            if (mode == 0) {
                                role.setAction((short)Integer.parseInt((String)messageQueue.elementAt(i + 1)));
                            }
                            else {
                              role.setActionFrame(role.action, role.getFrameCount() - 1, 1342177280);
                            }
                            // Elements are removed from the highest offset down so the lower
                            // offsets of the same record stay valid.
                            messageQueue.removeElementAt(i + 6);
                            messageQueue.removeElementAt(i + 5);
                            messageQueue.removeElementAt(i + 4);
                            messageQueue.removeElementAt(i + 3);
                            messageQueue.removeElementAt(i + 2);
                            messageQueue.removeElementAt(i + 1);
                            messageQueue.removeElementAt(i);
                        }
                    }
                }
            // The frame ends here even if every record was just removed; the script continues next
            // frame.
            return;
    	}
    	
    	// A positive levelTime is a script pause and is only counted down below.
    	if (levelTime <= 0) {
    		// Stays true for the whole script and is cleared only when the script ends.
    		Player.menuOpen = true;
	    	
	        boolean nextConduct = false;
	    	
	        // Runs conducts until one has to wait; nextConduct marks the end of the script
	        while (true) {
	                {// Check Conduct End Flag:
	                    // Once every conduct has been started the loop ends and nextConduct marks
	                    // the script as finished.
	                    if (scriptPos < scriptLen) {
	                    	scriptPos++;
	                    } else {
	                        nextConduct = true;
	                        break;
	                    }
	                }
	
	                // Read next conduct.
	                int conductId;
	                // Each conduct starts with its id byte; arguments are then fetched by id and
	                // argument index through readDialogArg. A case that uses continue runs the
	                // next conduct this frame; one that uses break ends the frame.
	                switch(conductId = scriptBytes[scriptIndex++]) {
		                case 0: { // 修改角色状态:
		                    System.out.println("DEBUG >>　runScript():修改角色状态 conductID=" + conductId);
		                    int roleId = readDialogArg(conductId, 0);
		                    int state = readDialogArg(conductId, 1);
		                    int action = readDialogArg(conductId, 2);
		                    // The fourth argument is read but not used.
		                    readDialogArg(conductId, 3);
		                    final ScriptActor role;
		                    // An unknown role only prints an error; the script still goes on this
		                    // frame.
		                    if ((role = getActor(roleId)) != null) {
		                        role.setState((short)state);
		                        role.setAction(action);
		                        continue;
		                    }
		                    System.out.println(">>Error: CDT_SetRoleStateValueItem invalid parameters!!");
		                    continue;
		                }
		                case 1: { // 移动角色
		                    System.out.println("DEBUG >>　runScript():移动角色 conductID=" + conductId);
		                    int roleId = readDialogArg(conductId, 0);
		                    int tileX = readDialogArg(conductId, 1);
		                    int tileY = readDialogArg(conductId, 2);
		                    int speed = readDialogArg(conductId, 3);
		                    
		                    // Tile to fixed-point centre: + binds before <<, so tile 2 gives
		                    // (2*16+8)<<8 = 10240.
		                    int targetFixedX = (tileX << 4) + 8 << 8;
		                    int targetFixedY = (tileY << 4) + 8 << 8;
		                    
		                    final ScriptActor role;
		                    if ((role = getActor(roleId)) != null) {
		                        role.moveTo(targetFixedX, targetFixedY, speed, true);
		                    }
		                    // Consecutive move conducts run in the same frame
		                    if (scriptPos < scriptLen && scriptBytes[scriptIndex] == 1) {
		                        continue;
		                    }
		                    break;
		                }
		                case 2: { // 传送指令
		                    System.out.println("DEBUG >>　runScript():传送指令 conductID=" + conductId);
		                    int mapId = readDialogArg(conductId, 0);
		                    int tileX = readDialogArg(conductId, 1);
		                    int tileY = readDialogArg(conductId, 2);
		                    short direction = (short)readDialogArg(conductId, 3);
		                    // Teleport targets are plain pixel centres, not shifted to fixed
		                    // point.
		                    short targetX = (short)((tileX << 4) + 8);
		                    short targetY = (short)((tileY << 4) + 8);
		                    
		                    // On the same map the player is placed, turned, reset to the idle
		                    // action and the camera snapped, and the script continues; another map
		                    // goes through switchMap and ends the frame.
		                    if (mapId == currentMapId) {
		                        player.setPosition(targetX, targetY);
		                        int faceDirection = ScriptActor.toDirection(direction);
		                        player.setDirection(faceDirection);
		                        player.tick();
		                        moveCamera(false);
		                        player.halt();
		                        player.attackAction();
		                        player.setState(0);
		                        player.setAction(FrameTables.frameIndices[0][0]);
		                        TileMap.refresh(cameraX2, cameraY, true);
		                        continue;
		                    }
		                    switchMap(mapId, targetX, targetY, direction, true);
		                    break;
		                }
		                case 3: { // 增加角色
		                	System.out.println("DEBUG >>　runScript():增加角色 conductID=" + conductId);
		                    int roleId = readDialogArg(conductId, 0);
		                    int x = readDialogArg(conductId, 1);
		                    int y = readDialogArg(conductId, 2);
		                    int direction = readDialogArg(conductId, 3);
		                    
		                    final ScriptActor role = getOrActivateActor(roleId);
		                    // A role whose roleType entry in armorStats equals 10 is cancelled
		                    // instead of placed, and the script waits after entering state 14.
		                    if (armorStats[role.roleType] == 10) {
		                        role.removeFlags(-2147483646);
		                        role.cancel();
		                        setState(14);
		                        break;
		                    }
		                    x = (x << 4) + 8;
		                    y = (y << 4) + 8;
		                    if (role != null) {
		                        role.addFlags(-2147483640);
		                        role.removeFlags(-2147483646);
		                        role.setPosition((int)(short)x, (int)(short)y);
		                        role.setDirection(ScriptActor.toDirection(direction));
		                        role.setPosition(x, y);
		                        // A role placed while in state 2 is halted.
		                        if (role.isState(2)) {
		                            role.halt();
		                        }
		                    }
		                    continue;
		                }
		                case 4: {// 删除角色
		                	System.out.println("DEBUG >>　runScript():删除角色 conductID=" + conductId);
		                    int roleId = readDialogArg(conductId, 0);
		                    final ScriptActor role = getActor(roleId);
		                    if (role != null) {
		                        role.setActive(false);
		                    }
		                    continue;
		                }
		                case 5: { //修改角色动作
		                	System.out.println("DEBUG >>　runScript():修改角色动作 conductID=" + conductId);
		                    int roleId = readDialogArg(conductId, 0);
		                    int action = readDialogArg(conductId, 1);
		                    int mode = readDialogArg(conductId, 2);
		                    int count = readDialogArg(conductId, 3);
		                    int delay = readDialogArg(conductId, 4);
		                    final ScriptActor role;
		                    if ((role = getActor(roleId)) == null) {
		                        continue;
		                    }
		                    // Pushes one 7-element record in the order given above the queue
		                    // field; the action is stored twice, once for the countdown and once
		                    // for the record.
		                    messageQueue.addElement(role);
		                    messageQueue.addElement(String.valueOf(role.action));
		                    messageQueue.addElement(String.valueOf(action));
		                    messageQueue.addElement(String.valueOf(count));
		                    messageQueue.addElement(String.valueOf(mode));
		                    messageQueue.addElement(String.valueOf(delay));
		                    messageQueue.addElement(String.valueOf(action));
		                    // A zero delay applies the action now; otherwise the countdown in
		                    // updateFrame applies it.
		                    if (delay == 0) {
		                        role.setAction((short)action);
		                    }
		                    // Consecutive action conducts run in the same frame
		                    if (scriptPos < scriptLen && scriptBytes[scriptIndex] == 5) {
		                    	continue;
	                        }
		                    break;
		                }
		                case 6: { // 角色属性
		                	System.out.println("DEBUG >>　runScript():角色属性 conductID=" + conductId);
		                    int index = readDialogArg(conductId, 0);
		                    int mode = readDialogArg(conductId, 1); 
		                    int value = readDialogArg(conductId, 2);
		                    int roleId = readDialogArg(conductId, 3);
		                    final ScriptActor role;
		                    // Requires a found role with a properties array long enough for the
		                    // index; mode 1 sets, mode 0 adds, other modes leave the value
		                    // unchanged.
		                    if ((role = getActor(roleId)) != null && role.properties != null && index < role.properties.length) {
		                        switch (mode) {
		                            case 1: {
		                                role.properties[index] = (short)value;
		                                break;
		                            }
		                            case 0: {
		                                role.properties[index] += value;
		                                break;
		                            }
		                        }
		                        // Only properties 0 and 2 make the role recompute its stats.
		                        if (index == 0 || index == 2) {
		                            role.refreshStats();
		                        }
		                    } else {
		                        System.out.println(">>Error: CDT_SetRolePropertyValueItem invalid parameters!!!");
		                    }
		                    continue;
		                }
		                case 10: { // 对话框
		                	System.out.println("DEBUG >>　runScript():对话 conductID=" + conductId);
		                	dialogId = (short)readDialogArg(conductId, 0);
		                    dialogX2 = (short)readDialogArg(conductId, 1);
		                    dayTime = (short)readDialogArg(conductId, 2);
		                    dialogFace = (short)(readDialogArg(conductId, 3) - 1);
		                    dialogStyle = (short)readDialogArg(conductId, 4);
		                    
		                    // The player is stopped and reset to idle and keys are cleared before
		                    // the dialog state 5 starts; the frame then ends.
		                    player.halt();
		                    player.attackAction();
		                    player.setState(0); 
		                    player.setAction(FrameTables.frameIndices[0][0]);
		                    KeyInput.reset();
		                    player.update();
		                    setState(5);
		                    break;
		                }
		                case 11: { // 创建地物
		                	System.out.println("DEBUG >>　runScript():创建地物 conductID=" + conductId);
		            		int tileX = readDialogArg(conductId, 0);
		            		int tileY = readDialogArg(conductId, 1);
		            		int setLengh = readDialogArg(conductId, 2);
		            		// A length of 3 is treated as 2, both here and when deleting.
		            		if (setLengh == 3) {
		            			setLengh = 2;
		            		}
		            		int setStatus = readDialogArg(conductId, 3);
		            		TileMap.setRegion(setLengh, tileX, tileY, setStatus);
		            		if (TileMap.setRegion(setLengh, tileX, tileY, setStatus)) {
		            			// Cache key keeps the low 12 bits of each coordinate; tile (5, 9)
		            			// gives 5 << 12 | 9 = 20489.
		            			storeCacheEntry(1, currentMapId, (tileX & 0xFFF) << 12 | (tileY & 0xFFF),  new short[] {(byte)setLengh, (byte)setStatus});
		            		}
		            		continue;
		                }
		                case 12: { // 删除地物
		                	int tileX = readDialogArg(conductId, 0);
		            		int tileY = readDialogArg(conductId, 1);
		            		int setLengh = readDialogArg(conductId, 2);
		            		if (setLengh == 3) {
		            			setLengh = 2;
		            		}
		            		// Deleting writes status 0 and, unlike creating, stores nothing in the
		            		// cache.
		            		TileMap.setRegion(setLengh, tileX, tileY, 0);
		            		continue;
		                }
		                case 13: { // 改变角色有效性
		                	System.out.println("DEBUG >>　runScript():改变角色有效性 conductID=" + conductId);
		                	System.out.println("WARNING >> \tNo implement!");
		                    int roleId = readDialogArg(conductId, 0);
		                    int valid = readDialogArg(conductId, 1);
		                    final ScriptActor role;
		                    if ((role = getActor(roleId)) != null) {
		                        // Valid 1 removes the flag bits; any other value adds them.
		                        if (valid == 1) {
		                            role.removeFlags(-2147483616);
		                        } else {
		                        	role.addFlags(-2147483616);
		                        }
		                    }
		                    continue;
		                }
		                case 14: { // 改变系统状态
		                	System.out.println("DEBUG >>　runScript():改变系统状态 conductID=" + conductId);
		                    
		                    // Switches to the given state now and also marks the script finished,
		                    // so any later conducts are not run.
		                    savedScriptId = (byte) readDialogArg(conductId, 0);
		                    setState(savedScriptId);
		                    nextConduct = true;
		                    break;
		            	}
		                case 15: { // 任务状态值
		                	System.out.println("DEBUG >>　runScript():任务状态值 conductID=" + conductId);
		                    int index = readDialogArg(conductId, 0);
		                    int mode = readDialogArg(conductId, 1);
		            		byte value = (byte) readDialogArg(conductId, 2);
		            		boolean additive = (mode == 0);

		            		// Only a value of 1 records which map and role set the task.
		            		if (1 == value) {
		            			// Remember map and role that set the task
		            			flagVars[index] = (short)(currentMapId << 10 | conductRole.roleId);
                            }
		            		if (additive) {
                                taskStates[index] += value;
                            } else {
                            	taskStates[index] = value;
                            }
		            		continue;
		                }
		                case 16: { // 系统变量
		                	System.out.println("DEBUG >>　runScript():系统变量 conductID=" + conductId);
		                	int index = readDialogArg(conductId, 0);
		                    int mode = readDialogArg(conductId, 1);
		            		int value = readDialogArg(conductId, 2);
		            		if (mode == 0) {
                                ammoTable[index] = (short)(ammoTable[index] + (short)value);
		            		} else {
		            			ammoTable[index] = (short)value;
		            		}
		                    continue;
		                }
		                case 20: { //0x14 设置标志
		                	int roleId = readDialogArg(conductId, 0);
		            		int faceId = readDialogArg(conductId, 1);
		            		System.out.println(">>设置标志：roleID=" + roleId + ", faceID=" + faceId);
		            		final ScriptActor role;
		                    if ((role = getActor(roleId)) != null) {
		                        role.setFace(faceId);
		                    }
		            		continue;
		            	}
		                
		                case 21: { //0x15 角色重生
		                	int roleId = readDialogArg(conductId, 0);
		            		int count = readDialogArg(conductId, 1);
		            		int span = readDialogArg(conductId, 2);
		            		System.out.println(">>角色重生：roleID=" + roleId + ", count=" + count + ", span=" + span);
		                    
		            		final ScriptActor role;
		                    if ((role = getActor(roleId)) != null) {
		                        role.respawn();
		                    }
		            		continue;
		            	}
		            	
		                case 22: { //0x16 屏幕控制
		                	int type = readDialogArg(conductId, 0);
		            		int value = readDialogArg(conductId, 1);
		            		System.out.println(">>屏幕控制：type=" + type + ", value=" + value);
		            		
		                    // Types 0 and 1 pass the value as the first or second view size
		                    // argument; type 2 maps values 0 to 4 onto menu modes 4, 5, 0, 2, 1;
		                    // type 3 accepts transition 0 or 1; types 4 and 5 start a fade with
		                    // first argument 1 or 0. Other types and values do nothing.
		                    switch (type) {
		                        case 0: {
		                        	setViewSize(value, 0);
		                            break;
		                        }
		                        case 1: {
		                            setViewSize(0, value);
		                            break;
		                        }
		                        case 2: {
		                            switch (value)
		                            {
		                            case 0x00: {
		                            	setMenuMode(4);
		                                break;
		                            }
		                            case 0x01: {
		                            	setMenuMode(5);
		                            	break;
		                            }
		                            case 0x02: {
		                            	setMenuMode(0);
		                                break;
		                            }
		                            case 0x03: {
		                            	setMenuMode(2);
		                            	break;
		                            }
		                            case 0x04: {
		                            	setMenuMode(1);
		                            	break;
		                            }
		                            default:
		                            	break;
		                            }
		                            break;
		                        }
		                        case 3: {
		                        	switch (value) {
		                        	case 0: {
			                        	setTransition((byte) 0);
			                        	break;
			                        }
			                        case 1: {
			                        	setTransition((byte) 1);
			                        	break;
			                        }
			                        default:
			                        	break;
		                        	}
		                            break;
		                        }
		                        case 4: {
		                        	startFade((byte) 1, 0, value);
		                            break;
		                        }
		                        case 5: {
		                        	startFade((byte) 0, 0, value);
		                            break;
		                        }
		                    }
		            		continue;
		            	}
		                
		                case 23: { //0x17 屏幕移位
		                	int x = readDialogArg(conductId, 0);
		            		int y = readDialogArg(conductId, 1);
		            		int sp = readDialogArg(conductId, 2);
		            		System.out.println(">>屏幕移至某点：x=" + x + ", y=" + y + ", sp=" + sp);
		                    
		            		// Pan speed and target are both put on the fixed-point scale before
		            		// entering camera state 15 with the player idle.
		            		moveSpeed = sp << 8;
			            	cameraTargetX = (x << 4) + 8 << 8;
			                cameraTargetY = (y << 4) + 8 << 8;
			                setState(15);
			                player.halt();
		                    player.attackAction();
		                    player.setState(0);
		                    player.setAction(FrameTables.frameIndices[0][0]);
		                    KeyInput.reset();
		                    player.update();
		            		break;
		            	}
		                
		                case 24: { //0x18 跟随对象
		                	int roleId = readDialogArg(conductId, 0);
		            		System.out.println(">>跟随对象：roleID=" + roleId);
		            		final ScriptActor role;
		                    (role = getActor(roleId)).controlMode = 1548;
		                    role.tick();
		                    // Following the player is stored as null, which the camera treats as
		                    // following the player.
		                    if (role == player)
		                        currentScene = null;
		                    else {
		                        currentScene = role;
		                    }
		                    
		                    // Snaps the camera to the new target and fully refreshes the map
		                    // before the next conduct.
		                    moveCamera(false);
		                    TileMap.refresh(cameraX2, cameraY, true);
		            		continue;
		            	}
		                
		                case 25: { //0x19 镜头移至角色
		                	int roleId = readDialogArg(conductId, 0);
		            		int sp = readDialogArg(conductId, 1);
		            		System.out.println(">>镜头移至角色：roleID=" + roleId + ", sp=" + sp);
		            		
		            		final ScriptActor role = getActor(roleId);
		            		// Takes the role's position as it stands and reuses the moveSpeed left
		            		// by an earlier pan conduct.
		            		cameraTargetX = role.posX;
		                    cameraTargetY = role.posY;
		                    setState(15);
		            		break;
		            	}
		                
		                case 26: { //0x1A 执行延时
		                	int pauseTime = readDialogArg(conductId, 0);
		            		System.out.println(">>执行延时：pauseTime=" + pauseTime);
		                    
		            		// Integer division turns the argument into frames: 350 gives 5, and
		            		// anything below 70 gives 0, so the next frame runs the script again.
		            		levelTime = pauseTime / 70;
		            		break;
		            	}
		                default: {
		                    // Unknown ids read no arguments and the script goes on.
		                    System.out.println("DEBUG >>　runScript(): no match the conduct!");
		                    continue;
		                }
	                }//End of switch.
	                // Reached only after a case breaks out of the switch; it leaves the loop so
	                // the script waits for the next frame.
	                break;
	            }
	        
	        // Clears the role's running flag and drops the script before restoring savedScriptId.
	        if (nextConduct == true) { // End of the current script
		        conductRole.scriptRunning = false;
		        conductRole = null;
		        scriptBytes = null;
		        if (savedScriptId == 3) {
		        	savedScriptId = 4;
		        }
		        setState(savedScriptId);
		        Player.menuOpen = false;
	        }
	        
    	} else if (levelTime > 0) {
    		levelTime--;
    	}
    }
    
    /**
     * Resets the actor pool and per-role data; flag 1 also builds fresh actors, clears pending
     * flags and creates the player.
     */
    private static void initWorld() {
    	if (hasFlag((byte)1)) {
            for (int i = 0; i < actors.length; ++i) {
                actors[i] = new BaseScreen();
            }
            actors[0] = player;
        }
        if (Diagnostics.enabled) {
        	Diagnostics.mode = 0;
        }
        // Links slot j to j+1 and j-1 and marks every slot as unplaced; the two ends are then set
        // to -1.
        for (int j = 0; j < 80; ++j) {
            actorFreeNext[j] = (short)(j + 1);
            actorPrevFree[j] = (short)(j - 1);
            actors[j].slotIndex = -1;
        }
        actorPrevFree[0] = -1;
        actorFreeNext[79] = -1;
        // No actor is in use after the reset.
        firstActorIndex = -1;
        freeCount = 0;
        // Role data is loaded into the shared ScriptActor.roleData buffer and turned into a mask
        // before the next role overwrites it.
        for (int k = 0; k < actorCount; ++k) {
            actorSlots[k] = -1;
            ScriptActor.loadRoleData(k, ScriptActor.roleData);
            actorMasks[k] = applyScriptData(ScriptActor.roleData);
        }
        if (hasFlag((byte)1)) {
            for (int i = 0; i < pendingFlags.length; ++i) {
                pendingFlags[i] = 0;
            }
            // The player is created in slot 0 before initHero runs.
            createActor(0, true);
            player.initHero();
            setTransition((byte)0);
        }
        loaded = true;
        barMode = 0;
        barProgress = 0;
        player.stateTimer = 0;
        KeyInput.reset();
        TileMap.refresh(cameraX2, cameraY, loaded);
        System.gc();
    }
    
    /**
     * Records the map being left before switching to state 3.
     */
    private static void enterMap(final int mapId) {
        lastMapId = currentMapId;
        currentMapId = mapId;
        setState(3);
    }
    
    /**
     * Resets the clip to the whole 176 by 220 screen before filling it.
     */
    public static void fillScreen(final Graphics g, final int color) {
        g.setColor(color);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
    }
    
    /**
     * A call made while running is set only clears it and returns; a later call stops audio and
     * destroys the MIDlet.
     */
    protected static void exitGame() {
        AudioPlayer.stop();
        if (running) {
            running = false;
            return;
        }
        AudioPlayer.stop();
        ((MIDlet)CMIDlet.instance).notifyDestroyed();
        CMIDlet.instance.destroyApp(true);
    }
    
    /**
     * Returns boxArrived, which none of these methods sets.
     */
    static boolean isPaused() {
        return boxArrived;
    }
    
    /**
     * Clears bossActive.
     */
    static void clearRedrawFlag() {
		bossActive = false;
	}
    
}
