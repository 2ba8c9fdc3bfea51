/*
 * Builds and runs a sliding-tile puzzle as an Android ImageView. The constructor sizes the board,
 * the frame and a faint grayscale backdrop. generatePuzzle cuts the image into levelSize×levelSize
 * tiles, then either shuffles them into a solvable order or restores them from saved preferences.
 * Each tile keeps its home cell in index and its current cell in randomIndex, and the board is
 * solved when the two match for every tile. A touch-down picks a tile and its run of tiles up to
 * the gap, drags move that run by at most one cell, and release snaps it, updates the indices in
 * movedPiece and tests for a win. Hints swap a misplaced tile through a short animation, and
 * savePuzzle and loadPuzzleInfo round-trip the layout as a string keyed by puzzle ID and size.
 */
package com.renrimex.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renrimex.Constants;
import com.renrimex.PlaySlideActivity;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.customComponents.CustomAnimation;
import com.renrimex.customComponents.IPuzzleStateChanged;
import com.renrimex.helpers.ScalingPhotos;
import com.renrimex.helpers.ScalingUtilities;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.kovacnicaCmsLibrary.CMSMain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * Registers itself as its own touch listener and as the activity's forced-move listener, so a
 * forced release from the activity runs the same onUp path as a lifted finger.
 */
public class SlidePuzzle extends ImageView implements View.OnTouchListener, PlaySlideActivity.IForceSlideMove {

    /**
     * Grid indexed by home position: pieces.get(row).get(col) holds the tile whose index is
     * row*levelSize+col, wherever it currently sits. The current cell lives in randomIndex, so
     * moving tiles never reorders these lists.
     */
    ArrayList<ArrayList<SlidePiece>> pieces = new ArrayList<ArrayList<SlidePiece>>();
    /**
     * Tiles that slide together in the current drag: the tapped tile plus every tile between it
     * and the gap. The canMove checks fill it on touch-down, and it is emptied after release.
     */
    ArrayList<SlidePiece> groupPieces = new ArrayList<SlidePiece>();

    /**
     * Static, so every instance shares it. It is set on the first drag step of a non-empty tile
     * and reset in onUp, where it decides whether the connect sound plays.
     */
    public static boolean isMoving = false;
    /**
     * Static flag that the end of a hint swap animation clears.
     */
    public static boolean lockedForHintAnimation = false;

    /**
     * The gap sits in the grid like any tile, with the last cell as its home. Its randomIndex
     * marks where the empty cell currently is, and every move check compares against it.
     */
    SlidePiece emptyPiece = new SlidePiece(true);
    /**
     * Tile under the finger from touch-down until onUp sets it back to null.
     */
    SlidePiece tapped;

    /**
     * True after touch-down on a non-empty tile until the first allowed drag step turns isMoving
     * on.
     */
    boolean beginMove = false;
    /**
     * True when the release comes from onForceUpEvent rather than a finger; it suppresses the ad
     * and the sound, and the next ACTION_DOWN resets it.
     */
    boolean isForced = false;

    private float mLastTouchX;
    private float mLastTouchY;

    /**
     * Tapped tile's position at touch-down; drags are clamped to within one pieceSize of it in the
     * allowed direction.
     */
    int startMoveX;
    int startMoveY;

    /**
     * Never assigned in this class, so it keeps the int default 0 and ACTION_MOVE follows only the
     * pointer with id 0.
     */
    int mActivePointerId;

    /**
     * Tiles per side; the main constructor replaces the default 3 with matrixSize.
     */
    int levelSize = 3;

    Random random;

    Context context;

    String puzzleID;
    int puzzleGameMode;

    /**
     * Static padding in pixels between the frame edge and the board, 5% of frameWidth; touch
     * coordinates are shifted by it to get board coordinates.
     */
    public static int frameOffset;
    private Bitmap puzzleImage;
    private Bitmap frame;
    /**
     * Static, so the listener set for one board also receives events from any other instance.
     */
    public static IPuzzleStateChanged puzzleStateChangedListener;

    /**
     * contentWidth is the source width and widthCorrection is what is added or removed to make it
     * divisible. slidePuzzleWidth is the board side, frameWidth the framed view side and pieceSize
     * one tile's side.
     */
    int contentWidth;
    int widthCorrection;
    int slidePuzzleWidth;
    int frameWidth;
    int pieceSize;
    /**
     * Board backdrop that shows through the gap: black with the grayscale image drawn over it at
     * low alpha.
     */
    private Bitmap blackBgd;

    /**
     * Overlay drawn on top of each non-empty tile's picture.
     */
    private Bitmap glowImage;


