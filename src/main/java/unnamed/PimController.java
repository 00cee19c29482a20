package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

/**
 * Phone book access for PimMenu through JSR-75: each contact becomes an InfoList of Settings
 * (type = the PIM data type, id = the field, sub = the value's attributes), and edited InfoLists
 * are written back to the phone.
 */
public final class PimController {
	private PimMenu menu;
	private ContactList list;
	/** Attribute bits kept from each value; PimMenu passes 1023, all ten JSR-75 ATTR bits. */
	private int attributeMask;

	public PimController(PimMenu menu) {
		this.menu = menu;
	}

	/**
	 * Opens the phone's contact list and hands every contact to the menu under its UID.
	 */
	public final void open(int attributeMask) {
		this.attributeMask = attributeMask;
		try {
			if (this.list == null) {
				this.list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
			}
			Enumeration contacts = this.list.items();
			while (contacts.hasMoreElements()) {
				Contact contact = (Contact) contacts.nextElement();
				this.menu.addContact(contact.getString(Contact.UID, 0), this.toInfo(contact));
			}
		} catch (Exception e) {
			Log.write("PIM open: " + e.toString());
		}
	}

	private InfoList toInfo(Contact contact) {
		InfoList info = new InfoList();
		int[] fields = contact.getFields();
		for (int i = 0; i < fields.length; i++) {
			int field = fields[i];
			for (int index = 0; index < contact.countValues(field); index++) {
				int attributes = contact.getAttributes(field, index) & this.attributeMask;
				switch (this.list.getFieldDataType(field)) {
					case PIMItem.BOOLEAN:
						info.add(new Setting(field, attributes, 1, contact.getBoolean(field, index)));
						break;
					case PIMItem.DATE:
						info.add(new Setting(field, attributes, 2, contact.getDate(field, index)));
						break;
					case PIMItem.INT:
						info.add(new Setting(field, attributes, 3, contact.getInt(field, index)));
						break;
					case PIMItem.STRING:
						info.add(new Setting(field, attributes, 4, contact.getString(field, index)));
						break;
					case PIMItem.STRING_ARRAY:
						info.add(new Setting(field, attributes, 5, contact.getStringArray(field, index)));
						break;
				}
			}
		}
		return info;
	}

	/**
	 * Opens an empty form (PimMenu.addContact with no id): one blank value per field the phone
	 * supports, with the field's first supported attribute.
	 */
	public final void create() {
		InfoList info = new InfoList();
		int[] fields = this.list.getSupportedFields();
		for (int i = 0; i < fields.length; i++) {
			int field = fields[i];
			if (field == Contact.UID) {
				continue;
			}
			int[] attributes = this.list.getSupportedAttributes(field);
			int attribute = attributes.length > 0 ? attributes[0] : 0;
			switch (this.list.getFieldDataType(field)) {
				case PIMItem.BOOLEAN:
					info.add(new Setting(field, attribute, 1, false));
					break;
				case PIMItem.DATE:
					info.add(new Setting(field, attribute, 2, 0L));
					break;
				case PIMItem.INT:
					info.add(new Setting(field, attribute, 3, 0));
					break;
				case PIMItem.STRING:
					info.add(new Setting(field, attribute, 4, ""));
					break;
				case PIMItem.STRING_ARRAY:
					String[] parts = new String[this.list.stringArraySize(field)];
					for (int j = 0; j < parts.length; j++) {
						parts[j] = "";
					}
					info.add(new Setting(field, attribute, 5, parts));
					break;
			}
		}
		this.menu.addContact(null, info);
	}

	/**
	 * Writes the contact to the phone: the one with this UID, or a new one when no contact has
	 * it (a null UID, or a contact restored from the record store). A new contact's UID is added
	 * to the InfoList.
	 */
	public final void add(InfoList info, String uid) {
		try {
			Contact contact = uid != null ? this.find(uid) : null;
			boolean created = contact == null;
			if (created) {
				contact = this.list.createContact();
			}
			Hashtable cleared = new Hashtable();
			for (int i = 0; i < info.items.size(); i++) {
				Setting setting = info.get(i);
				if (setting.id == Contact.UID) {
					// asks the phone to keep the stored UID; it may assign another
					if (created && setting.text != null && setting.text.length() > 0) {
						contact.addString(Contact.UID, 0, setting.text);
					}
					continue;
				}
				if (!this.list.isSupportedField(setting.id)) {
					continue;
				}
				Integer key = new Integer(setting.id);
				if (cleared.get(key) == null) {
					cleared.put(key, key);
					while (contact.countValues(setting.id) > 0) {
						contact.removeValue(setting.id, 0);
					}
				}
				switch (setting.type) {
					case 1:
						contact.addBoolean(setting.id, setting.sub, setting.boolValue);
						break;
					case 2:
						contact.addDate(setting.id, setting.sub, setting.longValue);
						break;
					case 3:
						contact.addInt(setting.id, setting.sub, setting.intValue);
						break;
					case 4:
						contact.addString(setting.id, setting.sub, setting.text != null ? setting.text : "");
						break;
					case 5:
						contact.addStringArray(setting.id, setting.sub, setting.values);
						break;
				}
			}
			contact.commit();
			if (uid == null) {
				info.add(new Setting(Contact.UID, 0, 4, contact.getString(Contact.UID, 0)));
			}
		} catch (Exception e) {
			Log.write("PIM save: " + e.toString());
		}
	}

	public final void update(InfoList info, String uid) {
		this.add(info, uid);
	}

	public final void delete(String uid) {
		try {
			Contact contact = this.find(uid);
			if (contact != null) {
				this.list.removeContact(contact);
			}
		} catch (Exception e) {
			Log.write("PIM delete: " + e.toString());
		}
	}

	private Contact find(String uid) throws Exception {
		Enumeration contacts = this.list.items();
		while (contacts.hasMoreElements()) {
			Contact contact = (Contact) contacts.nextElement();
			if (contact.countValues(Contact.UID) > 0 && uid.equals(contact.getString(Contact.UID, 0))) {
				return contact;
			}
		}
		return null;
	}
}
