// Stands in for the pay SDK's status receiver: on the "set_apk_status" broadcast it stores the int
// extra "apk_status" (0 to 6; other values and a missing extra are ignored) through SkyPayStatus.
package com.mellario.pay.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SkyPaySetApkStatusReceiver extends BroadcastReceiver {
	public static final String EXTRA_APK_STATUS = "apk_status";

	@Override
	public void onReceive(Context context, Intent intent) {
		int status = intent.getIntExtra(EXTRA_APK_STATUS, -1);
		if (status >= 0 && status <= 6) {
			SkyPayStatus.setApkStatus(context, status);
		}
	}
}
