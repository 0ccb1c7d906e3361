// Stand-in for JSR 184 (Mobile 3D Graphics): no registry serves this API, so only what the game calls is here; it renders nothing.
// Instead of .m3g files it reads a UTF-8 "scene list", one object a line:
//     <Type> <userID> [<parentUserID>]
// Type is World, Group or Mesh; lines starting with # are skipped. An object with a parent ID
// becomes a child of the earlier World or Group with that ID. Objects without a parent are the
// roots, returned in file order. Every Mesh gets one submesh whose Appearance holds one Texture2D.
package javax.microedition.m3g;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class Loader
{
    private Loader()
    {
    }

    public static Object3D[] load(String name) throws IOException
    {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null)
        {
            throw new IOException("resource not found: " + name);
        }
        ArrayList<Object3D> roots = new ArrayList<Object3D>();
        HashMap<Integer, Object3D> byId = new HashMap<Integer, Object3D>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine())
        {
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 2 || parts[0].startsWith("#"))
            {
                continue;
            }
            Object3D object = create(parts[0]);
            object.setUserID(Integer.parseInt(parts[1]));
            // An unseen parent ID throws NullPointerException; JSR 184 reports bad data as
            // IOException.
            if (parts.length > 2)
            {
                ((Group) byId.get(Integer.valueOf(parts[2]))).addChild((Node) object);
            }
            else
            {
                roots.add(object);
            }
            byId.put(object.getUserID(), object);
        }
        reader.close();
        return roots.toArray(new Object3D[0]);
    }

    private static Object3D create(String type)
    {
        if (type.equals("World"))
        {
            return new World();
        }
        if (type.equals("Group"))
        {
            return new Group();
        }
        // Any other type name, even an unknown one, becomes a Mesh.
        Appearance appearance = new Appearance();
        appearance.setTexture(0, new Texture2D());
        return new Mesh(new Appearance[] { appearance });
    }
}
