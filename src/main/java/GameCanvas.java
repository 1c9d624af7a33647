import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
    extends Canvas
    implements Runnable, CommandListener
{
	public static boolean running;
	public static int[][][] frameTable = new int[6][][];
	public static int[][][] frameTablesAlt = new int[6][][];
	public static Object[][] loadedSprites;
	public static int[] keyStates = new int[4];
	public static int[] posBufferB = new int[4];
	public static boolean worldinit = false;
	public static final int[] frameTimers = new int[8];

	private static final int[] activeCounts = new int[8];

	public static Object[][][] actorGroups = new Object[8][][];
	public static final int[] actorGroupsIndex = new int[8];
	public static boolean actorTminitialize = false;
	public static boolean[] cameraFlags = new boolean[6];
	public static int currentLevel;
	public static boolean questEnded;
	public static int[] layerEntries = new int[4];
	public static int[] layerIndex = new int[4];
	public static int[] cameraAnchor = new int[4];
	public static Object[] cameraActor = { new int[89], null };
	public static Object[] proximityState = { new int[89], null };
	public static int[] cameraBounds = new int[4];
	public static int[] cameraLimits = new int[4];
	public static int cameraMaxLimit;
	public static int[][] frameSlots = { new int[12], null, new int[4] };
	public static int[] counters2 = new int[5];
	public static boolean forceWorldInit = false;
	public static int frameRate = 60;
	public static int[][] collisionMap;
	public static boolean[] spriteNeeded = new boolean[30];
	public static int cameraX;
	public static int cameraY;
	public static int animTime;
	public static byte[][][] tileData;
	public static int layerCount;
	public static int mapHeight;
	public static int mapWidth;
	public static boolean stopQuest = false;
	public static int levelProgress = 0;
	public static int cameraX2;
	public static int actionState;
	public static int scrollOffset;
	public static int tileIndex;
	public static int heroX;
	public static int heroY;
	public static int focusX;
	public static int focusY;
	public static int lives;
	public static int scrollToY;
	public static int cameraX3;
	public static int ammo;
	public static int coins;
	public static int combo;
	public static byte direction;
	public static GameRules[] gameRules;
	public static byte[] levelBytes;
	public static byte[] byteBuffer;
	public static byte[] scriptBytes;
	public static byte[] imageBytes;
	public static int[] boundsBuffer = { -64, -64, 128, 128 };
	public static int[] boundsLimit = { -512, -512, 1024, 1024 };
	public static int ticks;
	public static int timer;
	private static int[] argBuffer = new int[2];
	public static int[] eventScript = { 1, 0 };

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
		running = flag;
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

	private static int classifyState(Object[] obj) {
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
			if (frameTable[0] == null) {
				frameTable[0] = new int[byte0][];
				frameTablesAlt[0] = new int[byte0][4];
			}
			int[][] ai = frameTable[0];
			int[][] ai1 = frameTablesAlt[0];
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
			if (frameTable[1] == null) {
				ai = frameTable[1] = new int[byte0][];
				ai1 = frameTablesAlt[1] = new int[2][4];
			}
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

				// Every entry loaded here overwrites counters2 and the same two boxes, so the last
				// entry read decides them; counters2[3] is not set here.
				counters2[0] = ai3[37];
				counters2[1] = ai3[38];
				counters2[2] = ai3[39];
				counters2[4] = ai3[40];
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
			if (frameTable[2] == null) {
				frameTable[2] = new int[byte0][];
				frameTablesAlt[2] = new int[byte0][4];
				loadedSprites = new Object[byte0][];
			}
			ai = frameTable[2];
			ai1 = frameTablesAlt[2];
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
				readLevel(loadedSprites, i3, datainputstream);
				int[] box = ai1[i3];
				box[0] = -(box[2] = ai4[13]) >> 1;
				box[1] = -(box[3] = ai4[14]);
			}

			// the remaining tables are read only once
			if (frameTable[3] != null) {
				datainputstream.close();
				System.gc();
				return;
			}
			byte0 = datainputstream.readByte();
			ai = frameTable[3] = new int[byte0][];
			frameTablesAlt[3] = new int[byte0][4];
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
			ai = frameTable[4] = new int[byte0][];
			for (int k3 = 0; k3 < byte0; k3++) {
				datainputstream.readUnsignedShort();
				int ai7[] = ai[k3] = new int[3];
				ai7[0] = datainputstream.readByte();
				ai7[1] = datainputstream.readByte();
				ai7[2] = datainputstream.readByte();
			}

			byte0 = datainputstream.readByte();
			ai = frameTable[5] = new int[byte0][];
			frameTablesAlt[5] = new int[byte0][4];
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

	private static boolean checkCollision(Object[] obj, Object[] obj1, Object[] obj2, Object[] obj3, boolean flag) {
		int ai[] = (int[]) obj[0];
		int ai1[] = (int[]) obj1[0];
		int ai2[] = (int[]) obj2[0];
		int ai3[] = (int[]) obj3[0];

		int j = ai[0];
		int l = ai1[1];
		for (int i = 0; i < j; i++) {
			if (flag) {
				// keyStates and posBufferB serve as scratch boxes here, so their earlier contents
				// are lost. Boxes are four ints each, from index 9 in the first actor and index 49
				// in the second, shifted by fields 5 and 6 of the matching position actor.
				GameRules.copyBounds(keyStates, 0, ai, 9 + 4 * i);
				keyStates[0] -= ai2[5];
				keyStates[1] -= ai2[6];
			}
			for (int k = 0; k < l; k++)
				if (flag) {
					GameRules.copyBounds(posBufferB, 0, ai1, 49 + 4 * k);
					posBufferB[0] -= ai3[5];
					posBufferB[1] -= ai3[6];
					if (measureDistance(keyStates, posBufferB, obj2, obj3, false) <= 1024)
						return true;

				} else if (GameRules.intersects(null, 0, ai, 9 + 4 * i, ai1, 49 + 4 * k))
					return true;

		}

		return false;
	}

	private static int mapDirection(int i) {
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
		int i = frameTable[1][0][60];
		// The margin is the larger of 1.125 times the frame value (1024 gives 1152) and the
		// look-ahead plus 6144 divided by 1024, since + binds before >>.
		int j = i + (i >> 3);
		int k = computeLookAhead(scrollOffset) + 6144 >> 10;
		if (j < k)
			j = k;
		j = focusX - j;
		for (int l = 0; l < 8; l++) {
			int j1 = frameTimers[l];
			if (j1 > 0) {
				Object aobj[][] = actorGroups[l];
				int k1 = actorGroupsIndex[l];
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
				actorGroupsIndex[l] = k1;
			}
		}

	}

	// slot 8 stands for all slots
	private static void setSlotEnabled(int i, boolean flag) {
		// Only 0 to 5 and 8 are valid; 6 or 7 would index past the six flags.
		if (i == 8) {
			for (int j = 0; j < 6; j++)
				cameraFlags[j] = flag;

		} else {
			cameraFlags[i] = flag;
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
				for (int k = loadedSprites.length - 1; k > -1; k--)
					loadedSprites[k] = null;

				for (int l = 0; l < 8; l++)
					activeCounts[l] = frameTimers[l] = 0;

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
}
