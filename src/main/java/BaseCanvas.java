import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas under GameView: paints each frame into a 240x320 off-screen image, turns the phone's
 * keys into the game's key bits, runs the open menu or dialog, and reads resources, records and
 * sounds.
 *
 * Key bits: 1024 up, 2048 down, 4096 left, 8192 right, 16384 fire, 1 any other key. The key
 * tables are indexed by the menu and dialog events (0 up, 1 down, 2 choose, 3 back, 4 scroll up, 5
 * scroll down, 6 close) and list the key bits (keyCodes) or soft key icons (softKeyCodes) that
 * raise each one.
 */
public abstract class BaseCanvas extends Canvas {
  protected static final int KEY_UP = 1024;
  protected static final int KEY_DOWN = 2048;
  protected static final int KEY_LEFT = 4096;
  protected static final int KEY_RIGHT = 8192;
  protected static final int KEY_FIRE = 16384;
  protected static final int KEY_OTHER = 1;
  /** The phone's left and right soft key codes. */
  private static final int SOFT_LEFT = -6;
  private static final int SOFT_RIGHT = -7;
  /** A soft key press in the key queue is stored as this plus the side. */
  private static final int SOFT_KEY = -100;
  private static final int REPEAT_PERIOD = 100;
  private static final String RECORD_STORE = "save";
  private static final String[] SOUND_TYPES = {"audio/x-wav"};

  public long lastTick;
  /**
   * 0 with no panel open, 1 while a menu is open, 2 while a dialog is open.
   */
  public int panelMode;
  public int keyState;
  public int[][] keyCodes = new int[7][0];
  public int[][] softKeyCodes = new int[7][0];
  public int menuId = -1;
  public String[] menuItems;
  public int menuSelection;
  public int menuWidth;
  public int menuHeight;
  public int dialogId = -1;
  public int dialogHeight;
  public int textHeight;
  /**
   * Music starts only while this is above 0.
   */
  public int soundVolume = 255;
  public boolean vibration = true;

  private final MIDlet midlet;
  private final Image screen = Image.createImage(240, 320);
  private final Random generator = new Random();
  /**
   * Presses queued by keyPressed until the next updateTimers, guarded by locking this array.
   * Presses past 32 are dropped.
   */
  private final int[] pressed = new int[32];
  private int pressedCount;
  /** The presses taken from the queue in one frame. */
  private final int[] presses = new int[32];
  /**
   * Key bits waiting for nextKey, oldest first.
   */
  private final int[] keys = new int[32];
  private int keyCount;
  /**
   * Icons on the left and right soft keys; a negative icon makes that key do nothing.
   */
  private int[] softKeys = {-1, -1};
  private int[] cheatKeys = new int[0];
  private int cheatCount;
  private int[] typed = new int[0];
  private int repeatTime;
  private BitmapFont menuFont;
  private int menuSpacing;
  private boolean menuWrap;
  private BitmapFont dialogFont;
  private String dialogText;
  private int[] dialogMetrics;
  private int dialogMargin;
  private int dialogLines;
  private int scrollLine;
  private int scrollStep = 1;
  private int scrollLines = 8;
  private int scrollDelay = 500;
  private byte[][] sounds;
  private int[] soundTypes;
  private Player[] players;
  private int music = -1;

  protected BaseCanvas(MIDlet midlet) {
    this.midlet = midlet;
  }

  public abstract void paintScreen(Graphics graphics);

  public abstract void onSoftKey(int key);

  public abstract void onMenuAction(int event, int menu, int index);

  public abstract void onMenuItem(int item);

  // ---- frame ----

  /** Paints the next frame into the off-screen image and gets it on screen. */
  public void pollEvents() {
    paintScreen(screen.getGraphics());
    repaint();
    serviceRepaints();
  }

  public void requestRepaint() {
    repaint();
  }

