/*
 * Shows the puzzles of one category, passed in the "selectedCategory" extra, as a three-column
 * grid in which puzzle cells are interleaved with ad cells from the CMS library. init sizes the
 * puzzle image, registers the activity as the static listener for puzzle unlock and state changes,
 * builds the retry and loading dialogs and calls loadContent. loadContent then waits up to 2 or 8
 * seconds for native ads before ParsePuzzlesTask parses the category. Parsing starts either when
 * that timer ends or earlier when nativeAvaiableForActionID reports ads, and both paths check
 * fillingListOnCreateStarted and filledWithNativeAds before starting it. The task builds the
 * shared UIApplication.listOfItems off the main thread, onPostExecute binds it to the
 * RecyclerView, and stickees are only shown after that.
 */
package com.renrimex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renrimex.adapters.CustomRecyclerAdapter;
import com.renrimex.adapters.GridSpacingItemDecoration;
import com.renrimex.customComponents.CountDownTimer;
import com.renrimex.helpers.FireInterstitalOnStartHelper;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Item;
import com.renrimex.models.PuzzleGame;
import com.renrimex.parsers.PuzzlesParser;
import com.renrimex.parsers.SettingsParser;
import com.kovacnicaCmsLibrary.CMSFragmentActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;

/**
 * Receives CMS events (banner, interstitial, stickee, native and reward callbacks arrive through
 * the overridden methods) and is the listener that LevelSetupActivity and PuzzleGame notify
 * through their static fields.
 */
public class PuzzlesActivity extends CMSFragmentActivity implements LevelSetupActivity.IPuzzleStateChanged, PuzzleGame.IOnPuzzleUnlocked {

    RecyclerView rvContent;
    ProgressDialog loading;
    AlertDialog errorDialog;
    String currentPuzzleCategory;
    ParsePuzzlesTask mParseXMLTask;
    CustomRecyclerAdapter customRecyclerAdapter;
    /**
     * Coordination flags shared by the main thread and ParsePuzzlesTask.
     * fillingListOnCreateStarted is set when parsing starts and cleared 200 ms after it ends, and
     * filledWithNativeAds is set once a list is built and reset by loadContent. nativeAdsAvailable
     * follows the last native callback, fillingListTaskCancelled carries a user cancel into the
     * task, and showStickeeAfterFillingListItems holds stickees back until the grid is shown.
     */
    boolean itemAlreadyClicked, isInActivity, fillingListOnCreateStarted, isMasterAppFilled, showStickeeAfterFillingListItems,
            fillingListTaskCancelled, nativeAdsAvailable, filledWithNativeAds;
    /**
     * The task copies the original into the local list before each build, so a later native
     * callback that replaces originalListOfNativeAds does not change the list the adapter was
     * given.
     */
    ArrayList<CMSAd> originalListOfNativeAds, localListOfNativeAds; //local list of native ads, doesn't have to be filled with the original list
    /**
     * Replaced on every loadContent call after cancelling the previous one, so only one native-ad
     * wait is pending.
     */
    CountDownTimer checkForNativeAdsTimer;

