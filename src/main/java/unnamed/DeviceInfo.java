package unnamed;

/**
 * What the phone reports about itself in packet 78, and whether the server has taken its
 * keep-alive report (server packet 100).
 */
public final class DeviceInfo {
	public static boolean acknowledged = false;

	/** the Java ME APIs the phone names in its system properties */
	public static String getCapabilities() {
		return properties(new String[] {"microedition.configuration", "microedition.profiles", "microedition.media.version",
				"microedition.pim.version", "microedition.io.file.FileConnection.version", "microedition.locale"});
	}

	/** what the phone's media support can capture and play */
	public static String getFeatures() {
		return properties(new String[] {"supports.audio.capture", "supports.video.capture", "supports.recording",
				"audio.encodings", "video.snapshot.encodings"});
	}

	/** the four cell values (cell id, LAC, MCC, MNC) as last read by CellInfo */
	public static int[] getStatistics() {
		return CellInfo.getNumericValues();
	}

	/** "name=value" for each property the phone has, separated by ';' */
	private static String properties(String[] names) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			String value = System.getProperty(names[i]);
			if (value != null) {
				if (sb.length() > 0) {
					sb.append(';');
				}
				sb.append(names[i]).append('=').append(value);
			}
		}
		return sb.toString();
	}
}
