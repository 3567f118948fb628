package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Runs one frame (input, tasks, host tick, periodic GC) and draws into a 240x240 area centred on
 * the screen.
 */
public final class GameEngine implements GameConstants {
  private KeyEventQueue input = new KeyEventQueue();
  public int frameCount;
  private int gcCounter = 10;
  private boolean extendedKeys = true;
  private boolean[] repeating = new boolean[24];
  private int[] holdFrames = new int[24];
  private int prevKeysDown = 0;
  public int keysDown = 0;
  public int pressed = 0;
  public int triggered = 0;
  public DrawHelper drawer = new DrawHelper();
  public boolean quitRequested = false;
  public boolean needsRedraw = false;
  public int offsetX;
  public int offsetY;
  public boolean fillBackground = true;
  public int backgroundColor = 0;
  public static String leftSoftKey = " ";
  public static String rightSoftKey = " ";
  public static GameScreen2 gameHost;

  public GameEngine(GameScreen2 host) {
    gameHost = host;
    // Centres the 240x240 play area. A 320x240 screen gives offsetX 40 and offsetY 0. A screen
    // narrower than 240 gives a negative offset.
    this.offsetX = (getScreenWidth() - 240) / 2;
    this.offsetY = (getScreenHeight() - 240) / 2;

    try {
      LoadingScreen loadingScreen = new LoadingScreen();
      // A failure here is only printed, so construction still completes.
      GameCore.start(loadingScreen, 4096, this);
    } catch (Throwable e) {
      e.printStackTrace();
      System.out.println("Mainsysinit   -----   :  " + e.toString());
    }

  }

  /**
   * Once quitRequested is set, the MIDlet exits instead: no input is read and frameCount does
   * not advance.
   */
  public final void update() {
    if (this.quitRequested) {
      BaseScreen.exit();
    } else {
      // Input is read first so the tasks run this frame see the fresh pressed and triggered bits.
      this.readInput();
      GameCore.runTasks();
      tickHost();
      this.collectGarbagePeriodically();
      ++this.frameCount;
    }
  }

  private void render(Graphics g) {
    if (this.needsRedraw) {
      this.needsRedraw = false;
    }

    // The whole screen is cleared to black before the offset and clip shrink to the play area, so
    // the borders never keep old pixels.
    DrawHelper.setOffset(0, 0);
    DrawHelper.setClip(g,
            0,
            0,
            getScreenWidth(),
            getScreenHeight()
    );
    DrawHelper.setColor(g, 0);
    DrawHelper.fillRect(g,
            0,
            0,
            getScreenWidth(),
            getScreenHeight()
    );
    DrawHelper.setOffset(this.offsetX, this.offsetY);
    DrawHelper.setClip(g, 0, 0, 240, 240);
    this.drawer.setFont(g, DrawHelper.getFont(DrawHelper.FONT_SMALL));

    try {
      if (this.fillBackground) {
        DrawHelper.setColor(g, this.backgroundColor);
        DrawHelper.fillRect(g, 0, 0, 240, 240);
      }

      GameCore.paintTasks(g);
    } catch (Exception e) {
      System.out.println("Main  test -----  : " + e.toString());
    }

  }

  /**
   * gcCounter starts at 10, so the first frame collects, then every tenth frame after it.
   */
  private void collectGarbagePeriodically() {
    ++this.gcCounter;
    if (this.gcCounter >= 10) {
      this.gcCounter = 0;
      System.gc();
    }

  }

  private void readInput() {
    this.prevKeysDown = this.keysDown;
    int keyBit = this.input.pop();
    int bits;
    // Previous bits are kept only when the queue still reports input after the first pop.
    // Otherwise keysDown starts from zero and only this frame's events set bits.
    if (this.input.hasInput()) {
      if (keyBit != -1) {
        // keyBit must be 0..31 for the shift. Only bits 0..23 get repeat handling below.
        this.keysDown |= 1 << keyBit;
      }
    } else {
      this.keysDown = 0;
    }

    while (keyBit != -1) {
      this.keysDown |= 1 << keyBit;
      keyBit = this.input.pop();
    }

    // some keys also set an additional alias bit
    if (this.extendedKeys) {
      if ((this.keysDown & 4) != 0) {
        this.keysDown |= 4096;
      }

      if ((this.keysDown & 256) != 0) {
        this.keysDown |= 0x8000;
      }

      if ((this.keysDown & 16) != 0) {
        this.keysDown |= 8192;
      }

      if ((this.keysDown & 64) != 0) {
        this.keysDown |= 16384;
      }

      if ((this.keysDown & 32) != 0) {
        this.keysDown |= 65536;
      }
    }

    // pressed holds only the bits that were off last frame. triggered then gains the repeat bits
    // below.
    this.pressed = ~this.prevKeysDown & this.keysDown;
    this.triggered = this.pressed;

    // held keys trigger again after 10 frames, then every frame
    for (keyBit = 0; keyBit < 24; ++keyBit) {
      bits = 1 << keyBit;
      if ((this.keysDown & bits) != 0) {
        this.holdFrames[keyBit]++;
        int value = 10;
        if (this.repeating[keyBit]) {
          value = 1;
        }

        // Example: a key held from its first frame repeats on the tenth frame held, then every
        // frame while repeating stays true.
        if (this.holdFrames[keyBit] >= value) {
          this.triggered |= bits;
          this.holdFrames[keyBit] = 0;
          this.repeating[keyBit] = true;
        }
      } else {
        this.holdFrames[keyBit] = 0;
        this.repeating[keyBit] = false;
      }
    }

    // A keysDown of only bit 17 or only bit 18 is cleared after pressed and triggered are
    // computed. The same key then counts as newly pressed on the next frame it appears.
    if (this.keysDown == 131072 || this.keysDown == 262144) {
      this.prevKeysDown = this.keysDown = 0;
    }

  }

  /**
   * Clears key state and repeat counters as well as resyncing the queue. resetInput only resyncs
   * the queue.
   */
  public final void reset() {
    this.keysDown = 0;
    this.pressed = 0;
    this.triggered = 0;

    for (int i = 0; i < 24; ++i) {
      this.holdFrames[i] = 0;
      this.repeating[i] = false;
    }

    this.input.syncHead();
  }

  private void resetInput() {
    this.input.syncHead();
  }

  public final void handleEvent(int event, int value) {
    switch (event) {
      case 1:
        // The push is locked on the queue object itself.
        synchronized (this.input) {
          this.input.push(value);
        }
        break;
      case 2:
        synchronized (this.input) {
          this.input.clear();
        }
      // Event 2 falls through to here after clearing.
      default:
        break;
      case 512:
        this.resetInput();
        break;
      case 513:
        this.resetInput();
    }

  }

  public static int getScreenWidth() {
    return BaseScreen.getScreenWidth();
  }

  public static int getScreenHeight() {
    return BaseScreen.getScreenHeight();
  }

  public static void setSoftKeys(String left, String right) {
    leftSoftKey = left;
    rightSoftKey = right;
    gameHost.setLabels(left, right);
  }

  public final void paint(Graphics g) {
    this.render(g);
  }

  /**
   * gameHost is static and set by the constructor, so it is null before any engine exists.
   */
  private static void tickHost() {
    gameHost.frameLoop();
  }
}
