// Stand-in for the support library's FragmentActivity under its long name: the same as x.
package android.support.v4.app;

import android.support.v4.a.x;

public class FragmentActivity extends x {
}
