package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.belrivex.mobile.MainCanvas;
import ru.belrivex.mobile.Phone;

/** Service 1: its tab, its login form (local 101) and its unread counter (38). */
public class MessengerLoginTest {
	@BeforeClass
	public static void up() throws Exception {
		Phone.start();
		login();
	}

	static Page form() {
		return ((GameScreen) ProtocolService.getCurrentSession()).getPage();
	}

	/** A tap on the form's item i. */
	static void tapItem(int i) throws Exception {
		Component c = (Component) form().components.elementAt(i);
		tap(c.x + 10, HeaderScreen.getHeaderHeight() + c.y + c.getHeight() / 2 - form().scrollOffset);
	}

	/** Taps the fields and types into their text boxes; DOWN, DOWN to "Войти" (local 101) and FIRE, or a tap on it. */
	static void logIn(String login, String password, boolean byKeys) throws Exception {
		tapItem(1);
		type(login);
		tapItem(3);
		type(password);
		if (byKeys) {
			key(DOWN);
			key(DOWN);
			key(FIRE);
		} else {
			tapItem(6);
		}
	}

	@Test
	public void serviceTabLogsInWithItsForm() throws Exception {
		// the service 0 list is up; RIGHT in the messenger scene goes to the next tab, service 1, with its form
		ProtocolService.selectService(0);
		waitFor("the service 0 list", () -> ProtocolService.getCurrentSession() instanceof ListNode);
		key(RIGHT);
		assertEquals(1, ProtocolService.getCurrentIndex());
		assertTrue(MainCanvas.currentScene() instanceof HomeScreen);
		assertTrue(ProtocolService.getCurrentSession() instanceof GameScreen);
		// a wrong password is refused: a notice, the form stays, the saved password is cleared
		int boxes = MainCanvas.menuStack.size();
		logIn("1002", "9999", true);
		waitFor("the refusal", () -> MainCanvas.menuStack.size() == boxes + 1);
		assertTrue(ProtocolService.getCurrentSession() instanceof GameScreen);
		assertEquals("", Navigator.getString("Options", 14));
		tap(120, 160);
		waitFor("the notice closed by a tap", () -> MainCanvas.menuStack.size() == boxes);
		// the right one brings 1002's list on service 1
		logIn("1002", "2222", false);
		waitFor("the list", () -> ProtocolService.getCurrentSession() instanceof ListNode);
		ListNode list = (ListNode) ProtocolService.getCurrentSession();
		assertNotNull(list.findItem("1001"));
		assertEquals(0, list.findItem("1001").status); // 1001 is not on service 1
		assertEquals("1002", Navigator.getString("Options", 12));
		ProtocolService service = ProtocolService.getInstance((byte) 1);
		assertEquals(1, service.getStatusCode());
		// 1003 logs in to service 1 from another client and writes: the message and the service's unread counter (38)
		MessengerTest.Peer vera = new MessengerTest.Peer(1003, "3333");
		vera.send(101, MessengerTest.Peer.body().b(1).s("1003").s("3333"));
		vera.send(103, MessengerTest.Peer.body().b(1).i(0x55555555).i(0x55555555).i(0x55555555));
		waitFor("1003 online", () -> list.findItem("1003").status == 1);
		vera.send(151, MessengerTest.Peer.body().b(1).s("1002").s("Привет"));
		waitFor("the counter", () -> service.getUnreadCount() == 1 && list.findItem("1003").unread == 1);
		// opening the chat reads it
		service.open("1003");
		waitFor("the counter cleared", () -> service.getUnreadCount() == 0 && service.chat.messages.size() == 1);
	}
}
