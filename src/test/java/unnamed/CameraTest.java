/*
 * Drives the camera through the client's own entry points and checks the results. Local 5 opens
 * the camera canvas, FIRE takes a shot, the right soft key drops it and the left soft key keeps it
 * and returns to the photos page. That page is inspected, and one of its items' action bytes are
 * fed back in to upload the photo. The test server's uploads folder is then searched for the exact
 * bytes.
 */
package unnamed;

import static org.junit.Assert.*;
import static ru.belrivex.mobile.Phone.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;
import ru.belrivex.mobile.Phone;

/** The camera (local 5): shots listed on the photos page with their size, retaken, uploaded to the server. */
public class CameraTest {
	@BeforeClass
	public static void up() throws Exception {
		Phone.start();
		login();
	}

	@Test
	public void shotIsListedWithItsSizeAndUploaded() throws Exception {
		assertTrue("initCapture found the camera", Config.cameraAvailable);
		// Snapshots persist across tests in one JVM, so n counts those already kept and the new
		// shot takes index n; with two earlier shots, n is 2 and the page grows to 12 items.
		final int n = shots();
		CameraCanvas camera = open();
		camera.keyPressed(FIRE);
		waitFor("the shot", () -> CameraCanvas.getSnapshot(n) != null);
		byte[] shot = CameraCanvas.getSnapshot(n);
		Thread.sleep(300);
		camera.keyPressed(Config.leftSoftKey);
		// Each kept shot adds four items to the photos page: an image, a text ending in its byte
		// count, and an item whose data uploads it.
		waitFor("the photos page", () -> Belrivex.display.getCurrent() == MainCanvas.instance && page().components.size() == 4 * (n + 1));
		assertFalse("the capture thread ends", (Boolean) field(CameraCanvas.class, null, "running"));
		assertTrue(page().components.elementAt(4 * n) instanceof ImageElement);
		assertTrue(((Component) page().components.elementAt(4 * n + 1)).text.endsWith(String.valueOf(shot.length)));
		local(96);
		local(6);
		waitFor("the photos page again", () -> page().components.size() == 4 * (n + 1));
		// The third item's data are action bytes; handing them to onPacket runs the upload as
		// activating the item does.
		NetworkReader.onPacket(((Component) page().components.elementAt(4 * n + 2)).data);
		waitFor("the upload in the server's uploads/", () -> uploaded(shot));
	}

	private static int shots() {
		int n = 0;
		// Indices are read until the first null, so this count assumes kept shots have no gaps.
		while (CameraCanvas.getSnapshot(n) != null) {
			n++;
		}
		return n;
	}

	/** Local 5, as the start page's "camera" item runs it. */
	private static CameraCanvas open() throws Exception {
		local(5);
		waitFor("the camera", () -> Belrivex.display.getCurrent() instanceof CameraCanvas);
		return (CameraCanvas) Belrivex.display.getCurrent();
	}

	@Test
	public void retakeDropsTheShotAndEachPhotoUploadsItsOwnBytes() throws Exception {
		final int n = shots();
		CameraCanvas camera = open();
		camera.keyPressed(FIRE);
		waitFor("the first shot", () -> CameraCanvas.getSnapshot(n) != null);
		byte[] dropped = CameraCanvas.getSnapshot(n);
		Thread.sleep(300);
		camera.keyPressed(Config.rightSoftKey);
		// Retake empties slot n at once, so this is asserted without waiting.
		assertNull("retake drops the shot", CameraCanvas.getSnapshot(n));
		Thread.sleep(100);
		camera.keyPressed(FIRE);
		waitFor("the second shot", () -> CameraCanvas.getSnapshot(n) != null);
		byte[] kept = CameraCanvas.getSnapshot(n);
		Thread.sleep(300);
		assertFalse(Arrays.equals(dropped, kept));
		camera.keyPressed(Config.leftSoftKey);
		waitFor("the photos page", () -> Belrivex.display.getCurrent() == MainCanvas.instance && page().components.size() == 4 * (n + 1));
		NetworkReader.onPacket(((Component) page().components.elementAt(4 * n + 2)).data);
		waitFor("the upload in the server's uploads/", () -> uploaded(kept));
		assertFalse(uploaded(dropped));
	}

	/** Whether the server stand-in stored these bytes as an upload. */
	static boolean uploaded(byte[] bytes) throws Exception {
		File[] files = new File(Phone.data, "uploads").listFiles();
		// Until the first upload the folder may not exist, and listFiles then gives null, so this
		// returns false.
		for (int i = 0; files != null && i < files.length; i++) {
			if (Arrays.equals(bytes, Files.readAllBytes(files[i].toPath()))) {
				return true;
			}
		}
		return false;
	}
}
