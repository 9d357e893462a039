// Stand-in for the support library's app-compat AlertDialog: a framework AlertDialog, built by r.
package android.support.v7.a;

import android.app.AlertDialog;
import android.content.Context;

public class q extends AlertDialog {
    q(Context context, int theme) {
        super(context, theme);
    }
}
