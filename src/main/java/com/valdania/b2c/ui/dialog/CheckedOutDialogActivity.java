/*
 * Tells the user their check-in has expired, and closes once they acknowledge it. The activity
 * puts CheckOutDialogFragment on its back stack over a transparent window and finishes when that
 * stack empties. Both the fragment's OK button and its cancel path dismiss the dialog and then
 * finish the host activity directly. No other activity is touched, so only this screen closes.
 */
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
 * CheckOutDialog activity extends {see ValdaniaActivity}.
 */
public class CheckedOutDialogActivity extends ValdaniaActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dialog);
    // A transparent background means only the dialog is drawn over the screen beneath.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        // Once the dialog's back stack entry is popped, the host has nothing left to show, so it
        // finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
          finish();
        }
      }
    });

    CheckOutDialogFragment dialogFragment = (CheckOutDialogFragment) getSupportFragmentManager()
        .findFragmentByTag(CheckOutDialogFragment.TAG);
    // A dialog is created and shown only when no fragment is found under its TAG.
    if (dialogFragment == null) {
      // The back stack entry added under TAG here is the one whose removal triggers the listener
      // above.
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
          .addToBackStack(CheckOutDialogFragment.TAG);
      dialogFragment = new CheckOutDialogFragment();
      dialogFragment.show(ft, CheckOutDialogFragment.TAG);
    }
  }

  public static class CheckOutDialogFragment extends ValdaniaFragment {

    public static final String TAG = "CheckOutDialogFragment";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ValdaniaDialog);

      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // The fragment is dismissed before the host finishes. The finish call is wrapped because
          // getActivity() returns null once the fragment is detached.
          dismiss();
          try {
            getActivity().finish();
          } catch (Exception e) {
            // do nothing
          }
        }
      });
      // Back presses and outside touches may cancel the dialog; the cancel listener then closes
      // things the same way OK does.
      builder.setCancelable(true);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // OK does the same as cancel: dismiss, then finish the host activity.
          dismiss();
          try {
            getActivity().finish();
          } catch (Exception e) {
            // do nothing
          }
        }
      });
      builder.setTitle(R.string.sorry);
      builder.setMessage(R.string.your_check_in_expired);
      return builder.create();
    }

    @Override
    public void onDestroyView() {
      // This fragment is retained across a re-creation, so the old dialog dismissed here must not
      // dismiss the fragment, which shows a new dialog.
      if (getDialog() != null) {
        getDialog().setDismissMessage(null);
      }
      super.onDestroyView();
    }
  }
}
