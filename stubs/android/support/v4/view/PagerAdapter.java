// Stand-in for the support library's PagerAdapter: the pager adapter under its long method names.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter extends bf {
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);

    public abstract int getCount();

    @Override
    public final Object a(ViewGroup container, int position) {
        return instantiateItem(container, position);
    }

    @Override
    public final void a(ViewGroup container, int position, Object object) {
        destroyItem(container, position, object);
    }

    @Override
    public final boolean a(View view, Object object) {
        return isViewFromObject(view, object);
    }

    @Override
    public final int c() {
        return getCount();
    }
}
