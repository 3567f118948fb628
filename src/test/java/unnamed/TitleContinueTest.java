package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 5, continue: it ends the title, so it runs in a JVM of its own. */
public class TitleContinueTest {
  /** A used slot opens its menu on row 1 (continue); both rows can be chosen; FIRE loads and starts GameScene(2). */
  @Test
  public void usedSlotContinues() throws Exception {
    TitleScreen title = TitleTest.toPrompt();
    // Stands for a game saved in slot 0 (the store is in memory and starts empty).
    GameCore.slotUsed[0] = true;
    TitleTest.toMenu();
    Game.press(Game.FIRE);
    TitleTest.awaitReady(50);
    assertEquals(1, title.cursor);
    Game.press(Game.UP);
    assertEquals(0, title.cursor);
    Game.press(Game.DOWN);
    assertEquals(1, title.cursor);
    Game.press(Game.FIRE);
    GameScene scene = Game.await(GameScene.class, 5);
    assertEquals(2, scene.cursorStep);
    assertNull(Game.task(TitleScreen.class));
  }
}
