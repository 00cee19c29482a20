package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * Окно-сообщение из MainCanvas.menuStack: заголовок, текст и, у сообщений сервера (пакет 4),
 * действие url, которое запускает любая клавиша, кроме цифры requiredKey.
 */
public class Screen {
   // действие (байты команды для NetworkReader.onPacket) или null
   public byte[] url = null;
   // -1 - закрывается любой клавишей, 0-9 - этой цифрой
   public int requiredKey = -1;

   private String title;
   private String text;
   // 0 - сообщение, 1 - ошибка/предупреждение (заголовок другим цветом)
   private byte type;
   private String leftLabel = null;
   private String rightLabel = null;

   public Screen(String title, String text, byte type) {
      this.title = title;
      this.text = text;
      this.type = type;
   }

   /**
    * Сообщение сервера (пакет 4); его объект никто не хранит, поэтому оно само встает в menuStack.
    * leftLabel and rightLabel are the soft-key labels, digit 0 closes without the action.
    */
   public Screen(String title, String text, byte type, byte[] action, String leftLabel, String rightLabel) {
      this(title, text, type);
      this.url = action;
      this.leftLabel = leftLabel;
      this.rightLabel = rightLabel;
      if (action != null) {
         requiredKey = 0;
      }
      push();
   }

   // встает в MainCanvas.menuStack сам: для сообщений, чей объект никто не хранит
   protected final void push() {
      synchronized (MainCanvas.menuStack) {
         MainCanvas.menuStack.addElement(this);
      }
      BaseScreen.needsRedraw = true;
   }

   // разбивает текст на строки по ширине
   private static Vector wrap(String s, Font f, int width) {
      Vector lines = new Vector();
      if (s == null) {
         return lines;
      }
      int start = 0;
      while (start <= s.length()) {
         int nl = s.indexOf('\n', start);
         String para = nl < 0 ? s.substring(start) : s.substring(start, nl);
         // абзац режется по пробелам, слишком длинное слово - посимвольно
         while (f.stringWidth(para) > width) {
            int cut = para.length() - 1;
            while (cut > 0 && f.substringWidth(para, 0, cut) > width) {
               cut--;
            }
            int space = para.lastIndexOf(' ', cut);
            if (space > 0) {
               cut = space;
            }
            if (cut <= 0) {
               cut = 1;
            }
            lines.addElement(para.substring(0, cut));
            para = para.substring(cut).trim();
         }
         lines.addElement(para);
         if (nl < 0) {
            break;
         }
         start = nl + 1;
      }
      return lines;
   }

   public void paint(Graphics g) {
      Font bold = MainCanvas.getFont(true);
      Font font = MainCanvas.getFont(false);
      int fh = font.getHeight();
      int boxW = BaseScreen.screenWidth - 20;
      Vector lines = wrap(text, font, boxW - 8);
      // строк не больше, чем влезает в экран
      int maxLines = (BaseScreen.screenHeight - 20) / fh - 3;
      int count = lines.size() < maxLines ? lines.size() : (maxLines > 0 ? maxLines : 0);
      boolean labels = leftLabel != null || rightLabel != null;
      int boxH = bold.getHeight() + 8 + count * fh + (labels ? fh + 6 : 0);
      int x = 10, y = (BaseScreen.screenHeight - boxH) / 2;

      g.setColor(Palette.getColor(50));
      g.fillRect(x, y, boxW, boxH);
      g.setColor(Palette.getColor(5));
      g.drawRect(x, y, boxW - 1, boxH - 1);

      // заголовок
      g.setColor(type == 1 ? Palette.getColor(18) : Palette.getColor(5));
      g.fillRect(x + 1, y + 1, boxW - 2, bold.getHeight() + 2);
      g.setFont(bold);
      g.setColor(Palette.getColor(51));
      if (title != null) {
         g.drawString(title, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
      }

      g.setFont(font);
      g.setColor(Palette.getColor(40));
      int ty = y + bold.getHeight() + 6;
      for (int i = 0; i < count; i++) {
         g.drawString((String) lines.elementAt(i), x + 4, ty, Graphics.TOP | Graphics.LEFT);
         ty += fh;
      }

      if (labels) {
         ty += 2;
         g.setColor(Palette.getColor(54));
         g.drawLine(x + 1, ty, x + boxW - 2, ty);
         g.setColor(Palette.getColor(40));
         if (leftLabel != null) {
            g.drawString(leftLabel, x + 4, ty + 2, Graphics.TOP | Graphics.LEFT);
         }
         if (rightLabel != null) {
            g.drawString(rightLabel, x + boxW - 4, ty + 2, Graphics.TOP | Graphics.RIGHT);
         }
      }
   }

   /**
    * Касание: правая половина при правой подписи закрывает окно, иначе как клик клавишей.
    */
   public void handlePointer(int x, int y) {
      MainCanvas.instance.dismissMessage(url == null || (rightLabel != null && x >= BaseScreen.screenWidth / 2));
   }
}
