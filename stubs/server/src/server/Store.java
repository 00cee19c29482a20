// Stand-in for the product's server: its data folder (accounts, pages, images, skin, uploads) and who is online.
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * accounts.txt (and accounts.created.txt, written at run time), one account a line: number|password|name|contacts[|guest], where contacts is
 * "Group:number,number;Group:number". pages.txt: see Pages. images/: files sent for packet 400, looked up by the
 * last part of the asked URL. skin/: files sent in the 401 bundle beside lang.txt and schemes.txt (read from the
 * client's resources folder). sounds/, files/: other files links name. uploads/: files the client sends (5502).
 */
final class Store {
	static final class Account {
		int number;
		String password;
		String name;
		boolean guest;
		final Map<String, List<Integer>> groups = new LinkedHashMap<String, List<Integer>>();
		/** Messages kept while the account is offline: from, text, time. */
		final List<Object[]> offline = new ArrayList<Object[]>();
		/** A contact list asked for on a connection after its 401, so never read: sent after the reconnect. */
		final boolean[] rosterDue = new boolean[2];
		/** Names the account gave its contacts (111), else theirs. */
		final Map<Integer, String> names = new HashMap<Integer, String>();
	}

	/** Accounts made at run time (registration, guests), in the accounts.txt format. */
	static final String CREATED = "accounts.created.txt";

	final File dir;
	final File resources;
	private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	private final List<Session> online = new ArrayList<Session>();
	private Pages pages;
	private long pagesTime;
	private final Random random = new Random();
	private final Map<Integer, Object[]> kept = new HashMap<Integer, Object[]>();
	private final Map<String, List<Object[]>> chats = new HashMap<String, List<Object[]>>();

	Store(File dir, File resources) throws IOException {
		this.dir = dir;
		this.resources = resources;
		File created = new File(dir, CREATED);
		String text = new String(read(new File(dir, "accounts.txt")), "UTF-8") + (created.isFile() ? new String(read(created), "UTF-8") : "");
		for (String line : text.split("\n")) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] f = (line + "|").split("\\|", -1);
			Account a = new Account();
			a.number = Integer.parseInt(f[0].trim());
			a.password = f[1];
			a.name = f[2];
			a.guest = f.length > 5 && f[4].equals("guest");
			for (String group : f[3].split(";")) {
				int colon = group.indexOf(':');
				if (colon > 0) {
					List<Integer> list = new ArrayList<Integer>();
					for (String n : group.substring(colon + 1).split(",")) {
						if (n.trim().length() > 0) {
							list.add(Integer.valueOf(n.trim()));
						}
					}
					a.groups.put(group.substring(0, colon), list);
				}
			}
			accounts.put(a.number, a);
		}
		pages();
	}

	synchronized Account account(int number) {
		return accounts.get(number);
	}

	/** The name account a lists contact n under: the one it gave (111), else the contact's own, else the number. */
	synchronized String contactName(Account a, Integer n) {
		Account c = accounts.get(n);
		return a.names.containsKey(n) ? a.names.get(n) : c != null ? c.name : n.toString();
	}

	/** A new account (a guest one when guest) with a random password, kept in accounts.created.txt. */
	synchronized Account newAccount(String name, boolean guest) throws IOException {
		Account a = new Account();
		a.number = guest ? 900000 : 2000;
		while (accounts.containsKey(a.number)) {
			a.number++;
		}
		a.password = Integer.toString(100000 + random.nextInt(900000));
		a.name = guest ? "Гость " + a.number : name.replace('|', '/').replace('\n', ' ');
		a.guest = guest;
		accounts.put(a.number, a);
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, CREATED), true), "UTF-8");
		w.write(a.number + "|" + a.password + "|" + a.name + "|" + (guest ? "|guest" : "") + "\n");
		w.close();
		return a;
	}

	/** The page file, read again when it changed on disk. */
	synchronized Pages pages() throws IOException {
		File file = new File(dir, "pages.txt");
		if (pages == null || file.lastModified() != pagesTime) {
			pagesTime = file.lastModified();
			pages = new Pages(file, this);
		}
		return pages;
	}

	// ---------------------------------------------------------------- who is online

	synchronized void join(Session s) {
		online.add(s);
	}

	synchronized void leave(Session s) {
		online.remove(s);
	}

	synchronized List<Session> sessions() {
		return new ArrayList<Session>(online);
	}

	/** The newest live session of an account, or null. */
	synchronized Session sessionOf(int number) {
		for (int k = online.size() - 1; k >= 0; k--) {
			Session s = online.get(k);
			if (s.account != null && s.account.number == number) {
				return s;
			}
		}
		return null;
	}

	/** Messenger logins and statuses of an account's last closed connection, for its re-login after a reconnect. */
	synchronized void keep(int number, Account[] who, byte[] status) {
		kept.put(Integer.valueOf(number), new Object[] {who.clone(), status.clone()});
	}

	synchronized Object[] kept(int number) {
		return kept.remove(Integer.valueOf(number));
	}

	/** Messages between two accounts on a messenger service, oldest first: from, text, time (kept while running). */
	synchronized List<Object[]> chat(int svc, int a, int b) {
		String key = svc + ":" + Math.min(a, b) + ":" + Math.max(a, b);
		List<Object[]> chat = chats.get(key);
		if (chat == null) {
			chats.put(key, chat = new ArrayList<Object[]>());
		}
		return chat;
	}

	// ---------------------------------------------------------------- files

	static byte[] read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** A data file by its path under the data folder (no way out of it), or null. */
	byte[] file(String name) {
		File f = new File(dir, name.replace("..", ""));
		try {
			return f.isFile() ? read(f) : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** An image for an asked URL: images/ plus the URL's last path part, without any query. */
	byte[] image(String url) {
		String name = url;
		int q = name.indexOf('?');
		if (q >= 0) {
			name = name.substring(0, q);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		return name.length() == 0 ? null : file("images/" + name);
	}

	/** The 401 bundle files: lang.txt and schemes.txt from the client's resources, then the skin folder. */
	List<File> bundle() {
		List<File> files = new ArrayList<File>();
		for (String name : new String[] {"lang.txt", "schemes.txt"}) {
			if (new File(resources, name).isFile()) {
				files.add(new File(resources, name));
			}
		}
		File[] skin = new File(dir, "skin").listFiles();
		if (skin != null) {
			Arrays.sort(skin);
			files.addAll(Arrays.asList(skin));
		}
		return files;
	}

	/** Newest change among the bundle files; a client that got its files before this gets them again. */
	long bundleTime() {
		long t = 0;
		for (File f : bundle()) {
			t = Math.max(t, f.lastModified());
		}
		return t;
	}

	/** Keeps an uploaded file under uploads/, named by account, id and time; returns its name. */
	String upload(int account, int id, byte[] bytes) throws IOException {
		String ext = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' ? ".png"
				: bytes.length > 1 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8 ? ".jpg"
				: bytes.length > 4 && bytes[0] == '#' && bytes[1] == '!' ? ".amr"
				: bytes.length > 3 && bytes[0] == 'R' && bytes[1] == 'I' ? ".wav" : ".bin";
		File folder = new File(dir, "uploads");
		folder.mkdirs();
		String name = account + "-" + id + "-" + System.currentTimeMillis() + ext;
		FileOutputStream out = new FileOutputStream(new File(folder, name));
		out.write(bytes);
		out.close();
		return name;
	}
}
