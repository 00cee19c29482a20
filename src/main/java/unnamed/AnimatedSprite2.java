/*
 * Loads an image-strip or text drawable from a tagged binary stream, steps through its frames over
 * time and paints the current cell clipped to its bounds. load reads fields until a zero tag, then
 * requests the named image from Belrivex.imageCache with this object as the callback, so
 * onImageLoaded may replace image later. advance and render share frame: advance moves it, and
 * currentOffset turns it into an image shift. When there is no image, text is painted instead, and
 * when there is neither, a grey box is drawn.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class AnimatedSprite2 implements Drawable {
	int x = 0, y = 0, width = 0, height = 0;
	private int layer = 0;
	public int zOrder;
	/**
	 * Each row is {offset index, duration}; the default single row points at offsets[0] with zero
	 * duration.
	 */
	private int[][] frames = new int[1][2];
	private int[][] offsets = new int[1][2];
	private int frame = 0;
	private long elapsed;
	private Image image;
	private String imageName = null;
	private byte[] data;
	private int value;
	private String text = null;
	private int textFont;
	public boolean flipX = false;
	public boolean flipY = false;

	public AnimatedSprite2(int posX, int posY) {
	}

	public final void render(Graphics g) {
		GraphicsHelper.saveClip(g);
		// The clip shows only one cell of a larger image. saveClip and restoreClip keep the clip
		// from reaching later drawing.
		g.clipRect(x, y, this.width, this.height);
		if (this.image != null) {
			// Shifting the image up and left by the offset puts that cell at (x, y). An offset of
			// (32, 0) shows image columns 32 to 32+width.
			int[] offset = this.currentOffset();
			// A null offset (frame index outside offsets) draws the image unshifted, showing its
			// top-left cell.
			if (offset != null)
				g.drawImage(this.image, x - offset[0], y - offset[1], Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
		} else if (this.text != null)
			MainCanvas.drawTextColor(g, x, y, this.text, this.textFont);
		else {
			g.setColor(0xa0a0a0);
			GraphicsHelper.drawBox(g, x, y, x + this.width - 1, y + this.height - 1, 2);
		}

		GraphicsHelper.restoreClip(g);
	}

	private int[] currentOffset() {
		// frames[frame][0] selects an offsets row; either index being out of range gives null
		// rather than an exception.
		if (this.frame >= 0 && this.frame < this.frames.length) {
			int index = this.frames[this.frame][0];
			if (index >= 0 && index < this.offsets.length)
				return this.offsets[index];
		}
		return null;
	}

	private static int[][] readPairs(DataInputStream in) throws IOException {
		// The stream holds an int count, then the ints themselves; halving it gives pairs, so 6
		// means 3 pairs and 6 ints read.
		int count = in.readInt() >> 1;
		if (count < 0)
			throw new IOException();
		// Starts at most 16 rows and doubles, capped at count: 40 pairs grows 16, 32, 40, so the
		// array is never longer than count.
		int[][] pairs = new int[Math.min(count, 16)][];
		for (int n = 0; n < count; n++) {
			if (n == pairs.length) {
				int[][] grown = new int[Math.min(count, pairs.length * 2)][];
				System.arraycopy(pairs, 0, grown, 0, n);
				pairs = grown;
			}
			pairs[n] = new int[] { in.readInt(), in.readInt() };
		}
		return pairs;
	}

	public final void load(DataInputStream i) {
		try {
			byte b;
			// Fields arrive as tag byte plus value until a zero tag; unknown tags go to
			// Component.skipField to keep the stream aligned.
			while ((b = i.readByte()) != 0) {
				switch (b) {
				case 28: // '\034'
					MainCanvas.getFontByStyle(i.readByte());
					break;

				case 30: // '\036'
					byte b1 = i.readByte();
					// Bit 0 sets flipX and bit 1 sets flipY, so byte 3 sets both.
					this.flipX = (b1 & 1) > 0;
					this.flipY = (b1 & 2) > 0;
					break;

				case 49: // '1'
					this.x = i.readInt();
					break;

				case 50: // '2'
					this.y = i.readInt();
					break;

				case 51: // '3'
					this.width = i.readInt();
					break;

				case 52: // '4'
					this.height = i.readInt();
					break;

				case 56: // '8'
					this.value = i.readInt();
					break;

				case 61: // '='
					this.textFont = i.readInt();
					break;

				case 63: // '?'
					this.zOrder = i.readInt();
					break;

				case 70: // 'F'
					this.imageName = i.readUTF();
					break;

				case 75: // 'K'
					this.text = i.readUTF();
					break;

				case 87: // 'W'
					this.data = Component.readBytes(i);
					break;

				case 53: // '5'
					this.layer = i.readInt();
					break;

				case -102:
					this.offsets = readPairs(i);
					break;
				// A new frame table restarts at frame 0 so the old index cannot point past it.
				case -103: {
					this.frames = readPairs(i);
					this.frame = 0;
					break;
				}
				default:
					Component.skipField(b, i);
					break;
				}
			}
			// The image is fetched after the loop, so the name may appear anywhere among the
			// fields.
			if (this.imageName != null)
				this.image = Belrivex.imageCache.getImage(this.imageName, this, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean advance(long l) {
		if (this.frames.length == 0)
			return false;
		if (this.frame < 0 || this.frame >= this.frames.length)
			this.frame = 0;
		this.elapsed += l;
		// Leftover time carries over: duration 100, elapsed 0, advance(130) moves to the next
		// frame with 30 left. Only one frame step happens per call, and with the default
		// zero-length frame every call returns true.
		if (this.elapsed >= this.frames[this.frame][1]) {
			this.elapsed -= this.frames[this.frame][1];
			if (this.frame < this.frames.length - 1)
				this.frame++;
			else
				this.frame = 0;
			return true;
		}
		return false;
	}

	public final int getValue() {
		return this.value;
	}

	public final void release() {
		if (this.data != null)
			NetworkReader.onPacket(this.data);
	}

	public final void onImageLoaded(int i, Image img, byte bytes[]) {
		this.image = img;
	}

	public final boolean matchesHash(int hash) {
		// Only a non-null imageName can match.
		if (this.imageName != null && this.imageName.hashCode() == hash)
			return true;
		else
			return false;
	}

	public final int getLayer() {
		return this.layer;
	}
}
