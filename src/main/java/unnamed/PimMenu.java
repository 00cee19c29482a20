/*
 * Shows the phone's contacts as a scrolling list of rows and opens an edit form for one of them.
 * addContact stores each InfoList in profiles under its id and appends a drawn row, and the first
 * row after the list was emptied also adds an inset and a separator. Opening a row looks up its
 * InfoList through the row's data bytes. buildForm then creates one control per editable field and
 * records it in fieldControls, and saveContact copies those controls back into the Settings before
 * it updates or adds through the PimController and reloads. handleCommand maps menu numbers to
 * these actions, including storing all contacts as one string in Navigator and loading them back.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.belrivex.mobile.MainCanvas;

/**
 * Contact list screen. profiles maps contact id to InfoList, and rows is the drawn list. Most
 * Container methods are no-ops here.
 */
public final class PimMenu extends BaseScreen implements Container {
    private Hashtable profiles = null;
    private Vector rows = null;
    /**
     * Keys are either a Setting, for a single-value field, or a String of id + "Addr" + index, for
     * one part of a string array. Values are the controls that buildForm added. The table is
     * replaced on each buildForm, so saveContact only works for the contact whose form was built
     * last.
     */
    private Hashtable fieldControls = null;
    private int backgroundColor = Palette.getColor(50);
    /**
     * Vertical scroll of the list, which stays zero or negative: it starts at 0, onUp at most
     * raises it to minus a row's y, and onDown only lowers it. paint translates the rows by it and
     * the scroll thumb's position comes from it.
     */
    private int scrollOffset2 = 0;
    /**
     * Index into rows. Its start value is the first contact row, after the inset and separator.
     */
    private int selectedIndex = 2;
    /**
     * Running y for the next appended row. Each row is placed at this value and then the value
     * grows by the row's height, so it ends up as the total list height, which paint uses to size
     * the scroll thumb.
     */
    private int contentHeight = 0;
    /**
     * The contact whose form was opened last, either from a selected row in onKey0 or from an
     * id-less call to addContact.
     */
    private InfoList currentContact;
    private PimController pimController;

    /**
     * Static menu entries shared by every instance. The numbers 501 to 505 reappear as cases in
     * handleCommand: 501 edit, 502 create, 503 delete, 504 to the server, 505 from the server.
     */
    private static Command2 editCommand = new Command2(
            "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c",
            PacketWriter.createPingPacket((short) 501));
    private static Command2 deleteCommand = new Command2(
            "\u0423\u0434\u0430\u043b\u0438\u0442\u044c",
            PacketWriter.createPingPacket((short) 503));
    private static Command2 createCommand = new Command2(
            "\u0421\u043e\u0437\u0434\u0430\u0442\u044c",
            PacketWriter.createPingPacket((short) 502));
    private static Command2 syncCommand = new Command2(
            "\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0438\u0440\u043e\u0432\u0430\u0442\u044c",
            PacketWriter.createPingPacket((short) 506));
    private static Command2 toServerCommand = new Command2(
            "\u041d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440",
            PacketWriter.createPingPacket((short) 504));
    private static Command2 fromServerCommand = new Command2(
            "\u0421 \u0441\u0435\u0440\u0432\u0435\u0440\u0430",
            PacketWriter.createPingPacket((short) 505));
    private static Command2 menuCommand = new Command2(
            Strings.get(Strings.MAIN_MENU),
            PacketWriter.createPingPacket((short) 53));

    public PimMenu() {
        this.profiles = new Hashtable();
        this.rows = new Vector();

        // With PIM available, the command menu is refreshed before the controller is created and
        // opened, and the early return keeps the message row below out of the list.
        if (Config.pimAvailable) {
            this.refreshCommand();
            this.pimController = new PimController(this);
            // reload passes the same argument when it rebuilds the list.
            this.pimController.open(1023);
            return;
        }

        // Without PIM the list holds just this one message row. Because selectedIndex stays at 2,
        // beyond that single row, the navigation methods leave it alone.
        ImageComponent message = new ImageComponent(
                "\u0412\u0430\u0448 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 PIM API (JSR-75)");
        message.x = 2;
        message.y = this.contentHeight;
        message.layout(message.x, message.y, null, this.screenWidth);
        // The extra 3 pixels leave a gap below the message.
        this.contentHeight += message.getHeight() + 3;
        this.rows.addElement(message);
    }

