package com.renrimex.models;

// A row of the shop, types in Constants.SHOP_ITEM_TYPE_*
public class ShopItem {

    public int shopItemType;
    public int indexInOriginList;

    public ShopItem(int shopItemType, int indexInOriginList) {
        this.shopItemType = shopItemType;
        this.indexInOriginList = indexInOriginList;
    }
}
