package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public final class MenuBuilder extends ListNode
{
	/** Internal menu items */
	IndexedList categories, items;

	/**
	 * Decorated list node
	 */
	protected ListNode delegate;

	/** Index of the selected item */
	private int selectedIndex;


//---------------------------------------------------------------------------//

	/**
	 * Load menu from the stream.
	 * @param service
	 * @param dis
	 * @throws IOException
	 */
	public MenuBuilder(ProtocolService service, DataInputStream dis) throws IOException {
		// After loading, the first item is the default, or null for an empty menu.
		super(service, dis);

		// default
		defaultEntry = items.size() <= 0 ? null : (Item) items.elementAt(0);
	}

	public MenuBuilder(ProtocolService service) {
		super(service);
	}

	/**
	 * Returns the delegate if one is set, otherwise a new menu with the
	 * categories and items of this one.
	 */
	public final ListNode copy() {
		// With a delegate, the delegate itself is returned, not a copy. Otherwise categories and
		// non-null items go into a fresh menu, and the default is looked up again so it points
		// into the new list.
		if (delegate != null) return delegate;

		MenuBuilder model;
		model = createEmpty();
		model.initCategories(categories.size());
		for (int i = 0; i < categories.size(); i++) {
			Category category = (Category) categories.elementAt(i);
			model.addCategory(category.id, category.name, category.sortOrder);
		}
		model.initItems(items.size());

		for (Enumeration e = items.elements(); e.hasMoreElements();) {
			Object object = e.nextElement();
			if (object == null) continue;
			model.addItem((Item) object);
		}
		model.defaultEntry = (defaultEntry == null ? null : model.findItem(defaultEntry.getKey()));
		return model;
	}


//---------------------------------------------------------------------------//

	public MenuBuilder(ItemList aMenuList)
	{
		super(aMenuList);
		// Groups are flattened in order into one item list. selectedIndex ends at the last item
		// that matches the list's current item. A list with no groups gives an empty menu.
		if (aMenuList == null) return;

		Item curitem = aMenuList.getCurrentItem();
		// build categories
		int len = 0;

		initCategories(aMenuList.groups.size());
		for (int j = 0; j < aMenuList.groups.size(); j++) {
			ListGroup aGroup = (ListGroup) aMenuList.groups.elementAt(j);
			Category category = new Category(service, aGroup.id, aGroup.name,  aGroup.sortOrder);
			categories.add(category);
			len += aGroup.size();
		}

		initItems(len);
		// fetch all items
		for (int j = 0; j < aMenuList.groups.size(); j++) {
			ListGroup aGroup = (ListGroup) aMenuList.groups.elementAt(j);
			for (Enumeration tpe = aGroup.getItems().elements(); tpe.hasMoreElements();) {
				Item aItem = (Item) tpe.nextElement();
				items.add(aItem);
				if (aItem.contains(curitem))
						selectedIndex = items.size() - 1;
			}
		}
		// A default that is a group is replaced by its first item.
		Entry aBlock = aMenuList.defaultEntry;
		if (aBlock != null && aBlock.isGroup())
				this.defaultEntry = ((ListGroup) aBlock).itemAt(0);
		else
				this.defaultEntry = aBlock;

	}

	protected final void initCategories(int size) {
		categories = new IndexedList(size, (byte) 1);
	}

	protected final void initItems(int size) {
		// The list mode depends on delegate, so delegate must be set before this is called.
		items = new IndexedList(size, delegate == null ? (byte) 1 : (byte) -127);
	}

	/**
	 * Add a category to the list of categories
	 */
	protected final Category addCategory(int id, String name, int sort_order) {
		Category category = new Category(service, id, name, sort_order);
		categories.add(category);
		return category;
	}

	public final void addItem(Item anItem) {
		// Without a delegate every item is kept, null included. With one, only items of positive
		// weight are kept here, and the delegate gets each item once, checked by key.
		if (delegate == null) {
			items.add(anItem);
			return;
		}

		// add item to memory copy
		if (anItem != null) {
			if (anItem.getStatus() > 0)
				items.add(anItem);
			// pass the item to the delegate unless it is already there
			if (!delegate.containsItem(anItem.key)) {
				delegate.addItem(anItem);
			}
		}
	}

	public final boolean isSelectable() {
		return false;
	}

	public final Item findItem(String anItemId) {
		for (Enumeration tsi = this.items.elements(); tsi.hasMoreElements();)
		{
			Item anItem = (Item) tsi.nextElement();
			// The first item whose key equals the id wins. Returns null when none matches.
			if (anItem.getKey().equals(anItemId)) return anItem;
		}
		return null;
	}

	/**
	 * Find the category by its ID.
	 * @param id - unique identifier of the category.
	 * @return an handle of category or null. null means the category is unknown.
	 */
	protected final Category findCategoryById(int id) {
		for (Enumeration tsi = this.categories.elements(); tsi.hasMoreElements();)
		{
			Category category = (Category) tsi.nextElement();
			if (category.id == id)
				return category;
		}
		return null;
	}

	public final Entry getCurrentSelection() {
		// null on an empty menu or when the index is past the end.
		if (items.size() == 0 || selectedIndex >= items.size()) return null;
		return (Item) items.elementAt(selectedIndex);
}

	public final Enumeration elements(boolean skip_cat_sep) {
		return items.elements();
	}

	/**
	 * Searches for the first item in the menu.
	 */
	protected final Entry getFirstItem() {
		if (items.size() <= 0) return null;
		return (Item) items.elementAt(0);
	}

//---------------------------------------------------------------------------//

	/**
	 * Moves cursor up to the previous enabled item.
	 * @return true if the cursor has moved
	 */
	public final boolean moveUp()
	{
		int initialIndex = selectedIndex;
		Entry entry;
		do
		{
			// Wraps from the top to the last item and skips disabled entries. It stops after a
			// full circle and returns false when no other item is enabled.
			if (selectedIndex <= 0)
				selectedIndex = Math.max(items.size() - 1, 0);
			else
				selectedIndex--;

		} while ((entry = getCurrentSelection()) != null
			&& !entry.isVisible()
			&& initialIndex != selectedIndex);
		if (initialIndex != selectedIndex)
			return true;
		return false;
	}

	public final boolean moveDown()
	{
		int initialIndex = selectedIndex;
		Entry entry;
		do
		{
			// Wraps past the last item to the first, with the same stop rule as moveUp.
			selectedIndex++;
			if (selectedIndex >= items.size())
				selectedIndex = 0;

		} while ((entry = getCurrentSelection()) != null
			&& !entry.isVisible()
			&& initialIndex != selectedIndex);
		if (initialIndex != selectedIndex)
			return true;
		return false;
	}

	protected final boolean isAtStart()
	{
		return selectedIndex <= 0;
	}

	protected final boolean isAtEnd()
	{
		return selectedIndex >= items.size() - 1;
	}

	public final int getTotalHeight()
	{
		return items.size() * getItemHeight();
	}

	public final int getCursorOffset()
	{
		return selectedIndex * getItemHeight();
	}

	public final void select(Selectable aSelectable) {
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i) == aSelectable) selectedIndex = i;
		}
		adjustScroll();
	}

	/**
	 * Assures that the cursor is on the enabled item.
	 */
	protected final void adjustCursor() {
		int initialIndex = selectedIndex, index = initialIndex;
		while (index >= 0 && (getCurrentSelection() == null || !getCurrentSelection().isVisible()))
			selectedIndex = --index;
		if (index < 0) {
			selectedIndex = index = initialIndex;
			while (index < items.size() && (getCurrentSelection() == null || !getCurrentSelection().isVisible()))
				selectedIndex = ++index;
			if (index >= items.size()) { // error
			selectedIndex = initialIndex;
			return;
			}
		}
		selectedIndex = index;
	}

	protected final Command2 paintList(Graphics g) {
		// Items start below the header and the bar image, lifted by scrollOffset.
		int x =5, y = 2 + MainCanvas.emptyScene.getHeaderHeight() + MainCanvas.toolbarImage.getHeight() - scrollOffset;
		drawList(g, items, x, y, selectedIndex, defaultEntry != null);
		MainCanvas.currentScene().paintScrollbar(g);
		// The returned command is the selected item's, or null for an empty menu or a cursor past
		// its end (a removal that left no shown item to move the cursor to).
		if (getCurrentSelection() == null) return null;
		return ((Item) items.elementAt(selectedIndex)).getCommand();
	}
