// Stand-in backend: one program on 127.0.0.1 standing in for the servers the app talks to
// (registration, login/dispatch, relay upload/download, update, web, push). It loads its records
// from stubs/backend/data.txt and changes them as the app sends registrations, uploads and reports.
//   mvn -q exec:java -Dexec.mainClass=backend.Backend        (the app's default ports)
// Tests call Backend.start(true) for free ports and point the app's ServerPrefs at them.
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Backend {
	public static final String HOST = "127.0.0.1";
	public static final File DATA_FILE = new File("stubs/backend/data.txt");

	public final Data data;
	private final Map<String, Integer> ports = new LinkedHashMap<>();
	private final List<TcpServer> servers = new ArrayList<>();
	private WebServer web;
	/** The desk side of the video survey: the message server and the voice relay. */
	public MessageServer message;
	public VoiceServer voice;
	/** The desk side of the case dispatch queue. */
	public Dispatch dispatch;

	private Backend(Data data) {
		this.data = data;
	}

	/** Starts every server, on free ports or on the app's default ports. */
	public static Backend start(boolean freePorts) throws IOException {
		Backend b = new Backend(Data.load(DATA_FILE, Files.createTempDirectory("backend-files").toFile()));
		b.web = new WebServer(freePorts ? 0 : 3201);
		b.ports.put("web", b.web.port());
		b.add("registration", new RegistrationServer(b.data, freePorts ? 0 : 3211));
		b.add("update", new UpdateServer(b.data, freePorts ? 0 : 3215));
		ForwardServer forward = new ForwardServer(b.data, freePorts ? 0 : 3304);
		b.add("photoUp", forward);
		b.add("photoDown", new DownloadServer(b.data, freePorts ? 0 : 3307));
		b.add("login", new LoginServer(b, freePorts ? 0 : 3300));
		b.add("push", new PushServer(b.data, freePorts ? 0 : 3213));
		WebRoutesBranches.register(b);
		b.add("videoUp", new VideoServer(b.data, freePorts ? 0 : 3305));
		b.voice = new VoiceServer(b.data, freePorts ? 0 : 3306, freePorts ? 0 : 3309);
		b.add("voiceUp", b.voice.up);
		b.add("voiceDown", b.voice.down);
		b.message = new MessageServer(b, freePorts ? 0 : 3302);
		b.add("message", b.message);
		forward.onUpload = b.message::fileUploaded;
		WebRoutesVideo.register(b);
		WebRoutesClaims.register(b);
		b.add("ocr", new OcrServer(b.data, freePorts ? 0 : 3223));
		WebRoutesOcr.register(b);
		WebRoutesPolicy.register(b);
		WebRoutesReport.register(b);
		b.dispatch = new Dispatch(b);
		return b;
	}

	private void add(String name, TcpServer server) {
		servers.add(server);
		ports.put(name, server.port());
	}

	public WebServer web() {
		return web;
	}

	/** The port a server listens on, 0 for one that is not running. */
	public int port(String name) {
		Integer p = ports.get(name);
		return p == null ? 0 : p;
	}

	public void stop() {
		for (TcpServer s : servers) {
			s.close();
		}
		web.close();
	}

	public static void main(String[] args) throws Exception {
		Backend b = start(args.length > 0 && args[0].equals("--free-ports"));
		for (Map.Entry<String, Integer> e : b.ports.entrySet()) {
			System.out.println(e.getKey() + " " + HOST + ":" + e.getValue());
		}
		System.out.println("files " + b.data.files);
		Thread.currentThread().join();
	}
}
