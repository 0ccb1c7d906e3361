// Stand-in for JSR 184 (Mobile 3D Graphics): no registry serves this API, so only what the game calls is here; it renders nothing.
package javax.microedition.m3g;

public class Camera extends Node
{
    float fovy;
    float aspectRatio;
    float near;
    float far;

    /**
     * Invalid values are kept; JSR 184 throws.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
