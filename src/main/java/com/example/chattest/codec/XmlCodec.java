/*
 * Turns a batch of chat messages into the server's XML text and back. encode writes the seven
 * fields of each message as child elements in a fixed order and escapes each value through tag.
 * decode walks the text with a pull parser and remembers the current element name, so each text
 * event lands in the matching field of the message being built. A message is added to the batch
 * when its element closes.
 */
package com.example.chattest.codec;

import android.util.Xml;

import com.example.chattest.bean.ChatMessage;
import com.example.chattest.bean.MessageBatch;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * The chat XML the message server reads and sends:
 * <Messages version="1"><Message><Type/><Channel/><GroupId/><TargetId/><Content/><Title/><Duration/></Message>...</Messages>.
 * Text content arrives with its markup characters already written as character references
 * (&#60; ...), so only a bare '&' is escaped here.
 */
public class XmlCodec {

	public static String encode(MessageBatch batch, int version) {
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		sb.append("<Messages version=\"").append(version).append("\">");
		for (ChatMessage m : batch.getMessages()) {
			sb.append("<Message>");
			tag(sb, "Type", m.getType());
			tag(sb, "Channel", m.getChannel());
			tag(sb, "GroupId", String.valueOf(m.getGroupId()));
			tag(sb, "TargetId", m.getTargetId());
			tag(sb, "Content", m.getContent());
			tag(sb, "Title", m.getTitle());
			tag(sb, "Duration", String.valueOf(m.getDuration()));
			sb.append("</Message>");
		}
		return sb.append("</Messages>").toString();
	}

	private static void tag(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>');
		// A null field is written as an empty element.
		if (value != null) {
			// A '&' that already starts a numeric reference such as &#60; is kept, and any other
			// '&' becomes &amp;. Then < and > become references, so "a&b<c" gives "a&amp;b&#60;c".
			sb.append(value.replaceAll("&(?!#\\d+;)", "&amp;").replace("<", "&#60;").replace(">", "&#62;"));
		}
		sb.append("</").append(name).append('>');
	}

	/** Reads the messages of a chat frame; null when the text is not chat XML. */
	public static MessageBatch decode(String xml) {
		MessageBatch batch = new MessageBatch();
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(new StringReader(xml));
			ChatMessage m = null;
			String name = null;
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.START_TAG) {
					name = p.getName();
					if ("Message".equals(name)) {
						m = new ChatMessage();
						// Title and path default to empty because an empty element produces no
						// text event and would otherwise leave them null.
						m.setTitle("");
						m.setPath("");
					}
				} else if (e == XmlPullParser.TEXT && m != null && name != null) {
					String v = p.getText();
					if ("Type".equals(name)) {
						m.setType(v);
					} else if ("Channel".equals(name)) {
						m.setChannel(v);
					} else if ("GroupId".equals(name)) {
						m.setGroupId(Integer.parseInt(v.trim()));
					} else if ("TargetId".equals(name)) {
						m.setTargetId(v);
					} else if ("Content".equals(name)) {
						m.setContent(v);
					} else if ("Title".equals(name)) {
						m.setTitle(v);
					} else if ("Duration".equals(name)) {
						m.setDuration(Float.parseFloat(v.trim()));
					}
				} else if (e == XmlPullParser.END_TAG) {
					if ("Message".equals(p.getName()) && m != null) {
						batch.getMessages().add(m);
						m = null;
					}
					// Clearing the name keeps whitespace between elements from being taken as a
					// field value.
					name = null;
				}
			}
		} catch (Exception e) {
			// Any parse failure, including a non-numeric GroupId or Duration, makes the whole
			// result null rather than a partial batch.
			return null;
		}
		return batch;
	}
}
