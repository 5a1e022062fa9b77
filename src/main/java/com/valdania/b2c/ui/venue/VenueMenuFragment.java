/*
 * Shows one venue's menu as a list under a header image and a language spinner, plus a bottom
 * label saying whether the user may order. The menu comes from the cached VenueWrapper when it is
 * fresh. Otherwise a MSG_GET_MENU task is started, and onPostExecute stores its reply in the
 * wrapper and builds the list through setupView. Picking a language starts MSG_CHANGE_LANGUAGE,
 * whose reply is passed to the host activity, or reloads the menu when no host is attached.
 * Because the instance is retained, a recreated view reuses the existing adapter instead of
 * loading again.
 */
package com.valdania.b2c.ui.venue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.valdania.R;
import com.valdania.b2c.api.ErrorCodes;
import com.valdania.b2c.api.GetImageTask;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.database.ContentProviderDb;
import com.valdania.b2c.model.VenueWrapper;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.to.menu.v01.MenuTO;
import com.valdania.to.operator.v01.VenueAllowedLanguageTO;
import com.valdania.to.operator.v01.VenueTO;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The fragment is itself the language spinner's listener, but setSpinner attaches it only after
 * its own programmatic selection.
 */
public class VenueMenuFragment extends VenueFragment implements AdapterView.OnItemSelectedListener {

	private ImageView mHeaderImage;

	private ListView mList;
	private MenuAdapter mAdapter;

	private VenueWrapper mWrapper;

	private TextView mActiveOperationsDisabledLabel;

	private MenuFragmentCallbacks mCallbacks;

