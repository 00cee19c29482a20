/*
 * Runs the application's full-screen canvas and its frame loop. The event callbacks turn key and
 * touch input into InputEvent objects in inputQueue, and the run thread takes them off the queue
 * and routes each one by priority: game screen, then top panel, then top menu, then top banner,
 * then the current scene. The run thread then advances the timers and repaints about every 40 ms.
 * paint draws the current scene and then the top entries of menuStack, messageStack and
 * panelStack, and it does this only while BaseScreen.needsRedraw is set. The static helpers
 * measure and draw text that contains smiley markers, draw gradients and the top and bottom bars,
 * and load fonts, images, options and sounds. loadFonts must run before any text helper or
 * loadImages, because those read the fonts array.
 */
package ru.belrivex.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import unnamed.Banner;
import unnamed.BookmarkComponent;
import unnamed.Progress;
import unnamed.BrowserScreen;
import unnamed.InputEvent;
import unnamed.BaseScreen;
import unnamed.Screen;
import unnamed.PacketSender;
import unnamed.ToolbarPanel;
import unnamed.IndexSource;
import unnamed.LinkScreen;
import unnamed.Palette;
import unnamed.Navigator;
import unnamed.Installer;
import unnamed.Startup;
import unnamed.CellInfo;
import unnamed.ProtocolService;
import unnamed.Strings;
import unnamed.Config;
import unnamed.ScrollScreen;
import unnamed.NetworkReader;
import unnamed.HomeScreen;
import unnamed.Log;
import unnamed.LoadMonitor;
import unnamed.GraphicsHelper;
import unnamed.Smiles;

// Типы InputEvent: 1 - нажатие, 2 - отпускание, 3 - клик, 4 - двойной клик,
// 5 - долгое нажатие, 6 - повтор, 7 - касание, 8 - перетаскивание, 9 - отпускание касания.
public final class MainCanvas extends Canvas implements Runnable, PlayerListener {

   /**
    * Stays null until the first setScene call; while it is null, paint draws nothing and
    * currentScene() returns emptyScene instead.
    */
   private static BaseScreen currentScene;
   /**
    * Assigned by the constructor before the run thread starts; safeGameAction, playSound and
    * loadImages call through it.
    */
   public static MainCanvas instance = null;

   /**
    * Set on every key or pointer press, and by handled arrow repeats; keyReleased measures the
    * time since this to detect a long press.
    */
   public static long lastInputTime = System.currentTimeMillis();
   // последняя нажатая клавиша, нужна чтобы определить клик
   private static int lastKeyCode = 0;
   /**
    * Time and code of the last release that was classified as a click. A second release of the
    * same key within 400 ms becomes a double click.
    */
   private static long lastReleaseTime = System.currentTimeMillis();
   private static int lastReleasedKey = 0;

   /**
    * Reused once a second to turn the current millisecond time into hours and minutes for
    * timeText.
    */
   public final Calendar calendar = Calendar.getInstance();

   // стек меню
   public static final Vector
   menuStack = new Vector();
   // стек сообщений
   private static Vector
   messageStack = new Vector(),
   panelStack = new Vector(),
   sceneStack = new Vector();

   /**
    * Filled by the event callbacks on the UI thread and emptied by the run thread. The
    * double-click replacement and the draining loop both lock this Vector so they do not
    * interleave.
    */
   private static Vector inputQueue = new Vector();

   private boolean initialized = false;

   // показывается ли gameScreen поверх всего
   public static boolean gameRunning = false;
   // работает ли основной цикл
   private static boolean running = true;
   // надо ли закрыть
   public static boolean exitRequested = false;

   /**
    * Clock text such as "09:05", rebuilt once a second; the status bar shows it when nothing is
    * loading.
    */
   private static String timeText = "";
   /**
    * scrollPosition is the title scroll counter handed to drawScrollingText. statusBarX and
    * statusBarStep hold the position and signed step of the indeterminate progress bar.
    */
   private static int scrollPosition = 0, statusBarX = 0, statusBarStep = 2;

   /**
    * Hash of the scene painted last; a different value resets the title scroll.
    */
   private int lastSceneId = 0;

   // время последнего секундного обновления
   private long lastClockUpdate = 0;

   // секундные таймеры
   private int delayTimer = 0, repeatTimer = 0;
   private volatile int visibleState = 0, soundState = 0, pendingState = 0;
   // активное меню
   private Screen activeMenu = null;

   /**
    * счетчик от 0 до 3, меняется раз в секунду, пока BaseScreen.menuOpen
    */
   private static int frameCounter = 0;
   /**
    * ширина хотбара
    */
   public static int hotbarWidth = 0;

   // индекс текущего шрифта в fonts
   private static short fontSize = 0;
   /**
    * Nine fonts in three size groups (small 0-2, medium 3-5, large 6-8), each group plain, bold
    * and underlined. fontSize should be a plain index (0, 3 or 6) so that fontSize + 1 is the bold
    * font of the same size.
    */
   private static Font[] fonts;

   // источники индексов для notifyWidget
   public static Vector indexSources = new Vector();

   /**
    * Created in the constructor. While gameRunning is set it takes all input and is painted on top
    * of the status bar.
    */
   public static BookmarkComponent gameScreen;

   /**
    * spaceWidth is the width of ' ' in the font selected when loadFonts ran; optionIndex is read
    * from field 7 of the "Options" record.
    */
   public static int spaceWidth = 0, optionIndex = 0;

   public static Image
   separatorImage,
   scrollUpImage,
   scrollDownImage,
   topBarImage = null,
   bottomBarImage = null,
   cornerRightUp,
   cornerRightDown,
   cornerLeftUp,
   cornerLeftDown,
   urlImage,
   logoOff,
   arrowLeftImage,
   arrowRightImage,
   comboImage1,
   comboImage2,
   toolbarImage,
   txtButton,
   txtButtonSmall,
   guestOn,
   guestOn2,
   arrUp,
   arrDown,
   tabAngle,
   rightTabArrow,
   leftTabArrow,
   selectorImage;

   /**
    * Both stay null until loadImages runs. tileImage and fillArea draw nothing while the
    * background is null, and drawTopBar skips the logo while logoOn is null.
    */
   private static Image
   backgroundImage = null,
   logoOn = null;

   // хранилище записей
   private static RecordStore recordStore = null;
   // данные звуков
   private static byte[][] sounds;
   // расширение используемых звуков. "" - если звуков нет.
   private static String soundExt = "";
   // текущий проигрываемый звук
   private static Player player = null;
   // загружены ли звуки
   private static boolean soundLoaded = false;

   // сцена по умолчанию
   public static final BrowserScreen emptyScene = new BrowserScreen();

   // список слушателей
   private static Vector listeners;
   // таймер неактивности
   public static long idleTimer = 0l;

   /**
    * Названия дополнительных настроек и их номера
    */
    private static String[] settingNames = new String[]{
        "M:YAPP-UIN",
        "M:YAPP-PWD",
        "S:FONT-SIZE",
        "S:SOFT-LEFT",
        "S:SOFT-RIGHT",
        "S:LIGHT-CONTROL",
        "B:WEBPAGE",
        "S:SCHEME",
        "B:BOOK",
        "S:SOUND",
        "S:VIBRO",
        "M:MESSENGER1-UIN",
        "M:MESSENGER1-PWD",
        "M:MESSENGER2-UIN",
        "M:MESSENGER2-PWD",
        "B:POSITION",
        "S:MESSENGER-HIDEOFFLINE",
        "S:MESSENGER0-NOGROUPS",
        "S:MESSENGER1-NOGROUPS",
        "S:MESSENGER2-NOGROUPS",
        "S:PIM",
        "S:CAP-FORMAT",
        "S:MESSENGER-SHOWUINS",
        "B:SCR-SPEED"
    };
   
   /**
    * Paired by position with settingNames: the name at position i has the id at position i, so the
    * 24 names get ids 1 to 24.
    */
   private static byte[] settingIds = new byte[]{
      1 ,2 ,3 ,4 ,5 ,6 ,7 ,8 ,9 ,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24
   };

   static {
      // The results are discarded; the calls only run Strings.get for the three boot strings once,
      // when the class loads.
      Strings.get(Strings.BOOT_TITLE);
      Strings.get(Strings.BOOT_STATUS);
      Strings.get(Strings.BOOT_HINT);
   }

   // конструктор
   public MainCanvas() {
      // Set before the thread starts, so the run loop and the static helpers never see a null
      // instance once construction is under way.
      instance = this;
      setFullScreenMode(true);
      GraphicsHelper.pause(10l);
      // создаем gameScreen
      gameScreen = new BookmarkComponent(null);
      // создаем список для слушателей
      listeners = new Vector();
      // запускаем поток
      (new Thread(this)).start();

      // Soft key codes are detected only when at least one of them is still 0, meaning not set.
      if (Config.leftSoftKey == 0 || Config.rightSoftKey == 0) {
         GraphicsHelper.detectSoftKeys();
      }
   }

