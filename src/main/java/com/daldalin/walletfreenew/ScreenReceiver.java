package com.daldalin.walletfreenew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Locks the app when the screen goes off; Login unlocks it again after the right password.
 */
public class ScreenReceiver extends BroadcastReceiver {
	static boolean unlocked = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			unlocked = false;
		}
	}

	public static boolean get() {
		return unlocked;
	}
}
