/*
 * Confirms sending an order and, when contact details are required, first collects the customer's
 * name and phone number. The constructor fills the fields from default SharedPreferences and falls
 * back to the cached client's data for any value not yet stored. Each press of confirm saves the
 * typed values back to preferences. Subclasses override onOkClick, onCancelClick and onCloseClick,
 * whose defaults only dismiss. onOkClick receives the name and phone only when the credential form
 * is shown; otherwise both arrive as null.
 */
package com.valdania.b2c.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valdania.R;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.to.client.v01.ClientTO;

public class OrderConfirmationDialog extends Dialog {

  /**
   * These are the default shared preference keys under which the typed name and phone persist
   * between orders.
   */
  public static final String SP_NAME = "spOrderName";
  public static final String SP_PHONE = "spOrderPhone";
  public static final String SP_STREET = "spStreet";
  public static final String SP_CITY = "spCity";
  private EditText mPhoneEt;
  private EditText mNameEt;
  private CheckBox mCheckBox;

  /**
   * showCredentials chooses between a plain yes/no confirmation and a form with name, phone and a
   * consent check box.
   */
  public OrderConfirmationDialog(Context context, final boolean showCredentials) {
    super(context, R.style.TransparentDialog);
    final View v = View.inflate(context, R.layout.dialog_order_confirmation, null);

    mPhoneEt = (EditText) v.findViewById(R.id.order_phone);
    mNameEt = (EditText) v.findViewById(R.id.order_name);
    mCheckBox = (CheckBox) v.findViewById(R.id.order_check_box);

    ((TextView) v.findViewById(R.id.dialog_title)).setText(R.string.confirm_order);
    if (showCredentials) {
      mCheckBox.setVisibility(View.VISIBLE);
      v.findViewById(R.id.container_credentials).setVisibility(View.VISIBLE);
      ((TextView) v.findViewById(R.id.dialog_title)).setText(R.string.title_fill_in_contact_info);
      ((TextView) v.findViewById(R.id.dialog_message)).setText(R.string.text_fill_in_contact_info);
    } else {
      v.findViewById(R.id.container_credentials).setVisibility(View.GONE);
      ((TextView) v.findViewById(R.id.dialog_message)).setText(R.string.are_you_sure_send_order);
    }

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    mPhoneEt.setText(sp.getString(SP_PHONE, ""));
    mNameEt.setText(sp.getString(SP_NAME, ""));

    ClientTO client = VenuesCache.getInstance().getClient();
    // Stored values take priority, and the client's data fills a field only while its preference
    // is empty. A client with first name "Ann" and last name "Lee" yields "Ann Lee".
    if (client != null && sp.getString(SP_NAME, "").contentEquals("")) {
      mNameEt.setText(client.getFirstName() + " " + client.getLastName());
    }
    if (client != null && sp.getString(SP_PHONE, "").contentEquals("")) {
      mPhoneEt.setText(client.getPhoneNumber());
    }

    setContentView(v);
    v.findViewById(R.id.dialog_yes).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String phone = mPhoneEt.getText().toString();
        String name = mNameEt.getText().toString();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The values are saved before validation, so even a rejected attempt keeps what was typed
        // for the next time.
        sp.edit().putString(SP_NAME, name).putString(SP_PHONE, phone).apply();

        // Without the credential form the fields are hidden, so their contents are not passed on.
        if (!showCredentials) {
          name = null;
          phone = null;
        } else {
          // Consent is checked before the fields. Without it the user sees a warning and the
          // dialog stays open.
          if (!mCheckBox.isChecked()) {
            Toast.makeText(
                getContext(),
                getContext().getString(R.string.text_agree_sending_data_warning),
                Toast.LENGTH_SHORT
            ).show();
            return;
          }

          // The name must be non-empty and the phone must pass
          // PhoneNumberUtils.isGlobalPhoneNumber. Either failure shows the same warning and keeps
          // the dialog open.
          if (name.isEmpty() || !PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
            Toast.makeText(
                getContext(),
                getContext().getString(R.string.text_check_credentials_warning),
                Toast.LENGTH_SHORT
            ).show();
            return;
          }
        }
        onOkClick(name, phone);
      }
    });
    // ADJUST_RESIZE shrinks the window when the keyboard opens, so the input fields and buttons
    // stay reachable.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    v.findViewById(R.id.dialog_no).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCancelClick();
      }
    });
    v.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCloseClick();
      }
    });
    // A back press or other cancel goes to onCloseClick, the same as the close button.
    setOnCancelListener(new OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        onCloseClick();
      }
    });
  }

  protected void onCloseClick() {
    dismiss();
  }

  /**
   * The default only dismisses; a subclass uses clientName and phone to act on the order.
   */
  protected void onOkClick(String clientName, String phone) {
    dismiss();
  }

  protected void onCancelClick() {
    dismiss();
  }
}