  protected void paint(Graphics graphics) {
    graphics.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /** Hands the queued presses to the open menu or dialog, the soft keys and the cheat codes. */
  public void updateTimers(int elapsed) {
    int count;
    // keyPressed fills the queue under the same lock; the presses are copied out so the handlers
    // below run without holding it.
    synchronized (pressed) {
      count = pressedCount;
      System.arraycopy(pressed, 0, presses, 0, count);
      pressedCount = 0;
    }
    for (int i = 0; i < count; i++) {
      int key = presses[i];
      // Soft key presses arrive as SOFT_KEY (left) or SOFT_KEY + 1 (right). Every other entry is a
      // key bit or a digit character, both non-negative, so key - SOFT_KEY is the side.
      if (key <= SOFT_KEY + 1) {
        pressSoftKey(softKeys[key - SOFT_KEY]);
      } else if (!panelKey(key)) {
        // A digit feeds the cheat codes and then reaches the game as an ordinary key.
        if (key >= '0' && key <= '9') {
          typeDigit(key - '0');
          key = KEY_OTHER;
        }
        // Once 32 keys wait unread, further ones are lost.
        if (keyCount < keys.length) {
          keys[keyCount++] = key;
        }
      }
    }
    // While a panel is open, held up or down repeats, first after scrollDelay ms and then every
    // REPEAT_PERIOD. With a delay of 500, repeats come at 500, 600, 700 ms and on.
    int held = keyState & (KEY_UP | KEY_DOWN);
    if (panelMode == 0 || held == 0) {
      repeatTime = 0;
    } else if ((repeatTime += elapsed) >= scrollDelay) {
      // Subtracting the period rather than zeroing leaves the time just under the delay, so the
      // next repeat needs only REPEAT_PERIOD more.
      repeatTime -= REPEAT_PERIOD;
      panelKey(held);
    }
  }

  public void collectGarbage() {
    System.gc();
  }

  public int random(int n) {
    return generator.nextInt(n);
  }

  public String replace(String text, String key, int value) {
    return replace(text, key, String.valueOf(value));
  }

  public String replace(String text, String key, String value) {
    StringBuffer result = new StringBuffer();
    int start = 0;
    // Each match is replaced and the search goes on after it, so the inserted value is never
    // scanned: replace("%a of %a", "%a", 3) gives "3 of 3".
    for (int at; (at = text.indexOf(key, start)) >= 0; start = at + key.length()) {
      result.append(text.substring(start, at)).append(value);
    }
    return result.append(text.substring(start)).toString();
  }

  // ---- keys ----

  protected void keyPressed(int keyCode) {
    int bit = keyBit(keyCode);
    int key = bit;
    // Queue entries: soft keys as SOFT_KEY plus the side, digits as their character code, all else
    // as the key bit.
    if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
      key = SOFT_KEY + (keyCode == SOFT_LEFT ? 0 : 1);
    } else if (keyCode >= '0' && keyCode <= '9') {
      key = keyCode;
    }
    keyState |= bit;
    // A fresh press restarts the repeat delay.
    repeatTime = 0;
    synchronized (pressed) {
      if (pressedCount < pressed.length) {
        pressed[pressedCount++] = key;
      }
    }
  }

  protected void keyReleased(int keyCode) {
    keyState &= ~keyBit(keyCode);
  }

  private int keyBit(int keyCode) {
    // Soft keys and digits set no bit, so they are never held in keyState.
    if (keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT || keyCode >= '0' && keyCode <= '9') {
      return 0;
    }
    switch (getGameAction(keyCode)) {
      case UP:
        return KEY_UP;
      case DOWN:
        return KEY_DOWN;
      case LEFT:
        return KEY_LEFT;
      case RIGHT:
        return KEY_RIGHT;
      case FIRE:
        return KEY_FIRE;
      default:
        return KEY_OTHER;
    }
  }

  /** The next queued key press as a key bit, 0 when none is left. */
  public int nextKey() {
    // Keys come out in the order pressed; the rest move down one place.
    if (keyCount == 0) {
      return 0;
    }
    int key = keys[0];
    keyCount--;
    System.arraycopy(keys, 1, keys, 0, keyCount);
    return key;
  }

