/*
 * Two-button variant of the alert fragment. It reuses the parent's arguments, callbacks field and
 * TAG, and replaces onCreateDialog with a yes/no alert. Yes calls onOkClick and no calls
 * onCloseClick. A cancel also reaches onCloseClick, through the inherited onCancel. Both buttons
 * get their handlers in onShow, once the dialog exists.
 */
package com.valdania.b2c.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.valdania.R;

public class ThemedDialogTwoButtonsFragment extends ThemedDialogFragment {

    // 'YES' calls onOkClick, 'NO' calls onCloseClick for this dialog
    public static void createDialogTwoButtons(FragmentActivity activity, String title, String message,
                                              Callbacks callbacks) {
        ThemedDialogTwoButtonsFragment dialogFragment = new ThemedDialogTwoButtonsFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialogFragment.setArguments(args);
        dialogFragment.setCallbacks(callbacks);
        dialogFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ValdaniaDialog);
        setCancelable(true);
        // Null listeners make both buttons exist; their handlers are set in onShow.
        builder.setPositiveButton(android.R.string.yes, null);
        builder.setNegativeButton(android.R.string.no, null);

        builder.setTitle(getArguments().getString("title"));
        builder.setMessage(Html.fromHtml(getArguments().getString("message")));

        final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button posButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                posButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Here dismiss resolves to the fragment's own dismiss, not the
                        // AlertDialog's, because the anonymous View.OnClickListener declares none.
                        dismiss();
                        if (mCallbacks != null)
                            mCallbacks.onOkClick();
                    }
                });
                Button negButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                negButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (mCallbacks != null)
                            mCallbacks.onCloseClick();
                    }
                });
            }
        });
        return d;
    }
}
