/*
 * A Body that reads a short mesh index after the base data and skips the short that follows.
 */
import java.io.DataInputStream;

public class Prop
extends Body {
  public int meshIndex;
  public int flags;

  @Override
  public void load(DataInputStream dataInputStream) {
    super.load(dataInputStream);
    try {
      this.meshIndex = dataInputStream.readShort();
      dataInputStream.readShort();
      return;
    }
    catch (Exception exception) {
      return;
    }
  }
}
