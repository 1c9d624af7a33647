/*
 * Runs the whole game from static state: mainLoop reads the level table, sizes the view and starts
 * level 0, then repeats tick, repaint and sleep so that each pass lasts about FRAME_MS. step and
 * paintFrame both hold lock, so a frame's update and its painting do not overlap. Level flow goes
 * from startLevel through the GameCanvas loaders and dispatchEvent to play, and step restarts the
 * level when the hero group is empty. Resources are whole files named by a numeric id, and each
 * sprite set is parsed into parallel per-set arrays that setAnimation, advanceAnimation and
 * drawSprite index. Each instance holds one 8x8 tile image that create builds from an RGB colour.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: the main loop, the level flow, input, resources, sprites and painting (static);
 * an instance is one 8x8 tile image.
 */
public final class GameRules {
	/**
	 * Side of each tile image in pixels; create builds TILE_SIZE * TILE_SIZE pixels, and
	 * drawSprite positions are in the same pixels.
	 */
	public static final int TILE_SIZE = 8;
	// resource ids of the level table and of the first sprite set file
	public static final int LEVEL_TABLE = 622592359;
	public static final int SPRITE_SETS = 50332001;
	/**
	 * Sizes every per-set array below, so a sprite set index must be 0 to 15, and requestResource
	 * reads file ids SPRITE_SETS to SPRITE_SETS + 15.
	 */
	public static final int SET_COUNT = 16;
	public static final int PLAYING = 0;
	/**
	 * Target length of one loop pass in ms; mainLoop sleeps for whatever is left of it.
	 */
	public static final int FRAME_MS = 40;
	/**
	 * Raw key codes that consumeRawKey turns into the Exit command.
	 */
	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;

	public static MIDlet midlet;
	public static GameCanvas canvas;
	public static Command exitCommand;
	/**
	 * Checked once per pass by mainLoop; clearing it ends the loop after the current pass.
	 */
	public static boolean running = true;
	public static boolean paused;
	public static boolean debugMode;
	public static boolean needsRepaint;
	public static int levelState = -1;
	public static int timeLimit = 1000;
	public static int minWidth = 96;
	public static int minHeight = 96;
	/**
	 * PLAYING or 9 (level clear); changeState never stores 5, because 5 starts the next level
	 * instead.
	 */
	public static int state = PLAYING;
	public static int nextState = PLAYING;
	public static int stateTime;
	public static int level;
	public static int levelCount;
	/**
	 * Bits of the keys now down; pressedKeys holds the bits pressed since the last pass, and tick
	 * clears it after each pass.
	 */
	public static int heldKeys;
	public static int pressedKeys;
	public static long lastTime;
	/**
	 * Guards every read and write of the game state shared by the loop thread and painting.
	 */
	public static Object lock = new Object();
	private static boolean starting;
	private static int lastTapKey;
	private static long lastTapTime;
	/**
	 * The actor whose mark paintFrame draws, or null; its first element is the actor's int[]
	 * state.
	 */
	public static Object[] target;
	/**
	 * The target mark, laid out as the sprite {state, frame ids, params} that setAnimation
	 * expects; step advances it every frame.
	 */
	private static int[][] markSprite = { new int[12], null, new int[4] };

