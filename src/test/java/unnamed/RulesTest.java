/*
 * Unit checks that need no server for four pieces the client relies on: the timed slot index that
 * releases stale image records, the semicolon text form of phone-book settings, cell values parsed
 * from system properties, and group moves, view switches and cursor rules in contact lists. Each
 * test builds its input in memory and checks the result directly. The contact-list tests share the
 * ProtocolService of account 0 and the "Options" store through the class-level start. System
 * properties and the hide-offline flag are JVM-wide, so a value set in one test is still set in
 * the next.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.belrivex.mobile.Phone;

/** Rules the jobs rest on: the image cache index, the phone-book text format, cell values, contact-list moves. */
public class RulesTest {
	@BeforeClass
	public static void up() throws Exception {
		Phone.start(); // the contact lists need ProtocolService, which needs the record store and MIDP
	}

	/** Slots of 28 bytes: id, record id, extra, last use (hours ago). */
	private static byte[] slots(int[][] rows) throws Exception {
		// Each row becomes one 28-byte slot: three 4-byte ints, an 8-byte time and 8 zero bytes.
		// An all-zero row makes an empty slot.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int[] r : rows) {
			out.writeInt(r[0]);
			out.writeInt(r[1]);
			out.writeInt(r[2]);
			// The age in hours is turned into an absolute time before now. For example, 73 hours
			// gives now − 262,800,000 ms. The long constant keeps ages from 597 hours up from
			// overflowing int.
			out.writeLong(System.currentTimeMillis() - r[3] * 3600000L);
			// Pads each slot from 20 written bytes to its 28.
			out.write(new byte[8]);
		}
		return bytes.toByteArray();
	}

	@Test
	public void cacheSlotUnusedFor72HoursIsReleasedAndItsRecordReused() throws Exception {
		// Three slots are used: one last used 73 hours ago (past the 72-hour limit, so it is
		// released on load), one 71 hours ago (kept) and one empty. That gives one released slot
		// and one free slot.
		TimedSlotStore store = new TimedSlotStore(slots(new int[][] { { 11, 5, 100, 73 }, { 12, 6, 100, 71 }, { 0, 0, 0, 0 } }));
		assertEquals(1, store.getReleasedCount());
		assertEquals(1, store.getFreeCount());
		assertEquals("the stale image is gone", 0, store.getValue(11));
		assertEquals(6, store.getValue(12));
		assertEquals(5, store.findReleasedValue());
		// The test expects the released slot to be filled before the empty one. After that, no
		// released record id remains to be found.
		assertEquals("the released record id is taken again", 5, store.allocate(13, 5, 200));
		assertEquals(0, store.getReleasedCount());
		assertEquals(0, store.findReleasedValue());
		assertEquals(5, store.getValue(13));
		assertEquals("the empty slot takes the record id", 7, store.allocate(14, 7, 300));
		assertEquals(0, store.getFreeCount());
		// With no released or free slot left, allocate gives 0 and the id is not stored.
		assertEquals("full", 0, store.allocate(15, 8, 0));
		assertEquals(0, store.getValue(15));
		// A second store built from getData must see the same two new entries and no spare slots,
		// so the byte form round-trips.
		TimedSlotStore again = new TimedSlotStore(store.getData());
		assertEquals(0, again.getReleasedCount() + again.getFreeCount());
		assertEquals(5, again.getValue(13));
		assertEquals(7, again.getValue(14));
	}

	@Test
	public void phoneBookContactSurvivesSaveAndLoad() {
		InfoList info = new InfoList();
		info.add(new Setting(117, 0, 4, "42"));
		info.add(new Setting(115, 2, 4, "555"));
		info.add(new Setting(100, 0, 1, true));
		info.add(new Setting(101, 0, 2, 1234567890123L));
		info.add(new Setting(102, 0, 3, -7));
		info.add(new Setting(106, 0, 5, new String[] { "", "Ann", "B" }));
		String text = info.toString();
		// Each line reads type;id;[sub;]value. Sub appears for the entry where it is 2 and not
		// where it is 0. True is written as 1, and the list is joined by tabs, so its leading
		// empty element gives a leading tab.
		assertEquals("4;117;42\n4;115;2;555\n1;100;1\n2;101;1234567890123\n3;102;-7\n5;106;\tAnn\tB", text);
		InfoList back = new InfoList();
		// Parsing each line back and printing again must reproduce the text exactly, including the
		// empty first list element.
		for (String line : text.split("\n")) {
			back.add(new Setting(line));
		}
		assertEquals(text, back.toString());
		assertEquals("42", back.get(0).text);
		assertEquals(2, back.get(1).sub);
		assertEquals("555", back.get(1).text);
		assertTrue(back.get(2).boolValue);
		assertEquals(1234567890123L, back.get(3).longValue);
		assertEquals(-7, back.get(4).intValue);
		assertArrayEquals(new String[] { "", "Ann", "B" }, back.get(5).values);
		// A date with an empty value parses as 0.
		assertEquals("an empty date", 0L, new Setting("2;101;").longValue);
		// A setting of unknown type 9 prints as "-1;0", whatever its value.
		assertEquals("an unknown type", "-1;0", new Setting(1, 0, 9, 0).toString());
		// A list value with no tab gives a one-element array.
		assertArrayEquals("a list of one", new String[] { "Ann" }, new Setting("5;106;Ann").values);
	}

	@Test
	public void findWithPrefixSkipsBareFieldsAndOtherIndexes() {
		// The first entry has an empty value, so its line equals the prefix. The test expects
		// findWithPrefix to pass over it and return the later line with a value.
		InfoList info = new InfoList();
		info.add(new Setting(105, 0, 4, ""));
		info.add(new Setting(115, 2, 4, "555"));
		info.add(new Setting(105, 0, 4, "Ann"));
		assertEquals("4;105;Ann", info.findWithPrefix("4;105;"));
		// Only sub 2 of id 115 exists, so asking for sub 1 finds nothing.
		assertNull(info.findWithPrefix("4;115;1;"));
		assertEquals("4;115;2;555", info.findWithPrefix("4;115;2;"));
		assertNull(info.findWithPrefix(null));
		// An empty list prints as the empty string.
		assertEquals("", new InfoList().toString());
	}

	@Test
	public void cellValuesParseHexCellAndLacDecimalCodesWithImsiFallback() {
		// the canvas loop scans too; every scan reads the same properties, so the results hold
		System.setProperty("IMSI", "250991234567890");
		System.setProperty("CellId", "1A2B");
		System.setProperty("LAC", "00FF");
		CellInfo.update(15000);
		assertArrayEquals(new int[] { 0x1A2B, 255, 250, 99 }, CellInfo.getNumericValues());
		assertTrue(CellInfo.changed);
		// Lower-case hex gives the same number, so changed must stay false.
		System.setProperty("CellId", "1a2b"); // another text, the same cell
		CellInfo.update(15000);
		assertFalse("same cell and LAC", CellInfo.changed);
		System.setProperty("CellId", "1A2C");
		// Explicit MCC and MNC properties take over from the IMSI. "02" parses to 2.
		System.setProperty("MCC", "257");
		System.setProperty("MNC", "02");
		CellInfo.update(15000);
		assertArrayEquals(new int[] { 0x1A2C, 255, 257, 2 }, CellInfo.getNumericValues());
		assertTrue(CellInfo.changed);
	}

	private static ProtocolService service() {
		// Every list in these tests uses the one service instance for account 0.
		return ProtocolService.getInstance((byte) 0);
	}

	private static Item item(String key, int group, int status) {
		return new Item(service(), key, key, group, (byte) status);
	}

	/** A flat list with groups 1 "A" and 2 "B". */
	private static MenuBuilder flat(Item... items) {
		// Categories and items are each sized with init before being added.
		MenuBuilder menu = new MenuBuilder(service());
		menu.initCategories(2);
		menu.addCategory(1, "A", 0);
		menu.addCategory(2, "B", 1);
		menu.initItems(items.length);
		for (Item i : items) {
			menu.addItem(i);
		}
		return menu;
	}

	@Test
	public void moveItemsMovesEveryItemOfTheGroupOrDropsThem() {
		ItemList list = new ItemList(flat(item("p", 1, 1), item("q", 1, 1), item("r", 1, 1), item("s", 2, 1)));
		// moveItems returns how many items it moved. getGroup takes a list index, so index 0 is
		// group 1 and index 1 is group 2.
		assertEquals(3, list.moveItems(1, 2));
		assertEquals(0, list.getGroup(0).count());
		assertEquals(4, list.getGroup(1).count());
		assertEquals(2, list.findItem("q").categoryId);
		// A target of -1 removes the group's items instead of moving them, and the count is still
		// returned.
		assertEquals("dropped", 4, list.moveItems(2, -1));
		assertEquals(0, list.getGroup(1).count());
		assertEquals("no such group", 0, list.moveItems(99, 1));
		Item z = item("z", 7, 1);
		// An item whose group 7 is not among the categories is placed in the first group until
		// assignCategory moves it.
		list = new ItemList(flat(z)); // an unknown group: kept in the first
		list.assignCategory(z, list.getGroup(1));
		assertSame(z, list.getGroup(1).itemAt(0));
		assertEquals(0, list.getGroup(0).count());
	}

	@Test
	public void switchingFlatAndGroupedKeepsTheContactAndStoresTheChoice() throws Exception {
		Item x = item("x", 2, 1), y = item("y", 1, 1), z = item("z", 7, 1);
		MenuBuilder menu = flat(x, y, z);
		// The cursor moves from x to y, the contact that must stay selected across both switches.
		menu.moveDown();
		// The "Options" slot that holds this account's flat-or-grouped choice: false for grouped,
		// true for flat.
		int slot = 17 + service().getServiceId();
		ItemList grouped = (ItemList) menu.toOtherKind();
		assertFalse("grouped is stored", Navigator.getBoolean("Options", slot));
		assertSame(y, grouped.getCurrentItem());
		// Group A holds y and then z, which falls into it because its group is unknown. Group B
		// holds x.
		assertSame("an unknown group falls into the first", z, grouped.getGroup(0).itemAt(1));
		assertSame(x, grouped.getGroup(1).itemAt(0));
		MenuBuilder back = (MenuBuilder) grouped.toOtherKind();
		assertTrue("flat is stored", Navigator.getBoolean("Options", slot));
		assertSame(y, back.getCurrentSelection());
		// Back in flat form the items follow the group order, giving y, z, x rather than the
		// original x, y, z.
		assertSame(y, back.items.elementAt(0));
		assertSame(x, back.items.elementAt(2));
		// an account with no groups yet: its empty list turns flat and back
		ItemList empty = new ItemList(service(), new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[4])));
		assertNull(empty.toOtherKind().toOtherKind().getCurrentSelection());
		// Switching once more stores grouped again.
		back.toOtherKind();
		assertFalse(Navigator.getBoolean("Options", slot));
	}

	@Test
	public void adjustCursorLeavesAHiddenOfflineContact() {
		// Offline contacts are shown while the cursors are placed, so they can rest on an offline
		// contact that hiding then makes invisible.
		ProtocolService.setHideOffline(false); // offline contacts shown
		Item on = item("on", 1, 1);
		MenuBuilder back = flat(on, item("b", 1, 0), item("c", 1, 0));
		MenuBuilder forward = flat(item("d", 1, 0), item("e", 1, 0), on);
		MenuBuilder none = flat(item("f", 1, 0), item("g", 1, 0));
		// Two moves put the cursor on c, two offline rows after the online contact.
		back.moveDown();
		back.moveDown();
		forward.moveDown();
		none.moveDown();
		ProtocolService.setHideOffline(true); // offline contacts hidden
		try {
			back.adjustCursor();
			assertSame("steps back", on, back.getCurrentSelection());
			forward.adjustCursor();
			assertSame("then forward", on, forward.getCurrentSelection());
			// With no contact shown in either direction, the cursor is expected to stay put.
			none.adjustCursor();
			assertEquals("none shown: it stays", "g", none.getCurrentSelection().getKey());
			none.removeByName("g"); // the contact under the cursor removed (109), none shown
			none.adjustCursor();
			assertNull(none.paintList(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics()));
			MenuBuilder empty = flat();
			// UP on an empty list must not leave a cursor position that keeps the first added
			// contact from being selected.
			empty.moveUp(); // UP on an empty list, then a contact comes
			empty.addItem(on);
			assertSame(on, empty.getCurrentSelection());
		} finally {
			// The hide flag is static, so it is restored even when an assertion fails.
			ProtocolService.setHideOffline(false);
		}
	}
}
