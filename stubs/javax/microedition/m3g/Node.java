// Stand-in for JSR 184 (Mobile 3D Graphics): no registry serves this API, so only what the game calls is here; it renders nothing.
package javax.microedition.m3g;

public abstract class Node extends Object3D
{
    final Transform transform = new Transform();

    /** Stores a copy of the given transform. */
    public void setTransform(Transform transform)
    {
        this.transform.set(transform);
    }
}
