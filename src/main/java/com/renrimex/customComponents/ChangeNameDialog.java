/*
 * Full-screen popup that lets the user enter or edit a user name, prefilled from the
 * "registerUser" preference. OK passes the text to a static listener only when it has at least
 * five characters. Cancel and back-key cancel report cancellation only when no name is stored yet.
 * A keyboard watcher moves the input panel up so its bottom sits on the keyboard edge when the
 * keyboard would cover it, and recenters it when the keyboard closes. The backdrop bitmap and the
 * listener are static, so callers set them before show and every instance shares them.
 */
package com.renrimex.customComponents;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.helpers.SoftKeyboardStateWatcher;

public class ChangeNameDialog extends CustomPopupDialog {

    ImageView btnCancel, btnOk, imgBluredBgd;
    RelativeLayout rlChangeNameHolder;
    EditText editTextChangeName;

    /**
     * Set by the caller before show; show applies it only if it is not null and not recycled.
     */
    public static Bitmap bmpBlurredBgdImage;
    public static IOnUserNameChanged onUserNameChangedListener;

    public ChangeNameDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_name_dialog_layout);
        // The keyboard starts hidden; the focus listener below forces it visible once the field
        // gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        btnCancel = (ImageView) findViewById(R.id.btnCancel);
        btnOk = (ImageView) findViewById(R.id.btnOk);
        editTextChangeName = (EditText) findViewById(R.id.editTextChangeName);

        editTextChangeName.requestFocus();
        if (UIApplication.prefs.getString("registerUser", null) != null) {
            editTextChangeName.setText(UIApplication.prefs.getString("registerUser", null));
        }
        // Puts the cursor after any prefilled name.
        editTextChangeName.setSelection(editTextChangeName.length() > 0 ? editTextChangeName.length() : 0);
        editTextChangeName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        imgBluredBgd = (ImageView) findViewById(R.id.imgBluredBgd);
        rlChangeNameHolder = (RelativeLayout) findViewById(R.id.rlChangeNameHolder);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs at least five characters: "abcd" gets the error toast, while "abcde" is
                // passed to the listener and the dialog closes.
                if (editTextChangeName != null && editTextChangeName.length() > 4) {
                    if (onUserNameChangedListener != null) {
                        onUserNameChangedListener.onUserNameChanged(editTextChangeName.getText().toString());
                    }
                    ChangeNameDialog.this.dismiss();
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.changeNameDialogError), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeNameDialog.this.dismiss();
                // Cancellation is reported only when no name has been stored, so a user who
                // already has one just closes the dialog.
                if (onUserNameChangedListener != null && UIApplication.prefs.getString("registerUser", null) == null) {
                    onUserNameChangedListener.onUserNameChangeCancelled();
                }
            }
        });

        // Outside touches are ignored, so only the buttons and the back key close the dialog; back
        // goes through the cancel listener below, which plain dismiss calls do not trigger.
        setCanceledOnTouchOutside(false);

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (onUserNameChangedListener != null && UIApplication.prefs.getString("registerUser", null) == null) {
                    onUserNameChangedListener.onUserNameChangeCancelled();
                }
            }
        });

        SoftKeyboardStateWatcher softKeyboardStateWatcher = new SoftKeyboardStateWatcher(findViewById(R.id.rlRoot));
        softKeyboardStateWatcher.addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) rlChangeNameHolder.getLayoutParams();
                // Compares the panel's bottom with the keyboard's top edge, taken as the root view
                // height minus the keyboard height.
                if (rlChangeNameHolder.getBottom() > findViewById(R.id.rlRoot).getRootView().getHeight() - keyboardHeightInPx) {
                    // Passing 0 removes the centering rule so the top alignment and margin can
                    // take effect.
                    rllp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    rllp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    // Puts the panel's bottom on the keyboard edge: a 1920 screen, an 800 keyboard
                    // and a 400 panel give a top margin of 720, so the bottom lands at 1120.
                    rllp.topMargin = UIApplication.screenHeight-keyboardHeightInPx-rlChangeNameHolder.getHeight();
                    rlChangeNameHolder.setLayoutParams(rllp);
                }
            }

            @Override
            public void onSoftKeyboardClosed() {
                RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) rlChangeNameHolder.getLayoutParams();
                // Undoes the opened-keyboard layout and restores centering with no top margin.
                rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                rllp.topMargin = 0;
                rlChangeNameHolder.setLayoutParams(rllp);
            }
        });
    }

    @Override
    public void show() {
        // Runs first because the first show triggers onCreate, which looks up imgBluredBgd;
        // setting the bitmap before that would hit a null view.
        super.show();
        if (bmpBlurredBgdImage != null && !bmpBlurredBgdImage.isRecycled()) {
            imgBluredBgd.setImageBitmap(bmpBlurredBgdImage);
        }
    }

    /**
     * Implemented by whoever assigns onUserNameChangedListener; it receives the accepted name or a
     * first-time cancellation.
     */
    public interface IOnUserNameChanged {
        void onUserNameChanged(String newName);
        void onUserNameChangeCancelled();
    }
}
