/*
 * Shows the player's items of one category as pages of a 5-by-3 grid and lets the player pick one,
 * handing the pick back to the screen that scheduled it. run() first splits cursorStep into a mode
 * (low four bits) and a view-only flag (bit 0x10). In state 10 it copies every matching entry of
 * GameCore.itemTable into three parallel arrays, and in state 40 it moves the cursor and page. The
 * page, cursor and title-bar focus for each of the four modes live in static arrays, so they
 * survive between instances until resetSelections(). On leaving, parent.cursorStep holds the
 * chosen item id, or -1 on cancel when selection is allowed, and parent.pressed is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemSelectScreen extends GameCore {
    /**
     * Cleared in state 0 when bit 0x10 of cursorStep is set. The screen then only displays:
     * confirm does nothing and cancel leaves parent.cursorStep untouched.
     */
    private boolean selectable = true;

    /**
     * Indexed by mode (0..3). True while the cursor sits on the page title bar instead of the
     * grid; left and right then change pages.
     */
    private static boolean[] pageFocused = new boolean[4];

    /**
     * Current page per mode; page p shows entries p*15 to p*15+14 of the compact arrays.
     */
    private static int[] listPage = new int[4];

    /**
     * Cursor cell within the page per mode, 0..14, laid out row by row in rows of five.
     */
    private static int[] cursorIndex = new int[4];

    /**
     * Parallel arrays filled in state 10 with one entry per matching item. They are sized for the
     * 270 rows of itemTable, so every item can fit; this.selection counts how many entries are
     * used.
     */
    private short[] itemIds;
    private byte[] itemTypes;
    private short[] itemValues;
    /**
     * Pages needed for this.selection items at 15 per page, rounded up.
     */
    private int listPageCount;

    /**
     * Sheets used to draw icons; they are loaded only in modes 2 and 3 and dropped in state 41.
     */
    private Image mainSheet;
    private Image altSheet;

    public ItemSelectScreen() {
        this.itemIds = new short[270];
        this.itemTypes = new byte[270];
        this.itemValues = new short[270];
    }

    /**
     * Puts every mode back on page 0, cell 0, with the grid focused. TitleScreen calls this in its
     * state 0.
     */
    public static void resetSelections() {
        for (int i = 0; i < 4; i++) {
            pageFocused[i] = false;
            listPage[i] = 0;
            cursorIndex[i] = 0;
        }
    }

    public final void run() {
        switch (this.state) {
            case 0:
                // A caller passes the mode in the low four bits and sets 0x10 to open the list
                // read-only, e.g. 0x13 opens mode 3 without selection.
                if ((this.cursorStep & 0x10) != 0) {
                    this.selectable = false;
                }
                this.cursorStep &= 0xf;
                context.fillBackground = false;
                this.state = 10;
                break;
            case 10: {
                enqueue(imageIds[4]);
                GameCore.loadMainImage(2);

                int type0 = -1;
                int type1 = -1;
                int type2 = -1;
                // Each mode matches up to three item types, and unused type slots stay -1. Modes 2
                // and 3 also load the sprite sheets their icons come from.
                switch (this.cursorStep) {
                    case 0:
                        type0 = 2;
                        break;
                    case 1:
                        type0 = 0;
                        type1 = 1;
                        break;
                    case 2:
                        type0 = 3;
                        type1 = 5;

                        this.mainSheet = GameCore.loadImage("pet1.img");
                        this.altSheet = GameCore.loadImage("pet2.img");
                        break;
                    case 3:
                        type0 = 0;
                        type1 = 1;
                        type2 = 4;

                        this.mainSheet = GameCore.loadImage("item1.img");
                        this.altSheet = GameCore.loadImage("item2.img");
                        break;
                }

                // Compacts matching rows in table order. Mode 3 shows a trend value per item; the
                // other modes show column 3 of the item's state in the current save slot.
                for (int i = 0; i < 270; i++) {
                    short type = GameCore.itemTable[i][0];
                    if (type == type0 || type == type1 || type == type2) {
                        this.itemIds[this.selection] = (short) i;
                        this.itemTypes[this.selection] = (byte) type;
                        if (this.cursorStep == 3) {
                            this.itemValues[this.selection] = (short) GameCore.getTrend(i);
                        } else {
                            this.itemValues[this.selection] = GameCore.itemStates[GameCore.currentSlot][i][3];
                        }
                        this.selection++;
                    }
                }

                // Ceiling division: 31 items give 2 + 1 = 3 pages, 30 give 2, and none give 0,
                // which turns off navigation and the grid drawing below.
                this.listPageCount = this.selection / 15 + (this.selection % 15 == 0 ? 0 : 1);

                GameEngine.setSoftKeys("返回", " ");
                Input.startSimple(0);
                this.state = 40;
            }
                break;
            case 40:
                if (Input.isFinished()) {
                    // 0x20000 leaves without a pick.
                    if ((context.pressed & 0x20000) != 0) {
                        Input.startSimple(1);
                        if (this.selectable) {
                            this.parent.cursorStep = -1;
                        }
                        this.state = 41;
                    } else if ((context.pressed & 0x10000) != 0) {
                        if (pageFocused[this.cursorStep] || !this.selectable) {
                            break;
                        }

                        // Position in the compact arrays, e.g. page 1 cell 7 is entry 22.
                        int index = listPage[this.cursorStep] * 15 + cursorIndex[this.cursorStep];
                        if (this.itemValues[index] > 0) {
                            Input.startSimple(1);
                            this.parent.cursorStep = this.itemIds[index];
                            this.state = 41;
                        }
                    } else if (this.listPageCount > 0) {
                        // Items on the current page: all 15 except on the last page, e.g. 31 items
                        // on page 2 leave 1.
                        int count;
                        if ((count = this.selection - listPage[this.cursorStep] * 15) > 15) {
                            count = 15;
                        }

                        if (pageFocused[this.cursorStep]) {
                            if ((context.triggered & 0x2000) != 0) {
                                // Adding listPageCount before % keeps the result non-negative:
                                // page 0 of 3 wraps to 2.
                                listPage[this.cursorStep] = (listPage[this.cursorStep] + this.listPageCount - 1) % this.listPageCount;
                            }

                            if ((context.triggered & 0x4000) != 0) {
                                listPage[this.cursorStep] = (listPage[this.cursorStep] + this.listPageCount + 1) % this.listPageCount;
                            }

                            // Down returns to the grid. The new page may be shorter, so the cursor
                            // is pulled back to its last item.
                            if ((context.triggered & 0x8000) != 0) {
                                pageFocused[this.cursorStep] = false;

                                if (cursorIndex[this.cursorStep] >= count) {
                                    cursorIndex[this.cursorStep] = count - 1;
                                }
                            }
                        } else {
                            // Up moves one row of five; from the top row it moves focus to the
                            // title bar instead.
                            if ((context.triggered & 0x1000) != 0) {
                                if (cursorIndex[this.cursorStep] - 5 < 0) {
                                    pageFocused[this.cursorStep] = true;
                                } else {
                                    cursorIndex[this.cursorStep] -= 5;
                                }
                            }

                            // Down moves only if a cell exists five further on, so the cursor
                            // never lands past the last item.
                            if ((context.triggered & 0x8000) != 0 && cursorIndex[this.cursorStep] + 5 < count) {
                                cursorIndex[this.cursorStep] += 5;
                            }

                            // Left and right wrap within the current row. cols is 5 for a full row
                            // and count % 5 for a short last row. With count 12 and cursor 11,
                            // cols is 2 and base is 1, so right gives (1+2+1)%2 = 0 and the cursor
                            // goes to 10.
                            int base = cursorIndex[this.cursorStep] % 5;
                            int cols = count / 5 * 5;
                            cols = cursorIndex[this.cursorStep] < cols ? 5 : count % 5;
                            cursorIndex[this.cursorStep] -= base;

                            if ((context.triggered & 0x2000) != 0) {
                                base = (base + cols - 1) % cols;
                            }

                            if ((context.triggered & 0x4000) != 0) {
                                base = (base + cols + 1) % cols;
                            }

                            cursorIndex[this.cursorStep] += base;
                        }
                    }
                }
                break;
            case 41:
                // Waits for the closing transition, frees the sheets and images, then sets
                // parent.pressed so the parent knows the list has closed.
                if (Input.isFinished()) {
                    GameCore.clearMainImages();
                    this.mainSheet = null;
                    this.altSheet = null;

                    this.parent.pressed = true;
                    this.cancel();
                    break;
                }
                break;
        }
        enqueue(16384);
    }

    public final void paint(Graphics g) {
        // Draws only in states 40 to 49.
        if (state / 10 == 4) {
            paintBackground(g);

            DrawHelper.setColor(g, 16777215);
            // The highlight is a bar over the page title when it has focus, otherwise a 44x44
            // cell. Cursor 7 sits in column 2, row 1, at (98, 78).
            if (pageFocused[this.cursorStep]) {
                DrawHelper.fillRect(g, 54, 2, 132, 20);
            } else {
                DrawHelper.fillRect(g, 10 + cursorIndex[this.cursorStep] % 5 * 44, 30 + cursorIndex[this.cursorStep] / 5 * 48, 44, 44);
            }

            // Layer bits for drawItemsWide. Each item on the page adds 120 shifted left by four
            // more bits, so item i sets bits 4i+3 to 4i+6. rowMask gains bits 4 and 5 only when
            // there is more than one page.
            long previewMask = 0x8000000000000003L;
            long rowMask = 7L;
            if (this.listPageCount > 1) {
                rowMask |= 48L;
            }

            if (this.listPageCount > 0) {
                int count;
                if ((count = this.selection - listPage[this.cursorStep] * 15) > 15) {
                    count = 15;
                }

                long bit = 120L;
                for (int i = 0; i < count; i++) {
                    previewMask |= bit;
                    bit <<= 4;
                }
            }

            GameCore.drawItemsWide(g, GameCore.imageIds[4], previewMask, rowMask);

            // count now walks the compact arrays from the first entry of the page. The grid has
            // five columns of 44 px and three rows of 48 px, and drawing stops at the last item.
            if (this.listPageCount > 0) {
                int count = listPage[this.cursorStep] * 15;

                if (this.cursorStep <= 2) {
                    grid: for (int y = 42; y < 186; y += 48) {
                        for (int x = 22; x < 242; x += 44) {
                            // A negative value draws an empty slot with style 3 and no number.
                            if (this.itemValues[count] >= 0) {
                                // Type 5 is only collected in mode 2, the mode that loads the pet
                                // sheets, so the sheets are present when these icons are drawn.
                                if (this.itemTypes[count] == 5) {
                                    GameCore.drawTileImage(g, this.mainSheet, this.altSheet, x - 6, y - 6, this.itemIds[count]);
                                } else {
                                    GameCore.drawSlot(g, x, y, this.cursorStep);
                                }
                                GameCore.drawNumber(g, 10 + x, 18 + y, this.itemValues[count]);
                            } else {
                                GameCore.drawSlot(g, x, y, 3);
                            }

                            count++;
                            if (count >= this.selection) {
                                break grid;
                            }
                        }
                    }
                } else {
                    grid: for (int y = 42; y < 186; y += 48) {
                        for (int x = 22; x < 242; x += 44) {
                            if (this.itemValues[count] >= 0) {
                                int srcX;
                                int srcY;
                                // Mode 3 icons are 16x16 cells on sheets 15 cells wide. Type 4
                                // items index altSheet counting from id 195: id 212 maps to cell
                                // 17, source (32, 16). Other items index mainSheet directly: id 40
                                // maps to (160, 32).
                                if (this.itemTypes[count] == 4) {
                                    srcX = (this.itemIds[count] - 195) % 15 * 16;
                                    srcY = (this.itemIds[count] - 195) / 15 * 16;
                                    drawer.drawImageInRegion(g, this.altSheet, 2 + x, 2 + y, srcX, srcY, 16, 16, 20);
                                } else {
                                    srcX = this.itemIds[count] % 15 * 16;
                                    srcY = this.itemIds[count] / 15 * 16;
                                    drawer.drawImageInRegion(g, this.mainSheet, 2 + x, 2 + y, srcX, srcY, 16, 16, 20);
                                }
                                GameCore.drawNumber(g, 10 + x, 18 + y, this.itemValues[count]);
                            } else {
                                GameCore.drawSlot(g, x, y, 3);
                            }

                            count++;
                            if (count >= this.selection) {
                                break grid;
                            }
                        }
                    }
                }

                // Below the grid this shows the focused item's name. In modes 0 to 2 it adds a
                // second line joining the name with a label chosen by the item's type.
                if (!pageFocused[this.cursorStep]) {
                    count = listPage[this.cursorStep] * 15 + cursorIndex[this.cursorStep];
                    if (this.itemValues[count] >= 0) {
                        GameCore.drawItemName(g, this.itemIds[count]);
                        if (this.cursorStep <= 2) {
                            String statText = GameCore.itemNames[this.itemIds[count]];
                            statText = statText + GameCore.textTable[286 + GameCore.itemTable[this.itemIds[count]][0]];
                            drawer.drawString(g, statText, 18, 184 + GameCore.offsetY, 20);
                        }
                    }
                }
            }

            DrawHelper.setColor(g, 16777215);

            // Title from textTable[314 + mode], formatted with the 1-based page and the page
            // count.
            drawer.drawString(g, GameCore.format(GameCore.textTable[314 + this.cursorStep], listPage[this.cursorStep] + 1, this.listPageCount), 120, 3 + GameCore.offsetY, 1);
        }
    }
}
