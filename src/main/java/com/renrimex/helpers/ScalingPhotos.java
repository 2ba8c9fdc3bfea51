/*
 * Loads bitmaps from assets or resources, shrinking them at decode time with an inSampleSize, then
 * rescales them by one uniform factor toward a target screen size. The sampled decoders take a
 * bounds-only pass, compute the sample from calculateInSampleSize and round it up to a power of
 * two; calculateFactor then picks the factor either from a case number or, for case 0, by fitting.
 * The blurry variants decode at a fixed sample of 8 and pass the result through Utils.fastblur
 * with radius 10 before scaling. readImage565 instead stretches the decoded image non-uniformly
 * into an RGB_565 bitmap of exactly the requested size.
 */
package com.renrimex.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ScalingPhotos {
/**
 * Classifies the bitmap against the screen into case 1 to 5, or 0 when none matches, and scales it
 * by the factor calculateFactor returns for that case.
 */
public static Bitmap scaleBitmapToDimension(Context con,Bitmap bmpToScale,int Scrwidth,int Scrheight)
{
    Matrix matrix = new Matrix();
    
    float factor;
    
    Log.v("Ekran: ", "Visina "+String.valueOf(Scrheight)+ "Sirina " + String.valueOf(Scrwidth));
    
    Bitmap finalBitmap = Bitmap.createBitmap(bmpToScale , 0, 0, bmpToScale.getWidth(), bmpToScale.getHeight(), matrix, true);

  // pick the scaling case from bitmap size relative to the screen
  int caseType = 0;

   if(finalBitmap.getWidth() == finalBitmap.getHeight())
   {
    caseType = 1;
   }

  // The checks have no else, so the last match wins: on a 1080x1920 screen a 1920x1920 bitmap is
  // first case 1, then becomes case 2, giving factor 1080/1920 = 0.5625 and a 1080x1080 result.
  if(finalBitmap.getWidth() > Scrwidth && finalBitmap.getHeight() == Scrheight)
  {
    caseType = 2;
  }

  if(finalBitmap.getWidth() <= Scrwidth && finalBitmap.getHeight() == Scrheight)
  {
    caseType = 3;
  }

 if(finalBitmap.getWidth() == Scrwidth && finalBitmap.getHeight() > Scrheight)
  {
    caseType = 4;
  }

  if(finalBitmap.getWidth() == Scrwidth && finalBitmap.getHeight() <= Scrheight)
  {
    caseType = 5;
  }
  

// When no case matched, caseType stays 0 and calculateFactor falls to its default fitting.
factor = calculateFactor(caseType, finalBitmap, Scrwidth, Scrheight);
    
    Log.v("Pre skaliranja bitmape","Visina "+String.valueOf(finalBitmap.getHeight())+ "Sirina " + String.valueOf(finalBitmap.getWidth()));

  matrix.reset();
  matrix.postScale(factor, factor);
  
  finalBitmap = Bitmap.createBitmap(finalBitmap,0, 0,finalBitmap.getWidth(), finalBitmap.getHeight(), matrix, true);
  
    Log.v("Posle skaliranja bitmape","Visina "+String.valueOf(finalBitmap.getHeight())+ "Sirina " + String.valueOf(finalBitmap.getWidth()));

    matrix.reset();

    return finalBitmap;  
}


/**
 * Returns null when the asset cannot be opened or decoded. returnScaledResource takes height
 * before width, hence the argument order.
 */
public static Bitmap readImage(Context con,String pathPhoto,int Scrwidth,int Scrheight)
{

    Bitmap bitmap = returnScaledResource(con,pathPhoto,0,Scrheight,Scrwidth);
    if (bitmap == null)
        return null;
    Matrix matrix = new Matrix();
    Log.v("Ekran: ", "Visina "+String.valueOf(Scrheight)+ "Sirina " + String.valueOf(Scrwidth));
    // Always uses case 0, the default fitting, with no case classification.
    float factor = calculateFactor(0, bitmap, Scrwidth, Scrheight);
    Log.v("Pre skaliranja bitmape","Visina "+String.valueOf(bitmap.getHeight())+ "Sirina " + String.valueOf(bitmap.getWidth()));
    matrix.reset();
    matrix.postScale(factor, factor);
    bitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    Log.v("Posle skaliranja bitmape","Visina "+String.valueOf(bitmap.getHeight())+ "Sirina " + String.valueOf(bitmap.getWidth()));
    matrix.reset();
    return bitmap;
}

/**
 * The x and y scales are independent, so aspect ratio is not kept: a 600x800 decode drawn into
 * 1080x1920 uses 1.8 horizontally and 2.4 vertically.
 */
public static Bitmap readImage565(Context con,int resPhoto,int Scrwidth,int Scrheight)
{

    Bitmap bitmap = decodeSampledBitmapFromRes(con,resPhoto,Scrwidth,Scrheight,0);

    Bitmap resizedBitmap = Bitmap.createBitmap(
            Scrwidth, Scrheight,
            Bitmap.Config.RGB_565);

    float scaleX = Scrwidth / (float)bitmap.getWidth();
    float scaleY = Scrheight / (float)bitmap.getHeight();
    float pivotX = 0;
    float pivotY = 0;

    Matrix scaleMatrix = new Matrix();
    scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);

    Canvas canvas = new Canvas(resizedBitmap);
    canvas.setMatrix(scaleMatrix);
    canvas.drawBitmap(bitmap, 0, 0, null);

    return resizedBitmap;
}


