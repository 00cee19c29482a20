// Stand-in for the phone's device: JSR-75 UnsupportedFieldException, which MicroEmulator lacks.
package javax.microedition.pim;

public class UnsupportedFieldException extends RuntimeException {

	public UnsupportedFieldException(String message) {
		super(message);
	}
}
