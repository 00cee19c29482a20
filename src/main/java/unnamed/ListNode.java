package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * A messenger contact list under the service tabs: ItemList (grouped) or MenuBuilder (flat).
 * Reads the contact list and its updates from the server (types 103-171, after the service byte).
 */
public abstract class ListNode extends HeaderScreen {
	/** id of the group of contacts that are not in the list */
	static final int NOT_IN_LIST = 999999999;

	protected ProtocolService service;

	/** the first row shown: rows before it are not drawn */
	Entry defaultEntry;

	/** pixels the rows are scrolled up by */
	int scrollOffset;

	/** the command of the selected row, as the last paint found it */
	private Command2 command;

	/**
	 * Reads a contact list: short n, n x (int groupId, UTF name, int sortOrder), then
	 * short m, m x (UTF key, UTF name, int groupId, byte status).
	 */
	protected ListNode(ProtocolService service, DataInputStream in) throws IOException {
		this.service = service;
		int n = in.readShort();
		initCategories(n);
		for(int i = 0; i < n; ++i) {
			addCategory(in.readInt(), in.readUTF(), in.readInt());
		}
		n = in.readShort();
		initItems(n);
		for(int i = 0; i < n; ++i) {
			addNewItem(in.readUTF(), in.readUTF(), in.readInt(), in.readByte());
		}
	}

	protected ListNode(ProtocolService service) {
		this.service = service;
	}

	protected ListNode(ListNode src) {
		this.service = src.service;
		this.scrollOffset = src.scrollOffset;
	}

	protected abstract void initCategories(int capacity);
	protected abstract void initItems(int capacity);
	protected abstract Category addCategory(int id, String name, int sortOrder);
	public abstract void addItem(Item item);
	public abstract Item findItem(String key);
	protected abstract Category findCategoryById(int id);
	public abstract Entry getCurrentSelection();
	protected abstract int assignCategory(Item item, Category category);
	protected abstract int removeByName(String key);
	protected abstract boolean updateItem(String id, String name, int categoryId, byte status);
	protected abstract boolean containsItem(String key);
	public abstract boolean moveUp();
	public abstract boolean moveDown();
	public abstract int getTotalHeight();
	public abstract int getCursorOffset();
	protected abstract void adjustCursor();
	public abstract void select(Selectable entry);
	/** true for the grouped list */
	public abstract boolean isSelectable();
	/** a flat copy */
	public abstract ListNode copy();
	/** the other kind of list (grouped/flat), stored as the service's choice */
	public abstract ListNode toOtherKind();
	/** the grouped form */
	public abstract ListNode convert();
	/** draws the rows and returns the selected row's command */
	protected abstract Command2 paintList(Graphics g);

	public final void paint(Graphics g) {
		command = paintList(g);
		paintHeader(g);
	}

	public final Command2 getCommand() {
		return command;
	}

	protected final MenuBuilder createEmpty() {
		return new MenuBuilder(service);
	}

	public HeaderScreen toHeaderScreen() {
		return this;
	}

	/** row height: the status icon, at least one line of text */
	protected final int getItemHeight() {
		return Math.max(service.getItemHeight(), MainCanvas.fontHeight());
	}

	/** Scrolls so that the cursor row is in view. */
	protected final void adjustScroll() {
		int view = BaseScreen.getBodyHeight() - HeaderScreen.getHeaderHeight() - 2;
		int y = getCursorOffset();
		if(y < scrollOffset) {
			scrollOffset = y;
		} else if(y + getItemHeight() > scrollOffset + view) {
			scrollOffset = y + getItemHeight() - view;
		}
	}

	protected final void addNewItem(String key, String name, int categoryId, byte status) {
		addItem(new Item(service, key, name, categoryId, status));
	}

	/**
	 * Draws the items of list from y on, one row each: the highlight of row sel, the status
	 * icon at x, the name. With hide set, rows before defaultEntry are skipped. Returns the y
	 * below the last row.
	 */
	protected final int drawList(Graphics g, IndexedList list, int x, int y, int sel, boolean hide) {
		int h = getItemHeight();
		for(int i = 0; i < list.size(); ++i) {
			Item item = (Item)list.elementAt(i);
			if(hide) {
				if(item != defaultEntry) {
					continue;
				}
				hide = false;
			}
			if(item == null || !item.isVisible()) {
				continue;
			}
			if(y + h > 0 && y < BaseScreen.getBodyHeight()) {
				if(i == sel) {
					g.setColor(Palette.getColor(78));
					g.fillRect(0, y, BaseScreen.screenWidth - 1, h);
				}
				g.drawImage(service.getItemImage(item.status), x, y, 0);
				MainCanvas.drawTextColor(g, x + service.getItemWidth() + 2, y, item.getText(), Palette.getColor(16));
			}
			y += h;
		}
		return y;
	}

	/** the group of contacts that are not in the list, made when missing */
	final Category notInListGroup() {
		Category c = findCategoryById(NOT_IN_LIST);
		return c != null ? c : addCategory(NOT_IN_LIST, "Не в списке", NOT_IN_LIST);
	}

