// Stand-in for JSR 184 (Mobile 3D Graphics): no registry serves this API, so only what the game calls is here; it renders nothing.
// The matrix work is real: a 4x4 row-major matrix, translation in elements 3, 7 and 11.
package javax.microedition.m3g;

public class Transform
{
    private final float[] m = new float[16];

    /** Starts as the identity. */
    public Transform()
    {
        setIdentity();
    }

    public void setIdentity()
    {
        for (int i = 0; i < 16; i++)
        {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    /** Copies 16 row-major elements. */
    public void set(float[] matrix)
    {
        // Short arrays throw ArrayIndexOutOfBoundsException, not IllegalArgumentException as in
        // JSR 184.
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void set(Transform transform)
    {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    /** this = this * transform */
    public void postMultiply(Transform transform)
    {
        multiply(transform.m);
    }

    /** this = this * T(tx, ty, tz) */
    public void postTranslate(float tx, float ty, float tz)
    {
        multiply(new float[] {
            1, 0, 0, tx,
            0, 1, 0, ty,
            0, 0, 1, tz,
            0, 0, 0, 1 });
    }

    /** this = this * S(sx, sy, sz) */
    public void postScale(float sx, float sy, float sz)
    {
        multiply(new float[] {
            sx, 0, 0, 0,
            0, sy, 0, 0,
            0, 0, sz, 0,
            0, 0, 0, 1 });
    }

    /** this = this * R, R turning angle degrees counter-clockwise about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az)
    {
        // A zero axis fills the matrix with NaN without throwing; JSR 184 throws unless angle is
        // 0.
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        double x = ax / len;
        double y = ay / len;
        double z = az / len;
        double rad = Math.toRadians(angle);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        double t = 1.0 - c;
        multiply(new float[] {
            (float) (t * x * x + c), (float) (t * x * y - s * z), (float) (t * x * z + s * y), 0,
            (float) (t * x * y + s * z), (float) (t * y * y + c), (float) (t * y * z - s * x), 0,
            (float) (t * x * z - s * y), (float) (t * y * z + s * x), (float) (t * z * z + c), 0,
            0, 0, 0, 1 });
    }

    /** this = this * b, both row-major. */
    private void multiply(float[] b)
    {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++)
        {
            for (int col = 0; col < 4; col++)
            {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++)
                {
                    sum += m[row * 4 + k] * b[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }
}
