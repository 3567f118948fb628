package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map (MapScreen), issues 7 and 8. One MIDlet run for the class, so the tests run in name
 * order and each one starts where the one before ended: the cat idle on the map, in the home cell
 * unless a test says otherwise. Days 0 to 3 of a free game, below the day-9 purchase gate.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
  private static MapScreen map;
  private static int crop = -1;

  @BeforeClass
  public static void start() throws Exception {
    Game.start();
  }

  /** Issue 7 job 1: from the title (free mode, new game, keep the first cat) home, then UP out of the door. */
  @Test
  public void a_goOut() throws Exception {
    final TitleScreen title = Game.await(TitleScreen.class, 30);
    fireUntil(() -> title.state == 40, 40);
    press(Game.FIRE);
    Game.awaitState(title, 50, 10);
    press(Game.FIRE);
    final GameScene home = Game.await(GameScene.class, 20);
    fireUntil(() -> home.state == 41 && Input.isFinished(), 60);
    // makeMapField leaves rocks and weeds on 3% of the grass at random: the test makes grass of
    // the few tiles it later walks on and builds on.
    for (int[] t : new int[][]{{5, 0}, {6, 0}, {9, 0}, {10, 0}, {11, 0}, {10, 1}, {11, 1}, {9, 2}, {10, 2}}) {
      int tile = GameCore.tileIndex(t[0] + t[1] * 15, GameCore.mapX, GameCore.mapY);
      if (GameCore.getCellTerrain(tile) < 2) {
        GameCore.setCellType(tile, 2);
      }
    }
    map = out();
    assertEquals(13, GameCore.cellTypeOf(GameCore.mapX, GameCore.mapY));
    assertEquals(112, GameCore.playerX);
    assertEquals(64, GameCore.playerY);
    assertEquals(1, GameCore.playerDir);
    assertEquals(0, GameCore.stage[0]);
    for (int i = 0; i < 3; i++) {
      assertEquals(-1, GameCore.npcX[i]);
    }
    assertEquals("選單", GameEngine.leftSoftKey);
  }

  /** Issue 7 job 2: DOWN walks one tile with the looping walk; a rock in front blocks, water is waded. */
  @Test
  public void b_walk() throws Exception {
    GameScreen canvas = (GameScreen) BaseScreen.canvas;
    canvas.keyPressed(Game.DOWN);
    for (long end = System.currentTimeMillis() + 2000; GameCore.playerY == 64 && System.currentTimeMillis() < end; ) {
      Thread.sleep(5);
    }
    canvas.keyReleased(Game.DOWN);
    assertEquals(1, map.slideMode);
    awaitOnGrid();
    assertEquals(80, GameCore.playerY);
    assertEquals(2, map.slideMode);

    // The test puts a rock, then water, on the path tile in front and puts the path back after.
    int front = GameCore.cellAtPixel(map.frontX(), map.frontY());
    GameCore.setCellType(front, 0);
    press(Game.DOWN);
    awaitOnGrid();
    assertEquals(80, GameCore.playerY);
    GameCore.setCellType(front, 9);
    press(Game.DOWN);
    awaitOnGrid();
    assertEquals(96, GameCore.playerY);
    GameCore.setCellType(front, 8);
    holdUntil(Game.UP, () -> GameCore.playerY == 64);
  }

  /** Issue 7 job 4: up the home cell's door path into the house (GameScene param 3), then out again. */
  @Test
  public void c_goBackIn() throws Exception {
    GameScreen canvas = (GameScreen) BaseScreen.canvas;
    canvas.keyPressed(Game.UP);
    for (long end = System.currentTimeMillis() + 5000; running(MapScreen.class) != null && System.currentTimeMillis() < end; ) {
      Thread.sleep(5);
    }
    canvas.keyReleased(Game.UP);
    final GameScene home = Game.await(GameScene.class, 5);
    assertEquals(3, home.cursorStep);
    Game.awaitState(home, 41, 10);
    assertEquals(117, GameCore.playerX);
    map = out();
  }

  /** Issue 7 job 3: the path off the side edge leads into the neighbour cell; the far edge is a wall. The cat stays in that cell. */
  @Test
  public void d_changeCell() throws Exception {
    final int home = GameCore.mapX;
    int side = home == 2 ? Game.RIGHT : Game.LEFT;
    holdUntil(Game.DOWN, () -> GameCore.playerY == 128);
    holdUntil(side, () -> GameCore.mapX != home);
    Game.awaitState(map, 10, 5);
    assertEquals(home == 2 ? 3 : 2, GameCore.mapX);
    assertEquals(2, GameCore.mapY);
    assertEquals(home == 2 ? 0 : 224, GameCore.playerX);
    assertEquals(128, GameCore.playerY);

    final int far = home == 2 ? 224 : 0;
    holdUntil(side, () -> GameCore.playerX == far);
    press(side);
    awaitOnGrid();
    assertEquals(far, GameCore.playerX);
    assertEquals(home == 2 ? 3 : 2, GameCore.mapX);
    assertTrue((GameCore.wallMask & (home == 2 ? 1 : 4)) != 0);
  }

  /** Issue 7 job 5: the menu's world map, records (RecordScreen 1) and settings (RecordScreen 11), each back to the walk. */
  @Test
  public void e_menu() throws Exception {
    menu(5);
    Game.awaitState(map, 30, 5);
    press(Game.LEFT_SOFT);
    Game.awaitState(map, 10, 5);

    for (int entry = 3; entry <= 4; entry++) {
      menu(entry);
      RecordScreen records = Game.await(RecordScreen.class, 5);
      assertEquals(entry == 3 ? 1 : 11, records.cursorStep);
      assertEquals(22, map.state);
      Thread.sleep(1000);
      press(Game.LEFT_SOFT);
      Game.awaitState(map, 10, 10);
      assertNull(Game.task(RecordScreen.class));
    }
  }

  /**
   * Issue 7 job 6: day, evening, then the day change into the next morning at home. The test
   * sets the frame counter near the end of the day and of the evening, and marks two talks of
   * the day.
   */
  @Test
  public void f_dayEnds() throws Exception {
    Object dayChip = GameCore.mapChip;
    GameCore.stats[0][10] = 2;
    GameCore.phaseTimer = 1795;
    for (long end = System.currentTimeMillis() + 5000; GameCore.stage[0] == 0 && System.currentTimeMillis() < end; ) {
      Thread.sleep(20);
    }
    assertEquals(1, GameCore.stage[0]);
    // the night chip is loaded right after the stage changes
    for (long end = System.currentTimeMillis() + 2000; GameCore.mapChip == dayChip && System.currentTimeMillis() < end; ) {
      Thread.sleep(20);
    }
    assertNotSame(dayChip, GameCore.mapChip);
    GameCore.phaseTimer = 595;
    final GameScene home = Game.await(GameScene.class, 10);
    assertEquals(1, home.cursorStep);
    assertNull(Game.task(MapScreen.class));
    assertEquals(1, GameCore.days[0]);
    assertEquals(0, GameCore.stats[0][10]);
    fireUntil(() -> home.state == 41 && Input.isFinished(), 60);
    assertEquals(-1, GameCore.stage[0]);
    map = out();
  }

  /**
   * Issue 8 job 1: a crop from the menu will not stand on the path (stock kept); beside it the
   * grass is tilled with FIRE and the crop planted there (stock one less); a building goes on the
   * grass further right. The building's stock is given by the test (the shop would sell it).
   */
  @Test
  public void g_place() throws Exception {
    for (int i = 0; i < 105 && crop < 0; i++) {
      if (GameCore.itemStates[0][i][3] > 0) {
        crop = i;
      }
    }
    int stock = GameCore.itemStates[0][crop][3];
    menu(1);
    pick(1, crop);
    Game.awaitState(map, 12, 5);
    assertEquals(stock, GameCore.itemStates[0][crop][3]);
    press(Game.FIRE);
    Game.awaitState(map, 10, 5);

    holdUntil(Game.LEFT, () -> GameCore.playerX == 96);
    int field = GameCore.cellAtPixel(map.frontX(), map.frontY());
    press(Game.FIRE);
    Game.awaitState(map, 10, 5);
    assertEquals(4, GameCore.getCellTerrain(field));
    menu(1);
    pick(1, crop);
    Game.awaitState(map, 10, 10);
    assertEquals(crop, GameCore.getCellItem(field));
    assertEquals(stock - 1, GameCore.itemStates[0][crop][3]);

    GameCore.addStock(105, 1);
    holdUntil(Game.RIGHT, () -> GameCore.playerX == 144);
    menu(0);
    pick(0, 0);
    Game.awaitState(map, 10, 10);
    assertEquals(105, GameCore.getCellItem(GameCore.cellAtPixel(160, 48)));
    assertEquals(0, GameCore.itemStates[0][105][3]);
  }

  /**
   * Issue 8 job 2: FIRE waters the growing crop; a rock in front blocks and FIRE clears it to
   * grass; FIRE tills that grass and digs up what is buried there. The rock and the buried item
   * (item 0 under that tile, in burial place 7 of the cell) are put there by the test.
   */
  @Test
  public void h_work() throws Exception {
    water();
    int rock = GameCore.cellAtPixel(96, 64);
    GameCore.setCellType(rock, 0);
    press(Game.DOWN);
    awaitOnGrid();
    assertEquals(64, GameCore.playerY);
    assertEquals(1, GameCore.playerDir);
    press(Game.FIRE);
    Game.awaitState(map, 10, 5);
    assertEquals(2, GameCore.getCellTerrain(rock));

    int cell = GameCore.mapX + GameCore.mapY * 6;
    GameCore.buriedItems[0][cell][7] = 0;
    GameCore.buriedTiles[0][cell][7] = (short) (rock % 180);
    int stock = Math.max(0, GameCore.itemStates[0][0][3]);
    press(Game.FIRE);
    Game.awaitState(map, 12, 5);
    assertEquals(4, GameCore.getCellTerrain(rock));
    assertEquals(stock + 1, GameCore.itemStates[0][0][3]);
    assertEquals(-1, GameCore.buriedItems[0][cell][7]);
    press(Game.FIRE);
    Game.awaitState(map, 10, 5);
  }

  /**
   * Issue 8 job 4: two day changes. The watered crop grows 2 a day to its full 4 (column 6) and
   * is harvested into the stock the shop sells; the building is built in the same two days and a
   * resident moves in. The days are shortened as in f_dayEnds.
   */
  @Test
  public void i_growth() throws Exception {
    int field = GameCore.tileIndex(5, GameCore.mapX, GameCore.mapY);
    int house = GameCore.tileIndex(10, GameCore.mapX, GameCore.mapY);
    endDay();
    assertEquals(2, GameCore.days[0]);
    assertEquals(2, GameCore.getCellAmount(field));
    assertEquals(2, GameCore.getCellAmount(house));
    assertEquals(-1, GameCore.findItemCount(house));
    map = out();
    water();
    endDay();
    assertEquals(3, GameCore.days[0]);
    assertEquals(GameCore.itemTable[crop][6], GameCore.getCellAmount(field));
    assertEquals(1, GameCore.findItemCount(house));
    map = out();

    holdUntil(Game.LEFT, () -> GameCore.playerX == 96);
    press(Game.LEFT);
    assertEquals(-1, GameCore.getTrend(crop));
    press(Game.FIRE);
    Game.awaitState(map, 10, 5);
    assertEquals(511, GameCore.getCellItem(field));
    assertEquals(1, GameCore.getTrend(crop));
  }

  /** Issue 8 job 3: the resident stands below the house; FIRE in front of it talks, shows the profile and marks the cat met. */
  @Test
  public void j_neighbour() throws Exception {
    assertEquals(160, GameCore.npcX[0]);
    assertEquals(96, GameCore.npcY[0]);
    byte[] data = GameCore.getItemBytes(GameCore.npcHouse[0]);
    assertEquals(0L, GameCore.bookMask & 1L << data[0]);
    holdUntil(Game.RIGHT, () -> GameCore.playerX == 128);
    holdUntil(Game.DOWN, () -> GameCore.playerY == 96);
    holdUntil(Game.RIGHT, () -> GameCore.playerX == 144);
    press(Game.RIGHT);
    awaitOnGrid();
    assertEquals(144, GameCore.playerX);
    press(Game.FIRE);
    Game.awaitState(map, 12, 5);
    assertTrue((GameCore.bookMask & 1L << data[0]) != 0);
    assertTrue(data[1] != 20);
    press(Game.FIRE);
    Game.awaitState(map, 13, 5);
    press(Game.FIRE);
    Game.awaitState(map, 10, 5);
  }

  /**
   * Issue 14: an animal (item 165) from 家畜 on the grass above the cat, its stock given by the test as
   * the shop would sell it and grown by the test to its column 6; FIRE in front of it adds its
   * product (column 16) to the stock and sets it back to 0.
   */
  @Test
  public void k_livestock() throws Exception {
    GameCore.addStock(165, 1);
    press(Game.UP);
    awaitOnGrid();
    menu(2);
    pick(2, 0);
    Game.awaitState(map, 10, 10);
    int animal = GameCore.cellAtPixel(map.frontX(), map.frontY());
    assertEquals(165, GameCore.getCellItem(animal));
    int product = GameCore.itemTable[165][16];
    assertEquals(-1, GameCore.getTrend(product));
    GameCore.setCellState(animal, GameCore.itemTable[165][6]);
    press(Game.FIRE);
    Game.awaitState(map, 10, 5);
    assertEquals(0, GameCore.getCellState(animal));
    assertEquals(1, GameCore.getTrend(product));
  }

  private static void water() throws Exception {
    holdUntil(Game.LEFT, () -> GameCore.playerX == 96);
    press(Game.LEFT);
    int field = GameCore.cellAtPixel(80, 48);
    assertEquals(crop, GameCore.getCellItem(field));
    press(Game.FIRE);
    Game.awaitState(map, 10, 5);
    assertTrue(GameCore.isCellFlagged(field));
  }

  /** Sets the frame counter near the end of the day, then of the evening; returns the next morning's home at idle. */
  private static GameScene endDay() throws Exception {
    GameCore.phaseTimer = 1795;
    for (long end = System.currentTimeMillis() + 5000; GameCore.stage[0] == 0 && System.currentTimeMillis() < end; ) {
      Thread.sleep(20);
    }
    assertEquals(1, GameCore.stage[0]);
    GameCore.phaseTimer = 595;
    final GameScene home = Game.await(GameScene.class, 10);
    fireUntil(() -> home.state == 41 && Input.isFinished(), 60);
    return home;
  }

  /** Waits for the screen transition to end. */
  private static void ready() throws Exception {
    for (long end = System.currentTimeMillis() + 5000; !Input.isFinished() && System.currentTimeMillis() < end; ) {
      Thread.sleep(20);
    }
  }

  /** Waits for the transition, then presses the key. */
  private static void press(int key) throws Exception {
    ready();
    Game.press(key);
  }

  /** Presses FIRE until the condition holds, at most the given number of times. */
  private static void fireUntil(BooleanSupplier done, int times) throws Exception {
    for (int i = 0; i < times && !done.getAsBoolean(); i++) {
      press(Game.FIRE);
    }
    assertTrue("not reached", done.getAsBoolean());
  }

  /** From home at idle: UP out of the door onto the map. */
  private static MapScreen out() throws Exception {
    press(Game.UP);
    MapScreen next = Game.await(MapScreen.class, 20);
    Game.awaitState(next, 10, 10);
    ready();
    return next;
  }

  private static void awaitOnGrid() throws Exception {
    Thread.sleep(150);
    for (long end = System.currentTimeMillis() + 2000; GameCore.playerX % 16 != 0 || GameCore.playerY % 16 != 0; Thread.sleep(20)) {
      assertTrue("still walking", System.currentTimeMillis() < end);
    }
    Thread.sleep(150);
  }

  /** Holds the key down until the condition holds (at most 8 seconds), then lets the step end. */
  private static void holdUntil(int key, BooleanSupplier done) throws Exception {
    ready();
    GameScreen canvas = (GameScreen) BaseScreen.canvas;
    canvas.keyPressed(key);
    for (long end = System.currentTimeMillis() + 8000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
      Thread.sleep(5);
    }
    canvas.keyReleased(key);
    awaitOnGrid();
    assertTrue("not reached", done.getAsBoolean());
  }

  /** Opens the map menu and runs the entry. */
  private static void menu(int entry) throws Exception {
    press(Game.LEFT_SOFT);
    Game.awaitState(map, 20, 5);
    while (map.cursor != entry) {
      press(map.cursor < entry ? Game.DOWN : Game.UP);
    }
    press(Game.FIRE);
  }

  /** In the open ItemSelectScreen of the category, moves from the remembered page and cell to list entry index and picks it. */
  private static void pick(int category, int index) throws Exception {
    ItemSelectScreen sel = Game.await(ItemSelectScreen.class, 5);
    Game.awaitState(sel, 40, 5);
    int page = remembered("listPage", category);
    int cell = remembered("cursorIndex", category);
    if (page != index / 15) {
      for (int r = 0; r <= cell / 5; r++) {
        press(Game.UP);
      }
      for (int p = page; p < index / 15; p++) {
        press(Game.RIGHT);
      }
      for (int p = page; p > index / 15; p--) {
        press(Game.LEFT);
      }
      press(Game.DOWN);
      cell = remembered("cursorIndex", category);
    }
    for (int c = cell % 5; c < index % 5; c++) {
      press(Game.RIGHT);
    }
    for (int c = cell % 5; c > index % 5; c--) {
      press(Game.LEFT);
    }
    for (int r = cell / 5; r < index % 15 / 5; r++) {
      press(Game.DOWN);
    }
    for (int r = cell / 5; r > index % 15 / 5; r--) {
      press(Game.UP);
    }
    press(Game.FIRE);
  }

  private static int remembered(String field, int category) throws Exception {
    java.lang.reflect.Field f = ItemSelectScreen.class.getDeclaredField(field);
    f.setAccessible(true);
    return ((int[]) f.get(null))[category];
  }

  private static <T extends GameCore> T running(Class<T> type) {
    try {
      return Game.task(type);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
