package com.velnenor.hostapp.sbh70;

import android.widget.ImageSwitcher;

import java.lang.ref.WeakReference;

/**
 * A runnable for resetting ImageSwitcher's current view.
 *
 */
final class ResetImageRunnable implements Runnable {

    /**
     * The posted runnable holds the switcher weakly, so a pending delay does not keep it alive.
     */
    private WeakReference switcherRef;

    /**
     * Creates a new reference runnable.
     * @param sw Reference switcher instance to handle in {@link #run()}.
     */
    ResetImageRunnable(final ImageSwitcher sw) {
        super();
        switcherRef = new WeakReference<ImageSwitcher>(sw);
    }

    @Override
    public void run() {
        final ImageSwitcher switcher = (ImageSwitcher) switcherRef.get();
        if (switcher != null) {
            switcher.setImageResource(R.drawable.icon_pairing_done_outlined);
        }
        // After running, the reference is nulled. Each instance must be posted only once.
        switcherRef.clear();
        switcherRef = null;
    }
}
