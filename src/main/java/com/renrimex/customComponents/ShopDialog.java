/*
 * Full-screen shop popup that lists reward and purchase rows in a vertical RecyclerView and runs a
 * daily-reward footer. onCreate sizes the content box from the screen and from whether the
 * enableInApps string is YES, wires the buttons, then builds the rows for the tab remembered in
 * UIApplication.SHOP_TAB_HINTS. The footer moves between two states: a countdown fed by
 * onTimeTick, and a collect button armed by dailyRewardAvailable when the reward is ready or
 * onTimeFinish fires. collectDailyReward grants the hints and returns the footer to countdown.
 * Each tab switch rebuilds the list and installs a fresh ShopRecyclerAdapter, and dismissal
 * notifies the host through IOnShopDialogChanges.
 */
package com.renrimex.customComponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvoza.helpers.TelvoZa;
import com.telvoza.helpers.DRObserver;
import com.renrimex.Constants;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.adapters.VerticalSpaceItemDecoration;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.ShopItem;
import com.renrimex.parsers.SettingsParser;
import com.kovacnicaCmsLibrary.CMSMain;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

/**
 * Acts as its own click listener for the close, tab and footer views, and as the DRObserver that
 * receives countdown ticks and the finish signal for the daily reward.
 */
public class ShopDialog extends CustomPopupDialog implements View.OnClickListener, DRObserver {
 
	/************************* Variable Declarations ***************************/
	
	RelativeLayout rlFooter, rlContentHolder,rlPuzzlesTabTitle;
	ImageView btnClose,btnHints,btnPuzzles,imgBluredBgd;
	AutoResizeTextView txtDailyRewardTimer;
	TextView txtInAppTitle,txtNoInAppTitle,txtNumOfHints;
	RecyclerView rvContent;
    /**
     * Rows of the current tab; rebuilt on every tab switch and read by the adapter's bind step
     * through ShopDialog.this.
     */
    ArrayList<ShopItem> listOfShopItems;
    /**
     * Null until setShopDialogChangesListener is called, in which case dismiss notifies nobody.
     */
    IOnShopDialogChanges onShopDialogChangesListener;
    ArrayList<?> listOfInApps;	
	/**
	 * The constructor's context, kept so each new adapter is built with it.
	 */
	Context context;
	
	/************************* Methods for Showing Dialog ***************************/
	
	public interface IOnShopDialogChanges {
		void onShopDialogDismiss();
	}
	
	public ShopDialog(Context context){
		super(context);
		this.context=context;
	}
	
	/**
	 * The argument must implement IOnShopDialogChanges, otherwise the cast throws
	 * ClassCastException.
	 */
	public void setShopDialogChangesListener(Context activity){
		onShopDialogChangesListener = (IOnShopDialogChanges) activity;
	}
	 
	/************************* Methods Android Lifecycle ***************************/
	
	@Override
	protected void onStart() {
		super.onStart();
		// Hands this dialog, as the observer, to the shared reward helper when it becomes visible;
		// the onStop call below is its counterpart when it is hidden.
		TelvoZa.getInstance().onResume(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		TelvoZa.getInstance().onStop(this);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.shop_dialog_layout);
	    // Stretches the window to the whole screen so the blurred background can cover it, while
	    // the content box is sized separately below.
	    this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    
	    imgBluredBgd = (ImageView) findViewById(R.id.imgBluredBgd);
	    rlContentHolder = (RelativeLayout) findViewById(R.id.rlContentHolder);
	    rlFooter = (RelativeLayout) findViewById(R.id.rlFooter);
	    btnHints = (ImageView) findViewById(R.id.btnHints);
	    btnPuzzles = (ImageView) findViewById(R.id.btnPuzzles);
	    rvContent = (RecyclerView)findViewById(R.id.rvContent);
	    txtInAppTitle = (TextView)findViewById(R.id.txtInAppTitle);
	    // The title views are optional in the layout, hence the null checks; the colour settings
	    // must be hex digits without '#', since Color.parseColor throws IllegalArgumentException
	    // on anything else.
	    if(txtInAppTitle != null)
	    	txtInAppTitle.setTextColor(Color.parseColor("#"+SettingsParser.inappTitleColor));
	    txtNoInAppTitle = (TextView)findViewById(R.id.txtNoInAppTitle);
	    if(txtNoInAppTitle != null)
	    	txtNoInAppTitle.setTextColor(Color.parseColor("#"+SettingsParser.inappTitleColor));
	    
	    // These params are edited in place and only take effect once handed back with
	    // setLayoutParams at the end of either branch.
	    RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)rlContentHolder.getLayoutParams();	
	    
