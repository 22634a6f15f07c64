// Stand-in backend: the relay's voice ports. Uplink: text packet 0x6C 0x02 0x01 "phone#phone#",
// ack 2, then records "HDTK" + 38 codec bytes, kept per phone for the desk to read. Downlink: a
// frame '@' 2 1 0 + uint16 LE length + the voice device id; the server then streams "HDTK" + 38
// bytes records of what the desk side speaks on that device (speak()).
package backend;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class VoiceServer {
	private static final byte[] MARK = { 'H', 'D', 'T', 'K' };
	private final Map<String, List<byte[]>> heard = new ConcurrentHashMap<>();
	private final Map<String, BlockingQueue<byte[]>> spoken = new ConcurrentHashMap<>();
	final TcpServer up, down;

	public VoiceServer(Data data, int upPort, int downPort) throws IOException {
		up = new TcpServer(data, upPort) {
			@Override
			protected void serve(Socket socket) throws IOException {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				Wire.Packet p = Wire.readPacket(in);
				Wire.ack(socket.getOutputStream(), p, 2);
				List<byte[]> frames = heard.computeIfAbsent(p.text.split("#")[0], k -> new ArrayList<>());
				while (true) {
					byte[] record = Wire.read(in, 42);
					if (record[0] != 'H' || record[3] != 'K') {
						throw new IOException("not a voice record");
					}
					synchronized (frames) {
						frames.add(java.util.Arrays.copyOfRange(record, 4, 42));
					}
				}
			}
		};
		down = new TcpServer(data, downPort) {
			@Override
			protected void serve(Socket socket) throws IOException {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] h = Wire.read(in, 6);
				String dev = new String(Wire.read(in, (h[4] & 0xFF) | (h[5] & 0xFF) << 8), Wire.GB);
				BlockingQueue<byte[]> queue = queue(dev);
				OutputStream out = socket.getOutputStream();
				try {
					while (true) {
						byte[] frame = queue.poll(10, TimeUnit.SECONDS);
						if (frame != null) {
							byte[] record = new byte[42];
							System.arraycopy(MARK, 0, record, 0, 4);
							System.arraycopy(frame, 0, record, 4, 38);
							out.write(record);
							out.flush();
						}
					}
				} catch (InterruptedException e) {
					// stopping
				}
			}
		};
	}

	private BlockingQueue<byte[]> queue(String dev) {
		return spoken.computeIfAbsent(dev, d -> new LinkedBlockingQueue<>());
	}

	/** The desk speaks on its voice device: 38-byte codec frames, sent down to the phone. */
	public void speak(String dev, List<byte[]> frames) {
		queue(dev).addAll(frames);
	}

	/** The 38-byte frames the phone sent up so far. */
	public List<byte[]> heard(String phone) {
		List<byte[]> frames = heard.getOrDefault(phone, new ArrayList<>());
		synchronized (frames) {
			return new ArrayList<>(frames);
		}
	}
}
