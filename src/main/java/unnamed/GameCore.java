/*
 * Runs a frame-driven game made of GameCore tasks and keeps the whole game state in static fields.
 * start installs the first task. Each frame, runTasks calls run on every task in priority order;
 * tasks that want drawing call enqueue, and paintTasks then paints the queued tasks in paint order
 * and empties the queue. Two save slots share the same static arrays, indexed by currentSlot: map
 * tiles are bit-packed ints and cells are packed bytes, and saveGame and loadGame stream them in
 * one fixed order into a 64 KB record after a 32-byte system header. Images are read into shared
 * buffers, optionally patched, and decoded; the drawing, map-building, figure, scoring and text
 * helpers all read this shared state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance is a node in the run list (prev and next, sorted by priority). For one frame at a
 * time it can also be a node in the paint queue (nextInQueue, sorted by queuePriority). Subclasses
 * supply run and paint, and every static member is shared by all tasks.
 */
public abstract class GameCore implements GameConstants {
   public static int CFG_SPEED_TYPE = 3;
   /**
    * Added to the y of the status, item-name and money text rows, so those rows can be moved
    * vertically as a group.
    */
   public static int offsetY = 0;
   /**
    * Players returned by RecordStorage.loadPlayers in start; playMidi plays midiTracks[track], so
    * this stays null if that load threw.
    */
   public static MediaPlayer[] midiTracks;
   /**
    * Caption sheets that drawButton cuts into 12-pixel-high glyph runs: modes 1 and 3 draw from
    * imageTop and mode 2 from imageBottom. Both are loaded in start.
    */
   public static Image imageTop;
   public static Image imageBottom;
   // tasks sorted by priority, run every frame
   private static GameCore head;
   // tasks queued for painting in the current frame, sorted by paint order
   private static GameCore queueHead;
   /**
    * Links of the doubly linked run list; the head has prev null and the tail has next null.
    */
   private GameCore prev;
   private GameCore next;
   /**
    * Link to the next task to paint this frame. runTasks clears it before each run and paintTasks
    * clears it after painting, so a task is queued only by calling enqueue during the current
    * frame.
    */
   private GameCore nextInQueue;
   /**
    * Run-order key: lower values run earlier, and among equal values the task scheduled first runs
    * first.
    */
   private int priority;
   /**
    * Paint-order key set by enqueue; lower values paint first, so higher values end up on top.
    */
   private int queuePriority;
   /**
    * Set by cancel and acted on by runTasks only after the task's run returns, so the task
    * finishes its current frame before it is unlinked.
    */
   private boolean cancelled = false;
   /**
    * The task that scheduled this one through schedule or scheduleWithParam; start leaves it null
    * for the first task.
    */
   public GameCore parent = null;
   public int state = 0;
   /**
    * Moved with wrap-around by moveCursorVertical and moveCursorHorizontal.
    */
   public int cursor = 0;
   /**
    * Receives the param argument of scheduleWithParam, or 0 through schedule.
    */
   public int cursorStep = 0;
   public int selection = 0;
   public int pageIndex = 0;
   public int pageCount = 0;
   public boolean pressed = false;
   /**
    * Checked by playMidi; loadSystem sets it from saveVersionA through setMusicOn.
    */
   public static boolean musicOn = true;
   public static boolean soundOn = true;
   public static boolean GAME_RELEASE_MODE;
   /**
    * Blobs read by loadPaletteTable, one for each size entry in its header.
    */
   private static byte[][] paletteData;
   /**
    * Track last requested through playMidi, or -1 for none. playMidi ignores a request equal to
    * it, and stopMidi and loadPaletteTable reset it.
    */
   private static int currentMidi = -1;
   /**
    * Set by start. Its frameCount drives blinking and scrolling, and its pressed field holds the
    * key bits read by the cursor and text helpers.
    */
   public static GameEngine context;
   public static DrawHelper drawer;
   public static Image bgTile;
   public static Image mapChip;
   public static Image newsImage;
   public static Image wipeImage;
   /**
    * Images addressed by the first int of each 7-int layout entry. loadImages releases every
    * unwanted index except 4, 7 and 14, so those stay loaded once set.
    */
   public static Image[] mainImages = new Image[36];
   /**
    * Sheets for the main figure, indexed by part number in drawNyaFigure: 0 supplies eyes, mouths
    * and marks, 2 the head, 1, 3, 4 and 5 body parts, and 6 the item effect. Slot 0 is also
    * borrowed for map icons.
    */
   public static Image[] nyaImages = new Image[7];
   /**
    * Alternate sheet sets selected by set 1..3 in drawNyaFigure and clearNyaImage, and by modes
    * 1..3 in setNyaImage; paintMap draws NPC n with set n + 1.
    */
   public static Image[][] nyaImageSets = new Image[3][7];
   public static String[] imageNames;
   public static int[][] imageIds;
   /**
    * Part lists of 7 ints per part (sheet, dx, dy, srcX, srcY, width, height), indexed by
    * moveIndex or by a frame from moveFrame.
    */
   public static int[][] moveFrames;
   public static int[][] itemEffects;
   /**
    * Each row holds (frame, duration) pairs: even positions are base frames for moveFrame and odd
    * positions are the durations used by refreshFrame.
    */
   public static int[][] moveSequences;
   public static String[] itemNames = new String[270];
   public static String[] itemDescriptions = new String[270];
   /**
    * Per-item properties. Column 0 is the kind switched on in buildMapTiles and computeScore, and
    * columns 1 and 2 multiply to the size that computeScore counts. Column 3 is the level compared
    * in randomItem and checkGoal, and column 6 is the divisor that turns a tile's amount into a
    * growth stage.
    */
   public static short[][] itemTable = new short[270][22];
   public static final String[] textTable = new String[325];
   public static final String[] quizTexts = new String[260];
   public static final String[] nameTable = new String[10];
   public static final String[] charNames = new String[90];
   public static final String[] charNamesWide = new String[180];
   public static final String[] newsTexts = new String[155];
   public static final String[] messages = new String[388];
   public static final String[] talkTexts = new String[271];
   public static final String[] levelTitles = new String[33];
   public static final String[] heroNames = new String[61];
   public static final String[] nyaNames = new String[61];
   /**
    * Per hero: byte 0 selects a type caption (textTable 236 + value), byte 1 is a 1-based group
    * for charNamesWide, and byte 2 picks the gender word and face lines. Bytes 3..5 feed the star
    * rows in drawDetail.
    */
   public static final byte[][] heroData = new byte[61][6];
   public static final String[] heroTitles = new String[61];
   /**
    * Encoded image bytes per item, decoded by findTileImage when no tile already holds that item's
    * image.
    */
   public static final byte[][] tileImageData = new byte[255][];
   /**
    * Eight history records of 11 ints, filled by saveSlotStats. backupSlot shifts records 0 and 1
    * down to 1 and 2, and a -1 in entry 0 marks a record as empty.
    */
   public static int[][] slotStats = new int[8][11];
   /**
    * Cell-byte snapshot kept with each slotStats record and shifted together with it.
    */
   public static byte[][] savedCells = new byte[8][36];
   public static long bookMask;
   /**
    * Written into the system header by saveSystemData; on load, a positive saveVersionA also
    * switches music on.
    */
   public static int saveVersionA;
   public static int saveVersionB;
   public static boolean saveFlag;
   /**
    * Selects which of the two slots nearly every accessor reads and writes; valid values are 0 and
    * 1.
    */
   public static int currentSlot;
   public static boolean[] slotUsed = new boolean[2];
   public static boolean trophyWon;
   public static boolean allFinished;
   /**
    * Saved in one byte with subLevel in the low 4 bits. Because the byte is read back signed, only
    * levelIndex 0..7 and subLevel 0..15 come back unchanged after a save and load.
    */
   public static int levelIndex;
   public static int subLevel;
   public static byte[] quizFlags = new byte[20];
   /**
    * A 256-bit set in which item n is bit n % 8 of byte n / 8. Only slot 1 sets bits, and starting
    * slot 1 with backupSlot clears them.
    */
   public static byte[] collectFlags = new byte[32];
   public static long tipFlags;
   public static byte nextTip;
   public static int[] days = new int[2];
   /**
    * -1 after backupSlot. Stage 0 selects seasonal background and map art and any other value the
    * fixed variant 5; paintHud shows icon stage + 1.
    */
   public static int[] stage = new int[2];
   public static int[] slotMoney = new int[2];
   public static int maxItemIndex;
   public static int[] exp = new int[2];
   public static int score;
   /**
    * Seven weather values per slot, each 0..3 from randomVariant; paintHud reads the one for days
    * % 7.
    */
   public static int[][] weather = new int[2][7];
   /**
    * Per-slot bytes. Byte 0 picks the character name and gender bit, byte 1 the effect index drawn
    * on the player, and byte 2 a status caption. clampStats keeps byte 3 in 0..40 and byte 7 in
    * 0..100. Bytes 4 and 5 are item ids, negative for none; byte 8 counts low-love days and byte 9
    * is the highest rank reached.
    */
   public static byte[][] stats = new byte[2][15];
   /**
    * For each slot and cell, 42 records of 7 bytes; a record whose byte 0 is -1 is empty. In the
    * record that getItemBytes reads, byte 0 is a hero index, byte 1 sets the sprite index, the low
    * nibble of byte 2 is a personality index, and bytes 3 and 4 are item ids.
    */
   public static byte[][][][] cellData = new byte[2][36][42][7];
   public static byte[][] cellOwner = new byte[2][36];
   /**
    * One byte per cell of the 6x6 grid at index x + y * 6: bits 0-3 type, 4-5 level and 6-7
    * direction, read by getCellType, getCellLevel and getCellDir.
    */
   public static byte[][] cellBytes = new byte[2][36];
   /**
    * 36 cells of 180 tiles each. Tile t of cell (x, y) lives at t + x * 180 + y * 1080, where t =
    * column + row * 15 on a 15 x 12 grid.
    */
   public static int[][] mapCells = new int[2][6480];
   /**
    * Entries 0..2 hold counts, where -1 means never seen; entry 3 is the stock (addStock).
    */
   public static byte[][][] itemStates = new byte[2][270][4];
   public static short[][] itemCounts = new short[2][270];
   /**
    * Eight buried entries per cell, each an item byte with a tile short; saveGame and loadGame
    * stream them in pairs.
    */
   public static byte[][][] buriedItems = new byte[2][36][8];
   public static short[][][] buriedTiles = new short[2][36][8];
   /**
    * Player position in screen pixels over the 240-pixel-wide map area, which starts at y 48.
    */
   public static int playerX;
   public static int playerY;
   /**
    * Facing 0..3 as stepX and stepY read it: 0 steps right, 2 left, 1 keeps y and 3 goes 32 up.
    * Facing 0 is drawn mirrored.
    */
   public static int playerDir;
   /**
    * Current cell on the 6x6 grid; tileIndexAt, getItemBytes and the minimap marker all use it.
    */
   public static int mapX;
   public static int mapY;
   public static int phaseTimer;
   /**
    * A negative npcX means that NPC is absent; paintMap and drawDetail skip it.
    */
   public static int[] npcX = new int[3];
   public static int[] npcY = new int[3];
   public static int[] npcDir = new int[3];
   /**
    * Tile index of the NPC's house; the NPC's record, count marker and special flag are read from
    * that tile.
    */
   public static int[] npcHouse = new int[3];
   /**
    * A value of 0 or more overrides the sprite index that paintMap derives from the house record.
    */
   public static int[] npcFrame = new int[3];
   /**
    * Set by loadMapChip: bit 1 right, 2 down, 4 left, 8 up. A set bit means this cell has an exit
    * on that side that the neighbour does not answer; paintMap draws two marks for each set bit.
    */
   public static int wallMask;
   /**
    * Per visible tile of the current cell, rebuilt by buildMapTiles: terrain, raw item and two
    * terrain source rectangles. A tileSrc2X below 0 means no second terrain layer.
    */
   public static short[] tileIds = new short[180];
   public static short[] itemIdsRaw = new short[180];
   public static short[] tileSrcX = new short[180];
   public static short[] tileSrcY = new short[180];
   public static short[] tileSrc2X = new short[180];
   public static short[] tileSrc2Y = new short[180];
   /**
    * Two overlay layers per tile. tileImageIds records which item an image came from (-1 for
    * shared sheets), so rebuilds can keep or reuse it.
    */
   public static Image[][] tileImages = new Image[2][180];
   public static short[][] tileImageIds = new short[2][180];
   public static short[][] layerSrcX = new short[2][180];
   public static short[][] layerSrcY = new short[2][180];
   public static short[][] layerW = new short[2][180];
   public static short[][] layerH = new short[2][180];
   public static short[][] layerOffX = new short[2][180];
   public static short[][] layerOffY = new short[2][180];
   public static byte[][] layerFlip = new byte[2][180];
   /**
    * Added to the layer's y on animation frames in drawTileLayer, which makes icons bob.
    */
   public static short[][] layerDx = new short[2][180];
   /**
    * Added to the layer's source x on animation frames in drawTileLayer, switching to a second
    * frame 32 pixels along.
    */
   public static short[][] layerDy = new short[2][180];
   public static int effectX;
   public static int effectY;
   /**
    * Splash countdown for paintMap: 2 while the player is off terrain 9, then counting down to 0
    * as the splash at effectX, effectY is drawn.
    */
   public static int pendingSteps;
   /**
    * Substitution strings for the label tokens that expandTokens replaces; drawDetail reuses slot
    * 0 as a scratch label.
    */
   public static String[] labels = new String[21];
   /**
    * Values printed by the number tokens; checkGoal writes entries 1 and 2.
    */
   public static int[] choiceValues = new int[4];
   /**
    * -1 when the last expanded text had no &NN token; parseIndex reads it.
    */
   public static int lastResult;
   /**
    * Image of the whole 65536-byte save record; writeFile reads it, overlays one range and writes
    * it back.
    */
   public static final byte[] saveBuffer = new byte[65536];
   /**
    * Set to base + DIR_OFFSETS[dir]. Its value modulo 16 is the animation kind, and its band
    * (below 16, 16..31, 32 and up) picks frame offsets and face style.
    */
   public int moveTarget;
   /**
    * Index into moveSequences[moveTarget], always even; moveTimer counts the frames spent on the
    * current pair.
    */
   public int moveStep;
   public int moveTimer;
   public int moveSpeed;
   public int moveLoops;
   /**
    * Controls refreshFrame: 2 freezes the step, 1 loops and counts moveLoops, and other values
    * stop on the last pair.
    */
   public int slideMode;
   public boolean moveFlipped;
   /**
    * Frame index into moveFrames, recomputed from moveTarget and moveStep by beginMoveWith and
    * refreshFrame.
    */
   public int moveIndex;
   /**
    * Sheets 0..7 are used by drawItemDetail and filled by loadPage for pages below 8.
    */
   public static Image[] itemImages = new Image[23];
   /**
    * Read target of loadImage. Files larger than 40960 bytes are cut short because readFile stops
    * when the buffer is full.
    */
   public static byte[] imageBuffer = new byte[40960];
   /**
    * Shared image buffer that loadDataPair fills and palette patches modify in place. Each load
    * overwrites it, so its image must be decoded before the next load.
    */
   private static byte[] resourceBuffer = new byte[40960];
   /**
    * Holds one palette patch, at most 1088 bytes, while writePalette copies it into
    * resourceBuffer.
    */
   private static byte[] headerBuffer = new byte[1088];
   /**
    * Output of format, shared across calls.
    */
   private static String formatBuffer;
   private static Random random = new Random();
   private static Font font = DrawHelper.getFont(1);

