// Stand-in for JSR 184 (Mobile 3D Graphics): no registry serves this API, so only what the game calls is here; it renders nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D
{
    private final Texture2D[] textures = new Texture2D[1];
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;

    public Texture2D getTexture(int index)
    {
        return textures[index];
    }

    /** Used by Loader. */
    void setTexture(int index, Texture2D texture)
    {
        textures[index] = texture;
    }

    public void setCompositingMode(CompositingMode compositingMode)
    {
        this.compositingMode = compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode)
    {
        this.polygonMode = polygonMode;
    }

    public int getReferences(Object3D[] refs)
    {
        return fillReferences(new Object3D[] { textures[0], compositingMode, polygonMode }, refs);
    }
}
