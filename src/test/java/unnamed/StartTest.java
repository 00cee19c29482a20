package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;
import ru.belrivex.mobile.Phone;

/** The start, the login page, the 401 bundle, the reconnect, the keep-alive, suspend and the status bar, in one MIDlet's life. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	/** What the stand-in logs ("<< 100", "login 1001"), beside the usual output. */
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@BeforeClass
	public static void up() throws Exception {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public synchronized void write(int b) {
				log.write(b);
				out.write(b);
			}
		}, true, "UTF-8"));
		Phone.start();
	}

	static int count(String line) throws Exception {
		String s = new String(log.toByteArray(), "UTF-8");
		int n = 0;
		for (int i = s.indexOf(line); i >= 0; i = s.indexOf(line, i + 1)) {
			n++;
		}
		return n;
	}

	@Test
	public void a_startPageLeadsToLoginPage() throws Exception {
		assertEquals(Strings.get(Strings.START_TITLE), page().name);
		// the first run installs the shipped splash, so the right soft key opens the login page (79)
		key(SOFT_RIGHT);
		waitFor("the login page", () -> page().findComponentById(1) instanceof ButtonComponent);
		// the number field is selected: FIRE opens its text box, the typed number shows in the field
		key(FIRE);
		type("1001");
		ButtonComponent field = (ButtonComponent) page().findComponentById(1);
		assertEquals("1001", field.getText());
		// and is drawn in a colour that shows on the field's body
		Image image = Image.createImage(240, 320);
		field.paint(image.getGraphics());
		int[] px = new int[(field.width - 6) * (field.height - 6)];
		image.getRGB(px, 0, field.width - 6, field.x + 3, field.y + 3, field.width - 6, field.height - 6);
		int inked = 0;
		for (int p : px) {
			inked += (p & 0xFFFFFF) != Palette.getColor(50) ? 1 : 0;
		}
		assertTrue(inked > 10);
		key(DOWN);
		key(FIRE);
		type("9999");
	}

	@Test
	public void b_wrongPasswordIsRefusedWithServersText() throws Exception {
		// DOWN reaches the login button (local 99)
		key(DOWN);
		key(FIRE);
		waitFor("the server's refusal", () -> stack("messageStack").size() > 0);
		Object banner = stack("messageStack").lastElement();
		Vector lines = (Vector) field(Block.class, field(Banner.class, banner, "panel"), "children");
		assertEquals("Неверный номер или пароль", ((Component) lines.elementAt(0)).text);
		assertFalse(Belrivex.sessionStarted);
		assertEquals(0, Config.userId);
		waitFor("the login page again", () -> page().findComponentById(1) instanceof ButtonComponent);
	}

	@Test
	public void c_loginAppliesAndKeepsTheBundle() throws Exception {
		// the page comes back with the number and password kept and the login button selected
		waitFor("the kept number", () -> "1001".equals(page().findComponentById(1).getText()));
		waitFor("the refusal's banner to go (it takes the keys)", () -> stack("messageStack").isEmpty());
		key(UP);
		key(FIRE);
		type("1111");
		key(DOWN);
		key(FIRE);
		waitFor("the server's start page", () -> "Главная".equals(page().name));
		// the progress screen left with the page: the alert (94) closes back to the page
		click("Сигнал");
		waitFor("the alert", () -> MainCanvas.currentScene() instanceof Alert);
		waitFor("the page again", () -> MainCanvas.currentScene() == MainCanvas.emptyScene);
		waitFor("the bundle", () -> Belrivex.bundleTime > 0);
		assertTrue(count("login 1001") >= 1);
		// strings and colours: kept in Options 28 / 29, where the next start reads them
		byte[] lang = Files.readAllBytes(Paths.get("src/main/resources/lang.txt"));
		byte[] schemes = Files.readAllBytes(Paths.get("src/main/resources/schemes.txt"));
		assertArrayEquals(lang, Navigator.getBytes("Options", 28));
		assertArrayEquals(schemes, Navigator.getBytes("Options", 29));
		assertEquals(Belrivex.bundleTime, Navigator.getLong("Options", 6));
		// skin images: in the record store, and what a new start's file store reads
		byte[] smiles = Files.readAllBytes(Paths.get("stubs/server/data/skin/smiles.png"));
		assertTrue(Belrivex.ui.contains("smiles.png".hashCode()));
		Installer next = new Installer();
		assertTrue(next.contains("smiles.png".hashCode()) && next.contains("splash.png".hashCode()));
		Method load = Installer.class.getDeclaredMethod("load", int.class);
		load.setAccessible(true);
		assertArrayEquals(smiles, (byte[]) load.invoke(next, "smiles.png".hashCode()));
		assertNotNull(next.loadImage("smiles.png"));
	}

	@Test
	public void d_lostConnectionReconnectsAndLogsInAgain() throws Exception {
		// after the 401 the client closes the socket itself and logs in again on a new one
		waitFor("the login after the bundle", () -> count("login 1001") >= 2 && PacketSender.connected);
		int logins = count("login 1001");
		Page shown = page();
		// the stand-in drops every client socket
		Object store = field(server.StandInServer.class, server, "store");
		Method sessions = store.getClass().getDeclaredMethod("sessions");
		sessions.setAccessible(true);
		for (Object s : (java.util.List<?>) sessions.invoke(store)) {
			Method close = s.getClass().getDeclaredMethod("close");
			close.setAccessible(true);
			close.invoke(s);
		}
		waitFor("the login on a new connection", () -> count("login 1001") > logins);
		assertTrue(Belrivex.sessionStarted);
		Thread.sleep(1000);
		assertSame("the automatic re-login keeps the page", shown, page());
	}

	@Test
	public void e_keepAliveRunsEvery50s() throws Exception {
		Thread.sleep(1000);
		int before = count("<< 100");
		Field last = PacketSender.class.getDeclaredField("lastSendTime");
		last.setAccessible(true);
		last.setLong(null, System.currentTimeMillis() - 46000);
		Thread.sleep(2000);
		assertEquals(before, count("<< 100"));
		waitFor("the keep-alive", () -> count("<< 100 (16 bytes)") > before);
	}

	@Test
	public void f_statusBarShowsClockProgressAndUpload() throws Exception {
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		int[] px = new int[1];
		int y = BaseScreen.screenHeight - 2;
		// the clock: the canvas's calendar (the server's time zone) as HH:MM
		java.util.Calendar c = MainCanvas.instance.calendar;
		waitFor("the clock", () -> String.format("%02d:%02d", c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE))
				.equals(field(MainCanvas.class, null, "timeText")));
		assertEquals(3 * 3600000, c.getTimeZone().getRawOffset());
		// progress: a strip of that percent of the width
		MainCanvas.drawStatusBar(g, "", "", false, 50, "", true);
		image.getRGB(px, 0, 1, 60, y, 1, 1);
		assertEquals(Palette.getColor(18), px[0] & 0xFFFFFF);
		image.getRGB(px, 0, 1, 180, y, 1, 1);
		assertNotEquals(Palette.getColor(18), px[0] & 0xFFFFFF);
		// upload: "sending" and its percent above the bar while a slow send runs
		Field progress = PacketSender.class.getDeclaredField("progress");
		progress.setAccessible(true);
		boolean open = BaseScreen.menuOpen;
		try {
			BaseScreen.menuOpen = true;
			PacketSender.slowSend = true;
			progress.setInt(null, 50);
			MainCanvas.drawStatusBar(g, "", "", false, -1, "", true);
			image.getRGB(px, 0, 1, 4 + 50, BaseScreen.screenHeight - MainCanvas.bottomBarHeight() - 4, 1, 1);
			assertNotEquals(Palette.getColor(50), px[0] & 0xFFFFFF);
		} finally {
			PacketSender.slowSend = false;
			BaseScreen.menuOpen = open;
		}
	}

	@Test
	public void g_suspendPausesAndResumeShowsTheCanvas() throws Exception {
		javax.microedition.lcdui.TextBox other = new javax.microedition.lcdui.TextBox("", "", 10, 0);
		Belrivex.display.setCurrent(other);
		waitFor("another screen", () -> Belrivex.display.getCurrent() == other);
		local(54);
		assertFalse((Boolean) field(javax.microedition.midlet.MIDlet.class, Belrivex.instance, "destroyed"));
		org.microemu.MIDletBridge.getMIDletAccess(Belrivex.instance).startApp();
		waitFor("the canvas back", () -> Belrivex.display.getCurrent() == MainCanvas.instance);
		assertTrue(NetworkReader.running && PacketSender.running);
	}

	@Test
	public void h_shutdownEndsTheMidlet() throws Exception {
		local(30);
		assertEnded();
	}

	/** The MIDlet told the emulator it is destroyed, and the frame loop, reader and sender threads stop. */
	static void assertEnded() throws Exception {
		waitFor("the end", () -> (Boolean) field(javax.microedition.midlet.MIDlet.class, Belrivex.instance, "destroyed"));
		assertFalse((Boolean) field(MainCanvas.class, null, "running"));
		assertFalse(NetworkReader.running || PacketSender.running || PacketSender.connected);
	}
}
