/*
 * Main page fragment with sign-in, sign-out, help and a check-in/check-out area. The area's
 * content is swapped between a checked-in layout and a plain check-in button, based on
 * VenuesCache. Sign-out and check-out run through startTask. The task hooks show or hide a
 * progress dialog and update views or show dialogs from the result. The hooks also store the
 * version-check result as the supported flag in default preferences, which MainActivity reads at
 * startup.
 */
package com.valdania.b2c.ui.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.valdania.R;
import com.valdania.b2c.ValdaniaApplication;
import com.valdania.b2c.api.ErrorCodes;
import com.valdania.b2c.api.ValdaniaMsgHandler;
import com.valdania.b2c.model.VenuesCache;
import com.valdania.b2c.ui.ValdaniaFragment;
import com.valdania.b2c.ui.chekin.CameraCheckInActivity;
import com.valdania.b2c.ui.dialog.ThemedDialogFragment;
import com.valdania.b2c.ui.dialog.ThemedDialogTwoButtonsFragment;
import com.valdania.b2c.ui.user.SignInActivity;
import com.valdania.b2c.ui.venue.VenueActivity;
import com.valdania.to.client.v01.ClientTO;

public class MainFragment extends ValdaniaFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The inherited mFragmentView is kept for view lookups in onResume and in the dialog and
		// task callbacks.
		mFragmentView = inflater.inflate(R.layout.fragment_main, container, false);
		return mFragmentView;
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		view.findViewById(R.id.btn_search).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		view.findViewById(R.id.btn_sign_in).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SignInActivity.class));
				getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});

		view.findViewById(R.id.help).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), IntroActivity.class));
			}
		});

		view.findViewById(R.id.btn_sign_out).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//User is logged in, logout?
				ThemedDialogTwoButtonsFragment.createDialogTwoButtons(getActivity(), getString(R.string.sign_out), getString(R.string.are_you_sure_sign_out), new ThemedDialogFragment.Callbacks() {
					@Override
					public void onOkClick() {
						// The server is contacted only when a client is cached; otherwise the
						// signed-out buttons are restored locally.
						ClientTO currentClient = VenuesCache.getInstance().getClient();
						if (currentClient != null) {
							Bundle params = new Bundle();
							params.putInt("msgType", ValdaniaMsgHandler.MSG_SIGN_OUT);
							params.putSerializable("client", currentClient);
							startTask(params, true);
						} else {
							mFragmentView.findViewById(R.id.sign_btns).setVisibility(View.VISIBLE);
							mFragmentView.findViewById(R.id.btn_sign_out).setVisibility(View.GONE);
						}
					}

					@Override
					public void onCloseClick() {
						//Do nothing
					}

				});
			}
		});

	}

	@Override
	protected void onPreExecute(int msgType, Bundle params) {
		super.onPreExecute(msgType, params);
		switch (msgType) {
			case ValdaniaMsgHandler.MSG_SIGN_OUT:
				showProgressDialog(getString(R.string.signing_out));
				break;

			case ValdaniaMsgHandler.MSG_CHECK_OUT:
				showProgressDialog(getString(R.string.checking_out));
				break;

			case ValdaniaMsgHandler.MSG_CHECK_VERSION:
				showProgressDialog();
				break;
		}
	}

	@Override protected void onCancel(int msgType, Bundle params) {
		// A cancelled task hides the dialog for all three types, so no spinner is left showing.
		super.onCancel(msgType, params);

		switch (msgType) {
			case ValdaniaMsgHandler.MSG_SIGN_OUT:
			case ValdaniaMsgHandler.MSG_CHECK_OUT:
				hideProgressDialog();
				break;

			case ValdaniaMsgHandler.MSG_CHECK_VERSION:
				hideProgressDialog();
				break;
		}
	}

	@Override
	protected void onPostExecute(int msgType, Bundle params, int errorCode) {
		super.onPostExecute(msgType, params, errorCode);

		switch (msgType) {
			case ValdaniaMsgHandler.MSG_SIGN_OUT:
				hideProgressDialog();

				//Sign out ok, show Connect buttons
				if (errorCode == ErrorCodes.OK) {
					mFragmentView.findViewById(R.id.sign_btns).setVisibility(View.VISIBLE);
					mFragmentView.findViewById(R.id.btn_sign_out).setVisibility(View.GONE);
					LoginManager.getInstance().logOut();

					VenuesCache.getInstance().setClient(null);
					ThemedDialogFragment.createDialog(getActivity(), R.string.see_you_later, R.string.you_were_signed_out, null);
				} else {
					ThemedDialogFragment.createDialog(getActivity(), R.string.sorry, R.string.problem_signing_out, null);
				}
				break;

			case ValdaniaMsgHandler.MSG_CHECK_OUT:
				hideProgressDialog();
				//Change view only when checked out
				if (errorCode == ErrorCodes.OK) {
					setCheckedOutView();
				} else {
					ThemedDialogFragment.createDialog(getActivity(), R.string.sorry, R.string.connection_problem, null);
				}

				break;

			case ValdaniaMsgHandler.MSG_CHECK_VERSION: {
				hideProgressDialog();
				// The result is read from params rather than the errorCode argument. Example: 0
				// stores supported = true; any other value stores false, which makes MainActivity
				// repeat the check on the next launch with the same version.
				int errorCodeResponse = params.getInt("errorCode");

				SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = defaultPreferences.edit()
						.putBoolean(ValdaniaApplication.getInstance().getString(R.string.pref_key_is_supported), errorCodeResponse == 0);
				editor.apply();
				break;
			}
		}
	}


	@Override
	public void onResume() {
		super.onResume();

		//Set texts on views
		((Button) mFragmentView.findViewById(R.id.btn_sign_in)).setText(R.string.sign_in);
		((Button) mFragmentView.findViewById(R.id.btn_sign_out)).setText(R.string.sign_out);
		((TextView) mFragmentView.findViewById(R.id.btn_search_text)).setText(R.string.search_venues);
		((TextView) mFragmentView.findViewById(R.id.help)).setText(R.string.help);

		//Update visibility, set Checked In view if needed
		if (VenuesCache.getInstance().isCheckedIn()) {
			//Checked in
			View v = View.inflate(getActivity(), R.layout.checked_in_layout, null);
			((TextView) v.findViewById(R.id.btn_check_venue_text)).setText(VenuesCache.getInstance().getCheckedVenueName());
			v.findViewById(R.id.btn_checked_venue).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Re-checked at click time, because the check-in can end after this view was
					// built.
					if (VenuesCache.getInstance().isCheckedIn()) {
						Intent intent = new Intent(getActivity(), VenueActivity.class);
						intent.putExtra("venueId", VenuesCache.getInstance().getSession().getVenueId());
						startActivity(intent);
					}
				}
			});

			FrameLayout frameLayout = (FrameLayout) mFragmentView.findViewById(R.id.buttons_container);
			frameLayout.removeAllViews();
			frameLayout.setPadding(0, 0, 0, 0);
			frameLayout.addView(v);
			final TextView checkInText = (TextView) v.findViewById(R.id.btn_checkin_text);
			checkInText.setText(getString(R.string.check_out));
			checkInText.setTextColor(getResources().getColor(R.color.light_red));
			final ImageView checkInIcon = (ImageView) v.findViewById(R.id.btn_checkin_iv);
			checkInIcon.setImageResource(R.drawable.ic_checkout_icon);
			v.findViewById(R.id.btn_checkin).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final String message = String.format(getString(R.string.are_you_sure_checkout), VenuesCache.getInstance().getCheckedVenueName());
					ThemedDialogTwoButtonsFragment.createDialogTwoButtons(getActivity(), getString(R.string.check_out), message, new ThemedDialogFragment.Callbacks() {

						@Override
						public void onOkClick() {
							// If the session has already ended, the server call is skipped and
							// only the view is switched.
							if (VenuesCache.getInstance().isCheckedIn()) {
								//If client is checked in, then do check out
								Bundle params = new Bundle();
								params.putInt("msgType", ValdaniaMsgHandler.MSG_CHECK_OUT);
								startTask(params, true);
							} else { //If not checked in, change views
								setCheckedOutView();
							}
						}

						@Override
						public void onCloseClick() {
							//Do nothing
						}
					});
				}
			});
		} else {
			setCheckedOutView();
		}

		ClientTO client = VenuesCache.getInstance().getClient();
		// A cached client counts as signed in: the sign-out button is shown and the sign-in
		// buttons are hidden.
		boolean isSignedIn = client != null;
		mFragmentView.findViewById(R.id.sign_btns).setVisibility(isSignedIn ? View.GONE : View.VISIBLE);
		mFragmentView.findViewById(R.id.btn_sign_out).setVisibility(isSignedIn ? View.VISIBLE : View.GONE);
	}

	/**
	 * Replaces the container's content with the check-in button. The top padding restores the
	 * spacing that the checked-in layout sets to zero.
	 */
	public void setCheckedOutView() {
		FrameLayout frameLayout = (FrameLayout) mFragmentView.findViewById(R.id.buttons_container);
		frameLayout.removeAllViews();
		View v = View.inflate(getActivity(), R.layout.check_in_button, null);
		v.findViewById(R.id.btn_checkin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//Starts CheckIn activity
				startActivity(new Intent(getActivity(), CameraCheckInActivity.class));
			}
		});
		frameLayout.setPadding(0, getResources().getDimensionPixelSize(R.dimen.fill_padding), 0, 0);
		frameLayout.addView(v);
	}


}
