/*
 * Checks, on a logged-in client, that saving the settings page applies font size, scroll speed and
 * three switches at once and stores them in "Options". A fresh loadOptions must restore them, and
 * reopening the page must show them again. The book page's scroll offset must be kept in the
 * "Book" store and restored when the page is reopened.
 */
package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.belrivex.mobile.MainCanvas;
import ru.belrivex.mobile.Phone;

/** The settings page (local 52) saved by local 40 into "Options" and applied; a book page restored by local 51. */
public class SettingsTest {
	@BeforeClass
	public static void up() throws Exception {
		Phone.start();
		login();
	}

	@Test
	public void settingsAreSavedKeptAndApplied() throws Exception {
		// The font height before the change, kept to prove the larger font really took effect.
		int smallFont = MainCanvas.fontHeight();
		click("Настройки");
		waitFor("the settings page", () -> page().findComponentById(11) instanceof TableComponent);
		// The page object is kept so the close check can tell it apart from a reloaded page. The
		// lines below pick table entries and clear three checkboxes directly, without key presses.
		Page settings = page();
		((TableComponent) settings.findComponentById(1)).setSelectedIndex(2);
		((TableComponent) settings.findComponentById(11)).setSelectedIndex(0);
		((ListComponent) settings.findComponentById(5)).checked = false;
		((ListComponent) settings.findComponentById(6)).checked = false;
		((ListComponent) settings.findComponentById(12)).checked = false;
		click("Сохранить");
		waitFor("the settings page closed", () -> page() != settings && "Главная".equals(page().name));
		assertFalse("the saved message", stack("messageStack").isEmpty());
		// Selection 2 of table 1 is expected to give font size 6, and table 11's first entry the
		// first scroll speed.
		assertTrue("large font in use", MainCanvas.getFontSize() == 6 && MainCanvas.fontHeight() > smallFont);
		assertEquals(Config.scrollSpeeds[0], Config.scrollSpeed);
		assertFalse(Config.soundEnabled || Config.vibrationEnabled || Config.showImages);
		// a new start reads them back from "Options"
		MainCanvas.setFontSize((short) 0);
		Config.scrollSpeed = Config.scrollSpeeds[3];
		Config.soundEnabled = Config.vibrationEnabled = Config.showImages = true;
		int left = Config.leftSoftKey, right = Config.rightSoftKey;
		MainCanvas.loadOptions();
		// soft keys are not among the settings; the canvas detects them at start
		Config.leftSoftKey = left;
		Config.rightSoftKey = right;
		assertEquals(6, MainCanvas.getFontSize());
		assertEquals(Config.scrollSpeeds[0], Config.scrollSpeed);
		assertFalse(Config.soundEnabled || Config.vibrationEnabled || Config.showImages);
		// The reopened page must be a new object, which shows it was rebuilt from the stored
		// choices.
		local(52);
		waitFor("the settings page again", () -> page() != settings && page().findComponentById(11) instanceof TableComponent);
		assertEquals(2, ((TableComponent) page().findComponentById(1)).getSelectedIndex());
		assertEquals(0, ((TableComponent) page().findComponentById(11)).getSelectedIndex());
		assertFalse(((ListComponent) page().findComponentById(6)).checked);
		// The saved message takes the keys while shown, so the soft key waits until it is gone.
		waitFor("the 3 s message gone", () -> stack("messageStack").isEmpty());
		key(SOFT_RIGHT);
		waitFor("the start page", () -> "Главная".equals(page().name));
	}

	@Test
	public void bookPageIsRestoredWithItsScroll() throws Exception {
		click("Книжная");
		waitFor("the book page", () -> "Книга".equals(page().name));
		Page book = page();
		for (int i = 0; i < 4; i++) {
			key(DOWN);
		}
		// The position is read only once scrolling has stopped on a non-zero offset, so the stored
		// value is final.
		waitFor("the scroll done", () -> book.scrollVelocity == 0 && book.scrollOffset > 0);
		// The book page's offset is kept under slot 2 of the "Book" store.
		int saved = Navigator.getInt("Book", 2);
		assertEquals("the position in Book 2", book.scrollOffset, saved);
		key(SOFT_RIGHT);
		waitFor("the start page", () -> "Главная".equals(page().name));
		local(51);
		waitFor("the book page from the Book store", () -> "Книга".equals(page().name) && page() != book);
		// A new page object with the same offset shows the scroll came from the store.
		assertEquals(saved, page().scrollOffset);
	}
}
