package unnamed;

/**
 * Something that can hold the focus: a page item, a screen, a message group, a contact list
 * entry. The callers only pass it around and compare it; it has no members of its own.
 */
public interface Selectable {
}
