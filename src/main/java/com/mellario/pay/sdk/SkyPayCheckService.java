/*
 * Runs as an Android service that makes sure a plugin apk named skymobipay.apk is present, signed
 * as expected and at least as new as the published version. onCreate stops at once when
 * SkyPayStatus reports the service disabled; otherwise it builds the PluginHelper, registers two
 * broadcast receivers and records the files and external storage roots. onStart hands the work to
 * a new thread running a DownloadRunnable. checkPlugin extracts a bundled copy when no local file
 * exists, reads plugin info, verifies the local apk and falls back first to a bundled extract and
 * then to a download, recording progress as integer status codes through SkyPayStatus.
 */
package com.mellario.pay.sdk;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.io.File;

public class SkyPayCheckService extends Service {
	private PluginHelper checkHelper;
	private PluginInfo pluginInfo;
	/**
	 * 0 while idle and 1 once a task has been started; only onStart sets it and only onDestroy
	 * clears it.
	 */
	int state;
	ExitReceiver exitReceiver;
	private SkyPaySetApkStatusReceiver apkStatusReceiver;
	String filesDir;
	String externalDir;
	/**
	 * Set in onStart when SkyPayStatus reports that cleanup is pending, so that onDestroy calls
	 * SkyPayStatus.cleanup.
	 */
	boolean cleanupNeeded;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so any client trying to bind gets null.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A disabled service returns before creating the helper or the receivers. checkHelper
		// stays null, so onStart ignores later starts, and onDestroy skips unregistering.
		if (!SkyPayStatus.isEnabled(this.getApplicationContext())) {
			this.stopSelf();
			return;
		}
		checkHelper = new PluginHelper(this.getApplicationContext());
		IntentFilter exitPluginCtrlFilter = new IntentFilter("exit_skypay_check_service");
		exitReceiver = new ExitReceiver(this);
		registerReceiver(exitReceiver, exitPluginCtrlFilter);

		IntentFilter setApkStatusFilter = new IntentFilter("set_apk_status");
		apkStatusReceiver = new SkyPaySetApkStatusReceiver();
		registerReceiver(apkStatusReceiver, setApkStatusFilter);

