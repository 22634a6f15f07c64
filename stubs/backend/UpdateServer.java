// Stand-in backend: the update server. Request: int32 LE length, kind (1 check, 3 download), 1,
// int32 LE 1, ASCII version. Check reply: int32 LE length, flag (2 forced, 1 optional), 5 bytes,
// GB2312 "latest#notes", or the text "201" when the app is up to date. Download reply: the same
// header with the file length as int32 LE at offset 6; after the app's 5-byte ack, the APK bytes.
package backend;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

public class UpdateServer extends TcpServer {

	public UpdateServer(Data data, int port) throws IOException {
		super(data, port);
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int len = Wire.le32(Wire.read(in, 4), 0);
		byte[] request = Wire.read(in, len);
		String sent = new String(request, 6, len - 6, "US-ASCII");
		Map<String, String> latest = data.rows("version").get(0);
		OutputStream out = socket.getOutputStream();
		if (request[0] == 3) {
			byte[] apk = Files.readAllBytes(new File(latest.get("apk")).toPath());
			reply(out, 1, Wire.le32(apk.length));
			Wire.read(in, 5);
			out.write(apk);
			out.flush();
		} else if (compare(sent, latest.get("name")) >= 0) {
			reply(out, 1, "201".getBytes("US-ASCII"));
		} else {
			boolean forced = compare(sent, latest.get("minimum")) < 0;
			reply(out, forced ? 2 : 1, (latest.get("name") + "#" + latest.get("notes")).getBytes(Wire.GB));
		}
	}

	private static void reply(OutputStream out, int flag, byte[] text) throws IOException {
		byte[] body = new byte[6 + text.length];
		body[0] = (byte) flag;
		System.arraycopy(text, 0, body, 6, text.length);
		out.write(Wire.le32(body.length));
		out.write(body);
		out.flush();
	}

	/** Compares dotted version numbers part by part. */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i].trim()) : 0, i < y.length ? Integer.parseInt(y[i].trim()) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}
}
