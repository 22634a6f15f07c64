// Stand-in backend: the web paths of the claim screens, answered from the "case" records (and
// their "party" and "rating" records and the "upload"s the forward server stored).
//   GET  /AxatpServer/CaseList?phone=              the phone's cases: no*status*time*place[*type]*plate joined by @@, "2" for none
//   GET  /AxatpServer/CaseInfoSearch?casenumber=   amounts, payment and the documents still missing, as JSON
//   GET  /AxatpServer/ProtocolServlet?casenumber=&thirdapprovedAmountInsuredVehicle=   the mediation agreement page
//   GET  /AxatpServer/IsEvaluate?casenumber=       the stored rating; GET /AxatpServer/Evaluate?... stores one
//   POST /AxatpServer/Compensation requestXml=     the case's parties as the compensation agreement XML
package backend;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class WebRoutesClaims {
	private WebRoutesClaims() {
	}

	static void register(Backend b) {
		Data data = b.data;
		b.web().route("/AxatpServer/CaseList", r -> caseList(data, r.param("phone")));
		b.web().route("/AxatpServer/CaseInfoSearch", r -> caseInfo(data, r.param("casenumber")));
		b.web().route("/AxatpServer/ProtocolServlet", r -> protocol(data, r));
		b.web().route("/AxatpServer/IsEvaluate", r -> {
			Map<String, String> rating = data.find("rating", "case", r.param("casenumber"));
			if (rating == null) {
				return WebRoutesBranches.json("isevaluate", "false");
			}
			return WebRoutesBranches.json("serviceAttitude", rating.get("attitude"), "qualityOfService", rating.get("quality"),
					"experience", rating.get("experience"), "additionalFeedBack", rating.get("feedback"), "isevaluate", "true");
		});
		b.web().route("/AxatpServer/Evaluate", r -> evaluate(data, r));
		b.web().route("/AxatpServer/Compensation", r -> compensation(data, r.param("requestXml")));
	}

	/** Open cases (status 0) are sent as 0, closed ones (1) as 2, cancelled ones (9) as 9. */
	static String caseList(Data data, String phone) {
		StringBuilder s = new StringBuilder();
		for (Map<String, String> c : data.where("case", "phone", phone)) {
			String status = "1".equals(c.get("status")) ? "2" : "9".equals(c.get("status")) ? "9" : "0";
			s.append(s.length() == 0 ? "" : "@@").append(c.get("no")).append('*').append(status).append('*')
					.append(c.get("time")).append('*').append(c.get("place")).append('*');
			if (!"0".equals(status)) {
				s.append(c.getOrDefault("type", "")).append('*');
			}
			s.append(c.get("plate"));
		}
		return s.length() == 0 ? "2" : s.toString();
	}

	/** A required document ("docs", '#'-joined categories) is missing until an upload of its type arrives. */
	static String caseInfo(Data data, String caseNo) {
		Map<String, String> c = data.find("case", "no", caseNo);
		if (c == null) {
			return WebRoutesBranches.json("succeed", "false");
		}
		StringBuilder missing = new StringBuilder();
		for (String doc : c.getOrDefault("docs", "").split("#")) {
			boolean uploaded = false;
			for (Map<String, String> u : data.where("upload", "case", caseNo)) {
				uploaded |= doc.equals(u.get("type"));
			}
			if (!doc.isEmpty() && !uploaded) {
				missing.append(missing.length() == 0 ? "" : ",")
						.append(WebRoutesBranches.json("docCategory", doc));
			}
		}
		String paid = "true".equals(c.get("paid")) ? "true" : "false";
		String head = WebRoutesBranches.json("approvedAmountInsuredVehicle", c.getOrDefault("approved", "0"),
				"thirdapprovedAmountInsuredVehicle", c.getOrDefault("thirdApproved", "0"), "isClaimClosed",
				"1".equals(c.get("status")) ? "true" : "false");
		String tail = WebRoutesBranches.json("paymentAmount", c.getOrDefault("paidAmount", ""), "paymentStatus", paid,
				"lastPaymentTime", c.getOrDefault("paidTime", ""), "succeed", "true");
		return head.substring(0, head.length() - 1) + ",\"missingDocs\":{\"entry\":[" + missing + "]},"
				+ tail.substring(1);
	}

	static String protocol(Data data, WebServer.Request r) {
		Map<String, String> c = data.find("case", "no", r.param("casenumber"));
		if (c == null) {
			return "<html><body>案件不存在</body></html>";
		}
		return "<html><head><meta charset=\"utf-8\"></head><body><h3>调解协议书</h3><p>案件号：" + c.get("no")
				+ "</p><p>出险时间：" + c.get("time") + "</p><p>出险地点：" + c.get("place") + "</p><p>标的车：" + c.get("plate")
				+ "</p><p>双方同意三者车损失按" + r.param("thirdapprovedAmountInsuredVehicle") + "元赔付，签字后生效。</p></body></html>";
	}

	static String evaluate(Data data, WebServer.Request r) {
		String caseNo = r.param("casenumber");
		if (data.find("case", "no", caseNo) == null) {
			return WebRoutesBranches.json("succeed", "false", "errorMessage", "案件不存在");
		}
		if (data.find("rating", "case", caseNo) != null) {
			return WebRoutesBranches.json("succeed", "false", "errorMessage", "该案件已评价");
		}
		for (String score : new String[] { "ServiceAttitude", "QualityOfService", "Experience" }) {
			if (!r.param(score).matches("[1-5]")) {
				return WebRoutesBranches.json("succeed", "false", "errorMessage", "评分无效");
			}
		}
		data.add("rating", "case", caseNo, "attitude", r.param("ServiceAttitude"), "quality", r.param("QualityOfService"),
				"experience", r.param("Experience"), "feedback", r.param("additionalFeedBack"));
		return WebRoutesBranches.json("succeed", "true", "errorMessage", "");
	}

	/** 001 when only the insured car takes part, 002 with a third car, 000 for an unknown case. */
	static String compensation(Data data, String requestXml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(requestXml.getBytes(StandardCharsets.UTF_8)));
		String caseNo = doc.getElementsByTagName("caseNo").item(0).getTextContent();
		String phone = doc.getElementsByTagName("driverPhone").item(0).getTextContent();
		Map<String, String> c = data.find("case", "no", caseNo);
		Map<String, String> standard = null;
		List<Map<String, String>> thirds = new ArrayList<>();
		for (Map<String, String> p : data.where("party", "case", caseNo)) {
			if ("standard".equals(p.get("side"))) {
				standard = p;
			} else {
				thirds.add(p);
			}
		}
		if (c == null || !phone.equals(c.get("phone")) || standard == null) {
			return "<response><responseType>000</responseType></response>";
		}
		StringBuilder s = new StringBuilder("<response><responseType>").append(thirds.isEmpty() ? "001" : "002")
				.append("</responseType>");
		String[][] fields = { { "caseNo", "no" }, { "time", "time" }, { "location", "place" }, { "process", "process" },
				{ "reason", "reason" } };
		for (String[] f : fields) {
			element(s, f[0], c.get(f[1]));
		}
		party(s.append("<standardCar>"), standard).append("</standardCar><thirdCars>");
		for (Map<String, String> p : thirds) {
			party(s.append("<thirdCar>"), p).append("</thirdCar>");
		}
		return s.append("</thirdCars></response>").toString();
	}

	private static StringBuilder party(StringBuilder s, Map<String, String> p) {
		String[][] fields = { { "name", "name" }, { "licenseNo", "license" }, { "plateNo", "plate" },
				{ "telephone", "phone" }, { "responsibility", "duty" }, { "lossAmount", "loss" } };
		for (String[] f : fields) {
			element(s, f[0], p.get(f[1]));
		}
		return s;
	}

	private static void element(StringBuilder s, String name, String value) {
		if (value != null) {
			s.append('<').append(name).append('>')
					.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</")
					.append(name).append('>');
		}
	}
}
