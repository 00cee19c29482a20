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
		java.util.Vector items = new java.util.Vector();
		all(page().components, items);
		for (int i = 0; i < items.size(); i++) {
			unnamed.Component c = (unnamed.Component) items.elementAt(i);
			if (c.getText() != null && c.getText().startsWith(text) || c.name != null && c.name.startsWith(text)) {
				return c;
			}
		}
		return null;
	}

	/** Adds the items to out, each followed by the children of a block. */
	public static void all(java.util.Vector items, java.util.Vector out) throws Exception {
		for (int i = 0; i < items.size(); i++) {
			unnamed.Component c = (unnamed.Component) items.elementAt(i);
			out.addElement(c);
			if (c instanceof unnamed.Block) {
				all((java.util.Vector) field(unnamed.Block.class, c, "children"), out);
			}
		}
	}

	/** A private field of o, declared in class c (o null: a static one). */
	public static Object field(Class<?> c, Object o, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A private field declared in o's own class. */
	public static Object field(Object o, String name) throws Exception {
		return field(o.getClass(), o, name);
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
		return (java.util.Vector) field(MainCanvas.class, null, name);
	}

	/** Runs the action bytes of a stand-in page's "ask:SPEC" link: route 0, server type 6000, the spec as UTF. */
	public static void ask(String spec) throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(b);
		out.writeByte(0);
		out.writeShort(6000);
		out.writeInt(spec.getBytes("UTF-8").length + 2);
		out.writeUTF(spec);
		NetworkReader.onPacket(b.toByteArray());
	}

	/** Types into the TextBox the selected field opened, and OK, as a user does. */
	public static void type(String text) throws Exception {
		waitFor("the text box", () -> Belrivex.display.getCurrent() instanceof unnamed.InputBox);
		unnamed.InputBox box = (unnamed.InputBox) Belrivex.display.getCurrent();
		box.setString(text);
		box.commandAction((javax.microedition.lcdui.Command) field(box, "ok"), box);
		waitFor("the canvas", () -> Belrivex.display.getCurrent() == MainCanvas.instance);
	}

	/** Logs in as 1001 through the login page and waits for the start page and the reconnect after the 401 bundle. */
	public static void login() throws Exception {
		local(79);
		waitFor("the login page", () -> page().findComponentById(1) instanceof unnamed.ButtonComponent);
		((unnamed.ButtonComponent) page().findComponentById(1)).sendText("1001");
		((unnamed.ButtonComponent) page().findComponentById(2)).sendText("1111");
		local(99);
		waitFor("the server's start page", () -> Belrivex.sessionStarted && "Главная".equals(page().name));
		// the skin bundle (401) comes last and ends that connection; the client then connects again
		waitFor("the connection after the bundle", () -> Belrivex.bundleTime > 0 && unnamed.PacketSender.connected && !unnamed.PacketSender.needReconnect);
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
