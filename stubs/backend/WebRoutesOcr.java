// Stand-in backend: the web server's document OCR (GetOcrInfo under both app paths). Form fields
// Ocrtype (1 ID front, 2 vehicle licence, 3 ID back, 4 licence copy page) and ImgaeParam (Base64
// JPEG). Reply JSON {"issuccess":"1"|"0","errorMessage":...,"returnJson":{"words_result":
// {label:{"words":value},...}}}; success when every label of the type was read, else no fields
// and the labels missed in errorMessage.
package backend;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;

public final class WebRoutesOcr {
	private WebRoutesOcr() {
	}

	static void register(Backend b) {
		b.web().route("/ExampleOcr/GetOcrInfo", WebRoutesOcr::getOcrInfo);
		b.web().route("/PeldeRioOcr/GetOcrInfo", WebRoutesOcr::getOcrInfo);
	}

	static String getOcrInfo(WebServer.Request r) {
		String[] labels;
		byte[] picture;
		try {
			labels = OcrReader.labels(Integer.parseInt(r.param("Ocrtype").trim()));
			picture = Base64.getDecoder().decode(r.param("ImgaeParam"));
		} catch (IllegalArgumentException e) {
			return answer(false, "请求参数错误", null);
		}
		if (labels.length == 0 || picture.length == 0) {
			return answer(false, "请求参数错误", null);
		}
		Map<String, String> fields;
		try {
			fields = OcrReader.fields(OcrReader.read(picture), labels);
		} catch (IOException e) {
			return answer(false, "图片无法识别", null);
		}
		StringBuilder missing = new StringBuilder();
		for (String label : labels) {
			if (!fields.containsKey(label)) {
				missing.append(missing.length() == 0 ? "" : "、").append(label);
			}
		}
		if (missing.length() > 0) {
			return answer(false, "未识别到" + missing, null);
		}
		return answer(true, "", fields);
	}

	private static String answer(boolean ok, String error, Map<String, String> fields) {
		StringBuilder words = new StringBuilder();
		if (fields != null) {
			for (Map.Entry<String, String> f : fields.entrySet()) {
				words.append(words.length() == 0 ? "" : ",").append(quote(f.getKey()))
						.append(":{\"words\":").append(quote(f.getValue())).append('}');
			}
		}
		return "{\"issuccess\":\"" + (ok ? "1" : "0") + "\",\"errorMessage\":" + quote(error)
				+ ",\"returnJson\":{\"words_result\":{" + words + "}}}";
	}

	static String quote(String s) {
		StringBuilder q = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				q.append('\\').append(c);
			} else if (c < 0x20) {
				q.append(String.format("\\u%04x", (int) c));
			} else {
				q.append(c);
			}
		}
		return q.append('"').toString();
	}
}
