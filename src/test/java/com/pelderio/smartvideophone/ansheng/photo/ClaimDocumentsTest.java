/*
 * Robolectric tests with native graphics, so JPEG encoding, decoding and pixel reads are real,
 * walk the claim-document flow. UploadTypeActivity picks a document type for a case, UI_Published
 * holds the photos, UI_Photo_Bucket and UI_ImageGrid choose album pictures, UI_Publish_View views
 * and deletes them, and the send button uploads. PhotoStore's static fields are shared by all
 * these screens and outlive each test, so setUp resets them. album() writes JPEG files and
 * registers a content provider that returns rows for them when asked for MediaStore images.
 * Results are checked in PhotoStore, in the written files, in the backend's upload rows, and in
 * dialogs and toasts.
 */
package com.pelderio.smartvideophone.ansheng.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.UI_TakePhoto;
import com.pelderio.smartvideophone.ansheng.activity.UploadTypeActivity;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** Claim documents: document type, album pick with watermark, viewer delete, upload to the relay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClaimDocumentsTest {
	/**
	 * Sent as CASE_NUM. Every camera file and album copy must be named with this case number
	 * followed by "-".
	 */
	private static final String CASE = "2026121200001";
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = TestBackend.start();
		// A gallery reports its selection after layout, as on a device, not inside setSelection.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Mounted external storage lets album() write under getExternalStorageDirectory, and any
		// screen that checks the storage state sees it as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Static fields keep their values across tests in one JVM, so each test starts with no
		// photos and no case or type.
		PhotoStore.photoPaths.clear();
		PhotoStore.thumbnails.clear();
		PhotoStore.selectedPaths.clear();
		PhotoStore.loadedCount = 0;
		PhotoStore.currentCaseNum = "";
		PhotoStore.currentType = 0;
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
		backend.stop();
	}

	/** Two pictures in album "Camera" and one in "Screenshots", as MediaStore lists them. */
	private static void album() throws Exception {
		// Writes three solid-colour 640x480 JPEGs, p0.jpg to p2.jpg, under DCIM, one cursor row
		// each.
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA });
		String[] buckets = { "Camera", "Camera", "Screenshots" };
		for (int i = 0; i < buckets.length; i++) {
			File f = new File(dir, "p" + i + ".jpg");
			Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			b.eraseColor(0xFF2040C0);
			try (FileOutputStream out = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			// The bucket id is the album name's hashCode, so both Camera rows share one id. pick()
			// relies on this when it expects two buckets, with Camera holding 2.
			rows.addRow(new Object[] { buckets[i].hashCode(), buckets[i], f.getPath() });
		}
		// Robolectric creates the provider instance itself, so the rows go through a static field.
		// query returns this same cursor object every time, so a second album() call rewrites the
		// files and installs a fresh cursor.
		MediaProvider.rows = rows;
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** The device's media provider, holding the rows the test made. */
	public static class MediaProvider extends ContentProvider {
		static Cursor rows;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Only the external images URI gets rows; any other URI gets null.
			return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri) ? rows : null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Picks the first album's pictures at the given positions in UI_ImageGrid and confirms. */
	private static void pick(Activity bucketScreen, int... positions) throws Exception {
		// The bucket screen must list Camera first with a count of 2. Clicking it must finish that
		// screen and start UI_ImageGrid, which next() then builds.
		GridView buckets = (GridView) bucketScreen.findViewById(R.id.gridview);
		assertEquals(2, buckets.getAdapter().getCount());
		View camera = buckets.getAdapter().getView(0, null, buckets);
		assertEquals("Camera", ((TextView) camera.findViewById(R.id.name)).getText().toString());
		assertEquals("2", ((TextView) camera.findViewById(R.id.count)).getText().toString());
		buckets.performItemClick(camera, 0, 0);
		assertTrue(bucketScreen.isFinishing());

		final UI_ImageGrid grid = next(bucketScreen, UI_ImageGrid.class);
		GridView pictures = (GridView) grid.findViewById(R.id.gridview);
		// Each cell view is built fresh from the adapter and clicked. rightBtn then confirms, and
		// the test allows up to 20 s for the grid screen to finish.
		for (int p : positions) {
			pictures.getAdapter().getView(p, null, pictures).performClick();
		}
		grid.findViewById(R.id.rightBtn).performClick();
		assertTrue(TestBackend.idleUntil(() -> grid.isFinishing(), 20000));
	}

	/**
	 * Builds the type screen for the case with the given "#"-separated types, clicks the chosen
	 * row, and returns the UI_Published it starts.
	 */
	private static UI_Published publishedFor(String types, int row) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), UploadTypeActivity.class)
				.putExtra("CASE_NUM", CASE).putExtra("TYPE", types);
		UploadTypeActivity typeScreen = Robolectric.buildActivity(UploadTypeActivity.class, in).setup().get();
		ListView list = (ListView) typeScreen.findViewById(R.id.listview_type);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return next(typeScreen, UI_Published.class);
	}

	/** Colours equal but for JPEG's small errors. */
	private static boolean near(int a, int b) {
		// Checks the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha, allowing a
		// difference of 12 in each. For example, 0xFF2040C0 and 0xFF2444BA differ by 6, 4 and 4,
		// so they are near.
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 12) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void typeThenAlbumWatermarkedThenDeleteOneThenUploadStoresItUnderTheCaseAndType() throws Exception {
		// The stored upload row must carry this number. refusedUploadKeepsThePhoto leaves it
		// unset.
		PrefsProvider.getAppPrefs(RuntimeEnvironment.getApplication()).setPhoneNum("13800000001");
		album();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), UploadTypeActivity.class)
				.putExtra("CASE_NUM", CASE).putExtra("TYPE", "driving_licence#bank_card#unknown");
		UploadTypeActivity typeScreen = Robolectric.buildActivity(UploadTypeActivity.class, in).setup().get();
		ListView list = (ListView) typeScreen.findViewById(R.id.listview_type);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("银行卡", list.getAdapter().getItem(1));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent open = shadowOf(typeScreen).peekNextStartedActivity();
		assertEquals(CASE, open.getStringExtra("CASE_NUM"));
		// CLEAR is true when a type is chosen.
		assertTrue(open.getBooleanExtra("CLEAR", false));
		ActivityController<UI_Published> c = Robolectric.buildActivity(UI_Published.class,
				shadowOf(typeScreen).getNextStartedActivity()).setup();
		final UI_Published published = c.get();

		// The add tile opens the popup: its camera button the camera with a file for the case, its
		// album button the album list.
		GridView grid = (GridView) published.findViewById(R.id.noScrollgridview);
		// With no photos, the grid holds only the add tile.
		assertTrue(TestBackend.idleUntil(() -> grid.getAdapter().getCount() == 1, 5000));
		grid.performItemClick(null, 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_camera).performClick();
		Intent camera = shadowOf(published).getNextStartedActivity();
		assertEquals(UI_TakePhoto.class.getName(), camera.getComponent().getClassName());
		assertTrue(new File(camera.getStringExtra(MediaStore.EXTRA_OUTPUT)).getName().startsWith(CASE + "-"));
		grid.performItemClick(null, 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.item_popupwindows_Photo).performClick();
		// Positions 0 and 1 are both Camera pictures, p0 and p1.
		pick(next(published, UI_Photo_Bucket.class), 0, 1);

		assertEquals(2, PhotoStore.photoPaths.size());
		// The logo drawable's own (30, 30) pixel, compared within near() to the copy at (35, 960 -
		// 29 - 28 - 30) = (35, 873).
		int logo = BitmapFactory.decodeResource(published.getResources(), R.drawable.logo).getPixel(30, 30);
		for (String path : PhotoStore.photoPaths) {
			File f = new File(path);
			assertTrue(f.getName().startsWith(CASE + "-"));
			// Copies go to StorageManager's tmp directory rather than DCIM, and each is 1280x960,
			// twice the 640x480 source.
			assertEquals(new File(StorageManager.getInstance().getTmpPath("x")).getParent(), f.getParent());
			Bitmap b = BitmapFactory.decodeFile(path);
			assertEquals(1280, b.getWidth());
			assertEquals(960, b.getHeight());
			// The logo sits above the bottom line of text.
			assertTrue(near(logo, b.getPixel(35, 960 - 29 - 28 - 30)));
		}
		// Resuming reloads the grid: two photos plus the add tile make 3 cells.
		c.pause().resume();
		assertTrue(TestBackend.idleUntil(() -> grid.getAdapter().getCount() == 3, 5000));

		// A thumbnail opens the viewer there; delete it.
		grid.performItemClick(null, 0, 0);
		// The second photo is kept; after the first is deleted it must move to index 0.
		String kept = PhotoStore.photoPaths.get(1);
		UI_Publish_View view = next(published, UI_Publish_View.class);
		// The viewer shows position/total. After the delete it reads "1/1" and stays open, because
		// one photo remains.
		assertEquals("1/2", ((TextView) view.findViewById(R.id.txt)).getText().toString());
		view.findViewById(R.id.imageButton_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(1, PhotoStore.photoPaths.size());
		assertEquals(kept, PhotoStore.photoPaths.get(0));
		assertEquals("1/1", ((TextView) view.findViewById(R.id.txt)).getText().toString());
		assertFalse(view.isFinishing());
		c.pause().resume();
		// One photo plus the add tile make 2 cells.
		assertTrue(TestBackend.idleUntil(() -> grid.getAdapter().getCount() == 2, 5000));

		// Upload: login, then the photo to the relay with the case and the chosen type.
		final long size = new File(kept).length();
		published.findViewById(R.id.rightBtn).performClick();
		// A successful upload empties photoPaths, which is the signal the test waits for.
		assertTrue(TestBackend.idleUntil(() -> PhotoStore.photoPaths.isEmpty(), 20000));
		Map<String, String> row = backend.data.find("upload", "case", CASE);
		assertNotNull(row);
		assertEquals("bank_card", row.get("type"));
		assertEquals("13800000001", row.get("phone"));
		assertEquals(Long.toString(size), row.get("size"));
		// Exactly one picture file must remain in StorageManager's listing after the upload.
		assertEquals(1, StorageManager.getInstance().listPicFiles().size());
		assertEquals("文件上传成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		assertTrue(TestBackend.idleUntil(() -> grid.getAdapter().getCount() == 1, 5000));
	}

	@Test
	public void albumStopsAtEightPhotos() throws Exception {
		album();
		UI_Published published = publishedFor("bank_card", 0);
		// Seven preset paths leave room for one more, so picking two album pictures must stop at
		// the eight PhotoStore holds.
		for (int i = 0; i < 7; i++) {
			PhotoStore.photoPaths.add(new File(Environment.getExternalStorageDirectory(), "DCIM/p2.jpg").getPath());
		}
		// Opens the album directly, without going through the add tile's popup.
		published.openAlbum();
		pick(next(published, UI_Photo_Bucket.class), 0, 1);
		assertEquals(8, PhotoStore.photoPaths.size());
	}

	@Test
	public void refusedUploadKeepsThePhoto() throws Exception {
		// No phone number: the relay refuses the file.
		album();
		UI_Published published = publishedFor("driving_licence", 0);
		published.openAlbum();
		pick(next(published, UI_Photo_Bucket.class), 0);
		// The same album picture picked again is not copied a second time.
		album();
		published.openAlbum();
		pick(next(published, UI_Photo_Bucket.class), 0);
		assertEquals(1, PhotoStore.photoPaths.size());
		String path = PhotoStore.photoPaths.get(0);
		published.findViewById(R.id.rightBtn).performClick();
		// A refused upload shows a failure toast, keeps the same single path and stores no row for
		// the case.
		assertTrue(TestBackend.idleUntil(() -> "文件上传失败".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertEquals(1, PhotoStore.photoPaths.size());
		assertEquals(path, PhotoStore.photoPaths.get(0));
		assertEquals(null, backend.data.find("upload", "case", CASE));
	}
}
