// Stand-in for the support library's ViewPager: a view group showing one page of its adapter at a
// time, filling the pager. Switching pages destroys the old page and instantiates the new one.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {
    private final ArrayList<OnPageChangeListener> listeners = new ArrayList<>();
    private PagerAdapter adapter;
    private int current;
    /** The adapter's key for the shown page, null when none is shown. */
    private Object page;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null && page != null) {
            this.adapter.destroyItem(this, current, page);
        }
        page = null;
        this.adapter = adapter;
        if (adapter != null) {
            show(current);
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    /** Shows the page (clamped to the adapter's range) and tells the listeners it is selected. */
    public void setCurrentItem(int item) {
        if (adapter == null) {
            current = item;
            return;
        }
        int previous = current;
        show(item);
        if (current != previous) {
            // Only onPageSelected is ever called; the library also reports scrolling and
            // scroll-state changes.
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageSelected(current);
            }
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Keeps only the shown page, destroying the old one first; the library also keeps neighbouring
     * pages and scrolls between them.
     */
    private void show(int item) {
        int count = adapter.getCount();
        item = Math.max(0, Math.min(item, count - 1));
        if (page != null && item == current) {
            return;
        }
        if (page != null) {
            adapter.destroyItem(this, current, page);
            page = null;
        }
        current = item;
        if (count > 0) {
            page = adapter.instantiateItem(this, item);
            adapter.setPrimaryItem(item, page);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Padding is ignored here; the library lays pages out inside it.
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    public interface OnPageChangeListener {
        /** The page at position is scrolled by offset (a fraction) or pixels. */
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        /** The page at position became the current one. */
        void onPageSelected(int position);

        /** The scroll state changed (0 idle). */
        void onPageScrollStateChanged(int state);
    }

    /** An empty page-change listener, to override only what is needed. */
    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
