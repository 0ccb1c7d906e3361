import java.io.DataInputStream;

/**
 * A course section: its Body record, then the mesh drawn for it and the props it holds.
 */
public class Group
extends Body {
  public int meshIndex;
  public int propCount;
  public int[] propIndices;

  @Override
  public void load(DataInputStream dataInputStream) {
    super.load(dataInputStream);
    // A read error is swallowed. Fields read so far keep their new values, and propIndices may be
    // allocated but only partly filled.
    try {
      this.meshIndex = dataInputStream.readShort();
      this.propCount = dataInputStream.readShort();
      // The short is signed, so a negative count throws here and ends up in the catch.
      this.propIndices = new int[this.propCount];
      for (int i = 0; i < this.propCount; ++i) {
        this.propIndices[i] = dataInputStream.readShort();
      }
      return;
    }
    catch (Exception exception) {
      return;
    }
  }
}
