// Stand-in backend: reads a document picture with Debian's tesseract-ocr (simplified Chinese,
// tesseract-ocr-chi-sim) and picks fields by their printed labels, as the OCR service does.
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OcrReader {
	static final String[] ID_FRONT = { "姓名", "公民身份号码" };
	static final String[] VEHICLE = { "号牌号码", "车辆识别代号", "发动机号码", "所有人" };
	static final String[] ID_BACK = { "签发机关", "有效期限" };
	static final String[] VEHICLE_COPY = { "号牌号码", "档案编号" };
	private static final Pattern BANK_NUMBER = Pattern.compile("\\d{16,19}");

	private OcrReader() {
	}

	/** The labels printed on a document of the app's OCR type (1..4; anything else: none). */
	static String[] labels(int type) {
		switch (type) {
		case 1:
			return ID_FRONT;
		case 2:
			return VEHICLE;
		case 3:
			return ID_BACK;
		case 4:
			return VEHICLE_COPY;
		default:
			return new String[0];
		}
	}

	/** The text tesseract reads in the picture (JPEG or PNG), one line per printed line. */
	public static String read(byte[] picture) throws IOException {
		File file = File.createTempFile("ocr", ".img");
		try {
			Files.write(file.toPath(), picture);
			ProcessBuilder pb = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", "chi_sim", "--psm", "6");
			pb.environment().put("OMP_THREAD_LIMIT", "1");
			pb.redirectError(ProcessBuilder.Redirect.DISCARD);
			Process p = pb.start();
			byte[] out = p.getInputStream().readAllBytes();
			if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
				p.destroy();
				throw new IOException("tesseract could not read the picture");
			}
			return new String(out, StandardCharsets.UTF_8);
		} catch (InterruptedException e) {
			throw new IOException(e);
		} finally {
			file.delete();
		}
	}

	/**
	 * The value after each label found: the rest of its line, spaces and a leading colon dropped
	 * (tesseract spaces out Chinese characters). Labels not found are left out.
	 */
	public static Map<String, String> fields(String text, String... labels) {
		Map<String, String> found = new LinkedHashMap<>();
		for (String line : text.split("\n")) {
			String plain = line.replaceAll("\\s+", "");
			for (String label : labels) {
				int at = plain.indexOf(label);
				if (at >= 0 && !found.containsKey(label)) {
					String value = plain.substring(at + label.length()).replaceFirst("^[:：]", "");
					if (!value.isEmpty()) {
						found.put(label, value);
					}
				}
			}
		}
		return found;
	}

	/** A bank card number: the first run of 16 to 19 digits once spaces are dropped, or "". */
	public static String bankNumber(String text) {
		for (String line : text.split("\n")) {
			Matcher m = BANK_NUMBER.matcher(line.replaceAll("\\s+", ""));
			if (m.find()) {
				return m.group();
			}
		}
		return "";
	}
}
