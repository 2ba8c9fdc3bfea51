package com.renrimex.models;

// A cell of the puzzle grid: 1 puzzle, 2 native ad, 3 house ad, 4 master app ad
public class Item {

    public int itemType;
    public int indexInOriginList;

    public Item(int itemType) {
        this(itemType, -1);
    }

    public Item(int itemType, int indexInOriginList) {
        this.itemType = itemType;
        this.indexInOriginList = indexInOriginList;
    }
}
