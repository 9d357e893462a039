// Stand-in for the support library's DialogFragment: a fragment that, once added and started,
// shows the dialog that b() creates, and removes itself when that dialog goes away.
package android.support.v4.a;

import android.app.Dialog;
import android.content.DialogInterface;

public class t extends u implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    /** The back-stack id that committing the transaction that adds this fragment returned. */
    public int e = -1;
    /** The dialog, made by the first c(). */
    public Dialog f;
    /** True once the fragment is torn down, so the dialog's dismissal removes nothing. */
    public boolean g;
    /** True once dismissed, so the fragment is removed once only. */
    public boolean h;
    /** True when shown by adding it with a transaction. */
    public boolean i;

    /** Creates the dialog. */
    public Dialog b() {
        return new Dialog(getActivity());
    }

    /** Shows the dialog, creating it first if needed. */
    public void c() {
        if (f == null) {
            f = b();
            f.setOnCancelListener(this);
            f.setOnDismissListener(this);
        }
        f.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        c();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        g = true;
        if (f != null) {
            f.dismiss();
            f = null;
        }
    }

    /** Dismisses the dialog and removes this fragment (allowing state loss when asked). */
    public void a(boolean allowStateLoss) {
        if (h) {
            return;
        }
        h = true;
        if (f != null) {
            f.dismiss();
        }
        if (isAdded()) {
            android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction().remove(this);
            if (allowStateLoss) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!g) {
            a(true);
        }
    }
}
