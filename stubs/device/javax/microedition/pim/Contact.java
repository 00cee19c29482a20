// Stand-in for the phone's device: JSR-75 Contact, which MicroEmulator lacks.
package javax.microedition.pim;

public interface Contact extends PIMItem {

	int ADDR = 100;
	int EMAIL = 103;
	int FORMATTED_NAME = 105;
	int NAME = 106;
	int NOTE = 108;
	int TEL = 115;
	int UID = 117;

	int ATTR_FAX = 4;
	int ATTR_HOME = 8;
	int ATTR_MOBILE = 16;
	int ATTR_WORK = 512;
}
