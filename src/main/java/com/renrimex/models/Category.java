/*
 * Holder for one category read from the category XML: its id, name and icon.
 */
package com.renrimex.models;

public class Category {

    public String categoryID;
    public String categoryName;
    public String icon;

    public Category(String categoryID, String categoryName, String icon) {
        this.categoryID = categoryID;
        this.categoryName = categoryName;
        this.icon = icon;
    }
}