/**
 * Same case classification and scaling as scaleBitmapToDimension, applied to a resource decoded
 * with a power-of-two sample.
 */
public static Bitmap readImage(Context con,int resPhoto,int Scrwidth,int Scrheight)
{

    Bitmap bitmap = decodeSampledBitmapFromRes(con,resPhoto,Scrwidth,Scrheight,0);
    Matrix matrix = new Matrix();
    Log.v("Ekran: ", "Visina "+String.valueOf(Scrheight)+ "Sirina " + String.valueOf(Scrwidth));

    Bitmap finalBitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

    int caseType = 0;

    if(finalBitmap.getWidth() == finalBitmap.getHeight())
    {
        caseType = 1;
    }

    if(finalBitmap.getWidth() > Scrwidth && finalBitmap.getHeight() == Scrheight)
    {
        caseType = 2;
    }

    if(finalBitmap.getWidth() <= Scrwidth && finalBitmap.getHeight() == Scrheight)
    {
        caseType = 3;
    }

    if(finalBitmap.getWidth() == Scrwidth && finalBitmap.getHeight() > Scrheight)
    {
        caseType = 4;
    }

    if(finalBitmap.getWidth() == Scrwidth && finalBitmap.getHeight() <= Scrheight)
    {
        caseType = 5;
    }

    float factor = calculateFactor(caseType, finalBitmap, Scrwidth, Scrheight);

    Log.v("Pre skaliranja bitmape","Visina "+String.valueOf(finalBitmap.getHeight())+ "Sirina " + String.valueOf(finalBitmap.getWidth()));

    matrix.reset();
    matrix.postScale(factor, factor);


    finalBitmap = Bitmap.createBitmap(finalBitmap,0, 0,finalBitmap.getWidth(), finalBitmap.getHeight(), matrix, true);

    Log.v("Posle skaliranja bitmape","Visina "+String.valueOf(finalBitmap.getHeight())+ "Sirina " + String.valueOf(finalBitmap.getWidth()));

    matrix.reset();

    return finalBitmap;
}

/**
 * Returns null when the blurred asset decode fails; otherwise applies the default fitting factor.
 */
