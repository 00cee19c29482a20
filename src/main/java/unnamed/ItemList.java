package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * Groups of items with a two-level cursor: groupIndex picks the group, itemIndex picks an item in
 * it or is -1 for the group header row.
 */
public final class ItemList extends ListNode {
	IndexedList groups;

	/** selected group index; negative if nothing is selected. */
	private int groupIndex;

	/** index of the selected item in the group, -1 when the group itself is selected */
	private int itemIndex;

	/** Only updated after paint occurs. */
	private int totalHeight;

//CLASS

	public ItemList(ProtocolService service, DataInputStream in) throws IOException {
		super(service, in);
		defaultEntry = getGroup(0);
	}

//MENU

	public ItemList(MenuBuilder menu) {
		super(menu);
		Entry selectedEntry = menu.getCurrentSelection();
		IndexedList categories = menu.categories;
		IndexedList entries = menu.items;

		int size = categories.size();
		IndexedList[] lists = new IndexedList[size];
		for(int n = 0; n < size; ++n) {
			// Each list is sized at twice the average number of entries per category, e.g. 20
			// entries over 4 categories gives 10.
			lists[n] = new IndexedList((entries.size() * 2) / size, (byte)1);
		}

		// Entries whose categoryId matches no category fall into the first list, so every entry
		// ends up in some group.
		for(int a, n = 0; n < entries.size(); ++n) {
			Entry entry = (Item)entries.elementAt(n);
			for(a = 0; a < size; ++a) {
				Category category = (Category)categories.elementAt(a);
				if(entry.categoryId == category.id) {
					if(selectedEntry.contains(entry)) {
						groupIndex = a;
						// Read before the add, so it equals the position the entry is about to
						// take.
						itemIndex = lists[a].size();
					}
					lists[a].add(entry);
					break;
				}
			}
			// The inner loop only leaves a == size when no category matched.
			if(a == size) {
				lists[0].add(entry);
			}
		}

		initCategories(size);
		for(int a = 0; a < size; ++a) {
			groups.add(new ListGroup((Category)categories.elementAt(a), lists[a]));
		}
		// The flat list's first item stands for the first group, as MenuBuilder(ItemList) maps it.
		defaultEntry = getGroup(0);
	}

	public final ListNode copy() {
		MenuBuilder node = (MenuBuilder)createEmpty();
		node.initCategories(groups.size());
		// Sized at eight items per group, e.g. 3 groups give 24.
		node.initItems(groups.size() << 3);

		for(int a = 0; a < groups.size(); ++a) {
			ListGroup g = getGroup(a);
			if(g == null) {
				continue;
			}
			for(Enumeration e = g.getItems().elements(); e.hasMoreElements(); ) {
				Object it = e.nextElement();
				if(it != null) {
					node.addItem((Item)it);
				}
			}
		}
		// The selection is found again by name in the new menu, which holds its own entries.
		node.defaultEntry = ((defaultEntry == null) || defaultEntry.isEmpty())? null: node.findItem(defaultEntry.getKey());
		return node;
	}

	protected final void initCategories(int capacity) {
		groups = new IndexedList(capacity, (byte)1);
	}

	protected final void initItems(int capacity) {
		// do nothing
	}

	protected final Category addCategory(int id, String name, int sortOrder) {
		ListGroup group = new ListGroup(service, id, name, sortOrder);
		// A group equal to the new one is replaced at the same index, so the group order stays
		// unchanged; otherwise the new group is appended.
		int index = groups.indexOf(group);
		if(index >= 0) {
			groups.removeElementAt(index);
			groups.add(group, index);
		} else {
			groups.add(group);
		}
		return group;
	}

	public final void addItem(Item item) {
		Enumeration e;
		// Ids of zero or less skip the search; an unmatched id goes to the first group, except
		// NOT_IN_LIST, which goes to notInListGroup().
		if(item.categoryId > 0) {
			for(e = groups.elements(); e.hasMoreElements();) {
				ListGroup g = (ListGroup)e.nextElement();
				if(g.id == item.categoryId) {
					g.addItem(item);
					return;
				}
			}
		}

		if(item.categoryId == NOT_IN_LIST) {
			notInListGroup().add(item);
			return;
		}
		getGroup(0).addItem(item);
	}

