/*
 * Runs a camera screen: initCapture picks a capture locator and snapshot encoding, the constructor
 * starts a polling thread and a live preview sized to the screen, and key or pointer input sets a
 * shot flag that run() acts on. Each shot's bytes go into a static list, with its decoded pixel
 * size in a table keyed by that same array, and the live preview is replaced by a scaled still.
 * The static flags running, playing and shotRequested are shared between the input handlers and
 * the thread. initCapture must run before a CameraCanvas is built, since startPreview does nothing
 * while no locator is set.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class CameraCanvas extends Canvas implements Runnable {
	
	/**
	 * Static, so photos survive across camera screens until retake drops the newest one.
	 */
	private static final Vector snapshots = new Vector();
	/**
	 * Keyed by the byte array itself, which hashes by identity, so lookups and removals need the
	 * very array stored in snapshots.
	 */
	private static final Hashtable snapshotSizes = new Hashtable();
	/**
	 * True while the live preview runs; it turns false when a shot is taken or the preview is
	 * stopped.
	 */
	private static boolean playing = false;
	/**
	 * Set by the input handlers, then consumed and cleared by run().
	 */
	private static boolean shotRequested = false;
	/**
	 * Scaled still of the last shot, drawn only while the preview is not playing.
	 */
	private static Image preview;
	private Player player;
	private VideoControl videoControl;
	/**
	 * Display labels for the snapshot encodings the platform reports, or an empty array when it
	 * reports none.
	 */
	private static String[] encodings;
	/**
	 * Passed to getSnapshot; it stays null when no choice is stored, which asks the platform for
	 * its default format.
	 */
	private static String snapshotEncoding;
	private static boolean running;
	/**
	 * Empty until initCapture finds a locator that opens; startPreview does nothing while it is
	 * empty.
	 */
	private static String captureLocator = "";
	/**
	 * Cleared once the preview is placed and set again after a shot, so paint fills the background
	 * only when no video is shown.
	 */
	private boolean showBackground = true;

	/**
	 * Does nothing unless Config.cameraAvailable is set. running is set before the thread starts;
	 * otherwise run() would exit at once.
	 */
	public CameraCanvas() {
		if (Config.cameraAvailable) {
			CameraCanvas.running = true;
			this.setFullScreenMode(true);
			final Thread thread = new Thread(this);
			thread.start();
			Belrivex.display.setCurrent(this);
			this.startPreview();
		}
	}
	
	/**
	 * Turns each entry of the space-separated property into a label, for example
	 * "encoding=jpeg&width=640&height=480" into "jpeg 640x480" and "encoding=png" into "png". A
	 * stored choice in that label form is turned back into the property form for getSnapshot.
	 * Returns false when no capture content types are reported, or when no locator opened and the
	 * property was absent; a present property alone is enough for true.
	 */
	public static boolean initCapture() {
		CameraCanvas.snapshotEncoding = null;
		final String property = System.getProperty("video.snapshot.encodings");
		if (property != null) {
			CameraCanvas.encodings = GraphicsHelper.split(property, " ");
			for (int i = 0; i < CameraCanvas.encodings.length; ++i) {
				if (CameraCanvas.encodings[i].indexOf("&") > 0) {
					final String[] params = GraphicsHelper.split(CameraCanvas.encodings[i], "&");
					String encoding = null;
					String width = null;
					String height = null;
					for (int j = 0; j < params.length; ++j) {
						if (params[j].startsWith("encoding=")) {
							encoding = params[j].substring(9);
						}
						else if (params[j].startsWith("width=")) {
							width = params[j].substring(6);
						}
						else if (params[j].startsWith("height=")) {
							height = params[j].substring(7);
						}
					}
					String label;
					if (encoding != null) {
						label = new StringBuffer().append(encoding).append(" ").toString();
					}
					else {
						label = "";
					}
					if (width != null && height != null) {
						// Both sizes are needed; with only one, the label keeps just "jpeg " with
						// its trailing space, and it is empty when the encoding is missing too.
						label = new StringBuffer().append(label).append("").append(width).append("x").append(height).toString();
					}
					CameraCanvas.encodings[i] = label;
				}
				else if (CameraCanvas.encodings[i].startsWith("encoding=")) {
					CameraCanvas.encodings[i] = CameraCanvas.encodings[i].substring(9);
				}
			}
		}
		else {
			CameraCanvas.encodings = new String[0];
		}
		final byte[] options;
		// Record 21 of "Options" is parsed as a label such as "jpeg 640x480", rebuilt here as
		// "encoding=jpeg&width=640&height=480"; a label with no size part gives "encoding=jpeg"
		// only.
		if ((options = Navigator.getBytes("Options", 21)) != null) {
			final String[] parts = GraphicsHelper.split(CameraCanvas.snapshotEncoding = new String(options), " ");
			CameraCanvas.snapshotEncoding = new StringBuffer().append("encoding=").append(parts[0]).toString();
			if (parts.length > 1) {
				final String[] size = GraphicsHelper.split(parts[1], "x");
				CameraCanvas.snapshotEncoding = new StringBuffer().append(CameraCanvas.snapshotEncoding).append("&width=").append(size[0]).append("&height=").append(size[1]).toString();
			}
		}
		// Probed in this order; the first that opens wins.
		final String[] array = { "capture://image", "capture://camera", "capture://video", "capture://devcam0" };
		String[] supportedContentTypes;
		if ((supportedContentTypes = Manager.getSupportedContentTypes("capture")) != null && supportedContentTypes.length != 0) {
			// the first locator that opens a player becomes the capture locator
			int i = 0;
			while (i < array.length) {
				try {
					// The probe player is closed at once, so it does not keep the camera from the preview.
					Manager.createPlayer(array[i]).close();
					CameraCanvas.captureLocator = array[i];
				}
				catch (Exception ex) {
					++i;
					continue;
				}
				break;
			}
			if (CameraCanvas.captureLocator.equals("") && property == null) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	public static String[] getEncodings() {
		return CameraCanvas.encodings;
	}
	
	/**
	 * Returns null when n is at or past the number of stored snapshots.
	 */
	public static byte[] getSnapshot(final int n) {
		if (CameraCanvas.snapshots != null && CameraCanvas.snapshots.size() > n) {
			return (byte[])CameraCanvas.snapshots.elementAt(n);
		}
		return null;
	}
	
	/**
	 * An IOException or MediaException while creating or realizing the player leaves videoControl
	 * null, and then nothing is shown and playing stays false.
	 */
	private void startPreview() {
		try {
			if (CameraCanvas.captureLocator.equals("")) {
				return;
			}
			this.player = Manager.createPlayer(CameraCanvas.captureLocator);
			this.player.realize();
			this.videoControl = (VideoControl)this.player.getControl("VideoControl");
		}
		catch (IOException ex) {}
		catch (MediaException ex) {}
		if (this.videoControl != null) {
			// Mode 1 is VideoControl.USE_DIRECT_VIDEO, drawing the video onto this canvas.
			this.videoControl.initDisplayMode(1, this);
			int n = this.videoControl.getDisplayHeight();
			int n2 = this.videoControl.getDisplayWidth();
			// When the control reports no size, a source 176 wide by 132 high is assumed.
			if (n == 0 && n2 == 0) {
				n = 132;
				n2 = 176;
			}
			// Usable height keeps a margin of the larger bar height at top and bottom alike.
			final int n5 = BaseScreen.screenHeight - (Math.max(MainCanvas.topBarHeight(), MainCanvas.bottomBarHeight()) << 1);
			int n6;
			int n7;
			// A source taller than wide fills the usable height: 120x160 with 200 usable gives
			// 150x200; otherwise it fills the screen width: 176x132 on a 240 wide screen gives
			// 240x180.
			if (n2 < n) {
				n6 = n5;
				n7 = n2 * n6 / n;
			}
			else {
				n6 = n * BaseScreen.screenWidth / n2;
				n7 = BaseScreen.screenWidth;
			}
			try {
				// Shift binds looser than minus, so each offset is half the free space, centering
				// the video.
				this.videoControl.setDisplayLocation(BaseScreen.screenWidth - n7 >> 1, BaseScreen.screenHeight - n6 >> 1);
				this.videoControl.setDisplaySize(n7, n6);
			}
			catch (Exception ex) {
				try {
					this.videoControl.setDisplayFullScreen(true);
				}
				catch (MediaException ex3) {}
			}
			this.repaint();
			this.videoControl.setVisible(true);
			try {
				this.player.prefetch();
				this.player.start();
				this.setFullScreenMode(true);
			}
			catch (MediaException ex2) {}
			// Set even if prefetch or start failed, so a shot can still be requested.
			CameraCanvas.playing = true;
			this.showBackground = false;
		}
	}
	
	/**
	 * Needs a player from startPreview; stop errors are ignored so the player is still closed and
	 * dropped.
	 */
	private void stopPreview() {
		try {
			this.player.stop();
		}
		catch (MediaException ex) {}
		this.player.close();
		this.player = null;
		this.videoControl = null;
		CameraCanvas.playing = false;
	}
	
	/**
	 * Left soft key shoots or finishes, right soft key cancels or retakes, and FIRE shoots while
	 * previewing; a soft key code is still checked against FIRE afterwards.
	 */
	public final void keyPressed(final int n) {
		if (n == Config.leftSoftKey) {
			captureOrBack();
		}
		else if (n == Config.rightSoftKey) {
			this.retake();
		}
		switch (this.getGameAction(n)) {
			case Canvas.FIRE: {
				if (CameraCanvas.playing) {
					CameraCanvas.shotRequested = true;
					return;
				}
			}
			default: {}
		}
	}
	
	/**
	 * While previewing this only asks run() for a shot; otherwise it stops the thread loop and
	 * shows, on scene 1, the photo page built from all stored shots. The still is dropped either
	 * way.
	 */
	private static void captureOrBack() {
		if (CameraCanvas.playing) {
			CameraCanvas.shotRequested = true;
		}
		else {
			CameraCanvas.running = false;
			MainCanvas.changeScene(1);
			MainCanvas.emptyScene.addPage(buildUploadScreen());
			Belrivex.display.setCurrent(MainCanvas.instance);
		}
		if (CameraCanvas.preview != null) {
			CameraCanvas.preview = null;
		}
	}
	
	/**
	 * While previewing, leaves the camera without keeping a new shot and resets the main scene;
	 * otherwise drops the newest shot and its size entry and starts a fresh preview.
	 */
	private void retake() {
		if (CameraCanvas.playing) {
			// A pending shot is dropped, so run() takes none from the closed preview or the next camera's.
			CameraCanvas.shotRequested = false;
			this.stopPreview();
			CameraCanvas.running = false;
			MainCanvas.resetScene();
			Belrivex.display.setCurrent(MainCanvas.instance);
			return;
		}
		if (CameraCanvas.preview != null) {
			CameraCanvas.preview = null;
		}
		if (CameraCanvas.snapshots != null && CameraCanvas.snapshots.size() > 0) {
			final byte[] array = (byte[])CameraCanvas.snapshots.lastElement();
			CameraCanvas.snapshots.removeElementAt(CameraCanvas.snapshots.size() - 1);
			CameraCanvas.snapshotSizes.remove(array);
		}
		this.startPreview();
	}
	
	/**
	 * Title and left label are both the shoot or done label; the right side shows the back label.
	 */
	public final void paint(final Graphics graphics) {
		if (this.showBackground) {
			graphics.setColor(Palette.getColor(50));
			graphics.fillRect(0, 0, BaseScreen.screenWidth - 1, BaseScreen.screenHeight - 1);
		}
		if (CameraCanvas.preview != null && !CameraCanvas.playing) {
			graphics.drawImage(CameraCanvas.preview, (BaseScreen.screenWidth - CameraCanvas.preview.getWidth()) / 2, (BaseScreen.screenHeight - CameraCanvas.preview.getHeight()) / 2, 0);
		}
		final String title = getShotLabel();
		final String leftLabel = getShotLabel();
		final String hint = getHint();
		MainCanvas.drawTopBar(graphics, title);
		MainCanvas.drawStatusBar(graphics, leftLabel, hint, false, 0, "", false);
	}
	
	private static String getHint() {
		return Strings.get(Strings.backLabel);
	}
	
	private static String getShotLabel() {
		if (CameraCanvas.playing) {
			return Strings.get(Strings.shootLabel);
		}
		return Strings.get(Strings.doneLabel);
	}
	
	/**
	 * Each stored shot gets its image, a size line, a send item carrying the same command bytes as
	 * the image, and a spacer; with no shots the page holds a notice and an action with bytes 1,
	 * 0, 5.
	 */
	public static Page buildUploadScreen() {
		final Page page = new Page(MainCanvas.emptyScene, Strings.get(Strings.photosTitle));
		if (CameraCanvas.snapshots != null && CameraCanvas.snapshots.size() > 0) {
			for (int i = 0; i < CameraCanvas.snapshots.size(); ++i) {
				final byte[] array = (byte[])CameraCanvas.snapshots.elementAt(i);
				final int length = array.length;
				final ImageElement element = new ImageElement(array);
				// Ids follow list order from Config.imageIdBase: with base 100 the third shot gets
				// 102, written as 0, 0, 0, 102.
				final int imageId = i + Config.imageIdBase;
				int width = 0;
				int height = 0;
				// Without a size entry, width and height are sent as 0.
				final int[] size = (int[])CameraCanvas.snapshotSizes.get(array);
				if (size != null) {
					width = size[0];
					height = size[1];
				}
				// command bytes: id, first four image bytes, length, width and height, each as big-endian int
				element.data = new byte[] { 1, 0, 9, GraphicsHelper.byteAt(imageId, 3), GraphicsHelper.byteAt(imageId, 2), GraphicsHelper.byteAt(imageId, 1), GraphicsHelper.byteAt(imageId, 0), array[0], array[1], array[2], array[3], GraphicsHelper.byteAt(length, 3), GraphicsHelper.byteAt(length, 2), GraphicsHelper.byteAt(length, 1), GraphicsHelper.byteAt(length, 0), 1, GraphicsHelper.byteAt(width, 3), GraphicsHelper.byteAt(width, 2), GraphicsHelper.byteAt(width, 1), GraphicsHelper.byteAt(width, 0), GraphicsHelper.byteAt(height, 3), GraphicsHelper.byteAt(height, 2), GraphicsHelper.byteAt(height, 1), GraphicsHelper.byteAt(height, 0) };
				page.addComponent(element);
				page.addComponent(new ImageComponent(new StringBuffer().append(Strings.get(Strings.sizePrefix)).append(array.length).toString()));
				page.addComponent(new LabelItem(Strings.get(Strings.sendLabel), element.data));
				page.addComponent(new RectItem(20, 3, -2));
			}
		}
		else {
			page.addComponent(new ImageComponent(Strings.get(Strings.NO_PHOTOS)));
			page.addComponent(new LabelItem(Strings.get(Strings.noPhotosAction), new byte[] { 1, 0, 5 }));
		}
		return page;
	}
	
	/**
	 * Shots are taken here rather than in the key handlers. The loop ends when retake or done clears
	 * running.
	 */
	public final void run() {
		while (CameraCanvas.running) {
			if (CameraCanvas.shotRequested) {
				try {
					// A null snapshotEncoding asks for the platform's default format.
					final byte[] snapshot = this.videoControl.getSnapshot(CameraCanvas.snapshotEncoding);
					CameraCanvas.snapshots.addElement(snapshot);
					// Decoding gives the real pixel size, stored for the upload page and used to
					// fit the still.
					final Image image = Image.createImage(snapshot, 0, snapshot.length);
					CameraCanvas.snapshotSizes.put(snapshot, new int[] { image.getWidth(), image.getHeight() });
					try {
						this.player.stop();
					}
					catch (MediaException ex) {}
					int n;
					int height;
					int width;
					// Compares aspect ratios by cross-multiplying: for a 640x480 shot in a 240 by
					// 260 area, 260*640 is not below 240*480, so it fits the width and becomes
					// 240x180; a relatively taller shot fits the area height instead.
					if ((n = BaseScreen.screenHeight - MainCanvas.topBarHeight() - MainCanvas.bottomBarHeight()) * image.getWidth() < BaseScreen.screenWidth * image.getHeight()) {
						height = n;
						width = image.getWidth() * height / image.getHeight();
					}
					else {
						height = image.getHeight() * BaseScreen.screenWidth / image.getWidth();
						width = BaseScreen.screenWidth;
					}
					CameraCanvas.preview = GraphicsHelper.scaleImage(image, width, height);
					this.stopPreview();
					CameraCanvas.playing = false;
					this.showBackground = true;
				}
				catch (MediaException ex2) {
					Log.write(new StringBuffer().append("makeShot exception:\n").append(ex2.getMessage()).toString());
				}
				CameraCanvas.shotRequested = false;
			}
			// Repaints every 30 ms so the bars and still stay current.
			this.repaint();
			try {
				Thread.sleep(30L);
			}
			catch (InterruptedException ex3) {}
		}
	}
	
	/**
	 * Only taps below the scene's body area count: from the left edge across the shot label's
	 * width they shoot or finish, and from the right-aligned back label onward they cancel or
	 * retake.
	 */
	protected final void pointerPressed(final int n, final int n2) {
		if (n2 > MainCanvas.emptyScene.getTopY() + MainCanvas.emptyScene.viewHeight) {
			if (n > 0 && n < 1 + MainCanvas.textWidth(getShotLabel(), MainCanvas.getFont(true))) {
				captureOrBack();
				return;
			}
			if (n >= MainCanvas.rightAlignX(getHint())) {
				this.retake();
			}
		}
	}
	
	protected final void pointerReleased(final int n, final int n2) {
	}
	
	protected final void pointerDragged(final int n, final int n2) {
	}
}
