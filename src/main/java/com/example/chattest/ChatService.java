package com.example.chattest;

import android.content.Context;
import android.content.Intent;

import com.example.chattest.bean.ChatMessage;
import com.example.chattest.bean.GroupInfo;
import com.example.chattest.bean.GroupMember;
import com.example.chattest.bean.MessageBatch;
import com.example.chattest.codec.XmlCodec;
import com.example.chattest.db.ChatDatabase;
import com.pelderio.smartvideophone05.util.SocketManager;

import java.util.ArrayList;

/**
 * The chat's side of the message server connection: sends chat frames on the shared message
 * socket and stores the chat traffic the server sends, then tells the screen by broadcast.
 * Server types: 37 chat XML (messages of a group), 38 "num#caseNumber#member,member" (a group was
 * created), 39 "num" (a group was removed).
 */
public class ChatService {
	public static final int TYPE_MESSAGE = 37, TYPE_CREATE_GROUP = 38, TYPE_DELETE_GROUP = 39;
	private static ChatService instance = null;

	public static synchronized ChatService getInstance() {
		if (instance == null) {
			instance = new ChatService();
		}
		return instance;
	}

	/**
	 * This is static and sends through the shared SocketManager, whatever the instance. type is
	 * the frame's type byte.
	 */
	public static void send(byte type, String xml) {
		SocketManager.getInstance().sendBytes(SocketManager.getInstance().buildFrame(type, xml));
	}

	public void dispatch(Context context, int type, String msg) {
		if (msg == null) {
			return;
		}
		ChatDatabase db = ChatDatabase.getInstance(context);
		Intent intent;
		if (type == TYPE_MESSAGE) {
			MessageBatch batch = XmlCodec.decode(msg);
			if (batch == null) {
				return;
			}
			for (ChatMessage m : batch.getMessages()) {
				// Everything that arrives from the server is stored as received (left), whatever
				// side the sender had.
				m.setSide(0);
				db.insertMessage(m);
			}
			intent = new Intent("COM_PELDERIO_FORWARD");
			// Copied into an ArrayList so putExtra takes the Serializable overload. The List
			// interface is not Serializable, but ChatMessage is.
			intent.putExtra("obj", new ArrayList<ChatMessage>(batch.getMessages()));
		} else if (type == TYPE_CREATE_GROUP) {
			// For example, "12#A-100#m1,m2" gives group 12, named A-100, with members m1 and m2.
			// With no third part there are no members. Without a '#', f[1] throws, and a
			// non-numeric f[0] throws NumberFormatException out of dispatch.
			String[] f = msg.split("#");
			GroupInfo info = new GroupInfo();
			info.setGroupNum(Integer.parseInt(f[0]));
			info.setGroupName(f[1]);
			info.setSucceed("true");
			if (f.length > 2) {
				for (String name : f[2].split(",")) {
					GroupMember member = new GroupMember();
					member.setName(name);
					info.getMembers().add(member);
				}
			}
			// The group row is written first, then the members. saveMembers replaces the group's
			// whole member list.
			db.saveGroup(info);
			db.saveMembers(info);
			intent = new Intent("COM_PELDERIO_CREATE_GROUP");
			intent.putExtra("obj", info);
		} else if (type == TYPE_DELETE_GROUP) {
			// A non-numeric body throws NumberFormatException, and no broadcast is sent.
			int num = Integer.parseInt(msg.trim());
			db.deleteGroup(num);
			intent = new Intent("COM_PELDERIO_DELETE_GROUP");
			intent.putExtra("obj", num);
		} else {
			// Any other type is ignored, with nothing stored and no broadcast.
			return;
		}
		context.sendBroadcast(intent);
	}
}
