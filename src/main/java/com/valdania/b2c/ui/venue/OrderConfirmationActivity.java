/*
 * Shows the order confirmation screen in the shared fragment container, and routes the action
 * bar's up button through onBackPressed so that both ways out play the same slide-right exit
 * animation.
 */
package com.valdania.b2c.ui.venue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.valdania.R;
import com.valdania.b2c.ui.ValdaniaActivity;

/**
 * Hosts an OrderConfirmationFragment and passes the intent extras (msgType, message, venueId) to
 * it as arguments.
 */
public class OrderConfirmationActivity extends ValdaniaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setTitle(R.string.confirm_order);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Fragment orderConfirmationFragment = getSupportFragmentManager().findFragmentById(R.id.content);

        // After a configuration change the fragment manager restores the fragment into
        // R.id.content, so a new one is created only on first launch; otherwise the restored
        // fragment and its state would be replaced.
        if (orderConfirmationFragment == null) {
            orderConfirmationFragment = new OrderConfirmationFragment();
            orderConfirmationFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.content, orderConfirmationFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Up is handled as back, so it plays the same exit animation.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // VenueCartFragment opens this screen with the slide-left pair; this reverses it.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
