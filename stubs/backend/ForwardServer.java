// Stand-in backend: the relay ("forward") server's file upload port. Request: a text packet
// "phone#phone#dev-or-group#fileLength#[kind*case*type*carType*#]"; reply ack 2 (send) or 3 (refused);
// then the file bytes; reply ack 7 (stored). Files are kept under files/case-<case>/ or
// files/group-<group>/ and listed in the "upload" table.
package backend;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class ForwardServer extends TcpServer {
	static final int MAX_FILE = 20 * 1024 * 1024;
	private static final AtomicInteger SEQ = new AtomicInteger();
	/** Told of each stored upload (the chat announces group files). */
	Consumer<Map<String, String>> onUpload;

	public ForwardServer(Data data, int port) throws IOException {
		super(data, port);
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		Wire.Packet p = Wire.readPacket(in);
		String[] f = p.text.split("#");
		int length;
		try {
			length = Integer.parseInt(f[3]);
		} catch (RuntimeException e) {
			length = -1;
		}
		if (f.length < 4 || f[0].isEmpty() || length <= 0 || length > MAX_FILE) {
			Wire.ack(socket.getOutputStream(), p, 3);
			return;
		}
		Wire.ack(socket.getOutputStream(), p, 2);
		byte[] file = Wire.read(in, length);
		String[] desc = f.length > 4 ? f[4].split("\\*") : new String[0];
		String kind = desc.length > 0 ? desc[0] : "";
		String caseNo = desc.length > 1 ? desc[1] : "";
		String type = desc.length > 2 ? desc[2] : "";
		String folder = caseNo.isEmpty() ? "group-" + f[2] : "case-" + caseNo;
		String name = System.currentTimeMillis() + "_" + SEQ.incrementAndGet() + "." + extension(file);
		File dir = new File(data.files, folder);
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), file);
		Map<String, String> row = data.add("upload", "phone", f[0], "group", f[2], "case", caseNo, "kind", kind, "type", type,
				"car", desc.length > 3 ? desc[3] : "", "packet", Integer.toString(p.type), "name", name,
				"file", folder + "/" + name, "size", Integer.toString(length));
		Wire.ack(socket.getOutputStream(), p, 7);
		if (onUpload != null) {
			onUpload.accept(row);
		}
	}

	static String extension(byte[] b) {
		if (b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
			return "jpg";
		}
		if (b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 'P') {
			return "png";
		}
		if (b.length > 3 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F') {
			return "wav";
		}
		return "bin";
	}
}
