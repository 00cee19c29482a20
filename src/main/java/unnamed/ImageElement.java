/*
 * Reads an image element from a tagged byte stream and gets its picture from embedded bytes, from
 * an image request by URL, or from a later onImageLoaded callback. layout places it on a line with
 * padding and alignment. layout must run after each new image before the image is drawn:
 * onImageLoaded sets needsLoad, only layout clears it, and both paint methods draw nothing while
 * it is set. An element at least screenWidth - 6 wide can be moved sideways by keys or by
 * dragging; both paint methods add the resulting offsetX to x.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.MainCanvas;

public final class ImageElement
extends Component {
    /**
     * Encoded picture bytes. layout decodes them the first time it runs without an image, and
     * onImageLoaded can replace them with downloaded bytes.
     */
    private byte[] imageData;
    /**
     * Size from tags 56 and 57. It is passed to requestImage and appended to the cache key, and
     * layout uses it while there is no image, ahead of givenWidth and givenHeight.
     */
    private int declaredWidth = 0;
    private int declaredHeight = 0;
    /** The size tags 54 and 55 give, which layout starts from while there is no image. */
    private int givenWidth = 0;
    private int givenHeight = 0;
    /**
     * Set by tag 27; when true, onImageLoaded does not copy downloaded bytes into imageData.
     */
    private boolean keepData = false;
    /**
     * Starts true, so nothing is drawn before the first layout.
     */
    private boolean needsLoad = true;
    /**
     * Pointer x of the last setPosition or dragBy, used as the base for the next drag distance.
     */
    private int lastX;
    private int offsetX = 0;
    /**
     * In layout, 0 places the element at the left margin, 1 centres it and 2 right-aligns it; any
     * other value leaves x at minX.
     */
    private int alignment = 0;
    /**
     * Only its presence is used here: it adds a 2-pixel inset and extra padding.
     */
    private Object overlay;

    public ImageElement(byte[] imageData) {
        this.imageData = imageData;
        this.alignment = 1;
    }

    public ImageElement(Container parent) {
        this.parent = parent;
    }

    public final int getRight() {
        return this.x + this.width + 2;
    }

    public final int getTop() {
        return this.y;
    }

    // Scrolls an image wider than the screen; returns true when the event was not consumed.
    private boolean checkScroll(int keyCode, int gameAction) {
        // Example with screenWidth 240 and width 300: the limit is 234, so RIGHT moves offsetX
        // through 0, -10, ... -60, and the next step, -70, is clamped to 234 - 300 = -66; LEFT
        // adds 10 and stops at 0.
        if (this.width < BaseScreen.screenWidth - 6) {
            return true;
        }
        if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            this.offsetX += 10;
            if (this.offsetX > 0) {
                this.offsetX = 0;
            }
            return false;
        }
        if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            this.offsetX -= 10;
            int offset = this.offsetX;
            ImageElement ie = this;
            if (offset + this.width < BaseScreen.screenWidth - 6) {
                int n = BaseScreen.screenWidth - 6;
                ImageElement ie2 = this;
                this.offsetX = n - this.width;
            }
            return false;
        }
        return true;
    }

    public final boolean handleInput(InputEvent event) {
        switch (event.type) {
            case 1: 
            case 6: {
                // For these events event.x carries the key code and event.y the game action, as
                // checkScroll expects; the method returns true only when the key scrolled the
                // image.
                if (!this.checkScroll(event.x, event.y)) {
                    return true;
                }
                return false;
            }
            case 3: 
            case 5: {
                boolean result = !this.checkScroll(event.x, event.y);
                // The element is released only when scrolling did not consume the event and the key
                // is 5 or FIRE.
                if (!result && (event.x == Canvas.KEY_NUM5 || event.y == Canvas.FIRE)) {
                    this.activate();
                    return true;
                }
                return result;
            }
            // Pointer events: 7 records where a drag starts, 8 drags and 9 passes the scroll on to
            // Component; all three return false.
            case 9: {
                this.applyScroll(event.x, event.y);
                break;
            }
            case 7: {
                this.setPosition(event.x, event.y);
                break;
            }
            case 8: {
                this.dragBy(event.x, event.y);
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    public final void setPosition(int x, int y) {
        super.setPosition(x, y);
        // Resets the drag base, so the next dragBy measures from this point.
        this.lastX = x;
    }

    public final void dragBy(int x, int y) {
        // Images narrower than screenWidth - 6 never scroll, as in checkScroll.
        if (this.width < BaseScreen.screenWidth - 6) {
            return;
        }
        // Each drag step adds the distance moved since the last event.
        this.offsetX += x - this.lastX;
        this.lastX = x;
        // Same clamps as checkScroll: offsetX goes no higher than 0 and no lower than screenWidth
        // - 6 - width.
        if (this.offsetX > 0) {
            this.offsetX = 0;
            return;
        }
        int offset = this.offsetX;
        ImageElement ie = this;
        if (offset + this.width < BaseScreen.screenWidth - 6) {
            int n = BaseScreen.screenWidth - 6;
            ImageElement ie2 = this;
            this.offsetX = n - this.width;
        }
    }

    public final void applyScroll(int horizontal, int vertical) {
        super.applyScroll(horizontal, vertical);
    }

    public final void load(DataInputStream in) {
        try {
            byte code;
            // The attribute list ends with a zero byte. Codes not handled here go to
            // skipField.
            while ((code = in.readByte()) != 0) {
                switch (code) {
                    case 26: {
                        // A byte of 0 or less marks the element as cacheable.
                        this.cacheable = in.readByte() <= 0;
                        break;
                    }
                    case 18: {
                        this.alignment = in.readByte();
                        break;
                    }
                    case 54: {
                        this.width = this.givenWidth = in.readInt();
                        break;
                    }
                    case 55: {
                        this.height = this.givenHeight = in.readInt();
                        break;
                    }
                    case 68: {
                        this.imageUrl = in.readUTF();
                        break;
                    }
                    case 83: {
                        this.overlay = this.loadOverlay(in);
                        break;
                    }
                    case 117: {
                        this.image = this.loadImage(in);
                        break;
                    }
                    case 63: {
                        this.id = in.readInt();
                        break;
                    }
                    case 27: {
                        this.keepData = in.readByte() > 0;
                        break;
                    }
                    case 56: {
                        this.declaredWidth = in.readInt();
                        break;
                    }
                    case 57: {
                        this.declaredHeight = in.readInt();
                        break;
                    }
                    case 17: {
                        this.selectable = (in.readByte() & 1) != 0;
                        break;
                    }
                    case 28: {
                        this.enabled = in.readByte() > 0;
                        break;
                    }
                    case 77: {
                        this.text = in.readUTF();
                        break;
                    }
                    default: {
                        Component.skipField(code, in);
                    }
                }
            }
            // This runs after all tags are read, so the request uses the declared size whatever
            // the tag order; its result replaces any image from tag 117.
            if (this.imageUrl != null) {
                this.image = requestImage(this.declaredWidth, this.declaredHeight);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onImageLoaded(int hashCode, Image img, byte[] data) {
        // matchesHash filters out callbacks for other requests.
        if (this.matchesHash(hashCode)) {
            // needsLoad blocks drawing until layout has sized the new image.
            this.needsLoad = true;
            this.image = img;
            String key = this.imageUrl;
            // The key matches the requested size: a declared 32 by 16 turns url u into u?32x16,
            // and that string's hashCode indexes the cache.
            if (this.declaredWidth > 0 || this.declaredHeight > 0) {
                key = new StringBuffer().append(key).append("?").append(this.declaredWidth).append("x").append(this.declaredHeight).toString();
            }
            // Cacheable bytes go to ImageCache; otherwise they are kept in imageData unless
            // keepData is set. A null image keeps neither.
            if (this.cacheable && img != null) {
                ImageCache.storeData(key.hashCode(), data);
            } else if (!this.keepData && img != null) {
                this.imageData = data;
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (this.image != null && !this.needsLoad) {
            // An overlay shifts the picture 2 pixels right and down, into the padding that layout
            // added.
            int n3 = this.hasOverlay() ? 2 : 0;
            graphics.drawImage(this.image, this.x + this.offsetX + n3, this.y + n3, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paintFocused(Graphics graphics) {
        if (this.image != null && !this.needsLoad) {
            int n = this.hasOverlay() ? 2 : 0;
            graphics.drawImage(this.image, this.x + this.offsetX + n, this.y + n, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(Palette.getColor(75));
            // Two nested rectangles in palette colour 75 make a 2-pixel frame; the outer one spans
            // the image width plus 4 pixels.
            graphics.drawRect(this.x + this.offsetX, this.y, this.image.getWidth() + 3, this.image.getHeight() + 3);
            graphics.drawRect(this.x + this.offsetX + 1, this.y + 1, this.image.getWidth() + 1, this.image.getHeight() + 1);
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final boolean hasOverlay() {
        if (this.overlay != null) {
            return true;
        }
        return false;
    }

    public final void layout(int minX, int y, Vector items, int maxX) {
        this.x = minX;
        this.y = y;
        if (this.image == null && this.imageData != null) {
            // Decoding happens only here, while image is still null.
            this.image = Image.createImage(this.imageData, 0, this.imageData.length);
            // Shrink the image to fit between the top and bottom bars
            int availableHeight = BaseScreen.screenHeight - MainCanvas.topBarHeight() - MainCanvas.bottomBarHeight();
            if (this.image.getHeight() > availableHeight || this.image.getWidth() > BaseScreen.screenWidth) {
                int m;
                int n;
                // Compares aspect ratios by cross-multiplying instead of dividing. On a screen 240
                // wide with 280 available, a 200x560 image is bound by height and becomes 100x280,
                // while a 480x320 image is bound by width and becomes 240x160.
                if (availableHeight * this.image.getWidth() < BaseScreen.screenWidth * this.image.getHeight()) {
                    m = availableHeight;
                    n = this.image.getWidth() * m / this.image.getHeight();
                } else {
                    m = this.image.getHeight() * BaseScreen.screenWidth / this.image.getWidth();
                    n = BaseScreen.screenWidth;
                }
                this.image = GraphicsHelper.scaleImage(this.image, n, m);
            }
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
        } else if (this.image != null) {
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
        } else if (this.declaredWidth > 0 || this.declaredHeight > 0) {
            this.width = this.declaredWidth;
            this.height = this.declaredHeight;
        } else {
            this.width = this.givenWidth;
            this.height = this.givenHeight;
        }
        // n is the side margin for left and right alignment. Padding adds 4 to the width and 7 to
        // the height with an overlay, and 2 to each otherwise.
        int n = this.hasOverlay() ? 2 : 1;
        this.width += this.hasOverlay() ? 4 : 2;
        this.height += this.hasOverlay() ? 7 : 2;
        switch (this.alignment) {
            case 0: {
                this.x = minX + n;
                break;
            }
            case 1: {
                // Centres the element between minX and maxX. If it is wider, say width 300 with
                // minX 0 and maxX 240, x comes out as -30; that shift moves into offsetX and x
                // becomes 0.
                this.x = minX + (maxX - minX - this.width) / 2;
                if (this.x < 0) {
                    this.offsetX = this.x;
                    this.x = 0;
                }
                // A narrower centred element still claims the full span from minX to maxX.
                if (this.width < maxX - minX) {
                    this.width = maxX - minX;
                }
                break;
            }
            case 2: {
                this.x = maxX - this.width - n;
                break;
            }
        }
        // Layout is done, so paint may now draw the image.
        this.needsLoad = false;
    }
}
