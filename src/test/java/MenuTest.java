/*
 * Drives the main menu, the options menu, the credits, the help dialog and the about dialog with
 * key presses. GameView fields show whether each choice took effect, and whether leaving a screen
 * returns with its item still selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options (sound, vibration, credits), Back, Help's scrolling dialog, About. */
public class MenuTest {
  @Test
  public void optionsCreditsHelpAndAbout() throws Exception {
    GameView view = Phone.start();
    Phone.waitForMenu(0);
    Phone.choose("Options");
    Phone.waitForMenu(1);
    assertEquals("Sound: on", view.menuItems[0]);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> "Sound: off".equals(view.menuItems[0]), 2000);
    assertEquals(0, view.soundVolume);
    // Toggling sound rewrites the item's label in place, and panelMode stays 1.
    assertEquals("the options menu stays open", 1, view.panelMode);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> "Vibration: off".equals(view.menuItems[1]) && !view.vibration, 2000);
    Phone.choose("Credits");
    Phone.waitFor(() -> Phone.state() == 83, 5000);
    int credit = (Integer) Phone.get("creditIndex");
    Phone.waitFor(() -> (Integer) Phone.get("creditIndex") == credit + 1, 5000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForMenu(1);
    assertEquals("Credits", view.menuItems[view.menuSelection]);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForMenu(0);
    assertEquals("back selects Options", "Options", view.menuItems[view.menuSelection]);

    Phone.choose("Help");
    Phone.waitFor(() -> Phone.state() == 82 && view.dialogId == 0, 5000);
    // The test expects 2 at the top of the long help text, 3 after one step down, and 2 again
    // after one step up.
    assertEquals("a long text shows more below", 2, view.scrollArrows());
    Phone.press(Phone.DOWN);
    Phone.waitFor(() -> view.scrollArrows() == 3, 2000);
    Phone.press(Phone.UP);
    Phone.waitFor(() -> view.scrollArrows() == 2, 2000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForMenu(0);
    assertTrue("Help stays selected", "Help".equals(view.menuItems[view.menuSelection]));
    Phone.choose("About");
    Phone.waitFor(() -> Phone.state() == 82 && view.dialogId == 3, 5000);
    String about = (String) Phone.get(view, BaseCanvas.class, "dialogText");
    // The about string carries a %version% placeholder, so this shows that it was filled in.
    assertTrue(about, about.contains("1.0.0"));
  }
}
