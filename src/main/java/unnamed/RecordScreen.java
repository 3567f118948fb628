/*
 * Runs a record and settings screen as a numbered state machine: run handles one tick of input for
 * the current step, and paint draws that step from the same fields. Depending on cursorStep it
 * opens a settings list with sound, saving and reset rows, a record menu that leads to village and
 * mission records, or a catalogue of items sorted into worlds, grid pages and detail pages. Most
 * step changes are deferred through setPendingStep and applyPendingStep, which hold the new step
 * until the running Input sequence finishes. Static fields keep the world, item and slot positions
 * between instances, and the paint of the grid step computes the levelCode that run reads
 * afterwards.
 */
package unnamed;

import au.Authorize;

import javax.microedition.lcdui.Graphics;

/**
 * Works on step, cursor, cursorStep, pressed and context, which come from its superclasses; run
 * and paint both read and change them.
 */
public final class RecordScreen extends GameCore
{
    /**
     * Choice in the two-option confirmation dialogs of steps 13 and 14; 0 is the option that
     * cancels, and each dialog starts at 0.
     */
    private int selectedOption;
    /**
     * Row in the chapter list, 0 to 7; row 7 is the final return entry rather than a chapter.
     */
    private int chapterIndex;
    /**
     * Index into levelTitles for the level text page, kept between 7 and 32 by step 21.
     */
    private int levelNo;

    /**
     * Value from getCurrentMidi taken on entering the settings list, replayed whenever a setting
     * changes and in step 31.
     */
    private int savedMidi;
    /**
     * Text of the confirmation or result box drawn in steps 13, 14 and 16.
     */
    private String message;
    /**
     * Seven chapter labels plus a return entry, filled once in step 0.
     */
    private static String[]chapterNames = new String[8];
    /**
     * First level number of each chapter; the last entry is only an upper bound, so chapter c
     * covers chapterStarts[c] to chapterStarts[c+1]-1, e.g. chapter index 3 covers levels 17 and
     * 18.
     */
    private static final int[]chapterStarts = {7,9,16,17,19,24,27,33};

    /**
     * Selected row of the world list, 0 to 5; it wraps both ways in step 80 and picks the triple
     * in stageRanges.
     */
    public static int worldIndex=0;
    /**
     * Page shown in the grid of step 90, from 0 to stageCount-1.
     */
    public static int stageIndex;

    /**
     * Number of grid pages of the current world, copied from the third value of its stageRanges
     * triple.
     */
    public static int stageCount;

    /**
     * Cell on the current grid page, counted row by row; bit 0x80 is set while the highlight sits
     * on the page title instead, and the low bits keep the cell to return to.
     */
    public static int cellCursor;

    /**
     * Item id on display; the paint of step 90 derives it from page and cell, and steps 90 and 100
     * read it afterwards.
     */
    public static int levelCode;

    /**
     * Bit number in bookMask of the entry shown on the book page, 0 to 60.
     */
    public static int itemIndex;
    /**
     * Village record, 0 to 2, used directly as the slotStats row and availableMask bit.
     */
    public static int villageRecord;
    /**
     * Mission record, 0 to 4; the matching slotStats row and availableMask bit are missionRecord +
     * 3.
     */
    public static int missionRecord;
    /**
     * Step to switch to once the current Input sequence finishes; 0 means no switch is waiting, so
     * step 0 can never be a deferred target.
     */
    public static int pendingStep;
    /**
     * Step to go back to from the full text view of step 120, either 50 or 70.
     */
    public static int returnStep;

    // one bit per detail slot that holds data
    public static int availableMask;

    /**
     * Text of the dialog box drawn in step 130.
     */
    public static String dialogText;

    /**
     * Step restored when the dialog of step 130 is closed.
     */
    public static int returnToStep;

    /**
     * Labels of the three rows of the record menu; step 5 may replace the first two when
     * cursorStep is 1.
     */
    public static String[]menuLabels= new String[3];
    // triples of first id, last id and page count for each world
    public static int[]stageRanges={ 0,104,7, 105,164,8, 165,254,3, 195,239,3, 255,269,1, 501,561,4};
    /**
     * Names of the six worlds, used as row labels in step 80 and in the page titles of steps 90
     * and 100.
     */
    public static String[]worldNames= {textTable[32],textTable[33],textTable[34],textTable[35],textTable[36],textTable[37]};

    /**
     * Opens the dialog of step 130 with the given text and makes closing it return to the step
     * active at the call; the switch itself waits for the Input sequence started by
     * setPendingStep.
     */
    private void showDialog(String msg)
    {
        dialogText = msg;
        returnToStep = state;
        setPendingStep(130);
    }

    /**
     * Defers a step change: the target is stored, the soft labels are blanked and an Input
     * sequence is started with 1, and applyPendingStep does the switch later.
     */
    private static void setPendingStep(int num)
    {
        pendingStep = num;
        GameEngine.setSoftKeys(" ", " ");
        Input.startSimple(1);
    }

    /**
     * Completes a deferred step change and tells run whether to skip this tick. While a target
     * waits and Input has not finished it returns true, so run only enqueues; once finished it
     * commits the step, clears pendingStep, sets the soft labels, starts Input with 0 and returns
     * false, so the new step's case already runs in the same tick.
     */
    private boolean applyPendingStep()
    {
        if (pendingStep == 0)
        {
            return false;
        }
        if (!Input.isFinished())
        {
            return true;
        }
        state = pendingStep;
        pendingStep = 0;
        // Only steps 50 and 70 get a second soft label; all other steps show just the first.
        switch (state)
        {
            case 70:
            case 50:
                GameEngine.setSoftKeys("返回","地圖");
                break;
            default:
                GameEngine.setSoftKeys("返回"," ");
                break;
        }
        Input.startSimple(0);
        return false;
    }



    /**
     * Gives the 1-based number of an item id within its group by subtracting the group's first id;
     * id 130 lies in 105 to 164 and gives 26. Ids of 270 and above fall through to 0.
     */
    private static int toPageIndex(int id)
    {
        if(id < 105) return id + 1; else if(id < 165) return id + 1 - 105;else if(id < 195) return id + 1 - 165; else if(id < 240) return id+1-195;else if(id < 255) return id+ 31-240; else if(id < 270) return id+1-255;

        return 0;
    }

    /**
     * Maps an item id to the worldNames index of its group; ids 240 to 254 map to group 2, the
     * same as 165 to 194, and ids of 270 or more give -1.
     */
    private static int toPageGroup(int id)
    {
        if(id < 105) return 0; else if(id < 165) return 1; else if(id < 195) return 2; else if(id < 240) return 3;else if(id < 255) return 2; else if(id < 270) return 4;

        return -1;
    }

