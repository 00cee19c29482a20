package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * Number slider (page kind 11): a label, a bar and the number; LEFT/RIGHT clicks (and held keys'
 * repeats, which Page hands straight to it) or a tap on the bar move the value between min and max
 * by step.
 * The form gets the number.
 * Stream: 63 int id; 66 UTF label; 49 int min; 50 int max; 51 int step; 52 int value; others
 * skipped.
 */
public final class InputComponent extends Component {
	private int min = 0;
	private int max = 100;
	private int step = 1;
	private int number;

	public InputComponent(Container parent) {
		this.parent = parent;
	}

	protected boolean readField(byte tag, DataInputStream in) throws IOException {
		switch (tag) {
			case 66: text = in.readUTF(); break;
			case 49: min = in.readInt(); break;
			case 50: max = in.readInt(); break;
			case 51: step = in.readInt(); break;
			case 52: number = in.readInt(); break;
			default: return super.readField(tag, in);
		}
		return true;
	}

	protected void loaded() {
		setNumber(number);
	}

	private void setNumber(int n) {
		number = n < min ? min : n > max ? max : n;
		value = Integer.toString(number);
	}

	public boolean isSelectable() {
		return enabled;
	}

	public void layout(int startX, int startY, Vector rowItems, int rightX) {
		fillRow(startX, startY, rightX, MainCanvas.fontHeight() * (text != null ? 2 : 1) + 8);
	}

	protected void paint(Graphics g, boolean focused) {
		int by = y + 2;
		if (text != null) {
			MainCanvas.drawClippedText(g, x + 2, by, width - 4, text, false, Palette.getColor(38));
			by += MainCanvas.fontHeight();
		}
		int nw = MainCanvas.textWidth(value, MainCanvas.getFont(false)) + 6;
		int bw = width - nw - 4;
		int bh = MainCanvas.fontHeight() - 2;
		g.setColor(Palette.getColor(50));
		g.fillRect(x + 2, by + 2, bw, bh);
		g.setColor(Palette.getColor(focused ? 52 : 24));
		if (max > min) g.fillRect(x + 2, by + 2, bw * (number - min) / (max - min), bh);
		g.setColor(Palette.getColor(focused ? 40 : 37));
		g.drawRect(x + 2, by + 2, bw, bh);
		MainCanvas.drawClippedText(g, x + width - nw + 2, by, 0, value, false, Palette.getColor(38));
	}

	public boolean handleInput(InputEvent e) {
		if ((e.type == 3 || e.type == 6) && (e.y == Canvas.LEFT || e.y == Canvas.RIGHT)) {
			setNumber(number + (e.y == Canvas.LEFT ? -step : step));
			return true;
		}
		if ((e.type == 7 || e.type == 8) && hitTest(e.x, e.y) && max > min) {
			int bw = width - MainCanvas.textWidth(value, MainCanvas.getFont(false)) - 10;
			int n = min + (e.x - x - 2) * (max - min) / (bw > 0 ? bw : 1);
			setNumber(min + (n - min) / step * step);
			return true;
		}
		return false;
	}
}
