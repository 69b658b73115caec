import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet starts, the splash and loading run, the main menu opens and takes keys. */
public class StartTest {
  @Test
  public void splashThenLoadingThenMainMenuWhichTakesKeys() throws Exception {
    GameView view = Phone.start();
    Phone.waitForMenu(0);
    int selection = view.menuSelection;
    Phone.press(Phone.DOWN);
    // One DOWN moves the selection one place, showing the menu takes keys.
    Phone.waitFor(() -> view.menuSelection == selection + 1, 2000);
  }
}
