/*
 * Robolectric tests that play a 3x3 jigsaw through PlayPuzzleActivity: dragging a piece, hints,
 * the clock, the pause dialog, pausing and resuming, recreating the screen and reaching the solved
 * screen. They also check the piece rules directly on generated puzzles: snapping distance, group
 * joins and save/restore. choosePuzzle must run before play, because intent() reads the chosen
 * game. play builds the activity and shown waits for the loading view to go. Many values live in
 * static fields shared between the activity, PuzzleView, Piece and UIApplication, so setUp and
 * tearDown reset them for each test. layout and groups turn the pieces into plain values, so
 * states from two separate activities or a saved folder can be compared.
 */
package com.renrimex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrimex.customComponents.PausedGameDialog;
import com.renrimex.customComponents.PuzzleView;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Piece;
import com.renrimex.models.Puzzle;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleGenerator;
import com.renrimex.parsers.PuzzlesParser;
import com.renrimex.parsers.SettingsParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jigsaw game, its pause dialog, and the rules its pieces follow. */
@RunWith(RobolectricTestRunner.class)
public class JigsawTest {

	/**
	 * Set by choosePuzzle. intent() reads its name as the puzzle id, and the tests read its saved
	 * states and best times.
	 */
	PuzzleGame game;

	@Before
	public void setUp() {
		// These static listeners can still point at an activity from an earlier test, so each is
		// cleared before a new activity registers its own.
		PlayPuzzleActivity.puzzleStateChangedListener = null;
		Puzzle.puzzleLoadedEvent = null;
		Piece.puzzleStateChangedListener = null;
		// A fresh 800x800 picture for every test, since one test recycles the current picture.
		UIApplication.currentPuzzleImage = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
	}

	@After
	public void tearDown() {
		// Static locks that a test can leave set; a later game would be blocked by them.
		UIApplication.lockForPuzzleSolvedAnimation = false;
		PlayPuzzleActivity.pausePressedLock = false;
		// One test pauses the image loader; it is resumed here in case that test stops before
		// resuming it.
		ImageLoader.getInstance().resume();
	}

	// the first puzzle of the category, chosen as the puzzle list chooses it
	private void choosePuzzle() {
		AppHarness.startServer();
		// The category must yield at least one puzzle, or the get(0) below has nothing to take.
		assertTrue(new PuzzlesParser().parseXML(SettingsParser.category) > 0);
		game = UIApplication.listOfPuzzles.get(0);
		UIApplication.currentSelectedPuzzle = game;
	}

	// a 3x3 game started with LevelSetupActivity's extras, once the loading screen is gone
	private ActivityController<PlayPuzzleActivity> play(int mode) throws Exception {
		// The mode given here replaces the puzzleGameMode that intent() already put, since
		// putExtra overwrites the key.
		return shown(Robolectric.buildActivity(PlayPuzzleActivity.class, intent().putExtra("puzzleGameMode", mode)).setup());
	}

	private Intent intent() {
		return new Intent(RuntimeEnvironment.getApplication(), PlayPuzzleActivity.class)
				.putExtra("puzzleDimension", 3).putExtra("puzzleID", game.name).putExtra("puzzleGameMode", Constants.RESTART_PUZZLE_MODE);
	}

	private ActivityController<PlayPuzzleActivity> shown(ActivityController<PlayPuzzleActivity> controller) throws Exception {
		// Robolectric leaves the window app-invisible, and a Chronometer only ticks in a visible window
		controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		View loading = controller.get().findViewById(R.id.rlLoading);
		// Polls the condition; each poll first idles 100 ms, then checks whether the loading view
		// is GONE.
		AppHarness.waitFor("the puzzle on screen", () -> {
			AppHarness.idle(100);
			return loading.getVisibility() == View.GONE;
		});
		return controller;
	}

	private static long groups(List<Piece> pieces) {
		// Counts distinct group serials: 9 for an untouched 3x3 puzzle, 1 once every piece is
		// joined.
		return pieces.stream().map(p -> p.getGroup().getSerial()).distinct().count();
	}

