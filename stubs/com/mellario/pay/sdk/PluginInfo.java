// Stands in for the pay SDK's plugin description (download address, size, checksum, signature and
// version code of the pay plugin apk), as PluginHelper.readPluginInfo reads it.
package com.mellario.pay.sdk;

public class PluginInfo {
	private final String downloadUrl;
	private final long size;
	private final String checksum;
	private final String signature;
	private final int versionCode;

	public PluginInfo(String downloadUrl, long size, String checksum, String signature, int versionCode) {
		this.downloadUrl = downloadUrl;
		this.size = size;
		this.checksum = checksum;
		this.signature = signature;
		this.versionCode = versionCode;
	}

	public String getDownloadUrl() { return downloadUrl; }
	public long getSize() { return size; }
	/** MD5 of the apk, lower- or upper-case hex. */
	public String getChecksum() { return checksum; }
	/** Expected first signer certificate, as Signature.toCharsString() gives it. */
	public String getSignature() { return signature; }
	public int getVersionCode() { return versionCode; }
}
