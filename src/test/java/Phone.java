import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Starts the game in MicroEmulator (240x320) in this JVM and drives it as a player would. */
final class Phone {
  /**
   * Negative codes are for the arrows, fire and soft keys, while number keys are sent as their
   * chars (see type).
   */
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int SOFT_LEFT = -6;
  static final int SOFT_RIGHT = -7;

  static Main midlet;
  static GameView view;

  private Phone() {
  }

  private static File home;

  /** The emulator's home folder for this JVM (its settings and record stores): a new one. */
  static File home() throws IOException {
    // Made once per JVM, so every test in it shares the same settings and record stores.
    if (home == null) {
      home = Files.createTempDirectory("phone").toFile();
      // Must be set before the emulator starts, which is why start calls home() first.
      System.setProperty("user.home", home.toString());
    }
    return home;
  }

  /** Starts the MIDlet (again, in the same emulator, when it has been destroyed). */
  static GameView start(String... options) throws IOException {
    home();
    // Argument order is the device options, then the caller's, then the MIDlet class and its jad.
    String[] args = new String[options.length + 5];
    System.arraycopy(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system"}, 0, args, 0, 5);
    System.arraycopy(options, 0, args, 5, options.length);
    String[] all = new String[args.length + 3];
    System.arraycopy(args, 0, all, 0, args.length);
    System.arraycopy(new String[] {"Main", "--propertiesjad", "src/main/jad/game.jad"}, 0, all, args.length, 3);
    // The emulator boots only once per JVM, and later starts reuse it.
    if (MIDletBridge.getMicroEmulator() == null) {
      org.microemu.app.Main.main(all);
    } else {
      // a later start in this JVM: the emulator starts the MIDlet again
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    // The view is taken from the MIDlet once both exist, waiting up to 20 s.
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Main && ((Main) MIDletBridge.getCurrentMIDlet()).view != null,
        20000);
    midlet = (Main) MIDletBridge.getCurrentMIDlet();
    view = midlet.view;
    return view;
  }

  static void waitForMenu(int menu) {
    // A menu counts as open in state 81 with the given menu id and panelMode 1.
    waitFor(() -> state() == 81 && view.menuId == menu && view.panelMode == 1, 30000);
  }

  /** Moves the open menu's selection down to label and chooses it. */
  static void choose(String label) {
    // At most one DOWN per item, so a missing label still ends the loop, and Fire is then pressed
    // on whatever is selected.
    for (int i = view.menuItems.length; !label.equals(view.menuItems[view.menuSelection]) && --i >= 0;) {
      press(DOWN);
    }
    press(FIRE);
  }

  static int state() {
    return (Integer) get("state");
  }

  static Object get(String name) {
    return get(view, name);
  }

  static Object get(Object object, String name) {
    return get(object, object.getClass(), name);
  }

  /**
   * type names the class that declares the field, because getDeclaredField sees only that class's
   * own fields and BaseCanvas fields need BaseCanvas.class.
   */
  static Object get(Object object, Class<?> type, String name) {
    try {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(object);
    } catch (ReflectiveOperationException e) {
      // A reflection failure fails the test as an assertion.
      throw new AssertionError(e);
    }
  }

  /** A short press, once the game takes keys again (it drops them while its input is blocked). */
  static void press(int keyCode) {
    // The game drops a key pressed while inputBlockTime is above 0, so the press waits for it.
    waitFor(() -> (Integer) get("inputBlockTime") <= 0, 2000);
    view.keyPressed(keyCode);
    view.keyReleased(keyCode);
    // Gives the game time to act on the press before the next one.
    pause(150);
  }

  /** Holds a key down for ms. */
  static void hold(int keyCode, int ms) {
    // Unlike press, hold does not wait for inputBlockTime.
    view.keyPressed(keyCode);
    pause(ms);
    view.keyReleased(keyCode);
    pause(100);
  }

  /** Types number keys, e.g. a cheat code. */
  static void type(String digits) {
    for (char digit : digits.toCharArray()) {
      press(digit);
    }
  }

  /** In the hub: the cheat code that opens every door, then waits for the hub to come back. */
  static void openAllDoors() {
    type("44220");
    waitFor(() -> state() == 20 && view.getTile(7, 1) == 25, 5000);
  }

  /** Holds a key down until the condition holds. */
  static void holdUntil(int keyCode, BooleanSupplier condition) {
    view.keyPressed(keyCode);
    try {
      waitFor(condition, 15000);
    } finally {
      // Released even on a timeout, so a held key cannot carry into the next step.
      view.keyReleased(keyCode);
    }
  }

  /** Starts a new game from the main menu and waits for the hub. */
  static void newGame() {
    waitForMenu(0);
    choose("New game");
    waitFor(() -> state() == 20 && view.activeActor != null, 10000);
  }

  static void pause(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  static void waitFor(BooleanSupplier condition, int ms) {
    long end = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        // Before start sets view there is no state to read, so it shows "-".
        throw new AssertionError("timed out, state " + (view == null ? "-" : String.valueOf(state())));
      }
      // Polls every 20 ms.
      pause(20);
    }
  }
}
