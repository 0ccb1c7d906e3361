/*
 * Drives whole rides through the one shared Ride, loaded once for the class, and checks the
 * rider's physics, the course's features and how each mode moves between levels and result boxes.
 * Each test begins a ride, which resets the stage, before it rides. Key codes are the character
 * codes of the phone's digits, for example 53 for 5 and 49 for 1. Frames are 10 ms, so a tick
 * count times ten gives game milliseconds.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Loading, riding and the ride modes' flows, through GameStage with the shipped level data. */
public class RideTest {
  /**
   * Static because loading takes nine loadAssets calls; load() builds it once for every test in
   * the class.
   */
  static Ride ride;
  final Vec3 at = new Vec3();

  @BeforeClass
  public static void load() {
    ride = new Ride();
  }

  /** Starts a ride in the mode, closes its first box and waits out the countdown if it has one. */
  void startRiding(int mode) {
    ride.begin(mode);
    ride.untilDialog(2000);
    ride.closeDialog();
    // 510 frames at 10 ms is 5.1 s of game time; mode 3, the tutorial, gets one frame instead.
    ride.tick(mode == 3 ? 1 : 510);
  }

  Vec3 position() {
    ride.player().getPosition(this.at);
    return this.at;
  }

  /** Ticks until the rider is at least at y, and returns the states seen on the way. */
  String rideTo(float y) {
    StringBuilder states = new StringBuilder();
    // At most 6000 frames, 60 s of game time, so a rider who never reaches y ends the loop instead
    // of hanging the test.
    for (int i = 0; i < 6000 && this.position().y < y; ++i) {
      ride.tick(1);
      // A state is appended only the first time it is seen, so the result lists distinct states in
      // order of first appearance.
      if (states.indexOf("" + ride.player().state) == -1) {
        states.append(ride.player().state);
      }
    }
    return states.toString();
  }

  /** Jumps whenever the rider is on snow and grabs (keys 1 and 2 in turn) in the air. */
  void rideWithTricks() {
    int grab = 49;
    // Ends when a box opens, normally the results at the course's end, or after 8000 frames, 80 s.
    for (int i = 0; i < 8000 && !ride.dialogOpen(); ++i) {
      Player player = ride.player();
      if (player.state == Player.RIDING) {
        ride.press(53);
        ride.tick(2);
        ride.press(grab);
        ride.release(grab);
        grab = grab == 49 ? 50 : 49;
      }
      ride.tick(1);
    }
  }

  @Test
  public void loadingCompletesInNineSteps() {
    // loadSteps counts only the calls that returned 1, so 8 means steps 0 to 7 went on and step 8
    // returned 0: nine calls in all.
    assertEquals(8, ride.loadSteps);
  }

  @Test
  public void riderSlidesSteersJumpsAndGrabs() {
    this.startRiding(5);
    Player player = ride.player();
    float y = this.position().y;
    float z = this.position().z;
    ride.tick(50);
    assertTrue("slides downhill", this.position().y > y + 200 && this.position().z < z);
    ride.press(53);
    ride.tick(1);
    assertEquals(Player.AIRBORNE, player.state);
    ride.press(51);
    assertEquals(ImageLoader.getText(5), LevelGoals.getMessage(0));
    ride.release(51);
    // At most 200 frames, 2 s, for the landing; releasing 3 first lets the rider come down riding
    // rather than falling.
    for (int i = 0; i < 200 && player.state == Player.AIRBORNE; ++i) {
      ride.tick(1);
    }
    assertEquals("the grab ended before landing", Player.RIDING, player.state);
    ride.press(52);
    ride.tick(30);
    ride.release(52);
    float sideways = player.velocity.x;
    assertTrue("4 steers left", sideways < -50);
    ride.tick(10);
    assertEquals("releasing 4 ends the turn", sideways, player.velocity.x, 30);
    ride.press(54);
    ride.tick(30);
    ride.release(54);
    assertTrue("6 steers right", player.velocity.x > sideways + 50);
  }

  @Test
  public void kickerRailBoxAndCollectiblesOnTheCourse() {
    this.startRiding(5);
    Player player = ride.player();
    this.rideTo(1000);
    assertTrue("the bonus at y 300 fills the boost gauge", player.boost > 0);
    this.rideTo(1750);
    assertTrue("the kicker launches", this.rideTo(1900).contains("" + Player.AIRBORNE));
    assertTrue("on the rail", this.rideTo(3700).contains("" + Player.ON_RAIL));
    int balance = player.lateralOffset;
    ride.press(52);
    ride.tick(20);
    ride.release(52);
    assertTrue("4 leans the balance left", player.lateralOffset < balance - 20);
    assertTrue("the box is slid", this.rideTo(5400).contains("" + Player.ON_BOX));
  }