	public final boolean isSelectable() { return true; }

	public final Item findItem(String name) {
		for(int n = 0; n < groups.size(); ++n) {
			Item inf = getGroup(n).findItem(name);
			if(inf != null) {
				return inf;
			}
		}
		return null;
	}

	/**
	 * Searches for a group matching the ID. Returns null if there is none.
	 */
	protected final Category findCategoryById(int id) {
		int size = groups.size();
		for(int n = 0; n < size; ++n) {
			ListGroup g = getGroup(n);
			if(g.id == id) {
				return g;
			}
		}
		return null;
	}

//TRAVERSAL

	/**
	 * Returns the selected item, or the selected group when no item is selected.
	 */
	public final Entry getCurrentSelection() {
		ListGroup group = getCurrentGroup();
		if(group == null) {
			return null;
		}
		if(itemIndex < 0) {
			return group;
		}
		return getCurrentItem();
	}

	/**
	 * If an item is selected, return that item.
	 * Otherwise return null.
	 */
	public final Item getCurrentItem() {
		final ListGroup group = getCurrentGroup();
		if(group == null) {
			return null;
		}
		return group.itemAt(itemIndex);
	}

	private ListGroup getCurrentGroup() {
		return getGroup(groupIndex);
	}

	/**
	 * Returns the group at the given index, or null if the index is out of range.
	 */
	public final ListGroup getGroup(int index) {
		if((index < 0) || (index >= groups.size())) {
			return null;
		}
		return (ListGroup)groups.elementAt(index);
	}

	protected final Enumeration elements(boolean fullHierarchy) {
		return new ChildEnumerator(this, true);
	}

	protected final Entry getFirstItem() {
		ListGroup group = getGroup(0);
		if(group == null) {
			return null;
		}
		return group.itemAt(0);
	}

	protected final int assignCategory(Item entry, Category grp) {
		// The old group must be looked up before categoryId is overwritten below.
		ListGroup oldParent = (ListGroup) findCategoryById(entry.categoryId);
		// ItemList(MenuBuilder) puts an item of an unknown group in the first group, keeping its id.
		if(oldParent == null) {
			oldParent = getGroup(0);
		}
		ListGroup newParent;
		newParent = (ListGroup)grp;
		oldParent.removeByName(entry.getKey());
		newParent.addItem(entry);
		return (entry.categoryId = grp.id);
	}

	protected final boolean removeCategory(int groupId) {
		return groups.removeElement(findCategoryById(groupId));
	}

	/**
	 * Wraps from the first group to the last; steps back over invisible items and may end on a
	 * header (itemIndex -1). Always returns true.
	 */
	public final boolean moveUp() {
		if(groupIndex < 0) {
			groupIndex = 0;
			itemIndex = 0;
		} else if(itemIndex >= -1) {
			ListGroup group = getCurrentGroup();
			if((group != null) && group.isExpanded() && (itemIndex >= 0)) {
				// step to the previous item of the expanded group
				--itemIndex;
			} else {
				// jump to the previous group, wrapping around
				if(groupIndex <= 0) {
					groupIndex = groups.size() - 1;
				} else {
					--groupIndex;
				}
				ListGroup sd = getCurrentGroup();
				itemIndex = ((sd != null) && sd.isExpanded())? sd.count() - 1: -1;
			}
			// skip items that are not visible
			while(itemIndex >= 0 && getCurrentSelection() != null && !getCurrentSelection().isVisible()) {
				--itemIndex;
			}
		} else {
			itemIndex = -1;
		}
		return true;
	}

	/**
	 * Steps over invisible items; once past the last item, or when the group is collapsed, it
	 * moves to the next group's header and wraps to the first group.
	 */
	public final boolean moveDown() {
		if(groupIndex < 0) {
			itemIndex = 0;
			groupIndex = 0;
		} else {
			ListGroup group = getCurrentGroup();
			if(group != null) {
				do {
					++itemIndex;
					if(!(itemIndex < group.count() && getCurrentSelection() != null && !getCurrentSelection().isVisible())) {
						break;
					}
				} while(true);
			}
			if(group == null || !group.isExpanded() || itemIndex >= group.count()) {
				++groupIndex;
				if(groupIndex >= groups.size()) {
					groupIndex = 0;
				}
				itemIndex = -1;
			}
		}
		return true;
	}

