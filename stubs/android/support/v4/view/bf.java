// Stand-in for the support library's pager adapter (short names): supplies ViewPager's pages.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class bf {
    /** Creates the page at position, adding its view to the container; returns its key. */
    public abstract Object a(ViewGroup container, int position);

    /** Removes the page at position whose key is object. */
    public abstract void a(ViewGroup container, int position, Object object);

    /** Whether view is the page whose key is object. */
    public abstract boolean a(View view, Object object);

    /** The number of pages. */
    public abstract int c();

    /** The page at position, with key object, is now the shown one. */
    public void a(int position, Object object) {
    }

    /** The page's title. */
    public CharSequence b(int position) {
        return null;
    }
}
