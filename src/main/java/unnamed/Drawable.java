package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Listener of the image cache: told when an image it asked for arrives.
 */
public interface Drawable {
	/** True if key is the key of an image this listener waits for. */
	boolean matchesHash(int key);

	void onImageLoaded(int key, Image img, byte[] data);
}
