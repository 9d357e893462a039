/*
 * Provides the three title pages of the tour, each an inflated TextView with one title string, and
 * uses each page view itself as the key the pager tracks.
 */
package com.velnenor.hostapp.sbh70;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

final class TourTitlesAdapter extends PagerAdapter {
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Context context = container.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final TextView page = (TextView) inflater.inflate(
                R.layout.fragment_tour_title, container, false);

        // The count of 3 matches cases 0 to 2, so every page the pager asks for gets a title.
        switch (position) {
            case 0:
                page.setText(R.string.tour1_title);
                break;
            case 1:
                page.setText(R.string.tour2_title);
                break;
            case 2:
                page.setText(R.string.tour4_title);
                break;
        }
        // Adding the page here is required, since the pager only tracks what instantiateItem
        // returns and destroyItem removes it again.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the object only when it is a View, which is what instantiateItem returns.
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the added view itself.
        return view == object;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
