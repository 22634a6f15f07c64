// Stand-in backend: the registration server. Request: version 1, type 1, cmd, check 1, int32 LE
// total length, UTF-8 body "phone#phone#phone#phone#devId#...". cmd 1 checks the device, cmd 4
// asks for the number, cmd 2 registers. Reply: 4 bytes, int32 LE total length, UTF-8 body that
// starts with "[code]" and, for a known or newly registered device, the user list.
package backend;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class RegistrationServer extends TcpServer {

	public RegistrationServer(Data data, int port) throws IOException {
		super(data, port);
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] header = Wire.read(in, 8);
		int cmd = header[2];
		String body = new String(Wire.read(in, Wire.le32(header, 4) - 8), StandardCharsets.UTF_8);
		String[] f = body.split("#");
		String phone = f[0];
		String devId = f.length > 4 ? f[4] : "";
		String reply;
		if (cmd == 2) {
			data.remove("device", "phone", phone);
			data.add("device", "phone", phone, "dev", devId);
			reply = "[9]" + userList(phone);
		} else if (isRegistered(phone, devId)) {
			reply = "[0]" + userList(phone);
		} else {
			reply = "[1]";
		}
		byte[] text = reply.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(new byte[] { 1, 1, (byte) cmd, 1 });
		out.write(Wire.le32(text.length + 8));
		out.write(text);
		out.flush();
	}

	private boolean isRegistered(String phone, String devId) {
		for (Map<String, String> d : data.where("device", "phone", phone)) {
			if (devId.equals(d.get("dev"))) {
				return true;
			}
		}
		return false;
	}

	/** One segment: [phone][company]<cases of this phone><those still open>. */
	private String userList(String phone) {
		Map<String, String> company = data.find("company", "phone", phone);
		String name = company != null ? company.get("name") : data.rows("company").isEmpty() ? "" : data.rows("company").get(0).get("name");
		int cases = 0, open = 0;
		for (Map<String, String> c : data.where("case", "phone", phone)) {
			cases++;
			if (!"1".equals(c.get("status"))) {
				open++;
			}
		}
		return "[" + phone + "][" + name + "]<" + cases + "><" + open + ">";
	}
}
