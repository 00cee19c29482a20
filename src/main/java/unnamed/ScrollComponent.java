package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text box of fixed height (page kind 17) whose text scrolls inside it: UP/DOWN scroll it a line
 * at a time before the page moves on, a drag scrolls it by the distance moved; a bar on the right
 * shows the position.
 * Stream: 63 int id; 50 int height; 66 UTF text; 52 int text colour; others skipped.
 */
public final class ScrollComponent extends Component {
	private final ImageComponent content = new ImageComponent("");
	private int boxHeight = 60;
	private int scroll = 0;
	private int lastY;

	public ScrollComponent(Container parent) {
		this.parent = parent;
	}

	protected boolean readField(byte tag, DataInputStream in) throws IOException {
		switch (tag) {
			case 50: boxHeight = in.readInt(); break;
			case 66: content.text = in.readUTF(); break;
			case 52: content.color = in.readInt(); break;
			default: return super.readField(tag, in);
		}
		return true;
	}

	protected void loaded() {
		text = content.text;
	}

	public boolean isSelectable() {
		return true;
	}

	public void layout(int startX, int startY, Vector rowItems, int rightX) {
		fillRow(startX, startY, rightX, boxHeight);
		content.layout(x + 2, y + 2, null, rightX - 6);
		scroll = 0;
	}

	public void shiftY(int delta) {
		super.shiftY(delta);
		content.shiftY(delta);
	}

	private int maxScroll() {
		int m = content.getHeight() - (height - 4);
		return m > 0 ? m : 0;
	}

	protected void paint(Graphics g, boolean focused) {
		drawFrame(g, focused);
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x + 1, y + 1, width - 2, height - 2);
		g.translate(0, -scroll);
		content.paint(g);
		g.translate(0, scroll);
		g.setClip(cx, cy, cw, ch);
		int m = maxScroll();
		if (m > 0) {
			int bh = (height - 4) * (height - 4) / content.getHeight();
			g.setColor(Palette.getColor(focused ? 40 : 37));
			g.fillRect(x + width - 4, y + 2 + (height - 4 - bh) * scroll / m, 2, bh);
		}
	}

	/** UP scrolls the text back a line while it can; true keeps the key here. */
	public boolean isAtTop() {
		if (scroll > 0) {
			scroll = Math.max(0, scroll - content.getLastLineHeight());
			return true;
		}
		return false;
	}

	public boolean isAtBottom() {
		if (scroll < maxScroll()) {
			scroll = Math.min(maxScroll(), scroll + content.getLastLineHeight());
			return true;
		}
		return false;
	}

	public boolean handleInput(InputEvent e) {
		if (e.type == 7 && hitTest(e.x, e.y)) {
			lastY = e.y;
			return true;
		}
		if (e.type == 8 && hitTest(e.x, e.y)) {
			scroll = Math.max(0, Math.min(maxScroll(), scroll + lastY - e.y));
			lastY = e.y;
			return true;
		}
		return false;
	}
}