    /**
     * Set once the user has asked to leave; after that, a back press consumed by the CMS or a
     * closed exit or back interstitial finishes the activity.
     */
    boolean cmsShouldExit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Hardware volume keys then adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        init();
    }

    /**
     * Must run after setContentView, since it looks up views and creates the dialogs that
     * loadContent and the task rely on.
     */
    public void init() {

        // Every branch yields 85% of the screen width except on a screen under 6 inches or of 10
        // inches or more whose height is above 900 and at most 1280 pixels, which gets 90%. For
        // example, a 1080 px wide, 5-inch, 1280 px tall screen gets 1080*90/100 = 972, while the
        // same width at 1920 px tall gets 918.
        int gameViewSize = UIApplication.screenWidth * 85 / 100;
        if (UIApplication.screenInches >= 6.0 && UIApplication.screenInches < 10.0) {
            gameViewSize = UIApplication.screenWidth * 85 / 100;
        } else if (UIApplication.screenInches >= 10.0 || UIApplication.screenInches < 6.0)
        {
            if (UIApplication.screenHeight <= 900) {
                gameViewSize = UIApplication.screenWidth * 85 / 100;
            } else if (UIApplication.screenHeight > 900 && UIApplication.screenHeight <= 1280) {
                gameViewSize = UIApplication.screenWidth * 90 / 100;
            } else {
                gameViewSize = UIApplication.screenWidth * 85 / 100;
            }
        }

        UIApplication.targetSize = new ImageSize(gameViewSize, gameViewSize);

        // Static listener slots hold the latest created activity; onDestroy clears them only if
        // they still point here, so destroying an older instance does not unhook a newer one.
        PuzzleGame.onPuzzleUnlockedListener = this;
        LevelSetupActivity.puzzleStateChanged = this;
        Utils.darkSoftKey(this);

        rvContent = (RecyclerView) findViewById(R.id.rvContent);

        Intent intent = getIntent();
        currentPuzzleCategory = intent.getStringExtra("selectedCategory");

        // In master app mode the CMS is not started here; otherwise a case-insensitive "YES" in
        // the CMSfromServer resource decides the argument.
        if (!UIApplication.MASTER_APP_MODE) {
            CMSMain.startCMS(getString(R.string.CMSfromServer).equalsIgnoreCase("YES"));
        }

        if (SettingsParser.slideMode.equalsIgnoreCase("YES")) {
            findViewById(R.id.puzzle).setVisibility(View.GONE);
        }

        // Shown when parsing fails or yields no items. Retry reruns the whole loadContent
        // wait-then-parse cycle, while Cancel or a back-button cancel closes the activity; outside
        // touches are ignored.
        errorDialog = new AlertDialog.Builder(this).
                setMessage(getString(R.string.noInternetError)).
                setPositiveButton(getString(R.string.dialogRetry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadContent();
                    }
                }).
                setNegativeButton(getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();
        errorDialog.setCanceledOnTouchOutside(false);

        errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        loading = new ProgressDialog(this);
        loading.setMessage(getString(R.string.txtLoading));
        loading.setCanceledOnTouchOutside(false);
        // The task is flagged as cancelled before cancel(true), so doInBackground returns -5 if it
        // has not begun parsing; the activity then closes either way.
        loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mParseXMLTask != null && !mParseXMLTask.isCancelled()) {
                    fillingListTaskCancelled = true;
                    mParseXMLTask.cancel(true);
                }
                finish();
            }
        });

        loadContent();
    }

    /**
     * Starts one load cycle: it clears filledWithNativeAds so a new list can be built, shows the
     * loading dialog and replaces any earlier timer with a fresh native-ad wait. Nothing happens
     * if the loading dialog was not created, so init must build it first.
     */
    void loadContent() {
        filledWithNativeAds = false;
        if (loading != null) {
            if (!isFinishing()) {
                loading.show();
            }
            if (checkForNativeAdsTimer != null) {
                checkForNativeAdsTimer.cancel();
            }
            checkForNativeAdsTimer = null;
            // The wait lasts 2 s in master app mode and 8 s otherwise, polled every 100 ms.
            long millisInFuture = 2000;
            if (UIApplication.MASTER_APP_MODE) {
                millisInFuture = 2000;
            } else {
                millisInFuture = 8000;
            }
            // wait for native ads; parse the list without them if they don't arrive in time
            checkForNativeAdsTimer = new CountDownTimer(millisInFuture, 100) {
                @Override
                public void onTick(long l) {
                    // Stops polling once native ads are in, since nativeAvaiableForActionID takes
                    // over starting the parse in that case.
                    if (nativeAdsAvailable) {
                        cancel();
                    }
                }

                @Override
                public void onFinish() {
                    // Both flags prevent a second parse when the native callback already started
                    // one or a list was built in this cycle.
                    if (!fillingListOnCreateStarted && !filledWithNativeAds) {
                        handleXMLParsing();
                    }
                }
            }.start();
        }
    }

    void handleXMLParsing() {
        // Set before the task is created, so the timer and the native callback both see it and
        // neither launches a second task.
        fillingListOnCreateStarted = true;
        mParseXMLTask = new ParsePuzzlesTask(getApplicationContext());
        // From Honeycomb on, the thread pool executor is requested explicitly, so the task runs
        // alongside other AsyncTasks instead of queueing on the serial default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mParseXMLTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mParseXMLTask.execute();
        }
    }

    @Override
    public void bannerAvaiableForActionID(String bannerPlacementID) {
        // Places the CMS banner for this placement into rlAdViewHolder.
        Utils.addBannerToLayout(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder), bannerPlacementID);
    }

    @Override
    public void bannerUnavaibleForActionID(String bannerPlacementID) {
        super.bannerUnavaibleForActionID(bannerPlacementID);
        // Hides the banner holder if the layout has one, so no empty ad space remains.
        if (findViewById(R.id.rlAdViewHolder) != null) {
            findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
        }
    }

    @Override
    public void startInterstitialAvaiableForActionID(String startInterstitialPlacementID) {
        // Start interstitials are never shown in master app mode. They are shown only for the
        // app-start placement and only while the activity is in the foreground, and the helper
        // then decides, using the first-launch setting, whether to fire one.
        if (UIApplication.MASTER_APP_MODE) {
            return;
        }
        if (startInterstitialPlacementID.equalsIgnoreCase(getString(R.string.cms_appStart))) {
            if (isInActivity) {
                if (FireInterstitalOnStartHelper.getInstance().checkForFireStartInterstitial(this, SettingsParser.showStartInterstitialOnFirstLunch)) {
                    CMSMain.showStartInterstitialForActionID(this, getString(R.string.cms_appStart));
                }
            }
        }
    }

    @Override
    public void stickeeAvaiableForActionID(String stickyPlacementID) {
        // Stickees reported before the grid is shown are ignored; the 2 s timer in onPostExecute
        // shows a ready one and then enables this path.
        if (showStickeeAfterFillingListItems) {
            if (stickyPlacementID.equalsIgnoreCase(getString(R.string.cms_stickeez))) {
                try {
                    CMSMain.showStickeeForActionID(this, stickyPlacementID);
                } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, "greska pri ucitavanju stickee-a");
                }
            }
        }
    }

    @Override
    public void stickeeViewAvaiableForActionID(String stickyViewPlacementID) {
        // Replaces whatever is in stickyR with a square view of UIApplication.stickeeSize per
        // side; a missing container or a null view leaves the layout unchanged.
        super.stickeeViewAvaiableForActionID(stickyViewPlacementID);
        RelativeLayout stickyR = (RelativeLayout) findViewById(R.id.stickyR);
        if (stickyR != null) {
            ViewGroup sticky = CMSMain.stickyViewForActionID(this, getString(R.string.cms_stickeez));
            if (sticky != null) {
                sticky.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.stickeeSize, UIApplication.stickeeSize));
                stickyR.removeAllViews();
                stickyR.addView(sticky);
            }
        }
    }

    @Override
    public void onRewardForVideo() {
        // Grants Constants.WATCH_VIDEO_REWARD_HINTS hints for a watched rewarded video.
        Utils.addRewardHints(this, true, Constants.WATCH_VIDEO_REWARD_HINTS);
    }

    @Override
    public void nativeAvaiableForActionID(String nativePlacementID) {
        // Only the cms_native placement updates the stored ads and the availability flag; for
        // other placements the earlier flag value still decides below.
        if (nativePlacementID.equalsIgnoreCase(getString(R.string.cms_native))) {
            originalListOfNativeAds = CMSMain.getNativeAdsForActionID(this, nativePlacementID);
            nativeAdsAvailable = originalListOfNativeAds != null && originalListOfNativeAds.size() > 0;
        }
        // Arriving ads start parsing early, without waiting for the timer, unless a list was
        // already built in this load cycle or a task is running.
        if (nativeAdsAvailable && !filledWithNativeAds) {
            if (!fillingListOnCreateStarted) {
                handleXMLParsing();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // isInActivity gates the start interstitial, the loading dialog in onPreExecute and the
        // delayed stickee; it is cleared in onStop, not onPause.
        isInActivity = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isInActivity = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (PuzzleGame.onPuzzleUnlockedListener == this)
            PuzzleGame.onPuzzleUnlockedListener = null;
        if (LevelSetupActivity.puzzleStateChanged == this)
            LevelSetupActivity.puzzleStateChanged = null;
    }

    @Override
    public void onBackPressed() {
        // If the CMS consumes the back press, the activity closes only when the user had already
        // asked to exit. Otherwise cmsShouldExit is set and the back (master app mode) or app-exit
        // interstitial is tried. If none is shown the activity finishes at once; if one is shown,
        // fullScreenADclosedForActionID finishes it when the ad closes.
        if (CMSMain.onBackPressed()) {
            if (cmsShouldExit) {
                finish();
            }
        } else {
            cmsShouldExit = true;
            if (UIApplication.MASTER_APP_MODE) {
                if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_back))) {
                    finish();
                }
            } else if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_app_exit))) {
                finish();
            }
        }
    }


    @Override
    public void fullScreenADclosedForActionID(String fullScreenADid) {
        // Only the exit and back interstitials lead to finishing, and only after a back press set
        // cmsShouldExit.
        if (fullScreenADid.equalsIgnoreCase(getString(R.string.cms_app_exit)) || fullScreenADid.equalsIgnoreCase(getString(R.string.cms_back))) {
            if (cmsShouldExit) {
                finish();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // In master app mode an exit animation is applied after finishing.
        if (UIApplication.MASTER_APP_MODE) {
            Utils.exitActivityAnimation(this);
        }
    }

    @Override
    public void onPuzzleStateChanged(int puzzleIndex) {
        if (UIApplication.listOfItems != null && UIApplication.listOfItems.size() > 0) {
            for (int i = 0; i < UIApplication.listOfItems.size(); i++) {
                if (UIApplication.listOfItems.get(i).indexInOriginList == puzzleIndex) {
                    if (customRecyclerAdapter != null) {
                        customRecyclerAdapter.notifyItemChanged(i);
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void onPuzzleUnlocked(int indexOfPuzzle) {
        // Uses indexOfPuzzle directly as the adapter position, without the indexInOriginList
        // lookup that onPuzzleStateChanged does.
        if (customRecyclerAdapter != null) {
            customRecyclerAdapter.notifyItemChanged(indexOfPuzzle);
        }
    }

    /**
     * Builds UIApplication.listOfItems in the background from the parsed category and the native
     * ads, then binds it on the main thread. A positive result means the parser succeeded, -5
     * means a user cancel, and anything else is a failure.
     */
    public class ParsePuzzlesTask extends AsyncTask<Void, Void, Integer> {

        Context context;

        public ParsePuzzlesTask(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {
            // Shows the dialog only if it is not already visible, the activity is in the
            // foreground and no cancel is pending.
            if (!isFinishing() && isInActivity && !fillingListTaskCancelled) {
                if (loading != null && !loading.isShowing()) {
                    loading.show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the cancel flag so a later task is not treated as cancelled.
            fillingListTaskCancelled = false;
        }

        @Override
        protected Integer doInBackground(Void... voids) {

            int resultOfExecution = 0;
            try {
                // Checked only before parsing begins; a cancel that arrives during parsing does
                // not change the result.
                if (fillingListTaskCancelled) {
                    fillingListTaskCancelled = false;
                    // -5 marks a cancelled task
                    resultOfExecution = -5;
                    return resultOfExecution;
                }
                // Only a positive parser result builds the grid list; zero or less goes to
                // onPostExecute unchanged.
                resultOfExecution = new PuzzlesParser().parseXML(currentPuzzleCategory);

                if (resultOfExecution > 0) {
                    // Reset for each build, so at most one master app ad cell appears in this
                    // list.
                    isMasterAppFilled = false;
                    Item tempItem = null;
                    // A fresh local copy of the native ads is made for each build; with none
                    // available it stays an empty list, so numberOfNativeAds is 0.
                    if (localListOfNativeAds != null) {
                        localListOfNativeAds.clear();
                        localListOfNativeAds = null;
                    }
                    localListOfNativeAds = new ArrayList<>();
                    if (originalListOfNativeAds != null && originalListOfNativeAds.size() > 0) {
                        localListOfNativeAds = new ArrayList<>();
                        localListOfNativeAds.addAll(originalListOfNativeAds);
                    }
                    // Set before the list is built, so a native callback arriving mid-build does
                    // not start another parse.
                    filledWithNativeAds = true;
                    UIApplication.listOfItems = new ArrayList<Item>();

                    // Puzzles before FIRST_LOCKED_PUZZLE_INDEX come first with no ads between
                    // them; the list is new, so this loop starts at 0.
                    int firstLockedIndexInArray = Constants.FIRST_LOCKED_PUZZLE_INDEX;

                    for (int i = UIApplication.listOfItems.size(); i < firstLockedIndexInArray; i++) {
                        tempItem = new Item(Constants.TYPE_PUZZLE, i);
                        UIApplication.listOfItems.add(tempItem);
                    }

                    // indexInPuzzleList starts one before the first locked puzzle, so the tail
                    // loops resume right after the last puzzle placed even when no group was
                    // added.
                    int indexInAdList = 0, indexInPuzzleList = firstLockedIndexInArray - 1, numberOfAdPlaces = 0, indexForWebelinxAdsList = 0;
                    // Each ad place follows a group of NATIVE_ADS_ROWS_SKIPPER puzzles past the
                    // first locked one. With 20 puzzles, a first locked index of 5 and a skipper
                    // of 6, (20 - 5) / 6 = 2 places, and the 3 leftover puzzles follow the groups
                    // without an ad.
                    numberOfAdPlaces = (UIApplication.listOfPuzzles.size() - Constants.FIRST_LOCKED_PUZZLE_INDEX) / Constants.NATIVE_ADS_ROWS_SKIPPER;
                    int bonusRoundExtra = (UIApplication.listOfPuzzles.size() - Constants.FIRST_LOCKED_PUZZLE_INDEX) % Constants.NATIVE_ADS_ROWS_SKIPPER;
                    int numberOfNativeAds = 0;

                    if (localListOfNativeAds != null) {
                        numberOfNativeAds += (localListOfNativeAds.size());
                    }

                    // There are enough native ads for every place, so every group gets an ad cell.
                    // The first cell is the master app ad when not in master app mode and that ad
                    // is enabled. Later cells take native ads in order and, once those run out,
                    // TYPE_WEBELINX_AD cells when enableWebelinxAds is YES.
                    if (numberOfAdPlaces <= numberOfNativeAds) {
                        for (int i = 0; i < numberOfAdPlaces; i++) {
                            for (int j = 0; j < Constants.NATIVE_ADS_ROWS_SKIPPER; j++) {
                                indexInPuzzleList = firstLockedIndexInArray + (Constants.NATIVE_ADS_ROWS_SKIPPER * i + j);
                                tempItem = new Item(Constants.TYPE_PUZZLE, indexInPuzzleList);
                                UIApplication.listOfItems.add(tempItem);
                            }
                            if (!UIApplication.MASTER_APP_MODE && UIApplication.MASTER_APP_AD_ENABLED) {
                                if (!isMasterAppFilled) {
                                    tempItem = new Item(Constants.TYPE_MASTER_APP_AD);
                                    UIApplication.listOfItems.add(tempItem);
                                    isMasterAppFilled = true;
                                } else {
                                    if (localListOfNativeAds != null && indexInAdList < localListOfNativeAds.size()) {
                                        tempItem = new Item(Constants.TYPE_NATIVE_AD, indexInAdList++);
                                    } else if (getResources().getString(R.string.enableWebelinxAds).equalsIgnoreCase("YES")) {
                                        tempItem = new Item(Constants.TYPE_WEBELINX_AD, indexForWebelinxAdsList++);
                                    }
                                    UIApplication.listOfItems.add(tempItem);
                                }
                            } else {
                                if (localListOfNativeAds != null && indexInAdList < localListOfNativeAds.size()) {
                                    tempItem = new Item(Constants.TYPE_NATIVE_AD, indexInAdList++);
                                } else if (getResources().getString(R.string.enableWebelinxAds).equalsIgnoreCase("YES")) {
                                    tempItem = new Item(Constants.TYPE_WEBELINX_AD, indexForWebelinxAdsList++);
                                }
                                UIApplication.listOfItems.add(tempItem);
                            }
                        }
                        // Adds the puzzles that did not fill a whole group; i and
                        // indexInPuzzleList advance together, so each remaining index is added
                        // once.
                        for (int i = indexInPuzzleList + 1; i < UIApplication.listOfPuzzles.size(); i++) {
                            tempItem = new Item(Constants.TYPE_PUZZLE, ++indexInPuzzleList);
                            UIApplication.listOfItems.add(tempItem);
                        }
                        // When fillListWithAllAds is YES and enableWebelinxAds is not, unused
                        // native ads are appended after the last puzzle instead of being left out.
                        if (getString(R.string.fillListWithAllAds).equalsIgnoreCase("YES")) {
                            if (!getResources().getString(R.string.enableWebelinxAds).equalsIgnoreCase("YES")) {
                                while (localListOfNativeAds != null && indexInAdList < localListOfNativeAds.size()) {
                                    tempItem = new Item(Constants.TYPE_NATIVE_AD, indexInAdList++);
                                    UIApplication.listOfItems.add(tempItem);
                                }
                            }
                        } else {
                            // drop trailing non-puzzle items until the last row is full
                            int brojac = 1;
                            // Scans back from the end, removing non-puzzle items and stepping past
                            // puzzles, until the size is a multiple of 3 or the scan passes the
                            // start. For example, 14 items ending in an ad then a puzzle lose that
                            // ad, then one more non-puzzle found further back, leaving 12; ads
                            // before the final puzzles can thus be removed too.
                            while (UIApplication.listOfItems.size() % 3 > 0 && brojac <= UIApplication.listOfItems.size()) {
                                if (UIApplication.listOfItems.get(UIApplication.listOfItems.size() - brojac).itemType != Constants.TYPE_PUZZLE) {
                                    UIApplication.listOfItems.remove(UIApplication.listOfItems.size() - brojac);
                                } else {
                                    brojac++;
                                }
                            }
                        }
                    } else {
                        // Fewer native ads than places. With none at all, the grid gets only the
                        // master app ad after the first group, or no ad cell at all.
                        if (localListOfNativeAds == null || localListOfNativeAds.size() == 0) {
                            if (!UIApplication.MASTER_APP_MODE && UIApplication.MASTER_APP_AD_ENABLED) {
                                for (int j = 0; j < Constants.NATIVE_ADS_ROWS_SKIPPER; j++) {
                                    tempItem = new Item(Constants.TYPE_PUZZLE, firstLockedIndexInArray + j);
                                    UIApplication.listOfItems.add(tempItem);
                                }
                                if (!UIApplication.MASTER_APP_MODE && UIApplication.MASTER_APP_AD_ENABLED) {
                                    tempItem = new Item(Constants.TYPE_MASTER_APP_AD);
                                    UIApplication.listOfItems.add(tempItem);
                                }

                                // The list now holds the early puzzles, one group and the ad, so
                                // size - 1 is the next puzzle index; e.g. 5 + 6 + 1 = 12 items
                                // resume at puzzle 11.
                                for (int i = UIApplication.listOfItems.size() - 1; i < UIApplication.listOfPuzzles.size(); i++) {
                                    tempItem = new Item(Constants.TYPE_PUZZLE, i);
                                    UIApplication.listOfItems.add(tempItem);
                                }
                            } else {
                                // Without a master app ad, all puzzles from the first locked one
                                // follow in order.
                                for (int i = firstLockedIndexInArray; i < UIApplication.listOfPuzzles.size(); i++) {
                                    tempItem = new Item(Constants.TYPE_PUZZLE, i);
                                    UIApplication.listOfItems.add(tempItem);
                                }
                            }
                        } else {
                            // Only numberOfNativeAds groups get an ad cell, chosen in the same
                            // master app, native, TYPE_WEBELINX_AD order as above; the rest of the
                            // puzzles follow without ads.
                            for (int i = 0; i < numberOfNativeAds; i++) {
                                for (int j = 0; j < Constants.NATIVE_ADS_ROWS_SKIPPER; j++) {
                                    indexInPuzzleList = firstLockedIndexInArray + (Constants.NATIVE_ADS_ROWS_SKIPPER * i + j);
                                    tempItem = new Item(Constants.TYPE_PUZZLE, indexInPuzzleList);
                                    UIApplication.listOfItems.add(tempItem);
                                }
                                if (!UIApplication.MASTER_APP_MODE && UIApplication.MASTER_APP_AD_ENABLED) {
                                    if (!isMasterAppFilled) {
                                        tempItem = new Item(Constants.TYPE_MASTER_APP_AD);
                                        UIApplication.listOfItems.add(tempItem);
                                        isMasterAppFilled = true;
                                    } else {
                                        if (localListOfNativeAds != null && indexInAdList < localListOfNativeAds.size()) {
                                            tempItem = new Item(Constants.TYPE_NATIVE_AD, indexInAdList++);
                                        } else if (getResources().getString(R.string.enableWebelinxAds).equalsIgnoreCase("YES")) {
                                            tempItem = new Item(Constants.TYPE_WEBELINX_AD, indexForWebelinxAdsList++);
                                        }
                                        UIApplication.listOfItems.add(tempItem);
                                    }
                                } else {
                                    if (localListOfNativeAds != null && indexInAdList < localListOfNativeAds.size()) {
                                        tempItem = new Item(Constants.TYPE_NATIVE_AD, indexInAdList++);
                                    } else if (getResources().getString(R.string.enableWebelinxAds).equalsIgnoreCase("YES")) {
                                        tempItem = new Item(Constants.TYPE_WEBELINX_AD, indexForWebelinxAdsList++);
                                    }
                                    UIApplication.listOfItems.add(tempItem);
                                }
                            }

                            for (int i = indexInPuzzleList + 1; i < UIApplication.listOfPuzzles.size(); i++) {
                                tempItem = new Item(Constants.TYPE_PUZZLE, ++indexInPuzzleList);
                                UIApplication.listOfItems.add(tempItem);
                            }
                            // In this branch leftover native ads are never appended; the list is
                            // only trimmed to full rows, unless fillListWithAllAds is YES.
                            if (!getString(R.string.fillListWithAllAds).equalsIgnoreCase("YES")) {
                                // drop trailing non-puzzle items until the last row is full
                                int brojac = 1;
                                while (UIApplication.listOfItems.size() % 3 > 0 && brojac <= UIApplication.listOfItems.size()) {
                                    if (UIApplication.listOfItems.get(UIApplication.listOfItems.size() - brojac).itemType != Constants.TYPE_PUZZLE) {
                                        UIApplication.listOfItems.remove(UIApplication.listOfItems.size() - brojac);
                                    } else {
                                        brojac++;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // a half-built list is not a loaded one
                resultOfExecution = 0;
            }
            return resultOfExecution;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The grid is bound only for a positive result with a non-empty list; -5 closes the
            // activity, and anything else offers the retry dialog.
            if (result > 0) {
                if (UIApplication.listOfItems != null && UIApplication.listOfItems.size() > 0) {

                    // Three columns, matching the multiple-of-3 trimming in doInBackground.
                    rvContent.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));

                    // The adapter gets the shared item list and the local native-ad copy, whose
                    // positions the TYPE_NATIVE_AD items were numbered by.
                    customRecyclerAdapter = new CustomRecyclerAdapter(PuzzlesActivity.this, UIApplication.listOfItems, localListOfNativeAds, false);
                    rvContent.setAdapter(customRecyclerAdapter);

                    rvContent.setHasFixedSize(true);
                    int spanCount = 3;
                    boolean includeEdge = false;
                    boolean topEdgeSpacing = true;
                    rvContent.addItemDecoration(new GridSpacingItemDecoration(spanCount, UIApplication.gridCellSpacing, includeEdge, topEdgeSpacing));

                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                    }
                    if (errorDialog != null && errorDialog.isShowing()) {
                        errorDialog.dismiss();
                    }
                } else {
                    showErrorDialog();
                }
            } else if (result == -5) {
                if (!isFinishing()) {
                    finish();
                }
            } else {
                showErrorDialog();
            }
            // Runs after every result: 200 ms later parsing is marked finished, so a retry or
            // native callback can start a new task, and any loading dialog still open is closed.
            new CountDownTimer(200, 100) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    fillingListOnCreateStarted = false;
                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                    }
                }
            }.start();
            // Two seconds later a ready stickee is shown if the activity is in the foreground, and
            // from then on stickeeAvaiableForActionID may show new ones.
            new CountDownTimer(2000, 100) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    if (isInActivity && CMSMain.isADreadyForActionID(PuzzlesActivity.this, getString(R.string.cms_stickeez))) {
                        try {
                            CMSMain.showStickeeForActionID(PuzzlesActivity.this, getString(R.string.cms_stickeez));
                        } catch (Exception e) {
                        }
                    }
                    showStickeeAfterFillingListItems = true;
                }
            }.start();
        }

        void showErrorDialog() {
            // Shows the retry dialog unless it is already up.
            if (errorDialog != null && !errorDialog.isShowing()) {
                errorDialog.show();
            }
        }
    }
}
