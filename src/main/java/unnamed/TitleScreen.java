/*
 * Runs the title sequence and the menus reached from it as one state machine, with run() called
 * once per frame and paint() choosing what to draw from the tens digit of state. States 0 to 30
 * set up the scene and scroll the title in; 32 and 33 are the title with its exit dialog; 40 to 42
 * the main menu; 50 to 52 the save-slot menu; and 60 to 63 level selection. Most changes start an
 * Input transition and move on only once Input.isFinished() reports it done. RecordScreen is
 * started and returns through states 90 and 91, which wait for this.pressed; GameScene replaces
 * this screen.
 */
package unnamed;

import au.Authorize;

import javax.microedition.lcdui.Graphics;

public final class TitleScreen extends GameCore {
    /**
     * Set in state 50 when the second row of the slot menu was confirmed. That row exists only for
     * a used slot, and state 52 then loads the saved game.
     */
    private boolean confirmed;

    /**
     * Vertical offset of the title layers. It starts at 100 and falls to 0, at which point the
     * menu appears.
     */
    private int scrollY;

    /**
     * Advanced once per paint; it drives the horizontal drift of layers 2 and 4.
     */
    private int bgAnim; // 背景ループアニメ用

    /**
     * Step of the idle animation in state 32. A negative value is a pause: the default branch
     * counts 40 frames in pageIndex, then flips the sign, so -2 resumes at 2.
     */
    private int subState; // 动画子状态

    /**
     * Poses played one after another in steps 2 to 4.
     */
    private int[] sequence = new int[]{11, 10, 8};

