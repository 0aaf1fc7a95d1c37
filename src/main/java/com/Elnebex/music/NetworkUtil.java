/*
 * isConnected asks the ConnectivityManager for the active network on each call, and context must
 * be set before the first call.
 */
package com.Elnebex.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, through the application context that
 * AudioCacheService hands it when it is created.
 */
final class NetworkUtil {

	static volatile Context context;

	static boolean isConnected() {
		final ConnectivityManager connectivity =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = connectivity.getActiveNetworkInfo();
		// No active network counts as not connected.
		return (network != null) && network.isConnected();
	}
}
