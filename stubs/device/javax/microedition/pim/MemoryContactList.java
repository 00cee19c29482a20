// Stand-in for the phone's device: the phone book behind the JSR-75 contact list, held in memory.
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The phone book: committed contacts by UID, shared by every open list. Supports formatted name, name, phone
 * (home, mobile, work, fax), e-mail, address, note and UID. A commit assigns a UID when the contact has none; a UID
 * set by the caller before the first commit is kept when no other contact holds it.
 */
final class MemoryContactList implements ContactList {

	/** Committed contacts, each stored as a private copy (MemoryContact). */
	static final Vector book = new Vector();
	private static int nextUid = 1;

	private static final int[] FIELDS = { Contact.FORMATTED_NAME, Contact.NAME, Contact.TEL, Contact.EMAIL, Contact.ADDR, Contact.NOTE, Contact.UID };

	private final int mode;
	private boolean open = true;

	MemoryContactList(int mode) {
		this.mode = mode;
	}

	public void close() throws PIMException {
		checkOpen();
		open = false;
	}

	public Enumeration items() throws PIMException {
		checkOpen();
		if (mode == PIM.WRITE_ONLY) {
			throw new SecurityException("list is write-only");
		}
		Vector copies = new Vector();
		synchronized (book) {
			for (int i = 0; i < book.size(); i++) {
				copies.addElement(((MemoryContact) book.elementAt(i)).copy(this));
			}
		}
		return copies.elements();
	}

	public boolean isSupportedField(int field) {
		for (int i = 0; i < FIELDS.length; i++) {
			if (FIELDS[i] == field) {
				return true;
			}
		}
		return false;
	}

	public int[] getSupportedFields() {
		int[] copy = new int[FIELDS.length];
		System.arraycopy(FIELDS, 0, copy, 0, FIELDS.length);
		return copy;
	}

	public int getFieldDataType(int field) {
		if (!isSupportedField(field)) {
			throw new IllegalArgumentException("field " + field);
		}
		return field == Contact.NAME || field == Contact.ADDR ? PIMItem.STRING_ARRAY : PIMItem.STRING;
	}

	public int[] getSupportedAttributes(int field) {
		if (field == Contact.TEL) {
			return new int[] { Contact.ATTR_MOBILE, Contact.ATTR_HOME, Contact.ATTR_WORK, Contact.ATTR_FAX };
		}
		return new int[0];
	}

	public int stringArraySize(int field) {
		if (field == Contact.NAME) {
			return 5;
		}
		if (field == Contact.ADDR) {
			return 7;
		}
		throw new IllegalArgumentException("not a string array field: " + field);
	}

	public Contact createContact() {
		return new MemoryContact(this, null);
	}

	public void removeContact(Contact contact) throws PIMException {
		checkWritable();
		synchronized (book) {
			int index = indexOf(((MemoryContact) contact).uid);
			if (index < 0) {
				throw new PIMException("contact is not in the list");
			}
			book.removeElementAt(index);
		}
	}

	/** Stores the contact's values under its UID, assigning one when needed. */
	void commit(MemoryContact contact) throws PIMException {
		checkWritable();
		synchronized (book) {
			if (contact.uid == null) {
				String wanted = contact.countValues(Contact.UID) > 0 ? contact.getString(Contact.UID, 0) : null;
				if (wanted == null || wanted.length() == 0 || indexOf(wanted) >= 0) {
					do {
						wanted = String.valueOf(nextUid++);
					} while (indexOf(wanted) >= 0);
				}
				contact.uid = wanted;
			}
			contact.setUid();
			int index = indexOf(contact.uid);
			MemoryContact stored = contact.copy(this);
			if (index < 0) {
				book.addElement(stored);
			} else {
				book.setElementAt(stored, index);
			}
		}
	}

	private static int indexOf(String uid) {
		for (int i = 0; i < book.size(); i++) {
			if (((MemoryContact) book.elementAt(i)).uid.equals(uid)) {
				return i;
			}
		}
		return -1;
	}

	private void checkOpen() throws PIMException {
		if (!open) {
			throw new PIMException("list is closed");
		}
	}

	private void checkWritable() throws PIMException {
		checkOpen();
		if (mode == PIM.READ_ONLY) {
			throw new SecurityException("list is read-only");
		}
	}

	/** One contact: per field, a Vector of {Integer attributes, value}. */
	static final class MemoryContact implements Contact {
		private final MemoryContactList list;
		private final Hashtable fields = new Hashtable();
		String uid;

		MemoryContact(MemoryContactList list, String uid) {
			this.list = list;
			this.uid = uid;
		}

