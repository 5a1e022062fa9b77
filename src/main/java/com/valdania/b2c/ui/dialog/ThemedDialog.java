/*
 * Builds a dialog from the themed layout that shows a title and an HTML-formatted message with
 * clickable links, and routes its exits to two overridable hooks. The close button and any cancel,
 * such as the back key, call onCloseClick, and the OK button calls onOkClick. By default both
 * hooks only dismiss. The two constructors do the same setup, one from strings and one from string
 * resource ids.
 */
package com.valdania.b2c.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valdania.R;

public class ThemedDialog extends AlertDialog {

    /**
     * Content scroll container taken from the inflated layout, kept protected so subclasses can
     * reach it after construction.
     */
    protected ScrollView mScrollView;

    public ThemedDialog(Context context, String title, String message) {
        super(context, R.style.ValdaniaDialog);
        View v = View.inflate(context, R.layout.dialog_themed, null);

        mScrollView = (ScrollView) v.findViewById(R.id.dialog_content);

        setView(v);
        setCancelable(true);
        v.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClick();
            }
        });

        v.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClick();
            }
        });

        // Cancel is routed to onCloseClick as well, so a subclass sees a back-key dismissal the
        // same way as a press on the close button.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onCloseClick();
            }
        });

        ((TextView) v.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) v.findViewById(R.id.dialog_message)).setText(Html.fromHtml(message));
        ((TextView) v.findViewById(R.id.dialog_message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Same wiring as the String constructor; both ids are resolved through context.getString
     * first, and the message text is still parsed as HTML.
     */
    public ThemedDialog(Context context, int title, int message) {
        super(context, R.style.ValdaniaDialog);
        View v = View.inflate(context, R.layout.dialog_themed, null);

        mScrollView = (ScrollView) v.findViewById(R.id.dialog_content);

        setView(v);
        setCancelable(true);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onCloseClick();
            }
        });
        v.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClick();
            }
        });
        v.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClick();
            }
        });
        ((TextView) v.findViewById(R.id.dialog_title)).setText(context.getString(title));
        ((TextView) v.findViewById(R.id.dialog_message)).setText(Html.fromHtml(context.getString(message)));
        ((TextView) v.findViewById(R.id.dialog_message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Subclasses override these hooks to react; an override that calls neither dismiss nor super
     * leaves the dialog open.
     */
    protected void onCloseClick() {
        dismiss();
    }

    protected void onOkClick() {
        dismiss();
    }
}
