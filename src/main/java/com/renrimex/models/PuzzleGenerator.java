package com.renrimex.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.renrimex.UIApplication;

import java.util.Random;

public class PuzzleGenerator {

	// side of a piece's cell in pixels
	public static int pieceSize;

	// outline of a tab: pairs of (along the side, out of the piece), in cell sizes
	private static final float[] TAB = {0.37f, 0f, 0.42f, 0f, 0.30f, 0.20f, 0.50f, 0.20f, 0.70f, 0.20f, 0.58f, 0f, 0.63f, 0f};

	private Random random = new Random();

	public PuzzleGenerator(Context context) {
	}

	// cuts UIApplication.currentPuzzleImage into dimension x dimension jigsaw pieces
	public Puzzle generatePuzzle(Context context, int dimension, String puzzleID) {
		// the solved puzzle is as wide as the preview in LevelSetupActivity: 85% of the screen
		pieceSize = Math.min(UIApplication.screenWidth, UIApplication.screenHeight) * 85 / 100 / dimension;
		int margin = pieceSize / 4;
		int size = pieceSize + 2 * margin;
		Bitmap image = Bitmap.createScaledBitmap(UIApplication.currentPuzzleImage, pieceSize * dimension, pieceSize * dimension, true);

		// 1: tab on the piece left of (above) the edge, blank on the other; -1: the other way round
		int[][] vertical = randomEdges(dimension);
		int[][] horizontal = randomEdges(dimension);

		BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		imagePaint.setShader(shader);
		Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(Math.max(1f, pieceSize / 40f));
		outlinePaint.setColor(Color.argb(120, 0, 0, 0));
		Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		glowPaint.setColor(Color.argb(200, 255, 255, 255));
		glowPaint.setMaskFilter(new BlurMaskFilter(Math.max(1f, margin / 2f), BlurMaskFilter.Blur.NORMAL));

		Puzzle puzzle = new Puzzle(context, dimension, pieceSize, margin);
		for (int row = 0; row < dimension; row++) {
			for (int col = 0; col < dimension; col++) {
				// clockwise from the top left corner of the cell
				Path path = new Path();
				path.moveTo(margin, margin);
				side(path, margin, margin, 1, 0, row > 0 ? -horizontal[row - 1][col] : 0);
				side(path, margin + pieceSize, margin, 0, 1, col < dimension - 1 ? vertical[row][col] : 0);
				side(path, margin + pieceSize, margin + pieceSize, -1, 0, row < dimension - 1 ? horizontal[row][col] : 0);
				side(path, margin, margin + pieceSize, 0, -1, col > 0 ? -vertical[row][col - 1] : 0);
				path.close();

				Piece piece = new Piece(puzzle, row, col);
				piece.x = col * pieceSize;
				piece.y = row * pieceSize;

				matrix.setTranslate(margin - col * pieceSize, margin - row * pieceSize);
				shader.setLocalMatrix(matrix);
				piece.original = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				new Canvas(piece.original).drawPath(path, imagePaint);

				piece.display = piece.original.copy(Bitmap.Config.ARGB_8888, true);
				new Canvas(piece.display).drawPath(path, outlinePaint);

				piece.dragingBgd = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				new Canvas(piece.dragingBgd).drawPath(path, glowPaint);

				puzzle.pieces.add(piece);
			}
		}

		if (image != UIApplication.currentPuzzleImage)
			image.recycle();

		puzzle.linkNeighbours();
		puzzle.loaded();
		return puzzle;
	}

	private int[][] randomEdges(int dimension) {
		int[][] edges = new int[dimension][dimension];
		for (int i = 0; i < dimension; i++)
			for (int j = 0; j < dimension; j++)
				edges[i][j] = random.nextBoolean() ? 1 : -1;
		return edges;
	}

	// one side of a cell from (x, y) along (dx, dy): type 1 bulges out into a tab, -1 cuts in a blank, 0 is flat
	private void side(Path path, float x, float y, int dx, int dy, int type) {
		if (type != 0) {
			// the outward normal of a clockwise outline is (dy, -dx)
			float[] p = new float[TAB.length];
			for (int i = 0; i < TAB.length; i += 2) {
				p[i] = x + (dx * TAB[i] + dy * TAB[i + 1] * type) * pieceSize;
				p[i + 1] = y + (dy * TAB[i] - dx * TAB[i + 1] * type) * pieceSize;
			}
			path.lineTo(p[0], p[1]);
			path.cubicTo(p[2], p[3], p[4], p[5], p[6], p[7]);
			path.cubicTo(p[8], p[9], p[10], p[11], p[12], p[13]);
		}
		path.lineTo(x + dx * pieceSize, y + dy * pieceSize);
	}
}
