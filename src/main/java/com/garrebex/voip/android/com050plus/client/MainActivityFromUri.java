/*
 * Turns the data URI of the launching intent into a cleaned-up target URI, starts the activity
 * class given by the call service resolver with it, and then finishes itself. Keypad links and
 * tel: URIs become "tel:" plus a checked number, init-setup URIs pass through unchanged, and every
 * rejected, empty or unknown case falls back to "welcome:".
 */
package com.garrebex.voip.android.com050plus.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.SpitzApplication;

import app.call.resolver.CallServiceResolver;

import util.Logger;

public class MainActivityFromUri extends BaseActivity{

	private CallServiceResolver callService;

	/**
	 * The host compare ignores case. A null URI or a URI without a host gives false.
	 * MainActivityStarter also uses this check.
	 */
	public static boolean isInitSetupUri(Uri uri) {
		return uri != null &&
			(uri.getHost() != null && "initsetpfb".compareToIgnoreCase(uri.getHost()) == 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("MainActivityFromUri", "onCreate");
		super.onCreate(savedInstanceState);

		Uri uri = getIntent().getData();
		String uriStr = uri.toString();
		Logger.debug("MainActivityFromUri", "intent uri: " + uriStr);
		callService = (CallServiceResolver)SpitzApplication.getServiceObject(2);

		String scheme = uri.getScheme();
		if ("sdk050voip".equals(scheme)) {

			int pos = uriStr.indexOf("keypad?");
			if (pos != -1) {
				uriStr = uriStr.substring(pos + "keypad?".length());
				if (uriStr != null && uriStr.length() != 0) {
					pos = uriStr.indexOf("tel=");
					if (pos != -1) {
						uriStr = uriStr.substring(pos + "tel=".length());
					}

					String number = callService.decodePercentEscapes(uriStr);

					// The regex needs at least one character and allows only digits, letters, '+',
					// '*', '#' and '-'. Anything else goes to the welcome screen instead of being
					// dialled.
					if (number.matches("[-0-9a-zA-Z+*#]+")) {
						uri = Uri.parse("tel:" + number);
					}
					else {
						uri = Uri.parse("welcome:");
					}
				}
				else {
					uri = null;
				}
			}
			else {
					// Custom-scheme URIs without "keypad?" survive only if they are init-setup
					// URIs. Any other URI is cleared here and later replaced by "welcome:".
					if (!MainActivityFromUri.isInitSetupUri(uri))
					{
						uri = null;
					}

			}
		}
		else if ("tel".equals(scheme)){
			String number = uri.toString().substring("tel:".length());
			if (number != null && number.length() != 0) {
				number = callService.decodePercentEscapes(number);

				if (number.matches("[-0-9a-zA-Z+*#]+")) {
					uri = Uri.parse("tel:" + number);
				}
				else {
					uri = Uri.parse("welcome:");
				}
			}
			else {
				uri = Uri.parse("welcome:");
			}
		}
		else {
			Logger.warn("MainActivityFromUri", "Unknown scheme");
			uri = Uri.parse("welcome:");
		}

		// Single fallback for the paths above that cleared the URI, so the forwarded intent always
		// carries data.
		if (uri == null) {
			Logger.warn("MainActivityFromUri", "uri == null");
			uri = Uri.parse("welcome:");
		}

		Intent intent = new Intent(Intent.ACTION_MAIN, uri,
				getApplicationContext(), callService.getServiceClass());

		// CLEAR_TOP closes the activities above an instance of the target that is already running.
		// finish() keeps this trampoline out of the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();

	}

}
