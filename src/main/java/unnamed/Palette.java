package unnamed;

/**
 * The colour table. schemes.txt (in the jar, or the one the 401 bundle brought, kept in
 * Options 29) holds one colour a line as RRGGBB hex digits; a colour's index is its line
 * number, counted from 0.
 */
public final class Palette {
	private static int[] colors = new int[100];
	/** the table read by load, put in use by apply */
	private static int[] loaded;

	static {
		try {
			byte[] data = Navigator.getBytes("Options", 29);
			if (data == null) {
				data = GraphicsHelper.readResource("/schemes.txt");
			}
			parse(data);
			apply();
		} catch (Exception e) {
			Log.write("schemes.txt: " + e.toString());
		}
	}

	/** An index with no colour gives black. */
	public static int getColor(int index) {
		int[] c = colors;
		return index >= 0 && index < c.length ? c[index] : 0;
	}

	/** Reads a schemes.txt, kept in Options 29 for later starts; apply puts it in use. */
	public static void load(byte[] data) {
		parse(data);
		Navigator.put("Options", 29, data);
	}

	private static void parse(byte[] data) {
		String text = new String(data);
		int[] c = new int[100];
		int count = 0;
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			if (count == c.length) {
				int[] grown = new int[count * 2];
				System.arraycopy(c, 0, grown, 0, count);
				c = grown;
			}
			c[count++] = line.length() > 0 ? Integer.parseInt(line, 16) : 0;
			start = end + 1;
		}
		loaded = c;
	}

	public static void apply() {
		if (loaded != null) {
			colors = loaded;
			loaded = null;
		}
	}
}
