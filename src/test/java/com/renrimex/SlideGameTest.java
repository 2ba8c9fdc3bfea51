package com.renrimex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renrimex.helpers.ScalingPhotos;
import com.renrimex.helpers.Utils;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.SlidePiece;
import com.renrimex.models.SlidePuzzle;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The slide game through PlaySlideActivity, and the sliding rules of SlidePuzzle. */
@RunWith(RobolectricTestRunner.class)
public class SlideGameTest {

	PuzzleGame puzzle;

	@Before
	public void setUp() {
		// Put back to "NO" in tearDown.
		SettingsParser.slideMode = "YES";
		// A static listener left by another test would otherwise receive this game's changes.
		PlaySlideActivity.puzzleStateChangedListener = null;
		// as PuzzlesActivity and LevelSetupActivity leave them for a 3x3 game
		puzzle = new PuzzleGame(SettingsParser.category, 1, "slide_test", "icon", "image", Constants.PUZZLE_STATE_NONE);
		puzzle.lastPlayedDimension = 0;
		UIApplication.currentSelectedPuzzle = puzzle;
		// LevelSetupActivity loads the image at targetSize, about 85% of the screen width
		int size = UIApplication.screenWidth * 85 / 100;
		UIApplication.currentPuzzleImage = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
	}

	@After
	public void tearDown() {
		SettingsParser.slideMode = "NO";
		UIApplication.currentSelectedPuzzle = null;
		UIApplication.currentPuzzleImage = null;
		// The loader is a singleton, so it is resumed even if a test failed while it was paused.
		ImageLoader.getInstance().resume();
	}

	@Test
	public void playPauseResumeAndSolve() throws Exception {
		ActivityController<PlaySlideActivity> controller = start(100);
		PlaySlideActivity game = controller.get();
		int[] board = cells(game);
		// Piece 8 is the empty one and starts in the last cell.
		assertEquals("one empty cell, bottom right", 8, board[8]);
		assertEquals(9, Arrays.stream(board).distinct().count());

		// the piece left of the empty cell slides into it
		int moved = board[7];
		drag(game, 7, 1, 0);
		board = cells(game);
		assertEquals(moved, board[8]);
		assertEquals(8, board[7]);

		// a hint puts a misplaced piece into its cell
		UIApplication.numOfHints = 20;
		game.findViewById(R.id.llHints).performClick();
		AppHarness.idle(400);
		int[] hinted = cells(game);
		int changed = 0, placed = 0;
		for (int c = 0; c < 9; c++)
			if (hinted[c] != board[c]) {
				changed++;
				if (hinted[c] == c) placed++;
			}
		// A hint swaps two cells, and at least one of them gets its own piece.
		assertEquals(2, changed);
		assertTrue(placed >= 1);
		assertEquals("19", ((TextView) game.findViewById(R.id.txtNumOfHints)).getText().toString());
		// The hint count is kept both on screen and in prefs, going from 20 to 19.
		assertEquals(19, UIApplication.prefs.getInt("numOfHints", 0));

		// pause, with a piece held a third of the way towards the empty cell, saves; a resumed game has the same cells
		int empty = 0;
		while (hinted[empty] != 8)
			empty++;
		// The held piece is the neighbour in the same row: left of the empty cell, or right when
		// the empty cell is in column 0. For example, empty 3 gives held 4 and a move of (3 - 4) /
		// 3 = -1/3 of a cell.
		int held = empty % 3 > 0 ? empty - 1 : empty + 1;
		press(game, held, (empty - held) / 3f, 0);
		game.findViewById(R.id.btnPause).performClick();
		Dialog paused = ShadowDialog.getLatestDialog();
		assertTrue(paused.isShowing());
		// Slot 0 is the one lastPlayedDimension 0 selects.
		assertEquals(Constants.PUZZLE_STATE_PAUSED, puzzle.arrayOfPuzzleStates[0]);
		// the player leaves the game from the pause dialog
		game.finish();
		controller.pause().stop().destroy();
		// Mode 101 brings back the saved board, which must match the board after the hint. The
		// piece held part way counts as not moved.
		game = start(101).get();
		assertArrayEquals(hinted, cells(game));

		// hints bring the board to order: solved screen, best time kept
		for (int i = 0; i < 9 && !game.puzzleIsSolved; i++) {
			game.findViewById(R.id.llHints).performClick();
			AppHarness.idle(400);
		}
		// This gives the game time to start the solved screen.
		AppHarness.idle(2000);
		Intent solved = shadowOf(game).getNextStartedActivity();
		assertEquals(PuzzleSolvedActivity.class.getName(), solved.getComponent().getClassName());
		long time = Utils.getElipsedTimeInMilliSec(solved.getStringExtra("elapsedChrono"));
		assertTrue(time > 0);
		assertEquals(Constants.PUZZLE_STATE_SOLVED, puzzle.arrayOfPuzzleStates[0]);
		assertEquals(time, puzzle.arrayOfBestPuzzlePlayedTimesInMillisec[0]);
		assertTrue(UIApplication.prefs.getString("puzzle_" + SettingsParser.category + "_1_bestTimes", "").contains(String.valueOf(time)));
	}

