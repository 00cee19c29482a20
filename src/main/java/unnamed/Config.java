package unnamed;

/**
 * Global mutable settings, all static and shared by every screen.
 */
public final class Config {
	
	public static boolean cameraAvailable = false;
	public static boolean autoLogin = true;
	public static long lastTime = 0L;
	public static boolean loggedIn = false;
	public static int retryCount = 0;
	public static String gmtOffsetText = "";
	public static int userId = 0;
	public static String password = "";
	public static int unreadCount = 0;
	public static int timeout = 1500;
	public static String timeZone = "GMT+3";
	public static String userAgent = "No UserAgent";
	public static int leftSoftKey = 0;
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = true;
	public static int imageIdBase = 0;
	public static boolean fullScreen = false;
	public static int rightSoftKey = 0;
	public static final int[] scrollSpeeds;
	/**
	 * scrollSpeeds is assigned inside this expression before it is indexed. scrollSpeed starts at
	 * scrollSpeeds[3], which is 220.
	 */
	public static int scrollSpeed = (scrollSpeeds = new int[] { 50, 95, 125, 220, 275 })[3];
	public static boolean showImages = true;
	public static String serverAddress = "socket://server.example:7777";
	public static String backupServerAddress = "socket://server.example:8888";
	public static boolean keepAlive = true;
	public static short packetCounter = 0;
	/** set from the "Options" store on first run (hash of that time), sent in packet 78 */
	public static int installId = 0;
	/** phone family; 1 and 2 get no sounds, 5 gets a release with each soft-key press */
	public static int deviceType = 0;
	/** the int the server gives at login, sent in every frame header */
	public static int sequence = 0;
	/** packet 78 carries the device details */
	public static boolean sendDeviceInfo = true;
	/** the 401 file bundle is being unpacked */
	public static boolean filesLoading = false;
	/** the phone has the JSR-75 PIM API (PimMenu's phone book) */
	public static boolean pimAvailable = hasClass("javax.microedition.pim.PIM");

	private static boolean hasClass(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
