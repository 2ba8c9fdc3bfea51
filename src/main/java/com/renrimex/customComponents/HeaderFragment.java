/*
 * Header bar that shows a daily-reward countdown and opens the shop dialog. TelvoZa is notified on
 * resume and on stop, with this fragment as a DRObserver. Its tick and finish callbacks either
 * update the timer text or switch the timer background to the collect graphic. Tapping the shop or
 * timer icon snapshots and blurs the activity's root layout into UIApplication.bluredBgdImage for
 * use behind dialogs. It then opens ShopDialog at most once per second and rechecks the reward
 * state when that dialog closes.
 */
package com.renrimex.customComponents;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvoza.helpers.TelvoZa;
import com.telvoza.helpers.DRObserver;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.parsers.SettingsParser;

public class HeaderFragment extends Fragment implements View.OnClickListener, DRObserver {

    ImageView btnShop;
    AutoResizeTextView txtDailyRewardTimer;
    TextView txtBonusHints;
    ImageView imgTimerBgd;
    RelativeLayout rlRoot;
    /**
     * Static, so every header instance shares the one-second press lock.
     */
    public static boolean shopPressedLock;
    /**
     * Last countdown value received in onTimeTick.
     */
    private long currentCountDownTime;

    public HeaderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_header, container, false);

        imgTimerBgd = (ImageView) rootView.findViewById(R.id.imgTimerBgd);

        txtDailyRewardTimer = (AutoResizeTextView) rootView.findViewById(R.id.txtDailyRewardTimer);
        // Settings colors are stored as hex digits without the leading '#', which is added here
        // before parsing.
        txtDailyRewardTimer.setTextColor(Color.parseColor("#" + SettingsParser.dailyRewardTimerColor));
        txtDailyRewardTimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, UIApplication.res.getDimension(R.dimen.timerHeaderTextSize));

        txtBonusHints = (TextView) rootView.findViewById(R.id.txtBonusHints);
        txtBonusHints.setTextColor(Color.parseColor("#" + SettingsParser.dailyRewardRewardColor));
        txtBonusHints.setText(String.valueOf(SettingsParser.bonusHints));

        btnShop = (ImageView) rootView.findViewById(R.id.btnShop);

        imgTimerBgd.setOnClickListener(this);
        btnShop.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Activity root layout, captured as the blurred backdrop when the shop opens.
        rlRoot = (RelativeLayout) getActivity().findViewById(R.id.rlRoot);
        TelvoZa.getInstance().onResume(this);

        // Shows the collect graphic when a reward is ready; otherwise it shows the countdown
        // background that onTimeTick fills.
        if (TelvoZa.getInstance().isDailyRewardAvailable(getContext())) {
            dailyRewardAvailable();
        } else {
            if (imgTimerBgd != null) {
                imgTimerBgd.setBackgroundResource(R.drawable.reward_counter);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        TelvoZa.getInstance().onStop(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnShop || v.getId() == R.id.imgTimerBgd) {

            SoundManager.getInstance(getContext()).playSounds(R.raw.click);

            // Snapshot, then blur with radius 25; the result replaces the shared backdrop bitmap
            // that dialogs such as PausedGameDialog display.
            UIApplication.bluredBgdImage = Utils.loadBitmapFromView(rlRoot);
            UIApplication.bluredBgdImage = Utils.blurImage(getActivity(), UIApplication.bluredBgdImage, 25);

            final ShopDialog shopDialog = new ShopDialog(getActivity());

            // The first press shows the dialog and locks for 1000 ms; presses inside that window
            // build a dialog but do not show it.
            if (!shopPressedLock) {
                shopPressedLock = true;

                // Blocks repeated shop presses for one second
                new CountDownTimer(1000, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        shopPressedLock = false;
                    }
                }.start();

                if (shopDialog != null && !shopDialog.isShowing()) {
                    shopDialog.show();
                }
            }

            if (shopDialog != null) {
                // When the shop closes, the reward state is rechecked so the header matches it.
                shopDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (TelvoZa.getInstance().isDailyRewardAvailable(getContext())) {
                            dailyRewardAvailable();
                        } else {
                            if (imgTimerBgd != null) {
                                imgTimerBgd.setBackgroundResource(R.drawable.reward_counter);
                            }
                            txtDailyRewardTimer.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } else if (v.getId() == R.id.rlTimerHolder) {

        }
    }

    /**
     * Hides the countdown and shows the collect graphic; the null checks cover calls made before
     * the views exist.
     */
    private void dailyRewardAvailable() {
        if (txtDailyRewardTimer != null) {
            txtDailyRewardTimer.setVisibility(View.GONE);
        }

        if (imgTimerBgd != null) {
            imgTimerBgd.setBackgroundResource(R.drawable.collect_reward);
        }
    }

    @Override
    public void onTimeTick(long countDownTime) {
        currentCountDownTime = countDownTime;
        if (txtDailyRewardTimer != null) {
            txtDailyRewardTimer.setVisibility(View.VISIBLE);
            Utils.displayTimer(countDownTime, txtDailyRewardTimer, false);
        }
    }

    @Override
    public void onTimeFinish() {
        dailyRewardAvailable();
    }
}
