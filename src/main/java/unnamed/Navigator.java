/*
 * Saves each value as bytes in a numbered record of a store, opening the store and closing it
 * again on every call. Readers turn the bytes back into the type or return its default. The
 * byte-array put and getBytes are synchronized on the class, so one write and one read never use a
 * store at once.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Numbered value slots kept in named record stores ("Options", "Book"). Slot n is record n + 1.
 * A stored record is a 1 byte marker followed by the value; an empty record is a slot never
 * written. Absent values read as -1 (int), 0 (short, long), false, or null (text and bytes):
 * a zero short is how MainCanvas sees soft keys that were never stored.
 */
public final class Navigator {

	/**
	 * Matches store names without opening any store, so the check never creates one.
	 */
	public static synchronized boolean exists(String store) {
		String[] names = RecordStore.listRecordStores();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(store)) {
					return true;
				}
			}
		}
		return false;
	}

	public static void put(String store, int slot, int value) {
		// Writes four bytes, high byte first, the order getInt reads them back in; 258 becomes {0,
		// 0, 1, 2}.
		put(store, slot, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
	}

	public static void put(String store, int slot, short value) {
		put(store, slot, new byte[] {(byte) (value >> 8), (byte) value});
	}

	public static void put(String store, int slot, long value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// DataOutputStream writes the eight bytes high byte first, which is the order getLong
			// rebuilds.
			new DataOutputStream(bytes).writeLong(value);
			put(store, slot, bytes.toByteArray());
		} catch (Exception e) {
			Log.write("Navigator: " + e.toString());
		}
	}

	public static void put(String store, int slot, boolean value) {
		put(store, slot, new byte[] {(byte) (value ? 1 : 0)});
	}

	public static void put(String store, int slot, String value) {
		try {
			put(store, slot, value.getBytes("UTF-8"));
		} catch (Exception e) {
			// The platform's default encoding is used when UTF-8 is not available; getString reads
			// it back the same way.
			put(store, slot, value.getBytes());
		}
	}

	public static synchronized void put(String store, int slot, byte[] value) {
		RecordStore rs = null;
		try {
			// true creates the store when it does not exist yet.
			rs = RecordStore.openRecordStore(store, true);
			byte[] record = new byte[value.length + 1];
			// The leading 1 marks a written slot, so even an empty string, stored as the one-byte
			// record {1}, is told apart from an empty padding record.
			record[0] = 1;
			System.arraycopy(value, 0, record, 1, value.length);
			// Empty records fill the ids up to this slot's one.
			while (rs.getNextRecordID() <= slot + 1) {
				// For slot 2 in a new store the next id is 1, so records 1, 2 and 3 are added
				// empty and record 3 is then set.
				rs.addRecord(new byte[0], 0, 0);
			}
			rs.setRecord(slot + 1, record, 0, record.length);
		} catch (Exception e) {
			// A failed write is only logged; the slot keeps its old contents.
			Log.write("Navigator: " + e.toString());
		} finally {
			close(rs);
		}
	}

	public static int getInt(String store, int slot) {
		byte[] b = getBytes(store, slot);
		// Fewer than four stored bytes, or none, give -1.
		return b != null && b.length >= 4 ? (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff : -1;
	}

	public static short getShort(String store, int slot) {
		byte[] b = getBytes(store, slot);
		return b != null && b.length >= 2 ? (short) ((b[0] & 0xff) << 8 | b[1] & 0xff) : 0;
	}

	public static long getLong(String store, int slot) {
		byte[] b = getBytes(store, slot);
		if (b == null || b.length < 8) {
			return 0L;
		}
		long value = 0L;
		for (int i = 0; i < 8; i++) {
			// Masking with 0xffL keeps a negative byte from filling the higher bits with ones.
			value = value << 8 | b[i] & 0xffL;
		}
		return value;
	}

	public static boolean getBoolean(String store, int slot) {
		byte[] b = getBytes(store, slot);
		return b != null && b.length > 0 && b[0] != 0;
	}

	public static String getString(String store, int slot) {
		byte[] b = getBytes(store, slot);
		if (b == null) {
			return null;
		}
		try {
			return new String(b, "UTF-8");
		} catch (Exception e) {
			return new String(b);
		}
	}

	public static synchronized byte[] getBytes(String store, int slot) {
		RecordStore rs = null;
		try {
			// false makes reading a missing store throw RecordStoreNotFoundException, which is
			// caught and gives null, instead of creating the store.
			rs = RecordStore.openRecordStore(store, false);
			// A slot past the last record id gives null without calling getRecord.
			if (slot + 1 < rs.getNextRecordID()) {
				byte[] record = rs.getRecord(slot + 1);
				// An empty padding record reads as an absent value.
				if (record != null && record.length > 0) {
					byte[] value = new byte[record.length - 1];
					System.arraycopy(record, 1, value, 0, value.length);
					return value;
				}
			}
		} catch (RecordStoreNotFoundException e) {
		} catch (Exception e) {
			Log.write("Navigator: " + e.toString());
		} finally {
			close(rs);
		}
		return null;
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
