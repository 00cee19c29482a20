// Stand-in for the product's server: one client connection, reading its frames and answering them.
package server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Session implements Runnable {
	/** Minimum time the client keeps its progress screen up before the first page (77 reply). */
	static final int MIN_PAGE_MS = 500;
	static final String TIME_ZONE = "GMT+3";

	private final Socket socket;
	private final Store store;
	private final DataOutputStream out;
	volatile Store.Account account;
	/** The account this client is logged in as on messenger service 0 and 1 (null: not logged in), and its status there. */
	final Store.Account[] who = new Store.Account[2];
	final byte[] status = new byte[2];
	/** A 401 went out on this connection: the client reads nothing after it. */
	boolean bundled;
	/** Per service, the contacts whose messages this client has not opened yet (one entry a message). */
	final List<Integer>[] unread = new List[] {new ArrayList<Integer>(), new ArrayList<Integer>()};

	Session(Socket socket, Store store) throws IOException {
		this.socket = socket;
		this.store = store;
		this.out = new DataOutputStream(socket.getOutputStream());
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** Server frame: short type, int length, body (PayloadCodec.decode is the identity, so the body goes out plain). */
	synchronized void send(int type, byte[] body) throws IOException {
		out.writeShort(type);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	void send(int type, Buf body) throws IOException {
		send(type, body.get());
	}

	public void run() {
		store.join(this);
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int n;
				try {
					n = in.readInt();
				} catch (EOFException e) {
					break;
				}
				if (n < 2 || n > 16 << 20) {
					throw new IOException("bad frame length " + n);
				}
				byte[] frame = new byte[n];
				in.readFully(frame);
				// short type, int sequence, then int length and the body; the body is taken as all the rest.
				DataInputStream f = new DataInputStream(new ByteArrayInputStream(frame));
				int type = f.readShort();
				if (f.available() >= 4) {
					f.readInt();
				}
				if (f.available() >= 4) {
					f.readInt();
				}
				byte[] body = new byte[f.available()];
				f.readFully(body);
				log("<< " + type + " (" + body.length + " bytes)");
				try {
					handle(type, body);
				} catch (IOException e) {
					if (socket.isClosed()) {
						throw e;
					}
					log("bad packet " + type + ": " + e);
				} catch (RuntimeException e) {
					// A request naming no page, scene or menu, or with a malformed field: error code 71 with the type.
					log("bad packet " + type + ": " + e);
					send(71, new Buf().h(type));
				}
			}
		} catch (IOException e) {
			if (!socket.isClosed()) {
				log("connection: " + e);
			}
		} finally {
			store.leave(this);
			close();
			if (account != null) {
				store.keep(account.number, who, status);
			}
			Messenger.left(this, store);
		}
	}

	void log(String s) {
		System.out.println("[" + (account != null ? account.number : socket.getPort()) + "] " + s);
	}

	private void handle(int type, byte[] body) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		if (type == 77) {
			login(in);
			return;
		}
		if (account == null && type != 1701 && type != 1713 && type != Pages.GO && type != 400 && type != 100) {
			// Before a login only the login page's own requests (register, recover, their pages, images) count.
			log("ignored before login: " + type);
			return;
		}
		switch (type) {
			case 78:
				in.readByte();
				send(100, new Buf().b(1));
				break;
			case 100:
				send(100, new Buf().b(0));
				break;
			case 400: {
				int count = in.readShort();
				Buf reply = new Buf().h(count);
				for (int k = 0; k < count; k++) {
					String url = in.readUTF();
					String key = url;
					if (in.readByte() == 1) {
						key = url + "?" + in.readInt() + "x" + in.readInt();
					}
					reply.i(key.hashCode()).bytes(store.image(url));
				}
				send(400, reply);
				break;
			}
			case Pages.GO: {
				String name = in.readUTF();
				page(name, values(in, 7 + new Buf().s(name).size()));
				break;
			}
			case Pages.ASK:
				ask(in.readUTF());
				break;
			case 1701:
				page("register", new ArrayList<String>());
				break;
			case 1713:
				page("recover", new ArrayList<String>());
				break;
			case 5802: { // typed address (local 515) or a notice's link: that page of the page file, else a search
				String text = in.readUTF().trim();
				List<String> v = new ArrayList<String>();
				v.add(text);
				page(store.pages().pages.containsKey(text) ? text : "found", v);
				break;
			}
			case 69: {
				boolean topUp = in.readByte() == 1;
				String number = in.readUTF();
				send(2, new Buf().s(topUp ? "Пополнение" : "Перевод").s("Отказано: счёт " + account.number + " не оплачен, "
						+ (topUp ? "пополнение " : "перевод на ") + number + " не выполнен."));
				break;
			}
			case 703: {
				int v = in.readInt();
				send(37, new Buf().s("Запрос " + v + ": свободно " + in.readLong() / 1024 + " КБ").l(4000).i(0));
				break;
			}
			case 5501: {
				int id = in.readInt();
				in.readInt();
				int length = in.readInt();
				log("photo " + id + " announced, " + length + " bytes");
				send(7, new Buf().i(id));
				break;
			}
			case 5502: {
				int id = in.readInt();
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				log("upload " + id + " stored as " + store.upload(account.number, id, bytes));
				send(70, new Buf().h(5502).b(0));
				break;
			}
			default:
				if (!Messenger.handle(this, store, type, in)) {
					log("not handled: " + type);
				}
		}
	}

	/** 77: int account, UTF password, byte 3, byte 3, UTF build, int refId, long startTime, UTF localAddress. */
	private void login(DataInputStream in) throws IOException {
		int number = in.readInt();
		String password = in.readUTF();
		in.readByte();
		in.readByte();
		String build = in.readUTF();
		in.readInt();
		long startTime = in.readLong();
		Store.Account a = store.account(number);
		if (number == 0 && password.length() == 0) {
			a = store.newAccount(null, true);
		} else if (a == null || !a.password.equals(password)) {
			send(77, new Buf().b(0).s("Неверный номер или пароль"));
			log("login refused: " + number);
			return;
		}
		// A user's login (local 95, 99) waits for the start page; the client's automatic re-login after a lost
		// connection keeps the page it shows. Both write the same fields (PacketSender appends the local address to a
		// user's login too), but the re-login goes out ahead of the packet that made the client reconnect.
		boolean first = !frameFollows();
		account = a;
		log("login " + a.number + " (" + a.name + "), build " + build);
		Buf reply = new Buf().b(1).s(a.name).i((int) (System.currentTimeMillis() / 1000)).i(MIN_PAGE_MS).s(TIME_ZONE);
		if (a.guest) {
			reply.i(a.number).s(a.password);
		}
		send(77, reply);
		if (first) {
			page("start", new ArrayList<String>());
		} else {
			// A re-login after a reconnect: the client still has its messenger lists, so its services carry on.
			Object[] kept = store.kept(a.number);
			if (kept != null) {
				System.arraycopy((Store.Account[]) kept[0], 0, who, 0, 2);
				System.arraycopy((byte[]) kept[1], 0, status, 0, 2);
				Messenger.resume(this, store);
			}
		}
		if (startTime < store.bundleTime()) {
			bundle();
		}
	}

	/** Whether another frame arrives within a second, before any answer: the client sends nothing after its own login. */
	private boolean frameFollows() throws IOException {
		for (int k = 0; k < 50 && socket.getInputStream().available() == 0; k++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		return socket.getInputStream().available() > 0;
	}

	/** 401: short n, n x (int fileName.hashCode(), int length, bytes). The client closes the socket after it. */
	void bundle() throws IOException {
		List<File> files = store.bundle();
		Buf b = new Buf().h(files.size());
		for (File f : files) {
			b.i(f.getName().hashCode()).bytes(Store.read(f));
		}
		send(401, b);
		bundled = true;
	}

	/**
	 * Values after a page request's name: UTF strings as long as they fit. A search template ends in the int offset of
	 * its text (7 + the name's UTF, Pages.action), which is no value.
	 */
	private static List<String> values(DataInputStream in, int searchOffset) throws IOException {
		List<String> v = new ArrayList<String>();
		while (in.available() >= 2) {
			in.mark(4);
			if (in.available() == 4 && in.readInt() == searchOffset) {
				break;
			}
			in.reset();
			int len = in.readUnsignedShort();
			if (len > in.available()) {
				break;
			}
			byte[] b = new byte[len];
			in.readFully(b);
			v.add(new DataInputStream(new ByteArrayInputStream(new Buf().h(len).raw(b).get())).readUTF());
		}
		return v;
	}

	/** The values a page's {key}s are filled from. */
	Map<String, String> vars(List<String> values) {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("name", account != null ? account.name : "");
		vars.put("number", account != null ? Integer.toString(account.number) : "");
		// The contact list for a page's "contacts" line: number, name, status on service 0, a line each.
		StringBuilder contacts = new StringBuilder();
		if (account != null) {
			for (List<Integer> g : account.groups.values()) {
				for (Integer n : g) {
					contacts.append(n).append('\t').append(store.contactName(account, n)).append('\t')
							.append(Messenger.statusOf(store, n.intValue(), 0)).append('\n');
				}
			}
		}
		vars.put("contacts", contacts.toString());
		StringBuilder users = new StringBuilder();
		int count = 0;
		for (Session s : store.sessions()) {
			if (s.account != null) {
				count++;
				users.append(users.length() > 0 ? ", " : "").append(s.account.name);
			}
		}
		vars.put("online", Integer.toString(count));
		vars.put("users", users.toString());
		vars.put("time", new SimpleDateFormat("HH:mm:ss").format(new Date()));
		vars.put("q", "");
		vars.put("count", Integer.toString(values.size()));
		long sum = 0;
		for (String v : values) {
			for (String n : v.split("[^0-9-]+")) {
				try {
					sum += n.length() > 0 ? Long.parseLong(n) : 0;
				} catch (NumberFormatException e) {
				}
			}
		}
		vars.put("sum", Long.toString(sum));
		for (int k = 0; k < values.size(); k++) {
			vars.put("v" + (k + 1), values.get(k));
			if (values.get(k).length() > 0 && vars.get("q").length() == 0) {
				vars.put("q", values.get(k));
			}
		}
		return vars;
	}

	/** 66 for a named page of the page file, or error 71 {404} when there is none. */
	void page(String name, List<String> values) throws IOException {
		Pages pages = store.pages();
		Pages.Node p = pages.pages.get(name);
		if (p == null || account == null && !name.startsWith("register") && !name.equals("recover")) {
			send(71, new Buf().h(404));
			return;
		}
		Map<String, String> vars = vars(values);
		if (name.equals("registered") && vars.get("q").length() == 0) {
			page("register", values);
			return;
		}
		if (name.equals("registered")) {
			// Registration: a new account named by the submitted text; its number and password go on the page.
			Store.Account a = store.newAccount(vars.get("q"), false);
			vars.put("newnumber", Integer.toString(a.number));
			vars.put("newpassword", a.password);
		}
		send(66, pages.page(p, vars));
	}

	/**
	 * A link's "ask:TYPE|field|field...": the server sends message TYPE built from the link's own fields. Layout
	 * letters: s UTF, b byte, h short, i int, l long, a action bytes, f a data file's bytes.
	 */
	private void ask(String spec) throws IOException {
		String[] f = spec.split("\\|", -1);
		int type = Integer.parseInt(f[0]);
		Pages pages = store.pages();
		Map<String, String> vars = vars(new ArrayList<String>());
		Buf b = new Buf();
		switch (type) {
			case 55: // page name, width %, height %
				b.b(-125).raw(pages.page(pages.pages.get(f[1]), vars)).b(49).i(Pages.number(f[2])).b(50).i(Pages.number(f[3])).b(0);
				break;
			case 60:
				b.raw(pages.scene(pages.scenes.get(f[1]), vars));
				break;
			case 61:
			case 62:
				b.raw(pages.sprites(pages.scenes.get(f[1]), vars));
				break;
			case 66:
				page(f[1], new ArrayList<String>());
				return;
			case 67: // page name, component id
				b.raw(pages.component(pages.find(pages.pages.get(f[1]), f[2]), vars));
				break;
			case 68: // target component id, menu name
				b.i(Pages.number(f[1])).raw(pages.menu(pages.menus.get(f[2]), vars));
				break;
			case 72:
				b.h(f.length - 1);
				for (int k = 1; k < f.length; k++) {
					b.i(Pages.number(f[k]));
				}
				break;
			case 400: // push images: names under images/
				b.h(f.length - 1);
				for (int k = 1; k < f.length; k++) {
					b.i(f[k].hashCode()).bytes(store.image(f[k]));
				}
				break;
			case 401:
				bundle();
				return;
			case 109:
			case 110:
			case 111:
			case 112:
			case 125:
				Messenger.change(this, store, type, f);
				return;
			default: {
				String layout = LAYOUTS.get(type);
				if (layout == null) {
					send(71, new Buf().h(type));
					return;
				}
				for (int k = 1; k < f.length && k <= layout.length(); k++) {
					String v = Pages.fill(f[k], vars);
					switch (layout.charAt(k - 1)) {
						case 's': b.s(v); break;
						case 'b': b.b(Pages.number(v)); break;
						case 'h': b.h(Pages.number(v)); break;
						case 'i': b.i(Pages.number(v)); break;
						case 'l': b.l(Long.parseLong(v)); break;
						case 'a': b.bytes(v.length() == 0 ? null : pages.action(v, vars)); break;
						default: b.bytes(v.length() == 0 ? null : store.file(v));
					}
				}
			}
		}
		send(type, b);
	}

	private static final Map<Integer, String> LAYOUTS = new HashMap<Integer, String>();

	static {
		String[] l = {"2:ss", "3:s", "4:ssssba", "7:i", "21:hf", "36:sssaab", "37:slib", "38:iis", "70:hb", "71:h", "100:b",
				"670:sssll", "1001:sb"};
		for (String s : l) {
			LAYOUTS.put(Integer.valueOf(s.substring(0, s.indexOf(':'))), s.substring(s.indexOf(':') + 1));
		}
	}
}
