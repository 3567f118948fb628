/*
 * Drives full-screen wipe transitions over a 240 by 240 area. start picks a mode and speed, run
 * advances a 0 to 255 progress value each frame and derives a stripe size from it, and paint draws
 * black bars, blocks, image tiles or a patterned grid sized by that stripe. Odd modes count as
 * reverse: once finished they keep covering the screen, and they draw a text and image prompt when
 * start was given reverse true. The static accessors and start all go through instance, which is
 * set only when run executes in state 0, so that must happen before any of them is used.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen transition effect handler for UI transitions.
 * Supports 16 wipe modes (vertical bars, horizontal bars, staggered blocks,
 * tiled image strips and a 16x16 cell bitmask pattern).
 * <p>
 * Extends GameCore to access shared game state and resources.
 */
public final class Input extends GameCore {

    /**
     * Fifteen row masks for drawStripes: entry r holds one bit per 16-pixel column in grid row r,
     * and a set bit paints that cell white instead of black.
     */
    private static int[] bitmaskTable = new int[]
            {2056, 5140, 4644, 4548, 4100, 8194, 17969, 17969, 17969, 16385, 17553, 9058, 6156, 2032, 0};

    private static Input instance;

    private int mode = 0;
    /**
     * Pixel size recomputed by run from selection and mode; whether it is a bar width, bar height,
     * image offset or cell height depends on the paint branch that uses it.
     */
    private int stripe;
    /**
     * Progress added per 100 units of frame delay: 64 for most modes, 32 for modes 14 and 15.
     */
    private int speed;
    /**
     * Set once progress passes 255; paint then switches from the animated wipe to the end state.
     */
    public static boolean finished;
    /**
     * While set, paint draws nothing at all.
     */
    public static boolean paused;
    /**
     * Whether the finished prompt is drawn; run clears it when a non-reverse mode ends.
     */
    private boolean reverse;

    public static boolean isFinished() {
        return finished;
    }

    public static int getMode() {
        return instance.mode;
    }

    public static void setMode(int mode) {
        instance.mode = mode;
    }

    public static boolean isCurrentReverse() {
        return isReverseMode(instance.mode);
    }

