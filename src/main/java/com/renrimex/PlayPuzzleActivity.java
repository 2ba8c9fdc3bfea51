/*
 * Runs one jigsaw game screen: it reads the puzzle ID, dimension and game mode from the Intent,
 * builds a PuzzleView, and loads either a fresh cut or a saved game after a short delay. The
 * static callbacks Puzzle.puzzleLoadedEvent and Piece.puzzleStateChangedListener call back into
 * onPuzzleLoaded and onPuzzleSolved. Load fades out the loading overlay and only then starts the
 * chronometer, so loading time is not counted. Pause, shop, back and full-screen ad callbacks stop
 * and restart the clock from UIApplication.gameElispedTime and save the board. A solve stores the
 * result, fades the board and hands the shown time to PuzzleSolvedActivity.
 */
package com.renrimex;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvoza.helpers.TelvoZa;
import com.telvoza.helpers.DRObserver;
import com.renrimex.customComponents.IPuzzleStateChanged;
import com.renrimex.customComponents.PausedGameDialog;
import com.renrimex.customComponents.PuzzleView;
import com.renrimex.customComponents.ShopDialog;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Piece;
import com.renrimex.models.Puzzle;
import com.renrimex.parsers.SettingsParser;
import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PlayPuzzleActivity extends CMSActivity implements IPuzzleStateChanged, PausedGameDialog.IOnPausedDialogChanges, ShopDialog.IOnShopDialogChanges, DRObserver {
    public static Chronometer chronometer;
    /**
     * Notified with lastPlayedDimension plus 3 whenever the game is left or solved; null is
     * allowed and every caller checks it.
     */
    public static IPuzzleStateChanged puzzleStateChangedListener;
    /**
     * Read from the Intent and kept across recreation by onSaveInstanceState; together with
     * puzzleDimension it picks the save directory from Utils.getPuzzleDirectoryLocation.
     */
    String currentSelectedPuzzleID;
    int puzzleDimension = 3;
    PausedGameDialog pausedGameDialog;
    int dim;
    int offset;
    private ImageView btnPause;
    /**
     * Chooses in heavyWork between cutting a new board and restoring a save;
     * onRestoreInstanceState forces it to resume.
     */
    private int puzzleGameMode = Constants.RESTART_PUZZLE_MODE;
    ArrayList<Piece> listOfCorrectPositions;
    public PuzzleView pv;
    /**
     * Set only after the board is attached and its scroll limits are set; back presses, ad-close
     * and dialog-dismiss clock restarts all wait for it.
     */
    boolean puzzleIsLoaded = false;
    /**
     * Set first thing on solve so the hint and pause paths stop touching the board and the clock.
     */
    boolean puzzleIsSolved = false;
    /**
     * Guards the dismiss and ad-close handlers so they reset the chronometer base only when it was
     * stopped, not while it is running.
     */
    boolean isChronometerRunning = false;
    LinearLayout llHints;
    TextView txtTimer;
    TextView txtNumOfHints;
    /**
     * Debounce for the shop: set when the shop opens and cleared 500 ms later by a CountDownTimer,
     * so quick taps cannot stack dialogs.
     */
    boolean shopPressedLock = false;
    RelativeLayout rlPuzzleViewHolder;
    RelativeLayout rlRoot;
    RelativeLayout rlLoading;
    /**
     * Static debounce shared by the pause and shop paths; set when a dialog opens and released by
     * a timer or by either dialog's dismiss callback. Hints are refused while it is set.
     */
    public static boolean pausePressedLock = false;
    public static RelativeLayout rlAdViewHolder;
    /**
     * True while a full-screen ad for the back or move action covers the screen; handlePauseState
     * skips its dialog then.
     */
    boolean isInterstitialShowed = false;
    /**
     * True when heavyWork found the picture recycled and returned early; onLoadingComplete then
     * calls heavyWork again.
     */
    boolean waitingForPuzzleImage = false;

    @Override
    public void onStart() {
        super.onStart();
        // The hide animation leaves the overlay at alpha 0 and later GONE, so until a load
        // completes it is shown again at full opacity each time the screen starts.
        if (!puzzleIsLoaded) {
            rlLoading.setVisibility(View.VISIBLE);
            rlLoading.setAlpha(1.0f);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_puzzle);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Static, so a lock left set by an earlier instance is cleared here.
        pausePressedLock = false;
        rlAdViewHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);
        rlPuzzleViewHolder = (RelativeLayout) findViewById(R.id.rlPuzzleViewHolder);
        dim = 588 * UIApplication.screenWidth / 720 * 6 / 10;
        offset = 70 * UIApplication.screenWidth / 720 * 6 / 10;


        btnPause = (ImageView) findViewById(R.id.btnPause);

        if (btnPause != null) {

            btnPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handlePauseState();
                }
            });
        }


        llHints = (LinearLayout) findViewById(R.id.llHints);
        // A hint is spent only when the board exists, is unsolved and no dialog lock is held; with
        // no hints left the tap opens the shop instead.
        llHints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!puzzleIsSolved && ! pausePressedLock) {
                    if (UIApplication.numOfHints > 0) {
                        if (pv != null) {


                            SoundManager.getInstance(PlayPuzzleActivity.this).playSounds(R.raw.use_hint);

                            // The penalty is 2000 ms per dimension, added by moving the base back.
                            // For a 3x3 board shown at 70 000 ms, the base becomes now minus 76
                            // 000, so the clock jumps from 01:10 to 01:16.
                            long millisecs = Utils.getElipsedTimeInMilliSec(chronometer.getText().toString());

                            chronometer.stop();

                            chronometer.setBase(SystemClock.elapsedRealtime()
                                    - millisecs - (puzzleDimension * 2000));

                            chronometer.start();

                            // hint returns how much it hinted; only a positive result costs a
                            // hint, and the count is saved in shared preferences and shown capped
                            // at 999.
                            if (pv.hint() > 0) {

                                UIApplication.numOfHints--;
                                UIApplication.editor.putInt("numOfHints", UIApplication.numOfHints).apply();
                                txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints < 999 ? UIApplication.numOfHints : 999));
                                if (!puzzleIsSolved)
                                    chronometer.start();
                                else
                                    chronometer.stop();
                            } else {
                                // nothing was hinted: take the penalty back
                                chronometer.setBase(SystemClock.elapsedRealtime() - millisecs);
                            }
                        }
                    } else {
                        SoundManager.getInstance(PlayPuzzleActivity.this).playSounds(R.raw.no_hints);
                        // A snapshot of the root layout is blurred with radius 25 and kept in the
                        // shared bluredBgdImage field before the dialog opens.
                        UIApplication.bluredBgdImage = Utils.loadBitmapFromView(rlRoot);
                        UIApplication.bluredBgdImage = Utils.blurImage(PlayPuzzleActivity.this, UIApplication.bluredBgdImage, 25);
                        final ShopDialog shopDialog = new ShopDialog(PlayPuzzleActivity.this);
                        shopDialog.setShopDialogChangesListener(PlayPuzzleActivity.this);
                        // Nothing happens while the pause dialog is open. The shop opens only when
                        // no solved animation is running and neither it nor a recent tap is
                        // active.
                        if (!(pausedGameDialog != null && pausedGameDialog.isShowing())) {
                            if (!UIApplication.lockForPuzzleSolvedAnimation && !(shopDialog != null && shopDialog.isShowing()) && !shopPressedLock) {
                                shopPressedLock = true;
                                new CountDownTimer(500, 100) {
                                    @Override
                                    public void onTick(long l) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        shopPressedLock = false;
                                    }
                                }.start();

                                if (shopDialog != null && !shopDialog.isShowing())
                                    shopDialog.show();
                            }

                            // The board is saved and the clock stopped whenever the pause dialog
                            // is closed, so onShopDialogDismiss can restart it from
                            // gameElispedTime.
                            if (!puzzleIsSolved)
                                pv.savePuzzle(Utils.getPuzzleDirectoryLocation(getApplicationContext(), currentSelectedPuzzleID, puzzleDimension));
                            chronometer.stop();
                            isChronometerRunning = false;
                            if (!isFinishing() && !pausePressedLock) {
                                pausePressedLock = true;
                                new CountDownTimer(500, 100) {
                                    @Override
                                    public void onTick(long l) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        pausePressedLock = false;
                                    }
                                }.start();
                            }
                        }
                    }
                }
            }
        });

        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);

        // These static slots hold a single listener each; this instance claims them so load and
        // solve events reach it.
        Puzzle.puzzleLoadedEvent = this;
        Piece.puzzleStateChangedListener = this;

        Intent intent = getIntent();

        // The dimension defaults to 0 and the mode defaults to restart when the extras are
        // missing.
        puzzleDimension = intent.getIntExtra("puzzleDimension", 0);
        currentSelectedPuzzleID = intent.getStringExtra("puzzleID");
        puzzleGameMode = intent.getIntExtra("puzzleGameMode", Constants.RESTART_PUZZLE_MODE);

        chronometer = (Chronometer) findViewById(R.id.chronometer);
        txtTimer = (TextView) findViewById(R.id.txtTimer);
        txtTimer.setTextColor(Color.parseColor("#" + SettingsParser.timeTextColor));
        // Each tick copies the chronometer text into the styled txtTimer, which shows the time.
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                txtTimer.setText(chronometer.getText());
            }
        });


        pv = new PuzzleView(getApplicationContext());

        // heavyWork runs 300 ms later on the main thread, after setContentView and the first
        // layout, rather than inside onCreate.
        new CountDownTimer(300, 100) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                heavyWork();
            }
        }.start();

        txtNumOfHints = (TextView) findViewById(R.id.txtNumOfHints);
        txtNumOfHints.setTextColor(Color.parseColor("#" + SettingsParser.hintTextColor));
        txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints < 999 ? UIApplication.numOfHints : 999));

        // A recycled shared picture can't be cut, so it is fetched again at
        // UIApplication.targetSize. If the fetch ends after heavyWork has already deferred,
        // onLoadingComplete resumes the load; if it ends before, heavyWork simply sees a usable
        // bitmap.
        if (UIApplication.currentPuzzleImage != null && UIApplication.currentPuzzleImage.isRecycled()) {
            ImageLoader.getInstance().loadImage(UIApplication.currentSelectedPuzzle.image, UIApplication.targetSize, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // no picture to cut the pieces from
                    if (piecesAreCut())
                        finish();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    UIApplication.currentPuzzleImage = loadedImage;
                    if (waitingForPuzzleImage)
                        heavyWork();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

    }

    /**
     * Picks the load path: restart clears the shared elapsed time and move count and cuts a new
     * board. Resume restores the saved directory when it exists and otherwise cuts anew. Any other
     * mode loads nothing. Either load ends in onPuzzleLoaded.
     */
    void heavyWork() {

        File testExistance = new File(Utils.getPuzzleDirectoryLocation(getApplicationContext(), currentSelectedPuzzleID, puzzleDimension));
        // pieces to cut from a recycled picture that is still loading: onLoadingComplete comes back here
        waitingForPuzzleImage = UIApplication.currentPuzzleImage != null && UIApplication.currentPuzzleImage.isRecycled() && piecesAreCut();
        if (waitingForPuzzleImage)
            return;

        if (puzzleGameMode == Constants.RESTART_PUZZLE_MODE) {
            UIApplication.gameElispedTime = 0;
            UIApplication.numOfMoves = 0;
            pv.loadPuzzle(puzzleDimension, currentSelectedPuzzleID);
        } else if (puzzleGameMode == Constants.RESUME_PUZZLE_MODE) {
            if (testExistance != null && testExistance.exists())
                pv.loadPuzzle(Utils.getPuzzleDirectoryLocation(getApplicationContext(), currentSelectedPuzzleID, puzzleDimension));
            else {
                pv.loadPuzzle(puzzleDimension, currentSelectedPuzzleID);
            }
        }
    }

    // a new game, or a resume with no save, cuts its pieces from the picture; a saved game has them
    private boolean piecesAreCut() {
        return puzzleGameMode == Constants.RESTART_PUZZLE_MODE || !new File(Utils.getPuzzleDirectoryLocation(getApplicationContext(), currentSelectedPuzzleID, puzzleDimension)).exists();
    }

    @Override
    public void bannerAvaiableForActionID(String actionID) {
        // The banner goes into the ad holder found again by ID rather than through the static
        // rlAdViewHolder field.
        Utils.addBannerToLayout(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder), actionID);
    }

    @Override
    public void bannerUnavaibleForActionID(String actionID) {
        super.bannerUnavaibleForActionID(actionID);
        // The holder is hidden only when the missing banner is the one for the cms_banner action;
        // other action IDs leave it as is.
        if (actionID.equalsIgnoreCase(getString(R.string.cms_banner)))
            findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
    }

    @Override
    public void onRewardForVideo() {
        // Adds WATCH_VIDEO_REWARD_HINTS hints through Utils and refreshes the label with the same
        // 999 cap.
        Utils.addRewardHints(this, true, Constants.WATCH_VIDEO_REWARD_HINTS);
        if (txtNumOfHints != null)
            txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints < 999 ? UIApplication.numOfHints : 999));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a solved-animation lock that may have been left set, then reclaims the static
        // listener slots when the screen comes back to the front.
        UIApplication.lockForPuzzleSolvedAnimation = false;
        TelvoZa.getInstance().onResume(this);
        Puzzle.puzzleLoadedEvent = this;
        Piece.puzzleStateChangedListener = this;
    }

    /**
     * Saves the board, stops the clock and opens the pause dialog over a blurred snapshot. It does
     * nothing once solved or while a pause dialog is already showing. No dialog is opened while
     * finishing or while a full-screen ad covers the screen, though the save and stop still
     * happen.
     */
    void handlePauseState() {
        if (!puzzleIsSolved && pv != null && !(pausedGameDialog != null && pausedGameDialog.isShowing())) {
            if (!puzzleIsSolved)
                pv.savePuzzle(Utils.getPuzzleDirectoryLocation(getApplicationContext(), currentSelectedPuzzleID, puzzleDimension));
            chronometer.stop();
            isChronometerRunning = false;
            if (!isFinishing() && !isInterstitialShowed) {
                UIApplication.bluredBgdImage = Utils.loadBitmapFromView(rlRoot);
                UIApplication.bluredBgdImage = Utils.blurImage(this, UIApplication.bluredBgdImage, 25);
                pausedGameDialog = new PausedGameDialog(this);
                // A fresh dialog is built on every call but is shown only if the 300 ms lock is
                // free.
                if (!pausePressedLock) {
                    pausePressedLock = true;
                    new CountDownTimer(300, 100) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            pausePressedLock = false;
                        }
                    }.start();

                    if (pausedGameDialog != null && !pausedGameDialog.isShowing())
                        pausedGameDialog.show();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the app pauses and saves the game, except while a reward video is playing.
        if (!UIApplication.isRewardVideoStarted)
            handlePauseState();
    }

    @Override
    public void onStop() {
        super.onStop();
        TelvoZa.getInstance().onStop(this);
        // Teardown happens only when the activity is really finishing: the listener is told, the
        // board's resources are freed and the shared blurred bitmap is recycled and cleared.
        if (isFinishing()) {

            if (puzzleStateChangedListener != null)
                puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);

            if (pv != null) {
                pv.freePuzzleResources();
                pv = null;
            }

            if (UIApplication.bluredBgdImage != null) {
                if (!UIApplication.bluredBgdImage.isRecycled())
                    UIApplication.bluredBgdImage.recycle();
                UIApplication.bluredBgdImage = null;
            }

        }
    }

    @Override
    public void onTimeTick(long l) {
    }

    /**
     * Part of the DRObserver contract; when its timer finishes, the current notification is
     * cancelled through the helper singleton.
     */
    @Override
    public void onTimeFinish() {
        TelvoZa.getInstance().cancelCurrentNotification(this.getApplicationContext());
    }

    @Override
    public void onBackPressed() {

        // With the pause dialog open, Back only closes it.
        if (pausedGameDialog != null && pausedGameDialog.isShowing())
            pausedGameDialog.dismiss();

        else {

            // Back is ignored until the board is loaded and while the solved animation runs. If an
            // interstitial for the back action is shown, leaving is put off to
            // fullScreenADclosedForActionID; otherwise the screen closes at once.
            if (puzzleIsLoaded && !UIApplication.lockForPuzzleSolvedAnimation) {

                if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_back))) {
                    if (puzzleStateChangedListener != null)
                        puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);

                    super.onBackPressed();
                } else {
                    isInterstitialShowed = true;
                    if (puzzleStateChangedListener != null)
                        puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);
                }

            }
        }
    }

    @Override
    public void fullScreenADdisplayedForActionID(String actionID) {

        // Only the back and move actions mark the ad as covering the game; other IDs are ignored.
        if (actionID.equalsIgnoreCase(getString(R.string.cms_back)) ||
                actionID.equalsIgnoreCase(getString(R.string.cms_move))) {
            isInterstitialShowed = true;
        }
    }

    @Override
    public void fullScreenADclosedForActionID(String fullScreenAD_ID) {

        // Closing the back ad completes the exit. Closing the move ad restarts the clock from
        // gameElispedTime: with 45 000 ms stored, the base is now minus 45 000 and the display
        // resumes at 00:45.
        if (fullScreenAD_ID.equalsIgnoreCase(getString(R.string.cms_back))) {
            if (pausedGameDialog != null && pausedGameDialog.isShowing())
                pausedGameDialog.dismiss();

            if (puzzleStateChangedListener != null)
                puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);
            Utils.exitActivityAnimation(this);
            finish();
            isInterstitialShowed = false;
        } else if (fullScreenAD_ID.equalsIgnoreCase(getString(R.string.cms_move))) {
            if (chronometer != null && puzzleIsLoaded && !isChronometerRunning) {
                chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElispedTime);
                chronometer.start();
                isChronometerRunning = true;
            }

            isInterstitialShowed = false;
        }


    }

    @Override
    public void finish() {
        super.finish();
        // A solved game leaves through the start animation set in puzzleSolved, so the exit
        // animation is used only for unsolved exits.
        if (!puzzleIsSolved)
            Utils.exitActivityAnimation(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static slots only if they still point here, so a newer instance's
        // registration survives this one being destroyed.
        if (Puzzle.puzzleLoadedEvent == this)
            Puzzle.puzzleLoadedEvent = null;
        if (Piece.puzzleStateChangedListener == this)
            Piece.puzzleStateChangedListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the ID and dimension are kept; the game mode is not saved and is fixed on restore
        // instead.
        outState.putString("currentSelectedPuzzleID", currentSelectedPuzzleID);
        outState.putInt("puzzleDimension", puzzleDimension);
    }

    @Override
    public void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        currentSelectedPuzzleID = outState.getString("currentSelectedPuzzleID");
        puzzleDimension = outState.getInt("puzzleDimension");
        // heavyWork runs after this and restores the save (loading it here as well added pv twice)
        puzzleGameMode = Constants.RESUME_PUZZLE_MODE;
    }

    /**
     * This screen receives state changes as a listener but ignores them.
     */
    @Override
    public void onResolveNewState(int state) {

    }

    @Override
    public void onPuzzleLoaded() {
        if (pv != null) {

            // The board fills its holder; the scroll limits are set 200 ms later, once the holder
            // has laid out the added view.
            pv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            rlPuzzleViewHolder.addView(pv);

            new CountDownTimer(200, 100) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    PuzzleView.setScroolLimits(getApplicationContext(), rlPuzzleViewHolder);
                    puzzleIsLoaded = true;
                }
            }.start();
        }


        if (rlLoading != null) {
            // The overlay fade is started 100 ms later from a one-shot java.util.Timer;
            // HideLoadingTask moves the work back to the UI thread.
            HideLoadingTask task = new HideLoadingTask();
            Timer timer = new Timer();
            task.timer = timer;
            timer.schedule(task, 100);

        }
    }

    @Override
    public void onPuzzleSolved() {
        puzzleIsSolved = true;
        puzzleSolved();
    }

    @Override
    public void onPausedDialogDismiss() {
        pausePressedLock = false;
        // Restarts from the stored elapsed time only when the board is loaded and the clock is
        // stopped, so a running clock is not reset.
        if (chronometer != null && puzzleIsLoaded && !isChronometerRunning) {
            chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElispedTime);
            chronometer.start();
            isChronometerRunning = true;
        }

    }

    @Override
    public void onShopDialogDismiss() {
        pausePressedLock = false;
        if (chronometer != null && puzzleIsLoaded && !isChronometerRunning) {
            chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElispedTime);
            chronometer.start();
            isChronometerRunning = true;
        }

        // Refreshes the hint label from the shared count, capped at 999, after the shop closes.
        if (txtNumOfHints != null)
            txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints < 999 ? UIApplication.numOfHints : 999));
    }

    /**
     * Called when the overlay fade ends. The base is set so the clock shows gameElispedTime: 0 for
     * a restart, the stored time for a resume.
     */
    void startCountingTimeAfterPuzzleLoad() {
        if (chronometer != null) {
            chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElispedTime);
            chronometer.start();
            isChronometerRunning = true;
        }
        puzzleIsLoaded = true;
    }

    void puzzleSolved() {
        SoundManager.getInstance(this).playSounds(R.raw.puzzle_solved);
        // The text is read before stopping so the saved time and the time passed on are the same
        // value; it is saved in milliseconds as the solved state for the last played dimension.
        final String elipsedTime = chronometer.getText().toString();
        chronometer.stop();
        isChronometerRunning = false;

        UIApplication.currentSelectedPuzzle.savePuzzleState(UIApplication.currentSelectedPuzzle.lastPlayedDimension, Constants.PUZZLE_STATE_SOLVED, Utils.getElipsedTimeInMilliSec(elipsedTime));

        if (puzzleStateChangedListener != null)
            puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3);


        // Puzzle solved animation

        UIApplication.lockForPuzzleSolvedAnimation = true;
        pv.animate().setInterpolator(new DecelerateInterpolator())
                .setStartDelay(1000)
                .setDuration(500)
                .alpha(0f)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        Intent intent = new Intent(PlayPuzzleActivity.this, PuzzleSolvedActivity.class);
                        intent.putExtra("elapsedChrono", elipsedTime);
                        startActivity(intent);

                        Utils.startActivityAnimation(PlayPuzzleActivity.this);
                        finish();
                        UIApplication.lockForPuzzleSolvedAnimation = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    /**
     * Fades the loading overlay over 1000 ms as its own animation listener. When the fade ends it
     * starts the game clock and sets the overlay to GONE 500 ms later.
     */
    class HideLoadingTask extends TimerTask implements Animator.AnimatorListener {
        Timer timer;

        @Override
        public void run() {
            // a single task: its thread ends here, the view is animated on the UI thread
            timer.cancel();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rlLoading.animate().setInterpolator(new AccelerateInterpolator()).setDuration(1000).alpha(0).setListener(HideLoadingTask.this);
                }
            });
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

            // The clock starts only after the fade has finished, so time spent loading and fading
            // is not counted.
            startCountingTimeAfterPuzzleLoad();

            new CountDownTimer(500, 100) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    if (rlLoading != null) {
                        rlLoading.setVisibility(View.GONE);
                    }
                }
            }.start();

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

}
