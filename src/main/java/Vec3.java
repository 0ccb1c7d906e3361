/**
 * Mutable three-component float vector whose operations change the receiver in place. cross, dot,
 * add, subtract, scale, normalize and length first zero any receiver component with magnitude
 * below 1e-5, and the two-vector operations do the same to the argument, so it is modified too.
 * scale also treats a factor below 1e-5 in magnitude as zero. normalize divides by 1 when the
 * length is under 1e-5, leaving such a vector unchanged, and afterwards zeroes any component
 * beyond plus or minus 1e16.
 */
public final class Vec3 {

	public float x, y, z;

	public Vec3() {
		x = 0;
		y = 0;

		z = 0;
	}

	public Vec3(float x, float y, float z) {
		set(x, y, z);
	}

	public final void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void copyFrom(Vec3 other) {
		x = other.x;
		y = other.y;
		z = other.z;
	}

	public final void cross(Vec3 other) {
		snapSmallToZero();
		other.snapSmallToZero();
		float rx = y * other.z - z * other.y;
		float ry = z * other.x - x * other.z;
		float rz = x * other.y - y * other.x;
		x = rx;
		y = ry;
		z = rz;
	}

	public final float dot(Vec3 other) {
		snapSmallToZero();
		other.snapSmallToZero();
		return x * other.x + y * other.y + z * other.z;
	}

	public final void add(Vec3 other) {
		snapSmallToZero();
		other.snapSmallToZero();
		x += other.x;
		y += other.y;
		z += other.z;
	}

	public final void subtract(Vec3 other) {
		snapSmallToZero();
		other.snapSmallToZero();
		x -= other.x;
		y -= other.y;
		z -= other.z;
	}

	public final void snapSmallToZero() {
		if (x < 1.0E-5f && x > -1.0E-5f) {
			x = 0;
		}
		if (y < 1.0E-5f && y > -1.0E-5f) {
			y = 0;
		}
		if (z < 1.0E-5f && z > -1.0E-5f) {
			z = 0;
		}
	}

	public final void clampHuge() {
		if (x < -1.0E16f || x > 1.0E16f) {
			x = 0;
		}
		if (y < -1.0E16f || y > 1.0E16f) {
			y = 0;
		}
		if (z < -1.0E16f || z > 1.0E16f) {
			z = 0;
		}
	}

	public final void scale(float s) {
		snapSmallToZero();
		if (s < 1.0E-5f && s > -1.0E-5f) {
			s = 0;
		}
		x *= s;
		y *= s;
		z *= s;
	}

	public final void normalize() {
		snapSmallToZero();

		float len = (float) Math.sqrt(x * x + y * y + z * z);
		if (len < 1.0E-5f) {
			len = 1.0F;
		}
		x /= len;
		y /= len;
		z /= len;
		clampHuge();
	}

	public final float length() {
		snapSmallToZero();
		return (float) Math.sqrt(x * x + y * y + z * z);
	}
}
