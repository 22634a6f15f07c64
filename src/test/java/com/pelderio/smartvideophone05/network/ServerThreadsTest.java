/*
 * Drives each network thread against a backend that is started before every test and stopped after
 * it, even when an assertion fails. The threads get the host and the per-service ports that
 * backend reports, and they post Handler messages into a shared Recorder. Each test polls that
 * Recorder with TestBackend.idleUntil, with a time limit, until an expected (arg1, arg2) pair
 * shows up, then checks its payload or the backend's stored data. The last test runs without the
 * network: it feeds Messages straight into a VideoEventListener and checks which callbacks run,
 * and in what order.
 */
package com.pelderio.smartvideophone05.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Message;

import com.pelderio.smartvideophone.ansheng.net.ApkDownloadThread;
import com.pelderio.smartvideophone.ansheng.net.LastVersionThread;
import com.pelderio.smartvideophone05.util.PacketCodec;
import com.pelderio.smartvideophone05.util.SocketManager;

import backend.Backend;
import backend.TestBackend;
import backend.TestBackend.Recorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import lib.pelderio.smartvideophone.pkg.events.VideoEventListener;

/** Each network thread against the stand-in backend, through its own code and Handler messages. */
@RunWith(RobolectricTestRunner.class)
public class ServerThreadsTest {
	/**
	 * One host serves every service, so each thread gets it for both of its server addresses, and
	 * only the ports differ.
	 */
	private static final String H = Backend.HOST;
	private Backend backend;
	/**
	 * JUnit builds a new test-class instance for each test method, so each test starts with an
	 * empty Recorder.
	 */
	private final Recorder handler = new Recorder();

