package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * Browser screen: shows web pages and keeps their navigation history.
 */
public final class BrowserScreen extends BaseScreen {
    public static Page bookPage = null;
    /** Navigation history — Vector of Vector of Page (page stacks). */
    public Vector history = null;
    /** Current position in history vector. */
    public int historyIndex = 0;
    /** Slide animation pixel offset (0 = idle). */
    private int slideOffset = 0;
    /** Snapshot image for slide transition. */
    private Image slideImage = null;
    /** Back navigation stack. */
    private Vector backStack = null;
    /** Pending page with data to send when its timer expires. */
    private volatile Page pendingPage;
    /** Pending page timer deadline (absolute time). */
    private volatile long pendingDeadline = Long.MAX_VALUE;
    private boolean needsRepaint = false;
    /** всплывающее меню компонента (пакет 68), поверх страницы */
    private Command2 popupMenu = null;
    /** Touch down X position. */
    private int touchDownX = -1;
    /** Touch down Y position. */
    private int touchDownY = -1;

    // --- Constructor ---

    public BrowserScreen() {
        // The last stack in history stays at the end: addPage inserts before it, and
        // pushToBackStack and popPage leave it in place.
        history = new Vector();
        backStack = new Vector();
    }

    // --- Data Access Methods ---

    /**
     * Get the currently displayed page (top of current stack).
     */
    public final Page getCurrentPage() {
        try {
            // historyIndex is pulled back into range before use. With an empty history it stays in
            // place and null is returned.
            if (historyIndex < 0) {
                historyIndex = 0;
            } else if (historyIndex >= history.size() && history.size() > 0) {
                historyIndex = history.size() - 1;
            }

            if (historyIndex >= 0 && historyIndex < history.size()) {
                Vector vector;
                if ((vector = (Vector) history.elementAt(historyIndex)) != null && vector.size() > 0) {
                    return (Page) vector.lastElement();
                }
            }
            return null;
        } catch (Exception e1) {
            // Any failure here is shown to the user as an error menu, and the caller gets null
            // instead of an exception.
            MainCanvas.pushMenu(Strings.get(Strings.ERROR_TITLE),
                    "Ошибка в getCurPage():\n" + e1.toString(), (byte) 1);
            return null;
        }
    }

    /**
     * Clear all navigation history.
     */
    public final Page clearHistory() {
        history.setSize(0);
        return null;
    }

    /**
     * Get the number of pages on the current navigation stack.
     */
    private int getCurrentStackSize() {
        // Only the lower bound of historyIndex is checked, so the index must already be below
        // history.size().
        if (history.size() > 0 && historyIndex >= 0) {
            Vector vector = (Vector) history.elementAt(historyIndex);
            return vector.size();
        }
        return 0;
    }

    // --- BaseScreen abstract implementations ---

    /**
     * Get the left softkey label based on current state.
     */
    public final String getLeftLabel() {
        Page page;
        String label;
        if ((page = getCurrentPage()) != null) {
            label = page.getUrl();
        } else {
            label = null;
        }
        // The page URL replaces the menu label whenever one is set.
        if (label == null) {
            if (!hasSubmenu()) {
                label = Strings.get(Strings.LABEL_MENU);
            } else {
                label = Strings.get(Strings.LABEL_SELECT);
            }
        }
        return label;
    }

    /**
     * Get the right softkey label based on current state.
     */
    public final String getRightLabel() {
        Page page;
        String label = null;
        if ((page = getCurrentPage()) != null) {
            String selText = page.getSelectedText();
            // Cancel takes priority while any menu, submenu or panel is open, then the page's
            // selected text.
            if (hasSubmenu() || menuOpen || MainCanvas.hasPanels()) {
                label = Strings.get(Strings.LABEL_CANCEL);
            } else if (selText != null) {
                label = selText;
            } else {
                int stackSize = getCurrentStackSize();
                // On the last stack with a single page the label is empty, since popPage removes
                // nothing there.
                if (historyIndex == history.size() - 1 && stackSize == 1) {
                    label = "";
                } else if (stackSize < 2) {
                    label = Strings.get(Strings.LABEL_CLOSE);
                } else {
                    label = Strings.get(Strings.LABEL_BACK);
                }
            }
        }
        return label;
    }

    // --- Navigation Stack ---

