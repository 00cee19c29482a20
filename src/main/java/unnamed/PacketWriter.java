/*
 * Collects one packet body in memory through a DataOutputStream over a byte buffer, swallowing the
 * IOException of each write. One constructor starts the body with given bytes, the other records a
 * type for getType. The static helpers build standalone frames: a ping of a 1 flag, the given
 * short and a zero int, and a data frame of a 0 flag, the constant 6201, the payload length and
 * the payload.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketWriter {
	
	private short type = 0;
	public boolean needsLocalAddress = false;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final DataOutputStream output;

	public PacketWriter(final byte[] array) {
        this.output = new DataOutputStream(this.buffer);
        this.writeBytes(array);
    }

    public PacketWriter(final short type) {
        this.output = new DataOutputStream(this.buffer);
        this.type = type;
    }

    public final void writeString(final String s) {
        try {
            // NUL characters become spaces first; a null string throws NullPointerException, and a
            // string too long for writeUTF's two-byte length is dropped with nothing written.
            this.output.writeUTF(s.replace('\0', ' '));
        }
        catch (IOException ex) {}
    }

    public final void writeLong(final long n) {
        try {
            this.output.writeLong(n);
        }
        catch (IOException ex) {}
    }

    public final void writeInt(final int n) {
        try {
            this.output.writeInt(n);
        }
        catch (IOException ex) {}
    }

    public final void writeShort(final short n) {
        try {
            this.output.writeShort(n);
        }
        catch (IOException ex) {}
    }

    public final void writeByte(final byte b) {
        try {
            this.output.writeByte(b);
        }
        catch (IOException ex) {}
    }

    public final void writeBytes(final byte[] array) {
        try {
            this.output.write(array);
        }
        catch (IOException ex) {}
    }

    public final short getType() {
        return this.type;
    }

    /**
     * DataOutputStream keeps no buffer of its own, so the bytes are complete without a flush.
     */
    public final byte[] toByteArray() {
        return this.buffer.toByteArray();
    }

    /**
     * Writes through this stream land in the same body.
     */
    public final DataOutputStream getStream() {
        return this.output;
    }

    /**
     * Seven bytes: 1, the two bytes of n and four zeros.
     */
    public static byte[] createPingPacket(final short n) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(1);
            dataOutputStream.writeShort(n);
            dataOutputStream.writeInt(0);
            dataOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        }
        catch (IOException ex) {
            return null;
        }
    }

    public static byte[] createPacket(final short n, final byte[] array) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeByte(0);
            dataOutputStream.writeShort(6201);
            // A null payload is sent as length 0; a 10-byte payload gives a 17-byte frame.
            if (array != null) {
                dataOutputStream.writeInt(array.length);
                dataOutputStream.write(array);
            }
            else {
                dataOutputStream.writeInt(0);
            }
            dataOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        }
        catch (IOException ex) {
            return null;
        }
    }
}
