/*
 * Runs one sliding-puzzle game screen. It reads the dimension, puzzle id and mode from the
 * launching intent, then builds a SlidePuzzle view from a mutable copy of the shared puzzle bitmap
 * after a short delay. A Chronometer serves as the game clock and starts only after the loading
 * overlay has faded out, which happens once the puzzle reports it is loaded. Hints, pausing, the
 * shop, interstitials and solving each stop, penalize or restart that clock and save the board
 * through SlidePuzzle. Short timed locks block repeated taps. Shared game state lives in
 * UIApplication statics and in the static lock and listener fields here.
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
import com.renrimex.customComponents.ShopDialog;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.SlidePuzzle;
import com.renrimex.parsers.SettingsParser;
import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Timer;
import java.util.TimerTask;

public class PlaySlideActivity extends CMSActivity implements View.OnClickListener,
		com.renrimex.customComponents.PausedGameDialog.IOnPausedDialogChanges,
		com.renrimex.customComponents.ShopDialog.IOnShopDialogChanges,
		DRObserver , IPuzzleStateChanged {
	
	/**
	 * Lets the puzzle view be told to end a drag in progress, so a hint or a pause does not act on
	 * a piece that is still being moved.
	 */
	public interface IForceSlideMove {
		 void onForceUpEvent();
	}
	
	PausedGameDialog pausedGameDialog;
	
    public   SlidePuzzle  slidePuzzle;

    
	/**
	 * Static so other classes can reach the running clock; its text is mirrored into txtTimer on
	 * each tick and parsed back into milliseconds for hints and for the solved time.
	 */
	public static Chronometer chronometer;
	/**
	 * Told the played dimension plus 3 when the screen is left by back, by finishing, or by
	 * solving the puzzle.
	 */
	public  static IPuzzleStateChanged puzzleStateChangedListener;
	public static IForceSlideMove iForceSlideMoveListener;
	
	/**
	 * In restart mode heavyWork clears the stored elapsed time and move count before building;
	 * other modes keep them, so the clock resumes where it was.
	 */
	private int puzzleGameMode=Constants.RESTART_PUZZLE_MODE;
	
	private ImageView btnPause;
	TextView txtTimer, txtNumOfHints;
	LinearLayout llHints;
	
	int puzzleDimension = 3;
	
	String currentSelectedPuzzleID;
	
	boolean puzzleIsLoaded=false;
	boolean puzzleIsSolved=false;
	boolean isChronometerRunning=false;
	/**
	 * Static, and held for 300 or 500 ms by a CountDownTimer after a pause or shop opening; while
	 * it is set, hints are ignored and no second pause dialog opens.
	 */
	public static boolean pausePressedLock;
	/**
	 * Held for 500 ms after the shop opens so that repeated taps cannot reopen it.
	 */
	boolean shopPressedLock=false;
	/**
	 * Set while a back or move interstitial is on screen; handlePauseState then still saves and
	 * stops the clock but opens no pause dialog.
	 */
	boolean isInterstitialShowed=false;
	/**
	 * True when heavyWork found the shared bitmap recycled and returned early; the image loader
	 * callback checks it to call heavyWork again.
	 */
	boolean waitingForPuzzleImage=false;
	public static RelativeLayout rlAdViewHolder;
	RelativeLayout rlPuzzleViewHolder, rlRoot, rlLoading;
	int offset, dim;
	
	 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_slide);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Registered before the puzzle is built so its loaded and solved callbacks reach this
		// activity.
		SlidePuzzle.puzzleStateChangedListener=this;
		pausePressedLock =  false;
		rlAdViewHolder = (RelativeLayout)findViewById(R.id.rlAdViewHolder);
		rlPuzzleViewHolder=(RelativeLayout)findViewById(R.id.rlPuzzleViewHolder);
		// Integer arithmetic: a 720 px wide screen gives 720*588/720 = 588, then 588*6/10 = 352.
		dim = (UIApplication.screenWidth *588/720)*6/10;
		btnPause=(ImageView)findViewById(R.id.btnPause);
		rlRoot=(RelativeLayout)findViewById(R.id.rlRoot);
		rlLoading = (RelativeLayout)findViewById(R.id.rlLoading);
		Intent intent=getIntent();
		// A missing extra leaves the dimension at 0.
		puzzleDimension=intent.getIntExtra("puzzleDimension",0);
		currentSelectedPuzzleID=intent.getStringExtra("puzzleID");
		puzzleGameMode=intent.getIntExtra("puzzleGameMode",Constants.RESTART_PUZZLE_MODE);
		chronometer=(Chronometer)findViewById(R.id.chronometer);
	
		
		txtTimer=(TextView)findViewById(R.id.txtTimer);
		
		// The settings color is joined to a leading '#' to form the string that Color.parseColor
		// reads.
		txtTimer.setTextColor(Color.parseColor("#" +SettingsParser.timeTextColor));
		
		chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			@Override
			public void onChronometerTick(Chronometer chrono) {
				txtTimer.setText(chrono.getText());
			}
		});
		txtNumOfHints = (TextView)findViewById(R.id.txtNumOfHints);
		
		txtNumOfHints.setTextColor(Color.parseColor("#" +SettingsParser.hintTextColor));
		// Counts of 999 or more display as 999, so the label never grows past three digits.
		txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints>=999?999:UIApplication.numOfHints));
		llHints = (LinearLayout)findViewById(R.id.llHints);
		
	
		btnPause=(ImageView)findViewById(R.id.btnPause);
		llHints.setOnClickListener(this);
		btnPause.setOnClickListener(this);

		// Defers puzzle construction by 300 ms to onFinish on the main thread; onTick does
		// nothing.
		new CountDownTimer(300, 100) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				
			}
			
			@Override
			public void onFinish() {
				heavyWork();
			}
		}.start();
		
		// A recycled bitmap cannot be copied, so it is fetched again at targetSize. Whichever
		// finishes last, this load or the 300 ms timer, builds the puzzle through heavyWork. If
		// the load wins, the timer finds a usable image; if the timer wins, it marks
		// waitingForPuzzleImage for the callback.
		if(UIApplication.currentPuzzleImage!=null  &&  UIApplication.currentPuzzleImage.isRecycled()){
			ImageLoader.getInstance().loadImage(UIApplication.currentSelectedPuzzle.image, UIApplication.targetSize,
			        new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// no picture to build the puzzle from
					finish();
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					UIApplication.currentPuzzleImage = loadedImage;
					if (waitingForPuzzleImage) {
						heavyWork();
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The opaque overlay is shown again whenever the screen starts before loading has ended;
		// HideLoadingTask later fades it out.
		if (!puzzleIsLoaded) {
			rlLoading.setVisibility(View.VISIBLE);
			rlLoading.setAlpha(1);
		}

	}
 
	/**
	 * Creates the SlidePuzzle, generates its pieces and adds it to the holder. The bitmap passed
	 * is a mutable copy made with Bitmap.copy, so the puzzle works on its own bitmap rather than
	 * the shared one.
	 */
	private void heavyWork()
	{
		// the recycled picture is still loading: onLoadingComplete comes back here
		waitingForPuzzleImage = UIApplication.currentPuzzleImage!=null && UIApplication.currentPuzzleImage.isRecycled();
		if (waitingForPuzzleImage) {
			return;
		}
		if(puzzleGameMode==Constants.RESTART_PUZZLE_MODE){
			UIApplication.gameElispedTime=0; 
			UIApplication.numOfMoves=0;
		}
 
		slidePuzzle=new SlidePuzzle(this,puzzleGameMode,currentSelectedPuzzleID,puzzleDimension,UIApplication.currentPuzzleImage.copy(UIApplication.currentPuzzleImage.getConfig(), true ));
		slidePuzzle.generatePuzzle();

		rlPuzzleViewHolder.addView(slidePuzzle);
	}
	
	 

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.llHints:
			// Drops taps while a hint is already being animated; onResume, onShopDialogDismiss and
			// the pause timer clear this flag.
			if (slidePuzzle.lockedForHintAnimation) { 
				return;
			}
			
			slidePuzzle.lockedForHintAnimation = true;
			
			if (slidePuzzle.isMoving && iForceSlideMoveListener!= null) {
				iForceSlideMoveListener.onForceUpEvent();
			}
			
 
			useHint();
			
			break; 
			
		case R.id.btnPause:
			handlePauseState();
			
			break;
			
		default :
			break;
		}
	}
	
	
 
	/**
	 * Spends one hint on the puzzle, or, with none left, opens the shop and freezes the game as a
	 * pause would.
	 */
	private void useHint()
	{ 
		// Hints do nothing after solving or while the short pause lock is held.
		if ( puzzleIsSolved || pausePressedLock) {
			return;
		}
		if(UIApplication.numOfHints>0) {
 

            if (slidePuzzle == null) {
                return;
            }

            SoundManager.getInstance(PlaySlideActivity.this).playSounds(R.raw.use_hint);
            // using a hint costs puzzleDimension * 2 seconds on the clock
            long msec = Utils.getElipsedTimeInMilliSec(chronometer.getText().toString());
            chronometer.stop();
            chronometer.setBase(SystemClock.elapsedRealtime() - msec - puzzleDimension*2000);
            chronometer.start();

            slidePuzzle.useHint();

            // The decremented count is written back with apply, which saves it without blocking
            // this thread.
            UIApplication.editor.putInt("numOfHints", --UIApplication.numOfHints).apply();
            txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints < 999 ? UIApplication.numOfHints : 999));

            // puzzleIsSolved is read again after the hint is applied, so the clock ends up stopped
            // if it became true in the meantime.
            if (!puzzleIsSolved) {
                chronometer.start();
            } else {
                chronometer.stop();
            }
        }
        else 
        {
        	SoundManager.getInstance(PlaySlideActivity.this).playSounds(R.raw.no_hints);
        	// code for shop
			UIApplication.bluredBgdImage = Utils.loadBitmapFromView(rlRoot);
			UIApplication.bluredBgdImage = Utils.blurImage(this, UIApplication.bluredBgdImage, 25);
			
			
			ShopDialog shopDialog = new ShopDialog(PlaySlideActivity.this);
			shopDialog.setShopDialogChangesListener(PlaySlideActivity.this);
			
			
				// If the pause dialog is already up, nothing else happens. Otherwise the shop
				// opens unless the solved animation runs, the shop is showing, or the 500 ms tap
				// lock is held.
				if ( pausedGameDialog != null && pausedGameDialog.isShowing()) { 
				}else{
					
					if (UIApplication.lockForPuzzleSolvedAnimation  || shopDialog.isShowing() || shopPressedLock) { 
					}else {
						shopPressedLock = true;
						
						new CountDownTimer(500, 100) {
							
							@Override
							public void onTick(long millisUntilFinished) {
								
							}
							
							@Override
							public void onFinish() {
								shopPressedLock = false;
							}
						}.start();
						
						
						if(shopDialog != null && !shopDialog.isShowing()){
							shopDialog.show();
						}
						
					}
					
					
					
					// Whether or not the shop opened, the board is saved and the clock halted
					// here; onShopDialogDismiss restarts it from gameElispedTime.
					if (!puzzleIsSolved) {
						slidePuzzle.savePuzzle();
					}
					chronometer.stop();
					isChronometerRunning = false;
					
					// Also takes the 500 ms pause lock, so hint and pause taps are ignored while
					// the shop is opening.
					if(isFinishing() || pausePressedLock){
					}else{
						pausePressedLock = true;
						new CountDownTimer(500, 100) {
						
							@Override
							public void onTick(long millisUntilFinished) {
								
							}
							
							@Override
							public void onFinish() {
								pausePressedLock =  false;
							}
						}.start();
						
				    
					}				
				}
        }
	}


	

	@Override
    public void bannerAvaiableForActionID(String actionID) {
        Utils.addBannerToLayout(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder), actionID);
	}


	@Override
    public void bannerUnavaibleForActionID(String actionID) {
	   super.bannerUnavaibleForActionID( actionID);

        // Only the banner action hides the ad holder; other action ids leave it as it is.
        if(actionID.equalsIgnoreCase(getString(R.string.cms_banner))) {
            RelativeLayout rlAdViewHolder = (RelativeLayout) findViewById(R.id.rlAdViewHolder);
            rlAdViewHolder.setVisibility(View.GONE);
        }
	}

    @Override
    public void onRewardForVideo(){
        // Grants the video reward hints through Utils, then refreshes the label with the same 999
        // cap.
        Utils.addRewardHints(PlaySlideActivity.this, true, Constants.WATCH_VIDEO_REWARD_HINTS);
        if (txtNumOfHints != null) {
            txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints<999?UIApplication.numOfHints:999));
        }
    }


	@Override
	public void onResume() {
		super.onResume();
		// Clears the locks left by a solved animation or a hint so input works again after
		// returning, and re-registers for puzzle callbacks.
		UIApplication.lockForPuzzleSolvedAnimation = false;
		slidePuzzle.lockedForHintAnimation = false;

		slidePuzzle.puzzleStateChangedListener = this;

       TelvoZa.getInstance().onResume(this);
	}
	
 	/**
 	 * Ends a drag, saves the board and stops the clock, then opens the pause dialog unless the
 	 * activity is finishing, an interstitial is up, or the 300 ms lock is held. It returns at once
 	 * when the puzzle is solved, not built, or already paused.
 	 */
 	void handlePauseState() {
		if (puzzleIsSolved) {
			return;
		}
		
		 
		if (slidePuzzle == null) {
			return;
		}
		
		if (pausedGameDialog != null && pausedGameDialog.isShowing()) {
			return;
		}
		
		// let go of a dragged piece before its cells are saved
		if (slidePuzzle.isMoving && iForceSlideMoveListener!= null) {
			iForceSlideMoveListener.onForceUpEvent();
		}
		if (!puzzleIsSolved) {
			slidePuzzle.savePuzzle();
		}	
		
		chronometer.stop();
		isChronometerRunning = false;
		
		if(isFinishing()  || isInterstitialShowed){
		}else{
			

			UIApplication.bluredBgdImage = Utils.loadBitmapFromView(rlRoot);
			UIApplication.bluredBgdImage = Utils.blurImage(this, UIApplication.bluredBgdImage, 25);
			
			
		    // A new dialog is created on each call; the lock below decides whether it is shown,
		    // and its timer also releases the hint lock.
		    pausedGameDialog = new PausedGameDialog(PlaySlideActivity.this);
			
			if(!pausePressedLock){
				
				pausePressedLock = true;
				
				new CountDownTimer(300, 100) {
				
					@Override
					public void onTick(long millisUntilFinished) {
						
					}
					
					@Override
					public void onFinish() {
						pausePressedLock =  false;
						slidePuzzle.lockedForHintAnimation = false;
					}
				}.start();
				
				
				if(pausedGameDialog != null && !pausedGameDialog.isShowing()){
					pausedGameDialog.show();
				}
			}
		}
	}


 
	@Override
	public void onPause() {
		super.onPause();
        // Leaving the screen pauses the game, except while a rewarded video plays, so returning
        // from the video does not land on the pause dialog.
        if(!UIApplication.isRewardVideoStarted){
            handlePauseState();
        }
        }
	

	@Override
	public void onStop() {
		super.onStop();
        TelvoZa.getInstance().onStop(this);
        // Cleanup runs only when the activity is finishing; a plain stop keeps the puzzle and
        // bitmaps for the user's return.
        if (isFinishing()) {
			if (puzzleStateChangedListener != null) {
				puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension+3);
			}
			
			if (UIApplication.bluredBgdImage != null) {
				if (!UIApplication.bluredBgdImage.isRecycled()) {
					UIApplication.bluredBgdImage.recycle();
				}
				UIApplication.bluredBgdImage = null;
			}
			if (slidePuzzle != null ) {
				slidePuzzle.freePuzzleResources();
				slidePuzzle = null;
			}
 
		}


	}
	

	


	@Override
	public void onPausedDialogDismiss() {
		PlaySlideActivity.pausePressedLock =  false;
		
		// Rebases the clock so it reads gameElispedTime. The checks skip this before loading ends
		// and while the clock already runs, so it is never rebased twice.
		if (chronometer != null && puzzleIsLoaded && !isChronometerRunning) {
			chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElispedTime);
			chronometer.start();
			isChronometerRunning = true;
		}

	}

	@Override
	public void onShopDialogDismiss() {
		// Releases both locks taken on the way into the shop and redraws the hint count, which
		// purchases may have changed.
		slidePuzzle.lockedForHintAnimation = false;
		PlaySlideActivity.pausePressedLock =  false;
		
		if (chronometer != null && puzzleIsLoaded && !isChronometerRunning) {
			chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElispedTime);
			chronometer.start();
			isChronometerRunning = true;
		}

		if (txtNumOfHints != null ) {
			txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints<999?UIApplication.numOfHints:999));
		}
	}


	@Override
	public void onTimeTick(long millisUntilFinished) {
		
	}

	@Override
	public void onTimeFinish() {
		// Cancels the current notification when the timer ends; onTimeTick does nothing.
		TelvoZa.getInstance().cancelCurrentNotification(getApplicationContext());
	}


	
	/**
	 * Required by IPuzzleStateChanged; this activity sends new states rather than reacting to
	 * them.
	 */
	@Override
	public void onResolveNewState(int lastPlayedDimension) {
		
	}

	@Override
	public void onPuzzleLoaded() {
		
		// Waits 100 ms on a java.util.Timer thread before fading out the overlay.
		if(rlLoading!=null){
			HideLoadingTask task = new HideLoadingTask();
			Timer timer = new Timer();
			task.timer = timer;
			timer.schedule(task, 100);
		}
	 
	}
	
	/**
	 * Example: a stored gameElispedTime of 95000 ms makes the clock show 01:35 at once.
	 * puzzleIsLoaded is set even without a chronometer, which enables back handling and the dialog
	 * resume logic.
	 */
	void startCountingTimeAfterPuzzleLoad(){
		if (chronometer != null) {
 
			chronometer.setBase(SystemClock.elapsedRealtime() - UIApplication.gameElispedTime);
			chronometer.start();
			isChronometerRunning = true;
 
		}
		puzzleIsLoaded = true;
 
	}
	
	
	
	/**
	 * One-shot task that cancels its own Timer, fades the overlay on the UI thread, and listens to
	 * that fade.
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
					// Fades the overlay's alpha to 0 over 500 ms and routes the animation
					// callbacks to this task.
					rlLoading.animate().setInterpolator(new AccelerateInterpolator()).setDuration(500).alpha(0f).setListener(HideLoadingTask.this);
				}
			});
		}

		@Override
		public void onAnimationStart(Animator animation) {}

		@Override
		public void onAnimationEnd(Animator animation) {
			
			// The clock starts only after the fade ends, so time spent loading is not counted.
			startCountingTimeAfterPuzzleLoad();
			
			// The transparent overlay is removed from layout 500 ms after the fade ends.
			new CountDownTimer(500, 100) {
				
				@Override
				public void onTick(long millisUntilFinished) {
					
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
		public void onAnimationCancel(Animator animation) {}

		@Override
		public void onAnimationRepeat(Animator animation) {}
	}
	
	@Override
	public void onPuzzleSolved() {
		puzzleSolved();
	}
	
	 



	/**
	 * Saves the solved state with its time, notifies the listener, and then animates into
	 * PuzzleSolvedActivity.
	 */
	void puzzleSolved() {
		puzzleIsSolved = true;
		SoundManager.getInstance(PlaySlideActivity.this).playSounds(R.raw.puzzle_solved);
		// The text is read before the clock stops, so the saved time and the one passed to the
		// next screen match what the player saw.
		final String  elipsedTime = chronometer.getText().toString();
		chronometer.stop();
		isChronometerRunning = false;
		UIApplication.currentSelectedPuzzle.savePuzzleState(UIApplication.currentSelectedPuzzle.lastPlayedDimension, Constants.PUZZLE_STATE_SOLVED,Utils.getElipsedTimeInMilliSec(elipsedTime));
		if (puzzleStateChangedListener != null) {
			puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension+3);
		}
		
		// While this is set, back presses and shop opening are ignored; the animation end and
		// onResume clear it.
		UIApplication.lockForPuzzleSolvedAnimation = true;
		 
		// The puzzle fades out after a 1 s delay over 500 ms. PuzzleSolvedActivity then opens with
		// the elapsed text, and this screen finishes using the start animation.
		slidePuzzle.animate().
		setInterpolator(new DecelerateInterpolator()).setStartDelay(1000).setDuration(500).alpha(0f).setListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {

					Intent intent = new Intent(PlaySlideActivity.this, PuzzleSolvedActivity.class);
					intent.putExtra("elapsedChrono", elipsedTime);
					startActivity(intent);
					Utils.startActivityAnimation(PlaySlideActivity.this);
					PlaySlideActivity.this.finish();
				
				UIApplication.lockForPuzzleSolvedAnimation = false;
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		
		 
	} 
	
	 
	 
	@Override
	public void onBackPressed() {
		// Back first closes the pause dialog, and it is ignored before loading ends and during the
		// solved animation.
		if (pausedGameDialog != null && pausedGameDialog.isShowing()) {
			pausedGameDialog.dismiss();
			return;
		}
		
		if (!puzzleIsLoaded || UIApplication.lockForPuzzleSolvedAnimation ) {
			return;
		} 	 
	 
		// When no interstitial is shown, the screen closes normally. When one is shown, closing
		// waits for fullScreenADclosedForActionID with the back action.
		if (!CMSMain.showInterstitialForActionID(PlaySlideActivity.this, getString(R.string.cms_back))) {
			if (puzzleStateChangedListener != null) {
				puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension+3);
			}
			super.onBackPressed();
		}else{
			isInterstitialShowed = true;
			if (puzzleStateChangedListener != null) {
				puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension+3);
			}
		}
		
		
		
	}
	
	 
	@Override
	public void fullScreenADdisplayedForActionID(String actionID) {
		// Both back and move interstitials stop the pause dialog from opening while they are
		// visible.
		if(actionID.equalsIgnoreCase(getString(R.string.cms_back))  ||  actionID.equalsIgnoreCase(getString(R.string.cms_move))  ){
			isInterstitialShowed = true;
		}
	}


	@Override
	public void fullScreenADclosedForActionID(String actionID) {
        if(actionID.equalsIgnoreCase(getString(R.string.cms_back))  ){
			if (pausedGameDialog != null && pausedGameDialog.isShowing()) {
				pausedGameDialog.dismiss();
			}							
			
			if (puzzleStateChangedListener != null) {
				puzzleStateChangedListener.onResolveNewState(UIApplication.currentSelectedPuzzle.lastPlayedDimension+3);
			}
			Utils.exitActivityAnimation(PlaySlideActivity.this);
			
            PlaySlideActivity.this.finish();
			
            isInterstitialShowed = false;
		}else if(actionID.equalsIgnoreCase(getString(R.string.cms_move))  ){

			// After a move interstitial, the clock resumes from gameElispedTime.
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
		// A solved puzzle has already played the start animation toward the next screen, so the
		// exit animation is skipped.
		if(!puzzleIsSolved){
			Utils.exitActivityAnimation(PlaySlideActivity.this);
		}
	}

}
