/*
 * Checks that the app's preference getters and setters under different names share one stored
 * value, and that the packet builders produce the byte frames the servers parse. Each test builds
 * the expected bytes by hand and compares them with the builder's output. Login packets are Base64
 * text behind an ASCII length. Text frames are an ASCII length, three head bytes and GB2312 text.
 * Socket frames carry a binary little-endian length. The last test checks that timestamps survive
 * a little-endian round trip.
 */
package com.pelderio.smartvideophone05.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelderio.smartvideophone.ansheng.AppConfig;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/** The prefs names that must meet on one key, and the frames the servers read. */
@RunWith(RobolectricTestRunner.class)
public class BaseLayerTest {
	/**
	 * Used both to encode expected bodies and to decode text back out of built frames, so byte
	 * counts here are GB2312 byte counts, not character counts.
	 */
	private static final Charset GB = Charset.forName("GB2312");

	@Test
	public void valuesWrittenUnderOneNameAreReadUnderTheOther() {
		// Robolectric's application context backs the prefs, so values set here are read back
		// through the same stored preferences.
		Context c = RuntimeEnvironment.getApplication();
		AppPrefs app = PrefsProvider.getAppPrefs(c);
		app.setPhone("13800000001");
		assertEquals("13800000001", app.getPhoneNum());
		// One setter feeding two getters shows both names read the same key.
		assertEquals("13800000001", app.getClientId());
		app.setDevId("DEV7");
		assertEquals("DEV7", app.getWebDev());
		app.setUserCode("U9");
		assertEquals("U9", app.getCaseNum());
		app.setDebug(true);
		assertTrue(app.getLogSetting());

		ServerPrefs s = PrefsProvider.getServerPrefs(c);
		s.setMessageServerIp("127.0.0.2");
		s.setMessagePort(4001);
		assertEquals("127.0.0.2", s.getMsgIp());
		assertEquals(4001, s.getMsgPort());
		s.setRelayServerIp("127.0.0.3");
		assertEquals("127.0.0.3", s.getForwardIp());
		assertEquals("127.0.0.3", s.getUploadIp());
		s.setUploadVideoPort(4002);
		s.setUploadImagePort(4003);
		s.setDownloadImagePort(4004);
		assertEquals(4002, s.getForwardVideoUpPort());
		assertEquals(4003, s.getForwardPhotoUpPort());
		// The upload port follows the image upload port (4003), not the video one.
		assertEquals(4003, s.getUploadPort());
		assertEquals(4004, s.getForwardPhotoDownPort());
		s.setLoginIp("127.0.0.4");
		s.setWebIp("127.0.0.5");
		s.setWebPort(4005);
		s.setUpdateIp("127.0.0.6");
		s.setRegIpCmcc("127.0.0.7");
		s.setRegIpCucc("127.0.0.8");
		assertEquals("127.0.0.4", s.getLoginHost());
		assertEquals("127.0.0.5", s.getWebHost());
		assertEquals("127.0.0.5", s.getIp());
		assertEquals("127.0.0.5", s.getServerAddress());
		assertEquals(4005, s.getPort());
		assertEquals(4005, s.getServerPort());
		assertEquals("127.0.0.6", s.getUpdateHost());
		assertEquals("127.0.0.7", s.getRegMasterIp());
		assertEquals("127.0.0.8", s.getRegSlaveIp());
	}

	@Test
	public void loginPacketIsAtLengthAndMimeBase64() throws Exception {
		String body = "13800000001#13800000001#222222#";
		byte[] packet = PacketCodec.getInstance().buildStatusPacket(body);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		plain.write(new byte[] { 0x6D, 0x05, 0x01 });
		plain.write(body.getBytes(GB));
		// The MIME encoder breaks lines at 76 characters with '\n', and one more '\n' is added, so
		// the padded length after '@' counts every newline.
		String b64 = java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(plain.toByteArray()) + "\n";
		assertEquals(String.format("@%04d", b64.length()) + b64, new String(packet, "US-ASCII"));
	}

	@Test
	public void textFramesCarryAsciiLengthHeadStatusBodyAndGbText() throws Exception {
		String text = "13800000001#13800000001#组1#2048#";
		byte[] gb = text.getBytes(GB);
		ByteArrayOutputStream want = new ByteArrayOutputStream();
		// The length counts the GB2312 bytes plus the 3 head bytes; each Chinese character in the
		// text takes two bytes, so gb.length is larger than text.length().
		want.write(String.format("@%04d", gb.length + 3).getBytes());
		want.write(new byte[] { 104, 16, 1 });
		want.write(gb);
		assertArrayEquals(want.toByteArray(), PacketCodec.getInstance().buildDataPacket(text));
		// A null text gives a length of 3: only the head bytes follow the '@' and four digits.
		assertArrayEquals(new byte[] { '@', '0', '0', '0', '3', 0x6C, 7, 1 },
				PacketCodec.getInstance().buildTextPacket((byte) 0x6C, (byte) 7, (byte) 1, null));

		byte[] ocr = PacketBuilder.encodeCode13("admin#D1#null#10#1#");
		// The body is 19 ASCII bytes, plus 3 head bytes gives 22.
		assertEquals("@0022", new String(ocr, 0, 5, "US-ASCII"));
		assertArrayEquals(new byte[] { 0x6C, 0x0D, 0x01 }, new byte[] { ocr[5], ocr[6], ocr[7] });
		assertEquals("admin#D1#null#10#1#", new String(ocr, 8, ocr.length - 8, GB));

		byte[] login = SocketManager.getInstance().buildFrame((byte) 11, "13800000001");
		// The binary header is '@', type 11, 1, 0, then a uint16 little-endian length: 11 bytes of
		// phone number gives 11, 0.
		assertArrayEquals(new byte[] { '@', 11, 1, 0, 11, 0 }, java.util.Arrays.copyOf(login, 6));
		assertEquals("13800000001", new String(login, 6, login.length - 6, GB));
	}

	@Test
	public void timestampsWrittenLittleEndianAreReadBack() {
		SocketConnector sc = SocketConnector.getInstance();
		// The least significant byte comes first, so 0x01020304 becomes 4, 3, 2, 1.
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, sc.intToBytes(0x01020304));
		// The cast keeps only the low 32 bits, which may be negative; masking with 0xFFFFFFFFL
		// gives the unsigned value the readers return.
		int now = (int) 1765540000123L;
		assertEquals(now & 0xFFFFFFFFL, AppConfig.getInstance().bytesToLong(sc.toBytes(now)));
		assertEquals(now & 0xFFFFFFFFL, sc.bytesToLong(sc.intToBytes(now)));
	}
}
