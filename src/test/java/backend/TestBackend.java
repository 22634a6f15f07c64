package backend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.chattest.db.ChatDatabase;
import com.pelderio.smartvideophone.ansheng.activity.BaseActivity;
import com.pelderio.smartvideophone05.util.PrefStore;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the stand-in backend on free ports and points the app at it through ServerPrefs. */
public final class TestBackend {
	private TestBackend() {
	}

	public static Backend start() throws Exception {
		// Reset first, so the prefs set below go to instances bound to this test's Application.
		resetSingletons();
		Backend b = Backend.start(true);
		Context c = RuntimeEnvironment.getApplication();
		ServerPrefs s = PrefsProvider.getServerPrefs(c);
		// Both registration hosts point at the backend, so either choice reaches it.
		s.setRegIpCmcc(Backend.HOST);
		s.setRegIpCucc(Backend.HOST);
		s.setRegPort(b.port("registration"));
		s.setLoginIp(Backend.HOST);
		s.setLoginPort(b.port("login"));
		s.setUpdateIp(Backend.HOST);
		s.setUpdatePort(b.port("update"));
		s.setWebIp(Backend.HOST);
		s.setWebPort(b.port("web"));
		s.setForwardIp(Backend.HOST);
		s.setForwardPhotoUpPort(b.port("photoUp"));
		s.setForwardPhotoDownPort(b.port("photoDown"));
		s.setPushIp(Backend.HOST);
		s.setPushPort(b.port("push"));
		s.setForwardVideoUpPort(b.port("videoUp"));
		s.setMsgIp(Backend.HOST);
		s.setMsgPort(b.port("message"));
		s.setLoginOcrIp(Backend.HOST);
		s.setLoginOcrPort(b.port("ocr"));
		return b;
	}

	/** The prefs singletons keep the first test's Application; each test starts from its own. */
	public static void resetSingletons() throws Exception {
		// Each class must declare a static field named instance, or getDeclaredField throws
		// NoSuchFieldException.
		for (Class<?> c : new Class<?>[] { AppPrefs.class, ServerPrefs.class, PrefStore.class, ChatDatabase.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// BaseActivity loads its static stores once per process
		java.lang.reflect.Field once = BaseActivity.class.getDeclaredField("PrefsInitFlag");
		once.setAccessible(true);
		once.set(null, true);
	}

	/** Runs the paused main looper until done, for at most ms. */
	public static boolean idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
		// A wall-clock deadline; done is checked after each idle, so with ms > 0 at least one idle
		// runs.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// idle runs only tasks already due; the sleep lets backend threads post more in the
			// meantime.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		// The deadline passed without done becoming true.
		return false;
	}

	/** A main-looper Handler that keeps a copy of every message it gets. */
	public static final class Recorder extends Handler {
		public final List<Message> messages = new ArrayList<>();

		public Recorder() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Copied because the looper recycles msg once handleMessage returns.
			messages.add(Message.obtain(msg));
		}

		/** The first message with this arg1/arg2, or null. */
		public Message find(int arg1, int arg2) {
			for (Message m : messages) {
				if (m.arg1 == arg1 && m.arg2 == arg2) {
					return m;
				}
			}
			return null;
		}

		public boolean has(int arg1, int arg2) {
			return find(arg1, arg2) != null;
		}
	}
}
