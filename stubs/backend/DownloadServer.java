// Stand-in backend: the relay server's file download port. Request: '@', type 3, 1, 0, uint16 LE
// length, GB2312 "phone:fileName". Reply: chunks of status byte + int16 LE length + data: first a
// control chunk (status 2: int32 LE file length + text), then data chunks (status 0) and a last
// chunk (status 1). An unknown file closes the connection.
package backend;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

public class DownloadServer extends TcpServer {
	private static final int CHUNK = 32767;

	public DownloadServer(Data data, int port) throws IOException {
		super(data, port);
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] header = Wire.read(in, 6);
		int len = (header[4] & 0xFF) | (header[5] & 0xFF) << 8;
		String request = new String(Wire.read(in, len), Wire.GB);
		String name = request.substring(request.indexOf(':') + 1);
		Map<String, String> upload = data.find("upload", "name", name);
		if (upload == null) {
			return;
		}
		byte[] file = Files.readAllBytes(new File(data.files, upload.get("file")).toPath());
		OutputStream out = socket.getOutputStream();
		byte[] ok = "ok".getBytes(Wire.GB);
		byte[] control = new byte[4 + ok.length];
		System.arraycopy(Wire.le32(file.length), 0, control, 0, 4);
		System.arraycopy(ok, 0, control, 4, ok.length);
		chunk(out, 2, control, 0, control.length);
		int off = 0;
		do {
			int n = Math.min(CHUNK, file.length - off);
			chunk(out, off + n >= file.length ? 1 : 0, file, off, n);
			off += n;
		} while (off < file.length);
	}

	private static void chunk(OutputStream out, int status, byte[] b, int off, int n) throws IOException {
		out.write(new byte[] { (byte) status, (byte) n, (byte) (n >> 8) });
		out.write(b, off, n);
		out.flush();
	}
}
