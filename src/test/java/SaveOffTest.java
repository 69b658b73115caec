import java.io.File;

import org.junit.Test;

/** Where the record store can't be written, message 4 (saving off) shows first. */
public class SaveOffTest {
  @Test
  public void aRecordStoreThatCannotBeWrittenTurnsSavingOff() throws Exception {
    File home = Phone.home();
    // the emulator keeps this MIDlet's records in the folder .microemulator/suite-null: a file
    // there instead makes every write fail
    new File(home, ".microemulator").mkdirs();
    new File(home, ".microemulator/suite-null").createNewFile();
    GameView view = Phone.start();
    // The saving-off message comes before the main menu, and the left soft key closes it.
    Phone.waitFor(() -> Phone.state() == 82 && view.dialogId == 4, 30000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitForMenu(0);
  }
}
