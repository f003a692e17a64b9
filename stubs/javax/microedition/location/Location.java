package javax.microedition.location;

/**
 * Stand-in for JSR-179's Location: one measured position with its speed (m/s) and course
 * (degrees), NaN when unknown, and its time (ms since 1970).
 */
public class Location {
	private final QualifiedCoordinates coordinates;
	private final float speed, course;
	private final long timestamp;

	Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
		this.coordinates = coordinates;
		this.speed = speed;
		this.course = course;
		this.timestamp = timestamp;
	}

	public boolean isValid() {
		return coordinates != null;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	public float getSpeed() {
		return speed;
	}

	public float getCourse() {
		return course;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
