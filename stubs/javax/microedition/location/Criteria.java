package javax.microedition.location;

/**
 * Stand-in for JSR-179's Criteria: the type that LocationProvider.getInstance takes (the program
 * passes null, the least restrictive criteria).
 */
public class Criteria {
	public Criteria() {
	}
}
