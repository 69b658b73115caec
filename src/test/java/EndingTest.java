/*
 * Starts a new game, types the digits 44223 and checks that the current level becomes 52. It then
 * moves through the screens that follow with the left soft key. The text of dialog 7 must have no
 * % left and must contain rank is S, and the last press must bring back menu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat that jumps to the ending, the ending scroll, completion, the end. */
public class EndingTest {
  @Test
  public void endingScrollCompletionMessageEndScreenThenMainMenu() throws Exception {
    GameView view = Phone.start();
    Phone.newGame();
    Phone.type("44223");
    Phone.waitFor(() -> Phone.state() == 33 && view.softKeyIcon(0) == 1, 10000);
    assertEquals(52, Phone.get("currentLevel"));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor(() -> Phone.state() == 41, 3000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor(() -> Phone.state() == 50, 5000);
    Phone.waitFor(() -> Phone.state() == 82 && view.dialogId == 7, 25000);
    String text = (String) Phone.get(view, BaseCanvas.class, "dialogText");
    assertFalse(text, text.contains("%"));
    assertTrue("rank S under three hours: " + text, text.contains("rank is S"));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor(() -> Phone.state() == 51, 5000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForMenu(0);
  }
}