    public final void run() {
        try {
            switch (this.state) {
                // Clears the remembered page and cursor positions of the item list and the puzzle
                // menu each time the title starts.
                case 0:
                    context.fillBackground = true;
                    context.backgroundColor = 2474239;
                    phaseTimer = 0;
                    ItemSelectScreen.resetSelections();
                    PuzzleMenuScreen.resetPageState();
                    this.state = 10;
                    break;
                case 10:
                    playMidi(0);
                    this.pageCount = GameCore.randomInt(10);
                    // pageCount here picks which character image the scene shows.
                    setNyaImage(this.pageCount, 14, 0);
                    setNyaBodyImage(this.pageCount);
                    this.playerY = 227;
                    this.scrollY = 100;
                    // pageIndex holds a 25-frame delay before scrolling; scrollY then falls 2 per
                    // frame, so the scroll takes 50 more frames.
                    this.pageIndex = 25;
                    this.bgAnim = -40;

                    GameEngine.setSoftKeys(" ", " ");
                    enqueue(imageIds[6]);
                    this.state = 28;
                    break;
                case 28:
                    // The character enters from x 256. The main menu also returns to state 28,
                    // which restarts the walk.
                    this.playerX = 256;
                    this.playerDir = 2;
                    this.subState = 0;
                    beginMoveWith(0, this.playerDir, 1, 2);

                    Input.startSimple(Input.getMode() - 1);

                    this.state = 30;
                    break;
                case 30:
                    this.pageIndex--;
                    if (this.pageIndex <= 0) {
                        this.scrollY -= 2;
                    }
                    if (this.scrollY < 0) {
                        this.scrollY = 0;
                    }
                    if (Input.isFinished()) {
                        // any key skips the intro scroll
                        if (this.scrollY > 0 && context.pressed != 0) {
                            this.scrollY = 0;
                            this.bgAnim = 0;
                        }
                        if (this.scrollY == 0) {
                            GameEngine.setSoftKeys("結束", "玩更多");
                            this.state = 32;
                        }
                    }
                    break;
                case 32:
                    // 0x20000 opens the exit dialog with the cursor on row 1, the row that returns
                    // here. 0x40000 opens the address from Authorize parameter 4 and exits.
                    // 0x10000 goes to the main menu.
                    if ((context.pressed & 0x20000) != 0) {
                        GameEngine.setSoftKeys(" ", " ");
                        this.cursor = 1;
                        this.state = 33;
                        break;
                    }
                    if ((context.pressed & 0x40000) != 0) {
                        stopMidi();
                        BaseScreen.openUrl(Authorize.getParam(4), null);
                        BaseScreen.exit();
                        return;
                    }
                    if ((context.pressed & 0x10000) != 0) {
                        Input.startSimple(1);
                        this.state = 34;
                        break;
                    }
                    refreshFrame();
                    // Step 0 pauses. Step 1 walks left 3 px per frame to x 144. Steps 2 to 4 play
                    // the three poses with a pause after each. Step 5 walks off past x -32, and
                    // step 6 then alternates with -6 through the default branch, so the character
                    // stays gone.
                    switch (this.subState) {
                        case 0:
                            this.selection = 0;
                            this.pageIndex = 0;
                            subState = -(this.subState + 1);
                            break;
                        case 1:
                            this.playerX -= 3;
                            if (this.playerX <= 144) {
                                setPose(0, 2);
                                this.selection = 0;
                                subState = -(this.subState + 1);
                            }
                            break;
                        case 2:
                            setPose(sequence[this.selection], 1);
                            this.subState++;
                            break;
                        case 3:
                            // moveLoops is read from GameCore. The pose is held until it reaches 3.
                            if (this.moveLoops >= 3) {
                                setPose(0, 2);
                                subState = -(this.subState + 1);
                            }
                            break;
                        case 4:
                            this.selection++;
                            if (this.selection < 3) {
                                this.subState = 2;
                                break;
                            }
                            beginMoveWith(0, this.playerDir, 1, 2);
                            ++this.subState;
                            break;
                        case 5:
                            this.playerX -= 3;
                            if (this.playerX < -32) {
                                this.subState++;
                            }
                            break;
                        default: {
                            // wait state
                            this.pageIndex++;
                            if (this.pageIndex > 40) {
                                this.pageIndex = 0;
                                subState = -(this.subState);
                            }
                            break;
                        }
                    }
                    break;
                case 33:
                    // keeps the background still while the exit dialog is open
                    this.bgAnim--;
                    if ((context.pressed & 0x10000) != 0) {
                        // Row 0 of the dialog quits; any other row closes it.
                        if (this.cursor == 0) {
                            context.quitRequested = true;
                            break;
                        }
                        GameEngine.setSoftKeys("結束", "玩更多");
                        this.state = 32;
                        break;
                    }
                    this.moveCursorVertical(2);
                    break;
                case 34:
                    if (Input.isFinished()) {
                        enqueue(imageIds[8]);
                        GameEngine.setSoftKeys("返回", " ");
                        Input.startSimple(0);
                        this.cursor = 0;
                        this.state = 40;
                    }
                    break;
                case 40:
                    if (Input.isFinished()) {
                        if ((context.pressed & 0x20000) != 0) {
                            Input.startSimple(1);
                            this.state = 41;
                            break;
                        }
                        if ((context.pressed & 0x10000) != 0) {
                            Input.startSimple(1);
                            this.state = 42;
                            break;
                        }
                        // When GAME_RELEASE_MODE is false, row 1 is skipped. Moving onto it from
                        // row 0 jumps to row 2, moving onto it from row 2 jumps to row 0, and
                        // paint greys it out.
                        int backup = this.cursor;
                        this.moveCursorVertical(4);
                        if (!GAME_RELEASE_MODE && this.cursor == 1) {
                            this.cursor = backup >= 1 ? 0 : 2;
                        }
                    }
                    break;
                case 41:
                    if (Input.isFinished()) {
                        enqueue(imageIds[6]);
                        this.state = 28;
                    }
                    break;
                case 42:
                    if (Input.isFinished()) {
                        // Rows 0 and 1 pick save slot 0 or 1 and open the slot menu, with the
                        // cursor on the second row when that slot is in use. Rows 2 and 3 open
                        // RecordScreen with parameter 0 or 10 and wait in state 90.
                        switch (this.cursor) {
                            case 0:
                            case 1:
                                GameCore.currentSlot = this.cursor;
                                Input.startSimple(0);
                                this.cursor = GameCore.slotUsed[GameCore.currentSlot] ? 1 : 0;
                                this.state = 50;
                                break;
                            case 2: {
                                // -1 marks no value; otherwise only the low byte is passed on.
                                if (GameCore.slotStats[0][0] != -1) {
                                    GameCore.setMpVarSon(GameCore.slotStats[0][0] & 255);
                                }
                                this.scheduleWithParam(new RecordScreen(), 8192, 0);
                                this.pressed = false;
                                this.state = 90;
                                break;
                            }
                            case 3:
                                this.scheduleWithParam(new RecordScreen(), 8192, 10);
                                this.pressed = false;
                                this.state = 90;
                                break;
                        }
                    }
                    break;
                case 50:
                    if (Input.isFinished()) {
                        if ((context.pressed & 0x20000) != 0) {
                            Input.startSimple(1);
                            this.state = 51;
                            break;
                        }
                        if ((context.pressed & 0x10000) != 0) {
                            // Loading a save or starting in slot 0 uses transition 15. A new game
                            // in slot 1 uses 1 before the level list.
                            this.confirmed = this.cursor == 1;
                            Input.startSimple(!this.confirmed && GameCore.currentSlot != 0 ? 1 : 15);
                            this.state = 52;
                            break;
                        }
                        // Only a used slot offers the second row.
                        int count = 1;
                        if (GameCore.slotUsed[GameCore.currentSlot]) {
                            count = 2;
                        }
                        this.moveCursorVertical(count);
                    }
                    break;
                case 51:
                    if (Input.isFinished()) {
                        Input.startSimple(0);
                        this.cursor = GameCore.currentSlot;
                        this.state = 40;
                    }
                    break;
                case 52:
                    if (Input.isFinished()) {
                        // Loading starts GameScene with 2. A new game in slot 0 backs the slot up
                        // and starts with parameter 0 without a level choice; slot 1 shows the
                        // level list first.
                        if (this.confirmed) {
                            GameCore.loadGame();
                            this.scheduleWithParam(new GameScene(), 4096, 2);
                            this.cancel();
                        } else if (GameCore.currentSlot == 0) {
                            GameCore.backupSlot(GameCore.currentSlot);
                            this.scheduleWithParam(new GameScene(), 4096, 0);
                            this.cancel();
                        } else {
                            enqueue(imageIds[7]);
                            GameEngine.setSoftKeys("返回", "記錄");
                            Input.startSimple(0);
                            this.state = 60;
                        }
                        this.cursor = 0;
                    }
                    break;
                case 60:
                    if (Input.isFinished()) {
                        if ((context.pressed & 0x20000) != 0) {
                            Input.startSimple(1);
                            this.state = 61;
                            break;
                        }
                        // 0x40000 opens RecordScreen with 2 plus the highlighted level and comes
                        // back through state 91.
                        if ((context.pressed & 0x40000) != 0) {
                            Input.startSimple(1);
                            this.state = 63;
                            break;
                        }
                        if ((context.pressed & 0x10000) != 0) {
                            // The chosen row becomes the level index, and state 62 starts the game
                            // once the transition ends.
                            GameCore.levelIndex = this.cursor;

                            Input.start(15, true);
                            this.state = 62;
                            break;
                        }
                        // Selectable levels are subLevel + 1, capped at the five rows paint
                        // draws. With subLevel 2, rows 0..2 can be chosen.
                        int max = GameCore.subLevel + 1;
                        if (max > 5) {
                            max = 5;
                        }
                        this.moveCursorVertical(max);
                    }
                    break;
                case 61:
                    if (Input.isFinished()) {
                        enqueue(imageIds[8]);
                        GameEngine.setSoftKeys("返回", " ");
                        Input.startSimple(0);
                        this.cursor = 0;
                        this.state = 50;
                    }
                    break;
                case 62:
                    if (Input.isFinished()) {
                        GameCore.backupSlot(GameCore.currentSlot);

                        this.scheduleWithParam(new GameScene(), 4096, 0);
                        this.cancel();
                    }
                    break;
                case 63:
                    if (Input.isFinished()) {
                        this.scheduleWithParam(new RecordScreen(), 8192, 2 + this.cursor);
                        this.pressed = false;
                        this.state = 91;
                    }
                    break;
                case 90:
                    // Once RecordScreen has set pressed again, this restores the background fill
                    // and music and returns to the main menu.
                    if (this.pressed) {
                        context.fillBackground = true;
                        playMidi(0);

                        enqueue(imageIds[8]);
                        GameEngine.setSoftKeys("返回", " ");

                        Input.startSimple(0);
                        this.state = 40;
                    }
                    break;
                case 91:
                    // The same return as state 90, but back to the level list with its soft keys.
                    if (this.pressed) {
                        context.fillBackground = true;
                        playMidi(0);

                        enqueue(imageIds[7]);
                        GameEngine.setSoftKeys("返回", "記錄");

                        Input.startSimple(0);
                        this.state = 60;
                    }
                    break;
                case 200:
                    // Waits one frame before context.reset() and the return to the title menu.
                    this.state = 201;
                    break;
                case 201:
                    context.reset();
                    GameEngine.setSoftKeys("結束", "玩更多");
                    this.state = 32;
                    break;
            }
            this.enqueue(16384);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("title step  :  " + e.toString());
        }
    }