  /** Adds a key bit (keyCodes) or a soft key icon (softKeyCodes) to those that raise event index. */
  public void bindKey(int[][] table, int code, int index) {
    int[] old = table[index];
    int[] codes = new int[old.length + 1];
    System.arraycopy(old, 0, codes, 0, old.length);
    codes[old.length] = code;
    table[index] = codes;
  }

  /** Cheat codes: the digits of table typed, then a digit below count, raise event 7 with it. */
  public void setKeyTable(int count, int[] table) {
    cheatCount = count;
    cheatKeys = table;
    // One longer than the table: the last typed digit is the cheat's number.
    typed = new int[table.length + 1];
  }

  /** GameView paints the soft key icons itself (paintScreen), so no layout is kept here. */
  public void setSoftKeyLayouts(int[][] layouts) {
  }

  public void setSoftKeys(int[] icons) {
    // Only the first two icons are used.
    softKeys = new int[] {icons[0], icons[1]};
  }

  /** Shows icon on the left soft key. */
  public void showSoftKeys(int icon) {
    // The right soft key keeps its icon.
    softKeys[0] = icon;
    repaint();
  }

  public int softKeyIcon(int side) {
    return softKeys[side];
  }

  private static boolean bound(int[] codes, int code) {
    for (int i = codes.length; --i >= 0;) {
      if (codes[i] == code) {
        return true;
      }
    }
    return false;
  }

  private void pressSoftKey(int icon) {
    if (icon < 0) {
      return;
    }
    // In a menu the soft keys bound to choose (2) or back (3), in a dialog those bound to close
    // (6), act on the panel; any other icon goes to onSoftKey.
    if (panelMode == 1 && bound(softKeyCodes[2], icon)) {
      menuEvent(2);
    } else if (panelMode == 1 && bound(softKeyCodes[3], icon)) {
      menuEvent(3);
    } else if (panelMode == 2 && bound(softKeyCodes[6], icon)) {
      menuEvent(6);
    } else {
      onSoftKey(icon);
    }
  }

  /**
   * Raises the event that key is bound to in the open menu or dialog; false when there is none. A
   * panel takes keys once its soft key shows (not while it opens, nor behind the paused screen).
   */
  private boolean panelKey(int key) {
    // A menu answers events 0 to 3, a dialog 4 to 6.
    int first = panelMode == 1 ? 0 : 4;
    int last = panelMode == 1 ? 3 : 6;
    for (int event = first; panelMode != 0 && softKeys[0] >= 0 && event <= last; event++) {
      // In a dialog the keys bound to choose also close it.
      if (bound(keyCodes[event], key) || event == 6 && bound(keyCodes[2], key)) {
        menuEvent(event);
        return true;
      }
    }
    return false;
  }

  private void typeDigit(int digit) {
    int length = typed.length;
    if (length == 0) {
      return;
    }
    System.arraycopy(typed, 1, typed, 0, length - 1);
    typed[length - 1] = digit;
    // The earlier digits must match the table in order; the newest is not compared. With table {1,
    // 2} and cheatCount 3, typing 1 2 0 raises event 7 with 0. With an empty table any digit below
    // cheatCount fires.
    for (int i = length - 1; --i >= 0;) {
      if (typed[i] != cheatKeys[i]) {
        return;
      }
    }
    if (digit < cheatCount) {
      onMenuAction(7, digit, 0);
    }
  }

  private void menuEvent(int event) {
    int count = panelMode == 1 ? menuItems.length : 0;
    switch (event) {
      case 0:
      case 1:
        menuSelection += event == 0 ? -1 : 1;
        // Moving past either end wraps when menuWrap is set, otherwise stays on the end item.
        if (menuSelection < 0) {
          menuSelection = menuWrap ? count - 1 : 0;
        } else if (menuSelection >= count) {
          menuSelection = menuWrap ? 0 : count - 1;
        }
        onMenuAction(event, menuId, menuSelection);
        return;
      case 4:
      case 5: {
        int line = scrollLine + (event == 4 ? -scrollStep : scrollStep);
        // With 12 lines and 8 in view the top line runs 0 to 4. When all lines fit, max is
        // negative and the clamp below keeps 0.
        int max = dialogLines - scrollLines;
        line = line > max ? max : line;
        line = line < 0 ? 0 : line;
        // No event at either limit, so a held key at the end raises nothing.
        if (line != scrollLine) {
          scrollLine = line;
          onMenuAction(event, dialogId, scrollLine);
        }
        return;
      }
      default:
        // Choose, back and close end the panel before the callback, so the callback may open a new
        // one.
        panelMode = 0;
        onMenuAction(event, event == 6 ? dialogId : menuId, menuSelection);
        return;
    }
  }

