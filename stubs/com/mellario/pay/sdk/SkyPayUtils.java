// Stands in for the pay SDK's utilities: storage roots and free space (Environment, StatFs), apk
// info (PackageManager.getPackageArchiveInfo) and copying an apk shipped in the app's assets.
package com.mellario.pay.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SkyPayUtils {
	private SkyPayUtils() {}

	/** Root of mounted external storage with a trailing "/", or null when none is mounted. */
	public static String getExternalStorageRoot() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	public static long getInternalFreeSpace() {
		return freeSpace(Environment.getDataDirectory());
	}

	/** Free bytes on external storage; 0 when none is mounted. */
	public static long getExternalFreeSpace() {
		String root = getExternalStorageRoot();
		return root == null ? 0 : freeSpace(new File(root));
	}

	@SuppressWarnings("deprecation")
	private static long freeSpace(File dir) {
		try {
			StatFs fs = new StatFs(dir.getPath());
			if (Build.VERSION.SDK_INT >= 18) {
				return fs.getAvailableBytes();
			}
			return (long) fs.getAvailableBlocks() * fs.getBlockSize();
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/** Signatures and version code of the apk at path; null when it is no readable apk. */
	@SuppressWarnings("deprecation")
	public static ApkInfo getApkInfo(Context context, String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		PackageInfo pi = context.getPackageManager()
				.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
		if (pi == null) {
			return null;
		}
		ApkInfo info = new ApkInfo();
		info.signatures = pi.signatures;
		info.versionCode = pi.versionCode;
		return info;
	}

	public static boolean hasBundledApk(Context context, String name) {
		try {
			context.getAssets().open(name).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies asset name to dir/name (through a temporary file). toFilesDir marks a copy in the
	 * app's private files dir, which is then made world-readable so the installer can read it.
	 */
	public static boolean extractApk(Context context, String dir, boolean toFilesDir, String name) {
		File folder = new File(dir);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			return false;
		}
		File target = new File(folder, name);
		File part = new File(folder, name + ".part");
		try (InputStream in = context.getAssets().open(name);
				OutputStream out = new FileOutputStream(part)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			part.delete();
			return false;
		}
		return finish(part, target, toFilesDir);
	}

	static boolean finish(File part, File target, boolean toFilesDir) {
		target.delete();
		if (!part.renameTo(target)) {
			part.delete();
			return false;
		}
		if (toFilesDir) {
			target.setReadable(true, false);
		}
		return true;
	}
}
