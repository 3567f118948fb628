package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import au.Authorize;
import org.junit.Test;

/** Job 3: it ends the MIDlet, so it runs in a JVM of its own. */
public class TitlePlayMoreTest {
  /**
   * Right soft at the prompt asks the platform for the "play more" URL and exits. Without the JAD's
   * sid/surl and without the masked fi resource the URL is null; the emulator only logs the request.
   */
  @Test
  public void rightSoftOpensUrlAndExits() throws Exception {
    TitleTest.toPrompt();
    Game.press(Game.RIGHT_SOFT);
    TitleTest.awaitGameEnd();
    assertTrue("openUrl did not run", BaseScreen.fatal);
    assertNull(Authorize.getParam(4));
  }
}