    /**
     * All sizes come from the width of UIApplication.currentPuzzleImage, not from the puzzleImage
     * argument, which is only scaled to the computed board size. No tiles are created here;
     * generatePuzzle must run before the board has any tiles.
     */
    public SlidePuzzle(Context context, int puzzleGameMode, String puzzleID, int matrixSize, Bitmap puzzleImage) {
        super(context);

        this.context = context;

        levelSize = matrixSize;

        this.puzzleID = puzzleID;
        this.puzzleGameMode = puzzleGameMode;

        random = new Random();

        // Static hook, so the activity's forced moves reach the most recently constructed board.
        PlaySlideActivity.iForceSlideMoveListener = this;

        setOnTouchListener(this);

        // adjust the width so that it divides evenly into levelSize pieces
        contentWidth = UIApplication.currentPuzzleImage.getWidth();
        // Subtract the remainder unless adding it also lands on a multiple. With levelSize 3,
        // width 700 has remainder 1, and 701 isn't divisible, so the correction becomes -1 and the
        // board is 699. With levelSize 4, width 702 plus 2 gives 704, which is divisible, so 2 is
        // added.
        widthCorrection = contentWidth % levelSize;
        if ((contentWidth + widthCorrection) % levelSize != 0) {
            widthCorrection *= -1;
        }
        slidePuzzleWidth = contentWidth + widthCorrection;
        // The board fills nine tenths of the frame and each side's padding is 5% of it, so the two
        // add back up. Example: 699 gives frameWidth round(776.67) = 777 and frameOffset
        // round(38.85) = 39, leaving 777 - 2*39 = 699 for the board.
        frameWidth = Math.round((slidePuzzleWidth * 10) / 9f);
        frameOffset = Math.round((frameWidth * 5) / 100f);

        this.puzzleImage = ScalingPhotos.scaleBitmapToDimension(context, puzzleImage, slidePuzzleWidth, slidePuzzleWidth);

        // Black fill first, then the grayscale copy at alpha 20 of 255, so the picture appears
        // only as a faint ghost where the gap is.
        blackBgd = Bitmap.createBitmap(slidePuzzleWidth, slidePuzzleWidth, Bitmap.Config.ARGB_8888);
        Canvas artCanvas = new Canvas(blackBgd);

        Paint artPaint = new Paint();
        artPaint.setStyle(Paint.Style.FILL);
        artPaint.setColor(Color.BLACK);
        Rect artRect = new Rect(0, 0, slidePuzzleWidth, slidePuzzleWidth);
        artCanvas.drawRect(artRect, artPaint);

        Paint opacPaint = new Paint();
        opacPaint.setAlpha(20);
        artCanvas.drawBitmap(Utils.grayScaleImage(ScalingPhotos.scaleBitmapToDimension(context, puzzleImage, slidePuzzleWidth, slidePuzzleWidth)), 0, 0, opacPaint);

        frame = ScalingPhotos.readImage(this.context, R.drawable.frame, frameWidth, frameWidth);

        // The view takes the frame's size and is centred in a RelativeLayout parent. The frame
        // bitmap is the background and the backdrop is the image content, which the padding insets
        // inside the frame border.
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(frameWidth, frameWidth);
        rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        this.setLayoutParams(rllp);
        this.setBackgroundDrawable(new BitmapDrawable(frame));
        this.setImageBitmap(blackBgd);
        this.setPadding(frameOffset, frameOffset, frameOffset, frameOffset);

        // Exact, because slidePuzzleWidth was made a multiple of levelSize above.
        pieceSize = slidePuzzleWidth / levelSize;

        // The glow is decoded and then scaled to fit one tile.
        Bitmap tmp = ScalingUtilities.decodeResource(context.getResources(), R.drawable.glow, pieceSize, pieceSize, ScalingUtilities.ScalingLogic.FIT);
        glowImage = ScalingUtilities.createScaledBitmap(tmp, pieceSize, pieceSize, ScalingUtilities.ScalingLogic.FIT);


    }

