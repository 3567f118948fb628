package unnamed;

import javax.microedition.lcdui.Font;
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
  private boolean[] keyHeld = new boolean[24];
  private int[] holdFrames = new int[24];
  private int prevState = 0;
  public int state = 0;
  public int pressed = 0;
  public int triggered = 0;
  public DrawHelper renderer = new DrawHelper();
  public boolean paused = false;
  public boolean needsRedraw = false;
  public int offsetX;
  public int offsetY;
  public boolean showSprites = true;
  public int spriteIndex = 0;
  public static String messageTitle = " ";
  public static String messageBody = " ";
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
   * While paused, no input is read and frameCount does not advance.
   */
  public final void update() {
    if (this.paused) {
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
    DrawHelper helper = this.renderer;
    Font font = DrawHelper.getFont(1);
    helper.setFont(g, font);

    try {
      if (this.showSprites) {
        DrawHelper.setColor(g, this.spriteIndex);
        DrawHelper.fillRect(g, 0, 0, 240, 240);
      }

      GameCore.paintTasks(g);
    } catch (Exception e) {
      String prefix = "Main  test -----  : ";
      String message = e.toString();
      System.out.println(prefix + message);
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
    this.prevState = this.state;
    int keyBit = this.input.pop();
    int value;
    GameEngine engine;
    int bits;
    // Previous bits are kept only when the queue still reports input after the first pop.
    // Otherwise state starts from zero and only this frame's events set bits.
    if (this.input.hasInput()) {
      if (keyBit != -1) {
        engine = this;
        // keyBit must be 0..31 for the shift. Only bits 0..23 get repeat handling below.
        bits = this.state | 1 << keyBit;
        engine.state = bits;
      }
    } else {
      engine = this;
      value = 0;
      engine.state = value;
    }

    while (keyBit != -1) {
      engine = this;
      bits = this.state | 1 << keyBit;
      engine.state = bits;
      keyBit = this.input.pop();
    }

    // some keys also set an additional alias bit
    if (this.extendedKeys) {
      if ((this.state & 4) != 0) {
        engine = this;
        bits = this.state | 4096;
        engine.state = bits;
      }

      if ((this.state & 256) != 0) {
        engine = this;
        bits = this.state | '耀';
        engine.state = bits;
      }

      if ((this.state & 16) != 0) {
        engine = this;
        bits = this.state | 8192;
        engine.state = bits;
      }

      if ((this.state & 64) != 0) {
        engine = this;
        bits = this.state | 16384;
        engine.state = bits;
      }

      if ((this.state & 32) != 0) {
        engine = this;
        bits = this.state | 65536;
        engine.state = bits;
      }
    }

    // pressed holds only the bits that were off last frame. triggered then gains the repeat bits
    // below.
    this.pressed = ~this.prevState & this.state;
    this.triggered = this.pressed;

    // held keys trigger again after 10 frames, then every frame
    for (keyBit = 0; keyBit < 24; ++keyBit) {
      bits = 1 << keyBit;
      boolean held;
      boolean[] heldFlags;
      if ((this.state & bits) != 0) {
        int frames = this.holdFrames[keyBit] + 1;
        this.holdFrames[keyBit] = frames;
        value = 10;
        if (this.keyHeld[keyBit]) {
          value = 1;
        }

        // Example: a key held from its first frame repeats on the tenth frame held, then every
        // frame while keyHeld stays true.
        if (this.holdFrames[keyBit] >= value) {
          engine = this;
          value = engine.triggered | bits;
          engine.triggered = value;
          this.holdFrames[keyBit] = 0;
          heldFlags = this.keyHeld;
          held = true;
          heldFlags[keyBit] = held;
        }
      } else {
        this.holdFrames[keyBit] = 0;
        heldFlags = this.keyHeld;
        held = false;
        heldFlags[keyBit] = held;
      }
    }

    // A state of only bit 17 or only bit 18 is cleared after pressed and triggered are computed.
    // The same key then counts as newly pressed on the next frame it appears.
    if (this.state == 131072 || this.state == 262144) {
      this.prevState = this.state = 0;
    }

  }

  /**
   * Clears key state and repeat counters as well as resyncing the queue. resetInput only resyncs
   * the queue.
   */
  public final void reset() {
    this.state = 0;
    this.pressed = 0;
    this.triggered = 0;

    for (int i = 0; i < 24; ++i) {
      this.holdFrames[i] = 0;
      this.keyHeld[i] = false;
    }

    this.input.syncHead();
  }

  private void resetInput() {
    this.input.syncHead();
  }

  public final void handleEvent(int event, int value) {
    KeyEventQueue queue;
    switch (event) {
      case 1:
        queue = this.input;
        // The push is locked on the queue object itself.
        synchronized (queue) {
          this.input.push(value);
        }
        break;
      case 2:
        queue = this.input;
        synchronized (queue) {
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

  public static void showMessage(String title, String body) {
    messageTitle = title;
    messageBody = body;
    // gameHost must be a BaseScreen here, otherwise the cast throws.
    BaseScreen screen = (BaseScreen) gameHost;
    screen.setLabels(title, body);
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
