package unnamed;

public final class StringUtils {
	public static String normalize(String s) { return s; }
}
