package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2 (answer "yes"): it ends the MIDlet, so it runs in a JVM of its own. */
public class TitleQuitTest {
  /** Left soft, UP to row 0, FIRE: paused is set, the MIDlet exits and the game loop ends. */
  @Test
  public void exitDialogRowZeroQuits() throws Exception {
    TitleScreen title = TitleTest.toPrompt();
    Game.press(Game.LEFT_SOFT);
    Game.awaitState(title, 33, 2);
    Game.press(Game.UP);
    Game.press(Game.FIRE);
    TitleTest.awaitGameEnd();
    assertTrue(GameCore.context.quitRequested);
  }
}
