// Stand-in for the support library's Fragment: a framework android.app.Fragment with the short
// names the app calls.
package android.support.v4.a;

import android.app.Fragment;
import android.content.Intent;

public class u extends Fragment {
    /** The host activity. */
    public final x f() {
        return (x) getActivity();
    }

    /** Starts an activity from this fragment. */
    public final void a(Intent intent) {
        startActivity(intent);
    }
}
