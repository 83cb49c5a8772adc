/*
 * Receives broadcast media-button intents and hands them to ExtensionUtils.handleMediaButton with
 * a label naming the caller. Intents without extras are ignored. RemoteControlService names this
 * class as the session's media-button receiver.
 */
package com.garrebex.voip.android.extension.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.Logger;

import app.extension.ExtensionUtils;

public class MediaActionReceiver extends BroadcastReceiver {
	private static final String tag = "MediaActionReceiver";
	@Override
    public void onReceive(Context context, Intent intent) {
		Logger.debug(tag, "onReceive: intent=[" + intent + "]");
		if (intent.getExtras() == null) {
			return;
		}
		ExtensionUtils.handleMediaButton(context, intent, "MediaActionReceiver.onReceive");
	}

}
