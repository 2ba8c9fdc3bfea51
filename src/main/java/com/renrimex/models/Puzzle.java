/*
 * Holds one jigsaw: its pieces in drawing order, each piece's size and margin, and the joined
 * groups they form. The package-private constructor is filled in by the generator, while the
 * public one rebuilds a puzzle from puzzle.json and the piece PNGs that savePuzzle writes. Both
 * paths end by linking each piece to its solved neighbours and then calling loaded(). Drawing,
 * shuffling and solving all change or read the shared pieces list, so its order is both the
 * stacking order on screen and the order that is saved.
 */
package com.renrimex.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.google.gson.Gson;
import com.renrimex.customComponents.IPuzzleStateChanged;
import com.renrimex.customComponents.PuzzleView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

public class Puzzle {

	/**
	 * Name of the state file inside a puzzle's folder; the piece images sit beside it.
	 */
	private static final String STATE_FILE = "puzzle.json";

	/**
	 * Static listener told by loaded() once a puzzle, new or restored, is complete.
	 */
	public static IPuzzleStateChanged puzzleLoadedEvent;

	public ArrayList<Piece> pieces = new ArrayList<Piece>();

	Context context;
	/**
	 * pieceSize is the side of a cell in pixels, and margin is the extra room on each side of a
	 * piece bitmap for its tabs.
	 */
	int dimension, pieceSize, margin;

	// what puzzle.json keeps: the sizes and, in drawing order, each piece's {row, col, x, y, group serial}
	static class SavedPuzzle {
		int dimension, pieceSize, margin;
		int[][] pieces;
	}

	Puzzle(Context context, int dimension, int pieceSize, int margin) {
		this.context = context;
		this.dimension = dimension;
		this.pieceSize = pieceSize;
		this.margin = margin;
	}

	// restores a puzzle saved in the folder location
	public Puzzle(Context context, String location) {
		this.context = context;
		try (FileReader reader = new FileReader(new File(location, STATE_FILE))) {
			SavedPuzzle saved = new Gson().fromJson(reader, SavedPuzzle.class);
			dimension = saved.dimension;
			pieceSize = saved.pieceSize;
			margin = saved.margin;
			// Keeps the shared PuzzleGenerator.pieceSize equal to the size of the restored puzzle.
			PuzzleGenerator.pieceSize = pieceSize;

			HashMap<Integer, PuzzleGroup> groups = new HashMap<Integer, PuzzleGroup>();
			for (int[] s : saved.pieces) {
				// Each new Piece starts alone in a fresh group, and the saved serial then decides
				// whether that group is kept or merged.
				Piece p = new Piece(this, s[0], s[1]);
				p.x = s[2];
				p.y = s[3];
				PuzzleGroup group = groups.get(s[4]);
				if (group == null) {
					// The first piece seen with a serial relabels its group to that serial, and
					// later pieces with the same serial join it. With saved serials [3, 3, 7], the
					// first two pieces form group 3 and the third forms group 7.
					p.group.serial = s[4];
					groups.put(s[4], p.group);
				} else {
					group.add(p.group);
				}
				// Image files are named by the solved index, so they match the pieces however the
				// list was ordered when saved.
				p.display = BitmapFactory.decodeFile(imageFile(location, p, "display").getPath());
				p.original = BitmapFactory.decodeFile(imageFile(location, p, "original").getPath());
				p.dragingBgd = BitmapFactory.decodeFile(imageFile(location, p, "draging").getPath());
				pieces.add(p);
			}
		} catch (IOException e) {
			// A missing or unreadable save makes the constructor fail with an unchecked exception.
			throw new RuntimeException(e);
		}
		// Neighbours can only be linked once every piece exists, and loaded() runs last so the
		// listener sees a finished puzzle.
		linkNeighbours();
		loaded();
	}

	public ArrayList<Piece> getPieces() {
		return pieces;
	}

	// tells every piece its neighbours in the solved picture
	void linkNeighbours() {
		Piece[][] grid = new Piece[dimension][dimension];
		for (Piece p : pieces)
			grid[p.row][p.col] = p;

		for (Piece p : pieces) {
			p.left = p.col > 0 ? grid[p.row][p.col - 1] : null;
			p.right = p.col < dimension - 1 ? grid[p.row][p.col + 1] : null;
			p.top = p.row > 0 ? grid[p.row - 1][p.col] : null;
			p.bottom = p.row < dimension - 1 ? grid[p.row + 1][p.col] : null;
		}
	}

