// Stand-in for JSR 184 (Mobile 3D Graphics): no registry serves this API, so only what the game calls is here; it renders nothing.
package javax.microedition.m3g;

public abstract class Object3D
{
    private int userID;

    public int getUserID()
    {
        return userID;
    }

    public void setUserID(int userID)
    {
        this.userID = userID;
    }

    /** Returns this if the ID matches, else the first match among the references, depth first. */
    public Object3D find(int userID)
    {
        if (this.userID == userID)
        {
            return this;
        }
        Object3D[] refs = new Object3D[getReferences(null)];
        getReferences(refs);
        for (int i = 0; i < refs.length; i++)
        {
            Object3D found = refs[i].find(userID);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** Returns the number of directly referenced objects, and fills refs with them when it is not null. */
    public int getReferences(Object3D[] refs)
    {
        return 0;
    }

    /** Animation is not modelled. */
    public int animate(int time)
    {
        return 0;
    }

    /** Helper for subclasses: copies the non-null candidates into refs (if given) and counts them. */
    static int fillReferences(Object3D[] candidates, Object3D[] refs)
    {
        int count = 0;
        for (int i = 0; i < candidates.length; i++)
        {
            if (candidates[i] != null)
            {
                count++;
            }
        }
        // A too-short refs array throws ArrayIndexOutOfBoundsException; JSR 184 throws
        // IllegalArgumentException.
        if (refs != null)
        {
            int n = 0;
            for (int i = 0; i < candidates.length; i++)
            {
                if (candidates[i] != null)
                {
                    refs[n++] = candidates[i];
                }
            }
        }
        return count;
    }
}
