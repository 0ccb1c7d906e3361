/*
 * Tracks one level run in static state: the level's goals, a score kept at 256 times its shown
 * value, an energy meter capped at 65536, and a combo that is cashed in when energy runs out.
 * startLevel must come first, since it picks the goal texts by level number and sizes goalDone to
 * match. During play, applyAction reports an action as it begins, advanceTime is called with the
 * elapsed time, and commitAction closes the current action. Each of these may run checkGoals,
 * which marks goals done by level-specific tests and posts a notice in one of two timed message
 * slots. finishLevel closes the run and, for levels 8 to 17, may rewrite the saved level progress.
 * getStatusText then builds the result text from the score, the bonuses and the high-score place.
 */
import java.io.DataOutputStream;

public final class LevelGoals {
    /**
     * Level number set by startLevel. checkGoals and getStatusText branch on it, and getStatusText
     * sets it to 0 after a failed run below level 8.
     */
    private static int levelId;
    /**
     * Set by finishLevel and cleared by startLevel; getStatusText shows results only once it is
     * true.
     */
    private static boolean ended;
    /**
     * Goal texts in the same order as goalDone, so index i of one matches index i of the other.
     */
    private static String[] goalTexts;
    private static boolean[] goalDone;
    /**
     * Two message slots, each shown while its timer is above 0. setMessage sets a timer to 1500
     * and advanceTime counts it down. Slot 0 gets action names and combo totals; slot 1 gets goal,
     * combo and rail notices.
     */
    private static int[] messageTimers = new int[2];
    private static String[] messages = new String[2];
    /**
     * One byte per level from 8 upward, indexed by levelId - 8; finishLevel reads and writes it.
     */
    private static byte[] levelProgress;
    private static StarRater highScores;
    /**
     * Energy meter from 0 to 65536. Actions add to it, idle time drains it, and reaching 0 cashes
     * in the combo.
     */
    private static int energy;
    /**
     * Internal score, 256 times the shown value; getScore shifts it right by 8, so 102400 shows as
     * 400.
     */
    private static int score;
    /**
     * Set true by resetRun; on level 17, finishLevel marks goal 2 done only when this is false.
     */
    private static boolean untouched;
    /**
     * Number of changes of action in the current combo; cleared when the combo is cashed in.
     */
    private static int comboCount;
    /**
     * Rail before the latest setCurrentRail call, or -1 after resetSteps.
     */
    private static int previousRail;
    /**
     * Action in progress, or -1 when there is none. applyAction sets it for actions 7 to 11, 13
     * and 14, and commitAction clears it.
     */
    private static int currentAction;
    /**
     * Last committed action, used to detect a change of action and to test two-step goals.
     */
    private static int prevAction;
    private static int actionTotal;
    /**
     * Committed counts of actions 7 to 11, stored at index action - 7; getActionBonus sorts this
     * array in place.
     */
    private static int[] actionCounts;
    /**
     * Total time spent in action 14, summed from advanceTime deltas.
     */
    private static int railTime;
    /**
     * Points earned during the combo, also at 256 times their shown value, multiplied by
     * comboCount when cashed in.
     */
    private static int pendingPoints;
    private static boolean turnedLeft = false;
    private static boolean turnedRight = false;
    private static int starCount;
    /**
     * Result of the last allGoalsDone call; getStatusText reads it rather than recomputing it.
     */
    private static boolean allGoalsMet;
    /**
     * Counted by action 14 when the rail has changed; reset by resetSteps.
     */
    private static int railChanges;
    /**
     * Set once a rider score has been recorded on levels 20 and up, which switches getStatusText
     * to the ranking view.
     */
    private static boolean endlessStarted = false;
    private static boolean hasBonus = false;
    /**
     * Scores per rider, indexed by rider - 1, and sorted together with riderIds for display.
     */
    private static int[] riderScores = new int[4];
    private static int[] riderIds;
    private static int rider;
    private static int currentRail;