    /**
     * Odd modes 1 to 15 are the reverse ones; even modes and any value outside 1 to 15 are not.
     */
    private static boolean isReverseMode(int mode) {
        switch (mode) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 9:
            case 11:
            case 13:
            case 15:
                return true;
            default:
                return false;
        }
    }

    public static void startSimple(int mode) {
        start(mode, false);
    }

    /**
     * Start a transition effect.
     *
     * @param mode    transition mode (0-15)
     * @param reverse whether to draw the overlay prompt once a reverse mode has finished
     */
    public static void start(int mode, boolean reverse) {
        instance.mode = mode;
        instance.reverse = reverse;

        // Modes 14 and 15 run at half speed, 32 instead of 64. State 10 makes the next run reset
        // progress before stepping.
        boolean slow = mode == 15 || mode == 14;
        instance.speed = 256 / (slow ? 8 : 4);
        instance.state = 10;
    }

    /**
     * Update the transition animation each frame.
     * Advances the selection counter and switches to paint state when complete.
     */
    public final void run() {
        try {
            switch (state) {
                case 10:
                    // Resets progress and finished, then falls into the first step in the same
                    // frame.
                    selection = 0;
                    finished = false;
                    state = 11;
                    // falls through

                case 11:
                    // With speed 64 and a frame delay of 100, progress goes 64, 128, 192, 256, so
                    // it is clamped to 255 and finishes on the fourth step; modes 14 and 15 need
                    // eight.
                    selection += speed * GameScreen2.getFrameDelay() / 100;
                    if (selection > 255) {
                        selection = 255;
                        finished = true;
                        if (!isReverseMode(mode)) {
                            reverse = false;
                        }
                        state = 20;
                    }

                    // Update stripe width based on mode and selection
                    switch (mode) {
                        case 0:
                        case 12:
                            // At selection 0 stripe is 8, so a 16-wide bar fully covers each
                            // 16-pixel column; it shrinks to 0 at 255, opening the screen.
                            stripe = (256 - selection) * 8 / 256;
                            break;

                        case 3:
                        case 5:
                        case 7:
                        case 9:
                        case 11:
                            // Grows from 0 toward 19 pixels of each 20-pixel band as progress
                            // rises.
                            stripe = selection * 20 / 256;
                            break;

                        case 13:
                            // Ranges from -24 at selection 0 to 71 at 255, and is passed to
                            // drawImageInRegion as its fourth argument.
                            stripe = (selection * 96 / 256) - 24;
                            break;

                        case 2:
                        case 4:
                        case 6:
                        case 8:
                        case 10:
                            // Shrinks from 20 at selection 0 to 0 at 255.
                            stripe = (256 - selection) * 20 / 256;
                            break;

                        case 15:
                            stripe = selection * 16 / 256;
                            break;

                        case 1:
                            stripe = selection * 8 / 256;
                            break;

                        case 14:
                            stripe = (256 - selection) * 16 / 256;
                            break;
                    }
                    break;

                case 0:
                    // Initial state: registers this object as the shared instance used by the
                    // static methods and marks the transition finished without animating.
                    instance = this;
                    finished = true;
                    state = 20;
                    return;

                case 20:
                    enqueue(57344);
                    return;

                default:
                    return;
            }
            enqueue(57344);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("wipestep  -- ").append(e.toString()).toString());
        }
    }

    /**
     * Draw the transition effect overlay on the canvas.
     */
    public final void paint(Graphics g) {
        if (paused) {
            return;
        }
        try {
            // After finishing, only reverse modes draw. Mode 15 repaints the full patterned grid
            // and the other reverse modes fill the screen black, so it stays covered; even modes
            // draw nothing.
            if (finished) {
                if (isReverseMode(mode)) {
                    if (mode == 15) {
                        drawStripes(g, 0, 16);
                    } else {
                        DrawHelper.setColor(g, 0);
                        DrawHelper.fillRect(g, 0, 0, 240, 240);
                    }

                    if (reverse) {
                        DrawHelper.setColor(g, 0xFFFFFF);
                        drawer.drawString(g, textTable[235], 126, 224 + offsetY, 20);
                        drawer.drawImageInRegion(g, mainImages[4], 110, 224, 96, 0, 16, 16, 20);
                    }
                }
            } else {
                DrawHelper.setColor(g, 0);

                switch (mode) {
                    case 0:
                    case 1:
                    case 12:
                        for (int i = 0; i < 240; i += 16) {
                            // Each bar is centred in its 16-pixel column at x = i + 8 - stripe
                            // with width 2 * stripe; with stripe 4, the bar at i = 0 spans x 4 to
                            // 12.
                            DrawHelper.fillRect(g, i + 8 - stripe, 0, stripe * 2, 240);
                        }
                        break;

                    case 2:
                    case 5:
                        for (int i = 0; i < 240; i += 20) {
                            // Bars sit against the right edge of each 20-pixel column.
                            DrawHelper.fillRect(g, i + 20 - stripe, 0, stripe, 240);
                        }
                        break;

                    case 3:
                    case 4:
                        for (int i = 0; i < 240; i += 20) {
                            DrawHelper.fillRect(g, i, 0, stripe, 240);
                        }
                        break;

                    case 6:
                    case 9:
                        for (int i = 0; i < 240; i += 20) {
                            DrawHelper.fillRect(g, 0, i + 20 - stripe, 240, stripe);
                        }
                        break;

                    case 7:
                    case 8:
                        for (int i = 0; i < 240; i += 20) {
                            DrawHelper.fillRect(g, 0, i, 240, stripe);
                        }
                        break;

                    case 10:
                    case 11:
                        for (int col = 0; col < 240; col += 60) {
                            for (int row = 0; row < 240; row += 20) {
                                DrawHelper.fillRect(g, col, row, 30, stripe);
                                // In each 60-pixel column the left 30 pixels fill from the top of
                                // every 20-pixel band and the right 30 from its bottom, which
                                // staggers the blocks.
                                DrawHelper.fillRect(g, col + 30, row + 20 - stripe, 30, stripe);
                            }
                        }
                        break;

                    case 13:
                        for (int col = 0; col < 240; col += 24) {
                            for (int row = 0; row < 240; row += 24) {
                                // Covers the screen with a 10 by 10 grid of 24-pixel tiles drawn
                                // from wipeImage.
                                drawer.drawImageInRegion(g, wipeImage, col, row, stripe, 0, 24, 24, 20);
                            }
                        }
                        break;

                    case 14:
                        // Height shrinks from 16 to 0 while the offset 16 - stripe keeps each
                        // rectangle aligned to the bottom of its cell.
                        drawStripes(g, 16 - stripe, stripe);
                        break;

                    case 15:
                        // Rectangles start at the top of each cell and grow from 0 toward 15
                        // pixels high.
                        drawStripes(g, 0, stripe);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(new StringBuffer().append("wipedraw  --- ").append(e.toString()).toString());
        }
    }

    /**
     * Walks the 15 by 15 grid of 16-pixel cells row by row. bitIndex / 15 picks the row's mask and
     * bitIndex % 15 the column's bit, so the cell at row 2, column 3 tests bit 3 of
     * bitmaskTable[2]. Each cell gets a rectangle of the given height, shifted down by yOffset.
     */
    private static void drawStripes(Graphics g, int yOffset, int height) {
        int bitIndex = 0;
        for (int y = 0; y < 240; y += 16) {
            for (int x = 0; x < 240; x += 16) {
                int groupIdx = bitIndex / 15;
                int bitPos = bitIndex % 15;

                DrawHelper.setColor(g, (bitmaskTable[groupIdx] & (1 << bitPos)) != 0 ? 0xFFFFFF : 0);
                DrawHelper.fillRect(g, x, y + yOffset, 16, height);
                bitIndex++;
            }
        }
    }
}
