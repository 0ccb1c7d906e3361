// Stand-in for JSR 184 (Mobile 3D Graphics): no registry serves this API, so only what the game calls is here; it renders nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
    public static final int CULL_BACK = 160;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;
    public static final int WINDING_CCW = 168;

    int winding = WINDING_CCW;
    int culling = CULL_BACK;
    int shading = SHADE_SMOOTH;
    boolean perspectiveCorrectionEnable;

    /**
     * Unknown modes are kept; JSR 184 throws.
     */
    public void setWinding(int mode)
    {
        winding = mode;
    }

    public void setCulling(int mode)
    {
        culling = mode;
    }

    public void setShading(int mode)
    {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable)
    {
        perspectiveCorrectionEnable = enable;
    }
}
