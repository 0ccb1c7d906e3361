// Stand-in for JSR 184 (Mobile 3D Graphics): no registry serves this API, so only what the game calls is here; it renders nothing.
package javax.microedition.m3g;

public class Texture2D extends Object3D
{
    public static final int FUNC_REPLACE = 228;

    int blending;

    /** Used by Loader; there is no image data. */
    Texture2D()
    {
    }

    public void setBlending(int func)
    {
        // Unlike JSR 184, any func is accepted without throwing.
        blending = func;
    }
}
