/*
 * Shows a three-column grid of puzzle categories, or, outside master-app mode, goes straight to
 * PuzzlesActivity with the configured category and closes. onCreate calls init, which sets up ads
 * and CMS, builds an error dialog and a cancellable loading dialog, and starts ParseXMLTask. The
 * task parses categories off the UI thread. Its onPostExecute then either fills the grid from
 * UIApplication.listOfAllCategories or shows the retry dialog. Picking a category opens
 * PuzzlesActivity with that category's code. onBackPressed and fullScreenADclosedForActionID share
 * cmsShouldExit, so after a back press the activity closes once the exit ad closes or fails to
 * show.
 */
package com.renrimex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import android.widget.RelativeLayout.LayoutParams;

import com.telvoza.helpers.TelvoZa;
import com.renrimex.adapters.CustomRecyclerAdapter;
import com.renrimex.adapters.GridSpacingItemDecoration;
import com.renrimex.customComponents.CountDownTimer;
import com.renrimex.helpers.FireInterstitalOnStartHelper;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Category;
import com.renrimex.parsers.CategoriesParser;
import com.renrimex.parsers.SettingsParser;
import com.kovacnicaCmsLibrary.CMSFragmentActivity;
import com.kovacnicaCmsLibrary.CMSMain;

import java.util.ArrayList;

