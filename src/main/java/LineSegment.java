/*
 * A 3D segment read as six signed shorts, start point then end point, that redirects a moving body
 * along itself. slideOntoWall turns the velocity to the segment's direction while keeping its
 * speed, and moves the position onto the segment's line in the XY plane while keeping z.
 */
import java.io.DataInputStream;

public final class LineSegment {

	private float x1;
	private float y1;
	private float z1;
	private float x2;

	private float y2;
	private float z2;
	private Vec3 direction;

	public LineSegment(DataInputStream dis) {
		try {
			x1 = dis.readShort();
			y1 = dis.readShort();
			z1 = dis.readShort();
			x2 = dis.readShort();
			y2 = dis.readShort();
			z2 = dis.readShort();
			direction = new Vec3(x2 - x1, y2 - y1, z2 - z1);
		} catch (Exception e) {
		}
	}

	public final void slideOntoWall(Vec3 position, Vec3 velocity) {
		float speed = velocity.length();
		velocity.copyFrom(direction);
		velocity.normalize();
		velocity.scale(speed);
		float dx = x2 - x1;
		float dy = y2 - y1;
		float lenSq = dx * dx + dy * dy;
		float px = position.x;
		float py = position.y;
		float pz = position.z;
		// t is the projection parameter along the segment and is not clamped, so the point can
		// land on the line beyond either end.
		float t = ((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1)) / lenSq;
		float cx = x1 + t * dx;
		float cy = y1 + t * dy;
		position.set(cx, cy, pz);
	}
}
