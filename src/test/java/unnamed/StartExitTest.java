package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.Phone;

/** The guest login (95) and the exit (53), in a MIDlet of its own. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExitTest {
	@BeforeClass
	public static void up() throws Exception {
		Phone.start();
	}

	@Test
	public void a_guestLoginGetsAndKeepsAnAccount() throws Exception {
		assertEquals(-1, Navigator.getInt("Options", 24));
		local(95);
		waitFor("the server's start page", () -> Belrivex.fromPause && "Главная".equals(page().name));
		// the server made a guest account; its number and password are kept for the next guest login
		int guest = Navigator.getInt("Options", 24);
		assertTrue(guest > 1004);
		assertEquals(guest, Config.userId);
		assertTrue(Navigator.getString("Options", 25).length() > 0);
		assertEquals(Navigator.getString("Options", 25), Config.sessionId);
	}

	@Test
	public void b_exitEndsTheMidlet() throws Exception {
		local(53);
		StartTest.assertEnded();
	}
}