	void loaded() {
		if (puzzleLoadedEvent != null)
			puzzleLoadedEvent.onPuzzleLoaded();
	}

	// pieces in list order, the last on top; the dragged group gets its glow underneath
	public void draw(Canvas canvas) {
		// The glow of the dragged group is drawn once, at that group's first piece in list order,
		// so it lies under every piece of the group and also under any pieces listed later.
		PuzzleGroup dragged = PuzzleView.drawJustOne && PuzzleView.tapped != null ? PuzzleView.tapped.getGroup() : null;
		for (Piece p : pieces) {
			if (p.group == dragged) {
				for (Piece g : dragged.group)
					canvas.drawBitmap(g.dragingBgd, g.x, g.y, null);
				dragged = null;
			}
			canvas.drawBitmap(p.display, p.x, p.y, null);
		}
	}

	// scatters the pieces over the view, each one on its own again
	public void shuffle(int width, int height) {
		Random random = new Random();
		for (Piece p : pieces) {
			// nextInt needs a positive bound; when a piece is as wide as the view or wider, its
			// position is 0.
			p.x = random.nextInt(Math.max(1, width - p.getWidth()));
			p.y = random.nextInt(Math.max(1, height - p.getWidth()));
			// Giving each piece a new group undoes every earlier join, and the serials go on
			// counting up.
			p.newGroup();
		}
	}

	// writes positions and groups into the folder location, and the piece images when saveImages is set
	public void savePuzzle(Context context, String location, boolean saveImages) {
		File folder = new File(location);
		folder.mkdirs();

		SavedPuzzle saved = new SavedPuzzle();
		saved.dimension = dimension;
		saved.pieceSize = pieceSize;
		saved.margin = margin;
		saved.pieces = new int[pieces.size()][];
		for (int i = 0; i < pieces.size(); i++) {
			Piece p = pieces.get(i);
			// The field order row, col, x, y, serial must match the indices the restoring
			// constructor reads.
			saved.pieces[i] = new int[]{p.row, p.col, p.x, p.y, p.group.serial};
		}

		try {
			try (FileWriter writer = new FileWriter(new File(folder, STATE_FILE))) {
				new Gson().toJson(saved, writer);
			}

			// Without saveImages only puzzle.json is rewritten, and the PNGs already in the folder
			// are used when it is restored.
			if (saveImages) {
				for (Piece p : pieces) {
					writePng(p.display, imageFile(location, p, "display"));
					writePng(p.original, imageFile(location, p, "original"));
					writePng(p.dragingBgd, imageFile(location, p, "draging"));
				}
			}
		} catch (IOException e) {
			// Write failures are only printed and never reach the caller.
			e.printStackTrace();
		}
	}

	private File imageFile(String location, Piece p, String kind) {
		// With dimension 4, the piece at row 2, col 3 is stored as piece_11_display.png.
		return new File(location, "piece_" + (p.row * dimension + p.col) + "_" + kind + ".png");
	}

	private static void writePng(Bitmap bitmap, File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// puts every piece of puzzle (null: the one on screen) in place, in one group, the top left piece first
	public static void solve(Puzzle puzzle) {
		// A null argument solves the puzzle that PuzzleView holds.
		if (puzzle == null)
			puzzle = PuzzleView.puzzle;

		final int dimension = puzzle.dimension;
		Collections.sort(puzzle.pieces, new Comparator<Piece>() {
			@Override
			public int compare(Piece a, Piece b) {
				// Sorting by solved index puts the top left piece first and also leaves the pieces
				// drawn in solved order.
				return (a.row * dimension + a.col) - (b.row * dimension + b.col);
			}
		});

		Piece first = puzzle.pieces.get(0);
		PuzzleGroup group = first.group;
		for (Piece p : puzzle.pieces) {
			// Positions are relative to where the first piece lies now: with pieceSize 100 and the
			// first piece at (50, 20), the piece at row 1, col 2 goes to (250, 120).
			p.x = first.x + p.col * puzzle.pieceSize;
			p.y = first.y + p.row * puzzle.pieceSize;
			// The check keeps the first group from being added into itself and duplicating its
			// pieces.
			if (p.group != group)
				group.add(p.group);
		}
	}
}
