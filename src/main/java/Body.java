/*
 * Keeps a position and a row-major 4x4 orientation matrix for a scene object and turns them into
 * an M3G Transform on demand. setPosition, setRotation and lookAt write the fields and clear
 * transformValid. getTransform copies the position into the translation column and rebuilds the
 * Transform only after such a change. A vertex list read from a stream can be sampled by index,
 * blended between neighbours, or used to place the body.
 */
import java.io.DataInputStream;

import javax.microedition.m3g.Transform;

public class Body
{
    /**
     * Reusable vectors for lookAt; Player uses the same three as its own scratch space, so their
     * contents only last until the next such call.
     */
    protected Vec3      scratchA;
    protected Vec3      scratchB;
    protected Vec3      scratchC;

    protected Transform transform;

    protected float     posX         = 0.0f;
    protected float     posY         = 0.0f;
    protected float     posZ         = 0.0f;
    /**
     * Row-major 4x4: elements 0-2, 4-6 and 8-10 hold the rotation, 3, 7 and 11 the translation,
     * and 12-15 the fixed bottom row 0,0,0,1 set in the constructor.
     */
    protected float[]   matrix;
    /**
     * False whenever position or rotation changed since the last getTransform; it starts false, so
     * the first call builds the Transform.
     */
    protected boolean   transformValid;

    /**
     * Three floats per vertex, x, y, z; null until loadVertices runs.
     */
    private float[]     vertices;

    public Body()
    {
        scratchA = new Vec3();
        scratchB = new Vec3();
        scratchC = new Vec3();
    
        transform = new Transform();
        transform.setIdentity();
        matrix = new float[16];

        matrix[12] = 0.0f;
        matrix[13] = 0.0f;
        matrix[14] = 0.0f;
        matrix[15] = 1.0f;

        transformValid = false;
    }
    
    public final void setPosition( float ox, float oy, float oz )
    {
        posX = ox;
        posY = oy;
        posZ = oz;
        
        transformValid = false;
    }
    
    public final void setPosition( Vec3 v )
    {
        posX = v.x;
        posY = v.y;
        posZ = v.z;
        
		transformValid = false;
    }

    public final void getPosition( Vec3 v )
    {
    	v.set( posX, posY, posZ );
    }
    
    protected Transform getTransform()
    {
        if (!transformValid)
        {
            matrix[3] = posX;
            matrix[7] = posY;
            matrix[11] = posZ;
            // Translation is written only on rebuild, so every position or rotation change must
            // clear transformValid.
            transform.set( matrix );
            transformValid = true;
        }
        return transform;
	}

	public final void getDirection( Vec3 v )
	{
    	// Returns the negated third column. After lookAt that column holds the negated target
    	// direction, so the result points from this body toward the target.
    	v.set( -matrix[ 2], -matrix[6], -matrix[10] );
	}
	
	public final void lookAt( Body b, float ux, float uy, float uz )
    {
        // Builds an orthonormal basis: scratchC is the unit direction to b and scratchB is the
        // unit up crossed with it. scratchA is then recomputed from those two, so it is
        // perpendicular to the direction even when the given up vector was not.
        scratchA.set( ux, uy, uz );
        scratchA.normalize();

        float dX = b.posX - posX;
      	float dY = b.posY - posY;
      	float dZ = b.posZ - posZ;
        
        scratchC.set( dX,dY,dZ );
        scratchC.normalize();
      	 
        scratchB.copyFrom( scratchA ); 
        scratchB.cross( scratchC );
        scratchB.normalize();
        
        scratchA.copyFrom( scratchB );
        scratchA.cross( scratchC );
        scratchA.normalize();

        // Each basis vector goes negated into one column: side in column 0, up in column 1,
        // direction in column 2.
        matrix[0] = -scratchB.x;
        matrix[4] = -scratchB.y;
        matrix[8] = -scratchB.z;

        matrix[2] = -scratchC.x;
        matrix[6] = -scratchC.y;
        matrix[10] = -scratchC.z;

        matrix[1] = -scratchA.x;
        matrix[5] = -scratchA.y;
        matrix[9] = -scratchA.z;

        transformValid = false;
    }

