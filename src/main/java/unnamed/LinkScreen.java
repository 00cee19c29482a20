package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * Scene 5, which a page of kind 5 switches to: the browser with that page.
 * It shows and drives the browser's current page.
 */
public final class LinkScreen extends BaseScreen {

	public final void paint(Graphics g) {
		MainCanvas.emptyScene.paint(g);
	}

	public final boolean handleInput(InputEvent e) {
		return MainCanvas.emptyScene.handleInput(e);
	}

	public final boolean updateTimer(long dt) {
		return MainCanvas.emptyScene.updateTimer(dt);
	}

	/** the scene code */
	public final int getContentHeight() {
		return 5;
	}

	protected final Command2 buildCommand() {
		return MainCanvas.emptyScene.getCommand();
	}

	protected final void setScrollPosition(int pageY) {
	}

	public final Page getPage() {
		return MainCanvas.emptyScene.getCurrentPage();
	}
}
