/*
 * Container component that holds a list of child components and lays them out in rows. It reads
 * its settings and children from a tagged byte stream, or is built in code. Children live in a
 * Vector, and structural changes and painting lock on it. layout places each child, fixes this
 * block's height and picks an initial selection. selectedIndex then drives key dispatch, painting
 * of the focused child and getSelected. When a child's height changes, adjustPositions moves later
 * siblings down and passes the change up the parent chain. A block with a title toggles as a whole
 * between collapsed and expanded, instead of passing focus to its children.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * Блок-контейнер для остальных элементов
 */
public class Block extends Component implements Container {
  private Vector children;          // дочерние компоненты
  private int selectedIndex;        // текущий индекс выделенного компонента
  private boolean selectable = true;
  /**
   * 0xFFFFFFFF is -1 as an int, so by default no background is filled; paintChildren fills only
   * for non-negative colours.
   */
  private int backgroundColor = 0xFFFFFFFF;
  /**
   * Holds the expandable children found by the last layout, for adjustHeight. It is null when
   * there are none or after adjustHeight has used them.
   */
  private Vector layoutChildren = null;
  /** блок с заголовком свёрнут: дети не показываются */
  private boolean collapsed = false;
  /** названия вкладок (блок с вкладками BlockTab) и число уже созданных вкладок */
  String[] tabs = null;
  /**
   * Not read or changed in this class.
   */
  int tabCount = 0;

  public Block(Container parent) {
    this.parent = parent;
    children = new Vector();
    if (parent != null) {
      // Starts at the parent's size limits; layout later replaces the height and, depending on
      // layoutMode, the width.
      width = parent.getMaxWidth();
      height = parent.getHeightLimit();
    }
    selectedIndex = -1;
  }

  /** блок с вкладками: вкладки (BlockTab) добавляются как дочерние, на всю ширину строки */
  public Block(String[] tabTitles) {
    this((Container) null);
    tabs = tabTitles;
    // Mode bit 2 makes layout stretch the block to the row's right edge.
    layoutMode = 2;
  }

  /**
   * блок, собираемый в коде (не из потока): цвет фона (отрицательный - нет), ширина, режим ширины, id.
   */
  public Block(int color, int w, int mode, int id) {
    this((Container) null);
    backgroundColor = color;
    width = w;
    layoutMode = (byte) mode;
    this.id = id;
  }

  /**
   * заголовок блока, собранного в коде: первая строка блока, как название вкладки BlockTab, так что
   * его дети выделяются и нажимаются (заголовок из потока, тег 0x56, сворачивает блок целиком)
   */
  public final void setTitle(String t) {
    addChild(new ImageComponent(this, t));
  }
  
  /**
   * Загрузить параметры блока из потока. Тег 0 завершает загрузку.
   */
  public final void load(DataInputStream dis) {
    try {
      byte tag;
      // Each field is a one-byte tag followed by its value; a zero tag ends the block. Unknown
      // tags go to skipField so later tags are still read.
      while ((tag = dis.readByte()) != 0) {
        switch (tag) {
          case 0x12 : {
            selectable = dis.readByte() > 0;
            break;
          }
          case 0x14 : {
            layoutMode = dis.readByte();
            break;
          }
          case 0x33: {
            backgroundColor = dis.readInt();
            break;
          }
          case 0x35 : {
            width = dis.readInt();
            break;
          }
          case 0x3f : {
            id = dis.readInt();
            break;
          }
          case 0x56: {
            title = readString(dis);
            break;
          }
          case (byte) 0x81: { // блок с вложенными элементами

            Component c;
            // A short count precedes the children. Entries that parseComponent returns as null are
            // skipped. The selected index of the last list child read is passed on, or -1 if there
            // is none.
            short count = dis.readShort();
            byte selectIndex = -1;
            for (int i = 0; i<count; i++) {
              if ((c = Page.parseComponent(dis, this)) == null)
                continue;
              addChild(c);
              if (c instanceof ListComponent) {
                selectIndex = ((ListComponent)c).getSelectedIndex();
              }
            }
            BlockFocus.setInitialFocus(selectIndex);
            break;
          }
          default :
            skipField(tag, dis);
        }
      }
    } catch (Exception e) {
      // On a read error, loading stops and keeps whatever fields and children were read so far.
      e.printStackTrace();
    }
    // Runs after every load, including one that ended in an error.
    Belrivex.imageCache.requestFlush();
  }