    /**
     * Inflation constructor; it only calls the ImageView constructor, so none of the sizes,
     * bitmaps, listeners or random source above are set up.
     */
    public SlidePuzzle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates every tile with its home index and cut-out image, then places it. A resumed game
     * takes randomIndex and x,y from loadPuzzleInfo, and a new game draws cells at random without
     * repeats. For a new game the gap starts in the last cell. Ends by calling onPuzzleLoaded on
     * the listener.
     */
    public void generatePuzzle() {
        // Every cell except the bottom-right one, which is kept for the gap; each random pick
        // removes its cell, so no two tiles share one.
        ArrayList<Coordinate> emptyFields = new ArrayList<Coordinate>();

        int i;
        int j;

        for (i = 0; i < levelSize; i++) {
            for (j = 0; j < levelSize; j++) {
                if (i == levelSize - 1 && j == levelSize - 1) continue;

                emptyFields.add(new Coordinate(i, j));
            }
        }

        // Null when nothing was saved under this puzzle ID and size, which sends resume mode down
        // the new-game path too.
        final HashMap<Integer, Integer[]> loadedPieces = loadPuzzleInfo();

        for (i = 0; i < levelSize; i++) {
            ArrayList<SlidePiece> row = new ArrayList<SlidePiece>();
            for (j = 0; j < levelSize; j++) {
                // With i and j at most levelSize-1, the product reaches (levelSize-1)² only when
                // both equal levelSize-1, so this picks the last cell; for levelSize 3 only i=j=2
                // gives 4.
                if (i * j == (levelSize - 1) * (levelSize - 1)) {
                    emptyPiece.index = i * levelSize + j;

                    if (puzzleGameMode == Constants.RESUME_PUZZLE_MODE && loadedPieces != null) {
                        // Coordinate takes column then row, so the image is cut from column j, row
                        // i, matching index = i*levelSize+j.
                        emptyPiece.image = getPieceImage(puzzleImage, pieceSize, new Coordinate(j, i), true);
                        emptyPiece.randomIndex = loadedPieces.get(emptyPiece.index)[0];
                        emptyPiece.setX(loadedPieces.get(emptyPiece.index)[1]);
                        emptyPiece.setY(loadedPieces.get(emptyPiece.index)[2]);
                    } else {
                        emptyPiece.image = getPieceImage(puzzleImage, pieceSize, new Coordinate(j, i), true);
                        // i and j are equal here, so the crossed setX and setY change nothing; the
                        // gap starts on its home cell.
                        emptyPiece.randomIndex = i * levelSize + j;
                        emptyPiece.setX(i * pieceSize);
                        emptyPiece.setY(j * pieceSize);
                    }

                    emptyPiece.startingPoint = new Coordinate(emptyPiece.x, emptyPiece.y);

                    row.add(emptyPiece);
                } else {
                    SlidePiece piece = new SlidePiece(false);
                    piece.index = i * levelSize + j;

                    piece.image = getPieceImage(puzzleImage, pieceSize, new Coordinate(j, i), false);

                    if (puzzleGameMode == Constants.RESUME_PUZZLE_MODE && loadedPieces != null) {
                        // Saved entries are keyed by the same row-major index that savePuzzle
                        // wrote them in.
                        piece.randomIndex = loadedPieces.get(piece.index)[0];
                        piece.setX(loadedPieces.get(piece.index)[1]);
                        piece.setY(loadedPieces.get(piece.index)[2]);
                    } else {
                        if (emptyFields.size() > 0) {
                            // The field's x is the column and its y the row. Example with
                            // levelSize 3: field (2,0) puts the tile at x 2*pieceSize, y 0, with
                            // randomIndex 0*3+2 = 2.
                            int randomPieceIndex = random.nextInt(emptyFields.size());

                            Coordinate fieldC = emptyFields.get(randomPieceIndex);
                            emptyFields.remove(randomPieceIndex);

                            piece.x = fieldC.x * pieceSize;
                            piece.y = fieldC.y * pieceSize;

                            piece.randomIndex = fieldC.y * levelSize + fieldC.x;
                        }
                    }

                    // startingPoint records where the tile rests; drags are measured against it,
                    // and onUp compares it with the final position to detect a move.
                    piece.startingPoint = new Coordinate(piece.x, piece.y);

                    row.add(piece);
                }
            }
            pieces.add(row);
        }

        // Only a freshly shuffled board is checked; a restored one keeps its saved layout.
        if (puzzleGameMode != Constants.RESUME_PUZZLE_MODE || loadedPieces == null) {
            // with the empty cell in its place, sliding can't undo an odd permutation: then swap the first two pieces
            int inversions = 0;
            // Walks the non-gap tiles in home order, tile k at
            // pieces.get(k/levelSize).get(k%levelSize), and counts pairs whose current cells are
            // out of order. Example: current cells 1,0,2,... give one inversion, so the swap below
            // runs. Trading two tiles' cells flips the parity. The swap needs levelSize of at
            // least 2, since the second tile is pieces.get(0).get(1).
            for (i = 0; i < levelSize * levelSize - 1; i++)
                for (j = i + 1; j < levelSize * levelSize - 1; j++)
                    if (pieces.get(i / levelSize).get(i % levelSize).randomIndex > pieces.get(j / levelSize).get(j % levelSize).randomIndex)
                        inversions++;
            if (inversions % 2 == 1) {
                SlidePiece first = pieces.get(0).get(0), second = pieces.get(0).get(1);
                int cell = first.randomIndex;
                first.randomIndex = second.randomIndex;
                second.randomIndex = cell;
                for (SlidePiece piece : new SlidePiece[]{first, second}) {
                    // Pixel positions are recomputed from the swapped cells: column randomIndex %
                    // levelSize, row randomIndex / levelSize.
                    piece.setX(piece.randomIndex % levelSize * pieceSize);
                    piece.setY(piece.randomIndex / levelSize * pieceSize);
                    piece.startingPoint = new Coordinate(piece.x, piece.y);
                }
            }
        }

        if (puzzleStateChangedListener != null) {
            puzzleStateChangedListener.onPuzzleLoaded();
        }
    }

    /**
     * Returns a new pieceSize square cut from the source at column offsetC.x and row offsetC.y by
     * drawing the source shifted up and left. A real tile gets the glow drawn over it. The gap is
     * drawn with alpha 0, so its bitmap stays fully transparent and the backdrop shows through.
     */
    Bitmap getPieceImage(Bitmap bitmap, int pieceSize, Coordinate offsetC, boolean isEmpty) {
        Bitmap cropImage = Bitmap.createBitmap(pieceSize, pieceSize, Bitmap.Config.ARGB_8888);

        Canvas cropCanvas = new Canvas(cropImage);

        Paint cropPaint = null;

        if (isEmpty == false) {
            cropCanvas.drawBitmap(bitmap, -offsetC.x * pieceSize, -offsetC.y * pieceSize, cropPaint);
            cropCanvas.drawBitmap(glowImage, 0, 0, null);
        } else {
            cropPaint = new Paint();
            cropPaint.setAlpha(0);
            cropCanvas.drawBitmap(bitmap, -offsetC.x * pieceSize, -offsetC.y * pieceSize, cropPaint);
        }

        return cropImage;
    }

