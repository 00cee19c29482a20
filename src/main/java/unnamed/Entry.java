package unnamed;

/**
 * One row of a contact list: a contact (Item) or a group (Category).
 */
public abstract class Entry implements Selectable {
	/** id of the group the row belongs to */
	public int categoryId;

	/** the key the row is found again by: the contact id, or the group name */
	public abstract String getKey();

	public abstract boolean isGroup();

	/** false for a row the cursor skips and the list hides */
	public boolean isVisible() {
		return true;
	}

	/** true when e is the same row, maybe a copy of it in another list */
	public final boolean contains(Entry e) {
		return e != null && e.isGroup() == isGroup() && getKey().equals(e.getKey());
	}

	/** true when the row has no item key to look up again (a group) */
	public final boolean isEmpty() {
		return isGroup();
	}
}
