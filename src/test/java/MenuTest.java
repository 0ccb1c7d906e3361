/*
 * MenuTest runs the game on the phone harness and drives it through Phone keys, waiting on Rng's
 * state. The tests run in name order because each uses what the previous one left behind. test2
 * resumes the ride that test1 left open, and test5 builds on the scores that test4 rated.
 * Reflection through Ride.field reaches scene fields that are not public.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu, its modes, Continue, the challenge list and the high scores, in the running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  /**
   * Shared by all tests; one game runs for the whole class.
   */
  static EAS3D game;

  @BeforeClass
  public static void start() {
    game = Phone.toMenu();
  }

  /** Moves the highlight to the entry with the text and selects it. */
  static void choose(String label) {
    // The assert message lists the labels on screen when the label is missing.
    int index = Arrays.asList(game.titleScreen.getItems()).indexOf(label);
    assertTrue(label + " in " + Arrays.toString(game.titleScreen.getItems()), index >= 0);
    // DOWN wraps at the end of the list, so the loop always reaches index.
    while (Rng.selectedItem != index) {
      Phone.key(Phone.DOWN);
    }
    // FIRE only raises the request; the title's handleRequests carries it out later.
    Phone.key(Phone.FIRE);
  }

  static void toTitle() {
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitFor("title", 10000, () -> Rng.getState() == 0);
    // The pause gives the title time to settle before the next key press.
    Phone.pause(100);
  }

  static void waitForRideBox() {
    Phone.waitFor("ride", 10000, () -> Rng.getState() == 1);
    Phone.waitFor("message box", 5000, () -> Dialog.active && Ride.dialogText() != null);
  }

  @Test
  public void test1EachModeStartsItsRideAndSoundToggles() {
    // Text 7 starts mode 3, and text 9 below starts mode 5.
    choose(ImageLoader.getText(7));
    waitForRideBox();
    assertEquals(3, Rng.getSlot(9));
    toTitle();
    choose(ImageLoader.getText(9));
    waitForRideBox();
    assertEquals(5, Rng.getSlot(9));
    toTitle();
    choose(ImageLoader.getText(8));
    Phone.waitFor("challenge list", 10000, () -> Rng.getState() == 3);
    // The second entry is challenge 2, which puts 2 in slot 10.
    choose(game.titleScreen.getItems()[1]);
    waitForRideBox();
    assertEquals(4, Rng.getSlot(9));
    assertEquals(2, Rng.getSlot(10));
    toTitle();
    choose(ImageLoader.getText(35));
    Phone.waitFor("riders list", 10000, () -> Rng.getState() == 3);
    // The right soft key is Back on the riders list.
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitFor("back to the main menu", 10000, () -> Rng.getState() == 0);
    choose(ImageLoader.getText(35));
    Phone.waitFor("riders list", 10000, () -> Rng.getState() == 3);
    choose(ImageLoader.formatText(66, new String[]{"3"}));
    waitForRideBox();
    assertEquals(6, Rng.getSlot(9));
    assertEquals(3, Rng.getSlot(11));
    // A fresh ride is started, not a continued one.
    assertEquals(0, Rng.getSlot(7));
    toTitle();
    // Sound is off at this point, so the entry shows text 62; choosing it turns sound on and the
    // entry then shows 53.
    assertEquals(1, Rng.getSlot(3));
    choose(ImageLoader.getText(62));
    Phone.waitFor("sound on", 10000, () -> Rng.getSlot(3) == 0);
    choose(ImageLoader.getText(53));
    Phone.waitFor("sound off", 10000, () -> Rng.getSlot(3) == 1);
    assertTrue(Arrays.asList(game.titleScreen.getItems()).contains(ImageLoader.getText(62)));
  }

  @Test
  public void test2ContinueResumesTheSameRideWithItsBox() {
    // The box text comes from the ride that test1 left in progress.
    String box = Ride.dialogText();
    // A ride in progress puts Continue first.
    assertEquals(ImageLoader.getText(6), game.titleScreen.getItems()[0]);
    choose(ImageLoader.getText(6));
    Phone.waitFor("ride", 10000, () -> Rng.getState() == 1);
    assertEquals(1, Rng.getSlot(7));
    Phone.waitFor("the box again", 10000, () -> Dialog.active);
    assertEquals(box, Ride.dialogText());
    // FIRE closes the box, and the pause lets the rider move.
    Phone.key(Phone.FIRE);
    Phone.pause(1500);
    Player player = (Player)Ride.field(Ride.field(game, "gameScene"), "player");
    Vec3 where = new Vec3();
    toTitle();
    // The position is read after leaving the ride and compared once it is resumed.
    player.getPosition(where);
    float y = where.y;
    Phone.pause(500);
    choose(ImageLoader.getText(6));
    Phone.waitFor("ride", 10000, () -> Rng.getState() == 1);
    player.getPosition(where);
    // y > 0 shows the rider has left the start, and the 300-unit bound shows the rider resumed
    // near the same spot.
    assertTrue("the rider is where the ride was left", where.y > 0 && Math.abs(where.y - y) < 300);
    ((GameStage)Ride.field(game, "gameScene")).finished = true;
    Phone.waitFor("title after the ride", 10000, () -> Rng.getState() == 0);
    // The finished ride leaves no ride in progress, so Continue is gone.
    assertNotEquals(ImageLoader.getText(6), game.titleScreen.getItems()[0]);
  }

  @Test
  public void test3CompletedChallengesAreMarkedAfterARestart() throws Exception {
    // Ten bytes, one per challenge. Challenge 3, at index 2, is written as 0 (completed) and the
    // rest as 2 (open).
    DataOutputStream out = Rng.openOutput("OpenLevels");
    for (int i = 0; i < 10; ++i) {
      out.writeByte(i == 2 ? 0 : 2);
    }
    Rng.flushStore();
    game.loadProgress();
    choose(ImageLoader.getText(8));
    Phone.waitFor("challenge list", 10000, () -> Rng.getState() == 3);
    String[] items = game.titleScreen.getItems();
    // Only the completed challenge gets text 67 wrapped around its label.
    assertEquals(ImageLoader.formatText(67, new String[]{ImageLoader.formatText(0, new String[]{"3"})}), items[2]);
    assertEquals(ImageLoader.formatText(0, new String[]{"2"}), items[1]);
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitFor("main menu", 10000, () -> Rng.getState() == 0);
  }

  @Test
  public void test4HighScoresListTheRatedResultsAndBackReturns() {
    StarRater table = game.gameScreen;
    assertEquals(1, table.rate(0, new int[]{500}, null));
    // A new StarRater reads the same store, so the rank of 300 is taken from the stored 500.
    StarRater afterRestart = new StarRater();
    afterRestart.init(game, game.titleScreen, game.displayCanvas);
    assertEquals(2, afterRestart.rate(0, new int[]{300}, null));
    choose(ImageLoader.getText(38));
    Phone.waitFor("high scores", 10000, () -> Rng.getState() == 2);
    Phone.pause(100);
    // Going to the high scores runs start, which reloads table 0.
    assertArrayEquals(new int[][]{{500}, {300}}, (int[][])Ride.field(table, "shownRows"));
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitFor("main menu", 10000, () -> Rng.getState() == 0);
  }

  @Test
  public void test5RankingOrderTiesAndTheNinthRow() {
    StarRater table = game.gameScreen;
    // The 500 already stored ranks first, so the second 500 goes below it.
    assertEquals("a tie goes below", 2, table.rate(0, new int[]{500}, null));
    for (int value : new int[]{100, 200, 250, 260, 270}) {
      table.rate(0, new int[]{value}, null);
    }
    // The table is now 500, 500, 300, 270, 260, 250, 200, 100. All eight beat 50, so it is not
    // entered.
    assertEquals("a ninth row is left out", 9, table.rate(0, new int[]{50}, null));
    // 900 goes first, and 100 drops off the bottom.
    assertEquals("the best goes first", 1, table.rate(0, new int[]{900}, null));
    // Place 9 again, since 200 now ends the table.
    assertEquals(9, table.rate(0, new int[]{100}, null));
    table.start();
    int[][] rows = (int[][])Ride.field(table, "shownRows");
    assertEquals(8, rows.length);
    assertArrayEquals(new int[]{900}, rows[0]);
    assertArrayEquals(new int[]{200}, rows[7]);
  }
}
