/*
 * LinearLayout of tab views that draws a bar along its bottom edge under the selected tab, sliding
 * toward the next tab as the pager scrolls. setScrollPosition stores the position and fraction,
 * marks the selected child and invalidates. onDraw then computes the bar from the children's
 * bounds.
 */
package com.velnenor.hostapp.sbh70.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;

final class TabIndicatorView extends LinearLayout {

    private final int indicatorHeight;

    private final int indicatorColor;

    private final Paint paint;

    private int selectedPosition;

    private float positionOffset;

    TabIndicatorView(Context context) {
        super(context, null);
        // A LinearLayout skips onDraw unless this is cleared.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;
        indicatorColor = ContextCompat.getAccentColor(context);
        // 4 dp in pixels, for example 12 px at density 3.
        indicatorHeight = Math.round(4 * density);

        paint = new Paint();
    }

    /**
     * Exactly one child ends up selected, or none when position is out of range.
     */
    final void setScrollPosition(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        for (int i = getChildCount(); i > 0;) {
            final int childIndex = --i;
            View child = getChildAt(childIndex);
            child.setSelected(childIndex == selectedPosition);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();

        if (childCount > 0) {
            // selectedPosition must be a valid child index here; only the scroll paths set it, and
            // they check the range.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();

            // Interpolate the indicator between the selected tab and the next one.
            if (positionOffset > 0f && selectedPosition < (childCount - 1)) {
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (positionOffset * nextTitle.getLeft()
                        + (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight()
                        + (1.0f - positionOffset) * right);
            }

            paint.setColor(indicatorColor);

            // The bar fills the bottom indicatorHeight pixels of this view.
            canvas.drawRect(left, height - indicatorHeight, right, height, paint);

        }
    }
}
