package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import ru.belrivex.mobile.MainCanvas;

/**
 * Sound clip (page kind 19): a play/stop button with its caption; FIRE, key 5 or a tap start the
 * clip, or stop it while it plays. The clip comes inline (bytes of the given content type) or
 * from a locator.
 * Stream: 63 int id; 66 UTF caption; 65 UTF locator; 67 UTF content type (default audio/x-wav);
 * 84 bytes clip; others skipped.
 */
public class AudioComponent extends Component {
	protected String type = "audio/x-wav";
	protected Player player;
	private String src;

	public AudioComponent(Container parent) {
		this.parent = parent;
	}

	protected boolean readField(byte tag, DataInputStream in) throws IOException {
		switch (tag) {
			case 66: text = in.readUTF(); break;
			case 65: src = in.readUTF(); break;
			case 67: type = in.readUTF(); break;
			case 84: data = readBytes(in); break;
			default: return super.readField(tag, in);
		}
		return true;
	}

	public boolean isSelectable() {
		return data != null || src != null;
	}

	protected boolean isPlaying() {
		return player != null && player.getState() == Player.STARTED;
	}

	public void layout(int startX, int startY, Vector rowItems, int rightX) {
		fillRow(startX, startY, rightX, MainCanvas.fontHeight() + 6);
	}

	protected void paint(Graphics g, boolean focused) {
		g.setColor(Palette.getColor(focused ? 52 : 50));
		g.fillRect(x, y, width, height);
		drawFrame(g, focused);
		int s = height - 8;
		g.setColor(Palette.getColor(38));
		if (isPlaying()) {
			g.fillRect(x + 4, y + 4, s, s);
		} else {
			g.fillTriangle(x + 4, y + 4, x + 4, y + 4 + s, x + 4 + s, y + 4 + s / 2);
		}
		if (text != null) {
			MainCanvas.drawClippedText(g, x + s + 10, y + 3, width - s - 14, text, false, Palette.getColor(38));
		}
	}

	public boolean handleInput(InputEvent e) {
		if (isClick(e)) {
			activate();
			return true;
		}
		return false;
	}

	/** Starts the clip, or stops it while it plays. */
	public void activate() {
		if (isPlaying()) {
			stop();
			return;
		}
		stop();
		try {
			player = data != null
					? Manager.createPlayer(new ByteArrayInputStream(data), type)
					: Manager.createPlayer(src);
			if (player != null) {
				player.realize();
				show();
				player.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			stop();
		}
	}

	/** Hook for kinds that also show the clip. */
	protected void show() throws Exception {
	}

	protected void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
