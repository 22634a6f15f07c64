// Stand-in backend: the servers' data. Loaded from a plain text file (one record per line:
// table<TAB>field=value<TAB>...; '#' starts a comment), then changed by what the app sends.
package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Data {
	private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
	/** Where uploaded and served files live. */
	public final File files;

	public Data(File files) {
		this.files = files;
	}

	public static Data load(File dataFile, File files) throws IOException {
		Data data = new Data(files);
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] cells = line.split("\t");
			String[] kv = new String[(cells.length - 1) * 2];
			for (int i = 1; i < cells.length; i++) {
				int eq = cells[i].indexOf('=');
				kv[2 * i - 2] = cells[i].substring(0, eq);
				kv[2 * i - 1] = cells[i].substring(eq + 1);
			}
			data.add(cells[0], kv);
		}
		return data;
	}

	/** Adds a record: field, value, field, value, ... */
	public synchronized Map<String, String> add(String table, String... kv) {
		Map<String, String> row = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			row.put(kv[i], kv[i + 1]);
		}
		tables.computeIfAbsent(table, t -> new ArrayList<>()).add(row);
		return row;
	}

	public synchronized List<Map<String, String>> rows(String table) {
		List<Map<String, String>> copy = new ArrayList<>();
		for (Map<String, String> row : tables.getOrDefault(table, new ArrayList<>())) {
			copy.add(new LinkedHashMap<>(row));
		}
		return copy;
	}

	/** Records whose field equals value. */
	public synchronized List<Map<String, String>> where(String table, String field, String value) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> row : rows(table)) {
			if (value != null && value.equals(row.get(field))) {
				found.add(row);
			}
		}
		return found;
	}

	/** The first record whose field equals value, or null. */
	public synchronized Map<String, String> find(String table, String field, String value) {
		List<Map<String, String>> found = where(table, field, value);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Sets a field on every record whose key field equals key; returns how many changed. */
	public synchronized int set(String table, String keyField, String key, String field, String value) {
		int n = 0;
		for (Map<String, String> row : tables.getOrDefault(table, new ArrayList<>())) {
			if (key.equals(row.get(keyField))) {
				row.put(field, value);
				n++;
			}
		}
		return n;
	}

	public synchronized int remove(String table, String field, String value) {
		List<Map<String, String>> rows = tables.getOrDefault(table, new ArrayList<>());
		int before = rows.size();
		rows.removeIf(row -> value.equals(row.get(field)));
		return before - rows.size();
	}
}
