/*
 * Loads a level in numbered stages and then, each frame, moves the player against a collision mesh
 * and draws the course, sky, drifting sprites and a HUD marker through M3G. loadStage(0) opens the
 * two M3G worlds and a data stream. Stages 1 to 4 read consecutive sections of that stream, so
 * they must run in that order, and stage 4 closes it. Later stages build the collision mesh, the
 * base camera track, the player, the render objects and the menu camera. tick and render share
 * trackIndex, groupIndex, hitKind and hitPoint. The scratch vectors tmpE to tmpH are overwritten
 * by several methods, so their values do not survive a call into another method.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class Game
{
    private World               sceneWorld;
    /**
     * Indexed by the meshIndex of groups and props; entry i is the scene-world object with user ID
     * i + 100, or null if none was found.
     */
    private Mesh[]              meshes;
    /**
     * Course pieces in array order; groupIndex, collectItems and render all walk a short window of
     * this array.
     */
    private Group[]             groups;
    /**
     * flags holds the prop type in its low bits (1 or 2 are collectable) and bit 0x1000 once
     * collected; render skips any prop whose flags reach 4096.
     */
    private Prop[]              props;
    /**
     * Selectable camera tracks; selectTrack(n) for n of 1 or more picks tracks[n - 1].
     */
    private Track[]             tracks;
    public Player               player;
    /**
     * Look-at point that snapToTrack computes for the base track's camera each time it runs.
     */
    private Body                cameraTarget;
    private Image               groundImage;
    private World               overlayWorld;
    private Graphics3D          graphics3d;
    /**
     * Camera track read from its own stream in stage 6; it is index 0 for selectTrack and the
     * track that snapToTrack aims.
     */
    private Track               baseTrack;
    private Track               activeTrack;
    private CollisionMesh       collision;
    private Background          background;
    /**
     * Index of the group nearest the camera; set by placeAt and render, read by tick, collectItems
     * and isFinished.
     */
    private int                 groupIndex;
    /**
     * Vertex index on baseTrack nearest the player, kept up to date by snapToTrack.
     */
    private int                 trackIndex;
    /**
     * Surface kind from the last collision lookup in tick; render draws the effect mesh while it
     * is 1.
     */
    private int                 hitKind;
    private Vec3                probe;
    /**
     * Player position before the current tick's update, used as the knock-back reference.
     */
    private Vec3                playerPos;
    private Vec3                hitPoint;
    private Vec3                hitNormal;
    private Vec3                tmpE;
    private Vec3                tmpF;
    private Vec3                tmpG;
    private Vec3                tmpH;
    /**
     * Open from stage 0 until stage 4 finishes reading or a stage throws.
     */
    private DataInputStream     stream;
    /**
     * Wall segments indexed by hitKind - 20 in tick.
     */
    private LineSegment[]       lines;
    /**
     * Flat x, y, z triples; placeAt addresses waypoint n at offset 3n.
     */
    private float[]             waypoints;
    private Track               menuTrack;
    private Transform           menuTransform;
    private float               spinAngle;
    private float               menuOffset;
    public Random               random;
    /**
     * Which of the ten sprite transforms renderSprites rebuilds next; cycles 0 to 9.
     */
    private int                 planeIndex;
    private CompositingMode     alphaMode;
    private CompositingMode     replaceMode;
    private PolygonMode         polygonMode;
    private Material            material;
    private Mesh[]              spriteMeshes;
    private Mesh                effectMesh;
    private Mesh                markerMesh;
    private Mesh                hudMesh;
    private CompositingMode     spriteMode;
    private CompositingMode     markerMode;
    private CompositingMode     effectMode;
    private Transform           viewTransform;
    private Transform[]         spriteTransforms;
    private Transform           hudTransform;
    private Camera              hudCamera;
    /**
     * Row-major 4x4 matrix for Transform.set; entry 15 is set to 1 once and the rest of the bottom
     * row stays 0.
     */
    private float[]             matrix;
    /**
     * Sizes of the three marker copies drawn by renderMarker, smallest first.
     */
    private float[]             markerScales;
    /**
     * hudScaleX and hudScaleY are derived in drawSky each render and then passed to renderMarker
     * in the same frame.
     */
    private float               hudScaleX;
    private float               hudScaleY;

    /**
     * Allocates scratch vectors and render modes once so the per-frame methods create no objects;
     * lights are reset on the shared Graphics3D instance.
     */
    public Game()
    {
        cameraTarget = new Body();
        probe = new Vec3();
        playerPos = new Vec3();
        hitPoint = new Vec3();
        hitNormal = new Vec3();
        tmpE = new Vec3();
        tmpF = new Vec3();
        tmpG = new Vec3();
        tmpH = new Vec3();
        random = new Random();
        alphaMode = new CompositingMode();
        replaceMode = new CompositingMode();
        polygonMode = new PolygonMode();
        material = new Material();
        markerScales = new float[] { 0.001f, 0.002f, 0.004f };
        graphics3d = Graphics3D.getInstance();
        graphics3d.resetLights();
    }

    /**
     * Stage 0 returns 1 on success or -1 on any exception; every other stage number is handed to
     * runStage with the stream opened here, so stage 0 has to run first.
     */
    public final int loadStage(final int stage)
    {
        if (stage == 0)
        {
            try
            {
                this.groundImage = ImageLoader.loadImage(7);
                (this.background = new Background()).setColorClearEnable(false);
                this.background.setDepthClearEnable(true);
                // The first World among the loaded objects is kept; if none is found sceneWorld
                // stays null and the find calls in stage 1 throw, making that stage return -1.
                final Object3D[] worldObjects = Loader.load("/25");
                for (int i = 0; i < worldObjects.length; ++i)
                {
                    if (worldObjects[i] instanceof World)
                    {
                        this.sceneWorld = (World)worldObjects[i];
                        break;
                    }
                }
                final Object3D[] overlayObjects = Loader.load("/27");
                for (int j = 0; j < overlayObjects.length; ++j)
                {
                    if (overlayObjects[j] instanceof World)
                    {
                        this.overlayWorld = (World)overlayObjects[j];
                        break;
                    }
                }
                // The same stream feeds stages 1 to 4 in sequence.
                this.stream = ImageLoader.openStream(-2147483624);
                return 1;
            }
            catch (Exception ex) {
                return -1;
            }
        }
        return this.runStage(stage, this.stream);
    }

    /**
     * Returns 1 after a completed stage, 0 after stage 8 and -1 when any step throws; a stage
     * number outside 1 to 8 returns -1 without touching anything. On failure the shared stream is
     * closed and cleared.
     */
    private int runStage(final int stage, final DataInputStream stream)
    {
        int result = -1;
        try
        {
            if (stage == 1)
            {
                // One PolygonMode object is shared by every scene submesh, so changing it later
                // changes all of them at once.
                this.polygonMode.setPerspectiveCorrectionEnable(false);
                this.polygonMode.setWinding(PolygonMode.WINDING_CCW);
                this.polygonMode.setCulling(PolygonMode.CULL_BACK);
                this.polygonMode.setShading(PolygonMode.SHADE_SMOOTH);
                this.alphaMode.setBlending(CompositingMode.ALPHA);
                this.replaceMode.setBlending(CompositingMode.REPLACE);
                this.material.setColor(Material.AMBIENT, -5592406);
                this.material.setColor(Material.DIFFUSE, -1181700);
                this.material.setColor(Material.EMISSIVE, -1181700);

                // Each section starts with a short count; a mesh ID missing from the world leaves
                // a null entry that groups or props must not reference.
                final short count = stream.readShort();
                this.meshes = new Mesh[count];
                for (int i = 0; i < count; ++i)
                {
                    final int userId = i + 100;
                    final Mesh mesh = this.meshes[i] = (Mesh)this.sceneWorld.find(i + 100);
                    if (mesh != null)
                    {
                        // These five IDs get the alpha compositing mode. Every other mesh gets
                        // replace, and the texture null check applies only to those meshes. The
                        // alpha branch assumes texture 0 is present.
                        if (userId != 120 && userId != 122 && userId != 130 && userId != 129 && userId != 125)
                        {
                            for (int subCount = 0; subCount < mesh.getSubmeshCount(); ++subCount)
                            {
                                final Appearance appearance = mesh.getAppearance(subCount);
                                appearance.setCompositingMode(this.replaceMode);
                                appearance.setPolygonMode(this.polygonMode);
                                final Texture2D texture;
                                if ((texture = appearance.getTexture(0)) != null)
                                {
                                    texture.setBlending(Texture2D.FUNC_REPLACE);
                                }
                            }
                        }
                        else
                        {
                            for (int subCount = 0; subCount < mesh.getSubmeshCount(); ++subCount)
                            {
                                final Appearance appearance = mesh.getAppearance(subCount);
                                appearance.setCompositingMode(this.alphaMode);
                                appearance.setPolygonMode(this.polygonMode);
                                appearance.getTexture(0).setBlending(Texture2D.FUNC_REPLACE);
                            }
                        }
                    }
                }
                result = 1;
            }
            if (stage == 2)
            {
                final short count = stream.readShort();
                // Each Group reads its own record from the stream, so the next section starts
                // right after the last group.
                this.groups = new Group[count];
                for (int i = 0; i < count; ++i)
                {
                    (this.groups[i] = new Group()).load(stream);
                }
                result = 1;
            }
            if (stage == 3)
            {
                final short count = stream.readShort();
                this.props = new Prop[count];
                for (int i = 0; i < count; ++i)
                {
                    (this.props[i] = new Prop()).load(stream);
                    // A single flags byte follows each prop record; it sets the type bits that
                    // collectItems and render test.
                    this.props[i].flags = stream.readByte();
                }
                result = 1;
            }
            if (stage == 4)
            {
                final short count = stream.readShort();
                this.tracks = new Track[count];
                for (int i = 0; i < count; ++i)
                {
                    (this.tracks[i] = new Track()).load(stream);
                    // All tracks, the base track and the menu track get the same limits.
                    this.tracks[i].setLimits(150.0f, 2500.0f, 45.0f);
                }
                final short lineCount = stream.readShort();
                // Line segments come next in the stream and are indexed by wall kind minus 20 in
                // tick.
                this.lines = new LineSegment[lineCount];
                for (int wpCount = 0; wpCount < lineCount; ++wpCount)
                {
                    this.lines[wpCount] = new LineSegment(stream);
                }
                final short waypointCount = stream.readShort();
                // Waypoints are stored as three shorts each and widened to float.
                this.waypoints = new float[waypointCount * 3];
                int k;
                // The loop body reads three values, so k advances by 3 per pass; with
                // waypointCount 2 it reads entries 0 to 5 and stops at k = 6.
                for (k = 0; k < waypointCount * 3; waypoints[k++] = stream.readShort(), waypoints[k++] = stream.readShort(), waypoints[k++] = stream.readShort());
                // Nothing further is read from this stream; clearing the field tells the error
                // handler there is nothing left to close.
                stream.close();
                this.stream = null;
                result = 1;
            }
            if (stage == 5)
            {
                (this.collision = new CollisionMesh()).load();
                result = 1;
            }
            if (stage == 6)
            {
                this.baseTrack = new Track();
                // The base track comes from a separate stream, not the one shared by stages 1 to
                // 4.
                final DataInputStream trackStream = ImageLoader.openStream(-2147483618);
                this.baseTrack.loadVertices(trackStream);
                this.baseTrack.setLimits(150.0f, 2500.0f, 45.0f);
                result = 1;
            }
            if (stage == 7)
            {
                (this.player = new Player(this)).loadWorld();
                // State is saved before placeAt launches the player.
                this.player.saveState();
                this.placeAt(0);
                this.initRender();
                result = 1;
            }
            if (stage == 8)
            {
                (this.menuTrack = new Track()).setLimits(150.0f, 2500.0f, 45.0f);
                this.menuTrack.setPosition(0.0f, -400.0f, 80.0f);
                final Body menuBody = new Body();
                menuBody.setPosition(0.0f, 100.0f, 0.0f);
                this.menuTrack.lookAt(menuBody, 0.0f, 0.0f, 1.0f);
                (this.menuTransform = new Transform()).setIdentity();
                // Stage 8 returns 0 where every other completed stage returns 1.
                result = 0;
            }
        }
        catch (Exception e)
        {
            result = -1;
            try
            {
                if (this.stream != null)
                {
                    this.stream.close();
                }
            }
            catch (Exception ex) {}
            this.stream = null;
        }
        return result;
    }

    /**
     * Masks every flags value to its low 12 bits for each prop listed in any group, which clears
     * the collected bit 0x1000; 0x1001 becomes 1, so the prop is drawn and collectable again.
     * Props that no group lists keep their flags.
     */
    public final void clearFlags()
    {
        for (int i = 0; i < this.groups.length; ++i)
        {
            int j = 0;
            final Group group = this.groups[i];
            final int propCount = group.propCount;
            final int[] propIndices = group.propIndices;
            while (j < propCount)
            {
                final int propIndex = propIndices[j];
                final Prop prop = this.props[propIndex];
                prop.flags &= 0xFFF;
                ++j;
            }
        }
    }

    /**
     * Index 0 is the base track and n selects tracks[n - 1]; the chosen track's camera and
     * transform go straight to Graphics3D.
     */
    public final void selectTrack(final int index)
    {
        if (index == 0)
        {
            this.activeTrack = this.baseTrack;
        }
        else
        {
            this.activeTrack = this.tracks[index - 1];
        }
        graphics3d.setCamera(this.activeTrack.camera, this.activeTrack.getTransform());
    }

    /**
     * The AND keeps only the mask bits, so the result is never negative; a mask of 2047 gives 0 to
     * 2047 inclusive.
     */
    public final int randomBits(final int mask)
    {
        return this.random.nextInt() & mask;
    }

    /**
     * Runs the player's step, then resolves collision against the triangle below the segment
     * midpoint and again at the new position. hitKind and hitPoint stay set for render and
     * the player's ground point.
     */
    public final void tick(final int msTick)
    {
        // A tick of 50 ms gives 0.05 seconds.
        final float seconds = msTick / 1000.0f;
        LevelGoals.advanceTime(msTick);
        this.player.getPosition(this.playerPos);
        this.player.update(seconds);
        this.player.getPosition(this.probe);
        boolean fallenOrPosing = false;
        // A fallen or posing player is knocked back by a wall hit at any height.
        if (this.player.state == Player.FALLING || this.player.state == Player.POSING)
        {
            fallenOrPosing = true;
        }
        // The midpoint of the old and new positions is checked first, for walls only, so a wall
        // between the two positions can still knock the player back; old (0, 0, 0) and new (100,
        // 0, 0) test (50, 0, 0).
        this.tmpG.copyFrom(this.playerPos);
        this.tmpG.add(this.probe);
        this.tmpG.scale(0.5f);
        boolean collided = false;
        int triIdx;
        if ((triIdx = this.collision.findTriangle(this.tmpG)) != -1)
        {
            this.hitKind = this.collision.heightAt(triIdx, this.hitPoint, this.hitNormal);
            // Only kinds 20 to 30 count here, and only when the midpoint is more than 60 units
            // below the surface height.
            if (this.hitKind >= 20 && this.hitKind <= 30 && this.tmpG.z < this.hitPoint.z - 60.0f)
            {
                this.player.knockBack(this.playerPos);
            }
        }
        // Kind 1 is the fling surface and kind 2 starts a drag. Kinds 20 and up are walls, and 30
        // and up have a 70-unit threshold and a box slide. The test for 30 and up comes first because
        // 20 and up would also match it.
        if ((triIdx = this.collision.findTriangle(this.probe)) != -1)
        {
            this.hitKind = this.collision.heightAt(triIdx, this.hitPoint, this.hitNormal);
            if (this.hitKind == 1)
            {
                // Within 20 units above the surface counts as landed: with surface z 500, a probe
                // at 515 lands and one at 525 takes off.
                if (this.probe.z < this.hitPoint.z + 20.0f)
                {
                    this.player.land();
                    this.player.continueDrag(this.hitPoint, this.hitNormal);
                    // The fling direction is the unit vector along the base track from trackIndex
                    // to trackIndex + 3; tmpF only serves as scratch.
                    this.trackFrame(this.tmpE, this.tmpF);
                    this.player.startFling(this.tmpE, this.tmpF);
                }
                else
                {
                    this.player.takeOff();
                }
            }
            else if (this.hitKind == 2)
            {
                this.player.takeOff();
                // Takeoff happens on every kind-2 hit, and a drag starts only when the probe is
                // below the surface.
                if (this.probe.z < this.hitPoint.z)
                {
                    this.player.beginDrag(this.hitPoint, this.hitNormal);
                }
            }
            else if (this.hitKind >= 30)
            {
                // With surface z 500, a probe at 420 is knocked back, one at 450 starts a box
                // slide, and one at 510 is left alone.
                if (this.probe.z < this.hitPoint.z - 70.0f || fallenOrPosing)
                {
                    this.player.knockBack(this.playerPos);
                }
                else if (this.probe.z < this.hitPoint.z)
                {
                    this.player.startBox();
                    this.player.continueDrag(this.hitPoint, this.hitNormal);
                }
            }
            else if (this.hitKind >= 20)
            {
                if (this.probe.z < this.hitPoint.z - 60.0f || fallenOrPosing)
                {
                    this.player.knockBack(this.playerPos);
                }
                else if (this.probe.z < this.hitPoint.z)
                {
                    this.player.continueDrag(this.hitPoint, this.hitNormal);
                    this.player.startRail(this.hitKind);
                    final LineSegment line = this.lines[this.hitKind - 20];
                    line.slideOntoWall(this.hitPoint, this.player.velocity);
                    // The player moves to hitPoint as it stands after the segment's slideOntoWall
                    // call.
                    this.player.setPosition(this.hitPoint);
                }
            }
        }
        // When neither lookup finds a triangle, hitPoint keeps its value from an earlier tick.
        this.player.setTranslation(this.hitPoint);
        // groupIndex is not changed in tick; it comes from the last placeAt or render.
        this.collectItems(this.groupIndex);
    }

    public final void respawn()
    {
        // The nearest group index is halved and reduced by one to get a waypoint: group 9 gives
        // waypoint 3, and groups 0 and 1 give -1, which placeAt clamps to 0.
        this.placeAt((nearestGroup(this.player) >> 1) - 1);
    }

    /**
     * Clamps the waypoint to the first or last triple, places the player 100 units below it,
     * recomputes trackIndex with a full scan and then a local snap that also aims the camera, and
     * finally launches the player along the track. With 30 floats, an index of 12 gives offset 36,
     * which is clamped to 27, the last waypoint.
     */
    public final void placeAt(int triNear)
    {
        triNear *= 3;
        if (triNear < 0)
        {
            triNear = 0;
        }
        else if (triNear > this.waypoints.length - 3)
        {
            triNear = this.waypoints.length - 3;
        }
        this.player.setPosition(this.waypoints[triNear], this.waypoints[triNear + 1], this.waypoints[triNear + 2] - 100.0f);
        this.playerPos.set(this.waypoints[triNear], this.waypoints[triNear + 1], this.waypoints[triNear + 2] - 100.0f);
        this.trackIndex = this.nearestOnTrack(this.baseTrack, this.player);
        this.trackIndex = this.snapToTrack(this.baseTrack, this.player, this.trackIndex);
        // The group search uses the base track's position, which snapToTrack has just moved, not
        // the player's position.
        this.groupIndex = this.nearestGroup(this.baseTrack);
        this.trackFrame(this.tmpE, this.tmpF);
        this.player.launch(this.tmpE);
    }

    /**
     * Writes the unit vector from vertex trackIndex to vertex trackIndex + 3 into the first
     * argument; the second argument is left holding the first vertex.
     */
    private void trackFrame(final Vec3 triNormalOut, final Vec3 scratch)
    {
        this.baseTrack.getVertex(this.trackIndex, scratch);
        this.baseTrack.getVertex(this.trackIndex + 3, triNormalOut);
        triNormalOut.subtract(scratch);
        triNormalOut.normalize();
    }

    /**
     * Checks only the centre group and the one after it, clamped to the array end. A fallen
     * player collects nothing.
     */
    private void collectItems(final int centreGroupIndex)
    {
        if (this.player.state == Player.FALLING)
        {
            return;
        }
        int end;
        if ((end = centreGroupIndex + 2) > this.groups.length)
        {
            end = this.groups.length;
        }
        for (int j = centreGroupIndex; j < end; ++j)
        {
            int i = 0;
            final Group group = this.groups[j];
            final int propCount = group.propCount;
            final int[] propIndices = group.propIndices;
            while (i < propCount)
            {
                final int propIndex = propIndices[i];
                final Prop prop = this.props[propIndex];
                // The exact comparisons mean that a prop with the collected bit set, or with any
                // other bit set, matches neither type.
                if (prop.flags == 1)
                {
                    // 40000 is a radius of 200 units squared; type 2 uses 62500, a radius of 250.
                    if (prop.distanceSquared(this.player) < 40000.0f)
                    {
                        // Setting bit 0x1000 hides the prop in render and stops either test from
                        // matching it again until clearFlags runs.
                        prop.flags |= 0x1000;
                        LevelGoals.applyAction(16);
                        this.player.addBoost();
                    }
                }
                else if (prop.flags == 2)
                {
                    if (prop.distanceSquared(this.player) < 62500.0f)
                    {
                        prop.flags |= 0x1000;
                        LevelGoals.applyAction(15);
                        this.player.fillBoost();
                    }
                }
                ++i;
            }
        }
    }

    /**
     * True only when the last update of groupIndex, in render or placeAt, left it on the
     * second-to-last group.
     */
    public final boolean isFinished()
    {
        if (this.groupIndex == this.groups.length - 2)
        {
            return true;
        }
        return false;
    }

    public final void render(final Graphics gfx)
    {
        // selectTrack(0) has just made baseTrack active, so the branch below runs on every render.
        this.selectTrack(0);
        // The sky is drawn with 2D calls before binding, and the clear only resets depth, so the
        // 3D scene is drawn over it.
        this.drawSky(gfx);
        this.graphics3d.bindTarget(gfx, true, 0);
        this.graphics3d.clear(this.background);
        if (this.activeTrack == this.baseTrack)
        {
            // 2.5E7 is 5000 squared; when the camera is farther than 5000 units from the player,
            // both indices are rebuilt by full scans before the local snap.
            if (this.activeTrack.distanceSquared(this.player) > 2.5E7f)
            {
                this.trackIndex = this.nearestOnTrack(this.baseTrack, this.player);
                this.groupIndex = this.nearestGroup(this.baseTrack);
            }
            this.trackIndex = this.snapToTrack(this.baseTrack, this.player, this.trackIndex);
            // nearestNeighbor moves groupIndex by at most one group per frame.
            this.groupIndex = this.nearestNeighbor(this.baseTrack, this.groupIndex);
        }
        int end;
        // Up to three groups, groupIndex to groupIndex + 2, are drawn, clamped to the array end
        // and starting from the highest index.
        if ((end = this.groupIndex + 3) > this.groups.length)
        {
            end = this.groups.length;
        }
        for (int j = end - 1; j >= this.groupIndex; --j)
        {
            final Group group = this.groups[j];
            this.graphics3d.render(this.meshes[group.meshIndex], group.getTransform());
            int i = 0;
            final int propCount = group.propCount;
            final int[] propIndices = group.propIndices;
            while (i < propCount)
            {
                final int propIndex = propIndices[i];
                final Prop prop = this.props[propIndex];
                // Below 4096 means the collected bit 0x1000 is clear.
                if (prop.flags < 4096)
                {
                    this.graphics3d.render(this.meshes[prop.meshIndex], prop.getTransform());
                }
                ++i;
            }
        }
        this.renderSprites(this.graphics3d, false);
        if (this.hitKind == 1)
        {
            this.graphics3d.render(this.effectMesh, this.player.getCameraTransform());
        }
        this.graphics3d.render(this.player.sceneGroup, this.player.getTransform());
        // Drawn last because it switches the camera to the HUD camera and its mode ignores depth.
        this.renderMarker(this.graphics3d, this.hudScaleX, this.hudScaleY);
        this.graphics3d.releaseTarget();
    }

    /**
     * Any exception is swallowed here, leaving the later sprite, marker and HUD fields null.
     */
    private void initRender()
    {
        try
        {
            this.spriteMeshes = new Mesh[10];
            this.spriteTransforms = new Transform[10];
            (this.spriteMode = new CompositingMode()).setBlending(CompositingMode.ALPHA_ADD);
            (this.markerMode = new CompositingMode()).setBlending(CompositingMode.ALPHA_ADD);
            // The marker and effect modes skip depth testing and writing, so they draw over the
            // scene regardless of depth.
            this.markerMode.setDepthTestEnable(false);
            this.markerMode.setDepthWriteEnable(false);
            (this.effectMode = new CompositingMode()).setBlending(CompositingMode.ALPHA);
            this.effectMode.setDepthTestEnable(false);
            this.effectMode.setDepthWriteEnable(false);
            this.hudCamera = new Camera();
            this.hudTransform = new Transform();
            this.viewTransform = new Transform();
            for (int i = 0; i < 10; ++i)
            {
                // Sprites cycle through overlay meshes 100, 101 and 102, and each starts at a
                // random offset of 0 to 2047 on every axis.
                final int meshType = i % 3;
                (this.spriteTransforms[i] = new Transform()).setIdentity();
                this.spriteTransforms[i].postTranslate(this.randomBits(2047), this.randomBits(2047), this.randomBits(2047));
                final Mesh mesh = this.spriteMeshes[i] = (Mesh)this.overlayWorld.find(meshType + 100);
                this.spriteMeshes[i].setTransform(this.spriteTransforms[i]);
                final Appearance appearance;
                (appearance = mesh.getAppearance(0)).setCompositingMode(this.spriteMode);
                final Texture2D texture;
                if ((texture = appearance.getTexture(0)) != null)
                {
                    texture.setBlending(Texture2D.FUNC_REPLACE);
                }
            }
            Texture2D texture = null;
            final Mesh effectMesh = this.effectMesh = (Mesh)this.overlayWorld.find(105);
            final Appearance appearance = effectMesh.getAppearance(0);
            appearance.setCompositingMode(this.effectMode);
            if ((texture = appearance.getTexture(0)) != null)
            {
                texture.setBlending(Texture2D.FUNC_REPLACE);
            }
            final Mesh markerMesh = this.markerMesh = (Mesh)this.overlayWorld.find(104);
            final Appearance appearance2;
            (appearance2 = markerMesh.getAppearance(0)).setCompositingMode(this.markerMode);
            final Texture2D texture2;
            if ((texture2 = appearance2.getTexture(0)) != null)
            {
                texture2.setBlending(Texture2D.FUNC_REPLACE);
            }
            this.hudMesh = (Mesh)this.overlayWorld.find(103);
            (this.matrix = new float[16])[15] = 1.0f;
        }
        catch (Exception ex) {}
    }

    /**
     * Each call rebuilds one sprite's transform at a random spot near the player, or near the
     * origin in the menu, facing the camera; then every sprite is pushed 20 units along its own
     * local -z and drawn. After ten calls each sprite has been rebuilt once and has moved at most
     * 200 units since.
     */
    private void renderSprites(final Graphics3D g3d, final boolean isMenu)
    {
        if (isMenu)
        {
            this.tmpG.set(0.0f, 0.0f, 0.0f);
            this.menuTrack.getPosition(this.tmpH);
        }
        else
        {
            this.player.getPosition(this.tmpG);
            this.activeTrack.getPosition(this.tmpH);
        }
        // The translation goes in entries 3, 7 and 11 because Transform.set reads the matrix row
        // by row: x and y within 1024 of the centre, and z 0 to 2047 above it.
        this.matrix[3] = this.tmpG.x - 1024.0f + this.randomBits(2047);
        this.matrix[7] = this.tmpG.y - 1024.0f + this.randomBits(2047);
        this.matrix[11] = this.tmpG.z + this.randomBits(2047);
        // The normalised direction from camera to centre, negated, becomes the second column;
        // cross products of world up and that direction fill the first and third columns.
        this.tmpG.subtract(this.tmpH);
        this.tmpG.normalize();
        this.matrix[1] = -this.tmpG.x;
        this.matrix[5] = -this.tmpG.y;
        this.matrix[9] = -this.tmpG.z;
        this.tmpH.set(0.0f, 0.0f, 1.0f);
        this.tmpH.cross(this.tmpG);
        this.matrix[0] = -this.tmpH.x;
        this.matrix[4] = -this.tmpH.y;
        this.matrix[8] = -this.tmpH.z;
        this.tmpG.cross(this.tmpH);
        this.matrix[2] = this.tmpG.x;
        this.matrix[6] = this.tmpG.y;
        this.matrix[10] = this.tmpG.z;
        this.spriteTransforms[this.planeIndex].set(this.matrix);
        for (int i = 0; i < 10; ++i)
        {
            this.spriteTransforms[i].postTranslate(0.0f, 0.0f, -20.0f);
            g3d.render(this.spriteMeshes[i], this.spriteTransforms[i]);
        }
        ++this.planeIndex;
        if (this.planeIndex >= 10)
        {
            this.planeIndex = 0;
        }
    }

    public final void renderMarker(final Graphics3D g3d, float hx, float hy)
    {
        // Both offsets are scaled by 0.8, and the marker is skipped when the scaled vertical
        // offset is beyond 1.2, which means a raw value beyond 1.5.
        hx *= 0.8f;
        hy *= 0.8f;
        if (hy > 1.2f || hy < -1.2f)
        {
            return;
        }
        float s = 0.3f;
        // viewTransform is created in initRender and not changed after that, so the HUD camera's
        // pose stays the same.
        g3d.setCamera(this.hudCamera, this.viewTransform);
        this.hudTransform.setIdentity();
        this.hudTransform.postTranslate(hx, hy, 1.0f);
        this.hudTransform.postScale(0.003f, 0.003f, 0.003f);
        g3d.render(this.hudMesh, this.hudTransform);
        // Copies sit at 0.3, -0.1 and -0.5 times the offset. With scaled (0.8, 0.4), the HUD mesh
        // is at (0.8, 0.4) and the copies are at (0.24, 0.12), (-0.08, -0.04) and (-0.4, -0.2),
        // growing from 0.001 to 0.004 in scale.
        for (int i = 0; i < 3; ++i)
        {
            this.hudTransform.setIdentity();
            this.hudTransform.postTranslate(hx * s, hy * s, 1.0f);
            final float markerSize = this.markerScales[i];
            this.hudTransform.postScale(markerSize, markerSize, markerSize);
            g3d.render(this.markerMesh, this.hudTransform);
            s -= 0.4f;
        }
    }

    public final void updateMenu(final int msTick)
    {
        final float seconds = msTick / 1000.0f;
        // Spins at 50 degrees per second, so a 100 ms tick adds 5 degrees; one subtraction keeps
        // the angle in range for any tick up to 7.2 seconds.
        this.spinAngle += seconds * 50.0f;
        if (this.spinAngle > 360.0f)
        {
            this.spinAngle -= 360.0f;
        }
        // Translate first, then tip 90 degrees about x, then spin about the model's local y.
        this.menuTransform.setIdentity();
        this.menuTransform.postTranslate(80.0f + this.menuOffset, 0.0f, -50.0f);
        this.menuTransform.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
        this.menuTransform.postRotate(this.spinAngle, 0.0f, 1.0f, 0.0f);
        // While Rng.getState() is 2 or 3, the model slides right at 200 units per second up to 200,
        // and otherwise it slides back to 0.
        if (Rng.getState() == 3 || Rng.getState() == 2)
        {
            this.menuOffset += seconds * 200.0f;
            if (this.menuOffset > 200.0f)
            {
                this.menuOffset = 200.0f;
            }
        }
        else
        {
            this.menuOffset -= seconds * 200.0f;
            if (this.menuOffset < 0.0f)
            {
                this.menuOffset = 0.0f;
            }
        }
    }

    public final void renderMenu(final Graphics gfx)
    {
        // The background has colour clearing off, so this clear only resets depth.
        this.graphics3d.bindTarget(gfx);
        this.graphics3d.clear(this.background);
        this.graphics3d.setCamera(this.menuTrack.camera, this.menuTrack.getTransform());
        this.graphics3d.render(this.player.sceneGroup, this.menuTransform);
        this.renderSprites(this.graphics3d, true);
        this.graphics3d.releaseTarget();
    }

    private void drawSky(final Graphics gfx)
    {
        gfx.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        gfx.setColor(0);
        this.activeTrack.getDirection(this.tmpE);
        // The horizon row moves 160 pixels per unit of the view direction's z, starting at 80; a z
        // of -0.25 gives row 40.
        final int horizon = 80 + (int)(this.tmpE.z * 160.0f);
        // The rows below the horizon are divided by half the screen height; at height 320 with
        // horizon 40 this gives 280 / 160 = 1.75.
        this.hudScaleY = (float)(GameMIDlet.screenHeight - horizon) / (GameMIDlet.screenHeight >> 1);
        this.tmpE.z = 0.0f;
        this.tmpE.normalize();
        this.tmpF.set(1.0f, 0.0f, 0.0f);
        // With the view flattened and normalised, its dot product with +x is the cosine of the
        // heading, and the sign of the cross product's z tells which side of x it lies on.
        final float horizAngle = this.tmpE.dot(this.tmpF);
        this.tmpE.cross(this.tmpF);
        final int tileW = this.groundImage.getWidth();
        final int tileH = this.groundImage.getHeight();
        final int scrollOff = (int)this.screenAngle(horizAngle, this.tmpE);
        this.hudScaleX = (float)scrollOff / (GameMIDlet.screenWidth >> 1);
        int x;
        // The low seven bits of the heading offset set where the first tile starts; an offset of
        // 200 gives 72, which is then moved left by one tile width so the strip covers the
        // screen's left edge.
        if ((x = (scrollOff & 0x7F)) > 0)
        {
            x -= tileW;
        }
        if (horizon > 0)
        {
            gfx.setColor(43, 136, 230);
            gfx.fillRect(0, 0, GameMIDlet.screenWidth, horizon);
        }
        while (x < GameMIDlet.screenWidth)
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            gfx.drawImage(this.groundImage, x, horizon, 20);
            x += tileW;
        }
        gfx.setColor(253, 253, 253);
        // Everything below the ground strip, if any, is filled with near-white.
        final int groundTop = horizon + tileH;
        final int groundBot = GameMIDlet.screenHeight - groundTop;
        if (groundBot > 0)
        {
            gfx.fillRect(0, groundTop, GameMIDlet.screenWidth, groundBot);
        }
    }

    private float screenAngle(final float f, final Vec3 lq)
    {
        // Maps an angle of 0 to pi onto 0 to 128 and mirrors it into 128 to 256 when z is
        // positive; a cosine of 0 gives 64, or 192 when mirrored.
        float angle = 128.0f * this.arcCosine(f) / 3.1415927f;
        if (lq.z > 0.0f)
        {
            angle = 256.0f - angle;
        }
        return angle;
    }

    // Approximates acos(x) as pi/2 minus a truncated arcsine series, with linear ends near +-1.
    private float arcCosine(float x)
    {
        // Inputs and powers smaller in magnitude than 1e-5 are flushed to zero; x = 0 returns
        // exactly 1.5707964.
        if (x < 1.0E-5f && x > -1.0E-5f)
        {
            x = 0.0f;
        }
        if (x >= 0.9f)
        {
            // Straight-line ends with slope 4.510268: x = 0.95 returns 0.2255 and x = -0.95
            // returns pi - 0.2255.
            return 4.510268f * (1.0f - x);
        }
        if (x <= -0.9f)
        {
            return 3.1415927f - 4.510268f * (1.0f + x);
        }
        float x2 = x * x;
        if (x2 < 1.0E-5f && x2 > -1.0E-5f)
        {
            x2 = 0.0f;
        }
        float x3 = x * x2;
        if (x3 < 1.0E-5f && x3 > -1.0E-5f)
        {
            x3 = 0.0f;
        }
        float x5 = x2 * x3;
        if (x5 < 1.0E-5f && x5 > -1.0E-5f)
        {
            x5 = 0.0f;
        }
        float x7 = x2 * x5;
        if (x7 < 1.0E-5f && x7 > -1.0E-5f)
        {
            x7 = 0.0f;
        }
        float x9 = x2 * x7;
        if (x9 < 1.0E-5f && x9 > -1.0E-5f)
        {
            x9 = 0.0f;
        }
        float x11 = x2 * x9;
        if (x11 < 1.0E-5f && x11 > -1.0E-5f)
        {
            x11 = 0.0f;
        }
        float x13 = x2 * x11;
        if (x13 < 1.0E-5f && x13 > -1.0E-5f)
        {
            x13 = 0.0f;
        }
        float x15 = x2 * x13;
        if (x15 < 1.0E-5f && x15 > -1.0E-5f)
        {
            x15 = 0.0f;
        }
        float x17 = x2 * x15;
        if (x17 < 1.0E-5f && x17 > -1.0E-5f)
        {
            x17 = 0.0f;
        }
        return 1.5707964f - (x + 0.16666667f * x3 + 0.075f * x5 + 0.04464286f * x7 + 0.030381944f * x9
                + 0.022372158f * x11 + 0.017352764f * x13 + 0.013964844f * x15 + 0.011551801f * x17);
    }

    /**
     * Scans vertices baseIndex - 5 to baseIndex + 4 for the one nearest the actor, projects the
     * player onto the segment after it, then places the camera 10 vertices behind and aims the
     * base track's camera at a blend of the player and a point 10 vertices ahead. The returned
     * index is clamped to at most vertexCount - 20.
     */
    private int snapToTrack(final Track track, final Body actor, final int baseIndex)
    {
        // moveToVertex moves the track itself, so after the scan the track is left at the last
        // vertex tried.
        track.moveToVertex(baseIndex);
        float bestDist = track.distanceSquared(actor);
        int bestIdx = baseIndex;
        for (int end = baseIndex + 5, i = baseIndex - 5; i < end; ++i)
        {
            track.moveToVertex(i);
            float dist;
            if ((dist = track.distanceSquared(actor)) < bestDist)
            {
                bestIdx = i;
                bestDist = dist;
            }
        }
        this.player.getPosition(this.tmpG);
        final float px = this.tmpG.x;
        final float py = this.tmpG.y;
        final float pz = this.tmpG.z;
        track.getVertex(bestIdx, this.tmpG);
        final float ax = this.tmpG.x;
        final float ay = this.tmpG.y;
        final float az = this.tmpG.z;
        track.getVertex(bestIdx + 1, this.tmpG);
        final float bx = this.tmpG.x;
        final float by = this.tmpG.y;
        final float bz = this.tmpG.z;
        final float abx = bx - ax;
        final float aby = by - ay;
        final float abz = bz - az;
        // An unclamped projection parameter: a = (0, 0, 0), b = (10, 0, 0) and p = (4, 3, 0) give
        // 40 / 100 = 0.4.
        final float t = ((px - ax) * (bx - ax) + (py - ay) * (by - ay) + (pz - az) * (bz - az)) / (abx * abx + aby * aby + abz * abz);
        if (bestIdx > track.getVertexCount() - 20)
        {
            bestIdx = track.getVertexCount() - 20;
        }
        track.interpolateVertex(bestIdx - 10, t, this.tmpG);
        track.setPosition(this.tmpG);
        track.interpolateVertex(bestIdx + 10, t, this.tmpH);
        final float kAx = 0.7f;
        final float kAy = 0.3f;
        final float kAz = 0.8f;
        final float kBz = 0.2f;
        // The look target takes 70 percent of the player's x and y and 30 percent of the point
        // ahead, and 80 percent of z with 20 percent of the point ahead lowered by 150.
        final float lx = px * kAx + kAy * this.tmpH.x;
        final float ly = py * kAx + kAy * this.tmpH.y;
        final float lz = pz * kAz + kBz * (this.tmpH.z - 150.0f);
        this.cameraTarget.setPosition(lx, ly, lz);
        this.baseTrack.lookAt(this.cameraTarget, 0.0f, 0.0f, 1.0f);
        return bestIdx;
    }

    /**
     * A full linear scan that leaves the track at its last vertex; it returns 0 for a track with
     * no vertices.
     */
    private int nearestOnTrack(final Track track, final Body actor)
    {
        float bestDist = Float.MAX_VALUE;
        int bestIdx = 0;
        for (int i = 0; i < track.getVertexCount(); ++i)
        {
            track.moveToVertex(i);
            float dist;
            if ((dist = track.distanceSquared(actor)) < bestDist)
            {
                bestIdx = i;
                bestDist = dist;
            }
        }
        return bestIdx;
    }

    /**
     * Compares the current group with its neighbours on either side using 2D distance, clamping at
     * both ends; the current group wins ties, and the next group beats the previous one on a tie.
     */
    private int nearestNeighbor(final Body actor, final int current)
    {
        float bestDist = actor.distanceSquared2D(this.groups[current]);
        int nextIdx;
        if ((nextIdx = current + 1) > this.groups.length - 1)
        {
            nextIdx = this.groups.length - 1;
        }
        final float nextDist = actor.distanceSquared2D(this.groups[nextIdx]);
        int prevIdx;
        if ((prevIdx = current - 1) < 0)
        {
            prevIdx = 0;
        }
        final float prevDist = actor.distanceSquared2D(this.groups[prevIdx]);
        int bestIdx = current;
        if (nextDist < bestDist)
        {
            bestIdx = nextIdx;
            bestDist = nextDist;
        }
        if (prevDist < bestDist)
        {
            bestIdx = prevIdx;
        }
        return bestIdx;
    }

    /**
     * Full 2D scan that keeps the first minimum; it returns 0 if there are no groups.
     */
    private int nearestGroup(final Body actor)
    {
        float bestDist = Float.MAX_VALUE;
        int bestIdx = 0;
        for (int i = 0; i < this.groups.length; ++i)
        {
            float dist;
            if ((dist = actor.distanceSquared2D(this.groups[i])) < bestDist)
            {
                bestDist = dist;
                bestIdx = i;
            }
        }
        return bestIdx;
    }
}
