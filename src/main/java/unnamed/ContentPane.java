/*
 * Shows one or more scrollable pages as a scene on the main canvas, moves the selection among
 * their selectable components on the up and down keys, and turns soft-key presses into packets for
 * NetworkReader or into steps back through its pages. The mode field chooses how pages are kept:
 * one root page, a list whose last element is shown, or a vector of stacks where the top page of
 * the stack at stackIndex is shown. getCurrentPage resolves that choice, and almost every other
 * method goes through it. Scroll moves are requested by setting page.scrollVelocity, and offsets
 * are set directly only to clamp them. Reads and searches of a page's components vector hold that
 * vector's lock.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public final class ContentPane extends BaseScreen
{
    /**
     * Mode 2 only: each element is a Vector of Page used as a stack, and its last element is the
     * page shown when stackIndex selects that stack.
     */
    private Vector pageStacks;
    /**
     * Mode 1 only: pages in the order they were added; the last element is the current page, and
     * the right soft key removes it.
     */
    private Vector pageList;
    /**
     * The page shown in mode 0; addPage replaces it in that mode, and handleInput reads it
     * whatever the mode.
     */
    private Page rootPage;

    /**
     * Holds 0, 1 or 2; any other value makes getCurrentPage return null. The constructor sets 0,
     * and modes 1 and 2 need pageList or pageStacks to be non-null before addPage or
     * getCurrentPage runs, or those calls throw NullPointerException.
     */
    private int mode;
    /**
     * Index into pageStacks of the stack whose top page is current; onRightSoftkey moves it back
     * when the stack at the end is removed.
     */
    private int stackIndex;

    /**
     * Packet passed to NetworkReader.onPacket when FIRE is pressed on a root page with no
     * components; the constructor leaves it null.
     */
    public byte[] pendingData;

    public ContentPane(int paneIndex, BaseScreen parent)
    {
        this.mode = 0;
        this.pendingData = null;
        this.pageStacks = null;
        this.pageList = null;

        this.parent = parent;

        // close removes the pane from MainCanvas again, so registration and removal come in pairs.
        MainCanvas.addListener(this);
    }

    public final void addPage(Page page)
    {
        page.parent = this;

        switch (mode)
        {
            // Mode 0 keeps a single page: the new page replaces the root, and both collections are
            // dropped.
            case 0:
                this.rootPage = page;
                this.pageStacks = null;
                this.pageList = null;
                break;

            case 1:
                this.pageList.addElement(page);
                break;

            case 2:
                // In mode 2 a visible page starts a stack of its own, while any other page is
                // pushed onto the stack at stackIndex and becomes its top page; stackIndex does
                // not move to a newly added stack.
                if (page.visible)
                {
                    Vector stack = new Vector();
                    stack.addElement(page);
                    this.pageStacks.addElement(stack);
                }
                else
                {
                    Vector stack = (Vector) this.pageStacks.elementAt(this.stackIndex);
                    stack.addElement(page);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Routes a key event in priority order. An open submenu takes every event. A root page with no
     * components sends pendingData for an event of type 3 whose y equals Canvas.FIRE, and passes
     * all other events to the base screen. Otherwise soft keys, matched on event.x, go to the base
     * screen and the rest go to the root page. rootPage is used even in modes 1 and 2.
     */
    public final boolean handleInput(InputEvent event)
    {
        if (hasSubmenu())
        {
            return submenu.handleInput(event);
        }
        else if (rootPage.components.size() == 0)
        {
            if (event.type != 3 || event.y != Canvas.FIRE)
            {
                return super.handleInput(event);
            }
            else
            {
                NetworkReader.onPacket(pendingData);
                return true;
            }
        }
        else if (event.x == Config.leftSoftKey || event.x == Config.rightSoftKey)
        {
            return super.handleInput(event);
        }
        else
        {
            return rootPage.handleEvent(event);
        }
    }

    /**
     * Moves down by one selectable item or scrolls. If the selected item is on screen, the search
     * starts after it; otherwise it takes the first selectable item that overlaps the view. That
     * item is selected only if its top lies above the bottom of the view, and if its bottom runs
     * past the view the page scrolls by the item's height. For example, with view 200, offset 0
     * and an item at y 180 with height 50, the item is selected and the velocity becomes 50
     * because 230 exceeds 200.
     */
    public final void onDown()
    {
        Page page;
        if ((page = getCurrentPage()) != null)
        {
            int screenHeight = this.computeViewHeight();

            int nextItemIndex;
            if (this.isItemVisible())
            {
                nextItemIndex = findNextVisible();
            }
            else
            {
                nextItemIndex = findVisibleFrom(page.scrollOffset, screenHeight);
            }

            synchronized (page.components)
            {
                if (nextItemIndex != -1 && ((Component) page.components.elementAt(nextItemIndex)).y < page.scrollOffset + screenHeight)
                {
                    Component item = (Component) page.components.elementAt(nextItemIndex);
                    page.selectedIndex = nextItemIndex;

                    if (item.y + item.getHeight() > page.scrollOffset + screenHeight)
                    {
                        screenHeight = this.computeViewHeight();
                        if (item.y + item.getHeight() > page.scrollOffset + screenHeight)
                        {
                            page.scrollVelocity = item.getHeight();
                        }
                    }
                }
                else
                {
                    // With no item to move to, a page taller than the view scrolls down by 40; a
                    // page that fits is not scrolled.
                    if (screenHeight < page.contentHeight)
                    {
                        page.scrollVelocity = 40;
                    }
                    if (page.scrollOffset + screenHeight > page.contentHeight && screenHeight < page.contentHeight)
                    {
                        // Keeps the view from running past the content bottom: content 500, view
                        // 200 and offset 350 give offset 300.
                        page.scrollOffset = page.contentHeight - screenHeight;
                    }
                    this.focusNextVisible();
                }
            }
        }
    }

    /**
     * Counterpart of onDown for moving up. It picks the previous selectable item, or the last
     * selectable one overlapping the view when the selection is off screen, and selects it if its
     * bottom reaches the current offset. Otherwise it scrolls up by 40 while the offset is
     * positive. Unlike onDown, it selects the item without first checking whether the item's top
     * is inside the view.
     */
    public final void onUp()
    {
        Page page;
        if ((page = getCurrentPage()) != null)
        {
            int screenHeight = this.computeViewHeight();

            int itemIndex;
            if (this.isItemVisible())
            {
                itemIndex = this.findPrevVisible();
            }
            else
            {
                itemIndex = this.findLastVisible(page.scrollOffset, screenHeight);
            }

            synchronized (page.components)
            {
                if (itemIndex != -1 && ((Component) page.components.elementAt(itemIndex)).y + ((Component) page.components.elementAt(itemIndex)).getHeight() >= page.scrollOffset)
                {
                    page.selectedIndex = itemIndex;
                    if (((Component) page.components.elementAt(itemIndex)).y < page.scrollOffset)
                    {
                        // This scrolls up to the item's top plus a 3 pixel margin: y 90 and
                        // offset 120 give a velocity of -33.
                        page.scrollVelocity = ((Component) page.components.elementAt(itemIndex)).y - page.scrollOffset - 3;
                    }
                }
                else if (page.scrollOffset > 0)
                {
                    page.scrollVelocity = -40;
                    if (page.scrollOffset <= 0)
                    {
                        page.scrollOffset = 0;
                    }
                }
            }
        }
    }

    /**
     * Selects the next selectable item after the current one when nothing is selected yet, or when
     * that item's bottom fits inside the view; otherwise the selection stays as it is. A current
     * page must exist, because the method dereferences it.
     */
    private void focusNextVisible()
    {
        Page page = this.getCurrentPage();
        int screenHeight = this.computeViewHeight();
        int itemIndex = this.findNextVisible();

        synchronized (page.components)
        {
            if (itemIndex != -1 && (page.selectedIndex == -1 || ((Component) page.components.elementAt(itemIndex)).y + ((Component) page.components.elementAt(itemIndex)).getHeight() <= page.scrollOffset + screenHeight))
            {
                page.selectedIndex = itemIndex;
            }
        }
    }

    /**
     * A full-screen pane has no top bar, so its content starts at y 0.
     */
    public final int getHeaderHeight()
    {
        return this.isFullScreen() ? 0 : MainCanvas.topBarHeight();
    }

    /**
     * True when a selection exists and its item overlaps the view: its bottom is below the offset
     * and its top is above the offset plus the view height. For example, y 90, height 20 and
     * offset 100 give a bottom of 110, which is over 100, so the item counts. A current page is
     * required.
     */
    private boolean isItemVisible()
    {
        Page page;
        synchronized ((page = this.getCurrentPage()).components)
        {
            return page.selectedIndex >= 0 && ((Component) page.components.elementAt(page.selectedIndex)).y + ((Component) page.components.elementAt(page.selectedIndex)).getHeight() > page.scrollOffset && ((Component) page.components.elementAt(page.selectedIndex)).y < page.scrollOffset + this.computeViewHeight();
        }
    }

    /**
     * Scans forward from the item after the selection for the first non-null selectable component;
     * with selectedIndex -1 the scan starts at 0. It returns -1 when none remains or there is no
     * page.
     */
    private int findNextVisible()
    {
        Page page;
        if ((page = this.getCurrentPage()) != null && page.components.size() > 0)
        {
            boolean found = false;
            int i = page.selectedIndex + 1;
            synchronized (page.components)
            {
                while (i < page.components.size() && !found)
                {
                    Component item = (Component) page.components.elementAt(i);
                    if (item != null && item.isSelectable())
                    {
                        found = true;
                    }
                    else
                    {
                        ++i;
                    }
                }
            }
            return found ? i : -1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Returns the first selectable component, in list order, that overlaps the band from top to
     * top + height, or -1 if there is none.
     */
    private int findVisibleFrom(int top, int height)
    {
        Page page;
        if ((page = this.getCurrentPage()) != null && page.components.size() > 0)
        {
            boolean found = false;
            int i;
            synchronized (page.components)
            {
                i = 0;
                while (i < page.components.size() && !found)
                {
                    Component item = (Component) page.components.elementAt(i);
                    found = item.y + item.getHeight() > top && item.y < top + height && item.isSelectable();
                    if (!found)
                    {
                        ++i;
                    }
                }
            }
            return found ? i : -1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Scans backward from just before the selection; with selectedIndex 0 or -1 the start index is
     * negative, so it returns -1 at once.
     */
    private int findPrevVisible()
    {
        Page page;
        if ((page = this.getCurrentPage()) != null && page.components.size() > 0)
        {
            boolean found = false;
            int i = page.selectedIndex - 1;
            synchronized (page.components)
            {
                while (i >= 0 && !found)
                {
                    Component item = (Component) page.components.elementAt(i);
                    if (item != null && item.isSelectable())
                    {
                        found = true;
                    }
                    else
                    {
                        --i;
                    }
                }
            }
            return found ? i : -1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Returns the last selectable component overlapping the band, so onUp lands on the lowest item
     * on screen first.
     */
    private int findLastVisible(int top, int height)
    {
        Page page;
        if ((page = this.getCurrentPage()) != null && page.components.size() > 0)
        {
            boolean found = false;
            int i;
            synchronized (page.components)
            {
                i = page.components.size() - 1;
                while (i >= 0 && !found)
                {
                    Component item = (Component) page.components.elementAt(i);
                    found = item.y + item.getHeight() > top && item.y < top + height && item.isSelectable();
                    if (!found)
                    {
                        --i;
                    }
                }
            }
            return found ? i : -1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Returns null for an empty list, an empty or null stack, or an unknown mode. In mode 0 it
     * returns rootPage, which is null until addPage has run.
     */
    public final Page getCurrentPage()
    {
        Page page = null;
        switch (mode)
        {
            case 0:
                page = this.rootPage;
                break;
            case 1:
                if (pageList.size() > 0)
                {
                    page = (Page) pageList.lastElement();
                }
                break;
            case 2:
                Vector stack;
                if (pageStacks.size() > 0 && (stack = (Vector) pageStacks.elementAt(stackIndex)) != null && stack.size() > 0)
                {
                    page = (Page) stack.lastElement();
                }
                break;
            default:
                break;
        }
        return page;
    }

    /**
     * Returns the selected component only when it is non-null and still selectable, and null
     * otherwise; a current page is required.
     */
    public final Component getSelected()
    {
        Page page;
        synchronized ((page = this.getCurrentPage()).components)
        {
            return page.selectedIndex >= 0 && page.components.elementAt(page.selectedIndex) != null && ((Component) page.components.elementAt(page.selectedIndex)).isSelectable() ? (Component) page.components.elementAt(page.selectedIndex) : null;
        }
    }

    /**
     * Returns null in every mode; the page being shown comes from getCurrentPage.
     */
    public final Page getPage()
    {
        return null;
    }


    // No-op
    public final void setSelected(int itemIndex)
    {
        
    }

    // refreshPage - check page timer, process queued data
    private static boolean refreshPage(Page page, long milliseconds)
    {
        // Queued data fires once nextEventTime has passed. Setting the time to Long.MAX_VALUE
        // keeps it from firing again on later ticks while data stays set. A leading zero byte
        // hands the page to PacketSender.enqueueFrom, and any other first byte goes straight to
        // NetworkReader. page.update runs on every call, whether or not data fired.
        if (page.data != null && page.nextEventTime < System.currentTimeMillis())
        {
            byte[] netPacket = page.data;
            page.nextEventTime = Long.MAX_VALUE;

            if (netPacket[0] == 0)
            {
                PacketSender.enqueueFrom(page);
            }
            else
            {
                NetworkReader.onPacket(netPacket);
            }
        }

        return page.update(milliseconds);
    }

    /**
     * Ticks only the pages being shown: the root in mode 0, the last list entry in mode 1, and the
     * top page of every stack in mode 2. In mode 2 the results are ORed, so true means at least
     * one page returned true.
     */
    public final boolean updateTimer(long milliseconds)
    {
        boolean result = false;
        switch (mode)
        {
            case 0:
                result = refreshPage(this.rootPage, milliseconds);
                break;
            case 1:
                if (this.pageList.size() > 0)
                {
                    Page page = (Page) this.pageList.lastElement();
                    result = refreshPage(page, milliseconds);
                }
                break;
            case 2:
                if (this.pageStacks.size() > 0)
                {
                    for (int i = 0; i < this.pageStacks.size(); ++i)
                    {
                        Vector stack;
                        if ((stack = (Vector) this.pageStacks.elementAt(i)) != null && stack.size() > 0)
                        {
                            result |= refreshPage((Page) stack.lastElement(), milliseconds);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Stored in the inherited submenu field, which onLeftSoftkey opens and getLeftLabel checks.
     */
    public final void setHandler(Command2 handler)
    {
        this.submenu = handler;
    }

    /**
     * The label comes from the page's url only when the page has no rootNode and no submenu is
     * set; with no page, hasSubmenu picks the label. Every other case, including a page with a
     * rootNode, gets the default left label.
     */
    public final String getLeftLabel()
    {
        Page page = this.getCurrentPage();
        if ((page == null || page.rootNode == null) && this.submenu == null)
        {
            return page != null ? page.url : (this.hasSubmenu() ? Strings.get(Strings.LEFT_SUBMENU) : Strings.get(Strings.LEFT_DEFAULT));
        }
        else
        {
            return Strings.get(Strings.LEFT_DEFAULT);
        }
    }

    /**
     * When a page exists its fallbackText is used; a null from either branch falls back to the
     * default right label.
     */
    public final String getRightLabel()
    {
        Page page = this.getCurrentPage();
        String rightLabel = page != null ? page.fallbackText : ((this.menuOpen || this.hasSubmenu()) ? Strings.get(Strings.RIGHT_MENU) : null);
        return rightLabel != null ? rightLabel : Strings.get(Strings.RIGHT_DEFAULT);
    }

    public final String getTitle()
    {
        Page page = this.getCurrentPage();
        return page != null ? page.name : "";
    }

    public final void onLeftSoftkey()
    {
        Page page = this.getCurrentPage();
        // The page payload takes precedence; otherwise the submenu opens and plays sound 4.
        if (page != null && page.payload != null)
        {
            this.processData(page.payload);
        }
        else if (this.submenu != null)
        {
            this.submenu.show(0, this.submenu.getDefaultY());
            MainCanvas.playSound(4);
        }
    }

    // Pops the current page, closing the pane when it is the last one
    public final void onRightSoftkey()
    {
        Page page = getCurrentPage();

        // Extra data on the page is sent in place of navigating back.
        if (page != null && page.extra != null)
        {
            processData(page.extra);
            return;
        }

        switch (mode)
        {
            case 0:
                this.close();
                break;
            case 1:
                if (this.pageList.size() > 1)
                {
                    this.pageList.removeElementAt(this.pageList.size() - 1);
                }
                else
                {
                    this.close();
                }
                break;
            case 2:
                // With more than one stack, the top page of the current stack is popped, or the
                // whole stack is dropped when it holds a single page; stackIndex then moves back
                // if it points past the end. For example, two stacks with stackIndex 1 and a
                // single page lose that stack, so the size becomes 1 and stackIndex becomes 0.
                if (this.pageStacks.size() > 1)
                {
                    Vector stack;
                    if ((stack = (Vector) this.pageStacks.elementAt(this.stackIndex)) != null)
                    {
                        if (stack.size() > 1)
                        {
                            stack.removeElementAt(stack.size() - 1);
                        }
                        else
                        {
                            this.pageStacks.removeElementAt(this.stackIndex);
                        }

                        if (this.stackIndex >= this.pageStacks.size())
                        {
                            --this.stackIndex;
                        }
                    }
                }
                else
                {
                    this.close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scales the scroll offset by the ratio of thumb height to view height: offset 300, thumb 40
     * and view 200 give 60. A content height of zero or less gives 0.
     */
    protected final int getThumbOffset()
    {
        return this.getHeight() <= 0 ? 0 : this.getScrollSize() * this.getThumbHeight() / this.computeViewHeight();
    }

    public final int getWidth()
    {
        return this.screenWidth;
    }

    public final int getMaxWidth()
    {
        // Takes 6 pixels off the screen width, so a width of 240 gives 234.
        return this.screenWidth - 6;
    }

    public final int getHeightLimit()
    {
        return this.computeViewHeight();
    }

    public final void adjustPositions(Component item)
    {
        // no-op
    }

    public final void addCommand(Command2 command)
    {
        // no-op
    }

    // Always null here
    public final Component findComponentById(int itemIndex)
    {
        return null;
    }

    // Close ContentPane
    public final void close()
    {
        // The pane is removed from MainCanvas before the scene changes; with no parent, MainCanvas
        // resets the scene.
        MainCanvas.removeListener(this);
        if (this.parent != null)
        {
            MainCanvas.setScene(this.parent);
        }
        else
        {
            MainCanvas.resetScene();
        }
    }

    // Nothing to repaint: the pane is painted as a scene
    public final void invalidate()
    {
    }

    // Nothing to write
    public final void save(DataOutputStream stream)
    {

    }


    // paint content of page
    public final void paint(Graphics graphics)
    {
        Page page;
        // When there is no current page, nothing at all is drawn.
        if ((page = this.getCurrentPage()) != null)
        {
            graphics.setColor(page.backgroundColor);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.setFullScreen(this.isFullScreen());
            GraphicsHelper.saveClip(graphics);
            // The clip confines page drawing to the band below the header, viewHeight tall; it is
            // restored before the scrollbar, top bar and menu are drawn over it.
            graphics.setClip(0, this.headerHeight, this.screenWidth, this.viewHeight);

            // Content is shifted so that a component at y is drawn at y - scrollOffset +
            // headerHeight; with scroll 100 and header 20, y 150 lands at 70.
            int scrollOffset = -page.scrollOffset + this.headerHeight;
            graphics.translate(0, scrollOffset);
            page.paint(graphics);
            // Translating back leaves the later overlay drawing in screen coordinates.
            graphics.translate(0, -scrollOffset);

            GraphicsHelper.restoreClip(graphics);
            this.paintScrollbar(graphics);
            MainCanvas.drawTopBar(graphics, this.getTitle());
            this.paintMenu(graphics);
        }
    }

    public final int getHeight()
    {
        Page page;
        // getThumbOffset uses this as the total height: the page's content height, or the screen
        // height when there is no page.
        return (page = this.getCurrentPage()) != null ? page.contentHeight : this.screenHeight;
    }

    public final int getScrollSize()
    {
        Page page;
        // Returns the page's scroll offset, or the header height when there is no page.
        return (page = this.getCurrentPage()) != null ? page.scrollOffset : this.getHeaderHeight();
    }

    public final int getContentHeight()
    {
        return 0;
    }

    protected final Command2 buildCommand()
    {
        Page page;
        // Returns the current page's rootNode, or null when there is no page.
        return (page = this.getCurrentPage()) != null ? page.rootNode : null;
    }

    protected final void setScrollPosition(int position)
    {

    }

    // Forwards the packet unless its first byte is negative
    private void processData(byte[] data)
    {
        // Null and empty arrays are ignored. The first byte is signed, so any byte from 0x80 to
        // 0xFF reads as negative and drops the packet.
        if (data != null && data.length != 0)
        {
            byte val = data[0];
            if (val < 0)
            {
                return;
            }
            NetworkReader.onPacket(data);
        }
    }
}
