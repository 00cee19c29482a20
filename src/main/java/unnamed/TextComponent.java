package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.MainCanvas;

/**
 * Two-line row (page kind 1; PimMenu's contact rows): a bold first line, a second line under it,
 * an optional icon on the left, and command bytes sent when it is activated.
 * Stream: 63 int id; 66 UTF text; 67 UTF second line; 68 UTF icon URL; 84 bytes data; others
 * skipped.
 */
public final class TextComponent extends Component {
	private String note;

	public TextComponent(Container parent) {
		this.parent = parent;
	}

	public TextComponent(String text, String note, String imageUrl, byte[] data) {
		this.text = text;
		this.note = note;
		this.imageUrl = imageUrl;
		this.data = data;
		if (imageUrl != null) image = requestImage(0, 0);
		this.width = BaseScreen.screenWidth - 10;
		this.height = measureHeight();
	}

	protected boolean readField(byte tag, DataInputStream in) throws IOException {
		switch (tag) {
			case 66: text = in.readUTF(); break;
			case 67: note = in.readUTF(); break;
			case 68: imageUrl = in.readUTF(); break;
			case 84: data = readBytes(in); break;
			default: return super.readField(tag, in);
		}
		return true;
	}

	protected void loaded() {
		if (imageUrl != null) image = requestImage(0, 0);
	}

	private int measureHeight() {
		int h = MainCanvas.fontHeight() * (note != null ? 2 : 1) + 4;
		return image != null && image.getHeight() + 4 > h ? image.getHeight() + 4 : h;
	}

	public boolean isSelectable() {
		return data != null;
	}

	public void layout(int startX, int startY, Vector rowItems, int rightX) {
		fillRow(startX, startY, rightX, measureHeight());
	}

	protected void paint(Graphics g, boolean focused) {
		if (focused) {
			g.setColor(Palette.getColor(52));
			g.fillRect(x, y, width, height);
		}
		int tx = x + 2;
		Image icon = image;
		if (icon != null) {
			g.drawImage(icon, tx, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
			tx += icon.getWidth() + 4;
		}
		if (text != null) {
			MainCanvas.drawClippedText(g, tx, y + 2, x + width - tx, text, true, Palette.getColor(38));
		}
		if (note != null) {
			MainCanvas.drawClippedText(g, tx, y + 2 + MainCanvas.fontHeight(), x + width - tx, note, false, Palette.getColor(37));
		}
	}
}
