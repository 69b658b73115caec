/*
 * Enters level 12 to slide along the ice, then leaves it. It then enters level 16, takes the Twin
 * Stone, and stands on the blue pad until control passes to another actor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sliding over ice, and artifact 2's swap with a companion on the pads. */
public class SwapTest {
  @Test
  public void slideOverIceThenSwapWithTheCompanion() throws Exception {
    GameView view = Phone.start();
    Phone.newGame();
    Phone.openAllDoors();
    // Hub row 8, column 8, row 5, column 5, then up into the level 12 door at (5,4).
    RulesTest.enterLevel(12, 8, 8, 5, 5);
    MapActor slider = view.activeActor;
    Phone.holdUntil(Phone.UP, () -> slider.tileY == 2);
    Phone.holdUntil(Phone.LEFT, () -> slider.tileX == 3);
    Phone.waitFor(() -> slider.tileX == 1, 5000);
    // After the hero reaches column 1, the test waits half a second to show that the slide does
    // not continue.
    Phone.pause(500);
    assertEquals("the slide stops on the floor beyond the ice", 1, slider.tileX);

    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForMenu(3);
    Phone.choose("Leave level");
    Phone.waitFor(() -> Phone.state() == 20 && (Integer) Phone.get("currentLevel") == 0, 10000);
    RulesTest.enterLevel(16, 5, 8, 2, 5);
    MapActor hero = view.activeActor;
    Phone.holdUntil(Phone.LEFT, () -> Phone.state() != 20);
    Phone.waitFor(() -> Phone.state() == 82, 5000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor(() -> Phone.state() == 20 && !(Boolean) Phone.get("dimmed"), 8000);
    assertTrue(view.hasArtifact(2));
    // the pad counts only while the hero stands still near its centre
    Phone.holdUntil(Phone.UP, () -> hero.tileY == 3 && hero.offsetY <= 16);
    Phone.holdUntil(Phone.RIGHT, () -> hero.tileX == 2 && hero.offsetX >= 8);
    Phone.waitFor(() -> view.activeActor != hero, 10000);
    assertEquals("control passes to the companion", 4, view.activeActor.kind);
  }
}
