/*
 * Lists the language codes given in the arguments for one venue, showing each as the language's
 * own name. A tap starts the MSG_CHANGE_LANGUAGE task with that venue id and code. The task
 * callbacks show and hide a progress dialog. Only a successful result reloads the matching
 * VenueActivity, found in ActivitiesStack by id, and closes this screen; a failure leaves the list
 * open so another language can be picked.
 */
package com.valdania.b2c.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.api.ErrorCodes;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.ui.ValdaniaFragment;
import com.valdania.b2c.ui.venue.VenueActivity;
import com.valdania.b2c.utils.ActivitiesStack;

import java.util.Locale;

/**
 * Lists one venue's menu languages. Picking one starts MSG_CHANGE_LANGUAGE for that venue.
 */
public class MenuLanguageFragment extends ValdaniaFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragmentView = inflater.inflate(R.layout.fragment_choose_preference, container, false);
		return mFragmentView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ListView mList = (ListView) view.findViewById(R.id.list);
		TextView mEmpty = (TextView) view.findViewById(R.id.empty);
		// The shared layout's empty view gets a message about languages.
		mEmpty.setText(R.string.no_languages_available);
		String[] codes = getArguments().getStringArray("codes");
		// Missing codes are treated as an empty list, so the empty message is shown rather than
		// the adapter failing.
		if (codes == null) {
			codes = new String[0];
		}
		
		mList.setAdapter(new EntriesAdapter(codes));
		if (codes.length > 0) {
			mList.setVisibility(View.VISIBLE);
			mEmpty.setVisibility(View.GONE);
		} else {
			mList.setVisibility(View.INVISIBLE);
			mEmpty.setVisibility(View.VISIBLE);
		}
		
		((TextView) view.findViewById(R.id.choose_pref_summary)).setText(getArguments().getString("summary"));
	}
	
	@Override
	protected void onPostExecute(int msg, Bundle params, int errorCode) {
		super.onPostExecute(msg, params, errorCode);
		
		switch (msg) {
		case ValdaniaMsgHandler.MSG_CHANGE_LANGUAGE:
			hideProgressDialog();
			// On failure only the dialog is hidden and the screen stays open.
			if (errorCode == ErrorCodes.OK) {
				// The venue's activity may no longer be in the stack, so the reload is skipped
				// when the lookup finds nothing; the back step still runs.
				VenueActivity ac = (VenueActivity) ActivitiesStack.getInstance().getActivities().get(
						params.getLong("venueId"));
				if (ac != null) ac.reload();
				getActivity().onBackPressed();
			}
			break;
		}
	}
	
	@Override
	protected void onCancel(int msg, Bundle params) {
		super.onCancel(msg, params);
		
		switch (msg) {
		case ValdaniaMsgHandler.MSG_CHANGE_LANGUAGE:
			hideProgressDialog();
			break;
		}
	}
	
	@Override
	protected void onPreExecute(int msg, Bundle params) {
		super.onPreExecute(msg, params);
		
		switch (msg) {
		case ValdaniaMsgHandler.MSG_CHANGE_LANGUAGE:
			showProgressDialog();
			break;
		}
	}
	
	class EntriesAdapter extends BaseAdapter {

		private final String[] codes;
		
		EntriesAdapter(String[] codes){ 
			this.codes = codes;
		}

		@Override
		public int getCount() {
			return codes.length;
		}

		@Override
		public Object getItem(int position) {
			return codes[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView actionView;
			// A new row is inflated on every call, and convertView is not reused.
			actionView = (TextView) View.inflate(MenuLanguageFragment.this.getActivity(), R.layout.action, null);
			String languageCode = codes[position];
			// Each language is named in its own language, so "fr" becomes "français", which the
			// next line turns into "Français".
			String name = new Locale(languageCode).getDisplayLanguage(new Locale(languageCode));
			name = name.subSequence(0, 1).toString().toUpperCase() + name.substring(1);
			actionView.setText(name);
			actionView.setCompoundDrawables(null, null, null, null);
			
			actionView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The id comes from the "venue_id" argument and defaults to 0. It is passed to
					// the task as "venueId", the key that onPostExecute reads back.
					Long venueId = MenuLanguageFragment.this.getArguments().getLong(
							"venue_id", 0);
					
					Bundle params = new Bundle();
					params.putLong("venueId", venueId);
					params.putString("code", languageCode);
					params.putInt("msgType", ValdaniaMsgHandler.MSG_CHANGE_LANGUAGE);
					
					startTask(params, true);
				}
			});
			
			return actionView;
		}
	}
}
