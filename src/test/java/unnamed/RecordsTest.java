package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * RecordScreen (issue 9): settings, file reset, save, memories, catalogue, in-game records and
 * mission records. One MIDlet runs for the whole class; the tests run in name order, each from
 * the title's main menu, and the later ones use the game the save test plays.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordsTest {

  @BeforeClass
  public static void startGame() throws Exception {
    Game.start();
  }

  /** Job 1: title 設定: help chapters and pages, sound off and on at once, saved on leaving. */
  @Test
  public void t1_settingsFromTitle() throws Exception {
    TitleScreen title = mainMenu();
    RecordScreen rs = open(title, 3, 10);
    Game.press(Game.FIRE); // help
    Game.ready(rs, 20);
    Game.press(Game.DOWN);
    Game.press(Game.DOWN);
    Game.press(Game.FIRE); // chapter 3: one page, 16
    Game.ready(rs, 21);
    assertEquals(16, Game.intField(rs, "levelNo"));
    Game.press(Game.RIGHT); // on into chapter 4
    assertEquals(17, Game.intField(rs, "levelNo"));
    assertEquals(3, Game.intField(rs, "chapterIndex"));
    Game.press(Game.LEFT);
    assertEquals(2, Game.intField(rs, "chapterIndex"));
    Game.press(Game.LEFT_SOFT);
    Game.ready(rs, 20);
    Game.press(Game.LEFT_SOFT);
    Game.moveTo(rs, 10, 1);
    assertTrue("sound starts on", rs.pressed && GameCore.musicOn);
    Game.press(Game.FIRE);
    assertFalse(rs.pressed || GameCore.musicOn);
    assertNull("the music stops at once", MediaPlayer.current);
    Game.press(Game.LEFT_SOFT); // leave: saveSystem
    Game.ready(title, 40);
    assertEquals("sound off saved", 0, stored()[1]);

    rs = open(title, 3, 10);
    Game.moveTo(rs, 10, 1);
    Game.press(Game.FIRE);
    assertTrue(rs.pressed && GameCore.musicOn);
    assertSame("the music starts at once", GameCore.midiTracks[0], MediaPlayer.current);
    Game.moveTo(rs, 10, 5);
    Game.press(Game.FIRE); // 返回
    Game.ready(title, 40);
    assertEquals("sound on saved", 3, stored()[1]);
    assertNull(Game.task(RecordScreen.class));
  }

  /** Job 3: home menu 設定 (param 11): the save row writes the game; save and back to the title. */
  @Test
  public void t2_saveFromHome() throws Exception {
    GameScene scene = home(true);
    assertEquals("nothing saved yet", 0, stored()[32]);
    Game.press(Game.FIRE); // hat wardrobe
    Game.ready(scene, 120);
    Game.press(Game.FIRE); // wear hat 0 (owned at village level 1)
    Game.ready(scene, 41);
    assertEquals(0, GameCore.stats[0][1]);
    Game.openHomeMenu(scene, 3);
    RecordScreen rs = Game.await(RecordScreen.class, 20);
    assertEquals(11, rs.cursorStep);
    Game.moveTo(rs, 10, 3);
    Game.press(Game.FIRE); // save
    Game.ready(rs, 16);
    assertEquals(GameCore.textTable[50], Game.field(rs, "message"));
    assertEquals("the game is written", 1, stored()[32]);
    Game.press(Game.FIRE);
    Game.moveTo(rs, 10, 1);
    Game.press(Game.FIRE); // sound off, written with the system block below
    GameCore.slotMoney[0] += 7; // as gold earned after the save
    Game.moveTo(rs, 10, 4);
    Game.press(Game.FIRE); // save and back to the title
    Game.await(TitleScreen.class, 20);
    assertNull(Game.task(GameScene.class));
    assertNull(Game.task(RecordScreen.class));
    byte[] save = stored();
    assertEquals("system block", 0, save[1]);
    assertEquals("game block", GameCore.slotMoney[0], (save[36] & 255) << 24 | (save[37] & 255) << 16 | (save[38] & 255) << 8 | save[39] & 255);
  }

  /** Job 6: map menu 回憶 (param 1): record rows for slot 0 and the harvest list, view-only. */
  @Test
  public void t3_inGameRecords() throws Exception {
    GameScene scene = home(false);
    assertEquals("the record keeps the hat as its item id", 255 + GameCore.stats[0][1], GameCore.slotStats[0][0] >> 16);
    Game.press(Game.UP);
    MapScreen map = Game.await(MapScreen.class, 20);
    Game.ready(map, 10);
    Game.press(Game.LEFT_SOFT);
    Game.moveTo(map, 20, 3);
    Game.press(Game.FIRE);
    RecordScreen rs = Game.await(RecordScreen.class, 20);
    assertEquals(1, rs.cursorStep);
    Game.ready(rs, 40);
    assertEquals(Arrays.asList(GameCore.textTable[20], GameCore.textTable[23], GameCore.textTable[22]), Arrays.asList(RecordScreen.menuLabels));
    Game.moveTo(rs, 40, 1);
    Game.press(Game.FIRE);
    ItemSelectScreen list = Game.await(ItemSelectScreen.class, 20);
    Game.ready(list, 40);
    assertEquals(3, list.cursorStep);
    Game.press(Game.LEFT_SOFT);
    Game.ready(rs, 40);
    assertNull(Game.task(ItemSelectScreen.class));
    Game.moveTo(rs, 40, 0);
    Game.press(Game.FIRE);
    Game.ready(rs, 50);
    assertEquals(0, RecordScreen.villageRecord);
    Game.press(Game.LEFT_SOFT);
    Game.ready(rs, 40);
    Game.press(Game.LEFT_SOFT);
    Game.ready(map, 10);
    assertNull(Game.task(RecordScreen.class));
    Game.press(Game.LEFT_SOFT);
    Game.moveTo(map, 20, 4);
    Game.press(Game.FIRE);
    rs = Game.await(RecordScreen.class, 20);
    Game.moveTo(rs, 10, 4);
    Game.press(Game.FIRE); // save and back to the title, which closes the map
    Game.await(TitleScreen.class, 20);
    assertNull(Game.task(MapScreen.class));
  }

  /** Job 4: title 回憶 (param 0): village records, LEFT/RIGHT, the map, the empty mission rows. */
  @Test
  public void t4_memories() throws Exception {
    // The previous village, as a second new game would move record 0 to record 1.
    GameCore.slotStats[1] = GameCore.slotStats[0].clone();
    TitleScreen title = mainMenu();
    RecordScreen rs = open(title, 2, 0);
    Game.ready(rs, 40);
    assertEquals(Arrays.asList(GameCore.textTable[20], GameCore.textTable[21], GameCore.textTable[22]), Arrays.asList(RecordScreen.menuLabels));
    Game.press(Game.FIRE);
    Game.ready(rs, 50);
    assertEquals(3, RecordScreen.availableMask & 7);
    assertEquals(0, RecordScreen.villageRecord);
    Game.press(Game.RIGHT);
    assertEquals(1, RecordScreen.villageRecord);
    Game.press(Game.RIGHT);
    assertEquals("record 2 is empty", 0, RecordScreen.villageRecord);
    Game.press(Game.LEFT);
    assertEquals(1, RecordScreen.villageRecord);
    Game.press(Game.RIGHT_SOFT); // 地圖
    Game.ready(rs, 120);
    Game.press(Game.LEFT_SOFT);
    Game.ready(rs, 50);
    Game.press(Game.LEFT_SOFT);
    Game.moveTo(rs, 40, 1); // mission results: none
    Game.press(Game.FIRE);
    Game.ready(rs, 130);
    assertEquals(GameCore.textTable[196], RecordScreen.dialogText);
    Game.press(Game.LEFT_SOFT);
    Game.ready(rs, 40);
    Game.press(Game.LEFT_SOFT);
    Game.ready(title, 40);
  }

  /** Job 5: title 回憶 catalogue: worlds, grid, "?" cells, detail of a seen item, the book of cats. */
  @Test
  public void t5_catalogue() throws Exception {
    // As a harvest of crop 5 and a talk with neighbour cat 7 on the map would.
    GameCore.itemStates[0][5][0] = 1;
    GameCore.bookMask |= 1L << 7;
    TitleScreen title = mainMenu();
    RecordScreen rs = open(title, 2, 0);
    Game.moveTo(rs, 40, 2);
    Game.press(Game.FIRE);
    Game.ready(rs, 80);
    assertEquals(0, RecordScreen.worldIndex);
    Game.press(Game.FIRE);
    Game.ready(rs, 90);
    assertEquals(7, RecordScreen.stageCount);
    Game.press(Game.FIRE); // item 0, unseen: stays on the grid
    assertEquals(90, rs.state);
    Game.press(Game.DOWN); // cell 5 of page 0: item 5
    Game.press(Game.FIRE);
    Game.ready(rs, 100);
    assertEquals(5, RecordScreen.levelCode);
    Game.press(Game.RIGHT); // the only seen crop: stays
    assertEquals(5, RecordScreen.levelCode);
    Game.press(Game.LEFT_SOFT);
    Game.ready(rs, 90);
    assertEquals(5, RecordScreen.cellCursor);
    Game.press(Game.LEFT_SOFT);
    Game.ready(rs, 80);
    Game.press(Game.UP); // wraps to world 5, the friends
    assertEquals(5, RecordScreen.worldIndex);
    Game.press(Game.FIRE);
    Game.ready(rs, 110);
    assertEquals(7, RecordScreen.itemIndex);
    Game.press(Game.LEFT_SOFT);
    Game.ready(rs, 80);
    Game.press(Game.LEFT_SOFT);
    Game.ready(rs, 40);
    Game.press(Game.LEFT_SOFT);
    Game.ready(title, 40);
  }

  /**
   * Job 7 (params 2-6) and the slot-1 objective of job 6. Mission mode is behind the purchase, so
   * the test moves the title to its level-record step (63) itself, as the level menu's 記錄 would;
   * from the level menu on, the keys are the player's. The game stays unpaid.
   */
  @Test
  public void t6_missionRecord() throws Exception {
    TitleScreen title = mainMenu();
    assertFalse(GameCore.GAME_RELEASE_MODE);
    title.cursor = 0;
    title.state = 63;
    RecordScreen rs = Game.await(RecordScreen.class, 20);
    assertEquals(2, rs.cursorStep);
    Game.ready(rs, 130);
    assertEquals("no record of level 0", GameCore.textTable[196], RecordScreen.dialogText);
    Game.press(Game.LEFT_SOFT);
    Game.ready(title, 60);
    assertNull(Game.task(RecordScreen.class));

    GameCore.saveSlotStats(3); // as clearing level 0 would
    Game.press(Game.RIGHT_SOFT); // 記錄
    rs = Game.await(RecordScreen.class, 20);
    Game.ready(rs, 70);
    assertEquals(0, RecordScreen.missionRecord);
    Game.press(Game.RIGHT);
    assertEquals("one level's record only", 0, RecordScreen.missionRecord);
    Game.press(Game.LEFT_SOFT);
    Game.ready(title, 60);

    // The map menu's param 1 in slot 1 (level 2): the objective row.
    GameCore.currentSlot = 1;
    GameCore.levelIndex = 2;
    try {
      title.cursor = -1;
      Game.press(Game.RIGHT_SOFT);
      rs = Game.await(RecordScreen.class, 20);
      Game.ready(rs, 40);
      assertEquals(GameCore.textTable[221], RecordScreen.menuLabels[0]);
      Game.press(Game.FIRE);
      Game.ready(rs, 130);
      assertEquals(GameCore.textTable[224], RecordScreen.dialogText);
      Game.press(Game.LEFT_SOFT);
      Game.ready(rs, 40);
      Game.press(Game.LEFT_SOFT);
      Game.ready(title, 60);
    } finally {
      GameCore.currentSlot = 0;
    }
    Game.press(Game.LEFT_SOFT);
    Game.ready(title, 50);
    Game.press(Game.LEFT_SOFT);
    Game.ready(title, 40);
  }

  /** Job 2: title 設定 file reset: "no" at either question keeps the save; "yes" twice resets and writes it. */
  @Test
  public void t7_fileReset() throws Exception {
    assertTrue(GameCore.slotUsed[0]);
    byte[] before = stored();
    TitleScreen title = mainMenu();
    RecordScreen rs = open(title, 3, 10);
    Game.moveTo(rs, 10, 3);
    Game.press(Game.FIRE);
    assertEquals(13, rs.state);
    assertEquals(GameCore.textTable[47], Game.field(rs, "message"));
    Game.press(Game.FIRE); // no
    assertEquals(10, rs.state);
    Game.press(Game.FIRE);
    Game.press(Game.DOWN);
    Game.press(Game.FIRE); // yes
    assertEquals(14, rs.state);
    assertEquals(GameCore.textTable[48], Game.field(rs, "message"));
    Game.press(Game.FIRE); // no
    assertEquals(10, rs.state);
    assertTrue(GameCore.slotUsed[0]);
    assertTrue("the save is as it was", Arrays.equals(before, stored()));
    Game.press(Game.FIRE);
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.press(Game.DOWN);
    Game.press(Game.FIRE); // yes, yes
    Game.ready(rs, 16);
    assertEquals(GameCore.textTable[49], Game.field(rs, "message"));
    assertFalse(GameCore.slotUsed[0]);
    assertEquals(-1, GameCore.slotStats[0][0]);
    assertEquals("the reset save is written", 0, stored()[32]);
    Game.press(Game.FIRE);
    Game.ready(rs, 10);
    Game.press(Game.LEFT_SOFT);
    Game.ready(title, 40);
  }

  // ---- helpers -----------------------------------------------------------------------------

  /** The title's main menu, from wherever the title is (intro, prompt or menu). */
  private static TitleScreen mainMenu() throws Exception {
    TitleScreen title = Game.await(TitleScreen.class, 60);
    for (long end = System.currentTimeMillis() + 60000; !(title.state == 40 && Input.isFinished()); Thread.sleep(50)) {
      assertTrue("title main menu, state " + title.state, System.currentTimeMillis() < end);
      if (Input.isFinished() && (title.state == 30 || title.state == 32)) {
        Game.press(Game.FIRE);
      }
    }
    return title;
  }

  /** Main-menu row 2 or 3: RecordScreen with param 0 or 10. */
  private static RecordScreen open(TitleScreen title, int row, int param) throws Exception {
    Game.moveTo(title, 40, row);
    Game.press(Game.FIRE);
    RecordScreen rs = Game.await(RecordScreen.class, 20);
    assertEquals(param, rs.cursorStep);
    Game.ready(rs, param == 0 ? 40 : 10);
    return rs;
  }

  /** Free mode from the main menu, new game or continue, up to the idle home. */
  private static GameScene home(boolean newGame) throws Exception {
    TitleScreen title = mainMenu();
    Game.moveTo(title, 40, 0);
    Game.press(Game.FIRE);
    Game.moveTo(title, 50, newGame ? 0 : 1);
    Game.press(Game.FIRE);
    GameScene scene = Game.await(GameScene.class, 20);
    for (long end = System.currentTimeMillis() + 60000; !(scene.state == 41 && Input.isFinished()); Thread.sleep(50)) {
      assertTrue("home, state " + scene.state, System.currentTimeMillis() < end);
      if (Input.isFinished() && Arrays.asList(10, 13, 14, 15, 16, 23).contains(scene.state)) {
        Game.press(Game.FIRE);
      }
    }
    return scene;
  }

  /** The stored save record: system block at 0, game block from 32. */
  private static byte[] stored() throws Exception {
    RecordStore save = RecordStore.openRecordStore("save", false);
    try {
      return save.getRecord(1);
    } finally {
      save.closeRecordStore();
    }
  }
}
