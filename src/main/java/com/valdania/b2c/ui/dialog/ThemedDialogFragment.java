/*
 * Shows a one-button alert as a dialog fragment whose title and HTML message are stored in the
 * fragment arguments and read back when onCreateDialog builds the dialog. createDialog packs the
 * arguments, attaches the Callbacks and shows the fragment under TAG. OK then calls onOkClick, and
 * a cancel calls onCloseClick. The callbacks are kept only in a field, and every notification is
 * skipped when that field is null.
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
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.ui.ValdaniaFragment;

public class ThemedDialogFragment extends ValdaniaFragment {

    protected static final String TAG = "ThemedDialogFragment";

    /**
     * Optional receiver for the OK and cancel outcomes; each use is null-checked.
     */
    protected Callbacks mCallbacks;

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ValdaniaDialog);
        setCancelable(true);
        // A null listener is passed so that the button is created; its real handler is attached in
        // onShow.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setTitle(getArguments().getString("title"));
        builder.setMessage(Html.fromHtml(getArguments().getString("message")));

        final AlertDialog d = builder.create();
        // The positive button is only available from getButton once the dialog is shown, so its
        // click listener is replaced here. The replacement dismisses before notifying, so the
        // callback runs after the dialog has begun closing.
        d.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                        if (mCallbacks != null)
                            mCallbacks.onOkClick();
                    }
                });
            }
        });
        return d;
    }

    /**
     * The dialog fragment is its dialog's cancel listener, so a cancel arrives here. Dismisses
     * first and then notifies, so onCloseClick runs after the dialog is gone.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        dismiss();
        if (mCallbacks != null)
            mCallbacks.onCloseClick();
    }

    public static void createDialog(FragmentActivity activity, String title, String message,
                                    Callbacks callbacks) {
        ThemedDialogFragment dialogFragment = new ThemedDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialogFragment.setArguments(args);
        dialogFragment.setCallbacks(callbacks);
        dialogFragment.show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Resolves both resource ids through the application instance, then delegates to the String
     * overload.
     */
    public static void createDialog(FragmentActivity activity, int title, int message,
                                    Callbacks callbacks) {
        createDialog(activity, ValdaniaApplication.getInstance().getString(title),
                ValdaniaApplication.getInstance().getString(message), callbacks);
    }

    /**
     * Receiver for the two outcomes; the fragment calls these only after dismissing.
     */
    public interface Callbacks {

        public void onCloseClick();

        public void onOkClick();
    }
}
