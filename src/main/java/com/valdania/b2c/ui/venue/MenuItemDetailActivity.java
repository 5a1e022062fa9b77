/*
 * Shows a single menu item by hosting MenuItemDetailFragment in a window that dims what lies
 * behind it. The activity can be started with the extras MenuAdapter sends or with a data URI, and
 * addFragment turns either one into fragment arguments. A new intent always replaces the fragment,
 * while onCreate keeps any fragment already in the container. Back returns to the venue's menu tab
 * when nothing lies below this activity in the task.
 */
package com.valdania.b2c.ui.venue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import com.valdania.R;
import com.valdania.b2c.ui.ValdaniaActivity;
import com.valdania.b2c.utils.IntentHelper;

public class MenuItemDetailActivity extends ValdaniaActivity implements VenueMenuFragment.MenuFragmentCallbacks {

    public static final String PATH = "path";

    private long mVenueId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_item_detail);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mVenueId = getIntent().getLongExtra("venueId", 0);
        addFragment(getIntent(), false);
    }


    private void addFragment(Intent intent, boolean replace) {
        Bundle args = new Bundle();
        // A data URI takes precedence: its UUID and language query parameters replace the path, id
        // and json extras.
        if ( intent.getData() != null ) {
            Uri uri = intent.getData();
            String uuid = uri.getQueryParameter("UUID");
            String language = uri.getQueryParameter("language");
            args.putString("uuid", uuid);
            args.putString("language", language);
        } else {
            args.putString(PATH, intent.getStringExtra(PATH));
            args.putLong("id", intent.getLongExtra("id", 0));
            args.putString("json", intent.getStringExtra("json"));
        }
        MenuItemDetailFragment fragment = (MenuItemDetailFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        // When a fragment already sits in the container and no replacement is asked for, the
        // arguments just built are not used.
        if ( fragment == null || replace ) {
            fragment = new MenuItemDetailFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mVenueId = intent.getLongExtra("venueId", 0);
        addFragment(intent, true);
    }

    @Override
    public void onBackPressed() {
        // When this is the task's root activity and a venue id is known, the activity finishes and
        // opens that venue's menu tab rather than leaving the task with nothing behind it.
        if ( isTaskRoot() && mVenueId != 0 ) {
            finish();
            IntentHelper.openVenue(this, "", mVenueId, false, VenueActivity.MENU_TAB_IDX);
        } else {
            super.onBackPressed();
        }
        // This transition runs on both branches.
        overridePendingTransition(R.anim.fake_zoom_in, R.anim.push_down_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The item-change, menu-loaded and language callbacks do nothing here; only setVenueId has an
     * effect, and it changes where back navigation leads.
     */
    @Override
    public void onItemsChanged(Long changedItems) {

    }

    @Override
    public void onMenuLoaded() {

    }

    @Override
    public void setVenueId(long id) {
        mVenueId = id;
    }

    @Override
    public void onLanguageChanged() {

    }
}
