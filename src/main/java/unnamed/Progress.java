package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/**
 * Экран загрузки: при старте (шаги загрузки 1..57) и после входа, пока сервер не прислал
 * первую страницу (процент приема).
 */
public final class Progress extends BaseScreen {
   // последний шаг загрузки (MainCanvas.loadImages)
   private static final int LAST_STEP = 57;
   // процент на полосе
   private static volatile int percent = 0;

   private String userName;
   private Image splash;

   public Progress(String userName) {
      this.userName = userName;
      percent = 0;
      if (Belrivex.ui != null) {
         splash = Belrivex.ui.loadImage("splash.png");
      }
   }

   /**
    * Шаг загрузки приложения.
    */
   public static void setStep(int step) {
      percent = step * 100 / LAST_STEP;
      needsRedraw = true;
      if (MainCanvas.instance != null) {
         MainCanvas.instance.repaint();
      }
   }

   /**
    * Процент приема; 0 - страница показана, экран загрузки уходит.
    * 0 comes only after the page is added, so it closes the screen.
    * addPage has made the browser current (changeScene) with the screen still on the scene stack,
    * so it leaves the stack and the browser stays current.
    */
   public static void update(int value) {
      if (value == 0 && pendingCount() > 0) {
         BaseScreen current = MainCanvas.currentScene();
         MainCanvas.popScene();
         if (!(current instanceof Progress)) {
            MainCanvas.setScene(current);
         }
      } else {
         percent = value;
      }
      needsRedraw = true;
   }

   /**
    * Сколько экранов загрузки ждут страницу (0 или 1: лежит ли он наверху стека сцен).
    */
   public static int pendingCount() {
      return MainCanvas.topScene() instanceof Progress ? 1 : 0;
   }

   public void paint(Graphics g) {
      int w = screenWidth, h = screenHeight;
      g.setColor(Palette.getColor(50));
      g.fillRect(0, 0, w, h);

      Font font = MainCanvas.currentFont();
      int fh = font.getHeight();
      int y = h / 4;
      if (splash != null) {
         g.drawImage(splash, w / 2, y, Graphics.HCENTER | Graphics.VCENTER);
         y += splash.getHeight() / 2 + fh;
      }

      // заголовок: имя пользователя после входа
      g.setFont(font);
      g.setColor(Palette.getColor(40));
      String title = userName != null ? userName : Strings.get(Strings.BOOT_TITLE);
      g.drawString(title, w / 2, y, Graphics.HCENTER | Graphics.TOP);
      y += fh * 2;

      g.drawString(Strings.get(Strings.BOOT_STATUS) + " " + percent + "%", w / 2, y, Graphics.HCENTER | Graphics.TOP);
      y += fh + 4;

      // полоса
      int barW = w - 20;
      g.setColor(Palette.getColor(54));
      g.drawRect(10, y, barW, fh / 2 + 2);
      g.setColor(Palette.getColor(7));
      g.fillRect(12, y + 2, (barW - 3) * percent / 100, fh / 2 - 1);

      g.setColor(Palette.getColor(40));
      g.drawString(Strings.get(Strings.BOOT_HINT), w / 2, h - fh - 4, Graphics.HCENTER | Graphics.TOP);
   }

   public int getContentHeight() {
      return screenHeight;
   }

   protected Command2 buildCommand() {
      return null;
   }

   protected void setScrollPosition(int pageY) {
   }
}