	public final void setRotation( float x, float y, float z, float w )
	{
    	// Unit-quaternion to rotation conversion with the doubled components precomputed; x=y=z=0,
    	// w=1 gives the identity. Only the 3x3 rotation block is written, so the translation and
    	// bottom row survive.
    	float a2 = x + x; 
    	float b2 = y + y; 
    	float c2 = z + z; 
    	float awx = a2 * w; 
    	float bwy = b2 * w; 
    	float cwz = c2 * w; 
    	float axx = a2 * x; 
    	float bxy = b2 * x; 
    	float cxz = c2 * x; 
    	float byy = b2 * y; 
    	float byz = c2 * y; 
    	float czz = c2 * z; 
        
		matrix[0] = 1f-(byy+czz);
		matrix[1] = bxy-cwz; 
		matrix[2] = cxz+bwy; 
		matrix[4] = bxy+cwz; 
		matrix[5] = 1f-(axx+czz); 
		matrix[6] = byz-awx; 
		matrix[8] = cxz-bwy; 
		matrix[9] = byz+awx; 
		matrix[10] = 1f-(axx+byy); 
	      transformValid = false;
	}

	public final float distanceSquared( Body b )
	{
		float dx = b.posX - posX;
		float dy = b.posY - posY;
		float dz = b.posZ - posZ;
        return dx*dx + dy*dy + dz*dz;	
	}

	/**
	 * Ignores Z, so bodies stacked vertically count as coincident.
	 */
	public final float distanceSquared2D( Body b )
	{
		float dx = b.posX - posX;
		float dy = b.posY - posY;
        return dx*dx + dy*dy;	
	}

    
    public void load( DataInputStream s )
    {
        try 
        {
            // Stream layout is three floats for position, then four for the rotation quaternion x,
            // y, z, w. A read error stops loading silently and keeps whatever was set before it.
            setPosition( s.readFloat(), s.readFloat(), s.readFloat() );
    	    setRotation( s.readFloat(), s.readFloat(), s.readFloat(), s.readFloat() );  
        }
        catch( Exception e ) { }
    }
    
    public final void loadVertices( DataInputStream s )
    {
        try 
        {
            // Layout is a short vertex count, then three shorts per vertex, widened to float; a
            // count of 2 means 6 shorts. If a read fails partway, the array is already assigned
            // and its remaining entries stay 0.
            vertices = new float[ s.readShort() * 3 ];
            
            for( int i=0; i<vertices.length; i++ )
            {
                vertices[i] = s.readShort();
            }
        
            // The stream is closed after a full read, so callers cannot reuse it.
            s.close();
        }
        catch( Exception e ) { }
    }

	public final int getVertexCount()
	{
		if( vertices != null )
			return vertices.length / 3;

		return 0;
	}
    
	public final void getVertex( int index, Vec3 v )
    {
		if( vertices != null )
		{
    		// Converts a vertex index to the offset of its x value; indices below 0 read vertex 0
    		// and indices past the end read the last vertex.
    		index *= 3;

		    if( index < 0)
		    {
		        index = 0;
		    }
		    else if( index >= vertices.length)
		    {
		        index = vertices.length - 3;
		    }

		    v.set( vertices[index++], vertices[index++], vertices[index] );
		}
		else
		{
			v.set( 0,0,0 );
		}
    }
    
	public final void interpolateVertex( int index, float interpolation, Vec3 v )
    {
		if( vertices != null )
		{
    		// Clamps so both this vertex and the next exist, which needs at least two vertices.
    		// With vertices (0,0,0), (4,0,0), (8,4,0) the length is 9, so index 2 gives offset 6.
    		// That exceeds 3 and is pulled back to vertex 1, so interpolation 0.25 yields (5,1,0).
    		index *= 3;

		    if( index < 0)
		    {
		        index = 0;
		    }
		    else if( index > vertices.length - 6 )
		    {
		        index = vertices.length - 6;
		    }

			int nextIndex = index + 3;

			float ox = vertices[ index++ ];
		    float dx = vertices[ nextIndex++ ] - ox;
			float oy = vertices[ index++ ];
		    float dy = vertices[ nextIndex++ ] - oy;
			float oz = vertices[ index ];
		    float dz = vertices[ nextIndex ] - oz;

			ox += (dx * interpolation);
			oy += (dy * interpolation);
			oz += (dz * interpolation);

		    v.set( ox, oy, oz );
		}
		else
		{
			v.set( 0,0,0 );
		}
    }
    
	public final void moveToVertex( int index )
    {
		if( vertices != null )
		{
    		// Uses the same clamping as getVertex. setPosition also clears transformValid, and
    		// without vertices the body moves to the origin.
    		index *= 3;

		    if( index < 0)
		    {
		        index = 0;
		    }
		    else if( index > vertices.length - 3 )
		    {
		        index = vertices.length - 3;
		    }

		    setPosition( vertices[ index++ ], vertices[ index++ ], vertices[ index ] ); 
		}
		else
		{
			setPosition( 0, 0, 0 );
		}
    }
}
