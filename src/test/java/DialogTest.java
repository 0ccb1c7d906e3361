/*
 * DialogTest opens a box two lines high and checks how line breaks and wrapping turn into pages,
 * and that press stops at both ends. A shared Ride then checks the message box keys during a ride.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dialog's layout and paging, and the in-ride message box's keys. */
public class DialogTest {
  static Ride ride;

  @BeforeClass
  public static void start() {
    ride = new Ride();
  }

  /** Opens a box 100 px wide with room for two lines a page. */
  static void openTwoLineBox(String text) {
    int lineHeight = Font.getDefaultFont().getHeight();
    // Height 14 + 2 line heights leaves exactly two lines between contentTop (4) and contentBottom
    // (height - 10).
    Dialog.open(0, 0, 100, 14 + 2 * lineHeight, 255, 0, new int[]{0, 0xFFFFFF, 0});
    Dialog.setText(text);
  }

  @Test
  public void pagesFollowLineBreaksAndWrapping() {
    openTwoLineBox("a b");
    assertTrue("one line is one page", Dialog.isWaiting());
    // This gives three lines, "a", "b" and "c", and so two pages.
    openTwoLineBox("a\\nb\\nc");
    assertFalse("three lines make two pages", Dialog.isWaiting());
    Dialog.press(-1);
    assertFalse("back from page 0 stays there", Dialog.isWaiting());
    Dialog.press(1);
    assertTrue(Dialog.isWaiting());
    Dialog.press(1);
    assertTrue("forward from the last page stays there", Dialog.isWaiting());
    Dialog.press(-1);
    assertFalse(Dialog.isWaiting());
    // Twelve words are wider than the 92 px text width.
    openTwoLineBox("word word word word word word word word word word word word");
    assertFalse("a text wider than the box wraps onto more lines", Dialog.isWaiting());
    Dialog.clear();
    assertFalse(Dialog.active);
  }

  @Test
  public void upKeepsTheRideBoxAndDownClosesItOnItsLastPage() {
    ride.begin(3);
    ride.untilDialog(2000);
    // Key 50 is KEY_NUM2 with game action UP; key 56 below is KEY_NUM8 with DOWN.
    ride.stage.onKeyPressed(50, 1);
    assertTrue(ride.dialogOpen());
    ride.stage.onKeyPressed(56, 6);
    assertFalse(ride.dialogOpen());
    ride.tick(1);
    assertEquals("the ride goes on", 13, ride.phase());
  }
}
