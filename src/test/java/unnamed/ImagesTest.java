package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.Phone;

/** Page images asked with 400, shown and kept in the "Cache" store; the cache cleared by local 41. */
public class ImagesTest {
	@BeforeClass
	public static void up() throws Exception {
		Phone.start();
		login();
	}

	/** The image as the cache finds it once the images in memory are gone (as after a restart): from the "Cache" store. */
	static Object stored(String url) throws Exception {
		((Hashtable) field(ImageCache.class, null, "imagesByKey")).clear();
		return Belrivex.imageCache.getImage(url, new ImageElement((Container) null));
	}

	@Test
	public void pageImagesAreAskedShownCachedAndCleared() throws Exception {
		assertNull("not cached before", stored("photo.png"));
		click("Все виды");
		waitFor("the components page", () -> "Элементы".equals(page().name));
		Component photo = find("7: картинка");
		waitFor("the photo from the server", () -> photo.image != null && photo.image.getWidth() > 0);
		waitFor("the image asked in its size (logo.png?96x32)", () -> page().findComponentById(24).image != null);
		waitFor("the photo in the Cache store", () -> stored("photo.png") != null);
		assertNull("an image the page does not cache is not stored", stored("logo.png"));
		local(41);
		assertNull("the cleared cache", stored("photo.png"));
	}

	/** As right after getInstance: no index read yet. */
	@Test
	public void imageAskedBeforeTheWorkerReadTheIndexIsAskedFromTheServer() throws Exception {
		Field index = ImageCache.class.getDeclaredField("cacheIndex");
		index.setAccessible(true);
		Object read = index.get(null);
		// the worker's save and index writes wait meanwhile
		synchronized (field(ImageCache.class, null, "pendingData")) {
			synchronized (field(ImageCache.class, null, "dirtyIndices")) {
				index.set(null, null);
				try {
					assertNull(Belrivex.imageCache.getImage("icon.png", new ImageElement((Container) null)));
				} finally {
					index.set(null, read);
				}
			}
		}
	}

	/** offsetX of an image this wide after a press at x 100 and finger moves to the given x. */
	private static Object dragged(int width, int... moves) throws Exception {
		ImageElement e = new ImageElement((Container) null);
		e.image = Image.createImage(width, 10);
		e.layout(0, 0, null, 234);
		e.handleInput(new InputEvent(7, 100, 5, 0));
		for (int x : moves) {
			e.handleInput(new InputEvent(8, x, 5, 0));
		}
		return field(e, "offsetX");
	}

	@Test
	public void dragMovesAWideImageByTheDistanceMovedAndNotANarrowOne() throws Exception {
		assertEquals(-20, dragged(300, 90, 80));
		assertEquals(0, dragged(16, 90));
	}

	@Test
	public void imageNotArrivedKeepsItsSizeOverLayouts() {
		ImageElement e = new ImageElement((Container) null);
		e.layout(0, 0, null, 234);
		e.layout(0, 0, null, 234);
		assertEquals("the 2x2 padding, once", 2, e.height);
	}
}
