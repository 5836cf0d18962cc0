/*
 * Gives every RecyclerView item the same spacing on all four sides.
 */
package com.lanvatia.adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int mOffset;

    public GridSpacingItemDecoration(int offset) {
        mOffset = offset;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbouring items sit two offsets apart while the outer edges get one; with offset 8
        // the gap between items is 16.
        outRect.left = mOffset;
        outRect.right = mOffset;
        outRect.top = mOffset;
        outRect.bottom = mOffset;
    }

}