  // ---- menus ----

  /** Opens menu with the items; spacing is added below each line; wrap lets the selection wrap. */
  public void setupMenu(int menu, String[] items, BitmapFont font, int spacing, boolean wrap) {
    menuId = menu;
    menuItems = items;
    menuFont = font;
    menuSpacing = spacing;
    menuWrap = wrap;
    menuSelection = 0;
    menuWidth = 0;
    for (int i = items.length; --i >= 0;) {
      int width = font.textWidth(items[i]);
      menuWidth = width > menuWidth ? width : menuWidth;
    }
    // Each item takes lineHeight plus spacing: 3 items of 12 with spacing 4 give 48.
    menuHeight = items.length * (font.lineHeight + spacing);
    panelMode = 1;
  }

  /** Draws the items in a box menuWidth wide at (x, y), each placed in it by anchor. */
  public void drawMenu(Graphics graphics, int x, int y, int anchor) {
    for (int i = 0; i < menuItems.length; i++) {
      int[] bounds = getItemBounds(i, anchor);
      onMenuItem(i);
      menuFont.drawText(graphics, menuItems[i], x + bounds[0], y + bounds[1], Graphics.TOP | Graphics.LEFT);
    }
    // A palette set while drawing the items would keep shifting later text in this font, so it is
    // cleared.
    menuFont.palette = null;
  }

  /** {x, y, width, height} of an item inside the menu box. */
  public int[] getItemBounds(int index, int anchor) {
    int width = menuFont.textWidth(menuItems[index]);
    int x = 0;
    if ((anchor & Graphics.HCENTER) != 0) {
      // Subtraction binds before the shift: a 60 wide item in a 100 wide box starts at 20.
      x = menuWidth - width >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x = menuWidth - width;
    }
    return new int[] {x, index * (menuFont.lineHeight + menuSpacing), width, menuFont.lineHeight};
  }

  public void selectMenuItem(String label) {
    // The lowest matching index wins; without a match the selection stays.
    for (int i = menuItems.length; --i >= 0;) {
      if (menuItems[i].equals(label)) {
        menuSelection = i;
      }
    }
  }

  /** Stops a held key from repeating. */
  public void resetMenuScroll() {
    repeatTime = 0;
  }

  // ---- dialogs ----

  /** Scrolling: lines per step, lines in view, ms a key is held before it repeats. */
  public void configureScroll(int step, int lines, int delay) {
    scrollStep = step;
    scrollLines = lines;
    scrollDelay = delay;
  }

  public void resetScroll() {
    scrollLine = 0;
  }

  public void setupDialog(int dialog, String text, int[] metrics, BitmapFont font, int width, int margin) {
    dialogId = dialog;
    dialogText = text;
    dialogMetrics = metrics;
    dialogFont = font;
    dialogMargin = margin;
    // metrics must have room for 4 entries plus 2 per line; the lines are left-aligned (mode 0).
    layoutText(font, text, width, metrics, 0);
    dialogLines = metrics[1];
    // Tall enough for the lines in view: 20 lines, 8 in view, lineHeight 10 and margin 4 give 88.
    int shown = dialogLines < scrollLines ? dialogLines : scrollLines;
    dialogHeight = shown * font.lineHeight + 2 * margin;
    // scrollLine is not reset here; call resetScroll for a dialog that should start at its top.
    panelMode = 2;
  }

  public void drawDialog(Graphics graphics, int x, int y) {
    drawLines(graphics, dialogFont, dialogText, dialogMetrics, scrollLine, scrollLines, x, y + dialogMargin, false);
  }

