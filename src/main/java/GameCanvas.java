import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas; holds the actor and map state and runs the actor AI
 *
 * Each actor is an Object[] holding [0] its int state, [1] the base animation, [2] the overlay
 * animation and [3] the current target. In state[7], bit 0x20 means grounded, 0x10 means finished
 * and 4 means flipped.
 */
public final class GameCanvas
    extends Canvas
    implements Runnable, CommandListener
{
	public static final int MODE_DIR_COUNT = 6;
	public static final int GROUP_COUNT = 8;

	public static boolean suspended;
	public static int[][][] tables = new int[6][][];
	public static int[][][] tableBoxes = new int[6][][];
	public static Object[][] aiData;
	public static int[] sweepBoxA = new int[4];
	public static int[] sweepBoxB = new int[4];
	public static boolean worldinit = false;
	public static final int[] groupCounts = new int[8];

	private static final int[] activeCounts = new int[8];

	public static Object[][][] actorGroups = new Object[8][][];
	public static final int[] groupCursors = new int[8];
	public static boolean singleOpponent = false;
	public static boolean[] slotPaused = new boolean[6];
	public static int currentLevel;
	public static boolean collisionResolved;
	public static int[] contactBox = new int[4];
	public static int[] boxA = new int[4];
	public static int[] boxB = new int[4];
	public static Object[] hitInfoA = { new int[89], null };
	public static Object[] hitInfoB = { new int[89], null };
	public static int[] boxC = new int[4];
	public static int[] boxD = new int[4];
	public static int nextAction;
	public static int[][] hitEffect = { new int[12], null, new int[4] };
	public static int[] damageTable = new int[5];
	public static boolean invincible = false;
	public static int maxHealth = 60;
	public static int[][] levelTable;
	public static boolean[] spriteNeeded = new boolean[30];
	public static int cameraX;
	public static int layerCounter;
	public static int animTime;
	public static byte[][][] tileData;
	public static int layerCount;
	public static int mapHeight;
	public static int mapWidth;
	public static boolean levelLoaded = false;
	public static int mapLevel = 0;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int focusScreenX;
	public static int focusScreenY;
	public static int focusX;
	public static int focusY;
	public static int scrollToX;
	public static int scrollToY;
	public static int boundsLeft;
	public static int boundsTop;
	public static int boundsRight;
	public static int boundsBottom;
	public static byte viewFlags;
	public static GameRules[] tileImages;
	public static byte[] tileImageIds;
	public static byte[] tileKinds;
	public static byte[] scriptBytes;
	public static byte[] imageBytes;
	public static int[] projectileBounds = { -64, -64, 128, 128 };
	public static int[] defaultBounds = { -512, -512, 1024, 1024 };
	public static int hitX;
	public static int hitY;
	private static int[] actionSequence = new int[2];
	public static int[] aiSequence = { 1, 0 };

	public GameCanvas() {
		setFullScreenMode(true);
	}

	public final void hideNotify() {
		GameRules.pauseGame();
	}

	public final void showNotify() {
		GameRules.resumeGame();
	}

	public final void keyPressed(int i) {
		// Keys consumed here never reach mapping, but releases are always mapped.
		if (GameRules.consumeRawKey(i)) return;
		i = mapKeyCode(i);
		GameRules.setKeyDown(i);
		GameRules.onKeyPress(i);
	}

	public final void keyReleased(int i) {
		i = mapKeyCode(i);
		GameRules.setKeyUp(i);
	}

	// translates a device key code into the game's key bit mask
	private int mapKeyCode(int i) {
		switch (i) {
			case 48:
				return 0x100000;

			case 49:
				return 0x80000;

			case 50:
				// Some digit keys also carry a direction or fire bit: '2' includes 256 like UP,
				// '4' 64 like LEFT, '5' 16 like FIRE, '6' 32 like RIGHT and '8' 128 like DOWN.
				return 0x40100;

			case 51:
				return 0x20000;

			case 52:
				return 0x10040;

			case 35:
				return 1024;

			case 42:
				return 512;

			case 53:
				return 32784;

			case 54:
				return 16416;

			case 55:
				return 8192;

			case 56:
				return 4224;

			case 57:
				return 2048;
		}
		int j = 0;
		try {
			// getGameAction throws for a code with no game action; j then stays 0 and the key maps
			// to 0.
			j = getGameAction(i);
		} catch (Exception _ex) {
		}
		switch (j) {
			case 6:
				return 128;

			case 5:
				return 32;

			case 1:
				return 256;

			case 2:
				return 64;

			case 8:
				return 16;

			case 9:
				return 8;

			case 10:
				return 4;

			case 11:
				return 2;

			case 12:
				return 1;
		}
		return 0;
	}

	public static void setSuspended(boolean flag) {
		suspended = flag;
	}

	public static void checkTimeout(long l) {
		if (l > GameRules.timeLimit)
			GameRules.pauseGame();
	}

	public static void openUrlAndExit(MIDlet midlet, String s) {
		try {
			midlet.platformRequest(s);
		} catch (Exception ex) {
		}
		// The MIDlet exits whether or not the platform request succeeded.
		midlet.notifyDestroyed();
	}

	public final void run() {
		GameRules.mainLoop();
	}

	public final void paint(Graphics g) {
		try {
			GameRules.paintFrame(g);
		} catch (Exception e) {
			// Painting errors are printed and swallowed so paint never throws.
			e.printStackTrace();
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		GameRules.handleCommand(command);
	}

	public final void sizeChanged(int i, int j) {
		// Below the minimum size the canvas asks for full screen again instead of resizing.
		if (j < GameRules.minHeight) {
			setFullScreenMode(true);
			return;
		}
		if (i < GameRules.minWidth) {
			setFullScreenMode(true);
			return;
		} else {
			GameRules.resize(i, j);
			return;
		}
	}

	private static int attackerClass(Object[] obj) {
		int j = ((int[]) obj[0])[0];
		// Kinds 4 to 28 give 4; of the rest only kind 1 is examined further, by field 15.
		if (j < 4 || j >= 29) {
			if (j != 1)
				return 7;
			j = ((int[]) obj[0])[15];
			if (j >= 22 && j < 72)
				return 2;
			if (j >= 12 && j < 22)
				return 3;
			if (j >= 72 && j < 92)
				return 0;
			if (j >= 92 && j < 112)
				return 0;
			return j != 1 ? 7 : 1;
		} else {
			return 4;
		}
	}

	public static void loadSpriteData() {
		try {
			DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(GameRules.loadResource(50332000)));
			// table 0: 15 values per entry
			byte byte0 = datainputstream.readByte();
			if (tables[0] == null) {
				tables[0] = new int[byte0][];
				tableBoxes[0] = new int[byte0][4];
			}
			int[][] ai = tables[0];
			int[][] ai1 = tableBoxes[0];
			for (int i = 0; i < byte0; i++) {
				// Each entry is prefixed by its byte length so already loaded entries can be
				// skipped; the skip must consume exactly that length or every later table is
				// misread.
				int j = datainputstream.readUnsignedShort();
				if (ai[i] != null) {
					datainputstream.skipBytes(j);
					continue;
				}
				int k;
				int[] ai2 = ai[i] = new int[15];
				for (k = 0; k < 15; k++) {
					switch (k) {
						case 6:
						case 7:
						case 11:
						case 12:
						case 13:
							ai2[k] = datainputstream.readByte();
							break;

						case 8:
						case 14:
							ai2[k] = datainputstream.readUnsignedShort();
							break;

						default:
							ai2[k] = datainputstream.readInt();
							break;
					}
				}

			}

			// table 1: 66 values per entry, plus two bounding boxes
			byte0 = datainputstream.readByte();
			if (tables[1] == null) {
				tables[1] = new int[byte0][];
				tableBoxes[1] = new int[2][4];
			}
			ai = tables[1];
			ai1 = tableBoxes[1];
			for (int l = 0; l < byte0; l++) {
				int i2 = datainputstream.readUnsignedShort();
				if (ai[l] != null) {
					datainputstream.skipBytes(i2);
					continue;
				}
				int j2;
				int[] ai3 = ai[l] = new int[66];
				for (j2 = 0; j2 < 66; j2++)
					switch (j2) {
						case 6:
						case 13:
						case 20:
						case 27:
						case 37:
						case 38:
						case 39:
						case 40:
						case 43:
						case 44:
						case 45:
							ai3[j2] = datainputstream.readByte();
							break;

						case 41:
						case 42:
							ai3[j2] = datainputstream.readShort();
							break;

						default:
							ai3[j2] = datainputstream.readInt();
							break;
					}

				// Every entry loaded here overwrites damageTable and the same two boxes, so the last
				// entry read decides them; damageTable[3] is not set here.
				damageTable[0] = ai3[37];
				damageTable[1] = ai3[38];
				damageTable[2] = ai3[39];
				damageTable[4] = ai3[40];
				// box is {x, y, width, height}, anchored at bottom centre
				int[] box = ai1[0];
				// Unary minus binds before the shift, so x is (-width)>>1, rounding down: a width
				// of 5 gives x = -3 and the box spans -3 to 2. y = -height puts the box above the
				// anchor point.
				box[0] = -(box[2] = ai3[28]) >> 1;
				box[1] = -(box[3] = ai3[29]);
				box = ai1[1];
				box[0] = -(box[2] = ai3[30]) >> 1;
				box[1] = -(box[3] = ai3[31]);
			}

			// table 2: entries are (re)loaded only where flagged as needed
			byte0 = datainputstream.readByte();
			// Entries here index spriteNeeded, which has 30 flags, so this table may hold at most
			// 30 entries.
			if (tables[2] == null) {
				tables[2] = new int[byte0][];
				tableBoxes[2] = new int[byte0][4];
				aiData = new Object[byte0][];
			}
			ai = tables[2];
			ai1 = tableBoxes[2];
			for (int i3 = 0; i3 < byte0; i3++) {
				int l2 = datainputstream.readUnsignedShort();
				// ByteArrayInputStream ignores the read limit, so reset below returns to the start
				// of this entry's body and skipBytes then steps over all l2 bytes.
				datainputstream.mark(0);
				if (ai[i3] == null) {
					ai[i3] = new int[21];
				} else if (!spriteNeeded[i3]) {
					datainputstream.skipBytes(l2);
					continue;
				}
				int i4;
				int ai4[] = ai[i3];
				for (i4 = 0; i4 <= 14; i4++) {
					switch (i4) {
						case 6:
						case 10:
						case 11:
							byte byte1 = datainputstream.readByte();
							// The byte is still consumed to keep the stream aligned, but the
							// stored value is always 0.
							if (i4 == 11)
								byte1 = 0;
							ai4[i4] = byte1;
							break;

						case 9:
						case 12:
							ai4[i4] = datainputstream.readShort();
							break;

						default:
							ai4[i4] = datainputstream.readInt();
							break;
					}
				}

				byte byte2 = datainputstream.readByte();
				for (i4 = 0; i4 < 5; i4++) {
					// Five slots; those beyond the stored count stay -1.
					ai4[i4 + 15] = -1;
					if (i4 < byte2)
						ai4[i4 + 15] = datainputstream.readByte();
				}

				ai4[20] = datainputstream.readByte();
				// A newly allocated entry gets its header fields even when it is not needed; the
				// stream is then rewound so the sprite body is not read.
				if (!spriteNeeded[i3]) {
					datainputstream.reset();
					datainputstream.skipBytes(l2);
					continue;
				}
				readAiData(aiData, i3, datainputstream);
				int[] box = ai1[i3];
				box[0] = -(box[2] = ai4[13]) >> 1;
				box[1] = -(box[3] = ai4[14]);
			}

			// the remaining tables are read only once
			if (tables[3] != null) {
				datainputstream.close();
				System.gc();
				return;
			}
			byte0 = datainputstream.readByte();
			ai = tables[3] = new int[byte0][];
			tableBoxes[3] = new int[byte0][4];
			for (int j3 = 0; j3 < byte0; j3++) {
				// The length prefix is read only to step past it; these tables are always parsed
				// in full.
				datainputstream.readUnsignedShort();
				int ai6[] = ai[j3] = new int[9];
				for (int j4 = 0; j4 < 6; j4++)
					ai6[j4] = datainputstream.readInt();

				ai6[6] = datainputstream.readByte();
				ai6[7] = datainputstream.readByte();
				ai6[8] = datainputstream.readByte();
			}

			byte0 = datainputstream.readByte();
			ai = tables[4] = new int[byte0][];
			for (int k3 = 0; k3 < byte0; k3++) {
				datainputstream.readUnsignedShort();
				int ai7[] = ai[k3] = new int[3];
				ai7[0] = datainputstream.readByte();
				ai7[1] = datainputstream.readByte();
				ai7[2] = datainputstream.readByte();
			}

			byte0 = datainputstream.readByte();
			ai = tables[5] = new int[byte0][];
			tableBoxes[5] = new int[byte0][4];
			for (int l3 = 0; l3 < byte0; l3++) {
				datainputstream.readUnsignedShort();
				int ai8[] = ai[l3] = new int[10];
				for (int l4 = 0; l4 < 6; l4++)
					ai8[l4] = datainputstream.readInt();

				ai8[6] = datainputstream.readByte();
				// Only entries 0 and 2 carry extra bytes, and only for them is field 6 cleared
				// afterwards; other entries keep the byte read into field 6.
				switch (l3) {
					case 0:
						ai8[7] = datainputstream.readByte();
						break;

					case 2:
						ai8[7] = datainputstream.readByte();
						ai8[8] = datainputstream.readByte();
						ai8[9] = datainputstream.readByte();
						break;

					default:
						continue;
				}
				ai8[6] = 0;
			}

			datainputstream.close();
			return;
		} catch (IOException _ex) {
			// A truncated or missing resource stops play rather than leaving the tables half
			// filled.
			throw new Error(_ex.toString());
		}
	}

	private static boolean attackBoxesHit(Object[] obj, Object[] obj1, Object[] obj2, Object[] obj3, boolean flag) {
		int ai[] = (int[]) obj[0];
		int ai1[] = (int[]) obj1[0];
		int ai2[] = (int[]) obj2[0];
		int ai3[] = (int[]) obj3[0];

		int j = ai[0];
		int l = ai1[1];
		for (int i = 0; i < j; i++) {
			if (flag) {
				// sweepBoxA and sweepBoxB serve as scratch boxes here, so their earlier contents
				// are lost. Boxes are four ints each, from index 9 in the first actor and index 49
				// in the second, shifted by fields 5 and 6 of the matching position actor.
				GameRules.copyRect(sweepBoxA, 0, ai, 9 + 4 * i);
				sweepBoxA[0] -= ai2[5];
				sweepBoxA[1] -= ai2[6];
			}
			for (int k = 0; k < l; k++)
				if (flag) {
					GameRules.copyRect(sweepBoxB, 0, ai1, 49 + 4 * k);
					sweepBoxB[0] -= ai3[5];
					sweepBoxB[1] -= ai3[6];
					if (computeContactTime(sweepBoxA, sweepBoxB, obj2, obj3, false) <= 1024)
						return true;

				} else if (GameRules.intersectRects(null, 0, ai, 9 + 4 * i, ai1, 49 + 4 * k))
					return true;

		}

		return false;
	}

	private static int groupSlot(int i) {
		switch (i) {
			default:
				return -1;

			case 4:
			// Codes 2 and 4 share result 0; anything unlisted gives -1.
			case 2:
				return 0;

			case 0:
				return 1;

			case 1:
				return 2;

			case 3:
				return 3;

			case 6:
				return 4;

			case 5:
				return 5;
		}
	}

	// moves each group's cursor to the first actor ahead of the visible range
	public static void updateLayerCursors() {
		int i = tables[1][0][60];
		// The margin is the larger of 1.125 times the frame value (1024 gives 1152) and the
		// look-ahead plus 6144 divided by 1024, since + binds before >>.
		int j = i + (i >> 3);
		int k = toFixedUnits(viewWidth) + 6144 >> 10;
		if (j < k)
			j = k;
		j = focusX - j;
		for (int l = 0; l < 8; l++) {
			int j1 = groupCounts[l];
			if (j1 > 0) {
				Object aobj[][] = actorGroups[l];
				int k1 = groupCursors[l];
				int ai[] = null;
				Object aobj1[];
				// Both scans assume each group is ordered by field 5 ascending; a cursor at or
				// past the count is clamped to the count and walked backwards.
				if (k1 < j1) {
					aobj1 = aobj[k1];
					ai = (int[]) aobj1[0];
				} else {
					k1 = j1;
				}
				if (k1 < j1 && ai[5] <= j) {
					for (; k1 < j1; k1++) {
						aobj1 = aobj[k1];
						ai = (int[]) aobj1[0];
						if (ai[5] > j)
							break;
					}

				} else {
					for (; k1 > 0;) {
						aobj1 = aobj[k1 - 1];
						ai = (int[]) aobj1[0];
						if (ai[5] < j)
							break;
						k1--;
					}

				}
				groupCursors[l] = k1;
			}
		}

	}

	// slot 8 stands for all slots
	private static void setSlotPaused(int i, boolean flag) {
		// Only 0 to 5 and 8 are valid; 6 or 7 would index past the six flags.
		if (i == 8) {
			for (int j = 0; j < 6; j++)
				slotPaused[j] = flag;

		} else {
			slotPaused[i] = flag;
		}
	}

	public static void handleEvent(int i, int j) {
		switch (i) {
			default:
				break;

			case -2000000006:
				if (GameRules.debugMode) {
					System.out.println((new StringBuffer("Called Parse Level: ")).append(j).append(", ").append(GameRules.levelState).toString());
					// In debug mode only the first call for level 0 loads; later calls with 0 or 1
					// restart, and other values are ignored.
					if (j == 0 && GameRules.levelState == -1) {
						GameRules.levelState = 0;
						currentLevel = j;
						loadLevel(j, true);
					} else if (j == 0 || j == 1)
						GameRules.restartLevel();
				} else {
					currentLevel = j;
					loadLevel(j, true);
				}
				break;

			case -2000000008:
				// Listeners are told before sprites and counts are cleared. Zero counts make
				// updateLayerCursors skip every group.
				GameRules.dispatchEvent(i, -1, 0);
				for (int k = aiData.length - 1; k > -1; k--)
					aiData[k] = null;

				for (int l = 0; l < 8; l++)
					activeCounts[l] = groupCounts[l] = 0;

				worldinit = false;
				System.gc();
				break;

			case -2000000004:
				// Only groups 0, 1, 2 and 4 get actor arrays; the rest stay null and are skipped
				// below.
				actorGroups = new Object[8][][];
				actorGroups[0] = new Object[1][5];
				actorGroups[1] = new Object[1][6];
				actorGroups[2] = new Object[6][5];
				actorGroups[4] = new Object[6][5];
				for (int i1 = 0; i1 < 8; i1++) {
					int size;
					switch (i1) {
						default:
							size = 32;
							break;

						case 7:
							size = 23;
							break;

						case 0:
							size = 50;
							break;

						case 1:
							size = 48;
							break;
					}
					if (actorGroups[i1] != null)
						for (int j2 = actorGroups[i1].length - 1; j2 > -1; j2--) {
							Object aobj[] = actorGroups[i1][j2];
							aobj[0] = new int[size];
							// Group 7 actors get no second buffer, and group 0 actors get a third.
							if (i1 != 7) {
								aobj[1] = new int[][] { new int[12], null, new int[4] };
							}
							if (i1 == 0) {
								aobj[2] = new int[][] { new int[12], null, new int[4] };
							}
						}

				}

				GameRules.dispatchEvent(i, 0, 0);
				break;
		}
	}


	private static int computeContactTime(int[] aabbA, int[] aabbB,
										  Object[] actorA, Object[] actorB, boolean pushBack) {
		// Fraction of the step (1024 = whole step) before the boxes touch; 4096 when they do not
		int contactTime = 4096;
		// This stays true unless the push-back sweep still finds contact. slideAlongSurface reads
		// it right after the call.
		collisionResolved = true;
		int[] stateA = (int[]) actorA[0];
		int[] stateB = (int[]) actorB[0];
		GameRules.copyRect(contactBox, 0, aabbB, 0);
		// B's box is grown by A's size so that A's position can be tested as a point against
		// contactBox.
		contactBox[0] -= aabbA[0] + aabbA[2];
		contactBox[2] += aabbA[2];
		contactBox[1] -= aabbA[1] + aabbA[3];
		contactBox[3] += aabbA[3];
		int stepX = stateA[16] - stateB[5];
		int stepY = stateA[17] - stateB[6];
		int relX = stateA[5] - stateB[5];
		int relY = stateA[6] - stateB[6];
		// lo and hi bound the grown box as seen from A's previous position relative to B. long
		// keeps the later <<10 and the cross products from overflowing int.
		long loX = contactBox[0] - stepX;
		long hiX = contactBox[0] + contactBox[2] - stepX;
		long absX;
		// absX is A's movement this step. A negative move is mirrored, with the interval flipped,
		// so only a forward sweep from 0 to absX needs testing.
		if ((absX = relX - stepX) < 0L) {
			absX = -absX;
			long t = loX;
			loX = -hiX;
			hiX = -t;
		}
		long loY = contactBox[1] - stepY;
		long hiY = contactBox[1] + contactBox[3] - stepY;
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
			int veloX = stateA[5] - stateA[16];
			int veloY = stateA[6] - stateA[17];
			stateA[5] = stateA[16] + (int) ((long) veloX * contactTime >> 10);
			stateA[6] = stateA[17] + (int) ((long) veloY * contactTime >> 10);
			stateA[16] = stateA[5];
			stateA[17] = stateA[6];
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
		GameRules.copyRect(boxA, 0, getBounds(actorA), 0);
		GameRules.copyRect(boxB, 0, getBounds(actorB), 0);
		boolean flag = true;
		if (movable) {
			boxA[0] += stateA[5];
			boxA[1] += stateA[6];
			boxB[0] += stateB[5];
			boxB[1] += stateB[6];
			int originalX = boxA[0];
			int originalRight = originalX + boxA[2];
			// boxA is replaced by the overlap of both boxes
			if (GameRules.intersectRects(boxA, 0, boxA, 0, boxB, 0)) {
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
		if (!slotPaused[1])
			handleHeroInput(actorGroups[0][0], interval, vstart);
		int obj1 = reach;
		// Counts are copied once, so the loops below use the lengths at entry even if groupCounts
		// changes during ticks.
		for (int lidx = 0; lidx < GROUP_COUNT; lidx++)
			activeCounts[lidx] = groupCounts[lidx];
		int range = tables[1][0][60];
		// The cut-off reaches 1/8 past tables[1][0][60] beyond focusX, and at least
		// (toFixedUnits(viewWidth)+6144)>>10. A value of 160 gives 180.
		int maxY = range + (range >> 3);
		int minRange = toFixedUnits(viewWidth) + 6144 >> 10;
		if (maxY < minRange)
			maxY = minRange;
		int maxX = focusX + maxY;
		if (reach > 0) {
			for (int lidx = 0; lidx < GROUP_COUNT; lidx++) {
				// Before group 7 ticks, group 0 is tested against groups 1 to 3 and group 1
				// against group 4.
				if (lidx == 7) {
					int[] astate = (int[]) hitInfoA[0];
					int[] astate_ = (int[]) hitInfoB[0];
					int min = 0;
					while (min <= 1) {
						if (!slotPaused[groupSlot(min)]) {
							int minAra = min == 1 ? 4 : 1;
							int maxAra = min == 1 ? 4 : 3;
							Object[][] grp = actorGroups[min];
							int len = activeCounts[min];
							for (int i = groupCursors[min]; i < len; i++) {
								Object[] aA = grp[i];
								int[] a_state = (int[]) aA[0];
								// Only actors with field 1 not equal to 1, field 2 positive, bit 1
								// set and bit 512 clear take part.
								if (a_state[1] != 1 && a_state[2] > 0
									&& (a_state[7] & 1) != 0 && (a_state[7] & 512) == 0) {
									int[] adata = getBounds(aA);
									GameRules.copyRect(boxC, 0, adata, 0);
									boxC[0] += a_state[5];
									boxC[1] += a_state[6];
									Object[][] grp7 = actorGroups[7];
									int len7 = activeCounts[7];
									for (int A = 0; A < len7; A++) {
										Object[] aB = grp7[A];
										int[] b_state = (int[]) aB[0];
										if ((b_state[7] & 1) != 0) {
											int[] bdata = getBounds(aB);
											GameRules.copyRect(boxD, 0, bdata, 0);
											boxD[0] += b_state[5];
											boxD[1] += b_state[6];
											if (((int[]) aB[0])[0] == 2)
												GameRules.intersectRects(null, 0, boxC, 0, boxD, 0);
										}
									}
									// Groups are kept sorted by x, so every later actor is past
									// maxX as well.
									if (a_state[5] > maxX)
										break;
									fillHitInfo(aA, hitInfoA);
									// The scan over target groups stops at the first one whose
									// slot is enabled.
									for (int AR = minAra; AR <= maxAra && !slotPaused[groupSlot(AR)];
											AR++) {
										Object[][] grpAR = actorGroups[AR];
										int lenAR = activeCounts[AR];
										Object[] aB;
										int[] b_state;
										for (int B = groupCursors[AR];
												B < lenAR && (b_state = (int[]) (aB = grpAR[B])[0])[5] <= maxX;
												B++)
											if (b_state[1] != 1 && b_state[2] > 0
													&& (b_state[7] & 1) != 0 && (b_state[7] & 512) == 0) {
												if (min == 0 && a_state[32] > 0)
													astate[1] = 0;
												fillHitInfo(aB, hitInfoB);
												if (AR == 1) {
													if (a_state[34] == 2
															|| a_state[33] == 4 && (a_state[7] & 32) != 0)
														slideAlongSurface(aA, aB, reach, false);
													// If moving A still leaves contact, B is moved away
													// from A instead.
													if (!slideAlongSurface(aA, aB, reach, true))
														slideAlongSurface(aB, aA, reach, true);
													if (AR == 1 && attackBoxesHit(
															hitInfoA, hitInfoB, aA, aB, false))
														landHit(aA, aB, astate[6],
																takeHit(aB, hitInfoA));
												}
												boolean flag = false;
												// For groups 2 and 4 the flag is true only when
												// aB[1][2][2] is zero.
												if (flag = AR == 2 || AR == 4)
													flag &= ((int[][]) aB[1])[2][2] == 0;
												if (attackBoxesHit(hitInfoB, hitInfoA, aB, aA, flag))
													landHit(aB, aA, astate_[6],
															takeHit(aA, hitInfoB));
											}
									}
								}
							}
						}
						min++;
					}
				}
				int slot = groupSlot(lidx);
				if (slot <= -1 || !slotPaused[slot]) {
					Object[][] grp = actorGroups[lidx];
					int vidx = activeCounts[lidx];
					int lobj = groupCursors[lidx];
					// Groups 0, 5 and 7, and group 1 when it holds a single actor, are ticked from
					// index 0 and ignore the maxX cut-off.
					if (lidx == 5 || lidx == 7 || lidx == 0
							|| singleOpponent && lidx == 1)
						lobj = 0;
					for (int lidx2 = lobj; lidx2 < vidx; lidx2++) {
						Object[] actor_ = grp[lidx2];
						int[] a_state_ = (int[]) actor_[0];
						if (lidx != 5 && lidx != 7 && lidx != 0
								&& (!singleOpponent || lidx != 1))
							if (a_state_[5] > maxX)
								break;
						if ((a_state_[7] & 1) == 1) {
							// updateActor's result becomes the next call's argument, starting from
							// reach.
							obj1 = updateActor(actor_, obj1, interval, vstart);
						}
					}
				}
			}
		}
		for (int lidx = 0; lidx < GROUP_COUNT; lidx++) {
			int vidx = groupCounts[lidx];
			int idx = 0;
			Object[][] grp = actorGroups[lidx];
			for (int obj = 0; obj < vidx; obj++) {
				Object[] actor_ = grp[obj];
				int[] a_state = (int[]) actor_[0];
				// An actor with field 2 at or below 0 is removed only if it sits before groupCursors
				// or beyond maxX.
				if (a_state[2] <= 0)
					if (obj < groupCursors[lidx] || a_state[5] > maxX)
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
				} else if (groupCounts[0] > 0) {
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
					releaseTarget(aY, aX2, actor_);
				}
			}
			groupCounts[lidx] = idx;
		}
		// An empty group 1 switches to state 9, with 5 queued as the next state.
		if (groupCounts[1] < 1) {
			GameRules.nextState = 5;
			GameRules.changeState(9);
		}
	}


	/**
	 * Walks groups 0 to 6 back to front using the counts from the last updateObjects; group 7 is
	 * not notified.
	 */
	private static void notifyAllObjects(int arg0, Object[] arg1, int arg2) {
		for (int i = 0; i < 7; i++) {
			for (int k = activeCounts[i] - 1; k > -1; k--) {
				handleAction(actorGroups[i][k], arg0, arg1, arg2);
			}
		}
	}


	public static void loadLevel(int lid, boolean loadTilesets) {
		try {
			// The level data is chosen by levelTable[0][11]. Any IOException becomes an Error.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameRules.decode(GameRules.getResources(622592360)[levelTable[0][11]])));
			int len;
			int i;
			for (i = spriteNeeded.length - 1; i > -1; i--)
				spriteNeeded[i] = false;
			// Two blocks are skipped, each a signed byte count followed by that many bytes.
			for (i = 0; i < 2; i++) {
				len = in.readByte();
				for (int k = 0; k < len; k++)
					in.readByte();
			}
			spriteNeeded[lid] = true;
			// Old resources are released before the new level's requests.
			if (loadTilesets)
				releaseResources();
			for (i = 0; i < GROUP_COUNT; i++)
				activeCounts[i] = groupCounts[i] = 0;
			for (i = 0; i < MODE_DIR_COUNT; i++)
				slotPaused[i] = false;
			if (loadTilesets) {
				GameRules.requestResource(-2000000006, 1, 0);
				GameRules.requestResource(-2000000006, 2, 0);
				GameRules.requestResource(-2000000006, 0, 0);
				GameRules.requestResource(-2000000006, 3, 0);
			}
			groupCounts[0]++;
			Object[] actor;
			int variant;
			// actorGroups[1] must already hold at least this many actors. The existing objects are
			// filled in, not created.
			groupCounts[1] = in.readUnsignedShort();
			groupCounts[0] = in.readUnsignedShort();
			groupCounts[3] = in.readUnsignedShort();
			groupCounts[6] = in.readUnsignedShort();
			i = in.readUnsignedShort();
			int l = in.readUnsignedShort();
			// The group 7 count is the sum of two stored counts.
			groupCounts[7] = i + l;
			int actorTotal = groupCounts[1];
			singleOpponent = actorTotal == 1;
			for (int actor_type = 0; actor_type < actorTotal; actor_type++) {
				actor = actorGroups[1][actor_type];
				in.readUnsignedByte();
				// Every group 1 actor uses tables[2][lid] as its type.
				int type = lid;
				int[] tdata = tables[2][type];
				if (loadTilesets) {
					GameRules.requestResource(-2000000006, tdata[10], tdata[11]);
					for (int idx = 15; idx < 20; idx++)
						if (tdata[idx] > -1) {
							variant = tables[0][tdata[idx]][11];
							GameRules.requestResource(-2000000006, variant, 0);
							if ((variant = tables[0][tdata[idx]][13]) > -1)
								GameRules.requestResource(-2000000006, tables[0][variant][11], 0);
						}
				}
				variant = in.readUnsignedByte();
				in.readUnsignedByte();
				readActor(actor, 5, in);
				// initOpponent may replace slot 5, so the data read into it is saved and put back.
				int[] odata = (int[]) actor[5];
				initOpponent(actor, type, variant);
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
			resetHero(actor);
			if (loadTilesets) {
				int[] frames = getFrameData(actor);
				for (int idx = 43; idx < 46; idx++) {
					if ((variant = frames[idx]) > -1)
						GameRules.requestResource(-2000000006, tables[0][variant][11], 0);
				}
			}
			int[] adata = (int[]) actor[0];
			adata[5] = i;
			adata[6] = l;
			setFacing(actor, dir);
			adata[2] = maxHealth;
			in.close();
			System.gc();
		} catch (IOException ioeexc) {
			throw new Error(ioeexc.toString());
		}
		// groupCursors is cleared only after a successful load, since an IOException leaves through
		// the Error.
		for (int i = groupCursors.length - 1; i > -1; i--)
			groupCursors[i] = 0;
	}


	// drops the sprite sets that the previous level requested
	private static void releaseResources() {
		for (int i = GameRules.SET_COUNT - 1; i > -1; i--)
			if (GameRules.requested[i])
				GameRules.unloadSpriteSet(i);
	}

	private static int lookupHitStep(byte[] arg0, int arg1, int arg2, int arg3) {
		nextAction = arg3;
		// Records are 13 bytes: two bitmask bytes, then byte pairs from byte 3. arg1 must be 0 to
		// 4 to stay inside a record, and arg2 non-negative. A set bit in byte 0 gives 3 (4 for
		// arg1 3) and one in byte 1 gives 2. Otherwise the pair's first byte is returned, and
		// nextAction takes the second byte only when both bytes are non-negative.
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
				nextAction = arg0[(row + 3) + arg1 * 2 + (1)];
			if (nextAction < 0)
				nextAction = arg3;
		}
		return cell;
	}


	private static void readByteArray(byte[][] arg0, int arg1, DataInputStream arg2) throws IOException {
		// The count is a signed byte of 13-byte records, matching lookupHitStep. A negative
		// count fails the allocation.
		int bytes = arg2.readByte() * 13;
		byte[] return_temp = arg0[arg1] = new byte[bytes];
		for (int i = 0; i < bytes; i++)
			return_temp[i] = arg2.readByte();
	}


	private static void resetHero(Object[] arg0) {
		setActorType(arg0, 1);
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


	private static void drawHitEffect(Object[] arg0, Graphics arg1, int arg2, int arg3) {
		int[] state = (int[]) arg0[0];
		// Drawn only when bit 2048 is set, offset by fields 43 and 44.
		if ((state[7] & 2048) != 0)
			GameRules.drawSprite(hitEffect, arg1, arg2 + state[43], arg3 + state[44]);
	}


	private static void handleHeroInput(Object[] paramArrayOfObject, int paramInt1, int paramInt2) {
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
				int[] arrayOfInt3 = getBounds(paramArrayOfObject);
				int i1 = arrayOfInt[5] + arrayOfInt3[0];
				int i2 = arrayOfInt[6] + arrayOfInt3[1];
				int i3 = i1 + arrayOfInt3[2];
				int i4 = i2 + arrayOfInt3[3];

				// Probes one unit past the left edge; movement left stops only when that side is blocked
				// and the right side is open.
				if ((checkTileCollision(i1 - 1, i2, i1 - 1, i4, (byte)10, 255)) &&
					(!checkTileCollision(i3, i2, i3, i4, (byte)10, 255)) && (arrayOfInt[22] < 0)) {
					arrayOfInt[22] = 0;
				}

				if ((checkTileCollision(i3 + 1, i2, i3 + 1, i4, (byte)5, 255)) &&
					(!checkTileCollision(i1, i2, i1, i4, (byte)5, 255)) && (arrayOfInt[22] > 0))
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
					tryShoot(paramArrayOfObject);
			}
		}
	}


	private static int tickHero(Object[] objs, int paramInt1, int skillPoints, int animID) {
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
			GameRules.advanceAnimation(hitEffect, paramInt1);
			if ((hitEffect[1] != null) && (hitEffect[0][0] == 0)) {
				// Clears bit 0x800 once the effect animation set by heroLandsHit has played through, and
				// updates the local copy too.
				flags = actorVars[7] &= (0x800 ^ 0xFFFFFFFF);
			}
		}

		// Action 18 only moves the actor; changeState refuses to leave it, and bit 0x10 then marks the
		// actor for removal.
		if (actionID == 18) {
			advanceHeroAnimation(objs, paramInt1);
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
			advanceHeroAnimation(objs, paramInt1);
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

		updateHeroState(objs, animID);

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
		int j = attackerClass(arrayOfObject);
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
				setPendingAction(paramArrayOfObject1, i3);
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


	private static void heroLandsHit(Object[] paramArrayOfObject1, Object[] paramArrayOfObject2, int event, boolean paramBoolean) {
		int[] arrayOfInt1 = (int[])paramArrayOfObject1[0];
		int i = arrayOfInt1[33];
		int j = arrayOfInt1[34];

		if ((j == 2) && (i != 4)) {
			arrayOfInt1[27] = (arrayOfInt1[26] = arrayOfInt1[23] = arrayOfInt1[22] = arrayOfInt1[19] = arrayOfInt1[18] = 0);
		}

		if (paramBoolean) {
			if (i == 4) {
				arrayOfInt1[27] = (arrayOfInt1[26] = arrayOfInt1[23] = arrayOfInt1[22] = arrayOfInt1[19] = arrayOfInt1[18] = 0);

				if (attackerClass(paramArrayOfObject2) == 2) {
					paramArrayOfObject1[3] = paramArrayOfObject2;
					setPendingAction(paramArrayOfObject1, 10);
				}
			} else {
				setPendingAction(paramArrayOfObject1, 750);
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

		GameRules.setAnimation(hitEffect, 3, 0, paramBoolean ? 0 : 1, 1);

		arrayOfInt1[7] |= 2048;
	}


	private static void fillHeroHit(Object[] paramArrayOfObject1, Object[] paramArrayOfObject2) {
		int[] arrayOfInt1 = (int[])paramArrayOfObject1[0];
		int i = arrayOfInt1[33];
		int j = arrayOfInt1[34];

		int[] arrayOfInt2 = (int[])paramArrayOfObject2[0];
		for (int k = 0; k < 9; k++) {
			arrayOfInt2[k] = 0;
		}

		int[] arrayOfInt3 = tables[1][0];

		int k = collectBoxes(paramArrayOfObject1, paramArrayOfObject2);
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
		else if (paramInt == 14) { setSlotPaused(8, false); }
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
			arrayOfInt[18] = tables[1][0][7];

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
		// The action's sequence of packed animation ids starts from its first entry.
		setFrameSequence(paramArrayOfObject, GameRules.actionTicks[GameRules.actionAnimIds[i][paramInt]], 0, 0);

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


	private static void setHeroSequence(Object[] paramArrayOfObject, int[] paramArrayOfInt, int paramInt1, int paramInt2) {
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
		if ((n >= 42) || (n == 36)) GameRules.resetSprite(arrayOfInt2);
		else GameRules.setAnimation(arrayOfInt2, 1, 0, n, m);

		arrayOfInt[7] &= -17;
		arrayOfInt[7] |= 8;
	}


	private static void updateHeroState(Object[] actor, int flags) {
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


	private static void advanceHeroAnimation(Object[] actor, int delta) {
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
			GameCanvas.setHeroSequence(actor, state, 10, next);
		}
		// When the overlay ran, the base animation is restarted from its stored parameters and
		// advanced by the overlay's value at index 4.
		if (anim == actor[2]) {
			int[] overlayState = anim[0];
			int[][] baseAnim = (int[][])actor[1];
			int[] params = baseAnim[2];
			GameRules.setAnimation(baseAnim, params[0], params[1], params[2], params[3]);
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
			GameCanvas.sweepCollision(actor);
			int actual = state[5];
			if (wanted != actual) {
				// Worked example: with push 10, if the clamp leaves state[5] 4 units off the
				// requested value, the other actor moves by 10 - 4 = 6.
				otherState[5] = otherState[5] + (push - (actual - wanted));
				GameCanvas.sweepCollision(other);
			}
			return;
		}
		int wanted = otherState[5] = otherX + push;
		GameCanvas.sweepCollision(other);
		int actual = otherState[5];
		if (wanted != actual) {
			state[5] = state[5] - (push + (actual - wanted));
			GameCanvas.sweepCollision(actor);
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
		int count = GameCanvas.groupCounts[1];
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
		// tables[1][0][60..61] whose edges count as in range.
		if (state[33] != 0) {
			int[] limits = GameCanvas.tables[1][0];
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
		// mask. initOpponent sets the mask to -1, which enables every bit.
		if (allowed && (state[35] & ability) != 0) return true;
		return false;
	}


	private static boolean tryShoot(Object[] actor) {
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
		int[] tiles = GameCanvas.tableBoxes[1][tableIndex];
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
			GameRules.vibrate(400);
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


	private static void initProjectile(Object[] actor, int templateIndex, boolean alternate) {
		int[] template = GameCanvas.tables[0][templateIndex];
		// Type is templateIndex + 92, or templateIndex + 72 for the alternate form.
		int type = templateIndex + 92;
		if (alternate) {
			type -= 20;
		}
		GameCanvas.setActorType(actor, type);
		int[] state = (int[])actor[0];
		// At least 1, so the object is not skipped by the state[2] != 0 test in findNearestActor
		// and is not expired at once by tickProjectile.
		state[2] = template[14];
		if (state[2] < 1) {
			state[2] = 1;
		}
		GameCanvas.startAction(actor, 0);
	}


	private static void fillProjectileHit(Object[] actor, Object[] projectile) {
		int[] state = (int[])actor[0];
		int[] projectileState = (int[])projectile[0];
		for (int i = 0; i < 9; ++i) {
			projectileState[i] = 0;
		}
		// The first nine entries are reset before index 8 is set to 1000.
		projectileState[8] = 1000;
		state[7] = state[7] | 0x100;
		GameCanvas.collectBoxes(actor, projectile);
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


	private static void endProjectile(Object[] actor, boolean forward) {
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
		Object[] projectile = GameCanvas.actorGroups[2][GameCanvas.groupCounts[2]++];
		int[] projectileState = (int[])projectile[0];
		GameCanvas.initProjectile(projectile, templateIndex, false);
		projectileState[5] = state[5];
		projectileState[6] = state[6];
	}


	private static void tickProjectile(Object[] actor, int delta) {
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


	private static void initOpponent(Object[] actor, int templateIndex, int action) {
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
		if (GameCanvas.tables[2][templateIndex][20] == 1) {
			state[7] = state[7] | 0x80;
		}
		GameCanvas.startAction(actor, 0);
		GameCanvas.setAiState(actor, 0);
		GameCanvas.tickIdle(actor);
	}


	private static boolean opponentReceivesHit(Object[] actor, Object[] entry) {
		boolean done = false;
		int[] state = (int[])actor[0];
		int targetType = ((int[])entry[0])[6];
		if (state[41] < 0 || targetType == 7) return true;
		int group = state[15] - 22;
		int flags = state[7];
		boolean woman = (flags & 4) != 0;
		boolean aggressive = (flags & 32) != 0;
		boolean targetLeft = ((int[])((Object[])entry[1])[0])[5] < state[5];
		Object[][] abilities = ((Object[][])((Object[])aiData[group])[1]);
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
				state[37] = step = lookupHitStep(part, targetType, counter, action);
				state[40] = nextAction;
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
				// state[38] for aiEvent.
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


	private static void tickOpponent(Object[] actor, int dt) {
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
				aiEvent(actor, 2, null, 0);
			}
			int step;
			if ((step = state[37]) >= 5 && step <= 9) {
				releaseTarget(actorGroups[0][0], 17, actor);
			}
		}
		int group = state[15] - 22;
		int mode = state[36];
		if (mode == 0) {
			aiEvent(actor, 0, null, 0);
			if ((state[3]) == 0) {
				runAiStates(state[35], (Object[][])((Object[])aiData[group])[0], actor);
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
			runAiStates(state[35], (Object[][])((Object[])aiData[group])[0], actor);
		} else if (mode == 2) {
			// state[42] starts at 1500 in opponentReceivesHit. When it runs down to zero, event 19 ends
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
				aiEvent(actor, 19, null, 0);
			}
			state[7] = (state[7]) & -257;
		}
		// state[8] holds the previous flags, so event 20 fires only on the frame bit 32 becomes
		// set. state[32] counts time without bit 32, and chooseAnimation reads it.
		if ((state[7] & 32) != 0) {
			if ((state[8] & 32) != 0) {
				return;
			}
			aiEvent(actor, 20, null, 0);
			state[32] = 0;
			state[33] = Integer.MAX_VALUE;
		} else {
			state[32] += dt;
		}
	}


	private static void setAiState(Object[] actor, int animIdx) {
		if (animIdx != -1) {
			int[] state = (int[])actor[0];
			int resolvedIdx = state[15] - 22;
			Object[][] abilities = (Object[][])((Object[])aiData[resolvedIdx])[0];
			// The old animation gets its closing phase before state[35] is replaced. An index of
			// -1 leaves everything unchanged.
			if (state[35] > -1) {
				exitAiState(state[35], abilities, actor);
			}
			state[35] = animIdx;
			enterAiState(animIdx, abilities, actor);
			state[41] = ((byte[])abilities[animIdx][0])[1];
			state[39] = 0;
		}
	}


	private static void fillOpponentHit(Object[] actor, Object[] state) {
		int[] aa = (int[])actor[0];
		int[] ss = (int[])state[0];
		// The first nine entries are cleared so that modes other than 0 and 1 return zeros beyond
		// what collectBoxes writes.
		for (int arrayIdx = 0; arrayIdx < 9; ++arrayIdx) {
			ss[arrayIdx] = 0;
		}
		collectBoxes(actor, state);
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


	private static void aiEvent(Object[] actor, int event, Object object, int param) {
		boolean repeat = false;
		boolean flag = false;
		int[] state = (int[])actor[0];
		if (event == 11 || event == 12) {
			state[36] = 0;
		}
		int state36 = state[36];
		// Bit 2048, set by onAnimationEvent for actions 11 and 12, stops events from changing the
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
					tickIdle(actor);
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
			setAiState(actor, findTriggerValue(state[35], (Object[][])((Object[])aiData[groupIdx])[0], actor, event));
		}
	}


	private static void startAiAnimation(Object[] actor, int[] ids, int srcX, int x, int y, int zoom, int trans, int frames) {
		int[] state = (int[])actor[0];
		// Mode 1 makes fillOpponentHit copy these fields: y to entry 2, x to 3, zoom to 4, trans to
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


	private static void restartBaseAnimation(Object[] actor) {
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


	private static boolean onAnimationEvent(Object[] actor, int action) {
		boolean state = true;
		int[] state1 = (int[])actor[0];
		switch (action) {
			case 0:
				chooseAnimation(actor);
				break;
			case 2:
				action = ((int[][])actor[1])[2][2];
				if (action == 11) {
					state1[1] = 1;
				} else {
					restartBaseAnimation(actor);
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


	private static void chooseAnimation(Object[] actor) {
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
			stream = new DataInputStream(GameRules.openResource(tileHandles[levelTable[levelIdx][0]]));
			stream.readByte();
			stream.readByte();
			tileSize = stream.readByte();
			if (allocate) {
				tileImageIds = new byte[tileSize];
				tileKinds = new byte[tileSize];
				scriptBytes = new byte[tileSize];
				imageBytes = new byte[tileSize];
			}
			for (int tileIdx = 0; tileIdx < tileSize; ++tileIdx) {
				tileImageIds[tileIdx] = stream.readByte();
				tileKinds[tileIdx] = stream.readByte();
				scriptBytes[tileIdx] = stream.readByte();
				imageBytes[tileIdx] = stream.readByte();
				// Remap stored collision codes to the values the tile tests use
				if (tileKinds[tileIdx] == 1) {
					tileKinds[tileIdx] = 15;
					continue;
				}
				if (tileKinds[tileIdx] != 2) continue;
				tileKinds[tileIdx] = 3;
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
			int fileIdx = levelTable[level][0];
			int[] layerHandles = GameRules.getResourceTable(622592362);
			layerCount = levelTable[level][12];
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
			mapLevel = level;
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
				byte kind = tileKinds[tileData[levelTable[mapLevel][13]][y][x]];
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
						int val = tileData[levelTable[mapLevel][13]][row][col];
						if (15 == tileKinds[val]) {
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


	// Draws the parallax tile layers; the mask picks the band layer, the layers after it or the ones up to it.
	public static void paintTiles(Graphics g, int mask)
	{
		if (!levelLoaded) return;

		int[] level = levelTable[mapLevel];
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
				g.fillRect(viewX, viewY, viewWidth, viewHeight);
			}
		}

		for (int layer = layerStart; layer < layerEnd; layer++)
		{
			// Per-layer parallax factors, where 1024 means the layer moves one-to-one with the view.
			int factor = level[15 + layer * 2 + 0];
			int factorY = level[15 + layer * 2 + 1];

			// The correction is half of (map extent minus view extent) scaled by 1024 - factor; the >>
			// 11 divides by 1024 and halves.
			int scrollX = (int)((long)focusScreenX * factor >> 10);
			scrollX -= toTileUnits(
				(int)((long)((mapWidth << 10) - toFixedUnits(viewWidth)) * (1024 - factor) >> 11));

			int scrollY = (int)((long)focusScreenY * factorY >> 10);
			scrollY -= toTileUnits(
				(int)((long)((mapHeight << 10) - toFixedUnits(viewHeight)) * (1024 - factorY) >> 11));

			int origX = toTileUnits(focusX * factor >> 10) - scrollX;
			int origY = toTileUnits(focusY * factorY >> 10) - scrollY;

			// Floor division by the 8-pixel tile. origY -3 gives row -1 and ty -5, so the partly visible
			// row is still drawn.
			int tileY = origY >= 0 ? origY / 8 : -(-origY + 8 - 1) / 8;
			int ty = tileY * 8 - origY;

			// Rows do not wrap: rows above the map are skipped, and the first row past the bottom ends
			// the loop.
			while (tileY < mapHeight && ty < viewHeight)
			{
				if (tileY >= 0)
				{
					int tileX = origX >= 0 ? origX / 8 : -(-origX + 8 - 1) / 8;
					int tx = tileX * 8 - origX;

					while (tx < viewWidth)
					{
						int col = tileX;

						// the map wraps horizontally
						while (col < 0) col += mapWidth;
						while (col >= mapWidth) col -= mapWidth;

						// tileImageIds maps a tile id to a sprite number; 0 is empty, otherwise the number is
						// one-based into tileImages.
						byte cell = tileImageIds[tileData[layer][tileY][col]];
						if (cell > 0)
						{
							// 20 is Graphics.TOP | Graphics.LEFT.
							tileImages[cell - 1].draw(g, tx + viewX, ty + viewY, 20);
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
		int originY = focusScreenY;
		if (mapMode)
		{
			originY = focusScreenX;
			originX = focusX;
		}
		// Offset on screen relative to the focus; mapMode selects the x axis.
		return originY + toTileUnits(value - originX);
	}


	private static int clampToBounds(int value, boolean mapMode)
	{
		int originY = focusScreenY;
		int extent = viewHeight;
		int clampLow = boundsTop;
		int clampHigh = boundsBottom;
		if (mapMode)
		{
			originY = focusScreenX;
			extent = viewWidth;
			clampLow = boundsLeft;
			clampHigh = boundsRight;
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
		setFocus(x, y);
		scrollToX = x;
		scrollToY = y;
		// setFocus sets bit 0x1 when the focus moves; bit 0x2 is cleared afterwards.
		viewFlags &= ~2;
	}


	private static boolean isOnScreen(Object[] actor)
	{
		boolean result = false;
		int[] state = (int[])actor[0];

		int[] anim = getBounds(actor);
		if (anim == null)
			return false;

		int x = state[5] + anim[0];
		int rightSide = toScreenCoord(x, true);
		int leftSide = toScreenCoord(x + anim[2], true);
		// Visible when the box overlaps the view at all on both axes.
		if (rightSide <= viewWidth && leftSide >= 0)
		{
			int y = state[6] + anim[1];
			int bottomSide = toScreenCoord(y, false);
			int topSide = toScreenCoord(y + anim[3], false);
			if (bottomSide <= viewHeight && topSide >= 0)
			{
				result = true;
			}
		}
		return result;
	}


	private static void setFocus(int p2, int p3)
	{
		int oldX = focusX;
		int oldY = focusY;
		if (oldX != p2)
		{
			focusX = p2;
			viewFlags = (byte)(viewFlags | 0x1);
		}
		if (oldY != p3)
		{
			focusY = p3;
			viewFlags = (byte)(viewFlags | 0x1);
		}
	}


	public static void loadLevelSection(int eventType, int index)
	{
		switch (eventType)
		{
		case -2000000008:
			tileImages = null;
			tileImageIds = null;
			tileKinds = null;
			scriptBytes = null;
			imageBytes = null;
			break;
		case -2000000006:
			// The first pass sizes tileImages exactly and unloads each source before beginLoad.
			int count = levelTable[index][1];
			int total = 0;
			int[][] arr = new int[count][];
			for (int i = 0; i < count; i++)
			{
				int spriteId = 622592375 + levelTable[index][2 + i];
				arr[i] = GameRules.getFrameIds(spriteId);
				total += arr[i].length;
				GameRules.unload(spriteId);
			}
			GameRules.beginLoad();
			tileImages = new GameRules[total];
			// total is reused as the write index.
			total = 0;
			for (int i = 0; i < count; i++)
				for (int j = 0; j < arr[i].length; j++)
					tileImages[(total++)] = GameRules.create(arr[i][j]);
			GameRules.endLoad();
			System.gc();
		}
	}


	private static int[] selectBounds(Object[] actor)
	{
		// Types not listed get defaultBounds; types 72 to 111 get projectileBounds.
		int[] result = defaultBounds;
		int[] state = (int[])actor[0];
		int objectType = state[15];
		int[] frames;
		if ((objectType >= 22) && (objectType < 72))
			frames = tableBoxes[2][(objectType - 22)];
		else if (((objectType >= 72) && (objectType < 92)) || ((objectType >= 92) && (objectType < 112)))
			frames = projectileBounds;
		else {
			if (objectType != 1)
				return result;
			int index = 0;
			// Type 1 uses the second table while state[33] is 4 or 5.
			if ((state[33] == 4) || (state[33] == 5))
				index = 1;
			frames = tableBoxes[1][index];
		}
		result = frames;
		return result;
	}


	private static int[] getTypeTable(Object[] actor)
	{
		// Returns null for types outside the listed ranges. Types 72 to 91 and 92 to 111 each index
		// the same table from the start of their own range.
		int[] result = null;
		int objectType = ((int[])actor[0])[15];
		int[] frames;
		if ((objectType >= 22) && (objectType < 72))
			frames = tables[2][(objectType - 22)];
		else if ((objectType >= 72) && (objectType < 92))
			frames = tables[0][(objectType - 72)];
		else if ((objectType >= 92) && (objectType < 112))
			frames = tables[0][(objectType - 92)];
		else if ((objectType >= 12) && (objectType < 22))
			frames = tables[3][(objectType - 12)];
		else {
			if (objectType != 1)
				return result;
			frames = tables[1][0];
		}
		result = frames;
		return result;
	}


	private static int getSpriteVariant(Object[] actor)
	{
		int objectType = ((int[])actor[0])[15];
		int result = 0;
		int[] arrayData = getFrameData(actor);
		if ((objectType >= 22) && (objectType < 72))
			result = arrayData[11];
		return result;
	}


	private static int getSpriteSet(Object[] actor)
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


	private static void setActorType(Object[] actor, int action)
	{
		// Resets the actor, then sets its new type and zeroes its velocity.
		resetActor(actor, 1);
		int[] arrayData = (int[])actor[0];
		arrayData[15] = action;
		arrayData[19] = 0;
		arrayData[18] = 0;
	}


	private static boolean tryHeroSequence(Object[] actor, int[] states, int mode, int delta)
	{
		boolean result = false;
		int objectType = ((int[])actor[0])[15];
		if (objectType == 1)
		{
			result = true;
			setHeroSequence(actor, states, mode, delta);
		}
		return result;
	}


	private static boolean tryAdvanceHero(Object[] actor, int steps)
	{
		boolean result = false;
		int objectType = ((int[])actor[0])[15];
		if (objectType == 1)
		{
			advanceHeroAnimation(actor, steps);
		}
		return result;
	}


	private static void dispatchActorEvent(Object[] actor, int eventType, Object eventTarget, int mode)
	{
		int objectType = ((int[])actor[0])[15];
		if ((objectType >= 22) && (objectType < 72))
			aiEvent(actor, eventType, eventTarget, mode);
		else if (objectType == 1)
			releaseTarget(actor, eventType, eventTarget);
	}


	private static void fillHitInfo(Object[] actor, Object[] collides)
	{
		int objectType = ((int[])actor[0])[15];
		if ((objectType >= 22) && (objectType < 72))
			fillOpponentHit(actor, collides);
		if (((objectType >= 72) && (objectType < 92)) || ((objectType >= 92) && (objectType < 112)))
			fillProjectileHit(actor, collides);
		else if (objectType == 1)
			fillHeroHit(actor, collides);
	}


	private static void landHit(Object[] actor, Object[] collides, int mode, boolean isRight)
	{
		int objectType = ((int[])actor[0])[15];
		if ((((objectType >= 72) && (objectType < 92)) || ((objectType >= 92) && (objectType < 112))))
			endProjectile(actor, isRight);
		else if (objectType == 1)
			heroLandsHit(actor, collides, mode, isRight);
	}


	private static boolean takeHit(Object[] actor, Object[] collides)
	{
		boolean result = false;
		int objectType = ((int[])actor[0])[15];
		if ((objectType >= 22) && (objectType < 72))
		{
			result = opponentReceivesHit(actor, collides);
		}
		else if ((((objectType < 72) || (objectType >= 92))) && ((objectType < 92) || (objectType >= 112)))
		{
			if (objectType == 1)
			{
				result = receiveHit(actor, collides);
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
		if ((objectType >= 22) && (objectType < 72))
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
		int used = groupCounts[poolType];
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
		Object[] newActor = actorGroups[poolType][(groupCounts[poolType]++)];
		initProjectile(newActor, frameIndex, poolType == 4);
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


	private static void storePosition(Object[] actor, boolean flip)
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


	private static int tickByType(Object[] actor, int mode, int sign, int sign2)
	{
		int[] state = (int[])actor[0];
		int objectType = state[15];
		if ((objectType >= 22) && (objectType < 72))
		{
			tickOpponent(actor, mode);
		}
		if ((objectType >= 72 && objectType < 92) || ((objectType >= 92) && (objectType < 112)))
			tickProjectile(actor, mode);
		else if (objectType == 1)
			mode = tickHero(actor, mode, sign, sign2);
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
		int[] collAt = getBounds(actor);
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
		if(checkTileCollision(left, bottom + 1, right, bottom + 1, (byte)3, 255) && bottom + 1 - (bottom + 1 >> 10 << 10) == 0) {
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
			endProjectile(actor, true);
		}

	}


	private static void drawHeroEffect(Object[] actor, Graphics g, int x, int y) {
		if(((int[])actor[0])[15] == 1) {
			drawHitEffect(actor, g, x, y);
		}

	}


	public static int[] getBounds(Object[] actor) {
		// Every type except 1 gets the shared defaultBounds array, so callers must only read the result
		// and never write into it.
		int[] bounds = defaultBounds;
		int[] state;
		int type;
		if((type = (state = (int[])actor[0])[0]) == 1) {
			bounds = selectBounds(actor);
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
			frames = tables[4][type - 4];
		} else if(type == 1) {
			frames = getTypeTable(actor);
		}

		return frames;
	}


	private static int collectBoxes(Object[] actor, Object[] parts) {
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
		// actionSequence is shared, so this builds the one-entry sequence {1, action} in place. It must
		// be consumed before any other startAction call.
		actionSequence[0] = 1;
		actionSequence[1] = action;
		setFrameSequence(actor, actionSequence, 0, 0);
	}


	private static void setFrameSequence(Object[] actor, int[] sequence, int offset, int index) {
		int[] state = (int[])actor[0];
		int type = state[0];
		boolean handled = false;
		if(type == 1) {
			handled = tryHeroSequence(actor, sequence, offset, index);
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
				animation = getSpriteSet(actor);
			} else if(type >= 4 && type <= 29) {
				animation = getFrameData(actor)[0];
			}

			if(animation > -1) {
				int frame = 0;
				if(type == 1) {
					frame = getSpriteVariant(actor);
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
			storePosition(actor, true);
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
		boolean handled = state[0] == 1 && tryAdvanceHero(actor, elapsed);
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

				GameRules.advanceAnimation(sprite, elapsed);
				if(sprite[1] != null) {
					if(lastFrame != sprite[0][8]) {
						state[7] |= 8;
					}

					if(sprite[0][0] == 0) {
						finished = true;
					}
				}

				if(actor[2] != null) {
					GameRules.advanceAnimation((int[][])actor[2], elapsed);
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
			elapsed = tickByType(actor, elapsed, keyState, keyPressed);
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
			elapsed = updatePhysics(actor, elapsed);
		default:
			return elapsed;
		}
	}


	private static void handleAction(Object[] actor, int action, Object source, int value) {
		if(((int[])actor[0])[0] == 1) {
			dispatchActorEvent(actor, action, source, value);
		}

	}


	public static void paintActor(Object[] actor, Graphics g) {
		int[] state = (int[])actor[0];
		int x = viewX + state[4] + focusScreenX + toTileUnits(state[5] - focusX);
		int y = viewY + focusScreenY + toTileUnits(state[6] - focusY);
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
			drawHeroEffect(actor, g, x, y);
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


	private static void readAiData(Object[][] levels, int index, DataInputStream in) throws IOException {
		Object[] level;
		levels[index] = level = new Object[2];
		// Counts are signed bytes. A value above 127 reads as negative, and the array allocation
		// throws.
		byte groupCount = in.readByte();
		Object[][] groups;
		level[0] = groups = new Object[groupCount][];

		int i;
		for(i = 0; i < groupCount; ++i) {
			readAiGroup(groups, i, in);
		}

		byte abilityCount = in.readByte();
		Object[][] abilities;
		level[1] = abilities = new Object[abilityCount][];

		for(i = 0; i < abilityCount; ++i) {
			loadActorTemplate(abilities, i, in);
		}

	}


	private static void tickIdle(Object[] actor) {
		switch(getFrameData(actor)[20]) {
		case 0:
			restartBaseAnimation(actor);
		default:
		}
	}


	private static boolean checkAction(Object[] actor, int action, Object source, int value) {
		boolean result = false;
		switch(getFrameData(actor)[20]) {
		case 0:
			result = onAnimationEvent(actor, action);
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
			result = (mapHeight << 10) - toFixedUnits(viewHeight) + bounds[3];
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


	private static void readAiState(int[][] target, int index, DataInputStream in) throws IOException {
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
		int[] frameData = getBounds(localHandling);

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
		byte[][] walls = tileData[levelTable[mapLevel][13]];
		for (int c = cA; c <= cB; c++) {
			// A lookup value of 0 for the tile counts as a gap. Either a gap or a tile collision
			// ends the scan.
			if (tileKinds[walls[r][c]] == 0 || collidesWithTile(frameData, lx, y)) {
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
			startAiAnimation(intelligence, aiState, 9, aiState[5], aiState[7], aiState[1] * dir, aiState[2], aiState[8]);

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
			int[] frameDataDiff = getBounds(intelligence);
			switch (aiState[9]) {
			case 0: // Set flags and start action 27
				lh[7] |= 0x12c0;
				aiSequence[1] = 27;
				startAiAnimation(intelligence, aiSequence, 0, 0, 0, 0, 0, 0);
				setFacing(intelligence, 0);
				aiState[10] = 0;
				aiState[9] += 1;
				break;
			case 1: // Move left until off screen
				lh[26] = -22400;
				lh[27] = 0;
				if (!isOnScreen(intelligence)) {
					aiSequence[1] = 40;
					startAiAnimation(intelligence, aiSequence, 0, 0, 0, 0, 0, 0);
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
					aiSequence[1] = 31;
					startAiAnimation(intelligence, aiSequence, 0, aiState[6], 750, aiState[7], aiState[8], 1000);
					aiState[10] = 0;
					aiState[9] += 1;
				}
				break;
			case 4:
				if (aux > 0) {
					aiSequence[1] = 30;
					startAiAnimation(intelligence, aiSequence, 0, aiState[6], 750, aiState[7], aiState[8], 1000);
					aiState[10] = 0;
					aiState[9] += 1;
				}
				break;
			case 5:
				if (aux > 4) {
					aiSequence[1] = 32;
					startAiAnimation(intelligence, aiSequence, 0, aiState[6], 750, aiState[7], aiState[8], 1000);
					aiState[10] = 0;
					aiState[9] += 1;
				}
				break;
			case 6:
				if (aux > 1) {
					aiSequence[1] = 33;
					startAiAnimation(intelligence, aiSequence, 0, aiState[3], 750, aiState[4], aiState[5], 1000);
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
					aiSequence[1] = 26;
					startAiAnimation(intelligence, aiSequence, 0, 0, 0, 0, 0, 0);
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
					aiSequence[1] = 26;
					startAiAnimation(intelligence, aiSequence, 0, 0, 0, 0, 0, 0);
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
				int offset = (getBounds(intelligence)[2] + 1) >> 1;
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
					aiEvent(intelligence, 2, null, 0);
				}
				break;
			}
			break;
		case 7: // Sequence driven by aiState[6]
			frameDataDiff = getBounds(intelligence);
			lh[18] = lh[22] = lh[19] = lh[23] = 0;
			switch (aiState[6]) {
			case 0: // Set flags, face and start the first action
				lh[7] |= 0xd0;
				setFacing(intelligence, aiState[1]);
				aiSequence[1] = aiState[3];
				startAiAnimation(intelligence, aiSequence, 0, 0, 0, 0, 0, 0);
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
					aiSequence[1] = aiState[4];
					startAiAnimation(intelligence, aiSequence, 0, 0, 0, 0, 0, 0);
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
				int[] otherAnim = getBounds(player);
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
				aiEvent(intelligence, 2, null, 0);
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
				aiSequence[1] = 24;
				startAiAnimation(intelligence, aiSequence, 0, 0, 0, 0, 0, 0);
				aiState[4] += 1;
				aiState[5] = 0;
				break;
			case 1: // Move left until off screen
				lh[26] = -22400;
				lh[27] = 0;
				if (!isOnScreen(intelligence)) {
					aiSequence[1] = 32;
					startAiAnimation(intelligence, aiSequence, 0, 0, 0, 0, 0, 0);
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
				aiSequence[1] = 24;
				startAiAnimation(intelligence, aiSequence, 0, 0, 0, 0, 0, 0);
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
					aiEvent(intelligence, 2, null, 0);
				}
				break;
			}
			break;
		}
	}


	/**
	 * Reads one entry of the given table from the stream
	 */
	private static void readAiGroup(Object[][] vehicle, int i, DataInputStream stream) throws IOException {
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
					readAiState(curArr, i3, stream);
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
	private static void enterAiState(int groupID, Object[][] actorField, Object[] intelligenceField) {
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
	private static void exitAiState(int groupID, Object[][] actorField, Object[] intelligenceField) {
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
	private static void runAiStates(int groupID, Object[][] actorField, Object[] intelligenceField) {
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
}