    /**
     * A null id does not list anything: it makes info the current contact and switches the scene
     * to its edit form. Any other id stores info in profiles and appends a row. A duplicate id
     * replaces the stored InfoList but still appends a second row.
     */
    public final void addContact(String contactId, InfoList info) {
        if (contactId == null) {
            this.currentContact = info;
            ItemListScreen form = this.buildForm(this.currentContact);
            MainCanvas.setScene(form);
            return;
        }

        this.profiles.put(contactId, info);

        // Only the first contact added to an empty list adds these two rows, which is why contact
        // rows start at index 2.
        if (this.rows.size() == 0) {
            RectItem inset = new RectItem(BaseScreen.screenWidth - 5, 3, -2);
            inset.y = this.contentHeight;
            this.contentHeight += inset.getHeight();
            this.rows.addElement(inset);

            RectItem separator = new RectItem(BaseScreen.screenWidth - 5, 1, Palette.getColor(14));
            separator.y = this.contentHeight;
            this.contentHeight += separator.getHeight();
            this.rows.addElement(separator);
        }

        // The full-name field, with its 6-character prefix removed, for example "4;105;Name" gives
        // "Name". When the field is absent, null is passed to the row as the name.
        String prefixName = info.findWithPrefix("4;105;");
        String name = prefixName != null ? prefixName.substring(6) : null;

        int index = 1;
        String phone = null;
        // Takes the first phone entry for index 1..1022. The number is the text after the last ';'.
        // For example, "4;115;3;555" gives "555".
        while (phone == null && index < 1023) {
            phone = info.findWithPrefix("4;115;" + index + ";");
            index++;
        }

        if (phone != null) {
            phone = phone.substring(phone.lastIndexOf(';') + 1);
        }

        // The row carries the contact id as bytes. onKey0 and the delete case turn these bytes
        // back into a String to find or remove the contact.
        TextComponent entry = new TextComponent(name, phone, null, contactId.getBytes());
        entry.y = this.contentHeight;
        entry.x = 2;
        this.contentHeight += entry.getHeight();
        this.rows.addElement(entry);
    }

    /**
     * Maps a field id to its caption. Unknown ids get "Label " plus the number, so 110 gives
     * "Label 110".
     */
    private static String getLabel(int type) {
        switch (type) {
            case 100:
                return "\u0410\u0434\u0440\u0435\u0441:";
            case 101:
                return "\u0414\u0435\u043d\u044c \u0440\u043e\u0436\u0434\u0435\u043d\u0438\u044f:";
            case 102:
                return "\u041a\u043b\u0430\u0441\u0441:";
            case 103:
                return "E-Mail:";
            case 104:
                return "\u041f\u043e\u043b\u043d\u044b\u0439 \u0430\u0434\u0440\u0435\u0441:";
            case 105:
                return "\u041f\u043e\u043b\u043d\u043e\u0435 \u0438\u043c\u044f:";
            case 106:
                return "\u0418\u043c\u044f:";
            case 107:
                return "\u041d\u0438\u043a:";
            case 108:
                return "\u0417\u0430\u043c\u0435\u0442\u043a\u0438:";
            case 109:
                return "\u041e\u0440\u0433\u0430\u043d\u0438\u0437\u0430\u0446\u0438\u044f:";
            case 115:
                return "\u0422\u0435\u043b\u0435\u0444\u043e\u043d:";
            case 116:
                return "\u041f\u043e\u0437\u0438\u0446\u0438\u044f:";
            case 117:
                return "ID:";
            case 118:
                return "\u0421\u0430\u0439\u0442:";
            default:
                return "Label " + type;
        }
    }

