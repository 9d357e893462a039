/*
 * Supplies the pages of a tour pager, each a TextView with an animated top icon and a body string.
 * instantiateItem builds every page with its animation stopped. setPrimaryItem, which the pager
 * calls for the page in front, stops the animation it started last and starts the new page's one.
 * currentPosition and currentAnimation carry that state from one call to the next.
 */
package com.velnenor.hostapp.sbh70;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybelix.android.util.common.DeviceUtil;

/**
 * pageCount is set by the caller and returned from getCount(). Only positions 0 to 4 get their own
 * drawable and text below.
 */
final class TourButtonsAdapter extends PagerAdapter {

    int pageCount;

    /**
     * Starts at -1 so the first call to setPrimaryItem always starts an animation.
     */
    private int currentPosition = -1;
    /**
     * The animation last started by setPrimaryItem, kept so it can be stopped when another page
     * becomes primary. It is null before the first start.
     */
    private AnimationDrawable currentAnimation;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Context context = container.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final TextView page = (TextView) inflater.inflate(
                R.layout.fragment_tour_buttons, container, false);

        switch (position) {
            case 0:
                // Positions 0 and 2 share anim_mfb_press, and positions 1 and 4 share
                // anim_mfb_long_press; only their text tells them apart.
                page.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.anim_mfb_press, 0, 0);
                page.setText(R.string.tour1_body1);
                break;
            case 1:
                page.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.anim_mfb_long_press, 0, 0);
                page.setText(R.string.tour1_body2);
                break;
            case 2:
                page.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.anim_mfb_press, 0, 0);
                page.setText(R.string.tour2_body1);
                break;
            case 3:
                page.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.anim_media_skip, 0, 0);
                page.setText(R.string.tour2_body2);
                break;
            case 4:
                page.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.anim_mfb_long_press, 0, 0);
                page.setText(R.string.tour4_body1);
                break;
        }

        // Every inflated page starts stopped. Only the page passed to setPrimaryItem animates.
        final AnimationDrawable animation = (AnimationDrawable) page.getCompoundDrawables()[1];
        animation.stop();
        // The page must be added to the container before it is returned, because the pager matches
        // it back through isViewFromObject.
        container.addView(page);
        return page;
    }

    /** Starts the animation of the newly shown page and stops the previous one. */
    @Override
    public void setPrimaryItem(int position, Object object) {
        // ViewPager calls setPrimaryItem again and again for the same page, and the position check
        // keeps those calls from restarting the animation. No animation starts while
        // DeviceUtil.notUserAMonkey is false.
        if (DeviceUtil.notUserAMonkey && currentPosition != position && object instanceof TextView) {

            if (currentAnimation != null) {
                currentAnimation.stop();
            }
            final TextView page = (TextView) object;
            final AnimationDrawable animation = (AnimationDrawable) page.getCompoundDrawables()[1];
            animation.start();

            // Recorded only after a start, so a call with a non-TextView object leaves the
            // previous page and animation in place.
            currentPosition = position;
            currentAnimation = animation;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are their own keys: instantiateItem returns the view itself, so an identity check
        // is enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
