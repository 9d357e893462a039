// Stand-in for the support library's FragmentManager under its long name: the same as ae.
package android.support.v4.app;

import android.support.v4.a.ae;

public class FragmentManager extends ae {
    public FragmentManager(android.app.FragmentManager manager) {
        super(manager);
    }
}