    /**
     * Push the current page stack to the back navigation stack.
     */
    public final void pushToBackStack() {
        // The last stack is never remembered, since it stays in history anyway.
        if (historyIndex == history.size() - 1) {
            return;
        }
        Vector vector = (Vector) history.elementAt(historyIndex);
        backStack.addElement(vector);
    }

    /**
     * Pop a page stack from the back navigation stack.
     * Returns the current history stack if the back stack is empty.
     */
    public final Vector popBackStack() {
        // The stack pushed most recently is returned first. With nothing remembered the current
        // stack is returned, which needs a valid historyIndex.
        if (backStack.size() > 0) {
            Vector vector = (Vector) backStack.lastElement();
            backStack.removeElementAt(backStack.size() - 1);
            return vector;
        }
        return (Vector) history.elementAt(historyIndex);
    }

    // --- Pending Page / Timer ---

    /**
     * Set the pending page and schedule its timer.
     */
    private void setPendingPage(Page page) {
        this.pendingPage = page;
        if (this.pendingPage != null) {
            // The deadline is now plus page.count milliseconds; a count of 3000 fires three
            // seconds after the page is set.
            this.pendingDeadline = System.currentTimeMillis() + this.pendingPage.count;
        }
    }

    /**
     * Clear the pending page and cancel its timer.
     */
    private void clearPendingPage() {
        pendingPage = null;
        // Long.MAX_VALUE keeps the deadline check in updateTimer from ever passing.
        pendingDeadline = Long.MAX_VALUE;
    }

    /**
     * Update page timer and the current page.
     * If the pending page timer expires, its data is queued or handled as a packet.
     *
     * @param deltaTime time value passed to the page update
     * @return the result of the current page's update, false if there is no page
     */
    public final boolean updateTimer(long deltaTime) {
        Page page = getCurrentPage();

        if (pendingPage != null && page == pendingPage && pendingPage.data != null && !menuOpen && !hasSubmenu()) {
            // The check is strict, so the pending data goes out on the first update after the
            // deadline. Until then it waits while a menu or submenu is open or another page is on
            // top.
            if (pendingDeadline < System.currentTimeMillis()) {
                // Pending state is cleared before dispatch so the data is handled only once. The
                // data must hold at least one byte.
                byte[] data = pendingPage.data;
                pendingPage = null;
                pendingDeadline = Long.MAX_VALUE;

                // A leading zero byte marks data that goes out as a packet, after the current
                // stack is remembered; onPacket strips that byte. Any other first byte is handled
                // as an incoming packet.
                if (data[0] == 0) {
                    pushToBackStack();
                    NetworkReader.onPacket(data);
                } else {
                    NetworkReader.onPacket(data);
                }
            }
        }

        if (page != null) {
            return page.update(deltaTime);
        }
        return false;
    }

    // --- Navigation Bar ---

    /**
     * Get the height of the navigation bar area.
     * Non-zero only if there are pages in history.
     */
    public final int getNavBarHeight() {
        // The bar is one font height plus a quarter; a font height of 16 gives 20. It is 0 while
        // history is empty.
        return (history.size() > 0) ? (MainCanvas.fontHeight() + MainCanvas.fontHeight() / 4) : 0;
    }

    // --- Page Management ---

    /**
     * Remove the current page stack and step back one, unless it is the last one.
     */
    public final void closeCurrentStack() {
        // This only acts when the current stack is not the last one. From index 0 it leaves
        // historyIndex at -1, which getCurrentPage clamps back to 0.
        if (historyIndex < history.size() - 1) {
            historyIndex--;
            history.removeElementAt(historyIndex + 1);
        }
    }

    /**
     * Notify all pages that a component was replaced.
     *
     * @param component the component that was replaced
     */
    public final void notifyPages(Component component) {
        // Every page in every stack is notified, including pages not on top.
        for (int i = 0; i < history.size(); i++) {
            Vector vector = (Vector) history.elementAt(i);
            for (int i1 = 0; i1 < vector.size(); i1++) {
                ((Page) vector.elementAt(i1)).replaceComponent(component);
            }
        }
    }

    // --- Rendering ---

