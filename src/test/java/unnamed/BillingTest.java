package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The trial limit (GameScene 888) and the purchase (889). Both tests share one MIDlet run (one
 * JVM per class), so they run in name order: the unpaid path first, which ends at the title, then
 * the paid state, which the test code sets itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest {

  @BeforeClass
  public static void start() throws Exception {
    Game.start();
  }

  /**
   * Day 9 while unpaid: the offer, FIRE, the billing dialogs (answered with their 確定 command) and
   * the unpaid end: "扣款失敗", the save reset and written, the title. days[0] is set to 9 by the
   * test at home, before walking out and back in, instead of playing nine days.
   */
  @Test
  public void a_offerOnDay9EndsUnpaidAtTheTitle() throws Exception {
    assertTrue(GameScene.unpaid);
    TitleScreen title = Game.await(TitleScreen.class, 30);
    Game.awaitState(title, 32, 30);
    Game.press(Game.FIRE);
    menu(title, 40);
    Game.press(Game.FIRE);
    menu(title, 50);
    Game.press(Game.FIRE);
    GameScene scene = home(0);

    GameCore.days[0] = 9;
    scene = outAndBackIn();
    Game.awaitState(scene, 888, 10);
    // The transition's cover is not drawn over the offer.
    assertTrue(Input.paused);
    Game.press(Game.FIRE);

    List<String> texts = new ArrayList<String>();
    while (texts.size() < 5 && !texts.contains("扣款失敗 ")) {
      texts.add(answer(20));
    }
    assertEquals(3, texts.size());
    // No sns data: BillingController's own failure messages, then GameScene's.
    assertTrue(texts.get(0), texts.get(0).startsWith("init-->"));
    assertTrue(texts.get(1), texts.get(1).indexOf("SNS") >= 0);
    assertEquals("扣款失敗 ", texts.get(2));

    assertNotNull(Game.await(TitleScreen.class, 10));
    // The offer is answered: the transitions are drawn again.
    assertFalse(Input.paused);
    assertNull(Game.task(GameScene.class));
    assertNull(Game.task(MapScreen.class));
    assertTrue(GameScene.unpaid);
    assertFalse(GameCore.GAME_RELEASE_MODE);
    assertFalse(GameCore.slotUsed[0]);
    RecordStore store = RecordStore.openRecordStore("save", false);
    byte[] save = store.getRecord(1);
    store.closeRecordStore();
    // Slot 0's block at offset 32: not in use, and its day counter 9, which only the save after
    // the failed charge has written.
    assertEquals(0, save[32]);
    assertEquals(9, (save[33] << 8) | (save[34] & 255));
  }

  /**
   * The paid state, set by this test's code as the successful charge would: mission mode opens
   * from the main menu, and a home day starting on day 9 passes the trial check.
   */
  @Test
  public void b_paidOpensMissionModeAndPassesDay9() throws Exception {
    GameScene.unpaid = false;
    GameCore.GAME_RELEASE_MODE = true;
    TitleScreen title = Game.await(TitleScreen.class, 30);
    Game.awaitState(title, 32, 30);
    Game.press(Game.FIRE);
    menu(title, 40);
    Game.press(Game.DOWN);
    assertEquals(1, title.cursor);
    Game.press(Game.FIRE);
    menu(title, 50);
    assertEquals(1, GameCore.currentSlot);
    Game.press(Game.FIRE);
    menu(title, 60);
    Game.press(Game.FIRE);
    home(1);

    GameCore.days[1] = 9;
    GameScene scene = outAndBackIn();
    for (long end = System.currentTimeMillis() + 10000; scene.state < 20; Thread.sleep(5)) {
      assertTrue("state " + scene.state, scene.state != 888 && System.currentTimeMillis() < end);
    }
  }

  /** Waits for the title step and the end of its transition. */
  private static void menu(TitleScreen title, int step) throws Exception {
    Game.awaitState(title, step, 10);
    settle();
  }

  private static void settle() throws Exception {
    for (long end = System.currentTimeMillis() + 10000; !Input.isFinished(); Thread.sleep(20)) {
      assertTrue("transition", System.currentTimeMillis() < end);
    }
    Thread.sleep(150);
  }

  /** Presses FIRE through the new game's pages until the cat idles at home. */
  private static GameScene home(int slot) throws Exception {
    GameScene scene = Game.await(GameScene.class, 10);
    for (int i = 0; i < 80 && scene.state != 41; i++) {
      Game.press(Game.FIRE);
    }
    Game.awaitState(scene, 41, 10);
    assertEquals(slot, GameCore.currentSlot);
    settle();
    return scene;
  }

  /** UP walks out to the map; UP again goes back through the door: a new home scene. */
  private static GameScene outAndBackIn() throws Exception {
    Game.press(Game.UP);
    MapScreen map = Game.await(MapScreen.class, 10);
    Game.awaitState(map, 10, 10);
    settle();
    for (int i = 0; i < 10 && Game.task(GameScene.class) == null; i++) {
      Game.press(Game.UP);
    }
    return Game.await(GameScene.class, 10);
  }

  /**
   * Waits for a Form with a command on the display and presses its first command, as MicroEmulator
   * does for a soft key (the listener's commandAction), until the form is gone. Returns its text.
   */
  private static String answer(int seconds) throws Exception {
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
    commands.setAccessible(true);
    listener.setAccessible(true);
    long end = System.currentTimeMillis() + seconds * 1000L;
    Displayable d;
    while (!((d = BaseScreen.display.getCurrent()) instanceof Form) || ((Vector) commands.invoke(d)).isEmpty()) {
      assertTrue("no dialog", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
    Form form = (Form) d;
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < form.size(); i++) {
      Item item = form.get(i);
      text.append(item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel());
    }
    Command command = (Command) ((Vector) commands.invoke(form)).elementAt(0);
    // The dialog clears its done flag just after it shows, so a press is repeated until it ends.
    while (BaseScreen.display.getCurrent() == form) {
      assertTrue("dialog not closed", System.currentTimeMillis() < end);
      Thread.sleep(300);
      ((CommandListener) listener.invoke(form)).commandAction(command, form);
    }
    return text.toString();
  }
}
