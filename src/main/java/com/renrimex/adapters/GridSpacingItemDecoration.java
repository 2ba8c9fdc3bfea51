package com.renrimex.adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Equal spacing between the cells of a grid; includeEdge adds it on the left, right and bottom
 * edges too, topEdgeSpacing adds it above the first row.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;
    private boolean topEdgeSpacing;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, boolean topEdgeSpacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.topEdgeSpacing = topEdgeSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The column comes from the adapter position, so every item is taken to fill one cell. A
        // view with no adapter position (-1) gets column -1.
        int column = position % spanCount;

        if (includeEdge) {
            // With spanCount 3 and spacing 30 the left/right pairs are 30/10, 20/20 and 10/30.
            // Each inner gap (10+20) and each edge is 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            outRect.bottom = spacing;
        } else {
            // With spanCount 3 and spacing 30 the pairs are 0/20, 10/10 and 20/0. Each inner gap
            // is 30 and the outer edges get nothing.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
        }

        // with includeEdge the row above gives its bottom spacing
        if (position >= spanCount ? !includeEdge : topEdgeSpacing) {
            outRect.top = spacing;
        }
    }
}