	// Hero modes and actions, read by GameCanvas.setMode and changeState. Abilities by mode: 1 walk,
	// 2 jump, 4 combo, 8 special, 16 down, 32 up, 256 back-step, 512 dash, 2048 and 4096 enter and
	// leave combat.
	public static int[] modeParams = { 2587, 4891, 4895, 4891, 33, 0, 0, 2587, 2587, 4891 };
	// the sequence of each action (0-21) by mode; 34: not in this mode
	public static int[][] actionAnimIds = {
		{ 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 34, 34, 34, 34, 13, 34, 34, 14, 15, 34, 34, 34 },
		{ 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 34, 34, 34, 34, 13, 34, 34, 14, 15, 34, 34, 34 },
		{ 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 34, 34, 14, 15, 34, 34, 34 },
		{ 0, 0, 1, 2, 3, 19, 20, 6, 7, 8, 34, 34, 34, 34, 13, 34, 34, 14, 15, 34, 34, 34 },
		{ 0, 0, 34, 34, 34, 17, 17, 34, 17, 17, 34, 34, 34, 34, 34, 34, 34, 34, 15, 34, 34, 34 },
		{ 0, 0, 34, 34, 34, 16, 16, 34, 16, 16, 34, 34, 34, 34, 34, 34, 34, 34, 15, 34, 34, 34 },
		{ 0, 0, 34, 34, 34, 18, 18, 34, 18, 18, 34, 34, 34, 34, 34, 34, 34, 34, 15, 34, 34, 34 },
		{ 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 34, 34, 34, 34, 13, 34, 34, 14, 15, 34, 34, 34 },
		{ 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 34, 34, 34, 34, 13, 34, 34, 14, 15, 34, 34, 34 },
		{ 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 34, 34, 34, 34, 13, 34, 34, 14, 15, 34, 34, 34 } };
	// sequences {count, packed ids}: the low 16 bits the base animation of sprite set 1 (44: set 2's
	// aim stance, 45: set 1's anim 11, both keeping the aim bits), the high 16 the overlay (42: none)
	public static int[][] actionTicks = new int[35][];
	/**
	 * Base animation for each sequence index; indices 21 to 34 have no entry and get animation 0.
	 */
	private static final int[] SEQUENCE_ANIMS = { 5, 6, 7, 4, 0, 1, 2, 3, 4, 8, 9, 10, 18, 12, 13, 14, 15, 16, 17, 44, 45 };

	static {
		// Each sequence has one entry, with the overlay 42 in the high bits. For sequence 3: 42 <<
		// 16 | 4 = 2752516.
		for (int i = 0; i < actionTicks.length; i++)
			actionTicks[i] = new int[] { 1, 42 << 16 | (i < SEQUENCE_ANIMS.length ? SEQUENCE_ANIMS[i] : 0) };
	}

	// sprite sets, indexed by set: animations, frames and parts
	public static int[][][] frameIds = new int[SET_COUNT][][];
	/**
	 * Per set, per animation, the duration in ms of each frame, parallel to frameIds.
	 */
	public static int[][][] frameDurations = new int[SET_COUNT][][];
	public static boolean[][] animLoops = new boolean[SET_COUNT][];
	public static int[][] framePartCounts = new int[SET_COUNT][];
	public static int[][][] framePartIds = new int[SET_COUNT][][];
	public static int[][][] partOffsetX = new int[SET_COUNT][][];
	public static int[][][] partOffsetY = new int[SET_COUNT][][];
	public static byte[][] partTypes = new byte[SET_COUNT][];
	public static int[][] partWidths = new int[SET_COUNT][];
	public static int[][] partHeights = new int[SET_COUNT][];
	public static int[][] partColors = new int[SET_COUNT][];
	// the sets requested for the current level, dropped by GameCanvas.releaseResources
	public static boolean[] requested = new boolean[SET_COUNT];

	/**
	 * Ids waiting for loadQueued; queued maps each loaded id to its bytes until endLoading.
	 */
	private static Vector queue = new Vector();
	private static Hashtable queued = new Hashtable();
	/**
	 * Tile-set bytes cached by set id; getFrameIds fills it and unload removes an entry.
	 */
	private static Hashtable tileSets = new Hashtable();
	/**
	 * Non-null only between beginLoad and endLoad, so create must be called inside that window.
	 */
	private static Hashtable loading;

	private Image image;

	/**
	 * Instances come only from create.
	 */
	private GameRules(Image image) {
		this.image = image;
	}