	/**
	 * Bound to the looper of the thread that constructs the fragment, so the observer's callbacks
	 * run there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Any change under the items URI, including descendant URIs since it is registered with true,
	 * only redraws the current rows; no menu is fetched again.
	 */
	private ContentObserver mObserver = new ContentObserver(mHandler) {
		public void onChange(boolean selfChange, Uri uri) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private MenuTO mMenu;
	private Button mReloadBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so mAdapter and mWrapper persist and
		// onViewCreated can reattach the adapter without a new request.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Registered here and unregistered in onDetach, so each attach is paired with exactly one
		// removal.
		getActivity().getContentResolver().registerContentObserver(ContentProviderDb.CONTENT_URI_ITEMS, true, mObserver);
		
		try {
			// The host must implement MenuFragmentCallbacks; otherwise attaching fails at once
			// with a descriptive ClassCastException.
			mCallbacks = (MenuFragmentCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement VenueMenuFragment.MenuFragmentCallbacks");
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		getActivity().getContentResolver().unregisterContentObserver(mObserver);
		
		mCallbacks = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// With a retained instance this runs only on final destruction, not on rotation, so cached
		// state is dropped only then.
		mAdapter = null;
		mWrapper = null;
		mCallbacks = null;
		mMenu = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		setActiveOperationsLabel();
	}

	/**
	 * Picks one of three states. If the user is not checked in at this venue, the label asks them
	 * to check in. If they are checked in and venue details are missing or the venue allows active
	 * actions, the label is hidden. Otherwise the label reports that ordering is disabled. While
	 * the label is shown, the list gets bottom padding so its last rows stay visible.
	 */
	private void setActiveOperationsLabel() {
		// The views exist only after onViewCreated, so earlier calls do nothing.
		if (mList != null && mActiveOperationsDisabledLabel != null) {
			boolean checkedIn;
			// getSession is consulted only when isCheckedIn is true, because the &&
			// short-circuits.
			checkedIn = VenuesCache.getInstance().isCheckedIn() 
			        && VenuesCache.getInstance().getSession().getVenueId().equals(mVenueId);
			VenueWrapper wrapper = mWrapper;
			// With no cached wrapper, a new one built from the venue id is checked instead; it is
			// not stored in mWrapper.
			if (mWrapper == null) {
				wrapper = new VenueWrapper(mVenueId);
			}

			if (!checkedIn) {
				int padding = getResources().getDimensionPixelSize(R.dimen.bottom_transparent);
				mList.setPadding(0, 0, 0, padding);
				mActiveOperationsDisabledLabel.setVisibility(View.VISIBLE);
				mActiveOperationsDisabledLabel.setText(getString(R.string.to_order_check_in));
			} else {
				if (wrapper.getVenueTO() == null || (VenuesCache.getInstance().isCheckedVenueActiveActions())) {
					mList.setPadding(0, 0, 0, 0);
					mActiveOperationsDisabledLabel.setVisibility(View.GONE);
				} else {
					int padding = getResources().getDimensionPixelSize(R.dimen.bottom_transparent);
					mList.setPadding(0, 0, 0, padding);
					mActiveOperationsDisabledLabel.setVisibility(View.VISIBLE);
					mActiveOperationsDisabledLabel.setText(getString(R.string.disabled_order));
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFragmentView = inflater.inflate(R.layout.fragment_menu, container, false);
		return mFragmentView;
	}

	private ProgressBar mProgress;
	private View mEmptyContainer;
	private View mHeaderView;
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Read from the host's intent extra; 0 if the extra is absent.
		mVenueId = getActivity().getIntent().getLongExtra("venueId", 0);

		// A retained wrapper is kept; otherwise it is looked up in the cache and may be null, in
		// which case updateMenu returns without loading.
		if (mWrapper == null) {
			mWrapper = VenuesCache.getInstance().getCachedValues().get(mVenueId);
		}
		
		mActiveOperationsDisabledLabel = (TextView) mFragmentView.findViewById(R.id.disabled_add_items_to_cart);

		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		mList = (ListView) view.findViewById(R.id.list);
		// The header is added while no adapter is set, which ListView before API 19 requires.
		mList.setAdapter(null);

		mHeaderView = View.inflate(getActivity(), R.layout.menu_header, null);

		mHeaderImage = (ImageView) mHeaderView.findViewById(R.id.header_image);
		// Passing false makes the header row not selectable.
		mList.addHeaderView(mHeaderView, null, false);
		
		mEmptyContainer = view.findViewById(R.id.empty);
		mReloadBtn = (Button) view.findViewById(R.id.menu_reload_btn);
		mReloadBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts a fetch only when the wrapper has no menu or marks it outdated; otherwise
				// it redraws from the cache.
				updateMenu(false);
			}
		});
		mReloadBtn.setVisibility(View.GONE);

		// A null adapter means a first creation, so show the progress bar and load; a retained
		// adapter is simply reattached.
		if (mAdapter == null) {
			setListShown(false);
			updateMenu(false);
		} else {
			mList.setAdapter(mAdapter);
			setListShown(true);
		}

		mList.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.divider_single_height));
	}

	/**
	 * Starts the header image download, builds the adapter and shows the list. An empty menu also
	 * shows the empty text and icon, and hides the header when there is no image.
	 */
	private void setupView(MenuTO menu) {
		if (menu.getImageId() != null) {
			GetImageTask getImageTask = new GetImageTask(menu.getImageId(), mHeaderImage, getResources()
					.getDimensionPixelSize(R.dimen.header_image_height), android.R.color.transparent);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// From Honeycomb on, plain execute() runs AsyncTasks one at a time, so the thread
				// pool keeps image loading from queuing behind other tasks.
				getImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				getImageTask.execute(new Void[0]);
			}
		} else {
			mHeaderImage.setImageResource(android.R.color.transparent);
		}

		// The host activity must be a VenueActivity or this cast throws.
		mAdapter = new MenuAdapter((VenueActivity) getActivity(), menu, mList);

		if (mAdapter.getCount() == 0) {
			setEmptyText(getActivity().getString(R.string.menu_empty));
			
			mFragmentView.findViewById(R.id.ic_empty).setVisibility(View.VISIBLE);

			if (menu.getImageId() == null) {
				mHeaderView.setVisibility(View.GONE);
				mFragmentView.findViewById(R.id.dummy).setVisibility(View.GONE);
			} else {
				mFragmentView.findViewById(R.id.dummy).setVisibility(View.VISIBLE);
				mHeaderView.setVisibility(View.VISIBLE);
			}
		}

		mList.setAdapter(mAdapter);

		setListShown(true);
	}
	
	@Override
	public void onVenueDetailsLoaded(VenueTO venue) {
		// Task replies can arrive after the fragment is removed; the guard skips any view work
		// then.
		if (isAdded() && !isDetached()) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			
			if (mWrapper != null) {
				// Both references get the same venue, so setSpinner, which prefers getVenueTO, now
				// uses these details.
				mWrapper.setVenueTO(venue);
				mWrapper.setVenueBaseTO(venue);
			}
			
			setSpinner();
			setActiveOperationsLabel();
		}
	}

	public interface MenuFragmentCallbacks {
		public void onItemsChanged(Long item);
		public void setVenueId(long venueId);
		public void onLanguageChanged();
		public void onMenuLoaded();
	}
	
	/**
	 * isRefresh forces a fetch even when a fresh menu is cached: with true, the else branch always
	 * runs.
	 */
	public void updateMenu(boolean isRefresh) {
		if (mWrapper != null && isAdded() && !isDetached()) {
			setActiveOperationsLabel();

			if (mWrapper.getVenueBaseTO() != null) {
				setSpinner();
			}
			
			mMenu = mWrapper.getMenuTO();
			
			if (mMenu != null && !mWrapper.isMenuOutdated() && !isRefresh) {
				setupView(mMenu);
				setListShown(true);
			} else {
				setListShown(false);
				Bundle args = new Bundle();
				args.putInt("msgType", ValdaniaMsgHandler.MSG_GET_MENU);
				args.putLong("venueId", mVenueId);
				// The MSG_GET_MENU branch of onPostExecute handles the reply.
				startTask(args, true);
			}
		}
	}
	
	/**
	 * Languages come from the full venue details when present, else from the base record. The
	 * current one is found by a case-insensitive code match with the wrapper's language. For
	 * example, with wrapper code "de" and languages [en, DE], the index is 1; with no match it
	 * stays 0.
	 */
	public void setSpinner() {
		if (mWrapper == null || (mWrapper.getVenueTO() == null && mWrapper.getVenueBaseTO() == null)) {
			return;
		}
		
		ArrayList<VenueAllowedLanguageTO> languages = new ArrayList<VenueAllowedLanguageTO>(
			    (mWrapper.getVenueTO() != null) 
			    ? mWrapper.getVenueTO().getVenueAllowedLanguages() 
	            : mWrapper.getVenueBaseTO().getVenueAllowedLanguages());


		int languageIndex = 0;

		if (languages.size() == 0) {
			mHeaderView.findViewById(R.id.languages_spinner_container).setVisibility(View.GONE);
		} else { 
			mHeaderView.findViewById(R.id.languages_spinner_container).setVisibility(View.VISIBLE);
		}
		
		for (VenueAllowedLanguageTO language : languages) {
			if (language.getCode().toUpperCase().contentEquals(
			        mWrapper.getLanguageCode().toUpperCase())) {
				languageIndex = languages.indexOf(language);
			}
		}

		// The listener is removed before the adapter and selection are set, and reattached only in
		// a posted runnable. This keeps the selection made here from being reported as a user pick
		// that would start MSG_CHANGE_LANGUAGE.
		Spinner spinner = (Spinner) mHeaderView.findViewById(R.id.languages_spinner);
		spinner.post(new Runnable() {
			@Override
			public void run() {
				spinner.setOnItemSelectedListener(null);
			}
		});
		spinner.setOnItemSelectedListener(null);
		spinner.setAdapter(new LanguageSpinnerAdapter(languages, getActivity()));
		spinner.setSelection(languageIndex, false);
		spinner.post(new Runnable() {
			@Override
			public void run() {
				spinner.setOnItemSelectedListener(VenueMenuFragment.this);
			}
		});

	}

	public void setEmptyText(CharSequence text) {
		TextView tv = (TextView) mEmptyContainer.findViewById(R.id.menu_empty_text);
		tv.setText(text);
	}

	/**
	 * The empty container appears only when the list is shown and has no rows. Exceptions, such as
	 * views still null before onViewCreated, are printed rather than thrown.
	 */
	public void setListShown(boolean show) {
		try {
			mProgress.setVisibility(show ? View.GONE : View.VISIBLE);
			mList.setVisibility(show ? View.VISIBLE : View.GONE);

			if (show && (mAdapter == null || mAdapter.getCount() == 0)) {
				mEmptyContainer.setVisibility(View.VISIBLE);
			} else {
				mEmptyContainer.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The picked position indexes the base record's language list. The progress dialog opens
		// in onPreExecute and closes in onPostExecute or onCancel.
		if (mWrapper.getVenueBaseTO() != null) {
			ArrayList<VenueAllowedLanguageTO> languages = new ArrayList<VenueAllowedLanguageTO>(
				    mWrapper.getVenueBaseTO().getVenueAllowedLanguages());
			
			VenueAllowedLanguageTO pick = languages.get(position);

			// The same intent extra onViewCreated reads, again defaulting to 0.
			Long venueId = getActivity().getIntent().getLongExtra("venueId", 0);
	
			Bundle args = new Bundle();
			args.putLong("venueId", venueId);
			args.putString("code", pick.getCode());
			args.putInt("msgType", ValdaniaMsgHandler.MSG_CHANGE_LANGUAGE);
	
			startTask(args, true);
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Built anew by every setSpinner call over a list that never changes afterwards, so observer
	 * registration is ignored and isEmpty always reports false.
	 */
	private static class LanguageSpinnerAdapter implements SpinnerAdapter {

		private Context ctx;

		ArrayList<VenueAllowedLanguageTO> languages;

		LanguageSpinnerAdapter(ArrayList<VenueAllowedLanguageTO> languages, Context ctx) {
			this.languages = languages;
			this.ctx = ctx;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public int getCount() {
			return languages.size();
		}

		@Override
		public VenueAllowedLanguageTO getItem(int position) {
			return languages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@SuppressLint("RtlHardcoded")
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = new TextView(ctx);

			// Names each language in its own locale with the first letter upper-cased, so code
			// "fr" becomes "Français".
			String lang = new Locale(languages.get(position).getCode()).getDisplayLanguage(new Locale(languages.get(position).getCode()));
			lang = lang.subSequence(0, 1).toString().toUpperCase() + lang.substring(1);
			tv.setText(lang);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.RIGHT);
			tv.setTypeface(Typeface.DEFAULT_BOLD);

			return tv;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@SuppressLint("RtlHardcoded")
        @Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			TextView tv = new TextView(ctx);

			String lang = new Locale(languages.get(position).getCode()).getDisplayLanguage(new Locale(languages.get(position).getCode()));
			lang = lang.subSequence(0, 1).toString().toUpperCase() + lang.substring(1);
			tv.setText(lang);

			// Drop-down rows get padding and a translucent dark background; the closed spinner
			// view has neither.
			final int padding = ctx.getResources().getDimensionPixelSize(R.dimen.text_view);

			tv.setPadding(padding, padding, padding, padding);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.RIGHT);
			tv.setBackgroundColor(ctx.getResources().getColor(R.color.trans_black));
			return tv;
		}

	}
	
	@Override
	protected void onPreExecute(int msgType, Bundle args) {
		super.onPreExecute(msgType, args);
		// Only a language change shows a dialog; a menu fetch already shows the list's progress
		// bar through updateMenu.
		switch (msgType) {
		
		case ValdaniaMsgHandler.MSG_CHANGE_LANGUAGE:
			showProgressDialog(getString(R.string.changing_language)); 
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected void onPostExecute(int msgType, Bundle data, int errorCode) {
		super.onPostExecute(msgType, data, errorCode);
		switch (msgType) {
		// On success the menu is stored in the wrapper, so later updateMenu calls reuse it, and
		// the host is told. On failure an error text and the reload button appear. Either way the
		// list is shown, which makes the empty container visible when there are no rows.
		// Exceptions, such as those from a detached fragment, are printed.
		case ValdaniaMsgHandler.MSG_GET_MENU:
			try {
				if (errorCode == ErrorCodes.OK) {
					MenuTO menu = (MenuTO)data.getSerializable("data");
					mWrapper.setMenuTO(menu);

					mCallbacks.onMenuLoaded();

					mMenu = menu;
					setupView(menu);
					
					// Resets any earlier failure text so that a later empty menu shows the proper
					// message.
					setEmptyText(getActivity().getString(R.string.menu_empty));
					mReloadBtn.setVisibility(View.GONE);
				} else {
					setEmptyText(getActivity().getString(R.string.could_not_load_menu));
					mFragmentView.findViewById(R.id.ic_empty).setVisibility(View.GONE);
					mReloadBtn.setVisibility(View.VISIBLE);
				}
				setListShown(true);
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case ValdaniaMsgHandler.MSG_CHANGE_LANGUAGE:
			hideProgressDialog();

			// The host handles the reload when attached; otherwise the fragment reloads through
			// updateMenu.
			if (mCallbacks != null) {
				mCallbacks.onLanguageChanged();
			} else {
				updateMenu(false);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCancel(int msgType, Bundle args) {
		super.onCancel(msgType, args);
		switch (msgType) {
		case ValdaniaMsgHandler.MSG_CHANGE_LANGUAGE:
			// Closes the dialog that onPreExecute opened for a language change.
			hideProgressDialog();
			break;
		default:
			break;
		}
	}

	public void notifyCheckedOut() {
		// mAdapter is null until a menu has loaded; the label and padding are set either way.
		try {
			// Shows the check-in prompt without consulting the cache, as setActiveOperationsLabel
			// does when the user is not checked in; errors from views not yet created are printed.
			if (mAdapter != null) mAdapter.notifyDataSetChanged();
			mActiveOperationsDisabledLabel.setText(getString(R.string.to_order_check_in));
			mActiveOperationsDisabledLabel.setVisibility(View.VISIBLE);
			int padding = getResources().getDimensionPixelSize(R.dimen.bottom_transparent);
			mList.setPadding(0, 0, 0, padding);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMenuLoaded() {
		
	}
}