    /**
     * Reports whether any of columns 10 to 15 of the item's itemTable row, except column 14, is
     * zero or greater; all six columns are checked even after a match.
     */
    private static boolean hasEvent(int id)
    {
        boolean r = false;
        for(int i = 10; i <= 15; i++)
        {
            if(itemTable[id][i] >= 0 && i != 14)
            {
                r = true;
            }
        }
        return r;
    }


    /**
     * Draws the item's description text at a fixed position near the bottom of the detail page of
     * step 100.
     */
    private static void drawDescription(Graphics g, int id)
    {
        drawTextBlock(g, itemDescriptions[id], 18, 204);
    }

    /**
     * Loads the picture for a detail slot: slotStats[slot][0] packs a type in its high 16 bits and
     * an id in its low 16 bits. Types 255 to 269 become an icon of 0 to 14 and any other type
     * gives -1; e.g. 0x01020007 gives type 258, icon 3 and id 7, so setNyaImage gets 7, 3 and 0.
     */
    private static void selectItem(int slot)
    {
        int t = slotStats[slot][0] >> 16 & '\uffff';
        int id = slotStats[slot][0] & '\uffff';
        int icon=0;
        if(t >= 255 && t <= 269)
        {
            icon = t - 255;
        } else
        {
            icon = -1;
        }
        setNyaImage(id % 10, icon, 0);
    }

    /**
     * Draws one detail slot, the same page for village records (slots 0 to 2) and mission records
     * (3 to 7), from the slot's slotStats row: column 0 gives picture type and id, 1 a name index,
     * 2 a rank value, 3 packed prefix and kind, 4 to 9 six numeric lines and 10 packed description
     * bits.
     */
    private void drawDetail(Graphics g, int slot)
    {
        // Same decoding as selectItem; types outside 255 to 269 are drawn with -1.
        int t = slotStats[slot][0] >> 16 & '\uffff';
        int id = slotStats[slot][0] & '\uffff';
        if(t >= 255 && t <= 269)
        {
            t -= 255;
        } else
        {
            t = -1;
        }
        paintBackground(g);
        drawFrame(g, 2, 56, 4, 128);
        DrawHelper.setColor(g, 0xffff40);
        // Slot titles come from textTable starting at 24, one per slot.
        drawButton(g, textTable[24 + slot], 120, offsetY, 1, 2, 0xffff40);

        // arrows only when more than one slot of this group can be shown
        int mask = availableMask & 7;
        // Mission slots test only bits 3 to 7 and village slots only bits 0 to 2, so each group is
        // judged on its own; with availableMask 0x15 and slot 2 the village bits are 5, not equal
        // to 4, so arrows appear.
        if(slot >= 3)
        {
            mask = availableMask & 0xf8;
        }
        // The arrows are also hidden when cursorStep is 2 or more, because step 70 then clears the
        // triggers that would change slot.
        if(mask != 1 << slot && cursorStep < 2)
        {
            drawFace(g, 1, 40, 4);
            drawFace(g, 0, 188, 4);
        }
        drawPanel(g, 3, 8, 28, 56, 56);
        drawNyaFigure(g, moveFrames[0], 2, 0, (0x2d1 & 1 << id) != 0, t, 28, 80, false, false, 0);

        DrawHelper.setColor(g, 0xffffff);
        drawFrame(g, 0, 72, 32, 160);
        drawer.drawString(g, (new StringBuffer()).append(textTable[265]).append(nameTable[id]).toString(), 82, 32 + offsetY, 20);

        drawFrame(g, 0, 72, 48, 160);
        String text = textTable[266];
        int nameIndex;
        // A negative name index leaves only the label text on this line.
        if((nameIndex = slotStats[slot][1]) >= 0)
        {
            text = (new StringBuffer()).append(text).append(itemNames[nameIndex]).toString();
        }
        // The getRank result is 1-based, so rank 1 picks textTable[106].
        int rank = getRank(slotStats[slot][2]) - 1;
        String rankText = (new StringBuffer()).append(text).append(textTable[106 + rank]).toString();
        drawer.drawString(g, rankText, 82, 48 + offsetY, 20);

        // Column 3 packs a prefix in its high half and a kind in its low half; prefix 0 adds no
        // text, prefix p picks textTable[157 + p], and the kind picks textTable[148 + kind].
        int attr = slotStats[slot][3];
        int prefix = attr >> 16 & 0xffff;
        int kind = attr & 0xffff;
        drawFrame(g, 0, 72, 64, 160);
        String prefixText = prefix > 0 ? textTable[157 + prefix] : "";
        String kindText = (new StringBuffer()).append(prefixText).append(textTable[148 + kind]).toString();
        drawer.drawString(g, (new StringBuffer()).append(textTable[267]).append(kindText).toString(), 82, 64 + offsetY, 20);

        DrawHelper.setColor(g, 0xffffff);
        drawFrame(g, 0, 8, 88, 112);
        // The six number lines use textTable 268 to 273 as formats, filled with columns 4 to 9.
        drawer.drawString(g, format(textTable[268], slotStats[slot][4]), 19, 88 + offsetY, 20);
        drawFrame(g, 0, 120, 88, 112);
        drawer.drawString(g, format(textTable[269], slotStats[slot][5]), 131, 88 + offsetY, 20);
        drawFrame(g, 0, 8, 104, 224);
        drawer.drawString(g, format(textTable[270], slotStats[slot][6]), 19, 104 + offsetY, 20);
        drawFrame(g, 0, 8, 120, 224);
        drawer.drawString(g, format(textTable[271], slotStats[slot][7]), 19, 120 + offsetY, 20);
        drawFrame(g, 0, 8, 136, 224);
        drawer.drawString(g, format(textTable[272], slotStats[slot][8]), 19, 136 + offsetY, 20);
        drawFrame(g, 0, 8, 152, 224);
        drawer.drawString(g, format(textTable[273], slotStats[slot][9]), 19, 152 + offsetY, 20);

        drawLabelBar(g, 10, 180, 220, 54);
        DrawHelper.setColor(g, 0);
        String desc;
        // Slot 0 reads one description from the low four bits of column 10; the other slots read
        // two lines from bits 4-5 and 6-7. For 0x9A slot 0 picks textTable[209], the others pick
        // textTable[205] and then textTable[209].
        if(slot == 0)
        {
            desc = textTable[199 + (slotStats[slot][10] & 0xf)];
        } else
        {
            desc = (new StringBuffer()).append(textTable[204 + (slotStats[slot][10] >> 4 & 3)]).append("\n")
                    .append(textTable[207 + (slotStats[slot][10] >> 6 & 3)]).toString();
        }
        drawTextLines(g, desc, 120, 193, 1);
    }


