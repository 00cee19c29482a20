package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The smileys drawn in text. Each registered code gets an index; replaceCodes turns a code in a
 * text into '\0' followed by the char with that index, which MainCanvas draws as the smiley's
 * current frame.
 */
public final class Smiles {
	private static final Vector codes = new Vector();
	private static final Vector sprites = new Vector();

	/**
	 * Adds a set of smileys cut from one image (packet 670). codes: the smileys' texts, separated
	 * by tabs. frames: for each smiley one line ("\n" between smileys) of its frames' "x,y" places
	 * in the image, tab-separated. size: the side of a smiley's square in pixels; delay: the time
	 * a frame shows, in ms. A code already known gets the new smiley.
	 */
	public static synchronized void register(String image, String codeList, String frames, long size, long delay) {
		String[] names = GraphicsHelper.split(codeList, "\t");
		String[] lines = GraphicsHelper.split(frames, "\n");
		for (int i = 0; i < names.length; i++) {
			String offsets = lines[i].trim();
			int count = GraphicsHelper.split(offsets, "\t").length;
			StringBuffer order = new StringBuffer();
			StringBuffer delays = new StringBuffer();
			for (int j = 0; j < count; j++) {
				if (j > 0) {
					order.append('\t');
					delays.append('\t');
				}
				order.append(j);
				delays.append(delay);
			}
			AnimatedSprite sprite = new AnimatedSprite(image, size + "\t" + size, offsets, order.toString(), delays.toString());
			int index = codes.indexOf(names[i]);
			if (index >= 0) {
				sprites.setElementAt(sprite, index);
			} else {
				codes.addElement(names[i]);
				sprites.addElement(sprite);
			}
		}
	}

	public static int count() {
		return sprites.size();
	}

	public static int widthAt(int index) {
		return index < sprites.size() ? ((AnimatedSprite) sprites.elementAt(index)).getWidth() : 0;
	}

	public static int heightAt(int index) {
		return index < sprites.size() ? ((AnimatedSprite) sprites.elementAt(index)).getHeight() : 0;
	}

	public static void draw(Graphics g, int index, int x, int y) {
		if (index < sprites.size()) {
			((AnimatedSprite) sprites.elementAt(index)).drawFrame(g, x, y);
		}
	}

	/** Moves every smiley on by delta ms; true when some frame changed. */
	public static synchronized boolean updateAll(int delta) {
		boolean changed = false;
		for (int i = 0; i < sprites.size(); i++) {
			changed |= ((AnimatedSprite) sprites.elementAt(i)).updateTimers(delta);
		}
		return changed;
	}

	/** Replaces each smiley code in the text, longest code first at each place, by its marker. */
	public static synchronized String replaceCodes(String text) {
		if (text == null || codes.isEmpty()) {
			return text;
		}
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < text.length()) {
			int found = -1;
			int length = 0;
			for (int k = 0; k < codes.size(); k++) {
				String code = (String) codes.elementAt(k);
				if (code.length() > length && text.startsWith(code, i)) {
					found = k;
					length = code.length();
				}
			}
			if (found >= 0) {
				sb.append('\0').append((char) found);
				i += length;
			} else {
				sb.append(text.charAt(i++));
			}
		}
		return sb.toString();
	}
}