    /**
     * Copies edited control texts back into info's Settings in place. A null info does nothing.
     * Fields that got no control in buildForm keep their values. If an id field (117) is present,
     * the contact is updated under that id, otherwise it is added, and then the list is reloaded.
     */
    public final void saveContact(InfoList info) {
        int index;
        if (info != null) {
            String contactId = null;
            for (index = 0; index < info.items.size(); index++) {
                Setting setting = info.get(index);
                // Id 117 is the contact id. buildForm gives it no control, so its text is never
                // overwritten here. If it appears more than once, the last one wins.
                if (setting.id == 117) {
                    contactId = setting.text;
                }

                if (setting.type != 5) {
                    ButtonComponent control = (ButtonComponent) this.fieldControls.get(setting);
                    if (control != null) {
                        String text = control.getText();
                        switch (setting.type) {
                            case 1:
                                // The value is true only when the text is the same word buildForm
                                // writes for true. Any other text makes it false.
                                setting.boolValue = text.equals("\u0414\u0430");
                                break;
                            case 2:
                                // Empty text stores 0. Non-numeric text throws
                                // NumberFormatException out of this method, so neither update nor
                                // add runs.
                                setting.longValue = text != null && text.length() > 0
                                        ? Long.parseLong(text)
                                        : 0L;
                                break;
                            case 3:
                                setting.intValue = text != null && text.length() > 0
                                        ? Integer.parseInt(text)
                                        : 0;
                                break;
                            case 4:
                                setting.text = text;
                                break;
                        }
                    }
                } else if (setting.values != null) {
                    // Expects one "Addr" control per value, as buildForm creates for string arrays.
                    // A missing control would throw NullPointerException.
                    for (int valueIndex = 0; valueIndex < setting.values.length; valueIndex++) {
                        ButtonComponent control = (ButtonComponent) this.fieldControls
                                .get(setting.id + "Addr" + valueIndex);
                        setting.values[valueIndex] = control.getText();
                    }
                }
            }

            System.out.println(info.toString());
            if (contactId != null) {
                this.pimController.update(info, contactId);
            } else {
                this.pimController.add(info, contactId);
            }
            this.reload();
        }
    }

    /**
     * Lists the phone's contacts again after a save or a delete changed them.
     */
    private void reload() {
        this.profiles.clear();
        this.rows.removeAllElements();
        this.contentHeight = 0;
        // open rebuilds the rows, and the clamp below then keeps the old selection when it is
        // still in range.
        this.pimController.open(1023);
        // When the list shrank, the selection moves to the last row. For example, 5 rows and index
        // 6 give 4.
        if (this.selectedIndex >= this.rows.size()) {
            this.selectedIndex = this.rows.size() - 1;
        }
        // Rows 0 and 1 are the inset and separator, so the first contact is row 2 even when the list emptied.
        if (this.selectedIndex < 2) {
            this.selectedIndex = 2;
        }
    }

    /**
     * Joins each contact's InfoList text with "\r" between entries, in Hashtable enumeration
     * order, which is not specified. An empty map gives "", never null. loadContacts splits on the
     * same "\r".
     */
    private String serializeContacts() {
        Enumeration enumeration = this.profiles.elements();
        StringBuffer buffer = new StringBuffer();

        while (enumeration.hasMoreElements()) {
            InfoList info = (InfoList) enumeration.nextElement();
            if (buffer.length() > 0) {
                buffer.append("\r");
            }
            buffer.append(info);
        }

        return buffer.toString();
    }

