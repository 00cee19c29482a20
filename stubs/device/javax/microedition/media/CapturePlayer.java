// Stand-in for the phone's device: the camera and microphone capture player that MicroEmulator's Manager never returns.
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayComponent;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

/**
 * A capture player. The camera (video) generates its frames: a moving scene drawn over the Canvas given to
 * initDisplayMode while the player runs, and encoded as PNG by getSnapshot. The microphone (audio) generates a
 * vibrato tone in real time while started and recording, and commit writes it as PCM WAV.
 */
final class CapturePlayer implements Player {

	private static final int SOURCE_WIDTH = 320;
	private static final int SOURCE_HEIGHT = 240;

	private final boolean video;
	private int state = UNREALIZED;
	private final Vector listeners = new Vector();
	private final Camera camera;
	private final Microphone microphone;
	private long startedAt;

	CapturePlayer(boolean video, String query) {
		this.video = video;
		this.camera = video ? new Camera() : null;
		this.microphone = video ? null : new Microphone(param(query, "rate", 8000), param(query, "bits", 16), param(query, "channels", 1));
	}

	private static int param(String query, String name, int fallback) {
		String key = name + "=";
		int start = query.startsWith(key) ? 0 : query.indexOf("&" + key);
		if (start < 0) {
			return fallback;
		}
		if (start > 0 || query.charAt(0) == '&') {
			start++;
		}
		start += key.length();
		int end = query.indexOf('&', start);
		try {
			return Integer.parseInt(end < 0 ? query.substring(start) : query.substring(start, end));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	public void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		if (state == STARTED) {
			return;
		}
		state = STARTED;
		startedAt = System.currentTimeMillis();
		if (video) {
			camera.show();
		} else {
			microphone.resume();
		}
		fire(PlayerListener.STARTED, new Long(getMediaTime()));
	}

	public void stop() throws MediaException {
		checkOpen();
		if (state != STARTED) {
			return;
		}
		state = PREFETCHED;
		if (video) {
			camera.hide();
		} else {
			microphone.pause();
		}
		fire(PlayerListener.STOPPED, new Long(getMediaTime()));
	}

	/**
	 * A closed player returns quietly here, whereas JSR-135's Player.deallocate throws
	 * IllegalStateException in the CLOSED state.
	 */
	public void deallocate() {
		if (state == STARTED) {
			try {
				stop();
			} catch (MediaException e) {
			}
		}
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		if (state == CLOSED) {
			return;
		}
		deallocate();
		if (!video) {
			microphone.stopRecord();
		}
		state = CLOSED;
		fire(PlayerListener.CLOSED, null);
	}

	public long setMediaTime(long now) throws MediaException {
		throw new MediaException("capture has no media time to set");
	}

	public long getMediaTime() {
		return state == STARTED ? (System.currentTimeMillis() - startedAt) * 1000L : 0L;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return video ? "image/png" : "audio/x-wav";
	}

	/**
	 * The count is ignored in this stub. JSR-135 throws IllegalArgumentException for 0 and
	 * IllegalStateException when the player is started or closed.
	 */
	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		if (listener != null) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		if (state == UNREALIZED || state == CLOSED) {
			throw new IllegalStateException();
		}
		return new Control[] { video ? (Control) camera : (Control) microphone };
	}

