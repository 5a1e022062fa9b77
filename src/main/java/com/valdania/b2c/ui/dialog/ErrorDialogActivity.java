package com.valdania.b2c.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import com.valdania.R;
import com.valdania.b2c.ui.ValdaniaActivity;
import com.valdania.b2c.ui.ValdaniaFragment;

/**
 * Tells the user that the application stopped because of an error and that the error report was
 * sent. Started by ErrorReportService after the report was delivered.
 */
public class ErrorDialogActivity extends ValdaniaActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hosts a single ErrorDialogFragment shown over a transparent window.
        setContentView(R.layout.activity_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The dialog is added to the back stack below. Popping it brings the count to 0, which
        // finishes this host activity.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    finish();
                }
            }
        });

        // The dialog has no container, so it is looked up by its tag; a recreated activity keeps
        // the restored dialog.
        ErrorDialogFragment dialogFragment = (ErrorDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(ErrorDialogFragment.TAG);
        if (dialogFragment == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                    .addToBackStack(ErrorDialogFragment.TAG);
            dialogFragment = new ErrorDialogFragment();
            dialogFragment.show(ft, ErrorDialogFragment.TAG);
        }
    }

    public static class ErrorDialogFragment extends ValdaniaFragment {

        public static final String TAG = "ErrorDialogFragment";

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ValdaniaDialog);

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismiss();
                    // getActivity() is null once the fragment is detached.
                    try {
                        getActivity().finish();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            });
            // Cancelling leads to the same dismiss-and-finish as the OK button.
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    try {
                        getActivity().finish();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            });
            builder.setTitle(R.string.sorry);
            builder.setMessage(R.string.error_report_sent);
            return builder.create();
        }
    }
}
