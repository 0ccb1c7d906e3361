/*
 * GoalsTest drives LevelGoals by applying an action, advancing the time and committing it. It
 * checks energy, combo payouts, the rail-to-box bonus and the goal state against fixed numbers.
 * The language 0 texts are loaded first so that the expected messages can be built.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** LevelGoals' combos, scores and goals. */
public class GoalsTest {
  @BeforeClass
  public static void texts() {
    // Without texts, getText and formatText would have nothing to read.
    ImageLoader.selectLanguage(0);
  }

  /** A trick held for ms, then landed. */
  static void trick(int action, int ms) {
    LevelGoals.applyAction(action);
    LevelGoals.advanceTime(ms);
    LevelGoals.commitAction();
  }

  /**
   * Steps of 30 ms until the energy is gone, capped at 1000 steps, or 30 s.
   */
  static void drain() {
    for (int i = 0; i < 1000 && LevelGoals.getEnergy() > 0; ++i) {
      LevelGoals.advanceTime(30);
    }
  }

  @Test
  public void aComboPaysItsPointsTimesItsTricksWhenTheEnergyRunsOut() {
    LevelGoals.startLevel(8);
    trick(7, 1000);
    trick(8, 1000);
    // The score stays 0 while the combo is still running.
    assertEquals(20000, LevelGoals.getEnergy());
    assertEquals(0, LevelGoals.getScore());
    drain();
    // 2 tricks x 2 x 1000 ms x 20 points, shown divided by 256.
    assertEquals(2 * 40000 >> 8, LevelGoals.getScore());
    assertEquals(ImageLoader.formatText(56, new String[]{"2"}), LevelGoals.getMessage(0));
    trick(7, 1000);
    trick(8, 1000);
    assertEquals(20000, LevelGoals.getEnergy());
    // 20000 / 8 ms of idling empties the energy exactly.
    LevelGoals.advanceTime(2500);
    assertEquals(4 * 40000 >> 8, LevelGoals.getScore());
  }

  @Test
  public void repeatingATrickDoesNotExtendTheCombo() {
    LevelGoals.startLevel(7);
    trick(10, 100);
    trick(10, 100);
    // Repeating trick 10 gives 16384 energy, not the 20000 that two different tricks give.
    assertEquals(16384, LevelGoals.getEnergy());
    drain();
    // The repeated trick counts as one, so tutorial 7's goal stays open.
    assertFalse(LevelGoals.allGoalsDone());
    trick(11, 100);
    trick(10, 100);
    drain();
    assertTrue("tutorial 7 asks for a combo of two", LevelGoals.allGoalsDone());
  }

  @Test
  public void aBoxRightAfterARailPaysABonus() {
    LevelGoals.startLevel(8);
    // Rail 20 is the current rail when the trick is committed.
    LevelGoals.setCurrentRail(20);
    LevelGoals.applyAction(14);
    LevelGoals.advanceTime(1000);
    LevelGoals.commitAction();
    assertEquals(10000 >> 8, LevelGoals.getScore());
    LevelGoals.applyAction(13);
    // Action 13 alone adds 102400, or 400 after dividing by 256.
    assertEquals((10000 + 102400) >> 8, LevelGoals.getScore());
    assertEquals(ImageLoader.getText(60), LevelGoals.getMessage(1));
  }

  @Test
  public void theTimeLimitLeavesTheFirstGoalOpen() {
    LevelGoals.startLevel(10);
    // Even with the goals marked done, level 10's time limit keeps the first goal open.
    LevelGoals.markGoalsDone();
    assertFalse(LevelGoals.allGoalsDone());
    assertTrue(LevelGoals.getStatusText().endsWith(ImageLoader.getText(111)));
  }
}
