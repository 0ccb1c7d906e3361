// Stand-in for JSR 184 (Mobile 3D Graphics): no registry serves this API, so only what the game calls is here; it renders nothing.
package javax.microedition.m3g;

public class Mesh extends Node
{
    private final Appearance[] appearances;

    /** Used by Loader: one appearance per submesh. */
    Mesh(Appearance[] appearances)
    {
        this.appearances = appearances;
    }

    public int getSubmeshCount()
    {
        return appearances.length;
    }

    public Appearance getAppearance(int index)
    {
        return appearances[index];
    }

    public int getReferences(Object3D[] refs)
    {
        return fillReferences(appearances, refs);
    }
}
