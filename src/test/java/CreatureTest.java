/*
 * After Phone.openAllDoors and RulesTest.enterLevel, walks the hero into creatures twice. Each
 * time it checks that the game passes through states 21 and 20 with the hero back on row 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Creatures: one that roams catches the hero, one that watches beams him; both restart. */
public class CreatureTest {
  /**
   * Walks the list from MapActor.head() and returns the first actor of this kind, failing the test
   * when there is none.
   */
  private static MapActor creature(int kind) {
    for (MapActor actor = MapActor.head(); actor != null; actor = actor.nextInList) {
      if (actor.kind == kind) {
        return actor;
      }
    }
    throw new AssertionError("no creature of kind " + kind);
  }

  @Test
  public void caughtByARoamerAndBeamedByAGuard() throws Exception {
    GameView view = Phone.start();
    Phone.newGame();
    Phone.openAllDoors();
    RulesTest.enterLevel(13, 8, 8, 5, 7);
    MapActor hero = view.activeActor;
    Phone.holdUntil(Phone.UP, () -> hero.tileY == 4);
    Phone.waitFor(() -> hero.state == 91, 10000);
    Phone.waitFor(() -> Phone.state() == 21, 5000);
    Phone.waitFor(() -> Phone.state() == 20, 5000);
    MapActor again = view.activeActor;
    assertEquals("the level restarts", 6, again.tileY);

    // The second run waits for the kind-4 creature to reach column 1 or less, then walks right
    // until beamTween is set.
    MapActor roamer = creature(4);
    Phone.holdUntil(Phone.UP, () -> again.tileY == 5);
    Phone.waitFor(() -> roamer.tileX <= 1, 10000);
    Phone.holdUntil(Phone.UP, () -> again.tileY == 2);
    Phone.holdUntil(Phone.RIGHT, () -> Phone.get("beamTween") != null);
    Phone.waitFor(() -> again.state == 95 || again.state == 96, 3000);
    Phone.waitFor(() -> Phone.state() == 21, 5000);
    Phone.waitFor(() -> Phone.state() == 20, 5000);
    assertEquals(6, view.activeActor.tileY);
  }
}
