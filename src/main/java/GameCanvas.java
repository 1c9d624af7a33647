/*
 * Runs the game world behind a full-screen MIDP canvas, whose lifecycle, key, paint, command and
 * resize callbacks go to GameRules. Static arrays hold the tile map, the view, the data tables and
 * pools of actors in eight groups. handleEvent allocates the pools, loadSpriteData fills the
 * tables, and the two loadLevel overloads place the actors and read the tiles. Each tick,
 * updateObjects applies hero input, tests attack boxes between hero, opponents and projectiles,
 * and steps each active actor through physics, animation and AI. It then drops removed actors and
 * keeps every group sorted by x. Painting draws parallax tile layers and actor sprites around the
 * focus point.
 */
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
	/**
	 * Number of pause slots in slotPaused. groupSlot maps each actor group to one of them, with
	 * groups 2 and 4 sharing slot 0.
	 */
	public static final int SLOT_COUNT = 6;
	/**
	 * Number of actor groups. Group 0 holds the hero, group 1 the opponents, and groups 2 and 4
	 * the projectiles spawned by opponents and by the hero. Group 7 is updated last, after the
	 * combat pass.
	 */
	public static final int GROUP_COUNT = 8;

	public static boolean suspended;
	/**
	 * Six data tables read by loadSpriteData, one row per entry. Index 0 holds the rows read by
	 * object types 72 to 111, 1 the hero row, 2 the opponent types (object types 22 to 71), 3 the
	 * rows of object types 12 to 21, and 4 the data of actor kinds 4 to 29. Tables 3 to 5 are read
	 * only once.
	 */
	public static int[][][] tables = new int[6][][];
	/**
	 * Boxes {x, y, width, height} per table entry, in fixed units relative to the actor position.
	 * tableBoxes[1] holds the hero's two boxes; the second is used in modes 4 and 5.
	 */
	public static int[][][] tableBoxes = new int[6][][];
	/**
	 * Per opponent type, an Object[2] of {AI groups, hit-reaction templates} built by readAiData.
	 * Slots stay null for types whose data was not read, and event -2000000008 empties them all.
	 */
	public static Object[][] aiData;
	/**
	 * Scratch boxes for attackBoxesHit in sweep mode.
	 */
	public static int[] sweepBoxA = new int[4];
	public static int[] sweepBoxB = new int[4];
	public static boolean worldInit = false;
	/**
	 * Live actors per group. actorGroups[g][0..count-1] are in use and the rest of each pool is
	 * spare; spawnObject hands out the entry at index count.
	 */
	public static final int[] groupCounts = new int[GROUP_COUNT];

	/**
	 * Snapshot of groupCounts taken at the start of updateObjects. notifyAllObjects iterates these
	 * lengths too, so actors spawned during a tick are left out until the next one.
	 */
	private static final int[] activeCounts = new int[GROUP_COUNT];

	/**
	 * Actor pools per group, each actor an Object[] laid out as in the class comment. Only the
	 * groups allocated by event -2000000004 have arrays; the others stay null.
	 */
	public static Object[][][] actorGroups = new Object[GROUP_COUNT][][];
	/**
	 * Per group, the index of the first actor past the left edge of the active window.
	 * updateGroupCursors moves it, and the update and combat loops start from it.
	 */
	public static final int[] groupCursors = new int[GROUP_COUNT];
	/**
	 * True when a level has exactly one opponent. That opponent is then updated every tick,
	 * whatever its x position.
	 */
	public static boolean singleOpponent = false;
	/**
	 * Pause flag per slot. A paused slot skips the hero input (slot 1), the combat pass of its
	 * striking group and the update of the groups mapped to it.
	 */
	public static boolean[] slotPaused = new boolean[SLOT_COUNT];
	/**
	 * Level number last handed to loadLevel by handleEvent.
	 */
	public static int currentLevel;
	/**
	 * Result flag of computeContactTime; false when the push-back step still ran into a tile.
	 */
	public static boolean collisionResolved;
	public static int[] contactBox = new int[4];
	public static int[] boxA = new int[4];
	public static int[] boxB = new int[4];
	/**
	 * Hit record {int[89], owner}. The int array holds [0] attack box count, [1] body box count,
	 * [2] stun, [3] damage, [4] and [5] push, [6] hit kind (7 means none) and [8] lock time. It
	 * has room for ten attack boxes from index 9 and ten body boxes from index 49, four ints each.
	 */
	public static Object[] hitInfoA = { new int[89], null };
	public static Object[] hitInfoB = { new int[89], null };
	public static int[] boxC = new int[4];
	public static int[] boxD = new int[4];
	/**
	 * Second result of lookupHitStep: the follow-up action for the next hit.
	 */
	public static int nextAction;
	/**
	 * Sprite record for the hero's hit spark: {animation state, animation data, parameters {set,
	 * variant, animation, direction}}. heroLandsHit starts it, and drawHitEffect draws it while
	 * flag 0x800 is set.
	 */
	public static int[][] hitEffect = { new int[12], null, new int[4] };
	/**
	 * Damage per hit kind 0 to 4, indexed by the kind that collectBoxes returns for the hero.
	 */
	public static int[] damageTable = new int[5];
	/**
	 * While set, receiveHit skips the hero's health loss; handleHeroInput toggles it when
	 * GameRules.debugMode is on.
	 */
	public static boolean invincible = false;
	/**
	 * Health given to the hero when a level is loaded.
	 */
	public static int maxHealth = 60;
	/**
	 * Rows per level: [0] tile file, [1] tileset count with set offsets from [2], [11] level data
	 * index (read from row 0 only), [12] layer count, [13] collision layer. From [15] on, each
	 * layer has a pair of x and y parallax factors.
	 */
	public static int[][] levelTable;
	/**
	 * One flag per opponent type. loadSpriteData reloads the AI data and box only of flagged
	 * types, and loadLevel flags only the current level's type.
	 */
	public static boolean[] opponentNeeded = new boolean[30];
	/**
	 * Tile ids per [layer][row][column]. Collision tests read only layer levelTable[mapLevel][13].
	 */
	public static byte[][][] tileData;
	public static int layerCount;
	public static int mapHeight;
	public static int mapWidth;
	/**
	 * Set once the tile map is read; paintTiles draws nothing until then.
	 */
	public static boolean levelLoaded = false;
	/**
	 * Level whose levelTable row collision and painting read.
	 */
	public static int mapLevel = 0;
	/**
	 * View rectangle in canvas pixels.
	 */
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Pixel position inside the view where the world point (focusX, focusY), in fixed units of
	 * 1024 per tile, is drawn.
	 */
	public static int focusScreenX;
	public static int focusScreenY;
	public static int focusX;
	public static int focusY;
	public static int scrollToX;
	public static int scrollToY;
	/**
	 * World limits in fixed units that clampToBounds keeps the view inside; the tile loader sets
	 * them to the whole map.
	 */
	public static int boundsLeft;
	public static int boundsTop;
	public static int boundsRight;
	public static int boundsBottom;
	/**
	 * setFocus sets bit 0x1 when the focus moves; setViewPosition clears bit 0x2.
	 */
	public static byte viewFlags;
	public static GameRules[] tileImages;
	/**
	 * Per tile id: image number (0 for none), collision kind and two further bytes, all filled by
	 * loadTileData.
	 */
	public static byte[] tileImageIds;
	public static byte[] tileKinds;
	public static byte[] scriptBytes;
	public static byte[] imageBytes;
	/**
	 * Box {x, y, width, height} for object types 72 to 111: a square an eighth of a tile wide,
	 * centred on the position.
	 */
	public static int[] projectileBounds = { -64, -64, 128, 128 };
	/**
	 * Box for every actor that is not of kind 1: a one-tile square centred on the position.
	 */
	public static int[] defaultBounds = { -512, -512, 1024, 1024 };
	/**
	 * Output of findHitPoint: the centre of the matched sprite part relative to the actor, in
	 * fixed units.
	 */
	public static int hitX;
	public static int hitY;
	/**
	 * Scratch sequence {count, action} filled by startAction.
	 */
	private static int[] actionSequence = new int[2];
	/**
	 * Scratch one-entry sequence {count, action} for startAiAnimation; runAiState writes the
	 * action into [1] just before each use.
	 */
	public static int[] aiSequence = { 1, 0 };

	/**
	 * Full-screen mode gives the canvas the whole display, without the title and command area.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * Leaving the screen pauses the game; showNotify resumes it.
	 */
	public final void hideNotify() {
		GameRules.pauseGame();
	}

	public final void showNotify() {
		GameRules.resumeGame();
	}

	/**
	 * GameRules.consumeRawKey may claim the raw code first. Otherwise the mapped bits are marked
	 * as held and then reported as a press.
	 */
	public final void keyPressed(int code) {
		if (GameRules.consumeRawKey(code)) return;
		int bits = mapKeyCode(code);
		GameRules.setKeyDown(bits);
		GameRules.onKeyPress(bits);
	}

	public final void keyReleased(int code) {
		GameRules.setKeyUp(mapKeyCode(code));
	}

	// translates a device key code into the game's key bit mask
	private int mapKeyCode(int code) {
		// Digit, star and hash codes are tested before game actions. Several digits also carry a
		// direction bit: 2 gives 0x40000 | 0x100 (the up bit), 4 adds 0x40 (left), 6 adds 0x20
		// (right), 8 adds 0x80 (down) and 5 adds 0x10 (fire).
		switch (code) {
			case 48:
				return 0x100000;

			case 49:
				return 0x80000;

			case 50:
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
		int action = 0;
		try {
			// getGameAction throws for a code with no game action; action then stays 0 and the key maps
			// to 0.
			action = getGameAction(code);
		} catch (Exception ex) {
		}
		// MIDP game actions: UP, DOWN, LEFT, RIGHT and FIRE map to 0x100, 0x80, 0x40, 0x20 and
		// 0x10, and GAME_A to GAME_D map to 8, 4, 2 and 1.
		switch (action) {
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

	public static void setSuspended(boolean value) {
		suspended = value;
	}

	/**
	 * Pauses once the elapsed value exceeds GameRules.timeLimit; an equal value does not pause.
	 */
	public static void checkTimeout(long elapsed) {
		if (elapsed > GameRules.timeLimit)
			GameRules.pauseGame();
	}

	/**
	 * A failed platform request is ignored, and the MIDlet is destroyed either way.
	 */
	public static void openUrlAndExit(MIDlet midlet, String url) {
		try {
			midlet.platformRequest(url);
		} catch (Exception ex) {
		}
		midlet.notifyDestroyed();
	}

	public final void run() {
		GameRules.mainLoop();
	}

	/**
	 * Exceptions from one frame are printed rather than thrown out of paint.
	 */
	public final void paint(Graphics g) {
		try {
			GameRules.paintFrame(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		GameRules.handleCommand(command);
	}

	/**
	 * When either dimension is below the GameRules minimum, full-screen mode is requested again
	 * and the game is not resized.
	 */
	public final void sizeChanged(int w, int h) {
		if (h < GameRules.minHeight) {
			setFullScreenMode(true);
			return;
		}
		if (w < GameRules.minWidth) {
			setFullScreenMode(true);
			return;
		} else {
			GameRules.resize(w, h);
			return;
		}
	}

	/**
	 * Classes an actor for hit handling. Kinds 4 to 28 give 4. For kind 1 the object type in
	 * state[15] decides: 22 to 71 give 2, 12 to 21 give 3, 72 to 111 give 0 and type 1 gives 1.
	 * Any other case gives 7. receiveHit lets the hero guard against classes 0 and 2.
	 */
	private static int attackerClass(Object[] actor) {
		int type = ((int[]) actor[0])[0];
		if (type < 4 || type >= 29) {
			if (type != 1)
				return 7;
			type = ((int[]) actor[0])[15];
			if (type >= 22 && type < 72)
				return 2;
			if (type >= 12 && type < 22)
				return 3;
			if (type >= 72 && type < 92)
				return 0;
			if (type >= 92 && type < 112)
				return 0;
			return type != 1 ? 7 : 1;
		} else {
			return 4;
		}
	}

	/**
	 * Reads six tables from one resource. Each table starts with a signed byte count and each
	 * entry with an unsigned short byte length, so entries already present are stepped over by
	 * that length. A second call keeps the loaded rows and only fills gaps, except in table 2,
	 * whose flagged rows are read again. Any IOException becomes an Error.
	 */
	public static void loadSpriteData() {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameRules.loadResource(50332000)));
			// table 0: 15 values per entry
			byte count = in.readByte();
			// Rows are allocated only on the first call; later calls index the same arrays with
			// the count they read.
			if (tables[0] == null) {
				tables[0] = new int[count][];
				tableBoxes[0] = new int[count][4];
			}
			int[][] table = tables[0];
			int[][] boxes = tableBoxes[0];
			for (int e = 0; e < count; e++) {
				int length = in.readUnsignedShort();
				if (table[e] != null) {
					in.skipBytes(length);
					continue;
				}
				int f;
				int[] entry = table[e] = new int[15];
				// Fields 6, 7, 11, 12 and 13 are signed bytes, 8 and 14 are unsigned shorts, and
				// the other eight are ints, so each body takes 8 × 4 + 2 × 2 + 5 = 41 bytes.
				for (f = 0; f < 15; f++) {
					switch (f) {
						case 6:
						case 7:
						case 11:
						case 12:
						case 13:
							entry[f] = in.readByte();
							break;

						case 8:
						case 14:
							entry[f] = in.readUnsignedShort();
							break;

						default:
							entry[f] = in.readInt();
							break;
					}
				}

			}

			// table 1: 66 values per entry, plus two bounding boxes
			count = in.readByte();
			if (tables[1] == null) {
				tables[1] = new int[count][];
				tableBoxes[1] = new int[2][4];
			}
			table = tables[1];
			boxes = tableBoxes[1];
			for (int e = 0; e < count; e++) {
				int length = in.readUnsignedShort();
				if (table[e] != null) {
					in.skipBytes(length);
					continue;
				}
				int f;
				int[] entry = table[e] = new int[66];
				// Eleven fields are bytes and two are shorts, and the other 53 are ints, so a body
				// takes 53 × 4 + 2 × 2 + 11 = 227 bytes.
				for (f = 0; f < 66; f++)
					switch (f) {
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
							entry[f] = in.readByte();
							break;

						case 41:
						case 42:
							entry[f] = in.readShort();
							break;

						default:
							entry[f] = in.readInt();
							break;
					}

				// Every entry loaded here overwrites damageTable and the same two boxes, so the last
				// entry read decides them; damageTable[3] is not set here.
				damageTable[0] = entry[37];
				damageTable[1] = entry[38];
				damageTable[2] = entry[39];
				damageTable[4] = entry[40];
				// box is {x, y, width, height}, anchored at bottom centre
				int[] box = boxes[0];
				// Width 1024 and height 2048 give {-512, -2048, 1024, 2048}. The shift applies
				// after the minus, so an odd width rounds the x offset down: 1025 gives -513.
				box[0] = -(box[2] = entry[28]) >> 1;
				box[1] = -(box[3] = entry[29]);
				box = boxes[1];
				box[0] = -(box[2] = entry[30]) >> 1;
				box[1] = -(box[3] = entry[31]);
			}

			// table 2: entries are (re)loaded only where flagged as needed
			count = in.readByte();
			// Entries here index opponentNeeded, which has 30 flags, so this table may hold at most
			// 30 entries.
			if (tables[2] == null) {
				tables[2] = new int[count][];
				tableBoxes[2] = new int[count][4];
				// aiData is sized together with table 2, one slot per opponent type.
				aiData = new Object[count][];
			}
			table = tables[2];
			boxes = tableBoxes[2];
			for (int e = 0; e < count; e++) {
				int length = in.readUnsignedShort();
				// ByteArrayInputStream ignores the read limit, so reset below returns to the start
				// of this entry's body and skipBytes then steps over all length bytes.
				in.mark(0);
				if (table[e] == null) {
					table[e] = new int[21];
				} else if (!opponentNeeded[e]) {
					in.skipBytes(length);
					continue;
				}
				int f;
				int entry[] = table[e];
				// Fields 0 to 14 hold bytes at 6, 10 and 11, shorts at 9 and 12, and ints
				// elsewhere. Field 11 is always stored as 0, whatever byte was read.
				for (f = 0; f <= 14; f++) {
					switch (f) {
						case 6:
						case 10:
						case 11:
							byte value = in.readByte();
							if (f == 11)
								value = 0;
							entry[f] = value;
							break;

						case 9:
						case 12:
							entry[f] = in.readShort();
							break;

						default:
							entry[f] = in.readInt();
							break;
					}
				}

				// Up to five template indexes follow and are stored in fields 15 to 19. Slots
				// beyond the stored count are set to -1 and read nothing from the stream.
				byte slots = in.readByte();
				for (f = 0; f < 5; f++) {
					entry[f + 15] = -1;
					if (f < slots)
						entry[f + 15] = in.readByte();
				}

				// A value of 1 in field 20 makes initOpponent set flag 0x80 on the opponent.
				entry[20] = in.readByte();
				// Unflagged rows keep their fixed fields but skip their AI data and box: the
				// stream goes back to the body start and steps over the whole entry.
				if (!opponentNeeded[e]) {
					in.reset();
					in.skipBytes(length);
					continue;
				}
				readAiData(aiData, e, in);
				int[] box = boxes[e];
				// Box from fields 13 and 14, anchored at bottom centre like the hero boxes.
				box[0] = -(box[2] = entry[13]) >> 1;
				box[1] = -(box[3] = entry[14]);
			}

			// the remaining tables are read only once
			if (tables[3] != null) {
				in.close();
				System.gc();
				return;
			}
			count = in.readByte();
			table = tables[3] = new int[count][];
			tableBoxes[3] = new int[count][4];
			for (int e = 0; e < count; e++) {
				// The entry length is read and dropped, since every entry of this table is read in
				// full.
				in.readUnsignedShort();
				int entry[] = table[e] = new int[9];
				for (int f = 0; f < 6; f++)
					entry[f] = in.readInt();

				entry[6] = in.readByte();
				entry[7] = in.readByte();
				entry[8] = in.readByte();
			}

			count = in.readByte();
			table = tables[4] = new int[count][];
			for (int e = 0; e < count; e++) {
				in.readUnsignedShort();
				int entry[] = table[e] = new int[3];
				entry[0] = in.readByte();
				entry[1] = in.readByte();
				entry[2] = in.readByte();
			}

			count = in.readByte();
			table = tables[5] = new int[count][];
			tableBoxes[5] = new int[count][4];
			for (int e = 0; e < count; e++) {
				in.readUnsignedShort();
				int entry[] = table[e] = new int[10];
				for (int f = 0; f < 6; f++)
					entry[f] = in.readInt();

				entry[6] = in.readByte();
				// Entries 0 and 2 carry one and three extra bytes and have field 6 reset to 0
				// afterwards. Other entries keep field 6 and leave fields 7 to 9 at 0.
				switch (e) {
					case 0:
						entry[7] = in.readByte();
						break;

					case 2:
						entry[7] = in.readByte();
						entry[8] = in.readByte();
						entry[9] = in.readByte();
						break;

					default:
						continue;
				}
				entry[6] = 0;
			}

			in.close();
			return;
		} catch (IOException ex) {
			throw new Error(ex.toString());
		}
	}

	/**
	 * Tests the attack boxes of the first hit record against the body boxes of the second, and
	 * returns true at the first pair that meets. Without sweep this is a plain rectangle overlap
	 * at the current positions. With sweep, the boxes are made relative to each actor and
	 * computeContactTime decides whether the first actor touches within this step. On contact,
	 * that call also moves the first actor to the contact point and clears its velocity toward the
	 * second.
	 */
	private static boolean attackBoxesHit(Object[] hitsA, Object[] hitsB, Object[] actorA, Object[] actorB, boolean sweep) {
		int a[] = (int[]) hitsA[0];
		int b[] = (int[]) hitsB[0];
		int stateA[] = (int[]) actorA[0];
		int stateB[] = (int[]) actorB[0];

		int attackCount = a[0];
		int bodyCount = b[1];
		for (int i = 0; i < attackCount; i++) {
			if (sweep) {
				// sweepBoxA and sweepBoxB serve as scratch boxes here, so their earlier contents
				// are lost. Boxes are four ints each, from index 9 in the first actor and index 49
				// in the second, shifted by fields 5 and 6 of the matching position actor.
				GameRules.copyRect(sweepBoxA, 0, a, 9 + 4 * i);
				sweepBoxA[0] -= stateA[5];
				sweepBoxA[1] -= stateA[6];
			}
			for (int k = 0; k < bodyCount; k++)
				if (sweep) {
					GameRules.copyRect(sweepBoxB, 0, b, 49 + 4 * k);
					sweepBoxB[0] -= stateB[5];
					sweepBoxB[1] -= stateB[6];
					if (computeContactTime(sweepBoxA, sweepBoxB, actorA, actorB, false) <= 1024)
						return true;

				} else if (GameRules.intersectRects(null, 0, a, 9 + 4 * i, b, 49 + 4 * k))
					return true;

		}

		return false;
	}

	/**
	 * Maps a group to its pause slot: groups 2 and 4 go to slot 0, 0 to 1, 1 to 2, 3 to 3, 6 to 4
	 * and 5 to 5. Group 7 and any other value give -1, which updateObjects treats as never paused.
	 */
	private static int groupSlot(int group) {
		switch (group) {
			default:
				return -1;

			case 4:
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
	public static void updateGroupCursors() {
		// Relies on each group being sorted by x, an order that the compaction at the end of
		// updateObjects keeps.
		int range = tables[1][0][60];
		// The margin is the larger of 1.125 times the range value (1024 gives 1152) and the
		// look-ahead plus 6144 divided by 1024, since + binds before >>.
		int edge = range + (range >> 3);
		int minRange = toFixedUnits(viewWidth) + 6144 >> 10;
		if (edge < minRange)
			edge = minRange;
		// This left edge mirrors maxX in updateObjects; actors at or left of it end up behind the
		// cursor.
		edge = focusX - edge;
		for (int g = 0; g < GROUP_COUNT; g++) {
			int count = groupCounts[g];
			if (count > 0) {
				Object group[][] = actorGroups[g];
				int cursor = groupCursors[g];
				int state[] = null;
				Object actor[];
				// A cursor past the end is clamped to the count so that the backward scan can
				// start from there.
				if (cursor < count) {
					actor = group[cursor];
					state = (int[]) actor[0];
				} else {
					cursor = count;
				}
				// The forward scan stops at the first actor whose x is above the edge. The
				// backward scan steps back while the previous actor's x is not below the edge, so
				// the cursor settles on the first actor at or past it.
				if (cursor < count && state[5] <= edge) {
					for (; cursor < count; cursor++) {
						actor = group[cursor];
						state = (int[]) actor[0];
						if (state[5] > edge)
							break;
					}

				} else {
					for (; cursor > 0;) {
						actor = group[cursor - 1];
						state = (int[]) actor[0];
						if (state[5] < edge)
							break;
						cursor--;
					}

				}
				groupCursors[g] = cursor;
			}
		}

	}

	// slot 8 stands for all slots
	private static void setSlotPaused(int slot, boolean paused) {
		if (slot == 8) {
			for (int s = 0; s < SLOT_COUNT; s++)
				slotPaused[s] = paused;

		} else {
			slotPaused[slot] = paused;
		}
	}

	/**
	 * Handles three loader events. -2000000006 loads the level numbered by level, -2000000008
	 * empties the AI data and every group, and -2000000004 allocates the actor pools before
	 * passing the event on through GameRules.dispatchEvent.
	 */
	public static void handleEvent(int event, int level) {
		switch (event) {
			default:
				break;

			case -2000000006:
				// In debug mode only the first request for level 0, while levelState is -1, loads
				// it. Later requests for level 0 or 1 restart the level, and other levels are
				// ignored.
				if (GameRules.debugMode) {
					System.out.println("Called Parse Level: " + level + ", " + GameRules.levelState);
					if (level == 0 && GameRules.levelState == -1) {
						GameRules.levelState = 0;
						currentLevel = level;
						loadLevel(level, true);
					} else if (level == 0 || level == 1)
						GameRules.restartLevel();
				} else {
					currentLevel = level;
					loadLevel(level, true);
				}
				break;

			case -2000000008:
				// Listeners are told before sprites and counts are cleared. Zero counts make
				// updateGroupCursors skip every group.
				GameRules.dispatchEvent(event, -1, 0);
				// Needs aiData already created by loadSpriteData, since its length is read.
				for (int s = aiData.length - 1; s > -1; s--)
					aiData[s] = null;

				for (int g = 0; g < GROUP_COUNT; g++)
					activeCounts[g] = groupCounts[g] = 0;

				worldInit = false;
				System.gc();
				break;

			case -2000000004:
				// Fresh pools: one hero with five slots, one opponent with six (slot 5 takes the
				// path read by readActor), and six projectiles each for groups 2 and 4. Every
				// other group stays null.
				actorGroups = new Object[GROUP_COUNT][][];
				actorGroups[0] = new Object[1][5];
				actorGroups[1] = new Object[1][6];
				actorGroups[2] = new Object[6][5];
				actorGroups[4] = new Object[6][5];
				// State sizes are 50 ints for the hero, 48 for opponents, 23 for group 7 and 32
				// for the rest. Group 7 actors get no sprite, and only the hero gets an overlay
				// sprite in slot 2.
				for (int g = 0; g < GROUP_COUNT; g++) {
					int size;
					switch (g) {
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
					if (actorGroups[g] != null)
						for (int k = actorGroups[g].length - 1; k > -1; k--) {
							Object actor[] = actorGroups[g][k];
							actor[0] = new int[size];
							if (g != 7) {
								// Each sprite is {animation state of 12 ints, animation data,
								// parameters {set, variant, animation, direction}}.
								actor[1] = new int[][] { new int[12], null, new int[4] };
							}
							if (g == 0) {
								actor[2] = new int[][] { new int[12], null, new int[4] };
							}
						}

				}

				GameRules.dispatchEvent(event, 0, 0);
				break;
		}
	}


	/**
	 * Finds when, during this step, actor A's box first touches actor B's box. A moves from its
	 * saved position (fields 16 and 17) to its current one (5 and 6), while B stays at its current
	 * position, and the boxes are offsets from those positions. On contact within the step, A is
	 * placed at the contact point and its velocity parts toward B are cleared. With pushBack, A is
	 * also moved one unit away from B and swept against tiles.
	 */
	private static int computeContactTime(int[] aabbA, int[] aabbB,
										  Object[] actorA, Object[] actorB, boolean pushBack) {
		// Fraction of the step (1024 = whole step) before the boxes touch; 4096 when they do not
		int contactTime = 4096;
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
		// stepX and stepY give A's start relative to B and relX and relY give its end, so absX and
		// absY are A's movement along each axis.
		int stepX = stateA[16] - stateB[5];
		int stepY = stateA[17] - stateB[6];
		int relX = stateA[5] - stateB[5];
		int relY = stateA[6] - stateB[6];
		// loX to hiX is the stretch of A's movement, measured from its start, over which the boxes
		// overlap on x. For leftward movement the axis is mirrored so that the distance stays
		// positive.
		long loX = contactBox[0] - stepX;
		long hiX = contactBox[0] + contactBox[2] - stepX;
		long absX;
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
			if (absX == 0L && absY == 0L) {
				time = 0;
			} else {
				long scaled;
				long divisor;
				if (absX == 0L) {
					scaled = loY << 10;
					divisor = absY;
				} else if (absY == 0L) {
					scaled = loX << 10;
					divisor = absX;
				} else {
					// With movement on both axes, the entry times loX/absX and loY/absY are
					// compared by cross-multiplying. The later one is kept if it still falls
					// before the other axis's exit; otherwise there is no contact.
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
		if (contactTime < 0)
			contactTime = 0;
		// The time, as a fraction of 1024, scales A's movement since its saved position to give
		// the contact point.
		if (contactTime <= 1024) {
			int storedX = stateA[16];
			int storedY = stateA[17];
			int veloX = stateA[5] - stateA[16];
			int veloY = stateA[6] - stateA[17];
			stateA[5] = stateA[16] + (int) ((long) veloX * contactTime >> 10);
			stateA[6] = stateA[17] + (int) ((long) veloY * contactTime >> 10);
			// The saved position is set to the contact point so that the sweep below starts there;
			// it is restored afterwards.
			stateA[16] = stateA[5];
			stateA[17] = stateA[6];
			int gapX = stateB[5] - stateA[5];
			int gapY = stateB[6] - stateA[6];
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
			stateA[16] = storedX;
			stateA[17] = storedY;
			// A velocity part is cleared when its sign matches the gap to B, that is, when it
			// points toward B or is zero. For example, with B to the left (negative gap) a
			// negative x velocity is cleared.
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
	 * Separates two overlapping actors. With movable set, A is pushed sideways out of B by the
	 * overlap width, capped at eight times maxReach (updateObjects passes elapsed, so 50 caps it
	 * at 400). The x velocities that drive the two together are cleared. Without movable, the
	 * contact-time test with push-back is used. Returns false when A's move ran into a tile, so
	 * the caller can push the other actor instead.
	 */
	private static boolean slideAlongSurface(Object[] actorA, Object[] actorB,
											 int maxReach, boolean movable) {
		int[] stateA = (int[]) actorA[0];
		int[] stateB = (int[]) actorB[0];
		GameRules.copyRect(boxA, 0, getBounds(actorA), 0);
		GameRules.copyRect(boxB, 0, getBounds(actorB), 0);
		boolean resolved = true;
		if (movable) {
			boxA[0] += stateA[5];
			boxA[1] += stateA[6];
			boxB[0] += stateB[5];
			boxB[1] += stateB[6];
			int originalX = boxA[0];
			int originalRight = originalX + boxA[2];
			// boxA is replaced by the overlap of both boxes
			if (GameRules.intersectRects(boxA, 0, boxA, 0, boxB, 0)) {
				// Saving the current position first makes sweepCollision sweep only the nudge.
				stateA[16] = stateA[5];
				stateA[17] = stateA[6];
				int nudge = boxA[2];
				if (nudge > maxReach << 3)
					nudge = maxReach << 3;
				// The overlap lies toward A's right when more of A sticks out on its left, so A
				// moves left; otherwise it moves right.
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
					resolved = false;
				}
			}
		} else {
			computeContactTime(boxA, boxB, actorA, actorB, true);
			resolved = collisionResolved;
		}
		return resolved;
	}


	/**
	 * One world tick. Hero input comes first; then, if time passed, each group is updated in
	 * order. When the loop reaches group 7, it first runs the combat pass between the hero and
	 * groups 1 to 3, and between opponents and group 4. Afterwards every group is compacted:
	 * removed actors move behind the live ones, live ones stay sorted by x, and removals of
	 * opponents or group 5 actors are reported to the hero. With no opponents left, the game
	 * changes state.
	 */
	public static void updateObjects(int elapsed, int pressed, int held) {
		if (!slotPaused[1])
			handleHeroInput(actorGroups[0][0], pressed, held);
		int stepTime = elapsed;
		// Counts are copied once, so the loops below use the lengths at entry even if groupCounts
		// changes during ticks.
		for (int g = 0; g < GROUP_COUNT; g++)
			activeCounts[g] = groupCounts[g];
		int range = tables[1][0][60];
		// The cut-off reaches 1/8 past tables[1][0][60] beyond focusX, and at least
		// (toFixedUnits(viewWidth)+6144)>>10. A value of 160 gives 180.
		int margin = range + (range >> 3);
		int minRange = toFixedUnits(viewWidth) + 6144 >> 10;
		if (margin < minRange)
			margin = minRange;
		// Actors right of maxX are outside the active window. They are neither struck nor updated,
		// and scans over the sorted groups stop at the first such actor.
		int maxX = focusX + margin;
		if (elapsed > 0) {
			for (int g = 0; g < GROUP_COUNT; g++) {
				// The combat pass runs inside the loop at group 7, so groups 0 to 6 have already
				// moved this tick when hits are tested.
				if (g == 7) {
					int[] hitsA = (int[]) hitInfoA[0];
					int[] hitsB = (int[]) hitInfoB[0];
					int attacker = 0;
					while (attacker <= 1) {
						if (!slotPaused[groupSlot(attacker)]) {
							// Group 0 (the hero) is tested against groups 1 to 3, and group 1 (the
							// opponents) only against group 4.
							int firstTarget = attacker == 1 ? 4 : 1;
							int lastTarget = attacker == 1 ? 4 : 3;
							Object[][] grp = actorGroups[attacker];
							int count = activeCounts[attacker];
							for (int i = groupCursors[attacker]; i < count; i++) {
								Object[] aA = grp[i];
								int[] stateA = (int[]) aA[0];
								// Both sides must not be removed, must have health, must carry
								// active flag 1 and must lack flag 512.
								if (stateA[1] != 1 && stateA[2] > 0
									&& (stateA[7] & 1) != 0 && (stateA[7] & 512) == 0) {
									int[] boundsA = getBounds(aA);
									GameRules.copyRect(boxC, 0, boundsA, 0);
									boxC[0] += stateA[5];
									boxC[1] += stateA[6];
									Object[][] grp7 = actorGroups[7];
									int len7 = activeCounts[7];
									for (int k = 0; k < len7; k++) {
										Object[] aB = grp7[k];
										int[] stateB = (int[]) aB[0];
										if ((stateB[7] & 1) != 0) {
											int[] boundsB = getBounds(aB);
											GameRules.copyRect(boxD, 0, boundsB, 0);
											boxD[0] += stateB[5];
											boxD[1] += stateB[6];
											if (((int[]) aB[0])[0] == 2)
												GameRules.intersectRects(null, 0, boxC, 0, boxD, 0);
										}
									}
									if (stateA[5] > maxX)
										break;
									fillHitInfo(aA, hitInfoA);
									// The scan over target groups stops at the first one whose
									// slot is paused.
									for (int targetGroup = firstTarget; targetGroup <= lastTarget && !slotPaused[groupSlot(targetGroup)];
											targetGroup++) {
										Object[][] targets = actorGroups[targetGroup];
										int targetCount = activeCounts[targetGroup];
										Object[] aB;
										int[] stateB;
										for (int k = groupCursors[targetGroup];
												k < targetCount && (stateB = (int[]) (aB = targets[k])[0])[5] <= maxX;
												k++)
											if (stateB[1] != 1 && stateB[2] > 0
													&& (stateB[7] & 1) != 0 && (stateB[7] & 512) == 0) {
												// hitsA[1] is the hero's body box count. Zeroing it
												// while state[32] counts down leaves no box for a
												// target's attack to reach.
												if (attacker == 0 && stateA[32] > 0)
													hitsA[1] = 0;
												fillHitInfo(aB, hitInfoB);
												// Only opponents get the two-way test: they are
												// first separated from the hero, then the hero's
												// attack is tested against them.
												if (targetGroup == 1) {
													// Action 2, or mode 4 on the ground, first uses the
													// contact-time push-back. Then the hero is pushed
													// out, and if a tile stops it the opponent is pushed
													// instead.
													if (stateA[34] == 2
															|| stateA[33] == 4 && (stateA[7] & 32) != 0)
														slideAlongSurface(aA, aB, elapsed, false);
													if (!slideAlongSurface(aA, aB, elapsed, true))
														slideAlongSurface(aB, aA, elapsed, true);
													if (targetGroup == 1 && attackBoxesHit(
															hitInfoA, hitInfoB, aA, aB, false))
														landHit(aA, aB, hitsA[6],
																takeHit(aB, hitInfoA));
												}
												boolean sweep = false;
												// For groups 2 and 4 the sweep is done only when
												// aB[1][2][2] is zero.
												if (sweep = targetGroup == 2 || targetGroup == 4)
													sweep &= ((int[][]) aB[1])[2][2] == 0;
												// Every target's attack is then tested against the
												// hero or opponent. takeHit applies the hit, and its
												// result (guarded for the hero, sequence ended for
												// an opponent, always true for a projectile) goes to
												// landHit for the target.
												if (attackBoxesHit(hitInfoB, hitInfoA, aB, aA, sweep))
													landHit(aB, aA, hitsB[6],
															takeHit(aA, hitInfoB));
											}
									}
								}
							}
						}
						attacker++;
					}
				}
				int slot = groupSlot(g);
				if (slot <= -1 || !slotPaused[slot]) {
					Object[][] grp = actorGroups[g];
					int count = activeCounts[g];
					int first = groupCursors[g];
					// Groups 0, 5 and 7, and a single opponent, run from index 0 with no x
					// cut-off. The other groups run from their cursor until an actor lies beyond
					// maxX.
					if (g == 5 || g == 7 || g == 0
							|| singleOpponent && g == 1)
						first = 0;
					for (int k = first; k < count; k++) {
						Object[] actor = grp[k];
						int[] state = (int[]) actor[0];
						if (g != 5 && g != 7 && g != 0
								&& (!singleOpponent || g != 1))
							if (state[5] > maxX)
								break;
						if ((state[7] & 1) == 1) {
							// updateActor's result becomes the next call's argument, starting from
							// elapsed.
							stepTime = updateActor(actor, stepTime, pressed, held);
						}
					}
				}
			}
		}
		// Compaction runs even when no time passed.
		for (int g = 0; g < GROUP_COUNT; g++) {
			int count = groupCounts[g];
			int live = 0;
			Object[][] grp = actorGroups[g];
			for (int k = 0; k < count; k++) {
				Object[] actor = grp[k];
				int[] stateA = (int[]) actor[0];
				// An actor with field 2 at or below 0 is removed only if it sits before groupCursors
				// or beyond maxX.
				if (stateA[2] <= 0)
					if (k < groupCursors[g] || stateA[5] > maxX)
						stateA[1] = 1;
				// Live actors are swapped to the front, so removed ones stay in the pool for
				// reuse. An insertion step then moves the newcomer left past larger x values: with
				// live x values 10 and 30 and a new 20, it ends between them.
				if (stateA[1] != 1) {
					grp[k] = grp[live];
					grp[live++] = actor;
					// keep the live actors sorted by x position
					int a;
					for (a = live - 1;
							a > 0 && stateA[5] < ((int[]) grp[a - 1][0])[5]; a--)
						grp[a] = grp[a - 1];
					grp[a] = actor;
				} else if (groupCounts[0] > 0) {
					Object[] hero;
					int event;
					if (g == 1) {
						hero = actorGroups[0][0];
						event = 10;
					} else {
						if (g != 5)
							continue;
						hero = actorGroups[0][0];
						event = 14;
					}
					heroEvent(hero, event, actor);
				}
			}
			groupCounts[g] = live;
		}
		// With no opponents left, GameRules moves to state 9 with 5 queued as the next state.
		if (groupCounts[1] < 1) {
			GameRules.nextState = 5;
			GameRules.changeState(9);
		}
	}


	/**
	 * Sends an event to groups 0 to 6, newest actor first, using the counts snapshot from
	 * updateObjects. handleAction passes it on only to actors of kind 1.
	 */
	private static void notifyAllObjects(int event, Object[] source, int value) {
		for (int g = 0; g < 7; g++) {
			for (int k = activeCounts[g] - 1; k > -1; k--) {
				handleAction(actorGroups[g][k], event, source, value);
			}
		}
	}


	/**
	 * Reads the actor layout of a level: group counts, opponent paths and the hero's position.
	 * With loadTilesets, the earlier sprite sets are released and the ones these actors need are
	 * requested. Counts are zeroed, slots unpaused and, on success, cursors reset. Only row 0 of
	 * levelTable selects the data, while the level number selects the opponent type.
	 */
	public static void loadLevel(int level, boolean loadTilesets) {
		try {
			// The level data is chosen by levelTable[0][11]. Any IOException becomes an Error.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameRules.decode(GameRules.getResources(622592360)[levelTable[0][11]])));
			int len;
			int i;
			for (i = opponentNeeded.length - 1; i > -1; i--)
				opponentNeeded[i] = false;
			// Two length-prefixed byte blocks at the start are skipped.
			for (i = 0; i < 2; i++) {
				len = in.readByte();
				for (int k = 0; k < len; k++)
					in.readByte();
			}
			// Only this level's opponent type is flagged, so loadSpriteData loads the AI data and
			// box of that type alone.
			opponentNeeded[level] = true;
			if (loadTilesets)
				releaseResources();
			for (i = 0; i < GROUP_COUNT; i++)
				activeCounts[i] = groupCounts[i] = 0;
			for (i = 0; i < SLOT_COUNT; i++)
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
			// Counts are read for groups 1, 0, 3 and 6, then two counts are summed for group 7.
			groupCounts[1] = in.readUnsignedShort();
			groupCounts[0] = in.readUnsignedShort();
			groupCounts[3] = in.readUnsignedShort();
			groupCounts[6] = in.readUnsignedShort();
			i = in.readUnsignedShort();
			int l = in.readUnsignedShort();
			groupCounts[7] = i + l;
			int actorTotal = groupCounts[1];
			singleOpponent = actorTotal == 1;
			for (int index = 0; index < actorTotal; index++) {
				actor = actorGroups[1][index];
				in.readUnsignedByte();
				// Every group 1 actor uses tables[2][level] as its type.
				int type = level;
				int[] typeTable = tables[2][type];
				if (loadTilesets) {
					// Requests the type's sprite set and variant. For each template in fields 15
					// to 19 it then requests that template's set (field 11) and, when field 13
					// names a follow-up template, that template's set as well.
					GameRules.requestResource(-2000000006, typeTable[10], typeTable[11]);
					for (int idx = 15; idx < 20; idx++)
						if (typeTable[idx] > -1) {
							variant = tables[0][typeTable[idx]][11];
							GameRules.requestResource(-2000000006, variant, 0);
							if ((variant = tables[0][typeTable[idx]][13]) > -1)
								GameRules.requestResource(-2000000006, tables[0][variant][11], 0);
						}
				}
				// This byte becomes the opponent's starting action in state[34].
				variant = in.readUnsignedByte();
				in.readUnsignedByte();
				readActor(actor, 5, in);
				// initOpponent may replace slot 5, so the data read into it is saved and put back.
				int[] points = (int[]) actor[5];
				initOpponent(actor, type, variant);
				actor[5] = points;
				int[] state = (int[]) actor[0];
				// Points hold a count and two more words before the x,y pairs, so points[3] and
				// points[4] are the first point.
				state[5] = points[3];
				state[6] = points[4];
				state[2] = typeTable[9];
			}
			actor = actorGroups[0][0];
			// Pixels to fixed units: 40 gives (40 << 10) / 8 = 5120, five tiles.
			i = (in.readUnsignedShort() << 10) / 8;
			l = (in.readUnsignedShort() << 10) / 8;
			// A non-zero byte starts the hero with facing flag 4.
			int dir = in.readUnsignedByte() == 0 ? 0 : 4;
			resetHero(actor);
			if (loadTilesets) {
				int[] heroData = getActorData(actor);
				// Fields 43 to 45 of the hero row name the templates of its shots, and their
				// sprite sets are requested too.
				for (int idx = 43; idx < 46; idx++) {
					if ((variant = heroData[idx]) > -1)
						GameRules.requestResource(-2000000006, tables[0][variant][11], 0);
				}
			}
			int[] state = (int[]) actor[0];
			state[5] = i;
			state[6] = l;
			setFacing(actor, dir);
			state[2] = maxHealth;
			in.close();
			System.gc();
		} catch (IOException e) {
			throw new Error(e.toString());
		}
		// groupCursors is cleared only after a successful load, since an IOException leaves through
		// the Error.
		for (int i = groupCursors.length - 1; i > -1; i--)
			groupCursors[i] = 0;
	}


	// drops the sprite sets that the previous level requested
	private static void releaseResources() {
		// GameRules.requested marks which sprite sets were asked for; each marked set is unloaded.
		for (int i = GameRules.SET_COUNT - 1; i > -1; i--)
			if (GameRules.requested[i])
				GameRules.unloadSpriteSet(i);
	}

	/**
	 * Picks the reaction step for one hit from an opponent's action records and leaves the
	 * follow-up action in nextAction.
	 */
	private static int lookupHitStep(byte[] steps, int hitKind, int counter, int action) {
		nextAction = action;
		// Records are 13 bytes: two bitmask bytes, then byte pairs from byte 3. hitKind must be 0 to
		// 4 to stay inside a record, and counter non-negative. A set bit in byte 0 gives 3 (4 for
		// hitKind 3) and one in byte 1 gives 2. Otherwise the pair's first byte is returned, and
		// nextAction takes the second byte only when both bytes are non-negative.
		int row = (counter * 13) % steps.length;
		// The counter wraps through the records: with 3 records (39 bytes), counter 4 reads row 52
		// % 39 = 13, the second record. The array must hold at least one record, since the modulo
		// divides by its length.
		byte cell;
		if ((steps[row] & 1 << hitKind) != 0) {
			cell = 3;
			if (hitKind == 3)
				cell = 4;
		} else if ((steps[row + 1] & 1 << hitKind) != 0) {
			cell = 2;
		} else {
			if ((cell = steps[row + 3 + hitKind * 2]) > -1)
				nextAction = steps[row + 3 + hitKind * 2 + 1];
			if (nextAction < 0)
				nextAction = action;
		}
		return cell;
	}


	private static void readByteArray(byte[][] list, int index, DataInputStream in) throws IOException {
		// The count is a signed byte of 13-byte records, matching lookupHitStep. A negative
		// count fails the allocation.
		int bytes = in.readByte() * 13;
		byte[] records = list[index] = new byte[bytes];
		for (int i = 0; i < bytes; i++)
			records[i] = in.readByte();
	}


	/**
	 * Makes the actor the hero: kind 1 and object type 1, cleared timers, a full meter of 102400
	 * with its full flag 0x2000, the fall timer state[31] at 1000, a small upward velocity, and
	 * mode 0 with its default action.
	 */
	private static void resetHero(Object[] actor) {
		setActorType(actor, 1);
		int[] state = (int[]) actor[0];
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
		setMode(actor, 0, 22);
	}


	/**
	 * Draws the hit spark at the pixel offset in state[43] and state[44] while flag 0x800 is set.
	 */
	private static void drawHitEffect(Object[] actor, Graphics g, int x, int y) {
		int[] state = (int[]) actor[0];
		if ((state[7] & 2048) != 0)
			GameRules.drawSprite(hitEffect, g, x + state[43], y + state[44]);
	}


	/**
	 * Turns pressed and held key bits into the hero's mode and action requests. Each option is
	 * gated by canUseAbility, which combines state checks with the mode's mask in state[35]. Mode
	 * switches, back steps and dashes return at once; other requests can stack within one call.
	 */
	private static void handleHeroInput(Object[] actor, int pressed, int held) {
		int[] state = (int[])actor[0];
		boolean busy = false;

		// Fire (0x10, which key 5 also sends as part of 0x8010) asks for mode 9, which setMode
		// resolves to 1, 2 or 3. When the mask allows ability 4096 instead, fire asks for mode 0.
		if ((canUseAbility(actor, 2048)) && ((pressed & 0x8010) != 0)) {
			setMode(actor, 9, 22);
			return;
		}
		if ((canUseAbility(actor, 4096)) && ((pressed & 0x8010) != 0)) {
			setMode(actor, 0, 22);
			return;
		}

		int mode = state[33];
		if ((mode == 6) || (mode == 5)) {
			return;
		}

		int action = state[34];
		int flags = state[7];

		// busy covers hit stun (state[3]) and actions 17, 1 and 0. It blocks jumping and the
		// requests further down.
		if ((state[3] > 0) || (action == 17) || (action == 1) || (action == 0)) {
			busy = true;
		}

		int[] actorData = getActorData(actor);

		if (canUseAbility(actor, 1)) {
			// Speed comes from data field 35 in mode 9 and from field 34 otherwise. Held right
			// (0x20) gives +speed and held left (0x40) -speed in state[22]; in the air the value
			// is four times larger.
			int speed = actorData[(mode == 9 ? 35 : 34)];

			if ((held & 0x20) != 0) {
				state[22] = speed;
			} else if ((held & 0x40) != 0) {
				state[22] = (-speed);
			} else {
				state[22] = 0;
			}

			if ((state[7] & 0x20) == 0) state[22] <<= 2;

			if (state[22] != 0) {
				int[] bounds = getBounds(actor);
				int left = state[5] + bounds[0];
				int top = state[6] + bounds[1];
				int right = left + bounds[2];
				int bottom = top + bounds[3];

				// A leftward push stops when the column just left of the box blocks from its right
				// side (side 10) while the box's own left column is free. The next test is the
				// mirror image for the right (side 5).
				if ((checkTileCollision(left - 1, top, left - 1, bottom, (byte)10, 255)) &&
					(!checkTileCollision(right, top, right, bottom, (byte)10, 255)) && (state[22] < 0)) {
					state[22] = 0;
				}

				if ((checkTileCollision(right + 1, top, right + 1, bottom, (byte)5, 255)) &&
					(!checkTileCollision(left, top, left, bottom, (byte)5, 255)) && (state[22] > 0))
					state[22] = 0;
			}
		} else {
			state[22] = 0;
		}

		// Releasing up (0x100) while rising scales state[19] by data field 33 / 1024: -4096 with
		// 512 becomes -2048, so a short press gives a lower jump.
		if ((state[19] < 0) && ((held & 0x100) == 0)) {
			state[19] = ((int)((long)state[19] * actorData[33] >> 10));
		}

		// forwardKey and dashBit follow facing: without flag 4 forward is 0x20, with it 0x40.
		int forwardKey = 32;
		int dashBit = 8192 << 14;

		if ((flags & 0x4) != 0) {
			forwardKey = 64;
			dashBit = 8192 << 13;
		}

		// During action 2 outside mode 4, not holding forward scales the push in state[26] by the
		// same field 33 factor on each call.
		if ((action == 2) && (mode != 4) && ((held & forwardKey) == 0)) {
			state[26] = ((int)((long)state[26] * actorData[33] >> 10));
		}

		Object[] target = (Object[])actor[3];
		// Keys 7 and 9 (0x2000 and 0x800) pick another target, but only when one is already set.
		if (((pressed & 0x2800) != 0) && (target != null)) {
			actor[3] = (target = findNearestActor(actor));
		}

		// The back-step bit is the other one of the two shifted bits, so it swaps with dashBit
		// when the hero turns.
		if ((canUseAbility(actor, 256)) && (target != null) && (action != 3) && (action != 4)) {
			int backStepBit = 8192 << 13;
			if (forwardKey == 64) backStepBit = 8192 << 14;
			if ((pressed & backStepBit) != 0) {
				changeState(actor, 3, busy);
				return;
			}
		}

		if ((canUseAbility(actor, 512)) && ((pressed & dashBit) != 0)) {
			changeState(actor, 2, busy);
			return;
		}

		if ((canUseAbility(actor, 2)) && ((pressed & 0x100) != 0) && (!busy)) {
			changeState(actor, 7, busy);
		}

		// Keys 1 and 3 ask for action 14. It starts at once only from action 13; otherwise it is
		// queued until the current animation ends.
		if ((canUseAbility(actor, 8)) && ((pressed & 0xA0000) != 0)) {
			changeState(actor, 14, action != 13);
		}

		if (!busy) {
			// Down (0x80) asks for mode 5 through requestAction. Without ability 16, in mode 4
			// with GameRules.debugMode on, it toggles invincibility instead.
			if ((pressed & 0x80) != 0) {
				if (canUseAbility(actor, 16))
					requestAction(actor, 5);
				else if ((GameRules.debugMode) && (mode == 4)) {
					invincible = !invincible;
					GameRules.needsRepaint = true;
				}
			}

			// Up (0x100) asks for mode 6.
			if ((canUseAbility(actor, 32)) && ((pressed & 0x100) != 0)) {
				requestAction(actor, 6);
			}

			// In mode 3 with a target, each call without busy tries to shoot; tryShoot applies the
			// cooldown and meter rules.
			if (target != null) {
				if (mode == 3)
					tryShoot(actor);
			}
		}
	}


	/**
	 * Per-tick hero update. It counts down timers, moves the hero, drops a dead target and charges
	 * the meter. Unless stunned, it advances the animation and the chase logic. It then applies
	 * state transitions and facing, and starts the death action when health runs out. Returns
	 * elapsed as the physics step left it.
	 */
	private static int tickHero(Object[] actor, int elapsed, int pressed, int held) {
		int[] state = (int[])actor[0];
		boolean wasHit = state[3] > 0;

		// state[3] is the stun timer; while it is positive, the animation and chase logic below
		// are skipped.
		state[3] -= elapsed;
		if (state[3] < 0) state[3] = 0;

		elapsed = updatePhysics(actor, elapsed);

		Object[] target = (Object[])actor[3];
		if (actor[3] != null) {
			int[] targetState = (int[])target[0];
			// Drop a target that is dead or flagged as gone
			if ((targetState[2] <= 0) || (targetState[1] == 1)) {
				target = null;
				actor[3] = null;
			}
		}

		// When set, state[46] is a countdown that removes the hero with sound 7 when it expires.
		if (state[46] > 0) {
			state[46] -= elapsed;
			if (state[46] <= 0) {
				state[46] = 0;
				state[1] = 1;
				GameRules.playSound(7);
			}
		}
		// state[32] is the lock timer taken from hit field 8; while it is positive, the hero has
		// no body boxes.
		if (state[32] > 0) {
			state[32] -= elapsed;
			if (state[32] <= 0) state[32] = 0;
		}
		// state[47] counts down a period in which tryShoot spawns kind 2 with no meter cost;
		// repaints are forced meanwhile.
		if (state[47] > 0) {
			state[47] -= elapsed;
			GameRules.needsRepaint = true;
			if (state[47] <= 0) state[47] = 0;
		}
		int mode = state[33];
		int action = state[34];
		int flags = state[7];

		if ((flags & 0x800) != 0) {
			GameRules.advanceAnimation(hitEffect, elapsed);
			if ((hitEffect[1] != null) && (hitEffect[0][0] == 0)) {
				// Clears bit 0x800 once the effect animation set by heroLandsHit has played through, and
				// updates the local copy too.
				flags = state[7] &= ~0x800;
			}
		}

		// Action 18 only plays out its animation, and once it finishes the hero is removed.
		if (action == 18) {
			advanceHeroAnimation(actor, elapsed);
			if ((state[7] & 0x10) != 0) {
				state[1] = 1;
				GameRules.playSound(7);
			}
			return elapsed;
		}

		// Meter in state[45], capped at 102400; bit 0x2000 marks it as having been full
		int chargeRate = 70;
		// The rate is 50 while the meter is not flagged full, 10 when flagged and in mode 3 with a
		// target, and 70 otherwise. At 50, an empty meter fills after 2048 units of elapsed time.
		if ((flags & 0x2000) == 0) {
			chargeRate = 50;
		} else if ((mode == 3) && (target != null)) {
			chargeRate = 10;
		}
		int charge = state[45] + chargeRate * elapsed;
		if (charge >= 102400) {
			charge = 102400;
			state[7] = flags | 0x2000;
		}
		state[45] = charge;

		// Animation and mode logic run only when not stunned. Modes 1 to 3 re-check the chase,
		// except in mode 2 when the animation has not finished and there was no new hit. Modes 0
		// and 4 only look for a new target when theirs is missing or out of range.
		if (state[3] == 0) {
			advanceHeroAnimation(actor, elapsed);
			int currentFlags = state[7];
			if ((mode != 0) && (mode != 4)) {
				if (((mode == 1) || (mode == 2) || (mode == 3)) &&
					(wasHit || (mode != 2) || ((currentFlags & 0x10) != 0))) {
					updateChase(actor);
				}
			} else if ((target == null) || (isOutOfRange(actor, target))) {
				actor[3] = findNearestActor(actor);
			}
			mode = state[33];
			action = state[34];
			target = (Object[])actor[3];
			// state[41] is the shot cooldown, run down here.
			state[41] -= elapsed;
			if (state[41] < 0) state[41] = 0;
			if ((target != null) && (mode == 2)) {
				separateActors(actor, elapsed);
			}
		}

		updateHeroState(actor, held);

		int stateFlags = state[7];
		int velocityX = state[18];
		// Outside modes 4 to 6 the hero turns toward its target, except during action 2. With no
		// target it turns toward its direction of travel.
		if ((mode != 4) && (mode != 6) && (mode != 5)) {
			if (target != null) {
				int[] targetState = (int[])target[0];
				if (action != 2) {
					int diff = targetState[5] - state[5];
					if (diff < 0) stateFlags = setFacing(actor, 4);
					else if (diff > 0) stateFlags = setFacing(actor, 0);
				}
			} else if (velocityX < 0) {
				stateFlags = setFacing(actor, 4);
			} else if (velocityX > 0) {
				stateFlags = setFacing(actor, 0);
			}
		}

		// The fall timer state[31] runs down only while moving down in the air and resets to 1000
		// otherwise. updateHeroState treats a landing after it has reached 0 as a hard landing.
		if ((state[19] > 0) && ((stateFlags & 0x20) == 0)) {
			state[31] -= elapsed;
			if (state[31] < 0) state[31] = 0;
		} else {
			state[31] = 1000;
		}

		// Applied only when slot 8 lacks bit 0x20 while the current flags have it, scaling speed by
		// data value 36 / 1024.
		if (((state[8] & 0x20) == 0) && ((stateFlags & 0x20) != 0)) {
			state[18] = (int)((long)velocityX * getActorData(actor)[36] >> 10);
		}

		// Flag 0x100 mirrors the frame-changed flag 0x8, so collectBoxes counts the hero's attack
		// boxes only on the tick a new frame starts.
		int newFlags = stateFlags & ~0x100;
		if ((newFlags & 0x8) != 0) newFlags |= 0x100;
		state[7] = newFlags;

		// Death vibrates for 400 and starts action 18, which changeState never leaves.
		if (state[2] <= 0) {
			GameRules.vibrate(400);
			changeState(actor, 18, false);
		}
		return elapsed;
	}


	/**
	 * Applies an enemy hit record to the hero and returns whether it was guarded. The hit's x push
	 * gives its side. Facing right (no flag 4), a push of zero or to the left counts as from the
	 * front; facing left, a push of zero or to the right does. Guarding needs mode 0, a hit kind
	 * other than 6, no stun and no action 2. Class 0 hits are guarded from the front, and class 2
	 * hits when grounded and facing opposite to the striking actor.
	 */
	private static boolean receiveHit(Object[] hero, Object[] hit) {
		Object[] attacker = (Object[])hit[1];
		int[] hitInfo = (int[])hit[0];

		boolean guarded = false;
		int attackerKind = attackerClass(attacker);
		int pushX = hitInfo[4];

		int[] state = (int[])hero[0];
		int flags = state[7];
		int[] attackerState = (int[])attacker[0];
		int flipped = (flags & 0x4) != 0 ? 1 : 0;
		int pushRight = pushX >= 0 ? 1 : 0;
		boolean guardedSide = ((flipped & pushRight) != 0) || ((flipped == 0) && (pushX <= 0));

		if ((state[33] == 0) && (hitInfo[6] != 6) && (state[3] == 0) && (state[34] != 2)) {
			if (attackerKind == 0) {
				guarded = guardedSide;
			}
			else if (attackerKind == 2) {
				guarded = ((flags & 0x20) != 0) && ((((attackerState[7] & 0x4) != 0) ? 1 : 0) != flipped);
			}
		}

		if (guarded) {
			changeState(hero, 17, false);
			state[26] = pushX;
		} else {
			// An unguarded hit plays action 0 from the front and 1 from behind, sets the stun from
			// field 2, resets the combo step state[42], takes the damage and replaces the
			// velocities with the push.
			changeState(hero, guardedSide ? 0 : 1, false);
			if (hitInfo[2] > 0) {
				setPendingAction(hero, hitInfo[2]);
			}
			state[42] = 0;
			if (!invincible) state[2] -= hitInfo[3];
			int pushY = hitInfo[5];
			if ((pushX != 0) || (pushY != 0)) {
				state[23] = (state[22] = state[19] = state[18] = 0);
				state[26] = pushX;
				state[27] = pushY;
			}
			if (hitInfo[8] > 0) {
				state[32] = hitInfo[8];
			}
		}
		return guarded;
	}


	/**
	 * Reacts when the hero's attack connects; guarded comes from the victim's takeHit. A dash
	 * stops. In mode 4 a guarded hit stops the hero and, against an opponent, targets it with a
	 * pending value of 10; in other modes a guarded hit gets 750. An unguarded hit in mode 4 costs
	 * a quarter of each speed. Then a spark is placed at the sprite part that matches the hit
	 * kind.
	 */
	private static void heroLandsHit(Object[] actor, Object[] target, int kind, boolean guarded) {
		int[] state = (int[])actor[0];
		int mode = state[33];
		int action = state[34];

		if ((action == 2) && (mode != 4)) {
			state[27] = (state[26] = state[23] = state[22] = state[19] = state[18] = 0);
		}

		if (guarded) {
			if (mode == 4) {
				state[27] = (state[26] = state[23] = state[22] = state[19] = state[18] = 0);

				if (attackerClass(target) == 2) {
					actor[3] = target;
					setPendingAction(actor, 10);
				}
			} else {
				setPendingAction(actor, 750);
			}
		}
		else if (mode == 4) {
			state[18] -= (state[18] >> 2);
			state[19] -= (state[19] >> 2);
			state[26] -= (state[26] >> 2);
			state[27] -= (state[27] >> 2);
		}

		// Hit kinds map back to the part types collectBoxes read them from: 0 to 6, 1 to 4, 2 to 5
		// and 4 to 10. Kind 3 leaves 0.
		int pointKind = 0;
		switch (kind)
		{
		case 0:
			pointKind = 6; break;
		case 1:
			pointKind = 4; break;
		case 2:
			pointKind = 5; break;
		case 4:
			pointKind = 10;
		}

		if (!findHitPoint(actor, pointKind)) return;

		// hitX and hitY are in fixed units, while the spark offset is stored in pixels.
		state[43] = toTileUnits(hitX);
		state[44] = toTileUnits(hitY);

		// The spark plays animation 0 of set 3 for guarded hits and animation 1 otherwise.
		GameRules.setAnimation(hitEffect, 3, 0, guarded ? 0 : 1, 1);

		state[7] |= 2048;
	}


	/**
	 * Builds the hero's hit record: boxes from the current frame, damage from damageTable by hit
	 * kind, and a push chosen from the hero row by action and mode, signed by facing.
	 */
	private static void fillHeroHit(Object[] actor, Object[] hit) {
		int[] state = (int[])actor[0];
		int mode = state[33];
		int action = state[34];

		int[] out = (int[])hit[0];
		for (int i = 0; i < 9; i++) {
			out[i] = 0;
		}

		int[] heroTable = tables[1][0];

		int kind = collectBoxes(actor, hit);
		if (kind != 7) out[3] = damageTable[kind];

		if (action == 14) {
			out[4] = heroTable[48];
			out[5] = heroTable[49];
		} else if (mode == 4) {
			int speed = state[18] + state[26];
			if (speed < 0) speed = -speed;

			// Below half the mode-4 starting speed (row field 7) the attack boxes are dropped, so
			// a slowed hero deals no hit.
			if (speed < heroTable[7] >> 1) {
				out[0] = 0;
			} else {
				out[4] = heroTable[46];
				// Together with the flip for bit 0x4 below, the net sign in mode 4 follows
				// state[18]: a positive speed gives a positive push, a negative speed a negative
				// one, whichever way the actor faces.
				if ((state[7] & 0x4) > 0 ? state[18] > 0 : state[18] < 0) out[4] = (-out[4]);
				out[5] = heroTable[47];
			}
		} else {
			if (action == 2) {
				out[4] = heroTable[54];
				out[5] = heroTable[55];
			} else {
				out[4] = heroTable[58];
				out[5] = heroTable[59];
			}
		}
		if ((state[7] & 0x4) != 0) out[4] = (-out[4]);

		if (state[32] > 0)
			out[1] = 0;
	}


	/**
	 * Event 10 drops the hero's target if it is the removed actor, event 14 unpauses every slot,
	 * and event 16 queues action 13 in mode 2.
	 */
	private static void heroEvent(Object[] hero, int event, Object source) {
		int[] state = (int[])hero[0];
		int mode = state[33];

		if (event == 10) {
			if (source == hero[3]) hero[3] = null;
		}
		else if (event == 14) { setSlotPaused(8, false); }
		else if ((event == 16) && (mode == 2)) {
			state[37] = 13;
		}
	}


	/**
	 * Switches the hero's mode and starts an action: action 21 keeps the current one and 22 picks
	 * a default. Mode 9 is never stored but resolved: no target gives 1, grounded and near the
	 * target gives 2, and anything else gives 3. state[30] selects the seven-field block of the
	 * hero row for the mode, state[35] receives the ability mask, and the queued action is
	 * cleared.
	 */
	private static void setMode(Object[] actor, int mode, int action) {
		int[] state = (int[])actor[0];

		if (mode == 9) {
			if (actor[3] == null) actor[3] = findNearestActor(actor);
			mode = actor[3] == null ? 1 : (state[7] & 0x20) != 0 ? isNear(actor, (Object[])actor[3]) ? 2 : 3 : 3;
		}

		int speedBase = 0;
		if (mode == 4) speedBase = 7;
		else if ((mode == 1) || (mode == 3)) speedBase = 14;
		else if (mode == 2) speedBase = 21;

		state[30] = speedBase;

		if (mode == 2) {
			action = 10;
			state[42] = 0;
		}

		state[33] = mode;
		state[35] = GameRules.modeParams[mode];
		state[37] = 21;

		// state[34] is set to 21 first, so changeState never sees the requested action as a
		// repeat.
		if (action != 21) {
			state[34] = 21;
			changeState(actor, action, false);
		}
		state[7] &= ~0x4000;

		// Mode 0 drops the target. Mode 3 sets 0x4000 and a shot cooldown of 200. Mode 1 sets
		// 0x5000. Mode 4 launches the hero at row field 7 in its facing direction.
		if (mode == 0)
		{
			actor[3] = null;
		}
		else if (mode == 3) {
			state[7] |= 0x4000;
			state[41] = 200;
		}
		else if (mode == 1) {
			state[7] |= 0x5000;
		} else if (mode == 4) {
			state[18] = tables[1][0][7];

			if ((state[7] & 0x4) != 0)
				state[18] = (-state[18]);
		}
	}


	/**
	 * Starts an action, or queues it in state[37] when queue is set. A request is ignored when the
	 * mode's animation table marks the action as 34, once action 18 has started, or when the same
	 * action 2 or 3 is already running. Some actions also set velocities from the actor's data.
	 */
	private static void changeState(Object[] actor, int action, boolean queue) {
		int[] state = (int[])actor[0];

		int mode = state[33];
		int current = state[34];

		// 34 marks an action that is not available in the current mode
		if ((action != 22) && (GameRules.actionAnimIds[mode][action] == 34))
		{
			return;
		}

		if (current == 18)
		{
			return;
		}

		if ((action == current) && ((current == 3) || (current == 2)))
		{
			return;
		}

		if (action == 22) {
			// Action 22 chooses 10 in mode 2; otherwise 8 when falling, 6 when moving and 5 at
			// rest.
			action = mode == 2 ? 10 : state[19] > 0 ? 8 : state[18] != 0 ? 6 : 5;
		}

		if (queue) {
			state[37] = action;
			return;
		}

		state[34] = action;
		// The action's sequence of packed animation ids starts from its first entry.
		setFrameSequence(actor, GameRules.actionTicks[GameRules.actionAnimIds[mode][action]], 0, 0);

		int flags = state[7];
		int flipped = (flags & 0x4) != 0 ? 1 : 0;

		int[] actorData = getActorData(actor);
		// Action 2 launches with data fields 52 and 53, mirrored when facing left.
		if (action == 2) {
			state[26] = actorData[52];

			state[27] = actorData[53];

			if (flipped != 0) state[26] = (-state[26]);

			state[22] = 0;
		} else if (action == 3) {
			state[23] = (state[22] = state[19] = state[18] = 0);

			state[26] = (-actorData[56]);

			state[27] = actorData[57];

			// Pushes back against data value 56, flipped again when bit 0x4 is set.
			if (flipped == 0) return; state[26] = (-state[26]);
		} else if (action == 7) {
			// A jump sets the upward speed from field 32 and clears grounded flag 0x20.
			state[19] = (-actorData[32]);

			state[7] = flags & ~0x20;
		} else if (action == 17) {
			state[23] = (state[22] = 0);

			state[19] = 0;

			state[18] = 0;
		} else if (action == 18) {
			state[22] = 0;

			state[26] = 0;

			if (state[19] >= 0) return; state[19] = 0;
		}
	}


	/**
	 * Hero version of setFrameSequence. It copies the sequence into state[10] onward, plays entry
	 * index on the base sprite in slot 1 and the overlay in slot 2, and marks a new frame.
	 */
	private static void setHeroSequence(Object[] actor, int[] sequence, int offset, int index) {
		int[] state = (int[])actor[0];

		state[9] = index;

		// sequence[offset] is a count; count+1 entries, the count included, are copied from
		// offset into slots 10 onward, e.g. a count of 3 fills slots 10..13.
		for (int i = sequence[offset]; i > -1; i--) {
			state[(10 + i)] = sequence[(offset + i)];
		}
		int packed = state[(11 + index)];
		// The entry packs two animation ids, e.g. 0x0002002C gives overlay = 2 (upper 16 bits) and base = 44
		// (lower 16 bits).
		int overlay = packed >> 16 & 0xFFFF;
		int base = packed & 0xFFFF;

		// Base id 44 sets flags 0x5000 and id 45 keeps them; any other id clears them. The flags
		// choose set 2 over set 1.
		if (base == 44) {
			state[7] |= 0x5000;
		} else if (base != 45) {
			state[7] &= ~0x5000;
		}

		int dir = (state[7] & 0x4) == 0 ? 1 : -1;

		int[][] baseSprite = (int[][])actor[1];
		int[][] overlaySprite = (int[][])actor[2];

		int set = (state[7] & 0x5000) != 0 ? 2 : 1;

		if (base == 44) {
			// Id 44 plays animation 0 of set 2 and is not restarted if the sprite already uses set
			// 2.
			if (baseSprite[2][0] != 2) {
				GameRules.setAnimation(baseSprite, set, 0, 0, dir);
			}
		}
		else if (base == 45) { GameRules.setAnimation(baseSprite, 1, 0, 11, dir);
		}
		else GameRules.setAnimation(baseSprite, set, 0, base, dir);

		// Overlay ids of 42 and above, and id 36, clear the overlay sprite.
		if ((overlay >= 42) || (overlay == 36)) GameRules.resetSprite(overlaySprite);
		else GameRules.setAnimation(overlaySprite, 1, 0, overlay, dir);

		state[7] &= ~0x10;
		state[7] |= 8;
	}


	/**
	 * Applies hero transitions after animation and physics. A finished animation first leaves
	 * temporary modes, or starts the queued, recovery or next combo action. Then two comparisons
	 * pick falling, landing, walking and idle actions: flag 0x20 now against state[8] (the flags
	 * before this tick), and velocity against state[20] and state[21] (the velocities before this
	 * tick).
	 */
	private static void updateHeroState(Object[] actor, int held) {
		int[] state = (int[])actor[0];
		int mode = state[33];
		int action = state[34];
		int finished = (state[7] & 0x10) != 0 ? 1 : 0;
		if (finished != 0) {
			Object[] target = (Object[])actor[3];
			if (mode == 6) {
				// state[48] holds the mode saved by requestAction on entering mode 5. Mode 6
				// returns to mode 9 when it is non-zero, and to mode 0 otherwise.
				int nextMode = state[48] != 0 ? 9 : 0;
				GameCanvas.setMode(actor, nextMode, 22);
			} else if ((mode == 2 || mode == 3) && actor[3] == null) {
				GameCanvas.setMode(actor, 1, 22);
			} else if (mode == 5) {
				GameCanvas.setMode(actor, 4, 5);
			} else if (state[37] != 21) {
				GameCanvas.changeState(actor, state[37], false);
				state[37] = 21;
			} else if (action == 9 || action == 17 || action == 4 || action == 1 || action == 0) {
				GameCanvas.changeState(actor, 22, false);
			} else if (GameCanvas.canUseAbility(actor, 4)) {
				int[] targetState = (int[])target[0];
				// The combo step is the target's state[39] modulo 3, so actions 10, 11 and 12
				// follow the opponent's hit counter.
				state[42] = targetState[39] % 3;
				GameCanvas.changeState(actor, 10 + state[42], false);
			}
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
		// A back step ends on landing with action 4.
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
		// Leaving the ground halves a dash push, and switches to the falling action only when
		// already moving down.
		if (wasGrounded != 0 && grounded == 0) {
			if (action == 2) {
				state[26] = state[26] >> 1;
				state[27] = state[27] >> 1;
			}
			if (state[19] <= 0) return;
			GameCanvas.changeState(actor, 8, false);
			return;
		}
		// On landing, a fall timer still above 0 gives the default action. A fall that ran it out
		// stops the hero with a pending value of 100 and plays action 9.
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
		// Passing the peak of a jump starts the falling action.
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
			// In mode 4, a speed under 2048 with neither left nor right held stops the hero;
			// upward speed starts action 7.
			int speed = state[18];
			if (speed < 0) {
				speed = -speed;
			}
			if ((held & 0x60) == 0 && speed > 0 && speed < 2048) {
				state[18] = 0;
				GameCanvas.changeState(actor, 5, false);
				return;
			}
			if (state[19] >= 0) return;
			GameCanvas.changeState(actor, 7, false);
			return;
		}
	}


	/**
	 * Advances the hero's animation. The overlay sprite drives when it has an animation, otherwise
	 * the base one does. When it plays out, the next sequence entry starts, staying on the last
	 * one; reaching the end sets finished flag 0x10 and sends event 13 to all objects.
	 */
	private static void advanceHeroAnimation(Object[] actor, int delta) {
		int[] state = (int[])actor[0];
		int mode = state[33];
		int action = state[34];
		int velX = state[18];
		if (action != 9 && (state[7] & 0x20) != 0 && mode != 2 && velX != 0) {
			// While walking on the ground the step is scaled by speed: at the mode's top speed
			// (the data value at state[30]) time runs twice as fast, and at half that speed it is
			// unchanged.
			int[] actorData = GameCanvas.getActorData(actor);
			int speed = velX;
			if (velX < 0) {
				speed = -speed;
			}
			// scale the animation step by the current walking speed
			delta = (int)((long)speed * delta * 2L / actorData[state[30]]);
		}
		// Clears bits 0x8 (frame changed) and 0x10 (finished).
		state[7] = state[7] & ~0x18;
		int[][] anim = (int[][])actor[2];
		int done = 1;
		// A negative set in the overlay's parameters means the overlay has no animation.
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
			int next = state[9] + 1;
			int limit = state[10];
			done = next >= limit ? 1 : 0;
			if (next >= limit) {
				next = limit - 1;
			}
			GameCanvas.setHeroSequence(actor, state, 10, next);
		}
		// When the overlay drives, the base sprite is set again from its own parameters and
		// advanced by the overlay's field 4.
		if (anim == actor[2]) {
			int[] overlayState = anim[0];
			int[][] baseAnim = (int[][])actor[1];
			int[] params = baseAnim[2];
			GameRules.setAnimation(baseAnim, params[0], params[1], params[2], params[3]);
			GameRules.advanceAnimation(baseAnim, overlayState[4]);
		}
		state[7] = state[7] & ~0x10;
		if (done != 0) {
			state[7] = state[7] | 0x10;
			GameCanvas.notifyAllObjects(13, null, 0);
		}
	}


	/**
	 * Mode logic for the hero in modes 1 to 3. It finds a target and falls back to mode 1 when
	 * none is found or the target is out of range. It uses mode 3 at a distance and mode 2 when
	 * near and grounded. After a finished animation other than a back step, it goes from mode 2
	 * back to mode 3.
	 */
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
			// During a back step the mode changes without a new action (21).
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


	/**
	 * Keeps the hero about one width apart from its target (target data field 7) when both stand
	 * on the ground on the same row within three widths. Too close pushes them apart, too far
	 * pulls them together, never by more than the gap. Normally the hero moves and the target
	 * takes what a wall refuses. When the hero's push in state[26] points at the target, the
	 * target moves instead.
	 */
	private static void separateActors(Object[] actor, int delta) {
		int[] state = (int[])actor[0];
		int[] actorData = GameCanvas.getActorData(actor);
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
		int[] otherData = GameCanvas.getActorData(other);
		int x = state[5];
		int otherX = otherState[5];
		int width = otherData[7];
		int distance = otherX - x;
		if (distance < 0) {
			distance = -distance;
		}
		if (distance > width * 3) {
			return;
		}
		// Width 2048 at distance 1024 gives overlap 1024, so the hero steps back by the push, at
		// most 1024. At distance 3000 the overlap is -952, and the push draws them together by at
		// most 952.
		int overlap = width - distance;
		// Push per tick scales with this actor's speed and delta. Example: speed 2000 and
		// delta 50 give 2000 * 3 * 50 / 1000 = 300, then clamped to the overlap.
		int push = actorData[state[30]] * 3 * delta / 1000;
		boolean otherOnLeft = otherX < x;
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


	/**
	 * Picks a target among live, on-screen, in-range opponents. Distance is squared and divided by
	 * 1024 (2048 apart gives 4096), less 1024 for candidates on the facing side. A same-row
	 * candidate takes first place over a closer one until a same-row candidate holds it; after
	 * that, only closer ones replace it. If the pick is the current target and a runner-up exists,
	 * the runner-up is returned, so repeated calls cycle targets. The pick goes to
	 * GameRules.markTarget.
	 */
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
			if (candidateState[2] != 0 && candidateState[1] != 1 && GameCanvas.isOnScreen(candidate) && !GameCanvas.isOutOfRange(actor, candidate)) {
				int dx = state[5] - candidateState[5];
				int dy = state[6] - candidateState[6];
				int distance = (int)((long)dx * dx + (long)dy * dy >> 10);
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
		if (actor[3] == nearest && secondNearest != null) {
			nearest = secondNearest;
		}
		if (nearest != null) {
			GameRules.markTarget(nearest);
		}
		return nearest;
	}


	/**
	 * True when the target lies within its own reach (data field 8) by squared distance and is not
	 * two tiles or more below the actor. Any height above the actor counts as level.
	 */
	private static boolean isNear(Object[] actor, Object[] target) {
		int[] state = (int[])actor[0];
		int[] targetState = (int[])target[0];
		int dx = targetState[5] - state[5];
		int dy = targetState[6] - state[6];
		int[] targetData = GameCanvas.getActorData(target);
		int reach = targetData[8];
		if ((int)((long)dx * dx + (long)dy * dy >> 10) > (int)((long)reach * reach >> 10)) return false;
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


	/**
	 * Ability bits and their extra conditions. 1 (move) needs no stun, is blocked when airborne in
	 * mode 4 and in actions 2, 3, 14 and 17. Abilities 2, 16, 256 and 512 need ground, and 2 is
	 * also blocked in actions 2 and 3. 4 needs ground, mode 2 and a target. 8 is blocked in
	 * actions 15 and 19. 8192 works only in action 15. 2048 and 4096 are blocked in actions 2 and
	 * 3. Action 18 blocks everything.
	 */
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


	/**
	 * Shoots once the cooldown state[41] is over and flags 0x1000, 0x2000 and 0x4000 are all set.
	 * Each shot normally costs 20480 of the 102400 meter. A meter that drops below 0 clears
	 * 0x2000, which blocks shooting until tickHero refills the meter to the cap.
	 */
	private static boolean tryShoot(Object[] actor) {
		int[] state = (int[])actor[0];
		if (state[41] > 0) return false;
		// Requires all three bits 0x1000, 0x2000 and 0x4000.
		if ((state[7] & 0x7000) != 0x7000) {
			return false;
		}
		int kind = 0;
		if (state[47] > 0) {
			kind = 2;
		} else {
			state[45] = state[45] - 20480;
		}
		if (state[45] < 0) {
			state[7] = state[7] & ~0x2000;
		}
		// kind selects the template at hero data field 43 + kind, and the shot flies forward from
		// the sprite part of type 2.
		Object[] spawned = GameCanvas.spawnObject(actor, kind, 0, 0, true, false);
		if (spawned == null) {
			return false;
		}
		// The spawned object's actorData[8] becomes the wait in state[41]. No new acquisition
		// happens while state[41] is positive.
		state[41] = GameCanvas.getActorData(spawned)[8];
		return true;
	}


	/**
	 * True when the hero's box (the mode 4/5 box if ability 16 is available) fits at the current
	 * position without overlapping a fully solid tile.
	 */
	private static boolean canMoveToTile(Object[] actor) {
		int[] state = (int[])actor[0];
		int tableIndex = 0;
		if (GameCanvas.canUseAbility(actor, 16)) {
			tableIndex = 1;
		}
		int[] tiles = GameCanvas.tableBoxes[1][tableIndex];
		if (GameCanvas.collidesWithTile(tiles, state[5], state[6])) return false;
		return true;
	}


	/**
	 * Enters the given mode with action 5 only when canMoveToTile allows it; otherwise it vibrates
	 * for 400. Mode 5 first saves the current mode in state[48].
	 */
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


	/**
	 * Normally stores the value as the stun timer state[3]. In mode 4, if the box fits, the hero
	 * switches to mode 6 and the value goes to state[49] instead.
	 */
	private static void setPendingAction(Object[] actor, int value) {
		int[] state = (int[])actor[0];
		int slot = 3;
		if (state[33] == 4 && GameCanvas.canMoveToTile(actor)) {
			GameCanvas.requestAction(actor, 6);
			slot = 49;
		}
		state[slot] = value;
	}


	/**
	 * Turns a pool actor into a projectile from tables[0]: object type 92 + index, or 72 + index
	 * for the hero's pool. Both ranges read the same template row.
	 */
	private static void initProjectile(Object[] actor, int templateIndex, boolean alternate) {
		int[] template = GameCanvas.tables[0][templateIndex];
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
		// Action 0 is the moving state: tickProjectile applies physics only while the base
		// animation is 0.
		GameCanvas.startAction(actor, 0);
	}


	/**
	 * Fills the hit record passed as the second argument for a projectile. Flag 0x100 keeps its
	 * attack boxes active every tick. The kind is 3 unless a part gave 6, damage is data field 7,
	 * the push is the velocity scaled by fields 9 and 10 over 1024, and the lock time is 1000.
	 */
	private static void fillProjectileHit(Object[] actor, Object[] projectile) {
		int[] state = (int[])actor[0];
		int[] projectileState = (int[])projectile[0];
		for (int i = 0; i < 9; ++i) {
			projectileState[i] = 0;
		}
		projectileState[8] = 1000;
		state[7] = state[7] | 0x100;
		GameCanvas.collectBoxes(actor, projectile);
		if (projectileState[6] != 6) {
			projectileState[6] = 3;
		}
		long velX = state[18];
		long velY = state[19];
		int[] actorData = GameCanvas.getActorData(actor);
		projectileState[3] = actorData[7];
		projectileState[4] = (int)(velX * (long)actorData[9] >> 10);
		projectileState[5] = (int)(velY * (long)actorData[10] >> 10);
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


	/**
	 * Ends a projectile that is still moving (animation 0) and has no timer (field 14 zero). A
	 * burst (tile contact, or a guarded or ended hit) plays action 2, otherwise action 1. If field
	 * 13 names a template, a follow-up projectile is spawned at the same spot.
	 */
	private static void endProjectile(Object[] actor, boolean burst) {
		int[] state = (int[])actor[0];
		int[] actorData = GameCanvas.getActorData(actor);
		if (actorData[14] != 0) return;
		int anim = ((int[][])actor[1])[2][2];
		if (anim != 0) return;
		if (burst && anim != 2) {
			GameCanvas.startAction(actor, 2);
		} else if (!burst && anim != 1) {
			GameCanvas.startAction(actor, 1);
		}
		int templateIndex = actorData[13];
		if (templateIndex <= -1) return;
		// The follow-up always comes from group 2's pool, whichever pool the ending projectile
		// belongs to.
		Object[] projectile = GameCanvas.actorGroups[2][GameCanvas.groupCounts[2]++];
		int[] projectileState = (int[])projectile[0];
		GameCanvas.initProjectile(projectile, templateIndex, false);
		projectileState[5] = state[5];
		projectileState[6] = state[6];
	}


	/**
	 * Moves a projectile while its animation is 0. It is removed once out of the hero's range or
	 * when a later animation finishes. For timed projectiles (field 14) state[2] counts down, and
	 * action 1 starts when it falls below 1.
	 */
	private static void tickProjectile(Object[] actor, int delta) {
		int[] state = (int[])actor[0];
		int anim = ((int[][])actor[1])[2][2];
		if (anim == 0) {
			GameCanvas.updatePhysics(actor, delta);
		}
		if (GameCanvas.isOutOfRange(GameCanvas.actorGroups[0][0], actor)) {
			state[1] = 1;
		}
		GameCanvas.updateFrame(actor, delta);
		if (anim != 0 && (state[7] & 0x10) != 0) {
			state[1] = 1;
		}
		int[] actorData = GameCanvas.getActorData(actor);
		if (anim == 0 && actorData[14] != 0) {
			state[2] = state[2] - delta;
			if (state[2] < 1) {
				GameCanvas.startAction(actor, 1);
			}
		}
	}


	/**
	 * Reads one hit-reaction template as {int[17], byte[][] action records}. opponentReceivesHit
	 * reads values 0 to 2 as action choices, 3 to 12 as the animation per step, and 13 to 16 as
	 * the pushes for steps 2 and 3.
	 */
	private static void loadActorTemplate(Object[][] templates, int index, DataInputStream in) throws IOException {
		Object[] template = templates[index] = new Object[2];
		int[] values = new int[17];
		template[0] = values;
		byte partCount = in.readByte();
		byte[][] parts = new byte[partCount][];
		template[1] = parts;
		for (int i = 0; i < partCount; i++) {
			GameCanvas.readByteArray(parts, i, in);
		}
		// the first 13 values are bytes, the rest fixed-point ints
		for (int i = 0; i < 17; i++) {
			// The ints carry four extra fraction bits, which the shift drops: 16384 becomes 1024.
			values[i] = i < 13 ? in.readByte() : in.readInt() >> 4;
		}
	}


	/**
	 * Sets up an opponent of the given type: object type 22 + index, every ability bit, no stun or
	 * lock, and state[38] at 11 (no pending step). The starting action goes to state[34], and then
	 * AI state 0 is entered and the base animation chosen.
	 */
	private static void initOpponent(Object[] actor, int templateIndex, int action) {
		GameCanvas.setActorType(actor, templateIndex + 22);
		int[] state = (int[])actor[0];
		// For opponents state[35] is also the AI state index; -1 lets setAiState below enter state
		// 0 without exiting an earlier one.
		state[35] = -1;
		state[32] = 0;
		state[3] = 0;
		// tickOpponent resets state[33] to this value on each landing.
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
		GameCanvas.resetAnimation(actor);
	}


	/**
	 * Applies a hit to an opponent through its current hit-reaction template (state[41]). Returns
	 * true when the reaction sequence ended, which the striking side treats as guarded; a negative
	 * template index or hit kind 7 also returns true. Otherwise the opponent enters hit mode 2 for
	 * 1500 and takes a step from the template's records. Unless the sequence ended, it also loses
	 * health and takes the push.
	 */
	private static boolean opponentReceivesHit(Object[] actor, Object[] hit) {
		boolean done = false;
		int[] state = (int[])actor[0];
		int hitKind = ((int[])hit[0])[6];
		if (state[41] < 0 || hitKind == 7) return true;
		int group = state[15] - 22;
		int flags = state[7];
		boolean flipped = (flags & 4) != 0;
		boolean aggressive = (flags & 32) != 0;
		boolean attackerLeft = ((int[])((Object[])hit[1])[0])[5] < state[5];
		Object[][] abilities = (Object[][]) aiData[group][1];
		Object[] ability = abilities[state[41]];
		int[] parts = (int[])ability[0];
		byte[][] actions = (byte[][])ability[1];
		int counter = state[39];
		int action;
		if ((action = state[40]) >= 0 && hitKind != 7) {
			state[36] = 2;
			state[42] = 1500;
			int step;
			if (hitKind == 6) {
				state[37] = step = 0;
			} else {
				if (counter == 0) {
					// On the first hit of a sequence the template action is chosen: value 2 when
					// airborne, 0 when the striking actor stands on the side the opponent faces,
					// and 1 when it is behind.
					state[40] = action = parts[!aggressive ? 2 : attackerLeft == ((flags & 4) != 0) ? 0 : 1];
				}
				byte[] part = actions[action];
				state[37] = step = lookupHitStep(part, hitKind, counter, action);
				state[40] = nextAction;
				int facingBits = part[counter * 13 % part.length + 2];

				// Whether the player stands left of this actor
				boolean playerLeft = ((int[])(actorGroups[0][0][0]))[5] < state[5];
				// Bit 1: face toward the player's side; bit 2: face away from it
				if ((facingBits & 0x01) != 0) {
					flags &= ~0x0004;
					if (playerLeft) flags |= 0x0004;
				}
				if ((facingBits & 0x02) != 0) {
					flags |= 0x0004;
					if (playerLeft) flags &= ~0x0004;
				}
				state[7] = flags;
				flipped = (flags & 4) != 0;
				// Steps 2, 3 and 4 end the sequence: the counter is reset and the step is kept in
				// state[38] for aiEvent.
				done = step == 2 || step == 3 || step == 4;
				state[23] = (state[22] = 0);
				if (done) {
					if (step == 3) {
						state[26] = parts[15];
						state[27] = parts[16];
						if (!flipped) state[26] = -state[26];
					}
					state[38] = step;
					state[39] = 0;
				} else {
					state[39] = counter + 1;
				}
			}
			// Steps 5 to 9 send the hero event 16, which queues action 13 in mode 2.
			if (step >= 5 && step <= 9) heroEvent(actorGroups[0][0], 16, actor);
			int anim;
			if ((anim = parts[3 + step]) > -1) startAction(actor, anim);
			if (step == 2) {
				state[26] = parts[13];
				state[27] = parts[14];
				if (!flipped) {
					state[26] = -state[26];
				}
			} else if (step == 3) {
				state[26] = parts[15];
				state[27] = parts[16];
				if (!flipped) {
					state[26] = -state[26];
				}
			}
			if (!done) {
				state[2] -= ((int[])hit[0])[3];
				int pushX = ((int[])hit[0])[4], pushY = ((int[])hit[0])[5];
				if (pushX != 0 || pushY != 0) {
					state[23] = 0; state[22] = 0; state[19] = 0; state[18] = 0;
					// Step 1 takes the full push, and steps 0 and 5 only its x part.
					if (step == 1) {
						state[26] = pushX; state[27] = pushY;
					} else if (step == 0 || step == 5) {
						state[26] = pushX;
					}
				}
			}
			// Health floors at 0, and the hero drops this opponent as its target.
			if (state[2] < 0) {state[2] = 0; heroEvent(actorGroups[0][0], 10, actor);}
			return done;
		}
		return true;
	}


	/**
	 * Per-tick opponent update: animation and physics, then by state[36]. Mode 0 sends event 0 and
	 * runs the AI state list, mode 1 (an attack started by the AI) keeps running it, and mode 2 is
	 * the hit reaction. A dead opponent only waits to settle and plays out its death animation.
	 */
	private static void tickOpponent(Object[] actor, int elapsed) {
		int[] state = (int[])actor[0];
		int flags = state[7];
		boolean grounded = (flags & 32) != 0;
		updateFrame(actor, elapsed);
		updatePhysics(actor, elapsed);
		// At exactly 0 health, once grounded and not moving up, or with flag 0x80, event 0 picks
		// the death animation. Event 2 at its end removes the actor.
		if (state[2] == 0) {
			if (grounded && state[19] >= 0 && state[27] >= 0 || (flags & 0x80) != 0) {
				checkAction(actor, 0, null, 0);
				if ((state[7] & 16) != 0) {
					checkAction(actor, 2, null, 0);
				}
			}
			return;
		}
		// A finished animation sends event 2 unless flag 0x1000 marks a running movement sequence.
		if ((state[7] & 16) != 0) {
			if ((state[7] & 4096) == 0) {
				aiEvent(actor, 2, null, 0);
			}
			int step;
			if ((step = state[37]) >= 5 && step <= 9) {
				heroEvent(actorGroups[0][0], 17, actor);
			}
		}
		int group = state[15] - 22;
		int mode = state[36];
		if (mode == 0) {
			aiEvent(actor, 0, null, 0);
			if (state[3] == 0) {
				runAiStates(state[35], (Object[][]) aiData[group][0], actor);
			}
			// Flag 0x100 follows frame-changed flag 0x8, so attack boxes count only on the first
			// tick of each frame.
			state[7] = state[7] & ~0x100;
			if ((state[7] & 8) != 0) {
				state[7] = state[7] | 256;
			}
		} else if (mode == 1) {
			state[7] = state[7] & ~0x100;
			if ((state[7] & 8) != 0) {
				state[7] = state[7] | 256;
			}
			runAiStates(state[35], (Object[][]) aiData[group][0], actor);
		} else if (mode == 2) {
			// state[42] starts at 1500 in opponentReceivesHit. When it runs down to zero, event 19 ends
			// mode 2.
			state[42] -= elapsed;
			if (state[42] < 0) {
				state[42] = 0;
			}
			// Landing during the hit reaction returns to mode 0.
			if ((state[8] & 32) == 0 && (state[7] & 32) != 0) {
				state[36] = 0;
				state[39] = 0;
				checkAction(actor, 0, null, 0);
			}
			if (state[42] == 0) {
				state[39] = 0;
				aiEvent(actor, 19, null, 0);
			}
			state[7] = state[7] & ~0x100;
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
			state[32] += elapsed;
		}
	}


	/**
	 * Switches an opponent's AI state, running the exit and enter lists. Header byte 1 of the new
	 * state becomes the hit-reaction template index in state[41], and the hit counter restarts.
	 */
	private static void setAiState(Object[] actor, int index) {
		if (index != -1) {
			int[] state = (int[])actor[0];
			int group = state[15] - 22;
			Object[][] states = (Object[][]) aiData[group][0];
			// The old state gets its closing phase before state[35] is replaced. An index of
			// -1 leaves everything unchanged.
			if (state[35] > -1) {
				exitAiState(state[35], states, actor);
			}
			state[35] = index;
			enterAiState(index, states, actor);
			state[41] = ((byte[])states[index][0])[1];
			state[39] = 0;
		}
	}


	/**
	 * In mode 1 the attack values stored by startAiAnimation are used. In mode 0 contact damage
	 * comes from data field 12, with a push of 512 away from the opponent and -15360 upward.
	 */
	private static void fillOpponentHit(Object[] actor, Object[] hit) {
		int[] state = (int[])actor[0];
		int[] out = (int[])hit[0];
		// The first nine entries are cleared so that modes other than 0 and 1 return zeros beyond
		// what collectBoxes writes.
		for (int i = 0; i < 9; ++i) {
			out[i] = 0;
		}
		collectBoxes(actor, hit);
		int mode = state[36];
		if (mode == 1) {
			out[3] = state[45];
			out[4] = state[43];
			out[5] = state[44];
			out[2] = state[46];
		} else {
			if (mode != 0) {
				return;
			}
			out[3] = getActorData(actor)[12];
			out[5] = -15360;
			out[4] = state[5] > ((int[])actorGroups[0][0][0])[5] ? -512 : 512;
		}
		out[8] = state[47];
	}


	/**
	 * Routes an event to an opponent's animation handling and AI triggers. In mode 0 both run, the
	 * triggers only without lock flag 2048. In mode 2, event 19 ends the reaction, and event 2 at
	 * the end of a reaction animation becomes 17, 18 or 19 by the stored step (3, 4 or other).
	 * Step 2 waits for the landing, when event 20 becomes 16. In mode 1, event 2 ends the attack.
	 * A trigger value becomes the new AI state, and -1 keeps the current one.
	 */
	private static void aiEvent(Object[] actor, int event, Object source, int value) {
		boolean trigger = false;
		boolean notify = false;
		int[] state = (int[])actor[0];
		// Events 11 and 12 force mode 0 first.
		if (event == 11 || event == 12) {
			state[36] = 0;
		}
		int mode = state[36];
		// Bit 2048, set by onAnimationEvent for actions 11 and 12, stops events from changing the
		// animation in mode 0.
		if (mode == 0) {
			trigger = (state[7] & 2048) == 0;
			notify = true;
		} else if (mode == 2) {
			if (event == 19) {
				state[36] = 0;
				state[38] = 11;
				trigger = (state[7] & 2048) == 0;
				notify = true;
			} else if (event == 2) {
				int step = state[38];
				if (step == 11) {
					resetAnimation(actor);
				} else if (step != 2) {
					if (step == 3) {
						event = 17;
					} else if (step == 4) {
						event = 18;
					} else {
						event = 19;
					}
					state[38] = 11;
					state[36] = 0;
					trigger = true;
				}
			} else if (event == 20) {
				if (state[38] == 2) {
					event = 16;
					trigger = true;
					state[38] = 11;
					state[36] = 0;
				}
			}
		} else if (mode == 1) {
			if (event == 2) {
				state[36] = 0;
				notify = true;
				trigger = true;
			}
		}
		if (notify) {
			checkAction(actor, event, source, value);
		}
		if (trigger) {
			int groupIdx = state[15] - 22;
			setAiState(actor, findTriggerValue(state[35], (Object[][]) aiData[groupIdx][0], actor, event));
		}
	}


	private static void startAiAnimation(Object[] actor, int[] ids, int offset, int damage, int stun, int pushX, int pushY, int lockTime) {
		int[] state = (int[])actor[0];
		// Mode 1 makes fillOpponentHit copy these fields: stun to entry 2, damage to 3, pushX to 4, pushY to
		// 5, lockTime to 8.
		state[36] = 1;
		state[46] = stun;
		state[47] = lockTime;
		state[45] = damage;
		state[43] = pushX;
		state[44] = pushY;
		setFrameSequence(actor, ids, offset, 0);
	}


	/**
	 * Starts an AI attack (mode 1) with an optional action and spawns a projectile; returns
	 * whether the spawn succeeded.
	 */
	private static boolean beginAction(Object[] actor, int action, int kind, int vx, int vy, boolean forward, boolean atOrigin) {
		int[] state = (int[])actor[0];
		state[36] = 1;
		if (action > -1) {
			startAction(actor, action);
		}
		return spawnObject(actor, kind, vx, vy, forward, atOrigin) != null;
	}


	/**
	 * Resets the base animation: walk 0 or idle 1 on the ground, and when stunned in the air, 5
	 * while falling or 3 while rising. Facing is set afterwards.
	 */
	private static void restartBaseAnimation(Object[] actor) {
		int[] state = (int[])actor[0];
		int[] params = ((int[][])actor[1])[2];
		int anim = params[2];
		int velX = state[18];
		int velY = state[19];
		if ((state[7] & 32) != 0) {
			startAction(actor, velX == 0 ? 1 : 0);
		} else if (state[3] > 0) {
			startAction(actor, velY >= 0 ? 5 : 3);
		}
		if (anim == 10 || anim == 15) {
			// Face the player
			int[] player = (int[])actorGroups[0][0][0];
			// setFacing gets the inverse of the player's flag 4: a player without the flag makes
			// this actor take flag 4.
			setFacing(actor, ~player[7] & 4);
		} else if (velX > 0) {
			setFacing(actor, 0);
		} else if (velX < 0) {
			setFacing(actor, 4);
		}
	}


	/**
	 * Event 0 picks an animation. Event 2 (animation finished) removes the actor after death
	 * animation 11 and restarts the base animation otherwise. Events 11 and 12 start actions 10
	 * and 15 with lock flag 2048. Other events return false.
	 */
	private static boolean onAnimationEvent(Object[] actor, int action) {
		boolean handled = true;
		int[] state = (int[])actor[0];
		switch (action) {
			case 0:
				chooseAnimation(actor);
				break;
			case 2:
				if (((int[][])actor[1])[2][2] == 11) {
					state[1] = 1;
				} else {
					restartBaseAnimation(actor);
				}
				break;
			case 11:
				startAction(actor, 10);
				state[7] |= 2048;
				break;
			case 12:
				startAction(actor, 15);
				state[7] |= 2048;
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}


	/**
	 * Animations 6, 7, 11, 12 and 14 play out untouched; a finished 12 moves on to 14, and a
	 * finished 14 clears flag 0x800. Otherwise, landing after more than 1000 in the air from 6, 7
	 * or 9 plays 12, else 0, and on the ground the animation follows speed (0 moving, 1 still). A
	 * dead actor switches to 11.
	 */
	private static void chooseAnimation(Object[] actor) {
		int[] state = (int[])actor[0];
		int[] params = ((int[][])actor[1])[2];
		int anim = params[2];
		int velX = state[18];
		int flags = state[7];
		int prevFlags = state[8];
		boolean playsOut = false;
		switch (anim) {
			case 6:
			case 7:
			case 11:
			case 12:
			case 14:
				playsOut = true;
				break;
			default:
				break;
		}
		if (playsOut) {
			if ((flags & 16) != 0) {
				if (anim == 10 || anim == 15 || anim == 12) {
					startAction(actor, 14);
					return;
				}
				if (anim == 14) {
					state[7] = flags & ~0x800;
				}
			}
			return;
		}
		if ((flags & 32) != 0) {
			if ((prevFlags & 32) == 0) {
				startAction(actor, state[32] > 1000 && (anim == 7 || anim == 6 || anim == 9) ? 12 : 0);
			} else if (velX == 0 && anim != 1) {
				startAction(actor, 1);
			} else if (velX != 0 && anim != 0) {
				startAction(actor, 0);
			}
		}
		if (anim == 10 || anim == 15) {
			// Face the player
			int[] player = (int[])actorGroups[0][0][0];
			setFacing(actor, ~player[7] & 4);
		} else if (velX > 0) {
			setFacing(actor, 0);
		} else if (velX < 0) {
			setFacing(actor, 4);
		}
		if (state[2] <= 0) {
			startAction(actor, 11);
		}
	}


	/**
	 * Reads the per-tile bytes of the level's tile file: two skipped bytes, a count, then four
	 * bytes per tile. Any exception ends the read silently, keeping whatever was already stored.
	 */
	private static void loadTileData(int level, boolean allocate) {
		int count;
		int[] tileHandles = GameRules.getResourceTable(622592361);
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(GameRules.openResource(tileHandles[levelTable[level][0]]));
			stream.readByte();
			stream.readByte();
			count = stream.readByte();
			if (allocate) {
				tileImageIds = new byte[count];
				tileKinds = new byte[count];
				scriptBytes = new byte[count];
				imageBytes = new byte[count];
			}
			for (int t = 0; t < count; ++t) {
				tileImageIds[t] = stream.readByte();
				tileKinds[t] = stream.readByte();
				scriptBytes[t] = stream.readByte();
				imageBytes[t] = stream.readByte();
				// Remap stored collision codes to the values the tile tests use
				if (tileKinds[t] == 1) {
					tileKinds[t] = 15;
					continue;
				}
				if (tileKinds[t] != 2) continue;
				tileKinds[t] = 3;
			}
			stream.close();
		} catch (Exception e) {
			return;
		}
	}


	/**
	 * Loader hook for the tile map. -2000000008 drops it. -2000000006 queues and loads the level's
	 * layer files and tile file, reads the layers and fits the view to the new map bounds.
	 * -2000000004 does nothing.
	 */
	public static void loadLevel(int event, int level) {
		switch (event) {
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
			for (i = 0; i < layerCount; ++i) {
				// Each tile file owns five consecutive layer handles, so layer i of file f is
				// handle f * 5 + i.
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
					// The first layer's header gives the map size for all layers; the other
					// headers are skipped.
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
				throw new Error(e.toString());
			}
			boundsLeft = 0;
			boundsTop = 0;
			// Bounds in fixed units: a 40 by 30 tile map spans 40960 by 30720.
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
	 * row, types 5 and 10 along a column. A tile hits only if it is solid for flags and its code
	 * holds every bit of side: code 15 & side 3 = 3 matches, code 3 & side 12 = 0 does not.
	 */
	private static boolean checkTileCollision(int x1, int y1, int x2, int y2, byte side, int flags) {
		boolean hit = false;
		int startX = x1 >> 10;
		int startY = y1 >> 10;
		int endX = x2 >> 10;
		int endY = y2 >> 10;
		int dx = 0;
		int dy = 0;
		// Each caller passes 3, 5, 10 or 12. The switch sets the scan to step along x or along y,
		// one tile per pass.
		switch (side) {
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
		while (!hit && x <= endX && y <= endY) {
			// Cells off the map never count as a hit.
			if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
				boolean solid = false;
				// Kind 3 needs flag bit 4 and kind 15 needs flag bit 1; 255 enables both.
				byte kind = tileKinds[tileData[levelTable[mapLevel][13]][y][x]];
				switch (kind) {
				case 3: {
					solid = (flags & 4) != 0;
					break;
				}
				case 15: {
					solid = (flags & 1) != 0;
					break;
				}
				default:
					break;
				}
				if (solid && (byte)(kind & side) == side) {
					hit = true;
				}
			}
			x += dx;
			y += dy;
		}
		return hit;
	}


	/**
	 * True if the box placed at x, y overlaps a kind-15 tile. Edges count inclusively: a box at 0
	 * with width 1024 ends at 1024, so column 1 is tested too.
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
						int tile = tileData[levelTable[mapLevel][13]][row][col];
						if (15 == tileKinds[tile]) {
							return true;
						}
					}
				}
			}
			row++;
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
			// Factors are out of 1024. At 1024 the scroll equals focusScreenX and origX is the
			// world pixel at the view's left edge. Smaller factors move the layer less and shift
			// it by part of the map's extra width.
			int factor = level[15 + layer * 2 + 0];
			int factorY = level[15 + layer * 2 + 1];

			int scrollX = (int)((long)focusScreenX * factor >> 10);
			scrollX -= toTileUnits(
				(int)((long)((mapWidth << 10) - toFixedUnits(viewWidth)) * (1024 - factor) >> 11));

			int scrollY = (int)((long)focusScreenY * factorY >> 10);
			scrollY -= toTileUnits(
				(int)((long)((mapHeight << 10) - toFixedUnits(viewHeight)) * (1024 - factorY) >> 11));

			int origX = toTileUnits(focusX * factor >> 10) - scrollX;
			int origY = toTileUnits(focusY * factorY >> 10) - scrollY;

			// Floor division: origY -5 with 8-pixel tiles gives row -1, drawn at ty = -3.
			int tileY = origY >= 0 ? origY / GameRules.TILE_SIZE : -(-origY + GameRules.TILE_SIZE - 1) / GameRules.TILE_SIZE;
			int ty = tileY * GameRules.TILE_SIZE - origY;

			// Rows do not wrap: rows above the map are skipped, and drawing ends at the map
			// bottom.
			while (tileY < mapHeight && ty < viewHeight)
			{
				if (tileY >= 0)
				{
					int tileX = origX >= 0 ? origX / GameRules.TILE_SIZE : -(-origX + GameRules.TILE_SIZE - 1) / GameRules.TILE_SIZE;
					int tx = tileX * GameRules.TILE_SIZE - origX;

					while (tx < viewWidth)
					{
						int col = tileX;

						// the map wraps horizontally
						while (col < 0) col += mapWidth;
						while (col >= mapWidth) col -= mapWidth;

						// tileImageIds maps a tile id to an image number; 0 is empty, otherwise the number is
						// one-based into tileImages.
						byte cell = tileImageIds[tileData[layer][tileY][col]];
						if (cell > 0)
						{
							tileImages[cell - 1].draw(g, tx + viewX, ty + viewY, Graphics.TOP | Graphics.LEFT);
						}

						tileX += 1;
						tx += GameRules.TILE_SIZE;
					}
				}

				tileY++;
				ty += GameRules.TILE_SIZE;
			}

		}
	}


	// Fixed-point units (1024 per tile) to pixels; a tile is 8 pixels wide.
	private static int toTileUnits(int value)
	{
		return value * GameRules.TILE_SIZE >> 10;
	}


	// Pixels to fixed-point units (1024 per tile).
	public static int toFixedUnits(int value)
	{
		return (value << 10) / GameRules.TILE_SIZE;
	}


	/**
	 * Converts a world coordinate in fixed units to a view pixel; focusX maps to focusScreenX.
	 */
	public static int toScreenCoord(int value, boolean horizontal)
	{
		int focus = focusY;
		int screen = focusScreenY;
		if (horizontal)
		{
			screen = focusScreenX;
			focus = focusX;
		}
		// Offset on screen relative to the focus; horizontal selects the x axis.
		return screen + toTileUnits(value - focus);
	}


	/**
	 * Example with 8-pixel tiles, a 176-pixel view, the focus at 88 and bounds 0 to 20480: min is
	 * 11264 and max is 9216, so any value becomes 11264.
	 */
	private static int clampToBounds(int value, boolean horizontal)
	{
		int screen = focusScreenY;
		int extent = viewHeight;
		int clampLow = boundsTop;
		int clampHigh = boundsBottom;
		if (horizontal)
		{
			screen = focusScreenX;
			extent = viewWidth;
			clampLow = boundsLeft;
			clampHigh = boundsRight;
		}
		// Keeps the view, with the focus screen pixels from its edge, inside clampLow to clampHigh. The
		// upper clamp runs first, so when the range is narrower than the view the lower bound wins.
		int minValue = clampLow + toFixedUnits(screen);
		int maxValue = clampHigh - toFixedUnits(extent - screen);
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


	/**
	 * True when the actor's box, converted to view pixels, touches the view; touching an edge
	 * counts.
	 */
	private static boolean isOnScreen(Object[] actor)
	{
		boolean result = false;
		int[] state = (int[])actor[0];

		int[] bounds = getBounds(actor);
		if (bounds == null)
			return false;

		int x = state[5] + bounds[0];
		int left = toScreenCoord(x, true);
		int right = toScreenCoord(x + bounds[2], true);
		if (left <= viewWidth && right >= 0)
		{
			int y = state[6] + bounds[1];
			int top = toScreenCoord(y, false);
			int bottom = toScreenCoord(y + bounds[3], false);
			if (top <= viewHeight && bottom >= 0)
			{
				result = true;
			}
		}
		return result;
	}


	/**
	 * Sets bit 0x1 of viewFlags only when an axis actually changed.
	 */
	private static void setFocus(int x, int y)
	{
		int oldX = focusX;
		int oldY = focusY;
		if (oldX != x)
		{
			focusX = x;
			viewFlags = (byte)(viewFlags | 0x1);
		}
		if (oldY != y)
		{
			focusY = y;
			viewFlags = (byte)(viewFlags | 0x1);
		}
	}


	/**
	 * Loader hook for tile images. -2000000008 drops them. -2000000006 creates one image per frame
	 * of each tileset the level lists, in order, so the image numbers in tileImageIds run across
	 * the sets.
	 */
	public static void loadLevelSection(int event, int level)
	{
		switch (event)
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
			int count = levelTable[level][1];
			int total = 0;
			int[][] frameIds = new int[count][];
			for (int i = 0; i < count; i++)
			{
				// Set handles start at 622592375 and are offset by the level's set numbers from
				// field 2.
				int setId = 622592375 + levelTable[level][2 + i];
				frameIds[i] = GameRules.getFrameIds(setId);
				total += frameIds[i].length;
				GameRules.unload(setId);
			}
			GameRules.beginLoad();
			tileImages = new GameRules[total];
			total = 0;
			for (int i = 0; i < count; i++)
				for (int j = 0; j < frameIds[i].length; j++)
					tileImages[(total++)] = GameRules.create(frameIds[i][j]);
			GameRules.endLoad();
			System.gc();
		}
	}


	private static int[] selectBounds(Object[] actor)
	{
		// Types not listed get defaultBounds; types 72 to 111 get projectileBounds.
		int[] state = (int[])actor[0];
		int objectType = state[15];
		int[] bounds;
		if ((objectType >= 22) && (objectType < 72))
			bounds = tableBoxes[2][(objectType - 22)];
		else if (((objectType >= 72) && (objectType < 92)) || ((objectType >= 92) && (objectType < 112)))
			bounds = projectileBounds;
		else {
			if (objectType != 1)
				return defaultBounds;
			int index = 0;
			if ((state[33] == 4) || (state[33] == 5))
				index = 1;
			bounds = tableBoxes[1][index];
		}
		return bounds;
	}


	/**
	 * Data row by object type: 22 to 71 read the opponent types, 72 to 111 both read tables[0], 12
	 * to 21 read tables[3], and type 1 reads the hero row. Other types get null.
	 */
	private static int[] getTypeTable(Object[] actor)
	{
		int objectType = ((int[])actor[0])[15];
		int[] table;
		if ((objectType >= 22) && (objectType < 72))
			table = tables[2][(objectType - 22)];
		else if ((objectType >= 72) && (objectType < 92))
			table = tables[0][(objectType - 72)];
		else if ((objectType >= 92) && (objectType < 112))
			table = tables[0][(objectType - 92)];
		else if ((objectType >= 12) && (objectType < 22))
			table = tables[3][(objectType - 12)];
		else {
			if (objectType != 1)
				return null;
			table = tables[1][0];
		}
		return table;
	}


	/**
	 * Only opponents have a variant, taken from field 11 of their row.
	 */
	private static int getSpriteVariant(Object[] actor)
	{
		int objectType = ((int[])actor[0])[15];
		int result = 0;
		int[] actorData = getActorData(actor);
		if ((objectType >= 22) && (objectType < 72))
			result = actorData[11];
		return result;
	}


	/**
	 * Opponents use field 10, types 12 to 21 field 8, and types 72 to 111 field 11.
	 */
	private static int getSpriteSet(Object[] actor)
	{
		int objectType = ((int[])actor[0])[15];
		// -1 for types that have no sprite set.
		int result = -1;
		int[] actorData = getActorData(actor);
		if ((objectType >= 22) && (objectType < 72))
			result = actorData[10];
		else if ((objectType >= 12) && (objectType < 22))
			result = actorData[8];
		else if ((((objectType >= 72) && (objectType < 92)) || ((objectType >= 92) && (objectType < 112))))
			result = actorData[11];
		return result;
	}


	/**
	 * Resets the actor to kind 1 with the given object type and no velocity.
	 */
	private static void setActorType(Object[] actor, int type)
	{
		resetActor(actor, 1);
		int[] state = (int[])actor[0];
		state[15] = type;
		state[19] = 0;
		state[18] = 0;
	}


	/**
	 * Handles the sequence only for the hero (object type 1) and returns whether it did.
	 */
	private static boolean tryHeroSequence(Object[] actor, int[] sequence, int offset, int index)
	{
		boolean result = false;
		int objectType = ((int[])actor[0])[15];
		if (objectType == 1)
		{
			result = true;
			setHeroSequence(actor, sequence, offset, index);
		}
		return result;
	}


	/**
	 * Advances the hero's animation for object type 1 but returns false in every case, so
	 * updateFrame always goes on with its own step.
	 */
	private static boolean tryAdvanceHero(Object[] actor, int elapsed)
	{
		int objectType = ((int[])actor[0])[15];
		if (objectType == 1)
		{
			advanceHeroAnimation(actor, elapsed);
		}
		return false;
	}


	/**
	 * Opponents get AI events and the hero gets its own; other types ignore events.
	 */
	private static void dispatchActorEvent(Object[] actor, int event, Object source, int value)
	{
		int objectType = ((int[])actor[0])[15];
		if ((objectType >= 22) && (objectType < 72))
			aiEvent(actor, event, source, value);
		else if (objectType == 1)
			heroEvent(actor, event, source);
	}


	/**
	 * Opponents, types 72 to 111 and the hero each fill the hit record their own way; other types
	 * leave it unchanged.
	 */
	private static void fillHitInfo(Object[] actor, Object[] hit)
	{
		int objectType = ((int[])actor[0])[15];
		if ((objectType >= 22) && (objectType < 72))
			fillOpponentHit(actor, hit);
		if (((objectType >= 72) && (objectType < 92)) || ((objectType >= 92) && (objectType < 112)))
			fillProjectileHit(actor, hit);
		else if (objectType == 1)
			fillHeroHit(actor, hit);
	}


	/**
	 * Projectiles end on landing a hit and the hero reacts; opponents do nothing here.
	 */
	private static void landHit(Object[] actor, Object[] target, int kind, boolean guarded)
	{
		int objectType = ((int[])actor[0])[15];
		if ((((objectType >= 72) && (objectType < 92)) || ((objectType >= 92) && (objectType < 112))))
			endProjectile(actor, guarded);
		else if (objectType == 1)
			heroLandsHit(actor, target, kind, guarded);
	}


	/**
	 * Returns the victim's reaction: guarded for the hero, sequence ended for an opponent, always
	 * true for types 72 to 111, and false for other types.
	 */
	private static boolean takeHit(Object[] actor, Object[] hit)
	{
		boolean result = false;
		int objectType = ((int[])actor[0])[15];
		if ((objectType >= 22) && (objectType < 72))
		{
			result = opponentReceivesHit(actor, hit);
		}
		else if ((((objectType < 72) || (objectType >= 92))) && ((objectType < 92) || (objectType >= 112)))
		{
			if (objectType == 1)
			{
				result = receiveHit(actor, hit);
			}
		}
		else result = true;

		return result;
	}


	/**
	 * Spawns a projectile for an opponent (pool 2, template from data field 15 + kind) or for the
	 * hero (pool 4, field 43 + kind); other types get null. It refuses once the count reaches the
	 * pool length minus one, 5 of 6. Unless atOrigin is set, it starts at the centre of the
	 * actor's sprite part of type 2 and fails when there is none.
	 */
	private static Object[] spawnObject(Object[] actor, int kind, int vx, int vy, boolean forward, boolean atOrigin)
	{
		int[] state = (int[])actor[0];
		int[] actorData = getActorData(actor);
		int objectType = state[15];
		int poolType = 0;
		int frameIndex = 0;
		if ((objectType >= 22) && (objectType < 72))
		{
			poolType = 2;
			frameIndex = actorData[(15 + kind)];
		}
		else if (objectType == 1)
		{
			poolType = 4;
			frameIndex = actorData[(43 + kind)];
		}
		else return null;

		int max = actorGroups[poolType].length - 1;
		int used = groupCounts[poolType];
		if (used >= max) return null;

		int x;
		int y;
		x = y = 0;

		if (!atOrigin)
		{
			boolean found = findHitPoint(actor, 2);
			if (!found) return null;
			x = hitX;
			y = hitY;
		}

		// Fired forward, the spawn moves horizontally at 1024, negated when the actor's facing bit 4
		// is set.
		if (forward)
		{
			vx = 1024;
			vy = 0;
			if ((state[7] & 0x4) != 0)
				vx = -vx;
		}

		int fx = x + state[5];
		int fy = y + state[6];

		Object[] newActor = actorGroups[poolType][(groupCounts[poolType]++)];
		initProjectile(newActor, frameIndex, poolType == 4);
		setFacing(newActor, state[7] & 4);

		int[] newState = (int[])newActor[0];
		int[] newData = getActorData(newActor);

		// Velocity is scaled by the new actor's actorData[0] over 1024; vx 1024 with actorData[0] 300
		// gives 300.
		newState[18] = (int)((long)vx * newData[0] >> 10);
		newState[19] = (int)((long)vy * newData[0] >> 10);

		newState[5] = fx;
		newState[6] = fy;
		return newActor;
	}


	/**
	 * Saves (save true) or restores position, velocity and both push pairs: fields 5, 6, 18, 19,
	 * 22, 23, 26 and 27 against 16, 17, 20, 21, 24, 25, 28 and 29.
	 */
	private static void storePosition(Object[] actor, boolean save)
	{
		int[] state = (int[])actor[0];
		if (!save)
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


	/**
	 * Opponents and projectiles return elapsed unchanged; the hero returns tickHero's value.
	 */
	private static int tickByType(Object[] actor, int elapsed, int pressed, int held)
	{
		int[] state = (int[])actor[0];
		int objectType = state[15];
		if ((objectType >= 22) && (objectType < 72))
		{
			tickOpponent(actor, elapsed);
		}
		if ((objectType >= 72 && objectType < 92) || ((objectType >= 92) && (objectType < 112)))
			tickProjectile(actor, elapsed);
		else if (objectType == 1)
			elapsed = tickHero(actor, elapsed, pressed, held);
		return elapsed;
	}


	/**
	 * Integrates one step of motion. state[22] and state[23] decay toward 0 by elapsed. Drag from
	 * the mode block at state[30] slows state[18] and the pushes in state[26] and state[27]. The
	 * vertical drag is also added to state[19] as gravity, half again when already falling. Speeds
	 * are capped and the position moves by the average of old and new speed plus push. Then,
	 * unless flag 0x40 is set, tiles are swept and the grounded flag is recomputed.
	 */
	private static int updatePhysics(Object[] actor, int elapsed)
	{
		int[] arrayData = getActorData(actor);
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

		// state[30] is the base of this state's block in the actor's data: +0 and +1 cap speed, +2 to +4
		// give push values, +6 gives collision flags.
		int maxAccelX = arrayData[(state[30] + 2)];
		// Flag 0x20 is the grounded flag. On the ground the horizontal drag comes from field +3
		// and there is no vertical one; flag 0x80 also removes the vertical one.
		boolean sprinting = (state[7] & 0x20) != 0;
		int maxAccelY = 0;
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
			// The drag value itself shrinks toward 0 by (elapsed + 15) >> 4 on each call; elapsed
			// 33 takes off 3.
			maxAccelX += elapsed + 15 >> 4;
			if (maxAccelX > 0) maxAccelX = 0;
		}
		else if (maxAccelX > 0)
		{
			maxAccelX -= elapsed + 15 >> 4;
			if (maxAccelX < 0) maxAccelX = 0;
		}
		// Drag per step scales with elapsed: drag 2000 over 50 gives 100.
		int pushX = (int)((long)maxAccelX * elapsed / 1000L);
		int pushY = (int)((long)maxAccelY * elapsed / 1000L);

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
		if (velYOrig > 0)
		{
			pushY += (pushY >> 1);
		}
		// Trapezoid rule: the average of the value before and after decay, times elapsed, over
		// 1000.
		velX += (int)(((long)accelXOrig + accelX) * elapsed / 2000L);
		velY += (int)(((long)accelYOrig + accelY) * elapsed / 2000L) + pushY;

		int maxVelX = arrayData[(state[30] + 0)];
		int maxVelY = arrayData[(state[30] + 1)];
		if (velX > maxVelX) velX = maxVelX;
		if (velX < -maxVelX) velX = -maxVelX;
		if (velY > maxVelY) velY = maxVelY;
		if (velY < -maxVelY) velY = -maxVelY;

		// Speed 1000 before and after, no push and elapsed 50 give (2000 >> 1) * 50 / 1000 = 50
		// units.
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
		// The grounded flag is cleared, and landOnGround re-tests it only when moving down or at
		// rest, so a rising actor stays airborne.
		if ((state[7] & 0x40) == 0)
		{
			sweepCollision(actor);
			if ((state[7] & 0x20) != 0)
			{
				state[7] &= ~0x20;
			}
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
		// Type 1 tests against every flag; other types read their flags from their data, and 0
		// turns collision off.
		if (state[15] != 1)
		{
			int[] actorData = getActorData(actor);
			collisionFlags = actorData[(state[30] + 6)];
			if (collisionFlags == 0) return collisionFrac;
		}
		int endX = state[5];
		int endY = state[6];
		int startX = endX;
		int startY = endY;
		// Only kind 1 sweeps from its saved position; other kinds start where they end, so the
		// loops below have no distance to cover.
		if (state[0] == 1)
		{
			startX = state[16];
			startY = state[17];
		}
		int[] bounds = getBounds(actor);
		int startLeft = startX + bounds[0];
		int startRight = startLeft + bounds[2];
		int startTop = startY + bounds[1];
		int startBottom = startTop + bounds[3];
		int endLeft = endX + bounds[0];
		int endRight = endLeft + bounds[2];
		int endTop = endY + bounds[1];
		int endBottom = endTop + bounds[3];

		int bestX = endX;
		int bestY = endY;
		int side = 3;
		if (endY != startY)
		{
			int stepY = 1024;
			int fromEdge = startBottom;
			int toEdge = endBottom;
			// First tile edge ahead of the box. Moving down it is the next multiple of 1024 past
			// the bottom (3000 gives 3072); moving up it is the last unit of the tile above the
			// top.
			int tileEdge = ((startBottom >> 10) + 1 << 10);
			int sideY = 3;
			if (endY < startY)
			{
				stepY = -stepY;
				fromEdge = startTop;
				toEdge = endTop;
				tileEdge = ((startTop >> 10 << 10) - 1);
				sideY = 12;
			}

			while (((stepY > 0) ? (tileEdge <= toEdge) : (tileEdge >= toEdge)))
			{
				// The box's x at this crossing is interpolated along the step.
				int leftX = startLeft + (int)((long)(endLeft - startLeft) * (tileEdge - fromEdge) / (toEdge - fromEdge));
				int rightX = leftX + bounds[2];

				int frac;
				if (checkTileCollision(leftX, tileEdge, rightX, tileEdge, (byte)sideY, collisionFlags)
					&& (frac = (int)(((long)(tileEdge - fromEdge) << 10) / (toEdge - fromEdge))) < 2048)
				{
					collisionFrac = frac;
					side = sideY;
					bestX = leftX - bounds[0];
					bestY = tileEdge - bounds[1];
					if (endY > startY) bestY -= bounds[3];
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
			int sideX = 5;
			if (endX < startX)
			{
				stepX = -stepX;
				fromEdge = startLeft;
				toEdge = endLeft;
				tileEdge = ((startLeft >> 10 << 10) - 1);
				sideX = 10;
			}

			while (((stepX > 0) ? (tileEdge <= toEdge) : (tileEdge >= toEdge)))
			{
				int y = startTop + (int)((long)(endTop - startTop) * (tileEdge - fromEdge) / (toEdge - fromEdge));
				int bottomY = y + bounds[3];

				if (checkTileCollision(tileEdge, y, tileEdge, bottomY, (byte)sideX, collisionFlags))
				{
					int frac = (int)(((long)(tileEdge - fromEdge) << 10) / (toEdge - fromEdge));
					// A side hit replaces the vertical one only if it comes earlier in the step.
					if (frac < collisionFrac)
					{
						collisionFrac = frac;
						side = sideX;
						bestX = tileEdge - bounds[0];
						if (endX > startX) bestX -= bounds[2];
						bestY = y - bounds[1];
					}
					break;
				}

				tileEdge += stepX;
			}
		}

		// A hit within the step places the box against the edge.
		if (collisionFrac <= 1024)
			moveActor(actor, (byte)side, bestX, bestY);
		return collisionFrac;
	}


	private static void landOnGround(Object[] actor) {
		int[] state = (int[])actor[0];
		int[] bounds = getBounds(actor);
		int left = state[5] + bounds[0];
		int right = left + bounds[2];
		int top = state[6] + bounds[1];
		int bottom = top + bounds[3];
		state[7] &= ~0x20;
		// grounded only when the row just below the box is solid and starts a new tile
		if(checkTileCollision(left, bottom + 1, right, bottom + 1, (byte)3, 255) && bottom + 1 - (bottom + 1 >> 10 << 10) == 0) {
			state[7] |= 32;
			state[19] = 0;
		}

	}


	/**
	 * Places the actor one unit off a tile edge on side 3 (floor), 5 (wall to the right), 10 (wall
	 * to the left) or 12 (ceiling). Motion into the surface is removed first from the push, then
	 * from the velocity, so their sum along that axis ends at 0. On a floor, velocity 300 and push
	 * 100 give push -300, leaving velocity 0 and push 0. Projectiles burst on any such contact.
	 */
	private static void moveActor(Object[] actor, byte side, int x, int y) {
		int[] state = (int[])actor[0];
		int speedX = state[18];
		int speedY = state[19];
		int pushX = state[26];
		int pushY = state[27];
		int totalX = speedX + pushX;
		int totalY = speedY + pushY;
		switch(side) {
		case 3:
			--y;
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
		int type;
		// The two ranges join into 72 <= type < 112.
		if((type = state[15]) >= 72 && type < 92 || type >= 92 && type < 112) {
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
		if(((int[])actor[0])[0] == 1) {
			bounds = selectBounds(actor);
		}

		return bounds;
	}


	/**
	 * Clears slots 3 and 4, zeroes the state and sets the kind. Sprites are reset, not replaced,
	 * and the actor starts active (flag 1) with 1 health.
	 */
	private static void resetActor(Object[] actor, int type) {
		for(int i = 3; i < 5; ++i) {
			actor[i] = null;
		}

		int[] state = (int[])actor[0];
		for(int i = state.length - 1; i > -1; --i) {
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


	/**
	 * Kinds 4 to 29 read tables[4], kind 1 reads the row for its object type, and other kinds get
	 * null.
	 */
	public static int[] getActorData(Object[] actor) {
		int[] data = null;
		int type = ((int[])actor[0])[0];
		if(type >= 4 && type <= 29) {
			data = tables[4][type - 4];
		} else if(type == 1) {
			data = getTypeTable(actor);
		}

		return data;
	}


	/**
	 * Writes the boxes of the actor's current sprite frame into the hit record, in fixed world
	 * units, and returns the hit kind. Parts of type 3 become body boxes from index 49. Parts of
	 * types 6, 4, 5, 10 and 11 become attack boxes of kinds 0, 1, 2, 4 and 6 from index 9, kept
	 * only when not stunned and flag 0x100 is set. The last attack part decides the kind, and 7
	 * means none.
	 */
	private static int collectBoxes(Object[] actor, Object[] hit) {
		int[] out = (int[])hit[0];
		out[0] = 0;
		out[1] = 0;
		out[6] = 7;
		int[][] sprite = (int[][])actor[1];
		int set = sprite[2][0];
		int anim = sprite[2][2];
		if(anim == -1) {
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
						// A mirrored frame flips the box about the origin: offset 16 with width 32
						// becomes -48.
						out[slot] = -(out[slot] + out[slot + 2]);
					}

					out[slot + 0] += state[5];
					out[slot + 1] += state[6];
				}
			}

			hit[1] = actor;
			return out[6];
		}
	}


	/**
	 * Finds the first part of the given type in the current frame and leaves its centre, mirrored
	 * with the sprite, in hitX and hitY.
	 */
	private static boolean findHitPoint(Object[] actor, int kind) {
		boolean found = false;
		int[][] sprite = (int[][])actor[1];
		int set = sprite[2][0];
		int anim = sprite[2][2];
		if(set != -1 && anim != -1) {
			int frame = GameRules.frameIds[set][anim][sprite[0][8]];

			for(int i = 0; i < GameRules.framePartCounts[set][frame] && !found; ++i) {
				int part = GameRules.framePartIds[set][frame][i];
				if(GameRules.partTypes[set][part] == kind) {
					int sign = sprite[2][3] == -1?-1:1;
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


	/**
	 * Loads a sequence into the actor (count at state[10], ids from state[11]) and starts entry
	 * index; the hero has its own version. updateFrame passes the actor's own state with offset 10
	 * to move on to the next entry.
	 */
	private static void setFrameSequence(Object[] actor, int[] sequence, int offset, int index) {
		int[] state = (int[])actor[0];
		int type = state[0];
		boolean handled = false;
		if(type == 1) {
			handled = tryHeroSequence(actor, sequence, offset, index);
		}

		if(!handled) {
			state[9] = index;
			int count = state[10] = sequence[offset];

			// the entries of the sequence are kept from index 11 on
			for(int i = 0; i < count; ++i) {
				state[11 + i] = sequence[offset + 1 + i];
			}

			int[][] sprite = (int[][])actor[1];
			int set = -1;
			if(type == 1) {
				set = getSpriteSet(actor);
			} else if(type >= 4 && type <= 29) {
				set = getActorData(actor)[0];
			}

			// With no sprite set (-1) only the state changes.
			if(set > -1) {
				int variant = 0;
				if(type == 1) {
					variant = getSpriteVariant(actor);
				}

				GameRules.setAnimation(sprite, set, variant, state[11 + index], (state[7] & 4) == 0?1:-1);
			}
		}

		state[7] &= ~0x10;
		state[7] |= 8;
	}


	/**
	 * Sets facing flag 4, where 0 gives sprite direction 1 and 4 gives -1, and returns the new
	 * flags.
	 */
	private static int setFacing(Object[] actor, int facing) {
		int[] state = (int[])actor[0];
		state[7] &= ~4;
		state[7] |= facing & 4;
		if(actor[1] != null) {
			((int[][])actor[1])[2][3] = facing == 0?1:-1;
			if(actor[2] != null) {
				((int[][])actor[2])[2][3] = facing == 0?1:-1;
			}
		}

		return state[7];
	}


	/**
	 * Per-actor step. It saves the flags as state[8] and, for kind 1, the position and speeds,
	 * then runs stepActor. While stunned on the ground, state[4] alternates between 1 and -1 each
	 * tick: with step 20, 1 - 800 gives -1 and then -1 + 800 gives 1. paintActor adds it to x.
	 */
	private static int updateActor(Object[] actor, int elapsed, int pressed, int held) {
		int[] state = (int[])actor[0];
		state[8] = state[7];
		switch(state[0]) {
		case 1:
			storePosition(actor, true);
		default:
			int step = stepActor(actor, elapsed, pressed, held);
			if(state[3] > 0 && (state[7] & 32) != 0) {
				int offset;
				if((offset = state[4]) > 0) {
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


	/**
	 * Advances the base sprite and the overlay together. When the base animation has played out,
	 * or the sprite has no animation data, the next sequence entry starts and the last one
	 * repeats; reaching the end sets 0x10.
	 */
	private static void updateFrame(Object[] actor, int elapsed) {
		int[] state = (int[])actor[0];
		boolean handled = state[0] == 1 && tryAdvanceHero(actor, elapsed);
		if(!handled) {
			// Bits 8 and 16 are cleared, so both only reflect this frame.
			state[7] &= ~0x18;
			int[][] sprite = (int[][])actor[1];
			int lastFrame = 0;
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
				if(next >= count) {
					next = count - 1;
				}

				setFrameSequence(actor, state, 10, next);
			}

			// bit 16 marks that the last entry of the sequence has been reached
			state[7] &= ~0x10;
			if(finished) {
				state[7] |= 16;
			}

		}
	}


	/**
	 * Kinds 4 to 28 only animate and are removed once flags 0x10 and 0x40 are both set. Kind 1
	 * goes to tickByType. Other kinds run down state[3] and animate.
	 */
	private static int stepActor(Object[] actor, int elapsed, int pressed, int held) {
		int[] state = (int[])actor[0];
		int type = state[0];
		// This range is 4..28, while getActorData accepts 4..29.
		if(type >= 4 && type < 29) {
			updateFrame(actor, elapsed);
			// 80 is 0x50: finished flag 0x10 together with 0x40.
			if((state[7] & 80) == 80) {
				state[1] = 1;
			}
		} else if(type == 1) {
			elapsed = tickByType(actor, elapsed, pressed, held);
		} else {
			int timer;
			if((timer = state[3] - elapsed) < 0) {
				timer = 0;
			}

			state[3] = timer;
			elapsed = applyPhysics(actor, elapsed);
			updateFrame(actor, elapsed);
		}

		return elapsed;
	}


	/**
	 * Runs physics only for kind 1.
	 */
	private static int applyPhysics(Object[] actor, int elapsed) {
		switch(((int[])actor[0])[0]) {
		case 1:
			elapsed = updatePhysics(actor, elapsed);
		default:
			return elapsed;
		}
	}


	/**
	 * Only actors of kind 1 receive events.
	 */
	private static void handleAction(Object[] actor, int event, Object source, int value) {
		if(((int[])actor[0])[0] == 1) {
			dispatchActorEvent(actor, event, source, value);
		}

	}


	/**
	 * Draws at the actor's view pixel plus the offset in state[4]: overlay sprite first, then
	 * base, then the hero's spark.
	 */
	public static void paintActor(Object[] actor, Graphics g) {
		int[] state = (int[])actor[0];
		int x = viewX + state[4] + focusScreenX + toTileUnits(state[5] - focusX);
		int y = viewY + focusScreenY + toTileUnits(state[6] - focusY);
		int[][] backSprite;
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


	/**
	 * Reads a point list into target[index]: {count, 0, flags with 2 set by the flag byte, then
	 * x,y pairs converted from pixels}. For example, 16 gives 2048.
	 */
	private static void readActor(Object[] target, int index, DataInputStream in) throws IOException {
		byte flag = in.readByte();
		byte count = in.readByte();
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
			points[pos + 0] = (in.readUnsignedShort() << 10) / 8;
			points[pos + 1] = (in.readUnsignedShort() << 10) / 8;
			++i;
		}

	}


	/**
	 * Reads an opponent type's AI as {groups, hit-reaction templates}, each list prefixed by a
	 * signed byte count.
	 */
	private static void readAiData(Object[][] levels, int index, DataInputStream in) throws IOException {
		Object[] level;
		levels[index] = level = new Object[2];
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


	/**
	 * Only behaviour 0 (data field 20) has animation handling.
	 */
	private static void resetAnimation(Object[] actor) {
		switch(getActorData(actor)[20]) {
		case 0:
			restartBaseAnimation(actor);
		default:
		}
	}


	/**
	 * Other behaviours return false.
	 */
	private static boolean checkAction(Object[] actor, int event, Object source, int value) {
		boolean result = false;
		switch(getActorData(actor)[20]) {
		case 0:
			result = onAnimationEvent(actor, event);
		default:
			return result;
		}
	}


	/**
	 * Returns a target x (or, for edge 4, a y) in fixed units. Edge 0 is just inside the left of
	 * the map, 1 just inside the right, and 2 and 3 lie off the left and right by twice the width.
	 * Edge 4 is one view height above the map bottom. Edge 5 is the hero's x, and 6 the hero's x
	 * moved four widths toward this actor; both are clamped between edges 0 and 1.
	 */
	private static int clampPosition(int edge, Object[] actor) {
		int pos = 0;
		int[] bounds = getBounds(actor);
		int result;
		switch(edge) {
		case 0:
			result = 1024 + bounds[2];
			break;
		case 1:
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


	/**
	 * Reads one AI state, and data[0] keeps its kind. Kind 0 holds an attack with its sequence at
	 * 9 (count, ids). Kind 1 holds a distance in tiles turned to fixed units (3 gives 3072), 2 an
	 * int, 3 a byte and 4 five bytes. Kinds 5, 7 and 8 are movement sequences whose step counters
	 * start at 0; 5 and 8 store their repeat count plus one.
	 */
	private static void readAiState(int[][] states, int index, DataInputStream in) throws IOException {
		int[] data = null;
		byte kind;
		switch(kind = in.readByte()) {
		case 0:
			int count = in.readUnsignedByte();
			states[index] = data = new int[9 + count + 1];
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
			states[index] = data = new int[2];
			data[1] = in.readUnsignedByte() << 10;
			break;
		case 2:
			states[index] = data = new int[2];
			data[1] = in.readInt();
			break;
		case 3:
			states[index] = data = new int[2];
			data[1] = in.readByte();
			break;
		case 4:
			states[index] = data = new int[6];
			data[1] = in.readByte();
			data[2] = in.readByte();
			data[3] = in.readByte();
			data[4] = in.readByte();
			data[5] = in.readByte();
			break;
		case 5:
			states[index] = data = new int[13];
			data[11] = 0;
			data[10] = 0;
			data[9] = 0;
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
			states[index] = data = new int[8];
			data[6] = 0;
			data[1] = in.readByte() != 0?4:0;
			data[2] = in.readByte();
			data[3] = in.readByte();
			data[4] = in.readByte();
			data[5] = in.readByte();
			break;
		case 8:
			states[index] = data = new int[9];
			data[6] = 0;
			data[5] = 0;
			data[4] = 0;
			data[1] = in.readByte() + 1;
			data[2] = in.readByte();
			data[3] = in.readByte();
		}

		data[0] = kind;
	}


	/**
	 * Checks the tiles along the actor's side for a gap or an obstacle
	 * 
	 * @param actor
	 *            Actor
	 * @param facing
	 *            Direction flag (bit 0x4)
	 * @param reach
	 *            Distance to check
	 * @return true if a gap or obstacle was found
	 */
	private static boolean hasObstacleAlongSide(Object[] actor, int facing, int reach) {
		// Define local handling
		int[] state = (int[]) actor[0];

		// Get frame dimensions
		int[] bounds = getBounds(actor);

		// Determine x to check on
		int x = state[5] + (bounds[2] >> 1);
		int y = state[6];
		int increment = 1024;

		if ((facing & 0x4) != 0) {
			x = state[5] - reach;
			increment = -1024;
		}

		// Calculate cell x-values
		int firstCol = x >> 10, lastCol = (x + reach - (bounds[2] >> 1)) >> 10;
		// Columns are clamped to the map.
		if (firstCol < 0)
			firstCol = 0;
		if (lastCol >= mapWidth)
			lastCol = mapWidth - 1;

		// Check row under y
		int row = (y + 1) >> 10;
		// The row just under the feet must lie on the map, otherwise nothing is found.
		if (row < 0 || row >= mapHeight)
			return false;

		// Check cells
		int probeX = state[5];
		// A column whose tile under the feet has kind 0 is a gap; collidesWithTile tests the body
		// stepped one tile at a time from the actor's x.
		byte[][] walls = tileData[levelTable[mapLevel][13]];
		for (int col = firstCol; col <= lastCol; col++) {
			if (tileKinds[walls[row][col]] == 0 || collidesWithTile(bounds, probeX, y)) {
				// Pitfall or obstacle detected
				return true;
			}
			probeX += increment;
		}
		return false;
	}


	/**
	 * Runs one AI state entry for an actor, updating its velocities, flags
	 * and transitions
	 */
	private static void runAiState(int[] aiState, Object[] actor) {
		// Define local handling
		int[] state = (int[]) actor[0];

		// Check player's position
		Object[] player = actorGroups[0][0];
		int[] playerState = (int[]) player[0];

		// Get movement speed
		boolean facingLeft = (state[7] & 0x4) != 0;
		int[] actorData = getActorData(actor);
		int speed = actorData[0];

		switch (aiState[0]) {
		case 0: // Walk
			// Kind 0 attacks. The sequence at field 9 plays with damage from field 5, stun from
			// field 7, push from fields 1 and 2 (x mirrored by facing) and lock time from field 8.
			// Fields 3 and 4 set a lunge push.
			state[22] = state[18] = 0;

			// Check for custom direction
			byte dir = 1;
			if ((state[7] & 0x4) != 0)
				dir = -1;

			// Walk
			startAiAnimation(actor, aiState, 9, aiState[5], aiState[7], aiState[1] * dir, aiState[2], aiState[8]);

			// Optionally face the player
			if (aiState[6] != 0) {
				if (playerState[5] < state[5])
					setFacing(actor, 4);
				else
					setFacing(actor, 0);
			}

			if (aiState[3] != 0 || aiState[4] != 0) {
				state[27] = aiState[4];
				state[26] = aiState[3] * dir;
			}
			break;
		case 1: // Roam
			boolean turnAround = false;
			if ((state[7] & 0x20) != 0) {
				// A turn is needed when the actor was moving last tick (state[20]) but is now
				// stopped, as after walking into a wall.
				if (state[20] != 0 && state[18] == 0)
					turnAround = true;

				// Check for walls on both sides
				final boolean blockedBothSides = hasObstacleAlongSide(actor, (~state[7]) & 0x4, 1024 + aiState[1])
						&& hasObstacleAlongSide(actor, state[7] & 0x4, 1024 + aiState[1]);

				if (blockedBothSides) {
					// Blocked on both sides: stop
					state[22] = state[18] = 0;
					return;
				} else if (hasObstacleAlongSide(actor, state[7] & 0x4, aiState[1]))
					turnAround = true;

				// Kick off a turn-around action if there was a detection
				if (turnAround) {
					// Turning around restores the saved values in state[16], state[17], state[21] and
					// state[25], which undoes this update's step into the gap or wall.
					state[5] = state[16];
					state[6] = state[17];
					state[19] = state[21];
					state[23] = state[25];
					setFacing(actor, (~state[7]) & 0x4);
					state[22] = 0;
					state[7] &= ~0x4;
					// Assignment, not comparison: this flips facingLeft and then sets bit 0x4 to match
					// the new value.
					if (facingLeft = !facingLeft)
						state[7] |= 0x4;
				}
				// With bit 0x4 set the velocity is negative. state[22] is always four times state[18];
				// for example, speed 256 gives 1024.
				state[18] = speed;
				if (facingLeft)
					state[18] = -speed;
				state[22] = state[18] << 2;
			}
			break;
		case 2: // Hunt
			// Aim beside the player's x position
			int targetX = playerState[5];

			int prevFlags = state[8];
			// The goal sits aiState[1] short of the player on the actor's side. The actor stops
			// when less than 512 remains, or when it was grounded last tick and the way ahead is
			// blocked.
			int diff = targetX - state[5];

			if (diff < 0)
				targetX = targetX + aiState[1];
			else if (diff > 0)
				targetX = targetX - aiState[1];
			diff = targetX - state[5];

			// Stop when blocked or close enough to the target
			if ((prevFlags & 0x20) != 0
					&& hasObstacleAlongSide(actor, state[7] & 0x4, 3072) || diff < 512 && -diff < 512) {
				state[22] = state[18] = 0;
				return;
			}

			// Move
			if (diff < 0) {
				state[18] = -speed;
				setFacing(actor, 4);
			} else if (diff > 0) {
				state[18] = speed;
				setFacing(actor, 0);
			}
			state[22] = state[18] << 2;
			break;
		case 3: // Toggle flag
			switch (aiState[1]) {
			case 0:
				state[1] = 1;
				break;
			case 1: // Set
				// Value 0 removes the actor; 1 and 2 set and clear flag 0x400.
				state[7] |= 0x400;
				break;
			case 2: // Clear
				state[7] &= ~0x400;
				break;
			}

			break;
		case 4: // Signal
			if (aiState[5] != 0) { // Face the player
				int dx = playerState[5] - state[5];
				if (dx > 0)
					setFacing(actor, 0);
				else if (dx < 0)
					setFacing(actor, 4);
			}
			// Kind 4 fires template aiState[2] forward from the sprite part of type 2 and starts
			// animation aiState[1].
			beginAction(actor, aiState[1], aiState[2], 0, 0, true, false);
			break;
		case 5: // Sequence driven by aiState[9]
			state[18] = state[22] = state[19] = state[23] = 0;
			int count = aiState[10];
			// count tallies finished animations while steps 3 to 6 wait.
			if ((state[7] & 0x10) != 0)
				aiState[10] = ++count;
			int[] bounds = getBounds(actor);
			switch (aiState[9]) {
			case 0: // Set flags and start action 27
				// 0x12c0 sets 0x1000 (no event 2 when an animation ends), 0x200 (left out of the
				// combat pass), 0x80 (no gravity) and 0x40 (no tile collision) for the whole
				// sequence.
				state[7] |= 0x12c0;
				aiSequence[1] = 27;
				startAiAnimation(actor, aiSequence, 0, 0, 0, 0, 0, 0);
				setFacing(actor, 0);
				aiState[10] = 0;
				aiState[9] += 1;
				break;
			case 1: // Move left until off screen
				state[26] = -22400;
				state[27] = 0;
				if (!isOnScreen(actor)) {
					aiSequence[1] = 40;
					startAiAnimation(actor, aiSequence, 0, 0, 0, 0, 0, 0);
					// Reappears off the left edge on the bottom row.
					state[5] = -(bounds[2] << 1);
					state[6] = (mapHeight - 1) << 10;
					state[6]--;
					aiState[10] = 0;
					aiState[9] += 1;
					state[7] &= ~0x200;
				}
				break;
			case 2: // Walk until encountering target x-location
			{
				int goalX = clampPosition(0, actor);
				state[26] = 16000;
				state[27] = 0;
				if (state[5] >= goalX) {
					state[18] = state[22] = state[19] = state[23] = state[26] = state[27] = 0;
					state[5] = goalX;
					aiState[10] = 0;
					aiState[9] += 1;
				}
				break;
			}
			case 3:
				if (count > 2) {
					aiSequence[1] = 31;
					// Steps 3 to 6 each wait for a number of finished animations, then attack with
					// a fixed stun of 750 and lock time of 1000.
					startAiAnimation(actor, aiSequence, 0, aiState[6], 750, aiState[7], aiState[8], 1000);
					aiState[10] = 0;
					aiState[9] += 1;
				}
				break;
			case 4:
				if (count > 0) {
					aiSequence[1] = 30;
					startAiAnimation(actor, aiSequence, 0, aiState[6], 750, aiState[7], aiState[8], 1000);
					aiState[10] = 0;
					aiState[9] += 1;
				}
				break;
			case 5:
				if (count > 4) {
					aiSequence[1] = 32;
					startAiAnimation(actor, aiSequence, 0, aiState[6], 750, aiState[7], aiState[8], 1000);
					aiState[10] = 0;
					aiState[9] += 1;
				}
				break;
			case 6:
				if (count > 1) {
					aiSequence[1] = 33;
					startAiAnimation(actor, aiSequence, 0, aiState[3], 750, aiState[4], aiState[5], 1000);
					aiState[10] = 0;
					aiState[9] += 1;
				}
				break;
			case 7: // Move right to the target
			{
				int goalX = clampPosition(3, actor);
				state[26] = aiState[4] + 5120;
				if (state[5] >= goalX) {
					(aiState[11])++;
					setFacing(actor, 4);
					aiState[10] = 0;
					aiState[9] += 1;
				}
				// aiState[11] counts crossings; beyond aiState[1] the actor plays 26 and retreats
				// in step 9.
				if (aiState[11] > aiState[1]) {
					aiSequence[1] = 26;
					startAiAnimation(actor, aiSequence, 0, 0, 0, 0, 0, 0);
					aiState[9] = 9;
					break;
				}
				break;
			}
			case 8: // Move left to the target
			{
				int goalX = clampPosition(2, actor);
				state[26] = -(aiState[4] + 5120);
				if (state[5] <= goalX) {
					(aiState[11])++;
					setFacing(actor, 0);
					aiState[9] = 7;
				}
				if (aiState[11] > aiState[1]) {
					aiSequence[1] = 26;
					startAiAnimation(actor, aiSequence, 0, 0, 0, 0, 0, 0);
					aiState[9] = 9;
					state[7] |= 0x200;
					break;
				}
				break;
			}
			case 9: // Retreat to previous location
				int goalX = clampPosition(6, actor);
				int offset = (getBounds(actor)[2] + 1) >> 1;
				// The goal stays at least one tile plus half a width inside each map edge.
				if (goalX < (1025 + offset))
					goalX = 1025 + offset;
				if (goalX > (((mapWidth - 1) << 10) - 1 - offset))
					goalX = ((mapWidth - 1) << 10) - 1 - offset;
				if ((state[7] & 0x4) == 0) {
					state[26] = 19200;
					if (state[5] > goalX)
						state[5] = goalX;
				} else {
					state[26] = -19200;
					if (state[5] < goalX)
						state[5] = goalX;
				}
				if (state[5] == goalX) {
					state[27] = 0;
					state[26] = 0;
					aiState[11] = 0;
					aiState[10] = 0;
					aiState[9] = 0;
					state[7] &= ~0x12c0;
					state[27] = 0;
					state[26] = 0;
					aiEvent(actor, 2, null, 0);
				}
				break;
			}
			break;
		case 7: // Sequence driven by aiState[6]
			bounds = getBounds(actor);
			state[18] = state[22] = state[19] = state[23] = 0;
			switch (aiState[6]) {
			case 0: // Set flags, face and start the first action
				// 0xd0 sets flags 0x80, 0x40 and 0x10.
				state[7] |= 0xd0;
				setFacing(actor, aiState[1]);
				aiSequence[1] = aiState[3];
				startAiAnimation(actor, aiSequence, 0, 0, 0, 0, 0, 0);
				aiState[6] += 1;
				break;
			case 1: // Move off the map edge, then reappear at the destination lane
			{
				int jumpX = 0;
				if (aiState[1] != 0) {
					int edgeX = -(1024 + bounds[2]);
					state[26] = -22400;
					if (state[5] <= edgeX)
						jumpX = 1;
				} else {
					// The right exit lies one tile plus a width past the map.
					int edgeX = ((mapWidth << 10) - (-(1024 + bounds[2])));
					state[26] = 22400;
					if (state[5] >= edgeX)
						jumpX = 1;
				}
				state[27] = 0;
				if (jumpX != 0) {
					setFacing(actor, (~aiState[1]) & 0x4);
					aiSequence[1] = aiState[4];
					startAiAnimation(actor, aiSequence, 0, 0, 0, 0, 0, 0);
					if (aiState[1] != 0) {
						state[5] = -bounds[2];
					} else {
						state[5] = (mapWidth << 10) + bounds[2];
					}
					// Non-zero aiState[2] chooses the bottom row, otherwise a spot near the top.
					if (aiState[2] != 0) {
						state[6] = ((mapHeight - 1) << 10) - 1;
					} else {
						state[6] = 1024 + bounds[3];
					}
					aiState[6] += 1;
					break;
				}
				break;
			}
			case 2: // Move next to the player or to the map edge
			{
				int[] playerBounds = getBounds(player);
				int halfWidths = bounds[2] + playerBounds[2] >> 1;
				boolean jumpX = false;
				int tX;
				// With aiState[1] set the actor moves right to tX, otherwise left. aiState[5]
				// stops it beside the player, otherwise at a fixed spot near the map edge.
				if (aiState[1] != 0) {
					if (aiState[5] != 0)
						tX = playerState[5] - halfWidths;
					else
						tX = 1024 + (bounds[2] << 1);
					state[26] = 16000;
					if (state[5] >= tX)
						jumpX = true;
				} else {
					int addX;
					if (aiState[5] != 0) {
						addX = playerState[5];
						addX += halfWidths;
					} else {
						addX = ((mapWidth - 1) << 10);
						addX += bounds[2];
					}
					tX = addX;
					state[26] = -16000;
					if (state[5] <= tX)
						jumpX = true;
				}
				state[27] = 0;
				if (jumpX) {
					state[26] = 0;
					state[5] = tX;
					aiState[6] += 1;
				}
				break;
			}
			case 3: // Finish the sequence
				aiState[6] = 0;
				state[7] &= ~0x10d0;
				state[27] = 0;
				state[26] = 0;
				aiEvent(actor, 2, null, 0);
				break;
			}
			break;
		case 8: // Sequence driven by aiState[4]
			boolean arrived = false;
			state[18] = state[22] = state[19] = state[23] = 0;
			if ((state[7] & 0x10) != 0)
				aiState[5]++;
			switch (aiState[4]) {
			case 0: // Set flags and start action 24
				// 0x12d0 is the 0x12c0 set plus finished flag 0x10.
				state[7] |= 0x12d0;
				setFacing(actor, 0);
				aiSequence[1] = 24;
				startAiAnimation(actor, aiSequence, 0, 0, 0, 0, 0, 0);
				aiState[4] += 1;
				aiState[5] = 0;
				break;
			case 1: // Move left until off screen
				state[26] = -22400;
				state[27] = 0;
				if (!isOnScreen(actor)) {
					aiSequence[1] = 32;
					startAiAnimation(actor, aiSequence, 0, 0, 0, 0, 0, 0);
					// Restarts off the left edge, one view height above the map bottom.
					state[5] = clampPosition(2, actor);
					state[6] = clampPosition(4, actor);
					aiState[4] += 1;
					aiState[5] = 0;
				}
				break;
			case 2: // Walk to right
			case 4:
			case 6:
				setFacing(actor, 0);
				// Steps 2, 4 and 6 walk right to the spot beside the hero, to the hero's x and off
				// the right edge. Steps 7, 9 and 11 mirror them leftward. Steps 2, 4, 7 and 9 are
				// each followed by an attack step.
				int edge = 6;
				if (aiState[4] == 4)
					edge = 5;
				else if (aiState[4] == 6)
					edge = 3;
				int goalX = clampPosition(edge, actor);
				state[26] = 16000;
				state[27] = 0;
				if (state[5] >= goalX) {
					arrived = true;
				}
				if (arrived) {
					// Each full crossing adds to aiState[6]; after aiState[1] crossings the actor
					// leaves through step 12.
					if (aiState[4] == 6) {
						aiState[6] += 1;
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
				// Attack steps launch a projectile upward (vy -1024) from the actor's own
				// position.
				beginAction(actor, -1, aiState[3], 0, -1024, false, true);
				aiState[4] += 1;
				aiState[5] = 0;
				break;
			case 7: // Walk to left
			case 9:
			case 11:
				setFacing(actor, 4);
				edge = 6;
				if (aiState[4] == 9)
					edge = 5;
				else if (aiState[4] == 11)
					edge = 2;
				goalX = clampPosition(edge, actor);
				state[26] = -16000;
				state[27] = 0;
				if (state[5] <= goalX) {
					arrived = true;
				}
				if (arrived) {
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
				// Step 12 turns round, moves to the bottom row and runs on into step 13 in the
				// same call.
				setFacing(actor, (~state[7]) & 0x4);
				state[6] = ((mapHeight - 1) << 10);
				state[6] -= 1;
				aiSequence[1] = 24;
				startAiAnimation(actor, aiSequence, 0, 0, 0, 0, 0, 0);
				aiState[4] += 1;
				aiState[5] = 0;
				// Falls through to the exit check
			case 13:
				// Wait to exit screen
				int tX = clampPosition(6, actor);
				if ((state[7] & 0x4) == 0) {
					state[26] = 22400;
					if (state[5] > tX)
						state[5] = tX;
				} else {
					state[26] = -22400;
					if (state[5] < tX)
						state[5] = tX;
				}
				// Reaching the exit spot ends the sequence: counters reset, flags clear, and event
				// 2 lets the AI choose its next state.
				if (state[5] == tX) {
					aiState[6] = 0;
					aiState[5] = 0;
					aiState[4] = 0;
					state[7] &= ~0x12c0;
					state[27] = 0;
					state[26] = 0;
					aiEvent(actor, 2, null, 0);
				}
				break;
			}
			break;
		}
	}


	/**
	 * Reads one entry of the given table from the stream
	 */
	private static void readAiGroup(Object[][] groups, int index, DataInputStream in) throws IOException {
		groups[index] = new Object[5];
		Object[] group = groups[index];

		// Read the two header bytes
		group[0] = new byte[2];
		// Header byte 0 is the parent group (-1 for none), and byte 1 is the hit-reaction template
		// index that setAiState stores in state[41].
		byte[] header = (byte[]) group[0];
		header[0] = in.readByte();
		header[1] = in.readByte();

		// Initialize pointers to null in case the arrays aren't present
		group[4] = null;
		group[3] = null;
		group[2] = null;
		group[1] = null;

		// Read the three state lists
		int count = 0;
		// Lists 1, 2 and 3 run on enter, on exit and on each tick; a count of 0 or less leaves a
		// list null.
		for (int k = 1; k < 4; k++) {
			if ((count = in.readByte()) > 0) {
				group[k] = new int[count][];
				int[][] list = (int[][]) group[k];
				for (int j = 0; j < count; j++)
					readAiState(list, j, in);
			} else
				group[k] = null;
		}

		// Read the trigger list
		if ((count = in.readByte()) > 0) {
			group[4] = new int[count][];
			int[][] list = (int[][]) group[4];
			for (int j = 0; j < count; j++)
				GameRules.readTrigger(list, j, in);
		}
	}


	/**
	 * Runs or resets one state list of a group for an actor, after running
	 * list 3 of its parent group
	 * 
	 * @param group
	 *            ID of group the object belongs to
	 * @param groups
	 *            All group entries
	 * @param actor
	 *            Actor the states apply to
	 * @param list
	 *            Index of the state list in the group entry
	 * @param reset
	 *            Reset the states instead of running them
	 */
	private static void processObjectList(int group, Object[][] groups, Object[] actor,
			int list, boolean reset) {
		Object[] entry = groups[group];
		byte[] header = null;

		// Run the parent group's list first
		if (!reset) {
			// Every call that runs states first runs list 3 along the parent chain, root first,
			// whichever list was asked for.
			if ((header = (byte[]) entry[0])[0] > -1)
				processObjectList(header[0], groups, actor, 3, false);
		}

		// Read the state list
		int[][] states = (int[][]) entry[list];
		if (states == null)
			return;

		// Update each state of the list
		int count = states.length;
		for (int i = 0; i < count; i++) {
			if (reset) {
				int[] aiState = states[i];
				int[] state = (int[]) actor[0];
				switch (aiState[0]) {
				case 7:
					aiState[6] = 0;
					break;
				case 5:
					aiState[9] = 0;
					aiState[11] = 0;
					aiState[10] = 0;
					break;
				case 8:
					aiState[4] = 0;
					aiState[5] = 0;
					aiState[6] = 0;
					break;
				default:
					continue;
				}
				// Each reset sequence state sets 0x1000, so tickOpponent holds back event 2 until
				// a sequence clears the flag at its end.
				state[7] |= 0x1000;
			} else
				runAiState(states[i], actor);
		}
	}


	/**
	 * Runs state list 1 of a group, then resets the sequence states of list 3
	 * 
	 * @param group
	 *            Group ID
	 * @param groups
	 *            All group entries
	 * @param actor
	 *            Actor the states apply to
	 */
	private static void enterAiState(int group, Object[][] groups, Object[] actor) {
		// The reset after the enter list leaves the sequence states of list 3 ready to start at
		// step 0.
		processObjectList(group, groups, actor, 1, false);
		processObjectList(group, groups, actor, 3, true);
	}


	/**
	 * Runs state list 2 of a group
	 * 
	 * @param group
	 *            Group ID
	 * @param groups
	 *            All group entries
	 * @param actor
	 *            Actor the states apply to
	 */
	private static void exitAiState(int group, Object[][] groups, Object[] actor) {
		processObjectList(group, groups, actor, 2, false);
	}


	/**
	 * Runs state list 3 of a group
	 * 
	 * @param group
	 *            Group ID
	 * @param groups
	 *            All group entries
	 * @param actor
	 *            Actor the states apply to
	 */
	private static void runAiStates(int group, Object[][] groups, Object[] actor) {
		processObjectList(group, groups, actor, 3, false);
	}


	/**
	 * Looks up the value of the first matching trigger in a group or its
	 * parents
	 * 
	 * @param group
	 *            Group ID
	 * @param groups
	 *            All group entries
	 * @param actor
	 *            Actor the triggers are checked against
	 * @param event
	 *            Trigger kind; kinds 3 and 4 fall back to kind 5
	 * @return int Trigger value if found, else -1
	 */
	private static int findTriggerValue(int group, Object[][] groups, Object[] actor, int event) {
		int[][] triggers;
		if ((triggers = (int[][]) groups[group][4]) != null) {
			int count = triggers.length;
			for (int i = 0; i < count; i++) {
				if (GameRules.isTriggered(triggers[i], actor, event))
					return triggers[i][1];
			}
		}

		byte[] header;
		int parent = -1;
		// Example: for group 2 with parent 0 and event 3, group 2 and then group 0 are checked
		// with event 3, and finally group 0 again with event 5, since only the root falls back.
		if ((parent = (header = (byte[]) groups[group][0])[0]) > -1)
			return findTriggerValue(parent, groups, actor, event);
		else if (event == 4 || event == 3) {
			return findTriggerValue(group, groups, actor, 5);
		}
		return -1;
	}
}
