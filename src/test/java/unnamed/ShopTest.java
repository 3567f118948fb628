package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shop (PuzzleMenuScreen), reached as a player does: title, free game, a new slot, accept the
 * cat, then home menu entry 4. The tests share one game and run in name order; job 1 must come
 * first because the intro shows only on the slot's first visit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
  private static GameScene home;

  @BeforeClass
  public static void startFreeGame() throws Exception {
    Game.start();
    Game.await(TitleScreen.class, 30);
    for (int i = 0; i < 40 && Game.task(GameScene.class) == null; i++) {
      Game.press(Game.FIRE);
    }
    home = Game.await(GameScene.class, 10);
    // Opening texts, the cat's question (cursor 0 accepts), the day's story, then home (41).
    for (int i = 0; i < 80 && home.state != 41; i++) {
      Game.press(Game.FIRE);
    }
    Game.awaitState(home, 41, 5);
  }

  /** Opens home menu entry 4 (the menu moves with LEFT/RIGHT) and returns the shop. */
  private static PuzzleMenuScreen openShop() throws Exception {
    Game.awaitState(home, 41, 10);
    Game.awaitInput();
    if (!(Boolean) Game.field(home, "inMenu")) {
      Game.press(Game.LEFT_SOFT);
    }
    for (int i = 0; i < 12 && home.cursor != 4; i++) {
      Game.press(Game.RIGHT);
    }
    Game.press(Game.FIRE);
    return Game.await(PuzzleMenuScreen.class, 10);
  }

  /** The shop at its menu (state 20), opened from home if it is not open. */
  private static PuzzleMenuScreen shopMenu() throws Exception {
    PuzzleMenuScreen shop = Game.task(PuzzleMenuScreen.class);
    if (shop == null) {
      shop = openShop();
    }
    Game.awaitState(shop, 20, 10);
    Game.awaitInput();
    return shop;
  }

  /** Moves the shop menu's cursor (買 0, 賣 1, 出去 2) with UP. */
  private static void choose(PuzzleMenuScreen shop, int row) throws Exception {
    for (int i = 0; i < 6 && shop.cursor != row; i++) {
      Game.press(Game.UP);
    }
  }

  @Test
  public void job1EnterShowsIntroOnceAndLeaveReturnsHome() throws Exception {
    PuzzleMenuScreen shop = openShop();
    Game.awaitState(shop, 15, 10);
    Game.awaitInput();
    for (int text = 132; text <= 134; text++) {
      assertEquals(text, shop.selection);
      Game.press(Game.FIRE);
    }
    Game.awaitState(shop, 20, 5);
    assertTrue((GameCore.stats[0][14] & 1) != 0);

    // Left soft 出門: the leaving message, then home again (GameScene 140 → 41).
    Game.press(Game.LEFT_SOFT);
    assertEquals(142, Game.intField(shop, "messageId"));
    for (long end = System.currentTimeMillis() + 10000; Game.task(PuzzleMenuScreen.class) != null; Thread.sleep(50)) {
      assertTrue("shop did not close", System.currentTimeMillis() < end);
    }
    Game.awaitState(home, 41, 10);

    // The second visit goes straight to the menu.
    shop = openShop();
    for (long end = System.currentTimeMillis() + 10000; shop.state != 20; Thread.sleep(10)) {
      assertTrue(shop.state != 15 && System.currentTimeMillis() < end);
    }
  }

  @Test
  public void job2BuyPaysAddsStockAndStopsWithoutGold() throws Exception {
    PuzzleMenuScreen shop = shopMenu();
    choose(shop, 0);
    Game.press(Game.FIRE); // 買
    Game.awaitState(shop, 25, 5);
    Game.press(Game.FIRE); // crops
    Game.awaitState(shop, 31, 5);

    Game.press(Game.FIRE);
    Game.awaitState(shop, 40, 5);
    int item = Game.intField(shop, "selectedItem");
    int price = GameCore.itemTable[item][4];
    int stock = GameCore.itemStates[0][item][3] < 0 ? 0 : GameCore.itemStates[0][item][3];
    int money = GameCore.slotMoney[0];
    assertTrue(GameCore.itemTable[item][0] == 0 || GameCore.itemTable[item][0] == 1);
    Game.press(Game.RIGHT);
    Game.press(Game.RIGHT);
    Game.press(Game.FIRE);
    assertEquals(141, Game.intField(shop, "messageId"));
    assertEquals(money - 3 * price, GameCore.slotMoney[0]);
    assertEquals(stock + 3, GameCore.itemStates[0][item][3]);
    Game.awaitState(shop, 31, 5);

    // Next page, first cell: LEFT from 1 wraps to the most that gold and stock room allow.
    Game.press(Game.UP);
    Game.press(Game.RIGHT);
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.awaitState(shop, 40, 5);
    int other = Game.intField(shop, "selectedItem");
    assertTrue(other != item);
    money = GameCore.slotMoney[0];
    price = GameCore.itemTable[other][4];
    stock = GameCore.itemStates[0][other][3] < 0 ? 0 : GameCore.itemStates[0][other][3];
    int most = Math.min(money / price, 100 - stock);
    Game.press(Game.LEFT);
    Game.press(Game.FIRE);
    assertEquals(money - most * price, GameCore.slotMoney[0]);
    assertEquals(stock + most, GameCore.itemStates[0][other][3]);
    Game.awaitState(shop, 31, 5);

    // Too little gold: FIRE opens no quantity box and takes nothing.
    assertTrue(GameCore.slotMoney[0] < price);
    money = GameCore.slotMoney[0];
    Game.press(Game.FIRE);
    assertEquals(31, shop.state);
    assertEquals(money, GameCore.slotMoney[0]);

    Game.press(Game.LEFT_SOFT);
    Game.press(Game.LEFT_SOFT);
    Game.awaitState(shop, 20, 5);
  }

  /**
   * A starter item (STARTER_ITEMS) with no rank or item condition is listed, and is ready once
   * missions are cleared: starter item p needs subLevel > p. The placeholder data gives every item
   * rank 1, so the rank is lifted here for the first starter item.
   */
  @Test
  public void job2bStarterItemIsReadyAfterAClearedMission() throws Exception {
    int item = GameConstants.STARTER_ITEMS[0];
    short rank = GameCore.itemTable[item][18];
    GameCore.itemTable[item][18] = 0;
    try {
      assertEquals(-1, starterFlag(item, 0));
      assertEquals(GameCore.itemTable[item][0], starterFlag(item, 1));
    } finally {
      GameCore.itemTable[item][18] = rank;
      GameCore.subLevel = 0;
    }
  }

  /** Opens the buy list of the item's category with that subLevel and returns the item's flag. */
  private static int starterFlag(int item, int subLevel) throws Exception {
    GameCore.subLevel = subLevel;
    PuzzleMenuScreen shop = shopMenu();
    choose(shop, 0);
    Game.press(Game.FIRE);
    Game.awaitState(shop, 25, 5);
    int kind = GameCore.itemTable[item][0];
    int category = kind <= 1 ? 0 : kind == 2 ? 1 : 2;
    for (int i = 0; i < 8 && shop.cursor != category; i++) {
      Game.press(Game.DOWN);
    }
    Game.press(Game.FIRE);
    Game.awaitState(shop, 31, 5);
    short[] ids = (short[]) Game.field(shop, "listIds");
    byte[] flags = (byte[]) Game.field(shop, "listFlags");
    int flag = -2;
    for (int i = 0; i < shop.selection; i++) {
      if (ids[i] == item) {
        flag = flags[i];
      }
    }
    Game.press(Game.LEFT_SOFT);
    Game.press(Game.LEFT_SOFT);
    Game.awaitState(shop, 20, 5);
    return flag;
  }

  @Test
  public void job3SellTakesHarvestGivesGoldCountsAndExp() throws Exception {
    // The harvest comes from the map; here the stock of the first sellable good is seeded by hand.
    int item = 0;
    while (GameCore.itemTable[item][0] != 0 && GameCore.itemTable[item][0] != 1 && GameCore.itemTable[item][0] != 4) {
      item++;
    }
    GameCore.itemStates[0][item][0] = 2;
    GameCore.itemStates[0][item][1] = 3;
    GameCore.itemStates[0][item][2] = 1;
    int other = item + 1; // listed next, nothing harvested
    while (GameCore.itemTable[other][0] != 0 && GameCore.itemTable[other][0] != 1 && GameCore.itemTable[other][0] != 4) {
      other++;
    }
    PuzzleMenuScreen shop = shopMenu();
    int money = GameCore.slotMoney[0];
    int sold = GameCore.itemCounts[0][item];
    int exp = GameCore.exp[0];

    choose(shop, 1);
    Game.press(Game.FIRE); // 賣
    Game.awaitState(shop, 51, 5);
    if (GameCore.getTrend(other) <= 0) {
      Game.press(Game.RIGHT);
      Game.press(Game.FIRE);
      assertEquals(51, shop.state);
      Game.press(Game.LEFT);
    }
    Game.press(Game.FIRE);
    Game.awaitState(shop, 60, 5);
    assertEquals(item, Game.intField(shop, "selectedItem"));
    Game.press(Game.RIGHT); // top row: quality 2, 1 of 1
    Game.press(Game.DOWN);
    Game.press(Game.RIGHT); // quality 1, 2 of 3
    Game.press(Game.RIGHT);
    Game.press(Game.FIRE);

    int price = GameCore.itemTable[item][4];
    assertEquals(141, Game.intField(shop, "messageId"));
    assertEquals(money + price * 150 / 100 / 2 + 2 * price * 100 / 100 / 2, GameCore.slotMoney[0]);
    assertEquals(2, GameCore.itemStates[0][item][0]);
    assertEquals(1, GameCore.itemStates[0][item][1]);
    assertEquals(0, GameCore.itemStates[0][item][2]);
    assertEquals(sold + 3, GameCore.itemCounts[0][item]);
    assertEquals(exp + 3 * GameCore.itemTable[item][5], GameCore.exp[0]);
    Game.awaitState(shop, 51, 5);
    Game.press(Game.LEFT_SOFT);
    Game.awaitState(shop, 20, 5);
  }

  @Test
  public void job4LandByHandAndByRouletteIsPlacedOnTheWorldMap() throws Exception {
    // Land costs far more than the starting gold; the gold is seeded by hand.
    GameCore.slotMoney[0] = 100000;
    PuzzleMenuScreen shop = shopMenu();
    choose(shop, 0);
    Game.press(Game.FIRE); // 買
    Game.awaitState(shop, 25, 5);
    Game.press(Game.UP); // wraps to the fourth entry, 土地
    Game.press(Game.FIRE);
    Game.awaitState(shop, 27, 5);
    Game.press(Game.FIRE); // by hand
    Game.awaitState(shop, 28, 5);
    // The start map has two cells with left and right exits in row 2: no strip of 3 fits, so DOWN
    // skips size 3 and wraps to size 1.
    Game.press(Game.DOWN);
    Game.press(Game.DOWN);
    assertEquals(0, shop.cursor);
    Game.press(Game.DOWN);
    Game.press(Game.FIRE); // size 2
    Game.awaitState(shop, 70, 5);

    Game.press(Game.FIRE); // tile 1 (left and right exits)
    Game.press(Game.RIGHT);
    Game.press(Game.FIRE); // tile 2 has no left exit: refused
    assertEquals(1, Game.intField(shop, "pickedCount"));
    Game.press(Game.LEFT_SOFT); // undo
    assertEquals(0, Game.intField(shop, "pickedCount"));
    Game.press(Game.LEFT);
    Game.press(Game.FIRE);
    Game.press(Game.FIRE);
    Game.awaitState(shop, 90, 5);
    int cost = (GameConstants.TILE_PRICES[0] * 2) * 9 * 15 / 100;
    assertEquals(cost, Game.intField(shop, "totalCost"));

    // The outline starts on the player's cell, which is taken: FIRE does nothing there.
    int money = GameCore.slotMoney[0];
    Game.press(Game.FIRE);
    assertEquals(90, shop.state);
    for (int i = 0; i < 8 && Game.intField(shop, "cursorCol") != 4; i++) {
      Game.press(Game.RIGHT);
    }
    assertEquals(2, Game.intField(shop, "cursorRow"));
    Game.press(Game.FIRE);
    assertEquals(money - cost, GameCore.slotMoney[0]);
    assertEquals((byte) (1 + (2 << 6)), GameCore.cellBytes[0][4 + 2 * 6]);
    assertEquals((byte) (1 + (1 << 4) + (2 << 6)), GameCore.cellBytes[0][5 + 2 * 6]);
    assertTrue(GameCore.mapCells[0][4 * 180 + 2 * 180 * 6] != 0);
    Game.awaitState(shop, 27, 10);
    Game.awaitInput();

    // Roulette, one tile: it costs the base price (by hand it would be 1.5 times that).
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.awaitState(shop, 28, 5);
    Game.press(Game.FIRE);
    for (long end = System.currentTimeMillis() + 10000; Game.intField(shop, "pickedCount") < 1; Thread.sleep(50)) {
      assertTrue("roulette did not stop", System.currentTimeMillis() < end);
    }
    int tile = ((int[]) Game.field(shop, "picked"))[0];
    Thread.sleep(200);
    assertEquals(GameConstants.TILE_PRICES[tile - 1], Game.intField(shop, "totalCost"));
    Game.press(Game.FIRE);
    Game.awaitState(shop, 90, 5);
    int target = -1;
    for (int cell = 35; cell >= 0; cell--) {
      if (GameCore.hasAdjacentPath(cell % 6, cell / 6, tile)) {
        target = cell;
      }
    }
    assertTrue("the roulette tile fits nowhere", target >= 0);
    for (int i = 0; i < 8 && Game.intField(shop, "cursorCol") != target % 6; i++) {
      Game.press(Game.RIGHT);
    }
    for (int i = 0; i < 8 && Game.intField(shop, "cursorRow") != target / 6; i++) {
      Game.press(Game.DOWN);
    }
    money = GameCore.slotMoney[0];
    Game.press(Game.FIRE);
    assertEquals(money - GameConstants.TILE_PRICES[tile - 1], GameCore.slotMoney[0]);
    assertEquals((byte) (tile + (1 << 6)), GameCore.cellBytes[0][target]);
    Game.awaitState(shop, 27, 10);
    Game.awaitInput();
    Game.press(Game.LEFT_SOFT);
    Game.press(Game.LEFT_SOFT);
    Game.awaitState(shop, 20, 5);
  }
}
