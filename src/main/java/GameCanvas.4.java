import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

/**
 * Each actor is an Object[] holding [0] its int state, [1] the base animation, [2] the overlay
 * animation and [3] the current target. In state[7], bit 0x20 means grounded, 0x10 means finished
 * and 4 means flipped.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static boolean running;
    public static int[][][] frameTable;
    public static int[][][] frameTablesAlt;
    public static int[] posBufferB;
    public static boolean dirty;
    public static final int[] frameTimers;
    public static Object[][][] actorGroups;
    public static final int[] slotCounts;
    public static boolean[] slotEnabled;
    public static int currentLevel;
    public static int[] layerX;
    public static int[] boxA;
    public static int[] boxC;
    public static int[] boxD;
    public static int stepCount;
    public static int frameRate;
    public static boolean[] actionFlags;
    public static byte[][][] tileData;
    public static int cameraX2;
    public static int actionState;
    public static GameRules[] actorList;

    private static void setActionState(Object[] actor, int flags) {
        int[] state = (int[])actor[0];
        int mode = state[33];
        int action = state[34];
        int finished = (state[7] & 0x10) != 0 ? 1 : 0;
        if (finished != 0) {
            Object[] target = (Object[])actor[3];
            if (mode == 6) {
                // state[48] holds the mode saved by requestAction when entering mode 5.
                int nextMode = state[48] != 0 ? 9 : 0;
                GameCanvas.setMode(actor, nextMode, 22);
            } else if ((mode == 2 || mode == 3) && actor[3] == null) {
                GameCanvas.setMode(actor, 1, 22);
            } else if (mode == 5) {
                GameCanvas.setMode(actor, 4, 5);
            } else if (state[37] != 21) {
                GameCanvas.changeState(actor, state[37], false);
                // 21 marks "no queued state", so the queued state is applied only once.
                state[37] = 21;
            } else if (action == 9 || action == 17 || action == 4 || action == 1 || action == 0) {
                GameCanvas.changeState(actor, 22, false);
            } else if (GameCanvas.canUseAbility(actor, 4)) {
                int[] targetState = (int[])target[0];
                // Java's % keeps the sign of targetState[39], so a value from 0 up picks state 10,
                // 11 or 12.
                state[42] = targetState[39] % 3;
                GameCanvas.changeState(actor, 10 + state[42], false);
            }
            // Re-read after any transition above, so the checks below see the new mode and action.
            mode = state[33];
            action = state[34];
        }
        if (mode == 6 || mode == 5) {
            return;
        }
        int grounded = (state[7] & 0x20) != 0 ? 1 : 0;
        int wasGrounded = (state[8] & 0x20) != 0 ? 1 : 0;
        int velX = state[18];
        int velY = state[19];
        int prevVelX = state[20];
        int prevVelY = state[21];
        if (action == 3) {
            if (wasGrounded == 0 && grounded != 0) {
                GameCanvas.changeState(actor, 4, false);
                state[27] = 0;
                state[26] = 0;
            }
            return;
        }
        if (action == 2 && finished != 0) {
            state[27] = 0;
            state[26] = 0;
            GameCanvas.changeState(actor, 22, false);
            return;
        }
        if (wasGrounded != 0 && grounded == 0) {
            if (action == 2) {
                // The arithmetic shift rounds down, so -3 becomes -2 while 3 becomes 1.
                state[26] = state[26] >> 1;
                state[27] = state[27] >> 1;
            }
            if (state[19] <= 0) return;
            GameCanvas.changeState(actor, 8, false);
            return;
        }
        if (wasGrounded == 0 && grounded != 0) {
            if (mode == 6) {
                return;
            }
            if (mode != 4) {
                state[27] = 0;
                state[26] = 0;
            }
            if (state[31] != 0 && mode != 4) {
                GameCanvas.changeState(actor, 22, false);
                return;
            }
            if (mode != 4) {
                state[19] = 0;
                state[18] = 0;
                GameCanvas.setPendingAction(actor, 100);
            }
            GameCanvas.changeState(actor, 9, false);
            state[27] = 0;
            state[26] = 0;
            return;
        }
        if (prevVelY <= 0 && velY > 0) {
            GameCanvas.changeState(actor, 8, false);
            return;
        }
        if (grounded != 0 && action != 2 && action != 3 && action != 9) {
            if (prevVelX == 0 && velX != 0) {
                GameCanvas.changeState(actor, 6, false);
                return;
            }
            if (mode != 4) {
                if (velX != 0) return;
                if (state[34] != 6) return;
                GameCanvas.changeState(actor, 5, false);
                return;
            }
            int speed = state[18];
            if (speed < 0) {
                speed = -speed;
            }
            // With neither flag bit 0x20 nor 0x40 set, a speed under 2048 snaps to a stop.
            if ((flags & 0x60) == 0 && speed > 0 && speed < 2048) {
                state[18] = 0;
                GameCanvas.changeState(actor, 5, false);
                return;
            }
            if (state[19] >= 0) return;
            GameCanvas.changeState(actor, 7, false);
            return;
        }
    }

    private static void applyMovement(Object[] actor, int delta) {
        int[] state = (int[])actor[0];
        int mode = state[33];
        int action = state[34];
        int velX = state[18];
        if (action != 9 && (state[7] & 0x20) != 0 && mode != 2 && velX != 0) {
            int[] frameData = GameCanvas.getFrameData(actor);
            int speed = velX;
            if (velX < 0) {
                speed = -speed;
            }
            // scale the animation step by the current walking speed
            delta = (int)((long)speed * delta * 2L / frameData[state[30]]);
        }
        // Clears bits 0x8 (frame changed) and 0x10 (finished). 0xFFFFFFE7 is ~0x18.
        state[7] = state[7] & 0xFFFFFFE7;
        int[][] anim = (int[][])actor[2];
        int done = 1;
        // A negative first parameter means the overlay animation is not in use, so the base
        // animation in actor[1] is driven instead.
        if (anim[2][0] < 0) {
            anim = (int[][])actor[1];
        }
        int[] animState = anim[0];
        int frame = animState[8];
        if (anim[1] != null) {
            frame = animState[8];
            done = 0;
        }
        GameRules.advanceAnimation(anim, delta);
        if (anim[1] != null) {
            if (frame != anim[0][8]) {
                state[7] = state[7] | 8;
            }
            done = anim[0][0] == 0 ? 1 : 0;
        }
        if (done != 0) {
            // The frame index stops at limit - 1 and reports done there. Example: with limit 4, a
            // next of 4 is clamped to 3 and done is set.
            int next = state[9] + 1;
            int limit = state[10];
            done = next >= limit ? 1 : 0;
            if (next >= limit) {
                next = limit - 1;
            }
            GameCanvas.loadFrameData(actor, state, 10, next);
        }
        // When the overlay ran, the base animation is restarted from its stored parameters and
        // advanced by the overlay's value at index 4.
        if (anim == actor[2]) {
            int[] overlayState = anim[0];
            int[][] baseAnim = (int[][])actor[1];
            int[] params = baseAnim[2];
            GameRules.startAnimation(baseAnim, params[0], params[1], params[2], params[3]);
            GameRules.advanceAnimation(baseAnim, overlayState[4]);
        }
        state[7] = state[7] & 0xFFFFFFEF;
        if (done != 0) {
            state[7] = state[7] | 0x10;
            GameCanvas.notifyAllObjects(13, null, 0);
        }
    }

    private static void updateChase(Object[] actor) {
        int[] state = (int[])actor[0];
        int mode = state[33];
        int action = state[34];
        boolean attacking = action == 2;
        Object[] target = (Object[])actor[3];
        if (target == null) {
            target = GameCanvas.findNearestActor(actor);
            actor[3] = target;
        }
        if (target == null) {
            if (!attacking) {
                if (mode == 1) return;
                GameCanvas.setMode(actor, 1, 22);
            }
            return;
        }
        boolean finished = (state[7] & 0x10) != 0;
        if (GameCanvas.isOutOfRange(actor, target)) {
            if (mode != 1) {
                GameCanvas.setMode(actor, 1, 22);
            }
            actor[3] = null;
            return;
        }
        if (!GameCanvas.isNear(actor, target)) {
            if (mode == 3) {
                return;
            }
            if (action == 3 || action == 4) {
                GameCanvas.setMode(actor, 3, 21);
                return;
            }
            GameCanvas.setMode(actor, 3, 22);
            return;
        }
        if (GameCanvas.isNear(actor, target) && (state[7] & 0x20) != 0 && !attacking) {
            if (mode == 2) {
                return;
            }
            GameCanvas.setMode(actor, 2, 10);
            return;
        }
        if (mode != 2) return;
        if (!finished) return;
        if (action == 3) return;
        if (action == 4) return;
        GameCanvas.setMode(actor, 3, 22);
    }

    private static void separateActors(Object[] actor, int delta) {
        int[] state = (int[])actor[0];
        int[] frameData = GameCanvas.getFrameData(actor);
        int action = state[34];
        Object[] other = (Object[])actor[3];
        int[] otherState = (int[])other[0];
        if (state[6] != otherState[6]) {
            return;
        }
        if ((state[7] & 0x20) == 0) {
            return;
        }
        if ((otherState[7] & 0x20) == 0) {
            return;
        }
        if (state[3] > 0) {
            return;
        }
        if (action == 1 || action == 0) {
            return;
        }
        int[] otherFrameData = GameCanvas.getFrameData(other);
        int x = state[5];
        int otherX = otherState[5];
        int width = otherFrameData[7];
        int distance = otherX - x;
        if (distance < 0) {
            distance = -distance;
        }
        // Pairs more than three widths apart are left alone.
        if (distance > width * 3) {
            return;
        }
        int overlap = width - distance;
        // Push per tick scales with this actor's frame speed and delta. Example: speed 2000 and
        // delta 50 give 2000 * 3 * 50 / 1000 = 300, then clamped to the overlap.
        int push = frameData[state[30]] * 3 * delta / 1000;
        boolean otherOnLeft = otherX < x;
        // A negative overlap means the actors are farther apart than width, so the push turns into
        // a pull that stops once the distance equals width. Example: width 100 and distance 150
        // give overlap -50, so a push of 300 becomes -50.
        if (overlap < 0) {
            push = -push;
            if (push < overlap) {
                push = overlap;
            }
        } else if (push > overlap) {
            push = overlap;
        }
        if (otherOnLeft) {
            push = -push;
        }
        boolean movingTowardOther = state[26] > 0;
        if (otherOnLeft) {
            movingTowardOther = state[26] < 0;
        }
        if (!movingTowardOther) {
            // step back; whatever the clamp refuses goes to the other actor
            int wanted = state[5] = x - push;
            GameCanvas.actorCount(actor);
            int actual = state[5];
            if (wanted != actual) {
                // Worked example: with push 10, if the clamp leaves state[5] 4 units off the
                // requested value, the other actor moves by 10 - 4 = 6.
                otherState[5] = otherState[5] + (push - (actual - wanted));
                GameCanvas.actorCount(other);
            }
            return;
        }
        int wanted = otherState[5] = otherX + push;
        GameCanvas.actorCount(other);
        int actual = otherState[5];
        if (wanted != actual) {
            state[5] = state[5] - (push + (actual - wanted));
            GameCanvas.actorCount(actor);
        }
    }

    private static Object[] findNearestActor(Object[] actor) {
        int[] state = (int[])actor[0];
        Object[] nearest = null;
        Object[] secondNearest = null;
        int sameRowFound = 0;
        int nearestDistance = Integer.MAX_VALUE;
        int secondDistance = Integer.MAX_VALUE;
        Object[][] candidates = GameCanvas.actorGroups[1];
        int count = GameCanvas.frameTimers[1];
        for (int index = 0; index < count; index++) {
            Object[] candidate = candidates[index];
            int[] candidateState = (int[])candidate[0];
            // Candidates with state[2] == 0 or state[1] == 1 are skipped, as are those off screen
            // or out of range.
            if (candidateState[2] != 0 && candidateState[1] != 1 && GameCanvas.isOnScreen(candidate) && !GameCanvas.isOutOfRange(actor, candidate)) {
                int dx = state[5] - candidateState[5];
                int dy = state[6] - candidateState[6];
                // The squared distance is computed in long and then scaled down by 1024. Example:
                // dx = dy = 1024 gives 2,097,152 >> 10 = 2048.
                int distance = (int)((long)dx * (long)dx + (long)dy * (long)dy >> 10);
                int sameRow = 0;
                if (state[6] == candidateState[6]) {
                    sameRow = 1;
                }
                boolean flipped = (state[7] & 4) != 0;
                // prefer candidates on the side the actor is facing
                if (flipped == (candidateState[5] < state[5])) {
                    distance -= 1024;
                }
                if (distance < 0) {
                    distance = 0;
                }
                // Until a same-row candidate has been taken as nearest, a same-row candidate
                // replaces the nearest even when it is farther away.
                if (distance > nearestDistance && (sameRow == 0 || sameRowFound != 0)) {
                    if (distance <= secondDistance) {
                        secondDistance = distance;
                        secondNearest = candidate;
                    }
                } else {
                    secondDistance = nearestDistance;
                    secondNearest = nearest;
                    nearestDistance = distance;
                    nearest = candidate;
                    sameRowFound |= sameRow;
                }
            }
        }
        // When the nearest one is already the current target, the second nearest is picked, so
        // repeated searches move on to another candidate.
        if (actor[3] == nearest && secondNearest != null) {
            nearest = secondNearest;
        }
        if (nearest != null) {
            GameRules.markTarget(nearest);
        }
        return nearest;
    }

    private static boolean isNear(Object[] actor, Object[] target) {
        int[] state = (int[])actor[0];
        int[] targetState = (int[])target[0];
        int dx = targetState[5] - state[5];
        int dy = targetState[6] - state[6];
        int[] targetFrameData = GameCanvas.getFrameData(target);
        int reach = targetFrameData[8];
        // Both sides are scaled by 1024 before comparing, so differences inside the dropped bits
        // are ignored.
        if ((int)((long)dx * (long)dx + (long)dy * (long)dy >> 10) > (int)((long)reach * (long)reach >> 10)) return false;
        // A target above the actor (negative dy) always passes the vertical check. Only a downward
        // offset of 2048 or more fails it.
        if (dy < 0) {
            dy = 0;
        }
        if (dy >= 2048) return false;
        return true;
    }

    private static boolean isOutOfRange(Object[] actor, Object[] target) {
        int[] state = (int[])actor[0];
        int[] targetState = (int[])target[0];
        // Mode 0 uses on-screen visibility. Every other mode uses a box from
        // frameTable[1][0][60..61] whose edges count as in range.
        if (state[33] != 0) {
            int[] limits = GameCanvas.frameTable[1][0];
            int rangeX = limits[60];
            int rangeY = limits[61];
            int dx = state[5] - targetState[5];
            int dy = state[6] - targetState[6];
            if (dx > rangeX) return true;
            if (dx < -rangeX) return true;
            if (dy > rangeY) return true;
            if (dy < -rangeY) return true;
            return false;
        }
        if (GameCanvas.isOnScreen(target)) return false;
        return true;
    }

    private static boolean canUseAbility(Object[] actor, int ability) {
        int[] state = (int[])actor[0];
        int mode = state[33];
        int action = state[34];
        if (action == 18) {
            return false;
        }
        boolean grounded = (state[7] & 0x20) != 0;
        boolean allowed = true;
        if (ability == 2048 || ability == 4096) {
            if (action == 3 || action == 2) {
                allowed = false;
            }
        }
        Object[] target = (Object[])actor[3];
        if (ability == 2) {
            if (!grounded) {
                allowed = false;
            }
            if (action == 3 || action == 2) {
                allowed = false;
            }
        } else if (ability == 16) {
            allowed = grounded;
        } else if (ability == 1) {
            if (mode == 4 && !grounded) {
                allowed = false;
            } else if (state[3] != 0) {
                allowed = false;
            } else if (action == 3 || action == 2 || action == 17 || action == 14) {
                allowed = false;
            }
        } else if (ability == 256 || ability == 512) {
            allowed = grounded;
        } else if (ability == 4) {
            if (!grounded || mode != 2 || target == null) {
                allowed = false;
            }
        } else if (ability == 8) {
            if (action == 15 || action == 19) {
                allowed = false;
            }
        } else if (ability == 8192 && action != 15) {
            allowed = false;
        }
        // The ability must pass the state checks above and also have its bit set in the state[35]
        // mask. initActor sets the mask to -1, which enables every bit.
        if (allowed && (state[35] & ability) != 0) return true;
        return false;
    }

    private static boolean tryAcquireTarget(Object[] actor) {
        int[] state = (int[])actor[0];
        if (state[41] > 0) return false;
        // Requires all three bits 0x1000, 0x2000 and 0x4000 (28672 = 0x7000).
        if ((state[7] & 0x7000) != 28672) {
            return false;
        }
        int kind = 0;
        if (state[47] > 0) {
            kind = 2;
        } else {
            // Each acquisition without state[47] costs 20480 from state[45]. Once it goes
            // negative, bit 0x2000 is cleared, which blocks the next attempt.
            state[45] = state[45] - 20480;
        }
        if (state[45] < 0) {
            state[7] = state[7] & 0xFFFFDFFF;
        }
        Object[] spawned = GameCanvas.spawnObject(actor, kind, 0, 0, true, false);
        if (spawned == null) {
            return false;
        }
        // The spawned object's frameData[8] becomes the wait in state[41]. No new acquisition
        // happens while state[41] is positive.
        state[41] = GameCanvas.getFrameData(spawned)[8];
        return true;
    }

    private static boolean canMoveToTile(Object[] actor) {
        int[] state = (int[])actor[0];
        int tableIndex = 0;
        if (GameCanvas.canUseAbility(actor, 16)) {
            tableIndex = 1;
        }
        // Table 1 is used when ability 16 is allowed, that is, when the actor is grounded and the
        // bit is set.
        int[] tiles = GameCanvas.frameTablesAlt[1][tableIndex];
        if (GameCanvas.collidesWithTile(tiles, state[5], state[6])) return false;
        return true;
    }

    private static void requestAction(Object[] actor, int mode) {
        if (GameCanvas.canMoveToTile(actor)) {
            int[] state = (int[])actor[0];
            if (mode == 5) {
                state[48] = state[33];
            }
            GameCanvas.setMode(actor, mode, 5);
        } else {
            GameRules.signalBlocked(400);
        }
    }

    private static void setPendingAction(Object[] actor, int value) {
        int[] state = (int[])actor[0];
        int slot = 3;
        // In mode 4 with a free tile, the value goes to state[49] after a switch to mode 6.
        // Otherwise it goes to state[3].
        if (state[33] == 4 && GameCanvas.canMoveToTile(actor)) {
            GameCanvas.requestAction(actor, 6);
            slot = 49;
        }
        state[slot] = value;
    }

    private static void initFromTemplate(Object[] actor, int templateIndex, boolean alternate) {
        int[] template = GameCanvas.frameTable[0][templateIndex];
        // Type is templateIndex + 92, or templateIndex + 72 for the alternate form.
        int type = templateIndex + 92;
        if (alternate) {
            type -= 20;
        }
        GameCanvas.setActorType(actor, type);
        int[] state = (int[])actor[0];
        // At least 1, so the object is not skipped by the state[2] != 0 test in findNearestActor
        // and is not expired at once by updateTimers.
        state[2] = template[14];
        if (state[2] < 1) {
            state[2] = 1;
        }
        GameCanvas.startAction(actor, 0);
    }

    private static void computeVelocity(Object[] actor, Object[] projectile) {
        int[] state = (int[])actor[0];
        int[] projectileState = (int[])projectile[0];
        for (int i = 0; i < 9; ++i) {
            projectileState[i] = 0;
        }
        // The first nine entries are reset before index 8 is set to 1000.
        projectileState[8] = 1000;
        state[7] = state[7] | 0x100;
        GameCanvas.buildSpriteParts(actor, projectile);
        if (projectileState[6] != 6) {
            projectileState[6] = 3;
        }
        long velX = state[18];
        long velY = state[19];
        int[] frameData = GameCanvas.getFrameData(actor);
        projectileState[3] = frameData[7];
        projectileState[4] = (int)(velX * (long)frameData[9] >> 10);
        projectileState[5] = (int)(velY * (long)frameData[10] >> 10);
        // keep at least a unit step in the direction of motion
        if (projectileState[4] == 0) {
            if (velX < 0L) {
                projectileState[4] = -1;
            } else if (velX > 0L) {
                projectileState[4] = 1;
            }
        }
        if (projectileState[5] != 0) return;
        if (velY < 0L) {
            projectileState[5] = -1;
            return;
        }
        if (velY <= 0L) return;
        projectileState[5] = 1;
    }

    private static void spawnProjectile(Object[] actor, boolean forward) {
        int[] state = (int[])actor[0];
        int[] frameData = GameCanvas.getFrameData(actor);
        if (frameData[14] != 0) return;
        int animState = ((int[][])actor[1])[2][2];
        if (animState != 0) return;
        if (forward && animState != 2) {
            GameCanvas.startAction(actor, 2);
        } else if (!forward && animState != 1) {
            GameCanvas.startAction(actor, 1);
        }
        int templateIndex = frameData[13];
        if (templateIndex <= -1) return;
        // frameTimers[2] is the count of used slots in actorGroups[2]. findNearestActor reads
        // frameTimers[1] the same way for group 1.
        Object[] projectile = GameCanvas.actorGroups[2][GameCanvas.frameTimers[2]++];
        int[] projectileState = (int[])projectile[0];
        GameCanvas.initFromTemplate(projectile, templateIndex, false);
        projectileState[5] = state[5];
        projectileState[6] = state[6];
    }

    private static void updateTimers(Object[] actor, int delta) {
        int[] state = (int[])actor[0];
        int animState = ((int[][])actor[1])[2][2];
        if (animState == 0) {
            GameCanvas.updatePhysics(actor, delta);
        }
        if (GameCanvas.isOutOfRange(GameCanvas.actorGroups[0][0], actor)) {
            // state[1] = 1 excludes the actor from the target search.
            state[1] = 1;
        }
        GameCanvas.updateFrame(actor, delta);
        if (animState != 0 && (state[7] & 0x10) != 0) {
            state[1] = 1;
        }
        int[] frameData = GameCanvas.getFrameData(actor);
        if (animState == 0 && frameData[14] != 0) {
            // Counts state[2] down by delta. Once it drops below 1, action 1 starts.
            state[2] = state[2] - delta;
            if (state[2] < 1) {
                GameCanvas.startAction(actor, 1);
            }
        }
    }

    private static void loadActorTemplate(Object[][] templates, int index, DataInputStream dataInputStream) throws IOException {
        Object[] template = templates[index] = new Object[2];
        int[] values = new int[17];
        template[0] = values;
        // The count is a signed byte, so only 0 to 127 parts can be read.
        byte partCount = dataInputStream.readByte();
        byte[][] parts = new byte[partCount][];
        template[1] = parts;
        for (int i = 0; i < partCount; i++) {
            GameCanvas.readByteArray(parts, i, dataInputStream);
        }
        // the first 13 values are bytes, the rest fixed-point ints
        for (int i = 0; i < 17; i++) {
            // The shift drops four fractional bits. Example: 0x50 becomes 5.
            values[i] = i < 13 ? dataInputStream.readByte() : dataInputStream.readInt() >> 4;
        }
    }

    private static void initActor(Object[] actor, int templateIndex, int action) {
        GameCanvas.setActorType(actor, templateIndex + 22);
        int[] state = (int[])actor[0];
        state[35] = -1;
        state[32] = 0;
        state[3] = 0;
        // Integer.MAX_VALUE matches no mode, so any later mode comparison sees a difference.
        state[33] = Integer.MAX_VALUE;
        state[36] = 0;
        state[38] = 11;
        state[39] = 0;
        state[34] = action;
        if (GameCanvas.frameTable[2][templateIndex][20] == 1) {
            state[7] = state[7] | 0x80;
        }
        GameCanvas.startAction(actor, 0);
        GameCanvas.setAnimation(actor, 0);
        GameCanvas.tickIdle(actor);
    }

    static {
        frameTable = new int[6][][];
        frameTablesAlt = new int[6][][];
        posBufferB = new int[4];
        dirty = false;
        frameTimers = new int[8];
        actorGroups = new Object[8][][];
        slotCounts = new int[8];
        slotEnabled = new boolean[6];
        layerX = new int[4];
        boxA = new int[4];
        boxC = new int[4];
        boxD = new int[4];
        frameRate = 60;
        actionFlags = new boolean[30];
    }
}
