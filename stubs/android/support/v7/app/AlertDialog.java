// Stand-in for the support library's app-compat AlertDialog, a framework AlertDialog, and its Builder:
// the builder collects a title, a message, a single-choice list, a view and two buttons in P, then
// builds the dialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {
    AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        /** What the dialog shows; callers fill some of it directly. */
        public static final class AlertParams {
            /** The message. */
            public CharSequence mMessage;
            /** The list's items. */
            public CharSequence[] mItems;
            /** Gets item taps, with the item's index. */
            public DialogInterface.OnClickListener mOnClickListener;
            /** The layout id of the view, used when mView is null. */
            public int mViewLayoutResId;
            /** The view. */
            public View mView;
            /** Whether view spacing was given (none is applied here). */
            public boolean mViewSpacingSpecified;
            /** Whether the list is single-choice. */
            public boolean mIsSingleChoice;
            /** The checked item, -1 for none. */
            public int mCheckedItem = -1;
        }

        public final AlertParams P = new AlertParams();

        private final Context context;
        private final int theme;
        private CharSequence title;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context, int theme) {
            this.context = context;
            this.theme = theme;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setMessage(int messageId) {
            P.mMessage = context.getText(messageId);
            return this;
        }

        /** The view, inflated from the layout. */
        public Builder setView(int layoutId) {
            P.mView = null;
            P.mViewLayoutResId = layoutId;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveText = context.getText(textId);
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeText = context.getText(textId);
            negativeListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(context, theme);
            Context themed = dialog.getContext();
            dialog.setTitle(title);
            if (P.mMessage != null) {
                dialog.setMessage(P.mMessage);
            }
            // A list takes the dialog's only view slot, so mView and the layout id are unused when
            // items are set; the library shows the list and a custom view in separate panels.
            if (P.mItems != null) {
                final ListView list = new ListView(themed);
                // These are framework list-item layouts, not the library's own dialog item
                // layouts.
                list.setAdapter(new ArrayAdapter<CharSequence>(themed, P.mIsSingleChoice
                        ? android.R.layout.simple_list_item_single_choice
                        : android.R.layout.simple_list_item_1, P.mItems));
                if (P.mIsSingleChoice) {
                    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    if (P.mCheckedItem >= 0) {
                        list.setItemChecked(P.mCheckedItem, true);
                    }
                }
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A tap never dismisses the dialog here; the library dismisses it after
                        // the listener when the list is not single-choice.
                        if (P.mOnClickListener != null) {
                            P.mOnClickListener.onClick(dialog, position);
                        }
                    }
                });
                dialog.setView(list);
            } else if (P.mView != null) {
                dialog.setView(P.mView);
            } else if (P.mViewLayoutResId != 0) {
                dialog.setView(LayoutInflater.from(themed).inflate(P.mViewLayoutResId, null));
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
}
