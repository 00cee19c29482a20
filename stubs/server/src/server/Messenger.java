// Stand-in for the product's server: the messenger (contact lists, statuses, messages) of packets 101-171.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Every body starts with the service byte (0 or 1). Accounts log in to a service with their number and password;
 * their contact list is the groups of accounts.txt; a contact's status is the status its account set on that
 * service while connected, else 0 (offline). Messages go to the addressee's live session, or wait in the
 * account until it next logs in to the service.
 */
final class Messenger {
	private Messenger() {
	}

	static boolean handle(Session s, Store store, int type, DataInputStream in) throws IOException {
		int svc = in.readByte();
		if (svc < 0 || svc > 1) {
			return false;
		}
		switch (type) {
			case 101: { // login, password
				String login = in.readUTF();
				String password = in.readUTF();
				Store.Account a = null;
				try {
					a = store.account(Integer.parseInt(login.trim()));
				} catch (NumberFormatException e) {
				}
				// The client keeps at most 8 characters of the password.
				if (a == null || a.guest || !a.password.startsWith(password) || password.length() < Math.min(8, a.password.length())) {
					s.send(101, new Buf().b(svc).s("Неправильный номер или пароль"));
					return true;
				}
				s.who[svc] = a;
				s.send(101, new Buf().b(svc).s(""));
				if (svc == 0) {
					online(s, store, svc);
				}
				return true;
			}
			case 103: // sent after a good 101 (service 1) or by service 0 on the first page: the contact list
				if (svc == 0 && s.who[0] == null && !s.account.guest) {
					s.who[0] = s.account; // service 0 is the main account's own messenger
				}
				if (s.who[svc] == null) {
					s.send(113, new Buf().b(svc).b(0).s("Сначала войдите в " + (svc == 0 ? "сеть" : "службу") + " (гостям недоступно)"));
				} else {
					online(s, store, svc);
				}
				return true;
			case 107: { // own status [, text]
				byte st = in.readByte();
				if (s.who[svc] == null) {
					s.send(107, new Buf().b(svc).s("Нет входа").b(0));
					return true;
				}
				s.status[svc] = st;
				s.send(107, new Buf().b(svc).s("").b(st));
				statusToContacts(s, store, svc);
				return true;
			}
			case 151: { // contact key, text
				String key = in.readUTF();
				String text = in.readUTF();
				Store.Account to = store.account(Integer.parseInt(key));
				if (to == null) {
					s.send(71, new Buf().h(404));
					return true;
				}
				if (s.who[svc] == null) {
					s.send(113, new Buf().b(svc).b(1));
					return true;
				}
				Session target = sessionOf(store, to.number, svc);
				long now = System.currentTimeMillis();
				List<Object[]> chat = store.chat(svc, s.who[svc].number, to.number);
				synchronized (chat) {
					chat.add(new Object[] {Integer.valueOf(s.who[svc].number), text, Long.valueOf(now)});
				}
				// 119 (which the client takes without action) answers the message, so the client stops waiting.
				s.send(119, new Buf().b(svc));
				if (target != null) {
					target.send(151, message(svc, s.who[svc].number, text, now));
					unread(target, svc, s.who[svc].number);
				} else {
					synchronized (to.offline) {
						to.offline.add(new Object[] {Integer.valueOf(svc), Integer.valueOf(s.who[svc].number), text, Long.valueOf(now)});
					}
				}
				return true;
			}
			case 108: { // contact key: the chat history, UTF key, short n, n x (long time, byte incoming, UTF text)
				String key = in.readUTF();
				if (s.who[svc] == null) {
					return true;
				}
				List<Object[]> chat = store.chat(svc, s.who[svc].number, Integer.parseInt(key.trim()));
				// the chat is open: its messages are read
				if (s.unread[svc].removeAll(Collections.singleton(Integer.valueOf(key.trim()))) && svc > 0) {
					s.send(38, new Buf().i(svc).i(s.unread[svc].size()).s(""));
				}
				synchronized (chat) {
					Buf b = new Buf().b(svc).s(key).h(chat.size());
					for (Object[] m : chat) {
						b.l(((Long) m[2]).longValue()).b(((Integer) m[0]).intValue() == s.who[svc].number ? 0 : 1).s((String) m[1]);
					}
					s.send(108, b);
				}
				return true;
			}
			case 152: { // contact key, byte typing: passed on to the contact's live session as 152 from this account
				String key = in.readUTF();
				byte typing = in.readByte();
				Session target = s.who[svc] != null ? sessionOf(store, Integer.parseInt(key.trim()), svc) : null;
				if (target != null) {
					target.send(152, new Buf().b(svc).s(Integer.toString(s.who[svc].number)).b(typing));
				}
				return true;
			}
			case 117: { // contact key: details
				Store.Account a = store.account(Integer.parseInt(in.readUTF().trim()));
				if (a != null && s.who[svc] != null) {
					s.send(117, new Buf().b(svc).s(Integer.toString(a.number)).s(a.name + "\nНомер: " + a.number + "\nСтатус: "
							+ (statusOf(store, a.number, svc) > 0 ? "в сети" : "не в сети")));
				}
				return true;
			}
			default:
				return false;
		}
	}

