/*
 * Plays one new game through Phone, checking hub tiles, the hero's MapActor fields and GameView
 * fields read by reflection. The hero walks up, is held against the locked door above (3,5) and
 * stays on row 5 in state 20. Typing 44220 turns that door to tile 25, the walk is repeated, and
 * the hero enters level 11, takes a coin and pushes a block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameView and MapActor as the game joins them: walking, a locked door, a cheat, an item, a push. */
public class JoinTest {
  /** From the hub's start (3,10) round the first doors to (3,5), below the door of level 11. */
  private static void walkBelowTheThirdDoor(MapActor hero) {
    // Each leg holds its key until one coordinate matches, so the legs must run in this order to
    // keep to the hub's open floor.
    Phone.holdUntil(Phone.UP, () -> hero.tileY == 8);
    Phone.holdUntil(Phone.LEFT, () -> hero.tileX == 1);
    Phone.holdUntil(Phone.UP, () -> hero.tileY == 5);
    Phone.holdUntil(Phone.RIGHT, () -> hero.tileX == 3);
  }

  @Test
  public void heroWalksIsStoppedByALockedDoorCollectsAnItemAndPushesABlock() throws Exception {
    GameView view = Phone.start();
    Phone.newGame();
    MapActor hero = view.activeActor;
    int startY = hero.pixelY;
    Phone.holdUntil(Phone.UP, () -> hero.tileY == 9);
    assertTrue("walked up", hero.pixelY < startY);
    walkBelowTheThirdDoor(hero);
    Phone.hold(Phone.UP, 1500);
    assertEquals("the locked door stays shut", 68, view.getTile(3, 4));
    assertEquals(5, hero.tileY);
    assertEquals(20, Phone.state());

    Phone.type("44220");
    Phone.waitFor(() -> Phone.state() == 20 && view.getTile(3, 4) == 25, 5000);
    // The walk is given view.activeActor again, because the hub is set up again after the cheat.
    walkBelowTheThirdDoor(view.activeActor);
    Phone.holdUntil(Phone.UP, () -> Phone.state() != 20);
    Phone.waitFor(() -> Phone.state() == 20 && (Integer) Phone.get("currentLevel") == 11, 10000);
    MapActor block = MapActor.findBlocker(1, 4, 1, null);
    assertNotNull(block);
    Object[] flying = (Object[]) Phone.get("flyActors");
    MapActor player = view.activeActor;
    Phone.holdUntil(Phone.LEFT, () -> flying[7] != null);
    assertEquals("the coin flies", 16, ((MapActor) flying[7]).kind);
    Phone.holdUntil(Phone.LEFT, () -> player.tileX == 1);
    Phone.waitFor(() -> (Integer) Phone.get("scoreGained") == 1000, 3000);
    Phone.holdUntil(Phone.UP, () -> block.tileY == 3);
  }
}
