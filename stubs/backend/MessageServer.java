// Stand-in backend: the message server, the long TCP connection of the video survey screen, with
// its desk side as Java methods (the operator's console: a test or a person calls them).
// Phone -> server: '@', type, 1, 0, uint16 LE length, GB2312 text. Server -> phone: type, int32 LE
// (0), int16 LE length, GB2312 text. A connection starts with type 11 (login: the phone number;
// answered 200 for a registered device, 201 otherwise) or type 41 (the resume query: answered
// once with the video and voice state the desk holds for that phone). Heartbeats (9) are echoed.
// Chat (type 37, the app's XML) is stored and relayed to the group's other members online; the
// desk posts into a group the same way; 38/39 announce a created/removed group.
package backend;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MessageServer extends TcpServer {
	/** One frame the phone sent. */
	public static final class Frame {
		public final int type;
		public final String text;

		Frame(int type, String text) {
			this.type = type;
			this.text = text;
		}

		@Override
		public String toString() {
			return type + ":" + text;
		}
	}

	private final Backend backend;
	private final Map<String, OutputStream> online = new ConcurrentHashMap<>();
	private final Map<String, List<Frame>> received = new ConcurrentHashMap<>();
	private final Map<String, String> videoOn = new ConcurrentHashMap<>();
	private final Map<String, String> voiceDev = new ConcurrentHashMap<>();

	public MessageServer(Backend backend, int port) throws IOException {
		super(backend.data, port);
		this.backend = backend;
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		Frame first = read(in);
		if (first.type == 41) {
			resume(out, first.text);
			return;
		}
		if (first.type != 11) {
			return;
		}
		String phone = first.text;
		log(phone, first);
		boolean known = data.find("device", "phone", phone) != null;
		write(out, 11, known ? "200" : "201");
		if (!known) {
			return;
		}
		online.put(phone, out);
		try {
			while (true) {
				Frame f = read(in);
				log(phone, f);
				if (f.type == 9) {
					write(out, 9, phone);
				} else if (f.type == 5) {
					String[] lngLat = f.text.split(",");
					data.add("gps", "phone", phone, "lng", lngLat[0], "lat", lngLat.length > 1 ? lngLat[1] : "");
				} else if (f.type == 37) {
					chat(phone, f.text);
				}
			}
		} finally {
			online.remove(phone, out);
		}
	}

	private static Frame read(DataInputStream in) throws IOException {
		byte[] h = Wire.read(in, 6);
		if (h[0] != '@') {
			throw new IOException("not a frame");
		}
		int len = (h[4] & 0xFF) | (h[5] & 0xFF) << 8;
		return new Frame(h[1] & 0xFF, new String(Wire.read(in, len), Wire.GB));
	}

	private static void write(OutputStream out, int type, String text) throws IOException {
		byte[] body = text == null ? new byte[0] : text.getBytes(Wire.GB);
		byte[] f = new byte[7 + body.length];
		f[0] = (byte) type;
		f[5] = (byte) body.length;
		f[6] = (byte) (body.length >> 8);
		System.arraycopy(body, 0, f, 7, body.length);
		synchronized (out) {
			out.write(f);
			out.flush();
		}
	}

	private void log(String phone, Frame f) {
		List<Frame> list = received.computeIfAbsent(phone, p -> new ArrayList<>());
		synchronized (list) {
			list.add(f);
		}
	}

	/** Answers the type-41 query: what the desk has running for this phone. */
	private void resume(OutputStream out, String xml) throws IOException {
		Matcher m = Pattern.compile("<DevHard>(.*?)</DevHard>").matcher(xml);
		String phone = m.find() ? m.group(1) : "";
		String dev = voiceDev.get(phone);
		StringBuilder sb = new StringBuilder("<Message><VideoStatus>").append(videoOn.containsKey(phone) ? 200 : 0)
				.append("</VideoStatus><AudioStatus>").append(dev != null ? 200 : 0).append("</AudioStatus>");
		if (dev != null) {
			sb.append("<AudioDevHard>").append(dev).append("</AudioDevHard><AudioUpPort>").append(backend.port("voiceUp"))
					.append("</AudioUpPort><AudioDownPort>").append(backend.port("voiceDown")).append("</AudioDownPort>");
		}
		write(out, 41, sb.append("</Message>").toString());
	}

	// ---- chat ----

	private Map<String, String> group(int num) {
		return data.find("group", "num", Integer.toString(num));
	}

	private void chat(String from, String xml) {
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("Message");
			for (int i = 0; i < list.getLength(); i++) {
				Element m = (Element) list.item(i);
				relay(Integer.parseInt(text(m, "GroupId")), from, text(m, "Type"), text(m, "Content"), text(m, "Title"));
			}
		} catch (Exception e) {
			// not chat XML: dropped
		}
	}

	private static String text(Element m, String tag) {
		NodeList n = m.getElementsByTagName(tag);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent();
	}

	/** Stores a group message and sends it to the group's members online, the sender aside. */
	private void relay(int groupNum, String from, String type, String content, String title) {
		Map<String, String> g = group(groupNum);
		if (g == null) {
			return;
		}
		data.add("chat", "group", Integer.toString(groupNum), "from", from, "type", type, "content", content, "title", title);
		String xml = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Messages version=\"1\"><Message><Type>" + type
				+ "</Type><Channel>group</Channel><GroupId>" + groupNum + "</GroupId><TargetId>" + groupNum
				+ "</TargetId><Content>" + escape(content) + "</Content><Title>" + escape(title)
				+ "</Title><Duration>0</Duration></Message></Messages>";
		toMembers(g, from, 37, xml);
	}

	private void toMembers(Map<String, String> g, String except, int type, String text) {
		for (String member : g.get("members").split(",")) {
			OutputStream out = online.get(member);
			if (out != null && !member.equals(except)) {
				try {
					write(out, type, text);
				} catch (IOException e) {
					online.remove(member, out);
				}
			}
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A chat file a member uploaded to the relay (voice 0x10, photo 0x11): announced to the others. */
	void fileUploaded(Map<String, String> upload) {
		String packet = upload.get("packet");
		if (upload.get("case").isEmpty() && (packet.equals("16") || packet.equals("17"))) {
			relay(Integer.parseInt(upload.get("group")), upload.get("phone"), packet.equals("17") ? "pic" : "audio", "",
					upload.get("name"));
		}
	}

	// ---- the desk side ----

	/** Sends a frame to the phone; false when it is not connected. */
	public boolean send(String phone, int type, String text) {
		OutputStream out = online.get(phone);
		if (out == null) {
			return false;
		}
		try {
			write(out, type, text);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isOnline(String phone) {
		return online.containsKey(phone);
	}

	public boolean startVideo(String phone) {
		videoOn.put(phone, "1");
		return send(phone, 21, "");
	}

	public boolean stopVideo(String phone) {
		videoOn.remove(phone);
		return send(phone, 22, "");
	}

	/** Opens voice through the relay; dev names the desk's end. */
	public boolean startVoice(String phone, String dev) {
		voiceDev.put(phone, dev);
		return send(phone, 2, "x#" + backend.port("voiceUp") + "#" + backend.port("voiceDown") + "#" + dev);
	}

	public boolean stopVoice(String phone) {
		String dev = voiceDev.remove(phone);
		return send(phone, 23, dev == null ? "" : dev);
	}

	/** A type-13 command: CMPS001$ photo, CMVL001$/CMVL101$ torch, CMM00<text>1$, CMVS001$/CMVS101$, controlL/R/U/D, CMVFBL<q>#<br>. */
	public boolean command(String phone, String cmd) {
		return send(phone, 13, cmd);
	}

	/** Asks the user's consent to view the video; the answer comes back as type 26 "from#askvideo#ok|cancel". */
	public boolean askVideo(String phone, String from, String caseNo) {
		return send(phone, 26, from + "#askvideo#" + caseNo);
	}

	/** Restarts the phone's video ("startvideoup") or audio ("startaudioup") upload. */
	public boolean restartUpload(String phone, String from, String what) {
		return send(phone, 26, from + "#" + what);
	}

	public boolean caseFinished(String phone) {
		return send(phone, 30, "");
	}

	/** Everything the phone sent since it first connected. */
	public List<Frame> received(String phone) {
		List<Frame> list = received.getOrDefault(phone, new ArrayList<>());
		synchronized (list) {
			return new ArrayList<>(list);
		}
	}

	/** Waits up to ms for a frame of this type whose text starts with prefix. */
	public Frame await(String phone, int type, String prefix, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			for (Frame f : received(phone)) {
				if (f.type == type && f.text.startsWith(prefix)) {
					return f;
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** The desk writes into a case group. */
	public void post(int groupNum, String from, String text) {
		relay(groupNum, from, "text", text, "");
	}

	/** The desk sends a picture ("pic") or voice note ("audio") into a group: stored, then announced. */
	public void postFile(int groupNum, String from, String type, byte[] file) throws IOException {
		File dir = new File(data.files, "group-" + groupNum);
		dir.mkdirs();
		String name = System.currentTimeMillis() + "_" + from + "." + ForwardServer.extension(file);
		Files.write(new File(dir, name).toPath(), file);
		data.add("upload", "phone", from, "group", Integer.toString(groupNum), "case", "", "kind", "", "type", "",
				"packet", "", "name", name, "file", "group-" + groupNum + "/" + name, "size", Integer.toString(file.length));
		relay(groupNum, from, type, "", name);
	}

	/** Opens a case group and tells its members online. */
	public void createGroup(int num, String caseNo, String... members) {
		data.add("group", "num", Integer.toString(num), "case", caseNo, "members", String.join(",", members));
		toMembers(group(num), null, 38, num + "#" + caseNo + "#" + String.join(",", members));
	}

	public void deleteGroup(int num) {
		Map<String, String> g = group(num);
		if (g != null) {
			data.remove("group", "num", Integer.toString(num));
			toMembers(g, null, 39, Integer.toString(num));
		}
	}
}
