import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game once per JVM in MicroEmulator's headless host (memory record stores) and drives
 * it through its canvas, as the phone's keys do.
 */
final class Phone {
  /**
   * Canvas key codes for the navigation and soft keys, passed as they are to keyPressed and
   * keyReleased.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static EAS3D game;

  /**
   * Synchronized and cached, so test classes in one JVM share a single game and Headless.main runs
   * only once.
   */
  static synchronized EAS3D start() {
    if (game == null) {
      // The emulator ends the JVM when the MIDlet exits; a test sees that as a SecurityException.
      System.setSecurityManager(new SecurityManager() {
        // Grants every other permission, so only exits are ever refused.
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
          // Only exits called from org.microemu code are refused; all others go ahead.
          for (StackTraceElement caller : Thread.currentThread().getStackTrace()) {
            if (caller.getClassName().startsWith("org.microemu")) {
              throw new SecurityException("exit");
            }
          }
        }
      });
      Headless.main(new String[]{"--usesystemclassloader", "EAS3D"});
      game = (EAS3D)GameMIDlet.getInstance();
    }
    return game;
  }

  static void key(int keyCode) {
    game.displayCanvas.keyPressed(keyCode);
    game.displayCanvas.keyReleased(keyCode);
    pause(60);
  }

  static void pause(long ms) {
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Polls every 20 ms and fails once ms have passed with the condition still false.
   */
  static void waitFor(String what, long ms, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      pause(20);
    }
  }

  /** Picks the first language, turns sound off and skips the intro to the main menu. */
  static EAS3D toMenu() {
    start();
    waitFor("language list", 10000, () -> Dialog.active);
    key(FIRE);
    waitFor("sound question", 10000, () -> game.appState == 2 && Dialog.active);
    key(RIGHT_SOFT);
    waitFor("intro", 10000, () -> game.appState == 3);
    key(FIRE);
    pause(100);
    key(FIRE);
    waitFor("main menu", 20000, () -> game.appState == -1 && Rng.getState() == 0);
    pause(100);
    return game;
  }
}
