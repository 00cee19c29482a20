package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import java.util.Hashtable;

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
}
