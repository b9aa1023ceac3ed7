// Stands in for the pay SDK's plugin helper. The pay server is not rebuilt: the plugin info is read
// from the app's SharedPreferences "skypay" (plugin_url, e.g. http://127.0.0.1:8080/skymobipay.apk,
// plugin_size (long), plugin_md5, plugin_signature, plugin_version_code); downloads are real HTTP.
package com.mellario.pay.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PluginHelper {
	public static final int OK = 0;
	public static final int ERR_IO = 1;
	public static final int ERR_SIZE = 2;
	public static final int ERR_CHECKSUM = 3;

	public PluginHelper(Context context) {
	}

	/** The configured plugin info, or null when plugin_url, plugin_size or plugin_md5 is unset. */
	public PluginInfo readPluginInfo(Context context) {
		SharedPreferences p = SkyPayStatus.prefs(context);
		String url = p.getString("plugin_url", null);
		long size = p.getLong("plugin_size", -1);
		String md5 = p.getString("plugin_md5", null);
		if (url == null || url.isEmpty() || size < 0 || md5 == null || md5.isEmpty()) {
			return null;
		}
		return new PluginInfo(url, size, md5, p.getString("plugin_signature", null),
				p.getInt("plugin_version_code", 0));
	}

	/**
	 * Downloads url into dir/name. Returns 0 only when exactly size bytes arrived and their MD5 hex
	 * equals checksum; otherwise ERR_IO, ERR_SIZE or ERR_CHECKSUM, and no file is left at dir/name.
	 */
	public int downloadApk(Context context, String url, String dir, boolean toFilesDir, String name,
			long size, String checksum) {
		File folder = new File(dir);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return ERR_IO;
		}
		File target = new File(folder, name);
		File part = new File(folder, name + ".part");
		SkyPayStatus.downloadStarted(context, part.getAbsolutePath());
		try {
			int result = fetch(url, part, size, checksum);
			if (result == OK && !SkyPayUtils.finish(part, target, toFilesDir)) {
				result = ERR_IO;
			}
			if (result != OK) {
				part.delete();
				target.delete();
			}
			return result;
		} finally {
			SkyPayStatus.downloadEnded(part.getAbsolutePath());
		}
	}

	private static int fetch(String url, File part, long size, String checksum) {
		HttpURLConnection conn = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ERR_IO;
			}
			long count = 0;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					count += n;
					if (count > size) {
						return ERR_SIZE;
					}
					md5.update(buf, 0, n);
					out.write(buf, 0, n);
				}
			}
			if (count != size) {
				return ERR_SIZE;
			}
			return hex(md5.digest()).equalsIgnoreCase(checksum.trim()) ? OK : ERR_CHECKSUM;
		} catch (IOException | NoSuchAlgorithmException | ClassCastException e) {
			return ERR_IO;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
