package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  /** The MIDlet starts in the emulator and the loading screen runs its steps. */
  @Test
  public void loadingScreenRuns() throws Exception {
    Game.start();
    LoadingScreen loading = Game.await(LoadingScreen.class, 20);
    int first = loading.state;
    for (long end = System.currentTimeMillis() + 20000; loading.state == first && Game.task(LoadingScreen.class) != null; Thread.sleep(20)) {
      assertTrue("loading did not move", System.currentTimeMillis() < end);
    }
  }
}