    /**
     * The progress array is kept by reference, so finishLevel's edits reach the caller's array.
     * The high scores give getStatusText the place of a final total.
     */
    public static final void setSaveData(byte[] data, StarRater scores) {
        levelProgress = data;
        highScores = scores;
    }

    /**
     * Precondition: levelIndex is 1 to 23. For any other value no case sets goalTexts, which was
     * nulled above, so goalTexts.length at the end throws NullPointerException. resetRun runs
     * first so energy, combo and rail state start fresh.
     */
    public static final void startLevel(int levelIndex) {
        resetRun();
        comboCount = score = 0;
        ended = allGoalsMet = false;
        actionTotal = 0;
        actionCounts = new int[5];
        railTime = pendingPoints = 0;
        turnedLeft = turnedRight = false;
        starCount = 0;
        hasBonus = untouched = false;
        messageTimers = null;
        messages = null;
        goalTexts = null;
        goalDone = null;
        riderIds = null;

        levelId = levelIndex;
        messageTimers = new int[2];
        messages = new String[2];
        switch (levelId) {
            case 1:
                goalTexts = (new String[]{
                        ImageLoader.formatText(39, new String[]{"4", "6"})
                });
                break;

            case 2:
                goalTexts = (new String[]{
                        ImageLoader.formatText(41, new String[]{"1", "2", "3"})
                });
                break;

            case 3:
                goalTexts = (new String[]{
                        ImageLoader.formatText(43, new String[]{"7", "9"})
                });
                break;

            case 4:
                goalTexts = (new String[]{
                        ImageLoader.formatText(45, new String[]{"5", "4", "6"})
                });
                break;

            case 5:
                goalTexts = (new String[]{
                        ImageLoader.formatText(47, new String[]{"5"})
                });
                break;

            case 6:
                goalTexts = (new String[]{
                        ImageLoader.formatText(49, new String[]{
                                "5", "1", "2", "3"
                        })
                });
                break;

            case 7:
                goalTexts = (new String[]{
                        ImageLoader.formatText(50, new String[]{"2", "5"})
                });
                break;

            case 8:
                // From level 8 on, the last goal is a score target given in shown points.
                // checkGoals compares the internal score, so 1000 here matches 256000 there.
                goalTexts = (new String[]{
                        ImageLoader.formatText(16, new String[]{"10"}),

                        ImageLoader.getText(17), ImageLoader.getText(18),
                        ImageLoader.formatText(19, new String[]{"1000"})
                });
                break;

            case 9:
                goalTexts = (new String[]{
                        ImageLoader.getText(20), ImageLoader.getText(21),
                        ImageLoader.getText(22),
                        ImageLoader.formatText(19, new String[]{"2000"})
                });
                break;

            case 10:
                goalTexts = (new String[]{
                        ImageLoader.formatText(23, new String[]{"3"}),
                        ImageLoader.formatText(24, new String[]{"2"}),
                        ImageLoader.getText(25),
                        ImageLoader.formatText(19, new String[]{"3000"})
                });
                break;

            case 11:
                goalTexts = (new String[]{
                        ImageLoader.formatText(23, new String[]{"4"}),
                        ImageLoader.formatText(24, new String[]{"2"}),
                        ImageLoader.getText(26),
                        ImageLoader.formatText(19, new String[]{"5000"})
                });
                break;

            case 12:
                goalTexts = (new String[]{
                        ImageLoader.formatText(23, new String[]{"5"}),
                        ImageLoader.getText(31),
                        ImageLoader.formatText(19, new String[]{"8000"})
                });
                break;

            case 14:
                goalTexts = (new String[]{
                        ImageLoader.getText(30),
                        ImageLoader.formatText(23, new String[]{"7"}),
                        ImageLoader.formatText(19, new String[]{"10000"})
                });
                break;

            case 13:
                goalTexts = (new String[]{
                        ImageLoader.getText(29),
                        ImageLoader.formatText(23, new String[]{"6"}),
                        ImageLoader.formatText(19, new String[]{"9000"})
                });
                break;

            case 15:
                goalTexts = (new String[]{
                        ImageLoader.formatText(23, new String[]{"8"}),
                        ImageLoader.getText(27),
                        ImageLoader.formatText(19, new String[]{"12000"})
                });
                break;

            case 16:
                goalTexts = (new String[]{
                        ImageLoader.formatText(23, new String[]{"9"}),
                        ImageLoader.getText(32),
                        ImageLoader.formatText(19, new String[]{"13000"})
                });
                break;

            case 17:
                goalTexts = (new String[]{
                        ImageLoader.formatText(24, new String[]{"3"}),
                        ImageLoader.formatText(23, new String[]{"10"}),
                        ImageLoader.getText(28),
                        ImageLoader.formatText(19, new String[]{"15000"})
                });
                break;

            case 18:
                goalTexts = (new String[]{
                        ImageLoader.getText(33)
                });
                break;

            case 20:
            case 21:
            case 22:
            case 23:
                // Levels 20 to 23 share one setup. rider = levelId - 19 gives 1 to 4, which
                // is both the label shown and how many rider scores getStatusText sorts.
                riderIds = (new int[] {
                        1, 2, 3, 4
                });
                endlessStarted = false;
                rider = levelId - 19;
                goalTexts = (new String[]{
                        ImageLoader.formatText(36,
                                (new String[]{"" + rider}))
                });
                break;

            // Level 19 uses the rider goal text with the label 1 but leaves riderIds and rider
            // unchanged.
            case 19:
                goalTexts = (new String[]{
                        ImageLoader.formatText(36, new String[]{"1"})
                });
                break;
        }
        // goalDone is sized from the texts, so every goal starts open.
        goalDone = new boolean[goalTexts.length];
    }

