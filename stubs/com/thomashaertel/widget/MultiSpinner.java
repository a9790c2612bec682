// Stand-in for thomashaertel's MultiSpinner (not served): a spinner-styled TextView that opens a multi-choice
// dialog of its adapter's items. OK keeps the checks, shows the checked names and calls the listener; Cancel
// restores the previous checks. setSelected(boolean[]) sets the checks without calling the listener.
package com.thomashaertel.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class MultiSpinner extends TextView implements DialogInterface.OnMultiChoiceClickListener {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private SpinnerAdapter mAdapter;
    private boolean[] mSelected = new boolean[0];
    private boolean[] mOldSelection;
    private MultiSpinnerListener mListener;
    private final CharSequence mDefaultText;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.spinnerStyle);
        // The text given in the layout is shown while nothing is checked.
        mDefaultText = getText();
        setClickable(true);
    }

    /** Sets the items; every check is set to allSelected. The listener is called only from the dialog's OK. */
    public void setAdapter(SpinnerAdapter adapter, boolean allSelected, MultiSpinnerListener listener) {
        mAdapter = adapter;
        mListener = listener;
        mSelected = new boolean[adapter.getCount()];
        for (int i = 0; i < mSelected.length; i++) {
            mSelected[i] = allSelected;
        }
        refreshText();
    }

    /** Sets the checks; ignored when the length differs from the item count. Does not call the listener. */
    public void setSelected(boolean[] selected) {
        if (selected.length != mSelected.length) {
            return;
        }
        mSelected = selected.clone();
        refreshText();
    }

    public boolean[] getSelected() {
        return mSelected.clone();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (mAdapter == null) {
            return true;
        }
        CharSequence[] choices = new CharSequence[mAdapter.getCount()];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = String.valueOf(mAdapter.getItem(i));
        }
        if (mSelected.length != choices.length) {
            mSelected = new boolean[choices.length];
        }
        mOldSelection = mSelected.clone();
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(choices, mSelected, this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refreshText();
                        if (mListener != null) {
                            mListener.onItemsSelected(mSelected.clone());
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelected = mOldSelection;
                        dialog.cancel();
                    }
                })
                .show();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        mSelected[which] = isChecked;
    }

    private void refreshText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < mSelected.length && mAdapter != null && i < mAdapter.getCount(); i++) {
            if (mSelected[i]) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(mAdapter.getItem(i));
            }
        }
        setText(text.length() > 0 ? text : mDefaultText);
    }
}
