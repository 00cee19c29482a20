package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * Abstract base of every page item: position and size, id, parent container, the tagged stream
 * it loads from, the command bytes it sends when activated, and the paint, focus, input and
 * layout hooks Page and Block call. Every hook has a plain default; the kinds override what
 * they need.
 */
public abstract class Component implements Selectable, Drawable {
	public int x;
	public int y;
	public int width;
	public int height;
	public int id;
	public Container parent;

	public String text;
	public String name;
	public String title;
	/** Text shown in place of an empty value (fields) or as a tip over the focused item. */
	public String hint;
	/** The value a form item submits. */
	public String value;

	/** Command bytes sent through NetworkReader.onPacket on activation. */
	public byte[] data;

	public Image image;
	/** Name or URL the image was asked for. */
	public String imageUrl;
	/** Stores the raw image bytes in the image cache once they arrive. */
	public boolean cacheable;
	/** Key the pending image request was made under (hash of url, or of url?WxH when sized). */
	protected int imageKey;

	public boolean visible = true;
	public boolean enabled = true;
	public boolean selectable;

	/** 1 shrinks the width to the content, 2 fills the row (Block). */
	public byte layoutMode;
	/** false starts a new row before the item. */
	public boolean breakBefore;
	/** Gets a share of the free page height. */
	public boolean expandable;

	// ---------------------------------------------------------------- stream

	/** Reads tagged fields up to tag 0: readField takes those the kind knows, the rest are skipped; then loaded. */
	public void load(DataInputStream in) {
		try {
			byte tag;
			while ((tag = in.readByte()) != 0) {
				if (!readField(tag, in)) skipField(tag, in);
			}
			loaded();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reads the value of a tag the kind knows (63 is the id for all); false for any other tag. */
	protected boolean readField(byte tag, DataInputStream in) throws IOException {
		if (tag != 63) return false;
		id = in.readInt();
		return true;
	}

	/** Runs once all fields are read. */
	protected void loaded() {
	}

	/**
	 * Consumes the value of a tag the caller does not know. The value type follows the tag range:
	 * below 32 a byte, below 64 an int, below 83 a UTF string, else an int length and bytes.
	 */
	public static void skipField(byte tag, DataInputStream in) throws IOException {
		if (tag > 0 && tag < 32) {
			in.readByte();
		} else if (tag > 0 && tag < 64) {
			in.readInt();
		} else if (tag > 0 && tag < 83) {
			in.readUTF();
		} else {
			readBytes(in);
		}
	}

	/** int length, then the bytes. */
	public static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	public static String readString(DataInputStream in) throws IOException {
		return in.readUTF();
	}

	/** Inline image: int length and the encoded image bytes. */
	public Image loadImage(DataInputStream in) throws IOException {
		byte[] b = readBytes(in);
		return b.length > 0 ? Image.createImage(b, 0, b.length) : null;
	}

	/** Frame drawn around an image; only its presence matters. */
	public Object loadOverlay(DataInputStream in) throws IOException {
		return readBytes(in);
	}

	/** Form value: the item's id and its text, for items that hold a value. */
	public void save(DataOutputStream out) throws IOException {
		if (value != null) {
			out.writeInt(id);
			out.writeUTF(getText());
		}
	}

	/** Appends the item's text to a packet (NetworkReader local 98). */
	public void writeTo(DataOutputStream out) throws IOException {
		String s = getText();
		out.writeUTF(s == null ? "" : s);
	}

	public String getText() {
		return value != null ? value : text;
	}

	/** Right soft-key label while the item is focused; null keeps the page's own. */
	public String getSelectedText() {
		return null;
	}

	// ---------------------------------------------------------------- layout

	public void measure() {
	}

	public void layout(int startX, int startY, Vector rowItems, int rightX) {
		x = startX;
		y = startY;
	}

	public int getX() { return x; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	public int getTop() { return y; }

	public int getRight() { return x + getWidth(); }

	/** Vertical extent of the item in its row. */
	public int getPadding() { return getHeight(); }

	public int getNextX() { return x + getWidth(); }

	public void shiftY(int delta) {
		y += delta;
	}

	/** The first argument is not used; the height grows by extra. */
	public void adjustHeight(int unused, int extra) {
		height += extra;
	}

	public boolean hitTest(int px, int py) {
		return px >= x && px < x + getWidth() && py >= y && py < y + getHeight();
	}

	/** Takes the rest of the row from startX, h high. */
	protected void fillRow(int startX, int startY, int rightX, int h) {
		x = startX;
		y = startY;
		width = rightX - startX;
		height = h;
	}

	// ---------------------------------------------------------------- paint

	public void paint(Graphics g) {
		paint(g, false);
	}

	public void paintFocused(Graphics g) {
		paint(g, true);
	}

	/** Kinds whose focused look differs paint here; a kind that overrides only paint(g) looks the same focused. */
	protected void paint(Graphics g, boolean focused) {
		if (focused) paint(g);
	}

	/** The item's frame, in the focus colour when focused. */
	protected void drawFrame(Graphics g, boolean focused) {
		g.setColor(Palette.getColor(focused ? 40 : 37));
		g.drawRect(x, y, width - 1, height - 1);
	}

	public void paintOverlay(Graphics g) {
	}

	/** Tip over the focused item: its hint, in the tooltip box. */
	public void paintHint(Graphics g) {
		if (hint != null && hint.length() > 0) {
			MainCanvas.drawTooltip(g, x + getWidth(), y + getHeight(), hint);
		}
	}

	// ---------------------------------------------------------------- focus and input

	public boolean isSelectable() {
		return selectable;
	}

	public boolean handleInput(InputEvent e) {
		if (isClick(e)) {
			if (data != null) {
				activate();
				return true;
			}
		}
		return false;
	}

	/** A click of FIRE or key 5, or a touch released on the item. */
	protected boolean isClick(InputEvent e) {
		return e.type == 3 && (e.y == Canvas.FIRE || e.x == Canvas.KEY_NUM5) || e.type == 9 && hitTest(e.x, e.y);
	}

	/** Sends the command bytes; a server-bound one (route 0) first keeps the page in the history. */
	public void activate() {
		if (data == null || data.length == 0) return;
		if (data[0] == 0) {
			MainCanvas.emptyScene.pushToBackStack();
		}
		NetworkReader.onPacket(data);
	}

	public void setPosition(int px, int py) {
	}

	public void dragBy(int px, int py) {
	}

	public void applyScroll(int px, int py) {
	}

	/** True: the item keeps the key (it moves inside itself). */
	public boolean isAtTop() { return false; }

	public boolean isAtBottom() { return false; }

	public boolean atLeftBound() { return false; }

	public boolean atRightBound() { return false; }

	public boolean updateTimers(long now) {
		return false;
	}

	public boolean onCommand(int cmdId, String cmdData) {
		return false;
	}

	public boolean replaceChild(Component c) {
		return false;
	}

	// ---------------------------------------------------------------- images

	/** Asks the image cache for imageUrl, sized when w and h are given. */
	protected Image requestImage(int w, int h) {
		imageKey = (w <= 0 && h <= 0 ? imageUrl : imageUrl + "?" + w + "x" + h).hashCode();
		return Belrivex.imageCache.getImage(imageUrl, this, w, h);
	}

	public boolean matchesHash(int key) {
		return imageUrl != null && key == imageKey;
	}

	public void onImageLoaded(int key, Image img, byte[] bytes) {
		if (matchesHash(key)) {
			image = img;
			if (cacheable && bytes != null) {
				ImageCache.storeData(key, bytes);
			}
		}
	}
}
