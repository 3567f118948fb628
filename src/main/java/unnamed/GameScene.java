/*
 * Runs the village scene as a state machine: each call to run advances the current state by at
 * most a few steps, and paint draws whatever that state and the shared text fields call for. A new
 * slot first shows intro pages and generates a cat (states 10 to 19). Each entry then builds a
 * queue of story pages in state 21 and shows them through states 22 and 23 before reaching the
 * idle village loop in states 40 and 41, which dispatches to chat, quiz, item, weather,
 * collection, record, puzzle and map flows. Endings run through state 25 and states 200 to 207,
 * and an unpaid slot reaching day 9 goes to the purchase prompt at state 888. Fields such as
 * dialogText, overlayText, bannerText, sideText and selectedIndex are written by run and read by
 * paint, so each flow clears the ones it set before returning to state 40.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends GameCore {
    /**
     * Created anew on each purchase attempt in state 889.
     */
    public static BillingController payment;
    /**
     * Set only while state 96 waits for a typed quiz answer, and set back to null right after.
     */
    public static InputBox inputBox;
    /**
     * Random permutation of 0 to 9 built in state 1; slot 0 takes its cat species from it in
     * order.
     */
    private int[] shuffleOrder = new int[10];
    /**
     * Position in shuffleOrder, advanced modulo 10 in state 11, so rerolling a cat through states
     * 18 and 11 steps through all ten values before any repeats.
     */
    private int shuffleIndex;
    /**
     * Page boundaries for slot 0's first seven days: day d queues pages stageMarks[d] up to
     * stageMarks[d + 1] - 1, so day 0 queues 8 to 19 and day 2 queues 27 to 33.
     */
    private final int[] stageMarks = new int[]{8, 20, 27, 34, 44, 51, 58, 65};
    /**
     * Start pages per level for slots other than 0: level L queues bandAStarts[L] up to
     * bandAStarts[L + 1] - 1, which is why levelIndex must stay below 5.
     */
    private final int[] bandAStarts = new int[]{276, 281, 284, 291, 297, 303};
    /**
     * Goal pages per level; the last two pages of each band are not queued but become bannerText
     * and overlayText in state 25.
     */
    private final int[] bandBStarts = new int[]{303, 312, 322, 329, 337, 344};
    /**
     * Failure pages per level, split the same way as bandBStarts: level 0 queues 344 to 347, then
     * 348 and 349 become the banner and overlay.
     */
    private final int[] bandCStarts = new int[]{344, 350, 357, 363, 369, 375};
    /**
     * Cleared at the end of the first pass through state 21, so story pages are queued at most
     * once per scene instance.
     */
    private boolean firstPass = true;
    /**
     * Message indices filled by queueRange and shown one per confirm in states 22 and 23; one
     * day's pages must total at most 40.
     */
    private int[] pageQueue = new int[40];
    private int queueSize;
    /**
     * Set when returning from the puzzle menu so the next pass through state 21 skips the finish
     * check once and then clears itself.
     */
    private boolean skipNext = false;
    /**
     * When false, paint skips the player, the sliding strip and the HUD, and state 22 sends every
     * page without a parsed index to the bottom overlay.
     */
    private boolean hintsOn = true;
    /**
     * Result of GameCore.parseIndex on the current text, passed to drawPlayer; -1 is the reset
     * value used whenever a dialogue closes.
     */
    private int selectedIndex = -1;
    /**
     * Width in pixels of the black strip drawn beside the player, kept between 0 and 40 and moved
     * in steps of 8 (10 while opening in state 46).
     */
    private int slideOffset;
    /**
     * Horizontal point the idle cat walks toward in state 41.
     */
    private int targetX;
    /**
     * True while the six-entry village menu is open; it selects the soft key labels and whether
     * state 41 moves the cursor or walks the cat.
     */
    private boolean inMenu;
    /**
     * Which of the two answers is highlighted in state 60; only 0 or 1.
     */
    private int optionIndex;
    /**
     * Drawn by drawPanelBottom after everything else in any state, so it covers the other panels.
     */
    private String overlayText;
    /**
     * Multi-line text in the ending states, centred vertically around y 147.
     */
    private String bannerText;
    /**
     * Shown in the label bar while the state is between 10 and 99.
     */
    private String dialogText;
    /**
     * Only its first line is drawn, in the small box under the dialogue.
     */
    private String captionText;
    /**
     * Raw text the player typed in state 96.
     */
    private String resultText;
    /**
     * Single text block in the weather and ending screens.
     */
    private String sideText;
    /**
     * Second message that state 80 shows after the first is confirmed; null means state 80 returns
     * to the menu on the next confirm.
     */
    private String pendingText;
    /**
     * Quiz reward multiplier (1 for counting, 2 or 3 for questions); state 98 adds rewardLevel *
     * 100 to the slot's money.
     */
    private int rewardLevel;
    /**
     * Chosen quiz flag from 0 to 129 until state 92 doubles it into a quizTexts index.
     */
    private int pickIndex;
    /**
     * Expected answer compared by exact string equality in state 97.
     */
    private String answerText;
    /**
     * Number of values shown in the counting round, 4 to 7, so groupSizes never uses more than 7
     * of its 10 slots.
     */
    private int groupCount;
    private int[] groupSizes = new int[10];
    /**
     * Sum of the shown values and therefore the expected counting answer.
     */
    private int groupTotal;
    /**
     * Bit i is set when collection entry i (score 255 + i) is unlocked; only bits 0 to 14 are
     * used.
     */
    private long flagMask;
    /**
     * Full-size picture for the endings that load one; set back to null in state 205.
     */
    private Image picture;
    /**
     * Chooses which two-bit layer pair the ending screen draws: pair 49 and 50 for 0, pair 51 and
     * 52 for 1.
     */
    private int pictureMode = 0;
    /**
     * Outcome of the current page queue: -1 plain day, 0 failure, 1 finish, 2 second finish part,
     * 3 rank 10 reached, 4 level goal; state 23 and state 25 dispatch on it.
     */
    private int resultKind;
    /**
     * Exclusive end of the ending page range read in states 200 and 201.
     */
    private int endIndex;
    /**
     * Cleared only by a successful purchase in state 889; while true, state 0 stops an unpaid slot
     * at day 9.
     */
    public static boolean unpaid = true;
    /**
     * Price tier passed to BillingController.purchase.
     */
    public static int paymentTier = 1;

    /**
     * Advances the scene by one step per call; cases that end without break fall into the next
     * state so it runs in the same call, and enqueue(16384) runs after every case, including ones
     * that just cancelled the scene.
     */
    public final void run() {
        switch (state) {
            case 0:
                // trial limit reached: show the purchase prompt
                if (GameCore.days[GameCore.currentSlot] == 9 && unpaid) {
                    state = 888;
                    Input.paused = true;
                    GameEngine.setSoftKeys(" ", " ");
                    break;
                }
                // Black background for the village scene.
                GameCore.context.fillBackground = true;
                GameCore.context.backgroundColor = 0;
                state = 1;
                break;
            case 1:
                GameCore.playMidi(1);
                GameCore.enqueue(GameCore.imageIds[1]);
                // cursorStep 0 marks a slot that has not been set up yet, so the shuffle and intro
                // run only on first entry.
                if (cursorStep == 0) {
                    int[] tmp = new int[10];
                    for (int i = 0; i < 10; i++) {
                        tmp[i] = i;
                    }
                    // Drawing without replacement: each round picks one of the 10 - i values still
                    // in tmp and shifts the rest left over it, so e.g. picking index 3 in round 0
                    // moves tmp[4..9] down one place and leaves 9 candidates.
                    for (int i = 0; i < 10; i++) {
                        int pick = GameCore.randomInt(10 - i);
                        shuffleOrder[i] = tmp[pick];
                        for (int j = pick; j < 9 - i; j++) {
                            tmp[j] = tmp[j + 1];
                        }
                    }
                    // Number of intro pages state 10 shows (messages 0 to 3) before moving on to
                    // cat creation; other slots skip straight to state 11.
                    super.pageIndex = 4;
                    state = GameCore.currentSlot == 0 ? 10 : 11;
                } else {
                    // Resuming a slot restores the stored cat image and places the player already
                    // inside (y 140) or, when cursorStep is 3, at the upper spot (y 114).
                    GameCore.setNyaImage(GameCore.stats[GameCore.currentSlot][0], GameCore.stats[GameCore.currentSlot][1], 0);
                    int dir;
                    if (cursorStep != 3) {
                        GameCore.playerX = 117;
                        GameCore.playerY = 140;
                        dir = 2;
                    } else {
                        GameCore.playerX = 117;
                        GameCore.playerY = 114;
                        dir = 1;
                    }
                    GameCore.playerDir = dir;
                    slideOffset = 0;
                    // On the final stage of slot 0, or of slot 1 at level 1, the player and strip
                    // are hidden and pages go to the overlay.
                    if (GameCore.isFinalStage() && (GameCore.currentSlot == 0 || GameCore.currentSlot == 1 && GameCore.levelIndex == 1)) {
                        hintsOn = false;
                    }
                    GameCore.setMpVarCurrent();
                    GameCore.findPlayerStart();
                    setPose(0, 2);
                    state = 20;
                }
                GameCore.updateLevels();
                GameEngine.setSoftKeys(" ", " ");
                Input.startSimple(Input.getMode() - 1);
                break;
            case 10:
                if (Input.isFinished()) {
                    overlayText = GameCore.messages[0 + selection];
                    if ((GameCore.context.pressed & 0x10000) != 0) {
                        selection++;
                        if (selection >= super.pageIndex) {
                            overlayText = null;
                            state = 11;
                        }
                    }
                }
                break;
            case 11: {
                // Builds a fresh cat in this slot's stats record; the first 15 bytes are cleared
                // so nothing from a rejected cat remains.
                byte[] data = GameCore.stats[GameCore.currentSlot];
                for (int i = 0; i < 15; i++) {
                    data[i] = 0;
                }
                if (GameCore.currentSlot == 0) {
                    // Slot 0 takes the next shuffled species; other slots use the species fixed
                    // for the current level.
                    data[0] = (byte) shuffleOrder[shuffleIndex];
                    shuffleIndex = (shuffleIndex + 1) % 10;
                } else {
                    data[0] = GameConstants.LEVEL_CATS[GameCore.levelIndex];
                }
                data[2] = GameCore.randomPersonality();
                data[4] = GameCore.randomItem(1, 270, 270);
                data[5] = GameCore.randomItem(1, 270, data[4]);
                // Subtracting 128 moves each value by half the byte range, so a value from 0 to
                // 127 becomes negative; state 100 tests the sign of these bytes to choose its
                // messages.
                data[4] -= 128;
                data[5] -= 128;
                data[1] = -1;
                data[3] = 20;
                data[7] = 25;
                data[13] = 1;
                GameCore.setNyaImage(data[0], -1, 0);
                GameCore.playerX = 117;
                GameCore.playerY = 114;
                GameCore.playerDir = 1;
                selectedIndex = -1;
                setPose(0, 2);
                GameCore.setMpVarCurrent();
                // Ensures the following slide starts from a plain transition when the current one
                // runs in reverse.
                if (Input.isCurrentReverse()) {
                    Input.startSimple(0);
                }
                state = 12;
                break;
            }
            case 12:
                // Opens the strip first (40 in five steps of 8) and only then walks the cat down
                // from y 114: 122, 130, 138, then 146 is clamped to 140 and the cat faces forward.
                if (Input.isFinished()) {
                    slideOffset += 8;
                    if (slideOffset > 40) {
                        slideOffset = 40;
                        GameCore.playerY += 8;
                        super.slideMode = 1;
                        if (GameCore.playerY > 140) {
                            GameCore.playerY = 140;
                            GameCore.playerDir = 2;
                            setPose(0, 2);
                            state = 13;
                        }
                    }
                }
                refreshFrame();
                break;
            case 13:
                // Only slot 0 asks whether to keep the generated cat; other slots accept it and go
                // straight to stocking.
                if ((GameCore.context.pressed & 0x10000) != 0) {
                    if (GameCore.currentSlot == 0) {
                        dialogText = GameCore.messages[4];
                        selectedIndex = GameCore.parseIndex(dialogText);
                        state = 14;
                    } else {
                        state = 19;
                    }
                }
                break;
            case 14:
                if ((GameCore.context.pressed & 0x10000) != 0) {
                    dialogText = null;
                    selectedIndex = -1;
                    cursor = 0;
                    state = 15;
                }
                break;
            case 15:
                // Two-choice question from state 15: cursor 0 keeps the cat, cursor 1 makes it
                // walk back and generates another.
                if ((GameCore.context.pressed & 0x10000) != 0) {
                    dialogText = cursor == 0 ? GameCore.messages[6] : GameCore.messages[7];
                    selectedIndex = GameCore.parseIndex(dialogText);
                    state = 16;
                } else {
                    moveCursorVertical(2);
                }
                break;
            case 16:
                if ((GameCore.context.pressed & 0x10000) != 0) {
                    dialogText = null;
                    selectedIndex = -1;
                    if (cursor == 0) {
                        state = 19;
                    } else {
                        // Rejecting turns the cat to walk back up through state 17, then state 18
                        // clears the image and state 11 makes a new one.
                        GameCore.playerDir = 3;
                        setPose(0, 1);
                        state = 17;
                    }
                }
                break;
            case 17:
                // Reverse of state 12: the cat walks up to y 114 first, then the strip closes in
                // steps of 8 before the closing transition starts.
                GameCore.playerY -= 8;
                if (GameCore.playerY < 114) {
                    super.slideMode = 2;
                    GameCore.playerY = 114;
                    slideOffset -= 8;
                    if (slideOffset < 0) {
                        slideOffset = 0;
                        Input.startSimple(1);
                        state = 18;
                    }
                }
                refreshFrame();
                break;
            case 18:
                if (Input.isFinished()) {
                    GameCore.clearNyaImage(0);
                    state = 11;
                }
                break;
            case 19: {
                int index = 0;
                if (GameCore.currentSlot == 1) {
                    index = (GameCore.levelIndex + 1) * 22;
                }
                // Each level record in LEVEL_START_STOCK is 22 entries: one starting total, then 3
                // groups times 7 ranks of counts. Slot 0 reads entries 0 to 21. Slot 1 at
                // levelIndex 0 reads 22 to 43, and its starting total is entry 22 times 100.
                GameCore.slotMoney[GameCore.currentSlot] = GameConstants.LEVEL_START_STOCK[index] * 100;
                index++;
                // Holds the indexes of all items of the current group and rank; it is refilled for
                // each of the 21 group and rank pairs.
                int[] avail = new int[270];
                for (int group = 0; group < 3; group++) {
                    for (int rank = 0; rank < 7; rank++) {
                        int cnt = 0;
                        for (int item = 0; item < 270; item++) {
                            if (GameCore.itemTable[item][3] == rank + 1) {
                                boolean matches;
                                switch (group) {
                                    case 0:
                                        // Group 0 accepts items of type 0 or 1, group 1 type 2 and
                                        // group 2 type 3.
                                        matches = GameCore.itemTable[item][0] == 0 || GameCore.itemTable[item][0] == 1;
                                        break;
                                    case 1:
                                        matches = GameCore.itemTable[item][0] == 2;
                                        break;
                                    case 2:
                                        matches = GameCore.itemTable[item][0] == 3;
                                        break;
                                    default:
                                        matches = false;
                                        break;
                                }
                                if (matches) {
                                    avail[cnt] = item;
                                    cnt++;
                                }
                            }
                        }
                        // Each of the stock count's copies picks a random candidate independently,
                        // so the same item can be added more than once; a pair with a nonzero
                        // count needs at least one matching item.
                        for (int j = 0; j < GameConstants.LEVEL_START_STOCK[index + group * 7 + rank]; j++) {
                            GameCore.addStock(avail[GameCore.randomInt(cnt)], 1);
                        }
                    }
                }
                GameCore.setMpVarCurrent();
                GameCore.findPlayerStart();
                // Marks the slot as set up, so later entries take the resume path in state 1.
                cursorStep = 1;
                GameCore.updateLevels();
                state = 20;
                break;
            }
            case 20:
                // Same slide-in as state 12, skipped when the cat is already at y 140.
                if (Input.isFinished()) {
                    if (GameCore.playerY < 140) {
                        slideOffset += 8;
                        if (slideOffset > 40) {
                            slideOffset = 40;
                            GameCore.playerY += 8;
                            super.slideMode = 1;
                            if (GameCore.playerY > 140) {
                                GameCore.playerY = 140;
                                GameCore.playerDir = 2;
                                setPose(0, 2);
                                state = 21;
                            }
                        }
                    } else {
                        state = 21;
                    }
                }
                refreshFrame();
                break;
            case 21: {
                // Builds this entry's page queue and sets resultKind from the slot's progress; the
                // first matching branch wins.
                selection = 0;
                queueSize = 0;
                resultKind = -1;
                // The finish check needs cursorStep 3 and is skipped once after returning from the
                // puzzle menu.
                if (GameCore.canFinish() && !skipNext && cursorStep == 3) {
                    GameCore.allFinished = true;
                    queueRange(376, 377);
                    resultKind = 1;
                    state = 22;
                    break;
                }
                skipNext = false;
                // A negative stage on the final stage without the goal met means failure: slot 0
                // queues 257 to 260, others the level's failure band without its last two pages.
                if (GameCore.stage[GameCore.currentSlot] < 0 && GameCore.isFinalStage() && !GameCore.checkGoal()) {
                    if (GameCore.currentSlot == 0) {
                        queueRange(257, 261);
                    } else {
                        queueRange(bandCStarts[GameCore.levelIndex], bandCStarts[GameCore.levelIndex + 1] - 2);
                    }
                    resultKind = 0;
                    state = 22;
                    break;
                }
                // The story branch runs only on the first pass of this scene and only while bit 2
                // of stats byte 14 is clear; the bit is set on every pass, so later passes go
                // straight to the idle state.
                if (GameCore.stage[GameCore.currentSlot] < 0 && cursorStep != 3 && firstPass
                        && (GameCore.stats[GameCore.currentSlot][14] & 2) == 0) {
                    // Every 20th day adds one seasonal page: page = 81 + ((season + 3) % 4) * 4 +
                    // random 0 to 3, so season 0 gives 93 to 96.
                    if (GameCore.days[GameCore.currentSlot] % 20 == 0 && GameCore.days[GameCore.currentSlot] > 0) {
                        int page = 81 + (GameCore.seasonOf(GameCore.days[GameCore.currentSlot]) + 3) % 4 * 4 + GameCore.randomInt(4);
                        queueRange(page, page + 1);
                    }
                    if (GameCore.days[GameCore.currentSlot] == 9999) {
                        queueRange(262, 266);
                    }
                    if (GameCore.currentSlot == 0) {
                        // Days 0 to 6 of slot 0 queue that day's stage pages, and days 3, 4 and 5
                        // also add one fixed item to the stock.
                        if (GameCore.days[0] < 7) {
                            queueRange(stageMarks[GameCore.days[0]], stageMarks[GameCore.days[0] + 1]);
                            switch (GameCore.days[0]) {
                                case 3:
                                    GameCore.addStock(105, 1);
                                    break;
                                case 4:
                                    GameCore.addStock(165, 1);
                                    break;
                                case 5:
                                    GameCore.addStock(240, 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Each rank gained since the last pass queues its pages: rank 3 queues 218
                        // and 219, rank 12 queues 248 and 249, rank 15 queues 254 to 256.
                        int level = GameCore.getRank(GameCore.exp[0]);
                        if (level > GameCore.stats[0][13]) {
                            while (level > GameCore.stats[0][13]) {
                                GameCore.stats[0][13]++;
                                byte reached = GameCore.stats[0][13];
                                // Rank 10 marks the trophy, sets bit 60 of bookMask and queues 232
                                // to 240; the break leaves any further ranks for a later pass.
                                if (reached == 10) {
                                    GameCore.stats[0][14] |= 2;
                                    GameCore.trophyWon = true;
                                    GameCore.bookMask |= 0x1000000000000000L;
                                    queueRange(232, 241);
                                    resultKind = 3;
                                    break;
                                }
                                if (reached == 15) {
                                    queueRange(254, 257);
                                } else {
                                    int first = reached < 10 ? 216 + (reached - 2) * 2 : 246 + (reached - 11) * 2;
                                    queueRange(first, first + 2);
                                }
                            }
                        }
                    } else {
                        // Other slots show the level's start pages on day 0 and the goal pages,
                        // with resultKind 4, once checkGoal holds.
                        if (GameCore.days[GameCore.currentSlot] < 1) {
                            queueRange(bandAStarts[GameCore.levelIndex], bandAStarts[GameCore.levelIndex + 1]);
                        }
                        if (GameCore.checkGoal()) {
                            queueRange(bandBStarts[GameCore.levelIndex], bandBStarts[GameCore.levelIndex + 1] - 2);
                            resultKind = 4;
                        }
                    }
                    // A day with nothing queued still gets one random page from 65 to 80.
                    if (queueSize == 0) {
                        int page = 65 + GameCore.randomInt(16);
                        queueRange(page, page + 1);
                    }
                    state = 22;
                } else {
                    state = 40;
                }
                GameCore.stats[GameCore.currentSlot][14] |= 2;
                firstPass = false;
                break;
            }
            case 22:
                if (!Input.isFinished()) {
                    break;
                }
                // Page text is token-expanded for display, but parseIndex reads the raw message.
                dialogText = GameCore.expandTokens(GameCore.messages[pageQueue[selection]]);
                overlayText = null;
                selectedIndex = GameCore.parseIndex(GameCore.messages[pageQueue[selection]]);
                // The && binds first: a page goes to the bottom overlay when it contains the
                // bracket character or hints are off and it has no index, or when its index is 99
                // or more.
                if ((dialogText.indexOf("【") >= 0 || !hintsOn) && selectedIndex < 0 || selectedIndex >= 99) {
                    overlayText = dialogText;
                    dialogText = null;
                    selectedIndex = -1;
                }
                state = 23;
                // the same frame also checks for the confirm key
            case 23:
                // After the last page, resultKind picks the ending; failure of slot 0 or slot 1
                // level 1 fades straight out, other failures walk the cat off first through states
                // 46 and 47, which return here via state 25.
                if ((GameCore.context.pressed & 0x10000) != 0) {
                    selection++;
                    if (selection < queueSize) {
                        state = 22;
                    } else {
                        dialogText = null;
                        overlayText = null;
                        selectedIndex = -1;
                        switch (resultKind) {
                            case 0:
                                if (GameCore.currentSlot != 0 && (GameCore.currentSlot != 1 || GameCore.levelIndex != 1)) {
                                    setPose(0, 1);
                                    state = 46;
                                    break;
                                }
                                Input.startSimple(1);
                                state = 25;
                                break;
                            case 1:
                            case 3:
                            case 4:
                                // Finish, rank 10 and goal share the transition mode 11 before
                                // state 25 sets up their screens.
                                Input.startSimple(11);
                                state = 25;
                                break;
                            case 2:
                                setPose(0, 1);
                                state = 46;
                                break;
                            default:
                                state = 40;
                                break;
                        }
                    }
                }
                break;
            case 25:
                // Sets up the ending screen for resultKind once the transition finishes; mode 10
                // is started afterwards for every kind.
                if (Input.isFinished()) {
                    switch (resultKind) {
                        case 0:
                            // Failure shows a banner and overlay: for slot 0 message 261,
                            // otherwise the last two pages of the level's failure band.
                            if (GameCore.currentSlot == 0) {
                                bannerText = GameCore.messages[261];
                            } else {
                                bannerText = GameCore.messages[bandCStarts[GameCore.levelIndex + 1] - 2];
                                overlayText = GameCore.messages[bandCStarts[GameCore.levelIndex + 1] - 1];
                            }
                            GameCore.playMidi(10);
                            state = 206;
                            break;
                        case 1:
                            // Finish shows pages 377 to 379 through state 200; case 2 shows 381 to
                            // 387 with its own picture.
                            GameCore.enqueue(GameCore.imageIds[12]);
                            selection = 377;
                            endIndex = 380;
                            state = 200;
                            break;
                        case 2:
                            GameCore.enqueue(GameCore.imageIds[12]);
                            picture = GameCore.loadImage("ending2.img");
                            selection = 381;
                            endIndex = 388;
                            state = 200;
                            break;
                        case 3:
                            // Rank 10 goes straight to the credit pages from 266.
                            GameCore.enqueue(GameCore.imageIds[12]);
                            GameCore.playMidi(0);
                            pictureMode = 1;
                            selection = 266;
                            bannerText = GameCore.messages[selection];
                            state = 203;
                            break;
                        case 4:
                            GameCore.enqueue(GameCore.imageIds[12]);
                            picture = GameCore.loadImage("ending1.img");
                            GameCore.playMidi(7);
                            // Goal shows its picture plus the last two pages of the level's goal
                            // band as banner and overlay.
                            bannerText = GameCore.messages[bandBStarts[GameCore.levelIndex + 1] - 2];
                            overlayText = GameCore.messages[bandBStarts[GameCore.levelIndex + 1] - 1];
                            state = 206;
                            break;
                        default:
                            break;
                    }
                    Input.startSimple(10);
                }
                break;
            case 40: {
                // Outside the menu the soft keys offer the main menu and the village chief;
                // inside, only back.
                String leftSoftKey;
                String rightSoftKey;
                if (inMenu) {
                    leftSoftKey = "返回";
                    rightSoftKey = " ";
                } else {
                    leftSoftKey = "主選單";
                    rightSoftKey = "村長";
                }
                GameEngine.setSoftKeys(leftSoftKey, rightSoftKey);
                // Starting targetX at playerX with pageIndex 0 makes the first idle frame stand
                // still and start a pause.
                targetX = GameCore.playerX;
                super.pageIndex = 0;
                state = 41;
            }
            // the idle village logic already runs in this frame
            case 41:
                // Idle village step; the key checks are exclusive, so one frame handles at most
                // one key.
                if (Input.isFinished()) {
                    dialogText = null;
                    // The strip left open by a slide closes by 8 per frame.
                    if (slideOffset > 0) {
                        slideOffset -= 8;
                        if (slideOffset < 0) {
                            slideOffset = 0;
                        }
                    }
                    // Bit 0x20000 toggles the menu and relabels the soft keys to match.
                    if ((GameCore.context.pressed & 0x20000) != 0) {
                        inMenu = !inMenu;
                        if (inMenu) {
                            GameEngine.setSoftKeys("返回", " ");
                        } else {
                            GameEngine.setSoftKeys("主選單", "村長");
                        }
                    } else if ((GameCore.context.pressed & 0x40000) != 0 && !inMenu) {
                        GameEngine.setSoftKeys("返回", " ");
                        state = 50;
                    } else if ((GameCore.context.pressed & 0x9000) != 0) {
                        if (inMenu) {
                            inMenu = false;
                            GameEngine.setSoftKeys("主選單", "村長");
                        } else if ((GameCore.context.pressed & 0x1000) != 0) {
                            setPose(0, 1);
                            // Leaving by this key reuses cursor 3, so state 47 takes the map
                            // path with the simple transition rather than the one for entry 5.
                            cursor = 3;
                            state = 46;
                        }
                    } else if ((GameCore.context.pressed & 0x10000) != 0) {
                        // Confirm with the menu open runs the highlighted entry: 0 chat, 1 item
                        // screen, 2 weather, 3 record, 4 puzzle menu, 5 map.
                        if (inMenu) {
                            switch (cursor) {
                                case 0:
                                    inMenu = false;
                                    super.pageIndex = 0;
                                    GameEngine.setSoftKeys(" ", " ");
                                    // Stats byte 10 counts uses of entry 0; the first three give
                                    // random events, the fourth and fifth fixed replies, and later
                                    // ones message 107.
                                    GameCore.stats[GameCore.currentSlot][10]++;
                                    if (GameCore.stats[GameCore.currentSlot][10] < 4) {
                                        // roll 0 to 59 asks a two-answer question, 60 to 79 starts
                                        // a quiz, 80 to 89 shows the next sequential tip and 90 to
                                        // 99 a random unseen tip.
                                        int roll = GameCore.randomInt(100);
                                        if (roll < 60) {
                                            optionIndex = 0;
                                            // talkTexts is read in triples: a question, then
                                            // its two answers at +1 and +2. 77 triples cover
                                            // entries 0 to 230.
                                            selection = GameCore.randomInt(77) * 3;
                                            selectedIndex = GameCore.parseIndex(GameCore.talkTexts[selection]);
                                            state = 60;
                                        } else if (roll < 80) {
                                            state = 90;
                                        } else {
                                            if (roll < 90) {
                                                dialogText = GameCore.messages[108];
                                                selectedIndex = GameCore.parseIndex(dialogText);
                                                // Sequential tips are 109 to 158; nextTip wraps
                                                // after 50.
                                                selection = 109 + GameCore.nextTip;
                                                GameCore.nextTip = (byte) ((GameCore.nextTip + 1) % 50);
                                            } else {
                                                dialogText = GameCore.messages[108];
                                                selectedIndex = GameCore.parseIndex(dialogText);
                                                // Bits 0 to 48 of tipFlags mark seen tips; when all
                                                // 49 are seen the flags are cleared and any tip may
                                                // come up, so tips land on messages 159 to 207.
                                                int[] unseen = new int[49];
                                                int count = 0;
                                                for (int i = 0; i < 49; i++) {
                                                    if ((GameCore.tipFlags & 1L << i) == 0L) {
                                                        unseen[count] = i;
                                                        count++;
                                                    }
                                                }
                                                int tip;
                                                if (count > 0) {
                                                    tip = unseen[GameCore.randomInt(count)];
                                                } else {
                                                    GameCore.tipFlags = 0L;
                                                    tip = GameCore.randomInt(49);
                                                }
                                                selection = 159 + tip;
                                                GameCore.tipFlags |= 1L << tip;
                                            }
                                            state = 70;
                                        }
                                        break;
                                    }
                                    if (GameCore.stats[GameCore.currentSlot][10] == 4) {
                                        dialogText = GameCore.messages[97 + GameCore.randomInt(5)];
                                        state = 61;
                                        break;
                                    }
                                    if (GameCore.stats[GameCore.currentSlot][10] == 5) {
                                        // The fifth use also lowers stats byte 3 by 10, then
                                        // clampStats keeps it in range.
                                        dialogText = GameCore.messages[102 + GameCore.randomInt(5)];
                                        GameCore.stats[GameCore.currentSlot][3] -= 10;
                                        GameCore.clampStats();
                                        state = 61;
                                        break;
                                    }
                                    dialogText = GameCore.messages[107];
                                    state = 61;
                                    break;
                                case 1:
                                    // Stats byte 11 is raised each time an item is used in state
                                    // 100; while it is above zero entry 1 only shows message 215.
                                    if (GameCore.stats[GameCore.currentSlot][11] > 0) {
                                        dialogText = GameCore.messages[215];
                                        inMenu = false;
                                        GameEngine.setSoftKeys(" ", " ");
                                        state = 80;
                                        break;
                                    }
                                    Input.startSimple(1);
                                    state = 45;
                                    break;
                                case 2:
                                    Input.startSimple(11);
                                    state = 45;
                                    break;
                                case 3:
                                    Input.startSimple(1);
                                    state = 45;
                                    break;
                                case 4:
                                case 5:
                                    setPose(0, 1);
                                    state = 46;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Confirm outside the menu opens the collection grid through state 48.
                            Input.startSimple(1);
                            state = 48;
                        }
                    } else if (inMenu) {
                        // Menu cursor moves over the six entries, and the matching description
                        // from textTable 51 to 56 is shown.
                        moveCursorHorizontal(6);
                        dialogText = GameCore.textTable[51 + cursor];
                    } else if (super.pageIndex > 0) {
                        super.pageIndex--;
                        if (super.pageIndex == 0) {
                            targetX = 117 + (GameCore.randomInt(9) - 4) * 24;
                        }
                    } else if (targetX != GameCore.playerX) {
                        // The cat walks 2 pixels per frame toward targetX, facing the direction of
                        // travel.
                        int nextX;
                        if (GameCore.playerX < targetX) {
                            GameCore.playerDir = 0;
                            nextX = GameCore.playerX + 2;
                        } else {
                            GameCore.playerDir = 2;
                            nextX = GameCore.playerX - 2;
                        }
                        GameCore.playerX = nextX;
                        if (super.slideMode == 2) {
                            beginMoveWith(0, GameCore.playerDir, 1, 2);
                        }
                    } else {
                        // On arrival the cat pauses 30 to 75 frames (random 0 to 9 times 5, plus
                        // 30).
                        setPose(0, 2);
                        super.pageIndex = GameCore.randomInt(10) * 5 + 30;
                    }
                    // The frame is not refreshed while the menu is open.
                    if (!inMenu) {
                        refreshFrame();
                    }
                }
                break;
            case 45:
                if (Input.isFinished()) {
                    // cursor still holds the menu entry chosen in state 41.
                    switch (cursor) {
                        case 1:
                            // Item screen, then state 100 waits for it to report back.
                            scheduleWithParam(new ItemSelectScreen(), 8192, 3);
                            pressed = false;
                            inMenu = false;
                            state = 100;
                            break;
                        case 2:
                            // Weather screen uses the news background and starts in state 110.
                            GameCore.enqueue(GameCore.imageIds[12]);
                            GameEngine.setSoftKeys(" ", " ");
                            Input.startSimple(10);
                            state = 110;
                            break;
                        case 3:
                            scheduleWithParam(new RecordScreen(), 8192, 11);
                            pressed = false;
                            state = 130;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 46:
                // Walks the cat to x 117 in steps of 8 (clamped), then up: the strip widens while
                // it climbs and closes once it reaches y 114.
                if (GameCore.playerX != 117) {
                    if (GameCore.playerX < 117) {
                        GameCore.playerDir = 0;
                        GameCore.playerX += 8;
                        if (GameCore.playerX > 117) {
                            GameCore.playerX = 117;
                        }
                    } else {
                        GameCore.playerDir = 2;
                        GameCore.playerX -= 8;
                        if (GameCore.playerX < 117) {
                            GameCore.playerX = 117;
                        }
                    }
                } else {
                    GameCore.playerDir = 3;
                    GameCore.playerY -= 8;
                    if (GameCore.playerY > 114) {
                        slideOffset += 10;
                        if (slideOffset > 40) {
                            slideOffset = 40;
                        }
                    } else {
                        super.slideMode = 2;
                        GameCore.playerY = 114;
                        slideOffset -= 8;
                        if (slideOffset < 0) {
                            slideOffset = 0;
                            // Only a plain trip to the map from entry 5 uses transition 9;
                            // everything else, including the 0x1000 key path, uses mode 1.
                            if (resultKind == -1 && cursor == 5) {
                                Input.start(9, true);
                            } else {
                                Input.startSimple(1);
                            }
                            state = 47;
                        }
                    }
                }
                // The move pose is set every frame so the walk animation follows the direction
                // chosen above.
                setMove(0, GameCore.playerDir, 1, 2);
                refreshFrame();
                break;
            case 47:
                if (Input.isFinished()) {
                    // Failure and the second finish part only walked off for show and return to
                    // state 25 for their ending.
                    if (resultKind != 0 && resultKind != 2) {
                        if (cursor == 4) {
                            pressed = false;
                            schedule(new PuzzleMenuScreen(), 8192);
                            state = 140;
                        } else {
                            // The first map visit of a slot sets stage 0 and places the buried
                            // items once.
                            if (GameCore.stage[GameCore.currentSlot] < 0) {
                                GameCore.stage[GameCore.currentSlot] = 0;
                                placeBurials();
                            }
                            // Places the player at the map's start point before the map screen
                            // takes over.
                            GameCore.playerX = 112;
                            GameCore.playerY = 64;
                            GameCore.playerDir = 1;
                            schedule(new MapScreen(), 4096);
                            cancel();
                        }
                    } else {
                        state = 25;
                    }
                }
                break;
            case 48:
                if (Input.isFinished()) {
                    // Rebuilds the unlocked mask each time the collection opens, from scores 255
                    // to 269.
                    flagMask = 0L;
                    for (int i = 0; i < 15; i++) {
                        if (GameCore.getScore(255 + i, 1) > 0) {
                            flagMask |= 1L << i;
                        }
                    }
                    GameCore.clearNyaImage(0);
                    GameCore.enqueue(GameCore.imageIds[14]);
                    GameCore.loadMainImage(2);
                    GameEngine.setSoftKeys("返回", " ");
                    Input.startSimple(0);
                    // pageCount is reused as the grid cursor, 0 to 14, row-major with five
                    // columns.
                    pageCount = 0;
                    state = 120;
                }
                break;
            case 50:
                // Either bit 0x10000 or 0x20000 closes the status panel.
                if ((GameCore.context.pressed & 0x30000) != 0) {
                    state = 40;
                }
                break;
            case 60:
                if ((GameCore.context.pressed & 0x10000) != 0) {
                    // The answer is the entry after the question matching the highlighted option:
                    // selection + 1 or selection + 2.
                    dialogText = GameCore.talkTexts[selection + 1 + optionIndex];
                    selectedIndex = GameCore.parseIndex(dialogText);
                    state = 61;
                    break;
                }
                if ((GameCore.context.triggered & 0x9000) != 0) {
                    // Addition binds before &, so this toggles between 0 and 1.
                    optionIndex = optionIndex + 1 & 1;
                }
                break;
            case 61:
                if ((GameCore.context.pressed & 0x10000) != 0) {
                    dialogText = null;
                    selectedIndex = -1;
                    inMenu = true;
                    state = 40;
                }
                break;
            case 70:
                if ((GameCore.context.pressed & 0x10000) != 0) {
                    dialogText = GameCore.messages[selection];
                    selectedIndex = GameCore.parseIndex(dialogText);
                    state = 71;
                }
                break;
            case 71:
                if ((GameCore.context.pressed & 0x10000) != 0) {
                    dialogText = null;
                    selectedIndex = -1;
                    inMenu = true;
                    state = 40;
                }
                break;
            case 80:
                // Confirm shows pendingText as a second page if one was set, and only then returns
                // to the open menu.
                if (Input.isFinished() && (GameCore.context.pressed & 0x10000) != 0) {
                    GameCore.playMidi(1);
                    if (pendingText != null) {
                        dialogText = pendingText;
                        pendingText = null;
                    } else {
                        dialogText = null;
                        inMenu = true;
                        state = 40;
                    }
                }
                break;
            case 90: {
                // One time in four a counting round (messages 186 to 188) replaces the question
                // quiz.
                if (GameCore.randomInt(4) == 0) {
                    selection = 186;
                    dialogText = GameCore.textTable[selection];
                    state = 93;
                    break;
                }
                // quizFlags holds one bit per quiz entry, bit i % 8 of byte i / 8, for 130
                // entries; when all are used they are cleared and every entry is available again.
                int availableCount = 0;
                for (int i = 0; i < 130; i++) {
                    if ((GameCore.quizFlags[i / 8] & 1 << i % 8) == 0) {
                        availableCount++;
                    }
                }
                if (availableCount == 0) {
                    for (int i = 0; i < GameCore.quizFlags.length; i++) {
                        GameCore.quizFlags[i] = 0;
                    }
                    availableCount = 130;
                }
                // Picks the r-th unused entry: remaining is decremented at each unused entry and
                // the one that takes it below zero is chosen, e.g. with entries 0 and 1 used and r
                // 0 the pick is entry 2.
                int remaining = GameCore.randomInt(availableCount);
                for (int i = 0; i < 130; i++) {
                    if ((GameCore.quizFlags[i / 8] & 1 << i % 8) == 0 && --remaining < 0) {
                        GameCore.quizFlags[i / 8] |= 1 << i % 8;
                        pickIndex = i;
                        break;
                    }
                }
                // Entries 0 to 49 use intro 182, 50 to 93 intro 184 and 94 to 129 intro 183.
                if (pickIndex >= 94) {
                    selection = 183;
                } else if (pickIndex >= 50) {
                    selection = 184;
                } else {
                    selection = 182;
                }
                dialogText = GameCore.textTable[selection];
                selectedIndex = GameCore.parseIndex(dialogText);
                state = 91;
                break;
            }
            case 91:
            case 92:
                // State 91 shows message 185, and on the next advance state 92 shows the question
                // itself.
                if (GameCore.textAdvanced()) {
                    if (state == 91) {
                        dialogText = GameCore.textTable[185];
                        selectedIndex = GameCore.parseIndex(dialogText);
                        state = 92;
                    } else {
                        switch (selection) {
                            case 182:
                            case 184:
                                rewardLevel = 3;
                                // pickIndex is doubled in place. From here it indexes quizTexts
                                // pairs (prompt at 2n, answer at 2n+1) and no longer names the
                                // flag; entry 5 reads 10 and 11.
                                pickIndex *= 2;
                                dialogText = GameCore.quizTexts[pickIndex + 0];
                                break;
                            case 183:
                                rewardLevel = 2;
                                // For intro 183, entries below 114 use template 194 and the others
                                // 195; the first character of the prompt goes into labels[0] and
                                // the rest is appended on a new line.
                                if (pickIndex < 114) {
                                    dialogText = GameCore.textTable[194];
                                } else {
                                    dialogText = GameCore.textTable[195];
                                }
                                pickIndex *= 2;
                                GameCore.labels[0] = GameCore.quizTexts[pickIndex + 0].substring(0, 1);
                                if (GameCore.quizTexts[pickIndex + 0].length() > 1) {
                                    dialogText = new StringBuffer().append(dialogText).append("\n")
                                            .append(GameCore.quizTexts[pickIndex + 0].substring(1)).toString();
                                }
                                break;
                            default:
                                break;
                        }
                        captionText = GameCore.textTable[193];
                        // The expected answer is the second string of the pair, e.g. entry 100
                        // doubled to 200 compares against quizTexts[201].
                        answerText = GameCore.quizTexts[pickIndex + 1];
                        selectedIndex = -1;
                        state = 96;
                    }
                }
                break;
            case 93:
                if (GameCore.textAdvanced()) {
                    // Shows 186 to 188, then draws 4 to 7 values of 1 to 9 each; e.g. 3, 5, 1 and
                    // 9 make the expected answer 18.
                    selection++;
                    if (selection <= 188) {
                        dialogText = GameCore.textTable[selection];
                        selectedIndex = GameCore.parseIndex(dialogText);
                    } else {
                        rewardLevel = 1;
                        groupTotal = 0;
                        groupCount = 4 + GameCore.randomInt(4);
                        for (int i = 0; i < groupCount; i++) {
                            groupSizes[i] = GameCore.randomInt(9) + 1;
                            groupTotal += groupSizes[i];
                        }
                        selection = 0;
                        selectedIndex = -1;
                        state = 94;
                    }
                }
                break;
            case 94:
                // Shows one value, then falls into state 95 so the frame count starts in the same
                // call.
                dialogText = new StringBuffer().append(" ").append(groupSizes[selection]).toString();
                super.pageIndex = 0;
                state = 95;
            case 95:
                // Each value stays on screen 11 frames; pageIndex passes 10 before the next one is
                // shown.
                super.pageIndex++;
                if (super.pageIndex > 10) {
                    selection++;
                    if (selection < groupCount) {
                        dialogText = null;
                        state = 94;
                    } else {
                        dialogText = GameCore.textTable[188];
                        captionText = GameCore.textTable[193];
                        answerText = String.valueOf(groupTotal);
                        state = 96;
                    }
                }
                break;
            case 96:
                // Blocks here: sound is suspended and frames keep running every 100 ms until the
                // input box stops waiting.
                if (GameCore.textAdvanced()) {
                    captionText = null;
                    MediaPlayer.suspend();
                    inputBox = new InputBox(BaseScreen.midlet, BaseScreen.canvas);
                    inputBox.setString("");
                    inputBox.showAndWait();
                    while (InputBox.waiting) {
                        BaseScreen.runFrame(100L);
                    }
                    MediaPlayer.resume();
                    resultText = InputBox.inputText;
                    inputBox = null;
                    state = 97;
                }
                break;
            case 97:
                // A wrong or empty answer shows 191 or 192, lowers stats byte 3 by 10 and echoes
                // at most the first 12 bytes of the answer.
                if (answerText.equals(resultText)) {
                    selection = 189;
                    dialogText = GameCore.textTable[selection];
                    captionText = resultText;
                } else {
                    selection = resultText.length() <= 0 ? 192 : 191;
                    dialogText = GameCore.textTable[selection];
                    byte[] tmp = resultText.getBytes();
                    captionText = new String(tmp, 0, tmp.length < 12 ? tmp.length : 12);
                    GameCore.stats[GameCore.currentSlot][3] -= 10;
                    GameCore.clampStats();
                }
                selectedIndex = GameCore.parseIndex(dialogText);
                state = 98;
                break;
            case 98:
                if (GameCore.textAdvanced()) {
                    dialogText = null;
                    captionText = null;
                    // The first advance after a correct answer shows reward message 190 and adds
                    // the money, e.g. rewardLevel 3 adds 300; the next advance finds overlayText
                    // set and returns to the menu.
                    if (selection == 189 && overlayText == null) {
                        overlayText = GameCore.textTable[190];
                        GameCore.slotMoney[GameCore.currentSlot] += rewardLevel * 100;
                        GameCore.labels[0] = GameCore.toFullWidthDigits(String.valueOf(rewardLevel * 100));
                    } else {
                        overlayText = null;
                        selectedIndex = -1;
                        inMenu = true;
                        state = 40;
                    }
                }
                break;
            case 100:
                // Waits until pressed turns true; cursorStep holds the chosen item, and a negative
                // value means nothing was chosen.
                if (pressed) {
                    GameCore.context.fillBackground = true;
                    GameCore.enqueue(GameCore.imageIds[1]);
                    Input.startSimple(0);
                    if (cursorStep >= 0) {
                        byte[] data = GameCore.stats[GameCore.currentSlot];
                        GameCore.consumeItem(cursorStep);
                        pendingText = null;
                        // Matching data[4]: byte 3 rises by 20 and byte 7 by 5, with a special
                        // message and a second page when the byte was still negative.
                        if (cursorStep == GameCore.unsignedByte(data[4])) {
                            data[3] += 20;
                            data[7] += 5;
                            if (data[4] < 0) {
                                GameCore.playMidi(8);
                                dialogText = GameCore.messages[209];
                                pendingText = GameCore.expandTokens(GameCore.messages[210]);
                            } else {
                                dialogText = GameCore.messages[212];
                            }
                            data[4] = (byte) GameCore.unsignedByte(data[4]);
                            // Each match raises data[6]; the chance of replacing data[4] is
                            // data[6] * 15 percent, so it is 0 at the first match and 30 percent
                            // after two.
                            if (data[6] * 15 > GameCore.randomInt(100)) {
                                dialogText = GameCore.messages[214];
                                data[6] = 0;
                                // The replacement is shifted by 128 again, so it takes the
                                // negative path on its first match, like the bytes set in state
                                // 11.
                                data[4] = GameCore.randomItem(10, data[4], data[5]);
                                data[4] -= 128;
                            } else {
                                data[6]++;
                            }
                        } else if (cursorStep == GameCore.unsignedByte(data[5])) {
                            // Matching data[5] lowers bytes 3 and 7 by 10; any other item raises
                            // byte 3 by 10 and byte 7 by 1.
                            data[3] -= 10;
                            data[7] -= 10;
                            if (data[5] < 0) {
                                GameCore.playMidi(9);
                                dialogText = GameCore.messages[209];
                                pendingText = GameCore.messages[211];
                            } else {
                                dialogText = GameCore.messages[213];
                            }
                            data[5] = (byte) GameCore.unsignedByte(data[5]);
                        } else {
                            data[3] += 10;
                            data[7]++;
                            dialogText = GameCore.messages[208];
                        }
                        GameCore.clampStats();
                        // Counts the use, which blocks menu entry 1 while byte 11 is above zero.
                        data[11]++;
                        GameEngine.setSoftKeys(" ", " ");
                        state = 80;
                    } else {
                        inMenu = true;
                        state = 40;
                    }
                }
                break;
            case 110:
                if (Input.isFinished()) {
                    // Counts each weather kind over the seven stored days.
                    int[] counts = new int[]{0, 0, 0, 0};
                    for (int i = 0; i < 7; i++) {
                        // weather entries must lie in 0 to 3, because they index counts.
                        counts[GameCore.weather[GameCore.currentSlot][i]]++;
                    }
                    int best = 4;
                    // If all four kinds appear the text is textTable 181; otherwise the most
                    // frequent kind wins, the lowest index on ties, e.g. counts 3, 2, 2, 0 give
                    // kind 0 and text 177.
                    if (counts[0] == 0 || counts[1] == 0 || counts[2] == 0 || counts[3] == 0) {
                        int max = 0;
                        for (int i = 0; i < 4; i++) {
                            if (max < counts[i]) {
                                max = counts[i];
                                best = i;
                            }
                        }
                    }
                    sideText = GameCore.textTable[177 + best];
                    state = 111;
                }
                break;
            case 111:
                if ((GameCore.context.pressed & 0x10000) != 0) {
                    selection = 231;
                    // After the summary, pages 231 to 234 follow, with tokens expanded from 232
                    // on.
                    sideText = GameCore.textTable[selection];
                    state = 112;
                }
                break;
            case 112:
                if ((GameCore.context.pressed & 0x10000) != 0) {
                    selection++;
                    if (selection <= 234) {
                        sideText = GameCore.expandTokens(GameCore.textTable[selection]);
                    } else {
                        sideText = null;
                        Input.startSimple(11);
                        state = 113;
                    }
                }
                break;
            case 113:
                if (Input.isFinished()) {
                    GameCore.enqueue(GameCore.imageIds[1]);
                    Input.startSimple(10);
                    state = 40;
                }
                break;
            case 120:
                if (Input.isFinished()) {
                    // Bit 0x20000 leaves the grid; confirm on an unlocked entry toggles the slot's
                    // stats byte 1 between that entry and -1, then leaves.
                    if ((GameCore.context.pressed & 0x20000) != 0) {
                        Input.startSimple(1);
                        state = 121;
                    } else if ((GameCore.context.pressed & 0x10000) != 0) {
                        if ((flagMask & 1 << pageCount) != 0L) {
                            if (GameCore.stats[GameCore.currentSlot][1] == pageCount) {
                                GameCore.stats[GameCore.currentSlot][1] = -1;
                            } else {
                                GameCore.stats[GameCore.currentSlot][1] = (byte) pageCount;
                            }
                            Input.startSimple(1);
                            state = 121;
                        }
                    } else {
                        // Vertical keys move by a row of 5 within 0 to 14; horizontal keys wrap
                        // inside the row, e.g. entry 9 with 0x4000 goes to column 0, entry 5.
                        if ((GameCore.context.triggered & 0x1000) != 0 && pageCount - 5 >= 0) {
                            pageCount -= 5;
                        }
                        if ((GameCore.context.triggered & 0x8000) != 0 && pageCount + 5 < 15) {
                            pageCount += 5;
                        }
                        int column = pageCount % 5;
                        pageCount -= column;
                        if ((GameCore.context.triggered & 0x2000) != 0) {
                            column = (column + 5 - 1) % 5;
                        }
                        if ((GameCore.context.triggered & 0x4000) != 0) {
                            column = (column + 5 + 1) % 5;
                        }
                        pageCount += column;
                    }
                }
                break;
            case 121:
                if (Input.isFinished()) {
                    GameCore.enqueue(GameCore.imageIds[1]);
                    // The cat image is rebuilt so a changed stats byte 1 shows at once.
                    GameCore.setNyaImage(GameCore.stats[GameCore.currentSlot][0], GameCore.stats[GameCore.currentSlot][1], 0);
                    Input.startSimple(0);
                    state = 40;
                }
                break;
            case 130:
                if (pressed) {
                    // Returning from the record screen restores the village background and music.
                    GameCore.context.fillBackground = true;
                    GameCore.playMidi(1);
                    GameCore.enqueue(GameCore.imageIds[1]);
                    Input.startSimple(0);
                    state = 40;
                }
                break;
            case 140:
                if (pressed) {
                    // Returning from the puzzle menu replays the slide-in through state 20, and
                    // skipNext keeps state 21 from running the finish check on this pass.
                    GameCore.context.fillBackground = true;
                    GameCore.playMidi(1);
                    GameCore.enqueue(GameCore.imageIds[1]);
                    GameCore.playerX = 117;
                    GameCore.playerY = 114;
                    GameCore.playerDir = 1;
                    setPose(0, 2);
                    slideOffset = 0;
                    skipNext = true;
                    Input.startSimple(0);
                    state = 20;
                }
                break;
            case 200:
                if (Input.isFinished()) {
                    // Ending pages run from selection up to endIndex - 1, one per confirm.
                    sideText = GameCore.messages[selection];
                    super.pageIndex = 0;
                    state = 201;
                }
                break;
            case 201:
                if ((GameCore.context.pressed & 0x10000) != 0) {
                    selection++;
                    if (selection < endIndex) {
                        state = 200;
                    } else {
                        Input.startSimple(11);
                        sideText = null;
                        state = 202;
                    }
                }
                break;
            case 202:
                if (Input.isFinished()) {
                    // The finish ending chains into its second part: page 380 is queued and, after
                    // state 23, it reaches state 25 with resultKind 2.
                    if (resultKind == 1) {
                        selection = 0;
                        queueSize = 0;
                        resultKind = 2;
                        queueRange(380, 381);
                        GameCore.enqueue(GameCore.imageIds[1]);
                        state = 22;
                    } else {
                        // Other endings reaching this state go on to the credit pages 266 to 275.
                        GameCore.playMidi(0);
                        pictureMode = 1;
                        selection = 266;
                        bannerText = GameCore.messages[selection];
                        state = 203;
                    }
                    Input.startSimple(10);
                }
                break;
            case 203:
                if (Input.isFinished()) {
                    bannerText = GameCore.messages[selection];
                    super.pageIndex = 0;
                    state = 204;
                }
                break;
            case 204:
                super.pageIndex++;
                // Each credit page stays for 40 frames or until confirm; the last page then holds
                // until confirm starts the closing transition.
                if (super.pageIndex <= 40 && (GameCore.context.pressed & 0x10000) == 0) {
                    break;
                }
                selection++;
                if (selection < 276) {
                    state = 203;
                    break;
                }
                super.pageIndex = 40;
                if ((GameCore.context.pressed & 0x10000) != 0) {
                    Input.startSimple(11);
                    state = 205;
                }
                break;
            case 205:
                if (Input.isFinished()) {
                    GameCore.playMidi(1);
                    GameCore.enqueue(GameCore.imageIds[1]);
                    picture = null;
                    bannerText = null;
                    Input.startSimple(10);
                    // After rank 10's credits, pages 241 to 245 are queued as a plain day, so the
                    // scene ends in the idle village state.
                    if (resultKind == 3) {
                        selection = 0;
                        queueSize = 0;
                        resultKind = -1;
                        queueRange(241, 246);
                        state = 22;
                    } else {
                        // Other endings re-enter the village through the slide-in of state 20.
                        GameCore.playerY = 114;
                        GameCore.playerDir = 1;
                        slideOffset = 0;
                        setPose(0, 2);
                        state = 20;
                    }
                }
                break;
            case 206:
                // Waits for a confirm before starting the closing transition to the title screen.
                if (Input.isFinished() && (GameCore.context.pressed & 0x10000) != 0) {
                    Input.start(15, true);
                    state = 207;
                }
                break;
            case 207:
                if (Input.isFinished()) {
                    // A reached goal raises subLevel to at least the next level, stores the slot's
                    // stats under levelIndex + 3, frees the slot and saves.
                    if (resultKind == 4) {
                        if (GameCore.subLevel < GameCore.levelIndex + 1) {
                            GameCore.subLevel = GameCore.levelIndex + 1;
                        }
                        GameCore.saveSlotStats(GameCore.levelIndex + 3);
                        GameCore.slotUsed[GameCore.currentSlot] = false;
                        GameCore.saveGame();
                    }
                    scheduleWithParam(new TitleScreen(), 4096, 1);
                    cancel();
                }
                break;
            case 888:
                if ((GameCore.context.pressed & 0x10000) != 0) {
                    state = 889;
                }
                break;
            case 889:
                // one-time purchase of the full version
                Input.paused = false;
                // Success switches to release mode and restarts at state 0; failure resets the
                // game state, saves, returns to the title and cancels both the parent and this
                // scene.
                AppUtil.loadGameItems();
                payment = new BillingController(300, 2, true, true);
                if (payment.purchase(BaseScreen.display, BaseScreen.canvas, paymentTier, "喵咪農場物語")) {
                    BaseScreen.showMessage("扣款成功 ");
                    unpaid = false;
                    state = 0;
                    GameCore.GAME_RELEASE_MODE = true;
                    break;
                }
                BaseScreen.showMessage("扣款失敗 ");
                GameCore.resetState();
                GameCore.saveGame();
                scheduleWithParam(new TitleScreen(), 4096, 1);
                parent.cancel();
                cancel();
                break;
            default:
                break;
        }
        enqueue(16384);
    }

    /**
     * Appends indices from up to to - 1; when from is not below to nothing is added, and the
     * 40-entry capacity is not checked.
     */
    private void queueRange(int from, int to) {
        for (int i = from; i < to; ++i) {
            this.pageQueue[this.queueSize] = i;
            ++this.queueSize;
        }
    }

    /**
     * For each of the 36 areas, laid out as a 6 by 6 grid (column i % 6, row i / 6), clears its 8
     * slots to -1 and fills them from that area's 180 cells.
     */
    private static void placeBurials() {
        for (int i = 0; i < 36; ++i) {
            for (int j = 0; j < 8; ++j) {
                GameCore.buriedItems[GameCore.currentSlot][i][j] = -1;
                GameCore.buriedTiles[GameCore.currentSlot][i][j] = -1;
            }

            int placed = 0;

            for (int j = 0; j < 180; ++j) {
                int tile = GameCore.tileIndex(j, i % 6, i / 6);
                // Only empty cells (item 511) with terrain 2 or 3 can hold a buried item.
                if (GameCore.getCellItem(tile) == 511) {
                    int terrain = GameCore.getCellTerrain(tile);
                    if (terrain == 2 || terrain == 3) {
                        int item = GameCore.randomInt(105);
                        // A random item from 0 to 104 is kept with chance value * 5 in 1000, where
                        // value is column 8 of its row; e.g. 20 gives 10 percent; an area stops
                        // after 8 items.
                        if (GameCore.itemTable[item][8] * 5 > GameCore.randomInt(1000)) {
                            GameCore.buriedItems[GameCore.currentSlot][i][placed] = (byte) item;
                            GameCore.buriedTiles[GameCore.currentSlot][i][placed] = (short) j;
                            ++placed;
                            if (placed >= 8) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor) {
        BaseScreen.setClipToScreen(g);
        BaseScreen.setColor(g, outlineColor);

        // Draws the outline at the eight one-pixel neighbours, i % 3 and i / 3 giving offsets -1
        // to 1, and skips i 4, the centre.
        for (int i = 0; i < 9; ++i) {
            if (i != 4) {
                BaseScreen.drawText(g, text, x - 1 + i % 3, y - 1 + i / 3);
            }
        }

        for (int dx = -1; dx < 2; ++dx) {
            for (int dy = -1; dy < 2; ++dy) {
                if (dx != 0 || dy != 0) {
                    BaseScreen.drawText(g, text, x + dx, y + dx);
                }
            }
        }

        // The text itself is drawn last, on top of the outline.
        BaseScreen.setColor(g, textColor);
        BaseScreen.drawText(g, text, x, y);
    }

    /**
     * Draws by state group: village states 10 to 99, the weather and ending screens, the
     * collection grid, then the overlay and purchase prompt on top.
     */
    public final void paint(Graphics g) {
        DrawHelper.setColor(g, 16777215);
        if (state >= 10 && state < 100) {
            // layers is a bitmask passed to drawItems to choose which elements of the village
            // image set are drawn.
            long layers = 1L;
            if ((hintsOn || GameCore.stage[GameCore.currentSlot] >= 0) && state >= 12) {
                layers = 1L | 0xeL;
            }
            if (state == 13) {
                layers |= 0x3ff00L;
            }
            if (inMenu) {
                // The shift binds after the addition, so the highlighted menu entry is bit 33 +
                // cursor, bits 33 to 38 for the six entries. The long literal keeps shifts
                // past bit 31 from wrapping.
                layers |= 0x1ffe00000L | 1L << 33 + cursor;
            }
            if (state == 50) {
                layers |= 0x3ff00L;
            }
            GameCore.drawItems(g, GameCore.imageIds[1], layers);
            // Draw order puts the player behind the clipped region of mainImages[3] while below y
            // 116 and in front of it otherwise; the region narrows as slideOffset grows and is
            // skipped when the strip is fully open.
            if (hintsOn && state >= 12) {
                if (slideOffset > 0) {
                    DrawHelper.setColor(g, 0);
                    DrawHelper.fillRect(g, 144 - slideOffset, 64, slideOffset, 52);
                }
                if (slideOffset < 40 && GameCore.playerY > 116) {
                    GameCore.drawer.drawImageInRegion(g, GameCore.mainImages[3], 104, 64, 104 + slideOffset, 12, 40 - slideOffset, 52, 20);
                }
                if (slideOffset != 0 || GameCore.playerY > 116) {
                    drawPlayer(g, selectedIndex, false);
                }
                if (slideOffset < 40 && GameCore.playerY <= 116) {
                    GameCore.drawer.drawImageInRegion(g, GameCore.mainImages[3], 104, 64, 104 + slideOffset, 12, 40 - slideOffset, 52, 20);
                }
                GameCore.paintHud(g);
            }
            if (state == 13 || state == 50) {
                GameCore.paintStatus(g);
            }
            if (state == 15) {
                // The two-choice question in state 15 is drawn with the current cursor.
                GameCore.drawMenuEntry(g, GameCore.expandTokens(GameCore.messages[5]), cursor, 30, 150, 180, 60, 0, 95, 0);
            }
            if (state == 60) {
                GameCore.drawMenuEntry(g, GameCore.expandTokens(GameCore.talkTexts[0 + selection]), optionIndex, 0, 150, 240, 60, 0,
                        GameCore.playerX + 8, 1);
            }
            if (dialogText != null) {
                // The bar grows 14 pixels per line of dialogue and points toward the player.
                GameCore.drawLabelBar(g, 0, 150, 240, 18 + GameCore.lineCount(dialogText) * 14, 0, GameCore.playerX + 8);
                GameCore.drawTextCenter(g, dialogText, 160);
            }
            if (captionText != null) {
                GameCore.drawLabelBar(g, 54, 198, 132, 32, 1, 66);
                DrawHelper.setColor(g, 0);
                GameCore.drawer.drawString(g, GameCore.firstLine(captionText), 120, 208, 1);
            }
        }

        // Covers states 110 to 119 (weather) and 200 to 209 (endings).
        if (state / 10 == 11 || state / 10 == 20) {
            // scrolling tiled background
            int offsetX = -GameCore.context.frameCount % 60;
            int offsetY = -GameCore.context.frameCount % 40 + 24;
            for (int x = 0; x <= 240; x += 60) {
                for (int y = 0; y <= 200; y += 40) {
                    DrawHelper.drawImage(g, GameCore.newsImage, x + offsetX, y + offsetY, 20);
                }
            }
            // Black frame covering the screen edges around the 18 to 222 inner area.
            DrawHelper.setColor(g, 0);
            DrawHelper.fillRect(g, 0, 0, 240, 30);
            DrawHelper.fillRect(g, 0, 222, 240, 18);
            DrawHelper.fillRect(g, 0, 30, 18, 192);
            DrawHelper.fillRect(g, 222, 30, 18, 192);
            long layers = 483L;
            if (state / 10 == 11) {
                layers |= 0x7ffe00L;
            }
            if (sideText != null || bannerText != null) {
                layers |= 0x780000000000L;
            }
            if (overlayText == null) {
                // Without an overlay, bits 47 and 48 plus the pair chosen by pictureMode are
                // drawn.
                layers = layers | 0x1800000000000L | 3L << 49 + pictureMode * 2;
            }
            GameCore.drawItems(g, GameCore.imageIds[12], layers);
            if (overlayText == null && pictureMode == 0) {
                DrawHelper.setColor(g, 0);
                DrawHelper.drawLine(g, 189, 178, 189, 178);
                DrawHelper.drawLine(g, 200, 179, 200, 179);
            }
            GameCore.paintHud(g);
            // Seven weather icons starting from today, wrapping over the seven stored days, e.g.
            // day 10 starts at index 3.
            if (state / 10 == 11) {
                for (int i = 0; i < 7; ++i) {
                    int day = (GameCore.days[GameCore.currentSlot] + i) % 7;
                    int iconX = GameConstants.WEATHER_ICON_X[GameCore.weather[GameCore.currentSlot][day]];
                    GameCore.drawer.drawImageInRegion(g, GameCore.mainImages[4], 38 + i * 24, 58, iconX, 0, 20, 20, 20);
                    GameCore.drawer.drawImageInRegion(g, GameCore.mainImages[15], 40 + i * 24, 84, day * 16, 0, 16, 16, 20);
                }
            }
            if (picture != null) {
                DrawHelper.drawImage(g, picture, 28, 44, 20);
            }
            if (sideText != null) {
                GameCore.drawTextCenter(g, sideText, 133);
            }
            if (bannerText != null) {
                // Centres the banner around y 147 at 7 pixels per line, e.g. 4 lines start at y
                // 119.
                int y = 147 - GameCore.splitLines(bannerText).length * 7;
                GameCore.drawTextLines(g, bannerText, 120, y, 1);
            }
        }

        if (state / 10 == 12) {
            GameCore.paintBackground(g);
            DrawHelper.setColor(g, 16777215);
            // Highlights the cursor cell of the 5 by 3 grid, 44 pixels per column and 48 per row.
            DrawHelper.fillRect(g, 10 + pageCount % 5 * 44, 30 + pageCount / 5 * 48, 44, 44);
            GameCore.drawCollection(g, flagMask);
            GameCore.drawButton(g, GameCore.textTable[36], 120, GameCore.offsetY, 1, 1, 16777215);
            // The name is drawn only for unlocked entries.
            if ((flagMask & 1 << pageCount) != 0L) {
                GameCore.drawItemName(g, 255 + pageCount);
            }
        }

        if (overlayText != null) {
            GameCore.drawPanelBottom(g, overlayText);
        }

        if (state == 888) {
            // Purchase prompt text for state 888, drawn white with a black outline.
            drawOutlinedText(g, "玩得不過癮嗎?", 30, 60, 0, 16777215);
            drawOutlinedText(g, "只要90元轉換成正式版本，", 30, 80, 0, 16777215);
            drawOutlinedText(g, "可以享受更完整的遊戲喔!", 30, 100, 0, 16777215);
            drawOutlinedText(g, "(本遊戲僅收取一次費用)", 30, 120, 0, 16777215);
            drawOutlinedText(g, "<請按中心鍵確認>", 30, 140, 0, 16777215);
        }
    }
}
