package unnamed;

/**
 * Decodes the body of a server frame before it is dispatched.
 */
public final class PayloadCodec {

	/**
	 * The code shows no codec, so the plainest form is used: the body comes as is (the server
	 * stand-in's encoder mirrors it).
	 */
	public static byte[] decode(final byte[] data) {
		return data;
	}
}
