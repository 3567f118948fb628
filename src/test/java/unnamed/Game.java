package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless mode inside the test's JVM, finds
 * the running screens in GameCore's task list and presses keys on the game canvas.
 */
final class Game {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  interface Condition {
    boolean holds() throws Exception;
  }

  private Game() {
  }

  static void start() throws Exception {
    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "-d",
        "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "unnamed.Joymaster"});
  }

  /** The first scheduled, not cancelled task of that class, or null. */
  static synchronized <T extends GameCore> T task(Class<T> type) throws Exception {
    Field head = GameCore.class.getDeclaredField("head");
    Field next = GameCore.class.getDeclaredField("next");
    Field cancelled = GameCore.class.getDeclaredField("cancelled");
    head.setAccessible(true);
    next.setAccessible(true);
    cancelled.setAccessible(true);
    for (Object t = head.get(null); t != null; t = next.get(t)) {
      if (type.isInstance(t) && !cancelled.getBoolean(t)) {
        return type.cast(t);
      }
    }
    return null;
  }

  /** Waits up to the given seconds for a task of that class. */
  static <T extends GameCore> T await(Class<T> type, int seconds) throws Exception {
    for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50)) {
      T found = task(type);
      if (found != null) {
        return found;
      }
    }
    throw new AssertionError("no " + type.getSimpleName() + " within " + seconds + " s");
  }

  /** Waits until the task's state field holds the value. */
  static void awaitState(GameCore task, int state, int seconds) throws InterruptedException {
    for (long end = System.currentTimeMillis() + seconds * 1000L; task.state != state; Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(task.getClass().getSimpleName() + " state " + task.state + ", not " + state);
      }
    }
  }

  /** Presses and releases a key on the game canvas, then lets a few frames run. */
  static void press(int keyCode) throws InterruptedException {
    ((GameScreen) BaseScreen.canvas).keyPressed(keyCode);
    Thread.sleep(120);
    ((GameScreen) BaseScreen.canvas).keyReleased(keyCode);
    Thread.sleep(250);
  }

  static void awaitTrue(String what, Condition condition) throws Exception {
    for (long end = System.currentTimeMillis() + 20000; !condition.holds(); Thread.sleep(30)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(what);
      }
    }
  }

  /** Waits for the screen transition to end; until then the screens ignore keys. */
  static void awaitInput() throws InterruptedException {
    for (long end = System.currentTimeMillis() + 5000; !Input.isFinished(); Thread.sleep(20)) {
      assertTrue("transition did not finish", System.currentTimeMillis() < end);
    }
  }

  /** Waits for the state and for the screen transition to end, when keys are read again. */
  static void ready(GameCore task, int state) throws Exception {
    awaitState(task, state, 30);
    awaitTrue("transition ends", Input::isFinished);
  }

  /** Moves the cursor with DOWN until it is on the row. */
  static void moveTo(GameCore task, int state, int row) throws Exception {
    ready(task, state);
    for (int i = 0; i < 8 && task.cursor != row; i++) {
      press(DOWN);
    }
    assertEquals(row, task.cursor);
  }

  /** Opens the home menu and runs its entry (3 settings, 4 shop). */
  static void openHomeMenu(GameScene scene, int entry) throws Exception {
    ready(scene, 41);
    press(LEFT_SOFT);
    for (int i = 0; i < 8 && scene.cursor != entry; i++) {
      press(RIGHT);
    }
    assertEquals(entry, scene.cursor);
    press(FIRE);
  }

  static Object field(Object target, String name) throws Exception {
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target);
  }

  static int intField(Object target, String name) throws Exception {
    return (Integer) field(target, name);
  }
}
