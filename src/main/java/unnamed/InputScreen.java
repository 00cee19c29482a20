package unnamed;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * Shown when the message box is left with Back: keeps the unsent text. The left soft key opens
 * the box again, the right one returns to the screen the box was opened from.
 */
public final class InputScreen extends BaseScreen {
	private final TextBox box;

	public InputScreen(TextBox box, BaseScreen parent) {
		this.box = box;
		this.parent = parent;
	}

	public final void paint(Graphics g) {
		g.setColor(Palette.getColor(50));
		g.fillRect(0, 0, screenWidth, screenHeight);
		MainCanvas.tileImage(g);
		MainCanvas.drawTextColor(g, 3, 3, box.getTitle(), Palette.getColor(16));
		MainCanvas.drawTextColor(g, 3, 3 + MainCanvas.fontHeight(), box.getString(), Palette.getColor(16));
		paintMenu(g);
	}

	public final void onLeftSoftkey() {
		Belrivex.display.setCurrent(box);
	}

	public final void onRightSoftkey() {
		MainCanvas.setScene(parent);
	}

	/** the scene code; unclear, a free one */
	public final int getContentHeight() {
		return 11;
	}

	protected final Command2 buildCommand() {
		return null;
	}

	protected final void setScrollPosition(int pageY) {
	}

	// Container: the scene holds no components
	public final int getWidth() {
		return screenWidth;
	}

	public final int getMaxWidth() {
		return getAvailableWidth();
	}

	public final int getHeightLimit() {
		return viewHeight;
	}

	public final void adjustPositions(Component source) {
	}

	public final void addCommand(Command2 command) {
	}

	public final Component findComponentById(int id) {
		return null;
	}

	public final void invalidate() {
		needsRedraw = true;
	}

	public final void save(DataOutputStream out) {
	}

	public final Component getSelected() {
		return null;
	}

	public final Page getPage() {
		return null;
	}

	public final void setSelected(int index) {
	}
}
