/*
 * Tests push messages end to end under Robolectric. HK_PushMessageService fetches messages queued
 * on the backend for the phone number saved in the app prefs, and PushMessageHandler parses
 * "number#company#type#text" strings; both write into the store that PushMessageDao reads. The
 * company, list and detail activities are then built on that stored data. Each test checks their
 * views, the tip broadcasts, the notification posted under the app-name id and the activities
 * started. Each test starts its own backend in setUp and stops it in tearDown.
 */
package com.pelderio.smartvideophone05.pushmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelderio.smartvideophone.astp.R;
import com.pelderio.sunshine.prefs.PrefsProvider;

import backend.Backend;
import backend.PushServer;
import backend.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Push messages: the service against the stand-in push server, the company, list and detail screens. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	/**
	 * setUp saves this number in the prefs, and only messages queued for it may be stored.
	 */
	private static final String PHONE = "13900000004";
	private static final String INSURER = "安盛天平财产保险";
	private static final String POLICE = "交警支队";
	private Backend backend;
	private Application app;
	/**
	 * Reads back what the service, the handler and the screens write, so the assertions see the
	 * same rows the code under test uses.
	 */
	private PushMessageDao dao;

	@Before
	public void setUp() throws Exception {
		backend = TestBackend.start();
		app = RuntimeEnvironment.getApplication();
		PrefsProvider.getAppPrefs(app).setPhoneNum(PHONE);
		dao = new PushMessageDao(app);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Robolectric keeps every broadcast the app sent, so the count is cumulative over the test.
	 */
	private int tips() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("COM_PELDERIO_PUSH_MESSAGE_TIP".equals(i.getAction())) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Looks the notification up by the id R.string.app_name and returns null when none is posted
	 * under it.
	 */
	private Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(R.string.app_name);
	}

	@Test
	public void serviceStoresQueuedMessagesUnreadNotifiesAndResumesAfterTheLastSequence() throws Exception {
		PushServer.queue(backend.data, PHONE, INSURER, "1", "您的案件已受理");
		PushServer.queue(backend.data, PHONE, POLICE, "2", "事故已登记");
		// This message is for another number, so it must not be stored; the unread count stops at
		// 2.
		PushServer.queue(backend.data, "13900000009", INSURER, "1", "别人的消息");

		// destroy sits in finally so the service is torn down even when the wait times out.
		ServiceController<HK_PushMessageService> service = Robolectric.buildService(HK_PushMessageService.class).create().startCommand(0, 1);
		try {
			assertTrue(TestBackend.idleUntil(() -> dao.countUnread() == 2, 10000));
		} finally {
			service.destroy();
		}
		List<PushMessage> all = dao.getAll();
		assertEquals(2, all.size());
		// getAll lists the newest first, so index 1 holds the earlier message, with sequence 1.
		PushMessage first = all.get(1);
		assertEquals(1, first.getSeque());
		assertEquals(INSURER, first.getCom());
		assertEquals("1", first.getMsgType());
		assertEquals("您的案件已受理", first.getMsgTag());
		// Status "0" is what the two unread messages carry, and it matches countUnread() == 2.
		assertEquals("0", first.getStatus());
		assertEquals(2, tips());

		// The notification shows the most recent message, and tapping it opens the company screen.
		Notification n = notification();
		assertEquals(POLICE, shadowOf(n).getContentTitle().toString());
		assertEquals("事故已登记", shadowOf(n).getContentText().toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HK_PushMessageComUI.class.getName(), tap.getComponent().getClassName());

		// A new start sends the last stored sequence; the server sends only what came after it.
		PushServer.queue(backend.data, PHONE, INSURER, "1", "请补充材料");
		// The third message gets sequence 3; a total of 3 rows shows the first two were not
		// fetched again.
		service = Robolectric.buildService(HK_PushMessageService.class).create().startCommand(0, 2);
		try {
			assertTrue(TestBackend.idleUntil(() -> dao.getLast().getSeque() == 3, 10000));
		} finally {
			service.destroy();
		}
		assertEquals(3, dao.getAll().size());
		assertEquals("请补充材料", dao.getLast().getMsgTag());
	}

	/** Drags from one point to another in the view's coordinates, as a finger would. */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		// Sends a down event, then ten moves 20 ms apart, each advancing a tenth of the way, then
		// an up event at t+220; a drag from y 10 to 400 moves 39 px per step. Idling the main
		// looper runs the work that the gesture posted.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void companyRowsCountUnreadAndTheListMarksReadRefreshesAndSwipeDeletes() throws Exception {
		PushMessageHandler handler = new PushMessageHandler(app);
		handler.handlePushMessage(1, "1#" + INSURER + "#1#您的案件已受理");
		handler.handlePushMessage(1, "2#" + INSURER + "#1#请补充材料");
		handler.handlePushMessage(1, "3#" + POLICE + "#2#事故已登记");

		// Opening the company screen clears the notification.
		HK_PushMessageComUI com = Robolectric.buildActivity(HK_PushMessageComUI.class).setup().get();
		assertNull(notification());
		ListView coms = (ListView) com.findViewById(R.id.comListView);
		// Two companies give two rows, with the police row first; the unread counts are 1 and 2,
		// and each row shows its own company icon.
		assertEquals(2, coms.getCount());
		View police = coms.getChildAt(0);
		View insurer = coms.getChildAt(1);
		assertEquals(POLICE, ((TextView) police.findViewById(R.id.ItemText)).getText().toString());
		assertEquals("1", ((TextView) police.findViewById(R.id.Item_num)).getText().toString());
		assertEquals(R.drawable.push_msg_jiaojing, shadowOf(((ImageView) police.findViewById(R.id.ItemImage)).getDrawable()).getCreatedFromResId());
		assertEquals(INSURER, ((TextView) insurer.findViewById(R.id.ItemText)).getText().toString());
		assertEquals("2", ((TextView) insurer.findViewById(R.id.Item_num)).getText().toString());
		assertEquals(R.drawable.push_msg_baoxian, shadowOf(((ImageView) insurer.findViewById(R.id.ItemImage)).getDrawable()).getCreatedFromResId());

		// Clicking the insurer row starts the list screen, with the company name in MSG_COM_NAME.
		shadowOf(coms).performItemClick(1);
		Intent open = shadowOf(com).getNextStartedActivity();
		assertEquals(INSURER, open.getStringExtra("MSG_COM_NAME"));
		HK_PushMessageListUI list = Robolectric.buildActivity(HK_PushMessageListUI.class, open).setup().get();
		// Opening the list marks only that company's messages read.
		assertEquals(0, dao.countUnreadByCom(INSURER));
		assertEquals(1, dao.countUnreadByCom(POLICE));
		HK_PushMessageView rows = (HK_PushMessageView) list.findViewById(R.id.msg_listView);
		// The adapter count includes two rows that are not messages, so subtracting 2 leaves the
		// messages; child 1 is the newest message.
		assertEquals(2, rows.getAdapter().getCount() - 2);
		assertEquals("请补充材料", ((TextView) rows.getChildAt(1).findViewById(R.id.textView2)).getText().toString());

		// A message that came in meanwhile shows after a pull-down, read.
		handler.handlePushMessage(1, "4#" + INSURER + "#1#定损完成");
		// A pull-down from near the top reloads the list; the new row arrives already read, so
		// only the police message stays unread.
		drag(rows, 100, 10, 100, 400);
		assertTrue(TestBackend.idleUntil(() -> rows.getAdapter().getCount() - 2 == 3, 3000));
		assertEquals(0, dao.countUnread() - dao.countUnreadByCom(POLICE));

		// Swiping the oldest row aside shows its delete view; a tap on it deletes that message.
		View oldest = rows.getChildAt(3);
		View delete = oldest.findViewById(R.id.ll);
		float y = oldest.getTop() + oldest.getHeight() / 2f;
		// A right-to-left drag across the row's middle moves its second child left by exactly the
		// width of the delete view.
		drag(rows, rows.getWidth() - 10, y, 10, y);
		assertEquals(-delete.getWidth(), ((ViewGroup) oldest).getChildAt(1).getLeft());
		// A down and an up at the centre of the exposed delete view count as a tap on it.
		float x = delete.getLeft() + delete.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> left = new ArrayList<>();
		for (PushMessage m : dao.getByCom(INSURER)) {
			left.add(m.getMsgTag());
		}
		// Remaining rows, newest first, without the deleted oldest message.
		assertEquals(List.of("定损完成", "请补充材料"), left);
		assertEquals(2, rows.getAdapter().getCount() - 2);
	}

	@Test
	public void handlerDropsMalformedMessagesAndOpensTheListWhenItIsOnTop() throws Exception {
		PushMessageHandler handler = new PushMessageHandler(app);
		// The string has only three fields, so the message is dropped: nothing is stored and no
		// tip is sent.
		handler.handlePushMessage(1, "5#" + INSURER + "#没有类型");
		assertEquals(0, dao.getAll().size());
		assertEquals(0, tips());

		// Robolectric reports the list screen as the top activity, so the handler sends the tip
		// and opens the list instead of posting a notification.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, HK_PushMessageListUI.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		handler.handlePushMessage(1, "6#" + INSURER + "#1#定损完成");
		assertNull(notification());
		assertEquals(1, tips());
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(HK_PushMessageListUI.class.getName(), open.getComponent().getClassName());
		HK_PushMessageListUI list = Robolectric.buildActivity(HK_PushMessageListUI.class, open).setup().get();
		HK_PushMessageView rows = (HK_PushMessageView) list.findViewById(R.id.msg_listView);
		assertEquals("定损完成", ((TextView) rows.getChildAt(1).findViewById(R.id.textView2)).getText().toString());
	}

	@Test
	public void detailsPageLoadsTheMessagePageAndLeavesWithoutAnId() throws Exception {
		PushMessage m = new PushMessage();
		m.setCom(INSURER);
		m.setMsgTag("理赔须知");
		m.setUrl("http://" + Backend.HOST + ":" + backend.port("web") + "/notice/1.html");
		dao.save(m);
		// The id is read back from the newest stored row, because save leaves it to the store.
		int id = dao.getLast().getId();

		HK_PushMessageDetailsUI page = Robolectric.buildActivity(HK_PushMessageDetailsUI.class,
				new Intent(app, HK_PushMessageDetailsUI.class).putExtra("id", id)).setup().get();
		WebView web = (WebView) page.findViewById(R.id.msg_webView);
		assertEquals(m.getUrl(), shadowOf(web).getLastLoadedUrl());

		// Without an "id" extra, the page shows the toast "参数获取失败" and finishes.
		HK_PushMessageDetailsUI none = Robolectric.buildActivity(HK_PushMessageDetailsUI.class).setup().get();
		assertTrue(none.isFinishing());
		assertEquals("参数获取失败", ShadowToast.getTextOfLatestToast());
	}
}