	public Control getControl(String type) {
		if (state == UNREALIZED || state == CLOSED) {
			throw new IllegalStateException();
		}
		if (video && (type.equals("VideoControl") || type.equals("GUIControl") || type.endsWith(".VideoControl") || type.endsWith(".GUIControl"))) {
			return camera;
		}
		if (!video && (type.equals("RecordControl") || type.endsWith(".RecordControl"))) {
			return microphone;
		}
		return null;
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("player is closed");
		}
	}

	private void fire(String event, Object data) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
		}
	}

	/** The generated scene at time t: sky, a sun crossing it, scrolling ground stripes. */
	static int[] frame(int width, int height, long t) {
		int[] rgb = new int[width * height];
		int horizon = height * 2 / 3;
		int sunX = (int) ((t / 20) % (width + 40)) - 20;
		int sunY = horizon / 3;
		int sunR = Math.max(4, height / 10);
		int shift = (int) (t / 40);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c;
				if (y < horizon) {
					int dx = x - sunX;
					int dy = y - sunY;
					if (dx * dx + dy * dy <= sunR * sunR) {
						c = 0xFFE040;
					} else {
						int k = y * 255 / horizon;
						c = (k >> 1) << 16 | (100 + k * 100 / 255) << 8 | 230;
					}
				} else {
					c = ((x + shift + y * 2) / 16 % 2 == 0) ? 0x2E8B3A : 0x3FAF4A;
				}
				rgb[y * width + x] = c;
			}
		}
		return rgb;
	}

	/** Encodes RGB pixels as a PNG file (8-bit truecolour, no filtering, zlib-deflated). */
	static byte[] png(int[] rgb, int width, int height) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(0);
			for (int x = 0; x < width; x++) {
				int c = rgb[y * width + x];
				raw.write(c >> 16 & 0xFF);
				raw.write(c >> 8 & 0xFF);
				raw.write(c & 0xFF);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			packed.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		writeInt(header, width);
		writeInt(header, height);
		header.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", packed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		writeInt(out, data.length);
		byte[] name = type.getBytes("US-ASCII");
		out.write(name);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16 & 0xFF);
		out.write(v >>> 8 & 0xFF);
		out.write(v & 0xFF);
	}

	/** The camera's VideoControl. The preview is drawn onto the emulator's screen after each paint of the Canvas. */
	private final class Camera implements VideoControl, DisplayRepaintListener {
		private Canvas canvas;
		private int x;
		private int y;
		private int width = SOURCE_WIDTH;
		private int height = SOURCE_HEIGHT;
		private boolean visible;
		private boolean fullScreen;
		private DisplayComponent screen;

		public Object initDisplayMode(int mode, Object arg) {
			// Only USE_DIRECT_VIDEO is accepted in this stub. JSR-135's VideoControl also defines
			// USE_GUI_PRIMITIVE, which this stub rejects.
			if (mode != 1 || !(arg instanceof Canvas)) {
				throw new IllegalArgumentException("only USE_DIRECT_VIDEO on a Canvas is supported");
			}
			canvas = (Canvas) arg;
			return null;
		}

		public void setDisplayLocation(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public void setDisplaySize(int width, int height) throws MediaException {
			if (width <= 0 || height <= 0) {
				throw new IllegalArgumentException("size must be positive");
			}
			this.width = width;
			this.height = height;
		}

		public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
			fullScreen = fullScreenMode;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public int getDisplayWidth() {
			return fullScreen && canvas != null ? canvas.getWidth() : width;
		}

		public int getDisplayHeight() {
			return fullScreen && canvas != null ? canvas.getHeight() : height;
		}

		public byte[] getSnapshot(String imageType) throws MediaException {
			if (state == UNREALIZED || state == CLOSED) {
				throw new IllegalStateException();
			}
			String type = imageType == null ? "encoding=png" : imageType;
			if (!type.startsWith("encoding=png") && !type.equals("png") && !type.equals("image/png")) {
				throw new MediaException("unsupported snapshot encoding: " + imageType);
			}
			int w = param(type.startsWith("encoding=") ? type.substring(type.indexOf('&') + 1) : "", "width", SOURCE_WIDTH);
			int h = param(type.startsWith("encoding=") ? type.substring(type.indexOf('&') + 1) : "", "height", SOURCE_HEIGHT);
			try {
				return png(frame(w, h, System.currentTimeMillis()), w, h);
			} catch (IOException e) {
				throw new MediaException(e.getMessage());
			}
		}

		void show() {
			try {
				Object context = Class.forName("org.microemu.device.impl.DeviceImpl").getMethod("getEmulatorContext", new Class[0]).invoke(null, new Object[0]);
				screen = (DisplayComponent) Class.forName("org.microemu.EmulatorContext").getMethod("getDisplayComponent", new Class[0]).invoke(context, new Object[0]);
				screen.addDisplayRepaintListener(this);
			} catch (Throwable e) {
				// no emulator screen to draw on (e.g. headless): the camera still captures
				screen = null;
			}
			if (canvas != null) {
				canvas.repaint();
			}
		}

		void hide() {
			if (screen != null) {
				screen.removeDisplayRepaintListener(this);
				screen = null;
			}
		}

		public void repaintInvoked(MutableImage image) {
			if (!visible || canvas == null || !canvas.isShown() || state != STARTED) {
				return;
			}
			int w = getDisplayWidth();
			int h = getDisplayHeight();
			Graphics g = image.getGraphics();
			g.drawImage(Image.createRGBImage(frame(w, h, System.currentTimeMillis()), w, h, false), fullScreen ? 0 : x, fullScreen ? 0 : y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** The microphone's RecordControl: a generated vibrato tone, sampled in real time while recording. */
	private final class Microphone implements RecordControl, Runnable {
		private final int rate;
		private final int bits;
		private final int channels;
		private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		private OutputStream stream;
		private boolean recording;
		private int limit = Integer.MAX_VALUE;
		private long samples;
		private long runStart;
		private long runSamples;
		private Thread thread;

		Microphone(int rate, int bits, int channels) {
			this.rate = rate > 0 ? rate : 8000;
			this.bits = bits == 8 ? 8 : 16;
			this.channels = channels == 2 ? 2 : 1;
		}

		/**
		 * A null stream is accepted here and fails only at startRecord, while JSR-135 throws
		 * IllegalArgumentException from setRecordStream for null.
		 */
		public void setRecordStream(OutputStream stream) {
			if (recording) {
				throw new IllegalStateException();
			}
			this.stream = stream;
		}

		public synchronized void startRecord() {
			if (stream == null) {
				throw new IllegalStateException("no record stream");
			}
			recording = true;
			resume();
		}

		public synchronized void stopRecord() {
			capture();
			recording = false;
		}

		public synchronized void commit() throws IOException {
			stopRecord();
			byte[] data = pcm.toByteArray();
			int blockAlign = channels * bits / 8;
			ByteArrayOutputStream wav = new ByteArrayOutputStream();
			wav.write("RIFF".getBytes("US-ASCII"));
			le(wav, 36 + data.length, 4);
			wav.write("WAVEfmt ".getBytes("US-ASCII"));
			le(wav, 16, 4);
			le(wav, 1, 2);
			le(wav, channels, 2);
			le(wav, rate, 4);
			le(wav, rate * blockAlign, 4);
			le(wav, blockAlign, 2);
			le(wav, bits, 2);
			wav.write("data".getBytes("US-ASCII"));
			le(wav, data.length, 4);
			wav.write(data);
			stream.write(wav.toByteArray());
			stream.flush();
			pcm.reset();
			samples = 0;
			stream = null;
		}

		public int setRecordSizeLimit(int size) throws MediaException {
			if (size <= 0) {
				throw new IllegalArgumentException();
			}
			limit = size;
			return size;
		}

		public String getContentType() {
			return "audio/x-wav";
		}

		synchronized void resume() {
			if (state != STARTED || !recording) {
				return;
			}
			runStart = System.currentTimeMillis();
			runSamples = 0;
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		}

		synchronized void pause() {
			capture();
		}

		public void run() {
			while (true) {
				synchronized (this) {
					if (state != STARTED || !recording) {
						thread = null;
						return;
					}
					capture();
				}
				try {
					Thread.sleep(20L);
				} catch (InterruptedException e) {
				}
			}
		}

		/** Appends the samples due since the player started, up to the size limit. */
		private void capture() {
			if (state != STARTED || !recording) {
				return;
			}
			long due = (System.currentTimeMillis() - runStart) * rate / 1000L;
			int frameSize = channels * bits / 8;
			while (runSamples < due && pcm.size() + frameSize <= limit) {
				double t = (double) samples / rate;
				double freq = 440.0 + 30.0 * Math.sin(2 * Math.PI * 3.0 * t);
				double v = 0.4 * Math.sin(2 * Math.PI * freq * t);
				for (int c = 0; c < channels; c++) {
					if (bits == 8) {
						pcm.write((int) (128 + v * 127) & 0xFF);
					} else {
						int s = (int) (v * 32767);
						pcm.write(s & 0xFF);
						pcm.write(s >> 8 & 0xFF);
					}
				}
				samples++;
				runSamples++;
			}
			if (pcm.size() + frameSize > limit) {
				recording = false;
				fire("recordStopped", new Long(samples * 1000000L / rate));
			}
		}

		private void le(ByteArrayOutputStream out, int v, int bytes) {
			for (int i = 0; i < bytes; i++) {
				out.write(v >> (8 * i) & 0xFF);
			}
		}
	}
}
