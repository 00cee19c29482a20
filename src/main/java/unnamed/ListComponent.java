/*
 * Holds one on/off value for a form: it reads its id, label and state from the page stream, draws
 * a square with a tick when on and the label beside it, flips the state on a click, and saves the
 * id with the state's text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * Check box (page kinds 6 and 12): a box and its label; FIRE, key 5 or a tap toggle it. The form
 * gets "1" when checked, "0" when not.
 * Stream: 63 int id; 66 UTF label; 30 byte checked; others skipped.
 */
public final class ListComponent extends Component {
	public boolean checked;

	public ListComponent(Container parent) {
		this.parent = parent;
	}

	/**
	 * Built directly with a label, not from a stream; its height is one text line plus 4 px, the
	 * same row height layout gives.
	 */
	public ListComponent(String label, boolean checked) {
		this.text = label;
		this.checked = checked;
		this.width = BaseScreen.screenWidth - 10;
		this.height = MainCanvas.fontHeight() + 4;
	}

	protected boolean readField(byte tag, DataInputStream in) throws IOException {
		switch (tag) {
			case 66: text = in.readUTF(); break;
			// Any positive byte means checked; zero or a negative byte means unchecked.
			case 30: checked = in.readByte() > 0; break;
			default: return super.readField(tag, in);
		}
		return true;
	}

	/** Block's initial focus reads this: 1 when checked, else -1. */
	public byte getSelectedIndex() {
		return (byte) (checked ? 1 : -1);
	}

	public String getText() {
		return checked ? "1" : "0";
	}

	public void save(DataOutputStream out) throws IOException {
		out.writeInt(id);
		out.writeUTF(getText());
	}

	public boolean isSelectable() {
		return enabled;
	}

	public void layout(int startX, int startY, Vector rowItems, int rightX) {
		fillRow(startX, startY, rightX, MainCanvas.fontHeight() + 4);
	}

	protected void paint(Graphics g, boolean focused) {
		if (focused) {
			g.setColor(Palette.getColor(52));
			g.fillRect(x, y, width, height);
		}
		// The box side is the row height less 6, so with a 20 px row the box is 14 px square at
		// (x+2, y+3), leaving 3 px above and below.
		int s = height - 6;
		g.setColor(Palette.getColor(50));
		g.fillRect(x + 2, y + 3, s, s);
		g.setColor(Palette.getColor(focused ? 40 : 37));
		g.drawRect(x + 2, y + 3, s, s);
		if (checked) {
			g.setColor(Palette.getColor(38));
			// With s = 14 the tick runs from (x+4, y+10) down to (x+9, y+15), then up to (x+14,
			// y+5).
			g.drawLine(x + 4, y + 3 + s / 2, x + 2 + s / 2, y + 1 + s);
			g.drawLine(x + 2 + s / 2, y + 1 + s, x + s, y + 5);
		}
		if (text != null) {
			// The label starts 6 px right of the box and is clipped to the width left over.
			MainCanvas.drawClippedText(g, x + s + 8, y + 2, width - s - 10, text, false, Palette.getColor(38));
		}
	}

	public boolean handleInput(InputEvent e) {
		if (isClick(e)) {
			checked = !checked;
			// Returning true tells the caller the event was used.
			return true;
		}
		return false;
	}
}
