import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu over the spinning rider. Page 2 is the main menu, page 0 the list of challenges and
 * page 1 the number of riders. Keys and commands only note a request; handleRequests carries it out on
 * the game thread, where the screen state may change.
 */
public final class TitleScreen
implements Scene {
  private static final int CHALLENGES = 0;
  private static final int RIDERS = 1;
  private static final int MAIN = 2;
  // Text ids of the main menu's entries, in order; Continue (6) is left out while no ride is in
  // progress.
  private static final int[] MAIN_ITEMS = { 6, 7, 8, 9, 35, 38, 53, 63 };
  private final GameView canvas;
  private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  private Command selectCommand;
  private Command backCommand;
  private int page = MAIN;
  private boolean selectRequested;
  private boolean backRequested;
  private boolean softKeysShown;

  public TitleScreen(GameView canvas) {
    this.canvas = canvas;
  }

  private int[] mainItems() {
    // Slot 6 is 0 while a ride is in progress, which keeps all 8 entries. Otherwise the copy
    // starts at index 1 and drops Continue.
    int[] ids = new int[Rng.getSlot(6) == 0 ? MAIN_ITEMS.length : MAIN_ITEMS.length - 1];
    System.arraycopy(MAIN_ITEMS, MAIN_ITEMS.length - ids.length, ids, 0, ids.length);
    return ids;
  }

  /**
   * The labels of the page in view.
   */
  public final String[] getItems() {
    if (this.page == CHALLENGES) {
      String[] labels = new String[10];
      for (int i = 0; i < 10; ++i) {
        labels[i] = ImageLoader.formatText(0, new String[]{"" + (i + 1)});
        // Slot 13 + i is 0 for a completed challenge, whose label is then wrapped in text 67.
        if (Rng.getSlot(13 + i) == 0) {
          labels[i] = ImageLoader.formatText(67, new String[]{labels[i]});
        }
      }
      return labels;
    }
    if (this.page == RIDERS) {
      // Entries 0 to 2 stand for 2 to 4 riders; handleRequests adds 2.
      return new String[]{ImageLoader.formatText(66, new String[]{"2"}), ImageLoader.formatText(66, new String[]{"3"}), ImageLoader.formatText(66, new String[]{"4"})};
    }
    int[] ids = this.mainItems();
    String[] labels = new String[ids.length];
    for (int i = 0; i < ids.length; ++i) {
      // The sound entry shows the setting: 53 while on (slot 3 is 0), 62 while off.
      labels[i] = ImageLoader.getText(ids[i] == 53 && Rng.getSlot(3) != 0 ? 62 : ids[i]);
    }
    return labels;
  }

  /**
   * Makes the title current on page p, with the first entry highlighted. Called on the game thread.
   */
  public final void showPage(int p) {
    this.page = p;
    // Reset so the highlight cannot point past the end of a shorter list.
    Rng.selectedItem = 0;
    // State 0 for the main menu, 3 for either sub-list.
    Rng.setState(p == MAIN ? 0 : 3);
  }

  private void startRide(int mode) {
    Rng.setSlot(9, mode);
    // Slot 7 at 0 marks a new ride, not a continued one.
    Rng.setSlot(7, 0);
    Rng.setState(1);
  }

  private void hideSoftKeys() {
    this.canvas.removeSoftKey(this.selectCommand);
    this.canvas.removeSoftKey(this.backCommand);
    this.softKeysShown = false;
  }

  public final void handleRequests() {
    // The first showing gets no start() call, so the soft keys are set here too.
    if (!this.softKeysShown) {
      // start also resets the highlight to the first entry.
      this.start();
    }
    // Back on the main page is ignored. Back wins over a select noted in the same tick.
    if (this.backRequested && this.page != MAIN) {
      this.showPage(MAIN);
    } else if (this.selectRequested) {
      int chosen = Rng.selectedItem;
      if (this.page == CHALLENGES) {
        // Entries 0 to 9 are challenges 1 to 10.
        Rng.setSlot(10, chosen + 1);
        this.startRide(4);
      } else if (this.page == RIDERS) {
        Rng.setSlot(11, chosen + 2);
        this.startRide(6);
      } else {
        // Maps the index back to a text id through the same list getItems used, so indices match
        // whether or not Continue is shown. The sound entry stays id 53 even when labelled 62.
        switch (this.mainItems()[chosen]) {
          case 6:
            // Continue keeps slot 9, so the ride resumes in its old mode.
            Rng.setSlot(7, 1);
            Rng.setState(1);
            break;
          case 7:
            this.startRide(3);
            break;
          case 8:
            this.showPage(CHALLENGES);
            break;
          case 9:
            this.startRide(5);
            break;
          case 35:
            this.showPage(RIDERS);
            break;
          case 38:
            Rng.setState(2);
            break;
          case 53:
            // Flips between 0 and 1.
            Rng.setSlot(3, 1 - Rng.getSlot(3));
            break;
          case 63:
            Rng.setState(4);
            break;
        }
      }
    }
    // Both flags are cleared every call, so a request that was not acted on is dropped.
    this.selectRequested = false;
    this.backRequested = false;
    int state = Rng.getState();
    // Leaving the title screens removes its soft keys. softKeysShown turns false, so the next
    // handleRequests puts them back.
    if (state != 0 && state != 3) {
      this.hideSoftKeys();
    }
  }

  /**
   * Entry call when the title becomes the scene: sets its soft keys and highlights the first entry.
   */
  public final void start() {
    Rng.selectedItem = 0;
    if (this.selectCommand == null) {
      this.selectCommand = new Command(ImageLoader.getText(64), Command.OK, 1);
      this.backCommand = new Command(ImageLoader.getText(65), Command.BACK, 1);
    }
    this.canvas.setSoftKey(this.selectCommand, null);
    this.canvas.setSoftKey(this.backCommand, null);
    this.softKeysShown = true;
  }

  public final void update(int frameTime, int time) {
  }

  public final void onKeyPressed(int keyCode, int gameAction) {
    int count = this.getItems().length;
    if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
      // Wraps at both ends over the page in view.
      Rng.selectedItem = (Rng.selectedItem + 1) % count;
    } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
      Rng.selectedItem = (Rng.selectedItem + count - 1) % count;
    } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
      this.selectRequested = true;
    }
  }

  public final void onKeyReleased(int keyCode, int gameAction) {
  }

  public final void onCommand(Command command) {
    if (command == this.selectCommand) {
      this.selectRequested = true;
    } else if (command == this.backCommand) {
      this.backRequested = true;
    }
  }

  public final void paint(Graphics graphics, boolean fullRedraw) {
    String[] labels = this.getItems();
    int lineHeight = this.font.getHeight() + 2;
    // Centred vertically: on a 208 px screen, 8 rows of 16 px start at 40.
    int top = (GameMIDlet.screenHeight - labels.length * lineHeight) >> 1;
    graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    graphics.setFont(this.font);
    for (int i = 0; i < labels.length; ++i) {
      graphics.setColor(i == Rng.selectedItem ? 0xFFFFFF : 0x000000);
      graphics.drawString(labels[i], 8, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
    }
  }
}
