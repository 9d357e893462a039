// Stand-in for the support library's app-compat AlertDialog.Builder: collects a title, a message,
// a single-choice list, a view and two buttons in a, then builds a q.
package android.support.v7.a;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class r {
    /** What the dialog shows; callers fill some of it directly. */
    public static final class Params {
        /** The message. */
        public CharSequence h;
        /** The list's items. */
        public CharSequence[] s;
        /** Gets item taps, with the item's index. */
        public DialogInterface.OnClickListener u;
        /** The layout id of the view, used when w is null. */
        public int v;
        /** The view. */
        public View w;
        /** Whether view spacing was given (none is applied here). */
        public boolean B;
        /** Whether the list is single-choice. */
        public boolean E;
        /** The checked item, -1 for none. */
        public int F = -1;
    }

    public final Params a = new Params();

    private final Context context;
    private final int theme;
    private CharSequence title;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public r(Context context, int theme) {
        this.context = context;
        this.theme = theme;
    }

    public r a(CharSequence title) {
        this.title = title;
        return this;
    }

    public r a(int titleId) {
        return a(context.getText(titleId));
    }

    public r b(int messageId) {
        a.h = context.getText(messageId);
        return this;
    }

    /** The view, inflated from the layout. */
    public r c(int layoutId) {
        a.w = null;
        a.v = layoutId;
        return this;
    }

    public r a(int textId, DialogInterface.OnClickListener listener) {
        positiveText = context.getText(textId);
        positiveListener = listener;
        return this;
    }

    public r b(int textId, DialogInterface.OnClickListener listener) {
        negativeText = context.getText(textId);
        negativeListener = listener;
        return this;
    }

    /** Creates the dialog. */
    public q a() {
        final q dialog = new q(context, theme);
        Context themed = dialog.getContext();
        dialog.setTitle(title);
        if (a.h != null) {
            dialog.setMessage(a.h);
        }
        if (a.s != null) {
            final ListView list = new ListView(themed);
            list.setAdapter(new ArrayAdapter<CharSequence>(themed, a.E
                    ? android.R.layout.simple_list_item_single_choice
                    : android.R.layout.simple_list_item_1, a.s));
            if (a.E) {
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (a.F >= 0) {
                    list.setItemChecked(a.F, true);
                }
            }
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (a.u != null) {
                        a.u.onClick(dialog, position);
                    }
                }
            });
            dialog.setView(list);
        } else if (a.w != null) {
            dialog.setView(a.w);
        } else if (a.v != 0) {
            dialog.setView(LayoutInflater.from(themed).inflate(a.v, null));
        }
        if (positiveText != null) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
        }
        if (negativeText != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
        }
        return dialog;
    }
}
