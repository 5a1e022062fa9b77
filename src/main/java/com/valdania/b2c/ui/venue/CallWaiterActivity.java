/*
 * Hosts a CallWaiterFragment, passing the launching intent's extras as its arguments and using the
 * intent's "title" extra as the screen title. The fragment is added only when R.id.content holds
 * none, so a recreated activity keeps the restored fragment. Back and the up arrow leave with a
 * slide animation, or with a zoom and push-down pair when slideAnim is false.
 */
package com.valdania.b2c.ui.venue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.valdania.R;
import com.valdania.b2c.ui.ValdaniaActivity;

public class CallWaiterActivity extends ValdaniaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        setTitle(getIntent().getStringExtra("title"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Fragment callWaiterFragment = getSupportFragmentManager().findFragmentById(R.id.content);
        
        if (callWaiterFragment == null) {
            callWaiterFragment = new CallWaiterFragment();
            callWaiterFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.content, callWaiterFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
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
        // slideAnim defaults to true when the extra is absent.
        if (getIntent().getBooleanExtra("slideAnim", true)) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        } else {
            overridePendingTransition(R.anim.fake_zoom_in, R.anim.push_down_out);
        }
    }
}
