/*
 * Animates two puzzle pieces swapping places, moving each in a straight line from its own position
 * to the other's and redrawing the puzzle on every frame.
 */
package com.renrimex.customComponents;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.renrimex.models.SlidePiece;
import com.renrimex.models.SlidePuzzle;

public class CustomAnimation extends Animation {
    SlidePuzzle puzzle;
    SlidePiece pieceFirst, pieceSecond;
    /**
     * Captured in the constructor, so the pieces must already be at their start positions when the
     * animation is built; moves made later are ignored.
     */
    int firstStartX, firstStartY, secondStartX, secondStartY;
    int firstFinalX, firstFinalY, secondFinalX, secondFinalY;

    public CustomAnimation(SlidePuzzle puzzle, SlidePiece[] pieces) {
        super();
        this.puzzle = puzzle;
        this.pieceFirst = pieces[0];
        this.pieceSecond = pieces[1];

        this.firstStartX = pieceFirst.x;
        this.firstStartY = pieceFirst.y;

        this.secondStartX = pieceSecond.x;
        this.secondStartY = pieceSecond.y;

        this.firstFinalX = pieceSecond.x;
        this.firstFinalY = pieceSecond.y;

        this.secondFinalX = pieceFirst.x;
        this.secondFinalY = pieceFirst.y;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if ((interpolatedTime > 0.f) || (interpolatedTime < 1.f)) {
            // Linear blend cast to int: with the first piece at x 0 and the second at x 100, time
            // 0.25 gives 25 and 75, and time 1 fully swaps them.
            pieceFirst.setX((int) (firstStartX * (1f - interpolatedTime) + firstFinalX * interpolatedTime));
            pieceFirst.setY((int) (firstStartY * (1f - interpolatedTime) + firstFinalY * interpolatedTime));

            pieceSecond.setX((int) (secondStartX * (1f - interpolatedTime) + secondFinalX * interpolatedTime));
            pieceSecond.setY((int) (secondStartY * (1f - interpolatedTime) + secondFinalY * interpolatedTime));
            // Asks the puzzle view to redraw with the new piece positions.
            puzzle.postInvalidate();
        }
        super.applyTransformation(interpolatedTime, t);
    }
}
