package com.renrimex.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class SlidePiece {

    public enum Direction {
        LEFT, RIGHT, UP, DOWN
    }

    // place inside the frame, in pixels
    public int x;
    public int y;

    // solved cell (-1 until set) and the cell the piece is in now
    public int index = -1;
    public int randomIndex;

    public Bitmap image;
    public Coordinate startingPoint;

    public boolean isEmptyPiece;
    public boolean canMoveUp;
    public boolean canMoveDown;
    public boolean canMoveLeft;
    public boolean canMoveRight;

    public SlidePiece() {
    }

    public SlidePiece(boolean isEmptyPiece) {
        this.isEmptyPiece = isEmptyPiece;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    // x, y are inside the frame (touch less the frame offset)
    public boolean inMe(int x, int y) {
        return x >= this.x && x < this.x + image.getWidth() && y >= this.y && y < this.y + image.getHeight();
    }

    // the view pads its content by the frame offset
    public void draw(Canvas canvas) {
        canvas.drawBitmap(image, x + SlidePuzzle.frameOffset, y + SlidePuzzle.frameOffset, null);
    }
}