	/** FIRE on the selected row: a group folds or unfolds, a contact's chat opens. */
	final void activate() {
		Entry e = getCurrentSelection();
		if(e instanceof ListGroup) {
			((ListGroup)e).toggle();
		} else if(e instanceof Item) {
			service.open(e.getKey());
		}
	}

	private Item findOrAdd(String key) {
		Item item = findItem(key);
		if(item == null) {
			Category c = notInListGroup();
			addItem(item = new Item(service, key, key, c.getId(), (byte)13));
		}
		return item;
	}

	/** 104: short n, n x (UTF key, UTF name, int groupId, byte status): contacts added or updated */
	public final void readItems(DataInputStream in) throws IOException {
		for(int n = in.readShort(); n > 0; --n) {
			updateItem(in.readUTF(), in.readUTF(), in.readInt(), in.readByte());
		}
		adjustCursor();
		BaseScreen.needsRedraw = true;
	}

	/** 105: UTF key, byte status */
	public final void readItemStatus(DataInputStream in) throws IOException {
		Item item = findItem(in.readUTF());
		byte status = in.readByte();
		if(item != null && item.status != 13) {
			item.status = status;
		}
		adjustCursor();
		BaseScreen.needsRedraw = true;
	}

	/** 106: short n, n x (int groupId, UTF name, int sortOrder): groups added, known ones renamed */
	public final void readGroups(DataInputStream in) throws IOException {
		for(int n = in.readShort(); n > 0; --n) {
			int id = in.readInt();
			String name = in.readUTF();
			int sortOrder = in.readInt();
			Category c = findCategoryById(id);
			if(c == null) {
				addCategory(id, name, sortOrder);
			} else {
				c.name = name;
			}
		}
		BaseScreen.needsRedraw = true;
	}

	/** 108: UTF key, short n, n x (long time, byte incoming, UTF text): the whole chat history */
	public final void readHistory(DataInputStream in) throws IOException {
		Item item = findOrAdd(in.readUTF());
		item.messages.removeAllElements();
		for(int n = in.readShort(); n > 0; --n) {
			long time = in.readLong();
			boolean incoming = in.readByte() > 0;
			item.messages.addElement(new MessageGroup(in.readUTF(), incoming, false, false, time));
		}
		if(service.chat == item) {
			service.showChat(item);
		}
		BaseScreen.needsRedraw = true;
	}

	/** 109: UTF key: the contact is removed */
	public final void readRemoved(DataInputStream in) throws IOException {
		String key = in.readUTF();
		// With the first row shown gone, the list shows from the top.
		if(defaultEntry != null && defaultEntry.contains(findItem(key))) {
			defaultEntry = null;
		}
		removeByName(key);
		adjustCursor();
		BaseScreen.needsRedraw = true;
	}

	/** 110: UTF key, UTF name, int groupId, byte status: a contact is added */
	public final void readAdded(DataInputStream in) throws IOException {
		updateItem(in.readUTF(), in.readUTF(), in.readInt(), in.readByte());
		BaseScreen.needsRedraw = true;
	}

	/** 111: UTF key, UTF name: the contact is renamed */
	public final void readRenamed(DataInputStream in) throws IOException {
		Item item = findItem(in.readUTF());
		String name = in.readUTF();
		if(item != null) {
			item.label = name;
			item.command = null;
		}
		BaseScreen.needsRedraw = true;
	}

	/** 112: UTF key, int groupId: the contact is moved to the group */
	public final void readMoved(DataInputStream in) throws IOException {
		Item item = findItem(in.readUTF());
		Category c = findCategoryById(in.readInt());
		if(item != null && c != null) {
			assignCategory(item, c);
		}
		adjustCursor();
		BaseScreen.needsRedraw = true;
	}

	/** 117: UTF key, UTF text: the contact's profile, shown in a box */
	public final void readDetails(DataInputStream in) throws IOException {
		String key = in.readUTF();
		Item item = findItem(key);
		MainCanvas.pushMenu(item != null ? item.label : key, in.readUTF(), (byte)1);
	}

	/** 151 (online) and 171 (offline): UTF key, short n, n x (long time, UTF text): incoming messages */
	public final void readMessages(DataInputStream in, boolean offline) throws IOException {
		Item item = findOrAdd(in.readUTF());
		for(int n = in.readShort(); n > 0; --n) {
			long time = in.readLong();
			item.addMessage(new MessageGroup(in.readUTF(), true, offline, true, time));
		}
		BaseScreen.needsRedraw = true;
	}

	/** 152: UTF key, byte typing (1 starts, 0 stops) */
	public final void readTyping(DataInputStream in) throws IOException {
		Item item = findItem(in.readUTF());
		boolean typing = in.readByte() > 0;
		if(item != null && item.typing != typing) {
			item.typing = typing;
			service.typingCount += typing ? 1 : -1;
		}
		BaseScreen.needsRedraw = true;
	}
}
