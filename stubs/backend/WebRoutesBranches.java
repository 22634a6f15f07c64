// Stand-in backend: the web server's service-branch routes (服务网点). branchQuery lists the
// records of table "branch" that match what the app sends: State (province), City and Couty
// (county) when given, and an Address that names the branch's county. branchInfo gives one
// branch by name.
package backend;

import java.util.Map;

public final class WebRoutesBranches {
	private WebRoutesBranches() {
	}

	static void register(Backend b) {
		b.web().route("/AxatpServer/branchQuery", r -> query(b.data, r));
		b.web().route("/AxatpServer/branchInfo", r -> info(b.data, r));
	}

	static String query(Data data, WebServer.Request r) {
		StringBuilder list = new StringBuilder();
		for (Map<String, String> row : data.rows("branch")) {
			String address = r.param("Address");
			if (given(r.param("State"), row.get("province")) && given(r.param("City"), row.get("city"))
					&& given(r.param("Couty"), row.get("county"))
					&& (address.isEmpty() || address.contains(row.get("county")))) {
				list.append(list.length() == 0 ? "" : ",").append(json("Branche_name", row.get("name"),
						"Branch_address", row.get("address"), "Servicecontent", row.get("service")));
			}
		}
		if (list.length() == 0) {
			return json("issuccess", "0", "errorMessage", "该地区暂无服务网点");
		}
		return "{\"issuccess\":\"1\",\"errorMessage\":\"\",\"brachlist\":[" + list + "]}";
	}

	static String info(Data data, WebServer.Request r) {
		Map<String, String> row = data.find("branch", "name", r.param("Branche_name"));
		if (row == null) {
			return json("issuccess", "0", "errorMessage", "未找到该网点");
		}
		return json("issuccess", "1", "errorMessage", "", "Branch_address", row.get("address"),
				"Worktime", row.get("hours"), "Servicecontent", row.get("service"), "Telphone", row.get("phone"),
				"Longitude", row.get("lon"), "Latitude", row.get("lat"));
	}

	private static boolean given(String sent, String value) {
		return sent.isEmpty() || sent.equals(value);
	}

	/** A flat JSON object of string values: key, value, key, value, ... */
	static String json(String... kv) {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i + 1 < kv.length; i += 2) {
			s.append(i == 0 ? "" : ",").append(quote(kv[i])).append(':').append(quote(kv[i + 1]));
		}
		return s.append('}').toString();
	}

	private static String quote(String v) {
		return "\"" + (v == null ? "" : v.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
	}
}
