/*
 * Holds one puzzle of a category and its progress for each grid size, persisted in the app's
 * shared preferences. The constructor fills defaults, then, when a states entry exists under this
 * puzzle's key, loads the saved arrays and last-played values over them. savePuzzleState changes
 * the arrays in memory and writes all five entries back in one batch. Each slot in the three
 * arrays stands for the same grid size, so they must keep equal lengths.
 */
package com.renrimex.models;

import com.google.gson.Gson;
import com.renrimex.Constants;
import com.renrimex.UIApplication;

import java.util.Arrays;

public class PuzzleGame {

    public interface IOnPuzzleUnlocked {
        void onPuzzleUnlocked(int indexOfPuzzle);
    }

    public static IOnPuzzleUnlocked onPuzzleUnlockedListener;

    public String name;
    public String icon;
    public String image;
    public int puzzleID;
    public int initialPuzzleState;

    // per grid size, index = dimension - 3
    public int[] arrayOfPuzzleStates;
    public long[] arrayOfPuzzlePlayedTimesInMillisec;
    public long[] arrayOfBestPuzzlePlayedTimesInMillisec;
    public int lastPlayedDimension = Constants.LAST_DIMENSION_PLAYED_UNAVAILABLE;
    public int lastPlayedPuzzleGameState = Constants.PUZZLE_STATE_NONE;

    private String prefsKey;

    public PuzzleGame(String category, int puzzleID, String name, String icon, String image, int initialPuzzleState) {
        this.puzzleID = puzzleID;
        this.name = name;
        this.icon = icon;
        this.image = image;
        this.initialPuzzleState = initialPuzzleState;
        // Key prefix built from category and id: category animals with id 4 gives
        // puzzle_animals_4, so equal ids in two categories keep separate progress.
        prefsKey = "puzzle_" + category + "_" + puzzleID;

        // One slot for each grid size from 3 up to MAX_DIMENSION, hence MAX_DIMENSION - 2 slots.
        int sizes = Constants.MAX_DIMENSION - 2;
        arrayOfPuzzleStates = new int[sizes];
        arrayOfPuzzlePlayedTimesInMillisec = new long[sizes];
        arrayOfBestPuzzlePlayedTimesInMillisec = new long[sizes];
        Arrays.fill(arrayOfPuzzleStates, Constants.PUZZLE_STATE_NONE);
        // Starting at Long.MAX_VALUE lets the first solve always be smaller, so it gets stored.
        Arrays.fill(arrayOfBestPuzzlePlayedTimesInMillisec, Long.MAX_VALUE);

        // restore what an earlier run saved
        String states = UIApplication.prefs.getString(prefsKey + "_states", null);
        if (states != null) {
            Gson gson = new Gson();
            int[] savedStates = gson.fromJson(states, int[].class);
            long[] savedTimes = gson.fromJson(UIApplication.prefs.getString(prefsKey + "_times", null), long[].class);
            long[] savedBestTimes = gson.fromJson(UIApplication.prefs.getString(prefsKey + "_bestTimes", null), long[].class);
            // Copies no more than the current slot count; slots beyond the saved data keep their
            // defaults.
            int count = Math.min(sizes, savedStates.length);
            System.arraycopy(savedStates, 0, arrayOfPuzzleStates, 0, count);
            System.arraycopy(savedTimes, 0, arrayOfPuzzlePlayedTimesInMillisec, 0, count);
            System.arraycopy(savedBestTimes, 0, arrayOfBestPuzzlePlayedTimesInMillisec, 0, count);
            // Read only when saved states exist; otherwise the field initialisers stand.
            lastPlayedDimension = UIApplication.prefs.getInt(prefsKey + "_lastDimension", Constants.LAST_DIMENSION_PLAYED_UNAVAILABLE);
            lastPlayedPuzzleGameState = UIApplication.prefs.getInt(prefsKey + "_lastState", Constants.PUZZLE_STATE_NONE);
        }
    }

    // state is PUZZLE_STATE_PAUSED (millis = time played so far) or PUZZLE_STATE_SOLVED (millis = solving time)
    public void savePuzzleState(int dimensionIndex, int state, long millis) {
        arrayOfPuzzleStates[dimensionIndex] = state;
        arrayOfPuzzlePlayedTimesInMillisec[dimensionIndex] = millis;
        // A solve replaces the best time only when faster: best 90000 and new 75000 give 75000. A
        // pause overwrites the played time but never the best.
        if (state == Constants.PUZZLE_STATE_SOLVED && millis < arrayOfBestPuzzlePlayedTimesInMillisec[dimensionIndex]) {
            arrayOfBestPuzzlePlayedTimesInMillisec[dimensionIndex] = millis;
        }
        // Holds the slot index, not the grid dimension itself.
        lastPlayedDimension = dimensionIndex;
        lastPlayedPuzzleGameState = state;

        // apply() writes to disk in the background; the fields above are already current.
        Gson gson = new Gson();
        UIApplication.editor.putString(prefsKey + "_states", gson.toJson(arrayOfPuzzleStates))
                .putString(prefsKey + "_times", gson.toJson(arrayOfPuzzlePlayedTimesInMillisec))
                .putString(prefsKey + "_bestTimes", gson.toJson(arrayOfBestPuzzlePlayedTimesInMillisec))
                .putInt(prefsKey + "_lastDimension", lastPlayedDimension)
                .putInt(prefsKey + "_lastState", lastPlayedPuzzleGameState)
                .apply();
    }
}
