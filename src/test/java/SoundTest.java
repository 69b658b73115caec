/*
 * Replaces the title music player with a recording proxy and checks the calls made when the sound
 * option is turned off and back on.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

/** The music follows the sound option (this machine has no audio device: a recording player). */
public class SoundTest {
  @Test
  public void musicStopsAndStartsWithTheSoundOption() throws Exception {
    GameView view = Phone.start();
    Phone.waitForMenu(0);
    int music = (Integer) Phone.get(view, BaseCanvas.class, "music");
    assertEquals("the title music", 0, music);
    List<String> calls = new ArrayList<>();
    Player[] players = (Player[]) Phone.get(view, BaseCanvas.class, "players");
    players[music] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
        (proxy, method, args) -> {
          calls.add(method.getName());
          // setMediaTime returns a primitive long, and a proxy that returns null for it throws a
          // NullPointerException, so 0 is returned instead.
          return method.getReturnType() == long.class ? 0L : null;
        });
    Phone.choose("Options");
    Phone.waitForMenu(1);
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> view.soundVolume == 0, 2000);
    assertEquals("[stop]", calls.toString());
    calls.clear();
    Phone.press(Phone.FIRE);
    Phone.waitFor(() -> view.soundVolume == 255, 2000);
    assertEquals("restarted from the beginning", "[stop, setMediaTime, start]", calls.toString());
  }
}
