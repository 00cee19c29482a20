package unnamed;

/**
 * Global mutable settings, all static and shared by every screen.
 */
public final class Config {
	
	public static boolean debugMode = false;
	public static boolean autoLogin = true;
	public static long lastTime = 0L;
	public static boolean loggedIn = false;
	public static int retryCount = 0;
	public static String gmtOffsetText = "";
	public static int userId = 0;
	public static String sessionId = "";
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
	public static final int[] steps;
	/**
	 * steps is assigned inside this expression before it is indexed. currentStep starts at
	 * steps[3], which is 220.
	 */
	public static int currentStep = (steps = new int[] { 50, 95, 125, 220, 275 })[3];
	public static boolean showImages = true;
	public static String serverAddress = "socket://server.example:7777";
	public static String backupServerAddress = "socket://server.example:8888";
	public static boolean keepAlive = true;
	public static short packetCounter = 0;
}
