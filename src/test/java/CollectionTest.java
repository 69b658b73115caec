/*
 * Starts a new game, types the digits 44222, opens Collection from the menu and moves the cursor
 * along both rows. Choosing an item must open a dialog holding the matching string from the story
 * or artifacts file. Backing out must leave Collection selected.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The cheat that gives every page and artifact, then the collection screen. */
public class CollectionTest {
  @Test
  public void collectionCursorAndTexts() throws Exception {
    GameView view = Phone.start();
    Phone.newGame();
    Phone.type("44222");
    Phone.waitFor(() -> (Integer) Phone.get("storyCount") == 10 && Phone.state() == 20, 5000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForMenu(2);
    Phone.choose("Collection");
    Phone.waitFor(() -> Phone.state() == 40, 5000);
    assertEquals("the story row first", 1, Phone.get("selectedFolder"));
    assertEquals(0, Phone.get("selectedItem"));
    // Two presses right from item 0 reach item 2, and one press left goes back to 1.
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.RIGHT);
    assertEquals(2, Phone.get("selectedItem"));
    Phone.press(Phone.LEFT);
    assertEquals(1, Phone.get("selectedItem"));
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.state() == 82 && view.dialogId == 5, 5000);
    // The field is private and declared in BaseCanvas, so it is read through that class.
    assertEquals(view.readString("/story.bin", 1), Phone.get(view, BaseCanvas.class, "dialogText"));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor(() -> Phone.state() == 40, 5000);
    Phone.press(Phone.UP);
    assertEquals("up moves to the artifact row", 0, Phone.get("selectedFolder"));
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> Phone.state() == 82 && view.dialogId == 6, 5000);
    assertEquals(view.readString("/artifacts.bin", 0), Phone.get(view, BaseCanvas.class, "dialogText"));
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor(() -> Phone.state() == 40, 5000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForMenu(2);
    assertEquals("Collection", view.menuItems[view.menuSelection]);
  }
}
