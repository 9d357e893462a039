// Stand-in for the support library's FragmentActivity: an activity giving a support fragment
// manager over its framework one.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        // Returns a new wrapper on each call; the library keeps one manager.
        return new FragmentManager(getFragmentManager());
    }
}
