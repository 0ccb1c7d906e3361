/*
 * Runs one ride session as a chain of timed phases. loadAssets loads a stage through Game plus the
 * HUD images, reset picks a starting phase from the mode value in Rng slot 9, and each update adds
 * the frame time to timer, lets the handler chosen by slot 9 advance the phase, then ticks the
 * Game. Handlers open status dialogs with showMessage and wait until onKeyPressed closes them. In
 * three of the four modes a five-second countdown follows, then play runs until the Game reports
 * finished or four minutes pass. render draws the world, the HUD and any open dialog.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the in-ride flow as a phase state machine; each mode owns a decade of phase values (10s,
 * 20s, 30s) and ends by setting finished.
 */
public final class GameStage {

	/**
	 * Static, so the multiplayer rider number carries over between GameStage instances and is only
	 * reset to 1 when reset picks that branch.
	 */
	private static int rider;

	/**
	 * Phases 30 to 37 are shared by two handlers; slot 9 decides whether updateFreeRide or
	 * updateMultiplayer reads them.
	 */
	private int phase;
	/**
	 * Milliseconds since the current phase began: update adds each frame time and most transitions
	 * zero it, so thresholds such as 3000 or 240000 measure time spent in one phase.
	 */
	private int timer;
	/**
	 * Written only in the countdown phases 23 and 33, where the frame is the whole second reached
	 * and the time is the milliseconds within it; drawCountdown reads both.
	 */
	private int countdownFrame;
	private int countdownTime;
	private int level;
	/**
	 * Set by showMessage and cleared by onKeyPressed once Dialog is waiting; while true the Game
	 * does not tick and key presses go to the dialog instead of the player.
	 */
	private boolean dialogOpen = false;
	private Game game;
	private Player player;

	private Image bannerImage;
	private Image digitImages;
	private Image progressImage;
	private Image countdownImage;
	private Font hudFont;
	public boolean finished;
	private int[] dialogColors = { 0, 0xfefefe, 0x010101 };

	/**
	 * Phase 0 matches no handler branch, so nothing advances until reset picks a starting phase.
	 */
	public GameStage() {
		game = new Game();
		phase = 0;
	}

