package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.belrivex.mobile.MainCanvas;
import ru.belrivex.mobile.Phone;

/** The phone book (local 500-506) on the phone's JSR-75 contact list. */
public class PhoneBookTest {
	@BeforeClass
	public static void up() throws Exception {
		Phone.start();
	}

	/** The listed contacts as "name phone". */
	private static String listing() throws Exception {
		StringBuffer b = new StringBuffer();
		Vector rows = (Vector) field(MainCanvas.currentScene(), "rows");
		for (int i = 0; i < rows.size(); i++) {
			if (rows.elementAt(i) instanceof TextComponent) {
				TextComponent row = (TextComponent) rows.elementAt(i);
				b.append(row.text).append(' ').append(field(row, "note")).append('|');
			}
		}
		return b.toString();
	}

	/** The form's text fields, in order. */
	private static Vector inputs() throws Exception {
		Vector items = (Vector) field(MainCanvas.currentScene(), "items");
		Vector inputs = new Vector();
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i) instanceof ButtonComponent) {
				inputs.addElement(items.elementAt(i));
			}
		}
		return inputs;
	}

	/** The form field showing this text. */
	private static ButtonComponent input(String text) throws Exception {
		Vector in = inputs();
		for (int i = 0; i < in.size(); i++) {
			if (text.equals(((ButtonComponent) in.elementAt(i)).getText())) {
				return (ButtonComponent) in.elementAt(i);
			}
		}
		throw new AssertionError("no field " + text);
	}

	/**
	 * Fills a new contact's form (0 formatted name: typed into its text box with key 5, as a user
	 * does; 6 phone) and saves it with the left soft key.
	 */
	private static void create(PimMenu book, String name, String phone) throws Exception {
		local(502);
		waitFor("the new contact's form", () -> MainCanvas.currentScene() instanceof ItemListScreen);
		ItemListScreen form = (ItemListScreen) MainCanvas.currentScene();
		key('5');
		type(name);
		// the emulator hands the release of the soft key that closed the box to the canvas
		release(SOFT_RIGHT);
		assertSame("still the form", form, MainCanvas.currentScene());
		((ButtonComponent) inputs().elementAt(6)).sendText(phone);
		key(SOFT_LEFT);
		waitFor("the list", () -> MainCanvas.currentScene() == book);
	}

	@Test
	public void contactsAreCreatedEditedDeletedSavedAndRestored() throws Exception {
		local(500);
		waitFor("the phone book", () -> MainCanvas.currentScene() instanceof PimMenu);
		PimMenu book = (PimMenu) MainCanvas.currentScene();
		assertEquals("", listing());
		// UP, DOWN and delete find no contact on the empty list
		book.onUp();
		book.onDown();
		book.handleCommand((short) 503);
		local(505);
		assertEquals("nothing saved yet: nothing restored", "", listing());
		create(book, "Иван Петров", "+79001234567");
		assertEquals("Иван Петров +79001234567|", listing());
		local(501);
		waitFor("the contact's form", () -> MainCanvas.currentScene() instanceof ItemListScreen);
		input("+79001234567").sendText("+79000000000");
		key(SOFT_RIGHT);
		waitFor("the list", () -> MainCanvas.currentScene() == book);
		assertEquals("back discards the edit", "Иван Петров +79001234567|", listing());
		local(501);
		waitFor("the contact's form", () -> MainCanvas.currentScene() instanceof ItemListScreen);
		input("+79001234567").sendText("+79007654321");
		key(SOFT_LEFT);
		waitFor("the list", () -> MainCanvas.currentScene() == book);
		assertEquals("Иван Петров +79007654321|", listing());
		create(book, "Ольга", "555");
		assertEquals("Иван Петров +79007654321|Ольга 555|", listing());
		local(504);
		local(503);
		assertEquals("Ольга 555|", listing());
		local(503);
		assertEquals("", listing());
		create(book, "Пётр", "1");
		local(503);
		assertEquals("the emptied list selects its new first contact", "", listing());
		local(505);
		String restored = listing();
		assertTrue(restored, restored.length() == 35 && restored.contains("Ольга 555|") && restored.contains("Иван Петров +79007654321|"));
		// the restored contacts are back in the phone's own book
		key(SOFT_RIGHT);
		assertSame("back leaves the phone book, forms and all", MainCanvas.emptyScene, MainCanvas.currentScene());
		local(500);
		waitFor("the phone book again", () -> MainCanvas.currentScene() != book && MainCanvas.currentScene() instanceof PimMenu);
		assertEquals(restored.length(), listing().length());
		// a restore of fewer contacts than listed, with a lower one selected, selects its first: delete takes it
		create((PimMenu) MainCanvas.currentScene(), "Пётр", "1");
		key(DOWN);
		key(DOWN);
		local(505);
		String first = listing().substring(0, listing().indexOf('|') + 1);
		local(503);
		assertFalse(listing().contains(first));
	}
}
