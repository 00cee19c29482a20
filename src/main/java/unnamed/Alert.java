package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * Экран-сигнал о пришедшем уведомлении (команда 94): вибрация и звук, затем две секунды
 * мигающая рамка поверх браузера; уходит сам или по клавише.
 * kind 1 is the notification, the only kind sent.
 */
public final class Alert extends BaseScreen {
   // сколько еще показывать, мс
   private long remaining = 2000;
   private byte kind;

   public Alert(byte kind) {
      this.kind = kind;
      MainCanvas.vibrate();
      MainCanvas.playSound(2);
   }

   public boolean updateTimer(long dt) {
      remaining -= dt;
      if (remaining <= 0) {
         // сцена уходит сама, как по клавише
         close();
      }
      return true;
   }

   private void close() {
      if (MainCanvas.currentScene() == this) {
         MainCanvas.popScene();
      }
   }

   public boolean handleInput(InputEvent e) {
      if (e.type == 3) {
         close();
         return true;
      }
      return false;
   }

   public void paint(Graphics g) {
      MainCanvas.emptyScene.paint(g);
      // рамка мигает раз в 250 мс
      if ((remaining / 250) % 2 == 0) {
         g.setColor(Palette.getColor(kind == 1 ? 7 : 18));
         for (int i = 0; i < 3; i++) {
            g.drawRect(i, i, screenWidth - 1 - 2 * i, screenHeight - 1 - 2 * i);
         }
      }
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
