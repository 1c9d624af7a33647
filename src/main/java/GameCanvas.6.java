import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
  public static boolean running;
  public static int[][][] frameTable = new int[6][][];
  public static int[][][] frameTablesAlt = new int[6][][];
  public static Object[][] objectLists;
  public static int[] rectValues = new int[4];
  public static boolean busy = false;
  public static final int[] frameTimers = new int[8];
  public static Object[][][] actorGroups = new Object[8][][];
  public static final int[] groupCapacities = new int[8];
  public static boolean dirty = false;
  public static boolean ready;
  public static int[] counters = new int[4];
  public static int[] timers = new int[4];
  public static int[] limits = new int[4];
  public static Object[] templateActor = { new int[89], null };
  public static int[] offsets = new int[4];
  public static int activeCount;
  public static int[][] settingsTables = { new int[12], null, new int[4] };
  public static int[] slotValues = new int[5];
  public static int tickRate = 60;
  public static int[][] collisionMap;
  public static boolean[] eventFlags = new boolean[30];
  public static int eventIndex;
  public static int layerCounter;
  public static int animTime;
  public static byte[][][] tileData;
  public static int layerCount;
  public static int mapHeight;
  public static int mapWidth;
  public static boolean gameOver = false;
  public static int currentLevel2 = 0;
  public static int cameraX2;
  public static int cameraY;
  public static int scrollOffset;
  public static int tileIndex;
  public static int heroX;
  public static int heroY;
  public static int focusX;
  public static int focusY;
  public static int lives;
  public static int scrollToY;
  public static int minFocusX;
  public static int ammo;
  public static int coins;
  public static int combo;
  public static byte direction;
  public static GameRules[] actorList;
  public static byte[] levelBytes;
  public static byte[] byteBuffer;
  public static byte[] scriptBytes;
  public static byte[] imageBytes;

  // Draws the parallax tile layers; the mask picks the band layer, the layers after it or the ones up to it.
  public static void paintTiles(Graphics g, int mask)
  {
    if (!gameOver) return;

    int[] level = collisionMap[currentLevel2];
    int band = level[13];

    int layerStart;
    int layerEnd;

    // Bit 0x2 draws only the band layer, 0x4 the layers after it, and 0x8 layers 1 through the
    // band. With none of these bits, layers 0 through the band are drawn after clearing the view
    // to black.
    if ((mask & 0x2) != 0)
    {
      layerStart = band;
      layerEnd = band + 1;
    }
    else
    {
      if ((mask & 0x4) != 0)
      {
        layerStart = band + 1;
        layerEnd = layerCount;
      }
      else if ((mask & 0x8) != 0)
      {
        layerStart = 1;
        layerEnd = band + 1;
      }
      else
      {
        layerStart = 0;
        layerEnd = band + 1;

        g.setColor(0);
        // scrollOffset and tileIndex act as the view's width and height here and in the loop
        // below.
        g.fillRect(cameraX2, cameraY, scrollOffset, tileIndex);
      }
    }

    for (int layer = layerStart; layer < layerEnd; layer++)
    {
      // Per-layer parallax factors, where 1024 means the layer moves one-to-one with the view.
      int factor = level[15 + layer * 2 + 0];
      int factorY = level[15 + layer * 2 + 1];

      // The correction is half of (map extent minus view extent) scaled by 1024 - factor; the >>
      // 11 divides by 1024 and halves.
      int scrollX = (int)((long)heroX * factor >> 10);
      scrollX -= toTileUnits(
        (int)((long)((mapWidth << 10) - toFixedUnits(scrollOffset)) * (1024 - factor) >> 11));

      int scrollY = (int)((long)heroY * factorY >> 10);
      scrollY -= toTileUnits(
        (int)((long)((mapHeight << 10) - toFixedUnits(tileIndex)) * (1024 - factorY) >> 11));

      int origX = toTileUnits(focusX * factor >> 10) - scrollX;
      int origY = toTileUnits(focusY * factorY >> 10) - scrollY;

      // Floor division by the 8-pixel tile. origY -3 gives row -1 and ty -5, so the partly visible
      // row is still drawn.
      int tileY = origY >= 0 ? origY / 8 : -(-origY + 8 - 1) / 8;
      int ty = tileY * 8 - origY;

      // Rows do not wrap: rows above the map are skipped, and the first row past the bottom ends
      // the loop.
      while (tileY < mapHeight && ty < tileIndex)
      {
        if (tileY >= 0)
        {
          int tileX = origX >= 0 ? origX / 8 : -(-origX + 8 - 1) / 8;
          int tx = tileX * 8 - origX;

          while (tx < scrollOffset)
          {
            int col = tileX;

            // the map wraps horizontally
            while (col < 0) col += mapWidth;
            while (col >= mapWidth) col -= mapWidth;

            // levelBytes maps a tile id to a sprite number; 0 is empty, otherwise the number is
            // one-based into actorList.
            byte cell = levelBytes[tileData[layer][tileY][col]];
            if (cell > 0)
            {
              // 20 is Graphics.TOP | Graphics.LEFT.
              actorList[cell - 1].draw(g, tx + cameraX2, ty + cameraY, 20);
            }

            tileX += 1;
            tx += 8;
          }
        }

        tileY++;
        ty += 8;
        animTime += mapWidth;
      }

      layerCounter += 0;
    }
  }

  // Fixed-point units (1024 per tile) to pixels; a tile is 8 pixels wide.
  private static int toTileUnits(int value)
  {
    // 2048 gives 16; negative values round down.
    return value * 8 >> 10;
  }

  // Pixels to fixed-point units (1024 per tile).
  public static int toFixedUnits(int value)
  {
    // 16 gives 2048.
    return (value << 10) / 8;
  }

  public static int toScreenCoord(int value, boolean mapMode)
  {
    int originX = focusY;
    int originY = heroY;
    if (mapMode)
    {
      originY = heroX;
      originX = focusX;
    }
    // Offset on screen relative to the focus; mapMode selects the x axis.
    return originY + toTileUnits(value - originX);
  }

  private static int clampToBounds(int value, boolean mapMode)
  {
    int originY = heroY;
    int extent = tileIndex;
    int clampLow = ammo;
    int clampHigh = combo;
    if (mapMode)
    {
      originY = heroX;
      extent = scrollOffset;
      clampLow = minFocusX;
      clampHigh = coins;
    }
    // Keeps the view, placed at originY pixels from the focus, inside clampLow to clampHigh. The
    // upper clamp runs first, so when the range is narrower than the view the lower bound wins.
    int minValue = clampLow + toFixedUnits(originY);
    int maxValue = clampHigh - toFixedUnits(extent - originY);
    if (value > maxValue) value = maxValue;
    if (value < minValue) value = minValue;
    return value;
  }

  public static void setViewPosition(int x, int y)
  {
    x = clampToBounds(x, true);
    y = clampToBounds(y, false);
    setTargetPosition(x, y);
    lives = x;
    scrollToY = y;
    // setTargetPosition sets bit 0x1 when the focus moves; bit 0x2 is cleared afterwards.
    direction &= ~2;
  }

  private static boolean isOnScreen(Object[] actor)
  {
    boolean result = false;
    int[] state = (int[])actor[0];

    int[] anim = getAnimTable(actor);
    if (anim == null)
      return false;

    int x = state[5] + anim[0];
    int rightSide = toScreenCoord(x, true);
    int leftSide = toScreenCoord(x + anim[2], true);
    // Visible when the box overlaps the view at all on both axes.
    if (rightSide <= scrollOffset && leftSide >= 0)
    {
      int y = state[6] + anim[1];
      int bottomSide = toScreenCoord(y, false);
      int topSide = toScreenCoord(y + anim[3], false);
      if (bottomSide <= tileIndex && topSide >= 0)
      {
        result = true;
      }
    }
    return result;
  }

  private static void setTargetPosition(int p2, int p3)
  {
    int oldX = focusX;
    int oldY = focusY;
    if (oldX != p2)
    {
      focusX = p2;
      direction = (byte)(direction | 0x1);
    }
    if (oldY != p3)
    {
      focusY = p3;
      direction = (byte)(direction | 0x1);
    }
  }

  public static void loadLevelSection(int eventType, int index)
  {
    switch (eventType)
    {
    case -2000000008:
      actorList = null;
      levelBytes = null;
      byteBuffer = null;
      scriptBytes = null;
      imageBytes = null;
      break;
    case -2000000006:
      // The first pass sizes actorList exactly and unloads each source before beginLoad.
      int count = collisionMap[index][1];
      int total = 0;
      int[][] arr = new int[count][];
      for (int i = 0; i < count; i++)
      {
        int spriteId = 622592375 + collisionMap[index][2 + i];
        arr[i] = GameRules.getFrameIds(spriteId);
        total += arr[i].length;
        GameRules.unload(spriteId);
      }
      GameRules.beginLoad();
      actorList = new GameRules[total];
      // total is reused as the write index.
      total = 0;
      for (int i = 0; i < count; i++)
        for (int j = 0; j < arr[i].length; j++)
          actorList[(total++)] = GameRules.create(arr[i][j]);
      GameRules.endLoad();
      System.gc();
    }
  }

  private static int[] selectSpriteFrames(Object[] actor)
  {
    // Types not listed get clipBounds; types 72 to 111 get clipMinBounds.
    int[] result = clipBounds;
    int[] state = (int[])actor[0];
    int objectType = state[15];
    int[] frames;
    if ((objectType >= 22) && (objectType < 72))
      frames = frameTablesAlt[2][(objectType - 22)];
    else if (((objectType >= 72) && (objectType < 92)) || ((objectType >= 92) && (objectType < 112)))
      frames = clipMinBounds;
    else {
      if (objectType != 1)
        return result;
      int index = 0;
      // Type 1 uses the second table while state[33] is 4 or 5.
      if ((state[33] == 4) || (state[33] == 5))
        index = 1;
      frames = frameTablesAlt[1][index];
    }
    result = frames;
    return result;
  }

  private static int[] getSpriteFrames(Object[] actor)
  {
    // Returns null for types outside the listed ranges. Types 72 to 91 and 92 to 111 each index
    // the same table from the start of their own range.
    int[] result = null;
    int objectType = ((int[])actor[0])[15];
    int[] frames;
    if ((objectType >= 22) && (objectType < 72))
      frames = frameTable[2][(objectType - 22)];
    else if ((objectType >= 72) && (objectType < 92))
      frames = frameTable[0][(objectType - 72)];
    else if ((objectType >= 92) && (objectType < 112))
      frames = frameTable[0][(objectType - 92)];
    else if ((objectType >= 12) && (objectType < 22))
      frames = frameTable[3][(objectType - 12)];
    else {
      if (objectType != 1)
        return result;
      frames = frameTable[1][0];
    }
    result = frames;
    return result;
  }

  private static int getFrameIndex(Object[] actor)
  {
    int objectType = ((int[])actor[0])[15];
    int result = 0;
    int[] arrayData = getFrameData(actor);
    if ((objectType >= 22) && (objectType < 72))
      result = arrayData[11];
    return result;
  }

  private static int getFrameCount(Object[] actor)
  {
    int objectType = ((int[])actor[0])[15];
    // -1 for types that have no count.
    int result = -1;
    int[] arrayData = getFrameData(actor);
    if ((objectType >= 22) && (objectType < 72))
      result = arrayData[10];
    else if ((objectType >= 12) && (objectType < 22))
      result = arrayData[8];
    else if ((((objectType >= 72) && (objectType < 92)) || ((objectType >= 92) && (objectType < 112))))
      result = arrayData[11];
    return result;
  }

  private static void setActionState(Object[] actor, int action)
  {
    // Resets the actor, then sets its new type and zeroes its velocity.
    resetActor(actor, 1);
    int[] arrayData = (int[])actor[0];
    arrayData[15] = action;
    arrayData[19] = 0;
    arrayData[18] = 0;
  }

  private static boolean tryApplyAction(Object[] actor, int[] states, int mode, int delta)
  {
    boolean result = false;
    int objectType = ((int[])actor[0])[15];
    if (objectType == 1)
    {
      result = true;
      loadFrameData(actor, states, mode, delta);
    }
    return result;
  }

  private static boolean tryStepBack(Object[] actor, int steps)
  {
    boolean result = false;
    int objectType = ((int[])actor[0])[15];
    if (objectType == 1)
    {
      applyMovement(actor, steps);
    }
    return result;
  }

  private static void dispatchEvent2(Object[] actor, int eventType, Object eventTarget, int mode)
  {
    int objectType = ((int[])actor[0])[15];
    if ((objectType >= 22) && (objectType < 72))
      dispatchEvent(actor, eventType, eventTarget, mode);
    else if (objectType == 1)
      releaseTarget(actor, eventType, eventTarget);
  }

  private static void dispatchCollision(Object[] actor, Object[] collides)
  {
    int objectType = ((int[])actor[0])[15];
    if ((objectType >= 22) && (objectType < 72))
      fillCameraData(actor, collides);
    if (((objectType >= 72) && (objectType < 92)) || ((objectType >= 92) && (objectType < 112)))
      computeVelocity(actor, collides);
    else if (objectType == 1)
      updateStats(actor, collides);
  }

  private static void updateFrame(Object[] actor, Object[] collides, int mode, boolean isRight)
  {
    int objectType = ((int[])actor[0])[15];
    if ((((objectType >= 72) && (objectType < 92)) || ((objectType >= 92) && (objectType < 112))))
      spawnProjectile(actor, isRight);
    else if (objectType == 1)
      applyState(actor, collides, mode, isRight);
  }

  private static boolean canMove(Object[] actor, Object[] collides)
  {
    boolean result = false;
    int objectType = ((int[])actor[0])[15];
    if ((objectType >= 22) && (objectType < 72))
    {
      result = moveSprite(actor, collides);
    }
    else if ((((objectType < 72) || (objectType >= 92))) && ((objectType < 92) || (objectType >= 112)))
    {
      if (objectType == 1)
      {
        result = checkTarget(actor, collides);
      }
    }
    else result = true;

    return result;
  }

  private static Object[] spawnObject(Object[] actor, int mode, int dir, int dx, boolean hasTarget, boolean sameObj)
  {
    Object[] fresh = null;
    Object[] parent = actor;

    int[] state = (int[])parent[0];
    int[] frameData = getFrameData(parent);
    int objectType = state[15];
    int poolType = 0;
    int frameIndex = 0;
    if ((objectType >= 22) && (objectType <= 72))
    {
      poolType = 2;
      frameIndex = frameData[(15 + mode)];
    }
    else if (objectType == 1)
    {
      poolType = 4;
      frameIndex = frameData[(43 + mode)];
    }
    else return fresh;

    // One slot of each pool is never handed out, so spawning fails once length - 1 slots are in
    // use.
    int max = actorGroups[poolType].length - 1;
    int used = frameTimers[poolType];
    if (used >= max) return fresh;

    int x;
    int y;
    x = y = 0;

    if (!sameObj)
    {
      // findHitPoint sets hitX and hitY; spawning is cancelled when it finds none.
      boolean found = findHitPoint(parent, 2);
      if (!found) return fresh;
      x = hitX;
      y = hitY;
    }

    // With a target, the spawn moves horizontally at 1024, negated when the parent's facing bit 4
    // is set.
    if (hasTarget)
    {
      dir = 1024;
      dx = 0;
      if ((state[7] & 0x4) != 0)
        dir = -dir;
    }

    int fx = x + state[5];
    int fy = y + state[6];

    // Takes the next free slot and counts it as used before initialising it.
    Object[] newActor = actorGroups[poolType][(frameTimers[poolType]++)];
    initFromTemplate(newActor, frameIndex, poolType == 4);
    setFacing(newActor, state[7] & 4);

    int[] newState = (int[])newActor[0];
    int[] newFrame = getFrameData(newActor);

    // Velocity is scaled by the new actor's frameData[0] over 1024; dir 1024 with frameData[0] 300
    // gives 300.
    newState[18] = (int)((long)dir * newFrame[0] >> 10);
    newState[19] = (int)((long)dx * newFrame[0] >> 10);

    newState[5] = fx;
    newState[6] = fy;
    return newActor;
  }

  private static void swapBuffers(Object[] actor, boolean flip)
  {
    int[] state = (int[])actor[0];
    // false restores position, velocity, acceleration and jerk from the copy in 16 to 29; true
    // saves them there. sweepCollision reads the saved position as its starting point.
    if (!flip)
    {
      state[5] = state[16];
      state[6] = state[17];
      state[18] = state[20];
      state[19] = state[21];
      state[22] = state[24];
      state[23] = state[25];
      state[26] = state[28];
      state[27] = state[29];
    }
    else
    {
      state[16] = state[5];
      state[17] = state[6];
      state[20] = state[18];
      state[21] = state[19];
      state[24] = state[22];
      state[25] = state[23];
      state[28] = state[26];
      state[29] = state[27];
    }
  }

  private static int resolveCollision(Object[] actor, int mode, int sign, int sign2)
  {
    int[] state = (int[])actor[0];
    int objectType = state[15];
    if ((objectType >= 22) && (objectType < 72))
    {
      updateSprite(actor, mode);
    }
    if ((objectType >= 72 && objectType < 92) || ((objectType >= 92) && (objectType < 112)))
      updateTimers(actor, mode);
    else if (objectType == 1)
      mode = tickActor(actor, mode, sign, sign2);
    return mode;
  }

  private static int updatePhysics(Object[] actor, int elapsed)
  {
    int[] arrayData = getFrameData(actor);
    int[] state = (int[])actor[0];
    int posX = state[5];
    int posY = state[6];
    int velX = state[18];
    int velY = state[19];
    int accelX = state[22];
    int accelY = state[23];
    int jerkX = state[26];
    int jerkY = state[27];
    int velXOrig = velX;
    int velYOrig = velY;
    int accelXOrig = accelX;
    int accelYOrig = accelY;
    int jerkXOrig = jerkX;
    int jerkYOrig = jerkY;
    // Acceleration decays toward zero by elapsed on each call and never changes sign.
    if (accelX < 0)
    {
      accelX += elapsed;
      if (accelX > 0) accelX = 0;
    }
    else if (accelX > 0)
    {
      accelX -= elapsed;
      if (accelX < 0) accelX = 0;

    }

    if (accelY < 0)
    {
      accelY += elapsed;
      if (accelY > 0) accelY = 0;
    }
    else if (accelY > 0)
    {
      accelY -= elapsed;
      if (accelY < 0) accelY = 0;
    }

    // state[30] is the base of this state's block in the frame data: +0 and +1 cap speed, +2 to +4
    // give push values, +6 gives collision flags.
    int maxAccelX = arrayData[(state[30] + 2)];
    boolean sprinting = (state[7] & 0x20) != 0;
    int maxAccelY = 0;
    // Flag 0x80 removes the vertical push. With 0x20 set, the alternate horizontal value is used
    // and there is no vertical push.
    if ((state[7] & 0x80) == 0)
    {
      maxAccelY = arrayData[(state[30] + 4)];
      if (sprinting)
      {
        maxAccelX = arrayData[(state[30] + 3)];
        maxAccelY = 0;
      }
    }
    if (maxAccelX < 0)
    {
      // Decays by elapsed/16 rounded up; elapsed 17 gives 2.
      maxAccelX += elapsed + 15 >> 4;
      if (maxAccelX > 0) maxAccelX = 0;
    }
    else if (maxAccelX > 0)
    {
      maxAccelX -= elapsed + 15 >> 4;
      if (maxAccelX < 0) maxAccelX = 0;
    }
    // Rates are per 1000 units of elapsed; maxAccelX 500 over elapsed 40 gives pushX 20.
    int pushX = (int)((long)maxAccelX * elapsed / 1000L);
    int pushY = (int)((long)maxAccelY * elapsed / 1000L);

    // pushX acts as friction: it shrinks velX and jerkX toward zero without crossing it.
    if (velX < 0)
    {
      velX += pushX;
      if (velX > 0) velX = 0;
    }
    else if (velX > 0)
    {
      velX -= pushX;
      if (velX < 0) velX = 0;
    }
    if (jerkX < 0)
    {
      jerkX += pushX;
      if (jerkX > 0) jerkX = 0;
    }
    else if (jerkX > 0)
    {
      jerkX -= pushX;
      if (jerkX < 0) jerkX = 0;
    }
    if (jerkY < 0)
    {
      jerkY += pushY;
      if (jerkY > 0) jerkY = 0;
    }
    else if (jerkY > 0)
    {
      jerkY -= pushY;
      if (jerkY < 0) jerkY = 0;
    }
    // pushY is added to vertical velocity, and is half again as large when the actor was already
    // moving down.
    if (velYOrig > 0)
    {
      pushY += (pushY >> 1);
    }
    // Uses the mean of old and new acceleration. Accel 400 decaying to 300 over elapsed 100 adds
    // (700*100)/2000 = 35.
    velX += (int)(((long)accelXOrig + accelX) * elapsed / 2000L);
    velY += (int)(((long)accelYOrig + accelY) * elapsed / 2000L) + pushY;

    int maxVelX = arrayData[(state[30] + 0)];
    int maxVelY = arrayData[(state[30] + 1)];
    if (velX > maxVelX) velX = maxVelX;
    if (velX < -maxVelX) velX = -maxVelX;
    if (velY > maxVelY) velY = maxVelY;
    if (velY < -maxVelY) velY = -maxVelY;

    // Position moves by the mean of old and new velocity plus jerk. The long arithmetic keeps the
    // product from overflowing.
    posX += (int)(((long)(velXOrig + jerkXOrig + velX + jerkX) >> 1) * elapsed / 1000L);
    posY += (int)(((long)(velYOrig + jerkYOrig + velY + jerkY) >> 1) * elapsed / 1000L);

    state[5] = posX;
    state[6] = posY;
    state[18] = velX;
    state[19] = velY;
    state[22] = accelX;
    state[23] = accelY;
    state[26] = jerkX;
    state[27] = jerkY;
    // Flag 0x40 skips collision. The 0x20 flag is cleared only after the sweep has run.
    if ((state[7] & 0x40) == 0)
    {
      sweepCollision(actor);
      if ((state[7] & 0x20) != 0)
      {
        state[7] &= -33;
      }
      // Grounding is checked only when the combined vertical speed is not upward.
      if (velY + jerkY >= 0)
        landOnGround(actor);
    }
    return elapsed;
  }

  // Sweeps the bounding box from its saved position to its current one and stops it at the first
  // solid tile edge; returns the hit fraction (1024 = the whole step), 2048 when nothing was hit.
  private static int sweepCollision(Object[] actor)
  {
    int collisionFrac = 2048;
    int[] state = (int[])actor[0];
    int collisionFlags = 255;
    // Type 1 tests against every flag; other types read their flags from the frame data, and 0
    // turns collision off.
    if (state[15] != 1)
    {
      int[] frameData = getFrameData(actor);
      collisionFlags = frameData[(state[30] + 6)];
      if (collisionFlags == 0) return collisionFrac;
    }
    int endX = state[5];
    int endY = state[6];
    int startX = endX;
    int startY = endY;
    // Without saved state 1, start equals end, so nothing is swept and 2048 is returned.
    if (state[0] == 1)
    {
      startX = state[16];
      startY = state[17];
    }
    int[] collAt = getAnimTable(actor);
    int startLeft = startX + collAt[0];
    int startRight = startLeft + collAt[2];
    int startTop = startY + collAt[1];
    int startBottom = startTop + collAt[3];
    int endLeft = endX + collAt[0];
    int endRight = endLeft + collAt[2];
    int endTop = endY + collAt[1];
    int endBottom = endTop + collAt[3];

    int bestX = endX;
    int bestY = endY;
    int bestDir = 3;
    if (endY != startY)
    {
      int stepY = 1024;
      int fromEdge = startBottom;
      int toEdge = endBottom;
      // Moving down: the first tile boundary below the box bottom, with 1024 units per tile;
      // startBottom 2500 gives 3072.
      int tileEdge = ((startBottom >> 10) + 1 << 10);
      int dirDn = 3;
      if (endY < startY)
      {
        stepY = -stepY;
        fromEdge = startTop;
        toEdge = endTop;
        // Moving up: the last unit of the tile above the box top; startTop 2500 gives 2047.
        tileEdge = ((startTop >> 10 << 10) - 1);
        dirDn = 12;
      }

      while (((stepY > 0) ? (tileEdge <= toEdge) : (tileEdge >= toEdge)))
      {
        // Box x at the moment its edge reaches tileEdge. toEdge - fromEdge equals endY - startY,
        // which the enclosing check keeps nonzero.
        int leftX = startLeft + (int)((long)(endLeft - startLeft) * (tileEdge - fromEdge) / (toEdge - fromEdge));
        int rightX = leftX + collAt[2];

        int frac;
        if (checkTileCollision(leftX, tileEdge, rightX, tileEdge, (byte)dirDn, collisionFlags)
          && (frac = (int)(((long)(tileEdge - fromEdge) << 10) / (toEdge - fromEdge))) < 2048)
        {
          collisionFrac = frac;
          bestDir = dirDn;
          bestX = leftX - collAt[0];
          bestY = tileEdge - collAt[1];
          if (endY > startY) bestY -= collAt[3];
          break;
        }

        tileEdge += stepY;
      }
    }

    if (endX != startX)
    {
      int stepX = 1024;
      int fromEdge = startRight;
      int toEdge = endRight;
      int tileEdge = ((startRight >> 10) + 1 << 10);
      int dirX = 5;
      if (endX < startX)
      {
        stepX = -stepX;
        fromEdge = startLeft;
        toEdge = endLeft;
        tileEdge = ((startLeft >> 10 << 10) - 1);
        dirX = 10;
      }

      while (((stepX > 0) ? (tileEdge <= toEdge) : (tileEdge >= toEdge)))
      {
        int y = startTop + (int)((long)(endTop - startTop) * (tileEdge - fromEdge) / (toEdge - fromEdge));
        int bottomY = y + collAt[3];

        if (checkTileCollision(tileEdge, y, tileEdge, bottomY, (byte)dirX, collisionFlags))
        {
          int frac = (int)(((long)(tileEdge - fromEdge) << 10) / (toEdge - fromEdge));
          // A horizontal hit replaces the vertical one only if it comes earlier in the step.
          if (frac < collisionFrac)
          {
            collisionFrac = frac;
            bestDir = dirX;
            bestX = tileEdge - collAt[0];
            if (endX > startX) bestX -= collAt[2];
            bestY = y - collAt[1];
          }
          break;
        }

        tileEdge += stepX;
      }
    }

    // Only a hit within the step (fraction up to 1024) moves the actor.
    if (collisionFrac <= 1024)
      moveActor(actor, (byte)bestDir, bestX, bestY);
    return collisionFrac;
  }

  public static int[] clipMinBounds = {
    -64, -64, 128, 128 };
  public static int[] clipBounds = {
    -512, -512, 1024, 1024 };
  public static int hitX;
  public static int hitY;
}
