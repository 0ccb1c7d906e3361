/*
 * Full-screen canvas that forwards painting and key events to GameMIDlet and draws up to two
 * soft-key labels along the bottom edge. Each callback catches every Throwable, so no error leaves
 * paint or an event handler. Key codes -6 and -7 fire the commands stored by setSoftKey, chosen by
 * command type, while other keys go to the game's key handlers. Hide and show notifications pause
 * and resume the app, except when activate has marked it suspended or asked to skip the next show.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends FullCanvas {

	/**
	 * Must be set before the canvas gets events; every callback calls into it.
	 */
	public GameMIDlet game = null;
	private boolean ignoreNextShow = false;
	private boolean suspended = false;
	private Command gameCommand = null;
	private Command gameCommand2 = null;

	private Image leftIcon = null;
	private Image rightIcon = null;

	private Font softKeyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public final void paint(Graphics g) {
		try {
			game.paintFrame(g);

			drawSoftKeys(g);
		} catch (Throwable t) {
		}
	}

	// -6 and -7 are the left and right soft keys.
	protected final void keyPressed(int keyCode) {
		try {

			if (keyCode == -6) {

				// A soft key with no command assigned does nothing.
				if (gameCommand != null)
					game.handleCommand(gameCommand);
			}

			else if (keyCode == -7) {

				if (gameCommand2 != null)
					game.handleCommand(gameCommand2);
			}

			else if (keyCode != -11

					&& keyCode != -12)

				game.handleKeyPress(keyCode);
		} catch (Throwable t) {
		}
	}

	protected final void keyRepeated(int keyCode) {
		try {

			// Soft keys act only on press; their repeats and releases are dropped.
			if (keyCode == -6

					|| keyCode == -7) {

			} else {

				game.handleKeyRepeat(keyCode);
			}
		} catch (Throwable t) {
		}
	}

	protected final void keyReleased(int keyCode) {
		try {

			if (keyCode == -6

					|| keyCode == -7) {

			} else {

				game.handleKeyRelease(keyCode);
			}
		} catch (Throwable t) {
		}
	}

	protected final void hideNotify() {
		try {
			// activate(false) sets suspended, so hiding the canvas then does not pause the app.
			if (!suspended)
				game.pauseApp();
		} catch (Throwable t) {
		}
	}

	protected final void showNotify() {
		try {
			// activate(true) sets this flag, so the next showNotify after its setCurrent does not
			// call resumeApp; later shows do.
			if (ignoreNextShow) {
				ignoreNextShow = false;
			} else {

				game.resumeApp();
			}
		} catch (Throwable t) {
		}
	}

	public final void activate(boolean active) {
		if (active) {

			suspended = false;
			ignoreNextShow = true;
			Display.getDisplay(game).setCurrent(this);
		} else {

			suspended = true;
		}
	}

	public final void setSoftKey(Command c, Image icon) {
		// Command type picks the side; a new command replaces the one on its side, and other types
		// are ignored.
		switch (c.getCommandType()) {
		case Command.SCREEN:
		case Command.OK:
		case Command.HELP:
		case Command.ITEM:
			gameCommand = c;
			leftIcon = icon;
			break;
		case Command.BACK:
		case Command.CANCEL:
		case Command.STOP:
		case Command.EXIT:
			gameCommand2 = c;
			rightIcon = icon;
			break;
		}
	}

	public final void removeSoftKey(Command c) {
		// Clears the side chosen by the type, whatever command is stored there.
		switch (c.getCommandType()) {
		case Command.SCREEN:
		case Command.OK:
		case Command.HELP:
		case Command.ITEM:
			gameCommand = null;
			leftIcon = null;
			break;
		case Command.BACK:
		case Command.CANCEL:
		case Command.STOP:
		case Command.EXIT:
			gameCommand2 = null;
			rightIcon = null;
			break;
		}
	}

	private void drawSoftKeys(Graphics g) {
		int margin = 2;
		int barY = GameMIDlet.screenHeight - (softKeyFont.getHeight() + 2 + 4);
		int barH = softKeyFont.getHeight() + 2 + 4;
		int textY = GameMIDlet.screenHeight - 2;

		g.setClip(0, barY, GameMIDlet.screenWidth, barH);

		g.setFont(softKeyFont);

		if (gameCommand != null) {
			// An icon, when set, replaces the text label.
			if (leftIcon != null) {

				g.drawImage(leftIcon, margin, textY,
						Graphics.BOTTOM | Graphics.LEFT);
			} else {

				String l = gameCommand.getLabel();
				// The label is drawn black at four one-pixel offsets and then white on top, giving
				// it a black outline.
				int tx = margin + 1, ty = textY - 1;
				g.setColor(0x000000);
				g.drawString(l, tx - 1, ty, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(l, tx, ty - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(l, tx + 1, ty, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(l, tx, ty + 1, Graphics.BOTTOM | Graphics.LEFT);
				g.setColor(0xffffff);
				g.drawString(l, tx, ty, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		if (gameCommand2 != null) {
			if (rightIcon != null) {

				g.drawImage(rightIcon, GameMIDlet.screenWidth - margin, textY,
						Graphics.BOTTOM | Graphics.RIGHT);
			} else {

				String l = gameCommand2.getLabel();
				int tx = GameMIDlet.screenWidth - margin - 1;
				int ty = textY - 1;
				g.setColor(0x000000);
				g.drawString(l, tx - 1, ty, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(l, tx, ty - 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(l, tx + 1, ty, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawString(l, tx, ty + 1, Graphics.BOTTOM | Graphics.RIGHT);
				g.setColor(0xffffff);
				g.drawString(l, tx, ty, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}
}