   // функции, управляющие слушателями
   public static void addListener(BaseScreen scene) {
      // Without this check, a scene registered twice would get updateTimer twice per frame and
      // advance twice as fast.
      if (!listeners.contains(scene)) {
         listeners.addElement(scene);
      }
   }

   /**
    * Removes the first matching entry and does nothing if the scene is not registered.
    */
   public static void removeListener(BaseScreen scene) {
      listeners.removeElement(scene);
   }

   /**
    * The top Screen of menuStack is painted over the scene and takes clicks. The two-argument
    * overload uses type 1.
    */
   public static void pushMenu(String text, String text2, byte type) {
      menuStack.addElement(new Screen(text, text2, type));
   }

   public static void pushMenu(String text, String text2) {
      menuStack.addElement(new Screen(text, text2, (byte) 1));
   }

   /**
    * Only the top banner is shown. paint drops it once it has expired, and the one below becomes
    * visible on a later redraw.
    */
   public static void pushMessage(Banner msg) {
      messageStack.addElement(msg);
   }

   public static void pushMessage(String text) {
      messageStack.addElement(new Banner(text));
   }

   /**
    * Does nothing on an empty stack. The scene is unregistered before removal, so it gets no more
    * timer ticks. The new top becomes current, or emptyScene when the stack is now empty.
    */
   public static void popScene() {
      if (sceneStack.size() > 0) {
         BaseScreen s = (BaseScreen) sceneStack.lastElement();
         // снимаем сцену со слушателей
         if (listeners.contains(s)) {
            removeListener(s);
         }
         sceneStack.removeElementAt(sceneStack.size() - 1);

         if (sceneStack.size() > 0) {
            setScene((BaseScreen) sceneStack.lastElement());
         } else {
            setScene(emptyScene);
         }
      }
   }

   /**
    * Верхняя сцена стека сцен (null - стек пуст); changeScene ее не меняет.
    */
   public static BaseScreen topScene() {
      return sceneStack.size() > 0 ? (BaseScreen) sceneStack.lastElement() : null;
   }

   /**
    * Кладет сцену в стек сцен и делает ее текущей; popScene снимает ее.
    */
   public static void show(BaseScreen scene) {
      // The scene is also registered as a listener, so it gets updateTimer every frame until
      // popScene removes it.
      sceneStack.addElement(scene);
      addListener(scene);
      setScene(scene);
   }

   /**
    * Завершает основной цикл и приложение (локальная команда 30).
    */
   public static void shutdown() {
      // Delegates to the application object, which owns the exit sequence.
      Belrivex.instance.shutdown();
   }

   /**
    * Сессия установлена (ответ 77): перерисовать экран, чтобы логотип показал соединение.
    */
   public static void onSessionStarted() {
      BaseScreen.needsRedraw = true;
   }

   /**
    * Заполняет весь экран тайлами фоновой картинки.
    * @param canvas где рисовать
    */
   public static void tileImage(Graphics canvas) {
      // Tiles start at 0,0. The last row and column may run past the
      // screen edge.
      if (backgroundImage != null) {
         int sx, sy;

         // Example: on a 240x320 screen with a 64x64 tile, the columns start at 0, 64, 128 and
         // 192, and the last column runs 16 px past the right edge. The rows start at 0, 64, 128,
         // 192 and 256.
         for (sy = 0; sy < BaseScreen.screenHeight; sy += backgroundImage.getHeight()) {
            for (sx = 0; sx < BaseScreen.screenWidth; sx += backgroundImage.getWidth()) {
               canvas.drawImage(backgroundImage, sx, sy, Graphics.TOP | Graphics.LEFT);
            }
         }
      }
   }

   /**
    * Fills a rectangle with the background tiles, anchored at the rectangle's corner; it draws
    * nothing before loadImages has set a background.
    */
   public static void fillArea(Graphics canvas, int x, int y, int w, int h) {
      tileImage(canvas, backgroundImage, x, y, w, h);
   }

   /**
    * The rectangle becomes the clip, replacing the caller's clip rather than narrowing it, and the
    * old clip is put back afterwards. The tiles start at xOffset and yOffset, not at the screen
    * origin.
    */
   public static void tileImage(Graphics canvas, Image image, int xOffset, int yOffset, int width, int height) {
      if (image != null) {
         GraphicsHelper.saveClip(canvas);
         canvas.setClip(xOffset, yOffset, width, height);

         for (int vy = 0; vy < height; vy += image.getHeight()) {
            for (int vx = 0; vx < width; vx += image.getWidth()) {
               canvas.drawImage(image, xOffset + vx, yOffset + vy, Graphics.TOP | Graphics.LEFT);
            }
         }

         GraphicsHelper.restoreClip(canvas);
      }
   }

   /**
    * Until a scene exists nothing is drawn. The screen size is copied into BaseScreen on every
    * paint.
    */
   protected final void paint(Graphics canvas) {
      BaseScreen.screenWidth = getWidth();
      BaseScreen.screenHeight = getHeight();
      // Before any scene exists, only the colour is set and the previous frame stays on screen.
      if (currentScene == null) {
         canvas.setColor(Palette.getColor(50));
      } else {
         // при смене сцены сбрасываем прокрутку заголовка
         int id = currentScene.hashCode();
         // A new scene gives a new hash, so scrollPosition starts again at 0 and the title waits
         // its pause before scrolling.
         if (id != lastSceneId) {
            lastSceneId = id;
            scrollPosition = 0;
         }
         // перерисовка всего экрана (видимой части по крайней мере)
         if (BaseScreen.needsRedraw) {
            // The flag is cleared before drawing, so anything drawn in this frame that sets it
            // again (scrolling text, send progress) asks for the next frame.
            BaseScreen.needsRedraw = false;
            // рисуем текущую сцену
            currentScene.paint(canvas);

            // Tiling the background over the whole screen first hides the scene behind the menu.
            // activeMenu is refreshed here, and the pointer handlers and processInputEvent read
            // it.
            if (menuStack.size() > 0) {
               tileImage(canvas);
               activeMenu = (Screen) menuStack.lastElement();
               activeMenu.paint(canvas);
            } else {
               activeMenu = null;
            }

            // Выводим сообщения
            if (messageStack.size() > 0) {
               Banner banner = (Banner) messageStack.lastElement();

               // Уже истек таймер баннера
               if (banner.isExpired()) {
                  messageStack.removeElementAt(messageStack.size() - 1);
               } else {
                  banner.paint(canvas);
               }
            }

            // Вывод панельки
            if (panelStack.size() > 0) {
                ((ScrollScreen)panelStack.lastElement()).render(canvas);
             }
         }
      }
   }

