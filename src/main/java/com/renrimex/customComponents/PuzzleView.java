/*
 * Hosts an interactive jigsaw board: it generates or loads a puzzle, draws it, and turns touch
 * input into dragging groups of pieces within static scroll limits. A touch-down picks the topmost
 * piece under the finger and moves its group to the end of the piece list. Moves translate the
 * whole group, clamped by the group's outermost pieces against maxLeft/maxTop/maxRight/maxBottom.
 * A touch-up tries to snap the group to a neighbour. The puzzle, the tapped piece and the limits
 * are static, so every instance shares them and setScroolLimits must run before dragging is
 * clamped correctly.
 */
package com.renrimex.customComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.renrimex.Constants;
import com.renrimex.PlayPuzzleActivity;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Piece;
import com.renrimex.models.Puzzle;
import com.renrimex.models.PuzzleGenerator;
import com.renrimex.models.PuzzleGroup;
import com.kovacnicaCmsLibrary.CMSMain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class PuzzleView extends View implements Animation.AnimationListener {

	private static final int INVALID_POINTER_ID = -1;

	private float mLastTouchX;
	private float mLastTouchY;
	int mActivePointerId;

	private boolean scrooling, beginMove;

	Piece currEndLeft, currEndRight, currEndTop, currEndBottom;
	int currentMaxLeft, currentMaxTop, currentMaxRight, currentMaxBottom;
	Piece lastTappedPiece;
	public static Piece tapped;
	/**
	 * Scroll limits in view coordinates, written only by setScroolLimits; until it runs they stay
	 * 0.
	 */
	public static int maxLeft, maxTop, maxRight, maxBottom, pauseX, pauseY;
	public static Puzzle puzzle;

	private float scale = 1.0f;

	private boolean firstDraw = true;

	public static boolean drawJustOne = false;

	public PuzzleView(Context context) {
		super(context);
	}

	public PuzzleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PuzzleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Uses the first piece's width when it is known, else the generator's default size. For
	 * example, with a 1080-wide screen and 240-pixel pieces, the half piece is 120, more than 108,
	 * so maxLeft is -120 and maxRight is 960. With 200-pixel pieces the half is 100, so pieces
	 * stay fully inside: maxLeft 0, maxRight 880.
	 */
	public static void setScroolLimits(Context c, RelativeLayout rlPuzzleViewHolder) {
		int viewHeight = rlPuzzleViewHolder.getHeight();
		int currentPuzzlePieceSize;
		if (puzzle != null && puzzle.getPieces() != null &&
			puzzle.getPieces().get(0) != null &&
			puzzle.getPieces().get(0).getWidth() > 0) {
			currentPuzzlePieceSize = puzzle.getPieces().get(0).getWidth();
		} else {
			currentPuzzlePieceSize = PuzzleGenerator.pieceSize;
		}

		int currentHalfPieceSize = currentPuzzlePieceSize / 2;

		// large pieces may stick out half a piece beyond the edges
		if (currentHalfPieceSize > UIApplication.screenWidth / 10) {
			maxLeft = -currentHalfPieceSize;
			maxRight = (UIApplication.screenWidth - currentHalfPieceSize);
			maxTop = -currentHalfPieceSize;
			maxBottom = (viewHeight - currentHalfPieceSize);
		} else {
			maxLeft = 0;
			maxRight = (UIApplication.screenWidth - currentPuzzlePieceSize);
			maxTop = 0;
			maxBottom = (viewHeight - currentPuzzlePieceSize);
		}
	}

	/**
	 * Generates a new puzzle and saves it to the directory for this image and dimension. firstDraw
	 * stays true, so the first onDraw shuffles it.
	 */
	public void loadPuzzle(int dimension, String imagePath) {
		PuzzleGenerator generator = new PuzzleGenerator(getContext());
		puzzle = generator.generatePuzzle(getContext(), dimension, imagePath);
		if (puzzle != null) {
			puzzle.savePuzzle(getContext(), Utils.getPuzzleDirectoryLocation(getContext(), imagePath, dimension), true);
		}
		Piece.resetSerial();
	}

	/**
	 * A puzzle loaded from disk keeps its saved positions, so firstDraw is cleared to skip the
	 * initial shuffle.
	 */
	public void loadPuzzle(String location) {
		puzzle = new Puzzle(getContext(), location);
		firstDraw = false;
		Piece.resetSerial();
	}

	public void savePuzzle(String location) {
		if (puzzle != null) {
			// keep the time played: the clock starts again from it
			UIApplication.gameElispedTime = Utils.getElipsedTimeInMilliSec(PlayPuzzleActivity.chronometer.getText().toString());
			if (UIApplication.currentSelectedPuzzle != null)
				UIApplication.currentSelectedPuzzle.savePuzzleState(UIApplication.currentSelectedPuzzle.lastPlayedDimension, Constants.PUZZLE_STATE_PAUSED, UIApplication.gameElispedTime);
			puzzle.savePuzzle(getContext(), location, false);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {

		// Shuffling waits for the first draw because getWidth and getHeight are only meaningful
		// once the view is laid out.
		if (firstDraw) {
			firstDraw = false;
			puzzle.shuffle(getWidth(), getHeight());
		}

		// Assumes puzzle is non-null; onDraw has no guard.
		puzzle.draw(canvas);
	}

	/**
	 * Scans from the end of the list because later pieces are treated as on top. The first hit is
	 * the one the user sees. Touch coordinates are divided by scale to reach piece coordinates.
	 */
	private void onDown(MotionEvent e1) {

		Piece pc;
		boolean nothingTapped = true;
		Piece newTapped = null;
		for (int i = puzzle.getPieces().size() - 1; i >= 0; i--) {
			pc = puzzle.getPieces().get(i);
			if (pc.inMe((int) (e1.getX() / scale), (int) (e1.getY() / scale))) {

				drawJustOne = true;
				bringGroupToFront(pc);
				beginMove = true;
				scrooling = false;
				invalidate();

				// Re-tapping the current piece keeps tapped unchanged and does not reset the
				// current end pieces.
				if (pc != tapped) {
					newTapped = pc;
					nothingTapped = false;
				} else
					nothingTapped = false;
				break;
			}
		}
		if (newTapped != null) {
			tapped = newTapped;
			lastTappedPiece = tapped;
		}

		if (newTapped != null) {
			currEndLeft = tapped;
			currentMaxLeft = tapped.getX();

			currEndTop = tapped;
			currentMaxTop = tapped.getY();

			currEndRight = tapped;
			currentMaxRight = tapped.getX();

			currEndBottom = tapped;
			currentMaxBottom = currEndBottom.getY();
		}
		// A touch on empty board clears the selection, so later moves drag nothing.
		if (nothingTapped)
			tapped = null;
	}

	/**
	 * dtx and dty are the negated finger movement since the last event, so dtx >= 0 means the
	 * finger moved left or stayed still.
	 */
	private void onScroll(float dtx, float dty) {
		if (tapped != null) {
			if (beginMove) {
				beginMove = false;
				scrooling = true;
				// The pickup sound plays once per drag, on the first move after a touch-down.
				SoundManager.getInstance(getContext()).playSounds(R.raw.puzzle_pickup);
			}

			// use currEndPiece to check if it is out of bounds: the group's outermost pieces
			currEndLeft = currEndRight = currEndTop = currEndBottom = tapped;
			// Recomputes the group's outermost pieces on every move because the previous translate
			// changed their positions.
			for (Piece p : tapped.getGroup().group) {
				if (p.getX() < currEndLeft.getX()) currEndLeft = p;
				if (p.getX() > currEndRight.getX()) currEndRight = p;
				if (p.getY() < currEndTop.getY()) currEndTop = p;
				if (p.getY() > currEndBottom.getY()) currEndBottom = p;
			}
			currentMaxLeft = currEndLeft.getX();
			currentMaxRight = currEndRight.getX();
			currentMaxTop = currEndTop.getY();
			currentMaxBottom = currEndBottom.getY();

			// When the group already touches a horizontal limit, it can only move along the other
			// axis. It stops entirely when it is also at a vertical limit.
			if (currentMaxLeft <= maxLeft && dtx >= 0) {
				// at the left limit, only vertical movement is allowed
				if (currentMaxTop <= maxTop && dty >= 0 || currentMaxBottom >= maxBottom && dty <= 0) {
					tapped.getGroup().translate(0, 0);
				} else {
					tapped.getGroup().translate(0, (int) (dty / scale));
				}
			} else if (currentMaxRight >= maxRight && dtx <= 0) {
				// at the right limit, only vertical movement is allowed
				if (currentMaxTop <= maxTop && dty >= 0 || currentMaxBottom >= maxBottom && dty <= 0) {
					tapped.getGroup().translate(0, 0);
				} else {
					tapped.getGroup().translate(0, (int) (dty / scale));
				}
			} else if (currentMaxTop <= maxTop && dty >= 0 || currentMaxBottom >= maxBottom && dty <= 0) {
				// at the top or bottom limit, only horizontal movement is allowed
				tapped.getGroup().translate((int) dtx, 0);
			} else {
				tapped.getGroup().translate((int) (dtx / scale), (int) (dty / scale));
			}
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returns true in every branch, so the view keeps receiving the rest of each gesture even
		// while input is locked.
		if (UIApplication.lockForPuzzleSolvedAnimation || PlayPuzzleActivity.pausePressedLock) {
			// input is locked while the solved animation runs or the game is paused
			tapped = null;
		} else {
			final int action = ev.getActionMasked();

			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				final float x = ev.getX();
				final float y = ev.getY();

				mLastTouchX = x;
				mLastTouchY = y;
				// Only this pointer drives dragging; moves from other fingers are ignored.
				mActivePointerId = ev.getPointerId(0);

				onDown(ev);
				break;
			}

			case MotionEvent.ACTION_UP: {
				final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = ev.getPointerId(pointerIndex);

				if (pointerId == mActivePointerId) {

					if (tapped != null) {
						// Counts a move whenever a piece was selected, even if it was only tapped
						// and not dragged.
						CMSMain.showInterstitialForActionID(getContext(), getContext().getString(R.string.cms_move));
						UIApplication.numOfMoves++;
					}

					drawJustOne = false;
					// Snapping is attempted on release, not during the drag; checkSurroundings
					// returns early for a null tapped.
					checkSurroundings(tapped);
					if (scrooling) {
						scrooling = false;
						SoundManager.getInstance(getContext()).playSounds(R.raw.puzzle_drop);
					}

					invalidate();
					mActivePointerId = INVALID_POINTER_ID;
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				// findPointerIndex returns a negative index once the active pointer is invalid,
				// which skips the move.
				final int pointerIndex = ev.findPointerIndex(mActivePointerId);
				if (pointerIndex >= 0) {
					final float x = ev.getX(pointerIndex);
					final float y = ev.getY(pointerIndex);

					final float dx = x - mLastTouchX;
					final float dy = y - mLastTouchY;

					onScroll(-dx, -dy);

					mLastTouchX = x;
					mLastTouchY = y;
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				mActivePointerId = INVALID_POINTER_ID;
				break;
			}
			}

		}
		return true;
	}

	/**
	 * Works on a clone so the index lookup isn't disturbed while puzzle.pieces is edited. Group
	 * members are appended in their previous relative order, which keeps their stacking. For
	 * example, with [A,B1,C,B2] and B's group {B1,B2}, the list becomes [A,C,B1,B2].
	 */
	public static void bringGroupToFront(Piece p) {

		// temp array list
		ArrayList<Piece> tempArrayList = new ArrayList<Piece>();

		// pieces to change array
		ArrayList<Integer> indexes = new ArrayList<Integer>();

		ArrayList<Piece> cloneList = (ArrayList<Piece>) puzzle.getPieces().clone();

		for (Piece piece : cloneList) {
			// get pieces from this group and pick them out to the indexes
			// arraylist
			if (p.getGroup().sameGroup(p, piece)) {
				indexes.add(cloneList.indexOf(piece));
			}

		}

		// if the piece belongs to a group of pieces
		if (indexes.size() > 1) {

			// pick out the elements from the group to the temp array list
			for (int n = 0; n < cloneList.size(); n++) {
				for (int m = 0; m < indexes.size(); m++) {
					if (indexes.get(m) == n) {
						tempArrayList.add(puzzle.pieces.get(n));
					}
				}
			}

			// remove the elements from the array
			for (int i = 0; i < tempArrayList.size(); i++) {
				puzzle.pieces.remove(tempArrayList.get(i));
			}

			// add the the temp arraylist to the end of the group to bring them
			// to the front
			// and at the same time keeping the same order they were in before
			// bringing them to the front
			puzzle.pieces.addAll(tempArrayList);
		} else {
			puzzle.pieces.remove(p);
			puzzle.pieces.add(p);
		}
	}

	/**
	 * Returns the group's end pieces as left, top, right, bottom. Because of the else-if chain, a
	 * piece that sets a new left or right is not also checked for a new top.
	 */
	Piece[] getEndPieces(Piece p) {
		Piece[] res = new Piece[4];
		Piece endLeft, endTop, endRight, endBottom;
		endLeft = endTop = endRight = endBottom = p;
		int left, top, right, bottom;
		left = right = p.getX();
		top = bottom = p.getY();

		for (Piece pc : p.getGroup().group) {
			if (pc.getX() < left) {
				left = pc.getX();
				endLeft = pc;
			} else if (pc.getX() > right) {
				right = pc.getX();
				endRight = pc;
			} else if (pc.getY() < top) {
				top = pc.getY();
				endTop = pc;
			}

			if (pc.getY() > bottom) {
				bottom = pc.getY();
				endBottom = pc;
			}
		}

		res[0] = endLeft;
		res[1] = endTop;
		res[2] = endRight;
		res[3] = endBottom;

		return res;
	}

	/**
	 * Snapping is only tried for unrotated pieces. It stops at the first member whose neighbour is
	 * in position and belongs to another group, so one release merges at most one neighbour.
	 */
	boolean checkSurroundings(Piece p) {

		if (p == null) {
			return false;
		}

		if (p.getOrientation() != 0) {
			return false;
		}

		PuzzleGroup group = p.getGroup();
		for (Piece pc : group.group) {

			if (pc.inLeft() && pc.getGroup().serial != pc.getLeft().getGroup().serial) {
				pc.snap(pc.getLeft());
				return true;
			} else if (pc.inRight() && pc.getGroup().serial != pc.getRight().getGroup().serial) {
				pc.snap(pc.getRight());
				return true;
			} else if (pc.inTop() && pc.getGroup().serial != pc.getTop().getGroup().serial) {
				pc.snap(pc.getTop());
				return true;
			} else if (pc.inBottom() && pc.getGroup().serial != pc.getBottom().getGroup().serial) {
				pc.snap(pc.getBottom());
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns 2 when the last tapped piece itself snapped, 1 when another member of its group
	 * snapped, and 0 otherwise. With no prior tap, a random piece is chosen and remembered.
	 */
	public int hint() {
		int res = 0;

		if (puzzle != null) {

			if (lastTappedPiece == null) {
				if (puzzle.pieces == null || puzzle.pieces.size() <= 0) {
					return res;
				}

				Random pickPiece = new Random();
				int k = pickPiece.nextInt(puzzle.pieces.size());
				lastTappedPiece = puzzle.pieces.get(k);
			}

			if (snapWithPiece(lastTappedPiece)) {
				res = 2; // last tapped piece snapped
			} else {

				for (Piece p : lastTappedPiece.getGroup().group) {
					if (snapWithPiece(p)) {
						res = 1; // any piece snapped
						break;
					}
				}
			}

			invalidate();
		}
		return res;
	}

	/**
	 * Unlike checkSurroundings, this ignores position and orientation. It snaps the first
	 * neighbour from another group, in left, right, top, bottom order, and then raises the merged
	 * group.
	 */
	boolean snapWithPiece(Piece p) {
		boolean snapped = false;

		PuzzleGroup pieceGroup = p.getGroup();
		if (p.getLeft() != null && pieceGroup.getSerial() != p.getLeft().getGroup().getSerial()) {
			p.getLeft().snap(p);
			snapped = true;
		} else if (p.getRight() != null && pieceGroup.getSerial() != p.getRight().getGroup().getSerial()) {
			p.getRight().snap(p);
			snapped = true;
		} else if (p.getTop() != null && pieceGroup.getSerial() != p.getTop().getGroup().getSerial()) {
			p.getTop().snap(p);
			snapped = true;
		} else if (p.getBottom() != null && pieceGroup.getSerial() != p.getBottom().getGroup().getSerial()) {
			p.getBottom().snap(p);
			snapped = true;
		}
		if (snapped)
			bringGroupToFront(p);

		return snapped;
	}

	public void shuffle() {
		puzzle.shuffle(getWidth(), getHeight());
		invalidate();
	}

	/**
	 * Solving happens only when the two-second fade-out ends, through onAnimationEnd.
	 */
	public void solve() {
		Animation fadeOut = new AlphaAnimation(1f, 0);
		fadeOut.setDuration(2000);
		fadeOut.setAnimationListener(this);
		startAnimation(fadeOut);
	}

	@Override
	public void onAnimationEnd(Animation fadeOut) {

		Puzzle.solve(null);

		// After solving, the first piece's group is translated by that piece's own x and y before
		// redrawing.
		Piece pc = puzzle.getPieces().get(0);
		pc.getGroup().translate(pc.getX(), pc.getY());
		invalidate();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Recycles each piece's three bitmaps; the view must not draw the puzzle afterwards.
	 */
	public void freePuzzleResources() {
		if (puzzle != null && puzzle.pieces != null && puzzle.pieces.size() > 0) {
			for (Piece p : puzzle.pieces) {

				if (!p.display.isRecycled()) {
					p.display.recycle();
					p.display = null;
				}

				if (!p.original.isRecycled()) {
					p.original.recycle();
					p.original = null;
				}

				if (!p.dragingBgd.isRecycled()) {
					p.dragingBgd.recycle();
					p.dragingBgd = null;
				}
			}
		}
	}

}
