package com.valdania.b2c.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Indeterminate "loading" dialog shown by ValdaniaFragment.showProgressDialog. The optional
 * argument "message" is shown beside the spinner. It cannot be cancelled by the user; the
 * fragment that showed it dismisses it.
 */
public class ProgressDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        if (getArguments() != null && getArguments().getString("message") != null) {
            dialog.setMessage(getArguments().getString("message"));
        }
        return dialog;
    }
}