  @Test
  public void landingMidTrickOrHittingAWallFallsAndRespawns() {
    this.startRiding(5);
    Player player = ride.player();
    ride.tick(60);
    ride.press(53);
    ride.tick(2);
    // Key 7 two frames into the jump starts a flip that is still going when the rider lands off
    // the flat, so after 1 s the rider is falling.
    ride.press(55);
    ride.tick(100);
    assertEquals("a flip takes longer than a jump off the flat", Player.FALLING, player.state);
    ride.tick(210);
    assertNotEquals("back after 2 s", Player.FALLING, player.state);
    assertEquals("at a waypoint on the centre line", 0, this.position().x, 1);
    ride.tick(50);
    // 4 is pressed and never released, so the rider keeps turning left until the side wall, beyond
    // x -800, knocks them over.
    ride.press(52);
    for (int i = 0; i < 500 && player.state != Player.FALLING; ++i) {
      ride.tick(1);
    }
    assertEquals("the side wall knocks the rider over", Player.FALLING, player.state);
    assertTrue(this.position().x < -800);
  }

  @Test
  public void tutorialLevelGoesOnWhenMetAndRepeatsAfterThirtySeconds() {
    ride.begin(3);
    ride.untilDialog(2000);
    assertEquals(ImageLoader.formatText(39, new String[]{"4", "6"}), Ride.dialogText());
    ride.closeDialog();
    ride.tick(20);
    ride.press(52);
    ride.tick(5);
    ride.release(52);
    ride.press(54);
    ride.tick(5);
    ride.release(54);
    ride.untilDialog(5000);
    assertEquals(ImageLoader.getText(48), Ride.dialogText());
    ride.closeDialog();
    ride.untilDialog(2000);
    assertEquals(2, ride.level());
    String instructions = Ride.dialogText();
    ride.closeDialog();
    // 40 s covers the 30 s limit: the unmet lesson shows text 52, and after it the same level 2
    // instructions come back.
    ride.untilDialog(40000);
    assertTrue(Ride.dialogText().startsWith(ImageLoader.getText(52)));
    ride.closeDialog();
    ride.untilDialog(2000);
    assertEquals(2, ride.level());
    assertEquals(instructions, Ride.dialogText());
  }

  @Test
  public void challengeRepeatsOnFailureAndIsSavedAndLeftOnSuccess() throws Exception {
    Rng.setSlot(10, 1);
    this.startRiding(4);
    assertEquals(8, ride.level());
    // Riding to the end without tricks fails the challenge, so the results start with text 14 and
    // level 8 is ridden again.
    this.rideTo(40000);
    ride.untilDialog(5000);
    String results = Ride.dialogText();
    assertTrue(results, results.startsWith(ImageLoader.getText(14)));
    assertTrue(results, results.contains(ImageLoader.formatText(13, new String[]{"" + LevelGoals.getScore()})));
    ride.closeDialog();
    ride.untilDialog(2000);
    assertEquals("a failed challenge is ridden again", 8, ride.level());
    ride.closeDialog();
    ride.tick(510);
    this.rideWithTricks();
    assertTrue(Ride.dialogText(), Ride.dialogText().startsWith(ImageLoader.getText(15)));
    DataInputStream in = Rng.openInput("OpenLevels");
    assertEquals("challenge 1 is saved as completed", 0, in.readByte());
    assertEquals(2, in.readByte());
    assertEquals(0, Rng.getSlot(13));
    ride.closeDialog();
    ride.untilDialog(2000);
    assertEquals("on to challenge 2", 9, ride.level());
  }

  @Test
  public void freeRideEndsAfterItsResults() {
    this.startRiding(5);
    this.rideTo(40000);
    ride.untilDialog(5000);
    assertTrue(Ride.dialogText().contains(ImageLoader.formatText(13, new String[]{"" + LevelGoals.getScore()})));
    ride.closeDialog();
    ride.tick(1);
    assertTrue(ride.stage.finished);
  }

  @Test
  public void multiplayerRidersTakeTurnsAndTheResultsAreSorted() {
    // With slot 11 at 2 the ride in mode 6 has two turns, the second announced by text 36 for
    // rider 2.
    Rng.setSlot(11, 2);
    this.startRiding(6);
    assertEquals(20, ride.level());
    this.rideTo(40000);
    ride.untilDialog(5000);
    ride.closeDialog();
    ride.untilDialog(2000);
    assertEquals(ImageLoader.formatText(36, new String[]{"2"}), Ride.dialogText().substring(2));
    ride.closeDialog();
    ride.tick(510);
    // Rider 1 rode without tricks and rider 2 rides with them, so rider 2 scores more and must be
    // listed first.
    this.rideWithTricks();
    ride.closeDialog();
    ride.untilDialog(2000);
    String results = Ride.dialogText();
    assertTrue(results, results.startsWith(ImageLoader.getText(37)));
    assertTrue("the second rider scored more and comes first: " + results, results.indexOf(ImageLoader.formatText(110, new String[]{"2"})) < results.indexOf(ImageLoader.formatText(110, new String[]{"1"})));
    ride.closeDialog();
    ride.tick(1);
    assertTrue(ride.stage.finished);
  }
}
