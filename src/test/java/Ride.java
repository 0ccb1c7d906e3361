import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One GameStage loaded with the shipped level data, run tick by tick at 10 ms a frame as
 * GameMIDlet.run does while the game thread itself waits at the language list.
 */
final class Ride {
  final GameStage stage = new GameStage();
  final Graphics graphics;
  int loadSteps;

  Ride() {
    Phone.start();
    Phone.waitFor("language list", 5000, () -> Dialog.active);
    this.graphics = Image.createImage(176, 220).getGraphics();
    ImageLoader.selectLanguage(0);
    int result;
    // loadAssets returns 1 while steps remain and 0 when done; anything else fails. loadSteps ends
    // at the last step's index, 8 for nine steps.
    while ((result = this.stage.loadAssets(this.loadSteps)) == 1) {
      ++this.loadSteps;
    }
    if (result != 0) {
      throw new AssertionError("stage " + this.loadSteps + " failed to load");
    }
  }

  /** Starts a new ride in the given mode (slot 9), as the title menu and EAS3D.start do. */
  void begin(int mode) {
    Rng.setSlot(9, mode);
    Rng.setSlot(7, 0);
    this.stage.reset();
    this.tick(1);
  }

  /**
   * getDeclaredField sees only the owner's own class, not fields inherited from a superclass.
   */
  static Object field(Object owner, String name) {
    try {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    }
    catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  int phase() {
    return (Integer)this.field(this.stage, "phase");
  }

  int level() {
    return (Integer)this.field(this.stage, "level");
  }

  Player player() {
    return (Player)this.field(this.stage, "player");
  }

  Game game() {
    return (Game)this.field(this.stage, "game");
  }

  static String dialogText() {
    try {
      Field field = Dialog.class.getDeclaredField("text");
      field.setAccessible(true);
      return (String)field.get(null);
    }
    catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Each frame is 10 ms of game time, so 100 frames are one second.
   */
  void tick(int frames) {
    for (int i = 0; i < frames; ++i) {
      this.stage.updateMenu(10);
      this.stage.update(10);
      this.stage.render(this.graphics);
    }
  }

  /** Ticks until the message box is up, for at most the given time. */
  void untilDialog(int ms) {
    // Runs at most ms / 10 frames, e.g. 200 for 2000 ms, stopping early once both flags are set.
    for (int t = 0; t < ms && !(Dialog.active && dialogOpen()); t += 10) {
      this.tick(1);
    }
    if (!dialogOpen()) {
      throw new AssertionError("no message box within " + ms + " ms, phase " + this.phase());
    }
  }

  boolean dialogOpen() {
    return (Boolean)this.field(this.stage, "dialogOpen");
  }

  /** Pages through the open box with key 5 until it closes. */
  void closeDialog() {
    // At most 20 presses, so a box that never closes cannot hang the test.
    for (int i = 0; i < 20 && this.dialogOpen(); ++i) {
      this.stage.onKeyPressed(53, 0);
    }
  }

  void press(int keyCode) {
    this.stage.onKeyPressed(keyCode, 0);
  }

  void release(int keyCode) {
    this.stage.onKeyReleased(keyCode, 0);
  }
}
