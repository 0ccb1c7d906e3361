// Stand-in for JSR 184 (Mobile 3D Graphics): no registry serves this API, so only what the game calls is here; it renders nothing.
package javax.microedition.m3g;

public class Background extends Object3D
{
    boolean colorClearEnable = true;
    boolean depthClearEnable = true;

    public void setColorClearEnable(boolean enable)
    {
        colorClearEnable = enable;
    }

    public void setDepthClearEnable(boolean enable)
    {
        depthClearEnable = enable;
    }
}
