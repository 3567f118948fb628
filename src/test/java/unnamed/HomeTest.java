package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The home (GameScene), driven by keys from the title through the real MIDlet. The tests share one
 * run of the game and follow each other in name order; each one starts where the last one ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeTest {
  /** The game's random: returns the armed value while it is set, so the talk outcome is known. */
  private static final class ScriptedRandom extends Random {
    volatile Integer value;

    public int nextInt() {
      Integer v = value;
      return v != null ? v : super.nextInt();
    }
  }

  private static final ScriptedRandom RANDOM = new ScriptedRandom();

  @BeforeClass
  public static void startGame() throws Exception {
    Field random = GameCore.class.getDeclaredField("random");
    random.setAccessible(true);
    random.set(null, RANDOM);
    Game.start();
  }

  // ---- helpers -------------------------------------------------------------------------------

  private static void waitFor(String what, int seconds, Game.Condition condition) throws Exception {
    for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.holds(); Thread.sleep(50)) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
    }
  }

  /** Presses the key (after any transition) until the condition holds. */
  private static void pressUntil(int key, String what, int seconds, Game.Condition condition) throws Exception {
    for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.holds(); ) {
      assertTrue("timed out pressing for " + what, System.currentTimeMillis() < end);
      if (Input.isFinished()) {
        key(key);
      } else {
        Thread.sleep(50);
      }
    }
  }

  /** A shorter key press than Game.press: held over one frame (100 ms), then released for one. */
  private static void key(int code) throws InterruptedException {
    ((GameScreen) BaseScreen.canvas).keyPressed(code);
    Thread.sleep(110);
    ((GameScreen) BaseScreen.canvas).keyReleased(code);
    Thread.sleep(130);
  }

  /**
   * From the title: FIRE through the intro, main menu row (0 free, 1 mission), slot menu row (0
   * new game, 1 continue).
   */
  private static GameScene fromTitle(int menuRow, int slotRow) throws Exception {
    TitleScreen title = Game.await(TitleScreen.class, 40);
    for (long end = System.currentTimeMillis() + 40000; Game.task(GameScene.class) == null; ) {
      assertTrue("no GameScene from the title (step " + title.state + ")", System.currentTimeMillis() < end);
      int s = title.state;
      if (!Input.isFinished() || !(s == 30 || s == 32 || s == 40 || s == 50 || s == 60)) {
        Thread.sleep(50);
      } else if (s == 40 && title.cursor != menuRow) {
        key(Game.DOWN);
      } else if (s == 50 && title.cursor != slotRow) {
        key(Game.UP);
      } else {
        key(Game.FIRE);
      }
    }
    return Game.task(GameScene.class);
  }

  /** FIRE through the pages the scene shows (states 10, 13-16 and 22/23) until the idle home. */
  private static void pagesToIdle(GameScene scene) throws Exception {
    pressUntil(Game.FIRE, "idle home", 40, () -> scene.state == 41);
  }

  private static void openMenuAt(GameScene scene, int entry) throws Exception {
    pressUntil(Game.LEFT_SOFT, "menu open", 5, () -> (Boolean) Game.field(scene, "inMenu"));
    pressUntil(Game.RIGHT, "menu entry " + entry, 10, () -> scene.cursor == entry);
  }

  /** Home menu entry 3 (settings, RecordScreen 11), row "save and back to title". */
  private static void saveToTitle(GameScene scene) throws Exception {
    openMenuAt(scene, 3);
    key(Game.FIRE);
    RecordScreen settings = Game.await(RecordScreen.class, 10);
    waitFor("settings list", 10, () -> settings.state == 10 && Input.isFinished());
    pressUntil(Game.DOWN, "save & title row", 10, () -> settings.cursor == 4);
    key(Game.FIRE);
    Game.await(TitleScreen.class, 10);
    waitFor("home closed", 10, () -> Game.task(GameScene.class) == null);
  }

  /**
   * Test code sets the day state the map's day change would set (the home cannot pass a day by
   * itself), saves through the settings and continues from the title: a new day's home.
   */
  private static GameScene nextDayFromTitle(GameScene scene, int day) throws Exception {
    int slot = GameCore.currentSlot;
    GameCore.days[slot] = day;
    GameCore.stage[slot] = -1;
    GameCore.stats[slot][10] = 0;
    GameCore.stats[slot][11] = 0;
    GameCore.stats[slot][14] &= ~2;
    saveToTitle(scene);
    GameScene next = fromTitle(slot, 1);
    assertEquals(2, next.cursorStep);
    return next;
  }

  // ---- 1. new game ------------------------------------------------------------------------------

  @Test
  public void a1_newGameCatArrivesRejectThenKeep() throws Exception {
    GameScene scene = fromTitle(0, 0);
    assertEquals(0, scene.cursorStep);
    waitFor("opening page 0", 10, () -> GameCore.messages[0].equals(Game.field(scene, "overlayText")));
    pressUntil(Game.FIRE, "opening pages read", 20, () -> scene.state > 10);
    // The cat comes in through the door (y 114) and stops in the room (y 140) with its status.
    Game.awaitState(scene, 13, 10);
    assertEquals(140, GameCore.playerY);
    int firstCat = GameCore.stats[0][0];
    key(Game.FIRE);
    Game.awaitState(scene, 14, 5);
    assertEquals(GameCore.messages[4], Game.field(scene, "dialogText"));
    key(Game.FIRE);
    Game.awaitState(scene, 15, 5);
    key(Game.DOWN);
    assertEquals(1, scene.cursor);
    key(Game.FIRE);
    Game.awaitState(scene, 16, 5);
    assertEquals(GameCore.messages[7], Game.field(scene, "dialogText"));
    key(Game.FIRE);
    // Rejected: it walks out and another cat comes in.
    Game.awaitState(scene, 13, 20);
    assertNotEquals(firstCat, GameCore.stats[0][0]);
    assertEquals(0, GameCore.slotMoney[0]);
    key(Game.FIRE);
    Game.awaitState(scene, 14, 5);
    key(Game.FIRE);
    Game.awaitState(scene, 15, 5);
    key(Game.FIRE);
    Game.awaitState(scene, 16, 5);
    key(Game.FIRE);
    // Kept: the starting gold and seeds of the first LEVEL_START_STOCK record (total, then 3 x 7
    // counts).
    waitFor("seeded", 10, () -> scene.state >= 20);
    assertEquals(GameConstants.LEVEL_START_STOCK[0] * 100, GameCore.slotMoney[0]);
    int stock = 0;
    int expected = 0;
    for (int i = 0; i < 270; i++) {
      stock += Math.max(0, GameCore.itemStates[0][i][3]);
    }
    for (int i = 1; i < 22; i++) {
      expected += GameConstants.LEVEL_START_STOCK[i];
    }
    assertEquals(expected, stock);
    pagesToIdle(scene);
  }

  private static GameScene idleHome() throws Exception {
    GameScene scene = Game.await(GameScene.class, 10);
    waitFor("idle home", 20, () -> scene.state == 41 && Input.isFinished());
    if ((Boolean) Game.field(scene, "inMenu")) {
      key(Game.DOWN);
    }
    assertEquals(false, Game.field(scene, "inMenu"));
    return scene;
  }

  // ---- 2. idle, menu bar, status, hats ---------------------------------------------------------

  @Test
  public void a2_homeIdleMenuStatusAndHats() throws Exception {
    GameScene scene = idleHome();
    assertEquals("主選單", GameEngine.leftSoftKey);
    assertEquals("村長", GameEngine.rightSoftKey);
    // Roll 0: the shortest pause (30 frames), then a walk to x 21.
    RANDOM.value = 0;
    int x = GameCore.playerX;
    try {
      waitFor("the cat wanders", 20, () -> GameCore.playerX != x);
    } finally {
      RANDOM.value = null;
    }
    // Left soft opens the six-entry bar; LEFT/RIGHT move (wrapping) and show the description.
    key(Game.LEFT_SOFT);
    assertEquals(true, Game.field(scene, "inMenu"));
    assertEquals("返回", GameEngine.leftSoftKey);
    key(Game.RIGHT);
    assertEquals(1, scene.cursor);
    assertEquals(GameCore.textTable[52], Game.field(scene, "dialogText"));
    key(Game.LEFT);
    key(Game.LEFT);
    assertEquals(5, scene.cursor);
    assertEquals(GameCore.textTable[56], Game.field(scene, "dialogText"));
    key(Game.DOWN);
    assertEquals(false, Game.field(scene, "inMenu"));
    assertEquals("主選單", GameEngine.leftSoftKey);
    // Right soft: the status panel until FIRE.
    key(Game.RIGHT_SOFT);
    assertEquals(50, scene.state);
    key(Game.FIRE);
    waitFor("status closed", 5, () -> scene.state == 41);
    // FIRE outside the menu: the wardrobe. Hat 0 (item 255) is owned from the start.
    key(Game.FIRE);
    Game.awaitState(scene, 120, 10);
    waitFor("wardrobe shown", 5, Input::isFinished);
    assertEquals(1L, (Long) Game.field(scene, "flagMask") & 1L);
    assertEquals(0, scene.pageCount);
    key(Game.FIRE);
    waitFor("hat worn", 10, () -> scene.state == 41);
    assertEquals(0, GameCore.stats[0][1]);
    assertNotNull(GameCore.nyaImages[6]);
    // Again: FIRE on the worn hat takes it off; an unowned cell does nothing.
    waitFor("home shown", 5, Input::isFinished);
    key(Game.FIRE);
    Game.awaitState(scene, 120, 10);
    waitFor("wardrobe shown", 5, Input::isFinished);
    key(Game.DOWN);
    key(Game.RIGHT);
    assertEquals(6, scene.pageCount);
    key(Game.FIRE);
    assertEquals(120, scene.state);
    key(Game.UP);
    key(Game.LEFT);
    key(Game.FIRE);
    waitFor("hat off", 10, () -> scene.state == 41);
    assertEquals(-1, GameCore.stats[0][1]);
    waitFor("home shown", 5, Input::isFinished);
  }

  // ---- 3. talk: the quiz typed in the InputBox ---------------------------------------------------

  /** Waits for the InputBox on the display, types the answer and presses its OK command. */
  private static void answer(String text) throws Exception {
    waitFor("the input box", 10, () -> BaseScreen.display.getCurrent() instanceof InputBox
        && BaseScreen.display.getCurrent().isShown());
    Thread.sleep(300);
    TextBox box = (TextBox) BaseScreen.display.getCurrent();
    assertEquals(6, box.getMaxSize());
    Field ok = InputBox.class.getDeclaredField("okCommand");
    ok.setAccessible(true);
    Command command = (Command) ok.get(null);
    assertEquals("決定", command.getLabel());
    box.setString(text);
    DisplayAccess access = MIDletBridge.getMIDletAccess(BaseScreen.midlet).getDisplayAccess();
    access.commandAction(command, box);
    waitFor("back to the game", 10, () -> BaseScreen.display.getCurrent() == BaseScreen.canvas);
  }

  @Test
  public void a3_talkQuizAndCountingGame() throws Exception {
    GameScene scene = idleHome();
    int gold = GameCore.slotMoney[0];
    openMenuAt(scene, 0);
    // Roll 65: the quiz (65 < 80), not the counting game (65 % 4 != 0), question 65 (text 184).
    RANDOM.value = 65;
    try {
      key(Game.FIRE);
      waitFor("quiz", 5, () -> scene.state == 91);
      assertEquals(GameCore.textTable[184], Game.field(scene, "dialogText"));
      pressUntil(Game.FIRE, "the question", 10, () -> scene.state == 96);
      assertEquals(GameCore.quizTexts[130], Game.field(scene, "dialogText"));
      key(Game.FIRE);
      answer(GameCore.quizTexts[131]);
      waitFor("right", 5, () -> scene.state == 98);
      assertEquals(GameCore.textTable[189], Game.field(scene, "dialogText"));
      key(Game.FIRE);
      assertEquals(gold + 300, GameCore.slotMoney[0]);
      key(Game.FIRE);
      waitFor("menu again", 5, () -> scene.state == 41);
      // Roll 64: the counting game, 4 numbers of 2 flashed, total 8; an empty answer costs mood.
      RANDOM.value = 64;
      int mood = GameCore.stats[0][3];
      key(Game.FIRE);
      waitFor("counting game", 5, () -> scene.state == 93);
      // State 94 writes the first number in the frame after it is set; 95 follows in that frame.
      pressUntil(Game.FIRE, "numbers", 10, () -> scene.state == 95);
      assertEquals(" 2", Game.field(scene, "dialogText"));
      waitFor("numbers done", 10, () -> scene.state == 96);
      assertEquals("8", Game.field(scene, "answerText"));
      key(Game.FIRE);
      answer("");
      waitFor("empty", 5, () -> scene.state == 98);
      assertEquals(GameCore.textTable[192], Game.field(scene, "dialogText"));
      assertEquals(Math.max(0, mood - 10), GameCore.stats[0][3]);
      key(Game.FIRE);
      waitFor("menu again", 5, () -> scene.state == 41);
    } finally {
      RANDOM.value = null;
    }
  }

  // ---- 4. gift -----------------------------------------------------------------------------------

  @Test
  public void a4_giftTheLikedItem() throws Exception {
    GameScene scene = idleHome();
    byte[] cat = GameCore.stats[0];
    int liked = GameCore.unsignedByte(cat[4]);
    assertTrue("liked item still unknown", cat[4] < 0);
    // Harvested goods come from the map; test code puts one of the liked item in the store.
    GameCore.itemStates[0][liked][0] = 1;
    int index = 0;
    for (int i = 0; i < liked; i++) {
      short kind = GameCore.itemTable[i][0];
      if (kind == 0 || kind == 1 || kind == 4) {
        index++;
      }
    }
    int page = index / 15;
    int cell = index % 15;
    int mood = cat[3];
    int love = cat[7];
    // Left soft cancels the list: -1 comes back and nothing is given.
    openMenuAt(scene, 1);
    key(Game.FIRE);
    ItemSelectScreen cancelled = Game.await(ItemSelectScreen.class, 10);
    waitFor("item list", 10, () -> cancelled.state == 40 && Input.isFinished());
    key(Game.LEFT_SOFT);
    waitFor("back in the menu", 10, () -> Game.task(ItemSelectScreen.class) == null && scene.state == 41);
    assertEquals(-1, scene.cursorStep);
    assertEquals(0, cat[11]);
    waitFor("home shown", 5, Input::isFinished);
    key(Game.FIRE);
    ItemSelectScreen list = Game.await(ItemSelectScreen.class, 10);
    waitFor("item list", 10, () -> list.state == 40 && Input.isFinished());
    Field focusedField = ItemSelectScreen.class.getDeclaredField("pageFocused");
    Field pageField = ItemSelectScreen.class.getDeclaredField("listPage");
    Field cellField = ItemSelectScreen.class.getDeclaredField("cursorIndex");
    focusedField.setAccessible(true);
    pageField.setAccessible(true);
    cellField.setAccessible(true);
    boolean[] focused = (boolean[]) focusedField.get(null);
    int[] pages = (int[]) pageField.get(null);
    int[] cells = (int[]) cellField.get(null);
    // Harvested goods (kinds 0, 1, 4) in pages of 15.
    int goods = 0;
    for (int i = 0; i < 270; i++) {
      short kind = GameCore.itemTable[i][0];
      if (kind == 0 || kind == 1 || kind == 4) {
        goods++;
      }
    }
    assertEquals((goods + 14) / 15, (int) (Integer) Game.field(list, "listPageCount"));
    // UP from the top row focuses the header, where RIGHT turns pages; DOWN goes back to the grid.
    pressUntil(Game.UP, "header", 10, () -> focused[3]);
    pressUntil(Game.RIGHT, "page " + page, 20, () -> pages[3] == page);
    key(Game.DOWN);
    assertEquals(false, focused[3]);
    pressUntil(Game.DOWN, "row", 10, () -> cells[3] / 5 >= cell / 5);
    pressUntil(Game.RIGHT, "cell " + cell, 10, () -> cells[3] == cell);
    key(Game.FIRE);
    waitFor("back home", 10, () -> Game.task(ItemSelectScreen.class) == null && scene.state == 80);
    assertEquals(liked, scene.cursorStep);
    assertEquals(0, GameCore.getTrend(liked));
    // Liked: +20 mood, +5 love, and the first time the liked item becomes known.
    assertEquals(Math.min(40, mood + 20), cat[3]);
    assertEquals(love + 5, cat[7]);
    assertEquals(GameCore.messages[209], Game.field(scene, "dialogText"));
    String reveal = GameCore.expandTokens(GameCore.messages[210]);
    pressUntil(Game.FIRE, "the reveal", 5, () -> reveal.equals(Game.field(scene, "dialogText")));
    pressUntil(Game.FIRE, "menu", 5, () -> scene.state == 41);
    assertEquals(liked, cat[4]);
    assertEquals(1, cat[11]);
    // One gift a day: the next try only answers.
    key(Game.FIRE);
    waitFor("no second gift", 5, () -> scene.state == 80);
    assertEquals(GameCore.messages[215], Game.field(scene, "dialogText"));
    pressUntil(Game.FIRE, "menu", 5, () -> scene.state == 41);
  }

  // ---- 5. weather forecast -----------------------------------------------------------------------

  @Test
  public void a5_weatherForecast() throws Exception {
    GameScene scene = idleHome();
    openMenuAt(scene, 2);
    key(Game.FIRE);
    waitFor("forecast", 10, () -> scene.state == 111);
    int[] counts = new int[4];
    for (int i = 0; i < 7; i++) {
      counts[GameCore.weather[0][i]]++;
    }
    String comment = (String) Game.field(scene, "sideText");
    boolean all = counts[0] > 0 && counts[1] > 0 && counts[2] > 0 && counts[3] > 0;
    int best = 0;
    for (int i = 1; i < 4; i++) {
      if (counts[i] > counts[best]) {
        best = i;
      }
    }
    assertEquals(GameCore.textTable[all ? 181 : 177 + best], comment);
    for (int page = 231; page <= 234; page++) {
      key(Game.FIRE);
      assertEquals(GameCore.expandTokens(GameCore.textTable[page]), Game.field(scene, "sideText"));
    }
    key(Game.FIRE);
    waitFor("home", 10, () -> scene.state == 41);
  }

  // ---- 6. settings -------------------------------------------------------------------------------

  @Test
  public void a6_settingsSubScreenAndBack() throws Exception {
    GameScene scene = idleHome();
    openMenuAt(scene, 3);
    key(Game.FIRE);
    RecordScreen settings = Game.await(RecordScreen.class, 10);
    assertEquals(130, scene.state);
    waitFor("settings list", 10, () -> settings.state == 10 && Input.isFinished());
    key(Game.LEFT_SOFT);
    waitFor("home", 10, () -> scene.state == 41 && Game.task(RecordScreen.class) == null);
    assertTrue(GameCore.context.fillBackground);
  }

  // ---- 7. shop -----------------------------------------------------------------------------------

  @Test
  public void a7_shopThroughTheDoorAndBack() throws Exception {
    GameScene scene = idleHome();
    openMenuAt(scene, 4);
    key(Game.FIRE);
    // The cat walks to the door (x 117) and up to it (y 114), then the shop opens over the home.
    waitFor("at the door", 15, () -> scene.state == 140);
    assertEquals(117, GameCore.playerX);
    assertEquals(114, GameCore.playerY);
    PuzzleMenuScreen shop = Game.await(PuzzleMenuScreen.class, 10);
    assertNotNull(Game.task(GameScene.class));
    pressUntil(Game.FIRE, "shop menu", 20, () -> shop.state == 20);
    pressUntil(Game.LEFT_SOFT, "leave", 10, () -> shop.state != 20);
    waitFor("home again", 20, () -> Game.task(PuzzleMenuScreen.class) == null && scene.state == 41);
    assertEquals(140, GameCore.playerY);
  }

  // ---- 8. go out ---------------------------------------------------------------------------------

  @Test
  public void a8_goOutByMenuEntryFiveAndBack() throws Exception {
    GameScene scene = idleHome();
    openMenuAt(scene, 5);
    key(Game.FIRE);
    MapScreen map = Game.await(MapScreen.class, 20);
    waitFor("home closed", 5, () -> Game.task(GameScene.class) == null);
    assertEquals(112, GameCore.playerX);
    assertEquals(64, GameCore.playerY);
    assertEquals(0, GameCore.stage[0]);
    // The map's own door (UP at the house path) leads back in: GameScene 3.
    waitFor("map shown", 10, () -> map.state == 10 && Input.isFinished());
    key(Game.UP);
    GameScene back = Game.await(GameScene.class, 10);
    assertEquals(3, back.cursorStep);
    waitFor("home", 20, () -> back.state == 41);
    assertEquals(140, GameCore.playerY);
  }

  // ---- 9. daily events ---------------------------------------------------------------------------

  @Test
  public void b1_dailyEventsStoryDayWithGift() throws Exception {
    GameScene scene = idleHome();
    int stock = Math.max(0, GameCore.itemStates[0][105][3]);
    GameScene day3 = nextDayFromTitle(scene, 3);
    waitFor("day pages", 20, () -> day3.state == 23);
    assertEquals(34, ((int[]) Game.field(day3, "pageQueue"))[0]);
    assertEquals(10, (int) (Integer) Game.field(day3, "queueSize"));
    assertEquals(stock + 1, GameCore.itemStates[0][105][3]);
    assertEquals(2, GameCore.stats[0][14] & 2);
    pagesToIdle(day3);
  }

  // ---- 10. endings -------------------------------------------------------------------------------

  @Test
  public void b2_gameOverAfterThreeDaysOfLowLove() throws Exception {
    GameScene scene = idleHome();
    // Three day changes with love at or below 10 (updateLove on the map) are set by test code.
    GameCore.stats[0][7] = 5;
    GameCore.stats[0][8] = 3;
    GameScene day = nextDayFromTitle(scene, 8);
    waitFor("game over pages", 20, () -> day.state == 23);
    assertEquals(257, ((int[]) Game.field(day, "pageQueue"))[0]);
    assertEquals(0, (int) (Integer) Game.field(day, "resultKind"));
    pressUntil(Game.FIRE, "banner", 30, () -> day.state == 206);
    assertEquals(GameCore.messages[261], Game.field(day, "bannerText"));
    pressUntil(Game.FIRE, "the title", 20, () -> Game.task(TitleScreen.class) != null);
    waitFor("home closed", 10, () -> Game.task(GameScene.class) == null);
  }

  @Test
  public void b3_missionIntroThenGoalCleared() throws Exception {
    // Mission mode is behind the purchase; only test code unlocks it here.
    GameCore.GAME_RELEASE_MODE = true;
    try {
      GameScene scene = fromTitle(1, 0);
      assertEquals(1, GameCore.currentSlot);
      assertEquals(0, GameCore.levelIndex);
      Game.awaitState(scene, 13, 20);
      assertEquals(GameConstants.LEVEL_CATS[0], GameCore.stats[1][0]);
      key(Game.FIRE);
      waitFor("mission intro", 20, () -> scene.state == 23);
      assertEquals(GameConstants.LEVEL_START_STOCK[22] * 100, GameCore.slotMoney[1]);
      assertEquals(276, ((int[]) Game.field(scene, "pageQueue"))[0]);
      assertEquals(5, (int) (Integer) Game.field(scene, "queueSize"));
      pagesToIdle(scene);
      // Level 0's goal is 30 items collected on the map; test code marks them.
      for (int i = 0; i < 30; i++) {
        GameCore.markCollected(i);
      }
      GameScene day = nextDayFromTitle(scene, 1);
      waitFor("cleared pages", 20, () -> day.state == 23);
      assertEquals(303, ((int[]) Game.field(day, "pageQueue"))[0]);
      assertEquals(4, (int) (Integer) Game.field(day, "resultKind"));
      pressUntil(Game.FIRE, "banner", 30, () -> day.state == 206);
      assertNotNull(Game.field(day, "picture"));
      assertEquals(GameCore.messages[310], Game.field(day, "bannerText"));
      pressUntil(Game.FIRE, "the title", 20, () -> Game.task(TitleScreen.class) != null);
      assertEquals(1, GameCore.subLevel);
      assertEquals(false, GameCore.slotUsed[1]);
      assertEquals(GameCore.stats[1][0], GameCore.slotStats[3][0] & 0xffff);
    } finally {
      GameCore.GAME_RELEASE_MODE = false;
    }
  }
}
