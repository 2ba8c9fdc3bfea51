/*
 * Runs the app from its launcher activity through to the puzzle list and prints each puzzle's name
 * with its state. It follows the activity that MainActivity starts, lets timers run and waits
 * until the list's adapter is set before reading the shared lists in UIApplication.
 */
package com.renrimex;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.renrimex.models.Item;
import com.renrimex.models.PuzzleGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The start: runs the app in Robolectric (its host here) and prints the puzzle list it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHarness.startServer();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity's next intent is reused as is, so PuzzlesActivity receives the same
		// category extra.
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("MainActivity opened " + next.getComponent().getShortClassName() + " for category " + next.getStringExtra("selectedCategory"));
		PuzzlesActivity puzzles = Robolectric.buildActivity(PuzzlesActivity.class, next).setup().get();
		// the list waits for native ads, then parses in the background
		AppHarness.idle(8000);
		AppHarness.waitFor("the puzzle list", () -> ((RecyclerView) puzzles.findViewById(R.id.rvContent)).getAdapter() != null);
		for (Item item : UIApplication.listOfItems) {
			PuzzleGame game = UIApplication.listOfPuzzles.get(item.indexInOriginList);
			// Locked wins over any played state; a puzzle neither paused nor solved shows as open.
			String state = game.initialPuzzleState == Constants.PUZZLE_STATE_LOCKED ? "locked"
					: game.lastPlayedPuzzleGameState == Constants.PUZZLE_STATE_PAUSED ? "paused"
					: game.lastPlayedPuzzleGameState == Constants.PUZZLE_STATE_SOLVED ? "solved" : "open";
			System.out.println(game.name + ": " + state);
		}
	}
}