   /**
    * Must run before runTasks, which expects head to be set. The first task becomes the only list
    * entry and keeps parent null. Failures while loading music or caption sheets leave those
    * fields unset and do not stop the start.
    */
   public static void start(GameCore first, int firstPriority, GameEngine engine) {
      try {
         midiTracks = RecordStorage.loadPlayers("mid", null);
      } catch (IOException e) {
      }

      try {
         imageTop = Image.createImage("/string001.png");
         imageBottom = Image.createImage("/string002.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Replaces any previous list; tasks linked from an earlier head are dropped.
      head = first;
      first.prev = null;
      first.next = null;
      first.priority = firstPriority;
      context = engine;
      drawer = engine.drawer;
   }

   /**
    * Called once per frame. A task scheduled during run with a priority at or above the running
    * task's is linked after it and runs in this same pass. A lower priority puts it before the
    * running task, so it first runs next frame. An exception in one run is printed and the loop
    * moves on to the next task.
    */
   public static void runTasks() {
      // The paint queue is rebuilt from scratch each frame by the enqueue calls made during run.
      queueHead = null;

      try {
         GameCore task = head;

         // A do-while, so head must be non-null here.
         do {
            try {
               task.nextInQueue = null;
               task.run();
            } catch (Throwable e) {
               e.printStackTrace();
               System.out.println(new StringBuffer().append("Task pros()  ---   ").append(e.toString()).toString());
            }

            // After removeTask the node keeps its own next link, so the loop still continues to
            // the following task.
            if (task.cancelled) {
               task.removeTask();
            }
         } while ((task = task.next) != null);

      } catch (Throwable e) {
         e.printStackTrace();
         System.out.println(new StringBuffer().append("Task sysPros  ---   ").append(e.toString()).toString());
      }
   }

   /**
    * Paints in ascending queuePriority and unlinks each node after painting, leaving the queue
    * empty for the next runTasks.
    */
   public static void paintTasks(Graphics g) {
      GameCore task = queueHead;

      while (task != null) {
         task.paint(g);
         GameCore painted = task;
         task = task.nextInQueue;
         painted.nextInQueue = null;
      }
   }

   public final GameCore schedule(GameCore task, int taskPriority) {
      return this.scheduleWithParam(task, taskPriority, 0);
   }

   /**
    * Inserts the task into the priority-sorted run list and returns it. Equal priorities go after
    * the existing ones: with priorities 1, 3, 3, 5, a new 3 lands between the second 3 and the 5.
    * The caller becomes parent, and param is stored in cursorStep.
    */
   public final GameCore scheduleWithParam(GameCore task, int taskPriority, int param) {
      task.priority = taskPriority;
      task.parent = this;
      task.cursorStep = param;
      if (head == null) {
         head = task;
         task.prev = null;
         task.next = null;
      } else if (head.priority <= taskPriority) {
         // Walks on while the following node's priority is not greater, so the task lands after
         // the last node with an equal or smaller priority.
         GameCore node = head;
         while (node.next != null && node.next.priority <= taskPriority) {
            node = node.next;
         }

         task.prev = node;
         task.next = node.next;
         node.next = task;
         if (task.next != null) {
            task.next.prev = task;
         }
      } else {
         // A priority below the head's makes the task the new head.
         task.prev = null;
         task.next = head;
         head.prev = task;
         head = task;
      }

      return task;
   }

   /**
    * Removal is deferred to runTasks; a cancelled task is also no longer queued by enqueue.
    */
   public final void cancel() {
      cancelled = true;
   }

   /**
    * Unlinks this node from the run list and clears cancelled so the task can be scheduled again.
    * The node's own prev and next are left unchanged.
    */
   private void removeTask() {
      cancelled = false;
      // The only node: the list becomes empty.
      if (this.prev == null && this.next == null) {
         head = null;
         return;
      }

      // The head: its successor becomes the new head.
      if (this.prev == null) {
         head = this.next;
         this.next.prev = null;
      } else {
         this.prev.next = this.next;
         if (this.next == null) {
            return;
         }

         this.next.prev = this.prev;
      }
   }

   /**
    * Adds this task to the current frame's paint queue, sorted ascending by order; a task with the
    * same order as queued ones paints after them. Call it from run, after runTasks has reset the
    * queue.
    */
   public final void enqueue(int order) {
      if (!cancelled) {
         this.queuePriority = order;
         if (queueHead == null) {
            this.nextInQueue = null;
            queueHead = this;
         } else if (queueHead.queuePriority > order) {
            // Only a strictly smaller order displaces the head, which keeps equal orders in call
            // order.
            this.nextInQueue = queueHead;
            queueHead = this;
         } else {
            GameCore node = queueHead;
            while (node.nextInQueue != null && node.nextInQueue.queuePriority <= order) {
               node = node.nextInQueue;
            }

            this.nextInQueue = node.nextInQueue;
            node.nextInQueue = this;
         }
      }
   }

   /**
    * Called once per frame by runTasks in priority order; a task that should be drawn calls
    * enqueue from here.
    */
   public abstract void run();

   /**
    * Called by paintTasks only for tasks queued this frame.
    */
   public abstract void paint(Graphics g);

   /**
    * Reads the named resource into imageBuffer and decodes it. Any decode failure yields null, and
    * the next loadImage overwrites the buffer.
    */
   public static Image loadImage(String name) {
      readFile(name, imageBuffer);

      try {
         return DrawHelper.createImage(imageBuffer);
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * Decodes the bytes, or returns null on any failure.
    */
   public static Image imageFromBytes(byte[] data) {
      try {
         return DrawHelper.createImage(data);
      } catch (Throwable e) {
         return null;
      }
   }

   // The patch starts with a 12-byte header (unused int, target offset, length); the bytes after it are copied into the target.
   public static void writePalette(byte[] target, byte[] patch) {
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(patch));
         // The first header int is skipped.
         in.readInt();
         int offset = in.readInt();
         // end counts from the start of patch: with length 4, payload bytes 12..15 are copied to
         // target offset through offset + 3.
         int end = in.readInt() + 12;
         int src = 12;
         int dst = offset;

         // An index outside either array stops the copy where it was. Bytes already copied stay
         // written because the exception is swallowed.
         while (src < end) {
            target[dst] = patch[src];
            src++;
            dst++;
         }
      } catch (Throwable e) {
      }
   }

   /**
    * Loads an image into resourceBuffer and, when a patch name is given, overwrites part of it;
    * callers then decode getBuffer(). The image must be read first because the patch edits that
    * buffer in place.
    */
   public static void loadDataPair(String imageName, String paletteName) {
      readFile(imageName, resourceBuffer);
      if (paletteName != null) {
         loadData(paletteName);
      }
   }

   /**
    * Reads a patch file into headerBuffer and applies it to whatever image resourceBuffer
    * currently holds.
    */
   public static void loadData(String paletteName) {
      readFile(paletteName, headerBuffer);
      writePalette(resourceBuffer, headerBuffer);
   }

   /**
    * Returns the shared buffer itself, which changes on the next loadDataPair.
    */
   public static byte[] getBuffer() {
      return resourceBuffer;
   }

   /**
    * Sets the system defaults (both version bytes 2, flag true) and clears game progress. Nothing
    * is written until saveSystem or saveGame runs.
    */
   public static void resetState() {
      saveVersionA = 2;
      saveVersionB = 2;
      saveFlag = true;
      resetAll();
   }

   /**
    * -1 in itemStates marks an entry never seen; getTrend, hasItems and canFinish test for
    * it. slotStats[i][0] = -1 marks an empty history record. Per-slot map data is set up
    * separately by backupSlot.
    */
   public static void resetAll() {
      for (int slot = 0; slot < 2; ++slot) {
         slotUsed[slot] = false;

         for (int i = 0; i < 15; ++i) {
            stats[slot][i] = 0;
         }

         // All four entries become -1, the stock included. backupSlot later zeros only entries
         // that are 0 or more, so an item never seen stays -1 across new games.
         for (int i = 0; i < 270; ++i) {
            itemStates[slot][i][0] = -1;
            itemStates[slot][i][1] = -1;
            itemStates[slot][i][2] = -1;
            itemStates[slot][i][3] = -1;
         }
      }

      trophyWon = false;
      allFinished = false;
      subLevel = 0;

      for (int i = 0; i < quizFlags.length; ++i) {
         quizFlags[i] = 0;
      }

      tipFlags = 0L;
      nextTip = 0;

      // Marks all eight history records empty.
      for (int i = 0; i < 8; ++i) {
         slotStats[i][0] = -1;
         slotStats[i][5] = 0;
      }

      bookMask = 0L;
   }

   /**
    * Starts a new game in the slot. It resets days, stage, experience, weather, stats[9], cell
    * records and the map, lays out the starting cells, and zeros item progress while keeping the
    * never-seen marks. Slot 0 first pushes its history down when it was already in use.
    */
   public static void backupSlot(int slot) {
      if (slot == 0 && slotUsed[slot]) {
         // Descending order copies record 1 into 2 before record 0 overwrites 1; ascending order
         // would copy record 0 twice. Record 0 is left for saveSlotStats to refill, and records
         // 3..7 are untouched.
         for (int i = 1; i >= 0; --i) {
            for (int j = 0; j < 11; ++j) {
               slotStats[i + 1][j] = slotStats[i][j];
            }

            for (int j = 0; j < 36; ++j) {
               savedCells[i + 1][j] = savedCells[i][j];
            }
         }
      }

      slotUsed[slot] = true;
      days[slot] = 0;
      stage[slot] = -1;
      maxItemIndex = -1;
      exp[slot] = 0;
      phaseTimer = 0;

      // Weather for day i uses seasonOf(i), and days 0..6 all fall in season 0.
      for (int i = 0; i < 7; ++i) {
         weather[slot][i] = randomVariant(i);
      }

      stats[slot][9] = 1;

      // Empties every cell record and clears every cell owner.
      for (int i = 0; i < cellData[slot].length; ++i) {
         for (int j = 0; j < cellData[slot][i].length; ++j) {
            cellData[slot][i][j][0] = -1;
         }

         cellOwner[slot][i] = -1;
      }

      for (int i = 0; i < 36; ++i) {
         cellBytes[slot][i] = 0;
      }

      for (int i = 0; i < 6480; ++i) {
         mapCells[slot][i] = 0;
      }

      // Slot 0 gets two cells side by side. 65 has type 1 and 77 type 13 in the low nibble, both
      // with direction bits 1, and a random roll decides which cell gets which. mapX always points
      // at the type 13 cell, which findPlayerStart also looks for.
      if (slot == 0) {
         byte neighbour;
         if (randomInt(2) == 0) {
            mapX = 3;
            mapY = 2;
            cellBytes[slot][14] = 65;
            neighbour = 77;
         } else {
            mapX = 2;
            mapY = 2;
            cellBytes[slot][14] = 77;
            neighbour = 65;
         }

         cellBytes[slot][15] = neighbour;
         makeMapField(slot, 2, 2);
         makeMapField(slot, 3, 2);
      } else {
         // Slot 1 gets a 2x2 block on cells 14, 15, 20 and 21 with low-nibble types 8, 14, 10 and
         // 11, and starts on cell 15, the type 14 one.
         mapX = 3;
         mapY = 2;
         cellBytes[slot][14] = 72;
         cellBytes[slot][15] = 78;
         cellBytes[slot][20] = 74;
         cellBytes[slot][21] = 75;

         for (int i = 2; i < 4; ++i) {
            for (int j = 2; j < 4; ++j) {
               makeMapField(slot, i, j);
            }
         }

         // Collection progress belongs to slot 1 and restarts with it.
         for (int i = 0; i < 32; ++i) {
            collectFlags[i] = 0;
         }
      }

      // Only entries already seen are zeroed; counts restart at 0.
      for (int i = 0; i < 270; ++i) {
         for (int j = 0; j < 4; ++j) {
            if (itemStates[slot][i][j] >= 0) {
               itemStates[slot][i][j] = 0;
            }
         }

         itemCounts[slot][i] = 0;
      }
   }

   public static void saveSystem() {
      saveSystemData(true);
   }

   /**
    * Writes four bytes at offset 0: the valid flag, the two version bytes and saveFlag. The length
    * is capped at 32, so this header never reaches the game data that saveGame writes from offset
    * 32.
    */
   private static void saveSystemData(boolean valid) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeBoolean(valid);
         out.writeByte(saveVersionA);
         out.writeByte(saveVersionB);
         out.writeBoolean(saveFlag);
         out.flush();
         out.close();
         byte[] data = bytes.toByteArray();
         int length = 32;
         if (32 > data.length) {
            length = data.length;
         }

         writeFile("save", 0, data, 0, length);
         bytes.close();
      } catch (Exception e) {
      }
   }

   /**
    * Streams both slots and then the shared progress in one fixed order, written from offset 32;
    * loadGame must read exactly the same order and widths. The total is 64480 bytes (39094 for
    * slot 0, 24674 for slot 1 and 712 shared), which fits in the 65504 bytes after the header.
    */
   public static void saveGame() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for (int slot = 0; slot < 2; ++slot) {
            out.writeBoolean(slotUsed[slot]);
            out.writeShort(days[slot]);
            out.writeByte(stage[slot]);
            out.writeInt(slotMoney[slot]);
            out.writeInt(exp[slot]);

            for (int i = 0; i < weather[slot].length; ++i) {
               out.writeByte(weather[slot][i]);
            }

            for (int i = 0; i < stats[slot].length; ++i) {
               out.writeByte(stats[slot][i]);
            }

            for (int i = 0; i < cellData[slot].length; ++i) {
               for (int j = 0; j < cellData[slot][i].length; ++j) {
                  for (int k = 0; k < cellData[slot][i][j].length; ++k) {
                     out.writeByte(cellData[slot][i][j][k]);
                  }
               }

               out.writeByte(cellOwner[slot][i]);
            }

            // Slot 0 stores every cell byte and all 6480 tiles.
            if (slot == 0) {
               for (int i = 0; i < cellBytes[slot].length; ++i) {
                  out.writeByte(cellBytes[slot][i]);
               }

               for (int i = 0; i < mapCells[slot].length; ++i) {
                  out.writeInt(mapCells[slot][i]);
               }
            } else {
               // Slot 1 stores only the inner 4x4 cells: columns and rows 1..4, cell indices 7..10
               // through 25..28. Border cells are not saved and keep whatever is in memory on
               // load.
               for (int row = 1; row < 5; ++row) {
                  for (int col = 1; col < 5; ++col) {
                     out.writeByte(cellBytes[slot][col + row * 6]);
                  }
               }

               for (int row = 1; row < 5; ++row) {
                  for (int col = 1; col < 5; ++col) {
                     // A cell's 180 tiles are contiguous from (col + row * 6) * 180, which matches
                     // tileIndex.
                     int base = (col + row * 6) * 180;

                     for (int i = 0; i < 180; ++i) {
                        out.writeInt(mapCells[slot][base + i]);
                     }
                  }
               }
            }

            for (int i = 0; i < itemStates[slot].length; ++i) {
               for (int j = 0; j < itemStates[slot][i].length; ++j) {
                  out.writeByte(itemStates[slot][i][j]);
               }
            }

            for (int i = 0; i < itemCounts[slot].length; ++i) {
               out.writeShort(itemCounts[slot][i]);
            }

            for (int i = 0; i < buriedItems[slot].length; ++i) {
               for (int j = 0; j < buriedItems[slot][i].length; ++j) {
                  out.writeByte(buriedItems[slot][i][j]);
                  out.writeShort(buriedTiles[slot][i][j]);
               }
            }
         }

         out.writeBoolean(trophyWon);
         out.writeBoolean(allFinished);
         // subLevel goes in the low 4 bits and levelIndex above them.
         out.writeByte(subLevel + (levelIndex << 4));

         for (int i = 0; i < quizFlags.length; ++i) {
            out.writeByte(quizFlags[i]);
         }

         for (int i = 0; i < collectFlags.length; ++i) {
            out.writeByte(collectFlags[i]);
         }

         out.writeLong(tipFlags);
         out.writeByte(nextTip);

