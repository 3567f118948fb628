/*
 * Bridges the MIDP canvas callbacks to whatever BaseScreen.currentScreen holds when each callback
 * arrives. Key callbacks also record each game action as a bit in pressedKeys and releasedKeys.
 * This class only sets these bits and never clears them. Visibility callbacks switch BaseScreen to
 * state 1 on show and to state 2 on hide.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that forwards painting, keys, taps and visibility changes to
 * BaseScreen.currentScreen.
 */
public final class GameScreen extends GameCanvas {
  /**
   * The bit position is the MIDP game action, and a failed lookup maps to bit 0.
   */
  public int pressedKeys;
  public int releasedKeys;

  @Override
  public final void paint(Graphics g) {
    try {
      // A fillColor of -1 skips the background fill. Any other value is the fill colour, drawn 2
      // pixels past each edge.
      if (BaseScreen.currentScreen.fillColor != -1) {
        g.setClip(-2, -2, BaseScreen.canvas.getWidth() + 4, BaseScreen.canvas.getHeight() + 4);
        g.setColor(BaseScreen.currentScreen.fillColor);
        g.fillRect(-2, -2, BaseScreen.canvas.getWidth() + 4, BaseScreen.canvas.getHeight() + 4);
      }

      g.setFont(BaseScreen.smallFont);
      // The parent is painted first so that the current screen draws on top of it.
      if (BaseScreen.currentScreen.parent != null) {
        BaseScreen.currentScreen.parent.paint(g);
      }

      BaseScreen.currentScreen.paint(g);
    } catch (Exception e) {
      // Any paint failure is swallowed, and the frame stays as far as it was drawn.
      return;
    }
  }

  @Override
  public final void keyPressed(int keyCode) {
    int gameAction;
    try {
      gameAction = this.getGameAction(keyCode);
    } catch (Exception e) {
      gameAction = 0;
    }

    this.pressedKeys |= 1 << gameAction;
    BaseScreen.currentScreen.keyPressed(keyCode, gameAction);
  }

  @Override
  public final void keyReleased(int keyCode) {
    int gameAction;
    try {
      gameAction = this.getGameAction(keyCode);
    } catch (Exception e) {
      gameAction = 0;
    }

    this.releasedKeys |= 1 << gameAction;
    BaseScreen.currentScreen.keyReleased(keyCode, gameAction);
  }

  @Override
  public final void pointerPressed(int x, int y) {
    BaseScreen.currentScreen.setPointer(x, y);
  }

  @Override
  public final void hideNotify() {
    // Only moves to state 2 while this canvas is still the current displayable, so hiding it after
    // another displayable has been set is ignored.
    if (BaseScreen.getDisplayable() == this) {
      BaseScreen.setState(2);
    }

  }

  @Override
  public final void showNotify() {
    BaseScreen.setState(1);
  }

  @Override
  public final void sizeChanged(int width, int height) {
    BaseScreen.setSize(width, height);
  }

  public GameScreen() {
    // Passing false keeps keyPressed and keyReleased callbacks coming instead of suppressing them
    // for polling.
    super(false);
    this.setFullScreenMode(true);
  }
}
