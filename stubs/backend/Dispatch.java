// Stand-in backend: the video-survey dispatch queue of the web server, with its desk side as Java
// methods (a test or the operator calls them). The phone polls after logging in:
//   GET /AxatpServer/CaseNum?phone=&phoneinfo=  "3*" when the phone has no open case; else it joins
//       the queue and gets "1*<position>*<minutes>*<case>" until a desk takes it, then
//       "2*<case>*<plate>*<phone>*<desk>*1@<plate>[#2@<third party plate>...]"
//   GET /AxatpServer/CaseCancel?phone=          leaves the queue: "1", or "0" when not waiting
//   GET /AxatpServer/HandleSequence?phone=      the stage: "1" not queued, "2" waiting, "3" with a desk
// Records: dispatch phone= case= state=waiting|video desk=, in the order the phones joined.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Dispatch {
	/** The wait a desk needs per case, for the estimate shown to the phone. */
	static final int MINUTES_PER_CASE = 3;
	private final Data data;

	Dispatch(Backend b) {
		data = b.data;
		b.web().route("/AxatpServer/CaseNum", r -> poll(r.param("phone")));
		b.web().route("/AxatpServer/CaseCancel", r -> data.remove("dispatch", "phone", r.param("phone")) > 0 ? "1" : "0");
		b.web().route("/AxatpServer/HandleSequence", r -> {
			Map<String, String> d = data.find("dispatch", "phone", r.param("phone"));
			return d == null ? "1" : "video".equals(d.get("state")) ? "3" : "2";
		});
	}

	private synchronized String poll(String phone) {
		Map<String, String> d = data.find("dispatch", "phone", phone);
		if (d == null) {
			Map<String, String> open = null;
			for (Map<String, String> c : data.where("case", "phone", phone)) {
				if ("0".equals(c.get("status"))) {
					open = c;
				}
			}
			if (open == null) {
				return "3*";
			}
			d = data.add("dispatch", "phone", phone, "case", open.get("no"), "state", "waiting");
		}
		if ("video".equals(d.get("state"))) {
			Map<String, String> c = data.find("case", "no", d.get("case"));
			String cars = "1@" + c.get("plate");
			for (Map<String, String> p : data.where("party", "case", c.get("no"))) {
				if ("third".equals(p.get("side"))) {
					cars += "#2@" + p.get("plate");
				}
			}
			return "2*" + c.get("no") + "*" + c.get("plate") + "*" + phone + "*" + d.get("desk") + "*" + cars;
		}
		int position = waiting().indexOf(phone) + 1;
		return "1*" + position + "*" + position * MINUTES_PER_CASE + "*" + d.get("case");
	}

	// ---- the desk side ----

	/** The phones waiting for a desk, first come first. */
	public List<String> waiting() {
		List<String> phones = new ArrayList<>();
		for (Map<String, String> d : data.where("dispatch", "state", "waiting")) {
			phones.add(d.get("phone"));
		}
		return phones;
	}

	/** The desk takes a waiting phone's case; its next poll sends it to the video survey. */
	public synchronized boolean take(String phone, String desk) {
		Map<String, String> d = data.find("dispatch", "phone", phone);
		if (d == null || !"waiting".equals(d.get("state"))) {
			return false;
		}
		data.set("dispatch", "phone", phone, "state", "video");
		data.set("dispatch", "phone", phone, "desk", desk);
		return true;
	}
}
