/*
 * Displays one image from a URL, centred horizontally. The loader reads an id, a visibility flag,
 * a title and the URL from a tagged stream, and requests the image as soon as the URL arrives. The
 * image arrives through onImageLoaded, which ignores answers to other requests and can store the
 * bytes in the cache. Painting is hidden by the collapsed flag, which load and onImageLoaded set
 * and only layout clears. So a new image shows only after the next layout, which also sets its
 * size. The component can be selected only once it has an image.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.MainCanvas;

public final class ImageComponent2 extends Component {
  /**
   * Картинка, которая сейчас отображается.
   */
  private Image image;
  /**
   * While true, neither paint nor paintFocused draws anything.
   */
  private boolean collapsed = false;
  public ImageComponent2(Container parent) {
    this.parent = parent;
  }

  public final void load(DataInputStream dis) {
    try {
      byte tag;
      while ((tag = dis.readByte()) != 0) {
        switch (tag) {
          case 0x1c:
            visible = dis.readByte() > 0;
            break;
          case 0x3f: {
            id = dis.readInt();
            break;
          }
          case 0x41: {
            imageUrl = dis.readUTF();
            // The request is made when the URL is read, so the image can arrive while loading goes
            // on.
            image = requestImage(0, 0);
            break;
          }
          case 0x52: {
            title = readString(dis);
            break;
          }
          default :
            skipField(tag, dis);
        }
      }
      // Only a load that finished without an error marks the component collapsed.
      collapsed = true;
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

  public final void paint(Graphics g) {
    if (image != null && !collapsed) {
      // Drawn 2 px down, inside the 4 px of extra height reserved by layout.
      g.drawImage(image, x, y + 2, 0);
    }
  }

  public final void paintFocused(Graphics g) {
    if (collapsed)
      return;
    g.setColor(Palette.getColor(52));
    // The focus background extends 2 px beyond the image on each side.
    g.fillRect(x - 2, y, width + 4, height);
    if (image != null)
      g.drawImage(image, x, y + 2, 0);
  }

  public final int getWidth() {
    return width;
  }

  public final int getHeight() {
    return height;
  }

  public final int getTop() {
    return y;
  }

  public final boolean isSelectable() {
    if (image != null)
      return true;
    return false;
  }

  public final void onImageLoaded(int requestId, Image i, byte[] data) {
    // Results from any other request are ignored, so a stale image never replaces the current one.
    if (!matchesHash(requestId)) return;
    image = i;
    // The new image stays hidden until the next layout gives it its size and clears the flag.
    collapsed = true;
    if (cacheable) {
      // The raw bytes are stored under the URL's hash code, so the same URL can be served from the
      // cache later.
      ImageCache.storeData(imageUrl.hashCode(), data);
    }
  }

  /**
   * Without an image the height is 0. With one, the image is centred in the screen width minus the
   * scrollbar. Example: screen 240, bar 6, image 100 gives x 67. The extra 4 px of height allow
   * for drawing at y+2.
   */
  public final void layout(int startX, int startY, Vector rowItems, int rightX) {
      width = rightX - startX;
      x = startX;
      height = 0;
      if (image != null) {
        x = (BaseScreen.screenWidth - image.getWidth() - 
                MainCanvas.separatorImage.getWidth()) >> 1;
        width = image.getWidth();
        height = image.getHeight()+4;
      }
    y = startY;
    // Placing the component makes it visible again after load or a newly arrived image has hidden
    // it.
    collapsed = false;
  }
}
