// Stand-in for the phone's device: JSR-75 PIMList, which MicroEmulator lacks.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

	void close() throws PIMException;

	Enumeration items() throws PIMException;

	boolean isSupportedField(int field);

	int[] getSupportedFields();

	int getFieldDataType(int field);

	int[] getSupportedAttributes(int field);

	int stringArraySize(int stringArrayField);
}
