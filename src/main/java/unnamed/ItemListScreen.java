/*
 * Scrollable form that stacks optional header labels and input buttons, built by addItem and drawn
 * in the area below the header. Up and down keys move the selection over selectable rows only, and
 * keys 0 and 5 activate the selected row. The left softkey hands the InfoList to the parent
 * PimMenu's saveContact and returns to it; the right softkey returns without saving. Rows get
 * fixed y positions as they are added, and scrollOffset3 shifts them so the selection stays in
 * view. Many BaseScreen hooks here do nothing or return null.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

public final class ItemListScreen extends BaseScreen {
   private PimMenu pimMenu = null;
   private Vector items = null;
   private int bgColor;
   private int scrollOffset3;
   private int selectedIndex;
   /**
    * Running y of the next row: each added row advances it by its height plus a 3-pixel gap.
    */
   private int itemsHeight;
   private String title;
   private String subtitle;
   private InfoList info;

   public ItemListScreen(PimMenu parent, InfoList info, String title, String subtitle) {
      this.bgColor = Palette.getColor(50);
      this.scrollOffset3 = 0;
      this.selectedIndex = 0;
      this.itemsHeight = 0;
      this.info = null;
      this.pimMenu = parent;
      this.items = new Vector();
      this.title = title;
      this.subtitle = subtitle;
      this.info = info;
   }

   /**
    * Appends an optional header label, then a button below it, and returns the button to the
    * caller. On an empty screen, a header 12 pixels high sits at y 0 and its button at y 15.
    */
   public final ButtonComponent addItem(String header, String text, String hint, short maxLength, int constraints) {
      if (header != null) {
         ImageComponent hdr = new ImageComponent((byte)1, header, (byte)0, null, 0);
         hdr.align = 2;
         hdr.y = this.itemsHeight;
         // The header is laid out across the screen width before its height is added to the
         // running total.
         hdr.layout(hdr.x, hdr.y, null, screenWidth);
         this.itemsHeight += hdr.getHeight() + 3;
         this.items.addElement(hdr);
      }

      ButtonComponent button = new ButtonComponent(text, hint, 16711680, maxLength, constraints);
      button.align = 2;
      button.y = this.itemsHeight;
      this.itemsHeight += button.getHeight() + 3;
      this.items.addElement(button);
      // The first field is selected, below its header when it has one.
      if(this.items.size() <= (header != null ? 2 : 1)) {
         this.selectedIndex = this.items.size() - 1;
      }

      return button;
   }

   /**
    * Steps from start in the given direction to the next selectable row; if none is found before
    * either end, start is kept. Index 0 is never tested, so moving up stops at index 1 at the
    * lowest.
    */
   private int findSelectable(int start, int direction) {
      int next = start + direction;

      while(next > 0 && next < this.items.size()) {
         Component item = (Component)this.items.elementAt(next);
         if(item.isSelectable()) {
            return next;
         }

         next += direction;
      }

      return start;
   }

   public final void onLeftSoftkey() {
      this.pimMenu.saveContact(this.info);
      MainCanvas.setScene(this.pimMenu);
   }

   protected final void onKey5() {
      this.onKey0();
   }

   protected final void onKey0() {
      // Expects at least one row; with none added, elementAt throws.
      Component item = (Component)this.items.elementAt(this.selectedIndex);
      item.activate();
   }

   protected final void onUp() {
      this.selectedIndex = this.findSelectable(this.selectedIndex, -1);
      // Keeps the row above the selection in view as well, for example its header. If that row's
      // top is above the view, the offset grows by the overshoot: y 40 with offset -60 gives -20,
      // so the offset becomes -40.
      int index = this.selectedIndex > 0?this.selectedIndex - 1:0;
      index = Math.min(index, this.selectedIndex);
      Component item = (Component)this.items.elementAt(index);
      int visiblePos = item.y + this.scrollOffset3;
      if(visiblePos < 0) {
         this.scrollOffset3 -= visiblePos;
      }

   }

   protected final void onDown() {
      this.selectedIndex = this.findSelectable(this.selectedIndex, 1);
      Component item = (Component)this.items.elementAt(this.selectedIndex);
      // overflow is how far the selected row's bottom lies past the view height. For a view of 200
      // and a row at y 190 that is 20 high, offset 0 gives -10, so the content moves up by 10.
      int overflow = this.computeViewHeight() - (item.y + this.scrollOffset3 + item.getHeight());
      if(overflow < 0) {
         this.scrollOffset3 += overflow;
      }

   }

   protected final void onLeft() {
   }

   protected final void onRight() {
   }

   public final void onRightSoftkey() {
      MainCanvas.setScene(this.pimMenu);
   }

   public final String getLeftLabel() {
      return this.title;
   }

   public final String getRightLabel() {
      return this.subtitle;
   }

   public final void paint(Graphics g) {
      g.setColor(this.bgColor);
      g.fillRect(0, 0, screenWidth, screenHeight);
      setFullScreen(isFullScreen());
      // Saves the clip, limits drawing to the area under the header, and moves the origin by the
      // header height plus the scroll offset so each row draws at its own y. Both are undone
      // before the scrollbar and menu are drawn over the whole screen.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int offsetY = this.scrollOffset3 + headerHeight;
      g.setClip(0, headerHeight, screenWidth, viewHeight);
      g.translate(0, offsetY);
      if(this.items.size() > 0) {
         // Holds the Vector's lock for the whole pass, so code that locks it elsewhere cannot
         // change it mid-paint.
         synchronized(this.items) {
            for(int i = 0; i < this.items.size(); ++i) {
               Component item = (Component)this.items.elementAt(i);
               if(i == this.selectedIndex) {
                  item.paintFocused(g);
               } else {
                  item.paint(g);
               }
            }
         }
      }

      g.translate(0, -offsetY);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      this.paintScrollbar(g);
      this.paintMenu(g);
   }

   public final int getScrollRange() {
      return viewHeight;
   }

   public final int getContentHeight() {
      return 10;
   }

   public final void setSelected(int h) {
   }

   protected final Command2 buildCommand() {
      return null;
   }

   public final void addCommand(Command2 cmd) {
   }

   public final int getWidth() {
      return screenWidth;
   }

   public final void setScrollPosition(int y) {
   }

   public final int getMaxWidth() {
      return screenWidth;
   }

   public final Component getSelected() {
      return null;
   }

   public final int getHeightLimit() {
      return this.computeViewHeight();
   }

   public final void adjustPositions(Component ent) {
   }

   public final Page getPage() {
      return null;
   }

   public final void save(DataOutputStream out) {
   }

   public final void invalidate() {
   }

   public final Component findComponentById(int idx) {
      return null;
   }
}
