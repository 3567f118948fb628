package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LoadingTest {
  /** Loading runs to the end on the shipped resources: the title is scheduled and the tables are filled. */
  @Test
  public void loadingReachesTheTitle() throws Exception {
    Game.start();
    Game.await(TitleScreen.class, 30);
    assertEquals(null, Game.task(LoadingScreen.class));
    assertNotNull(GameCore.textTable[0]);
    assertNotNull(GameCore.itemNames[269]);
    assertNotNull(GameCore.messages[387]);
    assertNotNull(GameCore.imageIds);
    assertNotNull(GameCore.bgTile);
  }
}