    /**
     * A tile can slide right only if it shares the gap's row (equal randomIndex / levelSize) and
     * sits left of it. It then collects the group: the tiles from the tapped one up to the gap,
     * each found by a full grid scan. Example with levelSize 3, gap on cell 5 and tapped tile on
     * 3: distance 2, so the tiles on cells 3 and 4 join. The size check stops an already full
     * group being added twice, and the method returns true either way.
     */
    boolean canMoveRight(SlidePiece piece) {
        if (piece.randomIndex / levelSize == emptyPiece.randomIndex / levelSize) {
            if (piece.randomIndex < emptyPiece.randomIndex) {

                if (groupPieces.size() < Math.abs(piece.randomIndex - emptyPiece.randomIndex)) {
                    for (int i = 0; i < Math.abs(piece.randomIndex - emptyPiece.randomIndex); i++) {
                        for (int j = 0; j < levelSize; j++) {
                            for (int k = 0; k < levelSize; k++) {
                                if (pieces.get(j).get(k).randomIndex == piece.randomIndex + i) {
                                    groupPieces.add(pieces.get(j).get(k));
                                }
                            }
                        }
                    }
                }

                return true;
            } else return false;
        } else return false;
    }

    /**
     * Mirror of canMoveRight: same row with the tile right of the gap; the group is the tiles on
     * cells randomIndex, randomIndex-1 and so on toward the gap.
     */
    boolean canMoveLeft(SlidePiece piece) {
        if (piece.randomIndex / levelSize == emptyPiece.randomIndex / levelSize) {
            if (piece.randomIndex > emptyPiece.randomIndex) {
                if (groupPieces.size() < Math.abs(piece.randomIndex - emptyPiece.randomIndex)) {
                    for (int i = 0; i < Math.abs(piece.randomIndex - emptyPiece.randomIndex); i++) {
                        for (int j = 0; j < levelSize; j++) {
                            for (int k = 0; k < levelSize; k++) {
                                if (pieces.get(j).get(k).randomIndex == piece.randomIndex - i) {
                                    groupPieces.add(pieces.get(j).get(k));
                                }
                            }
                        }
                    }
                }
                return true;
            } else return false;
        } else return false;
    }

    /**
     * Column test: equal randomIndex % levelSize, with the tile below the gap. The cell distance
     * divided by levelSize is the number of rows, and the group steps up one row, levelSize cells,
     * at a time from the tapped tile. Example with levelSize 3: gap on 1 and tile on 7 give 2
     * rows, so the tiles on 7 and 4 join.
     */
    boolean canMoveUp(SlidePiece piece) {
        if (piece.randomIndex % levelSize == emptyPiece.randomIndex % levelSize) {
            if (piece.randomIndex > emptyPiece.randomIndex) {
                if (groupPieces.size() < Math.abs(piece.randomIndex - emptyPiece.randomIndex) / levelSize) {
                    for (int i = 0; i < Math.abs(piece.randomIndex - emptyPiece.randomIndex) / levelSize; i++) {
                        for (int j = 0; j < levelSize; j++) {
                            for (int k = 0; k < levelSize; k++) {
                                if (pieces.get(j).get(k).randomIndex == piece.randomIndex - levelSize * i) {
                                    groupPieces.add(pieces.get(j).get(k));
                                }
                            }
                        }
                    }

                }
                return true;
            } else return false;
        } else return false;
    }

    /**
     * Same column with the tile above the gap; the group steps down one row at a time. Only the
     * gap shares both row and column with itself, so at most one of the four checks succeeds, and
     * for the gap all fail.
     */
    boolean canMoveDown(SlidePiece piece) {
        if (piece.randomIndex % levelSize == emptyPiece.randomIndex % levelSize) {
            if (piece.randomIndex < emptyPiece.randomIndex) {
                if (groupPieces.size() < Math.abs(piece.randomIndex - emptyPiece.randomIndex) / levelSize) {
                    for (int i = 0; i < Math.abs(piece.randomIndex - emptyPiece.randomIndex) / levelSize; i++) {
                        for (int j = 0; j < levelSize; j++) {
                            for (int k = 0; k < levelSize; k++) {
                                if (pieces.get(j).get(k).randomIndex == piece.randomIndex + levelSize * i) {
                                    groupPieces.add(pieces.get(j).get(k));
                                }
                            }
                        }
                    }
                }
                return true;
            } else return false;
        } else return false;
    }

    /**
     * Commits a finished slide to the indices; onUp already snapped the group's pixel positions,
     * so only the gap's position is recomputed. With a group, the gap takes the tapped tile's cell
     * and each group tile shifts one cell toward the old gap. Example with levelSize 3: gap on 5
     * and tile on 3 moving RIGHT send the gap to 3 and the tiles from 3 and 4 to 4 and 5. Without
     * a group, the tapped tile and the gap trade cells.
     */
    void movedPiece(SlidePiece piece, SlidePiece.Direction dir) {

        if (groupPieces.size() != 0) {
            if (dir == SlidePiece.Direction.LEFT) {
                emptyPiece.randomIndex = piece.randomIndex;
                for (int i = 0; i < groupPieces.size(); i++) {
                    groupPieces.get(i).randomIndex = groupPieces.get(i).randomIndex - 1;
                }
            } else if (dir == SlidePiece.Direction.RIGHT) {
                emptyPiece.randomIndex = piece.randomIndex;
                for (int i = 0; i < groupPieces.size(); i++) {
                    groupPieces.get(i).randomIndex = groupPieces.get(i).randomIndex + 1;
                }
            } else if (dir == SlidePiece.Direction.UP) {
                // the empty field takes the tapped piece's place, the group moves one row up
                emptyPiece.randomIndex = piece.randomIndex;
                for (int i = 0; i < groupPieces.size(); i++) {
                    groupPieces.get(i).randomIndex = groupPieces.get(i).randomIndex - levelSize;
                }
            } else if (dir == SlidePiece.Direction.DOWN) {
                // the empty field takes the tapped piece's place, the group moves one row down
                emptyPiece.randomIndex = piece.randomIndex;
                for (int i = 0; i < groupPieces.size(); i++) {
                    groupPieces.get(i).randomIndex = groupPieces.get(i).randomIndex + levelSize;
                }
            }
        } else {
            int temp = emptyPiece.randomIndex;
            emptyPiece.randomIndex = piece.randomIndex;

            piece.randomIndex = temp;
        }

        emptyPiece.setX((emptyPiece.randomIndex % levelSize) * pieceSize);
        emptyPiece.setY((emptyPiece.randomIndex / levelSize) * pieceSize);

        groupPieces.clear();

        checkBoard();
    }

