package unnamed;

/**
 * A group of the grouped contact list (ItemList): holds its items and folds and unfolds.
 */
public final class ListGroup extends Category {
	private final IndexedList items;
	private boolean expanded = true;

	public ListGroup(Category category, IndexedList items) {
		super(category.service, category.id, category.name, category.sortOrder);
		this.items = items;
	}

	public ListGroup(ProtocolService service, int id, String name, int sortOrder) {
		super(service, id, name, sortOrder);
		items = new IndexedList(8, (byte)1);
	}

	public final IndexedList getItems() {
		return items;
	}

	public final void add(Item item) {
		addItem(item);
	}

	public final void addItem(Item item) {
		item.categoryId = id;
		items.add(item);
	}

	public final Item findItem(String key) {
		for(int i = 0; i < items.size(); ++i) {
			Item item = (Item)items.elementAt(i);
			if(item.key.equals(key)) {
				return item;
			}
		}
		return null;
	}

	/** null when index is out of range (-1 is the header row) */
	public final Item itemAt(int index) {
		return index < 0 || index >= items.size() ? null : (Item)items.elementAt(index);
	}

	public final int count() {
		return items.size();
	}

	public final int size() {
		return items.size();
	}

	public final boolean isExpanded() {
		return expanded;
	}

	/** folds or unfolds the group */
	public final void toggle() {
		expanded = !expanded;
	}

	/** the number of contacts that are not offline */
	public final int countActive() {
		int n = 0;
		for(int i = 0; i < items.size(); ++i) {
			if(((Item)items.elementAt(i)).status != 0) {
				++n;
			}
		}
		return n;
	}

	/** a group has no menu of its own: FIRE folds it */
	public final Command2 getCommand() {
		return null;
	}

	public final int indexOf(Object o) {
		return items.indexOf(o);
	}

	public final boolean removeByName(String key) {
		return items.removeElement(findItem(key));
	}
}
