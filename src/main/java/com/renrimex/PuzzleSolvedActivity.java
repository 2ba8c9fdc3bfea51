/*
 * Shows the result screen after a puzzle is solved: the elapsed time from the "elapsedChrono"
 * extra, the solved puzzle image, and buttons to share, save, open the leaderboard or continue.
 * onCreate also decodes a larger copy of the puzzle image into sharableImage, which the share and
 * save buttons hand to a ShareHelper.ShareImageTask. Ad callbacks from the CMS base class drive
 * the rest of the screen. A "finish" interstitial, the rate dialog and a native-ad carousel are
 * coordinated through waitForInterstitial, nativeAdsAvailable and nativeAdsAlreadyShown, so the
 * carousel enters once, either right away or after the interstitial closes. A Handler loop
 * auto-scrolls the carousel until it is touched or the activity finishes.
 */
package com.renrimex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrimex.adapters.NativeAdsAdapter;
import com.renrimex.customComponents.ChangeNameDialog;
import com.renrimex.customComponents.CountDownTimer;
import com.renrimex.customComponents.RaterDialog;
import com.renrimex.helpers.InternetHelper;
import com.renrimex.helpers.ShareHelper;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.parsers.SettingsParser;
import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity which shows time elapsed when puzzle is solved <br>
 * Gives an option to share snapshot of final solved puzzle on social networks
 */
public class PuzzleSolvedActivity extends CMSActivity implements View.OnClickListener
{

	ImageView btnFbShare, btnTwitterShare, btnInstagramShare, btnGooglePlusShare, btnSaveToGallery, btnNativeShare, btnContinue, btnLeaderBoard,
			imgSolvedPuzzle;
	LinearLayout llTimerLeaderboardHolder;
	TextView txtPuzzleSolvedTime;
	/**
	 * Holds the most recent share or save task; each manageImage call replaces it with a new one.
	 */
	ShareHelper.ShareImageTask mShareImageTask;
	/**
	 * Decode size for the sharable copy: 800x800 on narrow screens, otherwise a square of
	 * Constants.ORIGINAL_SHARABLE_IMAGE_DIM.
	 */
	ImageSize targetSize;
	/**
	 * Set when a back press has started the back interstitial, so that closing that ad, or a later
	 * back press the CMS consumes, finishes the activity.
	 */
	boolean cmsShouldExit = false;
	/**
	 * Stays null until the image loader completes; share buttons pass whatever is here at tap
	 * time, including null.
	 */
	Bitmap sharableImage;

