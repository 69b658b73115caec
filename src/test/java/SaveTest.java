import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12 and job 1's message 4: progress saved in the record store, or saving turned off. */
public class SaveTest {
  @Test
  public void aSaveWrittenByOneStartIsReadByTheNext() throws Exception {
    GameView view = Phone.start();
    Phone.waitForMenu(0);
    assertEquals("no save yet", -1, Arrays.asList(view.menuItems).indexOf("Continue"));
    Phone.choose("New game");
    Phone.waitFor(() -> Phone.state() == 20, 10000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForMenu(2);
    Phone.choose("Main menu");
    Phone.waitForMenu(0);
    Phone.choose("Exit");
    Phone.waitForMenu(4);
    Phone.choose("Yes");
    Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Main), 5000);

    view = Phone.start();
    Phone.waitForMenu(0);
    assertTrue(Arrays.asList(view.menuItems).contains("Continue"));
  }
}
