// Stand-in for the support library's FragmentManager (short name), over the host's framework
// FragmentManager.
package android.support.v4.a;

import android.app.Fragment;
import android.app.FragmentManager;

public class ae {
    private final FragmentManager manager;

    public ae(FragmentManager manager) {
        this.manager = manager;
    }

    /** Begins a transaction. */
    public ar a() {
        return new ar(manager.beginTransaction());
    }

    /** The fragment under the tag, or null. */
    public u a(String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        return fragment instanceof u ? (u) fragment : null;
    }
}
