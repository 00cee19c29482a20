package ru.belrivex.mobile;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseScreen;
import unnamed.CameraCanvas;
import unnamed.Config;
import unnamed.ImageCache;
import unnamed.Installer;
import unnamed.Navigator;
import unnamed.NetworkReader;
import unnamed.PacketSender;
import unnamed.Progress;
import unnamed.ScrollScreen;
import unnamed.SoundRecorder;

/**
 * Мидлет: создает и запускает части клиента (холст, сеть, кэш картинок, хранилище файлов,
 * диктофон) и показывает первый экран.
 */
public final class Belrivex extends MIDlet {

   // работающий мидлет
   public static Belrivex instance = null;
   public static Display display = null;

   // хранилище файлов из пакета 401 (скин)
   public static Installer ui = null;
   // единственный кэш картинок
   public static ImageCache imageCache = null;
   // диктофон и проигрыватель звуков сервера
   public static SoundRecorder sounds = null;

   // панель, которую тикает цикл кадров
   public static ScrollScreen timer = null;

   // сессия установлена (первый успешный ответ 77)
   public static boolean sessionStarted = false;
   // вход гостем (команда 95)
   public static boolean guestLogin = false;
   // время последнего пакета 401, "Options" 6
   public static long bundleTime = 0L;
   // сборка и партнерский номер, уходят в пакете 77
   public static String build = "";
   public static int refId = 0;

   // запущен ли уже (startApp зовется и после паузы)
   private static boolean started = false;
   private static boolean destroyed = false;

   public Belrivex() {
      instance = this;
   }

   protected void startApp() {
      if (started) {
         // возврат из паузы
         display.setCurrent(MainCanvas.instance);
         return;
      }
      started = true;

      display = Display.getDisplay(this);

      // адрес сервера берется из свойства SERVER, как UIN и PWD в loadOptions
      String server = getAppProperty("SERVER");
      if (server != null) {
         Config.serverAddress = server;
      }
      // сборка - версия из дескриптора
      String version = getAppProperty("MIDlet-Version");
      if (version != null) {
         build = version;
      }
      // флаг камеры, пакет 78 сообщает его серверу
      Config.cameraAvailable = CameraCanvas.initCapture();

      // время последнего пакета 401 (0 - еще не было), его пишет NetworkReader
      bundleTime = Navigator.getLong("Options", 6);

      ui = new Installer();

      // настройки до шрифтов: loadFonts берет размер шрифта из них
      MainCanvas.loadOptions();
      MainCanvas.loadFonts();
      // конструктор холста запускает его поток
      new MainCanvas();
      display.setCurrent(MainCanvas.instance);
      BaseScreen.screenWidth = MainCanvas.instance.getWidth();
      BaseScreen.screenHeight = MainCanvas.instance.getHeight();

      // экран загрузки; loadImages numbers its steps 31..57, so the steps before it come here
      MainCanvas.changeScene(0);
      Progress.setStep(10);
      imageCache = ImageCache.getInstance();
      Progress.setStep(20);
      sounds = new SoundRecorder();
      Progress.setStep(30);
      MainCanvas.loadImages();
      MainCanvas.loadSounds();

      // потоки приема и отправки
      new NetworkReader();
      new PacketSender();

      // первый экран: стартовая страница (локальная команда 97)
      MainCanvas.resetScene();
      NetworkReader.onPacket(new byte[] {1, 0, 97});
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      stopAll();
   }

   /**
    * Команда 54: свернуть приложение. startApp вернет холст на экран.
    */
   public static void suspendAll() {
      instance.notifyPaused();
   }

   /**
    * Останавливает все потоки и завершает мидлет.
    */
   public void shutdown() {
      stopAll();
      notifyDestroyed();
   }

   /**
    * Выход после platformRequest (1001).
    */
   public void quit() {
      shutdown();
   }

   private static void stopAll() {
      if (destroyed) {
         return;
      }
      destroyed = true;
      MainCanvas.stopRunning();
      NetworkReader.running = false;
      PacketSender.running = false;
      if (PacketSender.instance != null) {
         PacketSender.instance.stop();
      }
      if (imageCache != null) {
         imageCache.stop();
      }
   }
}
