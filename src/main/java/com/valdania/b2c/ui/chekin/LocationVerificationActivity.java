/*
 * Hosts LocationVerificationFragment in R.id.content and passes the launching intent's extras on
 * as its arguments.
 */
package com.valdania.b2c.ui.chekin;

import android.os.Bundle;

import com.valdania.R;
import com.valdania.b2c.ui.ValdaniaActivity;
import com.valdania.b2c.ui.ValdaniaFragment;

public class LocationVerificationActivity extends ValdaniaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        ValdaniaFragment fragment = (ValdaniaFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        // Skips adding the fragment when one was already restored after a configuration change.
        if (fragment == null) {
            fragment = new LocationVerificationFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
        }
    }

}
