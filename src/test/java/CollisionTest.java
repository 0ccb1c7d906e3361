/*
 * CollisionTest loads the course collision mesh once for every test and probes it at set points,
 * checking the surface kind, the hit height against a steady downhill slope, and that the normals
 * face up. A hand-built byte stream gives Body paths whose interpolation is checked on their inner
 * and last segments. A grid sweep checks that findTriangle finds a triangle everywhere in the
 * course area.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Height and surface lookups on the shipped course, and points between a path's vertices. */
public class CollisionTest {
  static CollisionMesh mesh = new CollisionMesh();
  final Vec3 hit = new Vec3();
  final Vec3 normal = new Vec3();

  @BeforeClass
  public static void load() {
    mesh.load();
  }

  /**
   * Fills hit and normal for the triangle under (x, y) and returns the kind that heightAt gives.
   */
  int kindAt(float x, float y) {
    return mesh.heightAt(mesh.findTriangle(new Vec3(x, y, 0)), this.hit, this.normal);
  }

  /**
   * The expected ground height at y: ground(4000) is -600.
   */
  static float ground(float y) {
    return Math.round(-0.15f * y);
  }

  @Test
  public void surfacesAndHeightsAlongTheCourse() {
    assertEquals("snow", 1, this.kindAt(0, 100));
    // Heights are checked to within 1 unit.
    assertEquals(ground(100), this.hit.z, 1);
    assertTrue("normals point up", this.normal.z > 0.9f);
    assertEquals("kicker", 2, this.kindAt(0, 1700));
    assertTrue(this.hit.z > ground(1700) + 40);
    assertEquals("rail 0", 20, this.kindAt(0, 4000));
    assertEquals(ground(4000) + 40, this.hit.z, 1);
    assertEquals("box", 30, this.kindAt(0, 5200));
    assertEquals(ground(5200) + 50, this.hit.z, 1);
    assertEquals("side wall", 30, this.kindAt(-950, 8000));
    assertEquals(ground(8000) + 600, this.hit.z, 1);
    assertEquals("end wall", 30, this.kindAt(0, 29550));
  }

  /**
   * Starts with a two-byte header whose second byte holds the count, then six bytes per vertex.
   * Only the second byte of each vertex is set, and the test expects it to come out as that
   * vertex's x.
   */
  static Body path(int... xs) {
    byte[] data = new byte[2 + 6 * xs.length];
    data[1] = (byte) xs.length;
    for (int i = 0; i < xs.length; ++i) {
      data[2 + 6 * i + 1] = (byte) xs[i];
    }
    Body body = new Body();
    body.loadVertices(new DataInputStream(new ByteArrayInputStream(data)));
    return body;
  }

  @Test
  public void pathsInterpolateUpToTheirLastSegment() {
    Vec3 v = new Vec3();
    // Halfway along segment 1, from 10 to 20, gives 15.
    path(0, 10, 20).interpolateVertex(1, 0.5f, v);
    assertEquals(15, v.x, 0.001f);
    // With two vertices, segment 0 is the last one, and halfway along it gives 5.
    path(0, 10).interpolateVertex(0, 0.5f, v);
    assertEquals(5, v.x, 0.001f);
  }

  @Test
  public void everyPointOfTheCourseAreaHasASurface() {
    // Steps of 37 and 91 sweep the area; -1 would mean no triangle was found.
    for (int x = -1500; x <= 1500; x += 37) {
      for (int y = -1500; y <= 31000; y += 91) {
        assertNotEquals(x + "," + y, -1, mesh.findTriangle(new Vec3(x, y, 0)));
      }
    }
  }
}