	// each piece's place, its group (as the first piece of it) and its neighbours, in drawing order
	private static List<String> layout(List<Piece> pieces) {
		// The group is written as the index of the first piece sharing it, not as a serial.
		// Neighbours are written as list indexes, where -1 means none. Two games therefore compare
		// equal when places, grouping and links match, whatever the objects are.
		List<String> layout = new ArrayList<>();
		for (Piece p : pieces) {
			int first = 0;
			while (!p.getGroup().sameGroup(p, pieces.get(first)))
				first++;
			layout.add(p.getX() + "," + p.getY() + " group " + first + " right " + pieces.indexOf(p.getRight()) + " bottom " + pieces.indexOf(p.getBottom()));
		}
		return layout;
	}

	private static Puzzle generate(int dimension) {
		Context context = RuntimeEnvironment.getApplication();
		return new PuzzleGenerator(context).generatePuzzle(context, dimension, "rules");
	}

	private static Piece topLeft(List<Piece> pieces) {
		// The piece with neither a left nor a top neighbour; get() throws if the list has none.
		return pieces.stream().filter(p -> p.getLeft() == null && p.getTop() == null).findFirst().get();
	}

	@Test
	public void playToSolved() throws Exception {
		choosePuzzle();
		UIApplication.numOfHints = 9;
		ActivityController<PlayPuzzleActivity> controller = play(Constants.RESTART_PUZZLE_MODE);
		PlayPuzzleActivity activity = controller.get();
		PuzzleView pv = activity.pv;
		// The view is drawn once onto an offscreen bitmap before the pieces are read.
		pv.draw(new Canvas(Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888)));
		List<Piece> pieces = PuzzleView.puzzle.getPieces();
		int s = PuzzleGenerator.pieceSize;
		assertEquals(9, groups(pieces));
		// At least one piece does not sit exactly one piece width left of its right neighbour, so
		// the puzzle starts shuffled.
		assertTrue(pieces.stream().anyMatch(p -> p.getRight() != null && p.getRight().getX() != p.getX() + s));

		// the piece on top dropped a few pixels off its place beside a neighbour
		Piece moved = pieces.get(8);
		Piece beside = moved.getLeft() != null ? moved.getLeft() : moved.getRight();
		// side is the x offset from the neighbour to the dragged piece's place. For example, with
		// s = 100 and a left neighbour at x = 200, the place is x = 300; with a right neighbour it
		// is x = 100.
		int side = beside == moved.getLeft() ? s : -s;
		// The touch starts at the piece's centre; the width serves for both axes.
		float x = moved.getX() + moved.getWidth() / 2f, y = moved.getY() + moved.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger moves by the distance from the piece's position to its place, plus 5 px right
		// and 5 px up. The drop therefore lands off target, and the asserts show the piece snapped
		// exactly.
		x += beside.getX() + side - moved.getX() + 5;
		y += beside.getY() - moved.getY() - 5;
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(beside.getGroup().sameGroup(beside, moved));
		assertEquals(beside.getX() + side, moved.getX());
		assertEquals(beside.getY(), moved.getY());

		// a hint joins two more and costs 2 s per grid row
		activity.findViewById(R.id.llHints).performClick();
		// 9 groups, 8 after the snap, 7 after one hint.
		assertEquals(7, groups(pieces));
		assertEquals("8", ((TextView) activity.findViewById(R.id.txtNumOfHints)).getText().toString());
		// With 3 rows at 2 s each, the clock shows at least 6000 ms.
		assertTrue(Utils.getElipsedTimeInMilliSec(PlayPuzzleActivity.chronometer.getText().toString()) >= 6000);

		List<String> paused = layout(pieces);
		controller.pause();
		// Size 3 is stored at index 0 (index = dimension - 3), and pausing records it as paused.
		assertEquals(Constants.PUZZLE_STATE_PAUSED, game.arrayOfPuzzleStates[0]);

		PlayPuzzleActivity resumed = play(Constants.RESUME_PUZZLE_MODE).get();
		// PuzzleView.puzzle is static and is replaced by the resumed game, so the list is read
		// again.
		pieces = PuzzleView.puzzle.getPieces();
		assertEquals(paused, layout(pieces));

