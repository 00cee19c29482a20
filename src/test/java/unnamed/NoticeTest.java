/*
 * Drives a running emulated client through the start page's links and checks the notices, banners,
 * device requests, smileys and refusals that result. `up` starts the phone once, records every
 * platform message into `requests` and logs in, so it must run before any test. Each test first
 * calls `home`, which clears the menu and banner stacks and reloads the start page. The test then
 * clicks a link and presses keys, and polls with `waitFor` until the expected screen, stack top or
 * recorded request appears.
 */
package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;
import ru.belrivex.mobile.Phone;

/** Server notices, banners, calls, addresses, smileys and the refused top-up, from the start page's links. */
public class NoticeTest {
	/** What the device was asked to handle (platformRequest), as MicroEmulator reports it. */
	static final Vector requests = new Vector();

	@BeforeClass
	public static void up() throws Exception {
		Phone.start();
		// Every message's text is appended and the vector is never cleared, so later checks search
		// the whole joined string with indexOf rather than its last element.
		Message.addListener((level, title, text, e) -> requests.addElement(text));
		login();
	}

	static void home() throws Exception {
		// Both stacks are emptied first so that a popup or banner left by an earlier test cannot
		// satisfy this test's waits.
		MainCanvas.menuStack.removeAllElements();
		banners().removeAllElements();
		// Injects a packet as if it came from the server, asking for the start page.
		NetworkReader.onPacket(new byte[] { 0, 0, 66, 0, 0, 0, 7, 0, 5, 's', 't', 'a', 'r', 't' });
		// The page's name alone is not enough, so the wait also needs the "2:" link, which shows
		// the components have arrived.
		waitFor("the start page", () -> "Главная".equals(page().name) && find("2:") != null);
	}

	static Vector banners() throws Exception {
		return stack("messageStack");
	}

	/**
	 * Returns null on an empty stack, so an instanceof check in a wait simply fails and keeps
	 * polling instead of throwing.
	 */
	static Object top(Vector stack) {
		return stack.isEmpty() ? null : stack.lastElement();
	}

	@Test
	public void popupAndNoticeCloseOnKeysAndTheNoticeRunsItsAction() throws Exception {
		home();
		click("2: окно");
		waitFor("the popup", () -> top(MainCanvas.menuStack) instanceof Popup);
		key(FIRE);
		waitFor("the popup closed", () -> MainCanvas.menuStack.isEmpty());
		click("4: уведомление");
		waitFor("the notice", () -> top(MainCanvas.menuStack) instanceof Screen && ((Screen) top(MainCanvas.menuStack)).url != null);
		key(MainCanvas.KEY_NUM0);
		waitFor("the notice closed by 0", () -> MainCanvas.menuStack.isEmpty());
		// The page is still the start page, which proves 0 dismissed the notice without following
		// its link.
		assertEquals("0 closes the notice without its action", "Главная", page().name);
		click("4: уведомление");
		waitFor("the notice", () -> !MainCanvas.menuStack.isEmpty());
		key(FIRE);
		waitFor("the notice's page", () -> "Элементы".equals(page().name));
		assertTrue(MainCanvas.menuStack.isEmpty());
	}

	@Test
	public void bannerSoftKeysRunTheirActions() throws Exception {
		home();
		click("36:");
		waitFor("the prompt", () -> top(banners()) instanceof Banner);
		key(SOFT_LEFT);
		waitFor("the left key's page", () -> "Форма".equals(page().name));
		waitFor("the prompt gone", () -> banners().isEmpty());
		home();
		click("36:");
		waitFor("the prompt", () -> top(banners()) instanceof Banner);
		key(DOWN);
		// Checked at once with no wait, because the prompt should simply still be there after a
		// key it ignores.
		assertFalse("other keys leave the prompt", banners().isEmpty());
		key(SOFT_RIGHT);
		waitFor("the prompt gone", () -> banners().isEmpty());
		assertEquals("Главная", page().name);
	}

