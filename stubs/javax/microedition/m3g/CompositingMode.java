// Stand-in for JSR 184 (Mobile 3D Graphics): no registry serves this API, so only what the game calls is here; it renders nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int REPLACE = 68;

    int blending = REPLACE;
    boolean depthTestEnable = true;
    boolean depthWriteEnable = true;

    /**
     * Unknown modes are kept; JSR 184 throws.
     */
    public void setBlending(int mode)
    {
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable)
    {
        depthTestEnable = enable;
    }

    public void setDepthWriteEnable(boolean enable)
    {
        depthWriteEnable = enable;
    }
}
