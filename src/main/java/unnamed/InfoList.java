/*
 * Ordered Vector of Setting entries with indexed access, a prefix lookup over their text, and a
 * dump of every entry one per line.
 */
package unnamed;

import java.util.Vector;

public final class InfoList {
   Vector items = null;

   public InfoList() {
      this.items = new Vector();
   }

   public final void add(Setting s) {
      this.items.addElement(s);
   }

   public final Setting get(int i) {
      return (Setting)this.items.elementAt(i);
   }

   /**
    * Returns the first entry whose text starts with prefix and is longer than it, so a bare match
    * is skipped: for prefix "id=", the entry "id=" is passed over and "id=7" is returned. A null
    * prefix or no hit gives null.
    */
   public final String findWithPrefix(String prefix) {
      if(prefix == null) {
         return null;
      } else {
         for(int i = 0; i < this.items.size(); ++i) {
            String entry = this.get(i).toString();
            if(entry != null && entry.startsWith(prefix) && entry.length() > prefix.length()) {
               return entry;
            }
         }

         return null;
      }
   }

   public final String toString() {
      StringBuffer buf = new StringBuffer();
      if(this.items == null) {
         buf.append("null info");
         return buf.toString();
      } else {
         int size = this.items.size();

         for(int i = 0; i < size; ++i) {
            Setting s = (Setting)this.items.elementAt(i);
            if(s != null) {
               buf.append("\n");
               String text = s.toString();
               buf.append(text);
            } else {
               // A null slot shows as a numbered placeholder instead of failing.
               buf.append("\nnull item " + i);
            }
         }

         // drop the leading line break
         if(buf.length() > 0) {
            buf.deleteCharAt(0);
         }
         return buf.toString();
      }
   }
}