    /**
     * Solved means every tile, the gap included, has randomIndex equal to its index; once a
     * mismatch sets the flag false it stays false. Notifies onPuzzleSolved each time it finds the
     * board solved.
     */
    boolean checkBoard() {
        boolean correctBoard = true;
        for (int i = 0; i < levelSize; i++) {
            for (int j = 0; j < levelSize; j++) {
                SlidePiece tmp = pieces.get(i).get(j);
                if (tmp.index != tmp.randomIndex) {
                    correctBoard = false;
                    break;
                }
            }
        }

        if (correctBoard) {
            if (puzzleStateChangedListener != null)
                puzzleStateChangedListener.onPuzzleSolved();
        }

        return correctBoard;
    }

    /**
     * Clears the group when a gesture ends, whether or not anything moved.
     */
    void removeGroupPieces() {
        if (groupPieces != null) {
            if (groupPieces.size() > 0) {
                groupPieces.clear();
            }
        }
    }

    /**
     * Sends one misplaced tile home by swapping it with whichever tile occupies its home cell;
     * does nothing when no tile is misplaced.
     */
    public void useHint() {
        swapPieces(getPiecesForSwap());
    }

    /**
     * Both results start as fresh SlidePiece objects, and these loops and swapPieces treat index
     * -1 as not found. The first pass takes the first tile in home order that is off its home
     * cell, which may be the gap. The second takes the tile whose current cell is that home. The
     * checks at the top of the outer loops end each scan after an inner break.
     */
    SlidePiece[] getPiecesForSwap() {

        SlidePiece firstPiece = new SlidePiece();
        SlidePiece secondPiece = new SlidePiece();

        for (int i = 0; i < levelSize; i++) {
            if (firstPiece.index != -1) break;
            for (int j = 0; j < levelSize; j++) {
                SlidePiece tmp = pieces.get(i).get(j);
                if (tmp.index != tmp.randomIndex) {
                    firstPiece = tmp;
                    break;
                }
            }
        }

        for (int i = 0; i < levelSize; i++) {
            if (secondPiece.index != -1 || firstPiece.index == -1) break;
            for (int j = 0; j < levelSize; j++) {
                SlidePiece tmp = pieces.get(i).get(j);
                if (firstPiece.index == tmp.randomIndex) {
                    secondPiece = tmp;
                    break;
                }
            }
        }

        return new SlidePiece[]{firstPiece, secondPiece};
    }

    /**
     * The parameter hides the pieces field for the whole method, so inside the listener pieces[0]
     * and pieces[1] are the two tiles being swapped. While the 300 ms animation runs,
     * arrayOfCurrentAnimatedPieces makes onDraw paint the pair again on top. Indices change only
     * when the animation ends; the board is then checked and the hint lock released.
     */
    void swapPieces(SlidePiece[] pieces) {
        if (pieces[0].index != -1 && pieces[1].index != -1) {
            arrayOfCurrentAnimatedPieces = pieces;
            CustomAnimation nextAnim = new CustomAnimation(this, pieces);

            nextAnim.setDuration(300);
            nextAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    swapIndexes(pieces[0], pieces[1]);
                    arrayOfCurrentAnimatedPieces = null;

                    checkBoard();
                    lockedForHintAnimation = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            this.startAnimation(nextAnim);
        }
    }

    /**
     * Order matters: the second tile must take the first tile's current cell before that cell is
     * overwritten with the first tile's home index. Example: tile 2 on cell 7 and the tile on cell
     * 2 end with the latter on 7 and tile 2 on 2. Each tile's startingPoint is reset to its
     * present x and y, so the next drag starts from there.
     */
    void swapIndexes(SlidePiece firstPiece, SlidePiece secondPiece) {
        for (int i = 0; i < levelSize; i++) {
            boolean broke = false;
            for (int j = 0; j < levelSize; j++) {
                if (secondPiece.index == pieces.get(i).get(j).index) {
                    pieces.get(i).get(j).randomIndex = firstPiece.randomIndex;
                    pieces.get(i).get(j).startingPoint.setX(pieces.get(i).get(j).x);
                    pieces.get(i).get(j).startingPoint.setY(pieces.get(i).get(j).y);
                    broke = true;
                    break;
                }
            }
            if (broke) break;
        }

        for (int i = 0; i < levelSize; i++) {
            boolean broke = false;
            for (int j = 0; j < levelSize; j++) {
                if (firstPiece.index == pieces.get(i).get(j).index) {
                    pieces.get(i).get(j).randomIndex = firstPiece.index;
                    pieces.get(i).get(j).startingPoint.setX(pieces.get(i).get(j).x);
                    pieces.get(i).get(j).startingPoint.setY(pieces.get(i).get(j).y);
                    broke = true;
                    break;
                }
            }
            if (broke) break;
        }
    }

