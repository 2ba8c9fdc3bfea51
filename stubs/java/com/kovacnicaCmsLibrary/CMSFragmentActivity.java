// Stand-in for the ad/CMS library: no ads, so these callbacks are never called.
package com.kovacnicaCmsLibrary;

import android.support.v4.app.FragmentActivity;

public class CMSFragmentActivity extends FragmentActivity {

	public void bannerAvaiableForActionID(String actionID) {
	}

	public void bannerUnavaibleForActionID(String actionID) {
	}

	public void startInterstitialAvaiableForActionID(String actionID) {
	}

	public void stickeeAvaiableForActionID(String actionID) {
	}

	public void stickeeViewAvaiableForActionID(String actionID) {
	}

	public void nativeAvaiableForActionID(String actionID) {
	}

	public void fullScreenADclosedForActionID(String actionID) {
	}

	public void onCMSReady(boolean success) {
	}

	public void onRewardForVideo() {
	}
}
