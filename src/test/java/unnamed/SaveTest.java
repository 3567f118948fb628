package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Saving, continuing after a restart, first start, music and the sound setting. A test that needs
 * record stores on disk runs the MIDlet in a child JVM (this class's main) with MicroEmulator's
 * file record stores (--rms file) under a temporary user.home; two children on one home are a
 * restart.
 */
public class SaveTest {

  /** Job 1: new game, save from the home settings, quit; a second start continues the same game. */
  @Test
  public void continueAfterRestart() throws Exception {
    File home = Files.createTempDirectory("savetest").toFile();
    try {
      String saved = line(child(home, "newGameSaveQuit"), "GAME ");
      String loaded = line(child(home, "continueGame"), "GAME ");
      assertEquals(saved, loaded);
    } finally {
      delete(home);
    }
  }

  /** Job 2: with no record stores, loading writes a fresh save and the slot menu offers only a new game. */
  @Test
  public void firstStartWritesFreshSave() throws Exception {
    File home = Files.createTempDirectory("savetest").toFile();
    try {
      child(home, "firstStart");
      File stores = new File(home, ".microemulator/suite-null");
      assertTrue(new File(stores, "save.rs").isFile());
      assertTrue(new File(stores, "jms.rs").isFile());
    } finally {
      delete(home);
    }
  }

  /** Job 3: title, home and shop play tracks 0, 1 and 6; a pause (hide) stops the track and showing resumes it. */
  @Test
  public void screensPlayTheirTracks() throws Exception {
    Game.start();
    assertPlaying(0, titlePrompt());
    GameScene scene = newGameAtHome(slotMenu());
    assertPlaying(1, scene);
    ((GameScreen) BaseScreen.canvas).hideNotify();
    Game.awaitTrue("music stops on pause", () -> MediaPlayer.current == null);
    ((GameScreen) BaseScreen.canvas).showNotify();
    assertPlaying(1, scene);
    Game.openHomeMenu(scene, 4);
    PuzzleMenuScreen shop = Game.await(PuzzleMenuScreen.class, 20);
    assertPlaying(6, shop);
  }

  /** Job 4: sound off in the title settings stops the music, is saved, and stays off after a restart. */
  @Test
  public void soundOffIsSavedAndKeptAfterRestart() throws Exception {
    File home = Files.createTempDirectory("savetest").toFile();
    try {
      child(home, "soundOff");
      child(home, "soundStaysOff");
    } finally {
      delete(home);
    }
  }

  // ---- the children ----------------------------------------------------------------------

  /** Entry of a child JVM: starts the MIDlet on file record stores and runs the named scenario. */
  public static void main(String[] args) {
    int rc = 1;
    try {
      Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "-d",
          "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "unnamed.Joymaster"});
      if (args[0].equals("newGameSaveQuit")) {
        GameScene scene = newGameAtHome(slotMenu());
        Game.openHomeMenu(scene, 3);
        RecordScreen settings = Game.await(RecordScreen.class, 20);
        Game.moveTo(settings, 10, 3);
        Game.press(Game.FIRE); // save row
        Game.awaitState(settings, 16, 10);
        System.out.println("GAME " + game());
        Game.press(Game.FIRE); // closes the "saved" box
        Game.moveTo(settings, 10, 4);
        Game.press(Game.FIRE); // save and back to the title
        quit(titlePrompt());
      } else if (args[0].equals("continueGame")) {
        TitleScreen title = slotMenu();
        assertTrue(GameCore.slotUsed[0]);
        assertEquals("the slot menu opens on continue", 1, title.cursor);
        Game.press(Game.FIRE);
        GameScene scene = Game.await(GameScene.class, 20);
        assertEquals(2, scene.cursorStep);
        Game.awaitState(scene, 41, 30);
        System.out.println("GAME " + game());
      } else if (args[0].equals("firstStart")) {
        TitleScreen title = slotMenu();
        RecordStore save = RecordStore.openRecordStore("save", false);
        byte[] record = save.getRecord(1);
        save.closeRecordStore();
        assertEquals(65536, record.length);
        assertEquals("system block marked valid", 1, record[0]);
        assertFalse(GameCore.slotUsed[0]);
        Game.press(Game.DOWN);
        Game.press(Game.UP);
        assertEquals("only the new-game row", 0, title.cursor);
      } else if (args[0].equals("soundOff")) {
        TitleScreen title = titlePrompt();
        assertPlaying(0, title);
        Game.press(Game.FIRE);
        Game.moveTo(title, 40, 3);
        Game.press(Game.FIRE); // settings
        RecordScreen settings = Game.await(RecordScreen.class, 20);
        Game.moveTo(settings, 10, 1);
        assertTrue("sound shows on", settings.pressed);
        Game.press(Game.FIRE);
        assertFalse(settings.pressed);
        assertFalse(GameCore.musicOn);
        assertNull("the music stops", MediaPlayer.current);
        Game.press(Game.LEFT_SOFT); // leave settings, which saves the system block
        Game.ready(title, 40);
        assertNull("the menu stays silent", MediaPlayer.current);
      } else if (args[0].equals("soundStaysOff")) {
        TitleScreen title = titlePrompt();
        assertEquals(0, GameCore.saveVersionA);
        assertFalse("the saved setting is applied", GameCore.musicOn);
        assertNull("the title is silent", MediaPlayer.current);
        Game.press(Game.FIRE);
        Game.moveTo(title, 40, 3);
        Game.press(Game.FIRE);
        RecordScreen settings = Game.await(RecordScreen.class, 20);
        Game.ready(settings, 10);
        assertFalse("sound shows off", settings.pressed);
      }
      rc = 0;
    } catch (Throwable e) {
      e.printStackTrace(System.out);
    }
    System.out.println("CHILD END " + rc);
    System.out.flush();
    Runtime.getRuntime().halt(rc);
  }

  // ---- helpers -----------------------------------------------------------------------------

  /** The track is the current one and its player (when the emulator made one) is started. */
  private static void assertPlaying(int track, GameCore screen) throws Exception {
    Game.awaitTrue(screen.getClass().getSimpleName() + " plays track " + track,
        () -> GameCore.getCurrentMidi() == track && MediaPlayer.current == GameCore.midiTracks[track]);
    Player player = MediaPlayer.current.player;
    assertTrue(player == null || player.getState() == Player.STARTED);
  }

  /** Loading to the title prompt; a digit key skips the intro scroll. */
  private static TitleScreen titlePrompt() throws Exception {
    TitleScreen title = Game.await(TitleScreen.class, 40);
    Game.awaitTrue("title intro", () -> title.state >= 30 && Input.isFinished());
    if (title.state == 30) {
      Game.press(48);
    }
    Game.awaitState(title, 32, 20);
    return title;
  }

  /** Title prompt, main menu, free mode: the slot menu. */
  private static TitleScreen slotMenu() throws Exception {
    TitleScreen title = titlePrompt();
    Game.press(Game.FIRE);
    Game.ready(title, 40);
    Game.press(Game.FIRE);
    Game.ready(title, 50);
    return title;
  }

  /** New game from the slot menu: opening pages, the cat is kept, the first day's pages, home. */
  private static GameScene newGameAtHome(TitleScreen title) throws Exception {
    assertEquals(0, title.cursor);
    Game.press(Game.FIRE);
    GameScene scene = Game.await(GameScene.class, 20);
    for (long end = System.currentTimeMillis() + 60000; scene.state != 41; Thread.sleep(50)) {
      assertTrue("new game reaches home, state " + scene.state, System.currentTimeMillis() < end);
      if (Input.isFinished() && Arrays.asList(10, 13, 14, 15, 16, 23).contains(scene.state)) {
        Game.press(Game.FIRE);
      }
    }
    return scene;
  }

  /** Title prompt: left soft key, "yes", FIRE; the MIDlet ends. */
  private static void quit(TitleScreen title) throws Exception {
    Game.press(Game.LEFT_SOFT);
    Game.awaitState(title, 33, 10);
    Game.press(Game.UP);
    Game.press(Game.FIRE);
    Game.awaitTrue("the MIDlet ends", () -> BaseScreen.getState() == 0);
  }

  /** Slot 0's cat, day, gold and stock. */
  private static String game() {
    return "cat=" + GameCore.stats[0][0] + " day=" + GameCore.days[0] + " gold=" + GameCore.slotMoney[0]
        + " stats=" + Arrays.toString(GameCore.stats[0]) + " stock=" + Arrays.deepHashCode(GameCore.itemStates[0])
        + "/" + Arrays.hashCode(GameCore.itemCounts[0]);
  }

  /** Runs main(mode) in a new JVM on this class path with user.home set to home; returns its output. */
  private static String child(File home, String mode) throws Exception {
    File log = new File(home, mode + ".log");
    Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
        SaveTest.class.getName(), mode).redirectErrorStream(true).redirectOutput(log).start();
    if (!process.waitFor(120, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      fail(mode + " did not end");
    }
    String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    if (process.exitValue() != 0) {
      fail(mode + " failed:\n" + out.substring(Math.max(0, out.length() - 4000)));
    }
    return out;
  }

  private static String line(String out, String prefix) {
    for (String l : out.split("\n")) {
      if (l.startsWith(prefix)) {
        return l;
      }
    }
    fail("no " + prefix + "line");
    return null;
  }

  private static void delete(File file) {
    File[] files = file.listFiles();
    if (files != null) {
      for (File f : files) {
        delete(f);
      }
    }
    file.delete();
  }
}
