// Stand-in backend: the web server's policy services (/OnLineCorrectionServer/, pages under
// /OnlineCorrection/), answered from the "policy" records. A certificate number holds a policy when
// it is the insured's, the applicant's or the owner's. Uploaded pictures become "image" records
// (files in Data.files), a correction an "endorse" record (the changed fields, pending review), an
// evaluation an "appraise" record.
//   GET  PolicyListQuery?policyNumber=&certificateNo=      the holder's policies grouped by state
//   GET  PolicyInfoQuery?policyNumber=&certificateNo=      one policy's persons and vehicle
//   POST OcrCompare reqjson=                               a licence read against the policy's vehicle
//   POST SignatureUpload, ImageUpload                      a picture of a policy, answered with its file id
//   POST EndorseUpdate endorseJson=                        an endorsement from what differs from the policy
//   POST RelationImagesAndEndorse                          the uploaded pictures joined to the endorsement
//   GET  AssessmentAppraise?batchNo=&question1..3=&remarks=   the evaluation of an endorsement
//   GET  ElectronicPolicyQuery / ElectronicPolicyFile      the e-policy picture's address, and the picture
//   GET  /OnlineCorrection/WebPolicyListQuery?PolicyNumber=&CertificateNo=&Source=1|2|3, WebPolicyInfo?page=
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public final class WebRoutesPolicy {
	private static final String S = "/OnLineCorrectionServer/";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	/** personneType 1, 2, 3 and the policy fields of that person. */
	private static final String[] PERSONS = { null, "owner", "insured", "applicant" };
	private static final String GROUP = "团体保单不支持在线批改，请前往当地网点柜台办理";

	private WebRoutesPolicy() {
	}

	static void register(Backend b) {
		Data data = b.data;
		WebServer web = b.web();
		web.route(S + "PolicyListQuery", r -> policyList(data, r.param("policyNumber"), r.param("certificateNo")));
		web.route(S + "PolicyInfoQuery", r -> policyInfo(data, r.param("policyNumber"), r.param("certificateNo")));
		web.route(S + "OcrCompare", r -> ocrCompare(data, r.param("reqjson")));
		web.route(S + "SignatureUpload", r -> upload(data, r.param("policyNumber"), "signature", r.param("imgAutograph")));
		web.route(S + "ImageUpload", r -> upload(data, r.param("policyNumber"), r.param("imageType"), r.param("imgParam")));
		web.route(S + "EndorseUpdate", r -> endorse(data, r.param("endorseJson")));
		web.route(S + "RelationImagesAndEndorse", r -> relate(data, r));
		web.route(S + "AssessmentAppraise", r -> appraise(data, r));
		web.route(S + "ElectronicPolicyQuery", r -> {
			Map<String, String> p = policy(data, r.param("policyNumber"), r.param("certificateNo"));
			if (p == null) {
				return answer("0", "保单号与证件号不匹配", "urlElectronicPolicy", "");
			}
			return answer("1", "", "urlElectronicPolicy", "http://" + Backend.HOST + ":" + web.port() + S
					+ "ElectronicPolicyFile?policyNumber=" + enc(p.get("no")));
		});
		web.route(S + "ElectronicPolicyFile", r -> policyPicture(data.find("policy", "no", r.param("policyNumber"))));
		web.route("/OnlineCorrection/WebPolicyListQuery", r -> listPage(data, web.port(), r));
		web.route("/OnlineCorrection/WebPolicyInfo", r -> infoPage(data, web.port(), r));
	}

	/** The policy with this number if the certificate number holds it, else null. */
	static Map<String, String> policy(Data data, String no, String cert) {
		Map<String, String> p = data.find("policy", "no", no);
		return p != null && holds(p, cert) ? p : null;
	}

	private static boolean holds(Map<String, String> p, String cert) {
		return !cert.isEmpty() && (cert.equals(p.get("insuredCert")) || cert.equals(p.get("applicantCert"))
				|| cert.equals(p.get("ownerCert")));
	}

	/** issuccess, errorMessage, then more key, value pairs. */
	private static String answer(String success, String error, Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("issuccess", success);
		m.put("errorMessage", error);
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return GSON.toJson(m);
	}

	static String policyList(Data data, String no, String cert) {
		if (policy(data, no, cert) == null) {
			return answer("0", "保单号与证件号不匹配", "policyListAll", new ArrayList<>());
		}
		Map<String, List<Map<String, String>>> byState = new LinkedHashMap<>();
		for (Map<String, String> p : data.rows("policy")) {
			if (holds(p, cert)) {
				Map<String, String> item = new LinkedHashMap<>();
				item.put("validityPeriod", p.get("period"));
				item.put("policyNumber", p.get("no"));
				item.put("policyType", p.get("type"));
				byState.computeIfAbsent(p.get("state"), s -> new ArrayList<>()).add(item);
			}
		}
		List<Map<String, Object>> groups = new ArrayList<>();
		for (Map.Entry<String, List<Map<String, String>>> e : byState.entrySet()) {
			Map<String, Object> g = new LinkedHashMap<>();
			g.put("policyState", e.getKey());
			g.put("policyList", e.getValue());
			groups.add(g);
		}
		return answer("1", "", "policyListAll", groups);
	}

	static String policyInfo(Data data, String no, String cert) {
		Map<String, String> p = policy(data, no, cert);
		if (p == null) {
			return answer("0", "未查询到保单信息");
		}
		String[][] keys = { { "insurerName", "insured" }, { "insuranerMobile", "insuredMobile" },
				{ "insuranerEmail", "insuredEmail" }, { "insuraneraddress", "insuredAddress" },
				{ "applicantName", "applicant" }, { "applicantMobile", "applicantMobile" },
				{ "applicantEmail", "applicantEmail" }, { "vehicleOwnerName", "owner" },
				{ "vehicleOwnerMobile", "ownerMobile" }, { "vehicleOwneEmail", "ownerEmail" },
				{ "vehicleLicenceCode", "plate" }, { "engineNo", "engine" }, { "vehicleFrameNo", "frame" },
				{ "autoModelChnName", "model" }, { "departmentCode", "department" }, { "policyNo", "no" },
				{ "regsittime", "regtime" }, { "isGroup", "group" }, { "insuranerCertificateNo", "insuredCert" },
				{ "applicantCertificateNo", "applicantCert" }, { "vehicleOwnerCertificateNo", "ownerCert" } };
		List<Object> kv = new ArrayList<>();
		for (String[] k : keys) {
			kv.add(k[0]);
			kv.add(p.getOrDefault(k[1], ""));
		}
		return answer("1", "", kv.toArray());
	}

	private static String norm(String s) {
		return s == null ? "" : s.replaceAll("\\s", "").toUpperCase();
	}

	private static String text(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/**
	 * The three pairs are plate, frame and engine as read from the licence and as the app holds them;
	 * the latter name the policy's vehicle. The licence is that vehicle's when at least two agree
	 * (one may be the field being corrected).
	 */
	static String ocrCompare(Data data, String reqjson) {
		String[] fields = { "plate", "frame", "engine" };
		String[] ocr = new String[3];
		String[] held = new String[3];
		int i = 0;
		for (JsonElement e : JsonParser.parseString(reqjson).getAsJsonObject().getAsJsonArray("msgArray")) {
			ocr[i] = norm(text(e.getAsJsonObject(), "ocrMsg"));
			held[i++] = norm(text(e.getAsJsonObject(), "queryMsg"));
		}
		for (Map<String, String> p : data.rows("policy")) {
			int known = 0;
			int same = 0;
			for (int f = 0; f < 3; f++) {
				known += held[f].equals(norm(p.get(fields[f]))) ? 1 : 0;
				same += ocr[f].equals(norm(p.get(fields[f]))) ? 1 : 0;
			}
			if (known == 3) {
				return same >= 2 ? answer("1", "") : answer("0", "行驶证信息与保单车辆不符");
			}
		}
		return answer("0", "未找到保单车辆");
	}

	static synchronized String upload(Data data, String no, String kind, String base64) throws Exception {
		if (data.find("policy", "no", no) == null) {
			return answer("0", "保单不存在", "fileid", "");
		}
		byte[] picture = Base64.getMimeDecoder().decode(base64);
		if (picture.length == 0) {
			return answer("0", "图片为空", "fileid", "");
		}
		String id = String.format("F%06d", data.rows("image").size() + 1);
		String file = id + ("signature".equals(kind) ? ".png" : ".jpg");
		Files.write(new File(data.files, file).toPath(), picture);
		data.add("image", "id", id, "policy", no, "kind", kind, "file", file);
		return answer("1", "", "fileid", id);
	}

	private static void diff(List<String> changes, Map<String, String> p, String field, String value) {
		if (value != null && !value.equals(p.getOrDefault(field, ""))) {
			changes.add(field + ":" + p.getOrDefault(field, "") + ">" + value);
		}
	}

	/**
	 * Reasons: 01 insured or applicant, 02 owner, 04 plate, 05 engine or frame; the reasons sent must
	 * be those of what differs from the policy, and each person's certificate number must be the
	 * policy's.
	 */
	static synchronized String endorse(Data data, String endorseJson) {
		JsonObject e = JsonParser.parseString(endorseJson).getAsJsonObject();
		String no = text(e, "policyNo");
		Map<String, String> p = policy(data, no, String.valueOf(text(e, "bandingCertificateNo")));
		if (p == null) {
			return answer("0", "保单号与证件号不匹配", "endorseNo", "");
		}
		if ("1".equals(p.get("group"))) {
			return answer("0", GROUP, "endorseNo", "");
		}
		List<String> changes = new ArrayList<>();
		TreeSet<String> reasons = new TreeSet<>();
		diff(changes, p, "plate", text(e, "vehicleLicenceCode"));
		if (!changes.isEmpty()) {
			reasons.add("04");
		}
		int before = changes.size();
		diff(changes, p, "frame", text(e, "vehicleFrameNo"));
		diff(changes, p, "engine", text(e, "engineNo"));
		if (changes.size() > before) {
			reasons.add("05");
		}
		for (JsonElement el : e.getAsJsonArray("personnelList")) {
			JsonObject person = el.getAsJsonObject();
			String who = PERSONS[Integer.parseInt(text(person, "personneType"))];
			if (!p.get(who + "Cert").equals(text(person, "certificateNo"))) {
				return answer("0", "人员证件号与保单不符", "endorseNo", "");
			}
			before = changes.size();
			diff(changes, p, who, text(person, "personnelName"));
			diff(changes, p, who + "Mobile", text(person, "mobileTelephone"));
			diff(changes, p, who + "Email", text(person, "email"));
			diff(changes, p, who + "Address", text(person, "address"));
			if (changes.size() > before) {
				reasons.add("owner".equals(who) ? "02" : "01");
			}
		}
		if (changes.isEmpty()) {
			return answer("0", "未修改任何信息", "endorseNo", "");
		}
		if (!reasons.equals(new TreeSet<>(Arrays.asList(String.valueOf(text(e, "endorseReason")).split(","))))) {
			return answer("0", "批改类型与修改内容不符", "endorseNo", "");
		}
		String endorseNo = String.format("E%s%03d", no, data.where("endorse", "policy", no).size() + 1);
		data.add("endorse", "no", endorseNo, "policy", no, "reason", String.join(",", reasons), "changes",
				String.join(";", changes), "state", "待审核", "pushSign", String.valueOf(text(e, "pushSign")));
		return answer("1", "", "endorseNo", endorseNo);
	}

	static String relate(Data data, WebServer.Request r) {
		String endorseNo = r.param("endorseNo");
		String no = r.param("policyNo");
		Map<String, String> endorse = data.find("endorse", "no", endorseNo);
		if (endorse == null || !no.equals(endorse.get("policy"))) {
			return answer("0", "批单不存在");
		}
		List<String> ids = new ArrayList<>();
		for (int i = 1; i <= 5; i++) {
			String id = r.param("fileid" + i);
			if (id.isEmpty()) {
				continue;
			}
			Map<String, String> image = data.find("image", "id", id);
			if (image == null || !no.equals(image.get("policy"))) {
				return answer("0", "文件不存在：" + id);
			}
			ids.add(id);
		}
		data.set("endorse", "no", endorseNo, "images", String.join(",", ids));
		return answer("1", "");
	}

	static String appraise(Data data, WebServer.Request r) {
		String endorseNo = r.param("batchNo");
		if (data.find("endorse", "no", endorseNo) == null) {
			return answer("0", "批单不存在");
		}
		if (data.find("appraise", "endorse", endorseNo) != null) {
			return answer("0", "该批单已评价");
		}
		for (String q : new String[] { "question1", "question2", "question3" }) {
			if (!r.param(q).matches("0[12]")) {
				return answer("0", "评价无效");
			}
		}
		data.add("appraise", "endorse", endorseNo, "question1", r.param("question1"), "question2",
				r.param("question2"), "question3", r.param("question3"), "remarks", r.param("remarks"));
		return answer("1", "");
	}

	/** The e-policy as a JPEG: the policy's number, type, period, insured and vehicle. */
	static byte[] policyPicture(Map<String, String> p) throws Exception {
		if (p == null) {
			throw new IllegalArgumentException("no such policy");
		}
		BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 640, 360);
		g.setColor(Color.BLACK);
		String[] lines = { "E-POLICY " + p.get("no"), p.get("type") + " " + p.get("period"),
				"insured " + p.get("insuredCert"), "vehicle " + p.get("plate") + " " + p.get("frame") };
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 40, 60 + 60 * i);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}

	private static String page(String body) {
		return "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
	}

	/** A link calling the app's bridge: pelderio.method(title, url of the policy's page). */
	private static String bridge(String method, String title, String pageUrl, String label) {
		return "<p><a href=\"javascript:void(0)\" onclick=\"pelderio." + method + "('" + title + "','" + pageUrl
				+ "')\">" + html(label) + "</a></p>";
	}

	/** Source 1 policy details, 2 e-policies, 3 endorsements: one link per policy the certificate holds. */
	static String listPage(Data data, int port, WebServer.Request r) {
		String cert = r.param("CertificateNo");
		if (policy(data, r.param("PolicyNumber"), cert) == null) {
			return page("<p>保单号与证件号不匹配</p>");
		}
		String base = infoUrl(port, cert);
		StringBuilder s = new StringBuilder("<h3>保单列表</h3>");
		for (Map<String, String> p : data.rows("policy")) {
			if (holds(p, cert)) {
				String label = p.get("no") + " " + p.get("type") + " " + p.get("state") + " " + p.get("period");
				String url = base + enc(p.get("no"));
				switch (r.param("Source")) {
				case "2":
					s.append(bridge("mStartWebPolicyInfo", "电子保单", url, label));
					break;
				case "3":
					s.append(bridge("mStartEndorsementInfo", "批单列表", url + "&page=endorse", label));
					break;
				default:
					s.append(bridge("mStartWebPolicyInfo", "保单详情", url, label));
				}
			}
		}
		return page(s.toString());
	}

	/** The policy page's address, less the policy number at its end. */
	private static String infoUrl(int port, String cert) {
		return "http://" + Backend.HOST + ":" + port + "/OnlineCorrection/WebPolicyInfo?certificateNo=" + enc(cert)
				+ "&policyNumber=";
	}

	static String infoPage(Data data, int port, WebServer.Request r) {
		Map<String, String> p = policy(data, r.param("policyNumber"), r.param("certificateNo"));
		if (p == null) {
			return page("<p>保单号与证件号不匹配</p>");
		}
		StringBuilder s = new StringBuilder("<h3>" + html(p.get("no")) + "</h3>");
		if ("endorse".equals(r.param("page"))) {
			for (Map<String, String> e : data.where("endorse", "policy", p.get("no"))) {
				s.append("<p>").append(html(e.get("no") + " " + e.get("state") + " " + e.get("changes"))).append("</p>");
			}
		} else if ("deliver".equals(r.param("page"))) {
			s.append("<p>").append(html(p.getOrDefault("delivery", "暂无配送记录"))).append("</p>");
		} else {
			String[][] rows = { { "险种", "type" }, { "保险期间", "period" }, { "状态", "state" }, { "被保险人", "insured" },
					{ "投保人", "applicant" }, { "车主", "owner" }, { "车牌号", "plate" }, { "车架号", "frame" },
					{ "发动机号", "engine" }, { "品牌型号", "model" } };
			for (String[] row : rows) {
				s.append("<p>").append(row[0]).append("：").append(html(p.get(row[1]))).append("</p>");
			}
			s.append(bridge("mStartWebDeliver", "配送记录", infoUrl(port, r.param("certificateNo")) + enc(p.get("no"))
					+ "&page=deliver", "配送记录"));
		}
		return page(s.toString());
	}
}
