package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.Belrivex;

public final class AnimatedSprite extends Component implements Selectable {

    private long elapsed;
    private int frameIndex;
    private int[][] frames;
    private int[][] frameOffsets;

    /**
     * Loads a sprite sheet and parses frame size, offsets, indices, and delays from config strings.
     * Config format: frameWidth\tframeHeight | offsets "x,y\tx,y" | frame indices "1\t2" | delays "100\t100"
     */
    public AnimatedSprite(String spritePath, String frameSizeConfig, String offsetConfig, String framesConfig, String delaysConfig) {
        elapsed = 0L;
        frameIndex = 0;
        image = Belrivex.ui.loadImage(spritePath);
        // frameSizeConfig needs at least two tab-separated numbers; bad numbers propagate as
        // NumberFormatException.
        String[] frameSize = GraphicsHelper.split(frameSizeConfig.trim(), "\t");
        width = Integer.parseInt(frameSize[0]);
        height = Integer.parseInt(frameSize[1]);
        String[] offsetStrings = GraphicsHelper.split(offsetConfig.trim(), "\t");
        frameOffsets = new int[offsetStrings.length][2];
        for (int i = 0; i < offsetStrings.length; i++) {
            String[] coords = GraphicsHelper.split(offsetStrings[i], ",");
            frameOffsets[i][0] = Integer.parseInt(coords[0]);
            frameOffsets[i][1] = Integer.parseInt(coords[1]);
        }
        String[] indexStrings = GraphicsHelper.split(framesConfig.trim(), "\t");
        String[] delayStrings = GraphicsHelper.split(delaysConfig.trim(), "\t");
        // One frame per entry of framesConfig. delaysConfig needs at least as many entries, and
        // each frame index must be a row of frameOffsets, or an ArrayIndexOutOfBoundsException
        // follows.
        frames = new int[indexStrings.length][2];
        for (int j = 0; j < frames.length; j++) {
            frames[j][0] = Integer.parseInt(indexStrings[j]);
            frames[j][1] = Integer.parseInt(delayStrings[j]);
        }
    }

    public final void load(DataInputStream dis) {
    }

    public final void paint(Graphics g) {
        drawFrame(g, x, y);
    }

    public final void paintFocused(Graphics g) {
        drawFrame(g, x, y);
        g.setColor(Palette.getColor(75));
        // The border lies one pixel outside the sprite box.
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void layout(int x, int y, Vector parent, int width) {
    }

    public final void setPosition(int x, int y) {
    }

    public final void dragBy(int x, int y) {
    }

    public final void applyScroll(int x, int y) {
    }

    /**
     * Updates the elapsed time by deltaTime.
     * If elapsed >= the duration of current frame:
     * Subtracts frame delay from elapsed (preserving remainder).
     * Advances to next frame. If last frame reached, wraps to frame 0 (loop).
     * Return value: true if frame changed, false otherwise.
     */
    public final boolean updateTimers(long deltaTime) {
        elapsed += deltaTime;
        // Advances at most one frame per call, even when deltaTime spans several delays, and the
        // surplus carries over. With a delay of 100, elapsed 90 and delta 30, elapsed becomes 20
        // and the next frame shows. An empty framesConfig makes frames[0] fail.
        if (elapsed >= frames[frameIndex][1]) {
            elapsed -= frames[frameIndex][1];
            if (frameIndex < frames.length - 1) {
                frameIndex++;
            } else {
                frameIndex = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Renders the current frame at (x, y) with clipping.
     * Sets a clip rectangle matching the sprite's width/height to prevent overdraw.
     * Draws the image shifted by the frame's configured offset.
     * Restores the original clip.
     * Skips drawing if image load failed.
     */
    public final void drawFrame(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the current clip, so the sprite stays inside both its own box
        // and the caller's clip. The saved clip is restored afterwards.
        g.clipRect(x, y, width, height);
        if (image != null)
            g.drawImage(image, x - frameOffsets[frames[frameIndex][0]][0], y - frameOffsets[frames[frameIndex][0]][1], Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
