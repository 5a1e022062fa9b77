/*
 * A plain dialog with yes, no and close buttons and an optional text input, built from the yes/no
 * layout under a transparent style. init inflates the layout, makes it the content view and wires
 * each button to dismiss and then call its hook: yes calls onOkClick, no calls onCancelClick, and
 * both close and cancel call onCloseClick. Subclasses override the hooks and read the typed text
 * with getInput.
 */
package com.valdania.b2c.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valdania.R;

public class ThemedDialogTwoButtons extends Dialog {
    private EditText mMessageInput;

    public ThemedDialogTwoButtons(Context context, String title, String message) {
        super(context, R.style.TransparentDialog);
        init(context, title, message);
    }

    /**
     * Does the same setup as the three-argument constructor, then shows or removes the input; the
     * other constructor keeps whatever visibility the layout declares.
     */
    public ThemedDialogTwoButtons(Context context, String title, String message, boolean showInput) {
        super(context, R.style.TransparentDialog);
        init(context, title, message);
        mMessageInput.setVisibility(showInput ? View.VISIBLE : View.GONE);
    }


    public void init(Context context, String title, String message) {
        View v = View.inflate(context, R.layout.dialog_yes_no, null);

        setContentView(v);
        // This lookup goes through the dialog, which only finds the view because setContentView
        // ran first.
        mMessageInput = ((EditText) findViewById(R.id.message_text));

        ((TextView) v.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) v.findViewById(R.id.dialog_message)).setText(message);

        v.findViewById(R.id.dialog_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onOkClick();
            }
        });
        v.findViewById(R.id.dialog_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onCancelClick();
            }
        });
        v.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onCloseClick();
            }
        });

        // Unlike the buttons, this path does not dismiss before calling the hook; the default
        // onCloseClick does the dismissing.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onCloseClick();
            }
        });
    }

    /**
     * Returns the input's text whether or not the input is visible.
     */
    public String getInput() {
        return mMessageInput.getText().toString();
    }

    protected void onCloseClick() {
        dismiss();
    }

    protected void onOkClick() {
        dismiss();
    }

    protected void onCancelClick() {
        dismiss();
    }
}
