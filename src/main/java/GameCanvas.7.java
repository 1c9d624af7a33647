import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   public static boolean running;
   public static int[][][] frameTable = new int[6][][];
   public static final int[] frameTimers = new int[8];
   public static Object[][][] actorGroups = new Object[8][][];
   public static final int[] slotCounts = new int[8];
   public static boolean collisionResolved;
   public static int[] layerX = new int[4];
   public static int[] boxA = new int[4];
   public static Object[] actorState = new Object[]{new int[89], null};
   public static int[][] frameSlots = new int[][]{new int[12], null, new int[4]};
   public static int[] counters2 = new int[5];
   public static boolean[] actionFlags = new boolean[30];
   public static int cameraX;
   public static byte[][][] tileData;
   public static int mapHeight;
   public static int mapWidth;
   public static int cameraX2;
   public static int actionState;
   public static int tileIndex;
   public static int heroX;
   public static int heroY;
   public static int focusX;
   public static int focusY;
   public static byte direction;
   public static GameRules[] actorList;
   public static byte[] levelBytes;
   public static byte[] byteBuffer;
   public static byte[] scriptBytes;
   /**
    * The default box is one 1024-unit tile centred on the origin: offsets -512 and -512, width and
    * height 1024.
    */
   public static int[] clipBounds = new int[]{-512, -512, 1024, 1024};
   public static int hitX;
   public static int hitY;
   private static int[] argBuffer = new int[2];

   private static void landOnGround(Object[] actor) {
      int[] state = (int[])actor[0];
      int[] bounds = getBounds(actor);
      int left = state[5] + bounds[0];
      int right = left + bounds[2];
      int top = state[6] + bounds[1];
      int bottom = top + bounds[3];
      // The grounded bit 32 is cleared first, so it stays set only when this frame's check passes.
      state[7] &= -33;
      // grounded only when the row just below the box is solid and starts a new tile
      if(collidesWithTiles(left, bottom + 1, right, bottom + 1, (byte)3, 255) && bottom + 1 - (bottom + 1 >> 10 << 10) == 0) {
         state[7] |= 32;
         state[19] = 0;
      }

   }

   private static void moveActor(Object[] actor, byte dir, int x, int y) {
      int[] state = (int[])actor[0];
      int speedX = state[18];
      int speedY = state[19];
      int pushX = state[26];
      int pushY = state[27];
      int totalX = speedX + pushX;
      int totalY = speedY + pushY;
      switch(dir) {
      case 3:
         --y;
         // Whatever the signs, the combined velocity on this axis ends at zero. Push is used up
         // first and the rest comes out of speed. For example, speedY 3 and pushY 2 give pushY 2-5
         // = -3, so speedY becomes 0 and pushY 0.
         if(totalY > 0 && ((pushY -= totalY) < 0)) {
            speedY += pushY;
            pushY = 0;
         }
         break;
      case 5:
         --x;
         if(totalX > 0 && ((pushX -= totalX) < 0)) {
            speedX += pushX;
            pushX = 0;
         }
         break;
      case 10:
         ++x;
         if(totalX < 0 && ((pushX -= totalX) > 0)) {
            speedX += pushX;
            pushX = 0;
         }
         break;
      case 12:
         ++y;
         if(totalY < 0 && ((pushY -= totalY) > 0)) {
            speedY += pushY;
            pushY = 0;
         }
      }

      state[5] = x;
      state[6] = y;
      state[18] = speedX;
      state[19] = speedY;
      state[26] = pushX;
      state[27] = pushY;
      int anim;
      // The two ranges join into 72 <= anim < 112.
      if((anim = state[15]) >= 72 && anim < 92 || anim >= 92 && anim < 112) {
         refreshActor(actor, true);
      }

   }

   private static void drawOverlay(Object[] actor, Graphics g, int x, int y) {
      if(((int[])actor[0])[15] == 1) {
         drawHeroExtras(actor, g, x, y);
      }

   }

   public static int[] getBounds(Object[] actor) {
      // Every type except 1 gets the shared clipBounds array, so callers must only read the result
      // and never write into it.
      int[] bounds = clipBounds;
      int[] state;
      int type;
      if((type = (state = (int[])actor[0])[0]) == 1) {
         bounds = getHeroBounds(actor);
      }

      return bounds;
   }

   private static void resetActor(Object[] actor, int type) {
      int[] state;
      for(int i = 3; i < 5; ++i) {
         actor[i] = null;
      }

      for(int i = (state = (int[])actor[0]).length - 1; i > -1; --i) {
         // Only the type survives the wipe. Flags and state[2] then restart at 1.
         state[i] = 0;
      }

      state[0] = type;
      if(actor[1] != null) {
         GameRules.resetSprite((int[][])actor[1]);
      }

      if(actor[2] != null) {
         GameRules.resetSprite((int[][])actor[2]);
      }

      state[7] = 1;
      state[2] = 1;
   }

   public static int[] getFrameData(Object[] actor) {
      int[] frames = null;
      int type;
      if((type = ((int[])actor[0])[0]) >= 4 && type <= 29) {
         frames = frameTable[4][type - 4];
      } else if(type == 1) {
         frames = getSpriteFrames(actor);
      }

      return frames;
   }

   private static int buildSpriteParts(Object[] actor, Object[] parts) {
      int[] out = (int[])parts[0];
      out[0] = 0;
      out[1] = 0;
      out[6] = 7;
      int[][] sprite;
      int set = (sprite = (int[][])actor[1])[2][0];
      int anim;
      if((anim = sprite[2][2]) == -1) {
         return out[6];
      } else {
         int[] state = (int[])actor[0];
         int frame = GameRules.frameIds[set][anim][sprite[0][8]];

         for(int i = 0; i < GameRules.framePartCounts[set][frame]; ++i) {
            int part = GameRules.framePartIds[set][frame][i];
            byte kind;
            int slotType = (kind = GameRules.partTypes[set][part]) == 4?1:(kind == 6?0:(kind == 5?2:(kind == 10?4:(kind == 11?6:7))));
            // boxes take four ints each: kind 3 from index 49, the others from index 9
            int slot = -1;
            if(kind == 3) {
               // The second kind-3 box goes to indices 53..56, and the third ordinary box to
               // 17..20.
               slot = (out[1]++ << 2) + 49;
            } else if(slotType != 7 && state[3] == 0 && (state[7] & 256) != 0) {
               out[6] = slotType;
               slot = (out[0]++ << 2) + 9;
            }

            if(slot > -1) {
               out[slot] = toFixedUnits(GameRules.partOffsetX[set][frame][i]);
               out[slot + 1] = toFixedUnits(GameRules.partOffsetY[set][frame][i]);
               out[slot + 2] = toFixedUnits(GameRules.partWidths[set][part]);
               out[slot + 3] = toFixedUnits(GameRules.partHeights[set][part]);
               if(sprite[2][3] == -1) {
                  // Mirroring flips the box about the actor's origin and keeps its width. For
                  // example, offset 2048 and width 1024 become x = -3072, so the box spans
                  // -3072..-2048.
                  out[slot] = -(out[slot] + out[slot + 2]);
               }

               // The offsets are relative to the actor, so the position is added last to give
               // world coordinates.
               out[slot + 0] += state[5];
               out[slot + 1] += state[6];
            }
         }

         parts[1] = actor;
         return out[6];
      }
   }

   private static boolean findHitPoint(Object[] actor, int kind) {
      boolean found = false;
      int[][] sprite;
      int set = (sprite = (int[][])actor[1])[2][0];
      int anim = sprite[2][2];
      if(set != -1 && anim != -1) {
         int frame = GameRules.frameIds[set][anim][sprite[0][8]];

         for(int i = 0; i < GameRules.framePartCounts[set][frame] && !found; ++i) {
            int part = GameRules.framePartIds[set][frame][i];
            if(GameRules.partTypes[set][part] == kind) {
               int sign = sprite[2][3] == -1?-1:1;
               // The hit point is the centre of the first part of this kind, relative to the
               // actor. Only x is negated when mirrored.
               hitX = sign * toFixedUnits(GameRules.partOffsetX[set][frame][i] + (GameRules.partWidths[set][part] >> 1));
               hitY = toFixedUnits(GameRules.partOffsetY[set][frame][i] + (GameRules.partHeights[set][part] >> 1));
               found = true;
            }
         }
      }

      return found;
   }

   private static void startAction(Object[] actor, int action) {
      // argBuffer is shared, so this builds the one-entry sequence {1, action} in place. It must
      // be consumed before any other startAction call.
      argBuffer[0] = 1;
      argBuffer[1] = action;
      setFrameSequence(actor, argBuffer, 0, 0);
   }

   private static void setFrameSequence(Object[] actor, int[] sequence, int offset, int index) {
      int[] state = (int[])actor[0];
      int type = state[0];
      boolean handled = false;
      if(type == 1) {
         handled = tryApplyAction(actor, sequence, offset, index);
      }

      if(!handled) {
         // Sequence layout is count at sequence[offset], then the entries. updateFrame passes
         // state itself with offset 10, which copies the entries onto themselves.
         state[9] = index;
         int count = state[10] = sequence[offset];

         // the entries of the sequence are kept from index 11 on
         for(int i = 0; i < count; ++i) {
            state[11 + i] = sequence[offset + 1 + i];
         }

         int[][] sprite = (int[][])actor[1];
         int animation = -1;
         if(type == 1) {
            animation = getFrameCount(actor);
         } else if(type >= 4 && type <= 29) {
            animation = getFrameData(actor)[0];
         }

         if(animation > -1) {
            int frame = 0;
            if(type == 1) {
               frame = getFrameIndex(actor);
            }

            GameRules.setAnimation(sprite, animation, frame, state[11 + index], (state[7] & 4) == 0?1:-1);
         }
      }

      // The clear of bit 16 and set of bit 8 always run, even when the hero handler took the
      // sequence.
      state[7] &= -17;
      state[7] |= 8;
   }

   private static int setFacing(Object[] actor, int facing) {
      int[] state = (int[])actor[0];
      state[7] &= -5;
      // Only bit 4 of facing is kept in the flags, but any non-zero facing mirrors the sprites to
      // -1.
      state[7] |= facing & 4;
      if(actor[1] != null) {
         ((int[][])actor[1])[2][3] = facing == 0?1:-1;
         if(actor[2] != null) {
            ((int[][])actor[2])[2][3] = facing == 0?1:-1;
         }
      }

      return state[7];
   }

   private static int updateActor(Object[] actor, int elapsed, int keyState, int keyPressed) {
      // state[8] keeps the flags as they were before this update, so later code can compare the
      // old and new bits.
      int[] state;
      (state = (int[])actor[0])[8] = state[7];
      switch(state[0]) {
      case 1:
         // There is no break, so the hero is refreshed and then steps like every other type.
         refreshHero(actor, true);
      default:
         int step = stepActor(actor, elapsed, keyState, keyPressed);
         if(state[3] > 0 && (state[7] & 32) != 0) {
            int offset;
            if((offset = state[4]) > 0) {
               // The offset shrinks toward zero by 40 per elapsed step, but on crossing zero it is
               // set to -1 or 1 instead of 0. For example, 100 with step 2 goes to 20, then to -1,
               // then to 1, so it keeps flipping sign and never reaches zero.
               if((offset -= step * 40) <= 0) {
                  offset = -1;
               }
            } else if((offset += step * 40) >= 0) {
               offset = 1;
            }

            state[4] = offset;
         }

         return step;
      }
   }

   private static void updateFrame(Object[] actor, int elapsed) {
      int[] state = (int[])actor[0];
      boolean handled = state[0] == 1 && advanceHeroFrame(actor, elapsed);
      if(!handled) {
         // -25 clears bits 8 and 16, so both only reflect this frame.
         state[7] &= -25;
         int[][] sprite = (int[][])actor[1];
         int lastFrame = 0;
         // A sprite without sprite[1] counts as finished at once. One with it finishes only when
         // sprite[0][0] reaches 0.
         boolean finished = sprite != null;
         if(sprite != null) {
            if(sprite[1] != null) {
               lastFrame = sprite[0][8];
               finished = false;
            }

            GameRules.advanceSprite(sprite, elapsed);
            if(sprite[1] != null) {
               if(lastFrame != sprite[0][8]) {
                  state[7] |= 8;
               }

               if(sprite[0][0] == 0) {
                  finished = true;
               }
            }

            if(actor[2] != null) {
               GameRules.advanceSprite((int[][])actor[2], elapsed);
            }
         }

         if(finished) {
            int next = state[9] + 1;
            int count = state[10];
            finished = next >= count;
            // The index is clamped to the last entry, so a finished sequence keeps replaying its
            // last animation.
            if(next >= count) {
               next = count - 1;
            }

            setFrameSequence(actor, state, 10, next);
         }

         // bit 16 marks that the last entry of the sequence has been reached
         state[7] &= -17;
         if(finished) {
            state[7] |= 16;
         }

      }
   }

   private static int stepActor(Object[] actor, int elapsed, int keyState, int keyPressed) {
      int[] state;
      int type;
      // This range is 4..28, while getFrameData accepts 4..29.
      if((type = (state = (int[])actor[0])[0]) >= 4 && type < 29) {
         updateFrame(actor, elapsed);
         // Value 80 is bits 16 and 64. state[1] is set only when both are set.
         if((state[7] & 80) == 80) {
            state[1] = 1;
         }
      } else if(type == 1) {
         elapsed = stepHero(actor, elapsed, keyState, keyPressed);
      } else {
         int timer;
         // The timer counts down by elapsed and stops at 0.
         if((timer = state[3] - elapsed) < 0) {
            timer = 0;
         }

         state[3] = timer;
         elapsed = applyPhysics(actor, elapsed);
         updateFrame(actor, elapsed);
      }

      return elapsed;
   }

   private static int applyPhysics(Object[] actor, int elapsed) {
      switch(((int[])actor[0])[0]) {
      case 1:
         elapsed = applyHeroPhysics(actor, elapsed);
      default:
         return elapsed;
      }
   }

   private static void handleAction(Object[] actor, int action, Object source, int value) {
      if(((int[])actor[0])[0] == 1) {
         handleHeroAction(actor, action, source, value);
      }

   }

   public static void paintActor(Object[] actor, Graphics g) {
      int[] state = (int[])actor[0];
      int x = cameraX2 + state[4] + heroX + toPixels(state[5] - focusX);
      int y = actionState + heroY + toPixels(state[6] - focusY);
      int[][] backSprite;
      // The back sprite is drawn first, so actor[1] appears over it. state[4] is added as a pixel
      // offset without conversion.
      if((backSprite = (int[][])actor[2]) != null) {
         GameRules.drawSprite(backSprite, g, x, y);
      }

      int[][] sprite;
      if((sprite = (int[][])actor[1]) != null) {
         GameRules.drawSprite(sprite, g, x, y);
      }

      if(state[0] == 1) {
         drawOverlay(actor, g, x, y);
      }

   }

   private static void readActor(Object[] target, int index, DataInputStream in) throws IOException {
      byte flag = in.readByte();
      byte count = in.readByte();
      // Layout: [0] is the point count, [2] gets bit 2 when the flag byte is non-zero, and x,y
      // pairs follow from index 3.
      int[] points = new int[3 + 2 * count];
      points[2] = 0;
      points[1] = 0;
      target[index] = points;
      if(flag != 0) {
         points[2] |= 2;
      }

      points[0] = count;
      int i = 0;

      int pos;
      for(pos = 3; i < count; pos += 2) {
         // Stored values are scaled by 1024/8, so file units are eighths of a 1024-unit tile. A
         // stored 8 becomes 1024, and 20 becomes 2560.
         points[pos + 0] = (in.readUnsignedShort() << 10) / 8;
         points[pos + 1] = (in.readUnsignedShort() << 10) / 8;
         ++i;
      }

   }

   private static void readLevel(Object[][] levels, int index, DataInputStream in) throws IOException {
      Object[] level;
      levels[index] = level = new Object[2];
      // Counts are signed bytes. A value above 127 reads as negative, and the array allocation
      // throws.
      byte vehicleCount = in.readByte();
      Object[][] vehicles;
      level[0] = vehicles = new Object[vehicleCount][];

      int i;
      for(i = 0; i < vehicleCount; ++i) {
         readVehicle(vehicles, i, in);
      }

      byte actorCount = in.readByte();
      Object[][] actors;
      level[1] = actors = new Object[actorCount][];

      for(i = 0; i < actorCount; ++i) {
         readActor(actors, i, in);
      }

   }

   private static void tickIdle(Object[] actor) {
      switch(getFrameData(actor)[20]) {
      case 0:
         updateIdle(actor);
      default:
      }
   }

   private static boolean checkAction(Object[] actor, int action, Object source, int value) {
      boolean result = false;
      switch(getFrameData(actor)[20]) {
      case 0:
         result = checkIdleAction(actor, action);
      default:
         return result;
      }
   }

   private static int clampPosition(int edge, Object[] actor) {
      int pos = 0;
      int[] bounds = getBounds(actor);
      int result;
      switch(edge) {
      case 0:
         result = 1024 + bounds[2];
         break;
      case 1:
         // Edge 1 is the far edge less the width. With mapWidth 20 and width 512, the result is
         // 19456 - 512 = 18944.
         result = (mapWidth - 1 << 10) - bounds[2];
         break;
      case 2:
         result = -(bounds[2] << 1);
         break;
      case 3:
         result = (mapWidth << 10) + (bounds[2] << 1);
         break;
      case 4:
         result = (mapHeight << 10) - toFixedUnits(tileIndex) + bounds[3];
         break;
      case 5:
      case 6:
         int min = clampPosition(0, actor);
         int max = clampPosition(1, actor);
         // Edges 5 and 6 follow the x of the first actor in group 0. Edge 6 aims four widths past
         // it, on the side away from this actor, and the result is kept within the range of edges
         // 0 and 1.
         pos = result = ((int[])actorGroups[0][0][0])[5];
         if(edge == 6) {
            pos = ((int[])actor[0])[5] < result?pos - (bounds[2] << 2):pos + (bounds[2] << 2);
         }

         if(pos < min) {
            pos = min;
         }

         if(pos <= max) {
            return pos;
         }

         result = max;
         break;
      default:
         return pos;
      }

      return result;
   }

   private static void readTile(int[][] target, int index, DataInputStream in) throws IOException {
      int[] data = null;
      byte kind;
      switch(kind = in.readByte()) {
      case 0:
         int count = in.readUnsignedByte();
         // Kind 0 layout: [9] is the list length, the list follows from index 10, and the fixed
         // fields are in 1..8.
         target[index] = data = new int[9 + count + 1];
         data[9] = count;

         for(int i = 0; i < count; ++i) {
            data[10 + i] = in.readUnsignedByte();
         }

         data[1] = in.readInt();
         data[2] = in.readInt();
         data[3] = in.readInt();
         data[4] = in.readInt();
         data[5] = in.readUnsignedByte();
         data[6] = in.readUnsignedByte();
         data[7] = in.readUnsignedShort();
         data[8] = in.readUnsignedShort();
         break;
      case 1:
         target[index] = data = new int[2];
         // The value is given in whole tiles and is stored in 1024 units.
         data[1] = in.readUnsignedByte() << 10;
         break;
      case 2:
         target[index] = data = new int[2];
         data[1] = in.readInt();
         break;
      case 3:
         target[index] = data = new int[2];
         data[1] = in.readByte();
         break;
      case 4:
         target[index] = data = new int[6];
         data[1] = in.readByte();
         data[2] = in.readByte();
         data[3] = in.readByte();
         data[4] = in.readByte();
         data[5] = in.readByte();
         break;
      case 5:
         target[index] = data = new int[13];
         data[11] = 0;
         data[10] = 0;
         data[9] = 0;
         // The stored byte is kept plus one, as in kind 8.
         data[1] = in.readByte() + 1;
         data[2] = in.readByte();
         data[3] = in.readByte();
         data[4] = in.readInt();
         data[5] = in.readInt();
         data[6] = in.readByte();
         data[7] = in.readInt();
         data[8] = in.readInt();
         break;
      case 7:
         target[index] = data = new int[8];
         data[6] = 0;
         data[1] = in.readByte() != 0?4:0;
         data[2] = in.readByte();
         data[3] = in.readByte();
         data[4] = in.readByte();
         data[5] = in.readByte();
         break;
      case 8:
         target[index] = data = new int[9];
         data[6] = 0;
         data[5] = 0;
         data[4] = 0;
         data[1] = in.readByte() + 1;
         data[2] = in.readByte();
         data[3] = in.readByte();
      }

      // Every record keeps its kind in element 0.
      data[0] = kind;
   }
}
