/*
 * Game canvas whose state is almost entirely static, shared by every method. runLoadStep is called
 * repeatedly and uses the loadReady counter to spread a map change over many calls: release,
 * tiles, animation-set diff, chunked set loading, cell loading, then script and scene data.
 * advanceScene and resetScene play a scene group taken from the tables filled by loadGroups, using
 * curGroup, curFrame and activeScene. Key events are turned into masks for KeyInput, and fades and
 * bars only set fields before passing numbered commands to queueCommand.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.FrameTables;
import unnamed.KeyInput;

/**
 * All fields are static, so a second instance of this canvas would share the same scene, load and
 * input state.
 */
public final class GameState extends FullCanvas
  implements Runnable
{
  private static Graphics screenGraphics;
  protected static int curScene;
  private static int lastState;
  private static int lastMapId = -1;
  public static int frameCounter2 = 0;
  public static boolean soundOn;
  public static Player player;
  /**
   * One byte per link entry from loadConfig, parallel to linkA, armorStats, linkType and linkFlag;
   * all five arrays have enemyTimer entries.
   */
  static byte entryFlags[];
  private static int actorCount;
  /**
   * Flat array of shorts for all actors of a scene; actor i's data runs from
   * actorFlags[actorTypeIds[i]] up to just before actorFlags[actorTypeIds[i + 1]].
   */
  public static short actorFlags[];
  public static short actorTypeIds[];
  /**
   * One entry per scene actor; resetScene treats a negative entry as having no object in actors.
   */
  public static short actorSlots[];
  private static long actorMasks[];
  /**
   * freeNext links actor indices into a list that starts at firstActorIndex and ends at a negative
   * value; advanceScene walks it.
   */
  public static int freeNext[];
  public static int firstActorIndex;

  /**
   * Fixed table of 80 actors; actorSlots values index into it.
   */
  public static Actor actors[] = new Actor[80];

  static byte diffculty;

  public static int coins;
  public static Image buttonImage;
  public static Image iconImage;

  public static int camX;
  public static int camY;

  /**
   * -1 in curGroup and curFrame means no scene group is running; advanceScene starts a group when
   * curFrame is negative.
   */
  static int curGroup, curFrame;
  static int frameCounter;
  private static int groupCount;
  /**
   * Filled together by loadGroups: for group i, groupLengths[i] is how many frames it plays,
   * animTable[i][j] are the ids it activates, and mapTiles[i][j] holds 9-byte records.
   */
  private static short groupLengths[];
  private static byte groupSizes[];
  private static short animTable[][];
  static byte mapTiles[][][];
  static int curActor;
  static Actor activeScene;

  static String dialogLines[];
  static boolean dialogDone;

  /**
   * Step counter of runLoadStep; only the values 1, 15, 25, 26 to 79, 85 and 90 do work.
   */
  private static int loadReady;
  private static int configCount;
  /**
   * Byte offsets into scenes.bin, one per scene plus a closing entry, read from config.bin.
   */
  private static int lineWidths[];
  private static int animIndex, animCount;
  public static short currentLevel;
  private static short bossHp;

  /**
   * Per map index, the list of animation set ids that map needs; it drives which sets are loaded
   * and released.
   */
  private static short enemyTable[][];

  private static int enemyTimer;

  static short linkA[],
      armorStats[];
  static byte linkType[];
  private static byte linkFlag[];

  private static int rmsRecordId;

  private static int keyTable[][];
  /**
   * Bitset over set ids with 64 ids per long, so id s sits in word s / 64 at bit s % 64.
   */
  private static long animMask[];

  private static DataInputStream animStream;

  /**
   * Holds framesCount + 1 offsets, so the byte size of set i is animOffsets[i + 1] -
   * animOffsets[i].
   */
  private static int animOffsets[];

  private static int animCursor;

  /**
   * Bitsets over the bossHp cells: activeBits are loaded cells, timeStamps are cells wanted by the
   * new map, recordTimes are cells to free and sessionTimes are cells to read.
   */
  private static long activeBits[],
      timeStamps[],
      recordTimes[],
      sessionTimes[];
  private static int flagBits;
  private boolean touchEnabled = false;
  private boolean touchDown = false;

  private static byte flashDir;

  private static byte fadeDir;
  private static int fadeStep;
  public static int barProgress;
  private static int barMode;
  private static int barMinTop, barMinBottom;
  private static int fadeLevel;

  private static byte[][][] levelTilesA;

  private static byte[][][] levelTilesB;

  private static String dialogTexts[];

  private static boolean altFlag1, altFlag2;
  public static int dialogState;
  public static int actionCode;

  /**
   * 按给定的变换类型绘制图像的一个区域
   * drawRotatedImage
   * @param g 图形的Graphics
   * @param img 需要变换的图形
   * @param srcX 区域左上角的x
   * @param srcY 区域左上角的y
   * @param w 区域的宽
   * @param h 区域的高
   * @param x 绘制图形的x坐标
   * @param y 绘制图形的y坐标
   * @param anchor 定位
   * @param transform 变换类型 (0..7)
   */
  public static void drawRotatedImage(Graphics g,
                                      Image img,
                                      int srcX,
                                      int srcY,
                                      int w,
                                      int h,
                                      int x,
                                      int y,
                                      int anchor,
                                      int transform) {
    // The clip is w by h at (x, y), or h by w for transforms 1, 3, 6 and 7, which swap the axes.
    // The whole image is then drawn shifted so that the wanted region falls in the clip, and for
    // flipped axes the offset counts from the far edge. For example, with ROTATE_180, a 100-wide
    // image, srcX 10 and w 20, the image is drawn at x - 70.
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    switch (transform) {
      case 0:
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, anchor);
        break;
      case 1:
        g.setClip(x, y, h, w);
        dg.drawImage(
        img,
        x - srcY,
        y - (img.getWidth() - srcX - w),
        anchor,
        DirectGraphics.ROTATE_90);
        break;
      case 2:
        g.setClip(x, y, w, h);
        dg.drawImage(
        img,
        x - (img.getWidth() - srcX - w),
        y - (img.getHeight() - srcY - h),
        anchor,
        DirectGraphics.ROTATE_180);
        break;
      case 3:
        g.setClip(x, y, h, w);
        dg.drawImage(
        img,
        x - (img.getHeight() - srcY - h),
        y - srcX,
        anchor,
        DirectGraphics.ROTATE_270);
        break;
      case 4:
        g.setClip(x, y, w, h);
        dg.drawImage(
        img,
        x - (img.getWidth() - srcX - w),
        y - srcY,
        anchor,
        DirectGraphics.FLIP_HORIZONTAL);
        break;
      case 5:
        g.setClip(x, y, w, h);
        dg.drawImage(
        img,
        x - srcX,
        y - (img.getHeight() - srcY - h),
        anchor,
        DirectGraphics.FLIP_VERTICAL);
        break;
      case 6:
        g.setClip(x, y, h, w);
        dg.drawImage(
        img,
        x - (img.getHeight() - srcY - h),
        y - (img.getWidth() - srcX - w),
        anchor,
        DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
        break;
      case 7:
        g.setClip(x, y, h, w);
        dg.drawImage(
        img,
        x - srcY,
        y - srcX,
        anchor,
        DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
        break;
      default:
        break;
    }
    // Always resets the clip to a 176 by 220 rectangle, even for an unknown transform that drew
    // nothing, so callers cannot keep an earlier clip.
    g.setClip(0, 0, 176, 220);
    return;
  }

  /* 读取动画信息，建立帧-组转换表 */
  private static void loadGroups(DataInputStream file)
      throws IOException {

    // The layout is a byte group count, then per group a short length and a byte size, then per
    // entry a short id, a byte record count and 9 bytes per record. Counts are read as signed
    // bytes, so they must stay within 0 to 127.
    groupLengths = new short[groupCount = file.readByte()];
    groupSizes = new byte[groupCount];
    animTable = new short[groupCount][];
    mapTiles = new byte[groupCount][][];

    for (int i = 0; i < groupCount; i++) {
      groupLengths[i] = file.readShort();
      byte size = file.readByte();
      groupSizes[i] = (byte) size;
      animTable[i] = new short[size];
      mapTiles[i] = new byte[size][];
      for (int j = 0; j < size; j++) {
        animTable[i][j] = file.readShort();
        byte len = file.readByte();
        mapTiles[i][j] = new byte[len * 9];
        file.read(mapTiles[i][j]);
      }
    }
  }

  /**
   * Linear search that returns the first group whose id list contains frame, or -1 if none does.
   */
  static int getGroup(int frame) {
    for (int i = 0; i < groupCount; i++)
      for (int j = 0; j < groupSizes[i]; j++)
        if (animTable[i][j] == frame)
          return i;
    return -1;
  }

  static void resetScene() {
    curFrame = curGroup = -1;
    short slot;

    // curActor must be a valid actor index here; the actor keeps its slot but is switched off.
    if ((slot = actorSlots[curActor]) >= 0) {
      actors[slot].setEnabled(false);
    }
    curActor = -1;
    activeScene = null;
    // Mode 3 zeroes the bar fields and queues command 0, 8.
    setMenuMode(3);

    dialogLines = null;

    // The player is only reset while it holds a slot; the mask keeps only its bits of flags and
    // clears the rest.
    if (player.activeSlot >= 0) {
      if (player.frameId == FrameTables.frameIndices[0][0]) {
        player.resetFrame();
        player.setState(0);
      }
      player.flags &= 0x300000ff;
      player.setTimer(1090519040);

    }
  }

  /* 运行场景 */
  private static void advanceScene() {
    // A new group starts here, so curGroup and activeScene must already be set. The indices of all
    // listed actors are cleared first, so only the actors of this group end up with index 0 to
    // size - 1.
    if (curFrame < 0) {
      // begin running a new group
      for (int j = firstActorIndex; j >= 0; j = freeNext[j]) {
        actors[j].index = -1;
      }

      curFrame = 0; // start processing the group
      frameCounter = 0;

      for (int i = 0; i < groupSizes[curGroup]; i++) {
        // create an actor in this scene
        Actor t_actor;
        t_actor = getOrActivateActor(animTable[curGroup][i]);

        t_actor.index = i;
        t_actor.phase = 0;

        t_actor.reset();
      }

      dialogLines = null;

      // Unlike later frames, the start of a group tests activeScene's flag for 0 or 1 to choose
      // whether to set menu mode 0.
      if (activeScene.getFlag(16399) == 0 || activeScene.getFlag(16399) == 1) {
        GameState.setMenuMode(0);
      }

    } else {
      // show the next frame of the scene
      if (dialogDone) {
        // While paused, the frame advances on every third call; otherwise it advances every call
        // and frameCounter grows by 3 to stay in step. Six paused calls move curFrame by 2.
        if (++frameCounter % 3 == 0) curFrame++;
      } else {
        frameCounter += 3;
        curFrame++;
      }
      // The group ends once groupLengths frames have played; in scene 14 the previous state is
      // then restored.
      if (curFrame >= groupLengths[curGroup]) {
        resetScene();
        if (curScene == 14) {
          setState(lastState);
          return;
        }
      } else {
        if ((activeScene.getFlag(16399) != 2)
            && (activeScene.getFlag(16399) != 1)) {
          // Positions carry 8 fraction bits, so posX 2560 gives camX 10.
          camX = activeScene.posX >> 8;
          camY = activeScene.posY >> 8;
          if (activeScene.phase == 0) moveCamera(true);
          else moveCamera(false);
        } else {
          moveCamera(true);
          if (activeScene.getFlag(16399) == 1) {
            player.tick();
          }

        }

      }
    }
  }

  /**
   * Writes only when the value changes, which ends the same as a plain assignment.
   */
  static void setPaused(boolean b) {
    if (dialogDone == b) {

      return;
    }
    dialogDone = b;
  }

  /**
   * Each call does the work for the current loadReady value and returns it plus one; calls that
   * hit no listed value do nothing. frameCounter2 is the map being loaded and lastMapId the map
   * before it.
   */
  private static int runLoadStep() {

    // do an incremental loading step
    if (loadReady == 1) {//清理
      releaseResources(false);
    }
    else if (loadReady == 15) {//载入Tile
      TileMap.load(frameCounter2);
    } else if (loadReady == 25) {//分析需要加载的动画

      // step 1. load animation references
      // step 1.1. create temp buffers
      int mapIdxCurr = frameCounter2,
          mapIdxLast = lastMapId;
      // The arrays are only reallocated when their size changes, so sets and cells already loaded
      // carry over to the next map.
      if ((SpriteSet.cells == null) || (SpriteSet.cells.length != bossHp)) {
        SpriteSet.cells = new Cell[bossHp];
      }
      if ((SpriteSet.sets == null) || (SpriteSet.sets.length != animCount)) {
        SpriteSet.sets = new SpriteSet[animCount];
      }
      int s;
      if (animMask == null) {
        animMask = new long[animCount / 64 + 1];
      }
      for (int i = 0; i < animMask.length; i++) {
        animMask[i] = 0;
      }
      if (activeBits == null) {
        activeBits = new long[bossHp / 64 + 1];
      }
      timeStamps = new long[activeBits.length];
      recordTimes = new long[activeBits.length];
      sessionTimes = new long[activeBits.length];

      // step 1.2. track necessary animations
      for (int p = enemyTable[mapIdxCurr].length - 1; p >= 0; p--) {
        s = enemyTable[mapIdxCurr][p];
        animMask[s / 64] |= 1l << (s % 64);
      }
      if (mapIdxLast != -1) {
        for (s = enemyTable[mapIdxLast].length - 1; s >= 0; s--) {
          int t;
          if ((animMask[(t = enemyTable[mapIdxLast][s]) / 64] & (1l << (t % 64))) != 0) {
            animMask[t / 64] &= ~(1l << (t % 64));
          }

        }//标记屏蔽
      }

      // animation.bin is opened only if some bit is still set. Its header is the set count, the
      // cell count and then set count + 1 int offsets, and the break keeps it to a single stream.
      for (s = 0; s < animMask.length; s++) {

        if (animMask[s] != 0) {
          // step 2. open stream to reading animation data and skip the offset values
          animCursor = 0;
          animStream = null;
          try {
            animStream = new DataInputStream("".getClass().getResourceAsStream("/bin/animation.bin"));
            int framesCount = animStream.readShort();
            animStream.readShort(); // count of cells
            animOffsets = new int[framesCount + 1];

            for (int i = 0; i < animOffsets.length; i++) {
              animOffsets[i] = animStream.readInt();
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }

          break;
        }
      }

    } else if (25 < loadReady && loadReady < 80) {//加载动画
      // Each call from 26 to 79 reads or skips at most two sets.
      if (!loadAnimChunk()) {
        if (loadReady >= 80) loadReady = 79;
      }

    } else if (loadReady == 85) {//加载动画结束

      // Runs once the set chunks are done; it reads the cell part of the same stream.
      applyAnimState();
    } else if (loadReady == 90) {//加载脚本和场景
      // step 0. load script data
      int index = frameCounter2;

      DataInputStream dataFile = null;
      try {
        // Script blocks and the text table come from one stream, in that order, before the scene
        // itself is read from scenes.bin.
        dataFile = new DataInputStream("".getClass().getResourceAsStream("/bin/script.bin"));
        loadScriptBlocks(dataFile, index);
        loadTextTable(dataFile, index);
        dataFile.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      loadScene(frameCounter2);
    }

    // The first call with loadReady 0 returns 1.
    return ++loadReady;
  }

  /* 释放场景数据 */
  public static void releaseResources(boolean releaseAll) {
    // Actor, group and tile data are always dropped.
    actorFlags = null;
    actorTypeIds = null;
    actorSlots = null;
    actorMasks = null;
    TileMap.clear();
    // With releaseAll, every set and the cell bitsets go. Otherwise only sets used by lastMapId
    // and not by frameCounter2 are freed, so both must still name those maps when this runs.
    if (releaseAll) {
      for (int i = 0; i < animCount; i++) {
        if (SpriteSet.sets[i] != null) {
          SpriteSet.sets[i].release();
          SpriteSet.sets[i] = null;
          System.out.println("DEBUG >>　realse animation[" + i + "].");
        }
      }
      activeBits = null;
      timeStamps = null;
      recordTimes = null;
      sessionTimes = null;
      SpriteSet.sets = null;
    } else if (enemyTable != null) {
      releaseAnimations(frameCounter2, lastMapId);
    }

    animTable = null;
    groupSizes = null;
    groupLengths = null;
    mapTiles = null;
    // Marks no scene running, because the group tables it needs are now gone.
    curGroup = curFrame = -1;
    curActor = -1;
    levelTilesA = null;
    levelTilesB = null;
    dialogTexts = null;
    //手动控制GC
    System.gc();
  }

  /* 读取配置文件 */
  private static void loadConfig() {
    DataInputStream dataFile = null;
    try {
      // config.bin has a byte map count, then count + 1 scene offsets, four shorts, each map's id
      // list as a short length plus shorts, and a byte link count followed by 7-byte link records.
      dataFile = new DataInputStream("".getClass().getResourceAsStream("/bin/config.bin"));
      configCount = dataFile.readByte();
      lineWidths = new int[configCount + 1];
      //偏移表
      for (int i = 0; i < lineWidths.length; i++) {
        lineWidths[i] = dataFile.readInt();
      }
      animIndex = dataFile.readShort();
      animCount = dataFile.readShort();
      currentLevel = dataFile.readShort();
      bossHp = dataFile.readShort();
      // The TileMap cell table is sized from currentLevel, and SpriteSet's from bossHp in
      // runLoadStep.
      TileMap.cells = new Cell[currentLevel];
      enemyTable = new short[configCount][];

      for (int i = 0; i < configCount; i++) {
        enemyTable[i] = new short[dataFile.readShort()];

        for (int j = 0; j < enemyTable[i].length; j++) {
          enemyTable[i][j] = dataFile.readShort();
        }

      }
      enemyTimer = dataFile.readByte();
      linkA = new short[enemyTimer];
      armorStats = new short[enemyTimer];
      linkType = new byte[enemyTimer];
      entryFlags = new byte[enemyTimer];
      linkFlag = new byte[enemyTimer];
      for (int i = 0; i < enemyTimer; i++) {
        linkA[i] = dataFile.readShort();
        armorStats[i] = dataFile.readShort();
        linkType[i] = dataFile.readByte();
        entryFlags[i] = dataFile.readByte();
        linkFlag[i] = dataFile.readByte();
      }

      dataFile.close();
    } catch (Exception ex) {

    }
  }

  /* 加载场景 */
  private static void loadScene(int index) {

    DataInputStream dataFile = null;

    try {
      dataFile = new DataInputStream("".getClass().getResourceAsStream("/bin/scenes.bin"));
      // lineWidths[index] is the byte offset of this scene within scenes.bin.
      dataFile.skip(lineWidths[index]);
      dataFile.readShort();
      rmsRecordId = dataFile.readShort();
      flagBits = dataFile.readInt();

      dataFile.readShort();
      // The offsets are in bytes and are halved into short indices. Offsets {0, 6, 10} give
      // actorTypeIds {0, 3, 5} and five shorts in actorFlags, so actor 0 owns entries 0 to 2.
      actorSlots = new short[actorCount = dataFile.readShort()];
      int actorOffsets[] = new int[actorCount + 1];
      actorTypeIds = new short[actorCount + 1];
      actorMasks = new long[actorCount];
      for (int i = 0; i < actorOffsets.length; i++) {
        actorOffsets[i] = dataFile.readInt();
        actorTypeIds[i] = (short) (actorOffsets[i] >> 1);
      }
      actorFlags = new short[actorOffsets[actorCount] >> 1];
      for (int i = 0; i < actorFlags.length; i++) {
        actorFlags[i] = dataFile.readShort();
      }

      // scene definition
      loadGroups(dataFile);

      dataFile.close();

      // A negative record id means the scene has no key table.
      if (rmsRecordId >= 0) {
        loadKeyTable(rmsRecordId);
      }

    } catch (Exception ex) {
      ex.printStackTrace();

    }
  }

  private static void loadKeyTable(int index) {
    try {
      DataInputStream dataFile = null;
      int keyTableOffsets[];

      dataFile = new DataInputStream("".getClass().getResourceAsStream("/bin/keyArray.bin"));
      // The file starts with a short row-block count and count + 1 int offsets.
      keyTableOffsets = new int[dataFile.readShort() + 1];
      for (int i = 0; i < keyTableOffsets.length; i++) {
        keyTableOffsets[i] = dataFile.readInt();
      }
      dataFile.skip(keyTableOffsets[index]);
      keyTable = new int[dataFile.readShort()][];
      for (int i = 0; i < keyTable.length; i++) {
        short lineLength;
        // The stored length is multiplied by 4, so a stored 3 gives a row of 12 ints.
        keyTable[i] = new int[lineLength = (short) (dataFile.readShort() << 2)];
        for (int j = 0; j < lineLength; j++) {
          keyTable[i][j] = dataFile.readInt();
        }
      }
      dataFile.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /* 加载场景动画 */
  private static boolean loadAnimChunk() {
    // check existence
    if (animStream == null || animOffsets == null) {
      // Returns true with nothing to do when no stream was opened for this map.
      return true;
    }

    // read animations incrementally
    try {
      for (int i = 0; i < 2 && animCursor < animCount; i++) {
        // The stream must sit at the start of set animCursor. Marked sets are parsed; others are
        // skipped by their byte size from animOffsets.
        if ((animMask[animCursor / 64] & (1l << (animCursor % 64))) != 0) {
          SpriteSet.sets[animCursor] = SpriteSet.read(animStream);
          System.out.println("Debug >>LOADANIMATION [" + animCursor + "]");

        } else {
          animStream.skip(animOffsets[animCursor + 1] - animOffsets[animCursor]);
        }
        animCursor++;
      }
      // False means sets remain for a later call; an exception also returns false.
      if (animCursor < animCount) {
        return false;
      } else return true;

    } catch (Exception ex) {
      ex.printStackTrace(); // unexpected exception
      return false;
    }
  }

  /**
   * Loads every set and cell from the named file in one pass and returns false on any exception.
   */
  private static boolean loadAnimFile(String name) {
    // read file header
    DataInputStream dataFile = null;
    try {
      dataFile = new DataInputStream("".getClass().getResourceAsStream(name));
      int setsCount = dataFile.readShort(),
          cellsCount = dataFile.readShort();
      SpriteSet.sets = new SpriteSet[setsCount];
      SpriteSet.cells = new Cell[cellsCount];

      // read animations offsets
      int tableSets[] = new int[setsCount + 1];
      // The offset tables are only read to move past them, because every entry is then read in
      // order.
      for (int i = 0; i < tableSets.length; i++) {
        tableSets[i] = dataFile.readInt();
      }
      for (int i = 0; i < setsCount; i++) {
        SpriteSet.sets[i] = SpriteSet.read(dataFile);
      }

      // read cells offsets
      int cellsOff[] = new int[cellsCount + 1];
      for (int i = 0; i < cellsOff.length; i++) {
        cellsOff[i] = dataFile.readInt();
      }
      for (int i = 0; i < cellsCount; i++) {
        SpriteSet.cells[i] = Cell.read(dataFile);
      }

      dataFile.close();

    } catch (Exception ex) {
      return false;
    }

    // no exception, file loaded, then
    return true;
  }

  /**
   * This relies on loadAnimChunk having gone through every set, so that the stream sits at the
   * cell offset table of bossHp + 1 ints.
   */
  private static void applyAnimState() {
    try {
      // Update appeared animations
      for (int i = 0; i < enemyTable[frameCounter2].length; i++) {
        int s = enemyTable[frameCounter2][i];
        SpriteSet.sets[s].applyStamps(timeStamps);
      }

      int[] cellsOff = new int[bossHp + 1];
      for (int i = 0; i < cellsOff.length; i++) {
        cellsOff[i] = animStream.readInt();
      }

      for (int i = 0; i < activeBits.length; i++) {
        // recordTimes become loaded but unwanted cells and sessionTimes wanted but unloaded ones.
        // With active 0110 and wanted 0011 this gives free 0100 and load 0001, leaving active at
        // 0011.
        recordTimes[i] = (activeBits[i] ^ timeStamps[i]) & activeBits[i];
        sessionTimes[i] = (activeBits[i] ^ timeStamps[i]) & timeStamps[i];
        activeBits[i] |= sessionTimes[i];
        activeBits[i] &= ~recordTimes[i];
      }

      // Free dismissed cells first
      for (int i = 0; i < bossHp; i++) {
        if ((recordTimes[i / 64] & (1l << (i % 64))) != 0) {
          SpriteSet.cells[i].release();
        }
      }

      // Then load this scene's own cells
      for (int i = 0; i < bossHp; i++) {
        if ((sessionTimes[i / 64] & (1l << (i % 64))) != 0) {
          SpriteSet.cells[i] = Cell.read(animStream);
        } else {
          animStream.skip(cellsOff[i + 1] - cellsOff[i]);
        }
      }
      animStream.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      animStream = null;
      animOffsets = null;
    }
  }

  private static void releaseAnimations(int nextIndex, int lastIndex) {
    int s;
    // The mask ends up holding the sets of lastIndex that nextIndex does not use. With last {2, 5}
    // and next {5}, only set 2 is released; every marked set must be non-null.
    long[] mask = new long[animCount / 64 + 1];
    if (lastIndex != -1) {
      for (s = enemyTable[lastIndex].length - 1; s >= 0; s--) {
        int t;
        mask[(t = enemyTable[lastIndex][s]) / 64] |= 1l << (t % 64);
      }
    }
    for (s = enemyTable[nextIndex].length - 1; s >= 0; s--) {
      int t;
      if ((mask[(t = enemyTable[nextIndex][s]) / 64] & (1l << (t % 64))) != 0) {
        mask[t / 64] &= ~(1l << (t % 64));
      }

    }

    for (int i = 0; i < animCount; i++) {
      int bank;
      byte shift;
      if ((mask[bank = i / 64] & (1l << (shift = (byte) (i % 64)))) != 0) {
        SpriteSet.sets[i].release();
        SpriteSet.sets[i] = null;
        System.out.println("DEBUG >>\u3000\trelease m_animations[" + i + "]");
      }
    }
  }

  /**
   * Called when the canvas is hidden: stops the sound and remembers what has to be restored.
   */
  protected final void hideNotify() {
    AudioPlayer.stop();
    // In scene 2 the sound is marked for restart in showNotify; in scene 4 play switches to state
    // 6.
    if (curScene == 2) {
      touchEnabled = true;
      return;
    }
    if (curScene == 4) {
      touchDown = true;
      setState(6);
    }
  }


  /**
   * Called when the canvas is shown again: restarts the sound if it was stopped by hideNotify.
   */
  protected final void showNotify() {
    if (touchEnabled) {
      AudioPlayer.play(0, -1);
      touchEnabled = false;
      return;
    }
    if (touchDown) {
      touchDown = false;
    }
  }


  protected final void keyPressed(int keyCode) {
    // Negative key codes are folded to positive, so both signs map to the same handling.
    if (keyCode < 0) keyCode = -keyCode;
    // In scene 4, key 11 is ignored entirely, with no mask update.
    if ((keyCode == 11) && (curScene == 4)) return;
    if ((curScene == 4) ||
        (curScene == 6) ||
        (curScene == 24)) {
      // The alternate flags choose between state 99 with actionCode and state 100 with
      // dialogState.
      if (keyCode == KEY_STAR) {
        if (!altFlag1) {
          actionCode = 0;
          setState(99);
        } else {
          dialogState = 1;
          setState(100);
        }
      }
      if (keyCode == KEY_POUND) {
        if (!altFlag2) {
          actionCode = 1;
          setState(99);
        } else {
          dialogState = 2;
          setState(100);
        }
      }
      if (keyCode == KEY_NUM0) {
        if (curScene == 4) {
          // In scene 4, the 0 key acts only while player.counts[2] is below 10.
          if ((!altFlag2) && (player.counts[2] < 10)) {
            actionCode = 1;
            setState(99);
          }
        } else if ((curScene == 6) || (curScene == 24)) {
          // Flips soundOn and starts or stops the sound to match.
          if (soundOn = !soundOn) AudioPlayer.play(0);
          else AudioPlayer.stop();
        }
      }
    }

    int mostKeys;
    // The mask is ORed into the held-key set and the whole set is queued, so each queue entry is a
    // snapshot of every key held.
    KeyInput.enqueue(KeyInput.currentKeys |= mostKeys = (KeyInput.toKeyMask(keyCode)));

  }

  /**
   * Key UP Event
   * @param keyCode key code
   */
  protected final void keyReleased(int keyCode) {

    // Clears the released key's bit and queues the remaining set of held keys.
    KeyInput.enqueue(KeyInput.currentKeys &= ~(KeyInput.toKeyMask(keyCode)));

  }

  private static void setTransition(byte direction) {
    flashDir = direction;
    // Only records the direction; the effect is left to queued command 1, 2.
    queueCommand(1, 2);
  }

  /* 把两个字节拼成一个short，hi为高字节 */
  static short packShort(byte hi, byte lo) {
    // The low byte is masked so that it does not sign-extend: hi 0x01 and lo 0xFF give 511 instead
    // of -1.
    return (short) (hi << 8 | (lo & 0xff));
  }

  private static void startFade(byte direction, int duration, int FPS) {
    // Direction 1 starts at level 0 and any other value starts at 255.
    if (direction == 1) fadeLevel = 0;
    else fadeLevel = 255;
    fadeDir = direction;
    // For FPS 10 the step is 1785, and FPS 0 throws ArithmeticException.
    fadeStep = 17850 / FPS;
    queueCommand(1, 10);
  }

  public static void setMenuMode(int state) {
    // Each mode sets barMode, barProgress and the bar minimums and then queues command 1, 8. Mode
    // 3 queues 0, 8, mode 6 clears the band at once without queuing, and other values do nothing.
    if (state == 1) {
      barMode = 1;
      barProgress = 18;
      queueCommand(1, 8);

    } else if (state == 2) {
      barMode = 2;
      barProgress = 0;
      queueCommand(1, 8);

    } else if (state == 4) {
      barMinTop = 0;
      barMinBottom = 0;
      barMode = 4;
      barProgress = 0;
      queueCommand(1, 8);
    } else if (state == 5) {
      barMinTop = 44;
      barMinBottom = 22;
      barMode = 5;
      barProgress = 18;
      queueCommand(1, 8);
    } else if (state == 0) {
      barProgress = 0;
      barMinTop = 44;
      barMinBottom = 22;
      barMode = 0;
      queueCommand(1, 8);
    } else if (state == 3) {
      barMode = 3;
      barMinTop = 0;
      barMinBottom = 0;
      barProgress = 0;
      queueCommand(0, 8);

    } else if (state == 6) {
      clearBand(screenGraphics, 0, 0, 220);
      barMode = 6;
    }

  }

}