	RecyclerViewPager mRecyclerView;
	ArrayList<CMSAd> nativeAds;
	boolean nativeAdsAvailable;
	/**
	 * Copy of nativeAds given to the adapter; ArrayList.clone is shallow, so the CMSAd objects
	 * themselves are shared.
	 */
	ArrayList<CMSAd> localNativeAdsList;
	/**
	 * True only when the finish interstitial was shown; it defers the carousel entry until that ad
	 * closes.
	 */
	boolean waitForInterstitial = false;
	DisplayImageOptions nativeAdImageOptions;
	/**
	 * A null handler means no auto-scroll loop is scheduled; the touch listener and onStop both
	 * reset it to null.
	 */
	Handler animateLoopHandler;
	Runnable animateCallback;
	/**
	 * Read only in onActivityResult after a crop returns; this class never assigns it.
	 */
	public static File file;
	/**
	 * Guards animateNativeEnter so the layout change and scroll loop happen at most once.
	 */
	boolean nativeAdsAlreadyShown = false;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_puzzle_solved);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// When the interstitial is shown, the rate dialog is postponed to
		// fullScreenADclosedForActionID. In the rate-dialog branch the content keeps its normal
		// alpha and waitForInterstitial stays false.
		boolean interstitialShown = CMSMain.showInterstitialForActionID(this, getString(R.string.cms_finish));
		if (!interstitialShown && getString(R.string.enableRateDialog).equalsIgnoreCase("YES"))
		{
			showRateDialog();
		}
		else
		{
			// only a shown interstitial brings the native ads in when it closes
			waitForInterstitial = interstitialShown;
			findViewById(R.id.rlContent).setAlpha(0);
			// Only onFinish matters: after 2 s the hidden content fades in, unless native ads have
			// arrived, in which case animateNativeEnter does the fade instead.
			new CountDownTimer(2000, 1000)
			{

				@Override
				public void onTick(long millisUntilFinished)
				{

				}

				@Override
				public void onFinish()
				{
					if (!nativeAdsAvailable)
					{
						findViewById(R.id.rlContent).animate().alpha(1).setDuration(500);
					}

				}
			}.start();
		}

		txtPuzzleSolvedTime = (TextView) findViewById(R.id.txtPuzzleSolvedTime);
		// The setting is stored without the leading '#'; Color.parseColor throws
		// IllegalArgumentException if the result is not a valid color string.
		txtPuzzleSolvedTime.setTextColor(Color.parseColor("#" + SettingsParser.timeTextColor));
		// Requires the launching intent to carry extras; without them getExtras() returns null and
		// this line throws.
		txtPuzzleSolvedTime.setText(getIntent().getExtras().getString("elapsedChrono"));

		btnFbShare = (ImageView) findViewById(R.id.btnFbShare);
		btnFbShare.setOnClickListener(this);
		btnTwitterShare = (ImageView) findViewById(R.id.btnTwitterShare);
		btnTwitterShare.setOnClickListener(this);
		btnInstagramShare = (ImageView) findViewById(R.id.btnInstagramShare);
		btnInstagramShare.setOnClickListener(this);
		btnGooglePlusShare = (ImageView) findViewById(R.id.btnGooglePlusShare);
		btnGooglePlusShare.setOnClickListener(this);
		btnSaveToGallery = (ImageView) findViewById(R.id.btnSaveToGallery);
		btnSaveToGallery.setOnClickListener(this);
		btnNativeShare = (ImageView) findViewById(R.id.btnNativeShare);
		btnNativeShare.setOnClickListener(this);
		btnContinue = (ImageView) findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(this);
		btnLeaderBoard = (ImageView) findViewById(R.id.btnLeaderBoard);
		btnLeaderBoard.setOnClickListener(this);
		llTimerLeaderboardHolder = (LinearLayout) findViewById(R.id.llTimerLeaderboardHolder);

		mRecyclerView = (RecyclerViewPager) findViewById(R.id.viewpager);
		mRecyclerView.setVisibility(View.INVISIBLE);
		mRecyclerView.setAlpha(0);

		imgSolvedPuzzle = (ImageView) findViewById(R.id.imgSolvedPuzzle);
		// Full-size placement of the puzzle image; animateNativeEnter later replaces these params
		// with a 60% size when the carousel appears.
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(UIApplication.targetSize.getWidth(), UIApplication.targetSize.getHeight());
		rllp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		rllp.topMargin = Utils.convertDipToPixels(20, getApplicationContext());
		imgSolvedPuzzle.setLayoutParams(rllp);

		if (UIApplication.currentPuzzleImage != null)
		{
			// A recycled bitmap can no longer be drawn, so the image is reloaded from its URI at
			// the same target size. When currentPuzzleImage is null the view is left empty.
			if (UIApplication.currentPuzzleImage.isRecycled())
			{
				ImageLoader.getInstance().displayImage(UIApplication.currentSelectedPuzzle.image, imgSolvedPuzzle, UIApplication.targetSize);
			}
			else
			{
				imgSolvedPuzzle.setImageBitmap(UIApplication.currentPuzzleImage);
			}
		}

		// For example, a 720 px wide screen falls through to the original sharable dimension,
		// while a 480 px screen with a valid current image gets 800x800.
		if (UIApplication.screenWidth <= 700 && (UIApplication.currentPuzzleImage != null && UIApplication.currentPuzzleImage.getWidth() != 0))
		{
			targetSize = new ImageSize(800, 800);
		}
		else
		{
			targetSize = new ImageSize(Constants.ORIGINAL_SHARABLE_IMAGE_DIM, Constants.ORIGINAL_SHARABLE_IMAGE_DIM);
		}

		// ARGB_8888 with EXACTLY scaling keeps full colour and decodes to the target size for the
		// shared file.
		DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.EXACTLY)
				.build();

		ImageLoader.getInstance().loadImage(UIApplication.currentSelectedPuzzle.image, targetSize, options, new ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{

				List<String> memoryCacheKeys = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
				boolean isImageInMemoryCache = !memoryCacheKeys.isEmpty();
				if (!isImageInMemoryCache)
				{
					File discCachedFile = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiscCache());
					if (discCachedFile != null)
					{
						boolean isImageInDiscCache = discCachedFile.exists();

					}
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				// This is the only place sharableImage is set; a failed or cancelled load leaves
				// it null.
				sharableImage = loadedImage;
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{

			}
		});

		ShareHelper.resetShareableImageUri();
	}

	@SuppressWarnings("unchecked")
	private void nativeAdsSetup()
	{
		// Re-cloned on every call so a fresh CMS list reaches a new adapter.
		localNativeAdsList = (ArrayList<CMSAd>) nativeAds.clone();
		// The first call builds the layout manager, sizing and preloading. Later calls only swap
		// in a new adapter and reuse nativeAdImageOptions from the first call.
		if (mRecyclerView != null && mRecyclerView.getAdapter() == null)
		{
			LinearLayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

			mRecyclerView.setTriggerOffset(0.1f);
			mRecyclerView.setFlingFactor(0.1f);
			mRecyclerView.setLayoutManager(layout);
			nativeAdImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY).build();
			mRecyclerView.setAdapter(new NativeAdsAdapter(this, localNativeAdsList, nativeAdImageOptions));

			mRecyclerView.setSinglePageFling(false);
			mRecyclerView.scrollToPosition(0);

			// Carousel is 70% of screen width with a 4:3 aspect; for example, 1080 px gives 756 x
			// 567.
			int width = Math.round(UIApplication.screenWidth * 7 / 10f);
			int height = Math.round(width * 3 / 4f);

			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(width, height);
			rllp.addRule(RelativeLayout.BELOW, R.id.imgSolvedPuzzle);
			rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);

			mRecyclerView.setLayoutParams(rllp);

			ImageSize targetSize = new ImageSize(width, height);

			// Preloads each ad's horizontal splash at carousel size into the memory cache
			// (cacheInMemory is on), with no listener, so pages can render from cache.
			for (int i = 0; i < localNativeAdsList.size(); i++)
			{
				ImageLoader.getInstance().loadImage(localNativeAdsList.get(i).splashHorizontalLink(), targetSize, nativeAdImageOptions, null);
			}

			// Any touch cancels the auto-scroll for good; returning false still lets the pager
			// handle the gesture.
			mRecyclerView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					if (animateLoopHandler != null)
					{
						animateLoopHandler.removeCallbacks(animateCallback);
					}
					animateLoopHandler = null;

					return false;
				}
			});
		}
		else
		{
			mRecyclerView.setAdapter(new NativeAdsAdapter(this, localNativeAdsList, nativeAdImageOptions));
		}

		// When an interstitial is pending, entry is triggered from fullScreenADclosedForActionID
		// instead.
		if (!waitForInterstitial)
		{
			animateNativeEnter(6000);
		}

	}

	/**
	 * Runs only once and only with ads available. It fades the content in, shrinks the puzzle
	 * image, places the pager below it, hides the timer and leaderboard row, moves the continue
	 * button's container below the pager and starts the auto-scroll loop, each page lasting
	 * scrollItemTimeInMillisec.
	 */
	public void animateNativeEnter(final long scrollItemTimeInMillisec)
	{
		if (!nativeAdsAlreadyShown && nativeAdsAvailable)
		{
			nativeAdsAlreadyShown = true;
			findViewById(R.id.rlContent).animate().alpha(1).setDuration(500);

			// 60% of the normal puzzle size; for example, 500x500 becomes 300x300.
			RelativeLayout.LayoutParams rllpimgSolvedPuzzle = new RelativeLayout.LayoutParams(Math.round(UIApplication.targetSize.getWidth() * 0.6f),
					Math.round(UIApplication.targetSize.getHeight() * 0.6f));
			rllpimgSolvedPuzzle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rllpimgSolvedPuzzle.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rllpimgSolvedPuzzle.topMargin = Utils.convertDipToPixels(10, getApplicationContext());

			imgSolvedPuzzle.setLayoutParams(rllpimgSolvedPuzzle);

			((RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.imgSolvedPuzzle);
			((RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams()).topMargin = Utils.convertDipToPixels(20, getApplicationContext());

			mRecyclerView.setVisibility(View.VISIBLE);
			imgSolvedPuzzle.setVisibility(View.VISIBLE);

			mRecyclerView.animate().alpha(1).setDuration(500);
			imgSolvedPuzzle.animate().alpha(1).setDuration(500);

			llTimerLeaderboardHolder.setVisibility(View.GONE);

			imgSolvedPuzzle.animate().setListener(null);

			((RelativeLayout.LayoutParams) ((RelativeLayout) btnContinue.getParent()).getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.viewpager);
			((RelativeLayout.LayoutParams) ((RelativeLayout) btnContinue.getParent()).getLayoutParams()).topMargin = Utils.convertDipToPixels(10,
					getApplicationContext());

			((RelativeLayout.LayoutParams) btnContinue.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

			if (animateLoopHandler == null)
			{
				animateCallback = new Runnable()
				{
					@Override
					public void run()
					{
						// On the last page it jumps back to 0 without animation; otherwise it
						// smooth-scrolls one page on. With 3 ads the order is 0, 1, 2, 0, and the
						// modulo keeps the index in range.
						if (mRecyclerView.getCurrentPosition() == mRecyclerView.getAdapter().getItemCount() - 1)
						{
							mRecyclerView.scrollToPosition(0);
						}
						else
						{
							mRecyclerView.smoothScrollToPosition((mRecyclerView.getCurrentPosition() + 1) % mRecyclerView.getAdapter().getItemCount());
						}

						// Reschedules itself; the loop stops only when the touch listener or
						// onStop removes the callback.
						animateLoopHandler.postDelayed(this, scrollItemTimeInMillisec);
					}
				};

				animateLoopHandler = new Handler();
				animateLoopHandler.postDelayed(animateCallback, scrollItemTimeInMillisec);
			}

		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private void showRateDialog()
	{
		RaterDialog rateDialog = new RaterDialog(PuzzleSolvedActivity.this, UIApplication.prefs, 24f, 2, 4, getString(R.string.ratePopupMessage),
				getString(R.string.ratingError), getString(R.string.feedbackSubject), getString(R.string.feedbackMail),
				getString(R.string.feedbackPopupMessage), getString(R.string.feedbackDialogSubject), getString(R.string.feedbackPopupYesButton),
				getString(R.string.feedbackPopupNoButton), getString(R.string.writeFeedbackText), getString(R.string.feedbackError));
		rateDialog.show();
	}

	@Override
	public void onClick(View v)
	{
		// Only the offline leaderboard case sets these; other buttons never toast here.
		boolean showToast = false;
		String message = "";

		switch (v.getId())
		{

		case R.id.btnFbShare:
		case R.id.btnTwitterShare:
		case R.id.btnInstagramShare:
		case R.id.btnGooglePlusShare:
		case R.id.btnNativeShare:
			// The pressed button id tells ShareHelper which target to use; shares are written
			// under the fixed Constants.SHARED_IMAGE_NAME.
			manageImage(PuzzleSolvedActivity.this, v.getId(), sharableImage, Constants.SHARED_IMAGE_NAME, false);
			break;
		case R.id.btnSaveToGallery:
			// Gallery saves are named after the current puzzle and pass saveToGallery as true.
			manageImage(PuzzleSolvedActivity.this, v.getId(), sharableImage, UIApplication.currentSelectedPuzzle.name, true);
			break;

		case R.id.btnLeaderBoard:

			SoundManager.getInstance(this).playSounds(R.raw.click);

			if (InternetHelper.isNetworkAvailableSimple(getApplicationContext()))
			{
				View view = Utils.getRootViewForActivity(this);

				if (view != null)
				{
					// Captures the current screen into ChangeNameDialog's static bitmap and blurs
					// it with radius 20. If the root view is null, the previous static value is
					// left as it is.
					ChangeNameDialog.bmpBlurredBgdImage = Utils.loadBitmapFromView(view);
					if (ChangeNameDialog.bmpBlurredBgdImage != null)
					{
						ChangeNameDialog.bmpBlurredBgdImage = Utils.blurImage(getApplicationContext(), ChangeNameDialog.bmpBlurredBgdImage, 20);
					}
				}

				// Starts the leaderboard after a 150 ms delay; the 10 ms ticks do nothing.
				new CountDownTimer(150, 10)
				{

					@Override
					public void onTick(long millisUntilFinished)
					{

					}

					@Override
					public void onFinish()
					{
						startActivity(new Intent(PuzzleSolvedActivity.this, LeaderboardActivity.class));
					}
				}.start();

			}
			else
			{
				showToast = true;
				message = getString(R.string.noInternetError);
			}

			break;
		case R.id.btnContinue:

			SoundManager.getInstance(this).playSounds(R.raw.click);

			finish();
			Utils.exitActivityAnimation(PuzzleSolvedActivity.this);
			break;
		}

		// A toast needs both the flag and a non-empty message.
		if (showToast && !message.equalsIgnoreCase(""))
		{
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Method whitch handles image sharing/saving
	 * 
	 * @param activity
	 *            caller activity
	 * @param pressedButtonID
	 *            ID of pressed button
	 * @param shareableImage
	 *            image to share or save
	 * @param saveToGallery
	 *            determines if file should be saved to gallery
	 */
	public void manageImage(Activity activity, int pressedButtonID, Bitmap shareableImage, String savedImageName, boolean saveToGallery)
	{

		mShareImageTask = new ShareHelper.ShareImageTask(activity, pressedButtonID, shareableImage, savedImageName, saveToGallery);

		// From Honeycomb on, the thread pool executor lets the task run alongside other AsyncTasks
		// instead of on the default serial executor; older versions use execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mShareImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			mShareImageTask.execute();
		}

	}

	@Override
	public void bannerAvaiableForActionID(String actionID)
	{
		// Banners are added only when the screen is taller than 480 px.
		if (UIApplication.screenHeight > 480)
		{
			Utils.addBannerToLayout(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder), actionID);
		}
	}

	@Override
	public void bannerUnavaibleForActionID(String actionID)
	{
		super.bannerUnavaibleForActionID(actionID);
		/* hide banner holder only if it is for the banner action */
		if (actionID.equalsIgnoreCase(getString(R.string.cms_banner)))
		{
			findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
		}
	}

	@Override
	public void nativeAvaiableForActionID(String actionID)
	{
		// Only the native action id is handled. Ads count as available only for a non-null,
		// non-empty list, and only then is the carousel set up.
		if (actionID.equalsIgnoreCase(getString(R.string.cms_native)))
		{
			nativeAds = CMSMain.getNativeAdsForActionID(this, actionID);
			this.nativeAdsAvailable = nativeAds != null && nativeAds.size() > 0;
			if (nativeAdsAvailable)
			{
				nativeAdsSetup();
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Resources are released only when the activity is going away, not when it is merely
		// covered. The sharable bitmap is recycled and the auto-scroll callback removed.
		if (isFinishing())
		{
			/* explicitly recycle bitmap memory */
			if (sharableImage != null && !sharableImage.isRecycled())
			{
				sharableImage.recycle();
			}
			sharableImage = null;

			if (animateLoopHandler != null)
			{
				animateLoopHandler.removeCallbacks(animateCallback);
			}

			animateLoopHandler = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After a successful crop, the saved file is scanned into the media store so galleries can
		// list it, and its path is toasted. A cancel gets its own toast; other result codes do
		// nothing.
		if (requestCode == Constants.START_CROP_INTENT)
		{
			// the file is unknown when the app was restarted while the cropper was open
			if (resultCode == Activity.RESULT_OK && file != null)
			{
				MediaScannerConnection.scanFile(this, new String[]
				{ file.toString() }, null, new MediaScannerConnection.OnScanCompletedListener()
				{
					@Override
					public void onScanCompleted(String scanpath, Uri uri)
					{
						Log.i("ExternalStorage", "Scanned " + scanpath + ":");
						Log.i("ExternalStorage", "-> uri=" + uri);
					}
				});

				if (file != null && file.getPath() != null)
				{
					Toast.makeText(this, file.getPath() + "\n" + getString(R.string.successfullySavedImage), Toast.LENGTH_SHORT).show();
				}
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				Toast.makeText(this, getString(R.string.savingImageCancelled), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// If the CMS consumes the back press, the activity finishes only when an earlier press
		// already started the exit. Otherwise the exit flag is set and the back interstitial is
		// tried: with no ad shown it finishes at once, otherwise closing the ad finishes it.
		if (CMSMain.onBackPressed())
		{
			if (cmsShouldExit)
			{
				finish();
			}
		}
		else
		{
			cmsShouldExit = true;
			boolean shouldShow = CMSMain.showInterstitialForActionID(this, getString(R.string.cms_back));
			if (!shouldShow)
			{
				finish();
			}
		}
	}

	@Override
	public void fullScreenADclosedForActionID(String actionID)
	{
		// Closing the finish interstitial shows the deferred rate dialog when it is enabled, and
		// brings in the carousel if its entry was waiting on this ad.
		if (actionID.equalsIgnoreCase(getString(R.string.cms_back)) && cmsShouldExit)
		{
			finish();
		}
		else if (actionID.equalsIgnoreCase(getString(R.string.cms_finish)))
		{
			if (getString(R.string.enableRateDialog).equalsIgnoreCase("YES"))
			{
				showRateDialog();
			}

			if (waitForInterstitial)
			{
				animateNativeEnter(6000);
			}
		}
	}

	@Override
	public void finish()
	{
		// Every finish path, including back and continue, ends with the exit animation.
		super.finish();
		Utils.exitActivityAnimation(this);
	}
}
