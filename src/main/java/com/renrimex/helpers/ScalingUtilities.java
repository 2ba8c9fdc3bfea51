/*
 * Decodes and scales bitmaps to a requested size, either fitting the whole image inside it (FIT)
 * or filling it and trimming the overflow (CROP). decodeResource reads only the bounds first, then
 * decodes at a power-saving sample size chosen by calculateSampleSize. createScaledBitmap works
 * out which part of the source to draw and how big the result is, then draws one into the other
 * with filtering. The two rectangle helpers share the aspect comparison, so FIT and CROP always
 * pick opposite axes.
 */
package com.renrimex.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decodes and scales bitmaps to a wanted size, fitting the whole image (FIT) or cropping it (CROP).
 */
public class ScalingUtilities {

	public enum ScalingLogic {
		CROP, FIT
	}

	// decodes a resource subsampled close to the wanted size
	public static Bitmap decodeResource(Resources res, int resId, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inJustDecodeBounds = false;
		// The bounds pass leaves only outWidth and outHeight filled, and the second decode reuses
		// the same options with the sample size applied.
		options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		Rect srcRect = calculateSrcRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
		Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
		// The result takes dstRect's size, so a FIT result can be smaller than requested on one
		// axis.
		Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaledBitmap);
		// The filter flag smooths the pixels when the source rectangle is stretched or shrunk.
		canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaledBitmap;
	}

	private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		float srcAspect = (float) srcWidth / (float) srcHeight;
		float dstAspect = (float) dstWidth / (float) dstHeight;
		int sampleSize;
		if (scalingLogic == ScalingLogic.FIT) {
			// FIT divides along the axis that limits the fit: a 4000x3000 source for 800x800 has
			// aspect 1.33 > 1, so 4000/800 gives 5.
			sampleSize = srcAspect > dstAspect ? srcWidth / dstWidth : srcHeight / dstHeight;
		} else {
			// CROP divides along the other axis so the cropped side keeps enough pixels: the same
			// 4000x3000 for 800x800 gives 3000/800 = 3.
			sampleSize = srcAspect > dstAspect ? srcHeight / dstHeight : srcWidth / dstWidth;
		}
		// Integer division gives 0 when the source is smaller than the target, and a sample size
		// below 1 means no subsampling.
		return Math.max(sampleSize, 1);
	}

	// part of the source that is drawn: all of it for FIT, the centre at the wanted aspect for CROP
	private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		if (scalingLogic == ScalingLogic.CROP) {
			float srcAspect = (float) srcWidth / (float) srcHeight;
			float dstAspect = (float) dstWidth / (float) dstHeight;
			if (srcAspect > dstAspect) {
				// A source wider than the target loses its sides: 400x200 for 100x100 keeps a
				// 200-wide strip starting at 100, so the rectangle is (100, 0, 300, 200).
				int srcRectWidth = (int) (srcHeight * dstAspect);
				int srcRectLeft = (srcWidth - srcRectWidth) / 2;
				return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
			} else {
				int srcRectHeight = (int) (srcWidth / dstAspect);
				int srcRectTop = (srcHeight - srcRectHeight) / 2;
				return new Rect(0, srcRectTop, srcWidth, srcRectTop + srcRectHeight);
			}
		}
		return new Rect(0, 0, srcWidth, srcHeight);
	}

	// size of the result: inside the wanted size at the source aspect for FIT, the wanted size for CROP
	private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		if (scalingLogic == ScalingLogic.FIT) {
			float srcAspect = (float) srcWidth / (float) srcHeight;
			float dstAspect = (float) dstWidth / (float) dstHeight;
			if (srcAspect > dstAspect) {
				// A 400x200 source fitted into 100x100 becomes 100 wide and 100 / 2 = 50 high.
				return new Rect(0, 0, dstWidth, (int) (dstWidth / srcAspect));
			} else {
				return new Rect(0, 0, (int) (dstHeight * srcAspect), dstHeight);
			}
		}
		return new Rect(0, 0, dstWidth, dstHeight);
	}
}
