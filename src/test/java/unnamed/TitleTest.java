package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title screen in one MIDlet run (the tests follow each other, as a player does): intro, exit
 * dialog answered "no", main menu with its sub-screens, then the slot menu starting a new game.
 * The jobs that end the title (quit, play more, continue, level start) each have a class of their
 * own, as each class gets its own JVM and MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
  static TitleScreen title;

  /** Job 1: the scroll runs, any key skips it, then the soft labels read 結束 / 玩更多. */
  @Test
  public void a_introSkipsOnAnyKey() throws Exception {
    Game.start();
    title = Game.await(TitleScreen.class, 30);
    Game.awaitState(title, 30, 10);
    Game.awaitInput();
    assertEquals(" ", GameEngine.leftSoftKey);
    long t = System.currentTimeMillis();
    Game.press(48);
    Game.awaitState(title, 32, 2);
    // Unskipped, the scroll lasts 25 + 50 frames of 100 ms.
    assertTrue(System.currentTimeMillis() - t < 2500);
    assertLabels("結束", "玩更多");
  }

  /** Job 2 (answer "no"): the dialog opens on row 1, UP/DOWN move, FIRE on row 1 returns to the prompt. */
  @Test
  public void b_exitDialogRowOneReturns() throws Exception {
    Game.press(Game.LEFT_SOFT);
    Game.awaitState(title, 33, 2);
    assertEquals(1, title.cursor);
    assertLabels(" ", " ");
    Game.press(Game.UP);
    assertEquals(0, title.cursor);
    Game.press(Game.DOWN);
    assertEquals(1, title.cursor);
    Game.press(Game.FIRE);
    Game.awaitState(title, 32, 2);
    assertLabels("結束", "玩更多");
    assertFalse(GameCore.context.quitRequested);
  }

  /**
   * Job 4: FIRE opens the menu on row 0; mission (row 1) is skipped in the trial; settings and
   * memories open RecordScreen(10)/(0) and the menu comes back; left soft returns to the prompt.
   */
  @Test
  public void c_mainMenu() throws Exception {
    toMenu();
    assertEquals(0, title.cursor);
    assertLabels("返回", " ");
    Game.press(Game.DOWN);
    assertEquals(2, title.cursor);
    Game.press(Game.UP);
    assertEquals(0, title.cursor);
    Game.press(Game.UP);
    assertEquals(3, title.cursor);
    openSubScreenAndBack(10);
    assertLabels("返回", " ");
    Game.press(Game.UP);
    assertEquals(2, title.cursor);
    openSubScreenAndBack(0);
    assertLabels("返回", " ");
    Game.press(Game.LEFT_SOFT);
    Game.awaitState(title, 32, 5);
    assertLabels("結束", "玩更多");
  }

  /** Job 5: free mode opens the slot menu of slot 0; an empty slot offers only "new"; FIRE starts GameScene(0). */
  @Test
  public void d_slotMenuNewGame() throws Exception {
    toMenu();
    Game.press(Game.FIRE);
    awaitReady(50);
    assertEquals(0, GameCore.currentSlot);
    assertEquals(0, title.cursor);
    Game.press(Game.DOWN);
    assertEquals(0, title.cursor);
    Game.press(Game.LEFT_SOFT);
    awaitReady(40);
    assertEquals(0, title.cursor);
    Game.press(Game.FIRE);
    awaitReady(50);
    Game.press(Game.FIRE);
    GameScene scene = Game.await(GameScene.class, 5);
    assertEquals(0, scene.cursorStep);
    assertNull(Game.task(TitleScreen.class));
    assertTrue(GameCore.slotUsed[0]);
    assertEquals(0, GameCore.days[0]);
  }

  /** Starts the MIDlet and skips the intro to the title prompt (for the classes that end the title). */
  static TitleScreen toPrompt() throws Exception {
    Game.start();
    title = Game.await(TitleScreen.class, 30);
    Game.awaitState(title, 30, 10);
    Game.awaitInput();
    Game.press(48);
    Game.awaitState(title, 32, 5);
    return title;
  }

  /** From the prompt to the main menu, ready for keys. */
  static void toMenu() throws Exception {
    Game.awaitState(title, 32, 5);
    Game.press(Game.FIRE);
    awaitReady(40);
  }

  /**
   * FIRE on the main-menu row (or right soft 記錄 on the level menu) opens RecordScreen(param); its
   * left soft sets parent.pressed and the same menu returns on the same row.
   */
  static void openSubScreenAndBack(int param) throws Exception {
    int row = title.cursor;
    int menu = title.state;
    int wait = menu == 60 ? 91 : 90;
    Game.press(menu == 60 ? Game.RIGHT_SOFT : Game.FIRE);
    RecordScreen record = Game.await(RecordScreen.class, 5);
    assertEquals(param, record.cursorStep);
    assertSame(title, record.parent);
    assertEquals(wait, title.state);
    for (long end = System.currentTimeMillis() + 10000; title.state == wait; Thread.sleep(100)) {
      assertTrue("RecordScreen(" + param + ") did not return", System.currentTimeMillis() < end);
      if (Input.isFinished() && Game.task(RecordScreen.class) != null) {
        Game.press(Game.LEFT_SOFT);
        Thread.sleep(400);
      }
    }
    awaitReady(menu);
    assertEquals(row, title.cursor);
  }

  static void awaitReady(int state) throws Exception {
    Game.awaitState(title, state, 5);
    Game.awaitInput();
  }

  /** The MIDlet has exited: run state 0, and the game thread's screen chain has ended. */
  static void awaitGameEnd() throws InterruptedException {
    for (long end = System.currentTimeMillis() + 5000; BaseScreen.currentScreen != BaseScreen.mainScreen; Thread.sleep(50)) {
      assertTrue("the game loop did not end", System.currentTimeMillis() < end);
    }
    assertEquals(0, BaseScreen.runState);
  }

  static void assertLabels(String left, String right) {
    assertEquals(left, GameEngine.leftSoftKey);
    assertEquals(right, GameEngine.rightSoftKey);
  }
}