public static Bitmap readBlurryImage(Context con,String pathPhoto,int Scrwidth,int Scrheight)
{

  Bitmap bitmap = returnBlurryScaledResource(con,pathPhoto);
  if (bitmap == null)
    return null;
  Matrix matrix = new Matrix();
  Log.v("Ekran: ", "Visina "+String.valueOf(Scrheight)+ "Sirina " + String.valueOf(Scrwidth));
  float factor = calculateFactor(0, bitmap, Scrwidth, Scrheight);
  Log.v("Pre skaliranja bitmape","Visina "+String.valueOf(bitmap.getHeight())+ "Sirina " + String.valueOf(bitmap.getWidth()));
  matrix.reset();
  matrix.postScale(factor, factor);
  bitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  Log.v("Posle skaliranja bitmape","Visina "+String.valueOf(bitmap.getHeight())+ "Sirina " + String.valueOf(bitmap.getWidth()));
  matrix.reset();
  return bitmap;
}

/**
 * Decodes once at a fixed inSampleSize of 8, so each side is about an eighth of the source, then
 * blurs with radius 10; any exception is logged and yields null.
 */
private static Bitmap returnBlurryScaledResource(Context context, String path) {
        
 	 try
     {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;
        Log.v("returnScaledResource", "Asset path je: " +path);
        InputStream is   = context.getAssets().open(path);
        bmpFactoryOptions.inSampleSize = 8;
  	  bmpFactoryOptions.inJustDecodeBounds = false;
        bmpFactoryOptions.inDither = false;
        bmpFactoryOptions.inPurgeable = true;
        bmpFactoryOptions.inInputShareable = true;
        is.reset();
        Bitmap bitmapFirst = BitmapFactory.decodeStream(is,null, bmpFactoryOptions);
        is.close();
        Log.v("Prvo ucitavanje bitmape","Visina "+String.valueOf(bitmapFirst.getHeight())+ "Sirina " + String.valueOf(bitmapFirst.getWidth()));

       return Utils.fastblur(bitmapFirst, 10);
       
     } 
     catch (Exception e) 
     {  
            Log.v("ERROR", e.toString()); 
     }
	return null;		
	}


/**
 * Two passes read the same asset stream: the bounds pass fills outWidth and outHeight, then
 * is.reset() rewinds the stream so the full decode starts again from the beginning. Any exception
 * is logged and yields null.
 */
private static Bitmap returnScaledResource(Context context, String path, float rotationAngle,int reqHeight,int reqWidth) {
    
    Bitmap bitmapFirst = null;
   
    try
    {
   BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
   bmpFactoryOptions.inJustDecodeBounds = true;
   Log.v("returnScaledResource", "Asset path je: " + path);
   AssetManager assetManager = context.getAssets();
   InputStream is   = assetManager.open(path);
   BitmapFactory.decodeStream(is, null, bmpFactoryOptions);
   bmpFactoryOptions.inDither = true;
   bmpFactoryOptions.inPurgeable = true;
   bmpFactoryOptions.inInputShareable = true;

   // Callers here pass an angle of 0, so the rotated branch of calculateInSampleSize is not taken.
   int scale = calculateInSampleSize(bmpFactoryOptions,reqWidth, reqHeight, rotationAngle);
   bmpFactoryOptions.inSampleSize = scale;
    Log.v("Original", "Visina "+String.valueOf(bmpFactoryOptions.outHeight)+ "Sirina " + String.valueOf(bmpFactoryOptions.outWidth));
    // Rounds a non-power-of-two sample up to the next power of two: 3 gives log2(3) ≈ 1.58, ceil
    // 2, sample 4.
    if((bmpFactoryOptions.outHeight >= reqHeight || bmpFactoryOptions.outWidth >= reqWidth) && (!isPowerOfTwo(bmpFactoryOptions.inSampleSize))) {
      bmpFactoryOptions.inSampleSize = (int) Math.pow(2.0d, Math.ceil(Math.log(bmpFactoryOptions.inSampleSize) / Math.log(2.0d)));
    }
   
   bmpFactoryOptions.inJustDecodeBounds = false;
   is.reset();
   bitmapFirst = BitmapFactory.decodeStream(is,null, bmpFactoryOptions);
   is.close();
  
   Log.v("Prvo ucitavanje bitmape","Visina "+String.valueOf(bitmapFirst.getHeight())+ "Sirina " + String.valueOf(bitmapFirst.getWidth()));

    } 
    catch (Exception e) 
    {  
        Log.v("ERROR", e.toString()); 
        bitmapFirst = null;
    }

   return bitmapFirst;
}


