package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks the rows of a grouped list in order: each group, then its items.
 */
final class ChildEnumerator implements Enumeration {
	private final ItemList list;
	private int group;
	private int item = -1;
	private Object next;

	/** Walks only the rows shown (items of unfolded groups that are visible). */
	ChildEnumerator(ItemList list, boolean shown) {
		this.list = list;
		next = advance();
	}

	public final boolean hasMoreElements() {
		return next != null;
	}

	public final Object nextElement() {
		Object o = next;
		if(o == null) {
			throw new NoSuchElementException();
		}
		next = advance();
		return o;
	}

	private Object advance() {
		ListGroup g;
		while((g = list.getGroup(group)) != null) {
			if(item < 0) {
				item = 0;
				return g;
			}
			if(g.isExpanded() && item < g.size()) {
				Item it = g.itemAt(item++);
				if(it.isVisible()) {
					return it;
				}
			} else {
				++group;
				item = -1;
			}
		}
		return null;
	}
}
