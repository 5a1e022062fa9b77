/*
 * Shows the app's about screen. It fills in the installed version, makes the feedback, contact and
 * support-page labels open their URLs in an external viewer, and opens OpenSourceLibsActivity from
 * the libraries label. It also makes the links in the terms text tappable. Leaving by the up
 * button or by back both go through onBackPressed, so both play the right-slide exit that reverses
 * the left slide used when a screen is opened from here.
 */
package com.valdania.b2c.ui.settings;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.ui.ValdaniaActivity;

public class AboutActivity extends ValdaniaActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Looking up this app's own package info can throw. Any failure is only logged and leaves
		// the build label as the layout defines it, and the click wiring below still runs.
		try {
			String version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

			// The versionName is put into the build_variant format string.
			String buildVariant = String.format(this.getString(R.string.build_variant), version);
	
			((TextView) findViewById(R.id.build_variant)).setText(buildVariant);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		
		findViewById(R.id.send_feedback_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String feedbackUrl = getString(R.string.send_us_a_feedback_url);
		        // Each link label builds an ACTION_VIEW intent from a URL string resource and
		        // leaves the choice of app to the system.
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setData(Uri.parse(feedbackUrl));
		        startActivity(i);
			}
		});
		
		// underline the contact
		TextView contact = (TextView) findViewById(R.id.contact);
		// OR-ing in the underline flag keeps the paint flags the view already has instead of
		// replacing them.
		contact.setPaintFlags(contact.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		contact.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String contactUrl = getString(R.string.contact_url);
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setData(Uri.parse(contactUrl));
		        startActivity(i);
			}
		});
		
		// underline the support page
		TextView supportPage = (TextView) findViewById(R.id.support_page);
		supportPage.setPaintFlags(supportPage.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		supportPage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String supportPageUrl = getString(R.string.support_page_url);
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setData(Uri.parse(supportPageUrl));
		        startActivity(i);
			}
		});

		
		// underline the libraries
		TextView libraries = (TextView) findViewById(R.id.open_source_libs);
		libraries.setPaintFlags(libraries.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		libraries.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(AboutActivity.this, OpenSourceLibsActivity.class));
				// This left-slide pair is mirrored by the right-slide pair in
				// OpenSourceLibsActivity.onBackPressed when that screen closes.
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
		
		TextView terms = (TextView) findViewById(R.id.about_conditions);
		// LinkMovementMethod lets the link spans in the terms text respond to taps; without it
		// they are drawn but do nothing.
		terms.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The title is set on every resume, not only on creation.
		setTitle(R.string.about_app);
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Sending up through onBackPressed gives it the same exit animation as the back key.
			onBackPressed();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This runs after super so that the right-slide pair replaces the default transition of
		// the finishing screen.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
}
