/*
 * Robolectric tests that go from LevelSetupActivity, set to a solved size, to LeaderboardActivity,
 * against the server AppHarness starts. They cover naming a new player in the name dialog,
 * submitting and ranking scores, and reading back the own row. They also cover the queue of failed
 * scores that WBGCParser keeps as JSON in the "wbgcpref" preferences. Slide mode is forced off
 * during each test and restored after, so level setup takes the jigsaw path.
 */
package com.renrimex;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ellavia.EllaVia;
import com.ellavia.models.WBGCFailScore;
import com.ellavia.models.WBGCUser;
import com.ellavia.parsers.WBGCParser;
import com.google.gson.Gson;
import com.renrimex.customComponents.ChangeNameDialog;
import com.renrimex.models.PuzzleGame;
import com.renrimex.parsers.SettingsParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The leaderboard, opened from level setup for a solved size. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

	/**
	 * Holds the settings value from before the test, so tearDown can put it back.
	 */
	private String slideMode;

	@Before
	public void setUp() {
		AppHarness.startServer();
		slideMode = SettingsParser.slideMode;
		SettingsParser.slideMode = "NO";
	}

	@After
	public void tearDown() {
		SettingsParser.slideMode = slideMode;
	}

	// level setup for a puzzle solved at that size in that many seconds (0: not solved), then its leaderboard button
	private LeaderboardActivity openLeaderboard(int dimension, int seconds) {
		PuzzleGame puzzle = new PuzzleGame("leaderboard", seconds, "Rainbow Unicorn",
				"http://puzzles-backend.example/content/images/unicorn_1_icon.png",
				"http://puzzles-backend.example/content/images/unicorn_1.png", Constants.PUZZLE_STATE_UNLOCKED);
		// The size is stored at index dimension - 3, with the time in milliseconds. A seconds
		// value of 0 stores nothing, so the size stays unsolved.
		if (seconds > 0)
			puzzle.savePuzzleState(dimension - 3, Constants.PUZZLE_STATE_SOLVED, seconds * 1000L);
		UIApplication.currentSelectedPuzzle = puzzle;
		LevelSetupActivity setup = Robolectric.buildActivity(LevelSetupActivity.class).setup().get();
		((SeekBar) setup.findViewById(R.id.seekBar)).setProgress(dimension - 3);
		setup.findViewById(R.id.btnLeaderboard).performClick();
		AppHarness.idle(1000);
		Intent next = shadowOf(setup).getNextStartedActivity();
		assertEquals(LeaderboardActivity.class.getName(), next.getComponent().getClassName());
		// The started intent is replayed into a real LeaderboardActivity.
		return Robolectric.buildActivity(LeaderboardActivity.class, next).setup().get();
	}

	private Dialog nameDialog() throws Exception {
		AppHarness.waitFor("the name dialog", () -> ShadowDialog.getLatestDialog() instanceof ChangeNameDialog);
		return ShadowDialog.getLatestDialog();
	}

	private void enterName(Dialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.editTextChangeName)).setText(name);
		dialog.findViewById(R.id.btnOk).performClick();
	}

	private View shownHolder(LeaderboardActivity board) throws Exception {
		View holder = board.findViewById(R.id.rlLocalUserHolder);
		AppHarness.waitFor("the ranked list", () -> holder.getVisibility() == View.VISIBLE);
		return holder;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	// the list's row for that player, as the list binds it
	@SuppressWarnings("unchecked")
	private View row(LeaderboardActivity board, String name) {
		RecyclerView list = (RecyclerView) board.findViewById(R.id.rvContent);
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Each row is bound into a fresh holder, not read from the laid-out children, so rows
			// that are off screen are found as well.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
			adapter.bindViewHolder(holder, i);
			if (name.equals(text(holder.itemView, R.id.txtUserName)))
				return holder.itemView;
		}
		throw new AssertionError(name + " is not listed");
	}

	private static boolean highlighted(View row) {
		// The green tab background marks the own player's row.
		return shadowOf(row.getBackground()).getCreatedFromResId() == R.drawable.leaderboard_tab_green;
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void newPlayersAreNamedSubmittedAndRanked() throws Exception {
		// A per-run suffix keeps the names unique on a server that outlives single runs.
		String id = String.valueOf(System.nanoTime() % 1000000);
		LeaderboardActivity board = openLeaderboard(7, 40);
		Dialog dialog = nameDialog();
		enterName(dialog, "Lea");
		// A name that is too short is refused with the error toast, and the dialog stays open.
		assertEquals(context().getString(R.string.changeNameDialogError), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		enterName(dialog, "Lea" + id);
		assertEquals("00:40", text(shownHolder(board), R.id.txtUserBestTime));

		// a second player (another phone) with a better time
		context().getSharedPreferences("wbgcpref", Context.MODE_PRIVATE).edit().clear().commit();
		UIApplication.editor.remove("registerUser").commit();
		board = openLeaderboard(7, 35);
		enterName(nameDialog(), "Max" + id);
		View holder = shownHolder(board);
		assertEquals("Max" + id, text(holder, R.id.txtUserName));
		assertEquals("00:35", text(holder, R.id.txtUserBestTime));
		View max = row(board, "Max" + id), lea = row(board, "Lea" + id);
		assertEquals(text(holder, R.id.txtUserPosition), text(max, R.id.txtUserPosition));
		// The smaller position number is the better rank, and the faster time ranks first.
		assertTrue(Integer.parseInt(text(max, R.id.txtUserPosition)) < Integer.parseInt(text(lea, R.id.txtUserPosition)));
		assertEquals("00:40", text(lea, R.id.txtUserBestTime));
		assertTrue(highlighted(max));
		assertFalse(highlighted(lea));

		// a player still to be named gets a first answer that does not start with the own row: the list without it
		UIApplication.editor.remove("registerUser").commit();
		LeaderboardActivity other = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
		// Feeds the score callback directly with a list whose first entry is not the own player:
		// the own holder stays hidden and the entry is still listed.
		other.onGetScoreFinish(true, new ArrayList<>(Arrays.asList(new WBGCUser("Ann" + id, "99999970", "1", "", false))));
		assertEquals(View.GONE, other.findViewById(R.id.rlLocalUserHolder).getVisibility());
		assertEquals("00:30", text(row(other, "Ann" + id), R.id.txtUserBestTime));
	}

	@Test
	public void refusedScoreIsKeptAndSentWithTheNextRequest() throws Exception {
		// a named player whose id the server no longer knows: registering again does not ask the server
		String lostId = "lost" + System.nanoTime();
		SharedPreferences wbgc = context().getSharedPreferences("wbgcpref", Context.MODE_PRIVATE);
		wbgc.edit().putString("wbgcprefUserid", lostId).commit();
		UIApplication.editor.putString("registerUser", "Nina").commit();
		LeaderboardActivity board = openLeaderboard(8, 50);
		// The submit is refused, so the leaderboard closes with the loading error toast and keeps
		// the id.
		AppHarness.waitFor("the refused submit", board::isFinishing);
		assertEquals(context().getString(R.string.loadingLeaderboardError), ShadowToast.getTextOfLatestToast());
		assertEquals(lostId, wbgc.getString("wbgcprefUserid", null));

		// registered anew, the player opens the list of that size: the kept score goes first
		new EllaVia(context()).logOut();
		board = openLeaderboard(8, 0);
		assertEquals("00:50", text(shownHolder(board), R.id.txtUserBestTime));
		assertEquals("[]", wbgc.getString("wbgcprefScoreFail", null));
	}

	@Test
	public void failedScoresKeepTheBetterOneUnlessSaved() {
		context().getSharedPreferences("wbgcpref", Context.MODE_PRIVATE).edit()
				.putString("wbgcprefUserid", "lost" + System.nanoTime()).commit();
		WBGCParser parser = new WBGCParser(context());
		// For size 5, the values 99999400, 99999500 and 99999450 leave only 99999500. Size 6 is
		// kept apart.
		parser.submitScore("5", "99999400", false, "unicorn_puzzles_jigsaw", false);
		parser.submitScore("5", "99999500", false, "unicorn_puzzles_jigsaw", false);
		parser.submitScore("5", "99999450", false, "unicorn_puzzles_jigsaw", false);
		parser.submitScore("6", "99999000", false, "unicorn_puzzles_jigsaw", false);
		assertEquals("99999500 99999000", failedScores());
		// With the third argument true, the new value replaces size 5's kept one even though it is
		// lower, and the entry keeps its place in the list.
		parser.submitScore("5", "99999300", true, "unicorn_puzzles_jigsaw", false);
		assertEquals("99999300 99999000", failedScores());

		// no answer at all (nothing listens there) keeps the score as well
		Resources resources = context().getResources();
		// The leaderboard address resource is swapped for one on port 1, so the request gets no
		// answer at all.
		Context offline = new ContextWrapper(context()) {
			@Override
			public Resources getResources() {
				return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.wbgcLink ? "http://leaderboard.example:1/wbgc/" : super.getString(id);
					}
				};
			}
		};
		new WBGCParser(offline).submitScore("7", "99999200", false, "unicorn_puzzles_jigsaw", false);
		// An unanswered submit is queued as well, after the others.
		assertEquals("99999300 99999000 99999200", failedScores());
	}

	// the kept scores, in order
	private static String failedScores() {
		String json = context().getSharedPreferences("wbgcpref", Context.MODE_PRIVATE).getString("wbgcprefScoreFail", null);
		StringBuilder scores = new StringBuilder();
		// Gson reads the stored JSON array, and the scores are joined with single spaces.
		for (WBGCFailScore score : new Gson().fromJson(json, WBGCFailScore[].class))
			scores.append(scores.length() > 0 ? " " : "").append(score.getScore());
		return scores.toString();
	}
}
