package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A picture sheet of equal cells (e.g. the 16x16 x-status icons), loaded from the JAR; null
 * image when the file is missing.
 */
public final class Sheet {
	public Image image;
	public int cellWidth;
	public int cellHeight;

	public Sheet(String path, int cellWidth, int cellHeight) {
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		try {
			this.image = Image.createImage(path);
		} catch (Exception e) {
			this.image = null;
		}
	}
}
