import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** First start, sound question, intro, saved settings; Rng's storage and formatText. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
  static String line(int resource, int id) throws Exception {
    return new String(ImageLoader.loadBytes(resource), "UTF-8").split("\n")[id];
  }

  static String leftSoftKey() {
    return ((Command)Ride.field(Phone.game.displayCanvas, "gameCommand")).getLabel();
  }

  @Test
  public void test1LanguageListPicksTheLanguage() throws Exception {
    Phone.start();
    Phone.waitFor("language list", 5000, () -> Dialog.active && Phone.game.appState == 1);
    assertArrayEquals(new String[]{"English", "Deutsch"}, ImageLoader.listLanguages());
    assertEquals(0, Rng.selectedItem);
    assertEquals(line(32, 69), leftSoftKey());
    Phone.key(Phone.DOWN);
    assertEquals(1, Rng.selectedItem);
    assertEquals(line(33, 69), leftSoftKey());
    Phone.key(Phone.DOWN);
    assertEquals("the highlight stays on the last language", 1, Rng.selectedItem);
    Phone.key(Phone.FIRE);
    Phone.waitFor("sound question", 5000, () -> Phone.game.appState == 2);
    assertEquals(1, Rng.getSlot(2));
    assertEquals(line(33, 75), ImageLoader.getText(75));
  }

  @Test
  public void test2NoToSoundTurnsItOff() {
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitFor("intro", 5000, () -> Phone.game.appState == 3);
    assertEquals(1, Rng.getSlot(3));
  }

  @Test
  public void test3KeysSkipTheIntroAndLoadingEndsInTheMenu() {
    long start = System.currentTimeMillis();
    Phone.key(Phone.FIRE);
    Phone.pause(100);
    Phone.key(Phone.FIRE);
    Phone.waitFor("main menu", 6000, () -> Phone.game.appState == -1 && Rng.getState() == 0);
    assertTrue("splash and loading screen were skipped", System.currentTimeMillis() - start < 7000);
  }

  @Test
  public void test4ExitSavesTheLanguageAndTheNextStartSkipsTheList() throws Exception {
    Phone.pause(200);
    // Without a ride in progress the last entry of the main menu is Exit; UP wraps to it.
    Phone.key(Phone.UP);
    Phone.key(Phone.FIRE);
    Phone.waitFor("settings", 5000, () -> Rng.openInput("settings") != null);
    DataInputStream in = Rng.openInput("settings");
    assertEquals(1, in.readInt());
    // Slot 2 is cleared so the check below shows the language coming from the saved settings, not
    // from the running game.
    Rng.setSlot(2, 0);
    EAS3D next = new EAS3D();
    assertEquals("the constructor reads the saved language", line(33, 75), ImageLoader.getText(75));
    // With a saved language, startApp skips the list and goes straight to the sound question,
    // state 2.
    next.startApp();
    Phone.waitFor("sound question", 5000, () -> next.appState == 2);
  }

  @Test
  public void test5RecordStores() throws Exception {
    assertNull(Rng.openInput("absent"));
    DataOutputStream out = Rng.openOutput("roundtrip");
    out.writeInt(1234);
    out.writeByte(7);
    Rng.flushStore();
    out = Rng.openOutput("roundtrip");
    out.writeInt(99);
    Rng.flushStore();
    DataInputStream in = Rng.openInput("roundtrip");
    assertEquals("a second write replaces the record", 99, in.readInt());
    // -1 is the end of the data: after the new int, nothing of the old 1234 and 7 is left.
    assertEquals(-1, in.read());
  }

  @Test
  public void test6FormatText() {
    ImageLoader.selectLanguage(0);
    String text = ImageLoader.formatText(50, new String[]{"2", "5"});
    assertFalse(text.contains("{"));
    // Text 50 places its second argument before its first, so 5 is printed ahead of 2.
    assertTrue(text.indexOf('5') < text.indexOf('2'));
    assertEquals(ImageLoader.getText(0).replace("{0}", "10"), ImageLoader.formatText(0, new String[]{"10"}));
  }
}
