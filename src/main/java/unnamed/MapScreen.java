package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The farm outside the house: the HUD over the 15 x 12 tile field of one cell of the 6 x 6 world.
 * GameScene schedules it with the cat at (112, 64) facing down, stage >= 0 and the day's burials
 * placed, and cancels itself. The cat walks tile by tile, works the tile in front with FIRE and
 * places items from the menu. It leaves through the house door (GameScene param 3) or when the
 * evening is over (the day change, then GameScene param 1).
 */
public final class MapScreen extends GameCore {
    /**
     * Frames of each time of day on the map, indexed by stage: 0 day, 1 evening. At 10 frames a
     * second the day lasts 3 minutes and the evening 1. phaseTimer counts them.
     */
    private static final int[] PHASE_FRAMES = new int[]{1800, 600};
    /**
     * The one-shot work pose. paintMap draws its downward view (target 8 + 16) one row lower, over
     * the tile in front.
     */
    private static final int WORK_POSE = 8;
    private static final String[] MENU = new String[]{"建築物", "農作物", "家畜", "回憶", "設定", "地圖"};
    private int targetX;
    private int targetY;
    private int exitDir;
    private int talkNpc = -1;
    private String message;

    public final void run() {
        int slot = currentSlot;
        switch (state) {
            case 0:
                // Arrives covered by GameScene's transition.
                setNyaBodyImage(stats[slot][0]);
                loadScreen();
                enterCell();
                targetX = playerX;
                targetY = playerY;
                setPose(0, 2);
                GameEngine.setSoftKeys("選單", " ");
                Input.startSimple(Input.getMode() - 1);
                state = 10;
                break;
            case 10:
                // Walking. A step runs 4 pixels a frame to the next tile; keys are read between steps.
                if (!Input.isFinished() || tick()) {
                    break;
                }
                if (playerX != targetX || playerY != targetY) {
                    playerX += targetX > playerX ? 4 : targetX < playerX ? -4 : 0;
                    playerY += targetY > playerY ? 4 : targetY < playerY ? -4 : 0;
                } else if ((context.pressed & 0x20000) != 0) {
                    setPose(0, 2);
                    GameEngine.setSoftKeys("返回", " ");
                    state = 20;
                } else if ((context.pressed & 0x10000) != 0) {
                    int tile = cellAtPixel(frontX(), frontY());
                    if (tile >= 0 && npcAt(tile) >= 0) {
                        talk(npcAt(tile));
                    } else if (tile >= 0) {
                        setPose(WORK_POSE, 0);
                        state = 11;
                    }
                } else {
                    int keys = context.keysDown;
                    int dir = (keys & 0x4000) != 0 ? 0 : (keys & 0x8000) != 0 ? 1 : (keys & 0x2000) != 0 ? 2 : (keys & 0x1000) != 0 ? 3 : -1;
                    if (dir >= 0) {
                        walk(dir);
                    } else if (slideMode != 2) {
                        setPose(0, 2);
                    }
                }
                refreshFrame();
                break;
            case 11:
                // The work pose runs once, then the tile in front changes.
                refreshFrame();
                if (isMoveDone()) {
                    setPose(0, 2);
                    state = 10;
                    work(cellAtPixel(frontX(), frontY()));
                }
                break;
            case 12:
                // A message at the bottom; after a talk the neighbour's profile follows.
                if ((context.pressed & 0x30000) != 0) {
                    message = null;
                    if (talkNpc >= 0) {
                        state = 13;
                    } else {
                        toWalk();
                    }
                }
                break;
            case 13:
                if ((context.pressed & 0x30000) != 0) {
                    npcFrame[talkNpc] = -1;
                    talkNpc = -1;
                    toWalk();
                }
                break;
            case 20:
                // Menu: place a building, crop or animal, records, settings and save, world map.
                if ((context.pressed & 0x20000) != 0) {
                    toWalk();
                } else if ((context.pressed & 0x10000) != 0) {
                    if (cursor == 5) {
                        state = 30;
                    } else {
                        Input.startSimple(1);
                        state = 21;
                    }
                } else {
                    moveCursorVertical(MENU.length);
                }
                break;
            case 21:
                if (Input.isFinished()) {
                    pressed = false;
                    if (cursor < 3) {
                        // Categories 0 buildings, 1 crops, 2 livestock and pets; the choice comes
                        // back in cursorStep, -1 when cancelled.
                        scheduleWithParam(new ItemSelectScreen(), 8192, cursor);
                    } else {
                        scheduleWithParam(new RecordScreen(), 8192, cursor == 3 ? 1 : 11);
                    }
                    state = 22;
                }
                break;
            case 22:
                if (pressed) {
                    loadScreen();
                    // The records may have drawn other cats into the player's and the first
                    // neighbour's image sets.
                    setNyaImage(stats[slot][0], stats[slot][1], 0);
                    loadNpcImages();
                    Input.startSimple(0);
                    toWalk();
                    if (cursor < 3 && cursorStep >= 0) {
                        place(cursorStep);
                    }
                }
                break;
            case 30:
                if ((context.pressed & 0x30000) != 0) {
                    toWalk();
                }
                break;
            case 40:
                if (Input.isFinished()) {
                    leave(3);
                }
                break;
            case 41:
                if (Input.isFinished()) {
                    growth();
                    if (days[slot] < 9999) {
                        days[slot]++;
                    }
                    stage[slot] = -1;
                    stats[slot][10] = 0;
                    stats[slot][11] = 0;
                    stats[slot][14] &= ~2;
                    updateLove();
                    weather[slot][(days[slot] + 6) % 7] = randomVariant(days[slot] + 6);
                    phaseTimer = 0;
                    leave(1);
                }
                break;
            case 50:
                // Covered: into the neighbouring cell, on the matching edge of the same path.
                if (Input.isFinished()) {
                    if (exitDir == 0) {
                        mapX++;
                        playerX = 0;
                    } else if (exitDir == 2) {
                        mapX--;
                        playerX = 224;
                    } else if (exitDir == 1) {
                        mapY++;
                        playerY = 64;
                    } else {
                        mapY--;
                        playerY = 240;
                    }
                    targetX = playerX;
                    targetY = playerY;
                    clearMapTiles();
                    enterCell();
                    Input.startSimple(Input.getMode() - 1);
                    state = 10;
                }
                break;
            default:
                break;
        }
        enqueue(16384);
    }

