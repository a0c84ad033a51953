/*
 * Runs the per-frame world update and drawing for a full-screen 176x220 canvas, with all state
 * held in static fields. updateActors first spawns actors that come into view and removes those
 * that leave it, using per-actor tables. It then updates every live actor by following the list
 * that starts at firstActorIndex and is chained through freeNext. paintWorld draws the tile map,
 * the live actors in depth order, queued lines, and overlay effects, each switched on by a nonzero
 * entry in counters; paintHud then draws bars, numbers and floating texts on top. Several overlays
 * share flashAlpha, flashRising and pulseCount, and the menu and selection handlers change state
 * on key presses.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.GameTables;
import unnamed.GameUtil;
import unnamed.KeyInput;

public final class GameState extends FullCanvas implements Runnable {
  /**
   * When non-null, updateActors ticks this actor instead of player.
   */
  private static Actor controlledActor;

  private static Graphics screenGraphics;

  private static DirectGraphics directGraphics;

  protected static int curScene;
  /**
   * State that handleSelection returns to when key code 8192 is pressed.
   */
  private static int lastState;
  public static Player player;
  private static int actorCount;
  public static short[] actorFlags;
  public static short[] actorTypeIds;
  /**
   * Index into actors for each actor entry, or negative while that entry has no live actor.
   */
  public static short[] actorSlots;
  private static long[] actorMasks;
  /**
   * Next-index links of the live actor list; a negative index ends it.
   */
  public static int[] freeNext;
  public static int firstActorIndex;
  /**
   * Depth-ordered links, rebuilt from scratch on every paintWorld call.
   */
  private static int[] sortedNext;
  /**
   * Reused as the traversal cursor by both paintWorld and updateActors, so it holds no count
   * between calls.
   */
  public static int actorCount2;
  public static Actor[] actors = new Actor[80];
  static byte modeByte;
  public static int effectTick;
  private static Image hudLeftImage;
  private static Image hudRightImage;
  private static Image numbers;
  private static Image softKeyRightImage;
  private static Image softKeyLeftImage;
  private static Image stockIcon;
  private static int[] messageTimers;
  public static String[] popupTexts;
  private static int lostTextX;
  private static int lostTextY;
  private static int selectionCount;
  private static int selectionIndex;
  private static int barStopEdge;
  private static int barDoneEdge;
  private static int barDirection;
  private static int barHeight;
  private static int barWidth;
  private static int barFillHeight;
  private static int barFillWidth;
  private static boolean barScreenSpace;
  private static int barX;
  private static int barY;
  private static int barStepX;
  private static int barStepY;
  private static int barColor;
  private static boolean barActive;
  private static boolean barFinished;
  public static int cameraX;
  public static int cameraY;
  public static short[] actorStats;
  static int curGroup;
  static int curFrame;
  /**
   * Five ints per queued line: color, x1, y1, x2, y2, in world coordinates.
   */
  private static int[] lineBuffer;
  private static int lineCount;
  private static int wipeTicks;
  private static byte wipeDirection;
  private static byte fadeDirection;
  private static int fadeStep;
  public static int curtainFrame;
  private static int curtainMode;
  private static int curtainTopStart;
  private static int curtainBottomStart;
  private static int[] outerPolyX;
  private static int[] outerPolyY;
  private static int[] innerPolyX;
  private static int[] innerPolyY;
  private static int flashAlpha;
  private static boolean flashRising;
  private static int[] screenPolyX;
  private static int[] screenPolyY;
  private static int pulseCount;
  /**
   * Each index enables one overlay in paintWorld while its value is above zero.
   */
  private static int[] counters;
  private static int alarmTimer;
  private static int countdown;
  private static int[] particleX;
  private static int[] particleY;
  private static int[] particleSpeed;
  private static int[] particleSize;
  private static byte[] particleKind;
  private static int flashSeed;
  private static int flashDelay;
  private static boolean particlesReady;
  private static boolean particlesMoving;
  private static int particleBaseSpeed;
  private static int particleBaseSize;
  private static int flashBaseDelay;
  private static int particleCount;
  static int dialogResult;
  private static boolean dialogShown;
  public static String[] dialogLines;
  private static int dialogLeft;
  private static int dialogTop;
  private static int dialogRight;
  private static int dialogTimer;
  private static short[] slotValues;
  private static byte[] slotKinds;
  private static int shakeAmount;
  private static int shakeSteps;

  /**
   * Draws one frame: each step paints over the previous one, so the overlays and the bar always
   * end up above the actors.
   */
  private static void paintWorld(Graphics g) {
    fillScreen(g, 0);
    // Shake alternates axes: even step counts add shakeAmount to cameraX, odd ones subtract it
    // from cameraY, and the shifts stay in the camera after shaking ends.
    if (shakeSteps > 0) {
      if ((shakeSteps & 1) == 0) {
        cameraX += shakeAmount;
      } else {
        cameraY -= shakeAmount;
      }
      shakeSteps--;
    }
    TileMap.paint(screenGraphics, cameraX, cameraY);
    Graphics g2 = g;
    // build a list of visible actors sorted by depth
    int sortedHead = -1;
    // Insertion sort of eligible actors (depth >= 0 and the flag mask set) into the sortedNext
    // list; inserting depth 3 into 1,5 stops the cursor at 5, so links become 1 -> 3 -> 5, and an
    // actor is placed before existing equal-depth ones.
    for (int index = firstActorIndex; index >= 0; index = freeNext[index]) {
      int depth;
      if ((depth = actors[index].depth) >= 0 && actors[index].hasFlags(-2147483640)) {
        int cursor = sortedHead;
        int previous = -1;
        for (; cursor >= 0 && actors[cursor].depth < depth; cursor = sortedNext[cursor]) {
          previous = cursor;
        }
        if (previous < 0) {
          sortedHead = index;
        } else {
          sortedNext[previous] = index;
        }
        sortedNext[index] = cursor;
      }
    }
    actorCount2 = sortedHead;
    while (actorCount2 >= 0) {
      actors[actorCount2].paint(g2);
      actorCount2 = sortedNext[actorCount2];
    }
    // queued lines: color, x1, y1, x2, y2
    while (lineCount > 0) {
      lineCount--;
      screenGraphics.setClip(0, 0, 176, 220);
      screenGraphics.setColor(lineBuffer[lineCount * 5]);
      screenGraphics.drawLine(lineBuffer[lineCount * 5 + 1] - cameraX,
          lineBuffer[lineCount * 5 + 2] - cameraY, lineBuffer[lineCount * 5 + 3] - cameraX,
          lineBuffer[lineCount * 5 + 4] - cameraY);
    }
    Graphics g3 = g;
    if (countdown > 0) {
      countdown--;
      if (countdown == 0) {
        countdown = 0;
      }
    }
    // When alarmTimer reaches zero the effect is ended by a queued command, and the early return
    // skips every later overlay and the bar for this frame.
    if (counters[0] > 0) {
      alarmTimer--;
      if (alarmTimer == 0) {
        queueCommand(0, 0);
        return;
      }
      if (effectTick >= 11) {
        // A step of 51 reaches exactly 255 or 0 after five frames (0, 51, ... 255) when flashAlpha
        // starts at a multiple of 51, which the equality test needs to flip direction.
        if (flashRising) {
          flashAlpha += 51;
        } else {
          flashAlpha -= 51;
        }
        if (flashAlpha == 255 || flashAlpha == 0) {
          flashRising = !flashRising;
        }
        // Alpha goes in the top byte over pure red, as DirectGraphics ARGB colors expect.
        int color = (flashAlpha << 24) | 16711680;
        screenGraphics.setClip(0, 0, 176, 220);
        directGraphics.drawPolygon(outerPolyX, 0, outerPolyY, 0, 4, color);
        directGraphics.drawPolygon(innerPolyX, 0, innerPolyY, 0, 4, color);
      }
    }
    if (counters[2] > 0) {
      wipeTicks++;
      // The wipe runs while effectTick is 0..10; outside that range it queues its end command.
      if (effectTick < 0 || effectTick >= 11) {
        queueCommand(0, 2);
        wipeDirection = -1;
      } else {
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        // Each of the eight 22-pixel columns gets a black stripe twice stripeWidth wide: with
        // wipeDirection 0, effectTick 0 gives 22 pixels (full cover) and effectTick 10 gives 2
        // pixels, while the other direction grows instead.
        int stripeWidth = wipeDirection == 0 ? 11 - effectTick : effectTick;
        for (int column = 0; column < 8; column++) {
          screenGraphics.fillRect(column * 22, 0, stripeWidth << 1, 220);
        }
      }
    }
    if (counters[5] > 0) {
      drawScreenEffect(g3);
    }
    if (counters[6] > 0) {
      Graphics g6 = g3;
      Random random = new Random();
      // The first frame after enabling only sets the particles up and draws nothing; X positions
      // are spaced 8 pixels apart.
      if (!particlesReady) {
        for (int index = 0; index < particleCount; index++) {
          particleX[index] = index << 3;
          // Random.nextInt() may be negative, so this offset runs from -217 to 217 pixels around
          // cameraY, and kind ranges -5..5 with only 0 giving the short streak.
          particleY[index] = random.nextInt() % 100 * 220 / 100 + cameraY;
          particleSpeed[index] = particleBaseSpeed + random.nextInt() % 6;
          particleSize[index] = Math.abs(particleBaseSize + random.nextInt() % 5);
          particleKind[index] = (byte) (random.nextInt() % 6);
        }
        particlesReady = true;
      } else {
        g6.setColor(167, 167, 167);
        if (particlesMoving && flashDelay <= 1) {
          flashDelay = flashBaseDelay + random.nextInt() % 80;
          flashSeed = Math.abs(random.nextInt() % 5);
        }
        for (int index = 0; index < particleCount; index++) {
          if (particlesMoving) {
            if (particleKind[index] == 0) {
              particleY[index] += 5;
              particleX[index] -= 3;
            } else {
              particleY[index] += 7;
              particleX[index] -= 5;
            }
            // wrap around the visible screen
            particleY[index] = (particleY[index] - cameraY + 220) % 220 + cameraY;
            particleX[index] = (particleX[index] - cameraX + 176) % 176 + cameraX;
            // The roll ranges -9..9; size grows only on 9, shrinks on any roll below 2, then is
            // clamped.
            int roll;
            if ((roll = random.nextInt() % 10) > 8) {
              particleSize[index]++;
            }
            if (roll < 2) {
              particleSize[index]--;
            }
            if (particleSize[index] < 0) {
              particleSize[index] = 0;
            }
            if (particleSize[index] > 5) {
              particleSize[index] = 4;
            }
          }
          if (particleKind[index] == 0) {
            g6.drawLine(particleX[index] - cameraX, particleY[index] - cameraY, particleX[index] - cameraX - 1,
                particleY[index] - cameraY + 1);
          } else {
            g6.drawLine(particleX[index] - cameraX, particleY[index] - cameraY, particleX[index] - cameraX - 7,
                particleY[index] - cameraY + 13);
          }
        }
      }
    }
    // White flash: alpha climbs by 21 per frame and is clamped at 255 (0, 21, ... 252, then 255),
    // holds there until pulseCount passes 5, then falls by 17, and at zero it resets to rising and
    // queues command 7.
    if (counters[7] > 0) {
      if (flashRising) {
        flashAlpha += 21;
      } else {
        flashAlpha -= 17;
      }
      if (flashAlpha >= 255) {
        flashAlpha = 255;
        pulseCount++;
        if (pulseCount > 5) {
          flashRising = false;
          pulseCount = 0;
        }
      }
      if (flashAlpha <= 0) {
        flashRising = true;
        flashAlpha = 0;
        queueCommand(0, 7);
      }
      int fillColor = (flashAlpha << 24) | 16777215;
      screenGraphics.setClip(0, 0, 176, 220);
      directGraphics.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4, fillColor);
    }
    // Same scheme in red, capped at alpha 63 (21, 42, 63) and held for three frames before fading
    // out.
    if (counters[12] > 0) {
      if (flashRising) {
        flashAlpha += 21;
      } else {
        flashAlpha -= 21;
      }
      if (flashAlpha >= 63) {
        flashAlpha = 63;
        pulseCount++;
        if (pulseCount > 2) {
          flashRising = false;
          pulseCount = 0;
        }
      }
      if (flashAlpha <= 0) {
        flashRising = true;
        flashAlpha = 0;
        queueCommand(0, 12);
      }
      int fillColor2 = (flashAlpha << 24) | 16711680;
      screenGraphics.setClip(0, 0, 176, 220);
      directGraphics.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4, fillColor2);
    }
    // Curtain modes 1 and 5 count curtainFrame down to 0 and then call setMenuMode(3), mode 2
    // counts up to 18 and calls setMenuMode(6), mode 4 runs past 23, snaps back to 18 and calls
    // setMenuMode(0), and mode 0 pins the frame at 0.
    if (counters[8] > 0) {
      if (curtainMode == 1) {
        curtainFrame--;
        if (curtainFrame < 0) {
          curtainFrame = 0;
          setMenuMode(3);
        }
      } else {
        if (curtainMode == 2) {
          curtainFrame++;
          if (curtainFrame > 18) {
            curtainFrame = 18;
            setMenuMode(6);
          }
        } else {
          if (curtainMode == 4) {
            curtainFrame++;
            if (curtainFrame > 23) {
              curtainFrame = 18;
              setMenuMode(0);
            }
          } else {
            if (curtainMode == 5) {
              curtainFrame--;
              if (curtainFrame < 0) {
                curtainFrame = 0;
                setMenuMode(3);
              }
            } else {
              if (curtainMode == 0) {
                curtainFrame = 0;
              }
            }
          }
        }
      }
      int frame = 0;
      int topHeight;
      int bottomHeight;
      if (curtainMode == 2 || curtainMode == 1 || curtainMode == 0) {
        frame = curtainFrame > 18 ? 18 : curtainFrame;
        // Heights interpolate linearly from the start value to 111 at frame 18; with
        // curtainTopStart 20 and frame 9, the top band is 20 + 9 * 91 / 18 = 65 pixels, and two
        // 111-pixel bands fully cover the 220-pixel screen.
        topHeight = curtainTopStart + frame * (110 - curtainTopStart + 1) / 18;
        bottomHeight = curtainBottomStart + frame * (110 - curtainBottomStart + 1) / 18;
      } else {
        if (curtainMode == 4 || curtainMode == 5) {
          frame = curtainFrame;
          // For modes 4 and 5, frame 18 gives bands of 44 and 22 pixels, and frame 23 gives 56 and
          // 28.
          topHeight = frame * 44 / 18;
          bottomHeight = frame * 22 / 18;
        } else {
          bottomHeight = 0;
          topHeight = 0;
        }
      }
      screenGraphics.setClip(0, 0, 176, 220);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 176, topHeight);
      screenGraphics.fillRect(0, 220 - bottomHeight, 176, bottomHeight);
      // The edge lines are left out only at frame 18, where the bands are fully closed.
      if (frame != 18) {
        screenGraphics.setColor(4276545);
        screenGraphics.drawLine(0, topHeight, 176, topHeight);
        screenGraphics.drawLine(0, (220 - bottomHeight) - 1, 176, (220 - bottomHeight) - 1);
        screenGraphics.setColor(6974058);
        screenGraphics.drawLine(0, topHeight + 1, 176, topHeight + 1);
        screenGraphics.drawLine(0, (220 - bottomHeight) - 2, 176, (220 - bottomHeight) - 2);
      }
    }
    if (counters[9] > 0) {
      Graphics g7 = g3;
      int centerX = (dialogLeft + dialogRight) / 2;
      int textY = dialogTop + 4;
      drawEffects(g7);
      if (dialogShown) {
        drawTextLines(dialogLines, centerX, textY, 65280, 0, 17);
        // -1 marks a dialog not yet timed; it is then held for 50 frames, after which the effects
        // fade, dialogResult becomes -1 and command 9 ends the overlay.
        if (dialogTimer == -1) {
          dialogTimer = 50;
        }
        if (dialogTimer > 0) {
          dialogTimer--;
        } else {
          fadeEffects();
          dialogResult = -1;
          dialogTimer = -1;
          queueCommand(0, 9);
        }
      }
    }
    if (counters[10] > 0) {
      // fadeDirection 1 darkens to opaque black and stays there; any other value lightens the
      // screen and ends the effect at alpha 0.
      if (fadeDirection == 1) {
        flashAlpha += fadeStep;
        if (flashAlpha >= 255) {
          flashAlpha = 255;
        }
      } else {
        flashAlpha -= fadeStep;
        if (flashAlpha <= 0) {
          flashAlpha = 0;
          queueCommand(0, 10);
        }
      }
      int fadeColor = flashAlpha << 24;
      screenGraphics.setClip(0, 0, 176, 220);
      directGraphics.fillPolygon(screenPolyX, 0, screenPolyY, 0, 4, fadeColor);
    }
    Graphics processedGraphics = g3;
    // animated progress bar; the edge codes tell when it stops and when it counts as finished
    if (barActive) {
      // Direction 0 grows the fill by the step sizes and any other value shrinks it; edge codes
      // are 3 for height at its maximum, 2 for height at zero, 1 for width at its maximum and 0
      // for width at zero.
      barFillHeight += barDirection == 0 ? barStepY : -barStepY;
      barFillWidth += barDirection == 0 ? barStepX : -barStepX;
      if (barFillHeight > barHeight - 1) {
        barFillHeight = barHeight - 1;
        if (barStopEdge == 3) {
          barActive = false;
        }
        if (barDoneEdge == 3) {
          barFinished = true;
        }
      } else {
        if (barFillHeight < 0) {
          barFillHeight = 0;
          if (barStopEdge == 2) {
            barActive = false;
          }
          if (barDoneEdge == 2) {
            barFinished = true;
          }
        }
      }
      // With barWidth 50 and barStepX 4, a fill of 48 becomes 52 and is clamped to 49, hitting
      // edge 1.
      if (barFillWidth >= barWidth - 1) {
        barFillWidth = barWidth - 1;
        if (barStopEdge == 1) {
          barActive = false;
        }
        if (barDoneEdge == 1) {
          barFinished = true;
        }
      } else {
        if (barFillWidth <= 0) {
          barFillWidth = 0;
          if (barStopEdge == 0) {
            barActive = false;
          }
          if (barDoneEdge == 0) {
            barFinished = true;
          }
        }
      }
      // Coordinates are world positions shifted by the camera unless barScreenSpace is set; a bar
      // stopped this frame is still drawn once more.
      processedGraphics.setClip(0, 0, 176, 220);
      processedGraphics.setColor(0);
      processedGraphics.drawRect(!barScreenSpace ? barX - cameraX : barX, !barScreenSpace ? barY - cameraY : barY,
          barWidth, barHeight);
      processedGraphics.setColor(barColor);
      // Direction 0 anchors the fill just inside the top-left corner, and the other direction
      // anchors it to the bottom-right, so the fill grows toward the top-left.
      int px = barDirection == 0 ? barX + 1 : (barX + barWidth) - barFillWidth;
      int py = barDirection == 0 ? barY + 1 : (barY + barHeight) - barFillHeight;
      processedGraphics.fillRect(!barScreenSpace ? px - cameraX : px, !barScreenSpace ? py - cameraY : py,
          barFillWidth, barFillHeight);
    }
  }

  /**
   * Each bar is drawn as a black background and then a fill scaled as width * current / maximum;
   * for example stats[0] 30 of stats[1] 120 gives 64 * 30 / 120 = 16 pixels, so the maximum stats
   * must be nonzero.
   */
  private static void paintHud(Graphics g) {
    g.setColor(0);
    g.fillRect(55, 14, 64, 6);
    g.setColor(5439296);
    g.fillRect(55, 14, (64 * player.stats[0]) / player.stats[1], 6);
    g.setColor(0);
    g.fillRect(55, 23, 46, 5);
    g.setColor(931583);
    g.fillRect(55, 23, (46 * player.stats[2]) / player.stats[3], 5);
    g.setColor(0);
    g.fillRect(55, 31, 43, 3);
    g.setColor(15698688);
    g.fillRect(55, 31, (43 * player.stats[14]) / player.stats[7], 3);
    g.drawImage(hudLeftImage, 0, 0, 0);
    g.drawImage(hudRightImage, 176, 0, 24);
    // Values below 10 get a leading zero, so 7 is shown as 07.
    if (player.stats[16] < 10) {
      drawNumbers(g, new StringBuffer().append("0").append(player.stats[16]).toString(), numbers, 111, 29, 5, 8);
    } else {
      drawNumbers(g, new StringBuffer().append(player.stats[16]).toString(), numbers, 111, 29, 5, 8);
    }
    drawNumbers(g, new StringBuffer().append(player.stats[6]).toString(), numbers, 172, 2, 5, 8);
    g.drawImage(stockIcon, 150, 18, 0);
    // Anchor 20 is TOP|LEFT in Graphics; when stockList is null the count is shown as 0.
    drawOutlinedText(Player.stockList == null ? "0" : new StringBuffer().append(Player.stockList.size()).toString(), 161, 16, 16711935, 0, 20);
    g.setClip(0, 0, 176, 220);
    // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, placing the soft-key images in the bottom
    // corners.
    g.drawImage(softKeyRightImage, 176, 208, 40);
    g.drawImage(softKeyLeftImage, 0, 208, 36);
    // floating texts rise for a few frames and then disappear
    for (int index = 0; index < popupTexts.length; index++) {
      if (popupTexts[index] != null) {
        messageTimers[index]++;
        // This particular text is matched by reference and anchored at Player.currentTarget; the
        // position is captured once while no anchor is stored, and positions are shifted right by
        // 8 to get pixels.
        if (popupTexts[index] == "\u4e22\u5931") {
          g.setColor(267386880);
          if (Player.currentTarget.posX > 0 && Player.currentTarget.posY > 0 && lostTextX <= 0 && lostTextY <= 0) {
            lostTextX = Player.currentTarget.posX;
            lostTextY = Player.currentTarget.posY;
          }
          g.drawString(popupTexts[index], (lostTextX >> 8) - cameraX, ((lostTextY >> 8) - cameraY) - (messageTimers[index] * 10), 0);
        } else {
          g.setColor(15788897);
          g.drawString(popupTexts[index], (player.posX >> 8) - cameraX, ((player.posY >> 8) - cameraY) - (messageTimers[index] * 10), 0);
        }
        if (messageTimers[index] > 15) {
          messageTimers[index] = 0;
          popupTexts[index] = null;
          // Clearing any popup also drops the captured anchor.
          lostTextX = 0;
          lostTextY = 0;
        }
      }
    }
  }

  /**
   * Key code 4096 switches to state 4, builds the world, loads the game, zeroes every slot of kind
   * 2 after loading, then ticks the player and moves the camera so the first frame is already
   * positioned; key code 8192 switches to state 2 and releases resources.
   */
  private static final void handleMenuInput() {
    if (KeyInput.isPressed(4096)) {
      setState(4);
      initWorld();
      loadGame();
      for (int i = 0; i < slotValues.length; i++) {
        if (slotKinds[i] == 2) {
          slotValues[i] = 0;
        }
      }
      player.tick();
      moveCamera(false);
      // Returning here means only one of the two keys is handled in a call.
      return;
    }
    if (KeyInput.isPressed(8192)) {
      setState(2);
      releaseResources(true);
    }
  }

  public static void drawCaption(String leftText, String rightText) {
    // Both captions sit 20 pixels above the bottom font line; anchor 24 is TOP|RIGHT, so the right
    // text ends at the screen edge.
    drawOutlinedText(leftText, 0, 220 - GameTables.smallFontHeight - 20, 16777215, 0, 20);
    drawOutlinedText(rightText, 176, 220 - GameTables.smallFontHeight - 20, 16777215, 0, 24);
  }

  /**
   * The fill always spans the full screen width, and the clip is reset to the whole screen before
   * returning.
   */
  public static void clearBand(Graphics g, int x, int top, int height) {
    g.setClip(0, top, 176, height);
    g.setColor(0);
    g.fillRect(0, top, 176, height);
    g.setClip(0, 0, 176, 220);
  }

  /**
   * Blanks a top and a bottom band of height startY, then draws three one-pixel lines in three
   * shades along each band's inner edge, the bottom set mirroring the top.
   */
  public static void drawFrame(Graphics g, int startY) {
    clearBand(g, 0, 0, startY);
    g.setColor(11387335);
    g.drawLine(0, startY + 2, 176, startY + 2);
    g.setColor(12897486);
    g.drawLine(0, startY + 1, 176, startY + 1);
    g.setColor(14279397);
    g.drawLine(0, startY, 176, startY);
    clearBand(g, 0, 220 - startY, startY);
    g.setColor(11387335);
    g.drawLine(0, 220 - startY, 176, 220 - startY);
    g.setColor(12897486);
    g.drawLine(0, (220 - startY) - 1, 176, (220 - startY) - 1);
    g.setColor(14279397);
    g.drawLine(0, (220 - startY) - 2, 176, (220 - startY) - 2);
  }

  /**
   * Key code 8192 restores lastState but does not return, so movement keys are still read; key
   * code 8 moves down to at most selectionCount - 1, and key code 4 moves up to at least 0 and is
   * checked only when key code 8 is not pressed.
   */
  private static void handleSelection() {
    if (KeyInput.isPressed(8192)) {
      setState(lastState);
    }
    if (KeyInput.isPressed(8)) {
      if (selectionIndex < selectionCount - 1) {
        selectionIndex++;
        return;
      }
    } else {
      if (KeyInput.isPressed(4) && selectionIndex > 0) {
        selectionIndex--;
      }
    }
  }

  private static void updateActors() {
    // actorStats serves both as the source of the tile mask and as the rectangle that candidate
    // bounds must intersect.
    long visibleMask = computeTileMask(actorStats);
    // spawn actors that came into view, remove those that left it
    for (int i = actorCount - 1; i >= 0; i--) {
      short flags = actorFlags[2 + actorTypeIds[i]];
      // Flag bit 4 keeps an actor active regardless of view; otherwise both the tile mask overlap
      // and the bounds test must pass.
      boolean isActive = (flags & 4) == 4
          || ((actorMasks[i] & visibleMask) != 0L
              && GameUtil.rectsIntersect(actorStats, Actor.getBounds(i, Actor.activationBoundsType)));
      short handleIndex = actorSlots[i];
      if (isActive) {
        Actor newActor;
        // createActor may return null, in which case nothing is spawned; a spawn exception is
        // caught, so one actor's failure does not stop the loop.
        if (handleIndex < 0 && (newActor = createActor(i, false)) != null) {
          try {
            newActor.spawn();
          } catch (Exception error) {
            error.printStackTrace();
          }
        }
      } else {
        Actor actor;
        if (handleIndex >= 0 && (actor = deactivateActor(handleIndex)) != null) {
          actor.remove();
        }
        // Inactive actors with both bits of 0x42 set have bit 2 cleared in their stored data.
        if ((flags & 0x42) == 0x42) {
          Actor.setActorData(i, (short) 2, flags & ~2);
        }
      }
    }
    // Scripted actors run their scripts only while both curFrame and curGroup are non-negative;
    // otherwise they take the normal update path.
    boolean shouldProcess = curFrame >= 0 && curGroup >= 0;
    for (int index = firstActorIndex; index >= 0; index = actorCount2) {
      // The next index is read before updating, so an actor that leaves the list during its update
      // does not break the traversal.
      actorCount2 = freeNext[index];
      Actor actor2 = actors[index];
      actor2.preUpdate();
      if (shouldProcess && actor2.scriptIndex >= 0) {
        actor2.updateScripted();
      } else {
        if (curScene == 15 && actor2 != player) {
          actor2.update();
          if (!actor2.hasFlags(-2147483616)) {
            actor2.applyMotion();
          }
        } else {
          actor2.update();
          if (!actor2.hasFlags(-2147483616)) {
            actor2.applyMotion();
          }
        }
        // Outside scene 15, the tick of controlledActor or player runs once for every non-scripted
        // actor visited in this loop.
        if (curScene != 15) {
          if (controlledActor != null) {
            controlledActor.tick();
          } else {
            player.tick();
          }
        }
      }
    }
  }
}
