/*
 * Mutable pair of double coordinates, both starting at zero.
 */
package unnamed;

public final class Point
{
	double x, y;
	
	Point()	{ x = 0; y = 0; }
	
}