  /** свернуть или развернуть блок с заголовком и перекомпоновать страницу */
  public final void collapse() {
    collapsed = !collapsed;
    Page p = getPage();
    // A block not yet attached to a page just toggles its flag; the new height shows at the next
    // layout.
    if (p != null)
      p.refresh();
  }

  public final String toString() {
    return "Block " + id + " with " + children.size() + " components";
  }
  
  /** Добавить к текущему блоку дочерний элемент */
  public final void addChild(Component c) {
    synchronized (children) {
      // The parent link is set under the same lock as the append, so painting and layout never see
      // a child without its parent.
      c.parent = this;
      children.addElement(c);
    }
  }

  /**
   * Сдвинуть содержимое блока по вертикали
   * @param dY На сколько пикселей надо сдвинуть
   */
  public final void shiftY(int dY) {
    super.shiftY(dY);
    synchronized (children) {
      for (int i=0; i<children.size(); i++) {
        Component c = (Component)children.elementAt(i);
        c.shiftY(dY);
      }
    }
  }

  public final Component findComponentById(int id) {
    try {
      // Searches depth first: each child's own id is checked before its descendants, and the first
      // match wins. Any exception gives null.
      for (int i=0; i<children.size(); i++) {
        Component c = (Component)children.elementAt(i);
        if (c.id == id) {
          return c;
        } else if (c instanceof Container) {
          c = ((Container)c).findComponentById(id);
          if (c != null)
            return c;
        }
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Получить текст, выделенный в данный момент.
   */
  public final String getSelectedText() {
    String res = null;
    Component c;
    if (selectedIndex >= 0 && (c = (Component)children.elementAt(selectedIndex)) != null) {
      res = c.getSelectedText();
    }
    return res;
  }

  /**
   * Flows children left to right in rows. It sets x/y, height and optionally width, and
   * collects expandable children for adjustHeight.
   */
  public final void layout(int startX, int startY, Vector aboves, int rightX) {
    int myRight = startX;
    int x, y;
    x = startX;
    y = startY;
    this.x = startX;
    this.y = startY;

    // занимать всю ширину строки
    // режимы - биты: 2 - занять строку, 1 - сжать до детей (3 - оба)
    if ((layoutMode & 2) != 0)
      width = rightX - startX;

    int xStart = x, yStart = y;
    // если есть название блока - отступить на высоту заголовка
    if (title != null) {
      yStart += 2;
      xStart += 3;
      rightX -= 3;
    }
    int maxHeight = 0;
    int maxDown = yStart;

    synchronized (children) {
      Vector neighbours = new Vector();
      Enumeration items = children.elements();
      layoutChildren = new Vector();
      while (items.hasMoreElements()) {
        Component comp = (Component)items.nextElement();
        // A row break happens for a child whose breakBefore is false, or when fewer than 2 px remain
        // before rightX.
        if (!comp.breakBefore || (x + 2 > rightX)) {
          // перейти на новую строку
          x = xStart;
          // A new row starts 3 px below the tallest item of the last row, but never above the
          // lowest bottom seen so far. This keeps it clear of items that reached further down.
          y += 3+maxHeight;
          if (y < maxDown)
            y = maxDown;
          maxHeight = 0;
          neighbours.removeAllElements();
        }
        // Each child is measured first, then placed with the items already in its row, so it can
        // align with them.
        comp.measure();
        comp.layout(x, y, neighbours, rightX);
        if (comp.expandable) {
          layoutChildren.addElement(comp);
        }
        int maybeHeight = comp.getPadding();
        int newY = comp.getTop();
        // If the child ended up on a different y, it started its own row, so the row height
        // restarts from its padding.
        if ((y != newY) || (maxHeight < maybeHeight)) {
          maxHeight = maybeHeight;
        }
        y = newY;
        x = comp.getRight();
        neighbours.addElement(comp);
        if ((newY + maybeHeight > maxDown)) {
          maxDown = newY + maybeHeight;
        }
        if (y > maxDown)
          maxDown = y;
        if (myRight < comp.x + comp.getWidth())
          myRight = comp.x + comp.getWidth();
      }
      if (layoutChildren.size() == 0)
          layoutChildren = null;
      // Example: content from yStart 10 to maxDown 60, with no title, gives height 51. When
      // collapsed, only one text line plus 4 px is kept.
      height = 1 + maxDown - yStart + (title != null ? 4 : 0);
      if (collapsed)
        height = MainCanvas.fontHeight() + 4;
    }
    if ((layoutMode & 1) != 0)
      width = myRight - this.x;
    // Gives an untitled block with no selection its first selectable child. The loop
    // pre-increments from -1, so index 0 is checked first.
    if ((selectedIndex < 0) && (title == null)) {
      int isel = selectedIndex;
      Component c;
      for (; isel < children.size()-1; ) {
        c = (Component)children.elementAt(++isel);
        if (c.isSelectable()) {
          selectedIndex = isel;
          break;
        }
      }
    }
    updateSelectable();
  }

  /** Получить дочерний компонент, находящийся под координатами x, y */
  public final Selectable getComponentAt(int x, int y) {
    Component c = null;
    // Returns the first child, in list order, whose hitTest accepts the point, or null.
    for (int i=0; i<children.size(); i++) {
      if (((Component)children.elementAt(i)).hitTest(x, y)) {
        c = (Component)children.elementAt(i);
        break;
      }
    }
    return c;
  }
  
  public final boolean handleInput(InputEvent e) {
    Component c;
    boolean res = false;
    if (children.size() == 0) {
      return false;
    }
    if (e.type >= 7 && e.type <= 9) {        // тыкают на блоке
      // Releasing a touch on a titled block toggles it, whatever child lies under the finger.
      if (title != null
          && e.type == 9) {  // тыкают на заголовке блока
        collapse();
        return true;
      }
      if ((c = (Component)getComponentAt(e.x, e.y)) != null) {
        switch (e.type) {
          // Press (7) and release (9) select a selectable child, reset the idle timer and forward
          // the event. Type 8 has no case and leaves the result false.
          case 7:
            if (c.isSelectable()) {
              selectedIndex = children.indexOf(c);
              c.handleInput(e);
              MainCanvas.setIdleTimer();
            }
            break;
          case 9: // отпустили палец
            if (c.isSelectable()) {
              int newPos = children.indexOf(c);
              if (newPos != selectedIndex) {
                selectedIndex = newPos;
                MainCanvas.setIdleTimer();
              }
              c.handleInput(e);
            }
            break;
        }
      }
    } else if ((selectedIndex < 0) && (title == null)) {
      // With nothing selected, Down selects the first child and Up the last, even if that child is
      // not selectable. The event counts as handled only once an index is set.
      if (e.y == Canvas.DOWN) {
        selectedIndex = 0;
        MainCanvas.setIdleTimer();
      } else if (e.y == Canvas.UP) {
        selectedIndex = children.size()-1;
        MainCanvas.setIdleTimer();
      }
      res = selectedIndex >= 0;
    } else { // клавишами управляют
      if (title != null) {
        // A titled block reacts only to key types 3 and 5, toggling on key 5 or Fire. Other key
        // types are refused so navigation can move past it.
        if (e.type == 5 || e.type == 3) {
          if ((e.x == Canvas.KEY_NUM5) || (e.y == Canvas.FIRE)) {
            collapse();
            return true;
          }
        } else {
          return false;
        }
      }
      // Key events reach only the selected child, and its result becomes this block's result.
      if (selectedIndex < 0)
        return false;
      Component c2 = (Component)children.elementAt(selectedIndex);
      if (c2 != null) {
        if (c2.handleInput(e)) {
          res = true;
        }
      }
    }
    return res;
  }
  
  // ищет компонент по id и заменяет его новым
  public final boolean replaceChild(Component newC) {
    Component c;
    boolean fix;
    synchronized (children) {
      for (int i=0; i<children.size(); i++) {
        c = (Component)children.elementAt(i);
        // Nested containers get the first chance to replace, so the deepest matching id is used.
        if (c.replaceChild(newC)) {
          return true;
        } else if (c.id == newC.id) {
          fix = (i == selectedIndex);
          children.setElementAt(newC, i);
          // If the new child at the selected index cannot be selected, the selection moves to the
          // nearest selectable child before it, or else after it.
          if (fix && !newC.isSelectable()) {
            int isel = (selectedIndex > 0) ? selectedIndex-1 : selectedIndex;
            for (; isel >= 0; isel--) {
              c = (Component)children.elementAt(isel);
              if (c.isSelectable()) {
                selectedIndex = isel;
                break;
              }
            }
            c = (Component)children.elementAt(selectedIndex);
            if (!c.isSelectable()) {
              for (isel=selectedIndex+1; isel < children.size(); isel++) {
                c = (Component)children.elementAt(isel);
                if (c.isSelectable()) {
                  selectedIndex = isel;
                  break;
                }
              }
            }
          }
          // newC takes the parent of c, which at this point is one of this block's children.
          newC.parent = c.parent;
          return true;
        }
      }
    }
    updateSelectable();
    return false;
  }
  public final void paint(Graphics g) {
    paintChildren(g, false);
  }

  public final void paintFocused(Graphics g) {
    paintChildren(g, true);
  }
  
  private void paintChildren(Graphics g, boolean hasFocus) {
    Component c;
    if (backgroundColor >= 0) {
      g.setColor(backgroundColor);
      g.fillRect(this.x, this.y, width, height);
    }
    Component focusedChild = null;
    synchronized (children) {
      // A collapsed block paints only its background and the frame drawn when focused.
      for (int i = 0; i < children.size() && !collapsed; i++) {
        c = (Component) children.elementAt(i);
        // The focused child is held back and painted after its siblings, so its focus drawing lies
        // on top.
        if (hasFocus && selectedIndex >= 0 && i == selectedIndex
             && title == null) {
          focusedChild = c;
        } else {
          c.paint(g);
        }
      }
      if ((focusedChild != null) && (title == null)) {
        focusedChild.paintFocused(g);
        // A hint shows only while no game runs and within the first 3000 ms of the idle timer.
        if (!MainCanvas.gameRunning &&
            MainCanvas.idleTimer > 0 && MainCanvas.idleTimer < 3000L) {
          focusedChild.paintHint(g);
        }
      }
    }
    // A focused titled block is marked by a frame around the whole block instead of a focused
    // child.
    if (hasFocus && (title != null))
      GraphicsHelper.drawPanel(g, this.x, this.y, width, height, Palette.getColor(22));
  }

  public final int getWidth() { return width; }
  public final int getHeight() { return height; }
  public final int getMaxWidth() {
    if (parent != null)
      return parent.getMaxWidth();

    // A top-level block leaves room for the scrollbar, which is as wide as the scroll-up image.
    return BaseScreen.screenWidth - MainCanvas.scrollUpImage.getWidth();
  }
  public final int getHeightLimit() {
    if (parent != null)
      return parent.getHeightLimit();
    // A block without a parent reports a limit of 0.
    return 0;
  }
  public final boolean isRangeVisible(int x, int y) {
    return parent.isRangeVisible(x, y);
  }
  public final void adjustPositions(Component c) {
    int i = children.indexOf(c);
    int newHeight = c.getHeight();
    if (i < children.size()-1) {
      Component nc = (Component)children.elementAt(i+1);
      // Keeps a 3 px gap under the resized child. Example: a child at y 100 growing to 40 px, with
      // the next sibling at 130, gives an offset of 13, so that sibling moves to 143.
      int offset = c.y + newHeight - nc.y + 3;
      for (int c2=i+1; c2<children.size(); c2++) {
        ((Component)children.elementAt(c2)).shiftY(offset);
      }
      height += offset;
    } else {
      // For the last child, the block ends exactly at that child's bottom edge.
      height = c.y + newHeight - this.y;
    }
    // The parent is told after this block's height has changed, so it can move its own later
    // children.
    parent.adjustPositions(this);
  }

  public final void addCommand(Command2 command) {
    Component c;
    Container container;
    synchronized (children) {
      for (int i = 0; i < children.size(); i++) {
        c = (Component) children.elementAt(i);
        // The command attaches to the first child whose id matches and opens its menu. Containers
        // met earlier in the list are also given the command.
        if (c.id == command.targetId) {
          command.target = c;
          MainCanvas.emptyScene.showMenu(command);
          break;
        } else if (c instanceof Container) {
          container = (Container) c;
          container.addCommand(command);
        }
      }
    }
  }

  public final boolean updateTimers(long time) {
    boolean refresh = false;
    for (int i=0; i<children.size(); i++)
      refresh |= ((Component)children.elementAt(i)).updateTimers(time);
    return refresh;
  }
  
  public final void invalidate() {
    parent.invalidate();
  }
  
  private void updateSelectable() {
    selectable = false;
    for (int i=0; i<children.size(); i++)
      if (((Component)children.elementAt(i)).isSelectable()) {
        selectable = true;
        break;
      }
  }

  public final boolean isSelectable() {
    // A titled block is always selectable, because it can be toggled even when empty.
    if (title != null) return true;
    return selectable && children.size() > 0;
  }
  public final void save(DataOutputStream dos) throws IOException {
    for (int i=0; i<children.size(); i++)
      ((Component)children.elementAt(i)).save(dos);
  }
  
  public final Component getSelected() {
    try {
      Component c;
      // Descends through nested containers to the innermost selected component; an index outside
      // the list gives null.
      c = (Component)children.elementAt(selectedIndex);
      if (c instanceof Container)
        return ((Container)c).getSelected();
      else return c;
    } catch (Exception e) {
      return null;
    }
  }
  
  // возвращает страницу-владельца
  public final Page getPage() {
    return parent.getPage();
  }
  
  public final void setSelected(int selectedIndex) {
    this.selectedIndex = selectedIndex;
  }
  public final int getTopY() { return this.y; }
  public final boolean isAtTop() {
    // Titled blocks report false from all four edge checks, so focus treats them as one unit.
    // Other blocks ask Page to move within the children.
    if (title != null)
      return false;
    return Page.findPrevious(this, children, selectedIndex);
  }

  public final boolean isAtBottom() {
    if (title != null)
      return false;
    return Page.findNext(this, children, selectedIndex);
  }

  public final boolean atLeftBound() {
    if (title != null)
      return false;
    return Page.moveLeft(this, children, selectedIndex);
  }

  public final boolean atRightBound() {
    if (title != null)
      return false;
    return Page.moveRight(this, children, selectedIndex);
  }
  
/**
 * The height grows by extra; the first argument is not used here. Example: growth 10 over 3
 * expandable children gives 3, 3 and 4, with the remainder going to the last one. Children below
 * each one shift by the even share.
 */
public final void adjustHeight(int unused, int extra) {

    int offset = height;
    height += extra;
    // offset equals extra; it is used only when positive and when expandable children exist.
    offset = height-offset;

    if ((offset > 0) && (layoutChildren != null && layoutChildren.size() > 0)) {
      int granularity = offset / layoutChildren.size();
      int lastBit = offset % layoutChildren.size();
      for (int i=0; i<layoutChildren.size(); i++) {
        Component c = (Component)layoutChildren.elementAt(i);
        // Example from above: 10 px over 3 children gives 3 and 3 to the first two, and 3 plus the
        // remainder 1 to the last.
        c.adjustHeight(0, granularity + (
                       (i < layoutChildren.size()-1) ? 0 : lastBit
                       ));

        // теперь сдвигаем все нижние блоки
        int startIndex = children.indexOf(c);
        Component c2;
        for (int j=startIndex+1, lim=children.size()-1; j<=lim; j++) {
          c2 = (Component)children.elementAt(j);
          c2.shiftY(granularity);
        }
      }
    }
    // Cleared so a second call grows only this block's height, not its children.
    layoutChildren = null;
  }
}
