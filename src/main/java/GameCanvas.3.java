import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

// Routines that update actors, change their state and load their frame data.
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

  public static boolean running;
  public static int[][][] frameTable = new int[6][][];
  public static Object[][] actorList;
  public static int[] stageValues = new int[4];
  public static final int[] groupSizes = new int[8];
  public static Object[][][] actorGroups = new Object[8][][];
  public static final int[] groupLimits = new int[8];
  public static boolean[] slotEnabled = new boolean[6];
  public static int frameCounter;
  public static int[] slotTimers = new int[4];
  public static int[] slotValues = new int[4];
  public static int[] slotTargets = new int[4];
  public static int[][] frameSlots = {new int[12], null, new int[4]};
  public static int[] damageTable = new int[5];
  public static boolean invincible = false;
  public static boolean[] eventFlags = new boolean[30];
  public static byte[][][] mapData;
  public static byte mapIndex;
  public static GameRules[] ruleSets;
  public static byte[] tileFlags;
  public static int hitX;
  public static int hitY;

  private static void updateActor(Object[] paramArrayOfObject, int paramInt1, int paramInt2) {
    int[] arrayOfInt = (int[])paramArrayOfObject[0];
    boolean bool = false;

    if ((canUseAbility(paramArrayOfObject, 2048)) && ((paramInt1 & 0x8010) != 0)) {
      setMode(paramArrayOfObject, 9, 22);
      return;
    }
    if ((canUseAbility(paramArrayOfObject, 4096)) && ((paramInt1 & 0x8010) != 0)) {
      setMode(paramArrayOfObject, 0, 22);
      return;
    }

    int i = arrayOfInt[33];
    if ((i == 6) || (i == 5)) {
      return;
    }

    int j = arrayOfInt[34];
    int k = arrayOfInt[7];

    // The actor counts as busy while the timer in slot 3 runs or in actions 17, 1 or 0; busy
    // actors skip the jump and the actions at the end.
    if ((arrayOfInt[3] > 0) || (j == 17) || (j == 1) || (j == 0)) {
      bool = true;
    }

    int[] arrayOfInt2 = getFrameData(paramArrayOfObject);

    if (canUseAbility(paramArrayOfObject, 1)) {
      int n = arrayOfInt2[(i == 9 ? 35 : 34)];

      if ((paramInt2 & 0x20) != 0) {
        arrayOfInt[22] = n;
      } else if ((paramInt2 & 0x40) != 0) {
        arrayOfInt[22] = (-n);
      } else {
        arrayOfInt[22] = 0;
      }

      // With bit 0x20 clear the horizontal speed is four times the table value, e.g. 3 becomes 12.
      if ((arrayOfInt[7] & 0x20) == 0) arrayOfInt[22] <<= 2;

      if (arrayOfInt[22] != 0) {
        int[] arrayOfInt3 = getAnimTable(paramArrayOfObject);
        int i1 = arrayOfInt[5] + arrayOfInt3[0];
        int i2 = arrayOfInt[6] + arrayOfInt3[1];
        int i3 = i1 + arrayOfInt3[2];
        int i4 = i2 + arrayOfInt3[3];

        // Probes one unit past the left edge; movement left stops only when that side is blocked
        // and the right side is open.
        if ((isBlocked(i1 - 1, i2, i1 - 1, i4, (byte)10, 255)) &&
          (!isBlocked(i3, i2, i3, i4, (byte)10, 255)) && (arrayOfInt[22] < 0)) {
          arrayOfInt[22] = 0;
        }

        if ((isBlocked(i3 + 1, i2, i3 + 1, i4, (byte)5, 255)) &&
          (!isBlocked(i1, i2, i1, i4, (byte)5, 255)) && (arrayOfInt[22] > 0))
          arrayOfInt[22] = 0;
      }
    } else {
      arrayOfInt[22] = 0;
    }

    if ((arrayOfInt[19] < 0) && ((paramInt2 & 0x100) == 0)) {
      // Fixed point with 10 fraction bits, e.g. -2048 * 512 >> 10 = -1024; the long product keeps
      // large values from overflowing.
      arrayOfInt[19] = ((int)((long)arrayOfInt[19] * arrayOfInt2[33] >> 10));
    }

    int i5 = 32;
    // 8192 << 14 is bit 27 and 8192 << 13 is bit 26; with bit 0x4 set, the key mask and this bit
    // are swapped, and the ability-256 check below swaps the other way.
    int i6 = 8192 << 14;

    if ((k & 0x4) != 0) {
      i5 = 64;
      i6 = 8192 << 13;
    }

    if ((j == 2) && (i != 4) && ((paramInt2 & i5) == 0)) {
      arrayOfInt[26] = ((int)((long)arrayOfInt[26] * arrayOfInt2[33] >> 10));
    }

    Object[] arrayOfObject = (Object[])paramArrayOfObject[3];
    if (((paramInt1 & 0x2800) != 0) && (arrayOfObject != null)) {
      paramArrayOfObject[3] = (arrayOfObject = findNearestActor(paramArrayOfObject));
    }

    if ((canUseAbility(paramArrayOfObject, 256)) && (arrayOfObject != null) && (j != 3) && (j != 4)) {
      int i7 = 8192 << 13;
      if (i5 == 64) i7 = 8192 << 14;
      if ((paramInt1 & i7) != 0) {
        changeState(paramArrayOfObject, 3, bool);
        return;
      }
    }

    if ((canUseAbility(paramArrayOfObject, 512)) && ((paramInt1 & i6) != 0)) {
      changeState(paramArrayOfObject, 2, bool);
      return;
    }

    // No return here, so the checks that follow still run in the same call.
    if ((canUseAbility(paramArrayOfObject, 2)) && ((paramInt1 & 0x100) != 0) && (!bool)) {
      changeState(paramArrayOfObject, 7, bool);
    }

    if ((canUseAbility(paramArrayOfObject, 8)) && ((paramInt1 & 0xA0000) != 0)) {
      changeState(paramArrayOfObject, 14, j != 13);
    }

    if (!bool) {
      if ((paramInt1 & 0x80) != 0) {
        if (canUseAbility(paramArrayOfObject, 16))
          requestAction(paramArrayOfObject, 5);
        else if ((GameRules.debugMode) && (i == 4)) {
          invincible = !invincible;
          GameRules.needsRepaint = true;
        }
      }

      if ((canUseAbility(paramArrayOfObject, 32)) && ((paramInt1 & 0x100) != 0)) {
        requestAction(paramArrayOfObject, 6);
      }

      if (arrayOfObject != null) {
        if (i == 3)
          tryAcquireTarget(paramArrayOfObject);
      }
    }
  }

  private static int tickActor(Object[] objs, int paramInt1, int skillPoints, int animID) {
    int[] actorVars = (int[])objs[0];
    // Read before the timer is decremented, so a stun that ends this tick still counts as a hit
    // for the chase check below.
    boolean wasHit = actorVars[3] > 0;

    actorVars[3] -= paramInt1;
    if (actorVars[3] < 0) actorVars[3] = 0;

    // updatePhysics may change the elapsed time; every later countdown uses its result.
    paramInt1 = updatePhysics(objs, paramInt1);

    Object[] targetActor = (Object[])objs[3];
    if (objs[3] != null) {
      int[] targetActorVars = (int[])targetActor[0];
      // Drop a target that is dead or flagged as gone
      if ((targetActorVars[2] <= 0) || (targetActorVars[1] == 1)) {
        targetActor = null;
        objs[3] = null;
      }
    }

    if (actorVars[46] > 0) {
      actorVars[46] -= paramInt1;
      if (actorVars[46] <= 0) {
        actorVars[46] = 0;
        actorVars[1] = 1;
        GameRules.playSound(7);
      }
    }
    if (actorVars[32] > 0) {
      actorVars[32] -= paramInt1;
      if (actorVars[32] <= 0) actorVars[32] = 0;
    }
    if (actorVars[47] > 0) {
      actorVars[47] -= paramInt1;
      GameRules.needsRepaint = true;
      if (actorVars[47] <= 0) actorVars[47] = 0;
    }
    int actorType = actorVars[33];
    int actionID = actorVars[34];
    int flags = actorVars[7];

    if ((flags & 0x800) != 0) {
      GameRules.advanceAnimation(frameSlots, paramInt1);
      if ((frameSlots[1] != null) && (frameSlots[0][0] == 0)) {
        // Clears bit 0x800 once the effect animation set by applyState has played through, and
        // updates the local copy too.
        flags = actorVars[7] &= (0x800 ^ 0xFFFFFFFF);
      }
    }

    // Action 18 only moves the actor; changeState refuses to leave it, and bit 0x10 then marks the
    // actor for removal.
    if (actionID == 18) {
      applyMovement(objs, paramInt1);
      if ((actorVars[7] & 0x10) != 0) {
        actorVars[1] = 1;
        GameRules.playSound(7);
      }
      return paramInt1;
    }

    // Meter in actorVars[45], capped at 102400; bit 0x2000 marks it as having been full
    int chargeRate = 70;
    // Filling from zero at 50 per unit takes 102400 / 50 = 2048 units; afterwards the rate is 70,
    // or 10 for mode 3 with a target.
    if ((flags & 0x2000) == 0) {
      chargeRate = 50;
    } else if ((actorType == 3) && (targetActor != null)) {
      chargeRate = 10;
    }
    int charge = actorVars[45] + chargeRate * paramInt1;
    if (charge >= 102400) {
      charge = 102400;
      actorVars[7] = flags | 0x2000;
    }
    actorVars[45] = charge;

    if (actorVars[3] == 0) {
      applyMovement(objs, paramInt1);
      int currentFlags = actorVars[7];
      if ((actorType != 0) && (actorType != 4)) {
        if (((actorType == 1) || (actorType == 2) || (actorType == 3)) &&
          (wasHit || (actorType != 2) || ((currentFlags & 0x10) != 0))) {
          updateChase(objs);
        }
      } else if ((targetActor == null) || (isOutOfRange(objs, targetActor))) {
        objs[3] = findNearestActor(objs);
      }
      // Movement, chase or target search may have changed mode, action and target, so they are
      // read again.
      actorType = actorVars[33];
      actionID = actorVars[34];
      targetActor = (Object[])objs[3];
      actorVars[41] -= paramInt1;
      if (actorVars[41] < 0) actorVars[41] = 0;
      if ((targetActor != null) && (actorType == 2)) {
        separateActors(objs, paramInt1);
      }
    }

    processInput(objs, animID);

    int stateFlags = actorVars[7];
    int velocityX = actorVars[18];
    if ((actorType != 4) && (actorType != 6) && (actorType != 5)) {
      if (targetActor != null) {
        int[] targetActorVars = (int[])targetActor[0];
        // Faces the target except during action 2; without a target it follows the sign of the
        // horizontal speed, and zero keeps the facing.
        if (actionID != 2) {
          int diff = targetActorVars[5] - actorVars[5];
          if (diff < 0) stateFlags = setFacing(objs, 4);
          else if (diff > 0) stateFlags = setFacing(objs, 0);
        }
      } else if (velocityX < 0) {
        stateFlags = setFacing(objs, 4);
      } else if (velocityX > 0) {
        stateFlags = setFacing(objs, 0);
      }
    }

    if ((actorVars[19] > 0) && ((stateFlags & 0x20) == 0)) {
      actorVars[31] -= paramInt1;
      if (actorVars[31] < 0) actorVars[31] = 0;
    } else {
      actorVars[31] = 1000;
    }

    // Applied only when slot 8 lacks bit 0x20 while the current flags have it, scaling speed by
    // frame value 36 / 1024.
    if (((actorVars[8] & 0x20) == 0) && ((stateFlags & 0x20) != 0)) {
      actorVars[18] = (int)((long)velocityX * getFrameData(objs)[36] >> 10);
    }

    // Bit 0x100 is rebuilt each tick as a copy of bit 0x8.
    int newFlags = stateFlags & ~0x100;
    if ((newFlags & 0x8) != 0) newFlags |= 0x100;
    actorVars[7] = newFlags;

    if (actorVars[2] <= 0) {
      GameRules.vibrate(400);
      changeState(objs, 18, false);
    }
    return paramInt1;
  }

  private static boolean receiveHit(Object[] paramArrayOfObject1, Object[] paramArrayOfObject2) {
    Object[] arrayOfObject = (Object[])paramArrayOfObject2[1];
    int[] arrayOfInt1 = (int[])paramArrayOfObject2[0];

    boolean i = false;
    int j = classifyState(arrayOfObject);
    int k = arrayOfInt1[4];

    int[] arrayOfInt2 = (int[])paramArrayOfObject1[0];
    int m = arrayOfInt2[7];
    int[] arrayOfInt3 = (int[])arrayOfObject[0];
    int n = (m & 0x4) != 0 ? 1 : 0;
    int i1 = k >= 0 ? 1 : 0;
    // Counts the hit as from the guarded side: with bit 0x4 set a push of zero or more, otherwise
    // zero or less; a zero push matches both.
    boolean i2 = ((n & i1) != 0) || ((n == 0) && (k <= 0));

    if ((arrayOfInt2[33] == 0) && (arrayOfInt1[6] != 6) && (arrayOfInt2[3] == 0) && (arrayOfInt2[34] != 2)) {
      if (j == 0) {
        i = i2;
      }
      else if (j == 2) {
        // Against class 2 the guard needs bit 0x20 and a facing opposite the attacker's.
        i = ((m & 0x20) != 0) && ((((arrayOfInt3[7] & 0x4) != 0) ? 1 : 0) != n);
      }
    }

    if (i) {
      changeState(paramArrayOfObject1, 17, false);
      arrayOfInt2[26] = k;
    } else {
      int i3 = i2 ? 0 : 1;
      changeState(paramArrayOfObject1, i3, false);
      i3 = arrayOfInt1[2];
      if (i3 > 0) {
        applyHitStun(paramArrayOfObject1, i3);
      }
      arrayOfInt2[42] = 0;
      if (!invincible) arrayOfInt2[2] -= arrayOfInt1[3];
      i3 = arrayOfInt1[5];
      if ((k != 0) || (i3 != 0)) {
        // Velocities are zeroed so the knockback replaces any motion instead of adding to it.
        arrayOfInt2[23] = (arrayOfInt2[22] = arrayOfInt2[19] = arrayOfInt2[18] = 0);
        arrayOfInt2[26] = k;
        arrayOfInt2[27] = i3;
      }
      if (arrayOfInt1[8] > 0) {
        arrayOfInt2[32] = arrayOfInt1[8];
      }
    }
    return i;
  }

  private static void applyState(Object[] paramArrayOfObject1, Object[] paramArrayOfObject2, int event, boolean paramBoolean) {
    int[] arrayOfInt1 = (int[])paramArrayOfObject1[0];
    int i = arrayOfInt1[33];
    int j = arrayOfInt1[34];

    if ((j == 2) && (i != 4)) {
      arrayOfInt1[27] = (arrayOfInt1[26] = arrayOfInt1[23] = arrayOfInt1[22] = arrayOfInt1[19] = arrayOfInt1[18] = 0);
    }

    if (paramBoolean) {
      if (i == 4) {
        arrayOfInt1[27] = (arrayOfInt1[26] = arrayOfInt1[23] = arrayOfInt1[22] = arrayOfInt1[19] = arrayOfInt1[18] = 0);

        if (classifyState(paramArrayOfObject2) == 2) {
          paramArrayOfObject1[3] = paramArrayOfObject2;
          applyHitStun(paramArrayOfObject1, 10);
        }
      } else {
        applyHitStun(paramArrayOfObject1, 750);
      }
    }
    else if (i == 4) {
      // Removes a quarter of each speed, e.g. 100 becomes 75 and -100 becomes -75.
      arrayOfInt1[18] -= (arrayOfInt1[18] >> 2);
      arrayOfInt1[19] -= (arrayOfInt1[19] >> 2);
      arrayOfInt1[26] -= (arrayOfInt1[26] >> 2);
      arrayOfInt1[27] -= (arrayOfInt1[27] >> 2);
    }

    int k = 0;
    switch (event)
    {
    case 0:
      k = 6; break;
    case 1:
      k = 4; break;
    case 2:
      k = 5; break;
    case 4:
      k = 10;
    }

    // Without a hit point neither the effect animation nor bit 0x800 is set.
    if (!findHitPoint(paramArrayOfObject1, k)) return;

    arrayOfInt1[43] = toTileUnits(hitX);
    arrayOfInt1[44] = toTileUnits(hitY);

    GameRules.setAnimation(frameSlots, 3, 0, paramBoolean ? 0 : 1, 1);

    arrayOfInt1[7] |= 2048;
  }

  private static void updateStats(Object[] paramArrayOfObject1, Object[] paramArrayOfObject2) {
    int[] arrayOfInt1 = (int[])paramArrayOfObject1[0];
    int i = arrayOfInt1[33];
    int j = arrayOfInt1[34];

    int[] arrayOfInt2 = (int[])paramArrayOfObject2[0];
    for (int k = 0; k < 9; k++) {
      arrayOfInt2[k] = 0;
    }

    int[] arrayOfInt3 = frameTable[1][0];

    int k = buildSpriteParts(paramArrayOfObject1, paramArrayOfObject2);
    if (k != 7) arrayOfInt2[3] = damageTable[k];

    if (j == 14) {
      arrayOfInt2[4] = arrayOfInt3[48];
      arrayOfInt2[5] = arrayOfInt3[49];
    } else if (i == 4) {
      int m = arrayOfInt1[18] + arrayOfInt1[26];
      if (m < 0) m = -m;

      // Below half the mode-4 base speed, entry 0 is cleared.
      if (m < arrayOfInt3[7] >> 1) {
        arrayOfInt2[0] = 0;
      } else {
        arrayOfInt2[4] = arrayOfInt3[46];
        // Together with the flip for bit 0x4 below, the net sign in mode 4 follows
        // arrayOfInt1[18]: a positive speed gives a positive push, a negative speed a negative
        // one, whichever way the actor faces.
        if ((arrayOfInt1[7] & 0x4) > 0 ? arrayOfInt1[18] > 0 : arrayOfInt1[18] < 0) arrayOfInt2[4] = (-arrayOfInt2[4]);
        arrayOfInt2[5] = arrayOfInt3[47];
      }
    } else {
      if (j == 2) {
        arrayOfInt2[4] = arrayOfInt3[54];
        arrayOfInt2[5] = arrayOfInt3[55];
      } else {
        arrayOfInt2[4] = arrayOfInt3[58];
        arrayOfInt2[5] = arrayOfInt3[59];
      }
    }
    if ((arrayOfInt1[7] & 0x4) != 0) arrayOfInt2[4] = (-arrayOfInt2[4]);

    if (arrayOfInt1[32] > 0)
      arrayOfInt2[1] = 0;
  }

  private static void releaseTarget(Object[] paramArrayOfObject1, int paramInt, Object paramObject) {
    int[] arrayOfInt = (int[])paramArrayOfObject1[0];
    int i = arrayOfInt[33];

    if (paramInt == 10) {
      if (paramObject == paramArrayOfObject1[3]) paramArrayOfObject1[3] = null;
    }
    else if (paramInt == 14) { setSlotEnabled(8, false); }
    else if ((paramInt == 16) && (i == 2)) {
      arrayOfInt[37] = 13;
    }
  }

  private static void setMode(Object[] paramArrayOfObject, int paramInt1, int paramInt2) {
    int[] arrayOfInt = (int[])paramArrayOfObject[0];

    if (paramInt1 == 9) {
      if (paramArrayOfObject[3] == null) paramArrayOfObject[3] = findNearestActor(paramArrayOfObject);
      // Mode 9 resolves to 1 with no target, to 2 with bit 0x20 and the target near, otherwise to
      // 3.
      paramInt1 = paramArrayOfObject[3] == null ? 1 : (arrayOfInt[7] & 0x20) != 0 ? isNear(paramArrayOfObject, (Object[])paramArrayOfObject[3]) ? 2 : 3 : 3;
    }

    int i = 0;
    if (paramInt1 == 4) i = 7;
    else if ((paramInt1 == 1) || (paramInt1 == 3)) i = 14;
    else if (paramInt1 == 2) i = 21;

    arrayOfInt[30] = i;

    if (paramInt1 == 2) {
      paramInt2 = 10;
      arrayOfInt[42] = 0;
    }

    arrayOfInt[33] = paramInt1;
    arrayOfInt[35] = GameRules.modeParams[paramInt1];
    arrayOfInt[37] = 21;

    if (paramInt2 != 21) {
      // Overwriting the action with 21 first means the checks in changeState on the previous
      // action (the lock on 18 and the ignored repeat of 2 or 3) cannot stop the new one.
      arrayOfInt[34] = 21;
      changeState(paramArrayOfObject, paramInt2, false);
    }
    arrayOfInt[7] &= -16385;

    if (paramInt1 == 0)
    {
      paramArrayOfObject[3] = null;
    }
    else if (paramInt1 == 3) {
      arrayOfInt[7] |= 16384;
      arrayOfInt[41] = 200;
    }
    else if (paramInt1 == 1) {
      arrayOfInt[7] |= 20480;
    } else if (paramInt1 == 4) {
      arrayOfInt[18] = frameTable[1][0][7];

      if ((arrayOfInt[7] & 0x4) != 0)
        arrayOfInt[18] = (-arrayOfInt[18]);
    }
  }

  private static void changeState(Object[] paramArrayOfObject, int paramInt, boolean paramBoolean) {
    int[] arrayOfInt = (int[])paramArrayOfObject[0];

    int i = arrayOfInt[33];
    int j = arrayOfInt[34];

    // 34 marks an action that is not available in the current mode
    if ((paramInt != 22) && (GameRules.actionAnimIds[i][paramInt] == 34))
    {
      return;
    }

    if (j == 18)
    {
      return;
    }

    if ((paramInt == j) && ((j == 3) || (j == 2)))
    {
      return;
    }

    if (paramInt == 22) {
      // 22 picks a default action: 10 in mode 2, 8 while slot 19 is positive, 6 while moving
      // sideways, else 5.
      paramInt = i == 2 ? 10 : arrayOfInt[19] > 0 ? 8 : arrayOfInt[18] != 0 ? 6 : 5;
    }

    // Only queues the action in slot 37; nothing else changes.
    if (paramBoolean) {
      arrayOfInt[37] = paramInt;
      return;
    }

    arrayOfInt[34] = paramInt;
    // The action is stored before tickActor runs, so if health is gone and tickActor calls
    // changeState(18), the nested call sets action 18, hits the early return for action 18 in
    // tickActor and does not recurse further.
    tickActor(paramArrayOfObject, GameRules.actionTicks[GameRules.actionAnimIds[i][paramInt]], 0, 0);

    int k = arrayOfInt[7];
    int m = (k & 0x4) != 0 ? 1 : 0;

    int[] arrayOfInt2 = getFrameData(paramArrayOfObject);
    if (paramInt == 2) {
      arrayOfInt[26] = arrayOfInt2[52];

      arrayOfInt[27] = arrayOfInt2[53];

      if (m != 0) arrayOfInt[26] = (-arrayOfInt[26]);

      arrayOfInt[22] = 0;
    } else if (paramInt == 3) {
      arrayOfInt[23] = (arrayOfInt[22] = arrayOfInt[19] = arrayOfInt[18] = 0);

      arrayOfInt[26] = (-arrayOfInt2[56]);

      arrayOfInt[27] = arrayOfInt2[57];

      // Pushes back against frame value 56, flipped again when bit 0x4 is set.
      if (m == 0) return; arrayOfInt[26] = (-arrayOfInt[26]);
    } else if (paramInt == 7) {
      arrayOfInt[19] = (-arrayOfInt2[32]);

      arrayOfInt[7] = k & ~0x20;
    } else if (paramInt == 17) {
      arrayOfInt[23] = (arrayOfInt[22] = 0);

      arrayOfInt[19] = 0;

      arrayOfInt[18] = 0;
    } else if (paramInt == 18) {
      arrayOfInt[22] = 0;

      arrayOfInt[26] = 0;

      // Keeps downward speed and clears only upward speed.
      if (arrayOfInt[19] >= 0) return; arrayOfInt[19] = 0;
    }
  }

  private static void loadFrameData(Object[] paramArrayOfObject, int[] paramArrayOfInt, int paramInt1, int paramInt2) {
    int[] arrayOfInt = (int[])paramArrayOfObject[0];

    arrayOfInt[9] = paramInt2;

    // paramArrayOfInt[paramInt1] is a count; count+1 entries, the count included, are copied from
    // paramInt1 into slots 10 onward, e.g. a count of 3 fills slots 10..13.
    for (int i = paramArrayOfInt[paramInt1]; i > -1; i--) {
      arrayOfInt[(10 + i)] = paramArrayOfInt[(paramInt1 + i)];
    }
    int j = arrayOfInt[(11 + paramInt2)];
    // The entry packs two animation ids, e.g. 0x0002002C gives n = 2 (upper 16 bits) and k = 44
    // (lower 16 bits).
    int n = j >> 16 & 0xFFFF;
    int k = j & 0xFFFF;

    // Id 44 sets bits 0x5000, 45 leaves them as they are, and any other id clears them.
    if (k == 44) {
      arrayOfInt[7] |= 20480;
    } else if (k != 45) {
      arrayOfInt[7] &= -20481;
    }

    int m = (arrayOfInt[7] & 0x4) == 0 ? 1 : -1;

    int[][] arrayOfInt1 = (int[][])paramArrayOfObject[1];
    int[][] arrayOfInt2 = (int[][])paramArrayOfObject[2];

    int i = (arrayOfInt[7] & 0x5000) != 0 ? 2 : 1;

    if (k == 44) {
      if (arrayOfInt1[2][0] != 2) {
        GameRules.setAnimation(arrayOfInt1, i, 0, 0, m);
      }
    }
    else if (k == 45) { GameRules.setAnimation(arrayOfInt1, 1, 0, 11, m);
    }
    else GameRules.setAnimation(arrayOfInt1, i, 0, k, m);

    // Ids of 42 and above, and 36, stop the second layer instead of playing on it.
    if ((n >= 42) || (n == 36)) GameRules.stopAnimation(arrayOfInt2);
    else GameRules.setAnimation(arrayOfInt2, 1, 0, n, m);

    arrayOfInt[7] &= -17;
    arrayOfInt[7] |= 8;
  }
}
