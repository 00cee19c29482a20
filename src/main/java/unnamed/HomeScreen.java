package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * Scene 2, the messenger: shows the current service under the service tabs (its open chat, else
 * its contact list or login form) and feeds it the keys.
 */
public final class HomeScreen extends BaseScreen {

	/** what the current service shows: its open chat, else its session */
	private static HeaderScreen view() {
		ProtocolService service = ProtocolService.getCurrentService();
		return service.screen != null ? service.screen : service.getSessionScreen();
	}

	private static ListNode list() {
		HeaderScreen view = view();
		return view instanceof ListNode ? (ListNode)view : null;
	}

	public final void paint(Graphics g) {
		g.setColor(Palette.getColor(50));
		g.fillRect(0, 0, screenWidth, screenHeight);
		MainCanvas.tileImage(g);
		HeaderScreen view = view();
		if (view != null) {
			view.paint(g);
		} else {
			// a closed service (125) shows only the service tabs
			HeaderScreen.paintHeader(g);
		}
		paintMenu(g);
	}

	/**
	 * Presses and repeats go to an open menu or to the page of a login form or chat; without a menu
	 * that page also gets the other events first (it acts on clicks, long presses and touch); the rest
	 * go to the keys below.
	 */
	public final boolean handleInput(InputEvent e) {
		HeaderScreen view = view();
		if (e.type == 1 || e.type == 6) {
			if (hasSubmenu()) {
				return submenu.handleInput(e);
			}
			if (view instanceof GameScreen) {
				return ((GameScreen)view).handleInput(e);
			}
		} else if (!hasSubmenu() && view instanceof GameScreen && ((GameScreen)view).handleInput(e)) {
			return true;
		} else if (e.type == 3 && e.y == Canvas.FIRE && !hasSubmenu() && view instanceof ListNode) {
			((ListNode)view).activate();
			needsRedraw = true;
			return true;
		}
		return super.handleInput(e);
	}

	protected final void onUp() {
		ListNode list = list();
		if (list != null) {
			list.moveUp();
			list.adjustScroll();
		}
	}

	protected final void onDown() {
		ListNode list = list();
		if (list != null) {
			list.moveDown();
			list.adjustScroll();
		}
	}

	protected final void onKey2() {
		onUp();
	}

	protected final void onKey8() {
		onDown();
	}

	protected final void onKey5() {
		ListNode list = list();
		if (list != null) {
			list.activate();
		}
	}

	/** LEFT and RIGHT switch to the service of the neighbouring tab. */
	protected final void onLeft() {
		ProtocolService.previousService();
	}

	protected final void onRight() {
		ProtocolService.nextService();
	}

	public final void onLeftSoftkey() {
		refreshCommand();
		if (submenu != null) {
			submenu.show(0, submenu.getDefaultY());
			MainCanvas.playSound(4);
		}
	}

	/** Closes the open chat, else goes back to the browser. */
	public final void onRightSoftkey() {
		ProtocolService service = ProtocolService.getCurrentService();
		if (service.screen != null) {
			service.closeChat();
		} else {
			MainCanvas.resetScene();
		}
	}

	/** the scene code */
	public final int getContentHeight() {
		return 2;
	}

	protected final Command2 buildCommand() {
		HeaderScreen view = view();
		return view != null ? view.getCommand() : null;
	}

	protected final void setScrollPosition(int pageY) {
		ListNode list = list();
		if (list != null) {
			list.scrollOffset = pageY;
		}
	}

	public final int getScrollRange() {
		ListNode list = list();
		return list != null ? list.getTotalHeight() : viewHeight;
	}

	public final int getScrollSize() {
		ListNode list = list();
		return list != null ? list.scrollOffset : 0;
	}
}
