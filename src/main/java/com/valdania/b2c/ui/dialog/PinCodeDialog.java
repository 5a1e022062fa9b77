/*
 * Prompts for a PIN in a plain dialog. Pressing the keyboard's done action clicks the OK button,
 * which hides the keyboard and calls onOkClick. The close button and cancellation both call
 * onCloseClick. Both hooks only dismiss unless a subclass overrides them and reads the entered
 * code from mPinCodeET.
 */
package com.valdania.b2c.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valdania.R;

public class PinCodeDialog extends Dialog {

  protected EditText mPinCodeET;
  private final View mLoginBtn;

  public PinCodeDialog(Context context) {
    super(context, R.style.ValdaniaDialog);
    View view = View.inflate(context, R.layout.dialog_pin_code, null);

    mPinCodeET = (EditText) view.findViewById(R.id.pin_et);
    mPinCodeET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the done action is consumed; any other editor action falls through to the default
        // handling.
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          // mLoginBtn is assigned later in the constructor, but this listener runs only on user
          // input, by which time the field is set.
          mLoginBtn.performClick();
          handled = true;
        }
        return handled;
      }
    });

    setContentView(view);
    setCancelable(true);

    view.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCloseClick();
      }
    });

    mLoginBtn = view.findViewById(R.id.dialog_ok);
    mLoginBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the hook runs so it does not stay open over whatever
        // follows.
        imm.hideSoftInputFromWindow(mPinCodeET.getWindowToken(), 0);
        onOkClick();
      }
    });

    setOnCancelListener(new OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        onCloseClick();
      }
    });

    ((TextView)view.findViewById(R.id.dialog_title)).setText(R.string.title_enter_pin_code);
    ((TextView)view.findViewById(R.id.dialog_message)).setText(Html.fromHtml(context.getString(R.string.text_confirm_pin_code)));
    ((TextView)view.findViewById(R.id.dialog_message)).setMovementMethod(LinkMovementMethod.getInstance());
  }

  protected void onCloseClick() {
    dismiss();
  }

  protected void onOkClick() {
    dismiss();
  }
}