	protected final boolean isAtStart() {
		return (groupIndex == 0) && (itemIndex == -1);
	}

	/**
	 * True once the cursor is in the last group at or past its last item.
	 */
	protected final boolean isAtEnd() {
		int lastGroupIndex = groups.size() - 1;
		return (groupIndex >= lastGroupIndex)
			&& (itemIndex >= ((ListGroup)groups.elementAt(lastGroupIndex)).size() - 1);
	}

//DRAWING

	protected final Command2 paintList(Graphics canvas) {
		Command2 selectCommand = null;
		ProtocolService.getCurrentService();

		// Starts 2 pixels below the header and shifts up by the scroll offset.
		int currentY = 2 + HeaderScreen.getHeaderHeight() - scrollOffset;

		boolean selectFlag = (defaultEntry != null);

		ListGroup group;
		int itemsHeight = 0;
		// Rows are never shorter than the font.
		int itemHeight = getItemHeight();
		for(int n = 0; n < groups.size(); ++n) {
			group = getGroup(n);
			int color = Palette.getColor(16);

			if(group == null) {
				continue;
			}
			if(selectFlag && (group == defaultEntry)) {
				selectFlag = false;
			}
			if(currentY < BrowserScreen.getBodyHeight()) {
				// Show group header row once the selected element has been passed
				if(!selectFlag) {
					if(groupIndex == n) {
						if(itemIndex < 0) {
							canvas.setColor(Palette.getColor(78));
							canvas.fillRect(0, currentY, BaseScreen.screenWidth - 1, itemHeight);
							selectCommand = group.getCommand();
							color = Palette.getColor(16);
						} else {
							Item it = group.itemAt(itemIndex);
							if(it != null) {
								selectCommand = it.getCommand();
							}
						}
					}

					// Group header
					try {

						boolean unreadFlag = false;
						if(!group.isExpanded()) {
							Enumeration gr = group.getItems().elements();
							while(gr.hasMoreElements()) {
								Item it = (Item)gr.nextElement();
								if(it.getUnreadCount() > 0) {
									unreadFlag = true;
									break;
								}
							}
						}

						// Image 2 marks a collapsed group with a flagged item, 1 an expanded group
						// and 0 a collapsed one. Any failure while drawing it is ignored, so the
						// header text is still drawn.
						canvas.drawImage(service.getGroupImage((!unreadFlag)? (group.isExpanded())? 1:
							0: 2), 5, currentY, 0);
					} catch(Exception e) {
					}
					int childCount = group.size();
					int offsetX = 5 + service.getItemWidth() + 2;

					StringBuffer sb = new StringBuffer();
					MainCanvas.drawTextColor(canvas, offsetX, currentY, sb.append(group.name)
						.append(" (").append(group.countActive()).append("/").append(childCount).append(")").toString(),
						color);
					currentY += itemHeight;
				}
				if(group.isExpanded()) {
					int offsetX = 5 + service.getItemWidth();
					currentY = drawList(canvas, group.getItems(), offsetX, currentY,
						(groupIndex == n)? itemIndex: -1, selectFlag);
					int itemIndex2 = group.indexOf(defaultEntry);
					if(itemIndex2 >= 0) {
						if(selectFlag) {
							selectFlag = false;
						}
					}
				}
			}
			// Counts every group and the items of expanded groups, including rows that are off
			// screen.
			itemsHeight += getItemHeight();
			if(group.isExpanded()) {
				itemsHeight += getItemHeight() * group.size();
			}
		}
		totalHeight = itemsHeight;

		MainCanvas.currentScene().paintScrollbar(canvas);

		return selectCommand;
	}

	/**
	 * Returns the computed height of all groups and items.
	 */
	public final int getTotalHeight() { return totalHeight; }

	/**
	 * Returns the offset of the currently selected element of this object's children.
	 *
	 *@return 0 for no match, else cursor position
	 */
	public final int getCursorOffset() {
		// Gives each shown row one row height, so the offset is the cursor row's index times the
		// row height.
		int offset = 0;
		Enumeration e = elements(true);
		while(e.hasMoreElements()) {
			Entry child = (Entry)e.nextElement();
			if(child == getCurrentSelection()) {
				return offset;
			}
			offset += getItemHeight();
		}
		return 0;
	}

