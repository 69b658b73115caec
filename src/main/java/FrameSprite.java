import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of frameWidth x frameHeight cut from one image, left to right and row by row; frame n
 * is drawn with its top left corner at (x + anchorX, y + anchorY).
 */
public final class FrameSprite {
  public int anchorX;
  public int anchorY;
  public int frameWidth;
  public int frameHeight;
  private final Image image;

  /** flags: the callers' drawing hints; frames are cut the same way whatever they are. */
  public FrameSprite(Image image, int frameWidth, int frameHeight, int flags) {
    this.image = image;
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
  }

  public void drawFrame(Graphics g, int x, int y, int frame) {
    drawFrame(g, x, y, frame, false);
  }

  /**
   * clipped: the caller has set a clip that is kept, and the frame is drawn inside it; without it
   * the frame's rectangle alone is the clip. The caller's clip is back in force afterwards.
   */
  public void drawFrame(Graphics g, int x, int y, int frame, boolean clipped) {
    // Frames run across a row first: an image 64 wide with frames 16 wide has 4 columns, so frame
    // 5 is column 1, row 1.
    int columns = image.getWidth() / frameWidth;
    int left = x + anchorX;
    int top = y + anchorY;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // clipRect keeps within the caller's clip; setClip replaces it.
    if (clipped) {
      g.clipRect(left, top, frameWidth, frameHeight);
    } else {
      g.setClip(left, top, frameWidth, frameHeight);
    }
    // 20 is TOP | LEFT.
    g.drawImage(image, left - frame % columns * frameWidth, top - frame / columns * frameHeight, 20);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
}
