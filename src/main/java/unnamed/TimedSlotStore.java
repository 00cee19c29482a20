package unnamed;

/**
 * Table of 28-byte slots. Each slot holds an id, a value, an extra int
 * and the time of its last use.
 */
public final class TimedSlotStore {
	/**
	 * Each 28-byte slot holds the id at 0, the value at 4, the extra int at 8 and the last-use
	 * time in milliseconds at 12, all big-endian. An id of 0 marks a free slot.
	 */
	private byte[] data;
	/** free slots that still hold a value */
	private int releasedCount = 0;
	/** free slots without a value */
	private int freeCount = 0;

	public TimedSlotStore(byte[] data) {
		this.data = data;
		releasedCount = 0;
		long currentTimeMillis = System.currentTimeMillis();
		for(int n = 0; n < this.data.length; n += 28) {
			int id = readInt(this.data, n);
			int offset = n + 12;
			long lastUsed = (this.data[offset] & 0xffL) << 56 | (this.data[offset + 1] & 0xffL) << 48
				| (this.data[offset + 2] & 0xffL) << 40 | (this.data[offset + 3] & 0xffL) << 32
				| (this.data[offset + 4] & 0xffL) << 24 | (this.data[offset + 5] & 0xffL) << 16
				| (this.data[offset + 6] & 0xffL) << 8 | this.data[offset + 7] & 0xffL;
			// slots unused for three days are released
			if((id == 0) || (lastUsed + 259200000L < currentTimeMillis)) {
				if(id != 0) {
					writeInt(this.data, n, 0);
				}
				if(readInt(this.data, n + 4) > 0) {
					releasedCount++;
				} else {
					freeCount++;
				}
			}
		}
	}

	public TimedSlotStore(int capacity) {
		// 700 bytes hold 25 slots of 28, matching freeCount.
		data = new byte[700];
		for(int n = 0; n < data.length; ++n) {
			data[n] = 0;
		}
		freeCount = 25;
	}

	public final int getReleasedCount() {
		return releasedCount;
	}

	public final int getFreeCount() {
		return freeCount;
	}

	/**
	 * Returns the value stored for the id and refreshes its time of use.
	 *
	 *@return 0 if the id is not stored
	 */
	public final int getValue(int id) {
		int value = 0;
		for(int offset = 0; offset < this.data.length; offset += 28) {
			int slotId;
			if((slotId = readInt(this.data, offset)) == id) {
				value = readInt(this.data, offset + 4);
				writeLong(this.data, offset + 12, System.currentTimeMillis());
				break;
			}
		}
		return value;
	}

	/**
	 * Only the first free slot is used. A held value equal to value is reused and returned. An
	 * empty slot gets the new value, which is returned. Returns 0 when no slot is free.
	 */
	public final int allocate(int id, int value, int extra) {
		int slot = 0;
		long currentTimeMillis = System.currentTimeMillis();
		int offset = 0;
		while(offset < this.data.length) {
			int slotId = readInt(this.data, offset);
			if(releasedCount > 0 && slotId != 0 || slotId != 0) {
				offset += 28;
				continue;
			}
			if((value > 0) && (readInt(this.data, offset + 4) == value)) {
				writeInt(this.data, offset, id);
				writeInt(this.data, offset + 8, extra);
				writeLong(this.data, offset + 12, currentTimeMillis);
				releasedCount--;
				return value;
			}
			if(readInt(this.data, offset + 4) == 0) {
				writeInt(this.data, offset, id);
				writeInt(this.data, offset + 4, value);
				writeInt(this.data, offset + 8, extra);
				writeLong(this.data, offset + 12, currentTimeMillis);
				freeCount--;
				slot = value;
			}
			break;
		}
		return slot;
	}

	/**
	 * Returns the value of the first free slot that still holds one, or 0 if there is none.
	 */
	public final int findReleasedValue() {
		for(int offset = 0; offset < data.length; offset += 28) {
			if((readInt(data, offset) == 0) && (readInt(data, offset + 4) > 0)) {
				return readInt(data, offset + 4);
			}
		}
		return 0;
	}

	private static int readInt(byte[] bytes, int offset) {
		return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
	}

	private static void writeInt(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte)(value >>> 24);
		bytes[offset + 1] = (byte)(value >> 16);
		bytes[offset + 2] = (byte)(value >> 8);
		bytes[offset + 3] = (byte)value;
	}

	private static void writeLong(byte[] bytes, int offset, long value) {
		writeInt(bytes, offset, (int)(value >> 32));
		writeInt(bytes, offset + 4, (int)value);
	}

	/**
	 * Returns the store's own array, so later allocations change it.
	 */
	public final byte[] getData() {
		return data;
	}

}//class
