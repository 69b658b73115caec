/**
 * A frame animation: steps through a list of frame values, each shown for its delay, and wraps
 * round at the end, counting the loops played.
 */
public class CountdownTimer {
  public byte[] animation;
  public int animationIndex;
  /** The current frame value, 0 without frames. */
  public int frame;
  public int loopCount;
  private int[] delays;
  private int delay;
  private int time;

  public final void start(byte[] frames, int[] delays) {
    // delays holds one time per frame and must be as long as frames.
    start(frames, 0);
    this.delays = delays;
  }

  public final void start(byte[] frames, int delay) {
    this.delay = delay;
    delays = null;
    animation = frames;
    reset();
  }

  public final void reset() {
    animationIndex = 0;
    loopCount = 0;
    time = 0;
    // frames must hold at least one value.
    frame = animation != null ? animation[0] : 0;
  }

  /** Returns whether the frame changed. */
  public final boolean tick(int elapsed) {
    if (animation == null) {
      return false;
    }
    boolean changed = false;
    time += elapsed;
    int length = delays != null ? delays[animationIndex] : delay;
    // A long elapsed time passes several frames: at 100 ms each, 250 ms moves on two frames and
    // keeps 50.
    while (time >= length) {
      time -= length;
      changed = true;
      if (++animationIndex >= animation.length) {
        animationIndex = 0;
        loopCount++;
      }
      length = delays != null ? delays[animationIndex] : delay;
    }
    frame = animation[animationIndex];
    return changed;
  }
}