    /**
     * Called when an action starts. The first switch posts the action's name in slot 0, and the
     * second updates the state. previousCombo lets the last block post a combo notice only when
     * this call raised the count.
     */
    public static final void applyAction(int actionId) {
        int previousCombo = comboCount;
        switch (actionId) {
            case 11:
                setMessage(ImageLoader.getText(2), 0);
                break;

            case 10:
                setMessage(ImageLoader.getText(1), 0);
                break;

            case 9:
                setMessage(ImageLoader.getText(5), 0);
                break;

            case 8:
                setMessage(ImageLoader.getText(4), 0);
                break;

            case 7:
                setMessage(ImageLoader.getText(3), 0);
                break;
        }
        switch (actionId) {
            case 16:
                hasBonus = true;
                checkGoals();
                break;

            case 15:
                starCount++;
                checkGoals();
                break;

            case 14:
                currentAction = actionId;
                // Counts only when the rail changed since the previous setCurrentRail. The second
                // and third such changes refill energy to the 65536 cap.
                if (previousRail != currentRail) {
                    // After resetSteps both rails are -1, so setCurrentRail(3) followed by action
                    // 14 counts as the first change. A second setCurrentRail(3) makes both rails
                    // 3, and the next action 14 adds nothing.
                    railChanges++;
                    if (railChanges == 2) {
                        setMessage(ImageLoader.getText(57), 1);
                        energy = 65536;
                    }
                    if (railChanges == 3) {
                        energy = 65536;
                        setMessage(ImageLoader.getText(58), 1);
                    }
                }
                break;

            case 13:
                currentAction = actionId;
                // Following action 14 with action 13 scores 102400, shown as 400 points.
                // prevAction is 14 here only if commitAction closed the rail action first.
                if (prevAction == 14) {
                    score += 102400;
                    setMessage(ImageLoader.getText(60), 1);
                }
                checkGoals();
                break;

            case 10:
            case 11:
                currentAction = actionId;
                // Repeating the previous action neither adds energy nor extends the combo; only a
                // change of action counts. 16384 is a quarter of the cap.
                if (currentAction != prevAction) {
                    energy += 16384;
                    comboCount++;
                }
                break;

            case 9:
            case 8:
            case 7:
                currentAction = actionId;
                // These actions add 10000 energy, less than actions 10 and 11. From empty, seven
                // changes would reach 70000, which the clamp at the end cuts to 65536.
                if (currentAction != prevAction) {
                    energy += 10000;
                    comboCount++;
                }
                break;

            case 12:
                // Adds 50 shown points at once and restarts an empty meter at a quarter of the
                // cap.
                score += 12800;
                if (energy == 0) {
                    energy = 16384;
                }
                break;

            case 2:
                // Level 1's goal needs both turn flags, set in either order.
                turnedRight = true;
                checkGoals();
                break;

            case 1:
                turnedLeft = true;
                checkGoals();
                break;
        }
        // Notices exist only for combos of 4 to 7; other counts post nothing.
        if (previousCombo != comboCount) {
            switch (comboCount) {
                case 7:
                    setMessage(ImageLoader.getText(61), 1);
                    break;

                case 6:
                    setMessage(ImageLoader.getText(59), 1);
                    break;

                case 4:
                    setMessage(ImageLoader.getText(54), 1);
                    break;

                case 5:
                    setMessage(ImageLoader.getText(55), 1);
                    break;
            }
        }
        // Clamping after all the additions keeps energy at or below 65536 when this method
        // returns.
        energy = Math.min(energy, 65536);
    }

