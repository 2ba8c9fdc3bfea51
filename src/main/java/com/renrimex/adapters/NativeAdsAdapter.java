/*
 * Binds a list of CMSAd native ads into RecyclerView cards, one card per list entry. Each bind
 * sets a shortened title and the call-to-action text. It then starts an async image load that
 * reveals the image frame only once the bitmap arrives. Finally it registers that frame with the
 * ad for interaction and swaps in whatever extra view the ad supplies. The holder sizes the image
 * frame from the screen width when it is created, so every card shares one frame size.
 */
package com.renrimex.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renrimex.R;
import com.renrimex.UIApplication;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class NativeAdsAdapter extends RecyclerView.Adapter<NativeAdsAdapter.NativeAdItemHolder> implements View.OnClickListener{

    /**
     * Holds the caller's list reference as given; getItemCount reads its size live, so list
     * changes only show after the adapter is notified.
     */
    ArrayList<CMSAd> nativeAds;
    Activity activity;
    /**
     * Display options passed to every image load in onBindViewHolder.
     */
    DisplayImageOptions nativeAdImageOptions;

    public NativeAdsAdapter(Activity activity, ArrayList<CMSAd> nativeAds, DisplayImageOptions options) {
        this.nativeAds = nativeAds;
        this.activity = activity;
        nativeAdImageOptions = options;
    }

    @Override
    public NativeAdItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NativeAdItemHolder(LayoutInflater.from(activity).inflate(R.layout.native_ad_item_solved, parent, false));
    }

    @Override
    public void onBindViewHolder(final NativeAdItemHolder holder, int position) {
        // Titles over 30 characters are cut to their first 30 plus "...", so a 42-character name
        // shows as 33 characters; names of 30 or fewer pass unchanged.
        String nativeAdTitle = nativeAds.get(position).getName();
        holder.txtNativeAdTitle.setText(nativeAdTitle.length() > 30 ? nativeAdTitle.substring(0, 30) + "..." : nativeAdTitle);
        holder.txtNativeAdButtonTitle.setText(nativeAds.get(position).getCallToAction());

        // Hidden on every bind so a recycled holder does not show the previous ad's frame; only
        // onLoadingComplete makes it visible again, so a failed or cancelled load leaves it
        // hidden.
        holder.rlNativeAdImageHolder.setVisibility(View.INVISIBLE);
        ImageLoader.getInstance().displayImage(nativeAds.get(position).splashHorizontalLink(), holder.imgNativeAd, nativeAdImageOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.rlNativeAdImageHolder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        // Registers the image frame, not the whole card, as the ad's interactive area.
        nativeAds.get(position).registerViewForInteraction(activity, holder.rlNativeAdImageHolder);
        View mustView = nativeAds.get(position).mustIncludeView(activity);
        // Cleared first because holders are reused; without this a recycled card would keep the
        // previous ad's view and then gain another one.
        holder.rlMustViewHolder.removeAllViews();
        if (mustView != null) {
            holder.rlMustViewHolder.addView(mustView);
        }
    }

    @Override
    public int getItemCount() {
        return nativeAds.size();
    }

    @Override
    public void onClick(View v) {

    }

    class NativeAdItemHolder extends RecyclerView.ViewHolder {

        ImageView imgNativeAd;
        AutofitTextView txtNativeAdButtonTitle;
        AutofitTextView txtNativeAdTitle;
        RelativeLayout rlNativeAdImageHolder, rlMustViewHolder;
        LinearLayout llNativeItemRoot;

        public NativeAdItemHolder(View itemView) {
            super(itemView);
            imgNativeAd = (ImageView) itemView.findViewById(R.id.imgNativeAd);
            txtNativeAdButtonTitle = (AutofitTextView) itemView.findViewById(R.id.txtNativeAdButtonTitle);
            txtNativeAdTitle = (AutofitTextView) itemView.findViewById(R.id.txtNativeAdTitle);
            rlNativeAdImageHolder = (RelativeLayout) itemView.findViewById(R.id.rlNativeAdImageHolder);
            rlMustViewHolder = (RelativeLayout) itemView.findViewById(R.id.rlMustViewHolder);
            llNativeItemRoot = (LinearLayout) itemView.findViewById(R.id.llNativeItemRoot);

            // The frame is 70% of the screen width and 3/4 of that high: a 1080 px wide screen
            // gives 756 by 567.
            int itemWidth = Math.round(UIApplication.screenWidth*7/10.0f);
            int itemHeight = Math.round(itemWidth*3/4.0f);

            // Centered within its parent; these params replace the frame's inflated ones and need
            // a LinearLayout parent to apply.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
            llp.gravity = Gravity.CENTER;
            rlNativeAdImageHolder.setLayoutParams(llp);
        }
    }
}
