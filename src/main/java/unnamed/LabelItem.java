/*
 * Lays out and paints a list row whose text lives in an inner ImageComponent placed right of an
 * icon. The row is built from a string and action bytes or from a stream via load. load rebuilds
 * the text component, may request an icon, and recomputes textX from the icon width. layout sizes
 * the row around the inner text and centres it vertically; shiftY moves both together. paint and
 * paintFocused differ only in border colour and drawCount. onCommand stores a caption for a
 * matching id, which paintHint draws as a tooltip.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * A list row: gradient background, border, left icon, wrapped text in a ImageComponent, and an
 * optional tooltip caption.
 */
public final class LabelItem extends Component {
	private ImageComponent innerList;
	/**
	 * Horizontal start of the text relative to x: padding, plus icon width, plus a gap.
	 */
	private int textX;
	private int padding;
	private String caption;
	private int drawCount;
	private boolean selected;
	private boolean clickable;

	public LabelItem(String text, byte[] dat) {
		this(text, (String) null, dat);
	}

	private LabelItem(String text, String string, byte dat[]) {
		this.caption = null;
		this.drawCount = 0;
		this.selected = false;
		this.text = text;
		if (this.text != null)
			this.innerList = new ImageComponent(this.parent, this.text);
		this.imageUrl = null;
		this.image = MainCanvas.urlImage;
		this.data = dat;
		// a row built with action bytes (the login page's buttons) fires them, so keys must reach it
		this.clickable = dat != null;
		this.padding = 4;
		// This constructor adds an 8-pixel gap after the icon, while load and the Container
		// constructor use 4, so a 16-pixel icon gives 28 here and 24 after load.
		this.textX = this.padding + (this.image != null ? this.image.getWidth() : 0) + 8;
		short code;
		if (MainCanvas.fontHeight() >= MainCanvas.fontHeight()) {
			int h = MainCanvas.fontHeight();
		} else {
			int h = MainCanvas.fontHeight();
		}
		if (dat != null && dat.length > 2
				&& (code = (short) ((dat[1] << 8) + dat[2])) > 10000
				&& code < 10100)
			this.selected = false;
	}

	public LabelItem(Container owner) {
		this.caption = null;
		this.drawCount = 0;
		this.selected = false;
		this.parent = owner;
		this.padding = 4;
		this.textX = this.padding + (this.image != null ? this.image.getWidth() : 0) + 4;
		if (MainCanvas.fontHeight() >= MainCanvas.fontHeight()) {
			int h = MainCanvas.fontHeight();
		} else {
			int h = MainCanvas.fontHeight();
		}
	}

	public final int getWidth() {
		// Reports one pixel more than the laid-out width.
		return this.width + 1;
	}

	public final int getHeight() {
		return this.height;
	}

	public final boolean isSelectable() {
		return this.clickable;
	}