    /**
     * Runs one tick of the state machine. A deferred step change is resolved first; otherwise the
     * case for step reads context.pressed and context.triggered and moves to another step either
     * directly or through setPendingStep. Every path except the exit row of the settings list ends
     * with enqueue(0x4000).
     */
    public final void run()
    {
        // While Input is still running for a deferred change, none of the step cases below run.
        if(applyPendingStep())
        {
            enqueue(0x4000);
            return;
        }
        switch(state)
        {
            // First tick only: builds the label tables and moves on to step 5.
            case 0:
                for(int i = 0; i < 7; i++)
                {
                    // Chapter i takes its title from levelTitles[i], so levelTitles 0 to 6 are
                    // chapter titles while step 21 shows entries 7 to 32.
                    chapterNames[i] = new StringBuffer().append(i + 1).append("章 ").append(levelTitles[0+ i]).toString();
                }

                for(int j = 0; j < 3; j++)
                {
                    menuLabels[j] = textTable[20 + j];
                }

                chapterNames[7] = "返回";

                context.fillBackground = false;
                state = 5;
                break;
            // Chooses the entry point from cursorStep: 10 and 11 open the settings list, 2 and
            // above open one mission record directly, anything else opens the record menu.
            case 5:
                GameEngine.setSoftKeys( "返回", " ");

                if(cursorStep == 10 || cursorStep == 11)
                {
                    // pressed mirrors the sound toggle here: it is on when saveVersionA is above
                    // 0.
                    pressed = saveVersionA > 0;
                    savedMidi = getCurrentMidi();
                    Input.startSimple(0);
                    state = 10;
                    break;
                }

                enqueue(imageIds[4]);
                loadMainImage(2);
                // Preselects the lowest set bit of bookMask below 61 for the book page.
                if(bookMask != 0x0L)
                {
                    for(int k = 0; k < 61; k++)
                    {
                        if((bookMask & 1L << k) != 0x0L)
                        {
                            itemIndex = k;
                            break;
                        }
                    }

                }
                availableMask = 0;
                // Scanning from slot 7 down leaves villageRecord and missionRecord at the lowest
                // filled slot of each group; with data in slots 1, 2 and 4 the mask is 0x16,
                // villageRecord ends at 1 and missionRecord at 1. A group without data keeps the
                // old field value.
                for(int l = 7; l >= 0; l--)
                {
                    if(slotStats[l][5] > 0)
                    {
                        availableMask |= 1 << l;
                        if(l < 3)
                        {
                            villageRecord = l;
                        } else
                        {
                            missionRecord = l - 3;
                        }
                    }
                }

                if(cursorStep >= 2)
                {
                    missionRecord = cursorStep - 2;
                    // An empty slot shows textTable[196] at once, without a deferred change, and
                    // closing it goes to step 41, which leaves the screen.
                    if((availableMask & 1 << (missionRecord + 3)) == 0)
                    {
                        dialogText = textTable[196];
                        returnToStep = 41;
                        Input.startSimple(0);
                        state = 130;
                        break;
                    }
                    setPendingStep(70);
                    selectItem(3 + missionRecord);

                    break;
                }

                // cursorStep 1 relabels the menu rows; the first row changes only when currentSlot
                // is also 1, matching the special case of step 40.
                if(cursorStep == 1)
                {
                    if(currentSlot == 1)
                    {
                        menuLabels[0] = textTable[221];
                    }
                    menuLabels[1] = textTable[23];
                }

                Input.startSimple(0);
                state = 40;
                break;
            // Settings list with six rows. 0x10000 acts on the row, 0x4000 and 0x2000 triggers
            // raise and lower the values of rows 2 and 3 within 0 to 4, and other input moves the
            // cursor. flag marks a change that needs the music restarted.
            case 10:
                if(!Input.isFinished())
                {
                    break;
                }

                boolean flag = false;

                // 0x20000 leaves through step 11, which saves and closes.
                if((context.pressed & 0x20000) != 0)
                {
                    Input.startSimple(1);
                    state = 11;
                } else
                if((context.pressed & 0x10000) != 0)
                {
                    switch(cursor)
                    {
                        case 0:
                            // Reopening after the return row was chosen starts the chapter list at
                            // chapter 0 instead of the return row.
                            if(chapterIndex == 7)
                            {
                                chapterIndex = 0;
                            }
                            setPendingStep(20);
                            break;

                        case 1:
                            // Toggles both values between 0 and 3 together with musicOn; pressed
                            // still holds the old state here and is flipped afterwards.
                            if(pressed)
                            {
                                saveVersionA = 0;
                                saveVersionB = 0;
                                musicOn = false;
                            } else
                            {
                                saveVersionA = 3;
                                saveVersionB = 3;
                                musicOn = true;
                                stopMidi();
                            }
                            pressed = !pressed;
                            flag = true;
                            break;

                        case 2:
                            // Stops the music and ends the app; return skips the final enqueue.
                            stopMidi();
                            BaseScreen.openUrl(Authorize.getParam(4), null);
                            BaseScreen.exit();
                            return;

                        case 3:
                            // With cursorStep 10 the reset is confirmed in steps 13 and 14 first;
                            // otherwise the row saves at once through step 15 and shows
                            // textTable[50].
                            if(cursorStep == 10)
                            {
                                selectedOption = 0;
                                message = textTable[47];
                                state = 13;
                            } else
                            {
                                selectedOption = 0;
                                message = textTable[50];
                                GameEngine.setSoftKeys(" ", " ");
                                state = 15;
                            }
                            break;
                        case 4:
                            // Starts an Input sequence with 15 and goes to step 12, which saves
                            // and opens TitleScreen once it finishes.
                            GameEngine.setSoftKeys(" ", " ");
                            Input.start(15, true);
                            state = 12;
                            break;
                        case 5:
                            Input.startSimple(1);
                            state = 11;
                            break;
                        default:
                            break;
                    }
                } else
                if((context.triggered & 0x4000) != 0)
                {
                    switch(cursor)
                    {
                        case 2:
                            if(saveVersionA < 4)
                            {
                                saveVersionA++;
                                flag = true;
                            }
                            break;

                        case 3:
                            if(saveVersionB < 4)
                            {
                                saveVersionB++;
                                flag = true;
                            }
                            break;

                        default:
                            break;
                    }
                } else
                if((context.triggered & 0x2000) != 0)
                {
                    switch(cursor)
                    {
                        case 2:
                            if(saveVersionA > 0)
                            {
                                saveVersionA--;
                                flag = true;
                            }
                            break;

                        case 3:
                            if(saveVersionB > 0)
                            {
                                saveVersionB--;
                                flag = true;
                            }
                            break;

                        default:
                            break;
                    }
                } else
                {
                    int prev = cursor;
                    moveCursorVertical(6);
                    // the blank entry is skipped in this mode
                    if(cursorStep == 10 && cursor == 4)
                    {
                        // cursor >= prev means the move went down, so 3 to 4 becomes 5 while 5 to
                        // 4 becomes 3.
                        cursor = cursor >= prev ? 5 : 3;
                    }
                }


                // A change replays the music saved on entry, applies saveVersionA and stops the
                // music again if sound is now off.
                if(flag)
                {
                    playMidi(savedMidi);
                    setMusicOn(saveVersionA);
                    if(!musicOn)
                    {
                        stopMidi();
                    }
                }

                break;
            // Waits for Input, saves, sets the parent's pressed flag and closes this screen.
            case 11:
                if(Input.isFinished())
                {
                    saveSystem();
                    parent.pressed = true;
                    cancel();
                }

                break;
            // Saves both system data and the game, schedules TitleScreen and closes the parent as
            // well as this screen.
            case 12:
                if(Input.isFinished())
                {
                    saveSystem();
                    saveGame();
                    scheduleWithParam(new TitleScreen(), 4096, 1);
                    parent.cancel();
                    cancel();
                }

                break;
            // First confirmation: option 0 or a 0x20000 press returns to the list, option 1 goes
            // on to a second question that again starts on option 0. Triggers in 0x9000 flip
            // between the two options.
            case 13:
                if((context.pressed & 0x20000) != 0)
                {
                    state = 10;
                } else
                if((context.pressed & 0x10000) != 0)
                {
                    if(selectedOption == 0)
                    {
                        state = 10;
                    } else
                    {
                        selectedOption = 0;
                        message = textTable[48];
                        state = 14;
                    }
                } else
                if((context.triggered & 0x9000) != 0)
                {
                    selectedOption ^= 1;
                }

                break;
            // Second confirmation: only option 1 calls resetState, then saves and shows
            // textTable[49] through step 15.
            case 14:
                if((context.pressed & 0x20000) != 0)
                {
                    state = 10;
                } else
                if((context.pressed & 0x10000) != 0)
                {
                    if(selectedOption != 0)
                    {
                        resetState();
                        selectedOption = 0;
                        message = textTable[49];
                        GameEngine.setSoftKeys(" ", " ");
                        state = 15;
                    } else
                    {
                        state = 10;
                    }
                } else
                if((context.triggered & 0x9000) != 0)
                {
                    selectedOption ^= 1;
                }

                break;
            // Saves once, then falls into step 16 in the same tick; paint draws nothing but the
            // cleared screen for step 15.
            case 15:
                saveGame();
                state++;
                // falls through
            case 16:
                // Any press closes the result box and returns to the settings list.
                if(context.pressed != 0)
                {
                    GameEngine.setSoftKeys("返回", " ");
                    state = 10;
                }

                break;
            // Chapter list of rows 0 to 7, moved by 0x1000 and 0x8000 triggers without wrapping;
            // row 7 and a 0x20000 press both go back to the settings list.
            case 20:
                if((context.pressed & 0x20000) != 0)
                {
                    setPendingStep(10);
                } else
                if((context.pressed & 0x10000) != 0)
                {
                    if(chapterIndex == 7)
                    {
                        setPendingStep(10);
                    } else
                    {
                        // The level view starts on the first level of the chosen chapter.
                        levelNo = chapterStarts[chapterIndex];
                        setPendingStep(21);
                    }
                } else
                if((context.triggered & 0x1000) != 0)
                {
                    if(chapterIndex > 0)
                    {
                        chapterIndex--;
                    }
                } else
                if((context.triggered & 0x8000) != 0 && chapterIndex < 7)
                {
                    chapterIndex++;
                }
                break;
            // Level text view: 0x2000 and 0x4000 triggers step levelNo through 7 to 32 across
            // chapter borders.
            case 21:
                if((context.pressed & 0x20000) != 0)
                {
                    setPendingStep(20);
                } else
                if((context.triggered & 0x2000) != 0)
                {
                    if(levelNo > 7)
                    {
                        levelNo--;
                    }
                } else
                if((context.triggered & 0x4000) != 0 && levelNo < 32)
                {
                    levelNo++;
                }
                // keep the chapter in step with the shown level
                for(int i = 1; i <= 7; i++)
                {
                    // chapterIndex becomes one less than the first chapter starting after levelNo;
                    // levelNo 18 first fails against 19 at index 4, so chapterIndex is 3, and
                    // levelNo 32 gives 6 from the bound 33.
                    if(levelNo < chapterStarts[i])
                    {
                        chapterIndex = i - 1;
                        break;
                    }
                }
                break;
            // Step 30 passes to 31 on the next tick; 31 resets context, restarts the saved music
            // and returns to the list.
            case 30:
                state = 31;
                break;
            case 31:
                context.reset();
                playMidi(savedMidi);
                GameEngine.setSoftKeys("返回", " ");
                state = 10;
                break;
            // Record menu with three rows, handled only after Input finishes; 0x20000 leaves
            // through step 41.
            case 40:
                if(!Input.isFinished())
                {
                    break;
                }

                if((context.pressed & 0x20000) != 0)
                {
                    Input.startSimple(1);
                    state = 41;
                } else
                if((context.pressed & 0x10000) != 0)
                {
                    switch(cursor)
                    {
                        case 0:
                            // With cursorStep 1 and currentSlot 1 the first row clears the item
                            // images and shows textTable[222 + levelIndex] instead of the village
                            // detail.
                            if(cursorStep == 1 && currentSlot == 1)
                            {
                                clearItemImages();
                                showDialog(textTable[222 + levelIndex]);
                                break;
                            }
                            else if((availableMask & 7) == 0)
                            {
                                showDialog(textTable[196]);
                                break;
                            }
                            setPendingStep(50);
                            selectItem(villageRecord);
                            break;
                        case 1:
                            // With cursorStep 1 the second row starts Input and opens
                            // ItemSelectScreen through step 42; otherwise it needs a filled mission
                            // slot in bits 3 to 7 before opening the mission record.
                            if(cursorStep == 1)
                            {
                                Input.startSimple(1);
                                state = 42;
                                break;
                            }
                            else if ((availableMask & 0xf8) == 0)
                            {
                                showDialog(textTable[196]);
                                break;
                            }
                            setPendingStep(70);
                            selectItem(3 + missionRecord);
                            break;
                        case 2:
                            // The third row opens the world list.
                            setPendingStep(80);
                            break;
                        default:
                            break;
                    }

                } else
                {

                moveCursorVertical(3);

                }

                break;
            case 41:
                if(Input.isFinished())
                {
                    parent.pressed = true;
                    cancel();
                }

                break;
            // Opens ItemSelectScreen and clears pressed; step 60 then waits for pressed to become
            // true again before reloading the menu images and returning to the menu.
            case 42:
                if(Input.isFinished())
                {
                    scheduleWithParam(new ItemSelectScreen(), 3<<12, 19);
                    pressed = false;
                    state = 60;
                }
                break;
            // Village record: 0x2000 and 0x4000 triggers cycle through slots 0 to 2 with wrap,
            // skipping slots without data, and 0x40000 opens the slot's full text in step 120.
            case 50:
            if(!Input.isFinished())
                break;

            if((context.pressed & 0x20000) != 0)
            {
                setPendingStep(40);
            } else
            if((context.pressed & 0x40000) != 0)
            {
                returnStep = state;
                loadBackgroundTile();
                setPendingStep(120);
            } else
            if((context.triggered & 0x2000) != 0)
            {
                // Adding 2 modulo 3 steps back by one, so slot 0 goes to 2; the loop ends because
                // step 50 is reached only when a village bit is set.
                do
                {
                    villageRecord += 2;
                    villageRecord %= 3;
                } while((availableMask & 1 << villageRecord) == 0);
                selectItem(villageRecord);
            } else
            if((context.triggered & 0x4000) != 0)
            {
                do
                {
                    villageRecord++;
                    villageRecord %= 3;
                } while((availableMask & 1 << villageRecord) == 0);
                selectItem(villageRecord);
            }

            break;

            case 60:


                if(pressed)
                {

                    enqueue(imageIds[4]);
                    loadMainImage(2);

                    setPendingStep(40);
                }

                break;

            // Mission record, like step 50 over five slots, with two differences when cursorStep is
            // 2 or more: triggers are cleared so the slot cannot change, and 0x20000 leaves the
            // screen through step 71 instead of returning to the menu.
            case 70:
            if(!Input.isFinished())
                break;
                if(cursorStep >= 2)
                {
                context.triggered = 0;
                }
                if((context.pressed & 0x20000) != 0)
                {
                    if(cursorStep >= 2)
                    {
                        Input.startSimple(1);
                        state = 71;
                    } else
                    {
                            setPendingStep(40);
                    }
                } else
                if((context.pressed & 0x40000) != 0)
                {
                    returnStep = state;
                    loadBackgroundTile();
                    setPendingStep(120);
                } else
                if((context.triggered & 0x2000) != 0)
                {
                    // Adding 4 modulo 5 steps back by one over mission slots 0 to 4, which are
                    // availableMask bits 3 to 7.
                    do
                    {
                        missionRecord += 4;
                        missionRecord %= 5;
                    } while((availableMask & 1 << (missionRecord + 3)) == 0);
                    selectItem(3 + missionRecord);
                } else
                if((context.triggered & 0x4000) != 0)
                {
                    do
                    {
                        missionRecord++;
                        missionRecord %= 5;
                    } while((availableMask & 1 << (missionRecord + 3)) == 0);
                    selectItem(3 + missionRecord);
                }

                break;
            case 71:
                if(Input.isFinished())
                {
                  parent.pressed = true;
                  cancel();
                }
                break;
            // World list: 0x1000 and 0x8000 triggers move through worlds 0 to 5 with wrap; 0x20000
            // releases the stage images and returns to the menu.
            case 80:
                if(!Input.isFinished())
                {
                    break;
                }

                if((context.pressed & 0x20000) != 0)
                {
                    setPendingStep(40);
                    clearItemImages();
                } else
                if((context.pressed & 0x10000) != 0)
                {
                    // World 5 has no grid: it opens the book page at itemIndex, or a message when
                    // bookMask is empty.
                    if(worldIndex == 5)
                    {
                        if(bookMask == 0x0L)
                        {
                            showDialog(textTable[198]);
                            break;
                        }
                        setPendingStep(110);
                        setNyaImage(itemIndex,-1,1);
                    } else
                    {
                        // Other worlds load their images and open the grid at page 0, cell 0.
                        setPendingStep(90);
                        loadStageImages(worldIndex);
                        stageIndex = 0;
                        cellCursor = 0;
                        stageCount = (stageRanges[worldIndex * 3 + 2]);
                    }
                } else
                if((context.triggered & 0x1000) != 0)
                {
                    worldIndex += 5;
                    worldIndex %= 6;
                } else
                if((context.triggered & 0x8000) != 0)
                {
                    worldIndex++;
                    worldIndex %= 6;
                }
                break;
            // Grid of items: the page title and the cells are handled separately through bit 0x80
            // of cellCursor, and 0x10000 opens the detail page only for a cell whose item passes
            // hasItems.
            case 90:
                if(!Input.isFinished())
                {
                    break;
                }
                if((context.pressed & 0x20000) != 0)
                {
                    setPendingStep(80);
                } else
                if((context.pressed & 0x10000) != 0)
                {
                    // levelCode here is the value computed by the last paint of this step, so the
                    // check relies on paint having run since the cursor last moved.
                    if(hasItems(levelCode))
                    {
                        // World 4 and the title row never open a detail page.
                        if(worldIndex == 4 || (cellCursor & 0x80) != 0)
                        {
                            break;
                        }
                        setPendingStep(100);
                        // World 2 also loads the images of worlds 0 and 3 before its detail page
                        // opens.
                        if(worldIndex == 2)
                        {
                            loadStageImages(0);
                            loadStageImages(3);
                        }
                    }

                } else
                if((cellCursor & 0x80) != 0)
                {
                    // cursor is on the page title
                    if((context.triggered & 0x8000) != 0)
                    {
                        // Clearing the flag returns to the cell that was selected before moving to
                        // the title.
                        cellCursor &= 0x7f;

                    } else
                    if((context.triggered & 0x2000) != 0)
                    {
                        // Adding stageCount-1 modulo stageCount steps back one page, so page 0
                        // goes to the last page.
                        stageIndex += stageCount - 1;
                        stageIndex %= stageCount;

                    } else
                    if((context.triggered & 0x4000) != 0)
                    {
                        stageIndex++;
                        stageIndex %= stageCount;
                    }
                } else
                {
                    // World 1 pages are four by two, other worlds five by three; the last page of
                    // world 1 has one row, since its 60 items fill seven pages of 8 and four cells
                    // of the eighth.
                    int columns = 5;
                    int rows = 3;
                    if(worldIndex == 1)
                    {
                        columns = 4;
                        rows = 2;
                        if(stageIndex == stageCount - 1)
                        {
                            rows = 1;
                        }
                    }
                    int row = cellCursor / columns;
                    int col = cellCursor % columns;
                    if((context.triggered & 0x8000) != 0)
                    {
                        if(row < rows - 1)
                        {
                            row++;
                        }
                    } else
                    if((context.triggered & 0x1000) != 0)
                    {
                        // Up from the top row goes to the title only when there is more than one
                        // page, and break skips the recomputation so the cell stays in the low
                        // bits.
                        if(row == 0)
                        {
                            if(stageCount > 1)
                            {
                                cellCursor |= 0x80;

                            }
                            break;
                        }
                        row--;
                    } else
                    if((context.triggered & 0x2000) != 0)
                    {
                        // Left adds columns-1 so the modulo below wraps the column inside its row;
                        // with 5 columns, column 0 becomes 4.
                        col += columns - 1;
                    } else
                    if((context.triggered & 0x4000) != 0)
                    {
                        col++;
                    }
                    cellCursor = row * columns + col % columns;

                }
                break;
            // Detail page: 0x2000 and 0x4000 triggers move levelCode to the previous or next id of
            // the world that passes hasItems, wrapping at its first and last id; 0x20000 returns
            // to the grid with page and cell set to show levelCode.
            case 100:
                if(!Input.isFinished())
                {
                    break;
                }

                if((context.pressed & 0x20000) != 0)
                {
                    setPendingStep(90);
                    // Rebuilds the grid position from the id's offset in its world, 8 cells per
                    // page in world 1 and 15 elsewhere. World 2 offsets of 75 or more are ids from
                    // 240 and move back by 45 to follow 194; e.g. 243 gives 78, then 33, so page
                    // 2, cell 3.
                    int id = levelCode - stageRanges[worldIndex * 3];
                    if(worldIndex == 1)
                    {
                        stageIndex = id / 8;
                        cellCursor = (id % 8);
                    } else
                    {
                        if(worldIndex == 2 && id >= 75)
                        {
                            id -= 45;
                        }
                        stageIndex = id / 15;
                        cellCursor = id % 15;
                    }

                } else
                if((context.triggered & 0x2000) != 0)
                {
                    // Ids 195 to 239 are skipped in world 2 by jumping between 194 and 240; the
                    // loop ends because the current id passed hasItems when step 100 was entered.
                    do
                    {
                        if(levelCode == stageRanges[worldIndex * 3])
                        {
                            levelCode = stageRanges[worldIndex * 3 + 1];
                        } else
                        if(levelCode == 240)
                        {
                            levelCode = 194;
                        } else
                        {
                            levelCode--;
                        }
                    } while(!hasItems(levelCode));
                } else
                if((context.triggered & 0x4000) != 0)
                {
                    do
                    {
                        if(levelCode == stageRanges[worldIndex * 3 + 1])
                        {
                            levelCode = stageRanges[worldIndex * 3];
                        } else
                        if(levelCode == 194)
                        {
                            levelCode = 240;
                        } else
                        {
                            levelCode++;
                        }
                    } while(!hasItems(levelCode));
                }
                break;
            // Book page: triggers move itemIndex to the previous or next set bit of bookMask
            // among 0 to 60 with wrap and clear the image, and step 111 loads the new image on the
            // next tick and comes back.
            case 110:
                if(!Input.isFinished())
                {
                    break;
                }
                if((context.pressed & 0x20000) != 0)
                {
                    setPendingStep(80);
                } else if ((context.triggered & 0x2000) != 0)
            {
                do
                {
                    // Adding 60 modulo 61 steps back by one, so 0 goes to 60.
                    itemIndex += 60;
                    itemIndex %= 61;
                } while((bookMask & 1L << itemIndex) == 0x0L);
                clearNyaImage(1);
                state = 111;
            } else if ((context.triggered & 0x4000) != 0)
            {
                do
                {
                    itemIndex++;
                    itemIndex %= 61;
                } while((bookMask & 1L << itemIndex) == 0x0L);

                clearNyaImage(1);
                state = 111;
            }

                break;
            case 111:
                setNyaImage(itemIndex, -1, 1);
                state=110;
                break;
            // Full text view of a detail slot; 0x20000 returns to the detail step saved in
            // returnStep.
            case 120:
                if(Input.isFinished())
                {
                    if((context.pressed & 0x20000) != 0)
                    {
                        setPendingStep(returnStep);
                    }
                }
                break;
            // Dialog box; 0x20000 returns to returnToStep through another deferred change.
            case 130:
                if(Input.isFinished())
                {
                    if((context.pressed & 0x20000) != 0)
                    {
                        setPendingStep(returnToStep);
                    }
                }
                break;
            default:
                break;
        }
        enqueue(0x4000);
    }