	public final void draw(Graphics g, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor);
	}

	/**
	 * Must run before mainLoop, which reads canvas. Only the exact property value "true" turns on
	 * debug mode.
	 */
	public static void start(MIDlet m, GameCanvas c) {
		midlet = m;
		canvas = c;
		debugMode = "true".equals(m.getAppProperty("Debug-Mode"));
		c.addCommand(exitCommand = new Command("Exit", Command.EXIT, 1));
		c.setCommandListener(c);
	}

	public static void mainLoop() {
		try {
			// Table layout: a byte with the level count, a byte with the ints per level, then
			// count * per-level big-endian ints. Every row has the same length.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadResource(LEVEL_TABLE)));
			levelCount = in.readByte();
			int[][] table = new int[levelCount][in.readByte()];
			for (int i = 0; i < levelCount; i++)
				for (int j = 0; j < table[i].length; j++)
					table[i][j] = in.readInt();
			GameCanvas.levelTable = table;
			// The first size, the first event and level 0 all run under lock, so no paint sees a
			// level that is half set up.
			synchronized (lock) {
				resize(canvas.getWidth(), canvas.getHeight());
				GameCanvas.handleEvent(-2000000004, 0);
				startLevel(0);
			}
		} catch (IOException e) {
			// A missing or short table ends the loop thread with an Error.
			throw new Error(e.toString());
		}
		while (running) {
			long now = System.currentTimeMillis();
			// On the first pass this measures from the lastTime that play set, so time spent
			// loading does not count.
			int elapsed = (int) (now - lastTime);
			lastTime = now;
			tick(elapsed);
			canvas.repaint();
			canvas.serviceRepaints();
			// If tick and painting took 15 ms, the loop sleeps 25 ms; if they took 50 ms, it
			// sleeps 1 ms, so the thread always yields.
			long wait = FRAME_MS - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	// one pass of the loop: a long gap pauses; paused or suspended, nothing is updated
	public static void tick(int elapsed) {
		// checkTimeout runs even while paused or suspended, outside lock.
		GameCanvas.checkTimeout(elapsed);
		if (!paused && !GameCanvas.suspended)
			synchronized (lock) {
				step(elapsed);
			}
		// Cleared on every pass, even a paused one, so a press is seen for at most one frame;
		// heldKeys is kept.
		pressedKeys = 0;
	}

	// one frame of the game
	public static void step(int elapsed) {
		// In state 9 nothing moves and only time counts. With 40 ms frames, stateTime first passes
		// 2000 on the 51st frame (2040), and then nextState is applied.
		if (state == 9) {
			stateTime += elapsed;
			if (stateTime > 2000)
				changeState(nextState);
			return;
		}
		// Actors update first, then the group cursors, then the target mark's animation.
		GameCanvas.updateObjects(elapsed, pressedKeys, heldKeys);
		GameCanvas.updateGroupCursors();
		advanceAnimation(markSprite, elapsed);
		// An empty hero group while playing restarts the level; otherwise the view follows the
		// hero.
		if (state == PLAYING && GameCanvas.groupCounts[0] == 0)
			restartLevel();
		else
			followHero();
	}

	private static void followHero() {
		// The hero is the first actor of group 0, and its state elements 5 and 6 are its position.
		int[] hero = (int[]) GameCanvas.actorGroups[0][0][0];
		GameCanvas.setViewPosition(hero[5], hero[6]);
	}

	/**
	 * 5 starts the next level and wraps after the last one: with levelCount 2 and level 1, level 0
	 * starts. Entering 9 from another state resets stateTime, but a repeated 9 keeps counting.
	 */
	public static void changeState(int s) {
		if (s == 5) {
			startLevel(level + 1 < levelCount ? level + 1 : 0);
			return;
		}
		if (s == 9 && state != 9)
			stateTime = 0;
		state = s;
		needsRepaint = true;
	}

	/**
	 * starting stays true while the level loads, so that restartLevel called during loading only
	 * reloads the actors.
	 */
	public static void startLevel(int index) {
		starting = true;
		level = index;
		if (GameCanvas.aiData != null)
			GameCanvas.handleEvent(-2000000008, 0);
		// Marks the opponent of this level index as needed before loadSpriteData runs.
		GameCanvas.opponentNeeded[index] = true;
		// the opponent's AI data must be there before its actor is made
		GameCanvas.loadSpriteData();
		GameCanvas.handleEvent(-2000000006, index);
		dispatchEvent(-2000000006, index, 0);
		starting = false;
		play();
	}

	public static void restartLevel() {
		// while a level starts, debug mode hands its second parse back here: the actors load again
		if (starting)
			GameCanvas.loadLevel(level, true);
		else
			startLevel(level);
	}

	private static void play() {
		// Clears the target, centres the view on the hero and resets lastTime, so the time spent
		// loading is not the next frame's elapsed time.
		target = null;
		followHero();
		state = PLAYING;
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Passes the event and level to both level loaders, in this order.
	 */
	public static void dispatchEvent(int event, int level, int value) {
		GameCanvas.loadLevel(event, level);
		GameCanvas.loadLevelSection(event, level);
	}

	/**
	 * step no longer runs while paused, so the repaint is requested here to show the pause screen.
	 */
	public static void pauseGame() {
		paused = true;
		needsRepaint = true;
		if (canvas != null)
			canvas.repaint();
	}

	public static void resumeGame() {
		paused = false;
		// Resetting lastTime keeps the paused span out of the next elapsed time; HostTest checks
		// that lastTime is not older than the show.
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Returns true when the key is consumed. While paused, any key resumes the game and is eaten,
	 * so it sets no key bits.
	 */
	public static boolean consumeRawKey(int code) {
		// a full-screen canvas gets the soft keys as codes, not as its command: they choose Exit
		if (code == SOFT_LEFT || code == SOFT_RIGHT) {
			canvas.commandAction(exitCommand, canvas);
			return true;
		}
		if (!paused)
			return false;
		resumeGame();
		return true;
	}

	public static void setKeyDown(int bits) {
		// pressedKeys collects every press until the next tick clears it.
		heldKeys |= bits;
		pressedKeys |= bits;
	}

	public static void setKeyUp(int bits) {
		heldKeys &= ~bits;
	}

	public static void onKeyPress(int bits) {
		// Only bits 32 and 64 count. Two presses of 64 less than 300 ms apart add bit 26, and two
		// presses of 32 add bit 27.
		int key = bits & 0x60;
		long now = System.currentTimeMillis();
		// a second tap of LEFT or RIGHT soon after the first
		if (key != 0 && key == lastTapKey && now - lastTapTime < 300)
			pressedKeys |= key == 64 ? 1 << 26 : 1 << 27;
		// Every press, even one outside the mask (key 0), replaces the last tap, so another key
		// between two taps cancels the double tap.
		lastTapKey = key;
		lastTapTime = now;
	}

	public static void handleCommand(Command c) {
		if (c == exitCommand) {
			running = false;
			// running is cleared first, so the loop stops whatever the exit call does.
			GameCanvas.openUrlAndExit(midlet, midlet.getAppProperty("Exit-URL"));
		}
	}

	public static void resize(int w, int h) {
		GameCanvas.viewWidth = w;
		GameCanvas.viewHeight = h;
		// The focus point is centred across and two thirds down: 240x200 gives 120, 133.
		GameCanvas.focusScreenX = w >> 1;
		GameCanvas.focusScreenY = h * 2 / 3;
		GameCanvas.viewX = 0;
		GameCanvas.viewY = 0;
		// The view follows the hero only once a level is loaded and the hero exists.
		if (GameCanvas.levelLoaded && GameCanvas.groupCounts[0] > 0)
			followHero();
		needsRepaint = true;
	}

	public static void paintFrame(Graphics g) {
		synchronized (lock) {
			int w = GameCanvas.viewWidth;
			int h = GameCanvas.viewHeight;
			// Painting order: tile layer 0, actors group by group, tile layer 4, the target mark,
			// the bars, then the centre text.
			GameCanvas.paintTiles(g, 0);
			for (int i = 0; i < GameCanvas.GROUP_COUNT; i++)
				for (int k = 0; k < GameCanvas.groupCounts[i]; k++) {
					Object[] actor = GameCanvas.actorGroups[i][k];
					// Actors whose state element 1 is 1 are not painted.
					if (((int[]) actor[0])[1] != 1)
						GameCanvas.paintActor(actor, g);
				}
			GameCanvas.paintTiles(g, 4);
			if (target != null) {
				int[] t = (int[]) target[0];
				// The mark is drawn above the target's box only while the target's element 1 is
				// not 1 and its health (element 2) is above 0.
				if (t[1] != 1 && t[2] > 0)
					drawSprite(markSprite, g, GameCanvas.viewX + GameCanvas.toScreenCoord(t[5], true),
							GameCanvas.viewY + GameCanvas.toScreenCoord(t[6] + GameCanvas.tableBoxes[2][t[15] - 22][1], false));
			}
			if (GameCanvas.groupCounts[0] > 0) {
				int[] hero = (int[]) GameCanvas.actorGroups[0][0][0];
				g.setColor(0xffffff);
				// The health bar is one pixel per health point. The meter box holds 50 px at
				// hero[45] / 2048, so a meter of 102400 fills it.
				g.drawRect(2, 2, GameCanvas.maxHealth + 1, 5);
				g.drawRect(2, 9, 51, 3);
				g.setColor(0xe03030);
				g.fillRect(3, 3, hero[2] > 0 ? hero[2] : 0, 4);
				g.setColor(0x30a0ff);
				g.fillRect(3, 10, hero[45] > 0 ? hero[45] / 2048 : 0, 2);
				g.setColor(0xffffff);
				if (GameCanvas.invincible)
					g.drawString("INV", w - 2, 2, Graphics.TOP | Graphics.RIGHT);
			}
			if (paused || state == 9) {
				g.setColor(0xffffff);
				g.drawString(paused ? "PAUSED" : "LEVEL CLEAR", w >> 1, h >> 1, Graphics.BASELINE | Graphics.HCENTER);
			}
			// Cleared after each paint; setters raise it again when something changes.
			needsRepaint = false;
		}
	}

	// Resources: one file per numeric id

	public static byte[] loadResource(int id) {
		byte[] data;
		try {
			// A resource is a file at the jar root named by the decimal id.
			InputStream in = GameRules.class.getResourceAsStream("/" + id);
			byte[] buf = new byte[4096];
			int n = 0;
			// The buffer doubles when full. For a 5000-byte file, 4096 bytes fill it, it grows to
			// 8192, and the last 904 bytes follow. The loop ends when read returns -1.
			for (int r; (r = in.read(buf, n, buf.length - n)) > 0;) {
				n += r;
				if (n == buf.length) {
					byte[] b = new byte[n * 2];
					System.arraycopy(buf, 0, b, 0, n);
					buf = b;
				}
			}
			in.close();
			data = new byte[n];
			System.arraycopy(buf, 0, data, 0, n);
			return data;
		} catch (Exception e) {
			// Any failure, including a missing file (a null stream), becomes an Error that names
			// the id.
			throw new Error("resource " + id + ": " + e);
		}
	}

	public static int[] getResourceTable(int id) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadResource(id)));
			// The count is one signed byte, followed by that many ints.
			int[] ids = new int[in.readByte()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = in.readInt();
			return ids;
		} catch (IOException e) {
			throw new Error(e.toString());
		}
	}

	public static byte[][] getResources(int id) {
		int[] ids = getResourceTable(id);
		byte[][] data = new byte[ids.length][];
		for (int i = 0; i < ids.length; i++)
			data[i] = loadResource(ids[i]);
		return data;
	}

	// the shipped data is stored as it is read
	public static byte[] decode(byte[] data) {
		return data;
	}

	public static void queueResource(int id) {
		queue.addElement(new Integer(id));
	}

	// the queued files are read into memory together
	public static void loadQueued() {
		// Each queued id is read now; a duplicate id is read again and replaces the same entry.
		for (int i = 0; i < queue.size(); i++) {
			Integer id = (Integer) queue.elementAt(i);
			queued.put(id, loadResource(id.intValue()));
		}
		queue.removeAllElements();
	}

	public static InputStream openResource(int id) {
		byte[] data = (byte[]) queued.get(new Integer(id));
		// An id that was never queued is read from the jar on demand.
		return new ByteArrayInputStream(data != null ? data : loadResource(id));
	}

	public static void endLoading() {
		queued.clear();
	}

	// Tile sets: a frame id is the set's number (its id less 622592375) << 8 | the tile's index

	public static int[] getFrameIds(int setId) {
		byte[] data = (byte[]) tileSets.get(new Integer(setId));
		if (data == null)
			tileSets.put(new Integer(setId), data = loadResource(setId));
		// The first byte of a tile-set file is its tile count.
		int[] ids = new int[data[0]];
		// For the set with id 622592375 + 2, tile 5 gets the frame id 2 << 8 | 5 = 517.
		for (int i = 0; i < ids.length; i++)
			ids[i] = (setId - 622592375) << 8 | i;
		return ids;
	}

	public static void unload(int setId) {
		tileSets.remove(new Integer(setId));
	}

	public static void beginLoad() {
		loading = new Hashtable();
	}

	public static GameRules create(int frameId) {
		// Reverses getFrameIds: 517 gives set id 622592375 + 2 and tile index 5.
		Integer setId = new Integer(622592375 + (frameId >> 8));
		byte[] data = (byte[]) loading.get(setId);
		if (data == null)
			loading.put(setId, data = loadResource(setId.intValue()));
		// each tile is an RGB colour; the image is that colour with a darker edge
		int o = 1 + (frameId & 255) * 3;
		int color = (data[o] & 255) << 16 | (data[o + 1] & 255) << 8 | data[o + 2] & 255;
		int[] rgb = new int[TILE_SIZE * TILE_SIZE];
		for (int i = 0; i < rgb.length; i++) {
			// The right column and bottom row form the edge, where each channel is halved:
			// 0xff8040 becomes 0x7f4020.
			boolean edge = i % TILE_SIZE == TILE_SIZE - 1 || i / TILE_SIZE == TILE_SIZE - 1;
			rgb[i] = 0xff000000 | (edge ? color >> 1 & 0x7f7f7f : color);
		}
		// With processAlpha false, the tile is fully opaque.
		return new GameRules(Image.createRGBImage(rgb, TILE_SIZE, TILE_SIZE, false));
	}

	public static void endLoad() {
		loading = null;
	}

	// Sprite sets

	public static void requestResource(int event, int set, int variant) {
		// Only the level-start event that startLevel sends loads a set.
		if (event != -2000000006)
			return;
		requested[set] = true;
		// A set that is already loaded is only marked as requested.
		if (frameIds[set] != null)
			return;
		try {
			// A set file holds the part table, then the frames, then the animations; counts and
			// ids are signed bytes.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadResource(SPRITE_SETS + set)));
			int n = in.readByte();
			byte[] types = partTypes[set] = new byte[n];
			int[] w = partWidths[set] = new int[n];
			int[] h = partHeights[set] = new int[n];
			int[] c = partColors[set] = new int[n];
			for (int i = 0; i < n; i++) {
				types[i] = in.readByte();
				w[i] = in.readUnsignedByte();
				h[i] = in.readUnsignedByte();
				c[i] = in.readInt();
			}
			// Each frame is a part count, then a signed (part id, x, y) byte triple for each part.
			n = in.readByte();
			int[] counts = framePartCounts[set] = new int[n];
			int[][] ids = framePartIds[set] = new int[n][];
			int[][] xs = partOffsetX[set] = new int[n][];
			int[][] ys = partOffsetY[set] = new int[n][];
			for (int f = 0; f < n; f++) {
				int k = counts[f] = in.readByte();
				ids[f] = new int[k];
				xs[f] = new int[k];
				ys[f] = new int[k];
				for (int i = 0; i < k; i++) {
					ids[f][i] = in.readByte();
					xs[f][i] = in.readByte();
					ys[f][i] = in.readByte();
				}
			}
			// Each animation is a loop flag, a frame count, then a frame id byte and a duration
			// short (ms) for each frame.
			n = in.readByte();
			int[][] anims = new int[n][];
			int[][] times = frameDurations[set] = new int[n][];
			boolean[] loops = animLoops[set] = new boolean[n];
			for (int a = 0; a < n; a++) {
				loops[a] = in.readByte() != 0;
				int k = in.readByte();
				anims[a] = new int[k];
				times[a] = new int[k];
				for (int i = 0; i < k; i++) {
					anims[a][i] = in.readByte();
					times[a][i] = in.readShort();
				}
			}
			// frameIds is stored last, so a non-null frameIds[set] means every table of the set is
			// complete; setAnimation relies on this.
			frameIds[set] = anims;
		} catch (IOException e) {
			throw new Error(e.toString());
		}
	}

	/**
	 * Drops every table of the set; the next request reads the file again.
	 */
	public static void unloadSpriteSet(int set) {
		requested[set] = false;
		frameIds[set] = null;
		frameDurations[set] = null;
		animLoops[set] = null;
		framePartCounts[set] = null;
		framePartIds[set] = null;
		partOffsetX[set] = null;
		partOffsetY[set] = null;
		partTypes[set] = null;
		partWidths[set] = null;
		partHeights[set] = null;
		partColors[set] = null;
	}

	// a sprite is {state int[12], frame ids of its animation (null: none), {set, variant, anim, dir}}
	public static void setAnimation(int[][] s, int set, int variant, int anim, int dir) {
		// Restarts the sprite: element 0 = 1 (running), elapsed time 4 and frame index 8 set to 0.
		// An unloaded set or an out-of-range animation stores -1 and null frames, so
		// advanceAnimation and drawSprite then do nothing.
		int[] p = s[2];
		p[0] = set;
		p[1] = variant;
		p[3] = dir;
		s[0][0] = 1;
		s[0][4] = 0;
		s[0][8] = 0;
		boolean known = set > -1 && frameIds[set] != null && anim > -1 && anim < frameIds[set].length;
		p[2] = known ? anim : -1;
		s[1] = known ? frameIds[set][anim] : null;
	}

	public static void advanceAnimation(int[][] s, int ms) {
		if (s[1] == null)
			return;
		int[] st = s[0];
		// Durations come from the set and animation stored in the params.
		int[] times = frameDurations[s[2][0]][s[2][2]];
		int t = st[4] += ms;
		int total = 0;
		for (int i = 0; i < times.length; i++)
			total += times[i];
		// Looping with durations {100, 100}: t = 250 wraps to 50, which is frame 0. One-shot with
		// t = 250 holds frame 1 and clears element 0.
		if (animLoops[s[2][0]][s[2][2]]) {
			t %= total;
		} else if (t >= total) {
			// a one-shot animation holds its last frame
			st[0] = 0;
			st[8] = times.length - 1;
			return;
		}
		int f = 0;
		// With durations {100, 60, 80} and t = 170: 170 - 100 = 70, then 70 - 60 = 10, so frame 2.
		while (t >= times[f])
			t -= times[f++];
		st[8] = f;
	}

	/**
	 * Leaves the sprite with no animation, so advanceAnimation and drawSprite return at once.
	 */
	public static void resetSprite(int[][] s) {
		s[1] = null;
		s[2][0] = -1;
		s[2][2] = -1;
		s[0][0] = 0;
	}

	// draws the graphic parts of the sprite's frame; hit boxes and points are not drawn
	public static void drawSprite(int[][] s, Graphics g, int x, int y) {
		if (s[1] == null)
			return;
		int set = s[2][0];
		// Element 8 indexes the animation's frame ids, which index the set's frame tables.
		int frame = s[1][s[0][8]];
		for (int i = 0; i < framePartCounts[set][frame]; i++) {
			int part = framePartIds[set][frame][i];
			switch (partTypes[set][part]) {
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 10:
				case 11:
					continue;
			}
			int w = partWidths[set][part];
			int px = partOffsetX[set][frame][i];
			g.setColor(partColors[set][part]);
			// Direction -1 mirrors around x: a part at px 4 with width 6 covers x-10 to x-4
			// instead of x+4 to x+10.
			g.fillRect(s[2][3] == -1 ? x - px - w : x + px, y + partOffsetY[set][frame][i], w, partHeights[set][part]);
		}
	}

	/**
	 * Copies one rectangle of four ints: x, y, width, height.
	 */
	public static void copyRect(int[] dst, int di, int[] src, int si) {
		System.arraycopy(src, si, dst, di, 4);
	}

	/**
	 * Rectangles are x, y, w, h; touching edges do not overlap. (0,0,10,10) and (8,5,10,10) give
	 * (8,5,2,5). A null out only tests for overlap.
	 */
	public static boolean intersectRects(int[] out, int oi, int[] a, int ai, int[] b, int bi) {
		int x = Math.max(a[ai], b[bi]);
		int y = Math.max(a[ai + 1], b[bi + 1]);
		int w = Math.min(a[ai] + a[ai + 2], b[bi] + b[bi + 2]) - x;
		int h = Math.min(a[ai + 1] + a[ai + 3], b[bi + 1] + b[bi + 3]) - y;
		if (w <= 0 || h <= 0)
			return false;
		if (out != null) {
			out[oi] = x;
			out[oi + 1] = y;
			out[oi + 2] = w;
			out[oi + 3] = h;
		}
		return true;
	}

	// Opponent triggers: {event, next AI state, condition, distance in eighths of a tile}

	public static void readTrigger(int[][] list, int i, DataInputStream in) throws IOException {
		// Three signed bytes and a signed short, in file order.
		list[i] = new int[] { in.readByte(), in.readByte(), in.readByte(), in.readShort() };
	}

	public static boolean isTriggered(int[] trigger, Object[] actor, int event) {
		if (trigger[0] != event)
			return false;
		// Only the horizontal distance counts, taken as an absolute value.
		int dx = ((int[]) GameCanvas.actorGroups[0][0][0])[5] - ((int[]) actor[0])[5];
		if (dx < 0)
			dx = -dx;
		switch (trigger[2]) {
			case 1:
				// the hero is nearer than the distance
				return dx < trigger[3] << 7;
			case 2:
				return dx >= trigger[3] << 7;
		}
		// Any other condition matches on the event alone.
		return true;
	}

	// Feedback

	public static void markTarget(Object[] actor) {
		target = actor;
		// Restarts the mark at set 0, animation 0, facing right.
		setAnimation(markSprite, 0, 0, 0, 1);
		needsRepaint = true;
	}

	public static void playSound(int n) {
		try {
			// Plays note 60 + n for 100 ms at volume 60; a failure only skips the sound.
			Manager.playTone(60 + n, 100, 60);
		} catch (Exception e) {
		}
	}

	public static void vibrate(int ms) {
		// Does nothing before start has stored the MIDlet.
		if (midlet != null)
			Display.getDisplay(midlet).vibrate(ms);
	}
}
