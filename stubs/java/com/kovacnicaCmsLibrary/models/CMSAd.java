// Stand-in for the ad/CMS library's native ad; the stand-in never hands one out.
package com.kovacnicaCmsLibrary.models;

import android.app.Activity;
import android.view.View;

public class CMSAd {

	private String name;
	private String callToAction;
	private String splashHorizontalLink;

	public String getName() {
		return name;
	}

	public String getCallToAction() {
		return callToAction;
	}

	public String splashHorizontalLink() {
		return splashHorizontalLink;
	}

	public void registerViewForInteraction(Activity activity, View view) {
	}

	// the view an ad network requires next to the ad (none here)
	public View mustIncludeView(Activity activity) {
		return null;
	}
}