    public final void paint(Graphics g) {
        if (state == 22) {
            return;
        }
        paintHud(g);
        drawMoney(g, 8, 24, slotMoney[currentSlot]);
        paintMap(g);
        if (state == 20) {
            drawLabelBar(g, 136, 52, 96, 120);
            drawOptionList(g, MENU, 150, 64, 16, 20, 0, 16719904, cursor, 0);
        }
        if (message != null) {
            drawPanelBottom(g, message);
        }
        if (state == 13) {
            drawDetail(g, 0, npcHouse[talkNpc], 1);
        }
        if (state == 30) {
            paintBackground(g);
            drawMiniMap(g, cellBytes[currentSlot], true);
        }
    }

    private void toWalk() {
        GameEngine.setSoftKeys("選單", " ");
        state = 10;
    }

    /**
     * The fill, images and music of the map; also restores what a sub-screen changed.
     */
    private static void loadScreen() {
        context.fillBackground = true;
        context.backgroundColor = 0;
        clearMainImages();
        // mainImages[1] for the profile panels, [6] for the world map; 4 and 7 stay loaded.
        loadMainImage(1);
        loadBackgroundTile();
        playMidi(2 + seasonOf(days[currentSlot]));
    }

    /**
     * Loads the map chip and tiles of cell (mapX, mapY) and puts up to three residents, picked at
     * random, on the free tile below the middle of their house.
     */
    private void enterCell() {
        for (int i = 0; i < 3; i++) {
            if (npcX[i] >= 0) {
                clearNyaImage(i + 1);
            }
            npcX[i] = -1;
            npcFrame[i] = -1;
        }
        loadMapChip();
        int[] houses = new int[180];
        int count = 0;
        for (int i = 0; i < 180; i++) {
            if (findItemCount(tileIndexAt(i)) > 0) {
                houses[count++] = tileIndexAt(i);
            }
        }
        int n = 0;
        while (n < 3 && count > 0) {
            int pick = randomInt(count);
            int house = houses[pick];
            houses[pick] = houses[--count];
            int item = getCellItem(house);
            int tile = cellAtPixel(tileX(house) + (width(item) - 1) / 2 * 16, tileY(house) + height(item) * 16);
            if (tile >= 0 && walkable(tile) && tile != cellAtPixel(playerX, playerY - 16)) {
                npcX[n] = tileX(tile);
                npcY[n] = tileY(tile) + 16;
                npcDir[n] = 1;
                npcHouse[n] = house;
                n++;
            }
        }
        loadNpcImages();
    }

