package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.MainCanvas;

/**
 * Non-selectable filled bar. A fillColor of -1 draws the image when one is set, 0 or more fills
 * with that color, and any other value draws nothing.
 */
public final class RectItem extends Component {
   private int fillColor;
   private boolean flagged;

   public RectItem(int w, int h, int color) {
      this.width = w;
      this.height = h;
      this.fillColor = color;
      // Centres the bar in the screen width minus the cursor width. With screen 176, cursor 16 and
      // w 20: 160 / 2 - 10 + 1 = 71.
      this.x = (BaseScreen.screenWidth - MainCanvas.separatorImage.getWidth()) / 2 - w / 2 + 1;
   }

   public RectItem(Container parent) {
      this.parent = parent;
      this.width = BaseScreen.screenWidth;
      this.height = 3;
      // A fillColor of -2 makes paint draw nothing, so this is an invisible 3-pixel spacer.
      this.fillColor = -2;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   public final boolean isSelectable() {
      return false;
   }

   public final void paintFocused(Graphics g) {
   }

   public final void load(DataInputStream stream) {
      try {
         int wPercent = 0;
         int hPercent = 0;
         int containerWidth = this.parent != null ? this.parent.getMaxWidth() : BaseScreen.screenWidth - 4;

         byte tag;
         // Tags are read until a zero byte. Unknown tags go to skipField.
         while((tag = stream.readByte()) != 0) {
            switch(tag) {
            case 22:
               byte flags = stream.readByte();
               this.flagged = (flags & 8) > 0;
               break;
            case 49:
               this.width = stream.readInt();
               break;
            case 50:
               this.height = stream.readInt();
               break;
            case 51:
               wPercent = stream.readInt();
               break;
            case 52:
               hPercent = stream.readInt();
               break;
            case 53:
               this.fillColor = stream.readInt();
               break;
            case 63:
               this.id = stream.readInt();
               break;
            default:
               skipField(tag, stream);
            }

            // Percent sizes, of the container width and of the screen height, are recomputed after
            // every tag, so they override any absolute size read earlier.
            if (wPercent > 0) {
               this.width = containerWidth * wPercent / 100;
            }

            if (hPercent > 0) {
               this.height = BaseScreen.screenHeight * hPercent / 100;
            }
         }

         // Centre within the container, using the final width.
         this.x = containerWidth / 2 - this.width / 2 + 1;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void paint(Graphics g) {
      if (this.fillColor == -1) {
         if (this.image != null)
            g.drawImage(this.image, this.x, this.y, 0);
      } else if (this.fillColor >= 0) {
         g.setColor(this.fillColor);
         g.fillRect(this.x, this.y, this.width, this.height);
      }

   }

   // x stays as centred by the constructor or load; Page.prepare keeps it too.
   public final void layout(int posX, int posY, Vector vec, int rightX) {
      this.y = posY;
   }

   /**
    * The width argument is ignored; only the height grows.
    */
   public final void adjustHeight(int width, int extra) {
      this.height += extra;
   }
}
