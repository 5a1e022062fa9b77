/*
 * Shows a dialog that cannot be cancelled, telling the user the app is out of date and offering to
 * open its store listing or to close. The activity puts ObsoleteDialogFragment on its back stack
 * over a transparent window, and it finishes when that stack empties. Each way out of the dialog
 * calls the activity's onBackPressed: update, close, cancel and dismiss. That method finishes
 * every activity held in ActivitiesStack before the usual back handling, so answering the dialog
 * in any way also closes the app's other open screens.
 */
package com.valdania.b2c.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;

import com.valdania.R;
import com.valdania.b2c.ui.ValdaniaActivity;
import com.valdania.b2c.ui.ValdaniaFragment;
import com.valdania.b2c.utils.ActivitiesStack;

/**
 * Dialog forces user to update app
 */
public class ApplicationObsoleteActivity extends ValdaniaActivity {

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_dialog);
    // A transparent window background leaves only the dialog visible over whatever screen lies
    // beneath.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // A touch outside the window does not finish the activity by itself; onTouchEvent routes
    // ACTION_OUTSIDE through onBackPressed instead, so it gets the same shutdown.
    setFinishOnTouchOutside(false);

    getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        // When the dialog's back stack entry is popped, for example on dismissal, the count drops
        // to zero and the host activity closes, so no empty transparent screen is left behind.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
          finish();
        }
      }
    });

    ObsoleteDialogFragment dialogFragment = (ObsoleteDialogFragment) getSupportFragmentManager()
        .findFragmentByTag(ObsoleteDialogFragment.TAG);
    // A dialog is created and shown only when no fragment is found under its TAG.
    if (dialogFragment == null) {
      dialogFragment = new ObsoleteDialogFragment();
      // Adding the transaction to the back stack under TAG is what lets the listener above see the
      // dialog leave.
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
          .addToBackStack(ObsoleteDialogFragment.TAG);
      dialogFragment.show(ft, ObsoleteDialogFragment.TAG);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onBackPressed() {
    // Finishing every tracked activity, not only this one, means backing out of the notice leaves
    // none of the app's screens running.
    for (Activity activity : ActivitiesStack.getInstance().getActivities().values()) {
      activity.finish();
    }
    super.onBackPressed();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = true;
    // An outside touch counts as back and is reported consumed because result stays true; any
    // other event gets the default handling and its result.
    if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
      onBackPressed();
    } else {
      result = super.onTouchEvent(event);
    }
    return result;
  }

  public static class ObsoleteDialogFragment extends ValdaniaFragment {

    public static final String TAG = "ObsoleteDialogFragment";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ValdaniaDialog);

      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Exceptions are swallowed so that a cancel arriving after the fragment has lost its
          // activity, when getActivity() returns null, cannot crash.
          try {
            dismiss();
            getActivity().onBackPressed();
          } catch (Exception e) {
            // do nothing
          }
        }
      });
      // With the fragment non-cancelable, back presses and outside touches do not cancel the
      // dialog, so the user has to choose one of the two buttons.
      setCancelable(false);
      builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the store listing for com.valdania. If the intent cannot be started, the app
            // is closed all the same.
            intent.setData(Uri.parse("market://details?id=com.valdania"));
            startActivity(intent);
            // Back handling runs right after the store is launched, so the app's screens close
            // while the store listing opens.
            getActivity().onBackPressed();
          } catch (Exception e) {
            getActivity().onBackPressed();
          }
        }
      });
      builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          getActivity().onBackPressed();
        }
      });
      // Any dismissal also runs the activity's back handling, so every route out of the dialog
      // ends in the same shutdown.
      builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          getActivity().onBackPressed();
        }
      });
      builder.setTitle(R.string.application_obsolete);
      builder.setMessage(R.string.do_you_want_update);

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
