package javax.microedition.location;

/**
 * Stand-in for JSR-179's AddressInfo (the Location API, which MicroEmulator does not serve).
 * FeatureChecker looks only for this class to tell that the Location API is there.
 */
public class AddressInfo {
	public AddressInfo() {
	}
}
