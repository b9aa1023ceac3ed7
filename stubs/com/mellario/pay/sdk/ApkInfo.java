// Stands in for the pay SDK's apk description: signer certificates and version code of an apk file,
// filled by SkyPayUtils.getApkInfo from PackageManager.
package com.mellario.pay.sdk;

import android.content.pm.Signature;

public class ApkInfo {
	public Signature[] signatures;
	public int versionCode;
}
