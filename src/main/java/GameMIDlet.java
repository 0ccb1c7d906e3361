/*
 * Owns the display canvas, the MIDI player, the title screen and the StarRater, and drives them
 * all from one game thread. Each frame, run measures a smoothed frame time, asks selectScreen
 * which Scene is current, lets that scene handle requests, calls start on a newly chosen scene and
 * then updates and repaints it. While running is set, selectScreen returns null and updateMenu
 * steps the startup menu instead, with paintMenu drawing it. Keys and commands from the canvas are
 * routed the same way, to the current scene or to the startup menu, and on exit slot 2 is written
 * to the "settings" record.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet base class that runs the game loop on its own thread. While running is set, it runs a
 * startup menu in appState order: -1 loads images, 1 picks a language, 2 asks about sound and 3
 * runs the subclass intro. After that, Rng.getState() chooses the scene.
 */
public abstract class GameMIDlet
extends MIDlet
implements Runnable,
Scene {
  /**
   * Milliseconds summed, uncapped, over measureFrameTime calls since the last resetTiming; scenes
   * get it as their time argument.
   */
  private int elapsedTime = -1;
  private long lastTickTime = -1L;
  /**
   * Next slot of frameTimes to overwrite, from 0 to 7.
   */
  private int sampleIndex = -1;
  /**
   * Ring of the last 8 capped frame durations; timeSum is kept equal to their total.
   */
  private int[] frameTimes;
  private int timeSum = -1;
  private Scene currentScreen;
  protected GameView displayCanvas;
  protected MidiPlayer soundPlayer;
  protected TitleScreen titleScreen;
  protected StarRater gameScreen;
  /**
   * volatile because destroyApp sets it from another thread while run polls it.
   */
  private volatile boolean exitRequested;
  /**
   * Set after the first startApp, so later calls resume instead of starting a second thread.
   */
  private boolean started;
  /**
   * Set by destroyApp; run then skips notifyDestroyed.
   */
  private boolean destroyRequested;
  /**
   * While set, run only sleeps.
   */
  private boolean paused;
  /**
   * Keeps ImageLoader.release to a single call.
   */
  private boolean dataFlushed;
  private boolean fullRedraw;
  /**
   * paintFrame draws only while forceRepaint has this set, so paint calls at any other time return
   * at once.
   */
  public boolean repainting;
  private boolean settingsLoaded = true;
  /**
   * True from the first startApp until the startup intro ends; while set, selectScreen returns
   * null.
   */
  private boolean running;
  public int appState = -1;
  /**
   * Command received during startup; updateMenu consumes it on the game thread.
   */
  private Command pendingCommand;
  private boolean menuBuilt;
  private Command selectCommand;
  private Command backCommand;
  private int languageCount;
  String[] languageNames;
  private boolean languageListBuilt;
  /**
   * Cleared when the app is paused during startup; sound then stays off until the intro ends.
   */
  private boolean musicActive = true;
  private Thread gameThread;
  public static int screenWidth;
  public static int screenHeight;
  private static GameMIDlet instance;

  public GameMIDlet() {
    // Set first so getInstance works for code run from the rest of the constructor, such as
    // gameScreen.init.
    GameMIDlet.instance = this;
    try {
      this.frameTimes = new int[8];
      this.resetTiming();
      this.displayCanvas = ComponentFactory.createCanvas();
      screenWidth = this.displayCanvas.getWidth();
      screenHeight = this.displayCanvas.getHeight();
      this.soundPlayer = ComponentFactory.createSoundPlayer();
      // Sound stays off until the startup sound question enables it.
      this.soundPlayer.setEnabled(false);
      this.titleScreen = new TitleScreen(this.displayCanvas);
      // The "settings" record holds one int. Without it, settingsLoaded is cleared and the language
      // menu is shown.
      DataInputStream dataInputStream = Rng.openInput("settings");
      if (dataInputStream != null) {
        Rng.setSlot(2, dataInputStream.readInt());
        dataInputStream.close();
      } else {
        this.settingsLoaded = false;
      }
      Rng.flushStore();
      ImageLoader.init();
      if (ImageLoader.listLanguages().length == 1) {
        Rng.setSlot(2, 1);
      }
      Dialog.setItems(this.titleScreen.getItems());
      Rng.setSlot(4, 1);
      this.gameScreen = ComponentFactory.createGameScreen();
      this.gameScreen.init(this, this.titleScreen, this.displayCanvas);
    }
    catch (Throwable throwable) {
      return;
    }
  }

  public static final GameMIDlet getInstance() {
    return instance;
  }

  private void flushData() {
    if (!this.dataFlushed) {
      ImageLoader.release();
      this.dataFlushed = true;
    }
  }

  /**
   * The first call starts the startup menu and the game thread; later calls come after pauseApp
   * and only resume.
   */
  protected final void startApp() {
    try {
      if (this.started) {
        this.resumeApp();
      } else {
        this.running = true;
        // Loaded before the thread starts, so the saved level data is ready on the first frame.
        this.loadProgress();
        this.displayCanvas.game = this;
        this.displayCanvas.activate(true);
        this.gameThread = new Thread(this);
        this.gameThread.start();
        this.started = true;
      }
      return;
    }
    catch (Throwable throwable) {
      return;
    }
  }

  /**
   * Stops the current track; during startup the player is also disabled and musicActive cleared,
   * so the intro stays silent until it ends.
   */
  protected final void pauseApp() {
    try {
      this.soundPlayer.restart();
      if (this.running) {
        this.musicActive = false;
        this.soundPlayer.setEnabled(false);
      }
      this.paused = true;
      this.onPause();
      return;
    }
    catch (Throwable throwable) {
      return;
    }
  }

  protected final void resumeApp() {
    try {
      if (this.appState == -1) {
        this.resetLoadState();
      }
      Rng.active = true;
      // Restarting the tick clock keeps the paused interval out of the next frame's delta and out
      // of elapsedTime.
      this.lastTickTime = System.currentTimeMillis();
      this.paused = false;
      if (this.appState != -1) {
        Dialog.setSelection(0);
      }
      return;
    }
    catch (Throwable throwable) {
      return;
    }
  }

  /**
   * join waits for run to leave its loop and write the settings record before the platform
   * destroys the MIDlet, and destroyRequested keeps run from calling notifyDestroyed itself.
   */
  protected final void destroyApp(boolean unconditional) {
    try {
      this.destroyRequested = true;
      this.exitRequested = true;
      if (this.gameThread != null) {
        this.gameThread.join();
        this.gameThread = null;
      }
      return;
    }
    catch (Throwable throwable) {
      return;
    }
  }

  public final void run() {
    try {
      DataOutputStream dataOutputStream;
      while (!this.exitRequested) {
        if (!this.paused) {
          // Measured once per frame before scene selection, so the delta includes the previous
          // frame's sleep.
          int frameTime = this.measureFrameTime();
          this.currentScreen = this.selectScreen();
          if (this.currentScreen != null) {
            this.currentScreen.handleRequests();
            // handleRequests may change the next scene. The new scene gets start() as its entry
            // call and a fresh timing window.
            Scene scene = this.selectScreen();
            if (this.currentScreen != scene) {
              if (scene != null) {
                scene.start();
                this.resetTiming();
              }
              this.currentScreen = scene;
            } else if (this.currentScreen == this.titleScreen) {
              this.updateSoundSetting();
            }
            if (!this.exitRequested && !this.paused) {
              // Scenes other than this MIDlet get updateBackdrop first, matching the overlay
              // paintFrame draws under them.
              if (this.currentScreen != this) {
                this.updateBackdrop(frameTime, this.elapsedTime);
              }
              this.currentScreen.update(frameTime, this.elapsedTime);
              this.forceRepaint();
            }
          } else if (this.running) {
            // updateMenu returns false on the frame the intro ends, and that frame is not
            // repainted.
            boolean redraw = this.updateMenu(frameTime, this.elapsedTime);
            if (!this.exitRequested && !this.paused && redraw) {
              this.forceRepaint();
            }
          }
        }
        try {
          // A frame lasts at least the 10 ms that GameStage.update counts for it, so a fast host
          // does not run the ride faster than real time.
          Thread.sleep(10);
        }
        catch (Exception exception) {
        }
      }
      // Reached when selectScreen sees state 4 or destroyApp sets the flag; slot 2 becomes the one
      // int of the "settings" record that the constructor reads back.
      if (this.exitRequested) {
        this.soundPlayer.restart();
        dataOutputStream = Rng.openOutput("settings");
        dataOutputStream.writeInt(Rng.getSlot(2));
        dataOutputStream.close();
        Rng.flushStore();
        this.flushData();
        if (!this.destroyRequested) {
          this.notifyDestroyed();
        }
      }
      return;
    }
    catch (Throwable throwable) {
      return;
    }
  }

  /**
   * serviceRepaints blocks until the pending paint has run, so repainting is set for exactly that
   * paint.
   */
  public final void forceRepaint() {
    this.repainting = true;
    Canvas canvas = this.displayCanvas;
    canvas.repaint();
    canvas.serviceRepaints();
    this.repainting = false;
  }

  public final void paintFrame(Graphics graphics) {
    if (!this.repainting) {
      return;
    }
    if (this.currentScreen != null) {
      // The overlay is drawn first so the scene paints over it.
      if (this.currentScreen != this && Rng.active) {
        this.drawOverlay(graphics);
      }
      this.currentScreen.paint(graphics, this.fullRedraw);
      return;
    }
    // During startup the menu step paints; with no scene after startup, nothing is drawn.
    if (this.running) {
      this.paintMenu(graphics);
    }
  }

  /**
   * getGameAction throws IllegalArgumentException for key codes that are not valid, and such keys
   * map to 0.
   */
  private int gameActionOf(int keyCode) {
    int gameAction = 0;
    try {
      gameAction = this.displayCanvas.getGameAction(keyCode);
    }
    catch (Exception exception) {
    }
    return gameAction;
  }

  public final void handleKeyPress(int keyCode) {
    int gameAction = this.gameActionOf(keyCode);
    if (this.currentScreen != null) {
      this.currentScreen.onKeyPressed(keyCode, gameAction);
      return;
    }
    if (this.running) {
      this.handleMenuKey(keyCode, gameAction);
    }
  }

  public final void handleKeyRepeat(int keyCode) {
    if (this.currentScreen != null) {
      this.displayCanvas.getGameAction(keyCode);
    }
  }

  public final void handleKeyRelease(int keyCode) {
    if (this.currentScreen != null) {
      this.currentScreen.onKeyReleased(keyCode, this.gameActionOf(keyCode));
    }
  }

  /**
   * During startup, commands are held for updateMenu; in appState 3 a command is also sent as key
   * 5 with FIRE, so the intro sees it as a key press.
   */
  public final void handleCommand(Command command) {
    if (this.currentScreen != null) {
      this.currentScreen.onCommand(command);
      return;
    }
    if (this.running) {
      this.pendingCommand = command;
      if (this.appState == 3) {
        this.handleMenuKey(Canvas.KEY_NUM5, Canvas.FIRE);
      }
    }
  }

  /**
   * Called once, from the first startApp.
   */
  protected abstract void loadProgress();

  /**
   * Called from resumeApp while appState is -1.
   */
  protected abstract void resetLoadState();

  /**
   * Called from pauseApp after the current track is stopped.
   */
  protected abstract void onPause();

  protected abstract void loadImages();

  protected abstract void releaseImages();

  /**
   * Called each frame in appState 3; returning false ends startup.
   */
  protected abstract boolean updateTick(int frameTime, int time);

  /**
   * Paints the intro while appState is 3.
   */
  protected abstract void drawPhase(Graphics graphics);

  /**
   * Paints under every scene but this one while Rng.active is set.
   */
  protected abstract void drawOverlay(Graphics graphics);

  protected abstract void updateBackdrop(int frameTime, int time);

  /**
   * Called each frame while the title screen stays current.
   */
  protected abstract void updateSoundSetting();

  public abstract int[][] getLevelTable();

  public abstract String formatValue(int first, int second, int value);

  /**
   * Receives keys in appState 3 and, while this MIDlet is the current scene, from handleKeyPress.
   */
  public abstract void onKeyPressed(int keyCode, int gameAction);

  private void loadResources() {
    this.loadImages();
  }

  private void releaseResources() {
    this.releaseImages();
  }

  private void handleMenuKey(int keyCode, int gameAction) {
    switch (this.appState) {
      case 1: {
        // Key 8 or DOWN (6) moves down and key 2 or UP (1) moves up, both kept within 0 to
        // languageCount - 1. The soft key is replaced because a Command's label cannot change.
        if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
          if (Rng.selectedItem < this.languageCount - 1) {
            ++Rng.selectedItem;
            Dialog.setSelection(1);
            this.displayCanvas.removeSoftKey(this.selectCommand);
            this.selectCommand = new Command(this.languageNames[Rng.selectedItem], Command.OK, 1);
            this.displayCanvas.setSoftKey(this.selectCommand, null);
          }
        } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
          if (Rng.selectedItem > 0) {
            --Rng.selectedItem;
            Dialog.setSelection(-1);
            this.displayCanvas.removeSoftKey(this.selectCommand);
            this.selectCommand = new Command(this.languageNames[Rng.selectedItem], Command.OK, 1);
            this.displayCanvas.setSoftKey(this.selectCommand, null);
          }
        } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
          // FIRE queues the soft key's command, so updateMenu handles it like a press of that soft
          // key.
          this.pendingCommand = this.selectCommand;
        }
        break;
      }
      case 2: {
        // The sound question ignores keys; only its commands end it.
        break;
      }
      case 3: {
        this.onKeyPressed(keyCode, gameAction);
        break;
      }
    }
  }

  /**
   * Returns false only on the frame the intro in appState 3 ends; every other step returns true.
   */
  private boolean updateMenu(int frameTime, int time) {
    boolean keepRunning = true;
    Dialog.setSelection(0);
    switch (this.appState) {
      case -1: {
        this.loadResources();
        this.appState = 1;
        // Recursing runs the language step in the same frame as the image load.
        keepRunning = this.updateMenu(frameTime, time);
        break;
      }
      case 1: {
        int i;
        // Saved settings skip the language choice.
        if (this.settingsLoaded) {
          this.appState = 2;
          break;
        }
        if (!this.languageListBuilt) {
          // Built once; the labels are read through each language in turn, which leaves
          // ImageLoader on the last language until one is confirmed.
          String[] languages = ImageLoader.listLanguages();
          this.languageCount = languages.length;
          this.languageNames = new String[this.languageCount];
          for (i = 0; i < this.languageCount; ++i) {
            // Each language is selected before getText so the name comes from that language.
            ImageLoader.selectLanguage(i);
            this.languageNames[i] = ImageLoader.getText(69);
          }
          Dialog.openMenu(languages.length, null, -1, 1, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
          for (i = 0; i < languages.length; ++i) {
            Dialog.addItem(i, null, languages[i], 0);
          }
          Rng.selectedItem = ImageLoader.savedLanguage();
          // With no saved language, the first language is used.
          if (Rng.selectedItem == -1) {
            Rng.selectedItem = 0;
          }
          this.selectCommand = new Command(this.languageNames[Rng.selectedItem], Command.OK, 1);
          this.displayCanvas.setSoftKey(this.selectCommand, null);
          Dialog.setSelection(0);
          this.languageListBuilt = true;
          break;
        }
        if (this.pendingCommand != null) {
          // Only the language soft key confirms; any other command is dropped.
          if (this.pendingCommand == this.selectCommand) {
            Dialog.clear();
            this.displayCanvas.removeSoftKey(this.selectCommand);
            this.selectCommand = null;
            // The chosen index selects the text set and goes into slot 2, which run saves on exit.
            ImageLoader.selectLanguage(Rng.selectedItem);
            Rng.setSlot(2, Rng.selectedItem);
            this.appState = 2;
          }
          this.pendingCommand = null;
          break;
        }
        break;
      }
      case 2: {
        // Asked on every start, even when saved settings skip the language step; the question is
        // built on its first frame only.
        if (!this.menuBuilt) {
          this.selectCommand = new Command(ImageLoader.getText(73), Command.OK, 1);
          this.backCommand = new Command(ImageLoader.getText(74), Command.CANCEL, 1);
          this.displayCanvas.setSoftKey(this.selectCommand, null);
          this.displayCanvas.setSoftKey(this.backCommand, null);
          Image image = ImageLoader.loadImage(0);
          Dialog.openLayout(image, -1, 1, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
          Dialog.setText(ImageLoader.getText(75));
          this.menuBuilt = true;
          break;
        }
        if (this.pendingCommand != null) {
          if (this.pendingCommand == this.selectCommand) {
            // Slot 3 is 0 for sound on and 1 for off; EAS3D and the end of the intro read it.
            Rng.setSlot(3, 0);
            if (this.soundPlayer != null) {
              this.soundPlayer.setEnabled(true);
            }
          } else if (this.pendingCommand == this.backCommand) {
            Rng.setSlot(3, 1);
            if (this.soundPlayer != null) {
              this.soundPlayer.setEnabled(false);
            }
          }
          // Any other command also closes the question, leaving slot 3 as it was.
          Dialog.clear();
          this.displayCanvas.removeSoftKey(this.selectCommand);
          this.displayCanvas.removeSoftKey(this.backCommand);
          this.selectCommand = null;
          this.backCommand = null;
          this.appState = 3;
          break;
        }
        break;
      }
      case 3: {
        // After a pause during startup, the player is forced off on every frame.
        if (!this.musicActive) {
          this.soundPlayer.setEnabled(false);
        }
        if (!this.updateTick(frameTime, time)) {
          if (!this.musicActive) {
            if (Rng.getSlot(3) == 0) {
              this.soundPlayer.setEnabled(true);
            }
            this.musicActive = true;
          }
          // State 0 makes selectScreen return the title screen from the next frame, now that
          // running is cleared.
          this.releaseResources();
          this.appState = -1;
          this.running = false;
          keepRunning = false;
          Rng.setState(0);
        }
        break;
      }
    }
    return keepRunning;
  }

  private void paintMenu(Graphics graphics) {
    switch (this.appState) {
      case 1: {
        Dialog.draw(graphics);
        return;
      }
      case 2: {
        Dialog.draw(graphics);
        return;
      }
      case 3: {
        this.drawPhase(graphics);
        return;
      }
    }
  }

  /**
   * Seeds all 8 samples with 40 ms, so the first average is 320 >> 3 = 40 and a new scene's time
   * starts at 0.
   */
  protected final void resetTiming() {
    this.elapsedTime = 0;
    this.lastTickTime = System.currentTimeMillis();
    this.sampleIndex = 0;
    for (int i = 0; i < 8; ++i) {
      this.frameTimes[i] = 40;
    }
    this.timeSum = 320;
  }

  // returns the average of the last 8 frame durations, each capped at 500 ms
  private int measureFrameTime() {
    long now = System.currentTimeMillis();
    int delta = (int)(now - this.lastTickTime);
    this.elapsedTime += delta;
    this.lastTickTime = now;
    if (delta > 500) {
      delta = 500;
    }
    // Example: with all samples at 40 and a 600 ms gap, elapsedTime grows by 600, the sample is
    // capped to 500, timeSum becomes 320 - 40 + 500 = 780 and 97 is returned; (index + 1) & 7
    // wraps index 7 to 0.
    this.timeSum -= this.frameTimes[this.sampleIndex];
    this.timeSum += delta;
    this.frameTimes[this.sampleIndex] = delta;
    this.sampleIndex = this.sampleIndex + 1 & 7;
    return this.timeSum >> 3;
  }

  /**
   * Returns null during startup so run steps updateMenu. State 3 and states with no case keep the
   * current scene, and state 4 requests exit.
   */
  private Scene selectScreen() {
    if (this.running) {
      return null;
    }
    switch (Rng.getState()) {
      case 0: {
        return this.titleScreen;
      }
      case 1: {
        return this;
      }
      case 2: {
        return this.gameScreen;
      }
      case 3: {
        return this.currentScreen;
      }
      case 4: {
        this.exitRequested = true;
        return null;
      }
    }
    return this.currentScreen;
  }

}
