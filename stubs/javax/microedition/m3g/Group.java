// Stand-in for JSR 184 (Mobile 3D Graphics): no registry serves this API, so only what the game calls is here; it renders nothing.
package javax.microedition.m3g;

import java.util.ArrayList;

public class Group extends Node
{
    private final ArrayList<Node> children = new ArrayList<Node>();

    /**
     * Accepts any child; JSR 184 checks it.
     */
    public void addChild(Node child)
    {
        children.add(child);
    }

    public int getReferences(Object3D[] refs)
    {
        return fillReferences(children.toArray(new Object3D[0]), refs);
    }
}
