/*
 * Drives the running, logged-in client through NoticeTest's setup to check server-sent UI over the
 * page. It covers a panel that takes the keys until the right soft key, the layer sort and flagged
 * selection of a loaded sprite scene, and a live scene whose sprites are added, replaced and run
 * by number keys. Private fields are read by reflection through field(). The tests share one
 * client, so the ones that need the browser start from NoticeTest.home().
 */
package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.belrivex.mobile.MainCanvas;

/** The server's panel over the page (55) and its sprite scene (60; 61, 62 from its sprites' keys). */
public class SceneTest {
	@BeforeClass
	public static void up() throws Exception {
		NoticeTest.up();
	}

	static Vector sprites() throws Exception {
		// Reads the private sprite list of the current scene, which must be a ScrollPanel at the
		// time of the call.
		return (Vector) field(ScrollPanel.class, MainCanvas.currentScene(), "items");
	}

	@Test
	public void panelTakesTheKeysUntilTheRightSoftKey() throws Exception {
		NoticeTest.home();
		click("55:");
		waitFor("the panel", () -> MainCanvas.hasPanels());
		Page panel = MainCanvas.topPanel().getPage();
		assertTrue(panel.components.elementAt(0).toString(), ((Component) panel.components.elementAt(0)).getText().startsWith("Это окно прислал сервер (55)"));
		// The panel is expected to shrink to fit its page. On a 320-pixel-high screen, for
		// example, it must be under 192 pixels.
		assertTrue("the panel shrinks to its page", MainCanvas.topPanel().getHeightLimit() < BaseScreen.screenHeight * 60 / 100);
		// DOWN then FIRE follows the panel's link, which changes the page underneath while the
		// panel stays on top.
		key(DOWN);
		key(FIRE);
		waitFor("the panel's link opened the page under it", () -> "Элементы".equals(page().name));
		assertTrue("the panel stays up", MainCanvas.hasPanels());
		key(SOFT_RIGHT);
		waitFor("the panel closed", () -> !MainCanvas.hasPanels());
	}

	@Test
	public void sceneSelectsItsFlaggedSpriteAfterTheLayerSort() throws Exception {
		// the flagged sprite (30 = 2) comes first on layer 2, so the sort puts it after the layer 1 sprite
		byte[] data = { -121, 0, 2, 53, 0, 0, 0, 2, 30, 2, 0, 53, 0, 0, 0, 1, 0, 0 };
		ScrollPanel scene = new ScrollPanel();
		// The scene is loaded from bytes alone, with no server involved, so only the sort and the
		// selection are tested.
		scene.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(data)));
		Vector items = (Vector) field(scene, "items");
		// The test takes flipY as the mark of the flagged sprite. The selected index must point at
		// it after sorting.
		assertTrue(((AnimatedSprite2) items.elementAt((Integer) field(scene, "selectedIndex"))).flipY);
	}

	@Test
	public void spriteSceneAddsReplacesAndRunsSpriteKeys() throws Exception {
		NoticeTest.home();
		// sprites before any scene are dropped, and the connection stays
		Object socket = field(PacketSender.instance, "socket");
		ask("61|more");
		// Gives the client time to handle the 61 message before the socket is checked again.
		Thread.sleep(1500);
		assertSame("no reconnect", socket, field(PacketSender.instance, "socket"));
		PageTest.focus("60:");
		key(FIRE);
		waitFor("the scene", () -> MainCanvas.currentScene() instanceof ScrollPanel);
		Vector items = sprites();
		assertEquals(5, items.size());
		int[] layers = new int[5];
		for (int i = 0; i < 5; i++) {
			layers[i] = ((AnimatedSprite2) items.elementAt(i)).getLayer();
		}
		// The five sprites must come out in ascending layer order.
		assertArrayEquals("sorted by layer", new int[] { 1, 1, 1, 1, 2 }, layers);
		waitFor("the sprite image", () -> field(items.elementAt(0), "image") != null);
		AnimatedSprite2 animated = (AnimatedSprite2) items.elementAt(4);
		int frame = (Integer) field(animated, "frame");
		// A change of the private frame counter shows that the animated sprite is ticking.
		waitFor("the next frame", () -> (Integer) field(animated, "frame") != frame);

		key(MainCanvas.KEY_NUM1);
		// The banner must appear and then clear by itself, which also frees the keys for the next
		// step.
		waitFor("sprite 1's banner", () -> !stack("messageStack").isEmpty());
		waitFor("the banner gone", () -> stack("messageStack").isEmpty());

		// the scene's own sprites ask for 61 (key 2) and 62 (key 3)
		key(MainCanvas.KEY_NUM2);
		waitFor("the added sprite", () -> sprites().size() == 6);
		// The added sprite goes on layer 3, above the rest, so it is last in the sorted list.
		assertEquals(3, ((AnimatedSprite2) sprites().lastElement()).getLayer());
		key(MainCanvas.KEY_NUM3);
		// The sprite at index 4 is replaced in place: its text changes and the count stays at six.
		waitFor("sprite z 2 replaced", () -> "спрайт 2 перемещён".equals(field(sprites().elementAt(4), "text")));
		assertEquals(6, sprites().size());

		key(MainCanvas.KEY_STAR);
		waitFor("back in the browser", () -> MainCanvas.currentScene() == MainCanvas.emptyScene);
		// The wait lets the star key's later click be handled, to prove it does not reopen the
		// scene.
		Thread.sleep(1000);
		assertSame("the key's click does not reopen the scene", MainCanvas.emptyScene, MainCanvas.currentScene());
		assertTrue("the scene left the stack", stack("sceneStack").isEmpty());
		// a later alert (94) gets its ticks, closes by itself and returns to the page
		PageTest.focus("Сигнал");
		key(FIRE);
		waitFor("the alert", () -> MainCanvas.currentScene() instanceof Alert);
		// The alert must close without a key and leave the scene stack empty.
		waitFor("the alert gone by itself", () -> MainCanvas.currentScene() == MainCanvas.emptyScene && stack("sceneStack").isEmpty());
	}
}
