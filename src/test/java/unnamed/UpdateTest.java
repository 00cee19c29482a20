/*
 * Checks three server messages on the logged-in start page. 67 must replace the component with the
 * same id rather than add one. 68 must open a popup menu at its component, and an item of that
 * menu must run an action that updates the page. 38 must deliver a text to one component and an
 * unread count to protocol service 1 only.
 */
package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.belrivex.mobile.MainCanvas;
import ru.belrivex.mobile.Phone;

/** Server messages that change a shown page: component update (67), popup command (68), string event and counter (38). */
public class UpdateTest {
	@BeforeClass
	public static void up() throws Exception {
		Phone.start();
		login();
	}

	@Test
	public void componentUpdateReplacesTheComponentWithItsId() throws Exception {
		// A new object under id 5, with the component count unchanged, shows replacement rather
		// than addition.
		Component before = page().findComponentById(5);
		int count = page().components.size();
		click("67:");
		waitFor("the new greeting", () -> page().findComponentById(5) != before);
		assertTrue(page().findComponentById(5).getText().startsWith("Здравствуйте, Анна!"));
		assertEquals("replaced, not added", count, page().components.size());
	}

	@Test
	public void popupCommandOpensAtItsComponentAndRunsItsItem() throws Exception {
		Component logo = page().findComponentById(6);
		click("68:");
		waitFor("the popup menu", () -> {
			// The popup menu is read from the browser screen's private field on each poll, until
			// it is open, aimed at the logo and holds its entry at index 1.
			Command2 menu = (Command2) field(BrowserScreen.class, MainCanvas.emptyScene, "popupMenu");
			return menu != null && menu.open && menu.target == logo && "Обновить".equals(menu.get(1).label);
		});
		// DOWN from the first entry reaches the one at index 1, and FIRE runs it.
		key(DOWN);
		key(FIRE);
		waitFor("the logo updated by the item's action", () -> page().findComponentById(6) != logo);
	}

	@Test
	public void stringEventGoesToTheComponentAndCounterToTheService() throws Exception {
		click("38: событие");
		waitFor("the caption of item 7", () -> ((String) field(LabelItem.class, page().findComponentById(7), "caption")).startsWith("Событие от сервера"));
		click("38: счётчик");
		waitFor("the unread counter of service 1", () -> ProtocolService.getInstance((byte) 1).getUnreadCount() == 3);
		// Service 0 must keep a zero count, so the counter reached only the service it named.
		assertEquals("service 0 untouched", 0, ProtocolService.getInstance((byte) 0).getUnreadCount());
	}
}
