/*
 * Holds the game's shared static state on a full-screen canvas and draws its overlays: a field of
 * drifting one-pixel drops tied to the camera, up to ten animated box effects used for dialogs,
 * and outlined, wrapped text. showDialog claims a free effect slot in the opening state;
 * drawEffects then moves each slot through opening, shown and closing, and fadeEffects starts the
 * close. Config settings go to and from record stores through saveRecord and loadRecord, always as
 * record 1. Binary loaders fill the quest-variable, per-level script and text tables, and
 * applyScriptData hands one script's tables to an actor.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import unnamed.GameTables;

public final class GameState extends FullCanvas implements Runnable {
   private static Graphics screenGraphics;
   public static boolean soundOn;
   private static boolean keyLocked;
   private static int configLevel;
   public static String[] itemNames;
   public static byte difficultyLevel;
   private static boolean running;
   public static int cameraX2;
   public static int cameraY;
   /**
    * Conduct values indexed 0 to 18; sendConduct drops any write outside that range.
    */
   private static int[] pendingConducts;
   /**
    * Number of drops; the four drop arrays are parallel and must each hold at least this many
    * entries.
    */
   private static int queueSize;
   private static int[] dropX;
   private static int[] dropY;
   private static int[] dropLength;
   private static byte[] dropKind;
   /**
    * Shared sideways drift for drops, always -1 or 1 once picked in drawSnow.
    */
   private static int flashCountdown;
   /**
    * Frames left before drawSnow picks a new shared drift; it is reset to flashBase plus a value
    * from -7 to 7.
    */
   private static int nextFlash;
   /**
    * False until the first drawSnow call seeds the drops; that call draws nothing.
    */
   private static boolean dropsInitialized;
   /**
    * When false, drops are drawn in place without moving or changing drift.
    */
   private static boolean dropsActive;
   private static int flashBase;
   /**
    * How many inset steps an opening or closing effect advances per frame; the pulsing state
    * forces it to 3.
    */
   private static int effectStep;
   private static int effectCount;
   /**
    * Slot claimed by the last showDialog call, or -1 when none was free; showDialog does nothing
    * unless this is -1.
    */
   static int activeEffect;
   /**
    * Set once a slot has been drawn in the shown state on more than three frames; any opening,
    * closing or pulsing slot clears it.
    */
   private static boolean effectDone;
   /**
    * Each row is one effect: [0] state, [1..4] x, y, width, height, [5] color, [6] and [7]
    * horizontal and vertical inset counters, [8] pulse phase.
    */
   static int[][] effectSlots;
   private static int effectFrames;
   public static String[] dialogOptions;
   private static int dialogX;
   private static int dialogY;
   private static int dialogWidth;
   private static byte[] flagKinds;
   private static byte[] itemRarity;
   private static String[] itemLabels;
   private static byte[][][] levelTilesA;
   private static byte[][][] levelTilesB;
   private static String[] dialogTexts;
   private static short[][] spawnTable;
   private static byte[][] conditions;
   private static byte[][] conducts;

   /**
    * Negative or zero values are stored the same way as positive ones; only the index is checked.
    */
   private static void sendConduct(int value, int index) {
      if(index >= 0 && index < 19) {
         pendingConducts[index] = value;
         if(value <= 0) {
            return;
         }
      }
   }

   /**
    * Drops live in world coordinates and are drawn relative to the camera, wrapping within a 176
    * by 220 window.
    */
   private static void drawSnow(Graphics g) {
      Random random = new Random();
      if(!dropsInitialized) {

         for(int i = 0; i < queueSize; ++i) {
            // nextInt() % 100 lies in -99..99, so the offset spans about -174..174; for example 50
            // gives 50 * 176 / 100 = 88 past cameraX2. Negative starts are folded back on screen
            // by the wrap below.
            dropX[i] = random.nextInt() % 100 * 176 / 100 + cameraX2;
            dropY[i] = random.nextInt() % 100 * 220 / 100 + cameraY;
            // Per-drop horizontal step of -1, 0 or 1; dropKind likewise ends up -1, 0 or 1, and
            // any non-zero kind draws as a point.
            dropLength[i] = random.nextInt() % 2;
            dropKind[i] = (byte)(random.nextInt() % 2);
         }

         dropsInitialized = true;
      } else {
         g.setColor(255, 255, 255);
         if(dropsActive) {
            if(nextFlash > 1) {
               --nextFlash;
            } else {
               nextFlash = flashBase + random.nextInt() % 8;

               // pick a non-zero drift direction
               while((flashCountdown = random.nextInt() % 2) == 0) {
                  ;
               }
            }
         }

         int i = 0;

         while(i < queueSize) {
            if(dropsActive) {
               dropX[i] += dropLength[i];
               ++dropY[i];
               // Folds the drop into [cameraX2, cameraX2 + 176); for example camera 100 and drop
               // 95 gives (95 - 100 + 176) % 176 + 100 = 271. This holds only while a drop is less
               // than one screen width behind the camera.
               dropX[i] = (dropX[i] - cameraX2 + 176) % 176 + cameraX2;
               dropY[i] = (dropY[i] - cameraY + 220) % 220 + cameraY;
               // Runs on the frame the countdown has reached 1, just before the next frame picks a
               // new shared drift.
               if(nextFlash <= 1) {
                  // The remainder lies in -9..9, so only -9, -8 and -7 (3 of 19 values) give the
                  // drop its own non-zero direction; the rest follow the shared drift.
                  if(random.nextInt() % 10 < -6) {
                     do {
                        dropLength[i] = random.nextInt() % 2;
                     } while(dropLength[i] == 0);
                  } else {
                     dropLength[i] = flashCountdown;
                  }
               }
            }

            if(dropKind[i] != 0) {
               g.drawLine(dropX[i] - cameraX2, dropY[i] - cameraY, dropX[i] - cameraX2, dropY[i] - cameraY);
            } else {
               // A 1 by 1 drawRect covers a 2 by 2 pixel square, so kind-zero drops look larger
               // than point drops.
               g.drawRect(dropX[i] - cameraX2, dropY[i] - cameraY, 1, 1);
            }

            ++i;
         }

      }
   }

   /**
    * Setting state 0 frees every slot at once with no closing animation.
    */
   public static void resetEffects() {
      if(effectSlots != null) {
         for(int slot = 0; slot < effectCount; ++slot) {
            effectSlots[slot][0] = 0;
         }

      }
   }

   /**
    * Only fully shown slots start closing; slots still opening keep opening.
    */
   private static void fadeEffects() {
      if(effectSlots != null) {
         for(int slot = 0; slot < effectCount; ++slot) {
            if(effectSlots[slot][0] == 1) {
               effectSlots[slot][0] = 3;
            }
         }

      }
   }

   // Slot state: 1 shown, 2 opening, 3 closing, 4 pulsing
   private static void drawEffects(Graphics g) {
      // Clip is reset to the full screen so earlier clipping cannot hide the boxes.
      g.setClip(0, 0, 176, 220);
      if(effectSlots != null) {
         for(int slot = 0; slot < effectCount; ++slot) {
            int step;
            switch(effectSlots[slot][0]) {
            case 1:
               drawBox(g, effectSlots[slot][1], effectSlots[slot][2], effectSlots[slot][3], effectSlots[slot][4], 0);
               if(++effectFrames > 3) {
                  effectDone = true;
               }
               break;
            case 2:
               effectFrames = 0;
               effectDone = false;
               for(step = 0; step < effectStep; ++step) {
                  // In this state the inset counters count 8-pixel units; for a 130-wide box
                  // showDialog starts [6] at 130 / 2 / 8 - 1 = 7, a 56-pixel inset on each side.
                  int insetX = effectSlots[slot][6] << 3;
                  int insetY = effectSlots[slot][7] << 3;
                  // Only the last of the per-frame steps is drawn, so one box appears per frame
                  // even when several steps run.
                  if(step == effectStep - 1) {
                     drawBox(g, effectSlots[slot][1] + insetX, effectSlots[slot][2] + insetY, effectSlots[slot][3] - insetX * 2, effectSlots[slot][4] - insetY * 2, 0);
                  }

                  if(effectSlots[slot][6] > 0) {
                     --effectSlots[slot][6];
                  }

                  if(effectSlots[slot][7] > 0) {
                     --effectSlots[slot][7];
                  }

                  // Once both insets reach zero the box is drawn at full size and the slot becomes
                  // shown.
                  if(effectSlots[slot][6] == 0 && effectSlots[slot][7] == 0) {
                     effectSlots[slot][0] = 1;
                  }
               }
               break;
            case 3:
               effectFrames = 0;
               effectDone = false;
               for(step = 0; step < effectStep; ++step) {
                  int insetX = effectSlots[slot][6] << 3;
                  int insetY = effectSlots[slot][7] << 3;
                  if(step == effectStep - 1) {
                     drawBox(g, effectSlots[slot][1] + insetX, effectSlots[slot][2] + insetY, effectSlots[slot][3] - insetX * 2, effectSlots[slot][4] - insetY * 2, 0);
                  }

                  // Closing counts back up to the same starting values showDialog used; when both
                  // are reached the slot returns to 0 and is free again.
                  if(effectSlots[slot][6] < effectSlots[slot][3] / 2 / 8 - 1) {
                     ++effectSlots[slot][6];
                  }

                  if(effectSlots[slot][7] < effectSlots[slot][4] / 2 / 8 - 1) {
                     ++effectSlots[slot][7];
                  }

                  if(effectSlots[slot][6] == effectSlots[slot][3] / 2 / 8 - 1 && effectSlots[slot][7] == effectSlots[slot][4] / 2 / 8 - 1) {
                     effectSlots[slot][0] = 0;
                  }
               }
               break;
            case 4:
               effectFrames = 0;
               effectStep = 3;
               // Phase 0 widens the one-pixel insets toward a quarter of the size, phase 1 shrinks
               // them back to zero, and each end flips the phase.
               if(effectSlots[slot][8] == 0) {
                  for(step = 0; step < effectStep; ++step) {
                     int insetX = effectSlots[slot][6];
                     int insetY = effectSlots[slot][7];
                     if(step == effectStep - 1) {
                        drawBox(g, effectSlots[slot][1] + insetX, effectSlots[slot][2] + insetY, effectSlots[slot][3] - insetX * 2, effectSlots[slot][4] - insetY * 2, effectSlots[slot][0]);
                     }

                     if(effectSlots[slot][6] < effectSlots[slot][3] / 4 - 1) {
                        ++effectSlots[slot][6];
                     }

                     if(effectSlots[slot][7] < effectSlots[slot][4] / 4 - 1) {
                        ++effectSlots[slot][7];
                     }

                     if(effectSlots[slot][6] == effectSlots[slot][3] / 4 - 1 && effectSlots[slot][7] == effectSlots[slot][4] / 4 - 1) {
                        effectSlots[slot][8] = 1;
                     }
                  }
               } else {
                  for(step = 0; step < effectStep; ++step) {
                     int insetX = effectSlots[slot][6];
                     int insetY = effectSlots[slot][7];
                     if(step == effectStep - 1) {
                        drawBox(g, effectSlots[slot][1] + insetX, effectSlots[slot][2] + insetY, effectSlots[slot][3] - insetX * 2, effectSlots[slot][4] - insetY * 2, effectSlots[slot][0]);
                     }

                     if(effectSlots[slot][6] > 0) {
                        --effectSlots[slot][6];
                     }

                     if(effectSlots[slot][7] > 0) {
                        --effectSlots[slot][7];
                     }

                     if(effectSlots[slot][6] == 0 && effectSlots[slot][7] == 0) {
                        effectSlots[slot][8] = 0;
                     }
                  }
               }
               break;
            default:
               break;
            }
         }

      }
   }

   private static void drawBox(Graphics g, int x, int y, int width, int height, int type) {
      // Type 4 draws nothing; every other type fills the rectangle and adds a two-line border.
      if(type != 4) {
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
         int[] xPoints = new int[]{x, x + width, x + width, x};
         int[] yPoints = new int[]{y, y, y + height, y + height};
         // The last argument of DirectGraphics.fillPolygon is an ARGB color, which allows a
         // translucent fill that the plain Graphics calls cannot draw.
         directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, 1337903564);
         g.setColor(8947848);
         // Outer border lines sit 4 pixels outside the top and left edges and 3 outside the bottom
         // and right, since the fill already reaches x + width and y + height.
         g.drawLine(x, y - 4, x + width, y - 4);
         g.drawLine(x, y + height + 3, x + width, y + height + 3);
         g.drawLine(x - 4, y, x - 4, y + height);
         g.drawLine(x + width + 3, y, x + width + 3, y + height);
         g.setColor(14211288);
         g.drawLine(x, y - 3, x + width, y - 3);
         g.drawLine(x, y + height + 2, x + width, y + height + 2);
         g.drawLine(x - 3, y, x - 3, y + height);
         g.drawLine(x + width + 2, y, x + width + 2, y + height);
      }

   }

   // Splits text into lines at '|' and wherever the next char would exceed maxWidth
   public static String[] wrapText(String text, Font font, int maxWidth) {
      Vector lines = new Vector(10, 5);
      StringBuffer line = new StringBuffer();
      int length = text.length();
      int index = 0;

      while(index < length) {
         char ch;
         // 124 is '|', which ends the current line even when it is empty, so "a||b" gives "a", ""
         // and "b".
         if((ch = text.charAt(index)) == 124) {
            lines.addElement(line.toString());
            line.delete(0, line.length());
         } else {
            // The break comes before appending, so the character starts the next line; a single
            // character wider than maxWidth on an empty line adds an empty line first.
            if(font.stringWidth(line.toString()) + font.charWidth(ch) > maxWidth) {
               lines.addElement(line.toString());
               line.delete(0, line.length());
            }

            line.append(ch);
         }

         ++index;
      }

      if(index == length && line.length() > 0) {
         lines.addElement(line.toString());
      }

      int count;
      // Empty text yields no lines, and the caller gets null rather than an empty array.
      if((count = lines.size()) > 0) {
         String[] result = new String[count];

         for(int i = 0; i < count; ++i) {
            result[i] = (String)lines.elementAt(i);
         }

         return result;
      } else {
         return null;
      }
   }

   static void drawOutlinedText(String text, int x, int y, int color, int outlineColor, int anchor) {
      // -1 centers the text on the 176-pixel screen; a 60-pixel string starts at (176 - 60) / 2 =
      // 58.
      if(x == -1) {
         x = (176 - GameTables.smallFont.stringWidth(text)) / 2;
      }

      screenGraphics.setFont(GameTables.smallFont);
      screenGraphics.setClip(0, 0, 176, 220);
      // A negative outline color skips the four one-pixel offset copies drawn under the text.
      if(outlineColor >= 0) {
         screenGraphics.setColor(outlineColor);
         screenGraphics.drawString(text, x + 1, y, anchor);
         screenGraphics.drawString(text, x - 1, y, anchor);
         screenGraphics.drawString(text, x, y + 1, anchor);
         screenGraphics.drawString(text, x, y - 1, anchor);
      }

      screenGraphics.setColor(color);
      screenGraphics.drawString(text, x, y, anchor);
   }

   static void drawTextLines(String[] lines, int x, int y, int color, int outlineColor, int anchor) {
      for(int i = 0; i < lines.length; ++i) {
         // Lines are spaced by smallFontHeight and always drawn with outline value 0, so each line
         // gets an outline.
         drawOutlinedText(lines[i], x, y + GameTables.smallFontHeight * i, color, 0, anchor);
      }

   }

   /**
    * Only height comes from the caller; the box is always placed at left 23, top 90 with width
    * 130.
    */
   public static void showDialog(String[] options, int x, int y, int width, int height) {
      if(!effectDone && activeEffect == -1) {
         int color = 3231359;
         int boxHeight = height;
         int boxWidth = 130;
         int boxTop = 90;
         int boxLeft = 23;
         int freeSlot = -1;

         // Takes the first free slot among the first ten; effectSlots must have at least ten rows.
         for(int slot = 0; slot < 10; ++slot) {
            if(effectSlots[slot][0] == 0) {
               // New slots start in the opening state with insets at their widest, so the box
               // grows out from its center.
               effectSlots[slot][0] = 2;
               effectSlots[slot][1] = boxLeft;
               effectSlots[slot][2] = boxTop;
               effectSlots[slot][3] = boxWidth;
               effectSlots[slot][4] = boxHeight;
               effectSlots[slot][5] = color;
               if(effectSlots[slot][0] == 4) {
                  effectSlots[slot][6] = boxWidth / 4 - 1;
                  effectSlots[slot][7] = boxHeight / 4 - 1;
               } else {
                  effectSlots[slot][6] = boxWidth / 2 / 8 - 1;
                  effectSlots[slot][7] = boxHeight / 2 / 8 - 1;
               }

               effectSlots[slot][8] = 3;
               freeSlot = slot;
               // Forces the loop to end after the first free slot is claimed.
               slot = 10;
            }
         }

         // Stays -1 when all ten slots are busy, which lets a later call try again.
         activeEffect = freeSlot;
         dialogX = 23;
         dialogY = 90;
         dialogWidth = 130;
         // The first options passed are kept until something else clears dialogOptions.
         if(dialogOptions == null) {
            dialogOptions = options;
         }

         // Signals conduct index 9 with value 1 whenever a dialog starts opening.
         sendConduct(1, 9);
      }
   }

   private static boolean saveRecord(String name, int recordId) {
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         byte[] data;
         if(name.equals("RMS_GAME")) {
            data = byteStream.toByteArray();
         } else if(name.equals("RMS_CONFIG")) {
            // Field order here must match the reads in loadRecord: two booleans, then an int.
            out.writeBoolean(soundOn);
            out.writeBoolean(keyLocked);
            out.writeInt(configLevel);
            data = byteStream.toByteArray();
         } else if(name.equals("RMS_PASS_GAME")) {
            data = byteStream.toByteArray();
         } else {
            data = null;
         }

         // Data always goes to record 1 of the named store.
         writeRecordStore(name, 1, data);
         byteStream.close();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   private static boolean loadRecord(String name, int recordId) {
      try {
         byte[] data;
         DataInputStream in;
         // A missing store or record makes the load return false and leaves the settings
         // unchanged.
         if((data = readRecordStore(name, 1)) == null) {
            return false;
         }

         in = new DataInputStream(new ByteArrayInputStream(data));
         if(name.equals("RMS_GAME")) {
            System.out.println("-------read DB_NAME_GAME--------");
            System.out.println("-------read end--------");
         } else if(name.equals("RMS_CONFIG")) {
            soundOn = in.readBoolean();
            keyLocked = in.readBoolean();
            configLevel = in.readInt();
         } else if(name.equals("RMS_PASS_GAME")) {
            ;
         }

         in.close();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   private static void deleteRecord(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
         System.out.println(new StringBuffer(">>deleteRMS()-> 删除记录集出错 或 没有找到记录dbName=").append(name).toString());
      }
   }

   /**
    * setRecord needs an existing id, so the store is padded with one-byte records until record
    * recordId exists; a new store gets a single placeholder record before record 1 is overwritten.
    */
   private static boolean writeRecordStore(String name, int recordId, byte[] data) {
      try {
         RecordStore store;
         if((store = RecordStore.openRecordStore(name, true)) == null) {
            return false;
         } else {
            while(store.getNumRecords() < recordId) {
               store.addRecord(new byte[1], 0, 1);
            }

            store.setRecord(recordId, data, 0, data.length);
            store.closeRecordStore();
            return true;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   private static byte[] readRecordStore(String name, int recordId) {
      try {
         RecordStore store;
         // Opening with createIfNecessary false throws when the store does not exist, which the
         // catch turns into a null result.
         if((store = RecordStore.openRecordStore(name, false)) != null && store.getNumRecords() >= recordId) {
            byte[] record = store.getRecord(recordId);
            store.closeRecordStore();
            return record;
         } else {
            return null;
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer(">>readRMSBytes(): ").append(e.toString()).toString());
         return null;
      }
   }

   /**
    * The stream holds a short count of (index, kind) byte pairs for flagKinds, then a short count
    * of items, each with index, rarity and two UTF strings. flagKinds, itemRarity and itemLabels
    * must be allocated large enough before the call.
    */
   private static void loadQuestVars() {
      try {
         DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/questvar.bin"));
         short count = in.readShort();

         for(int i = 0; i < count; ++i) {
            byte index = in.readByte();
            byte kind = in.readByte();
            flagKinds[index] = kind;
         }

         count = in.readShort();

         for(int i = 0; i < count; ++i) {
            byte index = in.readByte();
            byte rarity = in.readByte();
            itemRarity[index] = rarity;
            // Each item owns two labels at 2 * index and 2 * index + 1; index 3 fills slots 6 and
            // 7.
            itemLabels[index << 1] = in.readUTF();
            itemLabels[(index << 1) + 1] = in.readUTF();
         }

         in.close();
      } catch (Exception e) {
         // Any failure is only logged, so entries read before it stay filled.
         System.out.println(">>ERROR: loadQuestVar()");
         e.printStackTrace();
      }
   }

   public static void applyScriptData(ScriptActor actor) {
      short scriptId;
      // A negative scriptId leaves the actor's tables untouched.
      if((scriptId = (short)actor.scriptId) > -1) {
         actor.levelTilesA = levelTilesA[scriptId];
         actor.levelTilesB = levelTilesB[scriptId];
      }

   }

   /**
    * The section begins with a short blockCount and blockCount + 1 int offsets, measured from the
    * end of that header; level must be in 0..blockCount - 1.
    */
   private static void loadScriptBlocks(DataInputStream stream, int level) {
      try {
         short blockCount;
         int[] offsets = new int[(blockCount = stream.readShort()) + 1];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = stream.readInt();
         }

         // Skips to this level's block; with offsets {0, 40, 90} and level 1 the skip is 40 bytes.
         stream.skip(offsets[level]);
         int index = level;
         short scriptCount = stream.readShort();
         byte[][][] conditionTable = new byte[scriptCount][][];
         byte[][][] conductTable = new byte[scriptCount][][];
         // The logged value is level - 1, since index is decremented before printing.
         System.out.println(new StringBuffer("DEBUG >>\u3000\nread level:").append(--index).append(", AScript count is ").append(scriptCount).toString());

         for(index = 0; index < scriptCount; ++index) {
            readScriptBlock(stream);
            // readScriptBlock returns its tables through the conditions and conducts fields, so
            // they are copied out and cleared before the next script is read.
            conditionTable[index] = conditions;
            conductTable[index] = conducts;
            conditions = null;
            conducts = null;
         }

         levelTilesA = conditionTable;
         levelTilesB = conductTable;
         // Skips the remaining blocks so the stream ends at the end of the section, ready for the
         // next loader; this assumes the level's block used exactly offsets[level + 1] -
         // offsets[level] bytes.
         stream.skip(offsets[blockCount] - offsets[level + 1]);
      } catch (Throwable t) { throw rethrow$(t);
      }
   }

   /**
    * A block is a short count, then that many condition records, then that many conduct records;
    * all conditions come before any conduct.
    */
   private static void readScriptBlock(DataInputStream stream) throws IOException {
      short count;
      conditions = new byte[count = stream.readShort()][];
      conducts = new byte[count][];
      System.out.println(new StringBuffer("DEBUG >>\u3000\ta script: sub script count is ").append(count).toString());

      int i;
      for(i = 0; i < count; ++i) {
         conditions[i] = readConditionData(stream);
      }

      for(i = 0; i < count; ++i) {
         conducts[i] = readConductData(stream);
      }

   }

   private static byte[] readConductData(DataInputStream stream) throws IOException {
      // The length prefix excludes the leading count byte, so n + 1 bytes are read: the count,
      // then n units.
      byte[] data = new byte[(stream.readInt() + 1)];
      stream.read(data);
      byte count = data[0];
      System.out.println(new StringBuffer("DEBUG >>\u3000\t\tConduct:  count: ").append(count).toString());
      System.out.println("DEBUG >>\u3000\t\t\tunits: ");
      String units = "";

      for(int i = 1; i < data.length - 1 + 1; ++i) {
         units = new StringBuffer(String.valueOf(units)).append(Integer.toHexString(data[i])).append(" ").toString();
      }

      System.out.println(new StringBuffer("\t\t\t\t").append(units).toString());
      return data;
   }

   private static byte[] readConditionData(DataInputStream stream) throws IOException {
      // Two header bytes, script type and count, come before the n units, so n + 2 bytes are read.
      byte[] data = new byte[(stream.readInt() + 2)];
      stream.read(data);
      byte scriptType = data[0];
      byte count = data[1];
      System.out.println(new StringBuffer("\t\tConditon:  scriptType: ").append(scriptType).append(" count: ").append(count).toString());
      System.out.println("\t\t\tunits: ");
      String units = "";

      for(int i = 2; i < data.length - 2 + 2; ++i) {
         units = new StringBuffer(String.valueOf(units)).append(Integer.toHexString(data[i])).append(" ").toString();
      }

      System.out.println(new StringBuffer("\t\t\t\t").append(units).toString());
      return data;
   }

   /**
    * Uses the same offset header as loadScriptBlocks; each entry holds a short count, that many
    * shorts for spawnTable, then a UTF string for dialogTexts.
    */
   private static void loadTextTable(DataInputStream stream, int level) {
      try {
         short blockCount;
         int[] offsets = new int[(blockCount = stream.readShort()) + 1];

         for(int i = 0; i < offsets.length; ++i) {
            offsets[i] = stream.readInt();
         }

         stream.skip(offsets[level]);
         short textCount;
         dialogTexts = new String[textCount = stream.readShort()];
         spawnTable = new short[textCount][];

         for(int i = 0; i < textCount; ++i) {
            short entryCount;
            spawnTable[i] = new short[entryCount = stream.readShort()];

            for(int j = 0; j < entryCount; ++j) {
               spawnTable[i][j] = stream.readShort();
            }

            String text = stream.readUTF();
            dialogTexts[i] = text;
            System.out.println(new StringBuffer("DEBUG >>\u3000read ").append(level - 1).append(" text ").append(i).append(": ").append(text).toString());
         }

         // Skips the remaining blocks so the stream ends at the end of this section.
         stream.skip(offsets[blockCount] - offsets[level + 1]);
      } catch (Throwable t) { throw rethrow$(t);
      }
   }
}