         for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 11; ++j) {
               out.writeInt(slotStats[i][j]);
            }

            for (int j = 0; j < savedCells[i].length; ++j) {
               out.writeByte(savedCells[i][j]);
            }
         }

         out.writeLong(bookMask);
         out.flush();
         out.close();
         byte[] data = bytes.toByteArray();
         // The 32-byte header stays untouched because writeFile patches only this range of the
         // record.
         writeFile("save", 32, data, 0, data.length);
         bytes.close();
      } catch (Exception e) {
      }
   }

   /**
    * Reads the 32-byte header and applies its fields only when the leading flag is set. Returns
    * that flag, or false when parsing throws. A record that cannot be read leaves the array
    * zeroed, which also reads as false.
    */
   public static boolean loadSystem() {
      byte[] data = new byte[32];
      try {
         readFile("save", data, 0, 32);
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         boolean valid;
         if (valid = in.readBoolean()) {
            saveVersionA = in.readByte();
            // Music follows the first version byte: any positive value turns it on.
            setMusicOn(saveVersionA);
            saveVersionB = in.readByte();
            saveFlag = in.readBoolean();
         }

         in.close();
         bytes.close();
         return valid;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Mirrors saveGame field for field after skipping the 32-byte header. readFile swallows read
    * errors, so any part of the record that could not be read arrives as zeros and is parsed as
    * zeros.
    */
   public static void loadGame() {
      byte[] data = new byte[65504];
      try {
         readFile("save", data, 32, 65504);
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);

         for (int slot = 0; slot < 2; ++slot) {
            slotUsed[slot] = in.readBoolean();
            days[slot] = in.readShort();
            stage[slot] = in.readByte();
            slotMoney[slot] = in.readInt();
            exp[slot] = in.readInt();

            for (int i = 0; i < weather[slot].length; ++i) {
               weather[slot][i] = in.readByte();
            }

            for (int i = 0; i < stats[slot].length; ++i) {
               stats[slot][i] = in.readByte();
            }

            for (int i = 0; i < cellData[slot].length; ++i) {
               for (int j = 0; j < cellData[slot][i].length; ++j) {
                  for (int k = 0; k < cellData[slot][i][j].length; ++k) {
                     cellData[slot][i][j][k] = in.readByte();
                  }
               }

               cellOwner[slot][i] = in.readByte();
            }

            if (slot == 0) {
               for (int i = 0; i < cellBytes[slot].length; ++i) {
                  cellBytes[slot][i] = in.readByte();
               }

               for (int i = 0; i < mapCells[slot].length; ++i) {
                  mapCells[slot][i] = in.readInt();
               }
            } else {
               for (int row = 1; row < 5; ++row) {
                  for (int col = 1; col < 5; ++col) {
                     cellBytes[slot][col + row * 6] = in.readByte();
                  }
               }

               for (int row = 1; row < 5; ++row) {
                  for (int col = 1; col < 5; ++col) {
                     int base = (col + row * 6) * 180;

                     for (int i = 0; i < 180; ++i) {
                        mapCells[slot][base + i] = in.readInt();
                     }
                  }
               }
            }

            for (int i = 0; i < itemStates[slot].length; ++i) {
               for (int j = 0; j < itemStates[slot][i].length; ++j) {
                  itemStates[slot][i][j] = in.readByte();
               }
            }

            for (int i = 0; i < itemCounts[slot].length; ++i) {
               itemCounts[slot][i] = in.readShort();
            }

            for (int i = 0; i < buriedItems[slot].length; ++i) {
               for (int j = 0; j < buriedItems[slot][i].length; ++j) {
                  buriedItems[slot][i][j] = in.readByte();
                  buriedTiles[slot][i][j] = in.readShort();
               }
            }
         }

         trophyWon = in.readBoolean();
         allFinished = in.readBoolean();
         byte packed = in.readByte();
         // packed is a signed byte, so the shift by 4 keeps its sign; & 15 recovers subLevel.
         levelIndex = packed >> 4;
         subLevel = packed & 15;

         for (int i = 0; i < quizFlags.length; ++i) {
            quizFlags[i] = in.readByte();
         }

         for (int i = 0; i < collectFlags.length; ++i) {
            collectFlags[i] = in.readByte();
         }

         tipFlags = in.readLong();
         nextTip = in.readByte();

         for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 11; ++j) {
               slotStats[i][j] = in.readInt();
            }

            for (int j = 0; j < savedCells[i].length; ++j) {
               savedCells[i][j] = in.readByte();
            }
         }

         bookMask = in.readLong();
         in.close();
         bytes.close();
      } catch (Exception e) {
      }
   }

   /**
    * Static overload. Marks every image used by a 7-int layout as wanted, except indices 8, 9, 12,
    * 13 and 16, and lets loadImages load those and release the rest.
    */
   public static void enqueue(int[] layout) {
      boolean[] wanted = new boolean[mainImages.length];

      for (int i = 0; i < layout.length; i += 7) {
         wanted[layout[i]] = true;
      }

      // These indices are never loaded through a layout; drawItem skips any entry whose image is
      // null.
      wanted[8] = false;
      wanted[9] = false;
      wanted[12] = false;
      wanted[13] = false;
      wanted[16] = false;
      loadImages(wanted);
   }

   public static void loadMainImage(int index) {
      if (mainImages[index] == null) {
         mainImages[index] = loadImage(imageNames[index]);
      }
   }

   /**
    * Releases every main image except 4, 7 and 14, which loadImages never clears.
    */
   public static void clearMainImages() {
      boolean[] wanted = new boolean[mainImages.length];

      for (int i = 0; i < mainImages.length; ++i) {
         wanted[i] = false;
      }

      loadImages(wanted);
   }

   /**
    * Loads the wanted indices and releases the unwanted ones, except 4, 7 and 14. Index 0 is
    * rebuilt on every call, indices 17 and 18 are patched images, and 19 shares nyaImages[0]. The
    * rest load lazily by name.
    */
   private static void loadImages(boolean[] wanted) {
      for (int i = 0; i < mainImages.length; ++i) {
         if (wanted[i]) {
            switch (i) {
            case 0:
               if (stage[currentSlot] == 0) {
                  // seasonOf gives day / 20 % 4. Day 45 gives season 2, which selects patch
                  // "bg01_3.bin"; season 0 uses the unpatched image.
                  int season = seasonOf(days[currentSlot]);
                  if (season == 0) {
                     mainImages[i] = loadImage("bg01.img");
                  } else {
                     loadDataPair("bg01.img", new StringBuffer().append("bg01_").append(season + 1).append(".bin").toString());
                     mainImages[i] = imageFromBytes(getBuffer());
                  }
               } else {
                  // Any stage other than 0 uses patch 5, whatever the day.
                  loadDataPair("bg01.img", "bg01_5.bin");
                  mainImages[i] = imageFromBytes(getBuffer());
               }
               break;
            case 17:
               loadDataPair("nya_basic11a.img", "nya_basic11c.bin");
               mainImages[i] = imageFromBytes(getBuffer());
               break;
            case 18:
               loadDataPair("nya_head11a1.img", "nya_head11c1.bin");
               mainImages[i] = imageFromBytes(getBuffer());
               break;
            // Not loaded: the slot shares the figure sheet already in nyaImages[0].
            case 19:
               mainImages[i] = nyaImages[0];
               break;
            default:
               loadMainImage(i);
            }
         } else if (i != 4 && i != 7 && i != 14) {
            // Drops the reference; indices 4, 7 and 14 keep theirs.
            mainImages[i] = null;
         }
      }
   }

   /**
    * Draws the layout entries among the first 64 that mask selects, at their own positions.
    */
   public static void drawItems(Graphics g, int[] layout, long mask) {
      drawItems(g, layout, 0, 0, mask, 0L);
   }

   /**
    * Like drawItems, with mask2 selecting entries from 64 on.
    */
   public static void drawItemsWide(Graphics g, int[] layout, long mask, long mask2) {
      drawItems(g, layout, 0, 0, mask, mask2);
   }

   /**
    * Draws the selected entries shifted by x, y.
    */
   public static void drawLayerAt(Graphics g, int[] layout, int x, int y, long mask) {
      drawItems(g, layout, x, y, mask, 0L);
   }

   // Each layout entry is 7 ints; the first 64 entries are selected by mask bits, the rest by mask2 bits.
   public static void drawItems(Graphics g, int[] layout, int x, int y, long mask, long mask2) {
      int length = layout.length;
      // A long has 64 bits, so mask covers entries 0..63, which is the first 448 ints. Entry k
      // (ints 7k..7k+6) is drawn when bit k is set.
      if (length > 448) {
         length = 448;
      }

      for (int i = 0; i < length; i += 7) {
         if ((mask >> i / 7 & 1L) == 1L) {
            drawItem(g, layout, i, x, y);
         }
      }

      // Entry 64 + k is drawn when bit k of mask2 is set; for example, ints 462..468 form entry 66
      // and use bit 2.
      for (int i = 448; i < layout.length; i += 7) {
         if ((mask2 >> (i - 448) / 7 & 1L) == 1L) {
            drawItem(g, layout, i, x, y);
         }
      }
   }

   // Frame entries use the following layout entries as their opposite corners.
   private static void drawItem(Graphics g, int[] layout, int base, int x, int y) {
      // Each entry is image index, x, y, srcX, srcY, width, height; an entry whose image is not
      // loaded is skipped.
      if (mainImages[layout[base + 0]] == null) {
         return;
      }

      // Width 0 means the whole image is drawn at the entry's position. Anchor 20 is Graphics.TOP
      // | Graphics.LEFT throughout.
      if (layout[base + 5] == 0) {
         DrawHelper.drawImage(g, mainImages[layout[base + 0]], x + layout[base + 1], y + layout[base + 2], 20);
         return;
      }

      // Image 1 region (0, 24): a horizontal strip tiled every 16 pixels, from 16 past this
      // entry's x up to the next entry's x.
      if (layout[base + 0] == 1 && layout[base + 3] == 0 && layout[base + 4] == 24) {
         for (int pos = layout[base + 1] + 16; pos < layout[base + 7 + 1]; pos += 16) {
            drawer.drawImageInRegion(g, mainImages[1], x + pos, y + layout[base + 2], 16, 24, 16, 20, 20);
         }
      } else if (layout[base + 0] == 1 && layout[base + 3] == 48 && layout[base + 4] == 0) {
         // Image 1 regions (48, 0) and (48, 32): strips tiled every 16 pixels, from 8 past this
         // entry's x up to the next entry's x.
         for (int pos = layout[base + 1] + 8; pos < layout[base + 7 + 1]; pos += 16) {
            drawer.drawImageInRegion(g, mainImages[1], x + pos, y + layout[base + 2], 56, 0, 16, 16, 20);
         }
      } else if (layout[base + 0] == 1 && layout[base + 3] == 48 && layout[base + 4] == 32) {
         for (int pos = layout[base + 1] + 8; pos < layout[base + 7 + 1]; pos += 16) {
            drawer.drawImageInRegion(g, mainImages[1], x + pos, y + layout[base + 2], 56, 32, 16, 16, 20);
         }
      } else if (layout[base + 0] == 7 && layout[base + 3] == 0 && layout[base + 4] == 0) {
         // Image 7 corner (0, 0): a 12-pixel frame whose right column comes from the entry two
         // ahead and whose bottom row comes from the next entry. The edges are tiled and then the
         // inside is filled white.
         for (int pos = layout[base + 1] + 12; pos < layout[base + 14 + 1]; pos += 8) {
            drawer.drawImageInRegion(g, mainImages[7], x + pos, y + layout[base + 2], 12, 0, 8, 12, 20);
            drawer.drawImageInRegion(g, mainImages[7], x + pos, y + layout[base + 7 + 2], 12, 24, 8, 12, 20);
         }

         for (int pos = layout[base + 2] + 12; pos < layout[base + 7 + 2]; pos += 4) {
            drawer.drawImageInRegion(g, mainImages[7], x + layout[base + 1], y + pos, 0, 12, 12, 4, 20);
            drawer.drawImageInRegion(g, mainImages[7], x + layout[base + 14 + 1], y + pos, 24, 12, 12, 4, 20);
         }

         DrawHelper.setColor(g, 16777215);
         DrawHelper.fillRect(g, layout[base + 1] + 12, layout[base + 2] + 12, layout[base + 14 + 1] - layout[base + 1] - 12, layout[base + 7 + 2] - layout[base + 2] - 12);
      } else if (layout[base + 0] == 1 && layout[base + 3] == 0 && layout[base + 4] == 0 && layout[base + 5] == 8) {
         // Image 1 corner of width 8: an 8-pixel frame using the same corner entries, filled with
         // the centre tile instead of a colour.
         for (int pos = layout[base + 1] + 8; pos < layout[base + 14 + 1]; pos += 8) {
            drawer.drawImageInRegion(g, mainImages[1], x + pos, y + layout[base + 2], 8, 0, 8, 8, 20);
            drawer.drawImageInRegion(g, mainImages[1], x + pos, y + layout[base + 7 + 2], 8, 16, 8, 8, 20);
         }

         for (int pos = layout[base + 2] + 8; pos < layout[base + 7 + 2]; pos += 8) {
            drawer.drawImageInRegion(g, mainImages[1], x + layout[base + 1], y + pos, 0, 8, 8, 8, 20);
            drawer.drawImageInRegion(g, mainImages[1], x + layout[base + 14 + 1], y + pos, 16, 8, 8, 8, 20);
         }

         for (int row = layout[base + 2] + 8; row < layout[base + 7 + 2]; row += 8) {
            for (int col = layout[base + 1] + 8; col < layout[base + 14 + 1]; col += 8) {
               drawer.drawImageInRegion(g, mainImages[1], x + col, y + row, 8, 8, 8, 8, 20);
            }
         }
      } else if (layout[base + 0] == 14 && layout[base + 3] == 0 && layout[base + 4] == 0) {
         // Image 14 corner: a 12-pixel frame drawn in 12-pixel steps, with no fill.
         for (int pos = layout[base + 1] + 12; pos < layout[base + 14 + 1]; pos += 12) {
            drawer.drawImageInRegion(g, mainImages[14], x + pos, y + layout[base + 2], 12, 0, 12, 12, 20);
            drawer.drawImageInRegion(g, mainImages[14], x + pos, y + layout[base + 7 + 2], 12, 24, 12, 12, 20);
         }

         for (int pos = layout[base + 2] + 12; pos < layout[base + 7 + 2]; pos += 12) {
            drawer.drawImageInRegion(g, mainImages[14], x + layout[base + 1], y + pos, 0, 12, 12, 12, 20);
            drawer.drawImageInRegion(g, mainImages[14], x + layout[base + 14 + 1], y + pos, 24, 12, 12, 12, 20);
         }
      }

      // The entry's own region, usually the corner, is drawn last so it sits over the strip ends.
      drawer.drawImageInRegion(g, mainImages[layout[base + 0]], x + layout[base + 1], y + layout[base + 2], layout[base + 3], layout[base + 4], layout[base + 5], layout[base + 6], 20);
   }

   /**
    * Draws entry number entry at x, y, ignoring the entry's own position; entry 2 reads ints
    * 14..20.
    */
   public static void drawItemAt(Graphics g, int[] layout, int entry, int x, int y) {
      int base = entry * 7;
      drawer.drawImageInRegion(g, mainImages[layout[base + 0]], x, y, layout[base + 3], layout[base + 4], layout[base + 5], layout[base + 6], 20);
   }

   /**
    * Converts the frame delay into a tick count: a delay of 50 gives 8 * 50 / 100 = 4.
    */
   public static int getFrameTicks() {
      return 8 * GameScreen2.getFrameDelay() / 100;
   }

   /**
    * Mode 0 fills nyaImages from NYA_LOOKS, which has three ints per index: head number,
    * palette variant (0 none, 1 "b", 2 "c") and body colour. Modes 1-3 fill nyaImageSets[mode - 1]
    * from nyaNames. Only slots 2 and 3 are set, plus 6 for mode 0.
    */
   public static void setNyaImage(int index, int itemIndex, int mode) {
      if (mode == 0) {
         // NYA_LOOKS[index * 3] is the head number appended to the name.
         String headName = new StringBuffer().append("nya_head0").append(NYA_LOOKS[index * 3 + 0]).toString();
         switch (NYA_LOOKS[index * 3 + 1]) {
         case 0:
            nyaImages[2] = loadImage(new StringBuffer().append(headName).append(".img").toString());
            break;
         case 1:
            loadDataPair(new StringBuffer().append(headName).append(".img").toString(), new StringBuffer().append(headName).append("b.bin").toString());
            nyaImages[2] = imageFromBytes(getBuffer());
            break;
         case 2:
            loadDataPair(new StringBuffer().append(headName).append(".img").toString(), new StringBuffer().append(headName).append("c.bin").toString());
            nyaImages[2] = imageFromBytes(getBuffer());
            break;
         default:
            break;
         }

         int color = NYA_LOOKS[index * 3 + 2];
         loadDataPair("nya_basic.img", new StringBuffer().append("nya_basic").append(color).append(".bin").toString());
         nyaImages[3] = imageFromBytes(getBuffer());
         // Effect sheet for drawNyaFigure. Item n loads file number 255 + n, and a negative
         // itemIndex keeps the current sheet.
         if (itemIndex >= 0) {
            nyaImages[6] = loadImage(new StringBuffer().append("item").append(255 + itemIndex).append(".img").toString());
         }
         return;
      }

      // Modes 1..3 fill one alternate set from nyaNames[index], which needs at least 11 characters
      // for the substrings below.
      Image[] images = nyaImageSets[mode - 1];
      // These two base names load unpatched; every other name patches one of them, chosen by its
      // first 10 characters.
      if (nyaNames[index].equals("nya_head11a1")) {
         images[2] = loadImage(new StringBuffer().append(nyaNames[index]).append(".img").toString());
      } else if (nyaNames[index].equals("nya_head12a5")) {
         images[2] = loadImage(new StringBuffer().append(nyaNames[index]).append(".img").toString());
      } else {
         String prefix = nyaNames[index].substring(0, 10);
         if (prefix.equals("nya_head11")) {
            loadDataPair("nya_head11a1.img", new StringBuffer().append(nyaNames[index]).append(".bin").toString());
         } else {
            loadDataPair("nya_head12a5.img", new StringBuffer().append(nyaNames[index]).append(".bin").toString());
         }
         images[2] = imageFromBytes(getBuffer());
      }

      // The 11th character picks the body: 'a' is the base image, and any other letter loads patch
      // nya_basic11 plus that letter.
      String variant = nyaNames[index].substring(10, 11);
      if (variant.equals("a")) {
         images[3] = loadImage("nya_basic11a.img");
      } else {
         loadDataPair("nya_basic11a.img", new StringBuffer().append("nya_basic11").append(variant).append(".bin").toString());
         images[3] = imageFromBytes(getBuffer());
      }
   }

   /**
    * Set 0 is the main sheets and set n the alternate set n; only the head, basic and effect
    * sheets are released.
    */
   public static void clearNyaImage(int set) {
      Image[] images = nyaImages;
      if (set > 0) {
         images = nyaImageSets[set - 1];
      }

      images[2] = null;
      images[3] = null;
      images[6] = null;
   }

   /**
    * Indices 10 and above fall back to look 0. The three body sheets load one after another
    * through the shared buffer, so each is decoded before the next load overwrites it.
    */
   public static void setNyaBodyImage(int index) {
      if (index >= 10) {
         index = 0;
      }

      int color = NYA_LOOKS[index * 3 + 2];
      loadDataPair("nya_body_a.img", new StringBuffer().append("nya_body_a").append(color).append(".bin").toString());
      nyaImages[1] = imageFromBytes(getBuffer());
      loadDataPair("nya_body_b.img", new StringBuffer().append("nya_body_b").append(color).append(".bin").toString());
      nyaImages[4] = imageFromBytes(getBuffer());
      loadDataPair("nya_body_c.img", new StringBuffer().append("nya_body_c").append(color).append(".bin").toString());
      nyaImages[5] = imageFromBytes(getBuffer());
   }

   /**
    * Releases the three body sheets loaded by setNyaBodyImage.
    */
   public static void clearNyaBody() {
      nyaImages[1] = null;
      nyaImages[4] = null;
      nyaImages[5] = null;
   }

   /**
    * Draws a figure from a part list (7 ints per part: sheet, dx, dy, srcX, srcY, width, height)
    * in passes. The order is head parts, eyes and mouth, item effect parts, body parts unless
    * skipBody, and finally the mark. The head pass fixes headX and headY, from which the face,
    * effect and mark are placed.
    */
   public static void drawNyaFigure(Graphics g, int[] parts, int spriteIndex, int face, boolean drawLines, int effectIndex, int x, int y, boolean flip, boolean skipBody, int set) {
      Image[] images = nyaImages;
      if (set > 0) {
         images = nyaImageSets[set - 1];
      }

      // Without a head sheet, nothing is drawn.
      if (images[2] == null) {
         return;
      }

      // All part offsets are taken from 8 pixels right of x.
      x += 8;
      int length = parts.length;
      int headX = x;
      int headY = y;
      // Flipped figures pass transform 2 and mirror each offset below.
      int transform = flip ? 2 : 0;

      for (int i = 0; i < length; i += 7) {
         if (parts[i + 0] == 2) {
            int dx = parts[i + 1];
            // Mirroring a part of width w at dx gives -dx - w: a part at dx 2 that is 8 wide moves
            // to -10.
            if (flip) {
               dx = -parts[i + 1] - parts[i + 5];
            }

            DrawHelper.drawImageRegion(g, images[parts[i + 0]], parts[i + 3], parts[i + 4], parts[i + 5], parts[i + 6], transform, x + dx, y + parts[i + 2], 20);
            // Head anchor: the horizontal centre and bottom row of the head part. A head at dx 0,
            // dy -40, sized 24 x 30, gives headX = x + 12 and headY = y - 11.
            headX = x + dx + parts[i + 5] / 2;
            headY = y + parts[i + 2] + parts[i + 6] - 1;
         }
      }

      int blink;
      // A face >= 100 has 100 subtracted and selects the second set of face offsets and eye row
      // 32. Its parity picks which pair of FACE_PARTS entries is used. A negative face draws no
      // eyes or mouth and only sets the mark's offset.
      if (face >= 0) {
         int eyeX = -13;
         int mouthX = -8;
         int eyeSrcY = 0;
         int lineX1 = -12;
         int lineX2 = -1;
         int lineY2 = -17;
         if (face >= 100) {
            face -= 100;
            eyeX = -10;
            mouthX = -5;
            eyeSrcY = 32;
            lineX1 = -10;
            lineX2 = 2;
            lineY2 = -18;
         }

         // blink is 0 or 1 and is reused later to offset the mark.
         blink = face % 2;
         // FACE_PARTS holds 1-based eye and mouth numbers.
         int eye = FACE_PARTS[spriteIndex][blink * 2 + 0] - 1;
         // The 20-pixel eye is mirrored about the head centre, so -13 becomes -7, and the line
         // pixels are moved relative to the mirrored eye.
         if (flip) {
            eyeX = -eyeX - 20;
            lineX1 = eyeX + 18;
            lineX2 = eyeX + 7;
         }

         // Eyes are 20 x 12 cells, eight per row, so eye 9 is taken from (20, 12); the second face
         // set adds 32 rows.
         DrawHelper.drawImageRegion(g, images[0], eye * 20 % 160, eye / 8 * 12 + eyeSrcY, 20, 12, transform, headX + eyeX, headY - 18, 20);
         // Only eyes in the first row get the two line pixels; drawLine with equal ends sets a
         // single pixel.
         if (eye <= 7 && drawLines) {
            // Eye 7 puts the second pixel one row lower.
            int lineY = lineY2 + (eye == 7 ? 1 : 0);
            DrawHelper.setColorRGB(g, 72, 72, 72);
            DrawHelper.drawLine(g, headX + lineX1, headY - 18, headX + lineX1, headY - 18);
            DrawHelper.drawLine(g, headX + lineX2, headY + lineY, headX + lineX2, headY + lineY);
         }

         int mouth = FACE_PARTS[spriteIndex][blink * 2 + 1] - 1;
         if (flip) {
            mouthX = -mouthX - 12;
         }

         // Mouths are 12 x 8 cells in one row at y 24.
         DrawHelper.drawImageRegion(g, images[0], mouth * 12, 24, 12, 8, transform, headX + mouthX, headY - 8, 20);
      } else {
         // For example, face -101 gives blink 1.
         blink = -face % 2;
      }

      // Effect parts are placed from the head anchor rather than from x, y, and always come from
      // sheet 6. Entries whose sheet value is 0 or less are skipped.
      if (effectIndex >= 0) {
         int[] effect = itemEffects[effectIndex];
         int effectLength = effect.length;

         for (int i = 0; i < effectLength; i += 7) {
            if (effect[i + 0] > 0) {
               int dx = effect[i + 1];
               if (flip) {
                  dx = -effect[i + 1] - effect[i + 5];
               }

               DrawHelper.drawImageRegion(g, images[6], effect[i + 3], effect[i + 4], effect[i + 5], effect[i + 6], transform, headX + dx, headY + effect[i + 2], 20);
            }
         }
      }

      // Body sheets 1, 3, 4 and 5 go over the face and effect; the head pass above already drew
      // sheet 2.
      for (int i = 0; i < length; i += 7) {
         if (!skipBody) {
            switch (parts[i + 0]) {
            case 1:
            case 3:
            case 4:
            case 5: {
               int dx = parts[i + 1];
               if (flip) {
                  dx = -parts[i + 1] - parts[i + 5];
               }

               DrawHelper.drawImageRegion(g, images[parts[i + 0]], parts[i + 3], parts[i + 4], parts[i + 5], parts[i + 6], transform, x + dx, y + parts[i + 2], 20);
               if (parts[i + 0] == 2) {
                  headX = x + dx + parts[i + 5] / 2;
                  headY = y + parts[i + 2] + parts[i + 6] - 1;
               }
               break;
            }
            default:
               break;
            }
         }
      }

      int mark;
      // Mark values 0 and 1 both draw nothing. Value m draws MARK_RECTS rectangle m - 1.
      if ((mark = FACE_PARTS[spriteIndex][4]) > 0 && --mark != 0) {
         // On odd faces the mark moves 1 pixel right and 4 up, so it bobs with the blink.
         drawer.drawImageInRegion(g, images[0], headX + 10 + blink, headY - 22 - blink * 4, MARK_RECTS[mark * 4 + 0], MARK_RECTS[mark * 4 + 1], MARK_RECTS[mark * 4 + 2], MARK_RECTS[mark * 4 + 3], 20);
      }
   }

   /**
    * Expands the text only for its &NN side effect and returns NN + 5, or -1 when the text has no
    * such token: "&07" gives 12.
    */
   public static int parseIndex(String text) {
      expandTokens(text);
      if (lastResult < 0) {
         return -1;
      }
      return lastResult + 5;
   }

   /**
    * Restarts the animation only when the target or the mirrored state changes. Calling it every
    * frame with the same arguments therefore lets the current animation keep running.
    */
   public final void setMove(int base, int dir, int mode, int speed) {
      if (base + DIR_OFFSETS[dir] != moveTarget || (dir == 0) != moveFlipped) {
         beginMoveWith(base, dir, mode, speed);
      }
   }

   public final void beginMove(int base, int dir, int mode) {
      beginMoveWith(base, dir, mode, 1);
   }

   /**
    * Starts animation base + DIR_OFFSETS[dir] at its first pair; facing 0 is drawn mirrored.
    */
   public final void beginMoveWith(int base, int dir, int mode, int speed) {
      moveTarget = base + DIR_OFFSETS[dir];
      moveStep = 0;
      moveTimer = 0;
      moveSpeed = speed;
      moveLoops = 0;
      slideMode = mode;
      moveFlipped = dir == 0;
      moveIndex = moveFrame(moveTarget, moveStep);
   }

   /**
    * Same as setMove, using the player's facing and speed 1.
    */
   public final void setMoveTo(int base, int mode) {
      setMove(base, playerDir, mode, 1);
   }

   /**
    * Always restarts, using the player's facing.
    */
   public final void setPose(int base, int mode) {
      beginMove(base, playerDir, mode);
   }

   /**
    * Advances the animation by one frame. A pair lasts duration * moveSpeed * 100 / frameDelay
    * frames: duration 3 at speed 1 with a delay of 50 lasts 6 frames.
    */
   public final void refreshFrame() {
      if (slideMode != 2) {
         ++moveTimer;
         int duration = moveSequences[moveTarget][moveStep + 1] * moveSpeed * 100 / GameScreen2.getFrameDelay();
         if (moveTimer >= duration) {
            moveTimer = 0;
            moveStep += 2;
            // Past the last pair the step stays on it; looping mode 1 returns to pair 0 and counts
            // a loop.
            if (moveStep >= moveSequences[moveTarget].length) {
               moveStep -= 2;
               if (slideMode == 1) {
                  ++moveLoops;
                  moveStep = 0;
               }
            }
         }
      }

      moveIndex = moveFrame(moveTarget, moveStep);
   }

   /**
    * Adds the frame offset of the target's band: targets 16..31 add 29, and targets of 32 and more
    * add 57 (29 + 28). Kind 13 adds nothing and kind 15 adds at most 29. For example, target 34
    * (kind 2) with base frame 4 gives 61.
    */
   public static int moveFrame(int target, int step) {
      int frame = moveSequences[target][step];
      switch (target % 16) {
      case 13:
         break;
      case 15:
         if (target >= 16) {
            frame += 29;
         }
         break;
      default:
         if (target >= 16) {
            frame += 29;
         }

         if (target >= 32) {
            frame += 28;
         }
         break;
      }

      return frame;
   }

   /**
    * True while the step sits on the last pair; in looping mode this is also true once per loop.
    */
   public final boolean isMoveDone() {
      if (moveStep + 2 >= moveSequences[moveTarget].length) {
         return true;
      }
      return false;
   }

   /**
    * Chooses the face for drawNyaFigure. Kinds 0, 13 and 15 blink between faces 0 and 1 every 5
    * frames; other kinds use the pair number. Targets 16 and up add 100 for the second face set,
    * and targets 32 and up negate the face, except that kind 13 ignores bands and kind 15 uses
    * only the first. Each band also moves a non-negative effectIndex 15 further, so target 40 with
    * effect 2 uses effect 32.
    */
   public final void drawMove(Graphics g, int spriteIndex, boolean drawLines, int effectIndex, int x, int y, boolean skipBody, int set) {
      int face;
      switch (moveTarget % 16) {
      case 0:
         face = context.frameCount / 5 % 2;
         if (moveTarget >= 16) {
            face += 100;
            if (effectIndex >= 0) {
               effectIndex += 15;
            }
         }

         if (moveTarget >= 32) {
            face *= -1;
            if (effectIndex >= 0) {
               effectIndex += 15;
            }
         }
         break;
      case 13:
         face = context.frameCount / 5 % 2;
         break;
      case 15:
         face = context.frameCount / 5 % 2;
         if (moveTarget >= 16) {
            face += 100;
            if (effectIndex >= 0) {
               effectIndex += 15;
            }
         }
         break;
      default:
         face = moveStep / 2;
         if (moveTarget >= 16) {
            face += 100;
            if (effectIndex >= 0) {
               effectIndex += 15;
            }
         }

         if (moveTarget >= 32) {
            face *= -1;
            if (effectIndex >= 0) {
               effectIndex += 15;
            }
         }
         break;
      }

      drawNyaFigure(g, moveFrames[moveIndex], spriteIndex, face, drawLines, effectIndex, x, y, moveFlipped, skipBody, set);
   }

   /**
    * Draws the player at playerX, playerY with the effect chosen by stats[1], using the main sheet
    * set.
    */
   public final void drawPlayer(Graphics g, int spriteIndex, boolean skipBody) {
      drawPlayerAt(g, spriteIndex, stats[currentSlot][1], skipBody);
   }

   /**
    * A negative spriteIndex is derived. Kind 0 uses 4 - stats[3] / 10, which is 0..4 because
    * clampStats keeps stats[3] in 0..40; other kinds read KIND_SPRITES. Bit stats[0] of 0x2d1
    * (bits 0, 4, 6, 7 and 9) turns the face lines on.
    */
   public final void drawPlayerAt(Graphics g, int spriteIndex, int effectIndex, boolean skipBody) {
      if (spriteIndex < 0) {
         int kind = moveTarget % 16;
         spriteIndex = kind == 0 ? 4 - stats[currentSlot][3] / 10 : KIND_SPRITES[kind];
      }

      drawMove(g, spriteIndex, (0x2d1 & 1 << stats[currentSlot][0]) != 0, effectIndex, playerX, playerY, skipBody, 0);
   }

   /**
    * Pixel position of the tile the player faces.
    */
   public final int frontX() {
      return stepX(playerX, playerDir);
   }

   /**
    * Facing 0 is one tile right, 2 one tile left, and other facings keep x.
    */
   public static int stepX(int x, int dir) {
      switch (dir) {
      case 0:
         return x + 16;
      case 2:
         return x - 16;
      default:
         return x;
      }
   }

   public final int frontY() {
      return stepY(playerY, playerDir);
   }

   /**
    * Facing 1 keeps y, 3 goes 32 up, and sideways facings go 16 up: a player at (64, 112) facing 3
    * looks at (64, 80).
    */
   public static int stepY(int y, int dir) {
      switch (dir) {
      case 1:
         return y;
      case 3:
         return y - 32;
      default:
         return y - 16;
      }
   }

   /**
    * Returns the tile's amount when it holds a kind-2 item and the owned bit is set, otherwise -1.
    * getItemBytes uses the amount as a 1-based record number.
    */
   public static int findItemCount(int cell) {
      int item;
      if ((item = getCellItem(cell)) != 511 && itemTable[item][0] == 2 && isCellOwned(cell)) {
         return getCellAmount(cell);
      }
      return -1;
   }

   /**
    * Record amount - 1 of the current cell (mapX, mapY), or null when the tile has no owned kind-2
    * item or its amount is 0.
    */
   public static byte[] getItemBytes(int cell) {
      int count;
      if ((count = findItemCount(cell)) > 0) {
         return getMapBytes(mapX, mapY, count - 1);
      }
      return null;
   }

   /**
    * Expects index 0..41 and a cell inside the grid.
    */
   public static byte[] getMapBytes(int cellX, int cellY, int index) {
      return cellData[currentSlot][cellX + cellY * 6][index];
   }

   /**
    * The type is the low nibble of the cell byte at x + y * 6.
    */
   public static int getCellType(int slot, int cellX, int cellY) {
      return cellBytes[slot][cellX + cellY * 6] & 15;
   }

   public static int cellTypeOf(int cellX, int cellY) {
      return getCellType(currentSlot, cellX, cellY);
   }

   public static int getCellValue(int index) {
      return cellBytes[currentSlot][index] & 15;
   }

   public static int getCellLevelAt(int cellX, int cellY) {
      return getCellLevel(cellX + cellY * 6);
   }

   /**
    * Bits 4-5 of the cell byte, giving 0..3.
    */
   public static int getCellLevel(int index) {
      return cellBytes[currentSlot][index] >> 4 & 3;
   }

   public final int cellDirAt(int cellX, int cellY) {
      return getCellDir(cellX + cellY * 6);
   }

   /**
    * Bits 6-7; the shift keeps the byte's sign, but & 3 drops it.
    */
   public static int getCellDir(int index) {
      return cellBytes[currentSlot][index] >> 6 & 3;
   }

   /**
    * Sheet 6 holds the minimap tiles and the marker used by drawMiniMap.
    */
   public static void loadBackgroundTile() {
      if (mainImages[6] == null) {
         mainImages[6] = loadImage(imageNames[6]);
      }
   }

   /**
    * Draws a 6x6 grid of 24-pixel tiles from (48, 48), taking each cell's type from its low
    * nibble; cells must hold 36 bytes in row order.
    */
   public static void drawMiniMap(Graphics g, byte[] cells, boolean showPlayer) {
      int index = 0;

      for (int y = 48; y < 192; y += 24) {
         for (int x = 48; x < 192; x += 24) {
            int type = cells[index] & 15;
            drawer.drawImageInRegion(g, mainImages[6], x, y, SPRITE_X[type], SPRITE_Y[type], 24, 24, 20);
            // Types 13 and 14 get an extra 8-pixel marker.
            if (type == 13 || type == 14) {
               drawer.drawImageInRegion(g, mainImages[6], x + 8, y, 144, 24, 8, 8, 20);
            }

            // A divider is drawn on the right edge when the level equals direction - 1, except in
            // the last column.
            if ((cells[index] >> 4 & 3) == (cells[index] >> 6 & 3) - 1 && x < 168) {
               DrawHelper.setColor(g, 4210752);
               DrawHelper.drawLine(g, x + 23, y, x + 23, y + 22);
            }

            ++index;
         }
      }

      if (showPlayer) {
         // The marker is the cell origin plus the player pixel scaled by 16/240: mapX 2 and
         // playerX 120 give 48 + 48 + 8 = 104.
         int markerX = 48 + mapX * 24 + playerX * 16 / 240;
         int markerY = 48 + mapY * 24 + playerY * 16 / 240;
         drawer.drawImageInRegion(g, mainImages[6], markerX, markerY, 152, 24, 8, 8, 20);
      }
   }

   /**
    * The tile's column within its cell times 16: tile 47 (column 2, row 3) gives x 32.
    */
   public static int tileX(int cell) {
      return cell % 180 % 15 * 16;
   }

   /**
    * The row times 16, plus 48: tile 47 gives y 96.
    */
   public static int tileY(int cell) {
      return cell % 180 / 15 * 16 + 48;
   }

   public static int tileIndexAt(int tile) {
      return tileIndex(tile, mapX, mapY);
   }

   /**
    * Tile 47 of cell (3, 2) is 47 + 540 + 2160 = 2747.
    */
   public static int tileIndex(int tile, int cellX, int cellY) {
      return tile + cellX * 180 + cellY * 180 * 6;
   }

   public static int tileIndexFromPixel(int x, int y) {
      return tileIndexFromPixel(x, y, mapX, mapY);
   }

   /**
    * Unlike cellAtPixelChecked, any pixel yields an index here.
    */
   public static int tileIndexFromPixel(int x, int y, int cellX, int cellY) {
      return tileIndex(x / 16 + (y - 48) / 16 * 15, cellX, cellY);
   }

   public static int cellAtPixel(int x, int y) {
      return cellAtPixelChecked(x, y, mapX, mapY);
   }

   /**
    * Integer division truncates toward zero, so x down to -15 and y down to 33 still count as
    * column or row 0. -1 comes back from x or y of 240 on, and from x of -16 or y of 32 down.
    */
   public static int cellAtPixelChecked(int x, int y, int cellX, int cellY) {
      int col = x / 16;
      int row = (y - 48) / 16;
      if (col >= 0 && col < 15) {
         if (row >= 0 && row < 12) {
            return tileIndex(col + row * 15, cellX, cellY);
         }
         return -1;
      }
      return -1;
   }

   // Map cell bits: 0-3 terrain, 4-7 object, 8-16 item (511 = none), 17-22 count, 23-28 amount, 29 special, 30 owned, 31 flagged.
   public static int getCellTerrain(int cell) {
      return mapCells[currentSlot][cell] & 15;
   }

   public static int getCellObject(int cell) {
      return mapCells[currentSlot][cell] >> 4 & 15;
   }

   public static int getCellItem(int cell) {
      return mapCells[currentSlot][cell] >> 8 & 511;
   }

   public static int getCellCount(int cell) {
      return mapCells[currentSlot][cell] >> 17 & 63;
   }

   public static int getCellAmount(int cell) {
      return mapCells[currentSlot][cell] >> 23 & 63;
   }

   /**
    * Fields above bit 16 overlap: flag (17-20), depth (17-18), height (19-20), state (21-25) and
    * timer (26-29) share bits with count (17-22) and amount (23-28). The code reads amount
    * and count for item kinds 0-2, and state and flag for kinds 3 and 5.
    */
   public static int getCellFlag(int cell) {
      return mapCells[currentSlot][cell] >> 17 & 15;
   }

   public static int getCellState(int cell) {
      return mapCells[currentSlot][cell] >> 21 & 31;
   }

   public static int getCellTimer(int cell) {
      return mapCells[currentSlot][cell] >> 26 & 15;
   }

   public static boolean isCellFlagged(int cell) {
      if ((mapCells[currentSlot][cell] >> 31 & 1) != 0) {
         return true;
      }
      return false;
   }

   public static boolean isCellOwned(int cell) {
      if ((mapCells[currentSlot][cell] >> 30 & 1) != 0) {
         return true;
      }
      return false;
   }

   public static boolean isCellMarked(int cell) {
      return isCellOwned(cell);
   }

   public static boolean isCellSpecial(int cell) {
      if ((mapCells[currentSlot][cell] >> 29 & 1) != 0) {
         return true;
      }
      return false;
   }

   public static int getCellDepth(int cell) {
      return mapCells[currentSlot][cell] >> 17 & 3;
   }

   public static int getCellHeight(int cell) {
      return mapCells[currentSlot][cell] >> 19 & 3;
   }

   /**
    * Clears the field with keepMask and ORs in bits. Values are not masked, so each must fit its
    * field or it spills into the next one. Every keepMask is the complement of its field: -130817
    * is ~0x1FF00 for item bits 8-16, and -8257537 is ~(63 << 17) for count.
    */
   private static void setCellBits(int cell, int keepMask, int bits) {
      mapCells[currentSlot][cell] &= keepMask;
      mapCells[currentSlot][cell] |= bits;
   }

   public static void setCellType(int cell, int value) {
      setCellBits(cell, -16, value);
   }

   public static void setCellLevel(int cell, int value) {
      setCellBits(cell, -241, value << 4);
   }

   public static void setCellItem(int cell, int value) {
      setCellBits(cell, -130817, value << 8);
   }

   public static void setCellCount(int cell, int value) {
      setCellBits(cell, -8257537, value << 17);
   }

   public static void setCellAmount(int cell, int value) {
      setCellBits(cell, -528482305, value << 23);
   }

   public static void setCellFlag(int cell, int value) {
      setCellBits(cell, -1966081, value << 17);
   }

   public static void setCellState(int cell, int value) {
      setCellBits(cell, -65011713, value << 21);
   }

   public static void setCellTimer(int cell, int value) {
      setCellBits(cell, -1006632961, value << 26);
   }

   /**
    * Integer.MAX_VALUE clears only bit 31.
    */
   public static void setCellFlagged(int cell, boolean value) {
      setCellBits(cell, Integer.MAX_VALUE, (value ? 1 : 0) << 31);
   }

   public static void setCellOwned(int cell, boolean value) {
      setCellBits(cell, -1073741825, (value ? 1 : 0) << 30);
   }

   public static void setCellSpecial(int cell, boolean value) {
      setCellBits(cell, -536870913, (value ? 1 : 0) << 29);
   }

   public static void setCellDepth(int cell, int value) {
      setCellBits(cell, -393217, value << 17);
   }

   public static void setCellHeight(int cell, int value) {
      setCellBits(cell, -1572865, value << 19);
   }

   /**
    * Fills one cell's 180 tiles. The ground is terrain 2 (terrain 3 with a 5% chance), and each
    * exit bit from CELL_PATHS lays a path of terrain 8. A last pass turns about 3% of the ground
    * tiles into terrain 0 or 1 and never touches paths. A type with no exits leaves the cell
    * unchanged.
    */
   public static void makeMapField(int slot, int cellX, int cellY) {
      int type = getCellType(slot, cellX, cellY);
      int exits;
      if ((exits = CELL_PATHS[type]) == 0) {
         return;
      }

      // Start of the cell's tiles, as in tileIndex.
      int base = cellX * 180 + cellY * 180 * 6;
      // item field set to 511, i.e. no item
      int noItem = 130816;
      int ground = 2 | noItem;
      // One roll picks the ground for the whole cell.
      if (randomInt(100) < 5) {
         ground = 3 | noItem;
      }

      for (int i = 0; i < 180; ++i) {
         mapCells[slot][base + i] = ground;
      }

      // Type 12 ignores its exit bits and gets two-tile stubs at both side edges of rows 4-5.
      if (type == 12) {
         for (int row = 4; row < 6; ++row) {
            mapCells[slot][base + 0 + row * 15] = 8 | noItem;
            mapCells[slot][base + 1 + row * 15] = 8 | noItem;
            mapCells[slot][base + 13 + row * 15] = 8 | noItem;
            mapCells[slot][base + 14 + row * 15] = 8 | noItem;
         }
      } else {
         // Exit 1 (right): rows 4-5 from column 7 to the edge; 60 and 75 are the first tiles of
         // rows 4 and 5.
         if ((exits & 1) != 0) {
            for (int col = 7; col < 15; ++col) {
               mapCells[slot][base + col + 60] = 8 | noItem;
               mapCells[slot][base + col + 75] = 8 | noItem;
            }
         }

         // Exit 2 (down): columns 7-8 from row 4 to the bottom.
         if ((exits & 2) != 0) {
            for (int row = 4; row < 12; ++row) {
               mapCells[slot][base + 7 + row * 15] = 8 | noItem;
               mapCells[slot][base + 8 + row * 15] = 8 | noItem;
            }
         }

         // Exit 4 (left): rows 4-5 from the edge to column 8.
         if ((exits & 4) != 0) {
            for (int col = 0; col < 9; ++col) {
               mapCells[slot][base + col + 60] = 8 | noItem;
               mapCells[slot][base + col + 75] = 8 | noItem;
            }
         }

         // Exit 8 (up): columns 7-8 from the top to row 5. All four paths meet in the 2x2 block at
         // columns 7-8, rows 4-5.
         if ((exits & 8) != 0) {
            for (int row = 0; row < 6; ++row) {
               mapCells[slot][base + 7 + row * 15] = 8 | noItem;
               mapCells[slot][base + 8 + row * 15] = 8 | noItem;
            }
         }
      }

      // Only terrain 2 is decorated, so a cell that rolled terrain 3 ground keeps it whole.
      for (int i = 0; i < 180; ++i) {
         if ((mapCells[slot][base + i] & 15) == 2 && randomInt(100) < 3) {
            int terrain = randomInt(2) == 0 ? 0 : 1;
            mapCells[slot][base + i] = terrain | noItem;
         }
      }
   }

   /**
    * Loads the map sheet the same way as the background: by season on stage 0, variant 5
    * otherwise. It then works out the wall marks and rebuilds the tile draw data, so mapX and mapY
    * must already name the cell.
    */
   public final void loadMapChip() {
      if (stage[currentSlot] == 0) {
         int season = seasonOf(days[currentSlot]);
         if (season == 0) {
            mapChip = loadImage("map_chip.img");
         } else {
            loadDataPair("map_chip.img", new StringBuffer().append("map_chip").append(season + 1).append(".bin").toString());
            mapChip = imageFromBytes(getBuffer());
         }
      } else {
         loadDataPair("map_chip.img", "map_chip5.bin");
         mapChip = imageFromBytes(getBuffer());
      }

      wallMask = 0;
      int exits = getExitFlags(mapX, mapY);
      // A wall mark goes on each side where this cell has an exit and the neighbour has no
      // opposite exit. getExitFlags gives 0 outside the grid, so an exit on the grid edge always
      // gets a mark.
      if ((exits & 1) != 0 && (getExitFlags(mapX + 1, mapY) & 4) == 0) {
         wallMask |= 1;
      }

      if ((exits & 4) != 0 && (getExitFlags(mapX - 1, mapY) & 1) == 0) {
         wallMask |= 4;
      }

      if ((exits & 2) != 0 && (getExitFlags(mapX, mapY + 1) & 8) == 0) {
         wallMask |= 2;
      }

      if ((exits & 8) != 0 && (getExitFlags(mapX, mapY - 1) & 2) == 0) {
         wallMask |= 8;
      }

      buildMapTiles();
   }

   /**
    * Rebuilds the 180 tiles of the current cell: terrain sources and, for each item, up to two
    * overlay layers. Tiles are walked from 179 down, so findTileImage, which looks at higher
    * tiles, only sees layers already rebuilt in this pass. Source-row shifts are gathered in shift
    * and applied at the end.
    */
   public final void buildMapTiles() {
      short[] shift = new short[180];
      pendingSteps = 0;

      for (int i = 179; i >= 0; --i) {
         int cell = tileIndexAt(i);
         tileIds[i] = (short) getCellTerrain(cell);
         itemIdsRaw[i] = (short) getCellItem(cell);
         short terrain = tileIds[i];
         // Terrain 4 with a flagged item moves the terrain source 16 pixels down: one tile for
         // kind 0, a 2x2 block for kind 1. Terrain 9 moves it 16 pixels up on the top tile of a
         // vertical run.
         switch (terrain) {
         case 4:
            if (itemIdsRaw[i] != 511 && isCellFlagged(cell)) {
               switch (itemTable[itemIdsRaw[i]][0]) {
               case 0:
                  shift[i] = 16;
                  break;
               case 1:
                  shift[i] = 16;
                  shift[i + 1] = 16;
                  shift[i + 15] = 16;
                  shift[i + 15 + 1] = 16;
                  break;
               default:
                  break;
               }
            }
            break;
         case 9:
            if (i < 15 || getCellTerrain(cell - 15) != 9) {
               shift[i] = -16;
            }
            break;
         default:
            break;
         }

         // TERRAIN_SRC holds an (x, y) pair per terrain for each of two layers.
         int src = terrain * 2;
         tileSrcX[i] = TERRAIN_SRC[0][src + 0];
         tileSrcY[i] = TERRAIN_SRC[0][src + 1];
         tileSrc2X[i] = TERRAIN_SRC[1][src + 0];
         tileSrc2Y[i] = TERRAIN_SRC[1][src + 1];
         short item = itemIdsRaw[i];
         int amount = getCellAmount(cell);

         // Offsets, bobbing and flips are reset; images stay so their ids can be compared.
         for (int layer = 0; layer < 2; ++layer) {
            layerOffX[layer][i] = 0;
            layerOffY[layer][i] = 0;
            layerDx[layer][i] = 0;
            layerDy[layer][i] = 0;
            layerFlip[layer][i] = 0;
         }

         if (item != 511) {
            switch (itemTable[item][0]) {
            case 0:
               // Amount 63 means the item is gone, and both layers are cleared.
               if (amount != 63) {
                  // Growth stage = amount * 4 / itemTable[item][6]: amount 5 of 10 gives stage 2,
                  // drawn from mapChip x 32. An unowned tile at stages 0..3 shows the growing
                  // sprite; otherwise the item's own image is drawn whole (srcX -1).
                  int growth = amount * 4 / itemTable[item][6];
                  if (growth < 4 && !isCellOwned(cell)) {
                     tileImages[0][i] = mapChip;
                     tileImageIds[0][i] = -1;
                     layerSrcX[0][i] = (short) (16 * growth);
                     layerSrcY[0][i] = 32;
                     layerW[0][i] = 16;
                     layerH[0][i] = 16;
                  } else {
                     // Keeps the image when this tile already shows the same item.
                     if (tileImages[0][i] == null || tileImageIds[0][i] != item) {
                        tileImages[0][i] = findTileImage(i, item);
                        tileImageIds[0][i] = item;
                     }

                     layerSrcX[0][i] = -1;
                  }
               } else {
                  tileImages[0][i] = null;
                  tileImageIds[0][i] = -1;
               }

               tileImages[1][i] = null;
               tileImageIds[1][i] = -1;
               break;
            // Kind 1 covers 2x2 tiles. While it grows, its 32 x 32 sprite is stored on the tile
            // below (i + 15) with offset -16, so it covers both rows but is painted with the lower
            // row.
            case 1:
               if (amount != 63) {
                  int growth = amount * 4 / itemTable[item][6];
                  if (growth < 4 && !isCellOwned(cell)) {
                     tileImages[0][i + 15] = mapChip;
                     tileImageIds[0][i] = -1;
                     layerOffY[0][i + 15] = -16;
                     layerSrcX[0][i + 15] = (short) (64 + 32 * growth);
                     layerSrcY[0][i + 15] = 32;
                     layerW[0][i + 15] = 32;
                     layerH[0][i + 15] = 32;
                     tileImages[1][i] = null;
                     tileImageIds[1][i] = -1;
                  } else {
                     // Grown: a 32 x 32 base from mapChip (128, 32) on layer 0 and the item image
                     // on layer 1 at (8, 8).
                     tileImages[0][i] = mapChip;
                     tileImageIds[0][i] = -1;
                     layerSrcX[0][i] = 128;
                     layerSrcY[0][i] = 32;
                     layerW[0][i] = 32;
                     layerH[0][i] = 32;
                     if (tileImages[1][i] == null || tileImageIds[1][i] != item) {
                        tileImages[1][i] = findTileImage(i, item);
                        tileImageIds[1][i] = item;
                     }

                     layerOffX[1][i] = 8;
                     layerOffY[1][i] = 8;
                     layerSrcX[1][i] = -1;
                  }
               } else {
                  tileImages[0][i] = null;
                  tileImageIds[0][i] = -1;
                  tileImages[1][i] = null;
                  tileImageIds[1][i] = -1;
               }
               break;
            // An unowned kind-2 tile shows a construction sprite with the stage capped at 3: 32
            // pixels for size 2, 48 pixels otherwise. An owned one shows the item image.
            case 2:
               if (amount != 63) {
                  if (!isCellOwned(cell)) {
                     int growth = amount * 4 / itemTable[item][6];
                     if (growth >= 4) {
                        growth = 3;
                     }

                     tileImages[0][i] = mapChip;
                     tileImageIds[0][i] = -1;
                     if (itemTable[item][2] == 2) {
                        layerSrcX[0][i] = (short) (64 + 32 * growth);
                        layerSrcY[0][i] = 0;
                        layerW[0][i] = 32;
                        layerH[0][i] = 32;
                     } else {
                        layerSrcX[0][i] = (short) (48 * growth);
                        layerSrcY[0][i] = 80;
                        layerW[0][i] = 48;
                        layerH[0][i] = 48;
                     }

                     tileImages[1][i] = null;
                     tileImageIds[1][i] = -1;
                  } else {
                     if (tileImages[0][i] == null || tileImageIds[0][i] != item) {
                        tileImages[0][i] = findTileImage(i, item);
                        tileImageIds[0][i] = item;
                     }

                     layerSrcX[0][i] = -1;
                     // A count below 8 adds a 16 x 16 marker at offset size * 8 - 8, which is 8
                     // pixels for size 2. paintMap redraws the same marker over NPC houses.
                     if (getCellCount(cell) < 8) {
                        tileImages[1][i] = mapChip;
                        tileImageIds[1][i] = -1;
                        layerOffX[1][i] = (short) (itemTable[item][2] * 8 - 8);
                        layerOffY[1][i] = layerOffX[1][i];
                        layerSrcX[1][i] = 48;
                        layerSrcY[1][i] = 64;
                        layerW[1][i] = 16;
                        layerH[1][i] = 16;
                     } else {
                        tileImages[1][i] = null;
                        tileImageIds[1][i] = -1;
                     }
                  }
               } else {
                  tileImages[0][i] = null;
                  tileImageIds[0][i] = -1;
                  tileImages[1][i] = null;
                  tileImageIds[1][i] = -1;
               }
               break;
            // Kinds 3 and 5 are drawn while their state is not 31. The image's first 32-pixel
            // frame is used, and layerDy 32 switches to the second frame on animation ticks.
            // Height-class 1 images are 24 high and raised 8 pixels.
            case 3:
            case 5: {
               int state = getCellState(cell);
               if (state != 31) {
                  if (tileImages[0][i] == null || tileImageIds[0][i] != item) {
                     tileImages[0][i] = findTileImage(i, item);
                     tileImageIds[0][i] = item;
                  }

                  layerSrcX[0][i] = 0;
                  layerSrcY[0][i] = 0;
                  layerW[0][i] = 32;
                  layerH[0][i] = (short) (itemTable[item][1] == 1 ? 24 : 32);
                  if (itemTable[item][1] == 1) {
                     layerOffY[0][i] = -8;
                  }

                  layerDy[0][i] = 32;
                  // The facing is random on each rebuild, unless the right-hand tile is flagged;
                  // then that tile's owned bit decides.
                  layerFlip[0][i] = (byte) randomInt(2);
                  if (isCellFlagged(cell + 1)) {
                     layerFlip[0][i] = (byte) (isCellMarked(cell + 1) ? 1 : 0);
                  }

                  // At most one icon goes on layer 1, and the first match wins: a flag below 4,
                  // then a kind-3 state that has reached itemTable[item][6], then the flagged bit.
                  // Each icon bobs by its layerDx.
                  if (getCellFlag(cell) < 4) {
                     tileImages[1][i] = nyaImages[0];
                     tileImageIds[1][i] = -1;
                     layerOffX[1][i] = 14;
                     layerOffY[1][i] = (short) (layerOffY[0][i] + 3);
                     layerDx[1][i] = 3;
                     layerSrcX[1][i] = 115;
                     layerSrcY[1][i] = 22;
                     layerW[1][i] = 7;
                     layerH[1][i] = 10;
                  } else if (state >= itemTable[item][6] && itemTable[item][0] == 3) {
                     tileImages[1][i] = nyaImages[0];
                     tileImageIds[1][i] = -1;
                     layerOffX[1][i] = 14;
                     layerOffY[1][i] = (short) (layerOffY[0][i] + 3);
                     layerDx[1][i] = -4;
                     layerSrcX[1][i] = 135;
                     layerSrcY[1][i] = 22;
                     layerW[1][i] = 11;
                     layerH[1][i] = 10;
                  } else if (isCellFlagged(cell)) {
                     tileImages[1][i] = nyaImages[0];
                     tileImageIds[1][i] = -1;
                     layerOffX[1][i] = 14;
                     layerOffY[1][i] = (short) (layerOffY[0][i] + 3);
                     layerDx[1][i] = -3;
                     layerSrcX[1][i] = 146;
                     layerSrcY[1][i] = 22;
                     layerW[1][i] = 9;
                     layerH[1][i] = 10;
                  } else {
                     tileImages[1][i] = null;
                     tileImageIds[1][i] = -1;
                  }
               } else {
                  tileImages[0][i] = null;
                  tileImageIds[0][i] = -1;
                  tileImages[1][i] = null;
                  tileImageIds[1][i] = -1;
               }
               break;
            }
            // Other kinds leave both layer images as the previous build set them.
            default:
               continue;
            }
         } else {
            tileImages[0][i] = null;
            tileImageIds[0][i] = -1;
            tileImages[1][i] = null;
            tileImageIds[1][i] = -1;
         }
      }

      // Applied only now, because each tile's own tileSrcY is assigned after its shift has been
      // recorded.
      for (int i = 0; i < 180; ++i) {
         tileSrcY[i] += shift[i];
      }
   }

   // Reuses an image already loaded for a later tile before loading it again.
   private static Image findTileImage(int tile, int item) {
      // Because buildMapTiles walks downward, tiles above tile are already final for this build.
      for (int layer = 0; layer < 2; ++layer) {
         for (int i = 179; i > tile; --i) {
            if (item == tileImageIds[layer][i]) {
               return tileImages[layer][i];
            }
         }
      }

      return imageFromBytes(tileImageData[item]);
   }

   /**
    * Drops every overlay image and its id, which forces findTileImage to decode again on the next
    * build.
    */
   public static void clearMapTiles() {
      for (int i = 0; i < 180; ++i) {
         tileImages[0][i] = null;
         tileImageIds[0][i] = -1;
         tileImages[1][i] = null;
         tileImageIds[1][i] = -1;
      }
   }

   /**
    * Paints the cell in two passes. The first draws all ground tiles and the right, left and top
    * wall marks. The second goes row by row: tile layers, the bottom wall marks, and any NPC or
    * the player whose feet fall within the row. Figures are therefore covered by the rows below
    * them.
    */
   public final void paintMap(Graphics g) {
      int tile = 0;

      for (int y = 48; y < 240; y += 16) {
         for (int x = 0; x < 240; x += 16) {
            drawer.drawImageInRegion(g, mapChip, x, y, tileSrcX[tile], tileSrcY[tile], 16, 16, 20);
            if (tileSrc2X[tile] >= 0) {
               drawer.drawImageInRegion(g, mapChip, x, y, tileSrc2X[tile], tileSrc2Y[tile], 16, 16, 20);
            }

            ++tile;
         }
      }

      if ((wallMask & 1) != 0) {
         drawWallMark(g, 224, 111);
         drawWallMark(g, 224, 129);
      }

      if ((wallMask & 4) != 0) {
         drawWallMark(g, 0, 111);
         drawWallMark(g, 0, 129);
      }

      if ((wallMask & 8) != 0) {
         drawWallMark(g, 111, 40);
         drawWallMark(g, 129, 40);
      }

      tile = 0;
      // The flag flips every 1000 / delay frames, so with a delay of 50 it flips every 20 frames.
      boolean blink = context.frameCount / (1000 / GameScreen2.getFrameDelay()) % 2 == 0;
      // Each figure and the bottom wall are painted once, in the first row that reaches them.
      boolean bottomWallPending = true;
      boolean playerPending = true;
      boolean[] npcPending = new boolean[]{true, true, true};

      for (int y = 48; y < 240; y += 16) {
         for (int x = 0; x < 240; x += 16) {
            for (int layer = 0; layer < 2; ++layer) {
               drawTileLayer(g, x, y, layer, tile, blink);
            }

            ++tile;
         }

         // The bottom wall marks go after the last row's tiles, at y 224.
         if (y >= 224 && bottomWallPending) {
            bottomWallPending = false;
            if ((wallMask & 2) != 0) {
               drawWallMark(g, 111, 220);
               drawWallMark(g, 129, 220);
            }
         }

         for (int npc = 0; npc < 3; ++npc) {
            // An NPC is painted in the first row whose bottom reaches its y.
            if (npcX[npc] >= 0 && npcY[npc] <= y + 16 && npcPending[npc]) {
               npcPending[npc] = false;
               byte[] data = getItemBytes(npcHouse[npc]);
               // Sprite index is 4 - byte 1 / 10 of the house record; npcFrame overrides it.
               int spriteIndex = 4 - data[1] / 10;
               if (npcFrame[npc] >= 0) {
                  spriteIndex = npcFrame[npc];
               }

               // Applies drawMove's band rules to the NPC's standing animation: the face blinks,
               // gains 100 from target 16 and is negated from target 32.
               int target = DIR_OFFSETS[npcDir[npc]];
               int face = blink ? 1 : 0;
               if (target >= 16) {
                  face += 100;
               }

               if (target >= 32) {
                  face *= -1;
               }

               int frame = moveFrame(target, 0);
               boolean drawLines = heroData[data[0]][2] == 1;
               boolean flip = npcDir[npc] == 0;
               drawNyaFigure(g, moveFrames[frame], spriteIndex, face, drawLines, -1, npcX[npc], npcY[npc], flip, false, npc + 1);
               // The count marker is redrawn so it stays over the NPC.
               if (getCellCount(npcHouse[npc]) < 8) {
                  int offset = itemTable[getCellItem(npcHouse[npc])][2] * 8 - 8;
                  drawer.drawImageInRegion(g, mapChip, tileX(npcHouse[npc]) + offset, tileY(npcHouse[npc]) + offset, 48, 64, 16, 16, 20);
               }

               // Special houses show an icon above the NPC that bobs 4 pixels with the blink.
               if (isCellSpecial(npcHouse[npc])) {
                  drawer.drawImageInRegion(g, nyaImages[0], npcX[npc] - 8, npcY[npc] - 44 - (blink ? 4 : 0), 135, 22, 11, 10, 20);
               }
            }
         }

         // Animation target 24 paints the player one row later.
         int depth = 0;
         if (moveTarget == 24) {
            depth = 16;
         }

         if (playerY + depth <= y + 16 && playerPending) {
            playerPending = false;
            // On terrain 9 the figure is drawn 16 pixels lower without its body, with a splash.
            // While the player is still between tiles on the first pending step, sink stays 0. The
            // splash position is fixed on the first sunk frame, and the splash is drawn for two
            // frames as pendingSteps goes 2, 1, 0.
            if (getCellTerrain(tileIndexFromPixel(playerX, playerY - 16)) == 9) {
               int sink = 16;
               if ((playerX % 16 != 0 || playerY % 16 != 0) && pendingSteps == 2) {
                  sink = 0;
               }

               // drawPlayer reads playerY, so it is shifted for the call and then restored.
               playerY += sink;
               drawPlayer(g, -1, sink > 0);
               playerY -= sink;
               if (sink > 0 && pendingSteps > 0) {
                  if (pendingSteps == 2) {
                     effectX = playerX / 16 * 16 - 4;
                     effectY = playerY - 12;
                  }

                  --pendingSteps;
                  drawer.drawImageInRegion(g, nyaImages[0], effectX, effectY, 136, 44, 24, 12, 20);
               }
            } else {
               // Off terrain 9, the splash is re-armed.
               drawPlayer(g, -1, false);
               pendingSteps = 2;
            }
         }
      }
   }

   /**
    * Whole images (srcX < 0) are drawn at the layer offset with no animation. Regions get layerDx
    * added to y and layerDy added to source x on animation ticks, and layerFlip draws them with
    * transform 2.
    */
   private static void drawTileLayer(Graphics g, int x, int y, int layer, int tile, boolean animate) {
      if (tileImages[layer][tile] != null) {
         if (layerSrcX[layer][tile] < 0) {
            DrawHelper.drawImage(g, tileImages[layer][tile], x + layerOffX[layer][tile], y + layerOffY[layer][tile], 20);
            return;
         }

         short bob = 0;
         short frameShift = 0;
         if (animate) {
            bob = layerDx[layer][tile];
            frameShift = layerDy[layer][tile];
         }

         if (layerFlip[layer][tile] == 0) {
            drawer.drawImageInRegion(g, tileImages[layer][tile], x + layerOffX[layer][tile], y + layerOffY[layer][tile] + bob, layerSrcX[layer][tile] + frameShift, layerSrcY[layer][tile], layerW[layer][tile], layerH[layer][tile], 20);
            return;
         }

         DrawHelper.drawImageRegion(g, tileImages[layer][tile], layerSrcX[layer][tile] + frameShift, layerSrcY[layer][tile], layerW[layer][tile], layerH[layer][tile], 2, x + layerOffX[layer][tile], y + layerOffY[layer][tile] + bob, 20);
      }
   }

   /**
    * The 16 x 16 mark from mapChip (48, 48).
    */
   private static void drawWallMark(Graphics g, int x, int y) {
      drawer.drawImageInRegion(g, mapChip, x, y, 48, 48, 16, 16, 20);
   }

   /**
    * The day is shown up to 9999 to fit the four-digit field. The icon is chosen by weather
    * for day % 7.
    */
   public static void paintHud(Graphics g) {
      drawer.drawImageInRegion(g, mainImages[4], 4, 0, WEATHER_ICON_X[weather[currentSlot][days[currentSlot] % 7]], 0, 20, 20, 20);
      // The stage icon is at x 136 + (stage + 1) * 24, so stage -1 uses x 136.
      drawer.drawImageInRegion(g, mainImages[4], 24, 2, 136 + (stage[currentSlot] + 1) * 24, 16, 24, 16, 20);
      // stats[3] in 0..40 picks x 144 down to 80 in 16-pixel steps.
      drawer.drawImageInRegion(g, mainImages[4], 216, 2, 144 - stats[currentSlot][3] / 10 * 16, 0, 16, 16, 20);
      DrawHelper.setColor(g, 16777215);
      int day;
      if ((day = days[currentSlot] + 1) > 9999) {
         day = 9999;
      }

      // A four-wide day number and fixed suffix, then the season caption and the character name.
      String text = format("%4d\u65e5\u76ee", day);
      text = new StringBuffer().append(text).append(textTable[293 + seasonOf(days[currentSlot])]).toString();
      text = new StringBuffer().append(text).append(nameTable[stats[currentSlot][0]]).toString();
      drawer.drawString(g, text, 54, 2, 20);
   }

   /**
    * Two-choice panel without an arrow.
    */
   public static void drawPanelText(Graphics g, String title, int selected, int x, int y, int width, int height, int choiceSet) {
      drawMenuEntry(g, title, selected, x, y, width, height, -1, 0, choiceSet);
   }

   /**
    * Draws a label bar with a title and two choice captions, textTable[243 + 2 * choiceSet] and
    * the one after it. The selected caption is in the highlight colour and bracketed by caps.
    */
   public static void drawMenuEntry(Graphics g, String title, int selected, int x, int y, int width, int height, int arrow, int arrowX, int choiceSet) {
      drawLabelBar(g, x, y, width, height, arrow, arrowX);
      int centerX = x + width / 2;
      // The content is 48 pixels tall and centred: height 80 puts the title row 16 pixels below y.
      int top = y + (height - 48) / 2;
      DrawHelper.setColor(g, 0);
      drawer.drawString(g, title, centerX, top - 2, 1);
      DrawHelper.setColor(g, selected == 0 ? 16719904 : 0);
      drawer.drawString(g, textTable[243 + choiceSet * 2 + 0], centerX, top + 18, 1);
      DrawHelper.setColor(g, selected == 1 ? 16719904 : 0);
      drawer.drawString(g, textTable[243 + choiceSet * 2 + 1], centerX, top + 34, 1);
      // The caps land 16 pixels per row below top, on the selected choice.
      drawCaps(g, centerX - 36, top + 16 * (selected + 1) + 2, 72);
   }

   /**
    * Two 16-pixel caps, at x and at x + width - 16.
    */
   public static void drawCaps(Graphics g, int x, int y, int width) {
      drawer.drawImageInRegion(g, mainImages[4], x, y, 208, 16, 16, 16, 20);
      drawer.drawImageInRegion(g, mainImages[4], x + width - 16, y, 208, 16, 16, 16, 20);
   }

   public static void drawLabelBar(Graphics g, int x, int y, int width, int height) {
      drawLabelBar(g, x, y, width, height, -1, 0);
   }

   /**
    * A box with 12-pixel edges tiled from sheet 7 in 4-pixel steps and a white inside; the four
    * corners are drawn last, over the edge ends. Arrow 0 adds a pointer above the top edge and
    * arrow 1 one below the bottom edge, both centred on x + arrowX.
    */
   public static void drawLabelBar(Graphics g, int x, int y, int width, int height, int arrow, int arrowX) {
      for (int i = 12; i < width - 12; i += 4) {
         drawer.drawImageInRegion(g, mainImages[7], x + i, y, 12, 0, 4, 12, 20);
         drawer.drawImageInRegion(g, mainImages[7], x + i, y + height - 12, 12, 24, 4, 12, 20);
      }

      for (int i = 12; i < height - 12; i += 4) {
         drawer.drawImageInRegion(g, mainImages[7], x, y + i, 0, 12, 12, 4, 20);
         drawer.drawImageInRegion(g, mainImages[7], x + width - 12, y + i, 24, 12, 12, 4, 20);
      }

      DrawHelper.setColor(g, 16777215);
      DrawHelper.fillRect(g, x + 12, y + 12, width - 24, height - 24);
      drawer.drawImageInRegion(g, mainImages[7], x, y, 0, 0, 12, 12, 20);
      drawer.drawImageInRegion(g, mainImages[7], x + width - 12, y, 24, 0, 12, 12, 20);
      drawer.drawImageInRegion(g, mainImages[7], x, y + height - 12, 0, 24, 12, 12, 20);
      drawer.drawImageInRegion(g, mainImages[7], x + width - 12, y + height - 12, 24, 24, 12, 12, 20);
      if (arrow == 0) {
         drawer.drawImageInRegion(g, mainImages[7], x + arrowX - 6, y - 14, 36, 18, 12, 18, 20);
      }

      if (arrow == 1) {
         drawer.drawImageInRegion(g, mainImages[7], x + arrowX - 6, y - 4 + height, 36, 0, 12, 18, 20);
      }
   }

   /**
    * Five text rows 16 pixels apart from y 159 + offsetY; item ids below 0 show the none caption.
    * The love row shows eight icons, the first getLoveLevel of them filled. The last row shows the
    * most-collected item and the rank caption.
    */
   public static void paintStatus(Graphics target) {
      DrawHelper.setColor(target, 0xFFFFFF);

      byte statusId = stats[currentSlot][2];
      String text = new StringBuffer().append(textTable[93]).append(textTable[98 + statusId]).toString();
      drawer.drawString(target, text, 8, 159 + offsetY, 20);

      text = textTable[94];
      byte itemId = stats[currentSlot][4];
      String itemLabel = itemId < 0 ? textTable[105] : itemNames[itemId];
      text = new StringBuffer().append(text).append(itemLabel).toString();
      drawer.drawString(target, text, 8, 175 + offsetY, 20);

      text = textTable[95];
      itemId = stats[currentSlot][5];
      itemLabel = itemId < 0 ? textTable[105] : itemNames[itemId];
      text = new StringBuffer().append(text).append(itemLabel).toString();
      drawer.drawString(target, text, 8, 191 + offsetY, 20);

      text = textTable[96];
      drawer.drawString(target, text, 8, 207 + offsetY, 20);

      int level = getLoveLevel();
      for (int i = 0; i < 8; i++) {
         int x = 48 + i * 16;
         int spriteX = i < level ? 192 : 208;
         drawer.drawImageInRegion(target, mainImages[4], x, 208, spriteX, 0, 16, 16, 20);
      }

      text = new StringBuffer().append(textTable[97]).append("\u3010").toString();
      if (maxItemIndex >= 0) {
         text = new StringBuffer().append(text).append(itemNames[maxItemIndex]).toString();
      }
      // getRank gives 1..15, used here as caption offset 0..14.
      int rank = getRank(exp[currentSlot]) - 1;
      text = new StringBuffer().append(text).append(textTable[106 + rank]).append("\u3011").toString();
      drawer.drawString(target, text, 8, 223 + offsetY, 20);
   }

   /**
    * The item name in black, with its wrapped description below.
    */
   public static void drawItemName(Graphics target, int itemIndex) {
      DrawHelper.setColor(target, 0x000000);
      drawer.drawString(target, itemNames[itemIndex], 18, 184 + offsetY, 20);

      drawTextBlock(target, itemDescriptions[itemIndex], 18, 204);
   }

   /**
    * x is 14, or 34 for the rows at y 133 and y 114.
    */
   public static void drawTextCenter(Graphics g, String text, int y) {
      int x = 14;
      if (y == 133 || y == 114) {
         x = 34;
      }

      drawTextLines(g, text, x, y, 20);
   }

   public static void drawTextBlock(Graphics g, String text, int x, int y) {
      drawTextLines(g, text, x, y, 20);
   }

   /**
    * Expands tokens, then splits the text. Lines are 16 pixels apart, the first 4 pixels above y.
    */
   public static void drawTextLines(Graphics g, String text, int x, int y, int anchor) {
      String[] lines = wrapLines(text);
      DrawHelper.setColor(g, 0);

      for (int i = 0; i < lines.length; ++i) {
         drawer.drawString(g, lines[i], x, y - 4 + i * 16, anchor);
      }
   }

   /**
    * The bar grows upward by 14 pixels per line: two lines give a bar from y 194, 46 high, with
    * text from y 204. Lines are counted on the unexpanded text.
    */
   public static void drawPanelBottom(Graphics g, String text) {
      int extra = lineCount(text) * 14;
      drawLabelBar(g, 0, 222 - extra, 240, 18 + extra);
      drawTextCenter(g, text, 232 - extra);
   }

   /**
    * Values are capped at 300 and printed right-aligned in three 8-pixel digit cells starting at x
    * - 8, skipping leading blanks; 42 fills the cells at x and x + 8.
    */
   public static void drawNumber(Graphics g, int x, int y, int value) {
      if (value > 300) {
         value = 300;
      }

      String digits = format("%3d", value);

      for (int i = 0; i < 3; ++i) {
         if (!digits.startsWith(" ", i)) {
            int srcX = Integer.parseInt(digits.substring(i, i + 1)) * 8;
            drawer.drawImageInRegion(g, mainImages[4], x - 8 + i * 8, y, srcX, 20, 8, 8, 20);
         }
      }
   }

   /**
    * A fixed label, then the amount right-aligned in nine characters at x + 36.
    */
   public static void drawMoney(Graphics g, int x, int y, int amount) {
      DrawHelper.setColor(g, 16777024);
      drawer.drawString(g, "\u91d1\u5e63", x, y - 3 + offsetY, 20);
      DrawHelper.setColor(g, 16777215);
      drawer.drawString(g, format("%9d", amount), x + 36, y - 3 + offsetY, 20);
   }

   /**
    * Scrolls the 40-pixel tile pattern by 0..39 pixels, and bit 11 of frameCount reverses the
    * direction every 2048 frames. The extra column at x 240 covers the gap the shift leaves.
    */
   public static void paintBackground(Graphics target) {
      int offset = context.frameCount % 40;
      if ((context.frameCount & 0x800) != 0) {
         offset = 39 - offset;
      }

      for (int x = 0; x <= 240; x += 40) {
         for (int y = 0; y < 240; y += 40) {
            DrawHelper.drawImage(target, bgTile, x - offset, y, 20);
         }
      }
   }

   /**
    * Uses the same 8-pixel frame pieces from sheet 1 as drawItem, drawn as edges, centre fill,
    * then corners. Nothing is drawn until sheet 1 is loaded.
    */
   public static void drawBorder(Graphics target, int x, int y, int width, int height) {
      if (mainImages[1] == null) {
         return;
      }
      for (int i = 8; i < width - 8; i += 8) {
         drawer.drawImageInRegion(target, mainImages[1], x + i, y, 8, 0, 8, 8, 20);
         drawer.drawImageInRegion(target, mainImages[1], x + i, y + height - 8, 8, 16, 8, 8, 20);
      }
      for (int i = 8; i < height - 8; i += 8) {
         drawer.drawImageInRegion(target, mainImages[1], x, y + i, 0, 8, 8, 8, 20);
         drawer.drawImageInRegion(target, mainImages[1], x + width - 8, y + i, 16, 8, 8, 8, 20);
      }
      for (int i = 8; i < height - 8; i += 8) {
         for (int j = 8; j < width - 8; j += 8) {
            drawer.drawImageInRegion(target, mainImages[1], x + j, y + i, 8, 8, 8, 8, 20);
         }
      }
      drawer.drawImageInRegion(target, mainImages[1], x, y, 0, 0, 8, 8, 20);
      drawer.drawImageInRegion(target, mainImages[1], x + width - 8, y, 16, 0, 8, 8, 20);
      drawer.drawImageInRegion(target, mainImages[1], x, y + height - 8, 0, 16, 8, 8, 20);
      drawer.drawImageInRegion(target, mainImages[1], x + width - 8, y + height - 8, 16, 16, 8, 8, 20);
   }

   /**
    * Icon n is the 20 x 20 cell at SLOT_ICON_XY[2n], SLOT_ICON_XY[2n + 1] of sheet 2.
    */
   public static void drawSlot(Graphics g, int x, int y, int icon) {
      if (mainImages[2] != null) {
         int srcX = SLOT_ICON_XY[icon * 2 + 0];
         int srcY = SLOT_ICON_XY[icon * 2 + 1];
         drawer.drawImageInRegion(g, mainImages[2], x, y, srcX, srcY, 20, 20, 20);
      }
   }

   /**
    * For items 240 and up. Height class 0 or 1 uses one 32 x 24 row per item in the small sheet.
    * Larger items use the large sheet, three per column with columns 64 apart, counted from item
    * 249, so item 253 gives source (64, 32).
    */
   public static void drawTileImage(Graphics target, Image smallSheet, Image largeSheet, int x, int y, int value) {
      if (itemTable[value][1] <= 1) {
         int srcY = (value - 240) * 24;
         drawer.drawImageInRegion(target, smallSheet, x, y + 4, 0, srcY, 32, 24, 20);
      } else {
         int id = value - 240 - 9;
         int srcX = id / 3 * 64;
         int srcY = id % 3 * 32;
         drawer.drawImageInRegion(target, largeSheet, x, y, srcX, srcY, 32, 32, 20);
      }
   }

   /**
    * One entry of an item, with never seen (-1) counted as 0.
    */
   public static int getScore(int item, int index) {
      byte state;
      if ((state = itemStates[currentSlot][item][index]) < 0) {
         state = 0;
      }

      return state;
   }

   /**
    * Sum of entries 0..2. A zero total becomes -1 only when all three are never seen: (-1, 0, -1)
    * gives 0 and (-1, -1, -1) gives -1.
    */
   public static int getTrend(int item) {
      int total = 0;

      for (int i = 0; i <= 2; ++i) {
         total += getScore(item, i);
      }

      if (total == 0) {
         total = -1;

         for (int i = 0; i <= 2; ++i) {
            if (itemStates[currentSlot][item][i] >= 0) {
               total = 0;
            }
         }
      }

      return total;
   }

   /**
    * WEATHER_WEIGHTS holds four percentage weights per season, and the first variant whose running
    * total exceeds the roll wins. Weights 50, 30, 20, 0 with roll 65 give variant 1. If the
    * weights total less than 100, high rolls fall back to 0.
    */
   public static int randomVariant(int day) {
      int season = seasonOf(day);
      int roll = randomInt(100);
      int sum = 0;

      for (int i = 0; i < 4; ++i) {
         sum += WEATHER_WEIGHTS[season * 4 + i];
         if (roll < sum) {
            return i;
         }
      }

      return 0;
   }

   /**
    * Seasons last 20 days and repeat every 80, so day 85 is in season 0.
    */
   public static int seasonOf(int day) {
      return day / 20 % 4;
   }

   /**
    * A negative stored value counts as 0, and the result is kept in 0..100. The sum is cast to
    * byte first, so it wraps above 127: 100 + 30 becomes -126 and ends as 0.
    */
   public static byte addClamped(byte value, int delta) {
      if (value < 0) {
         value = 0;
      }

      byte result;
      if ((result = (byte) (value + delta)) < 0) {
         result = 0;
      }

      if (result > 100) {
         result = 100;
      }

      return result;
   }

   /**
    * Changes the item's stock entry, clamped to 0..100.
    */
   public static void addStock(int item, int delta) {
      itemStates[currentSlot][item][3] = addClamped(itemStates[currentSlot][item][3], delta);
   }

   /**
    * Takes one from entry 0 if it is positive, otherwise from entry 1 if positive, otherwise from
    * entry 2: (0, 3, 5) becomes (0, 2, 5). A negative item does nothing, and a never-seen entry 2
    * ends at 0.
    */
   public static void consumeItem(int item) {
      if (item >= 0) {
         int index = 2;
         if (itemStates[currentSlot][item][1] > 0) {
            index = 1;
         }

         if (itemStates[currentSlot][item][0] > 0) {
            index = 0;
         }

         itemStates[currentSlot][item][index] = addClamped(itemStates[currentSlot][item][index], -1);
      }
   }

   /**
    * Keeps stats[3] in 0..40 and stats[7] in 0..100; the sprite and HUD arithmetic depends on
    * these ranges.
    */
   public static void clampStats() {
      byte[] current = stats[currentSlot];
      if (current[3] < 0) {
         current[3] = 0;
      }

      if (current[3] > 40) {
         current[3] = 40;
      }

      if (current[7] < 0) {
         current[7] = 0;
      }

      if (current[7] > 100) {
         current[7] = 100;
      }
   }

   /**
    * Returns 1..8: the first LOVE_LEVELS threshold at or above stats[7].
    */
   public static int getLoveLevel() {
      for (int i = 0; i < 8; ++i) {
         if (stats[currentSlot][7] <= LOVE_LEVELS[i]) {
            return i + 1;
         }
      }

      return 8;
   }

   /**
    * Adds 128 to negative values, so -1 gives 127; a -1 exclusion in randomItem therefore never
    * matches an item below 105.
    */
   public static int unsignedByte(int value) {
      if (value < 0) {
         value += 128;
      }

      return value;
   }

   /**
    * The first item with the strictly largest count, or -1 when no count is above 0.
    */
   public static int findMaxItem() {
      int best = -1;
      short max = 0;

      for (int i = 0; i < 270; ++i) {
         if (max < itemCounts[currentSlot][i]) {
            max = itemCounts[currentSlot][i];
            best = i;
         }
      }

      return best;
   }

   /**
    * 1 plus the index of the first threshold at or above points, or 15 when points exceed all 14
    * thresholds.
    */
   public static int getRank(int points) {
      int rank = 15;

      for (int i = 0; i < 14; ++i) {
         if (points <= SCORE_THRESHOLDS[i]) {
            rank = i + 1;
            break;
         }
      }

      return rank;
   }

   /**
    * Counts the cells of the current slot whose type is not 0.
    */
   public static int countPlaced() {
      int count = 0;

      for (int cellY = 0; cellY < 6; ++cellY) {
         for (int cellX = 0; cellX < 6; ++cellX) {
            if (cellTypeOf(cellX, cellY) > 0) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * True when the first type has a right path and the second a left path.
    */
   public static boolean canTransfer(int from, int to) {
      if ((CELL_PATHS[from] & 1) != 0 && (CELL_PATHS[to] & 4) != 0) {
         return true;
      }
      return false;
   }

   /**
    * For an empty cell, checks each exit of the given type in the order right, down, left, up. It
    * returns true as soon as a neighbour has the opposite exit, and a cell already in use gives
    * false. A type with exit bit 2 checks the cell below for bit 8.
    */
   public static boolean hasAdjacentPath(int cellX, int cellY, int type) {
      if (cellTypeOf(cellX, cellY) == 0) {
         int exits = CELL_EXITS[type];

         for (int dir = 0; dir < 4; ++dir) {
            if ((exits & 1) != 0) {
               switch (dir) {
               case 0:
                  if ((getExitFlags(cellX + 1, cellY) & 4) != 0) {
                     return true;
                  }
                  break;
               case 1:
                  if ((getExitFlags(cellX, cellY + 1) & 8) != 0) {
                     return true;
                  }
                  break;
               case 2:
                  if ((getExitFlags(cellX - 1, cellY) & 1) != 0) {
                     return true;
                  }
                  break;
               case 3:
                  if ((getExitFlags(cellX, cellY - 1) & 2) != 0) {
                     return true;
                  }
                  break;
               default:
                  break;
               }
            }

            exits >>= 1;
         }
      }

      return false;
   }

   /**
    * Counts kind-2 items still present (amount not 63) on all placed cells.
    */
   public static int countNyaItems() {
      int count = 0;

      for (int cellY = 0; cellY < 6; ++cellY) {
         for (int cellX = 0; cellX < 6; ++cellX) {
            if (cellTypeOf(cellX, cellY) > 0) {
               int base = cellX * 180 + cellY * 180 * 6;

               for (int i = 0; i < 180; ++i) {
                  int item;
                  if ((item = getCellItem(base + i)) != 511 && itemTable[item][0] == 2 && getCellAmount(base + i) != 63) {
                     ++count;
                  }
               }
            }
         }
      }

      return count;
   }

   // Packs the village level (low 16 bits), the special title (bits 16-23) and the largest category (bits 24+).
   public static int computeScore() {
      int placed = countPlaced();
      int pets = 0;
      int nyaCount = 0;
      int animals = 0;
      int farm = 0;
      int nyaValue = 0;
      int water = 0;

      for (int cellY = 0; cellY < 6; ++cellY) {
         for (int cellX = 0; cellX < 6; ++cellX) {
            if (cellTypeOf(cellX, cellY) > 0) {
               int base = cellX * 180 + cellY * 180 * 6;

               for (int i = 0; i < 180; ++i) {
                  if (getCellTerrain(base + i) == 9) {
                     ++water;
                  }

                  int item;
                  if ((item = getCellItem(base + i)) != 511) {
                     short kind = itemTable[item][0];
                     int size = itemTable[item][2] * itemTable[item][1];
                     // Kinds 3 and 5 count while their state is not 31, other kinds while amount
                     // is not 63; the size is column 2 times column 1.
                     if (kind != 3 && kind != 5) {
                        if (getCellAmount(base + i) != 63) {
                           switch (kind) {
                           case 0:
                           case 1:
                              farm += size;
                              break;
                           case 2:
                              nyaValue += size;
                              ++nyaCount;
                              break;
                           default:
                              break;
                           }
                        }
                     } else if (getCellState(base + i) != 31) {
                        switch (kind) {
                        case 3:
                           animals += size;
                           break;
                        case 5:
                           pets += size;
                           break;
                        default:
                           break;
                        }
                     }
                  }
               }
            }
         }
      }

      int level = 9;

      // level is the number of PLACED_THRESHOLDS the placed-cell count has reached, 0..9.
      for (int i = 0; i < 9; ++i) {
         if (placed < PLACED_THRESHOLDS[i]) {
            level = i;
            break;
         }
      }

      // Sets entry 1 of items 255 through 255 + level, so level 0 marks item 255 only.
      for (int i = 0; i < level + 1; ++i) {
         itemStates[currentSlot][255 + i][1] = 1;
      }

      // Each later threshold replaces the title, so the last one met wins: water over farm, farm
      // over animals, animals over the kind-2 count, and that over pets. specialMask keeps all of
      // them.
      int special = 0;
      int specialMask = 0;
      if (pets >= 20) {
         special = 65536;
         specialMask = 1;
      }

      if (nyaCount >= 120) {
         special = 131072;
         specialMask |= 2;
      }

      if (animals >= 400) {
         special = 196608;
         specialMask |= 4;
      }

      if (farm >= 500) {
         special = 262144;
         specialMask |= 8;
      }

      if (water >= 1500) {
         special = 327680;
         specialMask |= 16;
      }

      int result = level + special;

      // Items 265..269 mark each title reached.
      for (int i = 0; i < 5; ++i) {
         if ((specialMask & 1 << i) != 0) {
            itemStates[currentSlot][265 + i][1] = 1;
         }
      }

      // The largest category, where ties keep the earlier one: farm 0, animals 1, kind-2 value 2,
      // water 3.
      int best = farm;
      int bestKind = 0;
      if (best < animals) {
         best = animals;
         bestKind = 1;
      }

      if (best < nyaValue) {
         best = nyaValue;
         bestKind = 2;
      }

      if (best < water) {
         bestKind = 3;
      }

      return result + (bestKind << 24);
   }

   public static int sumByType(int type) {
      int sum = 0;

      for (int i = 0; i < 270; ++i) {
         if (itemTable[i][0] == type) {
            sum += itemCounts[currentSlot][i];
         }
      }

      return sum;
   }

   /**
    * Counts owned kind-2 tiles with an amount of 1..62 on placed cells.
    */
   public static int countWater() {
      int count = 0;

      for (int cellY = 0; cellY < 6; ++cellY) {
         for (int cellX = 0; cellX < 6; ++cellX) {
            if (cellTypeOf(cellX, cellY) > 0) {
               int base = cellX * 180 + cellY * 180 * 6;

               for (int i = 0; i < 180; ++i) {
                  int cell;
                  int item;
                  if ((item = getCellItem(cell = base + i)) != 511 && itemTable[item][0] == 2 && getCellAmount(cell) != 63 && isCellOwned(cell) && getCellAmount(cell) > 0) {
                     ++count;
                  }
               }
            }
         }
      }

      return count;
   }

   /**
    * Refreshes maxItemIndex, raises stats[9] to the current rank (it never goes down) and stores
    * the low 24 bits of computeScore. For slot 0 it also rewrites history record 0.
    */
   public static void updateLevels() {
      maxItemIndex = findMaxItem();
      int rank = getRank(exp[currentSlot]);
      if (stats[currentSlot][9] < rank) {
         stats[currentSlot][9] = (byte) rank;
      }

      score = computeScore() & 16777215;
      if (currentSlot == 0) {
         saveSlotStats(0);
      }
   }

   /**
    * bonus moves the largest-kind bits 24-25 down to bits 6-7 and adds 16 for each of the level
    * thresholds 4 and 7. Example: kind 2, level 7 and stats[3] 20 give 128 + 32 + 2 = 162 in
    * slotStats[10]. slotStats[0] holds stats[0] in its low half and hat item stats[1] + 255 in its high.
    */
   public static void saveSlotStats(int index) {
      int packed = computeScore();
      int bonus = packed >> 18 & 192;
      int level = (packed & 65535) + 1;
      if (level >= 4) {
         bonus += 16;
      }

      if (level >= 7) {
         bonus += 16;
      }

      slotStats[index][0] = stats[currentSlot][0];
      slotStats[index][0] += stats[currentSlot][1] + 255 << 16;
      slotStats[index][1] = maxItemIndex;
      slotStats[index][2] = exp[currentSlot];
      slotStats[index][3] = score;
      slotStats[index][4] = countWater();
      slotStats[index][5] = countPlaced();
      slotStats[index][6] = sumByType(0) + sumByType(1);
      slotStats[index][7] = sumByType(4);
      slotStats[index][8] = countNyaItems();
      slotStats[index][9] = slotMoney[currentSlot];
      slotStats[index][10] = 4 - stats[currentSlot][3] / 10 + bonus;

      // Snapshot of the current slot's cells for the record.
      for (int i = 0; i < 36; ++i) {
         savedCells[index][i] = cellBytes[currentSlot][i];
      }
   }

   /**
    * CELL_PATHS of the cell's type, or 0 outside the grid.
    */
   public static int getWallFlags(int cellX, int cellY) {
      if (cellX >= 0 && cellX < 6 && cellY >= 0 && cellY < 6) {
         return CELL_PATHS[cellTypeOf(cellX, cellY)];
      }

      return 0;
   }

   /**
    * CELL_EXITS of the cell's type, or 0 outside the grid, so edge cells never connect outward.
    */
   public static int getExitFlags(int cellX, int cellY) {
      if (cellX >= 0 && cellX < 6 && cellY >= 0 && cellY < 6) {
         return CELL_EXITS[cellTypeOf(cellX, cellY)];
      }

      return 0;
   }

   /**
    * The first cell in row order with type 13 or 14; mapX and mapY stay unchanged when there is
    * none.
    */
   public static void findPlayerStart() {
      for (int i = 0; i < 36; ++i) {
         if (getCellValue(i) == 13 || getCellValue(i) == 14) {
            mapX = i % 6;
            mapY = i / 6;
            return;
         }
      }
   }

   /**
    * The weights are every third byte of PERSONALITY_LIKES starting at 2. 0 is the fallback when
    * they total no more than the roll.
    */
   public static byte randomPersonality() {
      int sum = 0;
      int roll = randomInt(100);

      for (int i = 0; i < 7; ++i) {
         sum += PERSONALITY_LIKES[i * 3 + 2];
         if (roll < sum) {
            return (byte) i;
         }
      }

      return 0;
   }

   /**
    * Picks uniformly among items 0..104 whose level is at most maxLevel, excluding the two given
    * ids. At least one item must qualify: with count 0, randomInt's modulo by zero throws
    * ArithmeticException.
    */
   public static byte randomItem(int maxLevel, int exclude1, int exclude2) {
      byte[] candidates = new byte[270];
      int count = 0;
      int skip1 = unsignedByte(exclude1);
      int skip2 = unsignedByte(exclude2);

      for (int i = 0; i < 105; ++i) {
         if (itemTable[i][3] <= maxLevel && i != skip1 && i != skip2) {
            candidates[count] = (byte) i;
            ++count;
         }
      }

      return candidates[randomInt(count)];
   }

   /**
    * Slot 0 ends after stats[8] reaches 3 (see updateLove). Slot 1 ends on the last day allowed by
    * DAY_LIMITS[levelIndex].
    */
   public static boolean isFinalStage() {
      if (currentSlot == 0) {
         if (stats[currentSlot][8] >= 3) {
            return true;
         }
         return false;
      }

      if (days[currentSlot] >= DAY_LIMITS[levelIndex] - 1) {
         return true;
      }

      return false;
   }

   /**
    * Counts consecutive calls with love at or below the first threshold, up to 3; a higher value
    * resets the count. isFinalStage ends slot 0 once it reaches 3.
    */
   public static void updateLove() {
      if (stats[currentSlot][7] <= LOVE_LEVELS[0]) {
         ++stats[currentSlot][8];
         if (stats[currentSlot][8] > 3) {
            stats[currentSlot][8] = 3;
         }
      } else {
         stats[currentSlot][8] = 0;
      }

   }

   /**
    * Needs all of the low 61 bits of bookMask set (2305843009213693951 is 2^61 - 1) and every
    * item seen in entries 0..2 of either slot. Slot 1 and a game already finished always give
    * false.
    */
   public static boolean canFinish() {
      if (currentSlot == 0 && !allFinished) {
         if (bookMask != 2305843009213693951L) {
            return false;
         }

         for (int i = 0; i < 270; ++i) {
            boolean seen = false;

            for (int j = 0; j <= 2; ++j) {
               if (itemStates[0][i][j] >= 0) {
                  seen = true;
               }

               if (itemStates[1][i][j] >= 0) {
                  seen = true;
               }
            }

            if (!seen) {
               return false;
            }
         }

         return true;
      }

      return false;
   }

   /**
    * Item 19 is bit 3 of byte 2.
    */
   public static boolean isCollected(int item) {
      if ((collectFlags[item / 8] & 1 << item % 8) != 0) {
         return true;
      }
      return false;
   }

   /**
    * Ignored in slot 0.
    */
   public static void markCollected(int item) {
      if (currentSlot == 1) {
         collectFlags[item / 8] |= 1 << item % 8;
      }
   }

   /**
    * Goal check for slot 1. It stores what is still missing in choiceValues[1] and choiceValues[2]
    * for the number tokens, clamped at 0, and succeeds when both are 0. Level 3 answers from the
    * rank directly, and levels above 4 keep whatever choiceValues[1] held before.
    */
   public static boolean checkGoal() {
      if (currentSlot == 0) {
         return false;
      }

      choiceValues[2] = 0;
      int remaining;
      switch (levelIndex) {
      case 0:
         remaining = 30;

         // 30 of items 0..104 must be collected.
         for (int i = 0; i < 105; ++i) {
            if (isCollected(i)) {
               --remaining;
            }
         }

         choiceValues[1] = remaining;
         break;
      case 1:
         choiceValues[1] = 30 - countWater();
         break;
      case 2:
         // Two quotas: 15 of items 165..194 and 20 of items 195..239.
         remaining = 15;

         for (int i = 165; i < 195; ++i) {
            if (isCollected(i)) {
               --remaining;
            }
         }

         choiceValues[1] = remaining;
         remaining = 20;

         for (int i = 195; i < 240; ++i) {
            if (isCollected(i)) {
               --remaining;
            }
         }

         choiceValues[2] = remaining;
         break;
      case 3:
         if (getRank(exp[currentSlot]) >= 8) {
            return true;
         }
         return false;
      case 4:
         // 10 collected items of level 8 or more.
         remaining = 10;

         for (int i = 0; i < 255; ++i) {
            if (itemTable[i][3] >= 8 && isCollected(i)) {
               --remaining;
            }
         }

         choiceValues[1] = remaining;
         break;
      default:
         break;
      }

      if (choiceValues[1] < 0) {
         choiceValues[1] = 0;
      }

      if (choiceValues[2] < 0) {
         choiceValues[2] = 0;
      }

      if (choiceValues[1] <= 0 && choiceValues[2] <= 0) {
         return true;
      }
      return false;
   }

   public static String[] wrapLines(String text) {
      return splitLines(expandTokens(text));
   }

   /**
    * Counts lines on the raw text, without expanding tokens.
    */
   public static int lineCount(String text) {
      String[] lines = splitLines(text);
      return lines.length;
   }

   /**
    * Breaks at real newlines and at the two-character escape backslash-n, with room for at most 20
    * lines. A trailing empty line is dropped, so "a\\nb\\n" gives a and b, while empty text gives
    * one empty line.
    */
   public static String[] splitLines(String text) {
      String[] lines = new String[20];
      int line = 0;
      lines[0] = "";

      for (int i = 0; i < text.length(); ++i) {
         String rest = text.substring(i);
         if (rest.startsWith("\n")) {
            ++line;
            lines[line] = "";
         } else if (rest.startsWith("\\n")) {
            ++line;
            lines[line] = "";
            ++i;
         } else {
            lines[line] = new StringBuffer().append(lines[line]).append(rest.substring(0, 1)).toString();
         }
      }

      if (lines[line].length() == 0 && line > 0) {
         --line;
      }

      String[] result = new String[line + 1];

      for (int i = 0; i < line + 1; ++i) {
         result[i] = lines[i];
      }

      return result;
   }

   // Replaces label, random text and number tokens; "&NN" sets lastResult instead of producing text.
   public static String expandTokens(String text) {
      String result = "";
      lastResult = -1;

      for (int i = 0; i < text.length(); ++i) {
         String rest = text.substring(i);
         if (rest.startsWith("&")) {
            // Exactly two digits follow the ampersand, and the loop's own step then moves past the
            // last digit.
            lastResult = Integer.parseInt(rest.substring(1, 3));
            i += 2;
         } else {
            // Label tokens are tried first, then group tokens, then number tokens.
            int token = findLabelToken(rest);
            if (token >= 0) {
               result = new StringBuffer().append(result).append(labels[token]).toString();
               // Every label, group and number token is taken to be two characters long: ++i skips
               // one more character after the loop step.
               ++i;
            } else {
               token = findGroupToken(rest);
               if (token >= 0) {
                  // Token groups sit back to back in newsTexts. With GROUP_SIZES starting 15, 30,
                  // token 1 picks one of entries 15..44.
                  int pick = randomInt(GROUP_SIZES[token]);

                  for (int j = 0; j < token; ++j) {
                     pick += GROUP_SIZES[j];
                  }

                  result = new StringBuffer().append(result).append(newsTexts[pick]).toString();
                  ++i;
               } else {
                  token = findNumberToken(rest);
                  if (token >= 0) {
                     // Token 0 prints ASCII digits and the others print full-width digits.
                     if (token == 0) {
                        result = new StringBuffer().append(result).append(choiceValues[token]).toString();
                     } else {
                        result = new StringBuffer().append(result).append(toFullWidthDigits(String.valueOf(choiceValues[token]))).toString();
                     }

                     ++i;
                  } else {
                     result = new StringBuffer().append(result).append(rest.substring(0, 1)).toString();
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * The first match in table order wins, so a token that is a prefix of a later one hides it.
    */
   private static int findLabelToken(String text) {
      for (int i = 0; i < 21; ++i) {
         if (text.startsWith(LABEL_TOKENS[i])) {
            return i;
         }
      }

      return -1;
   }

   private static int findGroupToken(String text) {
      for (int i = 0; i < 6; ++i) {
         if (text.startsWith(GROUP_TOKENS[i])) {
            return i;
         }
      }

      return -1;
   }

   private static int findNumberToken(String text) {
      for (int i = 0; i < 4; ++i) {
         if (text.startsWith(NUMBER_TOKENS[i])) {
            return i;
         }
      }

      return -1;
   }

   /**
    * The first line after token expansion.
    */
   public static String firstLine(String text) {
      String[] lines = wrapLines(text);
      return lines[0];
   }

   public static void setMpVarCurrent() {
      setMpVarSon(stats[currentSlot][0]);
   }

   /**
    * Fills the labels for a character index. Label 1 gets the name, and label 12 one of two gender
    * words by the bit index in 0x2d1. Labels 3..11 come from charNames in blocks of 10, so index 2
    * gives label 5 charNames[22].
    */
   public static void setMpVarSon(int index) {
      labels[1] = nameTable[index];
      labels[12] = (0x2d1 & 1 << index) == 0 ? "\u7537" : "\u5973";

      for (int i = 3; i <= 11; ++i) {
         labels[i] = charNames[(i - 3) * 10 + index];
      }
   }

   /**
    * Hero labels: the name goes in labels 2 and 19, and the gender word comes from heroData byte
    * 2. Labels 3..11 come from charNamesWide in blocks of 20 by the 1-based group, so group 3
    * gives label 4 charNamesWide[22].
    */
   public static void setMpVarNo(int index) {
      labels[2] = heroNames[index];
      labels[19] = heroNames[index];
      labels[12] = heroData[index][2] == 0 ? "\u7537" : "\u5973";
      int group = heroData[index][1] - 1;

      for (int i = 3; i <= 11; ++i) {
         labels[i] = charNamesWide[(i - 3) * 20 + group];
      }
   }

   /**
    * Moves '0'..'9' to U+FF10..U+FF19 by adding 65248; other characters stay as they are.
    */
   public static String toFullWidthDigits(String text) {
      StringBuffer buffer = new StringBuffer(text);

      for (int i = 0; i < text.length(); ++i) {
         char ch;
         if ((ch = text.charAt(i)) >= '0' && ch <= '9') {
            buffer.setCharAt(i, (char) (ch - 48 + 65296));
         }
      }

      return buffer.toString();
   }

   // Minimal printf: supports "%d" with an optional '0' flag and a one-digit width, up to three arguments.
   public static String format(String pattern, int arg0, int arg1, int arg2) {
      // Every '%' needs a character after it. An unknown conversion prints nothing but still uses
      // up an argument. "%4d" of 7 gives three spaces then 7, and "%03d" gives 007.
      formatBuffer = "";
      int value = 0;
      int argIndex = 0;

      for (int i = 0; i < pattern.length(); ++i) {
         String ch = pattern.substring(i, i + 1);
         if (ch.equals("%")) {
            switch (argIndex) {
            case 0:
               value = arg0;
               break;
            case 1:
               value = arg1;
               break;
            case 2:
               value = arg2;
               break;
            default:
               break;
            }

            ++argIndex;
            boolean zeroPad = false;
            int width = 1;
            i++;
            String spec = pattern.substring(i, i + 1);
            if (spec.equals("0")) {
               zeroPad = true;
               i++;
               spec = pattern.substring(i, i + 1);
            }

            for (int digit = 1; digit < 10; ++digit) {
               if (spec.equals(String.valueOf(digit))) {
                  width = digit;
                  i++;
                  spec = pattern.substring(i, i + 1);
               }
            }

            if (spec.equals("d")) {
               String number = String.valueOf(value);
               int pad;
               // Values wider than the width are not cut.
               if ((pad = width - number.length()) > 0) {
                  for (int j = 0; j < pad; ++j) {
                     number = new StringBuffer().append(zeroPad ? "0" : " ").append(number).toString();
                  }
               }

               formatBuffer = new StringBuffer().append(formatBuffer).append(number).toString();
            }
         } else {
            formatBuffer = new StringBuffer().append(formatBuffer).append(ch).toString();
         }
      }

      return formatBuffer;
   }

   public static String format(String pattern, int arg0, int arg1) {
      return format(pattern, arg0, arg1, 0);
   }

   public static String format(String pattern, int arg0) {
      return format(pattern, arg0, 0, 0);
   }

   /**
    * Clears the sign bit so the remainder is 0..bound - 1; bound must be positive.
    */
   public static int randomInt(int bound) {
      return (random.nextInt() & 2147483647) % bound;
   }

   /**
    * Key bit 0x1000 moves back and 0x8000 forward, wrapping: with count 3, moving back from 0
    * gives 2.
    */
   public final void moveCursorVertical(int count) {
      if ((context.pressed & 0x1000) != 0) {
         cursor = (cursor + count - 1) % count;
      }

      if ((context.pressed & 0x8000) != 0) {
         cursor = (cursor + count + 1) % count;
      }
   }

   /**
    * Key bit 0x2000 moves back and 0x4000 forward, with the same wrap.
    */
   public final void moveCursorHorizontal(int count) {
      if ((context.pressed & 0x2000) != 0) {
         cursor = (cursor + count - 1) % count;
      }

      if ((context.pressed & 0x4000) != 0) {
         cursor = (cursor + count + 1) % count;
      }
   }

   /**
    * True on frames where key bit 0x10000 is pressed.
    */
   public static boolean textAdvanced() {
      if ((context.pressed & 0x10000) != 0) {
         return true;
      }
      return false;
   }

   /**
    * Format: a short count, count short sizes, then the blobs back to back. It also forgets the
    * current track, so the next playMidi plays even if the track is unchanged.
    */
   public static void loadPaletteTable(byte[] data) {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

      try {
         short count;
         int[] sizes = new int[count = in.readShort()];

         for (int i = 0; i < count; ++i) {
            sizes[i] = in.readShort();
         }

         paletteData = new byte[count][];

         for (int i = 0; i < count; ++i) {
            paletteData[i] = new byte[sizes[i]];
            in.read(paletteData[i], 0, sizes[i]);
         }
      } catch (Throwable e) {
      }

      currentMidi = -1;
   }

   /**
    * Plays only when the track differs from the last request. The request is recorded even with
    * music off, so turning music on does not start that track until a different one is asked for.
    */
   public static void playMidi(int track) {
      if (currentMidi == track) {
         return;
      }

      currentMidi = track;
      if (musicOn && track >= 0) {
         if (currentMidi > -1) {
            midiTracks[track].play(0);
         }
      }
   }

   public static int getCurrentMidi() {
      return currentMidi;
   }

   /**
    * Stops playback and forgets the track, so the same track can be started again.
    */
   public static void stopMidi() {
      MediaPlayer.stopCurrent();
      currentMidi = -1;
   }

   public static void setMusicOn(int value) {
      musicOn = value > 0;
   }

   /**
    * Faces 0 and 1 are 12-pixel-wide glyphs and face 2 is the 16-pixel cap; other values draw
    * nothing.
    */
   public static void drawFace(Graphics g, int face, int x, int y) {
      y += 2;
      if (face < 2) {
         drawer.drawImageInRegion(g, mainImages[4], x, y, 112 + face * 12, 16, 12, 16, 20);
      } else if (face == 2) {
         drawer.drawImageInRegion(g, mainImages[4], x, y, 208, 16, 16, 16, 20);
      }
   }

   /**
    * Star kinds are 16 pixels apart along the top row of sheet 4.
    */
   public static void drawStar(Graphics g, int kind, int x, int y) {
      drawer.drawImageInRegion(g, mainImages[4], x, y, 80 + kind * 16, 0, 16, 16, 20);
   }

   /**
    * Height 0 suits styles 0..2; styles 3 and 4 draw nothing at height 0.
    */
   public static void drawFrame(Graphics g, int style, int x, int y, int width) {
      drawPanel(g, style, x, y, width, 0);
   }

   /**
    * Styles 0..2 draw a 16-pixel bar from row style * 16 of sheet 1: the left end from x 48,
    * middle pieces from x 56, and a last piece of up to 24 pixels ending at source x 80. Width 50
    * gives pieces of 16 (from 48), 16 (from 56) and 18 (from 62). Styles 3 and 4 tile 8-pixel
    * pieces, style 4 from 24 pixels further right, and higher styles draw nothing.
    */
   public static void drawPanel(Graphics g, int style, int x, int y, int width, int height) {
      if (style < 3) {
         int pos = 0;
         while (pos < width) {
            int srcX = 56;
            int w = 16;
            if (pos == 0) {
               srcX = 48;
            }

            if (width - pos <= 24) {
               w = width - pos;
               srcX = 80 - w;
            }

            drawer.drawImageInRegion(g, mainImages[1], x + pos, y, srcX, style * 16, w, 16, 20);
            pos += w;
         }
         return;
      }

      if (style < 5) {
         for (int col = 0; col < width; col += 8) {
            int srcX = 8;
            if (col == 0) {
               srcX = 0;
            }

            if (width - col <= 8) {
               srcX = 16;
            }

            if (style == 4) {
               srcX += 24;
            }

            for (int row = 0; row < height; row += 8) {
               int srcY = 8;
               if (row == 0) {
                  srcY = 0;
               }

               if (height - row <= 8) {
                  srcY = 16;
               }

               drawer.drawImageInRegion(g, mainImages[1], x + col, y + row, srcX, srcY, 8, 8, 20);
            }
         }
      }
   }

   /**
    * Mode 0 draws plain strings in the normal colour, with the selected one in the focus colour.
    * Other modes use drawButton with mode 2 for the selected item and mode 1 for the rest.
    */
   public static void drawOptionList(Graphics target, String[] items, int x, int y, int gap, int align, int normalColor, int focusColor, int selectedIndex, int mode) {
      if (mode == 0) {
         for (int i = 0; i < items.length; i++) {
            DrawHelper.setColor(target, normalColor);
            if (i == selectedIndex) {
               DrawHelper.setColor(target, focusColor);
            }
            drawer.drawString(target, items[i], x, y + i * gap, align);
         }
         return;
      }
      for (int i = 0; i < items.length; i++) {
         int state = i == selectedIndex ? 2 : 1;
         drawButton(target, items[i], x, y + i * gap, align, state, normalColor);
      }
   }

   /**
    * Page groups: 0 loads sheet 0, 1 sheets 2 and 3, 2 sheets 4..7, 3 sheet 1, and 4 pages 8
    * through 22; other values do nothing.
    */
   public static void loadStageImages(int page) {
      switch (page) {
      case 0:
         loadPage(0);
         return;
      case 1:
         loadPage(2);
         loadPage(3);
         return;
      case 2:
         for (int i = 4; i < 8; i++) {
            loadPage(i);
         }
         return;
      case 3:
         loadPage(1);
         return;
      case 4:
         for (int i = 8; i < itemImages.length; i++) {
            loadPage(i);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Pages below 8 load into itemImages using the name in textTable[247 + page]. Pages 8 and up
    * load main image 12 + page from file item(247 + page).img, so page 10 fills mainImages[22]
    * from item257.img. An image already present is kept.
    */
   public static void loadPage(int page) {
      Image[] images;
      int slot;
      String name;
      if (page < 8) {
         if (itemImages[page] != null) {
            return;
         }

         images = itemImages;
         slot = page;
         name = textTable[247 + page];
      } else {
         String fileName = new StringBuffer().append("item").append(247 + page).append(".img").toString();
         if (mainImages[12 + page] != null) {
            return;
         }

         images = mainImages;
         slot = 12 + page;
         name = fileName;
      }

      images[slot] = loadImage(name);
   }

   /**
    * Releases all item sheets; loadPage reloads them on demand.
    */
   public static void clearItemImages() {
      for (int i = 0; i < itemImages.length; ++i) {
         itemImages[i] = null;
      }
   }

   /**
    * True when any of entries 0..2 of the item is seen in either slot; items 270 and up give
    * false.
    */
   public static boolean hasItems(int item) {
      if (item < 270) {
         for (int i = 0; i <= 2; ++i) {
            if (itemStates[0][item][i] != -1) {
               return true;
            }

            if (itemStates[1][item][i] != -1) {
               return true;
            }
         }
      }

      return false;
   }

   public static void drawItemSlot(Graphics g, int item, int x, int y, int anchor) {
      if (hasItems(item)) {
         drawItemDetail(g, item, x, y, anchor);
         return;
      }

      // Unseen items show the placeholder cell (40, 80) of sheet 2.
      drawer.drawImageInRegion(g, mainImages[2], x, y, 40, 80, 20, 20, anchor);
   }

   /**
    * Maps item ranges to sheets. Items 0..104 (sheet 0) and 195..239 (sheet 1) use 16-pixel cells,
    * 15 per row. Items 105..146 use sheet 2 (32 pixels, 6 per row) and 147..164 sheet 3 (48
    * pixels, 4 per row). Items 165..190, 191..194, 240..248 and 249..254 use sheets 4 to 7, with
    * two frames 32 pixels apart that toggle every 10 frames. Item 120 gives sheet 2 at (96, 64),
    * and items 255 and up draw nothing.
    */
   private static void drawItemDetail(Graphics target, int value, int x, int y, int anchor) {
      int srcX = 0;
      int srcY;
      int srcW = 16;
      int srcH = 16;
      int sheet = 0;
      int itemIndex = value;
      if (itemIndex < 105) {
         srcY = itemIndex / 15 * 16;
         srcX = itemIndex % 15 * 16;
      } else if (itemIndex < 165) {
         itemIndex -= 105;
         if (itemIndex < 42) {
            srcW = 32;
            srcH = 32;
            srcY = itemIndex / 6 * 32;
            srcX = itemIndex % 6 * 32;
            sheet = 2;
         } else {
            itemIndex -= 42;
            srcW = 48;
            srcH = 48;
            srcY = itemIndex / 4 * 48;
            srcX = itemIndex % 4 * 48;
            sheet = 3;
         }
      } else if (itemIndex < 195) {
         itemIndex -= 165;
         if (itemIndex < 26) {
            srcW = 32;
            srcH = 24;
            // Sheet 4 runs column-first: nine 24-pixel rows in each 64-pixel column.
            srcX = itemIndex / 9 * 64;
            srcY = itemIndex % 9 * 24;
            sheet = 4;
            if ((context.frameCount / 10 & 1) == 0) {
               srcX += 32;
            }
         } else {
            itemIndex -= 26;
            srcH = 32;
            srcW = 32;
            srcX = itemIndex / 2 * 64;
            srcY = itemIndex % 2 * 32;
            sheet = 5;
            if ((context.frameCount / 10 & 1) == 0) {
               srcX += 32;
            }
         }
      } else if (itemIndex < 240) {
         itemIndex -= 195;
         srcY = itemIndex / 15 * 16;
         srcX = itemIndex % 15 * 16;
         sheet = 1;
      } else {
         if (itemIndex >= 255) {
            return;
         }

         itemIndex -= 240;
         if (itemIndex < 9) {
            srcW = 32;
            srcH = 24;
            srcY = itemIndex * 24;
            sheet = 6;
            if ((context.frameCount / 10 & 1) == 0) {
               srcX += 32;
            }
         } else {
            itemIndex -= 9;
            srcH = 32;
            srcW = 32;
            srcX = itemIndex / 3 * 64;
            srcY = itemIndex % 3 * 32;
            sheet = 7;
            if ((context.frameCount / 10 & 1) == 0) {
               srcX += 32;
            }
         }
      }

      drawer.drawImageInRegion(target, itemImages[sheet], x, y, srcX, srcY, srcW, srcH, anchor);
   }

   /**
    * Draws layout 14 with all of its first 64 entries and entries 64..66 always; entry 69 + i is
    * added when bit i of found is set. Each of the 15 unfound slots then gets a placeholder in a
    * 5-column grid.
    */
   public static void drawCollection(Graphics g, long found) {
      drawItemsWide(g, imageIds[14], -1L, 7L | found << 5);

      for (int i = 0; i < 15; ++i) {
         if ((found & 1 << i) == 0L) {
            drawSlot(g, 22 + i % 5 * 44, 42 + i / 5 * 48, 3);
         }
      }
   }

   /**
    * Shows a hero sheet. The background is terrain 8 tiles in a two-row band at y 96, moved up 16
    * pixels per unit of mode, with terrain 2 elsewhere. Mode 0 uses heroIndex directly. Other
    * modes read the hero, personality and item from the tile's record, which must exist, and pick
    * the NPC living there.
    */
   public static void drawDetail(Graphics target, int heroIndex, int tileIndex, int mode) {
      int plantIndex = 0;
      int itemIndex = 0;
      int npcIndex = 0;
      byte[] itemData = null;

      for (int x = 0; x < 240; x += 16) {
         for (int y = 0; y < 240; y += 16) {
            if (y >= 96 - mode * 16 && y <= 96 - mode * 16 + 16) {
               drawer.drawImageInRegion(target, mapChip, x, y, TERRAIN_SRC[0][16], TERRAIN_SRC[0][17], 16, 16, 20);
            } else {
               drawer.drawImageInRegion(target, mapChip, x, y, TERRAIN_SRC[0][4], TERRAIN_SRC[0][5], 16, 16, 20);
            }
         }
      }

      if (mode != 0) {
         heroIndex = (itemData = getItemBytes(tileIndex))[0];
         plantIndex = itemData[2] & 15;
         itemIndex = getCellItem(tileIndex);
         for (int i = 0; i < 3; i++) {
            if (npcX[i] >= 0 && npcHouse[i] == tileIndex) {
               npcIndex = i;
            }
         }
      }
      drawPanel(target, 3, 0, 0, 240, 24);
      DrawHelper.setColor(target, 16777215);
      labels[0] = heroNames[heroIndex];
      drawer.drawString(target, expandTokens(textTable[255]), 120 - mode * 10, 6, 1);
      if (mode != 0) {
         drawStar(target, 1, 198, 4);
      }
      for (int i = 0; i < 6; i++) {
         String text = "";
         int power = 0;
         int starCount = 0;

         // Six panels in two columns, 24 pixels apart from y 120; the first two appear only
         // outside mode 0.
         int x = (i & 1) * 120;
         int y = 120 + i / 2 * 24;

         if (mode != 0 || i >= 2) {
            drawPanel(target, 3, x, y, 120, 24);
            switch (i) {
            case 0:
               text = new StringBuffer().append(textTable[256]).append(itemNames[itemIndex]).toString();
               break;
            case 1:
               text = new StringBuffer().append(textTable[257]).append(textTable[98 + plantIndex]).toString();
               break;
            case 2:
               text = new StringBuffer().append(textTable[258]).append(textTable[236 + heroData[heroIndex][0]]).toString();
               break;
            case 3:
               text = textTable[259];
               power = heroData[heroIndex][3];
               break;
            case 4:
               text = textTable[260];
               power = heroData[heroIndex][4] * 2;
               break;
            case 5:
               text = textTable[261];
               power = heroData[heroIndex][5] * 2;
               break;
            default:
               break;
            }

            DrawHelper.setColor(target, 16777215);
            drawer.drawString(target, text, x + 8, y + 6, 20);

            // Powers 1..40 give 1..5 stars in steps of 8; 0 and values above 40 give none.
            if (power > 0) {
               if (power <= 8) {
                  starCount = 1;
               } else if (power <= 16) {
                  starCount = 2;
               } else if (power <= 24) {
                  starCount = 3;
               } else if (power <= 32) {
                  starCount = 4;
               } else if (power <= 40) {
                  starCount = 5;
               }
            }
            for (int j = 0; j < starCount; j++) {
               drawStar(target, 5, 36 + x + j * 16, y + 4);
            }
         }
      }

      // PERSONALITY_LIKES holds like, dislike and weight for each personality; record bytes 3 and
      // 4 name the items, negative for none.
      if (mode != 0) {
         byte likeIndex = PERSONALITY_LIKES[plantIndex * 3 + 0];
         byte dislikeIndex = PERSONALITY_LIKES[plantIndex * 3 + 1];
         drawPanel(target, 3, 0, 192, 240, 24);

         labels[0] = textTable[98 + likeIndex];
         drawer.drawString(target, expandTokens(textTable[262]), 8, 198, 20);

         labels[0] = textTable[105];
         if (itemData[3] >= 0) {
            labels[0] = itemNames[itemData[3]];
         }
         drawer.drawString(target, expandTokens(textTable[264]), 168, 198, 20);

         drawPanel(target, 3, 0, 216, 240, 24);

         labels[0] = textTable[98 + dislikeIndex];
         drawer.drawString(target, expandTokens(textTable[263]), 8, 222, 20);
         labels[0] = textTable[105];
         if (itemData[4] >= 0) {
            labels[0] = itemNames[itemData[4]];
         }
         drawer.drawString(target, expandTokens(textTable[264]), 168, 222, 20);
      } else {
         // Mode 0 shows the hero's title in a label bar instead.
         drawLabelBar(target, 0, 192, 240, 48);
         drawTextCenter(target, heroTitles[heroIndex], 203);
      }
      // The figure uses alternate set 1 + npcIndex, which is set 1 in mode 0.
      drawNyaFigure(target, moveFrames[0], 2, 0, heroData[heroIndex][2] == 1, -1, 110, 120 - mode * 20, false, false, 1 + npcIndex);
   }

   /**
    * Size -1 reads as much as the buffer holds.
    */
   public static int readFile(String name, byte[] buffer) {
      return readFile(name, buffer, 0, -1);
   }

   // "save" is read from the record store, everything else from the jar resources.
   private static int readFile(String name, byte[] buffer, int skip, int size) {
      int length = 0;

      try {
         // The record is read after skip bytes, and readFully needs skip + length bytes to be
         // present. An error here still returns the requested length, because length is set before
         // reading.
         if (name.equals("save")) {
            length = 65536;
            if (size >= 0) {
               length = size;
            }

            StreamConnection connection = ConnectionFactory.open(new StringBuffer().append("rms://").append(name).toString());
            DataInputStream in = connection.openDataInputStream();
            if (length > buffer.length) {
               length = buffer.length;
            }

            if (skip <= 0) {
               in.readFully(buffer, 0, length);
            } else {
               for (int i = 0; i < skip; ++i) {
                  in.read();
               }

               in.readFully(buffer, 0, length);
            }

            in.close();
            connection.close();
            return length;
         }

         // Returns the number of bytes read; on an error, the count read so far.
         StreamConnection connection = ConnectionFactory.open(new StringBuffer().append("resource:///").append(name).toString());
         DataInputStream in = connection.openDataInputStream();
         // A stream may deliver the resource in several chunks, so it is read until its end.
         int count;
         while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) > 0) {
            length += count;
         }
         in.close();
         connection.close();
         return length;
      } catch (Throwable e) {
         return length;
      }
   }

   // The whole 64 KB save record is read, patched at the given offset and written back.
   public static void writeFile(String name, int offset, byte[] data, int start, int length) {

      // Only the save record is written; any other name does nothing.
      try {
         if (name.equals("save")) {
            StreamConnection connection = ConnectionFactory.open(new StringBuffer().append("rms://").append(name).toString());

            try {
               DataInputStream in = connection.openDataInputStream();
               in.readFully(saveBuffer, 0, 65536);
               in.close();
            } catch (Throwable e) {
               // An unreadable record starts from zeros, so the first save writes a record that is
               // zero outside the given range.
               for (int i = 0; i < saveBuffer.length; ++i) {
                  saveBuffer[i] = 0;
               }
            }

            // offset + length must stay within 65536; the whole record is then rewritten.
            System.arraycopy(data, start, saveBuffer, offset, length);
            DataOutputStream out = connection.openDataOutputStream();
            out.write(saveBuffer, 0, 65536);
            out.flush();
            out.close();
            connection.close();
         }
      } catch (Throwable e) {
      }
   }

   // Captions with a pre-rendered bitmap are cut out of the caption sheets; any other text is drawn with the font.
   public static void drawButton(Graphics g, String text, int x, int y, int anchor, int mode, int color) {
      int top = DrawHelper.alignY(y, font.getHeight(), anchor) + DrawHelper.offsetY;
      int width = 12;
      int srcOffset = -1;
      int srcY = 0;
      // Mode 3 knows a smaller set of captions than modes 1 and 2. At most one caption matches,
      // setting srcOffset to its first glyph cell times 12 and width to its glyph count times 12.
      if (mode == 3) {
         if (text.equals("\u5e2e\u52a9")) {
            srcOffset = 504;
            width = 24;
         }
         if (text.equals("\u8fb2\u4f5c\u7269")) {
            srcOffset = 85 * width;
            width *= 3;
         }
         if (text.equals("\u5efa\u7bc9\u7269")) {
            srcOffset = 88 * width;
            width *= 3;
         }
         if (text.equals("\u5bb6\u755c")) {
            srcOffset = 91 * width;
            width *= 2;
         }
         if (text.equals("\u571f\u5730")) {
            srcOffset = 93 * width;
            width *= 2;
         }
         if (text.equals("\u8cb7")) {
            srcOffset = 81 * width;
            width *= 1;
         }
         if (text.equals("\u8ce3")) {
            srcOffset = 82 * width;
            width *= 1;
         }
         if (text.equals("\u51fa\u53bb")) {
            srcOffset = 83 * width;
            width *= 2;
         }
         if (text.equals("\u5730\u5716\u5c0f")) {
            srcOffset = 112 * width;
            width *= 3;
         }
         if (text.equals("\u5730\u5716\u4e2d")) {
            srcOffset = 115 * width;
            width *= 3;
         }
         if (text.equals("\u5730\u5716\u5927")) {
            srcOffset = 118 * width;
            width *= 3;
         }
         if (text.equals("\u9078\u64c7\u4e4b\u5f8c\u8cb7\u4e0b\u571f\u5730")) {
            srcOffset = 150 * width;
            width *= 8;
         }
         if (text.equals("\u7528\u8f2a\u76e4\u5f0f\u8cb7\u4e0b\u571f\u5730")) {
            srcOffset = 158 * width;
            width *= 8;
         }
      }
      if (mode == 1 || mode == 2) {
         if (text.equals("\u958b\u59cb")) {
            srcOffset = 0 * width;
            width *= 2;
         }
         if (text.equals("\u9078\u55ae")) {
            srcOffset = 2 * width;
            width *= 2;
         }
         if (text.equals("\u81ea\u7531")) {
            srcOffset = 4 * width;
            width *= 2;
         }
         if (text.equals("\u4efb\u52d9")) {
            srcOffset = 6 * width;
            width *= 2;
         }
         if (text.equals("\u56de\u61b6")) {
            srcOffset = 8 * width;
            width *= 2;
         }
         if (text.equals("\u8a2d\u5b9a")) {
            srcOffset = 10 * width;
            width *= 2;
         }
         if (text.equals("\u7b2c\u4e00\u6b21")) {
            srcOffset = 12 * width;
            width *= 3;
         }
         if (text.equals("\u7e7c\u7e8c")) {
            srcOffset = 15 * width;
            width *= 2;
         }
         if (text.equals("\u56de\u61b6\u8a18\u9304")) {
            srcOffset = 17 * width;
            width *= 4;
         }
         if (text.equals("\u4f5c\u6230\u7d50\u679c")) {
            srcOffset = 21 * width;
            width *= 4;
         }
         if (text.equals("\u81ea\u7531\u4e4b\u6751\u7684\u7d00\u9304")) {
            srcOffset = 25 * width;
            width *= 7;
         }
         if (text.equals("\u5404\u5f0f\u5404\u6a23\u5716\u9451")) {
            srcOffset = 32 * width;
            width *= 6;
         }
         if (text.equals("\u8a2d\u3000\u5b9a")) {
            srcOffset = 38 * width;
            width *= 2;
         }
         if (text.equals("\u5e2e\u52a9")) {
            srcOffset = 40 * width;
            width *= 2;
         }
         if (text.equals("\u4fdd\u5b58\u6a94\u6848")) {
            srcOffset = 46 * width;
            width *= 4;
         }
         if (text.equals("\u73a9\u66f4\u591a")) {
            srcOffset = 50 * width;
            width *= 3;
         }
         if (text.equals("\u6a94\u6848\u521d\u59cb\u5316")) {
            srcOffset = 53 * width;
            width *= 5;
         }
         if (text.equals("\u8fd4\u56de")) {
            srcOffset = 58 * width;
            width *= 2;
         }
         if (text.equals("\u4fdd\u5b58\u5f8c\u56de\u5230\u4e3b\u756b\u9762")) {
            srcOffset = 60 * width;
            width *= 8;
         }
         if (text.equals("\u4f5c\u7269")) {
            srcOffset = 68 * width;
            width *= 2;
         }
         if (text.equals("\u5efa\u7bc9\u7269")) {
            srcOffset = 70 * width;
            width *= 3;
         }
         if (text.equals("\u751f\u7269")) {
            srcOffset = 73 * width;
            width *= 2;
         }
         if (text.equals("\u98df\u7269")) {
            srcOffset = 75 * width;
            width *= 2;
         }
         if (text.equals("\u5e3d\u5b50")) {
            srcOffset = 77 * width;
            width *= 2;
         }
         if (text.equals("\u670b\u53cb")) {
            srcOffset = 79 * width;
            width *= 2;
         }
         if (text.equals("\u8cb7")) {
            srcOffset = 81 * width;
            width *= 1;
         }
         if (text.equals("\u8ce3")) {
            srcOffset = 82 * width;
            width *= 1;
         }
         if (text.equals("\u51fa\u53bb")) {
            srcOffset = 83 * width;
            width *= 2;
         }
         if (text.equals("\u8fb2\u4f5c\u7269")) {
            srcOffset = 85 * width;
            width *= 3;
         }
         if (text.equals("\u5bb6\u755c")) {
            srcOffset = 91 * width;
            width *= 2;
         }
         if (text.equals("\u571f\u5730")) {
            srcOffset = 93 * width;
            width *= 2;
         }
         if (text.equals("\u6536\u7a6b\u5217\u8868")) {
            srcOffset = 95 * width;
            width *= 4;
         }
         if (text.equals("\u8a2d\u5b9a\u97f3\u6548ON")) {
            srcOffset = 100 * width;
            width *= 6;
         }
         if (text.equals("\u8a2d\u5b9a\u97f3\u6548OFF")) {
            srcOffset = 106 * width;
            width *= 6;
         }
         if (text.equals("\u9019\u6b21\u7684\u6751\u5b50")) {
            srcOffset = 125 * width;
            width *= 5;
         }
         if (text.equals("\u4e0a\u4e00\u6b21\u7684\u6751\u5b50")) {
            srcOffset = 130 * width;
            width *= 6;
         }
         if (text.equals("\u4e0a\u4e0a\u6b21\u7684\u6751\u5b50")) {
            srcOffset = 136 * width;
            width *= 6;
         }
         if (text.equals("\u5730\u5716\u5c0f")) {
            srcOffset = 112 * width;
            width *= 3;
         }
         if (text.equals("\u5730\u5716\u4e2d")) {
            srcOffset = 115 * width;
            width *= 3;
         }
         if (text.equals("\u5730\u5716\u5927")) {
            srcOffset = 118 * width;
            width *= 3;
         }
         if (text.equals("\u9078\u64c7\u4e4b\u5f8c\u8cb7\u4e0b\u571f\u5730")) {
            srcOffset = 150 * width;
            width *= 8;
         }
         if (text.equals("\u7528\u8f2a\u76e4\u5f0f\u8cb7\u4e0b\u571f\u5730")) {
            srcOffset = 158 * width;
            width *= 8;
         }
         if (text.equals("\u91d1\u5e63")) {
            srcOffset = 166 * width;
            width *= 2;
         }
         if (text.equals("\u6a6b\u5411\u662f\u803f\u76f4\u7684\u7537\u4eba")) {
            srcOffset = 175 * width;
            width *= 8;
         }
         if (text.equals("\u8d85\u611b\u5de6\u4e0b\u4ff1\u6a02\u90e8")) {
            srcOffset = 183 * width;
            width *= 7;
         }
         if (text.equals("\u7e31\u5411\u662f\u6b63\u7fa9\u7684\u71b1\u8840\u6f22\u5b50")) {
            srcOffset = 190 * width;
            width *= 10;
         }
         if (text.equals("\u547d\u904b\u7684\u4ea4\u53c9\u9ede")) {
            srcOffset = 200 * width;
            width *= 6;
         }
         if (text.equals("\u53f3\u4e0a\u72c2\u71b1\u8005\u7684\u96c6\u6563\u5730")) {
            srcOffset = 206 * width;
            width *= 9;
         }
         if (text.equals("\u5230\u524d\u9762\u5b78\u7fd2\u5f8c\u4f11\u606f\u7247\u523b")) {
            srcOffset = 215 * width;
            width *= 10;
         }
         if (text.equals("\u56db\u5468\u7684\u5c0a\u656c")) {
            srcOffset = 225 * width;
            width *= 5;
         }
         if (text.equals("\u934b\u84cb\u767c\u6e90\u5730")) {
            srcOffset = 230 * width;
            width *= 5;
         }
         if (text.equals("\u53f3\u4e0b\u75c7\u5019\u7fa4")) {
            srcOffset = 235 * width;
            width *= 5;
         }
         if (text.equals("\u5de6\u4e0a\u611b\u597d\u5718")) {
            srcOffset = 240 * width;
            width *= 5;
         }
         if (text.equals("\u5947\u8e5f\u7684\u5730\u65b9")) {
            srcOffset = 245 * width;
            width *= 5;
         }
         if (text.equals("\u6f14\u594f\u4e2d\u7684\u548c\u8072")) {
            srcOffset = 250 * width;
            width *= 6;
         }
      }
      // Matched captions are cut from a sheet; unmatched text falls through to the font.
      if (srcOffset != -1) {
         // Bit 1 of the anchor (Graphics.HCENTER) centres the caption on x.
         if ((anchor & 1) == 1) {
            x -= width / 2;
         }
         if (mode == 1 || mode == 2 || mode == 3) {
            // Converts the cell number into a row and column of the sheet, whose width is a whole
            // number of 12-pixel cells. Cell 85 on a 240-pixel sheet gives srcY 48 and srcOffset
            // 60.
            srcY = srcOffset / 12 / (imageTop.getWidth() / 12) * 12;
            srcOffset = srcOffset / 12 % (imageTop.getWidth() / 12) * 12;
         }
         // Clipping to the caption box and drawing the sheet shifted leaves only that glyph run
         // visible; the clip is reset to the full screen afterwards.
         g.setClip(x, top, width, 12);
         if (mode != 1 && mode != 3) {
            if (mode == 2) {
               g.drawImage(imageBottom, x - srcOffset, top - srcY, 20);
            }
         } else {
            g.drawImage(imageTop, x - srcOffset, top - srcY, 20);
         }
         g.setClip(0, 0, BaseScreen.getScreenWidth(), BaseScreen.getScreenHeight());
         return;
      }
      // Fallback: plain text in the given colour.
      g.setColor(color);
      g.drawString(text, x, top, anchor);
   }
}
