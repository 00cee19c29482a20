/*
 * Base for the app's screens. Screen-wide state lives in static fields shared by all screens:
 * screen size, the full-screen flag, the redraw flag, status text, the highlighted softkey item
 * and whether the menu is open. Header and view heights are kept per screen. Key events of types 3
 * to 5 go to an open submenu if there is one; otherwise handleKey routes them to overridable
 * hooks, and each routed key sets needsRedraw. Subclasses supply painting, content height, scroll
 * positioning and the menu through buildCommand, which refreshCommand calls when no default
 * submenu is set. Scrollbar geometry comes from getScrollRange, getScrollSize and the view height.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public abstract class BaseScreen implements Selectable, Container {
  public static Command2 activeCommand;
  
  /**
   * Shared by all screens; handleKey, setStatus, setHighlight, reset and invalidate set it to
   * true.
   */
  public static volatile boolean needsRedraw = true;

  /** Режим полноэкранности */
  public static volatile boolean fullScreen = false;
  protected Command2 submenu;               // текущее подменю экрана
  protected Command2 defaultSubmenu;        // меню по умолчанию
  
  protected volatile int headerHeight = 0; // высота заголовка
  /**
   * Takes the static screenHeight at construction, so it is 0 for a screen built before
   * screenHeight is set, until computeViewHeight or setFullScreen runs.
   */
  protected volatile int viewHeight = screenHeight; // высота вьюшки
  /**
   * Static, so the status text, highlight and menu-open state are one set for the whole app, not
   * per screen.
   */
  private static String statusText = "";   // текст статусной строки
  private static int highlightIndex = -1;
  public static boolean menuOpen = false;
  
  public BaseScreen parent = null;
  
  protected int scrollOffset = -1;
  public Command2 primaryCommand = null;

  public static int screenWidth = 0;
  public static int screenHeight = 0;
  
  /**
   * Clears the shared status-bar state; highlightIndex -1 means no softkey item is highlighted.
   */
  public static void reset() {
    statusText = "";
    highlightIndex = -1;
    menuOpen = false;
    needsRedraw = true;
  }
  /**
   * The default returns false, which reports that no timed state changed.
   */
  public boolean updateTimer(long dt) {
    return false;
  }
  public int getTopY() { return headerHeight; }
  // Container, for a screen that holds no components of its own; screens with a page override these
  public int getWidth() { return screenWidth; }
  public int getMaxWidth() { return getAvailableWidth(); }
  public int getHeightLimit() { return viewHeight; }
  public void adjustPositions(Component source) {}
  public void addCommand(Command2 command) {}
  public Component findComponentById(int id) { return null; }
  public void invalidate() { needsRedraw = true; }
  public void save(java.io.DataOutputStream out) throws java.io.IOException {}
  public Component getSelected() { return null; }
  public Page getPage() { return null; }
  public void setSelected(int index) {}
  public static boolean isFullScreen() {
    return BaseScreen.fullScreen;
  }
  protected final void setFullScreen(boolean newValue) {
    BaseScreen.fullScreen = newValue;
    // computeViewHeight also stores viewHeight itself. headerHeight is recomputed after the flag
    // changes, so entering full-screen makes it 0.
    viewHeight = computeViewHeight();
    headerHeight = getHeaderHeight();
  }

  /** Получить высоту заголовка экрана */
  public int getHeaderHeight() {
    if (fullScreen)
      return 0;
    return MainCanvas.topBarHeight();
  }
  /** получить высоту экрана-контента, у которого верхний край совпадает с верхом
   * экрана, а нижний - с низом панельки
   */
  public static int getBodyHeight() {
    // The softkey panel is as tall as the bottom bar image when one is loaded, or else one font
    // line.
    int softkeyPanelHeight = MainCanvas.bottomBarImage != null ?
                              MainCanvas.bottomBarImage.getHeight()
                              : MainCanvas.fontHeight();
    return (fullScreen) ? screenHeight : screenHeight-softkeyPanelHeight;
  }
  public int computeViewHeight() {
    // Example: screen 320, bar image 30 and header 20 give a body of 290 and a view of 270; in
    // full-screen the view is the whole 320.
    viewHeight = fullScreen
                  ? screenHeight
                  : (getBodyHeight()-getHeaderHeight());
    return viewHeight;
  }
  /* Пересекается ли промежуток с видимой областью экрана */
  public final boolean isRangeVisible(int x, int y) {
    if (fullScreen) {
      return (x <= screenHeight) && (y >= 0);
    }
    int localHeaderHeight = getHeaderHeight();
    int localScreenHeight = getBodyHeight();
    // The range is visible if its top lies in the band between header and body bottom, its bottom
    // lies in that band, it spans the whole band, or it starts above the header and ends below 0.
    if ((x >= localHeaderHeight) && (x <= localScreenHeight)
        || ((y <= localScreenHeight) && (y > localHeaderHeight))
        || ((x < localHeaderHeight) && (y > localScreenHeight))
        || (x < localHeaderHeight && y > 0))
      return true;
    return false;
  }
  protected String getTitle() { return Config.gmtOffsetText; }
  public boolean handleInput(InputEvent e) {
    boolean retVal = false;
    switch (e.type) {
      // Only key event types reach a handler here; touch and other types return false.
      case 3: // клавиши (не сенсор)
      case 4:
      case 5:
        // While a submenu is open it takes every key, and the screen's own handlers are skipped.
        if (hasSubmenu()) {
          submenu.handleInput(e);
        } else {
          handleKey(e.x, e.y);
        }
        retVal = true;
        break;
    }
    return retVal;
  }

  public final boolean hasSubmenu() {
    if (submenu != null && submenu.open)
      return true;
    return false;
  }

  public final void closeSubmenu() {
    if (submenu != null)
      submenu.open = false;
  }
  protected final void handleKey(int keyCode, int gameKey) {
    // Softkey codes come from Config and are checked before the digit keys.
    if (keyCode == Config.leftSoftKey)
        onLeftSoftkey();
    else if (keyCode == Config.rightSoftKey) {
        onRightSoftkey();
    } else {
      switch (keyCode) {
        case '0':
          // Key '0' toggles full-screen mode directly, and the header and view heights are
          // recomputed.
          setFullScreen(!BaseScreen.fullScreen);
          break;
        case '1': onKey1(); break;
        case '2': onKey2(); break;
        case '3': onKey3(); break;
        case '4': onKey4(); break;
        case '5': onKey5(); break;
        case '6': onKey6(); break;
        case '7': onKey7(); break;
        case '8': onKey8(); break;
        case '9': onKey9(); break;
      default:
          // The game action is consulted only when the key code is neither a softkey nor a digit.
          switch (gameKey) {
            case Canvas.UP: onUp(); break;
            case Canvas.LEFT: onLeft(); break;
            case Canvas.RIGHT: onRight(); break;
            case Canvas.DOWN: onDown(); break;
          }
      }
    }
    // A redraw is requested after every key, even one no handler uses.
    needsRedraw = true;
  }
  
  // обработчики клавиш по умолчанию ничего не делают
  protected void onKey1() { }
  protected void onKey2() { }
  protected void onKey3() { }
  protected void onKey4() { }
  protected void onKey5() { }
  protected void onKey6() { }
  protected void onKey7() { }
  protected void onKey8() { }
  protected void onKey9() { }
  protected void onKey0() { }
  protected void onUp() { }
  protected void onDown() { }
  protected void onLeft() { }
  protected void onRight() { }
  public void onLeftSoftkey() { }
  public void onRightSoftkey() { }
  
  public abstract void paint(Graphics g);
  public abstract int getContentHeight();
  protected abstract Command2 buildCommand();
  /**
   * A default submenu, when set, wins; otherwise buildCommand creates a fresh menu on each call.
   */
  public void refreshCommand() {
    if (defaultSubmenu != null) {
      submenu = defaultSubmenu;
    } else {
      submenu = buildCommand();
    }
  }
  public Command2 getCommand() { return submenu; }
  public final void paintScrollbar(Graphics g) {
    // Nothing is drawn unless the separator and both arrow images are loaded.
    if ((MainCanvas.separatorImage == null)
        || (MainCanvas.scrollUpImage == null)
        || (MainCanvas.scrollDownImage == null))
      return;

    int elementHeight = 0,
        offset = 0;

    // The thumb is never shorter than 15 pixels. Example: a view of 200 over a range of 800 gives
    // 50, minus 1 is 49.
    elementHeight = getThumbHeight()-1;
    if (elementHeight < 15)
      elementHeight = 15;

    offset = getThumbOffset();
    // The bar's width equals the separator image's width, so it sits flush against the right edge.
    int barX = screenWidth - MainCanvas.separatorImage.getWidth(),
        barWidth = screenWidth - barX;
    g.setColor(Palette.getColor(54));
    g.fillRect(barX, 0, barWidth, screenHeight);

    int ow = MainCanvas.scrollUpImage.getWidth();
    g.setColor(Palette.getColor(53));
    g.fillRect(barX, headerHeight + offset, ow, elementHeight);

    // The clip keeps both arrow images inside the thumb rectangle: the up image is anchored at its
    // top and the down image at its bottom.
    GraphicsHelper.saveClip(g);
    g.setClip(barX, headerHeight + offset, ow, elementHeight);
    g.drawImage(MainCanvas.scrollUpImage, barX, headerHeight + offset, Graphics.TOP | Graphics.LEFT);
    g.drawImage(MainCanvas.scrollDownImage, barX, headerHeight + offset + elementHeight, Graphics.BOTTOM | Graphics.LEFT);
    GraphicsHelper.restoreClip(g);
  }
  /** получить верхний сдвиг полоски скролла */
  protected int getThumbOffset() {
    // No scrollable range gives a thumb at the top. Example: scroll size 300, thumb 50 and view
    // 200 give an offset of 75.
    if (getScrollRange() <= 0) {
      return 0;
    }
    return getScrollSize() * getThumbHeight() / computeViewHeight();
  }
  /** получить высоту ползунка скролла */
  protected int getThumbHeight() {
    // Content that fits keeps a full-height thumb. Example: view 200, range 800 gives 200*200/800
    // = 50.
    int thumbHeight = viewHeight;
    if (getScrollRange() > viewHeight)
      thumbHeight = thumbHeight * viewHeight / getScrollRange();
    return thumbHeight;
  }
  protected final void paintMenu(Graphics g) {
    // In full-screen with no submenu, nothing is drawn. Otherwise an open submenu is painted over
    // a tiled background before the status bar.
    if (fullScreen && !hasSubmenu())
      return;
    if (hasSubmenu()) {
      MainCanvas.tileImage(g);
      submenu.paint(g);
    }
      MainCanvas.drawStatusBar(g, getLeftLabel(), getRightLabel(), fullScreen, highlightIndex, statusText, menuOpen);
  }
  public String getLeftLabel() {
    if (!hasSubmenu()) {
      return Strings.get(Strings.LEFT_DEFAULT);
    } else {
      return Strings.get(Strings.LEFT_SUBMENU);
    }
  }
  public String getRightLabel() {
    String rightLabel = Strings.get(Strings.RIGHT_DEFAULT);
    // The right softkey shows the menu label while a submenu or the menu is open, or when
    // MainCanvas reports panels.
    if (hasSubmenu() || menuOpen || MainCanvas.hasPanels()) {
      rightLabel = Strings.get(Strings.RIGHT_MENU);
    }
    return rightLabel;
  }
  /** Установить статусную строку (только при открытом меню)
   */
  public static void setStatus(String newStatus) {
    // Status text set while the menu is closed is dropped, not kept for later.
    if (menuOpen) {
      statusText = newStatus;
      needsRedraw = true;
    }
  }
  /**
   * Подсветить пункт на панели кнопок
   * @param index Индекс пункта
   */
  public static void setHighlight(int index) {
    if (menuOpen) {
      highlightIndex = index;
      needsRedraw = true;
    } else {
      // With the menu closed, any highlight is cleared, and no redraw is requested.
      highlightIndex = -1;
    }
  }
  /**
   * Перейти в точку, близкую к указанной сенсором
   * @param dragPoint Координата перетаскивания
   */
  protected final void scrollTo(int dragPoint) {
    // Maps a drag point in the view to a page position. Example: range 800, view 200, drag 50
    // gives 200.
    setScrollPosition(getScrollRange() * dragPoint / viewHeight);
  }
  /**
   * Переместить экран в указанную позицию
   * @param pageY Новая позиция экрана
   */
  protected abstract void setScrollPosition(int pageY);
  /**
   * These defaults describe content that fits: the range equals the view, so the thumb fills it,
   * and size 0 puts the thumb at the top.
   */
  public int getScrollRange() { return viewHeight; }
  public int getScrollSize() { return 0; }
  public void onShow() { };
  public void onHide() { };

  protected static int getScrollbarX() {
    // Needs separatorImage to be loaded; this method has no null check.
    return screenWidth - MainCanvas.separatorImage.getWidth();
  }
  public int getAvailableWidth() {
    // Both branches leave a 6-pixel margin, so every screen width gives the same result.
    switch (BaseScreen.screenWidth) {
      case 176:
      case 240:
        return screenWidth - 6;
      default:
        return screenWidth - 6;
    }
  }
}
