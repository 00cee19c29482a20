package unnamed;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.MainCanvas;

/**
 * Overlay bar drawn over the current screen. It is hidden once expireTime is in the past; an
 * expireTime of 0 keeps it visible until a soft key sets a past time.
 */
public final class Banner implements Container {

    private long expireTime;
    private int position;
    private Block panel;
    private String topText;
    private String bottomText;
    private byte[] topAction;
    private byte[] bottomAction;
    private int top;
    private int height;
    private static Image darkImage, blueImage;


    /**
     * Constructor: Banner
     * Creates a temporary overlay message bar with a configurable expiry time.
     * Wraps the given text into a ImageComponent item inside the panel.
     * The bar is placed just above the bottom of the body area.
     * A duration of 0 means the banner never expires on its own.
     */
    private Banner(String message, long time) {
        height = 0;
        top = height;
        position = 0;
        topText = null;
        bottomText = null;
        topAction = null;
        bottomAction = null;
        panel = new Block(this);
        ImageComponent text;
        (text = new ImageComponent(panel, message)).color = Palette.getColor(50);
        panel.addChild(text);
        // The text is laid out at x 5 and 12 pixels narrower than the screen, so it stays inside
        // the border drawn at x 3 with width screenWidth - 11.
        panel.layout(5, 0, null, BaseScreen.screenWidth - 12);
        // Expiry is an absolute wall-clock time. A zero or negative duration stores 0, which paint
        // and isExpired treat as never expiring.
        if (time > 0L) expireTime = System.currentTimeMillis() + time;
        else expireTime = 0L;
        height = panel.getHeight();
        // top is computed while position is still 0, so a position written later by the public
        // constructors does not move it. With a body height of 280 and a panel height of 30, top
        // is 280 - 30 - 2 = 248.
        top = ((position == 0) ? BaseScreen.getBodyHeight() - height - 2 : (MainCanvas.emptyScene.getHeaderHeight() + 2));
    }

    static {
        try {
            Image.createImage("/light.png");
            // The plain banner's light text (colour 50) is drawn on the dark tile.
            darkImage = Image.createImage("/dark.png");
            blueImage = Image.createImage("/blue.png");
        } catch (Exception e) {
        }
    }

    /**
     * Constructor: Banner
     * Creates an overlay message with the given duration and stores the position value.
     * A duration of 0 means banner never expires on its own.
     */
    public Banner(String message, long duration, int position) {
        this(message, duration);
        this.position = position;
    }

    /**
     * Creates an overlay message with the default duration of 3000ms.
     * The int argument is ignored; the position value is set to 10000.
     */
    public Banner(String message, int mode) {
        this(message);
        this.position = 10000;
    }

    /**
     * Creates an overlay message bar with the default duration of 3000ms.
     */
    public Banner(String message) {
        this(message, 3000L);
    }

    /**
     * Constructor: Banner
     * Creates an interactive overlay message bar with LSK/RSK labels and actions.
     * Displays LSK and RSK text labels on the bottom bar.
     * When the user presses the left soft key, runs the topAction packet and dismisses.
     * When the user presses the right soft key, runs the bottomAction packet and dismisses.
     * A non-expiring prompt used for confirmations and navigation.
     */
    public Banner(String message, String leftLabel, String rightLabel, byte[] leftAction, byte[] rightAction) {
        // A duration of 0 keeps the prompt up until one of its soft keys is pressed.
        this(message, 0L);
        topText = leftLabel;
        bottomText = rightLabel;
        topAction = leftAction;
        bottomAction = rightAction;
    }

    /**
     * Renders the overlay by drawing the item.
     * When LSK/RSK labels are set, draws the bottom bar with the labels and
     * positions the banner box right above it. Otherwise draws a tiled
     * panel with a border at the configured position.
     */
    public final void paint(Graphics g) {
        // Once expired, the banner draws nothing. Removing it is left to whoever checks isExpired.
        if (expireTime > 0L && System.currentTimeMillis() > expireTime) return;
        if (bottomText == null && topText == null) {
            MainCanvas.tileImage(g, darkImage, 3, top, BaseScreen.screenWidth - 11, height);
            g.setColor(Palette.getColor(90));
            g.drawRect(3, top, BaseScreen.screenWidth - 11, height);
        } else {
            // With soft-key labels, the box sits flush on the body bottom, without the 2-pixel gap
            // the plain bar keeps.
            top = BaseScreen.getBodyHeight() - height;
            g.drawImage(MainCanvas.bottomBarImage, 0, BaseScreen.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            MainCanvas.tileImage(g, blueImage, 0, top, BaseScreen.screenWidth, height);
            g.setColor(Palette.getColor(50));
            if (topText != null) g.drawString(topText, 3, BaseScreen.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            if (bottomText != null) g.drawString(bottomText, MainCanvas.rightAlignX(bottomText), BaseScreen.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        // The panel paints relative to the origin. Shifting back afterwards restores the
        // translation for later drawing.
        g.translate(0, top);
        panel.paint(g);
        g.translate(0, -top);
    }

    /**
     * Checks if the banner's display duration has elapsed.
     * A banner with duration 0 never expires and always returns false.
     */
    public final boolean isExpired() {
        return expireTime > 0L && System.currentTimeMillis() > expireTime;
    }

    public final void adjustPositions(Component value) {
    }

    public final int getWidth() {
        return 0;
    }

    public final int getHeightLimit() {
        return 0;
    }

    public final void addCommand(Command2 h) {
    }

    public final Component findComponentById(int i) {
        return null;
    }

    public final int getMaxWidth() {
        return 0;
    }

    public final boolean isRangeVisible(int x, int y) {
        // The panel paints from the banner's top, so its ranges are relative to it.
        return x <= height && y >= 0;
    }

    public final void invalidate() {
    }

    public final void save(DataOutputStream dos) {
    }

    public final Component getSelected() {
        return null;
    }

    public final Page getPage() {
        return MainCanvas.emptyScene.getCurrentPage();
    }

    public final void setSelected(int i) {
        panel.setSelected(i);
    }

    public final int getTopY() {
        return 0;
    }

    /**
     * Handles keyboard input for the banner's soft key labels.
     * On LSK (Left Soft Key):
     * - If topAction packet exists, passes it to NetworkReader
     * - Sets expireTime to 1 to dismiss the banner immediately
     * On RSK (Right Soft Key):
     * - If bottomAction packet exists, passes it to NetworkReader
     * - Sets expireTime to 1 to dismiss the banner immediately
     */
    public final void onCommand(int key) {
        // A key acts only while its label is shown. The left key pairs with topText and topAction,
        // the right key with bottomText and bottomAction.
        if (key == Config.leftSoftKey && topText != null) {
            if (topAction != null && topAction.length > 0) {
                NetworkReader.onPacket(topAction);
            }
            // An expiry of 1 ms is always in the past, so isExpired turns true at once. This
            // happens even when the action is null or empty.
            expireTime = 1L;
        } else if (key == Config.rightSoftKey && bottomText != null) {
            if (bottomAction != null && bottomAction.length > 0) {
                NetworkReader.onPacket(bottomAction);
            }
            expireTime = 1;
        } else if (topText == null && bottomText == null && (key == Config.leftSoftKey || key == Config.rightSoftKey)) {
            // A banner without labels that never expires (packet 37 with no time) closes on a soft key.
            expireTime = 1L;
        }
    }
}
