package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Framed note (page kind 13): text inside a filled box with a border, the width of the row; not
 * focusable.
 * Stream: 63 int id; 66 UTF text; 52 int border colour; 53 int fill colour (negative: none);
 * 54 int text colour; others skipped.
 */
public final class FrameComponent extends Component {
	private final ImageComponent content = new ImageComponent("");
	private int borderColor = Palette.getColor(37);
	private int fillColor = -1;

	public FrameComponent(Container parent) {
		this.parent = parent;
	}

	protected boolean readField(byte tag, DataInputStream in) throws IOException {
		switch (tag) {
			case 66: content.text = in.readUTF(); break;
			case 52: borderColor = in.readInt(); break;
			case 53: fillColor = in.readInt(); break;
			case 54: content.color = in.readInt(); break;
			default: return super.readField(tag, in);
		}
		return true;
	}

	protected void loaded() {
		text = content.text;
	}

	public void layout(int startX, int startY, Vector rowItems, int rightX) {
		content.parent = parent;
		content.layout(startX + 4, startY + 4, null, rightX - 4);
		fillRow(startX, startY, rightX, content.getHeight() + 8);
	}

	public void shiftY(int delta) {
		super.shiftY(delta);
		content.shiftY(delta);
	}

	public void paint(Graphics g) {
		if (fillColor >= 0) {
			g.setColor(fillColor);
			g.fillRect(x, y, width, height);
		}
		g.setColor(borderColor);
		g.drawRect(x, y, width - 1, height - 1);
		content.paint(g);
	}
}
