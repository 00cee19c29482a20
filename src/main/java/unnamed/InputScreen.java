package unnamed;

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

	/** the scene code */
	public final int getContentHeight() {
		return 11;
	}

	protected final Command2 buildCommand() {
		return null;
	}

	protected final void setScrollPosition(int pageY) {
	}
}
