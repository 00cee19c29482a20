package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * Choice field (page kind 5): shows the chosen option between arrows; LEFT/RIGHT, FIRE, key 5 or
 * a tap step through the options. Its value is the chosen option's text.
 * Stream: 63 int id; 66 UTF label; 67 UTF value; 70 UTF options, one a line; 54 int chosen index;
 * others skipped.
 */
public final class TableComponent extends Component {
	private String[] options = new String[0];
	private int selectedIndex = -1;
	/** The chosen index the stream gives, applied once the options are read. */
	private int index = -1;

	public TableComponent(Container parent) {
		this.parent = parent;
	}

	// The third argument is 0 at every caller and is not kept.
	public TableComponent(String label, String value, int mode, String[] options) {
		this.text = label;
		if (options != null) this.options = options;
		setValue(value);
		this.width = BaseScreen.screenWidth - 10;
		this.height = MainCanvas.fontHeight() + 6;
	}

	protected boolean readField(byte tag, DataInputStream in) throws IOException {
		switch (tag) {
			case 66: text = in.readUTF(); break;
			case 67: value = in.readUTF(); break;
			case 54: index = in.readInt(); break;
			case 70: options = GraphicsHelper.split(in.readUTF(), "\n"); break;
			default: return super.readField(tag, in);
		}
		return true;
	}

	protected void loaded() {
		if (index >= 0) setSelectedIndex(index);
		else setValue(value);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int index) {
		if (index >= 0 && index < options.length) {
			selectedIndex = index;
			value = options[index];
		}
	}

	public String getOption(int index) {
		return index >= 0 && index < options.length ? options[index] : null;
	}

	/** Chooses the option equal to v; a value not among the options is kept as it is. */
	public void setValue(String v) {
		value = v;
		for (int i = 0; i < options.length; i++) {
			if (options[i].equals(v)) {
				selectedIndex = i;
				return;
			}
		}
	}

	public String getText() {
		return value;
	}

	public boolean isSelectable() {
		return enabled;
	}

	public void layout(int startX, int startY, Vector rowItems, int rightX) {
		fillRow(startX, startY, rightX, MainCanvas.fontHeight() + 6);
	}

	protected void paint(Graphics g, boolean focused) {
		g.setColor(Palette.getColor(focused ? 52 : 50));
		g.fillRect(x, y, width, height);
		drawFrame(g, focused);
		int aw = MainCanvas.textWidth("<", MainCanvas.getFont(false));
		MainCanvas.drawClippedText(g, x + 3, y + 3, 0, "<", false, Palette.getColor(37));
		MainCanvas.drawClippedText(g, x + width - 3 - aw, y + 3, 0, ">", false, Palette.getColor(37));
		if (value != null) {
			MainCanvas.drawClippedText(g, x + 6 + aw, y + 3, width - 12 - 2 * aw, value, false, Palette.getColor(38));
		}
	}

	public boolean handleInput(InputEvent e) {
		if (options.length == 0) return false;
		if ((e.type == 3 || e.type == 6) && (e.y == Canvas.LEFT || e.y == Canvas.RIGHT)) {
			step(e.y == Canvas.LEFT ? -1 : 1);
			return true;
		}
		if (e.type == 3 && (e.y == Canvas.FIRE || e.x == Canvas.KEY_NUM5)) {
			step(1);
			return true;
		}
		if (e.type == 9 && hitTest(e.x, e.y)) {
			step(e.x < x + width / 2 ? -1 : 1);
			return true;
		}
		return false;
	}

	private void step(int d) {
		setSelectedIndex((selectedIndex + d + options.length) % options.length);
	}
}
