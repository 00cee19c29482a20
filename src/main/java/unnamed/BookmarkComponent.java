package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * Full-screen overlay (page kind 21, held in MainCanvas.gameScreen, drawn and given the input
 * while MainCanvas.gameRunning is set): a title bar and a text. FIRE, key 5 or a tap run its
 * command bytes and close it; any other key closes it. A page does not hold it: activate shows it.
 * Stream: 63 int id; 77 UTF title; 66 UTF text; 84 bytes data; others skipped.
 */
public final class BookmarkComponent extends Component {
	private final ImageComponent content = new ImageComponent("");

	public BookmarkComponent(Container parent) {
		this.parent = parent;
	}

	protected boolean readField(byte tag, DataInputStream in) throws IOException {
		switch (tag) {
			case 77: title = in.readUTF(); break;
			case 66: content.text = in.readUTF(); break;
			case 84: data = readBytes(in); break;
			default: return super.readField(tag, in);
		}
		return true;
	}

	protected void loaded() {
		text = content.text;
	}

	/** Lays the overlay out over the whole screen and shows it. */
	public void activate() {
		x = 4;
		y = 4;
		width = BaseScreen.screenWidth - 8;
		height = BaseScreen.screenHeight - 8;
		content.layout(x + 4, y + MainCanvas.fontHeight() + 8, null, x + width - 4);
		MainCanvas.gameRunning = true;
	}

	public boolean isSelectable() {
		return true;
	}

	public void paint(Graphics g) {
		g.setColor(Palette.getColor(50));
		g.fillRect(x, y, width, height);
		int th = MainCanvas.fontHeight() + 4;
		MainCanvas.drawGradient(g, x, y, width, th, 1, th, Palette.getColor(24), Palette.getColor(27));
		if (title != null) {
			MainCanvas.drawClippedText(g, x + 4, y + 2, width - 8, title, true, Palette.getColor(38));
		}
		g.setColor(Palette.getColor(37));
		g.drawRect(x, y, width - 1, height - 1);
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x + 1, y + th, width - 2, height - th - 1);
		content.paint(g);
		g.setClip(cx, cy, cw, ch);
	}

	public boolean handleInput(InputEvent e) {
		if (e.type != 3 && e.type != 9) return false;
		MainCanvas.gameRunning = false;
		if ((e.type == 9 || e.y == Canvas.FIRE || e.x == Canvas.KEY_NUM5) && data != null) {
			NetworkReader.onPacket(data);
		}
		return true;
	}
}
