/*
 * Runs the plugin check service under Robolectric against a local HTTP server that serves 20000
 * fixed random bytes, and records every change of the apk_status preference in order, so each test
 * asserts the whole status sequence. Each test first sets the plugin details and the shadowed free
 * space. It then either calls checkPlugin on the test thread or starts the service and waits for
 * the service's own thread.
 */
package com.mellario.pay.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SkyPayCheckServiceTest {
	private final byte[] apk = new byte[20000];
	private HttpServer server;
	private Context ctx;
	private SharedPreferences prefs;
	private final List<Integer> statuses = new ArrayList<>();
	/**
	 * The listener is kept in a field because SharedPreferences holds change listeners only
	 * weakly, so an inline lambda could be collected and stop recording.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener recorder =
			(p, key) -> { if ("apk_status".equals(key)) statuses.add(p.getInt(key, -1)); };

	@Before
	public void setUp() throws Exception {
		// A fixed seed makes the served bytes, and so their digest, the same on every run.
		new Random(9).nextBytes(apk);
		// Port 0 takes any free port, and configure reads back the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/skymobipay.apk", ex -> {
			ex.sendResponseHeaders(200, apk.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(apk); }
		});
		server.start();
		ctx = RuntimeEnvironment.getApplication();
		prefs = ctx.getSharedPreferences("skypay", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(recorder);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void configure(long size, String md5) {
		prefs.edit().putString("plugin_url", "http://127.0.0.1:" + server.getAddress().getPort()
				+ "/skymobipay.apk").putLong("plugin_size", size).putString("plugin_md5", md5)
				.putString("plugin_signature", "00").putInt("plugin_version_code", 1).commit();
	}

	private void freeSpace(int externalBlocks, int internalBlocks) {
		// The counts are free and available blocks of the shadow's fixed block size, 4 KiB going
		// by the size test's comment. 100 blocks therefore leave room for 20000 bytes.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, externalBlocks, externalBlocks);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, internalBlocks, internalBlocks);
	}

	private static String md5(byte[] data) throws Exception {
		// The digest uses the same hex form as PluginHelper, so a matching digest compares equal.
		return PluginHelper.hex(MessageDigest.getInstance("MD5").digest(data));
	}

	private File externalApk() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mellario.pay.app/plugins/skymobipay.apk");
	}

	private SkyPayCheckService created() {
		return Robolectric.buildService(SkyPayCheckService.class).create().get();
	}

	@Test
	public void downloadsVerifiedPlugin_status1Then4Then6() throws Exception {
		configure(apk.length, md5(apk));
		freeSpace(100, 100);
		created().checkPlugin();
		assertEquals(List.of(1, 4, 6), statuses);
		assertArrayEquals(apk, Files.readAllBytes(externalApk().toPath()));
	}

	@Test
	public void wrongChecksum_status5_noFileKept() throws Exception {
		// The digest of a single byte never matches the served bytes.
		configure(apk.length, md5(new byte[] {1}));
		freeSpace(100, 100);
		created().checkPlugin();
		assertEquals(List.of(1, 4, 5), statuses);
		assertFalse(externalApk().exists());
	}

	@Test
	public void sizeAboveBothStorages_status3() {
		// The check stops at the size test, so this digest is never compared.
		configure(apk.length, "00");
		freeSpace(2, 3); // 8 KiB and 12 KiB free, the plugin is 20000 bytes
		created().checkPlugin();
		assertEquals(List.of(1, 3), statuses);
	}

	@Test
	public void noPluginInfo_status2_viaStartedThread() throws Exception {
		// startCommand makes the service run the check on a thread of its own, so the test polls
		// for up to ten seconds.
		ServiceController<SkyPayCheckService> controller =
				Robolectric.buildService(SkyPayCheckService.class).create().startCommand(0, 1);
		long deadline = System.currentTimeMillis() + 10000;
		while (SkyPayStatus.getApkStatus(ctx) != 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertEquals(2, SkyPayStatus.getApkStatus(ctx));
		controller.destroy();
		assertEquals(0, SkyPayStatus.getApkStatus(ctx)); // unfinished status goes back to idle
	}

	@Test
	public void disabled_startRunsNoCheck() throws Exception {
		prefs.edit().putBoolean("enabled", false).commit();
		ServiceController<SkyPayCheckService> controller =
				Robolectric.buildService(SkyPayCheckService.class).create().startCommand(0, 1);
		// A fixed wait: with the check disabled, no status may appear within it.
		Thread.sleep(300);
		assertEquals(0, SkyPayStatus.getApkStatus(ctx));
		controller.destroy();
	}

	@Test
	public void exitBroadcast_stopsService() {
		SkyPayCheckService service = created();
		assertFalse(shadowOf(service).isStoppedBySelf());
		ctx.sendBroadcast(new Intent("exit_skypay_check_service"));
		// Idling the main looper delivers the broadcast to the service's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
