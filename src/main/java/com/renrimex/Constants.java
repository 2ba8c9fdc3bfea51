/*
 * Shared compile-time values for the puzzle app: request codes for activity results, numeric codes
 * for puzzle states, list item view types and shop item types, plus cache and preference key
 * names, output image file names and backend request URLs. Most fields are static final, while a
 * few are plain static ints that other code can change at runtime.
 */
package com.renrimex;

public class Constants {


	public static final String LOG_TAG = "puzzle_logic";


	public static final int START_PAUSED_ACT_RESULT = 10;
	public static final int START_PUZZLE_SOLVE_ACT_RESULT = 11;
	public static final int START_PUZZLE_GAME = 11;
	public final long MAX_ACTIVITY_TRANSITION_TIME_MS = 1000;


	public static final int PUZZLE_STATE_LOCKED = 5;
	public static final int PUZZLE_STATE_PAUSED = 6;
	public static final int PUZZLE_STATE_SOLVED = 7;
	public static final int PUZZLE_STATE_UNLOCKED = 8;
	public static final int APP_MODE_MASTER = 0;
	public static final int APP_MODE_HEFT = 1;

	public static final String CASHED_CATEGORY_XML = "puzzle_xml";
	public static final String CASHED_ALL_CATEGORIES_XML = "categories_xml";
	public static final String SHARED_PREFS_NAME = "shared_prefs";

	public static final int PUZZLE_STATE_NONE = 4;

	public static final int RESTART_PUZZLE_MODE = 100;
	public static final int RESUME_PUZZLE_MODE = 101;
	public static final String QUIT_FROM_PAUSE_ACTIVITY = "quit_from_pause";
	public static final int START_SHARE_INTENT = 300;
	public static final int START_CROP_INTENT = 301;
	/**
	 * Seconds in one hour (60 × 60).
	 */
	public static final int HOUR_IN_SECONDS = 3600;
	public static final String CROP_INTENT = "com.android.camera.action.CROP";
	/**
	 * Length of one timer tick in milliseconds, so one tick is one second.
	 */
	public static final int TICK_IN_MILLISEC = 1000;

	public static final int TYPE_CATEGORY = 0;
	public static final int TYPE_PUZZLE = 1;
	public static final int TYPE_NATIVE_AD = 2;
	public static final int TYPE_WEBELINX_AD = 3;
	public static final int TYPE_MASTER_APP_AD = 4;

	/**
	 * Not final, so this value and the three below can be reassigned while the app runs.
	 */
	public static int NATIVE_ADS_ROWS_SKIPPER = 3;
	public static int WATCH_VIDEO_REWARD_HINTS = 5;

	public static int FIRST_LOCKED_PUZZLE_INDEX = 0;
	public static int MAX_DIMENSION = 12;

	public static final int PUZZLES_SHOP_TAB = 0;
	public static final int HINTS_SHOP_TAB = 1;

	public static final int LAST_DIMENSION_PLAYED_UNAVAILABLE = 0;
	public static final int LAST_DIMENSION_PLAYED_DEFAULT = 4;

	public static final String SHARED_IMAGE_NAME = "sharable_puzzle.png";
	public static final String SAVED_IMAGE_NAME = "saved_puzzle.png";

	public static final int ORIGINAL_SHARABLE_IMAGE_DIM = 1200;

	/**
	 * Assembled once, when the class is loaded, from the build's version name; with VERSION_NAME
	 * "1.0" the query string becomes "?version=1.0&platform=androidjigsaw".
	 */
	public static final String XML_URL="https://puzzles-backend.example/Puzzles/getAllPuzzles.php?version=" +
			BuildConfig.VERSION_NAME +
			"&platform=" +
			"androidjigsaw";

	/**
	 * Ends with the "id=" query parameter, so a category id is expected to be appended to it.
	 */
	public static final String XML_CATEGORY_PREFIX="https://puzzles-backend.example/Puzzles/getAllCategories.php?id=";

	public static final int SHOP_ITEM_TYPE_CATEGORY_PACK = 0;
	public static final int SHOP_ITEM_TYPE_HINTS_PACK = 1;
	public static final int SHOP_ITEM_TYPE_REMOVE_ADS = 2;
	public static final int SHOP_ITEM_TYPE_RESTORE_PURCHASES = 3;
	public static final int SHOP_ITEM_TYPE_WATCH_VIDEO = 4;


}
