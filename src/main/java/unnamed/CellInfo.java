/*
 * Polls device system properties for the serving cell ID, location area code, country and network
 * codes, IMSI and IMEI, and keeps them in static state shared by all callers. Callers drive it by
 * passing elapsed milliseconds to update, which only reads properties once 15000 ms have built up;
 * refresh forces a read at once. Each reading is tried under several vendor-specific property
 * names, and the first name that answers is remembered for later polls. After each read, the cell
 * fields are parsed into the four-int array and the changed flag is set.
 */
package unnamed;

public final class CellInfo {
   /**
    * Candidate property names for each value, tried in array order until one name is cached in the
    * matching key field.
    */
   private static final String[] CID = {"CellId", "phone.cid", "Cell-ID", "com.samsung.cellid", "com.siemens.cellid", "com.nokia.mid.cellid", "CELLID", "Cell ID", "ID", "Cellid", "CellID", "com.sonyericsson.net.cellid"};
   private static final String[] IMSI = new String[]{"IMSI", "imsi", "phone.imsi", "com.nokia.mid.mobinfo.IMSI", "com.nokia.mid.imsi", "com.sonyericsson.imsi", "com.nokia.mid.imsi"};
   private static final String[] IMEI = new String[]{"IMEI", "imei", "phone.imei", "com.nokia.IMEI", "com.nokia.mid.imei", "com.sonyericsson.imei", "com.samsung.imei", "com.siemens.imei"};
   private static final String[] LAC = new String[]{"LocAreaCode", "com.nokia.mid.loc", "LAC", "com.sonyericsson.net.lac", "phone.lac"};
   private static final String[] MCC = new String[]{"MCC", "com.sonyericsson.net.cmcc", "mcc", "com.sonyericsson.net.mcc"};
   private static final String[] MNC = new String[]{"MNC", "com.sonyericsson.net.cmnc", "mnc", "com.sonyericsson.net.mnc"};
   /**
    * Milliseconds left until the next poll; update subtracts its argument and resets this to 15000
    * when it reaches zero or below.
    */
   private static long countdown = 15000L;
   /**
    * When set, the MCC, MNC, IMSI and description are rebuilt on every poll, even if the cell ID
    * and LAC did not change.
    */
   public static boolean always = false;
   public static boolean changed = false;
   private static String desc = null;
   private static String cid = null;
   private static String imsi = null;
   private static String imei = null;
   private static String lac = null;
   private static String mcc = null;
   private static String mnc = null;
   private static String keycid = null;
   private static String keylac = null;
   private static String keymcc = null;
   private static String keymnc = null;
   /**
    * Numeric cell ID, LAC, MCC and MNC, in that order, written by update.
    */
   private static final int[] cells = new int[]{0, 0, 0, 0};

   /**
    * The current epoch time in milliseconds is far larger than 15000, so passing it as the delta
    * drives the countdown below zero and forces a poll now.
    */
   public static void refresh() {
      update(System.currentTimeMillis());
   }