    /**
     * The two tiles of a running hint swap, or null; they are drawn after the grid so they appear
     * above the other tiles.
     */
    SlidePiece[] arrayOfCurrentAnimatedPieces;

    /**
     * The superclass draws the frame background and the padded backdrop first; tiles follow in
     * grid order, then any animated pair again on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < pieces.size(); i++) {
            ArrayList<SlidePiece> row = pieces.get(i);
            for (int j = 0; j < row.size(); j++) {
                row.get(j).draw(canvas);
            }
        }

        if (arrayOfCurrentAnimatedPieces != null) {
            arrayOfCurrentAnimatedPieces[0].draw(canvas);
            arrayOfCurrentAnimatedPieces[1].draw(canvas);
        }
    }

    /**
     * Hit-tests with the touch shifted by frameOffset into board coordinates and stops at the
     * first tile that contains it. That tile becomes tapped, its position and the touch point are
     * recorded, and the four move checks, which also build groupPieces, store their flags on it. A
     * touch outside every tile leaves tapped null, so the move and up steps do nothing.
     */
    private void onDown(MotionEvent event) {
        boolean foundComponent = false;
        for (int i = 0; i < pieces.size(); i++) {
            ArrayList<SlidePiece> row = pieces.get(i);
            for (int j = 0; j < row.size(); j++) {
                final SlidePiece sl = row.get(j);
                if (sl.inMe((int) (event.getX() - frameOffset), (int) (event.getY() - frameOffset))) {

                    foundComponent = true;

                    if (!sl.isEmptyPiece)
                        beginMove = true;

                    tapped = sl;
                    startMoveX = tapped.x;
                    startMoveY = tapped.y;
                    mLastTouchX = (int) event.getX();
                    mLastTouchY = (int) event.getY();

                    sl.canMoveDown = canMoveDown(sl);
                    sl.canMoveUp = canMoveUp(sl);
                    sl.canMoveLeft = canMoveLeft(sl);
                    sl.canMoveRight = canMoveRight(sl);

                    break;
                }
            }
            if (foundComponent)
                break;
        }
    }