	/** Logs the session in to the service: its contact list (103), then the messages kept for it (171). */
	private static void online(Session s, Store store, int svc) throws IOException {
		if (s.status[svc] == 0) {
			s.status[svc] = 1;
		}
		if (s.bundled) {
			s.who[svc].rosterDue[svc] = true;
			return;
		}
		// short n, n x (int groupId, UTF name, int sortOrder), short m, m x (UTF key, UTF name, int groupId, byte status)
		Store.Account a = s.who[svc];
		Buf roster = new Buf().b(svc).h(a.groups.size());
		Buf items = new Buf();
		int groupId = 0;
		int count = 0;
		for (Map.Entry<String, List<Integer>> g : a.groups.entrySet()) {
			roster.i(++groupId).s(g.getKey()).i(groupId);
			for (Integer n : g.getValue()) {
				items.s(n.toString()).s(store.contactName(a, n)).i(groupId).b(statusOf(store, n.intValue(), svc));
				count++;
			}
		}
		roster.h(count).raw(items.get());
		s.send(103, roster);
		resume(s, store, svc);
	}

	/** Back after a reconnect: the messages kept meanwhile, and the contacts see the status again. */
	static void resume(Session s, Store store) throws IOException {
		for (int svc = 0; svc < 2; svc++) {
			if (s.who[svc] != null) {
				resume(s, store, svc);
			}
		}
	}

	private static void resume(Session s, Store store, int svc) throws IOException {
		Store.Account a = s.who[svc];
		if (a.rosterDue[svc]) {
			a.rosterDue[svc] = false;
			online(s, store, svc);
			return;
		}
		synchronized (a.offline) {
			for (int k = 0; k < a.offline.size(); k++) {
				Object[] m = a.offline.get(k);
				if (((Integer) m[0]).intValue() == svc) {
					s.send(171, message(svc, ((Integer) m[1]).intValue(), (String) m[2], ((Long) m[3]).longValue()));
					unread(s, svc, ((Integer) m[1]).intValue());
					a.offline.remove(k--);
				}
			}
		}
		statusToContacts(s, store, svc);
	}

	/**
	 * A message from that account reached the session: counted unread until its chat is opened (108). The count goes
	 * to the client as 38 with the service as target; service 0 has no counter there (38 with target 0 is a page event).
	 */
	private static void unread(Session s, int svc, int from) throws IOException {
		s.unread[svc].add(Integer.valueOf(from));
		if (svc > 0) {
			s.send(38, new Buf().i(svc).i(s.unread[svc].size()).s(""));
		}
	}

	/**
	 * A page link changes the account's contact list (ask:TYPE|svc|number[|group or name]) and the client is told:
	 * 109 removed, 110 added to the group, 111 renamed, 112 moved to the group; 125 closes the service.
	 */
	static void change(Session s, Store store, int type, String[] f) throws IOException {
		int svc = Integer.parseInt(f[1]);
		Store.Account a = s.who[svc];
		if (a == null) {
			s.send(71, new Buf().h(type));
			return;
		}
		if (type == 125) {
			s.who[svc] = null;
			s.send(125, new Buf().b(svc));
			statusToContacts(s, store, svc, a);
			return;
		}
		Integer n = Integer.valueOf(f[2]);
		Buf b = new Buf().b(svc).s(n.toString());
		if (type == 111) {
			a.names.put(n, f[3]);
			b.s(f[3]);
		} else {
			for (List<Integer> g : a.groups.values()) {
				g.remove(n);
			}
			if (type != 109) {
				List<Integer> g = a.groups.get(f[3]);
				if (g == null) {
					a.groups.put(f[3], g = new ArrayList<Integer>());
				}
				g.add(n);
				int groupId = new ArrayList<String>(a.groups.keySet()).indexOf(f[3]) + 1;
				if (g.size() == 1) { // a new group (or one the client dropped empty) first: 106 short n, n x (int id, UTF name, int sortOrder)
					s.send(106, new Buf().b(svc).h(1).i(groupId).s(f[3]).i(groupId));
				}
				if (type == 110) {
					b.s(store.contactName(a, n)).i(groupId).b(statusOf(store, n.intValue(), svc));
				} else {
					b.i(groupId);
				}
			}
		}
		s.send(type, b);
	}

	private static Buf message(int svc, int from, String text, long time) {
		// UTF key, short n, n x (long time, UTF text)
		return new Buf().b(svc).s(Integer.toString(from)).h(1).l(time).s(text);
	}

	/** The newest session logged in to the service as that account, or null. */
	static Session sessionOf(Store store, int number, int svc) {
		List<Session> all = store.sessions();
		for (int k = all.size() - 1; k >= 0; k--) {
			Store.Account a = all.get(k).who[svc];
			if (a != null && a.number == number) {
				return all.get(k);
			}
		}
		return null;
	}

	static byte statusOf(Store store, int number, int svc) {
		Session t = sessionOf(store, number, svc);
		return t != null ? t.status[svc] : 0;
	}

	/** 105 to every connected account that has this one in its list: key, status. */
	private static void statusToContacts(Session s, Store store, int svc) {
		statusToContacts(s, store, svc, s.who[svc]);
	}

	private static void statusToContacts(Session s, Store store, int svc, Store.Account me) {
		byte st = statusOf(store, me.number, svc);
		for (Session t : store.sessions()) {
			if (t != s && t.who[svc] != null && lists(t.who[svc], me.number)) {
				try {
					t.send(105, new Buf().b(svc).s(Integer.toString(me.number)).b(st));
				} catch (IOException e) {
				}
			}
		}
	}

	private static boolean lists(Store.Account a, int number) {
		for (List<Integer> g : a.groups.values()) {
			if (g.contains(Integer.valueOf(number))) {
				return true;
			}
		}
		return false;
	}

	/** Connection gone: its contacts see it offline. */
	static void left(Session s, Store store) {
		for (int svc = 0; svc < 2; svc++) {
			if (s.who[svc] != null) {
				statusToContacts(s, store, svc);
			}
		}
	}
}
