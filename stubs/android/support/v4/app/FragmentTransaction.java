// Stand-in for the support library's FragmentTransaction, over the framework's.
package android.support.v4.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Returns nothing, where the library's method returns the transaction for chaining.
     */
    public void remove(Fragment fragment) {
        transaction.remove(fragment);
    }

    /** Adds the fragment, without a view, under the tag. */
    public void add(Fragment fragment, String tag) {
        transaction.add(fragment, tag);
    }

    /** Returns the back-stack id (-1 when not on the back stack). */
    public int commit() {
        return transaction.commit();
    }
}
