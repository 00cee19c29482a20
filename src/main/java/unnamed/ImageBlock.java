/*
 * Shows one image centred in a box that fills the body area below the header and navigation bar,
 * with optional left and right arrows that send stored packets. load reads tagged fields until a
 * zero tag and, if an image URL arrived, calls requestImage. onImageLoaded then records the size
 * and centres it, and layout recomputes the box and re-centres any loaded image. paintImage draws
 * either the framed image or a dotted placeholder, and handleInput turns left and right keys into
 * NetworkReader.onPacket calls.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.MainCanvas;

public final class ImageBlock extends Component {

	private int imageX = 0;
	private int imageY = 0;
	private int imageWidth;
	private int imageHeight;
	private static Image rightArrowImage;
	private static Image leftArrowImage;

	private boolean locked;
	private byte[] leftData;
	private byte[] rightData;

	static {
		// A missing arrow resource is swallowed, leaving that static image null.
		try {
			if (ImageBlock.rightArrowImage == null)
				ImageBlock.rightArrowImage = Image.createImage("/right.png");
			if (ImageBlock.leftArrowImage == null)
				ImageBlock.leftArrowImage = Image.createImage("/left.png");
		} catch (Exception e) {
		}

	}

	public final boolean isSelectable() {
		return true;
	}

	public ImageBlock(Container owner) {
		this.parent = owner;
		// The reserved height is header plus nav bar plus 3, and the box is the body height minus
		// that and 5 more; the width is the screen minus 2-pixel margins and 5.
		int offset = MainCanvas.emptyScene.getHeaderHeight() + MainCanvas.emptyScene.getNavBarHeight() + 3;
		this.height = BrowserScreen.getBodyHeight() - offset - 5;
		this.x = 2;
		this.width = BaseScreen.screenWidth - 2 * this.x - 5;
	}

	public final void layout(int offsetX, int offsetY, Vector vector, int right) {
		this.y = offsetY;
		// Recomputed on every layout so the box follows the current screen and body size.
		int offset = MainCanvas.emptyScene.getHeaderHeight() + MainCanvas.emptyScene.getNavBarHeight() + 3;
		this.height = BrowserScreen.getBodyHeight() - offset - 5;
		this.x = 2;
		this.width = BaseScreen.screenWidth - 2 * this.x - 5;

		// Before an image exists, the image corner just tracks the layout offset; afterwards it is
		// re-centred against the new y.
		if (this.image == null) {
			this.imageX = offsetX;
			this.imageY = offsetY;
		} else
			this.onImageLoaded(this.imageKey, this.image, null);
	}

	public final void load(DataInputStream dataInputStream) {
		try {
			byte fieldType;
			while ((fieldType = dataInputStream.readByte()) != 0)
				switch (fieldType) {
				case 19: {
					byte b = dataInputStream.readByte();
					// A zero or negative byte sets locked.
					this.locked = b <= 0;
					break;
				}
				case 77: {
					this.name = dataInputStream.readUTF();
					break;
				}
				case 63: {
					this.id = dataInputStream.readInt();
					break;
				}
				case 66: {
					this.imageUrl = dataInputStream.readUTF();
					break;
				}
				case 28: {
					this.enabled = dataInputStream.readByte() > 0;
					break;
				}
				case 17: {
					byte b = dataInputStream.readByte();
					this.visible = (b & 0x1) != 0x0;
					break;
				}
				case 56: {
					this.height = dataInputStream.readInt();
					break;
				}
				case 55: {
					this.width = dataInputStream.readInt();
					break;
				}
				case 84: {
					this.data = Component.readBytes(dataInputStream);
					break;
				}
				case 85: {
					this.leftData = Component.readBytes(dataInputStream);
					break;
				}
				case 86: {
					this.rightData = Component.readBytes(dataInputStream);
					break;
				}
				default: {
					Component.skipField(fieldType, dataInputStream);
					break;
				}
				}
			// The image is requested with the width and height read from the stream, not the
			// computed box size.
			if (this.imageUrl != null)
				this.image = requestImage(this.width, this.height);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void paint(Graphics g) {
		this.paintImage(g);
	}

	public final void paintImage(Graphics g) {
		if (this.image != null) {
			g.drawImage(this.image, this.imageX, this.imageY, Graphics.TOP | Graphics.LEFT);
			g.setColor(Palette.getColor(88));
			g.drawRect(this.imageX - 1, this.imageY - 1, this.imageWidth, this.imageHeight);
			g.setColor(Palette.getColor(89));
			// A second frame, two pixels out, is drawn in a different palette colour around the
			// first.
			g.drawRect(this.imageX - 2, this.imageY - 2, this.imageWidth + 2, this.imageHeight + 2);
			if (this.leftData != null)
				g.drawImage(ImageBlock.leftArrowImage, this.imageX, this.y + this.height, Graphics.BOTTOM | Graphics.LEFT);
			if (this.rightData != null)
				g.drawImage(ImageBlock.rightArrowImage, this.imageX + this.imageWidth - 1, this.y + this.height, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			g.setColor(Palette.getColor(88));
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawRect(this.x, this.y, this.width, this.height);
			// The stroke is reset so later drawing on this Graphics is solid.
			g.setStrokeStyle(Graphics.SOLID);
		}
	}

	public final void onImageLoaded(int key, Image image, byte[] data) {
		this.image = image;
		if (image != null) {
			this.imageWidth = image.getWidth();
			this.imageHeight = image.getHeight();
			// Shift binds looser than minus, so this is (screenWidth - imageWidth) / 2: 240 and
			// 100 give 70. Likewise y 10, height 200 and imageHeight 150 give 10 + 25 + 1 = 36.
			this.imageX = (BaseScreen.screenWidth - this.imageWidth >> 1);
			this.imageY = this.y + (this.height - this.imageHeight >> 1) + 1;
		}
	}

	public final boolean handleInput(InputEvent event) {
		// The key code travels in event.y; a type-3 event with LEFT or RIGHT is consumed even when
		// that side has no packet.
		if (event.type == 3 && (event.y == Canvas.LEFT || event.y == Canvas.RIGHT)) {
			boolean left = event.y == Canvas.LEFT;
			if (left && this.leftData != null)
				NetworkReader.onPacket(this.leftData);
			else if (!left && this.rightData != null)
				NetworkReader.onPacket(this.rightData);
			return true;
		}
		return super.handleInput(event);
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}
}
