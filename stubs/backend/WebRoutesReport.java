// Stand-in backend: the web paths of the online accident report and the repair shops, answered from
// the "policy", "place", "repairshop", "surveyor" and "case" records. Step 2 calls them under
// /ClaimServer/, every other screen under /AxatpServer/: both are served.
//   GET  PolicyCheck?vehicleLicenceCode=&engineNo=&vehicleFrameCode=&LossDate=&PrimaryPhone=
//        the car's valid policies on the loss date (plate or frame, and engine, must be the policy's car)
//   GET  CheckPlace?LossPlace=              the place the typed text names (province, city, county, point)
//   GET  QueryAddressList?addrname=         the places whose address holds the text
//   GET  Groomrepair?...&City=&ModelCode=&longitude=&latitude=   the city's shops that repair the make, nearest first
//   GET  repairshopQuery?AddressInfo=&Longitude=&Latitude=       the shops within 50 km of the point, nearest first
//   POST ImageUpload imgStr= policynumber= Pictype=              a scene picture (1) or the signature (0) of a policy
//   POST CaseReport (the report's fields)   a new open case, joined to the policy's pictures, with a surveyor of its city
//   GET  CancelReport?voluntaryPolicyNumber=&ctplPolicyNumber=   sets aside the pictures not joined to a case, notes the cancel
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public final class WebRoutesReport {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final String NO_PLACE = "未能识别出险地点，请输入详细地址";

	private WebRoutesReport() {
	}

	static void register(Backend b) {
		Data data = b.data;
		WebServer web = b.web();
		for (String s : new String[] { "/ClaimServer/", "/AxatpServer/" }) {
			web.route(s + "PolicyCheck", r -> policyCheck(data, r));
			web.route(s + "CheckPlace", r -> checkPlace(data, r.param("LossPlace")));
			web.route(s + "CancelReport", r -> cancel(data, r.param("voluntaryPolicyNumber"), r.param("ctplPolicyNumber")));
		}
		web.route("/AxatpServer/QueryAddressList", r -> addressList(data, r.param("addrname")));
		web.route("/AxatpServer/Groomrepair", r -> groomRepair(data, r));
		web.route("/AxatpServer/repairshopQuery", r -> shopQuery(data, r));
		web.route("/AxatpServer/ImageUpload", r -> WebRoutesPolicy.upload(data, r.param("policynumber"),
				"0".equals(r.param("Pictype")) ? "signature" : "scene", r.param("imgStr")));
		web.route("/AxatpServer/CaseReport", r -> caseReport(data, r));
	}

	private static String json(Map<String, ?> m) {
		return GSON.toJson(m);
	}

	private static Map<String, Object> answer(String success, String error) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("issuccess", success);
		m.put("errorMessage", error);
		return m;
	}

	private static String norm(String s) {
		return s == null ? "" : s.replaceAll("\\s", "").toUpperCase();
	}

	/** Cases of a plate that were not cancelled. */
	private static int claims(Data data, String plate) {
		int n = 0;
		for (Map<String, String> c : data.where("case", "plate", plate)) {
			n += "9".equals(c.get("status")) ? 0 : 1;
		}
		return n;
	}

	static String policyCheck(Data data, WebServer.Request r) {
		String plate = norm(r.param("vehicleLicenceCode")), frame = norm(r.param("vehicleFrameCode"));
		String engine = norm(r.param("engineNo"));
		String day = r.param("LossDate").length() >= 10 ? r.param("LossDate").substring(0, 10) : "";
		Map<String, String> voluntary = null, ctpl = null;
		for (Map<String, String> p : data.rows("policy")) {
			String[] period = p.getOrDefault("period", "").split("至");
			boolean car = (!plate.isEmpty() && plate.equals(norm(p.get("plate"))) || !frame.isEmpty()
					&& frame.equals(norm(p.get("frame")))) && engine.equals(norm(p.get("engine")));
			if (car && "有效".equals(p.get("state")) && period.length == 2 && day.compareTo(period[0]) >= 0
					&& day.compareTo(period[1]) <= 0) {
				if ("交强险".equals(p.get("type"))) {
					ctpl = p;
				} else {
					voluntary = p;
				}
			}
		}
		Map<String, String> p = voluntary != null ? voluntary : ctpl;
		if (p == null) {
			return json(answer("0", "未查询到出险时有效的保单，请核对车辆信息或拨打客服电话报案"));
		}
		Map<String, Object> m = answer("1", "");
		String count = Integer.toString(claims(data, p.get("plate")));
		m.put("voluntaryPolicyNumber", voluntary == null ? "" : voluntary.get("no"));
		m.put("ctplPolicyNumber", ctpl == null ? "" : ctpl.get("no"));
		m.put("insuredName", p.get("insured"));
		m.put("insuredBrandModel", p.getOrDefault("model", ""));
		m.put("agentCode", p.getOrDefault("agent", ""));
		// a customer with no claims is a good customer
		m.put("goodCustomer", "0".equals(count) ? "1" : "0");
		m.put("isJoinGoodCustomer", "0".equals(count) ? "1" : "0");
		m.put("localPeccancyZize", count);
		return json(m);
	}

	/** The place whose name the text holds (the longest such name), or null. */
	private static Map<String, String> place(Data data, String text) {
		Map<String, String> found = null;
		for (Map<String, String> p : data.rows("place")) {
			if (text.contains(p.get("name")) && (found == null || p.get("name").length() > found.get("name").length())) {
				found = p;
			}
		}
		return found;
	}

	private static Map<String, Object> located(Map<String, String> p) {
		return fields(p, "County", "county", "State", "province", "Longitude", "lon", "Latitude", "lat", "City", "city");
	}

	/** "3" asks the user to type the place again. */
	static String checkPlace(Data data, String text) {
		text = text.trim();
		Map<String, String> p = text.isEmpty() ? null : place(data, text);
		if (p == null) {
			return json(answer("3", NO_PLACE));
		}
		Map<String, Object> m = answer("1", "");
		m.putAll(located(p));
		m.put("Place", text);
		return json(m);
	}

	static String addressList(Data data, String text) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, String> p : data.rows("place")) {
			if (!text.trim().isEmpty() && p.get("address").contains(text.trim())) {
				Map<String, Object> a = located(p);
				a.put("Address", p.get("address"));
				list.add(a);
			}
		}
		return list("addrlist", list, "未找到相关地址");
	}

	/** Great-circle distance in km. */
	static double km(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The shops that pass, nearest to the point first, each with its distance. */
	private static List<Map<String, String>> nearest(Data data, String lon, String lat, Predicate<Map<String, String>> keep) {
		List<Map<String, String>> shops = new ArrayList<>();
		for (Map<String, String> s : data.rows("repairshop")) {
			double d = km(number(lon), number(lat), number(s.get("lon")), number(s.get("lat")));
			s.put("km", Double.toString(d));
			if (keep.test(s)) {
				shops.add(s);
			}
		}
		shops.sort((x, y) -> Double.compare(number(x.get("km")), number(y.get("km"))));
		return shops;
	}

	private static String distance(Map<String, String> s) {
		return String.format(Locale.ROOT, "%.1f公里", number(s.get("km")));
	}

	/** The record's fields under the names the app reads: name, field, name, field, ...; "km" is the distance. */
	private static Map<String, Object> fields(Map<String, String> s, String... names) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i + 1 < names.length; i += 2) {
			row.put(names[i], "km".equals(names[i + 1]) ? distance(s) : s.get(names[i + 1]));
		}
		return row;
	}

	private static String list(String key, List<Map<String, Object>> list, String none) {
		Map<String, Object> m = answer(list.isEmpty() ? "0" : "1", list.isEmpty() ? none : "");
		m.put(key, list);
		return json(m);
	}

	/** Shops of the loss city that repair the car's make (a shop with no makes repairs all). */
	static String groomRepair(Data data, WebServer.Request r) {
		String city = r.param("City"), model = r.param("ModelCode");
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, String> s : nearest(data, r.param("longitude"), r.param("latitude"), x -> {
			boolean make = x.getOrDefault("makes", "").isEmpty();
			for (String m : x.getOrDefault("makes", "").split(",")) {
				make |= !m.isEmpty() && model.startsWith(m);
			}
			return make && (city.isEmpty() || city.equals(x.get("city")));
		})) {
			list.add(fields(s, "RepairShopAddress", "address", "County", "county", "City", "city", "RepairShopName", "name",
					"RepairShopLongitude", "lon", "RepairShopLatitude", "lat", "RepairShopID", "id", "distance", "km"));
		}
		return list("RepairList", list, "该地区暂无推荐修理厂");
	}

	static String shopQuery(Data data, WebServer.Request r) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, String> s : nearest(data, r.param("Longitude"), r.param("Latitude"), x -> number(x.get("km")) <= 50)) {
			list.add(fields(s, "ContactPhone", "phone", "RepairerName", "name", "Latitude", "lat", "Longitude", "lon",
					"Address", "address", "RepairerId", "id", "County", "county", "City", "city", "State", "province",
					"distance", "km"));
		}
		return list("repairshop", list, "附近没有修理厂");
	}

	/** The policy's pictures that no case holds yet. */
	private static List<Map<String, String>> loose(Data data, String... policies) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> i : data.rows("image")) {
			for (String p : policies) {
				if (!p.isEmpty() && p.equals(i.get("policy")) && !i.containsKey("case")
						&& !i.containsKey("cancelled") && ("scene".equals(i.get("kind")) || "signature".equals(i.get("kind")))) {
					found.add(i);
				}
			}
		}
		return found;
	}

	static synchronized String caseReport(Data data, WebServer.Request r) {
		Map<String, Object> m = answer("0", "");
		String voluntary = r.param("VoluntaryPolicyNumber"), ctpl = r.param("CTPLPolicyNumber");
		String plate = r.param("LicensePlate"), time = r.param("LossDate");
		time = time.length() > 16 ? time.substring(0, 16) : time;
		if (data.find("policy", "no", voluntary) == null && data.find("policy", "no", ctpl) == null) {
			m.put("errorMessage", "未找到保单信息");
			return json(m);
		}
		for (Map<String, String> c : data.where("case", "plate", plate)) {
			if (time.equals(c.get("time")) && "0".equals(c.get("status"))) {
				m.put("errorMessage", "该事故已报案，请勿重复报案");
				return json(m);
			}
		}
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		int n = data.rows("case").size() + 1;
		while (data.find("case", "no", day + String.format("%05d", n)) != null) {
			n++;
		}
		String no = day + String.format("%05d", n);
		// the surveyor of the city with the fewest open cases; none in the city: the desk assigns one later
		Map<String, String> surveyor = null;
		int load = Integer.MAX_VALUE;
		for (Map<String, String> s : data.where("surveyor", "city", r.param("City"))) {
			int open = 0;
			for (Map<String, String> c : data.where("case", "surveyor", s.get("name"))) {
				open += "0".equals(c.get("status")) ? 1 : 0;
			}
			if (open < load) {
				surveyor = s;
				load = open;
			}
		}
		data.add("case", "no", no, "phone", r.param("PrimaryPhone"), "place", r.param("AddressLine1"), "time", time,
				"status", "0", "plate", plate, "type", r.param("OtherLicensePlate").isEmpty() ? "单车事故" : "双车事故",
				"policy", voluntary, "ctpl", ctpl, "reporter", r.param("Reporter"), "reasonIndex", r.param("LossLocationReason"),
				"operable", r.param("VehicleOperable"), "otherPlate", r.param("OtherLicensePlate"),
				"repairshop", r.param("RepairShopName"), "surveyor", surveyor == null ? "" : surveyor.get("name"));
		for (Map<String, String> i : loose(data, voluntary, ctpl)) {
			data.set("image", "id", i.get("id"), "case", no);
		}
		m.put("issuccess", surveyor == null ? "2" : "1");
		m.put("casenumber", no);
		m.put("surveysPeopleName", surveyor == null ? "" : surveyor.get("name"));
		m.put("cellPhone", surveyor == null ? "" : surveyor.get("phone"));
		return json(m);
	}

	static String cancel(Data data, String voluntary, String ctpl) {
		for (Map<String, String> i : loose(data, voluntary, ctpl)) {
			data.set("image", "id", i.get("id"), "cancelled", "1");
		}
		data.add("cancel", "voluntary", voluntary, "ctpl", ctpl, "time",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return json(answer("1", ""));
	}
}
