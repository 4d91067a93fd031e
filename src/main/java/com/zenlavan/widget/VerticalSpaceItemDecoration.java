/*
 * Sets a fixed bottom offset for each item of a RecyclerView, so every item, the last one
 * included, has that space below it.
 */
package com.zenlavan.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a fixed vertical space below every item of a RecyclerView.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int verticalSpaceHeight;

    public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
        this.verticalSpaceHeight = verticalSpaceHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom edge is set; the other edges keep the values they arrived with.
        outRect.bottom = verticalSpaceHeight;
    }
}
