/*
 * Shows the setup screen for the selected puzzle: the player picks a grid size from 3 up to
 * Constants.MAX_DIMENSION, sees a blurred preview with a grid schema on top, and then starts,
 * resumes or restarts a game. onCreate sizes the preview. In slide mode it first builds the schema
 * images in the background; otherwise it goes straight to tryToLoadPuzzlePicture. That method
 * loads the full image into UIApplication.currentPuzzleImage, then the blurred icon, and finally
 * resolveCurrentPuzzleState paints the size, time, schema and buttons. Per-size data in
 * UIApplication.currentSelectedPuzzle is indexed by the dimension minus 3, while
 * lastPuzzleDimensionPlayed holds the dimension itself. The play activities report back through
 * onResolveNewState, which refreshes the screen and forwards the change to the static
 * puzzleStateChanged listener.
 */
package com.renrimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrimex.customComponents.ChangeNameDialog;
import com.renrimex.helpers.InternetHelper;
import com.renrimex.helpers.ScalingPhotos;
import com.renrimex.helpers.ScalingUtilities;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.parsers.SettingsParser;
import com.kovacnicaCmsLibrary.CMSFragmentActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class LevelSetupActivity extends CMSFragmentActivity implements View.OnClickListener,
		com.renrimex.customComponents.IPuzzleStateChanged {
	/**
	 * Callback for code that wants to know a puzzle's saved state changed; it receives the
	 * puzzleID of UIApplication.currentSelectedPuzzle.
	 */
	public interface IPuzzleStateChanged {
		void onPuzzleStateChanged(int puzzleID);
	}

	/**
	 * Static listener notified from startPuzzleGame and onResolveNewState; while it is null no
	 * notification is sent.
	 */
	public static IPuzzleStateChanged puzzleStateChanged;
	ImageView btnPlay, btnRestart, btnResume, btnLeaderboard,
			imgPuzzlePreview, imgPuzzleSchema, imgPuzzleStatus, imgLoading;
	RelativeLayout rlPlay, rlPuzzlePreview;
	LinearLayout llResumeRestart;
	TextView txtLastPlayedDimension;
	TextView txtBestTime;
	SeekBar seekBar;
	/**
	 * Holds the chosen grid size itself (3 means 3 x 3), not the zero-based index; subtract 3 to
	 * index the puzzle's per-size arrays.
	 */
	int lastPuzzleDimensionPlayed;
	/**
	 * Side length in pixels of the square preview and schema views, set in onCreate and also used
	 * as the target width of generated slide schemas.
	 */
	int previewImageDim;
	String puzzleImageURI, puzzleThumbNailURI;
	AlertDialog dialog;
	List<Bitmap> tempBitmapList;
	/**
	 * Set while a leaderboard tap is handled and cleared by a 500 ms timer, so further taps inside
	 * that window are ignored.
	 */
	boolean leaderboardPressedLock = false;
	/**
	 * Shared by Play, Restart and Resume and cleared 1000 ms after a game start, so a double tap
	 * launches only one game activity.
	 */
	boolean startPuzzlePressedLock = false;
	/**
	 * Slide-mode schema bitmap currently shown; this activity recycles it before assigning a
	 * replacement.
	 */
	Bitmap curentSlideSchema;
	/**
	 * Set once a back press has been handed to the interstitial logic, so that a later back press
	 * consumed by CMSMain finishes the activity.
	 */
	boolean cmsShouldExit = false;
	/**
	 * Makes the loading overlay fade out only on the first call of resolveCurrentPuzzleState.
	 */
	boolean puzzleAlreadyLoaded = false;
	String puzzleID = "";
	/**
	 * previewOptions caches the small icon in memory and on disk; originalOptions caches the full
	 * image only on disk and decodes it exactly to the requested size. Both use RGB_565, which
	 * takes two bytes per pixel.
	 */
	DisplayImageOptions previewOptions, originalOptions;


	/**
	 * Wires views and listeners, restores the last chosen size, sizes the preview and starts image
	 * loading. The retry dialog is built before loading starts because a failed load shows it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level_setup);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);


			puzzleAlreadyLoaded = false;

			previewOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
			originalOptions = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.build();
			// Registers the hint, connect, drop, pickup and solved sounds with the shared
			// SoundManager before any game is started.
			SoundManager.getInstance(LevelSetupActivity.this)
					.loadSounds(R.raw.use_hint, R.raw.no_hints,
							R.raw.puzzle_connect, R.raw.puzzle_drop,
							R.raw.puzzle_pickup, R.raw.puzzle_solved);

			// The extra is read under the key puzzleName, kept as puzzleID and passed on to the
			// game activity under the key puzzleID.
			puzzleID = getIntent().getStringExtra("puzzleName");
			imgLoading = (ImageView) findViewById(R.id.imgLoading);
			imgPuzzlePreview = (ImageView) findViewById(R.id.imgPuzzlePreview);
			imgPuzzleSchema = (ImageView) findViewById(R.id.imgPuzzleSchema);
			imgPuzzleStatus = (ImageView) findViewById(R.id.imgPuzzleStatus);
			seekBar = (SeekBar) findViewById(R.id.seekBar);
			btnPlay = (ImageView) findViewById(R.id.btnPlay);
			btnPlay.setOnClickListener(this);
			btnRestart = (ImageView) findViewById(R.id.btnRestart);
			btnRestart.setOnClickListener(this);
			btnResume = (ImageView) findViewById(R.id.btnResume);
			btnResume.setOnClickListener(this);
			btnLeaderboard = (ImageView) findViewById(R.id.btnLeaderboard);
			btnLeaderboard.setOnClickListener(this);
			txtLastPlayedDimension = (TextView) findViewById(R.id.txtLastPlayedDimension);
			// The settings colors are hex strings without the leading #; Color.parseColor throws
			// if the joined string is not a valid color.
			txtLastPlayedDimension.setTextColor(Color
					.parseColor("#" + SettingsParser.puzzleSizeTextColor));
			txtBestTime = (TextView) findViewById(R.id.txtBestTime);
			txtBestTime.setTextColor(Color.parseColor("#"
					+ SettingsParser.timeTextColor));
			rlPlay = (RelativeLayout) findViewById(R.id.rlPlay);
			rlPuzzlePreview = (RelativeLayout) findViewById(R.id.rlPuzzlePreview);
			llResumeRestart = (LinearLayout) findViewById(R.id.llResumeRestart);
			// Registers this screen as the static listener of both play activities, so their state
			// changes come back through onResolveNewState.
			PlayPuzzleActivity.puzzleStateChangedListener = this;
			PlaySlideActivity.puzzleStateChangedListener = this;
			// Falls back to the globally stored size unless the puzzle remembers its own. The
			// puzzle stores an index, so index 2 becomes a 5 x 5 grid; index 0 fails the > 0 test
			// and also falls back.
			lastPuzzleDimensionPlayed = UIApplication.prefs.getInt(
					"lastPuzzleDimensionPlayed", Constants.LAST_DIMENSION_PLAYED_DEFAULT);

			if (UIApplication.currentSelectedPuzzle.lastPlayedDimension > 0) {
				lastPuzzleDimensionPlayed = UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3;
			}
			// The chosen size is published and saved at once, so it is kept even if no game is
			// started.
			UIApplication.currentChosenDimension = lastPuzzleDimensionPlayed;
			UIApplication.editor.putInt("lastPuzzleDimensionPlayed",
					lastPuzzleDimensionPlayed).apply();
			// The preview is 85% of the screen width, except on screens under 6 inches or 10
			// inches and up whose height is over 900 and at most 1280 pixels, which get 90%. For
			// example, a 5-inch 720 x 1280 screen gives 720 * 90 / 100 = 648.
			if (UIApplication.screenInches >= 6
					&& UIApplication.screenInches < 10.0f) {
				previewImageDim = (UIApplication.screenWidth * 85) / 100;
			} else if (UIApplication.screenInches < 6
					|| UIApplication.screenInches >= 10) {
				if (UIApplication.screenHeight <= 900) {
					previewImageDim = (UIApplication.screenWidth * 85) / 100;
				} else if (UIApplication.screenHeight > 900
						&& UIApplication.screenHeight <= 1280) {
					previewImageDim = (UIApplication.screenWidth * 90) / 100;
				} else {
					previewImageDim = (UIApplication.screenWidth * 85) / 100;
				}
			}
			// Shared target size, so the full image and the schema drawables are decoded at the
			// preview size.
			UIApplication.targetSize = new ImageSize(previewImageDim, previewImageDim);

			imgPuzzlePreview.setLayoutParams(new RelativeLayout.LayoutParams(previewImageDim,
					previewImageDim));
			imgPuzzlePreview.setScaleType(ImageView.ScaleType.FIT_XY);
			imgPuzzleSchema.setLayoutParams(new RelativeLayout.LayoutParams(previewImageDim,
					previewImageDim));
			// Retry reloads the full image; Cancel, and cancelling through the listener set below,
			// close the screen.
			dialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.noInternetError))
					.setPositiveButton(getString(R.string.dialogRetry),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									tryToLoadPuzzlePicture();
								}
							})
					.setNegativeButton(getString(R.string.dialogCancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									finish();
								}
							}).create();

			// In slide mode the schema PNGs must exist before the picture loads, so the task calls
			// tryToLoadPuzzlePicture from onPostExecute. From Honeycomb on it runs on the thread
			// pool executor instead of the serial default.
			if (SettingsParser.slideMode.equalsIgnoreCase("YES")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new LoadSlidePuzzleSchemas()
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new LoadSlidePuzzleSchemas().execute();
				}
			} else {
				tryToLoadPuzzlePicture();
			}
			// Progress counts from 0, so it is the size minus 3: progress 0 is 3 x 3 and the far
			// end is MAX_DIMENSION.
			seekBar.setMax(Constants.MAX_DIMENSION - 3);
			seekBar.setProgress(lastPuzzleDimensionPlayed - 3);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					// With a step of 1 the rounding keeps every position, so progress 4 becomes a
					// 7 x 7 grid. Each change is saved and redraws the size, time, schema and
					// buttons.
					int step = 1;
					progress = Math.round(progress / step) * step;
					seekBar.setProgress(progress);
					lastPuzzleDimensionPlayed = progress + 3;
					UIApplication.currentChosenDimension = lastPuzzleDimensionPlayed;
					UIApplication.editor.putInt(
							"lastPuzzleDimensionPlayed",
							lastPuzzleDimensionPlayed).apply();
					resolveCurrentPuzzleState(lastPuzzleDimensionPlayed);
				}
			});

			// Touching outside cannot dismiss the dialog; cancelling it with back finishes the
			// activity, just like the Cancel button.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					finish();
				}
			});
	}

	/**
	 * Shows the puzzle icon blurred and scaled to the preview size, then calls
	 * resolveCurrentPuzzleState. An icon already in the memory cache is used at once with blur
	 * radius 20; otherwise it is loaded and blurred with radius 10. Failure and cancel do nothing,
	 * so the preview stays hidden.
	 */
	private void loadPuzzlePreviewPicture() {
		tempBitmapList = MemoryCacheUtils.findCachedBitmapsForImageUri(
				UIApplication.currentSelectedPuzzle.icon,
				ImageLoader.getInstance().getMemoryCache());
		if (tempBitmapList != null && tempBitmapList.size() > 0) {
			if (tempBitmapList.size() > 0) {
				imgPuzzlePreview.setImageBitmap(ScalingPhotos
						.scaleBitmapToDimension(getApplicationContext(), Utils
										.fastblur(tempBitmapList.get(0), 20),
								previewImageDim, previewImageDim));
				rlPuzzlePreview.setVisibility(View.VISIBLE);
				resolveCurrentPuzzleState(lastPuzzleDimensionPlayed);
			}
		} else {

			ImageLoader.getInstance().loadImage(
					UIApplication.currentSelectedPuzzle.icon,
					previewOptions, new ImageLoadingListener() {
						View temp;
						boolean cacheFound;

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							temp = view;
							List<String> imgList = MemoryCacheUtils
									.findCacheKeysForImageUri(
											imageUri,
											ImageLoader.getInstance()
													.getMemoryCache());
							cacheFound = !imgList.isEmpty();
							if (!cacheFound) {

								File discCache = DiskCacheUtils
										.findInCache(
												imageUri,
												ImageLoader
														.getInstance()
														.getDiscCache());
								if (discCache != null) {
									cacheFound = discCache.exists();
								}
							}
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
													FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri,
													  View view, Bitmap loadedImage) {

							imgPuzzlePreview.setImageBitmap(ScalingPhotos
									.scaleBitmapToDimension(
											getApplicationContext(),
											Utils.fastblur(loadedImage, 10),
											previewImageDim, previewImageDim));
							rlPuzzlePreview.setVisibility(View.VISIBLE);
							resolveCurrentPuzzleState(lastPuzzleDimensionPlayed);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
													   View view) {

						}
					});
		}
	}

	/**
	 * Loads the full puzzle image at the preview size into UIApplication.currentPuzzleImage, which
	 * startPuzzleGame requires, and only then loads the preview. On failure it shows the retry
	 * dialog unless it is already visible, and Retry calls this method again.
	 */
	void tryToLoadPuzzlePicture() {

		ImageLoader.getInstance().loadImage(
				UIApplication.currentSelectedPuzzle.image, UIApplication.targetSize,
				originalOptions, new SimpleImageLoadingListener() {
					boolean cacheFound;

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
												FailReason failReason) {
						DiskCacheUtils.findInCache(imageUri,
								ImageLoader.getInstance().getDiskCache());

						if (dialog != null && !dialog.isShowing()) {
							dialog.show();
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
												  Bitmap loadedImage) {

						UIApplication.currentPuzzleImage = loadedImage;
						loadPuzzlePreviewPicture();
					}

				});
	}

	/**
	 * Re-registers on every return to the foreground, so the play activities report to this
	 * instance.
	 */
	@Override
	public void onResume() {
		super.onResume();
		PlayPuzzleActivity.puzzleStateChangedListener = this;
		PlaySlideActivity.puzzleStateChangedListener = this;
	}

	/**
	 * Slide-mode preparation: makes sure the schema PNGs exist under files/slide_schemas, then on
	 * the UI thread shows the one for the chosen size and starts the picture load.
	 */
	private class LoadSlidePuzzleSchemas extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			String folderLocation = getApplicationContext().getFilesDir()
					+ "/slide_schemas";

			// Only the chosen size's file is checked. If it is missing, every size from 3 to
			// MAX_DIMENSION is generated, and saveSlideSchema skips files that already exist.
			File fileToSave = new File(folderLocation, "schema_"
					+ lastPuzzleDimensionPlayed + ".png");
			if (!fileToSave.exists()) {
				for (int i = 3; i <= Constants.MAX_DIMENSION; i++) {
					saveSlideSchema(getApplicationContext(), i,
							previewImageDim);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Recycles the previous schema before replacing it; if the PNG cannot be decoded, the
			// schema is drawn in memory instead.
			if (curentSlideSchema != null) {
				if (!curentSlideSchema.isRecycled()) {
					curentSlideSchema.recycle();
				}
				curentSlideSchema = null;
			}
			curentSlideSchema = BitmapFactory.decodeFile(getFilesDir()
					+ "/slide_schemas/schema_" + lastPuzzleDimensionPlayed
					+ ".png");
			if (curentSlideSchema == null) {
				curentSlideSchema = getSchemaBitmapForDimension(
						getApplicationContext(), lastPuzzleDimensionPlayed,
						previewImageDim);
			}

			imgPuzzleSchema.setImageBitmap(curentSlideSchema);
			tryToLoadPuzzlePicture();
		}
	}

	/**
	 * Draws a square grid of dimension x dimension glow tiles, with the width adjusted to a
	 * multiple of dimension so the tiles fit exactly. The remainder is added when that lands on a
	 * multiple, which happens when it is 0 or exactly half of dimension, and is subtracted
	 * otherwise. For example, width 100 with size 3 gives 99 and 33-pixel tiles, and width 102
	 * with size 4 gives 104 and 26-pixel tiles.
	 */
	private Bitmap getSchemaBitmapForDimension(Context context,
											   int dimension, int puzzleImageWidth) {
		int widthCorrection = puzzleImageWidth % dimension;
		if ((puzzleImageWidth + widthCorrection) % dimension != 0) {
			widthCorrection *= -1;
		}
		int slidePuzzleWidth = puzzleImageWidth + widthCorrection;
		int pieceSize = slidePuzzleWidth / dimension;
		Bitmap currentPuzzleSchema = Bitmap.createBitmap(slidePuzzleWidth,
				slidePuzzleWidth, Bitmap.Config.ARGB_8888);
		// The glow is decoded near tile size and then scaled exactly to pieceSize. It is recycled
		// after drawing, while the returned bitmap is left to the caller.
		Bitmap glowImage = ScalingUtilities.decodeResource(context.getResources(),
				R.drawable.glow, pieceSize, pieceSize,
				ScalingUtilities.ScalingLogic.FIT);
		glowImage = ScalingUtilities.createScaledBitmap(glowImage,
				pieceSize, pieceSize, ScalingUtilities.ScalingLogic.FIT);
		Canvas canvas = new Canvas(currentPuzzleSchema);
		// Row i, column j is drawn at (j * pieceSize, i * pieceSize), so neighbouring tiles touch
		// without gaps.
		for (int i = 0; i < dimension; i++) {
			for (int j = 0; j < dimension; j++) {
				canvas.drawBitmap(glowImage, j * pieceSize, i * pieceSize,
						null);
			}
		}
		glowImage.recycle();
		return currentPuzzleSchema;
	}

	/**
	 * Writes the schema for one size to files/slide_schemas/schema_<size>.png unless the file
	 * exists; the quality value 90 has no effect on lossless PNG. An IOException is rethrown
	 * unchecked, ending the calling task with that exception.
	 */
	void saveSlideSchema(Context context, int dimension, int puzzleImageWidth) {
		String folderLocation = context.getFilesDir() + "/slide_schemas";
		try {
			File fileToSave = new File(folderLocation, "schema_" + dimension
					+ ".png");
			if (!fileToSave.exists()) {
				new File(folderLocation).mkdirs();
				fileToSave.createNewFile();

				FileOutputStream out = new FileOutputStream(fileToSave);
				getSchemaBitmapForDimension(context, dimension,
						puzzleImageWidth).compress(Bitmap.CompressFormat.PNG,
						90, out);
				out.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Redraws everything that depends on the chosen size: the N x N label, the time, the schema,
	 * and which buttons appear. The parameter shadows the field of the same name, so the size
	 * passed in is the one shown.
	 */
	private void resolveCurrentPuzzleState(int lastPuzzleDimensionPlayed) {
		txtLastPlayedDimension.setText(String.format("%d x %d",
				lastPuzzleDimensionPlayed, lastPuzzleDimensionPlayed));

		// With its base set to now minus a duration, the chronometer's text reads that duration,
		// e.g. 75000 ms shows 01:15. A best time of Long.MAX_VALUE counts as none, so the plain
		// played time is shown instead.
		Chronometer chronometer = new Chronometer(this);
		if (UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[lastPuzzleDimensionPlayed - 3] < Long.MAX_VALUE)
			chronometer
					.setBase(SystemClock.elapsedRealtime()
							- UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[lastPuzzleDimensionPlayed - 3]);
		else {
			chronometer
					.setBase(SystemClock.elapsedRealtime()
							- UIApplication.currentSelectedPuzzle.arrayOfPuzzlePlayedTimesInMillisec[lastPuzzleDimensionPlayed - 3]);
		}
		txtBestTime.setText(chronometer.getText().toString());

		if (!SettingsParser.slideMode.equalsIgnoreCase("YES")) {

			ImageLoader.getInstance().loadImage(
					"drawable://"
							+ getResources().getIdentifier(
							"schema_" + lastPuzzleDimensionPlayed,
							"drawable", getPackageName()),
					UIApplication.targetSize, originalOptions,
					new SimpleImageLoadingListener() {
						boolean cacheFound;

						@Override
						public void onLoadingStarted(String imageUri,
													 View view) {

						}

						@Override
						public void onLoadingComplete(String imageUri,
													  View view, Bitmap loadedImage) {
							imgPuzzleSchema.setImageBitmap(loadedImage);
							// The overlay fades over 500 ms and is then set to GONE, so it stops
							// covering the screen once the fade ends.
							if (!puzzleAlreadyLoaded) {
								puzzleAlreadyLoaded = true;

								AlphaAnimation anim = new AlphaAnimation(1f,
										0f);
								anim.setDuration(500);
								imgLoading.startAnimation(anim);
								anim.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {

									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {

									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										imgLoading
												.setVisibility(View.GONE);
									}
								});
							}
						}
					});

		} else {
			// In slide mode the first call only fades the overlay, because onPostExecute already
			// set the schema. Later calls swap in the schema file for the new size and draw it in
			// memory if the file cannot be decoded.
			if (!puzzleAlreadyLoaded) {
				puzzleAlreadyLoaded = true;

				AlphaAnimation anim = new AlphaAnimation(1f, 0f);
				anim.setDuration(500);
				imgLoading.startAnimation(anim);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						imgLoading.setVisibility(View.GONE);
					}
				});

			} else {
				if (curentSlideSchema != null) {
					if (!curentSlideSchema.isRecycled()) {
						curentSlideSchema.recycle();
					}
					curentSlideSchema = null;
				}
				curentSlideSchema = BitmapFactory
						.decodeFile(getFilesDir()
								+ "/slide_schemas/schema_"
								+ lastPuzzleDimensionPlayed + ".png");
				if (curentSlideSchema == null) {
					curentSlideSchema = getSchemaBitmapForDimension(
							getApplicationContext(),
							lastPuzzleDimensionPlayed, previewImageDim);
				}

				imgPuzzleSchema.setImageBitmap(curentSlideSchema);
			}
		}

		// NONE or SOLVED shows the single Play button with a solved or play status icon. Any other
		// state, such as the PAUSED that startPuzzleGame saves, shows Resume and Restart with a
		// pause icon.
		if (UIApplication.currentSelectedPuzzle.arrayOfPuzzleStates[lastPuzzleDimensionPlayed - 3] == Constants.PUZZLE_STATE_NONE
				|| UIApplication.currentSelectedPuzzle.arrayOfPuzzleStates[lastPuzzleDimensionPlayed - 3] == Constants.PUZZLE_STATE_SOLVED) {
			llResumeRestart.setVisibility(View.GONE);
			rlPlay.setVisibility(View.VISIBLE);
			if (UIApplication.currentSelectedPuzzle.arrayOfPuzzleStates[lastPuzzleDimensionPlayed - 3] == Constants.PUZZLE_STATE_SOLVED) {
				imgPuzzleStatus.setImageResource(R.drawable.puzzle_solved);
			} else {
				imgPuzzleStatus.setImageResource(R.drawable.puzzle_play);
			}

		} else {
			llResumeRestart.setVisibility(View.VISIBLE);
			rlPlay.setVisibility(View.GONE);
			imgPuzzleStatus.setImageResource(R.drawable.pause_btn);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			// Needs a network. A blurred screenshot of this screen is placed in ChangeNameDialog's
			// static field, and LeaderboardActivity starts 150 ms later.
			case R.id.btnLeaderboard:
				SoundManager.getInstance(LevelSetupActivity.this).playSounds(
						R.raw.click);
				if (InternetHelper
						.isNetworkAvailableSimple(getApplicationContext())) {
					if (!leaderboardPressedLock) {
						leaderboardPressedLock = true;
						new CountDownTimer(500, 100) {

							@Override
							public void onTick(long millisUntilFinished) {

							}

							@Override
							public void onFinish() {
								leaderboardPressedLock = false;
							}
						}.start();
						View rootView = Utils.getRootViewForActivity(this);
						if (rootView != null) {
							ChangeNameDialog.bmpBlurredBgdImage = Utils
									.loadBitmapFromView(rootView);
							if (ChangeNameDialog.bmpBlurredBgdImage != null) {
								ChangeNameDialog.bmpBlurredBgdImage = Utils
										.blurImage(getApplicationContext(),
												ChangeNameDialog.bmpBlurredBgdImage,
												20);
							}
						}

						com.renrimex.customComponents.CountDownTimer waiter = new com.renrimex.customComponents.CountDownTimer(
								150, 10) {

							@Override
							public void onTick(long millisUntilFinished) {

							}

							@Override
							public void onFinish() {

								startActivity(new Intent(
										LevelSetupActivity.this,
										LeaderboardActivity.class));
							}

						};
						waiter.start();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.noInternetError),
							Toast.LENGTH_SHORT).show();
				}
				break;
			// Restart falls through to Play, so both start the game in RESTART_PUZZLE_MODE.
			case R.id.btnRestart:

			case R.id.btnPlay:
				if (!startPuzzlePressedLock) {
					startPuzzlePressedLock = true;
					// start a new game
					startPuzzleGame(Constants.RESTART_PUZZLE_MODE);
					new CountDownTimer(1000, 100) {

						@Override
						public void onTick(long millisUntilFinished) {

						}

						@Override
						public void onFinish() {
							startPuzzlePressedLock = false;
						}
					}.start();
				}
				break;
			// Resume passes RESUME_PUZZLE_MODE and shares the same 1000 ms lock as Play and
			// Restart.
			case R.id.btnResume:
				if (!startPuzzlePressedLock) {
					startPuzzlePressedLock = true;
					// resume the current game
					startPuzzleGame(Constants.RESUME_PUZZLE_MODE);
					new CountDownTimer(1000, 100) {

						@Override
						public void onTick(long millisUntilFinished) {

						}

						@Override
						public void onFinish() {
							startPuzzlePressedLock = false;
						}
					}.start();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Starts a game only once the full image is loaded; otherwise it shows the retry dialog.
	 * Before launching, it stores the chosen index, saves that size as PAUSED with time 0 and
	 * notifies the listener. The game activity gets the size, puzzle ID and mode and is started
	 * for result with START_PUZZLE_GAME.
	 */
	private void startPuzzleGame(int puzzleGameMode) {
		if (UIApplication.currentPuzzleImage != null) {
			SoundManager.getInstance(LevelSetupActivity.this).playSounds(
					R.raw.click);
			UIApplication.currentSelectedPuzzle.lastPlayedDimension = lastPuzzleDimensionPlayed - 3;
			UIApplication.currentSelectedPuzzle.savePuzzleState(
					UIApplication.currentSelectedPuzzle.lastPlayedDimension,
					Constants.PUZZLE_STATE_PAUSED, 0L);
			if (puzzleStateChanged != null) {
				puzzleStateChanged
						.onPuzzleStateChanged(UIApplication.currentSelectedPuzzle.puzzleID);
			}

			// The test against yes ignores case, so it matches the YES checks used elsewhere in
			// this class.
			Intent puzzleIntent = new Intent(this,
					(SettingsParser.slideMode.equalsIgnoreCase("yes")) ? PlaySlideActivity.class
							: PlayPuzzleActivity.class);
			puzzleIntent.putExtra("puzzleDimension",
					lastPuzzleDimensionPlayed);
			puzzleIntent.putExtra("puzzleID", puzzleID);
			puzzleIntent.putExtra("puzzleGameMode", puzzleGameMode);
			startActivityForResult(puzzleIntent, Constants.START_PUZZLE_GAME);
			Utils.startActivityAnimation(this);
		} else {
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
		}
	}

	/**
	 * Called by the play activities; refreshes this screen for the given size and forwards the
	 * change to the static listener.
	 */
	@Override
	public void onResolveNewState(int lastPlayedDimension) {
		resolveCurrentPuzzleState(lastPlayedDimension);
		if (puzzleStateChanged != null) {
			puzzleStateChanged
					.onPuzzleStateChanged(UIApplication.currentSelectedPuzzle.puzzleID);
		}

	}

	@Override
	public void onPuzzleLoaded() {

	}

	@Override
	public void onPuzzleSolved() {

	}

	/**
	 * Banners are added only on screens taller than 480 pixels.
	 */
	@Override
	public void bannerAvaiableForActionID(String cms_bannerID) {
		if (UIApplication.screenHeight > 480) {
			Utils.addBannerToLayout(this,
					(RelativeLayout) findViewById(R.id.rlAdViewHolder),
					cms_bannerID);
		}
	}

	/**
	 * Hides the ad holder only when the missing banner is the one for this screen's cms_banner ID.
	 */
	@Override
	public void bannerUnavaibleForActionID(String cms_bannerID) {
		super.bannerUnavaibleForActionID(cms_bannerID);
		if (cms_bannerID.equalsIgnoreCase(getString(R.string.cms_banner))) {
			findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
		}
	}

	/**
	 * Grants WATCH_VIDEO_REWARD_HINTS hints and clears the flag that marks a reward video as
	 * running.
	 */
	@Override
	public void onRewardForVideo() {
		Utils.addRewardHints(this, true, Constants.WATCH_VIDEO_REWARD_HINTS);
		UIApplication.isRewardVideoStarted = false;
	}

	/**
	 * Stops pending image loads first. If CMSMain consumes the press, the screen closes only when
	 * a back interstitial was already requested. Otherwise the back interstitial is requested, and
	 * the screen closes at once if none is shown, or later in fullScreenADclosedForActionID.
	 */
	@Override
	public void onBackPressed() {
		ImageLoader.getInstance().stop();
		if (CMSMain.onBackPressed()) {
			if (cmsShouldExit) {
				finish();
			}
		} else {
			cmsShouldExit = true;
			if (!CMSMain.showInterstitialForActionID(this,
					getString(R.string.cms_back))) {
				finish();
			}
		}
	}

	/**
	 * Closing the back interstitial completes the deferred back press.
	 */
	@Override
	public void fullScreenADclosedForActionID(String cms_actionID) {
		if (cms_actionID.equalsIgnoreCase(getString(R.string.cms_back))) {
			finish();
		}

	}

	/**
	 * The Cancel button, dialog cancel and back presses all close through here, so the exit
	 * animation plays on each of them.
	 */
	@Override
	public void finish() {
		super.finish();
		Utils.exitActivityAnimation(this);
	}

}
