/**
 * Moves a point from one position to another over a duration. With an arc the path is bent
 * sideways by the bend, fully at the half-way point and not at all at the two ends.
 */
public final class Tweener {
  public int x;
  public int y;
  /** A tween that is done is free for reuse. */
  public boolean done = true;
  /** Inventory slot a flying key lands in, -1 for none. */
  public int slot = -1;
  private int startX;
  private int startY;
  private int endX;
  private int endY;
  private int bendX;
  private int bendY;
  private int duration;
  private int time;

  public void start(int x0, int y0, int x1, int y1, int durationMs) {
    startX = x0;
    startY = y0;
    endX = x1;
    endY = y1;
    bendX = 0;
    bendY = 0;
    duration = durationMs;
    time = 0;
    done = false;
    // x and y stand at the start at once.
    update(0);
  }

  public void setArc(int bendX, int bendY) {
    this.bendX = bendX;
    this.bendY = bendY;
  }

  public void update(int elapsedMs) {
    time += elapsedMs;
    // time stops at the duration, so later updates keep the end point.
    if (time >= duration) {
      time = duration;
      done = true;
    }
    // a tween of no duration stands at its end
    long d = duration > 0 ? duration : 1;
    long t = duration > 0 ? time : 1;
    // 4t(1-t) is 0 at both ends and 1 half-way.
    long bend = 4 * t * (d - t);
    // Longs keep the products from overflowing: at 500 of 1000 ms, bend / (d * d) is exactly 1,
    // the full bend.
    x = (int) (startX + (endX - startX) * t / d + bendX * bend / (d * d));
    y = (int) (startY + (endY - startY) * t / d + bendY * bend / (d * d));
  }
}