    private static void loadNpcImages() {
        for (int i = 0; i < 3; i++) {
            if (npcX[i] >= 0) {
                setNyaImage(getItemBytes(npcHouse[i])[0], -1, i + 1);
            }
        }
    }

    /**
     * Leaves for the house: 3 back through the door, 1 the next morning.
     */
    private void leave(int param) {
        clearMapTiles();
        for (int i = 0; i < 3; i++) {
            if (npcX[i] >= 0) {
                clearNyaImage(i + 1);
            }
            npcX[i] = -1;
        }
        scheduleWithParam(new GameScene(), 4096, param);
        cancel();
    }

    /**
     * Counts the frames of the time of day. The day turns to evening (the night map chip), and at
     * the end of the evening the screen covers for the day change. True when that starts.
     */
    private boolean tick() {
        int slot = currentSlot;
        if (++phaseTimer < PHASE_FRAMES[stage[slot] > 0 ? 1 : 0]) {
            return false;
        }
        phaseTimer = 0;
        if (stage[slot] == 0) {
            stage[slot] = 1;
            loadMapChip();
            return false;
        }
        Input.start(15, true);
        state = 41;
        return true;
    }

    /**
     * Turns to dir and steps onto the tile in front if nothing blocks it. Off the field, the path
     * of an exit both cells share leads into the neighbour, and the home cell's upper path (a wall
     * exit with no cell exit) leads into the house.
     */
    private void walk(int dir) {
        playerDir = dir;
        int tile = cellAtPixel(frontX(), frontY());
        if (tile >= 0) {
            if (walkable(tile)) {
                targetX = frontX();
                targetY = frontY() + 16;
                if (slideMode != 1) {
                    beginMoveWith(0, dir, 1, 2);
                } else {
                    setMove(0, dir, 1, 2);
                }
                return;
            }
        } else {
            int bit = 1 << dir;
            int exits = getExitFlags(mapX, mapY);
            // makeMapField lays the paths on rows 4-5 and columns 7-8.
            boolean onPath = dir % 2 == 0 ? playerY == 128 || playerY == 144 : playerX == 112 || playerX == 128;
            if (onPath && (exits & bit) != 0 && (wallMask & bit) == 0) {
                exitDir = dir;
                Input.startSimple(1);
                state = 50;
            } else if (onPath && dir == 3 && (getWallFlags(mapX, mapY) & 8) != 0 && (exits & 8) == 0) {
                Input.startSimple(1);
                state = 40;
            }
        }
        setPose(0, 2);
    }

    /**
     * Rocks, items and neighbours block; weeds and water do not.
     */
    private static boolean walkable(int tile) {
        return getCellTerrain(tile) != 0 && anchorAt(tile) < 0 && npcAt(tile) < 0;
    }