	/**
	 * Returns the code from Game.loadStage; player, the images and the font are set only when it
	 * is 0, and render, the key handlers and the pause methods dereference player.
	 */
	public final int loadAssets(int idx) {
		int r = game.loadStage(idx);
		if (r == 0) {
			player = game.player;
			bannerImage = ImageLoader.loadImage(18);
			digitImages = ImageLoader.loadImage(8);
			progressImage = ImageLoader.loadImage(10);
			countdownImage = ImageLoader.loadImage(9);
			hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		return r;
	}

	public final void reset() {
		finished = false;
		// A slot 9 value outside 3 to 6 leaves phase as it was. Value 6 also restarts the static
		// rider count before sharing start phase 30 with value 5.
		switch (Rng.getSlot(9)) {
		case 3:
			phase = 10;
			break;
		case 4:
			phase = 20;
			break;
		case 5:
			phase = 30;
			break;
		case 6:
			rider = 1;
			phase = 30;
			break;
		}
	}

	public final void update(int elapsed) {
		// Clamping to at least 10 ms keeps timer rising, so a zero or negative frame time still
		// lets the timed phases advance.
		if (elapsed < 10) {
			elapsed = 10;
		}
		timer += elapsed;

		switch (Rng.getSlot(9)) {
		case 3:
			updateTutorial(elapsed);
			break;
		case 4:
			updateChallenge(elapsed);
			break;
		case 5:
			updateFreeRide(elapsed);
			break;
		case 6:
			updateMultiplayer(elapsed);
			break;
		}

		// The world holds still while a dialog is open and during the countdown phases, so the
		// rider waits until play begins.
		if (!dialogOpen && phase != 23 && phase != 33) {
			game.tick(elapsed);
		}
	}

	public final void render(Graphics g) {
		game.render(g);
		drawHud(g);
		if (dialogOpen) {
			Rng.busy = true;
			Dialog.draw(g);
			// The banner shows only over dialogs of the tutorial phases 11 to 19.
			if (phase > 10 && phase < 20) {
				// Anchor 20 is TOP | LEFT.
				g.drawImage(bannerImage, 16, 31, 20);
			}
		}

	}

	/**
	 * Draws one cell of the countdown strip by clipping a 21x18 window; frame 4 shows a wider
	 * 49-pixel cell starting at x offset 63.
	 */
	private void drawCountdown(Graphics g, int frame, int time) {
		// Centered horizontally and a quarter down; time >> 5 adds 0 to 31 pixels as the
		// milliseconds run from 0 to 999, so each cell slides down before the next replaces it.
		int startX = GameMIDlet.screenWidth >> 1;
		int startY = (GameMIDlet.screenHeight >> 2) + (time >> 5);

		// Frame is timer / 1000, so frame 0 in the first second and frame 5 at exactly 5000 ms
		// draw nothing.
		if (frame >= 1 && frame < 4) {

			startX -= 10;
			startY -= 9;
			// Frame 1 shows cell 2 and frame 3 shows cell 0, so the strip is laid out in reverse
			// order.
			int cellIndex = 3 - frame;
			g.setClip(startX, startY, 21, 18);
			// Shifting the strip left by cellIndex * 21 puts that cell under the clip; for frame
			// 1, cellIndex 2 draws the strip at startX - 42.
			g.drawImage(countdownImage,
					startX - cellIndex * 21, startY, 20);

		} else if (frame == 4) {

			// Moving back 24 and 9 centers the 49 by 18 window on the same point.
			startX -= 24;
			startY -= 9;
			g.setClip(startX, startY, 49, 18);
			g.drawImage(countdownImage, startX - 63, startY, 20);
		}
	}

	private void drawHud(Graphics g) {
		// Resets any clip left by earlier drawing so the gauges are not cut off.
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

		// Scaled from 60 pixels at 176 wide; a 128-pixel screen gives 60 * 128 / 176 = 43.
		int barWidth = 60 * GameMIDlet.screenWidth / 176;
		int barHeight = 11;
		int margin = 5;
		int barTop = 10;

		// Speed as a 16.16 fraction of 700 units, capped at 1.0; a velocity length of 350 gives
		// 32768, half the bar.
		int speed = (int) (player.velocity.length() * 65536f / 700f);
		if (speed > 65536) {
			speed = 65536;
		}
		drawGauge(g, margin, barTop, barWidth, barHeight, 0xff3b02, speed,
				false, true);

		// The boost fill is drawn over the speed fill in the same box without redrawing the
		// background, so the green part covers the red from the left.
		if (player.boost > 0) {
			drawGauge(g, margin, barTop, barWidth, barHeight, 0x72ff00,
					(int) (65536f * player.boost), false, false);
		}

		int energy = LevelGoals.getEnergy();
		int rightMargin = margin + barWidth;
		// With energy, a right-anchored gauge mirrors the speed gauge and the pending score sits
		// under it; without, the score takes the gauge slot on a black bar of the same width.
		if (energy > 0) {
			drawGauge(g, GameMIDlet.screenWidth - rightMargin, barTop, barWidth,
					barHeight, 0xfedc20, energy, true, true);
			drawNumber(g, GameMIDlet.screenWidth - margin,
					barTop + barHeight + 2, LevelGoals.getPendingScore(), 0);
		} else {
			int score = LevelGoals.getScore();
			drawNumber(g, GameMIDlet.screenWidth - margin, barTop, score,
					barWidth);
		}

		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

		String topStatus = LevelGoals.getMessage(0);
		if (topStatus != null) {
			g.setFont(hudFont);
			g.setColor(0);
			g.drawString(topStatus, 5, 30, 20);
		}

		String bottomStatus = LevelGoals.getMessage(1);
		if (bottomStatus != null) {
			g.setFont(hudFont);
			g.setColor(0);
			// Anchor 33 is HCENTER | BOTTOM, centering the text 30 pixels above the screen bottom.
			g.drawString(bottomStatus, GameMIDlet.screenWidth >> 1,
					GameMIDlet.screenHeight - 30, 33);
		}

		// A balance bar is shown only on a rail; lateralOffset of plus or minus 100
		// reaches the bar edges.
		if (player.state == Player.ON_RAIL) {
			// Subtraction binds tighter than the shift, so this is (screenWidth - barWidth) / 2;
			// widths 176 and 60 give 58.
			int bx = GameMIDlet.screenWidth - barWidth >> 1;
			int by = GameMIDlet.screenHeight - 11 >> 1;
			// With barWidth 60, an offset of 50 puts the marker 15 pixels right of the screen
			// center.
			int pos = player.lateralOffset * barWidth / 200
					+ (GameMIDlet.screenWidth >> 1);
			g.setColor(0x97bdd2);
			g.fillRect(bx, by, barWidth, 11);
			g.setClip(bx, by, barWidth, 11);
			// Anchor 17 is HCENTER | TOP, so the marker is centered on pos, and the clip hides any
			// part past the bar.
			g.drawImage(progressImage, pos, by + 1, 17);
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g.setColor(0);
			g.drawRect(bx, by, barWidth, 11);
		}

		if (phase == 23 || phase == 33) {
			drawCountdown(g, countdownFrame, countdownTime);
		}
	}

	// Draws a six-digit counter right-aligned at x, with an optional backing bar.
	private void drawNumber(Graphics g, int x, int y, int value, int barLen) {
		g.setColor(0);
		// With a bar, the black fill spans barLen ending at x and the digits start at x - 54;
		// without, a 55-pixel black box ends at x + 1 with digits from x - 53. Six digits at a
		// 9-pixel pitch take 54 pixels.
		if (barLen > 0) {

			g.fillRect(x - barLen, y, barLen, 12);
			x -= 55;
		} else {

			x -= 54;
			g.fillRect(x, y, 55, 12);
		}
		x++;
		y++;
		int divisor = 100000;
		// Digits come out most significant first; only a value of 1000000 or more gives a leading
		// digit above 9, which shows as 9, so 1234567 shows as 934567.
		for (int i = 0; i < 6; i++) {
			int digit = value / divisor;
			value -= digit * divisor;
			if (digit > 9) {
				digit = 9;
			}
			// Digit d is the 8 by 10 cell at x = 8 * d of the digit strip.
			g.drawRegion(digitImages, 8 * digit, 0, 8, 10, 0, x, y, 20);
			x += 9;
			divisor /= 10;
		}
	}

	// fill is a 16.16 fixed-point fraction of the gauge width.
	private void drawGauge(Graphics g, int x, int y, int width, int height,
			int color, int fill, boolean anchorRight, boolean drawBg) {

		if (drawBg) {
			g.setColor(0x97bdd2);
			g.fillRect(x, y, width, height);
		}

		// A fill of 32768 on a 60-pixel gauge fills 60 * 32768 >> 16 = 30 pixels.
		int filledW = fill * width >> 16;
		int maxDepth = y + height;

		int r = (color & 0xff0000) >> 16;
		int gr = (color & 0xff00) >> 8;
		int b = color & 0xff;

		// Each 2-pixel stripe scales the colour by shade / height, with shade dropping by one per
		// stripe, so the fill darkens downward; height 11 gives stripes from 11/11 down to 6/11.
		int shade = height;
		if (anchorRight) {

			for (int row = y; row < maxDepth; row += 2) {
				g.setColor((r * shade / height) << 16
						| (gr * shade / height) << 8 | (b * shade / height));
				// Right-anchored fill grows leftward from the gauge's right edge.
				g.fillRect(x + width - filledW, row, filledW, 2);
				shade--;
			}
		} else {

			for (int row = y; row < maxDepth; row += 2) {
				g.setColor((r * shade / height) << 16
						| (gr * shade / height) << 8 | (b * shade / height));
				g.fillRect(x, row, filledW, 2);
				shade--;
			}
		}

		g.setColor(0);
		g.drawRect(x, y, width, height);

		// Left-anchored gauges get marks at 2/16, 5/16 and 9/16 of the width; a 60-pixel gauge
		// puts them 7, 18 and 33 pixels in.
		if (!anchorRight) {
			int bottom = y + height;
			g.drawLine(x + (width * 2 >> 4), y, x + (width * 2 >> 4), bottom);
			g.drawLine(x + (width * 5 >> 4), y, x + (width * 5 >> 4), bottom);
			g.drawLine(x + (width * 9 >> 4), y, x + (width * 9 >> 4), bottom);
		}
	}

	private void updateChallenge(int elapsed) {
		if (phase == 20) {
			// Challenge n (slot 10, 1 to 10) starts at level n + 7, and levels advance until level
			// passes 18.
			level = Rng.getSlot(10) + 7;
			dialogOpen = false;
			timer = 0;
			phase = 21;
			game.placeAt(0);
			return;
		}

		if (phase == 21) {
			// Passes on the first update after phase 20, since update adds at least 10 ms before
			// dispatching.
			if (timer > 0) {
				game.clearFlags();
				LevelGoals.startLevel(level);
				showMessage(LevelGoals.getStatusText(), true);
				phase = 22;
				return;
			}
		} else if (phase == 22) {
			// Waits until the player dismisses the intro dialog.
			if (!dialogOpen) {
				timer = 0;
				phase = 23;
				return;
			}
		} else if (phase == 23) {
			// timer * 5 / 5000 equals timer / 1000, so frames 1 to 4 cover seconds one to four of
			// the five-second countdown.
			countdownFrame = timer * 5 / 5000;
			countdownTime = timer % 1000;
			if (timer > 5000) {

				timer = 0;
				phase = 24;
				return;
			}
		} else if (phase == 24) {
			// A four-minute cap also ends the level; markGoalsDone then leaves only the time-up
			// goal open, so the level counts as not completed.
			if (game.isFinished() || timer > 240000) {
				if (timer > 240000) {
					LevelGoals.markGoalsDone();
				}
				timer = 0;
				LevelGoals.finishLevel();
				// Goal completion chooses the success path through phases 25 and 26, which advance
				// the level, or the failure path through 27 and 28, which replay it.
				if (LevelGoals.allGoalsDone()) {
					GameMIDlet.getInstance().soundPlayer.playTrack(22, 1);
					player.playWave();
					phase = 25;
				} else {
					GameMIDlet.getInstance().soundPlayer.playTrack(23, 1);
					player.playFinal();
					phase = 27;
				}
				return;
			}
		} else if (phase == 25) {
			if (timer > 3000) {
				showMessage(LevelGoals.getStatusText(), true);
				timer = 0;
				phase = 26;
				return;
			}
		} else if (phase == 26) {
			if (!dialogOpen) {
				// Continuing jumps to phase 21, not 20, so level is not recomputed from slot 10;
				// the rider is placed back at the start before the level 18 check.
				level++;
				timer = 0;
				game.placeAt(0);
				if (level > 18) {
					finished = true;
					return;
				}
				game.clearFlags();
				LevelGoals.startLevel(level);
				GameMIDlet.getInstance().soundPlayer.playTrack(20, -1);
				phase = 21;
			}
			return;
		} else if (phase == 27) {
			if (timer > 3000) {
				showMessage(LevelGoals.getStatusText(), true);
				timer = 0;
				phase = 28;
				return;
			}
		} else if (phase == 28 && !dialogOpen) {
			// Failure restarts the same level through phase 21.
			timer = 0;
			game.placeAt(0);
			game.clearFlags();
			LevelGoals.startLevel(level);
			GameMIDlet.getInstance().soundPlayer.playTrack(20, -1);
			phase = 21;
			return;
		}

	}

	private void updateTutorial(int elapsed) {
		if (phase == 10) {
			level = 1;
			dialogOpen = false;
			timer = 0;
			phase = 11;
			game.placeAt(0);
			return;
		}

		if (phase == 11) {
			// Waits one second before the intro; tutorial dialogs use the lower placement from
			// showMessage.
			if (timer > 1000) {
				game.clearFlags();
				LevelGoals.startLevel(level);
				showMessage(LevelGoals.getStatusText(), false);
				phase = 12;
				return;
			}
		} else if (phase == 12) {
			if (!dialogOpen) {
				timer = 0;
				phase = 13;
				return;
			}
		} else if (phase == 13) {
			// A tutorial level ends only when the goals are met and the player is back on the snow.
			if (LevelGoals.allGoalsDone() && player.state == Player.RIDING) {
				LevelGoals.finishLevel();
				player.playFall();
				timer = 0;
				phase = 14;
				return;
			}

			// After 30 seconds, once on the snow without meeting goals, the level is retried from phase 11
			// at the same level.
			if (timer > 30000 && player.state == Player.RIDING) {
				player.playFinal();
				timer = 0;
				phase = 16;
				return;
			}
		} else if (phase == 14) {
			if (timer > 3000) {
				showMessage(LevelGoals.getStatusText(), false);
				timer = 0;
				phase = 15;
				return;
			}
		} else if (phase == 15) {
			if (!dialogOpen) {
				level++;
				timer = 0;
				// The tutorial has seven levels.
				if (level > 7) {
					finished = true;
					return;
				}
				phase = 11;
				game.placeAt(0);
				return;
			}
		} else if (phase == 16) {
			// The result dialog appears after 3 s, and finishLevel runs here because phase 13
			// calls it only on success.
			if (timer > 3000) {
				LevelGoals.finishLevel();
				showMessage(LevelGoals.getStatusText(), false);
				timer = 0;
				phase = 17;
				return;
			}
		} else if (phase == 17 && !dialogOpen) {
			// Level is not incremented; phase 11 calls startLevel again for it after a second.
			timer = 0;
			game.clearFlags();
			game.placeAt(0);
			phase = 11;
			return;
		}

	}

	private void updateMultiplayer(int elapsed) {
		if (phase == 30) {
			// Multiplayer levels start at 19 and climb with the static rider number.
			level = 19 + rider;
			dialogOpen = false;
			timer = 0;
			phase = 31;
			game.placeAt(0);
			return;
		}

		if (phase == 31) {
			if (timer > 0) {
				game.clearFlags();
				LevelGoals.startLevel(level);
				showMessage(LevelGoals.getStatusText(), true);
				phase = 32;
				return;
			}
		} else if (phase == 32) {
			if (!dialogOpen) {
				timer = 0;
				phase = 33;
				return;
			}
		} else if (phase == 33) {
			countdownFrame = timer * 5 / 5000;
			countdownTime = timer % 1000;
			if (timer > 5000) {

				timer = 0;
				phase = 34;
				return;
			}
		} else if (phase == 34) {
			// Every ending takes the same path here, with no success or failure split as in
			// updateChallenge.
			if (game.isFinished() || timer > 240000) {
				if (timer > 240000) {
					LevelGoals.markGoalsDone();
				}
				timer = 0;
				LevelGoals.finishLevel();
				player.playWave();
				phase = 35;
				return;
			}
		} else if (phase == 35) {
			if (timer > 3000) {
				showMessage(LevelGoals.getStatusText(), true);
				timer = 0;
				phase = 36;
				return;
			}
		} else if (phase == 36) {
			if (!dialogOpen) {
				timer = 0;
				// With slot 11 at 2, rider 1 plays level 20 and rider 2 level 21; rider then
				// reaches 3 and the final status dialog opens. Otherwise phase 30 recomputes the
				// level from the new rider.
				rider++;
				// Ends after the last of the riders counted in slot 11.
				if (rider > Rng.getSlot(11)) {
					showMessage(LevelGoals.getStatusText(), true);
					phase = 37;
					return;
				}
				game.clearFlags();
				phase = 30;
				return;
			}
		} else if (phase == 37 && !dialogOpen) {
			timer = 0;
			finished = true;
		}
	}

	private void updateFreeRide(int elapsed) {
		if (phase == 30) {
			// A single run at the fixed level 19; phase 36 ends the session once the result dialog
			// closes.
			level = 19;
			dialogOpen = false;
			timer = 0;
			phase = 31;
			game.placeAt(0);
			return;
		}

		if (phase == 31) {
			if (timer > 0) {
				game.clearFlags();
				LevelGoals.startLevel(level);
				showMessage(LevelGoals.getStatusText(), true);
				phase = 32;
			}
		} else if (phase == 32) {
			if (!dialogOpen) {
				timer = 0;
				phase = 33;
				return;
			}
		} else if (phase == 33) {
			countdownFrame = timer * 5 / 5000;
			countdownTime = timer % 1000;
			if (timer > 5000) {

				timer = 0;
				phase = 34;
				return;
			}
		} else if (phase == 34) {
			if (game.isFinished() || timer > 240000) {
				if (timer > 240000) {
					LevelGoals.markGoalsDone();
				}
				timer = 0;
				LevelGoals.finishLevel();
				player.playWave();
				phase = 35;
				return;
			}
		} else if (phase == 35) {
			if (timer > 3000) {
				showMessage(LevelGoals.getStatusText(), true);
				timer = 0;
				phase = 36;
				return;
			}
		} else if (phase == 36 && !dialogOpen) {
			timer = 0;
			finished = true;
			return;
		}

	}

	private void showMessage(String msg, boolean above) {
		int w = GameMIDlet.screenWidth - 16;
		// Both placements leave 18 pixels below the box: the upper starts at y 32 with height
		// screenHeight - 50, the lower at y 97 with height screenHeight - 115.
		if (above) {

			Dialog.open(8, 32, w,
					GameMIDlet.screenHeight - 50, 255, 0, dialogColors);
			Dialog.setText(msg);
		} else {

			Dialog.open(8, 97, w,
					GameMIDlet.screenHeight - 115, 255, 1, dialogColors);
			Dialog.setText(msg);
		}
		dialogOpen = true;
	}

	public final void onKeyPressed(int keyCode, int action) {
		if (dialogOpen) {
			// UP pages the dialog back; DOWN, FIRE or key 5 pages forward and
			// closes once the dialog is waiting.
			if (action == Canvas.UP) {
				Dialog.press(-1);
				return;
			}
			if (action == Canvas.DOWN) {
				if (Dialog.isWaiting()) {
					Dialog.clear();
					dialogOpen = false;
				} else {
					Dialog.press(1);
				}
				return;
			} else if (action == Canvas.FIRE
					|| keyCode == Canvas.KEY_NUM5) {
				if (Dialog.isWaiting()) {
					Dialog.clear();
					dialogOpen = false;
				} else {
					Dialog.press(1);
				}
				return;
			} else {
				// Other keys are swallowed while a dialog is open.
				return;
			}
		} else {
			// Steering input is accepted only in the play phases 13, 24 and 34; other phases
			// ignore presses.
			if (phase == 24
					|| phase == 34
					|| phase == 13) {
				// Key 0 reopens the level status message instead of steering.
				if (keyCode == Canvas.KEY_NUM0) {
					// Slot 9 value 4 reopens the message in the upper placement and 3 in the
					// lower, as each mode first showed it; under values 5 and 6 key 0 does
					// nothing.
					if (Rng.getSlot(9) == 4) {
						showMessage(LevelGoals.getStatusText(), true);
						return;
					} else if (Rng.getSlot(9) == 3) {
						showMessage(LevelGoals.getStatusText(), false);
						return;
					}
				} else
					player.onKeyDown(keyCode, action);
				return;
			} else
				return;
		}
	}

	public final void onKeyReleased(int keyCode, int action) {
		if (!dialogOpen) {
			// Releases reach the player in any phase while no dialog is open, unlike presses.
			player.onKeyUp(keyCode, action);
		}
	}

	public final void updateMenu(int frameTime) {
		game.updateMenu(frameTime);
	}

	public final void releaseKeys() {
		player.release();
	}

	public final void renderMenu(Graphics g) {
		game.renderMenu(g);
	}

	public final void pauseRide() {
		if (player.loaded) {
			player.saveState();
		}
	}

	public final void resumeRide() {
		if (player.loaded) {
			player.restoreState();
		}
	}

}
