package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Хранилище файлов из пакета 401 (картинки скина и прочее): файл ищется по String.hashCode()
 * своего имени и лежит в RecordStore "Files" записью int fileId + байты файла.
 */
public final class Installer {
   // конечный цвет градиента полосы отправки
   public static int accentColor = 0x3C78D8;
   // текст в строке состояния, пока идет установка файлов
   public static String userMessage = "";

   private static final String STORE_NAME = "Files";

   // fileId -> номер записи в "Files"
   private Hashtable records = new Hashtable();

   public Installer() {
      // читаем оглавление хранилища
      try {
         RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
         RecordEnumeration en = rs.enumerateRecords(null, null, false);
         while (en.hasNextElement()) {
            int recordId = en.nextRecordId();
            byte[] record = rs.getRecord(recordId);
            if (record != null && record.length >= 4) {
               records.put(new Integer(readInt(record)), new Integer(recordId));
            }
         }
         en.destroy();
         rs.closeRecordStore();
      } catch (Exception e) {
         Log.write("Installer: " + e.toString());
      }
      // A first run has no files from the server yet: the splash image shipped in the jar is
      // installed, so the start page (NetworkReader local 97) leads to the login page.
      if (records.isEmpty()) {
         try {
            store("splash.png".hashCode(), GraphicsHelper.readResource("/splash.png"), 0L, 1, false);
         } catch (Exception e) {
            Log.write("Installer: " + e.toString());
         }
      }
   }

   private static int readInt(byte[] b) {
      return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
   }

   /**
    * Сохраняет файл, заменяя прежний с тем же id.
    * The other three arguments are not read.
    */
   public synchronized void store(int fileId, byte[] data, long time, int kind, boolean flag) {
      byte[] record = new byte[data.length + 4];
      record[0] = (byte) (fileId >> 24);
      record[1] = (byte) (fileId >> 16);
      record[2] = (byte) (fileId >> 8);
      record[3] = (byte) fileId;
      System.arraycopy(data, 0, record, 4, data.length);
      try {
         RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
         Integer recordId = (Integer) records.get(new Integer(fileId));
         if (recordId != null) {
            rs.setRecord(recordId.intValue(), record, 0, record.length);
         } else {
            records.put(new Integer(fileId), new Integer(rs.addRecord(record, 0, record.length)));
         }
         rs.closeRecordStore();
      } catch (Exception e) {
         Log.write("Installer.store: " + e.toString());
      }
   }

   /**
    * Есть ли файл с таким id (hashCode имени).
    */
   public synchronized boolean contains(int nameHash) {
      return records.containsKey(new Integer(nameHash));
   }

   // байты файла или null
   private synchronized byte[] load(int fileId) {
      Integer recordId = (Integer) records.get(new Integer(fileId));
      if (recordId == null) {
         return null;
      }
      byte[] data = null;
      try {
         RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
         byte[] record = rs.getRecord(recordId.intValue());
         rs.closeRecordStore();
         data = new byte[record.length - 4];
         System.arraycopy(record, 4, data, 0, data.length);
      } catch (Exception e) {
         Log.write("Installer.load: " + e.toString());
      }
      return data;
   }

   /**
    * Картинка из хранилища, иначе из jar ("/" + name), иначе null.
    */
   public Image loadImage(String name) {
      byte[] data = load(name.hashCode());
      if (data != null) {
         try {
            return Image.createImage(data, 0, data.length);
         } catch (Exception e) {
         }
      }
      try {
         return Image.createImage("/" + name);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Удаляет все сохраненные файлы (сервер 72).
    */
   public synchronized void reset() {
      try {
         RecordStore.deleteRecordStore(STORE_NAME);
      } catch (Exception e) {
      }
      records.clear();
   }

   /**
    * Начало установки файлов: строка состояния показывает userMessage и бегущую полосу.
    * The total is not used; NetworkReader keeps the percent itself.
    */
   public void startProgress(int total) {
      BaseScreen.menuOpen = true;
      BaseScreen.setStatus(userMessage);
   }

   /**
    * Конец установки: строка состояния возвращается к часам.
    */
   public void finishProgress() {
      BaseScreen.reset();
   }
}
