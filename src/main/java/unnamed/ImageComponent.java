package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public class ImageComponent extends Component
{
	public int wrapMode = defaultWrapMode;

	private int spacing = 0;

	private int minX = -1;
	public byte align = 0;

	/**
	 * Each entry is an int[] {text offset, length, x, row y, color info}. Layout rebuilds it, and
	 * paint, hitTest and the last-line getters read it.
	 */
	protected final Vector segments = new Vector();
	protected int indent = 0;

	public static int instances= 0;

	public Font font;
	public int color;
	public boolean bold;
	public String label;

	private static int defaultWrapMode = 1;

	public ImageComponent(Container parent) {
		this.parent = parent;
		// Plain font of the current size until the stream's font tag sets another.
		this.font = MainCanvas.getFontByStyle((byte)0);
	}

	public ImageComponent(String text)
	{
		this(text, false);
	}

	public ImageComponent(Container p, String text) {
		this((byte)0, text, (byte)0, null, 0x656565);
		parent = p;
	}

	public ImageComponent(String text, boolean is_label)
	{
		this(is_label ? (byte)1 : 0, text, (byte)0, null, 0x656565);
	}

	public ImageComponent(byte conditions, String _text, byte font_, String label_, int color_)
	{
		bold = (conditions & 1) != 0;

		text = _text;
		font = MainCanvas.getFontByStyle(font_);
		label = label_;
		color = color_;
	}

	public final int getWidth() { return width; }

	/**
	 * Height runs from y to the bottom of the last laid-out row. It is 0 before layout, because
	 * there are no segments yet.
	 */
	public final int getHeight() { return getLastY() + getLastLineHeight() - y; }

	public final int preferredHeight(int prefHeight, int prefWidth) {
		int h = 0;

	   {
		// After layout the height is rows times the last row height. That is prefHeight rows when
		// there are at least that many segments, otherwise prefWidth rows if that is fewer than
		// the segments, otherwise 0. For example 3 segments of 12 px with prefHeight 5 give 60.
		if (segments.size() > 0) {
					h = 0;
					int h2 = getLastLineHeight();
					if(prefHeight >= segments.size()) {
						h = prefHeight * h2;
					}
					else {
						if(prefWidth < segments.size())  h = prefWidth * h2;
					}
					
					return h;
		}
		h = MainCanvas.textHeight(text, font);
		if (prefHeight > 1) h *= prefHeight;
	   }
		return h;
	}

	public boolean isSelectable()
	{
		return false;
	}

	/**
	 * Layout of the text inside the container
	 * */
	public final void layout(int startX, int startY, Vector tcnodes, int maxx) {
		// Splits text into segments that fit between the start x and maxx, and flows rows past the
		// components in tcnodes. Width and height are set from the rows produced.
		int xpos, ypos, h, endx;
		x = startX + indent;	// indent
		y = startY;
		width = maxx - x;
		endx = x;
		long st = System.currentTimeMillis();

		// Old segments index the previous text, so they are dropped before the text is rewritten.
		segments.setSize(0);

		// replace smile codes to symbols
		text = Smiles.replaceCodes(text);

		char ch;
		int lh = MainCanvas.textHeight(text, font);
		if (image != null) {
			h = image.getWidth();
			if (image.getHeight() > lh) lh = image.getHeight();
		}

		// pixel width of the current line
		int line_width = 0;
		int p = 0;
		xpos = (image == null ? x : x + image.getWidth());
		ypos = startY;
		StringBuffer line = new StringBuffer();
		int max_line_width = maxx - x;
		int oldpos = 0;
		int ncolor = -1;
		Font font_ = font;

		try {
			while (p < text.length()) {
				switch (ch = text.charAt(p)) {
					case 10:
					{
						int w_line = MainCanvas.textWidth(line.toString(), font_);
						String sub = line.toString();
						h = MainCanvas.textHeight(sub, font_);
						if (lh < h) lh = h;

						if (align > 0) { // right alignment
							addSegment(oldpos, sub, maxx - w_line, ypos, ncolor);
						} else {
							addSegment(oldpos, sub, xpos, ypos, ncolor);
						}

						p++;
						xpos = x;
						line = new StringBuffer("");
						oldpos = p;
						line_width = 0;
						ypos += lh;

						// The row start comes from tcnodes. A component that ends above ypos gives
						// its x, and one still covering ypos gives the x after it.
						if (tcnodes != null) { // free space in the right part
							xpos = x;

							for (int t = tcnodes.size() - 1; t >= 0; t--) {
								Component tp = (Component) tcnodes.elementAt(t);
								if (tp.y + tp.getHeight() - 1 < ypos) xpos = tp.x;
								else xpos = tp.getNextX();
							}
						}
						max_line_width = maxx - xpos;
						endx = Math.max(endx, xpos + max_line_width);
						// Row height restarts at 0 and grows to the tallest piece placed in the
						// row.
						lh = 0; /* just calculate max line height*/

						break;
					}
					case 13:
						// A carriage return opening a row is left out of it. One after text, as in
						// "\r\n", lies past the row's chars and needs nothing.
						if (line.length() == 0) oldpos++;
						p++;
						break;
					case '\t':
					{
						// A tab opens color markup that ends at the next ';', and the hex value
						// between them colors the following text. Unparsable markup gives -1, so
						// the part ends at the tab, only the tab is skipped and the markup stays
						// as text.
						int ncol = parseColor(text, p);
						p++; // skip color info
						int pm = ncol >= 0 ? text.indexOf(';', p) : p - 1;
						// finish part
						String sub = line.toString();
						h = MainCanvas.textHeight(sub, font_);
						if (lh < h) lh = h;

						if (align > 0) { // right alignment
							addSegment(oldpos, sub, maxx - line_width, ypos, ncolor);
						} else {
							addSegment(oldpos, sub, xpos, ypos, ncolor);
						}

						p = pm + 1;
						oldpos = p;
						line = new StringBuffer("");

						xpos += MainCanvas.textWidth(sub, font_);
						line_width = 0;

						// The top byte of the value picks a font size and the low 24 bits the
						// color. For example "\t2FF0000;" sets 0xFF0000 and font size 2.
						if (ncol >= 0) {
							ncolor = ncol;
							if ((ncolor & 0xFF000000) > 0)
								font_ = MainCanvas.getFontBySize((byte)(ncolor >> 24));
						}
						break;
					}
					default:
					{
						// In word mode a 0 char travels with the char after it, and a space counts
						// as a word only at the very start. Other spaces fall through to the
						// per-char path below.
						if (wrapMode == defaultWrapMode && (ch > ' ' || ch == 0 || (p == 0 && ch == ' '))) {
							String word = readWord(text, p);

							max_line_width = maxx - xpos;
							int word_width = MainCanvas.textWidth(word, font_);

							// The word does not fit in the rest of the row. p is not advanced
							// here, so the same word is read again against the next row.
							if (word_width + line_width > max_line_width) {
								boolean break_word = (line_width == 0 && line.length() == 0 && word_width > 0);

								String sub = line.toString();
								h = MainCanvas.textHeight(sub, font_);
								if (lh < h) lh = h;

								int fit_length;
								// A word wider than a whole empty row is cut to the prefix that
								// fits. The rest comes back as the next word and wraps. When not
								// even its first char fits a row that starts at x, lower rows are
								// no wider, so that char is placed anyway, as in the per-char path.
								if (break_word && ((fit_length = findBreak(word, max_line_width, font_)) > 0 || xpos <= x)) {
									word = word.substring(0, fit_length > 0 ? fit_length : 1);
									line.append(word);
									line_width += MainCanvas.textWidth(word, font_);
									p += word.length();
									break;
								}

								if (!sub.equals("")) {
									if (align > 0) { // right alignment
										addSegment(oldpos, sub, maxx - line_width, ypos, ncolor);
									} else {
										addSegment(oldpos, sub, xpos, ypos, ncolor);
									}
									oldpos += sub.length();
									endx = Math.max(endx, xpos + line_width);
								}
								line = new StringBuffer();

								ypos += lh;

								xpos = x;
								if (tcnodes != null) { // free space in the right part
									xpos = x;

									for (int t = tcnodes.size() - 1; t >= 0; t--) {
										Component tp = (Component) tcnodes.elementAt(t);
										if (tp.y + tp.getHeight() - 1 < ypos) xpos = tp.x;
										else xpos = tp.getNextX();
									}
								}
								max_line_width = maxx - xpos;

								lh = 0;
								line_width = 0;
								break;
							}

							line.append(word);
							line_width += word_width;
							p += word.length();
							break;
						}

						// word per char split
						if (wrapMode != 0) {
							// break word by chars
							if (line_width + font_.charWidth(ch) > max_line_width && line_width != 0) {

								// This is reached only when the row already holds text. A char
								// wider than an empty row is placed anyway, so the loop always
								// advances.
								String sub = line.toString();
								h = MainCanvas.textHeight(sub, font_);
								if (lh < h) lh = h;

								if (align > 0) { // right alignment
									addSegment(oldpos, sub, maxx - line_width, ypos, ncolor);
								} else {
									addSegment(oldpos, sub, xpos, ypos, ncolor);
								}
								oldpos += sub.length();
								endx = Math.max(endx, xpos + line_width);
								line = new StringBuffer("");
								line_width = 0;

								ypos += lh;

								xpos = x;
								if (tcnodes != null) { // free space in the right part
									xpos = x;

									for (int t = tcnodes.size() - 1; t >= 0; t--) {
										Component tp = (Component) tcnodes.elementAt(t);
										if (tp.y + tp.getHeight() - 1 < ypos) xpos = tp.x;
										else xpos = tp.getNextX();
									}
								}
								max_line_width = maxx - xpos;
								lh = 0;
								break;
							}
						}

						// With wrapMode 0 every char lands here, and rows end only at newlines.
						line.append(ch);
						line_width += font_.charWidth(ch);
						p++;
						break;
					}
				}
			}
			// The last unfinished row is flushed here.
			String sub = line.toString();
			if (!sub.equals("")) {
				if (lh < MainCanvas.textHeight(sub, font_)) {
					lh = MainCanvas.textHeight(sub, font_);
				}
				int xx = oldpos + sub.length();
				if (xx > text.length()) {
					xx = sub.length();
				} else xx = sub.length();

				if (align > 0) { // right alignment
					addSegment(oldpos, sub, maxx - line_width, ypos, ncolor);
				} else {
					addSegment(oldpos, sub, xpos, ypos, ncolor);
				}
				ypos += lh;

				endx = Math.max(endx, xpos + line_width);
			}
		} catch (Exception e) {
			// A failure keeps the segments built so far, and width and height are still computed
			// from them.
			e.printStackTrace();
			Log.write("PrepError: \n" + e.toString() + " in " + this.getClass().getName());
		}

		width = endx - x;
		height = ypos - startY;

		// Inside a list item the box grows by 4 px on each side and by 8 px in height. A right gap
		// under 10 px is filled, plus 4 px.
		if(parent instanceof ListItemComponent) {
			this.x-=4;
			this.width+=8;
			// how we fill the right side?
			h=maxx-(this.x+width);
			if(h>0&&h<10) {
				this.width+=h+4;
			}

			this.height+=8+0;
		}
	}

	private void addSegment(int position, String sub, int col_x, int row_y, int colorinfo) {
		if (minX < 0 || col_x < minX) minX = col_x;

		// A segment that starts on a space past offset 0 skips that space, so a wrapped row does
		// not begin with a gap. A lone space becomes length 0.
		if (position > 0 && text.charAt(position) == ' ')
			segments.addElement(new int[]{position + 1, sub.length() - 1, col_x, row_y, colorinfo});
		else segments.addElement(new int[]{position, sub.length(), col_x, row_y, colorinfo});
	}

	// Length of the longest prefix of the word that is narrower than the limit
	private static int findBreak(String s, int limit, Font f) {
		// Returns the longest prefix narrower than limit. It never returns the whole word, and
		// returns 0 when the first char alone is too wide. For "abcdef" at 6 px per char and limit
		// 20, the widths 6, 12, 18, 24 give 3.
		int bp = 1;
		while (bp < s.length() && MainCanvas.textWidth(s.substring(0, bp), f) < limit) bp++;
		return bp - 1;
	}

	/** Get next x */
	public final int getNextX() {
		// The x just after the last segment's text, or x when there are no segments. A zero-length
		// segment ends at its own x.
		if (segments.size() == 0) return x;

		int[] data = (int[]) segments.lastElement();
		try {
			return (data[1] == 0 ?
				data[2] :
				data[2] + MainCanvas.textWidth(
					text.substring(data[0], data[0] + data[1]), font));
		} catch (Exception e) {
			MainCanvas.pushMenu(Strings.get(Strings.errorTitle),
				"Text.getNextX():\n" + e.toString() + "\ndata[0]= " + data[0] + "\ndata[1]= " + data[1]);
			return x;
		}
	}

	public final int getLastY() {
		if (segments.size() == 0) return y;

		int[] data = (int[]) segments.lastElement();
		return data[3];
	}

	public final int getMinX() {
		return minX;
	}

	public final int getLastLineHeight() {
		int lh = 0;
		// 0 with no segments, and also when the last segment's range lies outside text.
		if (segments.size() > 0) {
			int[] data = (int[]) segments.lastElement();


			try {
				String full;
				lh = MainCanvas.textHeight(full =text.substring(data[0], data[0] + data[1]), font);
			} catch (Exception e) {
				e.printStackTrace();
				String msg = "data[0]: " + data[0] + " data[1]: " + data[1] + " textLength: " + text.length();
			}
		}
		return lh;
	}

	/**
	 * Shift all the text container.
	 */
	public final void shiftY(int delta) {
		// Segment rows hold absolute y values, so they must move with y or paint and hitTest would
		// miss them.
		for (int i = 0; i < segments.size(); ++i) {
			int data[] = (int[]) segments.elementAt(i);
			data[3] += delta;
		}

		y += delta;
	}
// -------------------------------------------------
// -------------------------------------------------

	public void render(Graphics g) {
		paintContent(g);
	}

// -------------------------------------------------

	public void load(DataInputStream dis)
	{
		try {
			while (true)
			{
				// Fields are tagged and read until tag 0. Unknown tags go to skipField. A stream
				// error ends loading with the fields read so far.
				byte tag = dis.readByte();
				switch (tag)
				{
				  case 0 :
					if (text == null) text = "";
					return;

				  case 0x3f :
					id = dis.readInt(); break;
				  case 0x13 :
					font = MainCanvas.getFontByStyle(dis.readByte()); break;
				  case 0x11 :
					tag = dis.readByte();
					// Bit 0 is bold and bits 1 and 2 give align; any nonzero align right-aligns in
					// layout. For example 0x05 is bold with align 2.
					this.bold = (tag & 1) != 0;
					align = (byte) ((tag & (4 | 2)) >> 1);
					break;
				  case (byte) 0x35 :
					// Indent arrives in spaces and is turned into pixels with the current font, so
					// a font tag must come first to take effect.
					indent = dis.readInt();
					indent *= font.charWidth(' '); break;
					case 0x36:
					int tabstop=dis.readInt(); // number of spaces
					tabstop*=font.charWidth(' ');
					break;
				  case (byte) 0x42 :
					text = dis.readUTF(); break;
				  case (byte) 0x34 :
					color = dis.readInt(); break;
				  default:
					skipField(tag, dis);
				}
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			if (text == null) text = "";
		}
	}

// ------------------------------------------------

	public void paint(Graphics g) {
		paintContent(g);
	}

	private void paintContent(Graphics g) {
		int leftC, cy, defaultColor = this.color;
		int[] data;
		Font font_;
		if (image != null) {
			if (y > 0 - image.getHeight()) {
				g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		// Before layout the whole text is drawn in one piece after the image.
		if (segments.size() == 0) {
			MainCanvas.drawRichText(g, x + (image != null ? image.getWidth() : 0), y, text, font, defaultColor);
			return;
		} else cy = y;

		int clrinfo = -1;
		// paint whole data
		
		int lh= font.getHeight();

		for (int i = 0; i < segments.size(); i++) {
			data = (int[]) segments.elementAt(i);

			leftC = data[2];
			cy = data[3];
			clrinfo = data[4];
			// A color carries over to later segments until another segment sets one. The font, in
			// contrast, is chosen per segment.
			if (clrinfo >= 0) defaultColor = clrinfo & 0xFFFFFF;
			font_ = font;
			if ((clrinfo & 0xFF000000) > 0)
				font_ = MainCanvas.getFontBySize((byte)(clrinfo >> 24));
			
			// Rows outside the parent's visible range are not drawn.
			if(parent==null || parent.isRangeVisible(cy, cy+font_.getHeight()))
			MainCanvas.drawRichTextRange(g, leftC, cy,	text, data[0], data[1], font_,  defaultColor);
			}
	}

// -------------------------------------------------

	/**
	 * @param xtap x-coord of a tap
	 * @param ytap y-coord of a tap
	 * @return true if the tap hits the text
	 */
	public final boolean hitTest(int xtap, int ytap)
	{
		int[] data;
		int pcx, pcy, xx;
		if (segments.size() == 0) {
			if (ytap < y || ytap >= y + getHeight() || xtap < x || xtap >= x + width) return false;
			return true;
		}

		for (int i = 0; i < segments.size(); i++) {
			data = (int[]) segments.elementAt(i);

			pcx = data[2];
			pcy = data[3];
			String full = text.substring(data[0], data[0] + data[1]);
			// Segment height and width are measured with the base font, whatever font the segment
			// was drawn in.
			if (ytap < pcy || ytap >= pcy + MainCanvas.textHeight(full, font)) continue;
			xx = MainCanvas.textWidth(full, font);
			if (xtap >= pcx && xtap < pcx + xx) return true;
		}

		return false;
	}

// -------------------------------------------------

	private static String readWord(String s, int p) {
		StringBuffer buf = new StringBuffer();
		// p must be inside s, and a 0 char must have a char after it. A word ends after '-', '.'
		// or ',' and before '(', so rows may break there.
		char ch = s.charAt(p);
		while (p < s.length() && (ch > ' ' || (p == 0 && ch == ' '))) {
			buf.append(ch);
			if (ch == '-' || ch == '.' || ch == ',') break;
			if (ch == 0) {
				buf.append(s.charAt(++p));
				break;
			}
			p++;
			if (p < s.length()) ch = s.charAt(p);

			if (ch == '(') break;
		}
		if (ch == 0 && buf.length() == 0) {
			buf.append(ch);
			buf.append(s.charAt(++p));
		}

		return buf.toString();
	}


	private static int parseColor(String text, int p) {
		// An optional "0x" or "#" prefix is dropped, so "\t#00FF00;" gives 0x00FF00. Bad hex, or
		// no ';' after p, gives -1.
		int clr = -1;

		try {
			String hexcolor = text.substring(p + 1, text.indexOf(';', p));
			if (hexcolor.startsWith("0x"))
				hexcolor = hexcolor.substring(2);
			if (hexcolor.startsWith("#"))
				hexcolor = hexcolor.substring(1);
			clr = Integer.parseInt(hexcolor, 16);
		} catch (Exception e) {
		}

		return clr;
	}

}
