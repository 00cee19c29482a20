package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.belrivex.mobile.MainCanvas;
import ru.belrivex.mobile.Phone;

/** Browsing server pages in one MIDlet's life: every component kind, focus and scroll, links, forms, history, menus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageTest {
	static final Class[] KINDS = { TextComponent.class, ImageComponent.class, LinkText.class, ButtonComponent.class,
			TableComponent.class, ListComponent.class, ImageElement.class, LabelItem.class, RectItem.class,
			InputComponent.class, FrameComponent.class, Block.class, ListItemComponent.class, ChoiceComponent.class,
			ScrollComponent.class, ImageComponent2.class, AudioComponent.class, VideoComponent.class, ImageBlock.class,
			SearchField.class };

	@BeforeClass
	public static void up() throws Exception {
		Phone.start();
		login();
	}

	/** Moves the focus with the arrow keys until the focused item's text starts with the given text. */
	static void focus(String text) throws Exception {
		for (int i = 0; i < 140; i++) {
			Component c = page().getSelected();
			if (c != null && (c.getText() != null && c.getText().startsWith(text) || c.hint != null && c.hint.startsWith(text))) {
				return;
			}
			press(i < 70 ? DOWN : UP);
		}
		fail("no focus on " + text + " in " + page().name);
	}

	static String text(int i) {
		return ((Component) page().components.elementAt(i)).getText();
	}

	/** A key, pressed apart from the last one so that two presses do not make a double click. */
	static void press(int code) throws Exception {
		Thread.sleep(150);
		key(code);
	}

	/** Left soft key, then the menu's item at index n by arrow keys and FIRE. */
	static void menu(int n) throws Exception {
		press(SOFT_LEFT);
		waitFor("the menu", () -> MainCanvas.emptyScene.submenu != null && MainCanvas.emptyScene.submenu.open);
		for (int i = 0; i < n; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	@Test
	public void a_pageWithEveryKindShowsLaidOutAndPainted() throws Exception {
		focus("Все виды элементов");
		press(FIRE);
		waitFor("the components page", () -> "Элементы".equals(page().name));
		final Vector items = new Vector();
		all(page().components, items);
		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		for (int k = 0; k < KINDS.length; k++) {
			final Class kind = KINDS[k];
			waitFor(kind.getSimpleName() + " with a size", () -> {
				for (int i = 0; i < items.size(); i++) {
					Component c = (Component) items.elementAt(i);
					if (c.getClass() == kind && c.getWidth() > 0 && c.getHeight() > 0) {
						return true;
					}
				}
				return false;
			});
		}
		for (int i = 0; i < items.size(); i++) {
			((Component) items.elementAt(i)).paint(g);
			((Component) items.elementAt(i)).paintFocused(g);
		}
		page().paint(g);
		// kind 21 is not laid out on its page but shown over the screen; 5 runs its action
		focus("21: закладка");
		press(FIRE);
		waitFor("the bookmark over the screen", () -> MainCanvas.gameRunning && "21: закладка".equals(MainCanvas.gameScreen.title));
		MainCanvas.gameScreen.paint(g);
		press('5');
		waitFor("its page", () -> !MainCanvas.gameRunning && "Главная".equals(page().name));
		press(SOFT_RIGHT);
		waitFor("back", () -> "Закладка".equals(page().name));
		press(SOFT_RIGHT);
		waitFor("back again", () -> "Элементы".equals(page().name));
	}

	/** The rows a text was laid out in, joined by '|'. */
	static String rows(ImageComponent c) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < c.segments.size(); i++) {
			int[] r = (int[]) c.segments.elementAt(i);
			s.append(i > 0 ? "|" : "").append(c.text.substring(r[0], r[0] + r[1]));
		}
		return s.toString();
	}

	@Test(timeout = 10000)
	public void a1_textsAndBarFromAPageStreamLayOutAndPaint() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// kind 2 texts: one with "\r\n" rows and a tab that opens no markup, one indented past the page's width
		out.writeByte(2); out.writeByte(66); out.writeUTF("ab\r\ncd\tef gh"); out.writeByte(0);
		out.writeByte(2); out.writeByte(53); out.writeInt(200); out.writeByte(66); out.writeUTF("narrow"); out.writeByte(0);
		// a kind 10 bar: half the width, a tenth of the screen's height, fill -1 (an image)
		out.writeByte(10); out.writeByte(51); out.writeInt(50); out.writeByte(52); out.writeInt(10); out.writeByte(53); out.writeInt(-1); out.writeByte(0);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		ImageComponent text = (ImageComponent) Page.parseComponent(in, page());
		ImageComponent narrow = (ImageComponent) Page.parseComponent(in, page());
		Component bar = Page.parseComponent(in, page());
		text.layout(2, 2, new Vector(), page().getMaxWidth());
		assertEquals("ab|cd|ef gh", rows(text));
		narrow.layout(2, 2, new Vector(), page().getMaxWidth());
		assertEquals("n|a|r|r|o|w", rows(narrow));
		int w = page().getMaxWidth() / 2;
		assertEquals(w, bar.getWidth());
		assertEquals(BaseScreen.screenHeight / 10, bar.getHeight());
		assertEquals(page().getMaxWidth() / 2 - w / 2 + 1, bar.x);
		bar.paint(Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void b_keysAndTouchMoveFocusAndScroll() throws Exception {
		focus("4: поле ввода");
		press(DOWN);
		assertEquals("два", page().getSelected().getText());
		press(RIGHT);
		assertEquals("три", page().getSelected().getText());
		press(UP);
		assertEquals(12, page().getSelected().id);
		// a tap on the check box focuses and toggles it
		Component check = page().findComponentById(14);
		int top = MainCanvas.emptyScene.getTopY() - page().scrollOffset;
		tap(20, top + check.y + check.getHeight() / 2);
		assertSame(check, page().getSelected());
		assertEquals("0", check.getText());
		// the number (kind 11) steps by one on each LEFT or RIGHT click
		for (int i = 0; i < 10 && !(page().getSelected() instanceof InputComponent); i++) {
			press(DOWN);
		}
		assertEquals("5", page().getSelected().getText());
		press(RIGHT);
		press(RIGHT);
		press(LEFT);
		assertEquals("6", page().getSelected().getText());
		// the keys scroll the long page down to its last item, a drag scrolls it back
		focus("23: поиск");
		int bottom = page().scrollOffset;
		assertTrue(bottom > 300);
		drag(120, 100, 250);
		assertTrue(page().scrollOffset < bottom - 100);
	}

	@Test
	public void c_linkBackCloseAndHistoryStacks() throws Exception {
		BrowserScreen b = MainCanvas.emptyScene;
		focus("3: ссылка на главную");
		press(FIRE);
		waitFor("the linked page", () -> "Главная".equals(page().name));
		assertEquals(2, b.history.size());
		assertEquals(2, ((Vector) b.history.elementAt(0)).size());
		assertEquals(Strings.get(Strings.LABEL_BACK), b.getRightLabel());
		press(SOFT_RIGHT);
		waitFor("back", () -> "Элементы".equals(page().name));
		assertEquals(Strings.get(Strings.LABEL_CLOSE), b.getRightLabel());
		// the nav bar: a tap on the middle of the second button shows the second stack, one on the first goes back
		int size = (Integer) field(ToolbarPanel.class, null, "itemSize"), step = size / 2 + 2;
		int y = b.getHeaderHeight() + size / 2;
		tap(27 + step + size / 4, y);
		assertEquals(1, b.historyIndex);
		assertEquals("Главная", page().name);
		tap(27 + size / 4, y);
		assertEquals(0, b.historyIndex);
		assertEquals("Элементы", page().name);
		// thirty stacks scroll the bar: the selected button stays in its middle, a tap picks the button under it
		for (int i = 0; i < 28; i++) {
			b.history.insertElementAt(b.history.elementAt(0), 0);
		}
		b.historyIndex = 20;
		int h = (Integer) field(ToolbarPanel.class, null, "halfVisible");
		Image shot = Image.createImage(BaseScreen.screenWidth, BaseScreen.screenHeight);
		b.paint(shot.getGraphics());
		int[] px = new int[1];
		shot.getRGB(px, 0, 1, 27 + (h - 1) * step + 5, b.getHeaderHeight() + size - 2, 1, 1);
		assertEquals("the selected button", 0x3C6EB4, px[0] & 0xFFFFFF);
		tap(27 + h * step + size / 4, y);
		assertEquals(21, b.historyIndex);
		waitFor("the bar at its end", () -> (Integer) field(ToolbarPanel.class, null, "mode") == 2);
		tap(27 + h * step + size / 4, y);
		assertEquals("the last button at the end", 29, b.historyIndex);
		for (int i = 0; i < 28; i++) {
			b.history.removeElementAt(0);
		}
		b.historyIndex = 0;
		press(SOFT_RIGHT);
		waitFor("closed", () -> b.history.size() == 1 && "Главная".equals(page().name));
	}

	@Test
	public void c_messengerListClosesOnATapBelowIt() throws Exception {
		// two services with new messages: a tap on the bar's icon lists them, a tap below the list closes it
		ProtocolService.getInstance((byte) 0).typingCount = 1;
		ProtocolService.getInstance((byte) 1).typingCount = 1;
		waitFor("both on the bar", () -> ((Vector) field(ToolbarPanel.class, null, "items")).size() == 2);
		int top = MainCanvas.emptyScene.getHeaderHeight();
		tap(5, top + 5);
		assertTrue((Boolean) field(ToolbarPanel.class, null, "expanded"));
		tap(5, top + 40);
		assertFalse((Boolean) field(ToolbarPanel.class, null, "expanded"));
		ProtocolService.getInstance((byte) 0).typingCount = 0;
		ProtocolService.getInstance((byte) 1).typingCount = 0;
	}

	@Test
	public void c_fullScreenShowsRowsAtItsEdges() {
		BaseScreen.fullScreen = true;
		assertTrue("a row from the top", MainCanvas.emptyScene.isRangeVisible(0, 20));
		assertTrue("a row running past the bottom", MainCanvas.emptyScene.isRangeVisible(BaseScreen.screenHeight - 10, BaseScreen.screenHeight + 10));
		BaseScreen.fullScreen = false;
	}

	@Test
	public void d0_keyNinePagesDownOneViewAtATime() throws Exception {
		// the start page is several views tall; each step shows the next view, the last ends at the bottom
		int h = MainCanvas.emptyScene.computeViewHeight();
		assertTrue(page().contentHeight > 2 * h);
		page().scrollOffset = 0;
		for (int last = -1; last != page().scrollOffset;) {
			last = page().scrollOffset;
			press('9');
			assertTrue(page().scrollOffset - last <= h);
		}
		assertEquals(page().contentHeight - h, page().scrollOffset);
	}

	@Test
	public void d_formValuesReachTheServerAndTheAnswerShowsThem() throws Exception {
		// the start page's own root menu: Обновить, Формы, ...
		menu(1);
		waitFor("the form", () -> "Форма".equals(page().name));
		((ButtonComponent) page().findComponentById(1)).sendText("7 + 8");
		focus("7 + 8");
		menu(0);
		waitFor("the answer", () -> "Ответ сервера".equals(page().name));
		assertTrue(text(0), text(0).indexOf("Текст: 7 + 8") >= 0 && text(0).indexOf("Сумма чисел: 15") >= 0);
		click("Ещё раз");
		waitFor("the form", () -> "Форма".equals(page().name));
		focus("один");
		press(RIGHT);
		menu(0);
		waitFor("the answer", () -> "Ответ сервера".equals(page().name) && text(0).indexOf("Текст: два") >= 0);
		click("Ещё раз");
		waitFor("the form", () -> "Форма".equals(page().name));
		focus("один");
		press(DOWN);
		press(FIRE);
		menu(0);
		waitFor("the answer", () -> "Ответ сервера".equals(page().name) && text(0).indexOf("Текст: 1") >= 0);
		// the search field sends its text alone: one value
		click("Ещё раз");
		waitFor("the form", () -> "Форма".equals(page().name));
		focus("текст для сервера");
		press(FIRE);
		type("2 + 3 + 40");
		waitFor("the answer", () -> "Ответ сервера".equals(page().name));
		assertTrue(text(0), text(0).startsWith("Получено значений: 1\n") && text(0).indexOf("Сумма чисел: 45") >= 0);
	}

	@Test
	public void e_softKeyMenuOpensBookmarksSettingsAndExits() throws Exception {
		// a page without a menu of its own gets the standard one: bookmarks, nearby, settings, suspend, exit
		menu(0);
		waitFor("bookmarks", () -> Strings.get(Strings.BOOKMARKS_TITLE).equals(page().name));
		menu(2);
		waitFor("settings", () -> Strings.get(Strings.SETTINGS_TITLE).equals(page().name));
		menu(4);
		StartTest.assertEnded();
	}
}