    private static int npcAt(int tile) {
        for (int i = 0; i < 3; i++) {
            if (npcX[i] >= 0 && cellAtPixel(npcX[i], npcY[i] - 16) == tile) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An item is stored on its top-left tile and covers column 2 tiles across and column 1 down,
     * the sizes buildMapTiles draws (up to 3 x 3). Returns the tile holding the item that covers
     * tile, or -1.
     */
    private static int anchorAt(int tile) {
        int col = tile % 180 % 15;
        int row = tile % 180 / 15;
        for (int r = row; r >= 0 && r > row - 3; r--) {
            for (int c = col; c >= 0 && c > col - 3; c--) {
                int anchor = tile + c - col + (r - row) * 15;
                int item = getCellItem(anchor);
                if (item != 511 && c + width(item) > col && r + height(item) > row) {
                    return anchor;
                }
            }
        }
        return -1;
    }

    private static int width(int item) {
        return Math.max(1, itemTable[item][2]);
    }

    private static int height(int item) {
        return Math.max(1, itemTable[item][1]);
    }

    /**
     * FIRE on the tile in front: harvest a ripe crop or water it; take an animal's product or care
     * for it; clear rocks and weeds; till grass (digging up what is buried there); dig tilled soil
     * deeper until it is water.
     */
    private void work(int tile) {
        if (tile < 0) {
            return;
        }
        int anchor = anchorAt(tile);
        if (anchor >= 0) {
            int item = getCellItem(anchor);
            switch (itemTable[item][0]) {
                case 0:
                case 1:
                    if (getCellAmount(anchor) >= itemTable[item][6]) {
                        harvest(item, item);
                        clearFields(anchor);
                        setCellItem(anchor, 511);
                    } else {
                        // Watered until the day change (bit 31; buildMapTiles draws wet soil).
                        setCellFlagged(anchor, true);
                    }
                    break;
                case 3:
                case 5:
                    if (itemTable[item][0] == 3 && getCellState(anchor) >= itemTable[item][6]) {
                        // The product is one of the two related items of columns 16 and 17.
                        int product = itemTable[item][16];
                        if (itemTable[item][17] >= 0 && (product < 0 || randomInt(2) == 0)) {
                            product = itemTable[item][17];
                        }
                        if (product >= 0) {
                            harvest(item, product);
                        }
                        setCellState(anchor, 0);
                    } else {
                        // Cared for until the day change.
                        setCellFlagged(anchor, true);
                    }
                    break;
                default:
                    break;
            }
        } else {
            int terrain = getCellTerrain(tile);
            if (terrain < 2) {
                setCellType(tile, 2);
            } else if (terrain < 4) {
                setCellType(tile, 4);
                dig(tile);
            } else if (terrain == 4) {
                int depth = getCellDepth(tile) + 1;
                if (depth < 3) {
                    setCellDepth(tile, depth);
                } else {
                    setCellDepth(tile, 0);
                    setCellType(tile, 9);
                }
            }
        }
        buildMapTiles();
    }

    /**
     * Adds the yield (column 7, at least 1) of source as item to the harvest stock, in a random
     * quality row 0..2, and records the item for the mission goals.
     */
    private static void harvest(int source, int item) {
        int quality = randomInt(3);
        itemStates[currentSlot][item][quality] = addClamped(itemStates[currentSlot][item][quality], Math.max(1, itemTable[source][7]));
        markCollected(item);
    }

    /**
     * The buried items GameScene placed on grass for today: one under this tile goes into stock.
     */
    private void dig(int tile) {
        int cell = mapX + mapY * 6;
        for (int k = 0; k < 8; k++) {
            if (buriedItems[currentSlot][cell][k] >= 0 && buriedTiles[currentSlot][cell][k] == tile % 180) {
                int item = buriedItems[currentSlot][cell][k];
                addStock(item, 1);
                buriedItems[currentSlot][cell][k] = -1;
                buriedTiles[currentSlot][cell][k] = -1;
                message = new StringBuffer().append("挖到了").append(itemNames[item]).toString();
                state = 12;
            }
        }
    }

    /**
     * Clears bits 17-31 (count, amount, flag, state, timer and the three flags).
     */
    private static void clearFields(int tile) {
        setCellCount(tile, 0);
        setCellAmount(tile, 0);
        setCellSpecial(tile, false);
        setCellOwned(tile, false);
        setCellFlagged(tile, false);
    }

    /**
     * Puts the chosen item in front of the cat, its area reaching away from the cat. Crops need
     * tilled soil, the rest grass, on every tile of the area, with nothing standing there.
     */
    private void place(int item) {
        int x = frontX();
        int y = frontY();
        if (playerDir == 2) {
            x -= (width(item) - 1) * 16;
        }
        if (playerDir == 3) {
            y -= (height(item) - 1) * 16;
        }
        boolean crop = itemTable[item][0] < 2;
        boolean fits = true;
        for (int r = 0; r < height(item); r++) {
            for (int c = 0; c < width(item); c++) {
                int tile = cellAtPixel(x + c * 16, y + r * 16);
                int terrain = tile < 0 ? -1 : getCellTerrain(tile);
                if (tile < 0 || !walkable(tile) || (crop ? terrain != 4 : terrain != 2 && terrain != 3)) {
                    fits = false;
                }
            }
        }
        if (!fits) {
            message = "這裡放不下";
            state = 12;
            return;
        }
        int anchor = cellAtPixel(x, y);
        clearFields(anchor);
        setCellItem(anchor, item);
        if (itemTable[item][0] >= 3) {
            // An animal starts content (flag 4; below 4 paintMap shows it unhappy) and counts as
            // raised: collected for the missions, seen for the catalogue.
            setCellFlag(anchor, 4);
            markCollected(item);
            itemStates[currentSlot][item][0] = addClamped(itemStates[currentSlot][item][0], 0);
        }
        addStock(item, -1);
        buildMapTiles();
    }

    /**
     * Talks to neighbour i: their line by mood (talk.bin 231-270, 8 per mood level), a mood change
     * by whether they like the player's cat's personality, the meeting in bookMask and one more
     * talk in the house's count (its marker shows while below 8).
     */
    private void talk(int i) {
        byte[] data = getItemBytes(npcHouse[i]);
        setMpVarNo(data[0]);
        String text = talkTexts[231 + data[1] / 10 * 8 + randomInt(8)];
        npcFrame[i] = parseIndex(text);
        message = expandTokens(text);
        npcDir[i] = (playerDir + 2) % 4;
        int personality = stats[currentSlot][2];
        int mood = data[1] + 2;
        if (personality == PERSONALITY_LIKES[(data[2] & 15) * 3 + 0]) {
            mood = data[1] + 10;
        }
        if (personality == PERSONALITY_LIKES[(data[2] & 15) * 3 + 1]) {
            mood = data[1] - 10;
        }
        data[1] = (byte) (mood < 0 ? 0 : mood > 40 ? 40 : mood);
        bookMask |= 1L << data[0];
        if (getCellCount(npcHouse[i]) < 8) {
            setCellCount(npcHouse[i], getCellCount(npcHouse[i]) + 1);
        }
        talkNpc = i;
        setPose(0, 2);
        GameEngine.setSoftKeys(" ", " ");
        state = 12;
    }

    /**
     * The day change over every cell of the world. Watered crops grow a day (2 in the half days of
     * column 6). Buildings grow a day towards column 6, then are finished (bit 30, amount 0), and
     * a finished house without a resident gets one. Cared-for livestock move a day towards their
     * product (state up to column 6) and grow content (flag), neglected animals less content.
     * Watering and care (bit 31) last one day.
     */
    private static void growth() {
        for (int cell = 0; cell < 36; cell++) {
            if (cellTypeOf(cell % 6, cell / 6) == 0) {
                continue;
            }
            for (int tile = cell * 180; tile < cell * 180 + 180; tile++) {
                int item = getCellItem(tile);
                if (item == 511) {
                    continue;
                }
                int full = itemTable[item][6];
                switch (itemTable[item][0]) {
                    case 0:
                    case 1:
                        if (isCellFlagged(tile)) {
                            setCellAmount(tile, Math.min(getCellAmount(tile) + 2, full));
                        }
                        break;
                    case 2:
                        if (!isCellOwned(tile)) {
                            if (getCellAmount(tile) + 2 < full) {
                                setCellAmount(tile, getCellAmount(tile) + 2);
                                break;
                            }
                            setCellOwned(tile, true);
                            setCellAmount(tile, 0);
                            markCollected(item);
                            itemStates[currentSlot][item][0] = addClamped(itemStates[currentSlot][item][0], 0);
                        }
                        if (getCellAmount(tile) == 0) {
                            moveIn(cell, tile);
                        }
                        break;
                    case 3:
                    case 5: {
                        int flag = getCellFlag(tile);
                        if (isCellFlagged(tile)) {
                            if (itemTable[item][0] == 3) {
                                setCellState(tile, Math.min(getCellState(tile) + 2, Math.min(full, 30)));
                            }
                            flag = Math.min(flag + 1, 15);
                        } else if (flag > 0) {
                            flag--;
                        }
                        setCellFlag(tile, flag);
                        break;
                    }
                    default:
                        break;
                }
                setCellFlagged(tile, false);
            }
        }
    }

    /**
     * A neighbour cat (0-59, one not yet living in the world when there is one) moves into a free
     * record of the cell: {cat, mood 20, personality, liked item, disliked item}. The house's
     * amount becomes the record number + 1 and its talk count 0.
     */
    private static void moveIn(int cell, int house) {
        byte[][] records = cellData[currentSlot][cell];
        int k = 0;
        while (k < records.length && records[k][0] >= 0) {
            k++;
        }
        if (k == records.length) {
            return;
        }
        boolean[] living = new boolean[60];
        for (int c = 0; c < 36; c++) {
            for (int j = 0; j < records.length; j++) {
                int cat = cellData[currentSlot][c][j][0];
                if (cat >= 0 && cat < 60) {
                    living[cat] = true;
                }
            }
        }
        int[] free = new int[60];
        int count = 0;
        for (int cat = 0; cat < 60; cat++) {
            if (!living[cat]) {
                free[count++] = cat;
            }
        }
        byte[] data = records[k];
        data[0] = (byte) (count > 0 ? free[randomInt(count)] : randomInt(60));
        data[1] = 20;
        data[2] = randomPersonality();
        data[3] = randomItem(10, -1, -1);
        data[4] = randomItem(10, data[3], -1);
        setCellAmount(house, k + 1);
        setCellCount(house, 0);
    }
}
