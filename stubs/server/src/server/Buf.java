// Stand-in for the product's server: a growable big-endian byte buffer for frames and payloads.
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Buf {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	Buf b(int v) { try { out.writeByte(v); } catch (IOException e) { } return this; }
	Buf h(int v) { try { out.writeShort(v); } catch (IOException e) { } return this; }
	Buf i(int v) { try { out.writeInt(v); } catch (IOException e) { } return this; }
	Buf l(long v) { try { out.writeLong(v); } catch (IOException e) { } return this; }
	Buf s(String v) { try { out.writeUTF(v == null ? "" : v); } catch (IOException e) { } return this; }
	Buf raw(byte[] v) { if (v != null) { try { out.write(v); } catch (IOException e) { } } return this; }
	/** int length, then the bytes (Component.readBytes); null gives length 0. */
	Buf bytes(byte[] v) { i(v == null ? 0 : v.length); return raw(v); }
	int size() { return bytes.size(); }
	byte[] get() { return bytes.toByteArray(); }
}
