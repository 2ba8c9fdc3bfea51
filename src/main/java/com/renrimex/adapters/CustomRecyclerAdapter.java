/*
 * Fills a RecyclerView with either a grid of categories or a mixed grid of puzzles and ad cells.
 * The mode is fixed in the constructor by the type of the first list element. In mixed mode each
 * Item supplies its view type and an indexInOriginList that points into
 * UIApplication.listOfPuzzles or into the native-ad list. Clicks are ignored while
 * HeaderFragment.shopPressedLock is set. Otherwise a click either reports the category to the
 * hosting activity through ICategorySelected, or stores the puzzle in
 * UIApplication.currentSelectedPuzzle and opens LevelSetupActivity. Image cells are sized to
 * squares from the screen width and grid spacing in UIApplication.
 */
package com.renrimex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrimex.Constants;
import com.renrimex.LevelSetupActivity;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.customComponents.HeaderFragment;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Category;
import com.renrimex.models.Item;
import com.renrimex.models.PuzzleGame;
import com.renrimex.parsers.SettingsParser;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class CustomRecyclerAdapter extends RecyclerView.Adapter<CustomRecyclerAdapter.ItemHolder>{

    Activity context;
    LayoutInflater layoutInflater;
    ArrayList<?> listOfItems;
    ArrayList<CMSAd> listOfNativeAds;
    RelativeLayout.LayoutParams paramsPuzzleImage;
    DisplayImageOptions options;
    DisplayImageOptions nativeAdOptions;
    DisplayImageOptions originalOptions;
    ICategorySelected categorySelectedListener;
    /**
     * Overwritten on each native-ad bind with that item's index into listOfNativeAds.
     */
    int nativeAdIndexCounter = 0;
    boolean generateCategories;
    boolean readInternal;

    /**
     * The list must not be empty, since get(0) decides the mode. In category mode the activity
     * must implement ICategorySelected, or the cast below throws ClassCastException.
     */
    public CustomRecyclerAdapter (Activity context, ArrayList<?> list, ArrayList<CMSAd> listOfNativeAds, boolean readInternal)
    {
        this.context = context;
        generateCategories = list.get(0) instanceof Category;
        layoutInflater = LayoutInflater.from(context);
        listOfItems = list;
        this.listOfNativeAds = listOfNativeAds;
        // Grid images show the same placeholder while loading, for an empty URI and on failure,
        // and are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading_item)
                .showImageForEmptyUri(R.drawable.loading_item)
                .showImageOnFail(R.drawable.loading_item)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Same as options except that nothing is written to disk.
        nativeAdOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading_item)
                .showImageForEmptyUri(R.drawable.loading_item)
                .showImageOnFail(R.drawable.loading_item)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        originalOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        this.readInternal = readInternal;

        if (generateCategories)
            categorySelectedListener = (ICategorySelected)context;

       // three columns separated by two spacings
       int gridCellDimension =  (UIApplication.screenWidth - UIApplication.gridCellSpacing * 2) / 3;

        // With a 1080 px screen and 46 px spacing: (1080 - 92) / 3 = 329 px per square side after
        // integer truncation.
        paramsPuzzleImage = new RelativeLayout.LayoutParams(gridCellDimension, gridCellDimension);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // A view type not handled by the switch leaves this null.
        ItemHolder itemHolder = null;
        switch (viewType)
        {
            case Constants.TYPE_MASTER_APP_AD:
                itemHolder = new MasterAppAdItemHolder((RelativeLayout) layoutInflater.inflate(R.layout.master_app_ad_item, parent, false));
                break;
            // Both ad types share the native-ad layout and NativeItemHolder.
            case Constants.TYPE_NATIVE_AD:
            case Constants.TYPE_WEBELINX_AD:
                itemHolder = new NativeItemHolder((RelativeLayout) layoutInflater.inflate(R.layout.native_ad_item, parent, false));
                break;
            case Constants.TYPE_PUZZLE:
                itemHolder = new PuzzleItemHolder((RelativeLayout) layoutInflater.inflate(R.layout.puzzle_item, parent, false));
                break;
            case Constants.TYPE_CATEGORY:
                itemHolder = new CategoryItemHolder((RelativeLayout) layoutInflater.inflate(R.layout.category_item, parent, false));
                break;
        }

        return itemHolder;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {

        // In category mode getItemViewType always returns TYPE_CATEGORY, so every holder here is a
        // CategoryItemHolder.
        if (generateCategories)
        {
            final CategoryItemHolder categoryItemHolder = (CategoryItemHolder)holder;
            final Category tempCategory = (Category)listOfItems.get(position);
            if (!readInternal)
                ImageLoader.getInstance().displayImage(tempCategory.icon, categoryItemHolder.imgCategory, options, null);
            else
                ImageLoader.getInstance().displayImage("assets://categories/" + tempCategory.categoryID + ".jpg", categoryItemHolder.imgCategory, options);
            categoryItemHolder.imgCategory.setLayoutParams(paramsPuzzleImage);
            categoryItemHolder.txtCategoryTitle.setText(tempCategory.categoryName);
            // The tag is reset on every bind, so a recycled view reports its current position when
            // clicked.
            categoryItemHolder.rlCategoryItemRoot.setTag(position);
            categoryItemHolder.rlCategoryItemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!HeaderFragment.shopPressedLock)
                    {
                        int pos = (int)v.getTag();
                        if (categorySelectedListener != null)
                        {
                            // The global is set before the callback so the listener can rely on it
                            // as well as on the argument.
                            UIApplication.currentCategoryName = ((Category)listOfItems.get(pos)).categoryID;
                            categorySelectedListener.onCategorySelected(UIApplication.currentCategoryName);
                        }
                    }
                }
            });
        }
        else
        {
            if (holder.getItemViewType() == Constants.TYPE_PUZZLE)
            {
                final PuzzleItemHolder puzzleItemHolder = (PuzzleItemHolder)holder;
                // The puzzle comes from the global list through indexInOriginList, not from
                // listOfItems, whose entries only point at it.
                final PuzzleGame tempPuzzleItem = UIApplication.listOfPuzzles.get(((Item)listOfItems.get(position)).indexInOriginList);

                ImageLoader.getInstance().displayImage(tempPuzzleItem.icon, puzzleItemHolder.imgPuzzle, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // Overlays are hidden while the image loads and restored in the completion
                        // or failure callbacks.
                        if (tempPuzzleItem.initialPuzzleState == Constants.PUZZLE_STATE_LOCKED)
                        {
                            puzzleItemHolder.imgLocked.setVisibility(View.GONE);
                        }

                        puzzleItemHolder.rlPuzzleStatusHolder.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // the lock hidden at the start comes back
                        if (tempPuzzleItem.initialPuzzleState == Constants.PUZZLE_STATE_LOCKED)
                        {
                            puzzleItemHolder.imgLocked.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // A locked puzzle shows only the lock. An unlocked one shows the status
                        // badge only when it is paused or solved; otherwise the badge stays hidden
                        // from onLoadingStarted.
                        if (tempPuzzleItem.initialPuzzleState == Constants.PUZZLE_STATE_LOCKED)
                        {
                            puzzleItemHolder.imgLocked.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            puzzleItemHolder.imgLocked.setVisibility(View.GONE);
                            // dimension index is offset from a 3x3 grid
                            if (tempPuzzleItem.lastPlayedPuzzleGameState == Constants.PUZZLE_STATE_PAUSED)
                            {
                                puzzleItemHolder.rlPuzzleStatusHolder.setVisibility(View.VISIBLE);
                                puzzleItemHolder.imgPuzzleStatus.setImageResource(R.drawable.pause_btn);
                                // A stored lastPlayedDimension of 2 displays as "5x5".
                                puzzleItemHolder.txtLastPlayedDimension.setText((tempPuzzleItem.lastPlayedDimension + 3) + "x" + + (tempPuzzleItem.lastPlayedDimension + 3));
                            }
                            else if (tempPuzzleItem.lastPlayedPuzzleGameState == Constants.PUZZLE_STATE_SOLVED)
                            {
                                puzzleItemHolder.rlPuzzleStatusHolder.setVisibility(View.VISIBLE);
                                puzzleItemHolder.imgPuzzleStatus.setImageResource(R.drawable.puzzle_solved);
                                puzzleItemHolder.txtLastPlayedDimension.setText((tempPuzzleItem.lastPlayedDimension + 3) + "x" + + (tempPuzzleItem.lastPlayedDimension + 3));
                            }
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

                puzzleItemHolder.rlPuzzleItemRoot.setTag(position);
                puzzleItemHolder.rlPuzzleItemRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A null tag means the view was never bound through this method, so the
                        // click is ignored.
                        if (!HeaderFragment.shopPressedLock && v.getTag() != null)
                        {
                            int position = (int)v.getTag();
                            // The puzzle is looked up again at click time, so lock state changes
                            // made after binding are respected.
                            PuzzleGame tempPuzzleItem = UIApplication.listOfPuzzles.get(((Item)listOfItems.get(position)).indexInOriginList);
                            if (tempPuzzleItem.initialPuzzleState == Constants.PUZZLE_STATE_LOCKED)
                                Toast.makeText(context, context.getString(R.string.puzzleLockedMessage), Toast.LENGTH_SHORT).show();
                            else
                            {
                                // The selected puzzle is published globally before
                                // LevelSetupActivity starts, and the transition animation is
                                // applied after startActivity.
                                UIApplication.currentSelectedPuzzle = tempPuzzleItem;
                                Intent intent = new Intent(context, LevelSetupActivity.class);
                                intent.putExtra("puzzleName", tempPuzzleItem.name);
                                context.startActivity(intent);
                                Utils.startActivityAnimation(context);
                            }
                        }
                    }
                });

                puzzleItemHolder.imgPuzzle.setLayoutParams(paramsPuzzleImage);
                puzzleItemHolder.imgLocked.setLayoutParams(paramsPuzzleImage);
            }
            else if (holder.getItemViewType() == Constants.TYPE_MASTER_APP_AD)
            {
                final MasterAppAdItemHolder masterAppAdItemHolder = (MasterAppAdItemHolder)holder;
                masterAppAdItemHolder.imgMasterAd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!HeaderFragment.shopPressedLock) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The market: URI is tried first. If starting it throws, the Play
                            // Store web URL is tried, and if that also throws, the gpError message
                            // is shown.
                            intent.setData(Uri.parse("market://details?id=" + context.getString(R.string.masterAppAdPackageName)));
                            try {
                                context.startActivity(intent);
                            } catch (Exception e) {
                                try {
                                    intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + context.getString(R.string.masterAppAdPackageName)));
                                    context.startActivity(intent);
                                } catch (Exception e1) {
                                    Toast.makeText(context, context.getString(R.string.gpError), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }
                    }
                });
                masterAppAdItemHolder.imgMasterAd.setLayoutParams(paramsPuzzleImage);
            }
            else if (holder.getItemViewType() == Constants.TYPE_NATIVE_AD)
            {
                final NativeItemHolder nativeItemHolder = (NativeItemHolder)holder;
                final Item tempItem = (Item)listOfItems.get(position);

                nativeAdIndexCounter = tempItem.indexInOriginList;
                // Names of 40 characters or more are cut to their first 40 followed by "...". A
                // 45-character name shows as 43 characters, and an exactly 40-character name also
                // gains "...".
                nativeItemHolder.txtNativeAdTitle.setText(listOfNativeAds.get(nativeAdIndexCounter).getName().length() >= 40 ? (listOfNativeAds.get(nativeAdIndexCounter).getName().substring(0, 40) + "...") : listOfNativeAds.get(nativeAdIndexCounter).getName());
                nativeItemHolder.txtNativeAdButton.setText(listOfNativeAds.get(nativeAdIndexCounter).getCallToAction());
                ImageLoader.getInstance().displayImage(listOfNativeAds.get(nativeAdIndexCounter).splashHorizontalLink(), nativeItemHolder.imgNativeAd, nativeAdOptions, null);
                // The ad object is tied to the whole cell root, so interaction is tracked on the
                // entire cell.
                listOfNativeAds.get(nativeAdIndexCounter).registerViewForInteraction(context, nativeItemHolder.rlNativeAdRoot);
                View mustView = listOfNativeAds.get(nativeAdIndexCounter).mustIncludeView(context);
                // Clearing first stops a recycled holder from keeping a view from a previously
                // bound ad; mustIncludeView may return null, in which case nothing is added.
                nativeItemHolder.rlMustViewHolder.removeAllViews();
                if (mustView != null)
                {
                    nativeItemHolder.rlMustViewHolder.addView(mustView);
                }

                nativeItemHolder.imgNativeAdBackground.setLayoutParams(paramsPuzzleImage);
                nativeItemHolder.rlNativeAdHolder.setLayoutParams(paramsPuzzleImage);
            }
            else if (holder.getItemViewType() == Constants.TYPE_WEBELINX_AD)
            {
                // No ad object is looked up here; only the texts and the square sizes are set.
                final NativeItemHolder nativeItemHolder = (NativeItemHolder)holder;

                nativeItemHolder.txtNativeAdTitle.setText("Neka reklama");
                nativeItemHolder.txtNativeAdButton.setText("bla bla");
                nativeItemHolder.imgNativeAdBackground.setLayoutParams(paramsPuzzleImage);
                nativeItemHolder.rlNativeAdHolder.setLayoutParams(paramsPuzzleImage);
            }
        }
    }

    /**
     * In mixed mode the returned itemType must match one of the cases in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        if (generateCategories)
            return Constants.TYPE_CATEGORY;
        else
            return ((Item)listOfItems.get(position)).itemType;
    }

    @Override
    public int getItemCount() {
        return listOfItems.size();
    }

    /**
     * Common base so one adapter type can hold every cell kind; subclasses look up their views
     * once, when the holder is created.
     */
    class ItemHolder extends RecyclerView.ViewHolder
    {
        public ItemHolder(View itemView) {
            super(itemView);
        }
    }

    class CategoryItemHolder extends ItemHolder
    {
        ImageView imgCategory;
        TextView txtCategoryTitle;
        RelativeLayout rlCategoryItemRoot;

        public CategoryItemHolder(View itemView) {
            super(itemView);
            imgCategory = (ImageView) itemView.findViewById(R.id.imgCategory);
            txtCategoryTitle = (TextView) itemView.findViewById(R.id.txtCategoryTitle);
            rlCategoryItemRoot = (RelativeLayout) itemView.findViewById(R.id.rlCategoryItemRoot);
        }
    }

    class PuzzleItemHolder extends ItemHolder
    {
        ImageView imgPuzzle;
        ImageView imgLocked;
        ImageView imgPuzzleStatus;
        TextView txtLastPlayedDimension;
        RelativeLayout rlPuzzleItemRoot;
        RelativeLayout rlPuzzleStatusHolder;

        public PuzzleItemHolder(View itemView) {
            super(itemView);
            imgPuzzleStatus = (ImageView)itemView.findViewById(R.id.imgPuzzleStatus);
            imgPuzzle = (ImageView)itemView.findViewById(R.id.imgPuzzle);
            imgLocked = (ImageView)itemView.findViewById(R.id.imgLocked);
            txtLastPlayedDimension = (TextView)itemView.findViewById(R.id.txtLastPlayedDimension);
            rlPuzzleItemRoot = (RelativeLayout)itemView.findViewById(R.id.rlPuzzleItemRoot);
            rlPuzzleStatusHolder = (RelativeLayout)itemView.findViewById(R.id.rlPuzzleStatusHolder);
        }
    }

    class MasterAppAdItemHolder extends ItemHolder
    {
        ImageView imgMasterAd;

        public MasterAppAdItemHolder(View itemView) {
            super(itemView);
            imgMasterAd = (ImageView)itemView.findViewById(R.id.imgMasterAd);
            // A slideMode of "yes", in any letter case, selects the slide image; any other value
            // selects the master-app image.
            imgMasterAd.setImageResource(SettingsParser.slideMode.equalsIgnoreCase("yes") ? R.drawable.main_ad_slide : R.drawable.master_app);
        }
    }

    class NativeItemHolder extends ItemHolder
    {
        TextView txtNativeAdTitle;
        TextView txtNativeAdButton;
        ImageView imgNativeAd;
        ImageView imgNativeAdBackground;
        RelativeLayout rlNativeAdRoot;
        RelativeLayout rlNativeAdHolder;
        RelativeLayout rlMustViewHolder;

        public NativeItemHolder(View itemView) {
            super(itemView);
            txtNativeAdTitle = (TextView)itemView.findViewById(R.id.txtNativeAdTitle);
            txtNativeAdButton = (TextView)itemView.findViewById(R.id.txtNativeAdButton);
            imgNativeAd = (ImageView)itemView.findViewById(R.id.imgNativeAd);
            imgNativeAdBackground = (ImageView)itemView.findViewById(R.id.imgNativeAdBackground);
            rlNativeAdRoot = (RelativeLayout)itemView.findViewById(R.id.rlNativeAdRoot);
            rlNativeAdHolder = (RelativeLayout)itemView.findViewById(R.id.rlNativeAdHolder);
            rlMustViewHolder = (RelativeLayout)itemView.findViewById(R.id.rlMustViewHolder);
        }
    }

    /**
     * Implemented by the activity passed in category mode; it receives the categoryID of the
     * tapped cell.
     */
    public interface ICategorySelected
    {
        void onCategorySelected(String categoryID);
    }
}
