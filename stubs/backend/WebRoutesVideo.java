// Stand-in backend: the web paths the video survey screen calls.
//   GET  /AxatpServer/GetCaseStatus?casenumber=&phone=  "1" while the phone's case is open, else "0";
//        with no case number, the case of the phone's dispatch record
//   GET  /AxatpServer/GetGroupInfo?casenumber=          the case's chat group as JSON
//   POST /AxatpServer/Common reqType=18 caseNo siteLongitude siteLatitude   the photo site's GPS
package backend;

import java.util.Map;

public final class WebRoutesVideo {
	private WebRoutesVideo() {
	}

	static void register(Backend b) {
		Data data = b.data;
		b.web().route("/AxatpServer/GetCaseStatus", r -> {
			Map<String, String> d = data.find("dispatch", "phone", r.param("phone"));
			String no = r.param("casenumber").isEmpty() && d != null ? d.get("case") : r.param("casenumber");
			Map<String, String> c = data.find("case", "no", no);
			return c != null && c.get("phone").equals(r.param("phone")) && "0".equals(c.get("status")) ? "1" : "0";
		});
		b.web().route("/AxatpServer/GetGroupInfo", r -> {
			Map<String, String> g = data.find("group", "case", r.param("casenumber"));
			if (g == null) {
				return "{\"succeed\":\"false\"}";
			}
			return "{\"group_num\":\"" + g.get("num") + "\",\"group_name\":\"" + g.get("case") + "\",\"succeed\":\"true\",\"logic_name\":\""
					+ g.get("members") + "\"}";
		});
		b.web().route("/AxatpServer/Common", r -> {
			if (!"18".equals(r.param("reqType"))) {
				throw new IllegalArgumentException("unknown reqType " + r.param("reqType"));
			}
			if (data.set("case", "no", r.param("caseNo"), "lng", r.param("siteLongitude")) == 0) {
				throw new IllegalArgumentException("unknown case " + r.param("caseNo"));
			}
			data.set("case", "no", r.param("caseNo"), "lat", r.param("siteLatitude"));
			return "1";
		});
	}
}
