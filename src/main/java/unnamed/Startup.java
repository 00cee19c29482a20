package unnamed;

import ru.belrivex.mobile.Belrivex;

/**
 * Start-up state and the backlight setting (Options 5, "keep the light on").
 */
public final class Startup {
	/** no key has been pressed since the start */
	public static boolean untouched = true;
	/** keep the backlight on; never on SAGEM phones */
	public static boolean lightEnabled = false;
	/** backlight level in percent */
	private static int level = 100;

	public static int getLevel() {
		return level;
	}

	/** MIDP has no backlight level, so any level above 0 keeps the light on and 0 lets it go out. */
	public static void setLevel(int percent) {
		level = percent;
		if (lightEnabled && Belrivex.display != null) {
			Belrivex.display.flashBacklight(percent > 0 ? Integer.MAX_VALUE : 0);
		}
	}
}
