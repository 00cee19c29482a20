// Stand-in for the phone's device: JSR-75 PIMException, which MicroEmulator lacks.
package javax.microedition.pim;

public class PIMException extends Exception {

	public PIMException(String message) {
		super(message);
	}
}
