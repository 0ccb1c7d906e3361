/*
 * Drives the game-specific startup and the in-game scene on top of GameMIDlet. During startup,
 * updateTick steps a phase counter from a timed splash, through a timed loading image, to stepwise
 * asset loading in GameStage, and drawPhase paints whichever phase is current. Once startup is
 * over, the same object acts as a Scene: start arms the menu soft key and resumes the ride, update
 * and paint pass through to gameScene, and a menu command or a finished ride sets pendingAction,
 * which handleRequests turns into a pause and a title screen page. The static ridePaused flag
 * keeps onPause and handleRequests from pausing the ride twice in a row.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EAS3D extends GameMIDlet
implements Scene {
  /**
   * Returned as is by getLevelTable: a single row holding one entry.
   */
  static final int[][] levelTable = new int[][]{{130}};
  /**
   * -1 until the first updateTick; then 0 splash, 1 loading image, 2 asset loading and 3 loading
   * done, after which key events go to gameScene.
   */
  private int phase = -1;
  /**
   * Time, in the units of updateTick's time argument, at which phase 0 or 1 ends on its own.
   */
  private int phaseEndTime = -1;
  /**
   * Set by any key before phase 3; it ends phase 0 or 1 early and is cleared on each phase change.
   */
  private boolean skipRequested = false;
  private Image splashImage = null;
  private Image loadingImage = null;
  private Image bannerImage = null;
  private Image progressImage = null;
  private GameStage gameScene;
  private boolean finished = false;
  /**
   * 0 means nothing queued, 1 shows title page 1, and 2 pauses the ride and shows title page 2;
   * handleRequests consumes it.
   */
  private int pendingAction = 0;
  private Command menuCommand = null;
  private Image menuIcon = null;
  /**
   * Last seen sound setting, so updateSoundSetting can detect a switch from off to on.
   */
  private boolean soundOn = true;
  /**
   * Count of loadAssets steps that returned 1; it sets the progress bar width.
   */
  private int progressStep = 0;
  /**
   * Set once the ride is paused so onPause and handleRequests do not call pauseRide again; start
   * and resetLoadState clear it.
   */
  private static boolean ridePaused = false;

  public EAS3D() {
  }

  /**
   * Ignores first and second and returns value in decimal, so 42 gives "42".
   */
  public final String formatValue(int first, int second, int value) {
    return "" + value;
  }

  /**
   * Runs once from the first startApp, before the game thread starts. Ten level bytes are read
   * from the "OpenLevels" record into slots 13 to 22; if the record is absent, it is created with
   * every level set to 2. Any exception is swallowed, so levels not yet read stay 0 in
   * levelStates, and the array still reaches LevelGoals.
   */
  protected final void loadProgress() {
    Rng.setSlot(6, 1);
    byte[] levelStates = new byte[10];
    try {
      DataInputStream dataInputStream;
      if ((dataInputStream = Rng.openInput("OpenLevels")) != null) {
        for (int i = 0; i < 10; ++i) {
          Rng.setSlot(13 + i, levelStates[i] = dataInputStream.readByte());
        }
      } else {
        DataOutputStream dataOutputStream = Rng.openOutput("OpenLevels");
        for (int i = 0; i < 10; ++i) {
          levelStates[i] = 2;
          dataOutputStream.writeByte(2);
          Rng.setSlot(13 + i, 2);
        }
      }
      Rng.flushStore();
    }
    catch (Exception exception) {
    }
    LevelGoals.setSaveData(levelStates, this.gameScreen);
  }

  /**
   * Called from resumeApp while appState is -1, so the next pause calls pauseRide again.
   */
  protected final void resetLoadState() {
    ridePaused = false;
  }

  /**
   * The first call after ridePaused is cleared pauses the ride and queues action 2 for
   * handleRequests.
   * Later calls clear any queued action.
   */
  protected final void onPause() {
    this.soundPlayer.restart();
    this.gameScene.releaseKeys();
    if (!ridePaused) {
      this.gameScene.pauseRide();
      ridePaused = true;
      this.pendingAction = 2;
      return;
    }
    this.pendingAction = 0;
  }

  /**
   * Called once by loadResources when the startup menu begins.
   */
  protected final void loadImages() {
    this.splashImage = ImageLoader.loadImage(4);
    this.loadingImage = ImageLoader.loadImage(5);
    this.progressImage = ImageLoader.loadImage(2);
    this.bannerImage = ImageLoader.loadImage(6);
  }

  @Override
  protected final void releaseImages() {
    // Only the progress image is dropped here: the splash and loading images are already cleared
    // in phase 2, and bannerImage stays for drawOverlay.
    this.progressImage = null;
  }

  /**
   * Called each frame while appState is 3; returning false tells GameMIDlet to end startup.
   * Example: a first call at time 1000 makes the splash end after 3000; a call at 3001, or any
   * call after a key, moves to phase 1 ending after 8001.
   */
  protected final boolean updateTick(int frameTime, int time) {
    boolean keepRunning = true;
    if (this.phase == -1) {
      this.phaseEndTime = time + 2000;
      this.phase = 0;
      this.gameScene = new GameStage();
    }
    if (this.phase == 0 && (this.phaseEndTime < time || this.skipRequested)) {
      this.phaseEndTime = time + 5000;
      this.phase = 1;
      this.skipRequested = false;
      // Slot 3 is 0 when sound was accepted in the startup sound question.
      if (Rng.getSlot(3) == 0) {
        this.soundPlayer.playTrack(19, -1);
      }
    }
    // A phase 1 just entered cannot end on the same call, because its end time lies 5000 ahead and
    // skipRequested was just cleared.
    if (this.phase == 1) {
      if (this.phaseEndTime < time || this.skipRequested) {
        this.phase = 2;
        this.skipRequested = false;
      }
    } else if (this.phase == 2) {
      int result;
      // Phase 2 no longer draws these images, so they are dropped and memory is collected on each
      // call, before loadAssets runs.
      this.splashImage = null;
      this.loadingImage = null;
      System.gc();
      if (!this.finished) {
        // -1 restarts loading, 1 advances one step, 0 means loading is done
        if ((result = this.gameScene.loadAssets(this.progressStep)) == -1) {
          this.progressStep = 0;
          return keepRunning;
        }
        if (result == 1) {
          ++this.progressStep;
        } else {
          // Any other result leaves the state as it is and retries on the next frame.
          if (result != 0) return keepRunning;
          // finished keeps loadAssets from running again, and clearing skipRequested keeps keys
          // pressed during loading from carrying over.
          this.finished = true;
          keepRunning = false;
          this.skipRequested = false;
          this.phase = 3;
        }
      }
    }
    return keepRunning;
  }

  @Override
  protected final void drawPhase(Graphics graphics) {
    if (this.phase == 0) {
      graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      graphics.setColor(-1);
      graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      if (this.splashImage != null) {
        // Anchor 3 is HCENTER | VCENTER, so the image is centered on the screen.
        graphics.drawImage(this.splashImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 3);
        return;
      }
    } else {
      if (this.phase == 1) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if (this.loadingImage != null) {
          // Anchor 20 is TOP | LEFT.
          graphics.drawImage(this.loadingImage, 0, 0, 20);
          return;
        }
      } else {
        if (this.phase != 2) return;
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(7257558);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if (this.progressImage == null) return;
        graphics.drawImage(this.progressImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 3);
        int height = this.progressImage.getHeight();
        int width = this.progressImage.getWidth();
        graphics.setColor(16777215);
        // The 5-pixel outline has the image's width and sits one image height below the screen
        // center, which is half an image height below the image.
        graphics.drawRect((GameMIDlet.screenWidth >> 1) - (width >> 1), (GameMIDlet.screenHeight >> 1) + height, width, 5);
        // The fill grows by a tenth of the width per step, counting the current one: width 100 and
        // progressStep 4 give 50 pixels.
        graphics.fillRect((GameMIDlet.screenWidth >> 1) - (width >> 1), (GameMIDlet.screenHeight >> 1) + height, (this.progressStep + 1) * width / 10, 5);
      }
    }
  }

  @Override
  public final void update(int frameTime, int time) {
    // Only frameTime is passed on; time is not used.
    this.gameScene.update(frameTime);
  }

  @Override
  protected final void updateSoundSetting() {
    // Called by GameMIDlet each frame while the title screen stays current, so a change to slot 3
    // made there takes effect at once; track 21 starts only on a switch from off to on.
    boolean wasOn = this.soundOn;
    if (Rng.getSlot(3) == 0) {
      this.soundOn = true;
    } else {
      this.soundOn = false;
    }
    this.soundPlayer.setEnabled(this.soundOn);
    if (!wasOn && this.soundOn) {
      this.soundPlayer.playTrack(21, -1);
    }
  }

  /**
   * Run by the game loop when this becomes the current scene. The menu command and icon are
   * created once.
   */
  public final void start() {
    if (this.menuCommand == null) {
      this.menuIcon = ImageLoader.loadImage(3);
      this.menuCommand = new Command(ImageLoader.getText(71), Command.BACK, 1);
    }
    // When slot 7 is 1, an active Dialog is rebuilt from its own current settings and shown again;
    // otherwise the stage is reset.
    if (Rng.getSlot(7) == 1) {
      if (Dialog.active) {
        Dialog.configure(Dialog.title, Dialog.left, Dialog.x, Dialog.y, Dialog.width, Dialog.height, Dialog.image);
        Dialog.show(Dialog.font);
      }
    } else {
      this.gameScene.reset();
    }
    this.soundPlayer.playTrack(20, -1);
    this.gameScene.resumeRide();
    // Cleared so the next action 2 in handleRequests pauses the ride again.
    ridePaused = false;
    this.displayCanvas.setSoftKey(this.menuCommand, this.menuIcon);
    Rng.setSlot(6, 0);
  }

  @Override
  public final void handleRequests() {
    // A finished ride is handled like the menu command, ending in the pause page.
    if (this.gameScene.finished) {
      Rng.setSlot(6, 1);
      this.pendingAction = 2;
    }
    switch (this.pendingAction) {
      case 1: {
        if (this.menuCommand != null) {
          this.displayCanvas.removeSoftKey(this.menuCommand);
        }
        this.titleScreen.showPage(1);
        break;
      }
      case 2: {
        // Pauses only once, drops the menu soft key, shows title page 2 and plays track 21 through
        // the shared player.
        if (!ridePaused) {
          this.gameScene.pauseRide();
          ridePaused = true;
        }
        if (this.menuCommand != null) {
          this.displayCanvas.removeSoftKey(this.menuCommand);
        }
        this.titleScreen.showPage(2);
        GameMIDlet.getInstance().soundPlayer.playTrack(21, -1);
      }
    }
    // Cleared whatever the action was, so each request is handled at most once.
    this.pendingAction = 0;
  }

  @Override
  public final void paint(Graphics graphics, boolean fullRedraw) {
    this.gameScene.render(graphics);
  }

  @Override
  public final void onKeyPressed(int keyCode, int gameAction) {
    // Before phase 3, any key, including the one GameMIDlet sends for a command in appState 3,
    // only sets skipRequested.
    if (this.phase == 3) {
      this.gameScene.onKeyPressed(keyCode, gameAction);
      return;
    }
    this.skipRequested = true;
  }

  @Override
  public final void onKeyReleased(int keyCode, int gameAction) {
    if (this.phase == 3) {
      this.gameScene.onKeyReleased(keyCode, gameAction);
    }
  }

  @Override
  public final void onCommand(Command command) {
    if (command == this.menuCommand) {
      // Handled by the next handleRequests call.
      this.pendingAction = 2;
    }
  }

  @Override
  public final int[][] getLevelTable() {
    return levelTable;
  }

  @Override
  protected final void updateBackdrop(int frameTime, int time) {
    // GameMIDlet calls this each frame for scenes other than this one, so the stage menu drawn by
    // drawOverlay keeps updating behind them.
    Dialog.setSelection(0);
    this.gameScene.updateMenu(frameTime);
  }

  @Override
  protected final void drawOverlay(Graphics graphics) {
    // The banner uses anchor 36, BOTTOM | LEFT, so its lower left corner sits at the screen's
    // bottom left.
    if (Rng.active) {
      graphics.setColor(7257558);
      graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      graphics.drawImage(this.bannerImage, 0, GameMIDlet.screenHeight, 36);
      this.gameScene.renderMenu(graphics);
    }
  }
}