   /**
    * Draws the bar from topBarImage when it exists (right-aligned over a colour 50 fill),
    * otherwise as a colour 0 block of font height. A separator line goes at the bar height, the
    * connection logo near the right, and the scrolling title in the space left of the logo.
    */
   public static void drawTopBar(Graphics g, String title) {
      g.setColor(Palette.getColor(50));
      if (topBarImage != null) {
         g.fillRect(0, 0, BaseScreen.screenWidth, topBarImage.getHeight());
         g.drawImage(topBarImage, BaseScreen.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
      } else {
         g.setColor(Palette.getColor(0));
         g.fillRect(0, 0, BaseScreen.screenWidth, topBarHeight());
      }
      g.setColor(Palette.getColor(98));
      int i = topBarHeight();
      g.drawLine(0, i, BaseScreen.screenWidth, i);

      // Example: a 240x320 screen gives (240 + 320) / 20 = 28. With a 20 px wide logo xOffset
      // becomes 48, the logo is drawn at x 192 and the title gets 192 px. Without a logo the title
      // gets 240 - 28 = 212 px.
      int xOffset = (BaseScreen.screenWidth + BaseScreen.screenHeight) / 20;
      if (logoOn != null) {
         int imageY = (topBarHeight() - logoOn.getHeight()) >> 1;
         xOffset += logoOn.getWidth();
         //  прорисовываем логотип в зависимости от соединения
         if (PacketSender.connected) {
            g.drawImage(logoOn, BaseScreen.screenWidth - xOffset, imageY, Graphics.TOP | Graphics.LEFT);
         } else {
            g.drawImage(logoOff, BaseScreen.screenWidth - xOffset, imageY, Graphics.TOP | Graphics.LEFT);
         }
      }

      xOffset = BaseScreen.screenWidth - xOffset;
      // The title colour depends on whether the bar comes from an image or is a plain fill.
      int foreColour = topBarImage != null ? Palette.getColor(5) : Palette.getColor(50);
      if (title != null) {
         // drawScrollingText returns 0 after a full scroll cycle, which restarts the pause; the
         // run loop advances the counter.
         scrollPosition = drawScrollingText(g, 4, (topBarHeight() - 1 - fontHeight()) / 2, xOffset, title, true, foreColour, scrollPosition, 2);
      }
   }

   /** рисует полосу состояния
    * @param canvas экран, на котором рисуется
    * @param left строка которая рисуется слева внизу
    * @param right строка которая рисуется справа внизу
    * @param full true - не рисовать полосу прогресса и текст посередине
    * @param percentProgress прогресс загрузки
    * @param info текст посередине
    * @param forceInfo рисовать полосу прогресса, даже если загрузка не идет
    */
   public static void drawStatusBar(Graphics canvas, String left, String right,
           boolean full, int percentProgress, String info, boolean forceInfo) {
      // The bar is drawn from bottomBarImage, or as a colour 5 block of bottomBarHeight(), along
      // the bottom edge.
      int barHeight = bottomBarHeight();
      if (bottomBarImage != null) {
         canvas.drawImage(bottomBarImage, 0, BaseScreen.screenHeight - bottomBarHeight(), Graphics.TOP | Graphics.LEFT);
      } else {
         canvas.setColor(Palette.getColor(5));
         canvas.fillRect(0, BaseScreen.screenHeight - bottomBarHeight(),
              BaseScreen.screenWidth, bottomBarHeight());
      }

      if (!full) {
         String message = "";
         if (info != null) {
            message = info;
         }

         // A negative percent means nothing is loading. Then the clock replaces the message unless
         // forceInfo is set, and no progress bar is drawn. With forceInfo set and nothing loading,
         // the caller's percentProgress is used, and a negative value selects the moving bar.
         int progress = LoadMonitor.getPercent();
         if (!forceInfo && progress < 0) {
            message = timeText;
         } else {
            if (progress >= 0) {
               percentProgress = progress;
            }

            // Example: a 240 px screen at 37 percent gives 240 * 37 / 100 = 88 px of filled bar.
            int progressWidth = BaseScreen.screenWidth * percentProgress / 100;

            int colour1;
            // Colour 18 is used unless the network message type is 400. For type 400, colour 7 is
            // used while loading and colour 99 otherwise.
            if (NetworkReader.getMessageType() != 400) {
               colour1 = Palette.getColor(18);
            } else {
               colour1 = progress >= 0 ? Palette.getColor(7) : Palette.getColor(99);
            }

            canvas.setColor(colour1);
            if (percentProgress >= 0) {
               // прогресс известен: сбрасываем бегущую полосу
               statusBarX = 0;
               // восстановл направления движ полосы
               statusBarStep = 4;
               // прогресс! рисуем!
               canvas.fillRect(0, BaseScreen.screenHeight - barHeight,
                    progressWidth, barHeight);
            } else {
               // прогресс неизвестен: полоса ездит туда-сюда
               canvas.fillRect(statusBarX, BaseScreen.screenHeight - barHeight,
                    BaseScreen.screenWidth >> 2, barHeight);

               // проверяем не уперлась ли полоска в край экрана
               if ((statusBarStep > 0) && (statusBarX + statusBarStep +
                    (BaseScreen.screenWidth >> 2)) > BaseScreen.screenWidth - 2) {
                  statusBarStep = -statusBarStep;
               }
               // проверяем не уперлась ли полоска в начало экрана
               if ((statusBarStep < 0) && (statusBarX + statusBarStep <= 0)) {
                  statusBarStep = -statusBarStep;
               }
               // вычисляем новое положение полосы
               statusBarX += statusBarStep;
            }
         }

         // рисуем текст
         if (message.length() > 0) {
            // The message is centred using the width of the plain status font, the same font
            // drawTextFont uses for it.
            Font statusFont = getFont(false);
            int textWidth = MainCanvas.textWidth(message, statusFont);

            drawTextFont(canvas, (BaseScreen.screenWidth - textWidth) / 2, bottomTextY(),
                 message, false, Palette.getColor(51));
         }
      }

      // отображение хода отсылки данных
      int stage = PacketSender.getProgress();

      if (BaseScreen.menuOpen && PacketSender.slowSend && stage > 0) {
         Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         int progressY = BaseScreen.screenHeight - bottomBarHeight() - 4;

         canvas.setFont(font);
         canvas.setColor(Palette.getColor(50));
         canvas.fillRect(0, progressY - font.getHeight(),
                 BaseScreen.screenWidth, font.getHeight() + 4);

         canvas.setColor(Palette.getColor(40));
         canvas.drawRect(0, progressY - font.getHeight(),
                 BaseScreen.screenWidth - 1, font.getHeight() + 3);

         // Example: stage 50 on a 240 px screen gives 50 * 232 / 100 = 116 px, which is drawn as
         // 116 vertical gradient lines, one per pixel.
         int sendWidth = (stage * (BaseScreen.screenWidth - 8)) / 100;
         drawGradient(canvas, 4, progressY, sendWidth, 0, 0, sendWidth, 0xFEFFFF, Installer.accentColor);
         
         canvas.setColor(Palette.getColor(40));
         String percentText = "" + stage + "%";
         canvas.drawString(Strings.get(Strings.SENDING),
                 4, progressY, Graphics.LEFT | Graphics.BOTTOM);
         canvas.drawString(percentText, BaseScreen.screenWidth - 4, progressY,
                 Graphics.RIGHT | Graphics.BOTTOM);

         BaseScreen.needsRedraw = true;
      }

      // The game screen is painted from inside the status bar code, after the bar, over a freshly
      // tiled background, so it covers everything drawn before it.
      if (gameRunning) {
         tileImage(canvas);
         gameScreen.paint(canvas);
      }

      // The left label is hidden while forceInfo is set or any panel is open. The right label is
      // always drawn when it is given.
      if (!forceInfo && left != null && panelStack.size() == 0) {
         drawTextFont(canvas, 3, bottomTextY(), left, false, Palette.getColor(51));
      }

      if (right != null) {
         drawTextFont(canvas, rightAlignX(right), bottomTextY(), right, false, Palette.getColor(51));
      }
   }

   /**
    * Draws a box whose right edge is at x and whose bottom is at y, with shadow lines in colour 83
    * along the bottom and right. It always uses the small plain font fonts[0], whatever fontSize
    * is.
    */
   public static void drawTooltip(Graphics canvas, int x, int y, String text) {
      canvas.setFont(fonts[0]);

      canvas.setColor(Palette.getColor(21));
      int textWidth = canvas.getFont().stringWidth(text);
      int fontHeight = canvas.getFont().getHeight();
      canvas.fillRect(x - textWidth - 2, y - fontHeight, textWidth + 2, fontHeight);

      canvas.setColor(Palette.getColor(16));
      canvas.drawRect(x - textWidth - 2, y - fontHeight, textWidth + 2, fontHeight);

      canvas.setColor(Palette.getColor(83));
      canvas.drawLine(x - textWidth, y + 1, x, y + 1);
      canvas.drawLine(x + 1, y - fontHeight + 1, x + 1, y + 1);

      canvas.setColor(Palette.getColor(50));
      canvas.drawString(text, x - 1, y - fontHeight, Graphics.TOP | Graphics.RIGHT);
   }

   // показывает нет ли панелек
   public static boolean hasPanels() {
      if (panelStack.size() > 0) {
         return true;
      }
      return false;
   }

   /**
    * Runs on the UI thread. It only queues a type 1 event and records the key and time, which
    * keyReleased needs to classify the release.
    */
   protected final void keyPressed(int key) {
      Startup.untouched = false;
      final int gameAction = getGameAction(key);
      final long time = System.currentTimeMillis();

      inputQueue.addElement(new InputEvent(1, key, gameAction, time));

      lastInputTime = System.currentTimeMillis();
      lastKeyCode = key;
   }

   /**
    * Repeats of any key other than an arrow are dropped and never reach the queue.
    */
   protected final void keyRepeated(int key) {
      Startup.untouched = false;
      final int gameAction = getGameAction(key);
      final long time = System.currentTimeMillis();

      // повторы сохраняем только для стрелок
      if (gameAction == Canvas.UP || gameAction == Canvas.DOWN ||
          gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
         inputQueue.addElement(new InputEvent(6, key, gameAction, time));
      }
   }

   /**
    * A type 2 event is always queued. After that, at most one of long press (1000 ms or more since
    * lastInputTime), double click or click is added for the same key.
    */
   protected final void keyReleased(int key) {
      final long time = System.currentTimeMillis();
      final int gameAction = getGameAction(key);

      inputQueue.addElement(new InputEvent(2, key, gameAction, time));

      // A key pressed on another screen (e.g. the soft key that closed a text box) is no press here.
      if (key != lastKeyCode) {
         return;
      }
      // Example: press at 0 ms and release at 1200 ms gives a long press. Release at 150 ms gives
      // a click. If the same key is then released again at 450 ms, 300 ms after the first, it
      // gives a double click.
      if (time - lastInputTime >= 1000) {
         // долгое нажатие
         inputQueue.addElement(new InputEvent(5, key, gameAction, time));
      } else if ((key == lastReleasedKey) && (time - lastReleaseTime <= 400)) {
         // двойной клик
         synchronized (inputQueue) {
            InputEvent last = inputQueue.isEmpty() ? null : (InputEvent)inputQueue.elementAt(0);
            // Left/right clicks are held at the queue head for 225 ms. If the head is still that
            // pending click, it is replaced, leaving one double click instead of a click plus a
            // double click. Between 225 and 400 ms the click has already run and the double click
            // is appended. The lock is the one the run thread takes to empty the queue.
            InputEvent doublePress = new InputEvent(4, key, gameAction, time);

            if (last != null && last.type == 3) {
               inputQueue.setElementAt(doublePress, 0);
            } else {
               inputQueue.addElement(doublePress);
            }
         }
         // Clearing the key makes a third quick release count as a new click rather than a second
         // double click.
         lastReleasedKey = 0;
      } else if (lastKeyCode == key) {
        // клик
         inputQueue.addElement(new InputEvent(3, key, gameAction, time));
         lastReleasedKey = key;
         lastReleaseTime = time;
      }
   }

   /**
    * Позволяет убрать с экрана верхнее сообщение.
    * @param removeAll true - просто убрать верхнее сообщение, false - открыть его ссылку
    * (если она есть) и убрать.
    */
   public final void dismissMessage(boolean removeAll) {
      // The removeAll path needs at least one menu on the stack. When the last menu is removed,
      // activeMenu keeps the removed screen until the next redraw sets it to null, and until then
      // pointer presses are not queued.
      if (removeAll) {
         synchronized (menuStack) {
            menuStack.removeElementAt(menuStack.size() - 1);

            if (menuStack.size() > 0) {
               activeMenu = (Screen) menuStack.lastElement();
            }

            BaseScreen.needsRedraw = true;
         }
      } else if (activeMenu.url != null) {
         try {
            NetworkReader.onPacket(activeMenu.url);
         } catch (Exception e) {
         }

         menuStack.removeElementAt(menuStack.size() - 1);

         if (menuStack.size() > 0) {
            activeMenu = (Screen) menuStack.lastElement();
         }
      }
   }

   protected final void showNotify() {
      // Resets visibleState and turns full-screen mode on again each time the canvas becomes
      // visible.
      visibleState = 0;
      // ставим full screen mode
      super.setFullScreenMode(true);
      super.showNotify();
   }

   /**
    * Завершает основной цикл.
    */
   public static void stopRunning() {
      // The run loop finishes its current iteration and then exits.
      running = false;
   }

   /**
    * Returns 0 when getGameAction throws, for example for a key code that has no game action
    * mapping.
    */
   public static int safeGameAction(int x) {
      int y = 0;
      try {
         y = instance.getGameAction(x);
      } catch (Exception e) {
      }
      return y;
   }

   public static void setIdleTimer() {
      // Sets 4000 ms of idle time; the run loop subtracts the real elapsed time each frame and
      // stops at 0.
      idleTimer = 4000;
   }

   /**
    * Only the first source whose index equals id is updated; when no source matches, nothing
    * changes.
    */
   public static void notifyWidget(int id, int state) {
      for (int i = 0; i < indexSources.size(); i++) {
         IndexSource is = (IndexSource) indexSources.elementAt(i);

         if (is.getIndex() == id) {
            is.setIndex(state);
            return;
         }
      }
   }

   // Runnable
   public final void run() {
      // Each iteration handles the queued input, does the once-a-second work, repaints, sleeps so
      // that a frame takes about 40 ms, and then advances every timer by the real time since the
      // previous iteration.
      long lastTime = System.currentTimeMillis();
      long rightBeforeTime;
      int delta;

      while (running) {
         long frameStartTime = System.currentTimeMillis();
         // обработка всех событий из буфера клавиш
         while (inputQueue.size() > 0) {
            synchronized (inputQueue) {
               InputEvent ip = (InputEvent) inputQueue.firstElement();

               // клик влево/вправо придерживаем 225 мс, чтобы успеть поймать двойной клик
               if (ip.type != 3 ||
                    ip.time + 225 < System.currentTimeMillis() ||
                    (ip.y != Canvas.LEFT && ip.y != Canvas.RIGHT)) {
                  inputQueue.removeElementAt(0);

                  processInputEvent(ip);
               }
            }
         }

         rightBeforeTime = System.currentTimeMillis();

         // The counter climbs once a second while it is 0 to 2, which gives about 3 seconds of
         // pause. After that it climbs by one each frame. Example: after a reset it reaches 3
         // after 3 seconds and then goes up about 25 times a second.
         if (scrollPosition > 2) {
            scrollPosition++;
         }

         // секундное обновление
         if (rightBeforeTime - lastClockUpdate >= 1000) {

            if (scrollPosition <= 2) {
               scrollPosition++;
            }

            if (delayTimer > 0) {
               --delayTimer;
            }
            if (repeatTimer > 0) {
               --repeatTimer;
            }

            // frameCounter cycles 0, 1, 2, 3 once a second while a menu is open and is held at 0
            // otherwise.
            frameCounter = BaseScreen.menuOpen ? (frameCounter + 1) % 4 : 0;

            // полная перерисовка раз в секунду
            BaseScreen.needsRedraw = true;

            // обновляем время
            calendar.setTime(new Date(rightBeforeTime));
            // Example: 9:05 becomes "09:05" and 14:30 becomes "14:30"; the leading zero is added
            // only for values under 10.
            int hourTimeText = calendar.get(Calendar.HOUR_OF_DAY),
              minuteTimeText = calendar.get(Calendar.MINUTE);

            timeText = ((hourTimeText < 10) ? "0" + hourTimeText : "" + hourTimeText);
            timeText += ((minuteTimeText < 10) ? ":0" + minuteTimeText : ":" + minuteTimeText);
            lastClockUpdate = rightBeforeTime;
         }

         // перерисовываем экран
         repaint();

         // определяем сколько ушло на кадр
         long futureTime = System.currentTimeMillis();
         // Example: if the frame took 15 ms, the thread sleeps 25 ms. Frames that take 40 ms or
         // more get no sleep.
         delta = (int) (futureTime - frameStartTime);

         if (delta < 40) {
            try {
               // ждем до следующего кадра
               Thread.sleep(40 - delta);
            } catch (InterruptedException ie) {
            }
         }

         // вычисляем время, прошедшее с последней итерации цикла
         rightBeforeTime = System.currentTimeMillis();
         // The elapsed time is measured since the previous iteration, sleep included, so the
         // timers advance by real time even when frames run long.
         delta = (int) (rightBeforeTime - lastTime);

         // The idle timer counts down and is clamped at 0 rather than going negative.
         if(idleTimer > 0){
            idleTimer -= delta;
         }
         if(idleTimer < 0){
            idleTimer = 0;
         }

         // Обновляем смайлики
         if(Smiles.updateAll(delta)){
            BaseScreen.needsRedraw = true;
         }

         // обновляем сцену по умолчанию
         if(emptyScene.updateTimer(delta)){
            BaseScreen.needsRedraw = true;
         }

         // обновляем скроллящуюся панельку
         if (panelStack.size() > 0) {
            if (((ScrollScreen)panelStack.lastElement()).update(delta)) {
               BaseScreen.needsRedraw = true;
            }
         }

         // The application timer is ticked only when one exists.
         if(Belrivex.timer != null){
            Belrivex.timer.update(delta);
         }

         CellInfo.update(delta);

         lastTime = rightBeforeTime;

         // и запоминаем обновил ли кто время (мы или нет)
         boolean changed = false;

         // сообщаем слушателям о прошедшем времени (до первого, кто вернул true)
         for (int i = 0; i < listeners.size(); i++) {
            BaseScreen scene = (BaseScreen) listeners.elementAt(i);

            changed = changed || scene.updateTimer(delta);
         }

         BaseScreen.needsRedraw = BaseScreen.needsRedraw || changed;

         // проверяем не нужно ли закрыться ?
         if (exitRequested) {
            exitRequested = false;
            running = false;

            Belrivex.instance.shutdown();
         }
      }
   }

   // передаем событие тому, кто сейчас владеет вводом
   private void processInputEvent(InputEvent ev) {
      // Exactly one owner gets each event, in this order: game screen, top panel, top menu, top
      // banner, then the current scene.
      if (gameRunning) {
         gameScreen.handleInput(ev);
      } else if (panelStack.size() > 0) {
         ((ScrollScreen) panelStack.lastElement()).handleEvent(ev);
      } else if (menuStack.size() > 0 && ev.type == 3) {
         if (activeMenu == null) {
            activeMenu = (Screen) menuStack.lastElement();
         }
         // ev.x is the key code. A menu is removed outright when it accepts any key (requiredKey
         // -1), when the key is -1, or when the digit matches, for example KEY_NUM3 for
         // requiredKey 3. Any other click takes the url path of dismissMessage. Only clicks reach
         // menus; other event types are dropped while a menu is open.
         int key = ev.x;
         // закрываем меню любой клавишей или только нужной цифрой
         dismissMessage(activeMenu.requiredKey == -1 || key == -1
              || (key >= KEY_NUM0 && key <= KEY_NUM9 && key - KEY_NUM0 == activeMenu.requiredKey));
      } else if (messageStack.size() > 0) {
         // Banners receive only clicks and long presses; other event types are dropped.
         if (ev.type == 3 || ev.type == 5) {
            ((Banner) messageStack.lastElement()).onCommand(ev.x);
         }
      } else {
         // When nothing is layered on top, the current scene gets the event, and currentScene must
         // not be null here.
         switch (ev.type) {
            case 1:
               currentScene.handleInput(ev);
               safeGameAction(ev.x);
               // On device type 5 a soft key press is followed at once by a synthetic release.
               // keyReleased queues the release and, since the press just happened, usually a
               // click as well. The lock on inputQueue is already held and can be taken again by
               // this thread.
               if (Config.deviceType == 5 && (ev.x == Config.leftSoftKey || ev.x == Config.rightSoftKey)) {
                  super.keyReleased(ev.x);
                  keyReleased(ev.x);
               }
               break;
            default:
               try {
                  // Errors from the scene are printed and swallowed for every type except presses.
                  boolean handled = currentScene.handleInput(ev);
                  // A handled arrow repeat refreshes lastInputTime, so releasing an arrow after
                  // holding it is not taken as a long press.
                  if (ev.type == 6 && handled) {
                     lastInputTime = System.currentTimeMillis();
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
               break;
         }
      }
   }

   public static void loadFonts() {
      // Each size group is plain, bold, underlined, so the index of the plain font plus 1 gives
      // the bold font of the same size.
      fonts = new Font[9];

      // небольшие шрифты
      fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
      // средние шрифты
      fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      fonts[5] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
      // крупные шрифты
      fonts[6] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      fonts[7] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
      fonts[8] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_LARGE);

      // запоминаем ширину пробела
       spaceWidth = fonts[fontSize].charWidth(' ');
   }

   // возвращает длину текста с учетом смайлов
   public static int textWidth(String text, Font f) {
      return textWidthRange(text, f, 0, -1);
   }
   
   private static int textWidthRange(String text, Font f, int start, int end) {
      if (start < 0) {
         start = 0;
      }

      if (end < 0 || end > text.length()) {
         end = text.length();
      }

      int textWidth = 0;

      for (int i = start; i < end; i++) {
         char symbol = text.charAt(i);
         // '\0' - маркер смайлика, следом идет его номер
         if (symbol == '\0') {
            if (i + 1 < text.length()) {
               symbol = text.charAt(i + 1);
               if (symbol < 0 || symbol > Smiles.count() - 1) {
                  symbol = 0;
               }
               textWidth += Smiles.widthAt(symbol);

               i++;
            }
         } else {
            textWidth += f.charWidth(symbol);
         }
      }

      return textWidth;
   }

   // возвращает высоту текста с учетом смайлов
   public static int textHeight(String text, Font f) {
      // The result is the font height or the tallest smiley in the text, whichever is larger; an
      // out-of-range smiley index is measured as smiley 0.
      int height = f.getHeight();

      for (int i = 0; i < text.length(); i++) {
         char symbol = text.charAt(i);
         if (symbol == '\0' && i + 1 < text.length()) {
            symbol = text.charAt(i + 1);
            if (symbol < 0 || symbol > Smiles.count() - 1) {
               symbol = 0;
            }

            if (Smiles.heightAt(symbol) > height) {
               height = Smiles.heightAt(symbol);
            }
         }
      }

      return height;
   }

   // возвращает высоту шрифта - переданного в параметрах
   public static int fontHeight(Font f) {
      return f.getHeight();
   }

   // возвращает высоту шрифта используемого программой
   public static int fontHeight() {
      return fonts[fontSize].getHeight();
   }

   /**
    * Anchor 0 is treated as TOP | LEFT, so x and y are the top-left corner of the text.
    */
   public static void drawTextDefault(Graphics canvas, int x, int y, String text) {
      canvas.setColor(Palette.getColor(77));
      canvas.setFont(fonts[fontSize]);
      canvas.drawString(text, x, y, 0);
   }

   public static void drawTextColor(Graphics canvas, int x, int y, String text, int color) {
      canvas.setColor(color);
      canvas.setFont(fonts[fontSize]);
      canvas.drawString(text, x, y, 0);
   }

   public static void drawRichText(Graphics g, int x, int y, String text, Font font, int color) {
      int position = 0,
          translatedPosition = 0,
          character;

      g.setColor(color);
      g.setFont(font);

      if (text == null) {
         return;
      }

      while (position < text.length()) {
         character = -1;
         // есть ли смайлики?
         int length = text.indexOf('\0', position);

         // не нашли? Рисуем остаток
         if (length == -1) {
            // With no marker left, the rest of the text is drawn, and position moves past the end
            // so the loop stops.
            length = text.length();
         } else if ((length + 1 < text.length()) &&
              ((character = text.charAt(length + 1)) > Smiles.count() - 1)) {
            character = 0;
         }

         // рисуем текст до смайлика
         g.drawSubstring(text, position, length - position,
              x + translatedPosition, y, 0);

         // The smiley's x is the running offset plus the width of the segment just drawn; a marker
         // in the last position leaves character at -1, so no smiley is drawn.
         if (character >= 0) {
            // вычисляем позицию смайлика
            int glyph = translatedPosition + textWidthRange(text, font, position, length);

            // рисуем смайлик
            Smiles.draw(g, character, x + glyph, y);
            translatedPosition = glyph + Smiles.widthAt(character);
         }

         // пропускаем маркер и номер смайлика
         position = length + 2;
      }
   }


   /**
    * Same segment drawing as drawRichText, but limited to length characters from start. A marker
    * at end itself has no index inside the range, so no smiley is drawn for it.
    */
   public static void drawRichTextRange(Graphics g, int x, int y, String text, int start, int length, Font font, int color) {
      int position = start,
          translatedPosition = 0,
          characterIndex, characterRange;
      int end = start + length;

      g.setColor(color);
      g.setFont(font);

      if (text == null) {
         return;
      }

      while (position < end) {
         characterRange = -1;
         // есть ли смайлики ?
         characterIndex = text.indexOf('\0', position);

         if (characterIndex == -1 || characterIndex > end) {
            characterIndex = end;
         } else if ((characterIndex + 1 < end) &&
              ((characterRange = text.charAt(characterIndex + 1)) < 0 ||
              characterRange > Smiles.count() - 1)) {
            characterRange = 0;
         }

         // рисуем текст до смайлика
         g.drawSubstring(text, position, characterIndex - position,
              x + translatedPosition, y, 0);

         int smileWidth;
         if (characterRange >= 0) {
            smileWidth = translatedPosition +
                 textWidthRange(text, font, position, characterIndex);

            // рисуем смайлик
            Smiles.draw(g, characterRange, x + smileWidth, y);
            translatedPosition = smileWidth + Smiles.widthAt(characterRange);
         }

         // пропускаем маркер и номер смайлика
         position = characterIndex + 2;
      }
   }

   /**
    * A null text draws nothing; the font is the plain or bold font of the current size.
    */
   private static void drawTextFont(Graphics g, int x, int y, String text, boolean bold, int color) {
      if (text == null) {
         return;
      }

      g.setColor(color);
      g.setFont(getFont(bold));
      g.drawString(text, x, y, 0);
   }

   public static Font currentFont() {
      return fonts[fontSize];
   }

   /**
    * Получить шрифт по его стилю (без учета его размера).
    * @param style стиль шрифта (упакованный в 1 байт)
    * @return шрифт текущего размера
    */
   public static Font getFontByStyle(byte style) {
      // Unpacks the byte using the MIDP constants: bits 0x60 hold the face (system, monospace,
      // proportional) and bits 0-2 hold the bold, italic and underlined flags. The size comes from
      // the current font.
      return Font.getFont((style & 0x60),
                          (style & 7),
                          fonts[fontSize].getSize());
   }

   /**
    * Получить шрифт по размеру из стиля с поправкой на текущий размер шрифта.
    * @param style стиль шрифта (упакованный в 1 байт)
    * @return шрифт с пересчитанным размером
    */
   public static Font getFontBySize(byte style) {
      // Size requests are moved relative to the user's size: small becomes medium for a large user
      // font, and stays small otherwise. Large becomes medium for a small user font, and stays
      // large otherwise. Medium is kept as it is.
      int theSize = (style & 0x18);
      int currentSize = fonts[fontSize].getSize();

      if (theSize == Font.SIZE_SMALL) {
         if (currentSize == Font.SIZE_LARGE) {
            theSize = Font.SIZE_MEDIUM;
         } else if (currentSize == Font.SIZE_MEDIUM) {
            theSize = Font.SIZE_SMALL;
         }
      } else if (theSize == Font.SIZE_LARGE) {
         if (currentSize == Font.SIZE_SMALL) {
            theSize = Font.SIZE_MEDIUM;
         } else if (currentSize == Font.SIZE_MEDIUM) {
            theSize = Font.SIZE_LARGE;
         }
      }

      return Font.getFont((style & 0x60),
                          (style & 7),
                          theSize);
   }

   /**
    * bold picks the next font in the table, which is the bold one only when fontSize is a plain
    * index.
    */
   public static Font getFont(boolean bold) {
      return fonts[bold ? fontSize + 1 : fontSize];
   }
   public static void drawClippedText(Graphics canvas, int x, int y, int width, String text,
           boolean app, int color) {
      int clipX = canvas.getClipX(),
          clipY = canvas.getClipY(),
          clipWidth = canvas.getClipWidth(),
          clipHeight = canvas.getClipHeight();

      // Example: with width 100 and an ellipsis 12 px wide, the text is clipped at 88 px and the
      // ellipsis string is drawn at x + 88. The caller's clip is restored before the ellipsis is
      // drawn.
      if (width > 0 && textWidth(text, getFont(app)) > width) {
         final String OMITTED = Strings.get(Strings.OMITTED);
         int omittedWidth = textWidth(OMITTED, getFont(app));

         canvas.setClip(x, y, width - omittedWidth, getFont(app).getHeight());

         drawTextFont(canvas, x, y, text, app, color);

         canvas.setClip(clipX, clipY, clipWidth, clipHeight);

         drawTextFont(canvas, x + width - omittedWidth, y, OMITTED, app, color);
      } else {
         drawTextFont(canvas, x, y, text, app, color);
      }
   }

   public static int drawScrollingText(Graphics g, int x, int y,
           int width, String text, boolean bold, int color, int scrollOffset, int scrollSpeed) {

      int clipX = g.getClipX(),
          clipY = g.getClipY(),
          clipWidth = g.getClipWidth(),
          clipHeight = g.getClipHeight();


      // Text that fits is drawn once without moving. Longer text moves back and forth between 0
      // and its overflow, and while it moves needsRedraw is kept set.
      int textWidth = textWidth(text, getFont(bold));
      if (textWidth > width) {
         g.setClip(x, y, width, getFont(bold).getHeight());

         int offset = textWidth - width,
             realOffset = 0;

         if (scrollOffset > 2) {
            BaseScreen.needsRedraw = true;
            // вычисляем смещение, первые шаги - пауза
            int fullOffset = (scrollOffset - 2 + offset) % (2 * offset);

            realOffset = Math.abs(fullOffset - offset);

            // прошли полный круг - начинаем сначала
            if (scrollOffset > 2 * offset) {
               scrollOffset = 0;
            }
         }

         drawTextFont(g, x - realOffset, y, text, bold, color);
         g.setClip(clipX, clipY, clipWidth, clipHeight);
      } else {
         drawTextFont(g, x, y, text, bold, color);
      }

      return scrollOffset;
   }

   /**
    * Рисует градиент линиями: direction 0 - вертикальные линии слева направо,
    * 1 - горизонтальные линии сверху вниз.
    */
   public static void drawGradient(Graphics g, int xOffset, int yOffset,
           int width, int height, int direction, int facetCount, int color1, int color2) {

      int alphaA, redA, greenA, blueA,
              alphaB, redB, greenB, blueB;

      // Channels are extracted as unsigned bytes; >>> keeps alpha non-negative for colours with
      // the top bit set.
      alphaA = color1 >>> 24;
      redA =   (color1 >>> 16) & 0xFF;
      greenA = (color1 >>> 8)  & 0xFF;
      blueA =  (color1)        & 0xFF;

      alphaB = color2 >>> 24;
      redB =   (color2 >>> 16) & 0xFF;
      greenB = (color2 >>> 8)   & 0xFF;
      blueB =  (color2)        & 0xFF;


      int totalAlphas = alphaB - alphaA,
              totalReds = redB - redA,
              totalGreens = greenB - greenA,
              totalBlues = blueB - blueA;

      // Steps are in 8.8 fixed point. facetCount must not be 0, because every channel divides by
      // it.
      int passAlpha = (totalAlphas << 8) / facetCount,
              passRed = (totalReds << 8) / facetCount,
              passGreen = (totalGreens << 8) / facetCount,
              passBlue = (totalBlues << 8) / facetCount;

      // Example: red going from 0 to 255 over 4 facets steps by (255 << 8) / 4 = 16320, so the
      // lines get red 0, 63, 127 and 191. The last line stops one step short of color2.
      int equivAlpha = alphaA << 8,
              equivRed = redA << 8,
              equivGreen = greenA << 8,
              equivBlue = blueA << 8;

      for (int i = 0; i < facetCount; i++) {
         // Each shift puts the integer part (the high byte of the 8.8 value) of each channel back
         // into its ARGB position. setColor uses only the RGB bytes.
         int intermediate = equivAlpha << 16 & 0xFF000000 |
                 equivRed << 8 & 0x00FF0000 |
                 equivGreen & 0x0000FF00 |
                 equivBlue >>> 8;

         g.setColor(intermediate);

         // Any direction other than 0 or 1 draws nothing but still walks the colour steps.
         switch (direction) {
            case 0:
               g.drawLine(xOffset + i, yOffset, xOffset + i, yOffset + height);
               break;
            case 1:
               g.drawLine(xOffset, yOffset + i, xOffset + width, yOffset + i);
               break;
         }

         equivAlpha += passAlpha;
         equivRed += passRed;
         equivGreen += passGreen;
         equivBlue += passBlue;
      }
   }

   /**
    * Загружает и строит картинки интерфейса.
    */
   public static void loadImages() {
      // Needs loadFonts to have run and BaseScreen's screen size to be non-zero, because several
      // mutable images are created from those values. The Progress steps 31 to 57 report boot
      // progress as each image is ready.
      int menuItemHeight, menuItemWidth;
      int yOffset;
      int edgeX = 0;

      Image tempImage;
      Graphics g;

      // Example: a 16 px font gives 16 + 4 = 20 px toolbar rows; below 10 px the row height is
      // raised to 10.
      menuItemHeight = fontHeight() + (fontHeight() / 4);
      if (menuItemHeight < 10) {
         menuItemHeight = 10;
      }

      // Touch devices take the hotbar placeholder from the root of the application's resources and
      // fall back to the UI loader if that fails.
      if (instance.hasPointerEvents()) {
            try {
               ToolbarPanel.placeholderIcon = Image.createImage("/hotbar.png");
            }
            catch (Exception e) {
               ToolbarPanel.placeholderIcon = Belrivex.ui.loadImage("hotbar.png");
            }
      }

      hotbarWidth = BaseScreen.screenWidth - 8;

      Progress.setStep(31);

      urlImage = Belrivex.ui.loadImage("url.png");

      Progress.setStep(32);

      txtButton = Belrivex.ui.loadImage("txt_button.png");

      Progress.setStep(33);

      txtButtonSmall = Belrivex.ui.loadImage("txt_button_sm.png");

      Progress.setStep(34);

      guestOn = Belrivex.ui.loadImage("guest_on.png");

      Progress.setStep(35);

      guestOn2 = Belrivex.ui.loadImage("guest_on2.png");

      Progress.setStep(36);

      arrUp = Belrivex.ui.loadImage("arr_up.png");

      Progress.setStep(37);

      arrDown = Belrivex.ui.loadImage("arr_down.png");

      Progress.setStep(38);

      tabAngle = Belrivex.ui.loadImage("tabangle.png");

      Progress.setStep(39);

      rightTabArrow = Belrivex.ui.loadImage("rtabarr.png");

      Progress.setStep(40);

      leftTabArrow = Belrivex.ui.loadImage("ltabarr.png");

      Progress.setStep(41);

      toolbarImage = Image.createImage(BaseScreen.screenWidth, menuItemHeight);
      g = toolbarImage.getGraphics();

      // Direction 1 with one facet per row draws a vertical gradient of one horizontal line per
      // pixel row.
      drawGradient(g, 0, 0, BaseScreen.screenWidth, menuItemHeight,
                   1, menuItemHeight, Palette.getColor(63), Palette.getColor(64));

      Progress.setStep(42);

      ProtocolService.defaultLimit = BaseScreen.screenWidth / 3;

      g.setColor(Palette.getColor(67));
      // The toolbar is split in thirds with the middle one highlighted. On a 240 px screen
      // ProtocolService.defaultLimit is 80 and the highlight covers x 80 to 159.
      g.fillRect(ProtocolService.defaultLimit  , 0, ProtocolService.defaultLimit, menuItemHeight);

      g.setColor(Palette.getColor(68));
      g.drawRect(ProtocolService.defaultLimit, -1, ProtocolService.defaultLimit, menuItemHeight + 1);

      Progress.setStep(43);

      Image miniIndicator = Belrivex.ui.loadImage("ar_r.png");
      if (miniIndicator != null) {
         // With defaultLimit 80 the right arrow starts at x 162, and the left arrow's right edge is at
         // x 79.
         edgeX = 2 * ProtocolService.defaultLimit + 2;
         g.drawImage(miniIndicator, edgeX, (menuItemHeight >> 1) - 1, Graphics.VCENTER | Graphics.LEFT);
      }

      miniIndicator = Belrivex.ui.loadImage("ar_l.png");
      if (miniIndicator != null) {
         g.drawImage(miniIndicator, edgeX - (ProtocolService.defaultLimit + 3), (menuItemHeight >> 1) - 1, Graphics.VCENTER | Graphics.RIGHT);
      }

      Progress.setStep(44);

      selectorImage = Belrivex.ui.loadImage("ab0.png");
      Belrivex.ui.loadImage("ab1.png");
      Belrivex.ui.loadImage("ab2.png");

      Progress.setStep(45);

         topBarImage = Belrivex.ui.loadImage("up_bar.png");

      Progress.setStep(46);

      // пытаемся подцепить фон
      if (Display.getDisplay(Belrivex.instance).numAlphaLevels() > 2) {
         backgroundImage = Belrivex.ui.loadImage("gray.png");
      } else {
         backgroundImage = Belrivex.ui.loadImage("black.png");
      }

      Progress.setStep(47);

      if (Display.getDisplay(Belrivex.instance).numAlphaLevels() > 2) {
         Belrivex.ui.loadImage("white.png");
      } else {
         Belrivex.ui.loadImage("white.png");
      }

      Progress.setStep(48);

      cornerRightUp = Belrivex.ui.loadImage("ru.png");
      cornerRightDown = Belrivex.ui.loadImage("rd.png");
      cornerLeftUp = Belrivex.ui.loadImage("lu.png");
      cornerLeftDown = Belrivex.ui.loadImage("ld.png");

      Progress.setStep(49);

      // делаем изображение для нижнего бара
      menuItemHeight = fontHeight() + (fontHeight() / 6);

      if (menuItemHeight < 15) {
         menuItemHeight = 15;
      }

      tempImage = Belrivex.ui.loadImage("menu_bottom.png");

         if (tempImage == null) {
            bottomBarImage = Image.createImage(BaseScreen.screenWidth, menuItemHeight);
            g = bottomBarImage.getGraphics();

            drawGradient(g, 0, 0, BaseScreen.screenWidth, menuItemHeight,
                         1, menuItemHeight, Palette.getColor(5), Palette.getColor(6));
         } else {
            // A taller image is drawn into a new image of bar height, so only its top part is
            // kept. A shorter or equal image is used as it is.
            if (tempImage.getHeight() > menuItemHeight) {
               // обрезаем по высоте бара
               bottomBarImage = Image.createImage(BaseScreen.screenWidth, menuItemHeight);
               g = bottomBarImage.getGraphics();
               g.drawImage(tempImage, 0, 0, 0);
            } else {
               bottomBarImage = tempImage;
            }
         }

      Progress.setStep(50);

      // первый указатель-треугольник
      yOffset = fontHeight() / 2;

      arrowLeftImage = Image.createImage(yOffset, yOffset);
      g = arrowLeftImage.getGraphics();

      g.setColor(Palette.getColor(42));
      g.fillRect(0, 0, yOffset, yOffset);

      g.setColor(Palette.getColor(48));
      g.fillTriangle(yOffset / 2, 0, yOffset / 2, yOffset, 0, yOffset / 2);

      Progress.setStep(51);

      // второй указатель-треугольник
      menuItemHeight = fontHeight() / 2;
      menuItemWidth = fontHeight() / 2;
      arrowRightImage = Image.createImage(menuItemWidth, menuItemHeight);
      g = arrowRightImage.getGraphics();

      g.setColor(Palette.getColor(45));
      g.fillRect(0, 0, menuItemWidth, menuItemHeight);
      g.setColor(Palette.getColor(48));
      g.fillTriangle(0, 0, 0, menuItemHeight, menuItemWidth / 2, menuItemHeight / 2);

      Progress.setStep(52);

      comboImage1 = Belrivex.ui.loadImage("combo1.png");

      Progress.setStep(53);

      comboImage2 = Belrivex.ui.loadImage("combo2.png");

      Progress.setStep(54);

      // A 4 px wide strip as tall as the screen with one line in its middle column, x 2.
      separatorImage = Image.createImage(4, BaseScreen.screenHeight);
      g = separatorImage.getGraphics();

      g.setColor(Palette.getColor(54));
      g.drawLine(separatorImage.getWidth() / 2, 0, separatorImage.getWidth() / 2, BaseScreen.screenHeight);

      Progress.setStep(55);

         scrollUpImage = Belrivex.ui.loadImage("scr_up.png");
         scrollDownImage = Belrivex.ui.loadImage("scr_down.png");

      Progress.setStep(56);

      logoOn = Belrivex.ui.loadImage("logo_on.png");
      logoOff = Belrivex.ui.loadImage("logo_off.png");

      Progress.setStep(57);
   }

   /**
    * Загружает настройки из "Options" или создает их при первом запуске.
    */
   public static void loadOptions() {
      // Fields of the "Options" record: 0 and 1 are the soft keys, 4 the font size, 5 the light
      // control, 7 optionIndex, 8 the install id, 9 sound, 10 vibration, 23 the scroll speed index
      // and 26 showImages.
      if (Navigator.exists("Options")) {
         Config.leftSoftKey = Navigator.getShort("Options", 0);
         Config.rightSoftKey = Navigator.getShort("Options", 1);

         // A negative stored size keeps the current fontSize.
         short temp = Navigator.getShort("Options", 4);
         if(temp >= 0){
            fontSize = temp;
         }
         
         // String.valueOf turns a missing platform property into "null". Light control is switched
         // off when the platform name contains the given substring.
         Startup.lightEnabled = Navigator.getBoolean("Options", 5) && (String.valueOf(System.getProperty("microedition.platform")).indexOf("SAGEM") < 0);

         optionIndex = Navigator.getInt("Options", 7);
         Config.installId = Navigator.getInt("Options", 8);

         Config.soundEnabled = Navigator.getBoolean("Options", 9);
         Config.vibrationEnabled = Navigator.getBoolean("Options", 10);

         // A negative key keeps the preset. Any other key must be a valid index into
         // Config.scrollSpeeds.
         int key = Navigator.getInt("Options", 23);
         if (key >= 0) {
            Config.scrollSpeed = Config.scrollSpeeds[key];
         }
         Config.showImages = Navigator.getBoolean("Options", 26);
      } else {
         // First run: the install id is the hash of the current time's decimal text and is stored
         // in field 8. UIN and PWD come from the application properties, and a UIN that is not
         // numeric makes parseInt throw.
         String id = "" + System.currentTimeMillis();
         Config.installId = id.hashCode();
         Navigator.put("Options", 8, Config.installId);

         String uin = Belrivex.instance.getAppProperty("UIN");
         if(uin != null) {
            Config.userId = Integer.parseInt(uin);
            Config.password = Belrivex.instance.getAppProperty("PWD");
         }
      }
   }

   public static void clearRecordStore() {
      // Only drops the reference held here; it does not close or delete any record store.
      recordStore = null;
   }

   /**
    * грузим звуки
    */
   public static void loadSounds() {
      // Sounds load only for device types other than 1 and 2 and when totalMemory reports at least
      // 819200 bytes; otherwise sounds stays null and playSound returns at once.
      if (Config.deviceType != 1 &&
           Config.deviceType != 2 &&
           Runtime.getRuntime().totalMemory() >= 800 * 1024) {

         soundExt = ".amr";
         sounds = new byte[1][];

         for (int i = 0; i <= 0; i++) {
            try {
               // Reads /s0.amr byte by byte into memory. Any failure, including a missing
               // resource, leaves sounds[0] null, while soundLoaded is still set.
               InputStream fis = "".getClass().getResourceAsStream("/s" + i + soundExt);

               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               int b;
               while ((b = fis.read()) != -1) {
                  baos.write(b);
               }
               baos.flush();
               fis.close();

               sounds[i] = baos.toByteArray();
            } catch (Exception e) {
               // не удалось - не звучим
            }
         }
         soundLoaded = true;
      }
   }

   /**
    * проиграть звук; сейчас разрешен только индекс 2
    */
   public static void playSound(int index) {
      // если звуки не загружены или звук выключен в настройках - выходим
      if (sounds == null || !Config.soundEnabled) {
         return;
      }

      // Every index except 2 is ignored, and 2 is played from slot 0.
      if(index != 2){
         return;
      }
      // the notification (2) is the one sound loaded, /s0.amr
      index = 0;

      if (soundLoaded && index < sounds.length) {
         try {
            // останавливаем предыдущий звук
            if (player != null) {
               // The previous player is stopped, released and closed before a new one is built, so
               // at most one player from here is active at a time.
               player.stop();
               player.deallocate();
               player.close();
            }

            if (sounds[index] != null) {
               player = Manager.createPlayer(new ByteArrayInputStream(sounds[index]), "audio/amr");

               //ставим слушателя
               player.addPlayerListener(MainCanvas.instance);
               //играем ток 1 раз
               player.setLoopCount(1);
               player.realize();
               player.prefetch();
               // устанавливаем громкость на 75%
               VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
               // Volume is set to 75 on the 0-100 scale only when the player provides a
               // VolumeControl.
               if(vc != null){
                  vc.setLevel(75);
               }

               player.start();
            }
         } catch (Exception e) {
            // Failures are logged; running out of memory while building the player is ignored
            // silently.
            Log.write("playSound:\n" + e.toString() + "\n" + e.getMessage());
         } catch (OutOfMemoryError e){
         }
      }
   }

   public static void vibrate() {
      if (Config.vibrationEnabled) {
         // A 250 ms vibration, only when vibration is enabled in the settings.
         Belrivex.display.vibrate(250);
      }
   }

   /**
    * Never returns null; emptyScene stands in until a scene has been set.
    */
   public static BaseScreen currentScene() {
      if (currentScene == null) {
         return emptyScene;
      }
      return currentScene;
   }

   public static void setScene(BaseScreen scene) {
      // A null scene is ignored, so a failed createScene leaves the current scene as it is.
      if (scene != null) {
         MainCanvas.currentScene = scene;
      }
   }

   public static void changeScene(int code) {
      // Replaces only the current scene; the scene stack and the listeners are not changed.
      setScene(createScene(code));
   }

   /**
    * То же, что setScene(emptyScene)
    */
   public static void resetScene(){
      // Scenes pushed by show are left with the browser, so they leave the stack too.
      while (sceneStack.size() > 0) {
         // Each pop unregisters a scene and makes the one below current, so the loop ends with an
         // empty stack and no scene from show still getting ticks.
         popScene();
      }
      setScene(emptyScene);
   }

   // создает сцену по ее коду
   static BaseScreen createScene(int code) {
      try {
         // Code 0 gives a new Progress, 1 the shared emptyScene, 2 a new HomeScreen and 5 a new
         // LinkScreen. Codes 4, 6, 7 and 8 throw, and together with unknown codes or failing
         // constructors they yield null.
         switch (code) {
            case 0:
               return new Progress(null);

            // нет сцен :-)
            case 1:
               return emptyScene;

            case 2:
               return new HomeScreen();

            case 4:
               throw new Exception("\u041f\u0410\u0416\u041e\u0429!!! \u0421\u043c\u043e\u0442\u0440\u0438 \u043a\u043e\u0434!!!");

            case 5:
               return new LinkScreen();

            case 6:
               throw new Exception("\u041f\u0410\u0416\u041e\u0429!!! \u0421\u043c\u043e\u0442\u0440\u0438 \u043a\u043e\u0434!!!");

            case 7:
               throw new Exception("\u041f\u0410\u0416\u041e\u0429!!! \u0421\u043c\u043e\u0442\u0440\u0438 \u043a\u043e\u0434!!!");

            case 8:
               throw new Exception("\u041f\u0410\u0416\u041e\u0429!!! \u0421\u043c\u043e\u0442\u0440\u0438 \u043a\u043e\u0434!!!");

            default:
               return null;
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Функция нужна для настроечного экрана
    *
    * @param newSize индекс шрифта
    */
   public static void setFontSize(short newSize) {
      // The index is used as it is; spaceWidth and the images built from the font height are not
      // recomputed.
      fontSize = newSize;
   }

   public static short getFontSize() {
      return fontSize;
   }

   // PlayerListener
   public final void playerUpdate(Player p, String event, Object eventData) {
      // Event names are compared by identity with the PlayerListener constants. Stopped or
      // finished players are closed here; a CLOSED event only clears the reference.
      if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA) {
         p.close();
         player = null;
      } else if (event == PlayerListener.CLOSED) {
         player = null;
      }
   }

   public static void pushPanel(ScrollScreen panel) {
      // Only the push locks panelStack; the top panel draws and gets input from the next frame on.
      synchronized (panelStack) {
         panelStack.addElement(panel);
      }
   }

   public static void popPanel(ScrollScreen panel) {
      // null removes the top panel and needs a non-empty stack. Otherwise the given panel is
      // removed wherever it is, and nothing happens if it is absent.
      if (panel == null) {
         panelStack.removeElementAt(panelStack.size() - 1);
      } else {
         panelStack.removeElement(panel);
      }
   }

   public static ScrollScreen topPanel() {
       // Throws when no panel is open; hasPanels can be checked first.
       return (ScrollScreen)panelStack.elementAt(panelStack.size() - 1);
   }

   public static int bottomBarHeight() {
      // Falls back to the font height plus 4 px when no bar image exists.
      if (bottomBarImage != null) {
         return bottomBarImage.getHeight();
      } else {
         return fontHeight() + 4;
      }
   }

   public static int topBarHeight() {
      if (topBarImage != null) {
         return topBarImage.getHeight();
      } else {
         return fontHeight() + 0;
      }
   }

   /**
    * X-координата текста, выровненного по правому краю
    */
   public static int rightAlignX(String s){
      // Leaves 5 px at the right. Example: 50 px of text on a 240 px screen starts at x 185.
      return BaseScreen.screenWidth - textWidth(s, getFont(false)) - 1 - 4;
   }

   private static int bottomTextY() {
      // Centres the bold font height in the bar minus one pixel. Example: a 320 px screen with an
      // 18 px bar and a 16 px bold font gives 320 - 17 + 0 = 303.
      int statusBarHeight = bottomBarHeight() - 1;
      return BaseScreen.screenHeight - statusBarHeight + (statusBarHeight - getFont(true).getHeight()) / 2;
   }

   // сенсорный ввод
   protected final void pointerPressed(int x, int y) {
      // lastInputTime is refreshed even when the touch is not queued; while a menu is showing or
      // no scene exists, presses are dropped.
      lastInputTime = System.currentTimeMillis();

      if(activeMenu == null && currentScene != null){
         inputQueue.addElement(
                 new InputEvent(7, x, y, System.currentTimeMillis()));
      }
   }

   protected final void pointerReleased(int x, int y) {
      // Menus get the release at once on the UI thread, without going through inputQueue;
      // otherwise a type 9 event is queued for the scene.
      if(activeMenu != null){
         activeMenu.handlePointer(x, y);
         return;
      } else if(currentScene != null){
         inputQueue.addElement(
                 new InputEvent(9, x, y, System.currentTimeMillis()));
      }
   }

   protected final void pointerDragged(int x, int y) {
      // Drags skip the queue and reach the scene directly on the UI thread, so they can be handled
      // while the run thread is still working through queued events.
      if (activeMenu != null || currentScene == null) {
         return;
      }
      currentScene.handleInput(
              new InputEvent(8, x, y, System.currentTimeMillis()));
   }

}
