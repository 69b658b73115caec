/*
 * Enters levels 10 and 11 after the open-doors cheat and checks their map rules through tiles, the
 * active actor and the inventory. Standing on the cracked floor at (3,4) makes the hero fall and
 * restarts the level. The key from (1,4) is used up at the lock, a pushed block fills the hole at
 * (1,2), and an ice block turns the water at (7,2) to floor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Map rules: crumbling floor and falling, a key and its lock, blocks into a hole and water. */
public class RulesTest {
  /** Walks the hub up or down to row walk[0], along to column walk[1], and so on, then up into a door. */
  static void enterLevel(int level, int... walk) {
    MapActor hero = Phone.view.activeActor;
    for (int i = 0; i < walk.length; i += 2) {
      int y = walk[i];
      int x = walk[i + 1];
      // The direction comes from comparing with the current tile; when the hero is already there,
      // the condition holds at once and the key is released straight away.
      Phone.holdUntil(y < hero.tileY ? Phone.UP : Phone.DOWN, () -> hero.tileY == y);
      Phone.holdUntil(x < hero.tileX ? Phone.LEFT : Phone.RIGHT, () -> hero.tileX == x);
    }
    Phone.holdUntil(Phone.UP, () -> Phone.state() != 20);
    Phone.waitFor(() -> Phone.state() == 20 && (Integer) Phone.get("currentLevel") == level, 10000);
  }

  private static int[] inventory() {
    return (int[]) Phone.get("inventory");
  }

  @Test
  public void crumblingFloorKeyAndLockBlocksIntoHoleAndWater() throws Exception {
    GameView view = Phone.start();
    Phone.newGame();
    Phone.openAllDoors();
    enterLevel(10, 8, 7);

    MapActor hero = view.activeActor;
    Phone.holdUntil(Phone.UP, () -> hero.tileY == 4);
    Phone.holdUntil(Phone.LEFT, () -> hero.tileX == 3);
    assertEquals("cracked floor", 11, view.getTile(3, 4));
    Phone.waitFor(() -> Phone.state() == 21, 8000);
    Phone.waitFor(() -> Phone.state() == 20, 8000);
    // view.activeActor is read again after the restart, and later steps follow that actor.
    MapActor restarted = view.activeActor;
    assertEquals("the fall restarts the level", 6, restarted.tileY);
    assertEquals(11, view.getTile(3, 4));

    Phone.holdUntil(Phone.UP, () -> restarted.tileY == 5);
    Phone.holdUntil(Phone.LEFT, () -> restarted.tileX == 1);
    Phone.holdUntil(Phone.UP, () -> inventory()[0] != -1);
    Phone.waitFor(() -> inventory()[0] == 13, 3000);
    Phone.holdUntil(Phone.DOWN, () -> restarted.tileY == 5);
    Phone.holdUntil(Phone.RIGHT, () -> restarted.tileX == 4);
    Phone.holdUntil(Phone.UP, () -> restarted.tileY == 2);
    assertEquals("the key is used up", -1, inventory()[0]);

    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForMenu(3);
    Phone.choose("Leave level");
    Phone.waitFor(() -> Phone.state() == 20 && (Integer) Phone.get("currentLevel") == 0, 10000);
    enterLevel(11, 8, 1, 5, 3);
    MapActor player = view.activeActor;
    Phone.holdUntil(Phone.LEFT, () -> player.tileX == 1);
    // From (1,5) the hero pushes the block at (1,4) upward, and the hold ends when shakeStep
    // rises.
    Phone.holdUntil(Phone.UP, () -> (Integer) Phone.get("shakeStep") > 0);
    Phone.waitFor(() -> view.getTile(1, 2) != 22, 2000); // the shake starts before the cell changes
    assertEquals("the block fills the hole", 6, view.getTile(1, 2));
    Phone.holdUntil(Phone.DOWN, () -> player.tileY == 5);
    Phone.holdUntil(Phone.RIGHT, () -> player.tileX == 7);
    // Holding up from (7,5) pushes the ice block at (7,4) into the water until that cell stops
    // being tile 14.
    Phone.holdUntil(Phone.UP, () -> view.getTile(7, 2) != 14);
    assertEquals("the ice block turns the water to floor", 0, view.getTile(7, 2));
    assertTrue(Phone.state() == 20);
  }
}