	@Test
	public void timedBannerAndErrorCodeGoAwayByThemselves() throws Exception {
		home();
		click("71:");
		waitFor("the error banner", () -> top(banners()) instanceof Banner);
		waitFor("the error banner gone after 3 s", () -> banners().isEmpty());
		click("37:");
		waitFor("the banner", () -> top(banners()) instanceof Banner);
		// white text on the bar's dark tile (/dark.png)
		Image shot = Image.createImage(BaseScreen.screenWidth, BaseScreen.screenHeight);
		((Banner) top(banners())).paint(shot.getGraphics());
		// Holds the whole screen, not one row, and is read in a single getRGB call.
		int[] row = new int[BaseScreen.screenWidth * BaseScreen.screenHeight];
		shot.getRGB(row, 0, BaseScreen.screenWidth, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
		int dark = 0;
		for (int p : row) {
			// The mask drops the alpha byte so only the colour is compared.
			dark += (p & 0xFFFFFF) == 0x404040 ? 1 : 0;
		}
		// More than 1000 pixels of that colour is taken as the tile having been drawn behind the
		// bar.
		assertTrue("the bar's background", dark > 1000);
		waitFor("the banner gone after 3 s", () -> banners().isEmpty());
		// a banner without time and labels stays until a soft key
		ask("37|Без срока|0|0");
		waitFor("the banner", () -> top(banners()) instanceof Banner);
		// Waits longer than the timed banner's 3 seconds, so this banner's staying shows it has no
		// timeout.
		Thread.sleep(3500);
		key(DOWN);
		assertFalse(banners().isEmpty());
		key(SOFT_LEFT);
		waitFor("the banner gone", () -> banners().isEmpty());
	}

	@Test
	public void callAndAddressGoToTheDevice() throws Exception {
		home();
		click("3: позвонить");
		waitFor("the call", () -> requests.toString().indexOf("tel:+70000000000") >= 0);
		click("1001:");
		waitFor("the address", () -> requests.toString().indexOf("http://localhost/") >= 0);
		// local 1001 with quit 0: the device gets the address and the client carries on
		NetworkReader.onPacket(new byte[] { 1, 3, (byte) 0xE9, 0, 0, 0, 0, 0, 3, 'a', ':', 'b', 0 });
		waitFor("the local address", () -> requests.toString().indexOf("a:b") >= 0);
		// The client is still running after the device took the address.
		assertNotNull(MainCanvas.instance);
		// local 515: the address box; OK sends the text (5802), the server answers with that page
		local(515);
		waitFor("the address box", () -> Belrivex.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) Belrivex.display.getCurrent();
		box.setString("form");
		press(box, Command.OK);
		waitFor("the typed page", () -> "Форма".equals(page().name) && Belrivex.display.getCurrent() == MainCanvas.instance);
	}

	/**
	 * Fires the first command of the given type through the screen's own listener, as if the user
	 * chose it. Reflection is used because the getters are looked up as declared methods and made
	 * accessible. The test fails when no command of that type exists.
	 */
	static void press(Displayable d, int type) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Method l = Displayable.class.getDeclaredMethod("getCommandListener");
		l.setAccessible(true);
		for (Object c : (Vector) m.invoke(d)) {
			if (((Command) c).getCommandType() == type) {
				((CommandListener) l.invoke(d)).commandAction((Command) c, d);
				return;
			}
		}
		fail("no command " + type);
	}

	@Test
	public void smileysAreDrawnInText() throws Exception {
		home();
		click("670:");
		// Two smileys must be loaded before the start page is reloaded, so its link text can be
		// converted.
		waitFor("the smileys", () -> Smiles.count() == 2);
		home();
		// The ":)" in the link must be replaced by a "\0\0" marker that is not at the text's
		// start.
		waitFor("the link's :) as a marker", () -> find("670:").getText().indexOf("\0\0") > 0 && find("670:").getText().indexOf(":)") < 0);
		Image plain = Image.createImage(40, 20), smiled = Image.createImage(40, 20);
		MainCanvas.drawRichText(plain.getGraphics(), 0, 0, "a", MainCanvas.currentFont(), 0);
		MainCanvas.drawRichText(smiled.getGraphics(), 0, 0, "a\0\0", MainCanvas.currentFont(), 0);
		// Each buffer is 40 × 20 = 800 pixels, one for each pixel of the images.
		int[] a = new int[800], b = new int[800];
		plain.getRGB(a, 0, 40, 0, 0, 40, 20);
		smiled.getRGB(b, 0, 40, 0, 0, 40, 20);
		// Any pixel difference shows the marker drew something beyond the plain "a".
		assertFalse("the smiley is drawn after the text", java.util.Arrays.equals(a, b));
	}

	@Test
	public void topUpAndTransferAreRefused() throws Exception {
		home();
		click("Пополнение");
		waitFor("the top-up form", () -> page().components.size() > 2 && page().components.elementAt(2) instanceof ButtonComponent);
		((ButtonComponent) page().components.elementAt(2)).sendText("12ab");
		local(11);
		// Nothing can be awaited when nothing should appear, so the test sleeps briefly and then
		// checks that no screen opened.
		Thread.sleep(500);
		assertTrue("a wrong number is not sent", MainCanvas.menuStack.isEmpty());
		((ButtonComponent) page().components.elementAt(2)).sendText("+79001234567");
		local(11);
		// Two screens are expected here; the refusal is the top one.
		waitFor("the refusal", () -> MainCanvas.menuStack.size() == 2);
		assertTrue(text(top(MainCanvas.menuStack)).indexOf("Отказано") >= 0);
		MainCanvas.menuStack.removeAllElements();
		home();
		click("Перевод");
		waitFor("the transfer form", () -> page().components.size() > 4 && page().components.elementAt(4) instanceof ButtonComponent);
		((ButtonComponent) page().components.elementAt(2)).sendText("+79001234567");
		((ButtonComponent) page().components.elementAt(4)).sendText("за обед");
		local(13);
		waitFor("the refusal", () -> MainCanvas.menuStack.size() == 2);
		// The bottom screen carries the typed comment and the top one the refusal naming the
		// number.
		assertEquals("за обед", text(MainCanvas.menuStack.elementAt(0)));
		assertTrue(text(top(MainCanvas.menuStack)).indexOf("перевод на +79001234567 не выполнен") >= 0);
	}

	/**
	 * Reads the screen's `text` field through the `field` helper.
	 */
	static String text(Object screen) throws Exception {
		return (String) field(Screen.class, screen, "text");
	}
}
