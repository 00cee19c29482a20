package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import ru.belrivex.mobile.MainCanvas;

/**
 * Text field (page kind 4, and the base of SearchField): shows its value, masked for PASSWORD,
 * or its hint when empty; FIRE, key 5 or a tap opens an InputBox to edit it. Its value is what
 * getText gives and what the form submits. constraints are MIDP TextField constraints
 * (0 ANY, 2 NUMERIC, 3 PHONENUMBER, 65536 PASSWORD).
 * Stream: 63 int id; 67 UTF value; 69 UTF hint; 17 byte align; 54 int constraints;
 * 55 int maxLength; 84 bytes data (action template); others skipped.
 */
public class ButtonComponent extends Component {
	public int constraints;
	public int maxLength = 255;
	public byte align;
	/** y of the text inside the field. */
	public int textOffsetY;
	public int color;

	public ButtonComponent(Container parent) {
		this.parent = parent;
		this.color = Palette.getColor(38);
	}

	public ButtonComponent(String label, String value, int constraints) {
		this(value, label, Palette.getColor(38), (short) 255, constraints);
	}

	// ItemListScreen passes the field's current text first.
	public ButtonComponent(String value, String hint, int color, short maxLength, int constraints) {
		this.value = value;
		this.hint = hint;
		this.color = color;
		this.maxLength = maxLength;
		this.constraints = constraints;
		this.width = BaseScreen.screenWidth - 10;
		this.height = MainCanvas.fontHeight() + 6;
		this.textOffsetY = 3;
	}

	protected boolean readField(byte tag, DataInputStream in) throws IOException {
		switch (tag) {
			case 67: value = in.readUTF(); break;
			case 69: hint = in.readUTF(); break;
			case 17: align = in.readByte(); break;
			case 54: constraints = in.readInt(); break;
			case 55: maxLength = in.readInt(); break;
			case 84: data = readBytes(in); break;
			default: return super.readField(tag, in);
		}
		return true;
	}

	public String getText() {
		return value;
	}

	public boolean isSelectable() {
		return enabled;
	}

	/** The field takes the rest of the row, one text line high. */
	public void layout(int startX, int startY, Vector rowItems, int rightX) {
		fillRow(startX, startY, rightX, MainCanvas.fontHeight() + 6);
		textOffsetY = 3;
	}

	protected void paint(Graphics g, boolean focused) {
		paintBackground(g);
		paintField(g, focused);
	}

	public void paintBackground(Graphics g) {
		drawBody(g, x, y, width, height, false);
	}

	/** The field's body: background fill, focus colour when focused. */
	public void drawBody(Graphics g, int bx, int by, int bw, int bh, boolean focused) {
		g.setColor(Palette.getColor(focused ? 52 : 50));
		g.fillRect(bx, by, bw, bh);
	}

	/** The text (or hint) and the frame. */
	void paintField(Graphics g, boolean focused) {
		String s = value;
		if (s != null && s.length() > 0 && (constraints & TextField.PASSWORD) != 0) {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < value.length(); i++) b.append('*');
			s = b.toString();
		}
		int tw = width - 6;
		if (s != null && s.length() > 0) {
			int tx = align != 0 ? x + width - 3 - Math.min(tw, MainCanvas.textWidth(s, MainCanvas.getFont(false))) : x + 3;
			MainCanvas.drawClippedText(g, tx, y + textOffsetY, tw, s, false, color);
		} else if (hint != null) {
			MainCanvas.drawClippedText(g, x + 3, y + textOffsetY, tw, hint, false, Palette.getColor(37));
		}
		drawFrame(g, focused);
	}

	public boolean handleInput(InputEvent e) {
		if (isClick(e)) {
			openSearch();
			return true;
		}
		return false;
	}

	public void activate() {
		openSearch();
	}

	/** Opens the editor on the field's text. */
	public void openSearch() {
		new InputBox(this);
	}

	/** The edited text comes back here from the InputBox. */
	public void sendText(String text) {
		this.value = text;
	}
}
