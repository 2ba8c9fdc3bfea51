/*
 * Sets up process-wide state when the app starts and keeps it in public static fields that the
 * screens read and write. onCreate opens shared preferences, measures the screen to size tiles and
 * grid spacing, configures the image loader, restores the sound setting, and decides whether the
 * master-app ad is on. It then reads settings through SettingsParser to seed hints and game
 * constants, and loads sounds on a background thread. The static values are only valid after
 * onCreate has run. The current puzzle, move and hint counts, and images are also kept here and
 * shared between screens.
 */
package com.renrimex;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Category;
import com.renrimex.models.Item;
import com.renrimex.models.PuzzleGame;
import com.renrimex.parsers.SettingsParser;
import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public class UIApplication extends Application {

    public static boolean MASTER_APP_MODE = false;
    public static boolean MASTER_APP_AD_ENABLED = false;
    public static Resources res;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    public static ArrayList<Category> listOfAllCategories;
    public static ArrayList<Item> listOfItems;
    public static String currentCategoryName;
    public static ArrayList<PuzzleGame> listOfPuzzles;
    public static PuzzleGame currentSelectedPuzzle;
    public static int lastPlayedDimension = 0;
    public static int numOfMoves = 0;
    public static int numOfHints = 0;
    public static Bitmap currentPuzzleImage;
    public static Bitmap bluredBgdImage;
    public static int currentChosenDimension;
    public static boolean SHOP_TAB_HINTS = true;

    public static boolean lockForPuzzleSolvedAnimation = false;
    /**
     * Default only; onCreate replaces it with a fifth of the screen width.
     */
    public static int stickeeSize = 300;
    public static long gameElispedTime = 0;
    public static ImageSize targetSize;
    public static boolean soundOn = true;
    public static boolean isRewardVideoStarted = false;

    public static int screenWidth;
    public static int screenHeight;
    /**
     * Replaced in onCreate; CustomRecyclerAdapter uses it to size its three grid columns.
     */
    public static int gridCellSpacing = 1;

    public static double screenInches;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(Constants.LOG_TAG, "Application -> onCreate() is called");
        // Set before anything else reads it, because the sound, hint and ad steps below all use
        // prefs.
        prefs = getSharedPreferences(Constants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Float division, then rounding: a 1080 px wide screen gives 216.
        stickeeSize = Math.round(screenWidth / 5f);
        // Integer math runs left to right, multiplying before dividing: 1080 * 5 = 5400, and 5400
        // / 115 truncates to 46. Writing 5/115 first would give 0.
        gridCellSpacing = screenWidth * 5/115;
        screenInches = Utils.getScreenSizeInInches(getApplicationContext());

        // Must run before any adapter calls ImageLoader.getInstance().displayImage.
        initImageLoader(getApplicationContext());
        res = getResources();
        soundOn = prefs.getBoolean("soundOn", true);
        // Restores the saved sound flag, defaulting to on the first time.
        SoundManager.getInstance(this).setSoundState(soundOn);

        // The ad is enabled only when the package-name string is non-empty and starts with "com.";
        // every other case leaves it disabled.
        if (!getString(R.string.masterAppAdPackageName).equalsIgnoreCase(""))
        {
            if (getString(R.string.masterAppAdPackageName).startsWith("com."))
            {
                MASTER_APP_AD_ENABLED = true;
            }
            else
            {
                // The warning toast appears only when checkFromGooglePlay returns false.
                if (!CMSHelperFunctions.checkFromGooglePlay(getApplicationContext()))
                {
                    showToastMessage("<big><b>" + "Package name master app koju reklamiramo nije lepo upisan, mora da bude formata com.NekiPacgageName" + "</b></big>");
                }
                MASTER_APP_AD_ENABLED = false;
            }
        }
        else
            MASTER_APP_AD_ENABLED = false;


        // A result above zero counts as a successful parse. Only then are the hints, master mode
        // and constants set; otherwise they keep their defaults and a warning toast repeats.
        if (new SettingsParser().parseXMLFromServer(getApplicationContext()) > 0) {

            // A saved hint count wins, so startHints applies only while no value is stored.
            numOfHints = prefs.getInt("numOfHints", SettingsParser.startHints);
            // Master mode is on exactly when the settings give an empty category.
            MASTER_APP_MODE = SettingsParser.category.equalsIgnoreCase("");
            if (getString(R.string.enableInApps).equalsIgnoreCase("YES"))
            {
                // With in-apps enabled, the settings decide where locking starts; with them off,
                // the index is 0.
                Constants.FIRST_LOCKED_PUZZLE_INDEX = SettingsParser.unlockedPuzzles;
            }
            else
                Constants.FIRST_LOCKED_PUZZLE_INDEX = 0;
            Constants.NATIVE_ADS_ROWS_SKIPPER = getResources().getInteger(R.integer.nativeAdsRowsSkipper);
            Constants.WATCH_VIDEO_REWARD_HINTS = SettingsParser.bonusHints;
        }
        else
            showToastMessage("<big><b>" + "Proveri settings.xml, neki podatak nije upisan kako valja..." + "</b></big>");

        // Sound loading runs off the main thread, and init(5) must come before loadSounds on the
        // same SoundManager instance.
        Thread splashThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SoundManager.getInstance(getApplicationContext()).init(5);
                SoundManager.getInstance(getApplicationContext()).loadSounds(R.raw.click, R.raw.collect_reward, R.raw.forward, R.raw.back, R.raw.popup_in, R.raw.popup_out, R.raw.reward_ready);
            }
        });
        splashThread.start();

        // larger screens allow bigger puzzle grids
        if (screenInches >= 6.5)
            Constants.MAX_DIMENSION = 12;
        else
            Constants.MAX_DIMENSION = 8;
    }

    /**
     * Shared by every call and never reset, so later calls get fewer repeats than the first.
     */
    int toastCounter = 0;
    Runnable runnable;
    Handler handler = new Handler();

    /**
     * The runnable shows the toast at once and then reposts itself every 3000 ms while
     * toastCounter is below 3. The first call therefore shows four toasts: at counter 0, 1, 2 and
     * 3.
     */
    private void showToastMessage(final String messageToShow) {
        runnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), Html.fromHtml(messageToShow), Toast.LENGTH_LONG).show();
                if (toastCounter < 3) {
                    toastCounter++;
                    handler.postDelayed(this, 3000);
                }
            }
        };
        runnable.run();
    }

    /**
     * Puts the disk cache in the internal cache directory, with the default cache directory as its
     * reserve. LIFO order loads the most recently requested images first. Only one size per image
     * is kept in memory, and debug logs are written only when checkFromGooglePlay returns false.
     */
    public static void initImageLoader(Context context) {
        File cacheDir = StorageUtils.getCacheDirectory(context, false);
        UnlimitedDiskCache reserveDiskCache = new UnlimitedDiskCache(cacheDir, StorageUtils.getCacheDirectory(context),
                        DefaultConfigurationFactory.createFileNameGenerator());
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY);
        config.denyCacheImageMultipleSizesInMemory();
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.diskCache(reserveDiskCache);
        if (!CMSHelperFunctions.checkFromGooglePlay(context))
            config.writeDebugLogs();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }
}