//---------------------------------------------------------------------------//

	public final Category getCategory(int index) {
		return (Category) categories.elementAt(index);
	}

	public final ListNode toOtherKind() {
		ListNode model;
		// With a delegate, the delegate is converted in place and this menu is returned.
		if (delegate != null) {
			delegate = delegate.toOtherKind();
			model = this;
		}
		else
		model = new ItemList(this);

		Navigator.put("Options", 17 + service.getServiceId(), false);

		return model;
	}

//---------------------------------------------------------------------------//

	/**
	 * Checks the item by its unique id.
	 * @param key ID of the item.
	 * @return <code>true</code> if the item with <code>key</code> belongs to the menu.
	 */
	protected final boolean containsItem(String key) {
		for(int i=0; i<items.size(); i++) {
			Item anItem = (Item) items.elementAt(i);
			if (anItem.getKey().equals(key)) return true;
		}
		return false;
	}

	/**
	 * Updates certain properties of the item, or adds a new item if it does not exist.
	 * @param id ID of the item.
	 * @param name new label of the item.
	 * @param categoryId new category of the item.
	 * @param status new style of the item.
	 * @return <code>true</code> when item is new.
	 */
	protected final boolean updateItem(String id, String name, int categoryId, byte status) {
		Item curItem = findItem(id);
		// Returns true only when the id was not found and a new item was added.
		if (curItem == null)
		{
			addNewItem(id, name, categoryId, status);
			return true;
		}

		curItem.label = name;
		curItem.categoryId = categoryId;
		curItem.status = status;

		return false;
	}

	/**
	 * Removes item by name.
	 * @param name
	 * @return number of removed items.
	 */
	protected final int removeByName(String name) {
		int removed = 0;

		for(int i=0; i<items.size(); i++)
		{
			Item anItem = (Item) items.elementAt(i);
			if(anItem.getKey().equals(name)) {
				items.removeElementAt(i);
				// Step back so the item shifted into slot i is checked too.
				i--;
				removed++;
			}
		}
		return removed;
	}

	/**
	 * Sets a new category ID for the item.
	 * @param item
	 * @param targetCategory
	 * @return the assigned category id
	 */
	protected final int assignCategory(Item item, Category targetCategory) {
		return item.categoryId = targetCategory.id;
	}

	/**
	 * Removes the category together with its items.
	 * @param categoryId identifier of the category to be removed.
	 * @return <code>true</code> if the category was removed.
	 */
	protected final boolean removeCategory(int categoryId)
	{
		Category category = findCategoryById(categoryId);
		// remove all related elements;
		for (int i = 0; i < items.size(); i++) {
			Item anItem = (Item) items.elementAt(i);
			if (anItem.categoryId == categoryId) {
				items.removeElement(anItem);
				i--;
			}
		}
		return this.categories.removeElement(category);
	}

	protected final IndexedList getCategories() {
		return this.categories;
	}

	/**
	 * Moves the items of one category to another one.
	 * @param from origin category id.
	 * @param to target category id, negative to remove the items.
	 * @return number of moved or removed items.
	 */
	protected final int moveItems(int from, int to) {
		int count = 0;
		Category cat_from = findCategoryById(from);
		// incorrect origin category
		if(cat_from ==null) return count;

		// A negative target removes the items. An unknown target moves nothing and counts 0.
		Category cat_to = to < 0 ? null : findCategoryById(to);
		for (int i = 0; i < items.size(); i++) {
			Item anItem = (Item) items.elementAt(i);
			if (anItem.categoryId != from) continue;
			if (to < 0) {
				items.removeElementAt(i);
				i--;
				count++;
			} else if (cat_to != null) {
				anItem.categoryId = to;
				count++;
			}
		}
		return count;
	}

	protected final ListNode getDelegate() {		return delegate;	}

	public final ListNode convert() {
		return toOtherKind();
	}

	public final HeaderScreen toHeaderScreen() {
		// With a delegate, only the delegate is converted and this menu is returned.
		if(delegate==null) return super.toHeaderScreen();
		// process delegate
		delegate=delegate.convert();

	return this;
	}
}
