import java.io.DataInputStream;

public class LevelHeader
extends Body {
  public int levelIndex;
  public int bonusCount;

  @Override
  public void load(DataInputStream dataInputStream) {
    super.load(dataInputStream);
    try {
      this.levelIndex = dataInputStream.readShort();
      // The second short is read and discarded to keep the stream position.
      dataInputStream.readShort();
      return;
    }
    catch (Exception exception) {
      return;
    }
  }
}
