package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.Phone;

public class LoginTest {
	@BeforeClass
	public static void up() throws Exception {
		Phone.start();
	}

	@Test
	public void loginPageLogsInAgainstTheServer() throws Exception {
		local(79);
		waitFor("the login page", () -> page().findComponentById(1) instanceof ButtonComponent);
		((ButtonComponent) page().findComponentById(1)).sendText("1001");
		((ButtonComponent) page().findComponentById(2)).sendText("1111");
		local(99);
		waitFor("the session", () -> Belrivex.fromPause);
		waitFor("the server's start page", () -> "Главная".equals(page().name));
	}
}
