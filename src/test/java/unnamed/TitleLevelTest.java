package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 6: the level menu, behind the purchase. Starting a level ends the title, so it has a JVM of its own. */
public class TitleLevelTest {
  /**
   * With the full version (set here in test code alone), mission mode is row 1; a new mission game
   * opens the level menu, rows stop at the unlocked level, right soft 記錄 opens RecordScreen(2 + row)
   * and FIRE starts that level: slot 1, GameScene(0).
   */
  @Test
  public void levelMenuStartsLevel() throws Exception {
    TitleScreen title = TitleTest.toPrompt();
    GameCore.GAME_RELEASE_MODE = true;
    TitleTest.toMenu();
    Game.press(Game.DOWN);
    assertEquals(1, title.cursor);
    Game.press(Game.FIRE);
    TitleTest.awaitReady(50);
    assertEquals(1, GameCore.currentSlot);
    Game.press(Game.FIRE);
    TitleTest.awaitReady(60);
    TitleTest.assertLabels("返回", "記錄");
    assertEquals(0, title.cursor);
    // Fresh store: no level cleared, so only row 0 can be chosen.
    assertEquals(0, GameCore.subLevel);
    Game.press(Game.DOWN);
    assertEquals(0, title.cursor);
    TitleTest.openSubScreenAndBack(2);
    TitleTest.assertLabels("返回", "記錄");
    Game.press(Game.FIRE);
    GameScene scene = Game.await(GameScene.class, 5);
    assertEquals(0, scene.cursorStep);
    assertEquals(0, GameCore.levelIndex);
    assertEquals(1, GameCore.currentSlot);
    assertNull(Game.task(TitleScreen.class));
  }
}
