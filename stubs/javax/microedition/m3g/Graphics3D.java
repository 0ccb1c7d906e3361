// Stand-in for JSR 184 (Mobile 3D Graphics): no registry serves this API, so only what the game calls is here; it renders nothing.
package javax.microedition.m3g;

/**
 * Calls do nothing; JSR 184 draws and checks targets.
 */
public class Graphics3D
{
    private static Graphics3D instance;

    private Graphics3D()
    {
    }

    public static Graphics3D getInstance()
    {
        if (instance == null)
        {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target)
    {
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints)
    {
    }

    public void releaseTarget()
    {
    }

    public void clear(Background background)
    {
    }

    public void setCamera(Camera camera, Transform transform)
    {
    }

    public void resetLights()
    {
    }

    public void render(Node node, Transform transform)
    {
    }
}