		MemoryContact copy(MemoryContactList owner) {
			MemoryContact copy = new MemoryContact(owner, uid);
			Enumeration keys = fields.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Vector values = (Vector) fields.get(key);
				Vector copied = new Vector();
				for (int i = 0; i < values.size(); i++) {
					Object[] entry = (Object[]) values.elementAt(i);
					Object value = entry[1] instanceof String[] ? ((String[]) entry[1]).clone() : entry[1];
					copied.addElement(new Object[] { entry[0], value });
				}
				copy.fields.put(key, copied);
			}
			return copy;
		}

		void setUid() {
			Vector values = new Vector();
			values.addElement(new Object[] { new Integer(0), uid });
			fields.put(new Integer(Contact.UID), values);
		}

		public int[] getFields() {
			Vector present = new Vector();
			for (int i = 0; i < FIELDS.length; i++) {
				if (countValues(FIELDS[i]) > 0) {
					present.addElement(new Integer(FIELDS[i]));
				}
			}
			int[] result = new int[present.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = ((Integer) present.elementAt(i)).intValue();
			}
			return result;
		}

		public int countValues(int field) {
			check(field);
			Vector values = (Vector) fields.get(new Integer(field));
			return values == null ? 0 : values.size();
		}

		public int getAttributes(int field, int index) {
			return ((Integer) entry(field, index)[0]).intValue();
		}

		public String getString(int field, int index) {
			checkType(field, PIMItem.STRING);
			return (String) entry(field, index)[1];
		}

		public String[] getStringArray(int field, int index) {
			checkType(field, PIMItem.STRING_ARRAY);
			return (String[]) ((String[]) entry(field, index)[1]).clone();
		}

		/**
		 * No supported field has type BOOLEAN, DATE or INT, so checkType always throws before the
		 * fixed value is returned; JSR-75 returns the stored value for a field of that type.
		 */
		public boolean getBoolean(int field, int index) {
			checkType(field, PIMItem.BOOLEAN);
			return false;
		}

		public long getDate(int field, int index) {
			checkType(field, PIMItem.DATE);
			return 0L;
		}

		public int getInt(int field, int index) {
			checkType(field, PIMItem.INT);
			return 0;
		}

		public void addString(int field, int attributes, String value) {
			checkType(field, PIMItem.STRING);
			if (value == null) {
				throw new NullPointerException();
			}
			add(field, attributes, value);
		}

		public void addStringArray(int field, int attributes, String[] value) {
			checkType(field, PIMItem.STRING_ARRAY);
			if (value.length != list.stringArraySize(field)) {
				throw new IllegalArgumentException("array size " + value.length);
			}
			add(field, attributes, value.clone());
		}

		/**
		 * As with the getters above, checkType always throws here because no supported field has
		 * type BOOLEAN, DATE or INT, so nothing is stored; JSR-75 stores the value on a field of
		 * that type.
		 */
		public void addBoolean(int field, int attributes, boolean value) {
			checkType(field, PIMItem.BOOLEAN);
		}

		public void addDate(int field, int attributes, long value) {
			checkType(field, PIMItem.DATE);
		}

		public void addInt(int field, int attributes, int value) {
			checkType(field, PIMItem.INT);
		}

		public void removeValue(int field, int index) {
			entry(field, index);
			Vector values = (Vector) fields.get(new Integer(field));
			values.removeElementAt(index);
			if (values.size() == 0) {
				fields.remove(new Integer(field));
			}
		}

		public void commit() throws PIMException {
			list.commit(this);
		}

		private void add(int field, int attributes, Object value) {
			Integer key = new Integer(field);
			Vector values = (Vector) fields.get(key);
			if (values == null) {
				values = new Vector();
				fields.put(key, values);
			}
			int supported = 0;
			int[] attrs = list.getSupportedAttributes(field);
			for (int i = 0; i < attrs.length; i++) {
				supported |= attrs[i];
			}
			values.addElement(new Object[] { new Integer(attributes & supported), value });
		}

		private Object[] entry(int field, int index) {
			check(field);
			Vector values = (Vector) fields.get(new Integer(field));
			if (values == null || index < 0 || index >= values.size()) {
				throw new IndexOutOfBoundsException("field " + field + " index " + index);
			}
			return (Object[]) values.elementAt(index);
		}

		private void check(int field) {
			if (!list.isSupportedField(field)) {
				throw new UnsupportedFieldException("field " + field);
			}
		}

		private void checkType(int field, int type) {
			check(field);
			if (list.getFieldDataType(field) != type) {
				throw new IllegalArgumentException("field " + field + " is not of type " + type);
			}
		}
	}
}
