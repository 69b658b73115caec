import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the one GameView full screen and passes the phone's pause and exit to it. */
public final class Main extends MIDlet {
  GameView view;

  protected void startApp() {
    // startApp runs again after each pause; the view is built only the first time.
    if (view == null) {
      view = new GameView(this);
      view.setFullScreenMode(true);
      Display.getDisplay(this).setCurrent(view);
      view.start();
    } else {
      view.resume();
    }
  }

  protected void pauseApp() {
    view.pause();
  }

  public void destroyApp(boolean unconditional) {
    view.stop();
  }
}
