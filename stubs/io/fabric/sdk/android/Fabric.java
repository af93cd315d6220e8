package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-report service's set-up: there is no service to start here.
 */
public class Fabric {
	/**
	 * Kits are ignored and nothing is returned, while the library's with returns the Fabric
	 * instance.
	 */
	public static void with(Context context, Object... kits) {
	}
}