   public static void update(long delta) {
      countdown -= delta;

      try {
         if (countdown <= 0L) {
            countdown = 15000L;
            boolean cidChanged = false;
            int i;
            String val;
            if (keycid != null) {
               if ((val = System.getProperty(keycid)) != null && !val.equals(cid)) {
                  cidChanged = true;
                  cid = val;
               }
            } else {
               // The loop does not break, so a later name whose value differs from the one already
               // stored replaces both cid and keycid.
               for(i = 0; i < CID.length; ++i) {
                  if ((val = System.getProperty(CID[i])) != null && !val.equals(cid)) {
                     cidChanged = true;
                     cid = val;
                     keycid = CID[i];
                  }
               }
            }

            boolean lacChanged = false;
            if (keylac != null) {
               if ((val = System.getProperty(keylac)) != null && !val.equals(lac)) {
                  lacChanged = true;
                  lac = val;
               }
            } else {
               // Unlike the other searches, this one flags a change whenever any name has a value,
               // even one equal to the stored LAC.
               for(i = 0; i < LAC.length; ++i) {
                  if ((val = System.getProperty(LAC[i])) != null) {
                     lacChanged = true;
                     lac = val;
                     keylac = LAC[i];
                  }
               }
            }

            if (cidChanged || lacChanged || always) {
               boolean mccChanged = false;
               if (keymcc != null) {
                  if ((val = System.getProperty(keymcc)) != null && !val.equals(mcc)) {
                     mccChanged = true;
                     mcc = val;
                  }
               } else {
                  for(i = 0; i < MCC.length; ++i) {
                     if ((val = System.getProperty(MCC[i])) != null && !val.equals(mcc)) {
                        mccChanged = true;
                        mcc = val;
                        keymcc = MCC[i];
                     }
                  }
               }

               boolean mncChanged = false;
               if (keymnc != null) {
                  if ((val = System.getProperty(keymnc)) != null && !val.equals(mnc)) {
                     mncChanged = true;
                     mnc = val;
                  }
               } else {
                  for(i = 0; i < MNC.length; ++i) {
                     if ((val = System.getProperty(MNC[i])) != null && !val.equals(mnc)) {
                        mncChanged = true;
                        mnc = val;
                        keymnc = MNC[i];
                     }
                  }
               }

               // The IMSI is read once; while it stays null, each qualifying poll tries again.
               if (imsi == null) {
                  imsi = lookupProperty(IMSI);
               }

               // Fallback: the first 3 IMSI characters become MCC and the next 2 become MNC. An
               // IMSI shorter than 5 characters is not used.
               if (imsi != null && imsi.length() >= 5 && (mcc == null || mnc == null)) {
                  mcc = imsi.substring(0, 3);
                  mnc = imsi.substring(3, 5);
               }

               desc = "\ncell=" + cid + "\nlac=" + lac + "\nmcc=" + mcc + "\nmnc=" + mnc;
               // The previous cell ID and LAC are saved before they are overwritten, so the
               // changed test below can compare against them.
               int oldCellId = cells[0];
               int oldLac = cells[1];
               // The cell ID and LAC are parsed as hex, so "1A2B" gives 6699; the MCC and MNC are
               // parsed as decimal.
               cells[0] = parseValue(cid, 16);
               cells[1] = parseValue(lac, 16);
               cells[2] = parseValue(mcc, 0);
               cells[3] = parseValue(mnc, 0);
               // The flag is true only if a parsed value is positive and the cell ID or LAC
               // differs from the last poll. A poll where every value is 0 leaves it false.
               changed = (cells[0] > 0 || cells[2] > 0 || cells[3] > 0 || cells[1] > 0) && (cells[0] != oldCellId || cells[1] != oldLac);
            }

            // Once "NO IMEI" is stored, the value is not null, so the IMEI is never looked up
            // again.
            if (imei == null) {
               imei = lookupProperty(IMEI);
               if (imei == null) {
                  imei = "NO IMEI";
               }
            }
         }
      } catch (Exception e) {
         Log.write("Location: " + e.toString());
         e.printStackTrace();
      }

   }

   /**
    * Null text gives 0. Any radix above 0 selects hex. If the int parse fails, a decimal long
    * parse is tried and cast to int, which keeps the low 32 bits. If both parses fail, the result
    * is 0.
    */
   private static int parseValue(String text, int radix) {
      int result = 0;
      if (text == null) {
         return 0;
      } else {
         try {
            if (radix > 0) {
               result = Integer.parseInt(text, 16);
            } else {
               result = Integer.parseInt(text);
            }
         } catch (Exception e) {
            Log.write("Location: " + e.toString() + " Text: " + text);

            try {
               result = (int)Long.parseLong(text);
            } catch (Exception e2) {
               Log.write("Location: " + e2.toString() + " 2");
            }
         }

         return result;
      }
   }

   /**
    * Returns the value of the first name in array order that has one, or null if none does.
    */
   private static String lookupProperty(String[] props) {
      for(int i = 0; i < props.length; ++i) {
         String val;
         if ((val = System.getProperty(props[i])) != null) {
            return val;
         }
      }

      return null;
   }

   public static String getImei() {
      return imei != null ? imei : "";
   }

   public static String getImsi() {
      return imsi != null ? imsi : "";
   }

   /**
    * Returns the live array, so callers see later updates and any writes they make reach the
    * shared state.
    */
   public static int[] getNumericValues() {
      return cells;
   }
}
