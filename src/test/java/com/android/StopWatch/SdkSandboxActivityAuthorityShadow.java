/*
 * Stands in for the platform's sandbox-activity check on SDK 34 and later, always answering that
 * an intent is not a sandbox activity intent, so each tab's activity starts normally.
 */
package com.android.StopWatch;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric leaves the system context null, which this check needs when a tab starts its activity. */
@Implements(
		className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
		isInAndroidSdk = false,
		minSdk = 34)
public class SdkSandboxActivityAuthorityShadow {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
