/*
 * Starts the MIDlet twice in one JVM. The first start plays into level 9, returns to the main menu
 * and exits. The second start must offer Continue and put the hero back in the level 9 door's
 * column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Progress saved on exit is read at the next start: Continue, and New game asks. */
public class SaveTest {
  @Test
  public void aSaveWrittenByOneStartIsReadByTheNext() throws Exception {
    GameView view = Phone.start();
    Phone.waitForMenu(0);
    assertEquals("no save yet", -1, Arrays.asList(view.menuItems).indexOf("Continue"));
    Phone.newGame();
    Phone.holdUntil(Phone.UP, () -> Phone.state() != 20);
    Phone.waitFor(() -> Phone.state() == 20 && (Integer) Phone.get("currentLevel") == 9, 10000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForMenu(3);
    Phone.choose("Main menu");
    Phone.waitForMenu(0);
    Phone.choose("Exit");
    Phone.waitForMenu(4);
    Phone.choose("Yes");
    // Choosing Yes destroys the MIDlet, and Phone.start then starts it again in the same emulator.
    Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Main), 5000);

    view = Phone.start();
    Phone.waitForMenu(0);
    assertTrue(Arrays.asList(view.menuItems).contains("Continue"));
    Phone.choose("New game");
    Phone.waitForMenu(5);
    // New game asks with menu 5 once a save exists, and the right soft key returns to the main
    // menu.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForMenu(0);
    Phone.choose("Continue");
    Phone.waitFor(() -> Phone.state() == 20 && (Boolean) Phone.get("isHub"), 10000);
    assertEquals("back at the door of the level last played", 3, view.activeActor.tileX);
  }
}
