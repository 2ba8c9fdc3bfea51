// Stand-in for the ad/CMS library helpers.
package com.kovacnicaCmsLibrary.helpers;

import android.content.Context;

public class CMSHelperFunctions {

	// true when the app was installed from Google Play
	public static boolean checkFromGooglePlay(Context context) {
		boolean result = true;
		try {
			String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			result = installer != null && installer.startsWith("com.android.vending");
		} catch (Exception e) {
		}
		return result;
	}
}
