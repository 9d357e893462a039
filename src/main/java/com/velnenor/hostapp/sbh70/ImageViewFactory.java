package com.velnenor.hostapp.sbh70;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

/**
 * A simple view-factory implementation for the setup activity.
 *
 */
final class ImageViewFactory implements ViewSwitcher.ViewFactory {

    /**
     * The ImageSwitcher calls makeView for each child it alternates between. Every call returns a
     * new view.
     */
    private final Context context;

    /**
     * Creates a new view factory.
     * @param ctx A context for new views.
     */
    ImageViewFactory(final Context ctx) {
        super();
        context = ctx;
    }

    @Override
    public View makeView() {
        // The view is created with default layout parameters.
        return new ImageView(context);
    }
}
