// Stand-in for the support library's FragmentActivity (short name): an activity giving a support
// fragment manager over its framework one.
package android.support.v4.a;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class x extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
