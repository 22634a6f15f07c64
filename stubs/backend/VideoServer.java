// Stand-in backend: the relay's live video intake. Request: text packet 0x71 0x06 0x01
// "phone#phone#"; reply ack 2, then the phone streams records "Mtime" + int32 LE ms + one JPEG
// (FFD8 .. FFD9). Each frame is stored under files/video-<phone>/ and listed in the "video"
// table. Every second the server sends a beat ('@' "0016" 0x71 0x06 0x06 + 13 ASCII digits of
// its clock), which is also what lets the phone keep sending.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

public class VideoServer extends TcpServer {
	public VideoServer(Data data, int port) throws IOException {
		super(data, port);
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		Wire.Packet p = Wire.readPacket(in);
		String phone = p.text.split("#")[0];
		OutputStream out = socket.getOutputStream();
		if (phone.isEmpty()) {
			Wire.ack(out, p, 3);
			return;
		}
		Wire.ack(out, p, 2);
		Thread beat = new Thread(() -> {
			try {
				while (!socket.isClosed()) {
					Thread.sleep(1000);
					out.write(String.format("@0016%c%c%c%013d", (char) p.head, (char) p.type, (char) 6,
							System.currentTimeMillis()).getBytes("ISO-8859-1"));
					out.flush();
				}
			} catch (IOException | InterruptedException e) {
				// the phone went away
			}
		}, "VideoServer-beat");
		beat.setDaemon(true);
		beat.start();
		File dir = new File(data.files, "video-" + phone);
		dir.mkdirs();
		int n = 0;
		while (true) {
			byte[] tag = Wire.read(in, 9);
			if (tag[0] != 'M' || tag[1] != 't' || tag[4] != 'e') {
				throw new IOException("not a video record");
			}
			byte[] jpeg = readJpeg(in);
			File f = new File(dir, (++n) + ".jpg");
			Files.write(f.toPath(), jpeg);
			data.add("video", "phone", phone, "time", Integer.toUnsignedString(Wire.le32(tag, 5)), "file", dir.getName() + "/" + f.getName());
		}
	}

	/** Reads from the start-of-image marker through the end-of-image marker. */
	static byte[] readJpeg(DataInputStream in) throws IOException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		int prev = 0;
		while (true) {
			int b = in.readUnsignedByte();
			jpeg.write(b);
			if (prev == 0xFF && b == 0xD9 && jpeg.size() > 4) {
				return jpeg.toByteArray();
			}
			prev = b;
		}
	}
}
