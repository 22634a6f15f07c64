/*
 * Two device flows with no backend server. The first writes a short recording through
 * TimedFileRecorder on its own thread, opens UI_VideoPlay on that file, checks the shown length
 * against the times in the file head, then deletes it. The second opens UI_TakePhoto for an output
 * path, drives the camera surface and a shot, and checks that the photo is written and registered
 * in PhotoStore's static lists.
 */
package com.pelderio.smartvideophone.ansheng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.pelderio.smartvideophone.ansheng.photo.PhotoStore;
import com.pelderio.smartvideophone.astp.R;
import com.pelderio.smartvideophone05.network.TimedFileRecorder;
import com.pelderio.smartvideophone05.util.LocationManager;
import com.pelderio.smartvideophone05.util.SocketConnector;
import com.pelderio.smartvideophone05.util.StorageManager;

import backend.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

import lib.pelderio.smartvideophone.pkg.camera.HK_SurfaceView;

/** Playing back a recorded survey video, and taking a watermarked photo for a form. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackAndFormPhotoTest {
	@Before
	public void setUp() throws Exception {
		TestBackend.resetSingletons();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Cleared so a new LocationManager is made for this test's application.
		LocationManager.instance = null;
	}

	@Test
	public void playbackShowsTheRecordedLengthAndDeletes() throws Exception {
		String path = StorageManager.getInstance().getVideoPath("2026121200001-20261212093000");
		// The recorder thread keeps going while enabled is true. It is set before start and
		// cleared after the last record; join waits up to 2 s for the thread to end.
		TimedFileRecorder.enabled = true;
		Thread recorder = new Thread(new TimedFileRecorder(path, null));
		recorder.start();
		// 64 bytes with the JPEG start marker (FF D8) at the front and the end marker (FF D9) at
		// the back.
		byte[] jpeg = new byte[64];
		jpeg[0] = (byte) 0xFF;
		jpeg[1] = (byte) 0xD8;
		jpeg[62] = (byte) 0xFF;
		jpeg[63] = (byte) 0xD9;
		// 12 records, 100 ms apart, span about 1.2 s, so the computed length is at least 1 s.
		for (int i = 0; i < 12; i++) {
			ByteArrayOutputStream record = new ByteArrayOutputStream();
			// Each record is the "Mtime" tag, a 4-byte time from the current millis cast to int,
			// then the frame bytes.
			record.write("Mtime".getBytes("US-ASCII"));
			record.write(SocketConnector.getInstance().toBytes((int) System.currentTimeMillis()));
			record.write(jpeg);
			TimedFileRecorder.writeRecv(record.toByteArray(), 0, record.size());
			Thread.sleep(100);
		}
		TimedFileRecorder.enabled = false;
		recorder.join(2000);

		UI_VideoPlay screen = Robolectric.buildActivity(UI_VideoPlay.class, new Intent().putExtra("JPG_path", path)).setup().get();
		screen.findViewById(R.id.imageButton_play).performClick();
		// Only the first 18 bytes are read. The times sit after a 5-byte tag at bytes 5–8 and
		// 14–17, and their difference over 1000 gives whole seconds: 1250 ms gives 1, shown as
		// "00:00:01 ".
		byte[] head = java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(new File(path).toPath()), 18);
		long seconds = (SocketConnector.getInstance().bytesToLong(java.util.Arrays.copyOfRange(head, 5, 9))
				- SocketConnector.getInstance().bytesToLong(java.util.Arrays.copyOfRange(head, 14, 18))) / 1000;
		assertTrue(seconds >= 1);
		// The trailing space is part of the expected text.
		String shown = String.format("00:00:%02d ", seconds);
		TextView total = screen.findViewById(R.id.txt_totaltime);
		assertTrue(TestBackend.idleUntil(() -> total.getText().toString().equals(shown), 5000));

		screen.findViewById(R.id.rightBtn).performClick();
		// Confirms the delete dialog; the file must be gone and the screen finishing.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertFalse(new File(path).exists());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void formPhotoIsWrittenAndAddedToPhotoStore() throws Exception {
		// Both lists are static, so they are cleared first to make index 0 this test's photo.
		PhotoStore.photoPaths.clear();
		PhotoStore.selectedPaths.clear();
		String path = StorageManager.getInstance().getTmpPath("6-20261212093000.jpg");
		UI_TakePhoto screen = Robolectric.buildActivity(UI_TakePhoto.class, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, path))
				.setup().get();
		HK_SurfaceView view = screen.findViewById(R.id.videoView);
		// Surface callbacks are invoked by hand since no window creates the surface.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 640, 480);

		screen.findViewById(R.id.m_btn_VideoPhoto).performClick();
		// Completes the shot the click asked for with a single-colour picture.
		VideoSurveyTest.shootAs(HK_SurfaceView.camera, 0xFF1565C0);
		assertTrue(new File(path).length() > 0);
		screen.findViewById(R.id.btn_ok).performClick();
		assertEquals(path, PhotoStore.photoPaths.get(0));
		// The new path is expected to be marked selected with the value 1.
		assertEquals(Integer.valueOf(1), PhotoStore.selectedPaths.get(path));
		assertTrue(screen.isFinishing());
		view.surfaceDestroyed(view.getHolder());
	}
}
