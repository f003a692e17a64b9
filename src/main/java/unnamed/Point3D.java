/*
 * Holds three package-visible double coordinates, all starting at zero.
 */
package unnamed;

public final class Point3D {
    double xCoord = 0;
    double yCoord = 0;
    double zCoord = 0;

    Point3D() {}
}
