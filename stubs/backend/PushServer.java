// Stand-in backend: the push server. Frames have a 9-byte big-endian header: head, type, int32
// sequence, encrypt, int16 body length, then a GB2312 body. The client sends head 2, type 1, the
// last sequence it holds and its client id (the phone). The server sends each message queued for
// that id after that sequence (type 1, body "com#msgtype#msgtag"), then new ones as they are
// queued, and an empty type-0 frame carrying the current sequence every 3 s, within the client's
// 6 s read timeout. Messages are the "push" records (client, seq, com, type, tag).
package backend;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

public class PushServer extends TcpServer {
	static final long KEEP_ALIVE_MS = 3000;
	private volatile boolean closed;

	public PushServer(Data data, int port) throws IOException {
		super(data, port);
	}

	/** Queues a message for a client id; returns its sequence number (the client's last + 1). */
	public static int queue(Data data, String clientId, String com, String msgType, String msgTag) {
		synchronized (data) {
			int seq = 0;
			for (Map<String, String> m : data.where("push", "client", clientId)) {
				seq = Math.max(seq, Integer.parseInt(m.get("seq")));
			}
			seq++;
			data.add("push", "client", clientId, "seq", String.valueOf(seq), "com", com, "type", msgType, "tag", msgTag);
			return seq;
		}
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] head = Wire.read(in, 9);
		int seq = (head[2] & 0xFF) << 24 | (head[3] & 0xFF) << 16 | (head[4] & 0xFF) << 8 | (head[5] & 0xFF);
		String client = new String(Wire.read(in, (head[7] & 0xFF) << 8 | (head[8] & 0xFF)), Wire.GB);
		OutputStream out = socket.getOutputStream();
		long lastWrite = System.currentTimeMillis();
		while (!closed) {
			int next = Integer.MAX_VALUE;
			Map<String, String> msg = null;
			for (Map<String, String> m : data.where("push", "client", client)) {
				int s = Integer.parseInt(m.get("seq"));
				if (s > seq && s < next) {
					next = s;
					msg = m;
				}
			}
			if (msg != null) {
				out.write(frame(1, next, msg.get("com") + "#" + msg.get("type") + "#" + msg.get("tag")));
				seq = next;
				lastWrite = System.currentTimeMillis();
				continue;
			}
			if (System.currentTimeMillis() - lastWrite >= KEEP_ALIVE_MS) {
				out.write(frame(0, seq, ""));
				lastWrite = System.currentTimeMillis();
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One frame in one array, so that it goes out in one write. */
	private static byte[] frame(int type, int seq, String text) {
		byte[] body = text.getBytes(Wire.GB);
		byte[] f = new byte[9 + body.length];
		f[0] = 2;
		f[1] = (byte) type;
		f[2] = (byte) (seq >> 24);
		f[3] = (byte) (seq >> 16);
		f[4] = (byte) (seq >> 8);
		f[5] = (byte) seq;
		f[7] = (byte) (body.length >> 8);
		f[8] = (byte) body.length;
		System.arraycopy(body, 0, f, 9, body.length);
		return f;
	}

	@Override
	public void close() {
		closed = true;
		super.close();
	}
}