		// The trailing slash lets file names be appended directly; later code treats a null
		// externalDir as no external storage.
		filesDir = this.getApplicationContext().getFilesDir().getAbsolutePath()
				+ "/";
		externalDir = SkyPayUtils.getExternalStorageRoot();
	}

	@Override
	public void onDestroy() {
		state = 0;

		// Codes set by this class: 1 reading plugin info, 2 info unavailable, 3 not enough space,
		// 4 downloading, 5 download failed, 6 apk ready.
		int apkStatus = SkyPayStatus.getApkStatus(this.getApplicationContext());

		// Unfinished states go back to idle
		if ((apkStatus == 1)
				|| (apkStatus == 4)
				|| (apkStatus == 2)
				|| (apkStatus == 5)
				|| (apkStatus == 3)) {
			SkyPayStatus.setApkStatus(this.getApplicationContext(), 0);
		}
		if (cleanupNeeded) {
			SkyPayStatus.cleanup();
		}
		// This is null when onCreate returned early, so the unregister call is skipped.
		if (exitReceiver != null) {
			unregisterReceiver(exitReceiver);
			exitReceiver = null;
		}
		if (apkStatusReceiver != null) {
			unregisterReceiver(apkStatusReceiver);
			apkStatusReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// state becomes 1 before the task starts and is reset only in onDestroy, so further starts
		// of a running service do nothing; nor do starts of a disabled one, which has no helper.
		if (state != 0 || checkHelper == null) {
			return;
		}
		// The start returns while state is still 0, so a later start can try again.
		if (SkyPayStatus.isBusy()) {
			return;
		}
		if (SkyPayStatus.needsCleanup()) {
			cleanupNeeded = true;
		}
		int apkStatus = SkyPayStatus.getApkStatus(this.getApplicationContext());

		// Status 6 means a verified apk is already in place, so the service has nothing to do and
		// stops itself.
		if (apkStatus != 6) {
			state = 1;
			runTask(apkStatus);
		} else {
			this.stopSelf();
		}
	}

	private void runTask(int apkStatus) {
		// The work runs on a new thread, which keeps file checks and downloads off the thread that
		// delivers service callbacks.
		new Thread(new DownloadRunnable(this)).start();
	}

	private boolean loadPluginInfo() {
		// Status 1 is set before the read. When the read fails, checkPlugin replaces it with 2.
		SkyPayStatus.setApkStatus(this.getApplicationContext(), 1);

		pluginInfo = checkHelper.readPluginInfo(this.getApplicationContext());
		if (pluginInfo == null) {
			return false;
		}
		return true;
	}

	private boolean downloadPlugin() {
		long iLength = SkyPayUtils.getInternalFreeSpace();
		long eLength = SkyPayUtils.getExternalFreeSpace();
		// The check fails with status 3 only when the plugin fits in neither location. For
		// example, size 5 MB with 2 MB free externally and 8 MB internally goes on and uses the
		// files dir.
		if ((pluginInfo.getSize() > eLength) && (pluginInfo.getSize() > iLength)) {
			SkyPayStatus.setApkStatus(this.getApplicationContext(), 3);
			return false;
		}

		// Prefer external storage, fall back to the app's files dir
		boolean isToFilesDir = false;
		String outputPath = null;
		if (pluginInfo.getSize() <= eLength) {
			isToFilesDir = false;
			outputPath = externalDir
					+ "Android/data/com.mellario.pay.app/plugins/";
		} else {
			isToFilesDir = true;
			outputPath = filesDir;
		}
		SkyPayStatus.setApkStatus(this.getApplicationContext(), 4);
		int result = checkHelper.downloadApk(this.getApplicationContext(),
				pluginInfo.getDownloadUrl(), outputPath, isToFilesDir,
				"skymobipay.apk", pluginInfo.getSize(), pluginInfo.getChecksum());
		// Any nonzero result from downloadApk is treated as failure and recorded as status 5.
		if (result != 0) {
			SkyPayStatus.setApkStatus(this.getApplicationContext(), 5);
			return false;
		}
		SkyPayStatus.setApkStatus(this.getApplicationContext(), 6);
		return true;
	}

	// Keeps the local apk only if its signature matches and its version is current
	private boolean verifyLocalApk() {
		boolean result = false;
		// The external copy is checked first. The files-dir copy is used when external storage is
		// unknown or holds no such file.
		String apkpath = externalDir + "Android/data/com.mellario.pay.app/plugins/"+"skymobipay.apk";
		String apkpath2 = filesDir+"skymobipay.apk";
		File apkFile=null;
		if(externalDir!=null)
		{
			apkFile = new File(apkpath);	
		}
		else{
			apkpath = null;
		}
		if (apkFile == null || !apkFile.exists()) {
			apkFile = new File(apkpath2);
			apkpath = apkpath2;
		}
		
		if (apkFile.exists()) {
			ApkInfo apkInfo = SkyPayUtils.getApkInfo(this.getApplicationContext(),
					apkpath);
			if ((apkInfo) != null && apkInfo.signatures != null) {
				// The signature in the plugin info must equal this fixed hex-encoded string;
				// otherwise the local file is deleted without being compared.
				if (!"3082024b308201b4a00302010202044f685152300d06092a864886f70d01010505003069310b300906035504061302434e3111300f060355040813085a68654a69616e673111300f0603550407130848616e675a686f753110300e060355040a1307736b796d6f62693110300e060355040b1307736b796d6f62693110300e060355040313076c796e6e2e6d6f3020170d3132303332303039343334365a180f32303632303330383039343334365a3069310b300906035504061302434e3111300f060355040813085a68654a69616e673111300f0603550407130848616e675a686f753110300e060355040a1307736b796d6f62693110300e060355040b1307736b796d6f62693110300e060355040313076c796e6e2e6d6f30819f300d06092a864886f70d010101050003818d00308189028181008ad01dec8634b8dfd69b82718c44d6f5be7f481bd0f63172aefca32007772645e2eb43eafa74275a973d236d27b644f779b80fa787b894bf4ef0728b5e98c177bd28122cbfc22e7a3ba93ba3e462275b1831f161261b5fc50ac93a8b4219eb7cc3ff06aa5cf4005e47f2b8540692f86a40ae5b7b249d29db43f1ed2bd3c98bf10203010001300d06092a864886f70d010105050003818100431f0125d2a03bfa9b8ef956d964fb2b295457be9795bcfbbe4950bef7762e31429b4d033a11402ec3426ba6a310be63b6e5c3d8ac26ef988188628310095e78e9d7614054fb90b447a6a1a789b461953573aadbd70fb597f8ef6af357b8f05be160afad1ee7c9eeabbadaba85c0c564ce078b0317c320182906a4cbd6194387"
						.equals(pluginInfo.getSignature())) {
					apkFile.delete();
				} else {
					// Only the apk's first signature is compared with the one from the plugin
					// info.
					if (!apkInfo.signatures[0].toCharsString().equals(
								pluginInfo.getSignature())) {
							apkFile.delete();
					} else {
						// An older local version is deleted so that checkPlugin can replace it; an
						// equal or newer one is accepted and marked with status 6.
						if (apkInfo.versionCode < pluginInfo.getVersionCode()) {
							apkFile.delete();
						} else {
							SkyPayStatus.setApkStatus(this.getApplicationContext(), 6);
							result = true;
						}
					}
				}
			} else {
				// The file is also deleted when its apk info can't be read or carries no
				// signatures.
				apkFile.delete();
			}
		}
		return result;
	}

	private boolean tryInstallApk() {
		boolean result = false;
		// Returns false when no bundled apk exists. Otherwise extraction goes to external storage
		// first, then to the files dir when external storage is unknown or that extraction fails.
		if (SkyPayUtils.hasBundledApk(this.getApplicationContext(), "skymobipay.apk")) {
			if (externalDir!=null) {
				result = SkyPayUtils.extractApk(this.getApplicationContext(),
						externalDir
								+ "Android/data/com.mellario.pay.app/plugins/",
						false, "skymobipay.apk");
			}
			if (!result) {
				result = SkyPayUtils.extractApk(this.getApplicationContext(),
						filesDir, true, "skymobipay.apk");
			}
		}
		return result;
	}

	final void checkPlugin() {
		boolean isTryInstall = false;
		String apkpath = externalDir
				+ "Android/data/com.mellario.pay.app/plugins/"+"skymobipay.apk";
		String apkpath2 = filesDir + "skymobipay.apk";
		File apkFile = new File(apkpath2);
		File apkFile2 = new File(apkpath);
		// No local copy yet: try the bundled apk first
		if (!apkFile.exists()
				&& (externalDir == null || !apkFile2.exists())) {
			tryInstallApk();
			// Remembers this attempt, so the fallback below does not extract the bundled apk a
			// second time.
			isTryInstall = true;
		}

		// Without plugin info nothing can be verified, so the check ends with status 2.
		if (!loadPluginInfo()) {
			SkyPayStatus.setApkStatus(this.getApplicationContext(), 2);
			return;
		}
		// The fallbacks run in order: verify the existing file, then extract the bundled apk if
		// that was not yet tried and verify again, and finally download. verifyLocalApk deletes
		// any file it rejects.
		if (!verifyLocalApk()) {
			if (!isTryInstall) {
				if (tryInstallApk()) {
					if (verifyLocalApk()) {
						return;
					}
				}
			}
			// The download's outcome is reported only through the status codes it sets.
			downloadPlugin();
			return;
		}
	}
}
