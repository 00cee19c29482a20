package unnamed;

import ru.belrivex.mobile.MainCanvas;

/**
 * Всплывающее сообщение (сервер/команда 2, пополнение 11 и перевод 13). Его объект никто не
 * хранит, поэтому оно само встает в MainCanvas.menuStack.
 */
public final class Popup extends Screen {

   /**
    * Сообщение с заголовком; sound - сыграть звук уведомления.
    */
   public Popup(String title, String text, boolean sound) {
      super(title, text, (byte) 0);
      push();
      if (sound) {
         MainCanvas.playSound(2);
      }
   }

   /**
    * Запрос пополнения: номер, сумма и текст сообщения.
    */
   public Popup(String number, String amount, String message) {
      super(number, message + "\n" + amount, (byte) 0);
      push();
   }

   /**
    * Перевод: номер и текст, который ввел пользователь.
    */
   public Popup(String number, String message) {
      super(number, message, (byte) 0);
      push();
   }
}