	@Test
	public void onlyPiecesInLineWithTheEmptyCellSlide() throws Exception {
		PlaySlideActivity game = start(100).get();
		int[] board = cells(game);

		// neither row nor column of the empty cell (8): nothing moves
		drag(game, 0, 1, 0);
		drag(game, 0, 0, 1);
		assertArrayEquals(board, cells(game));

		// a row: the pieces in cells 6 and 7 move right together
		drag(game, 6, 1, 0);
		int[] row = cells(game);
		assertArrayEquals(new int[] {8, board[6], board[7]}, Arrays.copyOfRange(row, 6, 9));

		// a column: the pieces in cells 0 and 3 move down together
		drag(game, 0, 0, 1);
		int[] column = cells(game);
		assertArrayEquals(new int[] {8, row[0], row[3]}, new int[] {column[0], column[3], column[6]});
	}

	@Test
	public void newBoardsCanBeSolvedBySliding() {
		Set<String> slidable = slidable();
		// These boards are built without an activity, so no listener is wanted.
		SlidePuzzle.puzzleStateChangedListener = null;
		for (int size = 3; size <= 4; size++)
			for (int n = 0; n < 60; n++) {
				SlidePuzzle board = new SlidePuzzle(RuntimeEnvironment.getApplication(), Constants.RESTART_PUZZLE_MODE, "slide_test", size, UIApplication.currentPuzzleImage);
				board.generatePuzzle();
				char[] cells = new char[size * size];
				for (ArrayList<SlidePiece> row : ReflectionHelpers.<ArrayList<ArrayList<SlidePiece>>>getField(board, "pieces"))
					for (SlidePiece p : row)
						cells[p.randomIndex] = (char) ('a' + p.index);
				assertEquals("empty cell bottom right", 'a' + size * size - 1, cells[size * size - 1]);
				if (size == 3) {
					// The check is exhaustive, since slidable() holds all 9!/2 = 181,440 reachable
					// boards.
					assertTrue(new String(cells), slidable.contains(new String(cells)));
				} else {
					// with the empty cell in the bottom row an even number of inversions slides back
					int inversions = 0;
					// Only the first 15 cells are counted. The empty cell is the 16th and is left
					// out.
					for (int a = 0; a < 15; a++)
						for (int b = a + 1; b < 15; b++)
							if (cells[a] > cells[b]) inversions++;
					assertEquals(new String(cells), 0, inversions % 2);
				}
			}
	}

	/** Every 3x3 board that slides back to order ("abcdefghi", i the empty cell), found by sliding from it. */
	static Set<String> slidable() {
		Set<String> seen = new HashSet<>();
		// This is a breadth-first search from the solved board. Every slide can be undone, so it
		// reaches exactly the boards that slide back.
		ArrayDeque<String> todo = new ArrayDeque<>(Arrays.asList("abcdefghi"));
		while (!todo.isEmpty()) {
			String board = todo.poll();
			int e = board.indexOf('i');
			// add() both skips boards already seen and marks this one.
			if (seen.add(board))
				for (int c : new int[] {e - 3, e + 3, e % 3 > 0 ? e - 1 : -1, e % 3 < 2 ? e + 1 : -1})
					if (c >= 0 && c < 9) {
						char[] next = board.toCharArray();
						next[e] = next[c];
						next[c] = 'i';
						todo.add(new String(next));
					}
		}
		return seen;
	}

	@Test
	public void picturesAreScaledToTheSizeAsked() {
		Context app = RuntimeEnvironment.getApplication();
		// a tall picture on a portrait screen: its height fits the screen height
		Bitmap tall = ScalingPhotos.scaleBitmapToDimension(app, Bitmap.createBitmap(400, 700, Bitmap.Config.RGB_565), 480, 800);
		// The picture is scaled by 800 / 700, so 400 * 800 / 700 = 457.1, which gives 457.
		assertEquals(457, tall.getWidth());
		assertEquals(800, tall.getHeight());
		// the 600x600 frame stretched to 240x400
		Bitmap frame = ScalingPhotos.readImage565(app, R.drawable.frame, 240, 400);
		assertEquals(240, frame.getWidth());
		assertEquals(400, frame.getHeight());
	}

