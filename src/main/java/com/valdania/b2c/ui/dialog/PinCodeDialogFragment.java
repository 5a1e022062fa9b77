/*
 * Prompts for a PIN in an AlertDialog hosted by a dialog fragment, reusing the dialog_pin_code
 * layout. Confirmation comes from either the positive button or the keyboard's done action. Both
 * hide the keyboard and call onOkClick on the callbacks set through setCallbacks without
 * dismissing, so the caller reads getPinCode and decides when to close. A cancel dismisses the
 * dialog and then reports onCloseClick. onStart forces the soft keyboard open.
 */
package com.valdania.b2c.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.ui.ValdaniaFragment;

public class PinCodeDialogFragment extends ValdaniaFragment {

  public static final String TAG = "PinCodeDialogFragment";

  /**
   * This receives the ok and close events. It is null until setCallbacks is called, and every use
   * checks it for null first.
   */
  private ThemedDialogFragment.Callbacks mCallbacks;
  protected EditText mPinCodeET;

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(
        getActivity(), R.style.ValdaniaDialog);
    View view = View.inflate(getActivity(), R.layout.dialog_pin_code, null);
    // The alert has its own title and buttons; those of PinCodeDialog in the shared layout stay hidden.
    view.findViewById(R.id.dialog_title).setVisibility(View.GONE);
    view.findViewById(R.id.dialog_close).setVisibility(View.GONE);
    view.findViewById(R.id.dialog_ok).setVisibility(View.GONE);

    mPinCodeET = (EditText) view.findViewById(R.id.pin_et);
    mPinCodeET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(mPinCodeET.getWindowToken(), 0);
          if (mCallbacks != null) {
            mCallbacks.onOkClick();
          }
          handled = true;
        }
        return handled;
      }
    });

    builder.setTitle(R.string.title_enter_pin_code);
    builder.setCancelable(true);

    builder.setView(view);
    // A null listener is passed only so the button exists; its real click handler is attached in
    // onShow.
    builder.setPositiveButton(R.string.label_confirm, null);

    final AlertDialog alertDialog = builder.create();
    // The buttons exist only once the dialog is shown, so their listeners are replaced here. This
    // stops the positive button's default dismissal and keeps the dialog open, for example to
    // retry a wrong PIN.
    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        Button posButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        posButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPinCodeET.getWindowToken(), 0);
            if (mCallbacks != null) {
              mCallbacks.onOkClick();
            }
          }
        });

        Button negButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dismiss();
            if (mCallbacks != null) {
              mCallbacks.onCloseClick();
            }
          }
        });
      }
    });

    return alertDialog;
  }

  /**
   * The dialog fragment is its dialog's cancel listener, so a cancel arrives here. Dismisses
   * first, then reports close to the callback.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    dismiss();
    if (mCallbacks != null) {
      mCallbacks.onCloseClick();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // SHOW_FORCED opens the keyboard every time the fragment starts, so the user can type at once.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
  }

  public void setCallbacks(ThemedDialogFragment.Callbacks callbacks) {
    mCallbacks = callbacks;
  }

  /**
   * This reads the field's current text, and it works only after onCreateDialog has set
   * mPinCodeET.
   */
  public String getPinCode() {
    return mPinCodeET.getText().toString();
  }
}
