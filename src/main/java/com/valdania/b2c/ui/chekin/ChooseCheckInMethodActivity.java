/*
 * Hosts ChooseCheckInMethodFragment in R.id.content and hands it the launching intent's extras as
 * arguments. The Up button acts as Back, and the boolean "slideAnim" extra picks the exit
 * animation.
 */
package com.valdania.b2c.ui.chekin;

import android.os.Bundle;
import android.view.MenuItem;

import com.valdania.R;
import com.valdania.b2c.ui.ValdaniaActivity;
import com.valdania.b2c.ui.ValdaniaFragment;

public class ChooseCheckInMethodActivity extends ValdaniaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ValdaniaFragment fragment = (ValdaniaFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        // After a configuration change the restored fragment is reused, so a second one is not
        // added.
        if (fragment == null) {
            fragment = new ChooseCheckInMethodFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch(item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed so that it plays the same exit animation as Back.
                onBackPressed();
                isHandled = true;
                break;
        }

        if (!isHandled) {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The extra defaults to true, so the slide-right exit is used unless a caller passes
        // false, which gives the zoom and push-down pair.
        if(getIntent().getBooleanExtra("slideAnim", true) ) {
            overridePendingTransition(com.valdania.R.anim.slide_in_right,
                    com.valdania.R.anim.slide_out_right);
        }else{
            overridePendingTransition(com.valdania.R.anim.fake_zoom_in,
                    com.valdania.R.anim.push_down_out);
        }
    }

}
