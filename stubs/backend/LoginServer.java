// Stand-in backend: the login / dispatch-address server. Request: '@', 4 ASCII digits, Base64
// (with line breaks) of 0x6D 0x05 0x01 + GB2312 "phone#phone#userCode#". Reply: '@', 4 ASCII
// digits (body + 3), 0x6D 0x05 0x02, then the GB2312 body "msgIp#msgIp#relayIp#relayIp#msgPort#
// videoUp#voiceUp#photoUp#videoDown#voiceDown#photoDown#caseNumUrl*caseCancelUrl#state#", where
// state 1 means the desk already holds this phone's video case.
package backend;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Base64;

public class LoginServer extends TcpServer {
	private final Backend backend;

	public LoginServer(Backend backend, int port) throws IOException {
		super(backend.data, port);
		this.backend = backend;
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] header = Wire.read(in, 5);
		int len = Integer.parseInt(new String(header, 1, 4, "US-ASCII"));
		byte[] plain = Base64.getMimeDecoder().decode(Wire.read(in, len));
		String[] f = new String(plain, 3, plain.length - 3, Wire.GB).split("#");
		String phone = f[0];
		String ip = Backend.HOST;
		String web = "http://" + ip + ":" + backend.port("web") + "/AxatpServer/";
		boolean inVideo = data.find("dispatch", "phone", phone) != null
				&& "video".equals(data.find("dispatch", "phone", phone).get("state"));
		String body = ip + "#" + ip + "#" + ip + "#" + ip + "#" + backend.port("message") + "#"
				+ backend.port("videoUp") + "#" + backend.port("voiceUp") + "#" + backend.port("photoUp") + "#"
				+ backend.port("videoDown") + "#" + backend.port("voiceDown") + "#" + backend.port("photoDown") + "#"
				+ web + "CaseNum?phone=*" + web + "CaseCancel?phone=#" + (inVideo ? "1" : "0") + "#";
		Wire.writePacket(socket.getOutputStream(), 0x6D, 0x05, 2, body);
	}
}
