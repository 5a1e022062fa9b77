/*
 * Lets the user pick one value for the SharedPreferences key given in the fragment arguments, from
 * parallel arrays of stored entries and shown titles. A row tap saves the entry. For the
 * app-language key it may also copy the value to the menu-language key, and for language keys it
 * starts the MSG_CHANGE_DEFAULT_LANGUAGE task instead of closing at once. The task callbacks show
 * and hide a progress dialog, and on completion they re-initialise every open VenueActivity before
 * backing out. An extra checkbox, shown only for the app-language key, decides whether an
 * app-language change also reaches the menu language.
 */
package com.valdania.b2c.ui.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.ui.ValdaniaFragment;
import com.valdania.b2c.ui.venue.VenueActivity;
import com.valdania.b2c.utils.ActivitiesStack;

/**
 * A generic fragment for choosing a value from a list and saving it for a certain key.
 */
public class ChoosePreferenceFragment extends ValdaniaFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragmentView = inflater.inflate(R.layout.fragment_choose_preference, container, false);
		return mFragmentView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The update-venues checkbox is shown only for the app-language key. An unset flag reads
		// as true here and in the adapter, so the copy to the menu language is on by default.
		if (getString(R.string.pref_app_language).contentEquals(getArguments().getString("key"))) {
			CheckBox update = (CheckBox) view.findViewById(R.id.pref_update_venues_languages);
			update.setVisibility(View.VISIBLE);
			update.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getBoolean(getString(R.string.pref_update_venues_languages), true));
			update.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(getString(R.string.pref_update_venues_languages), isChecked);
					// apply writes to disk in the background; commit writes synchronously and is
					// used on older releases.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) editor.apply();
			        else editor.commit();
				}
			});
		}
		
		ListView list = (ListView) view.findViewById(R.id.list);
		View empty = view.findViewById(R.id.empty);
		String[] entries = getArguments().getStringArray("entries");
		list.setAdapter(new EntriesAdapter(entries, getArguments().getStringArray("titles"), getArguments().getString("key")));
		// An empty entries array hides the list and shows the empty view instead; INVISIBLE keeps
		// the list's space in the layout.
		if (entries.length > 0) {
			list.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
		} else {
			list.setVisibility(View.INVISIBLE);
			empty.setVisibility(View.VISIBLE);
		}
		
		((TextView) view.findViewById(R.id.choose_pref_summary)).setText(getArguments().getString("summary"));
	}
	
	@Override
	protected void onPreExecute(int msg, Bundle params) {
		super.onPreExecute(msg, params);
		switch (msg) {
		// The language-change task started from a row click.
		case ValdaniaMsgHandler.MSG_CHANGE_DEFAULT_LANGUAGE:
			showProgressDialog(getString(R.string.changing_language));
			break;
		}
	}
	
	@Override
	protected void onPostExecute(int msg, Bundle params, int errorCode) {
		super.onPostExecute(msg, params, errorCode);
		switch (msg) {
		case ValdaniaMsgHandler.MSG_CHANGE_DEFAULT_LANGUAGE:
			hideProgressDialog();
			// The whole activity stack is scanned, so every open VenueActivity gets init(null),
			// not only the one that opened settings.
			for (Activity activity : ActivitiesStack.getInstance().getActivities().values()) {
				if (activity instanceof VenueActivity) {
					((VenueActivity) activity).init(null);
				}
			}
			getActivity().onBackPressed();
			break;
		}
	}
	
	@Override
	protected void onCancel(int msg, Bundle params) {
		super.onCancel(msg, params);
		switch (msg) {
		case ValdaniaMsgHandler.MSG_CHANGE_DEFAULT_LANGUAGE:
			// Cancelling only drops the dialog. The preference was already saved before the task
			// started, so the new value stays.
			hideProgressDialog();
			break;
		}
	}

	/**
	 * Row n shows titles[n] and saves entries[n]. The row count comes from entries, so titles must
	 * be at least as long.
	 */
	class EntriesAdapter extends BaseAdapter {

		private final String[] entries;
		private final String[] titles;
		private final String preferenceKey;
		
		EntriesAdapter(String[] entries, String[] titles, String preferenceKey){ 
			this.entries = entries;
			this.titles = titles;
			this.preferenceKey = preferenceKey;
		}

		@Override
		public int getCount() {
			return entries.length;
		}

		@Override
		public Object getItem(int position) {
			return entries[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView actionView;
			if (convertView == null) {
				// Recycled rows are reused as they are. The text, drawables and click listener are
				// all reset below, so nothing from the old position carries over.
				actionView = (TextView) View.inflate(getActivity(), R.layout.action, null);
			} else {
				actionView = (TextView) convertView;
			}
			
			actionView.setText(titles[position]);
			actionView.setCompoundDrawables(null, null, null, null);

			actionView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ChoosePreferenceFragment.this.getActivity());
					SharedPreferences.Editor editor = sp.edit().putString(preferenceKey, entries[position]);
					// For example, picking entry "de" under the app-language key with the update
					// flag unset writes "de" to both the app-language and the menu-language keys
					// in one edit.
					if (preferenceKey.contentEquals(getString(R.string.pref_app_language))
							&& sp.getBoolean(getString(R.string.pref_update_venues_languages), true)) {
						editor.putString(getString(R.string.pref_menu_language), entries[position]);
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) editor.apply();
			        else editor.commit();
					
			        // The task starts under the same condition as the copy above, or when the key
			        // is the menu language itself. Any other key, or app language with the flag
			        // off, just saves and closes.
			        if ((preferenceKey.contentEquals(getString(R.string.pref_app_language))
			        		&& sp.getBoolean(getString(R.string.pref_update_venues_languages), true))
			        		|| (preferenceKey.contentEquals(getString(R.string.pref_menu_language)))) {
			        	Bundle params = new Bundle();
			        	params.putInt("msgType", ValdaniaMsgHandler.MSG_CHANGE_DEFAULT_LANGUAGE);
			        	startTask(params, true);
			        } else {
			        	getActivity().onBackPressed();
			        }
				}
			});
			
			return actionView;
		}
	}
}
