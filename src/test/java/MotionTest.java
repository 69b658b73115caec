/*
 * Tests Tweener and CountdownTimer directly, passing elapsed milliseconds by hand so every
 * expected value is exact.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the flying items, pans and animations rest on: Tweener and CountdownTimer. */
public class MotionTest {
  @Test
  public void tweenReachesItsEndAndIsPushedFurthestHalfWayByTheArc() {
    Tweener tween = new Tweener();
    assertTrue("a new tween is free", tween.done);
    tween.start(0, 0, 100, 200, 1000);
    tween.setArc(40, -60);
    assertFalse(tween.done);
    assertArrayEquals(new int[] {0, 0}, new int[] {tween.x, tween.y});
    tween.update(500);
    // At half of 1000 ms the straight line gives (50,100), and the whole arc (40,-60) is added.
    assertArrayEquals("half-way plus the whole bend", new int[] {90, 40}, new int[] {tween.x, tween.y});
    tween.update(250);
    // At 750 ms the line gives (75,150), and three quarters of the arc, (30,-45), is added.
    assertArrayEquals("three quarters plus 3/4 of the bend", new int[] {105, 105}, new int[] {tween.x, tween.y});
    // The steps add up to 1150 ms, past the 1000 ms duration, yet the position lands exactly on
    // the end point.
    tween.update(400);
    assertTrue(tween.done);
    assertArrayEquals("ends exactly at the end point", new int[] {100, 200}, new int[] {tween.x, tween.y});
    tween.start(10, 10, 20, 20, 100);
    assertArrayEquals("a restarted tween has no arc", new int[] {15, 15}, step(tween, 50));
  }

  private static int[] step(Tweener tween, int elapsed) {
    tween.update(elapsed);
    return new int[] {tween.x, tween.y};
  }

  @Test
  public void timerStepsThroughItsFramesAndCountsLoops() {
    CountdownTimer timer = new CountdownTimer();
    timer.start(new byte[] {4, 5, 6}, 100);
    assertEquals(4, timer.frame);
    assertFalse(timer.tick(99));
    assertTrue(timer.tick(1));
    assertEquals(5, timer.frame);
    // From frame 5 with nothing carried over, 200 ms passes through frame 6 and wraps to frame 4,
    // which counts one loop.
    assertTrue("a long frame skips several", timer.tick(200));
    assertEquals(4, timer.frame);
    assertEquals(1, timer.loopCount);
    // This overload gives each frame its own time: 3000 ms for the first, 500 ms for the second.
    timer.start(new byte[] {0, 2}, new int[] {3000, 500});
    assertEquals(0, timer.loopCount);
    assertFalse(timer.tick(2999));
    assertTrue(timer.tick(1));
    assertEquals(2, timer.frame);
    assertTrue(timer.tick(500));
    assertEquals("wraps back to the first frame", 0, timer.frame);
    assertEquals(1, timer.loopCount);
    timer.reset();
    assertEquals(0, timer.animationIndex);
    assertEquals(0, timer.loopCount);
    timer.start(null, 150);
    assertFalse("no frames never change", timer.tick(1000));
  }
}
