package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import ru.belrivex.mobile.MainCanvas;

public final class MessageGroup implements Selectable {

    public boolean highlighted;
    public final boolean incoming;
    private final boolean offline;
    private Vector items;
    private final long timestamp;
    private final String contactName;


    /**
     * Appends a time header line to the item list, followed by the given items,
     * or by the contact name text when no items are given.
     */
    final void buildItems(Vector source) {
        // The vector is created outside the lock; the lock covers only the appends.
        if (items == null) {
            items = new Vector();
        }
        synchronized (items) {
            int color = incoming ? Palette.getColor(80) : Palette.getColor(81);
            MainCanvas.instance.calendar.setTime(new Date(timestamp));
            // Calendar fields 11, 12, 5, 2 and 1 are HOUR_OF_DAY, MINUTE, DAY_OF_MONTH, MONTH and
            // YEAR. MONTH is zero-based, hence the +1 below.
            int hour = MainCanvas.instance.calendar.get(11);
            int minute = MainCanvas.instance.calendar.get(12);
            ImageComponent temp;
            // The online header is "< " for incoming or "> " for outgoing plus a zero-padded time.
            // An incoming message at hour 9, minute 5 gives "< (09:05) ".
            if (offline) {
                int day = MainCanvas.instance.calendar.get(5);
                int month = MainCanvas.instance.calendar.get(2) + 1;
                int year = MainCanvas.instance.calendar.get(1);
                // Day and month are not zero-padded, while hour and minute are: day 3 of month 7
                // at 9:05 starts "3.7." and continues with the year and "09:05".
                temp = new ImageComponent(new StringBuffer().append(day).append(".").append(month).append(".").append(year).append(" ").append((hour < 10) ? new StringBuffer().append("0").append(hour).toString() : Integer.toString(hour)).append((minute < 10) ? new StringBuffer().append(":0").append(minute).toString() : new StringBuffer().append(":").append(minute).toString()).append(" (оффлайн сообщение) \n").toString());
            } else
                temp = new ImageComponent(new StringBuffer().append(incoming ? "< " : "> ").append((hour < 10) ? new StringBuffer().append("(0").append(hour).toString() : new StringBuffer().append("(").append(hour).toString()).append((minute < 10) ? new StringBuffer().append(":0").append(minute).append(") ").toString() : new StringBuffer().append(":").append(minute).append(") ").toString()).toString());
            temp.color = color;
            items.addElement(temp);
            // Null entries in source are skipped. Without a source, the contact name follows the
            // header instead.
            if (source != null) {
                Enumeration it = source.elements();
                while (it.hasMoreElements()) {
                    Component element;
                    if ((element = (Component) it.nextElement()) != null) items.addElement(element);
                }
            } else {
                ImageComponent senderName;
                (senderName = new ImageComponent(contactName, true)).color = color;
                items.addElement(senderName);
            }
        }
    }

    static {
        MainCanvas.toolbarImage.getWidth();
    }

    /**
     * Returns the vector of UI items.
     */
    public final Vector getItems() {
        return items;
    }

    /**
     * Constructor: MessageGroup
     * Parameters: senderName, incoming, offline, highlighted, timestamp
     * The item list is not built here.
     */
    public MessageGroup(String senderName, boolean incoming, boolean offline, boolean highlighted, long timestamp) {
        this.incoming = incoming;
        this.offline = offline;
        this.highlighted = highlighted;
        this.timestamp = timestamp;
        contactName = senderName;
    }

    /**
     * Constructor: MessageGroup
     * Parameters: items, three ignored flags, timestamp
     * Builds the item list from the given items; all flags are set to false.
     */
    public MessageGroup(Vector items, boolean offline, boolean incoming, boolean cached, long timestamp) {
        this.incoming = false;
        this.offline = false;
        highlighted = false;
        this.timestamp = timestamp;
        contactName = null;
        this.buildItems(items);
    }

    /**
     * Compares message groups by timestamp to sort oldest to newest.
     */
    public final int compareByTime(MessageGroup other) {
        // Compared, not subtracted: a difference of more than about 25 days does not fit an int.
        return timestamp < other.timestamp ? -1 : timestamp > other.timestamp ? 1 : 0;
    }

    /**
     * Builds a short text preview of the conversation, prefixed with '>' and replacing
     * smiley codes. Appends ellipsis if text exceeds 50 chars.
     */
    public final String getPreview() {
        // Requires buildItems to have run; while items is still null, size() throws
        // NullPointerException.
        StringBuffer res = new StringBuffer(64);
        res.append("> ");
        // Starts at 1 to skip the time header that buildItems always adds first.
        for (int i = 1; i < items.size(); i++) {
            Component it;
            String txt;
            if ((txt = (it = (Component) items.elementAt(i)).getText()) != null) {
                String clean;
                // Caps the text at 50 characters before the trailer. With res at 40 characters and
                // a 20-character text, 7 characters are kept and "..." brings the total to 50.
                // Math.max keeps the cut from going negative.
                if (res.length() + (clean = Smiles.replaceCodes(txt)).length() > 50) {
                    res.append(clean.substring(0, Math.max(0, 50 - res.length() - 3)));
                    res.append("...");
                    break;
                }
                res.append(clean);
            }
        }
        return res.append("  //  \n").toString();
    }
}
