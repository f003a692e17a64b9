/*
 * Abstract target holding an integer state, with a readiness test and an update step.
 */
package unnamed;

abstract class UpdateTarget {
	int state;
	abstract boolean isReady();
	abstract void update();
}
