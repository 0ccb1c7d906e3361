import java.io.DataInputStream;

// This class is used to calculate the floor height for a given X and Y coordinate.

public final class CollisionMesh
{

    /**
     * The steps must run in this order, since computePlanes reads the triangles and vertices that
     * loadMesh fills. Any exception is swallowed, which leaves the later arrays unset.
     */
    public final void load()
    {
        try
        {
            loadMesh();
            computePlanes();
            loadGrid();
        }
        catch (Exception ex) {}
    }

    private void loadMesh()
    {
        try
        {
            DataInputStream in;

            // Read vertex positions (X, Y, Z)
            in = ImageLoader.openStream(-2147483619);

            // readShort is signed, so counts and coordinates are limited to -32768..32767.
            int vertex_count = in.readShort(); // 2 bytes
            vertices = new int[vertex_count * 3];

            for (int i = 0; i < vertex_count * 3;)
            {
                int x = in.readShort(); // 2 bytes
                int y = in.readShort(); // 2 bytes
                int z = in.readShort(); // 2 bytes

                vertices[i++] = x;
                vertices[i++] = y;
                vertices[i++] = z;

                // Compute the X and Y bounds of the mesh to later construct a grid for fast lookups.
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }

            // The spans are inclusive. For example, minX -100 and maxX 99 give spanX 200.
            spanX = maxX - minX + 1;
            spanY = maxY - minY + 1;

            // Read faces (index0, index1, index2, flags)
            {
                int face_count = in.readShort(); // 2 bytes
                triangles = new int[face_count * 4];

                for (int i = 0; i < face_count; i++)
                {
                    int c = i * 4;
                    // Vertex indices are stored multiplied by 3, so they index straight into the
                    // flat vertices array.
                    triangles[c] = in.readShort() * 3; // 2 bytes
                    triangles[c + 1] = in.readShort() * 3; // 2 bytes
                    triangles[c + 2] = in.readShort() * 3; // 2 bytes
                    triangles[c + 3] = in.readByte(); // 1 byte
                }
            }

            in.close();
        }
        catch (Exception ex) {}
    }

    private void computePlanes()
    {
        // planes has the same length and layout (4 entries per face) as triangles. A triangle
        // offset therefore also indexes its plane, and heightAt relies on that.
        planes = new float[triangles.length];

        Vec3 A = new Vec3();
        Vec3 AB = new Vec3();
        Vec3 AC = new Vec3();

        for (int pc = 0, tc = 0; tc < triangles.length;)
        {
            // Offsets of the 3 vertices that define the triangle (already multiplied by 3).
            int i0 = triangles[tc++];
            int i1 = triangles[tc++];
            int i2 = triangles[tc++];

            // Read in 3 vertices.
            int c0 = i0;
            float x0 = vertices[c0++];
            float y0 = vertices[c0++];
            float z0 = vertices[c0];

            int c1 = i1;
            float x1 = vertices[c1++];
            float y1 = vertices[c1++];
            float z1 = vertices[c1];

            int c2 = i2;
            float x2 = vertices[c2++];
            float y2 = vertices[c2++];
            float z2 = vertices[c2];

            // Compute the plane.
            A.set(x0, y0, z0);
            AB.set(x1 - x0, y1 - y0, z1 - z0);
            AC.set(x2 - x0, y2 - y0, z2 - z0);
            AB.cross(AC);
            AB.normalize();

            planes[pc++] = AB.x;
            planes[pc++] = AB.y;
            planes[pc++] = AB.z;
            // The plane is stored as n·p + D = 0, with a unit normal n.
            planes[pc++] = -AB.dot(A);

            tc++; // skip flags
        }
    }

    private void loadGrid()
    {
        try
        {
            // Read grid dimensions
            var in = ImageLoader.openStream(-2147483620);

            gridWidth = in.readShort(); // 2 bytes
            gridHeight = in.readShort(); // 2 bytes
            cells = new int[gridWidth * gridHeight][];

            {
                for (int i = 0; i < gridWidth * gridHeight; i++)
                {
                    int count = in.readShort();

                    if (count >= 0)
                    {
                        cells[i] = new int[count];

                        for (int t = 0; t < count; t++)
                        {
                            // The entries are used as offsets into triangles and planes, so they
                            // are expected to be multiples of 4.
                            cells[i][t] = in.readShort();
                        }
                    }
                }
            }

            in.close();
        }
        catch (Exception ex) {}
    }

    private int cellIndex(int x, int y)
    {
        int u = x - minX;
        int v = y - minY;
        // Worked example: minX -100, spanX 200, gridWidth 10, x 50 gives u 150 and i = 150*10/200
        // = 7. Multiplying before dividing keeps i within 0..gridWidth-1 for x inside the bounds.
        int i = u * gridWidth / spanX;
        int j = v * gridHeight / spanY;
        return j * gridWidth + i;
    }

    public final int findTriangle(Vec3 CDE)
    {
        // Casting to int truncates toward zero.
        int x = (int)CDE.x;
        int y = (int)CDE.y;

        int[] tris = cells[cellIndex(x, y)];

        for (int i = 0, count = tris.length; i < count; i++)
        {
            // Offset of the current triangle's data
            int tc = tris[i];

            // Read offsets of the first 2 vertices of the triangle
            int a = triangles[tc++];
            int b = triangles[tc++];

            // Read A, B positions
            int ax = vertices[a];
            int ay = vertices[a + 1];

            int bx = vertices[b];
            int by = vertices[b + 1];

            // Check if our position is inside this triangle
            if ((x - ax) * (ay - by) + (y - ay) * (bx - ax) < 0) continue;

            int c = triangles[tc];
            int cx = vertices[c];
            int cy = vertices[c + 1];

            if ((x - bx) * (by - cy) + (y - by) * (cx - bx) < 0) continue;
            if ((x - cx) * (cy - vertices[a + 1]) + (y - cy) * (vertices[a] - cx) < 0) continue;

            // heightAt later uses these values, so findTriangle must be called before it.
            hitX = CDE.x;
            hitY = CDE.y;

            // tc has moved past two entries, so tc - 2 is the triangle's start offset.
            return tc - 2; // pointer to the current triangle data
        }


        return -1;
    }

    /**
     * The triangle argument must be an offset returned by findTriangle, or -1.
     */
    public final int heightAt(int triangle, Vec3 CDE, Vec3 N)
    {
        if (triangle != -1)
        {
            int tc = triangle;
            float nX = 0f, nY = 0f, nZ = 0f, D = 0f;

            nX = planes[tc++];
            nY = planes[tc++];
            nZ = planes[tc++];
            D = planes[tc];

            N.set(nX, nY, nZ);

            // Compute the Z value for the hit X and Y on the triangle's plane
            CDE.set(hitX, hitY, -(D + nX * hitX + nY * hitY) / nZ);

            // Return face flags
            return triangles[tc];
        }

        return -1;
    }


    private int[] vertices;
    private int[] triangles;
    private float[] planes;

    private float hitX;
    private float hitY;

    private int gridWidth;
    private int gridHeight;

    private int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
    private int spanX, spanY;
    private int[][] cells;

}