		// With in-apps on, both tabs are live; width is 70% above 6.5 inches and 90% otherwise,
		// and height is 80%, so a 1080x1920 phone gets 972x1536 px. A screen of exactly 9 inches
		// matches neither tablet condition and gets 90%.
		if(getContext().getString(R.string.enableInApps).equalsIgnoreCase("YES")){	
			findViewById(R.id.rlInNoAppHintsTitle).setVisibility(View.VISIBLE);
			if(UIApplication.screenInches > 9){							
				// Multiplying before dividing keeps integer precision: 1280*7/10 gives 896.
				rllp.width = ((UIApplication.screenWidth*7)/10);	
			}else if(UIApplication.screenInches > 6.5 && UIApplication.screenInches < 9){
				/**** Changes for 7" tablet ScreenSize > 6.5 && ScreenSize < 9 ***/
				rllp.width = ((UIApplication.screenWidth*7)/10);	
			}else{			
				rllp.width = ((UIApplication.screenWidth*9)/10);
			}
			rllp.height = (UIApplication.screenHeight*8)/10;		
			findViewById(R.id.rlContentHolder).setLayoutParams(rllp);
			// The tab buttons get listeners only in this branch, so with in-apps off they never
			// switch tabs.
			btnHints.setOnClickListener(this);
			btnPuzzles.setOnClickListener(this);
		}else {
			// With in-apps off, zero weights stop the tabs and the two spacer views from taking
			// any share of the extra space, and the title row gets weight 206 instead.
			LinearLayout.LayoutParams lllp1 = (LinearLayout.LayoutParams)findViewById(R.id.rlHints).getLayoutParams();
			lllp1.weight = 0;
			LinearLayout.LayoutParams lllp2 = (LinearLayout.LayoutParams)findViewById(R.id.rlPuzzles).getLayoutParams();
			lllp2.weight = 0;
			findViewById(R.id.rlPuzzlesTabTitle).setVisibility(View.GONE);
			
			LinearLayout.LayoutParams lllp3 = (LinearLayout.LayoutParams)findViewById(R.id.viewShopDialogEmpty1).getLayoutParams();
			lllp3.weight = 0;
			
			lllp3 = (LinearLayout.LayoutParams)findViewById(R.id.viewShopDialogEmpty2).getLayoutParams();
			lllp3.weight = 0;
			
			lllp3 = (LinearLayout.LayoutParams)findViewById(R.id.rlInNoAppHintsTitle).getLayoutParams();
			lllp3.weight = 206;			
			rllp.width = ((UIApplication.screenWidth*9)/10);
			// The cast applies to the pixel dimension before the multiply, so a footerHeight of
			// 100.7 px gives 100*4 = 400.
			rllp.height = (int)getContext().getResources().getDimension(R.dimen.footerHeight)*4;
			if(UIApplication.screenInches > 6.5){
				rllp.width = ((UIApplication.screenWidth*7)/10);					
				// Larger screens get 3.5 footer heights: with a footerHeight of 100 px,
				// 100*350/100 = 350.
				rllp.height = ((int)getContext().getResources().getDimension(R.dimen.footerHeight)*350)/100;	
				// The pixel value of the dimension is passed on as a dip count and converted again
				// by Utils.convertDipToPixels.
				rvContent.getLayoutParams().height = Utils.convertDipToPixels((int)getContext().getResources().getDimension(R.dimen.headerHeight), getContext());
			}else{
				rvContent.getLayoutParams().height = Utils.convertDipToPixels((int)getContext().getResources().getDimension(R.dimen.footerHeight)+20, getContext());
			}
			
			findViewById(R.id.rlContentHolder).setLayoutParams(rllp);
		}
	    
	    btnClose = (ImageView) findViewById(R.id.btnClose);
	    btnClose.setOnClickListener(this);
			    
	    txtDailyRewardTimer = (AutoResizeTextView)findViewById(R.id.txtDailyRewardTimer);		
	    txtDailyRewardTimer.setTextColor(Color.parseColor("#"+SettingsParser.dailyRewardTimerColor));
		txtNumOfHints = (TextView)findViewById(R.id.txtNumOfHints);		
		txtNumOfHints.setTextColor(Color.parseColor("#"+SettingsParser.dailyRewardRewardColor));		
		txtNumOfHints.setText(String.valueOf(SettingsParser.bonusHints));
		
