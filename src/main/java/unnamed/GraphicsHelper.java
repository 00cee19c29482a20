package unnamed;

import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.MainCanvas;

/**
 * Static helpers shared by the screens and the network threads: clip save and restore, drawing
 * bits, image scaling, text splitting, pauses and a few checks.
 */
public final class GraphicsHelper {
	/** saved clips, innermost last: x, y, width, height and the translation */
	private static final Vector clips = new Vector();

	/** Saves the clip and translation; restoreClip puts them back. Pairs nest. */
	public static void saveClip(Graphics g) {
		synchronized (clips) {
			clips.addElement(new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), g.getTranslateX(), g.getTranslateY()});
		}
	}

	public static void restoreClip(Graphics g) {
		int[] c;
		synchronized (clips) {
			if (clips.isEmpty()) {
				return;
			}
			c = (int[]) clips.lastElement();
			clips.removeElementAt(clips.size() - 1);
		}
		g.translate(c[4] - g.getTranslateX(), c[5] - g.getTranslateY());
		g.setClip(c[0], c[1], c[2], c[3]);
	}

	/** Outline of a panel of the given size. */
	public static void drawPanel(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.drawRect(x, y, width - 1, height - 1);
	}

	/** Box from (x1, y1) to (x2, y2) with a border the given number of pixels thick. */
	public static void drawBox(Graphics g, int x1, int y1, int x2, int y2, int thickness) {
		for (int i = 0; i < thickness; i++) {
			g.drawRect(x1 + i, y1 + i, x2 - x1 - 2 * i, y2 - y1 - 2 * i);
		}
	}

	/** Line from (x1, y1) to (x2, y2) drawn as dashes and gaps of dash pixels each. */
	public static void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2, int dash) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		int length = Math.max(Math.abs(dx), Math.abs(dy));
		if (length == 0) {
			g.drawLine(x1, y1, x2, y2);
			return;
		}
		for (int i = 0; i <= length; i += 2 * dash) {
			int j = Math.min(i + dash - 1, length);
			g.drawLine(x1 + dx * i / length, y1 + dy * i / length, x1 + dx * j / length, y1 + dy * j / length);
		}
	}

	/** Nearest-pixel copy of the image at the given size, keeping transparency. */
	public static Image scaleImage(Image image, int width, int height) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] source = new int[w * h];
		image.getRGB(source, 0, w, 0, 0, w, h);
		int[] target = new int[width * height];
		for (int y = 0; y < height; y++) {
			int row = y * h / height * w;
			for (int x = 0; x < width; x++) {
				target[y * width + x] = source[row + x * w / width];
			}
		}
		return Image.createRGBImage(target, width, height, true);
	}

	/**
	 * Splits at every separator. A text without the separator gives one element; a null text
	 * gives null.
	 */
	public static String[] split(String source, String separator) {
		if (source == null) {
			return null;
		}
		Vector parts = new Vector();
		int start = 0;
		int index;
		while ((index = source.indexOf(separator, start)) >= 0) {
			parts.addElement(source.substring(start, index));
			start = index + separator.length();
		}
		parts.addElement(source.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Joins with tabs, the inverse of splitting at "\t". */
	public static String join(String[] values) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0) {
				sb.append('\t');
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/** The bytes of a file shipped in the jar. */
	public static byte[] readResource(String path) throws java.io.IOException {
		java.io.InputStream in = GraphicsHelper.class.getResourceAsStream(path);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	/** Byte n of value, 0 being the lowest. */
	public static byte byteAt(int value, int n) {
		return (byte) (value >> (n * 8));
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** A phone number: digits, optionally after one leading '+'. */
	public static boolean isValidNumber(String number) {
		int start = number.startsWith("+") ? 1 : 0;
		if (number.length() <= start) {
			return false;
		}
		for (int i = start; i < number.length(); i++) {
			if (!Character.isDigit(number.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether a connection can be opened to the address; an empty address means the server's.
	 */
	public static boolean checkNetwork(String address) {
		try {
			Connection c = Connector.open(address.length() > 0 ? address : Config.serverAddress);
			c.close();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Sets the soft-key codes from the key names the phone gives, or else from its platform, and
	 * stores nothing: MainCanvas asks again while they are 0.
	 */
	public static void detectSoftKeys() {
		int[] codes = {-6, -7, -21, -22, -1, -4, -202, -203, 21, 22, -20, -5};
		for (int i = 0; i < codes.length; i++) {
			String name;
			try {
				name = MainCanvas.instance.getKeyName(codes[i]).toUpperCase();
			} catch (Throwable e) {
				continue;
			}
			if (name.indexOf("SOFT") >= 0) {
				if (Config.leftSoftKey == 0 && (name.indexOf('1') >= 0 || name.indexOf("LEFT") >= 0)) {
					Config.leftSoftKey = codes[i];
				} else if (Config.rightSoftKey == 0 && (name.indexOf('2') >= 0 || name.indexOf("RIGHT") >= 0)) {
					Config.rightSoftKey = codes[i];
				}
			}
		}
		String platform = System.getProperty("microedition.platform");
		platform = platform != null ? platform.toUpperCase() : "";
		if (Config.leftSoftKey == 0 || Config.rightSoftKey == 0) {
			if (platform.indexOf("MOTOROLA") >= 0) {
				Config.leftSoftKey = -21;
				Config.rightSoftKey = -22;
			} else if (platform.indexOf("SIEMENS") >= 0) {
				Config.leftSoftKey = -1;
				Config.rightSoftKey = -4;
			} else {
				Config.leftSoftKey = -6;
				Config.rightSoftKey = -7;
			}
		}
	}
}
