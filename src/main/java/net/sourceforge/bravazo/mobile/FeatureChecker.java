package net.sourceforge.bravazo.mobile;

/*
	Detects supported optional J2ME APIs by looking up their classes. Each API is checked
	only once; on a device without it the lookup fails and its flag stays unset.
 */
public final class FeatureChecker {
	private static int FILE_SYSTEM_FLAG = 1;
	public static int BLUETOOTH_FLAG = 2;
	public static int LOCATION_FLAG = 4;
	public static int COMM_FLAG = 8;
	
	private static int checkedFlags = 0;
	private static int availableFlags = 0;
	

	static {
		try {
			System.getProperty("microedition.platform");
		} catch (Exception e) {
			/* Do nothing - the property may be undefined */
		}
	}

	
	/**
	 * Returns true only if every requested flag is available, and a flags value of 0 gives true.
	 * Each API is probed once, on the first call that asks for it, and the result is kept in
	 * checkedFlags and availableFlags. For example, BLUETOOTH_FLAG | LOCATION_FLAG (6) is true
	 * only when both classes load.
	 */
	public static boolean hasFeatures(int flags) {
		if ((checkedFlags & FILE_SYSTEM_FLAG) == 0 && (flags & FILE_SYSTEM_FLAG) != 0) {
			checkedFlags |= FILE_SYSTEM_FLAG;
			try {
				Class.forName("javax.microedition.io.file.FileSystemRegistry");
				availableFlags |= FILE_SYSTEM_FLAG;
			} catch (ClassNotFoundException e) {}/* Silent */
		}
		if ((checkedFlags & BLUETOOTH_FLAG) == 0 && (flags & BLUETOOTH_FLAG) != 0) {
			checkedFlags |= BLUETOOTH_FLAG;
			try {
				Class.forName("javax.bluetooth.LocalDevice");
				availableFlags |= BLUETOOTH_FLAG;
			} catch (ClassNotFoundException e) {}/* Silent */
		}
		if ((checkedFlags & LOCATION_FLAG) == 0 && (flags & LOCATION_FLAG) != 0) {
			checkedFlags |= LOCATION_FLAG;
			try {
				Class.forName("javax.microedition.location.AddressInfo");
				availableFlags |= LOCATION_FLAG;
			} catch (ClassNotFoundException e) {}/* Silent */
		}
		if ((checkedFlags & COMM_FLAG) == 0 && (flags & COMM_FLAG) != 0) {
			checkedFlags |= COMM_FLAG;
			try {
				Class.forName("javax.microedition.io.CommConnection");
				availableFlags |= COMM_FLAG;
			} catch (ClassNotFoundException e) {}/* Silent */
		}
		// Bits outside the four known flags are never set in availableFlags, so requesting any of
		// them always gives false.
		return (availableFlags & flags) == flags;
	}
}