    /**
     * Parses text in the form serializeContacts writes: entries split on "\r", lines within an
     * entry split on "\n", and each line turned into a Setting. Only entries that contain an id
     * field (117) are listed and passed to the controller's add; the others are dropped. Null
     * data, or a null result from the entry split, leaves the current list unchanged.
     */
    private void loadContacts(byte[] data, boolean reload) {
        if (data != null) {
            String text = new String(data);
            String[] entries = GraphicsHelper.split(text, "\r");
            if (entries != null) {
                // The old list is discarded before any entry is parsed, so the loaded contacts
                // replace it rather than being appended.
                this.profiles.clear();
                this.rows.removeAllElements();
                this.contentHeight = 0;
                // The loaded list is shown from its top, with its first contact selected.
                this.selectedIndex = 2;
                this.scrollOffset2 = 0;

                for (int i = 0; i < entries.length; i++) {
                    InfoList info = new InfoList();
                    String[] lines = GraphicsHelper.split(entries[i], "\n");
                    String contactId = null;

                    for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                        Setting setting = new Setting(lines[lineIndex]);
                        info.add(setting);

                        if (setting.id == 117) {
                            contactId = setting.text;
                        }
                    }

                    if (contactId != null) {
                        this.addContact(contactId, info);
                        this.pimController.add(info, contactId);
                    }
                }
            }
        }
    }

    /**
     * Numbers that match no case do nothing.
     */
    public final void handleCommand(short command) {
        String text;
        switch (command) {
            case 501:
                this.onKey0();
                break;
            case 502:
                this.pimController.create();
                break;
            case 503:
                // Deletes the contact of the selected row. Rows with no data, such as separators,
                // are ignored, and so is an empty list, which has no row at the selection.
                if (this.selectedIndex >= this.rows.size()) {
                    break;
                }
                Component selected = (Component) this.rows.elementAt(this.selectedIndex);
                if (selected.data != null) {
                    text = new String(selected.data);
                    this.pimController.delete(text);
                    this.reload();
                }
                break;
            case 504:
                // Stores the whole list as one string in Navigator under "Options", slot 22, which
                // is the slot case 505 reads back.
                text = this.serializeContacts();
                if (text != null) {
                    Navigator.put("Options", 22, text);
                }
                break;
            case 505:
                byte[] data = Navigator.getBytes("Options", 22);
                this.loadContacts(data, true);
                break;
        }
    }

    /**
     * Without PIM there is nothing to open, so the softkey does nothing.
     */
    @Override
    public final void onLeftSoftkey() {
        if (!Config.pimAvailable) {
            return;
        }

        this.submenu.show(0, this.submenu.size());
        MainCanvas.playSound(4);
    }

    /**
     * Opens the edit form for the selected row's contact. The row's data bytes are the id that
     * addContact stored. Rows without data, such as the inset and separator, do nothing, and so
     * does an empty list.
     */
    @Override
    protected final void onKey0() {
        if (!Config.pimAvailable) {
            return;
        }

        if (this.rows.size() == 0) {
            return;
        }

        Component selected = (Component) this.rows.elementAt(this.selectedIndex);
        if (selected.data != null) {
            String text = new String(selected.data);
            this.currentContact = (InfoList) this.profiles.get(text);
            System.out.println(this.currentContact.toString());
            ItemListScreen form = this.buildForm(this.currentContact);
            MainCanvas.setScene(form);
        }
    }

    /**
     * Builds a form with save and back labels and one text control per editable field. Each
     * control is recorded in a fresh fieldControls so that saveContact can read it back. A field's
     * caption comes from its sub attribute when that is positive, and from getLabel otherwise.
     */
    private ItemListScreen buildForm(InfoList info) {
        ItemListScreen form = new ItemListScreen(
                this,
                info,
                Strings.get(Strings.SAVE),
                Strings.get(Strings.BACK));

        this.fieldControls = new Hashtable();
        for (int index = 0; index < info.items.size(); index++) {
            Setting setting = info.get(index);
            String label = null;

            // Ids 110–114 and 117 get no control, so saveContact leaves them unchanged.
            if (setting.id < 110 || setting.id > 114) {
                if (setting.id != 117) {
                    switch (setting.type) {
                        case 1:
                            // Booleans are shown as one of two words, and saveContact reads the
                            // word back when the form is saved.
                            label = "" + (setting.boolValue ? "\u0414\u0430" : "\u041d\u0435\u0442");
                            break;
                        case 2:
                            label = "" + setting.longValue;
                            break;
                        case 3:
                            label = "" + setting.intValue;
                            break;
                        case 4:
                            if (setting.text != null) {
                                label = "" + setting.text;
                            } else {
                                label = "";
                            }
                            break;
                        case 5:
                            // A string array (such as an address) gets one control per part, keyed
                            // id + "Addr" + index. The continue skips the single-control put below.
                            if (setting.values != null) {
                                for (int valueIndex = 0; valueIndex < setting.values.length; valueIndex++) {
                                    String addrLabel = getLabel(setting.id);
                                    this.fieldControls.put(
                                            setting.id + "Addr" + valueIndex,
                                            form.addItem(
                                                    addrLabel,
                                                    setting.values[valueIndex],
                                                    null,
                                                    (short) 64,
                                                    0));
                                }
                                continue;
                            }

                            // A type-5 field without values shows its text, and a null text shows
                            // as "null".
                            label = "" + setting.text;
                            break;
                    }

                    String caption;
                    // Only the single values 1, 2, 4 and so on up to 512 have captions. Any other
                    // positive sub, such as a combination like 3, shows "ATTR: 3".
                    if (setting.sub > 0) {
                        switch (setting.sub) {
                            case 1:
                                caption = "\u0414\u043e\u0431\u0430\u0432\u043e\u0447\u043d\u044b\u0439:";
                                break;
                            case 2:
                                caption = "\u041f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e:";
                                break;
                            case 4:
                                caption = "\u0424\u0430\u043a\u0441:";
                                break;
                            case 8:
                                caption = "\u0414\u043e\u043c\u0430\u0448\u043d\u0438\u0439:";
                                break;
                            case 16:
                                caption = "\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439:";
                                break;
                            case 32:
                                caption = "\u0414\u0440\u0443\u0433\u043e\u0439 \u0442\u0435\u043b\u0435\u0444\u043e\u043d:";
                                break;
                            case 64:
                                caption = "\u041f\u0435\u0439\u0434\u0436\u0435\u0440:";
                                break;
                            case 128:
                                caption = "\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0439:";
                                break;
                            case 256:
                                caption = "\u0414\u043b\u044f \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439:";
                                break;
                            case 512:
                                caption = "\u0420\u0430\u0431\u043e\u0447\u0438\u0439:";
                                break;
                            default:
                                caption = "ATTR: " + setting.sub;
                                break;
                        }
                    } else {
                        caption = getLabel(setting.id);
                    }

                    // Keyed by the Setting object itself, so saveContact must pass the same
                    // InfoList instance to find these controls.
                    this.fieldControls.put(
                            setting,
                            form.addItem(caption, label, null, (short) 64, 0));
                }
            }
        }

        return form;
    }

    @Override
    protected final void onUp() {
        // An empty list, or the lone text shown without PIM, has no row to move between.
        if (this.selectedIndex >= this.rows.size()) {
            return;
        }

        // Index 0 is the lowest the selection can go. If the row it lands on is not selectable,
        // the step is undone and the selection stays where it was.
        if (this.selectedIndex > 0) {
            this.selectedIndex--;
        }

        Component selected = (Component) this.rows.elementAt(this.selectedIndex);
        if (!selected.isSelectable()) {
            this.selectedIndex++;
            selected = (Component) this.rows.elementAt(this.selectedIndex);
        }

        int delta;
        // If the row's top is above the view, the list scrolls by the overflow. For example, y 40
        // and offset -60 give delta -20, and the offset becomes -40, so the row sits at the top.
        if ((delta = selected.y + this.scrollOffset2) < 0) {
            this.scrollOffset2 -= delta;
        }
    }

    @Override
    protected final void onLeft() {
    }

    @Override
    protected final void onKey2() {
        this.onUp();
    }

    @Override
    protected final void onRight() {
    }

    @Override
    protected final void onKey5() {
        this.onKey0();
    }

    @Override
    protected final void onDown() {
        // Same guard as onUp, for an empty list or the lone message row.
        if (this.selectedIndex >= this.rows.size()) {
            return;
        }

        if (this.selectedIndex < this.rows.size() - 1) {
            this.selectedIndex++;
        }

        Component selected = (Component) this.rows.elementAt(this.selectedIndex);
        if (!selected.isSelectable()) {
            this.selectedIndex--;
            selected = (Component) this.rows.elementAt(this.selectedIndex);
        }

        int delta;
        // If the row's bottom goes past the view height, the list scrolls by the overflow plus 3
        // pixels. For example, view 200, y 190, height 20 and offset 0 give delta -10, and the
        // offset becomes -13.
        if ((delta = this.computeViewHeight()
                - (selected.y + this.scrollOffset2 + selected.getHeight())) < 0) {
            this.scrollOffset2 += delta - 3;
        }
    }

    @Override
    protected final void onKey8() {
        this.onDown();
    }

    protected final void onKeyStar() {
    }

    protected final void onKeyPound() {
    }

    @Override
    public final void onRightSoftkey() {
        MainCanvas.popScene();
    }

    /**
     * Fills the background, draws the rows inside the area below the header, shifted by the header
     * height and the scroll offset, restores the translation and clip, then draws the scroll bar
     * and the menu on top.
     */
    @Override
    public final void paint(Graphics graphics) {
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

        this.setFullScreen(this.isFullScreen());
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int offsetY = this.scrollOffset2 + this.headerHeight;

        // Rows that have scrolled outside the view area are cut off by this clip. The old clip is
        // saved above so that the scroll bar and menu can draw over the whole screen.
        graphics.setClip(0, this.headerHeight, this.screenWidth, this.viewHeight);
        graphics.translate(0, offsetY);

        if (this.rows.size() > 0) {
            synchronized (this.rows) {
                for (int index = 0; index < this.rows.size(); index++) {
                    Component component = (Component) this.rows.elementAt(index);
                    // Only a selectable row at selectedIndex is drawn focused, so an index beyond
                    // the list highlights nothing.
                    if (index == this.selectedIndex && component.isSelectable()) {
                        component.paintFocused(graphics);
                    } else {
                        component.paint(graphics);
                    }
                }
            }
        }

        graphics.translate(0, -offsetY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        // The guard avoids dividing by zero. Thumb size is view²/content and its top follows the
        // scroll fraction. For example, view 200, content 400 and offset -100 give a thumb of 100
        // at header + 50.
        if (this.contentHeight > 0) {
            int thumbHeight = this.viewHeight * this.viewHeight / this.contentHeight;
            // A list shorter than the view gets a thumb the height of the view, not taller than the image.
            thumbHeight = Math.min(thumbHeight, this.viewHeight);
            int thumbY = this.viewHeight * -this.scrollOffset2 / this.contentHeight + this.headerHeight;
            // The track is a strip at the right edge, as wide as the separator image. Both the
            // track and the thumb are drawn from the image's top region.
            int trackX = this.screenWidth - MainCanvas.separatorImage.getWidth();
            int trackWidth = this.screenWidth - trackX;
            graphics.drawRegion(MainCanvas.separatorImage, 0, 0, trackWidth, this.viewHeight, 0, trackX,
                    this.headerHeight, Graphics.TOP | Graphics.LEFT);

            int thumbWidth = MainCanvas.separatorImage.getWidth();
            graphics.drawRegion(MainCanvas.separatorImage, 0, 0, thumbWidth, thumbHeight, 0, trackX, thumbY, Graphics.TOP | Graphics.LEFT);
        }

        this.paintMenu(graphics);
    }

    @Override
    public final String getLeftLabel() {
        if (this.submenu == null) {
            return "";
        }

        if (!this.hasSubmenu()) {
            return Strings.get(Strings.MENU);
        }

        return Strings.get(Strings.SELECT);
    }

    @Override
    public final String getRightLabel() {
        String label = Strings.get(Strings.BACK);
        if (this.hasSubmenu() || this.menuOpen) {
            label = Strings.get(Strings.CANCEL);
        }

        return label;
    }

    @Override
    protected final void setScrollPosition(int position) {
    }

    @Override
    public final int getContentHeight() {
        return 9;
    }

    /**
     * Returns null without PIM, so no command menu is built. Otherwise the entries appear in the
     * order they are added below.
     */
    @Override
    protected final Command2 buildCommand() {
        if (!Config.pimAvailable) {
            return null;
        }

        Command2 menu = new Command2("PIM Menu");
        menu.add(createCommand);
        menu.add(editCommand);
        menu.add(deleteCommand);
        menu.add(fromServerCommand);
        menu.add(toServerCommand);
        menu.add(syncCommand);
        menu.add(menuCommand);
        return menu;
    }

    @Override
    public final int getWidth() {
        return this.screenWidth;
    }

    @Override
    public final int getMaxWidth() {
        return this.screenWidth;
    }

    @Override
    public final int getHeightLimit() {
        return this.computeViewHeight();
    }

    @Override
    public final void adjustPositions(Component item) {
    }

    @Override
    public final void addCommand(Command2 command) {
    }

    @Override
    public final Component findComponentById(int index) {
        return null;
    }

    @Override
    public final void invalidate() {
    }

    @Override
    public final void save(DataOutputStream stream) {
    }

    @Override
    public final Component getSelected() {
        return null;
    }

    @Override
    public final Page getPage() {
        return null;
    }

    @Override
    public final void setSelected(int index) {
    }
}
