package com.valdania.b2c.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.valdania.R;
import com.valdania.b2c.ui.ValdaniaActivity;

/**
 * Tells the user that the application stopped because of an error and that the error report was
 * sent. Started by ErrorReportService after the report was delivered. OK or a cancel finishes it.
 */
public class ErrorDialogActivity extends ValdaniaActivity implements ThemedDialogFragment.Callbacks {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hosts a single ThemedDialogFragment shown over a transparent window.
        setContentView(R.layout.activity_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The fragment keeps no callbacks across a re-creation, so a restored dialog gets them again.
        ThemedDialogFragment dialogFragment = (ThemedDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(ThemedDialogFragment.TAG);
        if (dialogFragment == null) {
            ThemedDialogFragment.createDialog(this, R.string.sorry, R.string.error_report_sent, this);
        } else {
            dialogFragment.setCallbacks(this);
        }
    }

    @Override
    public void onCloseClick() {
        finish();
    }

    @Override
    public void onOkClick() {
        finish();
    }
}