public class MainActivity extends CMSFragmentActivity implements CustomRecyclerAdapter.ICategorySelected {
	Intent intent;
	/**
	 * isInActivity is true from onResume until onStop and gates the start interstitial.
	 * fillingListTaskCancelled is set when the user cancels the loading dialog.
	 */
	boolean isInActivity, fillingListTaskCancelled;
	AlertDialog errorDialog;
	RecyclerView rvContent;
	ProgressDialog loading;
	ParseXMLTask mParseXMLTask;
	ArrayList<Category> localListOfCategories;
	/**
	 * Set by the first back press that the CMS does not consume, and read when a later back press
	 * arrives or the exit ad closes.
	 */
	boolean cmsShouldExit = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		init();
	}

	@SuppressLint("NewApi")
	void handleTaskExecution(AsyncTask<Void, Void, Integer> asyncTaskToHandle){
		 if (asyncTaskToHandle != null) {
	        	// executeOnExecutor with the thread pool lets the task run alongside other
	        	// AsyncTasks. Older platforms lack that method, so they fall back to execute().
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	        		asyncTaskToHandle.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);        			
	        	else           		
	        		asyncTaskToHandle.execute();
	        }
	}

	public void init(){
		// The CMS starts only in master mode. Its flag is true when the CMSfromServer string
		// equals "YES", ignoring case.
		if (UIApplication.MASTER_APP_MODE)
			CMSMain.startCMS(getString(R.string.CMSfromServer).equalsIgnoreCase("YES"));
		FireInterstitalOnStartHelper.getInstance().onActivityCreate(this, null);
		
		// In slide mode the puzzle view is removed from the layout.
		if (SettingsParser.slideMode.equalsIgnoreCase("YES"))
			findViewById(R.id.puzzle).setVisibility(View.GONE);
		Utils.darkSoftKey(this);
		rvContent = (RecyclerView) findViewById(R.id.rvContent);
		DialogInterface.OnClickListener onClickRetry = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// an AsyncTask can only run once, so retry with a fresh one
				mParseXMLTask = new ParseXMLTask(getApplicationContext());
				handleTaskExecution(mParseXMLTask);
			}
		};
		DialogInterface.OnClickListener onClickCancel = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};


		 // Retry starts a fresh parse and Cancel closes the activity. Outside touches are ignored,
		 // so the user must pick one of the two.
		 errorDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.noInternetError)).setPositiveButton(getString(R.string.dialogRetry), onClickRetry).setNegativeButton(getString(R.string.dialogCancel), onClickCancel).create();
		 errorDialog.setCanceledOnTouchOutside(false);
		 
		 
		 loading = new ProgressDialog(this);
		 loading.setMessage(getString(R.string.txtLoading));
		 loading.setCanceledOnTouchOutside(false);
		 
		 // Cancelling the loading dialog, for example with the back key, cancels a running parse
		 // with interruption and then closes the activity.
		 loading.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mParseXMLTask!=null && !mParseXMLTask.isCancelled()) {
					fillingListTaskCancelled = true;
					mParseXMLTask.cancel(true);
				}
				finish();
			}
		});
		
		 // The bonus time is converted from seconds to milliseconds as a long, so 3600 seconds
		 // gives 3,600,000 ms without any int overflow.
		 TelvoZa.getInstance().initTelvoZa(this, SettingsParser.bonusTimeInSeconds * 1000L, R.drawable.ic_launcher, getString(R.string.notificationTitle), getString(R.string.notificationMessage), getString(R.string.notificationMessage), R.raw.reward_ready);
		 // The task is created in both modes, but it only runs in master mode.
		 mParseXMLTask = new ParseXMLTask(getApplicationContext());
		 
		 if (UIApplication.MASTER_APP_MODE)
			 handleTaskExecution(mParseXMLTask);
		 else
		 {
			    // In non-master mode the grid is skipped and the activity finishes right after
			    // forwarding.
			    intent = new Intent(this, PuzzlesActivity.class);
			    intent.putExtra("selectedCategory", SettingsParser.category);
				startActivity(intent);
				finish();			 
		 }
	
	}
	
	@Override
	public void bannerAvaiableForActionID(String _actionID) {
		Utils.addBannerToLayout(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder), _actionID);	
	}
	
	
	@Override
	public void bannerUnavaibleForActionID(String _actionID) {
		super.bannerUnavaibleForActionID(_actionID);
		// The ad holder is hidden only when the unavailable action is the main banner, not for
		// other action IDs.
		if (_actionID.equalsIgnoreCase(getString(R.string.cms_banner)))
			findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
	}
	
	@Override
	public void startInterstitialAvaiableForActionID(String actionID) {
		if (UIApplication.MASTER_APP_MODE){
			// The start interstitial is shown only while this activity is in the foreground and
			// the helper allows it, which depends on the first-launch setting.
			if (actionID.equalsIgnoreCase(getString(R.string.cms_appStart)) && isInActivity )
				if (FireInterstitalOnStartHelper.getInstance().checkForFireStartInterstitial(this, SettingsParser.showStartInterstitialOnFirstLunch))
					CMSMain.showStartInterstitialForActionID(this, getString(R.string.cms_appStart));
		}
	}
	

	@Override
	public void stickeeAvaiableForActionID(String _actionID) {
		super.stickeeAvaiableForActionID(_actionID);
		// Any exception from showing the stickee is swallowed, so a failure leaves the screen
		// unchanged.
		try {
			CMSMain.showStickeeForActionID(this, _actionID);
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public void stickeeViewAvaiableForActionID(String _actionID) {
		super.stickeeViewAvaiableForActionID(_actionID);
		RelativeLayout stickyR = (RelativeLayout) findViewById(R.id.stickyR);
		// This only runs when the layout has a stickyR container. Any earlier sticky view is
		// replaced by the new one, sized as a square of stickeeSize.
		if (stickyR!=null){
			ViewGroup sticky = CMSMain.stickyViewForActionID(this, getString( R.string.cms_stickeez));
			if (sticky!=null){
				sticky.setLayoutParams(new LayoutParams(UIApplication.stickeeSize, UIApplication.stickeeSize));
				stickyR.removeAllViews();
				stickyR.addView(sticky);
			}
		}
			
	}
	
	@Override
	public void onCMSReady(boolean _success) {
			
	}

	public class ParseXMLTask extends AsyncTask<Void, Void, Integer> {
		Context context;

		public ParseXMLTask(Context context) {
			this.context = context;
		}
		@Override
		protected void onPreExecute() {
			// The dialog is not shown on an activity that is already finishing, and it is not
			// shown twice.
			if (!isFinishing() && loading!=null && !loading.isShowing()) {
				loading.show();
			}
			
			// start showing loading dialog
		}
		@Override
		protected Integer doInBackground(Void... params) {
			// The result starts at 0, so a parser exception counts as failure and leads to the
			// error dialog.
			int resultOfExecution=0;
				try {
					resultOfExecution = new CategoriesParser().parseXML(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			return resultOfExecution;
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			// The loading dialog is dismissed after a 200 ms timer rather than at once. onTick,
			// every 100 ms, does nothing.
			CountDownTimer timer = new CountDownTimer(200,100) {

				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					if (loading!=null && loading.isShowing())
						loading.dismiss();
				}


			};
			timer.start();
			// A positive result means success. Whether the result is greater than 1 is passed to
			// the adapter as its last argument.
			if (result > 0) {
				if (UIApplication.listOfAllCategories!=null &&UIApplication.listOfAllCategories.size()>0) {
					// The local list is created once and then cleared on later runs, so it holds a
					// copy of the global categories.
					if (localListOfCategories == null)
						localListOfCategories = new ArrayList<Category>();
					else
						localListOfCategories.clear();
					
					localListOfCategories.addAll(UIApplication.listOfAllCategories);
					
					
					rvContent
							.setLayoutManager(new GridLayoutManager(getApplicationContext(),3));
					rvContent.setAdapter(new CustomRecyclerAdapter(MainActivity.this,localListOfCategories,null,result > 1));

					rvContent.setHasFixedSize(true);
					// Three columns here match the span of the GridLayoutManager above.
					rvContent.addItemDecoration(new GridSpacingItemDecoration(3, UIApplication.gridCellSpacing, false,
							true));
					
				}
				
			} else {
				// A zero or negative result shows the retry dialog, unless it is already showing.
				if (errorDialog!=null && !errorDialog.isShowing())
					errorDialog.show();
			}
		}

	}
	
	
	@Override
	public void onRewardForVideo() {
		Utils.addRewardHints(this,true, Constants.WATCH_VIDEO_REWARD_HINTS);
	}
	
	@Override
	public void onCategorySelected(String code) {
	    // The category code goes to PuzzlesActivity under the "selectedCategory" key, the same key
	    // used in non-master mode.
	    intent = new Intent(this, PuzzlesActivity.class);
	    intent.putExtra("selectedCategory", code);
		startActivity(intent);
		Utils.startActivityAnimation(MainActivity.this);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isInActivity = true;
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		isInActivity = false;
	}
	
	@Override
	public void onBackPressed() {
		// When the CMS consumes the back press, the activity finishes only if exit was already
		// requested. Otherwise the exit interstitial is requested, and the activity finishes at
		// once if no ad is shown.
		if (CMSMain.onBackPressed())
		{
			if (cmsShouldExit)
				finish();
		}
		else
		{
			cmsShouldExit = true;
			if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_app_exit)))
				finish();				
		}
	}
	
	@Override
	public void fullScreenADclosedForActionID(String actionID) {
		// The activity finishes only when the closed ad is the exit interstitial that
		// onBackPressed triggered.
		if (actionID.equalsIgnoreCase(getString(R.string.cms_app_exit)) && cmsShouldExit){
			finish();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(Constants.LOG_TAG, "onDestroy()");
	

	}
	


}
