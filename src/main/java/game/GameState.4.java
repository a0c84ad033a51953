package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.FrameTables;
import unnamed.GameTables;
import unnamed.GameUtil;
import unnamed.KeyInput;
import unnamed.XConnection;

public final class GameState
  extends FullCanvas
  implements Runnable
{
  private static Graphics screenGraphics;
  private static DirectGraphics directGraphics;
  protected static int curScene;
  private static int lastState;
  public static int frameCounter2 = 0;
  private static Image logoImage;
  private static int fadeLevel;
  public static boolean soundOn;
  private static int actorStep;
  public static Player player;
  public static short[] actorFlags;
  public static int[] freeNext;
  public static int firstActorIndex;
  public static int actorCount2;
  public static Actor[] actors = new Actor[80];
  private static boolean loaded;
  static byte difficulty;
  public static int coins;
  public static Image buttonImage;
  public static Image iconImage;
  private static final String[][] helpText;
  private static int cursorMin;
  private static int blinkCounter;
  private static int[] keyCodes;
  private static int keyIndex;
  private static boolean blinkPhase;
  private static int menuCursor;
  private static String[] menuItems;
  private static int animCol;
  private static int animRow;
  private static int frameDelay;
  private static int exitTimer;
  private static byte cacheMode;
  private static Image loadingBar;
  private static int bonusCount;
  private static int lifeCount;
  private static int loadBarWidth;
  private static int comboCount;
  private static Image hudIcons;
  private static Image digitFont;
  public static String[] itemNames;
  public static byte difficultyLevel;
  private static int pageCount;
  private static int pageIndex;
  private static int moveSpeed;
  private static int cameraX;
  private static int cameraY2;
  private static int cameraTargetX;
  private static int cameraTargetY;
  private static int playerDir;
  private static int playerFrame;
  public static int camY;
  public static int cameraX2;
  public static int cameraY;
  public static short[] actorStats;
  static int curGroup;
  static int curFrame;
  static byte[][][] mapTiles;
  static Actor activeScene;
  private static int loadReady;
  private static int loadProgress;
  private static short[] bufferCopy;
  private static int[] charWidths;
  private static int[] counters;
  private static int[] pendingFlags;
  public static int[] slotCounts;
  public static String[] dialogOptions;
  private static short[] ammoTable;
  private static short[] ammoCost;
  private static short[] flagVars;
  private static byte[] flagKinds;
  private static short dialogId;
  private static String dialogString;
  private static int caretX;
  private static int caretY;
  private static int dialogFirstLine;
  private static int caretPos;
  private static int blinkTicks2;
  private static int dialogOptionCount;
  private static int dialogChoice;
  private static int blinkTimer;
  private static int blinkRate;
  private static int blinkPhase2;
  private static boolean blinkOn;
  private static int brightness;
  private static boolean autoSave;
  private static int returnTarget;
  private static byte[] extraBytes;
  private static byte[] aboutBytes;
  private static boolean altFlag1;
  private static boolean altFlag2;
  private static boolean dirty;
  public static boolean debugMode;
  private static int[] pendingArgs;
  public static int dialogState;
  private static int fontSize;
  private static Item pendingItem;
  private static int[] itemIds;
  public static int actionCode;
  private static boolean purchaseDone;
  private static String[] encodedA;
  private static String[] encodedB;
  private static String[] encodedC;
  private static String[] contents;
  private static int[] countValues;
  private static String[] achievementNames;
  private static int hintIndex;
  private static int messageWidth;
  private static String messageText;
  private static int messageOffset;
  private static int scrollStep;
  private static int messageSpeed;
  private static int messageDuration;
  private static boolean messageActive;
  
  protected final void paint(Graphics graphics)
  {
    // Notice shown in place of the game on a cracked copy
    if (XConnection.pirated)
    {
      fillScreen(graphics, 16777215);
      graphics.setColor(16711680);
      graphics.drawString("\u7248\u6743\u5f52\u661f\u8fb0\u6240\u6709", 88, 110 - GameTables.boldFontHeight, 17);
      graphics.drawString("\u8bf7\u7acb\u5373\u505c\u6b62\u4f7f\u7528\u7834\u89e3\u7248", 88, 110, 17);
      graphics.drawString("\uff0c\u5426\u5219\u540e\u679c\u81ea\u8d1f\uff01", 88, 110 + GameTables.boldFontHeight, 17);
      graphics.drawString("\uff08\u8bf4\u660e:\u7834\u89e3\u7248\u6536\u8d39\u65e0\u4eba\u4efb\u4f55\u63d0\u793a\u4fe1\u606f)", 88, 110 + (GameTables.boldFontHeight << 1), 17);
      return;
    }
    screenGraphics = graphics;
    directGraphics = DirectUtils.getDirectGraphics(graphics);
    counters = pendingFlags;
    coins++;
    graphics.setFont(GameTables.boldFont);
    KeyInput.update();
    if (curScene == 4) {
      actorStep += 1;
    }
    switch (curScene)
    {
    case 0: 
      if (fadeLevel++ > 10) {
        setState(1);
      }
      if (curScene == 0)
      {
        Graphics screen = graphics;
        fillScreen(graphics, 16777215);
        screen.drawImage(logoImage, 88, 110, 3);
        return;
      }
      break;
    case 1: 
      switch (cursorMin)
      {
      case 0: 
        if ((KeyInput.isPressed(4096)) || (KeyInput.isPressed(16384)))
        {
          soundOn = true;
          cursorMin += 1;
        }
        else if (KeyInput.isPressed(8192))
        {
          soundOn = false;
          cursorMin += 1;
        }
        break;
      case 1: 
        if (KeyInput.anyPressed()) {
          setState(2);
        }
        break;
      }
      if (1 == curScene)
      {
        Graphics screen = graphics;
        fillScreen(graphics, 0);
        switch (cursorMin)
        {
        case 0: 
          int lineY = 220 - helpText[cursorMin].length * GameTables.boldFontHeight >> 1;
          screen.setColor(16777215);
          for (int line = 0; line < helpText[cursorMin].length; line++)
          {
            screen.drawString(helpText[cursorMin][line], 88, lineY, 17);
            lineY += GameTables.boldFontHeight;
          }
          screen.setColor(16777215);
          screen.drawString("\u662f", 0, 220, 36);
          screen.drawString("\u5426", 176, 220, 40);
          break;
        case 1: 
          if (++blinkCounter % 9 != 0)
          {
            screen.setColor(16777215);
            screen.drawString("\u4efb\u610f\u952e\u7ee7\u7eed", 88, 180, 65);
          }
          break;
        }
        return;
      }
      break;
    case 2: 
      // Entering the key sequence in keyCodes toggles the hidden flag
      if (KeyInput.isPressed(keyCodes[keyIndex]))
      {
        if (keyIndex++ >= 3)
        {
          blinkPhase = (!blinkPhase);
          keyIndex = 0;
        }
      }
      else if (KeyInput.anyPressed()) {
        keyIndex = 0;
      }
      moveMenuCursor(menuItems.length);
      int selected = menuCursor;
      if (KeyInput.isPressed(20480))
      {
        coins = -1;
        switch (selected)
        {
        case -1: 
          setState(11);
          break;
        case 0: 
          resetScriptState(0);
          break;
        case 1: 
          int savedMap = brightness;
          for (int i = 0; i < 100; i++) {
            ammoTable[i] = 0;
          }
          for (int i = 0; i < 50; i++) {
            flagVars[i] = 0;
          }
          cacheMode = 1;
          enterMap(savedMap);
          break;
        case 2: 
          openAboutUrl();
          break;
        case 3: 
          setState(9);
          break;
        case 4: 
          setState(10);
          break;
        case 5: 
          setState(12);
        }
      }
      if (2 == curScene)
      {
        Graphics screen = graphics;
        fillScreen(graphics, 0);
        SpriteSet sprites;
        frameDelay = (sprites = SpriteSet.sets[1]).frameDuration(animCol, animRow);
        if (++exitTimer >= frameDelay)
        {
          if (animRow++ >= sprites.frameCount(animCol) - 1)
          {
            animCol += 1;
            animRow = 0;
          }
          if (animCol >= sprites.animationCount - 1) {
            animCol = (sprites.animationCount - 1);
          }
          exitTimer = 0;
        }
        sprites.draw(screen, animCol, animRow, 88, 110, false);
        if (animCol == sprites.animationCount - 1) {
          (sprites = SpriteSet.sets[0]).draw(screen, 0, GameState.menuCursor, 88, 110, false);
        }
        return;
      }
      break;
    case 3: 
      if ((loadProgress += GameTables.defaultSpeed) >= 100 && loadReady >= 100)
      {
        loadProgress = 0;
        switch (cacheMode)
        {
        case 0: 
          for (int i = 0; i < ammoTable.length; i++) {
            ammoTable[i] = 0;
          }
          initWorld();
          player.initState();
          setState(4);
          break;
        case 1: 
          initWorld();
          loadGame();
          updateActors();
          restoreActorStates(frameCounter2);
          setState(4);
          break;
        case 2: 
          initWorld();
          player.setPosition(blinkTimer, blinkRate);
          player.setFacing(Actor.facingOf(blinkPhase2));
          player.setState(0);
          player.setAnimation(FrameTables.frameIndices[0][0]);
          updateActors();
          restoreActorStates(frameCounter2);
          if (blinkOn) {
            setState(13);
          } else {
            setState(4);
          }
          break;
        }
        actorStep = 0;
        for (int i = 0; i < 7; i++) {
          slotCounts[i] = 0;
        }
        brightness = frameCounter2;
        for (int i = 0; i < ammoTable.length; i++) {
          if (flagKinds[i] == 2) {
            ammoTable[i] = 0;
          }
        }
        for (int i = 0; i < ammoCost.length; i++) {
          ammoCost[i] = ammoTable[i];
        }
        for (int i = 0; i < charWidths.length; i++) {
          if (i < 30)
          {
            if (hasFlag((byte)1)) {
              charWidths[i] = player.stats[i];
            }
          }
          else {
            charWidths[i] = slotCounts[(i - 30)];
          }
        }
        for (int index = firstActorIndex; index >= 0; index = freeNext[index])
        {
          actors[index].setFlags(-2147483646);
          actors[index].setAction((short)2, actors[index].flags & 0x300000FF);
        }
        System.arraycopy(actorFlags, 0, bufferCopy, 0, actorFlags.length);
        KeyInput.reset();
        player.tick();
        moveCamera(false);
        TileMap.scrollTo(cameraX2, cameraY, true);
      }
      if (3 == curScene)
      {
        Graphics screen = graphics;
        fillScreen(graphics, 0);
        int filled = loadProgress * loadBarWidth / 100;
        screen.drawImage(loadingBar, bonusCount, lifeCount, 0);
        GameUtil.fillRectPolygon(screen, bonusCount + filled, lifeCount, loadBarWidth - filled, comboCount, Integer.MIN_VALUE);
        screen.setColor(16777215);
        if (loadProgress >= 100) {
          loadProgress = 100;
        }
        screen.drawString("\u8f7d\u5165\u4e2d..." + loadProgress, 88, 206, 33);
        return;
      }
      break;
    case 4: 
      fadeLevel++;
      int scriptActive = curGroup >= 0 ? 1 : 0;
      updateView();
      // Run the current sequence through at once on the confirm key
      if ((activeScene != null) && (activeScene.getFlags(16399) == 0) && 
        (scriptActive != 0) && (KeyInput.isPressed(4096))) {
        while ((curGroup >= 0) && (curFrame >= 0)) {
          updateView();
        }
      }
      if ((curGroup == -1) && (counters[2] <= 0))
      {
        if (KeyInput.isPressed(4096))
        {
          difficultyLevel = (byte)ammoTable[42];
          setState(6);
        }
        if (KeyInput.isPressed(8192)) {
          setState(24);
        }
      }
      if ((fadeLevel % 3000 == 0) && (fadeLevel > 0))
      {
        int hint;
        if (((hint = GameUtil.randomInt(0, 1)) == 1) && (debugMode)) {
          hint = 0;
        }
        showMessage(GameTables.shopDescriptions[hint], 3, 0);
      }
      if ((!altFlag1) && (player.stats[0] < player.stats[1] / 2) && 
        (messageText != GameTables.shopDescriptions[2])) {
        showMessage(GameTables.shopDescriptions[2], 3, 0);
      }
      if ((!altFlag2) && (player.stats[2] < player.stats[3] / 2) && 
        (messageText != GameTables.shopDescriptions[3])) {
        showMessage(GameTables.shopDescriptions[3], 3, 0);
      }
      boolean regenTick = fadeLevel % 8 == 0;
      if ((altFlag1) && (regenTick) && (player.stats[0] < player.stats[1])) {
        player.stats[0] = ((short)(player.stats[0] + player.stats[1] / 100));
      }
      if ((altFlag2) && (regenTick) && (player.stats[2] < player.stats[3])) {
        player.stats[2] = ((short)(player.stats[2] + player.stats[3] / 100));
      }
      if (ammoTable[43] == 1)
      {
        switch (ammoTable[44])
        {
        case 0: 
          setState(6);
          GameMenu.popState();
          GameMenu.pushState(106);
          break;
        case 1: 
          setState(24);
          GameMenu.popState();
          GameMenu.pushState(104);
        }
        ammoTable[43] = 0;
        ammoTable[44] = 0;
      }
      if ((Player.stockList != null) && (!Player.stockList.isEmpty()) && (player.stats[0] <= player.stats[1] / 5))
      {
        Item stock;
        player.useItem((stock = (Item)Player.stockList.lastElement()).attributes[3]);
      }
      if (4 == curScene)
      {
        Graphics screen = graphics;
        paintWorld(graphics);
        paintHud(screen);
        Graphics hud = screen;
        if (messageText != null)
        {
          hud.setColor(16776960);
          int textWidth = messageText.length() * 12;
          if ((messageText != null) && (messageActive) && (messageOffset < messageSpeed))
          {
            if (messageDuration-- < 0)
            {
              if ((messageWidth -= scrollStep) < -textWidth)
              {
                messageWidth = 176;
                messageOffset += 1;
              }
              drawOutlinedText(messageText, messageWidth, 184, 16711935, 0, 20);
            }
          }
          else
          {
            messageActive = false;
            messageText = null;
            messageWidth = 176;
          }
        }
        return;
      }
      break;
    case 5: 
      switch (dialogId)
      {
      case 1: 
        if (KeyInput.isPressed(16384))
        {
          blinkTicks2 = 0;
        }
        else if (++blinkTicks2 > 18)
        {
          blinkTicks2 = 0;
          KeyInput.keyState |= 0x4000;
        }
        break;
      case 2: 
        if (KeyInput.isPressed(2))
        {
          if (++dialogChoice >= dialogOptionCount) {
            dialogChoice = 1;
          }
          KeyInput.reset();
        }
        else if (KeyInput.isPressed(1))
        {
          if (--dialogChoice <= 0) {
            dialogChoice = (dialogOptionCount - 1);
          }
          KeyInput.reset();
        }
        break;
      }
      if (KeyInput.isPressed(16384))
      {
        if (caretPos == dialogString.length()) {
          setState(13);
        } else {
          dialogFirstLine = caretPos;
          caretPos = dialogString.length();
          caretX = caretY;
        }
        KeyInput.reset();
      }
      if (5 == curScene)
      {
        paintDialog(graphics);
        return;
      }
      break;
    case 6: 
      GameMenu.update();
      if (6 == curScene)
      {
        Graphics screen = graphics;
        paintWorld(graphics);
        GameMenu.draw(screen);
        return;
      }
      break;
    case 7: 
      if (KeyInput.isPressed(8192)) {
        setState(2);
      }
      if (7 == curScene)
      {
        Graphics screen = graphics;
        fillScreen(graphics, 0);
        if (dialogOptions != null) {
          drawTextLines(dialogOptions, 88, 220 - (coins << 1), 16711935, 0, 33);
        }
        if ((coins << 1) - 220 >= dialogOptions.length * 25) {
          coins = 0;
        }
        drawFrame(screen, 25);
        drawCaption("", GameTables.buttonLabels[1]);
        return;
      }
      break;
    case 8: 
      handleMenuInput();
      if (8 == curScene)
      {
        Graphics screen = graphics;
        fillScreen(graphics, 0);
        drawFrame(screen, 33);
        if (dialogOptions != null) {
          drawTextLines(dialogOptions, 88, 110, 8421504, 0, 33);
        }
        drawCaption(GameTables.buttonLabels[0], GameTables.buttonLabels[1]);
        return;
      }
      break;
    case 9: 
      handleSelection();
      if (9 == curScene)
      {
        Graphics screen = graphics;
        fillScreen(graphics, 0);
        drawFrame(screen, 25);
        Graphics pageScreen = screen;
        pageCount = (dialogOptions.length - 1) / 5 + 1;
        if (pageIndex >= pageCount) {
          pageIndex %= pageCount;
        } else if (pageIndex < 0) {
          pageIndex = (pageIndex + pageCount) % pageCount;
        }
        int first = pageIndex * 5;
        pageScreen.setColor(15790335);
        for (int line = 0; (line < 5) && (first + line < dialogOptions.length); line++) {
          drawOutlinedText(dialogOptions[(first + line)], 88, 60 + GameTables.smallFontHeight * line, 16711935, 0, 33);
        }
        if (pageIndex != 0) {
          pageScreen.drawString("<<", 73, 180, 17);
        }
        if (pageIndex != pageCount - 1) {
          pageScreen.drawString(">>", 103, 180, 17);
        }
        drawCaption("", GameTables.buttonLabels[1]);
        return;
      }
      break;
    case 10: 
      if (KeyInput.isPressed(8192)) {
        setState(lastState);
      }
      if (10 == curScene)
      {
        Graphics screen = graphics;
        fillScreen(graphics, 0);
        if (dialogOptions != null) {
          drawTextLines(dialogOptions, 88, 220 - (coins << 1), 16711935, 0, 33);
        }
        if ((coins << 1) - 220 >= dialogOptions.length * 25) {
          coins = 0;
        }
        drawFrame(screen, 25);
        drawCaption("", GameTables.buttonLabels[1]);
        return;
      }
      break;
    case 11: 
      handleSelection();
      break;
    case 12: 
      if (KeyInput.isPressed(4096)) {
        exitGame();
      } else if (KeyInput.isPressed(8192)) {
        setState(lastState);
      }
      if (12 == curScene)
      {
        Graphics screen = graphics;
        fillScreen(graphics, 0);
        drawOutlinedText("\u662f\u5426\u9000\u51fa\u6e38\u620f?", 88, 110, 8421504, 16777215, 33);
        drawFrame(screen, 25);
        drawCaption(GameTables.buttonLabels[0], GameTables.buttonLabels[1]);
        return;
      }
      break;
    case 13: 
      updateFrame();
      if (13 == curScene)
      {
        paintWorld(graphics);
        return;
      }
      break;
    case 14: 
      coins++;
      updateActors();
      advanceScene();
      TileMap.scrollTo(cameraX2, cameraY, loaded);
      loaded = false;
      if (14 == curScene)
      {
        paintWorld(graphics);
        return;
      }
      break;
    case 15: 
      playerDir += cameraX;
      playerFrame += cameraY2;
      if (Math.abs(playerDir - cameraTargetX) <= moveSpeed) {
        playerDir = cameraTargetX;
      }
      if (Math.abs(playerFrame - cameraTargetY) <= moveSpeed) {
        playerFrame = cameraTargetY;
      }
      setCameraPos(playerDir >> 8, playerFrame >> 8);
      updateView();
      if ((Math.abs(playerDir - cameraTargetX) <= moveSpeed) && (Math.abs(playerFrame - cameraTargetY) <= moveSpeed)) {
        setState(13);
      }
      if (15 == curScene)
      {
        paintWorld(graphics);
        return;
      }
      break;
    case 16: 
      GameMenu.update();
      if (16 == curScene)
      {
        Graphics screen = graphics;
        paintWorld(graphics);
        GameMenu.draw(screen);
        paintHud(graphics);
        return;
      }
      break;
    case 17: 
      if ((KeyInput.isPressed(4)) || (KeyInput.isHeld(4)))
      {
        if (TileMap.scrollX > 0)
        {
          TileMap.scrollX -= 2;
        }
        else
        {
          TileMap.scrollX = 0;
        }
      }
      else if ((KeyInput.isPressed(8)) || (KeyInput.isHeld(8))) {
        if (TileMap.scrollX + 176 < 320)
        {
          TileMap.scrollX += 2;
        }
        else
        {
          TileMap.scrollX = 144;
        }
      }
      if (17 == curScene)
      {
        TileMap.draw(graphics);
        return;
      }
      break;
    case 18: 
      if (KeyInput.isPressed(8192)) {
        setState(4);
      }
      if (KeyInput.isPressed(4096)) {
        setState(4);
      }
      if (18 == curScene)
      {
        Graphics screen = graphics;
        fillScreen(graphics, 0);
        drawFrame(screen, 25);
        if (dialogOptions != null) {
          drawTextLines(dialogOptions, 88, 110, 8421504, 0, 33);
        }
        drawCaption(GameTables.buttonLabels[0], GameTables.buttonLabels[1]);
        return;
      }
      break;
    case 19: 
      if (KeyInput.isPressed(8192)) {
        setState(4);
      }
      if (19 == curScene)
      {
        Graphics screen = graphics;
        fillScreen(graphics, 0);
        drawRotatedImage(screen, null, 0, 40, 37, 37, 0, 6, 0, 0);
        drawRotatedImage(screen, null, 1, 26, 40, 12, 40, 6, 0, 0);
        drawRotatedImage(screen, null, 48, 13, 14, 10, 40, 26, 0, 0);
        drawRotatedImage(screen, null, 0, 0, 66, 13, 0, 60, 0, 0);
        drawRotatedImage(screen, null, 0, 13, 12, 12, 0, 90, 0, 0);
        drawRotatedImage(screen, null, 12, 15, 10, 10, 0, 120, 0, 0);
        drawRotatedImage(screen, null, 24, 16, 12, 9, 0, 150, 0, 0);
        drawRotatedImage(screen, null, 37, 15, 11, 9, 0, 180, 0, 0);
        screen.drawImage(hudIcons, 118, 6, 0);
        if (player.stats[16] < 10) {
          drawNumbers(screen, "0" + player.stats[16], digitFont, 58, 26, 5, 8);
        } else {
          drawNumbers(screen, "" + player.stats[16], digitFont, 58, 26, 5, 8);
        }
        drawNumbers(screen, player.stats[6] + "", digitFont, 133, 8, 5, 8);
        drawNumbers(screen, player.stats[7] - player.stats[14] + "", digitFont, 68, 62, 5, 8);
        drawNumbers(screen, player.stats[4] + "", digitFont, 15, 90, 5, 8);
        drawNumbers(screen, player.stats[5] + "", digitFont, 15, 120, 5, 8);
        drawNumbers(screen, player.stats[0] + "/" + player.stats[1], digitFont, 15, 150, 5, 8);
        drawNumbers(screen, player.stats[2] + "/" + player.stats[3], digitFont, 15, 180, 5, 8);
        return;
      }
      break;
    case 24: 
      GameMenu.update();
      if (24 == curScene)
      {
        Graphics screen = graphics;
        paintWorld(graphics);
        GameMenu.draw(screen);
        return;
      }
      break;
    case 26: 
      if (KeyInput.isPressed(4096))
      {
        clearRecords();
        resetScriptState(0);
      }
      else if (KeyInput.isPressed(8192))
      {
        setState(lastState);
      }
      if (26 == curScene)
      {
        Graphics screen = graphics;
        fillScreen(graphics, 0);
        screen.setColor(16777215);
        screen.drawString("\u70b9\u51fb\u5220\u9664\u8bb0\u5f55\uff1f", 88, 90, 17);
        screen.drawString("\u786e\u5b9a", 4, 196, 36);
        screen.drawString("\u8fd4\u56de", 172, 196, 40);
      }
      break;
    case 99: 
      if (curScene == 99)
      {
        if (KeyInput.isPressed(4096))
        {
          int accepted = 0;
          int hint = hintIndex;
          // One confirmed step adds one unit to the amount paid for the current offer
          if (wrapText(encodedA[hint], contents[hint], countValues[hint]).equals(xorString(encodedB[hint], encodedC[hint])))
          {
            if (++hintIndex > encodedA.length - 1) {
              hintIndex = 0;
            }
            extraBytes[actionCode] = ((byte)(extraBytes[actionCode] + 1));
            if (extraBytes[actionCode] >= aboutBytes[actionCode])
            {
              purchaseDone = true;
              switch (actionCode)
              {
              case 0: 
                altFlag1 = true;
                saveSettings();
                accepted = 1;
                break;
              case 1: 
                altFlag2 = true;
                saveSettings();
                accepted = 1;
                break;
              case 3: 
                dirty = true;
                saveSettings();
                accepted = 1;
                break;
              case 4: 
                player.stats[6] += 800;
                autoSave = true;
                accepted = 1;
                break;
              case 5: 
                player.stats[24] = 2;
                debugMode = true;
                saveSettings();
                accepted = 1;
                break;
              case 2: 
              default: 
                saveSettings();
                accepted = 1;
              }
            }
            else
            {
              saveSettings();
              accepted = 1;
            }
          }
          else {
            accepted = 0;
          }
          if ((accepted != 0) && (purchaseDone))
          {
            returnTarget = lastState;
            setState(100);
          }
        }
        if (KeyInput.isPressed(8192)) {
          switch (actionCode)
          {
          case 2: 
            player.setActive(false);
            releaseResources(true);
            player.stats[6] = ((short)(player.stats[6] / 2));
            saveGame();
            setState(2);
            break;
          case 3: 
            setState(2);
            break;
          default: 
            setState(lastState);
          }
        }
      }
      if (99 == curScene)
      {
        Graphics screen = graphics;
        clearBand(graphics, 0, 0, 220);
        fillScreen(screen, 0);
        if (counters[5] > 0) {
          drawSnow(screen);
        }
        drawWrappedText(achievementNames[actionCode], 16777215, 10, 12, 140);
        screen.drawString("\u60a8\u5df2\u652f\u4ed8" + extraBytes[actionCode] + "\u5143", 88, 220 - GameTables.boldFontHeight * 3, 17);
        screen.drawString("\u4ec5\u9700\u518d\u4ed8" + (aboutBytes[actionCode] - extraBytes[actionCode]) + "\u5143", 88, 220 - (GameTables.boldFontHeight << 1), 17);
        if (actionCode == 2) {
          if (!altFlag1) {
            drawOutlinedText("\u60a8\u5c1a\u672a\u8d2d\u4e70\u81ea\u52a8\u56de\u8840\u529f\u80fd,", 88, 110, 16776960 + GameTables.boldFontHeight, 0, 17);
            drawOutlinedText("\u6309\u201c*\u201d\u5373\u53ef\u8d2d\u4e70\u8be5\u529f\u80fd\uff01", 88, 110 + (GameTables.boldFontHeight << 1), 16776960, 0, 17);
          } else if (!altFlag2) {
            drawOutlinedText("\u60a8\u5c1a\u672a\u8d2d\u4e70\u81ea\u52a8\u56de\u9b54\u529f\u80fd,", 88, 110 + GameTables.boldFontHeight, 16776960, 0, 17);
            drawOutlinedText("\u6309\u201c#\u201d\u5373\u53ef\u8d2d\u4e70\u8be5\u529f\u80fd\uff01", 88, 110 + (GameTables.boldFontHeight << 1), 16776960, 0, 17);
          }
        }
        drawCaption(GameTables.buttonLabels[0], GameTables.buttonLabels[1]);
        return;
      }
      break;
    case 100: 
      if (autoSave) {
        moveMenuCursor(fontSize);
      }
      if ((KeyInput.isPressed(4096)) || (KeyInput.isPressed(16384))) {
        switch (dialogState)
        {
        case 0: 
        case 1: 
        case 2: 
          setState(lastState);
          break;
        default: 
          switch (actionCode)
          {
          case 2: 
            player.stats[0] = player.stats[1];
            player.stats[2] = player.stats[3];
            player.setState(3);
            setState(returnTarget);
            break;
          case 3: 
            if (dirty) {
              startScene(pendingArgs[0], pendingArgs[1], pendingArgs[2], pendingArgs[3], true);
            }
            break;
          case 4: 
            if (autoSave)
            {
              autoSave = false;
              int pick;
              if ((pick = GameUtil.randomInt(0, itemIds.length - 1)) < 11)
              {
                pendingItem = Item.create((short)0, GameData.equipment[1][itemIds[pick]]);
                player.addEquipment(pendingItem);
              }
              else
              {
                pendingItem = Item.create((short)1, GameData.consumables[1][itemIds[pick]]);
                player.addConsumable(pendingItem);
              }
            }
            else
            {
              setState(returnTarget);
            }
            break;
          default: 
            setState(returnTarget);
          }
          break;
        }
      }
      if (100 == curScene)
      {
        drawDialog(graphics);
        return;
      }
      break;
    }
  }
}