  /** Bit 1: more text above, bit 2: more below. */
  public int scrollArrows() {
    return (scrollLine > 0 ? 1 : 0) | (scrollLine + scrollLines < dialogLines ? 2 : 0);
  }

  // ---- text ----

  /**
   * Breaks text into lines no wider than width. metrics: [0] block height, [1] line count, [2]
   * width, [3] mode (1 centres the lines), then the start and end of each line.
   */
  public void layoutText(BitmapFont font, String text, int width, int[] metrics, int mode) {
    int lines = 0;
    int length = text.length();
    int start = 0;
    // Each pass makes one line. A newline always ends a line, and two newlines in a row give an
    // empty line whose start equals its end.
    while (start < length) {
      int end = start;
      int fit = -1;
      while (end < length && text.charAt(end) != '\n') {
        int next = text.indexOf(' ', end + 1);
        int newline = text.indexOf('\n', end + 1);
        // The next break is whichever of the next space or newline comes first, else the end of
        // the text.
        next = next < 0 || newline >= 0 && newline < next ? newline : next;
        next = next < 0 ? length : next;
        // The first word of a line is always taken, so a word wider than width gets a line of its
        // own instead of stalling the layout.
        if (fit >= 0 && font.textWidth(text.substring(start, next)) > width) {
          break;
        }
        fit = end = next;
      }
      metrics[4 + 2 * lines] = start;
      metrics[5 + 2 * lines] = end;
      lines++;
      // The one space or newline at the break belongs to no line.
      start = end < length && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
    }
    // Empty text gives no lines and a height of 0.
    metrics[0] = lines * font.lineHeight;
    metrics[1] = lines;
    metrics[2] = width;
    metrics[3] = mode;
  }

  public void drawTextBlock(Graphics graphics, BitmapFont font, String text, int[] metrics, int x, int y) {
    drawLines(graphics, font, text, metrics, 0, metrics[1], x, y, false);
  }

  /** From line first on; inClip skips the lines outside the clip. */
  public void drawTextBlock(Graphics graphics, BitmapFont font, String text, int[] metrics, int first, int x, int y,
      boolean inClip) {
    drawLines(graphics, font, text, metrics, first, metrics[1], x, y, inClip);
  }

