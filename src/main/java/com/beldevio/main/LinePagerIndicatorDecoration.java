/*
 * Draws a row of short line segments, one per adapter item, centred in a strip reserved below a
 * horizontal RecyclerView, and paints the segment of the first visible item in the darker colour.
 * getItemOffsets reserves that strip under every item, and onDrawOver then paints into it after
 * the items are drawn. Every size is set once in pixels from the screen density.
 */
package com.beldevio.main;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws one short line per item below a horizontal strip; the line of the first visible item is
 * dark, the others light.
 */
public class LinePagerIndicatorDecoration extends RecyclerView.ItemDecoration {

    private final float dp = Resources.getSystem().getDisplayMetrics().density;
    private final int indicatorHeight = (int) (dp * 16);
    private final float itemLength = dp * 16;
    private final float itemPadding = dp * 4;
    private final Paint paint = new Paint();

    public LinePagerIndicatorDecoration() {
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dp * 2);
        paint.setAntiAlias(true);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int itemCount = parent.getAdapter().getItemCount();
        // The cast requires a LinearLayoutManager, and a first item that is only partly visible
        // still counts as the active one.
        int active = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
        // Centres the row, which is itemCount segments wide plus one gap fewer than segments. With
        // density 2 and 3 items, each segment is 32 px and each gap 8 px, so the row is 3 * 40 - 8
        // = 112 px, and on a 400 px wide list x starts at (400 - 120 + 8) / 2 = 144.
        float x = (parent.getWidth() - (itemLength + itemPadding) * itemCount + itemPadding) / 2f;
        // This is the vertical middle of the strip that getItemOffsets reserves at the bottom.
        float y = parent.getHeight() - indicatorHeight / 2f;
        for (int i = 0; i < itemCount; i++) {
            paint.setColor(i == active ? 0xFF444444 : 0xFFBBBBBB);
            c.drawLine(x, y, x + itemLength, y, paint);
            x += itemLength + itemPadding;
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // room below the items for the lines
        outRect.bottom = indicatorHeight;
    }
}
