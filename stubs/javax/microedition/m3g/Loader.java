// Stand-in for JSR 184 (Mobile 3D Graphics): no registry serves this API, so only what the game calls is here; it renders nothing.
// Instead of .m3g files it reads a UTF-8 "scene list", one object a line:
//     <Type> <userID> [<parentUserID>]
// Type is World, Group or Mesh. Blank lines and lines starting with # are skipped. An object with
// a parent ID becomes a child of the earlier World or Group with that ID (the first one, if the ID
// repeats). Objects without a parent are the roots, returned in file order. Every Mesh gets one
// submesh whose Appearance holds one Texture2D as texture 0.
package javax.microedition.m3g;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
        {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null)
            {
                lineNumber++;
                line = line.replace("\uFEFF", "").trim();
                if (line.length() == 0 || line.startsWith("#"))
                {
                    continue;
                }
                String[] parts = line.split("\\s+");
                if (parts.length < 2 || parts.length > 3)
                {
                    throw new IOException(name + ":" + lineNumber + ": expected <Type> <userID> [<parentUserID>]");
                }
                Object3D object = create(parts[0]);
                if (object == null)
                {
                    throw new IOException(name + ":" + lineNumber + ": unknown type " + parts[0]);
                }
                object.setUserID(parseId(parts[1], name, lineNumber));
                if (parts.length == 3)
                {
                    Object3D parent = byId.get(parseId(parts[2], name, lineNumber));
                    if (!(parent instanceof Group))
                    {
                        throw new IOException(name + ":" + lineNumber + ": no earlier World or Group with ID " + parts[2]);
                    }
                    ((Group) parent).addChild((Node) object);
                }
                else
                {
                    roots.add(object);
                }
                byId.putIfAbsent(object.getUserID(), object);
            }
        }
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
        if (type.equals("Mesh"))
        {
            Appearance appearance = new Appearance();
            appearance.setTexture(0, new Texture2D());
            return new Mesh(new Appearance[] { appearance });
        }
        return null;
    }

    private static int parseId(String text, String name, int lineNumber) throws IOException
    {
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            throw new IOException(name + ":" + lineNumber + ": bad user ID " + text);
        }
    }
}
