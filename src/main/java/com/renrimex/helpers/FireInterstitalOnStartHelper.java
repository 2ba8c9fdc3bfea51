/*
 * Decides whether a start interstitial should fire, using a per-package create counter kept in
 * SharedPreferences. onActivityCreate must run first, because it sets the static prefs that
 * checkForFireStartInterstitial reads, and it raises the counter until it reaches 2.
 */
package com.renrimex.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.widget.Toast;

public class FireInterstitalOnStartHelper {

    private static FireInterstitalOnStartHelper shareInstance = new FireInterstitalOnStartHelper();
    /**
     * Null until onActivityCreate assigns it, so that call must come before
     * checkForFireStartInterstitial reaches its counter read.
     */
    private static SharedPreferences prefs;

    public static FireInterstitalOnStartHelper getInstance() {
        return shareInstance;
    }

    public boolean checkForFireStartInterstitial(Context context, String showStartInterstitialOnFirstLunch){
        boolean fireStartInterstitial = true;
        if(showStartInterstitialOnFirstLunch != null && !showStartInterstitialOnFirstLunch.equalsIgnoreCase(""))
        {
            if(!showStartInterstitialOnFirstLunch.equalsIgnoreCase("yes"))
            {
                // Any non-empty value other than "yes" (case ignored) fires only once the counter
                // exceeds 1, that is from the second recorded create on; counts 0 and 1 give
                // false.
                if(prefs.getInt(context.getPackageName() + "_onCreateCounter",0) > 1) fireStartInterstitial =  true;
                else fireStartInterstitial = false;
            }
        }
        else
        {
            // A null or empty value still returns true, after a long toast.
            Toast.makeText(context, Html.fromHtml("<big><b>Za dev -> neispravna vrednost  <b>showStartInterstitialOnFirstLunch</b> stringa, sredi to</b></big>"),Toast.LENGTH_LONG).show();
        }
        return fireStartInterstitial;
    }

    public void onActivityCreate(Context context, SharedPreferences prefsObj){

        if(prefsObj == null) prefs  = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        else prefs = prefsObj;
        // The counter is capped at 2: 0 becomes 1, 1 becomes 2, and later creates leave it at 2.
        if(prefs.getInt(context.getPackageName() + "_onCreateCounter", 0) <= 1) { // ako je 0 ili 1 povecaj brojac za 1, inace ne povecavaj
            prefs.edit().putInt(context.getPackageName() + "_onCreateCounter",prefs.getInt(context.getPackageName() + "_onCreateCounter",0) + 1).apply();
        }
    }
}
