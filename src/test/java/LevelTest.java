/*
 * Follows a new game from the hub into level 9 and back, then plays level 10 twice. Level 9's one
 * goal is collected, then the exit tile turns 24 and the hero walks into it. The results and
 * totals panels lead back to the hub, where the door at (3,7) shows 69 or 70 and the door at (3,4)
 * is no longer 68. The two level 10 runs check that a replay scoring less keeps the best score and
 * the bonus total.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hub, a door into the first level, its goal and exit, the results, a replay. */
public class LevelTest {
  @Test
  public void walkTheHubPlayTheFirstLevelAndSeeItsDoorCompleted() throws Exception {
    GameView view = Phone.start();
    Phone.newGame();
    assertEquals("the first door is open", 25, view.getTile(3, 7));
    assertEquals("a door that needs a finished level is locked", 68, view.getTile(3, 4));
    MapActor hero = view.activeActor;
    assertArrayEquals("the hub's hero", new int[] {3, 10}, new int[] {hero.tileX, hero.tileY});
    Phone.holdUntil(Phone.UP, () -> hero.tileY == 8);
    // Standing below the level 9 door, the title text becomes that level's entry in levelNames.
    Phone.waitFor(() -> ((String[]) Phone.get("levelNames"))[9].equals(Phone.get("titleText")), 2000);
    Phone.holdUntil(Phone.UP, () -> Phone.state() != 20);
    Phone.waitFor(() -> Phone.state() == 30, 5000);
    Phone.waitFor(() -> Phone.state() == 20, 10000);
    assertEquals(9, Phone.get("currentLevel"));
    assertEquals(1, Phone.get("goalsRemaining"));
    assertArrayEquals(new int[] {2, 6}, new int[] {view.activeActor.tileX, view.activeActor.tileY});
    assertEquals("the goal", 11, MapActor.findBlocker(2, 3, 3, null).kind);
    assertEquals("the closed exit", 74, view.getTile(2, 1));

    Object[] flying = (Object[]) Phone.get("flyActors");
    // The goal may fly in slot 0 or slot 7 of flyActors, so either one ends the hold.
    Phone.holdUntil(Phone.UP, () -> flying[0] != null || flying[7] != null);
    Phone.waitFor(() -> (Integer) Phone.get("goalsRemaining") == 0, 3000);
    Phone.waitFor(() -> view.getTile(2, 1) == 24, 3000);
    Phone.holdUntil(Phone.UP, () -> Phone.state() != 20);
    // backToTheHub presses the left soft key, so this waits until state 33 shows icon 1 on that
    // key.
    Phone.waitFor(() -> Phone.state() == 33 && view.softKeyIcon(0) == 1, 15000);
    assertEquals(1, Phone.get("totalGoals"));
    backToTheHub();
    Phone.waitFor(() -> hero.tileY == 8, 3000);
    int door = view.getTile(3, 7);
    assertTrue("completed: " + door, door == 69 || door == 70);
    assertTrue("the next door opened", view.getTile(3, 4) != 68);

    finishLevel10(true);
    int best = ((int[]) Phone.get("levelScore"))[10];
    assertTrue("the coin counts", best > 0);
    assertEquals(best, Phone.get("totalBonus"));
    // Without the coin the second run scores less, so levelScore[10] and totalBonus must both
    // still equal the first run's score.
    finishLevel10(false);
    assertEquals("a lower replay keeps the best score", best, ((int[]) Phone.get("levelScore"))[10]);
    assertEquals(best, Phone.get("totalBonus"));
  }

  /** From the results panel, on to the totals and back to the hub. */
  private static void backToTheHub() {
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor(() -> Phone.state() == 41, 3000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor(() -> Phone.state() == 20 && (Boolean) Phone.get("isHub"), 10000);
  }

  /** Level 10 from the hub: the coin at (7,6) if asked, the key, the lock, the goal, the exit. */
  private static void finishLevel10(boolean coin) {
    // Row 8, then column 7, then up into the level 10 door at (7,7).
    RulesTest.enterLevel(10, 8, 7);
    MapActor hero = Phone.view.activeActor;
    if (coin) {
      Phone.holdUntil(Phone.RIGHT, () -> hero.tileX == 7);
      Phone.holdUntil(Phone.LEFT, () -> hero.tileX == 4);
    }
    Phone.holdUntil(Phone.UP, () -> hero.tileY == 5);
    Phone.holdUntil(Phone.LEFT, () -> hero.tileX == 1);
    // The hold ends when inventory slot 0 no longer holds -1, the value for an empty slot.
    Phone.holdUntil(Phone.UP, () -> ((int[]) Phone.get("inventory"))[0] != -1);
    Phone.holdUntil(Phone.DOWN, () -> hero.tileY == 5);
    Phone.holdUntil(Phone.RIGHT, () -> hero.tileX == 4);
    // Up from (4,5) through the lock at (4,3), which the key opens, to the goal's row.
    Phone.holdUntil(Phone.UP, () -> hero.tileY == 2);
    Phone.holdUntil(Phone.LEFT, () -> hero.tileX == 1);
    Phone.waitFor(() -> (Integer) Phone.get("goalsRemaining") == 0, 3000);
    Phone.holdUntil(Phone.RIGHT, () -> hero.tileX == 4);
    Phone.waitFor(() -> Phone.view.getTile(4, 1) == 24, 3000);
    Phone.holdUntil(Phone.UP, () -> Phone.state() != 20);
    Phone.waitFor(() -> Phone.state() == 33 && Phone.view.softKeyIcon(0) == 1, 15000);
    backToTheHub();
  }
}
