/*
 * Robolectric tests drive the service-branch screens and the user-guide screens through their
 * views, then check the text they show and the intents they start. Each test gets a backend
 * started in setUp, and results that arrive later are awaited with TestBackend.idleUntil under a
 * millisecond limit. The list test feeds a location fix into the LocationManager singleton before
 * the list screen is built and expects that fix's branches. After a city is picked and the list
 * screen is paused and resumed, it expects that city's branches. The guide test expects the top
 * tip, once dismissed on one guide, to stay hidden on a guide built afterwards.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.pelderio.smartvideophone.ansheng.views.HK_ScrollLayout;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.util.LocationManager;
import com.pelderio.smartvideophone05.util.PrefStore;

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
import org.robolectric.shadows.ShadowToast;

/** Service branches (list, city choice, detail) and the user guides, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBranchesTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// A new backend for each test; JUnit runs tearDown even when a test fails, so it is always
		// stopped before the next test starts one.
		backend = TestBackend.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
	 * is not in the activity's layout.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The rows' name and address, as the list shows them. */
	private static String rows(ListView list) {
		ListAdapter notes = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < notes.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row. Each row adds "name
			// address;", so the string shows both the order and the number of rows.
			View row = notes.getView(i, null, list);
			s.append(((TextView) row.findViewById(R.id.tv_province_name)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.tv_location_info)).getText()).append(';');
		}
		return s.toString();
	}

	@Test
	public void listShowsTheBranchesNearTheFixThenThoseOfTheChosenCity() throws Exception {
		// Resets the static field before getInstance, so this test does not reuse a manager an
		// earlier test left in the same JVM.
		LocationManager.instance = null;
		LocationManager location = LocationManager.getInstance(RuntimeEnvironment.getApplication());
		AMapLocation fix = new AMapLocation("gps");
		// In the AMap location API, error code 0 marks a successful fix.
		fix.setErrorCode(0);
		fix.setProvince("上海市");
		fix.setCity("上海市");
		fix.setAddress("上海市浦东新区世纪大道200号");
		// The fix reaches the manager's listener directly, as the location service would deliver
		// it, and it arrives before the list activity is created.
		location.locationListener.onLocationChanged(fix);

		ActivityController<ServiceNoteListActivity> c = Robolectric.buildActivity(ServiceNoteListActivity.class).setup();
		ServiceNoteListActivity a = c.get();
		ListView list = (ListView) a.findViewById(R.id.msg_listView);
		String pudong = "浦东服务中心 上海市浦东新区世纪大道210号;张江网点 上海市浦东新区张江路368号;";
		// Comparing the whole string checks both branches, their order, and that no other branch
		// is listed.
		assertTrue(TestBackend.idleUntil(() -> rows(list).equals(pudong), 5000));

		// With the header at 0, position 2 is the second branch, so the detail intent must carry
		// that branch's name.
		list.performItemClick(null, 2, 2);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(ServiceNoteInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("张江网点", detail.getStringExtra("SERVICE_NOTE_NAME"));

		// The city list is built from the intent that city_select started. Its first row is then
		// clicked, and a pause and resume of the list screen must replace the rows with that
		// city's single branch.
		a.findViewById(R.id.city_select).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		ListView cities = (ListView) Robolectric.buildActivity(ServiceCityListActivity.class, pick).setup().get()
				.findViewById(R.id.sortlist);
		cities.performItemClick(null, 0, 0);
		c.pause().resume();
		assertTrue(TestBackend.idleUntil(() -> rows(list).equals("北京朝阳网点 北京市朝阳区建国路88号;"), 5000));
	}

	@Test
	public void detailShowsTheBranchAndDialCallsItsNumber() throws Exception {
		Intent in = new Intent().putExtra("SERVICE_NOTE_NAME", "张江网点");
		ServiceNoteInfoActivity a = Robolectric.buildActivity(ServiceNoteInfoActivity.class, in).setup().get();
		// The detail fields fill in later, so the test waits for a non-empty phone number before
		// reading the other fields.
		assertTrue(TestBackend.idleUntil(() -> text(a, R.id.tv_phone).length() > 0, 5000));
		assertEquals("张江网点", text(a, R.id.tv_city));
		assertEquals("上海市浦东新区张江路368号", text(a, R.id.tv_address));
		assertEquals("周一至周六 9:00-18:00", text(a, R.id.tv_time));
		assertEquals("定损", text(a, R.id.tv_info));
		a.findViewById(R.id.button_dial).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		// ACTION_CALL with a tel: URI places the call directly, unlike ACTION_DIAL, which only
		// opens the dialer.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:021-50000002", call.getDataString());

		// A name with no matching branch must show a toast and leave the address empty.
		ServiceNoteInfoActivity unknown = Robolectric.buildActivity(ServiceNoteInfoActivity.class,
				new Intent().putExtra("SERVICE_NOTE_NAME", "没有的网点")).setup().get();
		assertTrue(TestBackend.idleUntil(() -> "未找到该网点".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals("", text(unknown, R.id.tv_address));
	}

	@Test
	public void cityListHeadsEachLetterOnceAndSavesTheChoice() {
		ServiceCityListActivity a = Robolectric.buildActivity(ServiceCityListActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.sortlist);
		StringBuilder headers = new StringBuilder();
		int beijing = -1;
		// A row's catalog header is visible only on the first city of its letter. Joining the
		// visible headers therefore fails on a repeated letter, a missing letter or a wrong order.
		// Letters with no city, such as A, get no header.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView catalog = (TextView) row.findViewById(R.id.catalog);
			if (catalog.getVisibility() == View.VISIBLE) {
				headers.append(catalog.getText());
			}
			if ("北京市".equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
				beijing = i;
			}
		}
		assertEquals("BCDFGHJKNQSTWXZ", headers.toString());
		// Clicking the row found for Beijing must save its name under SELECT_CITY_NAME and finish
		// the screen.
		list.performItemClick(null, beijing, beijing);
		assertEquals("北京市", new PrefStore(RuntimeEnvironment.getApplication()).getString("SELECT_CITY_NAME", ""));
		assertTrue(a.isFinishing());
	}

	/**
	 * Builds an event with its own down time and event time, y fixed at 10 and no meta state.
	 * recycle returns the event to the pool that obtain takes it from.
	 */
	private static void touch(View v, int action, float x, long down, long at) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void guidePagesSwipeAndTheTipGoesAfterTheFirstTouchOnAnyGuide() {
		// The hub's txt_baoan entry must start UI_UserGuide_Baoan, which is then built from that
		// same intent.
		UI_UserGuide hub = Robolectric.buildActivity(UI_UserGuide.class).setup().get();
		hub.findViewById(R.id.txt_baoan).performClick();
		Intent next = shadowOf(hub).getNextStartedActivity();
		assertEquals(UI_UserGuide_Baoan.class.getName(), next.getComponent().getClassName());
		Activity baoan = Robolectric.buildActivity(UI_UserGuide_Baoan.class, next).setup().get();

		HK_ScrollLayout pages = (HK_ScrollLayout) baoan.findViewById(R.id.ScrollLayout_login_guide);
		LinearLayout dots = (LinearLayout) baoan.findViewById(R.id.mobile_guide_llayout);
		// The dot of the current page is disabled: dot 0 is disabled on page 0, and after the
		// swipe dot 0 is enabled and dot 1 disabled.
		assertFalse(dots.getChildAt(0).isEnabled());
		// A non-zero width shows that setup has laid out the pages, which the swipe positions
		// depend on.
		int w = pages.getWidth();
		assertTrue(w > 0);
		long t = SystemClock.uptimeMillis();
		// A 300 ms drag from 90% to 10% of the width, right to left, must move to the second page.
		touch(pages, MotionEvent.ACTION_DOWN, w * 0.9f, t, t);
		touch(pages, MotionEvent.ACTION_MOVE, w * 0.5f, t, t + 100);
		touch(pages, MotionEvent.ACTION_MOVE, w * 0.1f, t, t + 200);
		touch(pages, MotionEvent.ACTION_UP, w * 0.1f, t, t + 300);
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());

		View tip = baoan.findViewById(R.id.img_top_tip);
		assertEquals(View.VISIBLE, tip.getVisibility());
		touch(tip, MotionEvent.ACTION_DOWN, 5, t, t);
		// A single ACTION_DOWN on the tip is enough to hide it, and the Dingsun guide built next
		// must already start with it GONE.
		assertEquals(View.GONE, tip.getVisibility());
		Activity dingsun = Robolectric.buildActivity(UI_UserGuide_Dingsun.class).setup().get();
		assertEquals(View.GONE, dingsun.findViewById(R.id.img_top_tip).getVisibility());
		HK_ScrollLayout three = (HK_ScrollLayout) dingsun.findViewById(R.id.ScrollLayout_login_guide);
		assertEquals(3, three.getChildCount());
		// A slow drag that ends right on the next page selects that page.
		touch(three, MotionEvent.ACTION_DOWN, w, t, t);
		touch(three, MotionEvent.ACTION_MOVE, 0, t, t + 5000);
		touch(three, MotionEvent.ACTION_UP, 0, t, t + 10000);
		assertFalse(((LinearLayout) dingsun.findViewById(R.id.mobile_guide_llayout)).getChildAt(1).isEnabled());
	}

	@Test
	public void processAndStaticGuidesSizeTheirPicturesToTheScreen() {
		Activity opt = Robolectric.buildActivity(OptGuideActivity.class).setup().get();
		View process = opt.findViewById(R.id.img_opt_guide);
		int w = opt.getWindowManager().getDefaultDisplay().getWidth() - 20;
		// The process picture is as wide as the screen minus 20, with its height scaled by
		// 1169/720. For a 320 px screen, w = 300 and the height is 300 * 1169 / 720 = 350700 / 720
		// = 487 after integer division. Multiplying first matches that rounding.
		assertEquals(w, process.getLayoutParams().width);
		assertEquals(w * 1169 / 720, process.getLayoutParams().height);
		Activity all = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
		// On the all-guides screen, this picture's height is the same w.
		assertEquals(w, all.findViewById(R.id.img_guide_09).getLayoutParams().height);
	}
}
