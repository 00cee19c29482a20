/*
 * Shows one Page inside a bordered box centered on screen, clipping and scrolling its drawing, and
 * passes selection, lookup, saving, updates and events on to that page. The right soft key, in
 * event types 3 and 5, closes the box via MainCanvas.popPanel before the page sees it. load can
 * replace the page and size the box as percentages of the screen, then shrinks the box to short
 * content and centers it again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public final class ScrollScreen implements Container {
	private Page container;
	private int originX;
	private int originY;
	/**
	 * The default box leaves 12 pixels at each side and 20 at top and bottom.
	 */
	private int viewWidth = BaseScreen.screenWidth - 24;
	private int viewHeight = BaseScreen.screenHeight - 40;
	public ScrollScreen() {
		this.originX = BaseScreen.screenWidth - this.viewWidth >> 1;
		this.originY = BaseScreen.screenHeight - this.viewHeight >> 1;
		(this.container = new Page(this, null)).prepare();
	}
	
	public final void render(final Graphics graphics) {
		MainCanvas.fillArea(graphics, 0, 0, BaseScreen.screenWidth, BaseScreen.getBodyHeight());
		graphics.setColor(Palette.getColor(50));
		graphics.fillRect(this.originX, this.originY, this.viewWidth, this.viewHeight);
		graphics.setColor(Palette.getColor(5));
		// The border sits one pixel in and the clip two, so the page never draws over the border.
		graphics.drawRect(this.originX + 1, this.originY + 1, this.viewWidth - 3, this.viewHeight - 3);
		GraphicsHelper.saveClip(graphics);
		graphics.setClip(this.originX + 2, this.originY + 2, this.viewWidth - 4, this.viewHeight - 4);
		// Only the x origin gets the extra 2; the scroll offset moves the page up, and the reverse
		// translate below restores the Graphics for later drawing.
		graphics.translate(this.originX + 2, this.originY - this.container.scrollOffset);
		this.container.paint(graphics);
		graphics.translate(-this.originX - 2, -this.originY + this.container.scrollOffset);
		GraphicsHelper.restoreClip(graphics);
	}
	
	public final int getWidth() {
		return this.viewWidth;
	}
	
	public final int getMaxWidth() {
		// Content gets 6 pixels less than the box width.
		return this.viewWidth - 6;
	}
	
	public final int getHeightLimit() {
		return this.viewHeight;
	}
	
	/**
	 * A range counts as visible only when it starts at 0 or later and ends within viewHeight.
	 */
	public final boolean isRangeVisible(final int n, final int n2) {
		if (n < 0 || n2 > this.viewHeight) {
			return false;
		}
		return true;
	}
	
	public final void adjustPositions(final Component component) {
	}
	
	public final void addCommand(final Command2 command2) {
	}
	
	public final Component findComponentById(final int n) {
		if (this.container != null) {
			return this.container.findComponentById(n);
		}
		return null;
	}
	
	public final void invalidate() {
	}
	
	public final void save(final DataOutputStream dataOutputStream) throws IOException {
		if (this.container != null) {
			this.container.save(dataOutputStream);
		}
	}
	
	public final Component getSelected() {
		if (this.container != null) {
			return this.container.getSelected();
		}
		return null;
	}
	
	public final Page getPage() {
		return this.container;
	}
	
	public final void setSelected(final int selected) {
		if (this.container != null) {
			this.container.setSelected(selected);
		}
	}
	
	public final int getTopY() {
		return this.originY;
	}
	
	public final boolean handleEvent(final InputEvent inputEvent) {
		boolean handleEvent = false;
		if ((inputEvent.type == 3 || inputEvent.type == 5) && inputEvent.x == Config.rightSoftKey) {
			MainCanvas.popPanel(this);
			return true;
		}
		if (this.container != null) {
			handleEvent = this.container.handleEvent(inputEvent);
		}
		return handleEvent;
	}
	
	public final boolean update(final long n) {
		return this.container != null && this.container.update(n);
	}
	
	/**
	 * Reads tags until a 0 byte: -125 replaces the page with one parsed from the stream, 49 and 50
	 * set width and height as percentages (80 on a 240 wide screen gives 192), and other tags are
	 * skipped by Component.skipField.
	 */
	public final void load(final DataInputStream input) {
		try {
			final DataInputStream dataInputStream = input;
			while (true) {
				final byte tag;
				if ((tag = input.readByte()) == 0) {
					break;
				}
				switch (tag) {
					case -125: {
						this.container = new Page(this, null);
						this.container.parse(input);
						continue;
					}
					case 49: {
						this.viewWidth = dataInputStream.readInt() * BaseScreen.screenWidth / 100;
						continue;
					}
					case 50: {
						this.viewHeight = dataInputStream.readInt() * BaseScreen.screenHeight / 100;
						continue;
					}
					default: {
						Component.skipField(tag, dataInputStream);
						continue;
					}
				}
			}
			if (this.container != null) {
				this.container.prepare();
			}
			// Short content shrinks the box to its height plus 4: content 100 in a 200 box gives
			// 104.
			if (this.viewHeight > this.container.contentHeight) {
				this.viewHeight = this.container.contentHeight + 4;
			}
			this.originX = BaseScreen.screenWidth - this.viewWidth >> 1;
			this.originY = BaseScreen.screenHeight - this.viewHeight >> 1;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
