/*
 * Shows the open-source libraries screen: tappable links plus the full text of the bundled raw
 * licenses resource, which the user can fold and unfold. The license text is loaded once in
 * onCreate, and a toggle flag drives both the arrow icon and the text's visibility.
 */
package com.valdania.b2c.ui.settings;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.ui.ValdaniaActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OpenSourceLibsActivity extends ValdaniaActivity {
	
	/**
	 * False means collapsed: the toggle shows the expand icon and hides the license text.
	 */
	private boolean mIsExpanded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_source_libs);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		TextView tv = (TextView) findViewById(R.id.links);
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		InputStream inputStream = getResources().openRawResource(R.raw.licenses);
		
		final TextView expand = (TextView) findViewById(R.id.license_expand);
		findViewById(R.id.license_expand).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mIsExpanded = !mIsExpanded;
				expand.setCompoundDrawablesWithIntrinsicBounds(0, 0, !mIsExpanded ? R.drawable.ic_navigation_expand : R.drawable.ic_navigation_collapse, 0);
				findViewById(R.id.license).setVisibility(!mIsExpanded ? View.GONE : View.VISIBLE);
			}
		});
		
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		
		int i;
		try {
			i = inputStream.read();
			// Reads one byte at a time until read returns -1 at the end of the stream. toString
			// then decodes the collected bytes with the platform default charset.
			while (i != -1)
			{
			    byteArrayOutputStream.write(i);
			    i = inputStream.read();
			}
			inputStream.close();
			TextView text = (TextView) findViewById(R.id.license);
			text.setText(byteArrayOutputStream.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		setTitle(R.string.title_activity_open_source_libs);
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reverses the left slide that AboutActivity plays when it opens this screen.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
}
