/*
 * Full-screen pause popup that shows the blurred backdrop and a preview of the current puzzle,
 * with a sound toggle and a close button. Every dismiss, including a back-key cancel, is reported
 * to the creating context through IOnPausedDialogChanges.
 */
package com.renrimex.customComponents;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.helpers.SoundManager;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PausedGameDialog extends CustomPopupDialog {

    IOnPausedDialogChanges onPausedDialogChangesListener;
    ImageView btnClose, btnSound, imgBluredBgd, imgPuzzlePreview;
    RelativeLayout rlPauseRoot;

    public PausedGameDialog(Context context) {
        super(context);
        // The context must implement IOnPausedDialogChanges, or this cast throws
        // ClassCastException.
        this.onPausedDialogChangesListener = (IOnPausedDialogChanges) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paused_puzzle_dialog_layout);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        rlPauseRoot = (RelativeLayout) findViewById(R.id.rlPauseRoot);

        btnClose = (ImageView) findViewById(R.id.btnClose);
        btnSound = (ImageView) findViewById(R.id.btnSound);
        imgPuzzlePreview = (ImageView) findViewById(R.id.imgPuzzlePreview);
        imgBluredBgd = (ImageView) findViewById(R.id.imgBluredBgd);

        btnSound.setImageResource(UIApplication.soundOn ? R.drawable.sound_on : R.drawable.sound_off);

        // Uses the shared backdrop only while its bitmap is alive; otherwise the view is left as
        // inflated.
        if (UIApplication.bluredBgdImage != null && !UIApplication.bluredBgdImage.isRecycled()) {
            imgBluredBgd.setImageBitmap(UIApplication.bluredBgdImage);
            imgBluredBgd.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        if (UIApplication.currentPuzzleImage != null) {
            // A recycled preview bitmap is reloaded from currentSelectedPuzzle.image at
            // targetSize; a null bitmap leaves the preview empty.
            if (UIApplication.currentPuzzleImage.isRecycled()) {
                ImageLoader.getInstance().displayImage(UIApplication.currentSelectedPuzzle.image, imgPuzzlePreview, UIApplication.targetSize);
            } else {
                imgPuzzlePreview.setImageBitmap(UIApplication.currentPuzzleImage);
            }
        }

        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips and persists the global sound flag, then applies it to SoundManager; the
                // click sound plays only when sound has just been turned on.
                UIApplication.soundOn = !UIApplication.soundOn;
                UIApplication.editor.putBoolean("soundOn", UIApplication.soundOn).apply();

                SoundManager.getInstance(getContext()).setSoundState(UIApplication.soundOn);
                if (UIApplication.soundOn) {
                    SoundManager.getInstance(getContext()).playSounds(R.raw.click);
                }

                btnSound.setImageResource(UIApplication.soundOn ? R.drawable.sound_on : R.drawable.sound_off);
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PausedGameDialog.this.dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // The listener runs after the dialog has closed and its close sound has played.
        super.dismiss();
        if (onPausedDialogChangesListener != null) {
            onPausedDialogChangesListener.onPausedDialogDismiss();
        }
    }

    public interface IOnPausedDialogChanges {
        public void onPausedDialogDismiss();
    }
}
