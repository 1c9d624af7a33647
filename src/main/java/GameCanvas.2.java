import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static final int MODE_DIR_COUNT = 6;
    public static final int GROUP_COUNT = 8;

    public static boolean suspended;
    public static int[][][] frameTable = new int[6][][];
    public static int[] counters = new int[4];
    public static final int[] frameTimers = new int[8];
    private static final int[] activeCounts = new int[8];
    public static Object[][][] actorGroups = new Object[8][][];
    public static final int[] slotCounts = new int[8];
    public static boolean dirty2 = false;
    public static boolean[] slotEnabled = new boolean[6];
    public static boolean collisionResolved;
    public static int[] layerX = new int[4];
    public static int[] boxA = new int[4];
    public static int[] boxB = new int[4];
    public static Object[] cachedFrame = {new int[89], null};
    public static Object[] actorState = {new int[89], null};
    public static int[] boxC = new int[4];
    public static int[] boxD = new int[4];
    public static int actorCount;
    public static int[][] frameSlots = {new int[12], null, new int[4]};
    public static int frameRate = 60;
    public static int[][] collisionMap;
    public static boolean[] actionFlags = new boolean[30];
    public static int scrollOffset;
    public static int focusX;
    public static byte modeByte;
    public static byte[] primaryBytes;
    public static byte[] secondaryBytes;

    private static int computeContactTime(int[] aabbA, int[] aabbB,
                                          Object[] actorA, Object[] actorB, boolean pushBack) {
        // Fraction of the step (1024 = whole step) before the boxes touch; 4096 when they do not
        int contactTime = 4096;
        // This stays true unless the push-back sweep still finds contact. slideAlongSurface reads
        // it right after the call.
        collisionResolved = true;
        int[] stateA = (int[]) actorA[0];
        int[] stateB = (int[]) actorB[0];
        Engine.copyRect(layerX, 0, aabbB, 0);
        // B's box is grown by A's size so that A's position can be tested as a point against
        // layerX.
        layerX[0] -= aabbA[0] + aabbA[2];
        layerX[2] += aabbA[2];
        layerX[1] -= aabbA[1] + aabbA[3];
        layerX[3] += aabbA[3];
        int stepX = stateA[16] - stateB[5];
        int stepY = stateA[17] - stateB[6];
        int relX = stateA[5] - stateB[5];
        int relY = stateA[6] - stateB[6];
        // lo and hi bound the grown box as seen from A's previous position relative to B. long
        // keeps the later <<10 and the cross products from overflowing int.
        long loX = layerX[0] - stepX;
        long hiX = layerX[0] + layerX[2] - stepX;
        long absX;
        // absX is A's movement this step. A negative move is mirrored, with the interval flipped,
        // so only a forward sweep from 0 to absX needs testing.
        if ((absX = relX - stepX) < 0L) {
            absX = -absX;
            long t = loX;
            loX = -hiX;
            hiX = -t;
        }
        long loY = layerX[1] - stepY;
        long hiY = layerX[1] + layerX[3] - stepY;
        long absY;
        if ((absY = relY - stepY) < 0L) {
            absY = -absY;
            long t = loY;
            loY = -hiY;
            hiY = -t;
        }
        found:
        if (loX <= absX && hiX >= 0L && loY <= absY && hiY >= 0L) {
            int time;
            // With no movement but an overlap, contact is at the start of the step.
            if (absX == 0L && absY == 0L) {
                time = 0;
            } else {
                long scaled;
                long divisor;
                if (absX == 0L) {
                    // When one axis has no movement, the time comes from the other alone; loY=2
                    // with absY=8 gives 256.
                    scaled = loY << 10;
                    divisor = absY;
                } else if (absY == 0L) {
                    scaled = loX << 10;
                    divisor = absX;
                } else {
                    // Entry times are compared by cross-multiplying instead of dividing. The later
                    // of the two axis entries is the contact, and it must fall inside the other
                    // axis's interval, or there is no contact and 4096 stands. For example, loX=2,
                    // absX=8, loY=4, absY=8 give loXY=16 and loYX=32, so Y enters later and the
                    // time is (32<<10)/64 = 512, half the step.
                    long loXY = loX * absY;
                    long hiXY = hiX * absY;
                    long loYX = loY * absX;
                    long entry;
                    if (loXY >= loYX && loXY <= hiY * absX) {
                        entry = loXY;
                    } else {
                        if (loYX < loXY || loYX > hiXY)
                            break found;
                        entry = loYX;
                    }
                    scaled = entry << 10;
                    divisor = absX * absY;
                }
                time = (int) (scaled / divisor);
            }
            contactTime = time;
        }
        // A negative time means the boxes already overlapped at the start of the step.
        if (contactTime < 0)
            contactTime = 0;
        if (contactTime <= 1024) {
            int storedX = stateA[16];
            int storedY = stateA[17];
            stateA[16] = stateA[5];
            stateA[17] = stateA[6];
            int veloX = stateA[5] - stateA[16];
            int veloY = stateA[6] - stateA[17];
            stateA[5] = stateA[16] + (int) ((long) veloX * contactTime >> 10);
            stateA[6] = stateA[17] + (int) ((long) veloY * contactTime >> 10);
            int gapX = stateB[5] - stateA[5];
            int gapY = stateB[6] - stateA[6];
            // A is stepped one unit further from B on x and swept again. Contact within the step
            // leaves collisionResolved false.
            if (pushBack) {
                if (gapX < 0) {
                    gapX--;
                    stateA[5]++;
                } else if (gapX > 0) {
                    gapX++;
                    stateA[5]--;
                }
                if (sweepCollision(actorA) <= 1024) {
                    collisionResolved = false;
                }
            }
            // The previous position overwritten above is restored.
            stateA[16] = storedX;
            stateA[17] = storedY;
            // Each x field (18, 22, 26) whose sign points to B's side is zeroed, and likewise the
            // y fields (19, 23, 27) by gapY. With a zero gap, non-negative values are cleared.
            if (stateA[18] < 0 == gapX < 0) {
                stateA[18] = 0;
            }
            if (stateA[22] < 0 == gapX < 0) {
                stateA[22] = 0;
            }
            if (stateA[26] < 0 == gapX < 0) {
                stateA[26] = 0;
            }
            if (stateA[19] < 0 == gapY < 0) {
                stateA[19] = 0;
            }
            if (stateA[23] < 0 == gapY < 0) {
                stateA[23] = 0;
            }
            if (stateA[27] < 0 == gapY < 0) {
                stateA[27] = 0;
            }
        }
        return contactTime;
    }

    /**
     * Returns false when A is still in contact after being moved. In the non-movable case the
     * boxes stay relative to each actor, because computeContactTime works from the actors'
     * positions itself.
     */
    private static boolean slideAlongSurface(Object[] actorA, Object[] actorB,
                                             int maxReach, boolean movable) {
        int[] stateA = (int[]) actorA[0];
        int[] stateB = (int[]) actorB[0];
        Engine.copyRect(boxA, 0, direction(actorA), 0);
        Engine.copyRect(boxB, 0, direction(actorB), 0);
        boolean flag = true;
        if (movable) {
            boxA[0] += stateA[5];
            boxA[1] += stateA[6];
            boxB[0] += stateB[5];
            boxB[1] += stateB[6];
            int originalX = boxA[0];
            int originalRight = originalX + boxA[2];
            // boxA is replaced by the overlap of both boxes
            if (Engine.intersectRects(boxA, 0, boxA, 0, boxB, 0)) {
                // The pre-nudge position goes into fields 16 and 17, which computeContactTime
                // reads as the previous position.
                stateA[16] = stateA[5];
                stateA[17] = stateA[6];
                int nudge = boxA[2];
                // The nudge is the overlap width, capped at maxReach*8; an overlap of 30 with
                // maxReach 3 moves A by 24.
                if (nudge > maxReach << 3)
                    nudge = maxReach << 3;
                // More margin on A's left than on its right puts the overlap, and so B, toward A's
                // right. A then moves left, and the horizontal fields carrying the two into each
                // other are cleared.
                if (boxA[0] - originalX > originalRight - (boxA[0] + boxA[2])) {
                    stateA[5] -= nudge;
                    if (stateA[18] > 0)
                        stateA[18] = 0;
                    if (stateA[26] > 0)
                        stateA[26] = 0;
                    if (stateB[18] < 0)
                        stateB[18] = 0;
                    if (stateB[26] < 0)
                        stateB[26] = 0;
                } else {
                    stateA[5] += nudge;
                    if (stateA[18] < 0)
                        stateA[18] = 0;
                    if (stateA[26] < 0)
                        stateA[26] = 0;
                    if (stateB[18] > 0)
                        stateB[18] = 0;
                    if (stateB[26] > 0)
                        stateB[26] = 0;
                }
                if (sweepCollision(actorA) <= 1024) {
                    flag = false;
                }
            }
        } else {
            computeContactTime(boxA, boxB, actorA, actorB, true);
            flag = collisionResolved;
        }
        return flag;
    }

    public static void updateObjects(int reach, int interval, int vstart) {
        if (!slotEnabled[1])
            updateActor(actorGroups[0][0], interval, vstart);
        int obj1 = reach;
        // Counts are copied once, so the loops below use the lengths at entry even if frameTimers
        // changes during ticks.
        for (int lidx = 0; lidx < GROUP_COUNT; lidx++)
            activeCounts[lidx] = frameTimers[lidx];
        int range = frameTable[1][0][60];
        // The cut-off reaches 1/8 past frameTable[1][0][60] beyond focusX, and at least
        // (toFixedUnits(scrollOffset)+6144)>>10. A value of 160 gives 180.
        int maxY = range + (range >> 3);
        int minRange = toFixedUnits(scrollOffset) + 6144 >> 10;
        if (maxY < minRange)
            maxY = minRange;
        int maxX = focusX + maxY;
        if (reach > 0) {
            for (int lidx = 0; lidx < GROUP_COUNT; lidx++) {
                // Before group 7 ticks, group 0 is tested against groups 1 to 3 and group 1
                // against group 4.
                if (lidx == 7) {
                    int[] astate = (int[]) cachedFrame[0];
                    int[] astate_ = (int[]) actorState[0];
                    int min = 0;
                    while (min <= 1) {
                        if (!slotEnabled[mapDirection(min)]) {
                            int minAra = min == 1 ? 4 : 1;
                            int maxAra = min == 1 ? 4 : 3;
                            Object[][] grp = actorGroups[min];
                            int len = activeCounts[min];
                            for (int i = slotCounts[min]; i < len; i++) {
                                Object[] aA = grp[i];
                                int[] a_state = (int[]) aA[0];
                                // Only actors with field 1 not equal to 1, field 2 positive, bit 1
                                // set and bit 512 clear take part.
                                if (a_state[1] != 1 && a_state[2] > 0
                                    && (a_state[7] & 1) != 0 && (a_state[7] & 512) == 0) {
                                    int[] adata = direction(aA);
                                    Engine.copyRect(boxC, 0, adata, 0);
                                    boxC[0] += a_state[5];
                                    boxC[1] += a_state[6];
                                    Object[][] grp7 = actorGroups[7];
                                    int len7 = activeCounts[7];
                                    for (int A = 0; A < len7; A++) {
                                        Object[] aB = grp7[A];
                                        int[] b_state = (int[]) aB[0];
                                        if ((b_state[7] & 1) != 0) {
                                            int[] bdata = direction(aB);
                                            Engine.copyRect(boxD, 0, bdata, 0);
                                            boxD[0] += b_state[5];
                                            boxD[1] += b_state[6];
                                            if (((int[]) aB[0])[0] == 2)
                                                Engine.intersectRects(null, 0, boxC, 0, boxD, 0);
                                        }
                                    }
                                    // Groups are kept sorted by x, so every later actor is past
                                    // maxX as well.
                                    if (a_state[5] > maxX)
                                        break;
                                    dispatchCollision(aA, cachedFrame);
                                    // The scan over target groups stops at the first one whose
                                    // slot is enabled.
                                    for (int AR = minAra; AR <= maxAra && !slotEnabled[mapDirection(AR)];
                                            AR++) {
                                        Object[][] grpAR = actorGroups[AR];
                                        int lenAR = activeCounts[AR];
                                        Object[] aB;
                                        int[] b_state;
                                        for (int B = slotCounts[AR];
                                                B < lenAR && (b_state = (int[]) (aB = grpAR[B])[0])[5] <= maxX;
                                                B++)
                                            if (b_state[1] != 1 && b_state[2] > 0
                                                    && (b_state[7] & 1) != 0 && (b_state[7] & 512) == 0) {
                                                if (min == 0 && a_state[32] > 0)
                                                    astate[1] = 0;
                                                dispatchCollision(aB, actorState);
                                                if (AR == 1) {
                                                    if (a_state[34] == 2
                                                            || a_state[33] == 4 && (a_state[7] & 32) != 0)
                                                        slideAlongSurface(aA, aB, reach, false);
                                                    // If moving A still leaves contact, B is moved away
                                                    // from A instead.
                                                    if (!slideAlongSurface(aA, aB, reach, true))
                                                        slideAlongSurface(aB, aA, reach, true);
                                                    if (AR == 1 && checkCollision(
                                                            cachedFrame, actorState, aA, aB, false))
                                                        updateFrame(aA, aB, astate[6],
                                                                canMove(aB, cachedFrame));
                                                }
                                                boolean flag = false;
                                                // For groups 2 and 4 the flag is true only when
                                                // aB[1][2][2] is zero.
                                                if (flag = AR == 2 || AR == 4)
                                                    flag &= ((int[][]) aB[1])[2][2] == 0;
                                                if (checkCollision(actorState, cachedFrame, aB, aA, flag))
                                                    updateFrame(aB, aA, astate_[6],
                                                            canMove(aA, actorState));
                                            }
                                    }
                                }
                            }
                        }
                        min++;
                    }
                }
                int slot = mapDirection(lidx);
                if (slot <= -1 || !slotEnabled[slot]) {
                    Object[][] grp = actorGroups[lidx];
                    int vidx = activeCounts[lidx];
                    int lobj = slotCounts[lidx];
                    // Groups 0, 5 and 7, and group 1 when it holds a single actor, are ticked from
                    // index 0 and ignore the maxX cut-off.
                    if (lidx == 5 || lidx == 7 || lidx == 0
                            || dirty2 && lidx == 1)
                        lobj = 0;
                    for (int lidx2 = lobj; lidx2 < vidx; lidx2++) {
                        Object[] actor_ = grp[lidx2];
                        int[] a_state_ = (int[]) actor_[0];
                        if (lidx != 5 && lidx != 7 && lidx != 0
                                && (!dirty2 || lidx != 1))
                            if (a_state_[5] > maxX)
                                break;
                        if ((a_state_[7] & 1) == 1) {
                            // tickActor's result becomes the next call's argument, starting from
                            // reach.
                            obj1 = tickActor(actor_, obj1, interval, vstart);
                        }
                    }
                }
            }
        }
        for (int lidx = 0; lidx < GROUP_COUNT; lidx++) {
            int vidx = frameTimers[lidx];
            int idx = 0;
            Object[][] grp = actorGroups[lidx];
            for (int obj = 0; obj < vidx; obj++) {
                Object[] actor_ = grp[obj];
                int[] a_state = (int[]) actor_[0];
                // An actor with field 2 at or below 0 is removed only if it sits before slotCounts
                // or beyond maxX.
                if (a_state[2] <= 0)
                    if (obj < slotCounts[lidx] || a_state[5] > maxX)
                        a_state[1] = 1;
                if (a_state[1] != 1) {
                    // Swapping rather than overwriting keeps removed actor objects in the tail of
                    // the array. The insertion step keeps the live prefix ordered by x, which the
                    // early breaks rely on.
                    grp[obj] = grp[idx];
                    grp[idx++] = actor_;
                    // keep the live actors sorted by x position
                    int a;
                    for (a = idx - 1;
                            a > 0 && a_state[5] < ((int[]) grp[a - 1][0])[5]; a--)
                        grp[a] = grp[a - 1];
                    grp[a] = actor_;
                } else if (frameTimers[0] > 0) {
                    Object[] aY;
                    int aX2;
                    if (lidx == 1) {
                        aY = actorGroups[0][0];
                        aX2 = 10;
                    } else {
                        if (lidx != 5)
                            continue;
                        aY = actorGroups[0][0];
                        aX2 = 14;
                    }
                    onActorRemoved(aY, aX2, actor_);
                }
            }
            frameTimers[lidx] = idx;
        }
        // An empty group 1 switches to state 9, with 5 queued as the next state.
        if (frameTimers[1] < 1) {
            Engine.nextState = 5;
            Engine.changeState(9);
        }
    }

    /**
     * Walks groups 0 to 6 back to front using the counts from the last updateObjects; group 7 is
     * not notified.
     */
    private static void notifyAllObjects(int arg0, Object[] arg1, int arg2) {
        for (int i = 0; i < 7; i++) {
            for (int k = activeCounts[i] - 1; k > -1; k--) {
                tickActorNotify(actorGroups[i][k], arg0, arg1, arg2);
            }
        }
    }

    public static void loadLevel(int lid, boolean loadTilesets) {
        try {
            // The level data is chosen by collisionMap[0][11]. Any IOException becomes an Error.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Engine.decode(Engine.getResources(622592360)[collisionMap[0][11]])));
            int len;
            int i;
            for (i = actionFlags.length - 1; i > -1; i--)
                actionFlags[i] = false;
            // Two blocks are skipped, each a signed byte count followed by that many bytes.
            for (i = 0; i < 2; i++) {
                len = in.readByte();
                for (int k = 0; k < len; k++)
                    in.readByte();
            }
            actionFlags[lid] = true;
            // Old resources are released before the new level's requests.
            if (loadTilesets)
                releaseResources();
            for (i = 0; i < GROUP_COUNT; i++)
                activeCounts[i] = frameTimers[i] = 0;
            for (i = 0; i < MODE_DIR_COUNT; i++)
                slotEnabled[i] = false;
            if (loadTilesets) {
                Engine.requestResource(-2000000006, 1, 0);
                Engine.requestResource(-2000000006, 2, 0);
                Engine.requestResource(-2000000006, 0, 0);
                Engine.requestResource(-2000000006, 3, 0);
            }
            frameTimers[0]++;
            Object[] actor;
            int variant;
            // actorGroups[1] must already hold at least this many actors. The existing objects are
            // filled in, not created.
            frameTimers[1] = in.readUnsignedShort();
            frameTimers[0] = in.readUnsignedShort();
            frameTimers[3] = in.readUnsignedShort();
            frameTimers[6] = in.readUnsignedShort();
            i = in.readUnsignedShort();
            int l = in.readUnsignedShort();
            // The group 7 count is the sum of two stored counts.
            frameTimers[7] = i + l;
            int actorTotal = frameTimers[1];
            dirty2 = actorTotal == 1;
            for (int actor_type = 0; actor_type < actorTotal; actor_type++) {
                actor = actorGroups[1][actor_type];
                in.readUnsignedByte();
                // Every group 1 actor uses frameTable[2][lid] as its type.
                int type = lid;
                int[] tdata = frameTable[2][type];
                if (loadTilesets) {
                    Engine.requestResource(-2000000006, tdata[10], tdata[11]);
                    for (int idx = 15; idx < 20; idx++)
                        if (tdata[idx] > -1) {
                            variant = frameTable[0][tdata[idx]][11];
                            Engine.requestResource(-2000000006, variant, 0);
                            if ((variant = frameTable[0][tdata[idx]][13]) > -1)
                                Engine.requestResource(-2000000006, frameTable[0][variant][11], 0);
                        }
                }
                variant = in.readUnsignedByte();
                in.readUnsignedByte();
                readActor(actor, 5, in);
                // initActor may replace slot 5, so the data read into it is saved and put back.
                int[] odata = (int[]) actor[5];
                initActor(actor, type, variant);
                actor[5] = odata;
                int[] adata;
                adata = (int[]) actor[0];
                adata[5] = odata[3];
                adata[6] = odata[4];
                adata[2] = tdata[9];
            }
            actor = actorGroups[0][0];
            // Stored coordinates are multiplied by 128 (<<10, then /8); 40 becomes 5120.
            i = (in.readUnsignedShort() << 10) / 8;
            l = (in.readUnsignedShort() << 10) / 8;
            int dir = in.readUnsignedByte() == 0 ? 0 : 4;
            resetObjectState(actor);
            if (loadTilesets) {
                int[] frames = getFrameData(actor);
                for (int idx = 43; idx < 46; idx++) {
                    if ((variant = frames[idx]) > -1)
                        Engine.requestResource(-2000000006, frameTable[0][variant][11], 0);
                }
            }
            int[] adata = (int[]) actor[0];
            adata[5] = i;
            adata[6] = l;
            setFacing(actor, dir);
            adata[2] = frameRate;
            in.close();
            System.gc();
        } catch (IOException ioeexc) {
            throw new Error(ioeexc.toString());
        }
        // slotCounts is cleared only after a successful load, since an IOException leaves through
        // the Error.
        for (int i = slotCounts.length - 1; i > -1; i--)
            slotCounts[i] = 0;
    }

    private static int lookupCellState(byte[] arg0, int arg1, int arg2, int arg3) {
        actorCount = arg3;
        // Records are 13 bytes: two bitmask bytes, then byte pairs from byte 3. arg1 must be 0 to
        // 4 to stay inside a record, and arg2 non-negative. A set bit in byte 0 gives 3 (4 for
        // arg1 3) and one in byte 1 gives 2. Otherwise the pair's first byte is returned, and
        // actorCount takes the second byte only when both bytes are non-negative.
        int row = (arg2 * 13) % arg0.length;
        byte cell;
        if ((arg0[row + (0)] & 1 << arg1) != 0) {
            cell = 3;
            if (arg1 == 3)
                cell = 4;
        } else if ((arg0[row + (1)] & 1 << arg1) != 0) {
            cell = 2;
        } else {
            if ((cell = arg0[(row + 3) + arg1 * 2 + (0)]) > -1)
                actorCount = arg0[(row + 3) + arg1 * 2 + (1)];
            if (actorCount < 0)
                actorCount = arg3;
        }
        return cell;
    }

    private static void readByteArray(byte[][] arg0, int arg1, DataInputStream arg2) throws IOException {
        // The count is a signed byte of 13-byte records, matching lookupCellState. A negative
        // count fails the allocation.
        int bytes = arg2.readByte() * 13;
        byte[] return_temp = arg0[arg1] = new byte[bytes];
        for (int i = 0; i < bytes; i++)
            return_temp[i] = arg2.readByte();
    }

    private static void resetObjectState(Object[] arg0) {
        setActionState(arg0, 1);
        int[] state = (int[]) arg0[0];
        state[49] = 0;
        state[47] = 0;
        state[46] = 0;
        state[32] = 0;
        state[42] = 0;
        state[41] = 0;
        state[36] = 0;
        state[40] = 0;
        state[39] = 0;
        state[45] = 102400;
        state[7] |= 8192;
        state[33] = 8;
        state[31] = 1000;
        state[19] = -1;
        setMode(arg0, 0, 22);
    }

    private static void drawSprite(Object[] arg0, Graphics arg1, int arg2, int arg3) {
        int[] state = (int[]) arg0[0];
        // Drawn only when bit 2048 is set, offset by fields 43 and 44.
        if ((state[7] & 2048) != 0)
            Engine.drawFrame(frameSlots, arg1, arg2 + state[43], arg3 + state[44]);
    }

}
