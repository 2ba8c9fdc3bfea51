package com.renrimex.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.CMSMain;
import com.renrimex.Constants;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.customComponents.RaterDialog;
import com.renrimex.parsers.SettingsParser;

import java.io.File;
import java.util.Locale;

public class Utils {

	// puts the banner of the ad service for that action into the holder
	public static void addBannerToLayout(Activity activity, RelativeLayout holder, String actionID) {
		View banner = CMSMain.getBannerViewForActionID(activity, actionID);
		// The holder is emptied even when there is no banner, so an earlier banner never stays.
		holder.removeAllViews();
		if (banner != null) {
			holder.addView(banner);
		}
	}

	// adds hints to the player's stock and keeps them in prefs
	public static void addRewardHints(Context context, boolean showMessage, int hints) {
		// The static count and the "numOfHints" pref are kept in step; apply() writes the pref in
		// the background.
		UIApplication.numOfHints += hints;
		UIApplication.editor.putInt("numOfHints", UIApplication.numOfHints).apply();
		if (showMessage) {
			Toast.makeText(context, "+" + hints + " " + context.getString(R.string.txtHints), Toast.LENGTH_SHORT).show();
		}
	}

	public static Bitmap blurImage(Context context, Bitmap image, int radius) {
		if (image == null) {
			return null;
		}
		// A null image gives null; fastblur itself does not accept null.
		return fastblur(image, radius);
	}

	// box blur (horizontal then vertical pass) on a copy of the bitmap
	public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
		// The blur works on a mutable copy, so the caller's bitmap is left as it was.
		Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] transposed = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// Each pass blurs rows and writes them transposed. The second pass therefore blurs the
		// original columns and transposes them back.
		blurRowsTransposed(pixels, transposed, w, h, radius);
		blurRowsTransposed(transposed, pixels, h, w, radius);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// blurs every row of src (w x h) with a moving sum and writes it as a column of dst (h x w)
	private static void blurRowsTransposed(int[] src, int[] dst, int w, int h, int radius) {
		// The window is 2 * radius + 1 pixels; radius 2 averages 5. Radius 0 gives an unchanged
		// copy.
		int div = radius * 2 + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				// Indices are clamped to the row, so the edge pixels count again for the part of
				// the window outside it.
				int p = src[row + Math.min(Math.max(i, 0), w - 1)];
				// The unsigned shift keeps an alpha above 127 from going negative.
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				// The averages are truncated. The window for x is written before it slides to x+1
				// by adding the pixel at x+radius+1 and dropping the one at x-radius.
				dst[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				int pIn = src[row + Math.min(x + radius + 1, w - 1)];
				int pOut = src[row + Math.max(x - radius, 0)];
				a += (pIn >>> 24) - (pOut >>> 24);
				r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	public static int convertDipToPixels(float dips, Context context) {
		// Adding 0.5 rounds positive values to the nearest pixel: 3dp at density 1.5 is 4.5 + 0.5,
		// which gives 5.
		return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	// dims the navigation bar keys
	public static void darkSoftKey(Activity activity) {
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}

	// the countdown as H:MM:SS; withHours keeps the hours also when they are 0
	public static void displayTimer(long millis, TextView textView, boolean withHours) {
		// This rounds up, so 1500 ms shows as 2 s and the display reaches 00:00 only at 0 ms.
		long seconds = (millis + 999) / 1000;
		long hours = seconds / Constants.HOUR_IN_SECONDS;
		long minutes = (seconds % Constants.HOUR_IN_SECONDS) / 60;
		seconds = seconds % 60;
		// Hours are not capped at 24, and more than 99 hours prints more digits.
		if (withHours || hours > 0) {
			textView.setText(String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds));
		} else {
			textView.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
		}
	}

	public static void startActivityAnimation(Activity activity) {
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public static void exitActivityAnimation(Activity activity) {
		activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	// the view drawn as it is; null when it is not laid out
	public static Bitmap loadBitmapFromView(View view) {
		// Bitmap.createBitmap throws on a zero width or height, which an unlaid view has.
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	// the root of the layout set with setContentView
	public static View getRootViewForActivity(Activity activity) {
		// Child 0 of the android.R.id.content frame.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	// Chronometer text "MM:SS" or "H:MM:SS" back to milliseconds
	public static long getElipsedTimeInMilliSec(String time) {
		long seconds = 0;
		// Any number of parts is read: "05:30" gives 330 s, and "1:02:03" gives 3723 s. An empty
		// or non-numeric part throws NumberFormatException.
		for (String part : time.trim().split(":")) {
			seconds = seconds * 60 + Long.parseLong(part.trim());
		}
		return seconds * 1000;
	}

	// folder a jigsaw game of that puzzle and size is saved in
	public static String getPuzzleDirectoryLocation(Context context, String puzzleID, int dimension) {
		// The folder is files/puzzles/<category>_<puzzleID>_<dimension>. The current category name
		// wins over the one from settings.
		String category = UIApplication.currentCategoryName != null ? UIApplication.currentCategoryName : SettingsParser.category;
		return new File(context.getFilesDir(), "puzzles/" + category + "_" + puzzleID + "_" + dimension).getAbsolutePath();
	}

	public static double getScreenSizeInInches(Context context) {
		return RaterDialog.getScreenSizeInInches(context);
	}

	// a grey copy of the bitmap
	public static Bitmap grayScaleImage(Bitmap bitmap) {
		Bitmap grayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix colorMatrix = new ColorMatrix();
		// Saturation 0 removes the colour and keeps alpha.
		colorMatrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		new Canvas(grayBitmap).drawBitmap(bitmap, 0, 0, paint);
		return grayBitmap;
	}
}