    /**
     * Draws the current step from the fields run updates; steps 10 to 29 go through the first
     * switch and all others through the grouped switch below. For step 90 it also sets levelCode,
     * which run reads later.
     */
    public final void paint(Graphics g)
    {
        // Writes the step to standard output on every frame.
        System.out.println(new StringBuffer().append("record step   : ").append(state).toString());

        if(state >= 10 && state < 30)
        {
            paintBackground(g);
            switch(state)
            {
                // Step 15 only saves, so the cleared screen is left as it is.
                case 15:
                    return;
                case 16:
                    drawLabelBar(g, 20, 90, 200, 60);

                    DrawHelper.setColor(g, 0);
                    drawer.drawString(g, message, 120, 114, 1);
                    return;

                case 20:
                    drawLabelBar(g, 10, 22, 220, 200);

                    drawFrame(g, 0, 56, 4, 128);

                    drawButton(g, textTable[39], 120, offsetY, 1, 3, 0xffff40);

                    drawOptionList(g, chapterNames, 40, 40, 20, 20, 0, 0xff2020, chapterIndex, 1);

                    drawFace(g, 2, 20, 36 + chapterIndex * 20);
                    return;
                case 21:
                    drawLabelBar(g, 10, 22, 220, 200);

                    drawFrame(g, 0, 56, 4, 128);

                    DrawHelper.setColor(g, 0xffff40);
                    drawButton(g, textTable[39], 120, offsetY, 1, 3, 0xffff40);

                    DrawHelper.setColor(g, 0);
                    drawOptionList(g, wrapLines(levelTitles[levelNo]), 24, 39, 16, 20, 0, 0xff2020, -1, 1);

                    // The footer shows the chapter and the position inside it; levelNo 18 is in
                    // chapter index 3 with starts 17 and 19, giving chapter 4, level 2 of 2.
                    drawer.drawString(g, (new StringBuffer()).append(chapterIndex + 1).append("章 ").append((levelNo - chapterStarts[chapterIndex]) + 1).append("/").append(chapterStarts[chapterIndex + 1] - chapterStarts[chapterIndex]).toString(), 120, 202, 1);

                    // Arrows appear only where levelNo can still move, matching the 7 and 32
                    // limits of step 21.
                    if(levelNo > 7)
                    {
                        drawFace(g, 1, 78, 200);
                    }
                    if(levelNo < 0x20)
                    {
                        drawFace(g, 0, 149, 200);
                    }
                    return;

                case 13:
                case 14:
                    drawLabelBar(g, 20, 26, 200, 140);

                    // The highlight goes to line selectedOption + 4 of the wrapped message, and
                    // the two faces frame the same row.
                    drawOptionList(g, wrapLines(message), 120, 39, 20, 1, 0, 0xff2020, selectedOption+4, 0);

                    drawFace(g, 2, 84, 116+selectedOption* 20);
                    drawFace(g, 2, 140, 116+selectedOption* 20);
                    return;
                // Covers steps 10, 11 and 12: the six settings rows, with the sound row showing ON
                // or OFF from pressed, and rows 3 and 4 replaced when cursorStep is not 10, which
                // also fills the blank row.
                default:
                {
                    drawLabelBar(g, 10, 22, 220, 200);
                    drawFrame(g, 0, 56, 4, 128);
                    drawButton(g, textTable[38], 120, offsetY, 1, 2, 0xffff40);

                    DrawHelper.setColor(g, 0);
                    String[] texts = { textTable[39], textTable[40], textTable[43], textTable[44], " ","返回"};

                    texts[1] = (new StringBuffer()).append(texts[1]).append(pressed ? "ON" : "OFF").toString();
                    if(cursorStep != 10)
                    {
                        texts[3] = textTable[45];
                        texts[4]=textTable[46];

                    }
                    drawOptionList(g, texts, 50, 40, 20, 20, 0, 0xff2020, cursor, 1);
                    drawFace(g, 2, 28, 36 + cursor * 20);
                    return;
                }
            }
        }
        // Integer division groups sub-steps with their main step: 41 and 42 draw the menu, 71 the
        // mission record, 111 the book page, and 60 falls to default and draws nothing.
        switch((state / 10) * 10)
        { default:
            break;

            case 40:
                paintBackground(g);
                drawFrame(g, 2, 56, 4, 128);
                drawButton(g, textTable[19], 120, offsetY, 1, 2, 0xffff40);
                for(int i = 0; i < 3; i++){
                    int type = 0;
                    if(cursor == i)
                        type++;
                    drawFrame(g, type, 72, 38 + i * 20, 96);
                }

                drawOptionList(g, menuLabels, 120, 39, 20, 1, 0xffffff, 0xffff40, cursor, 1);

                drawFace(g, 2, 56, 36 + cursor* 20);
                drawFace(g, 2, 168, 36 + cursor* 20);
                return;

            case 50:
                // Detail pages draw the slot selected in run; mission slots are offset by 3.
                drawDetail(g, villageRecord);
                return;

            case 70:
                drawDetail(g, 3 + missionRecord);
                return;

            case 80:
                paintBackground(g);
                drawFrame(g, 2, 56, 4, 128);
                drawButton(g, textTable[22], 120, offsetY, 1, 2, 0xffff40);
                for(int i = 0; i < 6; i++){
                    int type = 0;
                    if(worldIndex == i)
                        type++;
                    drawFrame(g, type, 72, 38 + i * 20, 96);
                }


                drawOptionList(g, worldNames, 120, 39, 20, 1, 0xffffff, 0xffff40, worldIndex,1);

                drawFace(g, 2, 56, 36 + worldIndex* 20);
                drawFace(g, 2, 168, 36 + worldIndex * 20);
                return;
            // Grid page; the highlight is filled first and is 2 pixels larger on each side than
            // the panel drawn over it, e.g. 60 against 56 in world 1 and 44 against 40 elsewhere.
            case 90:
            {
                int x;
                int y;
                int w;
                int h;
                paintBackground(g);
                drawLabelBar(g, 0, 182, 240, 58);
                DrawHelper.setColor(g, 0xffffff);
                // highlight the title or the selected cell
                if((cellCursor & 0x80) != 0)
                {
                    x = 54;
                    y = 2;
                    w = 132;
                    h = 20;
                } else
                if(worldIndex == 1)
                {
                    x = 2 + (cellCursor % 4) * 59;
                    y = 42 + (cellCursor / 4) * 60;
                    w = 60;
                    h = 60;
                } else
                {
                    x = 10 + (cellCursor % 5) * 44;
                    y = 30 + (cellCursor / 5) * 48;
                    w = 44;
                    h = 44;
                }
                DrawHelper.fillRect(g, x, y, w, h);
                if(worldIndex == 1)
                {
                    for(int k1 = 0; k1 < 8; k1++)
                    {
                        // Page p of world 1 holds ids first + 8p to first + 8p + 7; ids beyond the
                        // world's last id leave their cell empty.
                        int code = stageRanges[worldIndex * 3] + stageIndex * 8 + k1;
                        if(code <= stageRanges[worldIndex * 3 + 1])
                        {
                            int i = 4 + (k1 % 4) * 59;
                            int j1 = 44 + (k1 / 4) * 60;
                            drawPanel(g, 3, i, j1, 56, 56);
                            drawItemSlot(g, code, i + 28, j1 + 28, 3);
                        }
                    }

                } else if(worldIndex == 4) {
                    // World 4 has one page of 15 ids from 255; the bits of those passing hasItems
                    // go to drawCollection instead of single cells.
                    long flag2 = 0L;
                    for(int k1 = 0; k1 < 15; k1++) {
                        if(hasItems(255 + k1)) {
                            flag2 |= 1L << k1;
                        }
                    }
                    drawCollection(g, flag2);
                } else
                {
                    for(int k1 = 0; k1 < 15; k1++)
                    {
                        // World 2 ids past 194 are replaced by 240 + k1, so its third page shows
                        // 240 to 254; page 2, cell 3 gives 198 and then 243.
                        int code = (stageRanges[worldIndex * 3] + stageIndex * 15) + k1;
                        if(worldIndex == 2 && code > 194)
                            code = 240 + k1;
                        if(code <= stageRanges[worldIndex * 3 + 1])
                        {
                            int l1 = 12 + (k1 % 5) * 44;
                            int k2 = 32 + (k1 / 5) * 48;
                            drawPanel(g, 3, l1, k2, 40, 40);
                            drawItemSlot(g, code, 20 + l1, 20 + k2, 3);
                        }
                    }
                }

                drawFrame(g, 2, 56, 4, 128);
                DrawHelper.setColor(g, 0xffff40);

                // World 2 titles its first two pages as 1/2 and 2/2 and its third page with
                // textTable[274]; other worlds add a page count only when they have more than one
                // page.
                if(worldIndex!=2) {

                    String text1;
                    text1 = worldNames[worldIndex];
                    if(stageCount > 1) {
                        text1 = (new StringBuffer()).append(text1).append(" ").append(stageIndex + 1).append("/").append(stageCount).toString();
                    }

                    drawer.drawString(g, text1, 120, 3, 1);
                }
                else {
                    if(stageIndex==2) drawer.drawString(g, textTable[274], 120, 3, 1);
                    else drawer.drawString(g, (new StringBuffer()).append(worldNames[worldIndex]).append(" ").append(stageIndex + 1).append("/").append(2).toString(), 120, 3, 1);
                }



                if(stageCount > 1)
                {
                    drawFace(g, 1, 40, 4);
                    drawFace(g, 0, 188, 4);
                }
                // With a cell selected, levelCode is set from page and cell, using the same 240
                // jump for world 2, and the caption is drawn only if the id is within the world's
                // last id and passes hasItems; run reads this value on the next 0x10000 press.
                if((cellCursor & 0x80) == 0)
                {
                    if(worldIndex == 5)
                        return;
                    if(worldIndex == 1)
                    {
                        levelCode = stageRanges[worldIndex * 3] + stageIndex * 8;
                        levelCode += cellCursor;
                    } else
                    {
                        levelCode = (stageRanges[worldIndex * 3] + stageIndex * 15) + cellCursor;
                        if(worldIndex == 2 && levelCode > 194)
                            levelCode = 240 + cellCursor;
                    }
                    if(levelCode <= stageRanges[worldIndex * 3 + 1] && hasItems(levelCode))
                    {
                        drawItemName(g, levelCode);
                        return;
                    }
                }
                break;
            }

            case 110:
            case 111:
                drawDetail(g, itemIndex, 0,0);

                drawFace(g, 1, 10, 4);
                drawFace(g, 0, 218, 4);
                return;

            case 100:
            {
                paintBackground(g);
                drawLabelBar(g, 0, 192, 240, 48);
                drawFrame(g, 2, 56, 4, 128);
                DrawHelper.setColor(g, 0xffff40);
                // The title names the world and the 1-based number of the item in its group from
                // toPageIndex.
                drawer.drawString(g, (new StringBuffer()).append(worldNames[worldIndex]).append(textTable[275]).append(toPageIndex(levelCode)).toString(), 120, 3, 1);
                drawFace(g, 1, 40, 4);
                drawFace(g, 0, 188, 4);

                int w2;
                int h;
                int k2;
                int j2;

                // The picture panel matches the cell size of the world's grid, 56 in world 1 and
                // 40 elsewhere.
                if(worldIndex == 1)
                {
                    w2 = 8;
                    h = 28;
                    j2 = 56;
                    k2 = 56;
                } else
                {
                    w2 = 16;
                    h = 36;
                    j2 = 40;
                    k2 = 40;
                }


                drawPanel(g, 3, w2, h, j2, k2);
                drawItemSlot(g, levelCode, 36, 56, 3);
                drawFrame(g, 2, 72, 60, 160);
                DrawHelper.setColor(g, 0xffffff);
                drawer.drawString(g, itemNames[levelCode], 84, 59 + offsetY, 20);
                // Column 3 gives the number of stars, drawn right to left from x 216 in steps of
                // 16.
                for(int k1 = 0; k1 < itemTable[levelCode][3]; k1++)
                    drawStar(g, 5, (216) - k1 * 16, 44);


                drawFrame(g, 0, 8, 91, 112);

                // The first line joins columns 2 and 1 with an x between them; this line and each
                // below are drawn only when their column is above zero.
                if(itemTable[levelCode][2] > 0)
                    drawer.drawString(g, (new StringBuffer()).append(textTable[276]).append(itemTable[levelCode][2]).append("x").append(itemTable[levelCode][1]).toString(), 19, 90, 20);
                drawFrame(g, 0, 8, 107, 112);
                if(itemTable[levelCode][4] > 0)
                    drawer.drawString(g, format(textTable[277], itemTable[levelCode][4]), 19, 106, 20);
                drawFrame(g, 0, 120, 107, 112);
                if(itemTable[levelCode][5] > 0)
                    drawer.drawString(g, format(textTable[278], itemTable[levelCode][5]), 131, 106, 20);
                drawFrame(g, 0, 8, 123, 112);
                if(itemTable[levelCode][6] > 0)
                {
                    String text = textTable[279];

                    // odd values are shown with half a day
                    short short1 = itemTable[levelCode][6];
                    text = (new StringBuffer()).append(text).append((short1 & 1) == 0 ? "%5d日" : "%3d.5日").toString();

                    // The value is halved by integer division and the chosen format adds the half:
                    // 7 is shown from 3 with the .5 form, 8 from 4 with the whole form.
                    drawer.drawString(g, format(text, itemTable[levelCode][6] / 2), 12, 122, 20);

                }
                drawFrame(g, 0, 120, 123, 112);

                if(itemTable[levelCode][7] > 0)
                    drawer.drawString(g, format(textTable[280], itemTable[levelCode][7]), 131, 122, 20);
                // World 0 adds whether hasEvent holds and, when column 19 is not negative, a link
                // to that item by world, number and name; a link to id 130 reads as group 1,
                // number 26.
                if(worldIndex == 0)
                {
                    drawFrame(g, 0, 8, 139, 112);

                    drawer.drawString(g, hasEvent(levelCode) ? textTable[281] : textTable[282], 19, 138, 20);

                    int textLevelCode;
                    if((textLevelCode = itemTable[levelCode][19]) >= 0)
                    {
                        drawFrame(g, 0, 8, 155, 112);
                        drawer.drawString(g, textTable[283], 17, 154, 20);

                        drawFrame(g, 0, 8, 170+1, 224);
                        drawer.drawString(g, (new StringBuffer()).append(worldNames[toPageGroup(textLevelCode)]).append(textTable[275]).append(toPageIndex(textLevelCode)).append(" ").append(itemNames[textLevelCode]).toString(), 19, 170, 20);
                    }
                } else
                if(worldIndex == 1)
                {

                    // World 1 shows one line from textTable[236 + column 20].
                    drawFrame(g, 0, 8, 155, 224);
                    drawer.drawString(g, (new StringBuffer()).append(textTable[284]).append(textTable[236 + itemTable[levelCode][20]]).toString(), 17, 154, 20);


                } else
                if(worldIndex == 2)
                {
                    // World 2 can show up to two related items from columns 16 and 17, each only
                    // when its id is not negative.
                    int i1 = itemTable[levelCode][16];
                    int l2 = itemTable[levelCode][17];
                    if(i1 >= 0)
                    {
                        drawFrame(g, 0, 18, 147, 62);
                        drawPanel(g, 3, 80, 147, 40, 40);
                        drawer.drawString(g, textTable[285], 31, 146, 20);

                        drawItemSlot(g, i1, 100, 164, 3);

                    }
                    if(l2 >= 0)
                    {
                        drawFrame(g, 0, 130, 147, 62);
                        drawPanel(g, 3, 192, 147,40,40);
                        drawer.drawString(g, textTable[285], 143, 146, 20);

                        drawItemSlot(g, l2, 212, 164, 3);
                    }

                }
                drawDescription(g, levelCode);

                return;
            }
            case 120:
            {
                paintBackground(g);
                // Full text for the detail slot step 120 came from: mission slots 3 to 7 when
                // returnStep is 70, otherwise village slots 0 to 2.
                int x = villageRecord;
                if(returnStep == 70)
                    x = 3 + missionRecord;

                drawMiniMap(g, savedCells[x], false);
                return;
            }
            case 130:
                paintBackground(g);

                drawLabelBar(g, 20, 96, 200, 48);

                // The dialog text is raised 6 pixels per line around y 120, so three lines start
                // at 102.
                drawTextCenter(g, dialogText, 120 - lineCount(dialogText) * 6);
                break;
        }
    }
}
