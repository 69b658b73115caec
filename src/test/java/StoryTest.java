/*
 * Reads three dialogs in a new game: the hub sign keeper's help, the Lantern Stone in level 14,
 * and a story page reached over the floor that stone reveals. Each dialog's text is compared with
 * the string read from its resource.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A help sign, an artifact that reveals hidden floor, a story page. */
public class StoryTest {
  private static void closeDialog(int dialog, String path, int index) {
    Phone.waitFor(() -> Phone.state() == 82 && Phone.view.dialogId == dialog, 8000);
    assertEquals(Phone.view.readString(path, index), Phone.get(Phone.view, BaseCanvas.class, "dialogText"));
    Phone.press(Phone.SOFT_LEFT);
    // Play resumes only once state 20 returns and the screen is no longer dimmed.
    Phone.waitFor(() -> Phone.state() == 20 && !(Boolean) Phone.get("dimmed"), 8000);
  }

  @Test
  public void signArtifactHiddenFloorAndStoryPage() throws Exception {
    GameView view = Phone.start();
    Phone.newGame();
    MapActor hero = view.activeActor;
    Phone.holdUntil(Phone.UP, () -> hero.tileY == 8);
    Phone.holdUntil(Phone.RIGHT, () -> hero.tileX == 5);
    // Pushing up against the keeper at (5,7) either sets pendingEvent or changes the state, and
    // either one ends the hold.
    Phone.holdUntil(Phone.UP, () -> Phone.get("pendingEvent") != null || Phone.state() != 20);
    closeDialog(2, "/help.bin", 1);

    Phone.openAllDoors();
    MapActor walker = view.activeActor;
    Phone.holdUntil(Phone.UP, () -> walker.tileY == 8);
    Phone.holdUntil(Phone.LEFT, () -> walker.tileX == 1);
    Phone.holdUntil(Phone.UP, () -> Phone.state() != 20);
    Phone.waitFor(() -> Phone.state() == 20 && (Integer) Phone.get("currentLevel") == 14, 10000);
    assertEquals("hidden floor looks like a hole", 22, view.getTile(6, 3));
    MapActor player = view.activeActor;
    Phone.holdUntil(Phone.LEFT, () -> Phone.state() != 20);
    closeDialog(2, "/artifacts.bin", 0);
    assertEquals("the artifact shows the hidden floor", 0, view.getTile(6, 3));
    Phone.holdUntil(Phone.RIGHT, () -> player.tileX == 6);
    // Up from (6,6) over the revealed cells (6,4) and (6,3) to row 2, then left into the page at
    // (4,2).
    Phone.holdUntil(Phone.UP, () -> player.tileY == 2);
    Phone.holdUntil(Phone.LEFT, () -> Phone.state() != 20);
    closeDialog(2, "/story.bin", 5);
    assertEquals(1, Phone.get("storyCount"));
  }
}
