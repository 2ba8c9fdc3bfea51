/*
 * Base dialog that plays a popup-in sound on show and a popup-out sound on dismiss.
 */
package com.renrimex.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.renrimex.R;
import com.renrimex.helpers.SoundManager;

public class CustomPopupDialog extends Dialog {

    /**
     * Arguments typed as Activity pick this default-theme overload; arguments typed as Context go
     * to the full-screen style constructor below.
     */
    public CustomPopupDialog(Activity context) {
        super(context);
    }

    public CustomPopupDialog(Context context) {
        super(context, R.style.full_screen_dialog);
    }

    @Override
    public void show() {
        super.show();
        SoundManager.getInstance(getContext()).playSounds(R.raw.popup_in);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        SoundManager.getInstance(getContext()).playSounds(R.raw.popup_out);
    }
}
