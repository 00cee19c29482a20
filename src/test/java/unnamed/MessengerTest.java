package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;
import ru.belrivex.mobile.Phone;

/** Service 0 (the account's own messenger) of 1001, with 1002 as a second client on a raw socket. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerTest {
	static ProtocolService service;
	static Peer boris;

	/** A second client in the client's frame format: int n, short type, int sequence, int length, body. */
	static final class Peer implements Runnable {
		final Socket socket;
		final DataOutputStream out;
		final List<Object[]> got = new ArrayList<Object[]>();

		Peer(int account, String password) throws IOException {
			socket = new Socket("127.0.0.1", Phone.server.getPort());
			out = new DataOutputStream(socket.getOutputStream());
			Thread t = new Thread(this);
			t.setDaemon(true);
			t.start();
			// 77, then 103 for service 0, as the client does on its first page; no 401 (startTime in the future)
			send(77, body().i(account).s(password).b(3).b(3).s("peer").i(0).l(Long.MAX_VALUE).s(""));
			send(103, body().b(0).i(0x55555555).i(0x55555555).i(0x55555555));
		}

		static final class Body extends DataOutputStream {
			Body() {
				super(new ByteArrayOutputStream());
			}

			Body b(int v) throws IOException { writeByte(v); return this; }
			Body i(int v) throws IOException { writeInt(v); return this; }
			Body l(long v) throws IOException { writeLong(v); return this; }
			Body s(String v) throws IOException { writeUTF(v); return this; }
			byte[] get() { return ((ByteArrayOutputStream) out).toByteArray(); }
		}

		static Body body() {
			return new Body();
		}

		synchronized void send(int type, Body body) throws IOException {
			byte[] b = body.get();
			out.writeInt(10 + b.length);
			out.writeShort(type);
			out.writeInt(0);
			out.writeInt(b.length);
			out.write(b);
			out.flush();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					int type = in.readShort();
					byte[] b = new byte[in.readInt()];
					in.readFully(b);
					synchronized (got) {
						got.add(new Object[] {Integer.valueOf(type), new String(b, "UTF-8")});
					}
				}
			} catch (IOException e) {
			}
		}

		boolean got(int type, String text) {
			synchronized (got) {
				for (Object[] f : got) {
					if (((Integer) f[0]).intValue() == type && ((String) f[1]).indexOf(text) >= 0) {
						return true;
					}
				}
			}
			return false;
		}
	}

	@BeforeClass
	public static void up() throws Exception {
		Phone.start();
		// a message for 1001 while it is not connected: kept by the server as an offline one
		boris = new Peer(1002, "2222");
		waitFor("1002 on service 0", () -> boris.got(103, "Анна"));
		boris.send(151, Peer.body().b(0).s("1001").s("Пока тебя не было"));
		login();
		service = ProtocolService.getInstance((byte) 0);
		waitFor("the contact list", () -> service.getSession() instanceof ItemList);
	}

	static ItemList list() {
		return (ItemList) service.getSession();
	}

	@Test
	public void a_listShowsGroupsStatusesAndFolds() throws Exception {
		ProtocolService.selectService(0);
		assertTrue(MainCanvas.currentScene() instanceof HomeScreen);
		ItemList list = list();
		assertEquals("Друзья", list.getGroup(0).name);
		assertEquals("Работа", list.getGroup(1).name);
		assertEquals(2, list.getGroup(0).size());
		assertEquals(1, list.findItem("1002").status); // 1002 is connected
		assertEquals(0, list.findItem("1003").status);
		// the offline message (171) counts unread on its contact
		waitFor("the offline message", () -> list.findItem("1002").unread == 1);
		assertTrue(list.findItem("1002").getText().endsWith("(1)"));
		// UP from the first contact is its group's header; FIRE folds it, and again unfolds it
		key(UP);
		assertSame(list.getGroup(0), list.getCurrentSelection());
		key(FIRE);
		assertFalse(list.getGroup(0).isExpanded());
		key(DOWN);
		assertSame(list.getGroup(1), list.getCurrentSelection());
		key(UP);
		key(FIRE);
		assertTrue(list.getGroup(0).isExpanded());
		// another account's status reaches the list (105)
		Peer vera = new Peer(1003, "3333");
		waitFor("Вера online", () -> list().findItem("1003").status == 1);
		vera.socket.close();
		waitFor("Вера offline", () -> list().findItem("1003").status == 0);
	}

	/** Local 161 (the contact menu's "Написать") for that contact, the text in its box and OK. */
	static void write(String key, String name, String text) throws Exception {
		NetworkReader.onPacket(Peer.body().b(1).b(0).b(161).s(key).s(name).b(0).get());
		waitFor("the text box", () -> Belrivex.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) Belrivex.display.getCurrent();
		box.setString(text);
		service.commandAction(Commands.ok, box);
	}

	@Test
	public void b_chatOpensWithHistorySendsAndReceives() throws Exception {
		// FIRE on Борис opens the chat, whose history (108) holds the offline message
		key(DOWN);
		assertEquals("1002", list().getCurrentSelection().getKey());
		key(FIRE);
		waitFor("the chat", () -> service.screen != null && service.chat.messages.size() == 1);
		assertEquals(0, service.chat.unread);
		assertTrue(((MessageGroup) service.chat.messages.elementAt(0)).incoming);
		// local 161 opens the text box; OK sends 151 and the message shows in the chat
		write("1002", "Борис", "Привет~Борис");
		waitFor("1002 gets it", () -> boris.got(151, "Привет-Борис"));
		waitFor("the server's answer ending the wait", () -> !BaseScreen.menuOpen);
		assertEquals(2, service.chat.messages.size());
		assertFalse(((MessageGroup) service.chat.messages.elementAt(1)).incoming);
		assertTrue(MainCanvas.currentScene() instanceof HomeScreen);
		// 1002 types (152) and answers (151): the mark and the message show in the open chat
		boris.send(152, Peer.body().b(0).s("1001").b(1));
		waitFor("the typing mark", () -> service.chat.typing && service.hasTyping());
		boris.send(152, Peer.body().b(0).s("1001").b(0));
		boris.send(151, Peer.body().b(0).s("1001").s("И тебе привет"));
		waitFor("the answer", () -> service.chat.messages.size() == 3 && !service.hasTyping());
		Page chat = service.screen.getPage();
		assertEquals(3 * 2, chat.components.size());
		// the right soft key closes the chat; a message then counts unread
		key(SOFT_RIGHT);
		assertNull(service.screen);
		boris.send(151, Peer.body().b(0).s("1001").s("Ещё"));
		waitFor("unread", () -> list().findItem("1002").unread == 1);
	}

	@Test
	public void c_local160OpensChatAndProfile() throws Exception {
		// the ICQ tab shown first (RIGHT); 160 then makes service 0 current again
		waitFor("the banners gone (they take the keys)", () -> stack("messageStack").isEmpty());
		key(RIGHT);
		assertEquals(1, ProtocolService.getCurrentIndex());
		// local 160 with an id not in the list: a temporary contact in "not in list", its chat open
		NetworkReader.onPacket(Peer.body().b(1).b(0).b(160).i(0).i(1004).get());
		waitFor("the chat", () -> service.screen != null && "1004".equals(service.chat.getKey()));
		assertTrue(MainCanvas.currentScene() instanceof HomeScreen);
		assertEquals(0, ProtocolService.getCurrentIndex());
		// the contact menu's third entry asks for the profile (117), shown in a box
		int boxes = MainCanvas.menuStack.size();
		NetworkReader.onPacket(service.chat.getCommand().get(2).action);
		waitFor("the profile", () -> MainCanvas.menuStack.size() == boxes + 1);
		assertTrue(NoticeTest.text(MainCanvas.menuStack.lastElement()).indexOf("Номер: 1004") >= 0);
		key(SOFT_RIGHT);
	}

	/** The server's contacts page, from the start page's link. */
	static void contactsPage() throws Exception {
		for (int i = 0; i < 3 && !"Главная".equals(page().name); i++) {
			key(SOFT_RIGHT);
		}
		click("Контакты и чаты");
		waitFor("the contacts page", () -> "Контакты".equals(page().name));
	}

	@Test
	public void d_contactsAddedRemovedRenamedMoved() throws Exception {
		// the contacts page's edit link, focused and pressed; the page then lists the new name
		for (int i = 0; i < 3 && MainCanvas.currentScene() != MainCanvas.emptyScene; i++) {
			key(SOFT_RIGHT);
		}
		contactsPage();
		PageTest.focus("111:");
		key(FIRE);
		waitFor("renamed", () -> "Боря".equals(list().findItem("1002").label));
		contactsPage();
		assertNotNull(find("Боря ("));
		ask("112|0|1002|Работа");
		waitFor("moved", () -> list().getGroup(1).findItem("1002") != null && list().getGroup(0).findItem("1002") == null);
		ask("109|0|1003");
		waitFor("removed", () -> list().findItem("1003") == null);
		// added to a group the list lacks: the group comes first (106), else the client drops the contact
		ask("110|0|1003|Семья");
		waitFor("added", () -> list().getGroup(2) != null && list().getGroup(2).findItem("1003") != null);
		assertEquals("Семья", list().getGroup(2).name);
	}

	@Test
	public void e_chatOptionsOfTheSettingsPage() throws Exception {
		// local 52 shows the settings; "no groups" (10) checked and saved (local 40) makes the list flat
		local(52);
		waitFor("the settings", () -> page().findComponentById(10) instanceof ListComponent);
		((ListComponent) page().findComponentById(10)).checked = true;
		((ListComponent) page().findComponentById(8)).checked = true;
		local(40);
		waitFor("the flat list", () -> service.getSession() instanceof MenuBuilder);
		assertTrue(Navigator.getBoolean("Options", 17));
		// "hide offline" (8, Options 16) on: 1003 is offline, 1002 connected
		assertTrue(ProtocolService.isHideOffline());
		assertFalse(service.getSession().findItem("1003").isVisible());
		assertTrue(service.getSession().findItem("1002").isVisible());
		// and back to groups
		local(52);
		waitFor("the settings", () -> page().findComponentById(10) instanceof ListComponent && ((ListComponent) page().findComponentById(10)).checked);
		((ListComponent) page().findComponentById(10)).checked = false;
		((ListComponent) page().findComponentById(8)).checked = false;
		local(40);
		waitFor("the grouped list", () -> service.getSession() instanceof ItemList);
		assertFalse(Navigator.getBoolean("Options", 17));
		assertTrue(service.getSession().findItem("1003").isVisible());
	}

	@Test
	public void f_serviceClosed() throws Exception {
		ask("125|0");
		waitFor("closed", () -> service.getSessionScreen() == null);
		// the messenger still shows the service tabs
		ProtocolService.selectService(0);
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
		MainCanvas.currentScene().paint(image.getGraphics());
		int[] row = new int[240];
		image.getRGB(row, 0, 240, 0, MainCanvas.emptyScene.getHeaderHeight() + 2, 240, 1);
		int inked = 0;
		for (int p : row) {
			inked += (p & 0xFFFFFF) != Palette.getColor(50) ? 1 : 0;
		}
		assertTrue(inked > 100);
		waitFor("the banners gone (they take the keys)", () -> stack("messageStack").isEmpty());
		key(RIGHT);
		assertEquals(1, ProtocolService.getCurrentIndex());
		waitFor("1002 sees 1001 offline", () -> boris.got(105, "1001\u0000"));
	}

	@Test
	public void g_secondLoginBringsItsOwnList() throws Exception {
		// 1001 on another client; 1002 leaves there and logs in here through "Вход (другой номер)"
		Peer anna = new Peer(1001, "1111");
		waitFor("1001 on service 0", () -> anna.got(103, "Вера"));
		boris.socket.close();
		waitFor("1001 sees 1002 offline", () -> anna.got(105, "1002\u0000"));
		waitFor("the banners gone", () -> stack("messageStack").isEmpty());
		for (int i = 0; i < 6 && !(MainCanvas.currentScene() == MainCanvas.emptyScene && "Главная".equals(page().name)); i++) {
			PageTest.press(SOFT_RIGHT);
		}
		PageTest.focus("Вход (другой");
		key(FIRE);
		waitFor("the login page", () -> page().findComponentById(1) instanceof ButtonComponent);
		PageTest.press(UP);
		PageTest.press(UP);
		key(FIRE);
		type("1002");
		key(DOWN);
		key(FIRE);
		type("2222");
		key(DOWN);
		key(FIRE);
		waitFor("1002's own list", () -> list().findItem("1001") != null && list().findItem("1001").status == 1);
		assertNull(list().findItem("1004"));
		waitFor("1001 sees 1002 online", () -> anna.got(105, "1002\u0001"));
		// his message reaches 1001
		ProtocolService.selectService(0);
		write("1001", "Анна", "Это Борис");
		waitFor("1001 gets it", () -> anna.got(151, "Это Борис"));
	}
}
