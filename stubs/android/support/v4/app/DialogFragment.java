// Stand-in for the support library's DialogFragment: a fragment that, once added and started,
// shows the dialog that onCreateDialog() creates, and removes itself when that dialog goes away.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    /** The back-stack id that committing the transaction that adds this fragment returned. */
    public int mBackStackId = -1;
    /** The dialog, made by the first onStart(). */
    public Dialog mDialog;
    /** True once the fragment is torn down, so the dialog's dismissal removes nothing. */
    public boolean mViewDestroyed;
    /** True once dismissed, so the fragment is removed once only. */
    public boolean mDismissed;
    /** True when shown by adding it with a transaction. */
    public boolean mShownByMe;

    /**
     * Takes no saved state, unlike the library's onCreateDialog(Bundle).
     */
    public Dialog onCreateDialog() {
        return new Dialog(getActivity());
    }

    /** Shows the dialog, creating it first if needed. */
    @Override
    public void onStart() {
        super.onStart();
        if (mDialog == null) {
            mDialog = onCreateDialog();
            mDialog.setOnCancelListener(this);
            mDialog.setOnDismissListener(this);
        }
        mDialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mViewDestroyed = true;
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public void dismiss() {
        dismissInternal(false);
    }

    /** Dismisses the dialog and removes this fragment (allowing state loss when asked). */
    void dismissInternal(boolean allowStateLoss) {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // Always removes by transaction; mBackStackId is never read, whereas the library pops the
        // back stack when it is set.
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
        if (!mViewDestroyed) {
            dismissInternal(true);
        }
    }
}