    /**
     * Always returns true so this view keeps receiving the rest of the gesture; actions other than
     * down, move and up, such as cancel, are ignored.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                Log.d("--------", "ACTION__DOWN");

                isForced = false;
                onDown(event);
                break;
            case MotionEvent.ACTION_MOVE:

                // A negative index means pointer id 0 is absent from this event; the tile then
                // stays put but the view still redraws.
                final int pointerIndex = event.findPointerIndex(mActivePointerId);

                if (tapped != null) {
                    if (pointerIndex >= 0) {
                        final float x = event.getX(pointerIndex);
                        final float y = event.getY(pointerIndex);

                        // Calculate the distance moved
                        int dx = (int) (x - mLastTouchX);
                        int dy = (int) (y - mLastTouchY);

                        // Proposed position of the tapped tile. Each allowed direction below trims
                        // dx or dy so the tile stays between its start and one pieceSize away,
                        // then shifts the whole group by that amount.
                        Coordinate newPosition = new Coordinate(tapped.x + dx, tapped.y + dy);

                        if (tapped.canMoveRight == true) {
                            // Example with pieceSize 100, startMoveX 0 and tapped.x 80: a step of
                            // 50 would reach 130, so dx becomes 20 and the tile stops at 100;
                            // dragging back past 0 is trimmed to land on 0.
                            if (newPosition.x > startMoveX + pieceSize) {
                                dx = (startMoveX + pieceSize) - (tapped.x);
                            }
                            if (newPosition.x <= startMoveX) {
                                dx = (startMoveX) - (tapped.x);
                            }

                            Iterator<SlidePiece> i = groupPieces.iterator();
                            while (i.hasNext()) {
                                SlidePiece componenet = i.next();
                                componenet.translate(dx, 0);
                            }
                        }
                        if (tapped.canMoveLeft == true) {

                            // Left keeps x within startMoveX - pieceSize to startMoveX.
                            if (newPosition.x >= startMoveX) {
                                dx = (startMoveX) - (tapped.x);
                            }
                            if (newPosition.x < startMoveX - pieceSize) {
                                dx = (startMoveX - pieceSize) - (tapped.x);
                            }

                            Iterator<SlidePiece> i = groupPieces.iterator();
                            while (i.hasNext()) {
                                SlidePiece componenet = i.next();
                                componenet.translate(dx, 0);
                            }
                        }
                        if (tapped.canMoveUp == true) {

                            // Vertical counterpart of the left case: y stays within startMoveY -
                            // pieceSize to startMoveY.
                            if (newPosition.y >= startMoveY) {
                                dy = startMoveY - (tapped.y);
                            }
                            if (newPosition.y < startMoveY - pieceSize) {
                                dy = (startMoveY - pieceSize) - (tapped.y);
                            }

                            Iterator<SlidePiece> i = groupPieces.iterator();
                            while (i.hasNext()) {
                                SlidePiece componenet = i.next();
                                componenet.translate(0, dy);
                            }
                        }
                        if (tapped.canMoveDown == true) {

                            // Down keeps y within startMoveY to startMoveY + pieceSize.
                            if (newPosition.y >= startMoveY + pieceSize) {
                                dy = (startMoveY + pieceSize) - (tapped.y);
                            }
                            if (newPosition.y < startMoveY) {
                                dy = (startMoveY) - (tapped.y);
                            }

                            Iterator<SlidePiece> i = groupPieces.iterator();
                            while (i.hasNext()) {
                                SlidePiece componenet = i.next();
                                componenet.translate(0, dy);
                            }
                        }

                        // The last touch point advances only for a tile that can move, so each dx
                        // and dy is measured from the previous step; the first such step turns
                        // isMoving on.
                        if (tapped.canMoveRight == true || tapped.canMoveLeft == true || tapped.canMoveUp == true || tapped.canMoveDown == true) {
                            mLastTouchX = x;
                            mLastTouchY = y;

                            if (beginMove) {
                                beginMove = false;
                                isMoving = true;
                            }
                        }
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                Log.i("OVO", "Regularan UP");
                // A real finger lift runs the same release code as a forced one, with isForced
                // still false.
                onUp();
        }
        return true;
    }

    /**
     * Finishes a drag by clamping each group tile to at most one cell from its startingPoint in
     * the allowed direction and snapping it to the nearest multiple of pieceSize. More than half a
     * cell along snaps into the gap; less than half snaps back. If the tapped tile ended away from
     * its startingPoint, movedPiece commits the indices. tapped and the group are always cleared
     * at the end, so a second call only redraws.
     */
    public void onUp() {

        boolean newPosition = false;

        // Overwritten by whichever move flag is set; with none set the tile never moved, so this
        // default is not used.
        SlidePiece.Direction dir = SlidePiece.Direction.DOWN;
        if (tapped != null) {

            // A real release shows CMSMain's interstitial for the move action on every release,
            // even when nothing moved.
            if (isForced == false)
                CMSMain.showInterstitialForActionID(getContext(), getContext().getString(R.string.cms_move));

            if (isMoving == true) {
                isMoving = false;

                if (isForced == false) {
                    SoundManager.getInstance(getContext()).playSounds(R.raw.puzzle_connect);
                }
            }

            if (tapped.canMoveRight == true) {

                for (int kk = 0; kk < groupPieces.size(); kk++) {
                    int newX = groupPieces.get(kk).x;
                    if (newX < groupPieces.get(kk).startingPoint.x) {
                        newX = groupPieces.get(kk).startingPoint.x;
                    }
                    if (newX + pieceSize > groupPieces.get(kk).startingPoint.x + pieceSize * 2) {
                        newX = groupPieces.get(kk).startingPoint.x + pieceSize;
                    }

                    // Example with pieceSize 100 and startingPoint.x 100: released at 160, the
                    // clamp keeps 100..200 and round(1.6)*100 snaps to 200; released at 140 it
                    // rounds back to 100.
                    int snapXPos = (int) Math.round((double) newX / pieceSize) * pieceSize;
                    groupPieces.get(kk).setX(snapXPos);
                }

                dir = SlidePiece.Direction.RIGHT;
            }
            if (tapped.canMoveLeft == true) {
                for (int kk = 0; kk < groupPieces.size(); kk++) {
                    int newX = groupPieces.get(kk).x;

                    // Left keeps x from startingPoint.x - pieceSize to startingPoint.x; the second
                    // test is newX > startingPoint.x with pieceSize added on both sides.
                    if (newX < groupPieces.get(kk).startingPoint.x - pieceSize) {
                        newX = groupPieces.get(kk).startingPoint.x - pieceSize;
                    }
                    if (newX + pieceSize > groupPieces.get(kk).startingPoint.x + pieceSize) {
                        newX = groupPieces.get(kk).startingPoint.x;
                    }
                    int snapXPos = (int) Math.round((double) newX / pieceSize) * pieceSize;
                    groupPieces.get(kk).setX(snapXPos);

                }
                dir = SlidePiece.Direction.LEFT;
            }
            if (tapped.canMoveUp == true) {
                for (int kk = 0; kk < groupPieces.size(); kk++) {
                    int newY = groupPieces.get(kk).y;

                    // Up keeps y from one cell above startingPoint.y down to startingPoint.y, then
                    // snaps.
                    if (newY < groupPieces.get(kk).startingPoint.y - pieceSize) {
                        newY = groupPieces.get(kk).startingPoint.y - pieceSize;
                    }
                    if (newY + pieceSize > groupPieces.get(kk).startingPoint.y + pieceSize) {
                        newY = groupPieces.get(kk).startingPoint.y;
                    }
                    int snapYPos = (int) Math.round((double) newY / pieceSize) * pieceSize;
                    groupPieces.get(kk).setY(snapYPos);

                }
                dir = SlidePiece.Direction.UP;
            }
            if (tapped.canMoveDown == true) {

                for (int kk = 0; kk < groupPieces.size(); kk++) {
                    int newY = groupPieces.get(kk).y;

                    // The first clamp allows one cell upward, and the second stops the tile one
                    // cell below startingPoint.y before snapping.
                    if (newY < groupPieces.get(kk).startingPoint.y - pieceSize) {
                        newY = groupPieces.get(kk).startingPoint.y - pieceSize;
                    }

                    if (newY + pieceSize > groupPieces.get(kk).startingPoint.y + pieceSize * 2) {
                        newY = groupPieces.get(kk).startingPoint.y + pieceSize;
                    }
                    int snapYPos = (int) Math.round((double) newY / pieceSize) * pieceSize;
                    groupPieces.get(kk).setY(snapYPos);
                }
                dir = SlidePiece.Direction.DOWN;
            }

            // The tapped tile is part of the group, so its snapped position decides whether the
            // slide counts. With a group, every group tile's startingPoint takes its new position;
            // without one, only tapped's does.
            if (tapped.startingPoint != null) {
                if (tapped.startingPoint.x != tapped.x || tapped.startingPoint.y != tapped.y) {
                    newPosition = true;


                    if (groupPieces != null && groupPieces.size() > 0) {
                        for (int kk = 0; kk < groupPieces.size(); kk++) {
                            groupPieces.get(kk).startingPoint.x = groupPieces.get(kk).x;
                            groupPieces.get(kk).startingPoint.y = groupPieces.get(kk).y;
                        }
                    } else {
                        tapped.startingPoint.x = tapped.x;
                        tapped.startingPoint.y = tapped.y;
                    }
                }
            }
        }

        // movedPiece clears the group itself; removeGroupPieces below covers the case where
        // nothing moved.
        if (newPosition) {
            movedPiece(tapped, dir);
        }

        invalidate();

        removeGroupPieces();
        tapped = null;
    }