	/**
	 * After groups or items are removed, steps back to the last existing group, then back to a
	 * visible item or to the header.
	 */
	protected final void adjustCursor() {
		ListGroup group = getCurrentGroup();
		while((group == null) && (groupIndex > 0)) {
			--groupIndex;
			group = getCurrentGroup();
			// Move to last item in previous group
			itemIndex = ((group != null) && group.isExpanded())? group.size() - 1: -1;
		}
		while(itemIndex >= 0 && (getCurrentSelection() == null || !getCurrentSelection().isVisible())) {
			--itemIndex;
		}
	}

	public final Category getCategory(int index) {
		return getGroup(index);
	}

	public final ListNode convert() { return this; }

	public final ListNode toOtherKind() {
		MenuBuilder options = new MenuBuilder(this);
		Navigator.put("Options", 17 + this.service.getServiceId(), true);
		return options;
	}

	protected final boolean containsItem(String name) {
		for(int n = 0; n < groups.size(); ++n) {
			ListGroup g = getGroup(n);
			if(g.findItem(name) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the id from every group, then adds it to the group whose id equals type. An item
	 * found in that group is kept in preference to one found elsewhere. Returns true only when a
	 * new item had to be created.
	 */
	protected final boolean updateItem(String id, String title, int type, byte newFlags) {
		ListGroup firstMatchParent = null;
		Item oldItem = null;
		for(int n = 0; n < groups.size(); ++n) {
			ListGroup group = getGroup(n);
			Item it = group.findItem(id);
			if(group.id == type) {
				firstMatchParent = group;
				if(it != null) {
					oldItem = it;
				}
			}
			if(it != null) {
				if(oldItem == null) {
					oldItem = it;
				}
				group.removeByName(id);
			}
		}

		// Remove empty group
		ListGroup root = (ListGroup)notInListGroup();
		// The notInListGroup() group is dropped once nothing is left in it.
		if(root.size() == 0) {
			groups.removeElement(root);
		}
		// With no group for the type, the item stays removed from every group.
		if(firstMatchParent == null) {
			return false;
		} else if(oldItem == null) {
			firstMatchParent.addItem(new Item(service, id, title, type, newFlags));
			return true;
		} else {
			oldItem.label = title;
			// Flags of 13 are kept and not overwritten.
			if(oldItem.status != 13) {
				oldItem.status = newFlags;
			}
			oldItem.categoryId = type;
			firstMatchParent.addItem(oldItem);
			return false;
		}
	}

	/**
	 * Removes the name from every group and counts the groups it was removed from.
	 */
	protected final int removeByName(String name) {
		int count = 0;
		for(int n = 0; n < groups.size(); ++n) {
			ListGroup g = getGroup(n);
			if(g.removeByName(name)) {
				++count;
			}
		}
		return count;
	}

	protected final IndexedList getCategories() {
		return groups;
	}

	protected final int moveItems(int fromId, int toId) {
		int count = 0;
		ListGroup oldGroup = (ListGroup) findCategoryById(fromId);
		if(oldGroup != null) {
			ListGroup newGroup;
			// A negative target id drops the items instead of moving them; the count still
			// includes them.
			if(toId < 0) {
				newGroup = null;
			} else {
				newGroup = (ListGroup) findCategoryById(toId);
			}
			for(int a = 0; a < oldGroup.count(); ++a) {
				Item item = oldGroup.itemAt(a);
				if(oldGroup.getItems().removeElement(item)) {
					if(newGroup != null) {
						newGroup.addItem(item);
					}
					++count;
					--a;
				}
			}
		}
		return count;
	}

	/**
	 * Matching the group itself selects its header row.
	 */
	public final void select(Selectable entry) {
		final int size = groups.size();
		for(int n = 0; n < size; ++n) {
			ListGroup g = getGroup(n);
			if(g == entry) {
				groupIndex = n;
				itemIndex = -1;
				break;
			}

			for(int a = 0; a < g.size(); ++a) {
				Item item = g.itemAt(a);
				if(item == entry) {
					groupIndex = n;
					itemIndex = a;
					adjustScroll();
					return;
				}
			}
		}
		adjustScroll();
	}
}
