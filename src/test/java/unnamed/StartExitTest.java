package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;
import ru.belrivex.mobile.Phone;

/** The guest login (95) and the exit (53), in a MIDlet of its own. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExitTest {
	@BeforeClass
	public static void up() throws Exception {
		Phone.start();
	}

	/** The login page (79) from the start page's right soft key or the server page's link. */
	static void loginPage(boolean first) throws Exception {
		if (first) {
			key(SOFT_RIGHT);
		} else {
			click("Вход (другой номер)");
		}
		waitFor("the login page", () -> page().findComponentById(1) instanceof ButtonComponent);
	}

	@Test
	public void a_guestLoginGetsAndKeepsAnAccount() throws Exception {
		assertEquals(-1, Navigator.getInt("Options", 24));
		// the guest button "Вход", in the titled box over the number field: UP, UP and FIRE
		loginPage(true);
		key(UP);
		key(UP);
		key(FIRE);
		waitFor("the server's start page", () -> Belrivex.sessionStarted && "Главная".equals(page().name));
		// the server made a guest account; its number and password are kept for the next guest login
		int guest = Navigator.getInt("Options", 24);
		assertTrue(guest > 1004);
		assertEquals(guest, Config.userId);
		assertTrue(Navigator.getString("Options", 25).length() > 0);
		assertEquals(Navigator.getString("Options", 25), Config.password);
		// a second guest login, by a tap on the button, logs in to the kept account and gets the start page again
		loginPage(false);
		Component button = (Component) ((java.util.Vector) field(Block.class, page().components.elementAt(0), "children")).lastElement();
		tap(button.x + 10, MainCanvas.emptyScene.getTopY() + button.y + button.getHeight() / 2 - page().scrollOffset);
		waitFor("the server's start page", () -> "Главная".equals(page().name));
		assertEquals(guest, Config.userId);
	}

	@Test
	public void b_exitEndsTheMidlet() throws Exception {
		local(53);
		StartTest.assertEnded();
	}
}