    /**
     * Paint the browser with slide transition, navigation bar, and popup menu.
     */
    public final void paint(Graphics graphics) {
        Page page;
        if ((page = getCurrentPage()) != null) {
            graphics.setColor(page.backgroundColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            setFullScreen(isFullScreen());
            GraphicsHelper.saveClip(graphics);
            int navHeight = getNavBarHeight();
            // Content is shifted down below the header and nav bar and up by the page's scroll
            // offset.
            int i = -page.scrollOffset + headerHeight + getNavBarHeight();
            graphics.setClip(0, headerHeight, screenWidth, viewHeight + navHeight);
            if (slideOffset != 0) {
                // The snapshot sits one screen width behind the incoming page. With width 240 and
                // slideOffset 240 it is drawn at 0 and the page at 240.
                graphics.drawImage(slideImage, slideOffset > 0 ? (slideOffset - screenWidth) : (screenWidth + slideOffset), headerHeight + getNavBarHeight(), 0);
            } else {
                // The snapshot is released once the slide has finished.
                slideImage = null;
            }
            graphics.translate(slideOffset, i);
            page.paint(graphics);
            graphics.translate(-slideOffset, -i);
            // Each paint moves the slide a quarter width; width 240 goes 240 → 180 → 120 → 60 → 0
            // over four paints.
            int i1 = screenWidth >> 2;
            if (slideOffset > 0) {
                slideOffset -= i1;
            } else if (slideOffset < 0) {
                slideOffset += i1;
            }
            paintScrollbar(graphics);
            GraphicsHelper.restoreClip(graphics);
            MainCanvas.drawTopBar(graphics, getTitle());
            if (navHeight > 0) {
                ToolbarPanel.layout(history.size(), historyIndex);
                ToolbarPanel.paint(graphics);
            }

            // The popup is drawn over a dimmed background after the content, and paintMenu is
            // drawn last so it stays on top.
            if (popupMenu != null && popupMenu.open) {
                MainCanvas.tileImage(graphics);
                popupMenu.paint(graphics);
            }
            paintMenu(graphics);
        }
    }

    // --- Menu ---

    /**
     * Show a menu at a specific screen position.
     */
    public final void showMenuAt(Command2 menu, int i, int i1) {
        this.popupMenu = menu;
        // Page coordinates become screen coordinates by subtracting the scroll offset and adding
        // the content top of MainCanvas.emptyScene. A current page is required.
        menu.show(i, i1 - getCurrentPage().scrollOffset + MainCanvas.emptyScene.getTopY());
    }

    /**
     * Show a menu centered on its anchor component.
     */
    public final void showMenu(Command2 menu) {
        this.popupMenu = menu;
        menu.show(menu.target.x + menu.target.getWidth() / 2, menu.target.y + menu.target.getHeight() / 2 - getCurrentPage().scrollOffset + MainCanvas.emptyScene.getTopY());
    }

    // --- Layout Methods ---

    /**
     * Get the header bar height (top offset for content area).
     */
    public final int getHeaderHeight() {
        int i;
        i = MainCanvas.topBarImage != null
                ? MainCanvas.topBarImage.getHeight()
                : MainCanvas.fontHeight();
        // In full screen there is no header, whatever the top bar image.
        if (isFullScreen()) {
            i = 0;
        }
        return i;
    }

    /**
     * Get the Y position where content starts (header + nav bar).
     */
    public final int getTopY() {
        return getHeaderHeight() + getNavBarHeight();
    }

    /**
     * Compute the viewable content height.
     * Sets the field {@code viewHeight}.
     */
    public final int computeViewHeight() {
        int posY = getHeaderHeight() + getNavBarHeight();
        int bodyHeight = getBodyHeight();
        // viewHeight is also stored as a side effect. Example: body 300, header 20 and nav 20 give
        // 260.
        viewHeight = fullScreen ? screenHeight - getNavBarHeight() : bodyHeight - posY;
        return viewHeight;
    }

    // --- Command / Menu Tree ---

    /**
     * Rebuild the submenu command from the default submenu, or build the standard one.
     */
    public final void refreshCommand() {
        // A fresh root is built on every call from the children of the default submenu, so the
        // menu is shown under a new root each time.
        if (defaultSubmenu != null) {
            Command2 root = new Command2("root");

            getCurrentPage();

            for (int i = 0; i < defaultSubmenu.size(); i++) {
                defaultSubmenu.size();
                root.add(defaultSubmenu.get(i));
            }

            submenu = root;
            return;
        }
        submenu = buildCommand();
    }

    /**
     * Get the command menu tree, building it lazily.
     */
    public final Command2 getCommand() {
        // The default submenu takes precedence. Otherwise the standard tree is built once and
        // cached in submenu until refreshCommand replaces it.
        if (defaultSubmenu != null) {
            return defaultSubmenu;
        } else if (submenu != null) {
            return submenu;
        } else {
            submenu = buildCommand();
            return submenu;
        }
    }

    /**
     * Build the standard command tree.
     * Creates menu items, wired with PacketWriter ping packets.
     */
    public final Command2 buildCommand() {
        Command2 root;
        (root = new Command2("root")).add(new Command2(
                Strings.get(Strings.MENU_BOOKMARKS), PacketWriter.createPingPacket((short) 51)));
        Command2 nearby;
        (nearby = new Command2("Ближайшее"))
                .add(new Command2("Кафе", null, false));
        nearby.add(new Command2("Заправка", null, false));
        nearby.add(new Command2("Банкомат", null, false));
        nearby.add(new Command2("Другое...", null, false));
        root.add(nearby);
        root.add(new Command2(
                Strings.get(Strings.MENU_SETTINGS),
                PacketWriter.createPingPacket((short) 52)));
        root.add(new Command2(
                Strings.get(Strings.MENU_MINIMIZE),
                PacketWriter.createPingPacket((short) 54)));
        root.add(new Command2(
                Strings.get(Strings.MENU_EXIT),
                PacketWriter.createPingPacket((short) 53)));
        return root;
    }

    /**
     * Set a custom default submenu root.
     */
    public final void setMenuRoot(Command2 root) {
        this.defaultSubmenu = root;
    }

    // --- Scroll Methods ---

    /**
     * Always 1.
     */
    public final int getContentHeight() {
        return 1;
    }

    /**
     * Set the scroll position, clamping to valid range.
     */
    protected final void setScrollPosition(int i) {
        Page page;
        page = getCurrentPage();
        // The offset is clamped to [0, contentHeight - viewHeight]; content 500 with view 200
        // allows up to 300. Content shorter than the view pins it to 0.
        page.scrollOffset = (i < 0)
                ? 0
                : ((i > page.contentHeight - viewHeight) ? ((page.contentHeight < viewHeight) ? 0
                        : (page.contentHeight - viewHeight)) : i);
    }

    /**
     * Scroll step (one page up or down).
     */
    private void scrollStep(boolean z) {
        if (z) {
            scrollPageUp();
        } else {
            scrollPageDown();
        }
    }

    /**
     * Get the scroll range (total content height).
     * Returns the screen height if no page is current.
     */
    public final int getScrollRange() {
        Page page;
        if ((page = getCurrentPage()) != null) {
            return page.contentHeight;
        }
        return screenHeight;
    }

    /**
     * Get the current scroll position.
     */
    public final int getScrollSize() {
        Page page;
        if ((page = getCurrentPage()) != null) {
            return page.scrollOffset;
        }
        return 0;
    }

    public final int getHeightLimit() {
        return computeViewHeight();
    }

    /**
     * Get the scrollbar thumb Y position.
     */
    protected final int getThumbOffset() {
        int range = getScrollRange();
        // The thumb sits one pixel below the header (paintScrollbar adds the header), scaled by
        // view/range; scroll 300, view 200 and range 500 give 121. A range of 0 or less skips the
        // division.
        return 1
                + ((range <= 0) ? 0
                        : ((getScrollSize() * computeViewHeight()) / range));
    }

    /**
     * Get the screen title string.
     */
    public final String getTitle() {
        Page page;
        if ((page = getCurrentPage()) != null) {
            return page.name;
        }
        return null;
    }

    // --- Softkey Handlers ---

    /**
     * Left softkey action — handles the page action packet or shows the command menu.
     */
    public final void onLeftSoftkey() {
        Page page;
        byte[] payload;
        // The page's own payload takes precedence over the command menu and is handled as an
        // incoming packet. A current page is required.
        if ((payload = (page = getCurrentPage()).payload) == null) {
            refreshCommand();
            submenu.show(0, submenu.getDefaultY());
            MainCanvas.playSound(4);
        } else {
            NetworkReader.onPacket(payload);
        }
    }

    /**
     * Right softkey action — handles the alternate action or pops the page stack.
     */
    public final void onRightSoftkey() {
        Page page = getCurrentPage();
        // The page's extra packet takes precedence. Otherwise sending stops and one page is
        // popped.
        if (page != null && page.extra != null) {
            NetworkReader.onPacket(page.extra);
        } else {
            PacketSender.sendActive = false;
            if (getCurrentStackSize() > 0) {
                menuOpen = true;
                popPage(false);
            }
        }
    }

    // --- Navigation Callbacks ---

    public final void onKey1() {
    }

    public final void onKey3() {
        scrollPageUp();
    }

    public final void onKey2() {
        scrollDown();
    }

    public final void onUp() {
        scrollDown();
    }

    public final void onKey8() {
        scrollUp();
    }

    public final void onDown() {
        scrollUp();
    }

    /**
     * Get the currently selected component on the current page.
     * Returns null if no item is selected or it cannot be selected.
     */
    public final Component getSelected() {
        Page page;
        // The lock on the page's component list keeps the index lookups consistent. Only a
        // selectable component is returned.
        synchronized ((page = getCurrentPage()).components) {
            if (page.selectedIndex >= 0
                    && page.components.elementAt(page.selectedIndex) != null
                    && ((Component) page.components.elementAt(page.selectedIndex)).isSelectable()) {
                return (Component) page.components.elementAt(page.selectedIndex);
            }
            return null;
        }
    }

    /**
     * Always returns null.
     */
    public final Page getPage() {
        return null;
    }

    // --- Navigation Callback for onAction ---

    public final void setSelected(int i) {
    }

    public final void onKey4() {
        BrowserScreen self = this;
    }

    public final void onLeft() {
        // Action has no effect on BrowserScreen
    }

    public final void onRight() {
        // Action has no effect on BrowserScreen
    }

    /**
     * Capture the current page as an off-screen image for slide transitions.
     */
    private void captureSlideImage() {
        Page page = getCurrentPage();
        slideImage = Image.createImage(screenWidth, screenHeight);
        Graphics g2;
        (g2 = slideImage.getGraphics())
                .setColor(page.backgroundColor);
        g2.fillRect(0, 0, slideImage.getWidth() - 1, slideImage.getHeight() - 1);
        // The snapshot shows the scrolled view, as paint does.
        g2.translate(0, -page.scrollOffset);
        page.paint(g2);
    }

    /**
     * The snapshot is taken before the index changes, so it shows the outgoing page. The next
     * stack then slides in from the right.
     */
    public final void onShow() {
        if (historyIndex < history.size() - 1) {
            captureSlideImage();
            historyIndex++;
            slideOffset = screenWidth;
        }
        needsRedraw = true;
    }

    /**
     * This moves to the previous stack, which slides in from the left.
     */
    public final void onHide() {
        if (historyIndex > 0) {
            captureSlideImage();
            historyIndex--;
            slideOffset = -screenWidth;
        }
        needsRedraw = true;
    }

    public final void onKey7() {
        super.onKey7();
    }

    public final void onKey6() {
        BrowserScreen self = this;
    }

    public final void onKey5() {
    }

    public final void onKey9() {
        scrollPageDown();
    }

    /**
     * Activate the selected item on the current page.
     */
    public final void onKey0() {
        Component component;
        if ((component = getSelected()) != null) {
            reset();
            component.activate();
        }
    }

    /**
     * Handle input events. Dispatches to the popup menu, the toolbar,
     * the submenu or the current page.
     */
    public final boolean handleInput(InputEvent event) {
        boolean flag = false;
        Page page = getCurrentPage();

        // An open popup consumes every event. The toolbar then gets the next chance, before
        // submenu or page.
        if (popupMenu != null && popupMenu.open) {
            popupMenu.handleInput(event);
            flag = true;
        } else if (ToolbarPanel.handlePointer(event)) {
            return true;
        } else {
            switch (event.type) {
                case 1:
                case 6:
                    if (!hasSubmenu()) {
                        flag = page.handleEvent(event);
                        // Softkeys are left out here, so a key the page ignores reaches handleKey
                        // only when it is not a softkey.
                        if (!flag &&
                                event.x != Config.leftSoftKey &&
                                event.x != Config.rightSoftKey) {
                            handleKey(event.x, event.y);
                        }
                    } else {
                        return submenu.handleInput(event);
                    }
                    break;
                case 3:
                    // The right softkey cancels while menuOpen is set and no submenu is shown.
                    if (!hasSubmenu() && menuOpen && event.x == Config.rightSoftKey) {
                        PacketSender.sendActive = false;
                        reset();
                        flag = true;
                    } else if (hasSubmenu()) {
                        return submenu.handleInput(event);
                    } else if ((event.x == Config.leftSoftKey ||
                            event.x == Config.rightSoftKey) &&
                            (popupMenu == null || !popupMenu.open)) {
                        // Softkey press not handled by the page goes to handleKey
                        if (!page.handleEvent(event)) {
                            handleKey(event.x, event.y);
                        }
                    } else {
                        flag = page.handleEvent(event);
                    }
                    break;
                case 4:
                    if (hasSubmenu()) {
                        return submenu.handleInput(event);
                    }
                    flag = page.handleEvent(event);
                    // The page gets first chance at this event; unhandled values 2 and 5 move back
                    // or forward through history.
                    if (!flag) {
                        if (event.y == Canvas.LEFT) {
                            onHide();
                            flag = true;
                        } else if (event.y == Canvas.RIGHT) {
                            onShow();
                            flag = true;
                        }
                    }
                    break;
                case 5:
                    if (event.y == Canvas.LEFT &&
                            Belrivex.sessionStarted) {
                        MainCanvas.gameRunning = !MainCanvas.gameRunning;
                        MainCanvas.setIdleTimer();
                    } else {
                        flag = page.handleEvent(event);
                    }
                    break;
                case 7:
                    // A press on the scrollbar pages above or below the thumb. On the thumb it
                    // stores the grab distance from the thumb top in scrollOffset, which the drag
                    // branch then uses.
                    if (event.x >= getScrollbarX()) {
                        // Scrollbar area
                        int thumbTop = headerHeight + getThumbOffset();
                        int thumbHeight = getThumbHeight();
                        if (event.y < thumbTop) {
                            // Click above thumb
                            scrollStep(true);
                        } else if (event.y > thumbTop + thumbHeight) {
                            // Click below thumb
                            scrollStep(false);
                        } else {
                            // Drag thumb
                            scrollOffset = event.y - thumbTop;
                        }
                    } else {
                        InputEvent touch = event;
                        BrowserScreen self = this;
                        boolean handled = false;
                        // The press position is kept so a later drag can be recognised as a swipe.
                        self.touchDownX = touch.x;
                        self.touchDownY = touch.y;
                        int bodyHeight = getBodyHeight();
                        if (self.hasSubmenu()) {
                            handled = self.submenu.handleInput(touch);
                        } else if (touch.y > bodyHeight) {
                            // Tap in bottom bar region
                            if (touch.x > 0 &&
                                    touch.x < 1 + MainCanvas.textWidth(self.getLeftLabel(),
                                            MainCanvas.getFont(true))) {
                                self.onLeftSoftkey();
                            } else if (touch.x >= MainCanvas.rightAlignX(self.getRightLabel())) {
                                self.onRightSoftkey();
                            }
                            handled = true;
                        } else if (touch.y > self.getTopY()) {
                            BrowserScreen target = self;
                            if (self.history.size() > 1) {
                                MainCanvas.bottomBarImage.getHeight();
                            }
                            // Content tap — let the current page handle it
                            handled = self.getCurrentPage().handleEvent(touch);
                        }
                        flag = handled;
                    }
                    break;
                case 8:
                    int i = screenWidth / 10;
                    // A scrollOffset of 0 or more means the thumb is held, so the drag scrolls.
                    if (scrollOffset >= 0) {
                        scrollTo(event.y - scrollOffset);
                        needsRedraw = true;
                    } else if (Math.abs(event.y - touchDownY) < 4 && touchDownX >= 0
                            && event.x - touchDownX > i) {
                        onHide();
                        // These are reset after switching so one drag switches pages only once;
                        // the page read here is already the new one.
                        getCurrentPage().lastX = -1;
                        touchDownX = -1;
                        flag = true;
                    } else if (Math.abs(event.y - touchDownY) < 4 && touchDownX >= 0
                            && event.x - touchDownX < -i) {
                        onShow();
                        getCurrentPage().lastX = -1;
                        touchDownX = -1;
                        flag = true;
                    } else {
                        flag = page.handleEvent(event);
                    }
                    break;
                case 9:
                    // -1 marks that no thumb is held. Only releases inside the content area reach
                    // the page.
                    scrollOffset = -1; // Reset drag offset
                    InputEvent touch = event;
                    BrowserScreen self = this;
                    boolean handled = false;
                    int bottom = self.getTopY() + self.computeViewHeight();
                    if (self.hasSubmenu()) {
                        handled = self.submenu.handleInput(touch);
                    } else if (touch.y <= bottom && touch.y > self.getTopY() && touch.y < bottom) {
                        handled = self.getCurrentPage().handleEvent(touch);
                    }
                    flag = handled;
                    break;
                default:
                    flag = page.handleEvent(event);
                    break;
            }
        }
        return flag;
    }

    // --- Page Navigation ---

    /**
     * Scroll one page down, clamped to the end of the content.
     */
    private void scrollPageDown() {
        Page page = getCurrentPage();
        int h;
        // This pages down by one view height, snapping to the last full view. Content 1000 with
        // view 200 goes 0 → 200 → 400 → 600 → 800. Content that fits the view resets the offset
        // to 0.
        if ((h = computeViewHeight()) < page.contentHeight) {
            if (page.scrollOffset + h >= page.contentHeight - h) {
                page.scrollOffset = page.contentHeight - h;
            } else {
                page.scrollOffset += h;
            }
        }
        if (page.scrollOffset > 0) {
            h = computeViewHeight();
        }
        if (h < page.contentHeight) {
            if (page.scrollOffset > page.contentHeight - h) {
                page.scrollOffset = page.contentHeight - h;
            }
        } else {
            page.scrollOffset = 0;
        }
    }

    /**
     * Scroll page upwards.
     */
    private void scrollPageUp() {
        Page page;
        int step;
        page = getCurrentPage();
        step = computeViewHeight();
        // This pages up by one view height and stops at 0.
        if (page.scrollOffset >= step) {
            page.scrollOffset -= step;
        } else {
            page.scrollOffset = 0;
        }
    }

    /**
     * Only looks up the current page.
     */
    private void scrollDown() {
        Page page;
        if ((page = getCurrentPage()) == null) {
            return;
        }
    }

    private void scrollUp() {
        Page page;
        if ((page = getCurrentPage()) == null) {
            return;
        }
    }

    // --- Navigation ---

    /**
     * Add a new page to the current history stack.
     * Manages history vectors, back-stack, and page switching.
     */
    public final void addPage(Page page) {
        if (!page.prepared) {
            page.prepare();
        }

        Vector back = null;

        try {
            // At least one stack must exist, because the insertions below use history.size() - 1
            // as their position.
            if (history.size() == 0) {
                history.addElement(new Vector(5));
            }

            // This yields the stack remembered by pushToBackStack, or the current stack when none
            // is remembered.
            back = popBackStack();
            Page prev;
            Vector v = back;
            if (v == null) {
                prev = getCurrentPage();
            } else if (v.size() > 0) {
                prev = (Page) v.lastElement();
            } else {
                prev = null;
            }

            // The previous top is removed from the stack so the new page replaces it, unless the
            // new page opens its own stack (visible). This happens when the previous page does not
            // autoScroll or the new page replacesTop.
            if (prev != null && (!prev.autoScroll || page.replacesTop) && !page.visible) {
                back.removeElementAt(back.size() - 1);
            }
        } catch (Exception e1) {
            MainCanvas.pushMenu(Strings.get(Strings.ERROR_TITLE),
                    "Ошибка в addWebPage():\n" + e1.toString(), (byte) 1);
        }

        switch (page.kind) {
            case 2:
                ProtocolService.setCurrentIndex(page.serviceType);
                if (ProtocolService.getCurrentService().isLoginNeeded()) {
                    // Pages of kind 2 change MainCanvas.emptyScene, which need not be this
                    // instance. They are added only when the selected service needs a login.
                    BrowserScreen scene = MainCanvas.emptyScene;
                    Page added = page;
                    BrowserScreen screen = scene;
                    // A visible page starts its own stack at the end of history. Else a replacesTop
                    // page replaces the top of the current stack, and any other page is pushed
                    // onto it. A top already removed above from this stack is not replaced again.
                    if (added.visible) {
                        Vector newStack;
                        (newStack = new Vector(5)).addElement(added);
                        screen.history.addElement(newStack);
                        screen.historyIndex = screen.history.size() - 1;
                    } else {
                        Vector vector = (Vector) screen.history.elementAt(screen.historyIndex);
                        if (added.replacesTop && vector != back) {
                            vector.setElementAt(added, vector.size() - 1);
                        } else {
                            vector.addElement(added);
                        }
                    }
                    if (added.count > 0 && added.data != null) {
                        screen.setPendingPage(added);
                    } else {
                        screen.clearPendingPage();
                    }
                    reset();
                }
                break;
            default:
                // A remembered stack is dropped when the current stack is the last one, so the new
                // page then gets a fresh stack instead of joining the remembered one.
                if (back != null && history.size() > 0
                        && back.size() > 0 && historyIndex == history.size() - 1) {
                    back = null;
                }

                BrowserScreen scene = MainCanvas.emptyScene;
                Page added = page;
                Vector stack = back;
                BrowserScreen screen = scene;

                try {
                    int index;
                    // A remembered stack that is no longer in history is ignored, so a page is
                    // never pushed onto a detached stack.
                    if (screen.history.indexOf(stack) < 0) {
                        stack = null;
                    }
                    if (!added.visible && stack != null) {
                        stack.addElement(added);
                        if ((index = screen.history.indexOf(stack)) < 0) {
                            screen.history.insertElementAt(stack,
                                    screen.history.size() - 1);
                            screen.historyIndex = screen.history.size() - 2;
                        } else {
                            screen.historyIndex = index;
                        }
                    } else {
                        Vector newStack;
                        (newStack = new Vector(5)).addElement(added);
                        // New stacks go in just before the last one, so the last stack always
                        // stays at the end; for example [A, B, L] becomes [A, B, N, L] with
                        // historyIndex 2.
                        screen.history.insertElementAt(newStack,
                                screen.history.size() - 1);
                        screen.historyIndex = screen.history.size() - 2;
                    }
                    if (added.count > 0 && added.data != null) {
                        screen.setPendingPage(added);
                    } else {
                        screen.clearPendingPage();
                    }
                } catch (Exception e1) {
                    MainCanvas.pushMenu(Strings.get(Strings.ERROR_TITLE),
                            "Ошибка в setWebPage():\n" + e1.toString(), (byte) 1);
                }
                break;
        }
        // The scene switch happens for every kind, even when a kind 2 page was not added.
        MainCanvas.changeScene(page.kind);
    }

    /**
     * Pop (return) from the current page to a previous page in the history.
     *
     * @param z if true, return to the root page of the current stack
     */
    public final void popPage(boolean z) {
        getCurrentPage();
        if (getCurrentStackSize() > 0) {
            Vector vector = (Vector) history.elementAt(historyIndex);
            // The scroll position of a page in bookMode is stored before leaving it, in the slot
            // that local command 51 reads back.
            if (getCurrentPage().bookMode) {
                Navigator.put("Book", 2, getCurrentPage().scrollOffset);
            }
            // With z, the current stack is cut to its first page.
            if (z) {
                vector.setSize(1);
            // The last stack is never reduced here. Other stacks lose their top page, or the whole
            // stack when only one page remains, and the current index then steps back.
            } else if (historyIndex < history.size() - 1) {
                if (vector.size() > 1) {
                    vector.removeElementAt(vector.size() - 1);
                } else {
                    Vector current = (Vector) history.elementAt(historyIndex);
                    history.removeElementAt(historyIndex);
                    backStack.removeElement(current);
                    historyIndex--;
                }
            }
            // target is the page that is now shown.
            Page target = getCurrentPage();
            switch (target.kind) {
                case 2:
                    MainCanvas.pushPanel(new ScrollScreen());
                    ProtocolService.setCurrentIndex(target.serviceType);
                    ProtocolService.getCurrentService().updateNeedsLogin();
                    menuOpen = false;
                    break;
                default:
                    if (!target.prepared) {
                        target.prepare();
                    }
                    reset();
                    break;
            }
        }
    }

    // --- Stub methods from Screen (inherited) ---

    public final int getWidth() {
        return screenWidth;
    }

    /**
     * Screen width minus 6.
     */
    public final int getMaxWidth() {
        return screenWidth - 6;
    }

    public final void adjustPositions(Component component) {
        // No-op
    }

    public final void refresh() {
        getCurrentPage().refresh();
    }

    public final void addCommand(Command2 menu) {
        // No-op for BrowserScreen
    }

    public final Component findComponentById(int paramInt) {
        return null;
    }

    public final void invalidate() {
        // No-op for BrowserScreen
    }

    public final void save(DataOutputStream stream) {
        // No-op: no screen state to persist
    }

    /**
     * Pass a string command to every page in the history.
     */
    public final void dispatchStringEvent(int i, String text) {
        // Every page in every stack receives the command, not just the current one.
        for (int i1 = 0; i1 < history.size(); i1++) {
            Vector vector = (Vector) history.elementAt(i1);
            for (int i2 = 0; i2 < vector.size(); i2++) {
                ((Page) vector.elementAt(i2)).handleCommand(i, text);
            }
        }
    }

}
