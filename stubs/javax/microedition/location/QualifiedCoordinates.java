package javax.microedition.location;

/**
 * Stand-in for JSR-179's QualifiedCoordinates: Coordinates with their accuracy in metres.
 */
public class QualifiedCoordinates extends Coordinates {
	public QualifiedCoordinates(double latitude, double longitude, float altitude,
			float horizontalAccuracy, float verticalAccuracy) {
		super(latitude, longitude, altitude);
	}
}
