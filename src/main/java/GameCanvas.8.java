import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

/**
 * Game canvas; holds the actor and map state and runs the actor AI
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Whether game loop is currently running
	 */
	public static boolean running;

	public static final int[] frameTimers = new int[8];

	/**
	 * Actor groups; actorGroups[0][0] is the player
	 */
	public static Object[][][] actorGroups = new Object[8][][];

	public static int frameDelay = 60;

	/**
	 * Per-level data; entry 13 selects the tile layer
	 */
	public static int[][] collisionMap;

	/**
	 * Checks the tiles along the actor's side for a gap or an obstacle
	 * 
	 * @param localHandling
	 *            Actor
	 * @param status
	 *            Direction flag (bit 0x4)
	 * @param row
	 *            Distance to check
	 * @return true if a gap or obstacle was found
	 */
	private static boolean hasObstacleAlongSide(Object[] localHandling, int status, int row) {
		// Define local handling
		int[] lh = (int[]) (int[]) localHandling[0];

		// Get frame dimensions
		int[] frameData = getAnimTable(localHandling);

		// Determine x to check on
		int x = lh[5] + (frameData[2] >> 1);
		int y = lh[6];
		int increment = 1024;

		if ((status & 0x4) != 0) {
			x = lh[5] - row;
			increment = -1024;
		}

		// Calculate cell x-values
		int cA = x >> 10, cB = (x + row - (frameData[2] >> 1)) >> 10;
		if (cA < 0)
			cA = 0;
		if (cB >= mapWidth)
			cB = mapWidth - 1;

		// Check row under y
		int r = (y + 1) >> 10;
		if (r < 0 || r >= mapHeight)
			return false;

		// Check cells
		int lx = lh[5];
		// Entry 13 of the current level's row selects which tile layer is checked.
		byte[][] walls = tileData[collisionMap[currentLevel2][13]];
		for (int c = cA; c <= cB; c++) {
			// A lookup value of 0 for the tile counts as a gap. Either a gap or a tile collision
			// ends the scan.
			if (byteBuffer[walls[r][c]] == 0 || collidesWithTile(frameData, lx, y)) {
				// Pitfall or obstacle detected
				return true;
			}
			lx += increment;
		}
		return false;
	}

	/**
	 * Runs one AI state entry for an actor, updating its velocities, flags
	 * and transitions
	 */
	private static void runAiState(int[] aiState, Object[] intelligence) {
		// Define local handling
		int[] lh = (int[]) (int[]) intelligence[0];

		// Check player's position
		Object[] player = actorGroups[0][0];
		int[] blackboard = (int[]) (int[]) player[0];

		// Get movement speed
		boolean right = (lh[7] & 0x4) != 0;
		int[] frameData = getFrameData(intelligence);
		int speed = frameData[0];

		switch (aiState[0]) {
		case 0: // Walk
			lh[22] = lh[18] = 0;

			// Check for custom direction
			byte dir = 1;
			if ((lh[7] & 0x4) != 0)
				dir = -1;

			// Walk
			startTransition(intelligence, aiState, 9, aiState[5], aiState[7], aiState[1] * dir, aiState[2], aiState[8]);

			// Optionally face the player
			if (aiState[6] != 0) {
				if (blackboard[5] < lh[5])
					setFacing(intelligence, 4);
				else
					setFacing(intelligence, 0);
			}

			if (aiState[3] != 0 || aiState[4] != 0) {
				lh[27] = aiState[4];
				lh[26] = aiState[3] * dir;
			}
			break;
		case 1: // Roam
			boolean turnAround = false;
			if ((lh[7] & 0x20) != 0) {
				if (lh[20] != 0 && lh[18] == 0)
					turnAround = true;

				// Check for walls on both sides
				final boolean goUp = hasObstacleAlongSide(intelligence, (~lh[7]) & 0x4, 1024 + aiState[1])
						&& hasObstacleAlongSide(intelligence, lh[7] & 0x4, 1024 + aiState[1]);

				if (goUp) {
					// Blocked on both sides: stop
					lh[22] = lh[18] = 0;
					return;
				} else if (hasObstacleAlongSide(intelligence, lh[7] & 0x4, aiState[1]))
					turnAround = true;

				// Kick off a turn-around action if there was a detection
				if (turnAround) {
					// Turning around restores the saved values in lh[16], lh[17], lh[21] and
					// lh[25], which undoes this update's step into the gap or wall.
					lh[5] = lh[16];
					lh[6] = lh[17];
					lh[19] = lh[21];
					lh[23] = lh[25];
					setFacing(intelligence, (~lh[7]) & 0x4);
					lh[22] = 0;
					lh[7] &= ~0x4;
					// Assignment, not comparison: this flips right and then sets bit 0x4 to match
					// the new value.
					if (right = !right)
						lh[7] |= 0x4;
				}
				// With bit 0x4 set the velocity is negative. lh[22] is always four times lh[18];
				// for example, speed 256 gives 1024.
				lh[18] = speed;
				if (right)
					lh[18] = -speed;
				lh[22] = lh[18] << 2;
			}
			break;
		case 2: // Hunt
			// Aim beside the player's x position
			int targetX = blackboard[5];

			int col = lh[8];
			int diff = targetX - lh[5];

			// The target sits aiState[1] short of the player, on the side the actor comes from.
			// Example: player 10240, actor 5120, aiState[1] 1024 gives target 9216.
			if (diff < 0)
				targetX = targetX + aiState[1];
			else if (diff > 0)
				targetX = targetX - aiState[1];
			diff = targetX - lh[5];

			// Stop when blocked or close enough to the target
			if ((col & 0x20) != 0
					&& hasObstacleAlongSide(intelligence, lh[7] & 0x4, 3072) || diff < 512 && -diff < 512) {
				lh[22] = lh[18] = 0;
				return;
			}

			// Move
			if (diff < 0) {
				lh[18] = -speed;
				setFacing(intelligence, 4);
			} else if (diff > 0) {
				lh[18] = speed;
				setFacing(intelligence, 0);
			}
			lh[22] = lh[18] << 2;
			break;
		case 3: // Toggle flag
			switch (aiState[1]) {
			case 0:
				// Only values 0 to 2 of aiState[1] do anything. Other values leave the actor
				// unchanged.
				lh[1] = 1;
				break;
			case 1: // Set
				lh[7] |= 0x400;
				break;
			case 2: // Clear
				lh[7] &= ~0x400;
				break;
			}

			break;
		case 4: // Signal
			if (aiState[5] != 0) { // Face the player
				int f_dist = blackboard[5] - lh[5];
				if (f_dist > 0)
					setFacing(intelligence, 0);
				else if (f_dist < 0)
					setFacing(intelligence, 4);
			}
			beginAction(intelligence, aiState[1], aiState[2], 0, 0, true, false);
			break;
		case 5: // Sequence driven by aiState[9]
			lh[18] = lh[22] = lh[19] = lh[23] = 0;
			// aiState[10] counts updates only while bit 0x10 is set. Steps 3 to 6 wait on this
			// count, so they stall while the bit is clear.
			int aux = aiState[10];
			if ((lh[7] & 0x10) != 0)
				aiState[10] = ++aux;
			int[] frameDataDiff = getAnimTable(intelligence);
			switch (aiState[9]) {
			case 0: // Set flags and start action 27
				lh[7] |= 0x12c0;
				eventScript[1] = 27;
				startTransition(intelligence, eventScript, 0, 0, 0, 0, 0, 0);
				setFacing(intelligence, 0);
				aiState[10] = 0;
				aiState[9] += 1;
				break;
			case 1: // Move left until off screen
				lh[26] = -22400;
				lh[27] = 0;
				if (!isOnScreen(intelligence)) {
					eventScript[1] = 40;
					startTransition(intelligence, eventScript, 0, 0, 0, 0, 0, 0);
					// Restarts two widths left of the map, one unit above the top of the bottom
					// row.
					lh[5] = -(frameDataDiff[2] << 1);
					lh[6] = (mapHeight - 1) << 10;
					lh[6]--;
					aiState[10] = 0;
					aiState[9] += 1;
					lh[7] &= ~0x200;
				}
				break;
			case 2: // Walk until encountering target x-location
			{
				int walk_txt = clampPosition(0, intelligence);
				lh[26] = 16000;
				lh[27] = 0;
				if (lh[5] >= walk_txt) {
					lh[18] = lh[22] = lh[19] = lh[23] = lh[26] = lh[27] = 0;
					lh[5] = walk_txt;
					aiState[10] = 0;
					aiState[9] += 1;
				}
				break;
			}
			case 3:
				if (aux > 2) {
					eventScript[1] = 31;
					startTransition(intelligence, eventScript, 0, aiState[6], 750, aiState[7], aiState[8], 1000);
					aiState[10] = 0;
					aiState[9] += 1;
				}
				break;
			case 4:
				if (aux > 0) {
					eventScript[1] = 30;
					startTransition(intelligence, eventScript, 0, aiState[6], 750, aiState[7], aiState[8], 1000);
					aiState[10] = 0;
					aiState[9] += 1;
				}
				break;
			case 5:
				if (aux > 4) {
					eventScript[1] = 32;
					startTransition(intelligence, eventScript, 0, aiState[6], 750, aiState[7], aiState[8], 1000);
					aiState[10] = 0;
					aiState[9] += 1;
				}
				break;
			case 6:
				if (aux > 1) {
					eventScript[1] = 33;
					startTransition(intelligence, eventScript, 0, aiState[3], 750, aiState[4], aiState[5], 1000);
					aiState[10] = 0;
					aiState[9] += 1;
				}
				break;
			case 7: // Move right to the target
			{
				// aiState[11] counts arrivals on both sides. Once it exceeds aiState[1], the
				// sequence moves to step 9.
				int walk_txt = clampPosition(3, intelligence);
				lh[26] = aiState[4] + 5120;
				if (lh[5] >= walk_txt) {
					(aiState[11])++;
					setFacing(intelligence, 4);
					aiState[10] = 0;
					aiState[9] += 1;
				}
				if (aiState[11] > aiState[1]) {
					eventScript[1] = 26;
					startTransition(intelligence, eventScript, 0, 0, 0, 0, 0, 0);
					aiState[9] = 9;
					break;
				}
				break;
			}
			case 8: // Move left to the target
			{
				int walk_txt = clampPosition(2, intelligence);
				lh[26] = -(aiState[4] + 5120);
				if (lh[5] <= walk_txt) {
					(aiState[11])++;
					setFacing(intelligence, 0);
					// Returns to step 7 directly, without clearing the aiState[10] counter.
					aiState[9] = 7;
				}
				if (aiState[11] > aiState[1]) {
					eventScript[1] = 26;
					startTransition(intelligence, eventScript, 0, 0, 0, 0, 0, 0);
					aiState[9] = 9;
					lh[7] |= 0x200;
					break;
				}
				break;
			}
			case 9: // Retreat to previous location
				int walk_txt = clampPosition(6, intelligence);
				// Clamps the target so the actor stays one tile away from each map edge. Example:
				// mapWidth 20 and width 1024 give a range of 1537..18943.
				int offset = (getAnimTable(intelligence)[2] + 1) >> 1;
				if (walk_txt < (1025 + offset))
					walk_txt = 1025 + offset;
				if (walk_txt > (((mapWidth - 1) << 10) - 1 - offset))
					walk_txt = ((mapWidth - 1) << 10) - 1 - offset;
				if ((lh[7] & 0x4) == 0) {
					lh[26] = 19200;
					// Snapping an overshoot to the target lets the equality check below end the
					// step.
					if (lh[5] > walk_txt)
						lh[5] = walk_txt;
				} else {
					lh[26] = -19200;
					if (lh[5] < walk_txt)
						lh[5] = walk_txt;
				}
				if (lh[5] == walk_txt) {
					lh[27] = 0;
					lh[26] = 0;
					aiState[11] = 0;
					aiState[10] = 0;
					aiState[9] = 0;
					// Clears the flags set in step 0 and resets all step counters, so the list can
					// restart from step 0.
					lh[7] &= ~0x12c0;
					lh[27] = 0;
					lh[26] = 0;
					dispatchEvent(intelligence, 2, null, 0);
				}
				break;
			}
			break;
		case 7: // Sequence driven by aiState[6]
			frameDataDiff = getAnimTable(intelligence);
			lh[18] = lh[22] = lh[19] = lh[23] = 0;
			switch (aiState[6]) {
			case 0: // Set flags, face and start the first action
				lh[7] |= 0xd0;
				setFacing(intelligence, aiState[1]);
				eventScript[1] = aiState[3];
				startTransition(intelligence, eventScript, 0, 0, 0, 0, 0, 0);
				aiState[6] += 1;
				break;
			case 1: // Move off the map edge, then reappear at the destination lane
			{
				int jumpX = 0;
				if (aiState[1] != 0) {
					// The actor must be fully one tile plus its width past the edge before it
					// jumps.
					int edgeX = -(1024 + frameDataDiff[2]);
					lh[26] = -22400;
					if (lh[5] <= edgeX)
						jumpX = 1;
				} else {
					int edgeX = ((mapWidth << 10) - (-(1024 + frameDataDiff[2])));
					lh[26] = 22400;
					if (lh[5] >= edgeX)
						jumpX = 1;
				}
				lh[27] = 0;
				if (jumpX != 0) {
					setFacing(intelligence, (~aiState[1]) & 0x4);
					eventScript[1] = aiState[4];
					startTransition(intelligence, eventScript, 0, 0, 0, 0, 0, 0);
					if (aiState[1] != 0) {
						// Reappears just outside the opposite edge of the map. aiState[2] picks
						// the bottom row or the top row.
						lh[5] = -frameDataDiff[2];
					} else {
						lh[5] = (mapWidth << 10) + frameDataDiff[2];
					}
					if (aiState[2] != 0) {
						lh[6] = ((mapHeight - 1) << 10) - 1;
					} else {
						lh[6] = 1024 + frameDataDiff[3];
					}
					aiState[6] += 1;
					break;
				}
				break;
			}
			case 2: // Move next to the player or to the map edge
			{
				int[] otherAnim = getAnimTable(player);
				// + binds tighter than >>, so this is half the sum of both widths. Example: (1024
				// + 2048) >> 1 = 1536.
				int halfWidths = frameDataDiff[2] + otherAnim[2] >> 1;
				boolean jumpX = false;
				int tX;
				if (aiState[1] != 0) {
					if (aiState[5] != 0)
						tX = blackboard[5] - halfWidths;
					else
						tX = 1024 + (frameDataDiff[2] << 1);
					lh[26] = 16000;
					if (lh[5] >= tX)
						jumpX = true;
				} else {
					int addX;
					if (aiState[5] != 0) {
						addX = blackboard[5];
						addX += halfWidths;
					} else {
						addX = ((mapWidth - 1) << 10);
						addX += frameDataDiff[2];
					}
					tX = addX;
					lh[26] = -16000;
					if (lh[5] <= tX)
						jumpX = true;
				}
				lh[27] = 0;
				if (jumpX) {
					lh[26] = 0;
					lh[5] = tX;
					aiState[6] += 1;
				}
				break;
			}
			case 3: // Finish the sequence
				aiState[6] = 0;
				// 0x10d0 covers the 0xd0 set in step 0 and the 0x1000 that a list reset sets.
				lh[7] &= ~0x10d0;
				lh[27] = 0;
				lh[26] = 0;
				dispatchEvent(intelligence, 2, null, 0);
				break;
			}
			break;
		case 8: // Sequence driven by aiState[4]
			boolean walk = false;
			lh[18] = lh[22] = lh[19] = lh[23] = 0;
			if ((lh[7] & 0x10) != 0)
				aiState[5]++;
			switch (aiState[4]) {
			case 0: // Set flags and start action 24
				lh[7] |= 0x12d0;
				setFacing(intelligence, 0);
				eventScript[1] = 24;
				startTransition(intelligence, eventScript, 0, 0, 0, 0, 0, 0);
				aiState[4] += 1;
				aiState[5] = 0;
				break;
			case 1: // Move left until off screen
				lh[26] = -22400;
				lh[27] = 0;
				if (!isOnScreen(intelligence)) {
					eventScript[1] = 32;
					startTransition(intelligence, eventScript, 0, 0, 0, 0, 0, 0);
					lh[5] = clampPosition(2, intelligence);
					lh[6] = clampPosition(4, intelligence);
					aiState[4] += 1;
					aiState[5] = 0;
				}
				break;
			case 2: // Walk to right
			case 4:
			case 6:
				setFacing(intelligence, 0);
				// Rightward steps 2, 4 and 6 head for points 6, 5 and 3. Leftward steps 7, 9 and
				// 11 head for 6, 5 and 2. Odd steps between them attack.
				int target = 6;
				if (aiState[4] == 4)
					target = 5;
				else if (aiState[4] == 6)
					target = 3;
				int walk_txt = clampPosition(target, intelligence);
				lh[26] = 16000;
				lh[27] = 0;
				if (lh[5] >= walk_txt) {
					walk = true;
				}
				if (walk) {
					if (aiState[4] == 6) {
						aiState[6] += 1;
						// aiState[6] counts passes made at steps 6 and 11. The count is already 1
						// at the first comparison, so aiState[1] must be at least 1 for the
						// pattern to end.
						if (aiState[6] == aiState[1]) {
							aiState[4] = 12;
							break;
						}
						aiState[4] += 1;
						aiState[5] = 0;
					} else {
						aiState[4] += 1;
						aiState[5] = 0;
						break;
					}
				}
				break;
			case 3: // Attack
			case 5:
			case 8:
			case 10:
				// The step advances at once, without waiting for the action to finish.
				beginAction(intelligence, -1, aiState[3], 0, -1024, false, true);
				aiState[4] += 1;
				aiState[5] = 0;
				break;
			case 7: // Walk to left
			case 9:
			case 11:
				setFacing(intelligence, 4);
				target = 6;
				if (aiState[4] == 9)
					target = 5;
				else if (aiState[4] == 11)
					target = 2;
				walk_txt = clampPosition(target, intelligence);
				lh[26] = -16000;
				lh[27] = 0;
				if (lh[5] <= walk_txt) {
					walk = true;
				}
				if (walk) {
					if (aiState[4] == 11) {
						aiState[6] += 1;
						if (aiState[6] == aiState[1]) {
							aiState[4] = 12;
							break;
						}
						aiState[4] = 2;
					} else {
						aiState[4] += 1;
						aiState[5] = 0;
						break;
					}
				}
				break;
			case 12: // Leave screen
				setFacing(intelligence, (~lh[7]) & 0x4);
				lh[6] = ((mapHeight - 1) << 10);
				lh[6] -= 1;
				eventScript[1] = 24;
				startTransition(intelligence, eventScript, 0, 0, 0, 0, 0, 0);
				aiState[4] += 1;
				aiState[5] = 0;
				// Falls through to the exit check
			case 13:
				// Wait to exit screen
				int tX = clampPosition(6, intelligence);
				if ((lh[7] & 0x4) == 0) {
					lh[26] = 22400;
					if (lh[5] > tX)
						lh[5] = tX;
				} else {
					lh[26] = -22400;
					if (lh[5] < tX)
						lh[5] = tX;
				}
				if (lh[5] == tX) {
					aiState[6] = 0;
					aiState[5] = 0;
					aiState[4] = 0;
					lh[7] &= ~0x12c0;
					lh[27] = 0;
					lh[26] = 0;
					dispatchEvent(intelligence, 2, null, 0);
				}
				break;
			}
			break;
		}
	}

	/**
	 * Reads one entry of the given table from the stream
	 */
	private static void readVehicle(Object[][] vehicle, int i, DataInputStream stream) throws IOException {
		vehicle[i] = new Object[5];
		Object[] intelligence = vehicle[i];

		// Read the two header bytes
		intelligence[0] = new byte[2];
		byte[] lData = (byte[]) (byte[]) intelligence[0];
		// Byte 0 is the parent group index. A negative value means no parent, as processObjectList
		// and findTriggerValue read it.
		lData[0] = (byte) stream.readByte();
		lData[1] = (byte) stream.readByte();

		// Initialize pointers to null in case the arrays aren't present
		intelligence[4] = null;
		intelligence[3] = null;
		intelligence[2] = null;
		intelligence[1] = null;

		// Read the three state lists
		int count = 0;
		for (int i2 = 1; i2 < 4; i2++) {
			// Counts are signed bytes, so each list holds at most 127 entries. Zero or a negative
			// count leaves the slot null.
			if ((count = (int) stream.readByte()) > 0) {
				intelligence[i2] = new int[count][];
				int[][] curArr = (int[][]) (int[][]) intelligence[i2];
				for (int i3 = 0; i3 < count; i3++)
					readTile(curArr, i3, stream);
			} else
				intelligence[i2] = null;
		}

		// Read the trigger list
		if ((count = (int) stream.readByte()) > 0) {
			intelligence[4] = new int[count][];
			int[][] curArr = (int[][]) (int[][]) intelligence[4];
			for (int i3 = 0; i3 < count; i3++)
				GameRules.readTrigger(curArr, i3, stream);
		}
	}

	/**
	 * Runs or resets one state list of a group for an actor, after running
	 * list 3 of its parent group
	 * 
	 * @param groupID
	 *            ID of group the object belongs to
	 * @param actorField
	 *            All group entries
	 * @param intelligenceField
	 *            Actor the states apply to
	 * @param localHandlingIndex
	 *            Index of the state list in the group entry
	 * @param disable
	 *            Reset the states instead of running them
	 */
	private static void processObjectList(int groupID, Object[][] actorField, Object[] intelligenceField,
			int localHandlingIndex, boolean disable) {
		Object[] gsubList = actorField[groupID];
		byte[] lh = null;

		// Run the parent group's list first
		if (!disable) {
			// The parent chain is followed recursively, always running list 3 of each parent, root
			// first. A cycle in parent indices would never end.
			if ((lh = (byte[]) (byte[]) gsubList[0])[0] > -1)
				processObjectList((int) lh[0], actorField, intelligenceField, 3, false);
		}

		// Read the state list
		int[][] pointer = (int[][]) (int[][]) gsubList[localHandlingIndex];
		if (pointer == null)
			return;

		// Update each state of the list
		int pLength = pointer.length;
		for (int i = 0; i < pLength; i++) {
			// A reset only touches sequence states of types 5, 7 and 8. Each reset also sets bit
			// 0x1000 on the actor. Other types are skipped.
			if (disable) {
				int[] intel = pointer[i];
				int[] lhNew = (int[]) (int[]) intelligenceField[0];
				switch (intel[0]) {
				case 7:
					intel[6] = 0;
					break;
				case 5:
					intel[9] = 0;
					intel[11] = 0;
					intel[10] = 0;
					break;
				case 8:
					intel[4] = 0;
					intel[5] = 0;
					intel[6] = 0;
					break;
				default:
					continue;
				}
				lhNew[7] |= 0x1000;
			} else
				runAiState(pointer[i], intelligenceField);
		}
	}

	/**
	 * Runs state list 1 of a group, then resets the sequence states of list 3
	 * 
	 * @param groupID
	 *            Group ID
	 * @param actorField
	 *            All group entries
	 * @param intelligenceField
	 *            Actor the states apply to
	 */
	private static void updateObjects(int groupID, Object[][] actorField, Object[] intelligenceField) {
		// Order matters: list 1 runs before the list 3 sequences are reset in the same call.
		processObjectList(groupID, actorField, intelligenceField, 1, false);
		processObjectList(groupID, actorField, intelligenceField, 3, true);
	}

	/**
	 * Runs state list 2 of a group
	 * 
	 * @param groupID
	 *            Group ID
	 * @param actorField
	 *            All group entries
	 * @param intelligenceField
	 *            Actor the states apply to
	 */
	private static void updatePhaseTwo(int groupID, Object[][] actorField, Object[] intelligenceField) {
		processObjectList(groupID, actorField, intelligenceField, 2, false);
	}

	/**
	 * Runs state list 3 of a group
	 * 
	 * @param groupID
	 *            Group ID
	 * @param actorField
	 *            All group entries
	 * @param intelligenceField
	 *            Actor the states apply to
	 */
	private static void updatePhaseThree(int groupID, Object[][] actorField, Object[] intelligenceField) {
		processObjectList(groupID, actorField, intelligenceField, 3, false);
	}

	/**
	 * Looks up the value of the first matching trigger in a group or its
	 * parents
	 * 
	 * @param groupID
	 *            Group ID
	 * @param actorField
	 *            All group entries
	 * @param intelligenceField
	 *            Actor the triggers are checked against
	 * @param behavior
	 *            Trigger kind; kinds 3 and 4 fall back to kind 5
	 * @return int Trigger value if found, else -1
	 */
	private static int findTriggerValue(int groupID, Object[][] actorField, Object[] intelligenceField, int behavior) {
		int[][] baloons;
		if ((baloons = (int[][]) (int[][]) actorField[groupID][4]) != null) {
			int len = baloons.length;
			// A group's own triggers take precedence over its parents'. The first match wins.
			for (int i = 0; i < len; i++) {
				if (GameRules.isTriggered(baloons[i], intelligenceField, behavior))
					return baloons[i][1];
			}
		}

		byte[] lh;
		int f_dist = -1;
		if ((f_dist = (lh = (byte[]) (byte[]) actorField[groupID][0])[0]) > -1)
			return findTriggerValue((int) f_dist, actorField, intelligenceField, behavior);
		else if (behavior == 4 || behavior == 3) {
			return findTriggerValue(groupID, actorField, intelligenceField, 5);
		}
		return -1;
	}

	public static boolean[] actionFlags = new boolean[30];

	/**
	 * Tile layers, indexed by row and column
	 */
	public static byte[][][] tileData;

	/**
	 * Map size in tiles
	 */
	public static int mapHeight, mapWidth;

	/**
	 * Current level
	 */
	public static int currentLevel2 = 0;

	public static byte direction;

	/**
	 * Lookup by tile value used by the ground check
	 */
	public static byte[] byteBuffer;

	/**
	 * Reusable argument array for startTransition; slot 1 holds the action
	 */
	public static int[] eventScript = { 1, 0 };
}
