/*
 * Opens and resumes the in-game menu and pauses play from the emulator. Inside level 9, the 44221
 * cheat unlocks the skip items; the test then leaves the level and pauses again from the main
 * menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The in-game menus (skipping by cheat), the phone pausing play and menus. */
public class PauseTest {
  @Test
  public void inGameMenusAndPausing() throws Exception {
    GameView view = Phone.start();
    Phone.newGame();
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForMenu(2);
    assertArrayEquals(new String[] {"Resume", "Collection", "Main menu"}, view.menuItems);
    Phone.choose("Resume");
    Phone.waitFor(() -> Phone.state() == 20, 5000);

    MIDletAccess phone = MIDletBridge.getMIDletAccess(Phone.midlet);
    // Pausing the MIDlet during play opens in-game menu 2, and Resume closes it after startApp.
    phone.pauseApp();
    Phone.waitForMenu(2);
    phone.startApp();
    Phone.choose("Resume");
    Phone.waitFor(() -> Phone.state() == 20, 5000);

    Phone.type("44221");
    Phone.waitFor(() -> Phone.state() == 20 && (Boolean) Phone.get("cheatSkip"), 5000);
    Phone.holdUntil(Phone.UP, () -> Phone.state() != 20);
    Phone.waitFor(() -> Phone.state() == 20 && (Integer) Phone.get("currentLevel") == 9, 10000);
    Phone.press(Phone.SOFT_LEFT);
    // Inside a level the menu is menu 3, which has five items once cheatSkip is set.
    Phone.waitForMenu(3);
    assertArrayEquals("skipping allowed by the cheat",
        new String[] {"Resume", "Restart level", "Skip level", "Leave level", "Main menu"}, view.menuItems);
    Phone.choose("Leave level");
    Phone.waitFor(() -> Phone.state() == 20 && (Integer) Phone.get("currentLevel") == 0, 10000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForMenu(2);
    Phone.choose("Main menu");
    Phone.waitForMenu(0);

    phone.pauseApp();
    Phone.waitFor(() -> Phone.state() == 91, 3000);
    phone.startApp();
    Phone.press(Phone.FIRE);
    // In state 91 only a number key returns to the menu; the char '5' is passed as its key code.
    assertEquals("fire is no way back", 91, Phone.state());
    Phone.press('5');
    Phone.waitForMenu(0);
    assertEquals("Resume", view.menuItems[0]);
  }
}