    /**
     * Stores the elapsed time parsed from the activity's chronometer text, marks the puzzle
     * paused, then writes the layout. Each tile in home-index order adds randomIndex+x+y|, so a
     * 3×3 board yields nine entries such as 4+100+0|, saved under puzzleID_levelSize.
     * loadPuzzleInfo relies on that order to key entries by index.
     */
    public void savePuzzle() {

        if (UIApplication.currentSelectedPuzzle != null) {
            UIApplication.gameElispedTime = Utils.getElipsedTimeInMilliSec(PlaySlideActivity.chronometer.getText().toString());
            if (UIApplication.currentSelectedPuzzle != null) {
                UIApplication.currentSelectedPuzzle.savePuzzleState(UIApplication.currentSelectedPuzzle.lastPlayedDimension, Constants.PUZZLE_STATE_PAUSED, UIApplication.gameElispedTime);
            }
        }


        //save pieces position, index, etc
        StringBuilder puzzleInfo = new StringBuilder();
        for (int i = 0; i < pieces.size(); i++) {
            for (int j = 0; j < pieces.get(i).size(); j++) {
                puzzleInfo.append(String.valueOf(pieces.get(i).get(j).randomIndex) + "+" +
                        String.valueOf(pieces.get(i).get(j).x + "+" + String.valueOf(pieces.get(i).get(j).y) + "|"));
            }
        }

        UIApplication.editor.putString(puzzleID + "_" + levelSize, puzzleInfo.toString());
        UIApplication.editor.apply();
    }

    /**
     * Parses savePuzzle's string into a map from position to {randomIndex, x, y}; position i
     * equals the tile index because entries were written in home order. Both separators are
     * escaped because split takes a regular expression, and the trailing | leaves no empty last
     * entry since split drops trailing empty strings. Returns null when nothing is saved, and a
     * malformed entry throws from parseInt or the array access.
     */
    private HashMap<Integer, Integer[]> loadPuzzleInfo() {
        String pieceIndex = UIApplication.prefs.getString(puzzleID + "_" + levelSize, null);

        HashMap<Integer, Integer[]> data = null;

        if (pieceIndex != null) {

            data = new HashMap<Integer, Integer[]>();
            String[] puzzleInfo = pieceIndex.split("\\|");
            for (int i = 0; i < puzzleInfo.length; i++) {
                String[] pieceInfo = puzzleInfo[i].split("\\+");
                data.put(i, new Integer[]{Integer.parseInt(pieceInfo[0]), Integer.parseInt(pieceInfo[1]), Integer.parseInt(pieceInfo[2])});
            }
        }

        return data;
    }

    /**
     * Recycles the four bitmaps owned here and every tile image, nulling the fields but not the
     * tiles' image references. Call it only when the board is finished, since the tiles still
     * point at their recycled images.
     */
    public void freePuzzleResources() {
        if (puzzleImage != null && !puzzleImage.isRecycled()) {
            puzzleImage.recycle();
        }

        puzzleImage = null;

        if (glowImage != null && !glowImage.isRecycled()) {
            glowImage.recycle();
        }

        glowImage = null;

        if (frame != null && !frame.isRecycled()) {
            frame.recycle();
        }
        frame = null;

        if (blackBgd != null && !blackBgd.isRecycled()) {
            blackBgd.recycle();
        }
        blackBgd = null;

        for (int i = 0; i < pieces.size(); i++) {
            ArrayList<SlidePiece> row = pieces.get(i);
            for (int j = 0; j < row.size(); j++) {
                if (row.get(j) != null && row.get(j).image != null && !row.get(j).image.isRecycled()) {
                    row.get(j).image.recycle();
                }
            }
        }
    }

    /**
     * The activity calls this to end a gesture without a finger lift; marking it forced makes onUp
     * skip the ad and the sound. isForced stays true until the next ACTION_DOWN.
     */
    @Override
    public void onForceUpEvent() {
        if (isForced == false) {
            isForced = true;
        }
        onUp();
    }
}
