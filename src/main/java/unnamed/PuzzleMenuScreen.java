/*
 * Runs a buy, sell and tile-placement screen as a state machine. Each call to run advances one
 * step of the current state, and paint draws whatever the state's tens digit selects, so both read
 * the same fields. From the main menu the player can buy from three filtered item lists, sell from
 * a fourth list, or build a chain of one to three tile ids and place it on a 6 by 6 map; the tiles
 * are chosen by hand or by a roulette. buildLayouts must fill the placement tables before the
 * chain states read them, and it runs again after each placement. Most outcomes pass through state
 * 200, which shows messageId for a while and then jumps to returnState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleMenuScreen extends GameCore {
    /**
     * Tile ids offered by the manual picker of state 70, laid out as two rows of five; ids 3 and
     * 12 are absent here, though the roulette can still produce them. cursorIndex[3] indexes this
     * array.
     */
    private static final int[] slotIds = {1, 2, 4, 5, 6, 7, 8, 9, 10, 11};

    /**
     * These static arrays keep list positions across instances of the screen until resetPageState
     * clears them. Indexes 0 to 2 belong to the three buy lists (selected by currentList), 3 to
     * the tile picker, which uses only cursorIndex, and 4 to the sell list. A true pageLocked
     * entry means the cursor sits on the page title row instead of in the item grid.
     */
    private static boolean[] pageLocked = new boolean[5];
    /**
     * Zero-based page of each list; a page holds ten entries, so the first entry of page p is
     * listIds[p * 10].
     */
    private static int[] listPage = new int[5];
    /**
     * Position 0 to 9 within the current page: row is index / 5 and column is index % 5, matching
     * the 5 by 2 grid paint draws.
     */
    private static int[] cursorIndex = new int[5];

    private String message;
    private Image itemImage;
    private Image itemSheet;
    /**
     * Bit b enables menu button b in paint; a cleared bit draws that button in the disabled
     * colour.
     */
    private int buttonMask;

    /**
     * Item indexes of the list being shown. selection holds how many entries are valid, and the
     * size matches the 270 item rows scanned when a list is built.
     */
    private short[] listIds = new short[270];
    /**
     * -1 marks an entry that is shown but cannot be chosen; any other value is the item's type,
     * which the sell list uses to pick an icon sheet.
     */
    private byte[] listFlags = new byte[270];
    /**
     * Page count, rounded up so a partial last page still counts.
     */
    private int listPageCount;
    private int currentList;
    /**
     * Frame number passed to drawSlot for selectable entries of the current buy list; 3 is used
     * for unselectable ones.
     */
    private int selectedTier;
    private int selectedItem;
    private int selectedRow;
    /**
     * The buy flow uses only index 0. The sell flow uses all three rows, with maxCounts[i] taken
     * from getScore(item, i).
     */
    private int[] counts = new int[3];
    private int[] maxCounts = new int[3];
    private boolean countAdjustable;
    /**
     * Result of countPlaced, refreshed by buildLayouts; state 25 enables its fourth entry only
     * while it is below 36, the cell count of the 6 by 6 grid.
     */
    private int placedCount;

    /**
     * Indexed by the tile ids of a chain, with 0 filling unused positions. Bit x + y * 6 is set
     * when that chain can start at map cell (x, y), so 36 bits of the long are used.
     */
    private long[][][] layoutMasks = new long[13][13][13];
    /**
     * Next-tile sets for the roulette: [0][0] holds the ids usable alone, [a][0] the ids that can
     * follow a in a pair, and [a][b] the ids that can end a triple beginning a, b. Id bits run
     * from 1 to 12, so index 0 never clashes with a real tile.
     */
    private int[][] layoutBits = new int[13][13];
    /**
     * Bit k is set when some chain of length k + 1 fits anywhere on the map; state 28 uses it as
     * its button mask.
     */
    private int layoutFlags;
    /**
     * Number of set bits among the three in layoutFlags.
     */
    private int layoutCount;
    /**
     * Option chosen in state 27, remembered so states 28, 90 and 92 can return to it.
     */
    private int pickMode;

    /**
     * Chain length 1 to 3, taken from the cursor in state 28.
     */
    private int targetCount;
    private int pickedCount;
    /**
     * Tile ids chosen so far, in left-to-right order; pickedCount of them are valid.
     */
    private int[] picked = new int[3];
    /**
     * Recomputed on every call of state 70 or 81; state 90 deducts whichever value was computed
     * last.
     */
    private int totalCost;
    /**
     * Ids drawn by state 80 for chain positions 0 to 2; state 81 reveals them in order.
     */
    private int[] rouletteResult = new int[3];
    /**
     * Left map cell of the chain being placed in state 90; the column is kept at most 6 -
     * targetCount so the whole chain stays on the row.
     */
    private int cursorCol;
    private int cursorRow;

    /**
     * State 200 shows textTable[messageId] and then continues at returnState.
     */
    private int messageId;
    private int returnState;

    /**
     * Clears every list position, lock flag and cursor held in the static arrays.
     */
    public static void resetPageState() {
        for (int i = 0; i < pageLocked.length; i++) {
            pageLocked[i] = false;
            listPage[i] = 0;
            cursorIndex[i] = 0;
        }
    }

    /**
     * Each call performs one step of the state held in the inherited state field. Several states
     * fall through into the next case so that one-time setup, such as soft-key labels or the
     * roulette draw, runs in the same call as the first step of input handling.
     */
    public final void run() {
        switch (state) {
            case 0:
                // State 0 lasts exactly one call and then hands over to the loading step.
                GameCore.clearMapTiles();
                context.fillBackground = false;
                state = 10;
                break;
            case 10:
                GameCore.playMidi(6);
                GameCore.enqueue(GameCore.imageIds[3]);
                GameCore.loadBackgroundTile();
                itemImage = GameCore.loadImage("item1.img");
                itemSheet = GameCore.loadImage("item2.img");
                // Fills the placement tables and placedCount now, because state 25 reads
                // placedCount before any placement happens.
                buildLayouts();
                // The sequence started here is awaited through Input.isFinished by states 15 and
                // 20 before any key is acted on.
                Input.startSimple(0);
                // Bit 1 of stats field 14 is set before the intro, so texts 132 to 134 appear
                // only once per slot.
                if ((GameCore.stats[GameCore.currentSlot][14] & 1) == 0) {
                    GameCore.stats[GameCore.currentSlot][14] |= 1;
                    // During the intro, selection holds the index of the text being shown.
                    selection = 132;
                    message = GameCore.textTable[132];
                    GameEngine.setSoftKeys(" ", " ");
                    state = 15;
                } else {
                    GameEngine.setSoftKeys("出門", " ");
                    state = 20;
                }
                break;
            case 15:
                // A step needs both the finished input sequence and a text advance, so the intro
                // cannot be skipped while the sequence is still running.
                if (!Input.isFinished() || !GameCore.textAdvanced()) {
                    break;
                }
                selection++;
                // Texts 132, 133 and 134 are shown in turn; after the last one the menu opens.
                if (selection > 134) {
                    message = null;
                    GameEngine.setSoftKeys("出門", " ");
                    state = 20;
                } else {
                    message = GameCore.textTable[selection];
                }
                break;
            case 20:
                if (!Input.isFinished()) {
                    break;
                }
                // All three main-menu entries are always enabled.
                buttonMask = 7;
                // A 131072 press leaves the screen by the same path as entry 2: message 142 is
                // shown first, and then state 21 starts the exit.
                if ((context.pressed & 131072) != 0) {
                    messageId = 142;
                    returnState = 21;
                    state = 200;
                } else if ((context.pressed & 65536) != 0) {
                    switch (cursor) {
                        case 0:
                            GameEngine.setSoftKeys("返回", " ");
                            state = 25;
                            break;
                        case 1:
                            state = 23;
                            break;
                        case 2:
                            GameEngine.setSoftKeys(" ", " ");
                            messageId = 142;
                            returnState = 21;
                            state = 200;
                            break;
                    }
                } else {
                    // Three entries, so the cursor ranges over 0 to 2.
                    moveCursorVertical(3);
                }
                break;
            case 21:
                // State 21 starts a second input sequence, with argument 1. State 22 waits for it,
                // then drops the image references and hands control back to the parent through
                // parent.pressed and cancel.
                Input.startSimple(1);
                state = 22;
                break;
            case 22:
                if (Input.isFinished()) {
                    GameCore.clearMainImages();
                    itemImage = null;
                    itemSheet = null;
                    parent.pressed = true;
                    cancel();
                }
                break;
            case 23:
                selection = 0;
                // Builds the sell list from every item of type 0, 1 or 4. An entry is selectable
                // only when getTrend is not negative.
                for (int i = 0; i < 270; i++) {
                    short itemType;
                    if ((itemType = GameCore.itemTable[i][0]) == 0 || itemType == 1 || itemType == 4) {
                        listIds[selection] = (short) i;
                        listFlags[selection] = -1;
                        if (GameCore.getTrend(i) >= 0) {
                            listFlags[selection] = (byte) itemType;
                        }
                        selection++;
                    }
                }
                // Ceiling division into pages of ten: for example 23 entries give 2 + 1 = 3 pages,
                // and 20 entries give exactly 2.
                listPageCount = selection / 10 + (selection % 10 == 0 ? 0 : 1);
                state = 50;
                break;
            case 25:
                // The fourth entry, which opens the tile chain flow, is enabled only for slot 0
                // and while fewer than 36 cells are placed.
                buttonMask = placedCount < 36 && GameCore.currentSlot == 0 ? 15 : 7;
                if ((context.pressed & 131072) != 0) {
                    cursor = 0;
                    GameEngine.setSoftKeys("出門", " ");
                    state = 20;
                } else if ((context.pressed & 65536) != 0) {
                    if (cursor < 3) {
                        // Each of the first three entries lists up to two item types; -1 in typeB
                        // means entry 1 looks only for type 2.
                        int typeA = -1;
                        int typeB = -1;
                        currentList = cursor;
                        switch (cursor) {
                            case 0:
                                typeA = 0;
                                typeB = 1;
                                selectedTier = 1;
                                break;
                            case 1:
                                typeA = 2;
                                selectedTier = 0;
                                break;
                            case 2:
                                typeA = 3;
                                typeB = 5;
                                selectedTier = 2;
                                break;
                        }
                        selection = 0;
                        for (int i = 0; i < 270; i++) {
                            short itemType;
                            if ((itemType = GameCore.itemTable[i][0]) == typeA || itemType == typeB) {
                                // show decides whether the item appears in the list at all, and
                                // ready whether it can be bought; an item that is shown but not
                                // ready is stored with flag -1.
                                boolean show = false;
                                boolean ready = false;
                                for (int p = 0; p < 5; p++) {
                                    // Items whose index appears among the first five entries of
                                    // STARTER_ITEMS are always shown. They are selectable only for
                                    // entries before GameCore.subLevel.
                                    if (i == GameConstants.STARTER_ITEMS[p]) {
                                        show = true;
                                        if (p < GameCore.subLevel) {
                                            ready = true;
                                        }
                                    }
                                }
                                // Type 5 items are always shown. They become ready once stats
                                // field 9 reaches the item's field 18.
                                if (itemType == 5) {
                                    show = true;
                                    if (GameCore.stats[GameCore.currentSlot][9] >= GameCore.itemTable[i][18]) {
                                        ready = true;
                                    }
                                } else {
                                    // For other types, field 18 is a level threshold and field 19,
                                    // when not negative, indexes itemCounts. Either one makes the
                                    // item shown, and meeting either one makes it ready.
                                    if (GameCore.itemTable[i][18] > 0) {
                                        show = true;
                                        if (GameCore.getRank(GameCore.exp[GameCore.currentSlot]) >= GameCore.itemTable[i][18]) {
                                            ready = true;
                                        }
                                    }
                                    if (GameCore.itemTable[i][19] >= 0) {
                                        show = true;
                                        if (GameCore.itemCounts[GameCore.currentSlot][GameCore.itemTable[i][19]] > 0) {
                                            ready = true;
                                        }
                                    }
                                }
                                if (show) {
                                    listIds[selection] = (short) i;
                                    // Only shown items take a slot, so selection ends as the list
                                    // length, and unready ones are drawn greyed.
                                    listFlags[selection] = ready ? (byte) itemType : -1;
                                    selection++;
                                }
                            }
                        }
                        listPageCount = selection / 10 + (selection % 10 == 0 ? 0 : 1);
                        state = 30;
                    } else if ((buttonMask & 8) != 0) {
                        cursor = 0;
                        state = 27;
                    }
                } else {
                    moveCursorVertical(4);
                }
                break;
            case 27:
                if (!Input.isFinished()) {
                    break;
                }
                // The second option requires at least one chain length that fits; with none, the
                // cursor is forced back onto the first option.
                buttonMask = layoutCount > 0 ? 3 : 1;
                if (layoutCount <= 0) {
                    cursor = 0;
                }
                // A 131072 press returns to state 25 with its cursor on the fourth entry, the one
                // that led here.
                if ((context.pressed & 131072) != 0) {
                    cursor = 3;
                    state = 25;
                } else if ((context.pressed & 65536) != 0) {
                    // The option is kept in pickMode before the cursor is reused for the
                    // chain-length menu.
                    pickMode = cursor;
                    cursor = 0;
                    state = 28;
                } else if (layoutCount > 0) {
                    moveCursorVertical(2);
                }
                break;
            case 28:
                buttonMask = layoutFlags;
                if ((context.pressed & 131072) != 0) {
                    cursor = pickMode;
                    state = 27;
                } else if ((context.pressed & 65536) != 0) {
                    // Cursor 0, 1 or 2 selects a chain of 1, 2 or 3 tiles.
                    targetCount = cursor + 1;
                    pickedCount = 0;
                    cursor = 0;
                    // pickMode is the option chosen in state 27. 0 leads to manual picking in
                    // state 70, and the other option leads to the roulette in state 80.
                    state = pickMode == 0 ? 70 : 80;
                } else if (layoutCount > 1) {
                    moveCursorVertical(3);
                    // Skips lengths that cannot fit. It steps +1 when the 32768 bit was triggered
                    // and -1 otherwise, wrapping through 0 to 2. For example, with layoutFlags 5 a
                    // move onto 1 continues to 2. Since layoutCount > 1 guarantees at least two
                    // set bits, the loop always finds one.
                    while ((layoutFlags & 1 << cursor) == 0) {
                        cursor += (context.triggered & 32768) != 0 ? 1 : -1;
                        cursor = (cursor + 3) % 3;
                    }
                }
                break;
            case 30:
                // Soft keys are set once here; the case falls through so the list also handles
                // input in the same call.
                GameEngine.setSoftKeys("返回", " ");
                state = 31;
            case 31:
                // A 131072 press returns to state 25 with its cursor on the list that was open.
                if ((context.pressed & 131072) != 0) {
                    cursor = currentList;
                    state = 25;
                } else if ((context.pressed & 65536) != 0) {
                    // Flat index into listIds: ten entries per page plus the position in the page.
                    int idx = (listPage[currentList] * 10) + cursorIndex[currentList];
                    selectedItem = listIds[idx];
                    // A purchase starts only when the cursor is in the grid rather than on the
                    // title, the item is ready, one unit is affordable, and getScore(item, 3) is
                    // below 100.
                    if (!pageLocked[currentList] && listFlags[idx] >= 0 && GameCore.itemTable[selectedItem][4] <= GameCore.slotMoney[GameCore.currentSlot] && GameCore.getScore(selectedItem, 3) < 100) {
                        counts[0] = 1;
                        // The limit is what the money buys, capped so the score cannot pass 100.
                        // For example, 950 money at price 300 allows 3, but a score of 98 lowers
                        // the cap to 2.
                        maxCounts[0] = (GameCore.slotMoney[GameCore.currentSlot] / GameCore.itemTable[selectedItem][4]);
                        int max = 100 - GameCore.getScore(selectedItem, 3);
                        if (maxCounts[0] > max) {
                            maxCounts[0] = max;
                        }
                        // countAdjustable only tells paint to draw the arrows.
                        countAdjustable = maxCounts[0] > 1;
                        state = 40;
                    }
                } else {
                    int count;
                    // Number of entries on this page: ten, except on a shorter last page.
                    if ((count = selection - listPage[currentList] * 10) > 10) {
                        count = 10;
                    }
                    // On the title row, 8192 and 16384 turn the page with wraparound, and 32768
                    // goes back into the grid.
                    if (pageLocked[currentList]) {
                        if ((context.triggered & 8192) != 0) {
                            // Adding listPageCount before subtracting 1 keeps the value
                            // non-negative, so page 0 wraps to the last page.
                            listPage[currentList] = (listPage[currentList] + listPageCount - 1) % listPageCount;
                        }
                        if ((context.triggered & 16384) != 0) {
                            listPage[currentList] = (listPage[currentList] + listPageCount + 1) % listPageCount;
                        }
                        if ((context.triggered & 32768) != 0) {
                            pageLocked[currentList] = false;
                            // The new page may be shorter than the old one, so the cursor is
                            // clamped to its last entry.
                            if (cursorIndex[currentList] >= count) {
                                cursorIndex[currentList] = count - 1;
                            }
                        }
                    } else {
                        // 4096 moves up one row of five; from the top row it moves onto the title
                        // row instead.
                        if ((context.triggered & 4096) != 0) {
                            if (cursorIndex[currentList] - 5 < 0) {
                                pageLocked[currentList] = true;
                            } else {
                                cursorIndex[currentList] -= 5;
                            }
                        }
                        // 32768 moves down a row only when an entry exists there.
                        if ((context.triggered & 32768) != 0 && cursorIndex[currentList] + 5 < count) {
                            cursorIndex[currentList] += 5;
                        }
                        // Left and right wrap within the cursor's row. Full rows are 5 wide; the
                        // partial last row is count % 5 wide. For example, with count 7 and cursor
                        // 6: mod 1, threshold 5, width 2, and 16384 gives (1 + 2 + 1) % 2 = 0, so
                        // the cursor goes to 5.
                        int mod = cursorIndex[currentList] % 5;
                        int threshold = count / 5 * 5;
                        int width = cursorIndex[currentList] < threshold ? 5 : count % 5;
                        cursorIndex[currentList] -= mod;
                        if ((context.triggered & 8192) != 0) {
                            mod = (mod + width - 1) % width;
                        }
                        if ((context.triggered & 16384) != 0) {
                            mod = (mod + width + 1) % width;
                        }
                        cursorIndex[currentList] += mod;
                    }
                }
                break;
            case 40:
                if ((context.pressed & 131072) != 0) {
                    messageId = 140;
                    returnState = 30;
                    state = 200;
                } else if ((context.pressed & 65536) != 0) {
                    // Money falls by price times quantity, and addStock receives the quantity;
                    // both cancel and confirm show a message and then return to the list.
                    GameCore.slotMoney[GameCore.currentSlot] -= GameCore.itemTable[selectedItem][4] * counts[0];
                    GameCore.addStock(selectedItem, counts[0]);
                    messageId = 141;
                    returnState = 30;
                    state = 200;
                } else if (maxCounts[0] > 1) {
                    // The quantity wraps around between 1 and maxCounts[0].
                    if ((context.triggered & 8192) != 0) {
                        counts[0]--;
                        if (counts[0] < 1) {
                            counts[0] = maxCounts[0];
                        }
                    }
                    if ((context.triggered & 16384) != 0) {
                        counts[0]++;
                        if (counts[0] > maxCounts[0]) {
                            counts[0] = 1;
                        }
                    }
                }
                break;
            case 50:
                // Same fall-through as state 30. States 50 and 51 run the sell list with the same
                // navigation as state 31, on static slot 4.
                GameEngine.setSoftKeys("返回", " ");
                state = 51;
            case 51:
                if ((context.pressed & 131072) != 0) {
                    cursor = 1;
                    GameEngine.setSoftKeys("出門", " ");
                    state = 20;
                } else if ((context.pressed & 65536) != 0) {
                    int idx = (listPage[4] * 10) + cursorIndex[4];
                    selectedItem = listIds[idx];
                    // Confirming also needs getTrend above 0, while the list marked entries as
                    // selectable at 0 and above, so an entry with a trend of exactly 0 is drawn as
                    // selectable but leaves the state unchanged.
                    if (!pageLocked[4] && listFlags[idx] >= 0 && GameCore.getTrend(selectedItem) > 0) {
                        for (int i = 0; i < 3; i++) {
                            counts[i] = 0;
                            maxCounts[i] = GameCore.getScore(selectedItem, i);
                        }
                        // Row 2 is drawn at the top of the sell screen, so the cursor starts on
                        // the first visible row.
                        selectedRow = 2;
                        state = 60;
                    }
                } else {
                    int count;
                    if ((count = selection - listPage[4] * 10) > 10) {
                        count = 10;
                    }
                    if (pageLocked[4]) {
                        if ((context.triggered & 8192) != 0) {
                            listPage[4] = (listPage[4] + listPageCount - 1) % listPageCount;
                        }
                        if ((context.triggered & 16384) != 0) {
                            listPage[4] = (listPage[4] + listPageCount + 1) % listPageCount;
                        }
                        if ((context.triggered & 32768) != 0) {
                            pageLocked[4] = false;
                            if (cursorIndex[4] >= count) {
                                cursorIndex[4] = count - 1;
                            }
                        }
                    } else {
                        if ((context.triggered & 4096) != 0) {
                            if (cursorIndex[4] - 5 < 0) {
                                pageLocked[4] = true;
                            } else {
                                cursorIndex[4] -= 5;
                            }
                        }
                        if ((context.triggered & 32768) != 0 && cursorIndex[4] + 5 < count) {
                            cursorIndex[4] += 5;
                        }
                        int mod = cursorIndex[4] % 5;
                        int threshold = count / 5 * 5;
                        int width = cursorIndex[4] < threshold ? 5 : count % 5;
                        cursorIndex[4] -= mod;
                        if ((context.triggered & 8192) != 0) {
                            mod = (mod + width - 1) % width;
                        }
                        if ((context.triggered & 16384) != 0) {
                            mod = (mod + width + 1) % width;
                        }
                        cursorIndex[4] += mod;
                    }
                }
                break;
            case 60:
                if ((context.pressed & 131072) != 0) {
                    messageId = 140;
                    returnState = 50;
                    state = 200;
                } else if ((context.pressed & 65536) != 0) {
                    // Confirm does nothing while all three quantities are 0.
                    if (counts[0] > 0 || counts[1] > 0 || counts[2] > 0) {
                        for (int i = 0; i < 3; i++) {
                            // For each row, the sold quantity is taken from the item's state
                            // through addClamped, then money, the item's count and exp each grow
                            // by that quantity.
                            GameCore.itemStates[GameCore.currentSlot][selectedItem][i] = GameCore.addClamped((byte) GameCore.getScore(selectedItem, i), -counts[i]);
                            // Half of the price scaled by the row's percentage, with integer
                            // division after the multiplications. For example, 3 units at price
                            // 200 with a percentage of 80 give 3 * 200 * 80 / 100 / 2 = 240.
                            GameCore.slotMoney[GameCore.currentSlot] += counts[i] * GameCore.itemTable[selectedItem][4] * GameConstants.LEVEL_PERCENTS[i] / 100 / 2;
                            GameCore.itemCounts[GameCore.currentSlot][selectedItem] += counts[i];
                            GameCore.exp[GameCore.currentSlot] += GameCore.itemTable[selectedItem][5] * counts[i];
                        }
                        messageId = 141;
                        returnState = 50;
                        state = 200;
                    }
                } else {
                    if ((context.triggered & 4096) != 0) {
                        // 4096 raises the row index, which paint draws higher on screen; 32768
                        // lowers it; both wrap through 0 to 2.
                        selectedRow = (selectedRow + 3 + 1) % 3;
                    }
                    if ((context.triggered & 32768) != 0) {
                        selectedRow = (selectedRow + 3 - 1) % 3;
                    }
                    // A row with a zero maximum cannot change. Other rows wrap between 0 and their
                    // maximum.
                    if (maxCounts[selectedRow] > 0) {
                        if ((context.triggered & 8192) != 0) {
                            counts[selectedRow]--;
                            if (counts[selectedRow] < 0) {
                                counts[selectedRow] = maxCounts[selectedRow];
                            }
                        }
                        if ((context.triggered & 16384) != 0) {
                            counts[selectedRow]++;
                            if (counts[selectedRow] > maxCounts[selectedRow]) {
                                counts[selectedRow] = 0;
                            }
                        }
                    }
                }
                break;
            case 70:
                // The price includes the tile under the cursor as if it were already picked, then
                // scales by (11 - targetCount) * 15 / 100. For example, tiles priced 100 and 120
                // in a 2-chain give 220 * 9 * 15 / 100 = 297.
                totalCost = 0;
                for (int i = 0; i < pickedCount; i++) {
                    // Tile ids start at 1, so TILE_PRICES is indexed by id - 1.
                    totalCost += GameConstants.TILE_PRICES[picked[i] - 1];
                }
                totalCost += GameConstants.TILE_PRICES[slotIds[cursorIndex[3]] - 1];
                totalCost = totalCost * (11 - targetCount) * 15 / 100;
                if ((context.pressed & 131072) != 0) {
                    // A 131072 press removes the last pick; with nothing picked it returns to the
                    // length menu with the same length highlighted.
                    if (pickedCount > 0) {
                        pickedCount--;
                    } else {
                        cursor = targetCount - 1;
                        state = 28;
                    }
                } else if ((context.pressed & 65536) != 0) {
                    // && binds tighter than ||, so a pick is refused when the previous tile cannot
                    // lead into this one, or when the total is not affordable.
                    if (pickedCount > 0 && !GameCore.canTransfer(picked[pickedCount - 1], slotIds[cursorIndex[3]]) || totalCost > GameCore.slotMoney[GameCore.currentSlot]) {
                        break;
                    }
                    // On the final pick, totalCost from this same call already covers the whole
                    // chain, and state 90 deducts it.
                    picked[pickedCount] = slotIds[cursorIndex[3]];
                    ++pickedCount;
                    if (pickedCount >= targetCount) {
                        cursorCol = GameCore.mapX;
                        cursorRow = GameCore.mapY;
                        // The chain starts at the map cursor, moved left if needed. For example, a
                        // 3-chain may start no further right than column 3.
                        if (cursorCol > 6 - targetCount) {
                            cursorCol = 6 - targetCount;
                        }
                        pageIndex = 0;
                        state = 90;
                    }
                } else {
                    // The ten slots form two rows of five; up and down swap rows (+/-5 mod 10),
                    // and left and right wrap within the row.
                    if ((context.triggered & 4096) != 0) {
                        cursorIndex[3] = (cursorIndex[3] + 10 - 5) % 10;
                    }
                    if ((context.triggered & 32768) != 0) {
                        cursorIndex[3] = (cursorIndex[3] + 5) % 10;
                    }
                    int mod = cursorIndex[3] % 5;
                    cursorIndex[3] -= mod;
                    if ((context.triggered & 8192) != 0) {
                        mod = (mod + 5 - 1) % 5;
                    }
                    if ((context.triggered & 16384) != 0) {
                        mod = (mod + 1) % 5;
                    }
                    cursorIndex[3] += mod;
                }
                break;
            case 80:
                // Pick random tile ids, last position first, so that the chain fits some layout
                int[] list = new int[13];
                int listSize = 0;
                int mask1 = 0;
                int mask0 = 0;
                int bit = 1;
                int mask;
                // The roulette works backwards from the last tile, so each id drawn still has a
                // way to complete a chain.
                if (targetCount > 1) {
                    if (targetCount > 2) {
                        // With three tiles, mask0 gathers every id that ends any fitting triple.
                        for (int row = 1; row < 13; row++) {
                            for (int col = 1; col < 13; col++) {
                                mask0 |= layoutBits[row][col];
                            }
                        }
                        for (int row = 1; row < 13; row++) {
                            if ((mask0 & 1 << row) != 0) {
                                list[listSize] = row;
                                listSize++;
                            }
                        }
                        rouletteResult[2] = list[GameCore.randomInt(listSize)];
                        bit = 1 << rouletteResult[2];
                        // Collects the middle ids that can precede the chosen last id in some
                        // triple, so the next draw cannot come up empty.
                        for (int row = 1; row < 13; row++) {
                            for (int col = 1; col < 13; col++) {
                                if ((layoutBits[row][col] & bit) != 0) {
                                    mask1 |= 1 << col;
                                }
                            }
                        }
                    } else {
                        // With two tiles, the second id is drawn from every id that follows some
                        // first id in a fitting pair.
                        mask1 = 0;
                        for (int row = 1; row < 13; row++) {
                            mask1 |= layoutBits[row][0];
                        }
                    }
                    int row = 0;
                    for (int col = 1; col < 13; col++) {
                        if ((mask1 & 1 << col) != 0) {
                            list[row] = col;
                            row++;
                        }
                    }
                    rouletteResult[1] = list[GameCore.randomInt(row)];
                    // For a pair, the first id must have the drawn second id in layoutBits[r][0].
                    // For a triple, it must have the drawn third id in layoutBits[r][middle]; bit
                    // still holds that third id.
                    int col0 = 0;
                    if (targetCount <= 2) {
                        bit = 1 << rouletteResult[1];
                    } else {
                        col0 = rouletteResult[1];
                    }
                    mask = 0;
                    for (int r = 1; r < 13; r++) {
                        if ((layoutBits[r][col0] & bit) != 0) {
                            mask |= 1 << r;
                        }
                    }
                } else {
                    // A single tile uses the set of ids that fit alone.
                    mask = layoutBits[0][0];
                }
                int row = 0;
                for (int col = 1; col < 13; col++) {
                    if ((mask & 1 << col) != 0) {
                        list[row] = col;
                        row++;
                    }
                }
                // Ids run from 1 to 12, so the 13-slot list is large enough for any of the three
                // draws.
                rouletteResult[0] = list[GameCore.randomInt(row)];
                // pageCount drives the spinning display, and pageIndex counts the pause after each
                // stop; the case falls through to start spinning at once.
                pageCount = 0;
                pageIndex = 0;
                state++;
            case 81:
                totalCost = 0;
                for (int i = 0; i < pickedCount; i++) {
                    totalCost += GameConstants.TILE_PRICES[picked[i] - 1];
                }
                // The roulette charges (11 - targetCount) / 10 of the summed prices. For example,
                // 330 for three tiles gives 330 * 8 / 10 = 264.
                totalCost = totalCost * (11 - targetCount) / 10;
                if ((context.pressed & 131072) != 0) {
                    cursor = targetCount - 1;
                    state = 28;
                } else if ((context.pressed & 65536) != 0 && pickedCount >= targetCount && totalCost <= GameCore.slotMoney[GameCore.currentSlot]) {
                    cursorCol = GameCore.mapX;
                    cursorRow = GameCore.mapY;
                    if (cursorCol > 6 - targetCount) {
                        cursorCol = 6 - targetCount;
                    }
                    pageIndex = 0;
                    state = 90;
                } else if (pickedCount < targetCount) {
                    // After a stop, pageIndex counts down seven calls; at zero the spin restarts
                    // from 0 for the next position.
                    if (pageIndex > 0) {
                        --pageIndex;
                        if (pageIndex == 0) {
                            pageCount = 0;
                        }
                    } else {
                        ++pageCount;
                        // The shown id is pageCount % 12 + 1, and a stop needs more than five
                        // steps. For example, a drawn id of 4 first matches at pageCount 15,
                        // because 3 is too early.
                        if (pageCount > 5 && pageCount % 12 + 1 == rouletteResult[pickedCount]) {
                            picked[pickedCount] = rouletteResult[pickedCount];
                            ++pickedCount;
                            pageIndex = 7;
                        }
                    }
                }
                break;
            case 90:
                if ((context.pressed & 131072) != 0) {
                    cursor = 0;
                    if (pickMode == 0) {
                        // In manual mode, the last pick is removed so it can be chosen again; in
                        // roulette mode the spin is abandoned.
                        pickedCount--;
                        state = 70;
                    } else {
                        cursor = targetCount - 1;
                        state = 28;
                    }
                } else if ((context.pressed & 65536) != 0) {
                    // Unused positions stay 0, which is the layoutMasks index buildLayouts uses
                    // for chains of fewer than three tiles.
                    int[] order = {
                        0, 0, 0
                    };
                    for (int i = 0; i < targetCount; i++) {
                        order[i] = picked[i];
                    }
                    // The placement is allowed only when the chain's mask has the bit for the
                    // chosen start cell.
                    if ((layoutMasks[order[0]][order[1]][order[2]] & 1L << (cursorCol + cursorRow * 6)) != 0) {
                        GameCore.slotMoney[GameCore.currentSlot] -= totalCost;
                        for (int i = 0; i < targetCount; i++) {
                            // Packs each cell as tile id in bits 0 to 3, position in the chain in
                            // bits 4 and 5, and chain length from bit 6. For example, id 9 at
                            // position 1 of a 3-chain gives 9 + 16 + 192 = 217.
                            GameCore.cellBytes[GameCore.currentSlot][cursorCol + i + cursorRow * 6] = (byte) (picked[i] + (i << 4) + (targetCount << 6));
                            GameCore.makeMapField(GameCore.currentSlot, cursorCol + i, cursorRow);
                        }
                        state = 91;
                    }
                } else {
                    // Column choices are 0 to 6 - targetCount, so the chain never runs off the
                    // row; rows wrap through 0 to 5.
                    int max = 7 - targetCount;
                    if ((context.triggered & 8192) != 0) {
                        cursorCol = (cursorCol + max - 1) % max;
                    }
                    if ((context.triggered & 16384) != 0) {
                        cursorCol = (cursorCol + max + 1) % max;
                    }
                    if ((context.triggered & 4096) != 0) {
                        cursorRow = (cursorRow + 6 - 1) % 6;
                    }
                    if ((context.triggered & 32768) != 0) {
                        cursorRow = (cursorRow + 6 + 1) % 6;
                    }
                }
                break;
            case 91:
                // pageIndex counts 11 calls, and paint blinks the frame on its parity before
                // moving on.
                pageIndex++;
                if (pageIndex > 10) {
                    Input.startSimple(1);
                    state = 92;
                }
                break;
            case 92:
                if (Input.isFinished()) {
                    // The map has changed, so the placement tables and placedCount are rebuilt
                    // before the chain menu reads them again.
                    buildLayouts();
                    cursor = pickMode;
                    if (layoutCount <= 0) {
                        cursor = 0;
                    }
                    Input.startSimple(0);
                    state = 27;
                }
                break;
            case 200:
                // Countdown in calls. For example, a frame delay of 50 gives 40 calls, and a 65536
                // press ends it early.
                pageIndex = 2000 / GameScreen2.getFrameDelay();
                GameEngine.setSoftKeys(" ", " ");
                state = 201;
            case 201:
                pageIndex--;
                if ((context.pressed & 65536) != 0 || pageIndex < 0) {
                    state = returnState;
                }
                break;
        }
        enqueue(16384);
    }

    // Records, per tile combination of length 1 to 3, the map cells (bit x + y * 6) where it can be placed
    private void buildLayouts() {
        // The tables are built by OR-ing bits in, so every entry is cleared first.
        placedCount = GameCore.countPlaced();
        layoutFlags = 0;
        layoutCount = 0;
        for (int row = 0; row < 13; row++) {
            for (int col = 0; col < 13; col++) {
                for (int k = 0; k < 13; k++) {
                    layoutMasks[row][col][k] = 0L;
                }
                layoutBits[row][col] = 0;
            }
        }
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 6; x++) {
                // One bit per map cell, with cells numbered row by row across six columns.
                long bit = 1L << (x + y * 6);
                for (int i2 = 1; i2 < 13; i2++) {
                    // A single tile needs only hasAdjacentPath for its id; cellTypeOf is not
                    // checked for it.
                    if (GameCore.hasAdjacentPath(x, y, i2)) {
                        layoutMasks[i2][0][0] |= bit;
                        layoutBits[0][0] |= (1 << i2);
                        layoutFlags |= 1;
                    }
                    // A pair needs canTransfer from the first id to the second, both cells of type
                    // 0, and at least one cell with hasAdjacentPath for its id.
                    if (x + 1 < 6) {
                        for (int i3 = 1; i3 < 13; i3++) {
                            if (GameCore.canTransfer(i2, i3)) {
                                if (GameCore.cellTypeOf(x, y) == 0 && GameCore.cellTypeOf(x + 1, y) == 0 && (GameCore.hasAdjacentPath(x, y, i2) || GameCore.hasAdjacentPath(x + 1, y, i3))) {
                                    layoutMasks[i2][i3][0] |= bit;
                                    layoutBits[i2][0] |= (1 << i3);
                                    layoutFlags |= 2;
                                }
                                // Triples are tried only inside the canTransfer(i2, i3) branch, so
                                // both links of the chain must pass, and all three cells must be
                                // of type 0.
                                if (x + 2 < 6) {
                                    for (int i4 = 1; i4 < 13; i4++) {
                                        if (GameCore.canTransfer(i3, i4) && GameCore.cellTypeOf(x, y) == 0 && GameCore.cellTypeOf(x + 1, y) == 0 && GameCore.cellTypeOf(x + 2, y) == 0 && (GameCore.hasAdjacentPath(x, y, i2) || GameCore.hasAdjacentPath(x + 1, y, i3) || GameCore.hasAdjacentPath(x + 2, y, i4))) {
                                            layoutMasks[i2][i3][i4] |= bit;
                                            layoutBits[i2][i3] |= (1 << i4);
                                            layoutFlags |= 4;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Counts how many of the three chain lengths fit at least somewhere.
        for (int i = 0; i < 3; i++) {
            if ((layoutFlags & 1 << i) != 0) {
                layoutCount++;
            }
        }
    }

    /**
     * Draws the screen for the current state. Each block is chosen by state / 10, so a state and
     * the one it falls into share a layout.
     */
    public final void paint(Graphics graphics) {
        if (state == 15) {
            GameCore.paintBackground(graphics);
            GameCore.drawItems(graphics, GameCore.imageIds[16], 1L);
            GameCore.drawLabelBar(graphics, 8, 64, 224, 60, 0, 60);
            if (message != null) {
                GameCore.drawTextCenter(graphics, message, 74);
            }
        }
        // The menu states 20 to 29; states without a textIndex, such as 21 to 23, draw only the
        // backdrop.
        if (state / 10 == 2) {
            GameCore.paintBackground(graphics);
            GameCore.drawItems(graphics, GameCore.imageIds[16], 1L);
            GameCore.drawLabelBar(graphics, 8, 64, 224, 60, 0, 60);
            int textIndex = -1;
            int count = 3;
            int yOff = 0;
            int textBase = 297;
            int cursorWidth = 72;
            // Each menu sets its prompt text, number of buttons, first label index and cursor
            // width; the four-button menu is raised by yOff so it fits.
            switch (state) {
                case 20:
                    textIndex = 135;
                    break;
                case 25:
                case 26:
                    textIndex = 136;
                    count = 4;
                    yOff = 14;
                    textBase = 300;
                    cursorWidth = 84;
                    break;
                case 27:
                    textIndex = 143 + cursor;
                    count = 2;
                    textBase = 305;
                    cursorWidth = 192;
                    break;
                case 28:
                    textIndex = 145 + cursor;
                    textBase = 307;
                    cursorWidth = 96;
                    break;
            }
            if (textIndex >= 0) {
                DrawHelper.setColor(graphics, 0);
                GameCore.drawTextCenter(graphics, GameCore.textTable[textIndex], 74);
                GameCore.drawFrame(graphics, 0, 120, 164 - yOff, 106);
                GameCore.drawMoney(graphics, 128, 167 - yOff, GameCore.slotMoney[GameCore.currentSlot]);
                GameCore.drawLabelBar(graphics, 0, 180 - yOff, 240, 60 + yOff);
                for (int b = 0; b < count; b++) {
                    // The highlighted button uses one colour and the others 0; buttons masked off
                    // in buttonMask get the disabled colour even under the cursor.
                    int color = cursor == b ? 16719904 : 0;
                    if ((buttonMask & 1 << b) == 0) {
                        color = 5254664;
                    }
                    // The frame follows the colour: 2 when highlighted, 3 when normal, 1 when
                    // disabled.
                    int frame = color == 16719904 ? 2 : color == 0 ? 3 : 1;
                    GameCore.drawButton(graphics, GameCore.textTable[textBase + b], 120, 190 - yOff + 14 * b, 1, frame, color);
                }
                GameCore.drawCaps(graphics, 120 - cursorWidth / 2, 188 - yOff + 14 * cursor, cursorWidth);
            }
        }
        if (state / 10 == 3) {
            GameCore.paintBackground(graphics);
            DrawHelper.setColor(graphics, 16777215);
            Graphics graphics1;
            int left;
            int top;
            int width;
            int height;
            // The highlight covers the title bar when the page is locked; otherwise it covers a
            // 44-pixel cell of the 5 by 2 grid.
            if (pageLocked[currentList]) {
                graphics1 = graphics;
                left = 54;
                top = 66;
                width = 132;
                height = 20;
            } else {
                graphics1 = graphics;
                left = 10 + cursorIndex[currentList] % 5 * 44;
                top = 86 + cursorIndex[currentList] / 5 * 44;
                width = 44;
                height = 44;
            }
            DrawHelper.fillRect(graphics1, left, top, width, height);
            long mask = 288160007407534087L;
            int shown;
            if ((shown = selection - listPage[currentList] * 10) > 10) {
                shown = 10;
            }
            // Each entry shown on the page ORs in the group 120 shifted 4 bits further, so the
            // mask depends on the page's entry count.
            long bit = 120L;
            for (int k = 0; k < shown; k++) {
                mask |= bit;
                bit <<= 4;
            }
            GameCore.drawItems(graphics, GameCore.imageIds[2], mask);
            DrawHelper.setColor(graphics, 16777215);
            String title = GameCore.textTable[300 + currentList] + " " + (listPage[currentList] + 1) + "/" + listPageCount;
            GameCore.drawer.drawString(graphics, title, 120, 68 + GameCore.offsetY, 1);
            int idx = (listPage[currentList] * 10) + cursorIndex[currentList];
            short itemId = listIds[idx];
            // Details appear only for a selectable entry with the cursor in the grid; they show
            // the item's name and type, its size as fields 2 by 1, price field 4 and score 3.
            if (listFlags[idx] >= 0 && !pageLocked[currentList]) {
                DrawHelper.setColor(graphics, 16777024);
                String name = GameCore.itemNames[itemId] + GameCore.textTable[286 + GameCore.itemTable[itemId][0]];
                GameCore.drawer.drawString(graphics, name, 120, 179 + GameCore.offsetY, 1);
                GameCore.drawer.drawString(graphics, GameCore.textTable[318], 22, 195 + GameCore.offsetY, 20);
                GameCore.drawer.drawString(graphics, GameCore.textTable[319], 16, 223 + GameCore.offsetY, 20);
                GameCore.drawer.drawString(graphics, GameCore.textTable[321], 128, 195 + GameCore.offsetY, 20);
                DrawHelper.setColor(graphics, 16777215);
                GameCore.drawer.drawString(graphics, GameCore.itemTable[itemId][2] + "x" + GameCore.itemTable[itemId][1], 94, 197 + GameCore.offsetY, 20);
                GameCore.drawer.drawString(graphics, GameCore.format(GameCore.textTable[323], GameCore.itemTable[itemId][4]), 52, 223 + GameCore.offsetY, 20);
                GameCore.drawer.drawString(graphics, GameCore.format(GameCore.textTable[324], GameCore.getScore(itemId, 3)), 200, 195 + GameCore.offsetY, 20);
            }
            GameCore.drawMoney(graphics, 132, 227, GameCore.slotMoney[GameCore.currentSlot]);
            // Slots are drawn 12 pixels inside the highlight cells. After the last entry, setting
            // y to 172 also ends the outer loop.
            int slot = listPage[currentList] * 10;
            for (int y = 98; y < 172; y += 44) {
                for (int x = 22; x < 242; x += 44) {
                    Graphics graphics2;
                    int cellX;
                    int cellY;
                    int frame;
                    if (listFlags[slot] >= 0) {
                        graphics2 = graphics;
                        cellX = x;
                        cellY = y;
                        frame = selectedTier;
                    } else {
                        graphics2 = graphics;
                        cellX = x;
                        cellY = y;
                        frame = 3;
                    }
                    GameCore.drawSlot(graphics2, cellX, cellY, frame);
                    slot++;
                    if (slot >= selection) {
                        y = 172;
                        break;
                    }
                }
            }
        }
        if (state / 10 == 4) {
            GameCore.paintBackground(graphics);
            GameCore.drawItems(graphics, GameCore.imageIds[16], 4124799L);
            // Arrows are drawn only when the quantity can change.
            if (countAdjustable) {
                GameCore.drawFace(graphics, 1, 64, 110);
                GameCore.drawFace(graphics, 0, 126, 110);
            }
            DrawHelper.setColor(graphics, 0);
            GameCore.drawer.drawString(graphics, GameCore.textTable[137], 18, 71 + GameCore.offsetY, 20);
            GameCore.drawer.drawString(graphics, GameCore.format("%3d/%3d", counts[0], maxCounts[0]), 80, 109 + GameCore.offsetY, 20);
            int cost = counts[0] * GameCore.itemTable[selectedItem][4];
            GameCore.drawer.drawString(graphics, GameCore.format(GameCore.textTable[322], cost), 144, 109 + GameCore.offsetY, 20);
            DrawHelper.setColor(graphics, 16777024);
            String name = GameCore.itemNames[selectedItem] + GameCore.textTable[286 + GameCore.itemTable[selectedItem][0]];
            GameCore.drawer.drawString(graphics, name, 152, 199 + GameCore.offsetY, 1);
            GameCore.drawer.drawString(graphics, GameCore.textTable[319], 16, 223 + GameCore.offsetY, 20);
            DrawHelper.setColor(graphics, 16777215);
            GameCore.drawer.drawString(graphics, GameCore.format(GameCore.textTable[323], GameCore.itemTable[selectedItem][4]), 52, 223 + GameCore.offsetY, 20);
            GameCore.drawMoney(graphics, 132, 226, GameCore.slotMoney[GameCore.currentSlot]);
            // Draws one 16-pixel mark per unit of the item's field 3, placed leftwards from x 216.
            for (int slot = 0; slot < GameCore.itemTable[selectedItem][3]; slot++) {
                GameCore.drawer.drawImageInRegion(graphics, GameCore.mainImages[4], 216 - slot * 16, 184, 160, 0, 16, 16, 20);
            }
            GameCore.drawSlot(graphics, 26, 186, selectedTier);
        }
        if (state / 10 == 5) {
            GameCore.paintBackground(graphics);
            DrawHelper.setColor(graphics, 16777215);
            Graphics graphics1;
            int left;
            int top;
            int width;
            int height;
            if (pageLocked[4]) {
                graphics1 = graphics;
                left = 54;
                top = 66;
                width = 132;
                height = 20;
            } else {
                graphics1 = graphics;
                left = 10 + cursorIndex[4] % 5 * 44;
                top = 86 + cursorIndex[4] / 5 * 44;
                width = 44;
                height = 44;
            }
            DrawHelper.fillRect(graphics1, left, top, width, height);
            long mask = 288160007407534087L;
            int shown;
            if ((shown = selection - listPage[4] * 10) > 10) {
                shown = 10;
            }
            long bit = 120L;
            for (int k = 0; k < shown; k++) {
                mask |= bit;
                bit <<= 4;
            }
            GameCore.drawItems(graphics, GameCore.imageIds[2], mask);
            DrawHelper.setColor(graphics, 16777215);
            String title = GameCore.textTable[304] + " " + (listPage[4] + 1) + "/" + listPageCount;
            GameCore.drawer.drawString(graphics, title, 120, 68 + GameCore.offsetY, 1);
            int idx = (listPage[4] * 10) + cursorIndex[4];
            short itemId = listIds[idx];
            if (listFlags[idx] >= 0 && !pageLocked[4]) {
                DrawHelper.setColor(graphics, 16777024);
                String name = GameCore.itemNames[itemId];
                GameCore.drawer.drawString(graphics, name, 120, 179 + GameCore.offsetY, 1);
                GameCore.drawer.drawString(graphics, GameCore.textTable[318], 22, 195 + GameCore.offsetY, 20);
                GameCore.drawer.drawString(graphics, GameCore.textTable[320], 16, 223 + GameCore.offsetY, 20);
                GameCore.drawer.drawString(graphics, GameCore.textTable[321], 128, 195 + GameCore.offsetY, 20);
                DrawHelper.setColor(graphics, 16777215);
                GameCore.drawer.drawString(graphics, GameCore.itemTable[itemId][2] + "x" + GameCore.itemTable[itemId][1], 94, 195 + GameCore.offsetY, 20);
                // The sell screens show half the price field, matching the halving in the sale
                // formula.
                GameCore.drawer.drawString(graphics, GameCore.format(GameCore.textTable[323], GameCore.itemTable[itemId][4] / 2), 52, 223 + GameCore.offsetY, 20);
                GameCore.drawer.drawString(graphics, GameCore.format(GameCore.textTable[324], GameCore.getTrend(itemId)), 200, 195 + GameCore.offsetY, 20);
            }
            GameCore.drawMoney(graphics, 132, 227, GameCore.slotMoney[GameCore.currentSlot]);
            int slot = listPage[4] * 10;
            for (int y = 98; y < 172; y += 44) {
                for (int x = 22; x < 242; x += 44) {
                    if (listFlags[slot] >= 0) {
                        int sheetX;
                        int sheetY;
                        // Type 4 items come from the second sheet, offset by 195, and others from
                        // the first; both sheets are 15 icons of 16 pixels per row. For example,
                        // id 212 is cell 17, which lands at (32, 16).
                        if (listFlags[slot] == 4) {
                            sheetX = (listIds[slot] - 195) % 15 * 16;
                            sheetY = (listIds[slot] - 195) / 15 * 16;
                            GameCore.drawer.drawImageInRegion(graphics, itemSheet, x + 2, y + 2, sheetX, sheetY, 16, 16, 20);
                        } else {
                            sheetX = (listIds[slot] - 0) % 15 * 16;
                            sheetY = (listIds[slot] - 0) / 15 * 16;
                            GameCore.drawer.drawImageInRegion(graphics, itemImage, x + 2, y + 2, sheetX, sheetY, 16, 16, 20);
                        }
                    } else {
                        GameCore.drawSlot(graphics, x, y, 3);
                    }
                    slot++;
                    if (slot >= selection) {
                        y = 172;
                        break;
                    }
                }
            }
        }
        if (state / 10 == 6) {
            GameCore.paintBackground(graphics);
            GameCore.drawItems(graphics, GameCore.imageIds[16], 4124799L);
            // Row r is drawn at 94 + (2 - r) * 18, so row 2 is at the top and the arrows follow
            // selectedRow.
            int rowTop = 92 + (2 - selectedRow) * 18;
            GameCore.drawFace(graphics, 1, 64, rowTop);
            GameCore.drawFace(graphics, 0, 126, rowTop);
            DrawHelper.setColor(graphics, 0);
            GameCore.drawer.drawString(graphics, GameCore.textTable[139], 18, 74, 20);
            int total = 0;
            for (int row = 0; row < 3; row++) {
                int rowY = 94 + (2 - row) * 18;
                GameCore.drawer.drawString(graphics, GameCore.textTable[310 + row], 28, rowY, 20);
                GameCore.drawer.drawString(graphics, GameCore.format("%3d/%3d", counts[row], maxCounts[row]), 80, rowY - 3 + GameCore.offsetY, 20);
                // The same formula state 60 uses for money, so the total shown equals what a
                // confirm adds.
                int rowCost = counts[row] * GameCore.itemTable[selectedItem][4] * GameConstants.LEVEL_PERCENTS[row] / 100 / 2;
                GameCore.drawer.drawString(graphics, GameCore.format(GameCore.textTable[322], rowCost), 144, rowY - 3 + GameCore.offsetY, 20);
                total += rowCost;
            }
            DrawHelper.drawLine(graphics, 18, 145, 222, 145);
            DrawHelper.setColor(graphics, 2105599);
            GameCore.drawer.drawString(graphics, GameCore.textTable[313], 30, 145 + GameCore.offsetY, 20);
            GameCore.drawer.drawString(graphics, GameCore.format(GameCore.textTable[322], total), 144, 145 + GameCore.offsetY, 20);
            DrawHelper.setColor(graphics, 16777024);
            GameCore.drawer.drawString(graphics, GameCore.itemNames[selectedItem], 152, 199 + GameCore.offsetY, 1);
            GameCore.drawer.drawString(graphics, GameCore.textTable[320], 16, 223 + GameCore.offsetY, 20);
            DrawHelper.setColor(graphics, 16777215);
            GameCore.drawer.drawString(graphics, GameCore.format(GameCore.textTable[323], GameCore.itemTable[selectedItem][4] / 2), 52, 223 + GameCore.offsetY, 20);
            GameCore.drawMoney(graphics, 132, 226, GameCore.slotMoney[GameCore.currentSlot]);
            for (int slot = 0; slot < GameCore.itemTable[selectedItem][3]; slot++) {
                GameCore.drawer.drawImageInRegion(graphics, GameCore.mainImages[4], 216 - slot * 16, 184, 160, 0, 16, 16, 20);
            }
            int srcX;
            int srcY;
            DrawHelper drawer;
            Graphics graphics1;
            Image image;
            if (GameCore.itemTable[selectedItem][0] == 4) {
                srcX = (selectedItem - 195) % 15 * 16;
                srcY = (selectedItem - 195) / 15 * 16;
                drawer = GameCore.drawer;
                graphics1 = graphics;
                image = itemSheet;
            } else {
                srcX = (selectedItem - 0) % 15 * 16;
                srcY = (selectedItem - 0) / 15 * 16;
                drawer = GameCore.drawer;
                graphics1 = graphics;
                image = itemImage;
            }
            drawer.drawImageInRegion(graphics1, image, 28, 188, srcX, srcY, 16, 16, 20);
        }
        if (state / 10 == 7) {
            GameCore.paintBackground(graphics);
            DrawHelper.setColor(graphics, 16777215);
            // The highlight cell matches the picker's two rows of five, with sprites drawn 10
            // pixels inside it.
            int cx = 10 + cursorIndex[3] % 5 * 44;
            int cy = 86 + cursorIndex[3] / 5 * 44;
            DrawHelper.fillRect(graphics, cx, cy, 44, 44);
            GameCore.drawItems(graphics, GameCore.imageIds[3], 8716928185008127L);
            for (int slot = 0; slot < 10; slot++) {
                int itemId = slotIds[slot];
                cx = 20 + slot % 5 * 44;
                cy = 96 + slot / 5 * 44;
                GameCore.drawer.drawImageInRegion(graphics, GameCore.mainImages[6], cx, cy, GameConstants.SPRITE_X[itemId], GameConstants.SPRITE_Y[itemId], 24, 24, 20);
            }
            // The preview starts at 120 - targetCount * 12, so the chain of 24-pixel sprites is
            // centred; the candidate under the cursor follows the tiles already picked.
            cx = 120 - targetCount * 12;
            cy = 184;
            for (int p = 0; p < pickedCount; p++) {
                int pickedId = picked[p];
                int sx = GameConstants.SPRITE_X[pickedId];
                int sy = GameConstants.SPRITE_Y[pickedId];
                GameCore.drawer.drawImageInRegion(graphics, GameCore.mainImages[6], cx, cy, sx, sy, 24, 24, 20);
                cx += 24;
            }
            int chosenId = slotIds[cursorIndex[3]];
            GameCore.drawer.drawImageInRegion(graphics, GameCore.mainImages[6], cx, cy, GameConstants.SPRITE_X[chosenId], GameConstants.SPRITE_Y[chosenId], 24, 24, 20);
            DrawHelper.setColor(graphics, 16777024);
            GameCore.drawer.drawString(graphics, GameCore.textTable[319], 16, 223 + GameCore.offsetY, 20);
            DrawHelper.setColor(graphics, 16777215);
            GameCore.drawer.drawString(graphics, GameCore.format(GameCore.textTable[323], totalCost), 52, 223 + GameCore.offsetY, 20);
            GameCore.drawButton(graphics, GameCore.textTable[80 + chosenId - 1], 120, 68 + GameCore.offsetY, 1, 1, 16777215);
            GameCore.drawMoney(graphics, 132, 226, GameCore.slotMoney[GameCore.currentSlot]);
        }
        if (state / 10 == 8) {
            GameCore.paintBackground(graphics);
            GameCore.drawItems(graphics, GameCore.imageIds[3], 8708132092016647L);
            int cx = 120 - targetCount * 12;
            int cy = 184;
            for (int p = 0; p < pickedCount; p++) {
                int pickedId = picked[p];
                int sx = GameConstants.SPRITE_X[pickedId];
                int sy = GameConstants.SPRITE_Y[pickedId];
                GameCore.drawer.drawImageInRegion(graphics, GameCore.mainImages[6], cx, cy, sx, sy, 24, 24, 20);
                cx += 24;
            }
            // The spinning tile is the same pageCount % 12 + 1 that state 81 compares with the
            // drawn id.
            int nextId = pageCount % 12 + 1;
            int sx = GameConstants.SPRITE_X[nextId];
            int sy = GameConstants.SPRITE_Y[nextId];
            GameCore.drawer.drawImageInRegion(graphics, GameCore.mainImages[6], 108, 96, sx, sy, 24, 24, 20);
            DrawHelper.setColor(graphics, 16777024);
            GameCore.drawer.drawString(graphics, GameCore.textTable[319], 16, 223 + GameCore.offsetY, 20);
            DrawHelper.setColor(graphics, 16777215);
            GameCore.drawer.drawString(graphics, GameCore.format(GameCore.textTable[323], totalCost), 52, 223 + GameCore.offsetY, 20);
            GameCore.drawButton(graphics, GameCore.textTable[80 + nextId - 1], 120, 68 + GameCore.offsetY, 1, 1, 16777215);
            GameCore.drawMoney(graphics, 132, 226, GameCore.slotMoney[GameCore.currentSlot]);
        }
        if (state / 10 == 9) {
            GameCore.paintBackground(graphics);
            GameCore.drawMiniMap(graphics, GameCore.cellBytes[GameCore.currentSlot], true);
            int x = 48 + cursorCol * 24;
            int y = 48 + cursorRow * 24;
            for (int p = 0; p < targetCount; p++) {
                GameCore.drawer.drawImageInRegion(graphics, GameCore.mainImages[6], x + p * 24, y, GameConstants.SPRITE_X[picked[p]], GameConstants.SPRITE_Y[picked[p]], 24, 24, 20);
            }
            // The padding with 0 and the mask test match state 90, so the frame colour shows
            // whether a confirm would be accepted here.
            int[] picks = {
                0, 0, 0
            };
            for (int p = 0; p < targetCount; p++) {
                picks[p] = picked[p];
            }
            Graphics graphics1;
            int color;
            if ((layoutMasks[picks[0]][picks[1]][picks[2]] & 1L << (cursorCol + cursorRow * 6)) != 0) {
                graphics1 = graphics;
                color = 4255984;
            } else {
                graphics1 = graphics;
                color = 15745088;
            }
            DrawHelper.setColor(graphics1, color);
            // The frame is drawn only on even pageIndex; it stays steady in state 90, where
            // pageIndex is 0, and blinks while state 91 counts.
            if ((pageIndex & 1) == 0) {
                GameCore.drawer.drawRect(graphics, x, y, targetCount * 24 - 1, 23);
                GameCore.drawer.drawRect(graphics, x - 1, y - 1, targetCount * 24 + 1, 25);
            }
        }
        // States 200 to 209 show the message chosen before entering state 200.
        if (state / 10 == 20) {
            GameCore.paintBackground(graphics);
            GameCore.drawItems(graphics, GameCore.imageIds[16], 1L);
            GameCore.drawLabelBar(graphics, 8, 64, 224, 60, 0, 60);
            GameCore.drawTextCenter(graphics, GameCore.textTable[messageId], 74);
        }
    }

}
