/*
 * Callbacks for a puzzle being loaded, solved, or moving to a new state identified by an int type.
 */
package com.renrimex.customComponents;

public interface IPuzzleStateChanged {
    public void onPuzzleLoaded();
    public void onPuzzleSolved();
    public void onResolveNewState(int type);
}
