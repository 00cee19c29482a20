package ru.belrivex.mobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import server.StandInServer;
import unnamed.BrowserScreen;
import unnamed.NetworkReader;
import unnamed.Page;

/**
 * Test harness: the server stand-in on 127.0.0.1 (a copy of its data in target/) and the MIDlet in
 * MicroEmulator's headless 240x320 device, both started once per test JVM; keys, taps and action
 * bytes go in through the client's own entry points.
 */
public final class Phone {
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	public static StandInServer server;
	public static File data;

	public interface Check {
		boolean ok() throws Exception;
	}

	/** Starts the stand-in and the MIDlet and waits for the start page. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		String target = System.getProperty("buildDir", "target");
		data = new File(target, "server-data");
		copy(Paths.get("stubs/server/data"), data.toPath());
		server = new StandInServer(0, data, new File("src/main/resources")).start();
		File jad = new File(target, "test.jad");
		try (FileOutputStream out = new FileOutputStream(jad)) {
			out.write(("MIDlet-Name: Belrivex\nMIDlet-Version: 1.0\nSERVER: socket://127.0.0.1:" + server.getPort() + "\n").getBytes("UTF-8"));
		}
		final String[] args = { "--appclassloader", "system", "--rms", "memory", "--device",
				"org/microemu/device/resizable/phone240x320.xml", "ru.belrivex.mobile.Belrivex", "--propertiesjad", jad.getPath() };
		Thread t = new Thread(() -> org.microemu.app.Headless.main(args), "emulator");
		t.setDaemon(true);
		t.start();
		// the client's classes are first touched once the MIDlet runs in the emulator
		waitFor("the MIDlet", () -> Belrivex.display != null);
		waitFor("the start page", () -> page() != null && MainCanvas.currentScene() == MainCanvas.emptyScene);
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path q = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(q);
				} else {
					Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Waits up to 10 s for the check, else fails with what was awaited. */
	public static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		Throwable last = null;
		while (System.currentTimeMillis() < end) {
			try {
				if (check.ok()) {
					return;
				}
			} catch (Exception | AssertionError e) {
				last = e;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what + (last != null ? ": " + last : ""));
	}

	/** Presses and releases a key, as the phone does. */
	public static void key(int code) throws Exception {
		MainCanvas.instance.keyPressed(code);
		Thread.sleep(60);
		MainCanvas.instance.keyReleased(code);
		Thread.sleep(300);
	}

	/** A tap at x, y. */
	public static void tap(int x, int y) throws Exception {
		MainCanvas.instance.pointerPressed(x, y);
		Thread.sleep(60);
		MainCanvas.instance.pointerReleased(x, y);
		Thread.sleep(300);
	}

	/** Runs local command n, as a link's action bytes do. */
	public static void local(int n) {
		NetworkReader.onPacket(new byte[] { 1, (byte) (n >> 8), (byte) n });
	}

	/** The page the browser shows. */
	public static Page page() {
		BrowserScreen browser = MainCanvas.emptyScene;
		return browser == null ? null : browser.getCurrentPage();
	}

	/** The first component of the shown page, inside blocks too, whose text starts with the given text. */
	public static unnamed.Component find(String text) throws Exception {
		return find(page().components, text);
	}

	private static unnamed.Component find(java.util.Vector items, String text) throws Exception {
		for (int i = 0; i < items.size(); i++) {
			unnamed.Component c = (unnamed.Component) items.elementAt(i);
			if (c.getText() != null && c.getText().startsWith(text) || c.name != null && c.name.startsWith(text)) {
				return c;
			}
			if (c instanceof unnamed.Block) {
				java.lang.reflect.Field f = unnamed.Block.class.getDeclaredField("children");
				f.setAccessible(true);
				unnamed.Component inner = find((java.util.Vector) f.get(c), text);
				if (inner != null) {
					return inner;
				}
			}
		}
		return null;
	}

	/** Fires the action of the shown page's component with that text, as a click on it does. */
	public static void click(String text) throws Exception {
		unnamed.Component c = find(text);
		if (c == null) {
			throw new AssertionError("no item " + text + " on " + page().name);
		}
		c.activate();
	}

	/** One of MainCanvas's private stacks (messageStack, panelStack, sceneStack). */
	public static java.util.Vector stack(String name) throws Exception {
		java.lang.reflect.Field f = MainCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return (java.util.Vector) f.get(null);
	}

	/** Logs in as 1001 through the login page and waits for the start page and the reconnect after the 401 bundle. */
	public static void login() throws Exception {
		local(79);
		waitFor("the login page", () -> page().findComponentById(1) instanceof unnamed.ButtonComponent);
		((unnamed.ButtonComponent) page().findComponentById(1)).sendText("1001");
		((unnamed.ButtonComponent) page().findComponentById(2)).sendText("1111");
		local(99);
		waitFor("the server's start page", () -> "Главная".equals(page().name));
		waitFor("the connection after the bundle", () -> Belrivex.startTime > 0 && unnamed.PacketSender.connected);
		Thread.sleep(300);
	}

	/** A finger drag from (x, y0) to (x, y1) in five moves, then the release there. */
	public static void drag(int x, int y0, int y1) throws Exception {
		MainCanvas.instance.pointerPressed(x, y0);
		Thread.sleep(150);
		for (int k = 1; k <= 5; k++) {
			MainCanvas.instance.pointerDragged(x, y0 + (y1 - y0) * k / 5);
			Thread.sleep(30);
		}
		MainCanvas.instance.pointerReleased(x, y1);
		Thread.sleep(300);
	}

	/** Only the release of a key, as the emulator hands it on after another screen took the press. */
	public static void release(int code) throws Exception {
		MainCanvas.instance.keyReleased(code);
		Thread.sleep(300);
	}
}
