// Stand-in backend: byte formats shared by the servers (little-endian ints, GB2312 text, the
// '@'-framed text packets and their 8-byte acks).
package backend;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class Wire {
	public static final Charset GB = Charset.forName("GB2312");

	private Wire() {
	}

	public static byte[] le32(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	public static int le32(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	public static byte[] read(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		new DataInputStream(in).readFully(b);
		return b;
	}

	/** Reads a text packet: '@', 4 ASCII digits (3 + text length), head, type, status, text. */
	public static Packet readPacket(InputStream in) throws IOException {
		byte[] header = read(in, 8);
		if (header[0] != '@') {
			throw new IOException("not a packet");
		}
		int len = Integer.parseInt(new String(header, 1, 4, "US-ASCII")) - 3;
		return new Packet(header[5], header[6], header[7], new String(read(in, len), GB));
	}

	/** The 8-byte acknowledgement: '@' "0003" head type code. */
	public static void ack(OutputStream out, Packet p, int code) throws IOException {
		out.write(new byte[] { '@', '0', '0', '0', '3', p.head, p.type, (byte) code });
		out.flush();
	}

	/** Writes a text packet with a plain GB2312 body. */
	public static void writePacket(OutputStream out, int head, int type, int status, String text) throws IOException {
		byte[] body = text.getBytes(GB);
		byte[] frame = new byte[body.length + 8];
		System.arraycopy(String.format("@%04d", body.length + 3).getBytes("US-ASCII"), 0, frame, 0, 5);
		frame[5] = (byte) head;
		frame[6] = (byte) type;
		frame[7] = (byte) status;
		System.arraycopy(body, 0, frame, 8, body.length);
		out.write(frame);
		out.flush();
	}

	public static final class Packet {
		public final byte head, type, status;
		public final String text;

		Packet(byte head, byte type, byte status, String text) {
			this.head = head;
			this.type = type;
			this.status = status;
			this.text = text;
		}
	}
}