  private void drawLines(Graphics graphics, BitmapFont font, String text, int[] metrics, int first, int count, int x,
      int y, boolean inClip) {
    // Never past the last laid-out line.
    int last = first + count < metrics[1] ? first + count : metrics[1];
    for (int line = first; line < last; line++, y += font.lineHeight) {
      // A line wholly above or below the clip is skipped but still moves y on.
      if (inClip && (y + font.lineHeight < graphics.getClipY() || y > graphics.getClipY() + graphics.getClipHeight())) {
        continue;
      }
      String part = text.substring(metrics[4 + 2 * line], metrics[5 + 2 * line]);
      if (metrics[3] == 1) {
        // Centred lines are centred in the width given to layoutText.
        font.drawText(graphics, part, x + (metrics[2] >> 1), y, Graphics.TOP | Graphics.HCENTER);
      } else {
        font.drawText(graphics, part, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  // ---- resources ----

  public DataInputStream openResource(String path) {
    return new DataInputStream(getClass().getResourceAsStream(path));
  }

  /** Archives: entry count, the length of each entry, then the entries. */
  public void seekEntry(DataInputStream stream, int entry) throws IOException {
    int skip = 0;
    // The whole length table is read first, so the stream stands at entry 0. Then the lengths of
    // the entries before the wanted one are skipped: lengths 10, 20, 30 and entry 2 skip 30 bytes.
    for (int i = stream.readInt(); --i >= 0;) {
      int length = stream.readInt();
      skip += entry-- > 0 ? length : 0;
    }
    while (skip > 0) {
      // skipBytes may skip fewer bytes than asked.
      skip -= stream.skipBytes(skip);
    }
  }

  /** An image: its byte length, then the PNG. */
  public Image readImage(DataInputStream stream) throws IOException {
    byte[] data = new byte[stream.readInt()];
    stream.readFully(data);
    return Image.createImage(data, 0, data.length);
  }

  /** A string file: the count, then the strings; an empty one stands for none. */
  public String[] readStrings(String path) throws IOException {
    DataInputStream stream = openResource(path);
    String[] strings = new String[stream.readShort()];
    for (int i = 0; i < strings.length; i++) {
      strings[i] = stream.readUTF();
      if (strings[i].length() == 0) {
        strings[i] = null;
      }
    }
    stream.close();
    return strings;
  }

  public String readString(String path, int index) {
    try {
      // Reads the whole file on each call; an index out of range throws rather than giving null.
      return readStrings(path)[index];
    } catch (IOException e) {
      return null;
    }
  }

  // ---- records ----

  public byte[] loadRecord(int id) {
    try {
      RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
      // Record ids start at 1, so id n is record n + 1; a record not yet written reads as null.
      byte[] data = store.getNumRecords() > id ? store.getRecord(id + 1) : null;
      store.closeRecordStore();
      return data;
    } catch (Exception e) {
      return null;
    }
  }

  /** Returns false when the record store can't be written. */
  public boolean saveRecord(int id, byte[] data) {
    try {
      RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
      // In a fresh store, saving ids in order 0, 1, 2 keeps id n at record n + 1. Saving id 3
      // first stores it as record 1, where loadRecord(0) finds it.
      if (store.getNumRecords() > id) {
        store.setRecord(id + 1, data, 0, data.length);
      } else {
        store.addRecord(data, 0, data.length);
      }
      store.closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // ---- sound ----

  /** A sound file: the count, then each sound's byte length and bytes; table: each one's type. */
  public void loadSounds(String path, int[] table) {
    try {
      DataInputStream stream = openResource(path);
      sounds = new byte[stream.readInt()][];
      for (int i = 0; i < sounds.length; i++) {
        sounds[i] = new byte[stream.readInt()];
        stream.readFully(sounds[i]);
      }
      stream.close();
    } catch (IOException e) {
      // Unreadable sounds leave an empty list.
      sounds = new byte[0][];
    }
    soundTypes = table;
    players = new Player[sounds.length];
  }

  /** Readies sound on channel 0 (music, loops) or 1 (effects). */
  public void loadSound(int sound, int channel) {
    // A sound is readied once, so its loop count stays as set for the channel it was first readied
    // on.
    if (players[sound] != null) {
      return;
    }
    try {
      Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), SOUND_TYPES[soundTypes[sound]]);
      player.realize();
      player.prefetch();
      // -1 loops without end.
      player.setLoopCount(channel == 0 ? -1 : 1);
      players[sound] = player;
    } catch (Throwable e) {
      // no audio device: the game goes on silently
    }
  }

  /** Priority 0 plays sound as the music, which is remembered even while the sound is off. */
  public void playSound(int sound, int priority) {
    if (priority == 0) {
      stopMusic();
      // Remembered before loading, so startMusic can start it later even if it cannot start now.
      music = sound;
      loadSound(sound, 0);
      startMusic();
      return;
    }
    loadSound(sound, 1);
    start(players[sound]);
  }

  public void stopSound() {
    // No players exist before loadSounds.
    for (int i = players == null ? 0 : players.length; --i >= 0;) {
      stop(players[i]);
    }
  }

  public void stopMusic() {
    if (music >= 0) {
      stop(players[music]);
    }
  }

  public void startMusic() {
    if (music >= 0 && soundVolume > 0) {
      start(players[music]);
    }
  }

  /**
   * Catches every Throwable, so a sound that could not be readied (a null player) is passed over
   * quietly.
   */
  private static void start(Player player) {
    try {
      // Stopping and rewinding first makes a sound that is already playing start again from its
      // beginning.
      player.stop();
      player.setMediaTime(0);
      player.start();
    } catch (Throwable e) {
      // no audio device
    }
  }

  private static void stop(Player player) {
    try {
      player.stop();
    } catch (Throwable e) {
      // not started or no audio device
    }
  }

  public void vibrate(int ms) {
    if (vibration) {
      Display.getDisplay(midlet).vibrate(ms);
    }
  }
}