	    // The blurred image is a shared bitmap prepared elsewhere in the app; if it is absent, the
	    // layout's own background stays.
	    if(UIApplication.bluredBgdImage != null){
	    	imgBluredBgd.setImageBitmap(UIApplication.bluredBgdImage);
	    	imgBluredBgd.setScaleType(ImageView.ScaleType.FIT_XY);
	    }
	    
	    // When a reward is ready, the footer becomes a collect button; otherwise its click is
	    // removed and the countdown from onTimeTick fills it.
	    if(TelvoZa.getInstance().isDailyRewardAvailable(getContext()))
	    	dailyRewardAvailable();	
	    else
	    	rlFooter.setOnClickListener(null);
	    
	    rvContent.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL, false));
	    // Tells RecyclerView that its own size does not depend on the adapter's contents, so
	    // content changes need no relayout of the list itself.
	    rvContent.setHasFixedSize(true);

	    // Adds 5 dp of vertical space between rows.
	    rvContent.addItemDecoration(new VerticalSpaceItemDecoration(Utils.convertDipToPixels(5.0F, getContext())));
	    // Opens on whichever tab was last selected, because the flag lives in UIApplication and
	    // outlives this dialog.
	    fillShopListWitItems(UIApplication.SHOP_TAB_HINTS);	    
	}
	
	/************************* Methods for Event Handling ***************************/
	
	private void fillShopListWitItems(boolean selectedShopTabHints){
		// Empties the list still held by the adapter about to be replaced; a new list is then
		// created so the new adapter gets its own.
		if (listOfShopItems != null) {
			listOfShopItems.clear();
		}
		listOfShopItems = new ArrayList<ShopItem>();
		
		// The hints tab gets six rows in this order: video, two hints packs, category pack, remove
		// ads, restore. The puzzles tab, and the in-apps-off case, get only the video row.
		if(getContext().getString(R.string.enableInApps).equalsIgnoreCase("YES")){
			if(selectedShopTabHints){
				btnHints.setImageResource(R.drawable.hints_tab_sel);
				btnPuzzles.setImageResource(R.drawable.puzzles_tab);
				listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_WATCH_VIDEO, -1));
				listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_HINTS_PACK, -1));
				listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_HINTS_PACK, -1));
				listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_CATEGORY_PACK, -1));
				listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_REMOVE_ADS, -1));
				listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_RESTORE_PURCHASES, -1));
			}else{
				btnPuzzles.setImageResource(R.drawable.puzzles_tab_sel);
				btnHints.setImageResource(R.drawable.hints_tab);
				listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_WATCH_VIDEO, -1));
			}
		}else{
			listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_WATCH_VIDEO, -1));
		}
		
		// A new adapter on each call, so every row is bound again with the current tab's list.
		rvContent.setAdapter(new ShopRecyclerAdapter(context,listOfShopItems,listOfInApps));			
	}
	
	@Override
	public void onTimeTick(long countDownTime) {
		// Ticks can arrive after collection hides the timer; making it visible here keeps the
		// countdown on screen.
		if(txtDailyRewardTimer!=null){
			txtDailyRewardTimer.setVisibility(View.VISIBLE);
			Utils.displayTimer(countDownTime, txtDailyRewardTimer, true);
		}
	}

	@Override
	public void onTimeFinish() {
		// When the countdown ends, the footer switches straight to its collect state without
		// reopening the dialog.
		dailyRewardAvailable();
	}
	
	/**
	 * Hides the countdown and the hint count, swaps in the collect artwork and arms the footer
	 * click; collectDailyReward undoes each of these steps.
	 */
	private void dailyRewardAvailable(){
		if(txtDailyRewardTimer!=null)
			txtDailyRewardTimer.setVisibility(View.GONE);
		if(txtNumOfHints!=null)
			txtNumOfHints.setVisibility(View.GONE);
		if(rlFooter!=null){
			rlFooter.setBackgroundResource(R.drawable.collect_reward_shop);	
			rlFooter.setOnClickListener(this);	
		}
	}	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.rlFooter:				
				// Checks availability again so a click that arrives after collection, or before
				// the reward is ready, does nothing.
				if(TelvoZa.getInstance().isDailyRewardAvailable(getContext()))
					collectDailyReward();
				break;
			case R.id.btnClose:
				dismiss();
				break;
			case R.id.btnHints:
			case R.id.btnPuzzles:	
				// Both tab buttons share one case; the flag is true only for the hints button and
				// is stored globally so onCreate can restore it.
				UIApplication.SHOP_TAB_HINTS = v.getId() == R.id.btnHints;
				fillShopListWitItems(UIApplication.SHOP_TAB_HINTS);
				break;
		}
	}
	
	void collectDailyReward(){
		// The order here is UI first, then the grant of SettingsParser.bonusHints, then restarting
		// the wait.
		SoundManager.getInstance(getContext()).playSounds(R.raw.collect_reward);
		if(rlFooter!=null)
			rlFooter.setBackgroundResource(R.drawable.reward_counter_shop);
		if(txtNumOfHints!=null)
			txtNumOfHints.setVisibility(View.VISIBLE);	
		txtDailyRewardTimer.setVisibility(View.VISIBLE);	
		Utils.addRewardHints(getContext(), false, SettingsParser.bonusHints);
		// The long literal makes the multiply 64-bit, so a wait of 86400 s becomes 86,400,000 ms
		// without int overflow.
		TelvoZa.getInstance().rewardCollected(getContext(), SettingsParser.bonusTimeInSeconds*1000L);
		// Removing the listener last stops a second tap from collecting twice before the footer is
		// re-armed.
		rlFooter.setOnClickListener(null);
	}
	
	@Override
	public void dismiss() {
		// Because the override is on dismiss(), the host is told after the window closes, on any
		// path that ends in dismiss(), not just btnClose.
		super.dismiss();
		if( onShopDialogChangesListener != null)
			onShopDialogChangesListener.onShopDialogDismiss();
	}
	
	/************************* Inner Classes ***************************/

	/**** Inner Class: ShopRecyclerAdapter ****/
	
	class ShopRecyclerAdapter extends RecyclerView.Adapter<ShopRecyclerAdapter.ItemHolder> {
		
		Context context;
		LayoutInflater layoutInflater;
		ArrayList<?> listOfItems;			
		DisplayImageOptions options;
		
		/**
		 * Only the first list is kept; rows are bound by position against it.
		 */
		public ShopRecyclerAdapter(Context context,ArrayList<ShopItem> listOfShopItems,ArrayList<?> listOfInAppItems){
			this.context = context;
			this.layoutInflater = LayoutInflater.from(context);	
			this.listOfItems = listOfShopItems;
			// Every load state falls back to the launcher icon; RGB_565 uses 2 bytes per pixel
			// instead of ARGB_8888's 4, and RoundedBitmapDisplayer rounds corners by 8 dp.
			options = new DisplayImageOptions.Builder()
											.showImageOnLoading(R.drawable.ic_launcher)
											.showImageForEmptyUri(R.drawable.ic_launcher)
											.showImageOnFail(R.drawable.ic_launcher)
											.bitmapConfig(Bitmap.Config.RGB_565)
											.displayer(new RoundedBitmapDisplayer(Utils.convertDipToPixels(8.0F, context)))
											.build();
		}
		 
		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemHolder(layoutInflater.inflate(R.layout.shop_item, parent, false));
		}

		@Override
		public void onBindViewHolder(ItemHolder holder, int position) {

			// Each row restores the shared defaults first (visible price, weights 75 and 40,
			// default colours), because rows are recycled and the restore and video branches below
			// change them.
			holder.rlInAppPrice.setVisibility(View.VISIBLE);
			// a recycled row: no click from a video row, the weights from a restore row back to the layout's
			holder.rlInAppItemRoot.setOnClickListener(null);
			((LinearLayout.LayoutParams)holder.rlInAppTitle.getLayoutParams()).weight = 75;
			LinearLayout.LayoutParams lllp0 = (LinearLayout.LayoutParams)holder.rlInAppPrice.getLayoutParams();
			lllp0.weight = 40;
			holder.rlInAppPrice.setLayoutParams(lllp0);
			holder.txtInAppPrice.setTextColor(Color.parseColor("#"+SettingsParser.packPriceColor));
			holder.txtInAppTitle.setTextColor(Color.parseColor("#"+SettingsParser.nameTextColor));   
			
			// The row type is read from the dialog's list, the same object this adapter was given,
			// so positions match getItemCount.
			if(ShopDialog.this.listOfShopItems.get(position).shopItemType == Constants.SHOP_ITEM_TYPE_WATCH_VIDEO){
				holder.rlInAppItemRoot.setBackgroundResource(R.drawable.watch_video_tab);	
				// INVISIBLE rather than GONE keeps the price cell's space, so the title stays
				// where the other rows have it.
				holder.rlInAppPrice.setVisibility(View.INVISIBLE);
				
				holder.txtInAppTitle.setText(String.valueOf(SettingsParser.bonusHints)+" "+getContext().getString(R.string.txtHints));	
				holder.rlInAppItemRoot.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						// Tries to show a reward video for the action id from the cms_reward
						// string; on success it flags UIApplication.isRewardVideoStarted, and
						// otherwise it shows a short toast.
						if(CMSMain.showVideoRewardlForActionID(context, context.getString(R.string.cms_reward))){
							UIApplication.isRewardVideoStarted = true;
						}else{
							Toast.makeText(context,getContext().getString(R.string.rewardVideoUnavailable),Toast.LENGTH_SHORT).show();
						}
					}
				});
			}else if(ShopDialog.this.listOfShopItems.get(position).shopItemType == Constants.SHOP_ITEM_TYPE_HINTS_PACK){
				holder.rlInAppItemRoot.setBackgroundResource(R.drawable.shop_tab_1);
			}else if(ShopDialog.this.listOfShopItems.get(position).shopItemType == Constants.SHOP_ITEM_TYPE_REMOVE_ADS){
				holder.rlInAppItemRoot.setBackgroundResource(R.drawable.remove_ads);
				holder.txtInAppTitle.setText(getContext().getString(R.string.inAppRemoveAds));
				// Overrides the pack price colour set above with the remove-ads colour for this
				// row only.
				holder.txtInAppPrice.setTextColor(Color.parseColor("#"+SettingsParser.removeAdsPriceColor));
			}else if(ShopDialog.this.listOfShopItems.get(position).shopItemType == Constants.SHOP_ITEM_TYPE_RESTORE_PURCHASES){
				holder.rlInAppItemRoot.setBackgroundResource(R.drawable.restore_inapp);
				
				LinearLayout.LayoutParams lllp1 = (LinearLayout.LayoutParams)holder.rlInAppTitle.getLayoutParams();
				// The title takes the price cell's share (weight 115 against 0), and the price
				// cell is also set GONE, so the restore text spans the row.
				lllp1.weight = 115;
				holder.rlInAppTitle.setLayoutParams(lllp1);
				
				LinearLayout.LayoutParams lllp2 = (LinearLayout.LayoutParams)holder.rlInAppPrice.getLayoutParams();
				lllp2.weight = 0;
				holder.rlInAppPrice.setLayoutParams(lllp2);
				holder.rlInAppPrice.setVisibility(View.GONE);
				
				holder.txtInAppTitle.setText(getContext().getString(R.string.inAppRestore));
			}else if(ShopDialog.this.listOfShopItems.get(position).shopItemType == Constants.SHOP_ITEM_TYPE_CATEGORY_PACK){
				holder.rlInAppItemRoot.setBackgroundResource(R.drawable.shop_tab_2);
				
				// Uses the second entry of UIApplication.listOfPuzzles, so that list needs at
				// least two entries or get(1) throws IndexOutOfBoundsException.
				ImageLoader.getInstance().displayImage(UIApplication.listOfPuzzles.get(1).icon, holder.imgInAppImage, options);	
				holder.txtInAppTitle.setText(UIApplication.listOfPuzzles.get(1).name);
			}
		}


		@Override
		public int getItemCount() {
			// Counts the list passed in at construction, which is the same object the bind step
			// indexes.
			return listOfItems.size();
		}
		
		/**** Inner Class: ItemHolder ****/
		
	     class ItemHolder extends RecyclerView.ViewHolder {
	    	 	/**
	    	 	 * Views are looked up once per inflated row, so binding a recycled row needs no
	    	 	 * findViewById calls.
	    	 	 */
	    	 	RelativeLayout rlInAppItemRoot,rlInAppImage,rlInAppTitle,rlInAppPrice;
	    	 	ImageView imgInAppImage;
				TextView txtInAppTitle,txtInAppPrice;
	    	 
	    	 	public ItemHolder(View itemView) {
	                super(itemView); 	                	 

	                rlInAppItemRoot = (RelativeLayout)itemView.findViewById(R.id.rlInAppItemRoot);
	                rlInAppImage = (RelativeLayout)itemView.findViewById(R.id.rlInAppImage);
	                rlInAppTitle = (RelativeLayout)itemView.findViewById(R.id.rlInAppTitle);
	                rlInAppPrice = (RelativeLayout)itemView.findViewById(R.id.rlInAppPrice);
	                
	                imgInAppImage = (ImageView)itemView.findViewById(R.id.imgInAppImage);
	                txtInAppTitle = (TextView)itemView.findViewById(R.id.txtInAppTitle);
	                txtInAppPrice = (TextView)itemView.findViewById(R.id.txtInAppPrice);	                	                
	            }	            
	         }	 
	    }
	
}
