// Stand-in for the product's server: reads the plain page file and encodes its pages, components and scenes.
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The page file holds blocks "page NAME attrs", "scene NAME attrs" and "menu NAME attrs", each closed by "end".
 * Inside, one item a line: "KIND key=value key="quoted value" ..."; "block ..." and "listitem ..." (and a menu's
 * "item ... sub") open nested items closed by "end". KIND and key are names from KINDS; a key's tag range gives its
 * type unless KINDS names one (b byte, i int, s UTF, a action/bytes, n int list). Values may hold
 * {name}, {number}, {online}, {users}, {time}, and from a request's submitted values {v1}.., {q} (first non-empty),
 * {count}, {sum} (of the numbers in them), filled in when the page is sent. A "results" line lists the pages that
 * hold {q}; a "contacts" line lists the account's contacts with their status, each opening its chat.
 */
final class Pages {
	/** Request type a link sends to have the server send one of its messages ("ask:TYPE|field|field..."). */
	static final int ASK = 6000;
	/** Request type a link sends to ask for a page ("go:NAME"); body UTF name, then submitted values. */
	static final int GO = 66;

	/** kind name, kind byte, then attribute name:tag[:type] list. */
	private static final String[][] KINDS = {
		{"textcomp", "1", "id:63", "text:66", "note:67", "src:68", "action:84"},
		{"text", "2", "id:63", "font:19", "style:17", "indent:53", "color:52", "text:66"},
		{"link", "3", "wrap:17", "font:19", "dashed:23", "focus:28", "disabled:30", "color:52", "selcolor:53", "indent:56", "id:63", "text:66", "href:77", "action:86"},
		{"field", "4", "id:63", "value:67", "hint:69", "align:17", "constraints:54", "max:55", "action:84"},
		{"choice", "5", "id:63", "text:66", "value:67", "selected:54", "options:70"},
		{"check", "6", "id:63", "text:66", "checked:30"},
		{"image", "7", "cache:26", "align:18", "keep:27", "select:17", "enabled:28", "width:54", "height:55", "gap:63", "dw:56", "dh:57", "src:68", "text:77", "inline:117:a"},
		{"label", "8", "click:21", "selected:30", "enabled:28", "visible:17", "name:77", "text:67", "icon:66", "id:63", "action:84"},
		{"rect", "10", "flag:22", "width:49", "height:50", "wpct:51", "hpct:52", "fill:53", "id:63"},
		{"input", "11", "id:63", "text:66", "min:49", "max:50", "step:51", "value:52"},
		{"list", "12", "id:63", "text:66", "checked:30"},
		{"frame", "13", "id:63", "text:66", "border:52", "fill:53", "color:54"},
		{"block", "14", "select:18", "layout:20", "bg:51", "width:53", "id:63", "title:86:s"},
		{"listitem", "15", "select:18", "layout:20", "bg:51", "width:53", "id:63", "title:86:s"},
		{"choice2", "16", "id:63", "text:66", "selected:54", "options:70"},
		{"scroll", "17", "id:63", "height:50", "text:66", "color:52"},
		{"picture", "18", "visible:28", "id:63", "src:65", "title:82"},
		{"audio", "19", "id:63", "text:66", "src:65", "type:67", "clip:84"},
		{"video", "20", "id:63", "text:66", "src:65", "type:67", "clip:84"},
		{"bookmark", "21", "id:63", "title:77", "text:66", "action:84"},
		{"imageblock", "22", "locked:19", "name:77", "id:63", "src:66", "enabled:28", "visible:17", "height:56", "width:55", "action:84", "left:85", "right:86"},
		{"search", "23", "id:63", "value:67", "hint:69", "align:17", "constraints:54", "max:55", "action:84"},
		{"sprite", "0", "font:28", "flags:30", "x:49", "y:50", "w:51", "h:52", "layer:53", "key:56", "color:61", "z:63", "image:70", "text:75", "action:87", "offsets:-102:n", "frames:-103:n"},
		{"scene", "0", "hide:22", "scrollx:49", "scrolly:50", "width:51", "height:52", "title:69"},
		{"page", "0", "autoscroll:19", "book:20", "visible:21", "bg:50", "title:65"},
		{"item", "0", "id:63", "text:66", "action:84"},
		{"menu", "0", "id:63", "text:66", "action:84"},
	};

