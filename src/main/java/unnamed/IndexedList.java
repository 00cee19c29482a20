package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Vector-like list of the contact lists: groups, items, open chats.
 */
public final class IndexedList {
	private final Vector elements;

	/** mode: 1 plain list, -127 list of a menu with a delegate, 0 chat list; nothing reads it */
	public IndexedList(int capacity, byte mode) {
		elements = new Vector(capacity);
	}

	public final int size() {
		return elements.size();
	}

	public final Object elementAt(int index) {
		return elements.elementAt(index);
	}

	public final void add(Object o) {
		elements.addElement(o);
	}

	public final void add(Object o, int index) {
		elements.insertElementAt(o, index);
	}

	public final Enumeration elements() {
		return elements.elements();
	}

	public final void removeElementAt(int index) {
		elements.removeElementAt(index);
	}

	public final boolean removeElement(Object o) {
		return elements.removeElement(o);
	}

	public final int indexOf(Object o) {
		return elements.indexOf(o);
	}
}
