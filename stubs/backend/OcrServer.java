// Stand-in backend: the card-scan OCR server (TCP). Request: a text packet 0x6C <type> 0x01
// "admin#device#null#pictureLength#1#", type 0x0C bank card, 0x0D ID card, 0x0F / 0x10 vehicle
// licence, 0x0E other; reply ack 2, then the JPEG; reply ack 7, then the GB2312 result text in one
// write: "[bankid:number]", "[id:number][name:name]", "plate|vin|engine|owner" or the text read
// (an empty field where nothing was read). Each answer is kept in the "ocr" table.
package backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Map;

public class OcrServer extends TcpServer {
	public OcrServer(Data data, int port) throws IOException {
		super(data, port);
	}

	@Override
	protected void serve(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		Wire.Packet p = Wire.readPacket(in);
		String[] f = p.text.split("#");
		int length = f.length > 3 && f[3].matches("\\d{1,9}") ? Integer.parseInt(f[3]) : -1;
		if (length <= 0 || length > ForwardServer.MAX_FILE) {
			Wire.ack(out, p, 3);
			return;
		}
		Wire.ack(out, p, 2);
		byte[] picture = Wire.read(in, length);
		Wire.ack(out, p, 7);
		String text;
		try {
			text = OcrReader.read(picture);
		} catch (IOException e) {
			text = "";
		}
		String result = result(p.type, text);
		byte[] reply = result.getBytes(Wire.GB);
		out.write(reply, 0, Math.min(reply.length, 1024));
		out.flush();
		data.add("ocr", "device", f[1], "type", Integer.toString(p.type), "result", result);
	}

	static String result(int type, String text) {
		switch (type) {
		case 0x0C:
			return "[bankid:" + OcrReader.bankNumber(text) + "]";
		case 0x0D:
			Map<String, String> id = OcrReader.fields(text, OcrReader.ID_FRONT);
			return "[id:" + id.getOrDefault("公民身份号码", "") + "][name:" + id.getOrDefault("姓名", "") + "]";
		case 0x0F:
		case 0x10:
			Map<String, String> v = OcrReader.fields(text, OcrReader.VEHICLE);
			String[] values = new String[OcrReader.VEHICLE.length];
			for (int i = 0; i < values.length; i++) {
				values[i] = v.getOrDefault(OcrReader.VEHICLE[i], "");
			}
			return String.join("|", values);
		default:
			return text.trim().replaceAll("\n\\s*\n", "\n");
		}
	}
}
