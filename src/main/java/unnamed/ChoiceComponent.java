package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * Radio group (page kind 16): a label over a column of options, one of them chosen. UP/DOWN move
 * the mark inside the group before the page moves on; FIRE, key 5 or a tap choose. The form gets
 * the chosen option's text.
 * Stream: 63 int id; 66 UTF label; 70 UTF options, one a line; 54 int chosen index; others
 * skipped.
 */
public final class ChoiceComponent extends Component {
	private String[] options = new String[0];
	private int chosen = -1;
	private int cursor = 0;

	public ChoiceComponent(Container parent) {
		this.parent = parent;
	}

	protected boolean readField(byte tag, DataInputStream in) throws IOException {
		switch (tag) {
			case 66: text = in.readUTF(); break;
			case 54: chosen = in.readInt(); break;
			case 70: options = GraphicsHelper.split(in.readUTF(), "\n"); break;
			default: return super.readField(tag, in);
		}
		return true;
	}

	protected void loaded() {
		choose(chosen);
	}

	private void choose(int i) {
		if (i >= 0 && i < options.length) {
			chosen = cursor = i;
			value = options[i];
		}
	}

	public boolean isSelectable() {
		return enabled && options.length > 0;
	}

	private int rowHeight() {
		return MainCanvas.fontHeight() + 2;
	}

	private int top() {
		return y + (text != null ? rowHeight() : 0);
	}

	public void layout(int startX, int startY, Vector rowItems, int rightX) {
		fillRow(startX, startY, rightX, rowHeight() * (options.length + (text != null ? 1 : 0)) + 2);
	}

	protected void paint(Graphics g, boolean focused) {
		int rh = rowHeight();
		if (text != null) {
			MainCanvas.drawClippedText(g, x + 2, y + 1, width - 4, text, false, Palette.getColor(38));
		}
		int ry = top();
		int d = rh - 6;
		for (int i = 0; i < options.length; i++, ry += rh) {
			if (focused && i == cursor) {
				g.setColor(Palette.getColor(52));
				g.fillRect(x, ry, width, rh);
			}
			g.setColor(Palette.getColor(focused ? 40 : 37));
			g.drawArc(x + 3, ry + 3, d, d, 0, 360);
			if (i == chosen) {
				g.setColor(Palette.getColor(38));
				g.fillArc(x + 5, ry + 5, d - 3, d - 3, 0, 360);
			}
			MainCanvas.drawClippedText(g, x + d + 8, ry + 1, width - d - 10, options[i], false, Palette.getColor(38));
		}
	}

	/** UP moves the mark up inside the group; true keeps the key here. */
	public boolean isAtTop() {
		if (cursor > 0) {
			cursor--;
			return true;
		}
		return false;
	}

	public boolean isAtBottom() {
		if (cursor < options.length - 1) {
			cursor++;
			return true;
		}
		return false;
	}

	public boolean handleInput(InputEvent e) {
		if (e.type == 3 && (e.y == Canvas.FIRE || e.x == Canvas.KEY_NUM5)) {
			choose(cursor);
			return true;
		}
		if (e.type == 9 && hitTest(e.x, e.y) && e.y >= top()) {
			choose((e.y - top()) / rowHeight());
			return true;
		}
		return false;
	}
}
