// Stand-in for the phone's device: JSR-75 PIM entry point; the phone book is held in memory.
package javax.microedition.pim;

/**
 * The phone's PIM. Only the contact list exists; every open list shares the same in-memory phone book, which lives
 * as long as the emulator does. The device announces it with the system property microedition.pim.version.
 */
public abstract class PIM {

	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;
	public static final int WRITE_ONLY = 2;
	public static final int READ_WRITE = 3;

	private static PIM instance;

	protected PIM() {
	}

	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new PIM() {
				public PIMList openPIMList(int pimListType, int mode) throws PIMException {
					if (pimListType != CONTACT_LIST) {
						throw new PIMException("list type not supported: " + pimListType);
					}
					if (mode < READ_ONLY || mode > READ_WRITE) {
						throw new IllegalArgumentException("mode " + mode);
					}
					return new MemoryContactList(mode);
				}
			};
		}
		return instance;
	}

	public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
