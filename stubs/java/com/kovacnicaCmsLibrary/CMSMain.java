// Stand-in for the ad/CMS library: every question is answered "no ad", no callback is ever made.
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.models.CMSAd;

import java.util.ArrayList;

public class CMSMain {

	public static void startCMS(boolean fromServer) {
	}

	public static boolean showInterstitialForActionID(Context context, String actionID) {
		return false;
	}

	public static void showStartInterstitialForActionID(Activity activity, String actionID) {
	}

	public static void showStickeeForActionID(Activity activity, String actionID) {
	}

	public static ViewGroup stickyViewForActionID(Activity activity, String actionID) {
		return null;
	}

	public static ArrayList<CMSAd> getNativeAdsForActionID(Activity activity, String actionID) {
		return new ArrayList<CMSAd>();
	}

	public static boolean isADreadyForActionID(Activity activity, String actionID) {
		return false;
	}

	public static boolean showVideoRewardlForActionID(Context context, String actionID) {
		return false;
	}

	public static View getBannerViewForActionID(Activity activity, String actionID) {
		return null;
	}

	// true when the library consumed the back press (an ad was closed)
	public static boolean onBackPressed() {
		return false;
	}
}
