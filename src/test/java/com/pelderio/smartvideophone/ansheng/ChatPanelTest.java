/*
 * Drives the case group chat of the UI_Video screen end to end under Robolectric, plus one plain
 * check of XmlCodec. Each screen test calls open(), which sets the case in prefs, builds the
 * activity and polls until the phone is online and ChatDatabase maps the case to the expected
 * group id. The test then works the chat view and checks two sides: what the screen holds (the
 * static UI_Video.messageList and rows built from the message ListView's adapter) and what the
 * backend recorded in its data tables and message frames. setUp and tearDown reuse
 * VideoSurveyTest's helpers, so prefs, constants and shutdown match that class.
 */
package com.pelderio.smartvideophone.ansheng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.chattest.bean.ChatMessage;
import com.example.chattest.bean.MessageBatch;
import com.example.chattest.codec.XmlCodec;
import com.example.chattest.db.ChatDatabase;
import com.example.chattest.widget.ChatLayout;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.StorageManager;
import com.pelderio.sunshine.prefs.PrefsProvider;

import backend.Backend;
import backend.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** The case group chat inside the video survey screen, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ChatPanelTest {
	/**
	 * Shared with VideoSurveyTest so the phone number and desk written by startWithHomePrefs match
	 * the ids these tests check.
	 */
	private static final String PHONE = VideoSurveyTest.PHONE, CASE = VideoSurveyTest.CASE, DESK = VideoSurveyTest.DESK;
	private Backend backend;
	/**
	 * Stays null when a test never reaches open(); VideoSurveyTest.close then only stops the
	 * backend.
	 */
	private ActivityController<UI_Video> controller;
	private UI_Video screen;
	private ChatLayout chat;

	@Before
	public void setUp() throws Exception {
		// Starts the backend and writes the phone and desk prefs before any screen is built.
		backend = VideoSurveyTest.startWithHomePrefs();
		// the phone's notification sound, rung for new chat messages
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	@After
	public void tearDown() throws Exception {
		VideoSurveyTest.close(controller, backend);
	}

	/** Opens the survey screen of this case and waits until it is online with the case's group loaded. */
	private void open(String caseNo, int group) throws Exception {
		// The case number goes into prefs before the activity is built, so the screen is created
		// for this case.
		PrefsProvider.getAppPrefs(RuntimeEnvironment.getApplication()).setCaseNum(caseNo);
		controller = Robolectric.buildActivity(UI_Video.class, new Intent()).setup();
		screen = controller.get();
		chat = screen.findViewById(R.id.custom_chat);
		// Both waits loop the main thread for up to 5 s. A group of -1 is passed for a case with
		// no group yet, and the second wait then checks that findGroupId reports -1.
		assertTrue(TestBackend.idleUntil(() -> backend.message.isOnline(PHONE), 5000));
		assertTrue(TestBackend.idleUntil(() -> ChatDatabase.getInstance(screen).findGroupId(caseNo) == group, 5000));
	}

	private ChatMessage last() {
		// messageList is static on UI_Video. This returns null on an empty list so the polling
		// lambdas can test last() != null before reading it.
		return UI_Video.messageList.isEmpty() ? null : UI_Video.messageList.get(UI_Video.messageList.size() - 1);
	}

	private ListView messages() {
		// The message list is found by type: the first ListView child of the chat layout, or null
		// if it has none.
		for (int i = 0; i < chat.getChildCount(); i++) {
			if (chat.getChildAt(i) instanceof ListView) {
				return (ListView) chat.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void groupInfoLoadsAndADeskPostIsStoredAndShown() throws Exception {
		open(CASE, 7);
		// Opens the chat panel, which the next assertion expects to be visible.
		screen.findViewById(R.id.chatgroup_btn_right_bar).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.relativeLayout_chat).getVisibility());

		backend.message.post(7, DESK, "请拍摄<车牌>");
		// A desk post is expected to arrive as the last message with side 0, the side whose row
		// fills left_text.
		assertTrue(TestBackend.idleUntil(() -> last() != null && "请拍摄<车牌>".equals(last().getContent()), 5000));
		assertEquals(0, last().getSide());
		// Messages are stored under the group id as a string, here "7", and exactly one is
		// expected.
		assertEquals(1, ChatDatabase.getInstance(screen).getMessages("7").size());
		// The first row is built straight from the adapter rather than read from laid-out
		// children.
		View row = messages().getAdapter().getView(0, null, messages());
		assertEquals("请拍摄<车牌>", ((TextView) row.findViewById(R.id.left_text)).getText().toString());

		// a post already read is not announced again when the screen comes back
		View button = screen.findViewById(R.id.chatgroup_btn_right_bar);
		button.performClick();
		// Pausing and resuming after the button was clicked must leave the button on its normal
		// drawable.
		controller.pause().resume();
		assertEquals(R.drawable.public_info_normal, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void typedTextReachesTheBackendAsOneMessageAndLongTextIsRefused() throws Exception {
		open(CASE, 7);
		chat.setText("你好 {A&B}");
		chat.findViewById(R.id.group_chat_text).performClick();
		// The chat row must keep the braces, the space and the ampersand exactly as typed.
		assertTrue(TestBackend.idleUntil(() -> !backend.data.rows("chat").isEmpty(), 5000));
		Map<String, String> row = backend.data.rows("chat").get(0);
		assertEquals("你好 {A&B}", row.get("content"));
		assertEquals(PHONE, row.get("from"));
		// The message server's type 37 frame holds the XML the phone sent. Splitting on
		// "<Message>" yields one more piece than there are tags, so a count of 1 means one
		// message.
		String xml = backend.message.await(PHONE, 37, "", 100).text;
		assertEquals(1, xml.split("<Message>").length - 1);
		assertTrue(xml.contains("<Type>text</Type>") && xml.contains("<GroupId>7</GroupId>"));

		StringBuilder longText = new StringBuilder();
		// 201 characters, one more than the 200 the refusal toast names.
		for (int i = 0; i < 201; i++) {
			longText.append('字');
		}
		chat.setText(longText);
		chat.findViewById(R.id.group_chat_text).performClick();
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.textView_toast);
		assertEquals("输入的字符长度超过200", toast.getText().toString());
		// A condition that is never true just loops the main thread for 300 ms, so a late send
		// would show up before the row count is checked.
		TestBackend.idleUntil(() -> false, 300);
		assertEquals(1, backend.data.rows("chat").size());
	}

	@Test
	public void pickedPhotoIsStoredByTheBackendAndADeskPictureIsDownloadedAndShown() throws Exception {
		open(CASE, 7);
		// Seed 1 here and seed 2 for the desk picture make the two JPEGs differ, so each byte
		// comparison proves which file arrived.
		byte[] photo = jpeg(1);
		// Named after this case, so the photo grid lists exactly this one file.
		String path = StorageManager.getInstance().getPicPath(CASE + "-20261212093000.jpg");
		Files.write(new File(path).toPath(), photo);
		chat.findViewById(R.id.group_chat_photo).performClick();
		GridView grid = screen.findViewById(R.id.gridView_chat_photo);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(1, grid.getCount());
		grid.performItemClick(null, 0, 0);
		// Polls for an upload row of group 7; it must carry packet "17" and bytes equal to the
		// picked photo.
		assertTrue(TestBackend.idleUntil(() -> !backend.data.where("upload", "group", "7").isEmpty(), 5000));
		Map<String, String> up = backend.data.where("upload", "group", "7").get(0);
		assertEquals("17", up.get("packet"));
		assertArrayEquals(photo, Files.readAllBytes(new File(backend.data.files, up.get("file")).toPath()));
		assertEquals("pic", backend.data.rows("chat").get(0).get("type"));

		byte[] picture = jpeg(2);
		backend.message.postFile(7, DESK, "pic", picture);
		// Waits up to 8 s for an incoming message (side 0) whose path is set, i.e. whose picture
		// has been saved on the phone.
		assertTrue(TestBackend.idleUntil(() -> last() != null && last().getSide() == 0 && !last().getPath().isEmpty(), 8000));
		assertArrayEquals(picture, Files.readAllBytes(new File(last().getPath()).toPath()));
		View row = messages().getAdapter().getView(UI_Video.messageList.size() - 1, null, messages());
		assertNotNull(((ImageView) row.findViewById(R.id.left_img)).getDrawable());
		assertFalse(row.findViewById(R.id.image_right_layout).isShown());
	}

	@Test
	public void aGroupTheDeskOpensLaterShowsThePanel() throws Exception {
		// -1: this case has no group when the screen opens. The later createGroup for group 8 must
		// make the panel visible and be stored for the case.
		open("2026121200002", -1);
		backend.message.createGroup(8, "2026121200002", PHONE, DESK);
		assertTrue(TestBackend.idleUntil(() -> screen.findViewById(R.id.relativeLayout_chat).getVisibility() == View.VISIBLE, 5000));
		assertEquals(8, ChatDatabase.getInstance(screen).findGroupId("2026121200002"));
	}

	@Test
	public void chatXmlKeepsMarkupAndAmpersandsAndReadsBack() {
		ChatMessage m = new ChatMessage();
		m.setType("text");
		m.setChannel("group");
		m.setGroupId(7);
		m.setTargetId("7");
		// Content holds character references and a bare ampersand. Encoding must escape only the &
		// (to &amp;) and keep &#60; and &#62;, and decoding must give back <A&B>.
		m.setContent("&#60;A&B&#62;");
		m.setTitle("");
		MessageBatch batch = new MessageBatch();
		batch.getMessages().add(m);
		String xml = XmlCodec.encode(batch, 1);
		assertTrue(xml, xml.contains("<Content>&#60;A&amp;B&#62;</Content>"));
		ChatMessage back = XmlCodec.decode(xml).getMessages().get(0);
		assertEquals("<A&B>", back.getContent());
		assertEquals(7, back.getGroupId());
		// A GroupId that is not a number makes decode return null rather than a batch.
		assertNull(XmlCodec.decode("<Messages><Message><GroupId>x</GroupId></Message></Messages>"));
	}

	/** A real JPEG of noise, so each one differs and has a size of tens of kilobytes. */
	private static byte[] jpeg(int seed) throws Exception {
		// 240×180 pixels of seeded random colour. Noise compresses poorly, so the JPEG stays tens
		// of kilobytes, and the same seed always gives the same bytes.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(240, 180, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.util.Random random = new java.util.Random(seed);
		for (int y = 0; y < 180; y++) {
			for (int x = 0; x < 240; x++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
