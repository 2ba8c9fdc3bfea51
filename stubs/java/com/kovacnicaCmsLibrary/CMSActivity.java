// Stand-in for the ad/CMS library: no ads, so these callbacks are never called.
package com.kovacnicaCmsLibrary;

import android.app.Activity;

public class CMSActivity extends Activity {

	public void bannerAvaiableForActionID(String actionID) {
	}

	public void bannerUnavaibleForActionID(String actionID) {
	}

	public void nativeAvaiableForActionID(String actionID) {
	}

	public void fullScreenADdisplayedForActionID(String actionID) {
	}

	public void fullScreenADclosedForActionID(String actionID) {
	}

	public void onRewardForVideo() {
	}
}
