package unnamed;

/**
 * Percent of the frame NetworkReader is receiving or handling, for the status bar.
 */
public final class LoadMonitor {
	/**
	 * -1 while nothing is loading. Keep-alive frames (100) do not count: NetworkReader leaves the
	 * progress alone for them.
	 */
	public static int getPercent() {
		short type = NetworkReader.getMessageType();
		return type != 0 && type != 100 ? NetworkReader.getProgress() : -1;
	}
}
