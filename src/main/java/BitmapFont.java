/*
 * Reads a glyph table and a PNG strip from a resource and draws text from them. Characters missing
 * from the table add no width and are not drawn. drawText shifts the start point by the anchor,
 * then shows each glyph through a clip of its own cell and restores the caller's clip afterwards.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font of glyph pictures. The file: line height, glyph count, each glyph's character and width,
 * then the PNG strip holding the glyphs side by side in that order.
 */
public final class BitmapFont {
  public int lineHeight;
  /** When set, glyph i of a text is moved down by palette[(i + paletteOffset) % length]. */
  public int[] palette;
  public int paletteOffset;
  private final char[] chars;
  private final int[] widths;
  private final int[] offsets;
  private final Image glyphs;

  public BitmapFont(String path) throws Exception {
    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
    lineHeight = stream.readByte();
    int count = stream.readShort();
    chars = new char[count];
    widths = new int[count];
    offsets = new int[count];
    // Each offset is the sum of the widths before it: widths 5, 7 and 4 give offsets 0, 5 and 12.
    for (int i = 0, x = 0; i < count; x += widths[i++]) {
      chars[i] = stream.readChar();
      widths[i] = stream.readByte();
      offsets[i] = x;
    }
    byte[] data = new byte[stream.readInt()];
    stream.readFully(data);
    stream.close();
    glyphs = Image.createImage(data, 0, data.length);
  }

  /**
   * The search runs from the end, so a character listed twice uses its later entry; -1 means the
   * font lacks it.
   */
  private int glyph(char c) {
    for (int i = chars.length; --i >= 0;) {
      if (chars[i] == c) {
        return i;
      }
    }
    return -1;
  }

  public int textWidth(String text) {
    int width = 0;
    for (int i = text.length(); --i >= 0;) {
      int glyph = glyph(text.charAt(i));
      width += glyph >= 0 ? widths[glyph] : 0;
    }
    return width;
  }

  public void drawInt(Graphics g, int value, int x, int y, int anchor) {
    drawText(g, String.valueOf(value), x, y, anchor);
  }

  public void drawText(Graphics g, String text, int x, int y, int anchor) {
    if ((anchor & Graphics.HCENTER) != 0) {
      // Text 30 wide anchored HCENTER at x 100 starts at 85.
      x -= textWidth(text) >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= textWidth(text);
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= lineHeight >> 1;
    } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
      y -= lineHeight;
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    for (int i = 0; i < text.length(); i++) {
      int glyph = glyph(text.charAt(i));
      if (glyph < 0) {
        continue;
      }
      // With palette {0, 2} and offset 0, the glyphs sit at y, y + 2, y and so on, and changing
      // paletteOffset shifts that wave along the text.
      int top = palette != null ? y + palette[(i + paletteOffset) % palette.length] : y;
      // Intersecting keeps the caller's clip in force, and drawing the strip shifted by the
      // glyph's offset leaves only this glyph showing in the cell.
      g.clipRect(x, top, widths[glyph], lineHeight);
      g.drawImage(glyphs, x - offsets[glyph], top, Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      x += widths[glyph];
    }
  }
}