	/** One line of the page file: a kind, its attributes in file order, and the lines nested in it. */
	static final class Node {
		final String kind;
		final String name;
		final List<String[]> attrs = new ArrayList<String[]>();
		final List<Node> children = new ArrayList<Node>();

		Node(String kind, String name) {
			this.kind = kind;
			this.name = name;
		}

		String get(String key) {
			for (String[] a : attrs) {
				if (a[0].equals(key)) {
					return a[1];
				}
			}
			return null;
		}
	}

	final Map<String, Node> pages = new LinkedHashMap<String, Node>();
	final Map<String, Node> scenes = new HashMap<String, Node>();
	final Map<String, Node> menus = new HashMap<String, Node>();

	private final Store store;

	Pages(File file, Store store) throws IOException {
		this.store = store;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			List<Node> stack = new ArrayList<Node>();
			String line;
			int no = 0;
			while ((line = in.readLine()) != null) {
				no++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				List<String> words = split(line);
				String head = words.get(0);
				if (head.equals("end")) {
					stack.remove(stack.size() - 1);
					continue;
				}
				Node node;
				int from = 1;
				if (stack.isEmpty()) {
					if (words.size() < 2 || !head.equals("page") && !head.equals("scene") && !head.equals("menu")) {
						throw new IOException("pages.txt line " + no + ": page, scene or menu NAME expected");
					}
					node = new Node(head, words.get(1));
					from = 2;
					(head.equals("scene") ? scenes : head.equals("menu") ? menus : pages).put(node.name, node);
				} else {
					node = new Node(head, null);
					stack.get(stack.size() - 1).children.add(node);
				}
				for (int k = from; k < words.size(); k++) {
					String w = words.get(k);
					int eq = w.indexOf('=');
					node.attrs.add(eq < 0 ? new String[] {w, "1"} : new String[] {w.substring(0, eq), w.substring(eq + 1)});
				}
				if (stack.isEmpty() || head.equals("block") || head.equals("listitem") || head.equals("item") && node.get("sub") != null) {
					stack.add(node);
				}
			}
		} finally {
			in.close();
		}
	}

	/** Splits a line into words; "..." keeps spaces, \n and \" and \\ are escapes. */
	private static List<String> split(String line) {
		List<String> out = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		for (int k = 0; k < line.length(); k++) {
			char c = line.charAt(k);
			if (c == '\\' && k + 1 < line.length()) {
				char n = line.charAt(++k);
				cur.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
				any = true;
			} else if (c == '"') {
				quoted = !quoted;
				any = true;
			} else if (c == ' ' && !quoted) {
				if (any) {
					out.add(cur.toString());
				}
				cur.setLength(0);
				any = false;
			} else {
				cur.append(c);
				any = true;
			}
		}
		if (any) {
			out.add(cur.toString());
		}
		return out;
	}

	private static String[] kind(String name) {
		for (String[] k : KINDS) {
			if (k[0].equals(name)) {
				return k;
			}
		}
		return null;
	}

	/** Substitutes {key} with the request's values. */
	static String fill(String s, Map<String, String> vars) {
		if (s == null || s.indexOf('{') < 0) {
			return s;
		}
		StringBuilder out = new StringBuilder();
		int k = 0;
		while (k < s.length()) {
			int open = s.indexOf('{', k);
			int close = open < 0 ? -1 : s.indexOf('}', open);
			if (close < 0) {
				out.append(s.substring(k));
				break;
			}
			String v = vars.get(s.substring(open + 1, close));
			out.append(s, k, open).append(v != null ? v : s.substring(open, close + 1));
			k = close + 1;
		}
		return out.toString();
	}

	// ---------------------------------------------------------------- encoding

	/** Packet 66 payload (also the page stream of 55 and the Book record). */
	byte[] page(Node page, Map<String, String> vars) {
		Buf out = new Buf();
		writeAttrs(out, page, vars);
		String menu = page.get("menu");
		if (menu != null && menus.containsKey(menu)) {
			out.b(-89).raw(menu(menus.get(menu), vars));
		}
		List<byte[]> comps = components(page.children, vars);
		out.b(-122).h(comps.size());
		for (byte[] c : comps) {
			out.raw(c);
		}
		return out.b(0).get();
	}

	private List<byte[]> components(List<Node> nodes, Map<String, String> vars) {
		List<byte[]> out = new ArrayList<byte[]>();
		for (Node n : nodes) {
			if (n.kind.equals("results")) {
				results(out, vars.get("q"));
			} else if (n.kind.equals("contacts")) {
				contacts(out, vars.get("contacts"));
			} else {
				byte[] c = component(n, vars);
				if (c != null) {
					out.add(c);
				}
			}
		}
		return out;
	}

	/** One component record: kind byte, its tags, nested children (blocks), 0. */
	byte[] component(Node n, Map<String, String> vars) {
		String[] k = kind(n.kind);
		if (k == null) {
			return null;
		}
		Buf out = new Buf().b(Integer.parseInt(k[1]));
		writeAttrs(out, n, vars);
		if (!n.children.isEmpty()) {
			List<byte[]> comps = components(n.children, vars);
			out.b(-127).h(comps.size());
			for (byte[] c : comps) {
				out.raw(c);
			}
		}
		return out.b(0).get();
	}

	/** Finds a component by its id attribute anywhere in a page (packet 67). */
	Node find(Node parent, String id) {
		for (Node n : parent.children) {
			if (id.equals(n.get("id"))) {
				return n;
			}
			Node inner = find(n, id);
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/** Scene stream for 60: header tags, sprites under -121, 0. */
	byte[] scene(Node scene, Map<String, String> vars) {
		Buf out = new Buf();
		writeAttrs(out, scene, vars);
		out.b(-121).raw(sprites(scene, vars));
		return out.b(0).get();
	}

	/** short n, then n sprite records (61/62, and the tail of 60). */
	byte[] sprites(Node scene, Map<String, String> vars) {
		Buf out = new Buf().h(scene.children.size());
		for (Node s : scene.children) {
			writeAttrs(out, s, vars);
			out.b(0);
		}
		return out.get();
	}

	/** Menu stream (Command2.load): short n, n x (UTF text, int length + action bytes, that item's own stream). */
	byte[] menu(Node menu, Map<String, String> vars) {
		Buf out = new Buf().h(menu.children.size());
		for (Node item : menu.children) {
			String action = item.get("action");
			out.s(fill(item.get("text"), vars)).bytes(action == null ? null : action(fill(action, vars), vars)).raw(menu(item, vars));
		}
		return out.get();
	}

	private void writeAttrs(Buf out, Node n, Map<String, String> vars) {
		String[] k = kind(n.kind);
		for (String[] a : n.attrs) {
			String key = a[0];
			String spec = null;
			if (k != null) {
				for (int j = 2; j < k.length; j++) {
					if (k[j].startsWith(key + ":")) {
						spec = k[j].substring(key.length() + 1);
					}
				}
			}
			if (spec == null) {
				continue; // a word with no tag, such as "sub" or a page's "menu"
			}
			int colon = spec.indexOf(':');
			char type = 0;
			if (colon >= 0) {
				type = spec.charAt(colon + 1);
				spec = spec.substring(0, colon);
			}
			int tag = Integer.parseInt(spec);
			if (type == 0) {
				type = tag > 0 && tag < 32 ? 'b' : tag > 0 && tag < 64 ? 'i' : tag > 0 && tag < 83 ? 's' : 'a';
			}
			String v = fill(a[1], vars);
			out.b(tag);
			switch (type) {
				case 'b': out.b(number(v)); break;
				case 'i': out.i(number(v)); break;
				case 's': out.s(v); break;
				case 'n': {
					String[] parts = v.length() == 0 ? new String[0] : v.split(",");
					out.i(parts.length);
					for (String p : parts) {
						out.i(number(p.trim()));
					}
					break;
				}
				default: out.bytes(action(v, vars));
			}
		}
	}

	static int number(String v) {
		if (v.equals("true") || v.equals("yes")) {
			return 1;
		}
		if (v.equals("false") || v.equals("no")) {
			return 0;
		}
		if (v.startsWith("#")) {
			return (int) Long.parseLong(v.substring(1), 16);
		}
		if (v.startsWith("0x")) {
			return (int) Long.parseLong(v.substring(2), 16);
		}
		return (int) Long.parseLong(v);
	}

	/**
	 * Action bytes as NetworkReader.onPacket reads them. go:NAME asks for a page; ask:TYPE|f|f asks the server for
	 * one of its messages; cmd:N[:iN:sText:bN:hN:lN] runs local command N; send:TYPE[:args] sends a packet of that
	 * type; search:NAME is a SearchField template (text spliced in before the trailing offset); submit:NAME is
	 * local 98 (page request with the focused item's text appended); file:NAME is a data file's bytes.
	 */
	byte[] action(String spec, Map<String, String> vars) {
		int colon = spec.indexOf(':');
		String what = colon < 0 ? spec : spec.substring(0, colon);
		String arg = colon < 0 ? "" : spec.substring(colon + 1);
		if (what.equals("go")) {
			return request(GO, new Buf().s(arg).get());
		}
		if (what.equals("ask")) {
			return request(ASK, new Buf().s(arg).get());
		}
		if (what.equals("search")) {
			Buf body = new Buf().s(arg);
			int offset = 7 + body.size();
			return new Buf().raw(request(GO, body.get())).i(offset).get();
		}
		if (what.equals("submit")) {
			byte[] body = new Buf().s(arg).get();
			return new Buf().b(1).h(98).i(body.length + 6).h(GO).i(0).raw(body).get();
		}
		if (what.equals("cmd") || what.equals("send")) {
			String[] parts = arg.split(":");
			Buf args = new Buf();
			for (int k = 1; k < parts.length; k++) {
				String p = parts[k];
				String val = p.length() > 1 ? p.substring(1) : "";
				switch (p.charAt(0)) {
					case 'b': args.b(number(val)); break;
					case 'h': args.h(number(val)); break;
					case 'l': args.l(Long.parseLong(val)); break;
					case 's': args.s(val); break;
					default: args.i(number(val));
				}
			}
			int code = number(parts[0]);
			return what.equals("cmd") ? new Buf().b(1).h(code).raw(args.get()).get() : request(code, args.get());
		}
		if (what.equals("file")) {
			return store.file(arg);
		}
		return new byte[0];
	}

	/** Route 0, short type, int length, body: forwarded by the client as a packet of that type. */
	static byte[] request(int type, byte[] body) {
		return new Buf().b(0).h(type).i(body.length).raw(body).get();
	}

	/** The search page's result list: a link to each page whose title or texts hold the query. */
	private void results(List<byte[]> out, String q) {
		String query = q == null ? "" : q.trim().toLowerCase();
		Map<String, String> none = new HashMap<String, String>();
		int before = out.size();
		for (Node p : pages.values()) {
			if (query.length() > 0 && text(p).toLowerCase().indexOf(query) >= 0) {
				Node link = new Node("link", null);
				link.attrs.add(new String[] {"text", p.get("title") != null ? p.get("title") : p.name});
				link.attrs.add(new String[] {"focus", "1"});
				link.attrs.add(new String[] {"action", "go:" + p.name});
				out.add(component(link, none));
			}
		}
		if (out.size() == before) {
			Node t = new Node("text", null);
			t.attrs.add(new String[] {"text", "Ничего не найдено: " + query});
			out.add(component(t, none));
		}
	}

	/** A link per contact (number, name, status lines): its status, and opening its chat (local 160). */
	private void contacts(List<byte[]> out, String list) {
		Map<String, String> none = new HashMap<String, String>();
		for (String line : list.split("\n")) {
			String[] f = line.split("\t");
			if (f.length == 3) {
				Node link = new Node("link", null);
				link.attrs.add(new String[] {"text", f[1] + (f[2].equals("0") ? " (не в сети)" : " (в сети)")});
				link.attrs.add(new String[] {"focus", "1"});
				link.attrs.add(new String[] {"action", "cmd:160:i0:i" + f[0]});
				out.add(component(link, none));
			}
		}
	}

	private static String text(Node n) {
		StringBuilder s = new StringBuilder();
		for (String[] a : n.attrs) {
			if (a[0].equals("title") || a[0].equals("text") || a[0].equals("name")) {
				s.append(a[1]).append(' ');
			}
		}
		for (Node c : n.children) {
			s.append(text(c));
		}
		return s.toString();
	}
}
