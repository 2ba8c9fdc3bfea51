package com.renrimex.models;

// A cell of the puzzle grid, types in Constants.TYPE_*
public class Item {

    public int itemType;
    public int indexInOriginList;

    public Item(int itemType) {
        // -1 marks an item not tied to an entry of the origin list.
        this(itemType, -1);
    }

    public Item(int itemType, int indexInOriginList) {
        this.itemType = itemType;
        this.indexInOriginList = indexInOriginList;
    }
}
