// Stands in for the pay SDK's status store. Everything lives in the app's SharedPreferences "skypay":
// "enabled" (boolean, default true) switches the check service on, "apk_status" holds 0..6.
package com.mellario.pay.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class SkyPayStatus {
	static final String PREFS = "skypay";
	static final String KEY_PARTIAL = "partial_files";
	private static final Set<String> active = new HashSet<>();
	private static Context appContext;

	private SkyPayStatus() {}

	static SharedPreferences prefs(Context context) {
		Context app = context.getApplicationContext();
		appContext = app != null ? app : context;
		return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static boolean isEnabled(Context context) {
		return prefs(context).getBoolean("enabled", true);
	}

	public static int getApkStatus(Context context) {
		return prefs(context).getInt("apk_status", 0);
	}

	public static void setApkStatus(Context context, int status) {
		if (status < 0 || status > 6) {
			throw new IllegalArgumentException("apk status " + status);
		}
		prefs(context).edit().putInt("apk_status", status).commit();
	}

	/** True while a plugin download runs in this process. */
	public static synchronized boolean isBusy() {
		return !active.isEmpty();
	}

	/** True when a download left a partial file behind (e.g. the process died during it). */
	public static synchronized boolean needsCleanup() {
		for (String path : partials()) {
			if (!active.contains(path)) {
				return true;
			}
		}
		return false;
	}

	/** Deletes the partial files of downloads that are no longer running. */
	public static synchronized void cleanup() {
		Set<String> keep = new HashSet<>();
		for (String path : partials()) {
			if (active.contains(path)) {
				keep.add(path);
			} else {
				new File(path).delete();
			}
		}
		storePartials(keep);
	}

	/** Called by PluginHelper when a download into partFile starts. */
	static synchronized void downloadStarted(Context context, String partFile) {
		prefs(context);
		active.add(partFile);
		Set<String> all = partials();
		all.add(partFile);
		storePartials(all);
	}

	/** Called by PluginHelper when a download ends and partFile has been renamed or deleted. */
	static synchronized void downloadEnded(String partFile) {
		active.remove(partFile);
		Set<String> all = partials();
		if (all.remove(partFile) && !new File(partFile).exists()) {
			storePartials(all);
		}
	}

	private static Set<String> partials() {
		if (appContext == null) {
			return new HashSet<>();
		}
		return new HashSet<>(prefs(appContext).getStringSet(KEY_PARTIAL, new HashSet<String>()));
	}

	private static void storePartials(Set<String> paths) {
		if (appContext != null) {
			prefs(appContext).edit().putStringSet(KEY_PARTIAL, paths).commit();
		}
	}
}
