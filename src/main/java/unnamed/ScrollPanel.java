/*
 * A full-screen panel of AnimatedSprite2 items read from a tagged stream, drawn in list order over
 * a background colour and shifted by a scroll offset. After load, sortItems orders the list by
 * layer, so higher layers are drawn later and appear on top; the selection index follows its item
 * through the sort. Each constructor call sets the static instance, which lets addItem,
 * replaceItem and sortItems reach the most recently built panel. Keys release items whose value
 * matches the key, then either scroll the view when the content is larger than the screen or move
 * the selection. updateTimer advances each item's animation.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class ScrollPanel
        extends BaseScreen {
    private int backgroundColor = 0xffffa0;
    /**
     * Holds AnimatedSprite2 objects; list order is draw order, and sortItems synchronizes on this
     * vector.
     */
    private Vector items;
    /**
     * Offsets added when painting. The arrow keys keep them at 0 or below, in steps of 4, while
     * tags 49 and 50 can set any value.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Content size, from tags 51 and 52 or the screen size by default; the keys scroll only along
     * an axis where the content is larger than the screen.
     */
    private int viewWidth;
    private int viewHeight2;
    /**
     * Index into items, or -1 for none; sortItems keeps it on the same item.
     */
    private int selectedIndex = -1;
    private String title = "Belrivex Engine";
    /**
     * True from the constructor unless tag 22 gives a byte of 0 or less; while true, no top bar or
     * menu is drawn and the header height is 0.
     */
    private boolean hideHeader;
    /**
     * The most recently constructed panel; the static methods do nothing while it is null.
     */
    private static ScrollPanel instance;

    public ScrollPanel() {
        this.viewWidth = screenWidth;
        this.viewHeight2 = screenHeight;
        this.items = new Vector();
        this.hideHeader = true;
        instance = this;
    }

    public final void paint(Graphics g) {
        g.setColor(this.backgroundColor);
        // Only the area below the header is filled; with the header hidden, that is the whole
        // screen height.
        g.fillRect(0, this.getHeaderHeight(), this.getWidth(), this.computeViewHeight());
        boolean translated = false;
        int i = 0;
        while (i < this.items.size()) {
            AnimatedSprite2 item = (AnimatedSprite2) this.items.elementAt(i);
            // Items with flipX set are drawn without the scroll offset
            if (item.flipX) {
                // The origin changes only when an item's flipX differs from the previous item's,
                // so a run of like items needs one translate.
                if (translated) {
                    g.translate(-this.scrollX, -this.scrollY);
                    translated = false;
                }
            } else if (!translated) {
                g.translate(this.scrollX, this.scrollY);
                translated = true;
            }
            item.render(g);
            ++i;
        }
        // Removing the shift before the top bar is drawn keeps the header fixed while the content
        // scrolls.
        if (translated) {
            g.translate(-this.scrollX, -this.scrollY);
        }
        if (!this.hideHeader) {
            ScrollPanel panel = this;
            MainCanvas.drawTopBar(g, this.title);
            this.paintMenu(g);
        }
    }

    public final boolean handleInput(InputEvent event) {
        // Only event types 1 and 6 are handled, and both report the event as used; any other type
        // returns false.
        boolean bl = false;
        switch (event.type) {
            case 1: 
            case 6: {
                int i = event.x;
                int n2 = event.y;
                int j = i;
                ScrollPanel panel = this;
                i = 0;
                // Every item whose value equals the key code (event.x) or the game action
                // (event.y) is released before the view reacts.
                while (i < panel.items.size()) {
                    AnimatedSprite2 elementAt = (AnimatedSprite2) panel.items.elementAt(i);
                    int n3 = elementAt.getValue();
                    if (n3 == j || n3 == n2) {
                        elementAt.release();
                    }
                    ++i;
                }
                // Scroll the view if it is larger than the screen, otherwise move the selection
                switch (event.y) {
                    case Canvas.LEFT: {
                        if (this.viewWidth > this.getWidth()) {
                            // scrollX climbs back toward 0 in steps of 4 and stops there.
                            if (this.scrollX < 0) {
                                this.scrollX += 4;
                                break;
                            }
                            break;
                        }
                        // When the content fits the width, the selection jumps to the first item,
                        // in list order, picked by comparing its x with the current item's; an
                        // index of -1 or one out of range is kept as it is.
                        j = this.selectedIndex;
                        if (j >= 0 && j < panel.items.size()) {
                            AnimatedSprite2 current = (AnimatedSprite2) panel.items.elementAt(j);
                            i = 0;
                            while (i < panel.items.size()) {
                                AnimatedSprite2 other = (AnimatedSprite2) panel.items.elementAt(i);
                                if (other.x > current.x) {
                                    j = i;
                                    break;
                                }
                                ++i;
                            }
                        }
                        this.selectedIndex = j;
                        break;
                    }
                    case Canvas.RIGHT: {
                        if (this.viewWidth > this.getWidth()) {
                            // Scrolling right stops once the right edge of the content reaches the
                            // screen edge: with viewWidth 300 and width 240, scrollX steps 0, -4,
                            // ... down to -60, where 300 - 60 is no longer above 240.
                            if (this.viewWidth + this.scrollX > this.getWidth()) {
                                this.scrollX -= 4;
                                break;
                            }
                            break;
                        }
                        j = this.selectedIndex;
                        if (j >= 0 && j < panel.items.size()) {
                            AnimatedSprite2 current = (AnimatedSprite2) panel.items.elementAt(j);
                            i = 0;
                            while (i < panel.items.size()) {
                                AnimatedSprite2 other = (AnimatedSprite2) panel.items.elementAt(i);
                                if (other.x < current.x) {
                                    j = i;
                                    break;
                                }
                                ++i;
                            }
                        }
                        this.selectedIndex = j;
                        break;
                    }
                    case Canvas.UP: {
                        if (this.viewHeight2 > this.getHeightLimit()) {
                            if (this.scrollY < 0) {
                                this.scrollY += 4;
                                break;
                            }
                            break;
                        }
                        j = this.selectedIndex;
                        if (j >= 0 && j < panel.items.size()) {
                            AnimatedSprite2 current = (AnimatedSprite2) panel.items.elementAt(j);
                            i = 0;
                            while (i < panel.items.size()) {
                                AnimatedSprite2 other = (AnimatedSprite2) panel.items.elementAt(i);
                                if (other.y < current.y) {
                                    j = i;
                                    break;
                                }
                                ++i;
                            }
                        }
                        this.selectedIndex = j;
                        break;
                    }
                    case Canvas.DOWN: {
                        if (this.viewHeight2 > this.getHeightLimit()) {
                            // Scrolling down compares against the body height from
                            // computeViewHeight, which leaves out a shown header.
                            if (this.viewHeight2 + this.scrollY > this.computeViewHeight()) {
                                this.scrollY -= 4;
                                break;
                            }
                            break;
                        }
                        j = this.selectedIndex;
                        if (j >= 0 && j < panel.items.size()) {
                            AnimatedSprite2 current = (AnimatedSprite2) panel.items.elementAt(j);
                            i = 0;
                            while (i < panel.items.size()) {
                                AnimatedSprite2 other = (AnimatedSprite2) panel.items.elementAt(i);
                                if (other.y > current.y) {
                                    j = i;
                                    break;
                                }
                                ++i;
                            }
                        }
                        this.selectedIndex = j;
                        break;
                    }
                }
                bl = true;
            }
        }
        return bl;
    }

    public final void load(DataInputStream in) {
        try {
            byte attr;
            // The attribute list ends at a zero byte; codes not handled here go to
            // Component.skipField.
            while ((attr = in.readByte()) != 0) {
                switch (attr) {
                    case 49: {
                        this.scrollX = in.readInt();
                        break;
                    }
                    case 50: {
                        this.scrollY = in.readInt();
                        break;
                    }
                    case 51: {
                        this.viewWidth = in.readInt();
                        break;
                    }
                    case 52: {
                        this.viewHeight2 = in.readInt();
                        break;
                    }
                    case 22: {
                        this.hideHeader = in.readByte() > 0;
                        break;
                    }
                    case 69: {
                        this.title = in.readUTF();
                        break;
                    }
                    case -121: {
                        // The count is a short. The initial selection is the first item with
                        // flipY.
                        short count = in.readShort();
                        int i = 0;
                        while (i < count) {
                            // Each item reads its own fields from the same stream, so the count
                            // must match the items that follow.
                            AnimatedSprite2 item = new AnimatedSprite2(0, 0);
                            item.load(in);
                            this.items.addElement(item);
                            if (this.selectedIndex < 0 && item.flipY) {
                                this.selectedIndex = this.items.size() - 1;
                            }
                            ++i;
                        }
                        break;
                    }
                    default: {
                        Component.skipField(attr, in);
                    }
                }
            }
            // Runs after all tags are read, so the new items are sorted once by layer, through the
            // static instance.
            Belrivex.imageCache.requestFlush();
            ScrollPanel.sortItems();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Bubble sort of the items by layer
    public static void sortItems() {
        boolean sorted;
        int i;
        ScrollPanel panel = instance;
        // Like addItem and replaceItem: no panel, nothing to sort (61/62 before any 60).
        if (panel == null) return;
        synchronized (panel.items) {
            // The selection follows its item to the place the sort gives it.
            Object selected = panel.selectedIndex >= 0 ? panel.items.elementAt(panel.selectedIndex) : null;
            i = 0;
            while (i < panel.items.size()) {
                // Each pass swaps neighbours whose layers are out of order, and the loop ends
                // after the first pass with no swap. Equal layers are never swapped, so their
                // items keep their order: layers 2, 1, 1 become 1, 1, 2 in one pass, and a second
                // pass confirms it.
                sorted = true;
                int j = 0;
                while (j < panel.items.size() - 1) {
                    AnimatedSprite2 current = (AnimatedSprite2) panel.items.elementAt(j);
                    AnimatedSprite2 next = (AnimatedSprite2) panel.items.elementAt(j + 1);
                    if (current.getLayer() > next.getLayer()) {
                        panel.items.setElementAt(next, j);
                        panel.items.setElementAt(current, j + 1);
                        sorted = false;
                    }
                    ++j;
                }
                if (sorted) break;
                ++i;
            }
            if (selected != null) panel.selectedIndex = panel.items.indexOf(selected);
            return;
        }
    }

    /**
     * Appends without sorting, so the item is drawn on top until sortItems runs; a null item or a
     * missing instance is ignored.
     */
    public static void addItem(AnimatedSprite2 item) {
        if (instance != null && item != null) {
            instance.items.addElement(item);
        }
    }

    /**
     * Puts the item in place of the first item with the same zOrder; when none matches, nothing is
     * added.
     */
    public static void replaceItem(AnimatedSprite2 item) {
        if (instance != null && item != null) {
            int i = 0;
            while (i < instance.items.size()) {
                AnimatedSprite2 elementAt = (AnimatedSprite2) instance.items.elementAt(i);
                if (elementAt.zOrder == item.zOrder) {
                    instance.items.setElementAt(item, i);
                    break;
                }
                ++i;
            }
        }
    }

    public final int getHeaderHeight() {
        // The height is that of the top bar image when there is one, otherwise the font height,
        // and 0 while the header is hidden.
        int n = MainCanvas.topBarImage != null ? MainCanvas.topBarImage.getHeight() : MainCanvas.fontHeight();
        return this.hideHeader ? 0 : n;
    }

    public final int getTopY() {
        return this.getHeaderHeight();
    }

    public final int computeViewHeight() {
        // Also stores the result in the inherited viewHeight field.
        this.viewHeight = this.hideHeader ? this.getHeightLimit() : this.getBodyHeight() - this.getHeaderHeight();
        return this.viewHeight;
    }

    protected final String getTitle() {
        return this.title;
    }

    public final boolean updateTimer(long delta) {
        boolean anyChanged = false;
        int i = 0;
        while (i < this.items.size()) {
            AnimatedSprite2 item = (AnimatedSprite2) this.items.elementAt(i);
            // advance is called before the || so that every item advances, even after an earlier
            // one has reported a change.
            anyChanged = item.advance(delta) || anyChanged;
            ++i;
        }
        return anyChanged;
    }

    public final int getWidth() {
        return screenWidth;
    }

    public final int getMaxWidth() {
        return this.getWidth();
    }

    public final int getHeightLimit() {
        return screenHeight;
    }

    public final void adjustPositions(Component e) {
    }

    public final void addCommand(Command2 c2) {
    }

    public final Component findComponentById(int i) {
        return null;
    }

    public final void invalidate() {
    }

    protected final Command2 buildCommand() {
        return null;
    }

    public final void save(DataOutputStream out) {
    }

    public final Component getSelected() {
        return null;
    }

    public final Page getPage() {
        return null;
    }

    protected final void setScrollPosition(int pos) {
    }

    public final int getContentHeight() {
        return 0;
    }

    public final void setSelected(int index) {
    }
}
