// Stand-in for JSR 184 (Mobile 3D Graphics): no registry serves this API, so only what the game calls is here; it renders nothing.
package javax.microedition.m3g;

public class Material extends Object3D
{
    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;

    int ambientColor;
    int diffuseColor;
    int emissiveColor;

    /** target may combine AMBIENT, DIFFUSE and EMISSIVE; each one named gets the ARGB color. */
    public void setColor(int target, int argb)
    {
        // Other target bits are ignored; JSR 184 throws.
        if ((target & AMBIENT) != 0)
        {
            ambientColor = argb;
        }
        if ((target & DIFFUSE) != 0)
        {
            diffuseColor = argb;
        }
        if ((target & EMISSIVE) != 0)
        {
            emissiveColor = argb;
        }
    }
}
