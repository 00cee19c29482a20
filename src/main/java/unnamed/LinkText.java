/*
 * Draws a link as laid-out text segments with an underline, and reads its settings from a tagged
 * stream. load() fills the fields that draw() uses later. paint() and paintFocused() both go
 * through draw() and differ only in the highlighted flag. Unhighlighted text uses color with an
 * underline; highlighted text fills a box in color and writes over it in selectedColor.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public final class LinkText extends ImageComponent {

	/** text color while the link is highlighted */
	private int selectedColor;

	/** draw a dashed instead of a solid underline */
	private boolean dashed = false;

	private boolean wrap;
	private boolean focusable;
	private boolean disabled;
	private String href;

//CLASS

	public LinkText(Container document) {
		super(document);
		selectedColor = Palette.getColor(57);
		color = Palette.getColor(56);
		font = MainCanvas.getFontByStyle((byte)0);
	}

	public LinkText(String text, byte[] data) {
		this((byte)0, text, (byte)0, null, Palette.getColor(56), Palette.getColor(57), data);
	}

	private LinkText(byte type, String text, byte fontId, String target, int color, int selectedColor, byte[] data) {
		super((byte)0, text, fontId, null, color);
		this.selectedColor = selectedColor;
		this.data = data;
		short code;
		// Bytes 1 and 2 form the code, with data[2] added as a signed byte. A code strictly
		// between 10000 and 10100 replaces the given color with a fixed one, and data of three
		// bytes or fewer keeps the given color.
		if((data != null) && (data.length > 2) && ((code = (short)((data[1] << 8) + data[2])) > 10000) && (code < 10100)) {
			this.color = 8684676;
		}
	}

	public final boolean isSelectable() { return true; }

//STREAM

	public final void load(DataInputStream in) {
		try {
			byte tag;
			// Tags are read until a 0 tag; unknown tags go to skipField. Later tags override
			// earlier ones, so a tag 52 color after tag 30 replaces the disabled color.
			while((tag = in.readByte()) != 0) {
				switch(tag) {
					case 17: {
						// Bit 0 sets wrap and bits 1–2 set align; for bits 5, wrap is true and
						// align is (5 & 6) >> 1 = 2.
						byte bits = in.readByte();
						wrap = (bits & 1) != 0;
						align = (byte)((bits & 6) >> 1);
						continue;
					}
					case 19:
						font = MainCanvas.getFontByStyle(in.readByte());
						continue;
					case 23:
						dashed = in.readByte() > 0;
						continue;
					case 28:
						focusable = in.readByte() > 0;
						continue;
					case 30:
						disabled = in.readByte() > 0;
						if(disabled) {
							color = 10592930;
						}
						continue;
					case 52:
						color = in.readInt();
						continue;
					case 53:
						selectedColor = in.readInt();
						continue;
					case 56:
						// Indent is counted in spaces of the font current at this tag, so a later
						// tag 19 does not rescale it; 2 with a space width of 4 gives 8.
						indent = in.readInt() * font.charWidth(' ');
						continue;
					case 57: {
						// value is read and ignored
						in.readInt();
						font.charWidth(' ');
						continue;
					}
					case 63:
						id = in.readInt();
						continue;
					case 66:
						text = in.readUTF();
						continue;
					case 77:
						href = in.readUTF();
						continue;
					case 86:
						data = readBytes(in);
						continue;
					default:
						skipField(tag, in);
						continue;
				}
			}
			if(text == null) {
				text = "";
			}
			return;
		} catch(Exception e) {
			e.printStackTrace();
			if(text == null) {
				text = "";
			}
			return;
		}
	}

//DRAWING

	public final void paint(Graphics g) {
		draw(g, false);
	}

	public final void paintFocused(Graphics g) {
		draw(g, true);
	}

	private void draw(Graphics g, boolean highlighted) {
		int strokeStyle = g.getStrokeStyle();
		if(segments.size() != 0) {
			for(int n = 0; n < segments.size(); ++n) {
				// segment layout: start, length, x, y and colour info
				int[] line = (int[])segments.elementAt(n);
				int y = line[3];
				if(parent.isRangeVisible(y, y + font.getHeight())) {
					int x = line[2];
					String segment = text.substring(line[0], line[0] + line[1]);
					if(!segment.equals("")) {
						int width = MainCanvas.textWidth(segment, font);
						int lineHeight = font.getHeight() - 1;
						if(highlighted) {
							g.setColor(color);
							g.fillRect(x, y + 1, width, lineHeight);
						}
						// A solid underline is drawn only when not highlighted, while a dashed one
						// is also drawn over the highlight box in selectedColor.
						if(!highlighted || dashed) {
							g.setColor(highlighted? selectedColor: color);
							if(dashed) {
								GraphicsHelper.drawDashedLine(g, x, y + lineHeight, x + width - 1, y + lineHeight, 3);
							} else {
								g.drawLine(x, y + lineHeight, x + width - 1, y + lineHeight);
							}
						}
						MainCanvas.drawRichText(g, x, y, segment, font, highlighted? selectedColor: color);
					}
				}
			}
		}
		// The stroke style saved on entry is restored after all segments are drawn.
		g.setStrokeStyle(strokeStyle);
	}

}//class
