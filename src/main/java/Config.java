/**
 * Holds a global sound flag as a public static field, true by default.
 */
public class Config {
	public static boolean soundEnabled = true;
}