	@Before
	public void setUp() throws Exception {
		backend = TestBackend.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Joins the phone four times and then the device, each followed by '#'; body("13900000002",
	 * "DEV2") gives "13900000002#13900000002#13900000002#13900000002#DEV2#".
	 */
	private String body(String phone, String dev) {
		return phone + "#" + phone + "#" + phone + "#" + phone + "#" + dev + "#";
	}

	@Test
	public void unknownDeviceIsAskedToRegisterAndKnownAfterRegistering() throws Exception {
		int port = backend.port("registration");
		// The device is not registered yet, so the reply must arrive as the (102, 11) pair with
		// "1" as its object.
		new ServerDataThread(handler, H, port, H, port, (byte) 1, body("13900000002", "DEV2"), "localhost").start();
		assertTrue(TestBackend.idleUntil(() -> handler.has(102, 11), 5000));
		assertEquals("1", handler.find(102, 11).obj);

		// The registration body is the query body with the phone appended after the final '#'.
		new UserRegThread(handler, H, port, H, port, (byte) 2, body("13900000002", "DEV2") + "13900000002", "localhost").start();
		assertTrue(TestBackend.idleUntil(() -> handler.has(101, 10), 5000));
		assertEquals("[9][13900000002][安盛天平财产保险]<0><0>", handler.find(101, 10).obj);

		// This is the same query as the first one, and it now comes back as (102, 10) beginning
		// "[0][13900000002]", which shows the registration was stored.
		new ServerDataThread(handler, H, port, H, port, (byte) 1, body("13900000002", "DEV2"), "localhost").start();
		assertTrue(TestBackend.idleUntil(() -> handler.has(102, 10), 5000));
		assertTrue(((String) handler.find(102, 10).obj).startsWith("[0][13900000002]"));
	}

	@Test
	public void loginReplyCarriesTheRelayPortsAndCaseUrls() throws Exception {
		new UserListThread(H, backend.port("login"), handler, "13800000001#13800000001#222222#").start();
		assertTrue(TestBackend.idleUntil(() -> handler.has(200, 2), 5000));
		// Reply fields split on '#': index 2 is the host, 7 the upload port, 10 the download port,
		// 11 begins with the case URL before its first '*', and 12 is "0".
		String[] f = ((String) handler.find(200, 2).obj).split("#");
		assertEquals(H, f[2]);
		assertEquals(backend.port("photoUp"), Integer.parseInt(f[7]));
		assertEquals(backend.port("photoDown"), Integer.parseInt(f[10]));
		assertEquals("http://" + H + ":" + backend.port("web") + "/AxatpServer/CaseNum?phone=", f[11].split("\\*")[0]);
		assertEquals("0", f[12]);
	}

	@Test
	public void uploadIsStoredByteForByteAndServedBack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each byte is i*31 truncated to a byte, so a lost, repeated or reordered chunk changes
		// the bytes compared below; the first two bytes are then set to the JPEG start marker.
		byte[] jpeg = new byte[70000];
		for (int i = 0; i < jpeg.length; i++) {
			jpeg[i] = (byte) (i * 31);
		}
		jpeg[0] = (byte) 0xFF;
		jpeg[1] = (byte) 0xD8;
		// The fourth '#' field carries the payload length (70000), and the fifth holds the case
		// number that the upload row is looked up by below.
		byte[] head = PacketCodec.getInstance().buildTextPacket((byte) 0x6C, (byte) 7, (byte) 1,
				"13800000001#13800000001#0#" + jpeg.length + "#6*2026121200001*1*#");
		new Thread(new SendThread(H, backend.port("photoUp"), jpeg, head, handler)).start();
		assertTrue(TestBackend.idleUntil(() -> handler.has(125, 5), 5000));
		// The row's "file" column names the stored file under backend.data.files, whose bytes must
		// equal the payload exactly.
		Map<String, String> up = backend.data.find("upload", "case", "2026121200001");
		assertArrayEquals(jpeg, Files.readAllBytes(new File(backend.data.files, up.get("file")).toPath()));

		File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "down.jpg");
		DownloadThread down = new DownloadThread();
		// The download request is a type-3 frame naming "phone:name", with the name taken from the
		// upload row just stored.
		down.configure(H, backend.port("photoDown"),
				SocketManager.getInstance().buildFrame((byte) 3, "13800000001:" + up.get("name")), handler, local.getPath(), 9);
		down.start();
		assertTrue(TestBackend.idleUntil(() -> handler.has(23, 7), 5000));
		assertArrayEquals(jpeg, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void uploadWithoutALengthIsRefused() throws Exception {
		// The length field is "0" and the payload is empty, so only the (125, 4) reply may come,
		// never (125, 5), and no upload row may be written.
		byte[] head = PacketCodec.getInstance().buildTextPacket((byte) 0x68, (byte) 0x11, (byte) 1, "13800000001#13800000001#5#0#");
		new ServerUploadThread(H, backend.port("photoUp"), new byte[0], head, handler).start();
		assertTrue(TestBackend.idleUntil(() -> handler.has(125, 4), 5000));
		assertFalse(handler.has(125, 5));
		assertTrue(backend.data.rows("upload").isEmpty());
	}

	@Test
	public void updateIsOfferedToOldVersionsOnlyAndDownloaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int port = backend.port("update");
		// 1.2.0 matches the APK file compared below, so this client is current; after join, the
		// 200 ms idle gives any late message time to arrive before the check that no (15, 1) was
		// posted.
		LastVersionThread current = new LastVersionThread(H, port, handler, "1.2.0");
		current.start();
		current.join(5000);
		// The condition is always false, so this simply runs the wait loop for the full 200 ms.
		TestBackend.idleUntil(() -> false, 200);
		assertFalse(handler.has(15, 1));

		new LastVersionThread(H, port, handler, "1.1.9").start();
		assertTrue(TestBackend.idleUntil(() -> handler.has(15, 1), 5000));
		assertTrue(((String) handler.find(15, 1).obj).startsWith("1#1.2.0#"));
		// For 0.9 only arg1 is checked, together with an object starting "2#", because its arg2 is
		// not fixed here.
		new LastVersionThread(H, port, handler, "0.9").start();
		assertTrue(TestBackend.idleUntil(() -> handler.messages.stream().anyMatch(m -> m.arg1 == 15 && String.valueOf(m.obj).startsWith("2#")), 5000));

		new ApkDownloadThread(H, port, handler, "1.2.0").start();
		assertTrue(TestBackend.idleUntil(() -> handler.has(15, 4), 5000));
		// The thread puts the local path of the downloaded APK in the (15, 4) message, and that
		// file must match the stubs copy byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend/astp-1.2.0.apk").toPath()),
				Files.readAllBytes(new File((String) handler.find(15, 4).obj).toPath()));
	}

	@Test
	public void messageServerTypesReachTheirNamedCallbacks() {
		StringBuilder calls = new StringBuilder();
		VideoEventListener l = new VideoEventListener() {
			public void onReady(int t, int c, String m) { calls.append("ready "); }
			public void onStartVideo(int t, int c, String m) { calls.append("startVideo "); }
			public void onStartVoice(int t, int c, String m) { calls.append("startVoice "); }
			public void onStopVideo(int t, int c, String m) { calls.append("stopVideo "); }
			public void onStopAudio(int t, int c, String m) { calls.append("stopAudio "); }
			public void onAudioReady(int t, int c, String m) { calls.append("audioReady "); }
			public void onCommand(int t, int c, String m) { calls.append("command:" + m + " "); }
			public void onOnline(int t, int c, String m) { calls.append("online:" + m + " "); }
			public void onCaseFinished(int t, int c, String m) { calls.append("finished "); }
			public void onDeviceCommand(int t, int c, String m) { calls.append("device "); }
			public void onError(int t, int c, String m) { calls.append("error:" + t + " "); }
		};
		// Expected order against types: 9 ready, 21 startVideo, 2 startVoice, 22 stopVideo, 23
		// stopAudio, 5 audioReady, 13 command, 11 online, 30 finished, 26 and 31 device, 501
		// error; types 1 and 24 add nothing to the string.
		for (int type : new int[] { 9, 21, 2, 22, 23, 5, 13, 11, 30, 26, 31, 501, 1, 24 }) {
			Message m = new Message();
			m.arg1 = 11;
			m.arg2 = type;
			// Only type 13 gets its own text, which shows that the Message object reaches
			// onCommand unchanged.
			m.obj = type == 13 ? "CMPS001$" : "200";
			l.handleMessage(m);
		}
		// With arg1 set to 8 instead of 11, the listener must call no callback.
		Message other = new Message();
		other.arg1 = 8;
		l.handleMessage(other);
		assertEquals("ready startVideo startVoice stopVideo stopAudio audioReady command:CMPS001$ online:200 finished device device error:501 ",
				calls.toString());
	}
}
