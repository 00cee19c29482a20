package unnamed;

/**
 * Error log: each line goes to the console with the time it was written.
 */
public final class Log {
	public static void write(String text) {
		System.out.println(System.currentTimeMillis() + " " + text);
	}
}
