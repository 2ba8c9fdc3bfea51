/*
 * Exercises the shop dialog from two places: the hints button of a running PlayPuzzleActivity when
 * no hints are left, and the shop button of the PuzzlesActivity header. makeDailyRewardReady flags
 * the daily reward as available in TelvoZa's preferences, so the shop footer can collect it. setUp
 * and tearDown put back the TelvoZa state, the shop statics and the Robolectric windows-visible
 * property. tearDown also runs the open screen's lifecycle to its end.
 */
package com.renrimex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renrimex.customComponents.HeaderFragment;
import com.renrimex.customComponents.ShopDialog;
import com.renrimex.models.PuzzleGame;
import com.renrimex.parsers.SettingsParser;
import com.telvoza.helpers.TelvoZa;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shop, hints and collecting the daily reward. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	ActivityController<?> screen;
	/**
	 * The property's value before the test, or null when it was unset; tearDown restores it.
	 */
	String windowsVisible;

	@Before
	public void setUp() {
		DailyRewardTest.resetTelvoZa();
		// the game's clock (a Chronometer) ticks only in a visible window
		windowsVisible = System.setProperty("robolectric.areWindowsMarkedVisible", "true");
	}

	@After
	public void tearDown() {
		// screen stays null when a test fails before building its activity.
		if (screen != null)
			screen.pause().stop().destroy();
		DailyRewardTest.resetTelvoZa();
		// These statics outlive a single test, so they are reset here.
		UIApplication.SHOP_TAB_HINTS = true;
		HeaderFragment.shopPressedLock = false;
		if (windowsVisible == null)
			System.clearProperty("robolectric.areWindowsMarkedVisible");
		else
			System.setProperty("robolectric.areWindowsMarkedVisible", windowsVisible);
	}

	static void makeDailyRewardReady() {
		// commit writes the flag at once, before any shop is opened.
		TelvoZa.getInstance().getPref(RuntimeEnvironment.getApplication()).edit().putBoolean(TelvoZa.IS_DAILY_REWARD_AVAILABLE, true).commit();
	}

	@Test
	public void noHintsLeftOpensTheShopWhereTheDailyRewardAddsHints() throws Exception {
		// the puzzle list and the choice LevelSetupActivity leaves, then its intent
		UIApplication.listOfPuzzles = new ArrayList<PuzzleGame>();
		for (int i = 0; i < 2; i++)
			UIApplication.listOfPuzzles.add(new PuzzleGame(SettingsParser.category, i, "Shop test " + i, "", "", Constants.PUZZLE_STATE_NONE));
		UIApplication.currentSelectedPuzzle = UIApplication.listOfPuzzles.get(0);
		// Index 0 of the puzzle's per-dimension arrays is what the checks below read, such as
		// arrayOfPuzzlePlayedTimesInMillisec[0].
		UIApplication.currentSelectedPuzzle.lastPlayedDimension = 0;
		UIApplication.currentPuzzleImage = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayPuzzleActivity.class)
				.putExtra("puzzleDimension", 3).putExtra("puzzleID", "Shop test 0").putExtra("puzzleGameMode", 100);
		screen = Robolectric.buildActivity(PlayPuzzleActivity.class, intent).setup();
		final PlayPuzzleActivity game = (PlayPuzzleActivity) screen.get();
		// Each check idles 500 ms first, so the loading view has time to disappear.
		AppHarness.waitFor("the puzzle", () -> {
			AppHarness.idle(500);
			return game.findViewById(R.id.rlLoading).getVisibility() == View.GONE;
		});
		TextView clock = (TextView) game.findViewById(R.id.txtTimer);
		// Five seconds of play, which the pause later stores as exactly 5000 ms.
		AppHarness.idle(5000);
		// With no hints left, the hints button opens the shop instead of giving a hint.
		UIApplication.numOfHints = 0;
		makeDailyRewardReady();

		game.findViewById(R.id.llHints).performClick();
		ShopDialog shop = (ShopDialog) ShadowDialog.getLatestDialog();
		assertTrue(shop.isShowing());
		// the game is saved with its time, and its clock stands
		PuzzleGame stored = new PuzzleGame(SettingsParser.category, 0, "Shop test 0", "", "", Constants.PUZZLE_STATE_NONE);
		assertEquals(Constants.PUZZLE_STATE_PAUSED, stored.lastPlayedPuzzleGameState);
		assertEquals(5000L, stored.arrayOfPuzzlePlayedTimesInMillisec[0]);
		// The clock text stays the same through three idle seconds while the shop is open.
		String stopped = clock.getText().toString();
		AppHarness.idle(3000);
		assertEquals(stopped, clock.getText().toString());

		((RecyclerView) shop.findViewById(R.id.rvContent)).getChildAt(0).performClick();
		// The first row asks for a reward video, which is unavailable here and only brings a
		// toast.
		assertEquals(game.getString(R.string.rewardVideoUnavailable), ShadowToast.getTextOfLatestToast());

		TextView countdown = (TextView) shop.findViewById(R.id.txtDailyRewardTimer);
		assertEquals(View.GONE, countdown.getVisibility());
		shop.findViewById(R.id.rlFooter).performClick();
		// numOfHints was 0, so after collecting, the stored count equals bonusHints.
		assertEquals(SettingsParser.bonusHints, UIApplication.prefs.getInt("numOfHints", -1));
		AppHarness.idle(2000);
		assertEquals(View.VISIBLE, countdown.getVisibility());
		// The countdown starts from 24 hours, so two seconds after collecting it reads 23:59:5x;
		// the assertion message shows the actual text.
		assertTrue(countdown.getText().toString(), countdown.getText().toString().startsWith("23:59:5"));

		shop.findViewById(R.id.btnClose).performClick();
		assertEquals(String.valueOf(SettingsParser.bonusHints), ((TextView) game.findViewById(R.id.txtNumOfHints)).getText().toString());
		AppHarness.idle(2000);
		// Closing the shop updates the hint count on screen and lets the clock run again.
		assertNotEquals(stopped, clock.getText().toString());
	}

	@Test
	public void headerShopSwitchesTabsAndGivesTheDailyRewardOnce() throws Exception {
		makeDailyRewardReady();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// PuzzlesActivity is started with the intent MainActivity sent.
		screen = Robolectric.buildActivity(PuzzlesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		View list = screen.get().findViewById(R.id.rlRoot);

		list.findViewById(R.id.btnShop).performClick();
		ShopDialog shop = (ShopDialog) ShadowDialog.getLatestDialog();
		assertTrue(shop.isShowing());
		RecyclerView rows = (RecyclerView) shop.findViewById(R.id.rvContent);
		// The hints tab has six rows and the puzzles tab one; switching back brings the six again.
		assertEquals(6, rows.getAdapter().getItemCount());
		shop.findViewById(R.id.btnPuzzles).performClick();
		assertEquals(1, rows.getAdapter().getItemCount());
		shop.findViewById(R.id.btnHints).performClick();
		assertEquals(6, rows.getAdapter().getItemCount());

		// collected once, however often the footer is tapped or the shop opened
		int hints = UIApplication.numOfHints;
		shop.findViewById(R.id.rlFooter).performClick();
		shop.findViewById(R.id.rlFooter).performClick();
		shop.findViewById(R.id.btnClose).performClick();
		AppHarness.idle(1000);
		list.findViewById(R.id.btnShop).performClick();
		ShopDialog again = (ShopDialog) ShadowDialog.getLatestDialog();
		assertNotEquals(shop, again);
		again.findViewById(R.id.rlFooter).performClick();
		assertEquals(hints + SettingsParser.bonusHints, UIApplication.prefs.getInt("numOfHints", -1));
		assertEquals(View.VISIBLE, list.findViewById(R.id.txtDailyRewardTimer).getVisibility());
	}
}
