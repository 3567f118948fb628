package unnamed;

import org.junit.Test;

public class TapTest {
  /** A tap inside a screen's hit area gives the last key that area's values on the next frame. */
  @Test
  public void tapMapsThroughHitAreas() throws Exception {
    Game.start();
    Game.await(TitleScreen.class, 30);
    BaseScreen.currentScreen.hitAreas = new int[][] {{0, 0, 240, 320, 8, -5}};
    ((GameScreen) BaseScreen.canvas).pointerPressed(10, 10);
    Game.awaitTrue("the tap did not reach the key", () -> BaseScreen.lastKeyCode == -5 && BaseScreen.lastGameAction == 8);
  }
}
