import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	public static boolean running;
	public static Object[][] loadedSprites;
	public static int[] counters = new int[4];
	public static final int[] slotCounts = new int[8];
	public static Object[][][] actorGroups = new Object[8][][];
	public static final int[] frameTimers = new int[8];
	public static boolean dirty1 = false;
	public static int actionState;
	public static int[] scratchBoxA = new int[4];
	public static int[] scratchBoxB = new int[4];
	public static Object[] templateActor = {new int[89], null};
	public static int[] scratchBoxC = new int[4];
	public static int actorCount;
	public static int[][] collisionMap;
	public static boolean[] actionFlags = new boolean[30];
	public static int cameraX;
	public static byte[][][] tileData;
	public static int layerCount;
	public static int mapHeight;
	public static int mapWidth;
	public static boolean levelLoaded = false;
	public static int currentLevel = 0;
	public static int playerX;
	public static int playerY;
	public static int focusX;
	public static int focusY;
	public static int scrollToX;
	public static int scrollToY;
	public static int boundsLeft;
	public static int boundsTop;
	public static int boundsRight;
	public static int boundsBottom;
	public static GameRules[] actorList;
	public static byte[] levelBytes;
	public static byte[] byteBuffer;
	public static byte[] scriptBytes;
	public static byte[] imageBytes;

	private static boolean moveSprite(Object[] actor, Object[] entry) {
		boolean done = false;
		int[] state = (int[])actor[0];
		int targetType = ((int[])entry[0])[6];
		if (state[41] < 0 || targetType == 7) return true;
		int group = state[15] - 22;
		int flags = state[7];
		boolean woman = (flags & 4) != 0;
		boolean aggressive = (flags & 32) != 0;
		boolean targetLeft = ((int[])((Object[])entry[1])[0])[5] < state[5];
		Object[][] abilities = ((Object[][])((Object[])loadedSprites[group])[1]);
		Object[] ability = abilities[state[41]];
		int[] parts = (int[])ability[0];
		byte[][] actions = (byte[][])ability[1];
		int counter = state[39];
		int action;
		if ((action = state[40]) >= 0 && targetType != 7) {
			state[36] = 2;
			state[42] = 1500;
			int step;
			if (targetType == 6) {
				state[37] = step = 0;
			} else {
				if (counter == 0) {
					// A passive actor takes parts[2]. An aggressive one takes parts[0] when the
					// target's side matches its facing bit, otherwise parts[1].
					state[40] = action = parts[!aggressive ? 2 : targetLeft == ((flags & 4) != 0) ? 0 : 1];
				}
				byte[] part = actions[action];
				state[37] = step = readActionStep(part, targetType, counter, action);
				state[40] = actorCount;
				// Each step record is 13 bytes with its flag byte at offset 2. Counter 1 with a
				// 39-byte part reads index 15. If both facing bits are set, bit 2 is applied last
				// and wins.
				int y = part[counter * 13 % part.length + 2];

				// Whether the player stands left of this actor
				boolean playerLeft = ((int[])(actorGroups[0][0][0]))[5] < state[5];
				// Bit 1: face toward the player's side; bit 2: face away from it
				if ((y & 0x01) != 0) {
					flags &= ~0x0004;
					if (playerLeft) flags |= 0x0004;
				}
				if ((y & 0x02) != 0) {
					flags |= 0x0004;
					if (playerLeft) flags &= ~0x0004;
				}
				state[7] = flags;
				woman = (flags & 4) != 0;
				// Steps 2, 3 and 4 end the sequence: the counter is reset and the step is kept in
				// state[38] for dispatchEvent.
				done = step == 2 || step == 3 || (step == 2) || (step == 4);
				state[23] = (state[22] = 0);
				if (done) {
					if (step == 3) {
						state[26] = parts[15];
						state[27] = parts[16];
						// The horizontal speed is stored for facing bit 4 and negated when that
						// bit is clear.
						if (!woman) state[26] = -state[26];
					}
					state[38] = step;
					state[39] = 0;
				} else {
					state[39] = counter + 1;
				}
			}
			if (step >= 5 && step <= 9) releaseTarget(actorGroups[0][0], 16, actor);
			int anim;
			if ((anim = parts[3 + step]) > -1) startAction(actor, anim);
			if (step == 2) {
				state[26] = parts[13];
				state[27] = parts[14];
				if (!woman) {
					state[26] = -state[26];
				}
			} else if (step == 3) {
				state[26] = parts[15];
				state[27] = parts[16];
				if (!woman) {
					state[26] = -state[26];
				}
			}
			if (!done) {
				state[2] -= ((int[])entry[0])[3];
				int del = ((int[])entry[0])[4], width = ((int[])entry[0])[5];
				if (del != 0 || width != 0) {
					state[23] = 0; state[22] = 0; state[19] = 0; state[18] = 0;
					int[] aaa = state;
					if (step == 1) {
						aaa[26] = del; aaa[27] = width;
					} else if (step == 0 || step == 5) {
						aaa[26] = del;
					}
				}
			}
			// state[2] is floored at zero, and the target is released with code 10 when it reaches
			// zero.
			if (state[2] < 0) {state[2] = 0; releaseTarget(actorGroups[0][0], 10, actor);}
			return done;
		}
		return true;
	}

	private static void updateSprite(Object[] actor, int dt) {
		int[] state = (int[])actor[0];
		int flags = state[7];
		boolean grounded = (flags & 32) != 0;
		updateFrame(actor, dt);
		updatePhysics(actor, dt);
		if (state[2] == 0) {
			if (grounded && state[19] >= 0 && state[27] >= 0 || (flags & 0x80) != 0) {
				checkAction(actor, 0, null, 0);
				if ((state[7] & 16) != 0) {
					checkAction(actor, 2, null, 0);
				}
			}
			return;
		}
		if ((state[7] & 16) != 0) {
			if ((state[7] & 4096) == 0) {
				dispatchEvent(actor, 2, null, 0);
			}
			int step;
			if ((step = state[37]) >= 5 && step <= 9) {
				releaseTarget(actorGroups[0][0], 17, actor);
			}
		}
		int group = state[15] - 22;
		int mode = state[36];
		if (mode == 0) {
			dispatchEvent(actor, 0, null, 0);
			if ((state[3]) == 0) {
				updatePhaseThree(state[35], (Object[][])((Object[])loadedSprites[group])[0], actor);
			}
			// Bit 256 mirrors bit 8 in modes 0 and 1, and mode 2 always clears it.
			state[7] = (state[7]) & -257;
			if ((state[7] & 8) != 0) {
				int[] tmp = state;
				state[7] = tmp[7] | 256;
			}
		} else if (mode == 1) {
			state[7] = (state[7]) & -257;
			if ((state[7] & 8) != 0) {
				state[7] = (state[7]) | 256;
			}
			updatePhaseThree(state[35], (Object[][])((Object[])loadedSprites[group])[0], actor);
		} else if (mode == 2) {
			// state[42] starts at 1500 in moveSprite. When it runs down to zero, event 19 ends
			// mode 2.
			state[42] -= dt;
			if ((state[42]) < 0) {
				state[42] = 0;
			}
			if ((state[8] & 32) == 0 && (state[7] & 32) != 0) {
				state[36] = 0;
				state[39] = 0;
				checkAction(actor, 0, null, 0);
			}
			if ((state[42]) == 0) {
				state[39] = 0;
				dispatchEvent(actor, 19, null, 0);
			}
			state[7] = (state[7]) & -257;
		}
		// state[8] holds the previous flags, so event 20 fires only on the frame bit 32 becomes
		// set. state[32] counts time without bit 32, and updateInput reads it.
		if ((state[7] & 32) != 0) {
			if ((state[8] & 32) != 0) {
				return;
			}
			dispatchEvent(actor, 20, null, 0);
			state[32] = 0;
			state[33] = Integer.MAX_VALUE;
		} else {
			state[32] += dt;
		}
	}

	private static void setAnimation(Object[] actor, int animIdx) {
		if (animIdx != -1) {
			int[] state = (int[])actor[0];
			int resolvedIdx = state[15] - 22;
			Object[][] abilities = (Object[][])((Object[])loadedSprites[resolvedIdx])[0];
			// The old animation gets its closing phase before state[35] is replaced. An index of
			// -1 leaves everything unchanged.
			if (state[35] > -1) {
				updatePhaseTwo(state[35], abilities, actor);
			}
			state[35] = animIdx;
			updateObjects(animIdx, abilities, actor);
			state[41] = ((byte[])abilities[animIdx][0])[1];
			state[39] = 0;
		}
	}

	private static void fillCameraData(Object[] actor, Object[] state) {
		int[] aa = (int[])actor[0];
		int[] ss = (int[])state[0];
		// The first nine entries are cleared so that modes other than 0 and 1 return zeros beyond
		// what buildSpriteParts writes.
		for (int arrayIdx = 0; arrayIdx < 9; ++arrayIdx) {
			ss[arrayIdx] = 0;
		}
		buildSpriteParts(actor, state);
		int mode = aa[36];
		if (mode == 1) {
			ss[3] = (aa[45]);
			ss[4] = (aa[43]);
			ss[5] = (aa[44]);
			ss[2] = (aa[46]);
		} else {
			if (mode != 0) {
				return;
			}
			ss[3] = (getFrameData(actor)[12]);
			ss[5] = (-15360);
			// The horizontal value points toward the player: -512 when this actor is right of the
			// player.
			ss[4] = ((aa[5]) > ((int[])actorGroups[0][0][0])[5]) ? (-512) : (512);
		}
		ss[8] = (aa[47]);
	}

	private static void dispatchEvent(Object[] actor, int event, Object object, int param) {
		boolean repeat = false;
		boolean flag = false;
		int[] state = (int[])actor[0];
		if (event == 11 || event == 12) {
			state[36] = 0;
		}
		int state36 = state[36];
		// Bit 2048, set by handleKey for actions 11 and 12, stops events from changing the
		// animation in mode 0.
		if (state36 == 0) {
			repeat = (state[7] & 2048) == 0;
			flag = true;
		} else if (state36 == 2) {
			if (event == 19) {
				state[36] = 0;
				state[38] = 11;
				repeat = (state[7] & 2048) == 0;
				flag = true;
			} else if (event == 2) {
				// In mode 2, event 2 is remapped by the finished step: 3 becomes 17, 4 becomes 18
				// and others 19. Step 2 stays unchanged, and 11 resets the attack.
				state36 = state[38];
				if (state36 == 11) {
					resetAttack(actor);
				} else if (state36 != 2) {
					if (state36 == 3) {
						event = 17;
					} else if (state36 == 4) {
						event = 18;
					} else {
						event = 19;
					}
					state[38] = 11;
					state[36] = 0;
					repeat = true;
				}
			} else if (event == 20) {
				if (state[38] == 2) {
					event = 16;
					repeat = true;
					state[38] = 11;
					state[36] = 0;
				}
			}
		} else if (state36 == 1) {
			if (event == 2) {
				state[36] = 0;
				flag = true;
				repeat = true;
			}
		}
		if (flag) {
			checkAction(actor, event, object, param);
		}
		if (repeat) {
			int groupIdx = state[15] - 22;
			setAnimation(actor, findTriggerValue(state[35], (Object[][])((Object[])loadedSprites[groupIdx])[0], actor, event));
		}
	}

	private static void startTransition(Object[] actor, int[] ids, int srcX, int x, int y, int zoom, int trans, int frames) {
		int[] state = (int[])actor[0];
		// Mode 1 makes fillCameraData copy these fields: y to entry 2, x to 3, zoom to 4, trans to
		// 5, frames to 8.
		state[36] = 1;
		state[46] = y;
		state[47] = frames;
		state[45] = x;
		state[43] = zoom;
		state[44] = trans;
		int resolvedIdx = 0;
		setFrameSequence(actor, ids, srcX, resolvedIdx);
	}

	private static boolean beginAction(Object[] actor, int action, int x, int y, int color, boolean first, boolean zStep) {
		int[] state = (int[])actor[0];
		state[36] = 1;
		if (action > -1) {
			startAction(actor, action);
		}
		Object actionData = spawnObject(actor, x, y, color, first, zStep);
		return actionData != null;
	}

	private static void applyMovement(Object[] actor) {
		int[] state = (int[])actor[0];
		int[] st2 = ((int[][])actor[1])[2];
		int action = st2[2];
		int dx = state[18];
		int dy = state[19];
		if ((state[7] & 32) != 0) {
			startAction(actor, dx == 0 ? 1 : 0);
		} else if (state[3] > 0) {
			startAction(actor, dy >= 0 ? 5 : 3);
		}
		if (action == 10 || action == 15) {
			// Face the player
			int[] player = (int[])actorGroups[0][0][0];
			// Inverting the player's bit 4 faces this actor toward the player. A player with bit 4
			// set gives 0.
			setFacing(actor, ~player[7] & 4);
		} else if (dx > 0) {
			setFacing(actor, 0);
		} else if (dx < 0) {
			setFacing(actor, 4);
		}
	}

	private static boolean handleKey(Object[] actor, int action) {
		boolean state = true;
		int[] state1 = (int[])actor[0];
		switch (action) {
			case 0:
				updateInput(actor);
				break;
			case 2:
				action = ((int[][])actor[1])[2][2];
				if (action == 11) {
					state1[1] = 1;
				} else {
					applyMovement(actor);
				}
				break;
			case 11:
				startAction(actor, 10);
				state1[7] |= 2048;
				break;
			case 12:
				startAction(actor, 15);
				state1[7] |= 2048;
				break;
			// Unhandled actions return false so the caller can try other handling.
			default:
				state = false;
				break;
		}
		return state;
	}

	private static void updateInput(Object[] actor) {
		int[] state = (int[])actor[0];
		int[] st2 = ((int[][])actor[1])[2];
		int action = st2[2];
		int xAccel = state[18];
		int st7 = state[7];
		int st8 = state[8];
		boolean allowed = false;
		switch (action) {
			case 6:
			case 7:
			case 11:
			case 12:
			case 14:
				allowed = true;
				break;
			default:
				break;
		}
		if (allowed) {
			if ((st7 & 16) != 0) {
				if (action == 10 || action == 15 || action == 12) {
					startAction(actor, 14);
					return;
				}
				if (action == 14) {
					// Clearing bit 2048 lets events change the animation again.
					state[7] = st7 & (-2049);
				}
			}
			return;
		}
		if ((st7 & 32) != 0) {
			if ((st8 & 32) == 0) {
				startAction(actor, state[32] > 1000 && (action == 7 || action == 6 || action == 9) ? 12 : 0);
			} else if (xAccel == 0 && action != 1) {
				startAction(actor, 1);
			} else if (xAccel != 0 && action != 0) {
				startAction(actor, 0);
			}
		}
		if (action == 10 || action == 15) {
			// Face the player
			int[] player = (int[])actorGroups[0][0][0];
			setFacing(actor, ~player[7] & 4);
		} else if (xAccel > 0) {
			setFacing(actor, 0);
		} else if (xAccel < 0) {
			setFacing(actor, 4);
		}
		// Action 11 starts once state[2] is zero or below.
		if (state[2] <= 0) {
			startAction(actor, 11);
		}
	}

	/**
	 * When allocate is false, the arrays from an earlier call are reused, so the entry count must
	 * not exceed their length. Any read failure returns quietly and leaves the arrays partly
	 * filled.
	 */
	private static void loadTileData(int levelIdx, boolean allocate) {
		int tileSize;
		int[] tileHandles = GameRules.getResourceTable(622592361);
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(GameRules.openResource(tileHandles[collisionMap[levelIdx][0]]));
			stream.readByte();
			stream.readByte();
			tileSize = stream.readByte();
			if (allocate) {
				levelBytes = new byte[tileSize];
				byteBuffer = new byte[tileSize];
				scriptBytes = new byte[tileSize];
				imageBytes = new byte[tileSize];
			}
			for (int tileIdx = 0; tileIdx < tileSize; ++tileIdx) {
				levelBytes[tileIdx] = stream.readByte();
				byteBuffer[tileIdx] = stream.readByte();
				scriptBytes[tileIdx] = stream.readByte();
				imageBytes[tileIdx] = stream.readByte();
				// Remap stored collision codes to the values the tile tests use
				if (byteBuffer[tileIdx] == 1) {
					byteBuffer[tileIdx] = 15;
					continue;
				}
				if (byteBuffer[tileIdx] != 2) continue;
				byteBuffer[tileIdx] = 3;
			}
			stream.close();
		} catch (Exception e) {
			return;
		}
	}

	public static void loadLevel(int command, int level) {
		switch (command) {
		// -2000000008 unloads the map, -2000000006 loads level, and -2000000004 does nothing.
		case -2000000008: {
			tileData = null;
			levelLoaded = false;
			break;
		}
		case -2000000006: {
			int i;
			int fileIdx = collisionMap[level][0];
			int[] layerHandles = GameRules.getResourceTable(622592362);
			layerCount = collisionMap[level][12];
			// Layer handles are spaced five per file, so a level can use at most five layers.
			for (i = 0; i < layerCount; ++i) {
				GameRules.queueResource(layerHandles[fileIdx * 5 + i]);
			}
			int[] handles = GameRules.getResourceTable(622592361);
			GameRules.queueResource(handles[fileIdx]);
			GameRules.loadQueued();
			try {
				loadTileData(level, true);
				i = 0;
				while (i < layerCount) {
					DataInputStream stream = new DataInputStream(GameRules.openResource(layerHandles[fileIdx * 5 + i]));
					// Only layer 0 sets the map size. Later layers skip their own size header and
					// must match it.
					if (i == 0) {
						mapWidth = stream.readUnsignedShort();
						mapHeight = stream.readUnsignedShort();
						tileData = new byte[layerCount][mapHeight][mapWidth];
					} else {
						stream.readShort();
						stream.readShort();
					}
					for (int y = 0; y < mapHeight; ++y) {
						int x = 0;
						while (x < mapWidth) {
							tileData[i][y][x] = stream.readByte();
							++x;
						}
					}
					stream.close();
					++i;
				}
			}
			catch (Exception e) {
				// Any load failure is fatal rather than leaving a half-built map.
				throw new Error(e.toString());
			}
			boundsLeft = 0;
			boundsTop = 0;
			// Bounds are in the same 1024-per-tile units: a 40-tile-wide map gives boundsRight
			// 40960.
			boundsRight = mapWidth << 10;
			boundsBottom = mapHeight << 10;
			focusX = clampToBounds(focusX, true);
			focusY = clampToBounds(focusY, false);
			scrollToX = clampToBounds(scrollToX, true);
			scrollToY = clampToBounds(scrollToY, false);
			levelLoaded = true;
			currentLevel = level;
			GameRules.endLoading();
			System.gc();
			break;
		}
		case -2000000004: {
			break;
		}
		}
	}

	/**
	 * Tiles are 1024 units wide, so >> 10 maps a coordinate to a tile. Types 3 and 12 scan along a
	 * row, types 5 and 10 along a column. A tile hits only if it is solid for dir and its code
	 * holds every bit of type: code 15 & type 3 = 3 matches, code 3 & type 12 = 0 does not.
	 */
	private static boolean checkTileCollision(int x1, int y1, int x2, int y2, byte type, int dir) {
		boolean state = false;
		int startX = x1 >> 10;
		int startY = y1 >> 10;
		int endX = x2 >> 10;
		int endY = y2 >> 10;
		int dx = 0;
		int dy = 0;
		switch (type) {
		case 3: 
		case 12: {
			dx = 1;
			break;
		}
		case 5: 
		case 10: {
			dy = 1;
			break;
		}
		default:
			break;
		}
		int x = startX;
		int y = startY;
		while (!state && x <= endX && y <= endY) {
			if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
				boolean solid = false;
				byte kind = byteBuffer[tileData[collisionMap[currentLevel][13]][y][x]];
				switch (kind) {
				case 3: {
					solid = (dir & 4) != 0;
					break;
				}
				case 15: {
					solid = (dir & 1) != 0;
					break;
				}
				default:
					break;
				}
				if (solid && (byte)(kind & type) == type) {
					state = true;
				}
			}
			x += dx;
			y += dy;
			cameraX += dx + 0;
		}
		return state;
	}

	/**
	 * box holds offset x, offset y, width and height. The right and bottom edges are inclusive,
	 * and tiles outside the map never collide.
	 */
	private static boolean collidesWithTile(int[] box, int x, int y) {
		int left = box[0] + x;
		int top = box[1] + y;
		int right = (left + box[2]) >> 10;
		int bottom = (top + box[3]) >> 10;
		int row = top >> 10;
		while (row <= bottom) {
			if (row > -1 && row < mapHeight) {
				for (int col = left >> 10; col <= right; col++) {
					if (col > -1 && col < mapWidth) {
						int val = tileData[collisionMap[currentLevel][13]][row][col];
						if (15 == byteBuffer[val]) {
							return true;
						}
					}
				}
			}
			row++;
			cameraX += mapWidth;
		}
		return false;
	}
}
