// Stands in for the pay SDK's worker task: the body of the thread SkyPayCheckService starts, which
// runs the service's plugin check.
package com.mellario.pay.sdk;

public class DownloadRunnable implements Runnable {
	private final SkyPayCheckService service;

	public DownloadRunnable(SkyPayCheckService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.checkPlugin();
	}
}