		for (int i = 0; i < 6; i++)
			resumed.findViewById(R.id.llHints).performClick();
		// Six more hints take the 7 groups to 1.
		assertEquals(1, groups(pieces));
		// Time for the solved sequence to start PuzzleSolvedActivity.
		AppHarness.idle(2000);
		Intent solved = shadowOf(resumed).getNextStartedActivity();
		assertEquals(PuzzleSolvedActivity.class.getName(), solved.getComponent().getClassName());
		// the time played before the pause counts: 7 hints of 6 s at least
		long time = Utils.getElipsedTimeInMilliSec(solved.getStringExtra("elapsedChrono"));
		// 7 hints at 6000 ms each is 42000 ms.
		assertTrue(time >= 42000);
		assertEquals(time, game.arrayOfBestPuzzlePlayedTimesInMillisec[0]);
		String key = "puzzle_" + SettingsParser.category + "_" + game.puzzleID + "_bestTimes";
		// The stored best-times list for this puzzle opens with this time.
		assertTrue(UIApplication.prefs.getString(key, "").startsWith("[" + time + ","));
	}

	@Test
	public void aRecycledPictureIsLoadedAgainBeforeThePiecesAreCut() throws Exception {
		choosePuzzle();
		// the picture was recycled meanwhile: the game loads it again, here for longer than its 300 ms start
		game.image += "?" + System.nanoTime();
		UIApplication.currentPuzzleImage.recycle();
		// With the loader paused, the reload cannot finish.
		ImageLoader.getInstance().pause();
		ActivityController<PlayPuzzleActivity> controller = Robolectric.buildActivity(PlayPuzzleActivity.class, intent()).setup();
		AppHarness.idle(400);
		// After 400 ms the holder still has no puzzle view: no pieces are cut before the picture
		// is back.
		assertEquals(0, ((ViewGroup) controller.get().findViewById(R.id.rlPuzzleViewHolder)).getChildCount());
		ImageLoader.getInstance().resume();
		shown(controller);
		assertFalse(UIApplication.currentPuzzleImage.isRecycled());
		// Once loading resumes, the picture is live again and the 3x3 cut gives 9 pieces.
		assertEquals(9, PuzzleView.puzzle.getPieces().size());

		// it cannot be loaded again: the game closes
		game.image = "http://puzzles-backend.example/content/images/missing.png";
		UIApplication.currentPuzzleImage.recycle();
		PlayPuzzleActivity failed = Robolectric.buildActivity(PlayPuzzleActivity.class, intent()).setup().get();
		AppHarness.idle(400);
		// When the picture cannot be fetched, the activity finishes instead of showing a game.
		AppHarness.waitFor("the game to close", failed::isFinishing);
	}

	@Test
	public void recreatedScreenComesBackFromTheSave() throws Exception {
		choosePuzzle();
		ActivityController<PlayPuzzleActivity> controller = play(Constants.RESTART_PUZZLE_MODE);
		PuzzleView pv = controller.get().pv;
		pv.draw(new Canvas(Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888)));
		List<String> before = layout(PuzzleView.puzzle.getPieces());
		// recreate() builds a new activity from the saved instance state, and shown waits for its
		// loading view to go before the layouts are compared.
		shown(controller.recreate());
		assertEquals(before, layout(PuzzleView.puzzle.getPieces()));
	}

	@Test
	public void pauseDialogKeepsSoundAndStopsTheClock() throws Exception {
		choosePuzzle();
		PlayPuzzleActivity activity = play(Constants.RESTART_PUZZLE_MODE).get();
		// Lets the clock run for a while, so the paused reading is above zero.
		AppHarness.idle(3000);
		activity.findViewById(R.id.btnPause).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PausedGameDialog && dialog.isShowing());
		long pausedAt = Utils.getElipsedTimeInMilliSec(PlayPuzzleActivity.chronometer.getText().toString());
		AppHarness.idle(3000);
		// With the dialog up, 3 more seconds leave the reading unchanged.
		assertEquals(pausedAt, Utils.getElipsedTimeInMilliSec(PlayPuzzleActivity.chronometer.getText().toString()));

		boolean sound = UIApplication.soundOn;
		dialog.findViewById(R.id.btnSound).performClick();
		assertEquals(!sound, UIApplication.soundOn);
		// The toggle flips the static flag and also writes it to prefs under "soundOn".
		assertEquals(!sound, UIApplication.prefs.getBoolean("soundOn", sound));

		dialog.findViewById(R.id.btnClose).performClick();
		assertFalse(dialog.isShowing());
		AppHarness.idle(3500);
		// The reading has whole-second steps, so 3500 ms idle after closing shows as 3000 ms more.
		assertEquals(pausedAt + 3000, Utils.getElipsedTimeInMilliSec(PlayPuzzleActivity.chronometer.getText().toString()));
	}

	@Test
	public void neighboursSnapOnlyWithinAQuarterPiece() {
		List<Piece> pieces = generate(3).getPieces();
		Piece corner = topLeft(pieces);
		// The corner has no left or top neighbour, so neither check can be true.
		assertFalse(corner.inLeft() || corner.inTop());
		// The centre piece of a 3x3 grid has all four neighbours.
		Piece centre = corner.getRight().getBottom();
		Piece[] around = {centre.getLeft(), centre.getRight(), centre.getTop(), centre.getBottom()};
		// For example, with a piece size of 100 the reach is 25: 25 px off still counts as near,
		// 26 px does not.
		int reach = PuzzleGenerator.pieceSize / 4;
		int[][] ways = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		for (int n = 0; n < 4; n++) {
			for (int[] w : ways) {
				// The generated pieces start in place. Each neighbour's group is pushed out by
				// reach against direction w, checked, pushed one pixel further, checked again,
				// then moved back by reach + 1 to its place.
				around[n].getGroup().translate(-w[0] * reach, -w[1] * reach);
				assertTrue(near(centre, n));
				around[n].getGroup().translate(-w[0], -w[1]);
				assertFalse(near(centre, n));
				around[n].getGroup().translate(w[0] * (reach + 1), w[1] * (reach + 1));
			}
		}
	}

	private static boolean near(Piece p, int side) {
		// side follows the order of around: 0 left, 1 right, 2 top, 3 bottom.
		return side == 0 ? p.inLeft() : side == 1 ? p.inRight() : side == 2 ? p.inTop() : p.inBottom();
	}

	@Test
	public void snapMovesTheWholeGroupAndJoins() {
		List<Piece> pieces = generate(3).getPieces();
		int s = PuzzleGenerator.pieceSize;
		Piece a = topLeft(pieces), b = a.getBottom(), c = b.getRight();
		// c joins b, giving b's group two pieces.
		c.snap(b);
		a.getGroup().translate(-20, -30);
		b.getGroup().translate(-37, 55);
		// Snapping b to a moves b's whole group, so c keeps its place beside b. The group becomes
		// a, b and c: two joins take 9 groups to 7.
		b.snap(a);
		assertEquals(a.getX(), b.getX());
		assertEquals(a.getY() + s, b.getY());
		assertEquals(a.getX() + s, c.getX());
		assertEquals(a.getY() + s, c.getY());
		assertTrue(a.getGroup().sameGroup(a, c));
		assertEquals(3, a.getGroup().group.size());
		assertEquals(7, groups(pieces));
		// b sits exactly under a, yet it no longer reports a near top once it shares a's group.
		assertFalse(b.inTop());
	}

	@Test
	public void savedGameComesBackWithItsGroups() {
		Context context = RuntimeEnvironment.getApplication();
		Puzzle puzzle = generate(4);
		// Scatters the pieces over a 600x600 area, so the saved places are not the solved ones.
		puzzle.shuffle(600, 600);
		List<Piece> pieces = puzzle.getPieces();
		for (Piece p : pieces.subList(0, 7))
			if (p.getRight() != null)
				p.getRight().snap(p);
		String folder = new File(context.getFilesDir(), "saved4").getPath();
		puzzle.savePuzzle(context, folder, true);

		Puzzle restored = new Puzzle(context, folder);
		assertEquals(layout(pieces), layout(restored.getPieces()));
		assertEquals(groups(pieces), groups(restored.getPieces()));
		// The restored pieces get their bitmaps built again, not only their places.
		for (Piece p : restored.getPieces())
			assertTrue(p.display != null && p.original != null && p.dragingBgd != null);
	}
}