	@Test
	public void aRecycledPictureIsLoadedAgainBeforeTheGameUsesIt() throws Exception {
		AppHarness.startServer();
		// the picture was recycled meanwhile: the game loads it again, here for longer than its 300 ms start
		puzzle.image = "http://puzzles-backend.example/content/images/unicorn_1.png?" + System.nanoTime();
		UIApplication.currentPuzzleImage.recycle();
		// While paused the loader holds back the load past the 400 ms wait, so no puzzle exists
		// yet.
		ImageLoader.getInstance().pause();
		PlaySlideActivity game = Robolectric.buildActivity(PlaySlideActivity.class, intent(100)).setup().get();
		AppHarness.idle(400);
		assertNull(game.slidePuzzle);
		ImageLoader.getInstance().resume();
		AppHarness.waitFor("the slide puzzle", () -> game.puzzleIsLoaded);
		// Pieces are cut from the reloaded picture, a third of its width each.
		assertEquals(UIApplication.currentPuzzleImage.getWidth() / 3, pieces(game).get(0).get(0).image.getWidth());

		// it cannot be loaded again: the game closes
		puzzle.image = "http://puzzles-backend.example/content/images/missing.png";
		UIApplication.currentPuzzleImage.recycle();
		PlaySlideActivity failed = Robolectric.buildActivity(PlaySlideActivity.class, intent(100)).setup().get();
		AppHarness.idle(400);
		AppHarness.waitFor("the game to close", failed::isFinishing);
	}

	static Intent intent(int mode) {
		return new Intent(RuntimeEnvironment.getApplication(), PlaySlideActivity.class)
				.putExtra("puzzleDimension", 3).putExtra("puzzleID", "slide_test").putExtra("puzzleGameMode", mode);
	}

	/** Starts the game as LevelSetupActivity does and waits until the loading screen has faded. */
	ActivityController<PlaySlideActivity> start(int mode) throws Exception {
		ActivityController<PlaySlideActivity> controller = Robolectric.buildActivity(PlaySlideActivity.class, intent(mode)).setup();
		PlaySlideActivity game = controller.get();
		AppHarness.idle(400);
		AppHarness.waitFor("the slide puzzle", () -> game.puzzleIsLoaded);
		AppHarness.idle(600);
		assertEquals(View.GONE, game.findViewById(R.id.rlLoading).getVisibility());
		return controller;
	}

	/** Which piece (its solved cell) each cell holds; every piece is drawn where its cell is. */
	static int[] cells(PlaySlideActivity game) {
		int[] board = new int[9];
		for (ArrayList<SlidePiece> row : pieces(game))
			for (SlidePiece p : row) {
				int size = p.image.getWidth();
				// For example, with 136 px pieces, cell 5 is drawn at x = 272 and y = 136.
				assertEquals(p.randomIndex % 3 * size, p.x);
				assertEquals(p.randomIndex / 3 * size, p.y);
				board[p.randomIndex] = p.index;
			}
		return board;
	}

	static ArrayList<ArrayList<SlidePiece>> pieces(PlaySlideActivity game) {
		return ReflectionHelpers.getField(game.slidePuzzle, "pieces");
	}

	/** Puts a finger on the piece in that cell and moves it by (cols, rows) cells, without letting go; answers where the finger is. */
	static MotionEvent press(PlaySlideActivity game, int cell, float cols, float rows) {
		int size = pieces(game).get(0).get(0).image.getWidth();
		// The finger goes to the centre of the cell, measured inside the frame.
		float x = SlidePuzzle.frameOffset + cell % 3 * size + size / 2f;
		float y = SlidePuzzle.frameOffset + cell / 3 * size + size / 2f;
		long t = SystemClock.uptimeMillis();
		game.slidePuzzle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The move comes 50 ms after the down and shifts the finger by whole or partial cells.
		MotionEvent move = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + cols * size, y + rows * size, 0);
		game.slidePuzzle.dispatchTouchEvent(move);
		return move;
	}

	/** Drags the piece in that cell by (cols, rows) cells with the finger. */
	static void drag(PlaySlideActivity game, int cell, int cols, int rows) {
		MotionEvent move = press(game, cell, cols, rows);
		// The finger lifts 50 ms after the move, at the same point.
		game.slidePuzzle.dispatchTouchEvent(MotionEvent.obtain(move.getDownTime(), move.getEventTime() + 50, MotionEvent.ACTION_UP, move.getX(), move.getY(), 0));
	}
}
