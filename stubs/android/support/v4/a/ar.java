// Stand-in for the support library's FragmentTransaction, over the framework's.
package android.support.v4.a;

import android.app.FragmentTransaction;

public class ar {
    private final FragmentTransaction transaction;

    ar(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** Removes the fragment. */
    public void a(u fragment) {
        transaction.remove(fragment);
    }

    /** Adds the fragment, without a view, under the tag. */
    public void a(u fragment, String tag) {
        transaction.add(fragment, tag);
    }

    /** Commits; returns the back-stack id (-1 when not on the back stack). */
    public int a() {
        return transaction.commit();
    }
}
