// Stand-in for the support library's PagerAdapter: supplies ViewPager's pages.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * There is no notifyDataSetChanged, and setPrimaryItem takes no container, unlike the library's
 * adapter.
 */
public abstract class PagerAdapter {
    /** Creates the page at position, adding its view to the container; returns its key. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Removes the page at position whose key is object. */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** Whether view is the page whose key is object. */
    public abstract boolean isViewFromObject(View view, Object object);

    /** The number of pages. */
    public abstract int getCount();

    /** The page at position, with key object, is now the shown one. */
    public void setPrimaryItem(int position, Object object) {
    }

    public CharSequence getPageTitle(int position) {
        return null;
    }
}