    public static final void resetSteps() {
        // -1 marks no action and no rail. Energy and combo are left as they are; resetRun clears
        // those too.
        currentAction = prevAction = previousRail = currentRail = -1;
        railChanges = 0;
    }

    public static final void resetRun() {
        resetSteps();
        energy = comboCount = pendingPoints = 0;
        untouched = true;
    }

    /**
     * Ends the current action. It counts the action if it is 7 to 11, runs checkGoals while
     * currentAction still holds it, and then moves it into prevAction. Two-step goals such as
     * prevAction == 11 && currentAction == 7 depend on this order.
     */
    public static final void commitAction() {
        switch (currentAction) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Action 7 goes to slot 0 and action 11 to slot 4.
                actionCounts[currentAction - 7]++;
                actionTotal++;
        }
        checkGoals();
        // On level 15 a second 10 in a row is stored as 17, so the next 10 differs from prevAction
        // and extends the combo. For example, committing 10 twice leaves prevAction at 17, and
        // applyAction(10) then sees 10 != 17.
        if (levelId == 15
                && prevAction == 10 && prevAction == currentAction) {
            prevAction = 17;
        } else {
            prevAction = currentAction;
        }
        currentAction = -1;
    }

    /**
     * delta is elapsed time in the same unit as the 1500 message timers. Both timers stop at 0
     * rather than going negative.
     */
    public static final void advanceTime(int delta) {
        messageTimers[0] = Math.max(messageTimers[0] - delta, 0);
        messageTimers[1] = Math.max(messageTimers[1] - delta, 0);
        // Only the action in progress earns points; actions 12 and 13 add nothing here.
        switch (currentAction) {
            case 11:
            case 10:
                // Actions 10 and 11 earn 33 per unit of time and the others earn 20. A delta of
                // 100 during action 10 adds 3300, shown as 12 by getPendingScore.
                pendingPoints += delta * 33;
                return;

            case 9:
            case 8:
            case 7:
                pendingPoints += delta * 20;
                return;

            case 14:
                // Rail time scores straight into score rather than the combo, and feeds railTime
                // for level 4's 2000 target.
                score += delta * 10;
                railTime += delta;
                return;

            case -1:
                // Energy drains while idle; once empty the combo is cashed in
                if (energy > 0) {
                    // At 8 per unit of time, a full meter of 65536 empties after 8192 units of
                    // idle time.
                    energy -= delta * 8;
                    if (energy <= 0) {
                        // Example: comboCount 3 and pendingPoints 2560 add 7680, shown as 30
                        // points.
                        score += comboCount * pendingPoints;
                        currentAction = -1;
                        energy = 0;
                        if (comboCount > 1) {
                            setMessage(ImageLoader.formatText(
                                    56,
                                    (new String[] {
                                            "" + comboCount
                                    })),
                                    0);
                        }
                        // checkGoals runs before the combo is cleared, so goals of the form energy
                        // == 0 && comboCount >= n see the combo just cashed in.
                        checkGoals();
                        comboCount = pendingPoints = 0;
                    }
                }
                return;
        }
    }

    /**
     * index must be 0 or 1. Returns null once that slot's timer has reached 0.
     */
    public static final String getMessage(int index) {
        return (messageTimers[index] != 0) ? messages[index] : null;
    }

    public static final int getPendingScore() {
        // Shifted the same way as getScore, without the combo multiplier.
        return pendingPoints >> 8;
    }

    public static final int getScore() {
        return score >> 8;
    }

    public static final int getBonusScore() {
        // The expression yields 0.1 times the internal score for every level. A score of 256000
        // gives 25600, shown as 100.
        int i = (int) ((0.1F + 0.0F * (levelId - 8)) * score);
        return i >> 8;
    }

    /**
     * Returns the extra points for using every action, from 0 up to a quarter of the shown score.
     * The sort works on actionCounts itself, so afterwards its slots follow count order, not
     * action order.
     */
    public static final int getActionBonus() {
        int boosted = score;
        // Sort the action counts ascending
        for (int i = 4; i >= 0; i--) {
            // Each pass moves the largest remaining count to index i. The XOR swap works because j
            // is always below i, so it never swaps a slot with itself.
            for (int j = 0; j < i; j++) {
                if (actionCounts[j] > actionCounts[i]) {
                    actionCounts[j] ^= actionCounts[i];
                    actionCounts[i] ^= actionCounts[j];
                    actionCounts[j] ^= actionCounts[i];
                }
            }
        }

        // Average of the two least used actions decides the multiplier
        int j = (actionCounts[0] + actionCounts[1]) >> 1;

        if (j >= 1 && j < 5) {
            boosted = (int) (1.05F * score);
        } else if (j >= 5 && j < 8) {
            boosted = (int) (1.1F * score);
        } else if (j >= 8 && j < 14) {
            boosted = (int) (1.15F * score);
        } else if (j >= 14 && j < 19) {
            boosted = (int) (1.2F * score);
        } else if (j >= 19) {
            boosted = (int) (1.25F * score);
        }

        // Subtraction binds tighter than the shift, so it is the difference that gets shifted.
        return (boosted - score >> 8);
    }

    public static final void setCurrentRail(int railId) {
        // The previous rail is kept so action 14 can tell whether the rail changed.
        previousRail = currentRail;
        currentRail = railId;
    }

    private static void setMessage(String text, int index) {
        // A later message in the same slot replaces the earlier one and restarts its 1500 timer.
        messageTimers[index] = 1500;
        messages[index] = text;
    }

    /**
     * Leaves only goal 0 open. getStatusText reads goalTexts only at undone indices, so a
     * one-entry text array is enough even when goalDone is longer.
     */
    public static final void markGoalsDone() {
        for (int i = 0; i < goalDone.length; i++) {
            goalDone[i] = true;
        }
        goalDone[0] = false;
        goalTexts = new String[] { ImageLoader.getText(111) };
    }

    /**
     * Posts the goal notice only the first time, so repeated checkGoals calls don't restart it.
     */
    private static void completeGoal(int index) {
        if (!goalDone[index]) {
            goalDone[index] = true;
            setMessage(ImageLoader.getText(40), 1);
        }
    }

    /**
     * Re-tests every goal of the level on each call, and completeGoal ignores goals already done.
     * Levels 18 and up have no case here; finishLevel marks their goal 0.
     */
    private static void checkGoals() {
        switch (levelId) {
            case 1:
                if (turnedLeft && turnedRight) {
                    completeGoal(0);
                }
                break;

            case 2:
                if (currentAction == 7 || currentAction == 8 || currentAction == 9) {
                    completeGoal(0);
                }
                break;

            case 3:
                if (currentAction == 10 || currentAction == 11) {
                    completeGoal(0);
                }
                break;

            case 4:
                // railTime is in advanceTime units, so this means 2000 units spent on action 14.
                if (railTime >= 2000) {
                    completeGoal(0);
                }
                break;

            case 5:
                if (currentAction == 13) {
                    completeGoal(0);
                }
                break;

            case 6:
                // Met from commitAction: once a rail action has been committed, the next committed
                // action must be one of 7 to 11.
                if (prevAction == 14 && currentAction >= 7 && currentAction <= 11) {
                    completeGoal(0);
                }
                break;

            case 7:
                // Met when checkGoals runs as the combo is cashed in, at which point energy is 0
                // and comboCount still holds the combo.
                if (energy == 0 && comboCount >= 2) {
                    completeGoal(0);
                }
                break;

            case 8:
                if (actionTotal >= 10) {
                    completeGoal(0);
                }
                if (railTime > 0) {
                    completeGoal(1);
                }
                if (hasBonus) {
                    completeGoal(2);
                }
                if (score >= 256000) {
                    completeGoal(3);
                }
                break;

            case 9:
                if (prevAction == 11 && currentAction == 7) {
                    completeGoal(0);
                }
                if (currentAction == 13) {
                    completeGoal(1);
                }
                if (starCount >= 1) {
                    completeGoal(2);
                }
                if (score >= 512000) {
                    completeGoal(3);
                }
                break;

            case 10:
                if (energy == 0 && comboCount >= 3) {
                    completeGoal(0);
                }
                // Needs exactly two stars at the moment of a check, where the other star goals use
                // >=.
                if (starCount == 2) {
                    completeGoal(1);
                }
                // Two counted rail changes, the same count that refills energy in applyAction.
                if (railChanges >= 2) {
                    completeGoal(2);
                }
                if (score >= 768000) {
                    completeGoal(3);
                }
                break;

            case 11:
                if (energy == 0 && comboCount >= 4) {
                    completeGoal(0);
                }
                if (starCount >= 2) {
                    completeGoal(1);
                }
                if (prevAction == 14 && currentAction == 13) {
                    completeGoal(2);
                }
                if (score >= 1280000) {
                    completeGoal(3);
                }
                break;

            case 12:
                if (energy == 0 && comboCount >= 5) {
                    completeGoal(0);
                }
                // Met from commitAction of action 14, since applyAction does not run checkGoals
                // for that action.
                if (prevAction == 13 && currentAction == 14) {
                    completeGoal(1);
                }
                if (score >= 2048000) {
                    completeGoal(2);
                }
                break;

            case 14:
                if (prevAction == 11 && currentAction == 10) {
                    completeGoal(0);
                }
                if (energy == 0 && comboCount >= 7) {
                    completeGoal(1);
                }
                if (score >= 2560000) {
                    completeGoal(2);
                }
                break;

            case 13:
                if (prevAction == 11 && currentAction == 11) {
                    completeGoal(0);
                }
                if (energy == 0 && comboCount >= 6) {
                    completeGoal(1);
                }
                if (score >= 2304000) {
                    completeGoal(2);
                }
                break;

            case 15:
                if (energy == 0 && comboCount >= 8) {
                    completeGoal(0);
                }
                // Action 13 after two counted rail changes; only resetSteps clears railChanges.
                if (railChanges >= 2 && currentAction == 13) {
                    completeGoal(1);
                }
                if (score >= 3072000) {
                    completeGoal(2);
                }
                break;

            case 16:
                if (energy == 0 && comboCount >= 9) {
                    completeGoal(0);
                }
                if (prevAction == 14 && currentAction == 11) {
                    completeGoal(1);
                }
                if (score >= 3328000) {
                    completeGoal(2);
                }
                break;

            case 17:
                // Goal 2 has no test here; finishLevel sets it when untouched is false, so the
                // score target is goal 3.
                if (starCount >= 3) {
                    completeGoal(0);
                }
                if (energy == 0 && comboCount >= 10) {
                    completeGoal(1);
                }
                if (score >= 3840000) {
                    completeGoal(3);
                }
                break;
        }
    }

    public static final boolean allGoalsDone() {
        // Also stores the result for getStatusText. An empty goal list gives true.
        allGoalsMet = true;
        for (int i = 0; i < goalDone.length; i++) {
            if (!goalDone[i]) {
                allGoalsMet = false;
            }
        }
        return allGoalsMet;
    }

    /**
     * Builds the text for the current phase: level 0, the rider ranking, or a level's goals and,
     * once the run has ended, its score breakdown. Each "\\n" piece adds a backslash and an n, not
     * a newline character. It can change state: a failed run below level 8 sets levelId to 0, and
     * a finished rider level records its score and sets endlessStarted.
     */
    public static final String getStatusText() {
        StringBuffer text = new StringBuffer();

        if (levelId == 0) {
            text.append(ImageLoader.getText(105));
        } else if (levelId >= 20 && endlessStarted) {
            text.append(ImageLoader.getText(37));
            // Sort riders by score, highest first
            for (int i = rider - 1; i >= 0; i--) {
                for (int j = 0; j < i; j++) {
                    if (riderScores[j] < riderScores[i]) {
                        riderScores[j] ^= riderScores[i];
                        riderScores[i] ^= riderScores[j];
                        riderScores[j] ^= riderScores[i];
                        // riderIds is swapped along with the scores, so each label stays with its
                        // score.
                        riderIds[j] ^= riderIds[i];
                        riderIds[i] ^= riderIds[j];
                        riderIds[j] ^= riderIds[i];
                    }
                }
            }

            // Lists only the first rider entries; on level 22, for example, rider is 3, so three
            // lines appear.
            for (int i = 0; i < rider; i++) {
                text.append("\\n").append(ImageLoader.formatText(110, new String[] { "" + riderIds[i] })).append(": ").append(riderScores[i]);
            }
        } else {
            if (ended) {
                // allGoalsMet reflects the last allGoalsDone call. startLevel clears it, and
                // finishLevel calls allGoalsDone only on levels 8 to 17 whose progress byte is 2.
                if (allGoalsMet) {
                    if (levelId != 18) {
                        int j;
                        // Levels 1 to 7 each have their own success text, and the other levels
                        // except 18 share text 15.
                        switch (levelId) {
                            case 7:
                                j = 51;
                                break;

                            case 6:
                                j = 103;
                                break;

                            case 5:
                                j = 102;
                                break;

                            case 3:
                                j = 44;
                                break;

                            case 2:
                                j = 42;
                                break;

                            case 4:
                                j = 46;
                                break;

                            case 1:
                                j = 48;
                                break;

                            default:
                                j = 15;
                                break;
                        }
                        text.append(ImageLoader.getText(j));
                    }
                } else if (levelId > 7 && levelId <= 18) {
                    text.append(ImageLoader.getText(14));
                } else if (levelId < 8) {
                    text.append((new StringBuffer()).append(ImageLoader.getText(52)).append("\\n").toString());
                    // Setting levelId to 0 makes later calls show text 105.
                    levelId = 0;
                } else if (levelId >= 20) {
                    text.append(ImageLoader.formatText(110, new String[] { "" + rider })).append("\\n");
                }
            } else if (levelId > 7 && levelId <= 18)
                text.append(ImageLoader.formatText(0,
                        new String[] { "" + (levelId - 7)
                }));

            // The goal list shows during play, and after the end for levels 8 and up except 18.
            if (!ended || levelId >= 8 && levelId != 18) {
                boolean allDone = true;
                for (int j = 0; j < goalDone.length; j++) {
                    if (!goalDone[j]) {
                        // Levels 8 to 18 list goals on dashed lines, 19 and up put each goal on a
                        // new line without a dash, and below 8 the texts run on.
                        if (levelId > 7) {
                            text.append("\\n");
                            if (levelId < 19) {
                                text.append("-");
                            }
                        }
                        text.append(goalTexts[j]);
                        allDone = false;
                    }
                }
                // Text 106 appears when levels 8 to 18 have every goal done before the end.
                if (allDone && levelId > 7 && levelId <= 18 && !ended) {
                    text.append("\\n").append(ImageLoader.getText(106));
                }
            }

            if (ended && levelId > 7) {
                int j = getScore();
                int k = getActionBonus();
                text.append("\\n").append(ImageLoader.formatText(10, new String[] { "" + j }));
                text.append("\\n").append(ImageLoader.formatText(11, new String[] { "" + k }));
                int l = 0;
                if (allGoalsMet && levelId <= 18) {
                    l = getBonusScore();
                    text.append("\\n").append(ImageLoader.formatText(12, new String[] { "" + l }));
                }
                // Example: a base of 1000, an action bonus of 100 and a goal bonus of 100 give
                // 1200.
                int total = j + k + l;
                text.append("\\n").append(ImageLoader.formatText(13, new String[] { "" + total }));
                int place;
                // Place 1 gets its own text. Places 2 to 8 are shown as a number, and a total
                // that is not in the high scores shows nothing.
                if ((place = highScores.rate(0, new int[] { total }, null)) == 1) {
                    text.append("\\n").append(ImageLoader.getText(34));
                } else if (place <= 8) {
                    text.append("\\n").append(ImageLoader.formatText(104, new String[] { "" + place }));
                }
                if (levelId >= 20) {
                    endlessStarted = true;
                    // Records the rider's score without the goal bonus, keyed by the 1-based rider
                    // number.
                    riderScores[rider - 1] = j + k;
                }
            }
        }
        return text.toString();
    }

    public static final int getEnergy() {
        // Raw value from 0 to 65536, not shifted.
        return energy;
    }

    /**
     * Closes the run. A combo still running is cashed in as advanceTime would do it, so its goals
     * get checked. Levels below 8 then drop the score, so their result text shows no points.
     */
    public static final void finishLevel() {
        if (energy > 0) {
            score += comboCount * pendingPoints;
            energy = 0;
            checkGoals();
        }
        ended = true;
        if (levelId < 8) {
            score = 0;
        }
        if (levelId == 17) {
            if (!untouched) {
                goalDone[2] = true;
            }
        }
        if (levelId >= 18) {
            // Levels 18 and up have a single goal that counts as done just by finishing.
            goalDone[0] = true;
        }
        if (levelId >= 8 && levelId <= 17) {
            // Index levelId - 8 maps levels 8 to 17 onto bytes 0 to 9; level 10, for example, uses
            // byte 2 and slot 15. Because of the short-circuit &&, allGoalsDone runs only when the
            // byte is 2.
            if (levelProgress[levelId - 8] == 2 && allGoalsDone()) {
                levelProgress[levelId - 8] = 0;
                Rng.setSlot(13 + (levelId - 8), 0);
                try {
                    // The whole array is written under the name OpenLevels, one byte per level,
                    // then flushed. An exception from the store is caught and not reported, and
                    // the in-memory change stays.
                    DataOutputStream out = Rng.openOutput("OpenLevels");
                    for (int i = 0; i < levelProgress.length; i++) {
                        out.writeByte(levelProgress[i]);
                    }
                    Rng.flushStore();
                } catch (Exception e) {
                }
            }
        }
    }
}
