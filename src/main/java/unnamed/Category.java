package unnamed;

/**
 * A group of a contact list; the flat list (MenuBuilder) keeps its items apart, ListGroup holds them.
 */
public class Category extends Entry {
	protected final ProtocolService service;
	public int id;
	public String name;
	public int sortOrder;

	public Category(ProtocolService service, int id, String name, int sortOrder) {
		this.service = service;
		this.id = categoryId = id;
		this.name = name;
		this.sortOrder = sortOrder;
	}

	public final int getId() {
		return id;
	}

	public final String getKey() {
		return name;
	}

	public final boolean isGroup() {
		return true;
	}

	/** Adds the item (whose categoryId is this group's) to the service's list. */
	public void add(Item item) {
		((ListNode)service.getSessionScreen()).addItem(item);
	}
}
