/*
 * Checks when PuzzleSolvedActivity prompts for a rating by building a new solved screen on each
 * solve() and looking for a newly shown RaterDialog. The time since the last prompt is moved by
 * rewriting APP_RATER_LAST_PROMPT in UIApplication.prefs. rate() touches the dialog's rating bar
 * to choose between the store page and a feedback mail. After a rating no more prompts appear,
 * while a cancelled prompt only starts the wait again.
 */
package com.renrimex;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renrimex.customComponents.RaterDialog;
import com.renrimex.models.PuzzleGame;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rate dialog the solved screen shows (2 actions, 24 hours, 4 stars for the store). */
@RunWith(RobolectricTestRunner.class)
public class RaterDialogTest {

	PuzzleSolvedActivity activity;
	/**
	 * The last prompt seen; solve() compares against it because the latest dialog stays the old
	 * one when no new one is made.
	 */
	RaterDialog dialog;

	@Before
	public void setUp() {
		AppHarness.startServer();
		UIApplication.targetSize = new ImageSize(400, 400);
		UIApplication.currentSelectedPuzzle = new PuzzleGame("unicorns", 0, "Rainbow Unicorn", null,
				"http://puzzles-backend.example/content/images/unicorn_1.png", Constants.PUZZLE_STATE_NONE);
		UIApplication.currentPuzzleImage = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
	}

	/** Solves a puzzle: opens the solved screen as the games do; true when it prompts for a rating. */
	boolean solve() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleSolvedActivity.class);
		intent.putExtra("elapsedChrono", "00:42");
		// Each call builds a new activity, so each solve counts as one more action for the rater.
		activity = Robolectric.buildActivity(PuzzleSolvedActivity.class, intent).setup().get();
		Dialog latest = ShadowDialog.getLatestDialog();
		boolean prompted = latest instanceof RaterDialog && latest != dialog && latest.isShowing();
		if (prompted)
			dialog = (RaterDialog) latest;
		return prompted;
	}

	/** Touches the rating bar on that star (1..5). */
	void rate(int stars) {
		View bar = dialog.findViewById(R.id.ratingBar);
		// Touches the middle of the chosen star: with a 500 px bar, rate(4) gives x = 500 × 3.5 /
		// 5 = 350, inside the fourth fifth.
		float x = bar.getWidth() * (stars - 0.5f) / 5;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
	}

	/** The last prompt as long ago as that. */
	static void lastPromptHoursAgo(int hours) {
		// The long multiplier keeps hours × 3600000 from overflowing an int past about 596 hours;
		// 25 hours moves the prompt 90000000 ms back.
		UIApplication.prefs.edit().putLong("APP_RATER_LAST_PROMPT", System.currentTimeMillis() - hours * 3600000L).commit();
	}

	@Test
	public void ratingAtTheMinimumOpensTheStoreAndStopsPrompts() {
		// The first solve only counts an action; the second one prompts.
		assertFalse(solve());
		assertTrue(solve());
		assertEquals("How much do you like this game?", ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
		// Four stars close the dialog and open the store page for the package.
		rate(4);
		assertFalse(dialog.isShowing());
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.RenriMexUnicorn.PuzzleGames.for.kids"), store.getData());

		// Even a day later three more solves bring no prompt, so the rating ended the prompts.
		lastPromptHoursAgo(25);
		assertFalse(solve());
		assertFalse(solve());
		assertFalse(solve());
	}

	@Test
	public void ratingBelowTheMinimumAsksForFeedbackByMail() {
		solve();
		assertTrue(solve());
		// Three stars start nothing at once; the dialog turns into a request for feedback instead.
		rate(3);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Tell us what you don't like and we will fix it!", ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.ratingBar).getVisibility());
		TextView send = (TextView) dialog.findViewById(R.id.btnYes);
		assertEquals("Send feedback", send.getText().toString());
		send.performClick();
		assertFalse(dialog.isShowing());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.parse("mailto:" + activity.getString(R.string.feedbackMail)), mail.getData());
		assertEquals(activity.getString(R.string.feedbackSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// no more prompts after a rating
		lastPromptHoursAgo(25);
		assertFalse(solve());
		assertFalse(solve());
	}

	@Test
	public void promptsWaitForTheActionsAndTheHours() {
		assertFalse(solve());
		assertTrue(solve());
		// Cancelling does not end the prompts, unlike a rating.
		dialog.cancel();
		// a day later the count starts again from the last prompt
		lastPromptHoursAgo(25);
		assertFalse(solve());
		assertTrue(solve());
		dialog.cancel();
		// not again within the hours, however many actions
		lastPromptHoursAgo(23);
		assertFalse(solve());
		assertFalse(solve());
		assertFalse(solve());
	}
}
