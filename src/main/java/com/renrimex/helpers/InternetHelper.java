/*
 * Reports whether the device has an active, connected network through ConnectivityManager. No
 * active network counts as offline; a connected network does not prove a server can be reached.
 */
package com.renrimex.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetHelper {

	// true when the device has a connected network
	public static boolean isNetworkAvailableSimple(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
