import javax.microedition.m3g.Camera;

/**
 * A camera placed by its Body pose; a camera path is read into its vertices.
 */
public class Track
extends Body {
  public Camera camera = new Camera();

  public final void setLimits(float near, float far, float fovy) {
    // Cast before dividing so the aspect ratio keeps its fraction: 176 / 208 gives about 0.85, not
    // 0.
    this.camera.setPerspective(fovy, (float)GameMIDlet.screenWidth / GameMIDlet.screenHeight, near, far);
  }
}
