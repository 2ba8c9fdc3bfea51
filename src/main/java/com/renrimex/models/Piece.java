package com.renrimex.models;

import android.graphics.Bitmap;

import com.renrimex.R;
import com.renrimex.customComponents.IPuzzleStateChanged;
import com.renrimex.helpers.SoundManager;

public class Piece {

	public static IPuzzleStateChanged puzzleStateChangedListener;

	// serial of the next new group
	private static int serial = 0;

	public Bitmap display, original, dragingBgd;

	// place in the solved picture
	int row, col;
	// top left corner of the piece's bitmap
	int x, y;
	Piece left, right, top, bottom;
	PuzzleGroup group;
	Puzzle puzzle;

	Piece(Puzzle puzzle, int row, int col) {
		this.puzzle = puzzle;
		this.row = row;
		this.col = col;
		newGroup();
	}

	public static void resetSerial() {
		serial = 0;
	}

	// puts the piece alone in a new group
	void newGroup() {
		group = new PuzzleGroup(serial++);
		group.group.add(this);
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	// the bitmap's side: the cell plus room for the tabs
	public int getWidth() {
		return puzzle.pieceSize + 2 * puzzle.margin;
	}

	public PuzzleGroup getGroup() {
		return group;
	}

	// pieces are never turned
	public int getOrientation() {
		return 0;
	}

	public Piece getLeft() {
		return left;
	}

	public Piece getRight() {
		return right;
	}

	public Piece getTop() {
		return top;
	}

	public Piece getBottom() {
		return bottom;
	}

	// a touch on the piece's cell, tabs left out
	public boolean inMe(int touchX, int touchY) {
		int cellX = x + puzzle.margin;
		int cellY = y + puzzle.margin;
		return touchX >= cellX && touchX < cellX + puzzle.pieceSize && touchY >= cellY && touchY < cellY + puzzle.pieceSize;
	}

	public boolean inLeft() {
		return near(left);
	}

	public boolean inRight() {
		return near(right);
	}

	public boolean inTop() {
		return near(top);
	}

	public boolean inBottom() {
		return near(bottom);
	}

	// other is in another group and within a quarter cell of its place beside this piece
	private boolean near(Piece other) {
		int s = puzzle.pieceSize;
		return other != null && !group.sameGroup(this, other)
				&& Math.abs(other.x - x - (other.col - col) * s) <= s / 4
				&& Math.abs(other.y - y - (other.row - row) * s) <= s / 4;
	}

	// moves this piece's group so that this piece sits in place beside other, and joins the groups
	public void snap(Piece other) {
		int s = puzzle.pieceSize;
		group.translate(x - other.x - (col - other.col) * s, y - other.y - (row - other.row) * s);
		PuzzleGroup joined = other.group;
		joined.add(group);
		SoundManager.getInstance(puzzle.context).playSounds(R.raw.puzzle_connect);

		if (joined.group.size() == puzzle.pieces.size() && puzzleStateChangedListener != null)
			puzzleStateChangedListener.onPuzzleSolved();
	}
}
