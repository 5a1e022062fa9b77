/*
 * Hosts SpotListCheckInFragment in a generic content container and forwards the launching intent's
 * extras to it as fragment arguments. The exit animation on back depends on the intent's slideAnim
 * flag.
 */
package com.valdania.b2c.ui.chekin;

import android.os.Bundle;
import android.view.MenuItem;

import com.valdania.R;
import com.valdania.b2c.ui.ValdaniaActivity;
import com.valdania.b2c.ui.ValdaniaFragment;

public class SpotListCheckInActivity extends ValdaniaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// After recreation the fragment manager restores the existing fragment, so a new one is
		// added only when none is found, which avoids stacking a duplicate.
		ValdaniaFragment fragment = (ValdaniaFragment) getSupportFragmentManager().findFragmentById(R.id.content);

        if (fragment == null) {
            fragment = new SpotListCheckInFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
	        case android.R.id.home:
				onBackPressed();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// slideAnim defaults to true when absent, so callers must pass false explicitly to get the
		// zoom and push-down exit.
		if (getIntent().getBooleanExtra("slideAnim", true)) {        
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
		else {
			overridePendingTransition(R.anim.fake_zoom_in, R.anim.push_down_out);		
		}
	}
}
