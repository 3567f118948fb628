/*
 * Loads the game's resources in small steps across repeated calls to run(), while paint() shows a
 * progress bar for that work. run() moves an inherited state value through four phases. State 0
 * does setup. States 30–31 load one image per call and take progress from 0 to 30. States 40–41
 * run one data-loading step per call and take progress from 30 to 100. States 50–51 register input
 * and hand off to the title screen. Everything loaded goes into static GameCore fields, and one
 * shared byte buffer is reused for every data file. paint() reads the same state and progress
 * fields to decide what to draw.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// LoadingScreen — displays a progress bar while loading game resources.
// Progress breakdown: images 0–30, data files 30–100
public final class LoadingScreen extends GameCore {

    // Whether the background needs to be redrawn this frame
    private boolean needsBackground = true;

    /**
     * Allocated once in state 40 and refilled by readFile for every data file, so each step must
     * finish parsing before the next step reuses it.
     */
    private byte[] dataBuffer;    // General-purpose byte buffer for file reading
    /**
     * Created in state 0, so paint() can only draw the bar after the first run() call.
     */
    private ProgressBar progressBar; // The progress bar widget
    /**
     * Starts at -1 and is only set to 0 when state 30 begins, so any frame drawn during setup
     * passes -1 to the bar.
     */
    private int progress = -1;   // Current progress value passed to the bar (0–100)
    /**
     * Temporary holder that lets images load one per frame before they are copied into GameCore in
     * a single block.
     */
    private Image[] images;

    // Image files loaded before the data files
    private final String[] imageFiles = {
            "bg.img", "news.img", "wipe.img", "map_chip.img",
            "nya_face.img", "system.img", "windows.img", "windows_tv.img"
    };


    /**
     * Runs one step of the loading state machine per call. Cases 30 and 40 have no break, so each
     * initialisation falls straight into its first loading step in the same call. enqueue(16384)
     * at the bottom runs after every branch, including the final hand-off.
     */
    public final void run() {
        switch (state) {
            case 0:
                // Create the progress bar widget
                progressBar = new ProgressBar(GameEngine.getScreenWidth(), GameEngine.getScreenHeight(), "遊戲准備中...", "(C)Sample Soft");
                // Colour slots 0–5 of the bar are filled with 24-bit RGB values; 0xCC00 is a green
                // with no red component.
                progressBar.setColor(0, 0xCC00);
                progressBar.setColor(1, 0xFFCC00);
                progressBar.setColor(2, 0x3399FF);
                progressBar.setColor(3, 0x3399FF);
                progressBar.setColor(4, 0x333399);
                progressBar.setColor(5, 0x663300);

                // Reset game state to defaults before loading
                GameCore.resetState();

                // If no system data is found, the defaults just set are written out, so later
                // launches take the load branch.
                if (GameCore.loadSystem()) {
                    // System data found: load the saved game too
                    GameCore.loadGame();
                } else {
                    // Otherwise write fresh save data
                    GameCore.saveSystem();
                    GameCore.saveGame();
                }

                // Makes the next paint() clear the whole screen before the bar is drawn.
                needsBackground = true; // Force background repaint on next frame
                state = 30;
                break;

            // Falls through into case 31, so the first image is loaded in the same call that
            // allocates the array.
            case 30:
                // Start loading images (progress 0% → 30%)
                progress = 0;
                // The length follows imageFiles, but the assignment block below reads indices 0–7
                // by position. Names added or reordered there must be matched in that block.
                images = new Image[imageFiles.length];
                // No break follows, so control drops into case 31 immediately.
                state++;

            // selection is the index of the next image, and it rises by one per call until all
            // eight files are read.
            case 31:
                // Load one image per frame to avoid blocking the UI thread
                images[selection] = GameCore.loadImage(imageFiles[selection]);
                selection++;
                // Integer division over 8 files: after the first image 30/8 gives 3, after the
                // fourth 120/8 gives 15, and after the last 240/8 gives exactly 30.
                progress = (selection * 30) / imageFiles.length;

                if (selection >= imageFiles.length) {
                    // All images loaded — assign each to its designated game variable
                    GameCore.bgTile = images[0];
                    GameCore.newsImage = images[1];
                    GameCore.wipeImage = images[2];
                    GameCore.mapChip = images[3];
                    GameCore.nyaImages[0] = images[4];
                    // The system, windows and windows_tv images fill non-adjacent mainImages slots
                    // 4, 7 and 14. The other slots are not set here.
                    GameCore.mainImages[4] = images[5];
                    GameCore.mainImages[7] = images[6];
                    GameCore.mainImages[14] = images[7];
                    // All three image sets share the same face image object in slot 0.
                    GameCore.nyaImageSets[0][0] = GameCore.nyaImages[0];
                    GameCore.nyaImageSets[1][0] = GameCore.nyaImages[0];
                    GameCore.nyaImageSets[2][0] = GameCore.nyaImages[0];
                    // State 40 comes only after the last image is assigned, so the data phase
                    // never starts while the images are half loaded.
                    state = 40;
                }
                break;

            // Falls through into case 41, so data step 0 runs in the same call that allocates the
            // buffer.
            case 40:
                // Allocate the read buffer (280 KB)
                dataBuffer = new byte[280 * 1024];
                // selection is reused here as the data-step counter, so it must be reset after the
                // image phase leaves it at 8.
                selection = 0;
                state++;

            case 41:
                // Load one data step per frame (progress 30% → 100% across 11 steps)
                try {

                    // Each case is one step, and every step parses its own file from the start of
                    // the shared buffer.
                    switch (selection) {
                        // The layout file holds a count of names, then that many UTF strings, then
                        // a count of layout entries, each with its own count of records.
                        case 0: // Layout data
                        {
                            GameCore.readFile("laydata.bin", dataBuffer);
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataBuffer));

                            // Read image name list
                            int nameCount = dis.readShort();
                            GameCore.imageNames = new String[nameCount];
                            for (int n = 0; n < nameCount; n++) {
                                GameCore.imageNames[n] = dis.readUTF();
                            }

                            // Read layout entries; each entry has count*7 short values
                            int layoutCount = dis.readShort();
                            GameCore.imageIds = new int[layoutCount][];
                            for (int i = 0; i < layoutCount; i++) {
                                // Each record is 7 shorts, so a stored count of 3 gives 21 values.
                                // readShort is signed, so counts above 32767 read as negative
                                // values.
                                int entrySize = dis.readShort() * 7;
                                GameCore.imageIds[i] = new int[entrySize];
                                for (int j = 0; j < entrySize; j++) {
                                    GameCore.imageIds[i][j] = dis.readShort();
                                }
                            }
                            dis.close();
                        }
                        break;

                        case 1: // Object data
                        {
                            // Uses the same count-then-7-short-records format as the layout
                            // entries.
                            GameCore.readFile("object.bin", dataBuffer);
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataBuffer));
                            int objCount = dis.readShort();
                            GameCore.moveFrames = new int[objCount][];
                            for (int i = 0; i < objCount; i++) {
                                int entrySize = dis.readShort() * 7;
                                GameCore.moveFrames[i] = new int[entrySize];
                                for (int j = 0; j < entrySize; j++) {
                                    GameCore.moveFrames[i][j] = dis.readShort();
                                }
                            }
                            dis.close();
                        }
                        break;

                        case 2: // Face data
                        {
                            // Face records also use 7 shorts each, in the same format as
                            // object.bin.
                            GameCore.readFile("face.bin", dataBuffer);
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataBuffer));
                            int faceCount = dis.readShort();
                            GameCore.itemEffects = new int[faceCount][];
                            for (int i = 0; i < faceCount; i++) {
                                int entrySize = dis.readShort() * 7;
                                GameCore.itemEffects[i] = new int[entrySize];
                                for (int j = 0; j < entrySize; j++) {
                                    GameCore.itemEffects[i][j] = dis.readShort();
                                }
                            }
                            dis.close();
                        }
                        break;

                        case 3: // Action data
                        {
                            GameCore.readFile("action.bin", dataBuffer);
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataBuffer));
                            int actionCount = dis.readShort();
                            GameCore.moveSequences = new int[actionCount][];
                            for (int i = 0; i < actionCount; i++) {
                                // Unlike the other record files, an action record is 2 shorts, so
                                // a count of 5 reads 10 values.
                                int entrySize = dis.readShort() * 2; // 2 short values per action
                                GameCore.moveSequences[i] = new int[entrySize];
                                for (int j = 0; j < entrySize; j++) {
                                    GameCore.moveSequences[i][j] = dis.readShort();
                                }
                            }
                            dis.close();
                        }
                        break;

                        case 4: // Item data (names, stats, descriptions)
                        {
                            GameCore.readFile("itemdata.bin", dataBuffer);
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataBuffer));

                            // A fixed 270 records are read with no count header, so the file must
                            // hold at least that many.
                            for (int i = 0; i < 270; i++) {
                                // Read name string for this item slot
                                GameCore.itemNames[i] = dis.readUTF();
                                // Read numeric stat fields (22 values)
                                GameCore.itemTable[i][0] = dis.readByte();
                                GameCore.itemTable[i][1] = dis.readByte();
                                GameCore.itemTable[i][2] = dis.readByte();
                                GameCore.itemTable[i][3] = dis.readByte();
                                GameCore.itemTable[i][4] = dis.readShort();
                                GameCore.itemTable[i][5] = dis.readShort();
                                GameCore.itemTable[i][6] = dis.readByte();
                                GameCore.itemTable[i][7] = dis.readShort();
                                GameCore.itemTable[i][8] = dis.readByte();
                                GameCore.itemTable[i][9] = dis.readByte();
                                GameCore.itemTable[i][10] = dis.readByte();
                                GameCore.itemTable[i][11] = dis.readByte();
                                GameCore.itemTable[i][12] = dis.readByte();
                                GameCore.itemTable[i][13] = dis.readByte();
                                GameCore.itemTable[i][14] = dis.readShort();
                                GameCore.itemTable[i][15] = dis.readByte();
                                GameCore.itemTable[i][16] = dis.readShort();
                                GameCore.itemTable[i][17] = dis.readShort();
                                GameCore.itemTable[i][18] = dis.readByte();
                                GameCore.itemTable[i][19] = dis.readShort();
                                GameCore.itemTable[i][20] = dis.readByte();
                                GameCore.itemTable[i][21] = dis.readByte();
                                // Read item description string
                                GameCore.itemDescriptions[i] = dis.readUTF();
                                // Store field 20 as 6 minus its raw value
                                GameCore.itemTable[i][20] = (short) (6 - GameCore.itemTable[i][20]);
                            }
                            dis.close();
                        }
                        break;

                        case 5: // String / text resources
                        {
                            // Text table
                            GameCore.readFile("string.bin", dataBuffer);
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataBuffer));
                            // 325 strings are read in file order before slots 290–292 are
                            // overwritten, so the file must still contain entries for those slots.
                            for (int i = 0; i < 325; i++) {
                                GameCore.textTable[i] = dis.readUTF();
                            }
                            dis.close();

                            // Overwrite slots 290–292 with a single space
                            GameCore.textTable[290] = " ";
                            GameCore.textTable[291] = " ";
                            GameCore.textTable[292] = " ";

                            // Quiz table
                            GameCore.readFile("quiz.bin", dataBuffer);
                            DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(dataBuffer));
                            // 260 quiz strings are read from the start of the buffer that now
                            // holds quiz.bin.
                            for (int i = 0; i < 260; i++) {
                                GameCore.quizTexts[i] = dis2.readUTF();
                            }
                            dis2.close();

                            // Help text
                            GameCore.readFile("help.bin", dataBuffer);
                            DataInputStream dis3 = new DataInputStream(new ByteArrayInputStream(dataBuffer));
                            // The 33 strings from help.bin are stored in levelTitles.
                            for (int i = 0; i < 33; i++) {
                                GameCore.levelTitles[i] = dis3.readUTF();
                            }
                            dis3.close();
                        }
                        break;

                        case 6: // Word / news data
                        {
                            // word.bin holds three groups with no counts, read back to back: 10,
                            // then 90, then 180 strings, 280 in all.
                            GameCore.readFile("word.bin", dataBuffer);
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataBuffer));

                            // 10 strings
                            for (int i = 0; i < 10; i++) {
                                GameCore.nameTable[i] = dis.readUTF();
                            }
                            // 90 word entries
                            for (int i = 0; i < 90; i++) {
                                GameCore.charNames[i] = dis.readUTF();
                            }
                            // 180 secondary word entries
                            for (int i = 0; i < 180; i++) {
                                GameCore.charNamesWide[i] = dis.readUTF();
                            }
                            dis.close();

                            // News text
                            GameCore.readFile("news.bin", dataBuffer);
                            DataInputStream dis2 = new DataInputStream(new ByteArrayInputStream(dataBuffer));
                            for (int i = 0; i < 155; i++) {
                                GameCore.newsTexts[i] = dis2.readUTF();
                            }
                            dis2.close();
                        }
                        break;

                        case 7: // Home text resources
                            // Each file here has its own try, so if home.bin fails, talk.bin is
                            // still loaded in the same step. Any strings already read before a
                            // failure stay in the table.
                            try {
                                GameCore.readFile("home.bin", dataBuffer);
                                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataBuffer));
                                for (int i = 0; i < 388; i++) {
                                    GameCore.messages[i] = dis.readUTF();
                                }
                                dis.close();
                            } catch (Exception e) {}

                            // Talk text
                            try {
                                // Reads 271 talk strings from talk.bin.
                                GameCore.readFile("talk.bin", dataBuffer);
                                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataBuffer));
                                for (int i = 0; i < 271; i++) {
                                    GameCore.talkTexts[i] = dis.readUTF();
                                }
                                dis.close();
                            } catch (Exception e) {}
                            break;

                        case 8: // No-data entries
                        {
                            GameCore.readFile("nodata.bin", dataBuffer);
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataBuffer));
                            // 61 fixed records, each with three strings and six bytes mixed in
                            // this order: name, byte 0, name, bytes 1–5, title.
                            for (int i = 0; i < 61; i++) {
                                GameCore.heroNames[i] = dis.readUTF();
                                GameCore.heroData[i][0] = dis.readByte();
                                GameCore.nyaNames[i] = dis.readUTF();
                                GameCore.heroData[i][1] = dis.readByte();
                                GameCore.heroData[i][2] = dis.readByte();
                                GameCore.heroData[i][3] = dis.readByte();
                                GameCore.heroData[i][4] = dis.readByte();
                                GameCore.heroData[i][5] = dis.readByte();
                                GameCore.heroTitles[i] = dis.readUTF();
                            }
                            dis.close();
                        }
                        break;

                        case 9: // Item icon image data
                        {
                            GameCore.readFile("itemicon.bin", dataBuffer);
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dataBuffer));
                            // The first short of the file is read and discarded, and it does not
                            // affect how many icons are read.
                            dis.readShort(); // Skip header value

                            // Read per-icon byte sizes
                            int[] sizes = new int[255];
                            // All 255 sizes come before any image bytes, so the size table must be
                            // fully read before the data loop starts.
                            for (int j = 0; j < 255; j++) {
                                sizes[j] = dis.readShort();
                            }

                            // Read raw image bytes for each icon
                            for (int j = 0; j < 255; j++) {
                                // A size stored above 32767 reads as negative and makes the
                                // allocation throw. The outer catch then ends this step with the
                                // remaining icons unread.
                                GameCore.tileImageData[j] = new byte[sizes[j]];
                                dis.read(GameCore.tileImageData[j], 0, sizes[j]);
                            }
                            dis.close();
                        }
                        break;

                        case 10:
                            // Only the shared buffer is passed, and all reading for this step
                            // happens inside loadPaletteTable.
                            GameCore.loadPaletteTable(dataBuffer);
                            break;
                    }
                } catch (Exception e) {}

                // Progress range: 30% → 100% across 11 file-loading steps
                selection++;
                // Over 11 steps, after step 1 this gives 30 + 70/11 = 36, and after step 11 it
                // gives 30 + 770/11 = 100.
                progress = 30 + ((selection * 70) / 11);

                if (selection >= 11) {
                    state = 50;
                }
                break;

            case 50:
                // Register the Input handler
                try {
                    // state only moves to 51 when both the schedule and the sleep succeed. On an
                    // exception, state stays 50 and the next run() tries again.
                    schedule(new Input(), 0xE000);
                    // Pauses this call for 200 before the next state is set.
                    BaseScreen.sleep(200);
                    state = 51;
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println(new StringBuffer().append("next  --- ").append(e.toString()).toString());
                }
                break;

            case 51:
                // Set the input mode and open the title screen
                try {
                    // The input mode is set only after state 50 has registered the Input object.
                    Input.setMode(1);
                    scheduleWithParam(new TitleScreen(), 4096, 0);
                    // If anything here throws, state stays 51, so the next run() repeats the mode
                    // set and the title-screen scheduling.
                    cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        // Reached on every pass through the switch, whatever state was handled.
        enqueue(16384);
    }


    /**
     * Draws no loading content itself, only the black background and the bar's view of the current
     * progress.
     */
    public final void paint(Graphics g) {
        // Fill the background once when requested
        if (needsBackground) {
            DrawHelper.setColor(g, 0x000000); // Black background
            DrawHelper.fillRect(g, 0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
            // Clearing the flag means the full-screen fill happens once per request rather than
            // every frame, so later frames only redraw the bar.
            needsBackground = false;
        }

        // Draw the progress bar while loading
        if (state <= 50) {
            progressBar.draw(g, progress);
        }
    }


}
