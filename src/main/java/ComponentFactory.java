/**
 * Static factories, each returning a new GameView, MidiPlayer or StarRater on every call.
 */
public final class ComponentFactory {
  public static final GameView createCanvas() {
    return new GameView();
  }

  public static final MidiPlayer createSoundPlayer() {
    return new MidiPlayer();
  }

  public static final StarRater createGameScreen() {
    return new StarRater();
  }
}
