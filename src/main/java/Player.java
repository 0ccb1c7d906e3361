/*
 * Drives the player's body through riding, airborne tricks, rails, boxes, falls and scripted
 * poses, and feeds each frame's motion into an M3G scene. loadWorld fetches the World and the
 * animated group and overrides their render settings; it must succeed before update, saveState or
 * restoreState, which call into sceneGroup. Key and game events change command, state and
 * animIndex. update then steers, applies gravity, boost decay and fling, moves the position,
 * rebuilds the orientation and camera matrices from velocity and upAxis, and advances the keyframe
 * animation, whose posing writes spinTransform. getTransform combines the base matrix with that
 * spin, and LevelGoals is told about turns, tricks, rails, boxes and falls as they happen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class Player extends Body
{

    /**
     * The animated group with user ID 97 in the loaded World; set only by loadWorld.
     */
    public  Group       sceneGroup;
    private World       world;
    public  boolean     loaded         = false;

    public static final int RIDING     = 0;
    public static final int AIRBORNE   = 1;
    public static final int ON_RAIL    = 2;
    public static final int ON_BOX     = 3;
    public static final int FALLING    = 4;
    public static final int POSING     = 5;
    /**
     * One of the six state constants above; starts at RIDING (0).
     */
    public int              state;                           
    /**
     * 0 for no steering, 1 and 2 for the two turn directions; read each update by orbitPosition or
     * steer.
     */
    private int             command;                           
  
    private static final int ANIM_IDLE       = 0;
    private static final int ANIM_TURN_LEFT  = 1;
    private static final int ANIM_TURN_RIGHT = 2;
    private static final int ANIM_FALL       = 3;
    private static final int ANIM_FINAL      = 4;
    private static final int ANIM_LOOK1      = 5;
    private static final int ANIM_LOOK2      = 6;
    private static final int ANIM_GRAB1      = 7;
    private static final int ANIM_GRAB2      = 8;
    private static final int ANIM_GRAB3      = 9;
    private static final int ANIM_FLIP       = 10;
    private static final int ANIM_SPIN       = 11;

    /**
     * Index into startFrames and endFrames; values 0 to 2 count as ordinary riding, and tricks
     * only start from those.
     */
    private int    animIndex;
    /**
     * Animation time in milliseconds, converted from frame numbers at 30 frames per second.
     */
    private float  animFrame;
    
    private boolean looping;
    
    /**
     * Eased toward facing on each rebuildMatrix; together with velocity it fixes the model and
     * camera orientation.
     */
    private Vec3 upAxis;
    /**
     * Axis about which steering rotates velocity while riding; set by the drag methods and reset
     * to +Z on launch.
     */
    public  Vec3 facing;

    private Vec3 tmpA;
    private Vec3 tmpB;
    private Vec3 tmpC;

    private Vec3 dragEnd;
    private Vec3 dragStart;

    public  Vec3 velocity;
    /**
     * Heading used for orientation while fallen or posing at low speed.
     */
    private Vec3 lastVelocity;
    /**
     * Extra velocity from startFling, added on each update.
     */
    private Vec3 flingVelocity;
    /**
     * Cap used by clampSpeed, recomputed from boost on every update.
     */
    private float maxSpeed;
    
    /**
     * Row-major 4x4 like the base matrix; its rotation comes from rebuildMatrix and its
     * translation only from setTranslation.
     */
    private float[] cameraMatrix; 
    
    public  float boost = 0.0f;
    
    /**
     * Holds the camera transform returned by getCameraTransform.
     */
    private Transform poseTransform;
    /**
     * Extra local rotation for flips, spins, tilts and falls, applied after the base transform.
     */
    private Transform spinTransform;
    private Transform worldTransform;
     
    /**
     * Rotation in degrees shared by every posing method; setAnimation and the pose starters reset
     * it to 0.
     */
    private float angle;
    
    private static final float MOVE_SPEED   = 700f;
    private static final float FALL_SPEED   = 360f;
 
    /**
     * Sideways position on a rail, kept within plus or minus LATERAL_OFFSET by steer.
     */
    public int lateralOffset;
    private static final int LATERAL_OFFSET = 100;
    private static final int STRAFE_SPEED   = 200;
    private static final int RUN_SPEED      = 70;
    /**
     * Random drift rate on a rail, plus or minus RUN_SPEED per second, re-chosen every two
     * seconds.
     */
    private int lateralStep; 
    private float lateralTimer; 
    
    /**
     * Seconds spent fallen; drives respawn.
     */
    private float idleTime;
      
    private Game game;
    
    /**
     * Set by a key release or by release; lets a grab end once its animation reaches the last
     * frame.
     */
    private boolean restartQueued;
    private boolean reverseSpin;

    private float savedFrame;
    private int   savedIndex;
      
    /**
     * Frame ranges per animation index at 30 frames per second; index 1, for example, runs from 45
     * to 65, which is 20 frames.
     */
    private float[] startFrames = { 0, 45, 65, 250, 266, 341, 416, 85, 110, 135, 205, 160 };
    private float[] endFrames   = { 45, 65, 85, 265, 340, 415, 490, 105, 130, 154, 250, 205  };
    
    public Player( Game g )
    {
        poseTransform = new Transform();
        poseTransform.setIdentity();
        cameraMatrix = new float[16];
        cameraMatrix[15] = 1.0f;
        tmpA = new Vec3();
        velocity        = new Vec3( MOVE_SPEED, 0f, 0f );
        lastVelocity    = new Vec3( MOVE_SPEED, 0f, 0f );
        flingVelocity        = new Vec3( 0f, 0f, 0f );
        facing          = new Vec3( 0f, 0f, 1f );
        upAxis          = new Vec3( 0f, 0f, 1f );
        tmpB = new Vec3();
        tmpC = new Vec3();
        dragEnd   = new Vec3();
        dragStart = new Vec3();
        spinTransform = new Transform();
        spinTransform.setIdentity();
        worldTransform = new Transform();
        worldTransform.setIdentity();

        maxSpeed = MOVE_SPEED;

        game = g;
        
        // A dt of 1 makes tween 1, so upAxis snaps to facing and the first basis comes from
        // velocity (700,0,0) and up (0,0,1).
        rebuildMatrix( 1 );     
    }

    public final void loadWorld()
    {
        try
        {
            // Takes the first World among the loaded objects. Any exception leaves loaded false,
            // including a file with no World, where world.find throws.
            Object3D objects[] = Loader.load("/26");
            
            for (int i = 0; i < objects.length; i++)
            {
                if (objects[i] instanceof World)
                {
                    world = (World) objects[i];
                    break;
                }
            }
    
            sceneGroup = (Group) world.find(97); 
            
            // Render settings are overridden on every object reachable from the group before
            // loaded is set.
            configureReferences(sceneGroup);          
            
            loaded = true;
        }
        catch (Exception ex)
        {

        }
    }

    private void configureReferences(Object3D parent)
    {
        int numRefs;
        
        // getReferences with null returns only the count, and the second call fills the array. The
        // walk is depth-first, and an object reached through several parents is configured once
        // per path.
        if ((numRefs = parent.getReferences(null)) > 0)
        {
            Object3D[] children = new Object3D[numRefs];
            parent.getReferences(children);

            for (int i = 0; i < numRefs; i++)
            {
                configureObject(children[i]);
                configureReferences(children[i]);
            }
        }
    }

    private void configureObject(Object3D object)
    {

        // Forces counter-clockwise front faces, back-face culling, flat shading and no perspective
        // correction. Textures replace the surface colour, and compositing replaces the frame
        // buffer instead of blending.
        if (object instanceof PolygonMode)
        {
            PolygonMode targetMode = (PolygonMode) object;
            targetMode.setWinding(PolygonMode.WINDING_CCW);
            targetMode.setCulling(PolygonMode.CULL_BACK);
            targetMode.setShading(PolygonMode.SHADE_FLAT);
            targetMode.setPerspectiveCorrectionEnable(false);
        }
        if (object instanceof Texture2D)
        {
            Texture2D targetTex = (Texture2D) object;
            targetTex.setBlending(Texture2D.FUNC_REPLACE);
        }
        if (object instanceof CompositingMode)
        {
            CompositingMode targetMode = (CompositingMode) object;
            targetMode.setBlending(CompositingMode.REPLACE);
        }
    }
    
    public final void onKeyDown( int keyCode, int gameAction )
    {
        // LEFT or 4 is command 1 and RIGHT or 6 is command 2. Keys 1, 2, 3, 7 and 9 request
        // tricks, which playAnimation accepts only while airborne.
        if( gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 )
        {
            setSteering( 1 );
        }
        else if( gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 )
        {
            jump();
        }
        else if( gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 )
        {
            setSteering( 2 );
        }
        else if( keyCode == Canvas.KEY_NUM1 )
        {
            playAnimation( ANIM_GRAB1 );
        }
        else if( keyCode == Canvas.KEY_NUM2 )
        {
            playAnimation( ANIM_GRAB2 );
        }
        else if( keyCode == Canvas.KEY_NUM3 )
        {
            playAnimation( ANIM_GRAB3 );
        }
        else if( keyCode == Canvas.KEY_NUM7 )
        {
            playAnimation( ANIM_FLIP );
        }
        else if( keyCode == Canvas.KEY_NUM9 )
        {
            playAnimation( ANIM_SPIN );
        }
    }
    
    public final void onKeyUp( int keyCode, int gameAction )
    {
        // Releasing a steering key stops turning; releasing a grab key lets that grab end when its
        // animation finishes.
        if( gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4 )
        {
            setSteering( 0 );
        }
        else if( gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6 )
        {
            setSteering( 0 );
        }
        else if( keyCode == Canvas.KEY_NUM1 )
        {
            queueRestart();
        }
        else if( keyCode == Canvas.KEY_NUM2 )
        {
            queueRestart();
        }
        else if( keyCode == Canvas.KEY_NUM3 )
        {
            queueRestart();
        }
    }
    
    // Drops steering and lets a held trick animation finish
	public final void release()
	{
        if( command != 0 )
        {
            setSteering( 0 );
        }
        // Only the three grab animations wait for a queued restart; flip and spin end by
        // angle instead.
        if (animIndex == ANIM_GRAB1 || animIndex == ANIM_GRAB2 || animIndex == ANIM_GRAB3 )
        {
            queueRestart();
        }
	}
    
    public final void setSteering( int c )
    {
        command = c;

        // Turn animations only replace idle or another turn, and only while riding. command itself
        // is always stored, so it still steers on rails.
        if ( animIndex <= ANIM_TURN_RIGHT && state == RIDING )
        {
            if (command == 1)
            {
                setAnimation(ANIM_TURN_LEFT);
                LevelGoals.applyAction(1);
            }
            else if (command == 2)
            {
                setAnimation(ANIM_TURN_RIGHT);
                LevelGoals.applyAction(2);
            }            
            else if (command == 0)
            {
                setAnimation(ANIM_IDLE);
            } 
        }
    }

    public final synchronized void update( float dt )
    {
        // Boost widens the allowed speed from 700 up to 1100 at boost 1.
        maxSpeed = MOVE_SPEED + 400.0f * boost;

        if( state == RIDING )
        {
            if ( command == 1 )
            {
                // Rotates velocity about facing. 1000 per second in 4096ths of a turn is about
                // 87.9 degrees per second, with a positive angle for command 1 and a negative one
                // for command 2.
                orbitPosition( -1000.0f * dt );
            }
            else if ( command == 2 )
            {
                orbitPosition( 1000.0f * dt );
            }
        }
        else if( state == ON_RAIL )
        {
            steer( command, dt);
        }

        // Boost drains 0.1 per second, so a full boost lasts 10 seconds.
        boost -= 0.1f * dt;

        if( boost < 0 )
            boost = 0;

        // velocity is pulled along -Z by MOVE_SPEED per second before flingVelocity is added.
        tmpB.set( 0,0, MOVE_SPEED );
        tmpB.scale( dt );
        velocity.subtract( tmpB );
        // flingVelocity is scaled in place, so a fling decays geometrically each frame rather than
        // being applied once per second.
        flingVelocity.scale( dt );
        velocity.add( flingVelocity );
        // The body moves by velocity times dt.
        tmpB.copyFrom( velocity );
        tmpB.scale( dt );
        tmpC.set( posX, posY, posZ );
        tmpC.add( tmpB );
        posX = tmpC.x;
        posY = tmpC.y;
        posZ = tmpC.z;
       
        transformValid = false;

   		// Orientation is rebuilt from this frame's velocity after the move, and the animation step
   		// runs last.
   		rebuildMatrix( dt );

        updateAnimation( dt );
    }

    private void updateAnimation( float dt )
    {   
        // The pose is applied at the time reached last frame, before animFrame advances.
        sceneGroup.animate( (int) (animFrame) );

        float endFrame = endFrames[ animIndex ] * 1000f/30f;

        // Advances 25 frames per second of dt. ANIM_TURN_LEFT spans 20 frames, 1500 to about
        // 2166.7 ms, so it plays in 0.8 s.
        animFrame += (dt * 25f * 1000f/30f);

        boolean endOfAnim = false;
        // Looping animations wrap to their start; others stop just under the end and report
        // endOfAnim.
        if( animFrame > endFrame - 1 )
        {
            if( looping == true )
            {
                animFrame = startFrames[ animIndex ] * 1000f/30f; 
            }
            else
            {
                animFrame = endFrame - 1;
                endOfAnim = true;
            }
        }

        // POSING overrides all animation-specific posing; only deceleration runs.
        if( state == POSING )
        {
            coast( dt );
            return;
        }
        
        // Grabs do not pose the body; they only wait for the end plus a queued release.
        if( animIndex >= ANIM_GRAB1 && animIndex <= ANIM_GRAB3 )
        {
            restartIfQueued( endOfAnim );

            return;
        }

        if( animIndex == ANIM_FLIP )
        {
            flip( dt );
            return;
        }

        if( animIndex == ANIM_SPIN )
        {
            spin( dt );
            return;
        }
        
        // A fall is only posed when no flip or spin is playing, because those checks return first.
        if( state == FALLING )
        {
            fallOver( dt );
            return;
        }

        if( state == ON_RAIL )
        {
            tiltBack( dt );
            return;
        }

        // Riding animations settle any leftover tilt back to 0.
        if( animIndex <= ANIM_TURN_RIGHT )
        {
            returnUpright( dt );
            return;
        }
    }

    private void flip( float dt )
    {
        // 252 degrees per second finishes the 360 degree flip in about 1.43 s.
        angle += dt * 252f;

        spinTransform.setIdentity();
        // Rotates about local X; angle counts up from 0, which setAnimation sets when the flip
        // starts.
        spinTransform.postRotate( -angle, 1, 0, 0 );

        if( angle > 360 )
        {
            resetAnimation();
        }
    }

    private void spin( float dt )
    {
        angle += dt * 360f;

        spinTransform.setIdentity();
        // reverseSpin was chosen in setAnimation from the last drag.
        if( reverseSpin )
        {
            spinTransform.postRotate( -angle, 0, 1, 0 );
        }
        else
        {
            spinTransform.postRotate( angle, 0, 1, 0 );
        }        
        
        if( angle > 360 )
        {
            resetAnimation();
        }
    }

    private void restartIfQueued( boolean endOfAnim )
    {
        // Both conditions are needed: a release queued before the end waits, and reaching the end
        // without one holds the last frame.
        if( restartQueued && endOfAnim )
        {
            resetAnimation();
        }
    }

    private void fallOver( float dt )
    {
        // Slows horizontally, then tips about local Z toward 90 degrees at 360 per second,
        // reaching it in 0.25 s. spinTransform uses the angle from before this frame's increase.
        decelerate( dt );

        spinTransform.setIdentity();
        spinTransform.postRotate( angle, 0, 0, 1 );

        angle += dt * FALL_SPEED;
        if( angle > 90 )
        {
            angle = 90;
        }

        idleTime += dt;

        // respawn is called on every update after two seconds down, not only once.
        if( idleTime > 2f )
        {
            game.respawn();
        }
    }

    private void tiltBack( float dt )
    {
        // Leans about local Y up to 45 degrees, which takes 0.125 s on a rail.
        angle += dt * FALL_SPEED;
        if( angle > 45 )
        {
            angle = 45;
        }

        spinTransform.setIdentity();
        spinTransform.postRotate( -angle, 0, 1, 0 );
    }

    private void returnUpright( float dt )
    {
        // Unwinds at 360 degrees per second. One step can take angle below 0, and the next call
        // sets it to 0.
        if( angle > 0f )
        {
            angle -= dt * FALL_SPEED;
        }    
        else
        {
            angle = 0f;
        }
            
        spinTransform.setIdentity();
        spinTransform.postRotate( -angle, 0, 1, 0 );
    }

    private void coast( float dt )
    {
        decelerate( dt );
    }

    private void decelerate( float dt )
    {
        tmpB.copyFrom( velocity );
        // Removes a dt*5 share of the horizontal velocity, capped at all of it. z is left alone,
        // so gravity still acts. At dt 0.05 a quarter of the x and y speed goes each frame.
        float factor = dt * 5.0f;
        if( factor > 1 )
        {
            factor = 1;
        }
        tmpB.scale( -factor );
        tmpB.z = 0;
        velocity.add( tmpB );
    }

    public final Transform getTransform()
    {
        // postMultiply applies spinTransform in the body's own frame, after the base position and
        // orientation.
        Transform baseTrans = super.getTransform();
        worldTransform.set( baseTrans );
        worldTransform.postMultiply( spinTransform );

        return worldTransform;
    }

    public final void addBoost()
    {
        // Five pickups fill boost from 0 to its cap of 1.
        boost += .2f;
        if( boost > 1 )
            boost = 1;
    }

    public final void fillBoost()
    {
        boost = 1;
    }

    // Rotates velocity about the facing axis; amount is in 4096ths of a turn
    private void orbitPosition( float amount )
    {
        float oneMinusCosAngle;
        
        // Converts 4096ths of a turn to radians and builds the axis-angle rotation matrix about
        // the unit facing axis. a00 to a22 are its entries, and the products below use its rows.
        float angle = -amount * 6.2831855f / 4096;
        
        float cosAngle = (float) Math.cos( angle );
        float sinAngle = (float) Math.sin( angle ); 
  
        oneMinusCosAngle = 1.0f - cosAngle;
        facing.normalize();      
        float x = facing.x; 
        float y = facing.y; 
        float z = facing.z; 
        float xOneMinusCos = x * oneMinusCosAngle; 
        float yOneMinusCos = y * oneMinusCosAngle; 
        float zOneMinusCos = z * oneMinusCosAngle; 
        float a00 = cosAngle + x * xOneMinusCos; 
        float a10 = x * yOneMinusCos - z * sinAngle; 
        float a20 = x * zOneMinusCos + y * sinAngle; 
        float a01 = x * yOneMinusCos + z * sinAngle; 
        float a11 = cosAngle + y * yOneMinusCos; 
        float a21 = y * zOneMinusCos - x * sinAngle; 
        float a02 = x * zOneMinusCos - y * sinAngle; 
        float a12 = y * zOneMinusCos + x * sinAngle; 
        float a22 = cosAngle + z * zOneMinusCos;

        // Length is kept and reapplied so the rotation changes only direction; a zero velocity
        // normalizes with no defined direction.
        float magnitude = velocity.length();

        velocity.normalize();
        float nx = velocity.x;
        float ny = velocity.y;
        float nz = velocity.z;
        float ix = a00 * nx + a10 * ny + a20 * nz; 
        float iy = a01 * nx + a11 * ny + a21 * nz; 
        float iz = a02 * nx + a12 * ny + a22 * nz; 

        velocity.set( ix, iy, iz );

        velocity.scale( magnitude );
    }

    public final void beginDrag( Vec3 lq, Vec3 v )
    {
        setPosition( lq );
        facing.copyFrom( v );
        // Removes the component of velocity along facing, leaving it perpendicular to the axis.
        alignFacing();
    }

    public final void continueDrag( Vec3 lq, Vec3 v )
    {
		setPosition( lq );
        facing.copyFrom( v );

    	// The new heading is scratchB, the side vector left by the last rebuildMatrix, crossed
    	// with the new facing. It is then rescaled to the old speed and capped at maxSpeed.
    	float magnitude = velocity.length();

    	tmpB.copyFrom( velocity );
        tmpB.normalize();
		tmpC.copyFrom( upAxis );
        tmpC.cross( tmpB );
        tmpC.normalize(); 

        velocity.copyFrom( scratchB );
        velocity.cross( facing );
        velocity.normalize();
        velocity.scale( magnitude );

   		clampSpeed();
    }

    public final void startFling( Vec3 lq, Vec3 v )
    {
        // Both points are kept for setAnimation, which picks the spin direction from them.
        dragStart.copyFrom( lq );
        dragEnd.copyFrom( v );

        // Only a drag moving outward along velocity gives speed; otherwise flingVelocity is
        // cleared.
        float scale = lq.dot( velocity );
        if( scale > 0 )
        {
            flingVelocity.copyFrom( velocity );
            flingVelocity.normalize();
            flingVelocity.scale( scale );
            flingVelocity.add( tmpB );
        }
        else
        {
            flingVelocity.set( 0,0,0 ); 
        }
    }

    private void alignFacing()
    {
        // The removal is exact only when the v given to beginDrag is unit length, because facing
        // is used raw for the dot product but normalized for the step.
        float scale = - facing.dot( velocity );
        tmpB.copyFrom( facing );
        tmpB.normalize();
        tmpB.scale( scale );
        velocity.add( tmpB );
    }

    private void clampSpeed()
    {
        // Keeps the direction and caps the length at maxSpeed; below the cap the length is
        // unchanged.
        float speed = velocity.length();
        if( speed > maxSpeed )
            speed = maxSpeed;

        velocity.normalize();
        velocity.scale( speed );
    }

    private void rebuildMatrix( float dt )
    {
        // upAxis moves toward facing by dt*10 of the gap, capped at 1. At dt 0.05 it closes half
        // the gap each frame, and a dt of 1 snaps it.
        float tween = dt * 10f;
        if( tween > 1 )
            tween = 1f;

        tmpA.copyFrom( facing );
        tmpA.subtract( upAxis );
        tmpA.scale( tween );
        upAxis.add( tmpA );
        upAxis.normalize(); 

        // While fallen or posing close to the centre, orientation uses the last velocity seen
        // outside that range, avoiding an unstable cross product near zero.
        if( (state == FALLING || state == POSING) &&
             velocity.length() < 200.0f )
        {
            tmpB.copyFrom( lastVelocity );
        }
        else
        {
            lastVelocity.copyFrom( velocity );
            tmpB.copyFrom( velocity );
        }

        // scratchB is the side vector from upAxis and the heading, and scratchC is built from
        // scratchB and upAxis. scratchA is then built from scratchB and scratchC.
        scratchB.copyFrom( upAxis );
        scratchB.cross( tmpB );
        scratchB.normalize();
        
        scratchC.copyFrom( scratchB );
        scratchC.cross( upAxis );
        
        scratchA.copyFrom( scratchB );
        scratchA.cross( scratchC );

        // Model rows come from the right, negated up and forward vectors of the basis built from
        // upAxis and velocity.
        matrix[ 0] =  scratchB.x;
        matrix[ 4] =  scratchB.y;
        matrix[ 8] =  scratchB.z;

        matrix[ 1] = -scratchA.x;
        matrix[ 5] = -scratchA.y;
        matrix[ 9] = -scratchA.z;

        matrix[ 2] =  scratchC.x;
        matrix[ 6] =  scratchC.y;
        matrix[10] =  scratchC.z;

        // The camera uses the same three vectors, arranged differently: negated side, negated
        // scratchC and negated scratchA in columns 0, 1 and 2. Its translation is not touched
        // here.
        cameraMatrix[ 0] = -scratchB.x;
        cameraMatrix[ 4] = -scratchB.y;
        cameraMatrix[ 8] = -scratchB.z;

        cameraMatrix[ 1] = -scratchC.x;
        cameraMatrix[ 5] = -scratchC.y;
        cameraMatrix[ 9] = -scratchC.z;

        cameraMatrix[ 2] = -scratchA.x;
        cameraMatrix[ 6] = -scratchA.y;
        cameraMatrix[10] = -scratchA.z;

        transformValid = false;
    }

    /**
     * Only the camera translation is set; the body's own position stays in posX, posY, posZ.
     */
    public final void setTranslation( Vec3 v )
    {
        cameraMatrix[3] = v.x;
        cameraMatrix[7] = v.y;
        cameraMatrix[11] = v.z;
    }

    public final Transform getCameraTransform()
    {
        // Recopies the whole camera matrix on each call.
        poseTransform.set( cameraMatrix );
        return poseTransform;
    }

    public final void playAnimation( int anim )
    {
        // Tricks only start while airborne and not already in a trick.
        if( state == AIRBORNE && animIndex <= ANIM_TURN_RIGHT )
        {
            restartQueued = false;
            // setAnimation resets angle and, for a spin, picks its direction before LevelGoals
            // receives the trick index.
            setAnimation( anim );

            LevelGoals.applyAction( anim );
        }
    }

    public final void resetAnimation()
    {
        // A fall keeps its animation and angle, and a flip or spin that would end during a fall
        // commits no action.
        if( state == FALLING )
        {
            return;
        }

        LevelGoals.commitAction();

        angle = 0;
        spinTransform.setIdentity();
        setAnimation( ANIM_IDLE );
    }

    public final void queueRestart()
    {
        restartQueued = true;
    }

    public final void launch( Vec3 lq )
    {
        state = AIRBORNE;
        // Resets animation, facing and upAxis, then sets velocity to lq's direction at a speed of
        // 700.
        setAnimation( ANIM_IDLE );

        facing.set( 0f, 0f, 1f );
        upAxis.set( 0f, 0f, 1f );

        lq.normalize();
        lq.scale( MOVE_SPEED );

        velocity.copyFrom( lq );
        lastVelocity.copyFrom( lq );
     
        // A dt of 1 snaps upAxis and rebuilds both matrices at once; release then clears steering.
        rebuildMatrix( 1 );
        boost = 0;

        release();
    }

    public final void playWave()
    {
        state = POSING;
        angle = 0;
        spinTransform.setIdentity();

        // Sets animIndex directly instead of through setAnimation, so the loop flag is chosen here
        // and no spin direction is computed. In POSING, updateAnimation only coasts, so the
        // animation just plays.
        animIndex = ANIM_LOOK2;
        animFrame = startFrames[ animIndex ] * 1000f/30f; 

        looping = true;
    }

    public final void playFall()
    {
        state = POSING;
        angle = 0;
        spinTransform.setIdentity();

        animIndex = ANIM_LOOK1;
        animFrame = startFrames[ animIndex ] * 1000f/30f; 

        looping = true;
    }

    public final void playFinal()
    {
        state = POSING;
        angle = 0;
        spinTransform.setIdentity();

        animIndex = ANIM_FINAL;
        animFrame = startFrames[ animIndex ] * 1000f/30f; 

        // Non-looping, so the final animation holds on its last frame.
        looping = false;
    }

    public final void takeOff()
    {   
        // Only RIDING, ON_RAIL or ON_BOX become AIRBORNE; ON_RAIL and ON_BOX first commit their
        // action.
        if( state != FALLING && state != AIRBORNE && state != POSING )
        {
            if( state == ON_RAIL || state == ON_BOX )
            {
                LevelGoals.commitAction();
            }
            state = AIRBORNE;
        }
    }

    public final void land()
    {   
        if( state == AIRBORNE )
        { 
            // Landing while any grab, flip or spin is still playing (indices 7 to 11) counts as a
            // fall.
            if( animIndex >= ANIM_GRAB1 && animIndex <= ANIM_SPIN )
            {
                fall();
            }
            else
            {				
                // A clean landing returns to riding; landing from any state other than AIRBORNE
                // changes nothing.
                LevelGoals.resetSteps();

                state = RIDING;
            }
        }
    }
    
    public final void startBox()
    {
        if( state != ON_BOX )
        {
            // Only a flip is cancelled on reaching a box; a spin keeps playing.
            if( animIndex == ANIM_FLIP )
            {
                angle = 0;
                spinTransform.setIdentity();
                setAnimation( ANIM_IDLE );
            }
            
            LevelGoals.applyAction( 13 );
            
            state = ON_BOX;
        }
    }

    public final void startRail( int rail )
    {
        if( state != ON_RAIL )
        {
            if( animIndex == ANIM_FLIP )
            {
                angle = 0;
                spinTransform.setIdentity();
                setAnimation( ANIM_IDLE );
            }

            LevelGoals.setCurrentRail( rail );

    		LevelGoals.applyAction( 14 );

            state = ON_RAIL;

            // Entering a rail centres the lateral offset and restarts the two-second drift timer.
            lateralOffset = 0;
            // randomBits(1) returns 0 or 1, which picks the drift direction.
            int dir = game.randomBits( 1 );
            if( dir == 0 )
            {
                lateralStep = -RUN_SPEED;
            }
            else
            {
                lateralStep = RUN_SPEED;
            }
            lateralTimer = 0;
        }
    }

    public final void knockBack( Vec3 lq )
    {
        setPosition( lq );
        
        if( state != FALLING )
        {
            // Reverses and shrinks velocity to 70% as the knock-back push.
            velocity.scale( -0.7f );
            fall();
        }
    }

    public final void fall()
    {
        // Entering a fall clears boost, starts the idle timer for respawn and zeroes the angle
        // that fallOver tips from.
        if( state != FALLING && state != POSING )
        {
            LevelGoals.resetRun();

            setAnimation( ANIM_FALL );

            state = FALLING;

            spinTransform.setIdentity();
            
            angle = 0;
        
            idleTime = 0;

            boost = 0;
        }
    }

    public final void setAnimation( int i )
    {
        angle = 0;
        spinTransform.setIdentity();

        animFrame = startFrames[ i ] * 1000f/30f; 

        animIndex = i;

        // Only idle loops; turns, falls and tricks stop at their last frame.
        looping = ( i == ANIM_IDLE );

        if( animIndex == ANIM_SPIN )
        {
            // The spin direction is the sign of the 2D cross product of dragStart and the offset
            // from dragEnd to the body. dragStart (1,0) with offset (0,1) gives z 1, so
            // reverseSpin is true and the spin turns by negative angles about Y.
            tmpB.copyFrom( dragStart );
            tmpB.z = 0;
            float dx = this.posX - dragEnd.x;
            float dy = this.posY - dragEnd.y;
            tmpC.set( dx, dy, 0 );
            tmpB.cross( tmpC );

            if( tmpB.z > 0 )
            {
                reverseSpin = true;
            }
            else
            {
                reverseSpin = false;
            }
        }
    }
 
    public final void jump()
    {
        if( state == RIDING || state == ON_RAIL || state == ON_BOX )
        {
            // Lifts the body 20 units before adding the upward kick, 500 from a rail and 325
            // otherwise; takeOff then makes the state AIRBORNE.
            posZ += 20;
            transformValid = false;
            if( state == ON_RAIL )
            {
                tmpB.set( 0, 0, 500 );
                velocity.add( tmpB );
            }
            else
            {
                tmpB.set( 0, 0, 325 );
                velocity.add( tmpB );
            }
            takeOff();
        }
    }

    private void steer( int cmd, float dt )
    {
        lateralTimer += dt;
        if( lateralTimer > 2f )
        {
            lateralTimer = 0;
            int dir = game.randomBits( 1 );
            if( dir == 0 )
            {
                lateralStep = -RUN_SPEED;
            }
            else
            {
                lateralStep = RUN_SPEED;
            }
        } 

        // lateralOffset is an int, so each step is truncated toward zero. At dt 0.05 the drift
        // adds (int)3.5 = 3, and a strafe moves 10.
        lateralOffset += (int)( lateralStep * dt );
        if ( cmd == 1 )
        {
            lateralOffset -= STRAFE_SPEED * dt; 
        }
        else if ( cmd == 2 )
        {
            lateralOffset += STRAFE_SPEED * dt; 
        }

        // Hitting either side of the ±100 lane pushes sideways by a fifth of velocity and bounces.
        if( lateralOffset < -LATERAL_OFFSET )
        {
            // At the left edge, velocity turned a quarter turn about Z is added at a fifth of its
            // size, so (700,0,0) gains (0,140,0). The right edge adds the opposite, and jump then
            // leaves the rail.
            lateralOffset = -LATERAL_OFFSET;

            tmpB.set( -velocity.y, velocity.x, 0 );
            tmpB.scale( 0.2f );
            velocity.add( tmpB );
            jump();
        }
        else if( lateralOffset > LATERAL_OFFSET )
        {
            lateralOffset = LATERAL_OFFSET;
     
            tmpB.set( velocity.y, -velocity.x, 0 );
            tmpB.scale( 0.2f );
            velocity.add( tmpB );
            jump();
        }
    }

    public final void saveState()
    {
        savedFrame = animFrame;
        savedIndex = animIndex;
        
        // Poses the group at time 0 while paused; restoreState puts the saved time and animation
        // back.
        sceneGroup.animate( 0 );
    }

    public final void restoreState()
    {
        animFrame = savedFrame;
        animIndex = savedIndex;
        
        sceneGroup.animate( (int) animFrame );
        
        // release stops any steering held when the state was saved and queues the end of a paused
        // grab.
        release();
    }
}
