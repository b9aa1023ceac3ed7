// Stands in for the pay SDK's exit receiver: on the "exit_skypay_check_service" broadcast it stops
// the SkyPayCheckService that registered it.
package com.mellario.pay.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExitReceiver extends BroadcastReceiver {
	private final SkyPayCheckService service;

	public ExitReceiver(SkyPayCheckService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		service.stopSelf();
	}
}
