import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes every data file of the game into src/main/resources. Run from the repo root:
 * java -Djava.awt.headless=true tools/MakeData.java
 * Pictures are flat-colour placeholders (one colour per image or frame), sounds are quiet beeps.
 */
public class MakeData {
  /**
   * The path is relative to the working directory, hence running from the repo root.
   */
  static final Path OUT = Paths.get("src/main/resources");

  public static void main(String[] a) throws Exception {
    Files.createDirectories(OUT);
    images();
    font();
    strings();
    levels();
    sounds();
  }

  // ---------- pictures ----------

  /** A vertical strip of frames, frame i filled with colours[i] (ARGB). */
  static byte[] strip(int w, int h, int... colours) throws IOException {
    // Frames stack top to bottom, with frame i filling rows i*h to i*h+h-1, so the 78 tiles at
    // 24x24 make a 24x1872 image.
    BufferedImage im = new BufferedImage(w, h * colours.length, BufferedImage.TYPE_INT_ARGB);
    for (int i = 0; i < colours.length; i++)
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) im.setRGB(x, i * h + y, colours[i]);
    return png(im);
  }

  static byte[] png(BufferedImage im) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ImageIO.write(im, "png", b);
    return b.toByteArray();
  }

  /** Opaque colour. */
  static int o(int rgb) { return 0xff000000 | rgb; }

  /** n frames of slightly different shades of one hue, so frames can be told apart. */
  static int[] shades(int n, int rgb, int step) {
    int[] c = new int[n];
    for (int i = 0; i < n; i++) {
      // Offsets alternate round the base: 0, -step, +step, -2*step, +2*step. With shades(3,
      // 0xffff60, 24) that gives ffff60, e7e748 and ffff78, the red and green clamped at 255.
      int d = (i % 2 == 0 ? 1 : -1) * step * ((i + 1) / 2);
      // Each channel is clamped on its own, so a shift never carries into the next one.
      int r = clamp((rgb >> 16 & 255) + d), g = clamp((rgb >> 8 & 255) + d), bl = clamp((rgb & 255) + d);
      c[i] = o(r << 16 | g << 8 | bl);
    }
    return c;
  }

  static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

  static void seq(String name, byte[]... pngs) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    // Each entry is a big-endian int length followed by the PNG bytes. There is no count up front,
    // and an entry's place in the call is its place in the file.
    for (byte[] p : pngs) { d.writeInt(p.length); d.write(p); }
    Files.write(OUT.resolve(name), b.toByteArray());
  }

  static int[] cat(int[]... parts) {
    int n = 0, k = 0;
    for (int[] p : parts) n += p.length;
    int[] r = new int[n];
    for (int[] p : parts) for (int v : p) r[k++] = v;
    return r;
  }

  static final int WALL = 0x4a4a5e, FLOOR = 0x8a7a5a;

  /** Colour of each of the 78 tiles. */
  static int[] tileColours() {
    // Tiles without an entry keep the wall colour, tile 36 (the legend's '#') among them. An alpha
    // below ff makes a tile see-through, and tile 75 is fully transparent.
    int[] t = new int[78];
    Arrays.fill(t, o(WALL));
    int[][] set = {
      {0, o(FLOOR)}, {1, o(0x847456)}, {2, o(0x907f5e)}, {3, o(0x7e6f52)},
      {4, 0x9640e0e0}, {5, 0x96e040e0}, // pads: see-through so the charge glow shows
      {6, o(0x6b5a3a)}, {7, o(0x5a4a30)}, {8, o(0xb09a70)},
      {9, 0x6eb09a70}, {10, 0x6e8b4513}, // arch and open door: see-through, drawn over the hero
      {11, o(0x9c6b3c)}, {12, o(0x7a4a25)}, {13, o(0xb8ecff)},
      {14, o(0x2a5cd8)}, {15, o(0x2f63de)}, {16, o(0x2756d0)},
      {17, o(0x2a2230)}, {18, o(0x2a2434)}, {19, o(0x282036)}, {20, o(0x2c2230)}, {21, o(0x2e2232)},
      {22, o(0x141018)}, {23, o(0x2f8f3a)}, {24, o(0xffd23c)}, {25, o(0x8b4513)},
      {26, o(0xd06020)}, {27, o(0x3090a0)}, {28, o(0x906030)},
      {29, o(0xc08040)}, {30, o(0xc09040)}, {31, o(0xc0a040)}, {32, o(0xb07040)},
      {33, o(0xb08040)}, {34, o(0xb09040)}, {35, o(0xb0a040)},
      {37, o(0x55556a)}, {38, o(0x404052)}, {39, o(0x5e5e70)}, {40, o(0xd0b060)},
      {41, o(WALL)}, {42, o(0x3a3a4a)}, {43, o(0xa0a0a0)}, {44, o(0xb0b0b0)}, {45, o(0x909090)},
      {55, o(0xd87028)}, {56, o(0xc85818)}, {57, o(0x3898a8)}, {58, o(0x2888a0)}, {59, o(0x9a6a38)},
      {60, 0xb4208020}, {61, 0xb4309030}, {62, 0xb4207020}, {63, 0xb4408040},
      {64, o(0x7a8a5a)}, {65, o(0x748454)}, {66, o(0x80905e)}, {67, o(0x6e7e50)},
      {68, o(0x8b4513)}, {69, o(0x8b4513)}, {70, o(0x8b4513)}, {71, o(0xb09a70)}, {72, o(0xb09a70)},
      {73, o(0xb09a70)}, {74, o(0xffd23c)}, {75, 0}, {76, o(FLOOR)}};
    for (int[] s : set) t[s[0]] = s[1];
    // Tiles 46 to 54 step by 0x030303, from 0x46465a up to 0x5e5e72. No channel passes ff, so
    // nothing carries.
    for (int i = 46; i <= 54; i++) t[i] = o(0x46465a + (i - 46) * 0x030303);
    return t;
  }

  static void images() throws IOException {
    int[] keys = {o(0xe03030), o(0x30c030), o(0x3070f0)};
    int[] arts = {o(0xff80ff), o(0xff9020), o(0x20e0c0)};
    int page = o(0xf0e8c8), score = o(0xffe040);
    int[] goal = shades(3, 0xffff60, 24);
    // title sequence
    seq("anim.bin", sheetH(160, 83, o(0x503070), o(0x302050)), strip(114, 48, o(0xe0c040)),
        strip(96, 48, o(0x201838)));
    seq("characters.bin", strip(80, 100, o(0x8050a0)), strip(80, 100, o(0x5080a0)), strip(80, 100, o(0xa07040)),
        strip(80, 100, o(0x50a060)), strip(80, 100, o(0xa05060)));
    // actor sheets, see MapActor.kindSheets / kindFrameOffsets
    int[] hero = cat(shades(12, 0xf0f0f0, 10), shades(4, 0xe0e0ff, 12), shades(4, 0xffe0e0, 12),
        shades(4, 0xc0c0c0, 12), shades(3, 0xff6060, 16), shades(3, 0xe0ffe0, 12));
    int[] mobs = cat(shades(8, 0xff4040, 8), shades(8, 0xff8000, 8), shades(8, 0x40ff80, 8),
        shades(8, 0xc00000, 8), shades(2, 0x00a0ff, 12), shades(2, 0x8000c0, 12), shades(3, 0x808000, 12));
    // 14 frames: 3 keys, the page, 3 goal shades, 4 score items and 3 artifacts.
    int[] items = cat(keys, new int[] {page}, goal, new int[] {score, o(0xffb040), o(0xf0f0a0), o(0xd0d040)}, arts);
    int[] blocks = {o(0x9a6a3a), o(0x5a3a1a), o(0x90d8f0)};
    seq("res.bin", strip(24, 24, tileColours()),
        strip(12, 16, cat(keys, new int[] {o(0xc00000), o(0x200000), o(0x00c000), o(0xffe000)})),
        strip(24, 24, hero), strip(24, 24, mobs), strip(24, 24, items), strip(24, 36, blocks),
        strip(24, 24, 0x80ffff40, 0x80ffd040, 0x80ffa040, 0xa0a0d0ff, 0x80a0d0ff, 0x50a0d0ff),
        strip(32, 10, o(0xffffff)), strip(20, 6, 0x60000000));
    seq("ui.bin", strip(180, 26, o(0x5a2a70)), strip(6, 8, o(0xc02020)), strip(11, 32, page),
        strip(11, 32, o(0x2a1038)),
        strip(16, 16, cat(keys, new int[] {score}, goal, arts)),
        strip(18, 18, shades(3, 0x603080, 16)),
        strip(7, 9, shades(10, 0xe0e0e0, 8)),
        strip(16, 16, o(0x40c040), o(0xc04040), o(0x4040c0)),
        strip(13, 10, o(0xffd050), o(0xffd050), o(0xc0a030), o(0xc0a030)),
        strip(9, 9, o(0xffe060), o(0xffe060), o(0xffe060), o(0xffe060)),
        strip(32, 5, o(0xc090e0)), strip(5, 32, o(0xc090e0)), strip(5, 5, o(0xe0c0ff)));
    Files.write(OUT.resolve("logo_pub.png"), strip(160, 80, o(0x2040a0)));
    Files.write(OUT.resolve("title_240x320.png"), strip(240, 320, o(0x1a0a30)));
    Files.write(OUT.resolve("main_240x320.png"), strip(240, 320, o(0x140c24)));
  }

  /** An image whose left and right halves are flat colours (finished picture, scrolling part). */
  static byte[] sheetH(int w, int h, int left, int right) throws IOException {
    BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    // Columns below w/2 take left, so for w=160 that is columns 0 to 79.
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, x < w / 2 ? left : right);
    return png(im);
  }

  // ---------- font ----------

  static void font() throws IOException {
    // The 95 printable ASCII characters from 32 (space) to 126, in cells 20 pixels high.
    int lh = 20, n = 95;
    BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    // Where this font is missing, Java substitutes a default font, and the widths come from that.
    Font f = new Font("DejaVu Sans", Font.PLAIN, 14);
    FontMetrics fm = probe.createGraphics().getFontMetrics(f);
    int[] w = new int[n];
    int total = 0;
    // Widths are at least 1, so a zero-width glyph still gets its own cell and x still advances.
    for (int i = 0; i < n; i++) total += w[i] = Math.max(1, fm.charWidth((char) (32 + i)));
    BufferedImage im = new BufferedImage(total, lh, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = im.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    g.setFont(f);
    g.setColor(Color.WHITE);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    // Layout is a byte line height, a short count, then per character its char code and byte
    // width, then the PNG behind an int length. Cells sit side by side in character order.
    d.writeByte(lh);
    d.writeShort(n);
    for (int i = 0, x = 0; i < n; x += w[i++]) {
      d.writeChar(32 + i);
      d.writeByte(w[i]);
      // The clip keeps a glyph that overhangs its width out of the next cell.
      g.setClip(x, 0, w[i], lh);
      // 15 is the baseline within the 20-pixel row.
      g.drawString(String.valueOf((char) (32 + i)), x, 15);
    }
    byte[] p = png(im);
    d.writeInt(p.length);
    d.write(p);
    Files.write(OUT.resolve("font_14x20.cf"), b.toByteArray());
  }

  // ---------- strings ----------

  static void strs(String name, String... s) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    // A short count, then each string in writeUTF form (a two-byte length then modified UTF-8), so
    // a string must stay under 65536 encoded bytes.
    d.writeShort(s.length);
    for (String t : s) d.writeUTF(t);
    Files.write(OUT.resolve(name), b.toByteArray());
  }

  static void strings() throws IOException {
    // Strings are found by position. "Resume" appears twice (positions 3 and 14), and removing
    // either one shifts every later entry.
    strs("menu.bin", "Yes", "No", "Continue", "Resume", "New game", "Options", "Exit", "Help", "Sound: on",
        "Sound: off", "Vibration: on", "Vibration: off", "Credits", "About", "Resume", "Restart level",
        "Leave level", "Main menu", "Quit the game?", "Start a new game?",
        "Your saved progress will be lost.", "Skip level", "Collection",
        "Your progress is saved after each finished level.");
    // Tokens between % signs stay as written in the file.
    strs("misc.bin", "Press any key", "Loading %pc%%", "Level complete!", "Collection", "Goals", "Bonus",
        "Total goals", "Total bonus",
        "Tile Trek, version %version%. A small puzzle walk through the old tower. Placeholder art and sound.",
        "Saving is not possible on this phone, so your progress will not be kept.", "Locked door",
        "The last door swings open and warm light pours into the tower. The keeper smiles: every room is "
            + "solved, every page is read. The stones that slept for a hundred years hum again, and the "
            + "creatures of the tower go back to their quiet games. You step outside, the wind smells of "
            + "rain, and the long climb feels like a short walk. Thank you for playing!",
        "You finished the game in %hrs%:%mins%:%secs%. Your rank is %rank%. Your code: %code%",
        "The End", "Grr? Squiggles. I cannot read this.", "Paused. Press a number key");
    strs("credits.bin", "Design and code", "The tower team", "Pictures", "Flat colour studio", "Levels",
        "The puzzle makers", "Sound", "Quiet beeps", "Thanks to", "You, the player");
    // Indexed by level number: 9 to 16 are the eight rooms, 52 the last door, and the rest are
    // empty. LevelTest reads levelNames[9].
    String[] names = new String[53];
    Arrays.fill(names, "");
    String[] ln = {"First Steps", "The Locked Room", "Block and Hole", "Frozen Pond", "Creature Walk",
        "Hidden Paths", "Heavy Lifting", "Two Minds"};
    for (int i = 0; i < ln.length; i++) names[9 + i] = ln[i];
    names[52] = "The Last Door";
    strs("levels.bin", names);
    // Index 0 is the general help, and the sign events read the others: 1 the hub keeper, 2 level
    // 11 and 3 level 16.
    strs("help.bin",
        "Use the arrow keys to walk. Fire selects in menus, the left soft key opens the menu. In each room "
            + "collect every goal star; then the exit lights up. Walk up into the exit to finish the room. "
            + "Coins give bonus points. Keys open locks of their colour: walk into the lock. Push blocks by "
            + "walking into them; a block fills a hole, an ice block in water makes a bridge. On ice you slide "
            + "until something stops you. Water and holes are deadly, and so are the wandering creatures. "
            + "Guards catch you when you come within two steps in a straight line. Cracked floor breaks "
            + "after you leave it. Doors in the hall open as you finish more rooms. Artifacts give you new "
            + "powers. If you get stuck, restart the room from the menu.",
        "Welcome to the tower! Walk up into a door to enter a room. Finish rooms to open more doors.",
        "Push a block into the hole to cross it. An ice block pushed into water turns it into floor.",
        "Stand still on the blue pad with the Twin Stone to swap into the creature. Bring it to the pink "
            + "pad to swap back.");
    // Page n is the one read by story(x, y, n) in levels(), from 0 to 9.
    strs("story.bin",
        "Page 1: The tower was built to keep the sleeping stones safe.",
        "Page 2: Each room was locked so that only a patient walker could pass.",
        "Page 3: The builders loved blocks. Holes everywhere, and blocks to fill them.",
        "Page 4: One winter the pond froze, and nobody could stop sliding.",
        "Page 5: The creatures came later. They mean no harm, but do not touch them.",
        "Page 6: Some paths are only seen by those who carry the Lantern Stone.",
        "Page 7: The Strong Stone gives the arms of a giant.",
        "Page 8: The Twin Stone lets two minds trade places.",
        "Page 9: The last door waits for those who finished every room.",
        "Page 10: You have read it all. The tower thanks you.");
    // Index 0 is the text shown when the Lantern Stone is taken.
    strs("artifacts.bin",
        "The Lantern Stone. Hidden floor, passages and treasure near you become visible.",
        "The Strong Stone. You can now push the heavy dark blocks.",
        "The Twin Stone. Stand still on a blue pad to swap into a nearby creature.");
  }

  // ---------- levels ----------

  /** map character: tile, actor record (-1 none), auto event type (-1 none). */
  static final Map<Character, int[]> LEGEND = new HashMap<>();

  static void def(String chars, int... v) {
    // Every character in chars maps to the same array instance.
    for (char c : chars.toCharArray()) LEGEND.put(c, v);
  }

  static {
    // Tile 36 has no entry in tileColours, so walls draw in WALL.
    def("#", 36, -1, -1); def(".", 0, -1, -1); def("~", 14, -1, -1); def("o", 22, -1, -1);
    def("_", 13, -1, -1); def("c", 11, -1, -1); def("b", 23, -1, -1); def("E", 74, -1, -1);
    def("D", 25, -1, -1); def("+", 8, -1, -1); def("1", 71, -1, -1); def("2", 72, -1, -1);
    def("3", 73, -1, -1); def("p", 4, -1, -1); def("q", 5, -1, -1); def("|", 40, -1, -1);
    def("v", 29, -1, -1); def("l", 30, -1, -1); def("r", 31, -1, -1); def("w", 37, -1, -1);
    def("h", 0, -1, 9); // hidden floor: looks like a hole until the Lantern Stone
    def("H", 0, 34, 6); // hidden coin (score kind 16)
    def("@", 0, 0, -1); // hero (kind 0 facing up)
    def("K", 0, 6, -1); // sign keeper (kind 1 facing down), give it an event 50
    def("g", 0, 29, -1); // goal (kind 11)
    def("P", 0, 30, -1); // story page (kind 12), give it an event 51
    def("k", 0, 31, -1); def("j", 0, 32, -1); def("i", 0, 33, -1); // keys kind 13, 14, 15
    def("$", 0, 34, -1); def("%", 0, 35, -1); def("&", 0, 36, -1); def("*", 0, 37, -1); // score 16..19
    def("B", 0, 26, -1); def("M", 0, 27, -1); def("I", 0, 28, -1); // blocks kind 8, heavy 9, ice 10
    def("F", 0, 17, -1); // kind 4 creature facing right (reverses when blocked)
    def("R", 0, 9, -1); // kind 2 creature facing right (turns right when blocked)
    def("G", 0, 23, -1); // kind 5 guard facing left
    def("6", 0, 24, -1); // kind 6 guard
    def("J", 0, 25, -1); // kind 7 jumper (flees when the hero comes next to it)
    def("A", 0, 38, -1); def("Z", 0, 39, -1); def("X", 0, 40, -1); // artifacts kind 20, 21, 22
  }

  static final Map<Integer, byte[]> LEVELS = new TreeMap<>();

  /** events: {x, y, type, data, requirement}; a door's data is its level number. */
  static void level(int n, String[] rows, int[]... events) throws IOException {
    int w = rows[0].length(), h = rows.length;
    // At most 400 cells, where the 10x16 last level has 160.
    if (w * h > 400) throw new IllegalStateException("level " + n + " too big");
    ByteArrayOutputStream tiles = new ByteArrayOutputStream(), act = new ByteArrayOutputStream();
    List<int[]> ev = new ArrayList<>();
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        int[] v = LEGEND.get(rows[y].charAt(x));
        // Every row must match the first row's width and use only legend characters.
        if (rows[y].length() != w || v == null) throw new IllegalStateException("level " + n + " row " + y);
        tiles.write(v[0]);
        // Each actor is three bytes: record, x and y.
        if (v[1] >= 0) { act.write(v[1]); act.write(x); act.write(y); }
        // Legend events get data 0 and requirement 0, and they come before the explicit ones.
        if (v[2] >= 0) ev.add(new int[] {x, y, v[2], 0, 0});
      }
    ev.addAll(Arrays.asList(events));
    // At most 31 events, legend ones included.
    if (ev.size() > 31) throw new IllegalStateException("level " + n + " events");
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    // Layout is int 0, int cell count, byte width, byte height, one byte per tile row by row, int
    // 0, a zero byte, the int actor byte length and the actors, then the int event byte length (6
    // per event) and the events.
    d.writeInt(0);
    d.writeInt(w * h);
    d.writeByte(w);
    d.writeByte(h);
    d.write(tiles.toByteArray());
    d.writeInt(0);
    d.writeByte(0); // no separate overlays
    d.writeInt(act.size());
    d.write(act.toByteArray());
    d.writeInt(6 * ev.size());
    for (int[] e : ev) {
      // Each event is six bytes: 0, x, y, type, data and requirement.
      d.writeByte(0); d.writeByte(e[0]); d.writeByte(e[1]); d.writeByte(e[2]);
      // For a door (type 0) data is stored as level - 9, so level 9 becomes 0 and level 52 becomes
      // 43. Other types keep data as given.
      d.writeByte(e[2] == 0 ? e[3] - 9 : e[3]); d.writeByte(e[4]);
    }
    LEVELS.put(n, b.toByteArray());
  }

  /**
   * A door's req is the number of finished levels it needs (see the hub).
   */
  static int[] door(int x, int y, int lv, int req) { return new int[] {x, y, 0, lv, req}; }
  static int[] sign(int x, int y, int help) { return new int[] {x, y, 50, help, 0}; }
  static int[] story(int x, int y, int page) { return new int[] {x, y, 51, page, 0}; }

  static void levels() throws IOException {
    // Hub. Hero starts at (3,10). Doors (entered moving up): L9 (3,7) and L10 (7,7) open at once,
    // L11 (3,4) after 1 finished level, L12 (5,4) 2, L13 (7,4) 3, L14 (1,1) 4, L15 (3,1) 5,
    // L16 (5,1) 6, L52 (7,1) after all 8. Sign keeper at (5,7): push up against it from (5,8).
    level(0, new String[] {
        "##########",
        "#D#D#D#D##",
        "#........#",
        "#........#",
        "#.#D#D#D.#",
        "#........#",
        "#........#",
        "#.#D#K#D.#",
        "#........#",
        "#~..~~..~#",
        "#..@.....#",
        "##########"},
        door(3, 7, 9, 0), door(7, 7, 10, 0), door(3, 4, 11, 1), door(5, 4, 12, 2), door(7, 4, 13, 3),
        door(1, 1, 14, 4), door(3, 1, 15, 5), door(5, 1, 16, 6), door(7, 1, 52, 8), sign(5, 7, 1));
    // L9 First Steps: hero (2,6), goal (2,3), exit (2,1), story page 0 at (1,5) off the path.
    // Solve: up x3 collects the goal, wait ~2 s for the exit to open, up x2 enters the exit.
    level(9, new String[] {
        "#####",
        "##E##",
        "#...#",
        "#.g.#",
        "#...#",
        "#P..#",
        "#.@.#",
        "#####"}, story(1, 5, 0));
    // L10 The Locked Room: key (1,4) opens the red lock (4,3); goal (1,2); exit (4,1); cracked floor
    // (3,4),(5,4) (breaks after two crossings or 1 s standing); page 1 at (2,4); coins. Solve: up, left x3, up (key), down, right x3, up, up (unlock, wait), up x2,
    // left x3 (goal), right x3, up.
    level(10, new String[] {
        "#########",
        "####E####",
        "#g.....$#",
        "####1####",
        "#kPc.c.%#",
        "#.......#",
        "#$..@..*#",
        "#########"}, story(2, 4, 1));
    // L11 Block and Hole: push the block (1,4) up twice to fill the hole (1,2) and reach goal (1,1);
    // push the ice block (7,4) up twice into the water (7,2) to make floor and reach goal (7,1).
    // Sign keeper (3,1) read from (3,2). Exit (4,1), page 2 at (4,3).
    level(11, new String[] {
        "#########",
        "#g#KE.#g#",
        "#o#...#~#",
        "#.#.P.#.#",
        "#B.....I#",
        "#$..@..%#",
        "#########"}, sign(3, 1, 2), story(4, 3, 2));
    // L12 Frozen Pond: walk up from (4,6) to (4,2); left slides over the ice to goal (1,2), right
    // slides to goal (7,2). Ice lanes start from floor (a slide cannot be nudged round corners).
    // Fence tiles: 40 at (1,4),(7,4) (up/down only), 30/31 at (2,4),(6,4), 29 at (2,6),(6,6).
    // Coins (1,3),(7,3) below the goals, page 3 at (7,5) (slide right from (4,5)). Exit (4,1).
    level(12, new String[] {
        "#########",
        "####E####",
        "#g__.__g#",
        "#$##.##%#",
        "#|l...r|#",
        "#.__.__P#",
        "#.v.@.v.#",
        "#########"}, story(7, 5, 3));
    // L13 Creature Walk: a kind 4 creature bounces along row 4; cross it at (4,4) when it is away.
    // Guard (kind 5) at (7,2) catches the hero at (5,2)/(6,2): keep to x<=4 in row 2.
    // Goals (1,2) and (1,6), jumper (6,6) flees, bush (2,6), exit (4,1), page 4 at (3,2).
    level(13, new String[] {
        "#########",
        "####E####",
        "#g.P...G#",
        "####.####",
        "#F......#",
        "####.####",
        "#gb.@.J$#",
        "#########"}, story(3, 2, 4));
    // L14 Hidden Paths: take the Lantern Stone (1,6); then the hidden floor (6,3),(6,4) in the chasm
    // and the hidden coin (7,6) appear. Goals (1,2),(7,2), exit (4,1), page 5 at (4,2).
    level(14, new String[] {
        "#########",
        "####E####",
        "#g..P..g#",
        "#oooooho#",
        "#oooooho#",
        "#.......#",
        "#A..@..H#",
        "#########"}, story(4, 2, 5));
    // L15 Heavy Lifting: take the Strong Stone (1,6); then push the heavy block (4,3) up from (4,4)
    // into the hole (4,2) to reach the exit (4,1). Goals (1,3),(7,3), page 6 at (7,6).
    level(15, new String[] {
        "#########",
        "####E####",
        "####o####",
        "#g##M##g#",
        "#.......#",
        "#....%..#",
        "#Z..@..P#",
        "#########"}, story(7, 6, 6));
    // L16 Two Minds: take the Twin Stone (1,5), stand still on the blue pad (2,3) to swap into the
    // creature (row 3, x 5..7, behind the wall); walk it over the water to the goal (7,1), then stand
    // still on the pink pad (6,4) to swap back; the hero walks up into the exit (3,1) from (3,2).
    // Sign keeper (1,1) read from (1,2). Page 7 at (6,5).
    level(16, new String[] {
        "#########",
        "#K.E#~~g#",
        "#...#~~~#",
        "#.p.#F~~#",
        "#...#~q~#",
        "#X.@#~P~#",
        "#########"}, sign(1, 1, 3), story(6, 5, 7));
    // L52 The Last Door (12 rows scroll): from (5,14) take key 15 by sliding left on the ice row 12,
    // slide back to (4,12), push the block (4,11) up into the hole (4,10), goal (1,10), open lock 73
    // (4,9), cross the creature room (a kind 2 circles rows 6-8) up column 4 taking key 14 at (4,7),
    // open lock 72 (4,4), goals (1,2),(8,2), jumper (6,2), pages 8 (4,2) and 9 (8,10), exit (4,1).
    level(52, new String[] {
        "##########",
        "####E#####",
        "#g..P.J.g#",
        "#........#",
        "####2#####",
        "####.#####",
        "#R.......#",
        "#...j....#",
        "#........#",
        "####3#####",
        "#g..o...P#",
        "####B#####",
        "#i__.___$#",
        "#.cc.....#",
        "#....@..&#",
        "##########"}, story(4, 2, 8), story(8, 10, 9));
    // Level n goes to file n/16+1, slot n%16, so level 9 goes to lvs1 slot 9 and level 52 to lvs4
    // slot 4. Each file holds int 16, then 16 int lengths (0 for an empty slot), then the present
    // levels in slot order.
    for (int f = 0; f < 4; f++) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(b);
      d.writeInt(16);
      for (int e = 0; e < 16; e++) {
        byte[] l = LEVELS.get(f * 16 + e);
        d.writeInt(l == null ? 0 : l.length);
      }
      for (int e = 0; e < 16; e++) {
        byte[] l = LEVELS.get(f * 16 + e);
        if (l != null) d.write(l);
      }
      Files.write(OUT.resolve("lvs" + (f + 1) + ".bin"), b.toByteArray());
    }
  }

  // ---------- sounds ----------

  /** A small 8 kHz 8-bit mono WAV: a quiet square tone (hz 0 = silence). */
  static byte[] wav(int hz, int ms) throws IOException {
    // One byte per sample at 8000 samples a second, so 120 ms is 960 bytes.
    int n = 8 * ms;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    // WAV numbers are little-endian and DataOutputStream writes big-endian, hence reverseBytes on
    // every one.
    d.writeBytes("RIFF");
    // The RIFF size counts everything after its own 8 bytes: a 44-byte header plus n samples gives
    // 36 + n.
    d.writeInt(Integer.reverseBytes(36 + n));
    d.writeBytes("WAVEfmt ");
    d.writeInt(Integer.reverseBytes(16));
    // Format 1 (PCM), 1 channel, 8000 Hz, 8000 bytes a second, a 1-byte block and 8 bits.
    d.writeShort(Short.reverseBytes((short) 1));
    d.writeShort(Short.reverseBytes((short) 1));
    d.writeInt(Integer.reverseBytes(8000));
    d.writeInt(Integer.reverseBytes(8000));
    d.writeShort(Short.reverseBytes((short) 1));
    d.writeShort(Short.reverseBytes((short) 8));
    d.writeBytes("data");
    d.writeInt(Integer.reverseBytes(n));
    // 8-bit PCM is unsigned with 128 as silence, and 144 and 112 swing only 16 either side. The
    // level flips every 8000/(2*hz) samples, about 9 at 440 Hz.
    for (int i = 0; i < n; i++) d.writeByte(hz == 0 ? 128 : (i * hz * 2 / 8000) % 2 == 0 ? 144 : 112);
    return b.toByteArray();
  }

  static void sounds() throws IOException {
    // 0 title music, 1 hub music (both loop: silence), 2..14 effects as short beeps
    int[] hz = {0, 0, 440, 523, 659, 392, 784, 880, 587, 330, 262, 698, 494, 220, 196};
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    // The count must match hz.length.
    d.writeInt(15);
    for (int i = 0; i < 15; i++) {
      // The first two, the music, are 250 ms long and the effects 120 ms.
      byte[] w = wav(hz[i], i < 2 ? 250 : 120);
      d.writeInt(w.length);
      d.write(w);
    }
    Files.write(OUT.resolve("s.bin"), b.toByteArray());
  }
}
