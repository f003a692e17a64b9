package javax.microedition.location;

/**
 * Stand-in for JSR-179's LocationListener, as the real API has it.
 */
public interface LocationListener {
	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
