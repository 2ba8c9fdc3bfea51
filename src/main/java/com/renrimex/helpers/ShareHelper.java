/*
 * Saves a bitmap as a PNG in the app cache, turns the file into a FileProvider content URI, then
 * either offers it to share targets through a chooser or to crop apps that write a copy into a
 * public folder. ShareImageTask drives this off the UI thread: doInBackground saves the file,
 * picks the target from pressedButtonID and calls shareVia, loadGooglePlus or startCropper. Those
 * helpers report failure as a message string, and onPostExecute shows it as a toast. The static
 * shareableImageUri is shared across tasks, so a share image is written once and then reused until
 * something clears it.
 */
package com.renrimex.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.renrimex.Constants;
import com.renrimex.PuzzleSolvedActivity;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.parsers.SettingsParser;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ShareHelper {

	/**
	 * doInBackground only writes a new share file while this is null, so callers must clear it
	 * through resetShareableImageUri when the image changes, or the old file is shared again.
	 */
	public static Uri shareableImageUri = null;
	
	public static Uri saveImageUri = null;
	
	/**
	 * Makes the next share task render and save the bordered image again instead of reusing the
	 * cached URI.
	 */
	public static void resetShareableImageUri()
	{
		shareableImageUri=null;
	}
	
	Uri getShareableUri()
	{
		return shareableImageUri;
	}

	/*
	 * Task that saves the image and then shares it or opens a cropper for it
	 * */	
	public static class ShareImageTask extends AsyncTask<Void, Void, Integer>{
		
		/**
		 * The Activity is needed to build the dialog and to start choosers with
		 * startActivityForResult.
		 */
		Activity 	context			=null;
		/**
		 * View ID of the button that started the task; doInBackground switches on it to pick the
		 * share target.
		 */
		int 		pressedButtonID;
		/**
		 * Filled in by any failing branch; onPostExecute shows it only when the result is 0 and
		 * the text is non-empty.
		 */
		String 		errorMessage;
		String 		savedImageName;
		ProgressDialog loading;
		File savedImagePath;
		Bitmap shareableImage;
		boolean saveToGallery;
		String textToShare;
		
		/**
		 * Builds the progress dialog here but shows it only in onPreExecute; the bitmap is kept by
		 * reference and written out later in the background.
		 */
		public ShareImageTask(Activity context, int pressedButtonID, Bitmap shareableImage, String savedImageName, boolean saveToGallery) {
			super();
			
			this.context = context;
			this.pressedButtonID = pressedButtonID;
			this.shareableImage = shareableImage;
			this.savedImageName = savedImageName;
			this.saveToGallery = saveToGallery;
			
			loading = new ProgressDialog(context);
			loading.setMessage(context.getString(R.string.txtLoading));
			loading.setCanceledOnTouchOutside(false);
			errorMessage = null;
			// A gallery save clears the cached share URI, so the next share task writes its
			// bordered image again.
			if(saveToGallery)
				shareableImageUri = null;
		}
		
		/**
		 * The isShowing check keeps a dialog that is already visible from being shown a second
		 * time.
		 */
		protected void onPreExecute() {	
			if(loading !=null && !loading.isShowing())
				loading.show();
		}
		
		/**
		 * Returns 1 on success and 0 on failure. The share path saves the image or reuses the
		 * cached URI, then dispatches on the button; the gallery path always saves a fresh file
		 * and hands it to startCropper.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			if(!saveToGallery)
			{
			// Reuse lets several share buttons in a row share one saved file instead of writing it
			// each time.
			if(shareableImageUri==null)
				shareableImageUri = saveImageToInternalStorageAndGetUri(context, shareableImage,savedImageName, saveToGallery);
			
			try {
				if(shareableImageUri!=null)
				{
					
					// An ID that matches no case does nothing and still reaches the final return
					// of 1.
					switch (pressedButtonID) {
					//Share image to fb timeline function
					case R.id.btnFbShare:
						if(facebookInstalledOrNot(context)){
							// The second argument is a lowercase fragment that shareVia looks for
							// in each candidate's package and activity names.
							shareVia(context, "facebook", shareableImageUri, context.getString(R.string.sharedImageMessage));
						}	
						else
						{
							errorMessage = context.getString(R.string.facebookNotInstalledMessage);
							return 0;
						}
						break;	
						
					//Share image to twitter function
					case R.id.btnTwitterShare:
						if(isTwitterInstalled(context)){
							shareVia(context, "twi", shareableImageUri, context.getString(R.string.sharedImageMessage));
						}
						else
						{
							errorMessage = context.getString(R.string.twitterNotInstalledMessage);
							return 0;
						}
						break;
						
					//Share image to instagram function
					case R.id.btnInstagramShare:
						if(instagramInstalledOrNot(context)){
							shareVia(context, "insta", shareableImageUri, context.getString(R.string.sharedImageMessage));
						}
						else
						{
							errorMessage = context.getString(R.string.instagramNotInstalledMessage);
							return 0;
						}
						break;
							
					//Share image to google plus timeline function
					case R.id.btnGooglePlusShare:
						if(isGooglePlusInstalled(context)){
							// loadGooglePlus returns an empty string on success, and onPostExecute
							// treats that as no error.
							errorMessage = loadGooglePlus(context, shareableImageUri, context.getString(R.string.sharedImageMessage));
						}
						else
						{
							errorMessage = context.getString(R.string.googlePlusNotInstalledMessage);
							return 0;
						}
						break;	
						
					//Share image to native sharing options function
					case R.id.btnNativeShare:
						// An empty name makes shareVia offer every activity that accepts an image,
						// one per package.
						shareVia(context, "", shareableImageUri, context.getString(R.string.sharedImageMessage));
						break;
					}
				}
				else
				{
					errorMessage = context.getString(R.string.sharedImageError);
					return 0;
				}
			} catch (Exception e) 
			{
				errorMessage = context.getString(R.string.sharedImageError);
				return 0;
			}
			}
			else
			{
				// This local shadows the static field of the same name, which this code leaves
				// unchanged.
				Uri saveImageUri = saveImageToInternalStorageAndGetUri(context, shareableImage, savedImageName, saveToGallery);
		
				// A null URI means the save failed; otherwise startCropper returns an empty string
				// on success or an error message.
				errorMessage = saveImageUri == null ? context.getString(R.string.saveImageError) : startCropper(context, savedImageName, saveImageUri);
				if(errorMessage==null || errorMessage.equalsIgnoreCase(""))
					return 1;
				else return 0;
			}
				
			// Reached only by the share path after a target was dispatched without error.
			return 1;
		}	
		
		/**
		 * Runs on the UI thread after doInBackground, so the dialog and toast are handled here.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			
			if(loading !=null && loading.isShowing())
				loading.dismiss();
			
			// A result of 1 shows nothing, even when errorMessage holds text.
			if(result<=0)
				if(errorMessage!=null && !errorMessage.equalsIgnoreCase(""))
					Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();			
		}
		 
	}

	/*
	 * Gets image file path from our app, and return Uri that includes our package name
	 * and that is needed to pass it with Intent extra, to another app
	 * */
	public static Uri saveImageToInternalStorageAndGetUri(Context context, Bitmap shareableImage, String savedImageName, boolean saveToGallery){
	
		// Returns null when anything fails, because the catch below swallows every exception; each
		// caller checks for null and reports an error.
		Uri saveImageUri = null;
		
		try{
		
		File filename;
		
		if(saveToGallery)
		{
			// The gallery file uses the fixed name Constants.SAVED_IMAGE_NAME, so each save
			// overwrites the previous one, and no decoration is added.
			filename = new File(context.getCacheDir(), Constants.SAVED_IMAGE_NAME);
			// Open output stream and write image data.
			FileOutputStream stream = new FileOutputStream(filename);
			shareableImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.flush();
			stream.close();
		}
		else
		{
			// Enlarge the canvas by 1/10000 of the image width and center the image on it
			int borderWidth = shareableImage.getWidth()/20000;
			// Both sides come from the width, so the result is always square. For example, width
			// 1080 gives borderWidth 1080/20000 = 0 and a side of 10001*1080/10000 = 1080, which
			// is no border at all, while width 40000 gives borderWidth 2 and a side of 40004.
			final Bitmap resultBitmap = Bitmap.createBitmap(10001*shareableImage.getWidth()/10000, 10001*shareableImage.getWidth()/10000,  Bitmap.Config.ARGB_8888);
			Canvas shareImage = new Canvas(resultBitmap);
			shareImage.drawBitmap(shareableImage,borderWidth,borderWidth,null);
			
			//Draw Promo image on solved image
			Paint colorStrokes = new Paint();
			// slideMode "yes" picks the slide drawable. The overlay is read at the image width on
			// both sides and drawn at the same offset, so it covers the whole image.
			Bitmap decorationImage = ScalingPhotos.readImage(context, SettingsParser.slideMode.equalsIgnoreCase("yes") ? R.drawable.share_puzzle_slide : R.drawable.share_puzzle, shareableImage.getWidth(), shareableImage.getWidth());	
			shareImage.drawBitmap(decorationImage, borderWidth, borderWidth, colorStrokes);
									
			// The share file is named by the caller, and it is the file the cached share URI ends
			// up pointing at.
			filename = new File(context.getCacheDir(), savedImageName);
			// Open output stream and write image data.
			FileOutputStream stream = new FileOutputStream(filename);
			resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.flush();
			stream.close();
			// Only the bitmaps made here are recycled; the caller's shareableImage is left alone
			// so it can be saved again.
			if(resultBitmap!=null && !resultBitmap.isRecycled()){
				resultBitmap.recycle();
			}
			if(decorationImage!=null && !decorationImage.isRecycled()){
				decorationImage.recycle();
			}
			
		}			
		
		// The authority is the package name, so a FileProvider must be declared with that
		// authority. If it is not, getUriForFile throws and the method returns null.
		saveImageUri = FileProvider.getUriForFile(context, context.getPackageName(), filename);
		
		}
		catch(Exception ee){
		}
		return saveImageUri;
	}

	/*
	 * Creates Intent using our application fileprovider package name, and start application chooser to choose with which
	 * app to be shared
	 * */
	public static void shareVia(Activity context, String nameApp, Uri sharedImageUri, String text) throws Exception{
		// Builds one ACTION_SEND intent per matching activity, pinned to that exact component, and
		// shows them together in one chooser.
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
		
		HashSet<String> mapOfPackageNames = new HashSet<String>();
		
		if (!resInfo.isEmpty()){
		    for (ResolveInfo info : resInfo) {
		        
		    	 // Read access is granted to every image-accepting package, including ones the
		    	 // name filter skips below.
		    	 context.grantUriPermission(info.activityInfo.packageName, sharedImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        
		    	Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
		        targetedShare.setType("image/*"); 
		        
		        // With no name filter, every candidate is offered, but only the first activity of
		        // each package is kept.
		        if (nameApp.equalsIgnoreCase("")){	        	
		           			           
		            // The package that facebookInstalledOrNot checks gets only the image; every
		            // other target also gets the message text and a store link built from this
		            // app's package name.
		            if(!info.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana")){
			        	targetedShare.putExtra(Intent.EXTRA_TEXT, text + "\n" + "https://play.google.com/store/apps/details?id=" + context.getPackageName());
			        	targetedShare.putExtra(Intent.EXTRA_STREAM, sharedImageUri);
			      	}
		        	else{
			        	targetedShare.putExtra(Intent.EXTRA_STREAM, sharedImageUri);
			      	}
		            targetedShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		            targetedShare.setPackage(info.activityInfo.packageName);
		            targetedShare.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		            
		            // The set keeps the chooser from listing one app several times.
		            if(!mapOfPackageNames.contains(info.activityInfo.packageName))
		            {
		            	mapOfPackageNames.add(info.activityInfo.packageName);
		            	targetedShareIntents.add(targetedShare);
		            }
		        }
		        
		        else if(info.activityInfo.packageName.toLowerCase().contains(nameApp) || info.activityInfo.name.toLowerCase().contains(nameApp)){
		        	// Matching is a plain substring test on lowercased names, so "twi" accepts any
		        	// package or activity containing it. Here there is no per-package dedupe, so
		        	// one app can contribute several activities.
		        	if(!info.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana"))
		        	{
		        		targetedShare.putExtra(Intent.EXTRA_TEXT, text + "\n" + "https://play.google.com/store/apps/details?id=" + context.getPackageName());
		        		targetedShare.putExtra(Intent.EXTRA_STREAM, sharedImageUri);
		        	}
		        	else
		        	{
		        		targetedShare.putExtra(Intent.EXTRA_STREAM, sharedImageUri);
		        	}
		        	 targetedShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        	targetedShare.setPackage(info.activityInfo.packageName);
		            targetedShare.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		            targetedShareIntents.add(targetedShare);
		      	}	         
		    }						
		}			
		
		// The last collected intent becomes the chooser's main intent and the rest become extra
		// entries. An empty list makes remove(-1) throw, which doInBackground catches.
		Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), context.getString(R.string.shareDialogTitle));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));

		// The result comes back to the activity under the request code
		// Constants.START_SHARE_INTENT.
		context.startActivityForResult(chooserIntent,Constants.START_SHARE_INTENT);
	}

	/*
	 * Checks if facebook app is installed on device
	 * */
	public static boolean facebookInstalledOrNot(Context c){
	    // Installation is tested with getApplicationInfo, which throws NameNotFoundException when
	    // the package is absent.
	    String packageName = "com.facebook.katana";
		boolean app_installed = false;
	    try{
	        PackageManager pm = c.getPackageManager();
	        pm.getApplicationInfo(packageName, 0);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e){
	        app_installed = false;
	    }
	    return app_installed ;
	}
	
	/*
	 * Checks if instagram app is installed on device
	 * */
	public static boolean instagramInstalledOrNot(Context c){
	    // Uses the same getApplicationInfo test as facebookInstalledOrNot, with a different
	    // package name.
	    String packageName = "com.instagram.android";
		boolean app_installed = false;
	    try{
	        PackageManager pm = c.getPackageManager();
	        pm.getApplicationInfo(packageName, 0);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e){
	        app_installed = false;
	    }
	    return app_installed ;
	}

	/*
	 * Checks if twitter app is installed on device
	 * */
	public static boolean isTwitterInstalled(Context c){
		// Instead of an exact package lookup, this scans image/jpeg send targets for "twit" in the
		// package or activity name, so any app whose name matches counts as installed. The intents
		// built in the loop are discarded.
		PackageManager pm = c.getPackageManager();
		boolean installed = false;
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
		for (ResolveInfo info : resInfo) {
			Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
			targetedShare.setType("image/jpeg"); 
			if (info.activityInfo.packageName.toLowerCase().contains("twit") || info.activityInfo.name.toLowerCase().contains("twit")) {
				targetedShare.putExtra(Intent.EXTRA_TEXT, c.getString(R.string.sharedImageMessage));
				targetedShare.setPackage(info.activityInfo.packageName);
				targetedShareIntents.add(targetedShare);
				installed = true;
			}
		}
		return installed;
	}
	
	/*
	 * Checks if google plus app is installed on device
	 * */
	public static boolean isGooglePlusInstalled(Context mContext){
		// Exact package lookup, just like facebookInstalledOrNot.
		boolean app_installed = false;
		try
		{
			PackageManager pm = mContext.getPackageManager();
			pm.getApplicationInfo("com.google.android.apps.plus", 0);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			app_installed = false;
		}
		return app_installed ;
	}
	
	/*
	 * Load google plus app (if it is installed on device) with image uri as Intent Extra
	 * */
    public static String loadGooglePlus(Activity activity, Uri sharedImageUri, String textToShare){
    	// Returns an empty string when the activity starts; any exception from startActivity turns
    	// into the not-installed message.
    	String errorMessage = "";
        Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                .setText(textToShare + "\n" + "https://play.google.com/store/apps/details?id=" + activity.getPackageName())
                .setType("image/*")
                .setStream(sharedImageUri)        
                .getIntent()
                .setPackage("com.google.android.apps.plus");
        try {
        	activity.startActivity(shareIntent);
		} catch (Exception e) {
			errorMessage = activity.getString(R.string.googlePlusNotInstalledMessage);
		}
        
        return errorMessage;
    }

    /*
	 * Creates Intent using our application fileprovider package name, and start application chooser to choose with which
	 * app to be cropped
	 * */
	static String startCropper(Activity context, String savedImageName, Uri savedImageUri)
	{		
		// Offers the saved image to every activity handling Constants.CROP_INTENT, asking for a
		// square crop written as a timestamped JPEG into a public folder. Returns an empty string
		// on success or a message naming the failure.
		String errorMessage="";
	
		Intent crop = new Intent(Constants.CROP_INTENT);
		crop.setType("image/*");
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(crop, 0);

		File dcimDirectory = null;
		// The timestamp has one-second resolution, so two saves within the same second get the
		// same file name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		
		List<Intent> targetedCropIntents = new ArrayList<Intent>();
		// Folders are tried in the order DCIM, Pictures, Documents, Downloads; if none exists, the
		// method returns saveImageError.
		if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).exists()) {
			dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		} else if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).exists()) {
			dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} else if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).exists()) {
			dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		} else if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).exists()) {
			dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		}
		
		if(dcimDirectory!=null && dcimDirectory.exists())
		{
			if (!resInfo.isEmpty()){
				// The target file is kept in the static PuzzleSolvedActivity.file, where the
				// calling activity can find it once the crop returns.
				PuzzleSolvedActivity.file = new File(dcimDirectory.getAbsolutePath() +  File.separator + savedImageName + "_"+ timeStamp +".jpg");
				
				HashSet<String> mapOfPackageNames = new HashSet<String>();
				
				for (ResolveInfo info : resInfo) {
				       Intent cropIntent = new Intent(Constants.CROP_INTENT);				   
					   try {
						   cropIntent.setType("image/*");					 
								
						   cropIntent.setData(savedImageUri);					
						   // The cropper gets the destination as a file URI, while the input comes
						   // through the content URI set as the data.
						   cropIntent.putExtra("output", Uri.fromFile(PuzzleSolvedActivity.file));
						   
						   cropIntent.putExtra("crop", "true");
						   cropIntent.putExtra("aspectX", 1);
						   cropIntent.putExtra("aspectY", 1);
						   // Width and height both use the screen width, which keeps to the 1:1
						   // aspect set above.
						   cropIntent.putExtra("outputX", UIApplication.screenWidth);
						   cropIntent.putExtra("outputY", UIApplication.screenWidth);
						   cropIntent.putExtra("return-data", false);
						   cropIntent.putExtra("scale", true);
						   cropIntent.putExtra("savedImageName", savedImageName + "_"+ timeStamp +".jpg");
						   
						   cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						  	
					   } catch (Exception e) {
							e.printStackTrace();
						}
	
						// Pinning each intent to one component means the chooser lists that exact
						// activity.
						cropIntent.setPackage(info.activityInfo.packageName);
						cropIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
						
						if(!mapOfPackageNames.contains(info.activityInfo.packageName))
				        {
							mapOfPackageNames.add(info.activityInfo.packageName);
							targetedCropIntents.add(cropIntent);
				        }
				}		
				
				// resInfo is non-empty here and the first activity of each package is always
				// added, so the list holds at least one intent and remove cannot fail.
				Intent chooserIntent = Intent.createChooser(targetedCropIntents.remove(targetedCropIntents.size() - 1), context.getString(R.string.cropDialogTitle));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedCropIntents.toArray(new Parcelable[] {}));

				try {
					// The crop result returns under Constants.START_CROP_INTENT; a failed start
					// becomes the no-cropper message.
					context.startActivityForResult(chooserIntent,Constants.START_CROP_INTENT);
				} catch (Exception e) {
					errorMessage = context.getString(R.string.noCropperAppError);
				}
			}
			else
			{
				errorMessage = context.getString(R.string.noCropperAppError);
			}
		}
		else
			errorMessage = context.getString(R.string.saveImageError);
		
		return errorMessage;
	}
	
}