    public final void paint(Graphics g) {
        try {
            // bgAnim advances once per paint. Layer 2 moves 1 px and layer 4 moves 2 px per frame,
            // each wrapping every 320. At bgAnim 0, kitten is 68 - 80 + 12 = 0 and kitty is 528 %
            // 320 - 264 = -56.
            this.bgAnim++;
            int kitten = ((this.bgAnim + 68) % 320 - 80) + 12;
            int kitty = ((this.bgAnim + 264) * 2 % 320 - 80) - 184;

            if (state / 10 == 3) {
                // Parallax: with scrollY 100, layers 1, 2, 4 and 8 sit 100, 33, 50 and 300 px
                // down, and all reach 0 together.
                drawLayerAt(g, GameCore.imageIds[6], 0, scrollY, 1L);
                drawLayerAt(g, GameCore.imageIds[6], kitten, scrollY / 3, 2L);
                drawLayerAt(g, GameCore.imageIds[6], kitty, scrollY / 2, 4L);
                drawLayerAt(g, GameCore.imageIds[6], 0, scrollY * 3, 8L);
                if (scrollY == 0) {
                    drawItems(g, GameCore.imageIds[6], 48L);
                    GameCore.drawButton(g, GameCore.textTable[0], 120, 153 + GameCore.offsetY, 1, 1, 16777215);
                }
                // Exit dialog from textTable[92], with its own cursor.
                if (state == 33) {
                    drawPanelText(g, GameCore.textTable[92], this.cursor, 40, 80, 160, 80, 0);
                }
            }

            if (state / 10 == 4) {
                drawLayerAt(g, GameCore.imageIds[6], kitten, 0, 2L);
                drawLayerAt(g, GameCore.imageIds[6], kitty, 0, 4L);
                drawItems(g, GameCore.imageIds[8], 9223372036850352121L);

                GameCore.drawButton(g, GameCore.textTable[1], 120, GameCore.offsetY, 1, 1, 16777215);
                drawFrame(g, 1, 72, 32 + this.cursor * 20, 96);

                // Rows come from textTable[2..5]. The highlighted row is drawn in 16777024 with
                // style 2, and the skipped row 1 in 5254664 when GAME_RELEASE_MODE is false.
                for (int i = 0; i < 4; i++) {
                    int fillColor = cursor == i ? 16777024 : 16777215;
                    if (!GAME_RELEASE_MODE && i == 1) {
                        fillColor = 5254664;
                    }
                    int style = fillColor == 16777024 ? 2 : 1;
                    drawButton(g, GameCore.textTable[2 + i], 120, 28 + GameCore.offsetY + i * 20, 1, style, fillColor);
                }

                // Help line for the highlighted row.
                drawTextCenter(g, GameCore.textTable[6 + this.cursor], 149);

                // Both layers shift down 20 px per row to follow the cursor.
                drawLayerAt(g, GameCore.imageIds[8], 0, this.cursor * 20, 0x20000L);
                drawLayerAt(g, GameCore.imageIds[8], 0, this.cursor * 20, 0x400000L);
            }

            if (state / 10 == 5) {
                drawLayerAt(g, GameCore.imageIds[6], kitten, 0, 2L);
                drawLayerAt(g, GameCore.imageIds[6], kitty, 0, 4L);
                drawItems(g, GameCore.imageIds[8], 9223372036850321401L);

                drawFrame(g, 1, 72, 32 + this.cursor * 20, 96);
                // The title repeats the main-menu label of the chosen slot, textTable[2] or
                // textTable[3].
                int slotIndex = GameCore.currentSlot == 0 ? 2 : 3;
                GameCore.drawButton(g, GameCore.textTable[slotIndex], 120, GameCore.offsetY, 1, 1, 16777215);

                int color = cursor == 0 ? 16777024 : 16777215;
                int style = color == 16777024 ? 2 : 1;
                GameCore.drawButton(g, GameCore.textTable[10], 120, 28 + GameCore.offsetY, 1, style, color);

                color = cursor == 1 ? 16777024 : 16777215;
                style = color == 16777024 ? 2 : 1;
                GameCore.drawButton(g, GameCore.textTable[11], 120, 48 + GameCore.offsetY, 1, style, color);

                drawTextCenter(g, GameCore.textTable[12 + this.cursor], 149);

                drawLayerAt(g, GameCore.imageIds[8], 0, this.cursor * 20, 0x20000L);
                drawLayerAt(g, GameCore.imageIds[8], 0, this.cursor * 20, 0x400000L);
            }

            if (state / 10 == 6) {
                drawLayerAt(g, GameCore.imageIds[6], kitten, 0, 2L);
                drawLayerAt(g, GameCore.imageIds[6], kitty, 0, 4L);

                drawItems(g, GameCore.imageIds[7], 9223372036838129657L);

                drawFrame(g, 1, 8, 32 + this.cursor * 20, 224);
                GameCore.drawButton(g, GameCore.textTable[3], 120, GameCore.offsetY, 1, 1, 16777215);

                // Five level rows. Rows at or past subLevel + 1 are greyed out, and the cursor
                // can't reach them.
                for (int j = 0; j < 5; j++) {
                    int filledColor = 16777215;
                    if (cursor == j) {
                        filledColor = 16777024;
                    } else if (j >= GameCore.subLevel + 1) {
                        filledColor = 5254664;
                    }

                    int style = filledColor == 16777024 ? 2 : 1;
                    drawButton(g, GameCore.textTable[14 + j], 16, 28 + GameCore.offsetY + j * 20, 20, style, filledColor);
                }

                drawLayerAt(g, GameCore.imageIds[7], 0, this.cursor * 20, 0x400000L);
                drawLayerAt(g, GameCore.imageIds[7], 0, this.cursor * 20, 0x800000L);
                drawLabelBar(g, 8, 136, 224, 52);

                // Help text from textTable[216 + cursor].
                drawTextCenter(g, GameCore.textTable[216 + this.cursor], 149);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("title draw  --- " + e.toString());
        }
    }
}
