package unnamed;

/**
 * Decodes the body of a server frame before it is dispatched.
 */
public final class PayloadCodec {

	/**
	 * The body comes as is.
	 */
	public static byte[] decode(final byte[] data) {
		return data;
	}
}