/**
 * Blurs a resource at a fixed sample of 8, then scales it with the default fitting factor.
 */
public static Bitmap readBlurryImageFromResource(Context con,int resourceID,int reqWidth,int reqHeight)
{
     Bitmap bitmap = decodeBlurryBitmapFromRes(con,resourceID,reqWidth,reqHeight);
     Matrix matrix = new Matrix();
        Log.v("Ekran: ", "Visina "+String.valueOf(reqHeight)+ "Sirina " + String.valueOf(reqWidth));
        float factor = calculateFactor(0, bitmap, reqWidth, reqHeight);
        Log.v("Pre skaliranja bitmape","Visina "+String.valueOf(bitmap.getHeight())+ "Sirina " + String.valueOf(bitmap.getWidth()));
        matrix.reset();
        matrix.postScale(factor, factor);
        bitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Log.v("Posle skaliranja bitmape","Visina "+String.valueOf(bitmap.getHeight())+ "Sirina " + String.valueOf(bitmap.getWidth()));
        matrix.reset();
        return bitmap;
}

/**
 * A 2000x1600 resource decodes to about 250x200 before the blur.
 */
public static Bitmap decodeBlurryBitmapFromRes(Context con,int res,int reqWidth, int reqHeight)
{
        Log.v("RES to decode", String.valueOf(res));
        // First decode with inJustDecodeBounds=true to check dimensions

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(con.getResources(),res, options);
        options.inSampleSize = 8;
        options.inJustDecodeBounds = false;
        options.inDither = true;
        options.inPurgeable = true;
        options.inInputShareable = true;

     return Utils.fastblur(BitmapFactory.decodeResource(con.getResources(),res, options), 10);
}



/**
 * Worked case: a 3000x2000 resource with request 1080x1920 and angle 0 gets ratios ceil(2000/1920)
 * = 2 and ceil(3000/1080) = 3, so sample 3, rounded up to 4, decoding about 750x500.
 */
public static Bitmap decodeSampledBitmapFromRes(Context con,int res,int reqWidth, int reqHeight,float angle)
{
        Log.v("RES to decode", String.valueOf(res));

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(con.getResources(),res, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight,angle);
        int scale = calculateInSampleSize(options,reqWidth, reqHeight,angle);
        if((options.outHeight > reqHeight || options.outWidth > reqWidth) && (!isPowerOfTwo(scale)))
        {

            options.inSampleSize   = (int) Math.pow(2,  Math.ceil(Math.log(scale) / Math.log(2)));

        }
        options.inJustDecodeBounds = false;
        options.inDither = true;
        options.inPurgeable = true;
        options.inInputShareable = true;


        return BitmapFactory.decodeResource(con.getResources(),res, options);
}

/**
 * Halves x while it is even and above 1, so 12 goes to 6, then 3, and gives false; 1, 2, 4 and 8
 * give true, while 0 and negatives give false.
 */
public static boolean isPowerOfTwo(int x){
    while(((x % 2) == 0) && x > 1 /*Make sure x doesn't become 1*/)
        x /= 2;
    return (x == 1);
}

/**
 * Returns 1 when both raw sides fit the request; otherwise returns the larger of the two
 * rounded-up side ratios, so neither decoded side exceeds the request by more than that factor.
 */