	public final void load(DataInputStream dataInputStream) {
		try {
			byte fieldType;
			while ((fieldType = dataInputStream.readByte()) != 0)
				switch (fieldType) {
				case 21: {
					byte b = dataInputStream.readByte();
					this.clickable = b > 0;
					break;
				}
				case 77: {
					this.name = dataInputStream.readUTF();
					break;
				}
				case 67: {
					this.text = dataInputStream.readUTF();
					// Each text field replaces the inner component with a new one built from the
					// latest text.
					this.innerList = new ImageComponent(this.parent, this.text);
					break;
				}
				case 63: {
					this.id = dataInputStream.readInt();
					break;
				}
				case 66: {
					this.imageUrl = dataInputStream.readUTF();
					// The icon is requested as soon as its URL is read, with zero requested size.
					this.image = requestImage(0, 0);
					break;
				}
				case 84: {
					this.data = Component.readBytes(dataInputStream);
					break;
				}
				case 30: {
					byte b = dataInputStream.readByte();
					this.selected = b > 0;
					break;
				}
				case 28: {
					this.enabled = dataInputStream.readByte() > 0;
					break;
				}
				case 17: {
					byte b = dataInputStream.readByte();
					this.visible = (b & 0x1) != 0x0;
					break;
				}
				default: {
					Component.skipField(fieldType, dataInputStream);
					break;
				}
				}
			// Without a URL, or when selected, the default urlImage icon is used.
			if (this.imageUrl == null)
				this.image = MainCanvas.urlImage;
			if (this.selected)
				this.image = MainCanvas.urlImage;
			this.padding = 4;
			// Recomputed because the icon, and so its width, may have changed during load.
			this.textX = this.padding + (this.image != null ? this.image.getWidth() : 0) + 4;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void layout(int offsetX, int offsetY, Vector vector, int right) {
		this.width = right - offsetX;
		// Base height is one and a quarter font heights: font 16 gives 20.
		this.height = MainCanvas.fontHeight() + MainCanvas.fontHeight() / 4;
		this.x = offsetX;
		this.y = offsetY;
		if (this.innerList != null) {
			this.innerList.indent = 0;
			this.innerList.layout(this.x + this.textX, offsetY, (Vector) null, right);
			// Taller text makes the row text height plus half a font: 40 and font 16 give 48.
			if (this.innerList.getHeight() > this.height)
				this.height = this.innerList.getHeight() + (MainCanvas.fontHeight() >> 1);
			// Centres the text vertically: (48 - 40) >> 1 = 4, or (20 - 16) >> 1 = 2 when the text
			// fits the base height.
			int shift = this.height - this.innerList.getHeight() >> 1;
			this.innerList.shiftY(shift);
		}
	}

	public final void shiftY(int y) {
		this.y += y;
		if (this.innerList != null)
			this.innerList.shiftY(y);
	}

	private static void drawBackground(Graphics g, int x, int y, int width, int h, boolean b) {
		// The gradient always uses palette colours 24 and 27; the boolean argument is not used.
		MainCanvas.drawGradient(g, x, y, width - 1, h, 1, h, Palette.getColor(24), Palette.getColor(27));
	}

	private void drawBorder(Graphics g, int x, int y, int w, int h, boolean b) {
		// Focus colour wins over selected, which wins over the plain border colour.
		if (b)
			g.setColor(Palette.getColor(34));
		else if (this.selected)
			g.setColor(Palette.getColor(28));
		else
			g.setColor(Palette.getColor(84));
		g.drawRect(x, y, w - 1, h - 1);
	}

	public final void paint(Graphics g) {
		this.drawCount = 0;
		drawBackground(g, this.x, this.y, this.width, this.height, false);
		this.drawBorder(g, this.x, this.y, this.width, this.height, false);
		// The icon is drawn only if strictly shorter than the row.
		if (this.image != null && this.image.getHeight() < this.height)
			g.drawImage(this.image, this.x + this.padding, this.y + this.height / 2, Graphics.VCENTER | Graphics.LEFT);
		GraphicsHelper.saveClip(g);
		// Clipping one pixel short keeps the text off the right border line.
		g.clipRect(this.x, this.y, this.width - 1, this.height);
		if (this.innerList != null)
			this.innerList.paint(g);
		GraphicsHelper.restoreClip(g);
	}

	public final void paintFocused(Graphics g) {
		// Counts focused paints since the last plain paint, which resets it to 0.
		++this.drawCount;
		drawBackground(g, this.x, this.y, this.width, this.height, false);
		this.drawBorder(g, this.x, this.y, this.width, this.height, true);
		if (this.image != null && this.image.getHeight() < this.height)
			g.drawImage(this.image, this.x + this.padding, this.y + this.height / 2, Graphics.VCENTER | Graphics.LEFT);
		GraphicsHelper.saveClip(g);
		g.clipRect(this.x, this.y, this.width - 1, this.height);
		if (this.innerList != null)
			this.innerList.paint(g);
		GraphicsHelper.restoreClip(g);
	}

	public final void paintHint(Graphics g) {
		if (this.caption != null)
			MainCanvas.drawTooltip(g, this.x + this.width + 1, this.y + this.height, this.caption);
	}

	public final boolean onCommand(int id, String caption) {
		if (this.id == id) {
			// The caption stays set until another matching command replaces it; returning true
			// tells the caller the id matched.
			this.caption = caption;
			return true;
		}
		return false;
	}
}