public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, float angle) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height > reqHeight || width > reqWidth) {

        // Calculate ratios of height and width to requested height and width
        final int heightRatio;
        final int widthRatio;
        // For a landscape image rotated 90 or 270 degrees, width is compared with reqHeight and
        // height with reqWidth: 4000x3000 against 1080x1920 gives ceil(4000/1920) = 3 and
        // ceil(3000/1080) = 3, so 3.
        if(height < width && (angle == 90 || angle == 270))
        {
            heightRatio = (int) Math.ceil(width / (float) reqHeight);

            widthRatio = (int) Math.ceil(height / (float) reqWidth);


            if(heightRatio > widthRatio)inSampleSize = heightRatio;
            else inSampleSize = widthRatio;
        }
        else if(height > width)
        {
            heightRatio = (int) Math.ceil(height / (float) reqHeight);

            widthRatio = (int) Math.ceil(width / (float) reqWidth);


            if(heightRatio > widthRatio)inSampleSize = heightRatio;
            else inSampleSize = widthRatio;
        }
        else
        {
            heightRatio = (int) Math.ceil(height / (float) reqHeight);

            widthRatio = (int) Math.ceil(width / (float) reqWidth);


            if(heightRatio > widthRatio)inSampleSize = heightRatio;
            else inSampleSize = widthRatio;
        }

    }

    return inSampleSize;
}

/**
 * Maps the EXIF orientation tag of a file path to 90, 180 or 270 degrees; any other or absent
 * orientation gives 0, and an IOException is printed and also gives 0.
 */
protected static int checkRotationAngle(String pathPic)
{
	
        int angle = 0;
        try {
            ExifInterface ei = new ExifInterface(pathPic);
            String orientString = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation =  orientString != null ? Integer.parseInt(orientString) :  ExifInterface.ORIENTATION_NORMAL;

            if(orientation == ExifInterface.ORIENTATION_ROTATE_90){angle = 90;}
            if(orientation == ExifInterface.ORIENTATION_ROTATE_180){angle = 180;}
            if(orientation == ExifInterface.ORIENTATION_ROTATE_270){angle = 270;}
            
            String ImageWidth = ExifInterface.TAG_IMAGE_WIDTH;
            String ImageLength = ExifInterface.TAG_IMAGE_LENGTH;

            Log.v("WIDHH",ImageWidth);
            Log.v("Lenght",ImageLength);
 
        } catch (IOException e) {
           e.printStackTrace();
        }
   return angle;
}

/**
 * Cases 1, 2 and 4 fit one screen side, and cases 3 and 5 keep the size. The default fits width if
 * the bitmap is wider than the screen, else fits height if it is taller, else takes the smaller
 * ratio, enlarging it until one side touches. For example, 540x800 on 1080x1920 gives min(2.0,
 * 2.4) = 2.0, which is 1080x1600.
 */
private static float calculateFactor(int type, Bitmap bmp, int screenWidth, int screenHeight)
{
  float factor;

  switch (type){
    case 1:
      factor = (float)screenWidth/bmp.getHeight();
      break;
    case 2:
      factor = (float)screenWidth/bmp.getWidth();
      break;
    case 3:
      factor = 1.0f;
      break;
    case 4:
      factor = (float)screenHeight/bmp.getHeight();
      break;
    case 5:
      factor = 1.0f;
      break;
    default:
      Log.v("Visina ekrana je", String.valueOf(screenWidth));
      // Only width is checked here, so a result can still be taller than the screen: 2000x4000 on
      // 1080x1920 gets 0.54 and becomes 1080x2160.
      if(bmp.getWidth() > screenWidth )
      {
        Log.v("GetScaleFactor", "sirina veca od visine bmp i sirine ekrana");
        factor = (float)screenWidth/bmp.getWidth();
      }
      else if(bmp.getHeight() > screenHeight)
      {
        Log.v("GetScaleFactor drugi uslov", "visina" + String.valueOf(bmp.getHeight()) + "veca od sirine bmp i visine ekrana");
        Log.v("GetScaleFactor", String.valueOf((screenHeight/bmp.getHeight())));
        factor = (float)screenHeight/bmp.getHeight();
      } else {
        Log.v("GetScaleFactor", "ostalo");
        factor = Math.min((float)screenWidth/bmp.getWidth(), (float)screenHeight/bmp.getHeight());
      }

  }

  return factor;

}

}
